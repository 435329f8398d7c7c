/*
 * Maps a dial position onto LimiterLadder notches. Dial 0 is the notch nearest FLOOR_FE, and the
 * top dial is the highest notch whose rate does not exceed the caller's ceiling. It also turns a
 * rate into a cursor label that fits CURSOR_TEXT_MAX_PX.
 */
package com.alsator.power;

import java.util.Locale;

public final class PortableFeLadder {
    private PortableFeLadder() {}

    public static final int FLOOR_FE = 256;

    public static final int DEFAULT_CEILING_FE = 32_768;

    public static final int DEFAULT_FE = 8_192;

    public static final int MILESTONE = 2;

    private static final int FIRST_NOTCH = LimiterLadder.nearestNotch(FLOOR_FE);

    public static final int CURSOR_TEXT_MAX_PX = 53;

    /**
     * Walks notches upward and stops at the first one above the ceiling. It returns 0 when even
     * the first notch is above it.
     */
    public static int maxDial(int ceilingFePerTick) {
        int hi = FIRST_NOTCH;
        for (int n = FIRST_NOTCH; n <= LimiterLadder.MAX_NOTCH; n++) {
            if (LimiterLadder.feAt(n) > ceilingFePerTick) break;
            hi = n;
        }
        return hi - FIRST_NOTCH;
    }

    public static int feAt(int dial, int ceilingFePerTick) {
        return LimiterLadder.feAt(FIRST_NOTCH + clamp(dial, ceilingFePerTick));
    }

    public static int dialFor(int fePerTick, int ceilingFePerTick) {
        // Rates below FLOOR_FE are treated as FLOOR_FE before snapping to a notch.
        int notch = LimiterLadder.nearestNotch(Math.max(FLOOR_FE, fePerTick));
        return clamp(notch - FIRST_NOTCH, ceilingFePerTick);
    }

    public static int defaultDial(int ceilingFePerTick) { return dialFor(DEFAULT_FE, ceilingFePerTick); }

    public static int clamp(int dial, int ceilingFePerTick) {
        if (dial < 0) return 0;
        return Math.min(dial, maxDial(ceilingFePerTick));
    }

    public static String cursorLabel(int fePerTick) {
        String neat = LimiterLadder.format(fePerTick);
        String k = String.format(Locale.ROOT, "%.1fk FE/t", fePerTick / 1_000.0);
        String kTight = String.format(Locale.ROOT, "%.0fk FE/t", fePerTick / 1_000.0);
        String m = String.format(Locale.ROOT, "%.2fM FE/t", fePerTick / 1_000_000.0);
        String mTight = String.format(Locale.ROOT, "%.1fM FE/t", fePerTick / 1_000_000.0);
        // Tries each form from most to least detailed and returns the first that fits. If none
        // fits, it falls back to whole millions.
        for (String candidate : new String[] { neat, k, kTight, m, mTight }) {
            if (textWidth(candidate) <= CURSOR_TEXT_MAX_PX) return candidate;
        }
        return String.format(Locale.ROOT, "%.0fM FE/t", fePerTick / 1_000_000.0);
    }

    /**
     * Estimates pixel width: comma and dot count 2, 't' and space count 4, 'k' counts 5, and
     * anything else counts 6. For example, "8k FE/t" measures 37.
     */
    static int textWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            width += (ch == ',' || ch == '.') ? 2
                   : (ch == 't' || ch == ' ') ? 4
                   : (ch == 'k') ? 5 : 6;
        }
        return width;
    }
}
