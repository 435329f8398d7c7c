/*
 * Holds the state of a set of lights and round-trips it through NBT. save writes each Entry as a
 * compound inside a "Lights" list, and load rebuilds the entries in the same order. Entry does the
 * per-light encoding with short keys. Its load supplies fixed defaults for keys a tag lacks, so
 * partial tags still produce complete entries.
 */
package com.alsator.battle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public record BattleLightSnapshot(List<BattleLightSnapshot.Entry> lights) {
    /**
     * Shared instance for snapshots with no lights; BattleObserverSnapshot.load falls back to it
     * when no lighting compound is stored.
     */
    private static final BattleLightSnapshot EMPTY = new BattleLightSnapshot(List.of());

    public static BattleLightSnapshot empty() {
        return EMPTY;
    }

    public int count() {
        return lights.size();
    }

    /**
     * Counts entries whose lit flag is set; this is 0 for an empty snapshot.
     */
    public int litCount() {
        int count = 0;
        for (Entry entry : lights) {
            if (entry.lit()) {
                count++;
            }
        }
        return count;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Entry entry : lights) {
            list.add(entry.save());
        }
        tag.put("Lights", list);
        return tag;
    }

    public static BattleLightSnapshot load(CompoundTag tag) {
        // Given TAG_COMPOUND, getList yields an empty list when the key is missing or holds
        // another element type, which leads to an empty snapshot.
        ListTag list = tag.getList("Lights", Tag.TAG_COMPOUND);
        List<Entry> result = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            result.add(Entry.load(list.getCompound(i)));
        }
        // List.copyOf makes the loaded list unmodifiable.
        return new BattleLightSnapshot(List.copyOf(result));
    }

    public record Entry(
            long pos, boolean lit, int pan, int tilt, int range, int brightness, int focus, int tint, boolean beamVisible,
            boolean volumetric,
            int trackingRange, int beamWidth, int lightSpread, boolean tracking, int maxRange, int peakRange, String trackingName,
            int effect, int effectSpeed) {
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putLong("P", pos);
            tag.putBoolean("L", lit);
            tag.putInt("Pa", pan);
            tag.putInt("Ti", tilt);
            tag.putInt("R", range);
            tag.putInt("B", brightness);
            tag.putInt("F", focus);
            tag.putInt("C", tint);
            tag.putBoolean("Bv", beamVisible);
            tag.putBoolean("V", volumetric);
            tag.putInt("Tk", trackingRange);
            tag.putInt("Bw", beamWidth);
            tag.putInt("Ls", lightSpread);
            tag.putBoolean("Tr", tracking);
            tag.putInt("Mr", maxRange);
            tag.putInt("Pr", peakRange);
            // An empty name is not written; on load, getString reads the missing "Tn" back as an
            // empty string, so the value survives the round trip.
            if (!trackingName.isEmpty()) tag.putString("Tn", trackingName);
            tag.putInt("Fx", effect);
            tag.putInt("Fs", effectSpeed);
            return tag;
        }

        public static Entry load(CompoundTag tag) {
            // Keys read with plain getters fall back to 0 or false when absent, the rest use the
            // inline defaults, and a missing "Bv" loads as visible. Arguments must follow the
            // record's component order exactly.
            return new Entry(
                    tag.getLong("P"), tag.getBoolean("L"), tag.getInt("Pa"), tag.getInt("Ti"),
                    tag.getInt("R"), tag.getInt("B"), tag.contains("F") ? tag.getInt("F") : 4,
                    tag.contains("C") ? tag.getInt("C") : 0xFFFFFF,
                    !tag.contains("Bv") || tag.getBoolean("Bv"), tag.getBoolean("V"),
                    tag.contains("Tk") ? tag.getInt("Tk") : 96,
                    tag.contains("Bw") ? tag.getInt("Bw") : 9,
                    tag.contains("Ls") ? tag.getInt("Ls") : 9,
                    tag.getBoolean("Tr"),
                    tag.contains("Mr") ? tag.getInt("Mr") : 64,
                    tag.contains("Pr") ? tag.getInt("Pr") : 32,
                    tag.getString("Tn"),
                    tag.getInt("Fx"),
                    tag.contains("Fs") ? tag.getInt("Fs") : 5);
        }
    }
}
