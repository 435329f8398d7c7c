/*
 * Fixes the strings that identify device kinds, and the checks panels use to classify them. All
 * sensor kinds share the sensor: prefix; isSensor tests for it and sensor builds it from a
 * SensorKind key.
 */
package com.alsator.security;

import java.util.Set;

/**
 * The device kind strings of the security system. Sensor kinds are spelled {@code sensor:} followed
 * by the sensor's key.
 */
public final class SecurityKinds {
    private SecurityKinds() {
    }

    public static final String DOOR = "door";
    public static final String LOCKER = "locker";
    public static final String SHUTTER = "shutter";
    public static final String REPELLER = "repeller";
    public static final String RELAY = "relay";
    public static final String COIL = "coil";

    public static final String SENSOR_MOTION = "sensor:motion";
    public static final String SENSOR_TAMPER = "sensor:tamper";
    public static final String SENSOR_FIRE = "sensor:fire";
    public static final String SENSOR_WATER = "sensor:water";

    /**
     * Set.of throws when the class loads if two values are equal, so every new kind must be
     * unique. The sensor entries are written out literally and must match the SENSOR_ constants.
     */
    public static final Set<String> ALL = Set.of(
            DOOR, LOCKER, SHUTTER, REPELLER, RELAY, COIL,
            "sensor:motion", "sensor:tamper", "sensor:fire", "sensor:water");

    /** The kind string of a sensor: {@code sensor:} followed by its key. */
    public static String sensor(SensorKind kind) {
        // For example, a key of motion yields sensor:motion.
        return "sensor:" + kind.key();
    }

    public static boolean isSensor(String kind) {
        // Only the prefix is checked, so any sensor: string counts, even one not in ALL.
        return kind != null && kind.startsWith("sensor:");
    }

    /**
     * Whether a kind can be breached: doors and shutters.
     */
    public static boolean breachable(String kind) {
        return DOOR.equals(kind) || SHUTTER.equals(kind);
    }

    /**
     * Whether a device is a known kind a panel may watch. Relays never are.
     */
    public static boolean monitors(String kind) {
        // Null and unknown strings are refused, and so is relay, even though it is in ALL.
        return kind != null && !RELAY.equals(kind) && ALL.contains(kind);
    }
}
