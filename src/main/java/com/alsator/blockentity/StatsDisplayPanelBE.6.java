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
package com.alsator.blockentity;
import com.alsator.antenna.AntennaTier;
import com.alsator.antenna.RangeAttachment;
import com.alsator.battle.BattleObserverSnapshot;
import com.alsator.data.AnnotationManager;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.efficiency.EfficiencyGrader;
import com.alsator.efficiency.EfficiencyInputs;
import com.alsator.efficiency.EfficiencyNbt;
import com.alsator.efficiency.EfficiencySampler;
import com.alsator.efficiency.EfficiencyScore;
import com.alsator.efficiency.EfficiencyTrace;
import com.alsator.efficiency.GradeHistory;
import com.alsator.power.FeConsumer;
import com.alsator.power.FeProfiles;
import com.alsator.power.IFeConsumer;
import com.alsator.renderer.DisplayTextureManager;
import com.alsator.topology.NetworkGraph;
import com.alsator.train.TrainMapData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class StatsDisplayPanelBE extends BlockEntity
        implements IAutoDataReceiver, RangeAttachment, IFeConsumer {

    // --- FE power ---
    protected final FeConsumer feConsumer = FeConsumer.forBlockEntity(
            this, FeProfiles.pooled("statsDisplayPanel", this::panelCount));

    // --- Channel data ---
    private final LinkedHashMap<String, DataChannel> channels;

    // --- Settings ---
    private StatsDisplaySettings settings;
    /**
     * Set together with setChanged by every mutator in this class; it is never cleared here.
     */
    private boolean needsSync;
    private String sourceType;
    private boolean statsDisplayLinkOptInRequired;
    private String statsDisplayLinkHintSourceType;
    private long statsDisplayLinkHintTick;
    /**
     * Keyed by source id and saved as a compound under those same keys; entries that have a
     * position also act as topology seeds.
     */
    private final LinkedHashMap<String, SourceConfig> sourceRegistry;
    /**
     * Each link map is saved as a list of its values in insertion order, and the map keys
     * themselves are not written.
     */
    private final LinkedHashMap<String, SafetyClutchLink> safetyClutchLinks;
    private final LinkedHashMap<String, KineticFlywheelLink> kineticFlywheelLinks;
    private final LinkedHashMap<String, AutoTransmissionClutchLink> autoTransmissionClutchLinks;
    private final LinkedHashMap<String, LoadBalancerLink> loadBalancerLinks;
    private final LinkedHashMap<String, BattleScreenLink> battleScreenLinks;
    private final LinkedHashMap<String, FreightManifestLink> freightManifestLinks;
    private final LinkedHashMap<String, TrainStationLink> trainStationLinks;
    private final LinkedHashMap<String, MiniDisplayLink> miniDisplayLinks;
    // Aerial / ground / seismic control links
    private final AerialLinks aerialLinks = new AerialLinks(this);
    private final GroundLinks groundLinks = new GroundLinks(this);
    private final SeismicLinks seismicLinks = new SeismicLinks(this);
    /**
     * Persisted as "NextAutoSourceIdx".
     */
    private int nextAutoSourceIndex;

    // --- Multiblock ---
    private boolean isController;
    /**
     * May be null; the render bounds and saveAdditional then fall back to worldPosition.
     */
    private BlockPos controllerPos;
    private int multiblockWidth;
    private int multiblockHeight;
    private boolean multiblockMergeDisabled;

    // --- Redstone output ---
    private int cachedRedstonePower;
    private boolean redstoneEnabled;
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

    // --- Scan settings ---
    private ScanSettings scanSettings;

    // --- Efficiency ---
    private GradeHistory gradeHistory;
    private EfficiencyScore latestEfficiencyScore;
    private EfficiencyTrace latestEfficiencyTrace;
    /**
     * refreshDerivedDataAfterSettingsChange sets this to 40 whenever it is not already positive.
     */
    private int efficiencyRecalcCooldown;

    // --- Topology ---
    private Object cachedNetworkGraph;
    private long lastTopologyScanTick;

    // --- Train Map ---
    private boolean hasTrainConnection;
    private TrainMapData trainMapData;
    private long lastTrainConnectionTick;
    private final List<String> trainMapGroups;

    // --- Antenna ---
    private AntennaTier antennaTier;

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
            efficiencyRecalcCooldown = 40;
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

}
