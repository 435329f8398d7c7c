/*
 * Lets a block entity produce aerial telemetry when asked and, optionally, accept commands; unless
 * overridden, every command is refused by returning false.
 */
package com.alsator.aerial;

/** The block-entity contract: produce a snapshot on demand. */
public interface AerialTelemetrySource {

    /** Ticks between telemetry feeds. */
    int FEED_TICKS = 4;

    /** Compute the current telemetry. */
    AerialSnapshot aerialSnapshot();

    /** Handles a command addressed to this source; returns whether it was accepted. */
    default boolean onAerialCommand(AerialCommand command) {
        return false;
    }
}
