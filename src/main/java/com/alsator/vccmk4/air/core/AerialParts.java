/*
 * Decides what each swivel and machine on a craft does, and turns stick inputs into surface
 * angles. assign() first marks every auto input already claimed by a stored tool surface, machine
 * or auxiliary light. It then keeps stored entries and gives each new part a proposed rudder or
 * elevator, or else the next unclaimed input. Each tick, target() gives the angle a rudder or
 * elevator wants, and slew() moves the current angle toward it at a bounded rate.
 */
package com.alsator.vccmk4.air.core;

import com.alsator.vccmk4.core.AuxAxis;
import com.alsator.vccmk4.core.Control;
import com.alsator.vccmk4.core.MachineAxis;
import com.alsator.vccmk4.core.PartInput;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a craft's airframe does with the controls: which swivel is a rudder, an elevator or a tool, how
 * far each deflects, and the rate limit on that deflection.
 */
public final class AerialParts {

    private AerialParts() {}

    /** How far aft of the controller a swivel must sit to be proposed as a tail surface. */
    public static final double TAIL = 2;

    /** How much of a hinge axis must lie along up or right for it to count as that axis. */
    public static final double ALONG = 0.7;

    /** Deflection at full authority, in degrees. */
    public static final int RUDDER_THROW = 30, ELEVATOR_THROW = 20, TOOL_THROW = 45;

    /** Slew rate, degrees per tick. */
    public static final double SLEW_DEG = 3;

    /** A swivel's position and hinge geometry as plain data. */
    public record SwivelSpec(long pos, double lon, double hingeUp, double hingeRight,
                             boolean onShip, boolean machineTurns) {}

    /**
     * The runner flag chooses the machine's default axis setting; gunnery makes an unsaved machine
     * start with no input.
     */
    public record MachineSpec(long pos, boolean runner, boolean gunnery) {
        public MachineSpec(long pos, boolean runner) { this(pos, runner, false); }
    }

    /**
     * The default for a swivel: OFF for one a machine turns, a rudder or elevator for one aft of the
     * controller whose hinge is mostly vertical or lateral, otherwise null.
     */
    public static AerialSetup.Surface propose(SwivelSpec swivel) {
        if (swivel.machineTurns()) {
            return new AerialSetup.Surface(AerialSetup.SurfaceRole.OFF, TOOL_THROW, false, PartInput.OFF, false);
        }
        // Only swivels on the ship with lon below -TAIL count as aft: with TAIL 2, a lon of -2 is
        // not aft but -2.5 is.
        boolean aft = swivel.onShip() && swivel.lon() < -TAIL;
        // Vertical hinge → rudder, lateral → elevator; a skewed hinge gets neither.
        if (aft && Math.abs(swivel.hingeUp()) > ALONG) {
            return new AerialSetup.Surface(AerialSetup.SurfaceRole.RUDDER, RUDDER_THROW, false, PartInput.OFF, false);
        }
        // The rudder test runs first, so a hinge above ALONG on both axes becomes a rudder.
        if (aft && Math.abs(swivel.hingeRight()) > ALONG) {
            return new AerialSetup.Surface(AerialSetup.SurfaceRole.ELEVATOR, ELEVATOR_THROW, false, PartInput.OFF, false);
        }
        return null;
    }

    /**
     * Keeps every recorded setting and fills the rest: proposed surfaces first, then the next free
     * auto input for each remaining swivel and machine. Gunnery machines without a setting start off.
     */
    public static Assigned assign(AerialSetup recorded, List<SwivelSpec> swivels, List<MachineSpec> machines) {
        // One flag per entry of AUTO_ORDER; a set flag means that input is already spoken for.
        var taken = new boolean[PartInput.AUTO_ORDER.length];
        for (var swivel : swivels) {
            var surface = recorded.surfaces.get(swivel.pos());
            // Only stored TOOL surfaces reserve their input; stored rudders, elevators and OFF
            // surfaces do not.
            if (surface != null && surface.role() == AerialSetup.SurfaceRole.TOOL) take(taken, surface.input());
        }
        for (var machine : machines) {
            var tool = recorded.tools.get(machine.pos());
            if (tool != null) take(taken, tool.input());
        }
        for (var light : recorded.lights.values()) {
            // Lights driven by an auxiliary control reserve that control's input, so new parts are
            // not given it.
            if (light.job().control != null && light.job().control.isAux()) take(taken, PartInput.of(light.job().control));
        }
        var surfaces = new LinkedHashMap<Long, AerialSetup.Surface>();
        for (var swivel : swivels) {
            var recordedSurface = recorded.surfaces.get(swivel.pos());
            // A stored setting always wins, including a stored OFF.
            if (recordedSurface != null) { surfaces.put(swivel.pos(), recordedSurface); continue; }
            var proposed = propose(swivel);
            if (proposed == null) {
                // When every auto input is taken, next() returns OFF and the swivel is stored as
                // an OFF surface rather than a tool.
                var input = next(taken);
                proposed = input == PartInput.OFF
                        ? new AerialSetup.Surface(AerialSetup.SurfaceRole.OFF, TOOL_THROW, false, PartInput.OFF, false)
                        : new AerialSetup.Surface(AerialSetup.SurfaceRole.TOOL, TOOL_THROW, false, input, input.latchedByDefault());
            }
            surfaces.put(swivel.pos(), proposed);
        }
        var tools = new LinkedHashMap<Long, AerialSetup.Tool>();
        for (var machine : machines) {
            var setting = recorded.tools.get(machine.pos());
            // Gunnery machines with nothing stored start unbound instead of using up an auto
            // input.
            if (setting == null && machine.gunnery()) setting = new AerialSetup.Tool(PartInput.OFF, MachineAxis.defaultSetting(machine.runner()));
            // Unlike a swivel, a machine left with no free input still becomes a tool, bound to
            // OFF.
            var tool = setting != null ? setting : new AerialSetup.Tool(next(taken), MachineAxis.defaultSetting(machine.runner()));
            tools.put(machine.pos(), tool);
        }
        return new Assigned(surfaces, tools);
    }

