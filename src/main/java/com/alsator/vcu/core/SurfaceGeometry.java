/*
 * Gives each hinged surface a plate normal and the derivative of its force with respect to
 * deflection, and column turns that derivative into a wrench column through BodyFrame. gains then
 * reduces a matrix of such effects to normalized per-surface moment gains, and deflection mixes
 * those gains with a demand into a clamped stroke command.
 */
package com.alsator.vcu.core;

/**
 * Geometry of hinged control surfaces: plate normals, force derivatives, wrench
 * columns per unit deflection, and per-surface moment gains.
 */
public final class SurfaceGeometry {

    /** Normalized gains below this magnitude are zeroed. */
    public static final double AXIS_DEAD_FRACTION = 0.2;

    /** A moment axis is dominant for a surface when its effect reaches this fraction of the surface's strongest moment. */
    public static final double SELF_DOMINANCE = 0.5;

    private SurfaceGeometry() {}

    /**
     * Plate normal about a hinge axis: the arm's component along the axis is
     * rejected and the normal follows the right-hand rule. An arm (nearly)
     * parallel to the axis falls back to axis × forward, or to up.
     */
    public static V3 plateNormal(final V3 hingeAxis, final V3 localArm, final BodyFrame frame) {
        V3 inPlane = localArm.rejectFrom(hingeAxis);
        // 0.3 is compared to the absolute in-plane length, so short arms also use the fallback.
        if (inPlane.length() > 0.3) return hingeAxis.cross(inPlane).normalized();
        // If the hinge lies along forward, up is used as the normal.
        V3 fallback = hingeAxis.cross(frame.forward());
        if (fallback.length() < 0.3) fallback = frame.up();
        return fallback.normalized();
    }

    /**
     * Derivative of the plate force with respect to rotation about the hinge,
     * for the given airflow direction.
     */
    public static V3 forceDerivative(final V3 hingeAxis, final V3 plateNormalDir, final V3 forwardWorld) {
        V3 tangent = hingeAxis.cross(plateNormalDir);
        // The sum of the two dot-product terms forms the derivative with respect to rotation about
        // the hinge.
        return plateNormalDir.scale(forwardWorld.dot(tangent)).add(tangent.scale(forwardWorld.dot(plateNormalDir)));
    }

    /**
     * One gain column: the 6-wrench of the surface's force derivative applied at
     * its position, with airflow opposite to the frame's forward.
     *
     * @param pivot hinge reference point
     * @param stationPosition surface position, world coordinates
     */
    public static double[] column(final BodyFrame frame, final V3 pivot, final V3 hingeAxis,
                                  final V3 stationPosition) {
        V3 normal = plateNormal(hingeAxis, stationPosition.sub(pivot), frame);
        // Airflow is taken as opposite to forward, the flow a body moving forward sees.
        V3 force = forceDerivative(hingeAxis, normal, frame.forward().scale(-1));
        return frame.wrench(stationPosition, force);
    }

    /**
     * Per-surface moment gains from the effect matrix (effect[surface][axis]).
     * A surface is dominant on a moment axis when its effect there is at least
     * SELF_DOMINANCE of its strongest moment effect. If any surface is dominant
     * on an axis, only dominant surfaces get gain there. Gains are the effect
     * normalized by the largest participating magnitude, with values below
     * AXIS_DEAD_FRACTION zeroed. Force axes get no gain.
     */
    public static double[][] gains(final double[][] effectMatrix) {
        int n = effectMatrix.length;
        boolean[][] dominant = new boolean[n][Axis6.COUNT];
        // Example: moment effects roll 4, pitch 1.5 and yaw 2.5 give best 4 and a threshold of 2,
        // so roll and yaw are dominant for that surface and pitch is not.
        for (int i = 0; i < n; i++) {
            double best = 0;
            for (Axis6 a : Axis6.values()) if (a.isMoment()) best = Math.max(best, Math.abs(effectMatrix[i][a.index()]));
            for (Axis6 a : Axis6.values()) {
                int ax = a.index();
                dominant[i][ax] = a.isMoment() && best > 1e-9 && Math.abs(effectMatrix[i][ax]) >= SELF_DOMINANCE * best;
            }
        }
        double[][] k = new double[n][Axis6.COUNT];
        for (Axis6 a : Axis6.values()) {
            if (!a.isMoment()) continue;
            int ax = a.index();
            // When some surface is dominant on the axis, non-dominant surfaces are excluded from
            // both the peak and the gains.
            boolean fenced = false;
            for (int i = 0; i < n; i++) fenced |= dominant[i][ax];
            double peak = 0;
            for (int i = 0; i < n; i++) {
                if (!fenced || dominant[i][ax]) peak = Math.max(peak, Math.abs(effectMatrix[i][ax]));
            }
            if (peak < 1e-9) continue;
            for (int i = 0; i < n; i++) {
                if (!fenced || dominant[i][ax]) {
                    // Example: peak 4 and effect -0.6 give share -0.15, below 0.2, so the gain
                    // becomes 0. An effect of 3 keeps 0.75 with its sign.
                    double share = effectMatrix[i][ax] / peak;
                    k[i][ax] = Math.abs(share) < AXIS_DEAD_FRACTION ? 0 : share;
                }
            }
        }
        return k;
    }

    /** deflection = Σ gᵢ·dᵢ, clamped to full stroke. */
    public static double deflection(final double[] cubeGains, final double[] demand) {
        double sum = 0;
        for (int i = 0; i < Axis6.COUNT; i++) {
            sum += cubeGains[i] * demand[i];
        }
        // Example: gains 0.75 and 1 with demands 1 and 0.5 sum to 1.25, which clamps to full
        // stroke at 1.
        return Allocator.clamp(sum, -1, 1);
    }
}
