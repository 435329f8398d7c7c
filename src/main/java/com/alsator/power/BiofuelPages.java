/*
 * Groups items into display pages by burn time, longest first. Each burn time forms a row, sorted
 * by the given comparator and cut into pages of at most slotsPerPage items, so a page never mixes
 * burn times.
 */
package com.alsator.power;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.ToIntFunction;

public final class BiofuelPages {

    private BiofuelPages() {
    }

    public static <T> List<Page<T>> build(Collection<T> items, ToIntFunction<T> burnTicksOf, Comparator<T> withinRow, int slotsPerPage) {
        if (slotsPerPage < 1) {
            throw new IllegalArgumentException("a page needs at least one slot, got " + slotsPerPage);
        }

        // Reverse-ordered keys put the longest burn time first, and items with zero or negative
        // burn time are dropped.
        Map<Integer, List<T>> rows = new TreeMap<>(Comparator.reverseOrder());
        for (T item : items) {
            int ticks = burnTicksOf.applyAsInt(item);
            if (ticks > 0) {
                rows.computeIfAbsent(ticks, ignored -> new ArrayList<>()).add(item);
            }
        }

        List<Page<T>> pages = new ArrayList<>();
        for (Map.Entry<Integer, List<T>> row : rows.entrySet()) {
            List<T> sorted = new ArrayList<>(row.getValue());
            sorted.sort(withinRow);
            // Seven items with three slots per page give pages of 3, 3 and 1.
            for (int start = 0; start < sorted.size(); start += slotsPerPage) {
                int end = Math.min(sorted.size(), start + slotsPerPage);
                // Each page gets an unmodifiable copy, so later changes to sorted do not reach it.
                pages.add(new Page<>(row.getKey(), List.copyOf(sorted.subList(start, end))));
            }
        }
        return pages;
    }

    public record Page<T>(int burnTicks, List<T> items) {
    }
}
