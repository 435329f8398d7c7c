// Stands in for Create's com.simibubi.create.foundation.blockEntity.CachedRenderBBBlockEntity.
package com.simibubi.create.foundation.blockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class CachedRenderBBBlockEntity extends SyncedBlockEntity {

    private AABB renderBoundingBox;

    public CachedRenderBBBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public AABB getRenderBoundingBox() {
        if (renderBoundingBox == null)
            renderBoundingBox = createRenderBoundingBox();
        return renderBoundingBox;
    }

    protected void invalidateRenderBoundingBox() {
        renderBoundingBox = null;
    }

    protected AABB createRenderBoundingBox() {
        return new AABB(getBlockPos());
    }
}
