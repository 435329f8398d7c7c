package com.alsator.seismic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The Seismic Scanner's winch-charged drop: energy grows with the cube of the radius, and the stored charge sets the reach. */
class SeismicChargeTest {

    @Test
    void theChargeLawSetsReachReadinessAndWinchTake() {
        assertEquals(48, SeismicCharge.clampRadius(50));
        assertEquals(32, SeismicCharge.clampRadius(10));
        assertEquals(64, SeismicCharge.clampRadius(100));
        assertEquals(62_500, SeismicCharge.burstFor(32));
        assertEquals(210_938, SeismicCharge.burstFor(48));
        assertEquals(32, SeismicCharge.reachOf(62_500), "an exact fill is not a block short");
        assertEquals(64, SeismicCharge.reachOf(9_000_000));
        assertEquals(0, SeismicCharge.surveyRadius(64, 500), "too little for any survey");
        assertEquals(32, SeismicCharge.surveyRadius(64, 62_500), "the reach bounds the asked radius");
        assertTrue(SeismicCharge.ready(48, 210_938));
        assertFalse(SeismicCharge.ready(48, 210_937));
        assertEquals(2_500, SeismicCharge.winchTake(32, 60_000, 5_000, 1_000));
        assertEquals(0, SeismicCharge.winchTake(32, 60_000, -5, 0));
        assertEquals(3, SeismicCharge.ticksToCharge(60_000, 32, 1_000));
        assertEquals(Integer.MAX_VALUE, SeismicCharge.ticksToCharge(0, 32, 0));
    }
}
