/*
 * Plans one tick of a portable energy interface from an Input snapshot. In CHARGE it takes grid
 * energy into the buffer and delivers it to the train. In DRAW it pulls from the train into the
 * buffer and offers that to the grid. A percentage floor with hysteresis protects the store being
 * drained. Every Plan carries the Reason why transfer is or isn't ready.
 */
package com.alsator.power;

public final class PortableFeTransfer {
    private PortableFeTransfer() {}

    public enum Mode {
        CHARGE,
        DRAW;

        /**
         * Row 1 is DRAW and every other row is CHARGE. This matches row(), since DRAW's ordinal is
         * 1.
         */
        public static Mode byRow(int rowIndex) { return rowIndex == 1 ? DRAW : CHARGE; }

        public int row() { return ordinal(); }
    }

    public enum Reason {
        READY,
        SWITCHED_OFF,
        DISCONNECTED,
        NO_STORAGE,
        LOCKED,
        FLOOR_HELD,
        TRAIN_FULL,
        TRAIN_EMPTY,
        STATION_HELD,
        WRONG_TERMINAL
    }

    public static final int HYSTERESIS_PCT = 5;

    public static final int DEFAULT_FLOOR_PCT = 50;

    public static int bufferCapacity(int rateCapFePerTick) {
        return Math.max(256, rateCapFePerTick);
    }

    /**
     * Hysteresis: with floor 50, a store that is not holding starts holding at 50% or less, and
     * once holding it keeps holding until 55%.
     */
    public static boolean floorHolds(boolean wasHolding, long stored, long capacity, int floorPct) {
        if (floorPct <= 0 || capacity <= 0L) return false;
        double pct = (100.0 * Math.max(0L, stored)) / capacity;
        return wasHolding ? pct < floorPct + HYSTERESIS_PCT : pct <= floorPct;
    }

    public static long aboveFloor(long stored, long capacity, int floorPct) {
        if (capacity <= 0L) return 0L;
        // The floor rounds up. For example, capacity 1001 at 50% gives a floor of 501.
        long floor = floorPct <= 0 ? 0L : capacity / 100 * floorPct + (capacity % 100 * floorPct + 99) / 100;
        return Math.max(0L, stored - floor);
    }

    public record Input(
            Mode mode,
            boolean connected,
            boolean switchedOff,
            boolean locked,
            int rate,
            int buffer,
            long trainStored,
            long trainCapacity,
            long sourceStored,
            long sourceCapacity,
            int floorPct,
            boolean floorWasHolding,

            boolean stationHolds,

            boolean wrongTerminal) {

        /**
         * Defaults stationHolds and wrongTerminal to false.
         */
        public Input(Mode mode, boolean connected, boolean switchedOff, boolean locked,
                     int rate, int buffer, long trainStored, long trainCapacity,
                     long sourceStored, long sourceCapacity, int floorPct, boolean floorWasHolding) {
            this(mode, connected, switchedOff, locked, rate, buffer,
                    trainStored, trainCapacity, sourceStored, sourceCapacity, floorPct, floorWasHolding,
                    false, false);
        }
    }

    public record Plan(int gridIntake, boolean offersToGrid, int trainDelivery, int trainPull, boolean floorHolding, Reason reason) { }

    public static Plan plan(Input in) {
        int rate = Math.max(0, in.rate());
        int buffered = Math.max(0, in.buffer());
        int capacity = bufferCapacity(rate);
        boolean linked = in.connected() && !in.switchedOff();
        long room = Math.max(0L, in.trainCapacity() - Math.max(0L, in.trainStored()));

        if (in.mode() == Mode.CHARGE) {

            // In CHARGE the floor protects the source store. In DRAW it protects the train.
            boolean holding = floorHolds(in.floorWasHolding(), in.sourceStored(), in.sourceCapacity(), in.floorPct());
            Reason reason = reason(in, holding, room);
            // Delivery from the buffer continues whenever the interface is linked and unlocked,
            // even when the reason is not READY. For example, buffered 300, rate 256 and room 1000
            // deliver 256.
            int toTrain = linked && !in.locked()
                    ? (int) Math.min(Math.min(buffered, rate), room) : 0;
            // Intake never lets the buffer hold more than the train has room for. For example,
            // capacity 512, buffered 300 and room 400 take 100.
            int intake = reason == Reason.READY
                    ? (int) Math.max(0L, Math.min(capacity - buffered, room - buffered)) : 0;
            return new Plan(intake, false, toTrain, 0, holding, reason);
        }

        boolean holding = floorHolds(in.floorWasHolding(), in.trainStored(), in.trainCapacity(), in.floorPct());
        Reason reason = reason(in, holding, room);
        // The pull is bounded by the rate, the free buffer space and the energy above the train's
        // floor.
        int fromTrain = reason == Reason.READY
                ? (int) Math.max(0L, Math.min(Math.min(rate, capacity - buffered),
                        aboveFloor(in.trainStored(), in.trainCapacity(), in.floorPct())))
                : 0;
        // The interface offers to the grid whenever energy is buffered and it is not switched off,
        // even if the reason is not READY.
        return new Plan(0, buffered > 0 && !in.switchedOff(), 0, fromTrain, holding, reason);
    }

    /**
     * Checks run in priority order and the first match wins. For example, a locked interface
     * reports LOCKED even when the floor also holds.
     */
    private static Reason reason(Input in, boolean holding, long room) {
        if (in.switchedOff()) return Reason.SWITCHED_OFF;
        if (!in.connected()) return Reason.DISCONNECTED;
        if (in.trainCapacity() <= 0L) return Reason.NO_STORAGE;
        if (in.wrongTerminal()) return Reason.WRONG_TERMINAL;
        if (in.locked()) return Reason.LOCKED;
        if (in.mode() == Mode.CHARGE && in.stationHolds()) return Reason.STATION_HELD;
        if (holding) return Reason.FLOOR_HELD;
        if (in.mode() == Mode.CHARGE && room <= 0L) return Reason.TRAIN_FULL;
        if (in.mode() == Mode.DRAW && aboveFloor(in.trainStored(), in.trainCapacity(), in.floorPct()) <= 0L)
            return in.trainStored() <= 0L ? Reason.TRAIN_EMPTY : Reason.FLOOR_HELD;
        return Reason.READY;
    }
}
