/*
 * Holds the tooltip for one cursor position. Renderers test their rects against the stored cursor
 * and offer lines through tip or set. Only the first non-empty offer is kept, and the caller then
 * reads has and lines to draw it.
 */
package com.alsator.client.statspower;

import com.alsator.gui.pdu.PduRect;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A one-tooltip-per-frame slot, so the first element at the cursor wins and
 * stacked rects can't queue two tips.
 *
 * <p>Every renderer calls {@link #tip} for whatever sits under the cursor. The
 * first call that lands captures the lines; every call after that is
 * ignored.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class PowerHover {

    private final int mx;
    private final int my;
    private final List<String> lines = new ArrayList<>();

    public PowerHover(int mx, int my) {
        this.mx = mx;
        this.my = my;
    }

    /** The cursor this tip belongs to. */
    public int mx() { return mx; }
    public int my() { return my; }

    public boolean over(PduRect r) {
        return r != null && r.contains(mx, my);
    }

    public boolean over(int x, int y, int w, int h) {
        // Bounds are half-open: a rect at x=10 with w=5 covers columns 10 to 14, so two rects that
        // touch never both claim the cursor.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** First caller this frame wins; the rest are no-ops. */
    public void set(String... ls) {
        // The guard checks the list rather than a flag, so a call whose lines were all null leaves
        // the slot open for the next caller.
        if (!lines.isEmpty()) return;
        for (String s : ls) if (s != null) lines.add(s);
    }

    /** Convenience: set only if {@code r} is under the cursor, in one test. */
    public boolean tip(PduRect r, String... ls) {
        if (!over(r)) return false;
        set(ls);
        return true;
    }

    public boolean tip(int x, int y, int w, int h, String... ls) {
        if (!over(x, y, w, h)) return false;
        set(ls);
        return true;
    }

    public boolean has() { return !lines.isEmpty(); }
    /**
     * Returns the live list, not a copy.
     */
    public List<String> lines() { return lines; }
}
