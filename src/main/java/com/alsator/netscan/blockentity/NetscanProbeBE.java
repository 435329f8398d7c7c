/*
 * The Topology Scanner probe: clamps onto the kinetic block it faces and surveys that block's
 * network, running on FE from its own buffer instead of rotation. The flood starts at the clamped
 * block when it holds a kinetic block entity; with nothing to clamp the seed is missing. Each
 * server tick services the FE draw (power follows the tier's profile), advances the NetscanEngine
 * and sends the graph to clients when its shape changes; LIT follows whether it runs.
 */
package com.alsator.netscan.blockentity;

import com.alsator.netscan.NetscanEngine;
import com.alsator.netscan.NetscanHost;
import com.alsator.netscan.ScannerForm;
import com.alsator.netscan.ScannerTier;
import com.alsator.netscan.block.NetscanProbeBlock;
import com.alsator.power.FeConsumer;
import com.alsator.power.FePowerFx;
import com.alsator.power.FeProfiles;
import com.alsator.power.IFeConsumer;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class NetscanProbeBE extends BlockEntity implements NetscanHost, IFeConsumer {

    private final NetscanEngine engine = new NetscanEngine(this);
    private final FeConsumer feConsumer;
    private boolean powered;

    public NetscanProbeBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        ScannerTier tier = state.getBlock() instanceof NetscanProbeBlock block ? block.tier() : ScannerTier.FIELD;
        this.feConsumer = FeConsumer.forBlockEntity(this, FeProfiles.settings(tier.feProfileKey()));
    }

    @Override
    public FeConsumer feConsumer() {
        return feConsumer;
    }

    @Override
    public ScannerTier scannerTier() {
        return getBlockState().getBlock() instanceof NetscanProbeBlock block ? block.tier() : ScannerTier.FIELD;
    }

    @Override
    public ScannerForm scannerForm() {
        return ScannerForm.CLAMP;
    }

    @Override
    public NetscanEngine scanEngine() {
        return engine;
    }

    /** The clamped block, when it is a kinetic one. */
    @Override
    @Nullable
    public BlockPos scanSeed() {
        if (level == null || !getBlockState().hasProperty(NetscanProbeBlock.FACING)) return null;
        BlockPos clamped = worldPosition.relative(getBlockState().getValue(NetscanProbeBlock.FACING));
        return level.getBlockEntity(clamped) instanceof KineticBlockEntity ? clamped : null;
    }

    @Override
    public boolean scanPowered() {
        return powered;
    }

    @Override
    public Level scanLevel() {
        return level;
    }

    @Override
    public BlockPos scanPos() {
        return worldPosition;
    }

    /** Server tick, from the block's ticker. */
    public void tick() {
        if (!(level instanceof ServerLevel server)) return;
        boolean was = powered;
        powered = feConsumer.serviceTick(true);
        FePowerFx.handleTransition(server, worldPosition, feConsumer);
        boolean changed = engine.serverTick(server, server.getGameTime());
        BlockState state = getBlockState();
        if (state.hasProperty(NetscanProbeBlock.LIT) && state.getValue(NetscanProbeBlock.LIT) != powered) {
            server.setBlock(worldPosition, state.setValue(NetscanProbeBlock.LIT, powered), Block.UPDATE_ALL);
        }
        if (changed || was != powered) {
            setChanged();
            server.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        feConsumer.save(tag);
        tag.putBoolean("Powered", powered);
        engine.save(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        feConsumer.load(tag);
        powered = tag.getBoolean("Powered");
        engine.load(tag);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();
        if (tag != null) loadAdditional(tag, registries);
    }
}
