/*
 * Maps one delivery-order line to a fixed display state, each with a short label and a packed RGB
 * colour for the row. derive checks setup, then name validity, then completion, then delivery
 * progress, in that order, so an earlier check always wins over a later one.
 */
package com.alsator.dispatch;

import com.alsator.train.manifest.DeliveryOrderLineView;
import com.alsator.train.manifest.DeliveryOrderResetMode;

/**
 * Visual state for one dispatch row, with its display label and colour.
 */
public enum DispatchRowState {
    NEEDS_SETUP("Setup", 0x888888),
    WAITING("Waiting", 0xAAAAAA),
    TRACKING("Tracking", 0x55CCFF),
    IN_PROGRESS("Active", 0xFFCC00),
    COMPLETE("Done", 0x00FF88),
    COMPLETE_HIDDEN("Hidden", 0x666666),
    WAITING_NEXT_CYCLE("Cycle", 0x9999FF),
    INVALID("Invalid", 0xFF5555);

    private final String label;
    private final int color;

    DispatchRowState(String label, int color) {
        this.label = label;
        this.color = color;
    }

    public String getLabel() { return label; }
    public int getColor() { return color; }

    /**
     * Resolves the state from the row model plus whether the row is being
     * tracked. A tracked row with nothing delivered yet is reported as
     * TRACKING.
     */
    public static DispatchRowState derive(DeliveryOrderLineView line, boolean tracked) {
        // A zero or negative target takes precedence over everything else, even a missing name or
        // a complete line.
        if (line.getTargetAmount() <= 0) return NEEDS_SETUP;

        if (line.getDisplayName() == null || line.getDisplayName().isEmpty()) {
            return INVALID;
        }

        boolean complete = line.isComplete();
        if (complete && line.isDismissed()) return COMPLETE_HIDDEN;
        if (complete) {
            // A complete line shows COMPLETE when its reset mode is ONCE or its reset countdown
            // has reached zero. Otherwise it is waiting for the next cycle; for example, 100 ticks
            // left gives Cycle.
            if (line.getResetMode() == DeliveryOrderResetMode.ONCE
                || line.getTicksUntilReset() <= 0) {
                return COMPLETE;
            }
            return WAITING_NEXT_CYCLE;
        }

        if (!tracked) {
            if (line.getResetMode() == DeliveryOrderResetMode.EVERY_ARRIVAL) {
                return WAITING;
            }
            return line.getDeliveredAmount() > 0 ? IN_PROGRESS : WAITING;
        }

        return line.getDeliveredAmount() > 0 ? IN_PROGRESS : TRACKING;
    }
}
