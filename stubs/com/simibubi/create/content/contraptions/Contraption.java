// Stands in for Create's com.simibubi.create.content.contraptions.Contraption.
package com.simibubi.create.content.contraptions;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public abstract class Contraption {

    public AbstractContraptionEntity entity;
    public BlockPos anchor;
    protected Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = new HashMap<>();
    protected Map<BlockPos, BlockEntity> presentBlockEntities = new HashMap<>();
    protected Map<BlockPos, CompoundTag> updateTags = new HashMap<>();
    protected MountedStorageManager storage = new MountedStorageManager();

    public Map<BlockPos, StructureTemplate.StructureBlockInfo> getBlocks() {
        return blocks;
    }

    public BlockEntity getBlockEntityClientSide(BlockPos localPos) {
        return presentBlockEntities.get(localPos);
    }

    public MountedStorageManager getStorage() {
        return storage;
    }

    public void invalidateClientContraptionStructure() {
    }

    public Level getContraptionWorld() {
        return entity == null ? null : entity.level();
    }
}
