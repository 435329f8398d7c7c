/*
 * Draws the bridge console's board page: a square plot of the projected ship with damage laid over
 * it, a target block with the current target and latest salvo, a gun strip with per-gun mode
 * buttons, and a hit log. Drawing goes through the shared canvas c. Every placed label and leader
 * line records its rectangle in marks so later labels can avoid it. plotBoard sets clip only while
 * the plot is drawn and nulls it afterwards. Times in the report are compared with clock to fade
 * or expire entries, and detail and shape are each checked for null before use.
 */
package com.alsator.battle.console;

import com.alsator.battle.core.BattleReport;
import com.alsator.battle.core.PackedPos;
import com.alsator.battle.core.Projection;
import com.alsator.battle.core.SalvoResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * The bridge console: the plot board with its target block and gun strip, the
 * hit log, and the damage overlay on the projected ship.
 */
public final class BridgeConsole {

    /**
     * Supplies text widths and display names for the layout arithmetic below.
     */
    private final ConsoleHost host;
    /**
     * Report read by every drawing method; its timestamps share the clock's units.
     */
    private BattleReport r;
    /** The installed ship; may be null. */
    private @Nullable ShapeView shape;
    /** Damage detail; may be null. */
    private @Nullable DetailView detail;
    /**
     * Switched to GUNS by openPickerFromBoard.
     */
    private Page page;
    /**
     * Current tick, subtracted from report timestamps to get ages for freshness, expiry and
     * stamps.
     */
    private long clock;

    /**
     * Each page carries a short string key.
     */
    public enum Page {
        BOARD("board"), GUNS("guns"), SETUP("setup");
        final String key;
        Page(String k) { key = k; }
    }
    private ConsoleCanvas c;
    /**
     * Pointer position, tested by hoverCell against the plot grid.
     */
    private int mx, my;
    /** Rectangles already taken by drawn text and lines. */
    private final List<int[]> marks = new ArrayList<>();

    /** The gun picker is open. */
    private boolean pickerOpen;
    /** Rows the picker is scrolled past. */
    private int pickerScroll;

    /** Drawing bounds while the plot is drawn; null otherwise. */
    private int[] clip = null;

    /**
     * Places a gun's short state word beside it, trying candidates nearest first: all spots at
     * distance 6, then 12, then 22. With mirror the right and left columns swap, so a mirrored gun
     * tries the left side first. For example, x=100, w=20, d=6 gives rx=106 and lx=74. The first
     * spot that is inside clip, free of marks and, on the first pass, clear of damage is taken and
     * reserved.
     */
    private void gunWord(BattleReport.GunLine g, int x, int y, boolean mirror,
                          int ox, int oy, int cell, byte[] cells, int nx, int ny) {
        String s = tr("gun.brief." + g.gunState().key());
        int ink = lampInk(g.gunState().lamp());
        int w = gw(s, 1);
        // Each entry is {x, y, distance}; list order is the search order.
        java.util.List<int[]> orders = new java.util.ArrayList<>();
        // Eight candidate spots around the gun at three distances.
        for (int d : new int[]{6, 12, 22}) {
            int rx = mirror ? x - d - w : x + d;
            int lx = mirror ? x + d : x - d - w;
            orders.add(new int[]{rx, y - 4, d});
            orders.add(new int[]{x - w / 2, y + d, d});
            orders.add(new int[]{x - w / 2, y - d - 8, d});
            orders.add(new int[]{rx, y + d - 2, d});
            orders.add(new int[]{rx, y - d - 6, d});
            orders.add(new int[]{lx, y - 4, d});
            orders.add(new int[]{lx, y + d - 2, d});
            orders.add(new int[]{lx, y - d - 6, d});
        }
        // Two passes: first only spots clear of damage, then any free spot,
        // which then gets a backing fill.
        for (int pass = 0; pass < 2; pass++) {
        for (int[] o : orders) {
            int ox0 = o[0], oy0 = o[1];
            // The tested box pads the 8-pixel-high word by one pixel on every side, giving oy0-1
            // to oy0+9.
            if (!inClip(ox0 - 1, oy0 - 1, ox0 + w + 1, oy0 + 9)) continue;
            if (!free(ox0 - 1, oy0 - 1, ox0 + w + 1, oy0 + 9)) continue;
            boolean unbroken = clearOfDamage(cells, nx, ny, ox, oy, cell,
                ox0 - 1, oy0 - 1, ox0 + w + 1, oy0 + 9);
            // Spots over damage are tried only in the second pass.
            if (pass == 0 && !unbroken) continue;
            marks.add(new int[]{ox0 - 1, oy0 - 1, ox0 + w + 1, oy0 + 9});
            // Only the farthest ring, distance 22, gets a leader line.
            if (o[2] > 12) {
                // A leader line from the gun toward the word, stopping short of both.
                int px = clampInt(x, ox0, ox0 + w - 1);
                int py = clampInt(y, oy0, oy0 + 7);
                double len = Math.max(1, Math.hypot(px - x, py - y));
                int bx = x + (int)Math.round((px - x) / len * 4);
                int by = y + (int)Math.round((py - y) / len * 4);
                int ex = px - (int)Math.round((px - x) / len * 2);
                int ey = py - (int)Math.round((py - y) / len * 2);
                line(bx, by, ex, ey, ink);
                markLine(bx, by, ex, ey);
            }
            // The opaque backing is drawn only when the word sits over damaged cells.
            if (!unbroken) c.fill(ox0 - 1, oy0 - 1, ox0 + w + 1, oy0 + 9, 0xF0E4EAE9);
            grease(s, ox0, oy0, ink, 1);
            return;
        }
        }
        // No free spot: the word is not drawn.
    }

