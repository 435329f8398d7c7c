package com.alsator.power;

/** A consumer's rated draw beside the draw it is actually taking now. */
public interface FeRatedLoad {
    /** Rated FE/t of this block. */
    int ratedDrawFePerTick();
    /** FE/t currently measured. */
    int measuredDrawFePerTick();
}
