// Stands in for DataFixerUpper's com.mojang.serialization.Lifecycle.
package com.mojang.serialization;

public class Lifecycle {
    private static final Lifecycle STABLE = new Lifecycle(0);
    private static final Lifecycle EXPERIMENTAL = new Lifecycle(1);
    private final int level;

    private Lifecycle(int level) {
        this.level = level;
    }

    public static Lifecycle stable() {
        return STABLE;
    }

    public static Lifecycle experimental() {
        return EXPERIMENTAL;
    }

    public static Lifecycle deprecated(int since) {
        return new Lifecycle(2);
    }

    public Lifecycle add(Lifecycle other) {
        return other.level > level ? other : this;
    }

    @Override
    public String toString() {
        return level == 0 ? "Stable" : level == 1 ? "Experimental" : "Deprecated";
    }
}
