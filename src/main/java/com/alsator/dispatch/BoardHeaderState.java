/*
 * Maps a station link and a delivery-order board view to one of the header states, each carrying a
 * display name and an indicator colour. derive checks the link, then train presence, then order
 * counts, and only then scans the open order lines, so an earlier check always wins over a later
 * one.
 */
package com.alsator.dispatch;

import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.DeliveryOrderLineView;
import com.alsator.train.manifest.FreightStationLink;
import com.alsator.train.manifest.ManifestOperation;

public enum BoardHeaderState {
    UNLINKED("Unlinked", 0x999999),
    IDLE("Idle", 0xAAAAAA),
    ARRIVING("Arriving", 0x55CCFF),
    PRESENT("Present", 0x55FF55),
    LOADING("Loading", 0xFFCC00),
    UNLOADING("Unloading", 0xFF9900),
    READY("Ready", 0x00FF88),
    WAITING_ON_CARGO("Waiting", 0xFFFF55),
    ERROR("Error", 0xFF5555);

    private final String displayName;
    private final int indicatorColor;

    BoardHeaderState(String displayName, int indicatorColor) {
        this.displayName = displayName;
        this.indicatorColor = indicatorColor;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getIndicatorColor() {
        return indicatorColor;
    }

    /**
     * Derives the board header state from the current view inputs.
     * Priority order:
     * 1. Unlinked -> UNLINKED
     * 2. No present train
     *    - arrivalTracking -> ARRIVING
     *    - else -> IDLE
     * 3. Completed >= required -> READY
     * 4. No open line with delivered > 0 while orders remain incomplete -> WAITING_ON_CARGO
     * 5. Open UNLOAD lines with delivered > 0 -> UNLOADING
     * 6. Open LOAD lines with delivered > 0 -> LOADING
     * 7. Otherwise -> PRESENT
     */
    public static BoardHeaderState derive(FreightStationLink link, DeliveryOrderBoardView view) {
        if (!link.isLinked()) {
            return UNLINKED;
        }

        if (!view.isTrainPresent()) {
            if (view.isArrivalTrackingActive()) {
                return ARRIVING;
            }
            return IDLE;
        }

        int required = view.getTotalOrders();
        int completed = view.getCompletedOrders();

        // required > 0 keeps a train with no orders from counting as READY. With zero orders the
        // line scan finds nothing to act on and the result falls through to PRESENT.
        if (required > 0 && completed >= required) {
            return READY;
        }

        boolean hasDeliveredLoad = false;
        boolean hasDeliveredUnload = false;
        // Starts true and is cleared by any open line with a delivered amount. A board whose
        // remaining lines are all complete or dismissed therefore also counts as awaiting cargo.
        boolean awaitingCargo = true;

        for (DeliveryOrderLineView line : view.getLineViews()) {
            if (line.isDismissed() || line.isComplete()) {
                continue;
            }
            if (line.getDeliveredAmount() > 0) {
                awaitingCargo = false;
                if (line.getOperation() == ManifestOperation.LOAD) {
                    hasDeliveredLoad = true;
                } else {
                    hasDeliveredUnload = true;
                }
            }
        }

        if (awaitingCargo && required > 0 && completed < required) {
            return WAITING_ON_CARGO;
        }
        // Unloading is checked before loading, so a board with delivered lines of both kinds shows
        // UNLOADING.
        if (hasDeliveredUnload) {
            return UNLOADING;
        }
        if (hasDeliveredLoad) {
            return LOADING;
        }
        return PRESENT;
    }
}
