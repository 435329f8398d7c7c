/*
 * Keeps a bounded set of zapped entity ids, each with an expiry tick, in insertion order. remember
 * stamps an id with now + TTL and evicts from the head past MAX. has checks the stamp is still in
 * the future, and prune drops expired entries. pack and unpack flatten the map to longs for
 * saving.
 */
package com.alsator.stormcoil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Remembers which entities were zapped, each until an expiry time, holding at
 * most {@link #MAX} entries and dropping the oldest first.
 */
public final class CoilZapMemory {

    /** One in-game day, in ticks. */
    public static final long TTL = 24000L;

    public static final int MAX = 256;

    private final LinkedHashMap<UUID, Long> until = new LinkedHashMap<>();

    public void remember(UUID id, long now) {
        until.remove(id); // a refresh moves the entry to the end of the line
        until.put(id, now + TTL);
        // Eviction takes the head of the map, which is the oldest insert or refresh. With 256
        // held, remembering a new id drops the one least recently remembered.
        while (until.size() > MAX) {
            Iterator<UUID> it = until.keySet().iterator();
            it.next();
            it.remove();
        }
    }

    public boolean has(UUID id, long now) {
        Long t = until.get(id);
        // Expiry is exclusive: at now equal to the stored tick, has returns false, and prune also
        // removes the entry (t <= now).
        return t != null && now < t;
    }

    public void prune(long now) {
        until.values().removeIf(t -> t <= now);
    }

    public int size() {
        return until.size();
    }

    /** uuid hi, uuid lo, expiry for each entry, in insertion order. */
    public long[] pack() {
        long[] out = new long[until.size() * 3];
        int i = 0;
        for (Map.Entry<UUID, Long> e : until.entrySet()) {
            out[i++] = e.getKey().getMostSignificantBits();
            out[i++] = e.getKey().getLeastSignificantBits();
            out[i++] = e.getValue();
        }
        return out;
    }

    public void unpack(long[] saved) {
        until.clear();
        // Replaces the contents rather than merging, ignores a trailing partial triple, and does
        // not trim to MAX.
        for (int i = 0; i + 2 < saved.length; i += 3) {
            until.put(new UUID(saved[i], saved[i + 1]), saved[i + 2]);
        }
    }
}
