/*
 * Limits how much energy per game tick may flow into each node of a keyed tree, where edges toward
 * the root, nodes themselves and optional extra feed links can each carry a rate cap. The
 * constructor indexes the keys, records the caps and feeds, then reroot orients every reachable
 * node toward a root, filling up and upRate. remaining and spend walk that up chain from a node,
 * reading or charging every capped node and edge on it; a sink with feeds instead splits its draw
 * between its tree path and its feed sources. All spending counters are shared for one tick and
 * are zeroed by roll whenever the tick passed in changes. Throttled wraps an energy storage so
 * that its receive calls obey the budget.
 */
package com.alsator.power;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

import net.minecraft.world.level.Level;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

public final class FePathBudget {
    /**
     * Has no nodes, so every lookup misses: remaining answers Integer.MAX_VALUE and spend does
     * nothing.
     */
    public static final FePathBudget NONE = new FePathBudget(new long[0], new int[0], new int[0], new boolean[0]);

    /**
     * Node keys by index; indexOf maps each key back to its index, and a repeated key maps to its
     * last index.
     */
    private final long[] keys;
    private final Map<Long, Integer> indexOf;
    /**
     * Next hop toward the root after rerooting, -1 for a root and for unreached nodes; upRate
     * holds the cap of that hop's edge, where Integer.MAX_VALUE means unlimited.
     */
    private final int[] up;
    private final int[] upRate;
    /**
     * This tick's charge against the edge from a node to up[node]; nodeSpent is the same against
     * the node's own cap.
     */
    private final int[] spent;
    private final int[] nodeRate;
    private final int[] nodeSpent;
    /**
     * Per sink index: the source indices, caps and this tick's charges of its feed links; an entry
     * is null when that sink has no feeds, and the outer arrays are empty when no feeds were given
     * at all.
     */
    private final int[][] feedFrom;
    private final int[][] feedRate;
    private final int[][] feedSpent;
    /**
     * Total kept feed links; zero lets the feed code be skipped everywhere.
     */
    private final int feedSpans;
    /**
     * Nodes visited by the last reroot; tree pushes and feeds are only used from reached nodes.
     */
    private boolean[] reached = new boolean[0];
    /**
     * The tree as given, kept unchanged so rootOn can reorient it later.
     */
    private final int[] parent;
    private final int[] edgeRateToParent;
    /**
     * Key of the last rootOn target, so rooting on the same key again is skipped.
     */
    private long rootedOn = Long.MIN_VALUE;
    /**
     * Tick that the spending counters belong to; MIN_VALUE means no tick has been seen yet.
     */
    private long tick = Long.MIN_VALUE;
    /**
     * Tentative claims made by parallelRoom, stamped with scratchGen so that a new round needs no
     * clearing.
     */
    private int[] scratchEdge;
    private int[] scratchNode;
    private int[] scratchEdgeGen;
    private int[] scratchNodeGen;
    private int scratchGen;

    public FePathBudget(long[] keys, int[] parent, int[] edgeRateToParent, boolean[] roots) {
        this(keys, parent, edgeRateToParent, roots, null);
    }

    public FePathBudget(long[] keys, int[] parent, int[] edgeRateToParent, boolean[] roots, @Nullable int[] nodeRates) {
        this(keys, parent, edgeRateToParent, roots, nodeRates, null);
    }

