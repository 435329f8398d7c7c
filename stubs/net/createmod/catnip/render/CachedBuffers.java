// Stands in for Catnip's net.createmod.catnip.render.CachedBuffers.
package net.createmod.catnip.render;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public final class CachedBuffers {

    private CachedBuffers() {
    }

    public static SuperByteBuffer block(BlockState state) {
        return new SuperByteBuffer();
    }

    public static SuperByteBuffer partial(PartialModel partial, BlockState state) {
        return new SuperByteBuffer();
    }

    public static SuperByteBuffer partialFacing(PartialModel partial, BlockState state) {
        return new SuperByteBuffer();
    }

    public static SuperByteBuffer partialFacing(PartialModel partial, BlockState state, Direction facing) {
        return new SuperByteBuffer().center().rotateToFace(facing).uncenter();
    }

    public static SuperByteBuffer partialFacingVertical(PartialModel partial, BlockState state, Direction facing) {
        return new SuperByteBuffer();
    }
}
