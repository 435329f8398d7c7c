/*
 * ownShip steps a Trajectory one tick at a time, maps each world point through ToLocal into the
 * ship's frame, and hands consecutive points to a Walk. Walk clips each segment to the ship's box
 * grown by GROW and visits the cells it crosses, asking Occupancy about each one. firstBox steps
 * the same kind of trajectory in world space and slab-tests each tick's segment against the given
 * boxes until reach is spent. Both depend on Trajectory.step advancing a cumulative offset and a
 * velocity array in place.
 */
package com.alsator.battle.core;

// Traces a shell's path against the firing ship's own blocks and against a set of boxes.
public final class LineOfFire {

    /**
     * MAX_TICKS bounds the ticks ownShip traces. MAX_CELLS bounds the cells counted inside the
     * grown box; going past it makes the answer UNSURE.
     */
    public static final int MAX_TICKS = 64;
    public static final int MAX_CELLS = 512;
    /**
     * A shared zero-length array that carries no coordinates, so callers tell it apart from a hit
     * by reference (==), not by contents.
     */
    public static final int[] UNSURE = new int[0];

    /**
     * Cells whose centre lies within 1.5 of the muzzle's local point are passed over; a centre 1.0
     * away is skipped, and one 2.0 away is tested.
     */
    public static final double MUZZLE_CLEAR = 1.5;
    /**
     * Each side of the ship's box is pushed out by this many cells before clipping.
     */
    public static final double GROW = 2.0;

    /**
     * Verdicts: GO keeps tracing, HIT ends on an occupied cell, and STOP ends without a hit.
     */
    private static final int GO = 0;
    private static final int HIT = 1;
    private static final int STOP = -1;

    private LineOfFire() {
    }

    // Converts a world position (vec) into the ship's local frame, writing the result to out.
    public interface ToLocal {
        void apply(double[] vec, double[] out);
    }

    // Whether the ship-local cell is occupied.
    public interface Occupancy {
        boolean solid(int x, int y, int z);
    }

    // Follows the shell tick by tick in the ship's frame and returns the first own-ship cell it hits,
    // UNSURE when the cell budget ran out, or null when the path is clear. drift is subtracted once per
    // tick so the origin can ride a moving ship.
    public static int[] ownShip(Trajectory trajectory, double[] muzzle, double[] velocity, double[] drift,
            ToLocal local, Occupancy occupancy, int[] boxMin, int[] boxMax, int[] skipMin, int[] skipMax) {
        double gravity = trajectory.gravity();
        double drag = trajectory.drag();
        boolean quadratic = trajectory.quadratic();
        double driftX = drift == null ? 0.0 : drift[0];
        double driftY = drift == null ? 0.0 : drift[1];
        double driftZ = drift == null ? 0.0 : drift[2];
        // The muzzle is copied into a scratch array, so later ticks overwrite the copy and never
        // the caller's array.
        double[] world = {muzzle[0], muzzle[1], muzzle[2]};
        double[] previous = new double[3];
        double[] next = new double[3];
        // The first local point is the muzzle in ship space; Walk also keeps it as the centre of
        // the MUZZLE_CLEAR sphere.
        local.apply(world, previous);
        Walk walk = new Walk(occupancy, boxMin, boxMax, skipMin, skipMax, previous[0], previous[1], previous[2]);
        double[] offset = new double[3];
        // Velocity is copied because Trajectory.step mutates it every tick.
        double[] moving = {velocity[0], velocity[1], velocity[2]};
        for (int tick = 1; tick <= MAX_TICKS; tick++) {
            Trajectory.step(offset, moving, gravity, drag, quadratic);
            // Drift accumulates by tick count, so at tick 3 the point is pulled back by three
            // times the drift from where the trajectory alone would put it.
            world[0] = muzzle[0] + offset[0] - driftX * tick;
            world[1] = muzzle[1] + offset[1] - driftY * tick;
            world[2] = muzzle[2] + offset[2] - driftZ * tick;
            local.apply(world, next);
            int verdict = walk.segment(previous, next);
            if (verdict == HIT) {
                return new int[]{walk.hitX, walk.hitY, walk.hitZ};
            }
            if (verdict == STOP) {
                // STOP comes from a non-finite point, leaving the box, or the cell budget; only
                // the budget case returns UNSURE.
                return walk.cells > MAX_CELLS ? UNSURE : null;
            }
            // Swapping the buffers makes this tick's end the next tick's start without allocating;
            // the old start is overwritten by the next local.apply.
            double[] swap = previous;
            previous = next;
            next = swap;
        }
        // A path that stays in the box for all MAX_TICKS ticks without a hit counts as clear.
        return null;
    }

