package com.alsator.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** The FE Battery Controller's output planner: each circuit's grant by mode, floor and wiring, paid from generation first. */
class BatteryControllerPlanTest {

    private static BatteryControllerPlan.Output out(boolean wired, boolean enabled, BatteryOutputMode mode, int demand,
            int limit, int floorPct, boolean wasHeld) {
        return new BatteryControllerPlan.Output(wired, enabled, mode, demand, 10_000, limit, floorPct, FePriority.NORMAL, wasHeld);
    }

    @Test
    void grantsFollowModesFloorsAndWiringAndAddUp() {
        List<BatteryControllerPlan.Output> outputs = List.of(
                out(true, true, BatteryOutputMode.DIRECT, 300, 0, 0, false),
                out(true, true, BatteryOutputMode.LIMIT, 500, 100, 0, false),
                out(false, true, BatteryOutputMode.DIRECT, 300, 0, 0, false),
                out(true, false, BatteryOutputMode.DIRECT, 300, 0, 0, false),
                out(true, true, BatteryOutputMode.DIRECT, 300, 0, 90, false),
                out(true, true, BatteryOutputMode.DIRECT, 300, 0, 78, true));
        BatteryControllerPlan.Plan plan = BatteryControllerPlan.plan(outputs, 250, 10_000, 80);
        List<BatteryControllerPlan.Grant> grants = plan.grants();
        assertEquals(BatteryControllerPlan.Reason.SERVED, grants.get(0).reason());
        assertEquals(300, grants.get(0).granted());
        assertEquals(100, grants.get(1).granted(), "a limited circuit never exceeds its rate");
        assertEquals(BatteryControllerPlan.Reason.UNWIRED, grants.get(2).reason());
        assertEquals(BatteryControllerPlan.Reason.OFF, grants.get(3).reason());
        assertEquals(BatteryControllerPlan.Reason.FLOOR, grants.get(4).reason());
        assertTrue(grants.get(5).held(), "held below its floor until five points above it");
        assertEquals(0, grants.get(5).granted());
        int sum = grants.stream().mapToInt(BatteryControllerPlan.Grant::granted).sum();
        assertEquals(sum, plan.totalGranted());
        assertEquals(250, plan.fromGeneration());
        assertEquals(sum - 250, plan.fromReserve());

        BatteryControllerPlan.Plan surplusOnly = BatteryControllerPlan.plan(
                List.of(out(true, true, BatteryOutputMode.SURPLUS, 400, 0, 0, false)), 150, 10_000, 80);
        assertEquals(150, surplusOnly.grants().getFirst().granted(), "surplus mode never draws on the reserve");
        assertEquals(0, surplusOnly.fromReserve());
    }
}
