package com.alsator.power;

/** A supply that can say what it will offer ahead of now, for the forecasts of boards and controllers. */
public interface FeForecastingSource {
    /** FE/t expected {@code ticksAhead} ticks from now. */
    int potentialFePerTickIn(int ticksAhead);

    /** True for instruments that only pass on what stands behind them; they are not primary sources. */
    default boolean relays() {
        return false;
    }

    /** True when the offer follows the weather (solar). */
    default boolean weatherSensitive() {
        return false;
    }

    /** True when the offer burns fuel. */
    default boolean burnsFuel() {
        return false;
    }

    /** For relays: the weather-dependent part of what they pass on, in FE/t. */
    default int relayedWeatherShareFePerTick() {
        return 0;
    }
}