    /** Marks the points along a drawn line as taken. */
    private void markLine(int ax, int ay, int bx, int by) {
        // Samples the line about every two pixels along its longer axis, each sample reserving a
        // 3×3 box. From (0,0) to (10,4), step=5 gives (0,0),(2,0),(4,1),(6,2),(8,3),(10,4). The
        // max with 1 keeps a zero-length line from dividing by zero.
        int step = Math.max(1, Math.max(Math.abs(bx - ax), Math.abs(by - ay)) / 2);
        for (int i = 0; i <= step; i++) {
            int cx = ax + (bx - ax) * i / step, cy = ay + (by - ay) * i / step;
            marks.add(new int[]{cx - 1, cy - 1, cx + 2, cy + 2});
        }
    }

    /** True when no damaged cell lies under the rectangle. */
    private static boolean clearOfDamage(byte[] cells, int nx, int ny, int ox, int oy, int cell, int rx0, int ry0, int rx1, int ry1) {
        // Converts the pixel rectangle to an inclusive cell range, clamped to the grid. floorDiv
        // keeps rectangles left of the grid negative before clamping, and rx1-1 treats the right
        // edge as exclusive. With ox=10, cell=4, rx0=9, rx1=18, the range is columns 0 to 1.
        // Values 3 and above are the damage tags written by cells().
        int cx0 = Math.max(0, Math.floorDiv(rx0 - ox, cell));
        int cx1 = Math.min(nx - 1, Math.floorDiv(rx1 - 1 - ox, cell));
        int cy0 = Math.max(0, Math.floorDiv(ry0 - oy, cell));
        int cy1 = Math.min(ny - 1, Math.floorDiv(ry1 - 1 - oy, cell));
        for (int cy = cy0; cy <= cy1; cy++) for (int cx = cx0; cx <= cx1; cx++) {
            if (cells[cy * nx + cx] >= 3) return false;
        }
        return true;
    }

    /** The projection with lost and burning blocks composited over it. */
    private byte[] cells(byte[] planBase, int nx, int ny, boolean plan) {
        // Works on a copy so the base projection stays untouched.
        byte[] v = planBase.clone();
        DetailView d = detail;
        // Without detail or shape the plain projection copy is returned.
        if (d == null || shape == null) return v;
        long t = clock;
        for (int i = 0; i < d.lost().length; i++) {
            int[] xy = plan ? shape.planCell(d.lost()[i]) : shape.profileCell(d.lost()[i]);
            // Recent losses get their own shade.
            int tag = d.age(i, t) < 200 ? 4 : 3;
            Projection.put(v, nx, xy[0], xy[1], (byte)tag);
        }
        // Burning tags are written after losses, so a block that is both shows as burning, 5.
        for (int idx : d.burning()) {
            int[] xy = plan ? shape.planCell(idx) : shape.profileCell(idx);
            Projection.put(v, nx, xy[0], xy[1], (byte)5);
        }
        return v;
    }

