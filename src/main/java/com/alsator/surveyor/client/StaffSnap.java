/*
 * Moves a point onto a target picked by the session's snap mode: left as is, centred in its block
 * column, centred across the road beneath it, or onto a nearby node of a cached pathway. apply
 * dispatches on SurveyorClientOptions.snap(); road measures each side with run, and lines scans
 * PathwayClientCache. Nothing is stored here, so the result depends only on the arguments, the
 * option and the cache at the call.
 */
package com.alsator.surveyor.client;

import com.alsator.surveyor.core.PathNode;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/**
 * The staff's snapping: moves a point according to the current
 * {@link SurveyorClientOptions.Snap} mode.
 */
public final class StaffSnap {

    /** How far the magnet reaches for another pathway's node. */
    static final double LINE_REACH = 1.5;
    /** How far the road analysis walks each way. */
    static final double ROAD_REACH = 8.0;
    /** The walk's step, finer than a block. */
    static final double ROAD_STEP = 0.5;

    private StaffSnap() {}

    /**
     * The point a node is laid onto under the current snap mode.
     *
     * @param level     needed for road snapping; may be null
     * @param point     the point to snap
     * @param direction the gesture's direction, used by road snapping
     * @param pathway   the pathway being edited, so a grab never magnetises to itself
     * @param node      the node being grabbed, so a grab never magnetises to the node
     */
    public static Vec3 apply(@Nullable Level level, Vec3 point, Vec3 direction,
                             @Nullable UUID pathway, int node) {
        return switch (SurveyorClientOptions.snap()) {
            case OFF -> point;
            // Centres x and z in their block and keeps the height; for example x 3.7 becomes 3.5
            // and x -0.2 becomes -0.5, because floor rounds down.
            case GRID -> new Vec3(Math.floor(point.x) + 0.5, point.y, Math.floor(point.z) + 0.5);
            case ROAD -> level == null ? point : road(level, point, direction);
            case LINES -> lines(point, pathway, node);
        };
    }

    /**
     * The nearest node of any cached pathway within {@link #LINE_REACH} horizontally and
     * two blocks vertically, taking that node's position; the point itself if none.
     */
    static Vec3 lines(Vec3 point, @Nullable UUID pathway, int node) {
        Vec3 best = point;
        // The reach shrinks to each accepted distance, so a later node must be at least as close
        // to win; on a tie the later node replaces the earlier one.
        double reach = LINE_REACH;
        for (PathwayClientCache.Entry entry : PathwayClientCache.all()) {
            boolean sameLine = entry.pathway.id().equals(pathway);
            for (PathNode other : entry.pathway.nodes()) {
                // Skips only the grabbed node of the edited pathway; with a null pathway id no
                // entry matches, so nothing is skipped.
                if (sameLine && other.id() == node) continue;
                double horizontal = Math.hypot(other.x() - point.x, other.z() - point.z);
                if (horizontal > reach || Math.abs(other.y() - point.y) > 2.0) continue;
                reach = horizontal;
                best = new Vec3(other.x(), other.y(), other.z());
            }
        }
        return best;
    }

    /**
     * The point to lay a node at on a road. Measures how far the block under the cursor
     * runs each way perpendicular to the direction, and returns the cursor shifted to
     * the middle of that span.
     */
    static Vec3 road(Level level, Vec3 point, Vec3 direction) {
        double dx = direction.x, dz = direction.z;
        double length = Math.hypot(dx, dz);
        // A vertical or zero direction has no horizontal heading to be perpendicular to.
        if (length < 1.0e-6) return point;
        // Turns the unit heading a quarter turn; heading (1, 0, 0) gives (px, pz) = (0, 1), so the
        // right side is +z.
        double px = -dz / length, pz = dx / length;

        // Samples just below the point so a cursor on a block's top face finds that block, not the
        // air above it.
        BlockPos under = BlockPos.containing(point.x, point.y - 0.05, point.z);
        Block road = level.getBlockState(under).getBlock();
        // No road here at all: nothing to snap to.
        if (level.getBlockState(under).isAir()) return point;

        double left = run(level, point, under.getY(), road, -px, -pz);
        double right = run(level, point, under.getY(), road, px, pz);

        // Neither run found an edge within reach: leave the point alone.
        if (left >= ROAD_REACH && right >= ROAD_REACH) return point;

        // Half the difference moves the cursor to the middle of the span.
        double shift = (right - left) / 2;
        // For example, left 1.75 and right 3.75 give a shift of 1.0, one block to the right; a
        // side capped at 8.0 still counts, so left 0.75 and right 8.0 give 3.625.
        return new Vec3(point.x + px * shift, point.y, point.z + pz * shift);
    }

    /**
     * How far the same block runs from the cursor toward one side. Each step checks the
     * block's own layer and one layer above and below.
     */
    private static double run(Level level, Vec3 from, int layer, Block road, double sx, double sz) {
        // Samples every half block; checking one layer below and above keeps a one-block slope
        // counted as the same road.
        for (double d = ROAD_STEP; d <= ROAD_REACH; d += ROAD_STEP) {
            int x = (int) Math.floor(from.x + sx * d);
            int z = (int) Math.floor(from.z + sz * d);
            boolean onRoad = false;
            for (int dy = -1; dy <= 1 && !onRoad; dy++) {
                onRoad = level.getBlockState(new BlockPos(x, layer + dy, z)).is(road);
            }
            // Puts the edge halfway between the last matching sample and this one; a miss at the
            // first step, 0.5, gives 0.25.
            if (!onRoad) return d - 0.25;
        }
        return ROAD_REACH;
    }

}
