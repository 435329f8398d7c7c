/*
 * Finds the lowest rate among the tree edges and rate-limited nodes whose loss would leave no path
 * from any supply to any demand. The nodes form a forest stored as parallel arrays indexed by
 * node. The constructor normalises node limits, turns feed spans into pairs of node indices, and
 * computes the network-wide bottleneck once. ceilingFrom reruns the same search with one extra
 * supplier and caches the answer per key. Each search sums supply and demand per subtree and tests
 * every parent edge not bypassed by a feed span, then tests nodes, using a union-find over the
 * pieces around a node when feeds exist.
 */
package com.alsator.power;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Bottleneck rate of an FE conduit network laid out as a spanning tree: the smallest edge or node rate
 * that cuts all supply off from all demand ({@link #ceiling()}), optionally with one extra supplier at a
 * given node ({@link #ceilingFrom}).
 */
public final class FeConduitThroat {
    /** Empty network: no nodes, no bottleneck. */
    public static final FeConduitThroat NONE = new FeConduitThroat(new long[0], new int[0], new int[0], new int[0], new int[0]);

    /** Pipe positions, parallel to the flat arrays below. */
    private final long[] keys;
    /** Parent index per node; negative at a root. */
    private final int[] parent;
    /** Rate of the edge from each node to its parent; {@link Integer#MAX_VALUE} for unlimited edges. */
    private final int[] edgeRate;
    /** Rate limit per node; {@link Integer#MAX_VALUE} when unlimited. */
    private final int[] nodeRate;
    /** Supply and demand per node. */
    private final int[] suppliers;
    /**
     * Demand per node, read alongside suppliers; search indexes both up to parent.length, so each
     * needs one entry per node.
     */
    private final int[] receivers;
    /** One entry per feed span: the node index of the feed's sink and of one of its sources. */
    private final int[] feedSink;
    /**
     * Pairs enter these arrays only after both ends resolve to nodes and differ, so every entry is
     * a valid node index.
     */
    private final int[] feedFar;

    /** Cached {@link #ceilingFrom} results by key. */
    private final Map<Long, Integer> byAnchor = new HashMap<>(4);
    /**
     * Computed once in the constructor with no extra supplier, after the feed arrays are set,
     * since search reads feedSink.
     */
    private final int ceiling;

    /** Without node rate limits or feeds. */
    public FeConduitThroat(long[] keys, int[] parent, int[] edgeRate, int[] suppliers, int[] receivers) {
        // Passing null for nodeRate leaves every node unlimited.
        this(keys, parent, edgeRate, null, suppliers, receivers);
    }

    /** Per-node rate limits in {@code nodeRate} (null ⇢ unlimited), without feeds. */
    public FeConduitThroat(long[] keys, int[] parent, int[] edgeRate,
                            @Nullable int[] nodeRate, int[] suppliers, int[] receivers) {
        // A null feed list yields empty feed arrays, so search takes the feedless node test.
        this(keys, parent, edgeRate, nodeRate, suppliers, receivers, null);
    }

    /**
     * With feed spans: tree edges on the path between a feed's sink and its sources are not counted as throats.
     *
     * @param nodeRate  per-node rate limits (null ⇢ unlimited)
     * @param feeds     feed spans (null ⇢ none)
     */
    public FeConduitThroat(long[] keys, int[] parent, int[] edgeRate,
                            @Nullable int[] nodeRate, int[] suppliers, int[] receivers,
                            @Nullable List<FeFeeds> feeds) {
        this.keys = keys;
        this.parent = parent;
        this.edgeRate = edgeRate;
        // Limits go into a fresh array of parent.length entries, so a shorter or null input leaves
        // the remaining nodes unlimited.
        this.nodeRate = new int[parent.length];
        Arrays.fill(this.nodeRate, Integer.MAX_VALUE);
        if (nodeRate != null) {
            // Negative limits become 0 and anything at or above Integer.MAX_VALUE stays unlimited;
            // a limit of -3 is stored as 0, so that node binds at rate 0 whenever it is a throat.
            for (int i = 0; i < parent.length && i < nodeRate.length; i++)
                this.nodeRate[i] = nodeRate[i] >= Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(0, nodeRate[i]);
        }
        this.suppliers = suppliers; this.receivers = receivers;
        int n = 0;
        // countSpans gives an upper bound from each feed's count; skipped sources leave the arrays
        // part-filled, hence the trim with copyOf below.
        int[] sink = new int[countSpans(feeds)], far = new int[sink.length];
        if (feeds != null) for (FeFeeds f : feeds) {
            // A feed whose sink is not a node is dropped entirely; if keys repeat, indexOf returns
            // the first matching index.
            int s = indexOf(f.sink());
            if (s < 0) continue;
            for (long anchor : f.from()) {
                int a = indexOf(anchor);
                if (a < 0 || a == s) continue; // sources off the network or at the sink itself are skipped
                sink[n] = s; far[n] = a; n++;
            }
        }
        this.feedSink = java.util.Arrays.copyOf(sink, n);
        this.feedFar = java.util.Arrays.copyOf(far, n);
        this.ceiling = search(-1);
    }

    private static int countSpans(@Nullable List<FeFeeds> feeds) {
        int n = 0;
        if (feeds != null) for (FeFeeds f : feeds) n += f.count();
        return n;
    }

    /** Bottleneck rate across the whole network. */
    public int ceiling() { return ceiling; }

    /** Bottleneck rate with one extra supplier at {@code consumerKey}; the plain ceiling when the key is not on the network. */
    public int ceilingFrom(long consumerKey) {
        // Keys off the network fall back to the plain ceiling without being cached.
        int anchor = indexOf(consumerKey);
        if (anchor < 0) return ceiling;
        // The cache is keyed by the long key, not the index; the search reads only fields assigned
        // in the constructor, so a cached value is reused for the life of the instance.
        Integer cached = byAnchor.get(consumerKey);
        if (cached != null) return cached;
        int v = search(anchor);
        byAnchor.put(consumerKey, v);
        return v;
    }

    private int indexOf(long key) {
        // Linear scan, so each lookup costs one pass over the nodes.
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == key) return i;
        }
        return -1;
    }

    /** Bottleneck rate, counting one extra supplier at {@code extra} when it is not negative. */
    private int search(int extra) {
        int n = parent.length;
        // An empty network, such as NONE, has no bottleneck.
        if (n == 0) return Integer.MAX_VALUE;
        // Working copies, so neither the extra supplier nor the subtree sums alter the stored
        // suppliers and receivers.
        int[] ds = suppliers.clone(), dr = receivers.clone();
        if (extra >= 0) ds[extra]++;
        // dsAll and drAll keep each node's own counts before the loop below turns ds and dr into
        // subtree totals.
        int[] dsAll = ds.clone(), drAll = dr.clone();
        int totalS = 0, totalR = 0;
        for (int k = 0; k < n; k++) { totalS += ds[k]; totalR += dr[k]; }
        // With no supply or no demand there is no flow to cut, so no rate binds.
        if (totalS == 0 || totalR == 0) return Integer.MAX_VALUE;
        // Subtree sums (index order ⇒ children before parents).
        for (int k = n - 1; k > 0; k--) {
            // Assumes every child has a higher index than its parent, so the downward loop
            // finishes a subtree before adding it upward; index 0 is never added to a parent.
            if (parent[k] >= 0) { ds[parent[k]] += ds[k]; dr[parent[k]] += dr[k]; }
        }
        // ── Edge throats: the subtree holds all supply and no demand, or all demand and no supply ──
        boolean[] onLoop = feedSink.length == 0 ? null : edgesOnFeedLoops();
        // Example: node 2's parent is 1 and node 1's parent is 0, with one supplier on node 2 and
        // one receiver on node 0. The subtrees of 2 and 1 each hold all supply and no demand while
        // demand remains outside, so both edges qualify and the throat is the smaller of
        // edgeRate[1] and edgeRate[2].
        int throat = Integer.MAX_VALUE;
        for (int v = 0; v < n; v++) {
            // Roots have no parent edge, and an unlimited edge can never be the minimum.
            if (parent[v] < 0 || edgeRate[v] >= Integer.MAX_VALUE) continue;
            if (onLoop != null && onLoop[v]) continue; // feeds bypass edges on their own path
            // restS and restR are the supply and demand outside v's subtree.
            int restS = totalS - ds[v], restR = totalR - dr[v];
            boolean allSupply = ds[v] == totalS && restS == 0;
            boolean allDemand = dr[v] == totalR && restR == 0;
            // An edge binds only when it splits the network into one side with all supply and the
            // other with all demand, in either orientation.
            if ((allSupply && dr[v] == 0 && restR > 0) || (allDemand && ds[v] == 0 && restS > 0))
                throat = Math.min(throat, edgeRate[v]);
        }
        // ── Node throats ──────────────────────────────────────────────────
        return Math.min(throat, onLoop == null
                ? nodeThroat(ds, dr, dsAll, drAll, totalS, totalR)
                : nodeThroatAcrossFeeds(ds, dr, dsAll, drAll, totalS, totalR));
    }

    /** Marks each node whose parent edge lies on the tree path between a feed's sink and source. */
    private boolean[] edgesOnFeedLoops() {
        int n = parent.length;
        int[] depth = new int[n];
        // Relies on the same parent-before-child index order, so depth[parent[v]] is already set.
        for (int v = 0; v < n; v++) depth[v] = parent[v] >= 0 ? depth[parent[v]] + 1 : 0;
        boolean[] on = new boolean[n];
        // path collects the nodes climbed from both ends; each recorded node stands for its edge
        // to its parent.
        int[] path = new int[2 * n + 2];
        for (int s = 0; s < feedSink.length; s++) {
            int a = feedSink[s], b = feedFar[s], count = 0;
            // Example: with sink 3 and source 5 both children of node 1, the loop records 3 and
            // moves a to 1, then records 5 and moves b to 1, so both parent edges get marked. The
            // count bound stops the loop even if the links never meet.
            while (a != b && count < path.length) { // climb from the deeper end until both meet, or stop at a root
                if (depth[a] >= depth[b]) {
                    // Reaching a root before meeting means the two ends lie in different trees; -2
                    // makes the span skipped below.
                    if (parent[a] < 0) { a = -2; break; }
                    path[count++] = a; a = parent[a];
                } else {
                    if (parent[b] < 0) { a = -2; break; }
                    path[count++] = b; b = parent[b];
                }
            }
            if (a != b) continue;
            for (int i = 0; i < count; i++) on[path[i]] = true;
        }
        return on;
    }

    /**
     * Node throats when feeds exist: a rate-limited node binds when, after removing it and joining the pieces
     * linked by feeds that do not touch it, no remaining piece holds both supply and demand.
     */
    private int nodeThroatAcrossFeeds(int[] ds, int[] dr, int[] dsAll, int[] drAll, int totalS, int totalR) {
        int n = parent.length, throat = Integer.MAX_VALUE;
        // Slot n in comp and in the piece arrays stands for everything above v.
        int[] comp = new int[n + 1];
        for (int v = 0; v < n; v++) {
            if (nodeRate[v] >= Integer.MAX_VALUE) continue;
            // Same test as in nodeThroat: a node holding all supply and all demand itself has
            // nothing outside it to cut off.
            if (totalS - dsAll[v] <= 0 && totalR - drAll[v] <= 0) continue; // nothing outside this node
            // Each candidate node gets a fresh union-find, because which feeds count depends on v.
            for (int i = 0; i <= n; i++) comp[i] = i;
            for (int s = 0; s < feedSink.length; s++) {
                // A feed ending at v cannot bridge around v, so it joins nothing.
                if (feedSink[s] == v || feedFar[s] == v) continue;
                union(comp, pieceOf(feedSink[s], v), pieceOf(feedFar[s], v));
            }
            int[] pieceS = new int[n + 1], pieceR = new int[n + 1];
            for (int w = 0; w < n; w++) {
                // Only children of v start pieces; v's own supply and demand fall in no piece,
                // since removing v removes them.
                if (parent[w] != v) continue;
                int r = find(comp, w);
                pieceS[r] += ds[w]; pieceR[r] += dr[w]; // each child subtree
            }
            if (parent[v] >= 0) { // the side above v
                // The side above v gets everything outside v's subtree; subtracting ds[v] and
                // dr[v] also leaves out v's own counts.
                int r = find(comp, n);
                pieceS[r] += totalS - ds[v]; pieceR[r] += totalR - dr[v];
            }
            boolean egress = false;
            // Only root slots collect sums, and the other slots stay zero and fail the test.
            // Egress means some joined piece still links supply with demand without passing
            // through v.
            for (int p = 0; p <= n && !egress; p++) egress = pieceS[p] > 0 && pieceR[p] > 0;
            if (!egress) throat = Math.min(throat, nodeRate[v]);
        }
        return throat;
    }

    /** The child of {@code v} whose subtree holds {@code node}, or {@code parent.length} for the side above {@code v}. */
    private int pieceOf(int node, int v) {
        // Climbs from node until the next step would reach v or a root, with the hop counter
        // capping the climb near parent.length steps. A node in another branch or above v ends at
        // a root whose parent is not v and maps to parent.length.
        int c = node, hops = 0;
        while (parent[c] >= 0 && parent[c] != v && hops++ <= parent.length) c = parent[c];
        return parent[c] == v ? c : parent.length;
    }

    private static int find(int[] p, int x) {
        int r = x;
        // Each step points a slot at its grandparent, shortening the chain for later finds.
        while (p[r] != r) { p[r] = p[p[r]]; r = p[r]; } // path halving
        return r;
    }

    private static void union(int[] p, int a, int b) {
        a = find(p, a); b = find(p, b);
        // Joins a's root under b's root.
        if (a != b) p[a] = b;
    }

    /** Node throats without feeds: a rate-limited node with no child subtree holding both supply and demand,
     *  whose outside lacks supply or demand. */
    private int nodeThroat(int[] ds, int[] dr, int[] dsAll, int[] drAll, int totalS, int totalR) {
        // constrained counts rate-limited nodes, so a network without any skips the rest.
        int n = parent.length, throat = Integer.MAX_VALUE, constrained = 0;
        for (int v = 0; v < n; v++) if (nodeRate[v] < Integer.MAX_VALUE) constrained++;
        if (constrained == 0) return throat;
        boolean[] childSide = new boolean[n];
        // childSide marks nodes with a child subtree holding both supply and demand, since that
        // flow can be served without crossing the node.
        for (int k = 0; k < n; k++) if (parent[k] >= 0 && ds[k] > 0 && dr[k] > 0) childSide[parent[k]] = true;
        for (int v = 0; v < n; v++) {
            if (nodeRate[v] >= Integer.MAX_VALUE || childSide[v]) continue;
            // comS and comR are supply and demand outside v's subtree; if both are positive, flow
            // bypasses v above it, so v cannot be a throat.
            int comS = totalS - ds[v], comR = totalR - dr[v];
            if (comS > 0 && comR > 0) continue;
            if (totalS - dsAll[v] <= 0 && totalR - drAll[v] <= 0) continue; // nothing outside this node
            // Example: 2's parent is 1, 1's parent is 0, supply on 2, demand on 0, nodeRate[1] =
            // 5. Child 2 holds supply only, nothing outside 1's subtree holds supply, and node 0
            // lies outside node 1, so the throat is 5.
            throat = Math.min(throat, nodeRate[v]);
        }
        return throat;
    }
}
