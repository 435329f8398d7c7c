package com.alsator.battle.console;

import com.alsator.battle.core.BattleReport;
import com.alsator.battle.core.HeaderStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The battle console: a todo board on the left, one of three pages beside it, a status slate in the
 * top bar and the page tabs, weapons switch and fire button in the foot bar.
 */
public final class BridgeConsole {

    /** The smallest console size. */
    public static final int MIN_W = 440;
    public static final int MIN_H = 256;
    /** The largest console size. */
    public static final int MAX_W = 800;
    public static final int MAX_H = 490;
    /** Padding between the window edge and the frame. */
    public static final int MARGIN = 12;

    // --- the palette every page shares ------------------------------------------------------------

    static final int OUTLINE = 0xFF000000;
    static final int HIGHLIGHT = 0xFFFFFFFF;
    static final int FACE = 0xFFC6C6C6;
    static final int FACE_HOT = 0xFFD8D8D8;
    static final int RECESSED = 0xFF8B8B8B;
    static final int SHADOW = 0xFF555555;
    static final int LABEL = 0xFF404040;
    static final int DIM = 0xFF6B6B6B;
    static final int INK = 0xFF202020;

    // --- the brushed steel plate the console is drawn on ------------------------------------------

    /** The outer outline of the plate. */
    static final int FRAME_OUT = 0xFF0B0D0E;
    /** The steel plate itself. */
    static final int STEEL = 0xFF6F7C85;
    /** The plate's top and left lit edge. */
    static final int STEEL_LIT = 0xFF96A3AB;
    static final int STEEL_DARK = 0xFF48535B;
    /** The plate's bottom and right shadow edge. */
    static final int STEEL_DEEP = 0xFF2E363C;
    /** Brushed streaks on the plate. */
    static final int STEEL_STREAK = 0xFF78858E;
    static final int STEEL_STREAK_DARK = 0xFF66727B;

    // --- stencils and paper -----------------------------------------------------------------------

    /** Text stencilled straight on the plate. */
    static final int STENCIL = 0xFFECEDE6;
    static final int STENCIL_DIM = 0xFFC1C8C4;
    /** The todo board, the status slate and the active tab. */
    static final int PAPER = 0xFFDEE5E4;
    static final int PAPER_FLECK = 0xFFCFD8D8;
    /** The paper's top highlight line. */
    static final int PAPER_HOT = 0xFFE9EFEE;
    static final int WIPED = 0xF0E4EAE9;
    static final int NOTE = 0xFFF1E08A;
    static final int NOTE_EDGE = 0xFFB9A64A;

    // --- inks on paper ----------------------------------------------------------------------------

    /** Titles, column heads and the foot line of the board. */
    static final int PRINT = 0xFF2A4A78;
    /** Secondary ink: hints and muted cells. */
    static final int PRINT_SOFT = 0xFF6F86A6;
    /** Ruled lines between rows and columns. */
    static final int PRINT_RULE = 0xFFB4C3C8;
    static final int TINT_LIFT = 0xFFC8D6E1;
    static final int TINT_SEAM = 0xFFB6C6D3;
    static final int TINT_STRUCT = 0xFFA9BCCB;

    static final int RED = 0xFFCE2E24;
    static final int BLACK = 0xFF242424;
    static final int BLUE = 0xFF2752B8;
    static final int GREEN = 0xFF2C8A3E;
    static final int YELLOW = 0xFFE7AF0C;

    // --- tags, tabs and the fire button -----------------------------------------------------------

    static final int TAG = 0xFFF4F4EE;
    static final int TAG_HOT = 0xFFFFFFFF;
    /** The dark outline of tags and tabs. */
    static final int TAG_EDGE = 0xFF151515;
    static final int TAG_INK = 0xFF1B1B1B;
    static final int TAG_FREE = 0xFFF2A62B;
    static final int TAG_ARMED = 0xFFE8574A;
    /** An inactive tab. */
    static final int TAB_OFF = 0xFFB9C3C4;
    static final int TAB_OFF_INK = 0xFF4F5A63;

