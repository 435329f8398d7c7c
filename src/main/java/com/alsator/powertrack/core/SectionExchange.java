/*
 * Plans one rail section's energy flow for a single tick. When a supplying feeder has energy, that
 * supply charges cars, and the remainder is bridged to collecting feeders on other grids.
 * Otherwise, if collecting feeders have room, cars holding energy above the floor discharge into
 * them. Every flow is capped by the section ceiling, and each amount is split with waterFill so
 * the slots get even shares.
 */
package com.alsator.powertrack.core;

import java.util.List;

public final class SectionExchange {

    private SectionExchange() {}

    public enum Role { SUPPLY, COLLECT, IDLE }

    public enum State { DEAD, IDLE, LIVE, COLLECTING }

    /**
     * available is the energy a feeder can give and room is what it can take. trainFloorPct is the
     * share of car capacity that collection must leave in each car.
     */
    public record Feeder(long grid, Role role, int available, int room, int trainFloorPct) {}

    public record Car(long train, int shoes, int stored, int capacity, boolean mayCharge, boolean mayDischarge) {}

    /**
     * Positive deltas mean energy received. railFlow includes the bridged energy. wanted is the
     * charge room the cars can take, or, when collecting with no supplier, the total the cars
     * could discharge.
     */
    public record Plan(int[] feederDelta, int[] carDelta, int railFlow, int wanted, State state) {}

    public static Plan plan(List<Feeder> feeders, List<Car> cars, int sectionCeiling, int shoeRate) {
        int fn = feeders.size(), cn = cars.size();
        int[] gridDeltas = new int[fn];
        int[] carDeltas = new int[cn];
        // A section with no feeders is DEAD and moves nothing, even when cars are on it.
        if (fn == 0) return new Plan(gridDeltas, carDeltas, 0, 0, State.DEAD);

        int ceiling = Math.max(0, sectionCeiling);
        int rate = Math.max(0, shoeRate);

        boolean hasSupply = false, supplyLive = false, hasSink = false;
        for (Feeder f : feeders) {
            supplyLive |= f.role() == Role.SUPPLY && f.available() > 0;
            hasSupply |= f.role() == Role.SUPPLY;
            hasSink |= f.role() == Role.COLLECT && f.room() > 0;
        }

        int[] chargeCap = new int[cn];
        long placeableIn = 0;
        if (hasSupply) for (int i = 0; i < cn; i++) {
            Car c = cars.get(i);
            if (!c.mayCharge()) continue;
            long room = Math.max(0, (long) c.capacity() - Math.max(0, c.stored()));
            // With 2 shoes at a rate of 100, a car takes up to 200. At 900 of 1000 stored, only
            // 100 fits.
            chargeCap[i] = (int) Math.min(rate(c, rate), room);
            placeableIn += chargeCap[i];
        }
        // placeable is reported in the plan even when the suppliers are empty.
        int placeable = (int) Math.min(Integer.MAX_VALUE, placeableIn);

        if (supplyLive) {
            int[] avail = new int[fn];
            long grossIn = 0;
            for (int i = 0; i < fn; i++) {
                Feeder f = feeders.get(i);
                avail[i] = f.role() == Role.SUPPLY ? Math.max(0, f.available()) : 0;
                grossIn += avail[i];
            }
            long want = Math.min(grossIn, placeableIn);
            // The moved amount is the smallest of supply, charge room and ceiling. Both sums are
            // at least that large, so the fill into cars and the draw from feeders each distribute
            // exactly this amount and the energy balances.
            int moved = (int) Math.min(want, ceiling);

            int[] carFill = waterFill(moved, chargeCap);
            int[] gridDraw = waterFill(moved, avail);
            for (int i = 0; i < cn; i++) carDeltas[i] += carFill[i];
            for (int i = 0; i < fn; i++) {
                gridDeltas[i] -= gridDraw[i];
                avail[i] -= gridDraw[i];
            }

            // Leftover supply crosses the section to collecting feeders on other grids.
            int cap = ceiling - moved;
            int bridged = 0;
            for (int s = 0; s < fn && cap > 0; s++) {
                if (avail[s] <= 0) continue;
                for (int k = 0; k < fn && cap > 0 && avail[s] > 0; k++) {
                    if (feeders.get(k).role() != Role.COLLECT) continue;
                    if (feeders.get(k).grid() == feeders.get(s).grid()) continue;
                    // Collectors get nothing from the car fill, so a positive delta here is
                    // earlier bridging. Subtracting it stops one collector from exceeding its room
                    // across several sources.
                    int room = Math.max(0, feeders.get(k).room()) - Math.max(0, gridDeltas[k]);
                    int amt = Math.min(Math.min(avail[s], room), cap);
                    if (amt <= 0) continue;
                    gridDeltas[s] -= amt;
                    gridDeltas[k] += amt;
                    avail[s] -= amt;
                    cap -= amt;
                    bridged += amt;
                }
            }
            int total = moved + bridged;
            // A supplier with energy but no chargeable car and no other-grid collector ends IDLE
            // with zero flow.
            return new Plan(gridDeltas, carDeltas, total, placeable, total > 0 ? State.LIVE : State.IDLE);
        }

        // This branch is reached only when no supplier has energy.
        if (hasSink) {
            int floorPct = 0;
            int[] roomLeft = new int[fn];
            long totalRoom = 0;
            for (int i = 0; i < fn; i++) {
                if (feeders.get(i).role() != Role.COLLECT) continue;
                roomLeft[i] = Math.max(0, feeders.get(i).room());
                totalRoom += roomLeft[i];
                // The highest floor among the collectors applies to every car.
                floorPct = Math.max(floorPct, clampPct(feeders.get(i).trainFloorPct()));
            }
            int[] dischargeCap = new int[cn];
            long stored = 0;
            for (int i = 0; i < cn; i++) {
                Car c = cars.get(i);
                if (!c.mayDischarge()) continue;
                // At 400 of 1000 stored with a 25% floor, 150 is above the floor. With 1 shoe at a
                // rate of 100, the car gives 100.
                long pull = Math.min(rate(c, rate), aboveFloor(c.stored(), c.capacity(), floorPct));
                dischargeCap[i] = (int) pull;
                stored += pull;
            }
            int moved = (int) Math.min(Math.min(stored, totalRoom), ceiling);
            int[] carDraw = waterFill(moved, dischargeCap);
            int[] gridFill = waterFill(moved, roomLeft);
            for (int i = 0; i < cn; i++) carDeltas[i] -= carDraw[i];
            for (int i = 0; i < fn; i++) gridDeltas[i] += gridFill[i];
            return new Plan(gridDeltas, carDeltas, moved, hasSupply ? placeable : (int) Math.min(Integer.MAX_VALUE, stored),
                    moved > 0 ? State.COLLECTING : State.IDLE);
        }

        return new Plan(gridDeltas, carDeltas, 0, placeable, State.IDLE);
    }

