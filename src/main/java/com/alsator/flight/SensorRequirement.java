package com.alsator.flight;

/**
 * The sensors a {@link FlightMode} can depend on; see {@link FlightMode#isAvailable(java.util.Set)}.
 */
public enum SensorRequirement {
    GIMBAL,
    /**
     * ALTITUDE is required by no mode at present.
     */
    ALTITUDE,
    VELOCITY,
    NAV_TABLE
}
