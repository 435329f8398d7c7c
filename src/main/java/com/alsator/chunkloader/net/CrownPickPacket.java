/*
 * Client-to-server request asking a crown to take or drop a list of chunks, chosen by the `drop`
 * flag. The encoder writes the crown, the flag, a VarInt count and then that many longs. The
 * decoder reads them back and checks the count before allocating. `handle` forwards the packet to
 * `CrownMapService.pick` on the server's main thread, and only for server players.
 */
package com.alsator.chunkloader.net;

import com.alsator.chunkloader.map.CrownMapService;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client to server: asks the crown to take or drop the listed chunks.
 *
 * The encoder writes at most `MAX` chunks; the decoder rejects a
 * count above `MAX` outright.
 */
public record CrownPickPacket(BlockPos crown, boolean drop, long[] chunks)
        implements CustomPacketPayload {

    /** The most chunks a single question may ask after. */
    public static final int MAX = 4_096;

    public static final Type<CrownPickPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath(
                    "create_stats", "crown_pick"));

    public static final StreamCodec<FriendlyByteBuf, CrownPickPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> {
                        buf.writeBlockPos(packet.crown());
                        buf.writeBoolean(packet.drop());
                        long[] chunks = packet.chunks();
                        // Truncates without notice. A 5000-chunk list sends only the first 4096,
                        // and the written count matches the longs that follow, so the decoder
                        // stays aligned.
                        int n = Math.min(MAX, chunks.length);
                        buf.writeVarInt(n);
                        for (int i = 0; i < n; i++) buf.writeLong(chunks[i]);
                    },
                    buf -> {
                        BlockPos pos = buf.readBlockPos();
                        boolean drop = buf.readBoolean();
                        int n = buf.readVarInt();
                        // Refuse an out-of-range count before sizing
                        // anything to it.
                        if (n < 0 || n > MAX) {
                            throw new IllegalArgumentException(
                                    "crown_pick names " + n + " chunks, at most " + MAX);
                        }
                        // Each chunk is a fixed eight-byte long, so a list of `MAX` chunks reads
                        // 32768 bytes.
                        long[] chunks = new long[n];
                        for (int i = 0; i < n; i++) chunks[i] = buf.readLong();
                        return new CrownPickPacket(pos, drop, chunks);
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CrownPickPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                // The packet reaches `pick` as decoded; this handler does no further filtering of
                // the chunk list.
                CrownMapService.pick(player, packet);
            }
        });
    }
}
