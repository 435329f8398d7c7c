/*
 * Keeps the snap mode in a static field for the session and reads two pathway visibility flags
 * from client config, answering with a fixed default whenever the read throws.
 */
package com.alsator.surveyor.client;

import com.alsator.ModConfiguration;

/**
 * Client-side pathway options: the session-scoped snap mode and the two pathway render
 * settings read from config.
 *
 * <p>Config is read lazily, falling back to a default when it cannot be read.
 */
public final class SurveyorClientOptions {

    private SurveyorClientOptions() {}

    /** Whether pathways are always shown; false if config cannot be read. */
    public static boolean alwaysShow() {
        try {
            return ModConfiguration.CLIENT.pathwaysAlwaysShown.get();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Whether pathways are shown with goggles; true if config cannot be read. */
    public static boolean gogglesShow() {
        try {
            return ModConfiguration.CLIENT.pathwaysWithGoggles.get();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** What the staff snaps a node onto. */
    public enum Snap {
        OFF("off"), GRID("grid"), ROAD("road"), LINES("lines");

        /** The key the mode is looked up by in {@link #byKey(String)}. */
        public final String key;

        Snap(String key) { this.key = key; }

        public static Snap byKey(String key) {
            for (Snap s : values()) if (s.key.equals(key)) return s;
            // Unknown and null keys both give OFF, never null.
            return OFF;
        }
    }

    /** Session-scoped; not persisted. */
    private static Snap snap = Snap.OFF;

    public static Snap snap() { return snap; }

    /**
     * Null becomes OFF, so snap() never returns null to the switch in StaffSnap.apply, which would
     * throw on null.
     */
    public static void snap(Snap value) { snap = value == null ? Snap.OFF : value; }
}
