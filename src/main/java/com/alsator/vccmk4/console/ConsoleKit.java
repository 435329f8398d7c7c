/*
 * Shared drawing and input toolkit for the console's screens: each frame a screen calls begin,
 * then draws through these helpers, then calls end. Drawing helpers register clickable Hit regions
 * and ScrollArea regions as they paint, so later input is routed against what was last drawn. end
 * paints any open dropdown on top and picks the tooltip, while click and mouseScrolled use the
 * hits and scroll areas from the most recent frame. Scroll offsets and the open popup outlive
 * frames; the hit list, scroll areas and tooltip are rebuilt by every begin.
 */
package com.alsator.vccmk4.console;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The drawing primitives shared by every screen and page of the console: bevelled surfaces,
 * flat-shaded line/arc/arrow draws built from quads (everything non-orthogonal goes through
 * {@link ConsoleCanvas}), clickable controls, scrolling lists and dropdown popups.
 *
 * <p>This class never references a Minecraft type; text metrics, translation and click feedback
 * come from {@link ConsoleHost}. Colours are raw ARGB ints everywhere.
 */
abstract class ConsoleKit {

    // ---- colours (ARGB) ----

    /** Surround and frame. */
    static final int CASING = 0xFFC6C6C6;
    /** Bevel light of the surround. */
    static final int CASING_LIGHT = 0xFFFFFFFF;
    /** Bevel shade of the surround. */
    static final int CASING_SHADE = 0xFF555555;
    /** Black edge. */
    static final int EDGE = 0xFF000000;
    /** Text on the surround. */
    static final int ON_CASING = 0xFF404040;
    /** Brass face. */
    static final int BRASS = 0xFFE4B763;
    /** Brass highlight. */
    static final int BRASS_HI = 0xFFFFEB8C;
    /** Brass shade. */
    static final int BRASS_SHADE = 0xFF592424;
    /** Brass bevel shade. */
    static final int BRASS_DIM = 0xFFA87B3C;
    /** Text on brass. */
    static final int ON_BRASS = 0xFF592424;
    /** Dial interior. */
    static final int SLATE = 0xFF383838;
    /** Dial interior, deep. */
    static final int SLATE_DEEP = 0xFF262626;
    /** Dial interior, lit. */
    static final int SLATE_LIGHT = 0xFF4A4A4A;
    /** Dial rim, dark. */
    static final int SLATE_EDGE = 0xFF141414;
    /** Dial rim, light. */
    static final int SLATE_RIM = 0xFF6A6A6A;
    /** Bright text (data, values). */
    static final int TEXT = 0xFFF2F2F2;
    /** Dim text (labels, rules). */
    static final int TEXT_DIM = 0xFFAAAAAA;
    /** Faint text. */
    static final int TEXT_FAINT = 0xFF808080;
    /** Good / online. */
    static final int GOOD = 0xFF55FF55;
    /** Warning. */
    static final int WARN = 0xFFFFAA00;
    /** Fault. */
    static final int BAD = 0xFFFF5555;
    /** Information. */
    static final int INFO = 0xFF55FFFF;
    /** Display yellow. */
    static final int YELLOW = 0xFFFFFF55;
    /** Numeric-display background. */
    static final int DISPLAY = 0xFF000000;
    /** Numeric-display bezel. */
    static final int DISPLAY_EDGE = 0xFFA0A0A0;
    /** Slot face. */
    static final int SLOT = 0xFF8B8B8B;
    /** Slot shade. */
    static final int SLOT_SHADE = 0xFF373737;
    /** Button face. */
    static final int BUTTON = 0xFF6F6F6F;
    /** Button light edge. */
    static final int BUTTON_LIGHT = 0xFFAAAAAA;
    /** Button shade. */
    static final int BUTTON_SHADE = 0xFF565656;
    /** Hovered button face. */
    static final int BUTTON_HOT = 0xFF757575;
    /** Hovered button light edge. */
    static final int BUTTON_HOT_LIGHT = 0xFFAFAFAF;
    /** Hovered button shade. */
    static final int BUTTON_HOT_SHADE = 0xFF5C5C5C;
    /** Disabled button. */
    static final int BUTTON_DEAD = 0xFF2C2C2C;
    /** Label on a button. */
    static final int ON_BUTTON = 0xFFFFFFFF;
    /** Label on a disabled button. */
    static final int ON_BUTTON_DEAD = 0xFFA0A0A0;
    /** Dial card fill. */
    static final int CARD = 0xFF262626;
    /** Dial card rim. */
    static final int CARD_EDGE = 0xFF141414;
    /** Screen field / readout background. */
    static final int WELL = 0xFF000000;
    /** Screen rim. */
    static final int WELL_EDGE = 0xFF505050;
    /** Paper. */
    static final int IVORY = 0xFFF3ECD6;
    /** Paper, shaded. */
    static final int IVORY_DIM = 0xFFD9CBA6;
    /** Ink printed on the paper. */
    static final int ON_IVORY = 0xFF2C2116;
    /** Lit lamp. */
    static final int LAMP_ON = 0xFFFFAA00;
    /** White lamp. */
    static final int LAMP_WHITE = 0xFFFFF6DC;
    /** Red lamp. */
    static final int LAMP_RED = 0xFFFF4B3C;

    /** Inset used between a surface's edge and its contents. */
    static final int PAD = 8;
    /** Height of the header band at the top of the panel. */
    static final int HEADER_H = 20;
    /** Top of the tab row. */
    static final int TAB_Y = 21;
    /** Height of one tab. */
    static final int TAB_H = 13;
    /** Top of a page's content (below the tab row). */
    static final int CONTENT_Y = 40;
    /** Height of a button / segmented control. */
    static final int BUTTON_H = 14;
    /** Height of a line of body text. */
    static final int LINE = 10;
    /** Height of a card's brass header strip. */
    static final int CARD_HEAD = 13;

    /** Right mouse button code. */
    static final int MOUSE_RIGHT = 1;
    /** Escape key code. */
    static final int KEY_ESCAPE = 256;

    /** The host providing text metrics, translation and click feedback. */
    protected final ConsoleHost host;

