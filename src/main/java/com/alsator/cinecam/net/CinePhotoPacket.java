/*
 * Sends one 128x128 map tile of a printed still from client to server, tagged with the camera
 * position, a job number, the tile's index and the print's side. The handler checks the tile size,
 * side and index first, then the camera and the player's reach, and only then passes the colours
 * to CinePhotos.receive.
 */
package com.alsator.cinecam.net;

import com.alsator.cinecam.CineCameraBE;
import com.alsator.cinecam.CinePhotos;
import com.alsator.cinecam.core.PhotoPrint;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** One tile of a printed still. */
public record CinePhotoPacket(BlockPos pos, int job, int index, int side, byte[] colours)
        implements CustomPacketPayload {

    public static final Type<CinePhotoPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "cine_photo"));

    /**
     * Reading caps the array at 16384 bytes while decoding, before any handler check runs.
     */
    public static final StreamCodec<FriendlyByteBuf, CinePhotoPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> { buf.writeBlockPos(p.pos());
                        buf.writeVarInt(p.job());
                        buf.writeVarInt(p.index());
                        buf.writeVarInt(p.side());
                        buf.writeByteArray(p.colours()); },
                    buf -> new CinePhotoPacket(buf.readBlockPos(), buf.readVarInt(),
                            buf.readVarInt(), buf.readVarInt(), buf.readByteArray(16384)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CinePhotoPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // A tile is exactly one 128x128 map.
            if (packet.colours().length != 16384) return;
            // side is limited to 1 through 4 before it sizes the grid.
            if (packet.side() < 1 || packet.side() > 4) return;
            // The index must fall inside the print's grid.
            if (packet.index() < 0
                    || packet.index() >= PhotoPrint.mapsFor(packet.side())) return;
            // The cheap payload checks run before any world lookup.
            ServerLevel level = player.serverLevel();
            if (!level.isLoaded(packet.pos())
                    || !(level.getBlockEntity(packet.pos()) instanceof CineCameraBE camera)
                    || !CineControlPacket.near(player, camera)) return;
            // Job and index are handed on for CinePhotos to put the print together.
            CinePhotos.receive(level, player, camera, packet.job(),
                    packet.index(), packet.side(), packet.colours());
        });
    }
}
