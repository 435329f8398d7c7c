/*
 * Computes reserve bands and the draw an energy group can promise from its charge level. sized
 * converts minute windows of discharge into a percentage band capped by the declared one. assess
 * reads the state of charge against that band, picks a stance with hysteresis from the previous
 * stance, and derives sustained and critical draws into an FeReserveReport. WantPeak keeps a
 * memory of the stated critical want; everything else here is stateless.
 */
package com.alsator.power;

/** Pure reserve thresholds and the stance decision built on them. */
public final class FeReserveBand {
    public static final int DEFAULT_FLOOR_PCT = 10;
    public static final int DEFAULT_CEILING_PCT = 30;
    public static final int DEFAULT_HEALTHY_PCT = 60;
    public static final int DEFAULT_RIDE_TICKS = 20 * 60;
    /** Horizon for the critical draw below the floor when no want is stated. */
    public static final int EMERGENCY_HORIZON_TICKS = DEFAULT_RIDE_TICKS * 10;
    /**
     * Hysteresis in percentage points: entering a better stance needs this much
     * above the threshold, staying in it does not.
     */
    public static final int STANCE_MARGIN_PCT = 3;

    /** How long a held want peak lasts before a lower want may replace it. */
    public static final int WANT_HOLD_TICKS = 24000;
    /** No stated want. */
    public static final int WANT_UNSTATED = -1;

    /**
     * Hold-and-peak memory of a want: a higher want replaces the held one at once,
     * a lower one only after {@link #WANT_HOLD_TICKS} ticks.
     */
    public static final class WantPeak {
        private int want;
        private long since;
        private boolean started;

        /** Observe the current want and return the held peak. */
        public int update(int stated, long gameTime) {
            // Negative wants, including WANT_UNSTATED, are observed as 0.
            int s = Math.max(0, stated);
            // An equal or higher want also resets since, so the hold restarts from the latest
            // peak. Example: 100 observed at tick 0 and then 40 at tick 1000 keeps 100, but 40 at
            // tick 24000 replaces it.
            if (!started || s >= want || gameTime - since >= WANT_HOLD_TICKS) {
                want = s;
                since = gameTime;
                started = true;
            }
            return want;
        }

        /** The held want (0 before anything was observed). */
        public int want() { return want; }
        public long since() { return since; }

        /** Adopt a persisted memory; ignored unless {@code want} is positive. */
        public void restore(int want, long since) {
            // A zero memory stays unstarted, so the next update adopts whatever want is stated.
            if (want > 0) { this.want = want; this.since = since; started = true; }
        }
    }
    public static final int TICKS_PER_MINUTE = 20 * 60;
    public static final int DEFAULT_FLOOR_MINUTES = 10;
    public static final int DEFAULT_CEILING_MINUTES = 30;
    public static final int DEFAULT_HEALTHY_MINUTES = 60;

    /**
     * A reserve band in percent of capacity; always
     * floor <= ceiling <= healthy, within 0..95, 0..98 and 0..100.
     */
    public record Band(int floorPct, int ceilingPct, int healthyPct) {
        public static final Band DEFAULT = new Band(
                DEFAULT_FLOOR_PCT,
                DEFAULT_CEILING_PCT,
                DEFAULT_HEALTHY_PCT);

        public Band {
            // Each bound is raised to at least the one before it, so (50, 20, 10) becomes (50, 50,
            // 50).
            floorPct = Math.max(0, Math.min(95, floorPct));
            ceilingPct = Math.max(floorPct, Math.min(98, ceilingPct));
            healthyPct = Math.max(ceilingPct, Math.min(100, healthyPct));
        }
    }

    private FeReserveBand() {}

    /** Reserve windows in minutes; always 0 <= floor <= ceiling <= healthy. */
    public record Minutes(int floor, int ceiling, int healthy) {
        public static final Minutes DEFAULT = new Minutes(
                DEFAULT_FLOOR_MINUTES, DEFAULT_CEILING_MINUTES, DEFAULT_HEALTHY_MINUTES);

        public Minutes {
            // Keeps the same ordering as Band but has no upper limits.
            floor = Math.max(0, floor);
            ceiling = Math.max(floor, ceiling);
            healthy = Math.max(ceiling, healthy);
        }
    }

