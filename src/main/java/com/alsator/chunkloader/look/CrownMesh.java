/*
 * Lays out one frame of the crown from a CrownPose into CrownAnchors, then sends the crown's solid
 * parts to a Sink as textured quads in model pixels (the block is 0..16 on x and z, the front face
 * at z 0). build always lays out first, so CrownFx can read the same anchors afterwards. Parts, in
 * order: the pedestal stem, the front bay (panel, studs, gauge, lamps, load bars and the hatch
 * over the nixie window), the tiers (rim, hub, spokes), the pods, the two horns with their knobs,
 * the yoke arms, the heart and the cap petals around it. Every quad goes out with its outward
 * normal; face reverses the corners when their winding disagrees with it. At the far detail level
 * round parts get fewer sides and the spokes and small bay parts are left out.
 */
package com.alsator.chunkloader.look;

import static com.alsator.chunkloader.look.CrownGeometry.*;

/**
 * The crown's solid geometry: boxes, prisms, beams, crystals and a sphere
 * built from a {@link CrownPose}, handed to a {@link Sink} one quad at a
 * time. Pure: no render system behind it.
 */
public final class CrownMesh {

    /** Receives the mesh one quad at a time: four corners (x, y, z), four UVs in sprite units 0..16. */
    public interface Sink {
        void quad(float[] xyz, float[] uv, float nx, float ny, float nz, CrownMaterial material, boolean emissive);
    }

    /** The pedestal stem's radius; the stem rises from the base top at STEM_Y. */
    public static final double STEM_R = 1.3, STEM_Y = 1.0;
    /**
     * The bay is read from CrownGeometry.BAY as {x0, y0, x1, y1, back}: its panel spans x 3.5..12.5
     * and y 2.6..10.0 and runs from PANEL_Z back to z 6.6.
     */
    public static final double PANEL_Z = 0.6;
    /** Gauge dial centre and radius on the panel. */
    public static final double DIAL_X = 8.0, DIAL_Y = 8.0, DIAL_R = 1.5;
    /** Pilot lamp and the two map lamps, centres on the panel; LAMP is their half size. */
    public static final double PILOT_X = 11.3, LAMP_Y = 8.8, LAMP = 0.35;
    public static final double[] MAP_LAMP_X = {4.6, 5.6};
    /** Nixie window under the hatch: x 6.4..9.6, y 3.2..5.4. */
    public static final double NIXIE_X0 = 6.4, NIXIE_X1 = 9.6, NIXIE_Y0 = 3.2, NIXIE_Y1 = 5.4;
    /** The hatch covers y 2.6..HATCH_TOP and swings down and out about its bottom edge. */
    public static final double HATCH_TOP = 5.6;
    /** Load bars for stud A (left of the window) and stud B (right), four segments each. */
    public static final double[] LOAD_X = {4.2, 10.9};

    private final float[] xyz = new float[12];
    private final float[] uv = new float[8];
    /** Scratch corners, x y z per corner, filled before each face call. */
    private final double[] q = new double[12];
    private final double[] arm = new double[6];
    private Sink sink;

