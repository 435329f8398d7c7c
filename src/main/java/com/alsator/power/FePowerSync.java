/*
 * Sends per-block FE power snapshots from the server to clients as FePowerSyncPacket messages.
 * push broadcasts one block's snapshot to every player tracking its chunk each time it is called.
 * sendChunkContents gives a single player the snapshots of every consumer block entity in a chunk,
 * so that player does not have to wait for the next push.
 */
package com.alsator.power;

import com.alsator.network.FePowerSyncPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sends {@link FePowerSnapshot}s to clients. Delivery follows chunk tracking,
 * so every player who has the block's chunk loaded receives the update.
 */
public final class FePowerSync {
    private FePowerSync() {}

    /** Push {@code snapshot} to every player tracking {@code pos}'s chunk. Does nothing off the server. */
    public static void push(Level level, BlockPos pos, FePowerSnapshot snapshot) {
        // On a client level the call returns without sending anything, so shared code can call it
        // on either side.
        if (!(level instanceof ServerLevel serverLevel)) return;
        // The position is copied with immutable() so that a mutable BlockPos the caller reuses
        // cannot change what the packet carries.
        PacketDistributor.sendToPlayersTrackingChunk(serverLevel, new ChunkPos(pos),
                new FePowerSyncPacket(pos.immutable(), snapshot));
    }

    /**
     * Send the snapshot of every {@link IFeConsumer} block entity in {@code chunk} to one player,
     * so a player entering the chunk sees current values right away.
     */
    public static void sendChunkContents(ServerPlayer player, LevelChunk chunk) {
        for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
            // Block entities that are not IFeConsumer are skipped, and each consumer gets its own
            // packet.
            if (blockEntity instanceof IFeConsumer consumer) {
                PacketDistributor.sendToPlayer(player,
                        new FePowerSyncPacket(blockEntity.getBlockPos().immutable(), consumer.feConsumer().snapshot()));
            }
        }
    }
}
