/*
 * Names the seven points where a connector can attach on a block face, the centre or one of six
 * directions, each serialised by a lowercase name. offset turns an anchor into a 5/16-block shift
 * on one axis, and inPlaneOf drops anchors that point along a face's normal. forSupport picks an
 * anchor from where a supporting shape's bounds sit off-centre.
 */
package com.alsator.block;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Where a connector attaches on a face: CENTER, or shifted 5px toward one side.
 */
public enum ConnectorAnchor implements StringRepresentable {
    CENTER("center", null),
    DOWN("down", Direction.DOWN),
    UP("up", Direction.UP),
    NORTH("north", Direction.NORTH),
    SOUTH("south", Direction.SOUTH),
    WEST("west", Direction.WEST),
    EAST("east", Direction.EAST);

    /** 5 pixels of the 16px face. */
    public static final double SHIFT_PX = 5.0;

    /**
     * Returned by getSerializedName.
     */
    private final String name;
    /** The direction to the anchored side, null for CENTER. */
    @Nullable
    private final Direction direction;

    ConnectorAnchor(String name, @Nullable Direction direction) {
        this.name = name;
        this.direction = direction;
    }

    @Override
    public String getSerializedName() {
        return this.name;
    }

    @Nullable
    public Direction direction() {
        return this.direction;
    }

    /** This anchor's offset along {@code side}; 0 unless it anchors that axis. */
    public double offset(Direction.Axis side) {
        // Only the anchor's own axis gets a shift. For example, EAST on X gives +0.3125 blocks,
        // WEST gives -0.3125, and EAST on Z gives 0.
        if (this.direction == null || this.direction.getAxis() != side) return 0.0;
        double sign = this.direction.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0 : -1.0;
        return sign * (SHIFT_PX / 16.0);
    }

    /** Keeps the anchor only if its side lies in the plane of {@code plane}; otherwise CENTER. */
    public static ConnectorAnchor inPlaneOf(Direction plane, ConnectorAnchor anchor) {
        // An anchor lies in a face's plane when its axis differs from the normal's: UP on a NORTH
        // face is kept, while SOUTH falls back to CENTER.
        return anchor.direction != null && anchor.direction.getAxis() != plane.getAxis() ? anchor : CENTER;
    }

    /**
     * The anchor toward the side the support shape's centre is most offset to, across the axes
     * other than {@code side}'s; CENTER if the shape is empty or centred.
     */
    public static ConnectorAnchor forSupport(Direction side, VoxelShape support) {
        // An empty shape has no bounds to measure.
        if (support.isEmpty()) return CENTER;
        AABB box = support.bounds();
        Direction best = null;
        double bestDistance = 0.0;
        for (Direction.Axis axis : Direction.Axis.values()) {
            if (axis == side.getAxis()) continue;
            // The bounds' centre minus the block centre, in blocks; a box spanning x 0 to 0.25
            // gives -0.375.
            double offset = (box.min(axis) + box.max(axis)) / 2.0 - 0.5;
            if (Math.abs(offset) <= 0.1) continue; // within 1.6px: effectively centred
            // Strictly larger wins, so on a tie the earlier axis (X, then Y, then Z) is kept;
            // bestDistance is signed but compared by magnitude.
            if (Math.abs(offset) > Math.abs(bestDistance)) {
                bestDistance = offset;
                // With side UP and that box, X wins and best becomes WEST.
                best = Direction.fromAxisAndDirection(axis,
                        offset < 0 ? Direction.AxisDirection.NEGATIVE : Direction.AxisDirection.POSITIVE);
            }
        }
        // When best is null, the first value, CENTER, matches because its direction is null.
        for (ConnectorAnchor anchor : values()) {
            if (anchor.direction == best) return anchor;
        }
        return CENTER;
    }
}
