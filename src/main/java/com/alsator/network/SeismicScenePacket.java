/*
 * Sends scene bytes for a display panel from server to client, along with a stamp and a full flag.
 * The client thread finds the panel, or its controller if it has one, and passes all three values
 * to acceptScene.
 */
package com.alsator.network;

import com.alsator.blockentity.StatsDisplayPanelBE;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: scene data for a seismic display panel, tagged with a {@code stamp}
 * and whether it is {@code full}. The panel's controller takes it.
 */
public record SeismicScenePacket(BlockPos panelPos, long stamp, boolean full, byte[] data)
        implements CustomPacketPayload {

    public static final Type<SeismicScenePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "seismic_scene"));

    /**
     * The largest body the decoder will read, so a frame claiming a huge length is
     * refused rather than read.
     */
    public static final int MAX_BYTES = 2 * 1024 * 1024;

    public static final StreamCodec<FriendlyByteBuf, SeismicScenePacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeBlockPos(pkt.panelPos());
                buf.writeLong(pkt.stamp());
                buf.writeBoolean(pkt.full());
                // writeByteArray prefixes the body with its length, which the decoder checks
                // against MAX_BYTES.
                buf.writeByteArray(pkt.data());
            },
            buf -> {
                BlockPos pos = buf.readBlockPos();
                long stamp = buf.readLong();
                boolean full = buf.readBoolean();
                // readByteArray throws if the prefixed length is over the limit, before reading
                // the bytes.
                byte[] data = buf.readByteArray(MAX_BYTES);
                // A missing body fails the whole packet here instead of reaching acceptScene as
                // null.
                if (data == null) throw new DecoderException(
                        "seismic scene without a body");
                return new SeismicScenePacket(pos, stamp, full, data);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SeismicScenePacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // On the receiving client, ctx.player() is the local player, so the lookup uses the
            // level that client is showing.
            Level level = ctx.player().level();
            if (!level.isLoaded(pkt.panelPos())) return;
            // Like the request side, scene data goes to the group's controller whenever one
            // exists.
            if (!(level.getBlockEntity(pkt.panelPos()) instanceof StatsDisplayPanelBE panel)) return;
            (panel.getControllerBE() != null ? panel.getControllerBE() : panel).seismicLinks()
                    .acceptScene(pkt.stamp(), pkt.full(), pkt.data());
        });
    }
}