    /**
     * Size a band from its minute windows: each window becomes the percentage of
     * {@code capacity} holding that many minutes of {@code discharge}, never above
     * the declared band. The healthy window also covers the floor energy plus
     * {@code dormant * bound}.
     */
    public static Band sized(Band declared, Minutes minutes, int capacity,
            int discharge, int dormant, int bound) {
        Band explicit = declared == null ? Band.DEFAULT : declared;
        // Without capacity no percentage can be derived, so the declared band (or the default) is
        // returned unchanged.
        if (capacity <= 0) return explicit;
        Minutes m = minutes == null ? Minutes.DEFAULT : minutes;
        long c = Math.max(0, discharge);
        // Worked example with capacity 1,000,000, discharge 2 FE/t and the default minutes
        // 10/30/60. Floor energy 2 * 10 * 1200 = 24,000 rounds up to 3 percent, ceiling 72,000 to
        // 8 percent and healthy 144,000 to 15 percent. The result is Band(3, 8, 15), well under
        // the default caps of 10/30/60.
        int floor = Math.min(explicit.floorPct(),
                pctUp(c * m.floor() * (long) TICKS_PER_MINUTE, capacity));
        int ceiling = Math.min(explicit.ceilingPct(),
                pctUp(c * m.ceiling() * (long) TICKS_PER_MINUTE, capacity));
        long margin = c * m.healthy() * (long) TICKS_PER_MINUTE;
        // A negative dormant counts as 0 and a bound below 1 counts as 1. The product is taken in
        // long.
        long horizon = (long) Math.max(0, dormant) * Math.max(1, bound);
        int healthy = Math.min(explicit.healthyPct(),
                pctUp(Math.max(margin, energyAt(capacity, floor) + horizon), capacity));
        return new Band(floor, ceiling, healthy);
    }

    /**
     * Inputs of {@link #assess}. {@code previousStance} drives the hysteresis;
     * {@code criticalWant} is {@link #WANT_UNSTATED} when no want is stated.
     */
    public record Params(int stored, int capacity, int generation, int netRate,
            int dischargeRate, int outputCeiling, Band band, int rideTicks,
            FeReserveReport.Stance previousStance, int criticalWant) {
        /**
         * The shorter constructors use the default ride of 1200 ticks, no previous stance (so no
         * hysteresis) and an unstated want.
         */
        public Params(int stored, int capacity, int generation, int netRate, int dischargeRate, int outputCeiling, Band band) {
            this(stored, capacity, generation, netRate, dischargeRate, outputCeiling, band,
                    DEFAULT_RIDE_TICKS, null, WANT_UNSTATED);
        }

        public Params(int stored, int capacity, int generation, int netRate, int dischargeRate, int outputCeiling,
                Band band, int rideTicks, FeReserveReport.Stance previousStance) {
            this(stored, capacity, generation, netRate, dischargeRate, outputCeiling, band, rideTicks,
                    previousStance, WANT_UNSTATED);
        }

        public Params {
            // netRate is left unclamped and may be negative. rideTicks of at least 1 keeps every
            // division in assess off zero. A criticalWant below -1 becomes WANT_UNSTATED.
            stored = Math.max(0, stored);
            capacity = Math.max(0, capacity);
            generation = Math.max(0, generation);
            dischargeRate = Math.max(0, dischargeRate);
            outputCeiling = Math.max(0, outputCeiling);
            band = band == null ? Band.DEFAULT : band;
            rideTicks = Math.max(1, rideTicks);
            criticalWant = Math.max(-1, criticalWant);
        }
    }

    /** The critical draw allowed below the floor. */
    static int underFloorCritical(int stored, int want, int dischargeRate, int rideTicks) {
        // An unstated want rides the emergency horizon; a stated want is capped
        // by what the stored energy covers over the ride.
        return want == WANT_UNSTATED
                ? java.lang.Math.min(dischargeRate, stored / EMERGENCY_HORIZON_TICKS)
                : java.lang.Math.min(dischargeRate,
                        java.lang.Math.min(want, stored / java.lang.Math.max(1, rideTicks)));
    }

