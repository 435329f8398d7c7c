/*
 * Snapshots an archived blow and rebuilds its stored cells into veins. of copies the blow's fields
 * and calls veins. veins sorts the cells, links touching cells of one kind with union-find, and
 * buckets each set under its root. Each bucket then becomes a vein with distances, ordered blocks
 * and a centre. diagonal chooses 6-way or 26-way touching for each target.
 */
package com.alsator.seismic.archive;

import com.alsator.seismic.SurveyShells;
import com.alsator.seismic.VeinBook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A recorded blow as read back: where the rig stood, what it was after, how the survey ended, and the
 * recorded cells grouped into veins.
 */
public record SurveyRecall(
        int x, int y, int z,
        String target,
        long at,
        int reach,
        double recorded,
        boolean full,
        boolean cutShort,
        int veinsFound,
        int blocksFound,
        List<VeinBook.Vein> veins) {

    /** How many blocks the recorded veins hold. */
    public int kept() {
        int total = 0;
        for (VeinBook.Vein vein : veins) {
            total += vein.count();
        }
        return total;
    }

    /** Whether every block the survey found was recorded. */
    public boolean complete() {
        // Compares the veins' block total with the survey's own count, so a record that lost cells
        // reads as incomplete.
        return kept() == blocksFound;
    }

    static SurveyRecall of(ArchiveBlow blow) {
        // The veins are copied into an unmodifiable list before being stored in the record.
        return new SurveyRecall(blow.x, blow.y, blow.z, blow.target, blow.at, blow.reach,
                blow.recorded(), blow.full(), blow.cutShort(), blow.veinsFound(),
                blow.blocksFound(), List.copyOf(veins(blow.cells(), diagonal(blow.target))));
    }

    /** Voids and liquids join only face to face; everything else also joins across edges and corners. */
    static boolean diagonal(String target) {
        return !"create_stats:voids".equals(target) && !"create_stats:liquids".equals(target);
    }

    /**
     * Groups stored cells into veins: cells of the same kind that touch join one vein. Each vein's blocks
     * are ordered nearest first, and the veins themselves by their nearest block.
     */
    static List<VeinBook.Vein> veins(int[] cells, boolean diagonal) {
        int n = cells.length;
        if (n == 0) return List.of();
        // Sorted so binarySearch can find neighbours; cloned so the caller's array keeps its
        // order.
        int[] sorted = cells.clone();
        Arrays.sort(sorted);
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) parent[i] = i;
        for (int i = 0; i < n; i++) {
            int kind = ArchiveBlow.kindOf(sorted[i]);
            int packed = ArchiveBlow.packedOf(sorted[i]);
            int dx = SurveyShells.dx(packed);
            int dy = SurveyShells.dy(packed);
            int dz = SurveyShells.dz(packed);
            for (int ox = -1; ox <= 1; ox++) {
                for (int oy = -1; oy <= 1; oy++) {
                    for (int oz = -1; oz <= 1; oz++) {
                        int steps = Math.abs(ox) + Math.abs(oy) + Math.abs(oz);
                        if (steps == 0 || (!diagonal && steps > 1)) continue;
                        int nx = dx + ox, ny = dy + oy, nz = dz + oz;
                        // offsets are packed into a signed byte each
                        if (nx < -128 || nx > 127 || ny < -128 || ny > 127 || nz < -128 || nz > 127) continue;
                        // The search key carries this cell's kind, so only a neighbour of the same
                        // kind can match; a miss returns a negative index.
                        int j = Arrays.binarySearch(sorted, ArchiveBlow.cell(kind, SurveyShells.pack(nx, ny, nz)));
                        // Linking only forward still covers every pair, because the neighbour test
                        // is symmetric and the lower index reaches the higher one.
                        if (j > i) union(parent, i, j);
                    }
                }
            }
        }
        // Because union always keeps the smaller index as root, each vein's root is its lowest
        // sorted member.
        int[] root = new int[n];
        int[] size = new int[n];
        for (int i = 0; i < n; i++) {
            root[i] = find(parent, i);
            size[root[i]]++;
        }
        List<VeinBook.Vein> out = new ArrayList<>();
        int[][] members = new int[n][];
        int[] filled = new int[n];
        for (int i = 0; i < n; i++) {
            int r = root[i];
            if (members[r] == null) members[r] = new int[size[r]];
            // Members are filled in sorted order of their stored cells, stripped of their kind.
            members[r][filled[r]++] = ArchiveBlow.packedOf(sorted[i]);
        }
        // Only roots own a bucket, so veins are built in order of their lowest member, and each
        // vein's kind is read from that root cell.
        for (int i = 0; i < n; i++) {
            if (members[i] == null) continue;
            int[] blocks = members[i];
            float[] dist = new float[blocks.length];
            float nearest = Float.MAX_VALUE;
            float farthest = 0.0F;
            double sumX = 0.0, sumY = 0.0, sumZ = 0.0;
            for (int k = 0; k < blocks.length; k++) {
                int dx = SurveyShells.dx(blocks[k]);
                int dy = SurveyShells.dy(blocks[k]);
                int dz = SurveyShells.dz(blocks[k]);
                dist[k] = (float) SurveyShells.distanceOf(dx, dy, dz);
                nearest = Math.min(nearest, dist[k]);
                farthest = Math.max(farthest, dist[k]);
                sumX += dx;
                sumY += dy;
                sumZ += dz;
            }
            Integer[] order = new Integer[blocks.length];
            for (int k = 0; k < blocks.length; k++) order[k] = k;
            // Equal distances fall back to the packed value, so the block order is the same on
            // every read.
            Arrays.sort(order, (a, b) -> dist[a] != dist[b]
                    ? Float.compare(dist[a], dist[b])
                    : Integer.compare(blocks[a], blocks[b]));
            int[] ordered = new int[blocks.length];
            for (int k = 0; k < blocks.length; k++) ordered[k] = blocks[order[k]];
            // Mean offsets plus 0.5 give the centre of the vein's cells, relative to the blow's
            // position.
            double count = blocks.length;
            out.add(new VeinBook.Vein(ArchiveBlow.kindOf(sorted[i]), blocks.length, nearest, farthest, ordered,
                    sumX / count + 0.5, sumY / count + 0.5, sumZ / count + 0.5));
        }
        // Veins are ordered by nearest distance, then by the packed value of their first block,
        // which is their nearest block after the sort above.
        out.sort((a, b) -> a.nearest() != b.nearest()
                ? Float.compare(a.nearest(), b.nearest()) : Integer.compare(a.blocks()[0], b.blocks()[0]));
        return out;
    }

    /** Union-find root, compressing the path on the way. */
    private static int find(int[] parent, int i) {
        int root = i;
        while (parent[root] != root) root = parent[root];
        // A second pass points every node on the path straight at the root, so later finds are
        // short.
        while (parent[i] != root) {
            int next = parent[i];
            parent[i] = root;
            i = next;
        }
        return root;
    }

    /** Joins two sets; the smaller index stays the root. */
    private static void union(int[] parent, int a, int b) {
        int rootA = find(parent, a);
        int rootB = find(parent, b);
        if (rootA == rootB) return;
        if (rootA < rootB) {
            parent[rootB] = rootA;
        } else {
            parent[rootA] = rootB;
        }
    }
}
