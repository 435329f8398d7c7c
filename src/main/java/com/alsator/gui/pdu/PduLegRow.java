/*
 * Turns a leg's raw flags and numbers into what its table row shows. stateOf picks a State from
 * four booleans. detail, name, colour, buttonLabel and nextClosedState then map that state, or the
 * row index, to text and colour. Rows are indexed 0-8, and index 8 is always the back output.
 * Nothing is stored, so every method is a pure function of its arguments.
 */
package com.alsator.gui.pdu;

import java.util.Locale;

/**
 * Pure helpers for the rows of the leg table.
 *
 * <p>Rows 0-7 are the output legs, row 8 is the back output.
 */
public final class PduLegRow {

    /**
     * Only static helpers are used, so the class is never instantiated.
     */
    private PduLegRow() {}

    /**
     * What a leg is doing. {@code TRIPPED} and {@code AT_CAPACITY} are alarms;
     * {@code OPEN} is a deliberate state, not a warning.
     */
    public enum State {
        /**
         * Each constant pairs the word shown in the row with whether the row counts as an alarm.
         * Only TRIPPED and AT_CAPACITY are alarms.
         */
        UNWIRED("Not wired", false),
        TRIPPED("TRIPPED", true),
        OPEN("Open", false),
        AT_CAPACITY("At capacity", true),
        LIVE("Live", false);

        private final String label;
        private final boolean alarm;

        State(String label, boolean alarm) {
            this.label = label;
            this.alarm = alarm;
        }

        public String label() {
            return label;
        }

        /** True when the row needs attention. */
        public boolean isAlarm() {
            return alarm;
        }
    }

    /**
     * The state of a leg.
     *
     * @param wired    something is attached to the leg
     * @param closed   flow is passing
     * @param tripped  the breaker opened on overload
     * @param atLimit  the wire is running at its capacity
     */
    public static State stateOf(boolean wired, boolean closed, boolean tripped, boolean atLimit) {
        // The wired flag wins over every other flag: a leg with no wire reports UNWIRED even if
        // tripped or atLimit is also true.
        if (!wired) return State.UNWIRED;
        // Tripped before closed: a tripped leg is also open, and "Open" would hide
        // the event that matters.
        if (tripped) return State.TRIPPED;
        // The open check comes before atLimit, so an open leg that is also flagged at its limit
        // shows OPEN, not AT_CAPACITY.
        if (!closed) return State.OPEN;
        return atLimit ? State.AT_CAPACITY : State.LIVE;
    }

    /**
     * The leg's load bar: load against capacity, clamped to 0..1. Zero when the
     * capacity is not positive.
     */
    public static float loadFraction(int load, int cap) {
        // Returning 0 for a capacity of 0 or less avoids dividing by it. Otherwise the ratio is
        // clamped: load 150 of 100 gives 1.0, load -5 gives 0, load 30 of 120 gives 0.25.
        return cap <= 0 ? 0f : Math.max(0f, Math.min(1f, (float) load / cap));
    }

    /**
     * The detail line shown for a row in the given state.
     *
     * @param boardLegs number of devices reported as isolated while the leg is open
     * @param backBoss  this row is the back output rather than an output leg
     */
    public static String detail(State state, int load, int cap, int boardLegs, boolean backBoss) {
        // This switch expression over the enum has no default, so adding a State fails to compile
        // until a case is added here.
        return switch (state) {
            case UNWIRED -> backBoss
                    ? "No cable on the back boss"
                    : "No wire on this stud";
            case TRIPPED -> "Overloaded. Close the breaker to reset";
            // Only exactly 1 uses the singular, so 0 reads "0 devices isolated".
            case OPEN -> boardLegs == 1
                    ? "1 device isolated"
                    : boardLegs + " devices isolated";
            // For example, load 12000 and cap 8000 read "Wants 12,000 FE/t of 8,000 FE/t, upgrade
            // the wire".
            case AT_CAPACITY -> "Wants " + fe(load) + " of " + fe(cap) + ", upgrade the wire";
            case LIVE -> fe(load) + " of " + fe(cap);
        };
    }

