/*
 * Stores priority and lock overrides for each position, packed into one byte and keyed by a long
 * position. A position with default priority and no lock is removed, so has and size count only
 * real overrides. Each setter reads the other field back before rewriting the byte. The map is
 * saved to and loaded from NBT as two parallel arrays.
 */
package com.alsator.power;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;

public final class PduDeviceOverrides {

    /**
     * Bits 0 to 2 hold the priority ordinal and bits 3 to 4 the lock ordinal. Example: priority
     * ordinal 2 with lock ordinal 1 packs to 2 | (1 << 3) = 10.
     */
    private static final int TIER_MASK = 0b111;
    private static final int LOCK_SHIFT = 3;
    private static final int LOCK_MASK = 0b11;

    private final Map<Long, Byte> byPos = new HashMap<>();

    public FePriority priority(long pos) {
        Byte b = byPos.get(pos);
        return b == null ? FePriority.DEFAULT : FePriority.byOrdinal(b & TIER_MASK);
    }

    public FeLock lock(long pos) {
        Byte b = byPos.get(pos);
        return b == null ? FeLock.NONE : FeLock.byOrdinal((b >> LOCK_SHIFT) & LOCK_MASK);
    }

    public void setPriority(long pos, FePriority p) {
        put(pos, p == null ? FePriority.DEFAULT : p, lock(pos));
    }

    public void setLock(long pos, FeLock l) {
        put(pos, priority(pos), l == null ? FeLock.NONE : l);
    }

    public boolean has(long pos) {
        return byPos.containsKey(pos);
    }

    public int size() {
        return byPos.size();
    }

    public void forget(long pos) {
        byPos.remove(pos);
    }

    public Set<Long> positions() {
        return Set.copyOf(byPos.keySet());
    }

    private void put(long pos, FePriority p, FeLock l) {
        if (p == FePriority.DEFAULT && l == FeLock.NONE) {
            byPos.remove(pos);
            return;
        }
        byPos.put(pos, (byte) ((p.ordinal() & TIER_MASK) | ((l.ordinal() & LOCK_MASK) << LOCK_SHIFT)));
    }

    /**
     * An empty map writes no entry, which load then reads as no overrides.
     */
    public void save(CompoundTag tag, String key) {
        if (byPos.isEmpty()) {
            return;
        }
        long[] pos = new long[byPos.size()];
        byte[] val = new byte[byPos.size()];
        int i = 0;
        for (Map.Entry<Long, Byte> e : byPos.entrySet()) {
            pos[i] = e.getKey();
            val[i] = e.getValue();
            i++;
        }
        CompoundTag sub = new CompoundTag();
        sub.putLongArray("P", pos);
        sub.putByteArray("V", val);
        tag.put(key, sub);
    }

    /**
     * Clears first, so a missing key leaves no overrides; if the arrays differ in length, only the
     * shorter length is read.
     */
    public void load(CompoundTag tag, String key) {
        byPos.clear();
        if (!tag.contains(key)) {
            return;
        }
        CompoundTag sub = tag.getCompound(key);
        long[] pos = sub.getLongArray("P");
        byte[] val = sub.getByteArray("V");
        int n = Math.min(pos.length, val.length);
        for (int i = 0; i < n; i++) {
            byPos.put(pos[i], val[i]);
        }
    }
}
