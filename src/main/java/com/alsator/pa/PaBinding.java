/*
 * Records what a station broadcasts: a kind, a position and an optional id string, which is empty
 * for devices. It can build a string key and save to or load from a compact tag.
 */
package com.alsator.pa;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * What a station broadcasts, and where to find it.
 */
public record PaBinding(Kind kind, BlockPos pos, String metricId) {

    /** The ordinal is saved, so the order matters. */
    public enum Kind {
        /** A single metric. */
        METRIC,
        /** A device. */
        DEVICE,
        /** A channel program, identified by {@code metricId}. */
        CHANNEL
    }

    public static PaBinding metric(BlockPos pos, String metricId) {
        return new PaBinding(Kind.METRIC, pos.immutable(), metricId);
    }

    public static PaBinding device(BlockPos pos) {
        return new PaBinding(Kind.DEVICE, pos.immutable(), "");
    }

    public static PaBinding channel(BlockPos pos, String programId) {
        return new PaBinding(Kind.CHANNEL, pos.immutable(), programId);
    }

    /** Stable, human-readable and unique key for this binding. */
    public String key() {
        // The first letters M, D and C are distinct, so the key is unique per kind, packed
        // position and id; e.g. "D@<packed pos>" for a device, with no id suffix.
        return kind.name().charAt(0) + "@" + pos.asLong() + (metricId.isEmpty() ? "" : ":" + metricId);
    }

    public net.minecraft.nbt.CompoundTag save() {
        var tag = new net.minecraft.nbt.CompoundTag();
        tag.putByte("K", (byte) kind.ordinal());
        tag.putLong("P", pos.asLong());
        // An empty id is not written, and on load getString returns an empty string for the
        // missing key, so the round trip keeps it empty.
        if (!metricId.isEmpty()) tag.putString("M", metricId);
        return tag;
    }

    /** An out-of-range kind wraps around through {@code floorMod} rather than throwing. */
    public static PaBinding load(net.minecraft.nbt.CompoundTag tag) {
        Kind[] kinds = Kind.values();
        // Example: a stored byte of -1 wraps to 2 (CHANNEL), and 3 wraps to 0 (METRIC).
        Kind kind = kinds[Math.floorMod(tag.getByte("K"), kinds.length)];
        return new PaBinding(kind, BlockPos.of(tag.getLong("P")), tag.getString("M"));
    }
}
