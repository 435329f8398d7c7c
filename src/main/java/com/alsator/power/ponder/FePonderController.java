/*
 * Steps an FE power network one tick at a time and records every quantity at every tick so a
 * Ponder scene can play it back. On each tick run applies the scripted rpm and lets the dynamo
 * fill its buffer and lift FE onto the bus. FeReserveBand then sets how much the banks should
 * discharge, FeChargePolicy sets how much they may claim, and BatteryControllerPlan grants FE to
 * the outputs. Banks top up the bus to cover grants, leftovers are parked in banks, and loads burn
 * from their own buffers. Bank charge, output buffers, held flags, the last stance and a smoothed
 * bank rate carry over from one tick to the next.
 */
package com.alsator.power.ponder;

import com.alsator.power.BatteryControllerPlan;
import com.alsator.power.BatteryOutputMode;
import com.alsator.power.FeChargePolicy;
import com.alsator.power.FePriority;
import com.alsator.power.FeReserveBand;
import com.alsator.power.FeReserveReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The FE power stack for Ponder scenes, as pure data. A dynamo feeds a bulk wire, banks sit behind it and a set of
 * outputs is arbitrated by {@link BatteryControllerPlan}; every tick is stepped here and recorded for playback.
 */
public final class FePonderController {

    private FePonderController() {
    }

    public enum Load {
        /** A load that steps down through levels as its buffer runs short. */
        RANGE(256, 2000),
        /** A simple on/off load. */
        LAMP(1, 100);

        /**
         * FE the load burns per tick at full operation; for RANGE this equals rangeDraw(3).
         */
        final int draw;
        /**
         * Most FE the load's own buffer holds; each tick's want and grant are capped by the room
         * left in it.
         */
        final int buffer;

        Load(int draw, int buffer) {
            this.draw = draw;
            this.buffer = buffer;
        }

        public int draw() {
            return draw;
        }

        public int buffer() {
            return buffer;
        }
    }

    /**
     * priority and floorPct are passed unchanged into each tick's BatteryControllerPlan.Output.
     */
    public record Output(Load load, FePriority priority, int floorPct) {
    }

    /**
     * banks and bankStart are indexed together; bankRate caps each bank's flow per tick in both
     * directions, portCeiling caps the dynamo lift and each wired output's ceiling, and run sets
     * its port and dump budgets to three times portRate.
     */
    public record Setup(
            /** FE capacity of each bank, in feed order. */
            int[] banks,
            /** FE each bank holds at scene start. */
            int[] bankStart,
            int bankRate,
            /** The dynamo's internal FE buffer; the surplus above it is lost. */
            int dynamoBuffer,
            /** Dynamo throughput per tick. */
            int dynamoRate,
            /** FE the dynamo builds per |rpm| per tick. */
            double fePerRpm,
            int busCapacity,
            int portCeiling,
            int portRate,
            FeReserveBand.Band band,
            int rideTicks,
            int claimPct,
            List<Output> outputs) {
    }

    /** The per-tick levers. Everything defaults to "on from tick 0". */
    public static final class Script {
        /**
         * Number of ticks run simulates and each Recording array holds.
         */
        final int length;
        /**
         * Maps a tick to the rpm taken from then on; run keeps that value until the next mapped
         * tick.
         */
        private final Map<Integer, Integer> rpm = new HashMap<>();
        // Onset ticks: [0] dynamo, [1..2] banks, [3..] outputs.
        private final int[] wired = {0, 0, 0, 0, 0, 0};

        public Script(int length) {
            this.length = length;
        }

        /** From {@code tick}, hold the generator at {@code targetRpm}. */
        public Script rpm(int tick, int targetRpm) {
            rpm.put(tick, targetRpm);
            return this;
        }

        /**
         * wired has six slots, so lever must be 0 to 5; because run reads slot 1+i for bank i and
         * 3+i for output i, a setup run with a Script may have at most two banks and three
         * outputs.
         */
        public Script wire(int tick, int lever) {
            wired[lever] = tick;
            return this;
        }
    }

