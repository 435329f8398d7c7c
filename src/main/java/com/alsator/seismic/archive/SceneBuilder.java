/*
 * Turns archived blows into a SurveyScene. Blows are first filtered to the requested rigs and the
 * cutoff, then copied into bowls and per-rig summaries, and their sampled cells are grouped by
 * target and kind. Each group is split into connected bodies using union-find over a hashed
 * position index. Each body is folded to a grain, a budget pass coarsens large non-ore bodies, and
 * bound trims ore cells and the body count. The survivors are ordered into layers and returned
 * with a merged surface grid. All state is local to one call, and each Proto must receive all its
 * cells through take and have members filled before fold runs.
 */
package com.alsator.seismic.archive;

import com.alsator.seismic.SeismicCatalog;
import com.alsator.seismic.SeismicWave;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Folds the archive's core samples into the survey scene the renderer draws.
 * Each kind's cells are split into connected bodies, and each body is folded
 * into cells at a grain chosen by its size. Ore is always kept at grain 1;
 * other bodies are coarsened further while the total exceeds the budget.
 */
public final class SceneBuilder {

    /** Non-ore bodies up to this many cells fold at grain 2, larger ones at 4. */
    public static final int MEDIUM_LIMIT = 12_000;
    /** Non-ore bodies up to this many cells stay at grain 1. */
    public static final int FINE_LIMIT = 1_500;
    /** Coarsest grain the budget pass may reach. */
    public static final int MAX_GRAIN = 8;

    /** Default budget of folded cells. */
    public static final int DEFAULT_BUDGET = 20_000;

    /** Cap on folded ore cells; past it the farthest lodes shrink to their nearest cell. */
    public static final int ORE_CELLS = 60_000;
    /** Most bodies a scene keeps. */
    public static final int MAX_BODIES = 20_000;

