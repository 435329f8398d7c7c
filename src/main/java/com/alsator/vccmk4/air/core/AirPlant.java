/*
 * Simulates one airship deck and closes the loop with a pilot. fly reads the deck's instruments
 * through sense, asks the pilot for a command, turns it into burner signals through a BurnerDither
 * and into clamped thruster forces, then calls step to advance the physics by one tick. The
 * signals fly writes are read back by target during step, so fly must set them before step runs.
 * target also keeps the joined flags and uses the tick count, which step advances, to decide when
 * a burner may rejoin. All fields are plain mutable state that tests and callers may set directly
 * before flying.
 */
package com.alsator.vccmk4.air.core;

import com.alsator.vcu.core.Axis6;

import java.util.List;
import java.util.function.DoubleBinaryOperator;

/**
 * A simulated airship deck: the gas in its envelope fed by a bank of burners, its vertical and
 * horizontal motion, its heading and the ground beneath its keel. It senses itself the way the
 * pilot expects and can be flown one tick at a time against an {@link AerialPilot}.
 */
final class AirPlant {

    /** Gravity, and the length of one tick in seconds. */
    static final double G = 11.0;
    static final double DT = 0.05;

    final PressureModel air = PressureModel.sable(63.0);
    double capacity = 900.0;
    double gas;
    /**
     * dials, joined and signals are parallel arrays indexed by burner; fly replaces signals with a
     * fresh array of the same length every tick.
     */
    double[] dials = { 500.0, 500.0 };
    boolean[] joined = { true, true };
    int[] signals = { 0, 0 };
    long tick;

    double mass = 600.0;
    double y = 80.0;
    double vy;
    double dragV = 360.0;
    double wing;
    double lean;
    double hidden;

    /** Extra load standing on the deck, added to the mass when positive. */
    double deckLoad;
    double groundY = 60.0;
    double keelBelow = 3.0;
    /** Ground height under a horizontal position; flat at {@code groundY} unless replaced. */
    DoubleBinaryOperator ground = (px, pz) -> groundY;


    /** Sets the gas so that lift balances the deck's weight at the current altitude. */
    void trim() {
        // Only the buoyancy term 16.5 * gas * pressure is balanced against mass * G; deckLoad,
        // drag, wing and lean terms are ignored. For example, mass 600 and G 11 give a weight of
        // 6600, so gas becomes 400 / pressure.
        gas = mass * G / (16.5 * pressure());
    }

    /** Horizontal position. */
    double x;
    double z;

    /** Velocity in the deck's own frame: along its nose and athwartships. */
    double u;
    double w;
    double windX;
    double windZ;
    double heading;
    double yawRate;
    double dragF = 150.0;
    double dragS = 300.0;
    double inertia = 60_000.0;
    double yawDamping = 2_000.0;

    /** The thruster forces and yaw moment currently applied, and the limits each is clamped to. */
    double forward;
    double side;
    double yawMoment;
    double maxForward = 2000.0;
    double maxReverse = 1000.0;
    double maxSide;
    double maxYaw = 20000.0;

    double pressure() {
        return air.at(y);
    }

    /**
     * The terrain ahead along a direction, looking further the faster the deck is moving that way.
     */
    TerrainGuard.Profile profile(double dirX, double dirZ, double near, double far) {
        var sense = sense();
        // The component of ground velocity along the direction, floored at zero so moving away
        // never shortens the look below its minimum reach.
        double head = Math.max(0.0, sense.vx() * dirX + sense.vz() * dirZ);
        return TerrainGuard.read(x, z, dirX, dirZ, keelBelow, near, far,
            TerrainGuard.reach(head), this::groundAt);
    }

    /** Sets the deck down on the ground beneath it, at rest and with no gas. */
    void rest() {
        // Puts the keel exactly on the ground, the same contact height step enforces.
        y = groundAt(x, z) + keelBelow;
        vy = 0.0;
        gas = 0.0;
    }

    double groundAt(double px, double pz) { return ground.applyAsDouble(px, pz); }

    /** The gas the burner bank is feeding towards: each joined burner's dial scaled by its signal. */
    double target() {
        double reach = 0.0;
        for (int tube = 0; tube < dials.length; tube++) {
            // A burner with no signal drops out at once, but one whose signal returns rejoins only
            // on a tick that is a multiple of 20, so it may contribute nothing for up to 19 ticks.
            if (signals[tube] <= 0) joined[tube] = false;
            else if (!joined[tube] && tick % 20L == 0) joined[tube] = true;
            // A dial of 500 at signal 15 adds 500; at signal 3 it adds 100.
            if (joined[tube] && signals[tube] > 0) reach += dials[tube] * signals[tube] / 15.0;
        }
        return Math.min(reach, capacity);
    }

