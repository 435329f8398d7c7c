package com.alsator.dispatch;

import com.alsator.train.manifest.DeliveryOrderLineView;
import com.alsator.train.manifest.DeliveryOrderResetMode;
import com.alsator.train.manifest.ManifestCargoKind;
import com.alsator.train.manifest.ManifestOperation;

import net.minecraft.world.item.ItemStack;

/**
 * Computed row model for the Dispatch display.
 * <p>
 * Wraps a persisted {@link DeliveryOrderLineView} with a display-time
 * {@link DispatchRowState} and a row index. It does not own any counting
 * logic; it only exposes the line data and a few derived values for rendering.
 */
public class DispatchRowEntry {
    private final DeliveryOrderLineView lineView;
    private final DispatchRowState state;
    private final int rowIndex;

    /**
     * The state is supplied by the caller, typically from DispatchRowState.derive, and is not
     * recomputed when the line changes.
     */
    public DispatchRowEntry(DeliveryOrderLineView lineView, DispatchRowState state, int rowIndex) {
        this.lineView = lineView;
        this.state = state;
        this.rowIndex = rowIndex;
    }

    // ---------------------------------------------------------------
    //  Accessors
    // ---------------------------------------------------------------

    public DeliveryOrderLineView getLineView() {
        return lineView;
    }

    public DispatchRowState getState() {
        return state;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getDisplayName() {
        return lineView.getDisplayName();
    }

    public ItemStack getDisplayStack() {
        return lineView.getDisplayStack();
    }

    public ManifestCargoKind getCargoKind() {
        return lineView.getCargoKind();
    }

    public ManifestOperation getOperation() {
        return lineView.getOperation();
    }

    public int getTargetAmount() {
        return lineView.getTargetAmount();
    }

    public int getDeliveredAmount() {
        return lineView.getDeliveredAmount();
    }

    public int getFreightAmount() {
        return lineView.getFreightAmount();
    }

    public DeliveryOrderResetMode getResetMode() {
        return lineView.getResetMode();
    }

    public int getResetIntervalValue() {
        return lineView.getResetIntervalValue();
    }

    // ---------------------------------------------------------------
    //  Derived progress helpers
    // ---------------------------------------------------------------

    /**
     * Progress as a 0..1 fraction. Returns 0 when target is 0 or less.
     */
    public float getProgress() {
        // A zero or negative target would divide by zero or invert the bar, so it reads as no
        // progress.
        if (lineView.getTargetAmount() <= 0) return 0f;
        // Over-delivery is clamped, e.g. 150 of 100 gives 1.0 rather than 1.5.
        return Math.min(1f, (float) lineView.getDeliveredAmount() / lineView.getTargetAmount());
    }

    /**
     * Compact progress string: delivered/target followed by the operation name.
     */
    public String getCompactLabel() {
        // Without a positive target there is no meaningful count, so only the operation name is
        // shown.
        if (lineView.getTargetAmount() <= 0) {
            return lineView.getOperation().getDisplayName();
        }
        // For example 3 delivered of 10 reads "3/10" followed by the operation name; the delivered
        // count is not clamped here.
        return lineView.getDeliveredAmount() + "/" + lineView.getTargetAmount()
                + " " + lineView.getOperation().getDisplayName();
    }

    /**
     * The display-time reset mode badge text.
     */
    public String getResetBadge() {
        // The interval value is passed through so the reset mode decides how to render it.
        return lineView.getResetMode().getBadgeLabel(lineView.getResetIntervalValue());
    }

    /**
     * RGB colour for the state badge.
     */
    public int getStateColor() {
        // The colour comes from the state fixed at construction, not re-derived from the line.
        return state.getColor();
    }
}
