/*
 * Holds one station stop as an immutable record: rule alternatives of conditions, a timeout, two
 * dock names, an indicator flag and a horn output. The compact constructor copies the rule lists
 * into unmodifiable form and turns null docks into empty strings. Only sane() trims list sizes and
 * clamps numbers, so construction alone does not enforce those limits. Each with* method rebuilds
 * the record through the constructor with one field changed. quickStep moves a plain single-wait
 * stop through QUICK_WAITS and returns null or the QUICK_UNCHANGED marker for the cases it will
 * not step.
 */
package com.alsator.surveyor.core;

import java.util.ArrayList;
import java.util.List;

/**
 * What a train does when it arrives at a station. A list of rule ALTERNATIVES
 * (OR across the list); each alternative is a list of conditions (AND within).
 * An empty list means "leave immediately".
 */
public record Stop(
        List<List<StopCondition>> rules,
        /* Give up after this many seconds even if no rule was met. 0 = never. */
        int leaveAfter,
        /* The two dock names. Empty is none. */
        String dockFirst,
        String dockSecond,
        /* Whether the stop's indicator is shown. */
        boolean indicate,
        /* Horn output: 0 to 3, or -1 for none. */
        int hornAux
) {
    /**
     * Every construction, each with* call included, runs through here. So rules is always an
     * unmodifiable copy with null alternatives and null conditions removed, and an alternative
     * left empty by that removal is still kept.
     */
    public Stop {
        rules = copy(rules);
        dockFirst = dockFirst == null ? "" : dockFirst;
        dockSecond = dockSecond == null ? "" : dockSecond;
    }

    /* What the editor opens on: wait ten seconds, leave. */
    public static final Stop DEFAULT = new Stop(
            List.of(List.of(new StopCondition.Wait(10))), 0, "", "", false, -1);

    /**
     * Both list limits are enforced only by sane(); the constructor accepts longer lists.
     */
    public static final int MAX_ALTERNATIVES = 4;

    public static final int MAX_CONDITIONS = 4;

    /* The waits, in seconds, that a quick step moves between. */
    public static final int[] QUICK_WAITS = {5, 10, 30, 60};

    /* Build the stop a quick step would move to from here, or null when
       stepping down below the smallest wait. Only a plain single wait is
       steppable: anything else returns QUICK_UNCHANGED so a custom stop is
       not flattened. */
    public static Stop quickStep(Stop current, int direction) {
        // A null current counts as a zero wait, so stepping up gives a 5 s stop built on DEFAULT
        // and stepping down gives null.
        int secs;
        if (current == null) {
            secs = 0;
        } else {
            List<List<StopCondition>> rules = current.rules();
            if (rules.size() == 1 && rules.get(0).size() == 1
                    && rules.get(0).get(0) instanceof StopCondition.Wait w) {
                secs = w.seconds();
            } else {
                return QUICK_UNCHANGED;
            }
        }
        int next;
        // Up picks the first wait above secs and stays at 60 when already there or beyond; down
        // picks the last wait below it. From 20 s, up gives 30 and down gives 10; from 5 s, down
        // finds nothing and leaves 0.
        if (direction > 0) {
            next = QUICK_WAITS[QUICK_WAITS.length - 1];
            for (int w : QUICK_WAITS) {
                if (w > secs) {
                    next = w;
                    break;
                }
            }
        } else {
            next = 0;
            for (int w : QUICK_WAITS) {
                if (w < secs) {
                    next = w;
                }
            }
        }
        if (next <= 0) {
            return null;
        }
        // Only the rules are replaced, so the timeout, docks, indicator and horn of the current
        // stop carry over.
        Stop base = current == null ? DEFAULT : current;
        return base.withRules(List.of(List.of(new StopCondition.Wait(next))));
    }

    /**
     * The marker has leaveAfter -1. Since sane() clamps leaveAfter to at least 0, no sanitized
     * stop equals it.
     */
    public static final Stop QUICK_UNCHANGED =
            new Stop(List.of(), -1, "", "", false, -1);

    public boolean docks() {
        return !dockFirst.isEmpty() || !dockSecond.isEmpty();
    }

    public Stop withRules(List<List<StopCondition>> r) {
        return new Stop(r, leaveAfter, dockFirst, dockSecond, indicate, hornAux);
    }

    public Stop withLeaveAfter(int s) {
        return new Stop(rules, s, dockFirst, dockSecond, indicate, hornAux);
    }

    public Stop withDock(String first, String second) {
        return new Stop(rules, leaveAfter, first, second, indicate, hornAux);
    }

    public Stop withIndicate(boolean i) {
        return new Stop(rules, leaveAfter, dockFirst, dockSecond, i, hornAux);
    }

    public Stop withHornAux(int h) {
        return new Stop(rules, leaveAfter, dockFirst, dockSecond, indicate, h);
    }

    /* Clamp everything to sane ranges and trim oversized lists. */
    public Stop sane() {
        // Alternatives past the fourth and conditions past the fourth in each are dropped. An
        // alternative with no conditions left is skipped, so a stop whose conditions are all null
        // becomes the empty, leave-at-once rule list.
        List<List<StopCondition>> r = new ArrayList<>();
        for (List<StopCondition> alt : rules) {
            if (r.size() >= MAX_ALTERNATIVES) {
                break;
            }
            List<StopCondition> conds = new ArrayList<>();
            for (StopCondition c : alt) {
                if (c != null && conds.size() < MAX_CONDITIONS) {
                    conds.add(c.sane());
                }
            }
            if (!conds.isEmpty()) {
                r.add(List.copyOf(conds));
            }
        }
        // A horn value outside 0 to 3 becomes -1, and dock names are cut to 96 characters.
        return new Stop(r, StopCondition.clamp(leaveAfter, 0, 3600),
                StopCondition.cut(dockFirst), StopCondition.cut(dockSecond),
                indicate, hornAux >= 0 && hornAux <= 3 ? hornAux : -1);
    }

    private static List<List<StopCondition>> copy(List<List<StopCondition>> r) {
        if (r == null) {
            return List.of();
        }
        List<List<StopCondition>> out = new ArrayList<>(r.size());
        for (List<StopCondition> alt : r) {
            if (alt == null) {
                continue;
            }
            List<StopCondition> conds = new ArrayList<>(alt.size());
            for (StopCondition c : alt) {
                if (c != null) {
                    conds.add(c);
                }
            }
            out.add(List.copyOf(conds));
        }
        return List.copyOf(out);
    }
}
