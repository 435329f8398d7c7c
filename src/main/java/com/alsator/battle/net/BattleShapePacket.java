/*
 * Sends a ship's shape to the client as a key, a version, a ground flag, a bow value, a long
 * origin and five arrays. The client hook receives it through BattleClientBridge on the main
 * thread.
 */
package com.alsator.battle.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: a ship's shape for the battle display. {@code plan} and
 * {@code profile} ride as byte arrays, {@code frame}, {@code props} and
 * {@code bridges} as flat int arrays.
 */
public record BattleShapePacket(String key, int version, boolean ground, int bow, long origin,
                                int[] frame, byte[] plan, byte[] profile,
                                int[] props, int[] bridges) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BattleShapePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "battle_shape"));

    public static final StreamCodec<FriendlyByteBuf, BattleShapePacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUtf(p.key, 128);
                buf.writeVarInt(p.version);
                buf.writeBoolean(p.ground);
                // bow is written as one byte and read back signed, so only values from -128 to 127
                // survive; a bow of 130 would arrive as -126.
                buf.writeByte(p.bow);
                buf.writeLong(p.origin);
                buf.writeVarIntArray(p.frame);
                buf.writeByteArray(p.plan);
                buf.writeByteArray(p.profile);
                buf.writeVarIntArray(p.props);
                buf.writeVarIntArray(p.bridges);
            },
            buf -> new BattleShapePacket(buf.readUtf(128), buf.readVarInt(), buf.readBoolean(),
                    buf.readByte(), buf.readLong(),
                    buf.readVarIntArray(16),
                    buf.readByteArray(16384),
                    buf.readByteArray(16384),
                    buf.readVarIntArray(256),
                    buf.readVarIntArray(64)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BattleShapePacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> BattleClientBridge.shape(pkt));
    }
}
