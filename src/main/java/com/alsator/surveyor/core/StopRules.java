/*
 * Turns a stop's rules and a cargo reading into a departure verdict plus one display bar per
 * condition, with bar() serving as both gate and display. evaluate checks every condition of every
 * alternative at once, each timed from arrival, and keeps no state. Progress instead walks each
 * alternative's conditions one after another. For each alternative it remembers which condition is
 * current and the game tick it became current, and it can be saved and restored against a stop.
 * Both leave when the rules are empty or any non-empty alternative is fully met; failing those,
 * they leave once leaveAfter seconds, at 20 ticks each, have passed since arrival.
 */
package com.alsator.surveyor.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Decides whether a train should leave, from its {@link Stop}, the time it has
 * been present and a snapshot of what is loaded onto it through the
 * {@link Cargo} seam.
 *
 * <p>This class also owns what the card DISPLAYS. The same condition that gates
 * the train draws its own bar, so what you see at the station and what actually
 * decides the departure cannot disagree.
 */
public final class StopRules {

    /* The game-side reading of what is aboard. */
    public interface Cargo {

        /* False while no reading has been taken yet; item, fluid and idle
           conditions then read unmet with a reason saying so. */
        default boolean known() {
            // Only Items, Fluid and Idle check this; every other kind reads its value regardless.
            return true;
        }

        /* Items of this type, counted in stacks when `stacks` is true and in
           individual items otherwise. */
        long items(String itemId, boolean stacks);

        /* Millibuckets of this fluid aboard. */
        long fluidMb(String fluidId);

        /* Ticks for which nothing here has changed. */
        int idleTicks();

        /* Whether the link on these two frequencies currently carries a
           signal. */
        boolean linkPowered(String first, String second);

        /* The level's day time in ticks, or -1 when the time is not known. */
        default long dayTime() {
            // A negative value makes TimeOfDay read unmet with the reason that the time is not
            // known.
            return -1;
        }

        /* How many players are seated on this train. */
        default int seated() {
            return 0;
        }

        /* Whether the stop reads powered. */
        default boolean stopPowered() {
            return false;
        }

        /* Whether the train is docked. */
        default boolean docked() {
            return false;
        }
    }

