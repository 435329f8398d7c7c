/*
 * Holds the user's hide rules for stations and trains plus quick filters, and derives a filtered
 * copy of a rail snapshot from them. Every mutator goes through changed, which bumps the revision,
 * marks the file dirty and drops the memo, so apply recomputes at most once per snapshot and
 * revision pair. A single shared instance is built and loaded lazily by get, written back by flush
 * when dirty, and dropped by reset after a final flush.
 */
package com.alsator.train.smart;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Visibility rules for what the smart map shows: name patterns for stations
 * and trains plus a few quick filters.
 *
 * <p>Filtering is presentational: it produces a filtered copy of a snapshot
 * and never changes the snapshot itself. Rules are matched against display
 * names and persisted to a small line-based file in the config directory.
 */
public final class RailFilter {

    /** Cap on how many rules {@link #offer} accepts and {@link #load} reads. */
    private static final int MAX_RULES = 256;

    /**
     * A name pattern plus whether it currently hides. The pattern is fixed, but hidden is flipped
     * in place by toggle and showEverything.
     */
    public static final class Rule {
        public final String pattern;
        public boolean hidden;

        public Rule(String pattern, boolean hidden) {
            this.pattern = pattern;
            this.hidden = hidden;
        }

        /** The pattern with its wildcards stripped, for display. */
        public String label() {
            String s = pattern.replace("*", "").trim();
            // A pattern made only of wildcards, such as "*", strips to nothing, so the raw pattern
            // is shown instead.
            return s.isEmpty() ? pattern : s;
        }
    }

    private static RailFilter instance;

    private static Path file() {
        try {
            return FMLPaths.CONFIGDIR.get().resolve("create_stats").resolve("train_filters.txt");
        } catch (RuntimeException | LinkageError e) {
            return Paths.get("config", "create_stats", "train_filters.txt");
        }
    }

    /** Shared instance, loaded from disk on first use. */
    public static RailFilter get() {
        if (instance == null) {
            instance = new RailFilter();
            instance.load();
        }
        return instance;
    }

    private final List<Rule> stationRules = new ArrayList<>();
    private final List<Rule> trainRules = new ArrayList<>();

    // Quick filters.
    private boolean hideDocked;
    private boolean hideParked;
    private boolean onlyProblems;
    private String dimension = ""; // empty = all

    /** Bumped on every edit. */
    private int revision;

    // Memo: the filtered result can only change when the snapshot or the
    // rules do, so it is computed once per such change.
    private RailSnapshot memoInput;
    /**
     * -1 never equals a revision, which starts at 0 and is only incremented, so the first apply
     * always computes.
     */
    private int memoRevision = -1;
    private RailSnapshot memoOutput;

    /**
     * Guards load so that a second call does not append the file's rules twice.
     */
    private boolean loaded;
    /**
     * Set by changed and cleared by flush, so flush writes only after an edit.
     */
    private boolean dirty;

    // ---- Rules ----

    public List<Rule> stationRules() { return stationRules; }
    public List<Rule> trainRules() { return trainRules; }

    /**
     * Add a station rule, or return the existing one with the same pattern.
     * Returns {@code null} for a blank pattern or when {@link #MAX_RULES} is
     * reached.
     */
    public Rule offerStation(String pattern) {
        return offer(stationRules, pattern);
    }

    public Rule offerTrain(String pattern) {
        return offer(trainRules, pattern);
    }

    private Rule offer(List<Rule> dest, String pattern) {
        if (pattern == null || pattern.isBlank()) return null;
        pattern = pattern.trim();
        // Duplicates are found case-insensitively after trimming, so offering " Depot " when
        // "depot" exists returns the existing rule unchanged.
        for (Rule r : dest) if (r.pattern.equalsIgnoreCase(pattern)) return r;
        if (dest.size() >= MAX_RULES) return null;
        // New rules start shown, so the filtered output and the stored file, which keeps only
        // hidden rules, do not change until the rule is toggled; that is why no changed call
        // follows.
        Rule r = new Rule(pattern, false);
        dest.add(r);
        return r;
    }

    public void toggle(Rule rule) {
        if (rule == null) return;
        rule.hidden = !rule.hidden;
        changed();
    }

    public void remove(Rule rule) {
        // The train list is searched only when the rule was not a station rule, and changed runs
        // only if something was actually removed.
        if (stationRules.remove(rule) || trainRules.remove(rule)) changed();
    }