    /** The six face neighbours. */
    private static final int[][] FACES = {
        {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };
    /** All twenty-six neighbours, used to join ore cells. */
    private static final int[][] ALL = all();

    /**
     * Not instantiable; every entry point is static.
     */
    private SceneBuilder() {}

    /** Builds the scene with the default ore and body caps. */
    public static SurveyScene build(SeismicArchive archive, Collection<Long> rigKeys,
                                    Collection<Long> flagged, long cutoff,
                                    int px, int py, int pz, int budget,
                                    long generated, long echoNow) {
        return build(archive, rigKeys, flagged, cutoff, px, py, pz, budget,
            generated, echoNow, ORE_CELLS, MAX_BODIES);
    }

    /** Builds the scene from the archive's blows with the given caps. */
    static SurveyScene build(SeismicArchive archive, Collection<Long> rigKeys,
                                    Collection<Long> flagged, long cutoff,
                                    int px, int py, int pz, int budget,
                                    long generated, long echoNow,
                                    int oreCap, int deliveryCap) {
        return build(archive.blows(), rigKeys, flagged, cutoff, px, py, pz, budget,
            generated, echoNow, oreCap, deliveryCap);
    }

    /** Builds the scene from the given blows with the default ore and body caps. */
    public static SurveyScene build(List<ArchiveBlow> blows, Collection<Long> rigKeys,
                                    Collection<Long> flagged, long cutoff,
                                    int px, int py, int pz, int budget,
                                    long generated, long echoNow) {
        return build(blows, rigKeys, flagged, cutoff, px, py, pz, budget,
            generated, echoNow, ORE_CELLS, MAX_BODIES);
    }

    private static SurveyScene build(List<ArchiveBlow> blows, Collection<Long> rigKeys,
                                    Collection<Long> flagged, long cutoff,
                                    int px, int py, int pz, int budget,
                                    long generated, long echoNow,
                                    int oreCap, int deliveryCap) {

        // Copied into hash sets so the per-blow membership tests are constant time, but rigKeys
        // itself is iterated below, so a key listed twice yields two Rig entries.
        Set<Long> rigs = new HashSet<>(rigKeys);
        Set<Long> flags = new HashSet<>(flagged);

        List<ArchiveBlow> own = new ArrayList<>();
        // Only blows from a listed rig with at no earlier than cutoff take part; every later step,
        // including surface, sees only this list, and the indices stored in Group point into it.
        for (ArchiveBlow a : blows) if (rigs.contains(a.rigKey()) && a.at >= cutoff) own.add(a);

        List<SurveyScene.Bowl> bowls = new ArrayList<>(own.size());
        // One bowl per kept blow, in list order, with recorded and front narrowed to float.
        for (ArchiveBlow a : own) bowls.add(new SurveyScene.Bowl(
            a.id, a.x, a.y, a.z, a.target, a.reach, (float) a.recorded, (float) a.front, a.at,
            a.floor, a.holeLo, a.holeHi, a.done, a.full,
            a.veinsFound, a.blocksFound, a.nearestFound));

        List<SurveyScene.Rig> rigBodies = new ArrayList<>();
        for (long key : rigKeys) {
            // For each rig, n counts its kept blows and last takes the target of the latest one;
            // with >=, a later blow in the list wins a tie on at. A rig with no kept blows keeps
            // the starting values of last and at, with n 0.
            String last = ""; long at = Long.MIN_VALUE; int n = 0;
            for (ArchiveBlow a : own) if (a.rigKey() == key) {
                n++; if (a.at >= at) { at = a.at; last = a.target; }
            }
            rigBodies.add(new SurveyScene.Rig(
                ArchiveBlow.keyX(key), ArchiveBlow.keyY(key), ArchiveBlow.keyZ(key),
                flags.contains(key), last, at, n));
        }

        /* a kind's samples across the whole survey, grouped to find its bodies */
        Map<String, Map<Integer, Group>> byTarget = new LinkedHashMap<>();
        for (int bi = 0; bi < own.size(); bi++) {
            ArchiveBlow a = own.get(bi);
            // Insertion-ordered maps keep targets and kinds in first-seen blow order, which fixes
            // the order in which bodies are produced.
            Map<Integer, Group> perKind = byTarget.computeIfAbsent(a.target, t -> new LinkedHashMap<>());
            // The blow's index bi is stored with each cell so bodies can reach the sampling blow's
            // time, id and distance later.
            for (int packed : a.cells)
                perKind.computeIfAbsent(ArchiveBlow.kindOf(packed), k -> new Group())
                    .add(a.cellX(packed), a.cellY(packed), a.cellZ(packed), bi);
        }

        /* split each kind into its connected bodies */
        List<Proto> protos = new ArrayList<>();
        // The surveyor position is moved to its cell centre, matching the +0.5 centres Proto.take
        // uses, so distances are between centres.
        double hx = px + 0.5, hy = py + 0.5, hz = pz + 0.5;
        for (var kinds : byTarget.entrySet()) {
            // Ore cells join across all 26 neighbours and other kinds only across faces; the flag
            // chooses the neighbour table in bodies.
            boolean ore = SeismicCatalog.isOre(kinds.getKey());
            for (var kind : kinds.getValue().entrySet())
                protos.addAll(bodies(kinds.getKey(), kind.getKey(), kind.getValue(), own, ore, hx, hy, hz));
        }
        /* grain is assigned per body by its size; ore always stays at 1 */
        int voxels = 0;
        for (Proto p : protos) {
            // For example, non-ore bodies of 1,500 cells get grain 1, 1,501 or 12,000 get 2, and
            // 12,001 gets 4; ore of any size gets 1.
            p.grain = SeismicCatalog.isOre(p.target) || p.count <= FINE_LIMIT ? 1
                : p.count <= MEDIUM_LIMIT ? 2 : 4;
            // voxels totals folded cells of all bodies, ore included, so ore counts against the
            // budget even though the pass below never coarsens it.
            p.fold(); voxels += p.folded.length;
        }
        /* while over budget, coarsen the largest non-ore bodies, at most three passes */
        for (int pass = 0; voxels > budget && pass < 3; pass++) {
            // Candidates are rebuilt each pass because grains changed; bodies already at MAX_GRAIN
            // drop out, and a body starting at grain 1 reaches 8 after three doublings.
            List<Proto> worst = new ArrayList<>();
            for (Proto p : protos) if (p.grain < MAX_GRAIN && !SeismicCatalog.isOre(p.target)) worst.add(p);
            worst.sort((a, b) -> Integer.compare(b.folded.length, a.folded.length));
            for (Proto p : worst) {
                // Stops as soon as the total fits, so with budget 20,000 and a total of 30,000
                // only as many of the largest bodies are coarsened as needed.
                if (voxels <= budget) break;
                int before = p.folded.length; voxels -= before;
                // Doubling the grain halves each axis index and can shrink the folded count up to
                // eightfold; voxels is adjusted by the exact difference.
                p.grain *= 2; p.fold(); voxels += p.folded.length;
            }
        }

        // Must run after grains are final, since it reads folded lengths; it may replace lode
        // folded arrays and removes bodies from protos in place.
        bound(protos, oreCap, deliveryCap);

        /* group bodies by kind, largest first within a kind */
        Map<String, List<SurveyScene.Body>> layerBodies = new LinkedHashMap<>();
        for (Proto p : protos) layerBodies.computeIfAbsent(p.target, t -> new ArrayList<>()).add(p.body());
        List<String> order = new ArrayList<>(layerBodies.keySet());
        // Layers follow SeismicCatalog.compare; within a layer, bodies go by count descending,
        // then by distance to the surveyor ascending.
        order.sort(SeismicCatalog::compare);
        List<SurveyScene.Layer> layers = new ArrayList<>();
        for (String t : order) {
            List<SurveyScene.Body> bs = layerBodies.get(t);
            bs.sort((a, b) -> a.count != b.count ? Integer.compare(b.count, a.count)
                                                 : Float.compare(a.nearDist, b.nearDist));
            layers.add(new SurveyScene.Layer(t, bs));
        }
        // surface gets the filtered blows, so terrain from other rigs or before the cutoff is
        // never merged.
        return new SurveyScene(echoNow, generated, layers, bowls, rigBodies, surface(own));
    }

    /**
     * While the folded ore cells exceed {@code oreCap}, the lodes farthest from
     * the surveyor are reduced to their single nearest cell. Then at most
     * {@code deliveryCap} bodies are kept, taken from the front of the reversed
     * ordering.
     */
    static void bound(List<Proto> protos, int oreCap, int deliveryCap) {
        // Orders by target, then puts the larger squared distance to the surveyor first.
        Comparator<Proto> worst = (a, b) -> {
            int t = SeismicCatalog.compare(a.target, b.target);
            if (t != 0) return t;
            /* within a kind the body furthest from the surveyor goes first */
            return Double.compare(b.nearD2, a.nearD2);
        };

        int ore = 0;
        for (Proto p : protos) if (SeismicCatalog.isOre(p.target)) ore += p.folded.length;
        // For example, with oreCap 60,000 and 65,000 folded ore cells, shrinking a 3,000-cell lode
        // lowers the total by 2,999, and lodes keep shrinking until the total is at most 60,000.
        if (ore > oreCap) {
            List<Proto> lodes = new ArrayList<>();
            // Single-cell lodes are left out because shrinking them saves nothing; distance only
            // decides order between lodes of the same target.
            for (Proto p : protos) if (SeismicCatalog.isOre(p.target) && p.folded.length > 1) lodes.add(p);
            lodes.sort(worst);
            for (Proto l : lodes) {
                if (ore <= oreCap) break;
                ore -= l.folded.length - 1;
                // The kept cell is the nearest cell relative to the body's min corner, which
                // matches fold coordinates because ore always has grain 1.
                l.folded = new int[] { SurveyScene.cell(
                    l.nearX - l.minX, l.nearY - l.minY, l.nearZ - l.minZ) };
            }
        }

        if (protos.size() > deliveryCap) {
            // The reversed order puts the last target first and, within a target, the nearest
            // bodies first; clearing the sublist drops everything past deliveryCap from the
            // caller's list.
            protos.sort(worst.reversed());
            protos.subList(deliveryCap, protos.size()).clear();
        }
    }

    /** The terrain the sweeps returned, merged into one grid. Blows are replayed
     *  oldest first so newer surface samples overwrite older ones; unset
     *  samples never overwrite. */
    static SurveyScene.Surface surface(List<ArchiveBlow> own) {
        // Finds the x and z bounds over blows that carry a surface, each being a square of
        // surfaceN samples per side.
        int x0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (ArchiveBlow a : own) {
            if (a.surfaceN == 0) continue;
            x0 = Math.min(x0, a.surfaceX0);
            z0 = Math.min(z0, a.surfaceZ0);
            x1 = Math.max(x1, a.surfaceX0 + a.surfaceN - 1);
            z1 = Math.max(z1, a.surfaceZ0 + a.surfaceN - 1);
        }
        // No blow had a surface, so the bounds were never set.
        if (x0 > x1) return SurveyScene.Surface.NONE;

        /* the merged grid is limited to 65536 samples */
        if ((long) (x1 - x0 + 1) * (z1 - z0 + 1) > 65536L)
            return SurveyScene.Surface.NONE;

        // For example, squares at x 10 and x 20 with surfaceN 16 reach x 25 and 35, giving x0 10,
        // x1 35 and w 26.
        int w = x1 - x0 + 1, d = z1 - z0 + 1;
        short[] row = new short[w * d];
        // Short.MIN_VALUE marks unset samples both in the input grids and in the merged grid.
        Arrays.fill(row, Short.MIN_VALUE);
        List<ArchiveBlow> oldest = new ArrayList<>(own);
        // Older blows sort first according to newerThan, so newer samples are written last and
        // win; List.sort is stable, so ties keep list order.
        oldest.sort((a, b) -> a.newerThan(b) ? 1 : b.newerThan(a) ? -1 : 0);
        for (ArchiveBlow a : oldest)
            for (int i = 0; i < a.surfaceN; i++)
                for (int j = 0; j < a.surfaceN; j++) {
                    // Each source grid is row-major, with i stepping z and j stepping x, and it is
                    // written at its offset from the merged origin.
                    short s = a.surface[i * a.surfaceN + j];
                    if (s != Short.MIN_VALUE)
                        row[(a.surfaceZ0 + i - z0) * w + (a.surfaceX0 + j - x0)] = s;
                }
        return new SurveyScene.Surface(x0, z0, w, d, row);
    }

    /** Splits one kind's cells into connected bodies. */
    private static List<Proto> bodies(String target, int kind, Group g, List<ArchiveBlow> own,
                                      boolean ore, double hx, double hy, double hz) {
        int n = g.n;
        /* position -> cell index, used to find which cells touch */
        LongIndex idx = new LongIndex(n);
        // Maps every cell position to a cell index so neighbours are found by lookup instead of by
        // scanning all pairs.
        for (int i = 0; i < n; i++) idx.put(ArchiveBlow.key(g.x[i], g.y[i], g.z[i]), i);

        int[] parent = new int[n];
        for (int i = 0; i < n; i++) parent[i] = i;
        // Each cell probes every offset in nb; a hit merges the two cells' sets.
        int[][] nb = ore ? ALL : FACES;

        for (int i = 0; i < n; i++) {
            // Cells sampled twice at one position join the cell the index kept for it.
            union(parent, i, idx.get(ArchiveBlow.key(g.x[i], g.y[i], g.z[i])));
            for (int[] d : nb) {
                int j = idx.get(ArchiveBlow.key(g.x[i] + d[0], g.y[i] + d[1], g.z[i] + d[2]));
                if (j >= 0) union(parent, i, j);
            }
        }

        List<Proto> out = new ArrayList<>();
        // slot maps a root to its body index in out, so bodies are numbered in the order of their
        // first cell.
        int[] slot = new int[n]; Arrays.fill(slot, -1);
        int[] cellSlot = new int[n];

        /* assign every cell to its body's accumulator */
        for (int i = 0; i < n; i++) {
            int root = find(parent, i);
            int p = slot[root];
            if (p < 0) { p = out.size(); slot[root] = p; out.add(new Proto(target, kind)); }
            cellSlot[i] = p;
            // Each Proto accumulates bounds, centre sums, newest and oldest times, and the nearest
            // cell for its own cells only.
            out.get(p).take(g.x[i], g.y[i], g.z[i], own.get(g.blow[i]), hx, hy, hz);
        }

        /* shortest distance from the body's newest blow to the cells it sampled */
        for (int i = 0; i < n; i++) {
            Proto p = out.get(cellSlot[i]);
            ArchiveBlow b = own.get(g.blow[i]);
            // Only cells sampled by the body's newest blow, matched on both at and id, count here;
            // take set newest from one of these cells, so at least one matches.
            if (b.at == p.newest && b.id == p.newestId)
                p.nearNewest = Math.min(p.nearNewest, b.distanceTo(g.x[i], g.y[i], g.z[i]));
        }
        /* copy each body's cells into its own member array */
        int[] at = new int[out.size()];
        // members holds x, y and z triples, three ints per cell, and at[c] is the next free triple
        // for body c.
        for (Proto p : out) p.members = new int[p.count * 3];
        for (int i = 0; i < n; i++) {
            int c = cellSlot[i], k = at[c]++;
            Proto p = out.get(c);
            p.members[k * 3] = g.x[i]; p.members[k * 3 + 1] = g.y[i]; p.members[k * 3 + 2] = g.z[i];
        }
        return out;
    }

    private static int find(int[] p, int i) {
        // Path halving: each visited node is pointed at its grandparent, which shortens later
        // searches.
        while (p[i] != i) { p[i] = p[p[i]]; i = p[i]; }
        return i;
    }
    private static void union(int[] p, int a, int b) {
        // The smaller index always becomes the root, so the result of a union does not depend on
        // argument order.
        int ra = find(p, a), rb = find(p, b); if (ra != rb) { if (ra < rb) p[rb] = ra; else p[ra] = rb; }
    }

    private static int[][] all() {
        List<int[]> l = new ArrayList<>();
        // Every offset in the 3×3×3 cube except the origin, 26 in all.
        for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++)
            if (x != 0 || y != 0 || z != 0) l.add(new int[] { x, y, z });
        return l.toArray(new int[0][]);
    }