    /** The fire button: face and darker rim. */
    static final int BUTTON = 0xFFD8321F;
    static final int BUTTON_DEEP = 0xFF8E1C12;
    /** The fire button's highlight, up-left. */
    static final int BUTTON_LIT = 0xFFF2654E;
    static final int GLINT = 0x12FFFFFF;
    static final int HIGHLIGHTER = 0x55E7C21C;

    // --- sizes the regions share ------------------------------------------------------------------

    static final String L = "battle.create_stats.";
    static final int SIDE = 8;
    static final int GAP = 8;
    static final int LINE = 11;
    static final int TAG_H = 12;

    /**
     * These durations share the tick units of clock, the same units used for the 10-tick blink
     * phase and the fresh-hit window.
     */
    static final long CONFIRM_TICKS = 60L;
    static final long OPTIMISTIC_TICKS = 100L;
    /** How long a hit or a finished job counts as fresh. */
    static final long FRESH_TICKS = 600L;
    private static final int MOUSE_RIGHT = 1;

    /**
     * Measures text widths in GUI pixels for the layout decisions that size tabs, the slate and
     * the foot bar.
     */
    private final ConsoleHost host;
    /**
     * Read on every render, so a report passed to accept shows on the next frame.
     */
    private BattleReport r;
    @Nullable private ShapeView shape;
    @Nullable private DetailView detail;
    private Page page;
    /**
     * Tick count that drives the slate blink, hit and survey ages, and which finished jobs are
     * listed.
     */
    private long clock;

    /** The pages that can fill the area beside the todo board. */
    public enum Page {
        BOARD("board"), GUNS("guns"), SETUP("setup");

        /**
         * Builds the translation keys "tab.<key>" and "tab.<key>.hint" in the foot bar.
         */
        final String key;

        Page(String key) {
            this.key = key;
        }
    }

    /**
     * A rectangle registered during a frame with an optional left-click action and optional
     * tooltip lines; contains treats the right and bottom edges as outside, so a Hit at x=10 with
     * w=5 covers px 10 up to but not including 15.
     */
    private record Hit(int x, int y, int w, int h, @Nullable Runnable left, @Nullable List<String> tip) {
        boolean contains(double px, double py) {
            return px >= x && py >= y && px < x + w && py < y + h;
        }

        @Nullable
        public Runnable left() {return left;}

        @Nullable
        public List<String> tip() {return tip;}
    }

    // --- console state that lives as long as the screen -------------------------------------------

    private JobBoard jobs = new JobBoard();
    /** The board's selected job tag, or null. */
    @Nullable private String selectedJob;
    private int todoScroll;

    private final Map<String, Long> confirmUntil = new HashMap<>();
    private final Map<Integer, long[]> optimistic = new HashMap<>();

    // --- the current frame ------------------------------------------------------------------------

    private ConsoleCanvas c;
    /**
     * The console rectangle inside the window, recomputed by every render call.
     */
    private int left, top, w, h;
    private int mx, my;
    private boolean compact;
    private int topH, footH;
    /** The todo board's rect this frame. */
    private int todoX0, todoX1, todoY0, todoY1;
    /**
     * Filled in drawing order during one frame, so a later region drawn on top also sits later in
     * the list.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final List<int[]> marks = new ArrayList<>();
    /**
     * Wrapped lines of the winning tip, or an empty list when the cursor is over no tip; replaced
     * on each render.
     */
    private List<String> tooltip = List.of();

    /**
     * A null page starts on BOARD; the job board, scroll and selection begin empty.
     */
    public BridgeConsole(ConsoleHost host, BattleReport r, @Nullable ShapeView shape, @Nullable DetailView detail, @Nullable Page page, long clock) {
        this.host = host;
        this.r = r;
        this.shape = shape;
        this.detail = detail;
        this.page = page == null ? Page.BOARD : page;
        this.clock = clock;
    }

    /** Takes a new report and views. */
    public void accept(BattleReport r, @Nullable ShapeView shape, @Nullable DetailView detail, long clock) {
        this.r = r;
        this.shape = shape;
        this.detail = detail;
        this.clock = clock;
    }

    /** Replaces the job board; null is ignored. */
    public void jobs(JobBoard jobs) {
        if (jobs != null) {this.jobs = jobs;}
    }

