/*
 * Shares one supply and rate cap among a battery controller's outputs and explains each outcome.
 * plan first turns every output into an ask, or settles it early as unwired, off, idle or held
 * below its floor. It then serves asks one FePriority tier at a time in declaration order,
 * carrying two budgets through the tiers: the remaining cap and the spare generation that SURPLUS
 * outputs may use. Afterwards it marks unmet outputs as recharging the reserve, assigns the
 * remaining reasons, and splits the total into generation and reserve shares. The helpers below
 * reuse the same ask rules for totals and per-output headroom.
 */
package com.alsator.power;

import java.util.ArrayList;
import java.util.List;

public final class BatteryControllerPlan {

    public enum Reason {
        SERVED("Served"),
        PARTIAL("Partial"),
        OFF("Breaker off"),
        FLOOR("Below floor"),
        RATIONED("Rationed"),
        NO_SURPLUS("No surplus"),
        IDLE("Idle"),
        SHED("Shed"),
        RECHARGE("Recharging reserve"),
        UNWIRED("Not wired");

        private final String label;

        Reason(String label) {
            this.label = label;
        }

        public String label() {
            return this.label;
        }

        /**
         * These four reasons are the ones for which boardCap gives no headroom when nothing was
         * granted.
         */
        public boolean isWithheld() {
            return this == FLOOR || this == SHED || this == NO_SURPLUS || this == RECHARGE;
        }
    }

    public record Output(boolean wired, boolean enabled, BatteryOutputMode mode, int demand, int ceiling, int limit,
            int floorPct, FePriority priority, boolean wasHeld, boolean managed, int criticalDemand) {

        /**
         * Plain outputs: managed is false and criticalDemand is 0, so they never ask for a
         * critical share.
         */
        public Output(boolean wired, boolean enabled, BatteryOutputMode mode, int demand, int ceiling, int limit,
                int floorPct, FePriority priority, boolean wasHeld) {
            this(wired, enabled, mode, demand, ceiling, limit, floorPct, priority, wasHeld, false, 0);
        }

        /**
         * Clamps negative amounts to 0 and floorPct into 0..100, and replaces a null mode or
         * priority with DIRECT or NORMAL, so plan never sees nulls or negatives.
         */
        public Output {
            int want = Math.max(0, demand);
            int ceil = Math.max(0, ceiling);
            int lim = Math.max(0, limit);
            int floor = Math.max(0, Math.min(100, floorPct));
            int critical = Math.max(0, criticalDemand);
            BatteryOutputMode behaviour = mode == null ? BatteryOutputMode.DIRECT : mode;
            FePriority importance = priority == null ? FePriority.NORMAL : priority;

            demand = want;
            ceiling = ceil;
            limit = lim;
            floorPct = floor;
            criticalDemand = critical;
            mode = behaviour;
            priority = importance;
        }
    }

    /**
     * One grant per output, in the order of the input list; held marks an output that was below
     * its floor watermark.
     */
    public record Grant(int granted, Reason reason, boolean held) {
    }

    /**
     * fromGeneration is the part of totalGranted met by supply, and fromReserve is the rest.
     */
    public record Plan(List<Grant> grants, int totalGranted, int fromGeneration, int fromReserve) {
    }

    private BatteryControllerPlan() {
    }

    /**
     * Hysteresis for floors: with floorPct 20, an output not yet held is served at stored 20 or
     * more, but one already held stays held until stored reaches 25.
     */
    public static final int RECOVER_MARGIN_PCT = 5;

    /**
     * Same as the full overload with no generation set aside for the reserve.
     */
    public static Plan plan(List<Output> outputs, int supply, int cap, int stored) {
        return plan(outputs, supply, cap, stored, 0);
    }

