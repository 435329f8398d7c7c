/*
 * Publishes a drive readout as numeric channels by passing each value to a Sink under PREFIX plus
 * a short id, with a display name and a MetricType. Every value goes through put, which drops
 * non-finite numbers and narrows the rest to float. Motion channels need a state other than
 * OFF_CRAFT. Trailer channels also need at least one trailer, and the cruise channel needs a known
 * model. Odometer figures and the alert count are sent on every call.
 */
package com.alsator.ground;

import com.alsator.data.MetricType;

import java.util.List;

/**
 * Publishes the drive readout as named channels, each prefixed with {@link #PREFIX}.
 */
public final class GroundChannels {

    private GroundChannels() {
    }

    public static final String PREFIX = "drive_";

    @FunctionalInterface
    public interface Sink {
        /**
         * The channel received is already prefixed, for example "drive_speed".
         */
        void accept(String channel, String displayName, float value, MetricType type);
    }

    /** Gear as a number a channel can carry: P 0, H 1, N 2, D 3, R 4, B 5; 6 otherwise. */
    public static int gearCode(char gear) {
        // Case-sensitive: 'D' gives 3, while 'd' or any unlisted character gives 6.
        return switch (gear) {
            case 'P' -> 0;
            case 'H' -> 1;
            case 'N' -> 2;
            case 'D' -> 3;
            case 'R' -> 4;
            case 'B' -> 5;
            default -> 6;
        };
    }

    /** Motion channels only while aboard; odometer, model and alert channels always. */
    public static void publish(DriveReadout model, List<GroundAlerts.Alert> alerts, Sink sink) {
        GroundSnapshot snapshot = model.snapshot;
        boolean aboard = model.state != DriveReadout.State.OFF_CRAFT;
        if (aboard) {
            put(sink, "speed", "Speed (b/s)", model.speed, MetricType.VELOCITY);
            put(sink, "speed_kmh", "Speed (km/h)", model.speedKmh, MetricType.GENERIC);
            put(sink, "gear", "Gear (P0 H1 N2 D3 R4 B5, 6 idle)", gearCode(snapshot.drive().gear()), MetricType.GENERIC);
            // Fractions are scaled to percent, so a throttle of 0.5 is sent as 50.
            put(sink, "throttle", "Throttle (%)", snapshot.drive().throttle() * 100.0, MetricType.VELOCITY);
            put(sink, "brake", "Braking", snapshot.drive().braking() ? 1 : 0, MetricType.BOOLEAN_FLAG);
            put(sink, "steer", "Steering (%)", snapshot.drive().steer() * 100.0, MetricType.VELOCITY);
            put(sink, "lateral_g", "Lateral g", model.latG, MetricType.VELOCITY);
            put(sink, "longitudinal_g", "Longitudinal g", model.lonG, MetricType.VELOCITY);
            put(sink, "worst_slip", "Worst wheel slip (%)", model.worstSlip * 100.0, MetricType.VELOCITY);
            put(sink, "least_grip", "Least wheel grip (%)", model.leastGrip * 100.0, MetricType.FILL_LEVEL);
            put(sink, "pitch", "Pitch", model.pitch, MetricType.ANGLE_DEGREES);
            put(sink, "roll", "Roll", model.roll, MetricType.ANGLE_DEGREES);
            put(sink, "heading", "Heading", model.heading, MetricType.ANGLE_DEGREES);
            put(sink, "altitude", "Altitude (Y)", model.altitude, MetricType.GENERIC);
            put(sink, "indicator", "Indicator (-1 left, 1 right)", indicator(snapshot), MetricType.GENERIC);
            put(sink, "boost", "Boost", snapshot.drive().boosting() ? 1 : 0, MetricType.BOOLEAN_FLAG);
            // Full beam reads 1 only when the lights report driving and beam together.
            put(sink, "beam", "Full beam", snapshot.lights().driving()
                    && snapshot.lights().beam() ? 1 : 0, MetricType.BOOLEAN_FLAG);
        }
        put(sink, "odometer", "Odometer (blocks)", snapshot.odometer().odometer(), MetricType.GENERIC);
        put(sink, "trip", "Trip (blocks)", snapshot.odometer().trip(), MetricType.GENERIC);
        put(sink, "top_speed", "Top speed (b/s)", snapshot.odometer().topSpeed(), MetricType.GENERIC);
        if (model.trailers > 0 && aboard) {
            put(sink, "articulation", "Sharpest trailer angle", model.worstArticulation, MetricType.ANGLE_DEGREES);
            put(sink, "trailers", "Trailers", model.trailers, MetricType.ITEM_COUNT);
        }
        if (model.model.known()) {
            put(sink, "cruise", "Cruise at full throttle (b/s, modelled)", model.model.cruise(), MetricType.GENERIC);
        }
        // Counts CAUTION and CRITICAL alerts, leaving out advisories. It is sent even when the
        // count is zero or nobody is aboard.
        put(sink, "alerts", "Vehicle alerts", countAtLeast(alerts, GroundAlerts.Level.CAUTION), MetricType.ITEM_COUNT);
    }

    /** The turn signal as a signed unit: -1 left, 1 right, 0 off or not driving. */
    static int indicator(GroundSnapshot snapshot) {
        if (!snapshot.lights().driving()) {
            return 0;
        }
        double steer = snapshot.lights().steer();
        // A dead zone of ±0.25: exactly 0.25 gives 0, and 0.3 gives 1.
        return steer > 0.25 ? 1 : steer < -0.25 ? -1 : 0;
    }

    static int countAtLeast(List<GroundAlerts.Alert> alerts, GroundAlerts.Level minimum) {
        int count = 0;
        for (GroundAlerts.Alert alert : alerts) {
            // Compares enum ordinals, so any level declared at or after minimum counts.
            if (alert.level().compareTo(minimum) >= 0) {
                count++;
            }
        }
        return count;
    }

    private static void put(Sink sink, String id, String name, double value, MetricType type) {
        // A NaN or infinite value sends nothing at all, rather than a zero, so that channel simply
        // goes without an update.
        if (Double.isFinite(value)) {
            sink.accept(PREFIX + id, name, (float) value, type);
        }
    }
}
