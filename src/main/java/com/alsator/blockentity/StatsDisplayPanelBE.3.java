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
package com.alsator.blockentity;

import com.alsator.CreateStats;
import com.alsator.ModConfiguration;
import com.alsator.antenna.RangeAttachment;
import com.alsator.compat.SimulatedCompat;
import com.alsator.compat.SimulatedCompatHelper;
import com.alsator.data.MetricType;
import com.alsator.power.FeConsumer;
import com.alsator.power.FeLoadCurve;
import com.alsator.power.FePowerFx;
import com.alsator.power.FeProfiles;
import com.alsator.power.IFeConsumer;
import com.alsator.train.TrainMapData;
import com.alsator.train.TrainNetworkScanner;
import com.simibubi.create.content.trains.station.StationBlockEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Acts as an auto-data receiver, an attachment point for range links, and an FE consumer, so its
 * tick and handlers mix data collection with power and link upkeep.
 */
public class StatsDisplayPanelBE extends BlockEntity implements IAutoDataReceiver, RangeAttachment, IFeConsumer {

    /**
     * FE consumer using a pooled profile sized by the panel count.
     */
    protected final FeConsumer feConsumer = FeConsumer.forBlockEntity(this,
            FeProfiles.pooled("statsDisplayPanel", this::panelCount));

    /** Flag to trigger client sync when data arrives. */
    private boolean needsSync;

    /** Debounce counter for sync packets. */
    private int syncDebounce;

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

    // ── Source Registry ──
    /** Source type of this panel. */
    private String sourceType;

    /** Registered data sources. */
    private final LinkedHashMap<String, SourceConfig> sourceRegistry;

    // ── Linked devices ──
    private final LinkedHashMap<String, SafetyClutchLink> safetyClutchLinks;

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

    // ── Range links ──
    /** Aerial range links. */
    private final AerialLinks aerialLinks = new AerialLinks(this);

    /** Ground range links. */
    private final GroundLinks groundLinks = new GroundLinks(this);

    /** Seismic range links. */
    private final SeismicLinks seismicLinks = new SeismicLinks(this);

    // ── Multiblock state ──
    private boolean isController;
    /**
     * A standalone or controlling panel points at its own position. A null value on a
     * non-controller makes post-load validation skip straight to done.
     */
    private BlockPos controllerPos;
    /**
     * Both dimensions are reset to 1 whenever a panel is made standalone by removal of a
     * neighbour.
     */
    private int multiblockWidth;
    private int multiblockHeight;
    /**
     * When true, placement resets this panel to standalone instead of detecting a merged board.
     */
    private boolean multiblockMergeDisabled;

    // ── Redstone ──
    private int cachedRedstonePower;
    /**
     * Gates the per-tick redstone recompute; cachedRedstonePower holds the last emitted level so
     * neighbours are notified only on change.
     */
    private boolean redstoneEnabled;

    // ── Transient scan fields ──

    /** Scan settings for source discovery. */
    private ScanSettings scanSettings;

    /** Transient cooldown tick counters. */
    private int scanCooldown;
    /**
     * Reset to 20 after each poll, so discovered sources are polled about once per second while
     * auto scanning is on.
     */
    private int dataPollCooldown;

    /** Efficiency recalculation cooldown. */
    private int efficiencyRecalcCooldown;

    /** Game tick of the last topology scan. */
    private long lastTopologyScanTick;

    /** Whether this panel is currently connected to a train network. */
    private boolean hasTrainConnection;

    /** Latest train map scan result. */
    private TrainMapData trainMapData;

    /** Game tick of the last train map scan. */
    private long lastTrainScanTick;

    /** Game tick of the most recent successful train-map scan for this panel. */
    private long lastTrainConnectionTick;

    // ── Post-load topology self-healing ──

    /**
     * Set to {@code true} after the one-time post-load topology validation has run.
     */
    private boolean postLoadTopologyValidated = false;

    /**
     * Counts the ticks spent waiting for unloaded chunks during post-load validation.
     */
    private int postLoadRetryTicks = 0;

    /**
     * Handles incoming data with explicit metric type from the provider.
     */
    public void onReceiveData(BlockPos sourcePos, String linkType, int panelLineIndex,
                               float data, MetricType metricType, String formattedValue) {
        // Real data from a source proves the link works, so any pending opt-in hint is dropped;
        // the clear is a no-op when nothing is pending.
        clearStatsDisplayLinkOptInRequired();

        int sourceId = registerOrUpdateSource(sourcePos, linkType).getSourceId();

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
        int sourceId = source.getSourceId();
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
        requestSync(isResponsiveAeroSourceType(linkType) ? getResponsiveAeroSyncTicks() : 10);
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

        requestSync(10);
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
                syncDebounce = 10;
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
                    dataPollCooldown = 20; // poll data every 1 second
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
            if (gameTime - statsDisplayLinkHintTick > 60L) {
                clearStatsDisplayLinkOptInRequired();
            }
        }

        // Efficiency recalculation while inputs exist; cleared otherwise.
        if (level != null && !level.isClientSide()) {
            if (hasEfficiencyInputs()) {
                if (--efficiencyRecalcCooldown <= 0) {
                    efficiencyRecalcCooldown = 40; // recalculate every 2 seconds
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
            if (shouldScanTopology(gameTime) && gameTime - lastTopologyScanTick >= 100) {
                lastTopologyScanTick = gameTime;
                scanTopologyNetwork();
            }
        }

        // Train map scanning; the connection is dropped after 6000 ticks without a successful scan
        if (hasTrainConnection && level != null && !level.isClientSide()) {
            long gameTime = level.getGameTime();
            // A value of 0 means no successful scan yet, so the timeout is skipped; a last success
            // at 10000 is dropped at 16001.
            if (lastTrainConnectionTick > 0 && gameTime - lastTrainConnectionTick > 6000L) {
                if (clearTrainConnection()) {
                    needsSync = true;
                    setChanged();
                }
            } else if (shouldScanTrainMap(gameTime) && gameTime - lastTrainScanTick >= 2) {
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
                    if (++postLoadRetryTicks > 20) {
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
            if (++postLoadRetryTicks > 20) {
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
}