    public Page page() {return page;}

    public void setPage(Page page) {this.page = page;}

    public List<String> tooltip() {return tooltip;}

    /** The console width for a window this wide, leaving a margin on each side. */
    public static int width(int windowW) {
        // The literals equal twice MARGIN and MIN_W and MAX_W; a 500-pixel window gives 476, while
        // a 300-pixel window still gives 440, so the console overflows the window and left becomes
        // -70.
        return clampInt(windowW - 24, 440, 800);
    }

    /** The console height for a window this high, leaving a margin on each side. */
    public static int height(int windowH) {
        // A 400-pixel window gives 376, which is not compact; a 330-pixel window gives 306, which
        // is compact.
        return clampInt(windowH - 24, 256, 490);
    }

    /** One frame.  Coordinates are GUI pixels, already scaled by the caller. */
    public void render(ConsoleCanvas canvas, int windowW, int windowH, int mx, int my) {
        this.c = canvas;
        w = width(windowW);
        h = height(windowH);
        // Centres the console, so a 900-pixel window with w=800 puts left at 50.
        left = (windowW - w) / 2;
        top = (windowH - h) / 2;
        this.mx = mx;
        this.my = my;
        hits.clear();
        marks.clear();
        // Cleared before any region draws, so hits and tips from the previous frame never leak
        // into this one.
        tooltip = List.of();
        compact = h < 320;
        topH = compact ? 22 : 40;
        // The full-size foot bar is 2*11+4 = 26 pixels high, against 22 when compact.
        footH = compact ? 22 : 2 * LINE + 4;

        jobs.update(r, detail, clock);

        frame();
        topBar();

        int sideL = left + SIDE;
        int sideR = left + w - SIDE;
        int bodyT = top + topH;
        int bodyB = top + h - footH;

        // The board takes 29% of the width within 132..226: w=600 gives 174, w=440 gives 127
        // raised to 132, and w=800 gives 232 cut to 226.
        int todoW = clampInt(w * 29 / 100, 132, 226);
        todoBoard(sideL, bodyT, sideL + todoW, bodyB);

        // The page starts one GAP right of the board and runs to the right side margin.
        int swapX = sideL + todoW + GAP;
        switch (page) {
            case BOARD -> boardPage(swapX, bodyT, sideR, bodyB);
            case GUNS -> gunsPage(swapX, bodyT, sideR, bodyB);
            case SETUP -> setupPage(swapX, bodyT, sideR, bodyB);
        }

        // Drawn after the page so its tabs and button sit on top of the page and come later in
        // hits.
        footBar();

        // the last registered hit under the cursor that has a tip wins
        for (int k = hits.size() - 1; k >= 0; k--) {
            Hit hit = hits.get(k);
            if (hit.tip() != null && !hit.tip().isEmpty() && hit.contains(mx, my)) {
                // Tips are wrapped to 220 pixels so a long hint cannot run past the console.
                tooltip = wrapAll(hit.tip(), 220);
                break;
            }
        }
    }

