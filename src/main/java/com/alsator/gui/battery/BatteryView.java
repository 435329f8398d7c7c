/*
 * Holds one immutable snapshot of a battery controller's reserve, flows, capacitors and input and
 * output rows, for BatteryText to read. The compact constructor replaces nulls and out-of-range
 * values with defaults, so readers never check for null. The two shorter constructors chain down
 * to it and fill in the band settings and band want. socPct, asked and floorMinutes are worked out
 * from the fields on each call and are never stored.
 */
package com.alsator.gui.battery;

import com.alsator.power.BatteryControllerPlan;
import com.alsator.power.BatteryOutputMode;
import com.alsator.power.FeBandSettings;
import com.alsator.power.FeBoardDeal;
import com.alsator.power.FePriority;
import com.alsator.power.FeRates;
import com.alsator.power.FeReserveBand;
import com.alsator.power.FeReserveReport;
import com.alsator.power.ReserveProjection;

import java.util.List;

/**
 * Everything the panel paints, as plain data.
 */
public record BatteryView(
        int stored,
        int capacity,
        int generation,
        int delivered,
        int bankDrawn,
        int bankCharged,
        int reserveRate,
        int chargeClaim,
        FeReserveReport.Stance stance,
        int floorPct,
        int ceilingPct,
        int healthyPct,
        int configuredFloorPct,
        int holdPct,
        int holdFe,
        int sustainedDraw,
        int criticalDraw,
        int claimPct,
        int storeCount,
        int storeStored,
        int storeCapacity,
        int storeCharged,
        int storeAsk,
        int storeBudget,
        boolean upstreamHolds,
        List<Input> inputs,
        List<Output> outputs,
        ReserveProjection.Result outlook,
        int bandWant,
        FeBandSettings band,
        boolean bandCustom,
        int fullRate) {

    /** The default full rate, used when none is given. */
    public static final int DEFAULT_FULL_RATE = 196608;

    /**
     * Runs on every construction, chained ones included. A null stance becomes CONSERVE and a null
     * outlook becomes NONE. Both lists become unmodifiable copies, and List.copyOf rejects null
     * elements. A negative bandWant is clamped to 0, which floorMinutes treats as no want. A null
     * band becomes the server default band, and a fullRate of zero or below becomes
     * DEFAULT_FULL_RATE.
     */
    public BatteryView {
        stance = stance == null ? FeReserveReport.Stance.CONSERVE : stance;
        inputs = inputs == null ? List.of() : List.copyOf(inputs);
        outputs = outputs == null ? List.of() : List.copyOf(outputs);
        outlook = outlook == null ? ReserveProjection.Result.NONE : outlook;
        bandWant = Math.max(0, bandWant);
        band = band == null ? FeBandSettings.server(FeReserveBand.Band.DEFAULT, FeReserveBand.Minutes.DEFAULT) : band;
        fullRate = fullRate <= 0 ? DEFAULT_FULL_RATE : fullRate;
    }

    /** Without band settings: the server's band, not custom, the default full rate. */
    public BatteryView(int stored, int capacity, int generation, int delivered, int bankDrawn, int bankCharged,
                       int reserveRate, int chargeClaim, FeReserveReport.Stance stance, int floorPct,
                       int ceilingPct, int healthyPct, int configuredFloorPct, int holdPct, int holdFe,
                       int sustainedDraw, int criticalDraw, int claimPct, int storeCount, int storeStored,
                       int storeCapacity, int storeCharged, int storeAsk, int storeBudget, boolean upstreamHolds,
                       List<Input> inputs, List<Output> outputs, ReserveProjection.Result outlook, int bandWant) {
        // Passes a null band, false and 0, which the compact constructor turns into the server's
        // default band and DEFAULT_FULL_RATE.
        this(stored, capacity, generation, delivered, bankDrawn, bankCharged, reserveRate, chargeClaim, stance,
                floorPct, ceilingPct, healthyPct, configuredFloorPct, holdPct, holdFe, sustainedDraw, criticalDraw,
                claimPct, storeCount, storeStored, storeCapacity, storeCharged, storeAsk, storeBudget, upstreamHolds,
                inputs, outputs, outlook, bandWant, null, false, 0);
    }

    /** Without band settings and without a band want. */
    public BatteryView(int stored, int capacity, int generation, int delivered, int bankDrawn, int bankCharged,
                       int reserveRate, int chargeClaim, FeReserveReport.Stance stance, int floorPct,
                       int ceilingPct, int healthyPct, int configuredFloorPct, int holdPct, int holdFe,
                       int sustainedDraw, int criticalDraw, int claimPct, int storeCount, int storeStored,
                       int storeCapacity, int storeCharged, int storeAsk, int storeBudget, boolean upstreamHolds,
                       List<Input> inputs, List<Output> outputs, ReserveProjection.Result outlook) {
        // A band want of 0 makes floorMinutes return -1, so the band text reports that no Critical
        // is declared.
        this(stored, capacity, generation, delivered, bankDrawn, bankCharged, reserveRate, chargeClaim, stance,
                floorPct, ceilingPct, healthyPct, configuredFloorPct, holdPct, holdFe, sustainedDraw, criticalDraw,
                claimPct, storeCount, storeStored, storeCapacity, storeCharged, storeAsk, storeBudget, upstreamHolds,
                inputs, outputs, outlook, 0);
    }

    /** One input line and its wiring. */
    public record Input(int index, boolean enabled, int flow, int tanks, int sources,
                        int stores, int storeFlow, boolean strayPanel, int bankMove) {
        /**
         * An input counts as wired when it has any tank, source or capacitor, carries flow, or
         * leads to a stray panel leg.
         */
        public boolean wired() {
            return tanks + sources + stores > 0 || flow > 0 || strayPanel;
        }
    }

    public record Output(int index, boolean wired, boolean enabled, BatteryOutputMode mode,
                         int limit, int floorPct, FePriority tier, BatteryControllerPlan.Reason reason, int flow,
                         int demand, int ceiling, int devices, int panels, int critical,
                         int boardAsked, int boardGranted, FeBoardDeal.Reason boardReason,
                         int stores, int storeFlow) {
        /**
         * Null fields get neutral defaults: DIRECT, NORMAL, IDLE and GRANTED. So a row built
         * without a board deal never reads as a board shortfall by reason alone.
         */
        public Output {
            mode = mode == null ? BatteryOutputMode.DIRECT : mode;
            tier = tier == null ? FePriority.NORMAL : tier;
            reason = reason == null ? BatteryControllerPlan.Reason.IDLE : reason;
            boardReason = boardReason == null ? FeBoardDeal.Reason.GRANTED : boardReason;
        }

        /** What was asked, for the row's shortfall line. */
        public int asked() {
            // The board's ask is used only when the row has panels and that ask is positive.
            // Otherwise the row's own demand is used, floored at 0.
            return panels > 0 && boardAsked > 0 ? Math.max(boardAsked, 0)
                    : Math.max(0, demand);
        }

        /** Whether the row got less than asked, or was refused outright. */
        public boolean isShort() {
            // Unwired and disabled rows are never short. The plan reasons listed here always count
            // as short, and any other reason counts only when a board granted less than it asked.
            if (!enabled || !wired) return false;
            return switch (reason) {
                case PARTIAL, SHED, RECHARGE, NO_SURPLUS, FLOOR, RATIONED -> true;
                default -> panels > 0 && boardGranted < boardAsked;
            };
        }
    }

    public int socPct() {
        // Works in long and clamps to 0..100. Example: stored 750 of capacity 1000 gives 75, and
        // zero capacity gives 0.
        return capacity <= 0 ? 0 : (int) Math.max(0L, Math.min(100L, stored * 100L / capacity));
    }

    /** What every wired, enabled output line is asking for this tick, summed. */
    public int asked() {
        // Only wired, enabled rows are counted. Each row's ask is added through FeRates.plus
        // rather than a plain int addition.
        int total = 0;
        for (var o : outputs) {
            if (o.wired() && o.enabled()) total = FeRates.plus(total, o.asked());
        }
        return total;
    }

    /** Whether any input leads to a panel's leg, which carries nothing. */
    public boolean anyStrayInput() {
        for (var in : inputs) if (in.strayPanel()) return true;
        return false;
    }

    /**
     * How many minutes the configured floor holds Critical on these banks, or -1 without
     * a band want or banks.
     */
    public int floorMinutes() {
        // The stock at the configured floor is divided by one minute of band want. Example:
        // capacity 1,200,000 at a 10% floor holds 120,000 FE, and a want of 100 FE/t uses 120,000
        // a minute, so the result is 1 minute. Integer division truncates the result.
        if (bandWant <= 0 || capacity <= 0) return -1;
        final long stored = (long) capacity * configuredFloorPct / 100L;
        // 1200 ticks to the minute
        return (int) Math.min(Integer.MAX_VALUE,
                stored / ((long) bandWant * 1200L));
    }
}
