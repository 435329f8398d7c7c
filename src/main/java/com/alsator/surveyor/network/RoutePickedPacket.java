/*
 * Sends the picked console's id, name and coordinates from server to client, with the name capped
 * at 48 characters and the coordinates as full doubles. handle queues SurveyorClientBridge.call
 * with the key "picked" onto the game thread.
 */
package com.alsator.surveyor.network;

import com.alsator.surveyor.SurveyorClientBridge;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** A picked console, server to client: its id, its name and its position. */
public record RoutePickedPacket(UUID console, String name, double x, double y, double z) implements CustomPacketPayload {

    public static final Type<RoutePickedPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "route_picked"));

    public static final StreamCodec<FriendlyByteBuf, RoutePickedPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUUID(p.console());
                // writeUtf throws if the name exceeds 48 characters, so callers must shorten it
                // first; the decoder applies the same limit.
                buf.writeUtf(p.name(), 48);
                buf.writeDouble(p.x());
                buf.writeDouble(p.y());
                buf.writeDouble(p.z());
            },
            buf -> new RoutePickedPacket(buf.readUUID(), buf.readUtf(48), buf.readDouble(), buf.readDouble(), buf.readDouble()));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RoutePickedPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> SurveyorClientBridge.call("picked", RoutePickedPacket.class, packet));
    }
}