    /** The steel plate: outer outline, plate, brushed streaks, lit and dark edges, and a screw at
        each corner. */
    private void frame() {
        // The plate fill is inset by one pixel, leaving FRAME_OUT as a 1-pixel outline.
        c.fill(left, top, left + w, top + h, FRAME_OUT);
        c.fill(left + 1, top + 1, left + w - 1, top + h - 1, STEEL);
        for (int y = top + 2; y < top + h - 2; y++) {
            // rows of the top and foot bars get more and longer streaks
            boolean worked = y < top + topH || y >= top + h - footH;
            // A per-row value from the row and the console's left edge; each pass hashes it again
            // to place its own streak.
            int rowHash = hash(y, left, 7);
            int passes = worked ? 2 : 1;
            for (int pass = 0; pass < passes; pass++) {
                int hh = hash(y, pass, rowHash);
                // Runs are 10 plus a remainder, so at most 69 pixels in bar rows and at most 12 in
                // body rows.
                int run = 10 + hh % (worked ? 60 : 3);
                // The unsigned shift keeps the position non-negative, and the Math.max guard
                // avoids a modulo by zero if run ever nears the plate width.
                int x = left + 2 + (hh >>> 8) % Math.max(1, w - 4 - run);
                // in the body rows only streaks reaching into the side margins are drawn
                if (worked || x <= left + SIDE - 1 || x + run >= left + w - SIDE + 1) {
                    // The right end is cut at left+w-2 so streaks never cover the shadow edge, and
                    // the hash parity picks between the two streak shades.
                    c.fill(x, y, Math.min(left + w - 2, x + run), y + 1, (hh & 1) == 0 ? STEEL_STREAK : STEEL_STREAK_DARK);
                }
            }
        }
        // The lit and deep edges are drawn after the streaks, so no streak breaks them.
        c.fill(left + 1, top + 1, left + w - 1, top + 2, STEEL_LIT);
        c.fill(left + 1, top + 1, left + 2, top + h - 1, STEEL_LIT);
        c.fill(left + 1, top + h - 2, left + w - 1, top + h - 1, STEEL_DEEP);
        c.fill(left + w - 2, top + 1, left + w - 1, top + h - 1, STEEL_DEEP);
        // each screw occupies 5x5 pixels from the given top-left corner
        screw(left + 3, top + 3);
        // w-8 leaves the 5-pixel head 3 pixels inside the right edge, mirroring the left+3 inset.
        screw(left + w - 8, top + 3);
        screw(left + 3, top + h - 8);
        screw(left + w - 8, top + h - 8);
    }

    /** One 5x5 screw head with a slot across the middle. */
    private void screw(int x, int y) {
        // Two crossed rectangles form the outline with the corners cut off, then a 3x3 face with a
        // 1-pixel slot across its middle row.
        c.fill(x + 1, y, x + 4, y + 5, 0xFF262D32);
        c.fill(x, y + 1, x + 5, y + 4, 0xFF262D32);
        c.fill(x + 1, y + 1, x + 4, y + 4, 0xFFA9B3B9);
        c.fill(x + 1, y + 2, x + 4, y + 3, 0xFF39424A);
    }

    /** The header: stencilled title and ship on the left, the status slate to the right. */
    private void topBar() {
        String title = tr("frame.title");
        String station = tr("frame.station");

        int textL = left + 10;
        // The header text sits 2 pixels higher in compact mode, where the bar is only 22 pixels
        // tall.
        int y = compact ? top + MARGIN - 5 : top + MARGIN - 3;

        // the slate starts after the title, but never left of 38% of the width
        int slateL = Math.max(textL + host.width(title) + 14, left + w * 38 / 100);
        // The room left for the second header line, keeping 12 pixels clear of the slate.
        int inkW = slateL - textL - 12;

        // The station name heads the bar only when not compact and it fits; otherwise the title
        // leads and the ship line is dropped in compact mode.
        if (compact || host.width(station) > inkW) {
            c.text(title, textL, y, STENCIL);
            if (!compact) {
                c.text(fit(shipTitle(), inkW), textL, y + 12, STENCIL_DIM);
            }
        } else {
            c.text(station, textL, y, STENCIL);
            c.text(fit(title + "   " + shipTitle(), inkW), textL, y + 12, STENCIL_DIM);
        }

        // The slate fills the bar's height minus small insets, 3 pixels in compact mode and 5 and
        // 4 pixels otherwise.
        statusSlate(slateL, top + (compact ? 3 : 5), left + w - 10, top + topH - (compact ? 3 : 4));
    }

    /** The ship's name, or the ground size for ground surveys, upper case. */
    private String shipTitle() {
        // A ground survey shows its size instead of a ship name, and an empty ship name falls back
        // to the generic ship label.
        return (r.ground()
            ? tr("frame.ground", r.groundSize())
            : (r.shipName().isEmpty() ? tr("frame.ship") : r.shipName())).toUpperCase(Locale.ROOT);
    }

