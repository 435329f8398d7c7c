/*
 * Simulates a small energy grid tick by tick: a Script changes rpm, grid links and stored energy,
 * dynamos generate, FeGridSolver moves energy among the linked parts, and machines spend their
 * draw. Each part has a Handler, an IEnergyStorage that banks extend as a Tank declaring an
 * FeReserve, and a Node that gives the solver a wire buffer and the handler. The solver reports
 * flows into a map keyed by node key, which run reads back per part. Link state and rpm persist
 * between ticks until the script changes them again.
 */
package com.alsator.power.ponder;

import com.alsator.power.FeGridNode;
import com.alsator.power.FeGridSolver;
import com.alsator.power.FeReserve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Tick-by-tick simulation of a grid of parts: dynamos turning, energy moving over the wire through
 * {@link FeGridSolver}, machines drawing, and banks charging and discharging.
 */
public final class FePonderGrid {

    private FePonderGrid() {}

    public enum Kind {
        /** Produces energy from its rpm; it never takes any in. */
        DYNAMO,
        /** Takes energy in and uses {@code draw} a tick when it has enough; it never gives any out. */
        MACHINE,
        /** Stores energy both ways and declares itself a {@link FeReserve}. */
        BANK
    }

    /**
     * One part: its kind, its buffer, the rate it moves energy in or out a tick, its draw per tick
     * and the energy it starts with.
     */
    public record Part(String name, Kind kind, int buffer, int rate, int draw, int start) {}

    /** What happened, a tick at a time. {@code flow} is signed. */
    public static final class Recording {
        public final int length;
        public final List<Part> parts;

        /** Energy each part held, per tick. */
        public final int[][] energy;

        /** Flow the solver reported for each part: positive in, negative out. */
        public final int[][] flow;

        /** Whether a machine worked on that tick. */
        public final boolean[][] working;

        /** Whether the part was on the grid on that tick. */
        public final boolean[][] onGrid;

        /** The rpm the part was set to on that tick. */
        public final int[][] rpm;

        /**
         * The part list is copied, so index(name) and fill keep matching the arrays even if the
         * caller's list changes later.
         */
        Recording(List<Part> parts, int length) {
            this.parts = List.copyOf(parts);
            this.length = length;
            int n = parts.size();
            energy = new int[n][length];
            flow = new int[n][length];
            working = new boolean[n][length];
            onGrid = new boolean[n][length];
            rpm = new int[n][length];
        }

        /** Clamped at both ends, so {@code at(t - 1)} is safe at tick 0. */
        public int at(int t) {
            return Math.max(0, Math.min(length - 1, t));
        }

        /**
         * A linear scan that returns the first part with that name; an unknown name throws rather
         * than returning -1.
         */
        public int index(String name) {
            for (int i = 0; i < parts.size(); i++) {
                if (parts.get(i).name().equals(name)) {
                    return i;
                }
            }
            throw new IllegalArgumentException("no part " + name);
        }

        /** How full the part was, as a fraction of its buffer. */
        public float fill(int i, int t) {
            // Uses the clamped tick, so any t is accepted; a buffer of zero or less gives 0.
            int cap = parts.get(i).buffer();
            return cap <= 0 ? 0f : (float) energy[i][at(t)] / cap;
        }

        /** The first tick at or after {@code from} the part's flow goes in the asked direction, or {@code -1}. */
        public int firstFlow(int i, boolean in, int from) {
            // Zero flow never matches either direction, so a part that sat idle or off the grid is
            // skipped over.
            for (int t = Math.max(0, from); t < length; t++) {
                if (in ? flow[i][t] > 0 : flow[i][t] < 0) {
                    return t;
                }
            }
            return -1;
        }
    }

    /** Changes to apply at given ticks: rpm, grid link and stored energy, per part. */
    public static final class Script {
        /**
         * Each map sends a tick to a list of {part index, value} pairs. Several changes at the
         * same tick apply in the order they were added, so the last one for a part wins.
         */
        final int length;
        final Map<Integer, List<int[]>> rpm = new HashMap<>(); // tick -> {part, rpm}
        final Map<Integer, List<int[]>> link = new HashMap<>(); // tick -> {part, on grid}
        final Map<Integer, List<int[]>> fill = new HashMap<>(); // tick -> {part, energy}

        public Script(int length) {
            this.length = length;
        }

        public Script rpm(int tick, int part, int r) {
            rpm.computeIfAbsent(tick, k -> new ArrayList<>()).add(new int[] { part, r });
            return this;
        }

        public Script link(int tick, int part, boolean on) {
            link.computeIfAbsent(tick, k -> new ArrayList<>()).add(new int[] { part, on ? 1 : 0 });
            return this;
        }

        public Script set(int tick, int part, int energy) {
            fill.computeIfAbsent(tick, k -> new ArrayList<>()).add(new int[] { part, energy });
            return this;
        }
    }

    /**
     * Runs the grid for {@code script.length} ticks and records what happened.
     *
     * @param energyPerRpm
     *            energy a dynamo produces per rpm, per tick
     */
    public static Recording run(List<Part> parts, Script script, double energyPerRpm) {
        // Uses a wire buffer of 16000 for every node.
        return run(parts, script, energyPerRpm, 16000);
    }

