/*
 * Stores one snapshot of a train sighting on an item stack, under the LensReading key of the
 * CUSTOM_DATA component, and reads it back as a Reading. write copies every record field into a
 * nested compound with short keys. read pulls the same keys back out, falling back to
 * Reading.empty() when the component or the key is absent. has lets callers tell a stored reading
 * apart from that fallback.
 */
package com.alsator.data;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Lightweight single-reading data container stored in the conductor's-lens item's CUSTOM_DATA
 * component. One sample, not a time-series.
 */
public final class ConductorsLensData {
    /**
     * Nesting the reading under one key leaves any other CUSTOM_DATA entries on the stack
     * untouched.
     */
    private static final String KEY = "LensReading";

    /**
     * One sighting. {@code trainName} is empty when no train was seen; distances are -1 when
     * unknown. Gate display logic on {@link #hasTrain()} / {@link #hasDestination()}.
     */
    public record Reading(
            long time,
            String trainName,
            float speedMps,
            float maxSpeedMps,
            int carriages,
            String owner,
            String destinationName,
            double distanceToDestination,
            boolean waitingForSignal,
            double distanceToSignal,
            int fuelTicks,
            int itemCount,
            String topItem,
            int fluidAmount,
            String topFluid
    ) {
        public static Reading empty() {
            // Both distances are -1 and all strings are blank, so hasTrain and hasDestination are
            // both false; every other number is zero.
            return new Reading(0L, "", 0f, 0f, 0, "", "", -1d, false, -1d, 0, 0, "", 0, "");
        }

        /** True if this reading names a train. */
        public boolean hasTrain() { return !trainName.isEmpty(); }

        /**
         * Whether a destination exists depends only on its name, so a distance can be present
         * while this returns false.
         */
        public boolean hasDestination() { return !destinationName.isEmpty(); }
    }

    private ConductorsLensData() {}

    public static void write(ItemStack stack, Reading reading) {
        // CustomData.update hands the lambda a copy of the stack's existing tag and stores the
        // result back, so only KEY is replaced.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            CompoundTag out = new CompoundTag();
            // These short keys must match the ones read uses exactly, because a mismatched key
            // reads back as a default value.
            out.putLong("t", reading.time());
            out.putString("train", reading.trainName());
            out.putFloat("speed", reading.speedMps());
            out.putFloat("maxSpeed", reading.maxSpeedMps());
            out.putInt("carriages", reading.carriages());
            out.putString("owner", reading.owner());
            out.putString("dest", reading.destinationName());
            out.putDouble("destDist", reading.distanceToDestination());
            out.putBoolean("waitSignal", reading.waitingForSignal());
            out.putDouble("signalDist", reading.distanceToSignal());
            out.putInt("fuel", reading.fuelTicks());
            out.putInt("items", reading.itemCount());
            out.putString("topItem", reading.topItem());
            out.putInt("fluid", reading.fluidAmount());
            out.putString("topFluid", reading.topFluid());
            // Any earlier reading under KEY is replaced as a whole, not merged.
            tag.put(KEY, out);
        });
    }

    /** True iff this stack carries a previous reading. */
    public static boolean has(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // The type check means a non-compound value under KEY counts as absent, which agrees with
        // read.
        return data != null && data.copyTag().contains(KEY, Tag.TAG_COMPOUND);
    }

    public static Reading read(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return Reading.empty();
        CompoundTag tag = data.copyTag();
        if (!tag.contains(KEY, Tag.TAG_COMPOUND)) return Reading.empty();
        CompoundTag in = tag.getCompound(KEY);
        // Keys missing from the inner compound read as 0, "" or false, so a partial compound
        // yields distances of 0 rather than the -1 that empty() uses.
        return new Reading(
                in.getLong("t"),
                in.getString("train"),
                in.getFloat("speed"),
                in.getFloat("maxSpeed"),
                in.getInt("carriages"),
                in.getString("owner"),
                in.getString("dest"),
                in.getDouble("destDist"),
                in.getBoolean("waitSignal"),
                in.getDouble("signalDist"),
                in.getInt("fuel"),
                in.getInt("items"),
                in.getString("topItem"),
                in.getInt("fluid"),
                in.getString("topFluid")
        );
    }
}
