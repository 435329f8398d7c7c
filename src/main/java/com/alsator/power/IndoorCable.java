/*
 * Holds indoor-wire constants and two helpers. rate scales a line's FE per tick down to what an
 * indoor wire carries. energyAt finds a block's FE storage through the NeoForge energy capability,
 * only where the chunk is loaded.
 */
package com.alsator.power;

import com.alsator.blockentity.PowerLimiterBE;
import com.alsator.blockentity.PowerMeterBE;
import com.alsator.blockentity.StarterCapacitorBE;
import com.alsator.blockentity.UniversalPowerCouplerBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * What an indoor wire can deliver to a device, and how to find a device's energy storage in a
 * loaded chunk.
 */
public final class IndoorCable {

    /** An indoor wire is a low-grade line.*/
    public static final float MULTIPLIER = 0.125f;

    public static final int SEGMENT_BUFFER = 8;

    public static final float HALF_PX = 0.5f;
    public static final float STANDOFF = 1.5f / 16f;
    public static final float COLLAR_HALF_PX = 1.75f;

    public static final float COLLAR_LENGTH_PX = 1.5f;

    /** The longest span a bore may cross.*/
    public static final int MAX_BORE = 8;

    private IndoorCable() {}

    /** The FE per tick an indoor wire carries for the given line rate, negative rates counting as zero.*/
    public static int rate(int icFePerTick) {
        // Scales by MULTIPLIER and rounds half up: 100 gives 12.5, rounded to 13; 7 gives 0.875,
        // rounded to 1; -20 gives 0.
        return Math.round(Math.max(0, icFePerTick) * MULTIPLIER);
    }

    /**
     * The FE storage this block gives on {@code face}, or {@code null} when there is none.
     */
    public static @Nullable IEnergyStorage energyAt(Level level, BlockPos pos, @Nullable Direction face) {
        // No level or no loaded chunk means no storage, and no capability lookup is made.
        if (level == null || !level.hasChunkAt(pos)) return null;

        // The side-specific query is tried first, and any storage it finds is returned as is.
        IEnergyStorage strict = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, face);
        if (strict != null) return strict;

        // These blocks expose storage only on the sides they choose; asking with a null side
        // would bypass that, so they get no side-less fallback.
        if (level.getBlockEntity(pos) instanceof PowerMeterBE) return null;
        if (level.getBlockEntity(pos) instanceof PowerLimiterBE) return null;
        if (level.getBlockEntity(pos) instanceof UniversalPowerCouplerBE) return null;
        if (level.getBlockEntity(pos) instanceof StarterCapacitorBE) return null;
        // Every other block falls back to its side-less storage, so devices that expose energy
        // without naming sides still connect.
        return level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, null);
    }
}