    /** Tooltip for the lost blocks under the hovered cell, with their rooms. */
    private void hoverCell(int ax, int ay, int nx, int ny, int cell, int step, boolean plan) {
        // Leaves early when the pointer is outside the drawn grid, before any division.
        if (mx < ax || my < ay || mx >= ax + nx * cell || my >= ay + ny * cell) return;
        if (shape == null) return;
        int cx = (mx - ax) / cell, cy = (my - ay) / cell;
        DetailView d = detail;
        if (d == null) return;
        int hit = 0;
        java.util.List<String> places = new java.util.ArrayList<>();
        for (int i = 0; i < d.lost().length; i++) {
            int[] xy = plan ? shape.planCell(d.lost()[i]) : shape.profileCell(d.lost()[i]);
            // Projected coordinates are divided by step to find which drawn cell they fall in.
            if (xy[0] / step == cx && xy[1] / step == cy) {
                hit++;
                String p = placeOf(d.lost()[i]);
                // Each room name is listed once, however many lost blocks map to it.
                if (!p.isEmpty() && !places.contains(p)) places.add(p);
            }
        }
        if (hit == 0) return;
        java.util.List<String> tip = new java.util.ArrayList<>();
        tip.add(places.isEmpty() ? tr("hover.lost", hit)
            : tr("hover.lost_in", hit, String.join(", ", places)));
        // The tooltip covers exactly the hovered cell's rectangle.
        hit(ax + cx * cell, ay + cy * cell, cell, cell, null, tip);
    }

    /** The nearest room to a hull block; "" when there are none. */
    private String placeOf(int idx) {
        DetailView d = detail;
        if (d == null || d.places().isEmpty()) return "";
        // Picks the room whose anchor is nearest by Chebyshev distance; the strict comparison
        // keeps the first room on ties.
        DetailView.Place best = null;
        int bd = Integer.MAX_VALUE;
        for (var p : d.places()) {
            int dd = PackedPos.chebyshev(p.anchor(), idx);
            if (dd < bd) { bd = dd; best = p; }
        }
        return best == null ? "" : "R" + best.id() + " " + place(best.name());
    }

    /** The hit log; returns the y below the last line drawn. */
    private int hitsLog(int x, int y, int x1, int y1) {
        // Header label and underline take 14 px before the first entry.
        c.text(tr("hits.label").toUpperCase(Locale.ROOT), x, y, 0xFF2A4A78);
        c.fill(x - 1, y + 10, x1 + 1, y + 11, 0xFF2A4A78);
        y += 14;
        if (r.hits().isEmpty()) {
            c.text(fit(tr("hits.none"), x1 - x), x, y, 0xFF6F86A6);
            return y + 10;
        }
        for (BattleReport.HitLine h : r.hits()) {
            // Stops once the next 9-px line would pass y1, dropping the remaining hits.
            if (y + 9 > y1) break;
            long age = clock - h.at();
            // A hit is fresh for ages 0 to 599; a timestamp ahead of clock gives a negative age
            // and is not fresh.
            boolean fresh = age >= 0 && age < 600;
            int col = fresh ? 0xFFCE2E24 : 0xFF242424;
            String stamp = clockText(age);
            // Several blocks with no name read as a bare count, several with a name as a count of
            // that name, and a single hit as just the name.
            String what = h.count() > 1 && h.what().isEmpty() ? tr("hit.blocks", group(h.count()))
                : h.count() > 1 ? tr("hit.blocks_of", group(h.count()), host.name(h.what()))
                : host.name(h.what());
            int wStamp = gw(stamp, 1);
            grease(stamp, x, y, col, 1);
            // The name gets at most 42% of the row and is right-aligned. The room fills the gap
            // between the stamp plus 6 px and the name minus 8 px; at 200 px wide the name is fit
            // to 84 px.
            String what2 = fit(what, (x1 - x) * 42 / 100);
            c.text(what2, x1 - host.width(what2), y, 0xFF2A4A78);
            String blk = place(h.place());
            grease(fitG(blk.toUpperCase(Locale.ROOT), x1 - host.width(what2) - 8 - (x + wStamp + 6)),
                x + wStamp + 6, y, col, 1);
            hit(x, y - 1, x1 - x, 10, null, java.util.List.of(tr("hit.tip", stamp, blk, what)));
            y += 10;
        }
        return y;
    }

