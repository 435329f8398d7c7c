package com.alsator.manual.figure;

import static com.alsator.manual.figure.FigurePalette.INK;
import static com.alsator.manual.figure.FigurePalette.PAPER;
import static com.alsator.manual.figure.FigurePalette.PAPER_LIGHT;
import static com.alsator.manual.figure.FigurePalette.SHEET_WASH;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Stateless painter; height() and render() both call layout(), so a slot sized by height() yields
 * exactly the same packing when drawn.
 */
public final class ManualFigureRenderer {

    // Layout — all pixel metrics. The same layout pass serves both height() and render(), so both
    // plan the same box.
    private static final int TITLE_BAR_H = 22;
    private static final int CONTENT_PAD = 6;
    private static final int CONTENT_PAD_TIGHT = 3;
    private static final int BAND_GAP = 4;
    private static final int BAND_GAP_TIGHT = 2;
    private static final int CHIP_H = 14;
    private static final int ITEM_GAP = 6;
    /** Absolute floor for a node's width — below this the text and frame stop reading as a box. */
    private static final int NODE_MIN_W = 28;

    /** Rows snap on an authored {@code ny} delta of at most this much (0.10 of the content height). */
    private static final float BAND_TOLERANCE = 0.10f;

    private ManualFigureRenderer() {}

    // ============================================================== height

    /** Full natural height for {@code sheet} in a slot of {@code width}. */
    public static int height(Font font, int width, FigureSheet sheet) {
        return height(font, width, sheet, false, false);
    }

    /**
     * The smallest height {@code sheet} needs: compact treatment drops every node's subtitle, and
     * tight chrome uses the smaller content pad and band gap ({@link #BAND_GAP_TIGHT}).
     */
    public static int compactHeight(Font font, int width, FigureSheet sheet) {
        return height(font, width, sheet, true, true);
    }

    private static int height(Font font, int width, FigureSheet sheet, boolean compact, boolean tight) {
        // Clamped to 40 px so very narrow slots still yield positive node and chip arithmetic.
        int cw = contentWidth(width);
        return chrome(tight) + contentHeight(font, cw, sheet, compact, tight);
    }

    /** Total vertical overhead around the content band: title bar plus the (tight-aware) content pad. */
    private static int chrome(boolean tight) {
        // Example: 22 + 2 × 6 = 34 px normally, 22 + 2 × 3 = 28 px in tight mode.
        return TITLE_BAR_H + 2 * (tight ? CONTENT_PAD_TIGHT : CONTENT_PAD);
    }

    private static int contentWidth(int width) {
        return Math.max(40, width - 20);
    }

    /** Natural height of the packed bands + caption — the single source of truth for {@link #height}. */
    private static int contentHeight(Font font, int cw, FigureSheet sheet, boolean compact, boolean tight) {
        // Integer.MAX_VALUE is the measure-only sentinel; layout returns before placing anything.
        return layout(font, 0, 0, cw, Integer.MAX_VALUE, sheet, compact, tight).height();
    }

    // ============================================================== render

