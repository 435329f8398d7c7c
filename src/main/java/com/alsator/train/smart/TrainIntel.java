/*
 * Turns one rail-network snapshot into the text, numbers and screen positions that a departure
 * board, an alert list, a summary and a map overlay show, through static functions that share no
 * state. Each train's stop list is put into canonical order so that lines() can group trains by
 * route, and summarise() reuses that grouping. Board rows are built by collect() from the
 * snapshot's arrivals and filled in from the matching train state, then ordered by sortBoard().
 * Signal holds between trains form a graph with at most one edge per train, which stalls() walks
 * to find circular waits and chains led by a faulty train. alerts() reports those stalls first, so
 * its per-train signal checks can skip trains that a stall already covers.
 */
package com.alsator.train.smart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Everything the overlay and the board know how to compute, as pure functions.
 *
 * <p>This is deliberately the part that knows nothing about Create. It turns a
 * {@code RailSnapshot} into colours, lines, ETAs, board rows, alerts and map
 * coordinates. No class in here imports Create or Minecraft rendering, so every
 * method can be driven from a unit test with hand-built data.
 */
public final class TrainIntel {

    /**
     * Every member is static, so the private constructor stops anyone making an instance.
     */
    private TrainIntel() {}

    /** Create moves at 20 ticks per second. Every conversion uses this. */
    public static final float TICKS_PER_SECOND = 20f;

    /** Unit label shown after speeds. */
    public static final String SPEED_UNIT = "b/s";

    // ===== time and speed =====

    /** "3m 12s", "due", "no route", "--". */
    public static String eta(int ticks) {
        // -2 is the only negative value with its own wording; any other negative, such as -1,
        // means there is no estimate and shows "--".
        if (ticks == -2) return "no route";
        if (ticks < 0) return "--";
        // Anything under 200 ticks, which is 10 seconds at 20 ticks per second, reads "due"
        // instead of a countdown. For example, 3840 ticks is 192 seconds and reads "3m 12s".
        if (ticks < 4 * 50) return "due";
        return duration(ticks / TICKS_PER_SECOND);
    }

    /** "12s", "3m 12s", "1h 05m". */
    public static String duration(float seconds) {
        if (seconds < 0) return "--";
        // Under a minute the seconds are rounded to a whole number, so 12.4 gives "12s".
        if (Math.round(seconds) < 60) return Math.round(seconds) + "s";
        int total = Math.round(seconds);
        int m = total / 60;
        // The seconds are rounded first, then split into minutes and zero-padded leftover seconds:
        // 192 seconds gives m = 3 and "3m 12s", and 119.95 gives "2m 00s". Locale.ROOT keeps the
        // digits plain ASCII in any player locale.
        if (m < 60) return String.format(Locale.ROOT, "%dm %02ds", m, total - m * 60);
        // From an hour upwards the seconds are dropped: 3900 seconds gives m = 65, printed as "1h
        // 05m".
        return String.format(Locale.ROOT, "%dh %02dm", m / 60, m % 60);
    }

    /** "420 m", "1.4 km". */
    public static String distance(double metres) {
        if (metres < 0) return "--";
        // Below a kilometre the value is rounded to whole metres. From 1000 up it switches to
        // kilometres with one decimal, so 1420 gives "1.4 km".
        if (metres < 1000) return Math.round(metres) + " m";
        return String.format(Locale.ROOT, "%.1f km", metres / 1000.0);
    }

    /** "12.4", "0". One decimal under 10 so crawling speeds stay readable. */
    public static String speed(float metresPerSecond) {
        // The sign is dropped, so a train running backwards shows the same figure as one running
        // forwards.
        float a = Math.abs(metresPerSecond);
        // Anything under 0.05 would otherwise print as "0.0", so it shows as a bare "0".
        if (a < .05f) return "0";
        // For example, 3.46 prints as "3.5", while 12.4 is rounded to the whole number "12".
        return a < 10 ? String.format(Locale.ROOT, "%.1f", a) : String.valueOf(Math.round(a));
    }

    // ===== lines: trains grouped by identical stop list =====

    /** A group of trains that share one route. */
    public static final class Line {
        /**
         * The canonical route string shared by every train in the line. It is the empty string for
         * trains that have no stops.
         */
        public final String key;
        public final List<String> stops = new ArrayList<>();
        public final List<UUID> trains = new ArrayList<>();
        /**
         * This line's position in the key-sorted list from lines(), used to pick its colour. Only
         * lines() sets it.
         */
        public int colorIndex;
        public String title = "";

        Line(String key) { this.key = key; }

        public String label() {
            // A schedule title, when any member train had one, takes priority over a name built
            // from the stops.
            if (!title.isEmpty()) return title;
            if (stops.isEmpty()) return "Unscheduled";
            if (stops.size() == 1) return stops.get(0);
            // The stops are in canonical order, so the two ends named come from the smallest
            // rotation, not necessarily from where any train starts.
            return stops.get(0) + " to " + stops.get(stops.size() - 1);
        }
    }

