/*
 * Keeps per-tick driving statistics: a rolling window of absolute acceleration, impact peaks
 * detected with hysteresis, and airborne durations. `tick` must be called once per game tick, with
 * game time increasing, for the window and timings to mean anything.
 */
package com.alsator.driverhelmet;

public final class DriveLog {

    public static final int WINDOW_TICKS = 200;
    public static final double IMPACT_G = 5.0;
    public static final double IMPACT_END_G = 2.0;
    public static final int MIN_JUMP_TICKS = 5;

    // Ring buffer of the last WINDOW_TICKS absolute acceleration samples.
    private final float[] window = new float[WINDOW_TICKS];
    private int head;
    private int size;
    private boolean inImpact;
    /**
     * Peak g of the current or most recent impact. It is reset to 0 only when a new impact starts.
     */
    private double lastImpact;
    private long lastImpactTick = Long.MIN_VALUE;
    /**
     * Largest impact g seen. No code here ever lowers it.
     */
    private double tripImpact;
    private long airborneSince = Long.MIN_VALUE;
    private double lastAir;

    public void tick(long gameTime, double accel, double gForce, boolean airborne) {
        window[head] = (float) Math.abs(accel);
        head = (head + 1) % WINDOW_TICKS;
        size = Math.min(WINDOW_TICKS, size + 1);

        // Hysteresis: an impact starts at 5 g or more and ends only once g drops below 2 g. A
        // reading between the two keeps the impact open without updating its peak.
        if (gForce >= IMPACT_G) {
            if (!inImpact) {
                inImpact = true;
                lastImpact = 0;
                lastImpactTick = gameTime;
            }
            lastImpact = Math.max(lastImpact, gForce);
            tripImpact = Math.max(tripImpact, gForce);
        } else if (inImpact && gForce < IMPACT_END_G) {
            inImpact = false;
        }

        if (airborne) {
            if (airborneSince == Long.MIN_VALUE) {
                airborneSince = gameTime;
            }
        } else if (airborneSince != Long.MIN_VALUE) {
            long air = gameTime - airborneSince;
            // Landing after fewer than 5 ticks is ignored and keeps the previous jump. For
            // example, airborne from tick 100 and grounded at tick 112 gives 12 ticks, stored as
            // 0.6 s.
            if (air >= MIN_JUMP_TICKS) {
                lastAir = air / 20.0;
            }
            airborneSince = Long.MIN_VALUE;
        }
    }

    public double peak() {
        double max = 0;
        // The window fills from index 0 before it wraps, so the first `size` slots are always the
        // valid samples.
        for (int i = 0; i < size; i++) {
            max = Math.max(max, window[i]);
        }
        return max;
    }

    public double lastImpact() {
        return lastImpact;
    }

    public int impactAge(long gameTime) {
        if (lastImpactTick == Long.MIN_VALUE) {
            return -1;
        }
        // Returns -1 before the first impact. Otherwise the age is clamped to be at least 0 and to
        // fit in an int.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, gameTime - lastImpactTick));
    }

    public double tripImpact() {
        return tripImpact;
    }

    public double airNow(long gameTime) {
        return airborneSince == Long.MIN_VALUE ? 0 : (gameTime - airborneSince) / 20.0;
    }

    public double lastAir() {
        return lastAir;
    }
}
