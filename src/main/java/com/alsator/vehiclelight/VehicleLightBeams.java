/*
 * Turns a lamp's glow and its height above the floor into beam settings. tipFor picks a downward
 * tilt so the beam meets the floor a fixed distance ahead. aim tilts and fans a facing direction
 * by that angle and normalises it, and headlight packs six aim values into a BeamLight whose
 * level, reach and fade depend on whether the glow is BRIGHT. drawn gives the matching visible
 * cone, and angles blends a settling pitch with an optional HailSequence.Aim. Every member is
 * static and keeps no state, so calls can come in any order.
 */
package com.alsator.vehiclelight;

import com.alsator.dynlight.BeamCone;
import com.alsator.dynlight.BeamLight;

/**
 * The beams a Vehicle Light throws, in the engine's
 * {@link com.alsator.dynlight.BeamLight} shape, and the cones drawn for them.
 */
public final class VehicleLightBeams {

    private VehicleLightBeams() {}

    /** Resting depression of the high beam, in degrees. */
    public static final double FULL_DOWN = 4.0;

    /** Resting depression of the dipped beam, in degrees. */
    public static final double DIPPED_DOWN = 9.0;

    /** Distance ahead at which the dipped beam reaches the floor. */
    public static final double DIPPED_LANDS = 10.0;

    /** Distance ahead at which the high beam reaches the floor. */
    public static final double FULL_LANDS = 21.0;

    /** A beam never tips further than this, in degrees. */
    public static final double MAX_TIP = 25.0;

    /** The least a beam tips, in degrees. */
    public static final double MIN_TIP = 1.0;

    /** Offset of the lens in the drawn cones. */
    public static final double LENS_OFFSET = 0.3;

    /** The floor under the beam, as a block light. */
    public static final int UNDERLAY_DIM = 4;

    /** The colour of the beams, 0xFFF4E2. */
    public static final int BEAM_COLOUR = 0xFFF4E2;

    /** The depression a beam keeps when no floor distance is known. */
    public static double restingTip(VehicleLightGlow glow) {
        // Any glow other than BRIGHT, including OFF, takes the dipped angle.
        return glow == VehicleLightGlow.BRIGHT ? FULL_DOWN : DIPPED_DOWN;
    }

    /**
     * The depression, in degrees, at which a beam {@code floorDistance} above the
     * floor meets it {@link #FULL_LANDS} or {@link #DIPPED_LANDS} ahead, clamped to
     * {@link #MIN_TIP}..{@link #MAX_TIP}.
     *
     * <p>With no usable distance the beam keeps its resting tilt.
     */
    public static double tipFor(double floorDistance, VehicleLightGlow glow) {
        // NaN fails the first test but not the second, so it falls back to the resting tilt, as do
        // zero, negative and infinite distances.
        if (floorDistance <= 0.0 || !Double.isFinite(floorDistance)) return restingTip(glow);
        double lands = glow == VehicleLightGlow.BRIGHT ? FULL_LANDS : DIPPED_LANDS;
        // atan(height / distance ahead) is the angle down to the landing point; e.g. 2 blocks up,
        // dipped: atan(2/10) ≈ 11.3°, bright: atan(2/21) ≈ 5.4°.
        double tip = Math.toDegrees(Math.atan(floorDistance / lands));
        // Very low or very high mounts are clamped: 0.1 up and bright gives about 0.27°, raised to
        // 1; 20 up and dipped gives atan(2) ≈ 63.4°, cut to 25.
        return Math.max(MIN_TIP, Math.min(MAX_TIP, tip));
    }

    /** A steady beam built from the six values in {@code aim}. */
    public static BeamLight headlight(double[] aim, VehicleLightGlow glow) {
        return headlight(aim, glow, 0);
    }

