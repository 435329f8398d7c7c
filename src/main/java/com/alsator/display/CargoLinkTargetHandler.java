/*
 * Reads cargo state from a dispatch board or a freight manifest clipboard into an immutable
 * CargoSnapshot and forwards chosen fields to each kind of stats target. Every handleFor method
 * captures a fresh snapshot on each call. Panels accept only dispatch boards and get four labelled
 * channels, projectors get five auto-data metrics, tower lights get two channels, and dials and
 * mini displays have their auto-data replaced with two or four samples. A dispatch board's data
 * always comes from its controller board. A clipboard resolves its linked station through the
 * server and falls back to an all-zero snapshot when it cannot. Completion is completed orders as
 * a percentage of total orders.
 */
package com.alsator.display;

import com.alsator.CreateStats;
import com.alsator.blockentity.DataDialBE;
import com.alsator.blockentity.DispatchBoardBE;
import com.alsator.blockentity.FreightManifestClipboardBE;
import com.alsator.blockentity.HolographicProjectorBE;
import com.alsator.blockentity.MiniDisplayBE;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.StatusTowerLightBE;
import com.alsator.data.MetricType;
import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.FreightManifest;
import com.alsator.train.manifest.FreightManifestLine;
import com.alsator.train.manifest.FreightManifestSavedData;
import com.alsator.train.manifest.FreightManifestStationResolver;
import com.alsator.train.manifest.FreightStationCargoView;
import com.alsator.train.manifest.FreightStationLink;
import com.alsator.train.manifest.ManifestOperation;
import com.alsator.util.InstrumentSourceHelper;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Routes cargo data from dispatch boards and freight manifest clipboards
 * ({@link com.alsator.display.CargoLinkSource}) to the stats targets.
 *
 * <p>Each target has its own handler that registers source presets, pushes
 * metric data, or both. Stats recorders reject cargo data.
 */
public final class CargoLinkTargetHandler {

    /**
     * These strings are passed as the sourceType argument to every target and stored in each
     * snapshot, so they tell the two kinds of cargo source apart on the receiving side.
     */
    private static final String SOURCE_TYPE_DISPATCH = "Dispatch Board";
    private static final String SOURCE_TYPE_MANIFEST = "Freight Manifest";

    private CargoLinkTargetHandler() {
    }

    // ── Source identification ───────────────────────────────────────

    /**
     * Whether the given display link context carries a cargo-related source.
     */
    public static boolean isCargoLinkSource(@Nullable DisplayLinkContext context) {
        // A null context or a null link block entity counts as not cargo. Otherwise the test is
        // whether the link's active source implements CargoLinkSource.
        if (context == null || context.blockEntity() == null) return false;
        return context.blockEntity().activeSource instanceof CargoLinkSource;
    }

    // ── Per-target dispatch ────────────────────────────────────────

    /**
     * Dispatch cargo data to a Stats Display Panel. Only dispatch boards are
     * handled; returns whether the source was handled.
     */
    public static boolean handleForPanel(StatsDisplayPanelBE panel, BlockPos sourcePos, BlockEntity sourceBE) {
        // Any other source, including a freight manifest clipboard, is not handled here and gives
        // false.
        if (sourceBE instanceof DispatchBoardBE dispatch) {
            // Data is read from the controller board, while registration and metrics stay keyed by
            // sourcePos, the position the link points at.
            DispatchBoardBE ctrl = dispatch.getControllerBE();
            // The source is registered or refreshed on the panel before its four channels are
            // pushed.
            panel.registerOrUpdateSource(sourcePos, SOURCE_TYPE_DISPATCH);
            CargoSnapshot snap = captureFromDispatchBoard(ctrl);
            pushCargoMetricsToPanel(panel, sourcePos, SOURCE_TYPE_DISPATCH, snap);
            return true;
        }
        return false;
    }

