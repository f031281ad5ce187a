/*
 * Declares no members and provides no behavior of its own.
 */
package com.quataza.app.utils;

public class ImageUtils {

}
