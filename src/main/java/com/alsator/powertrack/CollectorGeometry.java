/*
 * Works out where a current collector's shoe sits relative to its car: which horizontal axis it
 * trails along, which way it trails from the nearest bogey, and where it slides across the track
 * and rests on a rail. Bogey positions are scanned from the contraption's blocks on first use and
 * kept in a synchronized weak map keyed by contraption, so trailSign and centreOffset share one
 * scan per contraption. The direction helpers turn a local axis and sign into world vectors
 * through the movement context's rotation. place flattens the forward and side vectors, hands them
 * to ShoeSlide, then samples rail heights through rest at the slid position.
 */
package com.alsator.powertrack;

import com.alsator.powertrack.core.CollectorPose;
import com.alsator.powertrack.core.RailLayout;
import com.alsator.powertrack.core.ShoeSlide;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.entity.CarriageContraption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

/**
 * The collector's {@link MovementContext}-facing geometry, shared by its movement behaviour and
 * its renderer.
 */
public final class CollectorGeometry {
    /** Bogey positions per contraption, scanned once and cached. */
    private static final Map<Contraption, List<BlockPos>> BOGIES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private CollectorGeometry() {}

    /** The block's own horizontal axis, or {@code Z} where the state has none. */
    public static Direction.Axis beamAxis(BlockState state) {
        // Any state without HORIZONTAL_AXIS falls back to Z.
        return state.hasProperty(BlockStateProperties.HORIZONTAL_AXIS)
                ? state.getValue(BlockStateProperties.HORIZONTAL_AXIS)
                : Direction.Axis.Z;
    }

    /**
     * On a {@link CarriageContraption} with an assembly direction, that direction's axis decides;
     * everywhere else the beam's own axis does.
     */
    public static Direction.Axis gearAxis(@Nullable Contraption contraption, BlockState state) {
        // A carriage whose assembly direction is still null falls through to the beam's own axis.
        if (contraption instanceof CarriageContraption carriage && carriage.getAssemblyDirection() != null) {
            return carriage.getAssemblyDirection().getAxis();
        }
        return beamAxis(state);
    }

    /** Across the beam: where the trail sits and the side-slide runs. */
    public static Direction.Axis across(Direction.Axis axis) {
        // Same mapping as other: X gives Z, and both Z and Y give X.
        return other(axis);
    }

    /** The block's offset across the given axis from the nearest bogey. */
    public static double centreOffset(@Nullable Contraption contraption, BlockPos pos, Direction.Axis axis) {
        // Without a contraption there is nothing to measure from, so the block counts as centred.
        if (contraption == null) {
            return 0;
        }
        // The bogey list is computed on the first call for this contraption and reused on every
        // later call, by this method and by trailSign.
        List<BlockPos> bogies = BOGIES.computeIfAbsent(contraption, CollectorGeometry::scanBogies);
        if (bogies.isEmpty()) {
            return 0; // no bogeys to measure from
        }
        Direction.Axis perp = other(axis);
        BlockPos nearest = bogies.get(0);
        // Nearest is by horizontal Manhattan distance, and ties keep the bogey found first.
        // Example with axis Z, so perp X, and pos x=3, z=5: a bogey at (0, 0) scores 5+3=8 and one
        // at (8, 0) scores 3+3=6, so the second wins.
        int best = Integer.MAX_VALUE;
        for (BlockPos b : bogies) {
            int d = Math.abs(b.get(axis) - pos.get(axis)) + Math.abs(b.get(perp) - pos.get(perp));
            if (d < best) {
                best = d;
                nearest = b;
            }
        }
        // The result is the signed difference on the perpendicular axis, positive on the
        // higher-coordinate side. In the example above it is 3-0=3.
        return pos.get(perp) - nearest.get(perp);
    }

    /**
     * Returns +1 when the block sits at or beyond its nearest bogey along the axis, and -1 when it
     * sits before it. A null contraption or one with no bogeys gives +1.
     */
    public static int trailSign(Contraption contraption, BlockPos pos, Direction.Axis axis) {
        if (contraption == null) {
            return 1;
        }
        List<BlockPos> bogies = BOGIES.computeIfAbsent(contraption, CollectorGeometry::scanBogies);
        if (bogies.isEmpty()) {
            return 1;
        }
        int along = pos.get(axis);
        int best = Integer.MAX_VALUE;
        int bestAlong = 0;
        for (BlockPos b : bogies) {
            // The metric and the tie rule match centreOffset, so both methods pick the same bogey.
            // Example: along=5 and the nearest bogey is at along=8, so the sign is -1.
            int d = Math.abs(b.get(axis) - along) + Math.abs(b.get(other(axis)) - pos.get(other(axis)));
            if (d < best) {
                best = d;
                bestAlong = b.get(axis);
            }
        }
        // Level with the nearest bogey counts as ahead.
        return along >= bestAlong ? 1 : -1;
    }

    /**
     * Maps X to Z and every other axis to X.
     */
    private static Direction.Axis other(Direction.Axis axis) {
        return axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
    }

    /**
     * Collects the contraption-local positions of every bogey block. The order of the blocks map
     * decides which bogey wins a distance tie.
     */
    private static List<BlockPos> scanBogies(Contraption contraption) {
        List<BlockPos> out = new ArrayList<>();
        for (StructureTemplate.StructureBlockInfo info : contraption.getBlocks().values()) {
            if (info.state().getBlock() instanceof AbstractBogeyBlock) {
                out.add(info.pos());
            }
        }
        return out;
    }

