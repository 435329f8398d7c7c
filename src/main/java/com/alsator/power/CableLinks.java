/*
 * Works out, from a cable face and a side direction, what that face connects to. Only the View is
 * used, so the rules run without a world. of checks the cases in a fixed order: straight, inner
 * corner, outer corner, then devices. continuations gathers the cells a cable reaches by straight
 * and outer-corner links. Colours are compared only on the straight and outer links.
 */
package com.alsator.power;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * The rules that join cable faces into a line, as pure adjacency math read through a {@link View}:
 * straight on to the next cell, around an inner corner in the same cell, around an outer corner to
 * the diagonal cell, or onto a device.
 */
public final class CableLinks {

    private CableLinks() {}

    /** What the cable on face {@code end} of a cell does toward the side {@code toward}. */
    public enum Link {
        /** No link: a different colour, another cable in the way, or nothing there. */
        NONE,
        /** A straight line to the same-colour face in the neighbouring cell. */
        FLAT,
        /** An inner corner: the same cell carries a cable on the {@code toward} face too. */
        CONCAVE,
        /** An outer corner, onto the same-colour face in the diagonal cell. */
        CONVEX,
        /** Onto a {@linkplain View#isDevice device} in the neighbouring cell. */
        DEVICE,
        /** Onto a device in the diagonal cell, reached around the outer corner through a free cell. */
        DEVICE_WRAP
    }

    /** The colour value that stands for no colour. */
    public static final int NO_COLOUR = -1;

    /** The world as the link rules see it. */
    public interface View {
        /** Whether {@code pos} holds a cable on {@code face}. */
        boolean hasCableFace(BlockPos pos, Direction face);

        boolean isCable(BlockPos pos);

        /** Whether {@code pos} holds a device reachable from {@code face}. */
        boolean isDevice(BlockPos pos, Direction face);

        boolean isFree(BlockPos pos);

        /** The colour of the cable at {@code pos}. */
        int colourAt(BlockPos pos);
    }

    /** Whether the cable at {@code pos} carries {@code colourAt}. */
    public static boolean sameCircuit(View view, int colourAt, BlockPos pos) {
        return view.colourAt(pos) == colourAt;
    }

    /**
     * What the cable on {@code end} of {@code pos} does toward {@code toward}. Straight first, then the
     * inner corner, then the outer one, then devices.
     */
    public static Link of(View view, BlockPos pos, Direction end, Direction toward) {
        // A side on the face's own axis (the face or its opposite) never links.
        if (toward.getAxis() == end.getAxis()) return Link.NONE;

        int colour = view.colourAt(pos);
        BlockPos side = pos.relative(toward);
        // A straight face in the neighbour is checked first. One of a different colour blocks the
        // other cases.
        if (view.hasCableFace(side, end))
            return sameCircuit(view, colour, side) ? Link.FLAT : Link.NONE;

        // No colour check here.
        if (view.hasCableFace(pos, toward)) return Link.CONCAVE;

        // across is the diagonal cell: one step toward, then one toward the face. For a DOWN face
        // at (0,5,0) going EAST, across is (1,4,0), and the check looks at its WEST face.
        BlockPos across = side.relative(end);
        if (view.hasCableFace(across, toward.getOpposite())) {
            return sameCircuit(view, colour, across) ? Link.CONVEX : Link.NONE;
        }
        // A cable in the side cell that has no matching face blocks devices behind it.
        if (view.isCable(side)) return Link.NONE;

        if (view.isDevice(side, toward.getOpposite())) return Link.DEVICE;

        // A device wrap needs the side cell free and the diagonal device reachable from the face
        // opposite end.
        return view.isFree(side) && view.isDevice(across, end.getOpposite())
                ? Link.DEVICE_WRAP : Link.NONE;
    }

    /** The cells {@code pos} links to by straight or outer-corner links, over every face and side. */
    public static List<BlockPos> continuations(View view, BlockPos pos) {
        List<BlockPos> ends = new ArrayList<>(4);
        for (Direction around : Direction.values()) {
            if (!view.hasCableFace(pos, around)) continue;

            for (Direction toward : Direction.values()) {
                BlockPos next = switch (of(view, pos, around, toward)) {
                    case FLAT -> pos.relative(toward);
                    case CONVEX -> pos.relative(toward).relative(around);
                    default -> null;
                };
                // A cell reached from several faces is listed once.
                if (next != null && !ends.contains(next)) ends.add(next);
            }
        }
        return ends;
    }

    /** Which face of an inner corner owns it: the one with the lower ordinal. */
    public static boolean ownsCorner(Direction arm, Direction around) {
        // Direction ordinals run DOWN, UP, NORTH, SOUTH, WEST, EAST, so ownsCorner(DOWN, EAST) is
        // true and ownsCorner(EAST, DOWN) is false. Exactly one face of each pair owns the corner.
        return arm.ordinal() < around.ordinal();
    }
}