    /**
     * Arrays are indexed [tick], or [bank or output][tick] for the two-dimensional ones.
     */
    public static final class Recording {
        public final int length;
        public final Setup setup;
        public final int[] rpm;
        /** FE the dynamo made this tick (after its own buffer and the port ceiling). */
        public final int[] generation;
        public final int[] reserve;
        public final int[] socPct;
        public final FeReserveReport.Stance[] stance;
        public final int[] sustained;
        public final int[] critical;
        public final int[] claim;
        public final int[] rate;
        /** FE delivered to loads this tick (after withholding and buffer room). */
        public final int[] delivered;
        /** FE parked in the bulk wire at the end of the tick. */
        public final int[] bus;
        /**
         * bank holds each bank's FE at tick end, wired or not; bankFlow is its net signed flow
         * that tick, negative for FE lent to the bus and positive for FE parked.
         */
        public final int[][] bank;
        public final int[][] bankFlow;
        /**
         * The FE each output asked for: the smaller of its draw and its free buffer room, even
         * when it was not wired.
         */
        public final int[][] want;
        /** FE moved into the output's buffer this tick. */
        public final int[][] flow;
        public final BatteryControllerPlan.Reason[][] why;
        public final boolean[][] held;
        /** Range load: its level. On/off load: 1 on, 0 off. */
        public final int[][] level;
        /** The range load ran below its top level for lack of buffered FE. */
        public final boolean[][] starved;
        private final int[] wired;

        Recording(Setup setup, int length, int[] wired) {
            this.setup = setup;
            this.length = length;
            // Cloned so later Script.wire calls cannot change a finished recording.
            this.wired = wired.clone();
            int objects = setup.outputs().size();
            int banks = setup.banks().length;
            rpm = new int[length];
            generation = new int[length];
            reserve = new int[length];
            socPct = new int[length];
            stance = new FeReserveReport.Stance[length];
            sustained = new int[length];
            critical = new int[length];
            claim = new int[length];
            rate = new int[length];
            delivered = new int[length];
            bus = new int[length];
            bank = new int[banks][length];
            bankFlow = new int[banks][length];
            want = new int[objects][length];
            flow = new int[objects][length];
            why = new BatteryControllerPlan.Reason[objects][length];
            held = new boolean[objects][length];
            level = new int[objects][length];
            starved = new boolean[objects][length];
        }

        /**
         * Clamps a tick into the recorded range, e.g. with length 100, at(-5) is 0 and at(250) is
         * 99.
         */
        public int at(int tick) {
            return Math.max(0, Math.min(length - 1, tick));
        }

        public int wired(int lever) {
            return wired[lever];
        }

        /** Total FE the banks can hold. */
        public int capacity() {
            int total = 0;
            for (int amount : setup.banks()) total += amount;
            return total;
        }

        public float fill(int tick) {
            int capacity = capacity();
            // reserve counts only wired banks but is divided by the full capacity, so 3000 FE with
            // one of two 2000 FE banks unwired still reads 0.75.
            return capacity <= 0 ? 0f : (float) reserve[at(tick)] / capacity;
        }

        /**
         * Scans from from, with negatives treated as 0, and returns -1 when the stance never
         * occurs.
         */
        public int firstStance(FeReserveReport.Stance target, int from) {
            for (int tick = Math.max(0, from); tick < length; tick++) {
                if (stance[tick] == target) return tick;
            }
            return -1;
        }

        public int firstWhy(int output, BatteryControllerPlan.Reason target, int from) {
            for (int tick = Math.max(0, from); tick < length; tick++) {
                if (why[output][tick] == target) return tick;
            }
            return -1;
        }
    }

    /** FE a range load burns per tick at the given level. */
    static int rangeDraw(int level) {
        return switch (level) {
            case 3 -> 256;
            case 2 -> 64;
            case 1 -> 16;
            default -> 0;
        };
    }

