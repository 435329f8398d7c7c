/*
 * Asks the server for the requesting player's table alarm calendar. The packet has no fields, and
 * the handler, on the server thread, replies with a TableAlarmCalendarDataPacket. That reply holds
 * the events stored for the player's UUID.
 */
package com.alsator.network;

import com.alsator.alarm.TableAlarmCalendarSavedData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class RequestTableAlarmCalendarPacket implements CustomPacketPayload {
    public static final Type<RequestTableAlarmCalendarPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "request_table_alarm_calendar"));

    public static final StreamCodec<FriendlyByteBuf, RequestTableAlarmCalendarPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> packet.encode(buf),
            RequestTableAlarmCalendarPacket::new
    );

    /**
     * No fields exist, so the constructors and encode leave the buffer untouched; the packet type
     * alone carries the request.
     */
    public RequestTableAlarmCalendarPacket() {
    }

    public RequestTableAlarmCalendarPacket(FriendlyByteBuf buf) {
    }

    public void encode(FriendlyByteBuf buf) {
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RequestTableAlarmCalendarPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null || player.getServer() == null) {
                return;
            }

            // The saved data always comes from the overworld, whatever dimension the player is in,
            // and is filtered by the player's UUID.
            TableAlarmCalendarSavedData data = TableAlarmCalendarSavedData.get(player.getServer().overworld());
            PacketDistributor.sendToPlayer(player, new TableAlarmCalendarDataPacket(data.getEvents(player.getUUID())));
        });
    }
}
