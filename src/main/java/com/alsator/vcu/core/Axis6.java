/*
 * Names the six wrench slots and marks which are rotational; the allocator uses isMoment to weight
 * those slots and the surface code uses it to decide which slots get gains.
 */
package com.alsator.vcu.core;

/**
 * The six wrench axes the allocator budgets: three linear force axes and three
 * moment axes. The order is the storage order of the six-element wrench vectors.
 */
public enum Axis6 {
    FORWARD("Forward", false),
    UP("Lift", false),
    RIGHT("Strafe", false),
    ROLL("Roll", true),
    PITCH("Pitch", true),
    YAW("Yaw", true);

    /**
     * Must equal the number of constants, because arrays are sized with COUNT but filled by
     * iterating values().
     */
    public static final int COUNT = 6;

    private final String label;
    private final boolean moment;

    Axis6(final String label, final boolean moment) {
        this.label = label;
        this.moment = moment;
    }

    public String label() {
        return label;
    }

    /** True for rotational (moment) axes, false for linear force axes. */
    public boolean isMoment() {
        return moment;
    }

    /**
     * The index is the ordinal, so reordering the constants changes the layout of every wrench and
     * demand vector.
     */
    public int index() {
        return ordinal();
    }
}
