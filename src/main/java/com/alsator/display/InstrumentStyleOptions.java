/*
 * Stores named boolean style flags in insertion order and moves them through NBT (one boolean per
 * key) and network buffers (a count followed by key and value pairs). Absent keys are resolved by
 * the caller's default in getOption rather than stored.
 */
package com.alsator.display;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Generic per-instance boolean style options for instruments, keyed by name.
 */
public class InstrumentStyleOptions {

    /**
     * LinkedHashMap keeps the order keys were first added, which is the order save and encode
     * emit; overwriting a key keeps its place.
     */
    private final LinkedHashMap<String, Boolean> options = new LinkedHashMap<>();

    public InstrumentStyleOptions copy() {
        InstrumentStyleOptions copy = new InstrumentStyleOptions();
        copy.options.putAll(this.options);
        return copy;
    }

    public boolean isEmpty() {
        return options.isEmpty();
    }

    public boolean getOption(String key, boolean defaultValue) {
        return options.getOrDefault(key, defaultValue);
    }

    public void setOption(String key, boolean value) {
        // Null or empty keys are ignored without storing anything.
        if (key == null || key.isEmpty()) return;
        options.put(key, value);
    }

    public void clearOption(String key) {
        if (key == null || key.isEmpty()) return;
        options.remove(key);
    }

    public Map<String, Boolean> asMap() {
        // Read-only view of the live map, so it reflects later changes.
        return Collections.unmodifiableMap(options);
    }

    public void replaceAll(Map<String, Boolean> replacement) {
        options.clear();
        // A null replacement simply clears everything.
        if (replacement != null) {
            options.putAll(replacement);
        }
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, Boolean> entry : options.entrySet()) {
            tag.putBoolean(entry.getKey(), entry.getValue());
        }
        return tag;
    }

    public static InstrumentStyleOptions load(CompoundTag tag) {
        InstrumentStyleOptions options = new InstrumentStyleOptions();
        for (String key : tag.getAllKeys()) {
            // Reads every key as a boolean; a key holding a non-numeric tag loads as false.
            options.options.put(key, tag.getBoolean(key));
        }
        return options;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(options.size());
        for (Map.Entry<String, Boolean> entry : options.entrySet()) {
            // Keys longer than 128 characters cannot be written; decode reads with the same limit,
            // and its read order must match this write order.
            buf.writeUtf(entry.getKey(), 128);
            buf.writeBoolean(entry.getValue());
        }
    }

    public static InstrumentStyleOptions decode(FriendlyByteBuf buf) {
        InstrumentStyleOptions options = new InstrumentStyleOptions();
        int count = buf.readVarInt();
        for (int i = 0; i < count; i++) {
            options.options.put(buf.readUtf(128), buf.readBoolean());
        }
        return options;
    }
}