    /** The board: the plot, the target block, and the gun strip. */
    private void plotBoard(int px, int py, int px1, int py1) {
        // The layout is stacked top to bottom: title row, plot, 44-px target block, then gun
        // strip.
        paper(px, py, px1, py1, true);
        int cx = px + 6, cm = px1 - 6;
        String title = tr("plot.title");
        c.text(title, cx, py + 5, 0xFF2A4A78);
        String orient = tr(r.ground() ? "plot.north_up" : "plot.bow_up");
        // The orientation note is drawn only when it fits beside the title with 10 px to spare.
        if (host.width(title) + host.width(orient) + 10 <= cm - cx)
            c.text(orient, cm - host.width(orient), py + 5, 0xFF6F86A6);
        c.fill(cx - 1, py + 15, cm + 1, py + 16, 0xFF2A4A78);
        java.util.List<BattleReport.GunLine> gs = r.guns();
        // The gun strip shows at most six rows; the plot takes what is left.
        int rowH = 14;
        // The strip height is a 16-px header, 14 px per row and a 12-px summary. Three guns give
        // 70, nine are capped at six rows for 112, and no guns give 0.
        int strip = Math.min(6, Math.max(1, gs.size()));
        int stripH = gs.isEmpty() ? 0 : 16 + strip * rowH + 12;
        int targetH = 44;
        int plotY0 = py + 18;
        int plotY1 = py1 - 5 - stripH - targetH;
        // The plot is square, limited by both the free width and the free height.
        int side = Math.min(cm - cx, plotY1 - plotY0);
        clip = new int[]{cx - 2, plotY0, cm + 2, plotY1};
        // Below 90 px the plot is not drawn at all.
        if (side >= 90) plot((cx + cm - side) / 2, plotY0, side, false);
        clip = null;
        int targetY0 = plotY1 + 2;
        targetBlock(cx, targetY0, cm);
        if (!gs.isEmpty()) gunTags(cx, targetY0 + targetH, cm, py1 - 5, rowH);
        // Drawn last so it lies over everything on the board.
        acrylic(px, py, px1, py1);
    }

    /**
     * The target block: the target's name, range and bearing, the latest
     * salvo result or the closing rate, and the pick and clear buttons.
     */
    private void targetBlock(int x, int y0, int x1) {
        c.fill(x - 1, y0, x1 + 1, y0 + 1, 0xFF2A4A78);
        int y = y0 + 4;
        String label = tr("plot.target");
        c.text(label, x, y, 0xFF2A4A78);
        BattleReport.TargetLine t = r.target();
        // A salvo result is shown for 60 ticks after it arrives.
        boolean salvo = r.salvoAt() >= 0 && clock - r.salvoAt() < 60 && !r.salvo().isEmpty();
        int tx = x + host.width(label) + 6;
        // Handles three states: no target, a present target that has been lost, and a live target
        // shown in red with range and bearing.
        if (!t.present() || t.lostSince() >= 0) {
            if (t.present())
                grease(fitG(tr("guns.target_lost", targetName(t), age(clock - t.lostSince())).toUpperCase(Locale.ROOT),
                    x1 - tx), tx, y, 0xFF242424, 1);
            else
                c.text(fit(tr("plot.no_target"), x1 - tx), tx, y, 0xFF6F86A6);
        } else {
            grease(fitG(targetName(t).toUpperCase(Locale.ROOT) + "  " + meters(t.range())
                + "  " + bearingText(t.bearing()), x1 - tx), tx, y, 0xFFCE2E24, 1);
        }
        // Both buttons share the wider label's width plus 10 px. The second button is laid out
        // only when a target is present.
        int btnW = Math.max(host.width(tr("plot.pick")), host.width(tr("plot.clear"))) + 10;
        int btnX = x1 - (t.present() ? btnW * 2 + 3 : btnW), tagsAt = y0 + 15;
        int blockW = btnX - x - 6;
        if (salvo) {
            var shape = SalvoResult.decode(r.salvo());
            String text = shape.describe((k, a) -> tr(k, a));
            // At most two lines; the full text goes to the tooltip.
            java.util.List<String> lines = wrap(text, blockW);
            for (int i = 0; i < Math.min(2, lines.size()); i++)
                grease(fitG(lines.get(i), blockW), x, y0 + 16 + i * 10, 0xFF242424, 1);
            // The tooltip with the full description appears only when the text was cut to two
            // lines.
            if (lines.size() > 2)
                hit(x, y0 + 15, blockW, 20, null, java.util.List.of(text));
        } else if (t.present() && t.lostSince() < 0) {
            // The closing rate shows only for a live target when no salvo result is due.
            c.text(fit(closingText(t.closing()), blockW), x, y0 + 17, 0xFF2A4A78);
            if (!t.by().isEmpty())
                c.text(fit(tr("plot.set_by", t.by(), age(clock - t.at())), x1 - x), x, y0 + 28, 0xFF6F86A6);
        }
        tag(btnX, tagsAt, btnW, 12, tr("plot.pick"), 0xFFF4F4EE, this::openPickerFromBoard,
            java.util.List.of(tr("guns.pick.hint")));
        // Clearing a target of kind 2 needs a confirming second click.
        if (t.present()) {
            // The clear button shows the confirm label only for kind 2 while confirming("clear")
            // holds.
            boolean armed = t.kind() == 2 && confirming("clear");
            String clear = armed ? tr("confirm") : tr("plot.clear");
            // One action is shared by both button forms; only the kind 2 form goes through
            // confirmTag.
            Runnable act = () -> send(11, 0, 0);
            if (t.kind() == 2)
                confirmTag(btnX + btnW + 3, tagsAt, btnW, clear, "clear", act,
                    java.util.List.of(tr("guns.clear.hint")));
            else
                tag(btnX + btnW + 3, tagsAt, btnW, 12, clear, 0xFFF4F4EE, act,
                    java.util.List.of(tr("guns.clear.hint")));
        }
    }

