/*
 * Simulates a battery reserve controller, its banks and the boards it feeds, one tick at a time,
 * and returns a Recording of every value along the way. Each tick passes through fixed steps in
 * order: the boards ask for energy, FeReserveBand assesses the banks, BatteryControllerPlan grants
 * energy out of a carried pool, and the banks are drained to cover grants. FeBoardDeal then splits
 * the offer, leftover pool charges the banks, an outlook is projected now and then, and each
 * board's PduAutoController picks which devices run. Bank energy, board buffers, device buffers,
 * the pool, the trend and the last stance all carry over from one tick to the next inside run.
 */
package com.alsator.power.ponder;

import com.alsator.power.BatteryControllerPlan;
import com.alsator.power.BatteryOutputMode;
import com.alsator.power.FeBoardDeal;
import com.alsator.power.FeLock;
import com.alsator.power.FePriority;
import com.alsator.power.FeReserveBand;
import com.alsator.power.FeReserveReport;
import com.alsator.power.PduAutoController;
import com.alsator.power.PduReason;
import com.alsator.power.ReserveProjection;
import com.alsator.power.SupplyForecast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tick-by-tick simulation of a reserve controller, its banks and the boards it feeds.
 *
 * <p>Every tick the boards ask, the reserve band assesses the banks, the controller plans its
 * outputs, {@link FeBoardDeal#split} deals the offer out to the boards, and each board's
 * {@link PduAutoController} decides which devices run. Everything is recorded per tick.
 */
public final class FePonderDeal {

    private FePonderDeal() {}

    /** Ticks between two reserve outlook projections. */
    public static final int OUTLOOK_TICKS = 100;

    /** A device's load: its draw per tick and how much it buffers. */
    public enum Load {
        /**
         * Each constant passes its draw and buffer to the constructor. For example, a full RANGE
         * holds 2000 and draws 256 a tick, so it can work 7 whole ticks without being fed (2000 /
         * 256 = 7.8).
         */
        RANGE(256, 2000),
        LAMP(1, 100);

        /** Energy used per tick while it works. */
        final int draw;
        /** How much it holds; the board stops feeding it once it is full. */
        final int buffer;

        Load(int draw, int buffer) {
            this.draw = draw;
            this.buffer = buffer;
        }

        /**
         * Only draw has an accessor; run reads buffer directly as a package field.
         */
        public int draw() {
            return draw;
        }
    }

    /** One device on a board, with its priority tier. */
    public record Device(Load load, FePriority tier) {}

    /** One board and the devices on it. */
    public record Board(long pos, List<Device> devices) {}

    /** The whole net being simulated. */
    public record Setup(
            long controllerPos,
            int[] banks,
            int[] bankStart,
            int bankRate,
            int busCapacity,
            int portCeiling,
            int portRate,
            FeReserveBand.Band band,
            int rideTicks,
            int claimPct,
            FePonderPlant.Tuning boardTuning,
            int boardWire,
            int legWire,
            List<Board> boards) {
    }

    /**
     * One whole run, kept per tick, per board and per device, so what happened and when can be
     * looked up directly.
     */
    public static final class Recording {
        public final int length;
        public final Setup setup;

        /** Total energy across the banks. */
        public final int[] reserve;
        public final int[] socPct;
        public final FeReserveReport.Stance[] stance;
        /** The two pools the dealer deals from. */
        public final int[] runPool;
        public final int[] criticalPool;

        /** One series per bank. */
        public final int[][] bank;
        public final int[][] bankFlow;

        /** What each board asked for and got, per tier, and the reason given. */
        public final int[][] askCritical; // [board][tick]
        public final int[][] askRunning;
        public final int[][] askRestore;
        public final int[][] gotCritical;
        public final int[][] gotRunning;
        public final int[][] gotRestore;
        public final FeBoardDeal.Reason[][] reason;
        public final int[][] boardEnergy;

        /** How much each board took in this tick. */
        public final int[][] intake;

        /** Per device: whether the board's controller ran it, and why. */
        public final boolean[][][] admitted;
        public final PduReason[][][] why;
        public final boolean[][][] working;
        /** How much each device itself was fed this tick. */
        public final int[][][] fed;

        /** The latest reserve outlook, and the ticks until it shows a shortage. */
        public final ReserveProjection.Result[] outlook;
        public final int[] shortIn;

        /**
         * Every series is allocated at full length up front, and the per-device arrays are sized
         * by each board's own device count. The object-typed series (stance, reason, why, outlook)
         * hold null for any tick run has not filled.
         */
        Recording(Setup s, int length) {
            this.setup = s;
            this.length = length;
            int nb = s.boards().size();
            reserve = new int[length];
            socPct = new int[length];
            stance = new FeReserveReport.Stance[length];
            runPool = new int[length];
            criticalPool = new int[length];
            bank = new int[s.banks().length][length];
            bankFlow = new int[s.banks().length][length];
            askCritical = new int[nb][length];
            askRunning = new int[nb][length];
            askRestore = new int[nb][length];
            gotCritical = new int[nb][length];
            gotRunning = new int[nb][length];
            gotRestore = new int[nb][length];
            reason = new FeBoardDeal.Reason[nb][length];
            boardEnergy = new int[nb][length];
            intake = new int[nb][length];
            admitted = new boolean[nb][][];
            why = new PduReason[nb][][];
            working = new boolean[nb][][];
            fed = new int[nb][][];
            for (int b = 0; b < nb; b++) {
                int nd = s.boards().get(b).devices().size();
                admitted[b] = new boolean[nd][length];
                why[b] = new PduReason[nd][length];
                working[b] = new boolean[nd][length];
                fed[b] = new int[nd][length];
            }
            outlook = new ReserveProjection.Result[length];
            shortIn = new int[length];
        }

        /** Clamped at both ends, so {@code at(t - 1)} is safe at tick 0. */
        public int at(int t) {
            // With length 50, at(-1) gives 0 and at(60) gives 49.
            return Math.max(0, Math.min(length - 1, t));
        }

        /**
         * Recomputed on every call by summing the bank capacities in setup.banks(); bank energy is
         * not involved.
         */
        public int capacity() {
            int c = 0;
            for (int b : setup.banks()) {
                c += b;
            }
            return c;
        }

        public float fill(int t) {
            // For example, a reserve of 500 against a capacity of 2000 gives 0.25; a capacity of
            // zero or less gives 0.
            return capacity() <= 0 ? 0f : (float) reserve[at(t)] / capacity();
        }

        /** What one board asked for across all tiers. */
        public int asked(int b, int t) {
            // Unlike fill, t is used as given, so it must already lie in 0 to length - 1; granted
            // works the same way.
            return askCritical[b][t] + askRunning[b][t] + askRestore[b][t];
        }

        public int granted(int b, int t) {
            return gotCritical[b][t] + gotRunning[b][t] + gotRestore[b][t];
        }

        /** The first tick at or after {@code from} the board was given that reason, or {@code -1}. */
        public int firstReason(int b, FeBoardDeal.Reason r, int from) {
            // A negative from is treated as 0. The scan is linear over the rest of the run.
            for (int t = Math.max(0, from); t < length; t++) {
                if (reason[b][t] == r) return t;
            }
            return -1;
        }

        /** The first tick at or after {@code from} the device was not admitted, or {@code -1}. */
        public int firstShed(int b, int d, int from) {
            // A device counts as shed on any tick its board's controller did not mark it running,
            // including ticks where it was never started.
            for (int t = Math.max(0, from); t < length; t++) {
                if (!admitted[b][d][t]) return t;
            }
            return -1;
        }
    }

    /** Runs the net for {@code length} ticks and records what happened. */
    public static Recording run(Setup s, int length) {
        // The Recording is created before the simulation state so that every step can write into
        // it on the same tick.
        Recording rec = new Recording(s, length);

        FePonderPlant.Tuning t = s.boardTuning();
        int nb = s.boards().size();
        int nbanks = s.banks().length;
        // setup.bankStart() holds each bank's starting energy, and the clone keeps the run from
        // writing into it. setup.banks() holds the capacities, which are only read.
        int[] bankEnergy = s.bankStart().clone();
        int[] board = new int[nb];
        int[][] device = new int[nb][];
        boolean[][] running = new boolean[nb][];
        PduAutoController[] ctrl = new PduAutoController[nb];
        // Whether each board's output was held on the previous tick.
        boolean[] shut = new boolean[nb];
        for (int b = 0; b < nb; b++) {
            // Boards and devices start with full buffers, and every device starts marked running,
            // so on tick 0 each non-critical device is asked for as running demand.
            board[b] = t.bufferCapacity();
            int nd = s.boards().get(b).devices().size();
            device[b] = new int[nd];
            running[b] = new boolean[nd];
            Arrays.fill(running[b], true);
            for (int d = 0; d < nd; d++) {
                device[b][d] = s.boards().get(b).devices().get(d).load().buffer;
            }
            ctrl[b] = new PduAutoController();
            // Each board gets its own controller, which keeps its state across ticks because
            // decide is called on the same instance every tick.
            ctrl[b].setTuning(new PduAutoController.Tuning(t.dwellTicks(), t.restoreIntervalTicks()));
        }
        // Draw and charge caps handed to the reserve band and the outlook.
        int drawCap = s.portRate() * 3;
        int chargeCap = s.portRate() * 3;

        // pool holds energy already pulled from the banks but not yet taken by a board, and it
        // carries over between ticks. trend is a smoothed net bank flow, and trendTick is that
        // value rounded to a whole number.
        int pool = 0;
        float trend = 0f;
        int trendTick = 0;
        FeReserveReport.Stance stance = null;
        ReserveProjection.Result result = ReserveProjection.Result.NONE;
        // Starting at half of Integer.MIN_VALUE makes tick - lastProjection at least OUTLOOK_TICKS
        // on tick 0 without overflowing, so the first projection runs at once.
        int lastProjection = Integer.MIN_VALUE / 2;

        for (int tick = 0; tick < length; tick++) {
            // ---- 1. the net asks ----
            List<FeBoardDeal.Request> requests = new ArrayList<>(nb);
            for (int b = 0; b < nb; b++) {
                // Critical devices always count as critical demand whether running or not. Other
                // devices count as running demand if they ran last tick, and as restore (idle)
                // demand if they did not.
                int crit = 0, run = 0, idle = 0;
                List<Device> devs = s.boards().get(b).devices();
                for (int d = 0; d < devs.size(); d++) {
                    Device dv = devs.get(d);
                    if (dv.tier() == FePriority.CRITICAL) {
                        crit += dv.load().draw;
                    } else if (running[b][d]) {
                        run += dv.load().draw;
                    } else {
                        idle += dv.load().draw;
                    }
                }
                // Running devices plus the board's own upkeep.
                int keeps = run + t.upkeep();
                requests.add(new FeBoardDeal.Request(s.boards().get(b).pos(), crit, keeps, idle));
            }

            // ---- 2. the reserve band assesses the banks ----
            int energy = 0;
            int cap = 0;
            for (int k = 0; k < nbanks; k++) {
                energy += bankEnergy[k];
                cap += s.banks()[k];
            }
            // The product is taken in long so a large bank total cannot overflow, then clamped to
            // 0 to 100. For example, 750 stored of 1000 gives 75.
            int soc = cap <= 0 ? 0 : (int) Math.max(0, Math.min(100, energy * 100L / cap));
            List<BatteryControllerPlan.Output> outs = new ArrayList<>(nb);
            for (int b = 0; b < nb; b++) {
                // Ask only for the room left in the board's buffer, up to its wire.
                int free = Math.max(0, t.bufferCapacity() - board[b]);
                int want = Math.min(s.boardWire(), free);
                // shut[b] here still holds the previous tick's hold flag, because step 4
                // overwrites it only after planning.
                outs.add(new BatteryControllerPlan.Output(true, true, BatteryOutputMode.DIRECT, want,
                        s.portCeiling(), 0, 0, FePriority.NORMAL, shut[b], true,
                        requests.get(b).critical()));
            }
            // The draw passed in is capped by the energy actually stored, the wired ceiling is
            // raised to at least 1, and the stance from the previous tick is passed back in.
            FeReserveReport r = FeReserveBand.assess(s.controllerPos(),
                    new FeReserveBand.Params(energy, cap, 0, trendTick, Math.min(drawCap, energy),
                            Math.max(1, BatteryControllerPlan.wiredCeiling(outs)), s.band(),
                            s.rideTicks(), stance, BatteryControllerPlan.criticalWant(outs)));

            // ---- 3. the controller plans its outputs ----
            int flow = Math.min(Math.max(r.sustainedDraw(), r.criticalDraw()), energy);
            BatteryControllerPlan.Plan planned = BatteryControllerPlan.plan(outs, 0,
                    Math.max(0, pool + flow), soc, 0);

            // ---- 4. the boards take their grants ----
            int spent = 0;
            // Grants are served in board order. When the pool cannot cover a grant, only the
            // shortfall is pulled from the banks, in bank order and at most bankRate from each per
            // tick, over all grants.
            // For example, with a pool of 30, a grant of 100 and a bankRate of 50, bank 0 gives 50
            // and bank 1 gives 20.
            for (int b = 0; b < nb; b++) {
                BatteryControllerPlan.Grant g = planned.grants().get(b);
                shut[b] = g.held();
                rec.intake[b][tick] = 0;
                if (g.granted() > 0) {
                    if (pool < g.granted()) {
                        int need = g.granted() - pool;
                        for (int k = 0; k < nbanks && need > 0; k++) {
                            int taken = Math.min(Math.min(need, s.bankRate() + rec.bankFlow[k][tick]), bankEnergy[k]);
                            bankEnergy[k] -= taken;
                            rec.bankFlow[k][tick] -= taken;
                            pool += taken;
                            spent += taken;
                            need -= taken;
                        }
                    }
                    // Only as much as the board's buffer can hold; the rest stays in the pool.
                    int taken = Math.min(Math.min(g.granted(), pool), t.bufferCapacity() - board[b]);
                    board[b] += taken;
                    pool -= taken;
                    rec.intake[b][tick] = taken;
                }
            }

            // ---- 5. each board's share of the wire ----
            int[] boardWire = new int[nb];
            boolean[] held = new boolean[nb];
            for (int b = 0; b < nb; b++) {
                // Passing one request to shareWire turns the board's cap into its wire share. A
                // share of zero marks the board held for the split.
                int boardCap = BatteryControllerPlan.boardCap(outs.get(b), planned.grants().get(b), 0, 0);
                boardWire[b] = FeBoardDeal.shareWire(new int[] { requests.get(b).total() }, boardCap)[0];
                held[b] = boardWire[b] <= 0;
            }

            // ---- 6. the allocator sorts it ----
            FeReserveReport dealt = r.withChargeClaim(0);
            FeBoardDeal.Offer offer = FeBoardDeal.Offer.of(dealt, 0, false);
            List<FeBoardDeal.Answer> answers = FeBoardDeal.split(s.controllerPos(), false,
                    offer, requests, boardWire, held, tick + 20L);

            // ---- 7. what is left in the pool charges the banks ----
            int charged = 0;
            // Leftover pool goes back into the banks in order, limited by chargeCap, by bankRate
            // for each bank and by each bank's free room. Anything that does not fit stays in the
            // pool for the next tick.
            if (pool > 0) {
                int toStore = Math.min(pool, chargeCap);
                for (int k = 0; k < nbanks && toStore > 0; k++) {
                    int room = s.banks()[k] - bankEnergy[k];
                    int stored = Math.min(Math.min(toStore, s.bankRate()), room);
                    bankEnergy[k] += stored;
                    rec.bankFlow[k][tick] += stored;
                    pool -= stored;
                    toStore -= stored;
                    charged += stored;
                }
            }

            // This is an exponential average with weight 0.25 on the new value. For example, from
            // 0 with 40 charged and 0 spent it becomes 10. trendTick rounds away from zero, but
            // the 0.001 tolerance keeps float noise from pushing a value like 10.0 up to 11: 10.2
            // gives 11 and -2.5 gives -3.
            trend = 0.75f * trend + 0.25f * (charged - spent);
            trendTick = trend > 0 ? (int) Math.ceil(trend - 0.001f)
                    : trend < 0 ? (int) Math.floor(trend + 0.001f) : 0;
            // Saved so the next tick's assess sees this tick's stance.
            stance = r.stance();

            // ---- 8. the outlook is projected ----
            if (tick - lastProjection >= OUTLOOK_TICKS) {
                lastProjection = tick;
                List<BatteryControllerPlan.Output> sent = new ArrayList<>(nb);
                for (int b = 0; b < nb; b++) {
                    BatteryControllerPlan.Output o = outs.get(b);
                    sent.add(new BatteryControllerPlan.Output(o.wired(), o.enabled(), o.mode(),
                            Math.min(o.ceiling(), requests.get(b).total()), o.ceiling(), o.limit(),
                            o.floorPct(), o.priority(), o.wasHeld(), o.managed(), o.criticalDemand()));
                }
                int sum = 0;
                for (int e : bankEnergy) sum += e;
                result = ReserveProjection.project(new ReserveProjection.Setup(sum, cap, 0, sent,
                        s.band(), s.rideTicks(), drawCap, chargeCap, s.claimPct(), s.portRate(),
                        true, 0, 0, new SupplyForecast.Builder(3, 36000).build(), s.band(), null, 0));
            }

            // ---- 9. the boards run their devices ----
            for (int b = 0; b < nb; b++) {
                FeBoardDeal.Answer answer = answers.get(b);
                List<Device> devs = s.boards().get(b).devices();
                int nd = devs.size();
                // What the board's legs can carry in a tick.
                int want = nd * s.legWire();

                // Upkeep drains the board every tick.
                int keep = t.upkeep();
                // Upkeep comes off the board before devices are fed, but never takes it below
                // zero.
                board[b] -= Math.min(board[b], keep);
                int wet = t.floorEnergy();
                boolean thirsty = board[b] < wet;
                // What is above the floor, spread over the ride horizon.
                int howFull = Math.max(0, board[b] - wet);
                // For example, a board holding 900 with a floor of 100 and a ride horizon of 40
                // gives a fill of 800 / 40 = 20; Math.max(1, ...) guards against a zero horizon.
                int fill = howFull / Math.max(1, t.rideHorizonTicks());

                int budget = answer.total();
                // The answered budget less upkeep is what can run devices now, capped by the legs.
                // feed then allows up to runNow plus the spread-out stored surplus, still within
                // the legs.
                int runNow = Math.max(0, budget - keep);
                runNow = Math.min(want, runNow);
                int runningFeed = FeBoardDeal.runBudget(runNow, 0, answer.spare(), want);
                int runCap = Math.min(runningFeed, runNow);
                int feed = Math.min(want, Math.max(runningFeed, runNow + fill));
                // hollow is set whenever any restore energy was granted. holdSelf is set only when
                // none was granted and the stance is rationing.
                boolean hollow = answer.restore() > 0;
                boolean holdSelf = answer.restore() <= 0 && answer.stance().isRationing();

                int totalDraw = 0;
                List<PduAutoController.Device> pdu = new ArrayList<>(nd);
                for (int d = 0; d < nd; d++) {
                    // Device ids are the list index plus one, and the same ids are used to read
                    // the decision back. The tier's ordinal is passed as its priority.
                    pdu.add(new PduAutoController.Device(d + 1L, devs.get(d).tier().ordinal(),
                            devs.get(d).load().draw, FeLock.NONE));
                    totalDraw += devs.get(d).load().draw;
                }
                // The burst margin is a percentage of the budget. For example, a budget of 200
                // with burstMarginPct 10 gives 20, which restoreMargin then combines with runCap
                // and runCap plus spare.
                int margin = PduAutoController.restoreMargin(
                        Math.round(budget * (t.burstMarginPct() / 100f)), runCap, (long) runCap + answer.spare());
                PduAutoController.Supply supply = new PduAutoController.Supply(runningFeed, runCap, margin,
                        thirsty, hollow, totalDraw > want, feed, 0, holdSelf, false, 0);

                // The tick is passed so the controller can apply its dwell and restore intervals
                // across calls.
                PduAutoController.Plan decision = ctrl[b].decide(pdu, supply, tick);

                // Running devices are fed in order from what the board holds, up to its legs.
                int denz = Math.min(board[b], want);
                for (int d = 0; d < nd; d++) {
                    running[b][d] = decision.isRunning(d + 1L);
                    rec.admitted[b][d][tick] = running[b][d];
                    rec.why[b][d][tick] = decision.reasonFor(d + 1L);

                    // A running device only works once it holds a full tick's draw.
                    Load lt = devs.get(d).load();
                    if (running[b][d]) {
                        // A device takes at most its draw, its free buffer room and what is left
                        // of denz. For example, a full LAMP (100 of 100) takes nothing, still
                        // works by spending 1, and has room for 1 the next tick.
                        int eat = Math.min(denz, Math.min(lt.draw, lt.buffer - device[b][d]));
                        device[b][d] += eat;
                        denz -= eat;
                        board[b] -= eat;
                        rec.fed[b][d][tick] = eat;
                    }
                    boolean works = running[b][d] && device[b][d] >= lt.draw;
                    if (works) {
                        device[b][d] -= lt.draw;
                    }
                    rec.working[b][d][tick] = works;
                }

                // Asks are the step 1 requests and the got values are the dealer's answer.
                // boardEnergy is read after upkeep and device feeding.
                rec.askCritical[b][tick] = requests.get(b).critical();
                rec.askRunning[b][tick] = requests.get(b).running();
                rec.askRestore[b][tick] = requests.get(b).restore();
                rec.gotCritical[b][tick] = answer.critical();
                rec.gotRunning[b][tick] = answer.running();
                rec.gotRestore[b][tick] = answer.restore();
                rec.reason[b][tick] = answer.reason();
                rec.boardEnergy[b][tick] = board[b];
            }

            // ---- 10. record ----
            int sum = 0;
            for (int k = 0; k < nbanks; k++) {
                sum += bankEnergy[k];
                rec.bank[k][tick] = bankEnergy[k];
            }
            rec.reserve[tick] = sum;
            rec.socPct[tick] = cap <= 0 ? 0 : (int) Math.max(0, Math.min(100, sum * 100L / cap));
            rec.stance[tick] = r.stance();
            rec.runPool[tick] = offer.runPool();
            rec.criticalPool[tick] = offer.criticalPool();
            rec.outlook[tick] = result;
            ReserveProjection.Milestone m = result.first(ReserveProjection.Kind.SHORT);
            // The short time counts down from the last projection: 0 if already short, -1 if no
            // shortage is projected, otherwise the milestone tick minus the ticks elapsed since
            // projecting, floored at 0. For example, a milestone at 250 projected 30 ticks ago
            // gives 220.
            rec.shortIn[tick] = result.shortNow() ? 0
                    : m == null ? -1 : Math.max(0, m.tick() - (tick - lastProjection));
        }
        return rec;
    }
}
