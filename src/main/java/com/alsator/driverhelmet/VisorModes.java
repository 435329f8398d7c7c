/*
 * Pure boolean rules for which helmet visuals and keys apply, given the state the caller passes
 * in; nothing here holds state.
 */
package com.alsator.driverhelmet;

/**
 * Which visor pieces a worn helmet shows, as pure predicates over held state.
 * Nothing here touches the client.
 */
public final class VisorModes {
    private VisorModes() {
    }

    /** Goggles are on while dragonsteel is on the head. */
    public static boolean gogglesActive(boolean dragonsteelOnHead) {
        return dragonsteelOnHead;
    }

    /** The HUD — off while dragonsteel is on the head. */
    public static boolean hudActive(boolean dragonsteelOnHead) {
        return !dragonsteelOnHead;
    }

    /**
     * Both gates at once, for every element that is the first-person HUD: the
     * HUD is active and the view is first person or the helmet is held.
     */
    public static boolean hudInView(boolean gogglesActive, boolean firstPerson, boolean holdsHelmet) {
        // The argument named gogglesActive goes where hudActive expects dragonsteelOnHead. Because
        // gogglesActive returns its input unchanged, the two are the same value, and the HUD is
        // hidden whenever the goggles are on.
        return hudActive(gogglesActive) && (firstPerson || holdsHelmet);
    }

    /** The glass shows where the lenses are in view. */
    public static boolean glassInView(boolean lensesInView) {
        return lensesInView;
    }

    /** The night-vision key is only accepted while the visor is not enabled. */
    public static boolean nightVisionKeyAccepted(boolean visorEnabled) {
        return !visorEnabled;
    }

    /**
     * Night vision runs with the visor enabled, no dragonsteel on the head and
     * sky light present.
     */
    public static boolean nightVisionActive(boolean visorEnabled, boolean dragonsteelOnHead, boolean hasSkyLight) {
        // All three must hold, so a dimension without sky light never runs night vision, whatever
        // the visor state.
        return visorEnabled && !dragonsteelOnHead && hasSkyLight;
    }

    /**
     * Whether a flick may be queued: at least 7 ticks after the last one.
     */
    public static boolean acceptsFlick(long lastAt, long now) {
        // Example: a last flick at tick 100 accepts again from tick 107 but not at 106. A lastAt
        // later than now gives a negative gap and is rejected. The 7 matches
        // VisorMotion.STROKE_LOCK_TICKS but is written out separately.
        return now - lastAt >= 7L;
    }
}
