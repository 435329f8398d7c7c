package com.alsator.train.manifest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

/**
 * A compact read of one station's order board, packed into at most {@link #MAX_ROWS}
 * bytes: one byte per shown row holding direction, completion and progress bits.
 */
public final class FreightManifestPageSummary {
    /**
     * At most this many lines are packed into rows; any further lines only raise `lineCount`.
     */
    public static final int MAX_ROWS = 4;

    /**
     * Row byte layout: bit 7 marks a `LOAD` line, bit 6 marks a completed line, and bits 0–5 hold
     * progress from 0 to 63.
     */
    private static final int BIT_TO_TRAIN = 0x80;
    private static final int BIT_COMPLETE = 0x40;
    private static final int MASK_PROGRESS = 0x3F;

    /**
     * `BLANK` is the only state with `linked` false, and it is shared, with an empty row array.
     */
    public static final FreightManifestPageSummary BLANK =
            new FreightManifestPageSummary(false, false, false, 0, 0, 0, new byte[0]);

    private final boolean linked;
    private final boolean reachable;
    private final boolean trainPresent;
    private final int totalOrders;
    private final int completedOrders;
    private final int lineCount;
    private final byte[] rows;

    private FreightManifestPageSummary(boolean linked, boolean reachable, boolean trainPresent, int totalOrders,
                                       int completedOrders, int lineCount, byte[] rows) {
        this.linked = linked;
        this.reachable = reachable;
        this.trainPresent = trainPresent;
        this.totalOrders = totalOrders;
        this.completedOrders = completedOrders;
        this.lineCount = lineCount;
        this.rows = rows;
    }

    /** A linked page whose order board could not be read. */
    public static FreightManifestPageSummary unreachable() {
        return new FreightManifestPageSummary(true, false, false, 0, 0, 0, new byte[0]);
    }

    public static FreightManifestPageSummary from(DeliveryOrderBoardView view) {
        // A null view means the page is linked but its board could not be read, which is different
        // from `BLANK`.
        if (view == null) {
            return unreachable();
        }
        // The view's list is copied, so removing and sorting here never changes it.
        List<DeliveryOrderLineView> lines = new ArrayList<>(view.getLineViews());
        lines.removeIf(DeliveryOrderLineView::isDismissed);
        // Stable sort: open orders first, completed ones after
        lines.sort((left, right) -> Boolean.compare(left.isComplete(), right.isComplete()));
        // Only the first `MAX_ROWS` lines get rows, so with seven live lines rows 0–3 are kept and
        // `lineCount` stays 7.
        int rowCount = Math.min(MAX_ROWS, lines.size());
        byte[] rows = new byte[rowCount];
        for (int i = 0; i < rowCount; i++) {
            DeliveryOrderLineView line = lines.get(i);
            // Progress is scaled to 0..63 and rounded. For example, 10 delivered of a 40 target
            // gives 0.25 * 63 = 15.75, which rounds to 16. Over-delivery is capped at 63, and a
            // target of 0 or less gives 0.
            int value = Math.min(MASK_PROGRESS, Math.max(0, line.getTargetAmount() <= 0 ? 0
                    : Math.round(MASK_PROGRESS * Math.min(1f, (float) line.getDeliveredAmount() / line.getTargetAmount()))));
            if (line.getOperation() == ManifestOperation.LOAD) {
                value |= BIT_TO_TRAIN;
            }
            if (line.isComplete()) {
                value |= BIT_COMPLETE;
            }
            // With bit 7 set the byte is negative in Java, which is why every reader masks the
            // stored value before testing it.
            rows[i] = (byte) value;
        }
        // The totals are taken from the view as it is, while `lineCount` counts only lines that
        // were not dismissed.
        return new FreightManifestPageSummary(true, true, view.isTrainPresent(), view.getTotalOrders(),
                view.getCompletedOrders(), lines.size(), rows);
    }

    public boolean isLinked() {
        return linked;
    }

    public boolean isReachable() {
        return reachable;
    }

    public boolean isTrainPresent() {
        return trainPresent;
    }

    public int getRowCount() {
        return rows.length;
    }

    /** Whether the board holds more live lines than the rows kept. */
    public boolean hasOverflow() {
        return lineCount > rows.length;
    }

    public boolean isRowToTrain(int row) {
        // `row` must lie in `[0, getRowCount())`; an index outside that range throws
        // `ArrayIndexOutOfBoundsException`.
        return (rows[row] & BIT_TO_TRAIN) != 0;
    }

    public boolean isRowComplete(int row) {
        return (rows[row] & BIT_COMPLETE) != 0;
    }

    /** Delivered/target for the row's line, from 0 to 1. */
    public float getRowProgress(int row) {
        // The value is quantised: a stored 16 reads back as 16 / 63 ≈ 0.254, not exactly the
        // original 0.25.
        return (rows[row] & MASK_PROGRESS) / (float) MASK_PROGRESS;
    }

    /** Fraction of the board's orders that are completed. */
    public float getBoardProgress() {
        // No orders gives 0, and completed counts above the total are capped at 1.
        return totalOrders <= 0 ? 0f : Math.min(1f, completedOrders / (float) totalOrders);
    }

    /** All orders completed. */
    public boolean isStamped() {
        return totalOrders > 0 && completedOrders >= totalOrders;
    }

    /** The board has at least one order. */
    public boolean hasWork() {
        return totalOrders > 0;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Linked", linked);
        tag.putBoolean("Reachable", reachable);
        tag.putBoolean("Train", trainPresent);
        tag.putInt("Total", totalOrders);
        tag.putInt("Done", completedOrders);
        tag.putInt("Lines", lineCount);
        tag.putByteArray("Rows", rows);
        return tag;
    }

    public static FreightManifestPageSummary load(CompoundTag tag) {
        byte[] rows = tag.getByteArray("Rows");
        // Extra bytes are cut off, so getters never see more than `MAX_ROWS` rows. A missing
        // "Rows" key reads as an empty array.
        if (rows.length > MAX_ROWS) {
            rows = Arrays.copyOf(rows, MAX_ROWS);
        }
        return new FreightManifestPageSummary(tag.getBoolean("Linked"), tag.getBoolean("Reachable"),
                tag.getBoolean("Train"), tag.getInt("Total"), tag.getInt("Done"), tag.getInt("Lines"), rows);
    }

    public boolean matches(FreightManifestPageSummary other) {
        // Field-by-field comparison, with row contents compared by `Arrays.equals`; a null
        // argument never matches.
        return other != null && linked == other.linked && reachable == other.reachable
                && trainPresent == other.trainPresent && totalOrders == other.totalOrders
                && completedOrders == other.completedOrders && lineCount == other.lineCount
                && Arrays.equals(rows, other.rows);
    }
}
