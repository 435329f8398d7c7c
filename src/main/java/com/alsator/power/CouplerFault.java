/*
 * Classifies why the coupler is not carrying power. judge walks an Inputs snapshot through a fixed
 * precedence and returns the first match, or NONE once energy crossed; blocksFlow, isTheirSide and
 * isOurSide then sort the result. Faults are read back by ordinal through byOrdinal and shown
 * through langKey, built from the stable key.
 */
package com.alsator.power;

/**
 * Why the Universal Power Coupler is not carrying power, and which side of the seam that is about.
 */
public enum CouplerFault {

    /** Flowing, or nothing to report. */
    NONE("none"),

    /** A bolted endpoint sits on the wrong face. */
    WRONG_FACE("wrong_face"),

    /** The far end leads back to us. */
    LOOPED("looped"),

    /** Our own block sits where the foreign endpoint should be. */
    FOREIGN_REFUSED("foreign_refused"),

    /** A bolted connector faces away from the coupler. */
    CONNECTOR_FACES_AWAY("connector_faces_away"),

    /** No endpoint was found. */
    NO_FOREIGN("no_foreign"),

    /** Not on one of our grids. */
    NO_GRID("no_grid"),

    /** The coupler is switched off. */
    SWITCHED_OFF("switched_off"),

    /** The coupler is forced off. */
    FORCED_OFF("forced_off"),

    /** Pushing into a bolted New Age endpoint that does not pull. */
    NEEDS_THEIR_PULL("needs_their_pull"),

    /** Pulling from a wired New Age endpoint that has no sources. */
    NO_PULL_SOURCES("no_pull_sources"),

    /** A bolted Create: Crafts &amp; Additions connector is set against our direction. */
    CONNECTOR_OPPOSES("connector_opposes"),

    /** Not pulling, and holding back to shed. */
    SHED("shed"),

    /**
     * These four come only after no blocking case matched and nothing crossed, so they describe a
     * starved direction rather than a halt.
     */
    THEIRS_NOT_TAKING("theirs_not_taking"),
    THEIRS_NOT_GIVING("theirs_not_giving"),
    OURS_NOT_TAKING("ours_not_taking"),
    OURS_NOT_GIVING("ours_not_giving");

    /** Stable key, unlike the ordinal. */
    private final String key;

    CouplerFault(String key) { this.key = key; }

    public String key() { return key; }

    /**
     * Example: WRONG_FACE gives a key ending in ".fault.wrong_face".
     */
    public String langKey() { return "create_stats.universal_power_coupler.fault." + key; }

    public boolean isFault() { return this != NONE; }

    /** Does the fault hold the whole exchange still, rather than starve one side of it? */
    public boolean blocksFlow() {
        return switch (this) {
            // True for every constant except NONE and the four THEIRS_/OURS_ results.
            case WRONG_FACE, LOOPED, FOREIGN_REFUSED, CONNECTOR_FACES_AWAY, NO_FOREIGN, NO_GRID, SWITCHED_OFF, FORCED_OFF, NEEDS_THEIR_PULL, NO_PULL_SOURCES, CONNECTOR_OPPOSES, SHED -> true;
            default -> false;
        };
    }

    /** Is the answer about the thing on the far side of the seam? */
    public boolean isTheirSide() {
        return switch (this) {
            // LOOPED, SWITCHED_OFF, FORCED_OFF and SHED belong to neither side.
            case WRONG_FACE, FOREIGN_REFUSED, CONNECTOR_FACES_AWAY, NO_FOREIGN,
                 NEEDS_THEIR_PULL, NO_PULL_SOURCES, CONNECTOR_OPPOSES, THEIRS_NOT_TAKING, THEIRS_NOT_GIVING -> true;
            default -> false;
        };
    }

    /** Is the answer about the grid we hang on? */
    public boolean isOurSide() {
        return switch (this) {
            case NO_GRID, OURS_NOT_TAKING, OURS_NOT_GIVING -> true;
            default -> false;
        };
    }

