/*
 * Decides, from a flat snapshot of one target, whether a coil in a given mode may strike it.
 * Target carries every fact the checks read, and Mode says what the coil is set to. allows refuses
 * protected targets first, then applies the mode's own rule, using transforms for the kinds
 * TRANSFORM mode accepts. Everything is static and holds no state.
 */
package com.alsator.stormcoil;

/**
 * Pure rules for which targets a coil may zap. Players, golems and anything
 * tamed, owned, named or leashed are never zapped, in any mode.
 */
public final class CoilTargets {

    private CoilTargets() {}

    /** What kind of thing a target is. */
    public enum Kind {
        HOSTILE,    // zapped in HOSTILE mode
        CREEPER,    // zapped in HOSTILE mode, and transformed in TRANSFORM mode unless charged
        VILLAGER,   // transformed in TRANSFORM mode
        PIG,        // transformed in TRANSFORM mode
        MOOSHROOM,  // transformed in TRANSFORM mode
        GOLEM,      // never zapped
        PLAYER,     // never zapped
        OTHER       // never zapped
    }

    /** Everything the rules read about one target. */
    public record Target(Kind kind, boolean alive, boolean tamedOrOwned,
            boolean named, boolean leashed, boolean creativeOrSpectator,
            boolean charged, boolean alreadyZapped) {}

    /** What a coil zaps during a storm. */
    public enum Mode {
        HOSTILE,    // hostile mobs and creepers
        TRANSFORM,  // only mobs lightning transforms, each once
        STORM_ONLY; // nothing is struck

        /** Whether this mode may zap anything at all. */
        public boolean zaps() { return this != STORM_ONLY; }

        /** Clamps a stored int to a valid mode. */
        public static Mode of(int i) {
            Mode[] all = values();
            // Out-of-range stored ints clamp to the nearest end instead of throwing: -3 gives
            // HOSTILE, 7 gives STORM_ONLY.
            return all[Math.max(0, Math.min(all.length - 1, i))];
        }
    }

    /** Whether one target may be zapped in this mode. */
    public static boolean allows(Mode mode, Target t) {
        // These checks come before any kind test, so a dead or creative-mode target is refused in
        // every mode.
        if (!mode.zaps() || !t.alive() || t.creativeOrSpectator()) return false;
        // Protections are checked before the mode switch, so a named or leashed villager is
        // refused even in TRANSFORM mode.
        if (t.kind() == Kind.PLAYER || t.kind() == Kind.GOLEM || t.tamedOrOwned()
                || t.named() || t.leashed()) return false;
        return switch (mode) {
            case HOSTILE -> t.kind() == Kind.HOSTILE || t.kind() == Kind.CREEPER;
            // Only what a bolt would transform, never one already zapped,
            // and never a creeper that is already charged.
            case TRANSFORM -> transforms(t.kind()) && !t.alreadyZapped()
                    && !(t.kind() == Kind.CREEPER && t.charged());
            case STORM_ONLY -> false; // unreachable: zaps() caught it above
        };
    }

    /** The kinds a lightning strike transforms. */
    public static boolean transforms(Kind kind) {
        // Only these four kinds qualify in TRANSFORM mode; HOSTILE and the never-zapped kinds
        // always return false here.
        return kind == Kind.CREEPER || kind == Kind.VILLAGER
                || kind == Kind.PIG || kind == Kind.MOOSHROOM;
    }
}
