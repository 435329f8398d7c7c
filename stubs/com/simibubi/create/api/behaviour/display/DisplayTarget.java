// Stands in for Create's com.simibubi.create.api.behaviour.display.DisplayTarget.
package com.simibubi.create.api.behaviour.display;

import com.simibubi.create.api.registry.CreateBuiltInRegistries;
import com.simibubi.create.api.registry.SimpleRegistry;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.AABB;

public abstract class DisplayTarget {

    public static final SimpleRegistry<Block, DisplayTarget> BY_BLOCK = SimpleRegistry.create();
    public static final SimpleRegistry<BlockEntityType<?>, DisplayTarget> BY_BLOCK_ENTITY = SimpleRegistry.create();

    public abstract void acceptText(int line, List<MutableComponent> text, DisplayLinkContext context);

    public abstract DisplayTargetStats provideStats(DisplayLinkContext context);

    public void reset(DisplayLinkContext context) {
    }

    public AABB getMultiblockBounds(LevelAccessor level, BlockPos pos) {
        return new AABB(pos);
    }

    public static DisplayTarget get(LevelAccessor level, BlockPos pos) {
        DisplayTarget byBlock = BY_BLOCK.get(level.getBlockState(pos).getBlock());
        if (byBlock != null)
            return byBlock;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity == null ? null : BY_BLOCK_ENTITY.get(blockEntity.getType());
    }

    public static DisplayTarget get(ResourceLocation id) {
        return id == null ? null : CreateBuiltInRegistries.DISPLAY_TARGET.get(id);
    }
}
