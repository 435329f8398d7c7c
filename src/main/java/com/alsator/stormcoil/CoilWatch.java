/*
 * Turns one sweep of seen things into the short, tagged list a coil watches, and packs that list
 * into ints. pick sorts by distance then id and asks the policy about each thing. It spends a
 * bounded number of burn tests on allowed things and tags everything else as spared or ignored.
 * Targets are then listed ahead of the rest, and the list is capped at MAX. pack and unpack
 * flatten entries to id and verdict pairs, and same compares two packed lists regardless of pair
 * order. The Mode overloads wrap the mode with CoilRules.Policy.own.
 */
package com.alsator.stormcoil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Pure selection of what a coil watches and how each watched thing is
 * tagged, plus packing of that list into int arrays.
 */
public final class CoilWatch {

    private CoilWatch() {}

    /** Most entries a pick returns. */
    public static final int MAX = 6;

    public static final int EVERY = 10;

    /** Most allowed targets a pick passes to the burn test. */
    public static final int MAX_TRACES = MAX * 2;

    /**
     * How one watched thing is tagged.
     *
     * <p>TARGET: allowed by the rules and passing the burn test. SPARED:
     * refused because it is protected. IGNORED: everything else.
     */
    public enum Verdict {
        TARGET, SPARED, IGNORED;

        public static Verdict of(int i) {
            Verdict[] all = values();
            // Clamps like CoilTargets.Mode.of, so an unknown ordinal read back from packed data
            // becomes TARGET or IGNORED rather than throwing.
            return all[Math.max(0, Math.min(all.length - 1, i))];
        }
    }

    /**
     * Tags the seen things nearest first (ties by id) and returns at most
     * {@link #MAX} entries, targets before the rest.
     */
    public static List<Entry> pick(CoilRules.Policy policy, List<Seen> seen,
            java.util.function.Predicate<Seen> willBurn) {
        List<Seen> ordered = new ArrayList<>(seen);
        // The sort works on a copy, so the caller's list keeps its order. The id tie-break gives
        // the same order on every sweep when two things are equally far away.
        ordered.sort(Comparator.comparingDouble(Seen::distSq).thenComparingInt(Seen::id));
        // Targets and everything else in separate lanes, each nearest first.
        List<Entry> burns = new ArrayList<>(), spared = new ArrayList<>();
        // Counts burn tests spent, capped at MAX_TRACES (12).
        int traced = 0;
        for (Seen s : ordered) {
            Verdict v;
            if (policy.allows(s.target(), s.who())) {
                // Only test while there is room for another target and the
                // trace budget is not spent.
                boolean ours = burns.size() < MAX && traced < MAX_TRACES;
                // Attempts are counted, not successes. If 12 allowed things all fail the burn
                // test, the 13th allowed thing is tagged IGNORED without being tested.
                if (ours) traced++;
                // willBurn is only called when there is room, because of short-circuiting.
                v = ours && willBurn.test(s) ? Verdict.TARGET : Verdict.IGNORED;
            } else {
                // A thing the policy refuses is tagged SPARED only if it is protected; otherwise
                // it is IGNORED.
                v = spared(policy, s.target()) ? Verdict.SPARED : Verdict.IGNORED;
            }
            (v == Verdict.TARGET ? burns : spared).add(new Entry(s.id(), v));
        }
        List<Entry> out = new ArrayList<>(MAX);
        // Example: 4 targets and 5 others give the 4 targets, then the nearest 2 others. burns
        // never holds more than MAX, so targets are never cut.
        for (Entry e : burns) if (out.size() < MAX) out.add(e);
        for (Entry e : spared) if (out.size() < MAX) out.add(e);
        return out;
    }

    /** Picks under a coil's own mode. */
    public static List<Entry> pick(CoilTargets.Mode mode, List<Seen> seen,
            java.util.function.Predicate<Seen> willBurn) {
        return pick(CoilRules.Policy.own(mode), seen, willBurn);
    }

