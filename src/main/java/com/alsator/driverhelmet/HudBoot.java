/*
 * Decides the HUD's power-on sequence from elapsed seconds, with no state of its own. anchor picks
 * which event the welcome belongs to, welcomeLength turns character counts into seconds, and phase
 * and into place a time within dark, self-test, welcome or live, all measured from the same "since
 * helm" clock. The live phase starts at 0.70 s without a welcome and at 0.70 s plus the welcome
 * length with one.
 */
package com.alsator.driverhelmet;

/**
 * The HUD's power-on timing, as pure functions: dark until {@link #START},
 * then {@link #SELF_TEST} seconds of self-test, then the welcome if one is
 * anchored, then live.
 */
public final class HudBoot {

    /** Seconds of dark before the self-test. */
    public static final double START = 0.26;

    /** Length of the self-test, in seconds. */
    public static final double SELF_TEST = 0.44;

    /** Fade-in length, measured from {@link #START}. */
    public static final double FADE = 0.1;

    /** Speed above which the welcome is skipped. */
    public static final double WELCOME_MAX_SPEED = 3.0;

    /** Welcome typing speed, in characters per second. */
    public static final double CRAWL = 150.0;

    /**
     * Phases in time order; phase() returns them in this order as sinceHelm grows.
     */
    public enum Phase {DARK, SELF_TEST, WELCOME, LIVE}

    /** Which moment the welcome is anchored to. */
    public enum Anchor {NONE, STROKE, WORN, HELM}

    private HudBoot() {
    }

    /**
     * The stroke wins if it is not older than the wear, else the wear; a helm
     * time later than the chosen one overrides both.
     *
     * @param stroke NaN if the visor was never stroked
     * @param worn   NaN if the helmet is not worn
     * @param helm   NaN if there is no helm time
     */
    public static Anchor anchor(double stroke, double worn, double helm) {
        // Starts from NONE with a base of negative infinity, so a helm time alone still wins. For
        // example, stroke NaN, worn NaN and helm 2 gives HELM.
        Anchor anchor = Anchor.NONE;
        double base = Double.NEGATIVE_INFINITY;
        // Ties go to the stroke. For example, stroke 5 with worn 5 gives STROKE, and with helm 4
        // it stays STROKE because 4 is not greater than 5.
        if (!Double.isNaN(stroke) && (Double.isNaN(worn) || stroke >= worn)) {
            anchor = Anchor.STROKE;
            base = stroke;
        } else if (!Double.isNaN(worn)) {
            anchor = Anchor.WORN;
            base = worn;
        }
        // A strictly later helm time overrides either choice; an equal one does not.
        if (!Double.isNaN(helm) && helm > base) {
            anchor = Anchor.HELM;
        }
        return anchor;
    }

    /** Seconds the welcome takes to type at {@link #CRAWL}. */
    public static double welcomeLength(int firstChars, int secondChars) {
        // For example, 30 + 45 characters at 150 per second gives 0.5 s.
        return (firstChars + secondChars) / CRAWL;
    }

    public static Phase phase(double sinceHelm, boolean anchored, double welcomeLen) {
        // Boundaries are 0.26 and 0.70 s. With a 0.5 s welcome, times from 0.70 up to 1.20 s are
        // WELCOME and later ones LIVE; without an anchor, LIVE starts at 0.70 s.
        if (sinceHelm < START) return Phase.DARK;
        if (sinceHelm < START + SELF_TEST) return Phase.SELF_TEST;
        if (anchored && sinceHelm < START + SELF_TEST + welcomeLen) return Phase.WELCOME;
        return Phase.LIVE;
    }

    /** Time elapsed since the start of the given phase. */
    public static double into(double sinceHelm, Phase phase) {
        // WELCOME and LIVE share one origin at 0.70 s, so LIVE's clock does not restart after a
        // welcome.
        return switch (phase) {
            case DARK -> sinceHelm;
            case SELF_TEST -> sinceHelm - START;
            case WELCOME, LIVE -> sinceHelm - START - SELF_TEST;
        };
    }

    /** 0→1 over {@link #FADE} seconds after {@link #START}. */
    public static double fade(double sinceHelm) {
        // For example, sinceHelm 0.31 gives (0.31 - 0.26) / 0.1 = 0.5; anything before 0.26 gives
        // 0 and anything from 0.36 on gives 1.
        return Math.max(0.0, Math.min(1.0, (sinceHelm - START) / FADE));
    }

    /** The welcome only plays at or below {@link #WELCOME_MAX_SPEED}. */
    public static boolean welcomeAllowed(double metresPerSecond) {
        // Uses the absolute speed, so reversing at 4 m/s also skips the welcome.
        return Math.abs(metresPerSecond) <= WELCOME_MAX_SPEED;
    }
}
