/*
 * Forwards client block-entity load and unload events to two swappable callbacks that start as
 * no-ops, so events arriving before install() do nothing.
 */
package com.alsator.dynlight;

import java.util.function.Consumer;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Client block-entity load/unload hooks; no-ops until {@link #install}
 * replaces them.
 */
public final class ClientLightOwners {

    private static volatile Consumer<BlockEntity> onLoad = entity -> {};
    private static volatile Consumer<BlockEntity> onUnload = entity -> {};

    private ClientLightOwners() {}

    /** Called when a client block entity is loaded. */
    public static void loaded(BlockEntity entity) {
        onLoad.accept(entity);
    }

    /** Called when a client block entity is unloaded. */
    public static void unloaded(BlockEntity entity) {
        onUnload.accept(entity);
    }

    /** Install the load and unload callbacks. */
    public static void install(Consumer<BlockEntity> loadSeam,
                               Consumer<BlockEntity> unloadSeam) {
        // The volatile fields make the new callbacks visible to events on any thread once written.
        onLoad = loadSeam;
        onUnload = unloadSeam;
    }
}
