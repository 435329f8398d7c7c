/*
 * Turns a list of wheel positions plus steer and throttle inputs into a per-wheel angle and drive.
 * solve clamps the inputs, then takes one of two paths. In SKID it mixes steer into the two sides
 * directly. Otherwise it groups wheels into axles with axleCentres, picks a pivot with pivot and
 * marks which wheels steer. It then finds the largest allowed curvature with maxCurvature, which
 * bisects over sharpest and headingDeg, and scales each wheel's drive by speedFactor. Every helper
 * is static and keeps no state between calls.
 */
package com.alsator.vcu.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Per-wheel steering &amp; drive solver — pure Java, no MC imports (same split as
 * {@code Allocator}; fuzzable in isolation).
 *
 * <p>Given the wheel positions (lateral and longitudinal) and the steer and drive
 * inputs, it returns each wheel's own <em>drive</em> and <em>steering angle</em> so
 * that the steered wheels roll on arcs about one common centre at radius
 * {@code 1/kappa}.
 * <ul>
 *   <li>Wheels are grouped into axles (longitudinal coordinate).
 *   <li>A steered wheel's signed angle (about vertical) is {@code atan2(Y, 1/|kappa| -
 *       sign*X)} (Y = longitudinal offset from the pivot), clamped to
 *       {@link #MAX_ANGLE_DEG}.
 *   <li>{@code kappa} is the steer input times the largest curvature that keeps every
 *       steered wheel within {@link #MAX_ANGLE_DEG}.
 *   <li>Each wheel's drive is scaled by its distance from the turn centre over
 *       {@code 1/|kappa|}, normalised so the fastest wheel gets the full drive.
 * </ul>
 *
 * <p>Modes: {@link Mode#FRONT} steers the wheels ahead of the midpoint between the
 * front and back axle, about the mean of the axles at or behind it;
 * {@link Mode#ALL} steers every wheel away from that midpoint, about the midpoint.
 * {@link Mode#SKID} ignores geometry entirely and drives the two sides differentially.
 */
public final class WheelSteer {
    private WheelSteer() {}

    public enum Mode { FRONT, ALL, SKID }

    /** Maximum wheel angle, degrees. */
    public static final double MAX_ANGLE_DEG = 30.0;

    /** Signal quantization step, degrees. */
    public static final double STEP_DEG = 2.0;

    /** Wheel centres within this many blocks longitudinally share an axle. */
    public static final double AXLE_TOLERANCE = 0.75;

    /** A wheel as seen by the solver: its lateral and longitudinal position. */
    public record Wheel(double lateral, double longitudinal) {}

    /** Per-wheel output: signed angle (degrees about vertical), drive factor -1..1, and whether it steers. */
    public record Command(double angleDeg, double drive, boolean steered) {}

    /**
     * Solve all wheels at once.
     *
     * @param wheels flat wheel list (all axles together)
     * @param steer  differential input, clamped -1..1
     * @param drive  throttle, clamped -1..1
     */
    public static List<Command> solve(List<Wheel> wheels, double steer, double drive, Mode mode) {
        // The output holds one Command per input wheel, in input order. An empty input returns an
        // empty list before the inputs are even clamped.
        List<Command> out = new ArrayList<>(wheels.size());
        if (wheels.isEmpty()) return out;
        steer = Allocator.clamp(steer, -1, 1);
        drive = Allocator.clamp(drive, -1, 1);

        if (mode == Mode.SKID) {
            for (Wheel w : wheels) {
                // Wheels with negative lateral get +steer and those with positive lateral get
                // -steer. Drive 0.5 with steer 1 gives 1 (clamped from 1.5) on one side and -0.5
                // on the other, and a wheel within 1e-6 of the centreline just gets the throttle.
                double side = w.lateral() < -1e-6 ? 1 : w.lateral() > 1e-6 ? -1 : 0;
                out.add(new Command(0, Allocator.clamp(drive + side * steer, -1, 1), false));
            }
            return out;
        }

        double[] axles = axleCentres(wheels);
        double ref = pivot(axles, mode);
        double split = (axles[0] + axles[axles.length - 1]) * 0.5; // midpoint between front and back axle

        boolean[] steered = new boolean[wheels.size()];
        boolean anySteered = false;
        for (int i = 0; i < wheels.size(); i++) {
            double y = wheels.get(i).longitudinal();
            // ALL steers every wheel more than half the axle tolerance (0.375) from the pivot;
            // FRONT steers only wheels strictly ahead of split. Example: axles at 2 and -2 give
            // split 0 and a FRONT pivot of -2, so only the front wheels steer; in ALL the pivot is
            // 0 and all four steer.
            steered[i] = mode == Mode.ALL ? Math.abs(y - ref) > AXLE_TOLERANCE * 0.5 : (y > split + 1e-9);
            anySteered |= steered[i];
        }
        // With no steered wheel the curvature is zero: every wheel drives straight.
        double kappa = steer * (anySteered ? maxCurvature(wheels, steered, ref) : 0);

        double[] dist = new double[wheels.size()];
        double maxDist = 0;
        for (int i = 0; i < wheels.size(); i++) {
            // With kappa 0 every factor is 1, so all wheels get the full throttle.
            dist[i] = speedFactor(wheels.get(i), kappa, ref);
            maxDist = Math.max(maxDist, dist[i]);
        }
        // Guards the division below; the largest factor is near 0 only when every wheel sits on
        // the turn centre.
        if (maxDist < 1e-9) maxDist = 1;

        for (int i = 0; i < wheels.size(); i++) {
            double angle = steered[i] ? headingDeg(wheels.get(i), kappa, ref) : 0;
            // Clamping here also caps the sign*90 that headingDeg returns for a wheel at or inside
            // the turn centre.
            angle = Allocator.clamp(angle, -MAX_ANGLE_DEG, MAX_ANGLE_DEG);
            // Dividing by the largest factor gives the outermost wheel the full drive and the rest
            // proportionally less.
            out.add(new Command(angle, drive * dist[i] / maxDist, steered[i]));
        }
        return out;
    }

    /** Quantized signal value (one {@link #STEP_DEG} step per unit, at most 15) for a per-wheel angle. */
    public static int signalSteps(double angleDeg) {
        // Example: 5 degrees gives round(2.5) = 3, and 30 degrees or more gives 15. The sign is
        // dropped, so direction must be carried separately.
        return (int) Math.min(15, Math.round(Math.abs(angleDeg) / STEP_DEG));
    }

    /** Distinct axle (longitudinal) centres of the wheels, sorted front (max z) → back (min z). */
    static double[] axleCentres(List<Wheel> wheels) {
        double[] ys = new double[wheels.size()];
        for (int i = 0; i < ys.length; i++) ys[i] = wheels.get(i).longitudinal();
        Arrays.sort(ys);
        List<Double> groups = new ArrayList<>();
        int start = 0;
        for (int i = 1; i <= ys.length; i++) {
            // A group closes when a value lies more than the tolerance from the group's first
            // (smallest) value, not from its neighbour. Example: sorted -2.1, -2, 1.9, 2 gives
            // groups with means -2.05 and 1.95.
            if (i == ys.length || ys[i] - ys[start] > AXLE_TOLERANCE) {
                double sum = 0;
                for (int k = start; k < i; k++) sum += ys[k];
                groups.add(sum / (i - start));
                start = i;
            }
        }
        double[] axles = new double[groups.size()];
        // Groups are built ascending, so reading them backwards puts the front axle at index 0 and
        // the back axle last, as solve and pivot expect.
        for (int i = 0; i < axles.length; i++) axles[i] = groups.get(axles.length - 1 - i); // sorted descending
        return axles;
    }

    /** ALL: the midpoint between front and back axle. FRONT: the mean of the axles at or behind that midpoint. */
    static double pivot(double[] axles, Mode mode) {
        double front = axles[0];
        double back = axles[axles.length - 1];
        double centroid = (front + back) * 0.5;
        if (mode == Mode.ALL) return centroid;
        double sum = 0;
        int count = 0;
        // For axles at 4, 0 and -4 the centroid is 0, and the FRONT pivot is the mean of 0 and -4,
        // i.e. -2. The epsilon keeps an axle exactly on the midpoint in the group. The back axle
        // always qualifies, so count is at least one.
        for (double a : axles) if (a <= centroid + 1e-9) { sum += a; count++; }
        return count == 0 ? back : sum / count;
    }

    /** Signed steering angle (deg about vertical) of one wheel. 0 = straight. */
    static double headingDeg(Wheel w, double kappa, double ref) {
        if (Math.abs(kappa) < 1e-9) return 0;
        double sign = Math.signum(kappa);
        // h is the lateral distance from the wheel to the turn centre, which sits at 1/|kappa| on
        // the side of kappa's sign; d is the longitudinal offset from the pivot. Example: kappa
        // 0.25, lateral 1, longitudinal 2 and pivot -2 give h = 3, d = 4, and atan2(4, 3) ≈ 53.1
        // degrees, later clamped to 30.
        double h = 1 / Math.abs(kappa) - sign * w.lateral();
        double d = w.longitudinal() - ref;
        if (h <= 1e-6) return sign * 90; // turn centre at or beyond the wheel; clamp applies
        return sign * Math.toDegrees(Math.atan2(d, h));
    }

    /** Distance of one wheel from the turn centre over the turn radius (drive scaling). */
    private static double speedFactor(Wheel w, double kappa, double ref) {
        if (Math.abs(kappa) < 1e-9) return 1;
        double r = 1 / Math.abs(kappa);
        double h = r - Math.signum(kappa) * w.lateral();
        double d = w.longitudinal() - ref;
        // The same wheel gives sqrt(9 + 16) / 4 = 1.25, so it runs 25% faster than a wheel exactly
        // on the turn radius.
        return Math.sqrt(h * h + d * d) / r;
    }

    /**
     * Largest curvature keeping every steered wheel ≤ {@link #MAX_ANGLE_DEG}: 10 itself if that
     * already fits, otherwise bisected between 0 and 10.
     */
    private static double maxCurvature(List<Wheel> wheels, boolean[] steered, double ref) {
        double hi = 10.0;
        // Curvature 10 is a radius of 0.1 blocks; if even that keeps every steered wheel within
        // the limit, the search is skipped.
        if (sharpest(wheels, steered, hi, ref) <= MAX_ANGLE_DEG) return hi;
        double lo = 0;
        // Invariant: sharpest(lo) stays within the limit (curvature 0 gives 0 degrees) and
        // sharpest(hi) exceeds it. Sixty halvings of 0..10 narrow the gap below double precision,
        // and lo is returned so the result never breaks the limit.
        for (int it = 0; it < 60; it++) {
            double mid = (lo + hi) * 0.5;
            if (sharpest(wheels, steered, mid, ref) > MAX_ANGLE_DEG) hi = mid;
            else lo = mid;
        }
        return lo;
    }

    /**
     * Takes the largest absolute heading among steered wheels only. A wheel at or inside the turn
     * centre reports 90, so that curvature always counts as too sharp.
     */
    private static double sharpest(List<Wheel> wheels, boolean[] steered, double kappa, double ref) {
        double max = 0;
        for (int i = 0; i < wheels.size(); i++) {
            if (steered[i]) max = Math.max(max, Math.abs(headingDeg(wheels.get(i), kappa, ref)));
        }
        return max;
    }
}