    /** One physics tick: gas, gravity, drag, thrust, and a floor the keel does not pass through. */
    void step() {
        // target is called here, so the joined flags are updated exactly once per step.
        gas = GasLaw.step(gas, target(), capacity);
        double rho = pressure();
        double airspeed = Math.hypot(u, w);
        // A negative deck load is ignored rather than lightening the deck.
        double m = mass + Math.max(0.0, deckLoad);
        // Net vertical force: buoyancy, weight, vertical drag scaled by pressure, wing lift
        // growing with body airspeed, a share of forward thrust set by lean, and the extra hidden
        // force.
        double vs = 16.5 * gas * rho - m * G - dragV * vy * rho + wing * airspeed * rho + lean * forward + hidden;
        double ax = (forward - dragF * u * rho) / m;
        double aw = (side - dragS * w * rho) / m;
        double yt = yawMoment - yawDamping * yawRate;
        // Moment over inertia is in radians per second squared; it is converted to degrees because
        // heading and yawRate are kept in degrees.
        yawRate += yt / inertia * (180.0 / Math.PI) * DT;
        // Yaw, then velocities, then positions are updated in that order, so positions move with
        // the new heading and new speeds.
        heading = HeadingLaw.normalise(heading + yawRate * DT);
        vy += vs / m * DT;
        y += vy * DT;
        u += ax * DT;
        w += aw * DT;
        double t = Math.toRadians(heading);
        // Body to world: at heading 0 the nose points along -z and the starboard side along +x; at
        // heading 90 the nose points along +x.
        x += (u * Math.sin(t) + w * Math.cos(t) + windX) * DT;
        z += (-u * Math.cos(t) + w * Math.sin(t) + windZ) * DT;
        double floor = groundAt(x, z);
        // On contact the keel is lifted back to the floor, only downward speed is cancelled, and
        // each tick of contact scrubs a fifth of both body-frame speeds.
        if (y - keelBelow < floor) {
            y = floor + keelBelow;
            if (vy < 0) vy = 0.0;
            u *= 0.8;
            w *= 0.8;
        }
        // The tick advances last, so the next call to target sees the count for the tick being
        // stepped.
        tick++;
    }

    /** The most gas the dials together can feed, capped at the capacity. */
    double maxGas() {
        double total = 0.0;
        // Sums every dial regardless of its signal or joined flag.
        for (double dial : dials) total += dial;
        return Math.min(capacity, total);
    }

    /** What the deck's own instruments read. */
    AerialPilot.Sense sense() {
        double rho = pressure();
        double t = Math.toRadians(heading);
        double vx = u * Math.sin(t) + w * Math.cos(t) + windX;
        double vz = -u * Math.cos(t) + w * Math.sin(t) + windZ;
        // The measured model is built from the pressure here and 16 units above, as the deck's own
        // instruments would see it.
        PressureModel measured = PressureModel.measured(y, rho, air.at(y + 16.0), 16.0, 63.0);
        // The whole burner bank is offered as one cell, and clearance is the keel's height above
        // the ground directly below.
        return new AerialPilot.Sense(y, vy, x, z, vx, vz, u, w, heading, yawRate, mass, G, inertia, measured, rho,
            List.of(new AltitudeLaw.Cell(gas, capacity, 1.5, rho, maxGas())),
            0.0, y - keelBelow - groundAt(x, z), 320.0,
            new AerialPilot.Thrust(maxForward, maxReverse, maxForward, 0.0, maxSide, 0.0, 0.0, maxYaw));
    }

    /**
     * One tick of the controller against this plant: sense, command, apply and step. It returns
     * the command so the caller can show what was asked.
     */
    AerialPilot.Command fly(AerialPilot pilot, BurnerDither dither, AerialPilot.Keys keys, double[] input) {
        AerialPilot.Command command = pilot.tick(sense(), keys, input);
        if (command.handsOff()) {
            // An all-zero array makes target drop every burner from joined on the next step.
            signals = new int[dials.length];
            forward = 0.0;
            side = 0.0;
            yawMoment = 0.0;
            // Resetting the dither makes the next active command re-initialise its phases and lit
            // count.
            dither.reset();
            // Tell the pilot nothing was applied this tick.
            pilot.applied(0.0, 0.0, 0.0);
        } else {
            // Only the first gas target is used, because sense offers the bank as a single cell.
            signals = dither.signals(command.gasTargets()[0], dials);
            // Forward thrust is clamped asymmetrically, with reverse limited to maxReverse; side
            // thrust stays zero while maxSide is left at its default of zero.
            forward = clamp(command.wrench()[Axis6.FORWARD.index()], -maxReverse, maxForward);
            side = clamp(command.wrench()[Axis6.RIGHT.index()], -maxSide, maxSide);
            yawMoment = clamp(command.wrench()[Axis6.YAW.index()], -maxYaw, maxYaw);
            pilot.applied(forward, 0.0, yawMoment);
        }
        // Stepping after the forces are set means this tick's command acts on this tick's motion.
        step();
        return command;
    }

    static double clamp(double value, double lo, double hi) {
        return Math.max(lo, Math.min(hi, value));
    }
}
