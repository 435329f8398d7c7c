// Stands in for NeoForge's net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    private final List<String> registered = new ArrayList<>();

    /** NeoForge's and Create's own listeners register theirs first; the list names only what the mods after them add. */
    public RegisterCapabilitiesEvent() {
        CapabilityHooks.registerVanillaProviders(this);
        ItemVaultBlockEntity.registerCapabilities(this);
        registered.clear();
    }

    @SuppressWarnings("unchecked")
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability,
            BlockEntityType<BE> blockEntityType, ICapabilityProvider<? super BE, C, T> provider) {
        ICapabilityProvider<BE, C, T> typed = (ICapabilityProvider<BE, C, T>) provider;
        capability.addBlockEntity(blockEntityType, (blockEntity, context) -> typed.getCapability((BE) blockEntity, context));
        registered.add(capability.name() + " <- block entity " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntityType));
    }

    public <T, C> void registerBlock(BlockCapability<T, C> capability, IBlockCapabilityProvider<T, C> provider,
            Block... blocks) {
        for (Block block : blocks) {
            capability.addBlock(block, provider);
            registered.add(capability.name() + " <- block " + BuiltInRegistries.BLOCK.getKey(block));
        }
    }

    public <T, C> void registerItem(ItemCapability<T, C> capability, ICapabilityProvider<ItemStack, C, T> provider,
            ItemLike... items) {
        for (ItemLike item : items) {
            capability.add(item.asItem(), provider);
            registered.add(capability.name() + " <- item " + BuiltInRegistries.ITEM.getKey(item.asItem()));
        }
    }

    @SuppressWarnings("unchecked")
    public <T, C, E extends Entity> void registerEntity(EntityCapability<T, C> capability, EntityType<E> entityType,
            ICapabilityProvider<? super E, C, T> provider) {
        ICapabilityProvider<E, C, T> typed = (ICapabilityProvider<E, C, T>) provider;
        capability.add(entityType, (entity, context) -> typed.getCapability((E) entity, context));
        registered.add(capability.name() + " <- entity " + BuiltInRegistries.ENTITY_TYPE.getKey(entityType));
    }

    public boolean isBlockRegistered(BlockCapability<?, ?> capability, Block block) {
        return capability.isRegistered(block);
    }

    public boolean isItemRegistered(ItemCapability<?, ?> capability, ItemLike item) {
        return capability.isRegistered(item.asItem());
    }

    public List<String> getRegistered() {
        return Collections.unmodifiableList(registered);
    }
}
