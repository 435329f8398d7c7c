// Stands in for NeoForge's net.neoforged.neoforge.capabilities.BlockCapability.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> extends BaseCapability<T, C> {
    private final Map<Block, List<IBlockCapabilityProvider<T, C>>> blockProviders = new HashMap<>();
    private final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> blockEntityProviders = new HashMap<>();

    private BlockCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        super(name, typeClass, contextClass);
    }

    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return new BlockCapability<>(name, typeClass, contextClass);
    }

    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    public static <T> BlockCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, void.class);
    }

    void addBlock(Block block, IBlockCapabilityProvider<T, C> provider) {
        blockProviders.computeIfAbsent(block, key -> new ArrayList<>()).add(provider);
    }

    void addBlockEntity(BlockEntityType<?> type, ICapabilityProvider<BlockEntity, C, T> provider) {
        blockEntityProviders.computeIfAbsent(type, key -> new ArrayList<>()).add(provider);
    }

    public boolean isRegistered(Block block) {
        return blockProviders.containsKey(block);
    }

    public boolean isRegistered(BlockEntityType<?> type) {
        return blockEntityProviders.containsKey(type);
    }

    public int providerCount() {
        int count = 0;
        for (List<?> list : blockProviders.values()) {
            count += list.size();
        }
        for (List<?> list : blockEntityProviders.values()) {
            count += list.size();
        }
        return count;
    }

    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        if (state == null) {
            state = level.getBlockState(pos);
        }
        if (blockEntity == null && state.hasBlockEntity()) {
            blockEntity = level.getBlockEntity(pos);
        }
        List<IBlockCapabilityProvider<T, C>> forBlock = blockProviders.get(state.getBlock());
        if (forBlock != null) {
            for (IBlockCapabilityProvider<T, C> provider : forBlock) {
                T found = provider.getCapability(level, pos, state, blockEntity, context);
                if (found != null) {
                    return found;
                }
            }
        }
        if (blockEntity != null) {
            List<ICapabilityProvider<BlockEntity, C, T>> forType = blockEntityProviders.get(blockEntity.getType());
            if (forType != null) {
                for (ICapabilityProvider<BlockEntity, C, T> provider : forType) {
                    T found = provider.getCapability(blockEntity, context);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }
}
