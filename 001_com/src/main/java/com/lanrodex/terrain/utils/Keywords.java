/*
 * Declares an empty class with no fields or methods.
 */
package com.lanrodex.terrain.utils;

public class Keywords {
}