    /**
     * stored is compared directly with floor percentages, so it is expected as a percentage. A
     * null or empty list gives an empty plan with all totals 0.
     */
    public static Plan plan(List<Output> outputs, int supply, int cap, int stored, int feedWant) {
        int count = outputs == null ? 0 : outputs.size();
        List<Grant> grants = new ArrayList<>(count);
        if (count == 0) {
            return new Plan(grants, 0, 0, 0);
        }

        // ask holds what each output will request; a non-null verdict marks an output settled
        // before allocation, and such outputs keep an ask of 0.
        int[] ask = new int[count];
        Reason[] verdict = new Reason[count];
        boolean[] held = new boolean[count];

        for (int i = 0; i < count; i++) {
            Output out = outputs.get(i);
            if (!out.wired()) {
                verdict[i] = Reason.UNWIRED;
            } else if (!out.enabled()) {
                verdict[i] = Reason.OFF;
            } else {
                int watermark = out.wasHeld() ? out.floorPct() + RECOVER_MARGIN_PCT : out.floorPct();
                // A floor of 0 disables the check, so such outputs always take the normal path.
                if (out.floorPct() > 0 && stored < watermark) {
                    // Below its floor, only a managed output with critical demand still asks, and
                    // only for that demand trimmed by its ceiling and, in LIMIT mode, by its
                    // limit; it stays without a verdict so it can be granted and later reported as
                    // RATIONED.
                    if (out.managed()) {
                        if (out.criticalDemand() <= 0) {
                            verdict[i] = Reason.FLOOR;
                            held[i] = true;
                        } else {
                            int part = Math.min(out.criticalDemand(), out.ceiling());
                            if (out.mode() == BatteryOutputMode.LIMIT) {
                                part = Math.min(part, out.limit());
                            }
                            if (part <= 0) {
                                verdict[i] = Reason.FLOOR;
                                held[i] = true;
                            } else {
                                ask[i] = part;
                                held[i] = true;
                            }
                        }
                    } else {
                        verdict[i] = Reason.FLOOR;
                        held[i] = true;
                    }
                    // A held output never reaches the normal demand path, so its ask is at most
                    // its critical share.
                    continue;
                }
                int want = out.demand();
                if (out.mode() == BatteryOutputMode.LIMIT) {
                    want = Math.min(want, out.limit());
                }
                want = Math.min(want, out.ceiling());
                // A zero ask is explained by its cause: no demand gives IDLE, a zero ceiling gives
                // UNWIRED, and otherwise a zero LIMIT rate gives OFF.
                if (want <= 0) {
                    verdict[i] = out.demand() <= 0 ? Reason.IDLE
                            : out.ceiling() <= 0 ? Reason.UNWIRED : Reason.OFF;
                } else {
                    ask[i] = want;
                }
            }
        }

        int giveCap = Math.max(0, cap);
        int spare = Math.max(0, feedWant);
        // feedWant is kept out of generation before SURPLUS outputs see it: supply 500, feedWant
        // 100 and cap 300 give surplus min(400, 300) = 300; supply below feedWant gives 0.
        int surplus = Math.max(0, Math.min(supply - spare, giveCap));
        int[] granted = new int[count];

        // granted accumulates across tiers: at CRITICAL a managed output can take its critical
        // part, then at its own priority portionAt asks only for what is still missing.
        for (FePriority level : FePriority.values()) {
            List<Integer> tier = new ArrayList<>();
            int[] request = new int[count];
            int total = 0;
            for (int i = 0; i < count; i++) {
                int portion = portionAt(level, outputs.get(i), ask[i], granted[i]);
                if (portion > 0) {
                    tier.add(i);
                    request[i] = portion;
                    // Tier totals are summed through FeRates.plus.
                    total = FeRates.plus(total, portion);
                }
            }
            if (tier.isEmpty()) {
                continue;
            }

            int pool = poolFor(tier, outputs, giveCap, surplus);
            // A short tier is split in two passes. First each member gets up to fair = remaining
            // cap / member count (at least 1), limited by its budget. Then leftovers fill requests
            // in list order. Cap 300 and three DIRECT asks of 200, 50 and 200 give fair 100; the
            // first pass grants 100, 50 and 100, and the second adds the last 50 to the first
            // output: 150, 50, 100.
            if (total > pool) {
                int[] took = new int[count];
                // fair is fixed from the cap at the start of the tier, even though the cap shrinks
                // as members are paid.
                int fair = Math.max(1, giveCap / tier.size());
                for (int i : tier) {
                    int visible = budgetFor(outputs.get(i), giveCap, surplus);
                    int give = Math.min(Math.min(fair, request[i]), visible);
                    if (give <= 0) {
                        continue;
                    }
                    took[i] += give;
                    granted[i] += give;
                    int paid = give;
                    giveCap -= paid;
                    // A SURPLUS draw spends spare generation directly. Any other draw also lowers
                    // the spare amount, and it is capped again at the remaining cap, so SURPLUS
                    // members later in the pass cannot take generation already used.
                    if (outputs.get(i).mode() == BatteryOutputMode.SURPLUS) {
                        surplus -= paid;
                    } else {
                        surplus = Math.max(0, Math.min(surplus - paid, giveCap));
                    }
                }
                for (int i : tier) {
                    if (giveCap <= 0) {
                        break;
                    }
                    int visible = budgetFor(outputs.get(i), giveCap, surplus);
                    int give = Math.min(request[i] - took[i], visible);
                    if (give <= 0) {
                        continue;
                    }
                    took[i] += give;
                    granted[i] += give;
                    int paid = give;
                    giveCap -= paid;
                    if (outputs.get(i).mode() == BatteryOutputMode.SURPLUS) {
                        surplus -= paid;
                    } else {
                        surplus = Math.max(0, Math.min(surplus - paid, giveCap));
                    }
                }
                continue;
            }

            // The whole tier fits in its pool, so every member gets its full request with the same
            // budget updates as above.
            for (int i : tier) {
                int give = request[i];
                granted[i] += give;
                int paid = give;
                giveCap -= paid;
                if (outputs.get(i).mode() == BatteryOutputMode.SURPLUS) {
                    surplus -= paid;
                } else {
                    surplus = Math.max(0, Math.min(surplus - paid, giveCap));
                }
            }
        }

        // With feedWant set, outputs left short and without an early verdict are flagged, walking
        // priorities in order, until their shortfalls add up to feedWant. The flag only changes
        // the reason they report.
        boolean[] reserved = new boolean[count];
        if (spare > 0) {
            int reserve = spare;
            for (FePriority level : FePriority.values()) {
                for (int i = 0; i < count && reserve > 0; i++) {
                    int charge = ask[i] - granted[i];
                    if (charge > 0 && verdict[i] == null && outputs.get(i).priority() == level) {
                        reserved[i] = true;
                        reserve -= charge;
                    }
                }
                if (reserve <= 0) {
                    break;
                }
            }
        }

        int total = 0;
        for (int i = 0; i < count; i++) {
            total += granted[i];
            if (verdict[i] == null) {
                // Order matters: a held output with any grant reports RATIONED even when fully
                // met, and a reserved flag only applies to outputs that were not fully served.
                if (held[i] && granted[i] > 0) {
                    verdict[i] = Reason.RATIONED;
                } else if (granted[i] >= ask[i] && ask[i] > 0) {
                    verdict[i] = Reason.SERVED;
                } else if (reserved[i]) {
                    verdict[i] = Reason.RECHARGE;
                } else if (granted[i] > 0) {
                    verdict[i] = Reason.PARTIAL;
                } else {
                    // Nothing granted: a SURPLUS output lacked spare generation, and any other
                    // output was shed.
                    verdict[i] = outputs.get(i).mode() == BatteryOutputMode.SURPLUS
                            ? Reason.NO_SURPLUS
                            : Reason.SHED;
                }
            }
            grants.add(new Grant(granted[i], verdict[i], held[i]));
        }

        // Generation covers grants first: a total of 400 with supply 250 gives 250 from generation
        // and 150 from the reserve.
        int fromGeneration = Math.min(total, Math.max(0, supply));
        return new Plan(grants, total, fromGeneration, total - fromGeneration);
    }

