/*
 * Holds one node's per-item low/high marks plus its relay modes, stall and chart windows and probe
 * preference, and writes them into a "Settings" compound and reads them back. The marks live in an
 * access-ordered map capped at MAX_MARKS. Reads through marks() and writes through setMarks() both
 * refresh an entry's recency, and the least recently touched entry is dropped once the cap is
 * passed. load() always clears the marks first, so a tag without "Settings" leaves no marks but
 * keeps every other field as it was.
 */
package com.alsator.blockentity.inventory;

import com.alsator.inventory.core.MarkLadder;
import com.alsator.inventory.core.SetPointRelay;
import com.alsator.inventory.core.StallDetector;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * The inventory node's persisted side settings: the per-item SET marks (bounded,
 * least-recently-touched evicted), the relays' UI modes, the stall window, the line-chart
 * window, and the behind-watching pick policy.
 */
public final class InventorySettings {
    public static final String CONTAINER = "container";
    public static final String BELT = "belt";
    public static final String ENERGY = "energy";

    public record Marks(long low, long high) {}

    /** Upper bound on stored marks; the least recently touched entry is evicted first. */
    public static final int MAX_MARKS = 16;

    /**
     * Iteration runs from least to most recently touched, so save() writes entries in that order
     * and the eviction loop's first key is always the stalest.
     */
    private final LinkedHashMap<String, Marks> marks =
            new LinkedHashMap<>(16, 0.75f, true);   // access-ordered: get/put mark most-recent
    public SetPointRelay.Mode lowMode = SetPointRelay.Mode.STEADY;
    public SetPointRelay.Mode highMode = SetPointRelay.Mode.STEADY;
    /**
     * Saved as a byte, and load() wraps it into the STALL_TICKS index range.
     */
    public int stallIndex = 1;
    /**
     * load() restores a stored 1 as 1 and any other value, including a missing one, as 3.
     */
    public int chartDays = 3;

    /** Persisted only when set; null means unset. */
    public Boolean dieselMulti;

    /** Behind-watching mode: prefer a key-matching co-located probe over the facing one. */
    public boolean preferBehind;

    /**
     * A get on this access-ordered map counts as a touch even for a read. Unset keys return the
     * ladder defaults without storing them, so they cannot evict anything.
     */
    public Marks marks(String key, MarkLadder ladder) {
        Marks m = marks.get(key);
        return m != null ? m : new Marks(ladder.defaultLow(), ladder.defaultHigh());
    }

    /** Stores the clamped pair (high kept strictly above low), LRU-bounded. */
    public void setMarks(String key, MarkLadder ladder, long low, long high) {
        long l = ladder.clampTyped(low);
        long h = ladder.clampTyped(high);
        // When the clamped high is not above low, high becomes low+1 capped at typedMax. For
        // example, with typedMax 100, low 10 and high 10 give (10,11), while low 100 and high 40
        // give h=100, so l drops to 99 and the pair stored is (99,100).
        if (h <= l) {
            h = Math.min(ladder.typedMax(), l + 1);
            if (h <= l) {
                l = h - 1;
            }
        }
        marks.put(key, new Marks(l, h));
        // Re-putting an existing key does not grow the map, so this loop only removes something
        // when a new key pushes the size to MAX_MARKS+1.
        while (marks.size() > MAX_MARKS) {
            marks.remove(marks.keySet().iterator().next());
        }
    }

    public void save(CompoundTag tag) {
        CompoundTag s = new CompoundTag();
        ListTag list = new ListTag();
        for (var entry : marks.entrySet()) {
            CompoundTag e = new CompoundTag();
            e.putString("K", entry.getKey());
            e.putLong("L", entry.getValue().low());
            e.putLong("H", entry.getValue().high());
            list.add(e);
        }
        s.put("Marks", list);
        // Modes are stored by ordinal and restored with byOrdinal, so reordering Mode's constants
        // changes the meaning of saved data.
        s.putByte("LowMode", (byte) lowMode.ordinal());
        s.putByte("HighMode", (byte) highMode.ordinal());
        s.putByte("Stall", (byte) stallIndex);
        s.putByte("ChartDays", (byte) chartDays);
        s.putBoolean("PreferBehind", preferBehind);
        if (dieselMulti != null) {
            s.putBoolean("DieselMulti", dieselMulti);
        }
        tag.put("Settings", s);
    }

    public void load(CompoundTag tag) {
        marks.clear();
        if (!tag.contains("Settings", Tag.TAG_COMPOUND)) {
            return;
        }
        CompoundTag s = tag.getCompound("Settings");
        ListTag list = s.getList("Marks", Tag.TAG_COMPOUND);
        // Only the first MAX_MARKS entries are read. A repeated key overwrites the earlier one,
        // and negative stored values come back as 0.
        for (int i = 0; i < list.size() && i < MAX_MARKS; i++) {
            CompoundTag e = list.getCompound(i);
            marks.put(e.getString("K"),
                    new Marks(Math.max(0, e.getLong("L")), Math.max(0, e.getLong("H"))));
        }
        lowMode = SetPointRelay.Mode.byOrdinal(s.getByte("LowMode"));
        highMode = SetPointRelay.Mode.byOrdinal(s.getByte("HighMode"));
        // floorMod keeps the index in [0, length) even for a negative byte; with a length of 4, a
        // stored -1 becomes 3.
        stallIndex = Math.floorMod(s.getByte("Stall"), StallDetector.STALL_TICKS.length);
        chartDays = s.getByte("ChartDays") == 1 ? 1 : 3;
        preferBehind = s.getBoolean("PreferBehind");
        // An absent flag restores null, so "unset" survives a save/load round trip.
        dieselMulti = s.contains("DieselMulti") ? s.getBoolean("DieselMulti") : null;
    }
}