    /** Reset everything so nothing is hidden. */
    public void showEverything() {
        for (Rule r : stationRules) r.hidden = false;
        for (Rule r : trainRules) r.hidden = false;
        hideDocked = false;
        hideParked = false;
        onlyProblems = false;
        dimension = "";
        changed();
    }

    // ---- State the views read ----

    /**
     * How many distinct things are currently hidden. Counts rules that
     * actually hide rather than the whole list.
     */
    public int hiddenCount() {
        int n = 0;
        for (Rule r : stationRules) if (r.hidden) n++;
        for (Rule r : trainRules) if (r.hidden) n++;
        if (hideDocked) n++;
        if (hideParked) n++;
        if (onlyProblems) n++;
        // Example: two hidden station rules, one shown train rule, hideDocked on and a chosen
        // dimension give 4.
        if (!dimension.isEmpty()) n++;
        return n;
    }

    /** Whether anything is hidden. */
    public boolean active() {
        return hiddenCount() > 0;
    }

    public int revision() { return revision; }

    public boolean hideDocked() { return hideDocked; }
    public void setHideDocked(boolean v) { hideDocked = v; changed(); }

    public boolean hideParked() { return hideParked; }
    public void setHideParked(boolean v) { hideParked = v; changed(); }

    public boolean onlyProblems() { return onlyProblems; }
    public void setOnlyProblems(boolean v) { onlyProblems = v; changed(); }

    public String dimension() { return dimension; }
    public void setDimension(String d) { dimension = d == null ? "" : d; changed(); }

    // ---- Applying ----

    /**
     * A filtered copy of the snapshot. Returns the input unchanged when no
     * filter is active.
     *
     * <p>Memoised on the snapshot's identity and the rule revision.
     */
    public RailSnapshot apply(RailSnapshot all) {
        if (all == null) return RailSnapshot.EMPTY;
        // With nothing active the caller gets the very same object back, not a copy.
        if (!active()) return all;
        // Compares by identity, not content, so each newly received snapshot recomputes. The memo
        // keys on the unfiltered input, not the dimension-narrowed one.
        if (all == memoInput && revision == memoRevision && memoOutput != null) {
            return memoOutput;
        }

        // Narrowing by dimension happens first, so the name rules below only see that dimension's
        // stations and trains.
        RailSnapshot in = dimension.isEmpty() ? all : all.inDimension(dimension);
        RailSnapshot out = new RailSnapshot();
        out.serverTick = in.serverTick;
        out.topologyChecksum = in.topologyChecksum;
        out.tracksTruncated = in.tracksTruncated;

        // The ids of kept stations drive the link check below: a link survives only when both
        // endpoints were kept, so a hidden station leaves no dangling links.
        Set<Object> keptStations = new LinkedHashSet<>();
        for (RailSnapshot.Station s : in.stations()) {
            if (hides(stationRules, s.name)) continue;
            out.stations().add(s);
            keptStations.add(s.id);
        }
        for (RailSnapshot.Link l : in.links()) {
            if (keptStations.contains(l.from) && keptStations.contains(l.to)) {
                out.links().add(l);
            }
        }
        out.tracks().addAll(in.tracks()); // tracks are never filtered

        Set<Object> keptTrains = new LinkedHashSet<>();
        for (RailSnapshot.TrainState t : in.trains()) {
            if (!keepTrain(t)) continue;
            out.trains().add(t);
            keptTrains.add(t.id);
        }
        // An arrival survives only if its train was kept and its station name is not hidden by a
        // station rule.
        for (RailSnapshot.Arrival a : in.arrivals()) {
            if (keptTrains.contains(a.trainId) && !hides(stationRules, a.station)) {
                out.arrivals().add(a);
            }
        }
        memoInput = all;
        memoRevision = revision;
        memoOutput = out;
        return out;
    }

    private boolean keepTrain(RailSnapshot.TrainState t) {
        // A train is dropped when either its name or its schedule title hits a hidden train rule,
        // so one rule can hide every train running a given schedule.
        if (hides(trainRules, t.name) || hides(trainRules, t.scheduleTitle)) return false;
        // With onlyProblems on, the result is decided here, so hideDocked and hideParked have no
        // effect while it is set.
        if (onlyProblems) return t.unhealthy() || t.waitingForSignal || t.schedulePaused;
        if (hideDocked && t.docked()) return false;
        // A train without a schedule counts as parked.
        if (hideParked && !t.hasSchedule) return false;
        return true;
    }

