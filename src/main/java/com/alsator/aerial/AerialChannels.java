/*
 * Turns one flight readout and its alerts into named float channels, handed one at a time to a
 * caller-supplied Sink. publish first sends the core flight values. It then adds optional groups
 * (wind, balloon fill, target, route, traffic) only when their data is present, then the alert
 * count, and finally calls helm for the helm's working values. Every value passes through put,
 * which adds the key prefix and drops non-finite values. A channel absent from a frame therefore
 * means unknown, never zero.
 */
package com.alsator.aerial;

import com.alsator.data.MetricType;

import java.util.List;

/**
 * Exports the readout onto the shared channel bus.
 *
 * <p>Keys are prefixed {@code aero_}. Each channel carries the {@link MetricType} that tells the browser how to draw
 * it.
 */
public final class AerialChannels {

    private AerialChannels() {
    }

    /** Sink for one publication. */
    @FunctionalInterface
    public interface Sink {
        /**
         * Called once per published channel, in publish order, with the already-prefixed key and
         * the value narrowed to float.
         */
        void accept(String key, String label, float value, MetricType type);
    }

    /** Publish a frame's readout. Non-finite values are skipped. */
    public static void publish(AirframeReadout readout, List<AerialAlerts.Alert> alerts, Sink sink) {
        put(sink, "altitude", "Altitude (Y)", readout.altitude, MetricType.GENERIC);
        put(sink, "agl", "Height above ground (m)", readout.agl, MetricType.GENERIC);
        put(sink, "airspeed", "Airspeed (m/s)", readout.airspeed, MetricType.GENERIC);
        put(sink, "ground_speed", "Ground speed (m/s)", readout.groundSpeed, MetricType.GENERIC);
        put(sink, "hold_speed", "Slowest speed holding height (m/s)", readout.minHoldSpeed, MetricType.GENERIC);
        put(sink, "vertical_speed", "Vertical speed (m/s)", readout.verticalSpeed, MetricType.VELOCITY);
        put(sink, "heading", "Heading", readout.heading, MetricType.ANGLE_DEGREES);
        put(sink, "pitch", "Pitch", readout.pitch, MetricType.ANGLE_DEGREES);
        put(sink, "bank", "Bank", readout.bank, MetricType.ANGLE_DEGREES);
        // Support and reserve are fractions scaled to percent, so 0.42 publishes as 42.
        put(sink, "support", "Lift carried (%)", readout.support * 100.0, MetricType.FILL_LEVEL);
        put(sink, "lift_reserve", "Lift reserve (%)", readout.reserve * 100.0, MetricType.VELOCITY);
        put(sink, "ceiling", "Ceiling (Y)", readout.ceilingY, MetricType.GENERIC);
        // Without a measured airflow the wind channels are left out entirely rather than sent as
        // zero.
        if (readout.airMeasured) {
            put(sink, "wind", "Wind (m/s)", readout.windSpeed, MetricType.GENERIC);
            put(sink, "wind_from", "Wind from", readout.windFrom, MetricType.ANGLE_DEGREES);
        }
        put(sink, "thrust_weight", "Thrust to weight", readout.thrustToWeight, MetricType.GENERIC);
        put(sink, "mass", "Mass (kpg)", readout.mass, MetricType.GENERIC);
        // Averages fill over the balloons whose fill is finite and skips the rest. Fills 0.5, NaN
        // and 0.9 give (1.4 / 2) * 100 = 70. If no fill is finite, the channel is omitted.
        if (!readout.balloons.isEmpty()) {
            double total = 0;
            int counted = 0;
            for (var balloon : readout.balloons) {
                if (Double.isFinite(balloon.fill())) {
                    total += balloon.fill();
                    counted++;
                }
            }
            if (counted > 0) put(sink, "balloon_fill", "Balloon fill (%)", (total / counted) * 100.0, MetricType.FILL_LEVEL);
        }
        if (readout.nav != null) put(sink, "target_distance", "Target distance (m)", readout.nav.distance(), MetricType.GENERIC);
        if (readout.route != null) put(sink, "cross_track", "Cross-track (m)", readout.route.crossTrack(), MetricType.VELOCITY);
        put(sink, "endurance", "Endurance (s)", readout.enduranceSeconds, MetricType.GENERIC);
        if (!readout.traffic.isEmpty()) {
            // Publishes the distance of the first entry in the traffic list.
            put(sink, "nearest_traffic", "Nearest ship (m)", readout.traffic.get(0).distance(), MetricType.GENERIC);
        }
        // Counts alerts whose level is CAUTION or any level declared after it in the enum.
        put(sink, "alerts", "Flight alerts", countAtLeast(alerts, AerialAlerts.Level.CAUTION), MetricType.ITEM_COUNT);
        helm(readout, sink);
    }

