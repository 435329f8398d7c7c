// Stands in for Create's com.simibubi.create.content.kinetics.base.RotatingInstance.
package com.simibubi.create.content.kinetics.base;

import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.lib.instance.ColoredLitInstance;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class RotatingInstance extends ColoredLitInstance<RotatingInstance> {

    public final Quaternionf rotation = new Quaternionf();
    public float x;
    public float y;
    public float z;
    public float rotationalSpeed;
    public float rotationOffset;
    public final Vector3f rotationAxis = new Vector3f(0, 1, 0);

    public RotatingInstance(InstanceType<? extends RotatingInstance> type) {
        super(type);
    }

    public RotatingInstance setup(KineticBlockEntity blockEntity) {
        Direction.Axis axis = blockEntity.getBlockState().getBlock() instanceof IRotate rotate
                ? rotate.getRotationAxis(blockEntity.getBlockState()) : Direction.Axis.Y;
        return setup(blockEntity, axis, blockEntity.getSpeed());
    }

    public RotatingInstance setup(KineticBlockEntity blockEntity, float speed) {
        Direction.Axis axis = blockEntity.getBlockState().getBlock() instanceof IRotate rotate
                ? rotate.getRotationAxis(blockEntity.getBlockState()) : Direction.Axis.Y;
        return setup(blockEntity, axis, speed);
    }

    public RotatingInstance setup(KineticBlockEntity blockEntity, Direction.Axis axis, float speed) {
        Direction positive = Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE);
        rotationAxis.set(positive.getStepX(), positive.getStepY(), positive.getStepZ());
        rotationalSpeed = speed;
        return this;
    }

    public RotatingInstance rotateToFace(Direction from, Direction to) {
        Vector3f start = new Vector3f(from.getStepX(), from.getStepY(), from.getStepZ());
        Vector3f end = new Vector3f(to.getStepX(), to.getStepY(), to.getStepZ());
        rotation.rotationTo(start, end);
        return this;
    }

    public RotatingInstance setPosition(Vec3i pos) {
        return setPosition(pos.getX(), pos.getY(), pos.getZ());
    }

    public RotatingInstance setPosition(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public RotatingInstance setRotationalSpeed(float rotationalSpeed) {
        this.rotationalSpeed = rotationalSpeed;
        return this;
    }
}