    /**
     * Dispatch cargo data to a Holographic Projector.
     */
    public static void handleForProjector(HolographicProjectorBE projector, BlockPos sourcePos, BlockEntity sourceBE) {
        // An unrecognised source gives a null snapshot, and the projector then receives nothing.
        CargoSnapshot snap = captureSnapshot(sourceBE);
        if (snap == null) return;
        String st = snap.sourceType;
        // Each metric is identified by its fixed key string, such as completion_pct, together with
        // the source position and type. Train presence is sent as 1 or 0.
        projector.onAutoData(sourcePos, st, "completion_pct", "Completion", snap.completionPercent, MetricType.FILL_LEVEL);
        projector.onAutoData(sourcePos, st, "train_present", "Train Present", snap.trainPresent ? 1f : 0f, MetricType.BOOLEAN_FLAG);
        projector.onAutoData(sourcePos, st, "total_orders", "Total Orders", snap.totalOrders, MetricType.ITEM_COUNT);
        projector.onAutoData(sourcePos, st, "completed_orders", "Completed", snap.completedOrders, MetricType.ITEM_COUNT);
        projector.onAutoData(sourcePos, st, "manifest_lines", "Manifest Lines", snap.manifestLines, MetricType.ITEM_COUNT);
    }

    /**
     * Dispatch cargo data to a Status Tower Light.
     */
    public static void handleForTowerLight(StatusTowerLightBE tower, BlockPos sourcePos, BlockEntity sourceBE) {
        // Only channels 0 and 1 are used. The completion label is rounded with %.0f, so 66.7
        // percent reads "Completion: 67%".
        CargoSnapshot snap = captureSnapshot(sourceBE);
        if (snap == null) return;
        // Channel 0: completion percentage
        tower.onReceiveData(sourcePos, snap.sourceType, 0, snap.completionPercent, MetricType.FILL_LEVEL,
                "Completion: " + String.format("%.0f%%", snap.completionPercent));
        // Channel 1: train presence
        tower.onReceiveData(sourcePos, snap.sourceType, 1, snap.trainPresent ? 1f : 0f, MetricType.BOOLEAN_FLAG,
                "Train: " + (snap.trainPresent ? "Present" : "Absent"));
    }

    /**
     * Dispatch cargo data to a Data Dial.
     * Creates two auto-data entries (completion + train presence).
     */
    public static void handleForDataDial(DataDialBE dial, BlockPos sourcePos, BlockEntity sourceBE) {
        CargoSnapshot snap = captureSnapshot(sourceBE);
        if (snap == null) return;
        // LinkedHashMap keeps insertion order, so the samples reach the dial as completion first,
        // then train presence.
        Map<String, InstrumentSourceHelper.MetricSample> samples = new LinkedHashMap<>();
        samples.put("completion_pct", new InstrumentSourceHelper.MetricSample("completion_pct", "Completion",
                snap.completionPercent, MetricType.FILL_LEVEL));
        samples.put("train_present", new InstrumentSourceHelper.MetricSample("train_present", "Train Present",
                snap.trainPresent ? 1f : 0f, MetricType.BOOLEAN_FLAG));
        // The dial receives the whole sample map for this source position and type in a single
        // call.
        dial.replaceAutoData(sourcePos, snap.sourceType, samples);
    }

    /**
     * Dispatch cargo data to a Mini Display.
     */
    public static void handleForMiniDisplay(MiniDisplayBE mini, BlockPos sourcePos, BlockEntity sourceBE) {
        CargoSnapshot snap = captureSnapshot(sourceBE);
        if (snap == null) return;
        // The mini display gets four samples, in insertion order: completion, train presence,
        // manifest lines, completed orders.
        Map<String, InstrumentSourceHelper.MetricSample> samples = new LinkedHashMap<>();
        samples.put("completion_pct", new InstrumentSourceHelper.MetricSample("completion_pct", "Completion",
                snap.completionPercent, MetricType.FILL_LEVEL));
        samples.put("train_present", new InstrumentSourceHelper.MetricSample("train_present", "Train Present",
                snap.trainPresent ? 1f : 0f, MetricType.BOOLEAN_FLAG));
        samples.put("manifest_lines", new InstrumentSourceHelper.MetricSample("manifest_lines", "Manifest Lines",
                snap.manifestLines, MetricType.ITEM_COUNT));
        samples.put("completed_orders", new InstrumentSourceHelper.MetricSample("completed_orders", "Completed",
                snap.completedOrders, MetricType.ITEM_COUNT));
        mini.replaceAutoData(sourcePos, snap.sourceType, samples);
    }

