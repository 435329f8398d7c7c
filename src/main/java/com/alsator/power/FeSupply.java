package com.alsator.power;

/** A block that can offer FE to the grid, beside FeRatedLoad on the consumer side. */
public interface FeSupply {
    /** FE/t this block can offer right now, never negative. */
    int potentialFePerTick();

    /** FE/t offered toward {@code key} (a node or panel); by default the same for every key. */
    default int potentialFePerTickFor(long key) {
        return potentialFePerTick();
    }
}
