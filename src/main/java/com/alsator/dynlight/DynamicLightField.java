/*
 * Holds one static, process-wide snapshot of dynamic light levels keyed by packed block position,
 * tied to a single engine object. bind() switches engines and clears the snapshot. publish() swaps
 * in a whole new map without copying it. emission() lets light queries raise, never lower, the
 * baked level, and only for the bound engine.
 */
package com.alsator.dynlight;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteMaps;

/**
 * The dynamic emission field: one level per block position, published for
 * one bound engine.
 */
public final class DynamicLightField {

    private DynamicLightField() {
    }

    /** The engine whose field is published; queries key against it. */
    private static volatile Object boundEngine;
    /** The published snapshot; empty until the first publish. */
    private static volatile Long2ByteMap cells = Long2ByteMaps.EMPTY_MAP;
    /** Whether the field has been queried since the last bind. */
    private static volatile boolean asked;

    /**
     * The baked emission stands unless the bound engine's field reads
     * brighter at the position; it never lowers it. A different or null
     * engine just gets the baked value.
     */
    public static int emission(Object engine, long blockPos, int worldBaked) {
        if (engine != boundEngine || engine == null) {
            return worldBaked;
        }
        // Checking first avoids a volatile write on every query once the flag is already set.
        if (!asked) {
            asked = true;
        }
        int field = cells.get(blockPos);
        return field > worldBaked ? field : worldBaked;
    }

    /** Bind to an engine: the field is emptied and the query flag reset. */
    public static void bind(Object engine) {
        cells = Long2ByteMaps.EMPTY_MAP;
        asked = false;
        // The engine is written last, so a query that reads the new engine also sees the emptied
        // map and the cleared flag.
        boundEngine = engine;
    }

    /** Publish a new snapshot. */
    public static void publish(Long2ByteMap settledCells) {
        cells = settledCells;
    }

    /** The bound engine. */
    public static Object boundEngine() {
        return boundEngine;
    }

    /** Whether the field has been queried since the last bind. */
    public static boolean asked() {
        return asked;
    }

    /** The current snapshot. */
    public static Long2ByteMap cells() {
        return cells;
    }
}
