/*
 * Sends one train car's entity id, current and rating from server to client. The codec writes the
 * id and rating as VarInts and the current as a plain int. The handler defers the update to
 * ClientRail.acceptCurrent.
 */
package com.alsator.powertrack.net;

import com.alsator.powertrack.client.ClientRail;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client: a train car's current and rating. */
public record CarCurrentPacket(int entityId, int current, int rating) implements CustomPacketPayload {
    public static final Type<CarCurrentPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "power_track_current"));
    /**
     * A negative rating is written as 0, so a decoded packet never holds a negative rating. The
     * current is written as a fixed 4-byte int, so negative values cost no extra bytes.
     */
    public static final StreamCodec<FriendlyByteBuf, CarCurrentPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeVarInt(p.entityId()); buf.writeInt(p.current()); buf.writeVarInt(Math.max(0, p.rating())); },
            buf -> new CarCurrentPacket(buf.readVarInt(), buf.readInt(), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(CarCurrentPacket p, IPayloadContext ctx) {
        // enqueueWork runs the update on the game's main thread instead of the network thread that
        // decoded the packet.
        ctx.enqueueWork(() -> ClientRail.acceptCurrent(p));
    }
}
