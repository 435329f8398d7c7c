/*
 * Handles a client request to set a tuner's station id and range. The codec carries a block
 * position, a station string of at most MAX_ID characters and a var-int range. The handler runs on
 * the server thread, finds the tuner through reach, and passes the station on with the range
 * clamped by the host's own tunerRange. The static reach check is also used by TunerSurveyPacket,
 * so both packets share the same access rules.
 */
package com.alsator.network;

import com.alsator.tuner.TunerHost;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * Client → server: apply a station id and range to the tuner at {@link #pos}.
 */
public record TunerApplyPacket(BlockPos pos, String station, int range) implements CustomPacketPayload {
    /** Length cap for the station id on the wire. */
    static final int MAX_ID = 256;
    /**
     * Squared reach distance, measured from the block centre: 64 means 8 blocks, so a player 8
     * blocks from the centre passes and one at 8.1 blocks does not.
     */
    static final double REACH_SQR = 64.0D;

    public static final Type<TunerApplyPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "create_stats", "tuner_apply"));
    /**
     * The encoder and decoder must keep the same field order: position, station string, then
     * var-int range.
     */
    public static final StreamCodec<FriendlyByteBuf, TunerApplyPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeBlockPos(packet.pos);
                // The decoder reads with the same MAX_ID cap, so both ends agree on the longest
                // station id that is accepted.
                buf.writeUtf(packet.station, MAX_ID);
                buf.writeVarInt(packet.range);
            },
            buf -> new TunerApplyPacket(buf.readBlockPos(), buf.readUtf(MAX_ID), buf.readVarInt())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TunerApplyPacket packet, IPayloadContext context) {
        // enqueueWork defers the body to the main server thread, where reading the level and
        // changing the block entity is allowed.
        context.enqueueWork(() -> {
            // A sender that is not a ServerPlayer is ignored silently.
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            TunerHost host = reach(player, packet.pos);
            if (host != null) {
                // The range from the packet is never applied as is; the host's tunerRange clamps
                // it first, while the station string is passed through unchanged.
                host.applyTuning(player, packet.station, host.tunerRange().clamp(packet.range));
            }
        });
    }

    /**
     * The BE this packet refers to if the player may touch it right now — loaded, within reach,
     * alive, out of spectator — else null. Shared by {@link TunerSurveyPacket}.
     */
    @Nullable
    static TunerHost reach(ServerPlayer player, BlockPos pos) {
        // Checks run in this order: spectator, dead, unloaded chunk, then distance. An unloaded
        // position is rejected before any block entity lookup, and a target 8 blocks away, at
        // exactly 64 squared, still passes because the test is strictly greater.
        Level level = player.level();
        if (player.isSpectator() || !player.isAlive() || !level.isLoaded(pos)
                || player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > REACH_SQR) {
            return null;
        }
        // Returns null when the block entity is missing or is not a TunerHost.
        return level.getBlockEntity(pos) instanceof TunerHost host ? host : null;
    }
}
