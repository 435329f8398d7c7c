/*
 * Records the incident side of a relay as an immutable record: the newest event sequence, the end
 * of the pulse window, the hold latch, the last sustained reading and the last trigger time.
 * RelayRules produces new instances from it, and RelayCodec saves every field except the baseline.
 */
package com.alsator.security.relay;

import com.alsator.security.Truth;

/**
 * The incident execution state of a relay, the part that is not configuration.
 *
 * @param lastEventSequence        newest {@code SecurityEvent} sequence applied;
 *                                 never negative
 * @param pulseUntil             game time the active pulse window closes, else
 *                                 {@link #NEVER}
 * @param pending                held activation not yet reset
 * @param baseline                last reading of a sustained condition, for
 *                                 edge detection
 * @param lastTriggerAt            when the most recent activation began, else
 *                                 {@link #NEVER}
 */
public record RelayState(
        long lastEventSequence,
        long pulseUntil,
        boolean pending,
        Truth baseline,
        long lastTriggerAt) {
    /** Sentinel for "nothing has happened yet". */
    public static final long NEVER = Long.MIN_VALUE;

    public RelayState {
        // Only the sequence and the baseline are normalised; pulseUntil and lastTriggerAt keep any
        // value, NEVER included.
        lastEventSequence = Math.max(0L, lastEventSequence);
        baseline = baseline == null ? Truth.UNKNOWN : baseline;
    }

    /** A fresh state starting at the given event sequence, with no baseline yet. */
    public static RelayState seed(long latestEventSequence) {
        // Starting from the latest sequence means events already issued are not applied, since
        // onEvent needs a strictly newer sequence.
        return new RelayState(latestEventSequence, NEVER,
                false, Truth.UNKNOWN, NEVER);
    }

    public RelayState withPending(boolean pending) {
        return new RelayState(lastEventSequence, pulseUntil, pending,
                baseline, lastTriggerAt);
    }

    /**
     * Resets the baseline to {@link Truth#UNKNOWN}, so the next reading cannot
     * count as a rising edge.
     */
    public RelayState forgettingBaseline() {
        return new RelayState(lastEventSequence, pulseUntil, pending,
                Truth.UNKNOWN, lastTriggerAt);
    }

    /** Ticks since the last activation began, or -1 when there was none. */
    public long ticksSinceTrigger(long now) {
        // A trigger time after now gives 0 rather than a negative count; at now 120 with a trigger
        // at 100 the result is 20.
        return lastTriggerAt == NEVER ? -1L : Math.max(0L, now - lastTriggerAt);
    }
}
