/*
 * Groups tank-bank positions and sizes the merged groups. partition scans a sorted copy of the
 * input once and cuts it into consecutive runs whose bounding box stays within the given limits.
 * capacity scales one member's capacity by the group size, and shareCapacity divides a total among
 * members as evenly as integers allow. Because partition sorts by ORDER first, the same set of
 * positions yields the same groups whatever the input order.
 */
package com.alsator.power;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

/**
 * The merge geometry for a tank bank: how a set of positions partitions into bounded groups
 * (deterministically), how a merged group's capacity scales with its size, and how a total
 * is split across members. Stateless.
 */
public final class FeBankMerge {

    private FeBankMerge() {
    }

    /** The order positions are scanned in: by Y, then X, then Z. */
    public static final Comparator<BlockPos> ORDER = Comparator.<BlockPos>comparingInt(Vec3i::getY)
            .thenComparingInt(Vec3i::getX)
            .thenComparingInt(Vec3i::getZ);

    /**
     * Greedily partition {@code bases} into groups whose bounding box is at most {@code maxSpan}
     * wide/long and {@code maxTall} tall. Admission follows {@link #ORDER}: a new group begins when
     * a scanned base no longer fits the current group's box. Each group is returned in
     * {@link #ORDER}. A lone position yields one group of one.
     */
    public static List<List<BlockPos>> partition(List<BlockPos> bases, int maxSpan, int maxTall) {
        // Sorting a copy leaves the caller's list untouched and makes the grouping independent of
        // input order.
        List<BlockPos> sorted = new ArrayList<>(bases);
        sorted.sort(ORDER);
        List<List<BlockPos>> groups = new ArrayList<>();
        List<BlockPos> current = new ArrayList<>();
        // These bounds are only placeholders; the first base overwrites them in the empty-group
        // branch.
        int minX = 0;
        int maxX = 0;
        int minZ = 0;
        int maxZ = 0;
        int minY = 0;
        int maxY = 0;
        for (BlockPos base : sorted) {
            if (current.isEmpty()) {
                current.add(base);
                minX = maxX = base.getX();
                minZ = maxZ = base.getZ();
                minY = maxY = base.getY();
                continue;
            }
            int nMinX = Math.min(minX, base.getX());
            int nMaxX = Math.max(maxX, base.getX());
            int nMinZ = Math.min(minZ, base.getZ());
            int nMaxZ = Math.max(maxZ, base.getZ());
            int nMinY = Math.min(minY, base.getY());
            int nMaxY = Math.max(maxY, base.getY());
            // The +1 turns coordinate differences into block counts, so maxSpan 3 admits x from 0
            // to 2 but rejects 3.
            boolean fits = nMaxX - nMinX + 1 <= maxSpan
                    && nMaxZ - nMinZ + 1 <= maxSpan
                    && nMaxY - nMinY + 1 <= maxTall;
            if (fits) {
                current.add(base);
                minX = nMinX;
                maxX = nMaxX;
                minZ = nMinZ;
                maxZ = nMaxZ;
                minY = nMinY;
                maxY = nMaxY;
            } else {
                // A closed group is never reopened, so a base that would have fit an earlier box
                // still starts a new group. With Y sorted first and maxTall 1, every change of Y
                // starts a new group.
                groups.add(current);
                current = new ArrayList<>();
                current.add(base);
                minX = maxX = base.getX();
                minZ = maxZ = base.getZ();
                minY = maxY = base.getY();
            }
        }
        // With empty input the loop never runs, current stays empty, and an empty list is
        // returned.
        if (!current.isEmpty()) {
            groups.add(current);
        }
        return groups;
    }

    /**
     * The merged group's scaled capacity: count 1 stays exactly the single capacity; otherwise
     * {@code base * count^exponent}, rounded, clamped to at least {@code base} and at most
     * {@link Integer#MAX_VALUE}. Zero when there is no base or no members.
     */
    public static int capacity(int count, int base, double exponent) {
        if (count <= 0 || base <= 0) {
            return 0;
        }
        if (count == 1) {
            return base;
        }
        // Example: base 1000, count 4, exponent 0.5 gives 2000. An exponent that would shrink the
        // result below base is clamped back up to 1000.
        double scaled = base * Math.pow(count, exponent);
        return (int) Math.max(base, Math.min(Integer.MAX_VALUE, Math.round(scaled)));
    }

    /**
     * Split {@code total} into {@code count} shares, giving one extra unit of the remainder to
     * each of the first shares. Returns an empty array when {@code count} is not positive.
     */
    public static int[] shareCapacity(int total, int count) {
        int[] splits = new int[Math.max(0, count)];
        if (splits.length == 0) {
            return splits;
        }
        // Example: total 10, count 3 gives even 3 and remainder 1, so the shares are 4, 3, 3,
        // which sum back to 10.
        int even = total / count;
        int remainder = total - even * count;
        for (int i = 0; i < splits.length; i++) {
            splits[i] = even + (remainder > 0 ? 1 : 0);
            if (remainder > 0) {
                remainder--;
            }
        }
        return splits;
    }
}
