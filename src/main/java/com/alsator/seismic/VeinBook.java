/*
 * Groups found blocks into veins of one kind using a union-find kept in parallel arrays indexed by
 * slot. Each add stores the block in the next slot and finds its 6 or 26 neighbours through a
 * position-to-slot map. It then merges the block with every open root of the same kind, carrying a
 * member chain, the tick band and the coordinate sums along with each merge. Roots touched by an
 * add go into the open list. close sweeps that list and reports each root the scan has passed,
 * marking it closed so it never grows again; closeAll ends the scan.
 */
package com.alsator.seismic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The blocks a survey has found, joined into the veins they belong to.
 *
 * <p>
 * A vein is a connected run of blocks of one kind. Blocks are merged as they are added, but a vein is only
 * <i>reported</i> once the scan has moved {@value #MARGIN} past its farthest block, so that no block still to be added
 * can touch it. Until then the vein is held back.
 * </p>
 *
 * <p>
 * This is a disjoint-set over parallel arrays of slots.
 * </p>
 */
public final class VeinBook {

    /** How far past a vein's farthest block the scan must be before the vein is closed. */
    public static final double MARGIN = Math.sqrt(3.0) + 1.0E-6;

    /**
     * Ends a slot's member chain in next; any negative value stops the walk in vein.
     */
    private static final int NO_NEXT = -1;

    /**
     * Six unit offsets, one per face; used as the neighbour set when corners are off.
     */
    private static final int[][] FACES = {

        {1, 0, 0},
        {-1, 0, 0},
        {0, 1, 0},
        {0, -1, 0},
        {0, 0, 1},
        {0, 0, -1}
    };

    /**
     * All 26 offsets of the surrounding 3x3x3 cube except the centre, built once by all().
     */
    private static final int[][] ALL = all();

    /**
     * Hard cap on slots; once n reaches it, add refuses the block and sets full.
     */
    private final int capacity;

    /** Which joins count: all 26 touching blocks, or only the six faces. */
    private final int[][] neighbours;

    /**
     * Packed position of the block in each slot, exactly as handed to add.
     */
    private int[] packed;

    /**
     * Union-find parent: a slot is a root when it is its own parent. find compresses paths, so
     * chains stay short.
     */
    private int[] parent;

    /**
     * Kind of each slot, narrowed to a byte; add only joins slots whose stored bytes match.
     */
    private byte[] kindOf;

    /**
     * Next member in a root's chain. A root is the head of its own chain, so walking from the root
     * visits every member once.
     */
    private int[] next;

    /**
     * Member count, valid only at roots; union uses it to keep the larger side as survivor.
     */
    private int[] size;

    /**
     * Last member of a root's chain, so union can splice two chains without walking them.
     */
    private int[] tail;

    /**
     * Smallest tick among a root's members; reported veins are sorted by it.
     */
    private float[] near;

    /**
     * Largest tick among a root's members; the root is ready once the scan passes this by MARGIN.
     */
    private float[] far;

    /**
     * Running sums of member x, y and z at roots, held as long so large veins can sum past the int
     * range; vein divides them by size.
     */
    private long[] sx;

    private long[] sy;

    private long[] sz;

    /**
     * Set once a root is reported. A closed root is never merged into again, so a later block
     * touching it starts a new vein.
     */
    private boolean[] closed;

    /**
     * Slots used so far; the next add takes slot n.
     */
    private int n;

    /**
     * Sticky: once an add has been refused this stays true.
     */
    private boolean full;

    /** Packed position to slot, so a fresh block can find the neighbour it joins. */
    private final IntIndex index = new IntIndex();

    /**
     * Slots still worth considering: open roots that have not been reported yet. Swept forward as veins close.
     */
    private int[] open;

    /**
     * Live length of open; entries past it are stale.
     */
    private int openCount;

    /**
     * A book able to hold {@code capacity} blocks.
     *
     * @param capacity   how many distinct blocks to keep
     * @param corners    whether veins join across edges and corners
     */
    public VeinBook(int capacity, boolean corners) {

        if (capacity <= 0) {
            throw new IllegalArgumentException("a book needs room for one block");
        }
        this.capacity = capacity;
        // Both offset tables are shared statics, so the book only keeps a reference to one.
        this.neighbours = corners ? ALL : FACES;
        // Per-slot arrays start at 64 entries and double, up to capacity, as add fills them.
        packed = new int[64];
        parent = new int[64];
        kindOf = new byte[64];
        next = new int[64];
        size = new int[64];
        tail = new int[64];
        near = new float[64];
        far = new float[64];
        sx = new long[64];
        sy = new long[64];
        sz = new long[64];
        closed = new boolean[64];
        open = new int[64];
    }

    public int stored() {
        return n;
    }

    public boolean full() {
        return full;
    }

    /**
     * Record one found block, joining it to every open vein of the same kind it touches.
     *
     * @return {@code false} once the book is full and the block was not stored
     */
    public boolean add(int key, float tick, int kind) {

        // A refused block leaves the book unchanged apart from full.
        if (n >= capacity) {
            full = true;
            return false;
        }
        // Doubling is capped at capacity: with capacity 100, the arrays grow from 64 to 100, and
        // add refuses at n = 100.
        if (n == packed.length) {
            grow(Math.min(capacity, n * 2));
        }
        // A fresh slot starts as its own single-member root whose band is just this tick.
        int slot = n++;
        packed[slot] = key;
        parent[slot] = slot;
        kindOf[slot] = (byte) kind;
        next[slot] = NO_NEXT;
        size[slot] = 1;
        tail[slot] = slot;
        near[slot] = tick;
        far[slot] = tick;

        // Coordinates are unpacked once, then stored for the centre sums and offset below to find
        // neighbours.
        int x = SurveyShells.dx(key);
        int y = SurveyShells.dy(key);
        int z = SurveyShells.dz(key);
        sx[slot] = x;
        sy[slot] = y;
        sz[slot] = z;
        closed[slot] = false;
        // Later blocks find this one through the index; adding the same key again points it at the
        // newer slot.
        index.put(key, slot);

        /* join every open vein of this kind the block touches; avoid duplicates when more than one qualifies */
        int root = slot;
        // root follows the survivor of each union, so a block touching three pieces of one vein
        // merges them all. Neighbours of another kind, or in a closed vein, are skipped.
        for (int[] offset : neighbours) {
            int other = index.get(SurveyShells.pack(x + offset[0], y + offset[1], z + offset[2]));
            if (other >= 0 && kindOf[other] == kindOf[slot]) {
                int otherRoot = find(other);
                if (otherRoot != root && !closed[otherRoot]) {
                    root = union(root, otherRoot);
                }
            }
        }
        // Only the final survivor is queued; roots absorbed along the way may still sit in open,
        // and are filtered out later because they are no longer their own parent.
        pushOpen(root);
        return true;
    }

    /**
     * Report the veins ready to show; the rest keep collecting.
     *
     * @param scanned   the distance the scan has reached
     */
    public List<Vein> close(double scanned) {
        return closeWhere(scanned, false);
    }

    /**
     * Report everything, ready or not. Only correct once the scan is over and no block is left to arrive.
     */
    public List<Vein> closeAll() {
        // Infinity makes every far + MARGIN test pass, and the all flag forces it in any case.
        return closeWhere(Double.POSITIVE_INFINITY, true);
    }

    private List<Vein> closeWhere(double scanned, boolean all) {

        List<Vein> found = new ArrayList<>();
        // kept compacts surviving entries to the front of open in place.
        int kept = 0;

        for (int i = 0; i < openCount; i++) {

            int slot = open[i];

            /* a vein merged into another since it was noted is no longer a root; drop it */
            if (parent[slot] != slot || closed[slot]) {
                continue;
            }
            // Example: a root with far 10.0 closes once scanned reaches about 11.732; at scanned
            // 11.7 it stays queued.
            if (all || scanned >= far[slot] + MARGIN) {
                // Marked before building the vein, so a second entry for the same root later in
                // open is skipped by the check above.
                closed[slot] = true;
                found.add(vein(slot));
            } else {
                open[kept++] = slot;
            }
        }
        openCount = kept;
        // Reported veins come out ordered by nearest tick, ascending.
        found.sort((Comparator<Vein>) (a, b) -> Float.compare(a.nearest(), b.nearest()));
        return found;
    }

    private Vein vein(int root) {

        // At a root, the chain length equals size, so blocks is filled exactly.
        int[] blocks = new int[size[root]];
        int cursor = 0;
        for (int slot = rootHead(root); slot >= 0; slot = next[slot]) {
            blocks[cursor++] = packed[slot];
        }

        /* mean position of the members, at block centres */
        double count = size[root];
        // Sums over count plus half a block give the centre: members at x = 2 and x = 3 give 5 / 2
        // + 0.5 = 3.0.
        return new Vein(kindOf[root], size[root], near[root], far[root], blocks, sx[root] / count + 0.5,
                sy[root] / count + 0.5, sz[root] / count + 0.5);
    }

    private static int rootHead(int root) {
        return root;
    }

    private int find(int slot) {

        // The first pass finds the root; the second points every slot on the path straight at it.
        int root = slot;
        while (parent[root] != root) {
            root = parent[root];
        }
        while (parent[slot] != root) {
            int up = parent[slot];
            parent[slot] = root;
            slot = up;
        }
        return root;
    }

    /**
     * Join two roots and return the survivor, which inherits the other's members and extremes. The larger tree is kept.
     */
    private int union(int a, int b) {

        // Ties keep a, which in add is the running root.
        int keep = a;
        int adopt = b;
        if (size[b] > size[a]) {
            keep = b;
            adopt = a;
        }
        // The adopted chain is appended after the survivor's tail, so the survivor stays the head.
        parent[adopt] = keep;
        next[tail[keep]] = adopt;
        tail[keep] = tail[adopt];
        size[keep] += size[adopt];
        near[keep] = Math.min(near[keep], near[adopt]);
        far[keep] = Math.max(far[keep], far[adopt]);
        sx[keep] += sx[adopt];
        sy[keep] += sy[adopt];
        sz[keep] += sz[adopt];
        return keep;
    }

    private void pushOpen(int root) {

        // When open is full, compaction drops non-roots, closed roots and any copy of root itself;
        // the array doubles only if nothing could be dropped.
        if (openCount == open.length) {
            /* drop slots that are no longer roots to make room before growing */
            int kept = 0;
            for (int i = 0; i < openCount; i++) {
                int slot = open[i];
                if (parent[slot] == slot && !closed[slot] && slot != root) {
                    open[kept++] = slot;
                }
            }
            openCount = kept;
            if (openCount == open.length) {
                open = Arrays.copyOf(open, open.length * 2);
            }
        }
        open[openCount++] = root;
    }

    /**
     * Every per-slot array grows together so a slot index stays valid in all of them; open is
     * sized separately by pushOpen.
     */
    private void grow(int to) {

        packed = Arrays.copyOf(packed, to);
        parent = Arrays.copyOf(parent, to);
        kindOf = Arrays.copyOf(kindOf, to);
        next = Arrays.copyOf(next, to);
        size = Arrays.copyOf(size, to);
        tail = Arrays.copyOf(tail, to);
        near = Arrays.copyOf(near, to);
        far = Arrays.copyOf(far, to);
        sx = Arrays.copyOf(sx, to);
        sy = Arrays.copyOf(sy, to);
        sz = Arrays.copyOf(sz, to);
        closed = Arrays.copyOf(closed, to);
    }

    private static int[][] all() {

        int[][] all = new int[26][];
        int count = 0;
        // Order is dx, then dy, then dz from -1 to 1, skipping the zero offset, for exactly 26
        // entries.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) {
                        continue;
                    }
                    all[count++] = new int[] {dx, dy, dz};
                }
            }
        }
        return all;
    }

    /**
     * A finished vein: its kind, how many blocks it groups, the band its blocks fill in ticks, its mean position, and
     * the blocks themselves.
     */
    public record Vein(int kind, int count, float nearest, float farthest, int[] blocks, double cx, double cy,
            double cz) {

        /** Whole ticks to the vein's nearest block. */
        public int echoTick() {
            return SeismicWave.echoTick(nearest);
        }
    }

    /**
     * A minimal open-addressed int-to-int map: one lookup per neighbour keeps the join cheap.
     */
    private static final class IntIndex {

        private int[] keys;

        private int[] values;

        private int count;

        IntIndex() {
            // Table lengths stay powers of two so a mask replaces modulo; zero marks an empty
            // slot.
            keys = new int[128];
            values = new int[128];
        }

        void put(int key, int value) {

            // Grows before the table would pass half full, so probes stay short and get always
            // meets an empty slot.
            if ((count + 1) * 2 > keys.length) {
                rehash(keys.length * 2);
            }
            int slot = slot(key, keys.length);
            // Linear probing steps to the next slot, wrapping through the mask, until it meets an
            // empty slot or the same key.
            while (keys[slot] != 0 && keys[slot] != key) {
                slot = (slot + 1) & (keys.length - 1);
            }
            // Only a new key raises count; an existing key just has its value replaced.
            if (keys[slot] == 0) {
                count++;
            }
            keys[slot] = key;
            values[slot] = value;
        }

        /**
         * @return the slot, or {@code -1} when absent
         */
        int get(int key) {

            int slot = slot(key, keys.length);
            while (keys[slot] != 0) {
                if (keys[slot] == key) {
                    return values[slot];
                }
                slot = (slot + 1) & (keys.length - 1);
            }
            return -1;
        }

        private void rehash(int to) {

            int[] oldKeys = keys;
            int[] oldValues = values;
            keys = new int[to];
            values = new int[to];
            // count restarts because put recounts each reinserted key.
            count = 0;
            for (int i = 0; i < oldKeys.length; i++) {
                if (oldKeys[i] != 0) {
                    put(oldKeys[i], oldValues[i]);
                }
            }
        }

        private static int slot(int key, int capacity) {

            // Multiplies by an odd constant and folds the high bits down, so nearby packed keys
            // spread across the table before masking.
            int h = key * 0x9E3779B1;
            h = h ^ (h >>> 15);
            return h & (capacity - 1);
        }
    }
}
