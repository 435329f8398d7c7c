/*
 * Bundles a readout with its alerts, its age and rungAgo. Alerts are always held as an immutable
 * copy, and null becomes an empty list. Frames are built directly or by of, which reads a snapshot
 * and evaluates its alerts.
 */
package com.alsator.aerial;

import java.util.List;

/**
 * One collection round's result: the readout and the alerts derived from it, with the frame's age and
 * {@code rungAgo}.
 */
public record AerialFrame(AirframeReadout readout, List<AerialAlerts.Alert> alerts, double age, double rungAgo) {

    public AerialFrame {
        alerts = alerts == null ? List.of() : List.copyOf(alerts);
    }

    public AerialFrame(AirframeReadout readout, List<AerialAlerts.Alert> alerts, double age) {
        // The three-argument form sets rungAgo to positive infinity.
        this(readout, alerts, age, Double.POSITIVE_INFINITY);
    }

    /** A frame from one snapshot, with no prior alerts and zero age. */
    public static AerialFrame of(AerialSnapshot snapshot) {
        AirframeReadout readout = AirframeMath.read(snapshot);
        // Alerts are evaluated with an empty prior list and zero age.
        return new AerialFrame(readout, AerialAlerts.evaluate(readout, List.of(), 0.0), 0.0);
    }

    public AerialSnapshot snapshot() {
        return readout.snapshot;
    }

    /** True once the frame's age is above 3. */
    public boolean stale() {
        // An age of exactly 3.0 is not stale.
        return age > 3.0;
    }

    public AerialAlerts.Level worst() {
        return AerialAlerts.worst(alerts);
    }
}
