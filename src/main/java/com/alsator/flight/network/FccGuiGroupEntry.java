/*
 * Writes and reads a group's id, label, device count and zone key in one fixed order, sending null
 * strings as empty ones.
 */
package com.alsator.flight.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;

public record FccGuiGroupEntry(UUID id, String label, int deviceCount, String zoneKey) {
    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(id);
        buf.writeUtf(label == null ? "" : label, 128);
        buf.writeVarInt(deviceCount);
        buf.writeUtf(zoneKey == null ? "" : zoneKey, 64);
    }

    public static FccGuiGroupEntry decode(RegistryFriendlyByteBuf buf) {
        // The reads follow encode's order and length limits.
        return new FccGuiGroupEntry(buf.readUUID(), buf.readUtf(128), buf.readVarInt(), buf.readUtf(64));
    }
}