    public FePathBudget(
        long[] keys,
        int[] parent,
        int[] edgeRateToParent,
        boolean[] roots,
        @Nullable int[] nodeRates,
        @Nullable List<FeFeeds> feeds
    ) {
        this.keys = keys;
        // A capacity of twice the key count keeps the map under its default load factor, so it
        // never resizes while filling.
        this.indexOf = new HashMap<>(Math.max(4, keys.length * 2));
        for (int i = 0; i < keys.length; i++) {
            indexOf.put(keys[i], i);
        }
        int n = parent.length;
        this.up = new int[n];
        this.upRate = new int[n];
        this.spent = new int[n];
        this.nodeRate = new int[n];
        this.nodeSpent = new int[n];
        this.parent = parent;
        this.edgeRateToParent = edgeRateToParent;
        // Until reroot runs, every node has no next hop and an unlimited edge.
        Arrays.fill(up, -1);
        Arrays.fill(upRate, Integer.MAX_VALUE);
        Arrays.fill(nodeRate, Integer.MAX_VALUE);
        if (nodeRates != null) {
            for (int i = 0; i < n && i < nodeRates.length; i++) {
                // Any value at or above Integer.MAX_VALUE means no cap; negatives clamp to 0,
                // which blocks the node entirely.
                nodeRate[i] = nodeRates[i] >= Integer.MAX_VALUE
                    ? Integer.MAX_VALUE
                    : Math.max(0, nodeRates[i]);
            }
        }
        boolean hasFeeds = feeds != null && !feeds.isEmpty();
        this.feedFrom = new int[hasFeeds ? n : 0][];
        this.feedRate = new int[hasFeeds ? n : 0][];
        this.feedSpent = new int[hasFeeds ? n : 0][];
        int total = 0;
        if (hasFeeds) {
            for (FeFeeds set : feeds) {
                Integer sink = indexOf.get(set.sink());
                // Feed sets naming an unknown sink, or holding no entries, are dropped.
                if (sink == null || set.count() == 0) continue;
                int kept = 0;
                int[] fromIdx = new int[set.count()];
                int[] rates = new int[set.count()];
                for (int i = 0; i < set.count(); i++) {
                    Integer source = indexOf.get(set.from()[i]);
                    // Unknown sources and self-feeds are skipped; kept compacts the survivors to
                    // the front of the buffers, which are then trimmed to that length.
                    if (source == null || source.intValue() == sink.intValue()) continue;
                    fromIdx[kept] = source;
                    rates[kept] = set.rate()[i] >= Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(0, set.rate()[i]);
                    kept++;
                }
                if (kept == 0) continue;
                feedFrom[sink] = Arrays.copyOf(fromIdx, kept);
                feedRate[sink] = Arrays.copyOf(rates, kept);
                feedSpent[sink] = new int[kept];
                total += kept;
            }
        }
        this.feedSpans = total;
        // The constructor never sets rootedOn, so a later rootOn on any known key rebuilds the
        // orientation.
        reroot(parent, edgeRateToParent, roots);
    }

    /**
     * Makes keyInTree the single root and clears all of this tick's spending, because charges
     * recorded along the old directions would not match the new paths. Unknown keys and the
     * current root are ignored.
     */
    public void rootOn(long keyInTree) {
        if (keyInTree == rootedOn) return;
        Integer index = indexOf.get(keyInTree);
        if (index == null) return;
        rootedOn = keyInTree;
        boolean[] root = new boolean[Math.max(1, parent.length)];
        root[index] = true;
        Arrays.fill(up, -1);
        Arrays.fill(upRate, Integer.MAX_VALUE);
        Arrays.fill(spent, 0);
        Arrays.fill(nodeSpent, 0);
        clearFeeds();
        reroot(parent, edgeRateToParent, root);
    }

    /**
     * True when any cap is finite: an original edge, a node or a feed. Unlike isEmpty, it reads
     * the tree as given, so edges of nodes the current rooting did not reach still count.
     */
    public boolean hasGradedEdges() {
        for (int i = 0; i < parent.length; i++) {
            if (parent[i] >= 0 && edgeRateToParent[i] < Integer.MAX_VALUE) return true;
            if (nodeRate[i] < Integer.MAX_VALUE) return true;
        }
        return hasGradedFeed();
    }

    private boolean hasGradedFeed() {
        if (feedSpans == 0) return false;
        for (int[] rates : feedRate) {
            if (rates == null) continue;
            for (int rate : rates) {
                if (rate < Integer.MAX_VALUE) return true;
            }
        }
        return false;
    }

