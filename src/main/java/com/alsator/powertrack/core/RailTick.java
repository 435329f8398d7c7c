/*
 * Runs one power tick over a track. Feeders and cars are grouped by section, each occupied section
 * is planned by SectionExchange.plan, and the plan deltas are summed back into per-feeder and
 * per-car totals. A car belongs to the section under most of its shoes. The direction lock decides
 * whether it may charge or discharge, and it is stamped after every nonzero transfer. settle later
 * reconciles raw deltas with the amounts actually granted.
 */
package com.alsator.powertrack.core;

import com.alsator.power.PortableFeDirectionLock;
import com.alsator.power.PortableFeTransfer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public final class RailTick {

    private RailTick() {}

    /**
     * shoeSections holds one section index per shoe, with a negative value for a shoe that is on
     * no section.
     */
    public record CarIn(long train, int[] shoeSections, int stored, int capacity, boolean mayCharge, boolean mayDischarge) {}

    public record FeederIn(int section, SectionExchange.Feeder feeder) {}

    /**
     * feederDelta and carDelta line up with the input lists. carSection holds each car's majority
     * section, possibly -1 or out of range. plans is indexed by section and is null where nothing
     * was planned.
     */
    public record Result(int[] feederDelta, int[] carDelta, int[] carSection, SectionExchange.Plan[] plans) {}

    public static int[] settle(int[] raw, int[] target, int[] granted) {
        // Places every raw entry and every grant in section 0, so all shortfall is offset across
        // the whole raw array.
        return settle(raw, new int[raw.length], target, granted, new int[target.length]);
    }

    /** Offsets raw deltas per section by the difference between target and granted amounts. */
    public static int[] settle(int[] raw, int[] rawSection, int[] target, int[] granted, int[] grantedSection) {
        int[] settled = raw.clone();
        // Positive debt means less was granted than targeted. Grants from the same section are
        // summed, so over-grants and shortfalls cancel before any raw entry changes.
        Map<Integer, Long> debtBySection = new TreeMap<>();
        for (int i = 0; i < target.length; i++)
            if (target[i] != granted[i])
                debtBySection.merge(grantedSection[i], (long) target[i] - granted[i], Long::sum);

        for (var e : debtBySection.entrySet()) {
            int section = e.getKey();
            long rest = e.getValue();
            // A shortfall shrinks negative raw entries toward zero in index order. With a debt of
            // 40 and raw values of -50 and 30 in that section, the result is -10 and 30. Debt left
            // once the entries are exhausted is dropped.
            for (int i = 0; i < settled.length && rest > 0; i++) {
                if (rawSection[i] != section || settled[i] >= 0) continue;
                // The value is negated as a long so that Integer.MIN_VALUE does not overflow.
                long take = Math.min(rest, -(long) settled[i]);
                settled[i] += (int) take;
                rest -= take;
            }
            // An over-grant, which is negative rest, instead shrinks positive entries toward zero.
            for (int i = 0; i < settled.length && rest < 0; i++) {
                if (rawSection[i] != section || settled[i] <= 0) continue;
                long give = Math.min(-rest, settled[i]);
                settled[i] -= (int) give;
                rest += give;
            }
        }
        return settled;
    }

    /** The section holding the most shoes; -1 when no shoe is on a section. */
    public static int sectionOf(int[] sections) {
        // The strict greater-than means a tie goes to the section seen first: 3, 5, 5, 3 gives 3,
        // and -1, 4, 4, 2 gives 4.
        int best = -1, vote = 0;
        for (int s : sections) {
            if (s < 0) continue;
            int count = 0;
            for (int x : sections) if (x == s) count++;
            if (count > vote) { vote = count; best = s; }
        }
        return best;
    }

    public static int shoesOn(int[] sections, int sec) {
        int n = 0;
        // A negative sec always counts zero, even when some shoes hold that same negative value.
        for (int s : sections) if (s == sec && sec >= 0) n++;
        return n;
    }

    public static Result run(
            List<FeederIn> feeders,
            List<CarIn> cars,
            int sections,
            int sectionCeiling,
            int shoeRate,
            PortableFeDirectionLock lock,
            long now
    ) {
        int[] feederDeltas = new int[feeders.size()];
        int[] carDeltas = new int[cars.size()];
        int[] carSection = new int[cars.size()];
        // The array is sized by the section count, and a negative count gives an empty array.
        SectionExchange.Plan[] plans = new SectionExchange.Plan[Math.max(0, sections)];

        Map<Integer, List<Integer>> feedersBySec = new TreeMap<>();
        Map<Integer, List<Integer>> carsBySec = new TreeMap<>();
        for (int i = 0; i < feeders.size(); i++) {
            int s = feeders.get(i).section();
            // Feeders on sections outside 0..sections-1 are left out of every plan and keep a zero
            // delta.
            if (s < 0 || s >= sections) continue;
            feedersBySec.computeIfAbsent(s, k -> new ArrayList<>()).add(i);
        }
        for (int i = 0; i < cars.size(); i++) {
            carSection[i] = sectionOf(cars.get(i).shoeSections());
            // Such cars still report their carSection in the result but never move energy.
            if (carSection[i] < 0 || carSection[i] >= sections) continue;
            carsBySec.computeIfAbsent(carSection[i], k -> new ArrayList<>()).add(i);
        }

        // Only sections holding a feeder or a car are planned, in ascending order.
        TreeSet<Integer> live = new TreeSet<>(feedersBySec.keySet());
        live.addAll(carsBySec.keySet());
        for (int sec : live) {
            List<Integer> fIdx = feedersBySec.getOrDefault(sec, List.of());
            List<SectionExchange.Feeder> fList = new ArrayList<>(fIdx.size());
            for (int i : fIdx) fList.add(feeders.get(i).feeder());

            List<Integer> cIdx = carsBySec.getOrDefault(sec, List.of());
            List<SectionExchange.Car> cList = new ArrayList<>(cIdx.size());
            for (int i : cIdx) {
                CarIn c = cars.get(i);
                boolean canCharge = c.mayCharge() && lock.mayMove(c.train(), PortableFeTransfer.Mode.CHARGE, now);
                boolean canDischarge = c.mayDischarge() && lock.mayMove(c.train(), PortableFeTransfer.Mode.DRAW, now);
                // Only the shoes on this section count toward the car's rate, so a car straddling
                // two sections gets the majority section's shoe count.
                cList.add(new SectionExchange.Car(
                        c.train(), shoesOn(c.shoeSections(), sec), c.stored(), c.capacity(), canCharge, canDischarge));
            }
            if (fList.isEmpty() && cList.isEmpty()) continue;

            SectionExchange.Plan plan = SectionExchange.plan(fList, cList, sectionCeiling, shoeRate);
            plans[sec] = plan;

            // The plan arrays follow the order in which fList and cList were built, which matches
            // fIdx and cIdx.
            for (int k = 0; k < fIdx.size(); k++)
                feederDeltas[fIdx.get(k)] += plan.feederDelta()[k];
            for (int k = 0; k < cIdx.size(); k++) {
                int moved = plan.carDelta()[k];
                carDeltas[cIdx.get(k)] += moved;
                // The stamp direction follows the sign: a positive amount charged the car and a
                // negative amount drew from it.
                if (moved != 0)
                    lock.stamp(cList.get(k).train(),
                            moved > 0 ? PortableFeTransfer.Mode.CHARGE : PortableFeTransfer.Mode.DRAW, now);
            }
        }
        return new Result(feederDeltas, carDeltas, carSection, plans);
    }
}
