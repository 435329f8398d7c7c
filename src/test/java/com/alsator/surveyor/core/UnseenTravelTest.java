package com.alsator.surveyor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Unseen routes: the ghost drives an out-of-sight car along its route and settles it back in. */
class UnseenTravelTest {

    @Test
    void ghostDrivesAlongAnOpenRouteAndStopsAtItsEnd() {
        Pathway p = Pathway.create(UUID.randomUUID(), "Route", 1, UUID.randomUUID())
                .append(0, 64, 0, false)
                .append(0, 64, -60, false);
        PathSpline spline = PathSpline.of(p);
        double s = UnseenTravel.advance(spline, 0, 10, 2);
        assertEquals(20, s, 1e-6);
        assertEquals(20, UnseenTravel.advance(spline, s, -5, 1), 1e-6, "never moves backwards");
        UnseenTravel.Place at = UnseenTravel.place(spline, s);
        assertEquals(-20, at.z(), 1e-3);
        assertEquals(64, at.y(), 1e-3);
        assertFalse(UnseenTravel.atEnd(spline, s));
        assertTrue(UnseenTravel.atEnd(spline, UnseenTravel.advance(spline, s, 10, 10)), "clamped onto the end");
    }

    @Test
    void restoringNeedsAnUnbrokenRunOfClearTicksAndAFreeSpot() {
        UnseenTravel.Settle settle = new UnseenTravel.Settle(3);
        assertFalse(settle.feed(true));
        assertFalse(settle.feed(true));
        assertFalse(settle.feed(false), "a disagreeing tick resets the run");
        settle.feed(true);
        settle.feed(true);
        assertTrue(settle.feed(true));
        double[] car = {0, 64, 0, 2, 66, 4};
        assertFalse(UnseenTravel.intersects(car, new double[] {2, 64, 0, 4, 66, 4}), "touching faces is clear");
        assertTrue(UnseenTravel.intersects(car, new double[] {1.9, 64, 0, 4, 66, 4}));
        assertTrue(UnseenTravel.riding(new double[] {0.5, 65, 1, 1.5, 66, 2}, car));
        assertEquals(-2, UnseenTravel.chunkSpan(new double[] {-3.5, 0, 0, 0, 0, 0}, UnseenTravel.MARGIN)[0]);
    }
}
