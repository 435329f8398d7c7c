/*
 * Holds one seismic blow's record: the rig position and asked-for radius fixed at construction,
 * plus progress, find counts, a sorted array of packed cells and a square of sampled surface
 * heights that package code sets afterwards. Membership checks run three tests in order: the cell
 * lies below the rig and not under the floor, it lies within the recorded radius, and it is
 * outside any chunk marked unloaded in the 81-bit hole mask that holes() builds. The codec
 * rebuilds blows through restored(), which clamps progress so recorded never exceeds front and
 * front never exceeds reach. snapshot() hands out copies that share the cell and surface arrays.
 */
package com.alsator.seismic.archive;

import com.alsator.seismic.SurveyShells;

import java.util.Arrays;
import java.util.Locale;

/**
 * One stored blow: a rig, a read radius, the set of cells that were measured, and
 * what was actually found.
 *
 * <p>Fields are package-private so the archive codec can write and read them directly.
 *
 * <p>A blow also carries a patch of surface heights sampled around the rig, so the
 * terrain it was shot under can be drawn with it.
 */
public final class ArchiveBlow {
    /** How many chunks the hole window reaches out from the rig's chunk on each side. */
    public static final int HOLE_SPAN = 4;
    /**
     * Side of the square hole window: 9 chunks, so 81 bits in all, which is why the mask needs two
     * longs.
     */
    private static final int HOLE_SIDE = 2 * HOLE_SPAN + 1;

    /** Surface columns are stored one per this many blocks. */
    public static final int SURFACE_STEP = 8;
    /** Stored for a surface column whose height is unknown. */
    public static final short NO_SURFACE = Short.MIN_VALUE;

    public final int id;
    public final int x, y, z;
    /** What was found; never null, empty when nothing was named. */
    public final String target;
    /** The radius that was asked for, in blocks, clamped to [0, 64]. */
    public final int reach;
    /** When the reading started. */
    public final long at;

    /** The lowest block the readings are taken from. */
    public final int floor;

    /** Chunks, relative to the chunk under the drill, that were not loaded.
     *  Bit {@code ((dz + HOLE_SPAN) * HOLE_SIDE + dx + HOLE_SPAN)}: 81 cells, bits 0..63
     *  in {@link #holeLo} and the rest in {@link #holeHi}. */
    public final long holeLo, holeHi;

    /**
     * Starts empty rather than null, so surface() returns an array even before recordSurface runs;
     * recordSurface and restored replace it whole with an n-by-n grid stored row by row along z.
     */
    short[] surface = new short[0];
    /** The first sampled column on each axis, in steps of {@link #SURFACE_STEP}, and how
     *  many samples a side. */
    int surfaceX0, surfaceZ0, surfaceN;

    /**
     * Both radii are doubles here but pass through float32 in the codec, so comparisons against
     * them allow a 1e-6 slack.
     */
    double front;
    double recorded;
    boolean done, full;
    int veinsFound, blocksFound;
    float nearestFound = -1f;

    /** Surveyed cells, packed as {@code (kind << 24) | packed}, with the kind in 7 bits and
     *  the {@link SurveyShells} offset in the low 24 bits; sorted. */
    int[] cells;

    public ArchiveBlow(int id, int x, int y, int z, String target, int reach, long at,
                       int floor, long holeLo, long holeHi) {
        this.id = id;
        this.x = x; this.y = y; this.z = z;
        // Null is stored as the empty string, which keeps the never-null rule the codec relies on
        // when it writes each name as UTF-8.
        this.target = target == null ? "" : target;
        // Clamped here so every path, restored included, keeps reach in [0, 64]; adding 64 to a
        // block x adds exactly 4 to x >> 4, so the chunks a full reach spans stay within HOLE_SPAN
        // of the rig's chunk.
        this.reach = Math.max(0, Math.min(64, reach));
        this.at = at;
        this.floor = floor;
        this.holeLo = holeLo; this.holeHi = holeHi;
        // Cells start empty; because the field is package-private, only package code replaces the
        // array.
        this.cells = new int[0];
    }

    // ---- Queries ----