    public static void render(GuiGraphics g, Font font, int x, int y, int w, int h,
                              FigureSheet sheet, long millis) {
        // Translucent wash, a hairline outline and a parchment title rule.
        g.fill(x, y, x + w, y + h, SHEET_WASH);
        // Same outline brown as OUTLINE, but at roughly half alpha so it reads as a hairline.
        outline(g, x, y, w, h, 0x88705438);
        g.fill(x + 6, y + 6, x + w - 6, y + TITLE_BAR_H - 2, 0x66E2D0AA);
        g.drawString(font, trim(font, translate(sheet.title()), w - 18), x + 10, y + 9, INK, false);

        int cx = x + 10;
        int cw = contentWidth(w);
        // At the natural height use the full layout; below it use tight chrome, and if even that
        // does not fit, drop the subtitles as well.
        int naturalHeight = height(font, w, sheet, /*compact*/false, /*tight*/false);
        // Degrades in two steps: tight chrome when the slot is below natural height, and dropped
        // subtitles too when even tight chrome won't fit.
        boolean tight = h < naturalHeight;
        boolean compact = tight && h < height(font, w, sheet, /*compact*/false, /*tight*/true);
        int pad = tight ? CONTENT_PAD_TIGHT : CONTENT_PAD;
        int cy = y + TITLE_BAR_H + pad;
        // Kept at least one chip row high so a very short slot never yields a zero or negative
        // content height.
        int ch = Math.max(CHIP_H, h - chrome(tight));
        Layout layout = layout(font, cx, cy, cw, ch, sheet, compact, tight);

        // Arrows first, so the boxes draw over them.
        for (FigureElement e : sheet.elements()) {
            if (e instanceof FigureElement.Arrow a) {
                // Arrows whose node was dropped or never declared find no rect and are skipped
                // silently.
                int[] from = layout.rects().get(a.fromId());
                int[] to = layout.rects().get(a.toId());
                if (from != null && to != null) {
                    drawFlowArrow(g, from, to, a.color(), millis);
                }
            }
        }
        for (PlacedNode node : layout.nodes()) {
            drawNode(g, font, node, compact);
        }
        for (PlacedChip chip : layout.chips()) {
            drawChip(g, font, chip.x(), chip.y(), chip.label(), chip.color());
        }
        for (CaptionLine line : layout.caption()) {
            g.drawString(font, line.text(), line.x(), line.y(), line.color(), false);
        }
    }

    // ============================================================== layout

    private record PlacedNode(FigureElement.Node node, String title, String subtitle,
                              int x, int y, int w, int h) {}

    private record PlacedChip(int x, int y, String label, int color) {}

    private record CaptionLine(String text, int x, int y, int color) {}

    private record Layout(List<PlacedNode> nodes, List<PlacedChip> chips,
                          List<CaptionLine> caption, Map<String, int[]> rects, int height) {}

    /** A horizontal band: nodes sharing an authored {@code ny}, or chips. */
    private static final class Band {
        private final boolean chips;
        /** Authored top edge as a 0..1 fraction of the content height — the row's defining coordinate. */
        private final float ny;
        private final List<FigureElement> items = new ArrayList<>();
        private int y;
        private int height;
        private Band(boolean chips, float ny) { this.chips = chips; this.ny = ny; }
    }

