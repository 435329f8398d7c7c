package com.alsator.weather;

/**
 * The state of the weather state machine at one instant: three timers and two flags.
 *
 * @param clearWeatherTime forced-clear timer, ticked down before the thunder/rain gates
 * @param thunderTime     thunder timer; hitting 0 flips {@code thundering}
 * @param rainTime        rain timer; hitting 0 flips {@code raining}
 * @param thundering      whether it is thundering
 * @param raining         whether it is raining
 */
public record SimState(int clearWeatherTime, int thunderTime, int rainTime,
                       boolean thundering, boolean raining) {
}
