/*
 * Models a beam's angular and distance falloff, plus a few shared lighting curves. The record
 * clamps its parameters once. aim() then bakes them into an Aimed instance holding the light
 * position, the unit axis, horizontal forward and right vectors and the cosines of the three
 * half-angles. That leaves at() with only dot products, one square root and, for dipped beams, two
 * inverse trig calls per point. The static helpers (smoothstep, exposure, darkness, brightness and
 * fog fade) share no state.
 */
package com.alsator.dynlight;

/**
 * A beam's cone: inner and outer half-angles in degrees with a smoothstep rim
 * between them, a {@code hotBoost} share of the light concentrated inside
 * {@code hotDeg}, full light out to {@code fullTo} fading to zero at
 * {@code reach}, an optional dip, a gain and a {@code colour} as 0xRRGGBB.
 */
public record BeamCone(double innerDeg, double outerDeg,
        double hotDeg, double hotBoost,
        double fullTo, double reach, boolean dipped, double gain, int colour) {

    public BeamCone {
        // Clamping keeps the cosines ordered for at(). Outer exceeds inner by at least 1e-6, so
        // the rim smoothstep never degenerates, and hot is capped at inner, so cosHot is never
        // below cosInner. Reach stays beyond fullTo so the range fade has a span. Example: inner
        // 10 with outer 5 becomes outer 10.000001.
        innerDeg = Math.max(0.0, innerDeg);
        outerDeg = Math.max(innerDeg + 1e-6, outerDeg);
        hotDeg = Math.max(0.0, Math.min(innerDeg, hotDeg));
        hotBoost = Math.max(0.0, Math.min(1.0, hotBoost));
        fullTo = Math.max(0.0, fullTo);
        reach = Math.max(fullTo + 1e-6, reach);
        gain = Math.max(0.0, gain);
    }

    /** The colour's red channel as 0..1. */
    public double red() {
        return ((colour >> 16) & 0xff) / 255.0;
    }

    /** The colour's green channel as 0..1. */
    public double green() {
        return ((colour >> 8) & 0xff) / 255.0;
    }

    /** The colour's blue channel as 0..1. */
    public double blue() {
        return (colour & 0xff) / 255.0;
    }

    /**
     * {@code distance} divided by the tangent of {@code angleDeg} plus the
     * outer half-angle: how far out a ray at that angle below the horizontal
     * drops through a height of {@code distance}.
     */
    public double nearEdge(double distance, double angleDeg) {
        // Example: angleDeg 10 with an outer half-angle of 20 uses tan 30° ≈ 0.577, so a distance
        // of 2 gives about 3.46; as the sum nears 90° the result tends to 0.
        return distance / Math.tan(Math.toRadians(angleDeg + outerDeg));
    }

    /**
     * This cone placed at {@code (x, y, z)} and aimed along
     * {@code (dx, dy, dz)}; the direction need not be unit length.
     */
    public Aimed aim(double x, double y, double z,
            double dx, double dy, double dz) {
        return new Aimed(this, x, y, z, dx, dy, dz);
    }

    /**
     * Maps an amount to 0..1 as {@code 1 - e^-x}; 0 for non-positive input.
     */
    public static double expose(double occlusion) {
        return occlusion <= 0.0 ? 0.0 : 1.0 - Math.exp(-occlusion);
    }

    /**
     * Hermite 0..1 between {@code edge0} and {@code edge1}, with zero slope
     * at both ends.
     */
    public static double smoothstep(double edge0, double edge1, double x) {
        if (edge0 == edge1) {
            // Degenerate span: a hard step.
            return x < edge0 ? 0.0 : 1.0;
        }
        // Passing edge0 above edge1 gives a falling curve, which fogFade and the range fade in
        // Aimed.at rely on. Example: edges 1 and 0 at x 0.25 give t 0.75 and a result of 0.84375.
        double t = Math.max(0.0, Math.min(1.0, (x - edge0) / (edge1 - edge0)));
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * How dark a cell is: one minus the block light's brightness plus the sky
     * light's brightness scaled by the sun factor, clamped to 0..1.
     */
    public static double daylight(int blockLevel, int skyLevel, double sunFactor) {
        double sun = Math.max(0.0, Math.min(1.0, sunFactor));
        // Sky light keeps 5% of its brightness at night and all of it at full sun. Example: block
        // 0 and sky 15 give 0 at sun 1 and 0.95 at sun 0.
        double sky = brightness(skyLevel) * (0.05 + 0.95 * sun);
        return Math.max(0.0, Math.min(1.0, 1.0 - (brightness(blockLevel) + sky)));
    }

    /** A light level taken to 0..1 along vanilla's brightness curve. */
    static double brightness(int level) {
        double a = Math.max(0, Math.min(15, level)) / 15.0;
        // Level 0 maps to 0 and level 15 to 1. Level 5 gives a = 1/3 and then 1/9 ≈ 0.11, so low
        // levels stay dim.
        return a / (4.0 - 3.0 * a);
    }

    /**
     * Fog fade: 1 at {@code start} and nearer, 0 at {@code end} and beyond,
     * smoothstepped between.
     */
    public static double fogFade(double distance, double start, double end) {
        if (distance <= start) {
            return 1.0;
        }
        if (distance >= end) {
            return 0.0;
        }
        // Reversed edges make the curve fall; halfway between start and end the fade is exactly
        // 0.5.
        return smoothstep(end, start, distance);
    }

    /** The cone oriented at one beam: per-point brightness is a few dot products. */
    public static final class Aimed {

        private final double lx, ly, lz;
        private final double ax, ay, az;
        private final boolean hasForward;
        private final double fx, fz, rx, rz;
        private final double cosOuter, cosInner, cosHot;
        private final double hotBoost;
        private final double fullTo, reach;
        private final boolean dipped;

        Aimed(BeamCone cone, double x, double y, double z,
                double dx, double dy, double dz) {
            lx = x;
            ly = y;
            lz = z;
            // A zero, NaN or infinite direction leaves the axis all zero. at() then computes cos
            // 0, so any cone with an outer half-angle under 90° lights nothing.
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            boolean unit = len > 1e-9 && Double.isFinite(len);
            ax = unit ? dx / len : 0.0;
            ay = unit ? dy / len : 0.0;
            az = unit ? dz / len : 0.0;
            // Horizontal forward and right (up is world +Y), used by the dip.
            double h = Math.sqrt(ax * ax + az * az);
            // A straight up or down axis has no horizontal heading, so hasForward is false and the
            // dip is skipped.
            hasForward = h > 1.0e-6;
            fx = hasForward ? ax / h : 0.0;
            fz = hasForward ? az / h : 0.0;
            rx = -fz;
            rz = fx;
            cosOuter = Math.cos(Math.toRadians(cone.outerDeg));
            cosInner = Math.cos(Math.toRadians(cone.innerDeg));
            cosHot = Math.cos(Math.toRadians(cone.hotDeg));
            hotBoost = cone.hotBoost;
            fullTo = cone.fullTo;
            reach = cone.reach;
            dipped = cone.dipped;
        }

        /** The beam's unit axis. */
        public double axisX() {
            return ax;
        }

        public double axisY() {
            return ay;
        }

        public double axisZ() {
            return az;
        }

        /**
         * Cone coverage at one surface point, facing-weighted, zero beyond
         * reach. A NaN normal counts as half facing.
         */
        public double at(double px, double py, double pz,
                double nx, double ny, double nz) {
            double dx = px - lx;
            double dy = py - ly;
            double dz = pz - lz;
            double distance2 = dx * dx + dy * dy + dz * dz;
            // The negated comparison also rejects NaN offsets. Points within 0.001 of the light
            // are dropped so the divisions by distance stay finite.
            if (!(distance2 > 1.0e-6) || distance2 > reach * reach) {
                return 0.0;
            }
            double distance = Math.sqrt(distance2);
            double cos = (dx * ax + dy * ay + dz * az) / distance;
            if (cos <= cosOuter) {
                return 0.0; // outside the walls
            }
            // A point facing away from the light gets nothing.
            double facing = Double.isNaN(nx)
                    ? 0.5
                    : Math.max(0.0, -(nx * dx + ny * dy + nz * dz) / distance);
            if (facing <= 0.0) {
                return 0.0;
            }
            // Dipped beams are cut above a pitch that starts just below the
            // horizon and rises with the sideways angle from forward.
            double dipFactor = 1.0;
            if (dipped && hasForward) {
                double forwardPitch = Math.toDegrees(Math.asin(
                        Math.max(-1.0, Math.min(1.0, dy / distance))));
                double horizontal = dx * fx + dz * fz;
                double side = dx * rx + dz * rz;
                // Example: straight ahead the budget is -1°, so light is full at pitch -1.5° and
                // gone at -0.5°. At 20° towards (rx, rz) it rises by 20 × tan 15° ≈ 5.36, to about
                // 4.36°. Negative sideways angles add nothing.
                double budget = -1.0
                        + Math.max(0.0, Math.toDegrees(Math.atan2(side, horizontal)))
                                * KICK_SLOPE;
                dipFactor = smoothstep(budget + 0.5, budget - 0.5, forwardPitch);
                if (dipFactor <= 0.0) {
                    return 0.0;
                }
            }
            // Blends the full rim with a tighter core. With hotBoost 0.3, a point inside hotDeg
            // gets 0.7 + 0.3 = 1, while one just inside innerDeg gets 0.7. The range term holds 1
            // to fullTo and falls smoothly to 0 at reach.
            double coneFactor = (1.0 - hotBoost) * smoothstep(cosOuter, cosInner, cos)
                    + hotBoost * smoothstep(cosInner, cosHot, cos);
            double rangeFactor = distance <= fullTo ? 1.0
                    : smoothstep(reach, fullTo, distance);
            return coneFactor * rangeFactor * facing * dipFactor;
        }
    }

    public static final double CUT_BELOW_HORIZON = 1.0;
    public static final double KICK_UP = 15.0;
    public static final double CUT_SOFT = 1.0;
    public static final double PLANT_INCIDENCE = 0.5;
    /** Rise of the dip's cut-off pitch per degree of sideways angle. */
    private static final double KICK_SLOPE = Math.tan(Math.toRadians(KICK_UP));

}
