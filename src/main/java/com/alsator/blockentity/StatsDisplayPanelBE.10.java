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
package com.alsator.blockentity;
import com.alsator.antenna.RangeAttachment;
import com.alsator.power.IFeConsumer;
import com.alsator.train.TrainMapData;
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
import com.simibubi.create.content.trains.station.StationBlockEntity;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity for the display panel; the nested link classes hold the per-source data it shows,
 * each keyed by a string id and the source block position.
 */
public class StatsDisplayPanelBE extends BlockEntity implements IAutoDataReceiver, RangeAttachment, IFeConsumer {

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
         * -1 means no inbound train, for both ETA and distance.
         */
        private int nextTrainEtaSeconds;
        private int nextTrainDistanceBlocks;
        private boolean nextTrainWaitingForSignal;
        private FreightStationCargoView nextCargoView;
        private String nextCargoSummary;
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
    }
}