    /** Lays out the pose into {@code a}, then sends the crown's quads to {@code sink}. */
    public void build(CrownPose p, CrownAnchors a, Sink sink, int far) {
        layout(p, a);
        this.sink = sink;
        int sides = far > 0 ? 6 : 10;

        prism(8, 8, STEM_Y, p.stemTop, STEM_R, sides, CrownMaterial.STEEL_LO);
        bay(p, far);

        for (int t = 0; t < TIERS; t++) {
            double up = p.tierUp[t];
            if (up <= 0.001) continue;
            double y = ringY(p, t), r = ringR(t, up);
            // The rim: one box per segment, each a chord long plus a little overlap.
            int segs = far > 0 ? 12 : 20;
            double chord = 2 * Math.PI * r / segs + 0.3;
            for (int k = 0; k < segs; k++) {
                double az = p.tierAngle[t] + 360.0 * k / segs;
                box(atX(r, az), y, atZ(r, az), RIM_W[t] / 2, RIM_H[t] / 2, chord / 2, az, CrownMaterial.RIM, false);
            }
            prism(8, 8, y - 0.6, y + 0.6, HUB_R[t], sides, CrownMaterial.BRASS);
            if (far == 0) {
                for (int k = 0; k < PER_TIER; k++) {
                    double az = p.tierAngle[t] + k * SECTOR;
                    beam(atX(HUB_R[t], az), y, atZ(HUB_R[t], az), atX(r, az), y, atZ(r, az), 0.3, CrownMaterial.BRASS_LO);
                }
            }
        }

        for (int n = 0; n < a.pods; n++) {
            CrownMaterial m = CrownMaterial.electrode(a.ink[n], a.glow[n]);
            crystal(a.x[n], a.y[n], a.z[n], a.size[n] / 2, a.size[n], a.az[n], m, m.lit());
        }

        // Horns: the profile from the root through the knob centres, cut at the pose's horn top.
        double[][] profile = hornProfile();
        for (int kk = 0; kk < 2; kk++) {
            double az = HORN_AZ[kk];
            for (int i = 1; i < profile.length && profile[i - 1][1] < p.hornTop; i++) {
                double[] lo = profile[i - 1], hi = profile[i];
                double f = Math.min(1, (p.hornTop - lo[1]) / (hi[1] - lo[1]));
                double r = lo[0] + (hi[0] - lo[0]) * f, y = lo[1] + (hi[1] - lo[1]) * f;
                beam(atX(lo[0], az), lo[1], atZ(lo[0], az), atX(r, az), y, atZ(r, az), 0.55, CrownMaterial.STEEL_LO);
            }
        }
        for (int i = 0; i < a.knob.length; i++) {
            if (!a.knob[i]) continue;
            double h = KNOB[i / 2] / 2;
            box(a.knobX[i], a.knobY[i], a.knobZ[i], h, h, h, HORN_AZ[i % 2], CrownMaterial.BRASS, false);
        }

        // Yoke arms: pivot to tip, then the strut to the end.
        if (a.yokeEnd[0] || a.yokeEnd[1]) {
            yokeArm(p.yokeStub, p.yokeSwing, p.yokeExt, arm);
            for (int kk = 0; kk < 2; kk++) {
                if (!a.yokeEnd[kk]) continue;
                double az = HORN_AZ[kk];
                beam(atX(arm[0], az), arm[1], atZ(arm[0], az), atX(arm[2], az), arm[3], atZ(arm[2], az),
                        0.6, CrownMaterial.BRASS_FRAME);
                beam(atX(arm[2], az), arm[3], atZ(arm[2], az), a.yokeX[kk], a.yokeY[kk], a.yokeZ[kk],
                        0.4, CrownMaterial.BRASS_LO);
                box(a.yokeX[kk], a.yokeY[kk], a.yokeZ[kk], 0.5, 0.5, 0.5, az + a.yoke, CrownMaterial.BRASS, false);
            }
        }

        // The heart, lit with the draw level once anything is held, and the cap petals around it.
        CrownMaterial heart = CrownMaterial.electrode(p.count > 0 ? 1 : 0, p.intensity);
        sphere(a.heartX, a.heartY, a.heartZ, a.heartSize, far > 0 ? 4 : 6, sides, heart, heart.lit());
        petals(a, far);
        this.sink = null;
    }