    /** Group trains by the stations they call at, ignoring rotation and direction. */
    public static List<Line> lines(RailSnapshot s) {
        // The map keeps insertion order, so the first train seen on a route supplies its stops and
        // is first in its trains list.
        Map<String, Line> byKey = new LinkedHashMap<>();
        for (RailSnapshot.TrainState t : s.trains()) {
            String key = routeKey(t);
            Line l = byKey.computeIfAbsent(key, Line::new);
            // Only the first train on a route fills in the stops; later trains on the same key
            // have the same canonical stops anyway.
            if (l.stops.isEmpty()) l.stops.addAll(canonicalOrder(t.stops));
            // The first non-empty schedule title among the members becomes the line's title, and
            // later ones are ignored.
            if (l.title.isEmpty() && !t.scheduleTitle.isEmpty()) l.title = t.scheduleTitle;
            l.trains.add(t.id);
        }
        List<Line> out = new ArrayList<>(byKey.values());
        // Sorting by key makes colour indices independent of the order the trains arrive in.
        // Trains with no stops have the key "" and so always get index 0. Adding a route whose key
        // sorts earlier shifts the colour of every later line.
        out.sort(Comparator.comparing(l -> l.key));
        for (int i = 0; i < out.size(); i++) out.get(i).colorIndex = i;
        return out;
    }

    static String routeKey(RailSnapshot.TrainState t) {
        // All unscheduled trains share the empty key and so collapse into one "Unscheduled" line.
        if (t.stops.isEmpty()) return "";
        return canonicalRoute(t.stops);
    }

    /** Stable identity of a journey: the same stops in any rotation, either way round. */
    public static String canonicalRoute(List<String> stops) {
        // The stops are joined with "|", so two journeys give equal keys exactly when their
        // canonical orders match element for element.
        return String.join("|", canonicalOrder(stops));
    }

    /**
     * Order a journey so that any rotation and either direction give the same result.
     * Smallest rotation over both directions; for two or fewer stations the direction
     * is irrelevant and sorting gives a stable order instead.
     */
    public static List<String> canonicalOrder(List<String> stops) {
        if (stops == null || stops.isEmpty()) return List.of();
        // With one or two stops, sorting gives the same result for every rotation and reversal,
        // without the full search below.
        if (stops.size() < 3) {
            ArrayList<String> a = new ArrayList<>(stops);
            Collections.sort(a);
            return a;
        }
        ArrayList<String> best = null;
        // Tries all n rotations in both directions and keeps the lexicographically smallest. For
        // [B, C, A], forwards gives BCA, CAB and ABC, and reversed gives ACB, CBA and BAC, so ABC
        // is chosen. The cost grows with the square of the stop count.
        for (int dir = 0; dir < 2; dir++) {
            List<String> d = new ArrayList<>(stops);
            if (dir == 1) Collections.reverse(d);
            for (int r = 0; r < d.size(); r++) {
                ArrayList<String> rot = new ArrayList<>(d.size());
                for (int i = 0; i < d.size(); i++) rot.add(d.get((r + i) % d.size()));
                // On a tie the earlier candidate stays, so routes with repeated station names
                // still give one fixed result.
                if (best == null || less(rot, best)) best = rot;
            }
        }
        return best;
    }

    /**
     * Compares element by element with String.compareTo, which is case-sensitive. The final length
     * test only decides when one list is a prefix of the other, which cannot happen between
     * rotations of the same list.
     */
    private static boolean less(List<String> a, List<String> b) {
        for (int i = 0; i < a.size() && i < b.size(); i++) {
            int c = a.get(i).compareTo(b.get(i));
            if (c != 0) return c < 0;
        }
        return a.size() < b.size();
    }

    /** The line a train belongs to, or null when it is in none. */
    public static Line lineOf(List<Line> lines, UUID trainId) {
        // A linear scan over every line's train list, in which the first line holding the id wins.
        for (Line l : lines) if (l.trains.contains(trainId)) return l;
        return null;
    }

    // ===== the departure board =====

    /** One row of the board: a single train at a single station. */
    public static final class BoardRow {
        /**
         * Copied from the arrival; the multi-station board merges rows on it.
         */
        public UUID trainId;
        /** Short name, what you read on the platform board. */
        public String train = "";
        public String scheduleTitle = "";
        /**
         * Ticks until arrival, copied from the arrival. Negative values mean unknown and sort
         * last.
         */
        public int ticks;
        /** True when the train is already at this station. */
        public boolean present;
        /** True when this is the very next train to move through here. */
        public boolean imminent;
        /** Why it is not moving, empty when it is. */
        public String blockedBy = "";
        /**
         * The last stop in {@link #callingAt}, or this station when the train
         * terminates here. Empty when its route is unknown.
         */
        public String destination = "";
        /** Up to six stations it calls at after this one, in running order. */
        public final List<String> callingAt = new ArrayList<>();
        /** True when {@link #callingAt} is empty: this train stops here for good. */
        public boolean terminates;
        /** Platform name, empty when unset. */
        public String platform = "";
        /** The Create station this row is for, which is not always {@link #destination}. */
        public String station = "";
        /** Seconds behind schedule, NaN when unknown. */
        public float lateBy = Float.NaN;
        /** Why it is not moving, in words, or why its schedule is idle. */
        public String cause = "";
        public Severity causeSeverity = Severity.INFO;

        /**
         * Metres per second from the train state, while maxSpeed is the state's per-tick top speed
         * made positive and multiplied by 20. Both stay 0 when the train is missing from the
         * snapshot.
         */
        public float speed;
        public float maxSpeed;
        public int carriages;
        public float length;
        /**
         * Stays -1 when no train state was found, because no colour gets copied.
         */
        public int mapColor = -1;
        /** 0 to 1, of the leg it is currently on. */
        public float progress;
        public boolean manual;

        public String eta() {
            // Presence outranks everything else, so a train standing at the platform reads "here"
            // even when it is also blocked.
            if (present) return "here";
            // Blocked except at a signal: a missing path has no moment to give.
            if (!blockedBy.isEmpty()) return "held";
            return TrainIntel.eta(ticks);
        }
    }

