/*
 * Burn-time and energy arithmetic for biofuel: which source sets an item's burn time, total
 * energy, human-readable durations and output per tick.
 */
package com.alsator.power;

import java.util.Locale;

public final class BiofuelValue {

    public static final int OUTPUT_FE_PER_TICK = 180;

    public static final int COMPOST_TICKS = 100;

    public static final int UNKNOWN_TICKS = BiofuelGrade.GREEN.burnTicks();

    public static final int COMPACTED_BURN_TICKS = BiofuelGrade.PRESSED.burnTicks();

    public static final float NOT_COMPOSTABLE = -1.0F;

    private BiofuelValue() {
    }

    /**
     * The first usable source wins: grade, then composter chance times 100 with a minimum of 1,
     * then furnace time capped at PLANK's 100, then GREEN's 20. Chance 0.65 gives 65 and furnace
     * time 1600 gives 100.
     */
    public static int burnTicks(BiofuelGrade gradeBand, float compostChance, int furnaceTicks) {
        if (gradeBand != null) {
            return gradeBand.burnTicks();
        }
        if (compostChance > 0.0F) {
            return Math.max(1, Math.round(compostChance * COMPOST_TICKS));
        }
        if (furnaceTicks > 0) {
            return Math.min(furnaceTicks, BiofuelGrade.PLANK.burnTicks());
        }
        return UNKNOWN_TICKS;
    }

    public static long totalFe(int burnTicks) {
        // Multiplies in long so long burn times cannot overflow int: 600 ticks give 108000.
        return Math.max(0L, (long) burnTicks * OUTPUT_FE_PER_TICK);
    }

    /**
     * Under a minute prints seconds with up to one decimal: 30 ticks give "1.5 s". Longer times
     * round to whole seconds first: 1230 ticks are 61.5 s, which rounds to 62 and prints "1 min 2
     * s".
     */
    public static String duration(int burnTicks) {
        int ticks = Math.max(0, burnTicks);
        if (ticks < 20 * 60) {
            return seconds(ticks) + " s";
        }
        int totalSeconds = (int) Math.round(ticks / 20.0D);
        int minutes = totalSeconds / 60;
        int secs = totalSeconds % 60;
        return secs == 0 ? minutes + " min" : minutes + " min " + secs + " s";
    }

    private static String seconds(int burnTicks) {
        if (burnTicks % 20 == 0) {
            return Integer.toString(burnTicks / 20);
        }
        String text = String.format(Locale.ROOT, "%.1f", burnTicks / 20.0D);
        // Whole seconds return earlier; this trims text that still formats as a whole number after
        // one-decimal rounding.
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }

    public static int tickOutput(int fuelTicks) {
        // Output per tick is the smaller of 180 and the fuel ticks left, never negative: 50 ticks
        // left give 50.
        return Math.max(0, Math.min(OUTPUT_FE_PER_TICK, fuelTicks));
    }
}