    /**
     * Single source of truth: group nodes and chips into bands (snapping on a {@code ny} delta within
     * {@link #BAND_TOLERANCE}), measure each band, and wrap the caption notes to {@code cw}. With
     * {@code ch == Integer.MAX_VALUE} only the natural height is returned. Otherwise leftover vertical
     * room is shared among node bands, the bands are packed downward separated by the band gap, the
     * caption follows below, and anything that would cross the slot's bottom edge is dropped.
     */
    private static Layout layout(Font font, int cx, int cy, int cw, int ch, FigureSheet sheet,
                                 boolean compact, boolean tight) {
        // Bands, in author top-to-bottom order. lineStep is the per-text-line pitch the caption uses.
        List<Band> bands = bands(sheet);
        // One extra pixel of leading per caption line; captionHeight must use the same pitch to
        // stay in step with placement.
        int lineStep = font.lineHeight + 1;

        int gap = tight ? BAND_GAP_TIGHT : BAND_GAP;

        // Measure every band's own height: tallest node in a node band, or a single chip row.
        int packed = 0;
        for (Band band : bands) {
            band.height = band.chips ? CHIP_H : nodeBandHeight(font, band, compact);
            packed += band.height + gap;
        }
        if (!bands.isEmpty()) {
            // n bands have n - 1 gaps; the loop above added one gap too many.
            packed -= gap;
        }

        // Caption notes wrap to the slot width; `wantedH` is the full packed content (bands + caption).
        List<CaptionLine> caption = new ArrayList<>();
        List<String> captionText = new ArrayList<>();
        // Parallel to captionText: each wrapped line remembers its note for colour and centring.
        List<FigureElement.Note> captionOwner = new ArrayList<>();
        for (FigureElement e : sheet.elements()) {
            if (e instanceof FigureElement.Note note) {
                for (String line : wrapText(font, translate(note.text()), cw)) {
                    captionText.add(line);
                    captionOwner.add(note);
                }
            }
        }
        // Example: 3 caption lines with a 9 px font and normal gap give 4 + 3 × 10 = 34 px.
        int captionHeight = captionText.isEmpty() ? 0 : gap + captionText.size() * lineStep;
        int wantedH = packed + captionHeight;

        // Measure-only: describe the packed content's natural height without placing anything.
        if (ch == Integer.MAX_VALUE) {
            return new Layout(List.of(), List.of(), List.of(), Map.of(), wantedH);
        }

        // Distribute any leftover vertical slack to node bands in proportion to their authored nh.
        int spare = Math.max(0, ch - wantedH);
        // Spare is measured against the full wantedH, including the caption, so the caption never
        // loses room to band growth.
        distributeSpare(bands, sheet, spare);

        // Position the bands top to bottom with the same gap the content was measured against.
        int cursor = cy;
        for (Band band : bands) {
            band.y = cursor;
            cursor += band.height + gap;
        }

        List<PlacedNode> nodes = new ArrayList<>();
        List<PlacedChip> chips = new ArrayList<>();
        Map<String, int[]> rects = new HashMap<>();
        for (Band band : bands) {
            if (band.chips) {
                placeChips(font, cx, cw, band, chips);
            } else {
                placeNodes(font, cx, cw, band, compact, nodes, rects);
            }
        }

        // Caption lines start one gap below the last band.
        int captionTop = (bands.isEmpty() ? cy : cursor - gap) + gap;
        for (int i = 0; i < captionText.size(); i++) {
            String text = captionText.get(i);
            FigureElement.Note note = captionOwner.get(i);
            // Centred lines can start left of cx when a line is wider than cw, for example an
            // unbreakable word.
            int lx = note.centered() ? cx + cw / 2 - font.width(text) / 2 : cx;
            caption.add(new CaptionLine(text, lx, captionTop + i * lineStep, note.color()));
        }

        // Final partial-item filter: nothing is drawn below the content slot's bottom edge.
        int floor = cy + ch;
        // Whole items only: anything crossing the bottom edge is dropped rather than clipped.
        nodes.removeIf(node -> node.y() + node.h() > floor);
        chips.removeIf(chip -> chip.y() + CHIP_H > floor);
        caption.removeIf(captionLine -> captionLine.y() + font.lineHeight > floor);
        // Arrows must not point at dropped nodes, so their rects go too.
        rects.keySet().retainAll(nodes.stream().map(n -> n.node().id()).toList());

        // Reports the natural height, not ch, so callers see the same value as the measure-only
        // pass.
        return new Layout(nodes, chips, caption, rects, wantedH);
    }

    /** Group ordered items into bands: break ONLY when the kind flips or the authored {@code ny} drifts. */
    private static List<Band> bands(FigureSheet sheet) {
        // Author order: top-to-bottom, then left-to-right, nodes and chips sorted together.
        List<FigureElement> ordered = new ArrayList<>();
        for (FigureElement e : sheet.elements()) {
            if (e instanceof FigureElement.Node || e instanceof FigureElement.Chip) {
                ordered.add(e);
            }
        }
        // Sorting mixes nodes and chips, so a chip between two node rows splits them into separate
        // bands.
        ordered.sort(Comparator
                .comparingDouble(ManualFigureRenderer::normalizedY)
                .thenComparingDouble(ManualFigureRenderer::normalizedX));

        List<Band> bands = new ArrayList<>();
        Band current = null;
        for (FigureElement e : ordered) {
            boolean isChip = e instanceof FigureElement.Chip;
            float ny = normalizedY(e);
            // A new band starts when there is none yet, when the kind flips (nodes vs chips), or when
            // the authored row has dropped more than BAND_TOLERANCE down from the row's top.
            if (current == null || current.chips != isChip || ny > current.ny + BAND_TOLERANCE) {
                current = new Band(isChip, ny);
                bands.add(current);
            }
            current.items.add(e);
        }
        return bands;
    }