    // Index of the first box the shell's path enters within reach of travelled distance, or -1 on a miss.
    // Each box is {minX, minY, minZ, maxX, maxY, maxZ}.
    public static int firstBox(Trajectory trajectory, double[] origin, double[] vector, double reach,
            double[][] boxes) {
        if (boxes == null || boxes.length == 0) {
            return -1;
        }
        double gravity = trajectory.gravity();
        double drag = trajectory.drag();
        boolean quadratic = trajectory.quadratic();
        double[] local = new double[3];
        double[] moving = {vector[0], vector[1], vector[2]};
        double[] now = {origin[0], origin[1], origin[2]};
        double[] step = new double[3];
        double covered = 0.0;
        // A hard cap of 400 ticks, separate from MAX_TICKS, so a path that never spends reach
        // still ends with -1.
        for (int tick = 0; tick < 400; tick++) {
            Trajectory.step(local, moving, gravity, drag, quadratic);
            // step is this tick's displacement: the new cumulative position minus the previous one
            // held in now.
            step[0] = origin[0] + local[0] - now[0];
            step[1] = origin[1] + local[1] - now[1];
            step[2] = origin[2] + local[2] - now[2];
            double stride = Math.sqrt(step[0] * step[0] + step[1] * step[1] + step[2] * step[2]);
            // take is the part of this stride still inside reach; with covered 9, stride 4 and
            // reach 10 it is 0.25, and a zero stride gives 0.
            double take = covered + stride >= reach ? (stride > 0.0 ? Math.max(0.0, (reach - covered) / stride) : 0.0) : 1.0;

            int found = -1;
            double nearest = Double.POSITIVE_INFINITY;
            // The smallest entry fraction wins; because the comparison is strict, ties keep the
            // lower index.
            for (int i = 0; i < boxes.length; i++) {
                double entry = entry(now, step, take, boxes[i]);
                if (entry < nearest) {
                    nearest = entry;
                    found = i;
                }
            }
            // Boxes are tested before the reach check, so a box entered within the final partial
            // stride still counts.
            if (found >= 0) {
                return found;
            }
            if (covered + stride >= reach) {
                return -1;
            }
            covered += stride;
            // now advances only after this tick's segment has been tested, since entry reads it as
            // the segment's start.
            now[0] = origin[0] + local[0];
            now[1] = origin[1] + local[1];
            now[2] = origin[2] + local[2];
        }
        return -1;
    }

    // The fraction of the segment at which the ray over [from, from + take * stride] enters the box, or
    // infinity when it does not reach it.
    private static double entry(double[] from, double[] stride, double take, double[] box) {
        double near = 0.0;
        // far starts at take, so any crossing past the reach-limited end of the segment is
        // rejected.
        double far = take;
        for (int axis = 0; axis < 3; axis++) {
            double low = box[axis];
            double high = box[axis + 3];
            // A segment parallel to this axis either lies inside the slab for its whole length or
            // misses the box outright.
            if (stride[axis] == 0.0) {
                if (from[axis] < low || from[axis] > high) {
                    return Double.POSITIVE_INFINITY;
                }
                continue;
            }
            double fraction = (low - from[axis]) / stride[axis];
            double opposite = (high - from[axis]) / stride[axis];
            if (fraction > opposite) {
                double swap = fraction;
                fraction = opposite;
                opposite = swap;
            }
            // near starts at 0, so a segment that begins inside the box returns 0.
            if (fraction > near) {
                near = fraction;
            }
            if (opposite < far) {
                far = opposite;
            }
            if (near > far) {
                return Double.POSITIVE_INFINITY;
            }
        }
        return near;
    }