    /** The helm modes in encoded order; a mode's index is the value published on the {@code mode} channel. */
    public static final String[] MODES = {"OFF", "HELM", "ANCHOR", "KEEP_COURSE", "GO_TO", "MOORED"};

    /** The helm's working values (unknown helms publish nothing). */
    static void helm(AirframeReadout readout, Sink sink) {
        AerialSnapshot.Helm helm = readout.snapshot.helm();
        if (!helm.known()) return;
        // Mode stays -1 when the helm's mode string matches no entry. In that case only the mode
        // channel is skipped; the other helm channels still publish.
        int mode = -1;
        for (int i = 0; i < MODES.length; i++) {
            if (MODES[i].equals(helm.mode())) mode = i;
        }
        if (mode >= 0) put(sink, "mode", "Mode (0 off, 1 helm, 2 anchor, 3 course, 4 go to, 5 moored)", mode, MetricType.GENERIC);
        // Any non-empty pilot string counts as a pilot present.
        put(sink, "pilot", "Pilot at the helm (1 yes)", helm.pilot().isEmpty() ? 0 : 1, MetricType.GENERIC);
        put(sink, "order", "Telegraph order (%)", helm.order() * 100.0, MetricType.VELOCITY);
        put(sink, "engines", "Engines' answer (%)", helm.engine() * 100.0, MetricType.VELOCITY);
        put(sink, "held_altitude", "Height held (Y)", helm.heldAltitude(), MetricType.GENERIC);
        put(sink, "lift_use", "Lift in use (%)", helm.liftUse() * 100.0, MetricType.FILL_LEVEL);
        put(sink, "load", "Load weighed (kpg)", readout.load, MetricType.GENERIC);
        // Gas in use as a share of capacity, over balloons with a finite, positive capacity.
        double filled = 0, capacity = 0;
        // Pools gas over all qualifying balloons rather than averaging per-balloon ratios.
        // Balloons at 30 of 100 and 10 of 100 give 40 / 200 = 20%. A balloon with zero or
        // non-finite capacity is excluded together with its filled amount.
        for (var balloon : readout.snapshot.balloons()) {
            if (!Double.isFinite(balloon.filled()) || !Double.isFinite(balloon.capacity()) || balloon.capacity() <= 0) continue;
            filled += balloon.filled();
            capacity += balloon.capacity();
        }
        if (capacity > 0) put(sink, "gas", "Gas (% of capacity)", filled / capacity * 100.0, MetricType.FILL_LEVEL);
    }

    /**
     * Uses enum compareTo, so the result depends on the declaration order of the levels. An empty
     * list gives 0.
     */
    static int countAtLeast(List<AerialAlerts.Alert> alerts, AerialAlerts.Level floor) {
        int count = 0;
        for (AerialAlerts.Alert alert : alerts) {
            if (alert.level().compareTo(floor) >= 0) count++;
        }
        return count;
    }

    private static void put(Sink sink, String key, String label, double value, MetricType type) {
        // The finiteness check runs on the double before it is narrowed to float.
        if (!Double.isFinite(value)) return;
        sink.accept("aero_" + key, label, (float) value, type);
    }
}
