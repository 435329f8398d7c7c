/*
 * Turns one device row into bytes for a network message and back: encode writes each component in
 * order, and decode rebuilds the record by reading them in that order.
 */
package com.alsator.flight.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;

public record FccGuiDeviceEntry(UUID id, String label, String categoryLabel, int displayNumber,
                                String assignmentLabel, boolean resolved, boolean grouped) {
    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(id);
        buf.writeUtf(label == null ? "" : label, 128);
        buf.writeUtf(categoryLabel == null ? "" : categoryLabel, 64);
        // A VarInt takes fewer bytes for small non-negative display numbers.
        buf.writeVarInt(displayNumber);
        buf.writeUtf(assignmentLabel == null ? "" : assignmentLabel, 128);
        buf.writeBoolean(resolved);
        buf.writeBoolean(grouped);
    }

    public static FccGuiDeviceEntry decode(RegistryFriendlyByteBuf buf) {
        // A change to the field order or string limits has to be made here and in encode together.
        return new FccGuiDeviceEntry(buf.readUUID(), buf.readUtf(128), buf.readUtf(64),
                buf.readVarInt(), buf.readUtf(128), buf.readBoolean(), buf.readBoolean());
    }
}