    /** Fills {@code a} with this pose's pod, knob, yoke, heart and cap placements. */
    public static void layout(CrownPose p, CrownAnchors a) {
        a.clear();
        for (int i = 0; i < MAX; i++) {
            int t = tierOf(i + 1);
            double up = p.tierUp[t];
            if (p.mount[i] <= 0.001 || up <= 0.001) continue;
            int n = a.pods++;
            double az = p.tierAngle[t] + slotOf(i + 1) * SECTOR;
            double rim = ringR(t, up);
            // A pod slides out of the rim as it mounts and sits just outside it when mounted.
            double rc = rim + (RIM_W[t] / 2 + POD[t] / 2) * p.mount[i];
            a.k[n] = i;
            a.tier[n] = t;
            a.ink[n] = p.ink[i];
            a.az[n] = az;
            a.x[n] = atX(rc, az);
            a.y[n] = ringY(p, t);
            a.z[n] = atZ(rc, az);
            a.size[n] = POD[t] * (0.4 + 0.6 * p.mount[i]);
            a.glow[n] = p.glow[i];
            a.mount[n] = p.mount[i];
            // The pod's arc runs in the gap outside it, across as much of its sector as it glows.
            a.r[n] = rim + RIM_W[t] / 2 + POD[t] + ARC_GAP[t] / 2;
            a.a0[n] = az - SECTOR / 2 * p.glow[i];
            a.a1[n] = az + SECTOR / 2 * p.glow[i];
        }
        // Knobs sit on the horns: tier 0's at the well stud, the others once the horn reaches them.
        for (int j = 0; j < TIERS; j++) {
            if (p.tierUp[j] <= 0.001 || (j > 0 && p.hornTop < knobHeight(j) - 0.01)) continue;
            for (int kk = 0; kk < 2; kk++) {
                double r = knobCentre(j);
                a.knob(j, kk, atX(r, HORN_AZ[kk]), knobHeight(j), atZ(r, HORN_AZ[kk]));
            }
        }
        if (p.yokeStub > 0.001) {
            double[] arm = new double[6];
            yokeArm(p.yokeStub, p.yokeSwing, p.yokeExt, arm);
            for (int kk = 0; kk < 2; kk++) {
                a.yokeEnd[kk] = true;
                a.yokeX[kk] = atX(arm[4], HORN_AZ[kk]);
                a.yokeY[kk] = arm[5];
                a.yokeZ[kk] = atZ(arm[4], HORN_AZ[kk]);
            }
            // The axle rolls a quarter turn as the gantry swings over.
            a.yoke = 90.0 * p.yokeSwing;
        }
        // The heart grows with the held count and sits on the stem top.
        a.heartSize = 0.8 + 1.6 * Math.max(0, Math.min(25, p.count)) / 25.0;
        a.heartX = 8;
        a.heartY = p.stemTop + a.heartSize + 0.3;
        a.heartZ = 8;
        a.capOpen = p.capOpen;
    }

    /** A tier's ring height: tier 0 follows the pose, higher tiers rise out of the one below. */
    static double ringY(CrownPose p, int t) {
        return t == 0 ? p.ring0Y : RING_Y[t - 1] + (RING_Y[t] - RING_Y[t - 1]) * p.tierUp[t];
    }

    /** A tier's ring radius, drawn in from 35% while the tier unfolds. */
    static double ringR(int t, double up) {
        return RING_R[t] * (0.35 + 0.65 * Math.max(0, Math.min(1.2, up)));
    }

    private void bay(CrownPose p, int far) {
        double x0 = BAY[0], y0 = BAY[1], x1 = BAY[2], y1 = BAY[3], back = BAY[4];
        box((x0 + x1) / 2, (y0 + y1) / 2, (PANEL_Z + back) / 2, (x1 - x0) / 2, (y1 - y0) / 2, (back - PANEL_Z) / 2,
                0, CrownMaterial.BRASS_FRAME, false);
        // The two studs, collars reaching out to where the cords leave them.
        for (double sx : STUD_X) {
            box(sx, STUD_Y, (0.05 + PANEL_Z) / 2, 0.55, 0.55, (PANEL_Z - 0.05) / 2, 0, CrownMaterial.INSULATOR, false);
        }
        double z = PANEL_Z - 0.02;
        front(DIAL_X - DIAL_R, DIAL_Y - DIAL_R, DIAL_X + DIAL_R, DIAL_Y + DIAL_R, z, CrownMaterial.DIAL, false);
        // The needle sweeps 240 degrees, empty at the left, full at the right as seen from the front.
        double ang = Math.toRadians(210 - 240 * Math.max(0, Math.min(1, p.store)));
        // Seen from the front +x is on the left, so the viewer's angle turns into model x mirrored.
        double dx = -Math.cos(ang), dy = Math.sin(ang), w = 0.12, len = DIAL_R * 0.85, zn = z - 0.03;
        fill(DIAL_X - dy * w, DIAL_Y + dx * w, zn, DIAL_X + dy * w, DIAL_Y - dx * w, zn,
                DIAL_X + dy * w + dx * len, DIAL_Y - dx * w + dy * len, zn,
                DIAL_X - dy * w + dx * len, DIAL_Y + dx * w + dy * len, zn);
        face(0, 0, -1, 1, 16, p.needleWarn ? CrownMaterial.NEEDLE_WARN : CrownMaterial.NEEDLE, false);
        CrownMaterial pilot = switch (p.pilot) {
            case CrownPose.PILOT_GREEN -> CrownMaterial.PILOT_GREEN;
            case CrownPose.PILOT_WARN -> CrownMaterial.PILOT_WARN;
            case CrownPose.PILOT_RED -> CrownMaterial.PILOT_RED;
            default -> CrownMaterial.PILOT_OFF;
        };
        lamp(PILOT_X, pilot);
        for (double lx : MAP_LAMP_X) lamp(lx, p.lamps ? CrownMaterial.PILOT_GREEN : CrownMaterial.PILOT_OFF);
        if (far == 0) {
            front(NIXIE_X0, NIXIE_Y0, NIXIE_X1, NIXIE_Y1, z, CrownMaterial.SEG_OFF, false);
            double[] load = {p.loadA, p.loadB};
            for (int s = 0; s < 2; s++) {
                int lit = (int) Math.round(Math.max(0, Math.min(1, load[s])) * 4);
                for (int k = 0; k < 4; k++) {
                    CrownMaterial m = k >= lit ? CrownMaterial.SEG_OFF : k == 3 ? CrownMaterial.SEG_WARN : CrownMaterial.SEG_GREEN;
                    front(LOAD_X[s], 3.2 + 0.6 * k, LOAD_X[s] + 0.8, 3.7 + 0.6 * k, z, m, m != CrownMaterial.SEG_OFF);
                }
            }
        }
        // The hatch swings from upright in front of the window to flat out at hatch 1.
        double a = Math.toRadians(90 * Math.max(0, Math.min(1, p.hatch)));
        double h = HATCH_TOP - y0, hz = PANEL_Z - 0.15;
        double ty = y0 + h * Math.cos(a), tz = hz - h * Math.sin(a);
        fill(x0, y0, hz, x1, y0, hz, x1, ty, tz, x0, ty, tz);
        face(0, -Math.sin(a), -Math.cos(a), 16, h, CrownMaterial.BRASS_LO, false);
        // The inner face, a tenth of a pixel behind along its own normal.
        double iy = 0.1 * Math.sin(a), iz = 0.1 * Math.cos(a);
        fill(x1, y0 + iy, hz + iz, x0, y0 + iy, hz + iz, x0, ty + iy, tz + iz, x1, ty + iy, tz + iz);
        face(0, Math.sin(a), Math.cos(a), 16, h, CrownMaterial.BRASS_LO, false);
    }

