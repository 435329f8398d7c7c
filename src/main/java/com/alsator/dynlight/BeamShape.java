/*
 * Stateless geometry and falloff helpers for beams, returning plain doubles and double arrays.
 * levelAt and poolRadius turn a distance into a light level or a floor radius. ringRays,
 * ringHalfAngle and ring choose and build a cone of ray directions around an axis. spine walks
 * along a face struck at a glancing angle, using edgeAlong to find where the beam's two edge rays
 * land on the face's plane.
 */
package com.alsator.dynlight;

/**
 * Pure math for beam shapes: per-distance level, floor-pool radius, spine
 * samples along a surface and ring ray directions.
 */
public final class BeamShape {

    private BeamShape() {}

    /**
     * Sample points along a face the beam meets obliquely: from the near
     * edge of the beam's footprint towards its far edge (capped on the
     * sphere of radius {@code farRingPlaneDist} around the origin, less
     * 0.5), at most {@code spacing} apart. Empty when the beam does not
     * meet the face obliquely or the footprint is shorter than four times
     * {@code unskippedRadius}.
     */
    public static double[][] spine(double originX, double originY, double originZ,
            double ux, double uy, double uz,
            double bodyDist, double surfaceNx, double surfaceNy, double surfaceNz,
            double unskippedRadius, double farRingPlaneDist, double spacing) {
        double axisLength = Math.sqrt(ux * ux + uy * uy + uz * uz);
        double normalLength = Math.sqrt(surfaceNx * surfaceNx + surfaceNy * surfaceNy
                + surfaceNz * surfaceNz);
        // Any zero-length vector, a non-positive distance, radius or spacing, or a far distance
        // not beyond bodyDist returns no samples; the negated form also sends NaN inputs here.
        if (!(axisLength > 1.0e-9 && normalLength > 1.0e-9
                && bodyDist > 0.0 && unskippedRadius > 0.0
                && farRingPlaneDist > bodyDist && spacing > 0.0)) {
            return new double[0][];
        }
        ux /= axisLength; uy /= axisLength; uz /= axisLength;
        double nx = surfaceNx / normalLength, ny = surfaceNy / normalLength,
                nz = surfaceNz / normalLength;
        double facing = ux * nx + uy * ny + uz * nz;
        // facing is the cosine between the axis and the normal. It must be negative, meaning the
        // beam strikes the front of the face.
        if (facing >= -1.0e-6) {
            return new double[0][];
        }
        // The normal's part perpendicular to the axis: tilts the edge rays.
        double vx = nx - facing * ux, vy = ny - facing * uy, vz = nz - facing * uz;
        double vLength = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // A head-on hit leaves v (and w below) with no length, so only oblique hits get a spine.
        if (vLength < 1.0e-6) {
            return new double[0][];
        }
        vx /= vLength; vy /= vLength; vz /= vLength;
        // The axis projected into the face plane: the run axis.
        double wx = ux - facing * nx, wy = uy - facing * ny, wz = uz - facing * nz;
        double wLength = Math.sqrt(wx * wx + wy * wy + wz * wz);
        if (wLength < 1.0e-6) {
            return new double[0][];
        }
        wx /= wLength; wy /= wLength; wz /= wLength;
        // half is the angle that spans unskippedRadius at bodyDist. b is where the axis meets the
        // face, and every offset is measured from b along w.
        double half = Math.atan2(unskippedRadius, bodyDist);
        double cos = Math.cos(half), sin = Math.sin(half);
        double bx = originX + ux * bodyDist, by = originY + uy * bodyDist,
                bz = originZ + uz * bodyDist;
        // The plane passes through b, since n·(b − origin) equals bodyDist × facing. Tilting the
        // axis by half towards and away from v gives the two edge rays whose hits bound the
        // footprint.
        double lo = edgeAlong(originX, originY, originZ, cos * ux - sin * vx, cos * uy - sin * vy,
                cos * uz - sin * vz, nx, ny, nz, bodyDist * facing, bx, by, bz, wx, wy, wz);
        double hi = edgeAlong(originX, originY, originZ, cos * ux + sin * vx, cos * uy + sin * vy,
                cos * uz + sin * vz, nx, ny, nz, bodyDist * facing, bx, by, bz, wx, wy, wz);
        double dAlongW = bodyDist * (ux * wx + uy * wy + uz * wz);
        // far is the positive s solving bodyDist² + 2·s·dAlongW + s² = farRingPlaneDist², the
        // point along w at that distance from the origin, pulled back by 0.5.
        double far = -dAlongW + Math.sqrt(Math.max(0.0,
                dAlongW * dAlongW - bodyDist * bodyDist + farRingPlaneDist * farRingPlaneDist)) - 0.5;
        if (Double.isNaN(lo)) {
            return new double[0][]; // along-edge misses the face entirely
        }
        // A far edge ray that never reaches the plane leaves the footprint open-ended, so the far
        // bound alone caps it.
        double hiBound = Double.isNaN(hi) ? far : Math.min(hi, far);
        double steps = hiBound - lo;
        if (!(steps > 0.0) || steps < 4.0 * unskippedRadius) {
            return new double[0][];
        }
        // The epsilon keeps an exact multiple from rounding up to an extra segment. Example: lo 1,
        // bound 11 and spacing 4 give steps 10 and 3 segments, so four points at 1, 4.33, 7.67 and
        // 11 along w from b, both ends included.
        int segments = Math.max(1, (int) Math.ceil(steps / spacing - 1.0e-9));
        double[][] points = new double[segments + 1][];
        for (int inc = 0; inc <= segments; inc++) {
            double at = lo + steps * inc / segments;
            points[inc] = new double[] {
                    bx + wx * at, by + wy * at, bz + wz * at };
        }
        return points;
    }

