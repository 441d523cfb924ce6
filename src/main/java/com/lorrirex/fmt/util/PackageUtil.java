/*
 * Declares an empty utility class with no fields or methods.
 */
package com.lorrirex.fmt.util;

@SuppressWarnings("WeakerAccess")
public class PackageUtil {

}