    /**
     * Breadth-first search from every root over the tree taken as undirected. Each newly seen node
     * gets up pointing at the node it was reached from and upRate set to the cap of the connecting
     * edge, whichever way parent points. Example: parent = {-1, 0, 1} rooted at 2 gives up = {1,
     * 2, -1}, upRate[1] = edgeRateToParent[2] and upRate[0] = edgeRateToParent[1].
     */
    private void reroot(int[] parent, int[] edgeRateToParent, boolean[] root) {
        int n = parent.length;
        if (n == 0) return;
        // Child lists as linked lists: head[p] is the first child of p and next[c] is the sibling
        // after c.
        int[] head = new int[n];
        int[] next = new int[n];
        Arrays.fill(head, -1);
        for (int i = 0; i < n; i++) {
            if (parent[i] < 0) continue;
            next[i] = head[parent[i]];
            head[parent[i]] = i;
        }
        boolean[] seen = new boolean[n];
        reached = seen;
        int[] queue = new int[n];
        int tail = 0;
        for (int i = 0; i < n && i < root.length; i++) {
            if (!root[i]) continue;
            seen[i] = true;
            queue[tail++] = i;
        }
        for (int queueHead = 0; queueHead < tail; queueHead++) {
            int node = queue[queueHead];
            int p = parent[node];
            // Walking to the parent reverses that edge, so its cap is the current node's own
            // edgeRateToParent.
            if (p >= 0 && !seen[p]) {
                seen[p] = true;
                up[p] = node;
                upRate[p] = edgeRateToParent[node];
                queue[tail++] = p;
            }
            for (int child = head[node]; child >= 0; child = next[child]) {
                if (seen[child]) continue;
                seen[child] = true;
                up[child] = node;
                upRate[child] = edgeRateToParent[child];
                queue[tail++] = child;
            }
        }
    }

    /**
     * Sum charged this tick on every feed link from sourceKey into sinkKey; 0 for unknown keys, a
     * sink without feeds, or a tick other than the stored one. It does not call roll, so a query
     * for a new tick reads 0 instead of the old counters.
     */
    public int deliveredThrough(long sinkKey, long sourceKey, long now) {
        Integer sink = indexOf.get(sinkKey);
        Integer source = indexOf.get(sourceKey);
        if (sink == null || source == null || !isParallel(sink) || now != tick) return 0;
        int total = 0;
        for (int i = 0; i < feedFrom[sink].length; i++) {
            if (feedFrom[sink][i] != source) continue;
            total = FeRates.plus(total, feedSpent[sink][i]);
        }
        return total;
    }

    public int feedSpanCount() {
        return feedSpans;
    }

    /**
     * Copies each feed link that carried energy this tick into the three parallel arrays, stopping
     * silently once sinkKeys is full, and returns how many entries were written; sourceKeys and
     * amounts must be at least as long as sinkKeys.
     */
    public int movesInto(long now, long[] sinkKeys, long[] sourceKeys, int[] amounts) {
        if (feedSpans == 0 || now != tick) return 0;
        int used = 0;
        for (int sink = 0; sink < feedFrom.length; sink++) {
            if (feedFrom[sink] == null) continue;
            for (int feed = 0; feed < feedFrom[sink].length; feed++) {
                if (feedSpent[sink][feed] <= 0 || used >= sinkKeys.length) continue;
                sinkKeys[used] = keys[sink];
                sourceKeys[used] = keys[feedFrom[sink][feed]];
                amounts[used] = feedSpent[sink][feed];
                used++;
            }
        }
        return used;
    }

    /**
     * True when no node is capped, no feed is capped and the current rooting has no finite edge
     * cap; edges of unreached nodes are ignored because their up is -1.
     */
    public boolean isEmpty() {
        for (int i = 0; i < up.length; i++) {
            if (up[i] >= 0 && upRate[i] < Integer.MAX_VALUE) return false;
            if (nodeRate[i] < Integer.MAX_VALUE) return false;
        }
        return !hasGradedFeed();
    }

