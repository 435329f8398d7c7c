// Stands in for NeoForge's connection-bound payload context: hands a payload to its handler in this JVM, running queued work at once.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class LocalPayloadContext implements IPayloadContext {
    private static final List<PayloadRegistrar.Registration> REGISTERED = new ArrayList<>();
    private final Player player;
    private final PacketFlow flow;
    private final List<CustomPacketPayload> replies = new ArrayList<>();
    private Component disconnectReason;

    public LocalPayloadContext(Player player, PacketFlow flow) {
        this.player = player;
        this.flow = flow;
    }

    /** The payloads the mod registered; the loader hands them over after RegisterPayloadHandlersEvent. */
    public static void register(List<PayloadRegistrar.Registration> registrations) {
        REGISTERED.clear();
        REGISTERED.addAll(registrations);
    }

    /** Runs the handler the mod registered for the payload's type on the side the flow goes to, as a local connection does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void deliver(CustomPacketPayload payload, Player player, PacketFlow flow) {
        PayloadRegistrar.Direction other = flow == PacketFlow.SERVERBOUND ? PayloadRegistrar.Direction.TO_CLIENT
                : PayloadRegistrar.Direction.TO_SERVER;
        for (PayloadRegistrar.Registration registration : REGISTERED) {
            if (registration.type().id().equals(payload.type().id()) && registration.direction() != other) {
                ((IPayloadHandler) registration.handler()).handle(payload, new LocalPayloadContext(player, flow));
                return;
            }
        }
    }

    @Override
    public Player player() {
        return player;
    }

    @Override
    public PacketFlow flow() {
        return flow;
    }

    @Override
    public CompletableFuture<Void> enqueueWork(Runnable task) {
        try {
            task.run();
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException error) {
            return CompletableFuture.failedFuture(error);
        }
    }

    @Override
    public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
        try {
            return CompletableFuture.completedFuture(task.get());
        } catch (RuntimeException error) {
            return CompletableFuture.failedFuture(error);
        }
    }

    @Override
    public void reply(CustomPacketPayload payload) {
        replies.add(payload);
        if (player instanceof ServerPlayer serverPlayer && serverPlayer.connection != null) {
            serverPlayer.connection.send(payload);
        } else if (player instanceof LocalPlayer localPlayer && localPlayer.connection != null) {
            localPlayer.connection.send(payload);
        }
    }

    @Override
    public void disconnect(Component reason) {
        this.disconnectReason = reason;
    }

    public List<CustomPacketPayload> replies() {
        return Collections.unmodifiableList(replies);
    }

    public Component disconnectReason() {
        return disconnectReason;
    }
}
