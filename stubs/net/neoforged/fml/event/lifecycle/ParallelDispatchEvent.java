// Stands in for FML's net.neoforged.fml.event.lifecycle.ParallelDispatchEvent.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public abstract class ParallelDispatchEvent extends ModLifecycleEvent {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        work.add(() -> {
            try {
                runnable.run();
                future.complete(null);
            } catch (RuntimeException | Error error) {
                future.completeExceptionally(error);
                throw error;
            }
        });
        return future;
    }

    public <T> CompletableFuture<T> enqueueWork(Supplier<T> supplier) {
        CompletableFuture<T> future = new CompletableFuture<>();
        work.add(() -> {
            try {
                future.complete(supplier.get());
            } catch (RuntimeException | Error error) {
                future.completeExceptionally(error);
                throw error;
            }
        });
        return future;
    }

    public List<Runnable> drainWork() {
        List<Runnable> queued = new ArrayList<>(work);
        work.clear();
        return queued;
    }
}
