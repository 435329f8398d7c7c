/*
 * Carries one control's settings over the network: encode writes every component to the buffer in
 * declaration order, and decode reads them back in that same order.
 */
package com.alsator.flight.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;

public record FccGuiControlEntry(UUID id, String label, String widgetType, boolean springCentered,
                                 String curveType, int routeCount, double value,
                                 double inputMin, double inputMax, double neutralValue) {
    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(id);
        // Null strings are sent as empty, so a decoded entry holds "" where the sender had null.
        buf.writeUtf(label == null ? "" : label, 128);
        buf.writeUtf(widgetType == null ? "" : widgetType, 64);
        buf.writeBoolean(springCentered);
        buf.writeUtf(curveType == null ? "" : curveType, 64);
        buf.writeVarInt(routeCount);
        buf.writeDouble(value);
        buf.writeDouble(inputMin);
        buf.writeDouble(inputMax);
        buf.writeDouble(neutralValue);
    }

    public static FccGuiControlEntry decode(RegistryFriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the reads must match encode's order, and the
        // 128 and 64 limits must mirror the write side.
        return new FccGuiControlEntry(buf.readUUID(), buf.readUtf(128), buf.readUtf(64),
                buf.readBoolean(), buf.readUtf(64), buf.readVarInt(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble());
    }
}
