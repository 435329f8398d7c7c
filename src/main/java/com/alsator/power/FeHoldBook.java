/*
 * Keeps at most one hold per asker key and reports which live hold is largest at a given tick.
 * accept replaces or removes an asker's entry. largest and askers prune expired entries as a side
 * effect of reading, so stale holds disappear only when one of them is called.
 */
package com.alsator.power;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds per asker, each with an amount and an expiry tick. Holds are not
 * summed; the largest live hold is the operative one.
 */
public final class FeHoldBook {

    /** Sentinel asker key. */
    public static final long UNNAMED = Long.MIN_VALUE;

    /**
     * One asker's hold: an FE amount and the last tick it is live.
     */
    public record Hold(int fe, long untilTick) {
        /** No live hold. */
        public static final Hold NONE = new Hold(0, Long.MIN_VALUE);

        /** Whether there is a standing hold at all. */
        public boolean isPresent() { return fe > 0; }
    }

    private final Map<Long, Hold> byAsker = new HashMap<>();

    /**
     * Record a hold for an asker; a non-positive amount removes the asker's hold.
     */
    public void accept(long asker, int fe, long untilTick) {
        // A zero or negative amount clears the asker rather than storing an empty hold.
        if (fe <= 0) byAsker.remove(asker);
        else byAsker.put(asker, new Hold(fe, untilTick));
    }

    /**
     * The largest live hold at {@code tick}. Equal amounts prefer the later
     * expiry; expired entries are removed.
     */
    public Hold largest(long tick) {
        Hold best = Hold.NONE;
        Iterator<Hold> it = byAsker.values().iterator();
        while (it.hasNext()) {
            Hold h = it.next();
            // A hold stays live through untilTick itself and is dropped once the tick passes it.
            if (h.untilTick() < tick) {
                it.remove();
                continue;
            }
            // NONE carries 0 FE, so any positive live hold beats it; on equal FE, the later expiry
            // wins.
            if (h.fe() > best.fe() || (h.fe() == best.fe()
                    && h.untilTick() > best.untilTick())) {
                best = h;
            }
        }
        return best;
    }

    /** Number of askers with live holds, after dropping expired ones. */
    public int askers(long tick) {
        // Called for its pruning, so the size counts only live askers.
        largest(tick);
        return byAsker.size();
    }

    /** Drop every hold. */
    public void clear() { byAsker.clear(); }
}
