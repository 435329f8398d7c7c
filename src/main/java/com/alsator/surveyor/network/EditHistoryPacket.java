/*
 * Carries the Undo and Redo name lists from server to client, each written as a varint count
 * followed by that many bounded strings, undo first. The canonical constructor runs both lists
 * through cut on every construction, including the one the decoder makes. As a result, an instance
 * never holds more than MAX_NAMES names or any name over MAX_NAME characters. handle defers
 * SurveyorClientBridge.call with the key "history" to the game thread.
 */
package com.alsator.surveyor.network;

import com.alsator.surveyor.SurveyorClientBridge;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** The pathway edit history, server to client: the names listed under Undo and Redo. Both lists are clamped to {@link #MAX_NAMES} entries of at most
 *  {@link #MAX_NAME} characters before anything is written. */
public record EditHistoryPacket(List<String> undo, List<String> redo) implements CustomPacketPayload {

    public static final int MAX_NAMES = 4;
    public static final int MAX_NAME  = 80;

    public static final Type<EditHistoryPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "pathway_edit_history"));

    public static final StreamCodec<FriendlyByteBuf, EditHistoryPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { write(buf, p.undo()); write(buf, p.redo()); },
            buf -> new EditHistoryPacket(read(buf), read(buf)));

    public EditHistoryPacket {
        // Because the lists are clamped here, write can count on every name fitting writeUtf's
        // MAX_NAME limit, which would otherwise throw.
        undo = cut(undo);
        redo = cut(redo);
    }

    private static void write(FriendlyByteBuf buf, List<String> names) {
        buf.writeVarInt(names.size());
        for (String n : names) buf.writeUtf(n, MAX_NAME);
    }

    private static List<String> read(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // Rejecting the count before allocating keeps the ArrayList capacity within MAX_NAMES.
        if (n < 0 || n > MAX_NAMES) throw new DecoderException("edit history of " + n + " names");
        List<String> names = new ArrayList<>(n);
        // readUtf throws if a name is longer than MAX_NAME characters. Arguments are evaluated
        // left to right, so in the decoder the first read fills undo.
        for (int i = 0; i < n; i++) names.add(buf.readUtf(MAX_NAME));
        return names;
    }

    /** Drops null names, truncates long ones and keeps at most {@link #MAX_NAMES}; returns an immutable copy. */
    private static List<String> cut(List<String> names) {
        List<String> out = new ArrayList<>(MAX_NAMES);
        if (names == null) return out;
        // Example: [a, null, b, c, d, e] with a 100-character b yields [a, b cut to 80, c, d]. The
        // null is skipped without taking a slot, and e falls past the limit.
        for (String n : names) {
            if (out.size() >= MAX_NAMES) break;
            if (n == null) continue;
            out.add(n.length() > MAX_NAME ? n.substring(0, MAX_NAME) : n);
        }
        return List.copyOf(out);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(EditHistoryPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> SurveyorClientBridge.call("history", EditHistoryPacket.class, packet));
    }
}
