/*
 * Maps points and directions from the contactor's model, measured in sixteenths of a block, into a
 * block oriented by a facing and a spin. Points go through spun, which turns them about the block
 * centre in quarter turns, and then through MountedPart.toBlockSpace for the facing. Directions
 * push a unit step through the same two maps and match the resulting offset to a Direction.
 * spinFor and effectiveSpin choose the spin, which matters only for up and down facings.
 */
package com.alsator.contactor;

import com.alsator.block.MountedPart;

import net.minecraft.core.Direction;

/**
 * Conversion between the contactor's model space and the block's frame, for a facing and a spin
 * in quarter turns.
 */
public final class ContactorFrame {

    private ContactorFrame() {}

    // ── the timeline ─────────────────────────────────────────────────────────────

    /**
     * A model-space point (in sixteenths) carried into the block's frame. Model x is mirrored,
     * and model y is passed as the spun frame's third (top) axis and model z as its second.
     */
    public static double[] toBlock(Direction facing, int spin,
            double x, double y, double z) {
        // Dividing by 16 gives block units; e.g. model (4.5, 14.45, 2.65) enters spun as (0.71875,
        // 0.165625, 0.903125).
        double[] base = spun(spin, (16 - x) / 16.0, z / 16.0, y / 16.0);
        return MountedPart.toBlockSpace(facing, base[0], base[1], base[2]);
    }

    /**
     * A point turned by {@code spin} quarter turns about the block centre; the first and third
     * coordinates rotate, the second passes through unchanged.
     */
    static double[] spun(int spin, double x, double y, double z) {
        // Working relative to the centre keeps (0.5, 0.5) fixed under every turn.
        double dx = x - 0.5, dz = z - 0.5;
        // floorMod folds negative or large spins into 0..3, so −1 behaves as 3.
        for (int i = 0; i < Math.floorMod(spin, 4); i++) {
            double t = dz;
            // Each pass maps (dx, dz) to (dz, −dx); e.g. the point x=1, z=0.5, offset (0.5, 0),
            // becomes (0, −0.5), which is x=0.5, z=0.
            dz = -dx;
            dx = t;
        }
        return new double[] { dx + 0.5, y, dz + 0.5 };
    }

    // ── the block's own faces ────────────────────────────────────────────────────

    /**
     * The world direction of a unit step in the spun frame, found by differencing the block-space
     * images of the centre and the centre offset by ({@code dx}, {@code dy}, {@code dz}).
     */
    static Direction direction(Direction facing, int spin, int dx, int dy, int dz) {
        // Subtracting the centre's image leaves only the offset the unit step produced.
        double[] a = MountedPart.toBlockSpace(facing, 0.5, 0.5, 0.5);
        double[] base = spun(spin, 0.5 + dx, 0.5 + dy, 0.5 + dz);
        double[] b = MountedPart.toBlockSpace(facing, base[0], base[1], base[2]);
        // Rounding absorbs floating-point error before the exact match against each Direction's
        // step.
        int sx = (int) Math.round(b[0] - a[0]);
        int sy = (int) Math.round(b[1] - a[1]);
        int sz = (int) Math.round(b[2] - a[2]);
        for (Direction d : Direction.values())
            if (d.getStepX() == sx && d.getStepY() == sy && d.getStepZ() == sz) return d;
        throw new IllegalStateException("no axis for " + facing + " turned " + spin);
    }

    /** The world direction of the piece's left side. */
    public static Direction leftOf(Direction facing, int spin) {
        // Steps along the spun frame's first axis; toBlock fills that axis with 16 − x, so this is
        // the direction in which model x falls.
        return direction(facing, spin, 1, 0, 0);
    }

    public static Direction rightOf(Direction facing, int spin) {
        return leftOf(facing, spin).getOpposite();
    }

    /** The world direction of the top of the piece. */
    public static Direction topOf(Direction facing, int spin) {
        // Steps along the spun frame's third axis, which toBlock fills from model y.
        return direction(facing, spin, 0, 0, 1);
    }

    // ── spin ─────────────────────────────────────────────────────────────────────

    /**
     * For an up/down facing, the first spin whose top points toward {@code side} ({@code side}
     * itself when facing up, its opposite when facing down). Walls and vertical sides give 0.
     */
    public static int spinFor(Direction facing, Direction side) {
        if (facing.getAxis() != Direction.Axis.Y || side.getAxis() == Direction.Axis.Y) return 0;
        Direction up = facing == Direction.UP ? side : side.getOpposite();
        // Spins are tried in order and the first match wins; if none matches, the result falls
        // back to 0.
        for (int spin = 0; spin < 4; spin++)
            if (topOf(facing, spin) == up) return spin;
        return 0;
    }

    /** Spin only applies to up/down facings; walls always use 0. */
    public static int effectiveSpin(Direction facing, int spin) {
        // Normalized to 0..3; e.g. 5 becomes 1 and −1 becomes 3.
        return facing.getAxis() == Direction.Axis.Y ? Math.floorMod(spin, 4) : 0;
    }
}