    private void lamp(double x, CrownMaterial m) {
        box(x, LAMP_Y, PANEL_Z - 0.15, LAMP, LAMP, 0.15, 0, m, m != CrownMaterial.PILOT_OFF);
    }

    /** A flat quad on the front, facing out (-z), at depth z. */
    private void front(double x0, double y0, double x1, double y1, double z, CrownMaterial m, boolean emissive) {
        fill(x0, y0, z, x1, y0, z, x1, y1, z, x0, y1, z);
        face(0, 0, -1, 16, 16, m, emissive);
    }

    /** Five petals hinged round the heart's foot: leaning in over it closed, splayed out open. */
    private void petals(CrownAnchors a, int far) {
        double lean = Math.toRadians(-25 + 95 * Math.max(0, Math.min(1.2, a.capOpen)));
        double r0 = a.heartSize * 0.9, y0 = a.heartY - a.heartSize * 0.6, len = a.heartSize * 2.2;
        double rt = r0 + len * Math.sin(lean), yt = y0 + len * Math.cos(lean);
        double wb = Math.toDegrees(0.55 / Math.max(0.1, r0)), wt = Math.toDegrees(0.25 / Math.max(0.1, Math.abs(rt) + 0.1));
        for (int k = 0; k < PER_TIER; k++) {
            double az = 36 + k * SECTOR;
            fill(atX(r0, az - wb), y0, atZ(r0, az - wb), atX(r0, az + wb), y0, atZ(r0, az + wb),
                    atX(rt, az + wt), yt, atZ(rt, az + wt), atX(rt, az - wt), yt, atZ(rt, az - wt));
            double c = Math.cos(Math.toRadians(az)), s = -Math.sin(Math.toRadians(az));
            double nr = Math.cos(lean), ny = -Math.sin(lean);
            face(c * nr, ny, s * nr, 4, 16, CrownMaterial.BRASS, false);
            if (far == 0) {
                fill(atX(r0, az + wb), y0, atZ(r0, az + wb), atX(r0, az - wb), y0, atZ(r0, az - wb),
                        atX(rt, az - wt), yt, atZ(rt, az - wt), atX(rt, az + wt), yt, atZ(rt, az + wt));
                face(-c * nr, -ny, -s * nr, 4, 16, CrownMaterial.BRASS_LO, false);
            }
        }
    }

