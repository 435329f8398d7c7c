/*
 * Carries one vehicle's route status as a record and encodes it field by field. read must take
 * fields in exactly the order write puts them, so a field added to one needs the same place in the
 * other. Strings have the same limits on both sides: 48 for the name and 96 for the reason and
 * wait text. cut shortens a string to such a limit and turns null into an empty string.
 */
package com.alsator.surveyor;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Running state of a routed vehicle, as sent over the network.
 */
public record RouteTrack(
        UUID console, UUID pathway, String name,
        int state,
        String reason,
        double x, double y, double z,
        float heading, float speed,
        float s, int nextStop,
        float eta, float waitFraction, String waitText,
        int laps, float lastLap,
        float front, float rear,
        long consolePos,
        int cargo, UUID owner,
        float minRadius, float halfWidth
) {
    public static void write(FriendlyByteBuf buf, RouteTrack t) {
        buf.writeUUID(t.console);
        buf.writeUUID(t.pathway);
        buf.writeUtf(t.name, 48);
        buf.writeVarInt(t.state);
        buf.writeUtf(t.reason, 96);
        buf.writeDouble(t.x); buf.writeDouble(t.y); buf.writeDouble(t.z);
        buf.writeFloat(t.heading); buf.writeFloat(t.speed);
        buf.writeFloat(t.s);
        // Shifted by one so that -1 is sent as VarInt 0.
        buf.writeVarInt(t.nextStop + 1);
        buf.writeFloat(t.eta); buf.writeFloat(t.waitFraction);
        buf.writeUtf(t.waitText, 96);
        buf.writeVarInt(t.laps);
        buf.writeFloat(t.lastLap);
        buf.writeFloat(t.front); buf.writeFloat(t.rear);
        buf.writeLong(t.consolePos);
        // cargo uses the same shift as nextStop, so -1 travels as VarInt 0, which is encoded in a
        // single byte.
        buf.writeVarInt(t.cargo + 1);
        buf.writeUUID(t.owner);
        buf.writeFloat(t.minRadius);
        buf.writeFloat(t.halfWidth);
    }

    public static RouteTrack read(FriendlyByteBuf buf) {
        // Both shifted fields are restored by subtracting one, so a VarInt of 3 reads back as 2
        // and 0 reads back as -1.
        return new RouteTrack(
                buf.readUUID(), buf.readUUID(), buf.readUtf(48),
                buf.readVarInt(), buf.readUtf(96),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat(),
                buf.readFloat(),
                buf.readVarInt() - 1,
                buf.readFloat(), buf.readFloat(), buf.readUtf(96),
                buf.readVarInt(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(),
                buf.readLong(),
                buf.readVarInt() - 1,
                buf.readUUID(),
                buf.readFloat(), buf.readFloat());
    }

    static String cut(String s, int max) {
        // Example: a 100-character string with max 96 keeps its first 96 characters.
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }
}