    /** The radius that has been read around the rig, in blocks. */
    public double front() { return front; }
    /** True if the blow finished before its front reached the asked-for {@link #reach}. */
    public boolean cutShort() { return done && front + 1e-6 < reach; }
    /** The radius whose cells have been recorded; never beyond {@link #front}. */
    public double recorded() { return recorded; }
    public boolean done() { return done; }
    public boolean full() { return full; }
    public int veinsFound() { return veinsFound; }
    public int blocksFound() { return blocksFound; }
    public int cellCount() { return cells.length; }
    /** The nearest find, or -1 when there was none. */
    public float nearestFound() { return nearestFound; }

    /** Packed (kind, offset) cells. */
    public int[] cells() { return cells; }

    /** The rig this blow was shot from. */
    public long rigKey() { return key(x, y, z); }

    /** Packs a block position into a long: 26 bits of x, 26 bits of z and 12 bits of y. */
    public static long key(int x, int y, int z) {
        // Each coordinate is masked to its width before shifting, so a negative value's sign bits
        // cannot spill into the next field; y = -1 is stored as 0xFFF in the low 12 bits.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFFL);
    }
    /**
     * An arithmetic shift of the top 26 bits brings back x's sign.
     */
    public static int keyX(long k) { return (int) (k >> 38); }
    /**
     * Shifting left by 52 puts y's bit 11 in the sign bit, and the arithmetic shift back
     * sign-extends it, so y round-trips over [-2048, 2047] and 0xFFF becomes -1.
     */
    public static int keyY(long k) { return (int) (k << 52 >> 52); }
    /**
     * Bits 12 to 37 are moved to the top and sign-extended back down, which recovers z over its
     * 26-bit range.
     */
    public static int keyZ(long k) { return (int) (k << 26 >> 38); }

    /** Distance in blocks from the rig to a point. */
    public double distanceTo(int px, int py, int pz) {
        return SurveyShells.distanceOf(px - x, py - y, pz - z);
    }

    /** Was this column inside a hole - a chunk that was not loaded when it was shot? */
    public boolean hole(int bx, int bz) {
        // bx >> 4 is the block's chunk and rounds toward negative infinity for negative
        // coordinates; adding HOLE_SPAN turns the offset from the rig's chunk into a window column
        // counted from 0.
        int cx = (bx >> 4) - (x >> 4) + HOLE_SPAN;
        int cz = (bz >> 4) - (z >> 4) + HOLE_SPAN;
        // A column outside the 9-by-9 window is reported as not a hole, so covers does not exclude
        // it.
        if (cx < 0 || cz < 0 || cx >= HOLE_SIDE || cz >= HOLE_SIDE) return false;
        // For example, the rig's own chunk sits at cx = cz = 4, which is bit 40 in holeLo; the far
        // corner cx = cz = 8 is bit 80, which is bit 16 of holeHi.
        int bit = cz * HOLE_SIDE + cx;
        return bit < 64 ? (holeLo >>> bit & 1L) != 0 : (holeHi >>> (bit - 64) & 1L) != 0;
    }

    /** Bit of the chunk at (cx, cz) for a rig at block (x, z), or -1 for one outside the window. */
    public static int holeBit(int x, int z, int cx, int cz) {
        // Uses the same indexing as hole(), but starts from chunk coordinates instead of block
        // coordinates.
        int dx = cx - (x >> 4) + HOLE_SPAN;
        int dz = cz - (z >> 4) + HOLE_SPAN;
        if (dx < 0 || dz < 0 || dx >= HOLE_SIDE || dz >= HOLE_SIDE) return -1;
        return dz * HOLE_SIDE + dx;
    }

    /** The hole bits of the chunks within {@code radius} of the rig, {@code [lo, hi]}:
     *  every chunk the probe reports as not loaded gets its bit set. */
    public static long[] holes(int x, int z, int radius, ChunkProbe loaded) {
        long lo = 0, hi = 0;
        // Walks every chunk touched by the square of side 2 * radius + 1 blocks centred on the
        // rig, not only the disc; for a radius up to 64, all of these chunks fall inside the
        // window.
        for (int cx = (x - radius) >> 4; cx <= (x + radius) >> 4; cx++)
            for (int cz = (z - radius) >> 4; cz <= (z + radius) >> 4; cz++) {
                int bit = holeBit(x, z, cx, cz);
                // Chunks outside the window get no bit, and a loaded chunk leaves its bit clear,
                // so a result of zero means every chunk in range was loaded.
                if (bit < 0 || loaded.loaded(cx, cz)) continue;
                if (bit < 64) lo |= 1L << bit;
                else hi |= 1L << (bit - 64);
            }
        // Returned as a two-element array, ready to pass as holeLo and holeHi.
        return new long[]{lo, hi};
    }

