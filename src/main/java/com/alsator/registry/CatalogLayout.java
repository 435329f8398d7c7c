/*
 * Turns per-section card row counts into one row list where each non-empty section has a banner
 * row and then its card rows, and converts between a scroll fraction from 0 to 1 and the first
 * visible row. The constructor fixes every banner position once. The lookups scan that array, and
 * jumpTarget, notchY and runningHead build on them and on the scroll conversions; nothing changes
 * after construction.
 */
package com.alsator.registry;

/**
 * The row geometry of the catalogue.
 *
 * <p>One row list runs down the whole page. A section's banner and its
 * cards are consecutive rows; empty sections take no rows at all.
 */
public final class CatalogLayout {

    /** Rows of card grid visible at once. */
    public static final int VISIBLE_ROWS = 5;

    /** The scroll bar's travel, in pixels of its own track. */
    public static final int SCROLL_TRAVEL = 95;

    /** Offset added to a notch's position along the track. */
    public static final int SCROLLER_MIDDLE = 7;

    public static final int TITLE_X = 8;

    public static final int RUNNING_HEAD_RIGHT = 187;

    public static final int RUNNING_HEAD_GAP = 8;

    public static final int LABEL_X = 3;
    public static final int LABEL_PAD = 9;

    public static final int LABEL_MAX_TEXT = 96;

    public static final int LABEL_CALM_EDGE = 66;

    private final int[] bannerRows;
    private final int[] sectionRows;
    private final int totalRows;

    public CatalogLayout(int[] itemRowsPerSection) {
        // Cloned so later writes to the caller's array cannot change what itemRows reports.
        this.sectionRows = itemRowsPerSection.clone();
        this.bannerRows = new int[itemRowsPerSection.length];
        int row = 0;
        for (int i = 0; i < itemRowsPerSection.length; i++) {
            // A count of zero or less gets banner -1 and uses no rows: counts {2, 0, 3} give
            // banners 0, -1, 3 and totalRows 7.
            if (itemRowsPerSection[i] <= 0) {
                this.bannerRows[i] = -1;
            } else {
                this.bannerRows[i] = row;
                row += 1 + itemRowsPerSection[i];
            }
        }
        this.totalRows = row;
    }

    public int sectionCount() {
        return bannerRows.length;
    }

    public int totalRows() {
        return totalRows;
    }

    public int bannerRow(int section) {
        return bannerRows[section];
    }

    public int itemRows(int section) {
        return Math.max(0, sectionRows[section]);
    }

    /** The section whose banner sits on this row, or {@code -1}. */
    public int bannerAt(int row) {
        for (int i = 0; i < bannerRows.length; i++) {
            if (bannerRows[i] == row) return i;
        }
        return -1;
    }

    /**
     * The section a row belongs to. Empty sections have no banner and no
     * rows, so they can never claim one.
     */
    public int sectionAt(int row) {
        int section = -1;
        for (int i = 0; i < bannerRows.length; i++) {
            // Banners rise with the section index, so the last one at or above the row wins. Rows
            // past the end still map to the last non-empty section; -1 comes only for a negative
            // row or when every section is empty.
            if (bannerRows[i] >= 0 && bannerRows[i] <= row) {
                section = i;
            }
        }
        return section;
    }

    /** Rows that do not fit into the view at once. */
    public int rowsBeyondView() {
        return totalRows - VISIBLE_ROWS;
    }

    public int firstRowFor(float scroll) {
        if (rowsBeyondView() <= 0) return 0;
        // Rounds to the nearest row and clamps only from below: with 12 rows, 7 lie beyond view,
        // so scroll 0.5 gives (int) (3.5 + 0.5) = 4.
        return Math.max((int) (scroll * rowsBeyondView() + 0.5), 0);
    }

    public float scrollFor(int firstRow) {
        if (rowsBeyondView() <= 0) return 0f;
        return Math.max(0f, Math.min(1f, (float) firstRow / rowsBeyondView()));
    }

    public int lastFirstRow() {
        return Math.max(0, rowsBeyondView());
    }

    /**
     * The first row a section's notch puts on screen: its banner row,
     * clamped to the last reachable first row, or {@code -1} for an empty
     * section.
     */
    public int jumpTarget(int section) {
        int row = bannerRows[section];
        // A banner in the final screenful cannot become the top row: with 7 rows beyond view, a
        // banner on row 9 jumps to row 7.
        return row < 0 ? -1 : Math.min(row, lastFirstRow());
    }

    /**
     * Where a notch sits. It marks where the view will land.
     */
    public int notchY(int section) {
        int first = jumpTarget(section);
        if (first < 0) return -1;
        // Puts notches between 7 and 102: first row 0 gives 7, and the last reachable first row
        // gives scroll 1, so 7 + 95.
        return SCROLLER_MIDDLE + (int) (SCROLL_TRAVEL * scrollFor(first));
    }

    /**
     * The section to name in the title's lane, once the view has slid past
     * its banner.
     */
    public int runningHead(int firstRow) {
        int owner = sectionAt(firstRow);
        if (owner < 0) return -1;
        // A banner on the first row is itself still visible, so only a banner strictly above it
        // yields a running head.
        return bannerRows[owner] < firstRow ? owner : -1;
    }
}
