/*
 * Runs a power distribution unit each server tick: it rebuilds a roster of the storages,
 * generators, loads and battery-controller inputs found on the wire networks of its nine legs,
 * then serves the loads from its own energy buffer according to the selected mode. Each tick rolls
 * the telemetry accumulators, collects the roster, builds a board-deal request, discharges branch
 * storage when the buffer falls short, and serves the loads. Afterwards it charges storage and
 * reports throughput and per-node flows back to every managed network. The collection pass clears
 * and refills the roster maps and lists that the later steps read, so it must run before serving
 * and reporting.
 */
package com.alsator.blockentity;
import com.alsator.power.FeAttachment;
import com.alsator.power.FeBoardDeal;
import com.alsator.power.FeBoardPeer;
import com.alsator.power.FeDeviceDemand;
import com.alsator.power.FeForecastingSource;
import com.alsator.power.FeForeignHandlers;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeGridNode;
import com.alsator.power.FeGridSolver;
import com.alsator.power.FeInlineInstrument;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeNodeRole;
import com.alsator.power.FeProfiles;
import com.alsator.power.FeRates;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeSupply;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.NewAgeFeed;
import com.alsator.power.PduAutoController;
import com.alsator.power.PduBankDraw;
import com.alsator.power.PduLoadModel;
import com.alsator.power.PduMode;
import com.alsator.power.PduStudWiring;
import com.alsator.power.WireTier;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * The branch manager: buffers incoming power locally and serves every load
 * wired to its legs, according to the selected {@link PduMode}.
 */
