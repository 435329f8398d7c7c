/*
 * Predicts the total FE a tick over a horizon sampled every 300 ticks, and marks the points where
 * the sun rises or sets and where fuel output drops. The Builder first takes each port's current
 * flow and ceiling, and then the source functions, which it calls at each sample offset to fill
 * per-port rows and the sun and fuel sums. build() compares each port's production at every sample
 * with its production at sample 0 to get what it would deliver, sums the ports, and scans the sun
 * and fuel sums for changes. The Result copies its inputs and interpolates between samples.
 */
package com.alsator.power;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntUnaryOperator;

/**
 * A forecast of the supply over a horizon, sampled every {@link #SAMPLE_TICKS}, with the points where the
 * sun rises or sets and where fuel runs out.
 */
public final class SupplyForecast {

    /** Ticks between samples. */
    public static final int SAMPLE_TICKS = 300;

    /** Fuel drops closer together than this are folded into one change. */
    public static final int FOLD_TICKS = 1200;

    private SupplyForecast() {
    }

    /** What a source is. */
    public enum Kind { SUN, FUEL, STEADY }

    /** A change the horizon holds. */
    public enum What {
        SUN_UP, SUN_DOWN, FUEL_OUT
    }

    /**
     * The tick is an offset from now, at a sample boundary.
     */
    public record Change(int tick, What what, int fePerTick) {
    }

    /**
     * A forecast: the total at each sample, and the changes found in it.
     */
    public record Result(int[] total, List<Change> changes) {

        public static final Result NONE =
                new Result(new int[0], List.of());

        /**
         * Copies the array and the list so the result shares no state with the builder or the
         * caller; null becomes empty.
         */
        public Result { total = total == null ? new int[0] : total.clone(); changes = changes == null ? List.of() : List.copyOf(changes); }

        public boolean isPresent() { return total.length > 0; }

        /** The FE a tick {@code dt} ticks from now, interpolated between samples and held after the last. */
        public int at(int dt) {
            if (total.length == 0) return 0;
            // For example, with total [100, 400], dt 150 gives i = 0 and 100 + 300 * 150 / 300 =
            // 250, and any dt of 300 or more gives 400; the long cast keeps the product from
            // overflowing.
            int ticked = Math.max(0, dt);
            int i = ticked / SAMPLE_TICKS;
            if (i >= total.length - 1) return total[total.length - 1];
            return (int) (total[i] + ((long) total[i + 1] - total[i]) * (ticked - i * SAMPLE_TICKS) / SAMPLE_TICKS);
        }

        /** The first change of a kind, or null. */
        public Change first(What kind) {
            for (Change c : changes) if (c.what() == kind) return c;
            return null;
        }
    }

    /**
     * What a port delivers when its production moves from {@code now} to {@code later}: a drop goes through
     * {@link FeForecastRelay#through}, a rise adds to the flow up to the ceiling.
     */
    public static int deliverable(int flow, int ceiling, int now, int later) {
        int f = Math.max(0, flow);
        int n = Math.max(0, now);
        int l = Math.max(0, later);
        if (l <= n) return FeForecastRelay.through(f, n, l);
        // On a rise, flow 50, ceiling 80, now 100 and later 150 give 50 + min(30, 50) = 80, so the
        // ceiling caps the gain.
        return f + Math.min(Math.max(0, ceiling - f), l - n);
    }

    /**
     * Collects ports and their sources, then builds a {@link Result}.
     */
    public static final class Builder {
        private final int samples;
        private final int[] flow;
        private final int[] ceiling;
        private final int[][] port;
        private final int[] sun;
        private final int[] fuel;

        public Builder(int producers, int horizonTicks) {
            // A horizon of 3600 gives 3600 / 300 + 1 = 13 samples covering offsets 0 through 3600,
            // and a horizon of 0 or less gives one sample.
            samples = Math.max(1, Math.max(0, horizonTicks) / SAMPLE_TICKS + 1);
            flow = new int[Math.max(0, producers)];
            ceiling = new int[flow.length];
            port = new int[flow.length][samples];
            sun = new int[samples];
            fuel = new int[samples];
        }

        public Builder port(int i, int flowNow, int ceiling) {
            // Out-of-range indexes are ignored rather than thrown, and the same applies in add.
            if (i < 0 || i >= flow.length) return this;
            flow[i] = Math.max(0, flowNow);
            this.ceiling[i] = Math.max(0, ceiling);
            return this;
        }

        public Builder add(int i, Kind kind, IntUnaryOperator fePerTick) {
            if (i < 0 || i >= flow.length || fePerTick == null) return this;
            int[] row = port[i];
            for (int s = 0; s < samples; s++) {
                // Each source is asked for its output at that sample's offset in ticks, and
                // negative answers count as zero.
                int v = Math.max(0, fePerTick.applyAsInt(s * SAMPLE_TICKS));
                row[s] = FeRates.plus(row[s], v);
                // STEADY sources add only to the port's row, so they never mark a change.
                if (kind == Kind.SUN) sun[s] = FeRates.plus(sun[s], v);
                else if (kind == Kind.FUEL) fuel[s] = FeRates.plus(fuel[s], v);
            }
            return this;
        }

        public Result build() {
            int[] total = new int[samples];
            for (int s = 0; s < samples; s++) {
                int sum = 0;
                for (int i = 0; i < flow.length; i++)
                    sum = FeRates.plus(sum, deliverable(flow[i],
                            ceiling[i], port[i][0], port[i][s]));
                total[s] = sum;
            }
            return new Result(total, changes());
        }

        /**
         * Where the sun rises or sets and where fuel drops, sorted by tick.
         */
        private List<Change> changes() {
            List<Change> out = new ArrayList<>();
            Change lastFuel = null;
            for (int s = 1; s < samples; s++) {
                int tick = s * SAMPLE_TICKS;
                // A SUN_UP change carries the peak of the daylight run that follows it, not the
                // value at the rising sample.
                if (sun[s - 1] <= 0 && sun[s] > 0) {
                    // The peak of the coming daylight run.
                    int peak = 0;
                    for (int t = s; t < samples && sun[t] > 0; t++) peak = Math.max(peak, sun[t]);
                    out.add(new Change(tick, What.SUN_UP, peak));
                } else if (sun[s - 1] > 0 && sun[s] <= 0) {
                    int peak = 0;
                    // A SUN_DOWN change looks back over the run that just ended for its peak.
                    for (int t = s - 1; t >= 0 && sun[t] > 0; t--) peak = Math.max(peak, sun[t]);
                    out.add(new Change(tick, What.SUN_DOWN, peak));
                }
                // Only falls in fuel output count; a rise is ignored.
                int drop = fuel[s - 1] - fuel[s];
                if (drop > 0) {
                    // The window is measured from the first drop of a folded group, because the
                    // merged change keeps that tick; drops at 300 and 900 merge into one change at
                    // 300, and a drop at 1500 starts a new one.
                    if (lastFuel != null && tick - lastFuel.tick() < FOLD_TICKS) {
                        out.remove(lastFuel);
                        lastFuel = new Change(lastFuel.tick(), What.FUEL_OUT,
                                FeRates.plus(lastFuel.fePerTick(), drop));
                    } else {
                        lastFuel = new Change(tick, What.FUEL_OUT, drop);
                    }
                    out.add(lastFuel);
                }
            }
            // The sort is stable, so at the same tick a sun change stays ahead of a fuel change.
            out.sort(Comparator.comparingInt(Change::tick));
            return out;
        }
    }
}