    /** A growable list of one kind's cells. */
    private static final class Group {
        int n;
        /**
         * Parallel arrays start at 64 entries and double when full; blow holds the index into the
         * filtered blow list.
         */
        int[] x = new int[64], y = new int[64], z = new int[64], blow = new int[64];
        void add(int ax, int ay, int az, int b) {
            if (n == x.length) {
                x = Arrays.copyOf(x, n * 2); y = Arrays.copyOf(y, n * 2);
                z = Arrays.copyOf(z, n * 2); blow = Arrays.copyOf(blow, n * 2);
            }
            x[n] = ax; y[n] = ay; z[n] = az; blow[n] = b; n++;
        }
    }

    /**
     * Holds one connected body: take feeds it cells, then bodies fills members, and after that
     * fold and body can run.
     */
    private static final class Proto {
        final String target; final int kind;
        int count, minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        double sx, sy, sz;
        /**
         * A tie on newest is broken by the higher id, the same pair that bodies compares when
         * computing nearNewest.
         */
        long newest = Long.MIN_VALUE, oldest = Long.MAX_VALUE; int newestId = -1;
        /** nearest cell to the surveyor and its squared distance */
        double nearNewest = Double.MAX_VALUE; int nearX, nearY, nearZ; double nearD2 = Double.MAX_VALUE;
        int[] members;
        int[] folded = new int[0]; int grain = 1;

