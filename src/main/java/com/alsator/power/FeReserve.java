/*
 * Contract for storage that ranks itself as a reserve tier from 1 to 9 and may join a shared pool
 * by key. The static helpers clamp a rank into range and build its label.
 */
package com.alsator.power;

/**
 * A consumer that ranks its own storage as a reserve.
 *
 * <p>
 * Rank 1 is the core, drained last and filled first; larger ranks drain first
 * and fill last.
 */
public interface FeReserve {
    int MIN_RANK = 1;
    int MAX_RANK = 9;
    int DEFAULT_RANK = 5;

    /**
     * @return the rank; out-of-range ranks are clamped by {@link #clamp}
     */
    int reserveRank();

    /**
     * The pool this storage belongs to. {@link #NOT_POOLED} means a pool of
     * its own.
     */
    default long reservePoolKey() { return Long.MIN_VALUE; }

    /** The not-pooled sentinel: this storage is its own pool. */
    long NOT_POOLED = Long.MIN_VALUE;

    static int clamp(int rank) {
        // Any input maps into 1..9: 0 becomes 1, and 12 becomes 9.
        return Math.max(MIN_RANK, Math.min(MAX_RANK, rank));
    }

    /** A human-readable label for the rank. */
    static String describe(int rank) {
        int r = clamp(rank);
        if (r == 1) return "Rank 1, core (drains last, fills first)";
        if (r == 9) return "Rank " + r + ", outermost (drains first, fills last)";
        // Middle ranks name the next rank inward, so rank 4 reads "drains before rank 3".
        return "Rank " + r + ", reserve (drains before rank " + (r - 1) + ")";
    }
}
