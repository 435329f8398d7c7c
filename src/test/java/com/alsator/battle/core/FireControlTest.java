package com.alsator.battle.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Automatic fire control: the aim solve, the shell path it rests on, and the operator's gun arc limits. */
class FireControlTest {

    private static final Trajectory SHELL = new Trajectory(-0.05, 0.0, false);

    @Test
    void solvedAimLandsTheShellOnTheTarget() {
        double[] eye = {0, 64, 0}, target = {60, 64, 80};
        FireSolution.Answer a = FireSolution.solve(SHELL, 4.0, eye, target, null, -30, 60, null);
        assertEquals(FireSolution.Kind.OK, a.kind());
        assertEquals(100, a.range(), 1e-6);
        // Fly the shell along the solved direction for the solved time: it arrives at the target.
        double[] dir = FireSolution.direction(a.yaw(), a.pitch());
        double[] vel = {dir[0] * 4, dir[1] * 4, dir[2] * 4};
        double[] at = SHELL.position((int) Math.round(a.flightTicks()), eye, vel, new double[3]);
        assertEquals(60, at[0], 4.0);
        assertEquals(80, at[2], 4.0);
        assertEquals(64, at[1], 4.0);
    }

    @Test
    void farTargetIsOutOfRangeAndAnElevationBandRefusesTheShot() {
        double[] eye = {0, 64, 0};
        FireSolution.Answer far = FireSolution.solve(SHELL, 4.0, eye, new double[] {0, 64, 2000}, null, -30, 60, null);
        assertEquals(FireSolution.Kind.OUT_OF_RANGE, far.kind());
        assertTrue(Double.isNaN(far.flightTicks()));
        // Reachable, but the gun may only depress: the pitch is held at the band.
        FireSolution.Answer low = FireSolution.solve(SHELL, 4.0, eye, new double[] {0, 64, 100}, null, -30, -20, null);
        assertEquals(FireSolution.Kind.OUT_OF_ARC, low.kind());
        // Drag bounds reach and ticks: past the bound a shell never gets there.
        Trajectory dragged = new Trajectory(-0.05, 0.01, false);
        assertEquals(199, dragged.reachBound(2), 1e-9);
        assertTrue(Double.isNaN(dragged.ticksToReach(250, 2)));
        assertEquals(99.5, dragged.reach(dragged.ticksToReach(99.5, 2), 2), 1e-6);
    }

    @Test
    void gunArcLimitsTrainElevationAndTheDriveRoute() {
        GunArc arc = GunArc.FREE.with(GunArc.FROM, -45).with(GunArc.TO, 45);
        assertEquals(90, arc.width());
        assertTrue(arc.trains(30, 0));
        assertFalse(arc.trains(90, 0));
        assertEquals(45, arc.aimBearing(80, 0), 1e-9);
        // An edit leaving less than MIN_SPAN is refused; a band edit is clamped.
        assertEquals(arc, arc.with(GunArc.TO, -43));
        assertEquals(-90, arc.with(GunArc.LOW, -95).low());
        // The console packs an edit into one int.
        int packed = GunArc.pack(GunArc.LOW, -12);
        assertEquals(-12, arc.with(GunArc.field(packed), GunArc.value(packed)).low());
        // Sector 0 -> 270: from 10 to 260 the drive must go the long way round, inside the sector.
        GunArc wide = new GunArc(0, 270, -90, 90);
        assertEquals(100, wide.steer(10, 260), 1e-9);
        assertEquals(45, new GunArc(0, 0, 0, 60).aimElevation(70, -30, 45), 1e-9);
    }
}
