/*
 * Holds the model-pixel layout of the tilted display panel and the maths that moves points and
 * directions between the north-facing model frame, block-local world fractions under a horizontal
 * facing, and the flat faceplate. toWorld rotates about the block centre (8,8) in the XZ plane and
 * divides by 16, while toModel applies the transposed rotation. panelToModel places flat faceplate
 * coordinates into the model through the tilt, and rayOnPanel takes a model-space ray back to
 * those flat coordinates so that a hit can be tested against rectangles such as the lamp-test
 * button in onTest.
 */
package com.alsator.blockentity.inventory;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Model-space constants and the facing+tilt world transforms for the inventory display-panel
 * model (units of 1/16 block in the block-entity frame). The faceplate tilts about the X axis
 * (top pulled back).
 *
 * <p>toWorld/toModel convert block-local model points (block faced NORTH) to world
 * fractions/texels at a facing, and they are exact inverses: toModel(f, toWorld(f,x,y,z))
 * returns (x,y,z) up to float error.
 */
public final class PanelGeometry {
    private PanelGeometry() {
    }

    /** Faceplate tilt about the X axis, degrees; negative = top pulled back. */
    public static final double TILT_DEGREES = -22.5;

    /** Tilt pivot and faceplate plane. */
    public static final double PIVOT_Y = 16.5;
    public static final double PIVOT_Z = 15.0;
    /**
     * Equal to PIVOT_Z; rayOnPanel pivots about FACE_Z, which makes it the inverse of panelToModel
     * only while the two stay equal.
     */
    public static final double FACE_Z = 15.0;

    /** Glass pane (model px). */
    public static final double GLASS_X0 = 1.0, GLASS_X1 = 15.0;
    public static final double GLASS_Y0 = 17.5, GLASS_Y1 = 29.5;

    /** Lamp slot (model px). */
    public static final double LAMP_X0 = 1.0, LAMP_W = 3.05;
    public static final double LAMP_Y0 = 30.0, LAMP_Y1 = 31.6;

    /** Lamp-test button. */
    public static final double TEST_X0 = 13.2, TEST_X1 = 15.0;
    public static final double TEST_Y0 = 30.0, TEST_Y1 = 31.6;

    /** Stamp board (px). */
    public static final double PAPER_X0 = 3.7, PAPER_X1 = 12.3;
    public static final double PAPER_Y0 = 9.1, PAPER_Y1 = 13.5;
    public static final double PAPER_Z = 12.4;

    /** Gauge dials. */
    public static final double DIAL_Y = 8.0, DIAL_Z = 8.0;
    public static final double DIAL_LOW_X = 0.8, DIAL_HIGH_X = 15.2;

    /** The sample cup; also the sample-cup interaction box's position. */
    public static final double CUP_X = 8.0, CUP_Y = 6.0, CUP_Z = 12.95;

    /** Yaw in degrees for a facing. */
    public static int turnDegrees(Direction facing) {
        // NORTH, and UP or DOWN, fall through to 0.
        return switch (facing) {
            case SOUTH -> 180;
            case EAST -> 90;
            case WEST -> 270;
            default -> 0;
        };
    }

    /** Model point under a facing, as block-local world fractions. */
    public static Vec3 toWorld(Direction f, double x, double y, double z) {
        // Worked example: under EAST, model (8,0,15) gives dx=0 and dz=7, so wx=-7 and wz=0, which
        // comes out as (1/16, 0, 0.5).
        double dx = x - 8;
        double dz = z - 8;
        double wx, wz;
        switch (f) {
            case EAST -> {
                wx = -dz;
                wz = dx;
            }
            case SOUTH -> {
                wx = -dx;
                wz = -dz;
            }
            case WEST -> {
                wx = dz;
                wz = -dx;
            }
            // NORTH and the vertical facings map unchanged.
            default -> {
                wx = dx;
                wz = dz;
            }
        }
        return new Vec3((wx + 8) / 16.0, y / 16.0, (wz + 8) / 16.0);
    }