    private static float normalizedY(FigureElement e) {
        if (e instanceof FigureElement.Node n) return n.ny();
        if (e instanceof FigureElement.Chip c) return c.ny();
        return 0f;
    }

    private static float normalizedX(FigureElement e) {
        if (e instanceof FigureElement.Node n) return n.nx();
        if (e instanceof FigureElement.Chip c) return c.nx();
        return 0f;
    }

    /** A node band grows to its tallest child's natural height. */
    private static int nodeBandHeight(Font font, Band band, boolean compact) {
        int tallest = 0;
        for (FigureElement e : band.items) {
            tallest = Math.max(tallest, nodeHeight(font, (FigureElement.Node) e, compact));
        }
        return tallest;
    }

    /** Two text lines plus padding with a subtitle, one line plus padding without. */
    private static int nodeHeight(Font font, FigureElement.Node node, boolean compact) {
        if (hasSubtitle(node, compact)) {
            return 2 * font.lineHeight + 6;
        }
        // Example with a 9 px font: 2 × 9 + 6 = 24 px with a subtitle, 9 + 8 = 17 px without.
        return font.lineHeight + (4 + 4);
    }

    private static boolean hasSubtitle(FigureElement.Node node, boolean compact) {
        // A subtitle key that translates to an empty string counts as absent, so that node keeps
        // the shorter height.
        return !compact && node.subtitle() != null && !translate(node.subtitle()).isEmpty();
    }

    /** Split the slack across bands ∝ their intended size: authored node height, chips stay packed. */
    private static void distributeSpare(List<Band> bands, FigureSheet sheet, int spare) {
        if (spare <= 0) {
            return;
        }
        float total = 0f;
        for (Band band : bands) {
            if (!band.chips) {
                total += tallestAuthored(band);
            }
        }
        // If every node band authored nh 0, the slack stays unused below the content.
        if (total <= 0f) {
            return;
        }
        int left = spare;
        for (Band band : bands) {
            if (band.chips) {
                continue;
            }
            // Example: spare 30 with tallest nh 0.2 and 0.1 gives shares 20 and 10; capping at
            // left keeps rounding from handing out more than spare.
            int share = Math.min(left, Math.round(spare * (tallestAuthored(band) / total)));
            // A band grows by at most its own natural height.
            share = Math.min(share, band.height);
            band.height += share;
            left -= share;
        }
    }

    private static float tallestAuthored(Band band) {
        float tallest = 0f;
        for (FigureElement e : band.items) {
            tallest = Math.max(tallest, ((FigureElement.Node) e).nh());
        }
        return tallest;
    }

    /**
     * Place one row's node boxes with a constant non-negative gap. Each node's authored {@code nx} is a
     * LOWER bound on its left edge; it is never a target. A node sits at
     * {@code max(authored x, left neighbour's right edge + GAP)}, which is what keeps the gaps
     * non-negative when the row is packed tight. Its width is the authored intent, never below the
     * readable minimum, widened for its text up to a third of the slot.
     *
     * <p>A row that still runs past the slot does not blanket-shrink: first the boxes slide rigidly left
     * as one block (relative gaps preserved), and only the overflow beyond that slide shrinks the boxes,
     * away from their minimum and only as far as that headroom allows.
     */
    private static void placeNodes(Font font, int cx, int cw, Band band, boolean compact,
                                   List<PlacedNode> out, Map<String, int[]> rects) {
        int cursor = cx;
        List<PlacedNode> row = new ArrayList<>();
        for (FigureElement e : band.items) {
            FigureElement.Node n = (FigureElement.Node) e;
            String title = translate(n.title());
            String subtitle = hasSubtitle(n, compact) ? translate(n.subtitle()) : "";
            int text = Math.max(font.width(title), font.width(subtitle));
            // Example: nw 0.25 in a 200 px slot gives 50 px, and never less than 28.
            int w = Math.max(NODE_MIN_W, Math.round(n.nw() * cw));
            // Widen to fit the text, but never beyond a third of the slot.
            w = Math.max(w, Math.min(text + 8, cw / 3));
            // Floor at nx, but never overlap the previous node: gap stays >= 0.
            int x = Math.max(cursor, cx + Math.round(n.nx() * cw));
            row.add(new PlacedNode(n, title, subtitle, x, band.y, w, band.height));
            cursor = x + w + ITEM_GAP;
        }
        // Rects are recorded after fitting, so arrows attach to the final, slid or shrunk boxes.
        for (PlacedNode placed : fitRow(row, cx, cw)) {
            out.add(placed);
            rects.put(placed.node().id(), new int[]{placed.x(), placed.y(), placed.w(), placed.h()});
        }
    }