    /** The status slate: state name and integrity on top, details and losses below (one line when
        compact), with the full status as tooltip. */
    private void statusSlate(int x0, int y0, int x1, int y1) {
        paper(x0, y0, x1, y1, false);

        HeaderStatus.Status s = r.status(clock);
        HeaderStatus.Kind k = s.kind();
        // The lamp is mapped to a palette ink: amber prints in BLACK and grey prints in BLUE.
        int light = switch (k.lamp()) {
            case RED -> RED;
            case AMBER -> BLACK;
            case GREEN -> GREEN;
            case GREY -> BLUE;
        };
        // blinking states hide their name on every other 10-tick phase
        boolean flash = k.blinks() && (clock / 10) % 2 == 1;
        String name = tr("slate." + k.key());
        List<String> details = slateDetails(s);

        // Without a reference shape there is no integrity to show, so the slate prints "?" and the
        // loss line says integrity is unknown.
        String integrity = r.hasReference() ? permilleText(r.integrityPermille()) : "?";
        String loss = !r.hasReference()
            ? tr("integrity.unknown")
            : r.lostCount() == 0 ? tr("slate.none_lost", group(r.refCount())) : tr("slate.lost", group(r.lostCount()), group(r.refCount()));

        // The usable width inside 6-pixel padding on both sides.
        int inner = (x1 - x0) - 6 - 6;
        if (!compact) {
            // two lines: name and integrity at double size, then details and losses
            int detailScale = 2;
            int integrityW = gw(integrity, detailScale);
            // The name is printed double size only if it, two GAPs and the integrity figure all
            // fit; otherwise it drops to single size while the integrity stays double.
            int nameScale = gw(name, detailScale) + 2 * GAP + integrityW <= inner ? 2 : 1;
            if (!flash) {
                grease(name, x0 + 6, y0 + 3, light, nameScale);
            }
            // The integrity figure is right-aligned against the padding and is always drawn, even
            // during a blink.
            grease(integrity, x1 - 6 - integrityW, y0 + 3, BLACK, detailScale);
            // The loss text is right-aligned and capped at half the inner width; fit shortens
            // anything longer.
            int risoX = x1 - 6 - Math.min(host.width(loss), inner / 2);
            c.text(fit(loss, inner / 2), risoX, y0 + 21, PRINT);
            // The detail takes whatever space is left between the left padding and the loss text,
            // less one GAP.
            grease(firstFitting(details, risoX - GAP - (x0 + 6)), x0 + 6, y0 + 21, light, 1);
        } else {
            // one line: name, detail, integrity
            int integrityW = gw(integrity, 1);
            int nameW = gw(name, 1);
            if (!flash) {
                grease(fitG(name, inner - integrityW - 10), x0 + 5, y0 + 4, light, 1);
            }
            grease(integrity, x1 - 5 - integrityW, y0 + 4, BLACK, 1);
            // The detail starts after the name, using the same cap the name was fitted to.
            int detailX = x0 + 5 + Math.min(nameW, inner - integrityW - 10) + GAP;
            int detailW = (x1 - 5 - integrityW - GAP) - detailX;
            // The detail is drawn only if more than 30 pixels remain; narrower gaps stay blank.
            if (detailW > 5 * 6) {
                grease(firstFitting(details, detailW), detailX, y0 + 4, light, 1);
            }
        }

        // The tooltip always holds the full status, the state's hint and the loss line, even when
        // the slate shows less.
        List<String> hint = new ArrayList<>();
        hint.add(statusText(s));
        hint.add(tr("status." + k.key() + ".hint"));
        hint.add(loss);
        // The slate has no click action, only a tooltip.
        hit(x0, y0, x1 - x0, y1 - y0, null, hint);
        // The overlay is drawn after the slate's contents so it covers them.
        acrylic(x0, y0, x1, y1);
    }

    /** The detail line under the state name, as alternative phrasings, longest first. */
    private List<String> slateDetails(HeaderStatus.Status s) {
        long age = r.hitAge(clock);
        // Only a non-negative age under FRESH_TICKS produces hit text; older or missing hits leave
        // it empty.
        String hit = age >= 0 && age < FRESH_TICKS ? tr("slate.hit", age(age)) : "";
        return switch (s.kind()) {
            // Each list runs longest first so firstFitting can fall back to shorter phrasings.
            case FIRE -> hit.isEmpty() ? List.of(place(s.place())) : List.of(place(s.place()) + ". " + hit, hit);
            // Only the first entry of r.hits() is named.
            case UNDER_FIRE -> r.hits().isEmpty() ? List.of(hit) : List.of(hit + ": " + place(r.hits().get(0).place()), hit);
            case SURVEYING -> List.of(tr("slate.surveying.sub", s.number()));
            case NO_POWER -> List.of(tr("slate.no_power.sub"));
            case WEAPONS_FREE -> List.of(tr("slate.weapons_free.sub"));
            // Without a reference the detail is blank rather than claiming all is clear.
            default -> List.of(r.hasReference() ? tr("slate.all_clear.sub") : "");
        };
    }

