/*
 * Holds an energy group's reserve figures and is normalised in its compact constructor so that
 * draws, capacity and percentages stay in range. FeReserveBand.assess builds one report per group.
 * limitedBy and withChargeClaim derive adjusted copies, and combine merges several groups into
 * one. runBudget and criticalBudget turn a report into per-tick spending limits.
 */
package com.alsator.power;

import java.util.Collection;

/**
 * One energy group's reserve state: stored energy, the draw it can sustain, the
 * draw critical loads may take, and its stance.
 */
public record FeReserveReport(long controllerPos,
                              int stored,
                              int capacity,
                              int generation,
                              int netRate,
                              int sustainedDraw,
                              int criticalDraw,
                              int chargeClaim,
                              int outputCeiling,
                              int floorPct,
                              int ceilingPct,
                              Stance stance) {
    /** The reserve's standing, with a label and a short description. */
    public enum Stance {
        SURPLUS("Surplus", "The reserve is deep, spend it"),
        NOMINAL("Nominal", "Drawing down toward the band"),
        CONSERVE("Conserve", "Holding the band, generation only"),
        CRITICAL("Critical", "Below the floor, critical load only");

        private final String label;
        private final String blurb;

        Stance(String label, String blurb) {
            this.label = label;
            this.blurb = blurb;
        }

        public String label() { return label; }
        public String blurb() { return blurb; }

        /** Whether draw is being rationed at this stance. */
        public boolean isRationing() { return this == CONSERVE || this == CRITICAL; }
    }

    /**
     * This eleven-argument form leaves chargeClaim at 0.
     */
    public FeReserveReport(long controllerPos, int stored, int capacity, int generation,
                           int netRate, int sustainedDraw, int criticalDraw,
                           int outputCeiling, int floorPct, int ceilingPct, Stance stance) {
        this(controllerPos, stored, capacity, generation, netRate, sustainedDraw, criticalDraw,
                0, outputCeiling, floorPct, ceilingPct, stance);
    }

    /**
     * Its capacity of 0 makes NONE report isPresent false, so combine skips it like an absent
     * group.
     */
    public static final FeReserveReport NONE = new FeReserveReport(
            0L, 0, 0, 0, 0, 0, 0, 0, 0, 0, Stance.CONSERVE);

    public FeReserveReport {
        stored = Math.max(0, stored);
        capacity = Math.max(0, capacity);
        generation = Math.max(0, generation);
        sustainedDraw = Math.max(0, sustainedDraw);
        // criticalDraw is raised to at least the already-clamped sustained draw, so it is never
        // negative and never below sustained.
        criticalDraw = Math.max(criticalDraw, sustainedDraw);
        // A claim can only take from generation, so a claim of 800 with generation 500 becomes
        // 500.
        chargeClaim = Math.max(0, Math.min(chargeClaim, generation));
        outputCeiling = Math.max(0, outputCeiling);
        floorPct = Math.max(0, Math.min(100, floorPct));
        ceilingPct = Math.max(floorPct, Math.min(100, ceilingPct));
        // A null stance becomes CONSERVE. netRate alone stays unclamped and may be negative.
        stance = stance == null ? Stance.CONSERVE : stance;
    }

    /** The same report with a different charge claim. */
    public FeReserveReport withChargeClaim(int claim) {
        // The same instance comes back when the claim is unchanged. Otherwise the constructor
        // clamps the new claim to 0..generation.
        if (claim == chargeClaim) return this;
        return new FeReserveReport(controllerPos, stored, capacity, generation,
                netRate, sustainedDraw, criticalDraw, claim, outputCeiling,
                floorPct, ceilingPct, stance);
    }

    /**
     * The report with its stance at least as severe as {@code stance} and its
     * sustained draw capped at {@code limit}.
     */
    public FeReserveReport limitedBy(Stance stance, int limit) {
        if (stance == null) return this;
        // The stance can only get more severe (a higher ordinal), and a milder argument is
        // ignored. Example: NOMINAL limited by (CONSERVE, 200) with sustained 333 yields CONSERVE
        // and sustained 200, with criticalDraw untouched.
        Stance effective = stance.ordinal() > this.stance.ordinal()
                ? stance : this.stance;
        // A negative limit counts as 0, and a limit above the current sustained draw never raises
        // it.
        int capped = Math.min(sustainedDraw, Math.max(0, limit));
        if (effective == this.stance && capped == sustainedDraw) return this;
        return new FeReserveReport(controllerPos, stored, capacity, generation,
                netRate, capped, criticalDraw, chargeClaim, outputCeiling,
                floorPct, ceilingPct, effective);
    }

    public static FeReserveReport combine(Collection<FeReserveReport> reports) {
        FeReserveReport only = null;
        int count = 0;
        // The first pass counts present reports, so no reports gives NONE and exactly one is
        // returned as it is.
        for (FeReserveReport report : reports) {
            if (report != null && report.isPresent()) {
                only = report;
                count++;
            }
        }
        if (count == 0) return NONE;
        if (count == 1) return only;

        long controller = 0L;
        int stored = 0;
        int capacity = 0;
        int generation = 0;
        int net = 0;
        int sustained = 0;
        int critical = 0;
        int claim = 0;
        int ceiling = 0;
        // The band and controller are taken from the report with the largest capacity.
        int largestCapacity = -1;
        int floor = 0;
        int ceilingPct = 0;
        Stance stance = Stance.SURPLUS;
        // The stance starts at the mildest value and ends as the most severe stance among the
        // present reports.
        for (FeReserveReport report : reports) {
            if (report == null || !report.isPresent()) continue;
            stored += report.stored();
            capacity += report.capacity();
            generation += report.generation();
            net += report.netRate();
            sustained += report.sustainedDraw();
            critical += report.criticalDraw();
            claim += report.chargeClaim();
            ceiling += report.outputCeiling();
            if (report.stance().ordinal() > stance.ordinal()) stance = report.stance();
            // The strict comparison keeps the earliest report when two have the same capacity.
            if (report.capacity() > largestCapacity) {
                largestCapacity = report.capacity();
                floor = report.floorPct();
                ceilingPct = report.ceilingPct();
                controller = report.controllerPos();
            }
        }
        return new FeReserveReport(controller, stored, capacity, generation, net,
                sustained, critical, claim, ceiling, floor, ceilingPct, stance);
    }

    public boolean isRecharging() { return chargeClaim > 0; }

    public boolean isPresent() { return capacity > 0; }

    public int socPct() {
        return capacity <= 0 ? 0 : (int) Math.max(0, Math.min(100, (long) stored * 100L / capacity));
    }

    public float fill() {
        return capacity <= 0 ? 0.0F : Math.max(0.0F, Math.min(1.0F, stored / (float) capacity));
    }

    public int runBudget() {
        // Generation left after the charge claim, plus the sustained draw, capped by the output ceiling.
        return Math.min(outputCeiling, Math.max(0, generation - chargeClaim) + sustainedDraw);
    }

    public int criticalBudget() {
        // Critical loads get all of generation and ignore the charge claim. With critical 416 and
        // the same inputs, this gives min(1000, 916) = 916.
        return Math.min(outputCeiling, generation + criticalDraw);
    }
}