    /** A unit step along the given axis in the car's frame, signed by the trail. */
    public static Vec3 trailLocal(Direction.Axis axis, int trailSign) {
        // A unit vector along X or Z, scaled only by the sign of ±1.
        return axis == Direction.Axis.X ? new Vec3(trailSign, 0, 0) : new Vec3(0, 0, trailSign);
    }

    /** The shoe's own offset in the car's frame: the trail times its reach along the axis. */
    public static Vec3 shoeLocalOffset(Direction.Axis axis, int trailSign, double reachBlocks) {
        // The reach is first converted by CollectorPose.shoeOffsetBlocks and then signed by the
        // trail.
        double reach = trailSign * CollectorPose.shoeOffsetBlocks(reachBlocks);
        return axis == Direction.Axis.X ? new Vec3(reach, 0, 0) : new Vec3(0, 0, reach);
    }

    /**
     * Returns null until the context has both a position and a rotation; after that the local
     * trail vector is rotated into world space.
     */
    public static Vec3 trailDirection(MovementContext context) {
        if (context.position == null || context.rotation == null) {
            return null;
        }
        Direction.Axis axis = gearAxis(context.contraption, context.state);
        int sign = trailSign(context.contraption, context.localPos, axis);
        return context.rotation.apply(trailLocal(axis, sign));
    }

    public static Vec3 sideDirection(MovementContext context) {
        if (context.position == null || context.rotation == null) {
            return null;
        }
        // The side vector always uses sign +1, whichever way the shoe trails.
        return context.rotation.apply(trailLocal(other(gearAxis(context.contraption, context.state)), 1));
    }

    /**
     * Where the shoe slides to across the track and how it rests on the rail there: on a car
     * the slide is bounded by the car's floor, otherwise it slides freely.
     */
    public static Placement place(ShoeSlide.Locator truth, Vec3 bodyAt, Vec3 forward, Vec3 relativeSide,
            double floorWorldY, boolean disc) {
        // The body position goes in as an array, while forward and side are reduced to normalized
        // horizontal (x, z) pairs for ShoeSlide.
        double[] at = {bodyAt.x, bodyAt.y, bodyAt.z};
        double[] fwd = flat(forward);
        double[] side = flat(relativeSide);
        // disc selects onCar, where the slide is bounded by floorWorldY; otherwise the slide is
        // free. Both use SHOE_REACH.
        ShoeSlide.Result result = disc
                ? ShoeSlide.onCar(truth, at, fwd, side, floorWorldY, SHOE_REACH)
                : ShoeSlide.free(truth, at, fwd, side, SHOE_REACH);
        // The slide moves the body only horizontally, along the flattened side vector: side[0] is
        // its x and side[1] its z.
        Vec3 slid = bodyAt.add(side[0] * result.slide(), 0, side[1] * result.slide());

        // The rest is measured from the slid position along forward, against a base of half a
        // block below the unslid body. Each probe takes the nearest rail hit and yields its top Y
        // only when the hit is in contact, and NaN otherwise.
        CollectorPose.Rest rest = rest(slid, forward, bodyAt.y - 0.5,
                p -> {
                    RailLayout.Hit hit = truth.nearest(p.x, p.y, p.z, 0.28125, 1, 2);
                    return hit != null && hit.contact() ? hit.railTopY() : Double.NaN;
                });
        return new Placement(result.slide(), slid, rest, result.hit());
    }

    /** One frame's slide, slid position, rest and rail hit for the shoe. */
    public record Placement(double slide, Vec3 slid, CollectorPose.Rest rest, @Nullable RailLayout.Hit target) {}

    /**
     * Normalizes the horizontal part of the vector. A vector with almost no horizontal length,
     * such as a vertical one, falls back to +Z, which is (0, 1).
     */
    private static double[] flat(Vec3 v) {
        double l = Math.hypot(v.x, v.z);
        return l < 1e-9 ? new double[] { 0, 1 } : new double[] { v.x / l, v.z / l };
    }

    /** The shoe's world position: the reach for the given angle, out along the trail direction. */
    public static Vec3 shoeAt(Vec3 bogie, Vec3 trailDir, double reachBlocks) {
        // The reach is converted by shoeOffsetBlocks and then laid out along trailDir, so trailDir
        // is expected to have unit length.
        return bogie.add(trailDir.scale(CollectorPose.shoeOffsetBlocks(reachBlocks)));
    }

    /**
     * The shoe's rest on the rail, with rail heights reported in pixels (16 per block) above
     * {@code restYWorld}; NaN where no rail is in contact.
     */
    public static CollectorPose.Rest rest(Vec3 bodyAt, Vec3 trailDir, double restYWorld,
            ToDoubleFunction<Vec3> truthRailY) {
        // For each sample px that CollectorPose.rest asks for, this probes the point px times
        // trailDir from bodyAt. It reports the rail's height above restYWorld in pixels. Example:
        // a rail top at 64.25 with restYWorld at 64.0 gives 4.0, and a NaN rail passes through
        // unchanged.
        return CollectorPose.rest(px -> {
            Vec3 p = bodyAt.add(trailDir.scale(px));
            double rail = truthRailY.applyAsDouble(p);
            return Double.isNaN(rail) ? Double.NaN : (rail - restYWorld) * 16.0;
        });
    }

    /** The shoe's reach, in blocks, at its angle on the rail. */
    public static final double SHOE_REACH =
            CollectorPose.shoeOffsetBlocks(CollectorPose.angleOnRail(5.6));
}
