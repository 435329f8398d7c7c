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

/**
 * Block entity of the stats display panel. Holds the panel's data channels, RS network
 * states and the records of the linked sources and devices.
 */
public class StatsDisplayPanelBE extends BlockEntity implements IAutoDataReceiver, RangeAttachment, IFeConsumer {

    /** Local FE buffer — sized by current multiblock area so bigger panels hold
     *  more (feConsumer() returns the controller's for non-controller segments,
     *  so the pooled buffer is shared across the multiblock). */
    protected final FeConsumer feConsumer = FeConsumer.forBlockEntity(this,
            FeProfiles.pooled("statsDisplayPanel", this::panelCount));

    public static final int MAX_LINE_CHANNELS = 4;

    /**
     * Insertion-ordered, so getActiveChannels and getVisibleChannels list channels in the order
     * they were first created.
     */
    private final LinkedHashMap<String, DataChannel> channels;
    private StatsDisplaySettings settings;
    private boolean needsSync;
    private String sourceType;
    private boolean statsDisplayLinkOptInRequired;
    private String statsDisplayLinkHintSourceType;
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

    // ========== Link registries ==========

    private final LinkedHashMap<String, SourceConfig> sourceRegistry;
    /**
     * Each link map is keyed by an ID built from a block position, so a device has at most one
     * entry. Mini displays are keyed by their controller's position rather than the position
     * passed in.
     */
    private final LinkedHashMap<String, SafetyClutchLink> safetyClutchLinks;
    private final LinkedHashMap<String, KineticFlywheelLink> kineticFlywheelLinks;
    private final LinkedHashMap<String, AutoTransmissionClutchLink> autoTransmissionClutchLinks;
    private final LinkedHashMap<String, LoadBalancerLink> loadBalancerLinks;
    private final LinkedHashMap<String, BattleScreenLink> battleScreenLinks;
    private final LinkedHashMap<String, FreightManifestLink> freightManifestLinks;
    private final LinkedHashMap<String, TrainStationLink> trainStationLinks;
    private final LinkedHashMap<String, MiniDisplayLink> miniDisplayLinks;

    private final AerialLinks aerialLinks = new AerialLinks(this);
    private final GroundLinks groundLinks = new GroundLinks(this);
    private final SeismicLinks seismicLinks = new SeismicLinks(this);

    /** Monotonic counter for generating unique auto source IDs. */
    private int nextAutoSourceIndex = 0;

    // ── Multiblock state ──
    /** True when this BE is the controller of the multiblock. */
    private boolean isController = true;
    /** Position of the controller block. */
    private BlockPos controllerPos;
    /** Width in blocks (left-right). 1 for single block. */
    private int multiblockWidth = 1;
    /** Height in blocks (top-bottom). 1 for single block. */
    private int multiblockHeight = 1;
    private boolean multiblockMergeDisabled = false;

    // ── Redstone power ──
    @SuppressWarnings("unused")
    private int cachedRedstonePower;
    private boolean redstoneEnabled;
    private String redstoneChannelId;
    private float redstoneThreshold;
    private boolean redstoneAbove;
    private int redstoneMode;

    // ── Annotations ──
    private AnnotationManager annotationManager;

    // ── Scan settings ──
    private ScanSettings scanSettings;
    @SuppressWarnings("unused")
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
    private static final int EFFICIENCY_RECALC_INTERVAL = 40; // every 2 seconds
    @SuppressWarnings("unused")
    private Object cachedNetworkGraph = null;
    @SuppressWarnings("unused")
    private long lastTopologyScanTick = 0;
    private static final int TOPOLOGY_SCAN_INTERVAL = 100;

    private boolean hasTrainConnection = false;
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

    private final List<String> trainMapGroups;
    private static final int DEFAULT_SYNC_DEBOUNCE_TICKS = 10;
    private int syncDebounce;
    private boolean postLoadTopologyValidated = false;
    private int postLoadRetryTicks = 0;
    private static final int POST_LOAD_RETRY_MAX = 20;
    private AntennaTier antennaTier;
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
}
