/*
 * Sends the crown's light effects for one frame to a Sink, in model pixels, reading the anchors
 * CrownMesh.build laid out for the same pose (build must run first). One emit covers both layers:
 * the floor bands (pod sectors, the halo, the heartbeat pulse, the shock ring and the sigil) and
 * the lights (pod and heart glows, knob glows, stud feed glows, the security arch from each yoke
 * end down to the heart with stars at its ends, the collapse flare, the blocked warning and the
 * front panel's nixie digits and lamps). The sink draws only the kinds its mode wants. spark marks
 * where particles fly: the arch's landing while it burns and the pods on the collapse flash, at
 * most CrownLightSink's eight. At the far detail level the pod bands, knob glows and nixies are
 * left out.
 */
package com.alsator.chunkloader.look;

import static com.alsator.chunkloader.look.CrownGeometry.*;

import java.util.Random;

/**
 * The crown's light: glows, strokes, bands, flares, stars and front quads,
 * decided from a {@link CrownPose} and its {@link CrownAnchors}, without a
 * render system behind them.
 */
public final class CrownFx {

    /** Receives the light primitives; positions in model pixels, colours 0xRRGGBB, alphas 0..1. */
    public interface Sink {
        /** A round bloom at a point, with a white core scaled by hot, pulled front units toward the eye. */
        void glow(double x, double y, double z, double size, int rgb, double alpha, double hot, double front);

        /** A camera-facing ribbon from a to b: core width aW in rgb, a fringe sized by bW in tip. */
        void stroke(double ax, double ay, double az, double bx, double by, double bz,
                double aW, double bW, int rgb, int tip, double alpha);

        /** A flat floor ring at height y between two radii and two angles, alphas at the inner and outer edge. */
        void band(double y, double rIn, double rOut, double a0, double a1, int rgb, double aIn, double aOut, boolean clip);

        /** A cross of two strokes, half lengths arm (across) and arm2 (up). */
        void flare(double x, double y, double z, double arm, double arm2, double w, int rgb, int tip, double alpha);

        /** A white four-pointed star. */
        void star(double x, double y, double z, double size, double alpha);

        /** A flat quad on the model's x/y plane at depth z. */
        void front(double x0, double y0, double x1, double y1, double z, int rgb, double alpha);

        /** A point particles should fly from. */
        void spark(double ox, double oy, double oz);
    }

    public static final int ROSE = 0xFF5C8A;
    public static final int WARN = 0xFFA23A;
    public static final int ARC = 0xD8ECFF;
    public static final int ARC_TIP = 0x5E8CFF;
    public static final int FEED = 0x8FE3FF;
    public static final int NIXIE = 0xFF8A2A;
    public static final int GREEN = 0x6CFF7A;
    public static final int RED = 0xFF3A2A;
    /** Floor decals sit just above the block's floor. */
    public static final double FLOOR_Y = 0.05;

    /** Seven-segment patterns for 0..9, bit 0 = a (top) through bit 6 = g (middle). */
    private static final int[] DIGITS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    private final Random jitter = new Random();

