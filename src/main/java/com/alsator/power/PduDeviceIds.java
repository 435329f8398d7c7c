/*
 * Gives device positions small numeric IDs so that devices sharing a display name can be told
 * apart. Each position gets the lowest positive number not held by another position with the same
 * name. assigned and namedAs always get and lose keys together, and an ID is kept only while the
 * position's recorded name is unchanged. assignAll numbers new or renamed devices in x, y, z order
 * so the result is repeatable, and label formats the ID for display.
 */
package com.alsator.power;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

public final class PduDeviceIds {

    public static final int PRUNE_ABOVE = 1024;
    public static final int DISPLAY_DIGITS = 2;

    private final Map<BlockPos, Integer> assigned = new HashMap<>();

    private final Map<BlockPos, String> namedAs = new HashMap<>();

    public void clear() {
        assigned.clear();
        namedAs.clear();
    }

    public int size() {
        return assigned.size();
    }

    public int peek(BlockPos abs) {
        return assigned.getOrDefault(abs, 0);
    }

    /**
     * Example: positions A and B named "Press" hold 1 and 3, so a new C named "Press" gets 2. If a
     * position is renamed, its old ID is replaced.
     */
    public int idFor(BlockPos abs, String cleanName, Map<BlockPos, String> allDevices) {
        Integer existing = assigned.get(abs);
        if (existing != null && cleanName.equals(namedAs.get(abs))) {
            return existing;
        }
        Set<Integer> used = new HashSet<>();
        for (Map.Entry<BlockPos, Integer> e : assigned.entrySet()) {
            if (e.getKey().equals(abs)) {
                continue;
            }
            if (cleanName.equals(namedAs.get(e.getKey()))) {
                used.add(e.getValue());
            }
        }
        int id = 1;
        while (used.contains(id)) {
            id++;
        }
        // Stores immutable positions as keys, so later changes to a mutable position passed in
        // cannot alter the map.
        assigned.put(abs.immutable(), id);
        namedAs.put(abs.immutable(), cleanName);
        // Past PRUNE_ABOVE entries, only positions in allDevices are kept, including the one just
        // assigned if it is there.
        if (assigned.size() > PRUNE_ABOVE) {
            prune(allDevices.keySet());
        }
        return id;
    }

    public void prune(Set<BlockPos> liveSet) {
        assigned.keySet().retainAll(liveSet);
        namedAs.keySet().retainAll(liveSet);
    }

    public void assignAll(Map<BlockPos, String> allDevices) {
        List<BlockPos> fresh = new ArrayList<>();
        for (Map.Entry<BlockPos, String> e : allDevices.entrySet()) {
            Integer id = assigned.get(e.getKey());
            if (id == null || !e.getValue().equals(namedAs.get(e.getKey()))) {
                fresh.add(e.getKey());
            }
        }
        if (fresh.isEmpty()) {
            return;
        }
        fresh.sort((a, b) -> {
            if (a.getX() != b.getX()) {
                return Integer.compare(a.getX(), b.getX());
            }
            if (a.getY() != b.getY()) {
                return Integer.compare(a.getY(), b.getY());
            }
            return Integer.compare(a.getZ(), b.getZ());
        });
        for (BlockPos p : fresh) {
            idFor(p, allDevices.get(p), allDevices);
        }
    }

    /**
     * An ID of 0 or less, which is what peek returns for an unknown position, or hideId gives the
     * bare label. Otherwise the ID is zero-padded to two digits: 7 gives "Press ID:07" and 123
     * gives "Press ID:123".
     */
    public static String label(String cleanLabel, int id, boolean hideId) {
        if (id <= 0 || hideId) {
            return cleanLabel;
        }
        StringBuilder digits = new StringBuilder(Integer.toString(id));
        while (digits.length() < DISPLAY_DIGITS) {
            digits.insert(0, '0');
        }
        return cleanLabel + " ID:" + digits;
    }
}
