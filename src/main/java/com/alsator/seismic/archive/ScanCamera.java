/*
 * Maps world points to screen pixels for an orbiting view: the offset from a pivot is turned by
 * yaw about the vertical axis, tilted by pitch, then scaled and placed around a screen centre. The
 * constructor wraps yaw, clamps pitch and caches the four sines and cosines, so instances never
 * change and orbit and centredOn return new ones. unproject inverts project on the depth-zero
 * plane through the pivot. fit builds a throwaway camera at scale 1, centred on the screen origin,
 * to measure a box's projected extent before it solves the real scale and centre.
 */
package com.alsator.seismic.archive;

/**
 * The pure geometry of one scan view: {@code world point -> screen pixel}, free of any
 * rendering state, given a yaw, a pitch, a scale, a pivot and a screen centre.
 */
public final class ScanCamera {

    /** Looking straight down. */
    public static final double PLAN = 90d;
    /** Looking along the horizon. */
    public static final double SECTION = 0d;

    /** degrees, wrapped into [0, 360). */
    public final double yaw;
    /** degrees, [0, 90]: 0 = the horizon, 90 = looking straight down. */
    public final double pitch;
    /** screen px per block. */
    public final double scale;
    /** the world point pinned to the screen centre. */
    public final double cx, cy, cz;
    /** screen centre in pixels. */
    public final double sx, sy;

    private final double cosYaw, sinYaw, cosPitch, sinPitch;

    public ScanCamera(double yawDeg, double pitchDeg, double scale,
                      double cx, double cy, double cz, double screenCx, double screenCy) {
        this.yaw = wrap(yawDeg);
        // Clamped so that orbiting past straight down or below the horizon stops at the limit.
        this.pitch = Math.max(0d, Math.min(90d, pitchDeg));
        this.scale = scale;
        this.cx = cx; this.cy = cy; this.cz = cz;
        this.sx = screenCx; this.sy = screenCy;
        // The view angles' trig is computed once here, so project and unproject need none per
        // call.
        double yr = Math.toRadians(yaw), pr = Math.toRadians(pitch);
        this.cosYaw = Math.cos(yr); this.sinYaw = Math.sin(yr);
        this.cosPitch = Math.cos(pr); this.sinPitch = Math.sin(pr);
    }

    public static double wrap(double deg) {
        // Java's % keeps the sign of the dividend, so a negative remainder is raised by 360: -30
        // becomes 330 and 720 becomes 0.
        double w = deg % 360d;
        return w < 0d ? w + 360d : w;
    }

    /** Projects a world point to a screen pixel with its view-space depth.
     *  {@code out} is {@code [x, y, depth]}, kept sub-pixel. */
    public void project(double wx, double wy, double wz, double[] out) {
        double dx = wx - cx, dy = wy - cy, dz = wz - cz;
        // rx is the horizontal screen axis and rdz the horizontal axis running along the view; at
        // yaw 0, rx = dx and rdz = -dz.
        double rx = dx * cosYaw + dz * sinYaw;
        double rdz = dx * sinYaw - dz * cosYaw;
        // This is the pitch tilt. At PLAN, ry = rdz and depth = -dy, so at yaw 0 a point with
        // larger z lands lower on the screen. At SECTION, ry = dy and depth = rdz.
        double ry = dy * cosPitch + rdz * sinPitch;
        out[0] = sx + rx * scale;
        // Subtracted so that a positive ry gives a smaller pixel y.
        out[1] = sy - ry * scale;
        out[2] = -dy * sinPitch + rdz * cosPitch;
    }

    /** The world point under a screen pixel on the plane through the pivot that faces
     *  the camera. */
    public double[] unproject(double scrX, double scrY) {
        // Removes the screen offset and scale, then reverses the tilt and the yaw with depth fixed
        // at 0: dy = cosPitch * ry and rdz = sinPitch * ry, and these are turned back through yaw.
        double rx = (scrX - sx) / scale;
        double ry = (sy - scrY) / scale;
        return new double[]{cx + cosYaw * rx + sinYaw * sinPitch * ry,
                cy + cosPitch * ry,
                cz + sinYaw * rx - cosYaw * sinPitch * ry};
    }