    /** A box centred at (cx, cy, cz), half sizes hr along the radial axis at {@code az}, hy up, hw across. */
    private void box(double cx, double cy, double cz, double hr, double hy, double hw, double az,
            CrownMaterial m, boolean emissive) {
        double c = Math.cos(Math.toRadians(az)), s = Math.sin(Math.toRadians(az));
        // Radial axis (c, 0, -s), matching atX/atZ; the across axis (s, 0, c) is at right angles.
        double[][] ax = {{c * hr, 0, -s * hr}, {0, hy, 0}, {s * hw, 0, c * hw}};
        double[] size = {2 * hr, 2 * hy, 2 * hw};
        for (int f = 0; f < 6; f++) {
            int i = f / 2, j = (i + 1) % 3, k = (i + 2) % 3;
            double sg = f % 2 == 0 ? -1 : 1;
            double[] A = ax[i], B = ax[j], C = ax[k];
            for (int v = 0; v < 4; v++) {
                double bj = v == 1 || v == 2 ? 1 : -1, ck = v >= 2 ? 1 : -1;
                q[v * 3] = cx + sg * A[0] + bj * B[0] + ck * C[0];
                q[v * 3 + 1] = cy + sg * A[1] + bj * B[1] + ck * C[1];
                q[v * 3 + 2] = cz + sg * A[2] + bj * B[2] + ck * C[2];
            }
            double len = Math.sqrt(A[0] * A[0] + A[1] * A[1] + A[2] * A[2]);
            face(sg * A[0] / len, sg * A[1] / len, sg * A[2] / len, size[j], size[k], m, emissive);
        }
    }

    /** An upright prism round (cx, cz) with a top cap, sides facing out. */
    private void prism(double cx, double cz, double y0, double y1, double r, int sides, CrownMaterial m) {
        if (y1 <= y0) return;
        for (int i = 0; i < sides; i++) {
            double a0 = 2 * Math.PI * i / sides, a1 = 2 * Math.PI * (i + 1) / sides, am = (a0 + a1) / 2;
            double x0 = cx + r * Math.cos(a0), z0 = cz - r * Math.sin(a0);
            double x1 = cx + r * Math.cos(a1), z1 = cz - r * Math.sin(a1);
            fill(x0, y0, z0, x1, y0, z1, x1, y1, z1, x0, y1, z0);
            face(Math.cos(am), 0, -Math.sin(am), 16.0 / sides, y1 - y0, m, false);
            fill(cx, y1, cz, x0, y1, z0, x1, y1, z1, x1, y1, z1);
            face(0, 1, 0, 16, 16, m, false);
        }
    }