    /** The first phrasing that fits the width, upper case; otherwise the last one, cut to fit. */
    private String firstFitting(List<String> details, int maxW) {
        // The list must not be empty, because the fallback reads its last element; slateDetails
        // always returns at least one entry.
        for (String s : details) {
            String t = s.toUpperCase(Locale.ROOT);
            if (gw(t, 1) <= maxW) {return t;}
        }
        return fitG(details.get(details.size() - 1).toUpperCase(Locale.ROOT), maxW);
    }

    /** The full status line for the slate's tooltip. */
    String statusText(HeaderStatus.Status s) {
        return switch (s.kind()) {
            case FIRE -> tr("status.fire", place(s.place()));
            case UNDER_FIRE -> tr("status.under_fire", s.number());
            case SURVEYING -> tr("status.surveying", s.number());
            default -> tr("status." + s.kind().key());
        };
    }

    /** The foot bar: page tabs, the weapons safe/free switch, the last survey age and the fire
        button. */
    private void footBar() {
        // The top edge of the foot bar; every foot element is placed relative to it.
        int faceT = top + h - footH;

        int tx = left + 10;
        for (Page p : Page.values()) {
            String label = tr("tab." + p.key).toUpperCase(Locale.ROOT);
            int bw = host.width(label) + 14;
            boolean on = p == page;

            // the active tab stands taller
            int tt = on ? faceT + 1 : faceT + 4;
            int bb = faceT + footH - 4;
            c.fill(tx, tt, tx + bw, bb, TAG_EDGE);
            c.fill(tx + 1, tt + 1, tx + bw - 1, bb - 1, on ? PAPER : TAB_OFF);
            if (on) {
                c.fill(tx + 1, tt + 1, tx + bw - 1, tt + 2, PAPER_HOT);
            }
            // Centres a 7-pixel line of text between the tab's top and bottom.
            c.text(label, tx + 7, tt + ((bb - tt) - 7) / 2, on ? PRINT : TAB_OFF_INK);

            // The lambda captures the loop's p, so each tab switches to its own page.
            hit(tx, tt, bw, bb - tt, () -> setPage(p), List.of(tr("tab." + p.key + ".hint")));
            // Tabs are 3 pixels apart; after the loop tx marks where the weapons label starts.
            tx += bw + 3;
        }

        // the fire button at the right end
        int rad = Math.max(7, footH / 2 - 3);
        int fcx = left + w - MARGIN - rad;
        int fcy = faceT + footH / 2 - 1;

        // The layers go from back to front: an outline disc shifted down one pixel, the dark rim,
        // the face, and an up-left highlight.
        disc(fcx, fcy + 1, rad + 1, TAG_EDGE);
        disc(fcx, fcy, rad, BUTTON_DEEP);
        disc(fcx, fcy, rad - 1, BUTTON);
        disc(fcx - rad / 3, fcy - rad / 3, Math.max(1, rad / 3), BUTTON_LIT);
        ring(fcx, fcy, rad + 2, 0x9AE6F0F5, 1);

        // The clickable square reaches 2 pixels past the radius on each side, 2*rad+5 pixels wide.
        hit(fcx - rad - 2, fcy - rad - 2, rad * 2 + 5, rad * 2 + 5, () -> send(14, 0, 0), List.of(tr("guns.fire"), tr("guns.fire.hint")));

        String firing = tr("foot.fire");
        // The caption ends 8 pixels left of the button.
        int firingX = fcx - rad - 8 - host.width(firing);
        int inkY = faceT + (footH - 7) / 2;
        // The switch box starts 5 pixels after the weapons label, which itself begins 12 pixels
        // past the last tab.
        int offX = tx + 12 + host.width(tr("foot.weapons")) + 5;
        int optW = Math.max(host.width(tr("foot.safe")), host.width(tr("foot.free"))) + 10;
        // The box holds two option slots of equal width with 6 pixels of padding.
        int bdW = optW * 2 + 6;
        // the fire caption only shows when it clears the weapons switch
        boolean showFiring = firingX > offX + bdW + 12;
        if (showFiring) {
            c.text(firing, firingX, inkY, STENCIL);
        }

        c.text(tr("foot.weapons"), tx + 12, inkY, STENCIL);
        c.fill(offX, faceT + 4, offX + bdW, faceT + footH - 4, TAG_EDGE);
        c.fill(offX + 1, faceT + 5, offX + bdW - 1, faceT + footH - 5, PAPER);
        // The result selects the second slot (FREE) when it equals 1, and the first (SAFE)
        // otherwise.
        boolean freePending = option(100, r.weaponsFree() ? 1 : 0) == 1;
        int optY = faceT + (footH - TAG_H) / 2;
        List<String> noteSafe = r.weaponsByRedstone()
            ? List.of(tr("weapons.by_redstone")) : List.of(tr("guns.safe"), tr("guns.safe.hint"));
        List<String> noteFree = r.weaponsByRedstone()
            ? List.of(tr("weapons.by_redstone")) : List.of(tr("guns.free"), tr("guns.free.hint"));
        // weapons controlled by redstone cannot be switched here
        slotRow(offX + 2, optY, optW, new String[]{tr("foot.safe"), tr("foot.free")}, freePending ? 1 : 0,
            r.weaponsByRedstone() ? null : v -> setWeapons(v == 1),
            new int[]{TAG, TAG_FREE}, List.of(noteSafe, noteFree));

        // the age of the last survey, shown only where it fits
        int statusX = offX + bdW + 14;
        // A negative surveyedAt means no survey is on record, so nothing is shown.
        String status = r.surveyedAt() < 0 ? "" : tr("foot.surveyed", age(clock - r.surveyedAt())).toUpperCase(Locale.ROOT);
        // The right limit is the fire caption when it shows, and the button otherwise, with 12
        // pixels of clearance either way.
        if (!status.isEmpty() && statusX + host.width(status) <= (showFiring ? firingX - 12 : fcx - rad - 12)) {
            c.text(status, statusX, inkY, STENCIL_DIM);
        }
    }