    /**
     * Reject cargo data delivery to a Stats Recorder;
     * cargo is not time-series metric data.
     */
    public static void rejectForRecorder(BlockPos sourcePos) {
        // Nothing is sent to the recorder. The rejection is only logged at debug level.
        CreateStats.LOGGER.debug("[CargoLink] Rejecting cargo data for StatsRecorder at {}; "
                + "cargo is not time-series metric data", sourcePos);
    }

    // ── Internal capture ────────────────────────────────────────────

    /**
     * Identify the cargo source type and capture a snapshot.
     */
    @Nullable
    private static CargoSnapshot captureSnapshot(BlockEntity sourceBE) {
        // Dispatch boards resolve to their controller board, clipboards use their station link,
        // and anything else gives null.
        if (sourceBE instanceof DispatchBoardBE dispatch) {
            return captureFromDispatchBoard(dispatch.getControllerBE());
        }
        if (sourceBE instanceof FreightManifestClipboardBE clipboard) {
            return captureFromClipboard(clipboard);
        }
        return null;
    }

    /**
     * Expects the controller board. Manifest, delivery board and cargo view are all read from the
     * board passed in.
     */
    private static CargoSnapshot captureFromDispatchBoard(DispatchBoardBE be) {
        FreightManifest manifest = be.getManifest();
        DeliveryOrderBoardView orders = be.getDeliveryBoard();
        FreightStationCargoView cargoView = be.getCargoView();

        int total = orders.getTotalOrders();
        int completed = orders.getCompletedOrders();
        // With no orders, completion is 0, which avoids a division by zero. With orders, 3
        // completed of 8 gives 37.5.
        float completion = total > 0 ? (completed * 100f / total) : 0;

        // The manifest lines are scanned once per operation to count LOAD and UNLOAD lines.
        int loadLines = countLines(manifest, ManifestOperation.LOAD);
        int unloadLines = countLines(manifest, ManifestOperation.UNLOAD);

        return new CargoSnapshot(SOURCE_TYPE_DISPATCH, completion,
                cargoView.isTrainPresent(), cargoView.getTrainName(),
                manifest.getLines().size(), total, completed,
                orders.getDismissedOrders(), loadLines, unloadLines);
    }

    @Nullable
    private static CargoSnapshot captureFromClipboard(FreightManifestClipboardBE clipboard) {
        FreightStationLink link = clipboard.getStationLink();
        // An unlinked clipboard still yields a snapshot, with every count 0, no train, an empty
        // name and the manifest type, so targets get zeros rather than nothing.
        if (!link.isLinked()) {
            return new CargoSnapshot(SOURCE_TYPE_MANIFEST, 0, false, "",
                    0, 0, 0, 0, 0, 0);
        }

        // Resolving the station needs the server, so a clipboard with no level or no server also
        // gets the zero snapshot.
        if (clipboard.getLevel() == null || clipboard.getLevel().getServer() == null) {
            return new CargoSnapshot(SOURCE_TYPE_MANIFEST, 0, false, "",
                    0, 0, 0, 0, 0, 0);
        }

        ServerLevel stationLevel = FreightManifestStationResolver.resolveStationLevel(
                clipboard.getLevel().getServer(), link);
        // Starting from an empty manifest keeps the line counts at 0 when the station level, the
        // station id or the saved manifest is missing.
        FreightManifest manifest = new FreightManifest();
        if (stationLevel != null && link.getStationId() != null) {
            var data = FreightManifestSavedData.get(stationLevel);
            manifest = data.getManifest(link.getStationId());
            if (manifest == null) manifest = new FreightManifest();
        }

        // The delivery board and cargo view are resolved from the server and link on their own,
        // whether or not a saved manifest was found.
        DeliveryOrderBoardView orders = FreightManifestStationResolver.captureDeliveryBoard(
                clipboard.getLevel().getServer(), link);
        FreightStationCargoView cargoView = FreightManifestStationResolver.captureCargoView(
                clipboard.getLevel().getServer(), link);

        int total = orders.getTotalOrders();
        int completed = orders.getCompletedOrders();
        // Uses the same rule as for dispatch boards: 0 when there are no orders, otherwise
        // completed times 100 divided by total.
        float completion = total > 0 ? (completed * 100f / total) : 0;
        int loadLines = countLines(manifest, ManifestOperation.LOAD);
        int unloadLines = countLines(manifest, ManifestOperation.UNLOAD);

        return new CargoSnapshot(SOURCE_TYPE_MANIFEST, completion,
                cargoView.isTrainPresent(), cargoView.getTrainName(),
                manifest.getLines().size(), total, completed,
                orders.getDismissedOrders(), loadLines, unloadLines);
    }

