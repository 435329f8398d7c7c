/*
 * Turns a snapshot of panel readings into one status sentence, and formats durations and rates for
 * the cards. The shorter derive overloads only fill the later parameters with values meaning
 * absent: false for the connector flag, -1 for a leg and 0 for outflow. All of them end in the
 * full overload, whose checks return at the first match. The helpers are pure functions of their
 * arguments.
 */
package com.alsator.gui.pdu;

import com.alsator.power.PduMode;

import java.util.Locale;

/**
 * The footer sentence of the panel screen, and the small text formats the
 * stat cards share with it.
 */
public final class PduStatusLine {
    /** Below this many ticks to empty, a served panel is reported as draining. */
    private static final int DRAINING_TICKS = 20 * 30;

    private PduStatusLine() {
    }

    public static String derive(PduMode mode, boolean anyWired,
            boolean unpowered, boolean spareKnown, boolean wiringLimited,
            int shedCount, int spareFePerTick, int ticksLeft,
            float reserveFraction, int reserveFloorPercent) {
        return derive(mode, anyWired, unpowered, spareKnown, wiringLimited,
                shedCount, spareFePerTick, ticksLeft, reserveFraction,
                reserveFloorPercent, false);
    }

    public static String derive(PduMode mode, boolean anyWired,
            boolean unpowered, boolean spareKnown, boolean wiringLimited,
            int shedCount, int spareFePerTick, int ticksLeft,
            float reserveFraction, int reserveFloorPercent,
            boolean directConnector) {
        return derive(mode, anyWired, unpowered, spareKnown, wiringLimited,
                shedCount, spareFePerTick, ticksLeft, reserveFraction,
                reserveFloorPercent, directConnector, -1);
    }

    public static String derive(PduMode mode, boolean anyWired,
            boolean unpowered, boolean spareKnown, boolean wiringLimited,
            int shedCount, int spareFePerTick, int ticksLeft,
            float reserveFraction, int reserveFloorPercent,
            boolean directConnector, int controllerInputLeg) {
        return derive(mode, anyWired, unpowered, spareKnown, wiringLimited,
                shedCount, spareFePerTick, ticksLeft, reserveFraction,
                reserveFloorPercent, directConnector, controllerInputLeg, 0);
    }

    public static String derive(PduMode mode, boolean anyWired,
            boolean unpowered, boolean spareKnown, boolean wiringLimited,
            int shedCount, int spareFePerTick, int ticksLeft,
            float reserveFraction, int reserveFloorPercent,
            boolean directConnector, int controllerInputLeg,
            int backBossOutflow) {
        return derive(mode, anyWired, unpowered, spareKnown, wiringLimited,
                shedCount, spareFePerTick, ticksLeft, reserveFraction,
                reserveFloorPercent, directConnector, controllerInputLeg,
                backBossOutflow, -1);
    }