    /** Every train whose route takes it through {@code station}, soonest first. */
    public static List<BoardRow> board(RailSnapshot s, RailSnapshot.Station station, int limit) {
        List<BoardRow> rows = new ArrayList<>();
        // A null station gives an empty list instead of throwing.
        if (station == null) return rows;
        collect(s, station, rows);
        sortBoard(rows);
        // Trimming happens after sorting, so the limit keeps the soonest rows. When trimmed, the
        // result is a subList view over the working list.
        return rows.size() > limit ? rows.subList(0, limit) : rows;
    }

    /**
     * One departure board for a terminal: every train through any of the given
     * stations, soonest first, each train named once at its soonest stop.
     */
    public static List<BoardRow> board(RailSnapshot s, List<RailSnapshot.Station> stops, int limit) {
        List<BoardRow> rows = new ArrayList<>();
        if (stops == null || stops.isEmpty()) return rows;
        // Each station is collected on its own, so a train through two of them gets one row per
        // station before duplicates are removed.
        for (RailSnapshot.Station st : stops) collect(s, st, rows);
        sortBoard(rows);
        // Keep the soonest row per train: sorted, so the first occurrence is it.
        List<BoardRow> out = new ArrayList<>(rows.size());
        Set<UUID> seen = new HashSet<>();
        for (BoardRow r : rows) {
            // Set.add returns false for a repeat, so only a train's first row, which after sorting
            // is its soonest, gets through. Rows without a train id are never merged.
            if (r.trainId == null || seen.add(r.trainId)) out.add(r);
            // The limit is checked after each row is added, so the loop stops as soon as enough
            // rows are kept.
            if (out.size() >= limit) break;
        }
        return out;
    }

    /**
     * The stations a departure query means, most urgent first: a station holding
     * a train outranks one with a train only coming, and name breaks a tie. A
     * query is {@code ;} or {@code ,} separated, so one board serves the several
     * platforms of a terminal.
     */
    public static List<RailSnapshot.Station> stationsMatching(RailSnapshot s, String query) {
        List<RailSnapshot.Station> out = new ArrayList<>();
        // A null snapshot, a null query or a blank query all give no stations.
        if (s == null || query == null || query.isBlank()) return out;
        Set<UUID> seen = new HashSet<>();
        // Splitting on either separator lets "Central; Central East, Docks" name three fragments.
        // Empty fragments from doubled separators are skipped.
        for (String part : query.split("[,;]")) {
            String f = part.trim();
            if (f.isEmpty()) continue;
            for (RailSnapshot.Station st : s.stations()) {
                // seen holds station ids, so a station matched by two fragments is listed once, in
                // the place where it first matched.
                if (RailSnapshot.matches(f, st.name) && seen.add(st.id)) out.add(st);
            }
        }
        // Ranks a station 0 with a present train, 1 with an imminent train and 2 otherwise. Ties
        // compare lower-cased names, so capital letters do not split the order.
        out.sort(Comparator.comparingInt((RailSnapshot.Station st) ->
                    st.presentTrain != null ? 0 : st.imminentTrain != null ? 1 : 2)
                .thenComparing(st -> st.name.toLowerCase(Locale.ROOT)));
        return out;
    }

    private static void collect(RailSnapshot s, RailSnapshot.Station station, List<BoardRow> rows) {
        // Every arrival in the snapshot is scanned for each station, so one call costs one pass
        // over all arrivals.
        for (RailSnapshot.Arrival a : s.arrivals()) {
            // An arrival counts if either RailSnapshot.matches or exact name equality accepts it,
            // so an exact name is always accepted.
            if (!RailSnapshot.matches(a.station, station.name)
                    && !a.station.equals(station.name)) continue;
            BoardRow r = new BoardRow();
            r.trainId = a.trainId;
            r.train = a.trainName;
            r.scheduleTitle = a.scheduleTitle;
            r.ticks = a.ticks;
            r.station = station.name;
            // presentTrain and imminentTrain are compared with this arrival's train, so only that
            // train's rows get the flag.
            r.present = a.trainId.equals(station.presentTrain);
            r.imminent = a.trainId.equals(station.imminentTrain);
            RailSnapshot.TrainState t = s.train(a.trainId);
            // blockedReason accepts a null state, so this runs before the null check and gives ""
            // for trains missing from the snapshot.
            r.blockedBy = blockedReason(t);
            // Without a train state, every field below keeps its default: lateBy NaN, mapColor -1,
            // no route and INFO severity.
            if (t != null) {
                r.lateBy = t.secondsLate();
                r.cause = cause(s, t);
                r.causeSeverity = causeSeverity(t);
                r.speed = t.metresPerSecond();
                r.maxSpeed = Math.abs(t.maxSpeed) * TICKS_PER_SECOND;
                r.carriages = t.carriages;
                r.length = t.length;
                r.mapColor = t.mapColor;
                r.progress = t.legProgress();
                r.manual = t.manual;
                // The route is filled from the board's own station name, which decides where in
                // the stop list the walk starts.
                fillRoute(r, t, station);
            }
            rows.add(r);
        }
    }

    private static void sortBoard(List<BoardRow> rows) {
        // Rows go present first, then imminent, then by soonest ticks, then by name. Unknown times
        // map to Integer.MAX_VALUE, so ticks of 120, 400 and -1 sort as 120, 400, -1.
        rows.sort(Comparator.comparingInt((BoardRow r) ->
                    r.present ? 0 : r.imminent ? 1 : 2)
                .thenComparingInt(r -> r.ticks < 0 ? Integer.MAX_VALUE : r.ticks)
                .thenComparing(r -> r.train));
    }

