/*
 * Simulates a small power rig tick by tick for tutorial scenes and records every quantity into
 * per-tick arrays that a scene can query. A caller builds a Setup and a Script of timed changes,
 * then calls run. Each tick, run applies that tick's script entries, smooths generation and takes
 * upkeep. It then decides which machines get fed, lets each machine pay its cycle from its own
 * buffer, refills the brick from the dynamos and writes the tick into a Recording. In AUTO,
 * autoStep builds the controller's supply and device list; in other modes the Node buffers go to
 * FeGridSolver, and POLICY writes tier and shed results back.
 */
package com.alsator.power.ponder;

import com.alsator.power.FeGridNode;
import com.alsator.power.FeGridSolver;
import com.alsator.power.FeLock;
import com.alsator.power.FeServePolicy;
import com.alsator.power.PduAutoController;
import com.alsator.power.PduMode;
import com.alsator.power.PduReason;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * The model behind the FE tutorial scenes: a small deterministic rig plus a runner that records the
 * rig's full state over a scripted timeline.
 *
 * <p>In AUTO mode the rig instantiates {@link PduAutoController} and drives its pure pass directly,
 * so the recorded admits, sheds and supply numbers are the controller's own decisions. In the other
 * modes the serve walk is done by {@link FeGridSolver} over small inline machine buffers.
 */
public final class FePonderPlant {

    /**
     * Holds only static members and nested types, so it is never instantiated.
     */
    private FePonderPlant() {}

    /** The mechanical shape of a machine — what {@code pay} does to its buffer each tick. */
    public enum Kind { MOTOR, REPELLER, RANGE, LAMP }

    /**
     * One wired machine. {@code start} is where its buffer opens the timeline, clamped to
     * {@code [0, buffer]}.
     */
    public record Machine(
            String name,
            int tier,
            int draw,
            int buffer,
            int rate,
            Kind kind,
            int start) {

        /**
         * Clamps start before the fields are assigned: a start of -5 becomes 0, and a start of
         * 9,000 with buffer 8,000 becomes 8,000.
         */
        public Machine {
            start = Math.max(0, Math.min(buffer, start));
        }

        /** This machine at a full buffer — the common opening position. */
        public Machine full() {
            // Passes buffer as start; the compact constructor clamps it again, which leaves it
            // unchanged for a non-negative buffer.
            return new Machine(name, tier, draw, buffer, rate, kind, buffer);
        }
    }

    /**
     * The knobs a storyboard varies to make a thing visibly happen inside a scene.
     *
     * @param bufferCapacity the brick buffer, FE.
     * @param floorPct       the low fuse, percent of capacity.
     * @param restorePct     the restore line, percent of capacity.
     * @param burstMarginPct the controller's burst headroom, percent of generation.
     * @param dwellTicks     passed to the controller's tuning as its dwell time.
     * @param restoreIntervalTicks passed to the controller's tuning as its restore interval.
     * @param rideHorizonTicks ticks over which the buffer above the floor is spread as extra supply.
     * @param supplyReadIntervalTicks the measured-supply refresh cadence.
     * @param upkeep         control-plane draw charged per tick.
     * @param observedDecay  factor per tick applied to the trailing intake bridge.
     * @param fePerRpm       potential conversion, FE per rpm.
     * @param dynamoBuffer   per-dynamo buffer capacity.
     * @param dynamoRate     per-dynamo output rate per tick.
     */
    public record Tuning(
            int bufferCapacity,
            int floorPct,
            int restorePct,
            int burstMarginPct,
            int dwellTicks,
            int restoreIntervalTicks,
            int rideHorizonTicks,
            int supplyReadIntervalTicks,
            int upkeep,
            float observedDecay,
            double fePerRpm,
            int dynamoBuffer,
            int dynamoRate) {

        /** The default tuning. */
        public static Tuning defaults() {
            // With these values floorEnergy is 76,800 FE and restoreEnergy is 230,400 FE of the
            // 512,000 FE brick.
            return new Tuning(512_000, 15, 45, 10, 60, 20, 600, 10, 51, 0.98f, 1.40625, 64_000, 4_096);
        }

        /**
         * Rounds capacity times the percentage taken as a float, so 512,000 at 15% gives 76,800;
         * run and autoStep set belowFloor when the post-upkeep pool is strictly less than this.
         */
        public int floorEnergy() {
            return Math.round(bufferCapacity * (floorPct / 100f));
        }

        /**
         * Uses the same rounding as the floor; a post-upkeep pool strictly above this value counts
         * as surplus in both run and autoStep.
         */
        public int restoreEnergy() {
            return Math.round(bufferCapacity * (restorePct / 100f));
        }
    }

