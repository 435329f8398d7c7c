package com.alsator.ground;

/**
 * Implemented by providers of ground snapshots for telemetry polling. Returning {@code null} from
 * {@link #groundSnapshot()} claims nothing.
 */
public interface GroundTelemetrySource {

    /** The poll cadence in game ticks. */
    int FEED_TICKS = 4;

    /** The current ground snapshot, or null. */
    GroundSnapshot groundSnapshot();

    /** Offers a ground command to this provider. @return whether the command was this provider's to apply. */
    default boolean onGroundCommand(GroundCommand verb) { return false; }
}