    /**
     * The display name of row {@code leg}: "Leg 1" through "Leg 8" for outputs
     * 0-7, "Back output" for row 8.
     */
    public static String name(int leg) {
        // Any index other than 8 becomes a leg number without a range check, so 9 gives "Leg 10"
        // and -1 gives "Leg 0".
        return leg == 8 ? "Back output" : "Leg " + (leg + 1);
    }

    /** True for the back output (row 8) rather than outputs 0-7. */
    public static boolean isBack(int leg) { return leg == 8; }

    /**
     * Output-leg form of {@link #detail(PduLegRow.State, int, int, int, boolean)}.
     */
    public static String detail(State state, int load, int cap, int boardLegs) {
        // backBoss is false here, so an unwired row always gets the stud text rather than the
        // back-boss text.
        return detail(state, load, cap, boardLegs, false);
    }

    /**
     * The detail line for a row that may carry a board.
     *
     * @param boardRole      a board sits on this leg
     * @param feedsCriticals the board has no spare to export because its critical load still runs
     *
     * @see #detail(PduLegRow.State, int, int, int, boolean)
     */
    public static String detail(State state, int load, int cap, int boardLegs, boolean backBoss,
                                boolean boardRole, boolean feedsCriticals) {
        // Unwired, tripped and open rows get no board prefix. Only AT_CAPACITY and LIVE rows reach
        // the board text below.
        if (!boardRole) return detail(state, load, cap, boardLegs, backBoss);
        // Unwired, tripped and open rows keep their plain detail.
        if (state == State.UNWIRED || state == State.TRIPPED || state == State.OPEN)
            return detail(state, load, cap, boardLegs, backBoss);
        // feedsCriticals replaces the load figures entirely, in both the AT_CAPACITY and LIVE
        // states.
        if (feedsCriticals) return "Board on this leg. No spare to export: its critical still runs";
        return "Board on this leg. " + detail(state, load, cap, boardLegs, backBoss);
    }

    /**
     * A stable colour per leg: eight distinct hues for the outputs, a light grey
     * for the back output.
     */
    public static int colour(int leg) {
        // Each negative hex literal is an ARGB int whose top byte is 0xFF, so every colour is
        // fully opaque.
        if (isBack(leg)) return -0x463b32;
        // floorMod keeps any index in 0..7, so 9 maps to orange and -1 maps to slate grey instead
        // of failing.
        return switch (Math.floorMod(leg, 8)) {
            case 0 -> -0x1facb6;    // red
            case 1 -> -0x1d74c4;    // orange
            case 2 -> -0x1738b6;    // amber
            case 3 -> -0x983d9a;    // green
            case 4 -> -0xb05728;    // sky blue
            case 5 -> -0x74802c;    // violet
            case 6 -> -0x368848;    // pink
            default -> -0x65594e;   // slate grey
        };
    }

    private static String fe(int fe) {
        // Locale.ROOT pins the digit grouping to commas, whatever the player's locale.
        return String.format(Locale.ROOT, "%,d", fe) + " FE/t";
    }

    /**
     * True when pressing the row's button closes the leg (it is tripped or open).
     */
    public static boolean nextClosedState(State state) {
        // The result says whether a press would close the leg. TRIPPED and OPEN both close it.
        // LIVE, AT_CAPACITY and UNWIRED return false.
        return state == State.TRIPPED || state == State.OPEN;
    }

    /** The word on the row's button for the given state. */
    public static String buttonLabel(State state) {
        // The default branch covers LIVE, AT_CAPACITY and UNWIRED, so an unwired row's button also
        // reads OPEN.
        return switch (state) {
            case TRIPPED -> "RESET";
            case OPEN -> "CLOSE";
            default -> "OPEN";
        };
    }

}
