/*
 * Carries a combined truth and source counts for the relay menu, normalising its inputs so the
 * counts stay consistent.
 */
package com.alsator.security.relay;

import com.alsator.security.Truth;

/**
 * What the relay's menu may show about the condition it watches. {@link #NONE}
 * is the answer when there is no reading to show.
 *
 * @param truth        the combined truth
 * @param sources      how many devices were weighed
 * @param unavailable  how many of {@code sources} gave no reading
 */
public record RelayReading(Truth truth, int sources, int unavailable) {
    public static final RelayReading NONE = new RelayReading(Truth.UNKNOWN, 0, 0);

    public RelayReading {
        truth = truth == null ? Truth.UNKNOWN : truth;
        sources = Math.max(0, sources);
        // unavailable is clamped after sources, so sources 2 with unavailable 5 stores 2, and a
        // negative sources stores 0 and 0.
        unavailable = Math.max(0, Math.min(sources, unavailable));
    }

    /** A reading without source counts. */
    public static RelayReading of(Truth truth) {
        return new RelayReading(truth, 0, 0);
    }
}