    public record Assigned(Map<Long, AerialSetup.Surface> surfaces, Map<Long, AerialSetup.Tool> tools) {}

    /**
     * Claims the first free slot, so new parts get inputs in AUTO_ORDER, swivels before machines,
     * each in list order.
     */
    private static PartInput next(boolean[] taken) {
        for (int i = 0; i < taken.length; i++) {
            if (!taken[i]) {
                taken[i] = true;
                return PartInput.AUTO_ORDER[i];
            }
        }
        return PartInput.OFF;
    }

    private static void take(boolean[] taken, PartInput input) {
        // Marks every slot equal to the input; an input missing from AUTO_ORDER marks nothing.
        for (int i = 0; i < taken.length; i++) taken[i] |= input == PartInput.AUTO_ORDER[i];
    }

    /** Where a surface wants to point, in degrees, for the given turn and climb inputs. */
    public static double target(AerialSetup.Surface surface, SwivelSpec swivel,
                                double turn, double climb) {
        return target(surface, swivel, turn, climb, 1);
    }

    /**
     * As {@link #target(AerialSetup.Surface, SwivelSpec, double, double)}, with a negative
     * {@code senseSign} reversing the deflection.
     */
    public static double target(AerialSetup.Surface surface, SwivelSpec swivel, double turn, double climb, double senseSign) {
        // Stored inversion and a negative senseSign each flip the sign, and together they cancel.
        double invert = (surface.invert() ? -1 : 1) * (senseSign < 0 ? -1 : 1);
        // Surfaces behind the controller deflect one way, those ahead of it the other.
        double port = swivel.lon() < 0 ? 1 : -1;
        return switch (surface.role()) {
            // A zero hinge component counts as positive. Example: throw 30, aft swivel, hingeUp
            // 0.9, turn 0.5, no inversion: 1 * 1 * 1 * 0.5 * 30 = 15 degrees.
            case RUDDER -> invert * port * Math.signum(nonZero(swivel.hingeUp())) * clamp(turn) * surface.degrees();
            // Carries an extra minus: with climb 1, an aft swivel, a positive hingeRight and throw
            // 20, the result is -20.
            case ELEVATOR -> -invert * port * Math.signum(nonZero(swivel.hingeRight())) * clamp(climb) * surface.degrees();
            // Tools and OFF surfaces get no stick-driven angle.
            default -> 0;
        };
    }

    private static double nonZero(double v) { return v == 0 ? 1 : v; }

    /** Move one step toward the goal, at most {@link #SLEW_DEG} a tick. */
    public static double slew(double current, double goal) {
        // A non-finite current angle restarts from 0, and a non-finite goal holds position; from
        // 10 toward 2 the step is -3, giving 7.
        if (!Double.isFinite(current)) current = 0;
        if (!Double.isFinite(goal)) return current;
        return current + Math.max(-SLEW_DEG, Math.min(SLEW_DEG, goal - current));
    }

    /** The per-part drive setting for a stored swivel: its throw, its latch and its inversion. */
    public static AuxAxis.Setting auxSetting(AerialSetup.Surface surface) {
        return new AuxAxis.Setting(surface.degrees(), surface.latched(), surface.invert()).sane();
    }

    /**
     * Non-finite stick input counts as centred.
     */
    private static double clamp(double v) { return Double.isFinite(v) ? Math.max(-1, Math.min(1, v)) : 0; }

    /** The control an input drives, or null for no input. */
    public static Control control(PartInput input) {
        return input == null ? null : input.control();
    }
}