    /** A clickable region registered during the frame; {@code popup} marks items of an open dropdown. */
    record Hit(int x, int y, int w, int h, @Nullable Runnable left, @Nullable Runnable right, @Nullable List<String> tip,
               boolean popup) {
        /**
         * Half-open test: a hit at x=10 with w=5 covers px 10 up to but not including 15, so
         * adjacent regions never both contain a point.
         */
        boolean contains(double px, double py) { return px >= x && py >= y && px < x + w && py < y + h; }
    }

    /** An open dropdown: a list of items anchored at a point. */
    record Popup(int x, int y, int w, List<String> labels, List<Runnable> actions, int current) {}

    /** A registered scroll region. */
    record ScrollArea(int x0, int y0, int x1, int y1, String list) {}

    /** Row drawer handed to {@link #list}. */
    interface RowDrawer {
        /** Draw one row; {@code contentRight} is the right edge left for the row's contents. */
        void row(int index, int lx, int ly, int contentRight);
    }

    // ---- per-frame state ----

    protected ConsoleCanvas c;
    /** Left edge of the panel this frame. */
    protected int left;
    /** Top edge of the panel this frame. */
    protected int top;
    /** Panel width this frame. */
    protected int w;
    /** Panel height this frame. */
    protected int h;
    /** Mouse position this frame. */
    protected int mx;
    protected int my;
    /** Row height: 17 on panels at least 320 high, otherwise 15 — set by {@link #begin}. */
    protected int rowH;

    /** The regions clickable this frame, top-most last (scanned in reverse). */
    protected final List<Hit> hits = new ArrayList<>();
    /** Scroll regions captured this frame. */
    private final List<ScrollArea> scrollAreas = new ArrayList<>();
    /** Contents of the tooltip wanted for this frame (empty when none). */
    private List<String> tooltip = List.of();

    /** Scroll offsets persist across frames; keyed by list id. */
    private final Map<String, Integer> scroll = new HashMap<>();

    /** Open dropdown, if any. While present no other region is clickable. */
    @Nullable
    protected Popup popup;

    /**
     * Prepended to every key passed to tr.
     */
    private final String langPrefix;

    /**
     * The host is kept for the object's lifetime; every text width, translation and click sound
     * goes through it.
     */
    ConsoleKit(ConsoleHost host, String langPrefix) {
        this.host = host;
        this.langPrefix = langPrefix;
    }

    /** The tooltip contents wanted after this frame; empty when nothing is hovered. */
    public List<String> tooltip() {
        // The list is replaced by begin and end, never edited in place, so a caller holds whatever
        // the last end produced.
        return tooltip;
    }

    // ---- frame lifecycle ----

    /**
     * Begin a frame: centres the panel on the screen, resets the hit list and picks the row height
     * for {@link #list}. Every screen calls this first.
     */
    protected void begin(ConsoleCanvas canvas, int screenW, int screenH, int mouseX, int mouseY, int panelW, int panelH) {
        // Integer centring: a 427-wide screen with a 320-wide panel gives left = 53, leaving the
        // odd pixel on the right.
        this.c = canvas;
        this.w = panelW;
        this.h = panelH;
        this.left = (screenW - w) / 2;
        this.top = (screenH - h) / 2;
        this.mx = mouseX;
        this.my = mouseY;
        // Chosen once per frame so every list drawn this frame uses the same row height.
        this.rowH = h >= 320 ? 17 : 15;
        // Clearing here is what makes hits per-frame; anything not redrawn this frame stops being
        // clickable.
        hits.clear();
        scrollAreas.clear();
        tooltip = List.of();
    }

