/*
 * Turns a board's width and height in blocks into a capacity for each display region. BoardTier
 * picks the size class from the area, and compute then scales the row, history, roster and cargo
 * counts by how far the area exceeds that tier's minimum. The has*Region queries combine the
 * tier's own flags with those capacities, so a region shows only when both allow it.
 */
package com.alsator.dispatch;

public class BoardLayoutSpec {

    private final int width;
    private final int height;
    private final BoardTier tier;
    private final int dispatchRowCapacity;
    private final int historyEntryCapacity;
    private final int rosterCapacity;
    private final int cargoSummarySlots;

    private BoardLayoutSpec(int width, int height, BoardTier tier,
            int dispatchRowCapacity, int historyEntryCapacity,
            int rosterCapacity, int cargoSummarySlots) {
        this.width = width;
        this.height = height;
        this.tier = tier;
        this.dispatchRowCapacity = dispatchRowCapacity;
        this.historyEntryCapacity = historyEntryCapacity;
        this.rosterCapacity = rosterCapacity;
        this.cargoSummarySlots = cargoSummarySlots;
    }

    public static BoardLayoutSpec compute(int widthBlocks, int heightBlocks) {
        // Sizes below 1 are treated as 1, so a 0x0 request yields a MINI layout with 4 rows.
        int w = Math.max(1, widthBlocks);
        int h = Math.max(1, heightBlocks);
        BoardTier tier = BoardTier.fromSize(w, h);
        int area = w * h;

        int rows;
        int history;
        int roster;
        int cargo;

        switch (tier) {
            case MINI -> {
                rows = 4;
                history = 0;
                roster = 0;
                cargo = 0;
            }
            case COMPACT -> {
                // COMPACT covers areas 2 and 3, so area 3 gives 7 rows.
                rows = 6 + Math.max(0, area - 2);
                history = 0;
                roster = 0;
                cargo = 2;
            }
            case STANDARD -> {
                rows = 10 + Math.max(0, area - 4) * 2;
                // The minimum never drops below its first argument, so STANDARD always gets 3
                // history entries and 4 cargo slots. Only its rows scale, at 10 plus 2 per block
                // over 4: a 2x3 board gets 14 rows.
                history = Math.min(3, 3 + Math.max(0, area - 4));
                roster = 0;
                cargo = Math.min(4, 4 + Math.max(0, area - 4));
            }
            case RICH -> {
                // A 3x3 board gets 16 rows, 6 history entries, 3 roster slots and 8 cargo slots.
                // Each block beyond 9 adds 2 rows and 1 history entry, while roster and cargo stay
                // at 3 and 8.
                rows = 16 + Math.max(0, area - 9) * 2;
                history = 6 + Math.max(0, area - 9);
                roster = Math.min(3, 3);
                cargo = Math.min(8, 8 + Math.max(0, area - 9));
            }
            default -> {
                // Only FULL reaches this branch. A 4x5 board has 4 extra blocks and gets 32 rows,
                // 14 history entries, 10 roster slots and 16 cargo slots.
                int extra = Math.max(0, area - 16);
                rows = 24 + extra * 2;
                history = 10 + extra;
                roster = 6 + extra;
                cargo = 12 + extra;
            }
        }

        return new BoardLayoutSpec(w, h, tier, rows, history, roster, cargo);
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public BoardTier getTier() { return tier; }

    public int getDispatchRowCapacity() { return dispatchRowCapacity; }

    public int getHistoryEntryCapacity() { return historyEntryCapacity; }

    public int getRosterCapacity() { return rosterCapacity; }

    public int getCargoSummarySlots() { return cargoSummarySlots; }

    /**
     * Always true, because every tier draws a header.
     */
    public boolean hasHeaderRegion() { return true; }

    public boolean hasRowRegion() { return tier.showsDispatchRows(); }

    public boolean hasCargoRegion() {
        return tier.showsCargoSummary() && cargoSummarySlots > 0;
    }

    public boolean hasHistoryRegion() {
        return tier.showsHistory() && historyEntryCapacity > 0;
    }

    public boolean hasRosterRegion() {
        return tier.showsTrainRoster() && rosterCapacity > 0;
    }

    public boolean hasExceptionStrip() { return tier.showsExceptionStrip(); }

    @Override
    public String toString() {
        return "BoardLayoutSpec[" + width + "x" + height + " " + tier
                + " rows=" + dispatchRowCapacity
                + " history=" + historyEntryCapacity
                + " roster=" + rosterCapacity
                + " cargo=" + cargoSummarySlots + "]";
    }
}
