/*
 * Wraps one avionics reading with where it came from, and its factories decide that provenance.
 * sensor and derived turn non-finite input into NONE, and resolve prefers a finite sensor value
 * before falling back to the derivation. Formatting and orElse both go through present, so absent
 * readings print as "---" or yield the fallback.
 */
package com.alsator.vccmk3.avionics;

import java.util.Locale;

/**
 * One readout in the avionics set. Either a real sensor reading, a figure computed from the craft's
 * own kinematics, or nothing at all.
 *
 * <p>{@link SensorSource#NONE} marks a reading that does not exist; the display draws it as "---"
 * rather than a number. {@link SensorSource#DERIVED} marks a figure computed from physics. When a
 * sensor is present it wins over any derivation.
 *
 * @param value  the reading. Meaningful only when {@link #source()} is not {@code NONE}
 * @param source where the number came from, and whether it is present at all
 */
public record AvionicsChannel(double value, SensorSource source) {

    /**
     * sensor and derived hand back this same instance for non-finite input.
     */
    public static final AvionicsChannel NONE = new AvionicsChannel(Double.NaN, SensorSource.NONE);

    public AvionicsChannel {
        if (source == null) source = SensorSource.NONE;
        // A NONE channel always carries NaN, so no stray number can be read from an absent
        // channel.
        if (source == SensorSource.NONE) value = Double.NaN;
    }

    public static AvionicsChannel sensor(double value) {
        return Double.isFinite(value) ? new AvionicsChannel(value, SensorSource.SENSOR) : NONE;
    }

    public static AvionicsChannel derived(double value) {
        return Double.isFinite(value) ? new AvionicsChannel(value, SensorSource.DERIVED) : NONE;
    }

    /**
     * Take the sensor when it exists, otherwise fall back to the derivation.
     */
    public static AvionicsChannel resolve(double sensorValue, double derivedValue) {
        AvionicsChannel s = sensor(sensorValue);
        // Example: resolve(NaN, 12.5) gives DERIVED 12.5, resolve(3.0, 12.5) gives SENSOR 3.0, and
        // two NaNs give NONE.
        return s.present() ? s : derived(derivedValue);
    }

    public boolean present() {
        // Finiteness is checked again because the canonical constructor accepts any value for a
        // non-NONE source.
        return source.hasReading() && Double.isFinite(value);
    }

    /** The reading, or {@code fallback} when there is none. */
    public double orElse(double fallback) {
        return present() ? value : fallback;
    }

    /** The reading at a fixed number of decimal places, or "---" when absent. */
    public String format(int decimals) {
        if (!present()) return "---";
        // Negative decimals are clamped to zero, and Locale.ROOT keeps a dot as the decimal
        // separator in every locale.
        return String.format(Locale.ROOT, "%." + Math.max(0, decimals) + "f", value);
    }

    /** The reading with a unit, or just "---" when absent. */
    public String format(int decimals, String unit) {
        return present() ? format(decimals) + unit : "---";
    }
}