        Proto(String t, int k) { target = t; kind = k; }

        void take(int x, int y, int z, ArchiveBlow a, double hx, double hy, double hz) {
            count++;
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
            // Sums of cell centres, divided by count in body() to give the centroid.
            sx += x + 0.5; sy += y + 0.5; sz += z + 0.5;
            if (a.at > newest || (a.at == newest && a.id > newestId)) { newest = a.at; newestId = a.id; }
            oldest = Math.min(oldest, a.at);

            double dx = x + 0.5 - hx, dy = y + 0.5 - hy, dz = z + 0.5 - hz;
            double d2 = dx * dx + dy * dy + dz * dz;
            // Strict comparison keeps the first cell seen among cells at equal distance.
            if (d2 < nearD2) { nearD2 = d2; nearX = x; nearY = y; nearZ = z; }
        }

        void fold() {
            // For example, with grain 2 and minX 10, member x 13 gives (13 − 10) / 2 = 1, and x 10
            // and x 11 both give 0; members never fall below the minimum, so only the upper limit
            // needs a check.
            int[] out = new int[count]; int used = 0;
            for (int i = 0; i < count; i++) {
                int gx = (members[i * 3] - minX) / grain;
                int gy = (members[i * 3 + 1] - minY) / grain;
                int gz = (members[i * 3 + 2] - minZ) / grain;
                /* cells beyond the packed 10-bit range are dropped */
                if (gx > 0x3FF || gy > 0x3FF || gz > 0x3FF) continue;
                out[used++] = SurveyScene.cell(gx, gy, gz);
            }
            Arrays.sort(out, 0, used); int w2 = 0;
            // Removes repeats in place on the sorted array, so cells merged by the grain or
            // sampled twice count once.
            for (int i = 0; i < used; i++) if (i == 0 || out[i] != out[i - 1]) out[w2++] = out[i];
            folded = Arrays.copyOf(out, w2);
        }

