/*
 * Holds one string constant, INVENTORY_DISPLAY, set to production_detector.
 */
package com.alsator.book;

public final class BookLinks {
    public static final String INVENTORY_DISPLAY = "production_detector";

    private BookLinks() {}
}
