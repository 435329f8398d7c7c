/*
 * Decides which devices run under a power budget, with holds that stop devices flipping too often.
 * decide sorts devices, admits FORCE_ON devices first, then walks each tier/leg group
 * running-first and keeps or sheds each device against the Supply budgets, recording a PduReason
 * per device in the returned Plan. Four pieces of state persist between calls and drive the dwell
 * and restore-interval holds: last state, last flip tick, last seen tick and last start tick.
 * forgetAbsent ages out devices that stop appearing, and reset returns the controller to the
 * unmeasured state it starts in.
 */
package com.alsator.power;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PduAutoController {

    /**
     * dwellTicks is the minimum gap between two flips of one device, restoreIntervalTicks the
     * minimum gap between starts, and forgetTicks how long an absent device's state is kept;
     * negative forgetTicks becomes 0.
     */
    public record Tuning(int dwellTicks, int restoreIntervalTicks, int forgetTicks) {

        public static final Tuning DEFAULT = new Tuning(60, 20);

        public Tuning(int dwellTicks, int restoreIntervalTicks) {
            this(dwellTicks, restoreIntervalTicks, DEFAULT_FORGET_TICKS);
        }

        public Tuning {
            forgetTicks = Math.max(0, forgetTicks);
        }
    }

    /**
     * Being half of Long.MIN_VALUE, now - NEVER cannot overflow for any now from 0 to 2^62 - 1, so
     * a device that never flipped passes the dwell check for any int dwell.
     */
    public static final long NEVER = Long.MIN_VALUE / 2;

    public static final int DEFAULT_FORGET_TICKS = 100;

    private final Map<Long, Boolean> running = new HashMap<>();

    private final Map<Long, Long> lastFlip = new HashMap<>();

    private final Map<Long, Long> lastSeen = new HashMap<>();

    private long lastRestore = NEVER;

    private Tuning tuning = Tuning.DEFAULT;

    public void setTuning(Tuning tuning) {
        this.tuning = tuning == null ? Tuning.DEFAULT : tuning;
    }

    public Tuning tuning() {
        return tuning;
    }

    /**
     * Unknown keys read as running only while no device state is held at all, as before the first
     * decide or after reset; otherwise they read as stopped.
     */
    public boolean isRunning(long key) {
        Boolean v = running.get(key);
        return v != null ? v : running.isEmpty();
    }

    public void reset() {
        running.clear();
        lastFlip.clear();
        lastSeen.clear();
        lastRestore = NEVER;
    }

    /**
     * A device with no recorded state counts as running on a first measurement or when it is
     * CRITICAL, so a new critical device is judged by the keep-running budget rather than the
     * start rules.
     */
    private boolean assumedRunning(Device d, boolean unmeasured) {
        Boolean v = running.get(d.key());
        return v != null ? v : unmeasured || d.tierOrdinal() == FePriority.CRITICAL.ordinal();
    }

    /**
     * Stamps present keys with now, then drops state for absent keys never stamped, stamped later
     * than now, or stamped more than forgetTicks ago; with forgetTicks 100 and a stamp at 500, the
     * key survives at tick 600 and goes at 601.
     */
    private void forgetAbsent(Set<Long> present, long now) {
        for (long key : present) {
            lastSeen.put(key, now);
        }
        final long forget = tuning.forgetTicks();
        running.keySet().removeIf(key -> {
            if (present.contains(key)) {
                return false;
            }
            Long seen = lastSeen.get(key);
            return seen == null || now < seen || (now - seen) > forget;
        });
        lastFlip.keySet().retainAll(running.keySet());
        lastSeen.keySet().retainAll(running.keySet());
    }

    private static PduReason overBudgetReason(Supply supply) {
        return supply.throughputLimited() ? PduReason.OVER_CAPACITY : PduReason.OVER_BUDGET;
    }

    /**
     * Spare plus cap minus draw, bounded to between 0 and the cap and summed in long so it cannot
     * overflow int. Example: cap 50, spare 10, draw 30 gives 30; spare 100 with draw 0 gives 150,
     * bounded to 50.
     */
    public static int restoreMargin(int cap, int spare, long draw) {
        long grant = Math.max(0, cap);
        long held = Math.max(0, spare) + grant - Math.max(0, draw);
        return (int) Math.max(0L, Math.min(grant, held));
    }

    public record Device(long key, int tierOrdinal, int demand, FeLock lock, int legTierOrdinal) {

        public Device(long key, int tierOrdinal, int demand) {
            this(key, tierOrdinal, demand, FeLock.NONE, FePriority.DEFAULT.ordinal());
        }

        public Device(long key, int tierOrdinal, int demand, FeLock lock) {
            this(key, tierOrdinal, demand, lock, FePriority.DEFAULT.ordinal());
        }

        public Device {
            lock = lock == null ? FeLock.NONE : lock;
        }
    }

    /**
     * runBudget bounds devices kept running, admitBudget minus burstMargin bounds starts, and
     * criticalBudget, never below runBudget, replaces runBudget for CRITICAL devices. forecastDrop
     * only selects the SUPPLY_FALLING reason.
     */
    public record Supply(int runBudget, int admitBudget, int burstMargin, boolean belowFloor, boolean surplus,
                         boolean throughputLimited, int criticalBudget, int reserveDepth, boolean reserveLow,
                         boolean supplyShock, int forecastDrop) {

        public Supply(int runBudget, int admitBudget, int burstMargin, boolean belowFloor, boolean surplus,
                      boolean throughputLimited, int criticalBudget, int reserveDepth, boolean reserveLow,
                      boolean supplyShock) {
            this(runBudget, admitBudget, burstMargin, belowFloor, surplus, throughputLimited,
                    criticalBudget, reserveDepth, reserveLow, supplyShock, 0);
        }

        public Supply(int runBudget, int admitBudget, int burstMargin, boolean belowFloor, boolean surplus) {
            this(runBudget, admitBudget, burstMargin, belowFloor, surplus, false);
        }

        public Supply(int runBudget, int admitBudget, int burstMargin, boolean belowFloor, boolean surplus,
                      boolean throughputLimited) {
            this(runBudget, admitBudget, burstMargin, belowFloor, surplus, throughputLimited, runBudget, 0, false, false);
        }

        public Supply {
            criticalBudget = Math.max(criticalBudget, runBudget);
            reserveDepth = Math.max(0, reserveDepth);
            forecastDrop = Math.max(0, forecastDrop);
        }

        public static Supply flat(int budget, boolean surplus) {
            return new Supply(budget, budget, 0, false, surplus);
        }

        public int budgetFor(int tierOrdinal) {
            return tierOrdinal == FePriority.CRITICAL.ordinal() ? criticalBudget : runBudget;
        }
    }

    public record Plan(Set<Long> admitted, int admittedDemand, Map<Long, PduReason> reasons) {

        public static final Plan EMPTY = new Plan(Set.of(), 0, Map.of());

        public boolean isRunning(long key) {
            return admitted.contains(key);
        }

        public PduReason reasonFor(long key) {
            return reasons.getOrDefault(key, PduReason.RUNNING);
        }
    }

    public Plan decide(List<Device> devices, Supply supply, long now) {
        if (devices.isEmpty()) {
            forgetAbsent(Set.of(), now);
            return Plan.EMPTY;
        }
        // Taken before this call writes any state. On a first measurement every device counts as
        // running, so devices within budget stay on without dwell or restore holds, and the rest
        // are shed at once because they have no flip tick.
        final boolean unmeasured = running.isEmpty();
        final Map<Long, PduReason> why = new HashMap<>();

        final List<Device> order = new ArrayList<>(devices);
        order.sort((a, b) -> {
            if (a.tierOrdinal() != b.tierOrdinal()) {
                return Integer.compare(a.tierOrdinal(), b.tierOrdinal());
            }
            if (a.legTierOrdinal() != b.legTierOrdinal()) {
                return Integer.compare(a.legTierOrdinal(), b.legTierOrdinal());
            }
            if (a.demand() != b.demand()) {
                return Integer.compare(a.demand(), b.demand());
            }
            return Long.compare(a.key(), b.key());
        });

        // Within each tier/leg group, devices that are already running are visited first.
        List<Device> walk = new ArrayList<>(order.size());
        // Relies on the sort making each tier/leg group contiguous. Example: a group sorted as [a
        // stopped, b running, c running] is walked b, c, a, so running devices claim budget before
        // stopped ones.
        for (int s = 0; s < order.size(); ) {
            Device lead = order.get(s);
            int e = s;
            while (e < order.size()
                    && order.get(e).tierOrdinal() == lead.tierOrdinal()
                    && order.get(e).legTierOrdinal() == lead.legTierOrdinal()) {
                e++;
            }
            for (int i = s; i < e; i++) {
                if (assumedRunning(order.get(i), unmeasured)) {
                    walk.add(order.get(i));
                }
            }
            for (int i = s; i < e; i++) {
                if (!assumedRunning(order.get(i), unmeasured)) {
                    walk.add(order.get(i));
                }
            }
            s = e;
        }

        Set<Long> admitted = new LinkedHashSet<>();
        Set<Long> present = new HashSet<>();

        // No new device may start until the restore interval has passed since the last start.
        boolean dwellHeatDenied = (supply.supplyShock() || lastRestore <= NEVER
                || (now - this.lastRestore) >= tuning.restoreIntervalTicks()) ? false : true;

        int admittedDemand = 0;

        // FORCE_ON devices are admitted before the walk, so their demand counts in every later
        // budget check even when it already exceeds the budget.
        for (Device d : order) {
            if (d.lock() == FeLock.FORCE_ON) {
                present.add(d.key());
                running.put(d.key(), Boolean.TRUE);
                admitted.add(d.key());
                admittedDemand += d.demand();
                why.put(d.key(), PduReason.LOCKED_ON);
            }
        }

        for (Device d : walk) {
            long key = d.key();
            if (d.lock() == FeLock.FORCE_ON) {
                continue;
            }
            if (d.lock() == FeLock.FORCE_OFF) {
                present.add(key);
                running.put(key, Boolean.FALSE);
                why.put(key, PduReason.LOCKED_OFF);
                continue;
            }
            present.add(key);
            int demand = d.demand();
            boolean critical = d.tierOrdinal() == FePriority.CRITICAL.ordinal();
            boolean currentlyRunning = assumedRunning(d, unmeasured);
            boolean wantRun;
            PduReason verdict;
            if (supply.belowFloor()) {
                wantRun = critical;
                verdict = wantRun ? PduReason.RUNNING : PduReason.BELOW_FLOOR;
            } else if (currentlyRunning) {
                wantRun = (admittedDemand + demand) <= supply.budgetFor(d.tierOrdinal());
                verdict = wantRun ? PduReason.RUNNING
                        : ((supply.reserveLow() && !critical) ? PduReason.CORE_RESERVE : overBudgetReason(supply));
            } else {
                // A stopped device starts only if the total fits admitBudget less burstMargin, the
                // supply is in surplus and the reserve is not low (both waived for CRITICAL), and
                // the restore interval is not holding starts.
                boolean inBudget = (admittedDemand + demand) <= (supply.admitBudget() - supply.burstMargin());
                boolean heldReserve = supply.reserveLow() && !critical;
                boolean heldSurplus = !supply.surplus() && !critical;
                wantRun = inBudget && !heldSurplus && !dwellHeatDenied && !heldReserve;
                // fallingFits and headroomFits only pick a reason for staying off. Example:
                // admitBudget 100, burstMargin 10, admitted 80, demand 15 gives 95, over 90. With
                // forecastDrop 20 and no throughput limit, 95 fits 110, so SUPPLY_FALLING; with
                // forecastDrop 0 it fits 100, so HEADROOM.
                boolean fallingFits = !inBudget && supply.forecastDrop() > 0 && !supply.throughputLimited()
                        && (admittedDemand + demand) <= (supply.admitBudget() + supply.forecastDrop()
                                - supply.burstMargin());
                boolean headroomFits = !inBudget && !fallingFits && supply.burstMargin() > 0
                        && (admittedDemand + demand) <= supply.admitBudget();
                // Checked in this order, so a low reserve outranks every budget reason, and STAGED
                // is left for a device blocked only by the restore interval.
                verdict = wantRun ? PduReason.RUNNING
                        : heldReserve ? PduReason.CORE_RESERVE
                        : fallingFits ? PduReason.SUPPLY_FALLING
                        : headroomFits ? PduReason.HEADROOM
                        : !inBudget ? overBudgetReason(supply)
                        : heldSurplus ? PduReason.AWAITING_SUPPLY
                        : PduReason.STAGED;
            }
            boolean state = wantRun;
            // A flip within dwellTicks of the device's last flip is undone and reported as
            // AWAITING_DWELL, and a device held on still adds its demand. Below the floor or under
            // a supply shock, flips apply at once.
            if (state != currentlyRunning && !supply.belowFloor() && !supply.supplyShock()) {
                long dwellStart = lastFlip.getOrDefault(key, NEVER);
                if ((now - dwellStart) < tuning.dwellTicks()) {
                    state = currentlyRunning;
                    verdict = PduReason.AWAITING_DWELL;
                }
            }
            why.put(key, verdict);
            if (state != currentlyRunning) {
                lastFlip.put(key, now);
                // A start stamps lastRestore and stops every later device in this call from
                // starting through the normal path, so at most one such start happens per call.
                if (state) {
                    this.lastRestore = now;
                    dwellHeatDenied = true;
                }
            }
            running.put(key, state);
            if (state) {
                admitted.add(key);
                admittedDemand += demand;
            }
        }
        forgetAbsent(present, now);
        return new Plan(admitted, admittedDemand, why);
    }
}
