/*
 * Holds every derived figure for one snapshot as public mutable fields, grouped the way DriveMath
 * fills them, plus per-wheel and per-unit records. The defaults are what a reader sees when a pass
 * cannot derive a figure: NaN for most, +Infinity for turn radius, 1 for vertical g, IDLE for
 * state and Model.NONE for the drive model. Instances are built only inside the package and then
 * filled in place, so a readout is complete only after read returns.
 */
package com.alsator.ground;

import com.alsator.aerial.V3;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link GroundSnapshot} reduced to derived drive figures, filled in by {@link DriveMath#read}.
 * Figures that could not be derived stay NaN.
 */
public final class DriveReadout {

    /**
     * Package-private, so only DriveMath creates readouts; every other field starts at its
     * default.
     */
    DriveReadout(GroundSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    public enum State {
        DRIVING,
        TOWED,
        PARKED,
        IDLE,
        /** Moving faster than {@link DriveMath#RUNAWAY_SPEED} while neither driven nor towed. */
        RUNAWAY,
        OFF_CRAFT
    }

    /**
     * Stays IDLE until the state pass runs.
     */
    public State state = State.IDLE;

    public final GroundSnapshot snapshot;

    // ---------------------------------------------------------------- frame --

    public V3 forward = new V3(0, 0, -1);
    /**
     * With the default forward (0, 0, -1) and up, forward cross up gives this right, matching how
     * frame derives it.
     */
    public V3 right = new V3(1, 0, 0);
    public V3 up = V3.UP;
    /**
     * Degrees within [0, 360), measured from -Z toward +X.
     */
    public double heading;
    public double pitch;
    public double roll;
    /**
     * Percent grade, tan(pitch) times 100.
     */
    public double grade;

    // --------------------------------------------------------------- motion --

    public double speed;
    /**
     * Never negative, unlike the signed speed.
     */
    public double speedKmh;
    public double groundSpeed;
    public double sideSpeed;
    public double verticalSpeed;

    /** Course over ground. NaN below {@link DriveMath#MOVING}. */
    public double track = Double.NaN;
    /**
     * Degrees of side slip, left at 0 below MOVING.
     */
    public double drift;

    /**
     * Degrees per unit time, opposite in sign to the raw yaw rate.
     */
    public double turnRate;
    /**
     * +Infinity means straight or too slow to measure.
     */
    public double turnRadius = Double.POSITIVE_INFINITY;

    public double altitude;
    /**
     * NaN until motion copies the terrain's ground height.
     */
    public double groundY = Double.NaN;

    public double latG;
    public double lonG;
    /**
     * Starts at 1 rather than 0 until motion fills it.
     */
    public double vertG = 1;
    /**
     * Planar magnitude of latG and lonG only.
     */
    public double combinedG;

    // ---------------------------------------------------------------- wheels --

    public record WheelRead(
            GroundSnapshot.Wheel wheel,
            int side,
            /** Surface speed; NaN while the wheel speed or radius is unreadable. */
            double surfaceSpeed,
            boolean touching,
            /** Driven, touching and slipping forward under throttle. */
            boolean spinning,
            boolean locking) {}

    /**
     * One entry per snapshot wheel across all units, in snapshot order.
     */
    public final List<WheelRead> wheels = new ArrayList<>();
    public int touching;
    public int lifted;
    /**
     * True only when some wheel has a known radius and none touches.
     */
    public boolean airborne;

    /** Worst slip across the touching driven wheels, signed. NaN when none reports it. */
    public double worstSlip = Double.NaN;
    /**
     * Smallest grip among touching wheels, NaN when none reports it.
     */
    public double leastGrip = Double.NaN;
    public boolean spinning;
    public boolean locking;

    // ------------------------------------------------------------- steering --

    public double trackWidth = Double.NaN;
    public double wheelbase = Double.NaN;

    /** The turn centre of unit zero's wheels in its XZ frame; NaN when there is none. */
    public double centreX = Double.NaN;

    public double centreZ = Double.NaN;

    public double pathRadius = Double.NaN;

    /** Distance from the turn centre to the farthest wheel. */
    public double kerbRadius = Double.NaN;

    /** Mean angle of the steered wheels in crab steering. */
    public double crabAngle = Double.NaN;

    public double leftSpeed = Double.NaN;
    public double rightSpeed = Double.NaN;
    public double leftRpm = Double.NaN;
    public double rightRpm = Double.NaN;
    public double jointAngle = Double.NaN;

    // ------------------------------------------------------------ powertrain --

    public record Model(
            double driveForce,
            double dragPerSpeed,
            double brakePerSpeed,
            double mountMax,
            double cruise,
            double reverse,
            double tau,
            double toNinety,
            double stopTau,
            /** Steepest climbable slope in degrees. */
            double hill,
            /** Cruise speed on the current pitch. */
            double cruiseHere,
            /** Distance to slow from the current speed under braking drag. */
            double stopDistance) {

        /**
         * Zero forces with NaN derived figures, so known() is false.
         */
        public static final Model NONE = new Model(
                0, 0, 0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                Double.NaN);

        /**
         * A model counts as known exactly when its cruise speed is finite.
         */
        public boolean known() {
            return Double.isFinite(cruise);
        }
    }

    /**
     * Stays NONE when unit zero has no driven wheel or no drag.
     */
    public Model model = Model.NONE;
    /**
     * Governor tallies by supply state; machine governors are excluded from all of them.
     */
    public int engines;
    public int noRotation;
    public int overstressed;
    public int foreign;
    public int starved;

    public int jetsLit;
    public int jetsDry;
    public int jetsLow;

    // ------------------------------------------------------------- the train --

    public enum LinkState {
        /**
         * Covers both the tractor and JOINT links.
         */
        RIGID,
        HITCHED,
        SLACK,
        TAUT,
        STRETCHED,
        NEAR_SNAP,
        DOCKING,
        DOCKED,
        GONE
    }

    /**
     * Pairs each unit, tractor included, with its derived link state.
     */
    public record UnitRead(GroundSnapshot.Unit unit, LinkState link) {}

    public final List<UnitRead> units = new ArrayList<>();
    /**
     * Counts only non-tractor units whose role takes a mode.
     */
    public int trailers;
    /** Largest articulation among the trailing units, signed. */
    public double worstArticulation = Double.NaN;

    /**
     * Largest snapShare among trailing units.
     */
    public double worstSnap = Double.NaN;
    /**
     * Set when any trailing unit carries the matching flag.
     */
    public boolean linkLost;
    public boolean swaying;

    // ---------------------------------------------------------- stability --

    public double comHeight = Double.NaN;
    /**
     * Track width over twice comHeight; NaN unless both are known.
     */
    public double stability = Double.NaN;
    /**
     * Degrees, the arctangent of stability.
     */
    public double tipAngle = Double.NaN;
    /** Against {@link #stability}, so 1 is the tipping point. */
    public double rolloverShare = Double.NaN;
}
