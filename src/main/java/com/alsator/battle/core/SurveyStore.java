/*
 * Records block positions in parallel arrays indexed by slot, with a hash map from packed position
 * back to slot, so lookups work in both directions. Block ids are interned into a palette whose
 * entries each carry a system. Per-system total and lost counters are adjusted on every add, load,
 * loss, restore, re-palette and removal, so they always match the slots. Removal moves the last
 * slot into the gap, so a slot number stays valid only until the next remove. A cursor hands out
 * slots round-robin.
 */
package com.alsator.battle.core;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Bounded survey of packed block positions, each with its block, system, loss tick and cause. */
public final class SurveyStore {
    /**
     * Upper bound on slots; add and load return -1 once reached, and grow never allocates past it.
     */
    public static final int CAP = 65536;
    /**
     * Sentinel in lostAt for a block not lost, so any real tick, including 0, marks a loss.
     */
    public static final long INTACT = Long.MIN_VALUE;

    public static final byte CAUSE_HIT = 0;
    public static final byte CAUSE_BLAST = 1;
    public static final byte CAUSE_FIRE = 2;
    public static final byte CAUSE_PLAYER = 3;
    public static final byte CAUSE_SEPARATED = 4;

    private static final int SYSTEMS = BattleSystem.values().length;
    private int size;
    /**
     * Parallel arrays start at 256 entries and are enlarged by grow; only the first size entries
     * are meaningful.
     */
    private int[] pos = new int[256];
    private short[] pal = new short[256];
    private long[] lostAt = new long[256];
    private byte[] cause = new byte[256];
    /**
     * The default return of -1 set in the constructor is what slotOf reports for an unknown
     * position and what removePacked tests for.
     */
    private final Int2IntOpenHashMap slots = new Int2IntOpenHashMap();
    private final List<String> palette = new ArrayList<>();
    private final Map<String, Integer> paletteIndex = new HashMap<>();
    /**
     * Grown by doubling in paletteOf; clear leaves it alone because entries are overwritten as the
     * palette is rebuilt.
     */
    private byte[] paletteSystem = new byte[16];
    private final int[] total = new int[SYSTEMS];
    private final int[] lost = new int[SYSTEMS];
    private int lostCount;
    private int cursor;
    /**
     * -1 until setTaken is called, and set back to -1 by clear.
     */
    private long taken = -1L;

