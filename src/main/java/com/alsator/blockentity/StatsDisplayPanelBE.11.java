/*
 * Holds a display-panel block entity that receives data, attaches to a range source and consumes
 * FE, plus the nested records it keeps per linked source. TrainStationLink stores the last known
 * state of one train station: its manifest, its delivery board, the docked train and the next
 * inbound train. Its static helpers turn a TrainMapData snapshot and cargo views into ranked
 * inbound previews and one-line status strings. BattleScreenLink folds a battle screen's observer
 * snapshots into totals and reports whether anything visible changed. Both links round-trip
 * through NBT, and load falls back to defaults for keys that are absent.
 */
package com.alsator.blockentity;
import com.alsator.antenna.RangeAttachment;
import com.alsator.battle.BattleObserverSnapshot;
import com.alsator.power.IFeConsumer;
import com.alsator.train.TrainMapData;
import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.FreightManifest;
import com.alsator.train.manifest.FreightManifestLogic;
import com.alsator.train.manifest.FreightManifestResourceKey;
import com.alsator.train.manifest.FreightManifestValidationResult;
import com.alsator.train.manifest.FreightStationCargoView;
import com.alsator.train.manifest.ManifestOperation;
import com.alsator.train.manifest.TrainCargoSnapshot;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public class StatsDisplayPanelBE extends BlockEntity
    implements IAutoDataReceiver, RangeAttachment, IFeConsumer {

    /**
     * Cached state for one linked station; eta and distance use -1 to mean unknown, and the view
     * and board fields stay null until loaded or set.
     */
    public static class TrainStationLink {
        @Nullable private UUID stationId;
        private String stationName;
        private String stationDimension;
        @Nullable private BlockPos stationPos;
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

    /**
     * Immutable result of ranking one inbound train. etaSeconds and distanceBlocks use -1 for
     * unknown.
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
            // Keeps its own copy of the cargo view so the preview does not share a mutable view
            // with its source. A null cargo view would fail here.
            this.cargoView = cargoView.copy();
        }
    }
}
