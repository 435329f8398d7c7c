/*
 * Checks, credits and reports freight manifest orders at train stations. evaluateStation is the
 * per-tick entry point: it opens or closes a station visit, compares cargo snapshots of the
 * present train between evaluations, splits each step's change into cargo moved to the station and
 * cargo moved to the train, and credits that movement to manifest lines on either the per-visit
 * board or the persistent board before turning open lines into a waiting or complete result.
 * sweepDepartedVisits closes visits whose train has left, and previewEvaluation checks a cargo
 * view without touching stored state. The remaining public methods build board views, apply player
 * order actions, and format amounts, resources and durations for display. All per-station state
 * lives in FreightManifestSavedData, which is marked dirty whenever a step changes it.
 */
package com.alsator.train.manifest;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.schedule.ScheduleEntry;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

public final class FreightManifestLogic {
    /**
     * Upper bound enforced by validate; the 33rd line of a manifest is the first one rejected.
     */
    public static final int MAX_LINES = 32;
    /**
     * Tag key under which saveArrivalBoard stores the per-visit order board in a train's
     * CompoundTag and from which loadArrivalBoard reads it back.
     */
    private static final String ARRIVAL_ORDERS_KEY = "create_stats_manifest_arrival_orders";

    private FreightManifestLogic() {
    }

    /**
     * Returns the first problem found, in manifest order, with 1-based line numbers in the
     * message; lines after the first failing one are not inspected, and an empty manifest is ok.
     * Interval reset modes also need a positive interval value, while other modes ignore that
     * value.
     */
    public static FreightManifestValidationResult validate(Iterable<FreightManifestLine> lines) {
        int index = 0;
        for (FreightManifestLine line : lines) {
            index++;
            // The count check runs before the line is inspected, so iteration stops at the 33rd
            // line rather than walking the whole input.
            if (index > MAX_LINES) {
                return FreightManifestValidationResult.error("Manifests may not exceed " + MAX_LINES + " lines.");
            }
            if (!line.hasSelection()) {
                return FreightManifestValidationResult.error("Line " + index + " is missing an item or fluid.");
            }
            if (line.getAmount() <= 0) {
                return FreightManifestValidationResult.error("Line " + index + " must have an amount greater than 0.");
            }
            if (line.getResetMode().isIntervalBased() && line.getResetIntervalValue() <= 0) {
                return FreightManifestValidationResult.error("Line " + index + " needs a reset interval greater than 0.");
            }
            // Reports the same message as the selection check, covering a line that passes
            // hasSelection yet yields no resource key.
            if (line.getResourceKey() == null) {
                return FreightManifestValidationResult.error("Line " + index + " is missing an item or fluid.");
            }
        }

        return FreightManifestValidationResult.ok();
    }

    /**
     * Two lines clash only when they share both operation and resource key, so loading and
     * unloading the same item is allowed. Both the first holder of a key and every later one are
     * returned: three unload lines for one fluid yield all three ids. Lines without a resource key
     * are skipped.
     */
    public static Set<UUID> findDuplicateLineIds(Iterable<FreightManifestLine> lines) {
        Map<LineDuplicateKey, UUID> seen = new HashMap<>();
        Set<UUID> duplicates = new HashSet<>();

        for (FreightManifestLine line : lines) {
            FreightManifestResourceKey resourceKey = line.getResourceKey();
            if (resourceKey == null) {
                continue;
            }

            LineDuplicateKey key = new LineDuplicateKey(line.getOperation(), resourceKey);
            // putIfAbsent keeps the first line's id in the map and hands it back on every later
            // match, which is how the first id gets reported as well.
            UUID previous = seen.putIfAbsent(key, line.getLineId());
            if (previous != null) {
                duplicates.add(previous);
                duplicates.add(line.getLineId());
            }
        }

        return duplicates;
    }

