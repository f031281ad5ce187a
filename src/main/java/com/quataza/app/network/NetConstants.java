/*
 * Declares an empty public class with no fields or methods.
 */
package com.quataza.app.network;

public class NetConstants {
}
