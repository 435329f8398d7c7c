/*
 * Computes x positions and widths for the load table from a left edge and a total width, and maps
 * a mouse x back to a sortable column. of() subtracts the padding, the fixed columns and the gaps.
 * The remainder, the flex, is split between state (about 40%) and name. When the name column would
 * fall below NAME_MIN, of() drops the leg column, then shrinks tier and draw to their minimums,
 * then cuts them toward zero. The record is immutable, and columnAt and boundsOf only read its
 * fields.
 */
package com.alsator.gui.pdu;

/**
 * Column geometry of the load table.
 *
 * <pre>
 *   [pip] Name  [Tier] [Draw] [State] [Leg] [Lock]
 *    10   flex    52     74    flex     30    12
 * </pre>
 *
 * <p>The name and state columns share the flexible width; the others are fixed
 * and shed in order when the table gets narrow.
 */
public record PduLoadColumns(
        int pipX, int nameX, int nameW,
        int tierX, int tierW,
        int drawX, int drawW,
        int stateX, int stateW,
        int legX, int legW,
        int lockX, int lockW) {

    /** The row's status pip. */
    public static final int PIP_W = 10;
    /**
     * Tier and draw start at their _W widths. They drop to their _MIN widths only in the second
     * shedding step of of().
     */
    public static final int TIER_W = 52;
    public static final int TIER_MIN = 40;
    public static final int DRAW_W = 74;
    public static final int DRAW_MIN = 52;
    public static final int LOCK_W = 12;
    public static final int LEG_W = 30;
    /** Smallest width the state column gets. */
    public static final int STATE_FLAG_W = 26;
    /** Largest width the state column gets. */
    public static final int STATE_FULL_W = 64;
    /** Below this the state column shows no words. */
    public static final int STATE_LABEL_MIN = 60;
    /** Narrowest name column before columns are shed. */
    public static final int NAME_MIN = 78;
    /** Left/right breathing room inside the panel border. */
    private static final int PAD = 4;
    /** Gap between columns. */
    private static final int GAP = 6;

    /**
     * Lays the table across {@code width} starting at {@code x}.
     *
     * <p>When the name column would get too narrow, the leg column is dropped
     * first, then tier and draw shrink to their minimums. If the fixed columns
     * still overflow, draw is cut first and then tier.
     */
    public static PduLoadColumns of(int x, int width) {
        // Tracing width 400: inner is 392, and flex is 392-10-52-74-12-30-30 = 184. State gets
        // round(73.6) = 74, capped to 64, so name gets 120. That is at least 78, so nothing is
        // shed.
        int inner = width - 2 * PAD;
        int tier = TIER_W;
        int draw = DRAW_W;
        int leg = LEG_W;
        int flex = flexFor(inner, tier, draw, leg);
        // Dropping the leg column also removes one gap, which gives 36 px back to the flex.
        if (splitName(flex) < NAME_MIN) {
            leg = 0;
            flex = flexFor(inner, tier, draw, leg);
        }
        if (splitName(flex) < NAME_MIN) {
            tier = TIER_MIN;
            draw = DRAW_MIN;
            flex = flexFor(inner, tier, draw, leg);
        }
        // Tracing width 100: even with the leg dropped and tier 40, draw 52, flex is -46. Draw
        // loses all 46 px and becomes 6, tier keeps 40, and flex is recomputed to 0.
        if (flex < 0) {
            int over = -flex;
            int cut = Math.min(over, draw);
            draw -= cut;
            tier -= Math.min(over - cut, tier);
            flex = flexFor(inner, tier, draw, leg);
        }
        flex = Math.max(0, flex);
        // splitState never returns less than 26, so it is capped by the flex itself. A flex of 20
        // gives state 20 and name 0, and a flex of 0 gives both 0.
        int stateW = Math.min(flex, splitState(flex));
        int nameW = flex - stateW;

        int cx = x + PAD;
        int pipX = cx;
        // Each compound assignment advances cx and records that column's start. Gaps follow name,
        // tier, draw and state, but not the pip.
        int nameX = cx += PIP_W;
        int tierX = cx += nameW + GAP;
        int drawX = cx += tier + GAP;
        int stateX = cx += draw + GAP;
        int legX = cx += stateW + GAP;
        // A hidden leg adds neither its width nor a gap, so the lock column then starts right
        // after the state column's gap.
        cx += leg + (leg > 0 ? GAP : 0);
        return new PduLoadColumns(pipX, nameX, nameW, tierX, tier, drawX, draw, stateX, stateW, legX, leg, cx, LOCK_W);
    }

    /** The width left for the name and state columns after the fixed columns and gaps. */
    private static int flexFor(int inner, int tier, int draw, int leg) {
        // There are 5 gaps with the leg column and 4 without, which matches the layout in of().
        return inner - PIP_W - tier - draw - LOCK_W - leg - GAP * (leg > 0 ? 5 : 4);
    }

    /** The name column's share of the flex. */
    private static int splitName(int flex) {
        return flex - splitState(flex);
    }

    /** The state column's share of the flex: 40%, bounded to
     *  {@link #STATE_FLAG_W}..{@link #STATE_FULL_W}. */
    private static int splitState(int flex) {
        // For example, flex 100 gives round(40.0) = 40, flex 50 gives 20, raised to 26, and flex
        // 200 gives 80, lowered to 64.
        return Math.max(STATE_FLAG_W, Math.min(STATE_FULL_W, Math.round(flex * 0.40f)));
    }

    /** Whether the leg column is shown. */
    public boolean legShown() {
        return legW > 0;
    }

    /** Whether the state words still have room. */
    public boolean stateWordsShown() {
        // With the 40% split, the state column reaches 60 only once the flex is at least 149,
        // because round(59.6) = 60.
        return stateW >= STATE_LABEL_MIN;
    }

    /** Right edge of the whole table. */
    public int right() {
        return lockX + lockW;
    }

    /** The sortable column under x {@code mx}, or null when there is none. */
    public PduTableModel.Sort columnAt(double mx) {
        // Columns are tested in left-to-right order with half-open ranges. A hit on the pip, a gap
        // or the lock column returns null.
        if (within(mx, nameX, nameW)) return PduTableModel.Sort.NAME;
        if (within(mx, tierX, tierW)) return PduTableModel.Sort.TIER;
        if (within(mx, drawX, drawW)) return PduTableModel.Sort.DRAW;
        if (within(mx, stateX, stateW)) return PduTableModel.Sort.STATUS;
        if (legShown() && within(mx, legX, legW)) return PduTableModel.Sort.LEG;
        return null;
    }

    /** A column's x0 and width, for laying out its header label. */
    public int[] boundsOf(PduTableModel.Sort sort) {
        // A fresh two-element array is returned on each call, so callers may change it.
        return switch (sort) {
            case NAME -> new int[]{nameX, nameW};
            case TIER -> new int[]{tierX, tierW};
            case DRAW -> new int[]{drawX, drawW};
            case STATUS -> new int[]{stateX, stateW};
            case LEG -> new int[]{legX, legW};
        };
    }

    /**
     * The end is excluded, so a zero-width column never matches.
     */
    private static boolean within(double mx, int start, int width) {
        return mx >= start && mx < start + width;
    }

}
