/*
 * plan reads one Input snapshot and picks a role: SUPPLY and COLLECT directly, or AUTO through
 * autoSupplies and then the terminal and station overrides. reason() then picks the first blocking
 * condition, and the grid and rail limits follow from the role and reason. Plan returns
 * floorHolding and autoSupplying so they can be passed back as floorWasHolding and autoSupplying
 * on the next tick; the hysteresis depends on that round trip.
 */
package com.alsator.powertrack.core;

import com.alsator.power.PortableFeTransfer;

/**
 * One decision: what a feeder does and how much it can take, out of what it
 * is, what it is switched to, and the circuit it stands on.
 *
 * <p>Pure, so it can be tested without touching the block.
 */
public final class FeederPlan {

    private FeederPlan() {}

    /** The mode selector's three faces; rows wrap around. */
    public enum Mode {
        SUPPLY, COLLECT, AUTO;

        /** The mode for a row, wrapping out-of-range rows. */
        public static Mode byRow(int row) { return values()[Math.floorMod(row, values().length)]; }
        public int row() { return ordinal(); }
    }

    /** Why the feeder is not passing power, or READY when it may. */
    public enum Reason { READY, SWITCHED_OFF, NO_RAIL, FLOOR_HELD, STATION_HELD, WRONG_TERMINAL }

    /**
     * Everything the decision reads, and nothing else.
     *
     * @param stationStored   what the station reports as stored
     * @param stationCapacity the station's capacity, or zero when there is none
     * @param buffer          what the unit is holding
     * @param floorWasHolding the hysteresis latch as it stood
     * @param autoSupplying   AUTO's previous answer, for its own hysteresis
     * @param stationHolds    the station holds its output back
     * @param refusesSupply   this terminal can't supply the rail
     * @param refusesCollect  this terminal can't accept from the rail
     */
    public record Input(Mode mode, boolean onRail, boolean switchedOff,
             int rate, int buffer, long stationStored, long stationCapacity,
             int floorPct, boolean floorWasHolding, boolean autoSupplying,
             boolean stationHolds, boolean refusesSupply, boolean refusesCollect) {

        /**
         * Defaults stationHolds, refusesSupply and refusesCollect to false.
         */
        public Input(Mode mode, boolean onRail, boolean switchedOff,
                 int rate, int buffer, long stationStored, long stationCapacity,
                 int floorPct, boolean floorWasHolding, boolean autoSupplying) {
            this(mode, onRail, switchedOff, rate, buffer, stationStored, stationCapacity,
                    floorPct, floorWasHolding, autoSupplying, false, false, false);
        }
    }

    /**
     * @param gridIntake     how much the block may take in from the grid this tick
     * @param offersToGrid   whether the grid may draw from the block
     * @param railAvailable  what the block offers the train this tick
     * @param railRoom       what the train may push into the block this tick
     * @param trainFloorPct  the floor percentage, clamped to 0..100
     */
    public record Plan(SectionExchange.Role role, int gridIntake, boolean offersToGrid,
             int railAvailable, int railRoom, int trainFloorPct, boolean floorHolding,
             boolean autoSupplying, Reason reason) {

        /** Whether the feeder is supplying and ready. */
        public boolean chargeOpen() { return role == SectionExchange.Role.SUPPLY && reason == Reason.READY; }
    }

    /** How much a buffer holds for this rate. */
    public static int bufferCapacity(int rate) { return PortableFeTransfer.bufferCapacity(rate); }

    /**
     * AUTO's choice with hysteresis: keeps supplying while the station is above
     * the floor, and starts again only once it is five points above it.  A
     * station without capacity always supplies.
     */
    public static boolean autoSupplies(boolean wasSupplying, long stored, long capacity, int floorPct) {
        if (capacity <= 0) return true;
        // Negative stored counts as zero. Example: 300 of 1000 is 30%; with a floor of 30, a
        // supplying feeder stops because 30 > 30 fails, and restarts only at 35% or more.
        double pct = 100.0 * Math.max(0, stored) / capacity;
        return wasSupplying ? pct > floorPct : pct >= floorPct + 5;
    }

    /** Works out the feeder's role, limits and reason for this tick. */
    public static Plan plan(Input in) {
        // Negative rate and buffer count as zero, and the floor is clamped to 0..100 before any
        // use.
        int rate = Math.max(0, in.rate());
        int buffer = Math.max(0, in.buffer());
        int wanted = bufferCapacity(rate);
        int floorPct = Math.max(0, Math.min(100, in.floorPct()));
        SectionExchange.Role role;
        boolean autoSupplying = in.autoSupplying();
        if (in.mode() == Mode.SUPPLY) {
            role = SectionExchange.Role.SUPPLY;
        } else if (in.mode() == Mode.COLLECT) {
            role = SectionExchange.Role.COLLECT;
        } else {
            autoSupplying = autoSupplies(in.autoSupplying(),
                    in.stationStored(), in.stationCapacity(), floorPct);
            // AUTO switches away from supplying when the terminal refuses supply or the station
            // holds, but only if collecting is allowed; it switches to supplying when collect is
            // refused and supply is not. If both are refused, the hysteresis answer stands and
            // reason() reports WRONG_TERMINAL.
            if (autoSupplying && (in.refusesSupply() || in.stationHolds()) && !in.refusesCollect())
                autoSupplying = false;
            else if (!autoSupplying && in.refusesCollect() && !in.refusesSupply())
                autoSupplying = true;
            role = autoSupplying ? SectionExchange.Role.SUPPLY : SectionExchange.Role.COLLECT;
        }

        if (role == SectionExchange.Role.SUPPLY) {
            // The floor latch applies only in explicit SUPPLY mode; an AUTO supplier always
            // reports holding as false.
            boolean holding = in.mode() == Mode.SUPPLY && PortableFeTransfer.floorHolds(
                    in.floorWasHolding(), in.stationStored(), in.stationCapacity(), floorPct);
            Reason reason = reason(in, holding, in.refusesSupply(), true);
            boolean powered = in.onRail() && !in.switchedOff();
            // Availability is gated only by power, not by reason, so a held or refused supplier
            // still offers its buffer. Example: buffer 500 and rate 200 give 200.
            int available = powered ? Math.min(buffer, rate) : 0;
            // Refills the buffer up to wanted, and only when READY: wanted 1000 with buffer 700
            // gives 300.
            int intake = reason == Reason.READY ? Math.max(0, wanted - buffer) : 0;
            return new Plan(role, intake, false, available, 0, floorPct, holding, autoSupplying, reason);
        }
        Reason reason = reason(in, false, in.refusesCollect(), false);
        // Example: rate 200, wanted 1000 and buffer 900 give room for 100; an overfull buffer
        // gives 0, not a negative value.
        int room = reason == Reason.READY ? Math.max(0, Math.min(rate, wanted - buffer)) : 0;
        // A collector offers to the grid whenever it is not switched off, even when off the rail.
        return new Plan(role, 0, !in.switchedOff(), 0, room, floorPct, false, autoSupplying, reason);
    }

    /**
     * The first matching check wins, so SWITCHED_OFF outranks NO_RAIL, and so on down the list;
     * STATION_HELD applies only while supplying.
     */
    private static Reason reason(Input in, boolean holding, boolean refused, boolean supplying) {
        if (in.switchedOff()) return Reason.SWITCHED_OFF;
        if (!in.onRail()) return Reason.NO_RAIL;
        if (refused) return Reason.WRONG_TERMINAL;
        if (supplying && in.stationHolds()) return Reason.STATION_HELD;
        if (holding) return Reason.FLOOR_HELD;
        return Reason.READY;
    }
}
