/*
 * Declares a class with no fields or methods, so it holds no state and offers no operations.
 */
package com.fenviro.teacher.net.contacts.classes;

public class ClassDB {
}