    /**
     * Push cargo metrics to the Stats Display Panel on channels 0-3.
     */
    private static void pushCargoMetricsToPanel(StatsDisplayPanelBE panel, BlockPos sourcePos,
                                                 String sourceType, CargoSnapshot snap) {
        // Completion percentage as FILL_LEVEL
        panel.onReceiveData(sourcePos, sourceType, 0, snap.completionPercent, MetricType.FILL_LEVEL,
                "Completion: " + String.format("%.0f%%", snap.completionPercent));
        // Train presence
        panel.onReceiveData(sourcePos, sourceType, 1, snap.trainPresent ? 1f : 0f, MetricType.BOOLEAN_FLAG,
                "Train: " + (snap.trainPresent ? snap.trainName : "Absent"));
        // Total orders
        panel.onReceiveData(sourcePos, sourceType, 2, snap.totalOrders, MetricType.ITEM_COUNT,
                "Orders: " + snap.completedOrders + "/" + snap.totalOrders);
        // Manifest lines
        panel.onReceiveData(sourcePos, sourceType, 3, snap.manifestLines, MetricType.ITEM_COUNT,
                "Lines: " + snap.manifestLines + " (L:" + snap.loadLines + " U:" + snap.unloadLines + ")");
    }

    /**
     * Compares each line's operation to op by identity. An empty manifest gives 0.
     */
    private static int countLines(FreightManifest manifest, ManifestOperation op) {
        int count = 0;
        for (FreightManifestLine line : manifest.getLines()) {
            if (line.getOperation() == op) count++;
        }
        return count;
    }

    // ── Snapshot data class ─────────────────────────────────────────

    private static class CargoSnapshot {
        /**
         * All fields are final and set once in the constructor, so a snapshot is a fixed copy of
         * the counts at capture time.
         */
        final String sourceType;
        final float completionPercent;
        final boolean trainPresent;
        final String trainName;
        final int manifestLines;
        final int totalOrders;
        final int completedOrders;
        final int dismissedOrders;
        final int loadLines;
        final int unloadLines;

        CargoSnapshot(String sourceType, float completionPercent,
                      boolean trainPresent, String trainName,
                      int manifestLines, int totalOrders,
                      int completedOrders, int dismissedOrders,
                      int loadLines, int unloadLines) {
            this.sourceType = sourceType;
            this.completionPercent = completionPercent;
            this.trainPresent = trainPresent;
            // A null train name is stored as "", so the panel's "Train: " label never reads
            // "null".
            this.trainName = trainName != null ? trainName : "";
            this.manifestLines = manifestLines;
            this.totalOrders = totalOrders;
            this.completedOrders = completedOrders;
            this.dismissedOrders = dismissedOrders;
            this.loadLines = loadLines;
            this.unloadLines = unloadLines;
        }
    }
}
