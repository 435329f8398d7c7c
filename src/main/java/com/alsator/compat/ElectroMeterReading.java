/*
 * Converts a meter's raw voltage field and scale multiplier into a non-negative volts or amps
 * value for display.
 */
package com.alsator.compat;

/** Pure display conversion for ElectroEnergetics' internal voltage carrier fields. */
public final class ElectroMeterReading {
    /** Ammeter fixed shunt: `current = voltage / 0.01` (0.01 ohm). */
    public static final double SHUNT_OHMS = 0.01D;

    private ElectroMeterReading() {
    }

    public static double volts(double voltageField, double scaling) {
        // The sign is dropped, so a field of -3 with scaling 2 reads 6 volts.
        return Math.abs(voltageField * scaling);
    }

    public static double amps(double voltageField, double scaling) {
        // Current is Ohm's law across the shunt. For example, a field of 0.5 and scaling 2 gives
        // |0.5 / 0.01| * 2 = 100 amps.
        return Math.abs(voltageField / SHUNT_OHMS) * Math.abs(scaling);
    }

    public static double reading(boolean voltmeter, double voltageField, double scaling) {
        return voltmeter ? volts(voltageField, scaling) : amps(voltageField, scaling);
    }
}
