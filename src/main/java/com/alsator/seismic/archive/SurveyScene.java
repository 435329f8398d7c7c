/*
 * Holds one drawable survey snapshot in plain immutable holders: deposits grouped into layers by
 * target, the blows that recorded them, the rigs, and a coarse surface height grid. heardAt and
 * faceView never change a scene; each returns a new one that keeps the same bowls, rigs, surface,
 * stamp and build time and only filters the layers. Deposit cells are stored as packed ints that
 * only cell, cellU, cellV and cellW read and write, and Body turns them back into block positions
 * using its origin and grain. The query methods (layer, targetsSurveyed, newestBlow, extent) only
 * read the lists.
 */
package com.alsator.seismic.archive;

import com.alsator.seismic.SeismicCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An immutable snapshot of the seismic survey for drawing: the deposits grouped
 * by target, the blows that found them, the rigs, and the surface height grid.
 * All parts share one stamp.
 */
public final class SurveyScene {

    /** Nothing was built; the survey is absent. */
    public static final SurveyScene EMPTY =
            new SurveyScene(0L, 0L, List.of(), List.of(), List.of(), Surface.NONE);

    public final long stamp;
    public final long builtAt;
    public final List<Layer> layers;
    /** Oldest first; the last entry is the newest blow. */
    public final List<Bowl> bowls;
    public final List<Rig> rigs;

    /** The surface height grid, {@link Surface#NONE} when there is none. */
    public final Surface surface;

    /**
     * The three lists are wrapped, not copied, so callers must not change them after handing them
     * over. A null surface becomes Surface.NONE, so surface is never null.
     */
    public SurveyScene(long stamp, long builtAt, List<Layer> layers, List<Bowl> bowls,
                       List<Rig> rigs, Surface surface) {
        this.stamp = stamp;
        this.builtAt = builtAt;
        this.layers = Collections.unmodifiableList(layers);
        this.bowls = Collections.unmodifiableList(bowls);
        this.rigs = Collections.unmodifiableList(rigs);
        this.surface = surface == null ? Surface.NONE : surface;
    }

    /**
     * The surface height grid. {@code heights} is row-major, one entry per
     * 8 x 8 patch, holding the patch's top y or -32768 where it is unknown.
     * Patch {@code (x, z)} starts at world {@code 8 * (x0 + x)}, {@code 8 * (z0 + z)}.
     */
    public record Surface(int x0, int z0, int nx, int nz, short[] heights) {

        public static final Surface NONE = new Surface(0, 0, 0, 0, new short[0]);

        /**
         * A grid with zero rows or zero columns counts as empty even if heights is not.
         */
        public boolean isEmpty() {
            return nx == 0 || nz == 0;
        }

        /** Top y at a patch, -32768 outside the grid or unread. */
        public int at(int x, int z) {
            // Out-of-range patches give the same -32768 as unread ones, so callers need only one
            // check.
            if (x < 0 || z < 0 || x >= nx || z >= nz) {
                return -32768;
            }
            // Row-major lookup: with nx = 5, patch (2, 3) reads heights[17].
            return heights[z * nx + x];
        }

        /** Block-space x of a patch's corner. */
        public int worldX(int x) {
            // With x0 = -3 and x = 1 the corner is at block x -16.
            return (x0 + x) * 8;
        }

        public int worldZ(int z) {
            return (z0 + z) * 8;
        }
    }

    /** All deposits of one target, with their total block count. */
    public static final class Layer {
        public final String target;
        public final List<Body> bodies;
        public final int blocks;

        /**
         * The body list is wrapped, not copied, and blocks is summed once here from each body's
         * count.
         */
        public Layer(String target, List<Body> bodies) {
            this.target = target;
            this.bodies = Collections.unmodifiableList(bodies);
            int blocks = 0;
            for (Body b : bodies) {
                blocks += b.count;
            }
            this.blocks = blocks;
        }
    }

    /** One deposit as the renderer sees it. */
    public static final class Body {
        public final String target;
        public final int kind;
        public final int count;
        /** Blocks per cell edge. */
        public final int grain;
        /** Block-space origin, so a cell index recovers a block position without a lookup. */
        public final int ox, oy, oz;
        /** Packed cell indices, see {@link SurveyScene#cell}. */
        public final int[] cells;

        public final int minX, minY, minZ, maxX, maxY, maxZ;
        public final float cx, cy, cz;
        public final long newest;
        public final long oldest;
        /** How long after {@code newest} the deposit stays unheard. */
        public final int echo;

