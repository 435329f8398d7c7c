/*
 * Keeps an identity set of vehicle lamp block entities and, on each collect pass, turns every lit
 * one into light for the sink. For each lamp collect reads kind, glow and facing from the block
 * state and finds the lens position with lens. When the lamp sits on a sub-level, it feeds that
 * position, the world heading from heading and, for horizontal white lamps, the ground distance
 * from groundBelow into the lamp's HeadlightState before ticking it. It then works out the hail
 * aim and beam angles, stores them on the headlight, culls by distance from the sink's camera, and
 * emits a rotated headlight beam for white lamps or a point light for other kinds.
 */
package com.alsator.client.dynlight;

import com.alsator.dynlight.PointLight;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.vehiclelight.HailSequence;
import com.alsator.vehiclelight.HeadlightState;
import com.alsator.vehiclelight.LampShow;
import com.alsator.vehiclelight.VehicleLightBE;
import com.alsator.vehiclelight.VehicleLightBeams;
import com.alsator.vehiclelight.VehicleLightBlock;
import com.alsator.vehiclelight.VehicleLightGlow;
import com.alsator.vehiclelight.VehicleLightKind;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Tracks the loaded vehicle lamps: white lamps become aimed headlight beams, the other kinds point lights.
 */
final class VehicleLightLights {
    private VehicleLightLights() {}

    /** The loaded lamps; removed or foreign-level ones are dropped while collecting. */
    private static final Set<VehicleLightBE> ACTIVE = Collections.newSetFromMap(new IdentityHashMap<>());

    static void loaded(final BlockEntity blockEntity) {
        if (blockEntity instanceof VehicleLightBE kept) {
            ACTIVE.add(kept);
        }
    }

    static void unloaded(final BlockEntity blockEntity) {
        if (blockEntity instanceof VehicleLightBE kept) {
            ACTIVE.remove(kept);
        }
    }