        SurveyScene.Body body() {
            // nearNewest is turned into an echo tick only if some cell set it; otherwise the wait
            // is 0.
            int wait = nearNewest == Double.MAX_VALUE ? 0 : SeismicWave.echoTick(nearNewest);
            return new SurveyScene.Body(target, kind, count, grain,
                minX, minY, minZ, folded, minX, minY, minZ, maxX, maxY, maxZ,
                (float) (sx / count), (float) (sy / count), (float) (sz / count),
                newest, oldest, wait, nearX, nearY, nearZ, (float) Math.sqrt(nearD2));
        }
    }

    /** Open-addressed long -> int map. */
    static final class LongIndex {
        /**
         * Open addressing with linear probing over power-of-two arrays, using Long.MIN_VALUE as
         * the empty-slot mark.
         */
        private long[] keys; private int[] values; private final int mask;
        private static final long EMPTY = Long.MIN_VALUE;
        LongIndex(int n) {
            // Capacity is at least twice n, so the table is never more than half full and probes
            // always reach an empty slot; n 20 gives 64.
            int cap = 16; while (cap < n * 2) cap <<= 1;
            keys = new long[cap]; values = new int[cap]; Arrays.fill(keys, EMPTY); mask = cap - 1;
        }
        void put(long k, int v) {
            // A key already present has its value replaced rather than being added again.
            int i = mix(k) & mask; while (keys[i] != EMPTY && keys[i] != k) i = (i + 1) & mask;
            keys[i] = k; values[i] = v;
        }
        int get(long k) {
            int i = mix(k) & mask;
            while (keys[i] != EMPTY) { if (keys[i] == k) return values[i]; i = (i + 1) & mask; }
            // -1 means the position has no cell, which bodies treats as no neighbour.
            return -1;
        }
        /**
         * Multiplies by a fixed constant and folds the high bits down so that nearby keys spread
         * across the masked slots.
         */
        private static int mix(long k) { long h = k * 0x9E3779B97F4A7C15L; return (int) (h ^ (h >>> 31)); }
    }
}