    /**
     * Why this train is not moving, in words for a departure board. Empty when
     * it is perfectly capable of moving.
     */
    public static String cause(RailSnapshot s, RailSnapshot.TrainState t) {
        // Checks run from most to least severe and the first hit wins, so a derailed train that is
        // also held at a signal reads "derailed".
        if (t == null) return "";
        if (t.derailed)              return "derailed";
        if (!t.conductorOk)          return "no driver";
        if (!t.trackOk)              return "track ends ahead";
        if (!t.navigationOk)         return "no route to next stop";
        if (t.schedulePaused)        return "schedule paused";
        if (t.waitingForSignal) {
            // The blocking train is named only when it is in the snapshot. Otherwise the text
            // falls back to the signal's location, or to a plain "signal ahead".
            RailSnapshot.TrainState blocker = t.blockedByTrain == null || s == null
                    ? null : s.train(t.blockedByTrain);
            // A hold of 900 ticks is 45 seconds, so with a known blocker called Freight 2 the text
            // reads "behind Freight 2 45s".
            String held = duration(t.ticksWaitingForSignal / TICKS_PER_SECOND);
            if (blocker != null) return "behind " + blocker.name + " " + held;
            if (!t.blockedAt.isEmpty()) return "signal at " + t.blockedAt + " " + held;
            return "signal ahead " + held;
        }
        // These describe why its schedule is idle, whether or not it is moving.
        if (t.manual)                 return "under manual control";
        if (!t.hasSchedule)           return "no schedule";
        // The waiting status text is shown, lower-cased, only when the train is not moving.
        if (!t.waitingStatus.isEmpty() && !t.moving()) return t.waitingStatus.toLowerCase(Locale.ROOT);
        // Covers a train standing still between stations with no other explanation.
        if (!t.moving() && t.phase == RailSnapshot.SchedulePhase.IN_TRANSIT)
            return "stopped in section";
        return "";
    }

    public static Severity causeSeverity(RailSnapshot.TrainState t) {
        if (t == null) return Severity.INFO;
        // Follows the same order as cause(): a derailment or a missing driver is critical, and
        // missing track or a missing route is a warning.
        if (t.derailed || !t.conductorOk) return Severity.CRITICAL;
        if (!t.trackOk || !t.navigationOk) return Severity.WARN;
        if (t.waitingForSignal)
            return t.ticksWaitingForSignal >= SIGNAL_HOLD_ALERT_TICKS ? Severity.WARN : Severity.INFO;
        return Severity.INFO;
    }

    /** Fill in the stops after this station and where the train ends up. */
    private static void fillRoute(BoardRow r, RailSnapshot.TrainState t, RailSnapshot.Station station) {
        // The first stop matching the station is used, so on a route that calls here twice the
        // listing continues from the earlier visit.
        int at = indexOfStop(t, station.name);
        // A station that is not on the train's route leaves callingAt empty, destination "" and
        // terminates false.
        if (at < 0) return;
        int n = t.stops.size();
        // Walks forward at most n - 1 stops, wrapping round with the modulo. For stops [A, B, C,
        // D] seen from C, this gives callingAt [D, A, B] and destination B.
        for (int i = 1; i < n; i++) {
            String next = t.stops.get((at + i) % n);
            // Stop once the route wraps back round to this station.
            if (next == null || next.isEmpty() || RailSnapshot.matches(next, station.name)) break;
            r.callingAt.add(next);
            // The list is capped at six, so on longer routes the destination shown is the sixth
            // stop after this one.
            if (r.callingAt.size() >= 6) break;
        }
        // With no onward stop the train ends here, as on a one-stop route, so the station itself
        // becomes the destination.
        if (r.callingAt.isEmpty()) {
            r.terminates = true;
            r.destination = station.name;
        } else {
            r.destination = r.callingAt.get(r.callingAt.size() - 1);
        }
    }

    private static int indexOfStop(RailSnapshot.TrainState t, String name) {
        for (int i = 0; i < t.stops.size(); i++) {
            String stop = t.stops.get(i);
            if (stop != null && RailSnapshot.matches(stop, name)) return i;
        }
        return -1;
    }

    /**
     * How late, one short phrase: "on time", "4m 02s late", "2m 10s early".
     * Within 12 seconds of schedule counts as on time.
     */
    public static String lateness(float seconds) {
        if (Float.isNaN(seconds)) return "";
        // The tolerance is 12 seconds either side. 242 gives "4m 02s late" and -130 gives "2m 10s
        // early".
        if (Math.abs(seconds) < 12) return "on time";
        return seconds > 0 ? duration(seconds) + " late" : duration(-seconds) + " early";
    }

    /** Under 12 seconds late is information, more than a minute late is critical. */
    public static Severity latenessSeverity(float seconds) {
        // Early running is negative and so always INFO. Exactly 60 seconds late is still WARN, and
        // 61 is CRITICAL.
        if (Float.isNaN(seconds) || seconds < 12) return Severity.INFO;
        return seconds > 60 ? Severity.CRITICAL : Severity.WARN;
    }

    /** Why a train will not move, or empty when it will. */
    private static String blockedReason(RailSnapshot.TrainState t) {
        // Checks run in a fixed order, so a train that is both derailed and without a route reads
        // only "derailed".
        if (t == null)               return "";
        if (t.derailed)              return "derailed";
        if (!t.conductorOk)          return "no driver";
        if (!t.navigationOk)         return "no route";
        if (!t.trackOk)              return "off track";
        // waitingForSignal is deliberately not here.
        if (t.schedulePaused)        return "paused";
        return "";
    }

    // ===== the two things nobody can see: a jam and an alert =====

    public enum Severity { INFO, WARN, CRITICAL }

