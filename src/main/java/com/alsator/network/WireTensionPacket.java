/*
 * Applies the wire tensions a player chose on a Power Connector. The request holds the connector's
 * position and two parallel arrays: peer positions packed as longs, and tension id bytes. Both
 * arrays are capped at MAX_SPANS pairs on the wire. On the server thread, the handler checks that
 * the connector is loaded and in reach, skips any peer the connector is not linked to, and sets
 * each tension on this end. The same tension is copied to the peer when the peer links back. It
 * then plays one chain sound, pitched by the tightest tension that was applied.
 */
package com.alsator.network;

import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.power.WireTension;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: new tensions for this Power Connector's wires, as parallel arrays — peer
 * block position and tension id. Each linked span gets its tension set on this connector
 * ({@link PowerConnectorBE#setTension(BlockPos, WireTension)}) and, when the peer is loaded and
 * linked back, on the peer as well.
 */
public record WireTensionPacket(BlockPos connector, long[] far, byte[] tension) implements CustomPacketPayload {
    /** Most spans carried by one packet. */
    private static final int MAX_SPANS = 16;

    public static final Type<WireTensionPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "create_stats", "wire_tension"));
    public static final StreamCodec<FriendlyByteBuf, WireTensionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeBlockPos(packet.connector);
                // Only complete pairs are written, up to 16. For example, arrays of lengths 20 and
                // 18 send 16 pairs, and lengths 3 and 5 send 3.
                int n = Math.min(MAX_SPANS, Math.min(packet.far.length, packet.tension.length));
                buf.writeVarInt(n);
                for (int i = 0; i < n; i++) {
                    // Peer positions travel as packed longs; BlockPos.of turns them back into
                    // positions in the handler.
                    buf.writeLong(packet.far[i]);
                    buf.writeByte(packet.tension[i]);
                }
            },
            buf -> {
                BlockPos connector = buf.readBlockPos();
                // The decoded count is clamped to the range 0 to 16, so a negative or huge count
                // cannot size the arrays beyond 16.
                int n = Math.min(MAX_SPANS, Math.max(0, buf.readVarInt()));
                long[] far = new long[n];
                byte[] tension = new byte[n];
                for (int i = 0; i < n; i++) {
                    far[i] = buf.readLong();
                    tension[i] = buf.readByte();
                }
                return new WireTensionPacket(connector, far, tension);
            }
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(WireTensionPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A sender that is not a ServerPlayer is ignored.
            if (!(context.player() instanceof ServerPlayer player)) return;
            Level level = player.level();
            BlockPos connector = packet.connector;
            // The connector must be loaded and within reach of the player.
            if (!level.isLoaded(connector)
                    || player.distanceToSqr(connector.getX() + 0.5, connector.getY() + 0.5, connector.getZ() + 0.5) > 64.0) {
                return;
            }
            // Nothing happens if the block at the position is not a PowerConnectorBE.
            if (!(level.getBlockEntity(connector) instanceof PowerConnectorBE be)) return;

            WireTension mostTaut = null;
            // Decoded arrays always have equal length, but taking the minimum keeps the loop
            // within both arrays for any packet.
            int n = Math.min(packet.far.length, packet.tension.length);
            for (int i = 0; i < n; i++) {
                BlockPos far = BlockPos.of(packet.far[i]);
                if (!be.links().contains(far)) continue;    // not linked — ignore
                WireTension tension = WireTension.byId(packet.tension[i]);
                // This end is set before the peer, so the connector's own span changes even when
                // the peer is unloaded or does not link back.
                be.setTension(far, tension);
                // Mirror onto the other end when it's loaded and links back.
                if (level.isLoaded(far) && level.getBlockEntity(far) instanceof PowerConnectorBE peer
                        && peer.links().contains(connector)) {
                    peer.setTension(connector, tension);
                }
                // Keeps the tension with the smallest slack, and the earlier one wins a tie. For
                // example, spans with slack 3 and then 1 leave the slack-1 tension.
                if (mostTaut == null || tension.slack() < mostTaut.slack()) mostTaut = tension;
            }
            // If no listed peer was linked, mostTaut stays null and no sound plays.
            if (mostTaut != null) {
                // For example, ordinal 0 gives a pitch of 0.8 and ordinal 2 gives 0.8 + 0.3 = 1.1.
                float pitch = 0.8F + 0.15F * mostTaut.ordinal();    // pitch rises with the tension's ordinal
                // Passing null as the player makes the sound audible to everyone nearby, including
                // the sender.
                level.playSound(null, connector, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.7F, pitch);
            }
        });
    }
}
