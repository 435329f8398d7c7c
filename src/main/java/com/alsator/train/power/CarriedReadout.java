/*
 * Holds one static on/off flag behind plain getter and setter methods.
 */
package com.alsator.train.power;

/** Global flag for whether the carried readout is currently active. */
public final class CarriedReadout {

    private static boolean active;

    private CarriedReadout() {}

    public static boolean active() {
        return active;
    }

    public static void set(boolean a) {
        active = a;
    }
}
