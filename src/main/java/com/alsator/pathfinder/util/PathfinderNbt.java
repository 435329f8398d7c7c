/*
 * Converts route point lists and float lists to and from NBT tags and network buffers, and clamps
 * payload bytes, text and UUIDs. Every writer stores at most maxPoints or maxValues entries, a
 * negative limit counts as zero, and a null list is written as empty. Buffer reads and writes must
 * use the same limit: the writer puts a VarInt count first, and the reader throws
 * IllegalArgumentException for any count above its limit before it reads an element. The NBT
 * readers instead cut the list short without error, and all readers return immutable lists.
 */
package com.alsator.pathfinder.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/** Shared NBT/packet serialization ceilings and primitive codecs for route data. */
public final class PathfinderNbt {
    public static final int MAX_ROUTE_POINTS = 512;
    public static final int MAX_ROUTE_NAME_LENGTH = 128;
    public static final int MAX_PAYLOAD_BYTES = 16_384;

    private PathfinderNbt() {}

    public static ListTag writeVec3List(List<Vec3> points, int maxPoints) {
        ListTag list = new ListTag();
        // Null points are skipped, so the tag list can be shorter than count; for five points with
        // a null at index 2 and a limit of 4, three tags are written.
        final int count = Math.min(points == null ? 0 : points.size(), Math.max(0, maxPoints));
        for (int i = 0; i < count; i++) {
            Vec3 point = points.get(i);
            if (point == null) continue;
            CompoundTag tag = new CompoundTag();
            tag.putDouble("X", point.x);
            tag.putDouble("Y", point.y);
            tag.putDouble("Z", point.z);
            list.add(tag);
        }
        return list;
    }

    public static List<Vec3> readVec3List(CompoundTag root, String key, int maxPoints) {
        if (root == null || !root.contains(key, Tag.TAG_LIST)) return List.of();
        // Asking for compound elements makes a list stored with a different element type read as
        // empty, and missing X, Y or Z entries read as 0.0.
        ListTag list = root.getList(key, Tag.TAG_COMPOUND);
        final int count = Math.min(list.size(), Math.max(0, maxPoints));
        List<Vec3> points = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            CompoundTag tag = list.getCompound(i);
            points.add(new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z")));
        }
        return List.copyOf(points);
    }

    public static void writeVec3List(FriendlyByteBuf buf, List<Vec3> points, int maxPoints) {
        // Unlike the NBT writer, a null point is written as the origin, so the number of triples
        // always matches the count prefix.
        final int count = Math.min(points == null ? 0 : points.size(), Math.max(0, maxPoints));
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            Vec3 point = points.get(i);
            buf.writeDouble(point == null ? 0.0D : point.x);
            buf.writeDouble(point == null ? 0.0D : point.y);
            buf.writeDouble(point == null ? 0.0D : point.z);
        }
    }

    public static List<Vec3> readVec3List(FriendlyByteBuf buf, int maxPoints) {
        final int encodedCount = readBoundedListSize(buf, maxPoints);
        final int retained = Math.min(encodedCount, Math.max(0, maxPoints));
        List<Vec3> points = new ArrayList<>(retained);
        // The loop consumes every encoded triple, so the buffer position ends just after this
        // list, where the next field starts.
        for (int i = 0; i < encodedCount; i++) {
            Vec3 point = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
            if (i < retained) points.add(point);
        }
        return List.copyOf(points);
    }

    public static ListTag writeFloatList(List<Float> values, int maxValues) {
        ListTag list = new ListTag();
        final int count = Math.min(values == null ? 0 : values.size(), Math.max(0, maxValues));
        for (int i = 0; i < count; i++) {
            CompoundTag tag = new CompoundTag();
            // A null entry becomes 0.0F, so the tag list always has exactly count elements.
            tag.putFloat("V", values.get(i) == null ? 0.0F : values.get(i));
            list.add(tag);
        }
        return list;
    }

    public static List<Float> readFloatList(CompoundTag root, String key, int maxValues) {
        if (root == null || !root.contains(key, Tag.TAG_LIST)) return List.of();
        ListTag list = root.getList(key, Tag.TAG_COMPOUND);
        final int count = Math.min(list.size(), Math.max(0, maxValues));
        List<Float> values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) values.add(list.getCompound(i).getFloat("V"));
        return List.copyOf(values);
    }

    public static void writeFloatList(FriendlyByteBuf buf, List<Float> values, int maxValues) {
        final int count = Math.min(values == null ? 0 : values.size(), Math.max(0, maxValues));
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) buf.writeFloat(values.get(i) == null ? 0.0F : values.get(i));
    }

    public static List<Float> readFloatList(FriendlyByteBuf buf, int maxValues) {
        final int encodedCount = readBoundedListSize(buf, maxValues);
        final int retained = Math.min(encodedCount, Math.max(0, maxValues));
        List<Float> values = new ArrayList<>(retained);
        for (int i = 0; i < encodedCount; i++) {
            float value = buf.readFloat();
            if (i < retained) values.add(value);
        }
        return List.copyOf(values);
    }

    public static byte[] safePayload(byte[] encoded) {
        if (encoded == null || encoded.length == 0) return new byte[0];
        // Longer arrays are cut to their first 16,384 bytes; the result is always a new array, not
        // the argument.
        return Arrays.copyOf(encoded, Math.min(encoded.length, MAX_PAYLOAD_BYTES));
    }

    public static String safeText(String value, int maxLength) {
        // Blank input such as "   " becomes the empty string, while other text keeps its
        // whitespace; "abcdef" with a limit of 4 becomes "abcd".
        if (value == null || value.isBlank()) return "";
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    public static UUID readUuidOrRandom(CompoundTag root, String key) {
        // A missing or non-UUID entry yields a fresh random UUID, so repeated calls on the same
        // tag give different ids.
        return root != null && root.hasUUID(key) ? root.getUUID(key) : UUID.randomUUID();
    }

    private static int readBoundedListSize(FriendlyByteBuf buf, int maxElements) {
        final int size = buf.readVarInt();
        final int bounded = Math.max(0, maxElements);
        // The limit is clamped first, so with maxElements of -3 any positive count throws; a
        // negative count from a malformed VarInt also throws.
        if (size < 0 || size > bounded) {
            throw new IllegalArgumentException("Pathfinder list size out of bounds: " + size + " > " + bounded);
        }
        return size;
    }
}
