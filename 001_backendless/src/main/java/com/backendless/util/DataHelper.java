/*
 * Declares a class with no fields, methods or behavior.
 */
package com.backendless.util;

public class DataHelper {
}
