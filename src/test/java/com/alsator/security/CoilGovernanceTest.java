package com.alsator.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.stormcoil.CoilRules;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Storm coil and Mob Repeller governance: which refusal a settings change gets, and when removal is tamper. */
class CoilGovernanceTest {

    @Test
    void coilGateOrder() {
        assertEquals(CoilGate.ALLOW, CoilGate.decide(CoilGate.Box.TARGETS, false, true, false, false));
        assertEquals(CoilGate.LOCKED, CoilGate.decide(CoilGate.Box.HEIGHT, true, true, false, false));
        assertEquals(CoilGate.PANEL_SETS, CoilGate.decide(CoilGate.Box.TARGETS, true, false, true, true));
        assertEquals(CoilGate.OUT_OF_CONTACT, CoilGate.decide(CoilGate.Box.HEIGHT, true, false, false, false));
        assertEquals(CoilGate.NO_CLEARANCE, CoilGate.decide(CoilGate.Box.HEIGHT, true, false, true, false));
        assertEquals(CoilGate.ALLOW, CoilGate.decide(CoilGate.Box.HEIGHT, true, false, true, true));
        assertEquals(CoilRules.Person.UNKNOWN, CoilGate.personOf(null, UUID.randomUUID()));
    }

    @Test
    void repellerGateOrderAndTamperOnRemoval() {
        assertEquals(RepellerGate.ALLOW, RepellerGate.decide(false, true, false, false));
        assertEquals(RepellerGate.LOCKED, RepellerGate.decide(true, true, false, false));
        assertEquals(RepellerGate.OUT_OF_CONTACT, RepellerGate.decide(true, false, false, false));
        assertEquals(RepellerGate.NO_CLEARANCE, RepellerGate.decide(true, false, true, false));
        assertEquals(RepellerGate.ALLOW, RepellerGate.decide(true, false, true, true));
        assertTrue(CoilGate.removalTrips(false));
        assertFalse(CoilGate.removalTrips(true));
    }
}
