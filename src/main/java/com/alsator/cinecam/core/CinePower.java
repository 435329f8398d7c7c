/*
 * Energy arithmetic for the camera. batteryFor sizes a store in hours. ticksAt and duration turn
 * stored energy and drain into readable run time. canRun gates each tick on the charge, and
 * accepts decides how much incoming energy is taken.
 */
package com.alsator.cinecam.core;

import java.util.Locale;

/**
 * The camera's energy model.
 */
public final class CinePower {

    private CinePower() {}

    /** Game ticks in an hour at twenty ticks a second. */
    public static final int HOUR_TICKS = 72000;

    /**
     * The stored energy for a battery that lasts this many hours at one unit a tick. Saturates rather
     * than wrapping.
     */
    public static int batteryFor(int hours) {
        // The value is widened to long before multiplying, so large hour counts clamp to
        // Integer.MAX_VALUE and negative hours give 0. Example: 2 hours give 144000.
        return (int) Math.min(Integer.MAX_VALUE, (long) Math.max(0, hours) * HOUR_TICKS);
    }

    /** Ticks a store lasts at a drain; no limit when nothing drains. */
    public static long ticksAt(int energy, int drainPerTick) {
        return drainPerTick <= 0 ? Long.MAX_VALUE : (long) Math.max(0, energy) / drainPerTick;
    }

    /** A run time in ticks as readable text, in whole minutes. */
    public static String duration(long ticks) {
        if (ticks == Long.MAX_VALUE) return "no limit";
        // 1200 ticks make a minute; for example, 90000 ticks is 75 minutes, shown as "1 h 15 min".
        long minutes = Math.max(0L, ticks) / 1200L;
        if (minutes == 0) return "under 1 min";
        long hours = minutes / 60L;
        long rest = minutes % 60L;
        if (hours == 0) return String.format(Locale.ROOT, "%d min", rest);
        return rest == 0 ? String.format(Locale.ROOT, "%d h", hours)
                         : String.format(Locale.ROOT, "%d h %d min", hours, rest);
    }

    /**
     * Whether the camera has the charge to run this tick.
     *
     * <p>A camera that does not use power always runs. Otherwise the stored energy must reach
     * {@code usable}, and, unless {@code bypassFloor} is set, the charge must be at least {@code floor}
     * percent of {@code capacity}.
     */
    public static boolean canRun(boolean powered, boolean bypassFloor, int stored, int capacity, int usable, int floor) {
        if (!powered) return true;
        // Float division keeps the percentage from truncating, and Math.max(1, capacity) avoids
        // dividing by zero. Example: 30 of 200 is 15%, so a floor of 20 blocks the run unless
        // bypassed.
        boolean gateOk = bypassFloor || stored * 100.0F / Math.max(1, capacity) >= floor;
        return gateOk && stored >= Math.max(0, usable);
    }

    /**
     * How much of an offer is taken: only offers of kind 1, and no more than the free space.
     */
    public static int accepts(int stored, int capacity, int offered, int kind) {
        if (kind != 1 || offered <= 0) return 0;
        // A negative stored amount counts as empty; a full or overfull store takes 0.
        return Math.max(0, Math.min(offered, capacity - Math.max(0, stored)));
    }
}
