/*
 * Block entity for a placed helmet that holds one immutable `HelmetVisor` value and replaces it on
 * every change. Server-side interactions flick the visor or cycle its theme, then mark the entity
 * changed, push an update to clients and play a sound. The visor moves between the item stack and
 * the block through data components, and between disk and client through the visor codec. The
 * stroke tick is zeroed whenever it crosses to or from an item.
 */
package com.alsator.driverhelmet;

import com.alsator.registry.ModDataComponents;
import com.alsator.registry.ModSounds;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class DriverHelmetBE extends BlockEntity implements IHaveGoggleInformation {

    private HelmetVisor visor = HelmetVisor.DEFAULT;

    public DriverHelmetBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean isOpen() {
        return visor.open();
    }

    public long strokeTick() {
        return visor.strokeTick();
    }

    /**
     * Server only, returns false on the client. `VisorModes.acceptsFlick` compares the last stroke
     * tick with the current game time and can refuse the flick. The new visor is stored before the
     * sound is chosen, so the sound matches the new open state. Returns true only when the visor
     * actually changed.
     */
    public boolean flick() {
        Level level = getLevel();
        if (level == null || level.isClientSide) {
            return false;
        }
        long tick = level.getGameTime();
        if (!VisorModes.acceptsFlick(visor.strokeTick(), tick)) {
            return false;
        }
        visor = visor.flicked(tick);
        sync(level);
        level.playSound(null, worldPosition, (visor.open() ? ModSounds.DRIVER_HELMET_VISOR_OPEN : ModSounds.DRIVER_HELMET_VISOR_CLOSE).get(), SoundSource.BLOCKS, 0.8f, 1.0f);
        return true;
    }

    public void nextTheme() {
        Level level = getLevel();
        if (level == null || level.isClientSide) {
            return;
        }
        visor = visor.nextTheme();
        BlockState state = getBlockState();
        // Mirrors the theme index into the block state so the model can follow it. Flag 3 also
        // notifies neighbours. The index must lie within LIVERY's 0 to theme-count-minus-1 range
        // for setValue to accept it.
        if (state.hasProperty(DriverHelmetBlock.LIVERY)) {
            level.setBlock(worldPosition, state.setValue(DriverHelmetBlock.LIVERY, visor.theme()), 3);
        }
        sync(level);
        level.playSound(null, worldPosition, ModSounds.DRIVER_HELMET_THEME.get(), SoundSource.BLOCKS, 0.6f, 1.0f);
    }

    /**
     * setChanged marks the entity for saving, and sendBlockUpdated makes the client request
     * getUpdatePacket, which carries the full visor through getUpdateTag.
     */
    private void sync(Level level) {
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput input) {
        super.applyImplicitComponents(input);
        HelmetVisor fromStack = input.getOrDefault(ModDataComponents.HELMET_VISOR.get(), HelmetVisor.DEFAULT);
        // The stroke tick from the stack is dropped, so a freshly placed helmet starts with no
        // stroke timing.
        visor = new HelmetVisor(fromStack.open(), 0L, fromStack.nightVision(), fromStack.theme(), fromStack.odometer());
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder into) {
        super.collectImplicitComponents(into);
        into.set(ModDataComponents.HELMET_VISOR.get(), new HelmetVisor(visor.open(), 0L, visor.nightVision(), visor.theme(), visor.odometer()));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookupProvider) {
        super.saveAdditional(tag, lookupProvider);
        // If encoding fails the "Helmet" key is simply not written, and loading then takes the
        // fallback branch.
        HelmetVisor.CODEC.encodeStart(NbtOps.INSTANCE, visor).result().ifPresent(encoded -> tag.put("Helmet", encoded));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookupProvider) {
        super.loadAdditional(tag, lookupProvider);
        if (tag.contains("Helmet")) {
            // A tag that cannot be parsed falls back to DEFAULT rather than throwing.
            visor = HelmetVisor.CODEC.parse(NbtOps.INSTANCE, tag.get("Helmet")).result().orElse(HelmetVisor.DEFAULT);
        } else {
            // Older saves stored only the open flag and stroke tick.
            visor = new HelmetVisor(tag.getBoolean("Open"), tag.getLong("Stroke"), false, 0, 0.0);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved data, not just metadata, so the client receives the visor state
        // used by the renderer and tooltip.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(Component.literal("    ").append(Component.translatable("block.create_stats.driver_helmet")).withStyle(ChatFormatting.WHITE));
        tooltip.add(Component.literal("    ").append(DriverHelmetItem.themeLine(visor)).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("    ").append(DriverHelmetItem.odometerLine(visor)).withStyle(ChatFormatting.GRAY));
        return true;
    }
}
