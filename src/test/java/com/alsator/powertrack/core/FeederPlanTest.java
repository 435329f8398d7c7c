package com.alsator.powertrack.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The Track Feeder's decision each tick: role, grid intake, rail offer and why it is held. */
class FeederPlanTest {

    private static FeederPlan.Plan plan(FeederPlan.Mode mode, boolean onRail, boolean off, int buffer,
            long stored, boolean wasSupplying) {
        return FeederPlan.plan(new FeederPlan.Input(mode, onRail, off, 200, buffer, stored, 1000, 30, false, wasSupplying));
    }

    @Test
    void supplyingFeederRefillsItsBufferAndOffersTheRate() {
        FeederPlan.Plan supply = plan(FeederPlan.Mode.SUPPLY, true, false, 100, 800, false);
        assertEquals(SectionExchange.Role.SUPPLY, supply.role());
        assertEquals(FeederPlan.Reason.READY, supply.reason());
        assertTrue(supply.chargeOpen());
        assertEquals(100, supply.railAvailable(), "no more than the buffer holds");
        assertEquals(FeederPlan.bufferCapacity(200) - 100, supply.gridIntake());

        FeederPlan.Plan off = plan(FeederPlan.Mode.SUPPLY, false, true, 500, 800, false);
        assertEquals(FeederPlan.Reason.SWITCHED_OFF, off.reason(), "switched off outranks no rail");
        assertEquals(0, off.gridIntake());
        assertEquals(0, off.railAvailable());
    }

    @Test
    void autoModeSwitchesWithHysteresisAroundTheFloor() {
        assertTrue(FeederPlan.autoSupplies(true, 310, 1000, 30));
        assertFalse(FeederPlan.autoSupplies(true, 300, 1000, 30));
        assertFalse(FeederPlan.autoSupplies(false, 340, 1000, 30));
        assertTrue(FeederPlan.autoSupplies(false, 350, 1000, 30));
        assertTrue(FeederPlan.autoSupplies(false, 0, 0, 30), "no station capacity always supplies");

        FeederPlan.Plan collect = plan(FeederPlan.Mode.AUTO, true, false, FeederPlan.bufferCapacity(200) - 50, 100, true);
        assertEquals(SectionExchange.Role.COLLECT, collect.role());
        assertEquals(50, collect.railRoom());
        assertTrue(collect.offersToGrid());
        assertEquals(FeederPlan.Mode.AUTO, FeederPlan.Mode.byRow(-1));
    }
}