    /**
     * The opening state of the rig.
     *
     * @param machines the wired devices; a machine's index is its position in this list.
     * @param dynamos  how many dynamos reach the interface.
     * @param wireCeiling the wire ceiling, FE/tick.
     * @param feedCeiling the generation ingress ceiling, FE/tick.
     * @param energy   opening buffer level, FE.
     * @param mode     the controller's opening mode.
     * @param tuning   the knobs.
     */
    public record Setup(
            List<Machine> machines,
            int dynamos,
            int wireCeiling,
            int feedCeiling,
            int energy,
            PduMode mode,
            Tuning tuning) {}

    /**
     * Scripted changes, each applied at the start of its tick before that tick re-decides. A script
     * is a list of independent timetables — one per kind of change.
     */
    public static final class Script {

        /** Total ticks to simulate. */
        final int length;

        /**
         * Entries are {tick, dynamo, rpm}; run scans every list in full each tick, so entries need
         * no ordering, and for the same tick and target the later-added entry wins.
         */
        private final List<int[]> rpm = new ArrayList<>();
        /**
         * Entries are {tick, mode} boxed in Object[], so run casts both values back when it
         * applies them.
         */
        private final List<Object[]> modes = new ArrayList<>();
        /**
         * Entries are {tick, machine index, FeLock}, boxed and cast back by run like the mode
         * entries.
         */
        private final List<Object[]> locks = new ArrayList<>();
        /**
         * Any entry here also makes run open that machine unwired, whatever tick the entry names.
         */
        private final List<int[]> wires = new ArrayList<>();
        private final List<int[]> tiers = new ArrayList<>();

        /**
         * length fixes how many ticks run simulates and the size of every Recording series.
         */
        public Script(int length) {
            this.length = length;
        }

        /** Set {@code dynamo}'s speed (rpm) at {@code tick}. */
        public Script rpm(int tick, int dynamo, int value) {
            // run ignores a dynamo index outside the setup's dynamo count when it applies this
            // entry.
            rpm.add(new int[] {tick, dynamo, value});
            return this;
        }

        /** Switch to {@code mode} at {@code tick}. */
        public Script mode(int tick, PduMode mode) {
            // Each builder method returns this so a storyboard can chain its timetable calls.
            modes.add(new Object[] {tick, mode});
            return this;
        }

        /** Set {@code machine}'s lock at {@code tick}. */
        public Script lock(int tick, int machine, FeLock lock) {
            // The machine index must lie inside the setup's machine list, because run indexes its
            // lock array with it directly.
            locks.add(new Object[] {tick, machine, lock});
            return this;
        }

        /** Wire {@code machine} in at {@code tick}; it starts unwired until then. */
        public Script wire(int tick, int machine) {
            // After its tick a wired machine stays connected, because no script entry disconnects
            // it.
            wires.add(new int[] {tick, machine});
            return this;
        }

        /** Set {@code machine}'s tier at {@code tick}. */
        public Script tier(int tick, int machine, int tier) {
            // run writes the new tier both to its tier array and to the machine's Node, so the
            // AUTO device list and the MANUAL walk see it in the same tick.
            tiers.add(new int[] {tick, machine, tier});
            return this;
        }

        public int length() {
            return length;
        }
    }

    /** One admit or shed edge: {@code machine} came on or off at {@code tick} for {@code reason}. */
    public record Flip(int tick, int machine, boolean on, PduReason reason) {}

    /** The recorded run: per-tick state for every quantity a scene might assert against. */
    public static final class Recording {

        public final Setup setup;
        public final int length;

