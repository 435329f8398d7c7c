// Stands in for NeoForge's net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.fluids.FluidType;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private static final Map<Item, IClientItemExtensions> ITEMS = new ConcurrentHashMap<>();
    private static final Map<Block, IClientBlockExtensions> BLOCKS = new ConcurrentHashMap<>();
    private static final Map<FluidType, IClientFluidTypeExtensions> FLUID_TYPES = new ConcurrentHashMap<>();

    public void registerItem(IClientItemExtensions extensions, ItemLike... items) {
        for (ItemLike item : items) {
            ITEMS.put(item.asItem(), extensions);
        }
    }

    public boolean isItemRegistered(Item item) {
        return ITEMS.containsKey(item);
    }

    public void registerBlock(IClientBlockExtensions extensions, Block... blocks) {
        for (Block block : blocks) {
            BLOCKS.put(block, extensions);
        }
    }

    public void registerFluidType(IClientFluidTypeExtensions extensions, FluidType... fluidTypes) {
        for (FluidType type : fluidTypes) {
            FLUID_TYPES.put(type, extensions);
        }
    }

    public static IClientItemExtensions itemExtensions(Item item) {
        return ITEMS.getOrDefault(item, IClientItemExtensions.DEFAULT);
    }

    public static IClientBlockExtensions blockExtensions(Block block) {
        return BLOCKS.getOrDefault(block, IClientBlockExtensions.DEFAULT);
    }

    public static IClientFluidTypeExtensions fluidTypeExtensions(FluidType type) {
        return type == null ? IClientFluidTypeExtensions.DEFAULT
                : FLUID_TYPES.getOrDefault(type, IClientFluidTypeExtensions.DEFAULT);
    }
}