    public static State energised(List<Feeder> feeders) {
        // This chooses the same state as plan without computing amounts. A supplier with energy
        // yields LIVE wherever it sits in the list.
        if (feeders.isEmpty()) return State.DEAD;
        boolean collects = false;
        for (Feeder f : feeders) {
            if (f.role() == Role.SUPPLY && f.available() > 0) return State.LIVE;
            collects |= f.role() == Role.COLLECT && f.room() > 0;
        }
        return collects ? State.COLLECTING : State.IDLE;
    }

    private static int rate(Car c, int shoeRate) {
        return Math.max(0, Math.min(RailPower.MAX_COLLECTORS_PER_CAR, c.shoes())) * shoeRate;
    }

    private static int clampPct(int pct) {
        return Math.max(0, Math.min(100, pct));
    }

    /** Energy stored above the given percentage floor of capacity. */
    static long aboveFloor(int stored, int capacity, int floorPct) {
        if (capacity <= 0) return 0;
        // The floor rounds up: a 15% floor on a capacity of 10 keeps 2 rather than 1.5.
        long floor = floorPct <= 0 ? 0 : ((long) capacity * floorPct + 99) / 100;
        return Math.max(0, Math.max(0, stored) - floor);
    }

    /** Spreads total evenly over the slots, each capped by its entry in caps. */
    static int[] waterFill(int total, int[] caps) {
        // With a total of 10 and caps of 2, 5 and 5, the first pass gives 2, 3 and 3, leaving 2.
        // The second pass gives 2, 4 and 4. A remainder smaller than the open slot count goes one
        // unit each to the lowest indices. A total above the sum of the caps stops with every slot
        // full.
        int n = caps.length;
        int[] out = new int[n];
        long need = Math.max(0, total);
        while (need > 0) {
            int live = 0;
            for (int i = 0; i < n; i++) if (out[i] < Math.max(0, caps[i])) live++;
            if (live == 0) break;
            long per = need / live;
            if (per == 0) {
                for (int i = 0; i < n && need > 0; i++) {
                    if (out[i] < Math.max(0, caps[i])) {
                        out[i]++;
                        need--;
                    }
                }
                break;
            }
            for (int i = 0; i < n; i++) {
                int room = Math.max(0, caps[i]) - out[i];
                if (room <= 0) continue;
                int give = (int) Math.min(room, per);
                out[i] += give;
                need -= give;
            }
        }
        return out;
    }
}
