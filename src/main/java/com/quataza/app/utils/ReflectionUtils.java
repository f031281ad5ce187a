/*
 * Empty class with no members.
 */
package com.quataza.app.utils;

public class ReflectionUtils {
}