    /**
     * Make a packed row fit the slot. Slide the boxes left by the overflow first (their relative gaps
     * are untouched, so gaps stay non-negative); only an overflow bigger than that rigid slide
     * can absorb shrinks the boxes, and only down to (never below) the readable minimum width.
     */
    private static List<PlacedNode> fitRow(List<PlacedNode> row, int cx, int cw) {
        if (row.isEmpty()) {
            return row;
        }
        PlacedNode last = row.get(row.size() - 1);
        // Only the last box is checked: placement keeps x increasing, so it has the rightmost
        // edge.
        int overflow = (last.x() + last.w()) - (cx + cw);
        if (overflow <= 0) {
            return row; // the row already fits
        }
        // Rigid slide left, clamped so the first box never crosses the slot's left edge.
        int slide = Math.min(overflow, row.get(0).x() - cx);
        List<PlacedNode> slid = new ArrayList<>(row.size());
        for (PlacedNode p : row) {
            slid.add(new PlacedNode(p.node(), p.title(), p.subtitle(), p.x() - slide, p.y(), p.w(), p.h()));
        }
        overflow -= slide;
        if (overflow <= 0) {
            return slid; // the slide alone absorbed it
        }
        // Still overflowing: shrink the boxes, but only as much as their combined headroom to NODE_MIN_W.
        int slack = 0;
        for (PlacedNode p : slid) {
            slack += p.w() - NODE_MIN_W;
        }
        if (slack <= 0) {
            return slid; // every box is already at its readability floor
        }
        List<PlacedNode> shrunk = new ArrayList<>(slid.size());
        int shift = 0;
        for (PlacedNode p : slid) {
            // Each box gives in proportion to its headroom above NODE_MIN_W; rounding may leave a
            // pixel or two of overflow.
            int give = Math.round(overflow * ((float) (p.w() - NODE_MIN_W) / slack));
            shrunk.add(new PlacedNode(p.node(), p.title(), p.subtitle(),
                    p.x() - shift, p.y(), Math.max(NODE_MIN_W, p.w() - give), p.h()));
            // shift adds the requested give, not the width actually removed, so when clamping
            // bites, later boxes move a little further left than needed.
            shift += give; // removed width accumulates, so later boxes slide left to keep gaps non-negative
        }
        return shrunk;
    }

    /** Place a chip band left-to-right at each chip's left-floored {@code nx}, never overlapping. */
    private static void placeChips(Font font, int cx, int cw, Band band, List<PlacedChip> out) {
        List<PlacedChip> row = new ArrayList<>();
        List<Integer> widths = new ArrayList<>();
        int cursor = cx;
        for (FigureElement e : band.items) {
            FigureElement.Chip c = (FigureElement.Chip) e;
            String label = translate(c.label());
            int w = font.width(label) + 10;
            int x = Math.max(cursor, cx + Math.round(c.nx() * cw));
            row.add(new PlacedChip(x, band.y, label, c.color()));
            widths.add(w);
            cursor = x + w + ITEM_GAP;
        }
        // A chip run that overflows the slot slides left as one block, never shrinking a chip.
        int overflow = row.isEmpty() ? 0
                : (row.get(row.size() - 1).x() + widths.get(widths.size() - 1)) - (cx + cw);
        // The slide is clamped by the first chip's distance from cx, so an overlong chip run still
        // spills past the right edge.
        int slide = row.isEmpty() ? 0 : Math.min(Math.max(0, overflow), row.get(0).x() - cx);
        for (PlacedChip chip : row) {
            out.add(new PlacedChip(chip.x() - slide, chip.y(), chip.label(), chip.color()));
        }
    }

