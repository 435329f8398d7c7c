/*
 * Pure range arithmetic for signal antennas. Each tier multiplies a base range or radius, never
 * going below the base, and TRT is cut back by NETHER_COMPRESSION when starting in the Nether.
 * Across dimensions canReach applies an Overworld–Nether bridge test; within one dimension it
 * applies a squared-distance test.
 */
package com.alsator.antenna;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class AntennaRange {
    /**
     * Factor applied to the TRT range when the origin is in the Nether.
     */
    public static final double NETHER_COMPRESSION = 0.125D;

    private AntennaRange() {
    }

    /**
     * Scales by the tier multiplier, floored at baseRange. A null tier counts as NONE, and
     * fromDimension only affects TRT. E.g. base 16 with TRT at 32 gives 512, or max(16, 64) = 64
     * when fromDimension is true.
     */
    public static double localRange(double baseRange, AntennaTier tier, boolean fromDimension) {
        AntennaTier resolvedTier = tier == null ? AntennaTier.NONE : tier;
        double range = Math.max(baseRange, baseRange * resolvedTier.getRangeMultiplier());
        if (resolvedTier == AntennaTier.TRT && fromDimension) {
            range = Math.max(baseRange, range * NETHER_COMPRESSION);
        }
        return range;
    }

    public static boolean withinRangeSq(double distanceSq, double baseRange, AntennaTier fromTier, boolean fromDimension) {
        // A base range of zero or less means no limit, which canReach relies on when called
        // without a base range.
        if (baseRange <= 0.0D) {
            return true;
        }
        double range = localRange(baseRange, fromTier, fromDimension);
        return distanceSq <= range * range;
    }

    /**
     * samePair carries the caller's own pair check; the tier must also be cross-dimensional.
     */
    public static boolean crossDimEligible(AntennaTier tier, boolean samePair) {
        return tier != null && tier.isCrossDimensional() && samePair;
    }

    /**
     * Integer version of the scaling, e.g. radius 8 with an ADVANCED multiplier of 12 gives 96.
     */
    public static int scale(int baseRadius, AntennaTier antennaTier) {
        return Math.max(baseRadius, baseRadius * (antennaTier == null ? AntennaTier.NONE : antennaTier).getRangeMultiplier());
    }

    public static double directRange(double baseRange, AntennaTier antennaTier) {
        return localRange(baseRange, antennaTier, false);
    }

    public static double directRange(ResourceKey<Level> dimension, double baseRange, AntennaTier antennaTier) {
        return localRange(baseRange, antennaTier, isNether(dimension));
    }

    /**
     * Clamps the scaled radius to maxRadius but never below baseRadius. E.g. 8 with TRT at 32
     * gives 256, capped to 128 by a max of 128; a max under the base yields the base.
     */
    public static int cappedScanRadius(int baseRadius, AntennaTier antennaTier, int maxRadius) {
        return Math.max(baseRadius, Math.min(maxRadius, scale(baseRadius, antennaTier)));
    }

    public static boolean canReach(ServerLevel fromLevel, BlockPos from,
                                   ServerLevel toLevel, BlockPos to,
                                   AntennaTier antennaTier) {
        return canReach(fromLevel, from, toLevel, to, antennaTier, 0.0D);
    }

    public static boolean canReach(ServerLevel fromLevel, BlockPos from,
                                   ServerLevel toLevel, BlockPos to,
                                   AntennaTier antennaTier,
                                   double baseRange) {
        if (fromLevel == null || from == null || toLevel == null || to == null) {
            return false;
        }
        AntennaTier resolvedTier = antennaTier == null ? AntennaTier.NONE : antennaTier;
        if (!fromLevel.dimension().equals(toLevel.dimension())) {
            // Across dimensions distance is irrelevant. Only a cross-dimensional tier between the
            // Overworld and the Nether, with the target chunk loaded, can reach.
            return crossDimEligible(resolvedTier, isOverworldNetherPair(fromLevel.dimension(), toLevel.dimension()))
                    && isChunkLoaded(toLevel, to);
        }
        // Squared distance between the block coordinates, compressed for TRT when the origin is
        // the Nether.
        double dx = from.getX() - to.getX();
        double dy = from.getY() - to.getY();
        double dz = from.getZ() - to.getZ();
        return withinRangeSq(dx * dx + dy * dy + dz * dz, baseRange, resolvedTier, isNether(fromLevel.dimension()));
    }

    public static boolean isChunkLoaded(ServerLevel level, BlockPos pos) {
        return level != null && pos != null && level.isLoaded(pos);
    }

    public static boolean isOverworldNetherPair(ResourceKey<Level> fromDimension, ResourceKey<Level> toDimension) {
        return fromDimension != null && toDimension != null && isOverworldNetherPair(fromDimension.location(), toDimension.location());
    }

    /**
     * The check is order-independent: Overworld to Nether and Nether to Overworld both count. Any
     * other pair, including a dimension with itself, is false.
     */
    public static boolean isOverworldNetherPair(ResourceLocation fromDimension, ResourceLocation toDimension) {
        if (fromDimension == null || toDimension == null) {
            return false;
        }
        ResourceLocation overworld = Level.OVERWORLD.location();
        ResourceLocation nether = Level.NETHER.location();
        return (overworld.equals(fromDimension) && nether.equals(toDimension))
            || (nether.equals(fromDimension) && overworld.equals(toDimension));
    }

    public static boolean isNether(ResourceKey<Level> dimension) {
        return dimension != null && Level.NETHER.equals(dimension);
    }
}
