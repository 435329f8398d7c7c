// Stands in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar.
package net.neoforged.neoforge.network.registration;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private final List<Registration> sink;
    private final String version;
    private final boolean optional;
    private final HandlerThread thread;

    public PayloadRegistrar(List<Registration> sink, String version) {
        this(sink, version, false, HandlerThread.MAIN);
    }

    private PayloadRegistrar(List<Registration> sink, String version, boolean optional, HandlerThread thread) {
        this.sink = sink;
        this.version = version;
        this.optional = optional;
        this.thread = thread;
    }

    public PayloadRegistrar versioned(String version) {
        return new PayloadRegistrar(sink, version, optional, thread);
    }

    public PayloadRegistrar optional() {
        return new PayloadRegistrar(sink, version, true, thread);
    }

    public PayloadRegistrar executesOn(HandlerThread thread) {
        return new PayloadRegistrar(sink, version, optional, thread);
    }

    private <T extends CustomPacketPayload> PayloadRegistrar add(String protocol, Direction direction,
            CustomPacketPayload.Type<T> type, StreamCodec<?, T> codec, IPayloadHandler<T> handler) {
        for (Registration existing : sink) {
            if (existing.type().id().equals(type.id())) {
                throw new IllegalStateException("Payload " + type.id() + " is already registered");
            }
        }
        sink.add(new Registration(version, protocol, direction, type, codec, handler, optional));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        return add("play", Direction.TO_CLIENT, type, reader, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        return add("play", Direction.TO_SERVER, type, reader, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        return add("play", Direction.BOTH, type, reader, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar configurationToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        return add("configuration", Direction.TO_CLIENT, type, reader, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar configurationToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        return add("configuration", Direction.TO_SERVER, type, reader, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar commonToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        return add("common", Direction.TO_CLIENT, type, reader, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar commonToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        return add("common", Direction.TO_SERVER, type, reader, handler);
    }

    public enum Direction {
        TO_CLIENT,
        TO_SERVER,
        BOTH
    }

    public record Registration(String version, String protocol, Direction direction, CustomPacketPayload.Type<?> type,
            StreamCodec<?, ?> codec, IPayloadHandler<?> handler, boolean optional) {
    }
}