    // ============================================================== painters

    private static void drawNode(GuiGraphics g, Font font, PlacedNode placed, boolean compact) {
        FigureElement.Node n = placed.node();
        int x = placed.x();
        int y = placed.y();
        int w = placed.w();
        int h = placed.h();

        g.fill(x, y, x + w, y + h, PAPER);
        outline(g, x, y, w, h, n.color());
        if (n.style() == FigureElement.Style.PANEL) {
            // Faint band of the node's colour inside the top edge.
            g.fill(x + 2, y + 2, x + w - 2, y + 2 + font.lineHeight + 2, withAlpha(n.color(), 0x33));
        } else {
            g.fill(x, y, x + w, y + 2, n.color());
        }

        // The subtitle uses a darkened shade of the node's own colour; the title stays INK.
        int inkColor = diagramInk(n.color());

        g.drawString(font, trim(font, placed.title(), w - 8), x + 4, y + 3, INK, false);
        if (!placed.subtitle().isEmpty()) {
            String s = trim(font, placed.subtitle(), w - 8);
            g.drawString(font, s, x + 4, y + h - font.lineHeight - 2, inkColor, false);
        }
    }

    private static void drawChip(GuiGraphics g, Font font, int x, int y, String label, int color) {
        // Width must match placeChips' formula, font width + 10, or the drawn chip differs from
        // its laid-out slot.
        int w = font.width(label) + 10;
        g.fill(x, y, x + w, y + CHIP_H, PAPER_LIGHT);
        outline(g, x, y, w, CHIP_H, color);
        g.fill(x, y, x + w, y + 1, color);
        // Label in a lightened shade of the chip's colour.
        g.drawString(font, label, x + 5, y + 3, paperInk(color), false);
    }

