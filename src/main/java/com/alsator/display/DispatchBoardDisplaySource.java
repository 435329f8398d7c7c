/*
 * Builds Display Link text from a dispatch board's shared controller state, adding rows as the
 * target's row budget allows. provideText gets the controller entity and reads its manifest, cargo
 * view and delivery board. It always emits a station header, then adds a summary, counts, train
 * and load/unload rows, one for each extra row the target offers, up to five in total. countLines
 * tallies manifest lines by operation for the last row. The text is refreshed every 20 ticks.
 */
package com.alsator.display;

import com.alsator.blockentity.DispatchBoardBE;
import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.FreightManifest;
import com.alsator.train.manifest.FreightManifestLine;
import com.alsator.train.manifest.FreightStationCargoView;
import com.alsator.train.manifest.ManifestOperation;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class DispatchBoardDisplaySource extends DisplaySource implements CargoLinkSource {
    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        if (!(context.getSourceBlockEntity() instanceof DispatchBoardBE be)) {
            return EMPTY;
        }

        // All data comes from the entity returned by getControllerBE, not from the block the link
        // points at.
        DispatchBoardBE controllerBE = be.getControllerBE();
        FreightManifest manifest = controllerBE.getManifest();
        FreightStationCargoView cargoView = controllerBE.getCargoView();
        DeliveryOrderBoardView deliveryBoard = controllerBE.getDeliveryBoard();
        // Clamped to at least 1, so the header row always fits; a maxRows of 0 still yields one
        // row.
        int lines = Math.max(1, stats.maxRows());

        List<MutableComponent> rows = new ArrayList<>();
        // Falls back to the board's translated block name when the board is unlinked or the
        // station name is blank.
        MutableComponent station = controllerBE.isLinked() && !controllerBE.getStationLink().getStationName().isBlank()
                ? Component.literal(controllerBE.getStationLink().getStationName())
                : Component.translatable("block.create_stats.dispatch_board");
        rows.add(Component.translatable("create_stats.dispatch_board.display.line", station));

        if (lines >= 2) {
            // Completion needs at least one order. With 0 total orders, 0 >= 0 alone would read as
            // complete; here 0 of 0 shows the incomplete key, while 3 of 3 shows the complete key.
            boolean complete = deliveryBoard.getTotalOrders() > 0 && deliveryBoard.getCompletedOrders() >= deliveryBoard.getTotalOrders();
            String summaryKey = complete
                    ? "create_stats.dispatch_board.display.summary_complete"
                    : "create_stats.dispatch_board.display.summary_incomplete";
            rows.add(Component.translatable(summaryKey, deliveryBoard.getSummaryStatus()));
        }
        if (lines >= 3) {
            rows.add(Component.translatable("create_stats.dispatch_board.display.counts",
                    manifest.getLines().size(),
                    deliveryBoard.getCompletedOrders(),
                    deliveryBoard.getDismissedOrders()));
        }
        if (lines >= 4) {
            // With no train present, the cargo view's status message takes the train name's place.
            String trainText = cargoView.isTrainPresent() ? cargoView.getTrainName() : cargoView.getStatusMessage();
            rows.add(Component.translatable("create_stats.dispatch_board.display.train", trainText));
        }
        if (lines >= 5) {
            rows.add(Component.translatable("create_stats.dispatch_board.display.load_unload",
                    countLines(manifest, ManifestOperation.LOAD),
                    countLines(manifest, ManifestOperation.UNLOAD)));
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
     * Linear scan of every manifest line; an empty manifest gives 0.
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
