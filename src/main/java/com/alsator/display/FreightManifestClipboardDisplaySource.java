/*
 * Shows a freight manifest clipboard's linked station on a Display Link. Each call resolves the
 * station's level and loads the manifest from that level's saved data. It also captures cargo and
 * delivery views from the server instead of reading stored block-entity state. The output is a
 * station header followed by status, counts and train rows as the row budget allows. The status
 * row picks the first matching case among an unresolved station level, an empty manifest, a failed
 * validation and order progress.
 */
package com.alsator.display;

import com.alsator.blockentity.FreightManifestClipboardBE;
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
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;

public class FreightManifestClipboardDisplaySource extends DisplaySource implements CargoLinkSource {
    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        if (!(context.getSourceBlockEntity() instanceof FreightManifestClipboardBE be)) {
            return EMPTY;
        }

        FreightStationLink link = be.getStationLink();
        if (!link.isLinked()) {
            // An unlinked clipboard yields exactly one row, whatever the target's row count.
            return List.of(Component.translatable("create_stats.freight_manifest.display.unlinked"));
        }

        List<MutableComponent> rows = new ArrayList<>();
        int lines = Math.max(1, stats.maxRows());
        // A blank station name is replaced with a generic linked-station label.
        MutableComponent station = link.getStationName().isBlank()
            ? Component.translatable("create_stats.freight_manifest.display.linked_station")
            : Component.literal(link.getStationName());
        rows.add(Component.translatable("create_stats.freight_manifest.display.line", station));

        // Without a level or server, only the header and, if room allows, a waiting row are shown.
        if (be.getLevel() == null || be.getLevel().getServer() == null) {
            if (lines >= 2) {
                rows.add(Component.translatable("create_stats.freight_manifest.display.waiting"));
            }
            return rows;
        }

        ServerLevel stationLevel = FreightManifestStationResolver.resolveStationLevel(be.getLevel().getServer(), link);
        // Starts as an empty manifest so later code never sees null. It is replaced only when the
        // level resolves, the station id is set and saved data holds an entry.
        FreightManifest manifest = new FreightManifest();
        if (stationLevel != null && link.getStationId() != null) {
            FreightManifest loaded = FreightManifestSavedData.get(stationLevel).getManifest(link.getStationId());
            if (loaded != null) {
                manifest = loaded;
            }
        }
        // Both views are captured even when stationLevel is null. In that case the cargo view's
        // status message becomes the status row.
        FreightStationCargoView cargoView = FreightManifestStationResolver.captureCargoView(be.getLevel().getServer(), link);
        DeliveryOrderBoardView deliveryBoard = FreightManifestStationResolver.captureDeliveryBoard(be.getLevel().getServer(), link);
        // Validation runs even for an empty manifest, but its result is only shown when the
        // manifest has lines.
        FreightManifestValidationResult validation = FreightManifestLogic.validate(manifest.getLines());

        MutableComponent status;
        // Because the level check comes first, an unresolved station shows cargo status rather
        // than "no lines".
        if (stationLevel == null) {
            status = Component.translatable("create_stats.freight_manifest.display.status.cargo", cargoView.getStatusMessage());
        } else if (manifest.isEmpty()) {
            status = Component.translatable("create_stats.freight_manifest.display.status.no_lines");
        } else if (!validation.isValid()) {
            status = Component.translatable("create_stats.freight_manifest.display.status.invalid", validation.getMessage());
        } else {
            // Completion requires at least one order, so 0 of 0 shows the incomplete key and 2 of
            // 2 shows the complete key.
            boolean complete = deliveryBoard.getTotalOrders() > 0 && deliveryBoard.getCompletedOrders() >= deliveryBoard.getTotalOrders();
            String summaryKey = complete
                ? "create_stats.freight_manifest.display.status.complete"
                : "create_stats.freight_manifest.display.status.incomplete";
            status = Component.translatable(summaryKey, deliveryBoard.getSummaryStatus());
        }

        if (lines >= 2) {
            rows.add(status);
        }
        if (lines >= 3) {
            rows.add(Component.translatable("create_stats.freight_manifest.display.counts",
                manifest.getLines().size(),
                countLines(manifest, ManifestOperation.LOAD),
                countLines(manifest, ManifestOperation.UNLOAD)));
        }
        if (lines >= 4) {
            // Train presence and name come from the delivery board, but the fallback text comes
            // from the cargo view.
            String trainText = deliveryBoard.isTrainPresent() ? deliveryBoard.getTrainName() : cargoView.getStatusMessage();
            rows.add(Component.translatable("create_stats.freight_manifest.display.train", trainText));
        }
        return rows;
    }

    @Override
    protected String getTranslationKey() {
        return "cargo_link";
    }

    @Override
    public int getPassiveRefreshTicks() {
        return 20;
    }

    /**
     * Counts manifest lines whose operation matches; an empty manifest gives 0.
     */
    private static int countLines(FreightManifest manifest, ManifestOperation operation) {
        int count = 0;
        for (FreightManifestLine line : manifest.getLines()) {
            if (line.getOperation() == operation) {
                count++;
            }
        }
        return count;
    }
}
