/*
 * Works out which block light emissions to add, change or remove so that the currently emitted
 * level map moves toward what producers want. Producers fill a desired map with mergeMax. plan
 * trims that map through nearest, collects removals and level changes, sorts each list with ORDER
 * using distanceSq, and applies at most budget of them to a copy. plan never writes to its
 * argument maps. The Step's next map must be passed back as emitted on the following call, so a
 * large difference is worked off over several calls while deferred stays above zero.
 */
package com.alsator.dynlight;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteMaps;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Pure reconciliation planner for emitted light sources.
 *
 * <p>A producer declares the lights it wants as an absolute {@code BlockPos -> level} map.
 * {@link #plan} reconciles that desired state against what is currently emitted and emits only
 * the nearest changes, bounded by a block-update budget.
 *
 * <p>Fully deterministic: identical inputs always select the same blocks in the same order.
 */
public final class EmissionPlan {

    /** Minecraft's maximum artificial light level. */
    public static final int MAX_LEVEL = 15;

    private EmissionPlan() {
    }

    /**
     * Result of one reconciliation step.
     *
     * @param next     the level map after applying the applied subset of changes; pass it back as
     *                 {@code emitted} next time
     * @param changed  packed {@link BlockPos} longs ({@link BlockPos#asLong}) whose light must be
     *                 relit
     * @param deferred changes carried to a later step because the budget was spent
     */
    public record Step(Long2ByteMap next, long[] changed, int deferred) {
        /** {@code true} when nothing needs to change. */
        public boolean isIdle() {
            // Idle only means nothing was applied on this call. With a budget of 0 and pending
            // work, changed is empty but deferred is positive, so callers need deferred to tell
            // convergence apart from a spent budget.
            return changed.length == 0;
        }
    }

    /**
     * Merges a light {@code level} at {@code pos} into {@code into}, keeping the maximum when
     * several producers claim the same block. Non-positive levels are ignored; levels above
     * {@link #MAX_LEVEL} are clamped.
     */
    public static void mergeMax(Long2ByteMap into, long pos, int level) {
        // Zero and negative levels never create an entry, so a map built only through this method
        // holds levels 1 to 15.
        if (level <= 0) {
            return;
        }
        // An absent key reads as the map's default return value (0 unless changed), so the first
        // positive claim is always stored. Example: a level of 20 clamps to 15 and replaces an
        // existing 12, but leaves an existing 15 unchanged.
        byte clamped = (byte) Math.min(level, MAX_LEVEL);
        if (clamped > into.get(pos)) {
            into.put(pos, clamped);
        }
    }

    /**
     * Reconciles {@code emitted} toward {@code desiredAll} around a viewpoint, applying only the
     * {@code budget} closest changes.
     *
     * <p>{@code desiredAll} is first trimmed to the {@code trackingCap} nearest sources (see
     * {@link #nearest}); every emitted block not in that trimmed desired set is treated as needing
     * removal. A change is anything where the trimmed desired level differs from {@code emitted}
     * (absent in emitted counts as 0). Removals are applied before level changes, each group
     * nearest-first and then strongest-first, up to the budget. The returned {@code next} map is the
     * state after this step; {@code changed} lists the blocks to relight.
     */
    public static Step plan(Long2ByteMap emitted, Long2ByteMap desiredAll,
                            double px, double py, double pz, int trackingCap, int budget) {
        // A negative trackingCap becomes 0, which gives an empty desired set, so every emitted
        // block is scheduled for removal.
        Long2ByteMap desired = nearest(desiredAll, px, py, pz, Math.max(0, trackingCap));

        List<Candidate> removals = new ArrayList<>();
        for (Long2ByteMap.Entry entry : emitted.long2ByteEntrySet()) {
            long pos = entry.getLongKey();
            // desired holds only positive levels from nearest, so a position that was trimmed away
            // or never desired reads 0 and is removed.
            if (desired.get(pos) <= 0) {
                removals.add(new Candidate(pos, 0, distanceSq(pos, px, py, pz)));
            }
        }
        List<Candidate> sets = new ArrayList<>();
        for (Long2ByteMap.Entry entry : desired.long2ByteEntrySet()) {
            long pos = entry.getLongKey();
            byte level = entry.getByteValue();
            // A position absent from emitted reads 0, and every desired level is at least 1, so a
            // new source always counts as a change. A matching level is skipped and costs no
            // budget.
            if (emitted.get(pos) != level) {
                sets.add(new Candidate(pos, level, distanceSq(pos, px, py, pz)));
            }
        }

        // Every pending change is counted before the budget cut, so deferred reports the full
        // backlog and not just what was sorted.
        int availableChanges = removals.size() + sets.size();
        int applied = Math.min(Math.max(0, budget), availableChanges);
        if (applied == 0) {
            // When nothing is applied, the caller's emitted map itself is returned as next,
            // unchanged and not copied.
            return new Step(emitted, NO_CHANGES, availableChanges);
        }

        // Sorting happens only after the early return, so an idle or zero-budget call skips the
        // sort.
        removals.sort(ORDER);
        sets.sort(ORDER);

        // A mutable copy keeps the caller's emitted map untouched while changes are applied.
        Long2ByteOpenHashMap next = new Long2ByteOpenHashMap(emitted);
        long[] changed = new long[applied];
        int count = 0;
        // Removals use up the budget first. Example: with budget 3, two removals and four sets,
        // both removals and the nearest set apply and deferred is 3. This order turns off stale
        // light before new light is added.
        for (Candidate candidate : removals) {
            if (count == applied) {
                break;
            }
            next.remove(candidate.pos());
            changed[count++] = candidate.pos();
        }
        for (Candidate candidate : sets) {
            if (count == applied) {
                break;
            }
            next.put(candidate.pos(), (byte) candidate.level());
            changed[count++] = candidate.pos();
        }
        // next is wrapped read-only. applied never exceeds availableChanges, so deferred is never
        // negative.
        return new Step(Long2ByteMaps.unmodifiable(next), changed, availableChanges - applied);
    }

    /**
     * Returns a copy of {@code desired} trimmed to its {@code cap} positive-level sources nearest the
     * viewpoint (closest first, then strongest). Levels are clamped to {@link #MAX_LEVEL}; a zero cap
     * yields an empty map.
     */
    static Long2ByteMap nearest(Long2ByteMap desired, double px, double py, double pz, int cap) {
        List<Candidate> list = new ArrayList<>(desired.size());
        for (Long2ByteMap.Entry entry : desired.long2ByteEntrySet()) {
            // A stored byte above 127 reads as negative and, like zero, is dropped by the level
            // test that follows.
            int level = Math.min(entry.getByteValue(), MAX_LEVEL);
            if (level > 0) {
                long pos = entry.getLongKey();
                list.add(new Candidate(pos, level, distanceSq(pos, px, py, pz)));
            }
        }
        // The list is sorted only when some entries must be cut; otherwise all are kept, and their
        // order does not matter because the result is a map.
        if (list.size() > cap) {
            list.sort(ORDER);
        }
        int keep = Math.min(cap, list.size());
        // keep is used as the expected size, so the map does not rehash while it is filled.
        Long2ByteOpenHashMap trimmed = new Long2ByteOpenHashMap(keep);
        for (int i = 0; i < keep; i++) {
            Candidate candidate = list.get(i);
            trimmed.put(candidate.pos(), (byte) candidate.level());
        }
        return trimmed;
    }

    static double distanceSq(long pos, double px, double py, double pz) {
        // Distance is measured from the block's center. Example: block (0, 0, 0) against a
        // viewpoint at (0.5, 0.5, 0.5) gives 0. Squared distance keeps the ordering without taking
        // a square root.
        double dx = BlockPos.getX(pos) + 0.5D - px;
        double dy = BlockPos.getY(pos) + 0.5D - py;
        double dz = BlockPos.getZ(pos) + 0.5D - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Nearest-first, then strongest, then a stable position tiebreak for determinism. */
    private static final Comparator<Candidate> ORDER = Comparator
        .comparingDouble(Candidate::distanceSq)
        .thenComparing(Comparator.comparingInt(Candidate::level).reversed())
        .thenComparingLong(Candidate::pos);

    /**
     * Shared empty result for the no-change return, so an idle step allocates no array.
     */
    private static final long[] NO_CHANGES = new long[0];

    /**
     * Removals carry level 0, so under ORDER's strongest-first tiebreak they rank only by distance
     * and then by position.
     */
    private record Candidate(long pos, int level, double distanceSq) {
    }
}
