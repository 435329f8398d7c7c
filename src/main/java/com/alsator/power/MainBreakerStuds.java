/*
 * Places the main breaker's two studs and its selector in block space so that a hit can be
 * resolved to one of them. Positions are written as if the breaker faced north, then turned to the
 * real facing by MountedPart.toBlockSpace. The BlockState overloads get the facing from facingOf
 * and return null, false or -1 for anything that is not a breaker. Hit tests compare distance to a
 * part's centre rather than using the boxes.
 */
package com.alsator.power;

import com.alsator.block.MainBreakerBlock;
import com.alsator.block.MountedPart;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Geometry of the main breaker's two studs and its selector, authored facing north and rotated into
 * block space through {@link MountedPart#toBlockSpace}.
 */
public final class MainBreakerStuds {
    private MainBreakerStuds() {}

    /**
     * Selector centre and half-extents in north-facing space; Y0 and Y1 bound its box, and
     * SELECTOR_Y is their midpoint, which the hit test measures from.
     */
    private static final double SELECTOR_X = 0.725;
    private static final double SELECTOR_Y = 0.37187;
    private static final double SELECTOR_Z = 0.275;
    private static final double SELECTOR_HALF_X = 0.06875;
    private static final double SELECTOR_HALF_Z = 0.05625;
    private static final double SELECTOR_Y0 = 0.325;
    private static final double SELECTOR_Y1 = 0.41875;

    /** The two studs; {@link #byIndex} maps an index back to one. */
    public enum Stud {
        /**
         * index() is the ordinal, so INPUT is 0 and OUTPUT is 1; reordering these would change
         * every index that byIndex and otherStud hand back.
         */
        INPUT, OUTPUT;

        /**
         * key is lower-case and label is upper-case; the two are kept separate.
         */
        public String key() { return this == INPUT ? "input" : "output"; }
        public int index() { return ordinal(); }

        /** The stud's own name, for display. */
        public String label() { return this == INPUT ? "INPUT" : "OUTPUT"; }

        public Stud other() { return this == INPUT ? OUTPUT : INPUT; }
    }

    /**
     * Must equal the number of Stud constants, because isStudIndex guards the values() lookup in
     * byIndex.
     */
    public static final int COUNT = 2;

    public static boolean isStudIndex(int stud) {
        return stud >= 0 && stud < COUNT;
    }

    /** The index of the other stud, or {@code -1} if {@code stud} is not a stud index. */
    public static int otherStud(int stud) {
        // For example, 0 gives 1, 1 gives 0, and 5 gives -1.
        Stud found = byIndex(stud);
        return found == null ? -1 : found.other().index();
    }

    @Nullable
    public static Stud byIndex(int stud) {
        // The range check keeps out-of-range indices from throwing and turns them into null.
        return isStudIndex(stud) ? Stud.values()[stud] : null;
    }

    // ===== AUTHORED SPACE =============================================================

    /** The breaker's facing, or {@code null} if the state is not a breaker. */
    @Nullable
    public static Direction facingOf(@Nullable BlockState state) {
        // Any non-breaker state, or a null one, gives null, so the state overloads never read
        // FACING from a block that lacks it.
        return state != null && state.getBlock() instanceof MainBreakerBlock
                ? state.getValue(MainBreakerBlock.FACING) : null;
    }

    /** The stud's centre {@code {x, y, z}}, authored facing north. */
    private static double[] authored(Stud stud) {
        // The two studs mirror each other across x = 0.5 (0.2875 + 0.7125 = 1) and share the same
        // height and depth.
        double x = stud == Stud.INPUT ? 0.2875 : 0.7125;
        return new double[] {x, 0.48438, 0.7125};
    }

    /** The stud's centre in block space for a breaker facing {@code facing}. */
    public static Vec3 anchor(Direction facing, Stud stud) {
        double[] a = authored(stud);
        double[] p = MountedPart.toBlockSpace(facing, a[0], a[1], a[2]);
        return new Vec3(p[0], p[1], p[2]);
    }

    @Nullable
    public static Vec3 anchor(@Nullable BlockState state, Stud stud) {
        Direction facing = facingOf(state);
        return facing == null ? null : anchor(facing, stud);
    }

    /** The stud's box in block space. */
    public static AABB box(Direction facing, Stud stud) {
        double[] a = authored(stud);
        // The box is 0.13376 wide on both horizontal axes around the stud centre and runs from
        // 0.44375 to 0.5125 in height.
        double half = 0.06688;
        double[] lo = MountedPart.toBlockSpace(facing, a[0] - half, 0.44375, a[2] - half);
        double[] hi = MountedPart.toBlockSpace(facing, a[0] + half, 0.5125, a[2] + half);
        // Min and max rebuild a well-formed box in case the rotation reverses an axis, so that the
        // low corner is no longer the smaller one.
        return new AABB(
                Math.min(lo[0], hi[0]), Math.min(lo[1], hi[1]), Math.min(lo[2], hi[2]),
                Math.max(lo[0], hi[0]), Math.max(lo[1], hi[1]), Math.max(lo[2], hi[2]));
    }

    @Nullable
    public static AABB box(@Nullable BlockState state, Stud stud) {
        Direction facing = facingOf(state);
        return facing == null ? null : box(facing, stud);
    }

    /**
     * Which stud was hit, or {@code null} for any miss. Nearest wins, within 0.11 of the stud's
     * centre.
     */
    @Nullable
    public static Stud pick(@Nullable Direction facing, Vec3 blockSpaceHit) {
        if (facing == null) return null;
        Stud best = null;
        // Starting from 0.11 squared means a hit more than 0.11 from both centres leaves best
        // null. The centres are 0.425 apart, so at most one stud can be in range.
        double bestSq = 0.11 * 0.11;
        for (Stud stud : Stud.values()) {
            double sq = anchor(facing, stud).distanceToSqr(blockSpaceHit);
            if (sq < bestSq) { bestSq = sq; best = stud; }
        }
        return best;
    }

    @Nullable
    public static Stud pick(@Nullable BlockState state, Vec3 blockSpaceHit) {
        return pick(facingOf(state), blockSpaceHit);
    }

    // ===== THE SELECTOR ===============================================================

    /** Selector centre {@code (x, y, z)} in block space for a breaker facing {@code facing}. */
    public static Vec3 selectorAnchor(Direction facing) {
        double[] p = MountedPart.toBlockSpace(facing, SELECTOR_X, SELECTOR_Y, SELECTOR_Z);
        return new Vec3(p[0], p[1], p[2]);
    }

    /** The selector's box in block space, rotated onto the breaker's facing. */
    public static AABB selectorBox(Direction facing) {
        double[] lo = MountedPart.toBlockSpace(facing,
                SELECTOR_X - SELECTOR_HALF_X, SELECTOR_Y0, SELECTOR_Z - SELECTOR_HALF_Z);
        double[] hi = MountedPart.toBlockSpace(facing,
                SELECTOR_X + SELECTOR_HALF_X, SELECTOR_Y1, SELECTOR_Z + SELECTOR_HALF_Z);
        return new AABB(
                Math.min(lo[0], hi[0]), Math.min(lo[1], hi[1]), Math.min(lo[2], hi[2]),
                Math.max(lo[0], hi[0]), Math.max(lo[1], hi[1]), Math.max(lo[2], hi[2]));
    }

    /** Whether the hit lies within 0.16 of the selector's centre. */
    public static boolean isOnSelector(@Nullable Direction facing, Vec3 blockSpaceHit) {
        // In north-facing space the selector box's corners lie about 0.10 from its centre, so the
        // 0.16 radius reaches past the box.
        return facing != null && selectorAnchor(facing).distanceToSqr(blockSpaceHit) < 0.16 * 0.16;
    }

    public static boolean isOnSelector(@Nullable BlockState state, Vec3 blockSpaceHit) {
        return isOnSelector(facingOf(state), blockSpaceHit);
    }

    /** The stud index for a hit, or {@code -1} on a miss. */
    public static int pickIndex(@Nullable Direction facing, double hx, double hy, double hz) {
        // Raw coordinates are wrapped in a Vec3 and a miss becomes -1, matching the index form
        // used by otherStud.
        Stud stud = pick(facing, new Vec3(hx, hy, hz));
        return stud == null ? -1 : stud.index();
    }
}
