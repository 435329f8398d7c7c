/*
 * Turns a demanded 6-axis body wrench into commands for an air ship's actuator groups. column sums
 * each group's per-point wrenches into one 6-vector, and an Actuator pairs that vector with a
 * command range. Both solve and authority build a six-row matrix and per-column bounds from low
 * and high, then hand them to Allocator. Nothing is stored between calls, and commands follow the
 * list order.
 */
package com.alsator.vccmk4.air.core;

import com.alsator.vcu.core.Allocator;
import com.alsator.vcu.core.Axis6;
import com.alsator.vcu.core.BodyFrame;
import com.alsator.vcu.core.V3;

import java.util.List;

/**
 * Splits a demanded body wrench across the air applicator's actuator groups through the
 * bounded {@link Allocator}.
 */
public final class ThrustSplit {

    private ThrustSplit() {
    }

    /**
     * One actuator group: the 6-axis wrench it produces per unit command, the command range
     * {@code [lo, hi]}, and its {@code exact} flag. An exact group is driven within its range as
     * given; any other group's range is widened to include zero.
     */
    public record Actuator(double[] column, double lo, double hi, boolean exact) {
        /**
         * The three-argument form is non-exact, so the range is widened to include zero. lo 0.2
         * and hi 1 become [0, 1], and a reversed pair such as 2 and -1 collapses to [0, 0]. An
         * exact group would take [-1, 2].
         */
        public Actuator(double[] column, double lo, double hi) {
            this(column, lo, hi, false);
        }

        /** The lowest command allowed. */
        double low() { return exact ? Math.min(lo, hi) : Math.min(0.0, lo); }

        /** The highest command allowed (see {@link #low}). */
        double high() { return exact ? Math.max(lo, hi) : Math.max(0.0, hi); }
    }

    /**
     * One solve: the per-actuator command in the order the actuators were given, and the
     * 6-axis wrench those commands produce.
     */
    public record Result(double[] force, double[] achieved) {
    }

    /**
     * The 6-axis column of one actuator group: the weighted sum of the wrenches its points
     * produce on the body.
     *
     * @param points     the application points, in the body frame, paired by index with {@code directions}
     * @param directions each point's push direction
     * @param weights    the share of each point
     */
    public static double[] column(BodyFrame frame, List<V3> points, List<V3> directions, double[] weights) {
        final double[] col = new double[6];
        for (int p = 0; p < points.size(); p++) {
            // Each direction is normalized, so only its heading matters and the share comes from
            // weights. directions and weights are indexed with points, so each needs at least as
            // many entries.
            final double[] wrench = frame.wrench(points.get(p), directions.get(p).normalized());
            for (int i = 0; i < 6; i++) {
                col[i] += weights[p] * wrench[i];
            }
        }
        return col;
    }

    /**
     * Allocates the group commands against the target wrench. Each axis weight is divided by
     * the square of its unit scale, {@code forceScale} for forces and {@code momentScale} for
     * moments, with moments weighted a thousand times more.
     */
    public static Result solve(List<Actuator> actuators, double[] target, double[] weight,
                               double forceScale, double momentScale) {
        final int n = actuators.size();
        final double[][] a = matrix(actuators);
        final double[] lo = new double[n];
        final double[] hi = new double[n];
        for (int j = 0; j < n; j++) {
            lo[j] = actuators.get(j).low();
            hi[j] = actuators.get(j).high();
        }
        // Non-positive scales fall back to 1, and negative weights to 0. Example: forceScale 10,
        // momentScale 100 and weight 1 give 1/100 = 0.01 on a force axis and 1000/10000 = 0.1 on a
        // moment axis. A force miss of 10 and a moment miss of 100 then cost in the ratio 1 to
        // 1000.
        final double f = forceScale > 0.0 ? forceScale : 1.0;
        final double m = momentScale > 0.0 ? momentScale : 1.0;
        final double[] w = new double[6];
        for (Axis6 axis : Axis6.values()) {
            final double k = Math.max(0.0, weight[axis.index()]);
            w[axis.index()] = axis.isMoment() ? k * 1000.0 / (m * m) : k / (f * f);
        }
        // With no groups Allocator is never called, and the result is an empty command array with
        // a zero achieved wrench.
        if (n == 0) {
            return new Result(new double[0], new double[6]);
        }
        final Allocator.Result r = Allocator.solve(a, target, w, lo, hi);
        return new Result(r.commands(), r.achieved());
    }

    /** The most wrench the groups can produce along each axis, positive or negative. */
    public static double[] authority(List<Actuator> actuators, boolean positive) {
        final double[][] a = matrix(actuators);
        final int n = actuators.size();
        final double[] lo = new double[n];
        final double[] hi = new double[n];
        for (int j = 0; j < n; j++) {
            lo[j] = actuators.get(j).low();
            hi[j] = actuators.get(j).high();
        }
        if (n == 0) {
            return new double[6];
        }
        // Uses the same bounds as solve, and the flag picks which Allocator authority is computed.
        // An empty list gives zero on every axis.
        return positive ? Allocator.authorityPositive(a, lo, hi) : Allocator.authorityNegative(a, lo, hi);
    }

    /** Matrix {@code M[axis][actuator]} from the actuator columns. */
    private static double[][] matrix(List<Actuator> actuators) {
        final int n = actuators.size();
        // Rows are axes and columns are actuators, so each column array must have at least six
        // entries.
        final double[][] m = new double[6][n];
        for (int j = 0; j < n; j++) {
            final double[] col = actuators.get(j).column();
            for (int i = 0; i < 6; i++) {
                m[i][j] = col[i];
            }
        }
        return m;
    }
}