    /**
     * A finished message for the alert list: a severity, a subject (a train name or a count), one
     * detail sentence and the train to focus on.
     */
    public static final class Alert {
        public final Severity severity;
        public final String subject;
        public final String detail;
        /**
         * For a circular wait this is the first member of the cycle; otherwise it is the train the
         * alert is about.
         */
        public final UUID trainId;

        Alert(Severity severity, String subject, String detail, UUID trainId) {
            this.severity = severity;
            this.subject = subject;
            this.detail = detail;
            this.trainId = trainId;
        }

        /**
         * A public factory matching the package-private constructor, so alerts can be built
         * outside this package.
         */
        public static Alert of(Severity severity, String subject, String detail, UUID who) {
            return new Alert(severity, subject, detail, who);
        }
    }

    /**
     * A jam: trains waiting on one another. Usually one train holds three others
     * behind it, which reads as five separate problems; it is one fact.
     */
    public static final class Stall {
        /** Members in chain order; for a chain the cause comes last. */
        public final List<UUID> trains = new ArrayList<>();
        /**
         * Runs parallel to trains, index for index, with "a train" in place of any name whose
         * state was missing.
         */
        public final List<String> names = new ArrayList<>();
        /** Who holds whom, for drawing the chain. */
        public final Map<UUID, UUID> waitsOn = new LinkedHashMap<>();
        /**
         * True for a cycle of waits, which never clears by itself; false for a chain led by a
         * faulty train.
         */
        public final boolean circular;
        /**
         * The longest signal hold among the members, in ticks.
         */
        public int longestHold;
        /** The cause is itself in trouble. */
        public boolean causeUnhealthy;

        Stall(boolean circular) { this.circular = circular; }

        /** The train to move first to unwind it. */
        public UUID cause() { return trains.isEmpty() ? null : trains.get(trains.size() - 1); }
    }

    /** The jam worth telling anyone about: a circular wait first, then the longer hold. */
    public static Stall worstStall(List<Stall> stalls) {
        // An empty list gives null. A circular stall beats a non-circular one outright; between
        // stalls of the same kind, only a strictly longer hold wins, so on a tie the earlier stall
        // stays.
        Stall worst = null;
        for (Stall s : stalls) {
            if (worst == null
                    || (s.circular && !worst.circular)
                    || (s.circular == worst.circular && s.longestHold > worst.longestHold)) worst = s;
        }
        return worst;
    }

    public static List<Stall> stalls(RailSnapshot s) {
        // Maps each held train to the train blocking it. Each train has at most one edge, so
        // following edges from any train traces a single path.
        Map<UUID, UUID> waits = new LinkedHashMap<>();
        Map<UUID, RailSnapshot.TrainState> by = new LinkedHashMap<>();
        for (RailSnapshot.TrainState t : s.trains()) by.put(t.id, t);
        for (RailSnapshot.TrainState t : s.trains()) {
            // Only holds of at least 600 ticks become edges, and only when the blocker is in the
            // snapshot and is not the train itself. Shorter holds are normal traffic.
            if (t.waitingForSignal && t.blockedByTrain != null
                    && t.ticksWaitingForSignal >= SIGNAL_HOLD_ALERT_TICKS
                    && by.containsKey(t.blockedByTrain) && !t.blockedByTrain.equals(t.id)) {
                waits.put(t.id, t.blockedByTrain);
            }
        }
        // Walk every node once so a chain is found whole rather than starting
        // from each member and reporting it five times.
        Map<UUID, Integer> state = new HashMap<>();
        // In the state map, 1 means the train is on the path being walked now and 2 means an
        // earlier walk finished with it.
        Set<UUID> inCycle = new LinkedHashSet<>();
        List<List<UUID>> cycles = new ArrayList<>();
        List<UUID> path = new ArrayList<>();
        for (UUID start : waits.keySet()) {
            if (state.containsKey(start)) continue;
            path.clear();
            UUID cur = start;
            // Follows edges until reaching a train with no edge, where waits.get gives null, or
            // one that is already marked.
            while (cur != null && !state.containsKey(cur)) {
                state.put(cur, 1);
                path.add(cur);
                cur = waits.get(cur);
            }
            // Reaching a train still marked 1 means the walk came back onto its own path, so the
            // cycle is the path from that train onward. For A to B to C to B, the path is [A, B,
            // C] and the cycle is [B, C], with A as a tail leading into the loop.
            if (cur != null && state.get(cur) == 1) {
                List<UUID> cycle = new ArrayList<>(path.subList(path.indexOf(cur), path.size()));
                cycles.add(cycle);
                inCycle.addAll(cycle);
            }
            // Marking the whole path as finished means later walks that run into it stop there, so
            // no cycle is reported twice.
            for (UUID n : path) state.put(n, 2);
        }

        List<Stall> out = new ArrayList<>();
        // Each cycle becomes a circular stall, with its members in the order the walk met them.
        for (List<UUID> cyc : cycles) {
            // A train waiting on itself is a loop with one member: a fault, not
            // a jam, and it has no cause to order anything by.
            if (cyc.size() < 2) continue;
            Stall r = new Stall(true);
            fill(r, cyc, by, waits);
            out.add(r);
        }

        // A chain stalls three trains for the price of one. These should be
        // told about the one that is actually wrong.
        Map<UUID, List<UUID>> siftedInto = new LinkedHashMap<>();
        // Every held train outside a cycle is grouped under the train its chain ends at. If A
        // waits on B, B waits on C and C is not held, both A and B end at C, giving {C: [A, B]}.
        for (UUID from : waits.keySet()) {
            if (inCycle.contains(from)) continue;
            UUID cause = terminus(from, waits, inCycle);
            // Null means the chain runs into a loop, which is already reported as a circular
            // stall.
            if (cause == null) continue;
            siftedInto.computeIfAbsent(cause, k -> new ArrayList<>()).add(from);
        }
        for (Map.Entry<UUID, List<UUID>> e : siftedInto.entrySet()) {
            RailSnapshot.TrainState cause = by.get(e.getKey());
            // A chain whose head has nothing wrong with it, as stallReason() sees it, is just
            // traffic and produces no stall.
            if (cause == null || stallReason(cause).isEmpty()) continue;
            // The waiting members stay in snapshot order, with the head added last so that cause()
            // returns it; the example above gives [A, B, C].
            List<UUID> members = new ArrayList<>(e.getValue());
            members.add(e.getKey());
            Stall r = new Stall(false);
            fill(r, members, by, waits);
            // Comes from the head's own health check, which is separate from the reason that
            // qualified the chain.
            r.causeUnhealthy = cause.unhealthy();
            out.add(r);
        }
        return out;
    }