    /** End a frame: paints any open dropdown, then picks the top-most hovered tooltip source. */
    protected void end() {
        // The popup is painted last so it sits over the page, and its item hits are added after
        // all page hits, which puts them at the top of the reverse scan.
        if (popup != null) {
            drawPopup();
        }
        // While a popup is open only popup hits can supply a tooltip, and those are always built
        // with a null tip, so an open dropdown shows no tooltip.
        boolean popupOpen = popup != null;
        // Reverse order means the last-registered region under the cursor wins, matching the paint
        // order.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (popupOpen && !hit.popup()) {
                continue;
            }
            if (hit.tip() != null && !hit.tip().isEmpty() && hit.contains(mx, my)) {
                // Tooltip lines are re-wrapped to 220 pixels; the first match ends the scan.
                tooltip = wrapAll(hit.tip(), 220);
                return;
            }
        }
    }

    /** Route a click. Returns whether the console handled it. */
    protected boolean click(double px, double py, int button) {
        // The popup is cleared before its item runs, so an item's action may open a new popup
        // without it being closed straight away.
        if (popup != null) {
            // A popup swallows every click: chosen item acts, anything else just closes it.
            popup = null;
            for (int i = hits.size() - 1; i >= 0; i--) {
                Hit hit = hits.get(i);
                if (hit.popup() && hit.contains(px, py) && hit.left() != null) {
                    hit.left().run();
                    host.click();
                    break;
                }
            }
            // Returns true even when the click missed every item, so the click that closes a
            // dropdown never reaches the page beneath.
            return true;
        }
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            // Popup hits left over from the frame in which a dropdown was last open are ignored
            // once it is closed.
            if (hit.popup()) {
                continue;
            }
            if (hit.contains(px, py)) {
                // A region with no action for this button does not stop the scan, so tooltip-only
                // regions (clipped text, stepper value cells) let clicks through to whatever lies
                // below.
                Runnable action = button == MOUSE_RIGHT ? hit.right() : hit.left();
                if (action != null) {
                    action.run();
                    host.click();
                    return true;
                }
            }
        }
        return false;
    }

    /** Route a scroll-wheel step over a scroll region; {@code delta > 0} scrolls towards the top of the list. */
    public boolean mouseScrolled(double px, double py, double delta) {
        // A zero step or an open dropdown leaves the wheel unhandled.
        if (delta == 0 || popup != null) {
            return false;
        }
        // Areas are checked in registration order and the first containing area takes the step.
        for (ScrollArea area : scrollAreas) {
            if (px >= area.x0() && px < area.x1() && py >= area.y0() && py < area.y1()) {
                // Each wheel event moves exactly one row whatever the size of delta; the offset
                // may go below zero or past the end here, and the next list() call clamps it back.
                scroll.merge(area.list(), delta > 0 ? -1 : 1, Integer::sum);
                return true;
            }
        }
        return false;
    }

    /** Reset every list's scroll to the top. */
    protected void resetScroll() {
        // Dropping every key makes scrollOf return 0 for all lists until they scroll again.
        scroll.clear();
    }

    // ---- lists ----

    /** Scroll offset of one list. */
    protected int scrollOf(String list) {
        // A list that was never scrolled reads as offset 0.
        return scroll.getOrDefault(list, 0);
    }

    /** Set one list's scroll offset (clamped to >= 0). */
    protected void scrollTo(String list, int offset) {
        // Only the lower bound is applied here; the upper bound depends on the row count and is
        // applied when list() draws.
        scroll.put(list, Math.max(0, offset));
    }

    /**
     * Draw a scrollable list: rows from {@link #rowH}, a scroll bar when the rows overflow, and a
     * registered scroll area for the wheel.
     *
     * @param x left edge
     * @param y top edge
     * @param contentRight right edge available to row contents; the scroll bar is subtracted from it
     * @param bottom bottom edge; any partial row at the foot is not drawn
     * @param rows total row count
     * @param list scroll-state key
     * @param drawer draws one row
     * @return the row content right edge (width available to the drawer)
     */
    protected int list(int x, int y, int contentRight, int bottom, int rows, String list, RowDrawer drawer) {
        // At least one row is always treated as visible. Example: y=40, bottom=200, rowH=15 gives
        // visible = 160/15 = 10; with 25 rows max = 15.
        int visible = Math.max(1, (bottom - y) / rowH);
        int max = Math.max(0, rows - visible);
        int offset = clampInt(scroll.getOrDefault(list, 0), 0, max);
        // The clamped offset is written back so wheel steps past either end do not pile up beyond
        // the range.
        scroll.put(list, offset);
        boolean needsBar = rows > visible;
        // Seven pixels are reserved for the bar: five for the track and two of gap before the row
        // contents.
        int rowRight = needsBar ? contentRight - 7 : contentRight;
        for (int i = offset; i < Math.min(rows, offset + visible); i++) {
            // Rows are laid out from the list's top, so row `offset` is drawn at y and the later
            // rows follow at rowH spacing.
            drawer.row(i, x, y + (i - offset) * rowH, rowRight);
        }
        if (needsBar) {
            // Continuing the example: trackH = 10*15-2 = 148 and thumbH = max(10, 148*10/25) = 59;
            // at offset 15, thumbY = y + 89*15/15 = y + 89, so the thumb rests on the track's
            // foot.
            int trackH = visible * rowH - 2;
            sunk(contentRight - 5, y, 5, trackH, DISPLAY, SLATE_EDGE, SLATE_RIM);
            int thumbH = Math.max(10, trackH * visible / rows);
            // The max(1, ...) guard only matters when max is 0, which cannot happen while a bar is
            // shown, since rows > visible.
            int thumbY = y + (trackH - thumbH) * offset / Math.max(1, max);
            raised(contentRight - 5, thumbY, 5, thumbH, SLOT, CASING, CASING_SHADE);
        }
        // The wheel region spans the full width up to contentRight, scroll bar included, and only
        // the rows actually shown in height.
        scrollAreas.add(new ScrollArea(x, y, contentRight, y + visible * rowH, list));
        return rowRight;
    }

    // ---- surfaces ----

    /** A panel plate with one-pixel corners cut off. */
    protected void plate(int x, int y, int pw, int ph, int color) {
        // Below three pixels there is no room for cut corners, so a plain fill is used.
        if (pw < 3 || ph < 3) {
            c.fill(x, y, x + pw, y + ph, color);
            return;
        }
        // One centre column spanning the full height plus two side strips one pixel shorter at
        // each end leave the four corner pixels unpainted.
        c.fill(x + 1, y, x + pw - 1, y + ph, color);
        c.fill(x, y + 1, x + 1, y + ph - 1, color);
        c.fill(x + pw - 1, y + 1, x + pw, y + ph - 1, color);
    }

    /** A framed plate: an inner fill under a one-pixel outer rim, both with cut corners. */
    protected void plate(int x, int y, int pw, int ph, int inner, int outer) {
        plate(x, y, pw, ph, outer);
        // The inner plate is inset by one pixel, so the outer colour shows as a one-pixel rim with
        // its own cut corners.
        if (pw > 2 && ph > 2) {
            plate(x + 1, y + 1, pw - 2, ph - 2, inner);
        }
    }

    /** A vertical gradient in {@code steps} bands, top colour {@code from}, foot {@code to}. */
    protected void gradient(int x, int y0, int x1, int y1, int from, int to, int steps) {
        // Never more bands than pixel rows, and at least one. Example: y0=0, y1=10, steps=4 gives
        // band edges 0, 2, 5, 7, 10 and t = 0, 1/3, 2/3, 1, so the first band is exactly from and
        // the last exactly to.
        int bands = Math.max(1, Math.min(steps, y1 - y0));
        for (int i = 0; i < bands; i++) {
            int by0 = y0 + (y1 - y0) * i / bands;
            int by1 = y0 + (y1 - y0) * (i + 1) / bands;
            double t = bands == 1 ? 0 : (double) i / (bands - 1);
            c.fill(x, by0, x1, by1, mix(from, to, t));
        }
    }

    /**
     * Draw a dial card: a sunken slate fill, under a brass header strip carrying the title when
     * one is given.
     *
     * @return the Y where the card's body starts
     */
    protected int card(int x, int y, int cw, int ch, @Nullable String title) {
        // A null or empty title draws a body-only card whose contents start four pixels down.
        if (title == null || title.isEmpty()) {
            sunk(x, y, cw, ch, CARD, CARD_EDGE, SLATE_RIM);
            return y + 4;
        }
        // The body starts one row above the strip's foot, so the strip drawn next covers the
        // body's top rim and the two join without a gap.
        sunk(x, y + CARD_HEAD - 1, cw, ch - CARD_HEAD + 1, CARD, CARD_EDGE, SLATE_RIM);
        brassStrip(x, y, cw, CARD_HEAD);
        textFit(title, x + 5, y + 3, cw - 10, ON_BRASS);
        // With a title the body starts at y + 17: the 13-pixel strip plus a four-pixel inset.
        return y + CARD_HEAD + 4;
    }

    /** A small dark readout chip, returning the width used. */
    protected int chip(int x, int y, String text, int color) {
        // Four pixels of padding each side of the text; the chip is always 11 high.
        int cw = host.width(text) + 8;
        display(x, y, cw, 11);
        c.text(text, x + 4, y + 2, color);
        return cw;
    }

    /** A raised plate: black edge, light top-left, shade bottom-right, face fill. */
    protected void raised(int x, int y, int rw, int rh, int face, int light, int shade) {
        // Too small to bevel, so only the face is filled.
        if (rw < 3 || rh < 3) {
            c.fill(x, y, x + rw, y + rh, face);
            return;
        }
        // Each fill overwrites the one before: black, then shade inset one pixel, then light
        // stopping one pixel short on the right and foot, then face inset two, which leaves light
        // on the top and left and shade on the right and foot.
        c.fill(x, y, x + rw, y + rh, EDGE);
        c.fill(x + 1, y + 1, x + rw - 1, y + rh - 1, shade);
        c.fill(x + 1, y + 1, x + rw - 2, y + rh - 2, light);
        c.fill(x + 2, y + 2, x + rw - 2, y + rh - 2, face);
    }

    /** A sunken plate: shade on the top-left, light on the bottom-right. */
    protected void sunk(int x, int y, int sw, int sh, int fill, int shade, int light) {
        // Too small to bevel, so only the fill colour is used.
        if (sw < 3 || sh < 3) {
            c.fill(x, y, x + sw, y + sh, fill);
            return;
        }
        // Light fills the whole box, shade covers all but the last column and row, and the fill is
        // inset one pixel, so light shows only on the right and foot edges.
        c.fill(x, y, x + sw, y + sh, light);
        c.fill(x, y, x + sw - 1, y + sh - 1, shade);
        c.fill(x + 1, y + 1, x + sw - 1, y + sh - 1, fill);
    }

    /** The surround: a black-edged frame, light top band, shade foot band, casing fill. */
    protected void casing(int x, int y, int cw, int ch) {
        // Two overlapping black fills, one pixel shorter in each direction, leave the four corner
        // pixels unpainted.
        c.fill(x + 1, y, x + cw - 1, y + ch, EDGE);
        c.fill(x, y + 1, x + cw, y + ch - 1, EDGE);
        c.fill(x + 1, y + 1, x + cw - 1, y + ch - 1, CASING_SHADE);
        // The light band is two pixels wide on the top and left and the shade band two wide on the
        // right and foot, because the face is inset three pixels on every side.
        c.fill(x + 1, y + 1, x + cw - 3, y + ch - 3, CASING_LIGHT);
        c.fill(x + 3, y + 3, x + cw - 3, y + ch - 3, CASING);
    }

    /** A brass strip with a top highlight band (header of the panel, a card head, a sub-head). */
    protected void brassStrip(int x, int y, int sw, int sh) {
        // Layered like raised: black edge, brass shade, highlight stopping short on the right and
        // foot, then a brass face inset two pixels.
        c.fill(x, y, x + sw, y + sh, EDGE);
        c.fill(x + 1, y + 1, x + sw - 1, y + sh - 1, BRASS_SHADE);
        c.fill(x + 1, y + 1, x + sw - 2, y + sh - 2, BRASS_HI);
        c.fill(x + 2, y + 2, x + sw - 2, y + sh - 2, BRASS);
    }

    /** A display socket: a grey bezel around the black display field. */
    protected void display(int x, int y, int dw, int dh) {
        // The bezel is one pixel wide on every side.
        c.fill(x, y, x + dw, y + dh, DISPLAY_EDGE);
        c.fill(x + 1, y + 1, x + dw - 1, y + dh - 1, DISPLAY);
    }

    /** A nameplate for a diagram tile: a dark band with light text. Returns the band width. */
    protected int nameplate(String text, int x, int y, int color) {
        // Two pixels of padding each side; the band uses a translucent black (alpha 0x66) so the
        // tile beneath shows through.
        int pw = host.width(text) + 4;
        rectQuad(x, y, x + pw, y + 10, 0x66000000);
        c.text(text, x + 2, y + 1, color);
        return pw;
    }

    // ---- quad primitives ----

    /** An axis-aligned rect drawn as a quad. */
    protected void rectQuad(double x0, double y0, double x1, double y1, int color) {
        // Vertices go clockwise in screen space (y down): top-left, top-right, bottom-right,
        // bottom-left.
        c.quad((float) x0, (float) y0, (float) x1, (float) y0, (float) x1, (float) y1, (float) x0, (float) y1, color);
    }

    /** A flat disc, as a triangle fan. */
    protected void disc(double cx, double cy, double radius, int color) {
        // Segment count grows with the radius: 8 below 4 pixels, 12 below 10, otherwise 20.
        int segments = radius < 4 ? 8 : (radius < 10 ? 12 : 20);
        for (int s = 0; s < segments; s++) {
            double a0 = Math.PI * 2 * s / segments;
            double a1 = Math.PI * 2 * (s + 1) / segments;
            triangle((float) cx, (float) cy,
                    (float) (cx + radius * Math.cos(a0)), (float) (cy + radius * Math.sin(a0)),
                    (float) (cx + radius * Math.cos(a1)), (float) (cy + radius * Math.sin(a1)), color);
        }
    }

    /** A flat annulus between two radii — one quad per segment. */
    protected void ring(double cx, double cy, double r0, double r1, int color) {
        // The segment count depends on the outer radius only: 16 below 10 pixels, otherwise 28.
        int segments = r1 < 10 ? 16 : 28;
        for (int s = 0; s < segments; s++) {
            double a0 = Math.PI * 2 * s / segments;
            double a1 = Math.PI * 2 * (s + 1) / segments;
            // quadCw is used because the corner order flips orientation when r0 is larger than r1.
            quadCw(cx + r0 * Math.cos(a0), cy + r0 * Math.sin(a0),
                    cx + r1 * Math.cos(a0), cy + r1 * Math.sin(a0),
                    cx + r1 * Math.cos(a1), cy + r1 * Math.sin(a1),
                    cx + r0 * Math.cos(a1), cy + r0 * Math.sin(a1), color);
        }
    }

    /** Quad in (x0,y0),(x1,y1),(x2,y2),(x3,y3) order, winding normalised to non-negative area. */
    protected void quadCw(double x0, double y0, double x1, double y1, double x2, double y2,
                          double x3, double y3, int color) {
        // Twice the shoelace area of the polygon; its sign gives the winding of the four points as
        // passed.
        double area2 = x0 * y1 - x1 * y0 + (x1 * y2 - x2 * y1) + (x2 * y3 - x3 * y2) + (x3 * y0 - x0 * y3);
        if (area2 < 0) {
            // A negative area is corrected by reversing the order after the first vertex, which
            // gives the same shape with the opposite winding.
            c.quad((float) x0, (float) y0, (float) x3, (float) y3, (float) x2, (float) y2,
                    (float) x1, (float) y1, color);
        } else {
            c.quad((float) x0, (float) y0, (float) x1, (float) y1, (float) x2, (float) y2,
                    (float) x3, (float) y3, color);
        }
    }

    /** A thick line between two points (a quad). */
    protected void line(double x0, double y0, double x1, double y1, double thick, int color) {
        // A zero-length line is skipped, which also avoids dividing by zero below.
        double dx = x1 - x0;
        double dy = y1 - y0;
        double len = Math.hypot(dx, dy);
        if (len < 1e-6) {
            return;
        }
        // (px, py) is the unit perpendicular scaled to half the thickness. Example: (0,0) to
        // (10,0) with thick 2 gives px=0, py=1 and corners (0,-1), (10,-1), (10,1), (0,1).
        double px = -dy / len * thick / 2;
        double py = dx / len * thick / 2;
        c.quad((float) (x0 - px), (float) (y0 - py), (float) (x1 - px), (float) (y1 - py),
                (float) (x1 + px), (float) (y1 + py), (float) (x0 + px), (float) (y0 + py), color);
    }

    /** A filled axis-aligned square of given half-size around a centre. */
    protected void square(double cx, double cy, double half, int color) {
        // Side length is twice half; corners run top-left, top-right, bottom-right, bottom-left.
        c.quad((float) (cx - half), (float) (cy - half), (float) (cx + half), (float) (cy - half),
                (float) (cx + half), (float) (cy + half), (float) (cx - half), (float) (cy + half), color);
    }

    /** An arrow between two points: shaft plus head, all quads. */
    protected void arrow(double x0, double y0, double x1, double y1, double thick, double head, int color) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        double len = Math.hypot(dx, dy);
        // Coincident points give no direction, so nothing is drawn.
        if (len < 1e-6) {
            return;
        }
        double ux = dx / len;
        double uy = dy / len;
        // (bx, by) is the centre of the head's base, head pixels back from the tip along the line.
        double bx = x1 - ux * head;
        double by = y1 - uy * head;
        // When the line is no longer than the head the shaft is left out and only the head is
        // drawn, which then reaches back to or past the start point.
        if (len > head) {
            line(x0, y0, bx, by, thick, color);
        }
        // The base corners sit 0.6*head either side of the line, so a 5-pixel head is 6 pixels
        // wide at its base.
        triangle((float) x1, (float) y1,
                (float) (bx - uy * head * 0.6), (float) (by + ux * head * 0.6),
                (float) (bx + uy * head * 0.6), (float) (by - ux * head * 0.6), color);
    }

    // ---- controls ----

    /** Register a clickable region. */
    protected void hit(int x, int y, int hw, int hh, @Nullable Runnable left, @Nullable Runnable right,
                       @Nullable List<String> tip) {
        // Page regions are always registered with popup=false; only drawPopup adds popup items.
        hits.add(new Hit(x, y, hw, hh, left, right, tip, false));
    }

    /** Whether the cursor is inside a box, suppressed while a popup is open. */
    protected boolean hot(int x, int y, int hw, int hh) {
        // Returns false for every box while a dropdown is open, so controls beneath it do not
        // light up.
        return popup == null && mx >= x && my >= y && mx < x + hw && my < y + hh;
    }

    /**
     * A push-down plate button. Lit plates use the brass face; unlit ones the grey face; a button
     * with no action renders disarmed.
     */
    protected void button(int x, int y, int bw, String label, boolean lit, @Nullable Runnable left,
                          @Nullable Runnable right, @Nullable List<String> tip) {
        // A control with neither action is disarmed: never hot, and drawn in the dead colours
        // unless lit.
        boolean interactive = left != null || right != null;
        boolean hot = interactive && hot(x, y, bw, BUTTON_H);
        // Lit is checked before interactivity, so a lit button with no action still shows brass,
        // but never hot.
        if (lit) {
            raised(x, y, bw, BUTTON_H, hot ? BRASS_HI : BRASS, hot ? 0xFFFFF6C4 : BRASS_HI, BRASS_DIM);
            if (hot) {
                outline(x, y, bw, BUTTON_H, ON_BUTTON);
            }
            // The label is centred by its measured width and drawn three pixels below the top of
            // the 14-high plate.
            c.text(label, x + (bw - host.width(label)) / 2, y + 3, ON_BRASS);
        } else if (!interactive) {
            raised(x, y, bw, BUTTON_H, BUTTON_DEAD, BUTTON_DEAD, BUTTON_DEAD);
            c.text(label, x + (bw - host.width(label)) / 2, y + 3, ON_BUTTON_DEAD);
        } else {
            raised(x, y, bw, BUTTON_H, hot ? BUTTON_HOT : BUTTON, hot ? BUTTON_HOT_LIGHT : BUTTON_LIGHT, hot ? BUTTON_HOT_SHADE : BUTTON_SHADE);
            if (hot) {
                outline(x, y, bw, BUTTON_H, ON_BUTTON);
            }
            c.text(label, x + (bw - host.width(label)) / 2, y + 3, ON_BUTTON);
        }
        // The region is registered even for a disarmed button, so its tooltip still shows; its
        // null actions let clicks pass through.
        hit(x, y, bw, BUTTON_H, left, right, tip);
    }

    /** A one-pixel rectangle rim. */
    protected void outline(int x, int y, int ow, int oh, int color) {
        c.fill(x, y, x + ow, y + 1, color);
        c.fill(x, y + oh - 1, x + ow, y + oh, color);
        c.fill(x, y + 1, x + 1, y + oh - 1, color);
        c.fill(x + ow - 1, y + 1, x + ow, y + oh - 1, color);
    }

    /** A button sized to its label plus padding; returns the width used. */
    protected int button(int x, int y, String label, boolean lit, @Nullable Runnable action,
                         @Nullable List<String> tip) {
        // Six pixels of padding each side of the label; only a left action is wired.
        int bw = host.width(label) + BUTTON_PAD;
        button(x, y, bw, label, lit, action, null, tip);
        return bw;
    }

    /** Horizontal padding inside a label button. */
    private static final int BUTTON_PAD = 12;

    /**
     * A segmented control: plates side by side, exactly one selected. Selected segments render
     * brass; the rest grey.
     *
     * @return the total width used
     */
    protected int segmented(int x, int y, List<String> labels, int selected, List<Runnable> actions,
                            List<List<String>> tips) {
        // Each segment is the label width plus 10 pixels, with a one-pixel gap before the next.
        int cursor = x;
        for (int i = 0; i < labels.size(); i++) {
            int sw = host.width(labels.get(i)) + 10;
            // actions must have an entry for every label; tips may be null or shorter, and missing
            // entries mean no tooltip.
            button(cursor, y, sw, labels.get(i), i == selected, actions.get(i), null,
                    tips != null && i < tips.size() ? tips.get(i) : null);
            cursor += sw + 1;
        }
        // The trailing gap is removed. Example: labels 20 and 30 wide give 30 + 1 + 40 = 71.
        return cursor - x - 1;
    }

    /** Total width of a segmented control over the given labels (same arithmetic as {@link #segmented}). */
    protected int segmentedWidth(List<String> labels) {
        int total = 0;
        for (String label : labels) {
            // Mirrors segmented; an empty list gives max(0, -1) = 0 instead of -1.
            total += host.width(label) + 10 + 1;
        }
        return Math.max(0, total - 1);
    }

    /**
     * Width of a stepper whose value cell is sized for {@code valueWidth}; lets a layout reserve the
     * slot without drawing. The same constants {@link #stepper} uses, exposed for layout maths.
     */
    protected int stepperWidth(int valueWidth) {
        // Minus button 12, gap 4, value cell, gap 4, plus button 12; stepper uses the same
        // offsets.
        return 12 + 4 + valueWidth + 4 + 12;
    }

    /** A [-] value [+] stepper. */
    protected void stepper(int x, int y, String value, int valueWidth, Runnable dec, Runnable inc, List<String> tip) {
        button(x, y, 12, "-", false, dec, null, tip);
        // The value is centred in its cell between the two buttons.
        c.text(value, x + 12 + 4 + (valueWidth - host.width(value)) / 2, y + 3, TEXT);
        // A tooltip-only region over the value cell and both gaps; it has no action, so clicks
        // pass through it.
        hit(x + 12, y, valueWidth + 8, BUTTON_H, null, null, tip);
        button(x + 12 + 4 + valueWidth + 4, y, 12, "+", false, inc, null, tip);
    }

    /** Width needed to host a {@link #checkbox} carrying {@code label} — used by layouts to place it. */
    protected int checkboxWidth(String label) {
        // The 20 pixels before the label match where checkbox draws the label, at x + 20.
        return 12 + 8 + (label.isEmpty() ? 0 : host.width(label));
    }

    /** A checkbox: lit with a tick = ON, hollow = OFF. */
    protected void checkbox(int x, int y, boolean on, String label, Runnable action, List<String> tip) {
        // The hover box and the hit region are the same: one pixel above y, 11 high, as wide as
        // checkboxWidth, so hovering the label lights the box.
        boolean hot = hot(x, y - 1, checkboxWidth(label), 11);
        if (on) {
            raised(x, y, 16, 9, BRASS, BRASS_HI, BRASS_DIM);
            // Four small fills form the tick on the 16 by 9 brass plate.
            c.fill(x + 5, y + 4, x + 7, y + 6, ON_BRASS);
            c.fill(x + 7, y + 5, x + 8, y + 7, ON_BRASS);
            c.fill(x + 8, y + 2, x + 10, y + 6, ON_BRASS);
            c.fill(x + 10, y + 2, x + 11, y + 4, ON_BRASS);
        } else {
            sunk(x, y, 16, 9, SLOT, SLOT_SHADE, 0xFFFFFFFF);
            // The OFF state shows a short dark dash across the middle of the sunken box.
            c.fill(x + 3, y + 4, x + 13, y + 5, SLOT_SHADE);
        }
        if (hot) {
            // The hover rim is drawn one pixel outside the 16 by 9 box on every side.
            outline(x - 1, y - 1, 18, 11, ON_BUTTON);
        }
        if (!label.isEmpty()) {
            c.text(label, x + 20, y + 1, TEXT_DIM);
        }
        // The same box as the hover test, so the whole box-plus-label area toggles.
        hit(x, y - 1, checkboxWidth(label), 11, action, null, tip);
    }

    /**
     * A tab-strip tab. The selected tab opens onto the slate body under a brass top edge; others are
     * grey plates that lighten on hover, and {@code lit} adds a small lamp dot after the label.
     */
    protected void tab(int x, int y, int tw, String label, boolean selected, boolean lit) {
        // Tabs only draw; they register no hit, so a caller registers any click region itself.
        boolean hot = hot(x, y, tw, TAB_H);
        if (selected) {
            // The selected tab's fill runs one pixel past TAB_H so it covers the line beneath and
            // joins the body.
            c.fill(x, y, x + tw, y + TAB_H + 1, EDGE);
            c.fill(x + 1, y + 1, x + tw - 1, y + TAB_H + 1, SLATE);
            c.fill(x + 1, y + 1, x + tw - 1, y + 3, BRASS);
            c.fill(x + 1, y + 1, x + tw - 1, y + 2, BRASS_HI);
            c.text(label, x + 6, y + 4, TEXT);
        } else {
            // Unselected tabs start one pixel lower and are one pixel shorter, so the selected tab
            // stands above them.
            raised(x, y + 1, tw, TAB_H - 1, hot ? 0xFFA0A0A0 : SLOT, CASING, CASING_SHADE);
            c.text(label, x + 6, y + 4, hot ? 0xFF202020 : ON_CASING);
        }
        if (lit) {
            // The lamp sits three pixels after the label; the two fills form a small plus, bright
            // amber when selected and dim amber otherwise.
            int dotX = x + 6 + host.width(label) + 3;
            c.fill(dotX, y + 5, dotX + 3, y + 8, selected ? LAMP_ON : 0xFFB35A00);
            c.fill(dotX + 1, y + 4, dotX + 2, y + 9, selected ? LAMP_ON : 0xFFB35A00);
        }
    }

    // ---- popups ----

    /** Open a dropdown anchored at (ax, ay). Items that do not fit the panel height wrap into columns. */
    protected void openPopup(int ax, int ay, List<String> labels, List<Runnable> actions, int current) {
        // Each column is as wide as the widest label plus 14 pixels; the anchor is only stored
        // here and the popup is painted by end.
        int width = 0;
        for (String label : labels) {
            width = Math.max(width, host.width(label) + 14);
        }
        popup = new Popup(ax, ay, width, labels, actions, current);
    }

    /**
     * Lays the popup out and paints it, and registers its item hits; runs from end, after all page
     * hits.
     */
    private void drawPopup() {
        Popup p = popup;
        if (p == null) {
            return;
        }
        c.layer();
        int rows = p.labels().size();
        // Rows per column are bounded by the panel height at 12 pixels per item. Example: h=200
        // with 20 items gives visible = min(20, 188/12) = 15.
        int visible = Math.max(1, Math.min(rows, (h - 12) / 12));
        // Continuing: columns = ceil(20/15) = 2 and perColumn = ceil(20/2) = 10, so the items are
        // spread evenly across columns instead of filling the first.
        int columns = Math.max(1, (rows + visible - 1) / visible);
        int perColumn = (rows + columns - 1) / columns;
        int pw = p.w() * columns;
        int ph = perColumn * 12 + 4;
        // The popup is clamped inside the panel's right edge; when it is too wide for both limits,
        // the left limit wins because max is applied last.
        int px = Math.max(left + 2, Math.min(p.x(), left + w - 8 - pw));
        int py = p.y();
        // Flip above the anchor when it would run off the foot, then clamp into the panel.
        if (py + ph > top + h - 2) {
            // The flipped position puts the popup's foot 14 pixels above the anchor.
            py = Math.max(top + 2, p.y() - 14 - ph);
        }
        if (py + ph > top + h - 2) {
            // If flipping still overflows, the popup is pinned to the foot of the panel, but never
            // above top + 2.
            py = Math.max(top + 2, top + h - 2 - ph);
        }

        // The casing frame extends three pixels past the item area on each side.
        casing(px - 3, py - 3, pw + 6, ph + 6);
        for (int i = 0; i < rows; i++) {
            // Items fill column by column: index 12 with perColumn 10 lands in column 1, row 2.
            int column = i / perColumn;
            int row = i % perColumn;
            int ix = px + column * p.w();
            int iy = py + 2 + row * 12;
            boolean hot = mx >= ix && mx < ix + p.w() && my >= iy && my < iy + 12;
            // The current item is shown in brass even when the cursor is on another one; hover
            // shading applies only to the others.
            if (i == p.current()) {
                raised(ix + 1, iy, p.w() - 2, 12, BRASS, BRASS_HI, BRASS_DIM);
            } else if (hot) {
                c.fill(ix + 1, iy, ix + p.w() - 1, iy + 12, 0xFFE0E0E0);
            }
            c.text(p.labels().get(i), ix + 7, iy + 2, i == p.current() ? ON_BRASS : ON_CASING);
            // Item hits are inset two pixels from the column edges and carry no tooltip or right
            // action.
            hits.add(new Hit(ix + 2, iy, p.w() - 4, 12, p.actions().get(i), null, null, true));
        }
    }

    /** A button-faced raised plate, lighter when hot. */
    protected void bevel(int x, int y, int bw, int bh, boolean hot) {
        // The same face, light and shade set as an unlit hot or normal button.
        raised(x, y, bw, bh, hot ? BUTTON_HOT : BUTTON, hot ? BUTTON_HOT_LIGHT : BUTTON_LIGHT, hot ? BUTTON_HOT_SHADE : BUTTON_SHADE);
    }

    /** A sunken well with a slate rim. */
    protected void well(int x, int y, int ww, int wh, int fill) {
        // The well's shade is the dark slate edge and its light the slate rim.
        sunk(x, y, ww, wh, fill, SLATE_EDGE, SLATE_RIM);
    }

    // ---- bars ----

    /** A strength bar (0..1) with segment seams. */
    protected void bar(int x, int y, int bw, int bh, double fraction, int color) {
        well(x, y, bw, bh, WELL);
        // The fraction is clamped to 0..1 and a NaN or infinite value counts as 0. Example: bw=52
        // and 0.5 give round(50*0.5) = 25 pixels.
        int fillW = (int) Math.round((bw - 2) * (Double.isFinite(fraction) ? Math.max(0, Math.min(1, fraction)) : 0));
        if (fillW > 0) {
            segments(x + 1, y + 1, x + 1 + fillW, y + bh - 1, color);
        }
    }

    /** A centred bar for signed dials (-1..1): fills right of centre for +, left for -. */
    protected void centredBar(int x, int y, int bw, int bh, double fraction, int color) {
        well(x, y, bw, bh, WELL);
        // The centre is at x + bw/2; each side has bw/2 - 1 pixels to fill.
        int mid = x + bw / 2;
        // Clamped to -1..1, with a non-finite value treated as 0.
        double f = Double.isFinite(fraction) ? Math.max(-1, Math.min(1, fraction)) : 0;
        int half = (int) Math.round((bw / 2 - 1) * Math.abs(f));
        if (half > 0) {
            if (f > 0) {
                // Positive values fill from one pixel right of the centre line, negative values
                // end at it.
                segments(mid + 1, y + 1, mid + 1 + half, y + bh - 1, color);
            } else {
                segments(mid - half, y + 1, mid, y + bh - 1, color);
            }
        }
        // The centre line is drawn last so it stays visible over either fill.
        c.fill(mid, y, mid + 1, y + bh, TEXT_DIM);
    }

    /** Solid indicator fill with a top sheen, a darker foot and faint segment seams. */
    protected void segments(int x, int y, int sx1, int sy1, int color) {
        // An empty or inverted box draws nothing.
        if (sx1 <= x || sy1 <= y) {
            return;
        }
        c.fill(x, y, sx1, sy1, color);
        // The sheen needs at least three rows and the foot at least four, so a thin bar keeps some
        // of its plain colour.
        if (sy1 - y >= 3) {
            c.fill(x, y, sx1, y + 1, mix(color, 0xFFFFFFFF, 0.45));
        }
        if (sy1 - y >= 4) {
            c.fill(x, sy1 - 1, sx1, sy1, mix(color, 0xFF000000, 0.35));
        }
        int seam = mix(color, 0xFF000000, 0.55);
        // Seams fall every five pixels from x + 5 and stop before the last pixel, so no seam sits
        // on the fill's right edge.
        for (int sx = x + 5; sx < sx1 - 1; sx += 5) {
            c.fill(sx, y, sx + 1, sy1, seam);
        }
    }

    // ---- low-level quad helpers ----

    /** One flat-shaded triangle. */
    protected void triangle(float x0, float y0, float x1, float y1, float x2, float y2, int color) {
        // The sign of the cross product gives the winding; a clockwise order is kept and the other
        // is swapped.
        double area2 = (double) (x1 - x0) * (y2 - y0) - (double) (y1 - y0) * (x2 - x0);
        if (area2 < 0) {
            // A triangle is sent as a quad whose last vertex repeats the third.
            c.quad(x0, y0, x2, y2, x1, y1, x1, y1, color);
        } else {
            c.quad(x0, y0, x1, y1, x2, y2, x2, y2, color);
        }
    }

    // ---- text ----

    /** Translate a console key under this console's lang prefix. */
    protected String tr(String key, Object... args) {
        // The prefix is joined to the key before the host translates it, so callers pass only the
        // console-relative part.
        return host.tr(langPrefix + key, args);
    }

    /** Truncate with an ellipsis so the text never overflows {@code maxW}. */
    protected String fit(String s, int maxW) {
        // A null string becomes empty text.
        if (s == null) {
            return "";
        }
        if (host.width(s) <= maxW) {
            return s;
        }
        String ellipsis = "...";
        int ew = host.width(ellipsis);
        // When not even the ellipsis fits, nothing is shown.
        if (maxW <= ew) {
            return "";
        }
        int n = s.length();
        // Characters are dropped one at a time from the end, measuring each prefix, until prefix
        // plus ellipsis fits; if none fit, the result is the ellipsis alone.
        while (n > 0 && host.width(s.substring(0, n)) + ew > maxW) {
            n--;
        }
        // Trailing spaces are stripped so the ellipsis follows the last visible character.
        return s.substring(0, n).stripTrailing() + ellipsis;
    }

    /** Draw a clipped line and register the full value as its tooltip when it was clipped. */
    protected void textFit(String s, int x, int y, int maxW, int color) {
        String shown = fit(s, maxW);
        c.text(shown, x, y, color);
        // The tooltip region covers only the drawn text, at least one pixel wide and one line high
        // starting a pixel above the text.
        if (!shown.equals(s) && !s.isEmpty()) {
            hit(x, y - 1, Math.max(1, host.width(shown)), LINE, null, null, List.of(s));
        }
    }

    /** Right-aligned text ending at {@code right}. */
    protected void textRight(String s, int right, int y, int color) {
        // The text ends exactly at right by its measured width.
        c.text(s, right - host.width(s), y, color);
    }

    /** Centred text on a centre X. */
    protected void textCentre(String s, int cx, int y, int color) {
        // Integer halving of the width, so odd widths sit half a pixel left of centre.
        c.text(s, cx - host.width(s) / 2, y, color);
    }

    /** Word-wrap a string into lines no wider than {@code maxW}. */
    protected List<String> wrap(String s, int maxW) {
        List<String> lines = new ArrayList<>();
        // Null or empty input gives an empty list, so wrapAll adds no lines for it.
        if (s == null || s.isEmpty()) {
            return lines;
        }
        StringBuilder line = new StringBuilder();
        for (String word : s.split(" ")) {
            // Words are added while the joined line still fits; the first overflow ends the line.
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (host.width(candidate) <= maxW) {
                line.setLength(0);
                line.append(candidate);
            } else {
                if (!line.isEmpty()) {
                    lines.add(line.toString());
                }
                line.setLength(0);
                // A single word wider than maxW is truncated with an ellipsis rather than split
                // over lines.
                line.append(host.width(word) <= maxW ? word : fit(word, maxW));
            }
        }
        if (!line.isEmpty()) {
            lines.add(line.toString());
        }
        return lines;
    }

    /** Word-wrap across several paragraphs. */
    protected List<String> wrapAll(List<String> paragraphs, int maxW) {
        // Each paragraph starts on a fresh line; empty paragraphs contribute nothing.
        List<String> out = new ArrayList<>();
        for (String p : paragraphs) {
            out.addAll(wrap(p, maxW));
        }
        return out;
    }

    // ---- colour and maths helpers ----

    /** Per-channel linear interpolation between two ARGB colours. */
    static int mix(int a, int b, double t) {
        // t is clamped to 0..1. Example: mixing 0xFF000000 with 0xFFFFFFFF at 0.5 rounds 127.5 to
        // 128 per colour channel, giving 0xFF808080.
        double u = Math.max(0, Math.min(1, t));
        // Unsigned shifts keep the alpha byte positive for colours with the top bit set.
        int aa = a >>> 24 & 0xFF, ar = a >>> 16 & 0xFF, ag = a >>> 8 & 0xFF, ab = a & 0xFF;
        int ba = b >>> 24 & 0xFF, br = b >>> 16 & 0xFF, bg = b >>> 8 & 0xFF, bb = b & 0xFF;
        int oa = (int) Math.round(aa + (ba - aa) * u);
        int or = (int) Math.round(ar + (br - ar) * u);
        int og = (int) Math.round(ag + (bg - ag) * u);
        int ob = (int) Math.round(ab + (bb - ab) * u);
        return oa << 24 | or << 16 | og << 8 | ob;
    }

    /** Replace a colour's alpha channel. */
    static int alpha(int color, int a) {
        // The new alpha is clamped to 0..255 and the RGB bits are kept.
        return Math.max(0, Math.min(255, a)) << 24 | (color & 0x00FFFFFF);
    }


    /** Clamp an int into [lo, hi]. */
    static int clampInt(int v, int lo, int hi) {
        // Assumes lo is not above hi; lo is tested first, so it wins otherwise.
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /** Clamp a double into [lo, hi]. */
    static double clamp(double v, double lo, double hi) {
        // The same rule as clampInt for doubles; a NaN fails both tests and is returned unchanged.
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