        /**
         * energy is the brick level at the end of each tick, after serving, paying and the dynamo
         * refill; intake is what the dynamos moved in; potential is the raw dynamo sum before
         * smoothing.
         */
        public final int[] energy;
        public final int[] intake;
        public final int[] potential;
        /** EMA-smoothed generation — the controller's supply input. */
        public final int[] generation;
        /** The controller's run budget in AUTO off surplus; {@code Integer.MAX_VALUE} otherwise. */
        public final int[] runBudget;
        /**
         * Both flags come from the post-upkeep pool before serving; in AUTO they are the values of
         * the supply autoStep built.
         */
        public final boolean[] surplus;
        public final boolean[] belowFloor;
        /**
         * The mode in force after that tick's scripted switches.
         */
        public final PduMode[] mode;
        /**
         * In AUTO these count wired machines that are not FORCE_OFF, admitted or not, and shed
         * stays 0 on any tick where nothing is served; in other modes they are the solver's own
         * counts.
         */
        public final int[] servedCount;
        public final int[] shedCount;
        /** EMA-smoothed requested draw in AUTO; 0 in the other modes. */
        public final int[] demandShown;
        /** The admitted draw from the AUTO plan; 0 in the other modes. */
        public final int[] servedDemand;

        /** [machine][tick] */
        public final boolean[][] admitted;
        /** [machine][tick] — the device is doing its thing this tick. */
        public final boolean[][] working;
        /** [machine][tick] */
        public final PduReason[][] reason;
        /**
         * fed is the FE put into each machine's buffer that tick; buffer is its level after
         * paying.
         */
        public final int[][] fed;
        public final int[][] buffer;
        public final boolean[][] connected;
        public final int[][] tier;

        /** [dynamo][tick] */
        public final int[][] rpm;

        /** Every admit/shed edge, in time order, across all machines. */
        public final List<Flip> flips = new ArrayList<>();

        /**
         * Allocates every series at the script length; per-machine series are [machine][tick] and
         * rpm has one row per dynamo.
         */
        Recording(Setup setup, int length) {
            this.setup = setup;
            this.length = length;
            int n = setup.machines().size();
            energy = new int[length];
            intake = new int[length];
            potential = new int[length];
            generation = new int[length];
            runBudget = new int[length];
            surplus = new boolean[length];
            belowFloor = new boolean[length];
            mode = new PduMode[length];
            servedCount = new int[length];
            shedCount = new int[length];
            demandShown = new int[length];
            servedDemand = new int[length];
            admitted = new boolean[n][length];
            working = new boolean[n][length];
            reason = new PduReason[n][length];
            fed = new int[n][length];
            buffer = new int[n][length];
            connected = new boolean[n][length];
            tier = new int[n][length];
            rpm = new int[setup.dynamos()][length];
        }

        public int machines() {
            return setup.machines().size();
        }

        public Machine machine(int index) {
            return setup.machines().get(index);
        }

        /**
         * Clamps a tick into [0, length - 1], so with length 100, at(-3) reads tick 0 and at(140)
         * reads tick 99.
         */
        public int at(int t) {
            return Math.max(0, Math.min(length - 1, t));
        }

        /**
         * Fraction of the brick filled at the clamped tick; 256,000 FE of 512,000 gives 0.5.
         */
        public float fill(int t) {
            return (float) energy[at(t)] / setup.tuning().bufferCapacity();
        }

        /** The full draw of every device in the setup. */
        public int demand() {
            // Sums the setup draw of every machine, whatever its wiring, lock or admit state.
            int sum = 0;
            for (Machine m : setup.machines()) {
                sum += m.draw();
            }
            return sum;
        }

        /** The draw of the machines admitted at {@code t}. */
        public int admittedDemand(int t) {
            // Reads the clamped tick and adds each admitted machine's setup draw.
            int k = at(t);
            int sum = 0;
            for (int i = 0; i < machines(); i++) {
                if (admitted[i][k]) {
                    sum += machine(i).draw();
                }
            }
            return sum;
        }

        /** The first tick at or after {@code from} where {@code machine}'s admit switched to {@code on}. */
        public int flip(int machine, boolean on, int from) {
            // run appends flips in tick order, so the first match is the earliest; returns -1 when
            // no such edge exists.
            for (Flip f : flips) {
                if (f.machine() == machine && f.on() == on && f.tick() >= from) {
                    return f.tick();
                }
            }
            return -1;
        }