    /**
     * Holds the grown box, skip region, muzzle point, cell count and last visited cell, all
     * carried across every segment of one ownShip call. A fresh Walk is needed for each trace,
     * because the cell budget and the dedupe state would otherwise carry over.
     */
    private static final class Walk {

        private final Occupancy occ;
        private final double minX, minY, minZ;
        private final double maxX, maxY, maxZ;
        private final boolean skip;
        private final int skipMinX, skipMinY, skipMinZ, skipMaxX, skipMaxY, skipMaxZ;
        private final double muzzleX, muzzleY, muzzleZ;
        private final double[] from = new double[3];
        private final double[] to = new double[3];
        // Consecutive segments share their end cell; it is only visited once.
        private int lastX = Integer.MIN_VALUE, lastY = Integer.MIN_VALUE, lastZ = Integer.MIN_VALUE;
        private int cells;
        int hitX, hitY, hitZ;

        Walk(Occupancy occ, int[] boxMin, int[] boxMax, int[] skipMin, int[] skipMax,
                double muzzleX, double muzzleY, double muzzleZ) {
            this.occ = occ;
            double grow = GROW;
            // Block coordinates are inclusive, so the top edge adds 1 to cover the whole last
            // block; with boxMin x 0 and boxMax x 5, the bounds become -2.0 to 8.0.
            this.minX = boxMin[0] - grow;
            this.minY = boxMin[1] - grow;
            this.minZ = boxMin[2] - grow;
            this.maxX = boxMax[0] + 1 + grow;
            this.maxY = boxMax[1] + 1 + grow;
            this.maxZ = boxMax[2] + 1 + grow;
            // Skipping applies only when both corners are given, and its bounds are inclusive cell
            // coordinates.
            this.skip = skipMin != null && skipMax != null;
            this.skipMinX = skip ? skipMin[0] : 0;
            this.skipMinY = skip ? skipMin[1] : 0;
            this.skipMinZ = skip ? skipMin[2] : 0;
            this.skipMaxX = skip ? skipMax[0] : 0;
            this.skipMaxY = skip ? skipMax[1] : 0;
            this.skipMaxZ = skip ? skipMax[2] : 0;
            this.muzzleX = muzzleX;
            this.muzzleY = muzzleY;
            this.muzzleZ = muzzleZ;
        }

        // Clips the segment to the grown bounding box, then walks the cells inside it.
        // Non-finite coordinates stop the trace.
        int segment(double[] a, double[] b) {
            for (int i = 0; i < 3; i++) {
                if (!Double.isFinite(a[i]) || !Double.isFinite(b[i])) {
                    return STOP;
                }
            }
            double t0 = 0.0;
            double t1 = 1.0;
            // The loop ends early once t0 exceeds t1, because the segment already misses.
            for (int axis = 0; axis < 3 && t0 <= t1; axis++) {
                double origin = a[axis];
                double delta = b[axis] - origin;
                double slabMin = axis == 0 ? minX : axis == 1 ? minY : minZ;
                double slabMax = axis == 0 ? maxX : axis == 1 ? maxY : maxZ;
                if (delta == 0.0) {
                    if (origin < slabMin || origin > slabMax) {
                        // Setting t0 past 1 forces the miss for a parallel segment outside the
                        // slab.
                        t0 = 2.0;
                    }
                    continue;
                }
                double near = (slabMin - origin) / delta;
                double far = (slabMax - origin) / delta;
                if (near > far) {
                    double swap = near;
                    near = far;
                    far = swap;
                }
                if (near > t0) {
                    t0 = near;
                }
                if (far < t1) {
                    t1 = far;
                }
            }
            if (t0 > t1) {
                // A segment that misses the box keeps the trace going, since a later tick may
                // still enter it.
                return GO;
            }
            for (int axis = 0; axis < 3; axis++) {
                double delta = b[axis] - a[axis];
                from[axis] = a[axis] + t0 * delta;
                // When the clip leaves the end untouched, b is used as is, which avoids rounding
                // error from a + 1.0 * delta.
                to[axis] = t1 >= 1.0 ? b[axis] : a[axis] + t1 * delta;
            }
            int verdict = walk(from, to);
            // A clear segment that left the box has left the ship for good.
            return verdict == GO && t1 < 1.0 ? STOP : verdict;
        }

