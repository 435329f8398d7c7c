/*
 * Asks the server for the current state of a freight manifest clipboard at a given block position,
 * the way the clipboard screen polls it while linked. The handler checks that a clipboard is still
 * there and the sender within 8 blocks of it, captures the linked station's view and replies with a
 * FreightManifestClipboardStatePacket holding the manifest, cargo view and delivery board.
 */
package com.alsator.network;

import com.alsator.blockentity.FreightManifestClipboardBE;
import com.alsator.train.manifest.FreightManifestStationResolver;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class RequestFreightManifestClipboardStatePacket implements CustomPacketPayload
{
    public static final Type<RequestFreightManifestClipboardStatePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "request_freight_manifest_clipboard_state"));

    public static final StreamCodec<FriendlyByteBuf, RequestFreightManifestClipboardStatePacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> pkt.encode(buf),
            RequestFreightManifestClipboardStatePacket::new);

    private final BlockPos pos;

    public RequestFreightManifestClipboardStatePacket(BlockPos pos)
    {
        this.pos = pos;
    }

    public RequestFreightManifestClipboardStatePacket(FriendlyByteBuf buf)
    {
        this.pos = buf.readBlockPos();
    }

    public void encode(FriendlyByteBuf buf)
    {
        buf.writeBlockPos(pos);
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }

    public static void handle(RequestFreightManifestClipboardStatePacket pkt, IPayloadContext ctx)
    {
        ctx.enqueueWork(() ->
        {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if(player == null)
                return;
            // The same reach as publishing: 64 is 8 blocks squared from the block's centre.
            if(player.distanceToSqr(pkt.pos.getX() + 0.5, pkt.pos.getY() + 0.5, pkt.pos.getZ() + 0.5) > 64)
                return;
            if(!(player.level().getBlockEntity(pkt.pos) instanceof FreightManifestClipboardBE clipboard))
                return;
            FreightManifestStationResolver.StationView view =
                    FreightManifestStationResolver.captureStationView(player.server, clipboard.getStationLink());
            PacketDistributor.sendToPlayer(player,
                    new FreightManifestClipboardStatePacket(pkt.pos, view.manifest(), view.cargoView(), view.deliveryBoard()));
        });
    }
}
