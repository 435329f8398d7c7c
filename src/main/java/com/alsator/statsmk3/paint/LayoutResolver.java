/*
 * Maps a layout's integer grid to panel pixels and back, and decides which measurement channel
 * each tile shows. The three geometry methods share one calculation. The cell size is the panel
 * extent minus the gaps between cells, divided by the cell count. The pitch is that cell size plus
 * one gap. Binding is a separate step: bind rebuilds the model's slot list from its layout and
 * channels, and primary then picks one of those slots. So bind must run after channels and layout
 * change and before primary is asked. All methods are static and keep no state between calls.
 */
package com.alsator.statsmk3.paint;

import com.alsator.statsmk3.layout.Mk3Layout;
import com.alsator.statsmk3.layout.Tile;
import com.alsator.statsmk3.ui.Rect;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Turns a bound {@link Mk3Layout} plus a measurement CHANNEL LIST into the things the painter needs
 * each frame: the on-screen pixel rect for a tile, a reverse hit-test for cursor interaction, and the
 * rule for which channel rides which tile.
 *
 * <p>GEOMETRY. A tile's rect is its integer grid cell times the cell pitch, which is derived from the
 * panel size, the grid and the gap.
 *
 * <p>BINDING RULES:
 *
 * <ul>
 *   <li>A tile that carries a {@code channelId} shows THAT channel.
 *   <li>An unbound tile gets a channel by cycling the channel list in tile order, skipping channels a
 *       bound tile already shows. When every channel is taken the channels repeat.
 *   <li>A bound tile whose channel is missing is marked as lost signal; with no channels at all,
 *       unbound tiles stay empty.
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public final class LayoutResolver {
    private LayoutResolver() {}

    // ---- geometry ----

    /**
     * The absolute pixel rect of a tile inside {@code panelRect} for the layout's {@code cols x rows}
     * grid at {@code gap}: the tile's grid cell times the cell pitch, spanning its width and height in
     * cells. Returns {@link Rect#EMPTY} for degenerate input.
     */
    public static Rect rectOf(Tile tile, Mk3Layout layout, Rect panelRect, float gap) {
        if (tile == null || layout == null || panelRect.isEmpty()) return Rect.EMPTY;
        // Forcing at least one column and row keeps the divisions below from ever dividing by
        // zero, even for a layout that reports 0.
        int cols = Math.max(1, layout.cols()), rows = Math.max(1, layout.rows());
        // Example: a panel 100 wide with 4 columns and gap 4 gives cw = (100 - 12) / 4 = 22 and a
        // pitch of 26. A tile at gx = 2 then starts 52 px in. With gw = 2 it is 22 * 2 + 4 = 48
        // wide.
        float cw = (panelRect.w - gap * (cols - 1)) / cols;
        float ch = (panelRect.h - gap * (rows - 1)) / rows;
        // When the gaps use up the whole panel, no cell can be drawn, so the result is empty
        // rather than a negative-size rect.
        if (cw <= 0 || ch <= 0) return Rect.EMPTY;
        // A multi-cell tile's size includes the gaps between its own cells, but not the gap after
        // its last cell.
        return new Rect(
                panelRect.x + tile.gx * (cw + gap),
                panelRect.y + tile.gy * (ch + gap),
                tile.gw * cw + (tile.gw - 1) * gap,
                tile.gh * ch + (tile.gh - 1) * gap);
    }

    /**
     * The grid cell {@code [col, row]} under pixel ({@code px},{@code py}), or {@code null} off the
     * panel or outside the grid. The reverse of {@link #rectOf}, for hit-testing.
     */
    public static int[] cellAt(Mk3Layout layout, Rect panelRect, float gap, double px, double py) {
        if (layout == null || panelRect.isEmpty() || !panelRect.contains(px, py)) return null;
        int cols = Math.max(1, layout.cols()), rows = Math.max(1, layout.rows());
        float cw = (panelRect.w - gap * (cols - 1)) / cols;
        float ch = (panelRect.h - gap * (rows - 1)) / rows;
        if (cw <= 0 || ch <= 0) return null;
        // Flooring by the pitch assigns a pixel in the gap to the cell before it. With cw 22 and
        // gap 4, an offset of 24 gives 24 / 26 = 0.92, which is column 0.
        int c = (int) Math.floor((px - panelRect.x) / (cw + gap));
        int r = (int) Math.floor((py - panelRect.y) / (ch + gap));
        // Indices outside the grid give null, just as pixels off the panel do, so callers only
        // need one null check.
        return (c < 0 || r < 0 || c >= cols || r >= rows) ? null : new int[] {c, r};
    }

    /**
     * The nearest grid cell to ({@code px},{@code py}), rounded to the cell pitch and clamped to the
     * grid, so it always yields a cell; {@code [0, 0]} when the cells have no size.
     */
    public static int[] nearestCell(Mk3Layout layout, Rect panelRect, float gap, double px, double py) {
        int cols = Math.max(1, layout.cols()), rows = Math.max(1, layout.rows());
        float cw = (panelRect.w - gap * (cols - 1)) / cols;
        float ch = (panelRect.h - gap * (rows - 1)) / rows;
        if (cw <= 0 || ch <= 0) return new int[] {0, 0};
        // Rounding instead of flooring snaps to the nearest cell origin. With pitch 26, an offset
        // of 14 gives 0.54, which rounds to column 1.
        int c = (int) Math.round((px - panelRect.x) / (cw + gap));
        int r = (int) Math.round((py - panelRect.y) / (ch + gap));
        // Clamping keeps the answer inside the grid even for a pointer far off the panel, so this
        // method never returns null.
        return new int[] {clamp(c, 0, cols - 1), clamp(r, 0, rows - 1)};
    }

    // ---- channel binding ----

    /**
     * Bind channels to tiles and write that onto {@code model.slots}. A bound tile shows its own channel
     * when it is in the channel list, else it is marked as lost signal; an unbound tile takes the next
     * channel in cycle order (skipping any a bound tile already shows, so a free reading is not shown
     * twice while one exists).
     */
    public static void bind(PanelModel model) {
        // The list is cleared first, so after any call the slots reflect only this binding. A null
        // or empty layout leaves no slots at all.
        model.slots.clear();
        Mk3Layout layout = model.layout;
        if (layout == null || layout.isEmpty()) return;
        List<ChannelView> channels = model.channels;

        // Channels already claimed by a bound tile, so cycle-fill skips them.
        Set<String> taken = new HashSet<>();
        // All bound ids are collected before any filling. That way an unbound tile that comes
        // earlier in tile order still skips a channel claimed by a bound tile later in the order.
        for (Tile t : layout.tiles()) {
            if (t.isBound()) taken.add(t.channelId);
        }

        // The cursor carries over from one unbound tile to the next, so consecutive free tiles
        // walk through the channel list instead of all taking the first channel.
        int cursor = 0; // position in the channel list for cycle-fill
        for (Tile t : layout.tiles()) {
            if (t.isBound()) {
                // Show THIS channel, or signal lost if it is gone.
                ChannelView bound = findChannel(channels, t.channelId);
                // A bound tile never falls back to another channel; when its id is absent it keeps
                // a null channel and is flagged as lost.
                model.slots.add(new PanelModel.Slot(t, bound, bound == null));
                continue;
            }
            // Unbound: take the next FREE channel in cycle order. With no channels, the tile stays empty.
            ChannelView pick = null;
            if (!channels.isEmpty()) {
                for (int i = 0; i < channels.size(); i++) {
                    // Example with channels A, B, C where B is taken and the cursor is 0. The
                    // first unbound tile takes A, and the cursor moves to 1. The next tile skips
                    // B, takes C, and the cursor wraps to 0. The third tile takes A again.
                    ChannelView c = channels.get((cursor + i) % channels.size());
                    if (!taken.contains(c.id)) { pick = c; cursor = (cursor + i + 1) % channels.size(); break; }
                }
                // This is reached only when every channel is claimed by a bound tile. The fallback
                // then reuses channels in plain list order, and the modulo keeps the growing
                // cursor in range.
                if (pick == null) { pick = channels.get(cursor % channels.size()); cursor++; } // all taken: reuse
            }
            // Unbound slots are never marked lost. Their channel is null only when the channel
            // list is empty.
            model.slots.add(new PanelModel.Slot(t, pick, false));
        }
    }

    private static ChannelView findChannel(List<ChannelView> channels, String id) {
        // On duplicate ids, the first matching channel wins.
        for (ChannelView c : channels) if (c.id.equals(id)) return c;
        return null;
    }

    /**
     * The slot a LOD collapse shows alone: the one with the most cells that carries a channel. Ties go
     * to the earlier slot. Falls back to the first slot when none carries a channel; {@code null} when
     * there are no slots.
     */
    public static PanelModel.Slot primary(PanelModel model) {
        PanelModel.Slot best = null;
        // Starting at -1 lets the first slot with a channel win even if its tile reports 0 cells.
        int bestCells = -1;
        for (PanelModel.Slot s : model.slots) {
            if (s.channel == null) continue;
            int cells = s.tile.cells();
            // The strict comparison keeps the earlier slot on a tie.
            if (cells > bestCells) { bestCells = cells; best = s; }
        }
        return best != null ? best : (model.slots.isEmpty() ? null : model.slots.get(0));
    }

    private static int clamp(int v, int lo, int hi) { return v < lo ? lo : Math.min(v, hi); }
}
