/*
 * Keeps a fixed three-slot ledger, each slot bound to one key kind with separate stored and
 * reserved counts. reserve claims room, commit turns it into stock, release drops it, and extract
 * takes stock out. A slot's kind is cleared once both counts reach zero, freeing the slot for
 * another kind. load bypasses these rules and resets reservations.
 */
package com.alsator.vacuum;

import java.util.Objects;

/**
 * Up to three slots, one kind of key each, with a stored count and a
 * reserved count per slot. A slot forgets its kind once both reach zero.
 */
public final class TypeSlots<K> {
    /** How many kinds the slots can hold. */
    public static final int SLOTS = 3;

    private final Object[] kinds = new Object[SLOTS];
    private final int[] stored = new int[SLOTS];
    private final int[] reserved = new int[SLOTS];

    public int slotOf(K key) {
        for (int i = 0; i < SLOTS; i++) {
            // reserve reuses an existing slot before opening a free one, so a kind added through
            // it occupies one slot.
            if (kinds[i] != null && Objects.equals(kinds[i], key)) return i;
        }
        return -1;
    }

    private int freeSlot() {
        for (int i = 0; i < SLOTS; i++) {
            if (kinds[i] == null) return i;
        }
        return -1;
    }

    /**
     * Whether {@code count} more of {@code key} would fit: within
     * {@code max} on top of what its slot stores and reserves, or, for a new
     * kind, within {@code max} in a free slot. Does not reserve.
     */
    public boolean accepts(K key, int count, int max) {
        int slot = slotOf(key);
        if (slot >= 0) return stored[slot] + reserved[slot] + count <= max;
        // A new kind only needs count to fit within max and one free slot. A known kind is never
        // offered a second slot, even when one is free.
        return count <= max && freeSlot() >= 0;
    }

    /** Reserve room for an in-flight item. False (and changes nothing) if
     *  the slots cannot hold it. */
    public boolean reserve(K key, int count, int max) {
        // Zero or negative counts are refused. Example: with max 64, 60 stored and 3 reserved, 1
        // more fits but 2 do not.
        if (count <= 0 || !accepts(key, count, max)) return false;
        int slot = slotOf(key);
        if (slot < 0) {
            slot = freeSlot();
            kinds[slot] = key;
        }
        reserved[slot] += count;
        return true;
    }

    /** Move {@code count} from reserved to stored. */
    public boolean commit(K key, int count) {
        int slot = slotOf(key);
        // Committing more than is reserved fails without any change. commit never clears a kind,
        // because the slot's total stays the same.
        if (slot < 0 || reserved[slot] < count) return false;
        reserved[slot] -= count;
        stored[slot] += count;
        return true;
    }

    /** Release a reservation that will not arrive. */
    public void release(K key, int count) {
        int slot = slotOf(key);
        if (slot < 0) return;
        // Releasing more than is reserved clamps the count at zero instead of failing.
        reserved[slot] = Math.max(0, reserved[slot] - count);
        forgetIfEmpty(slot);
    }

    /** Take up to {@code amount} of a slot's stored count. */
    public int extract(int slot, int amount) {
        if (slot < 0 || slot >= SLOTS || amount <= 0) return 0;
        int taken = Math.min(amount, stored[slot]);
        stored[slot] -= taken;
        // Taking the last stored item frees the slot's kind, unless reservations remain.
        forgetIfEmpty(slot);
        return taken;
    }

    /** Set a slot outright, e.g. from NBT. */
    public void load(int slot, K key, int count) {
        // A count of zero or less leaves the slot without a kind, whatever key is given.
        kinds[slot] = count > 0 ? key : null;
        stored[slot] = Math.max(0, count);
        reserved[slot] = 0;
    }

    private void forgetIfEmpty(int slot) {
        if (stored[slot] == 0 && reserved[slot] == 0) kinds[slot] = null;
    }

    @SuppressWarnings("unchecked")
    public K kind(int slot) {
        return (K) kinds[slot];
    }

    public int stored(int slot) {
        return stored[slot];
    }

    public int reserved(int slot) {
        return reserved[slot];
    }

    public int kindsHeld() {
        int n = 0;
        for (Object kind : kinds) if (kind != null) n++;
        return n;
    }

    public int totalStored() {
        // This sums only stored counts and leaves reservations out.
        return stored[0] + stored[1] + stored[2];
    }
}
