/*
 * Client-to-server request naming a crown, a chunk coordinate and an area size. The codec writes
 * the crown, the two chunk coordinates as fixed ints and the size as a VarInt, and reads them back
 * in that order. `handle` runs on the server's main thread and passes the request to
 * `CrownMapService.answer` only when the sender is a server player.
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
 * Client to server: asks the crown for map data of the area of the
 * given size around a chunk.
 */
public record CrownMapRequestPacket(BlockPos crown, int chunkX, int chunkZ, int size)
        implements CustomPacketPayload {

    public static final Type<CrownMapRequestPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath(
                    "create_stats", "crown_map_request"));

    public static final StreamCodec<FriendlyByteBuf, CrownMapRequestPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> {
                        buf.writeBlockPos(packet.crown());
                        buf.writeInt(packet.chunkX());
                        buf.writeInt(packet.chunkZ());
                        // The decoder applies no bound or sign check to `size`, so any int the
                        // client sends reaches `answer` unchanged.
                        buf.writeVarInt(packet.size());
                    },
                    buf -> new CrownMapRequestPacket(
                            buf.readBlockPos(),
                            buf.readInt(),
                            buf.readInt(),
                            buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CrownMapRequestPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // When the context carries no `ServerPlayer`, the request is dropped without a reply.
            if (context.player() instanceof ServerPlayer player) {
                CrownMapService.answer(player, packet);
            }
        });
    }
}
