/*
 * Reads back the per-cell bytes DrivabilityScanner packs: passability from the top two bits,
 * hazards from the low six, and an absolute surface Y from the relative height byte.
 */
package com.alsator.pathfinder.util;

import com.alsator.pathfinder.model.Passability;

public final class PathPayloadDecoder {
    private PathPayloadDecoder() {
    }

    public static Passability passability(byte encoded) {
        // Masking with 0xFF first drops sign extension: byte 0xA2 gives 162 >> 6 = 2.
        int index = ((encoded & 0xFF) >> 6) & 0x03;
        Passability[] values = Passability.values();
        return index >= 0 && index < values.length ? values[index] : Passability.UNKNOWN;
    }

    public static int hazards(byte encoded) {
        return encoded & 0xFF & 0x3F;
    }

    public static int supportY(byte[] heights, int cellIndex, int chunkBaseY) {
        if (heights == null || cellIndex < 0 || cellIndex >= heights.length) {
            return chunkBaseY;
        }
        byte relative = heights[cellIndex];
        // -128 marks no surface, so, like a null array or a bad index, it returns chunkBaseY.
        if (relative == Byte.MIN_VALUE) {
            return chunkBaseY;
        }
        return chunkBaseY + relative;
    }
}