    // --- the todo board ---------------------------------------------------------------------------

    /** The todo board: open jobs, then finished ones, scrolled, with column heads and a foot line. */
    private void todoBoard(int x0, int y0, int x1, int y1) {
        // The board's rectangle is kept in fields for the rest of the frame.
        this.todoX0 = x0;
        this.todoX1 = x1;
        this.todoY0 = y0;
        this.todoY1 = y1;
        paper(x0, y0, x1, y1, true);
        // The text and ruled lines run 5 pixels inside the paper on each side.
        int tx = x0 + GAP - 3;
        int rx = x1 - GAP + 3;

        List<JobBoard.Job> open = jobs.jobs();
        List<JobBoard.Done> done = jobs.done(clock);

        c.text(tr("jobs.title"), tx, y0 + 5, PRINT);
        String foot = tr("jobs.open", open.size());
        c.text(foot, rx - host.width(foot), y0 + 5, PRINT_SOFT);
        c.fill(tx - 1, y0 + 15, rx + 1, y0 + 16, PRINT);

        // narrow boards drop the NEEDS column
        boolean wide = x1 - x0 >= 176;
        int noX = tx;
        int jobX = tx + 16;
        // On a narrow board the NEEDS column is pushed past rx, so the job column takes the whole
        // row.
        int reqX = wide ? rx - 50 : rx + 4;
        int headY = y0 + 19;
        c.text(tr("jobs.col.no"), noX, headY, PRINT_SOFT);
        c.text(fit(tr("jobs.col.job"), reqX - jobX - 4), jobX, headY, PRINT_SOFT);
        if (wide) {
            c.text(tr("jobs.col.needs"), reqX, headY, PRINT_SOFT);
        }
        c.fill(tx - 1, y0 + 29, rx + 1, y0 + 30, PRINT);

        int rowH = compact ? 21 : 29;
        // The board page keeps room for a second foot line with the plan hint, but only when not
        // compact.
        int footH2 = compact ? 12 : (page == Page.BOARD ? 24 : LINE + 3);
        int listT = y0 + 31;
        int listB = y1 - footH2;
        // At least one row is always counted, even when the list area is shorter than a row.
        int rowsShown = Math.max(1, (listB - listT) / rowH);
        int total = open.size() + done.size();
        // With 10 rows in total and 4 shown, the scroll is held to 0..6; a list that fits pins it
        // at 0.
        todoScroll = clampInt(todoScroll, 0, Math.max(0, total - rowsShown));

        // column rules
        c.fill(jobX - 3, y0 + 16, jobX - 2, listT + Math.min(rowsShown, Math.max(1, total)) * rowH, PRINT_RULE);
        if (wide) {
            c.fill(reqX - 4, y0 + 16, reqX - 3, listT + Math.min(rowsShown, Math.max(1, total)) * rowH, PRINT_RULE);
        }

        if (total == 0) {
            // an empty board says so, with a hint centred below
            int birdY = (listT + listB) / 2 - 12;
            String gone = tr("jobs.none");
            c.text(gone, (x0 + x1 - host.width(gone)) / 2, birdY, PRINT);
            for (String line : wrap(tr("jobs.none.hint"), rx - tx - 8)) {
                birdY += LINE;
                // Hint lines stop before they would cross the foot area.
                if (birdY + 9 > listB) {break;}
                c.text(line, (x0 + x1 - host.width(line)) / 2, birdY, PRINT_SOFT);
            }
        }

        int y = listT;
        int shown = 0;
        // Rows are numbered with open jobs first and finished jobs after them, so with 3 open jobs
        // row 4 is done.get(1).
        for (int row = todoScroll; row < total && shown < rowsShown; row++, shown++, y += rowH) {
            if (row < open.size()) {
                // Only absolute row 0 is flagged, so the first open job loses its flag once the
                // list is scrolled.
                jobRow(open.get(row), row == 0, noX, jobX, reqX, wide, tx, rx, y, rowH);
            } else {
                doneRow(done.get(row - open.size()), noX, jobX, reqX, wide, rx, y, rowH);
            }
            c.fill(tx - 1, y + rowH - 1, rx + 1, y + rowH, PRINT_RULE);
        }

        // the foot line: totals, plus how many rows are scrolled out of view
        int footL = y1 - footH2 + 3;
        c.fill(tx - 1, footL - 2, rx + 1, footL - 1, PRINT);
        // With 10 rows in total, a scroll of 2 and 4 shown, 4 rows are hidden below the view.
        int hidden = Math.max(0, total - todoScroll - rowsShown);
        String more = tr("jobs.foot", open.size(), done.size());
        String cue = hidden > 0 ? "  " + tr("jobs.more", hidden) : "";
        // When the line is too wide, the cue shortens first, then the totals collapse to the open
        // count, and fit trims whatever still overflows.
        if (host.width(more + cue) > rx - tx && hidden > 0) {
            cue = "  " + tr("jobs.more.short", hidden);
        }
        if (host.width(more + cue) > rx - tx) {
            more = tr("jobs.open", open.size()).toUpperCase(Locale.ROOT);
        }
        c.text(fit(more + cue, rx - tx), tx, footL, PRINT);
        // This matches the extra foot height reserved for the board page above.
        if (!compact && page == Page.BOARD) {
            c.text(fit(tr("jobs.foot.plan"), rx - tx), tx, footL + 10, PRINT_SOFT);
        }

        // The overlay is drawn last so it sits over every row on the board.
        acrylic(x0, y0, x1, y1);
    }

    /** The ink for a job's urgency: red for 0, blue for 2, black otherwise. */
    private int jobInk(JobBoard.Job job) {
        return job.urgency() == 0 ? RED : job.urgency() == 2 ? BLUE : BLACK;
    }
}
