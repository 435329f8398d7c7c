/*
 * Decides one lens's level and emission for a frame. lens takes the glow the kind shows for that
 * frame and lets a running hail override its level. It wraps the result in a Lens, whose emission
 * then follows either the hail level or the steady glow.
 */
package com.alsator.vehiclelight;

/**
 * What level a lens is lit at, with or without a running hail — pure, no Minecraft imports.
 * The counterpart of {@link HailSequence}.
 */
public final class LampShow {

    private LampShow() {}

    /** The lit/unlit line of a lens. */
    public static final double LIT = 0.3;

    /** The lens at this instant: level, the glow it shows, and whether a hail drew it. */
    public record Lens(double level, VehicleLightGlow shown, boolean hailing) {

        public boolean lit() {
            return level >= LIT;
        }

        /**
         * Light emitted this instant: the kind's steady emission for the shown glow, or, during a hail,
         * the {@code BRIGHT} emission scaled by the level.
         */
        public int emission(VehicleLightKind kind) {
            if (!hailing) return kind.emission(shown);
            // The level is clamped to 0..1 before scaling, and the product is rounded to the
            // nearest whole light value.
            return (int) Math.round(kind.emission(VehicleLightGlow.BRIGHT) * Math.max(0, Math.min(1, level)));
        }
    }

    /**
     * The lens at game time {@code show} plus {@code partial}: the hail's level when one is running, not
     * suppressed and drawing this lens, the shown glow's own level otherwise. {@code base} is the shown
     * glow's level, which a hailing headlight returns to.
     */
    public static Lens lens(VehicleLightKind kind, VehicleLightGlow frame, long show, float partial, HailSequence.Hail hail, boolean suppressed) {
        VehicleLightGlow shown = kind.shown(frame, show);
        double base = shown.level();
        if (hail != null && !suppressed) {
            double seconds = hail.seconds(show, partial);
            // The suppressed argument skips the hail entirely here. The signalling flag, taken
            // from the frame's glow, makes busy indicator and reverse lamps sit it out inside
            // HailSequence. A NaN level falls through to the plain glow.
            double level = HailSequence.lens(hail.role(), seconds, hail.place(), base, HailSequence.signalling(hail.role(), frame));
            if (!Double.isNaN(level)) return new Lens(level, shown, true);
        }
        return new Lens(base, shown, false);
    }
}