        /**
         * Walks every cell the segment crosses by tracking, per axis, the segment parameter t at
         * the next cell boundary (max) and the t per whole cell (delta). With x 2.3 and dx 2,
         * crossings fall at t 0.35 and 0.85, and the next at 1.35 is past the end, so cells 2, 3
         * and 4 are visited.
         */
        private int walk(double[] from, double[] to) {
            double x = from[0];
            double y = from[1];
            double z = from[2];
            double dx = to[0] - x;
            double dy = to[1] - y;
            double dz = to[2] - z;
            int cx = (int) Math.floor(x);
            int cy = (int) Math.floor(y);
            int cz = (int) Math.floor(z);

            int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
            int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
            int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
            double deltaX = stepX != 0 ? 1.0 / Math.abs(dx) : Double.POSITIVE_INFINITY;
            double deltaY = stepY != 0 ? 1.0 / Math.abs(dy) : Double.POSITIVE_INFINITY;
            double deltaZ = stepZ != 0 ? 1.0 / Math.abs(dz) : Double.POSITIVE_INFINITY;
            double maxX = stepX > 0 ? (cx + 1 - x) / dx : stepX < 0 ? (cx - x) / dx : Double.POSITIVE_INFINITY;
            double maxY = stepY > 0 ? (cy + 1 - y) / dy : stepY < 0 ? (cy - y) / dy : Double.POSITIVE_INFINITY;
            double maxZ = stepZ > 0 ? (cz + 1 - z) / dz : stepZ < 0 ? (cz - z) / dz : Double.POSITIVE_INFINITY;

            int verdict = visit(cx, cy, cz);
            while (verdict == GO) {
                // On ties X is stepped first, then Y, so a path through an edge or corner visits
                // the cells one at a time.
                if (maxX <= maxY && maxX <= maxZ) {
                    if (maxX > 1.0) {
                        return verdict;
                    }
                    cx += stepX;
                    maxX += deltaX;
                } else if (maxY <= maxZ) {
                    if (maxY > 1.0) {
                        return verdict;
                    }
                    cy += stepY;
                    maxY += deltaY;
                } else {
                    if (maxZ > 1.0) {
                        return verdict;
                    }
                    cz += stepZ;
                    maxZ += deltaZ;
                }
                verdict = visit(cx, cy, cz);
            }
            return verdict;
        }

        private int visit(int cx, int cy, int cz) {
            // Repeated cells are skipped without counting, which keeps a cell shared by two
            // segments from being visited twice.
            if (cx == lastX && cy == lastY && cz == lastZ) {
                return GO;
            }
            lastX = cx;
            lastY = cy;
            lastZ = cz;
            // Cells outside the grown box are not counted.
            if (cx + 1 <= minX || cx >= maxX
                    || cy + 1 <= minY || cy >= maxY
                    || cz + 1 <= minZ || cz >= maxZ) {
                return GO;
            }
            // Counting happens before the muzzle and skip tests, so cells near the muzzle and in
            // the skip region still use up the budget.
            if (++cells > MAX_CELLS) {
                return STOP;
            }
            double dx = cx + 0.5 - muzzleX;
            double dy = cy + 0.5 - muzzleY;
            double dz = cz + 0.5 - muzzleZ;
            if (dx * dx + dy * dy + dz * dz <= MUZZLE_CLEAR * MUZZLE_CLEAR) {
                return GO;
            }
            if (skip && cx >= skipMinX && cx <= skipMaxX && cy >= skipMinY && cy <= skipMaxY
                    && cz >= skipMinZ && cz <= skipMaxZ) {
                return GO;
            }
            // The hit cell is stored on the Walk, and ownShip copies it out into a new array.
            if (occ.solid(cx, cy, cz)) {
                hitX = cx;
                hitY = cy;
                hitZ = cz;
                return HIT;
            }
            return GO;
        }
    }
}