    static void collect(final ClientLevel level, final LightSink sink) {
        // One sampling instant for every lamp.
        final long gameTime = level.getGameTime();

        final Iterator<VehicleLightBE> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            final VehicleLightBE light = iterator.next();
            // Removed lamps and lamps of another client level leave the set here; a lamp whose
            // level is not a ClientLevel is kept.
            if (light.isRemoved() || (light.getLevel() instanceof ClientLevel where && where != level)) {
                iterator.remove();
                continue;
            }
            final BlockState state = light.getBlockState();
            // A lamp whose block is not a VehicleLightBlock is skipped for this pass but stays in
            // the set.
            if (!(state.getBlock() instanceof VehicleLightBlock block)) {
                continue;
            }

            final VehicleLightKind kind = block.kind();
            final VehicleLightGlow glow = state.getValue(VehicleLightBlock.GLOW);
            final Direction facing = state.getValue(VehicleLightBlock.FACING);

            // Sub-level transform when the lamp sits on one, else plain world space.
            final Object subLevel = SableBridge.subLevelAccessOf(light);
            final Quaterniond orientation = subLevel == null ? null
                    : SableBridge.bodyOrientation(subLevel);
            final double[] pose = lens(light.getBlockPos(), facing, subLevel);

            // Horizontal white lamps follow the ground below them.
            final HeadlightState headlight = light.headlight();
            final boolean followingGround = kind == VehicleLightKind.WHITE
                    && Math.abs(facing.getStepY()) == 0;
            if (subLevel != null && pose != null) {
                // Headlight tracking runs only on a sub-level with a finite lens position; in
                // plain world space the resting tip is used further down instead of the tracked
                // height.
                headlight.travelled(pose[0], pose[1], pose[2]);
                headlight.heading(heading(facing, orientation));
                // The ground probe runs only when probeDue allows it, and groundBelow reports NaN
                // when nothing lies within eight blocks.
                if (followingGround && headlight.probeDue()) {
                    headlight.measured(groundBelow(level, pose[0], pose[1], pose[2]));
                }
                headlight.tick();
            }

            final HailSequence.Hail hail = light.hailing();
            // hailSeconds is NaN when the lamp has no hail, and both the cut check and the aim
            // choice below test for that.
            final double hailSeconds = hail == null
                    ? Double.NaN : hail.seconds(gameTime, 0.0F);

            // Moving too fast cuts a running hail.
            if (!Double.isNaN(hailSeconds) && headlight.speed() > 3.0) {
                headlight.cut(hail.start());
            }
            final boolean cut = hail != null && headlight.isCut(hail.start());

            // Every glow other than BRIGHT counts as DIM for the beam geometry.
            final VehicleLightGlow classGlow = glow == VehicleLightGlow.BRIGHT
                    ? VehicleLightGlow.BRIGHT : VehicleLightGlow.DIM;

            final double restingTip = VehicleLightBeams.restingTip(classGlow);
            final double tip = subLevel != null
                    ? VehicleLightBeams.tipFor(headlight.height(), classGlow) : restingTip;
            // A cut or absent hail keeps the beam LEVELLED; bend applies only to ground-following
            // lamps on a sub-level and is 0 otherwise.
            final HailSequence.Aim aim = !cut && !Double.isNaN(hailSeconds)
                    ? HailSequence.aim(hailSeconds) : HailSequence.Aim.LEVELLED;
            final double[] angles = VehicleLightBeams.angles(
                    restingTip, tip, aim, subLevel != null && followingGround ? headlight.bend() : 0.0);
            // The angles reach the headlight before the lit check, so they are updated even on
            // passes where the lamp emits nothing.
            headlight.aimed(angles[0], angles[1]);

            final LampShow.Lens lens = LampShow.lens(kind, glow, gameTime, 0.0F, hail, cut);
            // Non-white lamps emit only on a sub-level, and a null pose from a non-finite
            // transform also skips the lamp.
            if (!lens.lit()
                    || pose == null || (kind != VehicleLightKind.WHITE && subLevel == null)) {
                continue;
            }
            final double eyeX = pose[0] - sink.camera().x;
            final double eyeY = pose[1] - sink.camera().y;
            final double eyeZ = pose[2] - sink.camera().z;
            // Squared distances avoid a square root: with maxDistance 64, any lens more than 4096
            // squared units from the camera is dropped.
            if (eyeX * eyeX + eyeY * eyeY + eyeZ * eyeZ > sink.maxDistance() * sink.maxDistance()) {
                continue;
            }

            if (kind == VehicleLightKind.WHITE) {
                // The aim is computed in block-local axes from the facing and the two angles, then
                // rotated by the body orientation into world space.
                final double[] dir = VehicleLightBeams.aim(
                        facing.getStepX(), facing.getStepY(), facing.getStepZ(), angles[0], angles[1]);
                final Vector3d ray = new Vector3d(dir[0], dir[1], dir[2]);
                if (orientation != null) {
                    orientation.transform(ray);
                }
                if (ray.lengthSquared() > 1e-6) {
                    ray.normalize();
                }
                final VehicleLightGlow shown = lens.shown() == VehicleLightGlow.BRIGHT
                        ? VehicleLightGlow.BRIGHT : VehicleLightGlow.DIM;
                // pitched ties the argument 4 and the DrawnBeams publish together, so both happen
                // only for ground-following lamps while DrawnBeams is active.
                final boolean pitched = followingGround && DrawnBeams.isActive();
                sink.add(VehicleLightBeams.headlight(new double[]{
                        pose[0], pose[1], pose[2], ray.x, ray.y, ray.z}, shown,
                        pitched ? 4 : 0));

                if (pitched) {
                    DrawnBeams.publish(light, subLevel);
                }
            } else {
                final int emission = lens.emission(kind);
                if (emission > 0) {
                    sink.add(new PointLight(pose[0], pose[1], pose[2], emission));
                }
            }
        }
    }

    /**
     * The lens position in the world, offset along the facing from the block centre; null when the
     * sub-level transform gives no finite position.
     */
    private static double[] lens(final BlockPos pos, final Direction facing, final Object subLevel) {
        // The lens sits 0.3 along the facing from the block centre: block 10, 70, 5 facing east
        // gives 10.8, 70.5, 5.5.
        final double lx = pos.getX() + 0.5 + facing.getStepX() * 0.3;
        final double ly = pos.getY() + 0.5 + facing.getStepY() * 0.3;
        final double lz = pos.getZ() + 0.5 + facing.getStepZ() * 0.3;
        if (subLevel == null) {
            return new double[]{lx, ly, lz};
        }
        final Vector3d world = SableBridge.localToWorld(subLevel, new Vector3d(lx, ly, lz));
        return world != null && Double.isFinite(world.x) && Double.isFinite(world.y) && Double.isFinite(world.z)
                ? new double[]{world.x, world.y, world.z} : null;
    }

    /**
     * The facing's yaw in the world after the sub-level rotation; NaN when it points mostly up or down.
     */
    private static double heading(final Direction facing, final Quaterniond orientation) {
        final Vector3d dir = new Vector3d(
                facing.getStepX(), facing.getStepY(), facing.getStepZ());
        if (orientation != null) {
            orientation.transform(dir);
        }
        // Directions with an absolute y above 0.7 count as vertical; otherwise yaw is atan2 of x
        // and z, so south 0, 0, 1 gives 0 and north gives pi.
        if (Math.abs(dir.y) > 0.7) {
            return Double.NaN;
        }
        return Math.atan2(dir.x, dir.z);
    }

    /**
     * Distance from the given point down to the first collision or fluid surface within eight blocks;
     * NaN when nothing is found.
     */
    static double groundBelow(
            final BlockGetter level, final double x, final double y, final double z) {
        final BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        final int column = Mth.floor(x);
        final int row = Mth.floor(z);
        // Scans the column from the cell holding y down to the cell holding y minus 8: y 70.3
        // checks cells 70 down to 62, nine in all.
        for (int relief = Mth.floor(y); relief >= Mth.floor(y - 8.0);
                relief--) {
            cell.set(column, relief, row);
            final BlockState state = level.getBlockState(cell);
            // A cell's surface is the higher of its collision top and its fluid height;
            // NEGATIVE_INFINITY marks a cell with neither.
            double top = Double.NEGATIVE_INFINITY;
            final VoxelShape collision = state.getCollisionShape(level, cell);
            if (!collision.isEmpty()) {
                top = relief + collision.max(Direction.Axis.Y);
            }
            final FluidState fluid = state.getFluidState();
            if (!fluid.isEmpty()) {
                top = Math.max(top, relief + fluid.getHeight(level, cell));
            }
            // Only surfaces at or below the starting point count.
            if (top > Double.NEGATIVE_INFINITY && top <= y + 1e-6) {
                // With y 70.3, a full block in cell 70 has top 71 above y and is passed over,
                // while a full block in cell 69 gives 70.3 minus 70, which is 0.3.
                return y - top;
            }
        }
        return Double.NaN;
    }
}
