/*
 * Classifies boards by block area into five size tiers and reports which display regions each tier
 * supports. fromSize picks the tier, and BoardLayoutSpec reads the flags.
 */
package com.alsator.dispatch;

public enum BoardTier {

    MINI(1, 4, true, false, false),
    COMPACT(2, 6, true, true, false),
    STANDARD(4, 10, true, true, true),
    RICH(9, 16, true, true, true),
    FULL(16, 24, true, true, true);

    private final int minimumArea;
    private final int baseRowCapacity;
    private final boolean showsDispatchRows;
    private final boolean showsCargoSummary;
    private final boolean showsHistory;

    BoardTier(int minimumArea, int baseRowCapacity, boolean showsDispatchRows,
            boolean showsCargoSummary, boolean showsHistory) {
        this.minimumArea = minimumArea;
        // BoardLayoutSpec.compute does not read this value; its per-tier row bases repeat the same
        // numbers.
        this.baseRowCapacity = baseRowCapacity;
        this.showsDispatchRows = showsDispatchRows;
        this.showsCargoSummary = showsCargoSummary;
        this.showsHistory = showsHistory;
    }

    public static BoardTier fromSize(int widthBlocks, int heightBlocks) {
        int area = Math.max(1, widthBlocks) * Math.max(1, heightBlocks);
        // Checked from largest to smallest, so the thresholds match minimumArea: a 3x3 board (area
        // 9) is RICH, and a 2x2 board is STANDARD.
        if (area >= 16) return FULL;
        if (area >= 9) return RICH;
        if (area >= 4) return STANDARD;
        if (area >= 2) return COMPACT;
        return MINI;
    }

    public int getMinimumArea() { return minimumArea; }

    public int getBaseRowCapacity() { return baseRowCapacity; }

    public boolean showsDispatchRows() { return showsDispatchRows; }

    public boolean showsCargoSummary() { return showsCargoSummary; }

    public boolean showsHistory() { return showsHistory; }

    /**
     * Roster and visit timeline are limited to the two largest tiers. Row detail and the exception
     * strip start at COMPACT by ordinal, so they depend on the order of the constants.
     */
    public boolean showsTrainRoster() { return this == RICH || this == FULL; }

    public boolean showsVisitTimeline() { return this == RICH || this == FULL; }

    public boolean showsRowDetail() { return this.ordinal() >= COMPACT.ordinal(); }

    public boolean showsExceptionStrip() { return this.ordinal() >= COMPACT.ordinal(); }
}
