package com.alsator.surveyor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** A surveyed route's speed plan: cruise on the straight, slow into the bend, creep at the open end. */
class SpeedPlanTest {

    private static Pathway route(double cruise) {
        return Pathway.create(UUID.randomUUID(), "Route", 3, UUID.randomUUID())
                .append(0, 64, 0, false)
                .append(0, 64, -60, false)
                .append(8, 64, -64, false)
                .withCruise(cruise);
    }

    @Test
    void plansCruiseBendAndEndOfAnOpenRoute() {
        Pathway p = route(12.0);
        PathSpline spline = PathSpline.of(p);
        SpeedPlan plan = SpeedPlan.of(spline, p);

        assertEquals(spline.sampleCount(), plan.size());
        assertEquals(12.0, plan.at(10.0), 1e-9);
        assertEquals(SpeedPlan.Cause.CRUISE, plan.cause(plan.indexAt(10.0)));
        assertEquals(SpeedPlan.CREEP, plan.at(spline.length() - 1.0), 1e-9);
        assertEquals(SpeedPlan.Cause.END, plan.cause(plan.indexAt(spline.length() - 1.0)));
        double bend = plan.at(spline.nodeS(1));
        assertTrue(bend < 12.0 && bend >= SpeedPlan.CREEP, "bend speed " + bend);
    }

    @Test
    void clampsCruiseBetweenCreepAndForty() {
        Pathway fast = Pathway.create(UUID.randomUUID(), "Long", 1, UUID.randomUUID())
                .append(0, 64, 0, false).append(0, 64, -2000, false).withCruise(60.0);
        SpeedPlan plan = SpeedPlan.build(PathSpline.of(fast), fast, 60.0, Comfort.NORMAL);
        double top = 0;
        for (int i = 0; i < plan.size(); i++) top = Math.max(top, plan.sample(i));
        assertEquals(40.0, top, 1e-9);
        assertEquals(0, SpeedPlan.of(PathSpline.EMPTY, fast).size());
    }
}
