/*
 * Tests whether a position lies inside a vertical cylinder around a speaker. The vertical offset
 * is checked against halfHeight, and the squared horizontal distance against range squared. The
 * overloads take the range from a SpeakerKind or the position from an entity.
 */
package com.alsator.pa;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/**
 * Cylindrical hearing-zone checks for speakers, working on positions only.
 */
public final class PaAudioZone {
    private PaAudioZone() {}

    /** True when {@code target} sits inside the hearing cylinder of {@code center}. */
    public static boolean covers(BlockPos center, BlockPos target, int range, int halfHeight) {
        int dy = target.getY() - center.getY();
        // The band is inclusive, so an offset of exactly halfHeight still counts.
        if (dy > halfHeight || dy < -halfHeight) return false;
        long dx = target.getX() - center.getX();
        long dz = target.getZ() - center.getZ();
        // Longs keep the squares from overflowing int; e.g. range 16, dx 10, dz 12 gives 244 <=
        // 256, which is covered.
        return dx * dx + dz * dz <= (long) range * range;
    }

    /** Same, for a known speaker class. */
    public static boolean covers(BlockPos center, BlockPos target, SpeakerKind kind) {
        return covers(center, target, kind.range(), kind.halfHeight());
    }

    /** Same, for an entity's block position. */
    public static boolean covers(BlockPos center, Entity listener, int range, int halfHeight) {
        return covers(center, listener.blockPosition(), range, halfHeight);
    }
}