    /**
     * {@link #headlight(double[], VehicleLightGlow)} with its light level stepped
     * down by {@code dimming}.
     */
    public static BeamLight headlight(double[] aim, VehicleLightGlow glow, int dimming) {
        boolean bright = glow == VehicleLightGlow.BRIGHT;
        // Negative dimming counts as none. Each step lowers the level and the fade value alike;
        // e.g. bright with dimming 2 gives level 12 and fade value 2, and the fade value never
        // drops below 0.
        int d = Math.max(0, dimming);
        // aim must have at least six elements, passed to BeamLight.from in index order 0 to 5.
        return BeamLight.from(aim[0], aim[1], aim[2], aim[3], aim[4], aim[5])
                .level((bright ? 14 : 12) - d)
                .reach(bright ? 44.0 : 28.0)
                .fullTo(bright ? 18.0 : 10.0)
                .fadeTo(bright ? 44.0 : 28.0, Math.max(0, (bright ? 4 : 3) - d))
                .pool(1.0, bright ? 0.16 : 0.14, bright ? 5.0 : 3.5)
                .spill(bright ? 12 : 10)
                .build();
    }

    /** The cone drawn for a beam of this glow. */
    public static BeamCone drawn(VehicleLightGlow glow) {
        // The bright cone's 18 and 44 match the bright headlight's fullTo and reach. The dipped
        // cone's DIPPED_LANDS and DIPPED_LANDS + 18 equal 10 and 28, the dipped fullTo and reach,
        // so changing one side means changing the other.
        if (glow == VehicleLightGlow.BRIGHT)
            return new BeamCone(5.5, 13.0, 2.5, LENS_OFFSET, 18.0, 44.0,
                    false, 6.5, BEAM_COLOUR);
        return new BeamCone(4.5, 11.0, 2.0, LENS_OFFSET, DIPPED_LANDS, DIPPED_LANDS + 18,
                true, 5.0, BEAM_COLOUR);
    }

    /**
     * Pitch and yaw of a beam settling from {@code fromPitch} toward
     * {@code toPitch} under {@code aim}; a missing aim counts as levelled.
     *
     * @param yawOffset added to the aim's own yaw.
     */
    public static double[] angles(double fromPitch, double toPitch, HailSequence.Aim aim, double yawOffset) {
        // A null aim is replaced by LEVELLED so the arithmetic below never dereferences null.
        HailSequence.Aim step = aim == null ? HailSequence.Aim.LEVELLED : aim;
        // Pitch moves the settle() fraction of the way from fromPitch to toPitch, then adds
        // down(); e.g. from 0 to 10 with settle 0.5 and down 1 gives 6. Yaw ignores both pitches.
        return new double[]{fromPitch + (toPitch - fromPitch) * step.settle() + step.down(), step.left() + yawOffset};
    }

    /** The direction {@code (dx, dy, dz)} tilted down by the glow's resting tip. */
    public static double[] aim(double dx, double dy, double dz, VehicleLightGlow glow) {
        return aim(dx, dy, dz, restingTip(glow), 0.0);
    }

    /**
     * The direction {@code (dx, dy, dz)} tilted down by {@code depressionDegs} and
     * turned about the vertical by {@code fanOffset} degrees.
     *
     * @return the unit direction {@code nx, ny, nz}; a direction already steep is
     *         returned as given.
     */
    public static double[] aim(double dx, double dy, double dz,
                               double depressionDegs, double fanOffset) {
        // Directions with |dy| of at least 0.5 are returned untouched and not normalised, so
        // tilting and fanning apply only to mostly horizontal facings.
        if (Math.abs(dy) >= 0.5) return new double[]{dx, dy, dz};
        double tipRad = Math.toRadians(depressionDegs);
        double c = Math.cos(tipRad), s = Math.sin(tipRad);
        // Rotates downward within the vertical plane of the facing: (1, 0, 0) tipped 9° becomes
        // about (0.988, -0.156, 0).
        double nx = dx * c, ny = dy * c - s, nz = dz * c;
        if (fanOffset != 0.0) {
            double faRad = Math.toRadians(fanOffset);
            c = Math.cos(faRad); s = Math.sin(faRad);
            // Turns about the vertical axis; with fanOffset 90 the vector above becomes about (0,
            // -0.156, -0.988).
            double ax = nx * c + nz * s, az = -nx * s + nz * c;
            nx = ax; nz = az;
        }
        // Dividing by the length makes the result a unit vector even when the input was not.
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        return new double[]{nx / length, ny / length, nz / length};
    }
}
