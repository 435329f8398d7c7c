/*
 * Holds one snapshot of twelve avionics channels and derives combined figures from them. The
 * compact constructor replaces any null channel with NONE, so every method can read channels
 * without null checks. hasAnySensor and isBlank summarise where readings came from and whether
 * they exist. headwind and driftAngleDeg combine several channels and return NONE whenever an
 * input is missing.
 */
package com.alsator.vccmk3.avionics;

/**
 * A point-in-time picture of the airframe.
 *
 * <p>Every reading is an {@link AvionicsChannel}, so each one carries where it came from and whether
 * it exists at all.
 *
 * <ul>
 *   <li>{@link #altitude()} is the absolute world Y of the craft, sensed or derived.</li>
 *   <li>{@link #calibratedHeight()} is the height above the ground below, sensed only.</li>
 * </ul>
 */
public record AvionicsState(
        AvionicsChannel altitude,          // absolute world Y
        AvionicsChannel calibratedHeight,  // height above the ground below
        AvionicsChannel airPressure,
        AvionicsChannel pitchDeg,
        AvionicsChannel rollDeg,
        AvionicsChannel headingDeg,
        AvionicsChannel groundSpeed,
        AvionicsChannel airspeed,
        AvionicsChannel climbRate,         // positive up
        AvionicsChannel windSpeed,
        AvionicsChannel windFromDeg,       // meteorological: direction wind blows FROM, bearing degrees
        /** Measured distance from the craft to a surface. This one never derives: a
         *  number belongs to a sensor, or it does not exist. */
        AvionicsChannel terrainClearance) {

    /** No channels at all. */
    public static final AvionicsState EMPTY = new AvionicsState(
            AvionicsChannel.NONE, AvionicsChannel.NONE, AvionicsChannel.NONE,
            AvionicsChannel.NONE, AvionicsChannel.NONE, AvionicsChannel.NONE,
            AvionicsChannel.NONE, AvionicsChannel.NONE, AvionicsChannel.NONE,
            AvionicsChannel.NONE, AvionicsChannel.NONE, AvionicsChannel.NONE);

    public AvionicsState {
        if (altitude == null) altitude = AvionicsChannel.NONE;
        if (calibratedHeight == null) calibratedHeight = AvionicsChannel.NONE;
        if (airPressure == null) airPressure = AvionicsChannel.NONE;
        if (pitchDeg == null) pitchDeg = AvionicsChannel.NONE;
        if (rollDeg == null) rollDeg = AvionicsChannel.NONE;
        if (headingDeg == null) headingDeg = AvionicsChannel.NONE;
        if (groundSpeed == null) groundSpeed = AvionicsChannel.NONE;
        if (airspeed == null) airspeed = AvionicsChannel.NONE;
        if (climbRate == null) climbRate = AvionicsChannel.NONE;
        if (windSpeed == null) windSpeed = AvionicsChannel.NONE;
        if (windFromDeg == null) windFromDeg = AvionicsChannel.NONE;
        if (terrainClearance == null) terrainClearance = AvionicsChannel.NONE;
    }

    /** True when at least one of the ship's own sensors is contributing a reading. */
    public boolean hasAnySensor() {
        // Heading, airspeed, climb and the two wind channels are not consulted, so a sensed value
        // in them would not count here.
        return altitude.source() == SensorSource.SENSOR
                || calibratedHeight.source() == SensorSource.SENSOR
                || airPressure.source() == SensorSource.SENSOR
                || pitchDeg.source() == SensorSource.SENSOR
                || rollDeg.source() == SensorSource.SENSOR
                || groundSpeed.source() == SensorSource.SENSOR
                || terrainClearance.source() == SensorSource.SENSOR;
    }

    /** True when none of the main flight readings is present. */
    public boolean isBlank() {
        // Air pressure, height above ground, airspeed, wind and terrain clearance are left out, so
        // a state holding only those still counts as blank.
        return !altitude.present() && !pitchDeg.present() && !rollDeg.present()
                && !headingDeg.present() && !groundSpeed.present() && !climbRate.present();
    }

    /** Head/tailwind component along the heading. Positive means a headwind. */
    public AvionicsChannel headwind() {
        if (!windSpeed.present() || !windFromDeg.present() || !headingDeg.present()) {
            return AvionicsChannel.NONE;
        }
        // Wind from dead ahead gives the full speed; wind from behind gives a negative value.
        double relative = Math.toRadians(windFromDeg.value() - headingDeg.value());
        double value = windSpeed.value() * Math.cos(relative);
        // Counts as sensed only when all three inputs are.
        SensorSource source = windSpeed.source() == SensorSource.SENSOR
                && windFromDeg.source() == SensorSource.SENSOR
                && headingDeg.source() == SensorSource.SENSOR
                ? SensorSource.SENSOR : SensorSource.DERIVED;
        return new AvionicsChannel(value, source);
    }

    /** Drift angle between the flight path and the nose, in degrees. */
    public AvionicsChannel driftAngleDeg() {
        // An airspeed below 0.001 is treated as absent, which avoids dividing by almost zero.
        if (!airspeed.present() || !groundSpeed.present() || airspeed.value() < 0.001) {
            return AvionicsChannel.NONE;
        }
        // |GS - TAS| relative to TAS, taken as the sine of the drift angle.
        double diff = Math.abs(groundSpeed.value() - airspeed.value());
        // Example: ground speed 12 and airspeed 10 give a ratio of 0.2 and about 11.5 degrees; a
        // ratio above 1 is capped so asin stays defined.
        double ratio = Math.min(1.0, diff / airspeed.value());
        return AvionicsChannel.derived(Math.toDegrees(Math.asin(Math.min(1.0, ratio))));
    }
}
