/*
 * Computes the path a hanging cord between two points settles into without passing through solid
 * blocks. settle rejects spans outside the reach and seeds the points on an exact catenary of the
 * slackened length. It then repeatedly lowers the free points, pulls over-long segments back to
 * rest length and pushes points out of solid boxes, runs a final check, and thins the result by
 * Douglas-Peucker. The Solid callback is its only view of the world; worldAround builds one from
 * block collision shapes with the cord's two end blocks excused, and plan joins the two.
 */
package com.alsator.power;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** Plans the loose run of a circuit cord: a catenary, relaxed around the solid blocks in its way. */
public final class CordRoute {

    /** No further than this, in blocks. */
    public static final double MAX_REACH = 5.0;

    /**
     * The cord is SEGMENTS+1 points; indices 0 and SEGMENTS are the pinned ends, and only indices
     * 1 to SEGMENTS-1 ever move.
     */
    private static final int SEGMENTS = 20;
    /** Cord length over the straight distance between the ends. */
    private static final double SLACK = 1.04;
    /** Downward step applied to every free point per iteration. */
    private static final double GRAVITY = 0.002;
    /**
     * Gravity alone lowers a free point by at most 40 × 0.002 = 0.08 blocks over a whole settle.
     */
    private static final int ITERATIONS = 40;
    /**
     * Several length sweeps per gravity step let a correction travel further along the chain
     * before the solid push runs.
     */
    private static final int CONSTRAINT_PASSES = 8;

    /** Clearance held between the cord and a solid box, in blocks. */
    private static final double CLEARANCE = 0.035;
    /** A point whose shortest way out of a box is longer than this is left where it is. */
    private static final double MAX_ESCAPE = 0.75;
    /** The simplified poly-line stays within this many blocks of the settled points. */
    private static final double SIMPLIFY_TOLERANCE = 0.02;

    private CordRoute() {}

    /** A block a cord must steer round: its bounding box, or null if the cord may pass. */
    @FunctionalInterface
    public interface Solid {
        /**
         * Takes world coordinates; returning the box the point is inside lets push measure the
         * shortest way out of it.
         */
        @Nullable AABB at(double x, double y, double z);
    }

    /**
     * The poly-line a hanging cord would settle into, or null when it cannot be placed: the ends are
     * too close or too far apart, or a point is still inside a solid after settling.
     */
    @Nullable
    public static List<Vec3> settle(Solid pipes, Vec3 from, Vec3 to) {
        double span = from.distanceTo(to);
        // A span under 0.001 is treated as coincident ends.
        if (span < 1.0e-3 || span > MAX_REACH) return null;

        // Rest length per segment is the slackened length shared out evenly: a 4-block span gives
        // 4 × 1.04 / 20 = 0.208.
        double rest = span * SLACK / SEGMENTS;
        double[][] points = catenary(from, to, span * SLACK);

        // Gravity first gives the sag, the sweeps then stop points drifting past rest length, and
        // push runs last, so each iteration ends with free points moved out of shallow solids.
        for (int iteration = 0; iteration < ITERATIONS; iteration++) {
            for (int i = 1; i < SEGMENTS; i++) points[i][1] -= GRAVITY;
            for (int pass = 0; pass < CONSTRAINT_PASSES; pass++) constrain(points, rest);
            // The ends are never pushed; they are only tested in the final check below.
            for (int i = 1; i < SEGMENTS; i++) push(pipes, points[i]);
        }

        // Converged or not, the result is only kept if it is actually free of every solid.
        for (int i = 0; i <= SEGMENTS; i++)
            if (pipes.at(points[i][0], points[i][1], points[i][2]) != null) return null;

        return simplify(points);
    }

    // -------------------------------------------------------------------------
    // The catenary, and the relaxation.
    // -------------------------------------------------------------------------

