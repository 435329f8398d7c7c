/*
 * The packet has an empty payload: its constructors and encode neither read nor write bytes, so
 * only its type reaches the server. On receipt, the handler checks the off-hand stack with
 * MemoryCogData.hasData and decodes a TimeSeriesStore from it. It then sends a CogDataPacket back
 * to the requesting player only. Every failed check ends the handler silently.
 */
package com.alsator.network;

import com.alsator.data.MemoryCogData;
import com.alsator.data.TimeSeriesStore;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server request for the data stored on the cog item in the
 * player's off-hand; the server answers with a CogDataPacket.
 */
public class RequestCogDataPacket implements CustomPacketPayload
{
    public static final Type<RequestCogDataPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "request_cog_data"));

    public static final StreamCodec<FriendlyByteBuf, RequestCogDataPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> pkt.encode(buf),
            RequestCogDataPacket::new
    );

    public RequestCogDataPacket()
    {
    }

    /**
     * Reads nothing. It exists so the codec can build the packet from a constructor reference.
     */
    public RequestCogDataPacket(FriendlyByteBuf buf)
    {
    }

    public void encode(FriendlyByteBuf buf)
    {
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }

    public static void handle(RequestCogDataPacket pkt, IPayloadContext ctx)
    {
        ctx.enqueueWork(() ->
        {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if(player == null)
                return;
            // Only the off-hand stack is read.
            ItemStack stack = player.getItemInHand(InteractionHand.OFF_HAND);
            // A stack without cog data gets no reply at all, not an empty packet, so the client
            // cannot count on an answer.
            if(!MemoryCogData.hasData(stack))
                return;
            TimeSeriesStore store = MemoryCogData.readFromStack(stack);
            // A store that failed to read and a store with zero samples are treated the same way:
            // nothing is sent.
            if(store == null || store.getSampleCount() == 0)
                return;
            PacketDistributor.sendToPlayer(player, new CogDataPacket(store));
        });
    }
}
