/*
 * An immutable sample of a train's charge, with the derived percentage and age labels built from
 * it. It also provides NBT save and load for TrainChargeLedger and a nullable network encoding.
 * The compact constructor normalises its input, so every other method can rely on non-negative
 * figures and a non-null place.
 */
package com.alsator.train.power;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * A train's stored charge and capacity at a game tick, and where it was read.
 */
public record TrainChargeReading(int stored, int capacity, long tick, String where) {

    public TrainChargeReading {
        // Negative inputs are clamped to zero, so a loaded or decoded -5 becomes 0.
        stored = Math.max(0, stored);
        capacity = Math.max(0, capacity);
        where = where == null ? "" : where;
    }

    public boolean hasStorage() {
        return capacity > 0;
    }

    /** Zero when the train has no banks aboard. */
    public double fraction() {
        // The ratio is capped at 1.0, so a stored amount above capacity, such as 1200 of 1000,
        // reads as full.
        return capacity <= 0 ? 0.0 : Math.min(1.0, stored / (double) capacity);
    }

    public int percent() {
        // Rounds halves up: 1 stored of 8 gives 0.125, so the percent is 13.
        return (int) Math.round(fraction() * 100.0);
    }

    public long ageTicks(long now) {
        // Clamped at zero, so a reading stamped later than now gets age 0 instead of a negative
        // age.
        return Math.max(0L, now - tick);
    }

    /** Live for up to two seconds (40 ticks). */
    public boolean isLive(long now) {
        return ageTicks(now) <= 40L;
    }

    /** The reading's age as a short label. */
    public String ageLabel(long now) {
        long ageTicks = ageTicks(now);
        if (ageTicks <= 40L)
            return "live";
        // At 20 ticks per second, 41 ticks gives "2s ago", 2400 ticks gives "2 min ago" and 90000
        // ticks gives "1 h ago".
        long seconds = ageTicks / 20L;
        if (seconds < 60L)
            return seconds + "s ago";
        if (seconds < 3600L)
            return (seconds / 60L) + " min ago";
        return (seconds / 3600L) + " h ago";
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("S", stored);
        tag.putInt("C", capacity);
        tag.putLong("T", tick);
        // An empty place is not written, so only readings that have a place carry a W entry.
        if (!where.isEmpty())
            tag.putString("W", where);
        return tag;
    }

    public static TrainChargeReading load(CompoundTag tag) {
        return new TrainChargeReading(
                tag.getInt("S"),
                tag.getInt("C"),
                tag.getLong("T"),
                tag.getString("W"));
    }

    public static void encodeNullable(FriendlyByteBuf buf, @Nullable TrainChargeReading reading) {
        // A leading boolean marks whether a reading is present. decodeNullable must read the
        // fields in exactly this order: varint stored, varint capacity, long tick, then the place
        // string.
        buf.writeBoolean(reading != null);
        if (reading != null) {
            buf.writeVarInt(reading.stored());
            buf.writeVarInt(reading.capacity());
            buf.writeLong(reading.tick());
            buf.writeUtf(reading.where());
        }
    }

    @Nullable
    public static TrainChargeReading decodeNullable(FriendlyByteBuf buf) {
        if (!buf.readBoolean())
            return null;
        return new TrainChargeReading(buf.readVarInt(), buf.readVarInt(), buf.readLong(), buf.readUtf());
    }
}
