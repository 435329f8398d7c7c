// Stands in for Create's com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity.
package com.simibubi.create.content.logistics.vault;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.ItemStackHandler;

public class ItemVaultBlockEntity extends SmartBlockEntity {

    protected BlockPos controller;
    protected int width = 1;
    protected int height = 1;
    /** Twenty slots for each block of the vault. */
    protected ItemStackHandler inventory = new ItemStackHandler(20) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    public ItemVaultBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Every block of a vault hands out its controller's inventory. */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, AllBlockEntityTypes.ITEM_VAULT.get(), (vault, side) -> {
            ItemVaultBlockEntity controller = vault.getControllerBE();
            return controller == null ? null : controller.inventory;
        });
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("Inventory", inventory.serializeNBT(registries));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        inventory.deserializeNBT(registries, tag.getCompound("Inventory"));
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public boolean isController() {
        return controller == null || controller.equals(worldPosition);
    }

    public ItemVaultBlockEntity getControllerBE() {
        if (isController())
            return this;
        if (level == null)
            return null;
        BlockEntity blockEntity = level.getBlockEntity(controller);
        return blockEntity instanceof ItemVaultBlockEntity vault ? vault : null;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