    /** Inverse of toWorld: a world point (block-local fractions) under a facing, back to model px. */
    public static Vec3 toModel(Direction f, Vec3 p) {
        // Worked example: under EAST, world (1/16, 0, 0.5) gives wx=-7 and wz=0, so mx=0 and mz=7,
        // which is model (8,0,15) again.
        double wx = p.x * 16 - 8;
        double wz = p.z * 16 - 8;
        double mx, mz;
        switch (f) {
            case EAST -> {
                mx = wz;
                mz = -wx;
            }
            case SOUTH -> {
                mx = -wx;
                mz = -wz;
            }
            case WEST -> {
                mx = -wz;
                mz = wx;
            }
            default -> {
                mx = wx;
                mz = wz;
            }
        }
        return new Vec3(mx + 8, p.y * 16, mz + 8);
    }

    /** A pure direction (a normal) under a facing: origin cancels, only the matrix applies. */
    public static Vec3 dirToWorld(Direction f, double mx, double my, double mz) {
        // Subtracting the image of the centre cancels the translation, and scale(16) restores
        // pixel units. Under EAST, (0,0,1) becomes (-1,0,0).
        return toWorld(f, 8 + mx, 8 + my, 8 + mz).subtract(toWorld(f, 8, 8, 8)).scale(16);
    }

    /** Inverse direction map: a world-direction (block fractions) back to a model-space direction. */
    public static Vec3 dirToModel(Direction f, Vec3 wDir) {
        // The division by 16 here and toModel's multiplication by 16 cancel, so the vector keeps
        // its length. Under EAST, (-1,0,0) comes back as (0,0,1).
        return toModel(f, new Vec3(0.5 + wDir.x / 16, 0.5 + wDir.y / 16, 0.5 + wDir.z / 16))
                .subtract(8, 8, 8);
    }

    /** Model point through the tilt rotation. */
    public static Vec3 panelToModel(double x, double y, double z) {
        // The panel z is measured out from the faceplate plane and rotated by TILT_DEGREES about
        // (PIVOT_Y, PIVOT_Z). For example, (x, 17.5, 0) lands at about y=17.42 and z=14.62, so the
        // part above the pivot moves toward smaller z.
        double t = Math.toRadians(TILT_DEGREES);
        double c = Math.cos(t);
        double s = Math.sin(t);
        double dy = y - PIVOT_Y;
        double dz = FACE_Z + z - PIVOT_Z;
        return new Vec3(x, dy * c - dz * s + PIVOT_Y, dy * s + dz * c + PIVOT_Z);
    }

    /** Intersects a model-space ray with the tilted faceplate; returns the panel-plane (x,y) or null. */
    public static double[] rayOnPanel(Vec3 o, Vec3 d) {
        // Rotating the ray by the opposite angle lays the faceplate flat as the plane z=FACE_Z,
        // and the hit is solved there.
        double t = -Math.toRadians(TILT_DEGREES);
        double c = Math.cos(t);
        double s = Math.sin(t);
        double oy = o.y - PIVOT_Y;
        double oz = o.z - FACE_Z;
        double oy2 = oy * c - oz * s + PIVOT_Y;
        double oz2 = oy * s + oz * c + FACE_Z;
        double dy2 = d.y * c - d.z * s;
        double dz2 = d.y * s + d.z * c;
        // A ray parallel to the flattened plane has no hit.
        if (Math.abs(dz2) < 1.0e-9) {
            return null;
        }
        double tt = (FACE_Z - oz2) / dz2;
        // tt is measured in multiples of d, which is not normalised. Hits behind the origin are
        // rejected, apart from a tiny tolerance.
        if (tt < -1.0e-6) {
            return null;
        }
        // x is unaffected by a tilt about the X axis. y is in flat panel coordinates, the same
        // frame as the GLASS_Y, LAMP_Y and TEST_Y ranges.
        return new double[] {o.x + tt * d.x, oy2 + tt * dy2};
    }

    /** True when a panel-plane point (from rayOnPanel) is inside the lamp-test button, with a small margin. */
    public static boolean onTest(double[] uv) {
        // The margin is 0.15 px on the left, right and bottom and 0.3 px on top, so uv (15.1,
        // 31.8) still counts as a hit.
        return uv != null && uv[0] >= TEST_X0 - 0.15 && uv[0] <= TEST_X1 + 0.15
                && uv[1] >= TEST_Y0 - 0.15 && uv[1] <= TEST_Y1 + 0.3;
    }
}