    /** Follow a wait to where it lands, or null if it lands in a loop. */
    private static UUID terminus(UUID from, Map<UUID, UUID> waits, Set<UUID> inCycle) {
        UUID cur = from;
        // The 4096-step bound ends the walk even if the edges were to loop outside the cycles
        // already found; reaching it returns null, as for a loop.
        for (int i = 0; i < 4096; i++) {
            UUID next = waits.get(cur);
            // A train with no outgoing edge is where the chain ends.
            if (next == null) return cur;
            if (inCycle.contains(next)) return null;
            cur = next;
        }
        return null;
    }

    private static void fill(Stall r, List<UUID> trains, Map<UUID, RailSnapshot.TrainState> by,
                             Map<UUID, UUID> waits) {
        for (UUID id : trains) {
            RailSnapshot.TrainState t = by.get(id);
            // The id is added even when no state is found, so trains and names stay aligned.
            r.trains.add(id);
            r.names.add(t == null ? "a train" : t.name);
            if (t != null) r.longestHold = Math.max(r.longestHold, t.ticksWaitingForSignal);
        }
        // Only edges between two members are recorded, so a drawing of the chain never points
        // outside the stall.
        for (UUID id : r.trains) {
            UUID on = waits.get(id);
            if (on != null && r.trains.contains(on)) r.waitsOn.put(id, on);
        }
    }

    /**
     * A signal hold is a normal event on a busy network. It only becomes
     * something the owner owes a look at once it has lasted long enough to stop
     * looking like "approaching".
     */
    public static final int SIGNAL_HOLD_ALERT_TICKS = 30 * 20;

    /**
     * Reasons are tried in a fixed order and the first match wins. Manual control and signal holds
     * are not reasons here, so a head in either state gives "".
     */
    private static String stallReason(RailSnapshot.TrainState t) {
        if (t.derailed)                       return "it is derailed";
        if (!t.conductorOk)                   return "it has no driver";
        if (!t.trackOk)                       return "it has run out of track";
        if (!t.navigationOk)                  return "it has no path to its next stop";
        // Worded to finish the sentence "held behind it because ...".
        if (t.hasSchedule && t.schedulePaused) return "its schedule is paused";
        if (!t.hasSchedule)                    return "it has no schedule";
        return "";
    }

    private static String chain(Stall st) {
        StringBuilder sb = new StringBuilder();
        // At most five names are joined, so seven names give "A waits on B waits on C waits on D
        // waits on E +2".
        for (int i = 0; i < st.names.size() && i < 5; i++) {
            if (i > 0) sb.append(" waits on ");
            sb.append(st.names.get(i));
        }
        if (st.names.size() > 5) sb.append(" +").append(st.names.size() - 5);
        return sb.toString();
    }

