/*
 * Places a contactor's six studs and its collision shape in block space by mapping part-space
 * coordinates through ContactorFrame.toBlock for the block's facing and spin. The BlockState
 * overloads first extract facing and spin, answer null or -1 for anything that is not a contactor,
 * and then delegate to the Direction overloads. Picking compares squared distances from a point to
 * each turned stud anchor. Shapes are assembled once from the ContactorGeometry.SHAPE boxes and
 * cached per facing and effective spin.
 */
package com.alsator.contactor;

import com.alsator.block.ContactorBlock;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Contactor geometry in block coordinates: the stud anchors, their pick reach, their boxes and the
 * collision shape, turned to the block's facing and spin.
 */
public final class ContactorStuds {
    /**
     * The pick reach around a stud.
     */
    public static final double PICK_REACH = 0.125;

    private ContactorStuds() {
    }

    /**
     * The contactor block's facing, or null when the state is not one.
     */
    @Nullable
    public static Direction facingOf(@Nullable BlockState state) {
        // The instanceof check guards getValue, which throws on a state that lacks the FACING
        // property.
        return state != null && state.getBlock() instanceof ContactorBlock ? state.getValue(ContactorBlock.FACING)
                : null;
    }

    /**
     * The contactor block's spin, 0 for anything that is not one.
     */
    public static int spinOf(@Nullable BlockState state) {
        return state != null && state.getBlock() instanceof ContactorBlock ? ContactorBlock.spin(state) : 0;
    }

    /** Stud {@code stud}'s anchor in block coordinates. */
    public static Vec3 anchor(Direction facing, int spin, int stud) {
        double[] part = ContactorGeometry.studAnchor(stud);
        double[] block = ContactorFrame.toBlock(facing, spin, part[0], part[1], part[2]);
        return new Vec3(block[0], block[1], block[2]);
    }

    /** Stud {@code stud}'s anchor in block coordinates. Null for anything that is not a contactor or
     * a real stud. */
    @Nullable
    public static Vec3 anchor(@Nullable BlockState state, int stud) {
        Direction facing = facingOf(state);
        // Only stud indexes that ContactorLogic.isStud accepts get an anchor; the Direction
        // overload skips this check.
        if (facing == null || !ContactorLogic.isStud(stud)) return null;
        return anchor(facing, spinOf(state), stud);
    }

    /**
     * Stud {@code stud}'s box in block coordinates.
     */
    public static AABB box(Direction facing, int spin, int stud) {
        double[] anchor = ContactorGeometry.studAnchor(stud);
        // The box spans 0.72 either side of the anchor on the first two axes and 1.9 to 2.75 on
        // the third, all in part space before turning.
        return turned(facing, spin, anchor[0] - 0.72, anchor[1] - 0.72, 1.9,
                anchor[0] + 0.72, anchor[1] + 0.72, 2.75);
    }

    /**
     * The stud whose anchor lies within {@link #PICK_REACH} of {@code point}, nearest first, or -1.
     */
    public static int pick(Direction facing, int spin, Vec3 point) {
        int best = -1;
        // Starting from the squared reach (0.015625) means only anchors strictly closer than 0.125
        // qualify, and the strict comparison keeps the lower stud on an exact tie.
        double bestDist = PICK_REACH * PICK_REACH;
        for (int stud = 0; stud < 6; stud++) {
            double distance = anchor(facing, spin, stud).distanceToSqr(point);
            if (distance < bestDist) {
                bestDist = distance;
                best = stud;
            }
        }
        return best;
    }

    /**
     * The stud at {@code point}. Null states and anything that is not a contactor answer -1.
     */
    public static int pick(@Nullable BlockState state, Vec3 point) {
        Direction facing = facingOf(state);
        return facing == null ? -1 : pick(facing, spinOf(state), point);
    }

    /// Pre-rotated collision shapes, per facing, per quarter turn.
    private static final Map<Direction, VoxelShape[]> SHAPES = new EnumMap<>(Direction.class);

    /**
     * The collision shape for a contactor at {@code facing} and {@code spin}, built once per facing
     * and effective spin and cached.
     */
    public static synchronized VoxelShape shape(Direction facing, int spin) {
        // The cache slot is chosen by effective spin, so spins that effectiveSpin maps together
        // share one shape, and its result indexes a four-slot array.
        VoxelShape[] spins = SHAPES.computeIfAbsent(facing, face -> new VoxelShape[4]);
        spin = ContactorFrame.effectiveSpin(facing, spin);
        // synchronized keeps the lazily filled EnumMap and its arrays consistent across callers,
        // and optimize runs once on the union of boxes.
        if (spins[spin] == null) {
            VoxelShape shape = Shapes.empty();
            for (double[] p : ContactorGeometry.SHAPE) {
                AABB b = turned(facing, spin, p[0], p[1], p[2], p[3], p[4], p[5]);
                shape = Shapes.or(shape, Shapes.box(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ));
            }
            spins[spin] = shape.optimize();
        }
        return spins[spin];
    }

    /**
     * A part-space box turned to block space and re-wrapped over its corners.
     */
    static AABB turned(Direction facing, int spin, double ax, double ay, double az, double bx, double by,
                       double bz) {
        double[] a = ContactorFrame.toBlock(facing, spin, ax, ay, az);
        double[] b = ContactorFrame.toBlock(facing, spin, bx, by, bz);
        // Turning can swap which corner is smaller on each axis, so the box is rebuilt from
        // per-axis minimum and maximum.
        return new AABB(
                Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2]),
                Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2]));
    }
}