    /**
     * Largest amount the node could still take this tick: the smallest leftover among capped nodes
     * and edges on its path to the root, with unknown keys unlimited. Example: caps 100 and 40 on
     * the path, each with 30 spent, leave min(70, 10) = 10.
     */
    public int remaining(long keyInTree, long now) {
        Integer index = indexOf.get(keyInTree);
        if (index == null) return Integer.MAX_VALUE;
        roll(now);
        if (isParallel(index)) return parallelRoom(index);
        int remaining = Integer.MAX_VALUE;
        // hops allows at most one pass over all nodes, so a cycle in up cannot loop forever.
        for (int node = index, hops = 0; node >= 0 && hops <= up.length; node = up[node], hops++) {
            if (nodeRate[node] < Integer.MAX_VALUE) {
                remaining = Math.min(remaining, Math.max(0, nodeRate[node] - nodeSpent[node]));
                if (remaining == 0) return 0;
            }
            if (up[node] >= 0 && upRate[node] < Integer.MAX_VALUE) {
                remaining = Math.min(remaining, Math.max(0, upRate[node] - spent[node]));
                if (remaining == 0) return 0;
            }
        }
        return remaining;
    }

    /**
     * Charges amount to every capped node and edge on the path to the root after rolling to the
     * tick; non-positive amounts and unknown keys do nothing, and sinks with feeds are split by
     * spendParallel.
     */
    public void spend(long keyInTree, int amount, long now) {
        if (amount <= 0) return;
        Integer index = indexOf.get(keyInTree);
        if (index == null) return;
        roll(now);
        if (isParallel(index)) {
            spendParallel(index, amount);
            return;
        }
        for (int node = index, hops = 0; node >= 0 && hops <= up.length; node = up[node], hops++) {
            if (nodeRate[node] < Integer.MAX_VALUE) nodeSpent[node] = FeRates.plus(nodeSpent[node], amount);
            if (up[node] >= 0 && upRate[node] < Integer.MAX_VALUE) {
                spent[node] = FeRates.plus(spent[node], amount);
            }
        }
    }

    private boolean isParallel(int sink) {
        return sink < feedFrom.length && feedFrom[sink] != null;
    }

    /**
     * Room for a sink with feeds: its tree path and each reached feed source add what their own
     * paths can still carry, capped by the sink's own node room. Claims share one scratch round so
     * a node crossed by several paths is counted once: tree room 100 and feed room 80 both
     * crossing a node with 150 left give 100 + 50 = 150.
     */
    private int parallelRoom(int sink) {
        int own = nodeRate[sink] >= Integer.MAX_VALUE
            ? Integer.MAX_VALUE
            : Math.max(0, nodeRate[sink] - nodeSpent[sink]);
        if (own == 0) return 0;
        // An unreached sink or a root has no path to share, so only its own cap applies.
        if (sink >= reached.length || !reached[sink] || up[sink] < 0) return own;
        beginScratch();
        // A long sum keeps the added grants from overflowing int.
        long sum = claim(edgeRoom(sink), up[sink]);
        // An unlimited path makes the total unlimited, so the sink's own cap alone decides.
        if (sum >= Integer.MAX_VALUE) return own;
        for (int i = 0; i < feedFrom[sink].length; i++) {
            int source = feedFrom[sink][i];
            if (source >= reached.length || !reached[source]) continue;
            int rest = feedRate[sink][i] >= Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(0, feedRate[sink][i] - feedSpent[sink][i]);
            int granted = claim(rest, source);
            if (granted >= Integer.MAX_VALUE) return own;
            sum += granted;
        }
        return (int) Math.min(own, Math.min(sum, Integer.MAX_VALUE));
    }

    private int edgeRoom(int sink) {
        return upRate[sink] >= Integer.MAX_VALUE
            ? Integer.MAX_VALUE
            : Math.max(0, upRate[sink] - spent[sink]);
    }

