/*
 * Holds a scanner rig's eased display state and advances it one tick at a time from RigScript
 * frames. settle seats every value directly on a frame. step then moves each value part of the way
 * toward the frame's target, keeping the previous value in its paired Old field for interpolation.
 * Before settle the numbers are zero, the colours amber and the specimen null.
 */
package com.alsator.client.ponder.seismic;

import com.alsator.seismic.SeismicCharge;
import com.alsator.seismic.SeismicRig;

/**
 * The rig's eased display state — weight, dogs, lamp, antenna and specimen — stepped tick by tick
 * from {@link RigScript.Frame frames}, as {@link RigDriver} applies it to a scanner in a Ponder scene.
 */
public final class RigLook {

    /**
     * Each easing constant is the share of the remaining gap covered per tick: with EASE 0.35 a
     * weight gap of 10 shrinks to 6.5 after one step.
     */
    public static final float EASE = 0.35f;
    public static final double DOGS = 0.25;
    public static final float LAMP_WARM = 0.6f;
    public static final float LAMP_COOL = 0.42f;
    public static final float LAMP_HUE = 0.45f;
    /**
     * Specimen swap progress per tick: a swap out takes four ticks to reach 1.
     */
    public static final float SWAP = 0.25f;

    /**
     * These arrays are returned as is by colour; settle and lamp copy from them rather than keep
     * them.
     */
    public static final float[] RED = {1.0f, 0.24f, 0.18f};
    public static final float[] GREEN = {0.15f, 1.0f, 0.68f};
    public static final float[] WHITE = {1.0f, 1.0f, 0.94f};
    public static final float[] AMBER = {1.0f, 0.64f, 0.14f};

    // ── The state, zero-initialised; {@link #settle} writes it ──

    public float weight, weightOld;
    public float dogs, dogsOld;
    public float glow, glowOld;
    /** The colour the lamp is showing, eased toward its lamp's colour while lit. */
    public final float[] rgb = AMBER.clone();
    public final float[] rgbOld = AMBER.clone();

    /** The degrees the antenna has turned, wrapped below 360. */
    public float paper, paperOld;

    /** {@code null} until {@link #settle} seats it. */
    public String specimen;
    public float specimenOut, specimenOutOld;

    /** Seats every quantity on {@code frame} without easing. */
    public void settle(RigScript.Frame frame, int tick) {
        weight = weightOld = (float) frame.height();
        dogs = dogsOld = (float) SeismicCharge.heightFor(frame.radius());
        glow = glowOld = SeismicRig.lampLit(frame.lamp(), tick) ? 1f : 0f;
        float[] colour = colour(frame.lamp());
        System.arraycopy(colour, 0, rgb, 0, 3);
        System.arraycopy(colour, 0, rgbOld, 0, 3);
        specimen = frame.target();
        specimenOut = specimenOutOld = 0;
    }

    /** Advances every quantity one tick toward {@code frame}. */
    public void step(RigScript.Frame frame, int tick) {
        weightOld = weight;
        // Free-fall applies only while dropping with no impact yet: the weight is the drop height
        // times the share not yet fallen. After an impact, a weight above the frame's height snaps
        // down for two ticks, with weightOld set too so no motion is interpolated.
        if (frame.dropTick() >= 0 && frame.impactTick() < 0
                && frame.state() == SeismicRig.State.DROPPING) {
            // Free-fall: sampled from the drop rather than eased.
            weight = (float) (frame.dropHeight()
                    * (1.0 - SeismicCharge.fallen(tick - frame.dropTick(), frame.fallTicks())));
        } else if (frame.impactTick() >= 0 && tick - frame.impactTick() < 2
                && weight > frame.height()) {
            // Just after impact: snap down to the frame's height.
            weight = weightOld = (float) frame.height();
        } else {
            // Example: weight 2, frame height 10: eased = 2 + 0.35 × 8 = 4.8.
            float eased = weight + (float) (EASE * (frame.height() - weight));
            // While charging the weight only rises.
            weight = frame.state() == SeismicRig.State.CHARGING ? Math.max(weight, eased) : eased;
        }

        dogsOld = dogs;
        dogs += (float) (DOGS * (SeismicCharge.heightFor(frame.radius()) - dogs));

        paperOld = paper;
        // The antenna turns 1.45 degrees every tick, whatever the frame.
        paper += 1.45f;
        // Both values drop by 360 together so the old-to-new gap stays 1.45 and interpolation
        // never sweeps back through a whole turn.
        if (paper >= 360f) {
            paper -= 360f;
            paperOld -= 360f;
        }

        lamp(frame.lamp(), tick);

        specimenOutOld = specimenOut;
        // When the target changes, specimenOut climbs by SWAP until it reaches 1 and the specimen
        // switches. Once the targets match it falls back to 0, and a new change mid-fall climbs
        // from the current value.
        if (specimen == null) specimen = frame.target();
        else if (!specimen.equals(frame.target())) {
            specimenOut = Math.min(1f, specimenOut + SWAP);
            if (specimenOut >= 1f) specimen = frame.target();
        } else if (specimenOut > 0f) specimenOut = Math.max(0f, specimenOut - SWAP);
    }

    /** Eases the lamp's glow and, while it is lit, its colour. */
    public void lamp(SeismicRig.Lamp lamp, int tick) {
        boolean lit = SeismicRig.lampLit(lamp, tick);
        glowOld = glow;
        // Glow rises faster than it fades: lit covers 0.6 of the gap per tick, unlit 0.42. Lit
        // from 0 it goes 0.6, then 0.84.
        glow += ((lit ? 1f : 0f) - glow) * (lit ? LAMP_WARM : LAMP_COOL);

        System.arraycopy(rgb, 0, rgbOld, 0, 3);
        // While unlit the colour holds, so rgbOld equals rgb and the lamp relights from its last
        // hue.
        if (!lit) return;
        float[] target = colour(lamp);
        for (int i = 0; i < 3; i++) rgb[i] += (target[i] - rgb[i]) * LAMP_HUE;
    }

    public static float[] colour(SeismicRig.Lamp lamp) {
        return switch (lamp) {
            case RED -> RED;
            case GREEN -> GREEN;
            case WHITE -> WHITE;
            // Any lamp other than red, green or white shows amber.
            default -> AMBER;
        };
    }
}
