/*
 * The inline Topology Scanner: a shaft section that surveys the kinetic network it turns in. It
 * floods from its own position, runs while it turns, and loads the network with its tier's stress
 * per RPM. Each server tick advances its NetscanEngine; the graph goes to clients in the block
 * entity's data whenever its shape changes, and LIT follows whether it runs.
 */
package com.alsator.netscan.blockentity;

import com.alsator.netscan.NetscanEngine;
import com.alsator.netscan.NetscanHost;
import com.alsator.netscan.ScannerForm;
import com.alsator.netscan.ScannerTier;
import com.alsator.netscan.block.NetscanInlineBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class NetscanInlineBE extends KineticBlockEntity implements NetscanHost {

    private final NetscanEngine engine = new NetscanEngine(this);

    public NetscanInlineBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public ScannerTier scannerTier() {
        return getBlockState().getBlock() instanceof NetscanInlineBlock block ? block.tier() : ScannerTier.FIELD;
    }

    @Override
    public ScannerForm scannerForm() {
        return ScannerForm.INLINE;
    }

    @Override
    public NetscanEngine scanEngine() {
        return engine;
    }

    /** The scanner is itself part of the network it surveys. */
    @Override
    public BlockPos scanSeed() {
        return worldPosition;
    }

    @Override
    public boolean scanPowered() {
        return getSpeed() != 0;
    }

    @Override
    public Level scanLevel() {
        return level;
    }

    @Override
    public BlockPos scanPos() {
        return worldPosition;
    }

    @Override
    public float calculateStressApplied() {
        float impact = (float) scannerTier().stressPerRpm();
        this.lastStressApplied = impact;
        return impact;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level instanceof ServerLevel server)) return;
        if (engine.serverTick(server, server.getGameTime())) sendData();
        BlockState state = getBlockState();
        if (state.hasProperty(NetscanInlineBlock.LIT) && state.getValue(NetscanInlineBlock.LIT) != scanPowered()) {
            server.setBlock(worldPosition, state.setValue(NetscanInlineBlock.LIT, scanPowered()), 3);
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        engine.save(tag);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        engine.load(tag);
    }
}