    /**
     * Grants up to want along the path from start, lowered by each capped node's and edge's
     * leftover minus what earlier claims in this round already took, then records the grant in
     * scratch for later claims. Zero or unlimited grants return without recording.
     */
    private int claim(int want, int start) {
        int granted = want;
        for (int node = start, hops = 0; node >= 0 && hops <= up.length && granted > 0; node = up[node], hops++) {
            if (nodeRate[node] < Integer.MAX_VALUE) {
                granted = Math.min(granted, Math.max(0, nodeRate[node] - nodeSpent[node] - scratch(scratchNode, scratchNodeGen, node)));
            }
            if (up[node] >= 0 && upRate[node] < Integer.MAX_VALUE) {
                granted = Math.min(granted, Math.max(0, upRate[node] - spent[node] - scratch(scratchEdge, scratchEdgeGen, node)));
            }
        }
        if (granted <= 0 || granted >= Integer.MAX_VALUE) return Math.max(0, granted);
        for (int node = start, hops = 0; node >= 0 && hops <= up.length; node = up[node], hops++) {
            if (nodeRate[node] < Integer.MAX_VALUE) addScratch(scratchNode, scratchNodeGen, node, granted);
            if (up[node] >= 0 && upRate[node] < Integer.MAX_VALUE) addScratch(scratchEdge, scratchEdgeGen, node, granted);
        }
        return granted;
    }

    /**
     * Starts a new claim round: arrays are allocated on first use, and before the counter would
     * overflow all stamps are reset so stale values cannot match the new round.
     */
    private void beginScratch() {
        if (scratchEdge == null) {
            int n = up.length;
            scratchEdge = new int[n];
            scratchNode = new int[n];
            scratchEdgeGen = new int[n];
            scratchNodeGen = new int[n];
            scratchGen = 0;
        }
        if (scratchGen == Integer.MAX_VALUE) {
            Arrays.fill(scratchEdgeGen, 0);
            Arrays.fill(scratchNodeGen, 0);
            scratchGen = 0;
        }
        scratchGen++;
    }

    /**
     * A value counts only when stamped with the current round; otherwise it is stale and read as
     * 0.
     */
    private int scratch(int[] values, int[] gens, int node) {
        return gens[node] == scratchGen ? values[node] : 0;
    }

    private void addScratch(int[] values, int[] gens, int node, int amount) {
        if (gens[node] != scratchGen) {
            gens[node] = scratchGen;
            values[node] = 0;
        }
        values[node] = FeRates.plus(values[node], amount);
    }

    /**
     * Charges a sink with feeds: its own node cap always, then its tree path up to that path's
     * room, then each reached feed source in order up to the link's and the source path's room.
     * Whatever is left goes to the tree path even past its room, so the whole amount is always
     * recorded. Example: amount 120, tree room 50 and one feed room 40 give a tree charge of 50 +
     * 30 = 80 and a feed charge of 40.
     */
    private void spendParallel(int sink, int amount) {
        if (nodeRate[sink] < Integer.MAX_VALUE) {
            nodeSpent[sink] = FeRates.plus(nodeSpent[sink], amount);
        }
        // An unreached sink or a root has no path, so only the node charge above applies.
        if (sink >= reached.length || !reached[sink] || up[sink] < 0) return;
        int amountLeft = amount;
        int treePush = Math.min(edgeRoom(sink), pathRoom(up[sink]));
        int tree = take(amountLeft, treePush);
        bookTree(sink, tree);
        amountLeft -= tree;
        for (int i = 0; i < feedFrom[sink].length && amountLeft > 0; i++) {
            int source = feedFrom[sink][i];
            if (source >= reached.length || !reached[source]) continue;
            int pull = Math.min(
                feedRate[sink][i] >= Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(0, feedRate[sink][i] - feedSpent[sink][i]),
                pathRoom(source)
            );
            int moved = take(amountLeft, pull);
            if (moved <= 0) continue;
            feedSpent[sink][i] = FeRates.plus(feedSpent[sink][i], moved);
            bookPath(source, moved);
            amountLeft -= moved;
        }
        if (amountLeft <= 0) return;
        bookTree(sink, amountLeft);
    }

