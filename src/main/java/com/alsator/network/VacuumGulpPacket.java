/*
 * Tells clients where a vacuum swallowed an item so a cosmetic flight can be drawn. The packet
 * carries two full-precision positions, a one-item copy of the stack, an int seed and a float
 * radius. On arrival all of these are passed to VacuumFlights on the client thread.
 */
package com.alsator.network;

import com.alsator.client.VacuumFlights;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * "This vacuum just gulped {@link #stack} at {@link #from}" - tells the client to play a cosmetic
 * item flight towards {@link #to} ({@link VacuumFlights}). Only a single item of the stack is sent.
 */
public record VacuumGulpPacket(Vec3 from, Vec3 to, ItemStack stack, int seed, float radius)
    implements CustomPacketPayload {
    public static final Type<VacuumGulpPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "vacuum_gulp"));

    /**
     * Uses RegistryFriendlyByteBuf rather than FriendlyByteBuf because the ItemStack codec needs
     * registry access to encode items.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VacuumGulpPacket> STREAM_CODEC = StreamCodec.of(
        (buf, packet) -> {
            // Each position is three doubles, 24 bytes, in x, y, z order. readVec must read them
            // back in the same order.
            writeVec(buf, packet.from);
            writeVec(buf, packet.to);
            // copyWithCount(1) encodes a one-item copy, so the original stack is not altered.
            // OPTIONAL_STREAM_CODEC also accepts an empty stack.
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, packet.stack.copyWithCount(1));
            // The seed and radius are passed to VacuumFlights unchanged. The client can then vary
            // the flight per gulp without the server describing the path.
            buf.writeInt(packet.seed);
            buf.writeFloat(packet.radius);
        },
        buf -> new VacuumGulpPacket(
            readVec(buf), readVec(buf),
            ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
            buf.readInt(), buf.readFloat()
        )
    );

    private static void writeVec(RegistryFriendlyByteBuf buf, Vec3 vec) {
        buf.writeDouble(vec.x);
        buf.writeDouble(vec.y);
        buf.writeDouble(vec.z);
    }

    private static Vec3 readVec(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(VacuumGulpPacket packet, IPayloadContext context) {
        // Runs on the client main thread, so VacuumFlights is only updated from there.
        context.enqueueWork(() -> VacuumFlights.add(packet.from, packet.to, packet.stack, packet.seed, packet.radius));
    }
}