        /** Nearest cell to the player at build time. */
        public final int nearX, nearY, nearZ;
        public final float nearDist;

        /**
         * The cells array is kept as given, not copied.
         */
        public Body(String target, int kind, int count, int grain, int ox, int oy, int oz,
                    int[] cells, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                    float cx, float cy, float cz, long newest, long oldest, int echo,
                    int nearX, int nearY, int nearZ, float nearDist) {
            this.target = target;
            this.kind = kind;
            this.count = count;
            this.grain = grain;
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
            this.cells = cells;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.newest = newest;
            this.oldest = oldest;
            this.echo = echo;
            this.nearX = nearX;
            this.nearY = nearY;
            this.nearZ = nearZ;
            this.nearDist = nearDist;
        }

        /** Block-space origin of a cell. */
        public int cellX(int cell) {
            // Unpacks the cell's first index and scales it by grain: with ox = 64, grain = 4 and
            // index 3 the cell starts at x 76.
            return ox + cellU(cell) * grain;
        }

        public int cellY(int cell) {
            return oy + cellV(cell) * grain;
        }

        public int cellZ(int cell) {
            return oz + cellW(cell) * grain;
        }
    }

    /** One blow and the dish it recorded. */
    public static final class Bowl {
        public final int id;
        public final int x, y, z;
        public final String target;
        public final int reach;
        public final float recorded;
        public final float front;
        public final long at;
        public final int floor;
        /** Holes in the 9 x 9 chunk grid around the blow, bits 0..63 in {@code holeLo} and 64..80 in {@code holeHi}. */
        public final long holeLo, holeHi;
        public final boolean done, full;
        public final int veins;
        public final int blocks;
        public final float nearest;

        public Bowl(int id, int x, int y, int z, String target, int reach, float recorded,
                    float front, long at, int floor, long holeLo, long holeHi,
                    boolean done, boolean full, int veins, int blocks, float nearest) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.z = z;
            this.target = target;
            this.reach = reach;
            this.recorded = recorded;
            this.front = front;
            this.at = at;
            this.floor = floor;
            this.holeLo = holeLo;
            this.holeHi = holeHi;
            this.done = done;
            this.full = full;
            this.veins = veins;
            this.blocks = blocks;
            this.nearest = nearest;
        }

        /**
         * Whether a block column lies in one of this dish's chunk holes, judged on
         * the 9 x 9 chunk grid centred on the blow.
         */
        public boolean hole(int bx, int bz) {
            // Arithmetic shift floors toward negative infinity, so negative block coordinates map
            // to the right chunk. The +4 puts the blow's chunk at grid column 4, so the grid spans
            // 4 chunks on each side. For example, a blow at x 100 (chunk 6) and a column at bx 50
            // (chunk 3) give tx = 1.
            int tx = (bx >> 4) - (x >> 4) + 4;
            int tz = (bz >> 4) - (z >> 4) + 4;
            // Columns outside the 9 x 9 grid are never holes.
            if (tx < 0 || tz < 0 || tx >= 9 || tz >= 9) {
                return false;
            }
            // Bit index t runs from 0 to 80. Bits 64 and above are read from holeHi after
            // subtracting 64, so t = 70 tests bit 6 of holeHi.
            int t = tz * 9 + tx;
            return t < 64 ? (holeLo >>> t & 1L) != 0 : (holeHi >>> (t - 64) & 1L) != 0;
        }

        /**
         * Whether a point is inside this dish: between the floor and the blow's
         * height, within the recorded radius, and not in a chunk hole.
         */
        public boolean covers(double bx, double by, double bz) {
            // Only the band from floor up to the blow's own y counts; anything above the blow is
            // outside the dish.
            if (by > y || by < floor) {
                return false;
            }
            // Horizontal distance is measured from the centre of the blow's block, but vertical
            // distance from its y as is.
            double dx = bx - (x + 0.5);
            double dy = by - y;
            double dz = bz - (z + 0.5);
            // The sphere test uses recorded rather than reach or front, and a point inside the
            // sphere is still excluded when its column falls in a chunk hole.
            return dx * dx + dy * dy + dz * dz <= (double) recorded * recorded
                    && !hole((int) Math.floor(bx), (int) Math.floor(bz));
        }

