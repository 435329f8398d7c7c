/*
 * Sends the client's complete calendar event list to the server, which replaces the sender's
 * stored events with it and replies with a data packet. The list is serialized as one NBT tag
 * through TableAlarmCalendarEvent.savePacketTag and decoded with loadPacketTag. Storage is keyed
 * by the sender's own UUID, so the handler only ever writes the calendar of the player who sent
 * the packet.
 */
package com.alsator.network;

import com.alsator.alarm.TableAlarmCalendarEvent;
import com.alsator.alarm.TableAlarmCalendarSavedData;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class TableAlarmCalendarSavePacket implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TableAlarmCalendarSavePacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "table_alarm_calendar_save"));

    public static final StreamCodec<FriendlyByteBuf, TableAlarmCalendarSavePacket> STREAM_CODEC =
            StreamCodec.of((buf, pkt) -> pkt.encode(buf), TableAlarmCalendarSavePacket::new);

    private final List<TableAlarmCalendarEvent> events;

    public TableAlarmCalendarSavePacket(List<TableAlarmCalendarEvent> events) {
        // List.copyOf makes an unmodifiable snapshot and throws NullPointerException for a null
        // list or null elements.
        this.events = List.copyOf(events);
    }

    public TableAlarmCalendarSavePacket(FriendlyByteBuf buf) {
        this.events = List.copyOf(TableAlarmCalendarEvent.loadPacketTag(buf.readNbt()));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeNbt(TableAlarmCalendarEvent.savePacketTag(events));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TableAlarmCalendarSavePacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (player == null || player.getServer() == null) return;

            TableAlarmCalendarSavedData data = TableAlarmCalendarSavedData.get(player.getServer().overworld());
            // Replaces rather than merges: events left out of the packet are removed, and an empty
            // list clears the player's calendar.
            data.replaceEvents(player.getUUID(), pkt.events);

            // The reply reads back from the saved data instead of echoing pkt.events, so the
            // client receives exactly what is now stored.
            PacketDistributor.sendToPlayer(player, new TableAlarmCalendarDataPacket(data.getEvents(player.getUUID())));
        });
    }
}