    /**
     * The optional arrivalBoardTag receives the visit board so it travels with the train. The data
     * is marked dirty for any stored change made along the way.
     */
    public static FreightManifestEvaluationResult evaluateStation(
        FreightManifestSavedData data,
        UUID stationId,
        @Nullable Train train,
        long gameTime,
        @Nullable CompoundTag arrivalBoardTag
    ) {
        FreightManifestStationState state = data.getStationState(stationId);
        // A station with no stored state has no orders, so it counts as complete.
        if (state == null) {
            return FreightManifestEvaluationResult.complete();
        }

        // retireCompletedOnceOrders runs here before the manifest and boards are read, and again
        // after allocation; either run can mark the data dirty.
        boolean dirty = state.retireCompletedOnceOrders();
        if (dirty) {
            data.setDirty();
        }
        FreightManifest manifest = state.peekManifest();
        DeliveryOrderBoard persistentBoard = state.getMutablePersistentOrders();

        // A train that is given but stands at another station is treated as absent, so it never
        // steps this station's visit.
        if (train != null) {
            GlobalStation currentStation = train.getCurrentStation();
            if (currentStation == null || !stationId.equals(currentStation.getId())) {
                train = null;
            }
        }

        if (train == null) {
            // No train at this station: close any open visit and let persistent cycles reset.
            boolean changed = state.endVisit(gameTime);
            // ManifestUnloadTracker is told only when endVisit reports a change, so repeated calls
            // with no train do nothing there.
            if (changed) {
                ManifestUnloadTracker.endVisit(stationId);
            }
            // With no train present, persistent cycles may reset, but only on the first call of a
            // tick; during a visit they are refreshed with resets suppressed.
            if (state.claimAllocationTick(gameTime)) {
                changed |= refreshPersistentCycles(manifest, persistentBoard, gameTime, state, false);
            }
            if (changed) {
                data.setDirty();
            }
            // Without a train the result depends only on whether the manifest has lines; progress
            // on the boards is not consulted.
            return manifest.isEmpty()
                ? FreightManifestEvaluationResult.complete()
                : FreightManifestEvaluationResult.waiting("No train currently present at this station.");
        }

        // This returns before a visit begins or the arrival tag is written, so a train with no
        // carriages never opens a visit.
        if (train.carriages.isEmpty()) {
            return FreightManifestEvaluationResult.waiting("Train has no cargo carriages.");
        }

        // A train is present at this station. Only the first evaluation of a tick allocates
        // transfer progress; further queries in the same tick reuse the recorded state.
        DeliveryOrderBoard visitBoard = state.getMutableVisitOrders();
        if (state.claimAllocationTick(gameTime)) {
            // Falls back to "Train" when the train has no name; the same name goes into both
            // beginVisit and recordVisitOrders.
            String trainName = train.name != null ? train.name.getString() : "Train";
            boolean visitDirty = state.beginVisit(train.id, trainName, gameTime);
            // The visit board is read again here because beginVisit runs first and may change the
            // board the state holds.
            visitBoard = state.getMutableVisitOrders();
            // Passing true keeps persistent cycles from resetting while a train is mid-visit, so
            // cargo moved during the visit is credited to the cycle it started in.
            visitDirty |= refreshPersistentCycles(manifest, persistentBoard, gameTime, state, true);
            TrainCargoSnapshot currentSnapshot = TrainCargoSnapshot.capture(train);

            if (!state.isVisitSnapshotTaken()) {
                // First evaluation of this visit: record the baseline snapshot.
                state.setVisitLastSnapshot(currentSnapshot);
                // Cargo already aboard on arrival becomes the baseline and is never counted as
                // movement; nothing is allocated on this first tick.
                visitDirty = true;
            } else {
                // Each later tick measures only the change since the previous snapshot; for
                // example 10 iron before and 4 now puts 6 in stepToStation, while 3 water before
                // and 5 now puts 2 in stepToTrain.
                TrainCargoSnapshot stepToStation = new TrainCargoSnapshot();
                TrainCargoSnapshot stepToTrain = new TrainCargoSnapshot();
                FreightManifestLogic.applyStepDelta(
                    state.getVisitLastSnapshot(),
                    currentSnapshot,
                    stepToStation,
                    stepToTrain
                );
                // The new snapshot is stored before allocation so the next tick diffs against this
                // one even when allocation leaves cargo unclaimed.
                state.setVisitLastSnapshot(currentSnapshot);
                // All movement is recorded for the visit, including cargo that no manifest line
                // claims.
                state.recordVisitMovement(stepToStation, stepToTrain);

                AllocationResult allocation = allocateStepDeltas(
                    manifest,
                    visitBoard,
                    persistentBoard,
                    stepToStation,
                    stepToTrain,
                    gameTime,
                    state
                );
                visitDirty |= allocation.arrivalChanged() || allocation.persistentChanged();
                // Replaced on every allocating tick, so the message clears to an empty string once
                // a later step leaves nothing unclaimed.
                state.setLastUnaccounted(describeUnaccountedCargo(
                    manifest,
                    allocation.remainingToStation(),
                    allocation.remainingToTrain()
                ));
            }

            // Allocation can complete lines, so the retirement runs again before the visit orders
            // are recorded.
            visitDirty |= state.retireCompletedOnceOrders();
            visitDirty |= state.recordVisitOrders(visitBoard, train.id, trainName, gameTime);
            if (visitDirty) {
                data.setDirty();
            }
        }

        // Written on every call that passes a tag, including calls in the same tick that skip
        // allocation, so the train's copy always matches the current visit board.
        if (arrivalBoardTag != null) {
            saveArrivalBoard(arrivalBoardTag, visitBoard);
        }
        // A repeated call within one tick reads the unaccounted note and board progress stored by
        // the first call.
        return evaluateCompletion(manifest, visitBoard, persistentBoard, state.getLastUnaccounted());
    }

    /**
     * Catches departures at stations where evaluateStation is no longer called: any station with
     * an open visit that no train reports as its current station gets its visit closed at the
     * current game time.
     */
    public static void sweepDepartedVisits(ServerLevel level) {
        FreightManifestSavedData data = FreightManifestSavedData.peek(level);
        if (data == null) {
            return;
        }

        List<UUID> openVisitStations = data.getStationsWithOpenVisit();
        if (openVisitStations.isEmpty()) {
            return;
        }

        Set<UUID> stationsInUse = new HashSet<>();
        // Collects the stations every train on this level currently reports, so a station keeps
        // its visit while any train stands there, even one other than the visiting train.
        for (Train train : Create.RAILWAYS.sided(level).trains.values()) {
            GlobalStation currentStation = train.getCurrentStation();
            if (currentStation != null && currentStation.getId() != null) {
                stationsInUse.add(currentStation.getId());
            }
        }

        boolean changed = false;
        long gameTime = level.getGameTime();
        for (UUID stationId : openVisitStations) {
            if (stationsInUse.contains(stationId)) {
                continue;
            }

            FreightManifestStationState state = data.getStationState(stationId);
            if (state == null) {
                continue;
            }

            if (state.endVisit(gameTime)) {
                ManifestUnloadTracker.endVisit(stationId);
                changed = true;
            }
        }

        if (changed) {
            data.setDirty();
        }
    }

    /**
     * Checks a cargo view without reading or writing saved state. A null view counts as no train;
     * otherwise the view's own status message explains the wait.
     */
    public static FreightManifestEvaluationResult previewEvaluation(
        FreightManifest manifest,
        FreightStationCargoView stationCargoView
    ) {
        if (manifest == null || manifest.isEmpty()) {
            return FreightManifestEvaluationResult.complete();
        }
        if (stationCargoView == null || !stationCargoView.isTrainPresent()) {
            return FreightManifestEvaluationResult.waiting(stationCargoView == null
                ? "No train currently present at this station."
                : stationCargoView.getStatusMessage());
        }

        // Uses the view's freight totals as the current cargo and its moved amounts as the visit's
        // progress.
        FreightTransferProgress progress = new FreightTransferProgress(
            stationCargoView.getFreightTotals(),
            stationCargoView.getMovedToStation(),
            stationCargoView.getMovedToTrain()
        );
        return evaluatePreview(manifest, progress);
    }

