package com.alsator.blockentity;
import com.alsator.power.FeBoardDeal;
import com.alsator.power.FeBoardPeer;
import com.alsator.power.FeDeviceDemand;
import com.alsator.power.FeForecastingSource;
import com.alsator.power.FeGridNode;
import com.alsator.power.FeGridSolver;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FePriority;
import com.alsator.power.FeRates;
import com.alsator.power.FeReserveBand;
import com.alsator.power.FeReserveReport;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeSupply;
import com.alsator.power.PduAutoController;
import com.alsator.power.PduLegPlan;
import com.alsator.power.PduLegShare;
import com.alsator.power.PduOwnBudget;
import com.alsator.power.PduReason;
import com.alsator.power.PduSupplySurvey;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public class PowerDistributionUnitBE extends BlockEntity implements FeStudPanel, FeManagedLoad, FeBoardPeer, FeSupply, FeForecastingSource, IHaveGoggleInformation {

    /**
     * Stored energy, compared against the reserve floor; only the part above the floor feeds the
     * ride-through cap and the endurance estimate.
     */
    private int energy;
    /**
     * Advanced once per serveActiveAuto call so the leg walk in runRound starts one leg later each
     * time; Math.floorMod keeps the index in range even after the int wraps negative.
     */
    private int legCursor;
    /**
     * Negative values are clamped to zero before being added to the standing draw.
     */
    private int exportDemand;
    private final PduAutoController autoController = new PduAutoController();
    /**
     * The sentinel value forces an upstream read on the first call, whatever the game time.
     */
    private long lastSupplyReadTick = Long.MIN_VALUE / 2;
    private int rawGeneration;
    /**
     * Starts EMPTY and is the fallback source of ride-through and reserve-low figures when no
     * linked reserve report is present.
     */
    private PduSupplySurvey.Result survey = PduSupplySurvey.Result.EMPTY;
    private boolean ownHoldApplied;
    /**
     * Passed to the controller once and then cleared in the same call, so a shock influences
     * exactly one plan.
     */
    private boolean supplyShock;
    private boolean lastThroughputLimited;
    private int lastCeiling;
    /**
     * Per-device reasons from the last plan, where screening blocks and wire-short marks override
     * the plan's own entries.
     */
    private Map<Long, PduReason> lastReasons = Map.of();
    private int syncedTankCount;
    private int syncedReserveDepth;
    private int syncedReserveTotal;
    private int syncedReserveCapacity;
    private int syncedCoreRank = 5;
    private boolean syncedCoreOnly;
    private int syncedSourceCount;
    private int lastGeneration;
    private int lastDemand;
    private int lastBudget;
    private int lastAdmitBudget;
    private int lastCriticalBudget;
    private int lastSupplyDrop;
    private int lastStanding;
    private int lastChargeClaimUsed;
    private int lastRideBudget;
    private boolean lastBelowFloor;
    private boolean lastLinkedDecision;
    private int lastServedDemand;
    private int lastScreenedDemand;
    private int lastScreenedShed;
    private int lastDealSupply;
    /**
     * MAX_VALUE means admitted demand plus standing draw did not exceed generation, so the buffer
     * was not draining.
     */
    private int lastEnduranceTicks = Integer.MAX_VALUE;
    private boolean lastSurplus;
    /**
     * The three smoothed values use -1 to mean no sample yet: the first sample is taken as-is, and
     * later ones move 10% toward the new sample, e.g. 100 then 200 gives 110.
     */
    private float smoothGen = -1f;
    private float smoothDemand = -1f;
    private float smoothScreenedDemand = -1f;
    private static final float DEMAND_SMOOTHING = 0.1f;
    private FeBoardDeal.Request currentRequest = FeBoardDeal.Request.NONE;
    private FeBoardDeal.Answer lastDeal = FeBoardDeal.Answer.NONE;
    private int rawControllerGeneration;
    /**
     * Number of consecutive at-capacity calls after which an energised leg trips; its counter
     * saturates here and resets to zero on tripping.
     */
    private static final int TRIP_STRIKES = 60;

    /**
     * Receives the critical part of each request together with the tick it was made.
     */
    private final FeReserveBand.WantPeak bankWant = new FeReserveBand.WantPeak();
    private int lastBoardDemand;

    /**
     * Stays -1 until the first plan has summed the critical demand of the surviving devices.
     */
    private int lastCriticalDemand = -1;
    /**
     * Indexed by leg number as returned by legOf; serveActiveAuto sets an entry once its overload
     * counter reaches TRIP_STRIKES.
     */
    private final boolean[] legTripped = new boolean[9];
    private final FePriority[] legPriority = newLegPriorities();
    private int branchTankStored;
    private int branchTankCapacity;
    private Map<Long, int[]> lastStationShares = Map.of();
    private int legFeedGeneration;
    /**
     * Consecutive at-capacity count per leg, reset whenever the leg is under capacity or not
     * energised.
     */
    private final int[] legOverload;
    /**
     * Per-leg outflow: runRound caps every grant by legRoom on this array and books deliveries
     * with spendLeg.
     */
    private final int[] legOutflow;
    /**
     * Null until serveActiveAuto has screened once.
     */
    @Nullable
    private PduLegPlan.Screened lastScreened;

    /**
     * Each leg's nominal rate is the sum of its nodes' transfer rates, each clipped by its caps
     * entry and the total clipped by leg room; the budget is then split by PduLegShare.split. Legs
     * are walked from the cursor, and each grant is its share plus the previous leg's unused
     * grant, limited by the remaining spend and leg room. For example, with a budget of 100 split
     * 50/50 over two legs, if leg 0 takes only 30, leg 1 may be granted up to 70.
     */
    private FeGridSolver.BranchResult runRound(List<List<FeGridNode>> legs, int budget, int cursor,
            @Nullable Map<Long, Integer> caps, boolean mixLineages, @Nullable int[] engagement) {
        // Nothing is split or walked when there is no budget, so a drained tier costs nothing.
        if (budget <= 0) {
            return FeGridSolver.BranchResult.EMPTY;
        }
        int[] nominal = new int[legs.size()];
        for (int l = 0; l < legs.size(); l++) {
            List<FeGridNode> nodes = legs.get(l);
            // Empty or de-energised legs keep a nominal rate of zero and are skipped.
            if (nodes.isEmpty() || !isLegEnergised(l)) {
                continue;
            }
            int sum = 0;
            for (FeGridNode n : nodes) {
                Integer cap = caps == null ? null : caps.get(n.nodeKey());
                sum = PduLegShare.addRates(sum,
                        Math.min(n.transferRate(), cap == null ? Integer.MAX_VALUE : cap));
            }
            nominal[l] = Math.min(sum, legRoom(legOutflow, l));
        }
        int[] share = PduLegShare.split(nominal, engagement, budget, cursor);
        int pulled = 0;
        int served = 0;
        int shed = 0;
        int spend = budget;
        int credit = 0;
        for (int k = 0; k < legs.size(); k++) {
            int l = Math.floorMod(cursor + k, legs.size());
            List<FeGridNode> nodes = legs.get(l);
            if (nodes.isEmpty() || !isLegEnergised(l)) {
                continue;
            }
            // credit is replaced rather than summed, so only the last served leg's leftover moves
            // forward; skipped legs leave it untouched.
            int grant = Math.min(Math.min(share[l] + credit, spend), legRoom(legOutflow, l));
            if (grant <= 0) {
                continue;
            }
            FeGridSolver.BranchResult served2 = serveLegLoads(nodes, l, grant, mixLineages, caps);
            pulled += served2.delivered();
            served += served2.served();
            shed += served2.shed();
            spendLeg(legOutflow, l, served2.delivered());
            spend = Math.max(0, spend - served2.delivered());
            // A leg that uses its whole grant passes zero credit on.
            credit = Math.max(0, grant - served2.delivered());
        }
        return new FeGridSolver.BranchResult(pulled, served, shed);
    }

    /**
     * Plans and serves the automatically managed loads for one call; budget bounds the total
     * energy delivered to loads and buffers. Returns the delivered amount, the number of admitted
     * nodes, and how many nodes were counted as rationed out.
     */
    private FeGridSolver.BranchResult serveActiveAuto(List<FeGridNode> auto, int budget) {
        long now = level.getGameTime();
        // Reserve floor as a share of buffer capacity, e.g. capacity 10000 at 20% gives 2000.
        int floor = Math.round(bufferCapacity() * (reserveFloorPct() / 100f));
        boolean belowFloor = energy < floor;
        // Energy above the floor spread over the ride horizon with integer division, e.g. 5000
        // stored, floor 2000 and horizon 100 give 30 per tick.
        int rideCap = Math.max(0, energy - floor) / rideHorizonTicks();
        List<PduLegPlan.Device> devices = new ArrayList<>(auto.size());
        Map<Long, FeGridNode> byKey = new HashMap<>();
        for (FeGridNode node : auto) {
            int leg = legOf(node);
            FeLock lock = lockOf(node);
            int demand = steadyDemandOf(node);
            int critical = Math.min(demand, criticalDemandOf(node));
            // With demand 80 and critical 30, this adds a 30 critical device under nodeKey and a
            // 50 device under splitKey at the node's own tier; both keys map back to the same
            // node.
            if (critical > 0) {                                    // the critical share is planned apart from the remainder
                devices.add(new PduLegPlan.Device(node.nodeKey(), leg, FePriority.CRITICAL.ordinal(), critical, lock));
                byKey.put(node.nodeKey(), node);
                if (demand > critical) {
                    devices.add(new PduLegPlan.Device(splitKey(node), leg, priorityOrdinalOf(node), demand - critical, lock));
                    byKey.put(splitKey(node), node);
                }
            } else {
                devices.add(stationOf(node) != null
                        ? PduLegPlan.Device.station(node.nodeKey(), leg, priorityOrdinalOf(node), demand, lock, alsoLegsOf(node))
                        : new PduLegPlan.Device(node.nodeKey(), leg, priorityOrdinalOf(node), demand, lock, alsoLegsOf(node)));
                byKey.put(node.nodeKey(), node);
            }
        }
        // One leg descriptor per leg, giving whether it is energised, its ceiling and its priority
        // ordinal.
        PduLegPlan.Leg[] taps = new PduLegPlan.Leg[9];
        for (int l = 0; l < taps.length; l++) {
            taps[l] = new PduLegPlan.Leg(isLegEnergised(l), legCeiling(l), legPriority[l].ordinal());
        }
        PduLegPlan.Screened screened = PduLegPlan.screen(devices, taps);
        lastScreened = screened;
        List<PduAutoController.Device> plannable = screened.survivors();
        int screenedDemand = screened.totalDemand();
        int rawDemand = 0;
        int critDemand = 0;
        int runningDemand = 0;
        // Only screen survivors count; non-critical demand counts as running only when the
        // controller already runs that key.
        for (PduAutoController.Device d : plannable) {
            rawDemand = FeRates.plus(rawDemand, Math.max(0, d.demand()));
            if (d.tierOrdinal() == FePriority.CRITICAL.ordinal()) {
                critDemand = FeRates.plus(critDemand, Math.max(0, d.demand()));
            } else if (autoController.isRunning(d.key())) {
                runningDemand = FeRates.plus(runningDemand, Math.max(0, d.demand()));
            }
        }
        lastCriticalDemand = critDemand;
        // An energised leg must be at capacity on 60 consecutive calls to trip; a single call
        // below capacity restarts the count.
        for (int l = 0; l < taps.length; l++) {
            if (screened.isAtCapacity(l) && isLegEnergised(l)) {
                legOverload[l] = Math.min(TRIP_STRIKES, legOverload[l] + 1);
                if (legOverload[l] >= TRIP_STRIKES) {
                    legTripped[l] = true;
                    legOverload[l] = 0;
                }
            } else {
                legOverload[l] = 0;
            }
        }
        // Upstream supply is read at most once per supply read interval, except for the forced
        // first read.
        if (lastSupplyReadTick == Long.MIN_VALUE / 2 || now - lastSupplyReadTick >= supplyReadIntervalTicks()) {
            lastSupplyReadTick = now;
            readUpstream();
        }

        int raw = measuredGeneration();
        smoothGen = smoothGen < 0f ? raw : smoothGen + (raw - smoothGen) * 0.1f;
        int generation = Math.max(0, Math.round(smoothGen));
        int ceiling = branchThroughputCeiling();
        boolean surplus = isUpstreamSurplus();
        int horizon = rideHorizonTicks();
        FeReserveReport report = reserveReport();
        boolean linkedDecision = report.isPresent();
        // Branch tank energy spread over the horizon, counted only when a tank capacity exists.
        int tankFlow = branchTankCapacity > 0 ? branchTankStored / horizon : 0;
        int rideBudget = (linkedDecision ? report.criticalDraw() : survey.rideThrough(horizon)) + tankFlow;
        // Rationing follows the report's stance when linked; otherwise it depends on core
        // protection being enabled and the survey reporting a low reserve.
        boolean belowCore = linkedDecision
                ? report.stance().isRationing()
                : coreProtectionEnabled() && survey.reserveLow(coreProtectionPct());
        // Without a report, being below core leaves only the tank flow as cruise budget.
        int cruiseBudget = (linkedDecision ? report.sustainedDraw()
                : (belowCore ? 0 : rideBudget - tankFlow)) + tankFlow;
        int claimHeld = linkedDecision ? report.chargeClaim() : 0;
        int standing = Math.max(0, exportDemand) + upkeepFePerTick();
        // generation left after the charge claim and the standing draw
        int admitGen = Math.max(0, generation - claimHeld - standing);
        int drop = expectedSupplyDropFePerTick();
        // generation left after the expected supply drop
        int drawable = Math.max(0, generation - drop);
        PduOwnBudget.Budgets own = PduOwnBudget.of(new PduOwnBudget.Inputs(generation, drawable, standing,
                ceiling, energy, floor, horizon, surplus, rideBudget, cruiseBudget, screenedDemand));
        // With a report, run and admit share the same figure, e.g. ceiling 500, generation 300,
        // claim 50 and standing 40 give admitGen 210, plus cruise 100, for 310.
        int run = linkedDecision ? Math.min(ceiling, admitGen + cruiseBudget) : own.run();
        int admit = linkedDecision ? Math.min(ceiling, admitGen + cruiseBudget) : own.admit();
        int critical = linkedDecision ? Math.min(ceiling, generation + rideBudget) : own.critical();
        boolean throughputLimited = linkedDecision ? screenedDemand > ceiling : own.throughputLimited();
        // Request: critical demand, running demand plus the standing draw, and the rest of the
        // non-critical demand.
        int grantNoncritical = Math.max(0, rawDemand - critDemand);
        int grantRunning = Math.min(grantNoncritical, runningDemand);
        currentRequest = new FeBoardDeal.Request(worldPosition.asLong(), critDemand,
                FeRates.plus(grantRunning, standing),
                grantNoncritical - grantRunning);
        FeBoardDeal.Answer dealt = FeBoardDeal.Answer.NONE;
        bankWant.update(currentRequest.critical(), now);
        if (linkedDecision) {
            ownHoldApplied = false;
            // the controller's answer, topped up from the leg bank with what it left unanswered
            FeBoardDeal.Answer linked = controllerAnswer(now);
            // A linked answer is used only when something was actually asked; the leg bank covers
            // only the residual the controller left unanswered.
            if (linked.isPresent() && linked.asked().total() > 0) {
                dealt = FeBoardDeal.topUp(linked,
                        legBankAnswer(now, ceiling, FeBoardDeal.residual(linked.asked(), linked)));
            }
        } else {
            FeBoardDeal.Answer ownAnswer = ownBankAnswer(now, generation, ceiling, currentRequest);
            if (ownAnswer != null) {
                dealt = ownAnswer;
            }
        }
        boolean hasDeal = dealt.isPresent();
        // An own deal supplies its whole total; any other deal counts its total less circular
        // generation, plus generation beyond the controller's share and the leg feed.
        int dealSupply = !hasDeal ? 0
                : dealt.own() ? dealt.total()
                : FeRates.plus(Math.max(0, dealt.total() - circularGeneration()),
                        FeRates.plus(Math.max(0, rawGeneration - rawControllerGeneration), legFeedGeneration));
        // Deal supply left after the standing draw, never above the branch ceiling.
        int dealCeiling = Math.min(ceiling, Math.max(0, dealSupply - standing));
        // For own deals, spare capacity absorbs the expected drop first; other deals plan with no
        // drop.
        int dealDrop = hasDeal && dealt.own() ? Math.max(0, drop - dealt.spare()) : 0;
        int dealSurpluses = !hasDeal ? 0
                : dealt.own() ? Math.max(0, dealt.spare() - drop) : dealt.spare();
        // Only own deals may add the buffer ride cap to the run budget.
        int dealRun = hasDeal
                ? FeBoardDeal.runBudget(dealCeiling, dealt.own() ? rideCap : 0, dealt.spare(), ceiling)
                : run;
        int dealAdmit = hasDeal ? Math.min(dealRun, Math.max(0, dealCeiling - dealDrop)) : admit;
        int dealCritical = hasDeal ? Math.min(ceiling, Math.max(dealRun, dealCeiling + rideCap)) : critical;
        boolean dealSurplus = hasDeal ? dealt.restore() > 0 : surplus;
        // A deal that offers restore energy is never treated as rationing, whatever its stance
        // says.
        boolean dealRationing = hasDeal ? dealt.restore() <= 0 && dealt.stance().isRationing() : belowCore;
        int dealDropForPlan = hasDeal ? dealDrop : linkedDecision ? 0 : drop;
        boolean dealThroughput = hasDeal ? screenedDemand > ceiling : throughputLimited;
        lastDeal = hasDeal ? dealt : FeBoardDeal.Answer.NONE;
        lastDealSupply = hasDeal ? dealSupply : 0;
        // The restore margin's supply figure is admit plus surpluses for deals, admitGen plus
        // cruise when linked, and otherwise PduOwnBudget's restore supply.
        int margin = PduAutoController.restoreMargin(
                Math.round((hasDeal ? dealSupply : generation) * burstMarginFraction()),
                dealAdmit, hasDeal ? (long) dealAdmit + dealSurpluses
                        : linkedDecision ? (long) admitGen + cruiseBudget : own.restoreSupply());
        PduAutoController.Supply supply = new PduAutoController.Supply(dealRun, dealAdmit, margin,
                belowFloor, dealSurplus,
                dealThroughput, dealCritical, survey.reserveDepth(), dealRationing, supplyShock,
                dealDropForPlan);
        lastThroughputLimited = dealThroughput;
        lastCeiling = ceiling;
        lastAdmitBudget = dealAdmit;
        lastCriticalBudget = Math.max(dealCritical, dealRun);
        lastSupplyDrop = dealDropForPlan;
        lastStanding = standing;
        lastChargeClaimUsed = claimHeld;
        // The ride budget records how much of the run budget exceeds what generation alone covers
        // after the standing draw and the ceiling.
        lastRideBudget = Math.max(0, dealRun - Math.min(ceiling, Math.max(0, generation - standing)));
        lastBelowFloor = belowFloor;
        lastLinkedDecision = linkedDecision;
        supplyShock = false;            // shock is a one-tick nudge: spent once the plan has digested it
        PduAutoController.Plan plan = autoController.decide(plannable, supply, now);
        Map<Long, PduReason> reasons = new java.util.HashMap<>(plan.reasons());
        // Screening blocks are merged after the plan's reasons, so they override them.
        reasons.putAll(screened.blocked());
        // Stations marked wire-short that the plan still runs are reported as WIRE_SHORT.
        for (Map.Entry<Long, PduLegPlan.StationFit> f : screened.stations().entrySet()) {
            if (f.getValue().wireShort() && plan.isRunning(f.getKey())) {
                reasons.put(f.getKey(), PduReason.WIRE_SHORT);
            }
        }
        lastReasons = reasons;
        List<FeGridNode> admitted = new ArrayList<>(plan.admitted().size());
        Set<Long> seen = new HashSet<>();
        // A split node can be admitted under both keys; seen keeps it in the list once.
        for (Long key : plan.admitted()) {
            FeGridNode n = byKey.get(key);
            if (n != null && seen.add(n.nodeKey())) {
                admitted.add(n);
            }
        }
        // Nodes that are not running are flagged as shed, and counted, only when something was
        // admitted; if nothing was admitted, their shed flag is cleared.
        boolean rationed = !admitted.isEmpty();
        int rationedOutAuto = 0;
        for (FeGridNode n : auto) {
            if (!plan.isRunning(n.nodeKey()) && !plan.isRunning(splitKey(n))) {
                setShedFlag(n, rationed);
                if (rationed) {
                    rationedOutAuto++;
                }
            }
        }
        // group admitted loads by leg
        List<List<FeGridNode>> leg = new ArrayList<>();
        for (int l = 0; l < 9; l++) {
            leg.add(new ArrayList<>());
        }
        for (FeGridNode node : admitted) {
            // Relies on legOf returning 0 to 8.
            leg.get(legOf(node)).add(node);
        }
        // flow caps keyed by nodeKey, taken from the steady demand
        Map<Long, Integer> flowByKey = new HashMap<>(admitted.size() * 2);
        int boardDemand = 0;
        for (FeGridNode n : admitted) {
            // Board demand counts only the non-critical remainder, and only when that remainder's
            // split key is running.
            if (isBoardNode(n) && plan.isRunning(splitKey(n))) {
                boardDemand = FeRates.plus(boardDemand, Math.max(0, steadyDemandOf(n) - criticalDemandOf(n)));
            }
            FeDeviceDemand d = demandOf(n);
            // A capacity of zero or less leaves the node's flow uncapped.
            flowByKey.put(n.nodeKey(), d.capacity() > 0 ? d.steady() : Integer.MAX_VALUE);
        }
        // stations: cap each one at its share on its own leg and record what it is fed
        Map<Long, Integer> fedByKey = screened.stations().isEmpty() ? Map.of() : new HashMap<>(2);
        for (FeGridNode n : admitted) {
            int[] row = screened.shares().get(n.nodeKey());
            PduLegPlan.StationFit fit = screened.stations().get(n.nodeKey());
            if (row == null || fit == null || !flowByKey.containsKey(n.nodeKey())) {
                continue;
            }
            fedByKey.put(n.nodeKey(), fit.fed());
            // A station's flow cap is replaced by its share on its own leg.
            flowByKey.put(n.nodeKey(), row[legOf(n)]);
        }
        lastStationShares = screened.shares();
        int cursor = legCursor++;
        FePriority[] tiers = FePriority.values();
        List<List<List<FeGridNode>>> byTier = new ArrayList<>(tiers.length);
        for (int t = 0; t < tiers.length; t++) {
            List<List<FeGridNode>> tierLegs = new ArrayList<>(9);
            for (int l = 0; l < 9; l++) {
                tierLegs.add(new ArrayList<>());
            }
            byTier.add(tierLegs);
        }
        // caps for the critical pass
        Map<Long, Integer> critAlloc = new HashMap<>(4);
        for (int l = 0; l < leg.size(); l++) {
            for (FeGridNode node : leg.get(l)) {
                // The priority ordinal is clamped into the tier range before use.
                int tier = Math.max(0, Math.min(tiers.length - 1, priorityOrdinalOf(node)));
                if (tier == FePriority.CRITICAL.ordinal()) {
                    // critical loads go to the critical tier only
                    byTier.get(tier).get(l).add(node);
                    continue;
                }
                // the critical share rides the critical tier; the remainder stays in its own tier
                int flow = flowByKey.getOrDefault(node.nodeKey(), Integer.MAX_VALUE);
                // With flow 80 and critical 30, the node gets cap 30 in the critical tier and 50
                // in its own tier; an uncapped flow stays uncapped for the remainder.
                int crit = Math.min(flow, criticalDemandOf(node));
                if (crit > 0) {
                    byTier.get(FePriority.CRITICAL.ordinal()).get(l).add(node);
                    critAlloc.put(node.nodeKey(), crit);
                    if (flow > crit) {
                        byTier.get(tier).get(l).add(node);
                        flowByKey.put(node.nodeKey(), flow == Integer.MAX_VALUE ? flow : flow - crit);
                    }
                } else {
                    byTier.get(tier).get(l).add(node);
                }
            }
        }
        // critical-tier loads without a split share get their full flow cap
        for (List<FeGridNode> tierLeg : byTier.get(FePriority.CRITICAL.ordinal())) {
            for (FeGridNode node : tierLeg) {
                critAlloc.putIfAbsent(node.nodeKey(),
                        flowByKey.getOrDefault(node.nodeKey(), Integer.MAX_VALUE));
            }
        }
        int[] engagement = legPriorityOrdinals();
        int deliveredTick = 0;
        // Tiers are served in ordinal order, and each one draws only from the budget that earlier
        // tiers and parallel feeds left.
        for (int t = 0; t < tiers.length; t++) {
            boolean criticalTier = t == FePriority.CRITICAL.ordinal();
            Map<Long, Integer> caps = criticalTier ? critAlloc : flowByKey;
            // Board gating and export booking apply only to non-critical tiers.
            List<FeGridNode> hungryBoards = criticalTier ? List.of()
                    : gateBoardsToSpare(byTier.get(t), caps, cursor);
            // snapshot board outflow so the export books what was actually delivered
            Map<Long, Integer> boardMark = boardFlowSnapshot(hungryBoards);
            deliveredTick += runRound(byTier.get(t),
                    Math.max(0, budget - deliveredTick), cursor, caps, true, engagement).delivered();
            bookBoardExport(hungryBoards, boardMark);
            deliveredTick += serveParallelFeeds(t, fedByKey, Math.max(0, budget - deliveredTick));
        }
        // buffers fill last, from what the loads left over
        deliveredTick += fillBuffers(leg, Math.max(0, budget - deliveredTick), deliveredTick, cursor);
        FeGridSolver.BranchResult total = new FeGridSolver.BranchResult(deliveredTick, admitted.size(), 0);
        // Admitted nodes are always left unflagged, even if a later tier delivered them nothing.
        for (FeGridNode n : admitted) {
            setShedFlag(n, false);
        }
        // lastDemand follows the screened total demand, while lastScreenedDemand follows the
        // survivors' raw demand.
        smoothDemand = smoothDemand < 0f ? screenedDemand
                : smoothDemand + (screenedDemand - smoothDemand) * DEMAND_SMOOTHING;
        smoothScreenedDemand = smoothScreenedDemand < 0f ? rawDemand
                : smoothScreenedDemand + (rawDemand - smoothScreenedDemand) * DEMAND_SMOOTHING;
        lastScreenedDemand = Math.max(0, Math.round(smoothScreenedDemand));
        lastGeneration = generation;
        lastDemand = Math.max(0, Math.round(smoothDemand));
        lastBoardDemand = boardDemand;
        lastBudget = supply.runBudget();
        lastServedDemand = plan.admittedDemand();
        // Shed demand is raw survivor demand that the plan did not admit, never negative.
        lastScreenedShed = Math.max(0, rawDemand - plan.admittedDemand());
        lastSurplus = supply.surplus();
        syncedTankCount = survey.tanks().size();
        syncedReserveDepth = survey.reserveDepth();
        syncedReserveTotal = survey.reserveTotal();
        syncedReserveCapacity = survey.reserveCapacity();
        syncedCoreRank = survey.coreRank();
        syncedCoreOnly = supply.reserveLow();
        syncedSourceCount = survey.sourceCount();
        // Energy above the floor divided by the draw beyond generation, e.g. 5000 stored, floor
        // 2000, admitted 300, standing 40 and generation 240 give 30 ticks; below the floor the
        // result is 0.
        int drawAbove = Math.max(0, plan.admittedDemand() + standing - generation);
        lastEnduranceTicks = drawAbove > 0 ? Math.max(0, energy - floor) / drawAbove : Integer.MAX_VALUE;
        return new FeGridSolver.BranchResult(total.delivered(), admitted.size(), rationedOutAuto);
    }
}