    @FunctionalInterface public interface ChunkProbe { boolean loaded(int cx, int cz); }

    /** Samples the surface height every {@link #SURFACE_STEP} blocks over the square the
     *  reach spans. Unknown heights are stored as {@link #NO_SURFACE}, the rest clamped
     *  to [-2048, 4095]. */
    public void recordSurface(SurfaceProbe probe) {
        // The low edge adds one, so the first sample lies strictly past x - reach, while the high
        // edge keeps a sample at exactly x + reach; for x = 100 and reach = 20 this gives gx0 = 11
        // and gx1 = 15, sampling blocks 88 to 120.
        int gx0 = Math.floorDiv(x - reach, 8) + 1, gz0 = Math.floorDiv(z - reach, 8) + 1;
        int gx1 = Math.floorDiv(x + reach, 8), gz1 = Math.floorDiv(z + reach, 8);
        // Takes the smaller axis count so the grid is square, and never lets it go negative; reach
        // 0 gives n = 0 and an empty surface.
        int n = Math.max(0, Math.min(gx1 - gx0 + 1, gz1 - gz0 + 1));
        short[] heightmap = new short[n * n];
        for (int dz = 0; dz < n; dz++) for (int dx = 0; dx < n; dx++) {
            int h = probe.height((gx0 + dx) * 8, (gz0 + dz) * 8);
            // NO_SURFACE lies below the clamp range, so after clamping a real height can never be
            // mistaken for the unknown marker.
            heightmap[dz * n + dx] = h == NO_SURFACE ? NO_SURFACE
                    : (short) Math.max(-2048, Math.min(0x0FFF, h));
        }
        // All four fields are assigned together at the end, so the origin, the side and the array
        // always describe the same grid.
        this.surfaceX0 = gx0; this.surfaceZ0 = gz0; this.surfaceN = n; this.surface = heightmap;
    }

    /** Surface height at block (bx, bz), or {@link #NO_SURFACE} when it is unknown. */
    @FunctionalInterface public interface SurfaceProbe { int height(int bx, int bz); }

    /**
     * Returns the live array, not a copy.
     */
    public short[] surface() { return surface; }
    public int surfaceX0() { return surfaceX0; }
    public int surfaceZ0() { return surfaceZ0; }
    public int surfaceN() { return surfaceN; }

    // ---- Membership ----

    /** True if this blow claims the surveyed cell at (x, y, z). */
    public boolean covers(int x, int y, int z) {
        // Only cells strictly below the rig's y and at or above floor count, so the rig's own
        // layer is never claimed.
        if (y > this.y - 1 || y < floor) return false;
        // The 1e-6 slack lets a cell lying exactly on the recorded radius still count after that
        // radius has been rounded through float32 in the codec.
        if (distanceTo(x, y, z) > recorded + 1e-6) return false;
        // Ground inside a hole was never read, so it is not claimed.
        return !hole(x, z);
    }

    /** As {@link #covers}, but against a radius given by the caller instead of {@link #recorded}. */
    boolean coversWithin(int x, int y, int z, double radius) {
        if (y > this.y - 1 || y < floor) return false;
        if (distanceTo(x, y, z) > radius + 1e-6) return false;
        return !hole(x, z);
    }

    /** Do two blows need to be looked at together at all? They can only share a cell if their
     *  radii can reach each other. */
    public boolean mayOverlap(ArchiveBlow other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        // The limit is the sum of both reaches plus one block of slack, and comparing squares
        // avoids a square root; rigs 10 blocks apart with reaches 4 and 5 give 100 <= 100, so they
        // may overlap.
        double reconciled = reach + other.reach + 1d;
        return dx * dx + dy * dy + dz * dz <= reconciled * reconciled;
    }

