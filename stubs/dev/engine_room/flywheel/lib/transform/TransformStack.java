// Stands in for Flywheel's dev.engine_room.flywheel.lib.transform.TransformStack.
package dev.engine_room.flywheel.lib.transform;

import com.mojang.blaze3d.vertex.PoseStack;

public interface TransformStack<Self extends TransformStack<Self>> extends Affine<Self> {

    Self pushPose();

    Self popPose();

    static PoseTransformStack of(PoseStack stack) {
        return new PoseTransformStack(stack);
    }
}