    /** The unit screen direction ({@code [x, y]}) a ground heading of {@code a} degrees
     *  moves along, or zero when that heading points straight at the camera. */
    public double[] groundDirection(double a) {
        double ra = Math.toRadians(a);
        // Heading 0 points along -z and heading 90 points along +x.
        double wx = Math.sin(ra), wz = -Math.cos(ra);
        double s1 = wx * cosYaw + wz * sinYaw;
        double s2 = wx * sinYaw - wz * cosYaw;
        double px = s1;
        // With no vertical part, ry is just the tilted rdz, negated into pixel direction. At
        // SECTION, py is 0, so a heading along the view axis has zero length. At yaw 0, PLAN,
        // heading 0 gives (0, -1), straight up the screen.
        double py = -s2 * sinPitch;
        double len = Math.sqrt(px * px + py * py);
        // Below 1e-9 the direction is undefined, so zero is returned instead of dividing.
        return len < 1e-9 ? new double[]{0d, 0d} : new double[]{px / len, py / len};
    }

    /** Same pivot, new view angle. */
    public ScanCamera orbit(double dyaw, double dpitch) {
        return new ScanCamera(yaw + dyaw, pitch + dpitch, scale, cx, cy, cz, sx, sy);
    }

    /** Same view angle, new pivot. */
    public ScanCamera centredOn(double wx, double wy, double wz) {
        return new ScanCamera(yaw, pitch, scale, wx, wy, wz, sx, sy);
    }

    /**
     * Frames an AABB in the given view: centres on it and solves the scale that fits
     * its eight projected corners inside the viewport {@code (vx, vy, vw, vh)} minus a
     * {@code margin} of its smaller side, then multiplies by {@code zoom} (at least 0.05).
     */
    public static ScanCamera fit(double yaw, double pitch,
                                 double minX, double minY, double minZ,
                                 double maxX, double maxY, double maxZ,
                                 double vx, double vy, double vw, double vh,
                                 double margin, double zoom) {
        double centreX = (minX + maxX) * 0.5, centreY = (minY + maxY) * 0.5, centreZ = (minZ + maxZ) * 0.5;
        // Scale 1 and screen centre (0, 0) make the projected values plain block offsets, and
        // these scale linearly, so the real scale can be solved from them directly.
        ScanCamera probe = new ScanCamera(yaw, pitch, 1d, centreX, centreY, centreZ, 0d, 0d);
        double lox = Double.MAX_VALUE, loy = Double.MAX_VALUE, hix = -Double.MAX_VALUE, hiy = -Double.MAX_VALUE;
        double[] out = new double[3];
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i choose min or max on x, y and z, which visits all eight
            // corners.
            double x = (i & 1) == 0 ? minX : maxX, y = (i & 2) == 0 ? minY : maxY, z = (i & 4) == 0 ? minZ : maxZ;
            probe.project(x, y, z, out);
            lox = Math.min(lox, out[0]);
            hix = Math.max(hix, out[0]);
            loy = Math.min(loy, out[1]);
            hiy = Math.max(hiy, out[1]);
        }
        double pad = Math.min(vw, vh) * margin;
        // The tighter of the two axis ratios wins, and the 1e-6 guards handle a flat box and a
        // negative fit. A box projecting 10 blocks wide in a 100 by 100 viewport with margin 0.1
        // gets pad 10 and scale (100 - 20) / 10 = 8 px per block, before zoom.
        double scale = Math.max(1e-6, Math.min((vw - 2d * pad) / Math.max(1e-6, hix - lox),
                (vh - 2d * pad) / Math.max(1e-6, hiy - loy))) * Math.max(0.05d, zoom);
        // The screen centre is shifted so that the midpoint of the projected extents, rather than
        // the pivot, lands at the viewport centre.
        return new ScanCamera(yaw, pitch, scale, centreX, centreY, centreZ,
                vx + vw * 0.5 - (lox + hix) * 0.5 * scale,
                vy + vh * 0.5 - (loy + hiy) * 0.5 * scale);
    }

    /** True when the view looks down from above the horizon at all. */
    public boolean fromAbove() {
        // The small tolerance keeps a pitch that differs from 0 only by rounding counting as a
        // section view.
        return pitch > 1e-6d;
    }
}