    /**
     * The first matching state decides the sentence: wiring mistakes first,
     * then missing wiring or power, then shedding, then reserve drain and
     * spare capacity.
     */
    public static String derive(PduMode mode, boolean anyWired,
            boolean unpowered, boolean spareKnown, boolean wiringLimited,
            int shedCount, int spareFePerTick, int ticksLeft,
            float reserveFraction, int reserveFloorPercent,
            boolean directConnector, int controllerInputLeg,
            int backBossOutflow, int otherPanelStudLeg) {
        // Wiring mistakes are reported even on an unpowered panel, because they are tested first.
        // When both leg parameters are 0 or more, the stud message wins, since it is checked
        // before the controller input although its parameter comes last.
        if (directConnector)
            return "A New Age connector is bolted straight to this board. Fit a Universal Power Coupler between them.";
        if (otherPanelStudLeg >= 0)
            return PduLegRow.name(otherPanelStudLeg)
                    + " runs to another panel's stud, which carries nothing. A stud is an output on both boards: land this leg on that panel's side boss instead.";
        if (controllerInputLeg >= 0)
            return PduLegRow.name(controllerInputLeg)
                    + " runs to a Battery Controller input, which carries nothing. Wire the stud to the connector that controller's input already holds.";
        if (!anyWired)
            return "Nothing is wired. Run Copper Wire from a stud, or cable from the back boss.";
        if (unpowered)
            return "Not receiving power. The branch is coasting on its reserve.";
        // With distribution off, no shedding sentence is possible whatever shedCount says.
        if (mode == PduMode.OFF)
            return "Distribution off. Every device shares the branch evenly.";
        // A wiring limit is only mentioned while something is actually shed.
        if (wiringLimited && shedCount > 0)
            return "Branch wiring is the limit, not generation. Upgrade the wire on a stud, or split the load across more studs.";
        if (shedCount > 0) {
            // A fraction of 0.15 against a floor of 20 percent compares 0.15 with 0.2, so it
            // counts as below the floor.
            boolean belowFloor = reserveFraction < reserveFloorPercent / 100f;
            String loads = shedCount == 1 ? " load " : " loads ";
            // Back boss outflow takes precedence over the floor wording. %,d with Locale.ROOT
            // groups thousands with commas, so 12500 prints as 12,500.
            if (backBossOutflow > 0)
                return "Shedding " + shedCount + loads + "while "
                        + String.format(Locale.ROOT, "%,d", backBossOutflow)
                        + " FE/t leaves through the back boss.";
            return "Shedding " + shedCount + loads + (belowFloor
                    ? "to hold the reserve floor." : "to stay within supply.");
        }
        // Integer.MAX_VALUE means the reserve is not running down. Only a finite drain under 600
        // ticks, 30 seconds at 20 ticks a second, gets the warning.
        if (ticksLeft != Integer.MAX_VALUE && ticksLeft < DRAINING_TICKS)
            return "All loads served, but the reserve is draining, "
                    + formatDuration(ticksLeft) + " to empty.";
        // Unknown spare capacity, or none, falls through to the plain sentence.
        if (spareKnown && spareFePerTick > 0)
            return "All loads served, "
                    + String.format(Locale.ROOT, "%,d", spareFePerTick)
                    + " FE/t spare.";
        return "All loads served.";
    }

    /** Ticks as hours and minutes, minutes and seconds, or seconds alone,
     *  whichever is the largest unit that applies. */
    public static String formatDuration(int ticks) {
        // Negative ticks count as zero and partial seconds are dropped: 39 ticks give 1s, 1500
        // give 1m 15s, and 90000 give 1h 15m.
        int seconds = Math.max(0, ticks) / 20;
        if (seconds >= 3600)
            return seconds / 3600 + "h " + (seconds % 3600) / 60 + "m";
        if (seconds >= 60)
            return seconds / 60 + "m " + (seconds % 60) + "s";
        return seconds + "s";
    }

    /** The supply card's caption: the intake rate while energy flows in,
     *  otherwise why nothing does. */
    public static String formatSupplySubtitle(int rfIntakePerTick,
            float reserveFilledFraction) {
        if (rfIntakePerTick > 0)
            return String.format(Locale.ROOT, "%,d", rfIntakePerTick)
                    + " FE/t flowing in";
        // With no intake, a reserve at 98 percent or more counts as full.
        if (reserveFilledFraction >= 0.98f)
            return "buffer full, intake paused";
        return "nothing flowing in";
    }

    /** The reserve card's caption: time to empty when it is draining,
     *  otherwise whether it is charging or steady. */
    public static String formatEndurance(int ticksLeft,
            boolean charging, float reserveFraction) {
        // Any finite time is reported here however long it is, unlike derive, which only warns
        // under 30 seconds.
        if (ticksLeft != Integer.MAX_VALUE)
            return formatDuration(ticksLeft) + " to empty";
        // Charging at 98 percent or more is shown as steady.
        if (charging && reserveFraction < 0.98f)
            return "charging";
        return "steady";
    }
}
