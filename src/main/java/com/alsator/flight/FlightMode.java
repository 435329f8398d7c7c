/*
 * Each flight mode lists the sensors it needs, and isAvailable checks them against what is
 * present. The autonomous modes are gated off, and sanitizeForCurrentBuild turns them into
 * STANDBY.
 */
package com.alsator.flight;

import java.util.EnumSet;
import java.util.Set;

public enum FlightMode {
    OFF(EnumSet.noneOf(SensorRequirement.class)),
    STANDBY(EnumSet.of(SensorRequirement.GIMBAL)),
    GO_N(EnumSet.of(SensorRequirement.GIMBAL, SensorRequirement.VELOCITY)),
    GO_S(EnumSet.of(SensorRequirement.GIMBAL, SensorRequirement.VELOCITY)),
    GO_E(EnumSet.of(SensorRequirement.GIMBAL, SensorRequirement.VELOCITY)),
    GO_W(EnumSet.of(SensorRequirement.GIMBAL, SensorRequirement.VELOCITY)),
    NAV_TARGET(EnumSet.of(SensorRequirement.GIMBAL, SensorRequirement.VELOCITY, SensorRequirement.NAV_TABLE));

    private final Set<SensorRequirement> requires;

    FlightMode(Set<SensorRequirement> requires) {
        this.requires = requires;
    }

    public Set<SensorRequirement> requires() {
        return requires;
    }

    /**
     * True when the given set covers every requirement, so OFF is always available. STANDBY is
     * available with {GIMBAL, VELOCITY}, but NAV_TARGET is not without NAV_TABLE.
     */
    public boolean isAvailable(Set<SensorRequirement> sensors) {
        return sensors.containsAll(requires);
    }

    public boolean isAutonomousNavigationMode() {
        return this == GO_N || this == GO_S || this == GO_E || this == GO_W || this == NAV_TARGET;
    }

    /**
     * The inverse of isAutonomousNavigationMode, so only OFF and STANDBY return true.
     */
    public boolean isEnabledInCurrentBuild() {
        return !isAutonomousNavigationMode();
    }

    /**
     * null becomes OFF, disabled modes become STANDBY (for example GO_N becomes STANDBY), and OFF
     * or STANDBY stay as they are.
     */
    public static FlightMode sanitizeForCurrentBuild(FlightMode mode) {
        if (mode == null) {
            return OFF;
        }
        return mode.isEnabledInCurrentBuild() ? mode : STANDBY;
    }

    /**
     * Needs the exact constant name. A null or unknown name returns the caller's fallback instead
     * of throwing.
     */
    public static FlightMode safeValueOf(String name, FlightMode fallback) {
        if (name == null) {
            return fallback;
        }
        try {
            return FlightMode.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
