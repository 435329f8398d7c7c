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
import com.alsator.power.ConnectorTier;
import com.alsator.power.FeInstrumentBudget;
import com.alsator.power.FeRatedLoad;
import com.alsator.power.FeReserve;
import com.alsator.power.PduLegFeed;
import java.util.ArrayDeque;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import com.alsator.block.PowerConnectorBlock;
import com.alsator.gui.pdu.PduFlowModel;
import com.alsator.power.FeExportReport;
import com.alsator.power.FeForecastRelay;
import com.alsator.power.FeHoldBook;
import com.alsator.power.FeReserveBand;
import com.alsator.power.FeReserveReport;
import com.alsator.power.PduExportPolicy;
import com.alsator.power.PduSupplySurvey;
import com.alsator.gui.pdu.PduDayOutlook;
import com.alsator.power.FeManagerView;
import com.alsator.power.FePriority;
import com.alsator.power.FeSupplyMemory;
import com.alsator.power.FeSupplyOutlook;
import com.alsator.power.PduExportBudget;
import com.alsator.power.PowerCouplerMode;
import com.alsator.power.SolarCurve;
import com.alsator.compat.CreateAdditionCompatHelper;
import com.alsator.compat.NewAgeCompatHelper;
import com.alsator.power.FeGoggle;
import com.alsator.power.IndoorCable;
import java.util.Locale;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import com.alsator.gui.pdu.PduHistory;
import com.alsator.gui.pdu.PduTopology;
import com.alsator.power.FeConsumer;
import com.alsator.power.FeLoadCost;
import com.alsator.power.FeServePolicy;
import com.alsator.power.PduDeviceIds;
import com.alsator.power.PduDeviceOverrides;
import com.alsator.power.PduLegPlan;
import com.alsator.registry.ModItems;
import java.util.LinkedHashMap;
import java.util.UUID;
import net.minecraft.world.level.block.Block;
import com.alsator.power.BurstRelief;
import com.alsator.power.FeBurstSource;
import com.alsator.power.FeStationFeed;
import com.alsator.power.FeStationLoad;
import com.alsator.power.PduLegShare;
import com.alsator.power.PduReason;
import java.util.TreeMap;
import java.util.TreeSet;
import com.alsator.power.PduOwnBudget;
import com.alsator.block.BlastShutterBlock;
import com.alsator.block.SecurityLockerBlock;
import com.alsator.block.SecuritySensorBlock;
import com.alsator.power.IFeConsumer;
import com.alsator.power.PduBranchGuard;
import com.alsator.power.PduDeviceKind;
import java.util.Comparator;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import com.alsator.registry.ModBlocks;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import com.alsator.network.PduHistoryPacket;
import java.util.Iterator;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;
import com.alsator.ModConfiguration;
import com.alsator.gui.pdu.PduLegRow;
import com.alsator.power.ReserveWords;
import net.neoforged.neoforge.capabilities.Capabilities;

/**
 * Distribution unit with eight stud legs (the first {@value #HV_STUDS} high-voltage)
 * plus a back-conduit leg, surveying and forecasting the supply on its legs and
 * splitting a coming night's shortfall between its own banks and the boards on its legs.
 */
