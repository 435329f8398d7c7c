/*
 * Reduces a list to one entry per BlockPos, keeping the highest-ranked entry at each position
 * while keeping the order in which positions first appear. The caller supplies how to read an
 * entry's position and rank, so one pass serves any entry type. The rank constants order
 * attachments below conduits, conduits below machines, and machines below terminals.
 */
package com.alsator.power;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;

/**
 * Collapses entries that share a block position into one, keeping the
 * highest-ranked entry for each position.
 */
public final class FeGridDedupe {
    /** Passive pass-through. */
    public static final int RANK_CONDUIT = 0;
    /** A machine. */
    public static final int RANK_MACHINE = 1;
    /** An attachment; defers to every other rank. */
    public static final int RANK_ATTACHMENT = -1;
    /** A terminal; outranks every other rank. */
    public static final int RANK_TERMINAL = 2;

    private FeGridDedupe() {
    }

    /**
     * Merges entries sharing their position: the higher rank replaces the
     * kept representative, ties keep the first encountered. Entries
     * without a position pass through untouched.
     */
    public static <T> List<T> collapse(List<T> entries, Function<T, BlockPos> pos,
                                       ToIntFunction<T> rank) {
        List<T> kept = new ArrayList<>(entries.size());
        // Maps each position to the slot in kept that holds its current entry, so a replacement
        // overwrites that slot and keeps the first-seen order.
        Map<BlockPos, Integer> index = new HashMap<>();
        for (T entry : entries) {
            BlockPos position = pos.apply(entry);
            if (position == null) {
                kept.add(entry);
                continue;
            }
            Integer existing = index.get(position);
            if (existing == null) {
                index.put(position, kept.size());
                kept.add(entry);
            } else if (rank.applyAsInt(entry) > rank.applyAsInt(kept.get(existing))) {
                kept.set(existing, entry);
            }
        }
        return kept;
    }
}
