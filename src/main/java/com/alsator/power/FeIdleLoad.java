/*
 * Turns one tick's idle flag, stored energy and requirement into load figures, where measured
 * always equals spend.
 */
package com.alsator.power;

/**
 * One load tick: whether the machine ran, what it spent, its rated draw and
 * the measured draw. An idle machine is rated and measured at zero.
 */
public record FeIdleLoad(boolean powered, int spend, int rated, int measured) {

    /**
     * Resolve an idle flag, stored energy and required energy into load values.
     *
     * @param idled whether the machine is idle this tick.
     * @param nextStored stored energy available to the machine.
     * @param required the machine's energy demand.
     */
    public static FeIdleLoad of(boolean idled, int nextStored, int required) {
        // A negative requirement counts as 0. For example, not idle with 40 stored and 50 required
        // gives rated 50 but powered false and spend 0; 60 stored gives spend 50.
        int cost = Math.max(0, required);
        int rated = idled ? 0 : cost;
        boolean powered = !idled && nextStored >= cost;
        int spend = powered ? cost : 0;
        return new FeIdleLoad(powered, spend, rated, spend);
    }
}
