/*
 * Works out which way a linked actuator pushes or swings, and returns a DeviceGeometry tagged with
 * how the answer was obtained. probe dispatches on category. Propellers and gyro bearings go
 * through the bridge's prop data, with the block's direction as a fallback. Control surfaces and
 * wheels read a Direction-valued facing property from the block state. Signal links return a
 * non-spatial result at once. A lookup that finds nothing returns unavailable geometry carrying a
 * reason for the player, rather than throwing.
 */
package com.alsator.vccmk3.hardware;

import com.alsator.flight.bridge.SableBridge;
import com.alsator.vccmk3.avionics.SensorSource;
import com.alsator.vccmk3.model.DeviceGeometry;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Probes a linked block's real-world geometry.
 *
 * <p>Direction resolution:
 * <ol>
 *   <li>Propellers and gyro bearings: {@link SableBridge#readProp} yields the bearing's live
 *       {@code thrustDirLocal}; if no prop data is available, the propeller block's direction
 *       is used instead.</li>
 *   <li>Control surfaces and wheel mounts: the block's {@code facing} property, read by name
 *       through the property API.</li>
 * </ol>
 *
 * <p>Every resolved result carries an {@link SensorSource origin}.
 */
public final class GeometryProbe {

    private GeometryProbe() {}

    /**
     * Probes {@code actuator}, whose card is of {@code category}. Missing inputs yield
     * {@link DeviceGeometry#UNKNOWN}.
     */
    public static DeviceGeometry probe(@Nullable Level level, @Nullable BlockPos actuator,
            @Nullable DeviceCategory category) {
        // Checked before the null guard, so a signal link reports non-spatial geometry even when
        // the level or position is missing.
        if (category == DeviceCategory.SIGNAL_LINK) {
            // A radio link produces no force — geometry is meaningless, not unknown.
            return DeviceGeometry.notSpatial();
        }
        if (level == null || actuator == null || category == null) {
            return DeviceGeometry.UNKNOWN;
        }
        return switch (category) {
            case PROPELLER, GYRO_BEARING -> probePropeller(level, actuator);
            case CONTROL_SURFACE -> probeSurface(level, actuator);
            case WHEEL -> probeWheel(level, actuator);
            // Never reached because of the early return, but a switch expression over an enum must
            // cover every constant to compile.
            case SIGNAL_LINK -> DeviceGeometry.notSpatial();
        };
    }

    private static DeviceGeometry probePropeller(Level level, BlockPos pos) {
        // A block on a moving contraption may have no world block entity, so resolve also asks the
        // bridge; null here means neither lookup found one.
        BlockEntity be = resolve(level, pos);
        if (be == null) {
            return DeviceGeometry.unavailable(
                    "The propeller bearing is not loaded, so its thrust direction is unknown.");
        }
        // Preferred: the live thrust direction reported by the bearing.
        SableBridge.PropData data = SableBridge.readProp(be);
        if (data == null) {
            // Fallback: the propeller block's own direction.
            Direction facing = SableBridge.propellerBlockDirection(be);
            if (facing != null) {
                // The facing's unit steps become the thrust vector; for example, UP gives (0, 1,
                // 0). This fallback is tagged DERIVED, not SENSOR like live data.
                return DeviceGeometry.pushing(new Vec3(
                        facing.getStepX(), facing.getStepY(), facing.getStepZ()), SensorSource.DERIVED);
            }
            return DeviceGeometry.unavailable("This block did not answer as a propeller.");
        }
        // Prop data can exist before the bearing has computed a direction, which is why the vector
        // itself is checked for null separately.
        Vector3d live = data.thrustDirLocal();
        if (live == null) {
            return DeviceGeometry.unavailable(
                    "The propeller bearing reports no thrust direction yet.");
        }
        return DeviceGeometry.pushing(new Vec3(live.x, live.y, live.z), SensorSource.SENSOR);
    }

    private static DeviceGeometry probeSurface(Level level, BlockPos pos) {
        Direction out = facingOf(level.getBlockState(pos));
        if (out == null) {
            return DeviceGeometry.unavailable(
                    "This bearing has no facing, so its hinge axis cannot be determined.");
        }
        // The command sign follows the facing's axis direction.
        int sign = out.getAxisDirection() == Direction.AxisDirection.POSITIVE
                ? 1 : -1;
        // The sign is +1 for a facing along a positive axis and -1 otherwise. For example, WEST
        // steps (-1, 0, 0) and gets -1, so the sign matches the vector's direction.
        return DeviceGeometry.swinging(new Vec3(out.getStepX(), out.getStepY(), out.getStepZ()),
                sign, SensorSource.DERIVED);
    }

    private static DeviceGeometry probeWheel(Level level, BlockPos pos) {
        // The mount's facing is reported as derived guidance, with the command sign left positive.
        Direction axis = facingOf(level.getBlockState(pos));
        if (axis == null) {
            return DeviceGeometry.unavailable(
                    "This wheel mount has no facing, so its axle cannot be determined.");
        }
        // Unlike a surface, a wheel's sign stays 1 whatever its facing, so a west-facing mount
        // yields the vector (-1, 0, 0) with sign 1.
        return DeviceGeometry.swinging(new Vec3(axis.getStepX(), axis.getStepY(), axis.getStepZ()),
                1, SensorSource.DERIVED);
    }

    /** The block's {@code facing} property as a real {@link Direction}, or {@code null}. */
    @Nullable
    private static Direction facingOf(@Nullable BlockState state) {
        if (state == null) {
            return null;
        }
        // Looking the property up by name lets any block whose state definition has a facing
        // property work, without depending on a particular block class.
        Property<?> prop = state.getBlock().getStateDefinition().getProperty("facing");
        if (!(prop instanceof EnumProperty<?> enumProp)) {
            return null;
        }
        // Only accept a facing property whose values are Directions.
        if (!Direction.class.isAssignableFrom(enumProp.getValueClass())) {
            return null;
        }
        return state.getValue(enumProp) instanceof Direction dir ? dir : null;
    }

    @Nullable
    private static BlockEntity resolve(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be != null) {
            return be;
        }
        // Runtime and linkage errors from the bridge lookup both become null, so a missing or
        // failing contraption lookup never escapes the probe.
        try {
            return SableBridge.getBlockEntityOnContraption(level, pos);
        } catch (RuntimeException | LinkageError ex) {
            return null;
        }
    }
}
