// Stands in for NeoForge's connection-bound payload context: hands a payload to its handler in this JVM, running queued work at once.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class LocalPayloadContext implements IPayloadContext {
    private final Player player;
    private final PacketFlow flow;
    private final List<CustomPacketPayload> replies = new ArrayList<>();
    private Component disconnectReason;

    public LocalPayloadContext(Player player, PacketFlow flow) {
        this.player = player;
        this.flow = flow;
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
