// Stands in for Flywheel's dev.engine_room.flywheel.lib.instance.TransformedInstance.
package dev.engine_room.flywheel.lib.instance;

import org.joml.Matrix4f;
import org.joml.Quaternionfc;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.lib.transform.Affine;

public class TransformedInstance extends ColoredLitInstance<TransformedInstance> implements Affine<TransformedInstance> {

    public final Matrix4f pose = new Matrix4f();

    public TransformedInstance(InstanceType<? extends TransformedInstance> type) {
        super(type);
    }

    public TransformedInstance setTransform(PoseStack stack) {
        pose.set(stack.last().pose());
        return this;
    }

    public TransformedInstance setTransform(Matrix4f matrix) {
        pose.set(matrix);
        return this;
    }

    public TransformedInstance setIdentityTransform() {
        pose.identity();
        return this;
    }

    public TransformedInstance setZeroTransform() {
        pose.zero();
        return this;
    }

    @Override
    public TransformedInstance translate(float x, float y, float z) {
        pose.translate(x, y, z);
        return this;
    }

    @Override
    public TransformedInstance rotate(Quaternionfc quaternion) {
        pose.rotate(quaternion);
        return this;
    }

    @Override
    public TransformedInstance scale(float x, float y, float z) {
        pose.scale(x, y, z);
        return this;
    }
}