        /** Radius of the dish cross-section at a given height, 0 outside. */
        public double radiusAt(double blockY) {
            // Points above the blow or below the floor give 0.
            double dy = y - blockY;
            if (dy < 0 || blockY < floor) {
                return 0;
            }
            // This is the circle cut from the recorded sphere at that depth: with recorded 10 and
            // a depth of 6 the radius is sqrt(100 - 36) = 8. Depths at or past the radius give 0.
            double r2 = (double) recorded * recorded - dy * dy;
            return r2 <= 0 ? 0 : Math.sqrt(r2);
        }
    }

    /** A rig, kept for pickup rather than geometry. */
    public static final class Rig {
        public final int x, y, z;
        public final boolean linked;
        public final String target;
        public final long lastAt;
        public final int blows;

        public Rig(int x, int y, int z, boolean linked, String target, long lastAt, int blows) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.linked = linked;
            this.target = target;
            this.lastAt = lastAt;
            this.blows = blows;
        }
    }

    /**
     * Emptiness depends only on bowls, so a scene with layers but no bowls still counts as empty.
     */
    public boolean isEmpty() {
        return bowls.isEmpty();
    }

    /**
     * The same scene with every deposit that is still unheard at {@code nowMs}
     * dropped, or this scene unchanged when there is none.
     */
    public SurveyScene heardAt(long nowMs) {
        // A first pass only looks for an unheard body, so the common case allocates nothing and
        // returns this scene.
        boolean any = false;
        for (Layer l : layers) {
            for (Body b : l.bodies) {
                if (unheard(b, nowMs)) {
                    any = true;
                    break;
                }
            }
            if (any) {
                break;
            }
        }
        if (!any) {
            return this;
        }

        // The copy keeps the source's stamp and build time.
        List<Layer> kept = new ArrayList<>(layers.size());
        for (Layer l : layers) {
            List<Body> bodies = new ArrayList<>(l.bodies.size());
            for (Body b : l.bodies) {
                if (!unheard(b, nowMs)) {
                    bodies.add(b);
                }
            }
            // A layer whose bodies are all unheard is dropped rather than kept empty, and its
            // block total is recomputed from the bodies that remain.
            if (!bodies.isEmpty()) {
                kept.add(new Layer(l.target, bodies));
            }
        }
        return new SurveyScene(stamp, builtAt, kept, bowls, rigs, surface);
    }

    /**
     * The scene as the face view should draw it, with hidden targets left out.
     * SCAN keeps every body; the other modes keep the nearest body of each kind
     * and any body within 2 blocks of the given position, and ECHO also keeps
     * everything from the newest blow.
     */
    public SurveyScene faceView(int mode, Set<String> hidden, long key, double px, double pz) {
        // Takes the last bowl, relying on oldest-first order, and stays Long.MIN_VALUE when there
        // are none so that no body matches it in ECHO mode.
        long newest = bowls.isEmpty() ? Long.MIN_VALUE : bowls.get(bowls.size() - 1).at;
        // Long.MIN_VALUE as key means no position: the coordinates fall back to 0 and atHand is
        // forced false below.
        int px2 = key == Long.MIN_VALUE ? 0 : ArchiveBlow.keyX(key);
        int py2 = key == Long.MIN_VALUE ? 0 : ArchiveBlow.keyY(key);
        int pz2 = key == Long.MIN_VALUE ? 0 : ArchiveBlow.keyZ(key);

        List<Layer> kept = new ArrayList<>(layers.size());
        for (Layer l : layers) {
            if (hidden.contains(l.target)) {
                continue;
            }
            List<Body> bodies = new ArrayList<>();
            // Picks, per kind, the body whose nearest cell is horizontally closest to (px, pz).
            // The strict < keeps the first body on a tie.
            Map<Integer, Body> nearest = new HashMap<>();
            for (Body b : l.bodies) {
                Body cur = nearest.get(b.kind);
                if (cur == null || ground(b, px, pz) < ground(cur, px, pz)) {
                    nearest.put(b.kind, b);
                }
            }
            for (Body b : l.bodies) {
                // atHand tests the key position against the body's bounding box widened by 2
                // blocks on every axis. This uses the key's coordinates, not px and pz.
                boolean atHand = key != Long.MIN_VALUE
                        && px2 >= b.minX - 2 && px2 <= b.maxX + 2
                        && py2 >= b.minY - 2 && py2 <= b.maxY + 2
                        && pz2 >= b.minZ - 2 && pz2 <= b.maxZ + 2;
                // Any one reason is enough to keep a body. BOARD, or any mode other than SCAN and
                // ECHO, keeps only the nearest-per-kind bodies and the at-hand ones.
                boolean show = mode == FACE_SCAN
                        || atHand
                        || nearest.get(b.kind) == b
                        || (mode == FACE_ECHO && b.newest == newest);
                if (show) {
                    bodies.add(b);
                }
            }
            if (!bodies.isEmpty()) {
                kept.add(new Layer(l.target, bodies));
            }
        }
        return new SurveyScene(stamp, builtAt, kept, bowls, rigs, surface);
    }

    /** Squared horizontal distance from a body's nearest cell. */
    private static double ground(Body b, double px, double pz) {
        // Measures from the centre of the nearest cell's block column. The result is squared and
        // only used for comparison, so no square root is needed.
        double dx = b.nearX + 0.5 - px;
        double dz = b.nearZ + 0.5 - pz;
        return dx * dx + dz * dz;
    }

    /** The face view modes. */
    public static final int FACE_SCAN = 0;
    public static final int FACE_BOARD = 1;
    public static final int FACE_ECHO = 2;

    public static boolean unheard(Body b, long nowMs) {
        // A body counts as unheard only when a single blow saw it (oldest equals newest) and now
        // lies in [newest, newest + echo). With newest 1000 and echo 500, now 1200 is unheard, but
        // now 1500 or now 900 is heard.
        return b.oldest == b.newest && b.newest != Long.MIN_VALUE
                && nowMs >= b.newest && nowMs - b.newest < b.echo;
    }

    // -------------------------------------------------------------- queries

    public Layer layer(String target) {
        // Returns the first layer whose target matches, or null when there is none.
        for (Layer l : layers) {
            if (l.target.equals(target)) {
                return l;
            }
        }
        return null;
    }

    /** Surveyed targets, in catalog order. */
    public List<String> targetsSurveyed() {
        // Removes duplicates with a linear contains, keeping each target once whatever the number
        // of bowls.
        ArrayList<String> t = new ArrayList<>();
        for (Bowl b : bowls) {
            if (!t.contains(b.target)) {
                t.add(b.target);
            }
        }
        t.sort(SeismicCatalog::compare);
        return t;
    }

    /** Newest blow stamp. */
    public long newestBlow() {
        // Scans every bowl instead of trusting list order, and returns Long.MIN_VALUE when there
        // are no bowls.
        long at = Long.MIN_VALUE;
        for (Bowl b : bowls) {
            at = Math.max(at, b.at);
        }
        return at;
    }

    /** Block-space bounds across every dish and surface patch, as {lox, loy, loz, hix, hiy, hiz}. */
    public int[] extent() {
        // With no bowls the bounds are all zero, even when a surface grid exists.
        if (bowls.isEmpty()) {
            return new int[]{0, 0, 0, 0, 0, 0};
        }
        int lox = Integer.MAX_VALUE;
        int loy = Integer.MAX_VALUE;
        int loz = Integer.MAX_VALUE;
        int hix = Integer.MIN_VALUE;
        int hiy = Integer.MIN_VALUE;
        int hiz = Integer.MIN_VALUE;
        for (Bowl b : bowls) {
            // Horizontal bounds use each bowl's front rounded up, not its recorded radius.
            int r = (int) Math.ceil(b.front);
            lox = Math.min(lox, b.x - r);
            hix = Math.max(hix, b.x + r);
            loz = Math.min(loz, b.z - r);
            hiz = Math.max(hiz, b.z + r);
            // The lower y bound is the front's reach below the blow, but never below the bowl's
            // floor; the blow's own y is the top.
            loy = Math.min(loy, Math.max(b.floor, b.y - r));
            hiy = Math.max(hiy, b.y);
        }
        // Known surface heights can raise the top; unknown patches are skipped.
        for (short h : surface.heights()) {
            if (h != -32768) {
                hiy = Math.max(hiy, h);
            }
        }
        return new int[]{lox, loy, loz, hix, hiy, hiz};
    }

    // ----------------------------------------------------------------- cells
    //
    // Three ten-bit indices packed into one int.

    public static int cell(int ix, int iy, int iz) {
        // Each index is masked to 10 bits, so only 0..1023 survive and larger or negative values
        // wrap. For example, cell(1, 2, 3) is 1 << 20 | 2 << 10 | 3.
        return (ix & 1023) << 20 | (iy & 1023) << 10 | (iz & 1023);
    }

    public static int cellU(int cell) {
        // The unsigned shift keeps the sign bit out; the mask then isolates bits 20..29.
        return cell >>> 20 & 1023;
    }

    public static int cellV(int cell) {
        return cell >>> 10 & 1023;
    }

    public static int cellW(int cell) {
        return cell & 1023;
    }
}
