/*
 * Tracks live repeller volumes per dimension. Each dimension keeps a mutable map of entries by id
 * and a volatile immutable SpawnIndex snapshot rebuilt from that map after each change. Readers
 * call of() and get whatever snapshot was last published. The global anyActive flag is recomputed
 * on each publish, so the leave goal can skip lookups when nothing is active. Server stop clears
 * everything.
 */
package com.alsator.repeller;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Live repeller volumes per dimension.
 *
 * <p>Writers change the entries through {@link #put}/{@link #remove}, which publishes a fresh
 * immutable snapshot; readers only ever see a snapshot and need no lock.</p>
 */
public final class RepellerIndex
{
    private static final class LevelIndex
    {
        /**
         * Keyed by entry id, so putting an entry with the same id replaces the old volume.
         */
        final Map<Long, SpawnIndex.Entry<EntityType<?>>> live = new HashMap<>();
        /**
         * Volatile so that a reader sees the latest published snapshot without locking.
         */
        volatile SpawnIndex<EntityType<?>> snapshot = SpawnIndex.empty();
    }

    private static final Map<ResourceKey<Level>, LevelIndex> LEVELS = new ConcurrentHashMap<>();

    /** Whether any dimension has a live volume, so callers can bail out early. */
    private static volatile boolean anyActive;

    private RepellerIndex()
    {
    }

    public static boolean anyActive()
    {
        return anyActive;
    }

    public static SpawnIndex<EntityType<?>> of(ResourceKey<Level> dimension)
    {
        LevelIndex level = LEVELS.get(dimension);
        // A dimension that never had a volume answers with an empty index.
        return level == null ? SpawnIndex.empty() : level.snapshot;
    }

    /** Insert or replace one entry; an entry without a type or with no radius is removed instead. */
    public static void put(ServerLevel level, SpawnIndex.Entry<EntityType<?>> entry)
    {
        // An entry with a radius of 0 works as a removal of any entry with the same id.
        if (entry.type() == null || entry.radius() <= 0.0)
        {
            remove(level, entry.id());
            return;
        }
        LevelIndex index = LEVELS.computeIfAbsent(level.dimension(), dimension -> new LevelIndex());
        index.live.put(entry.id(), entry);
        publish(index);
    }

    public static void remove(ServerLevel level, long id)
    {
        LevelIndex index = LEVELS.get(level.dimension());
        // Publishing happens only when an entry was actually removed; removing an unknown id
        // changes nothing.
        if (index != null && index.live.remove(id) != null) publish(index);
    }

    public static int size(ResourceKey<Level> dimension)
    {
        return of(dimension).size();
    }

    private static void publish(LevelIndex index)
    {
        // Rebuilds the dimension's whole snapshot from every live entry, not just the changed one.
        index.snapshot = SpawnIndex.of(index.live.values());
        boolean any = false;
        // Every dimension is checked, since one dimension emptying does not mean all are empty.
        for (LevelIndex other : LEVELS.values())
        {
            if (!other.snapshot.isEmpty()) { any = true; break; }
        }
        anyActive = any;
    }

    @EventBusSubscriber(modid = "create_stats")
    public static final class Lifecycle
    {
        private Lifecycle()
        {
        }

        @SubscribeEvent
        public static void onStopped(ServerStoppedEvent event)
        {
            // Volumes from a stopped server do not carry over to the next one started in the same
            // process.
            LEVELS.clear();
            anyActive = false;
        }
    }
}
