/*
 * Turns each new report and optional detail view into a ranked list of open jobs, and remembers
 * the jobs that have vanished since the previous call. update is the only mutator: it gathers
 * demands into a pool, ranks them by urgency and then kind, gives each key a sticky number from
 * numbers and next, and moves vanished jobs into done. jobs() and done(now) only read the result.
 * DONE entries age from the now passed to update, so both calls must use the same clock.
 */
package com.alsator.battle.console;

import com.alsator.battle.core.BattleReport;
import com.alsator.battle.core.GunState;
import com.alsator.battle.core.HeaderStatus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The action-centred board: what needs doing, built from the cached report
 * and detail view and kept in ranked order.
 *
 * <p>Each job carries a key derived from what it is about (a gun id, a place
 * id), so its number survives re-ranking. The next {@link #update} diffs
 * against the last and turns each vanished job into a short-lived DONE entry.
 */
public final class JobBoard {

    /**
     * GUN and LOAD jobs are ranked together as one group.
     */
    public enum Kind { FIRE, GUN, LOAD, PLACE }

    /**
     * Urgency values double as sort ranks, and lower values are listed first. The ranking loop
     * walks from RED to WAIT, so these values must stay contiguous and ascending.
     */
    public static final int RED = 0;
    public static final int AMBER = 1;
    public static final int WAIT = 2;

    public record Job(String key, Kind kind, int number, int urgency,
                      String place, int gunId, int state, int placeId,
                      int count, int anchor) {}

    public record Done(String key, Kind kind, int number, String place, int gunId,
                       long at) {}

    /**
     * A DONE entry is shown for this many ticks after the update that closed it. done(now) returns
     * at most MAX_DONE such entries.
     */
    public static final long DONE_TICKS = 1200L;
    public static final int MAX_DONE = 3;

    // Each job key keeps its number until its job is gone.
    private final Map<String, Integer> numbers = new HashMap<>();
    /**
     * Holds the current jobs by key in ranked order, because update refills this map from the
     * ranked list.
     */
    private final Map<String, Job> open = new LinkedHashMap<>();
    /**
     * Holds closed jobs oldest first; update trims it to the newest 16.
     */
    private final List<Done> done = new ArrayList<>();
    /**
     * The next number to hand out. It resets to 1 when the ship changes or the board empties.
     */
    private int next = 1;
    @Nullable private String ship;   // the ship the board was kept for

    /**
     * Returns a copy, so callers cannot change the board.
     */
    public List<Job> jobs() { return List.copyOf(open.values()); }

    public List<Done> done(long nowTicks) {
        List<Done> out = new ArrayList<>();
        // Walks from the newest entry and skips expired ones. With DONE_TICKS 1200, an entry
        // stamped 500 is still returned at now 1700 but not at 1701.
        for (int i = done.size() - 1; i >= 0 && out.size() < MAX_DONE; i--) {
            Done d = done.get(i);
            if (nowTicks - d.at() <= DONE_TICKS) out.add(d);
        }
        return out;
    }

    /**
     * Call this once per new report. now stamps every DONE entry this call creates.
     */
    public void update(BattleReport r, @Nullable DetailView view, long now) {
        // A report for another ship starts the board over.
        if (ship == null || !ship.equals(r.key())) {
            ship = r.key();
            numbers.clear();
            open.clear();
            done.clear();
            next = 1;
        }
        // The detail view is used only if it belongs to the same ship as the report; a view for
        // another ship is treated as absent.
        boolean place = view != null && view.key().equals(r.key());

        // Collect every demand into one pool first, then rank it.
        List<Job> want = new ArrayList<>();
        if (!r.firePlace().isEmpty()) {
            // Without a matching view, the fire job has count 0 and anchor -1. With one, the count
            // is the number of burning positions and the anchor is the first of them.
            int n = place ? view.burning().length : 0;
            int anchor = place && view.burning().length > 0 ? view.burning()[0] : -1;
            want.add(new Job("fire", Kind.FIRE, 0, RED, r.firePlace(), -1, -1, -1, n, anchor));
        }
        if (r.powered()) {
            // Guns in id order.
            List<BattleReport.GunLine> sorted = new ArrayList<>(r.guns());
            sorted.sort(Comparator.comparingInt(BattleReport.GunLine::id));
            for (BattleReport.GunLine g : sorted) {
                GunState s = g.gunState();
                // HOLD and NO_POWER are not jobs for the crew.
                if (s == GunState.HOLD || s == GunState.NO_POWER) continue;
                // A red-lamp gun becomes a GUN job that stores its state ordinal. EMPTY is left to
                // the LOAD check below, so that state is not listed twice.
                if (s.lamp() == HeaderStatus.Lamp.RED && s != GunState.EMPTY)
                    want.add(new Job("gun:" + g.id(), Kind.GUN, 0, RED, "", g.id(), s.ordinal(), -1, 0, -1));
                // An empty gun, or an idle one with nothing loaded, needs loading.
                if (s == GunState.EMPTY || (g.load() == 0 && s == GunState.IDLE))
                    want.add(new Job("load:" + g.id(), Kind.LOAD, 0, RED, "", g.id(), -1, -1, 0, -1));
            }
        } else {
            // Without power the gun jobs are carried over unchanged.
            for (Job j : open.values()) if (j.kind() == Kind.GUN || j.kind() == Kind.LOAD) want.add(j);
        }
        if (place) {
            // Places ranked by urgency, then by size (largest first), then by id.
            List<Job> rooms = new ArrayList<>();
            for (DetailView.Place p : view.places()) {
                char area = p.name().isEmpty() ? ' ' : p.name().charAt(0);
                // The first letter of the place name sets the urgency: P or G gives RED, and
                // anything else, including an empty name, gives AMBER. Kind 1, or the place that
                // is already burning, drops to WAIT.
                int urgency = (area == 'P' || area == 'G') ? RED : AMBER;
                if (p.kind() == 1) urgency = WAIT;
                // The burning place is already covered by the fire job.
                if (!r.firePlace().isEmpty() && p.name().equals(r.firePlace()))
                    urgency = WAIT;
                rooms.add(new Job("place:" + p.id(), Kind.PLACE, 0, urgency,
                        p.name(), -1, -1, p.id(), p.size(), p.anchor()));
            }
            // Within one urgency, larger places come first. At AMBER, sizes 5 and 9 are ordered 9
            // then 5, and equal sizes fall back to the lower place id.
            rooms.sort(Comparator.comparingInt(Job::urgency)
                    .thenComparing(Comparator.comparingInt(Job::count).reversed())
                    .thenComparingInt(Job::placeId));
            want.addAll(rooms);
        } else {
            // Without a detail view the place jobs are carried over unchanged.
            for (Job j : open.values()) if (j.kind() == Kind.PLACE) want.add(j);
        }

        // Rank the pool: urgency first, then kind (fire, guns, places).
        List<Job> ranked = new ArrayList<>(want.size());
        // This is a stable bucketing. Within each urgency it takes fire, then gun and load jobs,
        // then places, each in their order in want. The gun id order and the room sort above are
        // therefore kept.
        for (int u = RED; u <= WAIT; u++) {
            for (Job j : want) if (j.urgency() == u && j.kind() == Kind.FIRE) ranked.add(j);
            for (Job j : want) if (j.urgency() == u
                    && (j.kind() == Kind.GUN || j.kind() == Kind.LOAD)) ranked.add(j);
            for (Job j : want) if (j.urgency() == u && j.kind() == Kind.PLACE) ranked.add(j);
        }

        // A known job keeps its number, a new one takes the next number,
        // a vanished one becomes a DONE entry.
        Map<String, Job> kept = new LinkedHashMap<>();
        for (Job j : ranked) {
            // computeIfAbsent consumes next only for unseen keys, so numbers follow first
            // appearance in ranked order. On a fresh board, a fire job and two gun jobs get 1, 2
            // and 3. New jobs were built with number 0 and are rebuilt here with their stored
            // number.
            int n = numbers.computeIfAbsent(j.key(), k -> next++);
            kept.put(j.key(), new Job(j.key(), j.kind(), n, j.urgency(), j.place(), j.gunId(), j.state(), j.placeId(), j.count(), j.anchor()));
        }
        for (Job j : open.values()) {
            if (kept.containsKey(j.key())) continue;
            // The number is released, so the same key gets a fresh number if it reappears later.
            numbers.remove(j.key());
            // A gun job whose gun is gone or on HOLD is not counted as done.
            if (j.kind() == Kind.GUN || j.kind() == Kind.LOAD) {
                BattleReport.GunLine g = gun(r, j.gunId());
                // The gun is looked up in the new report. A missing gun, or one on HOLD, closes
                // the job silently without a DONE entry.
                if (g == null || g.gunState() == GunState.HOLD) continue;
            }
            done.add(new Done(j.key(), j.kind(), j.number(), j.place(), j.gunId(), now));
        }
        while (done.size() > 16) done.remove(0);
        open.clear();
        open.putAll(kept);
        // Numbering restarts only when nothing is open. While any job stays open, numbers keep
        // climbing as other jobs close.
        if (open.isEmpty()) { numbers.clear(); next = 1; }
    }

    /**
     * Searches the report's guns by id and returns null if none matches.
     */
    @Nullable private static BattleReport.GunLine gun(BattleReport r, int id) {
        for (BattleReport.GunLine g : r.guns()) if (g.id() == id) return g;
        return null;
    }
}
