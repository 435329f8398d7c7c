/*
 * Computes per-tick telemetry for carried capacitor-bank cells using only scanned energy, capacity
 * and LED values. step() groups the cells into 6-connected components, which FeBankMerge.partition
 * splits into banks. For each bank, bank() sums stored and capacity and meters per-cell energy
 * deltas into smoothed in/out rates. led() then picks the LED level with hysteresis.
 * Per-controller and per-cell maps carry state between calls, so one instance must be stepped
 * repeatedly with the same contraption's cells. The moved and flowing flags from the latest step
 * drive isSettled().
 */
package com.alsator.train.power;

import com.alsator.power.FeBankMerge;
import com.alsator.power.FeRates;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Telemetry for carried capacitor-bank cells, computed without their block entities: groups the
 * cells into banks with a flood-fill + {@link FeBankMerge#partition}, smooths each bank's in/out
 * deltas into rates, and quantizes the bank fill into an LED level.
 */
public final class CarriedBankTelemetry {

    /** Smoothing weight of the previous filtered rate. */
    private static final float KEEP = 0.75f;
    /** Smoothing weight of this step's delta. */
    private static final float TAKE = 0.25f;
    /**
     * Minimum move of the fill (measured in LED steps) away from the last emitted level before
     * the rendered LED level changes.
     */
    private static final float LED_DEADBAND = 0.65f;
    /**
     * One bank cell as scanned from the structural store. [`#led`] is the level currently
     * encoded in the cell's blockstate ({@code 0..8}), or {@code -1} if the state has no
     * {@code LEVEL} property; it seeds the LED hysteresis.
     */
    public record Cell(BlockPos pos, int energy, int capacity, int led) {
        /** A cell without a known blockstate LED level. */
        public Cell(BlockPos pos, int energy, int capacity) {
            // Delegates with led -1, so led() has no blockstate seed and emits its computed level
            // on first observation.
            this(pos, energy, capacity, -1);
        }
    }

    /**
     * One bank's telemetry for the tick, addressed by its controller. [`#members`] are every
     * member of the bank, controller-first.
     */
    public record Bank(BlockPos controller, List<BlockPos> members, int stored, int capacity,
                       int inRate, int outRate, int ledLevel) {
    }

    /** Previous per-cell energy, for metering. */
    private final Map<BlockPos, Integer> lastEnergy = new HashMap<>();
    /** Smoothed in/out delta per controller. */
    private final Map<BlockPos, Float> inFiltered = new HashMap<>();
    /**
     * Same smoothing state as inFiltered, for outgoing deltas; both are snapped to 0 once their
     * rounded rate reaches 0.
     */
    private final Map<BlockPos, Float> outFiltered = new HashMap<>();
    /** Emitted LED level per controller, for the hysteresis gate. */
    private final Map<BlockPos, Integer> lastLed = new HashMap<>();
    /** Some member's energy changed in the last step. */
    private boolean moved;
    /** Some bank still reported rate activity in the last step. */
    private boolean flowing;

    /**
     * Runs one telemetry tick over the scanned cells: partitions them into banks with the
     * flood-fill + {@link FeBankMerge#partition}, meters each bank's in/out deltas, and
     * quantizes the LED level.
     */
    public List<Bank> step(List<Cell> cells, int maxFootprint, int maxHeight) {
        // Position index of this step's cells, used by flood() for adjacency and by bank() for
        // energy lookups.
        Map<BlockPos, Cell> byPos = new HashMap<>();
        for (Cell c : cells) {
            byPos.put(c.pos(), c);
        }
        // Both flags describe only this step; bank() raises them, so they are cleared before any
        // bank is built.
        moved = false;
        flowing = false;
        List<Bank> banks = new ArrayList<>();
        Set<BlockPos> visited = new HashSet<>();
        for (Cell seed : cells) {
            // A cell already pulled into an earlier flood belongs to a component already emitted,
            // so it must not seed another.
            if (!visited.add(seed.pos())) {
                continue;
            }
            // 6-face adjacency connectivity.
            for (List<BlockPos> component : FeBankMerge.partition(flood(seed.pos(), byPos, visited),
                    maxFootprint, maxHeight)) {
                // Each partition piece becomes its own bank, with its own controller and metering
                // state.
                banks.add(bank(component, byPos));
            }
        }
        // Forget metering state for controllers and cells that no longer exist.
        Set<BlockPos> live = new HashSet<>();
        for (Bank b : banks) {
            live.add(b.controller());
        }
        // Entries keyed by a position that is no longer any bank's controller are dropped, so a
        // bank that reappears with that controller starts from zero smoothing and a fresh LED
        // seed.
        inFiltered.keySet().retainAll(live);
        outFiltered.keySet().retainAll(live);
        lastLed.keySet().retainAll(live);
        // lastEnergy is keyed by cell position, not controller, so it is pruned against the
        // scanned cells instead.
        lastEnergy.keySet().retainAll(byPos.keySet());
        return banks;
    }

    /** No member energy changed and no bank reported rate activity in the last step. */
    public boolean isSettled() {
        // Settled only when the last step saw no energy change and every bank's rounded rates had
        // decayed to 0.
        return !moved && !flowing;
    }

    /** BFS over the 6 neighbours, restricted to unvisited cells of this contraption. */
    private static List<BlockPos> flood(BlockPos start, Map<BlockPos, Cell> byPos, Set<BlockPos> visited) {
        List<BlockPos> out = new ArrayList<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        out.add(start);
        while (!queue.isEmpty()) {
            BlockPos cur = queue.poll();
            for (Direction d : Direction.values()) {
                BlockPos next = cur.relative(d);
                // visited.add fails for cells already claimed, so each cell lands in exactly one
                // component across all floods of a step.
                if (byPos.containsKey(next) && visited.add(next)) {
                    out.add(next);
                    queue.add(next);
                }
            }
        }
        return out;
    }

    private Bank bank(List<BlockPos> component, Map<BlockPos, Cell> byPos) {
        List<BlockPos> members = new ArrayList<>(component);
        members.sort(FeBankMerge.ORDER);
        // The first member in FeBankMerge.ORDER is the controller that keys this bank's smoothing
        // and LED state.
        BlockPos controller = members.get(0);
        int stored = 0;
        int capacity = 0;
        int inDelta = 0;
        int outDelta = 0;
        for (BlockPos m : members) {
            Cell cell = byPos.get(m);
            // Negative energies or capacities count as 0 in the bank totals.
            stored = FeRates.plus(stored, Math.max(0, cell.energy()));
            capacity = FeRates.plus(capacity, Math.max(0, cell.capacity()));
            // The first observation of a cell is baseline-only (no spurious spike when a member joins).
            Integer prev = lastEnergy.put(m, cell.energy());
            // prev unboxes here, so the comparison is by value; an unchanged energy contributes no
            // delta.
            if (prev != null && prev != cell.energy()) {
                moved = true;
                int delta = cell.energy() - prev;
                if (delta > 0) {
                    inDelta = FeRates.plus(inDelta, delta);
                } else {
                    // A drop is stored as a positive amount, so inDelta and outDelta are both
                    // non-negative totals over the members.
                    outDelta = FeRates.plus(outDelta, -delta);
                }
            }
        }
        // Exponential smoothing: with a previous filtered 0 and inDelta 100, in = 25; a following
        // step with no delta gives 18.75, rounded up to 19.
        float in = inFiltered.getOrDefault(controller, 0f) * KEEP + inDelta * TAKE;
        float out = outFiltered.getOrDefault(controller, 0f) * KEEP + outDelta * TAKE;
        int inRate = roundUp(in);
        int outRate = roundUp(out);
        // Once the rate rounds to 0, the residue is discarded, so the decay ends and the bank
        // stops counting as flowing.
        inFiltered.put(controller, inRate == 0 ? 0f : in);
        outFiltered.put(controller, outRate == 0 ? 0f : out);
        // Accumulates across all banks of the step; a single bank with a non-zero rate keeps the
        // contraption unsettled.
        flowing |= inRate != 0 || outRate != 0;
        return new Bank(controller, List.copyOf(members), stored, capacity, inRate, outRate,
                led(controller, byPos.get(controller).led(), stored, capacity));
    }

    /**
     * Quantizes the bank-wide fill to 0..8. Levels latch with [`#LED_DEADBAND`] hysteresis
     * against the last emitted level, falling back to the cell's own blockstate level on first
     * observation.
     */
    private int led(BlockPos controller, int cellLed, int stored, int capacity) {
        // Zero or negative capacity gives fill 0; otherwise fill is clamped to [0, 1].
        float fill = capacity <= 0 ? 0f : Math.max(0f, Math.min(1f, (float) stored / capacity));
        float target = fill * 8f;
        // The candidate is the plain rounding of the fill in eighths: stored 560 of 1000 gives
        // target 4.48 and candidate 4.
        int candidate = Math.max(0, Math.min(8, Math.round(target)));
        Integer last = lastLed.get(controller);
        if (last == null && cellLed >= 0) {
            last = cellLed;
        }
        // Hysteresis: with last 5 and target 4.48, |4.48 - 5| = 0.52 < 0.65 keeps 5; a target of
        // 4.3 moves past the deadband and emits 4.
        int level = last != null && Math.abs(target - last) < LED_DEADBAND ? last : candidate;
        lastLed.put(controller, level);
        return level;
    }

    /** Rounds a positive smoothed rate up, ignoring tiny float residue; non-positive rates are 0. */
    private static int roundUp(float rate) {
        // Subtracting 1.0E-3 keeps float residue from adding a unit (2.0004 rounds to 2, not 3);
        // values at or below 0.001 round to 0.
        return rate > 0f ? (int) Math.ceil(rate - 1.0E-3f) : 0;
    }
}