    /**
     * Sums line amounts per resource for one operation; a null or empty manifest yields a new
     * empty mutable map.
     */
    public static Map<FreightManifestResourceKey, Integer> getExpectedAmounts(
        FreightManifest manifest,
        ManifestOperation operation
    ) {
        if (manifest == null || manifest.isEmpty()) {
            return new HashMap<>();
        }
        return buildExpectedAmounts(manifest, operation);
    }

    /**
     * Shorthand that never suppresses resets.
     */
    public static boolean refreshPersistentCycles(
        FreightManifest manifest,
        DeliveryOrderBoard board,
        long gameTime,
        @Nullable FreightManifestStationState state
    ) {
        return refreshPersistentCycles(manifest, board, gameTime, state, false);
    }

    /**
     * Keeps the persistent board in step with the manifest and returns true only when some line's
     * cycle was reset.
     */
    public static boolean refreshPersistentCycles(
        FreightManifest manifest,
        DeliveryOrderBoard board,
        long gameTime,
        @Nullable FreightManifestStationState state,
        boolean suppressReset
    ) {
        boolean changed = false;

        for (FreightManifestLine line : manifest.getLines()) {
            // Lines that are not persistent keep their state on the visit board, so any entry here
            // for them is dropped; switching a line to an arrival-based mode discards its
            // persistent progress.
            if (!line.getResetMode().isPersistent()) {
                board.remove(line.getLineId());
                continue;
            }

            DeliveryOrderLineState lineState = board.getOrCreate(line.getLineId(), gameTime);
            // Every persistent line receives its current amount on each pass, even when resets are
            // suppressed.
            lineState.reconcileTarget(line.getAmount(), gameTime);
            if (!suppressReset && shouldResetPersistentLine(line, lineState, gameTime)) {
                // History is written only when the reset discards something: progress, a dismissal
                // or a past completion. Resetting an untouched cycle leaves no history entry but
                // still reports a change.
                boolean hadMeaningfulState = lineState.hasProgress()
                    || lineState.isDismissed()
                    || lineState.getLastCompletionTick() >= 0L;
                lineState.reset(gameTime);

                if (hadMeaningfulState && state != null) {
                    state.addHistory(
                        DeliveryOrderHistoryType.AUTO_RESET,
                        gameTime,
                        "Cycle Reset",
                        describeLine(line) + " | " + getResetHistoryReason(line)
                    );
                }
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Builds the display model for a station's order board. Persistent lines read the persistent
     * board and others the arrival board; no entry is created for lines without state, which then
     * show zero delivered.
     */
    public static DeliveryOrderBoardView buildDeliveryOrderBoardView(
        FreightManifest manifest,
        DeliveryOrderBoard persistentBoard,
        @Nullable DeliveryOrderBoard arrivalBoard,
        FreightStationCargoView stationCargoView,
        long gameTime,
        boolean holdActive,
        boolean visitEnded,
        List<DeliveryOrderHistoryEntry> history
    ) {
        // With no lines, the view still reports whether a train is present and its name, with zero
        // counts and no line views.
        if (manifest == null || manifest.isEmpty()) {
            boolean trainPresent = stationCargoView != null && stationCargoView.isTrainPresent();
            return new DeliveryOrderBoardView(
                trainPresent,
                holdActive,
                trainPresent ? stationCargoView.getTrainName() : "",
                "No active delivery orders.",
                gameTime,
                0,
                0,
                0,
                List.of(),
                history
            );
        }

        List<DeliveryOrderLineView> lineViews = new ArrayList<>();
        int completedCount = 0;
        int dismissedCount = 0;

        for (FreightManifestLine line : manifest.getLines()) {
            DeliveryOrderLineState lineState = getStateForLine(line, arrivalBoard, persistentBoard, gameTime, false);
            // Delivered is clamped to the target and a negative target clamps to 0, so
            // over-delivery never shows above the goal: target 64 with 70 recorded shows 64.
            int deliveredAmount = lineState == null ? 0 : Math.min(lineState.getDeliveredAmount(), Math.max(0, line.getAmount()));
            // A line with a zero or negative amount never counts as complete, even though 0
            // delivered would reach it.
            boolean complete = deliveredAmount >= line.getAmount() && line.getAmount() > 0;
            // DeliveryOrderLifecyclePolicy decides archiving from the reset mode, completion and
            // the stored dismissed flag; lines without state are never dismissed.
            boolean dismissed = lineState != null && DeliveryOrderLifecyclePolicy.isArchived(
                line.getResetMode(),
                complete,
                lineState.isDismissed()
            );
            if (complete) {
                completedCount++;
            }
            if (dismissed) {
                dismissedCount++;
            }

            FreightManifestResourceKey resourceKey = line.getResourceKey();
            // Shows how much of this resource the train holds now, or 0 without a view or resource
            // key.
            int currentTrainAmount = (resourceKey != null && stationCargoView != null)
                ? stationCargoView.getFreightTotals().getAmount(resourceKey)
                : 0;
            long ticksUntilReset = getTicksUntilReset(line, lineState, gameTime);
            // The visit-ended wording is passed only for non-persistent lines, since persistent
            // progress carries across visits.
            String statusText = buildLineStatus(
                line,
                lineState,
                complete,
                dismissed,
                stationCargoView != null && stationCargoView.isTrainPresent(),
                holdActive,
                visitEnded && !line.getResetMode().isPersistent(),
                gameTime
            );
            lineViews.add(new DeliveryOrderLineView(
                line.getLineId(),
                line.getCargoKind(),
                line.getOperation(),
                line.getResetMode(),
                line.getResetIntervalValue(),
                line.getDisplayStack(),
                line.getDisplayName(),
                line.getAmount(),
                deliveredAmount,
                currentTrainAmount,
                dismissed,
                ticksUntilReset,
                statusText
            ));
        }

        // Counts come from the loop above, so a completed line that is also dismissed is counted
        // in both totals.
        String summaryText = buildBoardSummary(lineViews.size(), completedCount, dismissedCount, stationCargoView, holdActive);
        return new DeliveryOrderBoardView(
            stationCargoView != null && stationCargoView.isTrainPresent(),
            holdActive,
            stationCargoView != null && stationCargoView.isTrainPresent() ? stationCargoView.getTrainName() : "",
            summaryText,
            gameTime,
            lineViews.size(),
            completedCount,
            dismissedCount,
            lineViews,
            history
        );
    }

    /**
     * Passing Long.MIN_VALUE as the tick means the stored snapshot is reused only if its last-seen
     * tick equals that value; otherwise live cargo is captured.
     */
    public static FreightTransferProgress captureVisitProgress(@Nullable FreightManifestStationState state, Train train) {
        return captureVisitProgress(state, train, Long.MIN_VALUE);
    }

    /**
     * For a train without an active visit at this state, the result is the live cargo with empty
     * movement.
     */
    public static FreightTransferProgress captureVisitProgress(
        @Nullable FreightManifestStationState state,
        Train train,
        long gameTime
    ) {
        if (state == null || !state.isVisitActive(train.id)) {
            return FreightTransferProgress.empty(TrainCargoSnapshot.capture(train));
        }
        // The last visit snapshot is reused only when it was taken in the same tick;
        // otherwise the live cargo is captured.
        TrainCargoSnapshot current = state.isVisitSnapshotTaken() && state.getVisitLastSeenTick() == gameTime
            ? state.getVisitLastSnapshot()
            : TrainCargoSnapshot.capture(train);
        return new FreightTransferProgress(
            current,
            state.getVisitMovedToStation(),
            state.getVisitMovedToTrain()
        );
    }

    /**
     * A train without the key starts with a new empty board.
     */
    public static DeliveryOrderBoard loadArrivalBoard(CompoundTag trainData) {
        if (trainData.contains(ARRIVAL_ORDERS_KEY)) {
            return DeliveryOrderBoard.load(trainData.getCompound(ARRIVAL_ORDERS_KEY));
        }
        return new DeliveryOrderBoard();
    }

    /**
     * Overwrites any board previously stored under the key.
     */
    public static void saveArrivalBoard(CompoundTag trainData, DeliveryOrderBoard board) {
        trainData.put(ARRIVAL_ORDERS_KEY, board.save());
    }

    /**
     * Returns the condition context tag of the cargo manifest condition the train's schedule is
     * currently checking, or null when the train or its runtime give none.
     */
    @Nullable
    public static CompoundTag findActiveManifestContext(Train train) {
        return train == null ? null : findActiveManifestContext(train.runtime);
    }

    /**
     * Applies one player action to a line's state and returns whether anything changed, so callers
     * need only mark data dirty on true.
     */
    public static boolean applyOrderAction(
        FreightManifestLine line,
        DeliveryOrderLineState lineState,
        DeliveryOrderAction action,
        long gameTime
    ) {
        return switch (action) {
            // Completing an already complete line is a no-op; otherwise markComplete receives the
            // target amount, and lines whose reset mode archives on completion are dismissed at
            // the same time.
            case MARK_COMPLETE -> {
                if (lineState.isComplete(line.getAmount())) {
                    yield false;
                }

                lineState.markComplete(line.getAmount(), gameTime);
                if (DeliveryOrderLifecyclePolicy.archivesOnCompletion(line.getResetMode())) {
                    lineState.setDismissed(true);
                }
                yield true;
            }
            // Always resets and reports a change, even for a line with no progress.
            case RESET_CYCLE -> {
                lineState.reset(gameTime);
                yield true;
            }
            // Completed lines whose mode archives on completion cannot be toggled back, and an
            // open line that is not dismissed cannot be hidden; so hiding needs completion, while
            // a dismissed incomplete line can still be shown again.
            case TOGGLE_DISMISSED -> {
                if (DeliveryOrderLifecyclePolicy.archivesOnCompletion(line.getResetMode())
                    && lineState.isComplete(line.getAmount())) {
                    yield false;
                }
                if (!lineState.isComplete(line.getAmount()) && !lineState.isDismissed()) {
                    yield false;
                }
                lineState.setDismissed(!lineState.isDismissed());
                yield true;
            }
            // Hides a complete line only while it is still visible.
            case HIDE_COMPLETED -> {
                if (lineState.isComplete(line.getAmount()) && !lineState.isDismissed()) {
                    lineState.setDismissed(true);
                    yield true;
                }
                yield false;
            }
            // Unhides dismissed lines, except a completed line whose mode archives on completion,
            // which stays hidden.
            case SHOW_HIDDEN -> {
                if (lineState.isDismissed()
                    && (!DeliveryOrderLifecyclePolicy.archivesOnCompletion(line.getResetMode())
                        || !lineState.isComplete(line.getAmount()))) {
                    lineState.setDismissed(false);
                    yield true;
                }
                yield false;
            }
            // Starts a new cycle only for complete lines; open ones keep their progress.
            case RESET_COMPLETED -> {
                if (!lineState.isComplete(line.getAmount())) {
                    yield false;
                }
                lineState.reset(gameTime);
                yield true;
            }
        };
    }

    /**
     * Applies an action to every manifest line that already has state and returns how many lines
     * changed; lines without state are skipped rather than created.
     */
    public static int applyBulkOrderAction(
        FreightManifest manifest,
        DeliveryOrderBoard lineStates,
        DeliveryOrderAction action,
        long gameTime
    ) {
        int changed = 0;
        for (FreightManifestLine line : manifest.getLines()) {
            DeliveryOrderLineState lineState = lineStates.get(line.getLineId());
            if (lineState == null) {
                continue;
            }

            boolean applied = switch (action) {
                // Only the hide, show and reset-completed actions work in bulk; the per-line
                // actions always count as unchanged here.
                case HIDE_COMPLETED, SHOW_HIDDEN, RESET_COMPLETED -> applyOrderAction(line, lineState, action, gameTime);
                case MARK_COMPLETE, TOGGLE_DISMISSED, RESET_CYCLE -> false;
            };
            if (applied) {
                changed++;
            }
        }

        return changed;
    }

    /**
     * Joins operation name, formatted amount and display name with spaces; fluid amounts carry
     * their unit label, item amounts are plain numbers.
     */
    public static String describeLine(FreightManifestLine line) {
        return line.getOperation().getDisplayName()
            + " "
            + formatAmount(line.getCargoKind(), line.getAmount())
            + " "
            + line.getDisplayName();
    }

    /**
     * Demands an exact match: any movement of a resource with no expected amount fails first,
     * unloads before loads, then each expected resource must be moved exactly, and the first
     * mismatch found becomes the waiting message.
     */
    private static FreightManifestEvaluationResult evaluatePreview(
        FreightManifest manifest,
        FreightTransferProgress visitProgress
    ) {
        TrainCargoSnapshot movedToStation = visitProgress.getMovedToStation();
        TrainCargoSnapshot movedToTrain = visitProgress.getMovedToTrain();
        // Expected amounts are summed per resource, so two unload lines of 16 and 8 for one item
        // expect 24 in total.
        Map<FreightManifestResourceKey, Integer> expectedUnloads = buildExpectedAmounts(manifest, ManifestOperation.UNLOAD);
        Map<FreightManifestResourceKey, Integer> expectedLoads = buildExpectedAmounts(manifest, ManifestOperation.LOAD);

        for (Map.Entry<FreightManifestResourceKey, Integer> entry : movedToStation.getAmounts().entrySet()) {
            // A resource whose lines sum to 0 is treated like an unconfigured one.
            if (expectedUnloads.getOrDefault(entry.getKey(), 0) == 0) {
                return FreightManifestEvaluationResult.waiting(
                    "Unexpected unload to station: " + describeResource(entry.getKey())
                );
            }
        }
        for (Map.Entry<FreightManifestResourceKey, Integer> entry : movedToTrain.getAmounts().entrySet()) {
            if (expectedLoads.getOrDefault(entry.getKey(), 0) == 0) {
                return FreightManifestEvaluationResult.waiting(
                    "Unexpected load from station: " + describeResource(entry.getKey())
                );
            }
        }

        for (Map.Entry<FreightManifestResourceKey, Integer> entry : expectedUnloads.entrySet()) {
            int delivered = movedToStation.getAmount(entry.getKey());
            int expected = entry.getValue();
            // For example, expecting 24 with 30 moved reports 6 over-unloaded, and with 20 moved
            // reports 4 still needed.
            if (delivered > expected) {
                return FreightManifestEvaluationResult.waiting(
                    "Preview over-unloaded "
                        + formatAmount(entry.getKey().getCargoKind(), delivered - expected)
                        + " "
                        + describeResource(entry.getKey())
                );
            }
            if (delivered < expected) {
                return FreightManifestEvaluationResult.waiting(
                    "Preview needs unload "
                        + formatAmount(entry.getKey().getCargoKind(), expected - delivered)
                        + " "
                        + describeResource(entry.getKey())
                );
            }
        }

        for (Map.Entry<FreightManifestResourceKey, Integer> entry : expectedLoads.entrySet()) {
            int loaded = movedToTrain.getAmount(entry.getKey());
            int expected = entry.getValue();
            if (loaded > expected) {
                return FreightManifestEvaluationResult.waiting(
                    "Preview over-loaded "
                        + formatAmount(entry.getKey().getCargoKind(), loaded - expected)
                        + " "
                        + describeResource(entry.getKey())
                );
            }
            if (loaded < expected) {
                return FreightManifestEvaluationResult.waiting(
                    "Preview needs load "
                        + formatAmount(entry.getKey().getCargoKind(), expected - loaded)
                        + " "
                        + describeResource(entry.getKey())
                );
            }
        }

        return FreightManifestEvaluationResult.complete();
    }

    /**
     * Complete only when every line's state is complete; a line with no state yet counts as open.
     */
    private static FreightManifestEvaluationResult evaluateCompletion(
        FreightManifest manifest,
        DeliveryOrderBoard arrivalBoard,
        DeliveryOrderBoard persistentBoard,
        String lastUnaccounted
    ) {
        List<String> waitingParts = new ArrayList<>();

        for (FreightManifestLine line : manifest.getLines()) {
            // The game time is passed as 0 because no state is created here, so that value goes
            // unused.
            DeliveryOrderLineState lineState = getStateForLine(line, arrivalBoard, persistentBoard, 0L, false);
            if (lineState != null && lineState.isComplete(line.getAmount())) {
                continue;
            }

            waitingParts.add(buildWaitingMessage(line, lineState));
        }

        if (waitingParts.isEmpty()) {
            return FreightManifestEvaluationResult.complete();
        }

        // Only the first open line is spelled out; three open lines give its message plus " (+2
        // more)".
        String detail = waitingParts.size() == 1
            ? waitingParts.get(0)
            : waitingParts.get(0) + " (+" + (waitingParts.size() - 1) + " more)";

        // The unaccounted-cargo note from the last allocation is appended after a " | " separator.
        if (lastUnaccounted != null && !lastUnaccounted.isEmpty()) {
            detail = detail + " | " + lastUnaccounted;
        }

        return FreightManifestEvaluationResult.waiting(detail);
    }

    /**
     * Describes only the first leftover resource found, station-side leftovers before train-side
     * ones. Leftovers of a resource some line of that operation handles are called unaccounted,
     * for instance when its lines are already full; a resource with no such line is called
     * unexpected. Returns an empty string when allocation claimed everything.
     */
    private static String describeUnaccountedCargo(
        FreightManifest manifest,
        TrainCargoSnapshot remainingToStation,
        TrainCargoSnapshot remainingToTrain
    ) {
        Set<FreightManifestResourceKey> unloadKeys = buildConfiguredKeys(manifest, ManifestOperation.UNLOAD);
        Set<FreightManifestResourceKey> loadKeys = buildConfiguredKeys(manifest, ManifestOperation.LOAD);

        for (Map.Entry<FreightManifestResourceKey, Integer> entry : remainingToStation.getAmounts().entrySet()) {
            if (entry.getValue() > 0) {
                String description = formatAmount(entry.getKey().getCargoKind(), entry.getValue()) + " " + describeResource(entry.getKey());
                return unloadKeys.contains(entry.getKey())
                    ? "unaccounted unload of " + description
                    : "unexpected unload of " + description;
            }
        }

        for (Map.Entry<FreightManifestResourceKey, Integer> entry : remainingToTrain.getAmounts().entrySet()) {
            if (entry.getValue() > 0) {
                String description = formatAmount(entry.getKey().getCargoKind(), entry.getValue()) + " " + describeResource(entry.getKey());
                return loadKeys.contains(entry.getKey())
                    ? "unaccounted load of " + description
                    : "unexpected load of " + description;
            }
        }

        return "";
    }

    /**
     * Reports what is left of the target and adds progress only once something is delivered;
     * target 64 with 20 delivered reads "Waiting to unload 44 <resource> (20 / 64 this cycle)".
     */
    private static String buildWaitingMessage(
        FreightManifestLine line,
        @Nullable DeliveryOrderLineState lineState
    ) {
        FreightManifestResourceKey resourceKey = line.getResourceKey();
        if (resourceKey == null) {
            return "Waiting for a valid cargo selection.";
        }

        // Clamped the same way as the board view, so remaining never drops below 0.
        int delivered = lineState == null ? 0 : Math.min(lineState.getDeliveredAmount(), Math.max(0, line.getAmount()));
        int remaining = Math.max(0, line.getAmount() - delivered);
        String verb = line.getOperation() == ManifestOperation.UNLOAD ? "unload" : "load";
        String progressSuffix = delivered > 0
            ? " ("
                + formatAmount(line.getCargoKind(), delivered)
                + " / "
                + formatAmount(line.getCargoKind(), line.getAmount())
                + " this cycle)"
            : "";
        return "Waiting to "
            + verb
            + " "
            + formatAmount(line.getCargoKind(), remaining)
            + " "
            + describeResource(resourceKey)
            + progressSuffix;
    }

    /**
     * Arrival and one-shot lines never reset by time. A daily line resets once the game-day index,
     * gameTime / 24000, passes the day its cycle started: a cycle started at 23000 resets at
     * 24000. Interval lines reset once elapsed ticks reach the interval, and a non-positive
     * interval never resets.
     */
    private static boolean shouldResetPersistentLine(
        FreightManifestLine line,
        DeliveryOrderLineState lineState,
        long gameTime
    ) {
        return switch (line.getResetMode()) {
            case EVERY_ARRIVAL, ONCE -> false;
            case MINECRAFT_DAY -> (gameTime / 24000L) > (lineState.getCycleStartTick() / 24000L);
            case EVERY_X_MINUTES, EVERY_X_HOURS -> {
                long intervalTicks = line.getResetMode().getIntervalTicks(line.getResetIntervalValue());
                yield intervalTicks > 0L && gameTime - lineState.getCycleStartTick() >= intervalTicks;
            }
        };
    }

    /**
     * Returns -1 for modes without a timer. Daily lines count to the next multiple of 24000
     * regardless of cycle start, and a boundary tick gives a full 24000: at 30000 it is 18000, at
     * 48000 it is 24000. Interval lines count from the cycle start, or from now with no state, and
     * clamp at 0 when overdue: start 1000, interval 1200, now 2000 gives 200.
     */
    private static long getTicksUntilReset(
        FreightManifestLine line,
        @Nullable DeliveryOrderLineState lineState,
        long gameTime
    ) {
        return switch (line.getResetMode()) {
            case EVERY_ARRIVAL, ONCE -> -1L;
            case MINECRAFT_DAY -> {
                long modulo = Math.floorMod(gameTime, 24000L);
                yield modulo == 0L
                    ? 24000L
                    : 24000L - modulo;
            }
            case EVERY_X_MINUTES, EVERY_X_HOURS -> {
                long intervalTicks = line.getResetMode().getIntervalTicks(line.getResetIntervalValue());
                long nextResetTick = (lineState == null ? gameTime : lineState.getCycleStartTick()) + intervalTicks;
                yield Math.max(0L, nextResetTick - gameTime);
            }
        };
    }

    /**
     * Returns the first matching status in this order: missing setup, complete, partial progress,
     * unheld train present, waiting for arrival, cycle countdown, then plain waiting.
     */
    private static String buildLineStatus(
        FreightManifestLine line,
        @Nullable DeliveryOrderLineState lineState,
        boolean lineComplete,
        boolean lineDismissed,
        boolean trainPresent,
        boolean holdActive,
        boolean visitEnded,
        long gameTime
    ) {
        if (!line.hasSelection() || line.getAmount() <= 0) {
            return "Line needs setup";
        }

        if (lineComplete) {
            // From the board view, visitEnded arrives already false for persistent lines, so the
            // last-visit wording appears only on arrival-scoped ones.
            if (visitEnded) {
                return lineDismissed ? "Delivered last visit (dismissed)" : "Delivered last visit";
            }
            return switch (line.getResetMode()) {
                case EVERY_ARRIVAL -> lineDismissed ? "Complete for this arrival (dismissed)" : "Complete for this arrival";
                case ONCE -> lineDismissed ? "Fulfilled (dismissed)" : "Fulfilled - one-shot order";
                case MINECRAFT_DAY -> lineDismissed ? "Complete until next day (dismissed)" : "Complete until next day";
                case EVERY_X_MINUTES, EVERY_X_HOURS -> lineDismissed ? "Complete until refresh (dismissed)" : "Complete until refresh";
            };
        }
        int delivered = lineState == null ? 0 : Math.min(lineState.getDeliveredAmount(), Math.max(0, line.getAmount()));
        if (delivered > 0) {
            String progress = formatAmount(line.getCargoKind(), delivered) + " / " + formatAmount(line.getCargoKind(), line.getAmount());
            return visitEnded ? "Last visit: " + progress + " - short" : "In progress: " + progress;
        }
        // Reached only with no progress on the line, when a train is present but holdActive is
        // false.
        if (trainPresent && !holdActive) {
            return line.getOperation() == ManifestOperation.UNLOAD
                ? "Unloading - add Cargo Manifest Met to hold the train"
                : "Loading - add Cargo Manifest Met to hold the train";
        }

        // Arrival-scoped lines show no countdown; persistent lines show the time left in their cycle.
        if (line.getResetMode() == DeliveryOrderResetMode.EVERY_ARRIVAL) {
            return "Waiting for next arrival";
        }
        long ticksUntilReset = getTicksUntilReset(line, lineState, gameTime);
        // The countdown appears only for persistent lines with time left; a one-shot line gets -1
        // and falls through to plain waiting.
        if (ticksUntilReset > 0L && line.getResetMode().isPersistent()) {
            return "Open this cycle for " + formatTicks(ticksUntilReset);
        }
        return line.getOperation() == ManifestOperation.UNLOAD
            ? "Waiting to unload"
            : "Waiting to load";
    }

    /**
     * Example: 5 lines with 3 complete and 1 dismissed while a held train is present give "3/5
     * complete | 1 dismissed | train held for manifest".
     */
    private static String buildBoardSummary(
        int totalLines,
        int completedLines,
        int dismissedLines,
        FreightStationCargoView stationCargoView,
        boolean holdActive
    ) {
        if (totalLines <= 0) {
            return "No delivery orders configured.";
        }

        String summary = completedLines + "/" + totalLines + " complete";
        if (dismissedLines > 0) {
            summary += " | " + dismissedLines + " dismissed";
        }
        if (stationCargoView != null && stationCargoView.isTrainPresent()) {
            summary += holdActive ? " | train held for manifest" : " | train present, not held";
        }
        return summary;
    }

    /**
     * Persistent lines always resolve on the persistent board; other lines need an arrival board
     * and resolve to null without one. With create set, a missing entry is made with gameTime
     * passed as its start tick.
     */
    @Nullable
    private static DeliveryOrderLineState getStateForLine(
        FreightManifestLine line,
        @Nullable DeliveryOrderBoard arrivalBoard,
        DeliveryOrderBoard persistentBoard,
        long gameTime,
        boolean create
    ) {
        if (line.getResetMode().isPersistent()) {
            return create
                ? persistentBoard.getOrCreate(line.getLineId(), gameTime)
                : persistentBoard.get(line.getLineId());
        }

        if (arrivalBoard == null) {
            return null;
        }
        return create
            ? arrivalBoard.getOrCreate(line.getLineId(), gameTime)
            : arrivalBoard.get(line.getLineId());
    }

    /**
     * Credits one step's movement to lines in manifest order, so when two lines share an operation
     * and resource the earlier one fills first and the later one gets only what remains. Unload
     * lines draw on cargo moved to the station, load lines on cargo moved to the train. Works on
     * copies, leaving the caller's step snapshots untouched, and returns what no line claimed plus
     * which boards changed.
     */
    private static AllocationResult allocateStepDeltas(
        FreightManifest manifest,
        DeliveryOrderBoard arrivalBoard,
        DeliveryOrderBoard persistentBoard,
        TrainCargoSnapshot movedToStation,
        TrainCargoSnapshot movedToTrain,
        long gameTime,
        @Nullable FreightManifestStationState state
    ) {
        TrainCargoSnapshot remainingToStation = movedToStation.copy();
        TrainCargoSnapshot remainingToTrain = movedToTrain.copy();
        boolean arrivalChanged = false;
        boolean persistentChanged = false;

        for (FreightManifestLine line : manifest.getLines()) {
            FreightManifestResourceKey resourceKey = line.getResourceKey();
            if (resourceKey == null || line.getAmount() <= 0) {
                continue;
            }

            // State is created on demand, so a line gets an entry on its board as soon as an
            // allocating step reaches it, even if nothing is credited.
            DeliveryOrderLineState lineState = getStateForLine(line, arrivalBoard, persistentBoard, gameTime, true);
            if (lineState == null || lineState.isComplete(line.getAmount())) {
                continue;
            }

            TrainCargoSnapshot deltaSnapshot = line.getOperation() == ManifestOperation.UNLOAD
                ? remainingToStation
                : remainingToTrain;
            int available = deltaSnapshot.getAmount(resourceKey);
            if (available <= 0) {
                continue;
            }

            // addDelivered reports the part it did not take; the rest is subtracted from the
            // shared remainder. For example, 6 available with an overflow of 3 credits 3 and
            // leaves 3 for later lines.
            int overflow = lineState.addDelivered(available, line.getAmount(), gameTime);
            int applied = available - overflow;
            if (applied <= 0) {
                continue;
            }

            deltaSnapshot.addAmount(resourceKey, -applied);
            if (line.getResetMode().isPersistent()) {
                persistentChanged = true;
            } else {
                arrivalChanged = true;
            }

            // Archiving and the history entry happen only on the step that completes the line,
            // since complete lines are skipped above; with no state passed neither happens.
            if (lineState.isComplete(line.getAmount()) && state != null) {
                boolean dismissOnCompletion = DeliveryOrderLifecyclePolicy.archivesOnCompletion(line.getResetMode());
                if (dismissOnCompletion) {
                    lineState.setDismissed(true);
                }
                String targetTrain = state.getVisitTrainName();
                // The visiting train's name is appended only when the state has one.
                String summary = describeLine(line)
                    + (targetTrain.isEmpty() ? "" : " | " + targetTrain);
                state.addHistory(
                    DeliveryOrderHistoryType.COMPLETED,
                    gameTime,
                    dismissOnCompletion ? "One-shot Archived" : "Completed",
                    summary
                );
            }
        }

        return new AllocationResult(
            remainingToStation,
            remainingToTrain,
            arrivalChanged,
            persistentChanged
        );
    }

    /**
     * Lines without a resource key are ignored, and amounts of lines sharing a key are added
     * together.
     */
    private static Map<FreightManifestResourceKey, Integer> buildExpectedAmounts(
        FreightManifest manifest,
        ManifestOperation operation
    ) {
        Map<FreightManifestResourceKey, Integer> result = new HashMap<>();

        for (FreightManifestLine line : manifest.getLines()) {
            if (line.getResourceKey() == null || line.getOperation() != operation) {
                continue;
            }
            result.merge(line.getResourceKey(), line.getAmount(), Integer::sum);
        }

        return result;
    }

    /**
     * Unlike the expected amounts, this keeps a key even when its lines' amounts are zero, since
     * only membership matters.
     */
    private static Set<FreightManifestResourceKey> buildConfiguredKeys(
        FreightManifest manifest,
        ManifestOperation operation
    ) {
        Set<FreightManifestResourceKey> result = new HashSet<>();
        for (FreightManifestLine line : manifest.getLines()) {
            if (line.getResourceKey() != null && line.getOperation() == operation) {
                result.add(line.getResourceKey());
            }
        }
        return result;
    }

    /**
     * Splits the change between two snapshots by sign per resource: increases are cargo moved onto
     * the train, decreases cargo moved to the station. Keys from both snapshots are used so a
     * resource that vanished or appeared is still counted; results are added to the given output
     * snapshots.
     */
    private static void applyStepDelta(
        TrainCargoSnapshot lastSnapshot,
        TrainCargoSnapshot currentSnapshot,
        TrainCargoSnapshot movedToStation,
        TrainCargoSnapshot movedToTrain
    ) {
        Set<FreightManifestResourceKey> keys = new HashSet<>();
        keys.addAll(lastSnapshot.getAmounts().keySet());
        keys.addAll(currentSnapshot.getAmounts().keySet());

        for (FreightManifestResourceKey key : keys) {
            int delta = currentSnapshot.getAmount(key) - lastSnapshot.getAmount(key);
            if (delta > 0) {
                movedToTrain.addAmount(key, delta);
            } else if (delta < 0) {
                movedToStation.addAmount(key, -delta);
            }
        }
    }

    /**
     * Only a runtime in POST_TRANSIT with a schedule and a current entry inside its bounds is
     * searched.
     */
    @Nullable
    private static CompoundTag findActiveManifestContext(@Nullable ScheduleRuntime runtime) {
        if (runtime == null || runtime.state != ScheduleRuntime.State.POST_TRANSIT || runtime.getSchedule() == null) {
            return null;
        }
        if (runtime.currentEntry < 0 || runtime.currentEntry >= runtime.getSchedule().entries.size()) {
            return null;
        }

        ScheduleEntry currentEntry = runtime.getSchedule().entries.get(runtime.currentEntry);
        // The condition groups, their contexts and their progress are bounded by the shortest of
        // the three lists, so mismatched sizes cannot index out of range.
        int groupCount = Math.min(
            currentEntry.conditions.size(),
            Math.min(runtime.conditionContext.size(), runtime.conditionProgress.size())
        );

        for (int cluster = 0; cluster < groupCount; cluster++) {
            List<?> cycle = currentEntry.conditions.get(cluster);
            // conditionProgress holds, per group, the index of the condition currently being
            // checked; the context of the first group whose current condition is a
            // CargoManifestMetCondition is returned.
            Integer activeIndex = runtime.conditionProgress.get(cluster);
            if (activeIndex == null || activeIndex < 0 || activeIndex >= cycle.size()) {
                continue;
            }
            if (cycle.get(activeIndex) instanceof CargoManifestMetCondition) {
                return runtime.conditionContext.get(cluster);
            }
        }

        return null;
    }

    /**
     * Uses the registry's display name and falls back to the raw resource id when the id is not
     * registered. The fluid amount of 1000 only serves to build a stack for its name.
     */
    public static String describeResource(FreightManifestResourceKey key) {
        if (key.getCargoKind() == ManifestCargoKind.ITEM) {
            return BuiltInRegistries.ITEM.getOptional(key.getResourceId())
                .map(item -> new ItemStack(item).getHoverName().getString())
                .orElse(key.getResourceId().toString());
        }

        return BuiltInRegistries.FLUID.getOptional(key.getResourceId())
            .map(fluid -> new FluidStack(fluid, 1000).getDisplayName().getString())
            .orElse(key.getResourceId().toString());
    }

    /**
     * The unit label is appended directly with no space; items print as the plain number.
     */
    public static String formatAmount(ManifestCargoKind cargoKind, int amount) {
        if (cargoKind == ManifestCargoKind.FLUID) {
            return amount + cargoKind.getUnitLabel();
        }
        return Integer.toString(amount);
    }

    /**
     * Converts at 20 ticks per second and drops partial seconds: 2450 ticks give "2:02". Negative
     * input shows "0:00", and minutes are never folded into hours.
     */
    public static String formatTicks(long ticks) {
        long totalSeconds = Math.max(0L, ticks) / 20L;
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return minutes + ":" + String.format("%02d", seconds);
    }

    /**
     * Interval values below 1 are shown as 1 in the history text.
     */
    private static String getResetHistoryReason(FreightManifestLine line) {
        return switch (line.getResetMode()) {
            case EVERY_ARRIVAL -> "arrival";
            case ONCE -> "once";
            case MINECRAFT_DAY -> "new day";
            case EVERY_X_MINUTES -> "every " + Math.max(1, line.getResetIntervalValue()) + " minutes";
            case EVERY_X_HOURS -> "every " + Math.max(1, line.getResetIntervalValue()) + " hours";
        };
    }

    /**
     * Record equality on operation and resource key makes it the map key for duplicate detection.
     */
    private record LineDuplicateKey(ManifestOperation operation, FreightManifestResourceKey resourceKey) {
    }

    /**
     * Carries the movement no line claimed, for the unaccounted message, and whether each board
     * changed, for dirty tracking.
     */
    private record AllocationResult(
        TrainCargoSnapshot remainingToStation,
        TrainCargoSnapshot remainingToTrain,
        boolean arrivalChanged,
        boolean persistentChanged
    ) {
    }
}
