/*
 * Holds one placed helmet's goggle state on the server and mirrors it to clients and to the item
 * form. Changes happen only server-side through flick and nextTone. Each replaces the immutable
 * goggles value, marks the entity changed, sends a block update so clients receive the update tag,
 * and plays a sound. The state is saved to NBT under "Goggles" and moved to and from the item
 * stack as a data component, with the stroke tick cleared on both item paths.
 */
package com.alsator.aviatorhelmet;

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

/** Carries a helmet's goggle state; flicked by a click, read by the HUD checks. */
public class AviatorHelmetBE extends BlockEntity implements IHaveGoggleInformation {

    /**
     * This stays DEFAULT until loadAdditional or applyImplicitComponents replaces it.
     */
    private AviatorGoggles goggles = AviatorGoggles.DEFAULT;

    public AviatorHelmetBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public AviatorGoggles goggles() {
        return goggles;
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // The four-space prefix indents these lines under the goggle tooltip heading, and
        // returning true reports that lines were added.
        tooltip.add(Component.literal("    ")
                .append(Component.translatable("block.create_stats.aviator_helmet"))
                .withStyle(ChatFormatting.WHITE));
        tooltip.add(Component.literal("    ")
                .append(AviatorHelmetItem.toneLine(goggles))
                .withStyle(ChatFormatting.GRAY));
        return true;
    }

    /** Flicks the goggles on the server if the stroke is accepted; returns whether it flicked. */
    public boolean flick() {
        Level level = getLevel();
        // Calls on the client return false and change nothing, so the state only ever changes on
        // the server.
        if (level == null || level.isClientSide) return false;

        long now = level.getGameTime();
        // AviatorModes judges the previous stroke tick against the current game time. A refused
        // flick leaves the state, the sound and the clients untouched.
        if (!AviatorModes.acceptsFlick(goggles.strokeTick(), now)) return false;

        // The new stroke tick is set to now, so the next flick is judged against this one.
        goggles = goggles.flicked(now);
        sync(level);
        // The sound is picked after the flip, so it matches the new position. A null player means
        // everyone nearby hears it, including the one who clicked.
        level.playSound(null, worldPosition,
                (goggles.down() ? ModSounds.AVIATOR_GOGGLES_DOWN : ModSounds.AVIATOR_GOGGLES_UP).get(),
                SoundSource.BLOCKS, 0.8F, 1.0F);
        return true;
    }

    public void nextTone() {
        Level level = getLevel();
        if (level == null || level.isClientSide) return;
        goggles = goggles.nextTone();
        sync(level);
        level.playSound(null, worldPosition, ModSounds.AVIATOR_HELMET_TONE.get(),
                SoundSource.BLOCKS, 0.6F, 1.0F);
    }

    /**
     * setChanged marks the data for saving. sendBlockUpdated with UPDATE_CLIENTS makes watching
     * clients request getUpdatePacket. The old and new block states are the same because only the
     * entity data changed.
     */
    private void sync(Level level) {
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    /* ---- persistence: block entity NBT + item components ---- */

    @Override
    protected void applyImplicitComponents(BlockEntity.DataComponentInput input) {
        super.applyImplicitComponents(input);
        // A placed helmet sits still — the stroke lives and dies with the flick.
        goggles = input.getOrDefault(ModDataComponents.AVIATOR_GOGGLES.get(),
                AviatorGoggles.DEFAULT).settled();
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // settled zeroes the stroke tick, so an item made from the helmet carries only the down
        // flag and the tone.
        components.set(ModDataComponents.AVIATOR_GOGGLES.get(), goggles.settled());
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // If encoding fails, no tag is written, and loadAdditional then falls back to DEFAULT.
        AviatorGoggles.CODEC.encodeStart(NbtOps.INSTANCE, goggles)
                .result().ifPresent(nbt -> tag.put("Goggles", nbt));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing or unreadable Goggles tag gives DEFAULT. Unlike the item path, a saved stroke
        // tick is kept as is.
        goggles = tag.contains("Goggles")
                ? AviatorGoggles.CODEC.parse(NbtOps.INSTANCE, tag.get("Goggles"))
                    .result().orElse(AviatorGoggles.DEFAULT)
                : AviatorGoggles.DEFAULT;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag reuses the full save data, so clients receive the same Goggles tag that
        // loadAdditional reads.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

}