    /**
     * Unlimited room passes the whole amount; otherwise the smaller of the two, never below 0.
     */
    private static int take(int amount, int room) {
        return room >= Integer.MAX_VALUE ? amount : Math.max(0, Math.min(amount, room));
    }

    /**
     * Charges the sink's own edge and then everything above it; for a root up[sink] is -1, so
     * bookPath does nothing.
     */
    private void bookTree(int sink, int amount) {
        if (amount <= 0) return;
        if (upRate[sink] < Integer.MAX_VALUE) spent[sink] = FeRates.plus(spent[sink], amount);
        bookPath(up[sink], amount);
    }

    /**
     * The same walk as remaining, from any index, without feeds or scratch claims.
     */
    private int pathRoom(int start) {
        int room = Integer.MAX_VALUE;
        for (int node = start, hops = 0; node >= 0 && hops <= up.length; node = up[node], hops++) {
            if (nodeRate[node] < Integer.MAX_VALUE) {
                room = Math.min(room, Math.max(0, nodeRate[node] - nodeSpent[node]));
            }
            if (up[node] >= 0 && upRate[node] < Integer.MAX_VALUE) {
                room = Math.min(room, Math.max(0, upRate[node] - spent[node]));
            }
        }
        return room;
    }

    private void bookPath(int start, int amount) {
        for (int node = start, hops = 0; node >= 0 && hops <= up.length; node = up[node], hops++) {
            if (nodeRate[node] < Integer.MAX_VALUE) nodeSpent[node] = FeRates.plus(nodeSpent[node], amount);
            if (up[node] >= 0 && upRate[node] < Integer.MAX_VALUE) {
                spent[node] = FeRates.plus(spent[node], amount);
            }
        }
    }

    private void clearFeeds() {
        if (feedSpans == 0) return;
        for (int[] spentForSink : feedSpent) {
            if (spentForSink != null) Arrays.fill(spentForSink, 0);
        }
    }

    /**
     * Zeroes every counter the first time a different tick is seen, so caps apply per tick; any
     * change counts, including a smaller value.
     */
    private void roll(long now) {
        if (now == tick) return;
        tick = now;
        Arrays.fill(spent, 0);
        Arrays.fill(nodeSpent, 0);
        clearFeeds();
    }

    /**
     * Energy storage wrapper that lets inner receive at most what the budget leaves for nodeKey at
     * the clock's current tick; extraction and queries pass straight through.
     */
    public record Throttled(IEnergyStorage inner, FePathBudget budget, long nodeKey, LongSupplier clock)
        implements IEnergyStorage {

        public static Throttled of(IEnergyStorage inner, FePathBudget budget, long nodeKey, Level level) {
            // The clock reads the level's game time on every call.
            return new Throttled(inner, budget, nodeKey, level::getGameTime);
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            long moment = clock.getAsLong();
            int can = Math.min(maxReceive, budget.remaining(nodeKey, moment));
            if (can <= 0) return 0;
            int accepted = inner.receiveEnergy(can, simulate);
            // Only a real transfer is charged, and only by what inner actually accepted, so
            // simulations leave the budget unchanged.
            if (!simulate) budget.spend(nodeKey, accepted, moment);
            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return inner.extractEnergy(maxExtract, simulate);
        }

        @Override
        public int getEnergyStored() {
            return inner.getEnergyStored();
        }

        @Override
        public int getMaxEnergyStored() {
            return inner.getMaxEnergyStored();
        }

        @Override
        public boolean canExtract() {
            return inner.canExtract();
        }

        @Override
        public boolean canReceive() {
            return inner.canReceive();
        }
    }
}
