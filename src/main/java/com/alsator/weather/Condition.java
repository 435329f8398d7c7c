package com.alsator.weather;

/**
 * Weather condition at a place and time. {@code NONE} = no sky.
 */
public enum Condition {
    CLEAR,
    RAIN,
    STORM,
    /** Precipitation falling as snow. */
    SNOW,
    /** Raining in the world, but this biome gets no precipitation. */
    DRY,
    /**
     * Returned when the dimension has no sky.
     */
    NONE
}
