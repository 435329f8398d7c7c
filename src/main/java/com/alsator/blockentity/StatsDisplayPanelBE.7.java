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
package com.alsator.blockentity;
import com.alsator.antenna.AntennaTier;
import com.alsator.antenna.RangeAttachment;
import com.alsator.data.AnnotationManager;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.efficiency.EfficiencyNbt;
import com.alsator.efficiency.EfficiencyScore;
import com.alsator.efficiency.EfficiencyTrace;
import com.alsator.efficiency.GradeHistory;
import com.alsator.power.FeConsumer;
import com.alsator.power.FeProfiles;
import com.alsator.power.IFeConsumer;
import com.alsator.renderer.DisplayTextureManager;
import com.alsator.rs.RsNetworkState;
import com.alsator.topology.NetworkGraph;
import com.alsator.train.TrainMapData;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Acts as a data receiver, a range attachment and an FE power consumer at once, and keeps every
 * link kind in its own ordered map so that each kind serializes to its own list.
 */
public class StatsDisplayPanelBE extends BlockEntity implements IAutoDataReceiver, RangeAttachment, IFeConsumer {
    /**
     * The pooled profile gets the method reference this::panelCount rather than a fixed number, so
     * the count is read from the panel when the profile asks for it; loadAdditional restores this
     * consumer's state with feConsumer.load(tag).
     */
    protected final FeConsumer feConsumer = FeConsumer.forBlockEntity(this,
            FeProfiles.pooled("statsDisplayPanel", this::panelCount));
    /**
     * Keyed by each channel's getId(); insertion order sets the order of the "Channels" list, and
     * reloading re-inserts the entries in that same list order.
     */
    private final LinkedHashMap<String, DataChannel> channels;
    private StatsDisplaySettings settings;
    private boolean needsSync;
    private String sourceType;
    private boolean statsDisplayLinkOptInRequired;
    private String statsDisplayLinkHintSourceType;
    private long statsDisplayLinkHintTick;
    /**
     * Saved as a compound whose keys are the map keys, so a round trip keeps every key and drops
     * nothing but duplicates.
     */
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
    private final LinkedHashMap<String, TrainStationLink> trainStationLinks;
    private final LinkedHashMap<String, MiniDisplayLink> miniDisplayLinks;

    /**
     * These three helpers write into the same root tag as the panel, with true passed when writing
     * the sync form; on load they are told whether the level is client-side.
     */
    private final AerialLinks aerialLinks = new AerialLinks(this);
    private final GroundLinks groundLinks = new GroundLinks(this);
    private final SeismicLinks seismicLinks = new SeismicLinks(this);
    /**
     * Never negative after a load: the stored value is clamped at zero and then passed through
     * recoverNextAutoSourceIndex().
     */
    private int nextAutoSourceIndex;
    private boolean isController;
    /**
     * May be null before the first load; writers fall back to worldPosition, so a panel with no
     * controller records itself.
     */
    private BlockPos controllerPos;
    /**
     * Width and height are forced to at least 1 on load, so a missing or zero value still
     * describes a 1x1 panel.
     */
    private int multiblockWidth;
    private int multiblockHeight;
    private boolean multiblockMergeDisabled;
    private boolean redstoneEnabled;
    private String redstoneChannelId;
    private float redstoneThreshold;
    private boolean redstoneAbove;
    private int redstoneMode;
    private AnnotationManager annotationManager;
    private ScanSettings scanSettings;
    private GradeHistory gradeHistory;
    private EfficiencyScore latestEfficiencyScore;
    private EfficiencyTrace latestEfficiencyTrace;
    /**
     * Declared as Object and checked with instanceof before saving, so only a non-empty
     * NetworkGraph is written; a load without the key sets NetworkGraph.EMPTY.
     */
    private Object cachedNetworkGraph;
    private boolean hasTrainConnection;
    private TrainMapData trainMapData;
    private long lastTrainConnectionTick;
    /**
     * Each group string is wrapped in its own compound under key "p", because a ListTag here holds
     * compounds.
     */
    private final List<String> trainMapGroups;
    private AntennaTier antennaTier;

    /** RS network states, keyed by id */
    private final Map<String, RsNetworkState> rsNetworks = new LinkedHashMap<>();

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
}
