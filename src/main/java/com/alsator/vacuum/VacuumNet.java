/*
 * Sends the gulp visual from the server to every player tracking the chunk that contains the
 * destination point.
 */
package com.alsator.vacuum;

import com.alsator.network.VacuumGulpPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side gulp presentation: sends the gulp effect to players tracking
 * the chunk at the destination.
 */
public final class VacuumNet {

    private VacuumNet() {}

    public static void gulp(Level level, Vec3 from, Vec3 to, ItemStack swallowed,
                            int cycles, float velocity) {
        // Client-side levels and empty stacks send nothing.
        if (!(level instanceof ServerLevel sl) || swallowed.isEmpty()) return;
        // BlockPos.containing floors the destination, so the packet goes to the chunk holding that
        // point rather than the source.
        PacketDistributor.sendToPlayersTrackingChunk(sl, new ChunkPos(BlockPos.containing(to)),
                new VacuumGulpPacket(from, to, swallowed, cycles, velocity));
    }
}
