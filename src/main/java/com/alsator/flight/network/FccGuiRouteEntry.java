/*
 * Moves one route, which links a control to a target group, through a byte buffer: encode writes
 * its components in order and decode reads them back the same way.
 */
package com.alsator.flight.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;

public record FccGuiRouteEntry(UUID id, UUID controlId, UUID targetGroupId, String targetLabel,
                               String outputType, double scale, boolean invert) {
    public void encode(RegistryFriendlyByteBuf buf) {
        // The three UUIDs are written with no null check, so each must be set before encoding.
        buf.writeUUID(id);
        buf.writeUUID(controlId);
        buf.writeUUID(targetGroupId);
        buf.writeUtf(targetLabel == null ? "" : targetLabel, 128);
        buf.writeUtf(outputType == null ? "" : outputType, 64);
        buf.writeDouble(scale);
        buf.writeBoolean(invert);
    }

    public static FccGuiRouteEntry decode(RegistryFriendlyByteBuf buf) {
        return new FccGuiRouteEntry(buf.readUUID(), buf.readUUID(), buf.readUUID(), buf.readUtf(128),
                buf.readUtf(64), buf.readDouble(), buf.readBoolean());
    }
}