    /** True if this blow was shot after {@code other}; the id breaks ties. */
    public boolean newerThan(ArchiveBlow other) {
        // With distinct ids this is a strict order, so of two different blows exactly one is
        // newer.
        if (at != other.at) return at > other.at;
        return id > other.id;
    }

    // ---- Cell coding ----

    public static int cell(int kind, int packed) { return (kind & 0x7f) << 24 | packed & 0xFFFFFF; }
    /**
     * The unsigned shift returns the kind; since cell() keeps the kind to 7 bits, bit 31 is clear,
     * every cell is non-negative, and sorting cells as ints orders them by kind and then by
     * offset; kind 3 with offset 0x10 gives 0x03000010.
     */
    public static int kindOf(int cell) { return cell >>> 24; }
    public static int packedOf(int cell) { return cell & 0xFFFFFF; }

    /**
     * Adds the SurveyShells offset components to the rig's position to get absolute block
     * coordinates.
     */
    public int cellX(int cell) { return x + SurveyShells.dx(packedOf(cell)); }
    public int cellY(int cell) { return y + SurveyShells.dy(packedOf(cell)); }
    public int cellZ(int cell) { return z + SurveyShells.dz(packedOf(cell)); }

    @Override public String toString() {
        // Locale.ROOT fixes the decimal separator, so the text does not change with the default
        // locale.
        return "Blow#" + id + "[" + target + " r" + reach + " at " + x + "," + y + "," + z
                + " t" + at + ", " + cells.length + " cells, read "
                + String.format(Locale.ROOT, "%.1f", recorded) + "]";
    }

    /** Rebuilds a blow for the codec, clamping the values that have to stay in range. */
    static ArchiveBlow restored(int id, int x, int y, int z, String target, int reach,
            long at, int floor, long holeLo, long holeHi, double front, double recorded,
            boolean done, boolean full, int veinsFound, int blocksFound, float nearestFound,
            int[] cells, int surfaceX0, int surfaceZ0, int surfaceN, short[] surface) {
        // Going through the constructor reapplies the target and reach rules before anything else
        // is set.
        ArchiveBlow b = new ArchiveBlow(id, x, y, z, target, reach, at, floor, holeLo, holeHi);
        // A surface whose sample count does not match its side is dropped.
        if (surface != null && surfaceN >= 0 && surface.length == surfaceN * surfaceN) {
            b.surfaceX0 = surfaceX0; b.surfaceZ0 = surfaceZ0;
            // The array is cloned so the blow does not share it with the caller.
            b.surfaceN = surfaceN; b.surface = surface.clone();
        }
        // Keeps recorded <= front <= reach.
        b.front = Math.max(0, Math.min(b.reach, front));
        // Clamped after front and against the already clamped front; with reach 32, front 40 and
        // recorded 35, both end up as 32.
        b.recorded = Math.max(0, Math.min(b.front, recorded));
        b.done = done; b.full = full;
        // Negative counts are raised to zero, while nearestFound is taken as stored.
        b.veinsFound = Math.max(0, veinsFound);
        b.blocksFound = Math.max(0, blocksFound);
        b.nearestFound = nearestFound;
        // Sorting a clone restores the sorted-cells rule whatever order was passed in, without
        // reordering the caller's array.
        int[] sorted = cells.clone();
        Arrays.sort(sorted);
        b.cells = sorted;
        return b;
    }

    /** A copy of this blow that shares its cell and surface arrays rather than copying them. */
    ArchiveBlow snapshot() {
        // The constructor rebuilds the final fields and the mutable ones are copied by value
        // below. cells and surface are the same arrays, so writing their elements through either
        // blow shows in both, while reassigning the field in one leaves the other untouched.
        ArchiveBlow b = new ArchiveBlow(id, x, y, z, target, reach, at, floor, holeLo, holeHi);
        b.surface = surface;
        b.surfaceX0 = surfaceX0; b.surfaceZ0 = surfaceZ0; b.surfaceN = surfaceN;
        b.front = front; b.recorded = recorded; b.done = done; b.full = full;
        b.veinsFound = veinsFound; b.blocksFound = blocksFound; b.nearestFound = nearestFound;
        b.cells = cells;
        return b;
    }
}