    public SurveyStore() {
        slots.defaultReturnValue(-1);
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public boolean isFull() {
        return size >= CAP;
    }

    public int lostCount() {
        return lostCount;
    }

    public int intactCount() {
        return size - lostCount;
    }

    public long taken() {
        return taken;
    }

    public void setTaken(long taken) {
        this.taken = taken;
    }

    public int slotOf(int packed) {
        return slots.get(packed);
    }

    public int packedAt(int slot) {
        return pos[slot];
    }

    public int paletteAt(int slot) {
        return pal[slot];
    }

    public String blockAt(int slot) {
        return palette.get(pal[slot]);
    }

    public BattleSystem systemAt(int slot) {
        return BattleSystem.byOrdinal(paletteSystem[pal[slot]]);
    }

    public boolean isLost(int slot) {
        return lostAt[slot] != INTACT;
    }

    public long lostAt(int slot) {
        return lostAt[slot];
    }

    public byte causeAt(int slot) {
        return cause[slot];
    }

    public int total(BattleSystem system) {
        return total[system.ordinal()];
    }

    public int lost(BattleSystem system) {
        return lost[system.ordinal()];
    }

    public List<String> palette() {
        return List.copyOf(palette);
    }

    public int paletteSize() {
        return palette.size();
    }

    public String paletteId(int index) {
        return palette.get(index);
    }

    public BattleSystem paletteSystem(int index) {
        return BattleSystem.byOrdinal(paletteSystem[index]);
    }

    /**
     * With size 3, successive calls give 0, 1, 2, 0; the wrap check also covers a size that shrank
     * since the last call.
     */
    public int nextSlot() {
        if (size == 0) {
            return -1;
        }
        if (cursor >= size) {
            cursor = 0;
        }
        return cursor++;
    }

    public void clear() {
        // Only size is reset; array contents past size are stale and are overwritten by later
        // adds.
        size = 0;
        slots.clear();
        palette.clear();
        paletteIndex.clear();
        Arrays.fill(total, 0);
        Arrays.fill(lost, 0);
        lostCount = 0;
        cursor = 0;
        taken = -1L;
    }

    public int paletteOf(String id, BattleSystem system) {
        // An id already in the palette keeps its first system; the system argument applies only to
        // new ids, and setPaletteSystem changes it afterwards.
        Integer known = paletteIndex.get(id);
        if (known != null) return known;
        int index = palette.size();
        // pal stores indices as shorts, so the palette stops below Short.MAX_VALUE.
        if (index >= Short.MAX_VALUE) throw new IllegalStateException("palette full");
        palette.add(id);
        paletteIndex.put(id, index);
        if (index >= paletteSystem.length)
            paletteSystem = Arrays.copyOf(paletteSystem, paletteSystem.length * 2);
        paletteSystem[index] = (byte) system.ordinal();
        return index;
    }

    public int paletteIndexOf(String id) {
        Integer known = paletteIndex.get(id);
        return known == null ? -1 : known;
    }

    public void setPaletteSystem(int paletteIdx, BattleSystem system) {
        byte oldValue = paletteSystem[paletteIdx];
        if (oldValue == system.ordinal()) return;
        // Every slot using this entry moves its total, and its loss if lost, from the old system
        // to the new one; this scans all slots.
        for (int i = 0; i < size; i++) if (pal[i] == paletteIdx) {
            total[oldValue]--;
            total[system.ordinal()]++;
            if (lostAt[i] != INTACT) {
                lost[oldValue]--;
                lost[system.ordinal()]++;
            }
        }
        paletteSystem[paletteIdx] = (byte) system.ordinal();
    }

    public int add(int packed, String id, BattleSystem system) {
        // Duplicate positions are refused, so each packed position has at most one slot.
        if (size >= CAP || slots.containsKey(packed)) return -1;
        int palIdx = paletteOf(id, system);
        grow(size + 1);
        pos[size] = packed;
        pal[size] = (short) palIdx;
        lostAt[size] = INTACT;
        cause[size] = CAUSE_HIT;
        slots.put(packed, size);
        // Counted under the palette entry's system, which for a known id can differ from the
        // system passed in.
        total[paletteSystem[palIdx]]++;
        return size++;
    }

    /**
     * Rebuilds a slot from stored data. The palette must already hold paletteIdx. A tick of INTACT
     * restores the slot as intact, and any other tick counts it as lost.
     */
    public int load(int packed, int paletteIdx, long tick, byte causeCode) {
        if (size >= CAP || slots.containsKey(packed)
                || paletteIdx < 0 || paletteIdx >= palette.size()) return -1;
        grow(size + 1);
        pos[size] = packed;
        pal[size] = (short) paletteIdx;
        lostAt[size] = tick;
        cause[size] = causeCode;
        slots.put(packed, size);
        byte systemOrd = paletteSystem[paletteIdx];
        total[systemOrd]++;
        if (tick != INTACT) {
            lost[systemOrd]++;
            lostCount++;
        }
        return size++;
    }

    public boolean markLost(int slot, long tick, byte causeCode) {
        // The first loss wins: a second call keeps the original tick and cause and returns false
        // without counting again.
        if (lostAt[slot] != INTACT) return false;
        lostAt[slot] = tick;
        cause[slot] = causeCode;
        lost[paletteSystem[pal[slot]]]++;
        lostCount++;
        return true;
    }

    public void putBack(int slot, String id, BattleSystem system) {
        // The loss is undone first, so adopt below only has a total to move.
        if (lostAt[slot] != INTACT) {
            lost[paletteSystem[pal[slot]]]--;
            lostCount--;
            lostAt[slot] = INTACT;
            cause[slot] = CAUSE_HIT;
        }
        adopt(slot, id, system);
    }

    public void adopt(int slot, String id, BattleSystem system) {
        int palIdx = paletteOf(id, system);
        // The same entry changes no counters; otherwise the total, and the loss if lost, move from
        // the old entry's system to the new one.
        if (palIdx == pal[slot]) return;
        byte oldSys = paletteSystem[pal[slot]], newSys = paletteSystem[palIdx];
        total[oldSys]--;
        total[newSys]++;
        if (lostAt[slot] != INTACT) {
            lost[oldSys]--;
            lost[newSys]++;
        }
        pal[slot] = (short) palIdx;
    }

    public void remove(int slot) {
        // Out-of-range slots are ignored rather than rejected with an exception.
        if (slot < 0 || slot >= size) return;
        byte sys = paletteSystem[pal[slot]];
        total[sys]--;
        if (lostAt[slot] != INTACT) {
            lost[sys]--;
            lostCount--;
        }
        // The map entry is dropped before the swap, so removing the last slot leaves no mapping
        // behind.
        slots.remove(pos[slot]);
        int last = size - 1;
        // Swap-remove: with size 3, removing slot 0 copies slot 2 into slot 0, points its map
        // entry at 0 and shrinks size to 2.
        if (slot != last) {
            pos[slot] = pos[last];
            pal[slot] = pal[last];
            lostAt[slot] = lostAt[last];
            cause[slot] = cause[last];
            slots.put(pos[slot], slot);
        }
        size = last;
        // A cursor equal to size is left for nextSlot to wrap.
        if (cursor > size) cursor = 0;
    }

    public boolean removePacked(int packed) {
        int slot = slotOf(packed);
        if (slot < 0) return false;
        remove(slot);
        return true;
    }

    public int[] lostPositions() {
        int[] result = new int[lostCount];
        int n = 0;
        // Scans in slot order and stops once lostCount positions are found; the copy trims the
        // array if fewer turn up.
        for (int i = 0; i < size && n < result.length; i++) if (lostAt[i] != INTACT)
            result[n++] = pos[i];
        return n == result.length ? result : Arrays.copyOf(result, n);
    }

    private void grow(int needed) {
        if (needed <= pos.length) return;
        // Doubles capacity without passing CAP, so from 256 it goes 512, 1024 and on up to 65536.
        int newCap = Math.min(CAP, Math.max(needed, pos.length * 2));
        pos = Arrays.copyOf(pos, newCap);
        pal = Arrays.copyOf(pal, newCap);
        lostAt = Arrays.copyOf(lostAt, newCap);
        cause = Arrays.copyOf(cause, newCap);
    }
}