    /** Switches to the guns page with the picker open at the top. */
    private void openPickerFromBoard() {
        // The picker opens scrolled to the top.
        page = Page.GUNS; pickerOpen = true; pickerScroll = 0;
    }

    /** The gun strip: each gun's name and state, with three mode buttons. */
    private void gunTags(int x, int y0, int x1, int y1, int rowH) {
        c.fill(x - 1, y0, x1 + 1, y0 + 1, 0xFF2A4A78);
        // All three mode columns share the widest label's width.
        int modesW = 8 + Math.max(host.width(tr("mode.1")),
            Math.max(host.width(tr("mode.0")), host.width(tr("mode.2"))));
        // Three equal columns with 2-px gaps, right-aligned to x1.
        int modesX = x1 - (modesW * 3 + 4);
        c.text(tr("plot.gun"), x, y0 + 4, 0xFF6F86A6);
        for (int m = 0; m < 3; m++) {
            String ms = tr("mode." + m).toUpperCase(Locale.ROOT);
            c.text(ms, modesX + m * (modesW + 2) + (modesW - host.width(ms)) / 2, y0 + 4, 0xFF6F86A6);
        }
        int ty = y0 + 15;
        int shown = 0;
        java.util.List<BattleReport.GunLine> gs = r.guns();
        for (BattleReport.GunLine g : gs) {
            // Rows stop early enough to leave 11 px for the summary line.
            if (ty + rowH > y1 - 11) break;
            shown++;
            // The name is capped at 45% of the space before the mode columns; the state word
            // starts 5 px after it.
            int nameW = Math.min(host.width(g.name()), (modesX - x) * 45 / 100);
            c.text(fit(g.name(), (modesX - x) * 45 / 100), x, ty + 2, 0xFF2A4A78);
            String sw = tr("gun.state." + g.gunState().key());
            int wx = x + nameW + 5;
            grease(fitG(sw, modesX - wx - 4), wx, ty + 2, lampInk(g.gunState().lamp()), 1);
            hit(x, ty, modesX - x - 2, rowH - 1, null, java.util.List.of(
                g.name() + ": " + sw, sentence(g)));
            // The id is copied into a local for the mode lambda.
            int gunId = g.id();
            // The mode slot passed to slotRow as selected comes from option, given 200 plus the
            // gun id and the reported mode.
            int sel = option(200 + g.id(), g.mode());
            String[] labels = {tr("mode.0"), tr("mode.1"), tr("mode.2")};
            slotRow(modesX, ty, modesW, labels, sel,
                m -> setMode(gunId, m), new int[]{0xFFF4F4EE, 0xFFF4F4EE, 0xFFF4F4EE},
                java.util.List.of(java.util.List.of(tr("mode.0.hint")),
                                  java.util.List.of(tr("mode.1.hint")),
                                  java.util.List.of(tr("mode.2.hint"))), false);
            ty += rowH;
        }
        String summary;
        int col;
        // If rows were cut or the report lists fewer guns than gunCount, the count not shown is
        // reported instead; gunCount 9 with six shown gives 3. Otherwise it shows ready over
        // total, green when any are ready.
        if (shown < gs.size() || r.gunCount() > gs.size()) {
            summary = tr("plot.more", r.gunCount() - shown);
            col = 0xFF6F86A6;
        } else {
            summary = tr("plot.ready", r.gunsReady(), r.gunCount());
            col = r.gunsReady() > 0 ? 0xFF2C8A3E : 0xFF242424;
        }
        // The grey "more" summary is plain text; the ready summary uses grease.
        if (col == 0xFF6F86A6) c.text(fit(summary, x1 - x), x, y1 - 9, col);
        else grease(fitG(summary, x1 - x), x, y1 - 9, col, 1);
    }

}
