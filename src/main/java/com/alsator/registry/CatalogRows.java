/*
 * Flattens sections into one cell list, appending the blank after each non-empty section until the
 * length is a multiple of COLUMNS.
 */
package com.alsator.registry;

import java.util.ArrayList;
import java.util.List;

/**
 * Sections are padded out to whole rows so each section begins on a
 * fresh row. Empty sections are skipped.
 */
public final class CatalogRows {

    /** Cells in one row. */
    public static final int COLUMNS = 9;

    private CatalogRows() {}

    public static <T> List<T> pad(List<? extends List<? extends T>> sections, T blank) {
        List<T> padded = new ArrayList<>();
        for (List<? extends T> section : sections) {
            if (section.isEmpty()) continue;
            padded.addAll(section);
            while (padded.size() % COLUMNS != 0) padded.add(blank);
        }
        return padded;
    }
}
