/*
 * Collects readings from linked machines into named data channels and keeps one position-keyed
 * link map for each kind of linked block. A source is registered under an id, and its channels use
 * ids that start with "src_" plus that id, so removing a source also removes its channels by
 * prefix. Every removal path, whether by position or by age in pruneStaleSources, ends the same
 * way. It recomputes derived state (train connection, sourceType, the redstone channel and the
 * settings selections) through normalizeSettingsState. Then it sets needsSync and calls
 * setChanged, but only when something changed.
 */
package com.alsator.blockentity;
import com.alsator.antenna.RangeAttachment;
import com.alsator.display.BattleCompactTargetHandler;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.power.IFeConsumer;
import com.alsator.train.TrainMapData;
import com.simibubi.create.content.trains.station.StationBlockEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Every mutating method here reports whether it changed anything, and on a change it sets
 * needsSync together with setChanged, so a caller that edits the maps directly must do the same.
 */
public class StatsDisplayPanelBE extends BlockEntity implements IAutoDataReceiver, RangeAttachment, IFeConsumer {
    /**
     * Keyed by channel id. LinkedHashMap keeps insertion order, which the grouped views below
     * follow. Source-owned ids look like "src_<sourceId>", optionally followed by an "_auto_..."
     * or "_line..." suffix.
     */
    private final LinkedHashMap<String, DataChannel> channels;
    private StatsDisplaySettings settings;
    /**
     * Always set together with setChanged in this class whenever panel state is altered.
     */
    private boolean needsSync;
    private String sourceType;
    private String statsDisplayLinkHintSourceType;
    /**
     * Keyed by source id. Values may be null; every loop here skips null entries, and pruning
     * removes them.
     */
    private final LinkedHashMap<String, SourceConfig> sourceRegistry;
    /**
     * One map per linked block kind, each keyed by an id derived from the linked block's position.
     * Train station keys, for example, come from createTrainStationLinkId.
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
     * Each helper is built with this panel. The package-private mark...Changed methods below are
     * how a change in these groups gets flagged for sync and saving.
     */
    private final AerialLinks aerialLinks = new AerialLinks(this);
    private final GroundLinks groundLinks = new GroundLinks(this);
    private final SeismicLinks seismicLinks = new SeismicLinks(this);
    /**
     * Raised by recoverNextAutoSourceIndex to at least the largest numeric suffix found among
     * source ids.
     */
    private int nextAutoSourceIndex;
    /**
     * Width and height are passed into settings normalization, so selections are checked against
     * the current panel size.
     */
    private int multiblockWidth;
    private int multiblockHeight;
    /**
     * An empty string means no redstone channel. It is reset whenever the channel it names is
     * removed.
     */
    private String redstoneChannelId;
    private ScanSettings scanSettings;
    /**
     * The train fields are all reset by clearTrainConnection; a tick value of 0 means unset.
     */
    private boolean hasTrainConnection;
    private TrainMapData trainMapData;
    private long lastTrainScanTick;
    private long lastTrainConnectionTick;
    private long lastTrainActivityTick;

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
            if (sc.isActive() && age > 600L) {
                sc.setActive(false);
                changed = true;
            }

            boolean loaded = this.level.isLoaded(sc.getSourcePos());
            BlockEntity be = loaded ? this.level.getBlockEntity(sc.getSourcePos()) : null;
            // A loaded position with no block entity is removed after 40 ticks, for example
            // lastDataTick 1000 and nowTick 1041. Otherwise, including unloaded chunks, removal
            // needs more than 1200 ticks. Any block entity counts here, unlike the typed checks
            // for links below.
            boolean shouldRemove = (loaded && be == null) ? age > 40L : age > 1200L;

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
                boolean shouldRemove = loaded && !(be instanceof SafetyClutchBE) ? age > 40L : age > 1200L;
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
                boolean shouldRemove = loaded && !(be instanceof KineticFlywheelBE) ? age > 40L : age > 1200L;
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
                boolean shouldRemove = loaded && !(be instanceof AutoTransmissionClutchBE) ? age > 40L : age > 1200L;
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
            boolean shouldRemove = loaded && !(be instanceof LoadBalancerBE) ? age > 40L : age > 1200L;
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
            boolean shouldRemove = loaded && !(be instanceof BattleScreenDisplayBE) ? age > 40L : age > 1200L;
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
            boolean shouldRemove = loaded && !(be instanceof MiniDisplayBE) ? age > 40L : age > 1200L;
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
            boolean shouldRemove = loaded && !(be instanceof FreightManifestClipboardBE) ? age > 40L : age > 1200L;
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
                boolean shouldRemove = loaded && !(be instanceof StationBlockEntity) ? age > 40L : age > 1200L;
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
            if (!discovered.active && (!sourceStillValid && age > 40L || age > 1200L)) {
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
}