    /** Where the ray {@code a + t·e} meets the plane {@code pn·(p - a) = planeD},
     *  projected onto {@code (vx, vy, vz)} as a signed offset from
     *  {@code origin}; NaN when the ray does not run against the normal or
     *  the hit lies behind. */
    private static double edgeAlong(double ax, double ay, double az,
            double ex, double ey, double ez,
            double pnx, double pny, double pnz, double planeD,
            double originX, double originY, double originZ,
            double vx, double vy, double vz) {
        double denom = ex * pnx + ey * pny + ez * pnz;
        if (denom >= -1.0e-9) {
            return Double.NaN;
        }
        // planeD and denom are both negative for a front-facing hit, so t comes out positive; t at
        // or below zero means the plane is at or behind the ray start.
        double t = planeD / denom;
        if (!(t > 0.0)) {
            return Double.NaN;
        }
        return (ax + ex * t - originX) * vx + (ay + ey * t - originY) * vy
                + (az + ez * t - originZ) * vz;
    }

    /** Smallest radius that gets a ring of rays. */
    public static final double RING_MIN_RADIUS = 2.5;
    /** Radius at which the ring grows from six rays to eight. */
    public static final double RING_WIDE_RADIUS = 6.0;
    /** Share of the radius the ring's half-angle spans. */
    public static final double RING_REACH = 0.6;
    public static final double SPINE_SPACING = 4.0;
    public static final double SPINE_MIN_ELONGATION = 2.0;
    public static final double SPINE_INSET = 0.5;