    public static Recording run(Setup setup, Script script) {
        Recording out = new Recording(setup, script.length, script.wired);
        int objects = setup.outputs().size();
        int banks = setup.banks().length;
        // Cloned so the Setup's start charges are left untouched and the same setup can be run
        // again.
        int[] stored = setup.bankStart().clone();
        int[] objectBuffer = new int[objects];
        boolean[] objectHeld = new boolean[objects];
        // withheld switches a load off in the burn phase; it is set when a zero grant's reason is
        // a withholding one and cleared by any positive grant.
        boolean[] withheld = new boolean[objects];
        FeReserveReport.Stance lastStance = null;
        // Both budgets are fixed for the whole run: portBudget caps the discharge offered to the
        // reserve assessment, and dumpBudget caps how much FE is parked in banks per tick.
        int portBudget = setup.portRate() * 3;
        int dumpBudget = setup.portRate() * 3;
        int dynamo = 0;
        int rpm = 0;
        int bus = 0;
        float bulkAvg = 0f;
        int bulkRate = 0;
        for (int tick = 0; tick < script.length; tick++) {
            // rpm changes only on scripted ticks and otherwise carries over.
            if (script.rpm.containsKey(tick)) rpm = script.rpm.get(tick);
            // Adds floor(|rpm| × fePerRpm) to what the dynamo kept and caps it at dynamoBuffer,
            // e.g. 100 kept, rpm -64, fePerRpm 2.5 gives 260, cut to a 200 buffer, so 60 is lost.
            int capacity = Math.min(
                    setup.dynamoBuffer(), dynamo + (rpm == 0 ? 0 : (int) Math.floor(Math.abs(rpm) * setup.fePerRpm())));
            boolean[] bankOn = new boolean[banks];
            for (int i = 0; i < banks; i++) bankOn[i] = tick >= script.wired[1 + i];
            // Room for FE to park on the bulk wire this tick.
            int room = Math.max(0, setup.busCapacity() - bus);
            // Before the dynamo's onset nothing is lifted, but its buffer still fills. Otherwise,
            // with capacity 200, dynamoRate 128, portCeiling 256 and only 50 bus room, 50 is
            // lifted and 150 stays.
            int lifted = tick < script.wired[0]
                    ? 0
                    : Math.min(capacity, Math.min(Math.min(setup.dynamoRate(), setup.portCeiling()), room));
            dynamo = capacity - lifted;
            bus += lifted;
            int generated = lifted;
            // Only wired banks count toward the stored FE and capacity that steer this tick's
            // decisions.
            int bankStored = 0;
            int bankCapacity = 0;
            for (int i = 0; i < banks; i++) {
                if (bankOn[i]) {
                    bankStored += stored[i];
                    bankCapacity += setup.banks()[i];
                }
            }
            // Computed in long so large banks do not overflow, e.g. 1500 of 4000 gives 37.
            int pct = bankCapacity <= 0 ? 0 : (int) Math.max(0L, Math.min(100L, bankStored * 100L / bankCapacity));
            List<BatteryControllerPlan.Output> objs = new ArrayList<>(objects);
            int[] mustHave = new int[objects];
            for (int i = 0; i < objects; i++) {
                Output object = setup.outputs().get(i);
                // A RANGE load holding 1900 of 2000 wants min(256, 100) = 100; unwired outputs
                // offer a want and ceiling of 0.
                mustHave[i] = Math.min(object.load().draw(), Math.max(0, object.load().buffer() - objectBuffer[i]));
                boolean on = tick >= script.wired[3 + i];
                objs.add(new BatteryControllerPlan.Output(on, true, BatteryOutputMode.DIRECT, on ? mustHave[i] : 0,
                        on ? setup.portCeiling() : 0, 0, object.floorPct(), object.priority(), objectHeld[i], false, 0));
            }
            int critical = BatteryControllerPlan.criticalWant(objs);
            // Discharge on offer is limited by portBudget and by stored FE, the wired ceiling is
            // at least 1, and lastStance and bulkRate come from the previous tick.
            FeReserveBand.Params params = new FeReserveBand.Params(
                    bankStored, bankCapacity, generated, bulkRate, Math.min(portBudget, bankStored),
                    Math.max(1, BatteryControllerPlan.wiredCeiling(objs)), setup.band(), setup.rideTicks(), lastStance,
                    critical);
            FeReserveReport report = FeReserveBand.assess(0L, params);
            // The banks discharge the larger of the sustained and critical draws, but never more
            // than wired banks hold.
            int discharge = Math.min(Math.max(report.sustainedDraw(), report.criticalDraw()), bankStored);
            int rateRoom = 0;
            // Per wired bank, the lesser of bankRate and its free space bounds what a claim can
            // take.
            for (int i = 0; i < banks; i++) {
                if (bankOn[i]) rateRoom += Math.min(setup.bankRate(), setup.banks()[i] - stored[i]);
            }
            // What the banks may take from the bus this tick.
            int accept = Math.min(FeChargePolicy.claimable(bus, discharge, critical), FeChargePolicy.claim(
                    generated, pct, bankCapacity, setup.band(), setup.claimPct(), rateRoom));
            // The plan sees the bus plus planned discharge minus what the banks claim back,
            // floored at 0.
            BatteryControllerPlan.Plan plan = BatteryControllerPlan.plan(objs, generated,
                    Math.max(0, bus + discharge - accept), pct, accept);
            int delivered = 0;
            int drawn = 0;
            int[] fluxFlow = new int[banks];
            for (int i = 0; i < objects; i++) {
                BatteryControllerPlan.Grant grant = plan.grants().get(i);
                out.why[i][tick] = grant.reason();
                out.held[i][tick] = grant.held();
                objectHeld[i] = grant.held();
                out.want[i][tick] = mustHave[i];
                // A zero grant moves no FE, and only its reason decides whether the load is
                // withheld.
                if (grant.granted() <= 0) {
                    withheld[i] = grant.reason().isWithheld();
                    continue;
                }
                // Top the bus up from the banks when it can't cover the grant.
                if (bus < grant.granted()) {
                    int shortfall = grant.granted() - bus;
                    for (int b = 0; b < banks && shortfall > 0; b++) {
                        if (!bankOn[b]) continue;
                        int supply = Math.min(Math.min(shortfall, setup.bankRate() + fluxFlow[b]), stored[b]);
                        stored[b] -= supply;
                        fluxFlow[b] -= supply;
                        bus += supply;
                        drawn += supply;
                        shortfall -= supply;
                    }
                }
                withheld[i] = false;
                // The output takes only what its buffer still has room for.
                Output object = setup.outputs().get(i);
                // FE pulled from banks but not taken for lack of buffer room stays on the bus and
                // may be parked back this same tick.
                int granted = Math.min(Math.min(grant.granted(), bus), Math.max(0, object.load().buffer() - objectBuffer[i]));
                objectBuffer[i] += granted;
                bus -= granted;
                out.flow[i][tick] = granted;
                delivered += granted;
            }
            // Park whatever is left on the bus in the banks.
            int banked = 0;
            // Anything left after the dump budget or bank limits stays on the bus, shrinking the
            // dynamo's room next tick.
            if (bus > 0) {
                int dump = Math.min(bus, dumpBudget);
                for (int b = 0; b < banks && dump > 0; b++) {
                    if (!bankOn[b]) continue;
                    int supply = Math.min(Math.min(dump, setup.bankRate()), setup.banks()[b] - stored[b]);
                    stored[b] += supply;
                    fluxFlow[b] += supply;
                    bus -= supply;
                    banked += supply;
                    dump -= supply;
                }
            }
            // Smoothed net bank flow, rounded away from zero.
            float raw = banked - drawn;
            bulkAvg = bulkAvg * 0.75f + raw * 0.25f;
            bulkRate = bulkAvg > 0f ? (int) Math.ceil(bulkAvg - 0.001f) : bulkAvg < 0f ? (int) Math.floor(bulkAvg + 0.001f) : 0;
            for (int i = 0; i < objects; i++) {
                Output object = setup.outputs().get(i);
                if (object.load() == Load.RANGE) {
                    // Step down until the buffer covers the level's draw.
                    int max = withheld[i] ? 0 : 3;
                    int lit = max;
                    while (lit > 0 && objectBuffer[i] < rangeDraw(lit)) lit--;
                    objectBuffer[i] -= rangeDraw(lit);
                    out.level[i][tick] = lit;
                    out.starved[i][tick] = lit < max;
                } else {
                    // An on/off load runs only when its full draw is already buffered.
                    boolean on = !withheld[i] && objectBuffer[i] >= object.load().draw();
                    if (on) objectBuffer[i] -= object.load().draw();
                    out.level[i][tick] = on ? 1 : 0;
                }
            }
            // Stored so the next tick's reserve assessment knows the stance it is coming from.
            lastStance = report.stance();
            out.rpm[tick] = rpm;
            out.generation[tick] = generated;
            // bank records every bank, but reserve sums only wired ones.
            int onReserve = 0;
            for (int i = 0; i < banks; i++) {
                out.bank[i][tick] = stored[i];
                out.bankFlow[i][tick] = fluxFlow[i];
                if (bankOn[i]) onReserve += stored[i];
            }
            out.reserve[tick] = onReserve;
            // Recomputed from end-of-tick charge, so it can differ from pct, which was taken
            // before this tick's flows.
            out.socPct[tick] = bankCapacity <= 0 ? 0 : (int) Math.max(0L, Math.min(100L, onReserve * 100L / bankCapacity));
            out.stance[tick] = report.stance();
            out.sustained[tick] = report.sustainedDraw();
            out.critical[tick] = report.criticalDraw();
            out.claim[tick] = accept;
            out.rate[tick] = bulkRate;
            out.delivered[tick] = delivered;
            out.bus[tick] = bus;
        }
        return out;
    }
}