    private static double[][] catenary(Vec3 from, Vec3 to, double length) {
        // span here is horizontal only; the curve lies in the vertical plane through both ends,
        // and dy is carried by the curve's offsets.
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        double span = Math.sqrt(dx * dx + dz * dz);
        double[][] points = new double[SEGMENTS + 1][3];

        // sag compares the cord's horizontal share of length with the horizontal span; at or below
        // 1 nothing is left to hang. Example: level ends 4 apart with length 4.16 give sag 1.04,
        // so a curve is built.
        double sag = span < 1.0e-4 ? 0.0
                : Math.sqrt(Math.max(1.0e-9, length * length - dy * dy)) / span;
        if (span < 1.0e-4 || sag <= 1.0) {
            // Vertical or taut: the straight line.
            for (int i = 0; i <= SEGMENTS; i++) {
                double t = (double) i / SEGMENTS;
                points[i] = new double[]{from.x + dx * t, from.y + dy * t, from.z + dz * t};
            }
            return points;
        }

        // The parameter solving sinh(a)/a = sag, found by bisection — no closed form exists.
        double lo = 0.0, hi = 1.0;
        // sinh(a)/a rises from 1, so doubling hi always brackets the root; for sag 1.04 the first
        // bracket already holds, as sinh(1)/1 ≈ 1.175.
        while (Math.sinh(hi) / hi < sag) { lo = hi; hi *= 2.0; }
        for (int i = 0; i < 24; i++) {
            double mid = (lo + hi) / 2.0;
            if (Math.sinh(mid) / mid < sag) lo = mid; else hi = mid;
        }
        double shape = (lo + hi) / 2.0;
        double scale = span / (2.0 * shape);
        // shiftH places the lowest point and shiftV the vertical offset so the curve is at height
        // 0 at the start and dy at the end; with dy 0, shiftH is span/2 and the dip is symmetric.
        double shiftH = (span - scale * Math.log((length + dy) / (length - dy))) * 0.5;
        double shiftV = (dy - length * Math.cosh(shape) / Math.sinh(shape)) * 0.5;

        for (int i = 0; i <= SEGMENTS; i++) {
            double t = (double) i / SEGMENTS;
            double along = span * t;
            double above = scale * Math.cosh((along - shiftH) / scale) + shiftV;
            points[i] = new double[]{from.x + dx * t, from.y + above, from.z + dz * t};
        }
        return points;
    }

    /** Gauss-Seidel over the segment lengths, with the two ends pinned. */
    private static void constrain(double[][] p, double rest) {
        for (int i = 0; i < p.length - 1; i++) {
            double[] a = p[i], b = p[i + 1];
            double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Only stretched segments are shortened; a short segment is left slack, as a cord can
            // bend but not stretch.
            if (len <= rest || len < 1.0e-9) continue;
            double correction = (len - rest) / len;
            boolean aMutable = i > 0, bMutable = i + 1 < p.length - 1;
            // The excess is split half to each free point, or wholly to the free one beside a
            // pinned end. Example: length 0.3 against rest 0.208 gives correction ≈ 0.307, moving
            // each free point about 0.046 toward the other.
            double wa = aMutable ? (bMutable ? 0.5 : 1.0) : 0.0;
            double wb = bMutable ? (aMutable ? 0.5 : 1.0) : 0.0;
            a[0] += dx * correction * wa; a[1] += dy * correction * wa; a[2] += dz * correction * wa;
            b[0] -= dx * correction * wb; b[1] -= dy * correction * wb; b[2] -= dz * correction * wb;
        }
    }

    /** Moves a point the shortest way out of whatever solid box it sits in. */
    private static void push(Solid pipes, double[] pt) {
        // Only the box holding the point is escaped; landing in another box is handled on a later
        // iteration.
        AABB hit = pipes.at(pt[0], pt[1], pt[2]);
        if (hit == null) return;
        // Six candidate moves, one to each face of the box plus clearance; the shortest wins.
        double[] escape = {
                hit.minX - CLEARANCE - pt[0], hit.maxX + CLEARANCE - pt[0],
                hit.minY - CLEARANCE - pt[1], hit.maxY + CLEARANCE - pt[1],
                hit.minZ - CLEARANCE - pt[2], hit.maxZ + CLEARANCE - pt[2],
        };
        // Ties keep the earlier candidate. Example: at y 0.9 inside a box spanning 0 to 1, the up
        // move 0.135 beats the down move -0.935 unless an x or z face is nearer.
        int axis = 0;
        for (int i = 1; i < escape.length; i++)
            if (Math.abs(escape[i]) < Math.abs(escape[axis])) axis = i;
        if (Math.abs(escape[axis]) > MAX_ESCAPE) return; // too deep to escape; leave it
        // axis / 2 maps candidates 0-1, 2-3 and 4-5 onto x, y and z.
        pt[axis / 2] += escape[axis];
    }

