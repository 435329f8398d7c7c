/*
 * Saves a whole TimeSeriesStore onto an item stack's CUSTOM_DATA under one key, with optional
 * SnapshotMetadata describing its source under a second key. Writing always replaces the store.
 * Metadata is written only when some field carries information; otherwise the old metadata key is
 * removed so it cannot outlive the store it described. Readers copy the component tag and return
 * null, empty metadata, 0 or MetricType.GENERIC when pieces are missing.
 */
package com.alsator.data;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Manages stores in ItemStack CUSTOM_DATA components. */
public class MemoryCogData {
    private static final String TAG_KEY = "MemoryCogData";
    private static final String META_KEY = "MemoryCogMeta";
    /**
     * Every saved metadata tag carries this value, and load falls back to it for tags that have no
     * SchemaVersion.
     */
    private static final int SCHEMA_VERSION = 1;

    public record SnapshotMetadata(
            int schemaVersion,
            String sourceLabel,
            String sourceType,
            String dimensionId,
            @Nullable BlockPos sourcePos,
            long capturedGameTime,
            String lastDisplayText
    ) {
        public static SnapshotMetadata empty() {
            // The empty metadata has no position and a capture time of 0, which writeToStack
            // treats as carrying no metadata.
            return new SnapshotMetadata(SCHEMA_VERSION, "", "", "", null, 0L, "");
        }

        public boolean hasSourceDetails() {
            // Only label and type count here, so a dimension or position alone returns false.
            return !sourceLabel.isEmpty() || !sourceType.isEmpty();
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("SchemaVersion", schemaVersion);
            tag.putString("SourceLabel", sourceLabel);
            tag.putString("SourceType", sourceType);
            tag.putString("DimensionId", dimensionId);
            // The position is packed into one long and omitted when null, and load checks for the
            // key, so null survives the round trip.
            if (sourcePos != null) tag.putLong("SourcePos", sourcePos.asLong());
            tag.putLong("CapturedGameTime", capturedGameTime);
            tag.putString("LastDisplayText", lastDisplayText);
            return tag;
        }

        public static SnapshotMetadata load(@Nullable CompoundTag tag) {
            // A null or empty tag gives empty() rather than a record of blank fields read from it.
            if (tag == null || tag.isEmpty()) return empty();
            BlockPos pos = tag.contains("SourcePos") ? BlockPos.of(tag.getLong("SourcePos")) : null;
            return new SnapshotMetadata(
                    tag.contains("SchemaVersion") ? tag.getInt("SchemaVersion") : SCHEMA_VERSION,
                    tag.getString("SourceLabel"),
                    tag.getString("SourceType"),
                    tag.getString("DimensionId"),
                    pos,
                    tag.getLong("CapturedGameTime"),
                    tag.getString("LastDisplayText")
            );
        }
    }

    /** Write store to stack's CUSTOM_DATA component. */
    public static void writeToStack(ItemStack stack, TimeSeriesStore store) {
        // Passing empty metadata means this overload also strips any metadata already on the
        // stack.
        writeToStack(stack, store, SnapshotMetadata.empty());
    }

    /** Write store plus optional snapshot metadata to the stack's CUSTOM_DATA component. */
    public static void writeToStack(ItemStack stack, TimeSeriesStore store, @Nullable SnapshotMetadata metadata) {
        // A null argument is treated the same as empty metadata.
        SnapshotMetadata resolvedMetadata = metadata == null ? SnapshotMetadata.empty() : metadata;
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.put(TAG_KEY, store.save());
            // Metadata counts as empty only when label, type, dimension and text are blank, there
            // is no position and the time is 0 or less. For example, metadata with only
            // capturedGameTime 500 is kept.
            if (!resolvedMetadata.hasSourceDetails()
                    && resolvedMetadata.dimensionId().isEmpty()
                    && resolvedMetadata.sourcePos() == null
                    && resolvedMetadata.capturedGameTime() <= 0L
                    && resolvedMetadata.lastDisplayText().isEmpty()) {
                tag.remove(META_KEY);
            } else {
                tag.put(META_KEY, resolvedMetadata.save());
            }
        });
    }

    /** Returns null if no data. */
    @Nullable
    public static TimeSeriesStore readFromStack(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        CompoundTag tag = data.copyTag();
        // A non-compound value under the key is treated as no data.
        if (!tag.contains(TAG_KEY, Tag.TAG_COMPOUND)) return null;
        return TimeSeriesStore.load(tag.getCompound(TAG_KEY));
    }

    public static boolean hasData(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // This performs the same presence test as readFromStack but never deserializes the store.
        return data != null && data.copyTag().contains(TAG_KEY, Tag.TAG_COMPOUND);
    }

    public static SnapshotMetadata getMetadata(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return SnapshotMetadata.empty();
        CompoundTag tag = data.copyTag();
        // Stacks without a metadata compound get empty(), never null.
        return tag.contains(META_KEY, Tag.TAG_COMPOUND)
                ? SnapshotMetadata.load(tag.getCompound(META_KEY))
                : SnapshotMetadata.empty();
    }

    /** Number of stored samples, or 0 if none. */
    public static int getSampleCount(ItemStack stack) {
        // The whole store is deserialized just to read its count, and 0 is returned when there is
        // none.
        TimeSeriesStore store = readFromStack(stack);
        return store != null ? store.getSampleCount() : 0;
    }

    public static MetricType getMetricType(ItemStack stack) {
        TimeSeriesStore store = readFromStack(stack);
        // GENERIC is returned when the stack carries no store.
        return store != null ? store.getMetricType() : MetricType.GENERIC;
    }
}