    /** A square tube of half width r from a to b, no end caps. */
    private void beam(double ax, double ay, double az, double bx, double by, double bz, double r, CrownMaterial m) {
        double dx = bx - ax, dy = by - ay, dz = bz - az, len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1.0e-6) return;
        double ux = dx / len, uy = dy / len, uz = dz / len;
        // A side vector at right angles to the axis: horizontal unless the beam is near vertical.
        boolean steep = Math.abs(uy) >= 0.9;
        double vx = steep ? 0 : -uz, vy = steep ? uz : 0, vz = steep ? -uy : ux;
        double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
        vx /= vl;
        vy /= vl;
        vz /= vl;
        double wx = uy * vz - uz * vy, wy = uz * vx - ux * vz, wz = ux * vy - uy * vx;
        double[][] n = {{vx, vy, vz}, {wx, wy, wz}, {-vx, -vy, -vz}, {-wx, -wy, -wz}};
        for (int i = 0; i < 4; i++) {
            double[] na = n[i], nb = n[(i + 1) % 4];
            double px = (na[0] - nb[0]) * r, py = (na[1] - nb[1]) * r, pz = (na[2] - nb[2]) * r;
            double qx = (na[0] + nb[0]) * r, qy = (na[1] + nb[1]) * r, qz = (na[2] + nb[2]) * r;
            fill(ax + px, ay + py, az + pz, ax + qx, ay + qy, az + qz, bx + qx, by + qy, bz + qz, bx + px, by + py, bz + pz);
            face(na[0], na[1], na[2], 2 * r, len, m, false);
        }
    }

    /** A four-sided bipyramid crystal: radius rr round its middle, height h, turned to {@code az}. */
    private void crystal(double cx, double cy, double cz, double rr, double h, double az, CrownMaterial m, boolean emissive) {
        for (int i = 0; i < 4; i++) {
            double a0 = Math.toRadians(az + 45 + 90 * i), a1 = Math.toRadians(az + 45 + 90 * (i + 1)), am = (a0 + a1) / 2;
            double x0 = cx + rr * Math.cos(a0), z0 = cz - rr * Math.sin(a0);
            double x1 = cx + rr * Math.cos(a1), z1 = cz - rr * Math.sin(a1);
            for (int sg = -1; sg <= 1; sg += 2) {
                double tip = cy + sg * h / 2;
                fill(x0, cy, z0, x1, cy, z1, cx, tip, cz, cx, tip, cz);
                // The slant normal: out by half the height, up or down by the radius (before normalising).
                double nr = h / 2, ny = sg * rr * Math.cos(Math.PI / 4), l = Math.sqrt(nr * nr + ny * ny);
                face(Math.cos(am) * nr / l, ny / l, -Math.sin(am) * nr / l, 16, 16, m, emissive);
            }
        }
    }

    private void sphere(double cx, double cy, double cz, double r, int lat, int lon, CrownMaterial m, boolean emissive) {
        if (r <= 0) return;
        for (int i = 0; i < lat; i++) {
            double t0 = -Math.PI / 2 + Math.PI * i / lat, t1 = -Math.PI / 2 + Math.PI * (i + 1) / lat, tm = (t0 + t1) / 2;
            for (int j = 0; j < lon; j++) {
                double p0 = 2 * Math.PI * j / lon, p1 = 2 * Math.PI * (j + 1) / lon, pm = (p0 + p1) / 2;
                fill(cx + r * Math.cos(t0) * Math.cos(p0), cy + r * Math.sin(t0), cz - r * Math.cos(t0) * Math.sin(p0),
                        cx + r * Math.cos(t0) * Math.cos(p1), cy + r * Math.sin(t0), cz - r * Math.cos(t0) * Math.sin(p1),
                        cx + r * Math.cos(t1) * Math.cos(p1), cy + r * Math.sin(t1), cz - r * Math.cos(t1) * Math.sin(p1),
                        cx + r * Math.cos(t1) * Math.cos(p0), cy + r * Math.sin(t1), cz - r * Math.cos(t1) * Math.sin(p0));
                face(Math.cos(tm) * Math.cos(pm), Math.sin(tm), -Math.cos(tm) * Math.sin(pm), 16.0 / lon, 16.0 / lat, m, emissive);
            }
        }
    }

    private void fill(double x0, double y0, double z0, double x1, double y1, double z1,
            double x2, double y2, double z2, double x3, double y3, double z3) {
        q[0] = x0; q[1] = y0; q[2] = z0;
        q[3] = x1; q[4] = y1; q[5] = z1;
        q[6] = x2; q[7] = y2; q[8] = z2;
        q[9] = x3; q[10] = y3; q[11] = z3;
    }

    /**
     * Sends the corners in q with UVs (0,dv) (du,dv) (du,0) (0,0), each span capped at 16. Only the
     * first three corners decide the winding, so a triangle passed with a repeated corner works.
     */
    private void face(double nx, double ny, double nz, double du, double dv, CrownMaterial m, boolean emissive) {
        double e1x = q[3] - q[0], e1y = q[4] - q[1], e1z = q[5] - q[2];
        double e2x = q[6] - q[0], e2y = q[7] - q[1], e2z = q[8] - q[2];
        boolean flip = (e1y * e2z - e1z * e2y) * nx + (e1z * e2x - e1x * e2z) * ny + (e1x * e2y - e1y * e2x) * nz < 0;
        float u = (float) Math.min(16, Math.max(0.5, du)), v = (float) Math.min(16, Math.max(0.5, dv));
        float[] corner = {0, v, u, v, u, 0, 0, 0};
        for (int i = 0; i < 4; i++) {
            int k = flip ? 3 - i : i;
            xyz[i * 3] = (float) q[k * 3];
            xyz[i * 3 + 1] = (float) q[k * 3 + 1];
            xyz[i * 3 + 2] = (float) q[k * 3 + 2];
            uv[i * 2] = corner[k * 2];
            uv[i * 2 + 1] = corner[k * 2 + 1];
        }
        sink.quad(xyz, uv, (float) nx, (float) ny, (float) nz, m, emissive);
    }
}