    /* The do-nothing cargo: nothing is held, nothing has changed, no link is
       powered, the time is unknown, nobody is seated. */
    public static final Cargo EMPTY = new Cargo() {
        @Override
        public long items(String itemId, boolean stacks) {
            return 0L;
        }

        @Override
        public long fluidMb(String fluidId) {
            return 0L;
        }

        @Override
        public int idleTicks() {
            // Reporting the largest int means any sanitized Idle condition, at most 72000 ticks,
            // reads met at once with this cargo.
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean linkPowered(String first, String second) {
            return false;
        }
    };

    /* One condition's progress: how full, whether met, and the reading shown. */
    public record Bar(StopCondition condition, double fraction, boolean met, String now) {
    }

    /**
     * go is the departure decision, and timedOut is true only when go came from leaveAfter. bars
     * holds one row per alternative, in rule order.
     */
    public record Verdict(boolean go, boolean timedOut, List<List<Bar>> bars) {
    }

    private StopRules() {
    }

    /* Evaluate every condition of every alternative at once against the ticks
       present. */
    public static Verdict evaluate(Stop stop, int presentTicks, Cargo cargo) {
        List<List<Bar>> rows = new ArrayList<>(stop.rules().size());
        boolean go = false;
        for (List<StopCondition> alt : stop.rules()) {
            List<Bar> row = new ArrayList<>(alt.size());
            // An empty alternative starts unmet, so it never lets the train go on its own.
            boolean met = !alt.isEmpty();
            for (StopCondition c : alt) {
                Bar b = bar(c, presentTicks, cargo);
                row.add(b);
                // Conditions after a failing one are still evaluated, so each gets its bar.
                met &= b.met();
            }
            rows.add(row);
            go |= met;
        }
        /* No rules at all is the plain "leave as soon as you arrive" stop. */
        if (stop.rules().isEmpty()) {
            go = true;
        }
        boolean timedOut = false;
        // Seconds count 20 ticks each: leaveAfter 30 fires once presentTicks reaches 600, and 0
        // turns the timeout off.
        if (!go && stop.leaveAfter() > 0 && presentTicks >= stop.leaveAfter() * 20) {
            go = true;
            timedOut = true;
        }
        return new Verdict(go, timedOut, rows);
    }

    /* What the card shows: the same formula as the gate, plus the bar itself. */
    static Bar bar(StopCondition condition, int presentTicks, Cargo cargo) {
        // This guard runs before the switch. When the cargo is unmeasured, these three kinds get
        // an empty, unmet bar, and items, fluidMb and idleTicks are never called.
        if (!cargo.known() && (condition instanceof StopCondition.Items
                || condition instanceof StopCondition.Fluid
                || condition instanceof StopCondition.Idle)) {
            return new Bar(condition, 0.0, false, "cargo has not been measured");
        }
        return switch (condition) {
            case StopCondition.Wait w -> {
                int target = w.seconds() * 20;
                // A zero-second wait is full and met from the start. Otherwise, for a 10 s wait,
                // 100 ticks present shows 0.5 and "5 of 10 s".
                double f = target <= 0 ? 1 : Math.min(1, presentTicks / (double) target);
                yield new Bar(w, f, presentTicks >= target,
                        String.format(Locale.ROOT, "%d of %d s", Math.min(presentTicks, target) / 20, w.seconds()));
            }
            case StopCondition.Idle i -> {
                int target = i.seconds() * 20;
                // Capping the quiet ticks keeps the arithmetic bounded when the cargo reports a
                // huge idle count, such as the one from EMPTY.
                int quiet = Math.min(cargo.idleTicks(), 1_000_000);
                // Max(1, target) avoids dividing by zero for an unsanitized zero-second Idle.
                double f = Math.min(1, quiet / (double) Math.max(1, target));
                yield new Bar(i, f, quiet >= target,
                        String.format(Locale.ROOT, "idle %d of %d s",
                                Math.min(quiet, target) / 20, i.seconds()));
            }
            case StopCondition.Items it -> {
                long have = cargo.items(it.item(), it.stacks());
                yield threshold(it, it.op(), have, it.amount(), it.stacks() ? "stacks" : "items");
            }
            case StopCondition.Fluid fl -> {
                /* Compared in whole buckets, rounded down. */
                long have = cargo.fluidMb(fl.fluid()) / 1000;
                yield threshold(fl, fl.op(), have, fl.buckets(), "buckets");
            }
            case StopCondition.Link l -> {
                boolean on = cargo.linkPowered(l.first(), l.second());
                // Met when the link state matches the wanted one, so a condition asking for
                // unpowered is full while the signal is off.
                boolean met = on == l.powered();
                yield new Bar(l, met ? 1 : 0, met, on ? "powered" : "unpowered");
            }
            case StopCondition.TimeOfDay t -> {
                long now = cargo.dayTime();
                if (now < 0) {
                    yield new Bar(t, 0, false, "the time is not known");
                }
                // Unless met, the fraction is one minus the share of the cycle still to wait,
                // capped at 0.999: 6000 ticks left of 24000 shows 0.75.
                boolean met = t.doneAt(now);
                /* Fills against a whole rotation and stays short of full until
                   the window is reached. */
                double f = met ? 1
                        : Math.max(0, Math.min(0.999, 1.0 - t.ticksUntil(now) / (double) t.rotationTicks()));
                yield new Bar(t, f, met,
                        met ? "now" : String.format(Locale.ROOT, "%s at %d:%02d",
                                clock(t.ticksUntil(now)), t.hour(), t.minute()));
            }
            case StopCondition.Players p -> {
                int have = cargo.seated();
                boolean met = p.orMore() ? have >= p.count() : have == p.count();
                // An unmet exact count of 0, meaning someone is seated, shows 0 rather than
                // dividing by zero; 1 of 3 shows about 0.333.
                double f = met ? 1 : p.count() <= 0 ? 0 : Math.min(0.999, (double) have / p.count());
                yield new Bar(p, f, met,
                        String.format(Locale.ROOT, "%d of %d%s seated",
                                have, p.count(), p.orMore() ? " or more" : ""));
            }
            case StopCondition.Powered ignored -> {
                boolean on = cargo.stopPowered();
                yield new Bar(ignored, on ? 1 : 0, on, on ? "powered" : "unpowered");
            }
            case StopCondition.Docked ignored -> {
                boolean ok = cargo.docked();
                yield new Bar(ignored, ok ? 1 : 0, ok, ok ? "docked" : "not docked");
            }
        };
    }

    /* A tick count as seconds, minutes, or hours and minutes, rounded up. */
    static String clock(int ticks) {
        // Rounds up at each unit: 150 ticks is 8 s, and 1300 ticks is 65 s, which becomes 2 min.
        int secs = (ticks + 19) / 20;
        if (secs < 60) {
            return "in " + secs + " s";
        }
        int mins = (secs + 59) / 60;
        if (mins < 60) {
            return "in " + mins + " min";
        }
        // Minutes are rounded up before splitting, so 3601 s shows as "in 1 h 1 min".
        return String.format(Locale.ROOT, "in %d h %d min", mins / 60, mins % 60);
    }

    /* The progress a train has made down each alternative's conditions in
       order, held across ticks. Each condition's time counts from the moment it
       became current, which is why this must be remembered rather than
       recomputed. */
    public static final class Progress {
        private final Stop stop;
        private final long arrived;
        /* Index of the current condition in each alternative, and the game time
           it became current. Parallel to stop.rules(). */
        private final int[] current;
        private final long[] since;

        /**
         * Every alternative starts at its first condition, timed from the arrival tick.
         */
        public Progress(Stop stop, long arrivedTick) {
            this.stop = stop;
            this.arrived = arrivedTick;
            int n = stop.rules().size();
            current = new int[n];
            since = new long[n];
            Arrays.fill(since, arrivedTick);
        }

        public Stop stop() {
            return stop;
        }

        public long arrived() {
            return arrived;
        }

        /**
         * An alternative index out of range reports 0 instead of throwing.
         */
        public int current(int alternative) {
            return alternative >= 0 && alternative < current.length
                    ? current[alternative] : 0;
        }

        /* Where each alternative is and when it began, for saving. The arrays
           are copied in and out. */
        public record Saved(long arrived, int[] current, long[] since) {
            public Saved(long arrived, int[] current, long[] since) {
                this.arrived = arrived;
                this.current = current.clone();
                this.since = since.clone();
            }

            public int[] current() {
                return current.clone();
            }

            public long[] since() {
                return since.clone();
            }
        }

        /**
         * Saved's constructor clones both arrays, so later ticks do not change a snapshot already
         * taken.
         */
        public Saved save() {
            return new Saved(arrived, current, since);
        }

        /* Rebuilds progress against the given stop, clamping the saved indices
           to its rules. */
        public static Progress restore(Stop stop, Saved saved) {
            // Starting from a fresh Progress means any alternative the saved arrays do not cover
            // begins at condition 0, timed from arrival.
            Progress p = new Progress(stop, saved.arrived());
            int[] cur = saved.current();
            long[] first = saved.since();
            for (int i = 0; i < p.current.length && i < cur.length && i < first.length; i++) {
                // An index may equal the alternative's size, which marks it finished. since is
                // never set earlier than arrival.
                p.current[i] = Math.max(0, Math.min(stop.rules().get(i).size(), cur[i]));
                p.since[i] = Math.max(saved.arrived(), first[i]);
            }
            return p;
        }

        /* Advance each alternative by at most one condition with this tick's
           cargo reading, and report. */
        public Verdict tick(long now, Cargo cargo) {
            // Advancing restarts the current clock at now, so a chain of two 5-second waits needs
            // about 200 ticks, not 100. Each call advances at most one step, so several conditions
            // that are already met still take one call each.
            List<List<StopCondition>> rules = stop.rules();
            List<List<Bar>> rows = new ArrayList<>(rules.size());
            // Empty rules mean leave at once, matching evaluate.
            boolean go = rules.isEmpty();
            for (int a = 0; a < rules.size(); a++) {
                List<StopCondition> alt = rules.get(a);
                /* Advance the current condition on its elapsed time. */
                if (current[a] < alt.size()) {
                    StopCondition c = alt.get(current[a]);
                    int elapsed = (int) Math.max(0, now - since[a]);
                    // Elapsed time counts from when this condition became current, not from
                    // arrival.
                    if (bar(c, elapsed, cargo).met()) {
                        current[a]++;
                        since[a] = now;
                    }
                }
                /* Draw: completed ones green, the current one live, the rest
                   pending. */
                List<Bar> row = new ArrayList<>(alt.size());
                for (int i = 0; i < alt.size(); i++) {
                    StopCondition c = alt.get(i);
                    if (i < current[a]) {
                        // Completed conditions are not re-read, so a later change in cargo does
                        // not undo them.
                        row.add(new Bar(c, 1, true, "done"));
                    } else if (i == current[a]) {
                        row.add(bar(c, (int) Math.max(0, now - since[a]), cargo));
                    } else {
                        // Pending conditions are read with zero elapsed only to borrow their
                        // reading text; their fraction and met state are discarded.
                        Bar pending = bar(c, 0, cargo);
                        row.add(new Bar(c, 0, false, "then " + pending.now()));
                    }
                }
                rows.add(row);
                go |= !alt.isEmpty() && current[a] >= alt.size();
            }
            boolean timedOut = false;
            // The timeout counts from arrival, not from any condition's start, and uses long
            // arithmetic.
            if (!go && stop.leaveAfter() > 0
                    && now - arrived >= stop.leaveAfter() * 20L) {
                go = true;
                timedOut = true;
            }
            return new Verdict(go, timedOut, rows);
        }
    }

    /* One amount against a threshold, with a bar that is 1 exactly when it
       passes and otherwise shows how close it is, kept below full.

       GREATER fills as held/(target+1), since it only passes above the target.
       EQUAL is the smaller of the two over the larger; LESS is full while
       below the target and otherwise target/held. */
    private static Bar threshold(StopCondition c, StopCondition.Op op, long have, long target, String unit) {
        boolean met = op.test(have, target);
        double fraction = switch (op) {
            // GREATER with target 10: holding 5 shows 5/11, about 0.45; holding 10 shows about
            // 0.909 but is unmet; holding 11 passes.
            case GREATER -> Math.min(1, have / (double) (target + 1));
            // LESS with target 10 and 20 held shows 0.5. Holding 0 against a target of 0 fails, so
            // the bar is cut back to 0.999.
            case LESS -> have < target ? 1 : have <= 0 ? 1 : Math.min(1, target / (double) have);
            // EQUAL with target 4 shows 0.75 when 3 are held and 0.5 when 8 are held.
            case EQUAL -> have == target ? 1
                    : Math.min(have, target) / (double) Math.max(1, Math.max(have, target));
        };
        // Clamping to 0.999 keeps an unmet bar visibly short of full. The reading comes out like
        // "5 > 10 items".
        return new Bar(c, met ? 1 : Math.max(0, Math.min(.999, fraction)), met,
                String.format(Locale.ROOT, "%d %s %d %s", have, op.symbol, target, unit));
    }
}
