/*
 * Accumulates amounts into 24 hourly slots indexed by the absolute hour modulo 24, with lastHour
 * as a cursor. add and advanceTo both call roll first, and roll clears the slots of hours passed
 * since the cursor, so each slot only holds its latest hour's total. chart reads the 24 hours
 * ending at a given time. raw, lastHour and load let the meter be saved and restored.
 */
package com.alsator.home;

import java.util.Arrays;

/**
 * A fixed 24-hour wraparound accumulator: amounts binned by the hour they
 * were received in, {@value #TICKS_PER_HOUR} ticks to the hour.
 *
 * <p>Each bin is a stable hour-of-day slot; entering a new hour zeroes its
 * slot, and a gap of a day or more clears everything.
 */
public final class DayMeter {

    public static final int HOURS = 24;

    /** Ticks per hour. */
    public static final int TICKS_PER_HOUR = 1000;

    private final long[] buckets = new long[HOURS];
    private long lastHour = -1;

    public DayMeter() {}

    /** Credits {@code amount} received at {@code time} (zeroing the slot of
     *  a newly entered hour first). */
    public void add(long time, long amount) {
        // Negative times count as hour 0, and negative amounts add nothing. For example, time
        // 25500 is hour 25, which is slot 1.
        long hour = Math.max(0L, time) / TICKS_PER_HOUR;
        roll(hour);
        int slot = (int) (hour % HOURS);
        buckets[slot] = saturatingAdd(buckets[slot], Math.max(0L, amount));
    }

    /** Advances the cursor to {@code time} (zeroing newly entered hours)
     *  without crediting anything. */
    public void advanceTo(long time) {
        roll(Math.max(0L, time) / TICKS_PER_HOUR);
    }

    /** Zeroes the slots of hours entered since the last update; a gap of a
     *  day or more clears everything. */
    private void roll(long hour) {
        // The first update only sets the cursor and clears nothing.
        if (lastHour < 0) {
            lastHour = hour;
            return;
        }
        if (hour < lastHour) {
            Arrays.fill(buckets, 0L); // clock went backwards — start fresh
        } else if (hour > lastHour) {
            // At most 24 slots are cleared. Moving from hour 10 to 13 clears slots 11, 12 and 13,
            // and a gap of 24 or more clears them all.
            for (long h = Math.min(HOURS, hour - lastHour), i = 1; i <= h; i++) {
                buckets[(int) ((lastHour + i) % HOURS)] = 0L;
            }
        }
        lastHour = hour;
    }

    /** The chart values at {@code time}: HOURS slots in oldest→newest order
     *  over the last HOURS hours, clamped to int; hours before time zero
     *  read 0. */
    public int[] chart(long time) {
        // Reading moves the cursor, so chart also clears the hours passed since the last update.
        advanceTo(time);
        long nowHour = Math.max(0L, time) / TICKS_PER_HOUR;
        int[] out = new int[HOURS];
        for (int i = 0; i < HOURS; i++) {
            // For example, at nowHour 30, i 0 reads hour 7 and i 23 reads hour 30. At nowHour 5
            // the first 18 entries are negative hours and read 0.
            long hour = nowHour - (HOURS - 1) + i;
            out[i] = hour < 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, buckets[(int) (hour % HOURS)]);
        }
        return out;
    }

    /** Hour-of-day slot of a gameTime. */
    public static int hourOfDay(long gameTime) {
        return (int) (Math.max(0L, gameTime) / TICKS_PER_HOUR % HOURS);
    }

    /** Snapshot copy of the buckets. */
    public long[] raw() {
        return buckets.clone();
    }

    /** The last hour the cursor was moved to, or {@code -1}. */
    public long lastHour() {
        return lastHour;
    }

    /**
     * Restores saved buckets and the cursor, so the next update rolls off
     * the hours that passed in between. Invalid data resets the meter.
     */
    public void load(long[] raw, long lastHour) {
        Arrays.fill(buckets, 0L);
        if (raw != null && raw.length == HOURS) {
            for (int i = 0; i < HOURS; i++) buckets[i] = Math.max(0L, raw[i]);
            // The saved cursor is restored as given; only the bucket array's length is checked.
            this.lastHour = lastHour;
        } else {
            this.lastHour = -1L;
        }
    }

    static long saturatingAdd(long a, long b) {
        long sum = a + b;
        // The overflow test holds because both operands are never negative here: add clamps the
        // amount, and the buckets only ever hold non-negative values.
        return sum < a ? Long.MAX_VALUE : sum;
    }
}
