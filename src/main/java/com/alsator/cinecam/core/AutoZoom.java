/*
 * Pure maths behind auto-zoom, with no state, so calls can come in any order. A Framing picks the
 * share of the frame the subject should fill. zoomFor turns subject size, distance and a focal
 * factor into a zoom held in [1, maxZoom]. tanHalf gives the lens half-angle tangent, narrowed for
 * a smaller width. nudge scales a share up or down geometrically within fixed bounds.
 */
package com.alsator.cinecam.core;

/**
 * Auto-zoom maths for the cine camera.
 *
 * <p>Pure {@code java.lang.Math}, with no game types.
 */
public final class AutoZoom {

    private AutoZoom() {}

    /**
     * How much of the frame the subject should fill.
     */
    public enum Framing {
        /** Auto-zoom is off. */
        OFF("off", 0.0),
        WIDE("wide", 0.25),
        MEDIUM("medium", 0.5),
        CLOSE("close", 0.8);

        private final String key;
        private final double share;

        Framing(String key, double share) {
            this.key = key;
            this.share = share;
        }

        /** The name {@link #byKey} looks up. */
        public String key() {
            return key;
        }

        /** The fraction of the frame the subject should fill. */
        public double share() {
            return share;
        }

        /** True when any framing other than {@link #OFF} is selected. */
        public boolean on() {
            return this != OFF;
        }

        /** The next framing, wrapping around. */
        public Framing next() {
            // Cycles OFF, WIDE, MEDIUM, CLOSE and back to OFF in declaration order, so reordering
            // the constants changes the cycle.
            Framing[] all = values();
            return all[(ordinal() + 1) % all.length];
        }

        /**
         * The match is exact and case-sensitive; an unknown or null key falls back to DEFAULT,
         * which is OFF.
         */
        public static Framing byKey(String key) {
            for (Framing framing : values()) {
                if (framing.key.equals(key)) return framing;
            }
            return DEFAULT;
        }

        public static Framing byIndex(int index) {
            // A negative or too-large index gives DEFAULT instead of throwing.
            return index >= 0 && index < values().length ? values()[index] : DEFAULT;
        }
    }

    /** The framing used when none is chosen. */
    public static final Framing DEFAULT = Framing.OFF;

    /** Each step of {@link #nudge} scales the share by this factor. */
    public static final double STEP = 1.25;

    /** Clamp bounds for {@link #nudge}. */
    public static final double MIN_SHARE = 0.05;
    public static final double MAX_SHARE = 0.95;

    /** Exponential response time. */
    public static final double TAU = 0.6;

    /**
     * The zoom that frames a subject: {@code focal * size * distance / baseWidth}, held between 1 and
     * {@code maxZoom}. Gives 1 unless every input but {@code maxZoom} is positive.
     */
    public static double zoomFor(double size, double baseWidth, double focal, double distance, double maxZoom) {
        if (size > 0.0 && baseWidth > 0.0 && focal > 0.0 && distance > 0.0) {
            // Math.max is applied last, so a maxZoom below 1 still yields 1. Example: size 2,
            // baseWidth 1, focal 0.5 and distance 10 give 10, then capped at maxZoom.
            return Math.max(1.0, Math.min(maxZoom, focal * size * distance / baseWidth));
        }
        return 1.0;
    }

    /**
     * Tangent of half the field of view, narrowed by {@code width / baseWidth} when the base is the
     * wider of the two.
     */
    public static double tanHalf(double fovDegrees, double width, double baseWidth) {
        double tan = Math.tan(Math.toRadians(fovDegrees) / 2.0);
        // The tangent is narrowed only when width is positive and smaller than baseWidth; for
        // example, width 0.5 against base 1 halves it.
        return baseWidth > width && width > 0.0 ? tan * width / baseWidth : tan;
    }

    /**
     * One lever step: {@code current * STEP^steps}, held between {@link #MIN_SHARE} and
     * {@link #MAX_SHARE}.
     */
    public static double nudge(double current, int steps) {
        // Negative steps shrink the share. For example, 0.5 with one step gives 0.625 and with -1
        // gives 0.4. From 0.8, two steps up give 1.25, which is held at 0.95.
        return Math.max(MIN_SHARE, Math.min(MAX_SHARE, current * Math.pow(STEP, steps)));
    }
}
