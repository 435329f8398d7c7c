/*
 * Names the four control schemes and picks one from a vehicle's traits with an ordered rule list
 * in detect.
 */
package com.alsator.vcu.core;

/**
 * The four control schemes, detected from the vehicle's traits.
 */
public enum Scheme {
    GROUND("Ground"),
    AIRSHIP("Airship"),
    PLANE("Plane"),
    HOVER("Hover");

    private final String label;

    Scheme(final String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    /**
     * Classifier traits computed from the assembled vehicle.
     *
     * @param wheels wheels on the vehicle
     * @param drivenWheels of those, the driven ones
     * @param surfaces control surfaces
     * @param surfacesRollAndPitch whether the surfaces provide both roll and pitch
     * @param liftEmitters lift-producing effectors
     * @param thrustUp upward thrust
     * @param thrustForward forward thrust
     * @param thrustTotal total thrust
     */
    public record Traits(int wheels, int drivenWheels, int surfaces, boolean surfacesRollAndPitch,
                         int liftEmitters,
                         double thrustUp, double thrustForward, double thrustTotal) {}

    /** Read top to bottom — the first matching clause decides. */
    public static Scheme detect(final Traits t) {
        // Any lift emitter decides AIRSHIP, regardless of wheels or thrust.
        if (t.liftEmitters() > 0) return AIRSHIP;
        if (t.surfacesRollAndPitch()) return PLANE;
        // Vertical thrust must be at least half the total. For example, up 3 of total 5 gives
        // HOVER because 3 ≥ 2.5.
        if (t.thrustUp() > 1e-9 && t.thrustUp() >= 0.5 * t.thrustTotal()) return HOVER;
        if (t.wheels() > 0) return GROUND;
        // A wheelless vehicle with forward thrust is an AIRSHIP. One with none of these traits
        // falls back to GROUND.
        if (t.thrustForward() > 1e-9) return AIRSHIP;
        return GROUND;
    }
}