    public static CouplerFault byOrdinal(int ordinal) {
        CouplerFault[] all = values();
        // A negative or too-large ordinal reads back as NONE.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : NONE;
    }

    /**
     * Everything the coupler observed about one unit.
     *
     * @param pulling       whether the coupler is pulling from the far end
     * @param endpoint      what the far end is
     * @param pullSources   wired New Age: the number of sources to pull from
     * @param crossing      energy that crossed the seam
     * @param stored        energy held
     * @param capacity      capacity for {@code stored}
     */
    public record Inputs(
            boolean pulling,
            boolean wrongFace,
            boolean looped,
            CouplerEndpoint endpoint,
            boolean ownBlockThere,
            boolean facesAway,
            boolean gridConnected,
            boolean forcedOff,
            boolean shed,
            boolean theirInert,
            int pullSources,
            boolean connectorOpposes,
            int crossing,
            int stored,
            int capacity,
            boolean switchedOff) {

        /** Not switched off. */
        public Inputs(boolean pulling, boolean wrongFace, boolean looped,
                      CouplerEndpoint endpoint, boolean ownBlockThere, boolean facesAway,
                      boolean gridConnected, boolean forcedOff, boolean shed,
                      boolean theirInert, int pullSources, boolean connectorOpposes,
                      int crossing, int stored, int capacity) {
            // Fills switchedOff with false.
            this(pulling, wrongFace, looped, endpoint, ownBlockThere, facesAway, gridConnected,
                    forcedOff, shed, theirInert, pullSources, connectorOpposes,
                    crossing, stored, capacity, false);
        }
    }

    /** The one place the precedence lives: the first matching fault wins. */
    public static CouplerFault judge(Inputs in) {
        boolean wired = in.endpoint().wired();
        // Wrong face and facing away count only for bolted endpoints; a wired endpoint skips both.
        if (in.wrongFace() && !wired) return WRONG_FACE;
        if (in.looped()) return LOOPED;
        if (in.ownBlockThere()) return FOREIGN_REFUSED;
        if (in.facesAway() && !wired) return CONNECTOR_FACES_AWAY;
        // Loops and our own block are checked first, so they are reported even when no endpoint is
        // present.
        if (!in.endpoint().present()) return NO_FOREIGN;
        if (!in.gridConnected()) return NO_GRID;
        if (in.switchedOff()) return SWITCHED_OFF;
        if (in.forcedOff()) return FORCED_OFF;
        // Each of the next three applies to one exact endpoint constant and direction; any other
        // endpoint passes through.
        if (!in.pulling() && in.endpoint() == CouplerEndpoint.BOLTED_NEW_AGE && in.theirInert())
            return NEEDS_THEIR_PULL;
        if (in.pulling() && in.endpoint() == CouplerEndpoint.WIRED_NEW_AGE && in.pullSources() == 0)
            return NO_PULL_SOURCES;
        if (in.connectorOpposes() && in.endpoint() == CouplerEndpoint.BOLTED_CREATE_ADDITION)
            return CONNECTOR_OPPOSES;
        if (!in.pulling() && in.shed()) return SHED;
        // Energy crossed the seam: nothing to report.
        if (in.crossing() > 0) return NONE;
        // When pulling, a capacity of 0 never counts as full: 1000 stored of 1000 gives
        // OURS_NOT_TAKING, but capacity 0 gives THEIRS_NOT_GIVING.
        if (in.pulling()) {
            // A full store that cannot take more is our side's doing.
            return in.capacity() > 0 && in.stored() >= in.capacity()
                    ? OURS_NOT_TAKING : THEIRS_NOT_GIVING;
        }
        // When pushing, an empty store means our side had nothing to give: stored 0 gives
        // OURS_NOT_GIVING, stored 500 gives THEIRS_NOT_TAKING.
        return in.stored() <= 0 ? OURS_NOT_GIVING : THEIRS_NOT_TAKING;
    }
}