        /**
         * The first tick at or after {@code from} where the buffer is at or below {@code level}
         * ({@code below}) or above it (otherwise).
         */
        public int crossing(int level, boolean below, int from) {
            // A negative from starts at tick 0, and the method returns -1 if the buffer never
            // crosses in the rest of the run; level 76,800 with below true finds the first tick at
            // or under 76,800.
            for (int t = Math.max(0, from); t < length; t++) {
                if (below ? energy[t] <= level : energy[t] > level) {
                    return t;
                }
            }
            return -1;
        }

    }

    /** Run {@code script} off {@code setup}, recording every tick. */
    public static Recording run(Setup setup, Script script) {
        Tuning t = setup.tuning();
        int n = setup.machines().size();
        int length = script.length();
        Recording rec = new Recording(setup, length);

        // The real control layer.
        PduAutoController ctrl = new PduAutoController();
        // Only dwell and restore interval reach the controller; the other knobs act in this runner
        // and in autoStep.
        ctrl.setTuning(new PduAutoController.Tuning(t.dwellTicks(), t.restoreIntervalTicks()));

        // ---- grid substrate: per-machine buffers served by the shared solver ----
        Node[] nodes = new Node[n];
        // Each Node opens at its machine's clamped start and lives for the whole run, so machine
        // buffers carry across ticks and mode switches.
        for (int i = 0; i < n; i++) {
            nodes[i] = new Node(i, setup.machines().get(i));
        }
        FeLock[] lock = new FeLock[n];
        // Locks start at NONE and change only through the script.
        Arrays.fill(lock, FeLock.NONE);
        boolean[] connected = new boolean[n];
        int[] tier = new int[n];
        for (int i = 0; i < n; i++) {
            // The lambda below needs an effectively final copy of the index.
            final int fi = i;
            // Machines open wired unless the script wires them in later.
            connected[i] = script.wires.stream().noneMatch(w -> w[1] == fi);
            // The tier is kept both here and on the Node, because autoStep reads the array and
            // POLICY reads the Node.
            tier[i] = setup.machines().get(i).tier();
            nodes[i].tier = tier[i];
        }

        // Every dynamo spins at 0 rpm until the script sets it.
        int[] rpm = new int[setup.dynamos()];
        // Each dynamo's own buffer is filled from its potential and drained into the brick later
        // in the tick.
        int[] dyno = new int[setup.dynamos()];
        // Opening energy is clamped into [0, capacity].
        int energy = Math.max(0, Math.min(t.bufferCapacity(), setup.energy()));
        PduMode mode = setup.mode();
        // intake is the previous tick's brick intake, the input to the observed bridge.
        int intake = 0;
        int observed = 0;
        // readPot holds potential sampled only every supplyReadIntervalTicks.
        int readPot = 0;
        // beat is the smoothed generation; -1 marks it unseeded, so the first tick takes raw
        // directly.
        float beat = -1;
        boolean[] prevAdmit = new boolean[n];
        Arrays.fill(prevAdmit, true);
        // -1 marks the display average unseeded; every non-AUTO tick resets it, so a return to
        // AUTO restarts the average from that tick's demand.
        float shownDemand = -1;

        for (int tick = 0; tick < length; tick++) {
            // All script kinds are applied before anything is decided, so a change at tick t
            // already shapes tick t's serve.
            for (int[] e : script.rpm) if (e[0] == tick && e[1] >= 0 && e[1] < rpm.length) rpm[e[1]] = e[2];
            for (Object[] e : script.modes) if ((int) e[0] == tick) mode = (PduMode) e[1];
            for (Object[] e : script.locks) if ((int) e[0] == tick) lock[(int) e[1]] = (FeLock) e[2];
            for (int[] e : script.wires) if (e[0] == tick) connected[e[1]] = true;
            for (int[] e : script.tiers) if (e[0] == tick) {
                tier[e[1]] = e[2];
                nodes[e[1]].tier = e[2];
            }

            // This tick's generation, before the serve — the controller's same-cycle input.
            int potential = 0;
            for (int d = 0; d < rpm.length; d++) {
                potential += potentialOf(rpm[d], t);
            }
            // With the default interval of 10, readPot refreshes at ticks 0, 10, 20 and holds in
            // between; an interval of 0 or less is treated as 1.
            if (tick % Math.max(1, t.supplyReadIntervalTicks()) == 0) {
                readPot = potential; // the slow reader: the bridge's input
            }
            // observed jumps up to the previous intake at once and otherwise decays each tick, so
            // 1,000 becomes 980 under the default factor unless intake is higher.
            observed = Math.max(intake, Math.round(observed * t.observedDecay()));
            // The smoothed input is the larger of the sampled potential and the observed intake.
            int raw = Math.max(readPot, observed);
            // An average with weight 0.1: from beat 1,000 and raw 2,000 it moves to 1,100.
            beat = beat < 0 ? raw : beat + (raw - beat) * 0.1f;
            int gen = Math.max(0, Math.round(beat));

            // Upkeep is taken first and never pushes energy below 0; the rest is the pool that
            // serving may spend.
            int drain = Math.min(energy, t.upkeep());
            int pool = energy - drain;
            int[] fed = new int[n];
            PduReason[] reason = new PduReason[n];
            boolean[] admit = new boolean[n];
            int runBudget = Integer.MAX_VALUE;
            int servedCount = 0;
            int shedCount = 0;
            int servedDemand = 0;
            // These defaults hold in non-AUTO modes; the AUTO branch overwrites them with the
            // supply's own flags.
            boolean surp = pool > t.restoreEnergy();
            boolean below = pool < t.floorEnergy();

            if (mode == PduMode.AUTO) {
                // ===== the real controller decides what runs =====
                Auto step = autoStep(ctrl, setup, t, lock, connected, tier, pool, gen, tick);
                // Unlimited while in surplus, otherwise the controller's budget.
                runBudget = step.surplus ? Integer.MAX_VALUE : step.supply.runBudget();
                // The flags are re-read from the step, so the recording shows exactly what the
                // controller was given.
                surp = step.surplus;
                below = step.supply.belowFloor();
                // Serve straight from the admitted set, up to the wire ceiling.
                int headroom = Math.min(pool, setup.wireCeiling());
                for (int i = 0; i < n; i++) {
                    // The plan is queried with key index + 1, the same keys autoStep gave the
                    // controller.
                    admit[i] = step.plan.isRunning(i + 1L);
                    reason[i] = step.plan.reasonFor(i + 1L);
                    if (admit[i]) {
                        // Each admitted machine gets at most its draw and its free room, in index
                        // order, so low indices fill first when headroom runs short.
                        int give = Math.min(headroom, Math.min(setup.machines().get(i).draw(), nodes[i].room()));
                        nodes[i].energy += give;
                        headroom -= give;
                        fed[i] += give;
                    }
                }
                // Takes the total delivered this tick out of the pool, never below 0.
                pool = Math.max(0, pool - sum(fed));

                // The display's count of what is wired and unlocked — OFF vanishes it from the count.
                int autoDemand = 0;
                // Wired machines that are not FORCE_OFF make up the displayed demand and the
                // served count.
                for (int i = 0; i < n; i++) {
                    if (!connected[i] || lock[i] == FeLock.FORCE_OFF) {
                        continue;
                    }
                    autoDemand += setup.machines().get(i).draw();
                    if (admit[i]) {
                        servedCount++;
                    }
                }
                for (int i = 0; i < n; i++) {
                    // A machine counts as shed only when at least one machine is served.
                    if (connected[i] && lock[i] != FeLock.FORCE_OFF && !admit[i] && servedCount > 0) {
                        shedCount++;
                    }
                }
                // Taken from the plan, not from fed, so it can differ from what the buffers
                // actually took.
                servedDemand = step.plan.admittedDemand();
                // Display average with weight 0.1, seeded by the first AUTO tick's demand.
                shownDemand = shownDemand < 0 ? autoDemand : shownDemand + (autoDemand - shownDemand) * 0.1f;
            } else {
                // ===== the manual servers: MANUAL by priority, other modes flat =====
                int headroom = pool;
                List<FeGridNode> members = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    // Shed flags reset every tick; unwired machines are left out with no reason,
                    // and FORCE_OFF machines are left out with LOCKED_OFF.
                    nodes[i].shed = false;
                    if (!connected[i]) {
                        continue;
                    }
                    if (lock[i] == FeLock.FORCE_OFF) {
                        reason[i] = PduReason.LOCKED_OFF;
                        continue;
                    }
                    members.add(nodes[i]);
                }
                for (Node nd : nodes) {
                    // Every node's served total is zeroed, excluded ones included, before this
                    // tick's deliveries accumulate through receiveEnergy.
                    nd.served = 0;
                }
                // MANUAL uses the priority walk ordered by the tier POLICY reports, and every
                // other non-AUTO mode uses the flat walk; run reads the outcome back from each
                // node's shed flag and served total.
                FeGridSolver.BranchResult walk = mode == PduMode.MANUAL
                        ? FeGridSolver.serveByPriority(members, headroom, tick, null, null, POLICY)
                        : FeGridSolver.serveFlat(members, headroom, tick, null, POLICY);
                pool = Math.max(0, pool - walk.delivered());
                servedCount = walk.served();
                shedCount = walk.shed();
                // Resets the display average so a later AUTO tick starts it afresh.
                shownDemand = -1;
                for (int i = 0; i < n; i++) {
                    fed[i] = nodes[i].served;
                    // Admitted means wired, not FORCE_OFF and not shed.
                    admit[i] = connected[i] && lock[i] != FeLock.FORCE_OFF && !nodes[i].shed;
                    // Machines still without a reason, unwired ones included, record TIER_SHED if
                    // shed and RUNNING otherwise.
                    if (reason[i] == null) {
                        reason[i] = nodes[i].shed ? PduReason.TIER_SHED : PduReason.RUNNING;
                    }
                }
            }

            // ---- pay: each wired machine that is not asleep runs its cycle from its own buffer ----
            for (int i = 0; i < n; i++) {
                // A wired machine sleeps when FORCE_OFF, or when it is not admitted and not
                // FORCE_ON, so FORCE_ON keeps it working from its own buffer; an unwired machine
                // is never marked asleep.
                boolean asleep = connected[i] && (lock[i] == FeLock.FORCE_OFF || (!admit[i] && lock[i] != FeLock.FORCE_ON));
                rec.working[i][tick] = nodes[i].pay(asleep);
                rec.connected[i][tick] = connected[i];
                rec.tier[i][tick] = tier[i];
            }

            // ---- generate → bridge → extract to the brick. The machines had first claim on the FE. ----
            int dynoSum = 0;
            for (int d = 0; d < rpm.length; d++) {
                // Each dynamo takes its potential up to its free space: a 64,000 buffer holding
                // 63,800 with potential 360 takes 200.
                int pull = Math.min(potentialOf(rpm[d], t), t.dynamoBuffer() - dyno[d]);
                dyno[d] += pull;
                dynoSum += dyno[d];
            }
            // The brick accepts the least of its free space above the pool, the dynamos' total
            // stored FE and the feed ceiling.
            int bank = Math.min(t.bufferCapacity() - pool, Math.min(dynoSum, setup.feedCeiling()));
            int moved = bank;
            // Dynamos drain in index order at most dynamoRate each, so a bank of 10,000 from two
            // dynamos each holding at least 4,096 moves 8,192 and leaves 1,808 unfilled.
            for (int d = 0; d < rpm.length && bank > 0; d++) {
                int out = Math.min(bank, Math.min(dyno[d], t.dynamoRate()));
                dyno[d] -= out;
                bank -= out;
            }
            // Only the FE that actually left the dynamos is credited; intake also feeds the next
            // tick's observed bridge.
            energy = pool + (moved - bank);
            intake = moved - bank;

            // ---- record ----
            rec.energy[tick] = energy;
            rec.intake[tick] = intake;
            rec.potential[tick] = potential;
            rec.generation[tick] = gen;
            rec.runBudget[tick] = runBudget;
            rec.surplus[tick] = surp;
            rec.belowFloor[tick] = below;
            rec.mode[tick] = mode;
            rec.servedCount[tick] = servedCount;
            rec.shedCount[tick] = shedCount;
            // Non-AUTO ticks record 0 because their display average was reset to -1.
            rec.demandShown[tick] = shownDemand < 0 ? 0 : Math.round(shownDemand);
            rec.servedDemand[tick] = servedDemand;
            for (int d = 0; d < rpm.length; d++) {
                rec.rpm[d][tick] = rpm[d];
            }
            for (int i = 0; i < n; i++) {
                rec.admitted[i][tick] = admit[i];
                // A null reason is recorded as RUNNING.
                rec.reason[i][tick] = reason[i] == null ? PduReason.RUNNING : reason[i];
                rec.fed[i][tick] = fed[i];
                rec.buffer[i][tick] = nodes[i].energy;
                // Tick 0 never yields a flip, so its admits are the baseline; flips are appended
                // in tick order, which Recording.flip relies on.
                if (tick > 0 && admit[i] != prevAdmit[i]) {
                    rec.flips.add(new Flip(tick, i, admit[i], rec.reason[i][tick]));
                }
                prevAdmit[i] = admit[i];
            }
        }
        return rec;
    }

    /**
     * Totals the per-machine FE fed in the AUTO branch.
     */
    private static int sum(int[] a) {
        int s = 0;
        for (int v : a) {
            s += v;
        }
        return s;
    }

    /** Flat-rate generation potential for {@code rpm}'s magnitude. */
    public static int potentialOf(int rpm, Tuning t) {
        // Uses the magnitude, so 256 or -256 rpm at the default rate gives floor(360.0) = 360 FE,
        // while 0 rpm gives 0.
        double abs = Math.abs(rpm);
        return abs <= 0.01 ? 0 : Math.max(0, (int) Math.floor(abs * t.fePerRpm()));
    }

    /**
     * Keeps the supply beside the plan so run can record the supply's budget and floor flag.
     */
    private record Auto(PduAutoController.Plan plan, PduAutoController.Supply supply, boolean surplus) {}

    /** Derives the supply, assembles the device list and asks the controller for this tick's plan. */
    private static Auto autoStep(
            PduAutoController ctrl, Setup setup, Tuning t, FeLock[] lock, boolean[] connected, int[] tier, int band, int gen, long tick) {
        // band is the post-upkeep pool that run passes in.
        int floor = t.floorEnergy();
        boolean below = band < floor;
        // Spreads the buffer above the floor over the horizon: with the defaults, a band of
        // 136,800 gives (136,800 - 76,800) / 600 = 100 FE per tick.
        int ride = Math.max(0, band - floor) / Math.max(1, t.rideHorizonTicks());
        boolean surp = band > t.restoreEnergy();
        int wire = setup.wireCeiling();
        int up = t.upkeep();
        // In surplus both tracks are wire minus upkeep; otherwise admission adds ride to
        // generation minus upkeep while the run budget does not. Both are capped at the wire, so
        // gen 2,000, upkeep 51, ride 100 and wire 4,000 give 2,049 and 1,949.
        int admitTrack = surp ? Math.max(0, wire - up) : Math.min(wire, Math.max(0, gen - up) + ride);
        int runBudgetTrack = surp ? Math.max(0, wire - up) : Math.min(wire, Math.max(0, gen - up));
        // The same idea without subtracting upkeep, giving 2,100 in the previous example.
        int admitRide = surp ? wire : Math.min(wire, gen + ride);
        // The first argument is burstMarginPct of gen, 200 for gen 2,000 at 10%; the third adds
        // ride only in surplus.
        int margin = PduAutoController.restoreMargin(
                Math.round(gen * (t.burstMarginPct() / 100f)),
                runBudgetTrack,
                surp ? (long) Math.max(0, gen - up) + ride : Math.max(0, gen - up));
        int demand = 0;
        List<PduAutoController.Device> devices = new ArrayList<>();
        for (int i = 0; i < setup.machines().size(); i++) {
            // Unwired machines are never told to the controller.
            if (!connected[i]) {
                continue;
            }
            Machine m = setup.machines().get(i);
            // Keys are index + 1, the keys run queries the plan with; FORCE_OFF devices are still
            // listed with their lock, but their draw is left out of demand.
            devices.add(new PduAutoController.Device((long) (i + 1), tier[i], m.draw(), lock[i]));
            if (lock[i] != FeLock.FORCE_OFF) {
                demand += m.draw();
            }
        }
        // The sixth argument is, in surplus, whether demand exceeds the wire, and otherwise
        // whether the wire is below generation plus ride; the trailing arguments are fixed.
        PduAutoController.Supply supply = new PduAutoController.Supply(
                admitTrack, runBudgetTrack, margin, below, surp, surp ? demand > wire : wire < gen + ride, admitRide, 0, false, false, 0);
        // The same controller instance is asked on every AUTO tick of the run.
        return new Auto(ctrl.decide(devices, supply, tick), supply, surp);
    }

    /** The servers' two mutations, wired into the shared solver. */
    private static final FeServePolicy POLICY = new FeServePolicy() {
        @Override
        public int tierOrdinalOf(FeGridNode node) {
            // Reads the tier run keeps on the Node, so a scripted tier change reaches the MANUAL
            // walk the same tick.
            return ((Node) node).tier;
        }

        // Sets the flag run reads after the walk and clears before the next one.
        @Override
        public void markShed(FeGridNode node, boolean shed) {
            ((Node) node).shed = shed;
        }
    };

    /** A serving machine's buffer: it pays its own draw per cycle. */
    private static final class Node implements FeGridNode, IEnergyStorage {
        /**
         * index is the machine's position; nodeKey adds 1 to match the AUTO keys.
         */
        final int index;
        final Machine machine;
        int energy;
        int tier;
        boolean shed;
        /**
         * FE received this tick through receiveEnergy; run zeroes it before each solver walk.
         */
        int served;

        Node(int index, Machine machine) {
            this.index = index;
            this.machine = machine;
            this.energy = machine.start;
        }

        /**
         * Free buffer space, never negative.
         */
        int room() {
            return Math.max(0, machine.buffer - energy);
        }

        /** One cycle; returns whether the machine worked. An {@code idle} machine does nothing. */
        boolean pay(boolean idle) {
            return switch (machine.kind) {
                // Runs only when awake with at least a full draw; the assignment inside the
                // condition subtracts the draw and always tests true, so 500 FE with draw 200 ends
                // at 300 and works.
                case MOTOR -> !idle && energy >= machine.draw && (energy -= machine.draw) >= 0;
                case REPELLER -> {
                    // Takes what it can up to its draw, so 50 FE with draw 200 drains to 0 and
                    // still counts as working.
                    if (idle) {
                        yield false;
                    }
                    int take = Math.min(machine.draw, energy);
                    energy -= take;
                    yield take > 0;
                }
                // Same full-draw rule as MOTOR.
                case RANGE, LAMP -> !idle && energy >= machine.draw && (energy -= machine.draw) >= 0;
            };
        }

        @Override public long nodeKey() { return index + 1L; }
        @Override public int storedEnergy() { return 0; }
        @Override public void setStoredEnergy(int e) {}
        @Override public int bufferCapacity() { return 0; }
        /**
         * The solver sees each machine's own rate as its transfer rate.
         */
        @Override public int transferRate() { return machine.rate; }
        /**
         * Returns the node itself, so energy sent through it lands in receiveEnergy and this
         * machine's buffer.
         */
        @Override public IEnergyStorage attachedStorage() { return this; }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return true; }
        /**
         * Accepts up to the free room, so room 300 with max 1,000 takes 300; a simulated call
         * reports the amount without changing energy or served.
         */
        @Override public int receiveEnergy(int max, boolean sim) {
            int take = Math.max(0, Math.min(max, room()));
            if (!sim) {
                energy += take;
                served += take;
            }
            return take;
        }
        @Override public int extractEnergy(int max, boolean sim) { return 0; }
        /**
         * The IEnergyStorage view reports the machine buffer's level and capacity.
         */
        @Override public int getEnergyStored() { return energy; }
        @Override public int getMaxEnergyStored() { return machine.buffer; }
    }
}
