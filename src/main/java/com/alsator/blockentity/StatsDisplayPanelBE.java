/*
 * Keeps the state behind one stats display panel: named data channels, up to 16 RS network states,
 * a registry of data sources, and one map of links per kind of linked device. Devices call the
 * register-or-update methods to create or refresh their entry, and the remove-by-position methods
 * to drop it. Every mutating path raises needsSync and calls setChanged() only when an entry was
 * actually added, removed or changed. Unchanged polls therefore leave the block entity clean. In a
 * multiblock panel, non-controller segments hand out the controller's FE consumer, so all segments
 * draw on one pooled buffer.
 */
package com.alsator.blockentity;

import com.alsator.antenna.AntennaTier;
import com.alsator.antenna.RangeAttachment;
import com.alsator.data.AnnotationManager;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.efficiency.EfficiencyScore;
import com.alsator.efficiency.EfficiencyTrace;
import com.alsator.efficiency.GradeHistory;
import com.alsator.power.FeConsumer;
import com.alsator.power.FeProfiles;
import com.alsator.power.IFeConsumer;
import com.alsator.rs.RsNetworkState;
import com.alsator.train.TrainMapData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;
import com.alsator.display.BattleCompactTargetHandler;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import java.util.Set;
import com.alsator.CreateStats;
import com.alsator.ModConfiguration;
import com.alsator.compat.SimulatedCompat;
import com.alsator.compat.SimulatedCompatHelper;
import com.alsator.data.MetricType;
import com.alsator.power.FeLoadCurve;
import com.alsator.power.FePowerFx;
import com.alsator.train.TrainNetworkScanner;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import com.alsator.compat.DieselCompatHelper;
import com.alsator.topology.NetworkDiscovery;
import com.alsator.topology.NetworkGraph;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import net.minecraft.core.Vec3i;
import com.alsator.util.InventoryLookupHelper;
import com.alsator.util.StockpileSwitchMetrics;
import com.simibubi.create.content.fluids.tank.BoilerData;
import com.simibubi.create.content.kinetics.gauge.SpeedGaugeBlockEntity;
import com.simibubi.create.content.kinetics.gauge.StressGaugeBlockEntity;
import com.simibubi.create.content.redstone.thresholdSwitch.ThresholdSwitchBlockEntity;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import com.alsator.battle.BattleObserverSnapshot;
import com.alsator.data.TimeSeriesStore;
import com.alsator.efficiency.EfficiencyGrader;
import com.alsator.efficiency.EfficiencyInputs;
import com.alsator.efficiency.EfficiencyNbt;
import com.alsator.efficiency.EfficiencySampler;
import com.alsator.renderer.DisplayTextureManager;
import java.util.LinkedHashSet;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import com.alsator.util.InstrumentSourceHelper;
import java.util.Objects;
import net.minecraft.world.item.ItemStack;
import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.FreightManifest;
import com.alsator.train.manifest.FreightManifestLine;
import com.alsator.train.manifest.FreightManifestLogic;
import com.alsator.train.manifest.FreightManifestSavedData;
import com.alsator.train.manifest.FreightManifestStationResolver;
import com.alsator.train.manifest.FreightManifestValidationResult;
import com.alsator.train.manifest.FreightStationCargoView;
import com.alsator.train.manifest.FreightStationLink;
import com.alsator.train.manifest.ManifestOperation;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.station.GlobalStation;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import com.alsator.train.manifest.FreightManifestResourceKey;
import com.alsator.train.manifest.TrainCargoSnapshot;
import com.simibubi.create.Create;

/**
 * Every mutating method here reports whether it changed anything, and on a change it sets
 * needsSync together with setChanged, so a caller that edits the maps directly must do the same.
 */
public class StatsDisplayPanelBE extends BlockEntity implements IAutoDataReceiver, RangeAttachment, IFeConsumer {
    /*
     * Collects readings from linked machines into named data channels and keeps one position-keyed
     * link map for each kind of linked block. A source is registered under an id, and its channels use
     * ids that start with "src_" plus that id, so removing a source also removes its channels by
     * prefix. Every removal path, whether by position or by age in pruneStaleSources, ends the same
     * way. It recomputes derived state (train connection, sourceType, the redstone channel and the
     * settings selections) through normalizeSettingsState. Then it sets needsSync and calls
     * setChanged, but only when something changed.
     */

    /*
     * Keeps a stats display panel's metric channels, linked devices and multiblock layout, and sends
     * changes to clients. Data handlers register the sending source and build a channel key from its
     * id and a line index or auto key. They add a timestamped sample, then mark the panel for sync.
     * The server tick runs the FE power step first, and an unpowered panel skips all later work.
     * Otherwise it does a one-time post-load multiblock check, the debounced block-update send,
     * redstone output, range-link ticks, auto scanning and polling, staleness pruning, efficiency and
     * topology work, and train-map scanning. Multiblock fields are written directly on other panels
     * when the board splits or reforms.
     */

    /*
     * Turns a display panel block entity into the controller or a member of a rectangular multiblock.
     * It also finds data sources in a cube around itself and drives the topology and train-map views.
     * detectAndFormMultiblock writes the controller position and size into every panel it reaches, so
     * each member can rebuild its member list alone. Source scans record what they find in
     * scanSettings, and later polls re-read only the entries that are active and enabled. Topology and
     * train-map scans run while their graph type is selected, or for 100 ticks after the matching
     * mark...Active call. Changes raise needsSync and call setChanged.
     */

    /*
     * Reads live values from the machines next to the panel and from what observers look at, and files
     * each reading as an auto-data sample under a registered source. autoReadFromNearby picks a branch
     * by the neighbour's concrete type and emits metrics through onAutoData. It also records or clears
     * the block that an observer-style source is watching. readObservedItemHandler and
     * publishBattleScreenChannels publish totals and then zero channels whose metric disappeared, so
     * stale values do not linger. These passes, and refreshDiscoveredSourceChannels, find a source's
     * channels by the id prefix "src_<sourceId>_auto_".
     */

    /*
     * Block entity behind a stats display panel. It keeps named data channels of time-series samples,
     * registries of linked sources and devices, multiblock size, redstone-output settings, efficiency
     * grading, a cached topology graph and train-map state. A settings change goes through
     * setSettings, which normalizes the settings and then calls refreshDerivedDataAfterSettingsChange;
     * that method recomputes efficiency or topology on the server, depending on the graph type.
     * Mutators set needsSync and call setChanged so that saveAdditional persists the new state. A
     * non-controller panel passes range checks and antenna lookups to its controller through
     * getControllerBE.
     */

    /*
     * Stores and syncs the state of one stats display panel: its data channels, a keyed registry of
     * source configs, several maps of links to other blocks keyed by position-derived ids, and
     * settings for the multiblock, redstone output, antenna, efficiency grading, train map and RS
     * networks. getUpdateTag uses saveSyncAdditional to write a compact tag: channel and grade history
     * previews are capped at 180 and RS networks use a focused sync form. loadAdditional reads that
     * tag and also older layouts and the full RS form. It clears each collection before refilling it,
     * so a load replaces state rather than merging into it. On the client, handleUpdateTag runs the
     * same loader and then marks the display texture for redraw.
     */

    /*
     * Holds the display panel's settings and defines four nested value types that the panel keeps and
     * persists. DataChannel pairs a label with a time-series sample store and an inclusive alert
     * threshold. SafetyClutchLink, KineticFlywheelLink and AutoTransmissionClutchLink each cache a
     * snapshot of a source block entity at a fixed position. Each link follows one cycle: updateFrom
     * copies the source's current values and returns whether anything differed, save writes the
     * snapshot to a CompoundTag, and load rebuilds it. Every link and channel owns its own settings
     * instance, so the snapshot does not change when the source's objects change.
     */

    /*
     * Holds per-source snapshots for a panel block entity: LoadBalancerLink mirrors a load balancer's
     * state and MiniDisplayLink mirrors a mini display controller's state, each identified by a string
     * id and the source's block position. A caller passes the live source and the current game time to
     * updateFrom, which copies every tracked value and returns true if any stored value differed. That
     * result tells the caller whether anything moved since the last poll. save and load round-trip a
     * snapshot through a CompoundTag with fixed key names. load fills gaps left by absent keys or
     * unknown enum names with the same defaults the constructors use, so a partial tag still yields a
     * usable link.
     */

    /*
     * Keeps, for a stats display panel, snapshots of two kinds of linked sources: freight-manifest
     * clipboards (FreightManifestLink) and train station blocks (TrainStationLink). Each link's
     * updateFrom first builds every new value into locals from live sources: the clipboard's station
     * link, saved manifest data, station state, present trains and inbound map data. It then compares
     * each local with the stored field and replaces only those that differ. It returns whether
     * anything changed, so the caller can decide whether to resave or resync. Getters hand out copies
     * of the mutable view objects, so callers never edit stored state. Links round-trip through
     * CompoundTag, and missing keys fall back to constructor defaults.
     */

    /*
     * Holds a display-panel block entity that receives data, attaches to a range source and consumes
     * FE, plus the nested records it keeps per linked source. TrainStationLink stores the last known
     * state of one train station: its manifest, its delivery board, the docked train and the next
     * inbound train. Its static helpers turn a TrainMapData snapshot and cargo views into ranked
     * inbound previews and one-line status strings. BattleScreenLink folds a battle screen's observer
     * snapshots into totals and reports whether anything visible changed. Both links round-trip
     * through NBT, and load falls back to defaults for keys that are absent.
     */

    /**
     * The pooled profile gets the method reference this::panelCount rather than a fixed number, so
     * the count is read from the panel when the profile asks for it; loadAdditional restores this
     * consumer's state with feConsumer.load(tag).
     */
    protected final FeConsumer feConsumer = FeConsumer.forBlockEntity(this,
            FeProfiles.pooled("statsDisplayPanel", this::panelCount));

    public static final int MAX_LINE_CHANNELS = 4;

    /**
     * Keyed by channel id, and auto-data channels follow the "src_<sourceId>_auto_<metricId>"
     * pattern that the prefix scans below depend on. Insertion order is kept, so those scans visit
     * channels in the order they were first created.
     */
    private final LinkedHashMap<String, DataChannel> channels;

    /**
     * No initializer here, so this stays null until something assigns it.
     */
    private StatsDisplaySettings settings;

    /**
     * Raised when an observed target is set or cleared with a real change. This code only sets it
     * and never resets it.
     */
    private boolean needsSync;

    // ── Source Registry ──
    /** Source type of this panel. */
    private String sourceType;

    /**
     * Set by markStatsDisplayLinkOptInRequired; cleared by any arriving source data, or by tick
     * once more than 60 ticks pass after the hint tick.
     */
    private boolean statsDisplayLinkOptInRequired;

    /**
     * Empty string means no hint; it must never be null, because equals and isEmpty are called on
     * it without a check.
     */
    private String statsDisplayLinkHintSourceType;

    /**
     * Game tick of the latest mark; false flag, empty type and 0 together mean the hint is fully
     * cleared.
     */
    private long statsDisplayLinkHintTick;

    @Override public FeConsumer feConsumer() {
        // A non-controller segment delegates to the controller's buffer. The c != this check
        // covers a controller lookup that resolves back to this block entity; in that case it
        // falls through and returns its own buffer.
        if (!isController) {
            StatsDisplayPanelBE c = getControllerBE();
            if (c != this) return c.feConsumer;
        }
        return feConsumer;
    }

    /** Number of sub-blocks in this panel; scales the pooled FE buffer. */
    public int panelCount() {
        // Never returns less than 1, even if either dimension is 0. Instance fields hold 0 until
        // their initializers run, so a call made while feConsumer is being built would still give
        // 1. Example: a 3 wide by 2 high panel gives 6.
        return Math.max(1, multiblockWidth * multiblockHeight);
    }

    // ===================================================================
    // REGISTERED SOURCES
    // ===================================================================

    /** All registered data sources */
    private final LinkedHashMap<String, SourceConfig> sourceRegistry;

    /**
     * These link maps and the ones below use ids from the create*LinkId helpers, so each block
     * position holds at most one link of each kind; on load, entries are keyed by link.getId() and
     * a repeated id keeps only the last entry read.
     */
    private final LinkedHashMap<String, SafetyClutchLink> safetyClutchLinks;

    private final LinkedHashMap<String, KineticFlywheelLink> kineticFlywheelLinks;

    private final LinkedHashMap<String, AutoTransmissionClutchLink> autoTransmissionClutchLinks;

    private final LinkedHashMap<String, LoadBalancerLink> loadBalancerLinks;

    private final LinkedHashMap<String, BattleScreenLink> battleScreenLinks;

    private final LinkedHashMap<String, FreightManifestLink> freightManifestLinks;

    /**
     * Refreshed from their stations after every successful train-map scan; any non-empty link map
     * keeps the periodic staleness pruning running.
     */
    private final LinkedHashMap<String, TrainStationLink> trainStationLinks;

    private final LinkedHashMap<String, MiniDisplayLink> miniDisplayLinks;

    /**
     * These three helpers write into the same root tag as the panel, with true passed when writing
     * the sync form; on load they are told whether the level is client-side.
     */
    private final AerialLinks aerialLinks = new AerialLinks(this);

    /** Ground range links. */
    private final GroundLinks groundLinks = new GroundLinks(this);

    /** Seismic range links. */
    private final SeismicLinks seismicLinks = new SeismicLinks(this);

    /** Monotonic counter for generating unique auto source IDs. */
    private int nextAutoSourceIndex = 0;

    // ── Multiblock state ──
    /** True when this BE is the controller of the multiblock. */
    private boolean isController = true;

    /**
     * A standalone or controlling panel points at its own position. A null value on a
     * non-controller makes post-load validation skip straight to done.
     */
    private BlockPos controllerPos;

    /** Width in blocks (left-right). 1 for single block. */
    private int multiblockWidth = 1;

    /** Height in blocks (top-bottom). 1 for single block. */
    private int multiblockHeight = 1;

    private boolean multiblockMergeDisabled = false;

    // ── Redstone power ──
    @SuppressWarnings("unused")
    private int cachedRedstonePower;

    /**
     * Gates the per-tick redstone recompute; cachedRedstonePower holds the last emitted level so
     * neighbours are notified only on change.
     */
    private boolean redstoneEnabled;

    /**
     * An empty string means no redstone channel. It is reset whenever the channel it names is
     * removed.
     */
    private String redstoneChannelId;

    private float redstoneThreshold;

    private boolean redstoneAbove;

    /**
     * A value of 0 selects threshold output (0 or 15); any other value selects output proportional
     * to the channel's sample range.
     */
    private int redstoneMode;

    // --- Annotations ---
    private AnnotationManager annotationManager;

    // ==================== Source scan (manual Start / Auto Scan) ====================
    private ScanSettings scanSettings;

    /**
     * Both cooldowns are set back to 0 whenever the scan mode changes.
     */
    private int scanCooldown;

    // ── Data polling ──
    /** Ticks until next data poll. */
    private int dataPollCooldown = 0;

    /** How often (ticks) to poll device BEs for fresh data. */
    private static final int DATA_POLL_INTERVAL = 20;

    // ── Efficiency scoring ──
    private GradeHistory gradeHistory;

    private EfficiencyScore latestEfficiencyScore;

    private EfficiencyTrace latestEfficiencyTrace;

    private int efficiencyRecalcCooldown = 0;

    private static final int EFFICIENCY_RECALC_INTERVAL = 40;

// every 2 seconds
    @SuppressWarnings("unused")
    private Object cachedNetworkGraph = null;

    @SuppressWarnings("unused")
    private long lastTopologyScanTick = 0;

    private static final int TOPOLOGY_SCAN_INTERVAL = 100;

    private boolean hasTrainConnection = false;

    /** Latest train map scan result. */
    private TrainMapData trainMapData;

    private long lastTrainScanTick = 0L;

    private long lastTrainConnectionTick = 0L;

    private long lastTrainActivityTick = 0L;

    private long lastTopologyActivityTick = 0L;

    /**
     * A scan interval of 2 means at most every other tick. 6000 ticks of train connection timeout
     * is five minutes at 20 ticks per second, and the 100-tick activity windows are five seconds.
     */
    private static final int TRAIN_SCAN_INTERVAL = 2;

    private static final int TRAIN_CONNECTION_TIMEOUT = 6000;

    private static final int TRAIN_ACTIVITY_WINDOW = 100;

    private static final int TOPOLOGY_ACTIVITY_WINDOW = 100;

    /**
     * The idle timeout (600 ticks, 30 s) is half the prune timeout (1200 ticks, 60 s), so a silent
     * source reaches idle before it can be pruned. At 20 ticks per second, the removed-source
     * delay of 40 ticks is 2 s and the link hint timeout of 60 ticks is 3 s.
     */
    private static final long SOURCE_IDLE_TIMEOUT = 600L;

    private static final long SOURCE_PRUNE_TIMEOUT = 1200L;

    private static final long REMOVED_SOURCE_PRUNE_DELAY = 40L;

    private static final long STATS_DISPLAY_LINK_HINT_TIMEOUT = 60L;

    /**
     * Each group string is wrapped in its own compound under key "p", because a ListTag here holds
     * compounds.
     */
    private final List<String> trainMapGroups;

    private static final int DEFAULT_SYNC_DEBOUNCE_TICKS = 10;

    /** Debounce counter for sync packets. */
    private int syncDebounce;

    // ── Post-load topology self-healing ──

    /**
     * Set to {@code true} after the one-time post-load topology validation has run.
     */
    private boolean postLoadTopologyValidated = false;

    /**
     * Counts the ticks spent waiting for unloaded chunks during post-load validation.
     */
    private int postLoadRetryTicks = 0;

    private static final int POST_LOAD_RETRY_MAX = 20;

    // --- Antenna ---
    private AntennaTier antennaTier;

    /** RS network states, keyed by id */
    private final Map<String, RsNetworkState> rsNetworks = new LinkedHashMap<>();

    /**
     * 1,000,000,000 nanoseconds, i.e. one second. It is measured in nanoseconds, not game ticks.
     */
    private static final long SETTINGS_HOLD_NANOS = 1000000000L;

    private long settingsHoldUntil;

