/*
 * Turns a player's subscription to rail network updates on or off, with the state carried as a
 * single boolean. On the main thread, the server handler ignores senders that are not server
 * players. Otherwise it calls RailNetworkService.subscribe or unsubscribe with that player, so one
 * packet type covers both starting and stopping.
 */
package com.alsator.network;

import com.alsator.train.smart.RailNetworkService;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class RailSubscribePacket implements CustomPacketPayload
{
    public static final Type<RailSubscribePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "rail_subscribe"));
    public static final StreamCodec<FriendlyByteBuf, RailSubscribePacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> packet.encode(buf), RailSubscribePacket::new);

    /**
     * True subscribes and false unsubscribes. Both are sent as the packet's only byte of payload.
     */
    private final boolean active;

    public RailSubscribePacket(boolean active)
    {
        this.active = active;
    }

    public RailSubscribePacket(FriendlyByteBuf buf)
    {
        this.active = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf)
    {
        buf.writeBoolean(active);
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }

    public static void handle(RailSubscribePacket packet, IPayloadContext context)
    {
        context.enqueueWork(() ->
        {
            if(!(context.player() instanceof ServerPlayer player))
                return;
            if(packet.active)
                RailNetworkService.subscribe(player);
            else
                RailNetworkService.unsubscribe(player);
        });
    }
}
