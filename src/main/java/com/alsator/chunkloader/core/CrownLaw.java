/*
 * Holds the tunable pricing of station chunks and derives every energy figure from it. These are
 * the per-chunk cost, the total draw as a geometric sum, the marginal price of one more chunk, the
 * charge needed for the ride window, and a light level. The compact constructor clamps every
 * field, so the methods can rely on base, caps and ride window being at least 1 and growth never
 * negative.
 */
package com.alsator.chunkloader.core;

/**
 * The crown's cost law: the n-th chunk costs base × growth^(n−1) FE per tick, the
 * total draw is the sum over held chunks, and the price of the next chunk is the
 * marginal totalDraw(n+1) − totalDraw(n).
 */
public record CrownLaw(int baseFePerTick, int growthPercent, int maxPerStation, int maxPerPlayer, int rideSeconds) {
    /** Upper bound for {@code maxPerStation}. */
    public static final int MAX_FORM = 25;

    public static final CrownLaw DEFAULT = new CrownLaw(1024, 10, MAX_FORM, 50, 5);

    public CrownLaw {
        baseFePerTick = Math.max(1, baseFePerTick);
        growthPercent = Math.max(0, growthPercent);
        // Only the station cap is bounded by MAX_FORM; the player cap is not.
        maxPerStation = Math.max(1, Math.min(MAX_FORM, maxPerStation));
        maxPerPlayer = Math.max(1, maxPerPlayer);
        rideSeconds = Math.max(1, rideSeconds);
    }

    /** Price per chunk is multiplied by (1 + growthPercent/100) for each one stacked on. */
    public double growth() {
        return 1.0 + growthPercent / 100.0;
    }

    /** What ONE station chunk costs per tick at a given station count. */
    public double chunkCost(int stationCount) {
        if (stationCount < 1) return 0;
        return baseFePerTick * Math.pow(growth(), stationCount - 1);
    }

    /** Total draw per tick for {@code station} chunks, capped at {@link Integer#MAX_VALUE}. */
    public int totalDraw(int station) {
        if (station <= 0) return 0;
        double g = growth();
        double total = growthPercent == 0
                ? baseFePerTick * (double) station
                : baseFePerTick * (Math.pow(g, station) - 1.0) / (g - 1.0);
        // Totals at or above Integer.MAX_VALUE saturate instead of overflowing the cast.
        return total >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.round(total);
    }

    /** Marginal draw of the next chunk at a station count; 0 once the station cap is reached. */
    public int nextPrice(int stationCount) {
        if (stationCount >= maxPerStation) return 0;
        // The subtraction is done in long, so two saturated totals cannot overflow. For example,
        // under DEFAULT nextPrice(1) = 2150 − 1024 = 1126.
        long p = (long) totalDraw(stationCount + 1) - totalDraw(stationCount);
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, p));
    }

    /** Ride window in ticks. */
    public long rideTicks() {
        return rideSeconds * 20L;
    }

    /** Charge needed to carry {@code forms} for the whole ride window. */
    public long storeCapacity(int forms) {
        return rideTicks() * totalDraw(forms);
    }

    /** Light level scaled by the draw relative to the station cap's draw; at least 1 when any form is held. */
    public int lightLevel(int forms) {
        if (forms <= 0) return 0;
        double cap = totalDraw(maxPerStation);
        // For example, under DEFAULT with 1 form: 1024 against totalDraw(25) of roughly 100,700
        // gives 15 × frac ≈ 0.15, which rounds to 0, so the floor of 1 applies.
        double frac = cap <= 0 ? 1.0 : Math.min(1.0, totalDraw(forms) / cap);
        return Math.max(1, Math.min(15, (int) Math.round(15.0 * frac)));
    }
}
