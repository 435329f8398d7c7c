/*
 * Keeps a persistent per-level map from block position to a numbered identity that is unique
 * within each block type. idFor looks up the position and reuses its entry while the block type
 * matches. Otherwise it mints the next number for that type from a per-type counter and marks the
 * data dirty. save and load write both the position map and the counters, so numbering continues
 * across restarts instead of starting again at 1.
 */
package com.alsator.pa;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Assigns each physical sound source a small stable number for its block type.
 *
 * Every assignment is persisted and never removed, so a position keeps its number
 * for as long as the same block type stands there.
 */
public class DeviceIdRegistry extends SavedData {
    /**
     * The level's data storage keeps this data under this name; changing it would make get create
     * a fresh, empty registry.
     */
    private static final String DATA_NAME = "create_stats_device_ids";

    /** Cap on stored assignments; beyond it, new positions get {@link DeviceId#NONE}. */
    private static final int MAX_ENTRIES = 20_000;

    /** Immutable position -> stable per-block-type device identity. */
    private final Map<BlockPos, DeviceId> byPos = new LinkedHashMap<>();

    /** Per block-type key -> last number minted. */
    private final Map<String, Integer> nextByType = new LinkedHashMap<>();

    public static DeviceIdRegistry get(ServerLevel level) {
        // Loads from storage on first use and creates a new registry if none is saved; later calls
        // return the same instance.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(DeviceIdRegistry::new, DeviceIdRegistry::load),
                DATA_NAME);
    }

    private static DeviceIdRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        DeviceIdRegistry registry = new DeviceIdRegistry();
        // The tag keys here must match the ones save writes.
        ListTag entries = tag.getList("Entries", Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.getCompound(i);
            registry.byPos.put(BlockPos.of(entry.getLong("Pos")),
                    new DeviceId(entry.getString("Type"), entry.getInt("N")));
        }
        CompoundTag next = tag.getCompound("Next");
        for (String key : next.getAllKeys()) {
            // Restoring the counters keeps new numbers above those already handed out; without
            // them, a type would restart at 1 and collide with stored entries.
            registry.nextByType.put(key, next.getInt(key));
        }
        return registry;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        for (Map.Entry<BlockPos, DeviceId> entry : byPos.entrySet()) {
            CompoundTag value = new CompoundTag();
            // The position is stored as BlockPos's packed long and unpacked by BlockPos.of in
            // load.
            value.putLong("Pos", entry.getKey().asLong());
            value.putString("Type", entry.getValue().typeKey());
            value.putInt("N", entry.getValue().number());
            entries.add(value);
        }
        tag.put("Entries", entries);
        CompoundTag next = new CompoundTag();
        nextByType.forEach(next::putInt);
        tag.put("Next", next);
        return tag;
    }

    /** Returns the position's identity, assigning a new one when missing or when the block type changed. */
    public DeviceId idFor(BlockPos pos, BlockState state) {
        String type = typeKeyOf(state);
        // Air and unregistered blocks get NONE and nothing is stored.
        if (type.isEmpty()) {
            return DeviceId.NONE;
        }

        // An immutable copy is used as the key, so a caller mutating its own BlockPos cannot
        // corrupt the map.
        BlockPos key = pos.immutable();
        DeviceId existing = byPos.get(key);
        // A source can be replaced without notifying this registry. A type change is a
        // different source identity, but a state change of the same block keeps its number.
        if (existing != null && existing.typeKey().equals(type)) {
            return existing;
        }
        // The cap blocks only new positions; a known position whose type changed is still
        // reassigned.
        if (existing == null && byPos.size() >= MAX_ENTRIES) {
            return DeviceId.NONE;
        }

        // The first position of a type gets 1. Numbers are never reused: if a type-1 block is
        // replaced by another type and then by type 1 again, the position gets that type's next
        // number, not its old one.
        int number = nextByType.merge(type, 1, Integer::sum);
        DeviceId created = new DeviceId(type, number);
        byPos.put(key, created);
        // Without setDirty the new assignment would not be written on the next save.
        setDirty();
        return created;
    }

    /** Returns an existing assignment without creating one. */
    public DeviceId peek(BlockPos pos) {
        // No type check is made, so this can return an identity left from a block type that no
        // longer stands there.
        return byPos.getOrDefault(pos, DeviceId.NONE);
    }

    /** Convenience for level-generic call sites; non-server levels have no persistent identity. */
    public static DeviceId idFor(Level level, BlockPos pos, BlockState state) {
        if (level instanceof ServerLevel serverLevel) {
            return get(serverLevel).idFor(pos, state);
        }
        return DeviceId.NONE;
    }

    /** Full, namespaced block registry key, or empty for null or air. */
    public static String typeKeyOf(BlockState state) {
        // Returning an empty string instead of null lets idFor use isEmpty as its single "no
        // identity" test.
        if (state == null || state.isAir()) {
            return "";
        }
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return key == null ? "" : key.toString();
    }
}