    /** Sends this frame's effects; {@code a} must hold the layout CrownMesh.build made for {@code p}. */
    public void emit(CrownPose p, CrownAnchors a, Sink s, int far) {
        double dim = p.dim;
        boolean lit = p.count > 0;

        // Pods: a bloom each, and on the floor a band under the part of the sector it lights.
        for (int n = 0; n < a.pods; n++) {
            double g = a.glow[n];
            if (g <= 0.001) continue;
            int rgb = a.ink[n] == CrownPose.INK_WARN ? WARN : ROSE;
            s.glow(a.x[n], a.y[n], a.z[n], a.size[n] * 0.9, rgb, 0.55 * g * dim, 0.6 * g, a.size[n] * 0.5);
            if (far == 0) s.band(FLOOR_Y, a.r[n] - POD[a.tier[n]], a.r[n], a.a0[n], a.a1[n], rgb, 0.2 * g * dim, 0, true);
        }

        // The heart, brighter with the draw level, and the breathing halo under the crown.
        if (lit) {
            s.glow(a.heartX, a.heartY, a.heartZ, a.heartSize * 1.4, ROSE, (0.35 + 0.5 * p.intensity) * dim,
                    0.4 + 0.5 * p.intensity, a.heartSize);
            double top = RING_R[tiersFor(p.count) - 1] + 4;
            s.band(FLOOR_Y, 2, top, 0, 360, ROSE,
                    0.18 * dim * (0.75 + 0.25 * Math.sin(Math.toRadians(p.haloPhase))), 0, true);
        }
        // A heartbeat sends a ring out over the floor, fading as it goes.
        if (p.pulse >= 0) {
            double r = 4 + 26 * p.pulse;
            s.band(FLOOR_Y, r, r + 2.5, 0, 360, ROSE, 0.45 * (1 - p.pulse) * dim, 0, true);
        }
        if (p.shockAlpha > 0) {
            s.band(FLOOR_Y, Math.max(0, p.shockRadius - 3), p.shockRadius, 0, 360, 0xFFFFFF, 0, p.shockAlpha, true);
        }
        // The sigil: a thin ring and five arcs turning with it.
        if (p.sigilAlpha > 0.004) {
            double al = p.sigilAlpha * dim;
            s.band(FLOOR_Y + 0.01, 12.5, 13.2, 0, 360, ROSE, 0.35 * al, 0.35 * al, true);
            for (int k = 0; k < PER_TIER; k++) {
                double from = p.sigilAngle + k * SECTOR;
                s.band(FLOOR_Y + 0.01, 16, 18.5, from, from + 44, ROSE, 0.5 * al, 0.5 * al, true);
            }
        }

        if (far == 0 && p.intensity > 0.01) {
            for (int i = 0; i < a.knob.length; i++) {
                if (!a.knob[i]) continue;
                s.glow(a.knobX[i], a.knobY[i], a.knobZ[i], KNOB[i / 2] * 0.6, ROSE, 0.4 * p.intensity * dim, 0, KNOB[i / 2] * 0.5);
            }
        }

        // The feed field: a glow on each stud while power comes in, stronger with its load.
        if (p.feed) {
            double[] load = {p.loadA, p.loadB};
            for (int i = 0; i < 2; i++) {
                s.glow(STUD_X[i], STUD_Y, -0.2, 0.7, FEED, 0.35 + 0.5 * Math.max(0, Math.min(1, load[i])), 0.3, 0.2);
            }
        }

        // The security arch: a jagged arc from each yoke end down onto the heart.
        if (p.arch > 0.004 && a.yokeEnd[0] && a.yokeEnd[1]) {
            double al = p.arch * dim, hy = a.heartY + a.heartSize;
            for (int kk = 0; kk < 2; kk++) {
                jitter.setSeed(p.arcSeed * 31 + kk);
                double px = a.yokeX[kk], py = a.yokeY[kk], pz = a.yokeZ[kk];
                int steps = far > 0 ? 3 : 6;
                for (int i = 1; i <= steps; i++) {
                    double f = i / (double) steps, amp = i == steps ? 0 : 1.2 * p.arcScale;
                    double nx = a.yokeX[kk] + (a.heartX - a.yokeX[kk]) * f + (jitter.nextDouble() - 0.5) * 2 * amp;
                    double ny = a.yokeY[kk] + (hy - a.yokeY[kk]) * f + (jitter.nextDouble() - 0.5) * amp;
                    double nz = a.yokeZ[kk] + (a.heartZ - a.yokeZ[kk]) * f + (jitter.nextDouble() - 0.5) * 2 * amp;
                    s.stroke(px, py, pz, nx, ny, nz, 0.3, 1.0, ARC, ARC_TIP, al);
                    px = nx;
                    py = ny;
                    pz = nz;
                }
                s.star(a.yokeX[kk], a.yokeY[kk], a.yokeZ[kk], 1.6 * p.arch, al);
            }
            if (p.arch > 0.5) s.spark(a.heartX, hy, a.heartZ);
        }

        // The collapse flash: a flare on the heart, sparks off the pods still out.
        if (p.flash > 0) {
            s.flare(a.heartX, a.heartY, a.heartZ, 14, 9, 0.5, 0xFFFFFF, ROSE, p.flash);
            for (int n = 0; n < Math.min(a.pods, 7); n++) s.spark(a.x[n], a.y[n], a.z[n]);
        }

        if (p.blocked) {
            s.glow(8, p.stemTop + 6, 8, 2.2, WARN, 0.5 * (0.6 + 0.4 * Math.sin(p.tick * 0.4)) * dim, 0, 0);
        }

        // The front panel, just proud of its face: nixies behind an open hatch, then the lamps.
        double z = CrownMesh.PANEL_Z - 0.06;
        if (far == 0 && p.nixieLit && p.hatch > 0.5) {
            int shown = Math.max(0, Math.min(99, p.count));
            // Seen from the front +x is on the left: the tens digit sits at the higher x.
            digit(s, shown / 10, CrownMesh.NIXIE_X1 - 0.3, z, dim);
            digit(s, shown % 10, CrownMesh.NIXIE_X1 - 1.9, z, dim);
        }
        int pilot = switch (p.pilot) {
            case CrownPose.PILOT_GREEN -> GREEN;
            case CrownPose.PILOT_WARN -> WARN;
            case CrownPose.PILOT_RED -> RED;
            default -> -1;
        };
        if (pilot >= 0) lampGlow(s, CrownMesh.PILOT_X, z, pilot, 0.45 * dim);
        if (p.lamps) {
            for (double lx : CrownMesh.MAP_LAMP_X) lampGlow(s, lx, z, GREEN, 0.35 * dim);
        }
    }

    private static void lampGlow(Sink s, double x, double z, int rgb, double alpha) {
        double h = CrownMesh.LAMP * 1.8;
        s.front(x - h, CrownMesh.LAMP_Y - h, x + h, CrownMesh.LAMP_Y + h, z - 0.1, rgb, alpha);
    }

    /** One seven-segment digit, 1.2 wide and 1.9 high; {@code left} is its left edge as seen from the front. */
    private static void digit(Sink s, int d, double left, double z, double dim) {
        double w = 1.2, h = 1.9, t = 0.22, y0 = CrownMesh.NIXIE_Y0 + 0.15, mid = y0 + h / 2;
        // Each segment as {x0, y0, x1, y1} in the digit's own frame, x measured from the left edge.
        double[][] seg = {
            {0, y0 + h - t, w, y0 + h}, {w - t, mid, w, y0 + h}, {w - t, y0, w, mid}, {0, y0, w, y0 + t},
            {0, y0, t, mid}, {0, mid, t, y0 + h}, {0, mid - t / 2, w, mid + t / 2}};
        for (int i = 0; i < 7; i++) {
            if ((DIGITS[d] >> i & 1) == 0) continue;
            s.front(left - seg[i][2], seg[i][1], left - seg[i][0], seg[i][3], z, NIXIE, 0.85 * dim);
        }
    }
}
