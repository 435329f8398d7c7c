/*
 * Maps security endpoints to values, with a fallback value standing for unset. A lookup for a
 * dimensioned endpoint falls back to a legacy entry at the same position until settle moves legacy
 * entries into a dimension. save writes a dimension only for non-legacy keys, and load reads its
 * absence back as legacy.
 */
package com.alsator.security;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

final class EndpointTable<V> {

    private final V fallback;
    private final Map<SecurityEndpoint, V> entries = new HashMap<>();

    EndpointTable(V fallback) {
        this.fallback = fallback;
    }

    /**
     * A dimensioned miss retries the legacy key at the same position, so dimension-less data still
     * applies until settled.
     */
    V get(SecurityEndpoint endpoint) {
        V held = entries.get(endpoint);
        if (held == null && !endpoint.isLegacy()) {
            held = entries.get(SecurityEndpoint.legacy(endpoint.pos()));
        }
        return held == null ? fallback : held;
    }

    boolean holds(SecurityEndpoint endpoint) {
        return !Objects.equals(get(endpoint), fallback);
    }

    /**
     * Returns whether the map changed, judged against a snapshot. When settling, the legacy entry
     * at this position is dropped first, and a fallback value then removes the key. Without
     * settling, while a legacy entry exists, a fallback value is stored explicitly so it masks the
     * legacy value that get would otherwise return. With legacy 3 and fallback 0, set(endpoint, 0,
     * false) stores 0, and get returns 0, not 3.
     */
    boolean set(SecurityEndpoint endpoint, V value, boolean settling) {
        Map<SecurityEndpoint, V> before = Map.copyOf(entries);
        SecurityEndpoint legacy = SecurityEndpoint.legacy(endpoint.pos());
        boolean readable = !endpoint.isLegacy() && entries.containsKey(legacy);
        if (settling && readable) {
            entries.remove(legacy);
        }
        if (Objects.equals(value, fallback) && (settling || !readable)) {
            entries.remove(endpoint);
        } else {
            entries.put(endpoint, value);
        }
        return !before.equals(entries);
    }

    /**
     * Since && binds tighter than ||, this removes entries that are in the dimension, or legacy
     * when sweepLegacy is set, and whose position isGone reports.
     */
    boolean prune(String dim, Predicate<Long> isGone, boolean sweepLegacy) {
        return entries.keySet().removeIf(endpoint -> (endpoint.inDimension(dim)
                || sweepLegacy && endpoint.isLegacy()) && isGone.test(endpoint.pos()));
    }

    /**
     * Legacy keys are gathered first so the map is not changed while its key set is being
     * iterated; putIfAbsent lets an existing dimensioned entry win over the migrated legacy value.
     */
    boolean settle(String dimension) {
        Set<SecurityEndpoint> legacies = new HashSet<>();
        for (SecurityEndpoint endpoint : entries.keySet()) {
            if (endpoint.isLegacy()) {
                legacies.add(endpoint);
            }
        }
        for (SecurityEndpoint legacy : legacies) {
            V held = entries.remove(legacy);
            entries.putIfAbsent(legacy.in(dimension), held);
        }
        // This also drops the fallback-valued entries that set kept to mask legacy values.
        entries.values().removeIf(value -> Objects.equals(value, fallback));
        return !legacies.isEmpty();
    }

    boolean hasLegacy() {
        for (SecurityEndpoint endpoint : entries.keySet()) {
            if (endpoint.isLegacy()) {
                return true;
            }
        }
        return false;
    }

    int legacyCount() {
        int count = 0;
        for (SecurityEndpoint endpoint : entries.keySet()) {
            if (endpoint.isLegacy()) {
                count++;
            }
        }
        return count;
    }

    boolean isEmpty() {
        for (V value : entries.values()) {
            if (!Objects.equals(value, fallback)) {
                return false;
            }
        }
        return true;
    }

    Set<SecurityEndpoint> keys() {
        return Set.copyOf(entries.keySet());
    }

    void clear() {
        entries.clear();
    }

    void load(SecurityEndpoint endpoint, V value) {
        if (value != null) {
            entries.put(endpoint, value);
        }
    }

    ListTag save(BiConsumer<CompoundTag, V> write) {
        ListTag list = new ListTag();
        entries.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            CompoundTag entryTag = new CompoundTag();
            if (!entry.getKey().isLegacy()) {
                entryTag.putString("D", entry.getKey().dimension());
            }
            entryTag.putLong("P", entry.getKey().pos());
            write.accept(entryTag, entry.getValue());
            list.add(entryTag);
        });
        return list;
    }

    void load(ListTag list, Function<CompoundTag, V> read) {
        entries.clear();
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entryTag = list.getCompound(index);
            if (!entryTag.contains("P", Tag.TAG_LONG)) {
                continue;
            }
            SecurityEndpoint endpoint = entryTag.contains("D", Tag.TAG_STRING)
                    ? SecurityEndpoint.of(entryTag.getString("D"), entryTag.getLong("P"))
                    : SecurityEndpoint.legacy(entryTag.getLong("P"));
            load(endpoint, read.apply(entryTag));
        }
    }
}
