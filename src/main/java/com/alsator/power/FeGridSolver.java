/*
 * Moves FE through one connected network per call and splits fixed budgets across consumers. The
 * grid solve classifies each distinct attached storage as generator, load or storage, and
 * simulates load demand. It then pulls from generators only as far as the node buffers fall short
 * of that demand and covers any gap from storage. Next it delivers to loads, lets generators
 * charge storage, tops the buffers up and spreads the pool back over the nodes. One allowance map,
 * shared by every extraction step, caps each node's total movement at its transfer rate; an
 * optional route ledger records signed per-node flow.
 */
package com.alsator.power;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * The energy-distribution math of the grid model. Given the nodes of one
 * connected network, it sorts their attached storages into generators, loads
 * and storage, pulls energy from generators (and, if needed, from storage),
 * delivers it to loads, charges storage from generators and writes the
 * remainder back into the node buffers. All movement goes through the
 * {@link IEnergyStorage} {@code receiveEnergy}/{@code extractEnergy} contract.
 */
public final class FeGridSolver {

    /** "No throughput ceiling" sentinel. */
    public static final int NO_CEILING = Integer.MAX_VALUE;

    /**
     * What one solve pass moved.
     *
     * @param collected  FE extracted from generators and storage.
     * @param delivered  FE accepted by loads.
     * @param stored     FE left in the node buffers after write-back.
     * @param capacity   sum of node buffer capacities.
     * @param demand     what the loads would accept at their transfer rates.
     * @param shed       always {@code 0} from a grid solve.
     * @param charged    FE moved into storage nodes.
     * @param discharged FE drawn from storage nodes to cover demand.
     * @param reserve    FE held in storage nodes.
     * @param reserveCapacity capacity of storage nodes.
     * @param spilled    FE that neither buffers nor storage could take.
     */
    public record Result(int collected, int delivered, int stored, int capacity, int demand,
                         int shed, int charged, int discharged, int reserve, int reserveCapacity,
                         int spilled) {
        /** Empty network. */
        public static final Result EMPTY = new Result(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        /** Collected minus delivered minus charged. */
        public int net() { return collected - delivered - charged; }

        /** Collection not counting storage discharge, plus what went into storage. */
        public int generated() { return Math.max(0, collected - discharged) + charged; }

        /** Delivered to loads plus charged into storage. */
        public int consumed() { return delivered + charged; }

        /** Storage transfer: positive charges, negative discharges. */
        public int reserveNet() { return charged - discharged; }

        /** Load demand that was not delivered. */
        public int shortfall() { return Math.max(0, demand - delivered); }

        /** Storage energy plus node buffer energy. */
        public int available() { return reserve + stored; }

        /** Ticks until available energy is exhausted at the current discharge rate. */
        public int enduranceTicks() {
            // reserveNet is negative when storage gave more than it took, so draw is the net
            // discharge per tick. For example, charged 0, discharged 50, reserve 800 and stored
            // 200 give 1000 / 50 = 20 ticks; a zero or net-charging tick reports
            // Integer.MAX_VALUE.
            int draw = -reserveNet();
            return draw <= 0 ? Integer.MAX_VALUE : available() / draw;
        }
    }

    private FeGridSolver() {}

    /**
     * Solve one physical network with ranked storage and no route ledger.
     *
     * @param members the nodes of one connected subgraph.
     * @param offset  rotates which load is served first.
     */
    public static Result solve(List<? extends FeGridNode> members, int offset) {
        return solve(members, offset, null);
    }

    /** Solve without a route ledger, optionally ranking storage. */
    public static Result solve(List<? extends FeGridNode> members, int offset, boolean ranked) {
        return solve(members, offset, null, ranked);
    }

    /** Ranked solve that records per-node movement into {@code routeLedger}. */
    public static Result solve(List<? extends FeGridNode> members, int offset,
            @Nullable Map<Long, Integer> routeLedger) {
        return solve(members, offset, routeLedger, true);
    }

    /** Solve with optional route ledger and optional storage ranking. */
    public static Result solve(List<? extends FeGridNode> members, int offset,
            @Nullable Map<Long, Integer> routeLedger, boolean priorityRouting) {
        // Every overload that does not pass a ceiling solves unbounded.
        return solve(members, offset, routeLedger, priorityRouting, NO_CEILING);
    }

    /** Solve under a throughput ceiling for the whole network tick. */
    public static Result solve(List<? extends FeGridNode> members, int offset,
            @Nullable Map<Long, Integer> routeLedger, boolean priorityRouting, int throughputCeiling) {
        // An empty list returns before the write-back step, which divides by the member count.
        if (members.isEmpty()) return Result.EMPTY;

        // Node buffers are pooled: these are totals over every member, and step 7 redistributes
        // the pooled amount regardless of which node held it.
        int stored = 0, capacity = 0;
        for (FeGridNode n : members) {
            stored += n.storedEnergy();
            capacity += n.bufferCapacity();
        }

        List<FeGridNode> sources = new ArrayList<>();
        List<FeGridNode> storages = new ArrayList<>();
        List<FeGridNode> sinks = new ArrayList<>();
        // Several nodes may share one storage; it is classified once.
        Set<IEnergyStorage> seenStorage =
                Collections.newSetFromMap(new IdentityHashMap<>());
        // Pool keys are tracked here so storages sharing one reserve pool are counted once; see
        // claimTank.
        Set<Long> seenReserve = new HashSet<>();
        for (FeGridNode n : members) {
            IEnergyStorage s = n.attachedStorage();
            // Duplicates are decided by identity rather than equals, so one storage reached by
            // several nodes is classified once, using the transfer rate of the first such node in
            // member order. Nodes with no storage still count toward the buffer totals above.
            if (s == null || !seenStorage.add(s)) continue;
            // Roles other than the three listed move nothing, but their nodes still hold buffer
            // energy.
            switch (FeNodeRole.of(s, n.transferRate()).kind()) {
                case GENERATOR -> sources.add(n);
                case LOAD -> sinks.add(n);
                case STORAGE -> {
                    if (claimTank(s, seenReserve)) storages.add(n);
                }
                default -> { }
            }
        }

        // Rank-ordered storage for drawing and for charging; ties broken by node key.
        List<FeGridNode> draw = priorityRouting ? orderedByRank(storages, false) : storages;
        // With ranking on, draw and charge are separate sorted copies in opposite rank order; with
        // it off, both are the same list in classification order.
        List<FeGridNode> charge = priorityRouting ? orderedByRank(storages, true) : storages;
        // Reserve totals are read before any movement, so the Result reports the start-of-tick
        // storage level.
        int discreteStored = 0;
        int reserveCapacity = 0;
        for (FeGridNode tank : storages) {
            IEnergyStorage energyTank = tank.attachedStorage();
            if (energyTank == null) continue;
            discreteStored = FeRates.plus(discreteStored,
                    Math.max(0, energyTank.getEnergyStored()));
            reserveCapacity = FeRates.plus(reserveCapacity,
                    Math.max(0, energyTank.getMaxEnergyStored()));
        }

        // Keyed by node key, this map accumulates FE booked per node across steps 2, 3, 5 and 6,
        // so a generator that gave its full rate in step 2 offers nothing in later steps.
        Map<Long, Integer> allowance = new HashMap<>();

        // 1. Demand: raw, and bounded by each load's delivery allowance.
        int heatCap = throughputCeiling >= NO_CEILING
                ? NO_CEILING : Math.max(0, throughputCeiling);
        // A negative ceiling becomes 0, which stops all collection and delivery. deliveryLeft is
        // spent by delivery and charging, while sourceLeft below is spent by collection and
        // charging.
        int deliveryLeft = heatCap;
        // realDemand is only reported; serveDemand, limited by each load's delivery allowance, is
        // what the solve tries to meet.
        int realDemand = simulateDemand(sinks, false);
        int serveDemand = simulateDemand(sinks, true);

        // 2. Sources → buffer, only as far as the buffer falls short of demand.
        int fillTarget = Math.max(0, serveDemand - stored);
        // Only the shortfall is pulled: demand 100 with 30 already buffered asks generators for
        // 70, and a buffer holding 120 asks for nothing here.
        int collected = spreadInto(sources, Math.min(fillTarget, heatCap),
                routeLedger, allowance);
        int deliverable = stored + collected;
        // With no ceiling this starts near Integer.MAX_VALUE and only shrinks, so the later
        // subtractions stay in range.
        int sourceLeft = heatCap - collected;

        // 3. Storage → buffer when generation still falls short.
        Set<Long> batteryDrained = new HashSet<>();
        int discharged = 0;
        // Storage is tapped only when buffer plus fresh generation misses serveDemand. Tanks that
        // give are recorded in batteryDrained so step 5 does not charge them in the same tick.
        if (deliverable < serveDemand) {
            discharged = collectInto(draw, Math.min(serveDemand - deliverable, sourceLeft),
                    batteryDrained, routeLedger, allowance);
            collected += discharged;
            deliverable += discharged;
            sourceLeft -= discharged;
        }

        // 4. Buffer → sinks, rate-limited per sink.
        int delivered = distribute(sinks, Math.min(deliverable, deliveryLeft),
                offset, routeLedger);
        // Delivered energy leaves the pool; what is left stays for charging leftovers and
        // write-back.
        deliverable -= delivered;
        deliveryLeft -= delivered;

        // 5. Sources charge storage directly; storage drained this tick is skipped.
        int charged = chargeStorage(charge, sources, batteryDrained, allowance,
                routeLedger, Math.min(sourceLeft, deliveryLeft));
        // Charging was bounded by both remaining budgets, so under a ceiling neither collection
        // plus charging nor delivery plus charging exceeds it.
        sourceLeft -= charged;
        deliveryLeft -= charged;

        // 6. Top up the buffer from leftover source output.
        int overflowRoom = Math.max(0, capacity - deliverable);
        // Leftover generator output refills the pool up to total buffer capacity; generators
        // already booked to their rate give nothing here.
        int overflowTaken = spreadInto(sources, Math.min(overflowRoom, sourceLeft),
                routeLedger, allowance);
        deliverable += overflowTaken;
        collected += overflowTaken;

        // 7. Write back: rebalance the buffer across members in node order.
        int remaining = deliverable;
        // Each member first gets an equal share capped by its own capacity, then the second loop
        // fills the remaining room in member order. For example, 25 FE over capacities 10, 5 and
        // 10 sets 8, 5 and 8, leaving 4; the second pass places 2 on the first node and 2 on the
        // third.
        int each = remaining / members.size();
        for (FeGridNode n : members) {
            int target = Math.min(each, n.bufferCapacity());
            n.setStoredEnergy(target);
            remaining -= target;
        }
        for (FeGridNode n : members) {
            if (remaining <= 0) break;
            int room = n.bufferCapacity() - n.storedEnergy();
            int give = Math.min(room, remaining);
            if (give > 0) {
                n.setStoredEnergy(n.storedEnergy() + give);
                remaining -= give;
            }
        }

        // storedIn is the pool total minus whatever never found a buffer, taken before any of it
        // goes to storage.
        int storedIn = deliverable - remaining;
        // Energy no buffer could hold is offered to storage in charge order, at most each tank's
        // transfer rate. It is already in the pool, so it is received without extraction; anything
        // still left is reported as spilled.
        if (remaining > 0 && !storages.isEmpty()) {
            // Energy the buffers could not hold goes into storage in charge order.
            for (FeGridNode tank : charge) {
                if (remaining <= 0) break;
                IEnergyStorage energyTank = tank.attachedStorage();
                if (energyTank == null) continue;
                int landed = energyTank.receiveEnergy(Math.min(remaining, tank.transferRate()),
                        false);
                if (landed > 0) {
                    charged += landed;
                    remaining -= landed;
                    if (routeLedger != null) routeLedger.merge(tank.nodeKey(), landed, Integer::sum);
                }
            }
        }
        // shed is fixed at 0 here, and demand is the raw figure without delivery allowances.
        return new Result(collected, delivered, storedIn, capacity, realDemand, 0,
                charged, discharged, discreteStored, reserveCapacity, remaining);
    }

    /** Charge storage nodes from sources, skipping nodes in {@code discharged}. */
    private static int chargeStorage(List<FeGridNode> storages, List<FeGridNode> sources,
            Set<Long> discharged, Map<Long, Integer> allowance,
            @Nullable Map<Long, Integer> routeLedger, int budget) {
        // Nothing moves without both tanks and sources, or with a non-positive budget.
        if (storages.isEmpty() || sources.isEmpty() || budget <= 0) return 0;
        int out = 0;
        for (FeGridNode tank : storages) {
            if (out >= budget) break;
            // Tanks that discharged this tick are skipped, so one tank is never drained and
            // refilled in the same solve.
            if (discharged.contains(tank.nodeKey())) continue;
            IEnergyStorage energyTank = tank.attachedStorage();
            if (energyTank == null) continue;
            // A tank takes at most its transfer rate, its delivery allowance, the open budget and,
            // via a simulated receive, what it would accept. For example, rate 100, allowance 60,
            // budget 500 and acceptance 40 give 40.
            int localCap = Math.min(Math.min(tank.transferRate(), budget - out),
                    tank.deliveryAllowance());
            int landedCap = energyTank.receiveEnergy(tank.transferRate(), true);
            localCap = Math.min(localCap, landedCap);
            for (FeGridNode src : sources) {
                if (localCap <= 0) break;
                IEnergyStorage feed = src.attachedStorage();
                if (feed == null) continue;
                // A source's room is its transfer rate minus what steps 2 and 3 already booked
                // against it.
                int cableRoom = remainingAllowance(src, allowance);
                if (cableRoom <= 0) continue;
                int offer = Math.min(localCap, cableRoom);
                int moved = transfer(feed, energyTank, offer);
                // The full offer is booked against the source even when transfer moves less.
                book(allowance, src.nodeKey(), offer);
                tank.bookDelivery(moved);
                localCap -= moved;
                out += moved;
                // Ledger entries are signed: the tank gains, the source loses.
                if (routeLedger != null && moved > 0) {
                    routeLedger.merge(tank.nodeKey(), moved, Integer::sum);
                    routeLedger.merge(src.nodeKey(), -moved, Integer::sum);
                }
            }
        }
        return out;
    }

    /**
     * Storages sharing a reserve pool key are counted once; storages without a
     * pool key are always counted.
     *
     * @return whether this tank should join the network's tank list
     */
    private static boolean claimTank(IEnergyStorage tank, Set<Long> claimedPools) {
        // Storages that are not FeReserve instances always join.
        if (!(tank instanceof FeReserve reserve)) return true;
        long key = reserve.reservePoolKey();
        // Long.MIN_VALUE marks a reserve with no pool. Otherwise only the first tank seen with a
        // given pool key is claimed, and later ones stay out of the tank list.
        return key == Long.MIN_VALUE || claimedPools.add(key);
    }

    // ---- shared FE allowance -------------------------------------------

    /** FE a node may still move this tick. */
    private static int remainingAllowance(FeGridNode node, Map<Long, Integer> allowance) {
        // Clamped at 0, so overbooking never yields negative room; a node with nothing booked gets
        // its full transfer rate.
        return Math.max(0, node.transferRate()
                - allowance.getOrDefault(node.nodeKey(), 0));
    }

    private static void book(Map<Long, Integer> allowance, long nodeKey, int fe) {
        // Zero or negative amounts leave the map unchanged.
        if (fe > 0) allowance.merge(nodeKey, fe, Integer::sum);
    }

    /**
     * Measure a network without moving energy: buffer totals, load demand and
     * storage totals.
     */
    public static Result observe(List<? extends FeGridNode> members) {
        if (members.isEmpty()) return Result.EMPTY;
        int stored = 0;
        int capacity = 0;
        int reserve = 0;
        int reserveCapacity = 0;
        int demand = 0;
        Set<IEnergyStorage> seen =
                Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Long> seenReserve = new HashSet<>();
        for (FeGridNode node : members) {
            stored += node.storedEnergy();
            capacity += node.bufferCapacity();
            IEnergyStorage storage = node.attachedStorage();
            // Uses the same identity and pool de-duplication as the solve, so observed totals
            // count each storage once, just as a solve would.
            if (storage == null || !seen.add(storage)) continue;
            switch (FeNodeRole.of(storage, node.transferRate()).kind()) {
                // Demand is a simulated receive at the plain transfer rate, without delivery
                // allowances, matching the solve's realDemand rather than serveDemand.
                case LOAD -> demand += storage.receiveEnergy(node.transferRate(), true);
                case STORAGE -> {
                    if (claimTank(storage, seenReserve)) {
                        reserve = FeRates.plus(reserve, Math.max(0, storage.getEnergyStored()));
                        reserveCapacity = FeRates.plus(reserveCapacity, Math.max(0, storage.getMaxEnergyStored()));
                    }
                }
                default -> { }
            }
        }
        return new Result(0, 0, stored, capacity, demand, 0, 0, 0,
                reserve, reserveCapacity, 0);
    }

    /** How much the sinks could take right now, without changing anything. */
    private static int simulateDemand(List<FeGridNode> sinks, boolean withCeilings) {
        int demand = 0;
        for (FeGridNode n : sinks) {
            IEnergyStorage s = n.attachedStorage();
            if (s == null) continue;
            // With ceilings, a load asks for the lower of its transfer rate and its delivery
            // allowance, a negative allowance counting as 0; without them, the transfer rate
            // alone.
            int rate = withCeilings
                    ? Math.min(n.transferRate(), Math.max(0, n.deliveryAllowance()))
                    : n.transferRate();
            if (rate <= 0) continue;
            // Only simulated acceptance is summed; no energy is received.
            demand = FeRates.plus(demand, s.receiveEnergy(rate, true));
        }
        return demand;
    }

    /**
     * Extract energy from {@code nodes} until {@code budget} is filled. When
     * more than one node can give, each is first asked for an equal share of
     * the budget; the remainder is then collected in list order.
     */
    private static int spreadInto(List<FeGridNode> nodes, int budget,
                                  @Nullable Map<Long, Integer> routeLedger,
                                  Map<Long, Integer> allowance) {
        if (budget <= 0 || nodes.isEmpty()) return 0;
        // Only sources that can extract and still have allowance count toward the split, so a
        // spent generator does not dilute the shares.
        int able = 0;
        for (FeGridNode src : nodes) {
            IEnergyStorage feed = src.attachedStorage();
            if (feed != null && feed.canExtract()
                    && remainingAllowance(src, allowance) > 0) able++;
        }
        int got = 0;
        if (able > 1) {
            // For example, budget 90 over three able sources asks each for up to 30; a source that
            // gives only 10 leaves 20 for the list-order pass below. The floor of 1 keeps a budget
            // smaller than the count from producing zero shares.
            int share = Math.max(1, budget / able);
            for (FeGridNode src : nodes) {
                int ask = budget - got;
                if (ask <= 0) break;
                IEnergyStorage feed = src.attachedStorage();
                if (feed == null || !feed.canExtract()) continue;
                int cap = Math.min(remainingAllowance(src, allowance), share);
                int offer = Math.min(cap, ask);
                if (offer <= 0) continue;
                // The offer is booked before extracting, so it counts against the allowance
                // whether or not the source gives all of it.
                book(allowance, src.nodeKey(), offer);
                int moved = feed.extractEnergy(offer, false);
                if (moved <= 0) continue;
                got += moved;
                if (routeLedger != null) routeLedger.merge(src.nodeKey(), -moved, Integer::sum);
            }
        }
        // The list-order pass takes whatever the equal shares left, and is the only pass when at
        // most one source can give. No drained set is passed, so generators are never marked
        // drained.
        return got + collectInto(nodes, budget - got, null, routeLedger, allowance);
    }

    /**
     * Extract from {@code nodes} in list order into {@code budget}. Nodes that
     * actually gave are added to {@code drained} when it is given.
     */
    private static int collectInto(List<FeGridNode> nodes, int budget, @Nullable Set<Long> drained,
                                   @Nullable Map<Long, Integer> routeLedger,
                                   Map<Long, Integer> allowance) {
        int got = 0;
        for (FeGridNode n : nodes) {
            int need = budget - got;
            if (need <= 0) break;
            IEnergyStorage s = n.attachedStorage();
            if (s == null || !s.canExtract()) continue;
            // Each node is asked for the lesser of its unbooked allowance and what the budget
            // still needs, in list order, so with ranked draw order the earlier tanks drain before
            // later ones.
            int offer = Math.min(remainingAllowance(n, allowance), need);
            if (offer <= 0) continue;
            book(allowance, n.nodeKey(), offer);
            int moved = s.extractEnergy(offer, false);
            if (moved <= 0) continue;
            got += moved;
            // Only nodes that actually gave are marked drained.
            if (drained != null) drained.add(n.nodeKey());
            if (routeLedger != null) routeLedger.merge(n.nodeKey(), -moved, Integer::sum);
        }
        return got;
    }

    /** Move up to {@code budget} FE from source to sink via the real contract. */
    private static int transfer(IEnergyStorage src, IEnergyStorage dst, int budget) {
        if (budget <= 0) return 0;
        // The source is first asked in simulation, so the sink is never offered more than the
        // source reports it could give.
        int offer = src.extractEnergy(budget, true);
        if (offer <= 0) return 0;
        // Receiving for real before extracting for real lets the sink's acceptance set the amount
        // pulled from the source.
        int accepted = dst.receiveEnergy(offer, false);
        if (accepted <= 0) return 0;
        int pulled = src.extractEnergy(accepted, false);
        if (pulled >= accepted) return accepted;
        // The source gave less than the sink accepted: take the difference back out of the sink.
        if (dst.canExtract()) dst.extractEnergy(accepted - pulled, false);
        return Math.max(0, pulled);
    }

    // ---- consumer budgets ----

    /**
     * One consumer-budget solve.
     *
     * @param delivered units actually applied to consumers.
     * @param served    consumers in tiers that received energy.
     * @param shed      consumers in tiers that received none after an earlier tier did.
     */
    public record BranchResult(int delivered, int served, int shed) {
        /** No consumers or no budget. */
        public static final BranchResult EMPTY = new BranchResult(0, 0, 0);
    }

    /**
     * Serve consumers tier by tier from one budget. Each tier receives what
     * remains after the earlier tiers; within a tier the offset rotates which
     * consumer is served first.
     *
     * @param offset rotates which same-tier consumer is served first.
     */
    public static BranchResult serveByPriority(List<? extends FeGridNode> consumers, int budget, int offset) {
        return serveByPriority(consumers, budget, offset, null);
    }

    /** Same solve with per-consumer billing into {@code ledger}. */
    public static BranchResult serveByPriority(List<? extends FeGridNode> consumers, int budget, int offset,
                                               @Nullable Map<Long, Integer> ledger) {
        return serveByPriority(consumers, budget, offset, ledger, null);
    }

    /** Same solve with per-consumer ceilings. */
    public static BranchResult serveByPriority(List<? extends FeGridNode> consumers, int budget, int offset,
                                               @Nullable Map<Long, Integer> ledger,
                                               @Nullable Map<Long, Integer> caps) {
        return serveByPriority(consumers, budget, offset, ledger, caps,
                FeServePolicy.DEFAULT);
    }

    /** Same solve under an explicit serve policy. */
    public static BranchResult serveByPriority(List<? extends FeGridNode> consumers, int budget, int offset,
                                               @Nullable Map<Long, Integer> ledger,
                                               @Nullable Map<Long, Integer> caps,
                                               FeServePolicy policy) {
        // Even with nothing to give, every consumer is marked not shed.
        if (consumers.isEmpty() || budget <= 0) {
            markAll(consumers, false, policy);
            return BranchResult.EMPTY;
        }
        // One bucket per FePriority constant; tiers are served in constant order.
        FePriority[] tiers = FePriority.values();
        List<List<FeGridNode>> buckets = new ArrayList<>(tiers.length);
        for (int i = 0; i < tiers.length; i++) buckets.add(new ArrayList<>());
        for (FeGridNode c : consumers) {
            int priority = policy.tierOrdinalOf(c);
            // The policy's ordinal is clamped, so an out-of-range value lands in the first or last
            // tier.
            buckets.get(Math.max(0, Math.min(tiers.length - 1, priority))).add(c);
        }
        int remaining = budget;
        int delivered = 0, served = 0, shed = 0;
        boolean servedLower = false;
        for (int t = 0; t < tiers.length; t++) {
            List<FeGridNode> tier = buckets.get(t);
            if (tier.isEmpty()) continue;
            // Each tier is split by distribute from what earlier tiers left, so a tier gets energy
            // only after every earlier tier took what it could.
            int got = remaining > 0 ? distribute(tier, remaining, offset, ledger, caps) : 0;
            remaining -= got;
            delivered += got;
            if (got > 0) {
                servedLower = true;
                markAll(tier, false, policy);
                served += tier.size();
            } else {
                // a tier that got nothing counts as shed only if an earlier tier was served
                markAll(tier, servedLower, policy);
                // For example, budget 100 with tier 0 taking all 100 leaves tier 1 with 0, so tier
                // 1 is shed. If the first non-empty tiers get nothing, they are not shed, since no
                // tier has been served yet.
                if (servedLower) shed += tier.size();
            }
        }
        return new BranchResult(delivered, served, shed);
    }

    /** Serve consumers as one flat equal split, without tiers. */
    public static BranchResult serveFlat(List<? extends FeGridNode> consumers, int budget, int offset) {
        return serveFlat(consumers, budget, offset, null);
    }

    /** Flat split with per-consumer billing. */
    public static BranchResult serveFlat(List<? extends FeGridNode> consumers, int budget, int offset,
                                         @Nullable Map<Long, Integer> ledger) {
        return serveFlat(consumers, budget, offset, ledger, FeServePolicy.DEFAULT);
    }

    /** Flat split under an explicit serve policy. */
    public static BranchResult serveFlat(List<? extends FeGridNode> consumers, int budget, int offset,
                                         @Nullable Map<Long, Integer> ledger, FeServePolicy policy) {
        // Flags are reset before the empty check, so a flat call always clears shed on every
        // consumer.
        markAll(consumers, false, policy);
        if (consumers.isEmpty() || budget <= 0) return BranchResult.EMPTY;
        // served counts every consumer once anything is delivered, including consumers that got
        // nothing.
        int delivered = distribute(consumers, budget, offset, ledger);
        // a flat split never sheds
        return new BranchResult(delivered, delivered > 0 ? consumers.size() : 0, 0);
    }

    /** A storage node's clamped reserve rank, or 5 when it is not a reserve. */
    public static int reserveRankOf(FeGridNode node) {
        IEnergyStorage tank = node.attachedStorage();
        return tank instanceof FeReserve reserve
                ? FeReserve.clamp(reserve.reserveRank()) : 5;
    }

    /**
     * Returns the input list itself when it has fewer than two entries, otherwise a sorted copy.
     * With highestFirst, the comparator orders rank values ascending, otherwise descending; equal
     * ranks fall back to ascending node key, so the order is deterministic.
     */
    private static List<FeGridNode> orderedByRank(List<FeGridNode> nodes,
                                                  boolean highestFirst) {
        if (nodes.size() < 2) return nodes;
        List<FeGridNode> ordered = new ArrayList<>(nodes);
        ordered.sort((a, b) -> {
            int left = reserveRankOf(a);
            int right = reserveRankOf(b);
            if (left != right) return highestFirst
                    ? Integer.compare(left, right) : Integer.compare(right, left);
            return Long.compare(a.nodeKey(), b.nodeKey());
        });
        return ordered;
    }

    /**
     * What marking a consumer shed does is left to the policy.
     */
    private static void markAll(List<? extends FeGridNode> consumers, boolean shed,
                                FeServePolicy policy) {
        for (FeGridNode c : consumers) policy.markShed(c, shed);
    }

    private static int distribute(List<? extends FeGridNode> consumers, int budget, int offset) {
        return distribute(consumers, budget, offset, null);
    }

    private static int distribute(List<? extends FeGridNode> consumers, int budget, int offset,
                                  @Nullable Map<Long, Integer> ledger) {
        return distribute(consumers, budget, offset, ledger, null);
    }

    /** Public equal-share consumer delivery. */
    public static int deliver(List<? extends FeGridNode> consumers, int budget, int offset,
                              @Nullable Map<Long, Integer> ledger,
                              @Nullable Map<Long, Integer> caps) {
        // Exposes the same rotated two-pass split used for loads and tiers.
        return distribute(consumers, budget, offset, ledger, caps);
    }

    /**
     * Splits budget over consumers starting at a rotated index in two passes. The first pass gives
     * each consumer up to an equal quota, and the second hands leftovers to consumers with room,
     * in the same order. It returns what the consumers accepted.
     */
    private static int distribute(List<? extends FeGridNode> consumers, int budget, int offset,
                                  @Nullable Map<Long, Integer> ledger,
                                  @Nullable Map<Long, Integer> caps) {
        if (consumers.isEmpty() || budget <= 0) return 0;
        int n = consumers.size();
        // floorMod keeps a negative offset in range: offset -1 over 4 consumers starts at index 3.
        int start = Math.floorMod(offset, n);
        // For example, budget 10 over 3 consumers gives quota 3; with offset 4 the order is
        // indices 1, 2, 0, the first pass places up to 9, and the last 1 goes in the second pass
        // to the first consumer with room. The floor of 1 lets a budget below the count still
        // reach the first consumers.
        int quota = Math.max(1, budget / n);
        // First pass: each consumer gets up to an equal share, starting at the rotated offset.
        int[] sweep = new int[n];
        int left = budget;
        for (int i = 0; i < n && left > 0; i++) {
            int idx = (start + i) % n;
            FeGridNode c = consumers.get(idx);
            IEnergyStorage s = c.attachedStorage();
            if (s == null) continue;
            // Each ask is limited by quota, transfer rate, the optional cap, delivery allowance
            // and the remaining budget.
            int ask = Math.min(quota, Math.min(Math.min(c.transferRate(), capFor(c, caps)), c.deliveryAllowance()));
            ask = Math.min(ask, left);
            if (ask <= 0) continue;
            int got = s.receiveEnergy(ask, false);
            // sweep records first-pass receipts, so the second pass offers only the room still
            // left under rate and cap.
            sweep[idx] = got;
            left -= got;
            if (got > 0) {
                c.bookDelivery(got);
                if (ledger != null) ledger.merge(c.nodeKey(), got, Integer::sum);
            }
        }
        // Second pass: hand out what is left, up to each consumer's remaining rate.
        for (int i = 0; i < n && left > 0; i++) {
            int idx = (start + i) % n;
            FeGridNode c = consumers.get(idx);
            IEnergyStorage s = c.attachedStorage();
            if (s == null) continue;
            // For example, rate 8 and no cap with 3 received in the first pass leaves room 5.
            int roomLimit = Math.min(c.transferRate(), capFor(c, caps)) - sweep[idx];
            int ask = Math.min(Math.min(roomLimit, c.deliveryAllowance()), left);
            if (ask <= 0) continue;
            int got = s.receiveEnergy(ask, false);
            left -= got;
            if (got > 0) {
                c.bookDelivery(got);
                if (ledger != null) ledger.merge(c.nodeKey(), got, Integer::sum);
            }
        }
        // left only drops by accepted amounts, so this is exactly what consumers took.
        return budget - left;
    }

    /**
     * A null map or missing entry means no ceiling; a negative cap counts as 0.
     */
    private static int capFor(FeGridNode node, @Nullable Map<Long, Integer> caps) {
        if (caps == null) return NO_CEILING;
        Integer cap = caps.get(node.nodeKey());
        return cap == null ? NO_CEILING : Math.max(0, cap);
    }
}
