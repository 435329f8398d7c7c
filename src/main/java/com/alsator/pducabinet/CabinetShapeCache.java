/*
 * Memoises one value per facing, lowered flag and quantised lid angle in a flat array, building
 * each value on first request under a lock.
 */
package com.alsator.pducabinet;

import java.util.function.IntFunction;

/**
 * Lazily built values cached per facing, lowered flag and lid angle, the angle quantised to {@link #STEP} degrees.
 */
public final class CabinetShapeCache<T> {
    public static final int STEP = 3;
    public static final int POSES = 36;

    private final Object[] values = new Object[2 * 4 * POSES];

    public synchronized T get(int facing, boolean lowered, double degrees, IntFunction<T> factory) {
        // 50 degrees gives pose 17, and the factory builds for 51; poses run from 0 to 35.
        int pose = (int) Math.round(Math.max(0, Math.min(105.0, degrees)) / STEP);
        int index = ((Math.floorMod(facing, 4) * 2 + (lowered ? 1 : 0)) * POSES) + pose;
        Object value = values[index];
        if (value == null) values[index] = value = factory.apply(pose * STEP);
        return (T) value;
    }
}
