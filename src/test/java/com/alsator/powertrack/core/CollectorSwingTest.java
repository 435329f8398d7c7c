package com.alsator.powertrack.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The Current Collector's pantograph shoe: lifted to the wire, falling free, bouncing onto its park stop. */
class CollectorSwingTest {

    @Test
    void theShoeFallsBouncesAndSettlesOnItsStop() {
        CollectorSwing shoe = new CollectorSwing();
        assertTrue(Double.isNaN(shoe.angle()));
        assertEquals(60.0, shoe.step(1.0, 60.0, false), "the first step starts at the target");
        assertEquals(51.0, shoe.step(1.05, 0.0, false), 1e-9, "from rest it drops 9 degrees in 0.05 s");
        double lowest = Double.MAX_VALUE;
        boolean rose = false;
        double previous = 51.0;
        for (int i = 2; i < 200; i++) {
            double angle = shoe.step(1.0 + i * 0.05, CollectorPose.STOP_DEG, false);
            lowest = Math.min(lowest, angle);
            rose |= angle > previous;
            previous = angle;
        }
        assertEquals(CollectorPose.STOP_DEG, lowest, 1e-9, "never below the park stop");
        assertTrue(rose, "it bounces off the stop");
        assertEquals(CollectorPose.STOP_DEG, shoe.angle(), 1e-9, "and comes to rest there");
        assertEquals(CollectorPose.STOP_DEG, shoe.step(50.0, CollectorPose.STOP_DEG - 40, true), 1e-9, "targets clamp to the stop");
        assertEquals(45.0, shoe.step(2.0, 45.0, false), "time running backwards resets");
    }
}