    /** The things worth telling anyone, most severe first. */
    public static List<Alert> alerts(RailSnapshot s) {
        List<Alert> out = new ArrayList<>();
        Set<UUID> caught = new HashSet<>();

        // Stall alerts are built first, so their members are already in caught before the
        // per-train signal checks run.
        for (Stall st : stalls(s)) {
            String held = duration(st.longestHold / TICKS_PER_SECOND);
            if (st.circular) {
                // One critical alert covers every member of a loop, so none of them gets its own
                // signal alert.
                caught.addAll(st.trains);
                out.add(new Alert(Severity.CRITICAL,
                        st.trains.size() + " trains in a circular wait",
                        chain(st) + ", and back again. Longest hold " + held + ". "
                                + "This will not clear on its own: move one of them by hand.",
                        st.trains.get(0)));
                continue;
            }
            // The head of a non-circular stall is looked up again by id. If it is missing, the
            // stall is dropped and its members stay uncaught.
            RailSnapshot.TrainState cause = s.train(st.cause());
            if (cause == null) continue;
            caught.addAll(st.trains);
            // The head is taken back out so that its own problems, such as a derailment, are still
            // reported below; only the trains behind it are silenced.
            caught.remove(cause.id);
            // Everyone except the head is waiting. With members [A, B, C] this reads "2 trains are
            // held behind it because it has no schedule".
            int behind = st.trains.size() - 1;
            out.add(new Alert(Severity.WARN, cause.name,
                    behind + (behind == 1 ? " train is" : " trains are")
                            + " held behind it because " + stallReason(cause)
                            + ". Longest wait " + held + ".",
                    cause.id));
        }

        // Each check is independent, so one train can raise several alerts, for example both
        // derailed and without a driver.
        for (RailSnapshot.TrainState t : s.trains()) {
            if (t.derailed) {
                out.add(new Alert(Severity.CRITICAL, t.name,
                        "Derailed. It will not move again until it is relocated onto track.", t.id));
            }
            if (!t.conductorOk) {
                out.add(new Alert(Severity.CRITICAL, t.name,
                        "No driver in a seat facing the direction of travel.", t.id));
            }
            if (!t.navigationOk) {
                out.add(new Alert(Severity.WARN, t.name,
                        "No path to its next stop. Check the schedule's station filter.", t.id));
            }
            if (!t.trackOk) {
                out.add(new Alert(Severity.WARN, t.name,
                        "Ran out of track and stopped where the rail ends.", t.id));
            }
            // Holds under 600 ticks, or holds already explained by a stall, raise nothing here.
            if (t.waitingForSignal && t.ticksWaitingForSignal >= SIGNAL_HOLD_ALERT_TICKS
                    && !caught.contains(t.id)) {
                // The wording names where the train waits, and the train in the way when the
                // snapshot holds it.
                String blocker = t.blockedAt.isEmpty() ? "" : " behind " + t.blockedAt;
                RailSnapshot.TrainState ahead = t.blockedByTrain == null ? null : s.train(t.blockedByTrain);
                out.add(new Alert(Severity.WARN, t.name,
                        "Held at a signal" + blocker + " for "
                                + duration(t.ticksWaitingForSignal / TICKS_PER_SECOND)
                                + (ahead != null ? ". " + ahead.name + " is occupying the block ahead."
                                        : ". Nothing is occupying the block ahead that we can see."), t.id));
            }
            if (t.hasSchedule && t.schedulePaused) {
                out.add(new Alert(Severity.INFO, t.name,
                        "Schedule paused. It will stay where it is until resumed.", t.id));
            }
            // Fuel below 1200 ticks (60 seconds) is noted only while it is above zero; a count of
            // zero raises no alert.
            if (t.fuelTicks > 0 && t.fuelTicks < 60 * 20) {
                out.add(new Alert(Severity.INFO, t.name,
                        "Fuel runs out in " + duration(t.fuelTicks / TICKS_PER_SECOND) + ".", t.id));
            }
        }
        // Most severe first, then by subject.
        out.sort(Comparator.<Alert>comparingInt(a -> -a.severity.ordinal())
                .thenComparing(a -> a.subject));
        // The sort above is stable, so alerts with the same severity and subject keep the order
        // they were added in.
        return out;
    }

    // ===== summary =====

    public static final class Summary {
        public int trains;
        public int moving;
        /**
         * held, docked and moving are counted exclusively, in that priority. broken is counted
         * separately and can overlap any of them. A train in none of the three adds only to
         * trains.
         */
        public int held;
        public int docked;
        public int broken;
        public int stations;
        public int lines;
        /**
         * The mean speed of moving trains only, in metres per second.
         */
        public float averageSpeed;
        public float fastestSpeed;
        /**
         * The longest signal hold in ticks, with that train's name and id. On a tie the first
         * train wins; when no train is held, the name stays "" and the id null.
         */
        public int longestHold;
        public String longestHoldTrain = "";
        public UUID longestHoldTrainId;

        /** Share of trains that are moving. */
        public float utilisation() {
            // Zero trains gives 0 instead of dividing by zero; 3 moving out of 4 gives 0.75.
            return trains == 0 ? 0 : (float) moving / trains;
        }
    }

    public static Summary summarise(RailSnapshot s) {
        Summary o = new Summary();
        o.stations = s.stations().size();
        // The full line grouping is built just to count the routes.
        o.lines = lines(s).size();
        float sum = 0;
        for (RailSnapshot.TrainState t : s.trains()) {
            o.trains++;
            if (t.unhealthy()) o.broken++;
            // A train at a signal counts as held even if it is docked or moving. Only trains that
            // are not held are tested for docked, and then for moving.
            if (t.waitingForSignal) o.held++;
            else if (t.docked()) o.docked++;
            else if (t.moving()) { o.moving++; sum += t.metresPerSecond(); }
            // The fastest speed is taken over every train, held and docked ones included.
            o.fastestSpeed = Math.max(o.fastestSpeed, t.metresPerSecond());
            // Strict greater-than keeps the first train seen when two holds are equal.
            if (t.waitingForSignal && t.ticksWaitingForSignal > o.longestHold) {
                o.longestHold = t.ticksWaitingForSignal;
                o.longestHoldTrain = t.name;
                o.longestHoldTrainId = t.id;
            }
        }
        o.averageSpeed = o.moving == 0 ? 0 : sum / o.moving;
        return o;
    }

    // ===== map geometry =====

    /** A short phrase for why the train moves as it does. */
    public static String status(RailSnapshot.TrainState t) {
        // Map-label wording. Unlike cause(), a train with a destination reads "to" that
        // destination, and a docked one reads "at platform".
        if (t == null)               return "";
        if (t.derailed)              return "derailed";
        if (!t.conductorOk)          return "no driver";
        if (t.waitingForSignal)      return "held at signal " + duration(t.ticksWaitingForSignal / TICKS_PER_SECOND);
        if (t.schedulePaused)        return "schedule paused";
        // A waiting status, when set, is shown whether or not the train is moving, and is checked
        // before the docked test.
        if (!t.waitingStatus.isEmpty()) return t.waitingStatus.toLowerCase(Locale.ROOT);
        if (t.docked())              return "at platform";
        if (!t.destinationName.isEmpty()) return "to " + t.destinationName;
        if (!t.hasSchedule)          return "no schedule";
        // Reached only by a train with a schedule but no destination name.
        return t.moving() ? "in transit" : "idle";
    }