    /**
     * A new panel starts as a single-block controller: isController is true, its size is 1 by 1,
     * and controllerPos is its own position. String fields start empty rather than null, and the
     * efficiency results and train map start null until computed.
     */
    public StatsDisplayPanelBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        channels = new LinkedHashMap<>();
        needsSync = false;
        sourceType = "";
        statsDisplayLinkOptInRequired = false;
        statsDisplayLinkHintSourceType = "";
        statsDisplayLinkHintTick = 0L;
        sourceRegistry = new LinkedHashMap<>();
        safetyClutchLinks = new LinkedHashMap<>();
        kineticFlywheelLinks = new LinkedHashMap<>();
        autoTransmissionClutchLinks = new LinkedHashMap<>();
        loadBalancerLinks = new LinkedHashMap<>();
        battleScreenLinks = new LinkedHashMap<>();
        freightManifestLinks = new LinkedHashMap<>();
        trainStationLinks = new LinkedHashMap<>();
        miniDisplayLinks = new LinkedHashMap<>();
        cachedRedstonePower = 0;
        redstoneEnabled = false;
        redstoneChannelId = "";
        redstoneThreshold = 0.0F;
        redstoneAbove = true;
        redstoneMode = 0;
        annotationManager = new AnnotationManager();
        scanSettings = new ScanSettings();
        scanCooldown = 0;
        gradeHistory = new GradeHistory();
        latestEfficiencyScore = null;
        latestEfficiencyTrace = null;
        trainMapData = null;
        trainMapGroups = new ArrayList<>();
        syncDebounce = 0;
        settings = new StatsDisplaySettings();
        // Pointing controllerPos at itself keeps controller lookups valid before any multiblock
        // merge.
        controllerPos = pos;
        antennaTier = AntennaTier.NONE;
    }

    // ========== Data Channels ==========

    public DataChannel getOrCreateChannel(String channelId, String label) {
        // The label is used only when the channel is first created. A later call with the same ID
        // and a different label returns the existing channel unchanged.
        return channels.computeIfAbsent(channelId, id -> new DataChannel(id, label));
    }

    @Nullable public DataChannel getChannel(String channelId) {
        return channels.get(channelId);
    }

    public List<DataChannel> getActiveChannels() {
        // A channel counts as active once its store holds at least one sample. Empty channels stay
        // registered but are left out.
        List<DataChannel> result = new ArrayList<>();
        for (DataChannel channel : channels.values()) {
            if (channel.getStore().getSampleCount() > 0) {
                result.add(channel);
            }
        }
        return result;
    }

    public List<DataChannel> getVisibleChannels() {
        List<DataChannel> result = new ArrayList<>();
        for (DataChannel channel : channels.values()) {
            // Same filter as getActiveChannels, plus the per-channel hidden flag from the display
            // settings.
            if (channel.getStore().getSampleCount() > 0 && !settings.isChannelHidden(channel.getId())) {
                result.add(channel);
            }
        }
        return result;
    }

    public Map<String, DataChannel> getAllChannels() {
        // Returns the live map, not a copy, so callers that modify it change the panel's channels
        // directly.
        return channels;
    }

    // ========== RS Networks ==========

    public Map<String, RsNetworkState> getRsNetworks() {
        return rsNetworks;
    }

    @Nullable public RsNetworkState getRsNetwork(String networkId) {
        return networkId == null ? null : rsNetworks.get(networkId);
    }

    public RsNetworkState getOrCreateRsNetwork(String networkId) {
        // A null or empty ID never enters the map.
        if (networkId != null && !networkId.isEmpty()) {
            // At most 16 networks: the oldest entry is dropped to make room for a new one
            if (!rsNetworks.containsKey(networkId) && rsNetworks.size() >= 16) {
                // The map is insertion-ordered and computeIfAbsent never reorders existing keys,
                // so the first key is the oldest network. Example: with 16 networks stored, a 17th
                // new ID evicts the first one added. Looking up an ID that already exists never
                // evicts anything.
                Iterator<String> iterator = rsNetworks.keySet().iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    iterator.remove();
                }
            }
            // Returns the existing state for a known ID, so repeated calls share one object.
            return rsNetworks.computeIfAbsent(networkId, id -> new RsNetworkState());
        }
        // The fallback object is not stored in rsNetworks, so nothing written to it is kept by the
        // panel.
        return new RsNetworkState();
    }

    public void removeRsNetwork(String networkId) {
        if (networkId != null) {
            rsNetworks.remove(networkId);
        }
    }

    public String rsFocusedItemId() {
        return "";
    }

    // ========== Source Registry ==========

    @Override
    public SourceConfig registerOrUpdateSource(BlockPos pos, String sourceType) {
        return registerOrUpdateSource(pos, sourceType, false);
    }

    /** Exact-type variant: only reuses an existing entry at the position when its
     *  source type matches. */
    public SourceConfig registerOrUpdateSourceExact(BlockPos pos, String sourceType) {
        return registerOrUpdateSource(pos, sourceType, true);
    }

    /**
     * Returns the first registry entry at this position that qualifies, or creates a new one. In
     * non-exact mode any entry at the position qualifies. In exact mode an entry with a different
     * type is skipped, unless the requested type is empty, in which case any type matches. Reusing
     * an entry only refreshes its timestamp and possibly its type. It does not raise needsSync.
     */
    private SourceConfig registerOrUpdateSource(BlockPos pos, String sourceType, boolean exact) {
        for (SourceConfig config : sourceRegistry.values()) {
            // Registry order decides which entry wins when several share a position, because the
            // loop returns on the first match.
            if (!config.getSourcePos().equals(pos)
                    || exact && !sourceType.isEmpty() && !config.getSourceType().equals(sourceType)) {
                continue;
            }
            // An empty requested type never overwrites a stored one. In non-exact mode, a
            // different non-empty type replaces the stored type on the matched entry.
            if (!config.getSourceType().equals(sourceType) && !sourceType.isEmpty()) {
                config.setSourceType(sourceType);
            }
            // With no level attached, timestamps fall back to tick 0.
            config.setLastDataTick(level != null ? level.getGameTime() : 0L);
            return config;
        }
        // Builds the ID from the type. Example: "Battle Bridge" lowercases to "battle bridge", and
        // the space becomes "_", giving "battle_bridge". An empty type gives the prefix "source"
        // instead.
        String prefix = sourceType.toLowerCase().replaceAll("[^a-z0-9]", "_");
        if (prefix.isEmpty()) {
            prefix = "source";
        }
        // Pre-increment means the first ID ends in _1, for example "battle_bridge_1". Each new
        // source takes the next number, whatever its prefix.
        String sourceId = prefix + "_" + ++nextAutoSourceIndex;
        SourceConfig config = new SourceConfig(sourceId, pos, sourceType);
        long gt = level != null ? level.getGameTime() : 0L;
        config.setFirstConnectTick(gt);
        config.setLastDataTick(gt);
        sourceRegistry.put(sourceId, config);
        // Only creating a new source flags a client sync and marks the block entity dirty.
        needsSync = true;
        setChanged();
        return config;
    }

    public LinkedHashMap<String, SourceConfig> getSourceRegistry() {
        return sourceRegistry;
    }

    // ========== Safety Clutch Links ==========

    public boolean removeSafetyClutchByPosition(BlockPos pos) {
        // Returns false and leaves sync state untouched when no link exists at that position, so
        // repeated removals are harmless no-ops.
        String linkId = createSafetyClutchLinkId(pos);
        if (safetyClutchLinks.remove(linkId) == null) {
            return false;
        }
        needsSync = true;
        setChanged();
        return true;
    }

    public SafetyClutchLink registerOrUpdateSafetyClutch(BlockPos pos, SafetyClutchBE clutch) {
        String linkId = createSafetyClutchLinkId(pos);
        // The link is created on first contact and refreshed on every later call. updateFrom
        // returns whether anything in the link changed, which decides whether a sync is flagged.
        SafetyClutchLink link = safetyClutchLinks.get(linkId);
        boolean changed = false;
        if (link == null) {
            // The position is stored immutable so the key position cannot change if the caller
            // reuses a mutable BlockPos.
            link = new SafetyClutchLink(linkId, pos.immutable());
            safetyClutchLinks.put(linkId, link);
            changed = true;
        }
        if (link.updateFrom(clutch, level != null ? level.getGameTime() : 0L)) {
            changed = true;
        }
        if (changed) {
            needsSync = true;
            setChanged();
        }
        return link;
    }

    public Collection<SafetyClutchLink> getSafetyClutchLinks() {
        return safetyClutchLinks.values();
    }

    @Nullable public SafetyClutchLink getSafetyClutchLink(String linkId) {
        return safetyClutchLinks.get(linkId);
    }

    public boolean hasSafetyClutchLinks() {
        return !safetyClutchLinks.isEmpty();
    }

    // ========== Kinetic Flywheel Links ==========

    public boolean removeKineticFlywheelByPosition(BlockPos pos) {
        // Same contract as the safety clutch removal: true only when a link was actually removed.
        String linkId = createKineticFlywheelLinkId(pos);
        if (kineticFlywheelLinks.remove(linkId) == null) {
            return false;
        }
        needsSync = true;
        setChanged();
        return true;
    }

    public KineticFlywheelLink registerOrUpdateKineticFlywheel(BlockPos pos, KineticFlywheelBE flywheel) {
        String linkId = createKineticFlywheelLinkId(pos);
        // Follows the same create-then-refresh pattern as the safety clutch links.
        KineticFlywheelLink link = kineticFlywheelLinks.get(linkId);
        boolean changed = false;
        if (link == null) {
            link = new KineticFlywheelLink(linkId, pos.immutable());
            kineticFlywheelLinks.put(linkId, link);
            changed = true;
        }
        if (link.updateFrom(flywheel, level != null ? level.getGameTime() : 0L)) {
            changed = true;
        }
        if (changed) {
            needsSync = true;
            setChanged();
        }
        return link;
    }

    public Collection<KineticFlywheelLink> getKineticFlywheelLinks() {
        return kineticFlywheelLinks.values();
    }

    @Nullable public KineticFlywheelLink getKineticFlywheelLink(String linkId) {
        return kineticFlywheelLinks.get(linkId);
    }

    public boolean hasKineticFlywheelLinks() {
        return !kineticFlywheelLinks.isEmpty();
    }

    // ========== Auto Transmission Clutch Links ==========

    public boolean removeAutoTransmissionClutchByPosition(BlockPos pos) {
        // Same contract as the other removals: false when nothing was stored under this position's
        // ID.
        String linkId = createAutoTransmissionClutchLinkId(pos);
        if (autoTransmissionClutchLinks.remove(linkId) == null) {
            return false;
        }
        needsSync = true;
        setChanged();
        return true;
    }

    public AutoTransmissionClutchLink registerOrUpdateAutoTransmissionClutch(BlockPos pos, AutoTransmissionClutchBE clutch) {
        String linkId = createAutoTransmissionClutchLinkId(pos);
        // Same create-then-refresh pattern, keyed by this position's transmission clutch link ID.
        AutoTransmissionClutchLink link = autoTransmissionClutchLinks.get(linkId);
        boolean changed = false;
        if (link == null) {
            link = new AutoTransmissionClutchLink(linkId, pos.immutable());
            autoTransmissionClutchLinks.put(linkId, link);
            changed = true;
        }
        if (link.updateFrom(clutch, level != null ? level.getGameTime() : 0L)) {
            changed = true;
        }
        if (changed) {
            needsSync = true;
            setChanged();
        }
        return link;
    }

    public Collection<AutoTransmissionClutchLink> getAutoTransmissionClutchLinks() {
        return autoTransmissionClutchLinks.values();
    }

    @Nullable public AutoTransmissionClutchLink getAutoTransmissionClutchLink(String linkId) {
        return autoTransmissionClutchLinks.get(linkId);
    }

    public boolean hasAutoTransmissionClutchLinks() {
        return !autoTransmissionClutchLinks.isEmpty();
    }

    // ========== Load Balancer Links ==========

    public boolean removeLoadBalancerByPosition(BlockPos pos) {
        // Same contract as the other removals: only a real removal flags a sync.
        String linkId = createLoadBalancerLinkId(pos);
        if (loadBalancerLinks.remove(linkId) == null) {
            return false;
        }
        needsSync = true;
        setChanged();
        return true;
    }

    public LoadBalancerLink registerOrUpdateLoadBalancer(BlockPos pos, LoadBalancerBE loadBalancer) {
        String linkId = createLoadBalancerLinkId(pos);
        // Same create-then-refresh pattern, keyed by this position's load balancer link ID.
        LoadBalancerLink link = loadBalancerLinks.get(linkId);
        boolean changed = false;
        if (link == null) {
            link = new LoadBalancerLink(linkId, pos.immutable());
            loadBalancerLinks.put(linkId, link);
            changed = true;
        }
        if (link.updateFrom(loadBalancer, level != null ? level.getGameTime() : 0L)) {
            changed = true;
        }
        if (changed) {
            needsSync = true;
            setChanged();
        }
        return link;
    }

    public Collection<LoadBalancerLink> getLoadBalancerLinks() {
        return loadBalancerLinks.values();
    }

    @Nullable public LoadBalancerLink getLoadBalancerLink(String linkId) {
        return loadBalancerLinks.get(linkId);
    }

    public boolean hasLoadBalancerLinks() {
        return !loadBalancerLinks.isEmpty();
    }

    // ========== Battle Display Links ==========

    public boolean removeBattleScreenByPosition(BlockPos pos) {
        // Removes only the battle screen link. The "Battle Bridge" source entry that registration
        // created stays in the source registry.
        String linkId = createBattleScreenLinkId(pos);
        if (battleScreenLinks.remove(linkId) == null) {
            return false;
        }
        needsSync = true;
        setChanged();
        return true;
    }

    public BattleScreenLink registerOrUpdateBattleScreen(BlockPos pos, BattleScreenDisplayBE display) {
        // A view mode of -1 means keep the link's current mode, because only values of 0 or more
        // are applied.
        return registerOrUpdateBattleScreen(pos, display, -1);
    }

    public BattleScreenLink registerOrUpdateBattleScreen(BlockPos pos, BattleScreenDisplayBE display, int battleViewMode) {
        // Every battle screen update also refreshes an exact-type "Battle Bridge" source at the
        // same position, and switches the panel's own source type to it.
        registerOrUpdateSourceExact(pos, "Battle Bridge");
        if (!"Battle Bridge".equals(sourceType)) {
            sourceType = "Battle Bridge";
        }
        String linkId = createBattleScreenLinkId(pos);
        BattleScreenLink link = battleScreenLinks.get(linkId);
        boolean changed = false;
        if (link == null) {
            link = new BattleScreenLink(linkId, pos.immutable());
            battleScreenLinks.put(linkId, link);
            changed = true;
        }
        // setBattleViewMode reports whether the mode actually changed, so re-sending the same mode
        // does not force a sync.
        if (battleViewMode >= 0 && link.setBattleViewMode(battleViewMode)) {
            changed = true;
        }
        long gt = level != null ? level.getGameTime() : 0L;
        // Channels are republished only when the display's data changed. A changed update also
        // resets the forced-sync timer.
        if (link.updateFrom(display, gt)) {
            changed = true;
            link.setLastForcedSyncTick(gt);
            publishBattleScreenChannels(pos, "Battle Bridge", link.getObservers());
        } else if (gt - link.getLastForcedSyncTick() >= 40L) {
            // Force a sync at least every 40 ticks even without changes
            link.setLastForcedSyncTick(gt);
            // Example: if the last forced sync was at tick 100, ticks 101 to 139 add nothing, and
            // tick 140 flags a sync and records 140.
            changed = true;
        }
        if (changed) {
            needsSync = true;
            setChanged();
        }
        return link;
    }

    public Collection<BattleScreenLink> getBattleScreenLinks() {
        return battleScreenLinks.values();
    }

    @Nullable public BattleScreenLink getBattleScreenLink(String linkId) {
        return battleScreenLinks.get(linkId);
    }

    public boolean hasBattleScreenLinks() {
        return !battleScreenLinks.isEmpty();
    }

    // ========== MiniDisplay Registry ==========

    public boolean removeMiniDisplayByPosition(BlockPos pos) {
        if (pos == null) {
            return false;
        }
        // The link is stored under the mini display's controller position, so removal tries both
        // the given position and that root position.
        BlockPos rootPos = pos.immutable();
        // Resolving the root works only while the block entity at pos is still a mini display.
        // Otherwise only an exact position match removes a link.
        if (level != null && level.getBlockEntity(pos) instanceof MiniDisplayBE mini) {
            rootPos = mini.getControllerBE().getBlockPos().immutable();
        }
        boolean changed = false;
        Iterator<Map.Entry<String, MiniDisplayLink>> iterator = miniDisplayLinks.entrySet().iterator();
        while (iterator.hasNext()) {
            MiniDisplayLink link = iterator.next().getValue();
            // Links without a position are dropped as well
            if (link == null || link.getSourcePos() == null
                    || link.getSourcePos().equals(pos) || link.getSourcePos().equals(rootPos)) {
                // Removal goes through the iterator, so several matching links can be dropped in
                // one pass without a ConcurrentModificationException.
                iterator.remove();
                changed = true;
            }
        }
        if (!changed) {
            return false;
        }
        needsSync = true;
        setChanged();
        return true;
    }

    public MiniDisplayLink registerOrUpdateMiniDisplay(BlockPos pos, MiniDisplayBE mini) {
        // Any segment of a multiblock mini display resolves to its controller, so all segments
        // share one link keyed by the root position.
        MiniDisplayBE root = mini.getControllerBE();
        BlockPos rootPos = root.getBlockPos().immutable();
        String linkId = createMiniDisplayLinkId(rootPos);
        MiniDisplayLink link = miniDisplayLinks.get(linkId);
        boolean changed = false;
        if (link == null) {
            link = new MiniDisplayLink(linkId, rootPos);
            miniDisplayLinks.put(linkId, link);
            changed = true;
        }
        // Data is read from the controller segment, not from the block entity that was passed in.
        if (link.updateFrom(root, level != null ? level.getGameTime() : 0L, level.registryAccess())) {
            changed = true;
        }
        if (changed) {
            needsSync = true;
            setChanged();
        }
        return link;
    }

    public Collection<MiniDisplayLink> getMiniDisplayLinks() {
        return miniDisplayLinks.values();
    }

    @Nullable public MiniDisplayLink getMiniDisplayLink(String linkId) {
        return miniDisplayLinks.get(linkId);
    }

    public boolean hasMiniDisplayLinks() {
        return !miniDisplayLinks.isEmpty();
    }

    // ========== FreightManifest Registry ==========

    public boolean removeFreightManifestByPosition(BlockPos pos) {
        // Same contract as the other removals: false when nothing is stored under this position's
        // ID.
        String linkId = createFreightManifestLinkId(pos);
        if (freightManifestLinks.remove(linkId) == null) {
            return false;
        }
        needsSync = true;
        setChanged();
        return true;
    }

    public FreightManifestLink registerOrUpdateFreightManifest(BlockPos pos, FreightManifestClipboardBE be) {
        String linkId = createFreightManifestLinkId(pos);
        // Same create-then-refresh pattern as the device links above. updateFrom also receives the
        // level's registry access along with the game time.
        FreightManifestLink link = freightManifestLinks.get(linkId);
        boolean changed = false;
        if (link == null) {
            link = new FreightManifestLink(linkId, pos.immutable());
            freightManifestLinks.put(linkId, link);
            changed = true;
        }
        if (link.updateFrom(be, level != null ? level.getGameTime() : 0L, level.registryAccess())) {
            changed = true;
        }
        if (changed) {
            needsSync = true;
            setChanged();
        }
        return link;
    }

    public Collection<FreightManifestLink> getFreightManifestLinks() {
        return freightManifestLinks.values();
    }

    @Nullable public FreightManifestLink getFreightManifestLink(String linkId) {
        return freightManifestLinks.get(linkId);
    }

    public boolean hasFreightManifestLinks() {
        return !freightManifestLinks.isEmpty();
    }

    /**
     * Finds or creates the link for the station at pos and refreshes it from the station, the
     * current train map data and the game time. The panel is marked changed only if the link is
     * new or updateFrom reports a change. The link is returned in both cases.
     */
    public TrainStationLink registerOrUpdateTrainStation(BlockPos pos, StationBlockEntity station) {
        String normalizedKey = createTrainStationLinkId(pos);
        TrainStationLink link = trainStationLinks.get(normalizedKey);
        boolean changed = false;
        if (link == null) {
            // The key and stored position come from pos, which may be a mutable BlockPos;
            // immutable() keeps the stored position from shifting later.
            link = new TrainStationLink(normalizedKey, pos.immutable());
            trainStationLinks.put(normalizedKey, link);
            changed = true;
        }
        // Falls back to tick 0 when the panel has no level yet.
        long currentGameTime = this.level != null ? this.level.getGameTime() : 0L;
        if (link.updateFrom(station, this.trainMapData, currentGameTime, this.level.registryAccess())) {
            changed = true;
        }
        // Skipping the sync when nothing changed keeps repeated refreshes from marking the panel
        // dirty every call.
        if (changed) {
            this.needsSync = true;
            setChanged();
        }
        return link;
    }

    /**
     * Returns true only when a link actually existed under the key built from pos.
     */
    public boolean removeTrainStationByPosition(BlockPos pos) {
        String normalizedKey = createTrainStationLinkId(pos);
        if (trainStationLinks.remove(normalizedKey) != null) {
            this.needsSync = true;
            setChanged();
            return true;
        }
        return false;
    }

    /**
     * Returns the live values view of the map, so later additions show through. Removing through
     * this view would skip needsSync and setChanged.
     */
    public Collection<TrainStationLink> getTrainStationLinks() {
        return trainStationLinks.values();
    }

    @Nullable
    public TrainStationLink getTrainStationLink(String linkId) {
        return this.trainStationLinks.get(linkId);
    }

    public boolean hasTrainStationLinks() {
        return !this.trainStationLinks.isEmpty();
    }

    public AerialLinks aerialLinks() {
        return this.aerialLinks;
    }

    /**
     * Shared change hook for the aerial link group, mirrored by the ground and seismic hooks
     * below.
     */
    void markAerialLinksChanged() {
        this.needsSync = true;
        setChanged();
    }

    public GroundLinks groundLinks() {
        return this.groundLinks;
    }

    void markGroundLinksChanged() {
        this.needsSync = true;
        setChanged();
    }

    public SeismicLinks seismicLinks() {
        return this.seismicLinks;
    }

    void markSeismicLinksChanged() {
        this.needsSync = true;
        setChanged();
    }

    /**
     * Removes every source registered at pos (several ids can share one position), then their
     * channels, then links of each other kind at pos. Returns false without touching derived state
     * if nothing matched. Otherwise it re-derives train connection, sourceType and settings before
     * syncing.
     */
    public boolean removeSourceByPosition(BlockPos pos) {
        boolean removed = false;

        // Ids are gathered first because the channel loop below needs the full set to match
        // prefixes against.
        Set<String> removedIds = new java.util.HashSet<>();
        var sourceIt = sourceRegistry.entrySet().iterator();
        while (sourceIt.hasNext()) {
            var entry = sourceIt.next();
            SourceConfig sc = entry.getValue();
            // BlockPos is compared with equals, so a mutable argument matches a stored immutable
            // position with the same coordinates.
            if (sc != null && sc.getSourcePos().equals(pos)) {
                removedIds.add(entry.getKey());
                sourceIt.remove();
                removed = true;
            }
        }
        if (!removedIds.isEmpty()) {
            var chanIt = channels.entrySet().iterator();
            while (chanIt.hasNext()) {
                String chanId = chanIt.next().getKey();
                for (String removedId : removedIds) {
                    // For removed id "s3", channels "src_s3" and "src_s3_auto_x" match.
                    // "src_s31_line0" does not, because the prefix must end the id or be followed
                    // by "_".
                    String sourcePrefix = "src_" + removedId;
                    if (chanId.equals(sourcePrefix) || chanId.startsWith(sourcePrefix + "_")) {
                        // A redstone channel pointing at a removed channel would otherwise name an
                        // id that no longer exists.
                        if (chanId.equals(redstoneChannelId)) {
                            redstoneChannelId = "";
                        }
                        chanIt.remove();
                        removed = true;
                        // The channel is already removed, and a second remove() on the same
                        // iterator step would throw IllegalStateException, so the inner loop stops
                        // here.
                        break;
                    }
                }
            }
        }

        // Direct link maps for other components
        if (removeSafetyClutchByPosition(pos)) removed = true;
        if (removeKineticFlywheelByPosition(pos)) removed = true;
        if (removeAutoTransmissionClutchByPosition(pos)) removed = true;
        if (removeLoadBalancerByPosition(pos)) removed = true;
        if (removeBattleScreenByPosition(pos)) removed = true;
        if (removeMiniDisplayByPosition(pos)) removed = true;
        if (removeFreightManifestByPosition(pos)) removed = true;
        if (removeTrainStationByPosition(pos)) removed = true;

        // Nothing existed at pos, so no derived state is recomputed and nothing is synced.
        if (!removed) return false;

        // The train connection survives only while some remaining source reports the "Train
        // Station" source type.
        boolean hasTrainStation = sourceRegistry.values().stream().anyMatch(config -> config != null && "Train Station".equals(config.getSourceType()));
        if (!hasTrainStation && clearTrainConnection()) removed = true;

        // sourceType is cleared only when no sources remain and no link hint type is pending.
        if (sourceRegistry.isEmpty() && statsDisplayLinkHintSourceType.isEmpty() && !sourceType.isEmpty()) {
            sourceType = "";
            removed = true;
        }

        if (normalizeSettingsState()) removed = true;
        if (removed) {
            this.needsSync = true;
            setChanged();
        }
        return removed;
    }

    /**
     * The prefix includes a trailing underscore, so a bare "src_<id>" channel is not returned
     * here, although removal does match it.
     */
    public List<DataChannel> getChannelsForSource(String sourceId) {
        String prefix = "src_" + sourceId + "_";
        List<DataChannel> result = new ArrayList<>();
        for (DataChannel ch : channels.values()) {
            if (ch.getId().startsWith(prefix)) result.add(ch);
        }
        return result;
    }

    /**
     * Same prefix rule as above, but it also skips channels with no samples and channels the
     * settings mark hidden.
     */
    public List<DataChannel> getVisibleChannelsForSource(String sourceId) {
        String prefix = "src_" + sourceId + "_";
        List<DataChannel> result = new ArrayList<>();
        for (DataChannel ch : channels.values()) {
            if (ch.getStore().getSampleCount() <= 0 || settings.isChannelHidden(ch.getId())) continue;
            if (ch.getId().startsWith(prefix)) {
                result.add(ch);
            }
        }
        return result;
    }

    /**
     * Builds three id lists and hands them to settings.normalizeSelections together with the train
     * flag and panel size. The lists are: all channels; visible channels, using the same rule as
     * getVisibleChannelsForSource; and battle sources that have a battle screen link at their
     * position. It then normalizes the HUD settings against the source registry. Returns true if
     * either step changed anything. It never sets needsSync itself; callers do.
     */
    public boolean normalizeSettingsState() {
        java.util.List<String> channelIds = new java.util.ArrayList<>(channels.size());
        java.util.List<String> visibleChannelIds = new java.util.ArrayList<>();
        java.util.List<String> battleScreenSourceIds = new java.util.ArrayList<>();
        for (DataChannel ch : channels.values()) {
            channelIds.add(ch.getId());
            if (ch.getStore().getSampleCount() > 0 && !settings.isChannelHidden(ch.getId())) {
                visibleChannelIds.add(ch.getId());
            }
        }
        for (java.util.Map.Entry<String, SourceConfig> sourceEntry : sourceRegistry.entrySet()) {
            SourceConfig sourceConfig = sourceEntry.getValue();
            if (sourceConfig != null && sourceConfig.getSourcePos() != null
                    && BattleCompactTargetHandler.isBattleSource(sourceConfig.getSourceType())
                    && battleScreenLinks.containsKey(createBattleScreenLinkId(sourceConfig.getSourcePos()))) {
                battleScreenSourceIds.add(sourceEntry.getKey());
            }
        }
        boolean changed = settings.normalizeSelections(
            sourceRegistry.keySet(),
            channelIds,
            visibleChannelIds,
            battleScreenSourceIds,
            hasTrainConnection,
            multiblockWidth,
            multiblockHeight);
        if (settings.getPanelHudSettings().normalize(sourceRegistry)) {
            changed = true;
        }
        return changed;
    }

    /**
     * Example: ids "auto_3", "auto_12" and "misc" with nextAutoSourceIndex 5 give 12. "misc" has
     * no underscore and is skipped. The result never drops below the current value or 0.
     */
    private void recoverNextAutoSourceIndex() {
        int maxIndex = Math.max(0, this.nextAutoSourceIndex);
        for (String sourceId : this.sourceRegistry.keySet()) {
            int idx = sourceId.lastIndexOf('_');
            // An underscore in last position would leave an empty suffix, so such ids are skipped.
            if (idx < 0 || idx >= sourceId.length() - 1) continue;
            try {
                int parsed = Integer.parseInt(sourceId.substring(idx + 1));
                if (parsed > maxIndex) {
                    maxIndex = parsed;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        this.nextAutoSourceIndex = maxIndex;
    }

    /**
     * Resets the train flag, map data and the three train ticks. On the server it refreshes every
     * station link with null map data so the links drop their train view. Returns true if anything
     * changed.
     */
    private boolean clearTrainConnection() {
        boolean changed = false;
        long currentGameTime = this.level != null ? this.level.getGameTime() : 0L;
        if (this.hasTrainConnection) {
            this.hasTrainConnection = false;
            changed = true;
        }
        if (this.trainMapData != null) {
            this.trainMapData = null;
            changed = true;
        }
        // Station links are refreshed only on the server side and only when a level is present.
        if (this.level != null && !this.level.isClientSide() && !this.trainStationLinks.isEmpty()) {
            for (TrainStationLink link : this.trainStationLinks.values()) {
                if (link == null || link.getSourcePos() == null) {
                    continue;
                }
                // Links whose block is no longer a StationBlockEntity are left as they are here;
                // pruning handles them by age.
                if (this.level.getBlockEntity(link.getSourcePos()) instanceof StationBlockEntity station
                        && link.updateFrom(station, null, currentGameTime, this.level.registryAccess())) {
                    changed = true;
                }
            }
        }
        if (this.lastTrainConnectionTick != 0L) {
            this.lastTrainConnectionTick = 0L;
            changed = true;
        }
        if (this.lastTrainActivityTick != 0L) {
            this.lastTrainActivityTick = 0L;
            changed = true;
        }
        if (this.lastTrainScanTick != 0L) {
            this.lastTrainScanTick = 0L;
            changed = true;
        }
        // hasTrainConnection is an input to normalizeSelections, so settings are re-normalized
        // after any reset.
        if (changed && normalizeSettingsState()) {
            changed = true;
        }
        return changed;
    }

    /**
     * Ages every source, link and discovered source by comparing nowTick with its last data or
     * seen tick. It removes what is stale and cascades the removals into channels, the redstone
     * channel, sourceType, the train connection and settings. It syncs once at the end if anything
     * changed. It does nothing without a level.
     */
    private void pruneStaleSources(long nowTick) {
        if (this.level == null) return;

        boolean changed = false;

        java.util.Set<String> removedIds = new java.util.HashSet<>();
        java.util.Set<BlockPos> removedPositions = new java.util.HashSet<>();
        var sourceIt = sourceRegistry.entrySet().iterator();
        while (sourceIt.hasNext()) {
            var entry = sourceIt.next();
            String sid = entry.getKey();
            SourceConfig sc = entry.getValue();

            if (sc == null) {
                removedIds.add(sid);
                sourceIt.remove();
                changed = true;
                continue;
            }

            // Clamped at 0, so a last data tick ahead of nowTick counts as fresh rather than
            // negative.
            long age = Math.max(0L, nowTick - sc.getLastDataTick());
            // An active source that has sent no data for more than 600 ticks is marked inactive
            // but kept.
            if (sc.isActive() && age > SOURCE_IDLE_TIMEOUT) {
                sc.setActive(false);
                changed = true;
            }

            boolean loaded = this.level.isLoaded(sc.getSourcePos());
            BlockEntity be = loaded ? this.level.getBlockEntity(sc.getSourcePos()) : null;
            // A loaded position with no block entity is removed after 40 ticks, for example
            // lastDataTick 1000 and nowTick 1041. Otherwise, including unloaded chunks, removal
            // needs more than 1200 ticks. Any block entity counts here, unlike the typed checks
            // for links below.
            boolean shouldRemove = (loaded && be == null) ? age > REMOVED_SOURCE_PRUNE_DELAY : age > SOURCE_PRUNE_TIMEOUT;

            if (shouldRemove) {
                removedIds.add(sid);
                // Positions are kept so discovered-source entries at the same spots can be dropped
                // further down.
                removedPositions.add(sc.getSourcePos().immutable());
                sourceIt.remove();
                changed = true;
            }
        }

        // Remove the channels of removed sources
        if (!removedIds.isEmpty()) {
            var chanIt = channels.entrySet().iterator();
            while (chanIt.hasNext()) {
                String chanId = chanIt.next().getKey();
                for (String removedId : removedIds) {
                    String sourcePrefix = "src_" + removedId;
                    // Same prefix match as in removeSourceByPosition: an exact "src_<id>" or
                    // "src_<id>_" prefix.
                    if (chanId.equals(sourcePrefix) || chanId.startsWith(sourcePrefix + "_")) {
                        if (chanId.equals(redstoneChannelId)) {
                            redstoneChannelId = "";
                        }
                        chanIt.remove();
                        changed = true;
                        break;
                    }
                }
            }
        }

        // Prune stale safety clutch link refs
            Iterator<java.util.Map.Entry<String, SafetyClutchLink>> safetyClutchLinkIterator = safetyClutchLinks.entrySet().iterator();
            // Links use a stricter test than sources. instanceof is false for null, so a loaded
            // position holding no block entity, or one of another type, is removed after 40 ticks.
            // Other links are removed after 1200 ticks.
            while (safetyClutchLinkIterator.hasNext()) {
                SafetyClutchLink link = safetyClutchLinkIterator.next().getValue();
                if (link == null || link.getSourcePos() == null) {
                    safetyClutchLinkIterator.remove();
                    changed = true;
                    continue;
                }

                long age = Math.max(0L, nowTick - link.getLastDataTick());
                boolean loaded = this.level.isLoaded(link.getSourcePos());
                BlockEntity be = loaded ? this.level.getBlockEntity(link.getSourcePos()) : null;
                // && binds tighter than ?:, so this reads as (loaded && not a SafetyClutchBE) ?
                // age > 40 : age > 1200.
                boolean shouldRemove = loaded && !(be instanceof SafetyClutchBE) ? age > REMOVED_SOURCE_PRUNE_DELAY : age > SOURCE_PRUNE_TIMEOUT;
                if (shouldRemove) {
                    safetyClutchLinkIterator.remove();
                    changed = true;
                }
            }

                // Same typed age rule, applied to kinetic flywheel links with KineticFlywheelBE.
                Iterator<java.util.Map.Entry<String, KineticFlywheelLink>> kineticFlywheelLinkIterator = kineticFlywheelLinks.entrySet().iterator();
                while (kineticFlywheelLinkIterator.hasNext()) {
                KineticFlywheelLink link = kineticFlywheelLinkIterator.next().getValue();
                    if (link == null || link.getSourcePos() == null) {
                        kineticFlywheelLinkIterator.remove();
                    changed = true;
                    continue;
                }

                long age = Math.max(0L, nowTick - link.getLastDataTick());
                boolean loaded = this.level.isLoaded(link.getSourcePos());
                BlockEntity be = loaded ? this.level.getBlockEntity(link.getSourcePos()) : null;
                boolean shouldRemove = loaded && !(be instanceof KineticFlywheelBE) ? age > REMOVED_SOURCE_PRUNE_DELAY : age > SOURCE_PRUNE_TIMEOUT;
                    if (shouldRemove) {
                        kineticFlywheelLinkIterator.remove();
                    changed = true;
                }
            }

        // Prune stale auto transmission clutch link refs
            Iterator<java.util.Map.Entry<String, AutoTransmissionClutchLink>> autoTransmissionClutchLinkIterator = autoTransmissionClutchLinks.entrySet().iterator();
            while (autoTransmissionClutchLinkIterator.hasNext()) {
                AutoTransmissionClutchLink link = autoTransmissionClutchLinkIterator.next().getValue();
                if (link == null || link.getSourcePos() == null) {
                    autoTransmissionClutchLinkIterator.remove();
                    changed = true;
                    continue;
                }

                long age = Math.max(0L, nowTick - link.getLastDataTick());
                boolean loaded = this.level.isLoaded(link.getSourcePos());
                BlockEntity be = loaded ? this.level.getBlockEntity(link.getSourcePos()) : null;
                boolean shouldRemove = loaded && !(be instanceof AutoTransmissionClutchBE) ? age > REMOVED_SOURCE_PRUNE_DELAY : age > SOURCE_PRUNE_TIMEOUT;
                if (shouldRemove) {
                    autoTransmissionClutchLinkIterator.remove();
                    changed = true;
                }
            }

        // Prune stale load balancer link refs
        Iterator<java.util.Map.Entry<String, LoadBalancerLink>> loadBalancerLinkIterator = loadBalancerLinks.entrySet().iterator();
        while (loadBalancerLinkIterator.hasNext()) {
            LoadBalancerLink link = loadBalancerLinkIterator.next().getValue();
            if (link == null || link.getSourcePos() == null) {
                loadBalancerLinkIterator.remove();
                changed = true;
                continue;
            }

            long age = Math.max(0L, nowTick - link.getLastDataTick());
            boolean loaded = this.level.isLoaded(link.getSourcePos());
            BlockEntity be = loaded ? this.level.getBlockEntity(link.getSourcePos()) : null;
            boolean shouldRemove = loaded && !(be instanceof LoadBalancerBE) ? age > REMOVED_SOURCE_PRUNE_DELAY : age > SOURCE_PRUNE_TIMEOUT;
            if (shouldRemove) {
                loadBalancerLinkIterator.remove();
                changed = true;
            }
        }

        // Prune stale battle screen link refs
        Iterator<java.util.Map.Entry<String, BattleScreenLink>> battleScreenLinkIterator = battleScreenLinks.entrySet().iterator();
        while (battleScreenLinkIterator.hasNext()) {
            BattleScreenLink link = battleScreenLinkIterator.next().getValue();
            if (link == null || link.getSourcePos() == null) {
                battleScreenLinkIterator.remove();
                changed = true;
                continue;
            }

            long age = Math.max(0L, nowTick - link.getLastDataTick());
            boolean loaded = this.level.isLoaded(link.getSourcePos());
            BlockEntity be = loaded ? this.level.getBlockEntity(link.getSourcePos()) : null;
            boolean shouldRemove = loaded && !(be instanceof BattleScreenDisplayBE) ? age > REMOVED_SOURCE_PRUNE_DELAY : age > SOURCE_PRUNE_TIMEOUT;
            if (shouldRemove) {
                battleScreenLinkIterator.remove();
                changed = true;
            }
        }

        // Prune stale mini display link refs
        Iterator<java.util.Map.Entry<String, MiniDisplayLink>> miniDisplayLinkIterator = miniDisplayLinks.entrySet().iterator();
        while (miniDisplayLinkIterator.hasNext()) {
            MiniDisplayLink link = miniDisplayLinkIterator.next().getValue();
            if (link == null || link.getSourcePos() == null) {
                miniDisplayLinkIterator.remove();
                changed = true;
                continue;
            }

            long age = Math.max(0L, nowTick - link.getLastDataTick());
            boolean loaded = this.level.isLoaded(link.getSourcePos());
            BlockEntity be = loaded ? this.level.getBlockEntity(link.getSourcePos()) : null;
            boolean shouldRemove = loaded && !(be instanceof MiniDisplayBE) ? age > REMOVED_SOURCE_PRUNE_DELAY : age > SOURCE_PRUNE_TIMEOUT;
            if (shouldRemove) {
                miniDisplayLinkIterator.remove();
                changed = true;
            }
        }

        // Prune stale freight manifest link refs
        Iterator<java.util.Map.Entry<String, FreightManifestLink>> freightManifestLinkIterator = freightManifestLinks.entrySet().iterator();
        while (freightManifestLinkIterator.hasNext()) {
            FreightManifestLink link = freightManifestLinkIterator.next().getValue();
            if (link == null || link.getSourcePos() == null) {
                freightManifestLinkIterator.remove();
                changed = true;
                continue;
            }

            long age = Math.max(0L, nowTick - link.getLastDataTick());
            boolean loaded = this.level.isLoaded(link.getSourcePos());
            BlockEntity be = loaded ? this.level.getBlockEntity(link.getSourcePos()) : null;
            boolean shouldRemove = loaded && !(be instanceof FreightManifestClipboardBE) ? age > REMOVED_SOURCE_PRUNE_DELAY : age > SOURCE_PRUNE_TIMEOUT;
            if (shouldRemove) {
                freightManifestLinkIterator.remove();
                changed = true;
            }
        }

        // Same typed age rule, applied to train station links with StationBlockEntity.
        Iterator<java.util.Map.Entry<String, TrainStationLink>> trainStationLinkIterator = trainStationLinks.entrySet().iterator();
            while (trainStationLinkIterator.hasNext()) {
                TrainStationLink link = trainStationLinkIterator.next().getValue();
                if (link == null || link.getSourcePos() == null) {
                    trainStationLinkIterator.remove();
                    changed = true;
                    continue;
                }

                long age = Math.max(0L, nowTick - link.getLastDataTick());
                boolean loaded = this.level.isLoaded(link.getSourcePos());
                BlockEntity be = loaded ? this.level.getBlockEntity(link.getSourcePos()) : null;
                boolean shouldRemove = loaded && !(be instanceof StationBlockEntity) ? age > REMOVED_SOURCE_PRUNE_DELAY : age > SOURCE_PRUNE_TIMEOUT;
                if (shouldRemove) {
                    trainStationLinkIterator.remove();
                    changed = true;
                }
            }

        // Discovered entries are removed in place through the iterator on the map returned by
        // getDiscoveredSources.
        var discoveredSources = this.scanSettings.getDiscoveredSources();
        Iterator<java.util.Map.Entry<String, ScanSettings.DiscoveredSource>> discoveredIt = discoveredSources.entrySet().iterator();
        while (discoveredIt.hasNext()) {
            ScanSettings.DiscoveredSource discovered = discoveredIt.next().getValue();
            if (discovered == null) {
                discoveredIt.remove();
                changed = true;
                continue;
            }

            if (removedPositions.contains(discovered.pos)) {
                discoveredIt.remove();
                changed = true;
                continue;
            }

            long age = Math.max(0L, nowTick - discovered.lastSeenTick);
            boolean loaded = this.level.isLoaded(discovered.pos);
            BlockEntity be = loaded ? this.level.getBlockEntity(discovered.pos) : null;
            // An unloaded position counts as valid. A loaded one is valid only if its block entity
            // yields a non-empty source type from detectSourceTypeFromBE.
            boolean sourceStillValid = !loaded || (be != null && !detectSourceTypeFromBE(be).isEmpty());
            // Reads as !active && ((!valid && age > 40) || age > 1200). An active entry is never
            // aged out, only dropped when null or at a removed position.
            if (!discovered.active && (!sourceStillValid && age > REMOVED_SOURCE_PRUNE_DELAY || age > SOURCE_PRUNE_TIMEOUT)) {
                discoveredIt.remove();
                changed = true;
            }
        }

        // Unlike removeSourceByPosition, this reset does not check the link hint type.
        if (sourceRegistry.isEmpty() && !sourceType.isEmpty()) {
            sourceType = "";
            changed = true;
        }
        // Covers a redstone channel id that no longer names any channel, whether it was removed
        // above or never existed.
        if (!redstoneChannelId.isEmpty() && !channels.containsKey(redstoneChannelId)) {
            redstoneChannelId = "";
            changed = true;
        }

        boolean hasTrainStation = sourceRegistry.values().stream().anyMatch(config -> config != null && "Train Station".equals(config.getSourceType()));
        if (!hasTrainStation && clearTrainConnection()) {
            changed = true;
        }

        // Runs on every prune, even when nothing else changed, so settings stay consistent with
        // the current channels and sources.
        if (normalizeSettingsState()) {
            changed = true;
        }

        if (changed) {
            this.needsSync = true;
            setChanged();
        }
    }

    /**
     * Stockpile channels keep their entries, but their stored samples and last text are cleared. A
     * cleared channel then has zero samples, which hides it from the visible and grouped views.
     */
    private void migrateLegacyStockpileChannels() {
        boolean changed = false;
        for (DataChannel channel : channels.values()) {
            if (!isStockpileSemanticChannel(channel.getId())) continue;
            if (channel.getStore().getSampleCount() > 0) {
                channel.getStore().clear();
                changed = true;
            }
            if (!channel.lastText.isEmpty()) {
                channel.lastText = "";
                changed = true;
            }
        }

        if (changed) {
            this.needsSync = true;
            setChanged();
        }
    }

    /**
     * Matches on the id suffix only, so a stockpile channel is recognized whatever its source id
     * is.
     */
    private static boolean isStockpileSemanticChannel(String channelId) {
        return channelId.endsWith("_auto_fill_pct")
            || channelId.endsWith("_auto_stock_level")
            || channelId.endsWith("_auto_stock_capacity")
            || channelId.endsWith("_auto_min_level")
            || channelId.endsWith("_auto_upper_thresh")
            || channelId.endsWith("_auto_lower_thresh");
    }

    // === Grouped views ===

    public LinkedHashMap<String, List<DataChannel>> getChannelsBySource() {
        // Groups only channels that have samples, keyed by extractSourceId. Groups appear in the
        // order their first channel was inserted into channels.
        LinkedHashMap<String, List<DataChannel>> grouped = new LinkedHashMap<>();
        for (DataChannel ch : channels.values()) {
            if (ch.getStore().getSampleCount() == 0) continue;
            String srcId = extractSourceId(ch.getId());
            grouped.computeIfAbsent(srcId, k -> new ArrayList<>()).add(ch);
        }
        return grouped;
    }

    public SourceConfig getSourceForChannel(String channelId) {
        // A null or empty id returns null. Ids without the "src_" prefix look up the key "legacy".
        if (channelId == null || channelId.isEmpty()) return null;
        String srcId = extractSourceId(channelId);
        return sourceRegistry.get(srcId);
    }

    /**
     * Examples: "src_a1_auto_fill_pct" gives "a1", "src_a1_line2" gives "a1", "src_a1" gives "a1",
     * and "temp" gives "legacy". The split happens at the first "_auto_", otherwise the first
     * "_line".
     */
    private String extractSourceId(String channelId) {
        if (!channelId.startsWith("src_")) return "legacy";
        String withoutPrefix = channelId.substring(4);
        int autoIdx = withoutPrefix.indexOf("_auto_");
        // The marker must sit after at least one character, so "src__auto_x" is not split here and
        // comes back as "_auto_x".
        if (autoIdx > 0) return withoutPrefix.substring(0, autoIdx);
        int lineIdx = withoutPrefix.indexOf("_line");
        if (lineIdx > 0) return withoutPrefix.substring(0, lineIdx);
        return withoutPrefix;
    }

    /**
     * Handles incoming data with explicit metric type from the provider.
     */
    public void onReceiveData(BlockPos sourcePos, String linkType, int panelLineIndex,
                               float data, MetricType metricType, String formattedValue) {
        // Real data from a source proves the link works, so any pending opt-in hint is dropped;
        // the clear is a no-op when nothing is pending.
        clearStatsDisplayLinkOptInRequired();

        String sourceId = registerOrUpdateSource(sourcePos, linkType).getSourceId();

        // Determine channel key by source ID and panel line index.
        String channelKey = "src_" + sourceId + "_line" + panelLineIndex;

        // Default label uses metric type name for better UX
        String defaultLabel = metricType != MetricType.GENERIC
                ? metricType.getDisplayName() : "Line " + panelLineIndex;

        // An existing channel keeps its current label here; the label is only replaced below when
        // a specific metric type changes.
        DataChannel ch = getOrCreateChannel(channelKey, defaultLabel);

        // Update metric type if it changed
        if (metricType != MetricType.GENERIC && ch.getStore().getMetricType() != metricType) {
            ch.getStore().setMetricType(metricType);
            ch.setLabel(metricType.getDisplayName());
        }

        // Without a level the sample is stamped at tick 0.
        long gameTime = level != null ? level.getGameTime() : 0;
        ch.getStore().addSample(data, gameTime);
        ch.lastText = formattedValue;

        // Unlike requestSync this leaves syncDebounce as it is, so the tick sends once whatever
        // countdown remains runs out.
        needsSync = true;
        setChanged();
    }

    /**
     * Handler for data without a source position; the channel is keyed by line index only.
     */
    public void onReceiveData(int panelLineIndex, float data, MetricType metricType, String formattedValue) {
        String channelKey = "line" + panelLineIndex;
        String label = metricType != MetricType.GENERIC
                ? metricType.getDisplayName() : "Line " + panelLineIndex;
        DataChannel ch = getOrCreateChannel(channelKey, label);

        if (metricType != MetricType.GENERIC && ch.getStore().getMetricType() != metricType) {
            ch.getStore().setMetricType(metricType);
            ch.setLabel(metricType.getDisplayName());
        }

        long gameTime = level != null ? level.getGameTime() : 0;
        ch.getStore().addSample(data, gameTime);
        ch.lastText = formattedValue;

        needsSync = true;
        setChanged();
    }

    /**
     * Auto-data receiver: creates/updates a channel identified by source ID and automatic key.
     */
    @Override
    public void onAutoData(BlockPos sourcePos, String linkType, String autoKey,
                           String label, float data, MetricType metricType) {
        onAutoDataInternal(sourcePos, linkType, autoKey, label, data, metricType, false);
    }

    /**
     * Exact auto-data receiver that registers the source with the supplied type unchanged.
     */
    public void onAutoDataExact(BlockPos sourcePos, String linkType, String autoKey,
                                String label, float data, MetricType metricType) {
        onAutoDataInternal(sourcePos, linkType, autoKey, label, data, metricType, true);
    }

    /**
     * The exact flag only chooses which registration call records the source; the channel handling
     * after it is identical.
     */
    private void onAutoDataInternal(BlockPos sourcePos, String linkType, String autoKey,
                                    String label, float data, MetricType metricType, boolean exactSourceType) {
        clearStatsDisplayLinkOptInRequired();

        SourceConfig source = exactSourceType
                ? registerOrUpdateSourceExact(sourcePos, linkType)
                : registerOrUpdateSource(sourcePos, linkType);
        String sourceId = source.getSourceId();
        // For example source id 3 with auto key "rpm" gives channel "src_3_auto_rpm".
        String channelKey = "src_" + sourceId + "_auto_" + autoKey;

        DataChannel ch = getOrCreateChannel(channelKey, label);
        // Unlike the line handlers, auto data always adopts the caller's metric type, GENERIC
        // included, and the caller's label.
        if (ch.getStore().getMetricType() != metricType) {
            ch.getStore().setMetricType(metricType);
        }
        if (!ch.getLabel().equals(label)) {
            ch.setLabel(label);
        }
        // May shorten the channel's sample interval for responsive sources; it never lengthens it.
        applyResponsiveAeroChannelTuning(ch, linkType);

        long gameTime = level != null ? level.getGameTime() : 0;
        ch.getStore().addSample(data, gameTime);
        // Display text is derived from the value through the metric type instead of being supplied
        // by the caller.
        ch.lastText = metricType.formatValue(data);

        // Responsive aero sources sync on their shorter refresh interval.
        requestSync(isResponsiveAeroSourceType(linkType) ? getResponsiveAeroSyncTicks() : DEFAULT_SYNC_DEBOUNCE_TICKS);
    }

    /**
     * Auto-data receiver using a pre-built channel key.
     */
    public void onAutoData(String channelKey, String label, float data, MetricType metricType) {
        // No source is registered and the opt-in hint is not cleared on this path; the caller owns
        // the key format.
        DataChannel ch = getOrCreateChannel(channelKey, label);

        if (ch.getStore().getMetricType() != metricType) {
            ch.getStore().setMetricType(metricType);
        }
        if (!ch.getLabel().equals(label)) {
            ch.setLabel(label);
        }

        long gameTime = level != null ? level.getGameTime() : 0;
        ch.getStore().addSample(data, gameTime);
        ch.lastText = metricType.formatValue(data);

        requestSync(DEFAULT_SYNC_DEBOUNCE_TICKS);
    }

    /**
     * Only ever lowers the interval: a store at 20 ticks with a responsive value of 5 becomes 5,
     * while a store at 2 stays at 2.
     */
    private void applyResponsiveAeroChannelTuning(DataChannel ch, String sourceType) {
        if (!isResponsiveAeroSourceType(sourceType)) return;

        int responsiveTicks = getResponsiveAeroSampleTicks();
        if (ch.getStore().getSampleIntervalTicks() > responsiveTicks) {
            ch.getStore().setSampleIntervalTicks(responsiveTicks);
        }
    }

    private boolean isResponsiveAeroSourceType(String sourceType) {
        // The helper is consulted only when SimulatedCompat reports itself available, because &&
        // stops at the first false.
        return SimulatedCompat.isAvailable() && SimulatedCompatHelper.isResponsiveSourceType(sourceType);
    }

    private int getResponsiveAeroSampleTicks() {
        // Floors at 1 so a zero or negative configured refresh still yields a positive interval.
        return Math.max(1, ModConfiguration.getEffectiveStatsLinkRefreshTicks());
    }

    private int getResponsiveAeroSyncTicks() {
        // Clamps to the range 1 to 10, e.g. 4 stays 4, 40 becomes 10 and 0 becomes 1.
        return Math.max(1, Math.min(10, getResponsiveAeroSampleTicks()));
    }

    /**
     * With no countdown running, sync is sent on the next tick; otherwise the earlier of the
     * pending and requested delays wins.
     */
    private void requestSync(int delayTicks) {
        needsSync = true;
        // After a send the tick leaves syncDebounce at 10. A later requestSync(3) then shortens it
        // to 3, while requestSync(10) keeps 10.
        if (syncDebounce <= 0) {
            syncDebounce = 1;
        } else {
            // The max guards against zero or negative delays, which still wait one tick.
            syncDebounce = Math.min(syncDebounce, Math.max(1, delayTicks));
        }
        setChanged();
    }

    @Override
    public void setSourceType(String type) {
        // sourceType must be non-null; an unchanged type returns early so no redundant sync is
        // queued.
        if (!this.sourceType.equals(type)) {
            this.sourceType = type;
            needsSync = true;
            setChanged();
        }
    }

    public String getSourceType() {
        return sourceType;
    }

    public void markStatsDisplayLinkOptInRequired(String linkType) {
        // A null type is stored as empty, which makes isStatsDisplayLinkOptInRequired report false
        // even though the flag is set.
        String normalizedType = linkType != null ? linkType : "";
        long gameTime = level != null ? level.getGameTime() : 0L;
        boolean changed = false;

        if (!statsDisplayLinkOptInRequired) {
            statsDisplayLinkOptInRequired = true;
            changed = true;
        }
        if (!statsDisplayLinkHintSourceType.equals(normalizedType)) {
            statsDisplayLinkHintSourceType = normalizedType;
            changed = true;
        }
        // Refreshing the tick on every call restarts the 60-tick expiry window checked in tick.
        if (statsDisplayLinkHintTick != gameTime) {
            statsDisplayLinkHintTick = gameTime;
            changed = true;
        }
        if (changed) {
            needsSync = true;
            setChanged();
        }
    }

    public void clearStatsDisplayLinkOptInRequired() {
        // Early return keeps every data arrival from queuing a sync when there is no hint to
        // clear.
        if (!statsDisplayLinkOptInRequired && statsDisplayLinkHintSourceType.isEmpty() && statsDisplayLinkHintTick == 0L) {
            return;
        }
        statsDisplayLinkOptInRequired = false;
        statsDisplayLinkHintSourceType = "";
        statsDisplayLinkHintTick = 0L;
        needsSync = true;
        setChanged();
    }

    public boolean isStatsDisplayLinkOptInRequired() {
        // Requires a non-empty hint type, so a mark made with a null or empty type is never
        // reported.
        return statsDisplayLinkOptInRequired && !statsDisplayLinkHintSourceType.isEmpty();
    }

    public String getStatsDisplayLinkHintSourceType() {
        return statsDisplayLinkHintSourceType;
    }

    public String getNoDataSourceType() {
        // While a hint is pending the panel reports the hinted type for its no-data state,
        // otherwise its own source type.
        return isStatsDisplayLinkOptInRequired() ? statsDisplayLinkHintSourceType : sourceType;
    }

    private void migrateLegacySafetyClutchSources() {
        if (level == null || level.isClientSide() || sourceRegistry.isEmpty()) {
            return;
        }

        // Positions are collected first and removed after the loop, so the registry is not altered
        // while its values are being iterated.
        ArrayList<BlockPos> migrated = new ArrayList<>();
        for (SourceConfig source : sourceRegistry.values()) {
            if (source == null || source.getSourcePos() == null) {
                continue;
            }
            // Only sources whose block entity is currently a SafetyClutchBE move to clutch links;
            // unloaded or other blocks stay registered.
            if (!(level.getBlockEntity(source.getSourcePos()) instanceof SafetyClutchBE safetyClutch)) {
                continue;
            }
            registerOrUpdateSafetyClutch(source.getSourcePos(), safetyClutch);
            // immutable() stores a fixed copy, so a mutable position reused by the caller cannot
            // change the recorded entry.
            migrated.add(source.getSourcePos().immutable());
        }

        for (BlockPos pos : migrated) {
            removeSourceByPosition(pos);
        }
    }

    private void refreshTrainStationLinks(long currentTick) {
        if (level == null || level.isClientSide() || trainStationLinks.isEmpty()) {
            return;
        }

        boolean changed = false;
        for (TrainStationLink link : trainStationLinks.values()) {
            if (link == null || link.getSourcePos() == null) {
                continue;
            }
            if (!(level.getBlockEntity(link.getSourcePos()) instanceof StationBlockEntity station)) {
                continue;
            }
            // |= keeps updating every link even after one reports a change, then a single sync
            // covers them all.
            changed |= link.updateFrom(station, trainMapData, currentTick, level.registryAccess());
        }

        if (changed) {
            needsSync = true;
            setChanged();
        }
    }

    /** Number of active registered sources. */
    public int countLiveFeSources() {
        // Counts only non-null active registry entries; the device link maps do not count toward
        // FE load.
        int count = 0;
        for (SourceConfig source : sourceRegistry.values()) {
            if (source != null && source.isActive()) count++;
        }
        return count;
    }

    /** Charges from neighbors, runs the FE service tick and syncs the lit state. */
    private boolean feServiceTick() {
        // When feConsumer() hands back a consumer other than this panel's own, the panel only
        // charges it and mirrors its powered state. It then skips the service tick and transition
        // effects.
        FeConsumer consumer = feConsumer();
        FePowerFx.chargeFromNeighbors(level, worldPosition, consumer);
        if (consumer != feConsumer) {
            boolean powered = consumer.isPowered();
            syncLitState(powered);
            return powered;
        }
        int activeSources = countLiveFeSources();
        // Load is on only if at least one source is active, and the load-curve multiplier scales
        // with how many are active.
        boolean powered = consumer.serviceTick(activeSources > 0,
                FeLoadCurve.multiplier(activeSources));
        FePowerFx.playTransition(level, worldPosition, consumer.pollTransition());
        syncLitState(powered);
        return powered;
    }

    private void syncLitState(boolean powered) {
        if (level == null || level.isClientSide()) return;
        BlockState state = getBlockState();
        // Blocks without a LIT property are left untouched.
        if (!state.hasProperty(BlockStateProperties.LIT)) return;
        boolean current = state.getValue(BlockStateProperties.LIT);
        if (current != powered) {
            // Writing only on change avoids a block update every tick; UPDATE_CLIENTS sends the
            // new state to clients.
            level.setBlock(worldPosition, state.setValue(BlockStateProperties.LIT, powered), Block.UPDATE_CLIENTS);
        }
    }

    // ── Tick ──

    public void tick() {
        // On the server an unpowered panel returns here, so data handlers can keep queuing syncs
        // that are only sent once power returns.
        if (level != null && !level.isClientSide() && !feServiceTick()) return;

        // Post-load topology self-healing: restore multiblock structure after world reload.
        if (level != null && !level.isClientSide() && !postLoadTopologyValidated) {
            runPostLoadTopologyValidation();
        }

        // Deferred sync
        if (needsSync && level != null && !level.isClientSide()) {
            // After a send the countdown restarts at 10, so a further update queued by
            // onReceiveData waits about 10 ticks.
            if (--syncDebounce <= 0) {
                needsSync = false;
                syncDebounce = DEFAULT_SYNC_DEBOUNCE_TICKS;
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
            }
        }
        if (redstoneEnabled && level != null && !level.isClientSide()) {
            int power = calculateRedstonePower();
            // Neighbours are notified only when the computed level differs from the cached one.
            if (power != cachedRedstonePower) {
                cachedRedstonePower = power;
                level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
            }
        }

        // The ServerLevel pattern limits range-link ticks to the server and supplies the typed
        // level they need.
        if (level instanceof ServerLevel rangeLevel) {
            aerialLinks.serverTick(rangeLevel, rangeLevel.getGameTime());
            groundLinks.serverTick(rangeLevel, rangeLevel.getGameTime());
            seismicLinks.serverTick(rangeLevel, rangeLevel.getGameTime());
        }

        // scanSettings must be non-null here, since it is read on both sides before the client
        // check.
        if (scanSettings.getScanMode() == ScanSettings.ScanMode.AUTO && level != null && !level.isClientSide()) {
            // Scan for new source blocks
            if (--scanCooldown <= 0) {
                scanCooldown = scanSettings.getAutoIntervalTicks();
                executeScan();
            }
            // Poll existing discovered sources for data updates
            if (!scanSettings.getDiscoveredSources().isEmpty()) {
                if (--dataPollCooldown <= 0) {
                    dataPollCooldown = DATA_POLL_INTERVAL; // poll data every 1 second
                    pollDiscoveredSources();
                }
            }
        }

        // Migration runs on every server tick while the registry has entries, moving any safety
        // clutch found into its own link map.
        if (level != null && !level.isClientSide() && !sourceRegistry.isEmpty()) {
            migrateLegacySafetyClutchSources();
        }

        // Source staleness tracker
        if (level != null && !level.isClientSide() && (!sourceRegistry.isEmpty() || !safetyClutchLinks.isEmpty() || !autoTransmissionClutchLinks.isEmpty() || !loadBalancerLinks.isEmpty()
                || !battleScreenLinks.isEmpty() || !miniDisplayLinks.isEmpty()
                || !freightManifestLinks.isEmpty() || !trainStationLinks.isEmpty()
                || !scanSettings.getDiscoveredSources().isEmpty() || hasTrainConnection)) {
            long gameTime = level.getGameTime();
            // Runs on ticks divisible by 100, not 100 ticks after the last prune, so a tick
            // skipped while unpowered loses that round.
            if (gameTime % 100 == 0) { // check every 5 seconds
                pruneStaleSources(gameTime);
            }
        }

        if (level != null && !level.isClientSide() && statsDisplayLinkOptInRequired) {
            long gameTime = level.getGameTime();
            // Expires only after more than 60 ticks: a mark at tick 1000 is cleared on the first
            // tick at 1061 or later.
            if (gameTime - statsDisplayLinkHintTick > STATS_DISPLAY_LINK_HINT_TIMEOUT) {
                clearStatsDisplayLinkOptInRequired();
            }
        }

        // Efficiency recalculation while inputs exist; cleared otherwise.
        if (level != null && !level.isClientSide()) {
            if (hasEfficiencyInputs()) {
                if (--efficiencyRecalcCooldown <= 0) {
                    efficiencyRecalcCooldown = EFFICIENCY_RECALC_INTERVAL; // recalculate every 2 seconds
                    recalculateEfficiency();
                }
            } else {
                // Zeroing means the first tick with inputs again recalculates at once, since the
                // decrement reaches -1.
                efficiencyRecalcCooldown = 0;
                clearEfficiencyScore();
            }
        }

        // Topology network scan
        if (level != null && !level.isClientSide()) {
            long gameTime = level.getGameTime();
            // lastTopologyScanTick spaces scans at least 100 ticks apart even when
            // shouldScanTopology keeps returning true.
            if (shouldScanTopology(gameTime) && gameTime - lastTopologyScanTick >= TOPOLOGY_SCAN_INTERVAL) {
                lastTopologyScanTick = gameTime;
                scanTopologyNetwork();
            }
        }

        // Train map scanning; the connection is dropped after 6000 ticks without a successful scan
        if (hasTrainConnection && level != null && !level.isClientSide()) {
            long gameTime = level.getGameTime();
            // A value of 0 means no successful scan yet, so the timeout is skipped; a last success
            // at 10000 is dropped at 16001.
            if (lastTrainConnectionTick > 0 && gameTime - lastTrainConnectionTick > TRAIN_CONNECTION_TIMEOUT) {
                if (clearTrainConnection()) {
                    needsSync = true;
                    setChanged();
                }
            } else if (shouldScanTrainMap(gameTime) && gameTime - lastTrainScanTick >= TRAIN_SCAN_INTERVAL) {
                lastTrainScanTick = gameTime;
                try {
                    trainMapData = TrainNetworkScanner.scan(level);
                    // Each successful scan refreshes the connection timestamp used by the
                    // 6000-tick timeout above.
                    lastTrainConnectionTick = gameTime;
                    refreshTrainStationLinks(gameTime);
                    requestSync(getTrainMapSyncDebounce(gameTime));
                    setChanged();
                } catch (LinkageError | RuntimeException e) {
                    // Do not let an optional Create train scan abort the panel's core tick.
                    CreateStats.LOGGER.warn(
                            "Train map scan failed for panel at {}. Disabling train connection until refreshed.",
                            worldPosition, e);
                    if (clearTrainConnection()) {
                        needsSync = true;
                        setChanged();
                    }
                }
            }
        }
    }

    /**
     * Post-load topology validation.
     *
     * <p>Runs once (guarded by {@link #postLoadTopologyValidated}). A controller checks that every
     * member is a panel with the same facing that points back at it; a member checks that its
     * controller still lists it. On mismatch the multiblock is reformed. While chunks are unloaded
     * the check is retried, and after more than 20 retries the multiblock is reformed anyway.</p>
     */
    private void runPostLoadTopologyValidation() {
        if (level == null || level.isClientSide()) {
            return;
        }

        if (isController) {
            // Validate that every persisted member is still the same panel pointing back at us.
            List<BlockPos> expectedMembers = getMultiblockMembers();
            for (BlockPos member : expectedMembers) {
                // Any unloaded member postpones the whole check. The loop returns at the first
                // one, so the counter rises at most once per tick and the board is reformed on the
                // 21st waiting tick.
                if (!level.hasChunkAt(member)) {
                    if (++postLoadRetryTicks > POST_LOAD_RETRY_MAX) {
                        detectAndFormMultiblock();
                        postLoadTopologyValidated = true;
                    }
                    return;
                }
            }

            boolean needsReform = false;
            BlockState controllerState = getBlockState();
            // A controller block without FACING yields null, which skips the facing comparison for
            // every member.
            Direction controllerFacing = controllerState
                    .hasProperty(HorizontalDirectionalBlock.FACING)
                    ? controllerState.getValue(HorizontalDirectionalBlock.FACING)
                    : null;
            for (BlockPos member : expectedMembers) {
                BlockEntity be = level.getBlockEntity(member);
                if (!(be instanceof StatsDisplayPanelBE memberPanel)) {
                    needsReform = true;
                    break;
                }

                BlockState memberState = memberPanel.getBlockState();
                if (controllerFacing != null) {
                    if (!memberState.hasProperty(HorizontalDirectionalBlock.FACING)
                            || memberState.getValue(HorizontalDirectionalBlock.FACING) != controllerFacing) {
                        needsReform = true;
                        break;
                    }
                }

                // The controller's own entry must still report controller status.
                if (member.equals(worldPosition)) {
                    if (!memberPanel.isController) {
                        needsReform = true;
                        break;
                    }
                    continue;
                }

                // Every other member must be a non-controller whose controllerPos equals this
                // panel's position.
                if (!memberPanel.isController
                        && memberPanel.controllerPos != null
                        && memberPanel.controllerPos.equals(worldPosition)) {
                    continue;
                }

                // Anything else, such as a member that became its own controller or points at
                // another panel, forces a reform.
                needsReform = true;
                break;
            }

            if (needsReform) {
                detectAndFormMultiblock();
            }
            // Marked done even without a reform, so the check runs once per loaded instance.
            postLoadTopologyValidated = true;
            return;
        }

        // Non-controller without a known controller: nothing to validate.
        if (controllerPos == null) {
            postLoadTopologyValidated = true;
            return;
        }

        // Wait until the controller's chunk is loaded before validating.
        if (!level.hasChunkAt(controllerPos)) {
            if (++postLoadRetryTicks > POST_LOAD_RETRY_MAX) {
                // Controller still unloaded: re-scan from this member to reform the board.
                detectAndFormMultiblock();
                postLoadTopologyValidated = true;
            }
            return;
        }

        BlockEntity controllerBE = level.getBlockEntity(controllerPos);
        boolean controllerStillClaimsUs = false;
        // The controller must be a panel, still be a controller and list this position among its
        // members.
        if (controllerBE instanceof StatsDisplayPanelBE ctrl && ctrl.isController()) {
            for (BlockPos member : ctrl.getMultiblockMembers()) {
                if (member.equals(worldPosition)) {
                    controllerStillClaimsUs = true;
                    break;
                }
            }
        }

        if (!controllerStillClaimsUs) {
            // Controller is missing or no longer claims this member; reform the board.
            detectAndFormMultiblock();
        }
        postLoadTopologyValidated = true;
    }

    public void onRemoved() {
        if (level == null || level.isClientSide()) return;

        // The member list is read before this panel's multiblock fields are overwritten below.
        List<BlockPos> members = getMultiblockMembers();

        // Make this member a standalone controller before splitting.
        isController = true;
        controllerPos = worldPosition;
        multiblockWidth = 1;
        multiblockHeight = 1;

        // Reset all other members to standalone controllers.
        for (BlockPos pos : members) {
            if (pos.equals(worldPosition)) continue;
            // Positions whose block entity is no longer a panel are skipped.
            if (level.getBlockEntity(pos) instanceof StatsDisplayPanelBE be) {
                be.isController = true;
                be.controllerPos = pos;
                be.multiblockWidth = 1;
                be.multiblockHeight = 1;
                be.setChanged();
                // Flag 3 has the same value as Block.UPDATE_ALL used elsewhere in this class, so
                // clients see the split.
                level.sendBlockUpdated(pos, be.getBlockState(), be.getBlockState(), 3);
            }
        }

        // Reform the multiblock from the first surviving member.
        for (BlockPos pos : members) {
            if (pos.equals(worldPosition)) continue;
            if (level.getBlockEntity(pos) instanceof StatsDisplayPanelBE be) {
                be.detectAndFormMultiblock();
                break;
            }
        }
    }

    /**
     * Placement hook: forms the multiblock from this panel, or resets it to a standalone
     * panel when merging is disabled.
     */
    public void refreshPlacementMultiblock() {
        if (level == null || level.isClientSide()) return;
        if (multiblockMergeDisabled) {
            // The reset reports whether anything changed, and the block update is sent only then.
            if (resetToStandaloneMultiblock()) {
                setChanged();
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
            }
            return;
        }
        detectAndFormMultiblock();
    }

    public boolean isMultiblockMergeDisabled() {
        return multiblockMergeDisabled;
    }

    public void setMultiblockMergeDisabled(boolean multiblockMergeDisabled) {
        // An unchanged value is a no-op. A change is saved and synced but does not reform the
        // board until refreshPlacementMultiblock runs again.
        if (this.multiblockMergeDisabled == multiblockMergeDisabled) return;
        this.multiblockMergeDisabled = multiblockMergeDisabled;
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Scans nearby multiblock segments and forms the largest possible rectangular multiblock.
     * Singles and invalid shapes stay 1x1 and remain independent sources.
     */
    public void detectAndFormMultiblock() {
        // Shapes are decided on the server only, and the result reaches clients through
        // sendBlockUpdated.
        if (level == null || level.isClientSide()) return;
        if (multiblockMergeDisabled) {
            // resetToStandaloneMultiblock returns true only if something actually changed, so an
            // already-standalone panel sends no update.
            if (resetToStandaloneMultiblock()) {
                setChanged();
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
            }
            return;
        }

        BlockState selfState = getBlockState();
        // A state without FACING gives no width axis, so the shape is left as it is.
        if (!selfState.hasProperty(HorizontalDirectionalBlock.FACING)) return;
        Direction facing = selfState.getValue(HorizontalDirectionalBlock.FACING);

        // Multiblock width runs LEFT-RIGHT (horizontal perpendicular to facing)
        Direction widthDir = facing.getClockWise(); // horizontal axis
        // Multiblock height runs UP-DOWN (vertical)

        // 1. Component discovery. BFS is only for finding eligible segments on this orientation.
        Set<BlockPos> visited = new HashSet<>();
        // Breadth-first search over the four neighbours in the panel's plane. Panels in front or
        // behind are never reached.
        Queue<BlockPos> queue = new LinkedList<>();
        queue.add(worldPosition);
        visited.add(worldPosition);

        while (!queue.isEmpty()) {
            BlockPos current = queue.poll();
            Direction[] searchDirs = {widthDir, widthDir.getOpposite(), Direction.UP, Direction.DOWN};
            for (Direction dir : searchDirs) {
                BlockPos neighbor = current.relative(dir);
                if (visited.contains(neighbor)) continue;

                // A neighbour joins only if it is a panel, allows merging, faces the same way and
                // is the same block.
                if (level.getBlockEntity(neighbor) instanceof StatsDisplayPanelBE teNeighbor
                        && !teNeighbor.isMultiblockMergeDisabled()) {
                    BlockState neighborState = teNeighbor.getBlockState();
                    if (!neighborState.hasProperty(HorizontalDirectionalBlock.FACING)) continue;
                    Direction neighborFacing = neighborState.getValue(HorizontalDirectionalBlock.FACING);
                    if (neighborFacing == facing
                            && neighborState.getBlock() == selfState.getBlock()) {
                        visited.add(neighbor);
                        queue.add(neighbor);
                    }
                }
            }
        }

        Direction axisA = widthDir;
        // visited always holds at least worldPosition, so next() has an element. The base it gives
        // is arbitrary, because every cell is stored relative to it.
        BlockPos anyPos = visited.iterator().next();
        // The projection grows in the widthDir direction. With widthDir west the step is (-1,0,0),
        // so A = -x.
        int baseA = dotAlongAxis(anyPos, axisA);
        int baseB = anyPos.getY();

        Set<Long> cells = new HashSet<>();
        int minCellA = Integer.MAX_VALUE, maxCellA = Integer.MIN_VALUE;
        int minCellB = Integer.MAX_VALUE, maxCellB = Integer.MIN_VALUE;
        for (BlockPos pos : visited) {
            int cellA = dotAlongAxis(pos, axisA) - baseA;
            int cellB = pos.getY() - baseB;
            cells.add(packHV(cellA, cellB));
            minCellA = Math.min(minCellA, cellA);
            maxCellA = Math.max(maxCellA, cellA);
            minCellB = Math.min(minCellB, cellB);
            maxCellB = Math.max(maxCellB, cellB);
        }

        // Largest-rectangle search. Each occupied cell is tried as the bottom-left corner. The
        // rectangle grows upward one row at a time, and maxW shrinks to the shortest run of
        // occupied cells to the right. Example: row 0 has a=0..2 and row 1 has a=0..1. From corner
        // (0,0), h=1 gives width 3 and area 3, then h=2 gives width 2 and area 4, so the result is
        // 2x2.
        int bestArea = 0;
        int bestA = minCellA;
        int bestB = minCellB;
        // bestArea ends above 0, because the starting panel's cell is always occupied and tried as
        // a corner.
        int bestW = 1;
        int bestH = 1;
        for (int b = minCellB; b <= maxCellB; b++) {
            for (int a = minCellA; a <= maxCellA; a++) {
                if (!cells.contains(packHV(a, b))) continue;
                int maxW = maxCellA - a + 1;
                for (int h = 1; h <= maxCellB - b + 1; h++) {
                    int width = 0;
                    for (int w = 0; w < maxW; w++) {
                        if (!cells.contains(packHV(a + w, b + h - 1))) break;
                        width = w + 1;
                    }
                    maxW = Math.min(maxW, width);
                    // Once a row has no cell at the corner column, no taller rectangle from this
                    // corner can exist.
                    if (maxW == 0) break;
                    int area = maxW * h;
                    // The comparison is strict, so on equal areas the first corner found wins,
                    // which is the lowest row and then the lowest A.
                    if (area > bestArea) {
                        bestArea = area;
                        bestA = a;
                        bestB = b;
                        bestW = maxW;
                        bestH = h;
                    }
                }
            }
        }

        int newWidth = bestW;
        int newHeight = bestH;
        // Only panels inside the best rectangle become members. Every other panel found is later
        // forced back to 1x1.
        Set<BlockPos> members = new HashSet<>();
        for (BlockPos pos : visited) {
            int cellA = dotAlongAxis(pos, axisA) - baseA;
            int cellB = pos.getY() - baseB;
            if (cellA >= bestA && cellA < bestA + newWidth
                    && cellB >= bestB && cellB < bestB + newHeight) {
                members.add(pos);
            }
        }

        // The controller is the lowest row first, then the lowest A. getMultiblockMembers rebuilds
        // the shape from this corner going along widthDir and upward.
        BlockPos controller = members.stream()
                .min(Comparator.<BlockPos, Integer>comparing(Vec3i::getY)
                        .thenComparing(pos -> dotAlongAxis(pos, axisA)))
                .orElse(worldPosition);

        // 2. Apply the whole-rectangle shape/controller to every member. 1x1 singles are also forced here.
        for (BlockPos pos : visited) {
            // Each panel reached gets its new shape, is saved, sends a block update and has its
            // capabilities invalidated, so cached capability lookups reflect the new controller.
            if (!(level.getBlockEntity(pos) instanceof StatsDisplayPanelBE te)) continue;
            if (members.contains(pos)) {
                te.isController = pos.equals(controller);
                te.controllerPos = controller;
                te.multiblockWidth = newWidth;
                te.multiblockHeight = newHeight;
            } else {
                te.isController = true;
                te.controllerPos = pos;
                te.multiblockWidth = 1;
                te.multiblockHeight = 1;
            }
            te.setChanged();
            level.sendBlockUpdated(pos, te.getBlockState(), te.getBlockState(), Block.UPDATE_ALL);
            level.invalidateCapabilities(pos);
        }

        // 3. Merge accumulated RF from all members upward.
        if (level.getBlockEntity(controller) instanceof StatsDisplayPanelBE controllerBE) {
            for (BlockPos pos : members) {
                if (pos.equals(controller)) continue;
                if (level.getBlockEntity(pos) instanceof StatsDisplayPanelBE member) {
                    member.feConsumer.transferChargeTo(controllerBE.feConsumer);
                }
            }
        }
    }

    private boolean resetToStandaloneMultiblock() {
        // The change check is made before the fields are overwritten, because afterwards it could
        // never be true.
        boolean changed = !isController
                || controllerPos == null
                || !controllerPos.equals(worldPosition)
                || multiblockWidth != 1
                || multiblockHeight != 1;
        isController = true;
        controllerPos = worldPosition;
        multiblockWidth = 1;
        multiblockHeight = 1;
        if (changed && level != null && !level.isClientSide()) {
            level.invalidateCapabilities(worldPosition);
        }
        return changed;
    }

    private static long packHV(int a, int b) {
        // a goes in the high 32 bits. b is masked to 32 bits so a negative b cannot sign-extend
        // over a. Example: a=1, b=-1 gives 0x00000001FFFFFFFF.
        return ((long) a << 32) | (b & 0xffffffffL);
    }

    private static int dotAlongAxis(BlockPos pos, Direction axis) {
        // Y is ignored because the width axis is always horizontal, and only one of stepX or stepZ
        // is nonzero.
        return pos.getX() * axis.getStepX() + pos.getZ() * axis.getStepZ();
    }

    public List<BlockPos> getMultiblockMembers() {
        List<BlockPos> members = new ArrayList<>();
        BlockPos controller = controllerPos != null ? controllerPos : worldPosition;
        // Without a level or a valid size, the panel counts only itself.
        if (level == null || multiblockWidth <= 0 || multiblockHeight <= 0) {
            members.add(worldPosition);
            return members;
        }
        BlockState state = getBlockState();
        if (!state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            members.add(worldPosition);
            return members;
        }
        Direction widthDir = state.getValue(HorizontalDirectionalBlock.FACING).getClockWise();
        // Rows are listed bottom-up and each row from the controller outward. A 2x2 yields
        // controller, +1 along width, +1 up, then +1 along width and +1 up.
        for (int y = 0; y < multiblockHeight; y++) {
            for (int x = 0; x < multiblockWidth; x++) {
                members.add(controller.relative(widthDir, x).above(y));
            }
        }
        return members;
    }

    public ScanSettings getScanSettings() { return scanSettings; }

    public boolean isScanEnabled() { return scanSettings.getScanMode() == ScanSettings.ScanMode.AUTO; }

    public void setScanEnabled(boolean enabled) {
        scanSettings.setScanMode(enabled ? ScanSettings.ScanMode.AUTO : ScanSettings.ScanMode.MANUAL);
        // Zeroing both cooldowns lets the next tick act under the new mode at once.
        scanCooldown = 0;
        dataPollCooldown = 0;
        // Switching to manual marks every discovered source inactive. It also deactivates registry
        // entries at the same positions, so polling and displayed channels stop together.
        if (!enabled) {
            for (ScanSettings.DiscoveredSource ds : scanSettings.getDiscoveredSources().values()) {
                ds.active = false;
                for (SourceConfig sc : sourceRegistry.values()) {
                    if (sc.getSourcePos().equals(ds.pos)) sc.setActive(false);
                }
            }
        }
        needsSync = true;
        setChanged();
    }

    public void triggerManualScan() { executeScan(); }

    public void markDirtyAndSync() {
        needsSync = true;
        setChanged();
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
        }
    }

    public void holdClientSettings() {
        // On the client, this holds locally edited settings for one second. clientSettingsHeld
        // compares a nanoTime difference against zero, which stays correct even if nanoTime wraps.
        if (level != null && level.isClientSide()) settingsHoldUntil = System.nanoTime() + SETTINGS_HOLD_NANOS;
    }

    private boolean clientSettingsHeld() {
        return level != null && level.isClientSide() && System.nanoTime() - settingsHoldUntil < 0L;
    }

    // ==================== Source scan ====================

    private void executeScan() {
        if (level == null) return;
        long now = level.getGameTime();
        // The scan time is recorded before scanning, even when nothing is found.
        scanSettings.setLastScanTick(now);

        int radius = scanSettings.getScanRadius();
        // All sources start inactive, and only those seen in this pass are set active again.
        for (ScanSettings.DiscoveredSource ds : scanSettings.getDiscoveredSources().values()) {
            ds.active = false;
        }
        Set<String> foundIds = new HashSet<>();

        // The cube has side 2r+1. With r=8 that is 17 cubed, or 4913 positions checked in one
        // pass.
        for (BlockPos pos : BlockPos.betweenClosed(
                worldPosition.offset(-radius, -radius, -radius),
                worldPosition.offset(radius, radius, radius))) {

            BlockEntity be = level.getBlockEntity(pos);
            if (be == null || be == this) continue;
            // A fluid tank part resolves to its controller, so one tank is seen at a single
            // position. foundIds then drops repeats.
            be = normalizeScannedSourceBE(be);
            if (be == this) continue;

            String srcType = detectSourceTypeFromBE(be);
            if (srcType.isEmpty()) continue;

            BlockPos beKey = be.getBlockPos().immutable();
            String sourceId = createScanSourceId(srcType, beKey);
            if (!foundIds.add(sourceId)) continue;
            ScanSettings.DiscoveredSource ds =
                    scanSettings.getOrCreateSource(sourceId, beKey, srcType);
            ds.active = true;
            ds.lastSeenTick = now;
            // A disabled source is still marked seen and active but is not read.
            if (!scanSettings.isSourceEnabled(sourceId)) continue;

            autoReadFromNearby(beKey, be);
            refreshDiscoveredSourceChannels(ds);
        }
        // Entries not found in this pass are pruned only when they duplicate something that was
        // found.
        removeSupersededDiscoveredSources(foundIds);
        needsSync = true;
        setChanged();
    }

    private void pollDiscoveredSources() {
        if (level == null) return;
        boolean refreshed = false;
        for (ScanSettings.DiscoveredSource ds : scanSettings.getDiscoveredSources().values()) {
            // Only sources that are both active and enabled are re-read. The stored position and
            // type are refreshed, because a tank's controller can move.
            if (!ds.active || !scanSettings.isSourceEnabled(ds.sourceId)) continue;
            BlockEntity be = level.getBlockEntity(ds.pos);
            if (be == null) continue;
            be = normalizeScannedSourceBE(be);
            String srcType = detectSourceTypeFromBE(be);
            if (srcType.isEmpty()) continue;
            ds.pos = be.getBlockPos().immutable();
            ds.sourceType = srcType;
            autoReadFromNearby(ds.pos, be);
            refreshDiscoveredSourceChannels(ds);
            refreshed = true;
        }
        if (refreshed) {
            needsSync = true;
            setChanged();
        }
    }

    private String detectSourceTypeFromBE(BlockEntity be) {
        String dieselType = DieselCompatHelper.getSourceType(be);
        if (!dieselType.isEmpty()) return dieselType;

        // Diesel compat types take priority. After that, the type comes from matching the block
        // entity's simple class name, and an empty string means the block is not a source.
        String className = be.getClass().getSimpleName();
        if (className.contains("StressGauge")) return "Stressometer";
        if (className.contains("SpeedGauge")) return "Speedometer";
        if (className.contains("ThresholdSwitch")) return "Stockpile Switch";
        if (className.contains("FluidTank")) return "Fluid Tank";
        if (className.contains("SmartObserver")) return "Content Observer";

        return "";
    }

    private BlockEntity normalizeScannedSourceBE(BlockEntity be) {
        if (be instanceof FluidTankBlockEntity tank) {
            FluidTankBlockEntity controller = tank.getControllerBE();
            if (controller != null) return controller;
        }
        return be;
    }

    private String createScanSourceId(String type, BlockPos pos) {
        // For example, "Fluid Tank" at 1, 64, -3 gives "fluid_tank_1__64_-3", because
        // toShortString separates values with ", " and each of those characters becomes an
        // underscore.
        return type.toLowerCase().replaceAll("[^a-z0-9]", "_") + "_" + pos.toShortString().replaceAll("[^0-9\\-]", "_");
    }

    private void removeSupersededDiscoveredSources(Set<String> activeIds) {
        // An empty found set prunes nothing, so a scan that finds no sources never clears earlier
        // entries.
        if (level == null || activeIds.isEmpty()) return;

        Iterator<Map.Entry<String, ScanSettings.DiscoveredSource>> it =
                scanSettings.getDiscoveredSources().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ScanSettings.DiscoveredSource> entry = it.next();
            if (activeIds.contains(entry.getKey())) continue;

            ScanSettings.DiscoveredSource ds = entry.getValue();
            // Entries in unloaded chunks are kept, since their block cannot be checked.
            if (ds == null || ds.pos == null || !level.isLoaded(ds.pos)) continue;

            BlockEntity be = level.getBlockEntity(ds.pos);
            if (be == null) continue;
            be = normalizeScannedSourceBE(be);

            String srcType = detectSourceTypeFromBE(be);
            if (srcType.isEmpty()) continue;
            String equivalentId = createScanSourceId(srcType, be.getBlockPos().immutable());
            // An entry is dropped only when its position now resolves to a source whose id was
            // found in this pass, such as an old tank-part id replaced by the controller's id.
            if (!activeIds.contains(equivalentId)) continue;

            // If the old id was disabled, the replacement id is disabled as well, so the user's
            // choice is carried over.
            if (scanSettings.getDisabledSources().remove(entry.getKey())) {
                scanSettings.getDisabledSources().add(equivalentId);
            }
            it.remove();
        }
    }

    // ==================== Automatic topology scan ====================

    private void scanTopologyNetwork() {
        if (level == null) return;
        int radius = ModConfiguration.COMMON.topologyScanRadius.get();

        BlockPos seed = NetworkDiscovery.findSeed(level, worldPosition, radius,
                getTopologySeedCandidates());

        if (seed == null) {
            // When the seed is missing, the graph is set to EMPTY and synced only if it was not
            // already an empty graph. Repeated failures therefore send nothing new.
            if (!(cachedNetworkGraph instanceof NetworkGraph ng) || !ng.isEmpty()) {
                cachedNetworkGraph = NetworkGraph.EMPTY;
                needsSync = true;
                setChanged();
            }
            return;
        }

        // Discovery starts from the seed and is capped at the settings' maximum node count.
        cachedNetworkGraph = NetworkDiscovery.discover(level, seed,
                settings.getTopologyMaxNodes());
        needsSync = true;
        setChanged();
    }

    public Object getCachedNetworkGraph() {
        return cachedNetworkGraph;
    }

    // ==================== Train map mode ====================

    public boolean hasTrainConnection() { return hasTrainConnection; }

    public TrainMapData getTrainMapData() { return trainMapData; }

    public List<String> getTrainMapGroups() { return trainMapGroups; }

    public void setTrainMapGroups(List<String> groups) {
        trainMapGroups.clear();
        trainMapGroups.addAll(groups);
        setChanged();
    }

    public void enableTrainConnection() {
        // The connection tick is refreshed on every call, even when the connection already exists.
        lastTrainConnectionTick = level != null ? level.getGameTime() : 0L;
        boolean changed = false;
        if (!hasTrainConnection) {
            hasTrainConnection = true;
            lastTrainScanTick = 0;
            changed = true;
        }
        // A trainmap network should show the map by default; avoid persistent
        // Line Chart mode while the network contains no scannable data channels.
        if (settings.getGraphType() == StatsDisplaySettings.GraphType.LINE_CHART
                && getActiveChannels().isEmpty()) {
            settings.setGraphType(StatsDisplaySettings.GraphType.TRAIN_MAP);
            settings.setDisplayMode(StatsDisplaySettings.DisplayMode.SPECIALIZED);
            changed = true;
        }
        if (changed) {
            needsSync = true;
            setChanged();
        }
    }

    public void markTrainMapActive() {
        if (level == null || level.isClientSide()) return;
        long now = level.getGameTime();
        lastTrainActivityTick = now;
        if (hasTrainConnection) lastTrainConnectionTick = now;
    }

    public void markTopologyActive() {
        if (level == null || level.isClientSide()) return;
        long now = level.getGameTime();
        lastTopologyActivityTick = now;
        boolean needsGraph = !(cachedNetworkGraph instanceof NetworkGraph ng) || ng.isEmpty();
        // A rescan happens only while no non-empty graph is cached, and at most once every 20
        // ticks.
        if (needsGraph && now - lastTopologyScanTick >= 20) {
            lastTopologyScanTick = now;
            scanTopologyNetwork();
        }
    }

    private boolean shouldScanTrainMap(long now) {
        // Train scanning runs while the train map is shown, or within 100 ticks of the last
        // markTrainMapActive.
        return settings.getGraphType() == StatsDisplaySettings.GraphType.TRAIN_MAP
                || now - lastTrainActivityTick <= TRAIN_ACTIVITY_WINDOW;
    }

    private int getTrainMapSyncDebounce(long now) {
        // Under the same condition as the scan check, the debounce is 2 instead of 10.
        return (settings.getGraphType() == StatsDisplaySettings.GraphType.TRAIN_MAP
                || now - lastTrainActivityTick <= TRAIN_ACTIVITY_WINDOW) ? 2 : 10;
    }

    private boolean shouldScanTopology(long now) {
        // Topology scanning uses the same 100-tick activity window as the train map.
        return settings.getGraphType() == StatsDisplaySettings.GraphType.TOPOLOGY
                || now - lastTopologyActivityTick <= TOPOLOGY_ACTIVITY_WINDOW;
    }

    /**
     * pos is the key that every source for this neighbour registers under. Metrics from one
     * neighbour, and from what it observes, are therefore grouped by the neighbour's position, not
     * by the observed block's.
     */
    private void autoReadFromNearby(BlockPos pos, BlockEntity nearby) {
        // Any exception from a neighbour's API is swallowed. A failing block can leave a partial
        // set of readings for this pass without interrupting the caller.
        try {
            // If the compat helper handled the block, the method stops here. Fluid tanks are the
            // exception: they fall through so that the generic tank and boiler metrics are still
            // emitted alongside anything the helper added.
            if (DieselCompatHelper.emitAutoData(this, pos, nearby) && !(nearby instanceof FluidTankBlockEntity)) {
                return;
            }
            // Each branch tests the simple class name before the instanceof. A subclass whose
            // simple name lacks the fragment skips its branch even though the type would match.
            String cls = nearby.getClass().getSimpleName();

            if (cls.contains("StressGauge") && nearby instanceof StressGaugeBlockEntity gauge) {
                String src = "Stressometer";
                setSourceType("Stressometer");
                // dialTarget is scaled by 100 into a percentage, so a dial at 0.75 is published as
                // 75.
                onAutoData(pos, src, "stress_pct", "Stress %", gauge.dialTarget * 100f, MetricType.STRESS_PERCENT);
                float curStress = gauge.getNetworkStress();
                onAutoData(pos, src, "stress_su", "Current Stress (SU)", curStress, MetricType.STRESS_SU);
                float totalCap = gauge.getNetworkCapacity();
                onAutoData(pos, src, "capacity_su", "Capacity (SU)", totalCap, MetricType.STRESS_SU);
                // Clamped at zero so an overstressed network reports 0 remaining. For example,
                // stress 600 against capacity 512 gives 0, not -88.
                float remaining = Math.max(0f, totalCap - curStress);
                onAutoData(pos, src, "remaining_su", "Remaining (SU)", remaining, MetricType.STRESS_SU);
                // Speed is signed by rotation direction, and this branch publishes only its
                // magnitude.
                float rpm = Math.abs(gauge.getSpeed());
                onAutoData(pos, src, "rpm", "RPM", rpm, MetricType.RPM);
                onAutoData(pos, src, "overstressed", "Overstressed", gauge.isOverStressed() ? 1f : 0f, MetricType.BOOLEAN_FLAG);

            } else if (cls.contains("SpeedGauge") && nearby instanceof SpeedGaugeBlockEntity gauge) {
                String src = "Speedometer";
                setSourceType(src);
                // abs holds the signed speed from getSpeed. The rpm channel keeps the sign and
                // abs_rpm drops it, so a speed of -128 publishes rpm -128 and abs_rpm 128.
                float abs = gauge.getSpeed();
                onAutoData(pos, src, "rpm", "RPM", abs, MetricType.RPM);
                onAutoData(pos, src, "abs_rpm", "Speed (abs)", Math.abs(abs), MetricType.RPM);
                onAutoData(pos, src, "speed_pct", "Speed %", gauge.dialTarget * 100f, MetricType.GENERIC);

            } else if (cls.contains("ThresholdSwitch") && nearby instanceof ThresholdSwitchBlockEntity sw) {
                String src = "Stockpile Switch";
                setSourceType(src);
                StockpileSwitchMetrics.Readout readout = StockpileSwitchMetrics.read(sw);
                // Current amount, capacity, minimum and both thresholds share the unit type chosen
                // by the readout, so they can be compared directly.
                MetricType amountType = readout.amountMetricType();

                onAutoData(pos, src, "fill_pct", "Fill Level %", readout.fillPercent(), MetricType.FILL_LEVEL);
                onAutoData(pos, src, "stock_level", "Current Amount", readout.currentAmount(), amountType);
                onAutoData(pos, src, "stock_capacity", "Capacity", readout.capacityAmount(), amountType);
                onAutoData(pos, src, "min_level", "Minimum Level", readout.minAmount(), amountType);
                onAutoData(pos, src, "upper_thresh", "Upper Threshold", readout.upperThreshold(), amountType);
                onAutoData(pos, src, "lower_thresh", "Lower Threshold", readout.lowerThreshold(), amountType);
                onAutoData(pos, src, "powered", "Signal Output", sw.isPowered() ? 1f : 0f, MetricType.BOOLEAN_FLAG);

                // Record the block the switch observes as this source's target
                net.minecraft.world.level.Level level = sw.getLevel();
                // Without a level the previously recorded target is left untouched. Only a missing
                // direction or an empty neighbour clears it.
                if (level != null) {
                    net.minecraft.core.Direction targetDir = com.simibubi.create.content.redstone.DirectedDirectionalBlock.getTargetDirection(sw.getBlockState());
                    if (targetDir != null) {
                        net.minecraft.core.BlockPos targetPos = sw.getBlockPos().relative(targetDir);
                        // Only a block entity counts as an observed target. A plain block or air
                        // in front of the switch clears any target recorded earlier.
                        if (level.getBlockEntity(targetPos) != null) {
                            recordObservedTarget(pos, src, level, targetPos);
                        } else {
                            clearObservedTargetIfPresent(pos, src);
                        }
                    } else {
                        clearObservedTargetIfPresent(pos, src);
                    }
                }

            } else if (cls.contains("FluidTank") && nearby instanceof FluidTankBlockEntity fb) {
                // A multi-block tank holds its contents in the controller, so all readings come
                // from the controller. A tank whose getControllerBE returns null is read directly.
                FluidTankBlockEntity controller = fb.getControllerBE();
                FluidTankBlockEntity tank = controller != null ? controller : fb;
                String srcTank = "Fluid Tank";

                // getFillState is multiplied by 100 into a percentage.
                onAutoData(pos, srcTank, "tank_fill", "Tank Fill %",
                        tank.getFillState() * 100f, MetricType.FILL_LEVEL);
                FluidTank inv = tank.getTankInventory();
                if (inv != null) {
                    onAutoData(pos, srcTank, "fluid_amount", "Fluid Amount (mB)",
                            inv.getFluidAmount(), MetricType.FLUID_MB);
                    onAutoData(pos, srcTank, "tank_capacity", "Tank Capacity (mB)",
                            inv.getCapacity(), MetricType.FLUID_MB);
                }

                // With an active boiler the source type becomes Steam Boiler and no observed
                // target is recorded. Otherwise the type is Fluid Tank and the controller's
                // position becomes the target. The tank metrics above are emitted in both cases.
                BoilerData boiler = tank.boiler;
                if (boiler != null && boiler.isActive()) {
                    String boilerSrc = "Steam Boiler";
                    setSourceType(boilerSrc);
                    onAutoData(pos, boilerSrc, "heat_level",   "Heat Level",    boiler.activeHeat, MetricType.HEAT_LEVEL);
                    onAutoData(pos, boilerSrc, "water_supply", "Water Supply",  boiler.waterSupply, MetricType.WATER_SUPPLY);
                    onAutoData(pos, boilerSrc, "engines",      "Engines",       boiler.attachedEngines, MetricType.ENGINE_COUNT);
                } else {
                    setSourceType(srcTank);
                    recordObservedTarget(pos, srcTank, tank.getLevel(), tank.getBlockPos());
                }

            } else if (cls.contains("SmartObserver") && nearby instanceof com.simibubi.create.content.redstone.smartObserver.SmartObserverBlockEntity obs) {
                // Every early return below still calls registerOrUpdateSource, so the observer
                // stays registered even when it has nothing to read.
                String src = "Content Observer";
                setSourceType(src);

                // The observer watches the block on its target face. With no face there is nothing
                // to read, so any old target is cleared.
                net.minecraft.core.Direction targetDir = com.simibubi.create.content.redstone.DirectedDirectionalBlock.getTargetDirection(obs.getBlockState());
                if (targetDir == null) {
                    clearObservedTargetIfPresent(pos, src);
                    registerOrUpdateSource(pos, src);
                    return;
                }

                net.minecraft.world.level.Level level = obs.getLevel();
                // With no level, the target is neither recorded nor cleared.
                if (level == null) {
                    registerOrUpdateSource(pos, src);
                    return;
                }

                net.minecraft.core.BlockPos tPos = obs.getBlockPos().relative(targetDir);
                BlockEntity targetBE = level.getBlockEntity(tPos);
                if (targetBE == null) {
                    clearObservedTargetIfPresent(pos, src);
                    registerOrUpdateSource(pos, src);
                    return;
                }

                // Set when either inventory or fluid discovery publishes something. If it stays
                // false, the observed block is treated like an empty space and its old target is
                // cleared.
                boolean foundAny = false;

                // 1. Inventory discovery
                net.neoforged.neoforge.items.IItemHandler handler = InventoryLookupHelper.resolveItemHandler(level, targetBE.getBlockPos(), targetBE, null);
                // Items are read first and fluids checked independently. A block that is both an
                // inventory and a fluid store gets both sets of metrics under the same source.
                if (handler != null) {
                    readObservedItemHandler(pos, src, handler);
                    recordObservedTarget(pos, src, level, targetBE.getBlockPos());
                    foundAny = true;
                }

                // 2. Fluid tank / storage discovery
                if (targetBE instanceof FluidTankBlockEntity fb) {
                    FluidTankBlockEntity controller = fb.getControllerBE();
                    FluidTankBlockEntity tank = controller != null ? controller : fb;
                    
                    // The target is the controller's position, so the recorded target is the same
                    // whichever block of the multi-block the observer faces.
                    recordObservedTarget(pos, src, level, tank.getBlockPos());

                    // Let the compat helper emit any extra stats for the tank
                    DieselCompatHelper.emitAutoData(this, tank.getBlockPos(), tank, null);

                    FluidTank inv = tank.getTankInventory();
                    if (inv != null) {
                        onAutoData(pos, src, "tank_fill", "Tank Fill %", tank.getFillState() * 100f, MetricType.FILL_LEVEL);
                        onAutoData(pos, src, "fluid_amount", "Fluid Amount (mB)", inv.getFluidAmount(), MetricType.FLUID_MB);
                        onAutoData(pos, src, "tank_capacity", "Tank Capacity (mB)", inv.getCapacity(), MetricType.FLUID_MB);
                        
                        FluidStack stack = inv.getFluid();
                        if (!stack.isEmpty()) {
                            String name = stack.getHoverName().getString();
                            // The per-fluid channel id comes from the fluid's display name. Two
                            // fluids sharing a name would share one channel.
                            onAutoData(pos, src, "fluid_" + sanitizeMetricId(name), name + " (mB)", stack.getAmount(), MetricType.FLUID_MB);
                        }
                        foundAny = true;
                    }
                } else {
                    // Other fluid stores are read through the block fluid-handler capability,
                    // queried with a null side.
                    net.neoforged.neoforge.fluids.capability.IFluidHandler fh = level.getCapability(
                            net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.BLOCK, targetBE.getBlockPos(), null);

                    if (fh != null) {
                        boolean hasFluid = false;
                        float totalAmount = 0f;
                        float totalCapacity = 0f;

                        // Capacity is summed over every tank, including empty ones, while amounts
                        // count only filled tanks. For example, tanks of 1000 and 4000 mB holding
                        // 500 mB in total give amount 500, capacity 5000 and fill 10%.
                        for (int tank = 0; tank < fh.getTanks(); tank++) {
                            // Negative capacities are clamped to zero so they cannot lower the
                            // total.
                            totalCapacity += Math.max(0f, fh.getTankCapacity(tank));

                            net.neoforged.neoforge.fluids.FluidStack stack = fh.getFluidInTank(tank);
                            if (stack.isEmpty()) {
                                continue;
                            }
                            String name = stack.getHoverName().getString();
                            String metricId = "fluid_" + sanitizeMetricId(name);
                            float amount = stack.getAmount();
                            totalAmount += amount;
                            onAutoData(pos, src, metricId, name + " (mB)", amount, MetricType.FLUID_MB);
                            hasFluid = true;
                            foundAny = true;
                        }

                        // Totals, fill and the target are published only if some tank held fluid.
                        // An empty store adds nothing and ends on the not-found path unless items
                        // were found.
                        if (hasFluid) {
                            onAutoData(pos, src, "fluid_amount", "Fluid Amount (mB)", totalAmount, MetricType.FLUID_MB);
                            onAutoData(pos, src, "tank_capacity", "Tank Capacity (mB)", totalCapacity, MetricType.FLUID_MB);
                            // Avoids dividing by zero when every tank reports no capacity.
                            float fullPct = totalCapacity > 0f ? (totalAmount * 100f / totalCapacity) : 0f;
                            onAutoData(pos, src, "tank_fill", "Tank Fill %", fullPct, MetricType.FILL_LEVEL);
                            
                            // Let the compat helper emit any extra stats for the fluid storage
                            DieselCompatHelper.emitAutoData(this, targetBE.getBlockPos(), targetBE, null);
                            
                            recordObservedTarget(pos, src, level, targetBE.getBlockPos());
                        }
                    }
                }
                if (!foundAny) {
                    clearObservedTargetIfPresent(pos, src);
                    registerOrUpdateSource(pos, src);
                }
            }

        } catch (Exception e) { /* ignore */ }
    }

    /**
     * Rebuilds the discovered source's channel snapshot from the auto-data channels of all
     * sources registered at its position that already hold samples.
     */
    private void refreshDiscoveredSourceChannels(ScanSettings.DiscoveredSource newSrc) {
        if (newSrc == null) {
            return;
        }

        // The snapshot list is always emptied before any other check. A source without a position
        // or registrations therefore ends up with no channels rather than stale ones.
        newSrc.channels.clear();
        if (newSrc.pos == null) {
            return;
        }

        // More than one registered source can sit at the same position, so the ids of all of them
        // are gathered.
        List<String> registeredSourceIds = new ArrayList<>();
        for (SourceConfig sourceConfig : sourceRegistry.values()) {
            if (sourceConfig != null && newSrc.pos.equals(sourceConfig.getSourcePos())) {
                registeredSourceIds.add(sourceConfig.getSourceId());
            }
        }
        if (registeredSourceIds.isEmpty()) {
            return;
        }

        for (Map.Entry<String, DataChannel> entry : channels.entrySet()) {
            String channelId = entry.getKey();
            // A cheap filter only; the exact per-source match is the prefix test below.
            if (!channelId.contains("auto_")) {
                continue;
            }
            for (String sourceId : registeredSourceIds) {
                // The trailing underscore keeps source id 1 from matching channels of source id
                // 12, since "src_1_" is not a prefix of "src_12_auto_rpm".
                if (!channelId.startsWith("src_" + sourceId + "_")) {
                    continue;
                }
                DataChannel ch = entry.getValue();
                // Channels without samples are left out, so a snapshot never reports a latest
                // value from an empty store.
                if (ch.getStore().getSampleCount() > 0) {
                    newSrc.channels.add(new ScanSettings.ChannelSnapshot(channelId, ch.getLabel(), ch.getStore().getLatestValue()));
                }
                // Stops after the first matching source so each channel is added at most once.
                break;
            }
        }
    }

    /**
     * Merges item counts across all slots, publishes totals and one channel per item, then zeroes
     * item channels whose items are gone. unique_types is published last.
     */
    private void readObservedItemHandler(BlockPos pos, String src, net.neoforged.neoforge.items.IItemHandler handler) {
        LinkedHashMap<String, Integer> stacks = new LinkedHashMap<>();
        Map<String, String> labels = new LinkedHashMap<>();
        int totalItems = 0;
        int slotCapacity = 0;

        for (int slot = 0; slot < handler.getSlots(); slot++) {
            // Slot limits are summed for every slot, filled or not. For example, 27 slots with a
            // limit of 64 give 1728.
            slotCapacity += handler.getSlotLimit(slot);
            net.minecraft.world.item.ItemStack stack = handler.getStackInSlot(slot);
            if (stack.isEmpty()) {
                continue;
            }
            String display = stack.getHoverName().getString();
            // Items are keyed by registry id when one exists, otherwise by the sanitised display
            // name. The same item spread over several slots merges into one count.
            String label = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()) != null
                    ? net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()
                    : sanitizeMetricId(display);
            stacks.merge(label, stack.getCount(), Integer::sum);
            // The first display name seen for a key becomes that channel's label.
            labels.putIfAbsent(label, display);
            totalItems += stack.getCount();
        }

        onAutoData(pos, src, "total_items", "Total Items", totalItems, MetricType.ITEM_COUNT);
        onAutoData(pos, src, "slot_capacity", "Slot Capacity", slotCapacity, MetricType.ITEM_COUNT);

        // Collects the item metric ids emitted in this pass, so the cleanup below can tell current
        // items from vanished ones.
        java.util.Set<String> seenMetricIds = new java.util.HashSet<>();
        stacks.forEach((id, count) -> {
            String itemMetricId = "item_" + sanitizeMetricId(id);
            seenMetricIds.add(itemMetricId);
            onAutoData(pos, src, itemMetricId, labels.get(id), count, MetricType.ITEM_COUNT);
        });
        // Looked up after the per-item emits, only to get the source id needed for the channel
        // prefix.
        SourceConfig sourceConfig = registerOrUpdateSource(pos, src);
        if (sourceConfig != null) {
            String channelPrefix = "src_" + sourceConfig.getSourceId() + "_auto_";
            // Zero item channels whose items are no longer in the inventory
            for (String channelId : new ArrayList<>(channels.keySet())) {
                if (!channelId.startsWith(channelPrefix)) {
                    continue;
                }
                String rawMetricId = channelId.substring(channelPrefix.length());
                if (!rawMetricId.startsWith("item_") || seenMetricIds.contains(rawMetricId)) {
                    continue;
                }
                DataChannel channel = channels.get(channelId);
                // Only channels still above zero get a zero sample. A removed item is zeroed once
                // instead of being re-sampled on every pass.
                if (channel != null && !(channel.getStore().getLatestValue() <= 0f)) {
                    onAutoData(pos, src, rawMetricId, channel.getLabel(), 0f, MetricType.ITEM_COUNT);
                }
            }
        }
        // Counts distinct item keys, not occupied slots.
        onAutoData(pos, src, "unique_types", "Unique Types", stacks.size(), MetricType.ITEM_COUNT);
    }

    /**
     * Shared handler for recording what a source is currently observing.
     * Updates the source registration and marks the panel as dirty/needing sync when the target changes.
     */
    private void recordObservedTarget(BlockPos pos, String src, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos targetPos) {
        // A null level or target position leaves the source's state as it was.
        if (level == null || targetPos == null) {
            return;
        }
        try {
            SourceConfig sc = registerOrUpdateSource(pos, src);
            if (sc == null) {
                return;
            }

            net.minecraft.world.level.block.Block targetBlock = level.getBlockState(targetPos).getBlock();
            String targetName = targetBlock.getName().getString();
            if (targetName == null || targetName.isEmpty()) {
                // Fallback label used when the block's name resolves to an empty string.
                targetName = "Inventory";
            }

            // Sync and save are triggered only when setObservedTarget returns true. Re-reading the
            // same target on each pass then causes no extra work.
            if (sc.setObservedTarget(targetPos, targetName)) {
                needsSync = true;
                setChanged();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Helper to clear display residue (e.g. if a block was removed or looking into air).
     */
    private void clearObservedTargetIfPresent(BlockPos pos, String src) {
        try {
            // Goes through registerOrUpdateSource, so this clear path also yields a source entry
            // before clearing.
            SourceConfig sc = registerOrUpdateSource(pos, src);
            if (sc == null) {
                return;
            }
            // Flags are raised only when clearObservedTarget reports a change, so clearing an
            // already empty target does nothing.
            if (sc.clearObservedTarget()) {
                needsSync = true;
                setChanged();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Publishes totals across all battle observer snapshots and per-observer channels under one
     * source, then zeroes any battle_ channel not emitted this time.
     */
    private void publishBattleScreenChannels(BlockPos pos, String src,
            List<com.alsator.battle.BattleObserverSnapshot> snapshots) {
        SourceConfig sourceConfig = registerOrUpdateSourceExact(pos, src);
        if (sourceConfig == null) {
            return;
        }

        java.util.Set<String> activeMetricIds = new java.util.HashSet<>();
        int observerCount = snapshots.size();
        int weaponObserverCount = 0;
        int totalMissing = 0;
        int totalNew = 0;
        double totalHealth = 0.0D;

        for (com.alsator.battle.BattleObserverSnapshot snapshot : snapshots) {
            totalHealth += snapshot.healthPercent();
            totalMissing += snapshot.missingBlocks();
            totalNew += snapshot.newBlocks();
            if (snapshot.weapon().detected()) {
                weaponObserverCount++;
            }
        }

        // Overall integrity is the mean of the observers' health percentages; 100, 80 and 60 give
        // 80. With no observers the value is 0 instead of a division by zero.
        emitBattleScreenChannel(sourceConfig, activeMetricIds, "battle_overall_health_pct", "Battle Overall Integrity %",
                observerCount == 0 ? 0f : (float) (totalHealth / observerCount), MetricType.FILL_LEVEL);
        emitBattleScreenChannel(sourceConfig, activeMetricIds, "battle_total_missing_blocks", "Battle Lost Blocks",
                totalMissing, MetricType.ITEM_COUNT);
        emitBattleScreenChannel(sourceConfig, activeMetricIds, "battle_total_new_blocks", "Battle New Blocks",
                totalNew, MetricType.ITEM_COUNT);
        emitBattleScreenChannel(sourceConfig, activeMetricIds, "battle_observer_count", "Battle Observer Count",
                observerCount, MetricType.ITEM_COUNT);
        emitBattleScreenChannel(sourceConfig, activeMetricIds, "battle_weapon_observer_count", "Battle Weapon Observers",
                weaponObserverCount, MetricType.ITEM_COUNT);

        for (com.alsator.battle.BattleObserverSnapshot snapshot : snapshots) {
            // Each observer gets its own id prefix and label, and these separate its channels from
            // those of other observers under the same source.
            String prefix = buildBattleObserverMetricBase(snapshot);
            String label = buildBattleObserverLabel(snapshot);

            emitBattleScreenChannel(sourceConfig, activeMetricIds, prefix + "_health_pct", label + " Integrity %",
                    (float) snapshot.healthPercent(), MetricType.FILL_LEVEL);
            emitBattleScreenChannel(sourceConfig, activeMetricIds, prefix + "_missing_blocks", label + " Lost Blocks",
                    snapshot.missingBlocks(), MetricType.ITEM_COUNT);
            emitBattleScreenChannel(sourceConfig, activeMetricIds, prefix + "_new_blocks", label + " New Blocks",
                    snapshot.newBlocks(), MetricType.ITEM_COUNT);

            // Cargo fill percentages for items, fluids and energy are emitted only for cargo
            // observers.
            if (snapshot.category() == DamageObserverSettings.ObserverCategory.CARGO) {
                emitBattleScreenChannel(sourceConfig, activeMetricIds, prefix + "_cargo_items_pct", label + " Cargo Items %",
                        percent(snapshot.cargoItems(), snapshot.cargoItemCapacity()), MetricType.FILL_LEVEL);
                emitBattleScreenChannel(sourceConfig, activeMetricIds, prefix + "_cargo_fluids_pct", label + " Cargo Fluids %",
                        percent(snapshot.cargoFluidAmount(), snapshot.cargoFluidCapacity()), MetricType.FILL_LEVEL);
                emitBattleScreenChannel(sourceConfig, activeMetricIds, prefix + "_cargo_energy_pct", label + " Cargo Energy %",
                        percent(snapshot.cargoEnergyStored(), snapshot.cargoEnergyCapacity()), MetricType.FILL_LEVEL);
            }

            // Weapon channels are emitted for weapons-category observers and for any observer
            // whose snapshot detected a weapon. Observers that skip them here have those channels
            // zeroed by the stale pass.
            if (snapshot.category() != DamageObserverSettings.ObserverCategory.WEAPONS
                    && !snapshot.weapon().detected()) {
                continue;
            }

            emitBattleScreenChannel(sourceConfig, activeMetricIds, prefix + "_weapon_ready_state",
                    label + " Weapon Readiness", weaponReadinessValue(snapshot.weapon().readiness()), MetricType.FILL_LEVEL);
            emitBattleScreenChannel(sourceConfig, activeMetricIds, prefix + "_weapon_loaded_state",
                    label + " Weapon Loaded State", weaponLoadedValue(snapshot.weapon().loadedState()), MetricType.FILL_LEVEL);
            emitBattleScreenChannel(sourceConfig, activeMetricIds, prefix + "_weapon_integrity_pct",
                    label + " Weapon Integrity %",
                    percent(snapshot.weapon().presentBlocks(), snapshot.weapon().baselineBlocks()), MetricType.FILL_LEVEL);
        }

        // Runs last so activeMetricIds already holds every id emitted above.
        zeroStaleBattleScreenChannels(sourceConfig, activeMetricIds);
    }

    private void emitBattleScreenChannel(SourceConfig sourceConfig, Set<String> activeMetricIds,
            String metricId, String label, float value, MetricType type) {
        // The id is recorded before publishing so the stale pass spares it. The full channel id is
        // built here and passed to the onAutoData overload that takes a channel id directly.
        activeMetricIds.add(metricId);
        String channelId = "src_" + sourceConfig.getSourceId() + "_auto_" + metricId;
        onAutoData(channelId, label, value, type);
    }

    private void zeroStaleBattleScreenChannels(SourceConfig sourceConfig, Set<String> activeMetricIds) {
        String channelPrefix = "src_" + sourceConfig.getSourceId() + "_auto_";
        // Iterates over a copy of the keys because onAutoData may add entries to the channel map.
        for (String channelId : new ArrayList<>(channels.keySet())) {
            if (!channelId.startsWith(channelPrefix)) {
                continue;
            }
            String metricId = channelId.substring(channelPrefix.length());
            // Only battle_ metrics are considered, so other auto channels under the same source
            // are never zeroed here.
            if (!metricId.startsWith("battle_") || activeMetricIds.contains(metricId)) {
                continue;
            }
            DataChannel channel = channels.get(channelId);
            if (channel == null) {
                continue;
            }
            // Empty channels and channels already at zero are skipped. A vanished observer's
            // channels get one zero sample rather than one on every pass.
            if (channel.getStore().getSampleCount() == 0 || channel.getStore().getLatestValue() == 0f) {
                continue;
            }
            // Reuses the channel's existing label and metric type, so zeroing changes only the
            // value.
            onAutoData(channelId, channel.getLabel(), 0f, channel.getStore().getMetricType());
        }
    }

    /**
     * Builds the id from sanitized name, category and position tokens. For example, name "Big
     * Ship", category "Hull" and position (10,-5,3) give "battle_obs_big_ship_hull_10__5_3",
     * because the minus sign becomes an underscore. A null or empty sanitized name drops the name
     * token, giving "battle_obs_hull_10__5_3".
     */
    private String buildBattleObserverMetricBase(BattleObserverSnapshot snapshot) {
        String shipToken = sanitizeMetricId(snapshot.name());
        String categoryToken = sanitizeMetricId(snapshot.category().getDisplayName());
        String posToken = sanitizeMetricId(snapshot.sourcePos().getX() + "_"
                + snapshot.sourcePos().getY() + "_"
                + snapshot.sourcePos().getZ());
        return "battle_obs_" + (shipToken.isEmpty() ? categoryToken : shipToken + "_" + categoryToken) + "_" + posToken;
    }

    /**
     * A null or blank ship name yields the category alone; otherwise the result has the form "name
     * - category".
     */
    private String buildBattleObserverLabel(BattleObserverSnapshot snapshot) {
        String category = snapshot.category().getDisplayName();
        String shipName = snapshot.name();
        if (shipName == null || shipName.isBlank()) return category;
        return shipName + " - " + category;
    }

    /**
     * Returns 0 when total is zero or negative. Otherwise the value is clamped to 0..100, so 3 of
     * 4 gives 75 and 5 of 4 gives 100. The multiplication by 100.0 is done in double, so large
     * counts do not overflow.
     */
    private static float percent(long current, long total) {
        if (total <= 0L) return 0.0f;
        return (float) Math.max(0.0, Math.min(100.0, current * 100.0 / total));
    }

    /**
     * Same as the long overload; current * 100.0 promotes to double, so the int multiply cannot
     * overflow.
     */
    private static float percent(int current, int total) {
        if (total <= 0) return 0.0f;
        return (float) Math.max(0.0, Math.min(100.0, current * 100.0 / total));
    }

    /**
     * Maps a readiness label to a gauge value, and any unlisted label gets 25. The argument must
     * not be null, because a string switch throws NullPointerException on null.
     */
    private static float weaponReadinessValue(String readiness) {
        return switch (readiness) {
            case "READY" -> 100.0f;
            case "LOADING" -> 60.0f;
            case "UNKNOWN" -> 40.0f;
            case "DAMAGED" -> 15.0f;
            case "OFFLINE" -> 0.0f;
            default -> 25.0f;
        };
    }

    /**
     * Maps a load label to a gauge value, and unlisted labels get 20. A null argument throws here
     * as well.
     */
    private static float weaponLoadedValue(String loaded) {
        return switch (loaded) {
            case "LOADED" -> 100.0f;
            case "LOADING" -> 60.0f;
            case "UNKNOWN" -> 30.0f;
            case "EMPTY", "NOT_APPLICABLE" -> 0.0f;
            default -> 20.0f;
        };
    }

    /**
     * Null gives an empty string. After lower-casing, every character outside a-z, 0-9 and
     * underscore, spaces and signs included, becomes an underscore.
     */
    private String sanitizeMetricId(String raw) {
        if (raw == null) return "";
        return raw.toLowerCase().replaceAll("[^a-z0-9_]", "_");
    }

    // ---- Redstone output computation ----

    /**
     * Compute the redstone power (0-15) from the monitored channel's latest raw value
     * and the current redstone settings.
     */
    private int calculateRedstonePower() {
        // A missing channel, or one with no samples yet, gives 0 in both modes.
        DataChannel ch = channels.get(redstoneChannelId);
        if (ch == null || ch.getStore().getSampleCount() == 0) return 0;
        float val = ch.getStore().getLatestValue();
        if (redstoneMode == 0) {
            // Threshold mode
            boolean triggered = redstoneAbove ? val >= redstoneThreshold : val <= redstoneThreshold;
            return triggered ? 15 : 0;
        } else {
            // Proportional mode
            float min = ch.getStore().getMin();
            float max = ch.getStore().getMax();
            float range = max - min;
            // When every sample is equal, the range is zero, and this returns 0 rather than
            // dividing by zero.
            if (range <= 0) return 0;
            float ratio = (val - min) / range;
            return Math.round(Math.max(0, Math.min(15, ratio * 15)));
        }
    }

    // ---- Redstone setters ----
    public boolean isRedstoneEnabled() { return redstoneEnabled; }

    /**
     * These setters only store the value and flag sync and save; cachedRedstonePower is not
     * recomputed here.
     */
    public void setRedstoneEnabled(boolean v) { this.redstoneEnabled = v; needsSync = true; setChanged(); }

    public String getRedstoneChannelId() { return redstoneChannelId; }

    public void setRedstoneChannelId(String v) { this.redstoneChannelId = v; needsSync = true; setChanged(); }

    public float getRedstoneThreshold() { return redstoneThreshold; }

    public void setRedstoneThreshold(float v) { this.redstoneThreshold = v; needsSync = true; setChanged(); }

    public boolean isRedstoneAbove() { return redstoneAbove; }

    public void setRedstoneAbove(boolean v) { this.redstoneAbove = v; needsSync = true; setChanged(); }

    public int getRedstoneMode() { return redstoneMode; }

    public void setRedstoneMode(int v) { this.redstoneMode = v; needsSync = true; setChanged(); }

    public int getRedstonePower() { return cachedRedstonePower; }

    // ---- Efficiency grading ----

    private void recalculateEfficiency() {
        // When the sampler finds no inputs, the score falls back to the no-network state instead
        // of evaluating.
        EfficiencyInputs inputs = EfficiencySampler.fromPanel(this);
        if (inputs == null) {
            clearEfficiencyScore();
            return;
        }

        // The previous grade and composite are captured before being overwritten, because the
        // alert check below compares against them.
        String previousGrade = latestEfficiencyScore != null ? latestEfficiencyScore.grade() : null;
        float previousComposite = latestEfficiencyScore != null ? latestEfficiencyScore.compositeScore() : 0f;
        // With no level, 0 is passed as the game time.
        int elapsedTicks = gradeHistory.consumeElapsedTicks(level != null ? level.getGameTime() : 0L);

        EfficiencyGrader.Evaluation evaluation =
                EfficiencyGrader.evaluate(inputs, gradeHistory.getODEState(), elapsedTicks);
        latestEfficiencyScore = evaluation.score();
        latestEfficiencyTrace = evaluation.trace();

        if (level != null) {
            gradeHistory.recordScore(latestEfficiencyScore, level.getGameTime());
        }

        // The composite score is also recorded as a normal time series under
        // "auto_efficiency_score", so it can be graphed and alerted like any other channel.
        DataChannel channel = getOrCreateChannel("auto_efficiency_score", "Efficiency Score");
        if (channel.getStore().getMetricType() != com.alsator.data.MetricType.EFFICIENCY_SCORE) {
            channel.getStore().setMetricType(com.alsator.data.MetricType.EFFICIENCY_SCORE);
        }

        long timestamp = level != null ? level.getGameTime() : 0L;
        channel.getStore().addSample(latestEfficiencyScore.compositeScore(), timestamp);

        // Arms a falling alert only when the grade letter changed and the composite dropped by
        // more than 5. Going from 80 to 70 gives -10, so the alert is set below 75. A drop of
        // exactly 5 does not trigger it.
        if (previousGrade != null
                && !previousGrade.equals(latestEfficiencyScore.grade())
                && latestEfficiencyScore.compositeScore() - previousComposite < -5f) {
            channel.setAlertEnabled(true);
            channel.setAlertThreshold(previousComposite - 5f);
            channel.setAlertAbove(false);
        }

        needsSync = true;
        setChanged();
    }

    private void clearEfficiencyScore() {
        // If the stored grade is already "?", nothing changes, and no sync or save is requested on
        // repeated calls.
        if (latestEfficiencyScore != null && "?".equals(latestEfficiencyScore.grade())) {
            return;
        }

        latestEfficiencyScore = EfficiencyScore.noNetwork();
        latestEfficiencyTrace = null;
        needsSync = true;
        setChanged();
    }

    /**
     * Both a stress channel and a capacity channel, matched by id suffix, must exist.
     */
    private boolean hasEfficiencyInputs() {
        return hasChannelWithSuffix("_auto_stress_su")
                && hasChannelWithSuffix("_auto_capacity_su");
    }

    private boolean hasChannelWithSuffix(String suffix) {
        for (String key : channels.keySet()) {
            if (key.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Seeds are ordered in tiers: active preferred types, then active other types, then inactive
     * preferred, then inactive other. Within each tier, registry entries come before discovered
     * ones. Because the LinkedHashSet keeps the first insertion, a position that is inactive in
     * the registry but active as a discovered source lands in the active tier.
     */
    private List<BlockPos> getTopologySeedCandidates() {
        LinkedHashSet<BlockPos> seeds = new LinkedHashSet<>();

        collectTopologySeedCandidates(seeds, true, true);
        collectDiscoveredTopologySeedCandidates(seeds, true, true);
        collectTopologySeedCandidates(seeds, true, false);
        collectDiscoveredTopologySeedCandidates(seeds, true, false);
        collectTopologySeedCandidates(seeds, false, true);
        collectDiscoveredTopologySeedCandidates(seeds, false, true);
        collectTopologySeedCandidates(seeds, false, false);
        collectDiscoveredTopologySeedCandidates(seeds, false, false);

        return new ArrayList<>(seeds);
    }

    private void collectTopologySeedCandidates(Set<BlockPos> target, boolean activeOnly, boolean preferredTypesOnly) {
        for (SourceConfig config : sourceRegistry.values()) {
            if (config == null || config.getSourcePos() == null) continue;
            if (config.isActive() != activeOnly) continue;
            if (isTopologyPreferredSourceType(config.getSourceType()) != preferredTypesOnly) continue;
            // Stores an immutable copy so that a mutable position cannot change inside the set
            // later.
            target.add(config.getSourcePos().immutable());
        }
    }

    private void collectDiscoveredTopologySeedCandidates(Set<BlockPos> target, boolean activeOnly, boolean preferredTypesOnly) {
        for (ScanSettings.DiscoveredSource discovered : scanSettings.getDiscoveredSources().values()) {
            if (discovered == null || discovered.pos == null) continue;
            if (discovered.active != activeOnly) continue;
            // Discovered sources whose id is disabled in the scan settings are never used as
            // seeds, at any tier.
            if (!scanSettings.isSourceEnabled(discovered.sourceId)) continue;
            if (isTopologyPreferredSourceType(discovered.sourceType) != preferredTypesOnly) continue;
            target.add(discovered.pos.immutable());
        }
    }

    private boolean isTopologyPreferredSourceType(String type) {
        // The match is exact and case-sensitive.
        return "Stressometer".equals(type) || "Speedometer".equals(type);
    }

    public void refreshDerivedDataAfterSettingsChange() {
        // The cooldown is set before the side check, so it is also primed on the client and when
        // the panel has no level.
        if (efficiencyRecalcCooldown <= 0) {
            efficiencyRecalcCooldown = EFFICIENCY_RECALC_INTERVAL;
        }

        if (level == null || level.isClientSide()) return;

        if (settings.getGraphType() == StatsDisplaySettings.GraphType.EFFICIENCY) {
            recalculateEfficiency();
        }

        if (settings.getGraphType() == StatsDisplaySettings.GraphType.TOPOLOGY) {
            scanTopologyNetwork();
            // Records the scan time so that later scans can be measured from this manual refresh.
            lastTopologyScanTick = level.getGameTime();
        }
    }

    public EfficiencyScore getLatestEfficiencyScore() { return latestEfficiencyScore; }

    public EfficiencyTrace getLatestEfficiencyTrace() { return latestEfficiencyTrace; }

    public GradeHistory getGradeHistory() { return gradeHistory; }

    // ---- Data access ----

    public TimeSeriesStore getStore() {
        // Return the first channel's store that holds samples
        for (DataChannel ch : channels.values()) {
            // Returns the first channel, in insertion order, that has any samples.
            if (ch.getStore().getSampleCount() > 0) return ch.getStore();
        }
        // Fall back to the default line channel
        DataChannel defaultCh = getOrCreateChannel("line0", "Line 0");
        return defaultCh.getStore();
    }

    public AnnotationManager getAnnotationManager() { return annotationManager; }

    public StatsDisplaySettings getSettings() { return settings; }

    public boolean isController() { return isController; }

    public BlockPos getControllerPos() { return controllerPos; }

    /**
     * Falls back to this panel when controllerPos is null, points at another block entity type, or
     * points at a panel that is not a controller.
     */
    public StatsDisplayPanelBE getControllerBE() {
        if (isController) return this;
        if (level != null && controllerPos != null && level.getBlockEntity(controllerPos) instanceof StatsDisplayPanelBE be && be.isController) {
            return be;
        }
        return this;
    }

    /**
     * True if any block in the controller's multiblock is within the viewer's
     * antenna-aware direct range.
     */
    public boolean isPlayerInInteractionRange(net.minecraft.world.entity.player.Player player) {
        StatsDisplayPanelBE controller = getControllerBE();
        // The base range is 64 blocks; AntennaRange adjusts it for the dimension and the
        // controller's antenna tier.
        double maxRange = com.alsator.antenna.AntennaRange.directRange(
                controller.getLevel() != null ? controller.getLevel().dimension() : null,
                64.0,
                controller.getAntennaTier());
        for (BlockPos mpos : controller.getMultiblockMembers()) {
            // Each member's center is mapped to a world point through SableBridge before
            // measuring. A null result is skipped, and squared distances are compared to avoid a
            // square root.
            Vec3 worldCenter = com.alsator.flight.bridge.SableBridge.worldPointOf(
                    controller, Vec3.atCenterOf(mpos));
            if (worldCenter != null && player.distanceToSqr(worldCenter) <= maxRange * maxRange) return true;
        }
        return false;
    }

    @Override
    public AntennaTier getAntennaTier() { return antennaTier; }

    @Override
    public void setAntennaTier(AntennaTier tier) {
        // Null is stored as NONE, so saveAdditional can call antennaTier.name() without a null
        // check.
        AntennaTier next = tier == null ? AntennaTier.NONE : tier;
        // Setting the same tier again does nothing, so no block update is sent.
        if (antennaTier == next) return;
        antennaTier = next;
        needsSync = true;
        setChanged();
        if (level != null) {
            // Flag 3 notifies neighbours and sends the update to clients, so viewers see the new
            // tier.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    public int getMultiblockWidth() { return multiblockWidth; }

    public int getMultiblockHeight() { return multiblockHeight; }

    public AABB getRenderBoundingBox() {
        BlockPos ctrl = controllerPos != null ? controllerPos : worldPosition;
        // Non-controllers and 1x1 panels use their own block grown by 64 in every direction.
        if (!isController || (multiblockWidth <= 1 && multiblockHeight <= 1)) {
            return new AABB(worldPosition).inflate(64);
        }

        BlockState state = getBlockState();
        if (!state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            return new AABB(worldPosition).inflate(64);
        }

        // The panel grows to the right (clockwise from its facing) by width-1 blocks and upward by
        // height-1 blocks. For example, facing north with width 3 and height 2 from (0,64,0), the
        // far corner is (2,65,0); the box spanning both corners is then grown by 64.
        Direction right = state.getValue(HorizontalDirectionalBlock.FACING).getClockWise();
        BlockPos end = ctrl.relative(right, multiblockWidth - 1).above(multiblockHeight - 1);
        AABB box = new AABB(ctrl).minmax(new AABB(end));
        return box.inflate(64);
    }

    public void setSettings(StatsDisplaySettings s) {
        // Null is replaced by default settings. Normalization runs before the refresh, so the
        // graph-type checks see normalized values.
        this.settings = s != null ? s : new StatsDisplaySettings();
        normalizeSettingsState();
        refreshDerivedDataAfterSettingsChange();
        needsSync = true;
        setChanged();

        if (level != null && level.isClientSide()) {
            // Only the client holds a cached texture, so only the client marks it dirty.
            DisplayTextureManager.markDirty(worldPosition);
        }
    }

    // ---- Cleanup ----

    @Override
    public void setRemoved() {
        // The client-side texture for this position is released so it does not outlive the block.
        super.setRemoved();
        if (level != null && level.isClientSide()) {
            DisplayTextureManager.disposeTexture(worldPosition);
        }
    }

    // ---- NBT ----

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);

        // FE consumer state
        feConsumer.save(tag);

        // Channels
        ListTag channelList = new ListTag();
        // Channels are written in insertion order, which keeps getStore's first-with-samples
        // choice stable.
        for (DataChannel ch : channels.values()) channelList.add(ch.save());
        tag.put("Channels", channelList);

        CompoundTag sourceRegistryTag = new CompoundTag();
        for (java.util.Map.Entry<String, SourceConfig> entry : sourceRegistry.entrySet()) {
            sourceRegistryTag.put(entry.getKey(), entry.getValue().save());
        }
        tag.put("SourceRegistry", sourceRegistryTag);

        ListTag safetyLinkList = new ListTag();
        for (SafetyClutchLink link : safetyClutchLinks.values()) {
            safetyLinkList.add(link.save());
        }
        tag.put("SafetyClutches", safetyLinkList);

        ListTag flywheelLinkList = new ListTag();
        for (KineticFlywheelLink link : kineticFlywheelLinks.values()) {
            flywheelLinkList.add(link.save());
        }
        tag.put("KineticFlywheels", flywheelLinkList);

        ListTag autoTransmissionLinkList = new ListTag();
        for (AutoTransmissionClutchLink link : autoTransmissionClutchLinks.values()) {
            autoTransmissionLinkList.add(link.save());
        }
        tag.put("AutoTransmissionClutches", autoTransmissionLinkList);

        ListTag loadBalancerLinkList = new ListTag();
        for (LoadBalancerLink link : loadBalancerLinks.values()) {
            loadBalancerLinkList.add(link.save());
        }
        tag.put("LoadBalancers", loadBalancerLinkList);

        ListTag battleScreenLinkList = new ListTag();
        for (BattleScreenLink link : battleScreenLinks.values()) {
            battleScreenLinkList.add(link.save());
        }
        tag.put("BattleScreenLinks", battleScreenLinkList);

        ListTag miniDisplayLinkList = new ListTag();
        for (MiniDisplayLink link : miniDisplayLinks.values()) {
            miniDisplayLinkList.add(link.save(registries));
        }
        tag.put("MiniDisplayLinks", miniDisplayLinkList);

        ListTag freightManifestLinkList = new ListTag();
        for (FreightManifestLink link : freightManifestLinks.values()) {
            freightManifestLinkList.add(link.save(registries));
        }
        tag.put("FreightManifestLinks", freightManifestLinkList);

        ListTag trainStationLinkList = new ListTag();
        for (TrainStationLink link : trainStationLinks.values()) {
            trainStationLinkList.add(link.save(registries));
        }
        tag.put("TrainStationLinks", trainStationLinkList);

        // These helpers receive the root tag, so any keys they write must not collide with the
        // keys written here.
        aerialLinks.save(tag, false);
        groundLinks.save(tag, false);
        seismicLinks.save(tag, false);
        tag.putInt("NextAutoSourceIdx", nextAutoSourceIndex);
        // Written as true unconditionally, marking every save with this format flag.
        tag.putBoolean("StockpileMetricsV2", true);

        // Settings
        tag.put("Settings", settings.save());
        tag.putString("SourceType", sourceType);
        tag.putBoolean("StatsLinkOptInRequired", statsDisplayLinkOptInRequired);
        tag.putString("StatsLinkHintSourceType", statsDisplayLinkHintSourceType);
        tag.putLong("StatsLinkHintTick", statsDisplayLinkHintTick);

        // Multiblock
        tag.putBoolean("IsController", isController);
        // A null controller position is saved as this panel's own position.
        tag.putLong("ControllerPos", (controllerPos != null ? controllerPos : worldPosition).asLong());
        tag.putInt("MBWidth", multiblockWidth);
        tag.putInt("MBHeight", multiblockHeight);
        tag.putBoolean("MergeDisabled", multiblockMergeDisabled);
        tag.putString("AntennaTier", antennaTier.name());

        // Redstone output
        tag.putBoolean("RedstoneEnabled", redstoneEnabled);
        tag.putString("RedstoneChannel", redstoneChannelId);
        tag.putFloat("RedstoneThreshold", redstoneThreshold);
        tag.putBoolean("RedstoneAbove", redstoneAbove);
        tag.putInt("RedstoneMode", redstoneMode);

        // Auto-discovery
        tag.put("ScanSettings", scanSettings.save());

        // Annotations
        tag.put("Annotations", annotationManager.save());

        // Topology
        if (cachedNetworkGraph instanceof NetworkGraph ng && !ng.isEmpty()) {
            tag.put("TopologyGraph", ng.save());
        }

        // Efficiency grading
        tag.put("EfficiencyGrade", gradeHistory.save());
        // The latest score is optional; when none has been computed, the key is left out.
        if (latestEfficiencyScore != null) {
            tag.put("LatestEffScore", EfficiencyNbt.saveScore(latestEfficiencyScore));
        }

        // Train Map
        tag.putBoolean("HasTrainConn", hasTrainConnection);
        tag.putLong("TrainConnTick", lastTrainConnectionTick);
        if (trainMapData != null && !trainMapData.isEmpty()) {
            tag.put("TrainMap", trainMapData.write());
        }
        // Each group string is wrapped in its own compound under key "p". The list is omitted when
        // there are no groups.
        if (!trainMapGroups.isEmpty()) {
            ListTag groupList = new ListTag();
            for (String g : trainMapGroups) {
                CompoundTag gt = new CompoundTag();
                gt.putString("p", g);
                groupList.add(gt);
            }
            tag.put("TrainMapGroups", groupList);
        }

        // Written last, passing false like the aerial, ground and seismic link saves.
        writeRsNetworks(tag, false);
    }

    // Sync writes the compact form (focused on the current item) under a separate key
    private void writeRsNetworks(CompoundTag tag, boolean sync) {
        if (rsNetworks.isEmpty()) {
            return;
        }
        // The focused item id matters only to the compact form; the full form ignores it, so the
        // empty string is just a placeholder value.
        String focusedItemId = sync ? rsFocusedItemId() : "";
        CompoundTag netsTag = new CompoundTag();
        for (Map.Entry<String, RsNetworkState> e : rsNetworks.entrySet()) {
            netsTag.put(e.getKey(), sync ? e.getValue().saveSync(focusedItemId) : e.getValue().save());
        }
        // The two forms use different keys, so readRsNetworks can tell which loader each entry
        // needs.
        tag.put(sync ? "RsNetSync" : "RsNet", netsTag);
    }

    private void readRsNetworks(CompoundTag tag) {
        // Cleared first, so a tag with neither key leaves no stale networks behind.
        rsNetworks.clear();
        // "RsNetSync" is checked first, so if a tag held both keys the compact form would win and
        // "RsNet" would be ignored.
        boolean sync = tag.contains("RsNetSync");
        if (!sync && !tag.contains("RsNet")) {
            return;
        }
        CompoundTag netsTag = tag.getCompound(sync ? "RsNetSync" : "RsNet");
        for (String key : netsTag.getAllKeys()) {
            rsNetworks.put(key,
                    sync ? RsNetworkState.loadSync(netsTag.getCompound(key))
                    : RsNetworkState.load(netsTag.getCompound(key)));
        }
    }

    /**
     * Builds the client-facing tag after the base block entity data: channel previews, the source
     * registry, one list per link kind, the helper link sets, then scalar settings, efficiency
     * data, train data and RS networks.
     */
    private void saveSyncAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        ListTag chList = new ListTag();
        for (DataChannel ch : channels.values()) {
            // Each channel writes only a preview limited by 180, which keeps the update packet
            // small however much history the channel holds.
            chList.add(ch.savePreview(180));
        }
        tag.put("Channels", chList);
        CompoundTag srcTag = new CompoundTag();
        for (Map.Entry<String, SourceConfig> e : sourceRegistry.entrySet())
            srcTag.put(e.getKey(), e.getValue().save());
        tag.put("SourceRegistry", srcTag);
        ListTag clutchTag = new ListTag();
        for (SafetyClutchLink link : safetyClutchLinks.values()) clutchTag.add(link.save());
        tag.put("SafetyClutches", clutchTag);
        ListTag flywheelTag = new ListTag();
        for (KineticFlywheelLink link : kineticFlywheelLinks.values()) flywheelTag.add(link.save());
        tag.put("KineticFlywheels", flywheelTag);
        ListTag transTag = new ListTag();
        for (AutoTransmissionClutchLink link : autoTransmissionClutchLinks.values()) transTag.add(link.save());
        tag.put("AutoTransmissionClutches", transTag);
        ListTag balTag = new ListTag();
        for (LoadBalancerLink link : loadBalancerLinks.values()) balTag.add(link.save());
        tag.put("LoadBalancers", balTag);
        ListTag battleTag = new ListTag();
        for (BattleScreenLink link : battleScreenLinks.values()) battleTag.add(link.save());
        tag.put("BattleScreenLinks", battleTag);
        ListTag miniTag = new ListTag();
        for (MiniDisplayLink link : miniDisplayLinks.values()) miniTag.add(link.save(provider));
        tag.put("MiniDisplayLinks", miniTag);
        ListTag manifestTag = new ListTag();
        for (FreightManifestLink link : freightManifestLinks.values()) manifestTag.add(link.save(provider));
        tag.put("FreightManifestLinks", manifestTag);
        ListTag stationTag = new ListTag();
        for (TrainStationLink link : trainStationLinks.values()) stationTag.add(link.save(provider));
        tag.put("TrainStationLinks", stationTag);
        aerialLinks.save(tag, true);
        groundLinks.save(tag, true);
        seismicLinks.save(tag, true);
        tag.putInt("NextAutoSourceIdx", nextAutoSourceIndex);
        // Always written as true, so a later load of this tag never runs
        // migrateLegacyStockpileChannels.
        tag.putBoolean("StockpileMetricsV2", true);
        tag.put("Settings", settings.save());
        tag.putString("SourceType", sourceType);
        tag.putBoolean("StatsLinkOptInRequired", statsDisplayLinkOptInRequired);
        tag.putString("StatsLinkHintSourceType", statsDisplayLinkHintSourceType);
        tag.putLong("StatsLinkHintTick", statsDisplayLinkHintTick);
        tag.putBoolean("IsController", isController);
        // Falls back to worldPosition when controllerPos is null, so the tag always has a position
        // and the loader never needs its own fallback for it.
        tag.putLong("ControllerPos", (controllerPos != null ? controllerPos : worldPosition).asLong());
        tag.putInt("MBWidth", multiblockWidth);
        tag.putInt("MBHeight", multiblockHeight);
        tag.putBoolean("MergeDisabled", multiblockMergeDisabled);
        // Stored by enum name and read back through AntennaTier.byName.
        tag.putString("AntennaTier", antennaTier.name());
        tag.putBoolean("RedstoneEnabled", redstoneEnabled);
        tag.putString("RedstoneChannel", redstoneChannelId);
        tag.putFloat("RedstoneThreshold", redstoneThreshold);
        tag.putBoolean("RedstoneAbove", redstoneAbove);
        tag.putInt("RedstoneMode", redstoneMode);
        tag.put("ScanSettings", scanSettings.save());
        tag.put("Annotations", annotationManager.save());
        // The pattern match both checks the Object field's type and binds it, and an empty graph
        // is left out so the loader falls back to NetworkGraph.EMPTY.
        if (cachedNetworkGraph instanceof NetworkGraph networkGraph && !networkGraph.isEmpty()) {
            tag.put("TopologyGraph", networkGraph.save());
        }
        tag.put("EfficiencyGrade", gradeHistory.savePreview(180));
        // Score and trace are optional. On load, a missing score key leaves the previous score in
        // place, while a missing trace key sets the trace to null.
        if (latestEfficiencyScore != null) tag.put("LatestEffScore", EfficiencyNbt.saveScore(latestEfficiencyScore));
        if (latestEfficiencyTrace != null) tag.put("LatestEffTrace", EfficiencyNbt.saveTrace(latestEfficiencyTrace));
        tag.putBoolean("HasTrainConn", hasTrainConnection);
        tag.putLong("TrainConnTick", lastTrainConnectionTick);
        // A null or empty train map writes no key, and loadAdditional turns a missing key into
        // null.
        if (trainMapData != null && !trainMapData.isEmpty()) {
            tag.put("TrainMap", trainMapData.write());
        }
        if (!trainMapGroups.isEmpty()) {
            ListTag groupsTag = new ListTag();
            for (String group : trainMapGroups) {
                CompoundTag gTag = new CompoundTag();
                gTag.putString("p", group);
                groupsTag.add(gTag);
            }
            tag.put("TrainMapGroups", groupsTag);
        }
        // RS networks go last in compact sync form, filtered to the id from rsFocusedItemId().
        writeRsNetworks(tag, true);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // Loaded before anything else; readRsNetworks picks the sync or full form from the keys
        // present.
        readRsNetworks(tag);
        feConsumer.load(tag);
        // Cleared before reading so that channels missing from the incoming tag disappear on the
        // client too.
        channels.clear();
        if (tag.contains("Channels", Tag.TAG_LIST)) {
            ListTag chList = tag.getList("Channels", Tag.TAG_COMPOUND);
            for (int i = 0; i < chList.size(); i++) {
                DataChannel ch = DataChannel.load(chList.getCompound(i));
                channels.put(ch.getId(), ch);
            }
        }
        // A tag without the flag counts as old data; this migration runs after the channels load,
        // so it works on the channels just read.
        if (!tag.getBoolean("StockpileMetricsV2")) {
            migrateLegacyStockpileChannels();
        }
        // The oldest single-store layout is used only when no channel list produced entries; it
        // becomes one channel with id "line0" holding the stored series and last text.
        if (channels.isEmpty() && tag.contains("Store")) {
            DataChannel ch = new DataChannel("line0", "Line 0");
            ch.store = TimeSeriesStore.load(tag.getCompound("Store"));
            ch.lastText = tag.getString("LastText");
            channels.put("line0", ch);
        }
        sourceRegistry.clear();
        if (tag.contains("SourceRegistry")) {
            CompoundTag srcTag = tag.getCompound("SourceRegistry");
            for (String key : srcTag.getAllKeys()) {
                SourceConfig cfg = SourceConfig.load(srcTag.getCompound(key));
                sourceRegistry.put(key, cfg);
            }
        }
        safetyClutchLinks.clear();
        if (tag.contains("SafetyClutches", Tag.TAG_LIST)) {
            ListTag clutchTag = tag.getList("SafetyClutches", Tag.TAG_COMPOUND);
            for (int i = 0; i < clutchTag.size(); i++) {
                SafetyClutchLink link = SafetyClutchLink.load(clutchTag.getCompound(i));
                safetyClutchLinks.put(link.getId(), link);
            }
        }
        kineticFlywheelLinks.clear();
        if (tag.contains("KineticFlywheels", Tag.TAG_LIST)) {
            ListTag flywheelTag = tag.getList("KineticFlywheels", Tag.TAG_COMPOUND);
            for (int i = 0; i < flywheelTag.size(); i++) {
                KineticFlywheelLink link = KineticFlywheelLink.load(flywheelTag.getCompound(i));
                kineticFlywheelLinks.put(link.getId(), link);
            }
        }
        autoTransmissionClutchLinks.clear();
        if (tag.contains("AutoTransmissionClutches", Tag.TAG_LIST)) {
            ListTag transTag = tag.getList("AutoTransmissionClutches", Tag.TAG_COMPOUND);
            for (int i = 0; i < transTag.size(); i++) {
                AutoTransmissionClutchLink link =
                        AutoTransmissionClutchLink.load(transTag.getCompound(i));
                autoTransmissionClutchLinks.put(link.getId(), link);
            }
        }
        loadBalancerLinks.clear();
        if (tag.contains("LoadBalancers", Tag.TAG_LIST)) {
            ListTag balTag = tag.getList("LoadBalancers", Tag.TAG_COMPOUND);
            for (int i = 0; i < balTag.size(); i++) {
                LoadBalancerLink link = LoadBalancerLink.load(balTag.getCompound(i));
                loadBalancerLinks.put(link.getId(), link);
            }
        }
        battleScreenLinks.clear();
        if (tag.contains("BattleScreenLinks", Tag.TAG_LIST)) {
            ListTag battleTag = tag.getList("BattleScreenLinks", Tag.TAG_COMPOUND);
            for (int i = 0; i < battleTag.size(); i++) {
                BattleScreenLink link = BattleScreenLink.load(battleTag.getCompound(i));
                battleScreenLinks.put(link.getId(), link);
            }
        }
        miniDisplayLinks.clear();
        if (tag.contains("MiniDisplayLinks", Tag.TAG_LIST)) {
            ListTag miniTag = tag.getList("MiniDisplayLinks", Tag.TAG_COMPOUND);
            for (int i = 0; i < miniTag.size(); i++) {
                MiniDisplayLink link = MiniDisplayLink.load(miniTag.getCompound(i), provider);
                miniDisplayLinks.put(link.getId(), link);
            }
        }
        freightManifestLinks.clear();
        if (tag.contains("FreightManifestLinks", Tag.TAG_LIST)) {
            ListTag manifestTag = tag.getList("FreightManifestLinks", Tag.TAG_COMPOUND);
            for (int i = 0; i < manifestTag.size(); i++) {
                FreightManifestLink link =
                        FreightManifestLink.load(manifestTag.getCompound(i), provider);
                freightManifestLinks.put(link.getId(), link);
            }
        }
        trainStationLinks.clear();
        if (tag.contains("TrainStationLinks", Tag.TAG_LIST)) {
            ListTag stationTag = tag.getList("TrainStationLinks", Tag.TAG_COMPOUND);
            for (int i = 0; i < stationTag.size(); i++) {
                TrainStationLink link = TrainStationLink.load(stationTag.getCompound(i), provider);
                trainStationLinks.put(link.getId(), link);
            }
        }
        // level may be null during the first load, and the flag is then false, so the helpers load
        // as on the server.
        aerialLinks.load(tag, level != null && level.isClientSide());
        groundLinks.load(tag, level != null && level.isClientSide());
        seismicLinks.load(tag, level != null && level.isClientSide());
        // A negative stored index, say -3, becomes 0 before recoverNextAutoSourceIndex() adjusts
        // it; a missing key also reads as 0.
        nextAutoSourceIndex = Math.max(0, tag.getInt("NextAutoSourceIdx"));
        recoverNextAutoSourceIndex();
        // Settings are replaced only when the tag has them and clientSettingsHeld() returns false;
        // otherwise the current settings object is kept.
        if (tag.contains("Settings") && !clientSettingsHeld()) {
            settings = StatsDisplaySettings.load(tag.getCompound("Settings"));
        }
        sourceType = tag.getString("SourceType");
        statsDisplayLinkOptInRequired = tag.getBoolean("StatsLinkOptInRequired");
        statsDisplayLinkHintSourceType = tag.getString("StatsLinkHintSourceType");
        statsDisplayLinkHintTick = tag.getLong("StatsLinkHintTick");
        isController = tag.getBoolean("IsController");
        // An incoming position always wins; worldPosition is used only if the tag lacks the key
        // and no position was set before.
        if (tag.contains("ControllerPos")) controllerPos = BlockPos.of(tag.getLong("ControllerPos"));
        else if (controllerPos == null) controllerPos = worldPosition;
        multiblockMergeDisabled = tag.getBoolean("MergeDisabled");
        // A missing key gives the empty string, and the result then depends on what byName returns
        // for an unknown name.
        antennaTier = AntennaTier.byName(tag.getString("AntennaTier"));
        multiblockWidth = tag.getInt("MBWidth");
        multiblockHeight = tag.getInt("MBHeight");
        // For example, a tag without "MBWidth" reads 0, which becomes 1.
        if (multiblockWidth <= 0) multiblockWidth = 1;
        if (multiblockHeight <= 0) multiblockHeight = 1;
        redstoneEnabled = tag.getBoolean("RedstoneEnabled");
        redstoneChannelId = tag.getString("RedstoneChannel");
        redstoneThreshold = tag.getFloat("RedstoneThreshold");
        // Migration: older saves have no RedstoneAbove key → default to "above" to preserve
        // existing behaviour. Saves with the key keep their direction.
        redstoneAbove = !tag.contains("RedstoneAbove") || tag.getBoolean("RedstoneAbove");
        redstoneMode = tag.getInt("RedstoneMode");
        // Load scan settings (new format); fall back to legacy ScanEnabled boolean
        if (tag.contains("ScanSettings")) {
            scanSettings = ScanSettings.load(tag.getCompound("ScanSettings"));
        } else if (tag.getBoolean("ScanEnabled")) {
            scanSettings = new ScanSettings();
            scanSettings.setScanMode(ScanSettings.ScanMode.AUTO);
        }
        // Load annotations
        if (tag.contains("Annotations")) {
            annotationManager = AnnotationManager.load(tag.getCompound("Annotations"));
        } else {
            annotationManager = new AnnotationManager();
        }
        if (tag.contains("TopologyGraph")) {
            cachedNetworkGraph = NetworkGraph.load(tag.getCompound("TopologyGraph"));
        } else {
            cachedNetworkGraph = NetworkGraph.EMPTY;
        }
        if (tag.contains("EfficiencyGrade")) {
            gradeHistory = GradeHistory.load(tag.getCompound("EfficiencyGrade"));
            // Uses the current game time, or 0 when no level is attached yet, so session detection
            // runs even during the first load.
            gradeHistory.detectNewSession(level != null ? level.getGameTime() : 0L);
        } else {
            gradeHistory = new GradeHistory();
        }
        if (tag.contains("LatestEffScore"))
            latestEfficiencyScore = EfficiencyNbt.loadScore(tag.getCompound("LatestEffScore"));
        latestEfficiencyTrace = tag.contains("LatestEffTrace") ? EfficiencyNbt.loadTrace(tag.getCompound("LatestEffTrace")) : null;
        hasTrainConnection = tag.getBoolean("HasTrainConn");
        lastTrainConnectionTick = tag.getLong("TrainConnTick");
        if (tag.contains("TrainMap")) {
            trainMapData = TrainMapData.read(tag.getCompound("TrainMap"));
        } else {
            trainMapData = null;
        }
        // Groups are replaced as a whole; order follows the stored list.
        trainMapGroups.clear();
        if (tag.contains("TrainMapGroups")) {
            ListTag groupsTag = tag.getList("TrainMapGroups", Tag.TAG_COMPOUND);
            for (int i = 0; i < groupsTag.size(); i++) {
                trainMapGroups.add(groupsTag.getCompound(i).getString("p"));
            }
        }
        // Runs after every field is loaded, because normalizeSettingsState() may depend on any of
        // them; a true result flags a resync and marks the block entity changed so the adjusted
        // state is saved and sent again.
        boolean settingsStateChanged = normalizeSettingsState();
        if (settingsStateChanged) {
            needsSync = true;
            setChanged();
        }
    }

    // ═══ Client sync ═══

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider provider) { CompoundTag tag = super.getUpdateTag(provider); saveSyncAdditional(tag, provider); return tag; }

    /**
     * ClientboundBlockEntityDataPacket.create(this) fills the packet from getUpdateTag, so updates
     * and initial chunk data carry the same compact form.
     */
    @Nullable @Override public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    /**
     * A packet with no tag is ignored; otherwise it takes the same path as a chunk-load update
     * tag.
     */
    @Override public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider provider) {
        CompoundTag tag = pkt.getTag();
        if (tag != null) handleUpdateTag(tag, provider);
    }

    @Override public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider provider) {
        // Runs the full loader, so every collection on the client is replaced by what the server
        // sent.
        loadAdditional(tag, provider);
        // Let the client redraw its display texture once new server data arrives.
        if (level != null && level.isClientSide()) {
            DisplayTextureManager.markDirty(worldPosition);
        }
    }

    /**
     * The id joins a kind prefix with the coordinates, for example a clutch at (10, 64, -5) gives
     * "clutch_10_64_-5"; the prefix keeps ids of different kinds apart even at the same position.
     */
    private static String createSafetyClutchLinkId(BlockPos clutchPos) {
        return "clutch_" + clutchPos.getX() + "_" + clutchPos.getY() + "_" + clutchPos.getZ();
    }

    /**
     * Same scheme with prefix "flywheel_", so a flywheel at (0, 70, 3) gives "flywheel_0_70_3".
     */
    private static String createKineticFlywheelLinkId(BlockPos flywheelPos) {
        return "flywheel_" + flywheelPos.getX() + "_" + flywheelPos.getY() + "_" + flywheelPos.getZ();
    }

    /**
     * Same scheme with prefix "trans_".
     */
    private static String createAutoTransmissionClutchLinkId(BlockPos transPos) {
        return "trans_" + transPos.getX() + "_" + transPos.getY() + "_" + transPos.getZ();
    }

    /**
     * Same scheme with prefix "bal_".
     */
    private static String createLoadBalancerLinkId(BlockPos balancerPos) {
        return "bal_" + balancerPos.getX() + "_" + balancerPos.getY() + "_" + balancerPos.getZ();
    }

    /**
     * Same scheme with prefix "battle_".
     */
    private static String createBattleScreenLinkId(BlockPos battlePos) {
        return "battle_" + battlePos.getX() + "_" + battlePos.getY() + "_" + battlePos.getZ();
    }

    /**
     * Same scheme with prefix "mini_".
     */
    private static String createMiniDisplayLinkId(BlockPos miniPos) {
        return "mini_" + miniPos.getX() + "_" + miniPos.getY() + "_" + miniPos.getZ();
    }

    /**
     * Same scheme with prefix "manifest_".
     */
    private static String createFreightManifestLinkId(BlockPos manifestPos) {
        return "manifest_" + manifestPos.getX() + "_" + manifestPos.getY() + "_" + manifestPos.getZ();
    }

    /**
     * Same scheme with prefix "station_", for example (-12, 5, 40) gives "station_-12_5_40".
     */
    private static String createTrainStationLinkId(BlockPos stationPos) {
        return "station_" + stationPos.getX() + "_" + stationPos.getY() + "_" + stationPos.getZ();
    }

    /**
     * A data channel with its own label, sample history and alert settings.
     */
    public static class DataChannel {
        /**
         * Final, and the only identity a channel has; it is written under "Id" and passed back
         * into the constructor by load.
         */
        private final String id;
        private String label;
        /**
         * Not final because load and ofStore replace the store that the constructor created.
         */
        private TimeSeriesStore store;
        /**
         * Starts empty and is only ever set by load; save and savePreview both write it back
         * unchanged.
         */
        private String lastText = "";
        private float alertThreshold = 0.0F; // Alert threshold for numeric data
        private boolean alertAbove = true; // true = alert when above, false = alert when below
        private boolean alertEnabled = false; // Whether alerts are enabled for this channel

        /**
         * Always builds a fresh store with TimeSeriesStore.forPanel(), even when load or ofStore
         * is about to replace it.
         */
        public DataChannel(String id, String label) {
            this.id = id;
            this.label = label;
            this.store = TimeSeriesStore.forPanel();
        }

        public String getId() { return id; }
        public String getLabel() { return label; }
        public void setLabel(String label) { this.label = label; }
        public TimeSeriesStore getStore() { return store; }
        public String getLastText() { return lastText; }
        public float getAlertThreshold() { return alertThreshold; }
        public void setAlertThreshold(float threshold) { this.alertThreshold = threshold; }
        public boolean isAlertAbove() { return alertAbove; }
        public void setAlertAbove(boolean above) { this.alertAbove = above; }
        public boolean isAlertEnabled() { return alertEnabled; }
        public void setAlertEnabled(boolean enabled) { this.alertEnabled = enabled; }

        /**
         * Returns false when alerts are off or the store is empty, so getLatestValue is only read
         * when at least one sample exists. Both comparisons include the threshold. For example,
         * with a threshold of 50 and alertAbove true, a latest value of 50 triggers and 49.9 does
         * not. With alertAbove false, 50 triggers and 50.1 does not. The result is computed on
         * each call and is not stored.
         */
        public boolean isAlertTriggered() {
            if (!alertEnabled || store.getSampleCount() == 0) return false;
            float current = store.getLatestValue();
            return alertAbove ? current >= alertThreshold : current <= alertThreshold;
        }

        /**
         * Writes the whole store through store.save(), so the tag grows with the channel's sample
         * history.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", id);
            tag.putString("Label", label);
            tag.put("Store", store.save());
            tag.putString("LastText", lastText);
            tag.putFloat("AlertThreshold", alertThreshold);
            tag.putBoolean("AlertAbove", alertAbove);
            tag.putBoolean("AlertEnabled", alertEnabled);
            return tag;
        }

        /**
         * Uses the same keys as save, but the store part comes from store.savePreview(maxSamples),
         * so load accepts either form. The shortened store is whatever the preview method keeps,
         * and it then becomes the loaded channel's whole history.
         */
        public CompoundTag savePreview(int maxSamples) {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", id);
            tag.putString("Label", label);
            tag.put("Store", store.savePreview(maxSamples));
            tag.putString("LastText", lastText);
            tag.putFloat("AlertThreshold", alertThreshold);
            tag.putBoolean("AlertAbove", alertAbove);
            tag.putBoolean("AlertEnabled", alertEnabled);
            return tag;
        }

        /**
         * Id, Label and LastText are read without a contains check, so absent keys give
         * CompoundTag's default empty string. The store is only replaced when "Store" is present;
         * otherwise the fresh forPanel store from the constructor stays. Alert fields missing from
         * older tags keep the constructor defaults: threshold 0, alert above, alerts disabled.
         */
        public static DataChannel load(CompoundTag tag) {
            String id = tag.getString("Id");
            String label = tag.getString("Label");
            DataChannel channel = new DataChannel(id, label);
            if (tag.contains("Store")) {
                channel.store = TimeSeriesStore.load(tag.getCompound("Store"));
            }
            channel.lastText = tag.getString("LastText");
            if (tag.contains("AlertThreshold")) channel.alertThreshold = tag.getFloat("AlertThreshold");
            if (tag.contains("AlertAbove")) channel.alertAbove = tag.getBoolean("AlertAbove");
            if (tag.contains("AlertEnabled")) channel.alertEnabled = tag.getBoolean("AlertEnabled");
            return channel;
        }

        /**
         * The given store is assigned directly, so the channel and the caller share one instance
         * and later writes through either are seen by both. The forPanel store built by the
         * constructor is discarded.
         */
        public static DataChannel ofStore(String id, String label, TimeSeriesStore store) {
            DataChannel ch = new DataChannel(id, label);
            ch.store = store;
            return ch;
        }
    }

    /**
     * Snapshot of a safety clutch's settings, trip state and stress readings, tied to the clutch's
     * block position.
     */
    public static class SafetyClutchLink {
        private final String id;
        private final BlockPos sourcePos;
        /**
         * Starts as a default instance, and load only replaces it when a "Settings" tag exists, so
         * save never reaches settings.save() on null.
         */
        private SafetyClutchSettings settings = new SafetyClutchSettings();
        private boolean tripped;
        private boolean networkRunning;
        private float stressPercent;
        private float stressSU;
        private float capacitySU;
        private long lastDataTick;

        public SafetyClutchLink(String id, BlockPos sourcePos) {
            this.id = id;
            this.sourcePos = sourcePos;
        }

        public String getId() { return id; }
        public BlockPos getSourcePos() { return sourcePos; }
        public SafetyClutchSettings getSettings() { return settings; }
        public boolean isTripped() { return tripped; }
        public boolean isNetworkRunning() { return networkRunning; }
        public float getStressPercent() { return stressPercent; }
        public float getStressSU() { return stressSU; }
        public float getCapacitySU() { return capacitySU; }
        public long getLastDataTick() { return lastDataTick; }

        /**
         * Settings are cloned through a save/load round trip, so this link never holds the
         * source's own settings object, and edits at the source show up through sameSettings. Each
         * reading is compared and copied one by one. Float.compare treats NaN as equal to NaN and
         * 0.0 as different from -0.0. Because lastDataTick is set last, any call with a new tick
         * returns true even if nothing else moved. Only a second call in the same tick with
         * unchanged data returns false.
         */
        public boolean updateFrom(SafetyClutchBE sourceBe, long tick) {
            boolean changed = false;
            SafetyClutchSettings newSettings = SafetyClutchSettings.load(sourceBe.getSettings().save());
            if (!sameSettings(this.settings, newSettings)) {
                this.settings = newSettings;
                changed = true;
            }
            if (this.tripped != sourceBe.isTripped()) { this.tripped = sourceBe.isTripped(); changed = true; }
            if (this.networkRunning != sourceBe.isNetworkRunning()) { this.networkRunning = sourceBe.isNetworkRunning(); changed = true; }
            if (Float.compare(this.stressPercent, sourceBe.getLastStressPercent()) != 0) { this.stressPercent = sourceBe.getLastStressPercent(); changed = true; }
            if (Float.compare(this.stressSU, sourceBe.getLastStressSU()) != 0) { this.stressSU = sourceBe.getLastStressSU(); changed = true; }
            if (Float.compare(this.capacitySU, sourceBe.getLastCapacitySU()) != 0) { this.capacitySU = sourceBe.getLastCapacitySU(); changed = true; }
            if (this.lastDataTick != tick) { this.lastDataTick = tick; changed = true; }
            return changed;
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", id);
            // The position is packed into one long with asLong, and load reverses it with
            // BlockPos.of.
            tag.putLong("Pos", sourcePos.asLong());
            tag.put("Settings", settings.save());
            tag.putBoolean("Tripped", tripped);
            tag.putBoolean("NetworkRunning", networkRunning);
            tag.putFloat("StressPercent", stressPercent);
            tag.putFloat("StressSU", stressSU);
            tag.putFloat("CapacitySU", capacitySU);
            tag.putLong("LastDataTick", lastDataTick);
            return tag;
        }

        /**
         * An id is built from the position with createSafetyClutchLinkId when the tag has no "Id".
         * Numeric and boolean keys that are absent read as 0 or false, so a bare tag gives an
         * untripped, stopped link with zero stress.
         */
        public static SafetyClutchLink load(CompoundTag tag) {
            BlockPos pos = BlockPos.of(tag.getLong("Pos"));
            String loadedId = tag.contains("Id") ? tag.getString("Id") : createSafetyClutchLinkId(pos);
            SafetyClutchLink link = new SafetyClutchLink(loadedId, pos);
            if (tag.contains("Settings")) link.settings = SafetyClutchSettings.load(tag.getCompound("Settings"));
            link.tripped = tag.getBoolean("Tripped");
            link.networkRunning = tag.getBoolean("NetworkRunning");
            link.stressPercent = tag.getFloat("StressPercent");
            link.stressSU = tag.getFloat("StressSU");
            link.capacitySU = tag.getFloat("CapacitySU");
            link.lastDataTick = tag.getLong("LastDataTick");
            return link;
        }

        /**
         * Only threshold, hysteresis, mode and the enabled flag are compared. A difference in any
         * other SafetyClutchSettings field is not seen as a change by updateFrom and is not
         * copied.
         */
        private static boolean sameSettings(SafetyClutchSettings a, SafetyClutchSettings b) {
            return Float.compare(a.getThreshold(), b.getThreshold()) == 0
                    && Float.compare(a.getHysteresis(), b.getHysteresis()) == 0
                    && a.getMode() == b.getMode()
                    && a.isEnabled() == b.isEnabled();
        }
    }

    /**
     * Snapshot of a kinetic flywheel's mode, charge, speed, output and status flags, tied to the
     * flywheel's block position.
     */
    public static class KineticFlywheelLink {
        private final String id;
        private final BlockPos sourcePos;
        private KineticFlywheelSettings settings = new KineticFlywheelSettings();
        private int modeIndex;
        private float chargePercent;
        private float storedRpm;
        private float outputSU;
        private float sustainSeconds;
        private int tier;
        private int flywheelCount;
        private boolean halted;
        private boolean parked;
        private boolean depleted;
        private boolean lowReserve;
        private long lastDataTick;

        public KineticFlywheelLink(String id, BlockPos sourcePos) {
            this.id = id;
            this.sourcePos = sourcePos;
        }

        public String getId() { return id; }
        public BlockPos getSourcePos() { return sourcePos; }
        public KineticFlywheelSettings getSettings() { return settings; }
        public int getModeIndex() { return modeIndex; }
        public float getChargePercent() { return chargePercent; }
        public float getStoredRpm() { return storedRpm; }
        public float getOutputSU() { return outputSU; }
        public float getSustainSeconds() { return sustainSeconds; }
        public int getTier() { return tier; }
        public int getFlywheelCount() { return flywheelCount; }
        public boolean isHalted() { return halted; }
        public boolean isParked() { return parked; }
        public boolean isDepleted() { return depleted; }
        public boolean isLowReserve() { return lowReserve; }
        public long getLastDataTick() { return lastDataTick; }

        /**
         * Follows the same copy-and-compare pattern as SafetyClutchLink.updateFrom, with settings
         * cloned by a save/load round trip. outputSU is fed from getOutputStress and halted from
         * isOverstressHalted, so these field names differ from the source accessors. A new tick
         * value alone is enough to make this return true.
         */
        public boolean updateFrom(KineticFlywheelBE sourceBe, long tick) {
            boolean changed = false;
            KineticFlywheelSettings newSettings = KineticFlywheelSettings.load(sourceBe.getSettings().save());
            if (!sameSettings(this.settings, newSettings)) {
                this.settings = newSettings;
                changed = true;
            }
            if (this.modeIndex != sourceBe.getModeIndex()) { this.modeIndex = sourceBe.getModeIndex(); changed = true; }
            if (Float.compare(this.chargePercent, sourceBe.getChargePercent()) != 0) { this.chargePercent = sourceBe.getChargePercent(); changed = true; }
            if (Float.compare(this.storedRpm, sourceBe.getStoredRpm()) != 0) { this.storedRpm = sourceBe.getStoredRpm(); changed = true; }
            if (Float.compare(this.outputSU, sourceBe.getOutputStress()) != 0) { this.outputSU = sourceBe.getOutputStress(); changed = true; }
            if (Float.compare(this.sustainSeconds, sourceBe.getEstimatedSustainSeconds()) != 0) { this.sustainSeconds = sourceBe.getEstimatedSustainSeconds(); changed = true; }
            if (this.tier != sourceBe.getTier()) { this.tier = sourceBe.getTier(); changed = true; }
            if (this.flywheelCount != sourceBe.getFlywheelCount()) { this.flywheelCount = sourceBe.getFlywheelCount(); changed = true; }
            if (this.halted != sourceBe.isOverstressHalted()) { this.halted = sourceBe.isOverstressHalted(); changed = true; }
            if (this.parked != sourceBe.isParked()) { this.parked = sourceBe.isParked(); changed = true; }
            if (this.depleted != sourceBe.isDepleted()) { this.depleted = sourceBe.isDepleted(); changed = true; }
            if (this.lowReserve != sourceBe.isLowReserve()) { this.lowReserve = sourceBe.isLowReserve(); changed = true; }
            if (this.lastDataTick != tick) { this.lastDataTick = tick; changed = true; }
            return changed;
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", id);
            tag.putLong("Pos", sourcePos.asLong());
            tag.put("Settings", settings.save());
            // modeIndex is stored as a raw int, and load restores it without any range check.
            tag.putInt("ModeIndex", modeIndex);
            tag.putFloat("ChargePercent", chargePercent);
            tag.putFloat("StoredRpm", storedRpm);
            tag.putFloat("OutputSU", outputSU);
            tag.putFloat("SustainSeconds", sustainSeconds);
            tag.putInt("Tier", tier);
            tag.putInt("FlywheelCount", flywheelCount);
            tag.putBoolean("Halted", halted);
            tag.putBoolean("Parked", parked);
            tag.putBoolean("Depleted", depleted);
            tag.putBoolean("LowReserve", lowReserve);
            tag.putLong("LastDataTick", lastDataTick);
            return tag;
        }

        /**
         * A tag without "Id" gets an id from createKineticFlywheelLinkId(pos). Missing keys fall
         * back to 0, 0.0 or false, and missing settings keep the default KineticFlywheelSettings.
         */
        public static KineticFlywheelLink load(CompoundTag tag) {
            BlockPos pos = BlockPos.of(tag.getLong("Pos"));
            String loadedId = tag.contains("Id") ? tag.getString("Id") : createKineticFlywheelLinkId(pos);
            KineticFlywheelLink link = new KineticFlywheelLink(loadedId, pos);
            if (tag.contains("Settings")) link.settings = KineticFlywheelSettings.load(tag.getCompound("Settings"));
            link.modeIndex = tag.getInt("ModeIndex");
            link.chargePercent = tag.getFloat("ChargePercent");
            link.storedRpm = tag.getFloat("StoredRpm");
            link.outputSU = tag.getFloat("OutputSU");
            link.sustainSeconds = tag.getFloat("SustainSeconds");
            link.tier = tag.getInt("Tier");
            link.flywheelCount = tag.getInt("FlywheelCount");
            link.halted = tag.getBoolean("Halted");
            link.parked = tag.getBoolean("Parked");
            link.depleted = tag.getBoolean("Depleted");
            link.lowReserve = tag.getBoolean("LowReserve");
            link.lastDataTick = tag.getLong("LastDataTick");
            return link;
        }

        /**
         * Only the discharge-armed flag and the low-reserve percentage are compared, so other
         * KineticFlywheelSettings fields never count as changed by themselves.
         */
        private static boolean sameSettings(KineticFlywheelSettings a, KineticFlywheelSettings b) {
            return a.isDischargeArmed() == b.isDischargeArmed()
                    && Float.compare(a.getLowReservePct(), b.getLowReservePct()) == 0;
        }
    }

    /**
     * Snapshot of an automatic transmission clutch's speed modifiers, alarm state, transmitted
     * speed and network stress, tied to its block position.
     */
    public static class AutoTransmissionClutchLink {
        private final String id;
        private final BlockPos sourcePos;
        private AutoTransmissionClutchSettings settings = new AutoTransmissionClutchSettings();
        private float currentModifier;
        private float targetModifier;
        /**
         * Starts at NORMAL, and load also falls back to NORMAL when the saved name can't be read,
         * so this field is never null.
         */
        private AutoTransmissionClutchBE.AlarmState alarmState = AutoTransmissionClutchBE.AlarmState.NORMAL;
        private float transmittedSpeed;
        private boolean networkRunning;
        private float stressPercent;
        private float stressSU;
        private float capacitySU;
        private long lastDataTick;

        public AutoTransmissionClutchLink(String id, BlockPos sourcePos) {
            this.id = id;
            this.sourcePos = sourcePos;
        }

        public String getId() { return id; }
        public BlockPos getSourcePos() { return sourcePos; }
        public AutoTransmissionClutchSettings getSettings() { return settings; }
        public float getCurrentModifier() { return currentModifier; }
        public float getTargetModifier() { return targetModifier; }
        public AutoTransmissionClutchBE.AlarmState getAlarmState() { return alarmState; }
        public float getTransmittedSpeed() { return transmittedSpeed; }
        public boolean isNetworkRunning() { return networkRunning; }
        public float getStressPercent() { return stressPercent; }
        public float getStressSU() { return stressSU; }
        public float getCapacitySU() { return capacitySU; }
        public long getLastDataTick() { return lastDataTick; }

        /**
         * Uses the same pattern as the other links: settings are cloned via save/load and each
         * reading is compared and copied. alarmState is compared by identity, which works for enum
         * constants. The tick update at the end makes any call with a new tick report a change.
         */
        public boolean updateFrom(AutoTransmissionClutchBE sourceBe, long tick) {
            boolean changed = false;
            AutoTransmissionClutchSettings newSettings = AutoTransmissionClutchSettings.load(sourceBe.getSettings().save());
            if (!sameSettings(this.settings, newSettings)) {
                this.settings = newSettings;
                changed = true;
            }
            if (Float.compare(this.currentModifier, sourceBe.getCurrentModifier()) != 0) {
                this.currentModifier = sourceBe.getCurrentModifier();
                changed = true;
            }
            if (Float.compare(this.targetModifier, sourceBe.getTargetModifier()) != 0) {
                this.targetModifier = sourceBe.getTargetModifier();
                changed = true;
            }
            if (this.alarmState != sourceBe.getAlarmState()) {
                this.alarmState = sourceBe.getAlarmState();
                changed = true;
            }
            if (Float.compare(this.transmittedSpeed, sourceBe.getTransmittedSpeed()) != 0) {
                this.transmittedSpeed = sourceBe.getTransmittedSpeed();
                changed = true;
            }
            if (this.networkRunning != sourceBe.isNetworkRunning()) { this.networkRunning = sourceBe.isNetworkRunning(); changed = true; }
            if (Float.compare(this.stressPercent, sourceBe.getLastStressPercent()) != 0) { this.stressPercent = sourceBe.getLastStressPercent(); changed = true; }
            if (Float.compare(this.stressSU, sourceBe.getLastStressSU()) != 0) { this.stressSU = sourceBe.getLastStressSU(); changed = true; }
            if (Float.compare(this.capacitySU, sourceBe.getLastCapacitySU()) != 0) { this.capacitySU = sourceBe.getLastCapacitySU(); changed = true; }
            if (this.lastDataTick != tick) { this.lastDataTick = tick; changed = true; }
            return changed;
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", id);
            tag.putLong("Pos", sourcePos.asLong());
            tag.put("Settings", settings.save());
            tag.putFloat("CurrentModifier", currentModifier);
            tag.putFloat("TargetModifier", targetModifier);
            // Stored by constant name, so the saved form depends on the names of the AlarmState
            // constants and not on their order.
            tag.putString("AlarmState", alarmState.name());
            tag.putFloat("TransmittedSpeed", transmittedSpeed);
            tag.putBoolean("NetworkRunning", networkRunning);
            tag.putFloat("StressPercent", stressPercent);
            tag.putFloat("StressSU", stressSU);
            tag.putFloat("CapacitySU", capacitySU);
            tag.putLong("LastDataTick", lastDataTick);
            return tag;
        }

        public static AutoTransmissionClutchLink load(CompoundTag tag) {
            BlockPos pos = BlockPos.of(tag.getLong("Pos"));
            String loadedId = tag.contains("Id") ? tag.getString("Id") : createAutoTransmissionClutchLinkId(pos);
            AutoTransmissionClutchLink link = new AutoTransmissionClutchLink(loadedId, pos);
            if (tag.contains("Settings")) link.settings = AutoTransmissionClutchSettings.load(tag.getCompound("Settings"));
            link.currentModifier = tag.getFloat("CurrentModifier");
            link.targetModifier = tag.getFloat("TargetModifier");
            // valueOf throws IllegalArgumentException when the stored string matches no constant,
            // as with a missing key. The catch turns that into NORMAL instead of failing the whole
            // load.
            try {
                link.alarmState = AutoTransmissionClutchBE.AlarmState.valueOf(tag.getString("AlarmState"));
            } catch (IllegalArgumentException ignored) {
                link.alarmState = AutoTransmissionClutchBE.AlarmState.NORMAL;
            }
            link.transmittedSpeed = tag.getFloat("TransmittedSpeed");
            link.networkRunning = tag.getBoolean("NetworkRunning");
            link.stressPercent = tag.getFloat("StressPercent");
            link.stressSU = tag.getFloat("StressSU");
            link.capacitySU = tag.getFloat("CapacitySU");
            link.lastDataTick = tag.getLong("LastDataTick");
            return link;
        }

        /**
         * Compares limit mode, both bounds, both RPM limits and the enabled flag. Any
         * AutoTransmissionClutchSettings field outside these six is not checked when deciding
         * whether settings changed.
         */
        private static boolean sameSettings(AutoTransmissionClutchSettings a, AutoTransmissionClutchSettings b) {
                return a.getLimitMode() == b.getLimitMode()
                    && Float.compare(a.getLowerBound(), b.getLowerBound()) == 0
                    && Float.compare(a.getUpperBound(), b.getUpperBound()) == 0
                    && Float.compare(a.getMinimumRPM(), b.getMinimumRPM()) == 0
                    && Float.compare(a.getMaximumRPM(), b.getMaximumRPM()) == 0
                    && a.isEnabled() == b.isEnabled();
        }
    }

    /**
     * Read-only mirror of one load balancer's settings, modifiers, speeds, stress figures and
     * topology. Values change only through updateFrom or load, and callers read them through the
     * getters.
     */
    public static class LoadBalancerLink {
        private final String id;
        private final BlockPos sourcePos;

        /**
         * Not final because updateFrom swaps in a freshly loaded settings object whenever
         * sameSettings reports a difference.
         */
        private LoadBalancerSettings settings;
        private float currentModifierLeft;
        private float currentModifierRight;
        private float targetModifierLeft;
        private float targetModifierRight;
        private float transmittedSpeedLeft;
        private float transmittedSpeedRight;
        private boolean networkRunning;
        private float stressPercent;
        private float stressSU;
        private float capacitySU;
        private float leftStressSU;
        private float rightStressSU;
        private float baseStressSU;
        private float leftBudgetSU;
        private float rightBudgetSU;
        private boolean leftBranchAttached;
        private boolean rightBranchAttached;
        /**
         * Starts as NO_SOURCE and returns to NO_SOURCE whenever a loaded tag holds an unrecognized
         * or absent status name.
         */
        private LoadBalancerBE.TopologyStatus topologyStatus;
        /**
         * Game time passed to the most recent updateFrom, or the value restored by load. It stays
         * zero until either has run.
         */
        private long lastDataTick;

        /**
         * All numeric fields start at zero and the branch flags start false. Settings begin as a
         * default LoadBalancerSettings and topology as NO_SOURCE, so a link is readable before its
         * first update.
         */
        public LoadBalancerLink(String id, BlockPos sourcePos) {
            this.id = id;
            this.sourcePos = sourcePos;
            this.settings = new LoadBalancerSettings();
            this.topologyStatus = LoadBalancerBE.TopologyStatus.NO_SOURCE;
        }

        public String getId() {
            return id;
        }

        public BlockPos getSourcePos() {
            return sourcePos;
        }

        public LoadBalancerSettings getSettings() {
            return settings;
        }

        public float getCurrentModifierLeft() {
            return currentModifierLeft;
        }

        public float getCurrentModifierRight() {
            return currentModifierRight;
        }

        public float getTargetModifierLeft() {
            return targetModifierLeft;
        }

        public float getTargetModifierRight() {
            return targetModifierRight;
        }

        public float getTransmittedSpeedLeft() {
            return transmittedSpeedLeft;
        }

        public float getTransmittedSpeedRight() {
            return transmittedSpeedRight;
        }

        public boolean isNetworkRunning() {
            return networkRunning;
        }

        public float getStressPercent() {
            return stressPercent;
        }

        public float getStressSU() {
            return stressSU;
        }

        public float getCapacitySU() {
            return capacitySU;
        }

        public float getLeftStressSU() {
            return leftStressSU;
        }

        public float getRightStressSU() {
            return rightStressSU;
        }

        public float getBaseStressSU() {
            return baseStressSU;
        }

        public float getLeftBudgetSU() {
            return leftBudgetSU;
        }

        public float getRightBudgetSU() {
            return rightBudgetSU;
        }

        public boolean isLeftBranchAttached() {
            return leftBranchAttached;
        }

        public boolean isRightBranchAttached() {
            return rightBranchAttached;
        }

        public LoadBalancerBE.TopologyStatus getTopologyStatus() {
            return topologyStatus;
        }

        public long getLastDataTick() {
            return lastDataTick;
        }

        /**
         * Compares each stored value with the source's current one and overwrites it on a
         * mismatch, setting changed for each. The return value is the OR of all these checks. For
         * example, with stored currentModifierLeft 0.5 and a source reporting 0.75, the field
         * becomes 0.75 and the method returns true even if nothing else moved.
         */
        public boolean updateFrom(LoadBalancerBE source, long gameTime) {
            boolean changed = false;
            // Settings are rebuilt from the source's saved tag rather than taking the source's
            // settings reference directly. The resulting candidate is then compared before it
            // replaces the stored one.
            LoadBalancerSettings nextSettings = LoadBalancerSettings.load(source.getSettings().save());

            // Only the properties checked in sameSettings decide whether the settings count as
            // changed. A settings property outside that list would not by itself replace the
            // stored settings or set changed.
            if (!sameSettings(settings, nextSettings)) {
                settings = nextSettings;
                changed = true;
            }
            // Float.compare treats NaN as equal to NaN, so a source that keeps reporting NaN does
            // not flag a change on every call. It also treats 0.0f and -0.0f as different, so a
            // sign flip on zero does count as a change.
            if (Float.compare(currentModifierLeft, source.getCurrentModifierLeft()) != 0) {
                currentModifierLeft = source.getCurrentModifierLeft();
                changed = true;
            }
            if (Float.compare(currentModifierRight, source.getCurrentModifierRight()) != 0) {
                currentModifierRight = source.getCurrentModifierRight();
                changed = true;
            }
            if (Float.compare(targetModifierLeft, source.getTargetModifierLeft()) != 0) {
                targetModifierLeft = source.getTargetModifierLeft();
                changed = true;
            }
            if (Float.compare(targetModifierRight, source.getTargetModifierRight()) != 0) {
                targetModifierRight = source.getTargetModifierRight();
                changed = true;
            }
            if (Float.compare(transmittedSpeedLeft, source.getTransmittedSpeedLeft()) != 0) {
                transmittedSpeedLeft = source.getTransmittedSpeedLeft();
                changed = true;
            }
            if (Float.compare(transmittedSpeedRight, source.getTransmittedSpeedRight()) != 0) {
                transmittedSpeedRight = source.getTransmittedSpeedRight();
                changed = true;
            }
            if (networkRunning != source.isNetworkRunning()) {
                networkRunning = source.isNetworkRunning();
                changed = true;
            }
            // The source values read here come from its getLast getters, so the snapshot carries
            // whatever the source last recorded, not a fresh measurement.
            if (Float.compare(stressPercent, source.getLastStressPercent()) != 0) {
                stressPercent = source.getLastStressPercent();
                changed = true;
            }
            if (Float.compare(stressSU, source.getLastStressSU()) != 0) {
                stressSU = source.getLastStressSU();
                changed = true;
            }
            if (Float.compare(capacitySU, source.getLastCapacitySU()) != 0) {
                capacitySU = source.getLastCapacitySU();
                changed = true;
            }
            if (Float.compare(leftStressSU, source.getLastLeftStressSU()) != 0) {
                leftStressSU = source.getLastLeftStressSU();
                changed = true;
            }
            if (Float.compare(rightStressSU, source.getLastRightStressSU()) != 0) {
                rightStressSU = source.getLastRightStressSU();
                changed = true;
            }
            if (Float.compare(baseStressSU, source.getLastBaseStressSU()) != 0) {
                baseStressSU = source.getLastBaseStressSU();
                changed = true;
            }
            if (Float.compare(leftBudgetSU, source.getLastLeftBudgetSU()) != 0) {
                leftBudgetSU = source.getLastLeftBudgetSU();
                changed = true;
            }
            if (Float.compare(rightBudgetSU, source.getLastRightBudgetSU()) != 0) {
                rightBudgetSU = source.getLastRightBudgetSU();
                changed = true;
            }
            if (leftBranchAttached != source.isLeftBranchAttached()) {
                leftBranchAttached = source.isLeftBranchAttached();
                changed = true;
            }
            if (rightBranchAttached != source.isRightBranchAttached()) {
                rightBranchAttached = source.isRightBranchAttached();
                changed = true;
            }
            // Enum constants are singletons, so reference comparison is enough to detect a status
            // change.
            if (topologyStatus != source.getTopologyStatus()) {
                topologyStatus = source.getTopologyStatus();
                changed = true;
            }
            // This check makes any call with a new game time return true even when all data is
            // unchanged. For example, calls at tick 100, again at tick 100 and then at tick 101
            // with identical data return true, false and true.
            if (lastDataTick != gameTime) {
                lastDataTick = gameTime;
                changed = true;
            }
            return changed;
        }

        /**
         * Writes every field under a fixed key, and load reads the same names back. The position
         * is packed with BlockPos.asLong, settings go in as a nested compound, and topology is
         * stored by enum name. Renaming a key here without changing load would make the value read
         * back as its default.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", id);
            tag.putLong("Pos", sourcePos.asLong());
            tag.put("Settings", settings.save());
            tag.putFloat("CurrentModifierLeft", currentModifierLeft);
            tag.putFloat("CurrentModifierRight", currentModifierRight);
            tag.putFloat("TargetModifierLeft", targetModifierLeft);
            tag.putFloat("TargetModifierRight", targetModifierRight);
            tag.putFloat("TransmittedSpeedLeft", transmittedSpeedLeft);
            tag.putFloat("TransmittedSpeedRight", transmittedSpeedRight);
            tag.putBoolean("NetworkRunning", networkRunning);
            tag.putFloat("StressPercent", stressPercent);
            tag.putFloat("StressSU", stressSU);
            tag.putFloat("CapacitySU", capacitySU);
            tag.putFloat("LeftStressSU", leftStressSU);
            tag.putFloat("RightStressSU", rightStressSU);
            tag.putFloat("BaseStressSU", baseStressSU);
            tag.putFloat("LeftBudgetSU", leftBudgetSU);
            tag.putFloat("RightBudgetSU", rightBudgetSU);
            tag.putBoolean("LeftBranchAttached", leftBranchAttached);
            tag.putBoolean("RightBranchAttached", rightBranchAttached);
            tag.putString("TopologyStatus", topologyStatus.name());
            tag.putLong("LastDataTick", lastDataTick);
            return tag;
        }

        /**
         * Rebuilds a link from a tag written by save. Absent float, boolean and long keys read
         * back through CompoundTag's getters as zero or false, which match the constructor
         * defaults.
         */
        public static LoadBalancerLink load(CompoundTag tag) {
            BlockPos pos = BlockPos.of(tag.getLong("Pos"));
            // A tag without an Id still gets an id, produced by createLoadBalancerLinkId from the
            // stored position.
            String id = tag.contains("Id") ? tag.getString("Id") : createLoadBalancerLinkId(pos);
            LoadBalancerLink link = new LoadBalancerLink(id, pos);
            // When Settings is absent, the default LoadBalancerSettings created by the constructor
            // stays in place.
            if (tag.contains("Settings")) {
                link.settings = LoadBalancerSettings.load(tag.getCompound("Settings"));
            }
            link.currentModifierLeft = tag.getFloat("CurrentModifierLeft");
            link.currentModifierRight = tag.getFloat("CurrentModifierRight");
            link.targetModifierLeft = tag.getFloat("TargetModifierLeft");
            link.targetModifierRight = tag.getFloat("TargetModifierRight");
            link.transmittedSpeedLeft = tag.getFloat("TransmittedSpeedLeft");
            link.transmittedSpeedRight = tag.getFloat("TransmittedSpeedRight");
            link.networkRunning = tag.getBoolean("NetworkRunning");
            link.stressPercent = tag.getFloat("StressPercent");
            link.stressSU = tag.getFloat("StressSU");
            link.capacitySU = tag.getFloat("CapacitySU");
            link.leftStressSU = tag.getFloat("LeftStressSU");
            link.rightStressSU = tag.getFloat("RightStressSU");
            link.baseStressSU = tag.getFloat("BaseStressSU");
            link.leftBudgetSU = tag.getFloat("LeftBudgetSU");
            link.rightBudgetSU = tag.getFloat("RightBudgetSU");
            link.leftBranchAttached = tag.getBoolean("LeftBranchAttached");
            link.rightBranchAttached = tag.getBoolean("RightBranchAttached");
            // valueOf throws IllegalArgumentException for a missing or unrecognized name. The
            // catch turns that into NO_SOURCE instead of failing the whole load.
            try {
                link.topologyStatus = LoadBalancerBE.TopologyStatus.valueOf(tag.getString("TopologyStatus"));
            } catch (IllegalArgumentException ignored) {
                link.topologyStatus = LoadBalancerBE.TopologyStatus.NO_SOURCE;
            }
            link.lastDataTick = tag.getLong("LastDataTick");
            return link;
        }

        /**
         * Field-by-field equality across the eight listed properties. Enums are compared by
         * identity, floats through Float.compare with the same NaN and signed-zero behaviour as
         * updateFrom, and the enabled flag by ==.
         */
        private static boolean sameSettings(LoadBalancerSettings left, LoadBalancerSettings right) {
            return left.getLimitMode() == right.getLimitMode()
                && Float.compare(left.getLowerBound(), right.getLowerBound()) == 0
                && Float.compare(left.getUpperBound(), right.getUpperBound()) == 0
                && Float.compare(left.getMinimumRPM(), right.getMinimumRPM()) == 0
                && Float.compare(left.getMaximumRPM(), right.getMaximumRPM()) == 0
                && Float.compare(left.getLeftSharePct(), right.getLeftSharePct()) == 0
                && left.getSharingMode() == right.getSharingMode()
                && left.isEnabled() == right.isEnabled();
        }
    }

    /**
     * Read-only mirror of one mini display controller's state: settings, display state, source
     * kind and type, storage, fluid and stress readings, up to two labelled detail rows, and
     * display width.
     */
    public static class MiniDisplayLink {
        private final String id;
        private final BlockPos sourcePos;

        private MiniDisplaySettings settings;
        /**
         * Starts as NO_SOURCE and falls back to NO_SOURCE on load when the stored name is missing
         * or unknown.
         */
        private MiniDisplayBE.DisplayState displayState;
        /**
         * Like displayState, starts as NO_SOURCE and falls back to it on load.
         */
        private InstrumentSourceHelper.SourceKind sourceKind;
        private String sourceType;
        private float fillPercent;
        private float totalItems;
        private float fluidAmount;
        private float fluidCapacity;
        private float stressPercent;
        private float stressSU;
        private float capacitySU;
        private float rpm;
        /**
         * Each detail row is a presence flag plus a label and a value. The label and value are
         * copied even when the flag is false, so the flag is the only reliable indicator of
         * whether a row exists.
         */
        private boolean firstDetailPresent;
        private String firstDetailLabel;
        private float firstDetailValue;
        private boolean secondDetailPresent;
        private String secondDetailLabel;
        private float secondDetailValue;
        /**
         * Number of blocks the display spans as reported by the controller. It starts at 1, and
         * load never lets it drop below 1.
         */
        private int displayWidth;
        private long lastDataTick;

        /**
         * Strings start empty rather than null and displayWidth starts at 1. That gives a
         * never-updated link the same state that load produces from an empty tag.
         */
        public MiniDisplayLink(String id, BlockPos sourcePos) {
            this.id = id;
            this.sourcePos = sourcePos;
            this.settings = new MiniDisplaySettings();
            this.displayState = MiniDisplayBE.DisplayState.NO_SOURCE;
            this.sourceKind = InstrumentSourceHelper.SourceKind.NO_SOURCE;
            this.sourceType = "";
            this.firstDetailLabel = "";
            this.secondDetailLabel = "";
            this.displayWidth = 1;
        }

        public String getId() {
            return id;
        }

        public BlockPos getSourcePos() {
            return sourcePos;
        }

        public MiniDisplaySettings getSettings() {
            return settings;
        }

        public MiniDisplayBE.DisplayState getDisplayState() {
            return displayState;
        }

        public InstrumentSourceHelper.SourceKind getSourceKind() {
            return sourceKind;
        }

        public String getSourceType() {
            return sourceType;
        }

        public float getFillPercent() {
            return fillPercent;
        }

        public float getTotalItems() {
            return totalItems;
        }

        public float getFluidAmount() {
            return fluidAmount;
        }

        public float getFluidCapacity() {
            return fluidCapacity;
        }

        public float getStressPercent() {
            return stressPercent;
        }

        public float getStressSU() {
            return stressSU;
        }

        public float getCapacitySU() {
            return capacitySU;
        }

        public float getRpm() {
            return rpm;
        }

        public boolean hasFirstDetailRow() {
            return firstDetailPresent;
        }

        public String getFirstDetailLabel() {
            return firstDetailLabel;
        }

        public float getFirstDetailValue() {
            return firstDetailValue;
        }

        public boolean hasSecondDetailRow() {
            return secondDetailPresent;
        }

        public String getSecondDetailLabel() {
            return secondDetailLabel;
        }

        public float getSecondDetailValue() {
            return secondDetailValue;
        }

        public int getDisplayWidth() {
            return displayWidth;
        }

        public long getLastDataTick() {
            return lastDataTick;
        }

        /**
         * Every value is read from the block returned by getControllerBE, not from the source
         * passed in, so the snapshot always reflects the controller. Change detection and the
         * return value follow the same per-field rule as LoadBalancerLink.updateFrom, including
         * the game-time check at the end.
         */
        public boolean updateFrom(MiniDisplayBE source, long gameTime, HolderLookup.Provider registries) {
            MiniDisplayBE controller = source.getControllerBE();
            boolean changed = false;
            // Settings are rebuilt through save and load with registries. The settings
            // serialization needs them for its item filters. The copy is then compared field by
            // field before it replaces the stored settings.
            MiniDisplaySettings nextSettings = MiniDisplaySettings.load(controller.getSettings().save(registries), registries);

            if (!sameSettings(settings, nextSettings)) {
                settings = nextSettings;
                changed = true;
            }
            if (displayState != controller.getDisplayState()) {
                displayState = controller.getDisplayState();
                changed = true;
            }
            if (sourceKind != controller.getActiveSourceKind()) {
                sourceKind = controller.getActiveSourceKind();
                changed = true;
            }
            // Objects.equals is used for the strings so that a null from the controller compares
            // without throwing. A null still replaces an empty stored value and counts as a
            // change.
            if (!Objects.equals(sourceType, controller.getActiveSourceType())) {
                sourceType = controller.getActiveSourceType();
                changed = true;
            }
            if (Float.compare(fillPercent, controller.getActiveFillPercent()) != 0) {
                fillPercent = controller.getActiveFillPercent();
                changed = true;
            }
            if (Float.compare(totalItems, controller.getActiveTotalItems()) != 0) {
                totalItems = controller.getActiveTotalItems();
                changed = true;
            }
            if (Float.compare(fluidAmount, controller.getActiveFluidAmount()) != 0) {
                fluidAmount = controller.getActiveFluidAmount();
                changed = true;
            }
            if (Float.compare(fluidCapacity, controller.getActiveFluidCapacity()) != 0) {
                fluidCapacity = controller.getActiveFluidCapacity();
                changed = true;
            }
            if (Float.compare(stressPercent, controller.getActiveStressPercent()) != 0) {
                stressPercent = controller.getActiveStressPercent();
                changed = true;
            }
            // The stored field names differ from the controller getters. stressSU takes
            // getActiveStressUsed and capacitySU takes getActiveStressCapacity, and save writes
            // them as StressSU and CapacitySU.
            if (Float.compare(stressSU, controller.getActiveStressUsed()) != 0) {
                stressSU = controller.getActiveStressUsed();
                changed = true;
            }
            if (Float.compare(capacitySU, controller.getActiveStressCapacity()) != 0) {
                capacitySU = controller.getActiveStressCapacity();
                changed = true;
            }
            if (Float.compare(rpm, controller.getActiveRpm()) != 0) {
                rpm = controller.getActiveRpm();
                changed = true;
            }
            // The presence flag, label and value of each row are checked independently. A row that
            // disappears sets changed even if its old label and value remain.
            if (firstDetailPresent != controller.hasFirstDetailRow()) {
                firstDetailPresent = controller.hasFirstDetailRow();
                changed = true;
            }
            if (!Objects.equals(firstDetailLabel, controller.getFirstDetailLabel())) {
                firstDetailLabel = controller.getFirstDetailLabel();
                changed = true;
            }
            if (Float.compare(firstDetailValue, controller.getFirstDetailValue()) != 0) {
                firstDetailValue = controller.getFirstDetailValue();
                changed = true;
            }
            if (secondDetailPresent != controller.hasSecondDetailRow()) {
                secondDetailPresent = controller.hasSecondDetailRow();
                changed = true;
            }
            if (!Objects.equals(secondDetailLabel, controller.getSecondDetailLabel())) {
                secondDetailLabel = controller.getSecondDetailLabel();
                changed = true;
            }
            if (Float.compare(secondDetailValue, controller.getSecondDetailValue()) != 0) {
                secondDetailValue = controller.getSecondDetailValue();
                changed = true;
            }
            // Width is copied here without clamping. The minimum of 1 is applied only when reading
            // from a tag.
            if (displayWidth != controller.getDisplayWidth()) {
                displayWidth = controller.getDisplayWidth();
                changed = true;
            }
            if (lastDataTick != gameTime) {
                lastDataTick = gameTime;
                changed = true;
            }
            return changed;
        }

        /**
         * Mirrors LoadBalancerLink.save but needs registries, because the settings serialization
         * takes them. Enum fields are stored by name, and rpm uses the key RPM.
         */
        public CompoundTag save(HolderLookup.Provider registries) {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", id);
            tag.putLong("Pos", sourcePos.asLong());
            tag.put("Settings", settings.save(registries));
            tag.putString("DisplayState", displayState.name());
            tag.putString("SourceKind", sourceKind.name());
            tag.putString("SourceType", sourceType);
            tag.putFloat("FillPercent", fillPercent);
            tag.putFloat("TotalItems", totalItems);
            tag.putFloat("FluidAmount", fluidAmount);
            tag.putFloat("FluidCapacity", fluidCapacity);
            tag.putFloat("StressPercent", stressPercent);
            tag.putFloat("StressSU", stressSU);
            tag.putFloat("CapacitySU", capacitySU);
            tag.putFloat("RPM", rpm);
            tag.putBoolean("FirstDetailPresent", firstDetailPresent);
            tag.putString("FirstDetailLabel", firstDetailLabel);
            tag.putFloat("FirstDetailValue", firstDetailValue);
            tag.putBoolean("SecondDetailPresent", secondDetailPresent);
            tag.putString("SecondDetailLabel", secondDetailLabel);
            tag.putFloat("SecondDetailValue", secondDetailValue);
            tag.putInt("DisplayWidth", displayWidth);
            tag.putLong("LastDataTick", lastDataTick);
            return tag;
        }

        /**
         * Rebuilds a link from a tag written by save. Missing numeric, boolean and string keys
         * fall back to CompoundTag defaults, and a missing Id is derived from the position through
         * createMiniDisplayLinkId.
         */
        public static MiniDisplayLink load(CompoundTag tag, HolderLookup.Provider registries) {
            BlockPos pos = BlockPos.of(tag.getLong("Pos"));
            String id = tag.contains("Id") ? tag.getString("Id") : createMiniDisplayLinkId(pos);
            MiniDisplayLink link = new MiniDisplayLink(id, pos);
            // Without a Settings key, the default MiniDisplaySettings from the constructor stays
            // in place.
            if (tag.contains("Settings")) {
                link.settings = MiniDisplaySettings.load(tag.getCompound("Settings"), registries);
            }
            // Two separate try blocks keep an invalid display state from also resetting a valid
            // source kind, and the reverse.
            try {
                link.displayState = MiniDisplayBE.DisplayState.valueOf(tag.getString("DisplayState"));
            } catch (IllegalArgumentException ignored) {
                link.displayState = MiniDisplayBE.DisplayState.NO_SOURCE;
            }
            try {
                link.sourceKind = InstrumentSourceHelper.SourceKind.valueOf(tag.getString("SourceKind"));
            } catch (IllegalArgumentException ignored) {
                link.sourceKind = InstrumentSourceHelper.SourceKind.NO_SOURCE;
            }
            link.sourceType = tag.getString("SourceType");
            link.fillPercent = tag.getFloat("FillPercent");
            link.totalItems = tag.getFloat("TotalItems");
            link.fluidAmount = tag.getFloat("FluidAmount");
            link.fluidCapacity = tag.getFloat("FluidCapacity");
            link.stressPercent = tag.getFloat("StressPercent");
            link.stressSU = tag.getFloat("StressSU");
            link.capacitySU = tag.getFloat("CapacitySU");
            link.rpm = tag.getFloat("RPM");
            link.firstDetailPresent = tag.getBoolean("FirstDetailPresent");
            link.firstDetailLabel = tag.getString("FirstDetailLabel");
            link.firstDetailValue = tag.getFloat("FirstDetailValue");
            link.secondDetailPresent = tag.getBoolean("SecondDetailPresent");
            link.secondDetailLabel = tag.getString("SecondDetailLabel");
            link.secondDetailValue = tag.getFloat("SecondDetailValue");
            // Clamps the width to at least 1. An absent key reads as 0 and becomes 1, a stored -3
            // also becomes 1, and a stored 4 stays 4.
            link.displayWidth = Math.max(1, tag.getInt("DisplayWidth"));
            link.lastDataTick = tag.getLong("LastDataTick");
            return link;
        }

        /**
         * Settings count as equal when both enums, the accent colour and the two flags match and
         * both filter stacks satisfy ItemStack.matches. That check requires the same item, count
         * and component data.
         */
        private static boolean sameSettings(MiniDisplaySettings left, MiniDisplaySettings right) {
            return left.getSourceMode() == right.getSourceMode()
                && left.getStorageDetailMode() == right.getStorageDetailMode()
                && left.getAccentColor() == right.getAccentColor()
                && left.isLit() == right.isLit()
                && left.isShowLabels() == right.isShowLabels()
                && ItemStack.matches(left.getFilterA(), right.getFilterA())
                && ItemStack.matches(left.getFilterB(), right.getFilterB());
        }
    }

    /**
     * Immutable snapshot of the single inbound train chosen for a station;
     * TrainStationLink.updateFrom reads its fields directly and copies the cargo view again before
     * storing it.
     */
    private static final class InboundTrainPreview {
        private final String trainName;
        private final int etaSeconds;
        private final int distanceBlocks;
        private final boolean waitingForSignal;
        private final FreightStationCargoView cargoView;

        private InboundTrainPreview(String trainName, int etaSeconds, int distanceBlocks, boolean waitingForSignal,
                                    FreightStationCargoView cargoView) {
            this.trainName = trainName;
            this.etaSeconds = etaSeconds;
            this.distanceBlocks = distanceBlocks;
            this.waitingForSignal = waitingForSignal;
            // Defensive copy, so later changes to the caller's cargo view do not reach the
            // preview; a null cargoView would throw here.
            this.cargoView = cargoView.copy();
        }
    }

    /**
     * Snapshot of one clipboard source: the station it links to, that station's saved manifest,
     * the live cargo and delivery-board views, and derived status flags and line counts.
     */
    public static class FreightManifestLink {
        private final String id;
        private final BlockPos sourcePos;
        private FreightStationLink stationLink;
        private FreightManifest manifest;
        private FreightStationCargoView cargoView;
        private DeliveryOrderBoardView deliveryBoard;
        private boolean validManifest;
        private boolean manifestComplete;
        private String summaryStatus;
        private int loadLineCount;
        private int unloadLineCount;
        /**
         * Game time of the last updateFrom call, stored even when no other value changed.
         */
        private long lastDataTick;

        /**
         * Starts in the unlinked state with the same defaults updateFrom builds for an unlinked
         * clipboard, so the first refresh of an unlinked clipboard reports only a tick change.
         */
        public FreightManifestLink(String id, BlockPos sourcePos) {
            this.id = id;
            this.sourcePos = sourcePos;
            this.stationLink = new FreightStationLink();
            this.manifest = new FreightManifest();
            this.cargoView = FreightStationCargoView.unavailable("Clipboard is not linked to a station.");
            this.deliveryBoard = DeliveryOrderBoardView.empty(0L, "Clipboard is not linked to a station.");
            // An unlinked clipboard counts as valid, so it is never flagged as having a broken
            // manifest.
            this.validManifest = true;
            this.manifestComplete = false;
            this.summaryStatus = "Clipboard is not linked to a station.";
        }

        public String getId() {
            return id;
        }

        public BlockPos getSourcePos() {
            return sourcePos;
        }

        /**
         * Returns a copy so callers cannot change the stored link in place; the other view getters
         * follow the same rule.
         */
        public FreightStationLink getStationLink() {
            return stationLink.copy();
        }

        public FreightManifest getManifest() {
            return manifest.copy();
        }

        public FreightStationCargoView getCargoView() {
            return cargoView.copy();
        }

        public DeliveryOrderBoardView getDeliveryBoard() {
            return deliveryBoard.copy();
        }

        public boolean isValidManifest() {
            return validManifest;
        }

        public boolean isManifestComplete() {
            return manifestComplete;
        }

        public String getSummaryStatus() {
            return summaryStatus;
        }

        public int getLoadLineCount() {
            return loadLineCount;
        }

        public int getUnloadLineCount() {
            return unloadLineCount;
        }

        public long getLastDataTick() {
            return lastDataTick;
        }

        // Refreshes the link from the clipboard; returns true when any stored value changed.
        public boolean updateFrom(FreightManifestClipboardBE be, long gameTime, HolderLookup.Provider registries) {
            // Every local below starts at the unlinked defaults; only the linked branch overwrites
            // them, so an unlinked clipboard clears any previously stored station data on this
            // refresh.
            FreightStationLink newStationLink = be.getStationLink();
            FreightManifest newManifest = new FreightManifest();
            FreightStationCargoView newCargoView = FreightStationCargoView.unavailable("Clipboard is not linked to a station.");
            DeliveryOrderBoardView newDeliveryBoard = DeliveryOrderBoardView.empty(gameTime, "Clipboard is not linked to a station.");
            boolean newValid = true;
            boolean newComplete = false;
            int newLoadCount = 0;
            int newUnloadCount = 0;
            String newSummary = "Clipboard is not linked to a station.";

            if (newStationLink.isLinked()) {
                // A clipboard without a level passes a null server, which the resolver receives as
                // is; a null result is treated like an unloaded dimension.
                ServerLevel stationLevel = FreightManifestStationResolver
                        .resolveStationLevel(be.getLevel() != null ? be.getLevel().getServer() : null, newStationLink);
                if (stationLevel == null) {
                    // When the station's dimension cannot be resolved, one status message is
                    // reused for the cargo view, the delivery board and the summary; the manifest
                    // stays empty and both line counts stay zero.
                    newCargoView = FreightStationCargoView.unavailable(
                            "The linked station dimension is not available right now.");
                    newDeliveryBoard = DeliveryOrderBoardView.empty(gameTime, newCargoView.getStatusMessage());
                    newSummary = newCargoView.getStatusMessage();
                } else {
                    // The manifest is looked up in the saved data of the station's own level, not
                    // the clipboard's, and is used only when one is stored for that station id.
                    if (newStationLink.getStationId() != null) {
                        FreightManifest stored = FreightManifestSavedData.get(stationLevel).getManifest(newStationLink.getStationId());
                        if (stored != null) {
                            newManifest = stored;
                        }
                    }
                    // Cargo and delivery views are captured through the clipboard level's server;
                    // without a server they keep the unavailable and empty defaults.
                    if (be.getLevel() != null && be.getLevel().getServer() != null) {
                        newCargoView = FreightManifestStationResolver.captureCargoView(be.getLevel().getServer(), newStationLink);
                        newDeliveryBoard = FreightManifestStationResolver.captureDeliveryBoard(be.getLevel().getServer(), newStationLink);
                    }
                    // Any operation other than LOAD counts as an unload line; for example, three
                    // LOAD lines and two others give loadLineCount 3 and unloadLineCount 2.
                    for (FreightManifestLine line : newManifest.getLines()) {
                        if (line.getOperation() == ManifestOperation.LOAD) {
                            newLoadCount++;
                        } else {
                            newUnloadCount++;
                        }
                    }
                    // Validation runs on every linked refresh, even for an empty manifest, so
                    // validManifest always reflects the validator's verdict on the current lines.
                    FreightManifestValidationResult validationResult = FreightManifestLogic.validate(newManifest.getLines());
                    newValid = validationResult.isValid();
                    // Summary precedence: an empty manifest wins first, then the validation
                    // message, and only a valid non-empty manifest takes the board's summary and
                    // can be marked complete.
                    if (newManifest.isEmpty()) {
                        newSummary = "No manifest lines configured.";
                    } else if (!validationResult.isValid()) {
                        newSummary = validationResult.getMessage();
                    } else {
                        // Completion needs at least one order: with 4 total and 4 completed it is
                        // true, but with 0 total it stays false even though 0 >= 0.
                        newComplete = newDeliveryBoard.getTotalOrders() > 0 && newDeliveryBoard.getCompletedOrders() >= newDeliveryBoard.getTotalOrders();
                        newSummary = newDeliveryBoard.getSummaryStatus();
                    }
                }
            }

            // Comparison phase: each field is replaced only when it differs, and changed records
            // whether any replacement happened.
            boolean changed = false;
            // Station links and manifests are compared by their serialized tags, so two separately
            // built objects with equal content count as unchanged.
            if (!this.stationLink.save().equals(newStationLink.save())) {
                this.stationLink = newStationLink.copy();
                changed = true;
            }
            if (!this.manifest.save(registries).equals(newManifest.save(registries))) {
                // The stored manifest may be the saved-data instance itself, so a copy is kept to
                // keep this link independent of later edits to that data.
                this.manifest = newManifest.copy();
                changed = true;
            }
            if (!sameCargoView(this.cargoView, newCargoView)) {
                this.cargoView = newCargoView.copy();
                changed = true;
            }
            if (!sameDeliveryBoard(this.deliveryBoard, newDeliveryBoard, registries)) {
                this.deliveryBoard = newDeliveryBoard.copy();
                changed = true;
            }
            if (this.validManifest != newValid) {
                this.validManifest = newValid;
                changed = true;
            }
            if (this.manifestComplete != newComplete) {
                this.manifestComplete = newComplete;
                changed = true;
            }
            if (!this.summaryStatus.equals(newSummary)) {
                this.summaryStatus = newSummary;
                changed = true;
            }
            if (this.loadLineCount != newLoadCount) {
                this.loadLineCount = newLoadCount;
                changed = true;
            }
            if (this.unloadLineCount != newUnloadCount) {
                this.unloadLineCount = newUnloadCount;
                changed = true;
            }
            // A call with a new gameTime always returns true, even when every displayed value is
            // the same.
            if (this.lastDataTick != gameTime) {
                this.lastDataTick = gameTime;
                changed = true;
            }
            return changed;
        }

        /**
         * Writes every field; the source position is packed into a single long, and cargo views go
         * through the same save used for comparison.
         */
        public CompoundTag save(HolderLookup.Provider registries) {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", id);
            tag.putLong("Pos", sourcePos.asLong());
            tag.put("StationLink", stationLink.save());
            tag.put("Manifest", manifest.save(registries));
            tag.put("CargoView", saveCargoView(cargoView));
            tag.put("DeliveryBoard", deliveryBoard.save(registries));
            tag.putBoolean("ValidManifest", validManifest);
            tag.putBoolean("ManifestComplete", manifestComplete);
            tag.putString("SummaryStatus", summaryStatus);
            tag.putInt("LoadLineCount", loadLineCount);
            tag.putInt("UnloadLineCount", unloadLineCount);
            tag.putLong("LastDataTick", lastDataTick);
            return tag;
        }

        /**
         * Rebuilds a link from save(); fields whose compound keys are missing keep the constructor
         * defaults, and missing numeric or boolean keys read as zero or false.
         */
        public static FreightManifestLink load(CompoundTag tag, HolderLookup.Provider registries) {
            BlockPos sourcePos = BlockPos.of(tag.getLong("Pos"));
            // Tags without an Id get one derived from the source position by
            // createFreightManifestLinkId.
            String id = tag.contains("Id") ? tag.getString("Id") : createFreightManifestLinkId(sourcePos);
            FreightManifestLink link = new FreightManifestLink(id, sourcePos);
            if (tag.contains("StationLink")) {
                link.stationLink = FreightStationLink.load(tag.getCompound("StationLink"));
            }
            if (tag.contains("Manifest")) {
                link.manifest = FreightManifest.load(tag.getCompound("Manifest"), registries);
            }
            if (tag.contains("CargoView")) {
                link.cargoView = loadCargoView(tag.getCompound("CargoView"));
            }
            if (tag.contains("DeliveryBoard")) {
                link.deliveryBoard = DeliveryOrderBoardView.load(tag.getCompound("DeliveryBoard"), registries);
            }
            // ValidManifest defaults to true when absent, matching the constructor, rather than
            // the false that getBoolean returns for a missing key.
            link.validManifest = !tag.contains("ValidManifest") || tag.getBoolean("ValidManifest");
            link.manifestComplete = tag.getBoolean("ManifestComplete");
            // A missing SummaryStatus loads as an empty string, not the constructor's unlinked
            // message.
            link.summaryStatus = tag.contains("SummaryStatus") ? tag.getString("SummaryStatus") : "";
            link.loadLineCount = tag.getInt("LoadLineCount");
            link.unloadLineCount = tag.getInt("UnloadLineCount");
            link.lastDataTick = tag.getLong("LastDataTick");
            return link;
        }

        private static CompoundTag saveCargoView(FreightStationCargoView view) {
            return view.save();
        }

        private static FreightStationCargoView loadCargoView(CompoundTag tag) {
            return FreightStationCargoView.load(tag);
        }

        /**
         * Equality by serialized form; both updateFrom methods use this, so it must stay
         * consistent with FreightStationCargoView.save.
         */
        private static boolean sameCargoView(FreightStationCargoView a, FreightStationCargoView b) {
            return a.save().equals(b.save());
        }

        /**
         * Same approach for delivery boards, which need the registry provider to serialize.
         */
        private static boolean sameDeliveryBoard(DeliveryOrderBoardView a, DeliveryOrderBoardView b, HolderLookup.Provider registries) {
            return a.save(registries).equals(b.save(registries));
        }
    }

    /**
     * Snapshot of one train-station source: station identity, its saved manifest and delivery
     * board, the docked train's cargo, and the best inbound train's ETA, distance and cargo.
     */
    public static class TrainStationLink {
        private final String id;

        private final BlockPos sourcePos;

        @Nullable
        private UUID stationId;

        private String stationName;

        private String stationDimension;

        @Nullable
        private BlockPos stationPos;

        private boolean assembling;

        private FreightManifest manifest;

        private boolean validManifest;

        private String summaryStatus;

        private DeliveryOrderBoardView deliveryBoard;

        private String currentTrainName;

        private FreightStationCargoView currentCargoView;

        private String currentCargoSummary;

        private String nextTrainName;

        /**
         * -1 when no estimate exists, matching the load default and estimateEtaSeconds.
         */
        private int nextTrainEtaSeconds;

        private int nextTrainDistanceBlocks;

        private boolean nextTrainWaitingForSignal;

        private FreightStationCargoView nextCargoView;

        private String nextCargoSummary;

        /**
         * Game tick of the last data update, restored as-is by load.
         */
        private long lastDataTick;

        /**
         * Defaults describe a station with no data yet, no docked train and no inbound train;
         * updateFrom rebuilds the same placeholders when those cases hold.
         */
        public TrainStationLink(String id, BlockPos sourcePos) {
            this.id = id;
            this.sourcePos = sourcePos;
            this.stationId = null;
            this.stationName = "Train Station";
            this.stationDimension = "";
            this.stationPos = sourcePos;
            this.assembling = false;
            this.manifest = new FreightManifest();
            this.validManifest = true;
            this.summaryStatus = "Awaiting station data.";
            this.deliveryBoard = DeliveryOrderBoardView.empty(0L, "Awaiting station data.");
            this.currentTrainName = "";
            this.currentCargoView = FreightStationCargoView.unavailable("No train currently docked.");
            this.currentCargoSummary = "No train currently docked.";
            this.nextTrainName = "";
            this.nextTrainEtaSeconds = -1;
            this.nextTrainDistanceBlocks = -1;
            this.nextTrainWaitingForSignal = false;
            this.nextCargoView = FreightStationCargoView.unavailable("No inbound train detected.");
            this.nextCargoSummary = "No inbound train detected.";
        }

        public String getId() {
            return id;
        }

        public BlockPos getSourcePos() {
            return sourcePos;
        }

        @Nullable
        public UUID getStationId() {
            return stationId;
        }

        public String getStationName() {
            return stationName;
        }

        public String getStationDimension() {
            return stationDimension;
        }

        @Nullable
        public BlockPos getStationPos() {
            return stationPos;
        }

        public boolean isAssembling() {
            return assembling;
        }

        public FreightManifest getManifest() {
            return manifest.copy();
        }

        public boolean isValidManifest() {
            return validManifest;
        }

        public String getSummaryStatus() {
            return summaryStatus;
        }

        public DeliveryOrderBoardView getDeliveryBoard() {
            return deliveryBoard.copy();
        }

        public String getCurrentTrainName() {
            return currentTrainName;
        }

        public FreightStationCargoView getCurrentCargoView() {
            return currentCargoView.copy();
        }

        public String getCurrentCargoSummary() {
            return currentCargoSummary;
        }

        public String getNextTrainName() {
            return nextTrainName;
        }

        public int getNextTrainEtaSeconds() {
            return nextTrainEtaSeconds;
        }

        public int getNextTrainDistanceBlocks() {
            return nextTrainDistanceBlocks;
        }

        public boolean isNextTrainWaitingForSignal() {
            return nextTrainWaitingForSignal;
        }

        public FreightStationCargoView getNextCargoView() {
            return nextCargoView.copy();
        }

        public String getNextCargoSummary() {
            return nextCargoSummary;
        }

        public long getLastDataTick() {
            return lastDataTick;
        }

        // Refreshes the link from the station and map data; returns true when any stored value changed.
        public boolean updateFrom(StationBlockEntity stationBE, @Nullable TrainMapData stationMapData, long gameTime, HolderLookup.Provider registries) {
            Level level = stationBE.getLevel();
            GlobalStation station = stationBE.getStation();
            UUID newStationId = station != null ? station.getId() : null;
            // A missing or blank station name falls back to "Train Station".
            String newStationName = station != null && station.name != null && !station.name.isBlank() ? station.name : "Train Station";
            // Dimension prefers the station's recorded dimension, then the block entity's level,
            // and finally an empty string when neither exists.
            String newStationDimension = station != null && station.getBlockEntityDimension() != null
                    ? station.getBlockEntityDimension().location().toString()
                    : level != null ? level.dimension().location().toString() : "";
            // Positions are stored as immutable copies so later changes to a mutable source
            // position cannot alter the stored value; without a station the block entity's own
            // position is used.
            BlockPos newStationPos = station != null && station.getBlockEntityPos() != null
                    ? station.getBlockEntityPos().immutable()
                    : stationBE.getBlockPos().immutable();
            boolean newAssembling = station != null && station.assembling;

            FreightManifest newManifest = new FreightManifest();
            // Starts valid with an OK result, so a client-side level or an unknown station id
            // yields an empty, valid manifest and the default delivery board.
            FreightManifestValidationResult validationResult = FreightManifestValidationResult.ok();
            boolean newValid = true;

            DeliveryOrderBoardView newDeliveryBoard = DeliveryOrderBoardView.empty(gameTime, "No delivery orders configured.");
            // Saved manifest data and the delivery board are read only on the server and only once
            // a station id is known.
            if (level instanceof ServerLevel serverLevel && newStationId != null) {
                FreightManifest storedManifest = FreightManifestSavedData.get(serverLevel).getManifest(newStationId);
                if (storedManifest != null) {
                    // Copied because the stored manifest belongs to saved data and may change
                    // between refreshes.
                    newManifest = storedManifest.copy();
                }
                validationResult = FreightManifestLogic.validate(newManifest.getLines());
                newValid = validationResult.isValid();
                // The delivery board is captured only when the dimension string parses as a
                // resource location; otherwise it keeps the empty default.
                ResourceLocation dimension = ResourceLocation.tryParse(newStationDimension);
                if (dimension != null && newStationPos != null) {
                    newDeliveryBoard = FreightManifestStationResolver.captureDeliveryBoard(serverLevel,
                            new FreightStationLink(newStationId, newStationName, dimension, newStationPos));
                }
            }

            // The docked train, if any, determines the current-train fields; without one they keep
            // the no-train placeholders.
            Train presentTrain = station != null ? station.getPresentTrain() : null;
            String newCurrentTrainName = "";
            FreightStationCargoView newCurrentCargoView = FreightStationCargoView.unavailable("No train currently docked.");
            String newCurrentCargoSummary = "No train currently docked.";
            if (presentTrain != null) {
                newCurrentTrainName = resolveTrainName(presentTrain);
                // Cargo capture includes visit progress taken from the station's saved state,
                // which is null when not on the server or when the station id is unknown.
                newCurrentCargoView = FreightStationCargoView.capture(presentTrain,
                        FreightManifestLogic.captureVisitProgress(
                                level instanceof ServerLevel serverLevel && newStationId != null
                                        ? FreightManifestSavedData.get(serverLevel).getStationState(newStationId)
                                        : null,
                                presentTrain));
                // The cargo summary checks the docked train's cargo against the same manifest and
                // validation result used for the station.
                newCurrentCargoSummary = buildCargoConditionSummary(newManifest, validationResult, newCurrentCargoView);
            }

            // Picks the inbound train from the map data by station name, dimension and position; a
            // null preview leaves every next-train field at its placeholder.
            InboundTrainPreview inboundPreview = findBestInboundPreview(newStationName, newStationDimension, newStationPos, stationMapData);
            String newNextTrainName = "";
            int newNextTrainEtaSeconds = -1;
            int newNextTrainDistanceBlocks = -1;
            boolean newNextTrainWaitingForSignal = false;
            FreightStationCargoView newNextCargoView = FreightStationCargoView.unavailable("No inbound train detected.");
            String newNextCargoSummary = "No inbound train detected.";
            if (inboundPreview != null) {
                newNextTrainName = inboundPreview.trainName;
                newNextTrainEtaSeconds = inboundPreview.etaSeconds;
                newNextTrainDistanceBlocks = inboundPreview.distanceBlocks;
                newNextTrainWaitingForSignal = inboundPreview.waitingForSignal;
                newNextCargoView = inboundPreview.cargoView.copy();
                // The inbound train's cargo is checked against the manifest in the same way as the
                // docked train's.
                newNextCargoSummary = buildCargoConditionSummary(newManifest, validationResult, newNextCargoView);
            }

            // Station summary combines the assembly flag, whether a train is docked and the
            // inbound preview.
            String newSummary = buildStationSummary(newAssembling, presentTrain != null, inboundPreview);
            boolean changed = false;
            // Objects.equals lets a null station id or position compare without throwing, in
            // either direction.
            if (!Objects.equals(this.stationId, newStationId)) {
                this.stationId = newStationId;
                changed = true;
            }
            if (!this.stationName.equals(newStationName)) {
                this.stationName = newStationName;
                changed = true;
            }
            if (!this.stationDimension.equals(newStationDimension)) {
                this.stationDimension = newStationDimension;
                changed = true;
            }
            if (!Objects.equals(this.stationPos, newStationPos)) {
                this.stationPos = newStationPos;
                changed = true;
            }
            if (this.assembling != newAssembling) {
                this.assembling = newAssembling;
                changed = true;
            }
            // The manifest is compared by serialized form, like the FreightManifestLink
            // comparison, and stored as a copy only when it differs.
            if (!this.manifest.save(registries).equals(newManifest.save(registries))) {
                this.manifest = newManifest.copy();
                changed = true;
            }
            if (this.validManifest != newValid) {
                this.validManifest = newValid;
                changed = true;
            }
            if (!sameDeliveryBoard(this.deliveryBoard, newDeliveryBoard, registries)) {
                this.deliveryBoard = newDeliveryBoard.copy();
                changed = true;
            }
            if (!this.summaryStatus.equals(newSummary)) {
                this.summaryStatus = newSummary;
                changed = true;
            }
            if (!this.currentTrainName.equals(newCurrentTrainName)) {
                this.currentTrainName = newCurrentTrainName;
                changed = true;
            }
            // Reuses FreightManifestLink's private helper, which the enclosing top-level class
            // makes reachable here.
            if (!sameCargoView(this.currentCargoView, newCurrentCargoView)) {
                this.currentCargoView = newCurrentCargoView.copy();
                changed = true;
            }
            if (!this.currentCargoSummary.equals(newCurrentCargoSummary)) {
                this.currentCargoSummary = newCurrentCargoSummary;
                changed = true;
            }
            if (!this.nextTrainName.equals(newNextTrainName)) {
                this.nextTrainName = newNextTrainName;
                changed = true;
            }
            if (this.nextTrainEtaSeconds != newNextTrainEtaSeconds) {
                this.nextTrainEtaSeconds = newNextTrainEtaSeconds;
                changed = true;
            }
            if (this.nextTrainDistanceBlocks != newNextTrainDistanceBlocks) {
                this.nextTrainDistanceBlocks = newNextTrainDistanceBlocks;
                changed = true;
            }
            if (this.nextTrainWaitingForSignal != newNextTrainWaitingForSignal) {
                this.nextTrainWaitingForSignal = newNextTrainWaitingForSignal;
                changed = true;
            }
            if (!sameCargoView(this.nextCargoView, newNextCargoView)) {
                this.nextCargoView = newNextCargoView.copy();
                changed = true;
            }
            if (!this.nextCargoSummary.equals(newNextCargoSummary)) {
                this.nextCargoSummary = newNextCargoSummary;
                changed = true;
            }
            // As with FreightManifestLink, a new gameTime alone makes the refresh report a change.
            if (this.lastDataTick != gameTime) {
                this.lastDataTick = gameTime;
                changed = true;
            }
            return changed;
        }

        /**
         * StationId and StationPos are written only when non-null, so a missing key in the tag
         * stands for null.
         */
        public CompoundTag save(HolderLookup.Provider registries) {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", id);
            tag.putLong("Pos", sourcePos.asLong());
            if (stationId != null) {
                tag.putUUID("StationId", stationId);
            }
            tag.putString("StationName", stationName);
            tag.putString("StationDimension", stationDimension);
            if (stationPos != null) {
                tag.putLong("StationPos", stationPos.asLong());
            }
            tag.putBoolean("Assembling", assembling);
            tag.put("Manifest", manifest.save(registries));
            tag.putBoolean("ValidManifest", validManifest);
            tag.putString("SummaryStatus", summaryStatus);
            tag.put("DeliveryBoard", deliveryBoard.save(registries));
            tag.putString("CurrentTrainName", currentTrainName);
            tag.put("CurrentCargoView", currentCargoView.save());
            tag.putString("CurrentCargoSummary", currentCargoSummary);
            tag.putString("NextTrainName", nextTrainName);
            tag.putInt("NextTrainEtaSeconds", nextTrainEtaSeconds);
            tag.putInt("NextTrainDistanceBlocks", nextTrainDistanceBlocks);
            tag.putBoolean("NextTrainWaitingForSignal", nextTrainWaitingForSignal);
            tag.put("NextCargoView", nextCargoView.save());
            tag.putString("NextCargoSummary", nextCargoSummary);
            tag.putLong("LastDataTick", lastDataTick);
            return tag;
        }

        /**
         * Each absent key falls back to a default. Name and summary strings keep the value the
         * constructor gave them, dimension and train names become empty, and eta and distance
         * become -1. The manifest, board and views stay unset.
         */
        public static TrainStationLink load(CompoundTag tag, HolderLookup.Provider provider) {
            BlockPos sourcePos = BlockPos.of(tag.getLong("Pos"));
            // The source position is read first because a tag without an Id has its id rebuilt
            // from that position.
            String id = tag.contains("Id") ? tag.getString("Id") : createTrainStationLinkId(sourcePos);
            TrainStationLink link = new TrainStationLink(id, sourcePos);
            if (tag.hasUUID("StationId"))
                link.stationId = tag.getUUID("StationId");
            link.stationName = tag.contains("StationName") ? tag.getString("StationName") : link.stationName;
            link.stationDimension = tag.contains("StationDimension") ? tag.getString("StationDimension") : "";
            if (tag.contains("StationPos"))
                link.stationPos = BlockPos.of(tag.getLong("StationPos"));
            link.assembling = tag.getBoolean("Assembling");
            if (tag.contains("Manifest"))
                link.manifest = FreightManifest.load(tag.getCompound("Manifest"), provider);
            // An absent ValidManifest key counts as valid, so only an explicitly stored false
            // marks the manifest invalid.
            link.validManifest = !tag.contains("ValidManifest") || tag.getBoolean("ValidManifest");
            link.summaryStatus = tag.contains("SummaryStatus") ? tag.getString("SummaryStatus") : link.summaryStatus;
            if (tag.contains("DeliveryBoard"))
                link.deliveryBoard = DeliveryOrderBoardView.load(tag.getCompound("DeliveryBoard"), provider);
            link.currentTrainName = tag.contains("CurrentTrainName") ? tag.getString("CurrentTrainName") : "";
            if (tag.contains("CurrentCargoView"))
                link.currentCargoView = FreightStationCargoView.load(tag.getCompound("CurrentCargoView"));
            link.currentCargoSummary =
                    tag.contains("CurrentCargoSummary") ? tag.getString("CurrentCargoSummary") : link.currentCargoSummary;
            link.nextTrainName = tag.contains("NextTrainName") ? tag.getString("NextTrainName") : "";
            link.nextTrainEtaSeconds =
                    tag.contains("NextTrainEtaSeconds") ? tag.getInt("NextTrainEtaSeconds") : -1;
            link.nextTrainDistanceBlocks =
                    tag.contains("NextTrainDistanceBlocks") ? tag.getInt("NextTrainDistanceBlocks") : -1;
            // getBoolean yields false for an absent key, so an old tag loads as not waiting for a
            // signal.
            link.nextTrainWaitingForSignal = tag.getBoolean("NextTrainWaitingForSignal");
            if (tag.contains("NextCargoView"))
                link.nextCargoView = FreightStationCargoView.load(tag.getCompound("NextCargoView"));
            link.nextCargoSummary =
                    tag.contains("NextCargoSummary") ? tag.getString("NextCargoSummary") : link.nextCargoSummary;
            link.lastDataTick = tag.getLong("LastDataTick");
            return link;
        }

        /**
         * Falls back to the fixed text "Train" when the train has no name component.
         */
        private static String resolveTrainName(Train train) {
            return train.name != null ? train.name.getString() : "Train";
        }

        /**
         * First match wins: assembling, then docked, then inbound preview. For example, a preview
         * with eta 12 gives "Next arrival in 12s", while eta -1 with waitingForSignal gives the
         * signal message.
         */
        private static String buildStationSummary(boolean assembling, boolean docked, @Nullable InboundTrainPreview preview) {
            if (assembling)
                return "Assembling";
            if (docked)
                return "Train docked";
            if (preview != null) {
                if (preview.etaSeconds >= 0)
                    return "Next arrival in " + preview.etaSeconds + "s";
                if (preview.waitingForSignal)
                    return "Inbound train waiting for signal";
                return "Inbound train detected";
            }
            return "No trains incoming";
        }

        /**
         * Produces one line describing cargo against the manifest. validation must be non-null
         * once a train is present and the manifest is non-empty, because isValid is called on it.
         */
        private static String buildCargoConditionSummary(FreightManifest manifest, FreightManifestValidationResult validation,
                FreightStationCargoView cargoView) {
            // With no train present, the view's own status message is shown, or fixed text if
            // there is no view at all.
            if (cargoView == null || !cargoView.isTrainPresent())
                return cargoView != null ? cargoView.getStatusMessage() : "Cargo data unavailable.";
            // Without a manifest the line only counts distinct resource types in the onboard
            // totals.
            if (manifest == null || manifest.isEmpty())
                return cargoView.getFreightTotals().getAmounts().size() + " cargo types onboard";
            if (!validation.isValid())
                return validation.getMessage();

            Map<FreightManifestResourceKey, Integer> unloadExpected =
                    FreightManifestLogic.getExpectedAmounts(manifest, ManifestOperation.UNLOAD);
            Map<FreightManifestResourceKey, Integer> loadExpected =
                    FreightManifestLogic.getExpectedAmounts(manifest, ManifestOperation.LOAD);
            TrainCargoSnapshot snapshot = cargoView.getFreightTotals();
            int readyUnloadCount = 0;
            String missingHint = "";

            // Counts the unload lines whose onboard amount already meets the expectation. Only the
            // first shortfall found in map iteration order becomes the hint. Example: expecting 64
            // of a resource with 40 onboard leaves missing = 24.
            for (Map.Entry<FreightManifestResourceKey, Integer> entry : unloadExpected.entrySet()) {
                int onboard = snapshot.getAmount(entry.getKey());
                if (onboard >= entry.getValue()) {
                    readyUnloadCount++;
                    continue;
                }

                if (missingHint.isEmpty()) {
                    int missing = entry.getValue() - onboard;
                    missingHint = "missing "
                            + FreightManifestLogic.formatAmount(entry.getKey().getCargoKind(), missing)
                            + " "
                            + FreightManifestLogic.describeResource(entry.getKey());
                }
            }

            // Checked after the loop, since an empty unload map leaves the count at 0 and the hint
            // empty.
            if (unloadExpected.isEmpty())
                return loadExpected.isEmpty() ? "No cargo actions configured"
                        : "No unload cargo required | load lines " + loadExpected.size();

            String summary = "Unload ready " + readyUnloadCount + "/" + unloadExpected.size();
            if (!missingHint.isEmpty())
                summary += " | " + missingHint;
            if (!loadExpected.isEmpty())
                summary += " | load lines " + loadExpected.size();
            return summary;
        }

        /**
         * Scans every train in the snapshot and keeps the best candidate heading to this station
         * according to isBetterInboundCandidate. Returns null when there is no snapshot, the
         * station name is blank, or no train passes the filters.
         */
        @Nullable
        private static InboundTrainPreview findBestInboundPreview(String stationName, String currentDimension,
                @Nullable BlockPos stationPos, @Nullable TrainMapData snapshot) {
            if (snapshot == null || stationName == null || stationName.isBlank())
                return null;

            InboundTrainPreview best = null;
            for (TrainMapData.TrainEntry entry : snapshot.getTrains()) {
                if (!TrainMapData.matchesStationFilter(entry.nextDestination, stationName))
                    continue;
                // An empty current dimension turns the dimension filter off, so trains in any
                // dimension qualify.
                if (!currentDimension.isEmpty() && !currentDimension.equals(entry.dimension))
                    continue;
                // A train already stopped at this station counts as docked rather than inbound, so
                // it is skipped here.
                if (entry.stopped && stationName.equals(entry.currentStationName))
                    continue;

                int distanceBlocks = estimateDistanceBlocks(entry, stationPos);
                int etaSeconds = estimateEtaSeconds(entry, stationPos);
                // The live Train is looked up only while Create.RAILWAYS exists. Without it the
                // preview gets an unavailable cargo view, and its name falls back to the map
                // entry's name.
                Train train = Create.RAILWAYS != null ? Create.RAILWAYS.trains.get(entry.id) : null;
                FreightStationCargoView cargoView = train != null ? FreightStationCargoView.preview(train, "Arrival cargo preview")
                        : FreightStationCargoView.unavailable("Inbound train cargo preview unavailable.");

                InboundTrainPreview candidate = new InboundTrainPreview(
                        resolveTrainName(train, entry.name),
                        etaSeconds,
                        distanceBlocks,
                        entry.waitingForSignal,
                        cargoView);
                if (best == null || isBetterInboundCandidate(candidate, best))
                    best = candidate;
            }

            return best;
        }

        /**
         * Prefers the live train's name, then a non-blank fallback, then "Train".
         */
        private static String resolveTrainName(@Nullable Train train, String fallbackName) {
            if (train != null)
                return resolveTrainName(train);
            return fallbackName != null && !fallbackName.isBlank() ? fallbackName : "Train";
        }

        /**
         * Straight-line horizontal distance that ignores Y, rounded to whole blocks. Example: dx
         * 30 and dz 40 give 50. Returns -1 without a station position.
         */
        private static int estimateDistanceBlocks(TrainMapData.TrainEntry entry, @Nullable BlockPos stationPos) {
            if (stationPos == null)
                return -1;

            double dx = entry.x - stationPos.getX();
            double dz = entry.z - stationPos.getZ();
            return (int) Math.round(Math.sqrt(dx * dx + dz * dz));
        }

        /**
         * Gives no estimate for a train that is waiting, stopped or nearly still (|speed| ≤ 0.01),
         * since an ETA would be meaningless.
         */
        private static int estimateEtaSeconds(TrainMapData.TrainEntry entry, @Nullable BlockPos stationPos) {
            if (stationPos == null || entry.waitingForSignal || entry.stopped || Math.abs(entry.speed) <= 0.01f)
                return -1;

            int distanceBlocks = estimateDistanceBlocks(entry, stationPos);
            if (distanceBlocks < 0)
                return -1;
            // The speed is multiplied by 20 ticks per second. Example: speed 0.5 gives 10
            // blocks/s, so 55 blocks takes ceil(5.5) = 6 seconds.
            double speedBlocksPerSecond = Math.abs(entry.speed) * 20.0d;
            if (speedBlocksPerSecond <= 0.0d)
                return -1;
            return Math.max(0, (int) Math.ceil(distanceBlocks / speedBlocksPerSecond));
        }

        /**
         * Ordering: a train with a known ETA beats one without, then the lower ETA wins, then the
         * shorter known distance, then a train not waiting for a signal, then the
         * case-insensitively earlier name. A full tie returns false, so the earlier candidate
         * stays best.
         */
        private static boolean isBetterInboundCandidate(InboundTrainPreview candidate, InboundTrainPreview currentBest) {
            boolean candidateMoving = candidate.etaSeconds >= 0;
            boolean bestMoving = currentBest.etaSeconds >= 0;
            if (candidateMoving != bestMoving)
                return candidateMoving;
            if (candidateMoving && candidate.etaSeconds != currentBest.etaSeconds)
                return candidate.etaSeconds < currentBest.etaSeconds;
            if (candidate.distanceBlocks >= 0 && currentBest.distanceBlocks >= 0
                    && candidate.distanceBlocks != currentBest.distanceBlocks)
                return candidate.distanceBlocks < currentBest.distanceBlocks;
            if (candidate.waitingForSignal != currentBest.waitingForSignal)
                return !candidate.waitingForSignal;
            return candidate.trainName.compareToIgnoreCase(currentBest.trainName) < 0;
        }

        /**
         * Equality is judged by comparing the serialized NBT of both views, so any saved field
         * difference counts as a change.
         */
        private static boolean sameCargoView(FreightStationCargoView a, FreightStationCargoView b) {
            return a.save().equals(b.save());
        }

        /**
         * Same NBT-comparison approach as sameCargoView, using the provider for registry-aware
         * serialization.
         */
        private static boolean sameDeliveryBoard(DeliveryOrderBoardView a, DeliveryOrderBoardView b, HolderLookup.Provider provider) {
            return a.save(provider).equals(b.save(provider));
        }
    }

    /**
     * Aggregated snapshot of one linked battle screen, identified by id and source position, which
     * are fixed at construction.
     */
    public static class BattleScreenLink {
        private final String id;
        private final BlockPos sourcePos;
        private String displayName;
        private int observerCount;
        private int weaponObserverCount;
        private double overallHealthPercent;
        private int totalMissingBlocks;
        private int totalNewBlocks;
        private List<BattleObserverSnapshot> observers;
        private long lastDataTick;
        /**
         * Read and written only through its accessors. save does not store it, so it returns to 0
         * after a load.
         */
        private long lastForcedSyncTick;
        /**
         * Always 0 or 1, enforced by both setBattleViewMode and load.
         */
        private int battleViewMode;

        public BattleScreenLink(String id, BlockPos sourcePos) {
            this.id = id;
            this.sourcePos = sourcePos;
            this.displayName = "Battle Bridge";
            this.observers = List.of();
            this.battleViewMode = 0;
        }

        public String getId() {
            return id;
        }

        public BlockPos getSourcePos() {
            return sourcePos;
        }

        public String getDisplayName() {
            return displayName;
        }

        public int getObserverCount() {
            return observerCount;
        }

        public int getWeaponObserverCount() {
            return weaponObserverCount;
        }

        public double getOverallHealthPercent() {
            return overallHealthPercent;
        }

        public int getTotalMissingBlocks() {
            return totalMissingBlocks;
        }

        public int getTotalNewBlocks() {
            return totalNewBlocks;
        }

        public List<BattleObserverSnapshot> getObservers() {
            return observers;
        }

        public long getLastDataTick() {
            return lastDataTick;
        }

        public long getLastForcedSyncTick() {
            return lastForcedSyncTick;
        }

        public void setLastForcedSyncTick(long lastForcedSyncTick) {
            this.lastForcedSyncTick = lastForcedSyncTick;
        }

        public int getBattleViewMode() {
            return battleViewMode;
        }

        /**
         * Any value ≤ 0 becomes 0 and anything else becomes 1, so 5 is stored as 1. Returns true
         * only if the stored mode actually changed.
         */
        public boolean setBattleViewMode(int battleViewMode) {
            int normalized = battleViewMode <= 0 ? 0 : 1;
            if (this.battleViewMode == normalized)
                return false;
            this.battleViewMode = normalized;
            return true;
        }

        /**
         * Recomputes every aggregate from the screen's current snapshots, compares each one with
         * the stored value, and returns true if any differ. lastDataTick advances even when
         * nothing changed.
         */
        public boolean updateFrom(BattleScreenDisplayBE battleScreen, long tick) {
            boolean changed = false;
            String nextDisplayName = battleScreen.getBlockState().getBlock().getName().getString();
            List<BattleObserverSnapshot> nextObservers = battleScreen.getBattleFeedSnapshots();

            int nextWeaponObserverCount = 0;
            int nextMissingBlocks = 0;
            int nextNewBlocks = 0;
            double healthTotal = 0.0d;
            for (BattleObserverSnapshot snapshot : nextObservers) {
                healthTotal += snapshot.healthPercent();
                nextMissingBlocks += snapshot.missingBlocks();
                nextNewBlocks += snapshot.newBlocks();
                if (snapshot.weapon().detected())
                    nextWeaponObserverCount++;
            }

            int nextObserverCount = nextObservers.size();
            // Mean health across observers, for example 80 and 60 average to 70. With no observers
            // it is 0 rather than a division by zero.
            double nextHealthPercent = nextObserverCount == 0 ? 0.0d : healthTotal / nextObserverCount;

            if (!displayName.equals(nextDisplayName)) {
                displayName = nextDisplayName;
                changed = true;
            }
            if (observerCount != nextObserverCount) {
                observerCount = nextObserverCount;
                changed = true;
            }
            if (weaponObserverCount != nextWeaponObserverCount) {
                weaponObserverCount = nextWeaponObserverCount;
                changed = true;
            }
            // Double.compare is used instead of !=, so two NaN values count as equal and 0.0
            // versus -0.0 counts as a change.
            if (Double.compare(overallHealthPercent, nextHealthPercent) != 0) {
                overallHealthPercent = nextHealthPercent;
                changed = true;
            }
            if (totalMissingBlocks != nextMissingBlocks) {
                totalMissingBlocks = nextMissingBlocks;
                changed = true;
            }
            if (totalNewBlocks != nextNewBlocks) {
                totalNewBlocks = nextNewBlocks;
                changed = true;
            }
            if (!sameObservers(observers, nextObservers)) {
                // Stores an unmodifiable copy so later changes to the screen's list do not alter
                // what this link reports.
                observers = List.copyOf(nextObservers);
                changed = true;
            }

            lastDataTick = tick;
            return changed;
        }

        /**
         * Order-sensitive, element-by-element comparison that relies on each snapshot's
         * sameDisplayData, so only display-relevant differences count.
         */
        private static boolean sameObservers(List<BattleObserverSnapshot> current, List<BattleObserverSnapshot> next) {
            if (current.size() != next.size())
                return false;
            for (int i = 0; i < current.size(); i++) {
                if (!current.get(i).sameDisplayData(next.get(i)))
                    return false;
            }
            return true;
        }

        /**
         * Writes every display field and the observer list. lastForcedSyncTick is left out.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", id);
            tag.putLong("Pos", sourcePos.asLong());
            tag.putString("DisplayName", displayName);
            tag.putInt("ObserverCount", observerCount);
            tag.putInt("WeaponObserverCount", weaponObserverCount);
            tag.putDouble("OverallHealthPercent", overallHealthPercent);
            tag.putInt("TotalMissingBlocks", totalMissingBlocks);
            tag.putInt("TotalNewBlocks", totalNewBlocks);
            ListTag observerTags = new ListTag();
            for (BattleObserverSnapshot snapshot : observers)
                observerTags.add(snapshot.save());
            tag.put("Observers", observerTags);
            tag.putLong("LastDataTick", lastDataTick);
            tag.putInt("BattleViewMode", battleViewMode);
            return tag;
        }

        /**
         * Counts and totals default to 0 when absent. The display name keeps the constructor's
         * "Battle Bridge" and the observers stay an empty list.
         */
        public static BattleScreenLink load(CompoundTag tag) {
            BlockPos sourcePos = BlockPos.of(tag.getLong("Pos"));
            String id = tag.contains("Id") ? tag.getString("Id") : createBattleScreenLinkId(sourcePos);
            BattleScreenLink link = new BattleScreenLink(id, sourcePos);
            link.displayName = tag.contains("DisplayName") ? tag.getString("DisplayName") : link.displayName;
            link.observerCount = tag.getInt("ObserverCount");
            link.weaponObserverCount = tag.getInt("WeaponObserverCount");
            link.overallHealthPercent =
                    tag.contains("OverallHealthPercent") ? tag.getDouble("OverallHealthPercent") : 0.0d;
            link.totalMissingBlocks = tag.getInt("TotalMissingBlocks");
            link.totalNewBlocks = tag.getInt("TotalNewBlocks");

            // Observers are read only when a list tag is present, otherwise the empty List.of()
            // from the constructor remains.
            if (tag.contains("Observers", Tag.TAG_LIST)) {
                ListTag observerTags = tag.getList("Observers", Tag.TAG_COMPOUND);
                List<BattleObserverSnapshot> nextObservers = new ArrayList<>(observerTags.size());
                for (int i = 0; i < observerTags.size(); i++)
                    nextObservers.add(BattleObserverSnapshot.load(observerTags.getCompound(i)));
                link.observers = List.copyOf(nextObservers);
            }

            link.lastDataTick = tag.getLong("LastDataTick");
            // Applies the same normalization as setBattleViewMode, and defaults to 0 when the key
            // is absent.
            link.battleViewMode = tag.contains("BattleViewMode") ? tag.getInt("BattleViewMode") <= 0 ? 0 : 1 : 0;
            return link;
        }
    }
}
