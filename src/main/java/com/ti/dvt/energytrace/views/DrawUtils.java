/*
 * Declares the DrawUtils class, which has no fields or methods.
 */
package com.ti.dvt.energytrace.views;

public class DrawUtils {
}