    private static boolean hides(List<Rule> rules, String name) {
        // A null name is never hidden by any rule.
        if (name == null) return false;
        for (Rule r : rules) {
            if (r.hidden && matches(r.pattern, name)) return true;
        }
        return false;
    }

    /**
     * Simple case-insensitive wildcard match: a leading or trailing {@code *}
     * widens it, one in the middle does not.
     */
    public static boolean matches(String pattern, String name) {
        if (pattern == null || name == null) return false;
        String p = pattern.toLowerCase(java.util.Locale.ROOT).trim();
        String n = name.toLowerCase(java.util.Locale.ROOT).trim();
        if (p.isEmpty()) return false;
        if (p.equals(n)) return true;
        // The length check keeps "*" and "**" out of this branch. Example: "*yard*" reduces to
        // "yard" and matches "North Yard East".
        if (p.startsWith("*") && p.endsWith("*") && p.length() > 2) {
            return n.contains(p.substring(1, p.length() - 1));
        }
        // A lone "*" lands here and matches every name, since any string ends with the empty
        // string. Example: "*depot" matches "West Depot".
        if (p.startsWith("*")) return n.endsWith(p.substring(1));
        if (p.endsWith("*")) return n.startsWith(p.substring(0, p.length() - 1));
        // A star in the middle has no special meaning, so "a*b" matches only a name that is
        // literally a*b, through the equality check above.
        return false;
    }

    // ---- Persistence: small, line-based ----

    private void changed() {
        revision++;
        dirty = true;
        // apply would recompute anyway once the revision no longer matches; clearing the output
        // also releases the previous filtered copy.
        memoOutput = null;
    }

    /** Write pending changes, if any. Only hidden rules are stored. */
    public void flush() {
        if (!dirty) return;
        // dirty is cleared before writing, so a failed write is not retried until the next edit.
        dirty = false;
        try {
            Path path = file();
            Files.createDirectories(path.getParent());
            List<String> out = new ArrayList<>();
            // Each line is tab-separated into kind, hidden flag and pattern. Shown rules are not
            // written, so after a reload only rules that hide come back.
            for (Rule r : stationRules) if (r.hidden) out.add("station\t1\t" + r.pattern);
            for (Rule r : trainRules) if (r.hidden) out.add("train\t1\t" + r.pattern);
            // The flags line is always written, even when all three flags are off, so a reload
            // restores them as off.
            out.add("flags\t" + (hideDocked ? 1 : 0) + "\t" + (hideParked ? 1 : 0)
                    + "\t" + (onlyProblems ? 1 : 0));
            if (!dimension.isEmpty()) out.add("dimension\t" + dimension);
            Files.write(path, out);
        } catch (IOException | RuntimeException ignored) {
            // Preferences are not worth an exception.
        }
    }

    private void load() {
        if (loaded) return;
        loaded = true;
        try {
            Path path = file();
            if (!Files.isRegularFile(path)) return;
            for (String line : Files.readAllLines(path)) {
                // Lines with fewer than two fields, such as blank ones, are skipped; rule lines
                // also need a third field holding the pattern.
                String[] f = line.split("\t");
                if (f.length < 2) continue;
                // Each list is capped at MAX_RULES as it is read, like offer, so reading goes on
                // to the flags and dimension lines that follow the rules.
                switch (f[0]) {
                    case "station" -> {
                        if (f.length >= 3 && stationRules.size() < MAX_RULES) {
                            stationRules.add(new Rule(f[2], "1".equals(f[1])));
                        }
                    }
                    case "train" -> {
                        if (f.length >= 3 && trainRules.size() < MAX_RULES) {
                            trainRules.add(new Rule(f[2], "1".equals(f[1])));
                        }
                    }
                    case "flags" -> {
                        hideDocked = "1".equals(f[1]);
                        hideParked = f.length > 2 && "1".equals(f[2]);
                        onlyProblems = f.length > 3 && "1".equals(f[3]);
                    }
                    case "dimension" -> dimension = f[1];
                    default -> { }
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // An unreadable file is preferences, not state worth crashing over.
        }
    }

    /**
     * Forget the loaded instance, writing any pending edit first so it does
     * not vanish with the reference.
     */
    public static void reset() {
        // Flushing first keeps an unsaved edit; the next get then builds a new instance and
        // reloads the file.
        if (instance != null) instance.flush();
        instance = null;
    }
}