    /**
     * The route as one line: stops joined by " . ", with anything past
     * {@code max} counted off instead of drawn.
     */
    public static String route(RailSnapshot.TrainState t, int max) {
        // A null train or an empty route gives "".
        if (t == null || t.stops.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        int drawn = 0;
        for (String s : t.stops) {
            // Null and empty stop names are skipped and do not count towards max.
            if (s == null || s.isEmpty()) continue;
            if (drawn > 0) sb.append(" . ");
            sb.append(s);
            // The count is checked after each stop is drawn, so max 3 on [A, B, C, D, E] gives "A
            // . B . C +2".
            if (++drawn >= max) break;
        }
        if (drawn == 0) return "";
        // The remainder is the total number of entries minus those drawn, so any skipped blank
        // names are counted in it.
        if (t.stops.size() > drawn) sb.append(" +").append(t.stops.size() - drawn);
        return sb.toString();
    }

    /** Maps world co-ordinates onto a rectangle. */
    public static final class Projection {
        /**
         * Until project() sets them, scale is 1 and the offsets and centres are 0, so world
         * co-ordinates map straight onto the screen.
         */
        private float scale = 1;
        private float offsetX, offsetY;
        private float centreX, centreZ;

        /**
         * World X and Z are measured from the centre, scaled, and then placed about the screen
         * offset. Screen y follows world Z, so a larger Z is drawn lower.
         */
        public float x(double worldX) { return offsetX + (float) (worldX - centreX) * scale; }
        public float y(double worldZ) { return offsetY + (float) (worldZ - centreZ) * scale; }
        public float scale()          { return scale; }

        /**
         * Exact inverses of x() and y(), for turning a screen point back into world co-ordinates.
         */
        public double worldX(float screenX) { return centreX + (screenX - offsetX) / scale; }
        public double worldZ(float screenY) { return centreZ + (screenY - offsetY) / scale; }
    }

    /**
     * A viewport onto the network: the drawn area in screen pixels, a zoom
     * about the centre of the laid network, and a world-space pan. With nothing
     * to place, the projection is centred on the drawn area.
     */
    public static Projection project(RailSnapshot s, float x0, float y0, float w, float h,
                                     float zoom, float padX, float padZ) {
        Projection p = new Projection();
        // A width or height of zero or less returns the default projection, which is not centred
        // on anything.
        if (w <= 0 || h <= 0) return p;

        // The box starts inverted so that the first point sets both ends; it stays inverted only
        // when nothing was placed.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (RailSnapshot.Station st : s.stations()) {
            minX = Math.min(minX, st.x); maxX = Math.max(maxX, st.x);
            minZ = Math.min(minZ, st.z); maxZ = Math.max(maxZ, st.z);
        }
        for (RailSnapshot.TrainState t : s.trains()) {
            // Trains without a position fix are left out of the bounds.
            if (!t.positionValid) continue;
            minX = Math.min(minX, t.x); maxX = Math.max(maxX, t.x);
            minZ = Math.min(minZ, t.z); maxZ = Math.max(maxZ, t.z);
        }
        // With no stations and no positioned trains, the scale stays 1 and world origin sits at
        // the middle of the drawn area.
        if (minX > maxX) {
            p.offsetX = x0 + w * .5f;
            p.offsetY = y0 + h * .5f;
            return p;
        }
        // 88% of the box, so a node on the extremes is not drawn under the edge.
        float scale = (float) Math.min(w * .88f / Math.max(maxX - minX, 16),
                                       h * .88f / Math.max(maxZ - minZ, 16)) * Math.max(.05f, zoom);
        // Each axis extent is floored at 16 blocks so a tiny network is not blown up. The tighter
        // axis then decides, and zoom multiplies the result, floored at 0.05. A 400 by 300 area
        // over a network 1000 by 200 blocks gives min(352/1000, 264/200) = 0.352 at zoom 1.
        p.scale = scale;
        // The pan is subtracted from the centre, so a positive padX shifts the drawn network right
        // by padX times scale.
        p.centreX = (float) ((minX + maxX) * .5) - padX;
        p.centreZ = (float) ((minZ + maxZ) * .5) - padZ;
        // The network's centre, less the pan, lands in the middle of the drawn area.
        p.offsetX = x0 + w * .5f;
        p.offsetY = y0 + h * .5f;
        return p;
    }

    /**
     * A train's position, interpolated between its current and destination
     * stations when it has no position fix of its own; null when neither is known.
     */
    public static float[] positionOf(RailSnapshot s, RailSnapshot.TrainState t) {
        // A position fix always wins; otherwise the train is placed along its current leg. t must
        // not be null.
        if (t.positionValid) return new float[] { (float) t.x, (float) t.z };
        RailSnapshot.Station to   = s.station(t.destinationStation);
        RailSnapshot.Station from = s.station(t.currentStation);
        // With only one end known the train sits on that station, and with neither known the
        // result is null.
        if (to == null)   return from == null ? null : new float[] { (float) from.x, (float) from.z };
        if (from == null) return new float[] { (float) to.x, (float) to.z };
        // A linear blend by leg progress: going from x 0 to x 100 at progress 0.25 gives x 25.
        float k = t.legProgress();
        return new float[] {
            (float) (from.x + (to.x - from.x) * k),
            (float) (from.z + (to.z - from.z) * k)
        };
    }

    /** Station lookup by id, built once per snapshot by callers that draw many. */
    public static Map<UUID, RailSnapshot.Station> index(RailSnapshot s) {
        // Keyed by station id, so a repeated id keeps the last station listed.
        Map<UUID, RailSnapshot.Station> m = new HashMap<>();
        for (RailSnapshot.Station st : s.stations()) m.put(st.id, st);
        return m;
    }

}
