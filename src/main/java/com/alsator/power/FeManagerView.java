/*
 * Describes one storage leg for an energy manager: measured stored and capacity, which directions
 * it joins, an unserved amount, and burst and store-funding flags. Shorter constructors and the
 * leg, output and input factories fill defaults; withStoresFunded and refusingSources derive
 * altered copies; merge folds two views into one.
 */
package com.alsator.power;

/**
 * A foreign storage's leg on the energy-manager plane.
 *
 * <p>{@code stored} and {@code capacity} are measured FE.
 */
public record FeManagerView(
        int stored,
        int capacity,
        boolean holdsCharging,
        boolean servesLoads,
        boolean takesSources,
        int unserved,
        boolean drawsBursts,
        boolean fundsStores) {

    /** Compact constructor clamping body-reported values to non-negative amounts. */
    public FeManagerView {
        // Every other constructor delegates here, so clamping applies on all construction paths;
        // e.g. stored -5 becomes 0.
        stored = Math.max(0, stored);
        capacity = Math.max(0, capacity);
        unserved = Math.max(0, unserved);
    }

    public FeManagerView(int stored, int capacity,
                         boolean holdsCharging,
                         boolean servesLoads,
                         boolean takesSources,
                         int unserved,
                         boolean drawsBursts) {
        // Omitting the flag leaves fundsStores false.
        this(stored, capacity, holdsCharging, servesLoads, takesSources,
                unserved, drawsBursts, false);
    }

    public FeManagerView(int stored, int capacity,
                         boolean holdsCharging,
                         boolean servesLoads,
                         boolean takesSources) {
        // With unserved fixed at 0, drawsBursts follows takesSources, so only a source-taking body
        // is marked as drawing bursts.
        this(stored, capacity, holdsCharging, servesLoads, takesSources,
                0, takesSources);
    }

    public FeManagerView withStoresFunded(boolean fundsStores) {
        // When the flag already matches, the same instance comes back instead of a copy.
        return fundsStores == this.fundsStores ? this : new FeManagerView(
                stored, capacity, holdsCharging, servesLoads, takesSources,
                unserved, drawsBursts, fundsStores);
    }

    /** A body that both serves loads and takes from sources. */
    public static FeManagerView leg(int stored, int capacity, boolean holdsCharging) {
        return leg(stored, capacity, holdsCharging, 0);
    }

    /** A body that both serves loads and takes from sources, with an unserved amount. */
    public static FeManagerView leg(int stored, int capacity, boolean holdsCharging,
                                    int unserved) {
        // Unlike the five-argument constructor, every leg, output and input factory sets
        // drawsBursts true, even for output-only legs, and leaves fundsStores false.
        return new FeManagerView(stored, capacity, holdsCharging, true, true,
                unserved, true);
    }

    /** A body that only serves loads. */
    public static FeManagerView output(int stored, int capacity, boolean holdsCharging) {
        return output(stored, capacity, holdsCharging, 0);
    }

    /** A body that only serves loads, with an unserved amount. */
    public static FeManagerView output(int stored, int capacity, boolean holdsCharging,
                                       int unserved) {
        return new FeManagerView(stored, capacity, holdsCharging, true, false,
                unserved, true);
    }

    /** A body that only takes from sources. */
    public static FeManagerView input(int stored, int capacity) {
        return input(stored, capacity, 0);
    }

    /** A body that only takes from sources, with an unserved amount. */
    public static FeManagerView input(int stored, int capacity, int unserved) {
        return new FeManagerView(stored, capacity, false, false, true,
                unserved, true);
    }

    /** The same leg with source intake and burst draw turned off. */
    public FeManagerView refusingSources() {
        // Refusing sources also drops drawsBursts, while fundsStores and the other fields carry
        // over.
        return new FeManagerView(stored, capacity, holdsCharging, servesLoads, false,
                unserved, false, fundsStores);
    }

    /** Combines two views: amounts from the larger-capacity one, flags OR'd, unserved maxed. */
    public FeManagerView merge(FeManagerView other) {
        // A null other returns this view unchanged.
        if (other == null) return this;
        // Ties keep this view's amounts, and stored and capacity come from one view so they stay
        // paired; e.g. merging stored 50 of 100 with stored 900 of 1000 yields 900 of 1000.
        FeManagerView largest = other.capacity > capacity ? other : this;
        return new FeManagerView(
                largest.stored,
                largest.capacity,
                holdsCharging || other.holdsCharging,
                servesLoads || other.servesLoads,
                takesSources || other.takesSources,
                Math.max(unserved, other.unserved),
                drawsBursts || other.drawsBursts,
                fundsStores || other.fundsStores);
    }
}
