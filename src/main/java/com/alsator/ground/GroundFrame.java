/*
 * Holds one rendered frame. The alert list is copied and never null. The remaining accessors hand
 * off to GroundAlerts or the readout's snapshot. sinceHelm converts ticks to seconds at 20 a
 * tick-second, including the partial tick.
 */
package com.alsator.ground;

import java.util.List;

/**
 * Everything needed for one rendered frame: the readout, its alerts (copied, never null), the
 * feed age, and the tick with its partial tick.
 */
public record GroundFrame(
        DriveReadout readout,
        List<GroundAlerts.Alert> alerts,
        double age,
        long tick,
        float partialTick
) {
    public GroundFrame {
        // A null list becomes empty, and copying means later changes to the caller's list do not
        // reach the frame.
        alerts = alerts == null ? List.of() : List.copyOf(alerts);
    }

    /** A fresh frame built straight from one snapshot, with no prior alerts. */
    public static GroundFrame of(GroundSnapshot snapshot) {
        DriveReadout readout = DriveMath.read(snapshot);
        // With no active codes and a feed age of 0, every rule uses its raising threshold and
        // NO_FEED is never raised.
        return new GroundFrame(readout, GroundAlerts.evaluate(readout, List.of(), 0), 0, snapshot.gameTime(), 0f);
    }

    public GroundSnapshot snapshot() {
        return readout.snapshot;
    }

    public boolean stale() {
        // Uses a strict comparison, the same one the feed rule applies when NO_FEED is not yet
        // active.
        return age > GroundAlerts.STALE_SECONDS;
    }

    public GroundAlerts.Level worst() {
        return GroundAlerts.worst(alerts);
    }

    public GroundAlerts.Alert headline() {
        return GroundAlerts.headline(alerts);
    }

    /** How long the helm has been held, seconds; infinite when nobody is at it. */
    public double sinceHelm() {
        long onHelm = snapshot().drive().helmTick();
        // Long.MIN_VALUE marks no helm tick.
        if (onHelm == Long.MIN_VALUE || !snapshot().drive().driving()) {
            return Double.POSITIVE_INFINITY;
        }
        // For example, tick 1040, helm tick 1000 and partial 0.5 give 40.5 / 20 = 2.025 s. The max
        // keeps a helm tick later than this frame's tick at 0.
        return Math.max(0.0, (tick - onHelm + partialTick) / 20.0);
    }
}