    private static void drawFlowArrow(GuiGraphics g, int[] from, int[] to, int color, long millis) {
        // Each endpoint is clipped to its rect's boundary toward the other rect's centre.
        float fromCx = from[0] + from[2] / 2f;
        float fromCy = from[1] + from[3] / 2f;
        float toCx = to[0] + to[2] / 2f;
        float toCy = to[1] + to[3] / 2f;
        float[] start = edgePoint(from, toCx, toCy);
        float[] end = edgePoint(to, fromCx, fromCy);
        float dx = end[0] - start[0];
        float dy = end[1] - start[1];
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        // Overlapping or touching boxes have no room for a line, so nothing is drawn.
        if (dist < 1f) {
            return;
        }
        // Dotted translucent brown line, then a dot in the arrow's colour stepping along it one
        // sample every 40 ms.
        int steps = Math.max(8, Math.round(dist / 4f));
        int line = 0x66705438;
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            int px = Math.round(start[0] + dx * t);
            int py = Math.round(start[1] + dy * t);
            g.fill(px - 1, py - 1, px + 1, py + 1, line);
        }
        // floorMod keeps the phase in 0..steps even after millis / 40 wraps to a negative int.
        int phase = Math.floorMod((int) (millis / 40L), steps + 1);
        float tp = (float) phase / steps;
        int pxp = Math.round(start[0] + dx * tp);
        int pyp = Math.round(start[1] + dy * tp);
        // Asymmetric 5 px square, from -2 to +3, centred on the sample point.
        g.fill(pxp - 2, pyp - 2, pxp + 3, pyp + 3, color);
        // Arrowhead: a wider solid mark at the target box's edge point.
        int hx = Math.round(end[0]);
        int hy = Math.round(end[1]);
        g.fill(hx - 3, hy - 3, hx + 3, hy + 3, color);
    }

    /** Point where the segment from rect centre toward (towardX, towardY) crosses the rect boundary. */
    private static float[] edgePoint(int[] rect, float towardX, float towardY) {
        float cx = rect[0] + rect[2] / 2f;
        float cy = rect[1] + rect[3] / 2f;
        float dx = towardX - cx;
        float dy = towardY - cy;
        if (Math.abs(dx) < 1e-3f && Math.abs(dy) < 1e-3f) {
            return new float[]{cx, cy};
        }
        // Scales by whichever half-extent the ray reaches first; a zero component can't limit the
        // scale, so it gets MAX_VALUE.
        float scaleX = dx == 0f ? Float.MAX_VALUE : (rect[2] / 2f) / Math.abs(dx);
        float scaleY = dy == 0f ? Float.MAX_VALUE : (rect[3] / 2f) / Math.abs(dy);
        float s = Math.min(scaleX, scaleY);
        return new float[]{cx + dx * s, cy + dy * s};
    }

    // ============================================================== helpers

    private static String translate(String key) {
        // A null key, such as a missing subtitle, becomes "", and callers treat "" as absent.
        return key == null ? "" : Component.translatable(key).getString();
    }

    private static String trim(Font font, String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        if (font.width(text) <= maxWidth) {
            return text;
        }
        // Leaves room for the ellipsis; Math.max keeps the width argument non-negative when
        // maxWidth is narrower than "…".
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("…"))) + "…";
    }

    /** Greedy whitespace wrap; the last line is trimmed to fit. Null-safe. */
    private static List<String> wrapText(Font font, String text, int maxWidth) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return out;
        }
        if (font.width(text) <= maxWidth) {
            out.add(text);
            return out;
        }
        StringBuilder line = new StringBuilder();
        // Splits on single spaces only; a single word wider than maxWidth still gets a line of its
        // own, unclipped unless it is the last.
        for (String word : text.split(" ")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (font.width(candidate) > maxWidth && line.length() > 0) {
                out.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        if (line.length() > 0) {
            // Only the final line is trimmed, so the caption ends with an ellipsis if its last
            // word overruns.
            out.add(trim(font, line.toString(), maxWidth));
        }
        return out;
    }

    private static void outline(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the alpha byte entirely, whatever alpha the colour had before.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /** Darkened, opaque shade of {@code lineColor}: each channel scaled by 0.42 with a small floor. */
    private static int diagramInk(final int lineColor) {
        final int r = (lineColor >> 16) & 255;
        final int g = (lineColor >> 8) & 255;
        final int b = lineColor & 255;
        return 0xFF000000 |
            Math.max(40, Math.round(r * 0.42f)) << 16 |
            Math.max(32, Math.round(g * 0.42f)) << 8 |
            Math.max(24, Math.round(b * 0.42f));
    }

    /**
     * Lightened, opaque shade of {@code lineColor}: brightest channel scaled to 232, then blended
     * toward white and floored at 104 per channel.
     */
    private static int paperInk(final int lineColor) {
        final int r = (lineColor >> 16) & 255;
        final int g = (lineColor >> 8) & 255;
        final int b = lineColor & 255;
        final int maxChannel = Math.max(r, Math.max(g, b));
        // Pure black has no hue to scale, so a fixed parchment shade is used.
        if (maxChannel <= 0) return 0xFFECDDBA;
        final float scale = 232f / maxChannel;
        final int nr = Math.min(255, Math.round(r * scale));
        final int ng = Math.min(255, Math.round(g * scale));
        final int nb = Math.min(255, Math.round(b * scale));
        return 0xFF000000 |
            Math.max(104, Math.min(255, Math.round(nr * 0.72f + 71.4f))) << 16 |
            Math.max(104, Math.min(255, Math.round(ng * 0.72f + 71.4f))) << 8 |
            Math.max(104, Math.min(255, Math.round(nb * 0.72f + 71.4f)));
    }

    public static long now() {
        return Util.getMillis();
    }
}