    /** Keeps only the points that bend the line, by Douglas-Peucker within {@link #SIMPLIFY_TOLERANCE}. */
    private static List<Vec3> simplify(double[][] points) {
        boolean[] keep = new boolean[points.length];
        // Both ends are always kept, so the result has at least two points.
        keep[0] = keep[points.length - 1] = true;
        douglasPeucker(points, 0, points.length - 1, keep);

        List<Vec3> out = new ArrayList<>();
        for (int i = 0; i < points.length; i++)
            if (keep[i]) out.add(new Vec3(points[i][0], points[i][1], points[i][2]));
        return out;
    }

    private static void douglasPeucker(double[][] p, int from, int to, boolean[] keep) {
        if (to <= from + 1) return;
        int far = -1;
        // Starting at the tolerance means a point is kept only when strictly beyond it; far stays
        // -1 if none is.
        double worst = SIMPLIFY_TOLERANCE;
        for (int i = from + 1; i < to; i++) {
            double d = offLine(p[from], p[i], p[to]);
            if (d > worst) { worst = d; far = i; }
        }
        if (far < 0) return;
        keep[far] = true;
        douglasPeucker(p, from, far, keep);
        douglasPeucker(p, far, to, keep);
    }

    private static double offLine(double[] a, double[] p, double[] b) {
        double vx = b[0] - a[0], vy = b[1] - a[1], vz = b[2] - a[2];
        double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // Coincident run ends give no line; the huge distance keeps the first interior point and
        // splits the run there.
        if (len < 1.0e-9) return Double.MAX_VALUE;
        // Components of the cross product of (p - a) with the run direction; its length over the
        // direction's length is p's distance from the line.
        double cx = (p[0] - a[0]) * vy - (p[1] - a[1]) * vx,
               cy = (p[1] - a[1]) * vz - (p[2] - a[2]) * vy,
               cz = (p[2] - a[2]) * vx - (p[0] - a[0]) * vz;
        return Math.sqrt(cx * cx + cy * cy + cz * cz) / len;
    }

    // -------------------------------------------------------------------------
    // What "free" means: neither end's own block, and no other collision box.
    // -------------------------------------------------------------------------

    /** Solid wherever a block's collision box holds the point, except in the two end blocks. */
    public static Solid worldAround(BlockGetter level, BlockPos selfA, BlockPos selfB) {
        return (x, y, z) -> {
            // containing floors each coordinate, so the block is the one the point lies in.
            BlockPos pos = BlockPos.containing(x, y, z);
            // The end blocks are excused, or the cord's own ends would fail the final check.
            if (pos.equals(selfA) || pos.equals(selfB)) return null;
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos, CollisionContext.empty());
            if (shape.isEmpty()) return null;
            for (AABB box : shape.toAabbs()) {
                // Collision boxes are block-local; moving them by pos puts them in the point's
                // world coordinates.
                AABB world = box.move(pos);
                // Strict comparisons leave a point on a face outside, so a point pushed out by
                // CLEARANCE stays free.
                if (x > world.minX && x < world.maxX && y > world.minY && y < world.maxY
                        && z > world.minZ && z < world.maxZ) return world;
            }
            return null;
        };
    }

    /** The poly-line for one cord, or null if it cannot hang there. */
    @Nullable
    public static List<Vec3> plan(BlockGetter level, BlockPos a, BlockPos b, Vec3 from, Vec3 to) {
        return settle(worldAround(level, a, b), from, to);
    }
}
