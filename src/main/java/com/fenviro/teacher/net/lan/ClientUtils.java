/*
 * Declares an empty public class with no fields or methods.
 */
package com.fenviro.teacher.net.lan;

public class ClientUtils {
}
