/*
 * Describes one beam light as immutable data: a position, a unit aim axis, a level that holds and
 * then fades to a far level, and a floor-pool radius that grows with distance. Callers go through
 * from() and Builder, which fills the two fade distances from the reach at build time. The
 * canonical constructor then normalises and clamps everything, and the distance queries delegate
 * to BeamShape.
 */
package com.alsator.dynlight;

import net.minecraft.world.phys.Vec3;

/**
 * A directional light: a beam from {@code (x, y, z)} along
 * {@code (dx, dy, dz)} with a hold-then-fade level profile and a floor pool
 * that widens with distance.
 */
public record BeamLight(
        double x, double y, double z,
        double dx, double dy, double dz,
        int level, double reach, double fullDistance, double fadeDistance,
        int farLevel,
        double baseRadius, double spread, double maxRadius,
        int spill) implements Light {

    /**
     * Clamping keeps levels in 0..15, farLevel at or under level and fadeDistance at or beyond
     * fullDistance, which is the ordering BeamShape.levelAt works with. A zero or non-finite axis
     * is stored as all zeros rather than rejected.
     */
    public BeamLight {
        // The axis is a direction; store it unit so every consumer can trust
        // the length without recomputing.
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        boolean unit = len > 1e-9 && Double.isFinite(len);
        dx = unit ? dx / len : 0.0;
        dy = unit ? dy / len : 0.0;
        dz = unit ? dz / len : 0.0;
        level = clampLevel(level);
        reach = Math.max(0.0, reach);
        fullDistance = Math.max(0.0, fullDistance);
        fadeDistance = Math.max(fullDistance, fadeDistance);
        farLevel = Math.min(level, clampLevel(farLevel));
        baseRadius = Math.max(0.0, baseRadius);
        spread = Math.max(0.0, spread);
        maxRadius = Math.max(0.0, maxRadius);
        spill = clampLevel(spill);
    }

    @Override
    public boolean isValid() {
        // An all-zero axis marks a direction that could not be normalised, so such a beam reports
        // itself invalid.
        return Light.super.isValid() && (dx != 0.0 || dy != 0.0 || dz != 0.0);
    }

    /**
     * Example with the builder's defaults (level 12, reach 24, full 12, fade 24, far level 2):
     * distance 6 gives 12, distance 18 is halfway through the fade and gives 7, and anything past
     * 24 gives 0.
     */
    public int levelAt(double distance) {
        return BeamShape.levelAt(distance, level, fullDistance, fadeDistance, farLevel, reach);
    }

    /** The floor pool's radius at a floor distance from the lamp. */
    public double poolRadiusAt(double floorDistance) {
        // Example with the default pool: 0.5 + 0.15 × 10 = 2.0 at distance 10, reaching the 4.0
        // cap at about 23.3.
        return BeamShape.poolRadius(floorDistance, baseRadius, spread, maxRadius);
    }

    /**
     * Start a beam at a muzzle with its aim direction; size it with the
     * returned {@link Builder} — {@code build()} defaults the full distance
     * to half the reach and the fade distance to the reach.
     */
    public static Builder from(Vec3 muzzle, Vec3 aim) {
        return new Builder(muzzle.x, muzzle.y, muzzle.z, aim.x, aim.y, aim.z);
    }

    /** {@link #from(Vec3, Vec3)} with raw coordinates. */
    public static Builder from(double x, double y, double z,
                               double dx, double dy, double dz) {
        return new Builder(x, y, z, dx, dy, dz);
    }

    private static int clampLevel(int level) {
        return Math.max(0, Math.min(15, level));
    }

    /** Beam builder. */
    public static final class Builder {
        private final double x, y, z, dx, dy, dz;
        private int level = 12;
        private double reach = 24.0;
        /**
         * NaN means not set, so build() derives the defaults from whatever reach is current,
         * regardless of call order. An explicit NaN passed to fullTo or fadeTo also falls back to
         * the default.
         */
        private double fullDistance = Double.NaN;
        private double fadeDistance = Double.NaN;
        private int farLevel = 2;
        private double baseRadius = 0.5;
        private double spread = 0.15;
        private double maxRadius = 4.0;
        private int spill;

        private Builder(double x, double y, double z, double dx, double dy, double dz) {
            this.x = x; this.y = y; this.z = z;
            this.dx = dx; this.dy = dy; this.dz = dz;
        }

        public Builder level(int level) {
            this.level = level; return this;
        }

        public Builder reach(double reach) {
            this.reach = reach; return this;
        }

        /** The distance the full level holds to; defaults to half the reach. */
        public Builder fullTo(double fullDistance) {
            this.fullDistance = fullDistance; return this;
        }

        /** Where the fade ends and the level held after it; the distance
         *  defaults to the reach. */
        public Builder fadeTo(double fadeDistance, int farLevel) {
            this.fadeDistance = fadeDistance;
            this.farLevel = farLevel;
            return this;
        }

        /** The floor pool's radius: starting size, growth per block of floor
         *  distance, and the cap. */
        public Builder pool(double baseRadius, double spread, double maxRadius) {
            this.baseRadius = baseRadius;
            this.spread = spread;
            this.maxRadius = maxRadius;
            return this;
        }

        /** The spill level. */
        public Builder spill(int spill) {
            this.spill = spill; return this;
        }

        public BeamLight build() {
            // Example: reach(30) alone yields a full distance of 15 and a fade distance of 30.
            double full = Double.isNaN(fullDistance) ? reach * 0.5 : fullDistance;
            double lit = Double.isNaN(fadeDistance) ? reach : fadeDistance;
            return new BeamLight(x, y, z, dx, dy, dz,
                    level, reach, full, lit, farLevel,
                    baseRadius, spread, maxRadius, spill);
        }
    }
}
