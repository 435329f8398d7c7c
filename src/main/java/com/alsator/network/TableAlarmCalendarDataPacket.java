/*
 * Carries a list of table alarm calendar events to the client and hands it to
 * TableAlarmClockClientHooks on the main thread. The list travels as a single NBT tag, which
 * savePacketTag builds in encode and loadPacketTag turns back into events in the buffer
 * constructor.
 */
package com.alsator.network;

import com.alsator.alarm.TableAlarmCalendarEvent;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class TableAlarmCalendarDataPacket implements CustomPacketPayload {

    public static final Type<TableAlarmCalendarDataPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "table_alarm_calendar_data"));
    public static final StreamCodec<FriendlyByteBuf, TableAlarmCalendarDataPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> pkt.encode(buf),
            TableAlarmCalendarDataPacket::new
    );

    private final List<TableAlarmCalendarEvent> events;

    public TableAlarmCalendarDataPacket(List<TableAlarmCalendarEvent> events) {
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do not
        // reach the packet, and a null element throws NullPointerException.
        this.events = List.copyOf(events);
    }

    public TableAlarmCalendarDataPacket(FriendlyByteBuf buf) {
        // The decoded events are copied the same way, so both constructors leave the field
        // unmodifiable.
        this.events = List.copyOf(TableAlarmCalendarEvent.loadPacketTag(buf.readNbt()));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeNbt(TableAlarmCalendarEvent.savePacketTag(events));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TableAlarmCalendarDataPacket pkt, IPayloadContext ctx) {
        // The hook receives this unmodifiable list, so it cannot add or remove events in place.
        ctx.enqueueWork(() -> TableAlarmClockClientHooks.handleCalendarData(pkt.events));
    }
}
