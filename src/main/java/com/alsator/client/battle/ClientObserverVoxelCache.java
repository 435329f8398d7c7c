/*
 * Holds the latest voxel map received for each observer source position, together with the
 * wall-clock time it arrived. acceptPayload stores payloads, get and getLastUpdateMs read them,
 * and invalidate and clearAll drop entries. Every method is synchronized on the class, so reads
 * and writes from different threads see one consistent map.
 */
package com.alsator.client.battle;

import com.alsator.battle.DamageObserverVoxelMap;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

public final class ClientObserverVoxelCache {
    private static final long TTL_MS = 5_000L;
    private static final long REQUEST_THROTTLE_MS = 1_000L;
    private static final Map<BlockPos, Entry> CACHE = new HashMap<>();
    private static final Map<BlockPos, Long> LAST_REQUEST_MS = new HashMap<>();

    private ClientObserverVoxelCache() {
    }

    public static synchronized DamageObserverVoxelMap get(BlockPos sourcePos) {
        Entry entry = CACHE.get(sourcePos);
        return entry == null ? null : entry.map;
    }

    /**
     * Returns 0 when nothing is cached for the position.
     */
    public static synchronized long getLastUpdateMs(BlockPos sourcePos) {
        Entry entry = CACHE.get(sourcePos);
        return entry == null ? 0L : entry.receivedAtMs;
    }

    public static synchronized void ensureFresh(BlockPos sourcePos) {
        // Intentionally a no-op.
    }

    public static synchronized void acceptPayload(BlockPos sourcePos, DamageObserverVoxelMap payload) {
        long now = System.currentTimeMillis();
        // A null payload removes the entry, so get then returns null and getLastUpdateMs returns
        // 0.
        if (payload == null) {
            CACHE.remove(sourcePos);
            return;
        }
        CACHE.put(sourcePos, new Entry(payload, now));
    }

    public static synchronized void invalidate(BlockPos sourcePos) {
        CACHE.remove(sourcePos);
        LAST_REQUEST_MS.remove(sourcePos);
    }

    public static synchronized void clearAll() {
        CACHE.clear();
        LAST_REQUEST_MS.clear();
    }

    private static final class Entry {
        final DamageObserverVoxelMap map;
        final long receivedAtMs;

        Entry(DamageObserverVoxelMap map, long receivedAtMs) {
            this.map = map;
            this.receivedAtMs = receivedAtMs;
        }
    }
}
