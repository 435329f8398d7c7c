/*
 * Turns a security mode and a snapshot of the house into a short phrase for each axis, plus a
 * one-line posture. phrase dispatches by axis. Doors, auto-open, lockers and switching depend only
 * on whether the mode seals the house, while sensors, the trip response and shutters also read the
 * House counts and the lockdown state. rows builds one Row per Axis in declaration order and marks
 * it changed when its phrase differs from what HOME would show for the same house.
 */
package com.alsator.security;

import java.util.ArrayList;
import java.util.List;

/**
 * What each mode does, written once for every place that shows it.
 */
public final class ModeEffects {
    private ModeEffects() {
    }

    /** A note that holds under every mode. */
    public static final String HAZARD_NOTE = "Fire and water sensors are always armed.";
    /**
     * Shared by every zero-count case, so a missing device reads the same under every mode and its
     * row is never marked changed.
     */
    private static final String NONE = "none in this house";

    public enum Axis {
        DOORS("Doors"),
        AUTO_OPEN("Auto-open"),
        SENSORS("Sensors"),
        IF_TRIPPED("If tripped"),
        SHUTTERS("Shutters"),
        LOCKERS("Lockers"),
        SWITCHING("Switching");

        private final String label;

        Axis(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /** Where the house stands right now. Evidence for the phrases, not a template. */
    public record House(
            boolean lockdown,
            String lockdownCause,
            int shutters,
            int commandedShutters,
            int lockers,
            int sensors,
            int watching,
            int blind) {
    }

    /**
     * The row's text for one axis under one mode - decided with the devices that
     * exist, because a sentence should not name a device that is not there.
     */
    public static String phrase(SecurityMode mode, Axis axis, House house) {
        // The switch has no default, so a new Axis constant stops compilation until it is given a
        // phrase here.
        return switch (axis) {
            case DOORS -> mode.sealsHouse() ? "owner only, on a click" : "open by clearance";
            case AUTO_OPEN -> mode.sealsHouse() ? "front door only, for you" : "on, as you near a door";
            case SENSORS -> sensors(mode, house);
            case IF_TRIPPED -> tripped(mode, house);
            case SHUTTERS -> shutters(mode, house);
            case LOCKERS -> house.lockers() == 0 ? NONE
                    : mode.sealsHouse() ? "code only, everyone" : "clearance, or a code";
            case SWITCHING -> mode.sealsHouse() ? "code to arm and to stand down" : "one tap";
        };
    }

    private static String sensors(SecurityMode mode, House house) {
        if (house.sensors() == 0) return NONE;
        // This switch covers every SecurityMode: HOME only records, while AWAY and AWAY_PLUS arm
        // everything. E.g. AWAY with 2 blind sensors reads "all armed · 2 blind, no power".
        String armed = switch (mode) {
            case HOME -> "recording only";
            case AWAY, AWAY_PLUS -> "all armed";
            case CUSTOM -> "armed room by room";
        };
        // Sensors without power are named in the same breath.
        return house.blind() > 0 ? armed + " \u00b7 " + house.blind() + " blind, no power" : armed;
    }

    /**
     * A standing lockdown wins over the mode, and names its cause when one is
     * known.
     */
    private static String tripped(SecurityMode mode, House house) {
        if (house.lockdown()) {
            // A null or blank cause gives plain "locked down". This check comes before the mode,
            // so every mode shows the same text during a lockdown and the row is not marked
            // changed.
            return house.lockdownCause() == null || house.lockdownCause().isBlank()
                    ? "locked down" : "locked down \u00b7 " + house.lockdownCause();
        }
        return switch (mode) {
            case HOME -> "written to the log";
            case AWAY, CUSTOM -> "the house locks down";
            case AWAY_PLUS -> "alarm only, already shut";
        };
    }

    private static String shutters(SecurityMode mode, House house) {
        if (house.shutters() == 0) return NONE;
        // A mode that does not seal the house leaves the shutters alone.
        if (!mode.sealsHouse()) return "as you set them";
        // Only shutters not already commanded shut will reopen on exit.
        int acting = Math.max(0, house.shutters() - house.commandedShutters());
        // Example: 6 shutters with 2 commanded gives "all shut · 4 reopen on exit". Math.max keeps
        // a commanded count above the total from going negative, so that case lands here too.
        if (acting == 0) return "all shut, and all were shut already";
        return "all shut \u00b7 " + acting + " reopen on exit";
    }

    /**
     * The rows, in page order, each marked changed where it differs from Home.
     */
    public static List<Row> rows(SecurityMode mode, House house) {
        List<Row> rows = new ArrayList<>(Axis.values().length);
        for (Axis axis : Axis.values()) {
            String phrase = phrase(mode, axis, house);
            // Changed means the phrase differs from Home's; Home against itself
            // changes nothing.
            rows.add(new Row(axis, phrase, !phrase.equals(phrase(SecurityMode.HOME, axis, house))));
        }
        // Returned as an unmodifiable copy, so callers cannot reorder or edit the rows.
        return List.copyOf(rows);
    }

    /** The posture in one line. */
    public static String posture(SecurityMode mode, House house) {
        // A lockdown overrides the mode here as well, matching the IF_TRIPPED row.
        if (house.lockdown()) return "A sensor tripped, and the house is sealed";
        return switch (mode) {
            case HOME -> "You are home";
            case AWAY -> "The house is watched";
            case CUSTOM -> "Watched room by room";
            case AWAY_PLUS -> "The house is shut";
        };
    }

    public record Row(Axis axis, String phrase, boolean changed) {
    }
}
