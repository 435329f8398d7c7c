/*
 * Caches a client-side RailMap built from the filtered rail snapshot and decides on each call
 * whether to rebuild it or refresh it in place. get reads the raw network, applies the current
 * filter, and compares the roster signature and the filter revision with the values saved at the
 * last build; a change in either forces a full build. The cache lives in static fields shared by
 * every caller, and clear resets them. lineNamed then picks which line a view opens on.
 */
package com.alsator.train.map;

import com.alsator.train.smart.ClientRailNetwork;
import com.alsator.train.smart.RailFilter;
import com.alsator.train.smart.RailSnapshot;

import java.util.List;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side graph builder. Rebuilds the {@link RailMap} whenever the
 * roster OR the active {@link RailFilter} changes, and otherwise refreshes
 * the existing map in place.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientRailMap {
    private ClientRailMap() {
    }

    private static RailMap map = RailMap.flat(RailSnapshot.EMPTY);
    /**
     * MIN_VALUE and -1 act as markers that should not match a real signature or revision, so the
     * first get after start-up or clear rebuilds.
     */
    private static int signature = Integer.MIN_VALUE;
    private static int filterRevision = -1;

    public static RailMap get() {
        RailSnapshot raw = ClientRailNetwork.get();
        RailSnapshot snapshot = RailFilter.get().apply(raw);
        int sig = RailMap.rosterSignature(snapshot);
        int rev = RailFilter.get().revision();
        if (sig != signature || rev != filterRevision) {
            signature = sig;
            filterRevision = rev;
            map = RailMap.build(snapshot, List.of(), true, Set.of());
        } else {
            // Same roster and same filter revision: the existing structure is kept and only
            // updated from the new snapshot.
            map.refresh(snapshot);
        }
        return map;
    }

    /**
     * {@link #get()} plus a history sample.
     */
    public static RailMap sampled() {
        RailMap map = get();
        // The history sample uses the map's own snapshot, which is the filtered one.
        RailHistory.sample(map.snapshot(), map);
        return map;
    }

    /**
     * The line to show when a view is opened: the first one whose label equals
     * {@code hint} (ignoring case), otherwise the line scoring highest by
     * trains, then nodes — lines with fewer than two nodes are skipped.
     */
    public static int lineNamed(RailMap map, String hint) {
        if (map == null || map.lines().isEmpty()) return -1;
        if (hint != null && !hint.isEmpty()) {
            for (int i = 0; i < map.lines().size(); i++) {
                if (map.lines().get(i).label(map).equalsIgnoreCase(hint)) return i;
            }
        }
        int best = -1, bestScore = -1;
        for (int i = 0; i < map.lines().size(); i++) {
            RailMap.Line line = map.lines().get(i);
            if (line.nodes.size() < 2) continue; // a segment, not a route
            // Trains dominate the score: one train on 3 nodes scores 103 and beats an empty line
            // of 50 nodes. Strict > keeps the earliest line when scores tie.
            int score = line.trains.size() * 100 + line.nodes.size();
            if (score > bestScore) {
                bestScore = score;
                best = i;
            }
        }
        // Stays -1 when no name matches and every line has fewer than two nodes.
        return best;
    }

    /**
     * Drops the cached graph so the next {@link #get()} rebuilds from scratch.
     */
    public static void clear() {
        map = RailMap.flat(RailSnapshot.EMPTY);
        signature = Integer.MIN_VALUE;
        filterRevision = -1;
    }
}
