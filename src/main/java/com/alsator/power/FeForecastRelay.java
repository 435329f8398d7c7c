/*
 * Carries supply forecasts through the instruments that only pass power on (breakers, limiters,
 * meters, boards). An instrument's own rate is scaled by what stands behind it: the upstream
 * forecast later against its value now. Upstream is what FeForecastWalk.behind finds on an
 * instrument's input side; an absent Upstream answers zero everywhere.
 */
package com.alsator.power;

import java.util.List;

/** Forecast arithmetic of relaying instruments. */
public final class FeForecastRelay {

    private FeForecastRelay() {
    }

    /** The supplies found behind an instrument's input. */
    public static final class Upstream {

        static final Upstream ABSENT = new Upstream(List.of());

        private final List<FeForecastingSource> sources;
        private final int now;
        private final int sensitiveNow;

        Upstream(List<FeForecastingSource> sources) {
            this.sources = List.copyOf(sources);
            int total = 0;
            int sensitive = 0;
            for (FeForecastingSource source : this.sources) {
                int offer = source instanceof FeSupply supply ? supply.potentialFePerTick() : 0;
                total = FeRates.plus(total, offer);
                sensitive = FeRates.plus(sensitive, source.weatherSensitive() ? offer : source.relayedWeatherShareFePerTick());
            }
            this.now = total;
            this.sensitiveNow = sensitive;
        }

        /** Whether any supply stands behind the input. */
        public boolean isPresent() {
            return !sources.isEmpty();
        }

        /** FE/t offered behind the input now. */
        public int now() {
            return now;
        }

        /** FE/t expected behind the input {@code ticks} from now. */
        public int at(int ticks) {
            int total = 0;
            for (FeForecastingSource source : sources) total = FeRates.plus(total, Math.max(0, source.potentialFePerTickIn(ticks)));
            return total;
        }

        /** The weather-dependent part of what is offered behind the input now. */
        public int sensitiveNow() {
            return sensitiveNow;
        }
    }

    /** {@code flow} carried through an upstream change from {@code upNow} to {@code upLater}. */
    public static int through(int flow, int upNow, int upLater) {
        if (upNow <= 0) return flow;
        long scaled = (long) Math.max(0, flow) * Math.max(0, upLater) / upNow;
        return (int) Math.min(Integer.MAX_VALUE, scaled);
    }

    /** The share of {@code throughput} that is weather-dependent upstream. */
    public static int weatherShareThrough(int throughput, int upNow, int upSensitiveNow) {
        if (upNow <= 0) return 0;
        return (int) ((long) Math.max(0, throughput) * Math.max(0, Math.min(upSensitiveNow, upNow)) / upNow);
    }

    /** A board's forecast export potential once its supply drops by the expected amount. */
    public static int export(int potential, int expectedDropFePerTick) {
        return Math.max(0, potential - Math.max(0, expectedDropFePerTick));
    }

    /** The weather-dependent part of a board's export potential. */
    public static int exportWeatherShare(int potential, int weatherSensitiveFePerTick) {
        return Math.max(0, Math.min(weatherSensitiveFePerTick, potential));
    }
}
