/*
 * Tracks the storm coils loaded in each dimension, so a lightning strike can look for a coil to
 * take it without scanning the world. Coils add themselves when they load and remove themselves
 * when they unload or break; the strike handler also drops positions that no longer hold a coil.
 * in() hands out a snapshot, so removing while iterating is safe.
 */
package com.alsator.stormcoil;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Loaded storm coils per dimension. */
public final class StormCoilIndex {

    private static final Map<ResourceKey<Level>, Set<BlockPos>> COILS = new ConcurrentHashMap<>();

    private StormCoilIndex() {
    }

    /** A snapshot of the coil positions in {@code level}'s dimension. */
    public static Iterable<BlockPos> in(Level level) {
        Set<BlockPos> coils = COILS.get(level.dimension());
        return coils == null ? List.of() : List.copyOf(coils);
    }

    public static void add(Level level, BlockPos pos) {
        if (level.isClientSide()) return;
        COILS.computeIfAbsent(level.dimension(), k -> ConcurrentHashMap.newKeySet()).add(pos.immutable());
    }

    public static void remove(Level level, BlockPos pos) {
        Set<BlockPos> coils = COILS.get(level.dimension());
        if (coils != null) coils.remove(pos);
    }
}