    /**
     * The hold-then-fade falloff: full level out to {@code range}, a linear
     * fade to {@code floorLevel} by {@code lit} (held after), 0 beyond
     * {@code reach}.
     *
     * @param distance distance from the source, in blocks
     * @param level source light level, capped at 15
     * @param range distance the full level holds to
     * @param lit end of the fade
     * @param floorLevel level held after the fade, capped at the full level
     * @param reach far cutoff
     * @return the level, 0 outside the beam's reach
     */
    public static int levelAt(double distance, int level,
            double range, double lit, int floorLevel, double reach) {
        // NaN and negative distances fall through the negated test to 0, as does a non-positive
        // level.
        if (!(distance >= 0.0) || distance > reach || level <= 0) {
            return 0;
        }
        int top = Math.min(level, 15);
        // A fade end not beyond range means there is no fade: the full level holds all the way to
        // reach.
        if (distance <= range || lit <= range) {
            return top;
        }
        // Linear fade from the full level to the floor level.
        double t = Math.min(1.0, (distance - range) / (lit - range));
        int floor = Math.max(0, Math.min(top, floorLevel));
        // Math.round rounds halves up. Example: top 12 and floor 2 at t 0.25 give 9.5, returned as
        // 10.
        return (int) Math.round(top + (floor - top) * t);
    }

    /** The floor pool's radius: grows linearly with distance, capped at
     *  {@code maxRadius}. */
    public static double poolRadius(double floorDistance, double baseRadius,
            double spread, double maxRadius) {
        return Math.max(0.0, Math.min(maxRadius, baseRadius + spread * Math.max(0.0, floorDistance)));
    }

    /**
     * Ray count for a ring at the given radius: none below
     * {@link #RING_MIN_RADIUS}, six below {@link #RING_WIDE_RADIUS}, eight
     * beyond.
     */
    public static int ringRays(double radius) {
        if (!(radius >= RING_MIN_RADIUS)) {
            return 0;
        }
        return radius < RING_WIDE_RADIUS ? 6 : 8;
    }

    /** Half-angle of the ring: {@link #RING_REACH} of the radius seen from
     *  the aim distance (clamped to at least 1). */
    public static double ringHalfAngle(double radius, double aimDistance) {
        // Example: radius 5 at aim distance 10 gives atan2(3, 10) ≈ 16.7°. Aim distances under 1
        // are treated as 1.
        return Math.atan2(RING_REACH * Math.max(0.0, radius), Math.max(1.0, aimDistance));
    }

    /**
     * Unit directions for {@code rays} rays tilted {@code ringHalfAngle} off
     * the axis, evenly spaced around it. Empty for no rays or a zero or
     * non-finite axis.
     */
    public static double[][] ring(double axisX, double axisY, double axisZ,
            double ringHalfAngle, int rays) {
        double axisLength = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
        if (rays <= 0 || axisLength <= 1.0e-9 || !Double.isFinite(axisLength)) {
            return new double[0][];
        }
        double ax = axisX / axisLength, ay = axisY / axisLength, az = axisZ / axisLength;
        // An orthonormal pair perpendicular to the axis: cross with whichever
        // world axis is least parallel, so the cross is never degenerate.
        double refX = Math.abs(ay) < 0.9 ? 0.0 : 1.0;
        double refY = Math.abs(ay) < 0.9 ? 1.0 : 0.0;
        double rx = ay * 0.0 - az * refY;
        double ry = az * refX - ax * 0.0;
        double rz = ax * refY - ay * refX;
        double rl = Math.sqrt(rx * rx + ry * ry + rz * rz);
        rx /= rl; ry /= rl; rz /= rl;
        // u = a × r completes an orthonormal frame with a and r, so each direction built below
        // stays unit length.
        double ux = ay * rz - az * ry, uy = az * rx - ax * rz, uz = ax * ry - ay * rx;
        double coneC = Math.cos(ringHalfAngle), coneS = Math.sin(ringHalfAngle);
        double[][] dirs = new double[rays][];
        for (int k = 0; k < rays; k++) {
            // Ray k = 0 lies along r, and the rest follow at equal steps, 60° apart for six rays.
            double azimuth = 2.0 * Math.PI * k / rays;
            double ca = Math.cos(azimuth), sa = Math.sin(azimuth);
            double dx = coneC * ax + coneS * (ca * rx + sa * ux);
            double dy = coneC * ay + coneS * (ca * ry + sa * uy);
            double dz = coneC * az + coneS * (ca * rz + sa * uz);
            dirs[k] = new double[] { dx, dy, dz };
        }
        return dirs;
    }
}
