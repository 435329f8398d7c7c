package com.alsator.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The PDU's back-boss export: the three bands of the allowance and the per-tick budget it is spent from. */
class PduExportTest {

    @Test
    void allowanceFollowsTheBands() {
        // Capacity 1000, marks at 20% and 80%: nothing at or below the floor...
        assertEquals(0, PduExportPolicy.allowance(200, 1000, 20, 80, 10, 50));
        // ...live generation scaled between the marks...
        assertEquals(5, PduExportPolicy.allowance(500, 1000, 20, 80, 10, 50));
        // ...and boosted toward the conductor's rate above the restore mark.
        assertEquals(30, PduExportPolicy.allowance(900, 1000, 20, 80, 10, 50));
        // Never more than the energy above the floor.
        assertEquals(3, PduExportPolicy.allowance(203, 1000, 20, 20, 100, 100));
    }

    @Test
    void stanceReadsTheBuffer() {
        assertEquals(FeReserveReport.Stance.CRITICAL, PduExportPolicy.stanceOf(150, 1000, 15, 45, true));
        assertEquals(FeReserveReport.Stance.CONSERVE, PduExportPolicy.stanceOf(300, 1000, 15, 45, true));
        assertEquals(FeReserveReport.Stance.NOMINAL, PduExportPolicy.stanceOf(600, 1000, 15, 45, true));
        assertEquals(FeReserveReport.Stance.SURPLUS, PduExportPolicy.stanceOf(600, 1000, 15, 45, false));
    }

    @Test
    void budgetSpendsWithinATickAndRefillsOnTheNext() {
        PduExportBudget budget = new PduExportBudget();
        assertEquals(40, budget.remaining(40, 7));
        budget.spend(40, 7, 40);
        assertEquals(0, budget.remaining(40, 7));
        assertTrue(budget.isHeld(100));
        assertEquals(40, budget.remaining(40, 8));
        assertFalse(budget.isHeld(100));
        // An unlimited allowance is never used up.
        budget.spend(Integer.MAX_VALUE, 9, 1_000_000);
        assertEquals(Integer.MAX_VALUE, budget.remaining(Integer.MAX_VALUE, 9));
    }
}