    /** Whether a target is protected rather than merely not targeted. */
    public static boolean spared(CoilRules.Policy policy, CoilTargets.Target t) {
        // When the policy has no rule, whether the coil transforms comes from its mode; otherwise
        // it comes from the rule.
        boolean coilTakes = policy.rule() == null
                ? policy.mode() == CoilTargets.Mode.TRANSFORM
                : policy.rule().transform();
        // These are the same refusals CoilTargets.allows makes, plus villagers whenever the coil
        // does not transform.
        return t.kind() == CoilTargets.Kind.PLAYER
                || t.kind() == CoilTargets.Kind.GOLEM
                || t.tamedOrOwned() || t.named() || t.leashed()
                || t.creativeOrSpectator()
                // A villager counts as spared unless the coil transforms.
                || (t.kind() == CoilTargets.Kind.VILLAGER
                        && !coilTakes);
    }

    public static boolean spared(CoilTargets.Mode legacy, CoilTargets.Target t) {
        return spared(CoilRules.Policy.own(legacy), t);
    }

    /** The verdict for one target under a coil's own mode. */
    public static Verdict judge(CoilTargets.Mode mode, CoilTargets.Target t, boolean reachable) {
        return judge(CoilRules.Policy.own(mode), t, CoilRules.Person.NOT_A_PLAYER, reachable);
    }

    /** The verdict for one target under a policy, for the given person. */
    public static Verdict judge(CoilRules.Policy policy, CoilTargets.Target t,
            CoilRules.Person shooter, boolean reachable) {
        // reachable stands in for the burn test. An allowed but unreachable target is IGNORED,
        // never SPARED.
        if (policy.allows(t, shooter)) return reachable ? Verdict.TARGET : Verdict.IGNORED;
        return spared(policy, t) ? Verdict.SPARED : Verdict.IGNORED;
    }

    /** One watched thing out of a sweep: its id, how far, and the target read. */
    public record Seen(int id, double distSq, CoilTargets.Target target,
            CoilRules.Person who) {
        public Seen {
            // A missing person counts as not a player.
            who = who != null ? who : CoilRules.Person.NOT_A_PLAYER;
        }
        public Seen(int id, double distSq, CoilTargets.Target target) {
            this(id, distSq, target, CoilRules.Person.NOT_A_PLAYER);
        }
    }

    public record Entry(int id, Verdict verdict) {}

    /** Packed as flat int pairs: id, verdict ordinal. */
    public static int[] pack(List<Entry> entries) {
        // Two ints per entry; an empty list gives an empty array.
        int[] out = new int[entries.size() * 2];
        for (int i = 0; i < entries.size(); i++) {
            out[i * 2] = entries.get(i).id();
            out[i * 2 + 1] = entries.get(i).verdict().ordinal();
        }
        return out;
    }

    public static List<Entry> unpack(int[] packed) {
        List<Entry> out = new ArrayList<>();
        // Reading stops after MAX entries, and a trailing odd int is dropped. For example, seven
        // pairs give six entries.
        for (int i = 0; i + 1 < packed.length && out.size() < MAX; i += 2) {
            out.add(new Entry(packed[i], Verdict.of(packed[i + 1])));
        }
        return out;
    }

    /** Whether two packed lists hold the same pairs, in any order. */
    public static boolean same(int[] a, int[] b) {
        // Arrays of different lengths never match, so neither needs sorting.
        if (a.length != b.length) return false;
        return Arrays.equals(sorted2D(a), sorted2D(b));
    }

    private static long[] sorted2D(int[] packed) {
        long[] out = new long[packed.length / 2];
        for (int i = 0; i < out.length; i++) {
            // The id goes in the high 32 bits and the ordinal in the low 32 bits. The mask stops a
            // negative second int from sign-extending over the id. Duplicates still count, so
            // pairs (1,0),(1,0) do not match (1,0),(2,0).
            out[i] = ((long) packed[i * 2] << 32) | (packed[i * 2 + 1] & 0xffffffffL);
        }
        Arrays.sort(out);
        return out;
    }
}
