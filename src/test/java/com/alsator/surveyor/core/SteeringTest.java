package com.alsator.surveyor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Route following's steering pieces: pure-pursuit curvature toward the lookahead point and the filtered heading. */
class SteeringTest {

    @Test
    void pursuitTurnsTowardTheTargetAndTheTrackerLearnsTheYawRate() {
        assertEquals(0.5, PurePursuit.curvature(0, 0, 1, 0, 2, 2), 1e-12);
        assertEquals(-0.5, PurePursuit.curvature(0, 0, 1, 0, 2, -2), 1e-12, "the sign follows the turn");
        assertEquals(0.0, PurePursuit.curvature(0, 0, 1, 0, 5, 0), 1e-12, "straight ahead");
        assertEquals(0.0, PurePursuit.curvature(3, 3, 1, 0, 3, 3), "a target on the vehicle");

        HeadingTracker tracker = new HeadingTracker();
        assertTrue(Double.isNaN(tracker.heading()));
        tracker.update(Double.NaN);
        assertTrue(Double.isNaN(tracker.heading()), "non-finite samples are ignored");
        double turn = 0.5; // radians per second
        for (int tick = 0; tick < 200; tick++) {
            tracker.update(PathSpline.wrapAngle(tick * turn / 20));
        }
        assertEquals(turn, tracker.rate(), 1e-3);
        assertEquals(PathSpline.wrapAngle(199 * turn / 20), tracker.heading(), 1e-3);
        tracker.reset();
        assertTrue(Double.isNaN(tracker.heading()));
    }
}