    /**
     * What an energy group can safely promise, given its reserve band.
     */
    public static FeReserveReport assess(long controllerPos, Params p) {
        Band band = p.band();
        // With no storage, everything is zero except generation and the output ceiling, and the
        // stance is CONSERVE whatever the previous stance was.
        if (p.capacity() <= 0) {
            return new FeReserveReport(
                    controllerPos, 0, 0, p.generation(),
                    0, 0, 0, p.outputCeiling(),
                    band.floorPct(), band.ceilingPct(),
                    FeReserveReport.Stance.CONSERVE);
        }

        // The state of charge is a whole percent rounded down, so 500,000 of 1,000,000 gives 50.
        int soc = (int) Math.max(0, Math.min(100, (long) p.stored() * 100L / p.capacity()));
        int floorEnergy = (int) ((long) p.capacity() * band.floorPct() / 100L);
        FeReserveReport.Stance stance = stanceFor(soc, band,
                p.previousStance());
        int sustained;
        int critical;

        // Example with healthy at 60, capacity 1,000,000, floor energy 100,000, ride 1200,
        // discharge 1000 and 800,000 stored (80 percent). ride is min(1000, 500,000 / 1200 = 416)
        // = 416, headroom is 40 and fraction is 0.5, so sustained = round(416 + 584 * 0.5) = 708.
        // Critical equals sustained.
        if (soc >= band.healthyPct()) {
            // Start from the ride between healthy and floor energy, then fade
            // toward the full discharge rate as the charge rises above healthy.
            int ride = java.lang.Math.min(p.dischargeRate(),
                    (int) ((long) (energyAt(p.capacity(), band.healthyPct()) - floorEnergy) / p.rideTicks()));
            int headroom = java.lang.Math.max(1, 100 - band.healthyPct());
            float fraction = java.lang.Math.min(1.0F,
                    (soc - band.healthyPct()) / (float) headroom);
            sustained = java.lang.Math.round(ride + (p.dischargeRate() - ride) * fraction);
            critical = sustained;
        } else if (p.stored() > floorEnergy) {
            // Same inputs at 500,000 stored: sustained is min(1000, 400,000 / 1200) = 333, and
            // critical is min(1000, 500,000 / 1200) = 416.
            sustained = (int) java.lang.Math.min(p.dischargeRate(),
                    (long) (p.stored() - floorEnergy) / p.rideTicks());
            // Critical loads may also spend the energy below the floor.
            critical = java.lang.Math.max(sustained,
                    java.lang.Math.min(p.dischargeRate(), (int) ((long) p.stored() / p.rideTicks())));
        } else {
            // At or below the floor, ordinary loads are promised nothing; only the
            // underFloorCritical draw remains.
            sustained = 0;
            critical = underFloorCritical(p.stored(), p.criticalWant(),
                    p.dischargeRate(), p.rideTicks());
        }

        return new FeReserveReport(
                controllerPos, p.stored(), p.capacity(), p.generation(),
                p.netRate(), sustained, critical, p.outputCeiling(),
                band.floorPct(), band.ceilingPct(),
                stance);
    }

    private static FeReserveReport.Stance stanceFor(int soc, Band band,
                                                    FeReserveReport.Stance held) {
        // Hysteresis applies only when a previous stance is known. With none, every threshold is
        // the bare band value.
        int slack = held == null ? 0 : STANCE_MARGIN_PCT;
        // Stances no better than the held one need only their bare threshold, while better ones
        // need 3 points more. Example with the default band and NOMINAL held: SURPLUS needs 63, so
        // 61 percent stays NOMINAL. A drop to 29 percent falls straight to CONSERVE.
        int healthyEnter = atLeast(held, FeReserveReport.Stance.SURPLUS)
                ? band.healthyPct(): band.healthyPct() + slack;
        int ceilingEnter = atLeast(held, FeReserveReport.Stance.NOMINAL)
                ? band.ceilingPct(): band.ceilingPct() + slack;
        int floorEnter = atLeast(held, FeReserveReport.Stance.CONSERVE)
                ? band.floorPct(): band.floorPct() + slack;
        if (soc >= healthyEnter) return FeReserveReport.Stance.SURPLUS;
        if (soc >= ceilingEnter) return FeReserveReport.Stance.NOMINAL;
        if (soc >= floorEnter) return FeReserveReport.Stance.CONSERVE;
        return FeReserveReport.Stance.CRITICAL;
    }

    /** Is {@code held} at {@code needed} or better (no stance counts as not)? */
    private static boolean atLeast(FeReserveReport.Stance held, FeReserveReport.Stance needed) {
        // Relies on Stance declaring SURPLUS, NOMINAL, CONSERVE, CRITICAL in that order, with a
        // lower ordinal meaning a better stance.
        return held != null && held.ordinal() <= needed.ordinal();
    }

    private static int energyAt(int capacity, int percent) {
        return (int) ((long) capacity * percent / 100L);
    }

    /** The percentage of {@code capacity} that {@code energy} fills, rounded up, at most 100. */
    private static int pctUp(long energy, int capacity) {
        if (energy <= 0L || capacity <= 0) return 0;
        return (int) java.lang.Math.min(100L,
                (java.lang.Math.min(energy, capacity) * 100L + capacity - 1L) / capacity);
    }
}
