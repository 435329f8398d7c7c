package com.alsator.vcu.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The Vehicle Control Unit: the key scheme detected from the craft's parts, and held keys shaped into a demand. */
class VcuInputTest {

    @Test
    void theSchemeFollowsThePartsAndKeysShapeTheDemand() {
        assertEquals(Scheme.AIRSHIP, Scheme.detect(new Scheme.Traits(4, 2, 0, false, 1, 0, 0, 0)));
        assertEquals(Scheme.PLANE, Scheme.detect(new Scheme.Traits(3, 0, 4, true, 0, 0, 5, 5)));
        assertEquals(Scheme.HOVER, Scheme.detect(new Scheme.Traits(0, 0, 0, false, 0, 3, 2, 5)));
        assertEquals(Scheme.GROUND, Scheme.detect(new Scheme.Traits(4, 2, 0, false, 0, 1, 4, 5)));
        assertEquals(Scheme.GROUND, Scheme.detect(new Scheme.Traits(0, 0, 0, false, 0, 0, 0, 0)));

        InputShaper shaper = new InputShaper();
        InputShaper.Demand hover = null;
        for (int tick = 0; tick < 60; tick++) {
            hover = shaper.shape(Scheme.HOVER, PilotInput.UP | PilotInput.FORWARD, false);
        }
        assertEquals(1.0, hover.lift(), "the collective latch climbs to full and stops");
        assertEquals(-1.0, hover.axes()[Axis6.PITCH.index()], "W pitches the nose down in hover");
        InputShaper.Demand released = shaper.shape(Scheme.HOVER, 0, false);
        assertEquals(1.0, released.lift(), "the latch holds on release");

        InputShaper.Demand plane = shaper.shape(Scheme.PLANE, PilotInput.UP | PilotInput.LEFT | PilotInput.RIGHT | PilotInput.BOOST, false);
        assertEquals(InputShaper.LATCH_PER_TICK, plane.axes()[Axis6.FORWARD.index()], 1e-12, "planes use their own throttle");
        assertEquals(0.0, plane.wheelSteer(), "opposing keys cancel");
        assertTrue(plane.boost());
        shaper.reset();
        assertEquals(0.0, shaper.collective());
    }
}
