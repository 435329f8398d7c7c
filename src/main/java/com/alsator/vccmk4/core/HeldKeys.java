/*
 * Holds an unchangeable, canonical set of key ids, so two sets compare equal exactly when they
 * hold the same keys. of drops zero and any id that KeyIds.valid rejects, caps intake, sorts and
 * removes duplicates. union concatenates two sets and canonicalises them again through of. has
 * relies on the sorted order for its binary search.
 */
package com.alsator.vccmk4.core;

import java.util.Arrays;

/**
 * A canonical set of held key ids: non-zero, valid, sorted, without
 * duplicates, and at most {@link #MAX} of them.
 */
public final class HeldKeys {

    /** Most ids taken from the input; the rest are dropped. */
    public static final int MAX = 32;

    /** No keys held. */
    public static final HeldKeys NONE = new HeldKeys(new int[0]);

    /**
     * Ascending, unique and never containing 0. No method writes to it after construction.
     */
    private final int[] ids;

    private HeldKeys(int[] ids) {
        this.ids = ids;
    }

    /** The held keys out of a collection of ids - already canonical. */
    public static HeldKeys of(int... held) {
        if (held == null || held.length == 0) return NONE;
        int[] kept = new int[Math.min(held.length, MAX)];
        int n = 0;
        for (int id : held) {
            // The cap counts accepted ids before duplicates are removed, so 40 copies of one id
            // yield a single id.
            if (n >= kept.length) break;
            if (id == 0 || !KeyIds.valid(id)) continue;  // invalid ids are skipped
            kept[n++] = id;
        }
        if (n == 0) return NONE;
        kept = Arrays.copyOf(kept, n);
        Arrays.sort(kept);
        // Sorting places duplicates next to each other, so one in-place pass compacts them.
        int unique = 1;
        for (int i = 1; i < kept.length; i++) {
            if (kept[i] != kept[unique - 1]) kept[unique++] = kept[i];
        }
        return new HeldKeys(Arrays.copyOf(kept, unique));
    }

    /** The keys held in either set; null counts as empty. */
    public static HeldKeys union(HeldKeys a, HeldKeys b) {
        // An empty side returns the other instance itself without copying.
        if (a == null || a.isEmpty()) return b == null ? NONE : b;
        if (b == null || b.isEmpty()) return a;
        int[] merged = Arrays.copyOf(a.ids, a.ids.length + b.ids.length);
        System.arraycopy(b.ids, 0, merged, a.ids.length, b.ids.length);
        // If the merged total exceeds MAX, of keeps the first MAX, taking all of a's ids before
        // b's.
        return of(merged);
    }

    /** {@code id} was among the held keys. */
    public boolean has(int id) {
        return id != 0 && Arrays.binarySearch(ids, id) >= 0;
    }

    /** Whether no key is held. */
    public boolean isEmpty() {
        return ids.length == 0;
    }

    /** The ids in canonical order. */
    public int[] toArray() {
        // Cloned so callers cannot reorder or alter the canonical array.
        return ids.clone();
    }

    @Override
    public boolean equals(Object o) {
        // Comparing arrays is enough because both sides are always canonical.
        return o instanceof HeldKeys k && Arrays.equals(ids, k.ids);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(ids);
    }

    @Override
    public String toString() {
        return Arrays.toString(ids);
    }
}