    /** Runs the grid for {@code script.length} ticks with the given wire buffer per node. */
    public static Recording run(List<Part> parts, Script script, double energyPerRpm, int wireCapacity) {
        int n = parts.size();
        Recording rec = new Recording(parts, script.length);

        // Parts of kind BANK get a Tank, so only they are seen as reserves by the solver; each
        // node is built around its part's handler.
        Handler[] handler = new Handler[n];
        Node[] node = new Node[n];
        boolean[] on = new boolean[n];
        int[] rpmNow = new int[n];
        for (int i = 0; i < n; i++) {
            handler[i] = parts.get(i).kind() == Kind.BANK ? new Tank(parts.get(i), i) : new Handler(parts.get(i), i);
            node[i] = new Node(i, handler[i], wireCapacity);
        }

        // Cleared every tick, so a part the solver does not report shows 0 flow for that tick.
        Map<Long, Integer> results = new HashMap<>();
        for (int t = 0; t < script.length; t++) {
            // ---- the script acts first ----
            for (int[] s : script.link.getOrDefault(t, List.of())) {
                on[s[0]] = s[1] == 1;
            }
            for (int[] s : script.rpm.getOrDefault(t, List.of())) {
                rpmNow[s[0]] = s[1];
            }
            for (int[] s : script.fill.getOrDefault(t, List.of())) {
                // Set on the part's handler directly, not through the node.
                handler[s[0]].energy = s[1];
            }

            // ---- dynamos produce from their rpm, whether linked or not ----
            for (int i = 0; i < n; i++) {
                Part p = parts.get(i);
                if (p.kind() != Kind.DYNAMO) {
                    continue;
                }
                int r = rpmNow[i];
                // Only the magnitude of rpm counts. For example, rpm -64 at 1.5 energy per rpm
                // produces 96, which is then capped at the dynamo's buffer.
                int produced = r == 0 ? 0 : (int) Math.floor(Math.abs(r) * energyPerRpm);
                handler[i].energy = Math.min(p.buffer(), handler[i].energy + produced);
            }

            // ---- the linked parts are solved as one grid ----
            List<FeGridNode> live = new ArrayList<>();
            // Only parts linked this tick are solved; the solver is skipped when none are.
            for (int i = 0; i < n; i++) {
                if (on[i]) {
                    live.add(node[i]);
                }
            }
            results.clear();
            if (!live.isEmpty()) {
                FeGridSolver.solve(live, t, results, true);
            }

            // ---- machines work, and the tick is recorded ----
            for (int i = 0; i < n; i++) {
                Part p = parts.get(i);
                Handler h = handler[i];
                // Machines work after the solve, so energy delivered this tick can be spent on the
                // same tick. A draw of zero never counts as working.
                if (p.kind() == Kind.MACHINE && h.energy >= p.draw() && p.draw() > 0) {
                    h.energy -= p.draw();
                    rec.working[i][t] = true;
                }
                rec.energy[i][t] = h.energy;
                rec.flow[i][t] = results.getOrDefault(node[i].nodeKey(), 0);
                rec.onGrid[i][t] = on[i];
                rec.rpm[i][t] = rpmNow[i];
            }
        }
        return rec;
    }

    /** A part's energy storage. A machine gives nothing out, a dynamo takes nothing in, a bank does both. */
    private static class Handler implements IEnergyStorage {
        final Part part;
        final int index;
        int energy;

        Handler(Part part, int index) {
            this.part = part;
            this.index = index;
            this.energy = part.start();
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            if (part.kind() == Kind.DYNAMO) {
                return 0;
            }
            // For example, rate 100, buffer 1000, holding 950 and offered 200 accepts 50. The max
            // with 0 keeps an overfilled part from reporting a negative amount.
            int accepted = Math.max(0, Math.min(maxReceive, Math.min(part.rate(), part.buffer() - energy)));
            if (!simulate) {
                energy += accepted;
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            if (part.kind() == Kind.MACHINE) {
                return 0;
            }
            // Extraction is limited by the rate and by what is held.
            int taken = Math.max(0, Math.min(maxExtract, Math.min(part.rate(), energy)));
            if (!simulate) {
                energy -= taken;
            }
            return taken;
        }

        @Override
        public int getEnergyStored() {
            return energy;
        }

        @Override
        public int getMaxEnergyStored() {
            return part.buffer();
        }

        @Override
        public boolean canExtract() {
            return part.kind() != Kind.MACHINE;
        }

        @Override
        public boolean canReceive() {
            return part.kind() != Kind.DYNAMO;
        }
    }

    /** A bank's handler, which declares itself a {@link FeReserve}. */
    private static final class Tank extends Handler implements FeReserve {
        Tank(Part part, int index) {
            super(part, index);
        }

        @Override
        public int reserveRank() {
            return 5;
        }

        @Override
        public long reservePoolKey() {
            return index + 1L;
        }
    }

    /** A part's grid node, whose buffer is the wire's capacity. One node per part. */
    private static final class Node implements FeGridNode {
        final int index;
        final Handler handler;
        final int conduit;
        int stored;

        Node(int index, Handler handler, int conduit) {
            this.index = index;
            this.handler = handler;
            this.conduit = conduit;
        }

        @Override
        public long nodeKey() {
            // Index plus one, so no node has key 0; run reads each part's flow from the results
            // map by this key.
            return index + 1L;
        }

        @Override
        public int storedEnergy() {
            return stored;
        }

        @Override
        public void setStoredEnergy(int value) {
            stored = Math.max(0, Math.min(conduit, value));
        }

        @Override
        public int bufferCapacity() {
            return conduit;
        }

        @Override
        public int transferRate() {
            return handler.part.rate();
        }

        @Override
        public IEnergyStorage attachedStorage() {
            return handler;
        }
    }
}