public class PowerDistributionUnitBE extends BlockEntity implements FeStudPanel, FeManagedLoad, FeBoardPeer, FeSupply,
        FeForecastingSource, IHaveGoggleInformation {

    /* ===================== state ===================== */

    private int energy = 0;

    /** This tick's serve for remote inspectors. */
    private FeGridSolver.BranchResult lastBranch = FeGridSolver.BranchResult.EMPTY;

    /* --- telemetry --- */

    /** Input this tick; settled into {@code measuredInput}. */
    private int inputAccumulator;
    /**
     * Input settled from the previous tick's accumulator.
     */
    private int measuredInput;
    /** Export accumulator this tick; settled into {@code backExport}. */
    private int exportAccumulator;
    /**
     * Export settled from the previous tick's accumulator; it is reported only to the back-leg
     * network.
     */
    private int backExport;

    /** Decaying peak of the input not taken up by storage intake. */
    private int observedInput;

    /**
     * Smoothed export (back-export plus board feed) in FE/t; negative until the
     * first sample seeds it.
     */
    private float smoothExport = -1f;
    /** Rounded, non-negative {@code smoothExport}. */
    private int exportDemand;

    /* --- the auto scheme --- */

    private final PduAutoController autoController = new PduAutoController();

    /* --- the consumption forecast --- */

    /** Observed consumption of every branch load. */
    private final PduLoadModel loadModel = new PduLoadModel();
    /**
     * Demand profile per load node key. Its key set also decides which nodes the load model keeps
     * at the end of collection.
     */
    private final Map<Long, FeDeviceDemand> demandByNode = new HashMap<>();
    /** First weather panel found on the branch grids, or {@code null} when the branch carries none. */
    @org.jetbrains.annotations.Nullable
    private WeatherPanelBE branchWeatherPanel;

    /* --- client-synced config --- */

    private int syncedCapacity;

    /**
     * Holds 15 only until the first server tick, which overwrites it with reserveFloorPct().
     */
    private int syncedFloorPct = 15;

    /**
     * Zero whenever FeProfiles.powerRequired() is false.
     */
    private int syncedUpkeep;
    /** Whether a feed connector sits without a coupler; re-read every supply-read interval. */
    private boolean rawFeedMisplaced, syncedFeedMisplaced;
    /** Tick of the last feed check; the initial value marks "never checked". */
    private long lastFeedCheckTick = -4611686018427387904L;

    /* --- instruments and terminal boards --- */

    /** Resolved instrument positions on the branch grids served by this unit. */
    private final Set<Long> branchInstruments = new HashSet<>();

    /** Last-tick flow per instrument position key. */
    private final Map<Long, Integer> instrumentFlowByPos = new HashMap<>();
    /** Terminal board node key -> key of the wire terminal that links it. */
    private final Map<Long, Long> terminalBoardOwnerByNode = new HashMap<>();

    /** Terminal board node key -> network of the wire terminal that links it. */
    private final Map<Long, FeWireNetwork> terminalBoardNetworkByNode = new HashMap<>();

    /* --- the upstream panel's feed --- */

    private int upstreamPanelFeed;

    /**
     * Gathers the upstream panel feed during a tick; tick() moves it into upstreamPanelFeed and
     * zeroes it.
     */
    private int upstreamPanelAccumulator;

    /* --- board deals --- */

    /** This unit's current ask. */
    private FeBoardDeal.Request currentRequest = FeBoardDeal.Request.NONE;

    /** Last answer a controller handed us. */
    private FeBoardDeal.Answer lastDeal = FeBoardDeal.Answer.NONE;

    /* --- control draw telemetry --- */

    private int controllerDrawAccumulator;

    /**
     * Controller draw settled from controllerDrawAccumulator at the start of each tick.
     */
    private int controllerDraw;

    /* --- saturation telemetry --- */

    private int lastBurstRelief;

    /**
     * Starts at -1 and is clamped to 0 when placed in a request; reset to 0 whenever no load is
     * powered.
     */
    private int lastCriticalDemand = -1;

    /**
     * One leg wire path: its network, the anchor that ties it to the leg, the
     * conduit ceiling, whether it is fed in series, the instruments capping it
     * and the strictest ceiling along the path.
     */
    private record LegGrid(FeWireNetwork network, long anchorKey, int conduitCeiling, boolean series,
                           List<Long> instruments, int pathCeiling) {
        /**
         * Grid with no instruments, so the path ceiling equals the conduit ceiling.
         */
        LegGrid(FeWireNetwork network, long anchorKey, int conduitCeiling, boolean series) {
            this(network, anchorKey, conduitCeiling, series, List.of(), conduitCeiling);
        }
        LegGrid(FeWireNetwork network, long anchorKey, int conduitCeiling, boolean series, List<Long> instruments, int pathCeiling) {
            // List.copyOf gives an unmodifiable copy that later changes to the caller's list
            // cannot reach; it throws on a null list or null elements.
            List<Long> copied = List.copyOf(instruments);
            this.network = network; this.anchorKey = anchorKey; this.conduitCeiling = conduitCeiling;
            this.series = series; this.instruments = copied; this.pathCeiling = pathCeiling;
        }
    }

    /**
     * A wire from a stud to another block position, with the wire tier that sets its ceiling.
     */
    public record StudLink(BlockPos to, WireTier tier) {}

    /**
     * One link list per leg, indexed by leg number; collectTerminalBoards and linkCeilingTo read
     * it by leg.
     */
    private final java.util.List<java.util.List<StudLink>> studLinks = newStudLinks();

    /* --- branch roster --- */

    /** Node key -> leg it was found on. */
    private final Map<Long, Integer> legOfNode = new HashMap<>();

    /** Branch storages found on the leg grids this tick. */
    private final List<FeGridNode> branchStorage = new ArrayList<>();
    /**
     * Sum of the energy stored in the claimed branch storages, with each value clamped at zero
     * before adding.
     */
    private int branchTankStored;
    /**
     * Sum of the claimed storages' maximum capacities, clamped the same way.
     */
    private int branchTankCapacity;

    private final Map<Long, Integer> storageFlowByNode = new HashMap<>();
    /**
     * Per-node flow for this tick. It is cleared in collection and read after serving to feed the
     * load model, the network flow reports and the board feed.
     */
    private final Map<Long, Integer> branchFlowByNode = new HashMap<>();
    /**
     * Zeroed in each collection pass and counted in the throughput reported to the managed
     * networks.
     */
    private int branchStorageDrawn;

    /** Load anchor -> further feeds of the same load found on other paths. */
    private final Map<Long, List<ParallelFeed>> parallelFeeds = new HashMap<>(2);
    /**
     * Load anchor to a map of leg number to network, filled through noteStationLeg.
     */
    private final Map<Long, Map<Integer, FeWireNetwork>> stationLegNetworks = new HashMap<>(2);

    /* --- managed leg networks --- */

    private final List<Long> managedAnchors = new ArrayList<>();
    /**
     * Networks whose leg path carries instruments, deduplicated by identity.
     */
    private final List<FeWireNetwork> cappedNetworks = new ArrayList<>();

    /** Conduit ceiling of each leg's wire path. */
    private final int[] legConduitCeiling = new int[9];

    /** Managed leg networks in roster order; {@code managedAnchors} runs parallel to it. */
    private final List<FeWireNetwork> managedNetworks;

    /** Branch generators found on the leg grids this tick. */
    private final List<FeGridNode> branchSources;

    /**
     * Counted in the throughput reported to each managed network.
     */
    private int branchSourceInput;

    /** Bit per leg that has ever been wired. */
    private int legsEverWired;

    /**
     * Node key to the instrument keys that cap the path that node was found on.
     */
    private final Map<Long, List<Long>> capsOfNode;
    /**
     * Cleared in every collection pass.
     */
    private final Set<Long> manualShed;

    /** Cached wiring segments (for goggles). */
    private BranchWiring wiring;

    /**
     * Counts down once per tick. Because it starts at zero, overrides are pruned on the first tick
     * and then every 200 ticks.
     */
    private int overridePruneCountdown;

    /**
     * The serve switch in tick() covers OFF, MANUAL and AUTO.
     */
    private PduMode mode;

    /** Branch wiring snapshot: segments + buffered/capacity across carrying legs. */
    public record BranchWiring(int segments, int buffered, int capacity) {
        /**
         * Empty snapshot with no segments and zero buffered energy and capacity.
         */
        public static final BranchWiring NONE = new BranchWiring(0, 0, 0);
    }

    /* =================== tick =================== */
    public void tick() {
        // All serving happens on the server. Client copies only show the synced fields.
        if (level == null || level.isClientSide()) return;

        // Trims the buffer if the capacity has dropped since the last tick.
        if (energy > bufferCapacity()) energy = bufferCapacity();
        syncedCapacity = bufferCapacity();
        syncedFloorPct = reserveFloorPct();
        syncedUpkeep = FeProfiles.powerRequired() ? idleDrainPerTick() : 0;

        long now = level.getGameTime();
        // The sentinel initial value forces a check on the first tick; after that the connector is
        // re-read only once the supply-read interval has elapsed.
        if (lastFeedCheckTick == -4611686018427387904L || now - lastFeedCheckTick >= supplyReadIntervalTicks()) {
            lastFeedCheckTick = now;
            rawFeedMisplaced = NewAgeFeed.connectorWithoutCoupler(level, worldPosition);
        }
        // The synced flag copies the last raw reading every tick, including ticks that skip the
        // check.
        syncedFeedMisplaced = rawFeedMisplaced;
        var dwell = dwellTicks();
        var restoreInterval = restoreIntervalTicks();
        // Tuning is pushed every tick, so configuration changes reach the controller without a
        // reload.
        autoController.setTuning(new PduAutoController.Tuning(dwell, restoreInterval));

        // Roll the telemetry accumulators.
        measuredInput = inputAccumulator; inputAccumulator = 0;
        // Each accumulator filled during the previous tick becomes the readable value and restarts
        // at zero. Example: 40 FE gathered last tick reads as 40 now while the accumulator counts
        // from 0.
        backExport = exportAccumulator; exportAccumulator = 0;
        boardFeedRate = boardFeedAccumulator; boardFeedAccumulator = 0;
        controllerDraw = controllerDrawAccumulator; controllerDrawAccumulator = 0;
        // Runs after controllerDraw has been settled for this tick.
        snapshotControllerDraws();
        upstreamPanelFeed = upstreamPanelAccumulator; upstreamPanelAccumulator = 0;
        // Keeps the larger of this tick's input not taken by storage intake and the decayed
        // previous peak. Example: with a peak of 100, a decay of 0.9 and a fresh value of 50, the
        // result stays at 90.
        observedInput = Math.max(measuredInput - feedStorageIntake(measuredInput),
                Math.round(observedInput * observedDecay()));
        // Back-export plus board feed, the instant sample for the export smoothing.
        int instantExport = FeRates.plus(backExport, boardFeedRate);
        // Exponential smoothing, 10% toward the new sample per tick.
        smoothExport = smoothExport < 0f ? instantExport : smoothExport + (instantExport - smoothExport) * 0.1f;
        // Rounded and never negative, so a request never asks for negative export.
        exportDemand = Math.max(0, Math.round(smoothExport));
        refillExportBudget(now);
        // Stud links are pruned before the wired check below reads the legs.
        pruneStudLinks();
        for (int leg = 0; leg < 9; leg++) {
            // The bit for a leg is set once and never cleared here. Example: leg 3 wired sets bit
            // value 8.
            if (isLegWired(leg)) legsEverWired |= 1 << leg;
        }

        // Rebuilds every roster structure that the rest of this tick reads.
        List<FeGridNode> branchLoads = collectBranchLoads();
        publishManagerView(level.getGameTime());
        var powered = new ArrayList<FeGridNode>(branchLoads.size());
        for (var load : branchLoads) {
            // Force-off loads are flagged as shed and left out of the powered list, so they get
            // neither demand nor serve.
            if (lockOf(load) == FeLock.FORCE_OFF) { setShedFlag(load, true); continue; }
            powered.add(load);
        }
        // Leg budgets are refilled after collection, once this tick's leg grids are known.
        refillLegBudgets(level.getGameTime());
        drainBranchSources();
        // The idle upkeep is taken after branch sources are drained into the buffer and is floored
        // at zero.
        if (FeProfiles.powerRequired()) energy = Math.max(0, energy - idleDrainPerTick());

        if (!powered.isEmpty()) {
            // Sums the steady demand of powered loads, ignoring negative values.
            int demand = 0;
            for (var load : powered) {
                // In AUTO only loads the controller has running count toward the demand.
                if (mode == PduMode.AUTO && !autoController.isRunning(load.nodeKey())
                        && !autoController.isRunning(splitKey(load))) continue;
                demand += Math.max(0, steadyDemandOf(load));
            }
            // Outside AUTO the request asks for the critical demand plus the total of load demand,
            // export demand and upkeep, and the controller's answer is stored at once.
            if (mode != PduMode.AUTO) {
                currentRequest = new FeBoardDeal.Request(worldPosition.asLong(),
                        Math.max(0, lastCriticalDemand),
                        FeRates.plus(demand, Math.max(0, exportDemand) + upkeepFePerTick()), 0);
                lastDeal = controllerAnswer(level.getGameTime());
            }
            // Discharge branch storage for what the buffer cannot cover above its reserve floor.
            int deficit = PduBankDraw.shortfall(demand, branchThroughputCeiling(), energy,
                    Math.round(bufferCapacity() * (reserveFloorPct() / 100f)));
            // Branch storage is drawn only when the shortfall is positive.
            if (deficit > 0) dischargeBranchStorage(deficit);
        }
        // With nothing powered, the request covers only export and upkeep, with no critical part,
        // and the deal and serve results reset.
        if (powered.isEmpty()) {
            lastBranch = FeGridSolver.BranchResult.EMPTY;
            currentRequest = new FeBoardDeal.Request(worldPosition.asLong(), 0,
                    Math.max(0, exportDemand) + upkeepFePerTick(), 0);
            lastDeal = FeBoardDeal.Answer.NONE;
            lastCriticalDemand = 0;
            idleTelemetry();
        } else {
            if (mode != PduMode.AUTO) {
                // Outside AUTO every powered load is unshed before serving; in AUTO the shed flags
                // are left to the auto path.
                for (var load : powered) setShedFlag(load, false);
            }
            // OFF and MANUAL both serve across the legs and differ only in the flag. AUTO is
            // capped by the smaller of the buffer and the branch throughput ceiling.
            FeGridSolver.BranchResult branch = switch (mode) {
                case OFF -> serveAcrossLegs(powered, false);
                case MANUAL -> serveAcrossLegs(powered, true);
                case AUTO -> serveActiveAuto(powered, Math.min(energy, branchThroughputCeiling()));
            };
            lastBranch = branch;
            // The delivered amount leaves the buffer, and the block is marked changed only when
            // something was delivered.
            energy -= lastBranch.delivered();
            if (lastBranch.delivered() > 0) setChanged();
        }
        // Burst relief is zero when no load is powered.
        lastBurstRelief = powered.isEmpty() ? 0 : burstReliefOf(powered);

        // Only positive per-node flows are sent to the load model.
        for (Map.Entry<Long, Integer> delivered : branchFlowByNode.entrySet()) {
            if (delivered.getValue() > 0) loadModel.delivered(delivered.getKey(), delivered.getValue());
        }

        // The result of charging this unit's own storage is passed on to the pooled-store charging
        // step.
        int selfCase = chargeBranchStorage();
        int poolStored = chargeBranchStores(powered, level.getGameTime(), selfCase);
        // Everything that crossed this unit this tick, reported to each managed network.
        int payerRent = lastBranch.delivered() + Math.max(0, selfCase) + Math.max(0, poolStored)
                + Math.max(0, branchSourceInput) + Math.max(0, branchStorageDrawn)
                + Math.max(0, backExport);
        // Runs before the per-network loop, whose flow reports read instrumentFlowByPos through
        // reportInstrumentInputFlowsTo.
        cacheInstrumentFlows();
        for (int i = 0; i < managedNetworks.size(); i++) {
            var net = managedNetworks.get(i);
            net.reportManagedThroughput(payerRent, level.getGameTime());
            // managedAnchors runs parallel to managedNetworks; a missing anchor becomes
            // Long.MIN_VALUE. Back-export is reported only to the network at the back-leg index.
            reportFlowsTo(net, i < managedAnchors.size() ? managedAnchors.get(i) : Long.MIN_VALUE,
                    i == backLegNetwork ? backExport : 0);
        }
        reportInstruments();
        // The roster is rebuilt from this tick's loads after serving and reporting.
        rebuildRoster(branchLoads);
        if (--overridePruneCountdown <= 0) {
            overridePruneCountdown = 200;
            // The countdown restarts at 200 before pruning.
            pruneOverrides();
        }
        findStrayBoardLegs();
        tellDownstreamPanels();
        for (var board : terminalBoards) {
            // Each terminal board's feed is looked up by its position's long key, or 0 when it has
            // no flow.
            noteBoardFeed(board, branchFlowByNode.getOrDefault(board.asLong(), 0));
        }
        talkToBranchBoards();
        talkToStations(branchLoads);
        recordHistory();
        syncIfDue();
    }

    /**
     * Rebuilds the branch roster from the leg grids: storages, generators and
     * loads of every served member, plus the terminal boards linked to each leg.
     * Returns the loads.
     */
    private List<FeGridNode> collectBranchLoads() {
        // Every roster structure is emptied first, so devices no longer reachable drop out this
        // tick.
        var roster = new ArrayList<FeGridNode>();
        legOfNode.clear();
        parallelFeeds.clear();
        stationLegNetworks.clear();
        branchStorage.clear();
        branchSources.clear();
        storageFlowByNode.clear();
        branchFlowByNode.clear();
        managedNetworks.clear();
        managedAnchors.clear();
        cappedNetworks.clear();
        terminalBoards.clear();
        terminalBoardOwnerByNode.clear();
        terminalBoardNetworkByNode.clear();
        branchBoards.clear();
        boardNodes.clear();
        branchWeatherPanel = null;
        Arrays.fill(legCarriesBoard, false);
        backLegNetwork = -1;
        branchInstruments.clear();
        instrumentFlowByPos.clear();
        capsOfNode.clear();
        demandByNode.clear();
        manualShed.clear();
        branchStorageDrawn = 0;
        branchTankStored = 0;
        branchTankCapacity = 0;
        // Tuning is set before the loads are sampled below.
        loadModel.setTuning(loadModelTuning());
        long now = level.getGameTime();
        // One storage reached along several paths is one bank: dedup by identity.
        var seenBanks = Collections.newSetFromMap(
                new IdentityHashMap<IEnergyStorage, Boolean>());
        // Passed to claimPool so that pooled storage is claimed once per pass.
        HashSet poolClaims = new HashSet<>();
        // Totals for the wiring snapshot, counting only cable, connector and indoor cable members.
        int members = 0;
        int memberBuffered = 0;
        int memberMax = 0;
        // Shared with collectTerminalBoards, so a device already rostered as a load is not added
        // again as a board, and the reverse.
        var sourceBoardPositions = new HashSet<BlockPos>();
        var sourceBoardStorages = Collections.newSetFromMap(
                new IdentityHashMap<IEnergyStorage, Boolean>());
        // Legs 0 to 7 plus leg 8, the back leg.
        for (int leg = 0; leg < 9; leg++) {
            // Also adds the instrument positions found on the leg to branchInstruments, which the
            // stud check below reads.
            var gridsOfLeg = legGrids(leg, branchInstruments);
            legConduitCeiling[leg] = conduitCeilingOf(gridsOfLeg);
            for (var carried : gridsOfLeg) {
                var network = carried.network();
                // Every network on a leg is marked as managed each tick.
                network.markPduManaged(level.getGameTime());
                if (!carried.instruments().isEmpty() && !containsIdentity(cappedNetworks, network))
                    cappedNetworks.add(network);
                // Leg 8 is the back leg.
                if (leg == 8) {
                    backLegNetwork = indexOfIdentity(managedNetworks, network);
                    // When the network is not yet listed, its index will be the current size,
                    // because the add just below puts it at that slot.
                    if (backLegNetwork < 0) backLegNetwork = managedNetworks.size();
                }
                // A network reached from two legs is managed once, under the anchor of the first
                // leg that found it.
                if (!containsIdentity(managedNetworks, network)) {
                    managedNetworks.add(network);
                    managedAnchors.add(carried.anchorKey());
                }
                for (var member : network.servedMembers()) {
                if (member instanceof CableBE || member instanceof PowerConnectorBE || member instanceof IndoorCableBE) {
                    members++;
                    memberBuffered += member.storedEnergy();
                    memberMax += member.bufferCapacity();
                }
                if (member instanceof WeatherPanelBE panel && branchWeatherPanel == null)
                    branchWeatherPanel = panel;
                // Members without attached storage take no part in the roster.
                var bank = member.attachedStorage();
                if (bank == null) continue;
                var stud = devicePosOf(member);
                // Skip this unit itself and the instruments on the branch.
                if (stud != null && this.worldPosition.equals(stud)) continue;
                if (stud != null && branchInstruments.contains(stud.asLong())) continue;
                FeForeignHandlers.learn(level, stud, bank);
                // The role comes from the storage and the member's transfer rate, and sorts the
                // member into storage, generator or load.
                var role = FeNodeRole.of(bank, member.transferRate());
                if (role.kind() == FeNodeRole.Kind.STORAGE) {
                    // A bank is counted once by identity and only if its pool claim succeeds.
                    if (seenBanks.add(bank)) {
                        if (claimPool(bank, poolClaims)) {
                            legOfNode.put(member.nodeKey(), leg);
                            if (!carried.instruments().isEmpty())
                                capsOfNode.put(member.nodeKey(), carried.instruments());
                            branchStorage.add(member);
                            branchTankStored = FeRates.plus(branchTankStored, Math.max(0, bank.getEnergyStored()));
                            branchTankCapacity = FeRates.plus(branchTankCapacity, Math.max(0, bank.getMaxEnergyStored()));
                        }
                    }
                    // Storage members never become loads.
                    continue;
                }
                if (role.kind() == FeNodeRole.Kind.GENERATOR) {
                    legOfNode.put(member.nodeKey(), leg);
                    if (!carried.instruments().isEmpty()) capsOfNode.put(member.nodeKey(), carried.instruments());
                    branchSources.add(member);
                    continue;
                }
                // Loads need a device position; other roles are skipped.
                if (role.kind() != FeNodeRole.Kind.LOAD || stud == null) continue;
                // A load already seen at this position is a parallel feed of the same device.
                if (!sourceBoardPositions.add(stud.immutable())) {
                    noteParallelFeed(member, leg, carried);
                    continue;
                }
                // The same storage seen at a new position is skipped, not treated as a parallel
                // feed.
                if (!sourceBoardStorages.add(bank)) continue;
                legOfNode.put(member.nodeKey(), leg);
                noteStationLeg(member, leg, carried);
                if (!carried.instruments().isEmpty()) capsOfNode.put(member.nodeKey(), carried.instruments());
                // Samples the stored and maximum energy so the load model can observe consumption.
                loadModel.sample(member.nodeKey(), bank.getEnergyStored(), bank.getMaxEnergyStored(), now);
                demandByNode.put(member.nodeKey(), profileOf(member));
                roster.add(member);
                // Also records the load as a board node when it is a board peer.
                noteBoardNode(member, leg, stud);
                }
            }
            collectTerminalBoards(leg, gridsOfLeg, roster, sourceBoardPositions, sourceBoardStorages, now);
        }
        // Snapshot kept for goggle display.
        wiring = new BranchWiring(members, memberBuffered, memberMax);
        // Devices that left the branch age out of the load model.
        loadModel.retain(demandByNode.keySet());
        return roster;
    }

    /**
     * Adds the battery controllers whose input ports link to this leg, either
     * directly to this unit's stud or through a wire terminal on one of the leg's grids.
     */
    private void collectTerminalBoards(int leg, List<LegGrid> gridsOfLeg, List<FeGridNode> roster,
                                       Set<BlockPos> sourceBoardPositions, Set<IEnergyStorage> sourceBoardStorages,
                                       long now) {
        // Only legs 0 to 7 take terminal boards; the back leg returns at once.
        if (level == null || leg < 0 || leg >= 8) return;
        for (var link : studLinks.get(leg)) {
            // Unloaded positions are skipped, so no chunk is loaded by this check.
            if (!level.isLoaded(link.to())) continue;
            if (!(level.getBlockEntity(link.to()) instanceof BatteryControllerBE terminalBoard)) continue;
            int tap = terminalBoard.inputPortLinkedTo(worldPosition);
            // Boards wired straight to this unit's stud get no host network or owner key, so their
            // flow is reported under their own key.
            if (tap >= 0) addTerminalBoard(terminalBoard, tap, leg, linkCeiling(leg, link), roster,
                    sourceBoardPositions, sourceBoardStorages, now, null, Long.MIN_VALUE, List.of());
        }
        // A series grid keeps the ceiling of the grid before it.
        int topologyCeiling = 0;
        for (var grid : gridsOfLeg) {
            if (!grid.series()) {
                // A non-series grid takes its ceiling from the stud link to its anchor.
                topologyCeiling = linkCeilingTo(leg, grid.anchorKey());
            }
            // The board ceiling is the tighter of the topology ceiling and the grid's path
            // ceiling.
            int boardCeiling = Math.min(topologyCeiling, grid.pathCeiling());
            for (var member : grid.network().servedMembers()) {
                if (!(member instanceof FeWireTerminal terminal)) continue;
                for (var targetPos : terminal.links()) {
                    if (!level.isLoaded(targetPos)) continue;
                    if (!(level.getBlockEntity(targetPos) instanceof BatteryControllerBE terminalBoard)) continue;
                    // The tap is the controller input port linked to this terminal; a negative
                    // value means no link.
                    int tap = terminalBoard.inputPortLinkedTo(terminal.terminalPos());
                    if (tap >= 0) addTerminalBoard(terminalBoard, tap, leg, boardCeiling, roster,
                            sourceBoardPositions, sourceBoardStorages, now,
                            grid.network(), member.nodeKey(), grid.instruments());
                }
            }
        }
    }

    private static int linkCeiling(int leg, StudLink link) {
        // Ceiling from the leg's stud rate, the connector's base transfer rate and the wire tier.
        return PduStudWiring.ceiling(studRate(leg), PowerConnectorBE.baseTransferRate(), link.tier());
    }

    private int linkCeilingTo(int leg, long targetKey) {
        for (var link : studLinks.get(leg))
            if (link.to().asLong() == targetKey) return linkCeiling(leg, link);
        return legCeiling(leg);
    }

    private void addTerminalBoard(BatteryControllerBE terminalBoard, int tap, int leg, int ceiling,
                                  List<FeGridNode> roster, Set<BlockPos> sourceBoardPositions,
                                  Set<IEnergyStorage> sourceBoardStorages, long now,
                                  @Nullable FeWireNetwork hostNetwork, long homeKey, List<Long> instruments) {
        var boardPos = terminalBoard.getBlockPos().immutable();
        var boardStorage = terminalBoard.terminalInputHandle(tap);
        // A board whose position or input storage is already rostered is skipped.
        if (!sourceBoardPositions.add(boardPos) || !sourceBoardStorages.add(boardStorage)) return;
        // Negative ceilings are clamped to zero for the attachment.
        FeGridNode boardNode = new FeAttachment(boardPos, boardStorage, Math.max(0, ceiling));
        legOfNode.put(boardNode.nodeKey(), leg);
        // The owner mapping is kept only for boards linked through a wire terminal, so their flow
        // can be reported under the terminal's key.
        if (hostNetwork != null && homeKey != Long.MIN_VALUE) {
            terminalBoardOwnerByNode.put(boardNode.nodeKey(), homeKey);
            terminalBoardNetworkByNode.put(boardNode.nodeKey(), hostNetwork);
        }
        if (!instruments.isEmpty()) capsOfNode.put(boardNode.nodeKey(), instruments);
        // Sampled like any load, so its profile enters demandByNode.
        loadModel.sample(boardNode.nodeKey(), boardStorage.getEnergyStored(),
                boardStorage.getMaxEnergyStored(), now);
        demandByNode.put(boardNode.nodeKey(), profileOf(boardNode));
        roster.add(boardNode);
        terminalBoards.add(boardPos);
        noteBoardNode(boardNode, leg, boardPos);
    }

    /** Records a managed load that is itself a board peer. */
    private void noteBoardNode(FeGridNode node, int leg, @Nullable BlockPos attach) {
        // Needs an attach position and a board peer; other loads are ignored.
        if (attach == null || boardPeerOf(node) == null) return;
        boardNodes.add(node.nodeKey());
        branchBoards.add(new BoardLink(node.nodeKey(), attach.immutable(), leg));
        // Guards the index because leg 8 falls outside the eight-slot array.
        if (leg >= 0 && leg < legCarriesBoard.length) legCarriesBoard[leg] = true;
    }

    /** Terminal battery boards found in the collection pass, deduped by position. */
    private final List<BlockPos> terminalBoards = new ArrayList<>();

    /** Per leg: whether a board peer rides it. Refilled in the collection pass. */
    private final boolean[] legCarriesBoard = new boolean[8];

    /** One managed consumer that is a board peer, with its position and leg. */
    private record BoardLink(long nodeKey, BlockPos at, int leg) {}

    /**
     * Filled during collection through noteBoardNode.
     */
    private final List<BoardLink> branchBoards = new ArrayList<>();

    /** Node keys of the managed consumers that are board peers. */
    private final Set<Long> boardNodes = new HashSet<>();

    /**
     * Board feed gathered during a tick; tick() moves it into boardFeedRate and adds it to the
     * export sample.
     */
    private int boardFeedAccumulator;

    private int boardFeedRate;

    /* ===================== helpers ===================== */

    /** The board peer behind {@code node}: the node itself or its attached block entity, never this unit. */
    @Nullable
    private FeBoardPeer boardPeerOf(FeGridNode node) {
        // Excludes this unit so it never deals with itself as a peer.
        if (node instanceof FeBoardPeer peer && peer != this) return peer;
        return node instanceof FeGridMember m
                && attachedBlockEntity(m) instanceof FeBoardPeer peer && peer != this
                ? peer : null;
    }

    /**
     * Reads the set filled during this tick's collection pass.
     */
    private boolean isBoardNode(FeGridNode node) {
        return boardNodes.contains(node.nodeKey());
    }

    /* ============== plumbing ============== */

    private void reportFlowsTo(FeWireNetwork net, long trunkKey, int back) {
        // gridFlows is a scratch map shared by all networks and cleared at the start of each
        // report.
        gridFlows.clear();
        for (var member : net.servedMembers()) {
            var f = branchFlowByNode.get(member.nodeKey());
            // Zero and absent flows are left out.
            if (f != null && f != 0) gridFlows.put(member.nodeKey(), f);
        }
        // Terminal boards report their flow under the wire terminal that links them.
        for (var c : terminalBoardOwnerByNode.entrySet()) {
            // The network is compared by identity, so only boards hosted on this network are
            // merged.
            if (terminalBoardNetworkByNode.get(c.getKey()) != net) continue;
            var f = branchFlowByNode.get(c.getKey());
            // Flows of several boards on one terminal add up under that terminal's key.
            if (f != null && f != 0) gridFlows.merge(c.getValue(), f, Integer::sum);
        }
        reportInstrumentInputFlowsTo(net);
        // Sends the flows together with the trunk anchor and the back-export share.
        net.reportManagedFlows(gridFlows, trunkKey, back, level.getGameTime());
    }

    /**
     * Index into managedNetworks of the back leg's network, or -1 when leg 8 carries none.
     */
    private int backLegNetwork = -1;

    /**
     * Adds the flow of each instrument whose input face lies on {@code net}
     * to that member's entry in {@code gridFlows}.
     */
    private void reportInstrumentInputFlowsTo(FeWireNetwork net) {
        // Nothing to add when no instrument flow was cached this tick.
        if (instrumentFlowByPos.isEmpty() || level == null) return;
        for (var member : net.servedMembers()) {
            var pos = devicePosOf(member);
            if (pos == null) continue;
            var flow = instrumentFlowByPos.get(pos.asLong());
            // Only positive flows are added.
            if (flow == null || flow <= 0) continue;
            if (!(level.getBlockEntity(pos) instanceof FeInlineInstrument instrument)) continue;
            // The flow is counted on this network only when the block next to the instrument's
            // input face lies on it.
            if (net.knowsPosition(pos.relative(instrument.inputFace())))
                gridFlows.merge(member.nodeKey(), flow, Integer::sum);
        }
    }

    /**
     * Reused for each network's report to avoid a new map per call.
     */
    private final Map<Long, Integer> gridFlows = new HashMap<>();

}