public class PowerDistributionUnitBE extends BlockEntity implements FeStudPanel, FeManagedLoad, FeBoardPeer,
        FeSupply, FeForecastingSource, IHaveGoggleInformation {
    /*
     * A distribution panel block entity that keeps its own FE buffer (energy) and moves energy between
     * that buffer and the devices on its legs. Sources and branch storage are drained into the buffer,
     * and surplus is pushed out to branch storage and burst stores. Every move is bounded by per-leg
     * budgets (legIntake, legOutflow), per-node caps and a reserve floor. Each move is recorded as a
     * signed per-node flow, which the inline instrument readouts and downstream panel notices read.
     * Server-side results are copied into synced fields, and the client-side getters return those
     * instead.
     */

    /*
     * Runs a power distribution panel in an FE grid. It buffers energy, relays exported power and
     * forecasts to the node above, and gathers short-lived reports from reserve controllers, board
     * peers, downstream reserves and upstream panels. Each report kind is kept in a map keyed by a
     * packed block position, next to an expiry tick REPORT_GRACE_TICKS ahead, and expired entries are
     * dropped lazily when the data is next read. Settled results sit in last* fields that the getters
     * and decisionBudgets expose. On the client the same getters read synced* fields instead, and
     * every incoming report is ignored on the client or before a level exists.
     */

    /*
     * Sits between upstream feed networks and a branch of devices, acting as a managed load toward
     * upstream and as a supply for its branch. readUpstream surveys pull couplers and feed networks
     * into a PduSupplySurvey, and learns a generation profile by day time in clear weather. It then
     * projects the supply outlook and day series from that profile. publishManagerView pushes stored
     * and capacity totals to the managed networks, refreshing the survey on an interval outside AUTO
     * mode. Most public getters return synced copies on the client and compute live values on the
     * server, so the two sides can differ.
     */

    /*
     * Gathers the supply seen on this unit's legs, forecasts it, and shares out a coming night's
     * shortfall. Each of the eight stud legs holds wire links to terminals, and leg 8 is the cable on
     * the back face. legGrids resolves each leg's networks and follows inline instruments downstream
     * into series grids, narrowing conduit ceilings as it goes; legCeiling and branchThroughputCeiling
     * rate the legs. surveyLegForecasts samples the forecast curves of uncapped, non-relaying sources,
     * and expectedSupplyDropFePerTick adds that drop to the survey's. splitNightHold turns the
     * outlook's shortfall into per-board shares and an own hold, which ownBankBand then uses to raise
     * the bank floor.
     */

    /*
     * Runs a power distribution block that routes energy to nine legs (indexes 0 to 8) and keeps the
     * wiring of its studs, where each stud holds a list of wire links to terminal blocks. Changes to
     * stud links and to leg switches happen only on the server, are saved with setChanged and are
     * pushed to clients with a block update. Getters for the display read synced arrays on the client
     * but compute live values on the server. Loads are served in groups that share the same list of
     * inline-instrument caps, with one shared cursor rotating where the solver starts. Lock and
     * priority are read first from the node's consumer, then from a managed load, then from
     * per-position overrides.
     */

    /*
     * Splits this block's stored energy budget across nine numbered legs of grid nodes and reports the
     * result to attached stations and to telemetry fields. serveAcrossLegs groups nodes by leg and
     * runs one delivery round, or a critical round followed by a round for the rest. It then serves
     * the extra parallel feeds out of whatever budget remains. Per-node demand comes from the
     * demandByNode cache or from a profile built from the device itself. branchFlowByNode and
     * legOutflow are shared across a tick's rounds, so later room checks see what earlier rounds
     * already delivered.
     */

    /*
     * Holds a studded panel's own FE buffer, splits each pass's budget across its branch legs, and
     * keeps the roster of branch devices whose priority and lock can be changed from the panel.
     * fillBuffers walks the legs round-robin and trims each node's want by what parallel feeds already
     * got this pass. It then delivers emptiest first, per cap group, through FeGridSolver.deliver,
     * booking flow into branchFlowByNode and legOutflow. Every setting change goes through settingsAt,
     * runs only on the server, is checked against the non-storage roster rows, and is followed by a
     * block update so clients see it. Each row's reason comes from its lock, its breaker and the mode.
     */

    /*
     * Block entity for a power distribution unit that holds an energy buffer, nine breaker legs, stud
     * wires and a roster of the devices on its branch, and writes all of it to NBT. rebuildRoster
     * turns the branch's grid nodes into BranchDevice rows: it resolves each node to a device
     * position, records downstream distribution units, numbers same-named devices, marks panel-owned
     * devices, then appends storage rows and sorts. syncIfDue hashes the displayed state with
     * rosterSignature and sends a client block update only when that hash changes, when energy moves
     * by a quantum, or after 20 calls. saveAdditional writes persistent state together with the last
     * solved and surveyed figures held in the last* and synced* fields, so they are saved as they
     * stand instead of being recomputed.
     */

    /*
     * Keeps the saved and displayed state of a power distribution unit, and records and streams its
     * supply and demand history to players who watch it. loadAdditional rebuilds every field from NBT,
     * clamping counts to zero or more and putting in sentinels or defaults when keys are absent. The
     * same data goes to clients: getUpdateTag embeds the full save, and handleUpdateTag feeds it back
     * through loadAdditional. recordHistory samples three rolling buffers at different tick rates and
     * pushes each newest sample to subscribed players. Subscribers are added, refreshed or removed
     * through the subscribe, keep-alive and unsubscribe methods, and are dropped when they go stale.
     */

    /*
     * Block entity for a stud panel board that holds an FE buffer, the figures from the last grid
     * solve, synced upstream reserve figures and the wires leaving each stud. rebuildTopology walks
     * every network reached from the nine legs, turns each member into a raw node and passes them to
     * PduTopology.build with a 256-node cap; topology() and topologyTruncated() hand that result to
     * the client graph. The goggle hover is built from the cached solve fields and the mode, and only
     * AUTO boards add the supply, reserve, deal, export and lock lines. tierRollCall counts the roster
     * per priority tier and caches it. The static knobs read the common config and fall back to fixed
     * defaults.
     */

    /*
     * Part of a block entity that serves as a power panel, managed load, board peer, supply and
     * forecasting source, with goggle readout. The shown helpers read tuning values from the common
     * config, and each catches runtime exceptions from the config read so callers always receive a
     * usable value.
     */

    /* ===================== state ===================== */

    private int energy = 0;

    /**
     * Starts as EMPTY rather than null, because boardReserveReport subtracts its delivered amount
     * from measuredInput to report a net rate, even before any branch solve has run.
     */
    private FeGridSolver.BranchResult lastBranch = FeGridSolver.BranchResult.EMPTY;

    /* --- telemetry --- */

    /** Input this tick; settled into {@code measuredInput}. */
    private int inputAccumulator;

    /**
     * Last measured intake; reported clamped at zero and copied into observedInput when a supply
     * shock drops the source count.
     */
    private int measuredInput;

    /** Export accumulator this tick; settled into {@code backExport}. */
    private int exportAccumulator;

    /**
     * Export settled from the previous tick's accumulator; it is reported only to the back-leg
     * network.
     */
    private int backExport;

    /**
     * Input seen at the ports; measuredGeneration takes the larger of this and the surveyed
     * generation.
     */
    private int observedInput;

    /**
     * Smoothed export (back-export plus board feed) in FE/t; negative until the
     * first sample seeds it.
     */
    private float smoothExport = -1f;

    /**
     * Negative values are clamped to zero before being added to the standing draw.
     */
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

    /**
     * Every noted draw adds here and to its position's entry in the per-position accumulator.
     */
    private int controllerDrawAccumulator;

    /**
     * Controller draw settled from controllerDrawAccumulator at the start of each tick.
     */
    private int controllerDraw;

    /* --- saturation telemetry --- */

    private int lastBurstRelief;

    /**
     * -1 means no cached critical demand, which makes declaredCriticalDemandFePerTick fall back to
     * the roster.
     */
    private int lastCriticalDemand = -1;

    /**
     * One leg wire path: its network, the anchor that ties it to the leg, the
     * conduit ceiling, whether it is fed in series, the instruments capping it
     * and the strictest ceiling along the path.
     */
    private record LegGrid(FeWireNetwork network, long anchorKey, int conduitCeiling, boolean series,
                           List<Long> instruments, int pathCeiling) {
        LegGrid(FeWireNetwork network, long anchorKey, int conduitCeiling, boolean series) {
            // A grid found directly starts with no instruments and a path ceiling equal to its
            // conduit ceiling.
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
     * Outer list has one entry per stud, inner list holds every wire on that stud. rebuildTopology
     * flattens it into the PDU node's links.
     */
    private final List<List<StudLink>> studLinks = newStudLinks();

    /**
     * Node key to its home leg; noteParallelFeed only records a feed on a different leg.
     */
    private final Map<Long, Integer> legOfNode = new java.util.HashMap<>();

    /** Branch storages found on the leg grids this tick. */
    private final List<FeGridNode> branchStorage = new ArrayList<>();

    /**
     * The branch tank is added to the survey reserve in ownBankAnswer and assessed alone in
     * legBankAnswer; a capacity of 0 means there is no tank.
     */
    private int branchTankStored;

    /**
     * Sum of the claimed storages' maximum capacities, clamped the same way.
     */
    private int branchTankCapacity;

    /**
     * Per-node storage flow keyed by nodeKey: positive means charging and negative means
     * discharging, as storageReason reads it; a missing key counts as 0.
     */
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

    /**
     * List order matters: serveParallelFeeds stops reading a node's list at the first feed of
     * another priority or once the node has no room left.
     */
    private final Map<Long, List<ParallelFeed>> parallelFeeds = new HashMap<>(2);

    /**
     * Maps a node key to its leg-to-network map. talkToStations skips nodes without an entry, and
     * stationStudLegs matches networks by identity, not equality.
     */
    private final Map<Long, Map<Integer, FeWireNetwork>> stationLegNetworks = new HashMap<>(2);

    /* --- managed leg networks --- */

    private final List<Long> managedAnchors = new ArrayList<>();

    /**
     * Networks whose leg path carries instruments, deduplicated by identity.
     */
    private final List<FeWireNetwork> cappedNetworks = new ArrayList<>();

    /**
     * Per-leg conduit limit, read by legRoom only while the cable limit is enabled.
     */
    private final int[] legConduitCeiling = new int[9];

    /**
     * Networks this unit manages; they are skipped as feed sources, and publishing does nothing
     * when the list is empty.
     */
    private final List<FeWireNetwork> managedNetworks;

    /** Branch generators found on the leg grids this tick. */
    private final List<FeGridNode> branchSources;

    /**
     * Counted in the throughput reported to each managed network.
     */
    private int branchSourceInput;

    /**
     * Bit mask in which bit n marks leg n as wired at some time; legHasChannels reads it.
     */
    private int legsEverWired;

    /**
     * Node key to the positions of the instruments that cap it; the list is the grouping key in
     * serveLegLoads, so only equal lists in equal order share a group.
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
     * Any mode other than AUTO drops ownHoldApplied at the start of every split.
     */
    private PduMode mode;

    /** Branch wiring snapshot: segments + buffered/capacity across carrying legs. */
    public record BranchWiring(int segments, int buffered, int capacity) {
        /**
         * Empty snapshot with no segments and zero buffered energy and capacity.
         */
        public static final BranchWiring NONE = new BranchWiring(0, 0, 0);
    }

    public PowerDistributionUnitBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        managedNetworks = new ArrayList<>();
        branchSources = new ArrayList<>();
        capsOfNode = new HashMap<>();
        manualShed = new HashSet<>();
        mode = PduMode.MANUAL;
        wiring = BranchWiring.NONE;
        branchStorageSummary = BranchStorage.NONE;
        legIntake = new int[9];
        legOutflow = new int[9];
        instrumentBudget = new FeInstrumentBudget();
        roster = new ArrayList<>();
        syncedLegCeiling = new int[9];
        syncedLegDemand = new int[9];
        syncedLegAdmitted = new int[9];
        legOverload = new int[9];
        // Tiers and shed flags follow this panel's own settings, overrides included.
        servePolicy = new FeServePolicy() {
            @Override public int tierOrdinalOf(FeGridNode node) { return priorityOrdinalOf(node); }
            @Override public void markShed(FeGridNode node, boolean shedding) {
                setShedFlag(node, shedding);
                // MANUAL rows read their tier-shed state from manualShed.
                if (mode == PduMode.MANUAL) {
                    if (shedding) manualShed.add(node.nodeKey());
                    else manualShed.remove(node.nodeKey());
                }
            }
        };
        deviceIds = new PduDeviceIds();
        overrides = new PduDeviceOverrides();
        panelOwnedDevices = new HashSet<>();
        rowMeta = new HashMap<>();
        history1m = new PduHistory();
        history5m = new PduHistory();
        history15m = new PduHistory();
        historySubs = new HashMap<>();
        topology = new ArrayList<>();
    }

    /** Wires a stud may carry. */
    private static final int MAX_LINKS_PER_STUD = 3;

    @Override public BlockPos panelPos() { return worldPosition; }

    @Override public int maxLinksPerStud() { return MAX_LINKS_PER_STUD; }

    /** The idle drain this panel pays per tick; zero while power is not required. */
    public int upkeepFePerTick() {
        if (level != null && level.isClientSide()) return syncedUpkeep;
        return FeProfiles.powerRequired() ? idleDrainPerTick() : 0;
    }

    public FeGridSolver.BranchResult lastBranchResult() { return lastBranch; }

    public int storedEnergy() { return energy; }

    public int capacity() {
        return level != null && level.isClientSide() ? syncedCapacity : bufferCapacity();
    }

    /** Stored over capacity, 0 without capacity and never above 1. */
    public float fillFraction() {
        int cap = capacity();
        return cap <= 0 ? 0f : Math.min(1f, (float) energy / cap);
    }

    /** Intake per side boss, counted since the last tick; settled into {@code bossIntake}. */
    private final int[] bossAccumulator = new int[2];
    private final int[] bossIntake = new int[2];

    /** Delivered (first row) and taken in (second row) per leg in the last completed tick. */
    public int[][] completedPortTraffic() {
        return new int[][] { legOutflow.clone(), legIntake.clone() };
    }

    /** What each side boss took in over the last completed tick: the input face first. */
    public int[] completedBossIntakes() {
        return bossIntake.clone();
    }

    private int receiveInto(int boss, int maxReceive, boolean simulate) {
        // Each boss is rated on its own, and neither may fill the buffer past its capacity.
        int room = intakeCeilingFePerTick();
        if (boss >= 0) room = Math.min(room, inputRatePerBoss() - bossAccumulator[boss]);
        int got = Math.max(0, Math.min(maxReceive, room));
        if (!simulate && got > 0) {
            energy += got;
            inputAccumulator += got;
            if (boss >= 0) bossAccumulator[boss] += got;
            setChanged();
        }
        return got;
    }

    private int exportOut(int maxExtract, boolean simulate, boolean back) {
        // Export never takes more than the buffer holds or the export budget has left.
        int sent = Math.max(0, Math.min(Math.min(maxExtract, energy), exportRoom()));
        if (!simulate && sent > 0) {
            energy -= sent;
            spendExport(sent);
            if (back) exportAccumulator += sent;
            setChanged();
        }
        return sent;
    }

    private final class PanelEnergy implements IEnergyStorage {
        private final int boss;
        private final boolean intake, outlet;

        PanelEnergy(int boss, boolean intake, boolean outlet) {
            this.boss = boss; this.intake = intake; this.outlet = outlet;
        }

        @Override public int receiveEnergy(int max, boolean simulate) { return intake ? receiveInto(boss, max, simulate) : 0; }
        @Override public int extractEnergy(int max, boolean simulate) { return outlet ? exportOut(max, simulate, true) : 0; }
        @Override public int getEnergyStored() { return energy; }
        @Override public int getMaxEnergyStored() { return capacity(); }
        @Override public boolean canExtract() { return outlet; }
        @Override public boolean canReceive() { return intake; }
    }

    private final IEnergyStorage wholeCell = new PanelEnergy(-1, true, true);
    private final IEnergyStorage inputBossA = new PanelEnergy(0, true, false);
    private final IEnergyStorage inputBossB = new PanelEnergy(1, true, false);
    private final IEnergyStorage backOutput = new PanelEnergy(-1, false, true);

    public IEnergyStorage energyHandle() { return wholeCell; }

    /** The boss on {@code side}, or null for a face that is no input. */
    @Nullable
    public IEnergyStorage inputHandle(Direction side) {
        if (!isInputFace(side)) return null;
        return side == inputFace() ? inputBossA : inputBossB;
    }

    public IEnergyStorage backOutputHandle() { return backOutput; }

    /** What a battery controller drawing from this board is told: stance, allowance and hold. */
    public FeExportReport exportReport() {
        int floor = effectiveReserveFloorPct();
        int restore = Math.round(restoreSocFraction() * 100.0F);
        return new FeExportReport(worldPosition.asLong(),
                PduExportPolicy.stanceOf(energy, bufferCapacity(), floor, restore, mode == PduMode.AUTO && lastScreenedShed > 0),
                exportRoom(), isExportHeld());
    }

    /** A controller's draw through the board channel, bounded like any export. */
    public int extractForBoard(int take, boolean simulate) {
        return exportOut(take, simulate, false);
    }

    /**
     * The export allowed this tick: unlimited with the policy off. With it on, nothing below the
     * reserve floor, live spare generation up to the restore mark, and up to the widest
     * conductor above it.
     */
    private int exportCap() {
        if (!exportPolicyEnabled()) return Integer.MAX_VALUE;
        int spare = PduExportPolicy.spareGeneration(measuredGeneration(), declaredCriticalDemandFePerTick(),
                lastBranch.delivered(), upkeepFePerTick());
        return PduExportPolicy.allowance(energy, bufferCapacity(), effectiveReserveFloorPct(),
                Math.round(restoreSocFraction() * 100.0F), spare, widestExportConductor());
    }

    private int exportRoom() {
        return exportBudget.remaining(exportCap(), level == null ? 0 : level.getGameTime());
    }

    private void spendExport(int fe) {
        exportBudget.spend(exportCap(), level == null ? 0 : level.getGameTime(), fe);
    }

    private void refillExportBudget(long now) {
        exportBudget.refill(exportCap(), now);
    }

    /** The highest ceiling among the legs, the back conduit and a connector mounted on the back included. */
    private int widestExportConductor() {
        int widest = 0;
        for (int leg = 0; leg < 9; leg++) widest = Math.max(widest, legCeiling(leg));
        if (level != null && level.getBlockEntity(worldPosition.relative(backFace())) instanceof PowerConnectorBE back
                && back.mountedOn() == backFace().getOpposite()) widest = Math.max(widest, back.transferRate());
        return widest;
    }

    /**
     * Tells every board on the branch this panel's export report, its night-hold share and
     * what it was fed this tick.
     */
    private void talkToBranchBoards() {
        if (level == null || branchBoards.isEmpty()) return;
        long until = level.getGameTime() + REPORT_GRACE_TICKS;
        FeExportReport report = exportReport();
        Set<BlockPos> told = new HashSet<>();
        for (BoardLink board : branchBoards) {
            if (!told.add(board.at()) || !level.isLoaded(board.at())
                    || !(level.getBlockEntity(board.at()) instanceof FeBoardPeer peer) || peer == this) continue;
            peer.acceptExportReport(report);
            peer.acceptHoldTarget(worldPosition.asLong(), peerHoldShares.getOrDefault(board.at().asLong(), 0), until);
            peer.notePushFrom(worldPosition, Math.max(0, branchFlowByNode.getOrDefault(board.nodeKey(), 0)));
        }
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
        for (int boss = 0; boss < 2; boss++) { bossIntake[boss] = bossAccumulator[boss]; bossAccumulator[boss] = 0; }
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
        // result stays at 90. The decayed peak is rounded down, so it falls all the way to 0.
        observedInput = Math.max(measuredInput - feedStorageIntake(measuredInput),
                (int) (observedInput * observedDecay()));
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
                        declaredCriticalDemandFePerTick(),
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
            overridePruneCountdown = OVERRIDE_PRUNE_INTERVAL;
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
                if (leg == 8 && !carried.series()) {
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
     * When this is empty, serveAcrossLegs passes null board caps and gateBoardsToSpare returns no
     * boards.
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

	/**
	 * chargeRate is signed: positive for FE pushed into storage, and the negated amount drawn when
	 * storage was discharged instead.
	 */
	public record BranchStorage(int tanks, int stored, int capacity, int chargeRate) {
		public static final BranchStorage NONE = new BranchStorage(0, 0, 0, 0);

		/**
		 * Zero or negative capacity gives 0 rather than a division by zero, and overfull storage
		 * is clamped, so 300 stored of 200 shows 1.0.
		 */
		public float fill() {
			return capacity <= 0 ? 0f : Math.min(1f, (float) stored / capacity);
		}
	}

	// Marks legs whose stud wiring ends at another controller input or another panel's stud.
	private void findStrayBoardLegs() {
		strayControllerLegs = 0;
		strayPanelStudLegs = 0;
		if (level == null)
			return;
		boolean[] busPaged = new boolean[9];
		for (BranchDevice device : roster) {
			if (device.leg() >= 0 && device.leg() < 9)
				busPaged[device.leg()] = true;
		}

		for (int leg = 0; leg < 8; leg++) {
			if (busPaged[leg] || studLinks.get(leg).isEmpty())
				continue;
			for (StudLink link : studLinks.get(leg)) {
				// Unloaded wire ends are skipped rather than looked up.
				if (!level.isLoaded(link.to()))
					continue;
				BlockEntity at = level.getBlockEntity(link.to());
				if (!(at instanceof FeWireTerminal terminal))
					continue;
				for (BlockPos board : terminal.links()) {
					if (!level.isLoaded(board))
						continue;
					BlockEntity boardAt = level.getBlockEntity(board);
					// One matching board is enough to flag the leg, so scanning this terminal's
					// boards stops there.
					if (boardAt instanceof BatteryControllerBE controller && controller.hasInputLinkTo(link.to())) {
						strayControllerLegs |= (1 << leg);
						break;
					}
					// The own panel is excluded because its studs would always match link.to().
					if (boardAt instanceof PowerDistributionUnitBE statBoard && statBoard != this
							&& statBoard.hasStudLinkTo(link.to())) {
						strayPanelStudLegs |= (1 << leg);
						break;
					}
				}
			}
		}
		syncedStrayControllerLegs = strayControllerLegs;
		syncedStrayPanelStudLegs = strayPanelStudLegs;
	}

	/**
	 * Linear scan over the eight stud legs. Other panels call it from findStrayBoardLegs to detect
	 * studs wired together.
	 */
	public boolean hasStudLinkTo(BlockPos to) {
		for (int leg = 0; leg < 8; leg++) {
			for (StudLink link : studLinks.get(leg)) {
				if (link.to().equals(to))
					return true;
			}
		}
		return false;
	}

	/**
	 * Each downstream panel that is not also a branch board is told this panel's position and the
	 * roster draw shown for it, clamped to zero.
	 */
	private void tellDownstreamPanels() {
		if (level == null || downstreamPanels.isEmpty())
			return;
		for (BlockPos panelPos : downstreamPanels) {
			if (isBranchBoardAt(panelPos))
				continue;
			if (!(level.getBlockEntity(panelPos) instanceof PowerDistributionUnitBE panel) || panel == this)
				continue;
			panel.noteUpstreamPanel(worldPosition, Math.max(0, drawShownFor(panelPos)));
		}
	}

	private boolean isBranchBoardAt(BlockPos at) {
		for (BoardLink board : branchBoards) {
			if (board.at().equals(at))
				return true;
		}
		return false;
	}

	/**
	 * Returns the draw of the first roster device at pos, or 0 when none is there.
	 */
	private int drawShownFor(BlockPos pos) {
		for (BranchDevice dev : roster) {
			if (dev.pos().equals(pos))
				return dev.draw();
		}
		return 0;
	}

    private final List<BlockPos> downstreamPanels = new ArrayList<>();

	/**
	 * Packed upstream position mapped to the game time its notice expires; every notice refreshes
	 * the entry.
	 */
	private final Map<Long, Long> upstreamPanelUntil = new HashMap<>();

	private int syncedUpstreamPanels;

	private int syncedUpstreamPanelFeed;

	/**
	 * Server only. A notice at game time 100 keeps the sender counted through 110, because entries
	 * are pruned only when now exceeds until. Negative draw adds nothing.
	 */
	public void noteUpstreamPanel(BlockPos from, int drawFe) {
		if (level == null || level.isClientSide() || from == null)
			return;
		upstreamPanelUntil.put(from.asLong(), level.getGameTime() + 10L);
		upstreamPanelAccumulator += Math.max(0, drawFe);
	}

	/**
	 * On the server, expired entries are removed from the map before counting, so this call
	 * mutates state. Clients read the synced count.
	 */
	public int upstreamPanelCount() {
		if (level != null && level.isClientSide())
			return syncedUpstreamPanels;
		if (level == null || upstreamPanelUntil.isEmpty())
			return 0;
		long now = level.getGameTime();
		upstreamPanelUntil.values().removeIf(until -> now > until);
		return upstreamPanelUntil.size();
	}

	public int upstreamPanelFeed() {
		return level != null && level.isClientSide() ? syncedUpstreamPanelFeed : upstreamPanelFeed;
	}

	/**
	 * Legs outside 0 to 8 give false; the test reads the synced mask, so it answers the same way
	 * on both sides.
	 */
	public boolean legFeedsControllerInput(int leg) {
		if (leg < 0 || leg >= 9)
			return false;
		return (syncedStrayControllerLegs & (1 << leg)) != 0;
	}

	public boolean legFeedsPanelStud(int leg) {
		if (leg < 0 || leg >= 9)
			return false;
		return (syncedStrayPanelStudLegs & (1 << leg)) != 0;
	}

	/**
	 * Returns the lowest leg in 0 to 8 whose bit is set, or -1.
	 */
	public int firstStrayPanelStudLeg() {
		for (int leg = 0; leg < 9; leg++) {
			if (legFeedsPanelStud(leg))
				return leg;
		}
		return -1;
	}

	public int firstStrayControllerLeg() {
		for (int leg = 0; leg < 9; leg++) {
			if (legFeedsControllerInput(leg))
				return leg;
		}
		return -1;
	}

	private int legOf(FeGridNode node) {
		return legOfNode.getOrDefault(node.nodeKey(), 0);
	}

	// Storage without a shared pool always counts; pooled storage counts once per pool.
	private static boolean claimPool(IEnergyStorage buffer, Set<Long> claimed) {
		if (!(buffer instanceof FeReserve reserve))
			return true;
		long pool = reserve.reservePoolKey();
		return pool == Long.MIN_VALUE || claimed.add(pool);
	}

	/**
	 * For each source on an energised leg with no cap entries, a node without a board peer is
	 * first priced into legDraw. An output host (a non-relaying forecasting supply) is priced by
	 * potentialFePerTick, and anything else by a simulated extraction. legFeedGeneration gains
	 * only the increase that node caused after legCeiling clipping. A real extraction then
	 * follows, bounded by transfer rate, leg room and free buffer space.
	 */
	private int drainBranchSources() {
		branchSourceInput = 0;
		legFeedGeneration = 0;
		if (branchSources.isEmpty())
			return 0;
		int received = 0;
		int[] legDraw = new int[9];
		for (FeGridNode node : branchSources) {
			int leg = legOf(node);
			if (!isLegEnergised(leg))
				continue;
			List<Long> caps = capsOfNode.get(node.nodeKey());
			if (caps != null && !caps.isEmpty())
				continue;
			IEnergyStorage buffer = node.attachedStorage();
			if (buffer == null)
				continue;
			if (boardPeerOf(node) == null) {
				int ask = Math.min(node.transferRate(), legRoom(legIntake, leg));
				BlockEntity host = node instanceof FeGridMember member ? attachedBlockEntity(member) : null;
				boolean output = host instanceof FeForecastingSource source && !source.relays() && host instanceof FeSupply;
				int pullable = output ? 0 : buffer.extractEnergy(ask, true);
				int mine = output ? ((FeSupply) host).potentialFePerTick() : 0;
				int before = legDraw[leg];
				legDraw[leg] = PduLegFeed.addToLeg(before, PduLegFeed.price(output, mine, pullable, ask),
						legCeiling(leg));
				legFeedGeneration = FeRates.plus(legFeedGeneration, legDraw[leg] - before);
			}
			// received is counted as already stored, so later sources see less room: capacity
			// 1000, energy 900, received 60 leaves 40.
			int space = bufferCapacity() - energy - received;
			if (space <= 0)
				continue;
			int ask = Math.min(Math.min(node.transferRate(), legRoom(legIntake, leg)), space);
			if (ask <= 0)
				continue;
			int taken = buffer.extractEnergy(ask, false);
			if (taken <= 0)
				continue;
			received += taken;
			spendLeg(legIntake, leg, taken);
			// Negative because energy leaves the node into the panel.
			branchFlowByNode.merge(node.nodeKey(), -taken, Integer::sum);
			if (node instanceof FeGridMember member)
				member.setLastFlow(taken);
		}

		if (received > 0) {
			energy += received;
			setChanged();
		}
		branchSourceInput = received;
		return received;
	}

    private int legFeedGeneration;

	/**
	 * Pulls up to want from branch storage, highest rank first. Ties are ordered by ascending node
	 * key so the draw order is stable. The loop stops once got reaches want.
	 */
	private int dischargeBranchStorage(int want) {
		if (branchStorage.isEmpty() || want <= 0)
			return 0;
		List<FeGridNode> order = new ArrayList<>(branchStorage);
		// Highest reserve rank is drawn first.
		order.sort((first, second) -> {
			int rankA = FeGridSolver.reserveRankOf(first);
			int rankB = FeGridSolver.reserveRankOf(second);
			if (rankA != rankB)
				return Integer.compare(rankB, rankA);
			return Long.compare(first.nodeKey(), second.nodeKey());
		});
		int got = 0;
		for (FeGridNode node : order) {
			if (got >= want)
				break;
			int leg = legOf(node);
			if (!isLegEnergised(leg))
				continue;
			List<Long> caps = capsOfNode.get(node.nodeKey());
			if (caps != null && !caps.isEmpty())
				continue;
			IEnergyStorage buffer = node.attachedStorage();
			if (buffer == null)
				continue;
			int ask = Math.min(Math.min(node.transferRate(), legRoom(legIntake, leg)), want - got);
			if (ask <= 0)
				continue;
			int taken = buffer.extractEnergy(ask, false);
			if (taken <= 0)
				continue;
			got += taken;
			spendLeg(legIntake, leg, taken);
			storageFlowByNode.merge(node.nodeKey(), -taken, Integer::sum);
			branchFlowByNode.merge(node.nodeKey(), -taken, Integer::sum);
			if (node instanceof FeGridMember member)
				member.setLastFlow(taken);
		}

		if (got > 0) {
			energy += got;
			// Accumulated rather than reset here; chargeBranchStorage reads it to refuse charging.
			branchStorageDrawn += got;
			setChanged();
		}
		return got;
	}

	/**
	 * Rebuilds the storage summary from every node with a buffer, clamping negative readings and
	 * summing through FeRates.plus. The charge budget is the buffer above the reserve floor,
	 * limited by throughput left after branch delivery.
	 */
	private int chargeBranchStorage() {
		if (upstreamHoldsCharging())
			return 0;
		if (branchStorage.isEmpty()) {
			branchStorageSummary = BranchStorage.NONE;
			return 0;
		}
		int stored = 0;
		int capacity = 0;
		for (FeGridNode node : branchStorage) {
			IEnergyStorage buffer = node.attachedStorage();
			if (buffer == null)
				continue;
			stored = FeRates.plus(stored, Math.max(0, buffer.getEnergyStored()));
			capacity = FeRates.plus(capacity, Math.max(0, buffer.getMaxEnergyStored()));
		}
		branchStorageSummary = new BranchStorage(branchStorage.size(), stored, capacity, 0);

		// Storage that was drawn from this tick is not charged again.
		if (branchStorageDrawn > 0) {
			branchStorageSummary = new BranchStorage(branchStorage.size(), stored, capacity, -branchStorageDrawn);
			return 0;
		}
		// Example: capacity 10000 and a 20 percent floor give reserve 2000. With energy 5000,
		// ceiling 4000 and 3500 delivered, the budget is min(3000, 500) = 500.
		int reserve = Math.round(bufferCapacity() * (reserveFloorPct() / 100f));
		int budget = Math.min(energy - reserve, branchThroughputCeiling() - lastBranch.delivered());
		if (budget <= 0)
			return 0;
		List<FeGridNode> order = new ArrayList<>(branchStorage);
		// Lowest reserve rank is charged first.
		order.sort((first, second) -> {
			int rankA = FeGridSolver.reserveRankOf(first);
			int rankB = FeGridSolver.reserveRankOf(second);
			if (rankA != rankB)
				return Integer.compare(rankA, rankB);
			return Long.compare(first.nodeKey(), second.nodeKey());
		});
		int accepted = 0;
		for (FeGridNode node : order) {
			if (budget <= 0)
				break;
			int leg = legOf(node);
			if (!isLegEnergised(leg))
				continue;
			IEnergyStorage buffer = node.attachedStorage();
			if (buffer == null)
				continue;
			int ask = Math.min(Math.min(node.transferRate(), legRoom(legOutflow, leg)), budget);
			// spendCapOf is also called on a zero grant, so cap accounting still sees the amount
			// that was asked for and refused.
			int grant = Math.min(ask, capRoomOf(node));
			if (grant <= 0) {
				spendCapOf(node, 0, 0, ask);
				continue;
			}
			int pushed = buffer.receiveEnergy(grant, false);
			spendCapOf(node, pushed, grant, ask);
			if (pushed <= 0)
				continue;
			accepted += pushed;
			budget -= pushed;
			spendLeg(legOutflow, leg, pushed);
			storageFlowByNode.merge(node.nodeKey(), pushed, Integer::sum);
			branchFlowByNode.merge(node.nodeKey(), pushed, Integer::sum);
			if (node instanceof FeGridMember member)
				member.setLastFlow(pushed);
		}

		if (accepted > 0) {
			energy = Math.max(0, energy - accepted);
			setChanged();

			// Only chargeRate changes; stored and capacity keep the values measured before the
			// push.
			branchStorageSummary = new BranchStorage(branchStorageSummary.tanks(),
					branchStorageSummary.stored(), branchStorageSummary.capacity(), accepted);
		}
		return accepted;
	}

    /**
     * Read by the sneaking hover only when tanks() is above zero; fill() is a fraction that is
     * scaled by 100 and rounded, so 0.375 prints as 38%.
     */
    private BranchStorage branchStorageSummary;

	/**
	 * Per-leg remaining budgets consumed through spendLeg: intake for pulls into the panel,
	 * outflow for pushes out.
	 */
	private final int[] legIntake;

    /**
     * Per-leg outflow: runRound caps every grant by legRoom on this array and books deliveries
     * with spendLeg.
     */
    private final int[] legOutflow;

    private final FeInstrumentBudget instrumentBudget;

    /**
     * The source of branchPositions and settablePositions, so it decides which received positions
     * any setting change may touch.
     */
    private final List<BranchDevice> roster;

	/**
	 * Rebuilt from scratch from branchFlowByNode, so it reflects whatever flows have been merged
	 * when it is called. Only positive totals are kept, so reportInstruments sends 0 for the rest.
	 */
	private void cacheInstrumentFlows() {
		instrumentFlowByPos.clear();
		if (branchInstruments.isEmpty() || level == null)
			return;
		for (long packed : branchInstruments) {
			BlockPos at = BlockPos.of(packed);
			if (!(level.getBlockEntity(at) instanceof FeInlineInstrument instrument))
				continue;
			int delivered = deliveredBeyond(at, instrument);
			if (delivered > 0)
				instrumentFlowByPos.put(packed, delivered);
		}
	}

	private void reportInstruments() {
		if (branchInstruments.isEmpty() || level == null)
			return;
		for (long packed : branchInstruments) {
			BlockPos at = BlockPos.of(packed);
			if (!(level.getBlockEntity(at) instanceof FeInlineInstrument instrument))
				continue;
			// The clipped flag comes from the instrument budget for this packed position at the
			// current game time.
			boolean clipped = level != null && instrumentBudget.clipped(packed, level.getGameTime());
			instrument.recordManagedTransfer(instrumentFlowByPos.getOrDefault(packed, 0), clipped);
		}
	}

	// Sums the flow delivered past an inline instrument, following chained instruments downstream.
	private int deliveredBeyond(BlockPos instrumentPos, FeInlineInstrument instrument) {
		List<FeWireNetwork> seen = new ArrayList<>(2);
		ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
		frontier.add(instrumentPos.relative(instrument.outputFace()));
		int delivered = 0;
		// The walk is capped at 16 networks.
		while (!frontier.isEmpty() && seen.size() < 16) {
			BlockPos cable = frontier.poll();
			if (!level.isLoaded(cable))
				continue;
			FeWireNetwork network = FeWireNetwork.liveNetworkOf(level.getBlockEntity(cable));
			if (network == null || containsIdentity(seen, network))
				continue;
			seen.add(network);
			for (FeGridMember served : network.servedMembers()) {
				Integer shown = branchFlowByNode.get(served.nodeKey());
				if (shown != null && shown > 0)
					delivered += shown;
				BlockPos servedPos = devicePosOf(served);
				if (servedPos != null && branchInstruments.contains(servedPos.asLong())
						&& level.getBlockEntity(servedPos) instanceof FeInlineInstrument next
						&& network.knowsPosition(servedPos.relative(next.inputFace())))
					frontier.add(servedPos.relative(next.outputFace()));
			}
			// Terminal boards on this network add their flow, with negatives clamped to zero.
			for (Map.Entry<Long, FeWireNetwork> terminal : terminalBoardNetworkByNode.entrySet()) {
				if (terminal.getValue() == network)
					delivered += Math.max(0,
							branchFlowByNode.getOrDefault(terminal.getKey(), 0));
			}
		}
		return delivered;
	}

    private int strayControllerLegs;

    private int strayPanelStudLegs;

	private int syncedStrayPanelStudLegs;

	private int syncedStrayControllerLegs;

	public static int backRate() {
		return studRate() * 2;
	}

	public static int inputRatePerBoss() {
		return PowerConnectorBE.baseTransferRate() * ConnectorTier.INDUSTRIAL.multiplier();
	}

	/**
	 * The input is the facing rotated clockwise; a state without FACING is treated as north,
	 * giving east.
	 */
	public Direction inputFace() {
		Direction facing = getBlockState().hasProperty(HorizontalDirectionalBlock.FACING)
				? getBlockState().getValue(HorizontalDirectionalBlock.FACING)
				: Direction.NORTH;
		return facing.getClockWise();
	}

	public Direction outputFace() {
		return Direction.UP;
	}

	public Direction backFace() {
		Direction facing = getBlockState().hasProperty(HorizontalDirectionalBlock.FACING)
				? getBlockState().getValue(HorizontalDirectionalBlock.FACING)
				: Direction.NORTH;
		return facing.getOpposite();
	}

	/**
	 * Both horizontal sides perpendicular to the facing count, so a north-facing panel accepts
	 * east and west. Vertical or null sides are rejected.
	 */
	public boolean isInputFace(Direction side) {
		if (side == null || side.getAxis() == Direction.Axis.Y)
			return false;
		Direction facing = getBlockState().hasProperty(HorizontalDirectionalBlock.FACING)
				? getBlockState().getValue(HorizontalDirectionalBlock.FACING)
				: Direction.NORTH;
		return side == facing.getClockWise() || side == facing.getCounterClockWise();
	}

	private long storeGrantUntil = Long.MIN_VALUE;

	/**
	 * Server only. Negative grants become 0; until is inclusive.
	 */
	public void acceptStoreGrant(int feGranted, long until) {
		if (level == null || level.isClientSide())
			return;
		storeGrant = Math.max(0, feGranted);
		storeGrantUntil = until;
	}

	private int storeGrant;

	private boolean storeGrantActive(long gameTime) {
		return storeGrant > 0 && gameTime <= storeGrantUntil;
	}

	private int storeAsk;

	public int storeAskFePerTick() {
		return storeAsk;
	}

	/**
	 * Never negative, even when the stored total exceeds capacity.
	 */
	public int storeRoomFe() {
		return Math.max(0, storeCapacity - storeStored);
	}

	public int storeCount() {
		return storeCount;
	}

	public int storeStored() {
		return storeStored;
	}

	public int storeCapacity() {
		return storeCapacity;
	}

	public int storeCharged() {
		return storeCharged;
	}

    /** Starter Capacitors counted for the hover. */
    private int storeCount;

    private int storeStored;

    private int storeCapacity;

    /** FE/t refilling those Starter Capacitors. */
    private int storeCharged;

	/**
	 * The first pass totals every burst source with storage, and asks for its host's rated draw
	 * minus positive flow already recorded. For example, rated 120 with 50 already flowing asks
	 * 70. The second pass runs only under an active grant and pushes to askers in discovery order.
	 */
	private int chargeBranchStores(List<FeGridNode> spokes, long gameTime,
			int alreadyDelivered) {
		int stores = 0;
		int stored = 0;
		int capacity = 0;
		int ask = 0;
		List<FeGridNode> askers = new ArrayList<>(1);
		for (FeGridNode spoke : spokes) {
			if (!isBurstSource(spoke))
				continue;
			IEnergyStorage buffer = spoke.attachedStorage();
			if (buffer == null)
				continue;
			stores++;
			stored = FeRates.plus(stored, Math.max(0, buffer.getEnergyStored()));
			capacity = FeRates
					.plus(capacity, Math.max(0, buffer.getMaxEnergyStored()));
			// Hosts that are not FeRatedLoad ask nothing, so they are counted but never charged.
			int host = spoke instanceof FeGridMember facing
					&& attachedBlockEntity(facing) instanceof FeRatedLoad rated
							? Math.max(0, rated.ratedDrawFePerTick())
							: 0;
			int was = Math.max(0,
					branchFlowByNode.getOrDefault(spoke.nodeKey(), 0));
			int want = Math.max(0, host - was);
			if (want > 0) {
				ask = FeRates.plus(ask, want);
				askers.add(spoke);
			}
		}
		storeCount = stores;
		storeStored = stored;
		storeCapacity = capacity;
		storeCharged = 0;
		// While upstream holds charging, zero is advertised and nothing is charged.
		storeAsk = upstreamHoldsCharging() ? 0 : ask;

		if (upstreamHoldsCharging() || !storeGrantActive(gameTime)
				|| askers.isEmpty())
			return 0;
		int reserve = Math.round(bufferCapacity() * (reserveFloorPct() / 100f));
		// Example: grant 800, energy minus reserve 600, ceiling 1000 minus 300 delivered minus 200
		// already gives min(800, 600, 500) = 500.
		int budget = Math.min(
				Math.min(storeGrant, energy - reserve),
				branchThroughputCeiling() - lastBranch.delivered()
						- Math.max(0, alreadyDelivered));
		int charged = 0;
		for (FeGridNode spoke : askers) {
			if (budget <= 0)
				break;
			int leg = legOf(spoke);
			if (!isLegEnergised(leg))
				continue;
			IEnergyStorage buffer = spoke.attachedStorage();
			int ration = Math.min(Math.min(spoke.transferRate(), legRoom(legOutflow, leg)),
					budget);
			int grant = Math.min(ration, capRoomOf(spoke));
			if (grant <= 0) {
				spendCapOf(spoke, 0, 0, ration);
				continue;
			}
			int pushed = buffer.receiveEnergy(grant, false);
			spendCapOf(spoke, pushed, grant, ration);
			if (pushed <= 0)
				continue;
			charged += pushed;
			budget -= pushed;
			spendLeg(legOutflow, leg, pushed);
			branchFlowByNode.merge(spoke.nodeKey(), pushed, Integer::sum);
			if (spoke instanceof FeGridMember member)
				member.setLastFlow(pushed);
		}

		if (charged > 0) {
			energy = Math.max(0, energy - charged);
			setChanged();
		}
		// Records only this call's pushes; storeCharged was zeroed above for the early-return
		// paths.
		storeCharged = charged;
		return charged;
	}

    /**
     * Starts EMPTY and is the fallback source of ride-through and reserve-low figures when no
     * linked reserve report is present.
     */
    private PduSupplySurvey.Result survey = PduSupplySurvey.Result.EMPTY;

    /**
     * Only its weather-sensitive part is used here, capped by legFeedGeneration in
     * relayedWeatherShareFePerTick.
     */
    private PduSupplySurvey.Result legForecast = PduSupplySurvey.Result.EMPTY;

    /**
     * Set only in ownBankAnswer: true when ownHoldFe is positive and the own bank band's floor
     * sits above the plain sized band's floor; cleared when there is no capacity.
     */
    private int ownHoldFe;

    /**
     * Cleared whenever the mode is not AUTO, or when there is no shortfall to hold against.
     */
    private boolean ownHoldApplied;

    /**
     * Collects hold targets per holder with an expiry; holdTargetFe reports the largest live one.
     */
    private final FeHoldBook holdBook = new FeHoldBook();

    private int syncedHoldFe;

    private boolean lastThroughputLimited;

    private int lastCeiling;

    /**
     * The tooltip shows this minus the forecast drop as the level supply falls to, never below 0.
     */
    private int lastGeneration;

    // The last settled decision, as shown by decisionBudgets().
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

    /**
     * Demand that was actually run in the last solve; the hover prints it first in "running X of
     * Y", with lastDemand as Y.
     */
    private int lastServedDemand;

    private int lastScreenedShed;

    /**
     * MAX_VALUE means admitted demand plus standing draw did not exceed generation, so the buffer
     * was not draining.
     */
    private int lastEnduranceTicks = Integer.MAX_VALUE;

    private boolean lastSurplus;

    /**
     * The block entity a grid member stands for: an attachment's machine, the block behind a connector,
     * a dynamo or capacitor bank next to a cable, or the member itself.
     */
    @Nullable
    private BlockEntity attachedBlockEntity(FeGridMember member) {
        // Without a level no neighbour can be looked up, so every kind of member resolves to null.
        if (level == null) {
            return null;
        }
        if (member instanceof FeAttachment attachment) {
            return level.getBlockEntity(attachment.machine());
        }
        if (member instanceof PowerConnectorBE connector) {
            // A connector without a FACING property is treated as facing UP. The machine is taken
            // from the opposite side, so a connector facing NORTH resolves to the block entity to
            // its south.
            Direction facing = connector.getBlockState().hasProperty(PowerConnectorBlock.FACING)
                    ? connector.getBlockState().getValue(PowerConnectorBlock.FACING) : Direction.UP;
            return level.getBlockEntity(connector.getBlockPos().relative(facing.getOpposite()));
        }
        if (member instanceof CableBE cable) {
            // Scans the six neighbours in Direction.values() order and returns the first dynamo or
            // capacitor bank found. With none found, it falls through to the later checks.
            for (Direction direction : Direction.values()) {
                BlockEntity neighbour = level.getBlockEntity(cable.getBlockPos().relative(direction));
                if (neighbour instanceof KineticDynamoBE || neighbour instanceof CapacitorBankBE) {
                    return neighbour;
                }
            }
        }
        if (member instanceof BlockEntity entity) {
            return entity;
        }
        return null;
    }

    public int backExportFePerTick() {
        return backExport;
    }

    @Override
    public int potentialFePerTickIn(int relayDepth) {
        int potential = potentialFePerTick();
        // At relay depth 0 the raw potential is returned. Deeper relays pass it through
        // FeForecastRelay.export together with the expected supply drop, and a potential of 0 is
        // never adjusted.
        if (relayDepth > 0 && potential > 0) {
            return FeForecastRelay.export(potential, expectedSupplyDropFePerTick());
        }
        return potential;
    }

    @Override
    public int relayedWeatherShareFePerTick() {
        // The leg's weather-sensitive share can't exceed what the leg feed actually generated. For
        // example, 300 sensitive against a leg feed of 120 gives 120, and a negative leg feed
        // gives 0.
        int legShare = Math.min(legForecast.weatherSensitiveNow(), Math.max(0, legFeedGeneration));
        return FeForecastRelay.exportWeatherShare(potentialFePerTick(), FeRates.plus(survey.weatherSensitiveNow(), legShare));
    }

    @Override
    public boolean relays() {
        return true;
    }

    @Override
    public int potentialFePerTick() {
        // A negative back-export is reported as zero potential.
        return Math.max(0, backExport);
    }

    public int measuredInputFePerTick() {
        return measuredInput;
    }

    public int generationFePerTick() {
        return lastGeneration;
    }

    public int branchDemandFePerTick() {
        return lastDemand;
    }

    public int budgetFePerTick() {
        return lastBudget;
    }

    public int servedDemandFePerTick() {
        return lastServedDemand;
    }

    public int autoEnduranceTicks() {
        return lastEnduranceTicks;
    }

    public boolean isSurplus() {
        return lastSurplus;
    }

    public boolean isThroughputLimited() {
        return lastThroughputLimited;
    }

    public int branchCeilingFePerTick() {
        return lastCeiling;
    }

    /**
     * Reserve link reports keyed by packed position; circularGeneration looks them up with
     * controller positions, and their count is the link count.
     */
    private final Map<Long, FeReserveReport> reserveReports = new HashMap<>();

    /** Expiry tick of each entry in {@link #reserveReports}. */
    private final Map<Long, Long> reserveReportUntil = new HashMap<>();

    /** Memo of the fold, rebuilt at most once per game tick. */
    private FeReserveReport combinedReport = FeReserveReport.NONE;

    /**
     * Long.MIN_VALUE never equals a real game time, so the first read rebuilds the fold.
     * acceptReserveReport resets it to this value to force a rebuild on the same tick.
     */
    private long combinedReportTick = Long.MIN_VALUE;

    /**
     * Each stored report, draw or answer lives this many ticks after arrival. A report accepted at
     * tick 100 is kept through tick 110 and dropped from tick 111 on.
     */
    private static final int REPORT_GRACE_TICKS = 10;

    /**
     * Keyed by the answering peer's source position, so a newer answer from the same peer replaces
     * its older one.
     */
    private final Map<Long, FeBoardDeal.Answer> boardAnswers = new HashMap<>();

    @Nullable
    private FeReserveReport.Stance ownBankStance;

    /**
     * Networks whose last solver results feedStorageIntake sums; an empty list makes every sum
     * zero.
     */
    private List<FeWireNetwork> feedNetworks = List.of();

    /**
     * Reset at the start of each survey, then summed from battery controller generators.
     */
    private int rawControllerGeneration;

    /**
     * Client copy of dealTag's array; an empty array reads as no deal.
     */
    private int[] syncedDeal = new int[0];

    public FeBoardDeal.Request boardRequest() {
        return currentRequest;
    }

    /**
     * This peer's share of the current request, split in proportion to what each board peer answered;
     * a peer without a live answer weighs as the average of the others.
     */
    public FeBoardDeal.Request boardRequest(long peerPos) {
        if (level == null) {
            return currentRequest;
        }
        // Expired answers are skipped here but stay in the map until controllerAnswer prunes them.
        long gameTime = level.getGameTime();
        List<Long> peers = new ArrayList<>(2);
        List<Integer> weights = new ArrayList<>(2);
        long weightSum = 0L;
        int answered = 0;
        for (Map.Entry<Long, FeBoardDeal.Answer> entry : boardAnswers.entrySet()) {
            FeBoardDeal.Answer answer = entry.getValue();
            if (answer.untilTick() < gameTime) {
                continue;
            }
            // A peer weighs as its answered total plus spare, summed through FeRates.plus.
            int weight = FeRates.plus(answer.total(), answer.spare());
            peers.add(entry.getKey());
            weights.add(weight);
            weightSum += weight;
            answered++;
        }
        if (!peers.contains(peerPos)) {
            peers.add(peerPos);
            // Adds the asking peer with a weight of -1 when it has no live answer, so it gets a
            // slot in the split.
            weights.add(-1);
        }
        // When the asking peer is the only entry, it receives the whole request unsplit.
        if (peers.size() == 1) {
            return currentRequest;
        }
        // The average is at least 1, and is exactly 1 when no peer answered, so a peer without an
        // answer never gets a zero weight.
        int average = answered == 0 ? 1 : (int) Math.max(1L, weightSum / answered);
        int[] shares = new int[peers.size()];
        for (int index = 0; index < shares.length; index++) {
            int weight = weights.get(index);
            // Any negative weight, including the -1 marker, is replaced by the average. For
            // example, live answers weighing 300 and 100 give an average of 200, so an unanswered
            // asker gets shares of 300, 100 and 200.
            shares[index] = weight < 0 ? average : weight;
        }
        // Weights and peers share indexes, so the asker's slice is found by its index even though
        // HashMap order is arbitrary.
        return FeBoardDeal.splitRequest(currentRequest, shares)[peers.indexOf(peerPos)];
    }

    public void acceptBoardAnswer(FeBoardDeal.Answer answer) {
        if (answer == null || level == null || level.isClientSide()) {
            return;
        }
        boardAnswers.put(answer.sourcePos(), answer);
    }

    private FeBoardDeal.Answer controllerAnswer(long gameTime) {
        // Prunes answers whose until tick has passed before combining the remaining live ones into
        // one answer.
        boardAnswers.values().removeIf(answer -> answer.untilTick() < gameTime);
        return FeBoardDeal.combine(boardAnswers.values());
    }

    /**
     * Receives the critical part of each request together with the tick it was made.
     */
    private final FeReserveBand.WantPeak bankWant = new FeReserveBand.WantPeak();

    @Nullable
    private FeReserveReport.Stance legBankStance;

	/**
	 * Non-null only when the save's "LnkOn" flag was true.
	 */
	@Nullable
	private SyncedLink syncedLink;

    private int syncedLinkCount;

    private FeReserveBand.Band sizedBankBand(int capacity, int netRate) {
        return FeReserveBand.sized(
                BatteryControllerBE.band(),
                BatteryControllerBE.bandMinutes(),
                capacity, bankWant.want(), netRate, BatteryControllerBE.rideTicks());
    }

    /** This panel's own reserve, survey plus branch tank, answering the given request; null without capacity. */
    @Nullable
    private FeBoardDeal.Answer ownBankAnswer(long now, int demand, int netRate,
                                             FeBoardDeal.Request request) {
        // Survey reserve and branch tank are summed with negatives clamped to 0, giving one
        // combined bank.
        int stored = FeRates.plus(Math.max(0, survey.reserveTotal()), Math.max(0, branchTankStored));
        int capacity = FeRates.plus(Math.max(0, survey.reserveCapacity()), Math.max(0, branchTankCapacity));
        // With no capacity the stance and the hold flag are cleared, so a bank that appears later
        // is assessed without a leftover stance.
        if (capacity <= 0) {
            ownBankStance = null;
            ownHoldApplied = false;
            return null;
        }

        // The net rate is clamped to at least 1 FE/t and passed as both rate parameters.
        int rate = Math.max(1, netRate);
        FeReserveReport report = FeReserveBand.assess(worldPosition.asLong(), new FeReserveBand.Params(
                stored, capacity, demand, 0, rate, rate, ownBankBand(capacity, rate),
                BatteryControllerBE.rideTicks(), ownBankStance, bankWant.want()));
        // The returned stance is stored and handed back as the previous stance on the next
        // assessment, so each decision depends on the last one.
        ownBankStance = report.stance();
        ownHoldApplied = ownHoldFe > 0 && ownBankBand(capacity, rate).floorPct() > sizedBankBand(capacity, rate).floorPct();

        // Offers the assessed report against this single request and takes the only answer, which
        // expires 10 ticks from now.
        return FeBoardDeal.split(worldPosition.asLong(), true,
                        FeBoardDeal.Offer.of(report, 0, upstreamHoldsCharging()), List.of(request), null, null,
                        now + 10L)
                .get(0);
    }

    /** The branch tank alone answering the given request; null without a tank or a request. */
    @Nullable
    private FeBoardDeal.Answer legBankAnswer(long now, int netRate, FeBoardDeal.Request request) {
        // Answers only when a tank exists and something is asked; otherwise the leg stance is
        // cleared and null is returned.
        if (branchTankCapacity > 0 && request.total() > 0) {
            int rate = Math.max(1, netRate);
            FeReserveReport report = FeReserveBand.assess(worldPosition.asLong(),
                    new FeReserveBand.Params(Math.max(0, branchTankStored), branchTankCapacity, 0, 0, rate, rate,
                    sizedBankBand(branchTankCapacity, rate), BatteryControllerBE.rideTicks(), legBankStance,
                    bankWant.want()));
            legBankStance = report.stance();
            return FeBoardDeal.split(worldPosition.asLong(), true,
                    FeBoardDeal.Offer.of(report, 0, upstreamHoldsCharging()), List.of(request), null, null, now + 10L)
                    .get(0);
        }
        legBankStance = null;
        return null;
    }

    /** The last deal; on the client it is rebuilt from the tag written by {@link #dealTag()}. */
    public FeBoardDeal.Answer dealShown() {
        if (level != null && level.isClientSide()) {
            // The layout is the one written by dealTag: presence flag, own flag, the three asked
            // amounts, the three granted amounts, reason ordinal, stance ordinal, SOC percent,
            // then an optional spare.
            int[] syncedDeal = this.syncedDeal;
            // At least 11 entries and a nonzero flag are required; an array of 11 entries has no
            // spare, which then defaults to 0.
            if (syncedDeal.length >= 11 && syncedDeal[0] != 0) {
                FeBoardDeal.Reason[] reasons = FeBoardDeal.Reason.values();
                FeReserveReport.Stance[] stances = FeReserveReport.Stance.values();
                // floorMod keeps synced ordinals inside the enum ranges. The rebuilt answer
                // carries a zero first field and an expiry of Long.MAX_VALUE, so the client copy
                // never expires.
                return new FeBoardDeal.Answer(0L, syncedDeal[1] != 0,
                        new FeBoardDeal.Request(worldPosition.asLong(), syncedDeal[2], syncedDeal[3], syncedDeal[4]),
                        syncedDeal[5], syncedDeal[6], syncedDeal[7],
                        reasons[Math.floorMod(syncedDeal[8], reasons.length)],
                        stances[Math.floorMod(syncedDeal[9], stances.length)], syncedDeal[10], Long.MAX_VALUE,
                        syncedDeal.length > 11 ? syncedDeal[11] : 0);
            }
            return FeBoardDeal.Answer.NONE;
        }
        return lastDeal;
    }

    private int feedStorageIntake(int amount) {
        int discharged = 0;
        int collected = 0;
        // Sums discharged and collected across the feed networks' last solves. Networks not yet
        // solved are skipped and negative values are clamped to 0, and FeBoardDeal.fromStorage
        // then derives the storage part of amount from both sums.
        for (FeWireNetwork network : feedNetworks) {
            FeGridSolver.Result result = network.lastResult();
            if (result != null) {
                discharged = FeRates.plus(discharged, Math.max(0, result.discharged()));
                collected = FeRates.plus(collected, Math.max(0, result.collected()));
            }
        }
        return FeBoardDeal.fromStorage(amount, discharged, collected);
    }

    /** Client sync form of the last deal: a leading 0 when there is none. */
    private int[] dealTag() {
        FeBoardDeal.Answer deal = this.lastDeal;
        if (!deal.isPresent()) {
            // A single 0 marks no deal, which dealShown turns back into Answer.NONE.
            return new int[]{0};
        }
        // Twelve entries; the spare comes last so that dealShown can treat it as optional.
        return new int[]{1, deal.own() ? 1 : 0, deal.asked().critical(), deal.asked().running(),
                deal.asked().restore(), deal.critical(), deal.running(), deal.restore(),
                deal.reason().ordinal(), deal.stance().ordinal(), deal.socPct(), deal.spare()};
    }

    /**
     * Client-side copy of the linked reserve, read by the linked* getters when the level is client
     * side.
     */
    private record SyncedLink(int socPct, int stanceOrdinal, int sustainedDraw, int generation, int floorPct,
            int ceilingPct, int criticalDraw, int chargeClaim, int stored, int capacity) {
        FeReserveReport.Stance stance() {
            FeReserveReport.Stance[] stances = FeReserveReport.Stance.values();
            // An ordinal outside the enum, for example from a stale sync, falls back to CONSERVE.
            return stanceOrdinal >= 0 && stanceOrdinal < stances.length ? stances[stanceOrdinal]
                    : FeReserveReport.Stance.CONSERVE;
        }
    }

    public boolean isReserveLinked() {
        return level != null && level.isClientSide() ? syncedLink != null : hasReserveLink();
    }

    public int linkedReserveSocPct() {
        if (level != null && level.isClientSide()) {
            // -1 means no link, both from a missing synced link on the client and from
            // hasReserveLink on the server.
            return syncedLink == null ? -1 : syncedLink.socPct();
        }
        return hasReserveLink() ? reserveReport().socPct() : -1;
    }

    @Nullable
    public FeReserveReport.Stance linkedStance() {
        if (level != null && level.isClientSide()) {
            return syncedLink == null ? null : syncedLink.stance();
        }
        return hasReserveLink() ? reserveReport().stance() : null;
    }

    public int linkedSustainedDraw() {
        if (level != null && level.isClientSide()) {
            return syncedLink == null ? 0 : syncedLink.sustainedDraw();
        }
        // The server reads the fold directly, which is FeReserveReport.NONE while no report is
        // held.
        return reserveReport().sustainedDraw();
    }

    public int linkedBandFloorPct() {
        if (level != null && level.isClientSide()) {
            return syncedLink == null ? 0 : syncedLink.floorPct();
        }
        return reserveReport().floorPct();
    }

    public int linkedBandCeilingPct() {
        if (level != null && level.isClientSide()) {
            return syncedLink == null ? 0 : syncedLink.ceilingPct();
        }
        return reserveReport().ceilingPct();
    }

    public int linkedGeneration() {
        if (level != null && level.isClientSide()) {
            return syncedLink == null ? 0 : syncedLink.generation();
        }
        return reserveReport().generation();
    }

    public int linkedCriticalDraw() {
        if (level != null && level.isClientSide()) {
            return syncedLink == null ? 0 : syncedLink.criticalDraw();
        }
        return reserveReport().criticalDraw();
    }

    public int linkedChargeClaim() {
        if (level != null && level.isClientSide()) {
            return syncedLink == null ? 0 : syncedLink.chargeClaim();
        }
        return reserveReport().chargeClaim();
    }

    public int linkedReserveStored() {
        if (level != null && level.isClientSide()) {
            return syncedLink == null ? 0 : syncedLink.stored();
        }
        return reserveReport().stored();
    }

    public int linkedReserveCapacity() {
        if (level != null && level.isClientSide()) {
            return syncedLink == null ? 0 : syncedLink.capacity();
        }
        return reserveReport().capacity();
    }

    /** Store a controller's reserve report until its grace period runs out and invalidate the memo. */
    public void acceptReserveReport(FeReserveReport report) {
        if (report == null || level == null || level.isClientSide()) {
            return;
        }
        long key = report.controllerPos();
        reserveReports.put(key, report);
        // Every new report from a controller pushes its expiry 10 ticks past the current tick.
        reserveReportUntil.put(key, level.getGameTime() + REPORT_GRACE_TICKS);
        combinedReportTick = Long.MIN_VALUE;
    }

    /**
     * -1 means no outlook. These values are folded per tick by acceptReserveOutlook and shown
     * until outlookUntil.
     */
    private int outlookShortTicks = -1;

    private int outlookSettlePct = -1;

    private long outlookTick = Long.MIN_VALUE;

    private long outlookUntil = Long.MIN_VALUE;

	/**
	 * -1 in this and the next field means no value was saved under "LnkShortT" or "LnkSettle".
	 */
	private int syncedOutlookShort = -1;

    private int syncedOutlookSettle = -1;

    private int syncedLinkRate;

    /**
     * Fold a controller's outlook into this panel's own; within one tick the lower value wins,
     * a negative value meaning none.
     */
    public void acceptReserveOutlook(int shortInTicks, int settlePct, long untilTick) {
        if (level == null || level.isClientSide()) {
            return;
        }
        long now = level.getGameTime();
        // The first outlook in a new tick replaces the old values; later ones in the same tick
        // keep the minimum while ignoring negatives. Receiving (200, 40) and then (-1, 30) in one
        // tick leaves 200 ticks and 30 percent.
        if (outlookTick != now) {
            outlookTick = now;
            outlookShortTicks = shortInTicks;
            outlookSettlePct = settlePct;
        } else {
            outlookShortTicks = outlookShortTicks < 0 ? shortInTicks
                    : shortInTicks < 0 ? outlookShortTicks : Math.min(outlookShortTicks, shortInTicks);
            outlookSettlePct = outlookSettlePct < 0 ? settlePct
                    : settlePct < 0 ? outlookSettlePct : Math.min(outlookSettlePct, settlePct);
        }
        // The expiry comes from the most recent call, not the latest of all calls.
        outlookUntil = untilTick;
    }

    public int linkedShortInTicks() {
        if (level != null && level.isClientSide()) {
            return syncedOutlookShort;
        }
        // The server reports the outlook only through outlookUntil and -1 after it, so a stale
        // outlook vanishes without any reset.
        return level != null && level.getGameTime() <= outlookUntil ? outlookShortTicks : -1;
    }

    public int linkedSettlePct() {
        if (level != null && level.isClientSide()) {
            return syncedOutlookSettle;
        }
        return level != null && level.getGameTime() <= outlookUntil ? outlookSettlePct : -1;
    }

    public int linkedReserveRate() {
        return level != null && level.isClientSide() ? syncedLinkRate : reserveReport().netRate();
    }

    /** The fold of every fresh report; drops a report once its deadline has passed. */
    public FeReserveReport reserveReport() {
        if (level == null) {
            return combinedReport;
        }
        long now = level.getGameTime();
        // The fold is built at most once per tick; later reads in the same tick return the memo.
        if (now == combinedReportTick) {
            return combinedReport;
        }
        combinedReportTick = now;
        if (reserveReports.isEmpty()) {
            return combinedReport = FeReserveReport.NONE;
        }
        // Removing from the expiry map also removes the matching report, which keeps both maps
        // keyed alike. An entry with until 110 survives at tick 110 and is gone at tick 111.
        reserveReportUntil.entrySet().removeIf(entry -> {
            if (now <= entry.getValue()) {
                return false;
            }
            reserveReports.remove(entry.getKey());
            return true;
        });
        return combinedReport = FeReserveReport.combine(reserveReports.values());
    }

    /**
     * Expiry tick per downstream controller; entries past it are pruned when counted.
     */
    private final Map<Long, Long> controllerDrawUntil = new HashMap<>();

    private int syncedControllerCount;

    private int syncedControllerDraw;

    /**
     * Draws collect here during a period; snapshotControllerDraws moves them into
     * controllerDrawByPos and clears this map.
     */
    private final Map<Long, Integer> controllerDrawAccumulatorByPos = new HashMap<>();

    private final Map<Long, Integer> controllerDrawByPos = new HashMap<>();

    /**
     * Downstream reports with matching expiry ticks in downstreamReportUntil; both maps are pruned
     * together.
     */
    private final Map<Long, FeReserveReport> downstreamReports = new HashMap<>();

    private final Map<Long, Long> downstreamReportUntil = new HashMap<>();

    /**
     * Holds -1 until a reading replaces it, and is written under "DnSoc" as it stands.
     */
    private int syncedDownstreamSocPct = -1;

    public void noteControllerDraw(BlockPos pos, int fePerTick) {
        // Draws of zero or less are ignored, as are null positions and calls on the client.
        if (level == null || level.isClientSide() || pos == null || fePerTick <= 0) {
            return;
        }
        // Refreshes the position's expiry 10 ticks ahead on every note.
        controllerDrawUntil.put(pos.asLong(), level.getGameTime() + REPORT_GRACE_TICKS);
        controllerDrawAccumulator += fePerTick;
        controllerDrawAccumulatorByPos.merge(pos.asLong(), fePerTick, Integer::sum);
    }

    /** Like {@link #noteControllerDraw}, but counted only per position, not in the total draw. */
    public void noteBoardFeed(BlockPos pos, int fePerTick) {
        if (level == null || level.isClientSide() || pos == null || fePerTick <= 0) {
            return;
        }
        // Shares the expiry map with noteControllerDraw, so a board feed keeps a position live
        // just as a draw does.
        controllerDrawUntil.put(pos.asLong(), level.getGameTime() + REPORT_GRACE_TICKS);
        controllerDrawAccumulatorByPos.merge(pos.asLong(), fePerTick, Integer::sum);
    }

    public void noteDownstreamReserve(FeReserveReport report) {
        if (report == null || level == null || level.isClientSide()) {
            return;
        }
        // One report is kept per downstream controller; a newer report replaces the older one,
        // with a fresh expiry.
        downstreamReports.put(report.controllerPos(), report);
        downstreamReportUntil.put(report.controllerPos(), level.getGameTime() + REPORT_GRACE_TICKS);
    }

    private final Map<Long, FeExportReport> upstreamExportReports = new HashMap<>();

    private final Map<Long, Long> upstreamExportUntil = new HashMap<>();

    private boolean syncedExportHeld;

    private int lastBoardDemand;

    @Override
    public void acceptExportReport(FeExportReport report) {
        // Absent reports and reports carrying this panel's own position are dropped, so the panel
        // never counts its own export as coming from upstream.
        if (report == null || !report.isPresent() || level == null || level.isClientSide() || report.panelPos() == worldPosition.asLong()) {
            return;
        }
        upstreamExportReports.put(report.panelPos(), report);
        upstreamExportUntil.put(report.panelPos(), level.getGameTime() + REPORT_GRACE_TICKS);
    }

    /**
     * Among the unexpired upstream export reports that hold charging, the one with the highest stance.
     * Null when nothing holds charging.
     */
    @Nullable
    public FeExportReport upstreamHoldingReport() {
        if (level == null || upstreamExportReports.isEmpty()) {
            return null;
        }
        long now = level.getGameTime();
        // Expired deadlines are removed first, then only reports that still have a live deadline
        // are kept.
        upstreamExportUntil.entrySet().removeIf(e -> now > e.getValue());
        upstreamExportReports.keySet().retainAll(upstreamExportUntil.keySet());
        FeExportReport best = null;
        for (FeExportReport r : upstreamExportReports.values()) {
            // Only reports that hold charging compete, and a higher stance ordinal wins; on a tie
            // the first one seen in HashMap order stays.
            if (r.holdCharging() && (best == null || r.stance().ordinal() > best.stance().ordinal())) {
                best = r;
            }
        }
        return best;
    }

    /** True while an unexpired upstream export report holds charging. */
    public boolean upstreamHoldsCharging() {
        return upstreamHoldingReport() != null;
    }

    @Override
    public FeReserveReport boardReserveReport() {
        int capacity = bufferCapacity();
        // Reports the buffer itself: net rate is measured input minus what the branch delivered,
        // and the restore fraction becomes a percent, so 0.8 becomes 80.
        return new FeReserveReport(worldPosition.asLong(), energy, capacity, Math.max(0, lastGeneration),
                measuredInput - lastBranch.delivered(), Math.max(0, lastServedDemand),
                Math.max(0, declaredCriticalDemandFePerTick()), 0, Math.max(0, widestExportConductor()),
                effectiveReserveFloorPct(), Math.round(restoreSocFraction() * 100.0F),
                PduExportPolicy.stanceOf(energy, capacity, effectiveReserveFloorPct(),
                Math.round(restoreSocFraction() * 100.0F), mode == PduMode.AUTO && lastScreenedShed > 0));
    }

    @Override
    public void notePushFrom(BlockPos pos, int fePerTick) {
        if (pos == null || level == null || level.isClientSide()) {
            return;
        }
        // Negative pushes are recorded as 0 FE/t from that upstream panel.
        noteUpstreamPanel(pos, Math.max(0, fePerTick));
    }

    @Override
    public void acceptHoldTarget(int fe, long expiry) {
        // A hold without a holder is filed under Long.MIN_VALUE as its holder key.
        acceptHoldTarget(Long.MIN_VALUE, fe, expiry);
    }

    @Override
    public void acceptHoldTarget(long holder, int fe, long expiry) {
        if (level == null || level.isClientSide()) {
            return;
        }
        // Negative hold amounts are stored as 0.
        holdBook.accept(holder, Math.max(0, fe), expiry);
    }

    public int holdTargetFe() {
        if (level != null && level.isClientSide()) {
            return syncedHoldFe;
        }
        // The server reports the largest hold still live at the current tick, and 0 when there is
        // no level.
        return level == null ? 0 : holdBook.largest(level.getGameTime()).fe();
    }

    public PduFlowModel.Budgets decisionBudgets() {
        // Packs the last settled decision for the flow model, in the order that
        // PduFlowModel.Budgets takes its arguments.
        return new PduFlowModel.Budgets(lastBudget, lastAdmitBudget, lastCriticalBudget, lastSupplyDrop, lastStanding,
                lastChargeClaimUsed, lastRideBudget, lastBelowFloor, lastLinkedDecision, lastSurplus,
                lastThroughputLimited, lastCeiling);
    }

    /**
     * The sentinel value forces an upstream read on the first call, whatever the game time.
     */
    private long lastSupplyReadTick = Long.MIN_VALUE / 2;

    /**
     * Known generation from the last survey, including any battery controller output that
     * rawControllerGeneration also tracks.
     */
    private int rawGeneration;

    /**
     * Makes isUpstreamSurplus report surplus on its own, but only when no reserve report is
     * present.
     */
    private boolean rawBankCharging;

    /**
     * Fed learnedGeneration by day time, only in clear weather.
     */
    private final FeSupplyMemory supplyMemory = new FeSupplyMemory();

    /**
     * Fed the weather-sensitive share of generation, capped at learnedGeneration so the share
     * never exceeds the whole.
     */
    private final FeSupplyMemory weatherShareMemory = new FeSupplyMemory();

    /**
     * Projection over a 12000 span with zero critical demand; stays 0 while supplyMemory is cold.
     */
    private int lastProjectedFe;

    private int syncedForecastDrop;

    /**
     * Counted out of 24 hours in the sneaking tooltip line, which appears only while no projection
     * is available.
     */
    private int syncedDayWarmBuckets;

    private FeSupplyOutlook.Result outlook = FeSupplyOutlook.Result.NONE;

    private int syncedOutlookShortfall;

    private boolean syncedOutlookCertain;

    /**
     * Surveyed generation plus the leg feed confirmed by leg forecasts; the amount the memories
     * learn from.
     */
    private int learnedGeneration;

    /**
     * The sum of the nonzero board shares stored in peerHoldShares.
     */
    private int peerHoldFe;

    private FeSupplyOutlook.Series outlookSeries = FeSupplyOutlook.Series.NONE;

    private long outlookSeriesDayTime;

    private FeSupplyOutlook.Weather outlookWeather =
            FeSupplyOutlook.Weather.steady(SolarCurve.Sky.CLEAR);

    /**
     * Client-side mirrors; the getters return these instead of computing when the level is client
     * side.
     */
    private int syncedOwnHoldFe;

    private boolean syncedOwnHeld;

    private int syncedPeerHoldFe;

    private int syncedOutlookCritical;

    private int syncedSeriesStep;

	/**
	 * Both series arrays start empty and are replaced whole on load, so their length follows
	 * whatever the tag held.
	 */
	private int[] syncedSeriesRate = new int[0];

    private int[] syncedSeriesClear = new int[0];

    private long syncedSeriesCold;

    private long syncedSeriesDayTime;

    private int syncedWeatherNow;

	/**
	 * -1 marks an unknown weather change time, restored only when "WxIn" is missing.
	 */
	private int syncedWeatherIn = -1;

    private int syncedWeatherThen;

    private int syncedEffectiveFloorPct;

    /**
     * Source signature of the last survey; a change after priming flags a supply shock.
     */
    private long lastSourceSignature;

    /**
     * False until the first survey, so the first read never counts as a shock.
     */
    private boolean surveyPrimed;

    private int lastSourceCount;

    /**
     * Passed to the controller once and then cleared in the same call, so a shock influences
     * exactly one plan.
     */
    private boolean supplyShock;

    /** Synced: number of upstream bank tanks. */
    private int syncedTankCount;

    /** Synced: how many of those tanks are holding. */
    private int syncedReserveDepth;

    /** Synced: FE held upstream. */
    private int syncedReserveTotal;

    /** Synced: upstream bank capacity. */
    private int syncedReserveCapacity;

	/**
	 * Defaults to 5; a saved value passes through FeReserve.clamp first.
	 */
	private int syncedCoreRank = 5;

    /** Synced: the reserve is down to what is held for Critical. */
    private boolean syncedCoreOnly;

    private int syncedSourceCount;

    private int syncedSupPriced;

    private int syncedSupWeather;

    private int syncedSupObserved;

    private int syncedSupLinked;

    private int syncedSupLegs;

    private boolean syncedSupAllPriced;

    private boolean syncedSupControllerLinked;

    /**
     * Branch demand used instead of the live roster sum when mode is AUTO.
     */
    private int lastScreenedDemand;

    /**
     * The three smoothed values use -1 to mean no sample yet: the first sample is taken as-is, and
     * later ones move 10% toward the new sample, e.g. 100 then 200 gives 110.
     */
    private float smoothGen = -1f;

    private final PduExportBudget exportBudget = new PduExportBudget();

    /**
     * On the server, the kept part drops controller generation when a reserve link exists. That
     * output is counted in the linked part instead. Example: raw 500, controllers 200, linked →
     * kept 300. The linked part is the link's generation minus this unit's own circular draw.
     */
    public PduFlowModel.SupplyParts supplyBreakdown() {
        if (level != null && level.isClientSide()) {
            return new PduFlowModel.SupplyParts(syncedSupPriced, syncedSupWeather, syncedSupObserved,
                    syncedSupLinked, syncedSupLegs, syncedSupAllPriced, syncedSupControllerLinked);
        }
        boolean hasReserveLink = hasReserveLink();

        int keptGen = hasReserveLink
                ? Math.max(0, rawGeneration - rawControllerGeneration) : Math.max(0, rawGeneration);
        return new PduFlowModel.SupplyParts(
                keptGen,
                Math.max(0, survey.weatherSensitiveNow()),
                Math.max(0, observedInput),
                Math.max(0, reserveReport().generation() - circularGeneration()),
                Math.max(0, legFeedGeneration),

                surveyPricedEverySource(),
                hasReserveLink);
    }

    /**
     * False for an empty survey even though nothing is unpriced.
     */
    private boolean surveyPricedEverySource() {
        return survey.sourceCount() > 0 && survey.unpricedSources() == 0;
    }

    public int forecastDropFePerTick() {
        return level != null && level.isClientSide()
                ? syncedForecastDrop : expectedSupplyDropFePerTick();
    }

    /**
     * Synced weather ordinals are wrapped with floorMod, so an out-of-range value picks a valid
     * Sky instead of throwing; -1 maps to the last value.
     */
    public PduDayOutlook dayOutlook() {
        var weather = SolarCurve.Sky.values();
        if (level != null && level.isClientSide()) {
            return new PduDayOutlook(
                    syncedSeriesStep, syncedSeriesRate, syncedSeriesClear, syncedSeriesCold, syncedSeriesDayTime,
                    syncedOutlookCritical, syncedOutlookShortfall, syncedOutlookCertain,
                    syncedOwnHoldFe, syncedOwnHeld, syncedPeerHoldFe, syncedDayWarmBuckets,
                    weather[Math.floorMod(syncedWeatherNow, weather.length)], syncedWeatherIn,
                    weather[Math.floorMod(syncedWeatherThen, weather.length)]);
        }
        // The critical figure is neededFe divided by 24000, with non-positive values giving 0.
        // Example: 48000 gives 2, and 23999 gives 0 through integer division.
        return new PduDayOutlook(
                outlookSeries.stepTicks(), outlookSeries.rate(), outlookSeries.clear(),
                outlookSeries.coldMask(), outlookSeriesDayTime,
                outlook.neededFe() <= 0 ? 0 : outlook.neededFe() / 24000,
                outlook.shortfallFe(), outlook.certain(), ownHoldFe, ownHoldApplied, peerHoldFe,
                supplyMemory.warmBuckets(),
                outlookWeather.now(), outlookWeather.ticksToChange(), outlookWeather.then());
    }

    public int outlookShortfallFe() {
        return level != null && level.isClientSide()
                ? syncedOutlookShortfall : outlook.shortfallFe();
    }

    public int effectiveFloorPctShown() {
        return level != null && level.isClientSide()
                ? syncedEffectiveFloorPct : effectiveReserveFloorPct();
    }

    /**
     * Raises the base floor to the hold target as a percent of buffer capacity, capped at 85.
     * Example: floor 15, target 3000, capacity 10000 gives 30. Target 20000 gives 200, which is
     * capped at 85. With no target or no capacity the base floor stands.
     */
    private int effectiveReserveFloorPct() {
        int pct = reserveFloorPct();
        int target = holdTargetFe();
        if (target > 0 && bufferCapacity() > 0) {
            // Long math keeps target * 100 from overflowing int.
            long targetPct = Math.min(85, (long) target * 100 / bufferCapacity());
            pct = (int) Math.max(pct, targetPct);
        }
        return pct;
    }

    /**
     * Publishes the draws collected during the period and starts a fresh accumulator. It expires
     * downstream reports whose tick has passed, then recomputes the synced state of charge, which
     * is -1 when none remain.
     */
    private void snapshotControllerDraws() {
        controllerDrawByPos.clear();
        controllerDrawByPos.putAll(controllerDrawAccumulatorByPos);
        controllerDrawAccumulatorByPos.clear();

        if (level != null && !downstreamReportUntil.isEmpty()) {
            long now = level.getGameTime();
            // removeIf on the expiry entries removes from both maps in one pass.
            downstreamReportUntil.entrySet().removeIf(e -> {
                if (now <= e.getValue()) return false;
                downstreamReports.remove(e.getKey());
                return true;
            });
        }
        syncedDownstreamSocPct = downstreamReports.isEmpty() ? -1
                : FeReserveReport.combine(downstreamReports.values()).socPct();
    }

    /**
     * Sums, per controller that also has a link report, the smaller of this unit's draw and that
     * link's generation. This is the part of the link's generation that is this unit's own draw
     * coming back. Example: draw 300 and link generation 200 count 200, while a negative draw
     * counts 0.
     */
    private int circularGeneration() {
        if (controllerDrawByPos.isEmpty() || reserveReports.isEmpty()) return 0;
        int circular = 0;
        for (var e : controllerDrawByPos.entrySet()) {
            FeReserveReport report = reserveReports.get(e.getKey());
            if (report == null) continue;
            circular += Math.min(Math.max(0, e.getValue()), report.generation());
        }
        return circular;
    }

    /**
     * Held only if the budget, refilled to the current tick, holds for the widest conductor and
     * there is something downstream. That means a live controller, back export or board feed.
     * Counting controllers also prunes expired entries.
     */
    public boolean isExportHeld() {
        if (level != null && level.isClientSide()) return syncedExportHeld;
        if (!exportPolicyEnabled()) return false;
        refillExportBudget(level == null ? 0 : level.getGameTime());
        return exportBudget.isHeld(widestExportConductor())
                && downstreamControllerCount() + backExport + boardFeedRate > 0;
    }

    public int downstreamReserveSocPct() {
        if (level != null && level.isClientSide()) return syncedDownstreamSocPct;
        return downstreamReports.isEmpty() ? -1
                : FeReserveReport.combine(downstreamReports.values()).socPct();
    }

    /**
     * Prunes expired controllers as a side effect, so this getter mutates state on the server.
     */
    public int downstreamControllerCount() {
        if (level != null && level.isClientSide()) return syncedControllerCount;
        if (level == null || controllerDrawUntil.isEmpty()) return 0;
        long now = level.getGameTime();
        controllerDrawUntil.values().removeIf(until -> now > until);
        return controllerDrawUntil.size();
    }

    public int downstreamControllerDraw() {

        return level != null && level.isClientSide() ? syncedControllerDraw : controllerDraw;
    }

    /**
     * reserveReport() is called with its result discarded before the map is sized, so any update
     * it makes to reserveReports is counted.
     */
    public int reserveLinkCount() {

        if (level != null && level.isClientSide()) return syncedLinkCount;
        reserveReport();
        return reserveReports.size();
    }

    public boolean hasReserveLink() {
        return reserveReport().isPresent();
    }

    /**
     * AUTO uses the last screened demand, and other modes sum the roster now. Upkeep and export
     * demand are added. Example: branch -5, upkeep 10, export 40 gives 50.
     */
    public int declaredDemandFePerTick() {

        int branch = mode == PduMode.AUTO
                ? lastScreenedDemand : currentRosterDemand();
        return Math.max(0, branch) + upkeepFePerTick() + Math.max(0, exportDemand);
    }

    public int exportDemandFePerTick() {
        return exportDemand;
    }

    /**
     * In AUTO a cached value of 0 or more wins. Otherwise it sums the cost of critical roster
     * devices not forced off.
     */
    @Override
    public int declaredCriticalDemandFePerTick() {
        if (mode == PduMode.AUTO && lastCriticalDemand >= 0) return lastCriticalDemand;
        int crit = 0;
        for (BranchDevice d : roster()) {
            if (d.priority() == FePriority.CRITICAL && d.lock() != FeLock.FORCE_OFF) {
                crit += Math.max(0, d.cost());
            }
        }
        return crit;
    }

    public int burstReliefFePerTick() {
        return lastBurstRelief;
    }

    public float reserveFloorFraction() {
        return syncedFloorPct / 100f;
    }

    private FePriority upstreamTier = FePriority.DEFAULT;

    /**
     * Once true, managedPriority returns upstreamTier as is instead of blending in the branch's
     * top priority.
     */
    private boolean upstreamTierChosen;

    /** Lock ordered by upstream panels; {@link FeLock#NONE} when none. */
    private FeLock upstreamLock = FeLock.NONE;

    /**
     * Shed stays in effect through this tick; MIN_VALUE means not shed.
     */
    private long managedShedUntil = Long.MIN_VALUE;

    private static final int SHED_GRACE_TICKS = 10;

    private boolean syncedManagedShed;

    /**
     * FORCE_OFF reports zero draw regardless of demand.
     */
    @Override
    public int ratedDrawFePerTick() {
        if (upstreamLock == FeLock.FORCE_OFF) return 0;
        return Math.max(0, declaredDemandFePerTick());
    }

    /**
     * The smaller of the input rate and the remaining buffer headroom, never negative. Example:
     * capacity 10000, energy 9800, rate 500 gives 200.
     */
    public int intakeCeilingFePerTick() {
        if (upstreamLock == FeLock.FORCE_OFF) return 0;
        return Math.max(0, Math.min(inputRatePerBoss(), bufferCapacity() - energy));
    }

    @Override
    public int measuredDrawFePerTick() {
        return Math.max(0, measuredInput);
    }

    /**
     * Without an explicit choice, returns whichever of the branch top and the upstream tier has
     * the lower ordinal.
     */
    @Override
    public FePriority managedPriority() {
        if (upstreamTierChosen) return upstreamTier;
        var branchTop = branchTopSheddablePriority();
        return branchTop.ordinal() < upstreamTier.ordinal() ? branchTop : upstreamTier;
    }

    /**
     * Ignores storage, forced-off and critical devices, and returns DEFAULT when nothing else
     * qualifies.
     */
    public FePriority branchTopSheddablePriority() {
        FePriority top = FePriority.DEFAULT;
        for (BranchDevice r : roster) {
            if (r.isStorage() || r.lock() == FeLock.FORCE_OFF) continue;
            if (r.priority() == FePriority.CRITICAL) continue;
            if (r.priority().ordinal() < top.ordinal()) top = r.priority();
        }
        return top;
    }

    /**
     * Ignores null and repeats of an already chosen tier. Otherwise marks the tier chosen, saves,
     * and on the server sends a block update.
     */
    @Override
    public void setManagedPriority(FePriority priority) {
        if (priority == null) return;
        if (priority == upstreamTier && upstreamTierChosen) return;
        upstreamTier = priority;
        upstreamTierChosen = true;
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Override
    public FeLock managedLock() {
        return upstreamLock;
    }

    /**
     * Returning to NONE also cancels any pending shed.
     */
    @Override
    public void setManagedLock(FeLock lock) {
        if (lock == null || lock == upstreamLock) return;
        upstreamLock = lock;
        if (lock == FeLock.NONE) managedShedUntil = Long.MIN_VALUE;
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    /**
     * Server only. Shedding at tick 1000 holds through tick 1010, and clearing sets MIN_VALUE so
     * it ends at once.
     */
    @Override
    public void setManagedShed(boolean shed) {
        if (level == null || level.isClientSide()) return;
        managedShedUntil = shed ? level.getGameTime() + SHED_GRACE_TICKS : Long.MIN_VALUE;
    }

    /**
     * FORCE_OFF counts as shed on both sides; otherwise the client uses the synced flag.
     */
    @Override
    public boolean isManagedShed() {

        if (upstreamLock == FeLock.FORCE_OFF) return true;
        if (level != null && level.isClientSide()) return syncedManagedShed;
        return level != null && level.getGameTime() <= managedShedUntil;
    }

    public boolean isShedFromUpstream() {
        return isManagedShed();
    }

    public FeLock upstreamLock() {
        return upstreamLock;
    }

    /**
     * These reserve and source getters return the synced values on both sides, with no server-side
     * computation.
     */
    public int reserveTankCount() {
        return syncedTankCount;
    }

    public int reserveDepth() {
        return syncedReserveDepth;
    }

    public int reserveStored() {
        return syncedReserveTotal;
    }

    public int reserveCapacity() {
        return syncedReserveCapacity;
    }

    public int reserveCoreRank() {
        return syncedCoreRank;
    }

    public boolean isCoreProtected() {
        return syncedCoreOnly;
    }

    public int upstreamSourceCount() {
        return syncedSourceCount;
    }

    public boolean foreignFeedMisplaced() {
        return syncedFeedMisplaced;
    }

    /**
     * Zero capacity gives 0, and the ratio is capped at 1.
     */
    public float reserveFillFraction() {
        return syncedReserveCapacity <= 0
                ? 0f : Math.min(1f, (float) syncedReserveTotal / syncedReserveCapacity);
    }

    /**
     * Takes the larger of direct and reserve-seen generation, then adds leg feed. Example: raw
     * 400, observed 350, link 600 with circular 100 gives max(400, 500) = 500 plus leg feed.
     */
    public int measuredGeneration() {

        int direct = Math.max(rawGeneration, observedInput);
        int reserveSeen = Math.max(0, reserveReport().generation() - circularGeneration());
        return FeRates.plus(Math.max(direct, reserveSeen), legFeedGeneration);
    }

    private void publishManagerView(long time) {
        if (managedNetworks.isEmpty()) return;
        // Outside AUTO the survey is refreshed here on its interval.
        if (mode != PduMode.AUTO) readUpstreamIfDue(time);

        FeReserveReport report = reserveReport();
        // Link report totals are preferred; the survey's reserve totals are used when no link
        // exists.
        int upstreamStored = report.isPresent() ? report.stored() : survey.reserveTotal();
        int upstreamCapacity = report.isPresent() ? report.capacity() : survey.reserveCapacity();
        FeManagerView view = FeManagerView.leg(
                FeRates.plus(branchTankStored, upstreamStored),
                FeRates.plus(branchTankCapacity, upstreamCapacity),
                upstreamHoldsCharging(), lastBurstRelief)
                .withStoresFunded(storeGrantActive(time));
        FeManagerView refused = view.refusingSources();
        for (FeWireNetwork g : managedNetworks) {
            // Identity check, so only the exact capped instances receive the refusing view.
            g.noteManagerView(containsIdentity(cappedNetworks, g) ? refused : view, time);
        }
    }

    /**
     * The sentinel forces a read on the first call; after that, reads happen once per interval.
     */
    private void readUpstreamIfDue(long time) {

        if (lastSupplyReadTick == -4611686018427387904L
                || time - lastSupplyReadTick >= supplyReadIntervalTicks()) {
            lastSupplyReadTick = time;
            readUpstream();
        }
    }

    private void readUpstream() {
        PduSupplySurvey.Builder composite = new PduSupplySurvey.Builder();
        Direction outFace = outputFace();
        List<FeWireNetwork> found = new ArrayList<>(2);
        // Reset before both passes so controller generation never carries over between surveys.
        rawControllerGeneration = 0;

        // One set is handed to every survey call, so coupler and network passes share one record
        // of seen members.
        Set<Integer> seenMembers = new HashSet<>(2);
        // First pass: pull couplers on input faces whose grid face points back at this unit.
        for (Direction face : Direction.values()) {
            if (face == outFace || !isInputFace(face) || level == null) continue;
            BlockEntity neighbour = level.getBlockEntity(worldPosition.relative(face));
            if (!(neighbour instanceof UniversalPowerCouplerBE seam)) continue;
            if (!(seam.mode() == PowerCouplerMode.PULL
                    && seam.gridFace() == face.getOpposite())) continue;
            NewAgeFeed.surveyCouplerSeam(level, seam.getBlockPos(), seam.foreignFace(),
                    composite, seenMembers);
        }
        // Second pass: feed networks on input faces, skipping managed networks and any network
        // already found through another face.
        for (Direction face : Direction.values()) {
            if (face == outFace || !isInputFace(face)) continue;
            FeWireNetwork grid = feedNetworkOn(face);
            if (grid == null || containsIdentity(managedNetworks, grid)) continue;
            boolean already = false;
            for (FeWireNetwork f : found) {
                if (f == grid) {
                    already = true;
                    break;
                }
            }
            if (already) continue;
            found.add(grid);
            for (FeGridMember m : grid.members()) {
                surveyMember(composite, m, seenMembers);
            }
        }

        PduSupplySurvey.Result next = composite.build();

        // A shock needs a primed survey and a changed signature; it is computed before
        // lastSourceSignature is overwritten.
        supplyShock = surveyPrimed && next.sourceSignature() != lastSourceSignature;
        lastSourceSignature = next.sourceSignature();
        surveyPrimed = true;
        survey = next;
        feedNetworks = List.copyOf(found);
        rawGeneration = next.knownGeneration();
        rawBankCharging = next.bankCharging();

        legForecast = surveyLegForecasts();

        // Leg feed counts only up to what leg forecasts confirm. Example: forecast 200, feed 350
        // gives 200, and a negative feed gives 0.
        int legSeen = Math.min(legForecast.knownGeneration(), Math.max(0, legFeedGeneration));
        learnedGeneration = FeRates.plus(next.knownGeneration(), legSeen);

        if (level != null) {
            // Only clear-weather readings are learned, so rain or storms do not pull down the
            // stored profile.
            if (!level.isRaining() && !level.isThundering()) {
                supplyMemory.observe(level.getDayTime(), learnedGeneration);
                weatherShareMemory.observe(level.getDayTime(),
                        Math.min(learnedGeneration, FeRates.plus(next.weatherSensitiveNow(),
                                Math.min(legForecast.weatherSensitiveNow(), legSeen))));
            }
            outlookWeather = currentWeather();
            lastProjectedFe = supplyMemory.isWarm()
                    ? FeSupplyOutlook.project(supplyMemory, weatherShareMemory, unpricedSupplyFePerTick(),
                            level.getDayTime(), 12000, outlookWeather, 0).projectedFe()
                    : 0;
            outlook = projectSupply();
            outlookSeries = FeSupplyOutlook.series(supplyMemory, weatherShareMemory,
                    unpricedSupplyFePerTick(), level.getDayTime(), 24000, 500, outlookWeather);
            outlookSeriesDayTime = level.getDayTime();
            // Runs after the outlook and series are refreshed, since it follows them.
            splitNightHold();
        }

        // After a shock, a lost source resets observedInput to the current intake, and smoothGen
        // jumps to the new measured generation.
        if (supplyShock) {
            if (next.sourceCount() < lastSourceCount) observedInput = measuredInput;
            smoothGen = measuredGeneration();
        }
        // Updated after the shock check so that check compares against the previous survey's
        // count.
        lastSourceCount = next.sourceCount();
    }

    /**
     * Checked in order: pull coupler, capacitor bank, dynamo, then any attached storage classified
     * by its node role.
     */
    private void surveyMember(PduSupplySurvey.Builder result, FeGridMember m, Set<Integer> seenMembers) {
        BlockEntity occupant = attachedBlockEntity(m);
        if (occupant instanceof UniversalPowerCouplerBE seam && seam.mode() == PowerCouplerMode.PULL) {
            NewAgeFeed.surveyCouplerSeam(level, seam.getBlockPos(), seam.foreignFace(),
                    result, seenMembers);
            return;
        }
        if (occupant instanceof CapacitorBankBE bank) {
            // Every member of one bank structure gives the same key.
            long structure = bank.structureMin().asLong();
            result.addTank(structure, bank.groupReserveRank(),
                    bank.groupEnergy(), bank.groupCapacity());
            if (bank.chargeRatePerTick() > 0) result.markBankCharging();
            return;
        }
        if (occupant instanceof KineticDynamoBE dyn) {
            result.addSource(dyn.getBlockPos().asLong(), dyn.potentialFePerTick());
            noteForecast(result, dyn.getBlockPos().asLong(), dyn);
            return;
        }
        // Members with no attached storage add nothing.
        IEnergyStorage store = m.attachedStorage();
        if (store == null) return;

        FeForeignHandlers.learn(level, memberPos(m, occupant), store);
        FeNodeRole role = FeNodeRole.of(store, m.transferRate());
        switch (role.kind()) {
            case GENERATOR -> {
                int foreign = foreignGenerationOf(occupant);
                // Priced when the occupant is a supply or its foreign generation is known;
                // otherwise listed as unpriced.
                if (occupant instanceof FeSupply || foreign > 0) {
                    int gen = Math.max(ownGenerationOf(occupant, worldPosition.asLong()), foreign);
                    result.addSource(sourceKeyFor(m, occupant), gen);
                    if (occupant instanceof BatteryControllerBE) {
                        rawControllerGeneration = FeRates.plus(rawControllerGeneration, gen);
                    }
                } else {
                    result.addUnpricedSource(sourceKeyFor(m, occupant));
                }
                // Forecasts are noted for priced and unpriced generators alike.
                noteForecast(result, sourceKeyFor(m, occupant), occupant);
            }
            case STORAGE -> result.addForeignTank(
                    store, foreignTankKey(m, occupant), FeGridSolver.reserveRankOf(m),
                    store.getEnergyStored(), store.getMaxEnergyStored());
            // Other roles add nothing to the survey.
            default -> {
            }
        }
    }

    /**
     * NONE with no level or while supplyMemory is still cold.
     */
    private FeSupplyOutlook.Result projectSupply() {
        if (level == null || !supplyMemory.isWarm()) return FeSupplyOutlook.Result.NONE;
        return FeSupplyOutlook.project(supplyMemory, weatherShareMemory, unpricedSupplyFePerTick(),
                level.getDayTime(), 24000, outlookWeather, declaredCriticalDemandFePerTick());
    }

    /**
     * Generation measured beyond what the survey priced. Example: measured 800 and learned 500
     * give 300, and never below zero.
     */
    private int unpricedSupplyFePerTick() {
        return Math.max(0, measuredGeneration() - Math.max(0, learnedGeneration));
    }

    private int syncedOutlookDarkTicks;

    /** Forecasts of the uncapped, non-relaying sources fed directly on energised legs. */
    private PduSupplySurvey.Result surveyLegForecasts() {
        // With no level or no sources this returns EMPTY, so the leg forecast adds no drop.
        if (level == null || branchSources.isEmpty()) return PduSupplySurvey.Result.EMPTY;
        PduSupplySurvey.Builder fc = new PduSupplySurvey.Builder();
        for (FeGridNode n : branchSources) {
            // De-energised legs, nodes that resolve to a board peer, and nodes that are not grid
            // members are all skipped.
            if (!isLegEnergised(legOf(n)) || boardPeerOf(n) != null || !(n instanceof FeGridMember m)) continue;
            // A node behind a capping instrument is left out of the leg forecast.
            var caps = capsOfNode.get(n.nodeKey());
            if (caps != null && !caps.isEmpty()) continue;
            BlockEntity bbe = attachedBlockEntity(m);
            // The attached block entity must forecast, must not relay, and must also report a
            // supply; otherwise the node adds nothing.
            if (!(bbe instanceof FeForecastingSource fs) || fs.relays() || !(bbe instanceof FeSupply s)) continue;
            long key = bbe.getBlockPos().asLong();
            // Negative potential counts as 0; the potential and the curve share one position key
            // so the survey can pair them.
            fc.addSource(key, Math.max(0, s.potentialFePerTick()));
            noteForecast(fc, key, bbe);
        }
        return fc.build();
    }

    /**
     * The expected supply drop: the survey's drop plus the leg forecast's drop,
     * the latter capped at the generation the legs actually fed.
     */
    public int expectedSupplyDropFePerTick() {
        // The leg forecast's drop is capped at what the legs fed, and a negative feed counts as 0.
        // For example, a leg drop of 300 with 200 fed gives 200; with a survey drop of 150, the
        // result is FeRates.plus(150, 200).
        int own = Math.min(legForecast.expectedDropFePerTick(), Math.max(0, legFeedGeneration));
        return FeRates.plus(survey.expectedDropFePerTick(), own);
    }

    /**
     * Splits the outlook's shortfall between the boards on the legs, by their
     * declared critical demand, and this unit's own banks (see
     * {@link FeSupplyOutlook#splitHold}).
     */
    private void splitNightHold() {
        // Old shares are cleared first, so no board keeps a share from an earlier split, even on
        // the early return below.
        peerHoldShares.clear();
        if (mode != PduMode.AUTO) ownHoldApplied = false;
        // Without a level or a shortfall, both holds go to zero and nothing is held.
        if (level == null || !outlook.isShort()) {
            ownHoldFe = 0;
            peerHoldFe = 0;
            ownHoldApplied = false;
            return;
        }
        List<BlockPos> children = new ArrayList<>(branchBoards.size());
        List<Integer> demands = new ArrayList<>(branchBoards.size());
        for (BoardLink b : branchBoards) {
            if (children.contains(b.at())) continue; // the same board reached over another link
            // Only loaded positions holding a board peer take part; an unloaded board gets no
            // share. A negative declared demand counts as 0.
            if (level.isLoaded(b.at())
                    && level.getBlockEntity(b.at()) instanceof FeBoardPeer peer) {
                children.add(b.at());
                demands.add(Math.max(0, peer.declaredCriticalDemandFePerTick()));
            }
        }
        int[] demandArr = new int[demands.size()];
        for (int i = 0; i < demandArr.length; i++) demandArr[i] = demands.get(i);
        // demandArr runs in the same order as children, so split[i] belongs to children.get(i),
        // and the entry after the boards is the own share.
        int[] split = FeSupplyOutlook.splitHold(
                outlook.shortfallFe(), declaredCriticalDemandFePerTick(), demandArr);
        int peer = 0;
        for (int i = 0; i < children.size(); i++) {
            // Zero shares are not stored, so peerHoldShares names only the boards actually asked
            // to hold.
            if (split[i] > 0) {
                peerHoldShares.put(children.get(i).asLong(), split[i]);
                peer = FeRates.plus(peer, split[i]);
            }
        }
        peerHoldFe = peer;
        // The last share is this unit's own.
        ownHoldFe = split[split.length - 1];
    }

    private final Map<Long, Integer> peerHoldShares = new HashMap<>();

    public static final int HV_STUDS = 2;

    private int lastBackConduitRate;

    private static final int MAX_LEG_GRIDS = 16;

    /** The sized bank band, with its floor raised to cover this unit's own hold. */
    private FeReserveBand.Band ownBankBand(int leg, int legCeiling) {
        FeReserveBand.Band sized = sizedBankBand(leg, legCeiling);
        // The floor is left as sized unless there is a positive own hold and a positive leg
        // argument.
        if (ownHoldFe <= 0 || leg <= 0) return sized;
        // A result built with ownHoldFe and every other field zero or false lets holdPctFor
        // express the own hold as a percentage. The floor is raised only when that percentage is
        // above the sized floor, and the ceiling and healthy levels are kept.
        int held = FeSupplyOutlook.holdPctFor(
                new FeSupplyOutlook.Result(0, 0, ownHoldFe, 0, false), leg);
        return held <= sized.floorPct() ? sized
                : new FeReserveBand.Band(held, sized.ceilingPct(), sized.healthyPct());
    }

    /** The current sky, with the next change taken from the connected weather panel when it knows it. */
    private FeSupplyOutlook.Weather currentWeather() {
        // With no level, the weather is taken as steadily clear.
        if (level == null) return FeSupplyOutlook.Weather.steady(SolarCurve.Sky.CLEAR);
        // Thunder is tested before rain, so thunder wins when both hold.
        SolarCurve.Sky sky = level.isThundering()
                ? SolarCurve.Sky.THUNDER
                : level.isRaining() ? SolarCurve.Sky.RAIN
                : SolarCurve.Sky.CLEAR;
        FeSupplyOutlook.Weather board = FeSupplyOutlook.Weather.steady(sky);
        WeatherPanelBE panel = branchWeatherPanel;
        if (panel != null && !panel.isRemoved()) {
            int ticks = panel.ticksToNextChangeFor(level.getGameTime());
            // A negative count means the panel does not know the next change, so the weather stays
            // steady.
            if (ticks >= 0) {
                // After a change, a clear sky becomes rain and any other sky becomes clear, so
                // thunder is taken to clear rather than ease to rain.
                board = new FeSupplyOutlook.Weather(sky, ticks,
                    sky == SolarCurve.Sky.CLEAR
                        ? SolarCurve.Sky.RAIN
                        : SolarCurve.Sky.CLEAR);
            }
        }
        return board;
    }

    private void addForecastTooltip(List<Component> tooltip, boolean sneaking) {
        // For example, with lastGeneration 500 and a drop of 200, the line reads "to 300"; a drop
        // larger than generation shows 0.
        if (syncedForecastDrop > 0) {
            tooltip.add(Component.literal("    ").append(
                    Component.literal(String.format(Locale.ROOT,
                            "Supply falling: down %,d FE/t within the minute, to %,d", syncedForecastDrop,
                            Math.max(0, lastGeneration - syncedForecastDrop)))
                            .withStyle(ChatFormatting.GOLD)));
        }
        if (lastProjectedFe > 0) {
            tooltip.add(Component.literal("    ").append(
                    Component.literal(String.format(Locale.ROOT,
                            "Expecting %s FE over the next half day", compactFe(lastProjectedFe)))
                            .withStyle(ChatFormatting.AQUA)));
        } else if (sneaking && syncedDayWarmBuckets > 0) {
            tooltip.add(FeGoggle.dim(String.format(Locale.ROOT, "Learning the day: %d of %d hours watched",
                    syncedDayWarmBuckets, 24)));
        }
        if (syncedOutlookShortfall > 0) {
            tooltip.add(Component.literal("    ").append(
                    Component.literal(String.format(Locale.ROOT,
                            "Short %s FE before the sun is back%s", compactFe(syncedOutlookShortfall),
                            syncedOutlookCertain ? ", weather allowed for" : ""))
                            .withStyle(ChatFormatting.GOLD)));
            // syncedOwnHeld picks the wording: banks holding the amount, or the amount being only
            // this unit's own critical load.
            if (syncedOwnHoldFe > 0) {
                tooltip.add(FeGoggle.dim(String.format(Locale.ROOT,
                        syncedOwnHeld
                                ? "Holding %s of it in its own banks"
                                : "%s of it is its own critical load, and no bank of its own holds it",
                        compactFe(syncedOwnHoldFe))));
            }
            if (syncedPeerHoldFe > 0) {
                tooltip.add(FeGoggle.dim(String.format(Locale.ROOT,
                        "Asking the boards on its legs to hold %s",
                        compactFe(syncedPeerHoldFe))));
            }
        }
        // Ticks are turned into minutes and seconds at 20 ticks per second, so 7300 ticks is 365 s
        // and shows as 6:05.
        if (sneaking && syncedOutlookDarkTicks > 0) {
            tooltip.add(FeGoggle.dim(String.format(Locale.ROOT,
                    "%d:%02d of the next day generating nothing",
                    syncedOutlookDarkTicks / 20 / 60, syncedOutlookDarkTicks / 20 % 60)));
        }
        if (holdTargetFe() > 0) {
            tooltip.add(FeGoggle.dim(String.format(
                    Locale.ROOT, "Holding %s FE back for a board upstream",
                    compactFe(holdTargetFe()))));
        }
    }

    /**
     * For example, 2,500,000 gives "2.5M", 45,678 gives "45k" because the division truncates, and
     * 9,999 stays "9,999".
     */
    private static String compactFe(int fe) {
        if (fe >= 1000000) {
            return String.format(Locale.ROOT, "%.1fM", fe / 1E06);
        }
        if (fe >= 10000) {
            return String.format(Locale.ROOT, "%,dk", fe / 1000);
        }
        return String.format(Locale.ROOT, "%,d", fe);
    }

    /** Adds one source's forecast curve to the survey. */
    private static void noteForecast(PduSupplySurvey.Builder fc, long sourceKey,
                                     @Nullable BlockEntity sbe) {
        // A block entity that does not forecast adds no curve.
        if (!(sbe instanceof FeForecastingSource fs)) return;
        // One sample is taken per forecast offset, and each negative sample is clamped to 0.
        int[] curve = new int[PduSupplySurvey.FORECAST_OFFSETS.length];
        for (int i = 0; i < curve.length; i++) {
            curve[i] = Math.max(0, fs.potentialFePerTickIn(PduSupplySurvey.FORECAST_OFFSETS[i]));
        }
        fc.addForecast(sourceKey, curve, fs.weatherSensitive(),
                fs.relayedWeatherShareFePerTick());
    }

    /** A member's position: its own when it is a block entity, else the source's, else its node key. */
    private static BlockPos memberPos(FeGridMember m, @Nullable BlockEntity sbe) {
        if (m instanceof BlockEntity be) return be.getBlockPos();
        return sbe != null ? sbe.getBlockPos() : BlockPos.of(m.nodeKey());
    }

    /**
     * Reports the potential for this particular node, clamped at 0, and 0 for a block entity that
     * is not a supply.
     */
    private static int ownGenerationOf(@Nullable BlockEntity sbe, long node) {
        return sbe instanceof FeSupply s ? Math.max(0, s.potentialFePerTickFor(node)) : 0;
    }

    /** Generation potential reported by Create: Addition, else by New Age. */
    private static int foreignGenerationOf(@Nullable BlockEntity sbe) {
        // A Create: Addition potential of zero or less falls through to New Age.
        int a = CreateAdditionCompatHelper.generationPotentialFePerTick(sbe);
        return a > 0 ? a : NewAgeCompatHelper.generationPotentialFePerTick(sbe);
    }

    /**
     * The key a foreign member is counted under: its controller when one
     * resolves, else its own position, else the raw node key.
     */
    private static long foreignTankKey(FeGridMember m, @Nullable BlockEntity sbe) {
        // Parts that share a controller are counted once, under the controller's position.
        BlockPos ctrl = CreateAdditionCompatHelper.controllerPosOf(sbe);
        if (ctrl != null) return ctrl.asLong();
        return sbe != null ? sbe.getBlockPos().asLong() : m.nodeKey();
    }

    private static long sourceKeyFor(FeGridMember m, @Nullable BlockEntity sbe) {
        return sbe != null ? sbe.getBlockPos().asLong() : m.nodeKey();
    }

    /**
     * The live {@link FeWireNetwork} reachable through the neighbour on {@code dir}:
     * a connector facing that way, a cable, or a meter or limiter whose output
     * faces this unit (then the grid on its input).
     */
    @Nullable
    private FeWireNetwork feedNetworkOn(Direction dir) {
        // Reads level without a null check, so this must only run while the entity has a level.
        BlockEntity be = level.getBlockEntity(worldPosition.relative(dir));
        if (be instanceof PowerConnectorBE conn) {
            // A connector counts only when its FACING equals dir; a connector without that
            // property gives null.
            return conn.getBlockState().hasProperty(PowerConnectorBlock.FACING)
                    && conn.getBlockState().getValue(PowerConnectorBlock.FACING) == dir
                    ? FeWireNetwork.liveNetworkOf(conn) : null;
        }
        if (be instanceof CableBE || be instanceof IndoorCableBE) {
            return FeWireNetwork.liveNetworkOf(be);
        }
        if (be instanceof PowerMeterBE m) {
            // A meter counts only when its output points at this unit, and then the grid on its
            // input side is returned, not the meter's own neighbour.
            return m.outputFace() == dir.getOpposite()
                    ? gridBehind(m.getBlockPos(), m.inputFace()) : null;
        }
        if (be instanceof PowerLimiterBE l) {
            return l.outputFace() == dir.getOpposite()
                    ? gridBehind(l.getBlockPos(), l.inputFace()) : null;
        }
        return null;
    }

    /** The live network on an instrument's input. */
    @Nullable
    private FeWireNetwork gridBehind(BlockPos pos, Direction face) {
        BlockEntity g = level.getBlockEntity(pos.relative(face));
        return g == null ? null : FeWireNetwork.liveNetworkOf(g);
    }

    public static int studRate() {
        // The ordinary stud rate is the base connector rate times the ADVANCED multiplier.
        return PowerConnectorBE.baseTransferRate() * ConnectorTier.ADVANCED.multiplier();
    }

    public static int studRate(int leg) {
        // Legs 0 and 1 get the high-voltage rate; any other index, including 8 and negatives, gets
        // the ordinary stud rate.
        return leg >= 0 && leg < HV_STUDS ? hvStudRate() : studRate();
    }

    public static int hvStudRate() {
        return PowerConnectorBE.baseTransferRate() * ConnectorTier.INDUSTRIAL.multiplier();
    }

    /** A leg's throughput ceiling; leg 8 is the back conduit, limited by the cable behind. */
    public int legCeiling(int leg) {
        if (leg == 8) {
            // With no cable on the back, leg 8 has a ceiling of 0; otherwise the cable's rate caps
            // backRate().
            int host = backConduitRate();
            return host <= 0 ? 0 : Math.min(backRate(), host);
        }
        // A stud leg with no links passes a null best tier.
        return PduStudWiring.ceiling(
                studRate(leg), PowerConnectorBE.baseTransferRate(), bestStudTier(leg));
    }

    /**
     * The rate of the cable on the back face ({@code 0} when there is none);
     * the last known rate while the level or that chunk is unavailable.
     */
    private int backConduitRate() {
        // The cached rate is returned while the level or the back chunk is missing, so a read
        // never forces the chunk.
        if (level == null) return lastBackConduitRate;
        BlockPos face = worldPosition.relative(backFace());
        if (!level.hasChunkAt(face)) return lastBackConduitRate;
        BlockEntity be = level.getBlockEntity(face);
        if (be instanceof CableBE c) {
            // Each successful read refreshes the cache, and it resets to 0 when the back block is
            // no cable.
            lastBackConduitRate = c.tier().rate(PowerConnectorBE.baseTransferRate());
        } else if (be instanceof IndoorCableBE) {
            lastBackConduitRate = IndoorCable.rate(PowerConnectorBE.baseTransferRate());
        } else {
            lastBackConduitRate = 0;
        }
        return lastBackConduitRate;
    }

    @Nullable
    private WireTier bestStudTier(int leg) {
        // Leg 8 and out-of-range legs have no stud tier.
        if (leg < 0 || leg >= 8) return null;
        List<WireTier> tiers = new ArrayList<>(studLinks.get(leg).size());
        for (StudLink l : studLinks.get(leg)) tiers.add(l.tier());
        return PduStudWiring.best(tiers);
    }

    /**
     * The sum of all nine leg ceilings, falling back to the stud rate while
     * every leg is at zero.
     */
    public int branchThroughputCeiling() {
        int sum = 0;
        for (int i = 0; i < 9; i++) sum += legCeiling(i);
        // When all nine ceilings are 0, the ordinary stud rate is reported instead of 0.
        return sum > 0 ? sum : studRate();
    }

    /**
     * Compares by identity, so two distinct network objects are never merged even when they are
     * equal.
     */
    private static boolean containsIdentity(List<FeWireNetwork> networks, FeWireNetwork network) {
        return indexOfIdentity(networks, network) >= 0;
    }

    private static int indexOfIdentity(List<FeWireNetwork> networks, FeWireNetwork network) {
        for (int i = 0; i < networks.size(); i++) {
            if (networks.get(i) == network) return i;
        }
        return -1;
    }

    private List<FeWireNetwork> legNetworks(int leg) {
        List<LegGrid> grids = legGrids(leg);
        List<FeWireNetwork> networks = new ArrayList<>(grids.size());
        for (LegGrid grid : grids) networks.add(grid.network());
        return networks;
    }

    private List<LegGrid> legGrids(int leg) {
        return legGrids(leg, null);
    }

    /**
     * The grids on a leg: the network behind each stud link (or behind the back
     * conduit for leg 8), followed downstream through inline instruments.
     * Positions of instruments crossed are added to {@code instrumentKeys} when given.
     */
    private List<LegGrid> legGrids(int leg, @Nullable Set<Long> instrumentKeys) {
        // Only legs 0 to 8 have grids.
        if (level == null || leg < 0 || leg >= 9) return List.of();
        if (leg == 8) {
            BlockPos pos = worldPosition.relative(backFace());
            BlockEntity be = level.getBlockEntity(pos);
            // The back leg counts only a cable of either kind on the back face.
            if (!(be instanceof CableBE) && !(be instanceof IndoorCableBE)) return List.of();
            FeWireNetwork network = FeWireNetwork.liveNetworkOf(be);
            if (network == null) return List.of();
            List<LegGrid> grids = new ArrayList<>(2);
            grids.add(new LegGrid(network, pos.asLong(), network.conduitCeilingFrom(pos.asLong()), false));
            followInstruments(grids, 0, instrumentKeys);
            return grids;
        }
        if (studLinks.get(leg).isEmpty()) return List.of();
        List<LegGrid> grids = new ArrayList<>(2);
        for (StudLink link : studLinks.get(leg)) {
            // Link targets in unloaded chunks are skipped rather than loaded.
            if (!level.isLoaded(link.to())) continue;
            FeWireNetwork network = FeWireNetwork.liveNetworkOf(level.getBlockEntity(link.to()));
            if (network == null) continue;
            // A network reached by two links of the same leg is listed once.
            boolean known = false;
            for (LegGrid grid : grids) {
                if (grid.network() == network) {
                    known = true;
                    break;
                }
            }
            if (!known) {
                // The walk starts at this new grid, so instruments are followed only downstream of
                // networks not yet seen.
                int head = grids.size();
                grids.add(new LegGrid(network, link.to().asLong(), network.conduitCeilingFrom(link.to().asLong()),
                        false));
                followInstruments(grids, head, instrumentKeys);
            }
        }
        return grids;
    }

    /**
     * Walks inline instruments from the grid at {@code head} onward, adding each
     * new network on an instrument's output as a series grid and narrowing the
     * head grid's conduit ceiling to the path ceiling, up to
     * {@value #MAX_LEG_GRIDS} grids.
     */
    private void followInstruments(List<LegGrid> grids, int head, @Nullable Set<Long> instrumentKeys) {
        if (level == null) return;
        // The loop also visits grids appended during the walk, going breadth-first. The
        // MAX_LEG_GRIDS cap counts every grid on the leg, not just those behind this head.
        for (int g = head; g < grids.size() && grids.size() < MAX_LEG_GRIDS; g++) {
            for (FeGridMember member : grids.get(g).network().servedMembers()) {
                if (grids.size() >= MAX_LEG_GRIDS) return;
                // Re-read on every member, because the head grid may have been replaced in the
                // list since the outer loop reached g.
                LegGrid from = grids.get(g);
                BlockPos pos = devicePosOf(member);
                if (pos == null || !(level.getBlockEntity(pos) instanceof FeInlineInstrument instrument)) continue;
                // An instrument is followed only when its input side lies on the current network,
                // so a device facing back toward this unit is not crossed.
                if (!from.network().knowsPosition(pos.relative(instrument.inputFace()))) continue;
                BlockPos out = pos.relative(instrument.outputFace());
                if (!level.isLoaded(out)) continue;
                FeWireNetwork network = FeWireNetwork.liveNetworkOf(level.getBlockEntity(out));
                if (network == null) continue;
                boolean known = false;
                for (LegGrid grid : grids) {
                    if (grid.network() == network) {
                        known = true;
                        break;
                    }
                }
                // Networks already on the leg are skipped, which ends loops through instruments.
                if (known) continue;
                if (instrumentKeys != null) instrumentKeys.add(pos.asLong());
                // The path ceiling is the lowest ceiling along the route. A path of 1000 into a
                // network rated 400 gives 400, and a later hop rated 600 stays at 400.
                int path = Math.min(from.pathCeiling(), network.conduitCeilingFrom(out.asLong()));
                LegGrid headGrid = grids.get(head);
                // Only the head's conduit ceiling narrows; its own path ceiling is kept as it was.
                grids.set(head, new LegGrid(headGrid.network(), headGrid.anchorKey(),
                        Math.min(headGrid.conduitCeiling(), path), headGrid.series(), headGrid.instruments(),
                        headGrid.pathCeiling()));
                // A series grid's conduit ceiling is MAX_VALUE, so its limit is carried only by
                // its path ceiling.
                grids.add(new LegGrid(network, out.asLong(), Integer.MAX_VALUE, true,
                        withInstrument(from.instruments(), pos, instrument), path));
            }
        }
    }

    /** The instrument list extended by {@code pos} when the instrument caps throughput. */
    private static List<Long> withInstrument(List<Long> instruments, BlockPos pos, FeInlineInstrument instrument) {
        // Non-capping instruments return the same list unchanged, so a series grid may share its
        // predecessor's list.
        if (!instrument.capsThroughput()) return instruments;
        List<Long> extended = new ArrayList<>(instruments.size() + 1);
        extended.addAll(instruments);
        extended.add(pos.asLong());
        return extended;
    }

    private static List<List<StudLink>> newStudLinks() {
        List<List<StudLink>> links = new ArrayList<>(8);
        for (int i = 0; i < 8; i++) links.add(new ArrayList<>());
        return links;
    }

    public List<StudLink> studLinks(int leg) {
        // An out-of-range leg gets an empty, immutable list.
        return leg >= 0 && leg < 8 ? studLinks.get(leg) : List.of();
    }

    /** Whether any stud is wired or the back leg is rated. */
    public boolean hasAnyOutput() {
        return wiresOnStuds() > 0 || legRating(8) > 0;
    }

    public int wiresOnStuds() {
        int n = 0;
        for (List<StudLink> l : studLinks) n += l.size();
        return n;
    }

    @Override public int studLinkCount(int leg) { return studLinks(leg).size(); }

    @Override public boolean isLinkedToConnector(BlockPos ctrl) {
        // Scans every leg, so the same connector linked from any stud counts.
        for (List<StudLink> legLinks : studLinks) for (StudLink l : legLinks) {
            if (l.to().equals(ctrl)) return true;
        }
        return false;
    }

    @Override public void linkStud(int leg, FeWireTerminal target, WireTier tier) {
        // Runs only on the server, and only for stud legs 0 to 7.
        if (level == null || level.isClientSide() || leg < 0 || leg >= 8) return;
        // The position is stored immutable, and a null tier is stored as COPPER.
        studLinks.get(leg).add(new StudLink(target.terminalPos().immutable(),
            tier == null ? WireTier.COPPER : tier));
        // The target records the reverse link before the stud links are synced.
        target.addLink(worldPosition, tier);
        syncStudLinks();
    }

    /**
     * Start offset handed to the solver and incremented after every serveGroup call, so successive
     * groups and ticks begin at a different load.
     */
    private int cursor;

    /** Per-block row data: display name key and whether the block is lighting. */
    private record RowMeta(net.minecraft.world.level.block.Block block, String nameKey, boolean lighting) {}

    private static final class HistorySub {
        int range;
        long lastSeen;
    }

    @Override
    public int dropStudWires(int stud) {
        // On the client, or for a stud outside 0 to 7, nothing is dropped and 0 is returned.
        if (level == null || level.isClientSide() || stud < 0 || stud >= 8) return 0;
        List<StudLink> links = studLinks.get(stud);
        if (links.isEmpty()) return 0;
        // Counted before the list is cleared, because the count is the return value.
        int dropped = links.size();
        // Tallies links per tier so that one stack per tier is popped; for links of tiers A, A, B
        // this gives a stack of 2 and a stack of 1.
        java.util.Map<WireTier, Integer> spooled = new java.util.EnumMap<>(WireTier.class);
        // Loops over a copy so the iteration stays valid even if a terminal's removeDeadLink
        // changes this list.
        for (StudLink link : new ArrayList<>(links)) {
            spooled.merge(link.tier(), 1, Integer::sum);
            // Only a far end that is still a FeWireTerminal is told to drop its link back to this
            // block.
            if (level.getBlockEntity(link.to()) instanceof FeWireTerminal terminal) {
                terminal.removeDeadLink(worldPosition);
            }
        }
        links.clear();
        for (var entry : spooled.entrySet()) {
            Block.popResource(level, worldPosition,
                    new net.minecraft.world.item.ItemStack(ModItems.wireItem(entry.getKey()), entry.getValue()));
        }
        syncStudLinks();
        return dropped;
    }

    /**
     * A stud with no links returns early, so only studs that had wires trigger a sync.
     */
    public void dropAllStudWires() {
        for (int stud = 0; stud < 8; stud++) dropStudWires(stud);
    }

    @Override
    public void forgetLinksTo(BlockPos terminal) {
        if (level == null || level.isClientSide()) return;
        boolean changed = false;
        for (List<StudLink> slot : studLinks) {
            changed |= slot.removeIf(link -> link.to().equals(terminal));
        }
        if (changed) syncStudLinks();
    }

    private void pruneStudLinks() {
        if (level == null) return;
        boolean changed = false;
        for (List<StudLink> slot : studLinks) {
            // A link whose far end is not loaded is kept, since it cannot be checked; a loaded end
            // is dropped if it is no longer a terminal or does not list this block back.
            changed |= slot.removeIf(link -> {
                if (!level.isLoaded(link.to())) return false;
                return !(level.getBlockEntity(link.to()) instanceof FeWireTerminal terminal)
                        || !terminal.links().contains(worldPosition);
            });
        }
        if (changed) syncStudLinks();
    }

    /**
     * Passes the same state as old and new with UPDATE_CLIENTS so clients receive the new stud
     * data; the world update runs only on the server.
     */
    private void syncStudLinks() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * legClosed, legTripped and legPriority are parallel per-leg arrays. rosterSignature loops
     * over legClosed.length and indexes the other two with it, so all three must stay the same
     * length as the nine legs saveAdditional packs.
     */
    private final boolean[] legClosed = newAllClosed();

    /**
     * Indexed by leg number as returned by legOf; serveActiveAuto sets an entry once its overload
     * counter reaches TRIP_STRIKES.
     */
    private final boolean[] legTripped = new boolean[9];

    private final FePriority[] legPriority = newLegPriorities();

    private static FePriority[] newLegPriorities() {
        FePriority[] p = new FePriority[9];
        java.util.Arrays.fill(p, FePriority.DEFAULT);
        return p;
    }

    private record ParallelFeed(int leg, FeGridNode node) {}

    /**
     * Per-leg share arrays indexed by leg, used to cap a parallel feed only when
     * serveParallelFeeds is given node caps.
     */
    private Map<Long, int[]> lastStationShares = Map.of();

    private int syncedBranchSources;

    private int syncedBranchSourceInput;

	/**
	 * This and the next two arrays are filled per leg from the packed "Legs" ints.
	 */
	private final int[] syncedLegCeiling;

    private final int[] syncedLegDemand;

    private final int[] syncedLegAdmitted;

    /**
     * Consecutive at-capacity count per leg, reset whenever the leg is under capacity or not
     * energised.
     */
    private final int[] legOverload;

    /**
     * Tick on which legIntake and legOutflow were last zeroed.
     */
    private long legBudgetTick;

    private final FeServePolicy servePolicy;

    private static final int TRIP_TICKS = 60;

    /**
     * Null until a leg plan has been screened; legDemand and legAdmitted then return 0.
     */
    @Nullable
    private PduLegPlan.Screened lastScreened;

    private final PduDeviceIds deviceIds;

    /**
     * Priority and lock kept by this panel for devices in panelOwnedDevices, keyed by
     * pos.asLong(); settingsAt only falls back to these when the block entity at the position is
     * neither an IFeConsumer nor an FeManagedLoad.
     */
    private final PduDeviceOverrides overrides;

    /**
     * Positions stored as BlockPos.asLong values, refilled on every rebuildRoster.
     */
    private final Set<Long> panelOwnedDevices;

    private static final int OVERRIDE_PRUNE_INTERVAL = 200;

    /**
     * Keyed by pos.asLong(); filled lazily by metaOf and pruned together with the overrides.
     */
    private final Map<Long, RowMeta> rowMeta;

    private final PduHistory history1m;

    private final PduHistory history5m;

    private final PduHistory history15m;

    private final Map<UUID, HistorySub> historySubs;

    private static final long HISTORY_TIMEOUT = 100L;

    /**
     * Squared distance, so 16384 is a range of 128 blocks.
     */
    private static final double HISTORY_RANGE_SQ = 16384.0;

    /** The node graph, rebuilt by {@link #rebuildTopology}. */
    private List<PduTopology.BranchNode> topology;

    /** Whether the last build hit the node cap. */
    private boolean topologyTruncated;

    /**
     * Returns the synced count on both sides, unlike the leg getters.
     */
    public int branchSourceCount() {
        return syncedBranchSources;
    }

    public int branchSourceInputFePerTick() {
        return syncedBranchSourceInput;
    }

    public BranchStorage branchStorageSummary() {
        return branchStorageSummary;
    }

    /**
     * Out-of-range legs give 0; the client reads the synced array, while the server computes
     * legCeiling live. legShownDemand and legShownAdmitted follow the same pattern.
     */
    public int legRating(int leg) {
        if (leg < 0 || leg >= syncedLegCeiling.length) return 0;
        return level != null && level.isClientSide() ? syncedLegCeiling[leg] : legCeiling(leg);
    }

    public boolean isLegWired(int leg) {
        return legRating(leg) > 0;
    }

    public int legShownDemand(int leg) {
        if (leg < 0 || leg >= syncedLegDemand.length) return 0;
        return level != null && level.isClientSide() ? syncedLegDemand[leg] : legDemand(leg);
    }

    public int legShownAdmitted(int leg) {
        if (leg < 0 || leg >= syncedLegAdmitted.length) return 0;
        return level != null && level.isClientSide() ? syncedLegAdmitted[leg] : legAdmitted(leg);
    }

    /**
     * For example, demand 500 with 400 admitted reports over capacity.
     */
    public boolean isLegOverCapacity(int leg) {
        return legShownDemand(leg) > legShownAdmitted(leg);
    }

    /**
     * Wired now or wired before; leg 3 tests bit 1<<3 = 8, and the range check keeps the shift
     * within the nine legs.
     */
    public boolean legHasChannels(int leg) {
        return isLegWired(leg) || (leg >= 0 && leg < 9 && (legsEverWired & (1 << leg)) != 0);
    }

    public int legDeviceCount(int leg) {
        int n = 0;
        for (BranchDevice device : roster) if (device.leg() == leg) n++;
        return n;
    }

    /**
     * Returns the first board-kind row on the leg, or null if there is none.
     */
    @Nullable
    public BranchDevice legBoardRow(int leg) {
        for (BranchDevice device : roster) {
            if (device.leg() == leg && device.kind().isBoard()) return device;
        }
        return null;
    }

    /**
     * Repeat calls within the same game tick do nothing, so spending recorded earlier in that tick
     * is not wiped.
     */
    private void refillLegBudgets(long gameTick) {
        if (gameTick == legBudgetTick) return;
        legBudgetTick = gameTick;
        java.util.Arrays.fill(legIntake, 0);
        java.util.Arrays.fill(legOutflow, 0);
    }

    private FeGridSolver.BranchResult serveLegLoads(List<FeGridNode> loads, int leg,
                                                     int budget, boolean priority) {
        return serveLegLoads(loads, leg, budget, priority, null);
    }

    private FeGridSolver.BranchResult serveLegLoads(List<FeGridNode> loads, int leg,
                                                     int budget, boolean priority,
                                                     @Nullable Map<Long, Integer> nodeCaps) {
        // With no caps registered anywhere, all loads are served as one group.
        if (capsOfNode.isEmpty()) {
            return serveGroup(loads, budget, priority, nodeCaps);
        }
        // LinkedHashMap keeps first-seen order, so capped groups are served in the order their
        // first load appears.
        Map<List<Long>, List<FeGridNode>> groups = new LinkedHashMap<>();
        List<FeGridNode> free = new ArrayList<>(loads.size());
        for (FeGridNode node : loads) {
            List<Long> caps = capsOfNode.get(node.nodeKey());
            if (caps == null || caps.isEmpty()) {
                free.add(node);
            } else {
                groups.computeIfAbsent(caps, k -> new ArrayList<>()).add(node);
            }
        }
        // All loads are uncapped, so the grouping is skipped.
        if (groups.isEmpty()) {
            return serveGroup(loads, budget, priority, nodeCaps);
        }
        int delivered = 0;
        int served = 0;
        int shed = 0;
        int remaining = budget;
        for (Map.Entry<List<Long>, List<FeGridNode>> entry : groups.entrySet()) {
            List<Long> caps = entry.getKey();
            // Remaining 1000 with cap room 300 gives the group 300; if it takes 250, remaining
            // drops to 750.
            int ceiling = Math.min(remaining, capRoom(caps));
            FeGridSolver.BranchResult group =
                    serveGroup(entry.getValue(), ceiling, priority, nodeCaps);
            // Passes both the group ceiling and the leg remainder, so spendCap can tell whether
            // the cap or the leg was the limit.
            spendCap(caps, group.delivered(), ceiling, remaining);
            delivered += group.delivered();
            served += group.served();
            shed += group.shed();
            remaining = Math.max(0, remaining - group.delivered());
        }
        // Uncapped loads are served last and receive only what the capped groups left.
        if (!free.isEmpty()) {
            FeGridSolver.BranchResult group =
                    serveGroup(free, remaining, priority, nodeCaps);
            delivered += group.delivered();
            served += group.served();
            shed += group.shed();
        }
        return new FeGridSolver.BranchResult(delivered, served, shed);
    }

    /**
     * The cursor is post-incremented, so each call gets a new rotation start; nodeCaps is used
     * only on the priority path.
     */
    private FeGridSolver.BranchResult serveGroup(List<FeGridNode> loads, int budget,
                                                  boolean priority,
                                                  @Nullable Map<Long, Integer> nodeCaps) {
        return priority
                ? FeGridSolver.serveByPriority(loads, budget, cursor++,
                        branchFlowByNode, nodeCaps, servePolicy)
                : FeGridSolver.serveFlat(loads, budget, cursor++, branchFlowByNode, servePolicy);
    }

    private int capRoomOf(FeGridNode node) {
        List<Long> caps = capsOfNode.get(node.nodeKey());
        // A load with no caps is treated as unlimited.
        return caps == null || caps.isEmpty() ? Integer.MAX_VALUE : capRoom(caps);
    }

    private int capRoom(List<Long> caps) {
        if (level == null) return Integer.MAX_VALUE;
        // Without a level there is no game time, so the room is unlimited.
        return instrumentBudget.remaining(caps, this::managedCeilingAt, level.getGameTime());
    }

    private int managedCeilingAt(long pos) {
        // A position that is not an inline instrument imposes no limit; a negative ceiling is
        // clamped to 0.
        return level != null && level.getBlockEntity(BlockPos.of(pos))
                instanceof FeInlineInstrument managed
                ? Math.max(0, managed.managedThroughputCeiling())
                : Integer.MAX_VALUE;
    }

    private void spendCapOf(FeGridNode node, int delivered, int budget, int windowBase) {
        List<Long> caps = capsOfNode.get(node.nodeKey());
        if (caps == null || caps.isEmpty()) return;
        spendCap(caps, delivered, budget, windowBase);
    }

    private void spendCap(List<Long> caps, int delivered, int budget, int windowBase) {
        if (level == null) return;
        // Gated only when the cap was tighter than the leg and was used up: base 1000, budget 300
        // and delivered 300 is gated, while delivered 250, or a base of 300, is not.
        boolean gated = windowBase > budget && delivered >= budget;
        instrumentBudget.spend(caps, delivered, gated, level.getGameTime());
    }

    private int legRoom(int[] spent, int leg) {
        int ceiling = legCeiling(leg);
        // With the cable limit off, the full leg ceiling is returned and spending is ignored.
        if (!cableLimitEnabled()) return ceiling;
        int conduit = leg >= 0 && leg < legConduitCeiling.length
                ? Math.min(ceiling, legConduitCeiling[leg]) : ceiling;
        // For a ceiling of 800, conduit 500 and 200 spent, the room is 300; it never goes below 0.
        return Math.max(0, conduit - spent[leg]);
    }

    private static int conduitCeilingOf(List<LegGrid> netGrids) {
        // With no grids, nothing limits the leg.
        if (netGrids.isEmpty()) return Integer.MAX_VALUE;
        int sum = 0;
        for (LegGrid grid : netGrids) {
            if (grid.series()) continue;
            int capacity = grid.conduitCeiling();
            // Any unlimited parallel grid makes the whole leg unlimited; otherwise, for example,
            // 200 + 300 gives 500, and a set of only series grids gives 0.
            if (capacity >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
            sum += capacity;
        }
        return sum;
    }

    private void spendLeg(int[] spent, int leg, int amount) {
        // Zero or negative amounts and out-of-range legs are ignored.
        if (amount <= 0 || leg < 0 || leg >= spent.length) return;
        spent[leg] += amount;
    }

    private static boolean cableLimitEnabled() {
        return FeWireNetwork.cableLimitEnabled();
    }

    public int legDemand(int leg) {
        return lastScreened != null && leg >= 0 && leg < lastScreened.legDemand().length
                ? lastScreened.legDemand()[leg] : 0;
    }

    public int legAdmitted(int leg) {
        return lastScreened != null && leg >= 0 && leg < lastScreened.legAdmitted().length
                ? lastScreened.legAdmitted()[leg] : 0;
    }

    public boolean isLegAtCapacity(int leg) {
        return lastScreened != null && lastScreened.isAtCapacity(leg);
    }

    private static boolean[] newAllClosed() {
        boolean[] s = new boolean[9];
        java.util.Arrays.fill(s, true);
        return s;
    }

    public boolean isLegClosed(int leg) {
        return leg >= 0 && leg < legClosed.length && legClosed[leg];
    }

    public boolean isLegTripped(int leg) {
        return leg >= 0 && leg < legTripped.length && legTripped[leg];
    }

    /**
     * A leg carries power only when it is closed and not tripped.
     */
    public boolean isLegEnergised(int leg) {
        return isLegClosed(leg) && !isLegTripped(leg);
    }

    public FePriority legPriority(int leg) {
        return leg >= 0 && leg < legPriority.length ? legPriority[leg] : FePriority.DEFAULT;
    }

    private int[] legPriorityOrdinals() {
        int[] out = new int[9];
        for (int leg = 0; leg < 9; leg++) out[leg] = legPriority[leg].ordinal();
        return out;
    }

    public void setLegPriority(int leg, FePriority priority) {
        // A null priority is ignored, and nothing happens on the client.
        if (leg < 0 || leg >= legPriority.length || priority == null) return;
        if (level == null || level.isClientSide()) return;
        // Skips the save and client update when the priority is unchanged.
        if (legPriority[leg] == priority) return;
        legPriority[leg] = priority;
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    public void cycleLegPriority(int leg) {
        setLegPriority(leg, legPriority(leg).next());
    }

    public void setLegClosed(int leg, boolean closed) {
        if (leg < 0 || leg >= legClosed.length) return;
        if (level == null || level.isClientSide()) return;
        legClosed[leg] = closed;
        // Closing clears a trip; opening leaves the trip flag as it is, and the change is synced
        // even if the value was already set.
        if (closed) legTripped[leg] = false;
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    private boolean isUpstreamSurplus() {
        // With a tank capacity of 10000 and a fraction of 0.5, more than 5000 stored already
        // counts as surplus.
        if (branchTankCapacity > 0 && branchTankStored > Math.round(branchTankCapacity * restoreSocFraction())) {
            return true;
        }
        FeReserveReport report = reserveReport();
        // A present reserve report decides alone; the buffer, bank and survey checks below are
        // used only without one.
        if (report.isPresent()) {
            return report.sustainedDraw() > 0 || report.netRate() > 0;
        }
        return energy > Math.round(bufferCapacity() * restoreSocFraction())
                || rawBankCharging
                || (survey.hasReserve() && survey.reserveFill() > restoreSocFraction());
    }

    private FeLock lockOf(FeGridNode node) {
        // Checked in a fixed order: the attached consumer's lock, then the managed load's lock,
        // then an override at the device position; with no position the result is FeLock.NONE.
        if (node.attachedStorage() instanceof FeConsumer consumer) return consumer.lock();
        FeManagedLoad managed = managedLoadOf(node);
        if (managed != null) return managed.managedLock();
        BlockPos pos = devicePosOf(node);
        return pos == null ? FeLock.NONE : overrides.lock(pos.asLong());
    }

    /**
     * Uses the same lookup order as lockOf, with DEFAULT when there is no position.
     */
    private int priorityOrdinalOf(FeGridNode node) {
        if (node.attachedStorage() instanceof FeConsumer consumer) return consumer.priority().ordinal();
        FeManagedLoad managed = managedLoadOf(node);
        if (managed != null) return managed.managedPriority().ordinal();
        BlockPos pos = devicePosOf(node);
        return pos == null ? FePriority.DEFAULT.ordinal() : overrides.priority(pos.asLong()).ordinal();
    }

    @Nullable
    private FeManagedLoad managedLoadOf(FeGridNode node) {
        // Checks the node itself first, then the block entity attached to a grid member.
        if (node instanceof FeManagedLoad managed) return managed;
        return node instanceof FeGridMember gm && attachedBlockEntity(gm) instanceof FeManagedLoad be ? be : null;
    }

    // Flipping the sign bit gives a key that cannot collide with the node's own key.
    private static long splitKey(FeGridNode instrument) {
        // Applying the XOR twice gives back the original key.
        return instrument.nodeKey() ^ 0x8000000000000000L;
    }

    private int criticalDemandOf(FeGridNode node) {
        FeBoardPeer peer = boardPeerOf(node);
        // Returns 0 without a board peer, and a negative declared demand is clamped to 0.
        return peer == null ? 0 : Math.max(0, peer.declaredCriticalDemandFePerTick());
    }

    @Nullable
    private FeRatedLoad ratedLoadOf(FeGridNode node) {
        if (node instanceof FeRatedLoad rated) return rated;
        return node instanceof FeGridMember gm && attachedBlockEntity(gm) instanceof FeRatedLoad be ? be : null;
    }

    private FeLoadCost costOf(FeGridNode node) {
        return demandOf(node).cost();
    }

    private void noteParallelFeed(FeGridNode node, int leg, LegGrid grid) {
        // Records only nodes that feed in parallel, and only through grids without instruments,
        // since instrument paths are capped separately.
        if (!feedsInParallel(node) || !grid.instruments().isEmpty()) return;
        Integer home = legOfNode.get(node.nodeKey());
        // The node needs a known home leg, and feeding back into that same leg is not a parallel
        // feed.
        if (home == null || home == leg) return;
        List<ParallelFeed> feeds = parallelFeeds.computeIfAbsent(node.nodeKey(), k -> new ArrayList<>(1));
        // Each leg is recorded at most once per node.
        for (ParallelFeed feed : feeds) if (feed.leg() == leg) return;
        feeds.add(new ParallelFeed(leg, node));
        noteStationLeg(node, leg, grid);
    }

    private void noteStationLeg(FeGridNode node, int leg, LegGrid grid) {
        // Only station nodes are tracked, and putIfAbsent keeps the first network noted for each
        // leg.
        if (stationOf(node) == null) return;
        stationLegNetworks.computeIfAbsent(node.nodeKey(), k -> new java.util.HashMap<>(2))
                .putIfAbsent(leg, grid.network());
    }

    /**
     * Advanced once per serveActiveAuto call so the leg walk in runRound starts one leg later each
     * time; Math.floorMod keeps the index in range even after the int wraps negative.
     */
    private int legCursor;

// FE buffer
    /**
     * Per-node reasons from the last solve, keyed by node key; reasonFor reads them only in AUTO
     * mode and falls back to RUNNING for missing keys. The initial Map.of() is immutable, so this
     * map must be replaced, not mutated.
     */
    private Map<Long, PduReason> lastReasons = Map.of();

    private int lastDealSupply;

    private float smoothDemand = -1.0F;

    private float smoothScreenedDemand = -1.0F;

    /** Sends every attached station its per-stud feed for this tick. */
    private void talkToStations(List<FeGridNode> nodes) {
        // Nothing to send without attached station networks or a level.
        if (stationLegNetworks.isEmpty() || level == null) {
            return;
        }
        long gameTime = level.getGameTime();
        // The screened plan is used only in AUTO mode; otherwise each station's feed is worked out
        // from spare leg capacity.
        boolean useScreened = mode == PduMode.AUTO && lastScreened != null;
        // Built lazily at most once per call and shared by every station that has no screened fit.
        int[] otherLegDemand = null;
        for (FeGridNode node : nodes) {
            long nodeKey = node.nodeKey();
            Map<Integer, FeWireNetwork> legNetworks = stationLegNetworks.get(nodeKey);
            FeStationLoad station = stationOf(node);
            if (legNetworks == null || station == null) {
                continue;
            }
            int[] studLegs = stationStudLegs(station, legNetworks);
            int[] liveLegs = liveLegsOf(legNetworks.keySet());
            PduLegPlan.StationFit fit = useScreened ? lastScreened.stations().get(nodeKey) : null;
            int carried;
            int demand;
            int[] shares;
            PduReason reason;
            if (fit != null) {
                carried = fit.carried();
                demand = fit.demand();
                // A screened fit with no share entry gets an all-zero nine-leg array, so its studs
                // receive nothing.
                shares = lastScreened.shares().getOrDefault(nodeKey, new int[9]);
                reason = lastReasons.getOrDefault(nodeKey, PduReason.RUNNING);
            } else {
                if (otherLegDemand == null) {
                    // steady demand per leg of every load that is not a station and not locked off
                    otherLegDemand = new int[9];
                    for (FeGridNode other : nodes) {
                        if (stationOf(other) == null && lockOf(other) != FeLock.FORCE_OFF) {
                            int leg = legOf(other);
                            // Legs outside 0 to 8 are left out of the per-leg totals.
                            if (leg >= 0 && leg < 9) {
                                otherLegDemand[leg] = FeRates.plus(otherLegDemand[leg], Math.max(0, steadyDemandOf(other)));
                            }
                        }
                    }
                }
                // Spare per live leg is its ceiling minus the other loads on it, floored at zero.
                // For example, ceiling 1000 on legs 2 and 5 with 300 of other demand on leg 2
                // gives spare 700 and 1000, so carried is 1700.
                int[] legSpare = new int[9];
                long spareTotal = 0L;
                for (int leg : liveLegs) {
                    legSpare[leg] = Math.max(0, legCeiling(leg) - otherLegDemand[leg]);
                    spareTotal += (long) legSpare[leg];
                }
                // The total is summed as a long and clamped, so many large ceilings cannot
                // overflow carried.
                carried = (int) Math.min(Integer.MAX_VALUE, spareTotal);
                demand = Math.max(0, steadyDemandOf(node));
                shares = PduLegPlan.split(demand, liveLegs, legSpare);
                // No energised leg means the breaker is open; spare below the station's steady
                // demand means the wire is short.
                reason = liveLegs.length == 0 ? PduReason.BREAKER_OPEN
                        : carried < demand ? PduReason.WIRE_SHORT : PduReason.RUNNING;
            }
            // A forced-off lock overrides both paths, zeroing every share whether or not a
            // screened fit exists.
            if (lockOf(node) == FeLock.FORCE_OFF) {
                shares = new int[9];
                reason = PduReason.LOCKED_OFF;
            }
            // Each stud gets the share of its own leg, or 0 if unwired. The second stud gets 0
            // when it sits on the same leg as the first, so one share is not sent twice; the last
            // argument is the current game time plus 10.
            station.acceptBoardFeed(new FeStationFeed(worldPosition.asLong(), studLegs[0], studLegs[1],
                    studLegs[0] >= 0 && isLegEnergised(studLegs[0]), studLegs[1] >= 0 && isLegEnergised(studLegs[1]),
                    studLegs[0] >= 0 && studLegs[0] < shares.length ? shares[studLegs[0]] : 0,
                    studLegs[1] >= 0 && studLegs[1] < shares.length && studLegs[1] != studLegs[0] ? shares[studLegs[1]] : 0,
                    carried, demand, reason, linkedShortInTicks(), linkedReserveRate(), gameTime + 10L));
        }
    }

    /** The leg each of the station's two studs is wired to, or -1. */
    private int[] stationStudLegs(FeStationLoad station, Map<Integer, FeWireNetwork> legNetworks) {
        // -1 marks a stud that matched no leg.
        int[] legs = {-1, -1};
        Set<Integer> taken = new HashSet<>(2);
        for (int stud = 0; stud < 2; stud++) {
            BlockPos farEnd = station.studFarEnd(stud);
            // Studs with no far end, studs ending at this panel, and studs ending in unloaded
            // chunks are left for the second pass or stay unwired.
            if (farEnd != null && !farEnd.equals(worldPosition) && level.isLoaded(farEnd)) {
                FeWireNetwork network = FeWireNetwork.liveNetworkOf(level.getBlockEntity(farEnd));
                if (network != null) {
                    // Iterating a TreeMap tries the lowest leg number first, and the taken set
                    // stops both studs from claiming the same leg.
                    for (Map.Entry<Integer, FeWireNetwork> entry : new TreeMap<>(legNetworks).entrySet()) {
                        if (entry.getValue() == network && !taken.contains(entry.getKey())) {
                            legs[stud] = entry.getKey();
                            taken.add(entry.getKey());
                            break;
                        }
                    }
                }
            }
        }
        // studs wired straight to this panel take the lowest free leg
        for (int stud = 0; stud < 2; stud++) {
            // Runs after all network matches, so studs wired straight to this panel only get legs
            // the matched studs left. For example, with legs {1,3} and stud 0 matched to 3, a
            // directly wired stud 1 gets leg 1.
            if (legs[stud] < 0 && worldPosition.equals(station.studFarEnd(stud))) {
                for (int leg : new TreeSet<>(legNetworks.keySet())) {
                    if (!taken.contains(leg)) {
                        legs[stud] = leg;
                        taken.add(leg);
                        break;
                    }
                }
            }
        }
        return legs;
    }

    /**
     * Returns the energised legs in ascending order, which is the order PduLegPlan.split receives
     * them in.
     */
    private int[] liveLegsOf(Set<Integer> legs) {
        return legs.stream().filter(this::isLegEnergised).sorted().mapToInt(Integer::intValue).toArray();
    }

    @Nullable
    private FeStationLoad stationOf(FeGridNode node) {
        if (node instanceof FeStationLoad station) {
            return station;
        }
        return node instanceof FeGridMember member && attachedBlockEntity(member) instanceof FeStationLoad attached ? attached
                : null;
    }

    /**
     * Uses the same two-step lookup as stationOf: the node itself, then its attached block entity.
     */
    private boolean feedsInParallel(FeGridNode node) {
        if (node instanceof FeWireTerminal terminal) {
            return terminal.feedsInParallel();
        }
        return node instanceof FeGridMember member && attachedBlockEntity(member) instanceof FeWireTerminal attached
                && attached.feedsInParallel();
    }

    /**
     * Returns the legs in the node's feed-list order, or an empty array when it has no parallel
     * feeds.
     */
    private int[] alsoLegsOf(FeGridNode node) {
        List<ParallelFeed> feeds = parallelFeeds.get(node.nodeKey());
        if (feeds != null && !feeds.isEmpty()) {
            int[] legs = new int[feeds.size()];
            for (int index = 0; index < legs.length; index++) {
                legs[index] = feeds.get(index).leg();
            }
            return legs;
        }
        return new int[0];
    }

    /** Serves parallel feeds of the given priority (any if negative) out of the budget; returns FE delivered. */
    private int serveParallelFeeds(int priorityOrdinal, @Nullable Map<Long, Integer> nodeCaps, int budget) {
        // No feeds or no budget means nothing is delivered and no flow is recorded.
        if (parallelFeeds.isEmpty() || budget <= 0) {
            return 0;
        }
        int delivered = 0;
        for (Map.Entry<Long, List<ParallelFeed>> entry : parallelFeeds.entrySet()) {
            long nodeKey = entry.getKey();
            // With no cap map every node is unlimited; with one, nodes missing from it are skipped
            // entirely.
            Integer cap = nodeCaps == null ? Integer.valueOf(Integer.MAX_VALUE) : nodeCaps.get(nodeKey);
            if (cap == null) {
                continue;
            }
            for (ParallelFeed feed : entry.getValue()) {
                if (budget - delivered <= 0) {
                    return delivered;
                }
                // A feed of another priority ends this node's list, not just this feed.
                if (priorityOrdinal >= 0 && priorityOrdinalOf(feed.node()) != priorityOrdinal) {
                    break;
                }
                if (!isLegEnergised(feed.leg())) {
                    continue;
                }
                // Node room is the cap minus flow already recorded for the node this tick.
                int nodeRoom = cap >= Integer.MAX_VALUE ? Integer.MAX_VALUE
                        : cap - branchFlowByNode.getOrDefault(nodeKey, 0);
                if (nodeRoom <= 0) {
                    break;
                }
                int[] shares = nodeCaps == null ? null : lastStationShares.get(nodeKey);
                // The amount is the smallest of node room, leg share, leg room and budget left.
                // For example, room 500, share 200, leg room 300 and 1000 left gives 200.
                int amount = Math.min(Math.min(Math.min(nodeRoom,
                        shares != null && feed.leg() < shares.length ? shares[feed.leg()] : Integer.MAX_VALUE),
                        legRoom(legOutflow, feed.leg())), budget - delivered);
                if (amount <= 0) {
                    continue;
                }
                // Only the amount actually sent is charged to the leg and counted as delivered.
                int sent = FeGridSolver.deliver(List.of(feed.node()), amount, 0, branchFlowByNode, null);
                if (sent > 0) {
                    spendLeg(legOutflow, feed.leg(), sent);
                    delivered += sent;
                }
            }
        }
        return delivered;
    }

    /**
     * True when any of the node's parallel feeds sits on an energised leg that still has room.
     */
    private boolean parallelRoom(FeGridNode node) {
        List<ParallelFeed> feeds = parallelFeeds.get(node.nodeKey());
        if (feeds == null) {
            return false;
        }
        for (ParallelFeed feed : feeds) {
            if (isLegEnergised(feed.leg()) && legRoom(legOutflow, feed.leg()) > 0) {
                return true;
            }
        }
        return false;
    }

    private FeDeviceDemand demandOf(FeGridNode node) {
        FeDeviceDemand demand = demandByNode.get(node.nodeKey());
        return demand != null ? demand : profileOf(node);
    }

    private int steadyDemandOf(FeGridNode node) {
        return demandOf(node).steady();
    }

    /**
     * A node counts as servable when its own leg or a parallel feed has room, its caps allow flow,
     * and neither its key nor its split key is blocked by the screened plan.
     */
    private int burstReliefOf(List<FeGridNode> nodes) {
        BurstRelief relief = new BurstRelief();
        Map<Long, ?> blocked = mode == PduMode.AUTO && lastScreened != null ? lastScreened.blocked() : Map.of();
        for (FeGridNode node : nodes) {
            int leg = legOf(node);
            List<Long> caps = capsOfNode.get(node.nodeKey());
            boolean servable = (isLegEnergised(leg) && legRoom(legOutflow, leg) > 0 || parallelRoom(node))
                    && (caps == null || caps.isEmpty() || capRoom(caps) > 0) && !blocked.containsKey(node.nodeKey())
                    && !blocked.containsKey(splitKey(node));
            relief.add(steadyDemandOf(node), branchFlowByNode.getOrDefault(node.nodeKey(), 0).intValue(),
                    isBurstSource(node), servable);
        }
        return relief.total();
    }

    private boolean isBurstSource(FeGridNode node) {
        return node instanceof FeGridMember member && attachedBlockEntity(member) instanceof FeBurstSource;
    }

    /** Builds a demand profile from whatever the device reports, best source first. */
    private FeDeviceDemand profileOf(FeGridNode node) {
        // Sources are tried in order: a rated load, an FeConsumer storage, the compat helpers,
        // learned steady draw, then a simulated receive.
        IEnergyStorage storage = node.attachedStorage();
        if (storage == null) {
            return FeDeviceDemand.NONE;
        }
        // Negative stored or capacity values reported by a device are clamped to zero.
        int stored = Math.max(0, storage.getEnergyStored());
        int capacity = Math.max(0, storage.getMaxEnergyStored());
        int fillTicks = fillTicks();
        FeRatedLoad rated = ratedLoadOf(node);
        if (rated != null) {
            return FeDeviceDemand.rated(rated.ratedDrawFePerTick(), rated.measuredDrawFePerTick(), stored, capacity, fillTicks);
        }
        if (storage instanceof FeConsumer consumer) {
            return FeDeviceDemand.consumer(consumer.measuredDrainFePerTick(), consumer.settings().activeDrain(),
                    consumer.isPowered(), stored, capacity, fillTicks);
        }
        if (node instanceof FeGridMember member) {
            BlockEntity entity = attachedBlockEntity(member);
            int consumption = CreateAdditionCompatHelper.consumptionFePerTick(entity);
            // A negative result means the first helper had no figure, so the second is asked; if
            // both are negative the learned model is tried.
            if (consumption < 0) {
                consumption = NewAgeCompatHelper.consumptionFePerTick(entity);
            }
            if (consumption >= 0) {
                return FeDeviceDemand.rated(consumption, consumption, stored, capacity, fillTicks);
            }
        }
        int learned = loadModel.steady(node.nodeKey());
        if (learned >= 0) {
            return FeDeviceDemand.learned(learned, node.transferRate(), stored, capacity, fillTicks);
        }
        // receiveEnergy with simulate set to true asks how much the storage would accept at the
        // node's transfer rate without moving any energy.
        return FeDeviceDemand.opaque(storage.receiveEnergy(node.transferRate(), true), stored, capacity, fillTicks);
    }

    private int rowDrawOf(FeGridNode node) {
        FeDeviceDemand demand = demandOf(node);
        // Metered positive reported draw is preferred; otherwise the flow recorded for the node
        // this tick stands in.
        if (demand.metered() && demand.reportedDraw() > 0) {
            return demand.reportedDraw();
        }
        return Math.max(0, branchFlowByNode.getOrDefault(node.nodeKey(), 0).intValue());
    }

    private void setShedFlag(FeGridNode node, boolean shed) {
        // A consumer storage takes precedence; nodes with neither a consumer nor a managed load
        // are left unchanged.
        if (node.attachedStorage() instanceof FeConsumer consumer) {
            consumer.setLoadShed(shed);
            return;
        }
        FeManagedLoad managed = managedLoadOf(node);
        if (managed != null) {
            managed.setManagedShed(shed);
        }
    }

    /** Serves all nodes leg by leg; with criticalFirst, critical loads get a round of their own first. */
    private FeGridSolver.BranchResult serveAcrossLegs(List<FeGridNode> nodes, boolean criticalFirst) {
        List<List<FeGridNode>> byLeg = new ArrayList<>();
        for (int leg = 0; leg < 9; leg++) {
            byLeg.add(new ArrayList<>());
        }
        for (FeGridNode node : nodes) {
            // legOf must return 0 to 8 here, or byLeg.get throws.
            byLeg.get(legOf(node)).add(node);
        }
        for (int leg = 0; leg < byLeg.size(); leg++) {
            // Loads on dead legs are flagged as shed; this loop only ever sets the flag and never
            // clears it.
            if (!isLegEnergised(leg)) {
                for (FeGridNode node : byLeg.get(leg)) {
                    setShedFlag(node, true);
                }
            }
        }
        int cursor = legCursor++;
        Map<Long, Integer> boardCaps = branchBoards.isEmpty() ? null : new HashMap<>(branchBoards.size() * 2);
        // Without criticalFirst, every load shares one round, and parallel feeds of any priority
        // then take what it left.
        if (!criticalFirst) {
            List<FeGridNode> boards = gateBoardsToSpare(byLeg, boardCaps, cursor, true);
            Map<Long, Integer> boardFlowBefore = boardFlowSnapshot(boards);
            FeGridSolver.BranchResult result = runRound(byLeg, energy, cursor, boardCaps, false, legPriorityOrdinals());
            bookBoardExport(boards, boardFlowBefore, true);
            int parallel = serveParallelFeeds(-1, null, Math.max(0, energy - result.delivered()));
            return new FeGridSolver.BranchResult(result.delivered() + parallel, result.served(),
                    result.shed());
        }
        List<List<FeGridNode>> critical = new ArrayList<>();
        List<List<FeGridNode>> rest = new ArrayList<>();
        for (int leg = 0; leg < 9; leg++) {
            critical.add(new ArrayList<>());
            rest.add(new ArrayList<>());
        }
        for (int leg = 0; leg < byLeg.size(); leg++) {
            for (FeGridNode node : byLeg.get(leg)) {
                (priorityOrdinalOf(node) == FePriority.CRITICAL.ordinal() ? critical : rest).get(leg).add(node);
            }
        }
        int[] legPriorities = legPriorityOrdinals();
        // The critical round runs without board caps and gets the whole budget first.
        FeGridSolver.BranchResult criticalResult = runRound(critical, energy, cursor, null, true, legPriorities);
        int criticalParallel = serveParallelFeeds(FePriority.CRITICAL.ordinal(), null,
                Math.max(0, energy - criticalResult.delivered()));
        List<FeGridNode> boards = gateBoardsToSpare(rest, boardCaps, cursor, true);
        Map<Long, Integer> boardFlowBefore = boardFlowSnapshot(boards);
        // The rest round gets only what the critical round and the critical parallel feeds left
        // over.
        FeGridSolver.BranchResult restResult = runRound(rest,
                Math.max(0, energy - criticalResult.delivered() - criticalParallel), cursor, boardCaps, true, legPriorities);
        bookBoardExport(boards, boardFlowBefore, true);
        int restParallel = 0;
        // Non-critical priorities are served in ordinal order, and each one's budget shrinks by
        // what earlier ones took. For example, energy 1000 with 300 critical and 500 rest leaves
        // at most 200 for them all.
        for (int priority = 0; priority < FePriority.values().length; priority++) {
            if (priority != FePriority.CRITICAL.ordinal()) {
                restParallel += serveParallelFeeds(priority, null,
                        Math.max(0, energy - criticalResult.delivered() - criticalParallel - restResult.delivered() - restParallel));
            }
        }
        // Parallel deliveries add to the delivered total but not to the served or shed counts.
        return new FeGridSolver.BranchResult(criticalResult.delivered() + criticalParallel + restResult.delivered() + restParallel,
                criticalResult.served() + restResult.served(), criticalResult.shed() + restResult.shed());
    }

    /** Keeps generation telemetry fresh and clears demand telemetry while nothing is served. */
    private void idleTelemetry() {
        // Upstream is read on the first call and again once the read interval has passed.
        if (lastSupplyReadTick == -4611686018427387904L
                || level.getGameTime() - lastSupplyReadTick >= supplyReadIntervalTicks()) {
            lastSupplyReadTick = level.getGameTime();
            readUpstream();
        }
        int generation = measuredGeneration();
        // Blends 10% of each new sample into the average. For example, an average of 100 and a
        // reading of 200 gives 110.
        smoothGen = smoothGen < 0.0F ? generation : smoothGen + (generation - smoothGen) * 0.1F;
        lastGeneration = Math.max(0, Math.round(smoothGen));
        lastCeiling = branchThroughputCeiling();
        lastSurplus = isUpstreamSurplus();
        lastThroughputLimited = false;
        // Demand averages go back to -1 so that serving restarts them from a fresh sample.
        smoothDemand = -1.0F;
        lastDemand = 0;
        smoothScreenedDemand = -1.0F;
        lastScreenedDemand = 0;
        lastScreenedShed = 0;
        lastServedDemand = 0;
        lastDealSupply = 0;
        lastBoardDemand = 0;
        lastBudget = 0;
        lastEnduranceTicks = Integer.MAX_VALUE;
        lastReasons = Map.of();
    }

    private List<FeGridNode> gateBoardsToSpare(List<List<FeGridNode>> byLeg, @Nullable Map<Long, Integer> caps, int cursor) {
        // Leaves critical demand off the caps; serveAcrossLegs itself always uses the
        // four-argument form with it added.
        return gateBoardsToSpare(byLeg, caps, cursor, false);
    }

    /** Collects the board nodes and caps each to its share of the export room. */
    private List<FeGridNode> gateBoardsToSpare(List<List<FeGridNode>> byLeg, @Nullable Map<Long, Integer> caps, int cursor,
            boolean addCritical) {
        if (branchBoards.isEmpty()) {
            return List.of();
        }
        List<FeGridNode> boards = new ArrayList<>(2);
        for (List<FeGridNode> legNodes : byLeg) {
            for (FeGridNode node : legNodes) {
                if (isBoardNode(node)) {
                    boards.add(node);
                }
            }
        }
        // Without a cap map the boards are returned uncapped.
        if (!boards.isEmpty() && caps != null) {
            int room = exportRoom();
            // Unlimited export room means no caps are written.
            if (room >= Integer.MAX_VALUE) {
                return boards;
            }
            int[] wants = new int[boards.size()];
            for (int index = 0; index < boards.size(); index++) {
                FeGridNode node = boards.get(index);
                // Each board wants its transfer rate, limited by any cap it already has.
                wants[index] = Math.min(node.transferRate(),
                        caps.getOrDefault(node.nodeKey(), Integer.MAX_VALUE).intValue());
            }
            int[] granted = PduLegShare.split(wants, room, cursor);
            for (int index = 0; index < boards.size(); index++) {
                FeGridNode node = boards.get(index);
                long nodeKey = node.nodeKey();
                // Critical demand is added on top of the granted share, and the result never
                // raises an existing cap. For example, granted 400, critical 100 and an existing
                // cap of 450 give 450.
                int critical = addCritical ? criticalDemandOf(node) : 0;
                caps.put(nodeKey,
                        Math.min(caps.getOrDefault(nodeKey, Integer.MAX_VALUE).intValue(),
                        FeRates.plus(Math.max(0, granted[index]), critical)));
            }
            return boards;
        }
        return boards;
    }

    /**
     * Records each board's flow before a round so bookBoardExport can take the difference
     * afterward.
     */
    private Map<Long, Integer> boardFlowSnapshot(List<FeGridNode> boards) {
        if (boards.isEmpty()) {
            return Map.of();
        }
        Map<Long, Integer> snapshot = new HashMap<>(boards.size() * 2);
        for (FeGridNode node : boards) {
            snapshot.put(node.nodeKey(), branchFlowByNode.getOrDefault(node.nodeKey(), 0));
        }
        return snapshot;
    }

    /**
     * Books the full flow sent to each board, with no critical demand subtracted.
     */
    private int bookBoardExport(List<FeGridNode> boards, Map<Long, Integer> flowBefore) {
        return bookBoardExport(boards, flowBefore, false);
    }

    /** Books the flow that went to boards since the snapshot as export; returns the amount booked. */
    private int bookBoardExport(List<FeGridNode> boards, Map<Long, Integer> flowBefore, boolean excludeCritical) {
        if (boards.isEmpty()) {
            return 0;
        }
        int exported = 0;
        for (FeGridNode node : boards) {
            int sent = Math.max(0,
                    branchFlowByNode.getOrDefault(node.nodeKey(), 0).intValue()
                    - flowBefore.getOrDefault(node.nodeKey(), 0).intValue());
            // Drops to zero when flow fell, and with excludeCritical subtracts the board's
            // critical demand. For example, a flow of 200 before and 700 after with 100 critical
            // books 400.
            exported += excludeCritical ? Math.max(0, sent - criticalDemandOf(node)) : sent;
        }
        // Only a positive total is spent from export room and added to the board feed accumulator.
        if (exported > 0) {
            spendExport(exported);
            boardFeedAccumulator += exported;
        }
        return exported;
    }

    private static final float DEMAND_SMOOTHING = 0.1f;

    /**
     * Number of consecutive at-capacity calls after which an energised leg trips; its counter
     * saturates here and resets to zero on tripping.
     */
    private static final int TRIP_STRIKES = 60;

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
            FeGridSolver.BranchResult legResult = serveLegLoads(nodes, l, grant, mixLineages, caps);
            pulled += legResult.delivered();
            served += legResult.served();
            shed += legResult.shed();
            spendLeg(legOutflow, l, legResult.delivered());
            spend = Math.max(0, spend - legResult.delivered());
            // A leg that uses its whole grant passes zero credit on.
            credit = Math.max(0, grant - legResult.delivered());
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

    /**
     * Holds two int arrays; record equality and hashCode compare the arrays by reference, not by
     * content.
     */
    public record TierRollCall(int[] total, int[] served) {}

    /**
     * Offers at most budget FE to the nodes on the legs, starting at leg startLeg and returning
     * the total delivered. Flow is booked into branchFlowByNode, legOutflow and the cap and board
     * accounts as it goes. Returns 0 at once for a non-positive budget, while upstream holds
     * charging, or when nothing is above the floor.
     */
    private int fillBuffers(List<List<FeGridNode>> legs, int budget, int reserve, int startLeg) {
        if (budget <= 0)
            return 0;
        if (upstreamHoldsCharging())
            return 0;
        int bufCap = bufferCapacity();
        // Keep the buffer above the restore fraction or the reserve floor, whichever is higher.
        float floorFrac = Math.max(restoreSocFraction(), reserveFloorPct() / 100f);
        // Example: bufCap 10000, restore fraction 0.2 and reserve floor 30% give floorFrac 0.3, so
        // the floor is 3000.
        int reserveFloor = Math.round(bufCap * floorFrac);
        // Continuing the example with energy 8000, reserve 1000 and budget 5000: take = min(5000,
        // 8000 - 1000 - 3000) = 4000. A negative reserve counts as zero.
        int take = Math.min(budget, energy - Math.max(0, reserve) - reserveFloor);
        if (take <= 0)
            return 0;
        // One pass per leg, round-robin from startLeg.
        Map<Long, Integer> want = new HashMap<>();
        // Returns the same list when there are no parallel feeds, or a copy with the feed nodes
        // appended to their legs.
        List<List<FeGridNode>> fillLegs = withParallelFeeds(legs);
        int delivered = 0;
        // Only tracked when parallel feeds exist, so a node reached on two legs is not filled
        // twice; null skips the per-span snapshots below.
        Map<Long, Integer> parallelFlow = parallelFeeds.isEmpty() ? null : new HashMap<>(2);
        for (int i = 0; i < fillLegs.size() && take > 0; i++) {
            // Example: with 3 legs and startLeg 2 the order is 2, 0, 1; floorMod also keeps a
            // negative or oversized startLeg in range.
            int legIndex = Math.floorMod(startLeg + i, fillLegs.size());
            List<FeGridNode> leg = fillLegs.get(legIndex);
            if (leg.isEmpty() || !isLegEnergised(legIndex))
                continue;
            // Nodes with room left, minus what they already got as parallel feeds this pass.
            List<FeGridNode> kept = new ArrayList<>(leg.size());
            // Reused across legs and cleared so each leg's solve sees only this leg's wants.
            want.clear();
            for (FeGridNode n : leg) {
                // Room left is the node's fill demand minus what it already took as a parallel
                // feed this pass: fill 500 with 200 already booked gives 300; zero or less drops
                // the node from this leg.
                int empty = demandOf(n).fill()
                        - (parallelFlow == null ? 0 : parallelFlow.getOrDefault(n.nodeKey(), 0));
                if (empty <= 0)
                    continue;
                want.put(n.nodeKey(), empty);
                kept.add(n);
            }
            if (kept.isEmpty())
                continue;
            // Board gating sees this leg's kept nodes as a single list. The board flow is
            // snapshotted before any delivery so bookBoardExport can book the difference once all
            // of the leg's spans are served.
            List<FeGridNode> boards = gateBoardsToSpare(List.of(kept), want, startLeg);
            Map<Long, Integer> boardsBefore = boardFlowSnapshot(boards);
            // Emptiest first.
            kept.sort(Comparator.comparingDouble(
                    (FeGridNode n) -> demandOf(n).fillFraction()));
            // The leg's share is bounded by both the pass's remaining take and the leg's own room
            // after earlier outflow.
            int legBudget = Math.min(take, legRoom(legOutflow, legIndex));
            if (legBudget <= 0)
                continue;
            // Each cap group is limited by its own room as well as the leg's.
            for (List<FeGridNode> span : byCapGroup(kept)) {
                if (legBudget <= 0)
                    break;
                // The whole span's room is read from its first node.
                int spanRoom = capRoomOf(span.get(0));
                if (spanRoom <= 0) {
                    // Closed group: still booked with zero delivery.
                    spendCapOf(span.get(0), 0, 0, legBudget);
                    continue;
                }
                // Example: legBudget 800 and spanRoom 300 give grid 300; any of the 800 left over
                // goes to the next group.
                int grid = Math.min(legBudget, spanRoom);
                // Snapshot of each span node's booked flow, so its growth from deliver can be
                // credited to parallelFlow.
                Map<Long, Integer> spanBefore = parallelFlow == null ? null : flowOf(span);
                // Returns the amount delivered to the span, limited to grid and to each node's
                // entry in want; the per-node growth is read back from branchFlowByNode below.
                int got = FeGridSolver.deliver(span, grid, 0, branchFlowByNode, want);
                if (spanBefore != null) {
                    for (FeGridNode node : span) {
                        // Example: a node booked at 100 before and 250 after gets 150 added to its
                        // parallel flow, which lowers its room on later legs.
                        int added = branchFlowByNode.getOrDefault(node.nodeKey(), 0)
                                - spanBefore.getOrDefault(node.nodeKey(), 0);
                        if (added > 0)
                            parallelFlow.merge(node.nodeKey(), added, Integer::sum);
                    }
                }
                // Called even when nothing was delivered, with the granted amount and the leg's
                // remaining budget.
                spendCapOf(span.get(0), got, grid, legBudget);
                if (got <= 0)
                    continue;
                // Leg outflow, the pass total, the remaining take and the leg budget all move by
                // the same amount, so take never exceeds the floor computed above.
                spendLeg(legOutflow, legIndex, got);
                delivered += got;
                take -= got;
                legBudget -= got;
            }
            bookBoardExport(boards, boardsBefore);
        }
        return delivered;
    }

    /** The legs with each present node's parallel feeds appended to their legs. */
    private List<List<FeGridNode>> withParallelFeeds(List<List<FeGridNode>> legs) {
        if (parallelFeeds.isEmpty())
            return legs;
        // Node keys present on any leg; a node's parallel feeds are added only when that node
        // itself is on a leg.
        Set<Long> trunks = new HashSet<>();
        for (List<FeGridNode> leg : legs)
            for (FeGridNode n : leg)
                trunks.add(n.nodeKey());
        List<List<FeGridNode>> out = new ArrayList<>(legs.size());
        // Copies each leg so appending feed nodes never changes the caller's lists.
        for (List<FeGridNode> leg : legs)
            out.add(new ArrayList<>(leg));
        for (Map.Entry<Long, List<ParallelFeed>> e : parallelFeeds.entrySet()) {
            if (!trunks.contains(e.getKey()))
                continue;
            for (ParallelFeed feed : e.getValue()) {
                // Feeds naming a leg outside the leg list are ignored.
                if (feed.leg() >= 0 && feed.leg() < out.size())
                    out.get(feed.leg()).add(feed.node());
            }
        }
        return out;
    }

    /** Snapshot of the current booked flow of each node in a span. */
    private Map<Long, Integer> flowOf(List<FeGridNode> span) {
        // Records 0 for nodes with no flow booked yet, so the later subtraction counts their whole
        // booked flow.
        Map<Long, Integer> flow = new HashMap<>(span.size() * 2);
        for (FeGridNode n : span)
            flow.put(n.nodeKey(), branchFlowByNode.getOrDefault(n.nodeKey(), 0));
        return flow;
    }

    /** Nodes grouped by cap group, ungrouped nodes last; one group of all nodes when none is tagged. */
    private List<List<FeGridNode>> byCapGroup(List<FeGridNode> kept) {
        // With no cap tags at all, every node forms a single span.
        if (capsOfNode.isEmpty())
            return List.of(kept);
        // Keyed by the cap list itself, so nodes whose lists are equal by List.equals share a
        // span; LinkedHashMap keeps first-seen order, which follows the emptiest-first sort.
        Map<List<Long>, List<FeGridNode>> groups = new LinkedHashMap<>();
        List<FeGridNode> free = new ArrayList<>(kept.size());
        for (FeGridNode n : kept) {
            List<Long> caps = capsOfNode.get(n.nodeKey());
            if (caps == null || caps.isEmpty())
                free.add(n);
            else
                groups.computeIfAbsent(caps, k -> new ArrayList<>()).add(n);
        }
        // All nodes untagged: one span, the same as when no tags exist.
        if (groups.isEmpty())
            return List.of(kept);
        List<List<FeGridNode>> out = new ArrayList<>(groups.size() + 1);
        out.addAll(groups.values());
        // Untagged nodes form one last span, served only from what the grouped spans leave.
        if (!free.isEmpty())
            out.add(free);
        return out;
    }

    public BranchWiring wiring() {
        return wiring;
    }

    /** One branch row: a device on this PDU's branches. */
    public record BranchDevice(BlockPos pos, String name, int id, int leg,
            FePriority priority, int draw, boolean shed, FeLock lock, PduReason reason, boolean lighting,
            PduDeviceKind kind, int stored, int capacity, int cost) {
        /**
         * Short form: a MACHINE row with nothing stored, no capacity, and cost equal to draw.
         */
        public BranchDevice(BlockPos pos, String name, int id, int leg,
                FePriority priority, int draw, boolean shed, FeLock lock, PduReason reason, boolean lighting) {
            this(pos, name, id, leg, priority, draw, shed, lock, reason, lighting,
                    PduDeviceKind.MACHINE, 0, 0, draw);
        }
        /** Cost defaults to the draw. */
        public BranchDevice(BlockPos pos, String name, int id, int leg,
                FePriority priority, int draw, boolean shed, FeLock lock, PduReason reason, boolean lighting,
                PduDeviceKind kind, int stored, int capacity) {
            this(pos, name, id, leg, priority, draw, shed, lock, reason, lighting, kind, stored, capacity, draw);
        }
        /**
         * Canonical constructor: a null kind becomes MACHINE, and negative stored, capacity and
         * cost are clamped to zero.
         */
        public BranchDevice(BlockPos pos, String name, int id, int leg,
                FePriority priority, int draw, boolean shed, FeLock lock, PduReason reason, boolean lighting,
                PduDeviceKind kind, int stored, int capacity, int cost) {
            this.pos = pos;
            this.name = name;
            this.id = id;
            this.leg = leg;
            this.priority = priority;
            this.draw = draw;
            this.shed = shed;
            this.lock = lock;
            this.reason = reason;
            this.lighting = lighting;
            this.kind = kind == null ? PduDeviceKind.MACHINE : kind;
            this.stored = Math.max(0, stored);
            this.capacity = Math.max(0, capacity);
            this.cost = Math.max(0, cost);
        }
        /**
         * A non-positive id is passed to PduDeviceIds.label as the flag of the third argument.
         */
        public String label() { return PduDeviceIds.label(name, id, id <= 0); }
        public boolean isStorage() { return kind == PduDeviceKind.STORAGE; }
        /** Shed, locked off, or behind an open breaker. */
        public boolean isDark() { return shed || reason == PduReason.LOCKED_OFF || reason == PduReason.BREAKER_OPEN; }
        /** Storage fill as a 0..1 fraction. */
        public float fill() { return capacity <= 0 ? 0f : Math.min(1f, (float) stored / (float) capacity); }
    }

    /** The panel's branch roster. */
    public List<BranchDevice> roster() { return roster; }

    public PduMode mode() { return mode; }

    /** Set the mode (null means MANUAL), mark dirty and sync the client. */
    public void setMode(PduMode m) {
        // A null argument is stored as MANUAL, so mode stays non-null through this setter.
        this.mode = m == null ? PduMode.MANUAL : m;
        setChanged();
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /** Switch to the next mode. */
    public void cycleMode() {
        setMode(mode.next());
    }

    /**
     * Priority and lock of one device. settingsAt returns one for a position or null, and
     * deviceTierByte falls back to FePriority.DEFAULT when it gets null.
     */
    private interface DeviceSettings {
        FePriority priority();

        void setPriority(FePriority priority);

        FeLock lock();

        void setLock(FeLock lock);
    }

    /**
     * The settings view for the device at {@code pos}, or {@code null} if none:
     * a native consumer's own settings, a managed load's settings, or this
     * panel's overrides for devices it owns.
     */
    @Nullable
    private DeviceSettings settingsAt(BlockPos pos) {
        if (level == null) return null;
        BlockEntity be = level.getBlockEntity(pos);
        // A native consumer is checked first, so its own settings win over a managed-load
        // interface or a panel override at the same position.
        if (be instanceof IFeConsumer c) {
            FeConsumer s = c.feConsumer();
            return new DeviceSettings() {
                @Override public FePriority priority() { return s.priority(); }
                @Override public void setPriority(FePriority p) { s.setPriority(p); }
                @Override public FeLock lock() { return s.lock(); }
                @Override public void setLock(FeLock l) {
                    s.setLock(l);
                    // Clearing the lock to NONE also clears the consumer's load-shed flag.
                    if (l == FeLock.NONE) s.setLoadShed(false);
                }
            };
        }
        if (be instanceof FeManagedLoad m) {
            return new DeviceSettings() {
                @Override public FePriority priority() { return m.managedPriority(); }
                @Override public void setPriority(FePriority p) { m.setManagedPriority(p); }
                @Override public FeLock lock() { return m.managedLock(); }
                @Override public void setLock(FeLock l) { m.setManagedLock(l); }
            };
        }
        // Only positions this panel owns fall back to its overrides; other positions yield no
        // settings view.
        if (panelOwnedDevices.contains(pos.asLong())) {
            long key = pos.asLong();
            return new DeviceSettings() {
                @Override public FePriority priority() { return overrides.priority(key); }
                @Override public void setPriority(FePriority p) {
                    overrides.setPriority(key, p);
                    // The override lives in this block entity, so it is marked dirty here to be
                    // saved.
                    setChanged();
                }
                @Override public FeLock lock() { return overrides.lock(key); }
                @Override public void setLock(FeLock l) {
                    overrides.setLock(key, l);
                    setChanged();
                }
            };
        }
        return null;
    }

    /**
     * Drop override and row-meta entries for loaded positions that are no
     * longer on the branches.
     */
    private void pruneOverrides() {
        // Nothing to prune when no level is set or both maps are empty.
        if (level == null || (overrides.size() == 0 && rowMeta.isEmpty())) return;
        Set<BlockPos> live = branchPositions();
        for (long k : overrides.positions()) {
            BlockPos p = BlockPos.of(k);
            // Only loaded positions are forgotten, so an entry in an unloaded chunk keeps its
            // settings until the chunk loads and is seen off the branches.
            if (level.isLoaded(p) && !live.contains(p)) overrides.forget(k);
        }
        rowMeta.keySet().removeIf(k -> {
            BlockPos p = BlockPos.of(k);
            return level.isLoaded(p) && !live.contains(p);
        });
    }

    /** Whether a received position is a settable roster row. */
    private boolean isSettable(BlockPos pos) {
        // A null position or a storage row is refused, so storage devices never change through
        // single-row actions.
        return pos != null && settablePositions().contains(pos);
    }

    /** Cycle one branch device's priority. */
    public void cyclePriority(BlockPos pos) {
        // Setting changes run only on the server; a client call does nothing.
        if (level == null || level.isClientSide) return;
        if (!isSettable(pos)) return;
        var s = settingsAt(pos);
        if (s == null) return;
        s.setPriority(s.priority().next());
        // Resent so client-side rows show the new priority.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /** Cycle one branch device's lock. */
    public void cycleLock(BlockPos pos) {
        if (level == null || level.isClientSide) return;
        if (!isSettable(pos)) return;
        var s = settingsAt(pos);
        if (s == null) return;
        s.setLock(s.lock().next());
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /** Positions of all roster rows. */
    private Set<BlockPos> branchPositions() {
        Set<BlockPos> out = new HashSet<>(roster.size() * 2);
        for (BranchDevice d : roster)
            out.add(d.pos());
        return out;
    }

    /** Positions of the non-storage roster rows: the only ones whose settings may be changed. */
    private Set<BlockPos> settablePositions() {
        Set<BlockPos> out = new HashSet<>(roster.size() * 2);
        for (BranchDevice d : roster) {
            if (d.isStorage()) continue;
            out.add(d.pos());
        }
        return out;
    }

    /** Set one priority, given by ordinal, on the given positions that are settable roster rows. */
    public void bulkSetPriority(List<BlockPos> sites, int ordinal) {
        if (level == null || level.isClientSide) return;
        // The received ordinal is turned into a priority by FePriority.byOrdinal before any row is
        // touched.
        FePriority p = FePriority.byOrdinal(ordinal);
        boolean any = false;
        // Received positions are filtered against the settable roster rows first, so positions off
        // this panel's branches are not changed.
        for (BlockPos pos : PduBranchGuard.retainOnBranch(sites, settablePositions())) {
            var s = settingsAt(pos);
            if (s != null) { s.setPriority(p); any = true; }
        }
        // A client update is sent only when at least one row changed.
        if (any) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /** Set one lock, given by ordinal, on the given positions that are settable roster rows. */
    public void bulkSetLock(List<BlockPos> sites, int ordinal) {
        if (level == null || level.isClientSide) return;
        FeLock l = FeLock.byOrdinal(ordinal);
        boolean any = false;
        for (BlockPos pos : PduBranchGuard.retainOnBranch(sites, settablePositions())) {
            var s = settingsAt(pos);
            if (s != null) { s.setLock(l); any = true; }
        }
        if (any) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /** Set every non-storage lighting row to one priority. */
    public void setAllLightingTier(int ordinal) {
        if (level == null || level.isClientSide) return;
        FePriority p = FePriority.byOrdinal(ordinal);
        boolean any = false;
        for (BranchDevice d : roster) {
            // Uses the roster row's lighting flag, not the block type, and skips storage rows.
            if (!d.lighting() || d.isStorage()) continue;
            var s = settingsAt(d.pos());
            if (s != null) { s.setPriority(p); any = true; }
        }
        if (any) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /** Give every non-storage roster device its automatic priority from {@link #autoTierFor}. */
    public void assignAutoPriorities() {
        if (level == null || level.isClientSide) return;
        // Iterates a copy of the roster. Unlike the bulk setters, the update is sent even when no
        // row changed.
        for (BranchDevice d : new ArrayList<>(roster)) {
            if (d.isStorage()) continue;
            var s = settingsAt(d.pos());
            if (s != null)
                s.setPriority(autoTierFor(level.getBlockState(d.pos()).getBlock()));
        }
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /** A block's automatic priority: per type for this mod's blocks, DEFAULT for anything else or unlisted. */
    private static FePriority autoTierFor(net.minecraft.world.level.block.Block block) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        // Blocks outside the create_stats namespace, or without a registry key, always get
        // DEFAULT.
        if (id == null || !"create_stats".equals(id.getNamespace()))
            return FePriority.DEFAULT;
        String p = id.getPath();
        // Checks run in order: a door suffix wins before any class check, the lamp suffix comes
        // after the class checks, and the table is last.
        if (p.endsWith("_powered_door"))
            return FePriority.CRITICAL;
        if (block instanceof BlastShutterBlock)
            return BlastShutterBE.defaultTier();
        if (block instanceof SecurityLockerBlock)
            return SecurityLockerBE.defaultTier();
        if (block instanceof SecuritySensorBlock ss)
            return SecuritySensorBE.defaultTier(ss.kind());
        if (p.endsWith("_lamp"))
            return FePriority.OPTIONAL;
        return AUTO_TIERS.getOrDefault(p, FePriority.DEFAULT);
    }

    /**
     * Map.ofEntries builds an immutable map and throws at class initialisation if a key appears
     * twice, so a new block path must be added only once.
     */
    private static final Map<String, FePriority> AUTO_TIERS = Map.ofEntries(
            Map.entry("home_security_panel", FePriority.CRITICAL),
            Map.entry("security_relay", FePriority.CRITICAL),
            Map.entry("spark_crown", FePriority.CRITICAL),
            Map.entry("flight_control_computer", FePriority.CRITICAL),
            Map.entry("vcc_mk2", FePriority.CRITICAL),
            Map.entry("pathfinder_computer", FePriority.CRITICAL),
            Map.entry("power_distribution_unit", FePriority.HIGH),
            Map.entry("path_scanner", FePriority.HIGH),
            Map.entry("stats_alarm", FePriority.HIGH),
            Map.entry("battle_screen_display", FePriority.HIGH),
            Map.entry("mob_repeller", FePriority.HIGH),
            Map.entry("storm_coil", FePriority.HIGH),
            Map.entry("factory_logic_controller", FePriority.NORMAL),
            Map.entry("production_detector", FePriority.NORMAL),
            Map.entry("stats_display_panel", FePriority.NORMAL),
            Map.entry("stats_display_mk2", FePriority.NORMAL),
            Map.entry("stats_display_mk3", FePriority.NORMAL),
            Map.entry("stats_display_mk3_console", FePriority.NORMAL),
            Map.entry("vcc_mk3", FePriority.CRITICAL),
            Map.entry("pa_brain", FePriority.HIGH),
            Map.entry("klaxon_alarm", FePriority.HIGH),
            Map.entry("sentry_alarm", FePriority.HIGH),
            Map.entry("smart_home_panel", FePriority.NORMAL),
            Map.entry("topology_scanner_probe", FePriority.NORMAL),
            Map.entry("advanced_topology_scanner_probe", FePriority.NORMAL),
            Map.entry("industrial_topology_scanner_probe", FePriority.NORMAL),
            Map.entry("power_outlet", FePriority.HIGH),
            Map.entry("duplex_power_outlet", FePriority.HIGH),
            Map.entry("pa_speaker", FePriority.LOW),
            Map.entry("pa_megaphone", FePriority.LOW),
            Map.entry("starter_capacitor", FePriority.LOW),
            Map.entry("portable_power_interface", FePriority.LOW),
            Map.entry("track_feeder", FePriority.LOW),
            Map.entry("seismic_scanner", FePriority.LOW),
            Map.entry("arc_furnace", FePriority.LOW),
            Map.entry("induction_smelter", FePriority.LOW),
            Map.entry("fe_motor_mk1", FePriority.LOW),
            Map.entry("fe_motor_mk2", FePriority.LOW),
            Map.entry("fluid_pump_mk1", FePriority.LOW),
            Map.entry("fluid_pump_mk2", FePriority.LOW),
            Map.entry("bulk_washer", FePriority.LOW),
            Map.entry("vacuum_collector", FePriority.LOW),
            Map.entry("vacuum_sniffer", FePriority.LOW),
            Map.entry("vacuum_cleaner", FePriority.OPTIONAL),
            Map.entry("induction_range", FePriority.OPTIONAL),
            Map.entry("coffee_machine", FePriority.OPTIONAL),
            Map.entry("water_cooler", FePriority.OPTIONAL),
            Map.entry("air_fryer", FePriority.OPTIONAL),
            Map.entry("toaster", FePriority.OPTIONAL),
            Map.entry("bread_slicer", FePriority.OPTIONAL),
            Map.entry("oven", FePriority.OPTIONAL),
            Map.entry("stats_recorder", FePriority.NORMAL),
            Map.entry("dispatch_board", FePriority.NORMAL),
            Map.entry("mini_display", FePriority.NORMAL),
            Map.entry("holographic_projector", FePriority.LOW),
            Map.entry("status_tower_light", FePriority.OPTIONAL),
            Map.entry("stage_light", FePriority.OPTIONAL),
            Map.entry("stage_light_mk2", FePriority.OPTIONAL),
            Map.entry("projected_light", FePriority.OPTIONAL));

    /** The reason shown on a node's row. */
    private PduReason reasonFor(FeGridNode n, BlockPos pos) {
        // Order decides the reason: FORCE_OFF beats an open breaker, an open breaker beats the
        // mode, and in AUTO a FORCE_ON lock is shown only as the last solve reported it.
        FeLock lock = lockOf(n);
        if (lock == FeLock.FORCE_OFF) return PduReason.LOCKED_OFF;
        if (!isLegEnergised(legOf(n))) return PduReason.BREAKER_OPEN;
        // AUTO shows the reasons from the last solve.
        if (mode == PduMode.AUTO)
            return lastReasons.getOrDefault(n.nodeKey(), PduReason.RUNNING);
        if (lock == FeLock.FORCE_ON) return PduReason.LOCKED_ON;
        // In manual mode a node is shown as tier-shed only while its key is in manualShed.
        return manualShed.contains(n.nodeKey()) ? PduReason.TIER_SHED : PduReason.RUNNING;
    }

    /**
     * Block paths that count as lighting, but only within the create_stats namespace.
     */
    private static final Set<String> LIGHTING_IDS = Set.of(
            "status_tower_light", "stage_light", "stage_light_mk2", "projected_light");

    // --- the board-interior device roster ----------------------------------------------

    /** Cached result of {@link #tierRollCall}. */
    @Nullable
    private TierRollCall cachedRollCall;

    /** Name key + lighting flag for a row's block, cached until the block at that position changes. */
    private RowMeta metaOf(BlockPos pos) {
        // Needs a non-null level; the current block is read on every call to check the cache.
        BlockState bs = level.getBlockState(pos);
        Block b = bs.getBlock();
        RowMeta m = rowMeta.get(pos.asLong());
        // The cache is valid only while the same block instance stands at the position; a replaced
        // block rebuilds the entry.
        if (m != null && m.block() == b)
            return m;
        m = new RowMeta(b, b.getDescriptionId(), isLighting(pos, bs));
        rowMeta.put(pos.asLong(), m);
        return m;
    }

    /**
     * Starts at -1, and lastRosterSignature starts at Integer.MIN_VALUE, so the first syncIfDue
     * call almost always sees a change and sends.
     */
    private int lastSyncedEnergy = -1;

    /**
     * Counts syncIfDue calls since the last send; reaching 20 forces a send even when nothing
     * changed.
     */
    private int ticksSinceSync = 0;

    private int lastRosterSignature = Integer.MIN_VALUE;

    /**
     * A device counts as lighting if its block entity is a LampBE or its block id is create_stats
     * with a path in LIGHTING_IDS. With no level it always answers false.
     */
    private boolean isLighting(BlockPos pos, BlockState state) {
        if (level == null) return false;
        if (level.getBlockEntity(pos) instanceof LampBE) return true;
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && "create_stats".equals(id.getNamespace())
                && LIGHTING_IDS.contains(id.getPath());
    }

    /**
     * Resolves a grid node to the device it serves: an attachment gives its machine, a connector
     * gives the block behind its face, any other block entity gives its own position, and anything
     * else gives null, which callers skip. For example, a connector at (0,64,0) with FACING north
     * takes the opposite, south, and yields (0,64,1).
     */
    private BlockPos devicePosOf(FeGridNode st) {
        if (st instanceof FeAttachment a) return a.machine();
        if (st instanceof PowerConnectorBE p) {
            // The connector sits on the machine's face; the device is behind it.
            Direction f = p.getBlockState().getValue(PowerConnectorBlock.FACING).getOpposite();
            return p.getBlockPos().relative(f);
        }
        if (st instanceof BlockEntity be) return be.getBlockPos();
        return null;
    }

    /**
     * Three passes over the same nodes with the same skip rule. The first counts name keys and
     * collects downstream distribution units. The second marks panel-owned devices. The third
     * builds one row per device. Ids are assigned between the first and third passes, so numberFor
     * finds them ready.
     */
    private void rebuildRoster(List<FeGridNode> consumers) {
        roster.clear();
        cachedRollCall = null;
        Map<BlockPos, String> keyOf = new HashMap<>(consumers.size() * 2);
        Map<String, Integer> perKey = new HashMap<>();
        downstreamPanels.clear();
        for (FeGridNode st : consumers) {
            BlockPos pos = devicePosOf(st);
            // Nodes with no device position or no attached storage are skipped in every pass, so
            // only rows that can be located and measured appear.
            if (pos == null || st.attachedStorage() == null) continue;
            RowMeta m = metaOf(pos);
            // Distribution units found among this branch's consumers are remembered as downstream
            // panels, and they still get an ordinary roster row.
            if (m.block() == ModBlocks.POWER_DISTRIBUTION_UNIT.get()) {
                downstreamPanels.add(pos.immutable());
            }
            String key = m.nameKey();
            keyOf.put(pos, key);
            perKey.merge(key, 1, Integer::sum);
        }
        deviceIds.assignAll(keyOf);

        panelOwnedDevices.clear();
        for (FeGridNode st : consumers) {
            BlockPos pos = devicePosOf(st);
            if (pos == null || st.attachedStorage() == null) continue;
            // A device is panel-owned only when its storage is not an FeConsumer and it has no
            // managed load.
            if (st.attachedStorage() instanceof FeConsumer || managedLoadOf(st) != null) continue;
            panelOwnedDevices.add(pos.asLong());
        }
        for (FeGridNode st : consumers) {
            IEnergyStorage ies = st.attachedStorage();
            BlockPos pos = devicePosOf(st);
            if (pos == null || ies == null) continue;
            String key = keyOf.getOrDefault(pos, "");
            PduReason r = reasonFor(st, pos);
            // Load rows pass 0 for stored and capacity; storage rows fill those in addStorageRows.
            // The kind is BOARD for board nodes and MACHINE otherwise.
            roster.add(new BranchDevice(pos, key, numberFor(pos, key, keyOf, perKey),
                    legOf(st), FePriority.byOrdinal(priorityOrdinalOf(st)), rowDrawOf(st),
                    r.isShed(), lockOf(st), r, metaOf(pos).lighting(),
                    isBoardNode(st) ? PduDeviceKind.BOARD : PduDeviceKind.MACHINE,
                    0, 0, steadyDemandOf(st)));
        }
        // Storage rows are appended before sorting so the comparator can move them behind every
        // load.
        addStorageRows();
        // ArrayList.sort is stable, so rows of equal priority, including all storage rows at
        // NORMAL, keep the order they were added in.
        roster.sort((a, b) -> {
            // Storage rows go after loads; loads are ordered by priority.
            if (a.isStorage() != b.isStorage()) return a.isStorage() ? 1 : -1;
            return Integer.compare(a.priority().ordinal(), b.priority().ordinal());
        });
    }

    /**
     * Numbers storage devices among themselves: keys are counted only over branchStorage, so a
     * battery is not numbered against a load of the same name. Negative energy readings are
     * clamped to 0.
     */
    private void addStorageRows() {
        if (branchStorage.isEmpty()) return;
        Map<BlockPos, String> keyOf = new HashMap<>(branchStorage.size() * 2);
        Map<String, Integer> perKey = new HashMap<>();
        for (FeGridNode st : branchStorage) {
            BlockPos pos = storagePosOf(st);
            if (pos == null) continue;
            String key = metaOf(pos).nameKey();
            keyOf.put(pos, key);
            perKey.merge(key, 1, Integer::sum);
        }
        deviceIds.assignAll(keyOf);
        for (FeGridNode st : branchStorage) {
            BlockPos pos = storagePosOf(st);
            IEnergyStorage ies = st.attachedStorage();
            if (pos == null || ies == null) continue;
            String key = keyOf.getOrDefault(pos, "");
            int flow = storageFlowByNode.getOrDefault(st.nodeKey(), 0);
            roster.add(new BranchDevice(pos, key, numberFor(pos, key, keyOf, perKey),
                    legOf(st), FePriority.NORMAL, flow, false, FeLock.NONE,
                    storageReason(st, ies, flow), false, PduDeviceKind.STORAGE,
                    Math.max(0, ies.getEnergyStored()), Math.max(0, ies.getMaxEnergyStored())));
        }
    }

    /**
     * Storage uses the same position rule as loads.
     */
    @Nullable
    private BlockPos storagePosOf(FeGridNode st) {
        return devicePosOf(st);
    }

    /**
     * Checks run in order of precedence. An open or de-energised leg outranks any flow. Full is
     * reported only when idle and capacity is above zero. For example, 1000 of 1000 with flow 0
     * gives STORAGE_FULL, while the same store with flow -20 gives STORAGE_DISCHARGING.
     */
    private PduReason storageReason(FeGridNode st, IEnergyStorage storage, int flow) {
        if (!isLegEnergised(legOf(st))) return PduReason.BREAKER_OPEN;
        if (flow > 0) return PduReason.STORAGE_CHARGING;
        if (flow < 0) return PduReason.STORAGE_DISCHARGING;
        if (storage.getMaxEnergyStored() > 0 && storage.getEnergyStored() >= storage.getMaxEnergyStored()) {
            return PduReason.STORAGE_FULL;
        }
        return PduReason.STORAGE_IDLE;
    }

    // Devices get a number only when more than one of the same kind is on the branch.
    private int numberFor(BlockPos pos, String key, Map<BlockPos, String> keyOf,
                          Map<String, Integer> perKey) {
        // A key that was never counted reads as 0, so it gets number 0. For example, two devices
        // keyed "battery" both receive ids, while a lone one gets 0.
        return perKey.getOrDefault(key, 0) > 1 ? deviceIds.idFor(pos, key, keyOf) : 0;
    }

    /**
     * Builds a 31-multiplier hash of everything the display shows except raw energy, which
     * syncIfDue handles separately. Integer overflow simply wraps.
     */
    private int rosterSignature() {
        int h = mode.ordinal();
        h = h * 31 + lastBranch.served();
        h = h * 31 + lastBranch.shed();
        h = h * 31 + (lastSurplus ? 1 : 0);
        h = h * 31 + (lastThroughputLimited ? 1 : 0);
        h = h * 31 + syncedTankCount;
        h = h * 31 + syncedReserveDepth;
        h = h * 31 + (syncedCoreOnly ? 1 : 0);
        h = h * 31 + syncedSourceCount;
        h = h * 31 + (syncedFeedMisplaced ? 1 : 0);
        h = h * 31 + (lastDeal.isPresent() ? (lastDeal.own() ? 2 : 1) : 0);
        h = h * 31 + lastDeal.reason().ordinal();
        h = h * 31 + branchStorageSummary.tanks();
        // Charge rate and fill are bucketed so small drifts do not force a resend. Rates 100 and
        // 127 both give 1, and fills of 0.50 and 0.51 give 32 and 33.
        h = h * 31 + branchStorageSummary.chargeRate() / 64;
        h = h * 31 + Math.round(branchStorageSummary.fill() * 64.0F);
        for (int i = 0; i < legClosed.length; i++) {
            h = h * 31 + (legClosed[i] ? 1 : 0);
            h = h * 31 + (legTripped[i] ? 2 : 0);
            h = h * 31 + legPriority[i].ordinal();
            // Leg 8 has no stud slot, so it adds 0 here.
            h = h * 31 + (i < 8 ? studLinks.get(i).size() : 0);
        }
        // The roster is hashed in sorted order, so reordering rows alone changes the signature.
        for (BranchDevice d : roster) {
            h = h * 31 + d.pos().hashCode();
            h = h * 31 + d.priority().ordinal();
            h = h * 31 + (d.shed() ? 1 : 0);
            h = h * 31 + d.lock().ordinal();
            h = h * 31 + d.reason().ordinal();
        }
        return h;
    }

    /**
     * The energy quantum is one sixty-fourth of buffer capacity, with a minimum of 1. With
     * capacity 64000 the quantum is 1000, so an energy change of 999 waits for the 20-call timer.
     * level is used without a check, so this must run only while the block entity is placed in a
     * level.
     */
    private void syncIfDue() {
        final int sig = rosterSignature();
        final int quantum = Math.max(1, bufferCapacity() / 64);
        ticksSinceSync++;
        boolean rosterChanged = sig != lastRosterSignature;
        if (!rosterChanged
                && Math.abs(energy - lastSyncedEnergy) < quantum
                && ticksSinceSync < 20) {
            return;
        }
        if (rosterChanged) {
            // Topology is rebuilt only when the roster signature moved, never for energy-only or
            // timed resends.
            rebuildTopology();
        }
        lastRosterSignature = sig;
        lastSyncedEnergy = energy;
        ticksSinceSync = 0;
        // setChanged marks the entity for saving, and the block update with UPDATE_CLIENTS pushes
        // the new state to clients.
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putInt("Energy", energy);
        tag.putInt("Served", lastBranch.served());
        tag.putInt("Shed", lastBranch.shed());
        tag.putInt("Delivered", lastBranch.delivered());

        // Four ints in the fixed order tanks, stored, capacity, charge rate; a reader must unpack
        // them in that order.
        tag.putIntArray("BranchStore", new int[]{
                branchStorageSummary.tanks(), branchStorageSummary.stored(),
                branchStorageSummary.capacity(), branchStorageSummary.chargeRate()});
        tag.putInt("BankWant", bankWant.want());
        tag.putLong("BankWantAt", bankWant.since());
        tag.putInt("Mode", mode.ordinal());
        tag.putInt("UpTier", upstreamTier.ordinal());
        tag.putBoolean("UpTierSet", upstreamTierChosen);
        tag.putInt("UpLock", upstreamLock.ordinal());
        tag.putBoolean("UpShed", isManagedShed());
        overrides.save(tag, "Ovr");
        tag.putInt("Gen", lastGeneration);

        tag.putIntArray("DayRates", supplyMemory.snapshotRates());
        tag.putIntArray("DaySamples", supplyMemory.snapshotSamples());

        tag.putIntArray("DayWxRates", weatherShareMemory.snapshotRates());
        tag.putIntArray("DayWxSamples", weatherShareMemory.snapshotSamples());
        tag.putInt("FcDrop", expectedSupplyDropFePerTick());
        // -1 marks that the survey has no forecast.
        tag.putInt("FcFloor", survey.hasForecast() ? survey.forecastFloor() : -1);
        tag.putInt("FcSources", survey.forecastSources());
        tag.putInt("DayWarm", supplyMemory.warmBuckets());
        tag.putInt("DayAhead", lastProjectedFe);
        tag.putInt("OutShort", outlook.shortfallFe());
        tag.putInt("OutDark", outlook.darkTicks());
        tag.putBoolean("OutSure", outlook.certain());

        tag.putInt("OutOwn", ownHoldFe);
        tag.putBoolean("OutOwnHeld", ownHoldApplied);
        tag.putInt("OutPeers", peerHoldFe);
        // Integer division with a guard, so zero or negative needs give 0. For example, neededFe
        // 50000 gives 2.
        tag.putInt("OutCrit",
                outlook.neededFe() <= 0 ? 0 : outlook.neededFe() / 24000);

        tag.putInt("SerStep", outlookSeries.stepTicks());
        tag.putIntArray("SerRate", outlookSeries.rate());
        tag.putIntArray("SerClr", outlookSeries.clear());
        tag.putLong("SerCold", outlookSeries.coldMask());
        tag.putLong("SerDay", outlookSeriesDayTime);
        tag.putInt("WxNow", outlookWeather.now().ordinal());
        tag.putInt("WxIn", outlookWeather.ticksToChange());
        tag.putInt("WxThen", outlookWeather.then().ordinal());

        tag.putInt("HoldFe", holdTargetFe());
        tag.putInt("EffFlr", effectiveReserveFloorPct());
        tag.putInt("Dmd", lastDemand);
        tag.putInt("Bud", lastBudget);
        tag.putInt("BudAdm", lastAdmitBudget);
        tag.putInt("BudCrit", lastCriticalBudget);
        tag.putInt("BudDrop", lastSupplyDrop);
        tag.putInt("BudStand", lastStanding);
        tag.putInt("BudClaim", lastChargeClaimUsed);
        tag.putInt("BudRide", lastRideBudget);
        tag.putBoolean("BudLow", lastBelowFloor);
        tag.putBoolean("BudLnk", lastLinkedDecision);

        PduFlowModel.SupplyParts sp = supplyBreakdown();
        tag.putInt("SupPri", sp.priced());
        tag.putInt("SupWx", sp.weatherShare());
        tag.putInt("SupObs", sp.observed());
        tag.putInt("SupLnk", sp.linked());
        tag.putInt("SupLeg", sp.legs());
        tag.putBoolean("SupAll", sp.allPriced());
        tag.putBoolean("SupCtl", sp.controllerLinked());
        tag.putIntArray("Deal", dealTag());
        tag.putInt("Svd", lastServedDemand);
        tag.putInt("End", lastEnduranceTicks);
        tag.putBoolean("Srp", lastSurplus);
        tag.putBoolean("Thr", lastThroughputLimited);
        tag.putInt("Ceil", lastCeiling);
        tag.putInt("LegsSeen", legsEverWired);
        tag.putInt("StrayCtl", strayControllerLegs);
        tag.putInt("StrayStud", strayPanelStudLegs);
        // Linked-report fields are written only when a report is present, and "LnkOn" tells a
        // reader whether to look for them.
        FeReserveReport rep = reserveReport();
        tag.putBoolean("LnkOn", rep.isPresent());
        if (rep.isPresent()) {
            tag.putInt("LnkSoc", rep.socPct());
            tag.putInt("LnkStance", rep.stance().ordinal());
            tag.putInt("LnkSust", rep.sustainedDraw());
            tag.putInt("LnkGen", rep.generation());
            tag.putInt("LnkFloor", rep.floorPct());
            tag.putInt("LnkCeil", rep.ceilingPct());
            tag.putInt("LnkCrit", rep.criticalDraw());
            tag.putInt("LnkClaim", rep.chargeClaim());
            tag.putInt("LnkStore", rep.stored());
            tag.putInt("LnkCap", rep.capacity());
            tag.putInt("LnkN", reserveReports.size());
            tag.putInt("LnkRate", rep.netRate());
            tag.putInt("LnkShortT", linkedShortInTicks());
            tag.putInt("LnkSettle", linkedSettlePct());
        }
        tag.putInt("StoreN", storeCount);
        tag.putInt("StoreE", storeStored);
        tag.putInt("StoreC", storeCapacity);
        tag.putInt("StoreIn", storeCharged);
        tag.putInt("Cap", syncedCapacity);
        tag.putInt("Flr", syncedFloorPct);
        tag.putInt("Upk", syncedUpkeep);
        tag.putInt("RsvN", syncedTankCount);
        tag.putInt("RsvD", syncedReserveDepth);
        tag.putInt("RsvE", syncedReserveTotal);
        tag.putInt("RsvC", syncedReserveCapacity);
        tag.putInt("RsvR", syncedCoreRank);
        tag.putBoolean("RsvP", syncedCoreOnly);
        tag.putInt("Src", syncedSourceCount);
        tag.putBoolean("FeedX", syncedFeedMisplaced);

        ListTag legTag = new ListTag();
        // Each roster row is one compound. "C" appears only when cost differs from draw. "K" is
        // omitted for MACHINE rows, so a missing "K" means machine. "St" and "Cp" are written only
        // for storage rows.
        for (BranchDevice r : roster) {
            CompoundTag e = new CompoundTag();
            e.putLong("P", r.pos().asLong());
            e.putString("Nk", r.name());
            e.putInt("Id", r.id());
            e.putInt("Leg", r.leg());
            e.putInt("T", r.priority().ordinal());
            e.putInt("D", r.draw());
            if (r.cost() != r.draw()) e.putInt("C", r.cost());
            e.putBoolean("S", r.shed());
            e.putInt("L", r.lock().ordinal());
            e.putInt("R", r.reason().ordinal());
            e.putBoolean("Lt", r.lighting());
            if (r.isStorage()) {
                e.putInt("K", r.kind().ordinal());
                e.putInt("St", r.stored());
                e.putInt("Cp", r.capacity());
            } else if (r.kind() != PduDeviceKind.MACHINE) {
                e.putInt("K", r.kind().ordinal());
            }
            legTag.add(e);
        }
        tag.put("Roster", legTag);

        // Four ints per leg: state bits (closed, tripped, priority), ceiling, demand, admitted.
        final int[] branches = new int[4 * 9];
        // Leg state bits are closed in bit 0, tripped in bit 1 and priority ordinal from bit 2 up.
        // For example, a closed, untripped leg with priority ordinal 3 packs to 1 | 0 | 12 = 13.
        for (int i = 0; i < 9; i++) {
            branches[i * 4] = (legClosed[i] ? 1 : 0)
                    | (legTripped[i] ? 2 : 0)
                    | legPriority[i].ordinal() << 2;
            branches[i * 4 + 1] = legCeiling(i);
            branches[i * 4 + 2] = legDemand(i);
            branches[i * 4 + 3] = legAdmitted(i);
        }
        tag.putIntArray("Legs", branches);
        tag.putInt("WireN", wiring.segments());
        tag.putInt("WireE", wiring.buffered());
        tag.putInt("WireC", wiring.capacity());
        tag.putInt("FeedN", branchSources.size());
        tag.putInt("FeedE", branchSourceInput);
        tag.putInt("InFe", measuredInput);
        tag.putInt("OutFe", backExport);
        tag.putInt("OutDmd", exportDemand);
        tag.putInt("DnCtl", downstreamControllerCount());
        tag.putInt("DnFe", controllerDraw);
        tag.putInt("DnSoc", syncedDownstreamSocPct);
        tag.putBoolean("OutHeld", isExportHeld());
        tag.putInt("UpPan", upstreamPanelCount());
        tag.putInt("UpPanFe", upstreamPanelFeed);
        ListTag studLegs = new ListTag();
        // Wires are flattened into one list, each tagged with its slot byte and tier ordinal byte,
        // so a reader regroups them by "S".
        for (int slot = 0; slot < 8; slot++) {
            for (StudLink link : studLinks.get(slot)) {
                CompoundTag wire = new CompoundTag();
                wire.putByte("S", (byte) slot);
                wire.putLong("P", link.to().asLong());
                wire.putByte("T", (byte) link.tier().ordinal());
                studLegs.add(wire);
            }
        }
        tag.put("StudWires", studLegs);
        // Topology nodes are written one compound per node in list order, with "TopoTrunc" stored
        // alongside.
        ListTag topo = new ListTag();
        for (PduTopology.BranchNode n : topology) {
            CompoundTag e = new CompoundTag();
            e.putLong("P", n.pos().asLong());
            e.putByte("K", n.kind());
            e.putByte("T", n.tier());
            e.putBoolean("O", n.open());
            e.putInt("Pa", n.parentIndex());
            topo.add(e);
        }
        tag.put("Topo", topo);
        tag.putBoolean("TopoTrunc", topologyTruncated);
    }

	/**
	 * -1 means no forecast floor; load restores -1 whenever "FcFloor" is absent rather than
	 * reading 0.
	 */
	private int syncedForecastFloor = -1;

	private int syncedForecastSources;

	// ---- Lifecycle: NBT + update tag ----

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);

		// Negative saved values become 0; the same guard recurs for most counters below.
		energy = Math.max(0, tag.getInt("Energy"));
		lastBranch = new FeGridSolver.BranchResult(tag.getInt("Delivered"), tag.getInt("Served"), tag.getInt("Shed"));
		int[] branchStored = tag.getIntArray("BranchStore");
		// Needs exactly four ints; a missing key reads as an empty array and gives NONE.
		branchStorageSummary = branchStored.length == 4
				? new BranchStorage(branchStored[0], branchStored[1], branchStored[2], branchStored[3])
				: BranchStorage.NONE;
		bankWant.restore(Math.max(0, tag.getInt("BankWant")), tag.getLong("BankWantAt"));

		// Trace: a "Mode" key wins; otherwise "Shedding" false gives OFF, and "Shedding" true or
		// no key at all gives MANUAL.
		if (tag.contains("Mode")) {
			mode = PduMode.byOrdinal(tag.getInt("Mode"));
		} else {
			// One-boolean worlds migrate to the mode they were running in.
			mode = tag.contains("Shedding") && !tag.getBoolean("Shedding") ? PduMode.OFF : PduMode.MANUAL;
		}
		// Saves without "UpTierSet" count a saved non-default tier as an explicit choice.
		upstreamTier = tag.contains("UpTier")
				? FePriority.byOrdinal(tag.getInt("UpTier"))
				: FePriority.DEFAULT;
		// With no "UpTierSet", a saved non-default tier counts as chosen; a missing "UpTier" gives
		// DEFAULT and false.
		upstreamTierChosen = tag.contains("UpTierSet")
				? tag.getBoolean("UpTierSet")
				: tag.contains("UpTier") && upstreamTier != FePriority.DEFAULT;
		// A missing "UpLock" reads as ordinal 0.
		upstreamLock = FeLock.byOrdinal(tag.getInt("UpLock"));
		// Override entries are read under the "Ovr" key prefix.
		overrides.load(tag, "Ovr");
		syncedManagedShed = tag.getBoolean("UpShed");
		lastGeneration = Math.max(0, tag.getInt("Gen"));
		// The per-day supply curves ride the save.
		supplyMemory.restore(tag.getIntArray("DayRates"), tag.getIntArray("DaySamples"));
		// Weather share curves use their own rate and sample keys, separate from the overall
		// supply curve.
		weatherShareMemory.restore(tag.getIntArray("DayWxRates"), tag.getIntArray("DayWxSamples"));
		// Forecast state.
		syncedForecastFloor = tag.contains("FcFloor") ? tag.getInt("FcFloor") : -1;
		syncedForecastDrop = Math.max(0, tag.getInt("FcDrop"));
		syncedForecastSources = Math.max(0, tag.getInt("FcSources"));
		syncedDayWarmBuckets = Math.max(0, tag.getInt("DayWarm"));
		lastProjectedFe = Math.max(0, tag.getInt("DayAhead"));
		// Outlook state.
		syncedOutlookShortfall = Math.max(0, tag.getInt("OutShort"));
		syncedOutlookDarkTicks = Math.max(0, tag.getInt("OutDark"));
		syncedOutlookCertain = tag.getBoolean("OutSure");
		syncedOwnHoldFe = Math.max(0, tag.getInt("OutOwn"));
		syncedOwnHeld = tag.getBoolean("OutOwnHeld");
		syncedPeerHoldFe = Math.max(0, tag.getInt("OutPeers"));
		syncedOutlookCritical = Math.max(0, tag.getInt("OutCrit"));
		syncedSeriesStep = Math.max(0, tag.getInt("SerStep"));
		// A missing key yields an empty array, so an old save simply has no series to draw.
		syncedSeriesRate = tag.getIntArray("SerRate");
		syncedSeriesClear = tag.getIntArray("SerClr");
		syncedSeriesCold = tag.getLong("SerCold");
		syncedSeriesDayTime = tag.getLong("SerDay");
		syncedWeatherNow = tag.getInt("WxNow");
		syncedWeatherIn = tag.contains("WxIn") ? tag.getInt("WxIn") : -1;
		syncedWeatherThen = tag.getInt("WxThen");
		syncedHoldFe = Math.max(0, tag.getInt("HoldFe"));
		syncedEffectiveFloorPct = Math.max(0, tag.getInt("EffFlr"));
		// The budget decomposition survives a world reload.
		lastDemand = Math.max(0, tag.getInt("Dmd"));
		lastBudget = Math.max(0, tag.getInt("Bud"));
		lastAdmitBudget = Math.max(0, tag.getInt("BudAdm"));
		lastCriticalBudget = Math.max(0, tag.getInt("BudCrit"));
		lastSupplyDrop = Math.max(0, tag.getInt("BudDrop"));
		lastStanding = Math.max(0, tag.getInt("BudStand"));
		lastChargeClaimUsed = Math.max(0, tag.getInt("BudClaim"));
		lastRideBudget = Math.max(0, tag.getInt("BudRide"));
		lastBelowFloor = tag.getBoolean("BudLow");
		lastLinkedDecision = tag.getBoolean("BudLnk");
		// Supply tallies.
		syncedSupPriced = Math.max(0, tag.getInt("SupPri"));
		syncedSupWeather = Math.max(0, tag.getInt("SupWx"));
		syncedSupObserved = Math.max(0, tag.getInt("SupObs"));
		syncedSupLinked = Math.max(0, tag.getInt("SupLnk"));
		syncedSupLegs = Math.max(0, tag.getInt("SupLeg"));
		syncedSupAllPriced = tag.getBoolean("SupAll");
		syncedSupControllerLinked = tag.getBoolean("SupCtl");
		syncedDeal = tag.getIntArray("Deal");
		lastServedDemand = Math.max(0, tag.getInt("Svd"));
		legsEverWired = tag.getInt("LegsSeen");
		syncedStrayControllerLegs = tag.getInt("StrayCtl");
		syncedStrayPanelStudLegs = tag.getInt("StrayStud");
		// Only a present key replaces the no-estimate sentinel; a saved 0 stays 0.
		lastEnduranceTicks = tag.contains("End") ? tag.getInt("End") : Integer.MAX_VALUE;
		lastSurplus = tag.getBoolean("Srp");
		lastThroughputLimited = tag.getBoolean("Thr");
		lastCeiling = Math.max(0, tag.getInt("Ceil"));
		// The stance ordinal is stored raw here and checked only when stance() is called.
		syncedLink = tag.getBoolean("LnkOn")
				? new SyncedLink(tag.getInt("LnkSoc"), tag.getInt("LnkStance"), tag.getInt("LnkSust"),
						tag.getInt("LnkGen"), tag.getInt("LnkFloor"), tag.getInt("LnkCeil"),
						tag.getInt("LnkCrit"), tag.getInt("LnkClaim"), tag.getInt("LnkStore"),
						tag.getInt("LnkCap"))
				: null;
		// A present link always counts as at least one, so "LnkOn" true with "LnkN" 0 gives 1.
		syncedLinkCount = Math.max(syncedLink == null ? 0 : 1, tag.getInt("LnkN"));
		syncedLinkRate = tag.getInt("LnkRate");
		syncedOutlookShort = tag.contains("LnkShortT") ? tag.getInt("LnkShortT") : -1;
		syncedOutlookSettle = tag.contains("LnkSettle") ? tag.getInt("LnkSettle") : -1;
		// Storage board readings.
		storeCount = Math.max(0, tag.getInt("StoreN"));
		storeStored = Math.max(0, tag.getInt("StoreE"));
		storeCapacity = Math.max(0, tag.getInt("StoreC"));
		storeCharged = Math.max(0, tag.getInt("StoreIn"));
		syncedCapacity = Math.max(0, tag.getInt("Cap"));
		syncedUpkeep = Math.max(0, tag.getInt("Upk"));
		// Floor percent, clamped to 0..90; 15 when the save has none.
		syncedFloorPct = tag.contains("Flr") ? Math.max(0, Math.min(90, tag.getInt("Flr"))) : 15;
		// Declared reserve.
		syncedTankCount = Math.max(0, tag.getInt("RsvN"));
		syncedReserveDepth = Math.max(0, tag.getInt("RsvD"));
		syncedReserveTotal = Math.max(0, tag.getInt("RsvE"));
		syncedReserveCapacity = Math.max(0, tag.getInt("RsvC"));
		// Absent "RsvR" falls back to 5, the same as the field default.
		syncedCoreRank = tag.contains("RsvR") ? FeReserve.clamp(tag.getInt("RsvR")) : 5;
		syncedCoreOnly = tag.getBoolean("RsvP");
		syncedSourceCount = Math.max(0, tag.getInt("Src"));
		syncedFeedMisplaced = tag.getBoolean("FeedX");
		// Clearing first keeps a reload or client update from appending duplicate rows to the
		// previous roster.
		roster.clear();
		cachedRollCall = null;
		ListTag listTag = tag.getList("Roster", Tag.TAG_COMPOUND);
		for (int i = 0; i < listTag.size(); i++) {
			CompoundTag e = listTag.getCompound(i);
			// Constructor arguments follow the row keys in order: position, name, id, leg, tier,
			// draw, flag, lock, reason, flag, kind, stored, capacity, cost.
			roster.add(new BranchDevice(
					BlockPos.of(e.getLong("P")),
					rowName(e),
					e.getInt("Id"),
					e.getInt("Leg"),
					FePriority.byOrdinal(e.getInt("T")),
					e.getInt("D"),
					e.getBoolean("S"),
					FeLock.byOrdinal(e.getInt("L")),
					PduReason.byOrdinal(e.getInt("R")),
					e.getBoolean("Lt"),
					PduDeviceKind.byOrdinal(e.getInt("K")),
					e.getInt("St"),
					e.getInt("Cp"),
					// Rows without a "C" cost fall back to the measured draw.
					e.contains("C") ? e.getInt("C") : e.getInt("D")));
		}
		// Four ints per leg: flags (bit 0 closed, bit 1 tripped, priority above), ceiling, demand, admitted.
		int[] legs = tag.getIntArray("Legs");
		// If the array is short, the loop stops and later legs keep their prior values; with 8
		// ints, legs 0 and 1 load and leg 2 breaks since 8+3 >= 8.
		for (int leg = 0; leg < 9; leg++) {
			int i = leg * 4;
			if (i + 3 >= legs.length) break;
			legClosed[leg] = (legs[i] & 1) != 0;
			legTripped[leg] = (legs[i] & 2) != 0;
			// Example: flags 6 is binary 110, so closed is false, tripped is true and the priority
			// ordinal is 6 >> 2 = 1.
			legPriority[leg] = FePriority.byOrdinal(legs[i] >> 2);
			syncedLegCeiling[leg] = legs[i + 1];
			syncedLegDemand[leg] = legs[i + 2];
			syncedLegAdmitted[leg] = legs[i + 3];
		}
		// Always replaced; missing keys give a zero wiring equal in value to NONE.
		BranchWiring restored = new BranchWiring(tag.getInt("WireN"), tag.getInt("WireE"), tag.getInt("WireC"));
		wiring = restored;
		syncedBranchSources = Math.max(0, tag.getInt("FeedN"));
		syncedBranchSourceInput = Math.max(0, tag.getInt("FeedE"));
		measuredInput = Math.max(0, tag.getInt("InFe"));
		backExport = Math.max(0, tag.getInt("OutFe"));
		exportDemand = Math.max(0, tag.getInt("OutDmd"));
		syncedControllerCount = Math.max(0, tag.getInt("DnCtl"));
		syncedControllerDraw = Math.max(0, tag.getInt("DnFe"));
		// -1 marks no downstream charge reading.
		syncedDownstreamSocPct = tag.contains("DnSoc") ? tag.getInt("DnSoc") : -1;
		syncedExportHeld = tag.getBoolean("OutHeld");
		syncedUpstreamPanels = Math.max(0, tag.getInt("UpPan"));
		syncedUpstreamPanelFeed = Math.max(0, tag.getInt("UpPanFe"));
		// Runs are emptied in place because the list itself is final.
		for (List<StudLink> run : studLinks) run.clear();
		ListTag studTag = tag.getList("StudWires", Tag.TAG_COMPOUND);
		for (int i = 0; i < studTag.size(); i++) {
			CompoundTag e = studTag.getCompound(i);
			byte cell = e.getByte("S");
			// Cells outside 0..7 are ignored rather than indexed.
			if (cell < 0 || cell >= 8) continue;
			studLinks.get(cell).add(new StudLink(BlockPos.of(e.getLong("P")), WireTier.byOrdinal(e.getByte("T"))));
		}
		// Built in a fresh list and swapped in at the end, replacing the old topology instead of
		// appending to it.
		List<PduTopology.BranchNode> restoredTopology = new ArrayList<>();
		ListTag topoTag = tag.getList("Topo", Tag.TAG_COMPOUND);
		for (int i = 0; i < topoTag.size(); i++) {
			CompoundTag e = topoTag.getCompound(i);
			restoredTopology.add(new PduTopology.BranchNode(
					BlockPos.of(e.getLong("P")), e.getByte("K"), e.getByte("T"), e.getBoolean("O"),
					e.getInt("Pa")));
		}
		topology = restoredTopology;
		topologyTruncated = tag.getBoolean("TopoTrunc");
	}

	// Translates the row's key when it has one; keeps the plain name if the key has no translation.
	private static String rowName(CompoundTag tag) {
		String key = tag.getString("Nk");
		String fallback = tag.getString("N");
		if (key.isEmpty()) return fallback;
		String localized = Component.translatable(key).getString();
		// Trace: no "Nk" gives "N"; a key that translates to itself gives "N" if that is
		// non-empty, else the key itself.
		return localized.equals(key) && !fallback.isEmpty() ? fallback : localized;
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		CompoundTag tag = super.getUpdateTag(registries);
		// Embeds the full save, so the client receives every field that loadAdditional reads.
		saveAdditional(tag, registries);
		return tag;
	}

	@Nullable
	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		// The packet carries this entity's update tag, which is the full save shown above.
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
		// Goes straight to loadAdditional, so a client update overwrites all synced fields,
		// including the roster and topology.
		loadAdditional(tag, registries);
	}

	// ---- History recording + subscriber broadcast ----

	// history1m samples every 4 ticks, history5m every 20 and history15m every 60.
	private void recordHistory() {
		// Example: tick 60 makes all three due, tick 40 makes short and mid due, and tick 8 only
		// short.
		long now = level.getGameTime();
		boolean shortDue = now % 4L == 0L;
		boolean midDue = now % 20L == 0L;
		boolean longDue = now % 60L == 0L;
		if (!shortDue && !midDue && !longDue) return;
		// AUTO reports the solver's generation figure; the other modes report the measured input.
		int supply = mode == PduMode.AUTO ? lastGeneration : measuredInput;
		// Export demand and upkeep are added in every mode, on top of either the solver or the
		// roster figure.
		int demand = (mode == PduMode.AUTO ? lastDemand : currentRosterDemand()) + exportDemand + upkeepFePerTick();
		int shed = lastBranch.shed();
		if (shortDue) history1m.record(supply, demand, shed);
		if (midDue) history5m.record(supply, demand, shed);
		if (longDue) history15m.record(supply, demand, shed);
		// Broadcasting runs after the buffers are written, so each due buffer already holds this
		// tick's sample.
		if (!historySubs.isEmpty()) broadcastHistory(shortDue, midDue, longDue);
	}

	// Configured cost of every roster device that is not forced off and is not storage.
	private int currentRosterDemand() {
		// Uses the configured cost, not the measured draw, so the history shows what the roster
		// would ask for.
		int total = 0;
		for (BranchDevice device : roster) {
			if (device.lock() != FeLock.FORCE_OFF && !device.isStorage()) {
				total += device.cost();
			}
		}
		return total;
	}

	private void broadcastHistory(boolean shortDue, boolean midDue, boolean longDue) {
		MinecraftServer server = level.getServer();
		// Without a server there are no players to look up, so nothing is sent.
		if (server == null) return;
		long now = level.getGameTime();
		// An explicit iterator lets stale subscribers be removed while looping.
		Iterator<Map.Entry<UUID, HistorySub>> it = historySubs.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, HistorySub> entry = it.next();
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			HistorySub sub = entry.getValue();
			// Drop subscribers that are gone, in another level, silent for over 100 ticks or beyond 128 blocks.
			if (player == null || player.level() != level || now - sub.lastSeen > HISTORY_TIMEOUT
					|| player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
							worldPosition.getZ() + 0.5) > HISTORY_RANGE_SQ) {
				it.remove();
				continue;
			}
			// Range 0 follows the 4-tick buffer, 1 the 20-tick buffer, and anything else the
			// 60-tick buffer.
			boolean due = sub.range == 0 ? shortDue : sub.range == 1 ? midDue : longDue;
			if (!due) continue;
			PduHistory history = historyFor(sub.range);
			// The due buffer was just recorded, so this index points at the newest sample, which
			// is the only one sent as a delta.
			int last = history.count() - 1;
			PacketDistributor.sendToPlayer(player, PduHistoryPacket.delta(worldPosition, sub.range,
					history.supplyAt(last), history.demandAt(last), history.shedAt(last)));
		}
	}

	private PduHistory historyFor(int range) {
		// Any range other than 0 or 1 maps to the 15-minute buffer.
		return range == 0 ? history1m : range == 1 ? history5m : history15m;
	}

	public void subscribeHistory(ServerPlayer player, int range) {
		// Only the server tracks subscribers; a client-side call does nothing.
		if (level == null || level.isClientSide()) return;
		// Out-of-range requests are clamped, so 5 becomes 2 and -1 becomes 0.
		int clamped = Mth.clamp(range, 0, 2);
		// A returning player reuses their entry, so resubscribing only changes the range and the
		// last-seen tick.
		HistorySub sub = historySubs.computeIfAbsent(player.getUUID(), uuid -> new HistorySub());
		sub.range = clamped;
		sub.lastSeen = level.getGameTime();
		PduHistory history = historyFor(clamped);
		// The first message is the whole buffer in chronological order; later ticks send only
		// deltas.
		PacketDistributor.sendToPlayer(player, PduHistoryPacket.full(worldPosition, clamped,
				history.supplyChronological(), history.demandChronological(), history.shedChronological()));
	}

	public void keepAliveHistory(UUID playerId, int range) {
		// Unknown players are ignored, and nothing is sent; this only resets the 100-tick timeout
		// and may switch the range.
		HistorySub sub = historySubs.get(playerId);
		if (sub != null && level != null) {
			sub.range = Mth.clamp(range, 0, 2);
			sub.lastSeen = level.getGameTime();
		}
	}

	public void unsubscribeHistory(UUID playerId) {
		// After this the player gets no more deltas unless they subscribe again.
		historySubs.remove(playerId);
	}

	@Override
	public void setRemoved() {
		super.setRemoved();
		// Dropping subscribers here stops a removed unit from keeping player entries.
		historySubs.clear();
	}

    /** Rebuilds the node graph from the stud wires and the networks on every leg. */
    private void rebuildTopology() {
        // Without a level there is nothing to query, so the previous graph is kept as it is.
        if (level == null) return;
        List<PduTopology.RawNode> raw = new ArrayList<>();
        // Positions already turned into nodes, so a block reached from several networks, or as
        // both a member and a connector host, becomes a single node.
        Set<BlockPos> seen = new HashSet<>();
        BlockPos selfPos = worldPosition.immutable();
        // Room for every stud wire plus the one back-boss neighbour added below.
        List<BlockPos> selfLinks = new ArrayList<>(wiresOnStuds() + 1);
        for (var perStud : studLinks) for (StudLink pl : perStud) selfLinks.add(pl.to());
        // The block beside the back face is linked as well, so the graph also follows the export
        // side.
        selfLinks.add(worldPosition.relative(backFace()));
        // The board itself is the first node, with tier 0 and not open, and its position is also
        // the root handed to PduTopology.build.
        raw.add(new PduTopology.RawNode(selfPos, (byte) PduTopology.Kind.PDU.ordinal(), (byte) 0, false, selfLinks));
        seen.add(selfPos);
        List<FeWireNetwork> nets = new ArrayList<>();
        // Several legs can land on the same network. The check uses reference identity, so one
        // network object is walked once, while two distinct objects are both kept even if they
        // compare equal.
        for (int i = 0; i < 9; i++) {
            for (FeWireNetwork n : legNetworks(i)) {
                boolean dup = false;
                for (FeWireNetwork m : nets) if (m == n) {
                    dup = true;
                    break;
                }
                if (!dup) nets.add(n);
            }
        }
        for (var n : nets) {
            for (FeGridMember a : n.members()) {
                // An attachment is drawn at the machine it serves, as a DEVICE with no links, and
                // the rest of the loop, including the switch scan, is skipped for it.
                if (a instanceof FeAttachment fs) {
                    BlockPos pos = fs.machine().immutable();
                    if (seen.add(pos)) raw.add(new PduTopology.RawNode(pos, (byte) PduTopology.Kind.DEVICE.ordinal(), deviceTierByte(pos), false, List.of()));
                    continue;
                }
                // Members that are neither attachments nor block entities have no position to
                // draw, so they are dropped.
                if (!(a instanceof BlockEntity be)) continue;
                BlockPos pos = be.getBlockPos().immutable();
                PduTopology.Kind kind;
                byte tier = 0;
                List<BlockPos> links = List.of();
                if (a instanceof PowerConnectorBE conn) {
                    kind = PduTopology.Kind.CONNECTOR;
                    // Links are copied into a new list so the node does not hold the connector's
                    // own collection.
                    links = new ArrayList<>(conn.links());
                } else if (a instanceof FeWireTerminal term) {
                    kind = PduTopology.Kind.DEVICE;
                    tier = deviceTierByte(pos);
                    links = new ArrayList<>(term.links());
                } else if (a instanceof CableBE cb) {
                    // The switch covers all four cable tiers with no default, so adding a tier to
                    // the enum fails to compile until it is mapped here.
                    kind = switch (cb.tier()) {
                        case SURFACE -> PduTopology.Kind.CABLE;
                        case TRAY -> PduTopology.Kind.TRAY;
                        case DUCT -> PduTopology.Kind.DUCT;
                        case TRUNK -> PduTopology.Kind.TRUNK;
                    };
                } else if (a instanceof IndoorCableBE) {
                    kind = PduTopology.Kind.CABLE;
                } else if (a instanceof SwitchBE) {
                    kind = PduTopology.Kind.SWITCH;
                } else {
                    kind = PduTopology.Kind.DEVICE;
                    tier = deviceTierByte(pos);
                }
                // The add happens only for an unseen position, so a block first met as an
                // attachment's machine keeps its DEVICE kind and empty links.
                if (seen.add(pos)) raw.add(new PduTopology.RawNode(pos, (byte) kind.ordinal(), tier, false, links));
                // A connector also pulls in the machine it faces into as a DEVICE node, but only
                // when that block is a power block.
                if (a instanceof PowerConnectorBE c) {
                    BlockPos host = attachedMachinePos(c);
                    // When the host already has a node, this continue also skips the open-switch
                    // scan for this connector.
                    if (host != null && seen.contains(host)) continue;
                    if (host != null && isPowerBlock(host) && seen.add(host)) {
                        raw.add(new PduTopology.RawNode(host, (byte) PduTopology.Kind.DEVICE.ordinal(), deviceTierByte(host), false, List.of()));
                    }
                }
                // Open switches next to a member are shown as open nodes.
                for (Direction d : Direction.values()) {
                    // Each of the six neighbours of every member is checked, and only switches
                    // that are not closed are added.
                    BlockPos np = pos.relative(d).immutable();
                    if (!(level.getBlockEntity(np) instanceof SwitchBE sw)) continue;
                    if (sw.isClosed()) continue;
                    // Open switches are flagged open, carry tier 0 and have no links.
                    if (seen.add(np)) raw.add(new PduTopology.RawNode(np, (byte) PduTopology.Kind.SWITCH.ordinal(), (byte) 0, true, List.of()));
                }
            }
        }
        // The build is capped at 256 nodes, and its truncated flag is kept for the client.
        PduTopology.Result r = PduTopology.build(raw, selfPos, 256);
        topology = r.nodes();
        topologyTruncated = r.truncated();
    }

    /**
     * A block counts as a power block when it is an IFeConsumer or exposes the energy capability
     * on at least one of its six sides. All six sides are tried, so a block that offers energy on
     * only one side still counts.
     */
    private boolean isPowerBlock(BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) return false;
        if (be instanceof IFeConsumer) return true;
        for (Direction d : Direction.values()) {
            if (level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, d) != null) return true;
        }
        return false;
    }

    private byte deviceTierByte(BlockPos pos) {
        DeviceSettings s = settingsAt(pos);
        // The tier byte is the device's priority ordinal, matching the indexing used by
        // tierRollCall.
        return (byte) (s != null ? s.priority().ordinal() : FePriority.DEFAULT.ordinal());
    }

    /**
     * The block the connector at {@code be} faces into, or null when the connector has no facing.
     */
    @Nullable
    private BlockPos attachedMachinePos(PowerConnectorBE be) {
        // When the block state has no FACING property there is no direction to follow, so no host
        // is reported.
        if (!be.getBlockState().hasProperty(PowerConnectorBlock.FACING)) return null;
        Direction facing = be.getBlockState().getValue(PowerConnectorBlock.FACING);
        // The host lies opposite the facing: a connector at (0,0,0) facing north has its host at
        // (0,0,1).
        return be.getBlockPos().relative(facing.getOpposite()).immutable();
    }

    /** This board's wire topology, for the client graph layout. */
    public List<PduTopology.BranchNode> topology() {
        return topology;
    }

    /** @return whether the last topology build was truncated at the node cap. */
    public boolean topologyTruncated() {
        return topologyTruncated;
    }

    // --- hover tooltip -------------------------------------------------------------

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // The title comes first, then the board's lines, and a "more" hint only when the player is
        // not sneaking. Returning true makes the hover show.
        tooltip.add(FeGoggle.title("Power Distribution Unit"));
        addPduTooltip(tooltip, isPlayerSneaking);
        if (!isPlayerSneaking) {
            tooltip.add(FeGoggle.more());
        }
        return true;
    }

    /** Adds every PDU-specific hover line, without the title. */
    public void addPduTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // Wiring faults lead the hover.
        if (syncedFeedMisplaced) {
            // Wiring faults are added before anything else, in red, so they lead the hover.
            tooltip.add(Component.literal("    ").append(
                    Component.literal("New Age connector with no Coupler: fit a Universal Power Coupler between them").withStyle(ChatFormatting.RED)));
        }
        // A negative index means no stray leg. Otherwise the index is turned into a leg name by
        // PduLegRow.name.
        int strayLeg = firstStrayControllerLeg();
        if (strayLeg >= 0) {
            tooltip.add(Component.literal("    ").append(
                    Component.literal(PduLegRow.name(strayLeg) + " runs to a Battery Controller input and carries nothing").withStyle(ChatFormatting.RED)));
            tooltip.add(FeGoggle.dim("Wire the stud to the connector that controller's input already holds"));
        }
        int strayStudLeg = firstStrayPanelStudLeg();
        if (strayStudLeg >= 0) {
            tooltip.add(Component.literal("    ").append(
                    Component.literal(PduLegRow.name(strayStudLeg) + " runs to another panel's stud and carries nothing").withStyle(ChatFormatting.RED)));
            tooltip.add(FeGoggle.dim("A stud is an output on both boards. Land this leg on its side boss instead"));
        }

        // Mode colour: AUTO is green, MANUAL is gray, and any other mode is dark gray.
        tooltip.add(Component.literal("    ").append(
                Component.literal("Mode: " + mode.getDisplayName())
                        .withStyle(mode == PduMode.AUTO ? ChatFormatting.GREEN
                                : mode == PduMode.MANUAL ? ChatFormatting.GRAY
                                : ChatFormatting.DARK_GRAY)));

        if (isPlayerSneaking) {
            // Buffer level against capacity() is shown only while sneaking.
            tooltip.add(FeGoggle.amount("Buffer", energy, capacity()));
        }

        // Branch summary.
        tooltip.add(Component.literal("    ").append(
                Component.literal(String.format(Locale.ROOT, "Branch: %d served, %d shed",
                        lastBranch.served(), lastBranch.shed()))
                        .withStyle(lastBranch.shed() > 0 ? ChatFormatting.YELLOW : ChatFormatting.GREEN)));
        if (isPlayerSneaking && branchStorageSummary.tanks() > 0) {
            // The suffix appears only while the tanks are charging, for example ", +1,200 FE/t". A
            // rate of zero leaves both the suffix and the aqua colour off.
            String chargeSuffix = branchStorageSummary.chargeRate() > 0
                    ? String.format(Locale.ROOT, ", +%,d FE/t", branchStorageSummary.chargeRate()) : "";
            tooltip.add(Component.literal("    ").append(
                    Component.literal(String.format(Locale.ROOT, "Branch storage: %d %s, %,d of %,d FE (%d%%)%s",
                            branchStorageSummary.tanks(),
                            branchStorageSummary.tanks() == 1 ? "tank" : "tanks",
                            branchStorageSummary.stored(), branchStorageSummary.capacity(),
                            Math.round(branchStorageSummary.fill() * 100f), chargeSuffix))
                            .withStyle(branchStorageSummary.chargeRate() > 0
                                    ? ChatFormatting.AQUA : ChatFormatting.GRAY)));
        }

        // The rest applies to managed boards only.
        if (mode == PduMode.AUTO) {
            // A board linked to a Battery Controller shows the controller's supply and outlook
            // instead of its own generation and ride lines.
            if (isReserveLinked()) {
                addLinkedSupplyLines(tooltip);
            } else {
                tooltip.add(Component.literal("    ").append(
                        Component.literal(String.format(Locale.ROOT, "Gen %,d FE/t, running %,d of %,d",
                                lastGeneration, lastServedDemand, lastDemand))
                                .withStyle(lastDemand > lastGeneration ? ChatFormatting.YELLOW : ChatFormatting.GREEN)));
                // Ride colour: Integer.MAX_VALUE (generation covers demand) is green, under 200
                // ticks is red, and anything between is yellow.
                tooltip.add(Component.literal("    ").append(
                        Component.literal("Reserve: " + rideText())
                                .withStyle(lastEnduranceTicks == Integer.MAX_VALUE ? ChatFormatting.GREEN
                                        : lastEnduranceTicks < 200 ? ChatFormatting.RED : ChatFormatting.YELLOW)));
            }
            // The forecast lines are added in AUTO mode whether or not the board is linked.
            addForecastTooltip(tooltip, isPlayerSneaking);
            if (isReserveLinked()) {
                FeReserveReport.Stance s = linkedStance();
                // The count is clamped to at least 1, so zero or one controller prints with no
                // suffix, while three prints as " x3".
                int n = Math.max(1, reserveLinkCount());
                tooltip.add(Component.literal("    ").append(Component.literal(
                        String.format(Locale.ROOT, "Battery Controller%s: banks %d%%, %s",
                                n == 1 ? "" : " x" + n, linkedReserveSocPct(),
                                s == null ? "linked" : s.label()))
                        .withStyle(s == null ? ChatFormatting.AQUA : switch (s) {
                            case SURPLUS -> ChatFormatting.GREEN;
                            case NOMINAL -> ChatFormatting.AQUA;
                            case CONSERVE -> ChatFormatting.GOLD;
                            case CRITICAL -> ChatFormatting.RED;
                        })));
                if (linkedChargeClaim() > 0) {
                    tooltip.add(Component.literal("    ").append(Component.literal(
                            String.format(Locale.ROOT, "Upstream is holding %,d FE/t back to refill the banks",
                                    linkedChargeClaim()))
                            .withStyle(ChatFormatting.AQUA)));
                }
            }
            // The deal names its source as the board's own banks or the controller. It is gold
            // when anything is short, and the reason sentence follows.
            FeBoardDeal.Answer a = dealShown();
            if (a.isPresent()) {
                tooltip.add(Component.literal("    ").append(Component.literal(String.format(Locale.ROOT,
                        "%s: asked %,d, granted %,d FE/t", a.own() ? "Own banks" : "Controller", a.asked().total(), a.total()))
                        .withStyle(a.shortfall() > 0 ? ChatFormatting.GOLD : ChatFormatting.GREEN)));
                if (a.shortfall() > 0) tooltip.add(FeGoggle.dim(a.reason().sentence()));
                // The bank percent is clamped at 0 so a negative value prints as 0%. This detail
                // shows only for own-bank deals while sneaking.
                if (a.own() && isPlayerSneaking) tooltip.add(FeGoggle.dim(String.format(Locale.ROOT,
                        "Banks %d%%, %s, default band. A Battery Controller sets your own", Math.max(0, a.socPct()), a.stance().label())));
            }

            // Feed from upstream panels.
            if (upstreamPanelCount() > 0) {
                tooltip.add(Component.literal("    ").append(Component.literal(
                        String.format(Locale.ROOT, "Fed by %d Power Distribution Unit%s, %,d FE/t",
                                upstreamPanelCount(), upstreamPanelCount() == 1 ? "" : "s", upstreamPanelFeed()))
                        .withStyle(ChatFormatting.AQUA)));
            }
            // Export out of the back boss.
            if (backExport > 0 || exportDemand > 0) {
                // A negative value means no downstream bank figure, and the ", banks N%" suffix is
                // then left off.
                int chainHeld = downstreamReserveSocPct();
                tooltip.add(Component.literal("    ").append(Component.literal(
                        String.format(Locale.ROOT, "Exporting %,d FE/t out of the back boss%s",
                                backExport, chainHeld >= 0 ? ", banks " + chainHeld + "%" : ""))
                        .withStyle(ChatFormatting.AQUA)));
                // The note appears only when export demand exists and there is generation for it
                // to be counted against.
                if (exportDemand > 0 && lastGeneration > 0) {
                    tooltip.add(FeGoggle.dim(String.format(Locale.ROOT,
                            "Counted as demand: %,d FE/t of generation is spoken for", exportDemand)));
                }
            }
            if (isExportHeld()) {
                tooltip.add(Component.literal("    ").append(Component.literal(
                        "Back boss held: the buffer is below the mark, the branch comes first")
                        .withStyle(ChatFormatting.GOLD)));
            }
            // When the upstream lock is FORCE_OFF, the red lock line below replaces this gold
            // notice, so the two never show together.
            if (isManagedShed() && upstreamLock != FeLock.FORCE_OFF) {
                tooltip.add(Component.literal("    ").append(
                        Component.literal("An upstream panel is not feeding this board right now")
                                .withStyle(ChatFormatting.GOLD)));
            }
            if (upstreamLock == FeLock.FORCE_OFF) {
                tooltip.add(Component.literal("    ").append(
                        Component.literal("Locked off from the panel upstream").withStyle(ChatFormatting.RED)));
            }
            // Upstream reserve: one tank reads as a bank, several as a cascade.
            if (syncedTankCount == 1) {
                int pct = Math.round(reserveFillFraction() * 100);
                tooltip.add(Component.literal("    ").append(Component.literal(
                        String.format(Locale.ROOT, "Bank: %,d of %,d FE upstream (%d%%)", syncedReserveTotal, syncedReserveCapacity, pct))
                        .withStyle(syncedCoreOnly ? ChatFormatting.RED : pct >= 40 ? ChatFormatting.GREEN : ChatFormatting.YELLOW)));
            }
            if (syncedTankCount > 1) {
                int pct = Math.round(reserveFillFraction() * 100);
                tooltip.add(Component.literal("    ").append(Component.literal(String.format(Locale.ROOT,
                        "Cascade: %,d FE upstream (%d%%), %d of %d tanks holding", syncedReserveTotal, pct,
                        syncedReserveDepth, syncedTankCount))
                        .withStyle(syncedCoreOnly ? ChatFormatting.RED : pct >= 40 ? ChatFormatting.GREEN : ChatFormatting.YELLOW)));
                // The extra core-only warning is given only for a cascade. A single bank signals
                // the same state only through its red colour.
                if (syncedCoreOnly) {
                    tooltip.add(Component.literal("    ").append(Component.literal(
                            "Reserve low: what is left is held for Critical").withStyle(ChatFormatting.GOLD)));
                }
            }
        }
    }

    /** The supply and reserve hover lines for a board linked to a Battery Controller. */
    private void addLinkedSupplyLines(List<Component> tooltip) {
        tooltip.add(Component.literal("    ").append(Component.literal(
                String.format(Locale.ROOT, "Fed %,d FE/t, running %,d of %,d", lastGeneration, lastServedDemand, lastDemand))
                .withStyle(lastDemand > lastGeneration ? ChatFormatting.YELLOW : ChatFormatting.GREEN)));

        // The sign of the rate picks the wording: -300 reads "banks covering 300 FE/t", +300 reads
        // "banks charging 300 FE/t", and 0 reads "banks steady". Only a negative rate turns the
        // line gold.
        int rate = linkedReserveRate();
        String rideWord = rate < 0 ? "banks covering " + ReserveWords.fe(-rate) + " FE/t"
                : rate > 0 ? "banks charging " + ReserveWords.fe(rate) + " FE/t"
                : "banks steady";
        tooltip.add(Component.literal("    ").append(Component.literal(
                String.format(Locale.ROOT, "Controller: generating %s FE/t, %s", ReserveWords.fe(linkedGeneration()), rideWord))
                .withStyle(rate < 0 ? ChatFormatting.GOLD : ChatFormatting.GREEN)));

        // Outlook colour by ticks: 0 is gold, negative is green, under 1200 is red, under 12000 is
        // yellow, and anything larger is green again.
        int ticks = linkedShortInTicks();
        String outlook = ReserveWords.boardOutlook(ticks, linkedSettlePct(), rate);
        tooltip.add(Component.literal("    ").append(Component.literal("Reserve: " + outlook)
                .withStyle(ticks == 0 ? ChatFormatting.GOLD : ticks < 0 ? ChatFormatting.GREEN
                        : ticks < 1200 ? ChatFormatting.RED : ticks < 12000 ? ChatFormatting.YELLOW : ChatFormatting.GREEN)));

        // The capacitor line needs both a count and a refill rate above zero.
        if (storeCount > 0 && storeCharged > 0) {
            tooltip.add(FeGoggle.dim(String.format(Locale.ROOT,
                    "Starter Capacitor%s refilling %s FE/t from the controller's spare",
                    storeCount == 1 ? "" : "s", ReserveWords.fe(storeCharged))));
        }
    }

    /** The ride estimate as a sentence: stable, or the time left as m:ss. */
    private String rideText() {
        // Integer.MAX_VALUE is the stable marker and is never turned into a time.
        if (lastEnduranceTicks == Integer.MAX_VALUE) return "stable, generation covers the running set";
        // Partial seconds are dropped: 1250 ticks is 62 seconds, which prints as "1:02 remaining".
        int seconds = lastEnduranceTicks / 20;
        return String.format(Locale.ROOT, "%d:%02d remaining", seconds / 60, seconds % 60);
    }

    /**
     * Per priority tier, how many devices there are and how many of them are lit.
     * Locked-off devices and storage are skipped.
     */
    public TierRollCall tierRollCall() {
        // Once built, the roll call is returned from the cache until the field is set back to
        // null.
        if (cachedRollCall != null) return cachedRollCall;
        // One slot per priority, indexed by ordinal, the same index deviceTierByte writes into
        // node tiers.
        int tiers = FePriority.values().length;
        int[] total = new int[tiers];
        int[] served = new int[tiers];
        for (BranchDevice d : roster) {
            // Locked-off devices and storage are left out of both counts. Dark devices count
            // toward total but not served.
            if (d.lock() == FeLock.FORCE_OFF || d.isStorage()) continue;
            int t = d.priority().ordinal();
            total[t]++;
            if (!d.isDark()) served[t]++;
        }
        // The record holds these arrays themselves, so every caller shares the cached arrays.
        cachedRollCall = new TierRollCall(total, served);
        return cachedRollCall;
    }

    // --- the knobs ------------------------------------------------------------------------
    // Config values, with defaults when the config cannot be read.

    /** The buffer's capacity in FE. */
    public static int bufferCapacity() {
        // Any RuntimeException from the read gives 512,000 FE.
        try { return ModConfiguration.COMMON.pduBufferCapacity.get(); }
        catch (RuntimeException e) { return 512_000; }
    }

    /** Idle drain per tick: the configured value over 20. */
    public static int idleDrainPerTick() {
        // The configured value is divided with integer division and clamped at 0, so 1,030 becomes
        // 51. The fallback is already per tick.
        try { return Math.max(0, ModConfiguration.COMMON.pduIdleDrain.get() / 20); }
        catch (RuntimeException e) { return 51; }
    }

    /** Reserve floor percent. Default 15. */
    private static int reserveFloorPct() {
        // Unlike the idle drain and the ride horizon, the configured percent is returned without
        // clamping.
        try { return ModConfiguration.COMMON.pduReserveFloorPct.get(); }
        catch (RuntimeException e) { return 15; }
    }

    /** Restore target as a fraction. Default 0.45. */
    private static float restoreSocFraction() {
        // The percent is turned into a fraction, so 45 becomes 0.45.
        try { return ModConfiguration.COMMON.pduRestoreSocPct.get() / 100.0f; }
        catch (RuntimeException e) { return 0.45f; }
    }

    /** Burst margin as a fraction. Default 0.10. */
    private static float burstMarginFraction() {
        // Same conversion as the restore target: 10 becomes 0.10.
        try { return ModConfiguration.COMMON.pduBurstMarginPct.get() / 100.0f; }
        catch (RuntimeException e) { return 0.10f; }
    }

    /** Dwell window. Default 60 ticks (3 s). */
    private static int dwellTicks() {
        // Returned as configured, with no clamp.
        try { return ModConfiguration.COMMON.pduDwellTicks.get(); }
        catch (RuntimeException e) { return 60; }
    }

    /** Restore interval. Default 20 ticks. */
    private static int restoreIntervalTicks() {
        // Returned as configured, with no clamp.
        try { return ModConfiguration.COMMON.pduRestoreIntervalTicks.get(); }
        catch (RuntimeException e) { return 20; }
    }

    /** Survivable-ride horizon, at least 1 tick. Default 600 ticks (30 s). */
    private static int rideHorizonTicks() {
        // Configured values below 1 are raised to 1. The 600-tick fallback applies only when the
        // read throws.
        try { return Math.max(1, ModConfiguration.COMMON.pduRideHorizonTicks.get()); }
        catch (RuntimeException e) { return 600; }
    }

    // Config reads; each falls back to its default when the config is not available.
    private static int supplyReadIntervalTicks() {
        try {
            // The lower bound of 1 keeps the interval positive, so a configured 0 or negative
            // value becomes one tick.
            return Math.max(1, ModConfiguration.COMMON.pduSupplyReadIntervalTicks.get());
        } catch (RuntimeException e) {
            return 10;
        }
    }

    // Configured as a percentage, returned as a fraction.
    private static float observedDecay() {
        try {
            // Float division turns a configured 98 into 0.98. No clamp is applied here.
            return ModConfiguration.COMMON.pduObservedDecayPct.get() / 100.0f;
        } catch (RuntimeException e) {
            return 0.98f;
        }
    }

    private static int fillTicks() {
        try {
            // Clamped like the read interval, so a configured 0 yields 1.
            return Math.max(1, ModConfiguration.COMMON.pduFillTicks.get());
        } catch (RuntimeException e) {
            return 40;
        }
    }

    // Default tuning with the learn duration taken from the config.
    private static PduLoadModel.Tuning loadModelTuning() {
        PduLoadModel.Tuning tuning = PduLoadModel.Tuning.DEFAULT;
        try {
            // Only the learn duration comes from the config. The other three fields are copied
            // from DEFAULT, so a failed read returns DEFAULT unchanged.
            return new PduLoadModel.Tuning(ModConfiguration.COMMON.pduLearnTicks.get(), tuning.emaAlpha(),
                    tuning.peakDecay(), tuning.maxTracked());
        } catch (RuntimeException e) {
            return tuning;
        }
    }

    private static boolean exportPolicyEnabled() {
        try {
            return ModConfiguration.COMMON.pduExportPolicy.get();
        } catch (RuntimeException e) {
            return true;
        }
    }

    private static boolean coreProtectionEnabled() {
        try {
            return ModConfiguration.COMMON.pduCoreProtection.get();
        } catch (RuntimeException e) {
            return true;
        }
    }

    private static int coreProtectionPct() {
        try {
            // Returned as a whole percentage, so 20 means twenty percent, not 0.2.
            return ModConfiguration.COMMON.pduCoreProtectionPct.get();
        } catch (RuntimeException e) {
            return 20;
        }
    }
}
