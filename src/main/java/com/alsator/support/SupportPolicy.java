/*
 * Decides a player's support tier from a Facts record with no state or side effects, so the same
 * facts always give the same Decision. decide runs an ordered chain of checks and the first match
 * wins. Non-creators get only their grant. Creators get checked for authority first, then key
 * proof, then grant, then online mode. Levels compare by enum declaration order, and the
 * Decision's note is the text shown when a request is refused.
 */
package com.alsator.support;

/**
 * The support access decision, as pure data: given who is asking and what the server context
 * says, what tier do they get and why.
 */
public final class SupportPolicy {

    private SupportPolicy() {}

    /** Ordered tiers of support access; a higher tier includes everything below it. */
    public enum Level {
        NONE,
        SAFE,
        TIER1,
        TIER2;

        /**
         * Relies on declaration order: TIER1.atLeast(SAFE) is true because ordinal 2 >= 1, so
         * reordering the constants changes every tier check.
         */
        public boolean atLeast(Level other) {
            return compareTo(other) >= 0;
        }

        public static Level max(Level a, Level b) {
            // On equal levels the first argument is returned.
            return a.compareTo(b) >= 0 ? a : b;
        }
    }

    public enum Basis {
        NONE("no access"),
        AUTHORITY("host or operator"),
        CREATOR_KEY("key verified"),
        CREATOR_ONLINE("Mojang-authenticated"),
        CREATOR_NAME_ONLY("name only, offline server"),
        GRANT("granted by the server");

        private final String label;

        Basis(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        /** True for any path that borrowed authority outside the player's own profile. */
        public boolean borrowed() {
            return this == CREATOR_KEY || this == GRANT;
        }
    }

    /** Everything the policy needs to decide. */
    public record Facts(
        boolean creator,
        boolean onlineMode,
        boolean keyVerified,
        boolean hostOrOperator,
        Level granted) {}

    /** The decision plus the reason shown on refusals. */
    public record Decision(Level level, Basis basis, String tier2Note) {

        public boolean atLeast(Level needed) {
            return level.atLeast(needed);
        }

        /**
         * Shared empty decision, returned for any non-creator without a grant.
         */
        public static final Decision NONE = new Decision(Level.NONE, Basis.NONE, "");
    }

    public static Decision decide(Facts facts) {
        // A missing grant is treated as NONE so the atLeast calls below never see null.
        Level creator = facts.granted == null ? Level.NONE : facts.granted;
        if (!facts.creator) {
            // Anyone other than the creator only gets what was granted.
            if (creator == Level.NONE) return Decision.NONE;
            // The note is empty only when the grant reaches TIER2, e.g. a TIER1 grant gives
            // (TIER1, GRANT, "Tier 2 not granted").
            return new Decision(creator, Basis.GRANT,
                creator.atLeast(Level.TIER2) ? "" : "Tier 2 not granted");
        }
        // Hosts and operators get full access without any proof.
        if (facts.hostOrOperator) {
            return new Decision(Level.TIER2, Basis.AUTHORITY, "");
        }
        // An online-mode server plus a verified key proof gives Tier 2.
        if (facts.onlineMode && facts.keyVerified) {
            return new Decision(Level.TIER2, Basis.CREATOR_KEY, "");
        }
        // A grant from the server owner is the explicit, named alternative to the key proof.
        if (creator.atLeast(Level.TIER2)) {
            return new Decision(Level.TIER2, Basis.GRANT, "");
        }
        // An online creator without a key proof or a TIER2 grant lands here at TIER1, even when
        // their grant is lower.
        if (facts.onlineMode) {
            return new Decision(Level.TIER1, Basis.CREATOR_ONLINE,
                "Tier 2 needs the key proof (STATS_TIER2_KEY)");
        }
        // On offline servers the name is self-asserted: keep it to Tier 1.
        if (creator.atLeast(Level.TIER1)) {
            return new Decision(Level.TIER1, Basis.GRANT,
                "offline server: Tier 2 needs an owner grant");
        }
        // Fallback for an offline creator with no grant: SAFE, never NONE.
        return new Decision(Level.SAFE, Basis.CREATOR_NAME_ONLY,
            "offline server: identity unverified, ask the owner for a grant");
    }
}