    /// How much an output may still draw: a SURPLUS output only spare generation within the cap,
    /// any other output the whole remaining cap.
    private static int budgetFor(Output out, int giveCap, int surplus) {
        return out.mode() == BatteryOutputMode.SURPLUS
                ? Math.max(0, Math.min(giveCap, surplus))
                : Math.max(0, giveCap);
    }

    /// The supply a tier can share: the cap for a tier without SURPLUS members, spare generation
    /// within the cap for a tier of only SURPLUS members, and -1 for a mixed tier so it is always
    /// shared out step by step.
    private static int poolFor(List<Integer> tier, List<Output> outputs, int giveCap, int surplus) {
        boolean anyDirect = false;
        boolean anySurplus = false;
        for (int i : tier) {
            if (outputs.get(i).mode() == BatteryOutputMode.SURPLUS) {
                anySurplus = true;
            } else {
                anyDirect = true;
            }
        }
        if (!anySurplus) {
            return giveCap;
        }
        if (anyDirect) {
            return -1;
        }
        return Math.min(giveCap, surplus);
    }

    /**
     * The CRITICAL level collects full asks from CRITICAL outputs and critical parts from managed
     * ones. Other levels take only outputs of that priority, minus what they were already granted.
     * A managed NORMAL output asking 100 with criticalDemand 30 takes 30 at CRITICAL and 70 at
     * NORMAL.
     */
    private static int portionAt(FePriority level, Output out, int demand, int granted) {
        if (demand <= 0) {
            return 0;
        }
        if (level == FePriority.CRITICAL) {
            if (out.priority() == FePriority.CRITICAL) {
                return demand;
            }
            return out.managed() ? Math.min(out.criticalDemand(), demand) : 0;
        }
        if (out.priority() != level) {
            return 0;
        }
        return Math.max(0, demand - granted);
    }

