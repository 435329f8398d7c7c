/*
 * Builds short status lines for numbered states, showing FE per tick in whole units below 1000 and
 * in thousands above.
 */
package com.alsator.powertrack;

import java.util.Locale;

public final class PowerTrackFacts {

    public static final int MAX_CHARS = 18;

    private PowerTrackFacts() {
    }

    public static String line(int state, int meanFe) {
        return switch (state) {
            case 1 -> "no live rail";
            case 2 -> "live rail, idle";
            case 3 -> "charging " + perTick(meanFe);
            case 4 -> "giving " + perTick(-meanFe);
            case 5 -> "in a rail gap";
            default -> "";
        };
    }

    /**
     * Negatives clamp to 0; 1500 gives "1.5k FE/t", 2000 gives "2k FE/t" and 12345 gives "12k
     * FE/t". State 4 negates meanFe first so giving shows a positive figure.
     */
    private static String perTick(int feT) {
        long v = Math.max(0, feT);
        if (v < 1000)
            return v + " FE/t";
        double k = v / 1000.0;
        String body = (k >= 10 || k == Math.rint(k)) ? String.format(Locale.ROOT, "%.0fk", k)
                : String.format(Locale.ROOT, "%.1fk", k);
        return body + " FE/t";
    }
}
