/*
 * Static helpers that reduce a game time to its tick within the day and report whether it is night
 * and how many ticks remain until the next night or sunrise.
 */
package com.alsator.home;

/**
 * Pure day-clock math, free of Minecraft dependencies.
 *
 * <p>The overworld clock: 24000-tick days, night from 13188 to 22812
 * (exclusive).
 */
public final class DayClock {

    /** Ticks per in-game day. */
    public static final int DAY_TICKS = 24000;
    /** Night begins at 13188 in the day cycle. */
    public static final int NIGHT_FROM = 13188;
    /** Night ends (sunrise) at 22812. */
    public static final int NIGHT_TO = 22812;

    private DayClock() {}

    /** tickOfDay in [0, DAY_TICKS) from a gameTime. */
    public static int tickOfDay(long gameTime) {
        // floorMod keeps negative times in range, so -1 maps to 23999 rather than -1.
        return (int) Math.floorMod(gameTime, (long) DAY_TICKS);
    }

    /** True during the night band [NIGHT_FROM, NIGHT_TO). */
    public static boolean isNight(long gameTime) {
        int tick = tickOfDay(gameTime);
        return tick >= NIGHT_FROM && tick < NIGHT_TO;
    }

    /** Ticks until the next night; 0 when it is already night. */
    public static int untilNight(long gameTime) {
        int tick = tickOfDay(gameTime);
        if (tick >= NIGHT_FROM && tick < NIGHT_TO) return 0;
        // Before night, this counts up to NIGHT_FROM within the same day; after sunrise it wraps
        // into the next day. For example, tick 23000 gives 24000 - 23000 + 13188 = 14188.
        return tick < NIGHT_FROM ? NIGHT_FROM - tick : DAY_TICKS - tick + NIGHT_FROM;
    }

    /** Ticks until sunrise; 0 outside the night band. */
    public static int untilDay(long gameTime) {
        int tick = tickOfDay(gameTime);
        // For example, tick 20000 gives 22812 - 20000 = 2812.
        return tick >= NIGHT_FROM && tick < NIGHT_TO ? NIGHT_TO - tick : 0;
    }
}