    /**
     * The same ask as plan's normal path, with floors ignored.
     */
    static int askOf(Output out) {
        int want = out.demand();
        if (out.mode() == BatteryOutputMode.LIMIT) {
            want = Math.min(want, out.limit());
        }
        return Math.min(want, out.ceiling());
    }

    /**
     * Sums, over wired and enabled outputs, the critical part of managed outputs, or the full ask
     * of CRITICAL outputs that have none. Floors and supply are ignored, and a managed critical
     * part wins over CRITICAL priority.
     */
    public static int criticalWant(List<Output> outputs) {
        int total = 0;
        if (outputs == null) {
            return 0;
        }
        for (Output out : outputs) {
            if (!out.wired() || !out.enabled()) {
                continue;
            }
            int ask = askOf(out);
            if (out.managed() && out.criticalDemand() > 0) {
                total = FeRates.plus(total, Math.min(out.criticalDemand(), ask));
            } else if (out.priority() == FePriority.CRITICAL) {
                total = FeRates.plus(total, ask);
            }
        }
        return total;
    }

    /**
     * Sums the most each wired, enabled output could take, meaning its ceiling, lowered by its
     * limit in LIMIT mode; demand is ignored.
     */
    public static int wiredCeiling(List<Output> outputs) {
        int total = 0;
        if (outputs == null) {
            return 0;
        }
        for (Output out : outputs) {
            if (!out.wired() || !out.enabled()) {
                continue;
            }
            int room = out.ceiling();
            if (out.mode() == BatteryOutputMode.LIMIT) {
                room = Math.min(room, out.limit());
            }
            total = FeRates.plus(total, room);
        }
        return total;
    }

    /**
     * Headroom left above granted for one output. It is zero when the output is unwired, off, or
     * withheld with no grant. Otherwise the ceiling is trimmed by the limit, by critical demand
     * when RATIONED, and by supply for SURPLUS: ceiling 200, LIMIT 150 and granted 60 leave 90.
     */
    public static int boardCap(Output out, Grant grant, int supply, int granted) {
        if (out == null || grant == null || !out.wired() || !out.enabled()) {
            return 0;
        }
        if (grant.granted() <= 0 && grant.reason().isWithheld()) {
            return 0;
        }
        int cap = out.ceiling();
        if (out.mode() == BatteryOutputMode.LIMIT) {
            cap = Math.min(cap, out.limit());
        }
        if (grant.reason() == Reason.RATIONED) {
            cap = Math.min(cap, out.criticalDemand());
        }
        if (out.mode() == BatteryOutputMode.SURPLUS) {
            cap = Math.min(cap, Math.max(0, supply));
        }
        return Math.max(0, cap - Math.max(0, granted));
    }
}
