package com.alsator.battle.console;

import com.alsator.battle.core.BattleReport;
import com.alsator.battle.core.HeaderStatus;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.jetbrains.annotations.Nullable;
import com.alsator.battle.core.BattleSystem;
import com.alsator.battle.core.GunState;
import com.alsator.battle.core.PlaceName;
import com.alsator.battle.core.Projection;
import com.alsator.battle.core.RefitRules;
import com.alsator.battle.core.PackedPos;
import com.alsator.battle.core.SalvoResult;
import com.alsator.battle.core.GunArc;
import java.util.function.IntConsumer;

/**
 * Holds two kinds of state. Live state (report, watch, page, clock, confirm windows) persists
 * between frames. Per-frame drawing state (c, mx, my, marks, clip) must be set before any drawing
 * method runs.
 */
public final class BridgeConsole {
    /*
     * Draws the job board rows and the ship sheet of a battle console onto the canvas `c`, reading
     * from the battle report `r` and the optional shape view `shape`. Job rows and done rows each
     * register a region through `hit`, with tooltip lines and an optional click action; clicking a job
     * calls `selectJob`, which toggles `selectedJob` and switches `page`. `boardPage` splits the width
     * between `shipSheet` and `plotBoard`. `shipSheet` picks a banner strip, a placeholder, or
     * `drawings`, which searches for a zoom and cell pooling that fit before drawing. The drawing code
     * shares the hover position `mx`/`my`, the `compact` flag and the `clip` rectangle, and sets
     * `clip` around its ship drawing calls, then clears it.
     */

    /*
     * Draws the parts of a battle console: a legend, a scale bar, section labels on the profile, the
     * ship grid, a fire zigzag, rings around recent losses, numbered job rings and the symbols on the
     * plan. All drawing methods share the marks list, which collects the boxes taken during a frame,
     * so the drawing order matters: whatever is drawn first claims space, and later labels try other
     * spots or are dropped. Methods that need shape or detail return early when it is null. The clock
     * drives both the blinking of burning cells and the ages of losses. Clicking a gun symbol switches
     * page to GUNS and sets arcGun and arcReveal.
     */

    /*
     * Draws the bridge console's board page: a square plot of the projected ship with damage laid over
     * it, a target block with the current target and latest salvo, a gun strip with per-gun mode
     * buttons, and a hit log. Drawing goes through the shared canvas c. Every placed label and leader
     * line records its rectangle in marks so later labels can avoid it. plotBoard sets clip only while
     * the plot is drawn and nulls it afterwards. Times in the report are compared with clock to fade
     * or expire entries, and detail and shape are each checked for null before use.
     */

    /*
     * Draws the guns page of a bridge console onto a canvas and turns clicks on it into commands sent
     * through the host. The page shows a target line with its buttons, and below it either a contact
     * picker, a table alone, or a range plot beside the table. Data comes from the battle report in r
     * and the watch view that watch() replaces. Confirm windows and report ages are measured against
     * the tick clock. Drawing methods record the boxes of what they draw in marks. Labels placed later
     * use those boxes to find a free spot, so the order of drawing within plot matters.
     */

    /*
     * Draws the gun table of the battle console from the current BattleReport and handles clicks on
     * it. The layout drops columns as width shrinks. Each gun gets a row, and one gun at a time can be
     * expanded into train and elevation arc-limit rows. A collapsible problems panel sits at the
     * bottom, and a top-down plan with the expanded gun's arc is drawn only when every row fits. Click
     * callbacks passed to hit and tag either change console state (arcGun, editingGun, problemsOpen,
     * tableScroll) or call send. Mode and weapons clicks also store the chosen value in optimistic as
     * {value, clock + 100}, and gunRow reads the mode back through option(200 + id, ...). table is the
     * entry point and needs r, c, host and watch set.
     */

    /*
     * Draws the bridge console's setup page and describes each gun in words, keeping the controls
     * responsive by laying unconfirmed edits over the last BattleReport. Each user change is stored in
     * the optimistic map with an expiry on the clock and then sent through the host. Readers such as
     * option and shownArc show the pending value until the report agrees or the time runs out. A
     * separate rename mode captures typed characters and keys into editText until Enter sends the new
     * name or Escape drops it. Setup layout runs top to bottom, and each section only draws while the
     * running y still fits above the computed bottom.
     */

    /*
     * Draws the command-bridge console onto a canvas and turns mouse input into actions for the host.
     * While a page draws, each interactive element appends a Hit rectangle with its click action and
     * tooltip, and placeMark reserves label boxes in marks so that later labels avoid earlier ones.
     * mouseClicked and mouseScrolled then resolve input against those rectangles and the scroll bounds
     * saved during drawing, so input always reflects the last drawn frame. Drawing shares the canvas
     * c, the console origin left/top, its size w/h and the mouse position mx/my, and the clock drives
     * two-press confirm buttons. Text goes through host.width for measuring, host.tr for translation
     * and host.send for the action codes in BattleBridgeAction.
     */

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

    /**
     * Opaque ARGB inks; lampInk reuses them for the matching lamp states.
     */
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
     * Latest report from the host; every drawing and wording method reads it, so it must be set
     * before any of them run.
     */
    private BattleReport r;

    /**
     * Null means no projection is available: gunPlace falls back to the gun type and shipSheet
     * shows the placeholder.
     */
    @Nullable private ShapeView shape;

    /** Damage detail; may be null. */
    private @Nullable DetailView detail;

    /**
     * Switched to GUNS by openPicker and openArcs.
     */
    private Page page;

    /**
     * Compared against the values in confirmUntil, so a confirm button stays armed while the clock
     * has not passed its stored value.
     */
    private long clock;

    /**
   * Each page carries a fixed lowercase key; the page field holds the current one, and the gun hit
   * areas in planSymbols set it to GUNS.
   */
  public enum Page {
    BOARD("board"),
    GUNS("guns"),
    SETUP("setup");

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

    /**
     * Key of the selected job, or null; jobs are matched by key equality, so jobs sharing a key
     * share the highlight.
     */
    @Nullable private String selectedJob;

    /**
     * Offset of the first visible to-do row; mouseScrolled keeps it at zero or above but sets no
     * upper limit here.
     */
    private int todoScroll;

    /** Confirm keys mapped to the tick until which a second click commits. */
    private final Map<String, Long> confirmUntil = new HashMap<>();

    /**
     * Maps an option key to {value, expiry clock} for edits sent but not yet confirmed by a
     * report. Keys 0 to 4 are the setup options and 10000 plus 8 times the gun id plus 0 to 3 are
     * arc fields.
     */
    private final Map<Integer, long[]> optimistic = new HashMap<>();

    /**
     * Per-frame drawing state: the canvas, the console bounds in map units and the mouse position
     * that tag and slot use for hover.
     */
    private ConsoleCanvas c;

    /**
     * The console rectangle inside the window, recomputed by every render call.
     */
    private int left, top, w, h;

    /**
     * Mouse position, compared against row bounds for the hover highlight.
     */
    private int mx;

    private int my;

    /**
     * When set, job rows use a 9-pixel line step and drawings drops the hits log and the frame
     * scale row.
     */
    private boolean compact;

    private int topH, footH;

    /** The todo board's rect this frame. */
    private int todoX0, todoX1, todoY0, todoY1;

    /**
     * Filled in drawing order during one frame, so a later region drawn on top also sits later in
     * the list.
     */
    private final List<Hit> hits = new ArrayList<>();

  /** Boxes already taken this frame by symbols and labels, so later labels can avoid them */
  private final java.util.List<int[]> marks = new java.util.ArrayList<>();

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
        // A 500-pixel window gives 476, while a 300-pixel window still gives 440, so the console
        // overflows the window and left becomes -70.
        return clampInt(windowW - 24, MIN_W, MAX_W);
    }

    /** The console height for a window this high, leaving a margin on each side. */
    public static int height(int windowH) {
        // A 400-pixel window gives 376, which is not compact; a 330-pixel window gives 306, which
        // is compact.
        return clampInt(windowH - 24, MIN_H, MAX_H);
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
            int lossX = x1 - 6 - Math.min(host.width(loss), inner / 2);
            c.text(fit(loss, inner / 2), lossX, y0 + 21, PRINT);
            // The detail takes whatever space is left between the left padding and the loss text,
            // less one GAP.
            grease(firstFitting(details, lossX - GAP - (x0 + 6)), x0 + 6, y0 + 21, light, 1);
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
        hit(fcx - rad - 2, fcy - rad - 2, rad * 2 + 5, rad * 2 + 5, () -> send(BattleBridgeAction.FIRE_READY, 0, 0), List.of(tr("guns.fire"), tr("guns.fire.hint")));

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
        boolean freePending = option(OPT_WEAPONS, r.weaponsFree() ? 1 : 0) == 1;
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
        int todoFootH = compact ? 12 : (page == Page.BOARD ? 24 : LINE + 3);
        int listT = y0 + 31;
        int listB = y1 - todoFootH;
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
        int footL = y1 - todoFootH + 3;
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

    /**
     * While the picker is open the wheel scrolls the picker rather than the table.
     */
    private boolean pickerOpen;

    /**
     * When non-null, the rectangle {left, top, right, bottom} that drawings sets around its ship
     * drawing calls; it is reset to null once they finish.
     */
    private int[] clip = null;

    /**
     * Lays out a job row as a 14-pixel number column at x, a verb-and-place block at textX, and an
     * optional needs block at needsX. With rowHeight 30 and compact off, step is 11 and baseY is
     * top + (30 - 8 - 11) / 2 = top + 5, so the two text lines sit at top + 5 and top + 16.
     */
    private void jobRow(JobBoard.Job job, boolean marked, int x, int textX, int needsX,
                        boolean showNeeds, int left, int right, int top, int rowHeight) {
        int ink = jobInk(job);
        boolean selected = job.key().equals(selectedJob);
        boolean hovered = mx >= left - 1 && mx < right + 1 && my >= top && my < top + rowHeight - 1;
        // The selected tint takes precedence over the hover tint; both cover one pixel past each
        // side and stop a pixel short of the next row.
        if (selected) {
            c.fill(left - 1, top, right + 1, top + rowHeight - 1, HIGHLIGHTER);
        } else if (hovered) {
            c.fill(left - 1, top, right + 1, top + rowHeight - 1, 0x22ffffff);
        }

        String number = String.valueOf(job.number());
        int step = compact ? 9 : 11;
        int baseY = top + (rowHeight - 8 - step) / 2;
        // Centers the number in the 14-pixel column; a number wider than 14 keeps x because of the
        // max with zero.
        int numberX = x + Math.max(0, (14 - gw(number, 1)) / 2);
        grease(number, numberX, baseY + step / 2, ink, 1);

        int whatW = needsX - textX - 6;
        String verb = jobVerb(job).toUpperCase(Locale.ROOT);
        // Falls back to the short verb when the long one overflows; fitG still trims the short one
        // if it is too wide.
        if (gw(verb, 1) > whatW) {
            verb = jobShort(job).toUpperCase(Locale.ROOT);
        }
        grease(fitG(verb, whatW), textX, baseY, ink, 1);
        c.text(fit(jobWhere(job), needsX - textX - 6),
                textX, baseY + step, PRINT);

        if (showNeeds) {
            String[] needLines = jobNeeds(job);
            // An empty first line means the job has no count, so the description moves up to
            // baseY.
            if (!needLines[0].isEmpty()) {
                grease(fitG(needLines[0], right - needsX), needsX, baseY, ink, 1);
            }
            c.text(fit(needLines[1], right - needsX), needsX,
                    baseY + (needLines[0].isEmpty() ? 0 : step), PRINT);
        }

        if (marked) {
            greaseRing((left + right) / 2, top + rowHeight / 2 - 1,
                    (right - left) / 2 + 2, rowHeight / 2 + 1, RED, 2);
        }

        List<String> tip = new ArrayList<>();
        tip.add(jobVerb(job) + ": " + jobWhere(job));
        tip.add(jobSentence(job));
        // Gun and load jobs get the gun hint, matching selectJob, which sends those kinds to the
        // guns page.
        tip.add(tr(job.kind() == JobBoard.Kind.GUN || job.kind() == JobBoard.Kind.LOAD
                ? "jobs.click.gun" : "jobs.click.place"));
        hit(left - 1, top, right - left + 2, rowHeight - 1, () -> selectJob(job), tip);
    }

    /**
     * Draws one finished job on a single line centered in the row, then fills a 2-pixel band
     * through the text, 2 pixels wider on each side.
     */
    private void doneRow(JobBoard.Done done, int x, int textX, int needsX,
                         boolean showNeeds, int right, int top, int rowHeight) {
        String number = String.valueOf(done.number());
        int baseY = top + (rowHeight - 8) / 2;
        grease(number, x + Math.max(0, (14 - gw(number, 1)) / 2), baseY, BLACK, 1);
        String line = fitG(doneText(done).toUpperCase(Locale.ROOT), needsX - textX - 6);
        grease(line, textX, baseY, BLACK, 1);
        c.fill(textX - 2, baseY + 3, textX + gw(line, 1) + 2, baseY + 5, BLACK);
        // Age is clock minus the time stored on the done entry.
        String age = tr("jobs.done.ok", clockText(clock - done.at()));
        if (showNeeds) {
            grease(fitG(age, right - needsX), needsX, baseY, GREEN, 1);
        }
        // A null action makes this region tooltip-only.
        hit(textX - 2, top, right - textX, rowHeight - 1, null,
                List.of(doneText(done), tr("jobs.done.tip", age(clock - done.at()))));
    }

    /**
     * Clicking the selected job clears the selection and leaves the page as it is; any other job
     * becomes selected and picks the page for its kind.
     */
    private void selectJob(JobBoard.Job job) {
        selectedJob = job.key().equals(selectedJob) ? null : job.key();
        if (selectedJob == null) {
            return;
        }
        if (job.kind() == JobBoard.Kind.GUN || job.kind() == JobBoard.Kind.LOAD) {
            page = Page.GUNS;
            // Moving to the guns page also closes the picker.
            pickerOpen = false;
        } else {
            page = Page.BOARD;
        }
    }

    /**
     * For places, urgency 2 on a place starting with "B" reads as broken away. Otherwise the first
     * character picks the zone, and an empty place or an unknown letter reads as hull.
     */
    String jobVerb(JobBoard.Job job) {
        return switch (job.kind()) {
            case FIRE -> tr("jobs.fire");
            case LOAD -> tr("jobs.load");
            case GUN -> tr("jobs.gun." + GunState.byOrdinal(job.state()).key());
            case PLACE -> {
                if (job.urgency() == 2 && job.place().startsWith("B")) {
                    yield tr("jobs.place.broke_away");
                }
                char zone = job.place().isEmpty() ? ' ' : job.place().charAt(0);
                yield tr(zone == 'P' ? "jobs.place.propeller"
                        : zone == 'G' ? "jobs.place.gun"
                        : zone == 'E' ? "jobs.place.envelope" : "jobs.place.hull");
            }
        };
    }

    /**
     * Mirrors jobVerb key for key with a ".short" suffix; jobRow uses it when the long verb is too
     * wide, so the two must stay in step.
     */
    String jobShort(JobBoard.Job job) {
        return switch (job.kind()) {
            case FIRE -> tr("jobs.fire.short");
            case LOAD -> tr("jobs.load.short");
            case GUN -> tr("jobs.gun." + GunState.byOrdinal(job.state()).key() + ".short");
            case PLACE -> {
                if (job.urgency() == 2 && job.place().startsWith("B")) {
                    yield tr("jobs.place.broke_away.short");
                }
                char zone = job.place().isEmpty() ? ' ' : job.place().charAt(0);
                yield tr(zone == 'P' ? "jobs.place.propeller.short"
                        : zone == 'G' ? "jobs.place.gun.short"
                        : zone == 'E' ? "jobs.place.envelope.short" : "jobs.place.hull.short");
            }
        };
    }

    String jobWhere(JobBoard.Job job) {
        return switch (job.kind()) {
            case FIRE -> place(job.place());
            case LOAD, GUN -> tr("jobs.gun.where", gunName(job.gunId()), gunPlace(job.gunId()));
            // An urgent place job on the report's fire place gets the waiting wording; an empty
            // fire place never matches.
            case PLACE -> job.urgency() == 2 && !r.firePlace().isEmpty()
                    && job.place().equals(r.firePlace())
                    ? tr("jobs.place.wait", place(job.place()))
                    : place(job.place());
        };
    }

    /**
     * Returns two lines: a count, which may be empty when there is none, and a description. FIRE
     * shows "?" for a count of zero or less; LOAD shows no count for gun kind 1 and "1" otherwise;
     * GUN shows "1" only for the down and missing-drive states.
     */
    String[] jobNeeds(JobBoard.Job job) {
        return switch (job.kind()) {
            case FIRE -> new String[]{
                    job.count() > 0 ? String.valueOf(job.count()) : "?",
                    tr("jobs.fire.needs"),
            };
            case LOAD -> gunKind(job.gunId()) == 1
                    ? new String[]{"", tr("jobs.load.needs.auto")}
                    : new String[]{"1", tr("jobs.load.needs.big")};
            case GUN -> {
                GunState state = GunState.byOrdinal(job.state());
                String what = tr("jobs.gun.needs." + state.key());
                boolean needsPart = state == GunState.DOWN || state == GunState.NO_YAW_DRIVE
                        || state == GunState.NO_PITCH_DRIVE;
                yield new String[]{needsPart ? "1" : "", what};
            }
            case PLACE -> {
                // Places starting with "P" use propeller wording, and a count of exactly one picks
                // the singular key.
                String what = job.place().startsWith("P")
                        ? tr(job.count() == 1 ? "jobs.place.needs.prop" : "jobs.place.needs.props")
                        : tr(job.count() == 1 ? "jobs.place.needs.one" : "jobs.place.needs");
                yield new String[]{group(job.count()), what};
            }
        };
    }

    /**
     * With no packed position (negative) or no shape, names the gun by its kind clamped to 0..2.
     * Otherwise it splits the plan into thirds across and a band about the middle along: planW 30
     * maps x 0–9, 10–19 and 20–29 to files 0, 1 and 2, and planD 20 maps z below 9 to rank 0,
     * above 11 to rank 2, and 9–11 to rank 1.
     */
    String gunPlace(int gunId) {
        int packed = gunPacked(gunId);
        ShapeView frame = shape;
        if (packed < 0 || frame == null) {
            return tr("jobs.gun.type." + clampInt(gunKind(gunId), 0, 2));
        }
        int[] xz = frame.planCell(packed);
        // Width and height are floored at 1 so the division below cannot be by zero.
        int planW = Math.max(1, frame.frame().planW());
        int planD = Math.max(1, frame.frame().planH());
        int file = clampInt(xz[0] * 3 / planW, 0, 2);
        int rank = xz[1] < planD / 2 - 1 ? 0 : xz[1] > planD / 2 + 1 ? 2 : 1;
        // Compass names take rank before file, while ship names take file before rank.
        return r.ground()
                ? place(PlaceName.compass(rank, file, 1))
                : place(PlaceName.ship(file, rank, 1));
    }

    private String jobSentence(JobBoard.Job job) {
        return switch (job.kind()) {
            case FIRE -> tr("status.fire.hint");
            case LOAD, GUN -> {
                BattleReport.GunLine line = gunById(job.gunId());
                // The job can outlive its gun in the report, so a missing line gets the gone text.
                if (line == null) {
                    yield tr("jobs.gun.gone");
                }
                // A load job whose gun is not EMPTY gets the load tip; every other gun or load job
                // uses the gun's full sentence.
                yield job.kind() == JobBoard.Kind.LOAD && line.gunState() != GunState.EMPTY
                        ? tr("jobs.load.tip", line.name()) : sentence(line);
            }
            case PLACE -> tr("jobs.place.tip", "R" + job.placeId(), place(job.place()),
                    group(job.count()));
        };
    }

    String doneText(JobBoard.Done done) {
        return switch (done.kind()) {
            case FIRE -> tr("jobs.done.fire");
            case LOAD -> tr("jobs.done.load", gunName(done.gunId()));
            case GUN -> tr("jobs.done.gun", gunName(done.gunId()));
            case PLACE -> tr("jobs.done.place", place(done.place()));
        };
    }

    /** The gun's name from the report, or "G" plus its id when the report has no such gun. */
    private String gunName(int gunId) {
        BattleReport.GunLine line = gunById(gunId);
        return line == null ? "G" + gunId : line.name();
    }

    /**
     * A gun missing from the report counts as kind 2, so its load job shows a count of 1 and
     * gunPlace names type 2.
     */
    private int gunKind(int gunId) {
        BattleReport.GunLine line = gunById(gunId);
        return line == null ? 2 : line.kind();
    }

    /**
     * Splits into ship sheet and plot board only when the width is at least 470. The board takes
     * 47% clamped to 212..264: a width of 500 gives 235, and 600 gives 282, clamped to 264. An
     * 8-pixel gap separates the two.
     */
    private void boardPage(int x, int top, int right, int bottom) {
        boolean two = right - x >= 470;
        int sheetW = two ? clampInt((right - x) * 47 / 100, 212, 264) : 0;
        int splitGap = 8;
        int shipRight = two ? right - sheetW - splitGap : right;

        shipSheet(x, top, shipRight, bottom);

        if (two) {
            int boardX = shipRight + splitGap;
            plotBoard(boardX, top, right, bottom);
        }
    }

    private void shipSheet(int x, int top, int right, int bottom) {
        paper(x, top, right, bottom, true);
        int inset = 6;

        int left = x + inset;
        int innerRight = right - inset;
        // Ground frames show their size; ships show their name, or a generic title when the name
        // is empty.
        String title = r.ground() ? tr("frame.ground", r.groundSize())
                : r.shipName().isEmpty() ? tr("frame.ship") : r.shipName();
        String scaleNote = tr(r.ground() ? "sheet.north_up" : "sheet.profile");
        int noteW = host.width(scaleNote);

        // The scale note is shown only when it fits beside the upper-cased title with a 12-pixel
        // gap; otherwise the title gets the full width.
        boolean oneLine = host.width(title.toUpperCase(Locale.ROOT)) + noteW + 12
                <= innerRight - left;
        int titleWidth = innerRight - left - (oneLine ? noteW + 12 : 0);
        c.text(fit(title.toUpperCase(Locale.ROOT), titleWidth), left, top + 5, PRINT);
        if (oneLine) {
            c.text(scaleNote, innerRight - noteW, top + 5, PRINT_SOFT);
        }
        c.fill(left - 1, top + 15, innerRight + 1, top + 16, PRINT);
        int contentTop = top + 19;

        // The strip is shown only for a positive banner value that RefitRules.banner accepts;
        // content then starts 4 pixels below the strip.
        if (r.banner() > 0 && RefitRules.banner(r.banner(), true)) {
            contentTop = noteStrip(left, contentTop, innerRight) + 4;
        }

        // Without a reference or a shape there is nothing to project, so a placeholder is drawn
        // instead.
        if (!r.hasReference() || shape == null) {
            emptySheet(left, contentTop, innerRight, bottom - 6);
        } else {
            drawings(left, contentTop, innerRight, bottom - 5);
        }

        // Drawn last so it lies over everything on the sheet.
        acrylic(x, top, right, bottom);
    }

    /**
     * Draws a 26-pixel note strip and returns its bottom y. The layers are a shadow offset by one
     * pixel, a border, the inner fill, then a small tab centered on the top edge.
     */
    private int noteStrip(int x, int top, int right) {
        String accept = confirming("banner") ? tr("confirm") : tr("banner.accept");
        String keep = tr("banner.keep");
        // Sized for the wider of its two labels so the button does not resize when it switches to
        // the confirm text.
        int acceptW = Math.max(host.width(tr("banner.accept")), host.width(tr("confirm"))) + 10;
        int keepW = host.width(keep) + 10;
        int h = 26;
        c.fill(x + 1, top + 1, right + 1, top + h + 1, 0x40000000);
        c.fill(x, top, right, top + h, NOTE_EDGE);
        c.fill(x + 1, top + 1, right - 1, top + h - 1, NOTE);
        c.fill(x + (right - x) / 2 - 8, top - 2, x + (right - x) / 2 + 8, top + 3, STEEL_DARK);

        // The text gets what remains after both buttons and 14 pixels of padding.
        int blurbW = right - x - acceptW - keepW - 14;
        List<String> blurbLines = wrap(tr("banner.text", group(r.banner())), blurbW);
        int lineY = top + 4;
        for (int i = 0; i < Math.min(2, blurbLines.size()); i++) {
            String text = blurbLines.get(i);
            // Only two lines fit; when the text wraps to more, the second line gets " ..." and is
            // trimmed to the width.
            if (i == 1 && blurbLines.size() > 2) {
                text = fit(blurbLines.get(1) + " ...", blurbW);
            }
            c.text(text, x + 4, lineY, BLACK);
            lineY += 9;
        }

        // Buttons are placed from the right edge inward: keep 3 pixels from the edge, accept 3
        // pixels left of keep.
        int km = right - 3 - keepW;
        tag(km, top + 7, keepW, 12, keep, TAG, () -> send(BattleBridgeAction.ACCEPT_REFIT, 0, 0),
                List.of(tr("banner.keep.hint")));

        int am = km - 3 - acceptW;
        confirmTag(am, top + 7, acceptW, accept, "banner", () -> send(BattleBridgeAction.ACCEPT_REFIT, 1, 0),
                List.of(tr("banner.accept.hint")));
        hit(x, top, blurbW + 4, h, null, List.of(tr("banner.text", group(r.banner())),
                tr("banner.why")));
        return top + h;
    }

    /**
     * Picks one of three messages: no power, surveying with progress (permille 0 or more), or
     * waiting (negative permille). The block is centered vertically using a height of 18 plus 11
     * per wrapped line. For example, permille 437 shows 43 percent.
     */
    private void emptySheet(int x, int top, int right, int bottom) {
        String head;
        String body;
        int headColor;
        if (!r.powered()) {
            head = tr("slate.no_power");
            body = tr("empty.no_power");
            headColor = RED;
        } else if (r.surveyPermille() >= 0) {
            head = tr("slate.surveying");
            body = tr("empty.surveying", shipOrBox(),
                    r.surveyPermille() / 10);
            headColor = BLUE;
        } else {
            head = tr("slate.surveying");
            body = tr("empty.waiting");
            headColor = BLUE;
        }
        int bodyW = right - x - 10;
        List<String> lines = wrap(body, bodyW);
        int blockH = 18 + lines.size() * 11;
        int y = (top + bottom) / 2 - blockH / 2;
        grease(head, (x + right - gw(head, 1)) / 2, y, headColor, 1);
        y += 14;
        for (String line : lines) {
            c.text(line, (x + right - host.width(line)) / 2, y, PRINT);
            y += 11;
        }

        // The bar shows only for the surveying case. A 160-pixel bar at permille 500 fills (160 -
        // 2) * 500 / 1000 = 79 pixels.
        if (r.powered() && r.surveyPermille() >= 0) {
            int barW = Math.min(160, right - x - 20);
            int barX = (x + right - barW) / 2;
            c.fill(barX, y + 2, barX + barW, y + 9, PRINT);
            c.fill(barX + 1, y + 3, barX + barW - 1, y + 8, PAPER);
            int fill = (barW - 2) * r.surveyPermille() / 1000;
            c.fill(barX + 1, y + 3, barX + 1 + fill, y + 8, BLUE);
        }
    }

    private String shipOrBox() {
        return r.ground() ? tr("empty.box", r.groundSize())
                : r.shipName().isEmpty() ? tr("empty.ship") : r.shipName();
    }

    /**
     * Draws the profile, then the plan below it, then the hits log and systems table if room is
     * left. The search is for a pixel zoom of 1 to 6 per cell and a pooling factor `extra` that
     * fit both drawings.
     */
    private void drawings(int x, int top, int right, int bottom) {
        Projection.Frame f = shape.frame();
        int planW = f.planW();
        int planD = f.planH();
        int profileH = f.profileH();

        // Space for one to five hit lines, dropped entirely in compact mode.
        int hitRows = Math.min(5, Math.max(1, r.hits().size()));
        int logH = compact ? 0 : 15 + hitRows * 10;
        int frameRow = compact ? 0 : 13;
        int legendRow = 11;

        // Zero, one or two marker lanes, depending on how many sections the report has.
        int laneCount = r.sections().isEmpty() ? 0 : r.sections().size() > 1 ? 2 : 1;
        int laneRow = 9;
        int plateRow = 16;

        int formGap = 3;
        boolean both = true;
        int innerW = right - x - 4;
        int extra = 1;
        int wantZoom;
        // Shrink the hits log first, then drop the plan view, then pool cells until the drawings fit.
        while (true) {
            int cols = Projection.ceilDiv(planW, extra);
            int rows = Projection.ceilDiv(planD, extra);
            int profileRows = Projection.ceilDiv(profileH, extra);

            // Height is whatever is left after the log, gaps, frame scale, lanes, the plan heading
            // (when both views show) and 4 spare pixels.
            int height = bottom - top - logH - (formGap + frameRow + laneCount * laneRow
                    + (both ? plateRow : 0) + 4);
            wantZoom = Math.min(6, Math.min(innerW / Math.max(1, cols),
                    height / Math.max(1, profileRows + (both ? rows : 0))));
            // Zoom 2 is accepted at once; zoom 1 is accepted once pooling has begun.
            if (wantZoom >= 2 || wantZoom >= 1 && extra > 1) {
                break;
            }
            // The log shrinks by 20 per pass and drops to nothing below 25.
            if (logH > 0) {
                logH = Math.max(0, logH - 20);
                if (logH < 25) {
                    logH = 0;
                }
                continue;
            }
            // The plan view is dropped only when even zoom 1 fails.
            if (both && wantZoom < 1) {
                both = false;
                continue;
            }
            // Zoom 1 without pooling is kept here rather than pooling. The search gives up once
            // `extra` passes 64. For example, 120 plan columns in 100 pixels gives zoom 0; after
            // the log and plan are gone, `extra` 2 gives 60 columns at zoom 1.
            if (wantZoom >= 1 || extra > 64) {
                break;
            }
            extra++;
        }

        // Zoom is floored at 1 in case the search gave up with zoom 0.
        int zoom = Math.max(1, wantZoom);
        int cols = Projection.ceilDiv(planW, extra);
        int rows = Projection.ceilDiv(planD, extra);
        int profileRows = Projection.ceilDiv(profileH, extra);

        byte[] plan = cells(shape.plan(), planW, planD, true);
        byte[] profile = cells(shape.profile(), planW, profileH, false);
        // Pooling uses the unpooled sizes, and its result matches the ceilDiv sizes above.
        if (extra > 1) {
            plan = Projection.pool(plan, planW, planD, extra);
            profile = Projection.pool(profile, planW, profileH, extra);
        }
        // Centers the drawing horizontally within the inner width.
        int shipX = x + 2 + (innerW - cols * zoom) / 2;
        int by = top + 2;
        clip = new int[]{x - 3, top - 1, right + 3, bottom};
        drawShip(profile, cols, profileRows, shipX, by, zoom, false);
        int profileBottom = by + profileRows * zoom;
        fireScribble(shipX, by, zoom, extra, false);
        freshRing(shipX, by, zoom, extra, false);
        int cursor = profileBottom + formGap;
        if (!compact) {
            frameScale(shipX, cursor, cols, zoom, extra);
            cursor += 13;
        }
        if (laneCount > 0) {
            markerLabels(shipX, profileBottom, cursor, x, right, zoom, extra, laneCount);
            cursor += laneCount * laneRow + 2;
        }
        hoverCell(shipX, by, cols, profileRows, zoom, extra, false);

        int planTop = -1;
        if (both) {
            cursor += 3;
            String head = tr(r.ground() ? "sheet.plan.ground" : "sheet.plan");
            c.text(head, x, cursor, PRINT);
            legend(x + host.width(head) + 10, cursor, right);
            marks.add(new int[]{x - 3, cursor - 1, right + 3, cursor + 9});

            planTop = cursor + legendRow;
            drawShip(plan, cols, rows, shipX, planTop, zoom, true);
            fireScribble(shipX, planTop, zoom, extra, true);
            planSymbols(shipX, planTop, zoom, extra, plan, cols, rows);
            hoverCell(shipX, planTop, cols, rows, zoom, extra, true);
            cursor = planTop + rows * zoom + 4;
        }

        // Job numbers are clipped to end at the last drawn view so they do not spill into the log
        // area; clip is cleared afterward so later drawing is not clipped.
        clip = new int[]{x - 3, top - 1, right + 3, Math.min(bottom, cursor)};
        jobNumbers(shipX, by, zoom, extra, false);
        if (planTop >= 0) {
            jobNumbers(shipX, planTop, zoom, extra, true);
        }
        clip = null;

        // The log is drawn only if it survived the search and 25 pixels remain; the systems table
        // needs 38 pixels below the log.
        if (logH > 0 && bottom - cursor >= 25) {
            int struckBottom = hitsLog(x, cursor + 4, right, bottom);
            if (bottom - struckBottom >= 38) {
                systemsTable(x, struckBottom + 6, right, bottom);
            }
        }
    }

    /**
     * Lists systems with a positive total, plus HULL always, in two columns. Rows are limited by
     * height and by half the count rounded up: five systems with room for ten rows give three rows
     * (items 0–2 left, 3–4 right).
     */
    private void systemsTable(int x, int top, int right, int bottom) {
        c.text(tr("sheet.systems"), x, top, PRINT);
        int ruleY = top + 10;
        c.fill(x - 1, ruleY, right + 1, ruleY + 1, PRINT);
        int rowH = 10;
        int first = ruleY + 4;
        List<BattleSystem> systems = new ArrayList<>();
        for (BattleSystem system : BattleSystem.values()) {
            if (r.system(system).total() > 0 || system == BattleSystem.HULL) {
                systems.add(system);
            }
        }
        int rows = Math.max(1, (bottom - first) / rowH);
        rows = Math.max(1, Math.min(rows, (systems.size() + 1) / 2));
        int colW = (right - x - 8) / 2;
        for (int i = 0; i < systems.size(); i++) {
            int column = i / rows;
            int row = i % rows;
            // Items that would need a third column are not drawn; with room for only two rows, the
            // fifth system is dropped.
            if (column > 1) {
                break;
            }
            BattleSystem system = systems.get(i);
            BattleReport.SystemLine line = r.system(system);
            int cx = x + column * (colW + 8);
            int cy = first + row * rowH;

            int total = line.total();
            int intact = line.intact();
            String readout;
            int color;
            // Because of the filter above, only HULL can reach here with a total of zero or less.
            if (total <= 0) {
                readout = "?";
                color = BLUE;
            } else if (system.unit() == BattleSystem.Unit.BLOCKS) {
                // Multiplies in long so a large intact count cannot overflow. Full strength is
                // green, 900 or more is black, less is red: 45 of 50 gives 900, black.
                int permille = (int) (intact * 1000L / total);
                readout = pct(permille);
                color = permille >= 1000 ? GREEN : permille >= 900 ? BLACK : RED;
            } else {
                readout = tr("value.of", intact, total);
                color = intact >= total ? GREEN : RED;
            }

            String label = tr("system." + system.key());
            int readoutW = gw(readout, 1);
            c.text(fit(label, colW - readoutW - 6), cx, cy, PRINT);
            grease(readout, cx + colW - readoutW, cy, color, 1);

            List<String> tip = new ArrayList<>();
            tip.add(label + ": " + readout);
            tip.add(tr("system." + system.key() + ".hint"));
            if (total <= 0) {
                tip.add(tr("system.none"));
            }
            hit(cx, cy - 1, colW, 10, null, tip);
        }
    }

    /**
     * Id of the single gun whose arc rows are expanded, or -1 for none.
     */
    private int arcGun = -1;

    /**
     * One-shot flag set by toggleArcs and cleared by the next table call, which uses it to scroll
     * the new arc rows into view.
     */
    private boolean arcReveal;

  /**
   * Entries go left to right, and each takes 8 px for the swatch, the text width and a 7 px gap;
   * for example, with text 40 px wide it needs 55 px, so it fits at x=100 only if right is at
   * least 155. The first entry that does not fit ends the loop, so the entries after it are
   * dropped as well.
   */
  private void legend(int x, int y, int right) {
    var items = new String[] { "sheet.key.lost", "sheet.key.recent", "sheet.key.fire" };
    for (int k = 0; k < items.length; k++) {
      var text = tr(items[k]);
      int needed = 8 + host.width(text) + 7;
      if (x + needed > right) break;   // stop once the next entry no longer fits

      // A 6 px outer square with a 4 px inner square in the entry's colour leaves a one-pixel
      // frame.
      c.fill(x, y + 1, x + 6, y + 7, PRINT);
      c.fill(x + 1, y + 2, x + 5, y + 6, k == 0 ? PAPER : k == 1 ? RED : YELLOW);
      // Four one-pixel steps climb from the lower left to the upper right of the inner square.
      if (k == 0) {
        // A diagonal stroke across the swatch of lost cells
        for (int j = 0; j < 4; j++) c.fill(x + 1 + j, y + 5 - j, x + 2 + j, y + 6 - j, RED);
      }
      c.text(text, x + 8, y, PRINT_SOFT);
      x += needed;
    }
  }

  private void frameScale(int x, int y, int nx, int pxPerCell, int unitsPerCell) {
    final int color = PRINT_SOFT;
    // The scale bar, counted from the right end
    c.fill(x, y, x + nx * pxPerCell, y + 1, color);
    // The step starts at 8 units and doubles until the ticks are at least 24 px apart or the step
    // reaches 1024; with one unit per cell and 2 px per cell, 8 gives 16 px, so the step becomes
    // 16 (32 px). Because step/unitsPerCell is integer division, a step smaller than unitsPerCell
    // counts as zero px and keeps doubling.
    int step = 8;
    while (step / unitsPerCell * pxPerCell < 24 && step < 1024) step *= 2;
    int totalU = nx * unitsPerCell;
    for (int u = 0; u <= totalU; u += step) {
      // Ticks are measured back from the right end; for example, with x=0, nx=50, pxPerCell=2 and
      // unitsPerCell=1, u=16 puts the tick at 100-32=68.
      int tx = x + nx * pxPerCell - u / unitsPerCell * pxPerCell;
      if (tx < x) break;                                  // past the left end of the bar

      c.fill(tx, y, tx + 1, y + 3, color);
      String s = String.valueOf(u);
      int tw = host.width(s);
      int lx = tx - tw / 2;
      // Every tick is drawn, but its centred number appears only when it starts no more than 4 px
      // left of the bar, and each drawn number's box goes into marks for later labels.
      if (lx >= x - 4) {
        c.text(s, lx, y + 4, color);
        marks.add(new int[] { lx - 1, y + 3, lx + tw + 1, y + 13 });
      }
    }
  }

  /**
   * Section names on the profile, sorted from left to right and stacked into rows so they do not overlap,
   * each with a stroke up to its section unless an earlier label is in the way.
   */
  private void markerLabels(int ox, int y, int top, int minLabelX, int maxRight, int pxPerCell, int unitsPerCell, int rows) {
    if (shape == null) return;
    // Holds the right edge of the last label in each row; MIN_VALUE makes every row free at the
    // start.
    var rightmostPerRow = new int[rows];
    java.util.Arrays.fill(rightmostPerRow, Integer.MIN_VALUE);
    var ownBoxes = new java.util.ArrayList<int[]>();
    var ordered = new java.util.ArrayList<>(r.sections());
    // Sorting by marker x fills the rows from left to right; sections without a cell sort first at
    // MIN_VALUE and are skipped just below.
    ordered.sort((a, b) -> Integer.compare(markerX(a, ox, pxPerCell, unitsPerCell), markerX(b, ox, pxPerCell, unitsPerCell)));
    for (var sl : ordered) {
      int mx = markerX(sl, ox, pxPerCell, unitsPerCell);
      if (mx == Integer.MIN_VALUE) continue;
      var text = (sl.name().isEmpty() ? tr("sections.unnamed") : sl.name()).toUpperCase(Locale.ROOT);
      int tw = host.width(text);
      // The label starts 2 px left of its marker and is pulled left so it ends by maxRight, but
      // never starts before minLabelX, which wins when the two limits clash.
      int x = Math.max(minLabelX, Math.min(maxRight - tw, mx - 2));
      for (int line = 0; line < rows; line++) {
        // A row is accepted only if the label starts more than 6 px past that row's previous
        // label; after a label ending at 120, x=126 moves down a row and x=127 fits. When no row
        // is free the section gets no label, stroke or tip.
        if (x <= rightmostPerRow[line] + 6) continue;      // row taken here, try the next one

        // Rows are 9 px apart, starting at top.
        int ly = top + line * 9;
        // The stroke is left out where it would run through a label placed above
        boolean crosses = false;
        // The stroke is skipped when an earlier label box in this pass spans mx and begins above
        // ly.
        for (var b : ownBoxes) crosses |= mx >= b[0] && mx < b[2] && b[1] < ly;
        if (!crosses) c.fill(mx, y + 1, mx + 1, ly, PRINT_SOFT);
        // The box goes into ownBoxes for the stroke test within this pass and into marks for the
        // rest of the frame.
        ownBoxes.add(new int[] { x - 1, ly - 1, x + tw + 1, ly + 9 });
        c.text(text, x, ly, PRINT);
        marks.add(new int[] { x - 1, ly - 1, x + tw + 1, ly + 9 });
        rightmostPerRow[line] = x + tw;
        // The tip uses the same fallback as the label when the name is empty, but keeps the
        // original case.
        hit(x, ly, tw, 9, null, java.util.List.of(tr("sections.tip", sl.name().isEmpty() ? tr("sections.unnamed") : sl.name(), sectionPct(sl.permille()), place(sl.place()))));
        break;
      }
    }
  }

  /** X of a section's marker on the profile, or Integer.MIN_VALUE when it has no cell. */
  private int markerX(BattleReport.SectionLine sl, int ox, int pxPerCell, int unitsPerCell) {
    // The field is copied into a local before the null check, so the check and the later calls use
    // the same value.
    var sh = shape;
    if (sh == null) return Integer.MIN_VALUE;
    int abs = sh.packAbsolute(sl.pos());
    if (abs < 0) return Integer.MIN_VALUE;
    // profileCell gives x in units; for example, 37 units with 4 units per cell is cell 9
    // (truncated), and at 3 px per cell plus half a cell (1 px) the marker lands at ox+28.
    return ox + sh.profileCell(abs)[0] / unitsPerCell * pxPerCell + pxPerCell / 2;
  }

  /** Draws the grid in runs of equal cells; with dashedEdge, cells of kind 1 stay open and get a dotted outline */
  private void drawShip(byte[] grid, int n, int rows, int ox, int oy, int cellPx, boolean dashedEdge) {
    // The dotted outline is drawn first, so the outlines and fills below paint over any dots they
    // overlap.
    if (dashedEdge) hiddenLine(grid, n, rows, ox, oy, cellPx);

    // Dark outline behind every solid run
    for (int y = 0; y < rows; y++) {
      // All outlines come before any fill, so each outline's 1 px overhang into a neighbouring
      // solid cell is painted over later, and dark edges stay only where solid cells meet
      // non-solid ones.
      int x = 0;
      while (x < n) {
        if (!solid(grid[y * n + x], dashedEdge)) { x++; continue; }
        int run = 1; while (x + run < n && solid(grid[y * n + x + run], dashedEdge)) run++;
        c.fill(ox + x * cellPx - 1, oy + y * cellPx - 1, ox + (x + run) * cellPx + 1, oy + (y + 1) * cellPx + 1, PRINT);
        x += run;
      }
    }

    // Ticks 0-3 give true and ticks 4-7 give false.
    boolean blink = (clock / 4) % 2 == 0;  // alternates every four ticks
    for (int y = 0; y < rows; y++) {
      int x = 0;
      while (x < n) {
        byte code = grid[y * n + x];
        // These runs group equal codes, not just solid ones, so each case below fills a whole run
        // at once; for example, the codes 1,1,2 give a run of two and then a run of one.
        int run = 1; while (x + run < n && grid[y * n + x + run] == code) run++;
        int px = ox + x * cellPx, py = oy + y * cellPx, w = run * cellPx;
        switch (code) {
          case 1 -> {
            // This break leaves only the switch; x still advances by the run below.
            if (dashedEdge) break;              // left open on the profile
            c.fill(px, py, px + w, py + cellPx, TINT_LIFT);
            // Grooves use the absolute column k, so they line up from row to row wherever a run
            // starts.
            if (cellPx >= 3)   // a groove every fourth column
              for (int k = x; k < x + run; k++)
                if (k % 4 == 0) c.fill(ox + k * cellPx, py, ox + k * cellPx + 1, py + cellPx, TINT_SEAM);
          }
          case 2 -> c.fill(px, py, px + w, py + cellPx, TINT_STRUCT);
          case 3 -> {
            c.fill(px, py, px + w, py + cellPx, PAPER);
            // The hatch is drawn cell by cell so the diagonals repeat in every cell of the run.
            for (int k = 0; k < run; k++) hatch(px + k * cellPx, py, cellPx);
          }
          case 4 -> c.fill(px, py, px + w, py + cellPx, RED);
          case 5 -> {
            c.fill(px, py, px + w, py + cellPx, blink ? YELLOW : -998854);
            if (cellPx >= 3) for (int k = 0; k < run; k++)   // a spark in each cell
              c.fill(px + k * cellPx + 1, py + 1, px + k * cellPx + 2, py + 2, RED);
          }
          // Code 0 and any code above 5 draw nothing.
          default -> {
          }
        }
        x += run;
      }
    }
  }

  /**
   * Any nonzero code is solid, except code 1 when dashedEdge is set.
   */
  private static boolean solid(byte code, boolean dashedEdge) {
    return code != 0 && !(dashedEdge && code == 1);
  }

  /** Dotted outline around cells of kind 1 where they border empty cells or the grid edge */
  private void hiddenLine(byte[] grid, int n, int rows, int ox, int oy, int cellPx) {
    // Only sides facing a code-0 cell or the grid edge get dots, not sides facing codes 2-5, and
    // each strip runs 1 px past the cell's corners so adjacent strips meet.
    for (int y = 0; y < rows; y++)
      for (int x = 0; x < n; x++) {
        if (grid[y * n + x] != 1) continue;
        int cx = ox + x * cellPx, cy = oy + y * cellPx;
        if (y == 0 || grid[(y - 1) * n + x] == 0) dots(cx - 1, cy - 1, cx + cellPx + 1, cy);
        if (y == rows - 1 || grid[(y + 1) * n + x] == 0) dots(cx - 1, cy + cellPx, cx + cellPx + 1, cy + cellPx + 1);
        if (x == 0 || grid[y * n + x - 1] == 0) dots(cx - 1, cy - 1, cx, cy + cellPx + 1);
        if (x == n - 1 || grid[y * n + x + 1] == 0) dots(cx + cellPx, cy - 1, cx + cellPx + 1, cy + cellPx + 1);
      }
  }

  /**
   * Dots fall where (x+y) mod 3 is 0 in absolute pixel coordinates, so the pattern continues
   * across strips; floorMod keeps it regular at negative coordinates.
   */
  private void dots(int x0, int y0, int x1, int y1) {
    for (int y = y0; y < y1; y++)
      for (int x = x0; x < x1; x++)
        if (Math.floorMod(x + y, 3) == 0) c.fill(x, y, x + 1, y + 1, PRINT_SOFT);
  }

  /** Diagonal hatch inside one cell, doubled when the cell is large enough */
  private void hatch(int x, int y, int s) {
    // A cell of one pixel or less gets a single dot.
    if (s <= 1) { c.fill(x, y, x + 1, y + 1, RED); return; }
    // One pixel per column, from the lower left to the upper right.
    for (int k = 0; k < s; k++) c.fill(x + k, y + s - 1 - k, x + k + 1, y + s - k, RED);
    // From size 4 up, a second diagonal sits 2 px to the right and is 2 px shorter; at s=4 it has
    // 2 pixels.
    if (s >= 4) for (int k = 0; k + 2 < s; k++) c.fill(x + k + 2, y + s - 1 - k, x + k + 3, y + s - k, RED);
  }

  /** Zigzag above the burning cells on the profile */
  private void fireScribble(int ox, int y, int pxPerCell, int unitsPerCell, boolean beamPlan) {
    var dv = detail;
    var sh = shape;
    // Nothing is drawn on the plan.
    if (dv == null || sh == null || beamPlan || dv.burning().length == 0) return;
    // These bound the burning cells in cell steps: the left edge of the leftmost cell, the right
    // edge of the rightmost and the top of the highest.
    int minX = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int minY = Integer.MAX_VALUE;
    for (int cell : dv.burning()) {
      var pc = sh.profileCell(cell);
      minX = Math.min(minX, ox + pc[0] / unitsPerCell * pxPerCell);
      maxX = Math.max(maxX, ox + (pc[0] / unitsPerCell + 1) * pxPerCell);
      minY = Math.min(minY, y + pc[1] / unitsPerCell * pxPerCell);
    }
    int base = minY - 2;
    // Each tooth is 3 px wide and rises 5 px; with minX 10 and maxX 19 teeth start at 10, 13 and
    // 16, and 19 stops because 21 exceeds 19.
    for (int sx = minX; sx + 2 <= maxX; sx += 3) {
      line(sx, base, sx + 1, base - 5, RED);
      line(sx + 1, base - 5, sx + 3, base, RED);
    }
  }

  private void freshRing(int ox, int y, int pxPerCell, int unitsPerCell, boolean beamPlan) {
    if (detail == null || shape == null) return;
    var pts = new java.util.ArrayList<int[]>();
    long newest = Long.MAX_VALUE;
    for (int i = 0; i < detail.lost().length; i++) {
      // Only losses younger than 200 by detail.age count; newest keeps the smallest of those ages
      // for the label.
      long age = detail.age(i, clock);
      if (age >= 200) continue;
      // This local c holds a cell coordinate pair and hides the field c for the rest of the loop
      // body.
      var c = beamPlan ? shape.planCell(detail.lost()[i]) : shape.profileCell(detail.lost()[i]);
      pts.add(new int[] { ox + c[0] / unitsPerCell * pxPerCell + pxPerCell / 2, y + c[1] / unitsPerCell * pxPerCell + pxPerCell / 2 });
      newest = Math.min(newest, age);
    }
    if (pts.isEmpty()) return;
    // Points close together along x are grouped under one ring
    pts.sort((a, b) -> Integer.compare(a[0], b[0]));
    var groups = new java.util.ArrayList<int[]>();            // x0,x1,y0,y1,count
    // A point joins the current group when it lies within max(10, four cells) of the group's right
    // end; at 2 px per cell the gap is 10, so x=5 and 12 share a group while 30 starts a new one.
    int gap = Math.max(10, pxPerCell * 4);
    int[] cur = null;
    for (var p : pts) {
      // Distance is measured from the growing right end, so a chain of close points can form one
      // wide group.
      if (cur == null || p[0] - cur[1] > gap) { cur = new int[] { p[0], p[0], p[1], p[1], 0 }; groups.add(cur); }
      cur[1] = Math.max(cur[1], p[0]);
      cur[2] = Math.min(cur[2], p[1]);
      cur[3] = Math.max(cur[3], p[1]);
      cur[4]++;
    }
    // Only the three largest groups get a ring
    groups.sort((a, b) -> Integer.compare(b[4], a[4]));
    for (int k = 0; k < Math.min(3, groups.size()); k++) {
      var g = groups.get(k);
      int cx = (g[0] + g[1]) / 2, cy = (g[2] + g[3]) / 2;
      // Half sizes are half the span plus 5, clamped to 6-22 across and 5-16 down; a span of 20
      // gives 15, a single point gives 6 by 5.
      int ew = clampInt((g[1] - g[0]) / 2 + 5, 6, 22);
      int eh = clampInt((g[3] - g[2]) / 2 + 5, 5, 16);
      greaseRing(cx, cy, ew, eh, RED, 1);
      marks.add(new int[] { cx - ew, cy - eh, cx + ew + 1, cy + eh + 1 });
      if (k > 0) continue;
      var label = clockText(newest);   // age of the newest loss, beside the largest ring
      int gw = gw(label, 1);
      // Four spots are tried in order (upper right, right, left, below); the first for which
      // placeMark returns true wins, and if none does the age is not shown.
      for (var p : new int[][] { { cx + ew - 2, cy - eh - 10 }, { cx + ew + 3, cy - 4 }, { cx - ew - 3 - gw, cy - 4 }, { cx - gw / 2, cy + eh + 2 } }) {
        if (placeMark(p[0], p[1], gw, 9, () -> grease(label, p[0], p[1], RED, 1))) break;
      }
    }
  }

  /**
   * Numbered rings for the jobs, placed in the first free spot around their anchor and tied to it by a leader line.
   */
  private void jobNumbers(int ox, int y, int pxPerCell, int unitsPerCell, boolean beamPlan) {
    var sh = shape;
    if (sh == null) return;
    for (var job : jobs.jobs()) {
      // The plan shows gun and load jobs, the profile all others
      boolean gunJob = job.kind() == JobBoard.Kind.GUN || job.kind() == JobBoard.Kind.LOAD;
      if (gunJob != beamPlan) continue;
      // Gun and load jobs anchor at their gun's mount; a negative cell from either source skips
      // the job.
      int abs = gunJob ? gunPacked(job.gunId()) : job.anchor();
      if (abs < 0) continue;
      var c = beamPlan ? sh.planCell(abs) : sh.profileCell(abs);
      int cx = ox + c[0] / unitsPerCell * pxPerCell + pxPerCell / 2;
      int cy = y + c[1] / unitsPerCell * pxPerCell + pxPerCell / 2;
      var num = String.valueOf(job.number());
      // Ring radius, a little larger for numbers with more than one digit
      int w = num.length() > 1 ? 7 : 6;
      int ink = jobInk(job);
      // With no selected job this comparison is false, so every ring uses the normal fill and
      // width.
      boolean chosen = job.key().equals(selectedJob);
      // Candidate offsets on three rings around the anchor, tried in order
      var steps = new java.util.ArrayList<int[]>();
      // This gives 24 candidates: at each distance, four diagonals and then four axis points 3 px
      // further out; with w=6 the distances are 13, 20 and 28.
      for (var l : new int[] { w + 7, w + 14, w + 22 }) {
        steps.add(new int[] { -l, -l }); steps.add(new int[] { l, -l });
        steps.add(new int[] { -l, l }); steps.add(new int[] { l, l });
        steps.add(new int[] { 0, -l - 3 }); steps.add(new int[] { l + 3, 0 });
        steps.add(new int[] { 0, l + 3 }); steps.add(new int[] { -l - 3, 0 });
      }
      for (var s : steps) {
        int bx = cx + s[0], by = cy + s[1];
        // A candidate must lie inside the clip and overlap no earlier box; if all 24 fail, the job
        // is not drawn.
        if (!inClip(bx - w - 1, by - w - 1, bx + w + 2, by + w + 2)) continue;
        if (!free(bx - w - 1, by - w - 1, bx + w + 2, by + w + 2)) continue;
        // Claimed before drawing so the next jobs avoid this ring.
        marks.add(new int[] { bx - w - 1, by - w - 1, bx + w + 2, by + w + 2 });
        // Leader line from the anchor to the edge of the ring
        double len = Math.max(1, Math.hypot(s[0], s[1]));
        line(cx, cy, bx - (int) Math.round(s[0] / len * (w + 1)), by - (int) Math.round(s[1] / len * (w + 1)), ink);
        disc(bx, by, w - 1, chosen ? -792664 : WIPED);
        greaseRing(bx, by, w, w, ink, chosen ? 2 : 1);
        grease(num, bx - gw(num, 1) / 2, by - 3, ink, 1);
        var tip = List.of(tr("jobs.mark", job.number()), jobVerb(job) + ": " + jobWhere(job));
        // The hit area's action calls selectJob with this job.
        hit(bx - w, by - w, w * 2 + 1, w * 2 + 1, () -> selectJob(job), tip);
        break;
      }
    }
  }

  /** Packed cell of a gun's mount, or -1 when the gun, the shape or the mount is missing */
  private int gunPacked(int id) {
    var gl = gunById(id);
    var sh = shape;
    // Long.MIN_VALUE in mount means there is no mount; packAbsolute can still return a negative
    // value, which callers skip.
    if (gl == null || sh == null || gl.mount() == Long.MIN_VALUE) return -1;
    return sh.packAbsolute(gl.mount());
  }

  /**
   * Symbols are drawn in the order propellers, bridges, sections and guns, and the gun labels go
   * last so every symbol box is already in marks.
   */
  private void planSymbols(int ox, int y, int pxPerCell, int unitsPerCell, byte[] grid, int n, int rows) {
    var sh = shape;
    if (sh == null) return;
    // Propellers: props() holds pairs of number and cell
    for (int p = 0; p + 1 < sh.props().length; p += 2) {
      var pc = sh.planCell(sh.props()[p + 1]);
      int x = ox + pc[0] / unitsPerCell * pxPerCell, py = y + pc[1] / unitsPerCell * pxPerCell;
      c.fill(x - 1, py - 2, x + Math.max(2, pxPerCell) + 1, py + Math.max(2, pxPerCell) + 2, PRINT);
      var label = "P" + sh.props()[p];
      hit(x - 2, py - 2, 6, 6, null, List.of(tr("symbol.propeller", sh.props()[p])));
      int wd = host.width(label);
      int pxx = x + 5;
      int[][] cands = { { pxx, py - 10 }, { pxx, py + 4 }, { x - wd - 3, py - 10 }, { x - wd - 3, py + 4 } };
      // The candidates are right-above, right-below, left-above and left-below; the propeller's
      // own box is added to marks only afterwards.
      if (pxPerCell >= 2)  // label only when the plan is drawn large enough
        for (var cand : cands) if (placeMark(cand[0], cand[1], wd, 9, () -> c.text(label, cand[0], cand[1], PRINT))) break;
      marks.add(new int[] { x - 1, py - 2, x + Math.max(2, pxPerCell) + 1, py + Math.max(2, pxPerCell) + 2 });
    }
    // Bridge: small framed square
    for (int b : sh.bridges()) {
      var pc = sh.planCell(b);
      int x = ox + pc[0] / unitsPerCell * pxPerCell, py = y + pc[1] / unitsPerCell * pxPerCell;
      // A 5 px dark square with a 3 px inner square.
      c.fill(x - 2, py - 2, x + 3, py + 3, PRINT);
      c.fill(x - 1, py - 1, x + 2, py + 2, PAPER);
      marks.add(new int[] { x - 2, py - 2, x + 3, py + 3 });
      hit(x - 2, py - 2, 5, 5, null, List.of(tr("symbol.bridge")));
    }
    // Sections: a small flag, highlighted when the section is below full strength
    for (var sl : r.sections()) {
      int abs = sh.packAbsolute(sl.pos());
      if (abs < 0) continue;
      var pc = sh.planCell(abs);
      int x = ox + pc[0] / unitsPerCell * pxPerCell, py = y + pc[1] / unitsPerCell * pxPerCell;
      c.fill(x, py - 5, x + 1, py + 2, PRINT);
      // Only values from 0 to 999 get the highlight; negative values and 1000 or more get the
      // plain colour.
      c.fill(x + 1, py - 5, x + 5, py - 2, sl.permille() < 1000 && sl.permille() >= 0 ? RED : PRINT_SOFT);
      marks.add(new int[] { x - 1, py - 5, x + 6, py + 3 });
      hit(x - 1, py - 5, 7, 8, null, List.of(tr("symbol.section", sl.name(), sectionPct(sl.permille()))));
    }

    // Guns: turret disc with a line along the training angle; their labels follow once all symbols are placed
    var placed = new java.util.ArrayList<int[]>();           // index, x, y, faces right
    for (int gi = 0; gi < r.guns().size(); gi++) {
      var gl = r.guns().get(gi);
      if (gl.mount() == Long.MIN_VALUE) continue;
      int abs = sh.packAbsolute(gl.mount());
      if (abs < 0) continue;
      var pc = sh.planCell(abs);
      int cx = ox + pc[0] / unitsPerCell * pxPerCell + pxPerCell / 2;
      int cy = y + pc[1] / unitsPerCell * pxPerCell + pxPerCell / 2;
      int state = lampInk(gl.gunState().lamp());
      double rad = Math.toRadians(gl.train());
      // With ground set, angle 0 gives direction (0,-1) and 90 gives (1,0); otherwise 0 gives
      // (1,0) and 90 gives (0,1).
      double dx = r.ground() ? Math.sin(rad) : Math.cos(rad), dy = r.ground() ? -Math.cos(rad) : Math.sin(rad);
      // The line is at least 8 px or four cells long and starts 4 px from the centre, outside the
      // discs drawn next.
      int len = Math.max(8, pxPerCell * 4);
      int tx = cx + (int) Math.round(dx * len), ty = cy + (int) Math.round(dy * len);
      line(cx + (int) Math.round(dx * 4), cy + (int) Math.round(dy * 4), tx, ty, BLACK);
      disc(cx, cy, 3, PRINT);
      disc(cx, cy, 2, PAPER);
      c.fill(cx - 1, cy - 1, cx + 1, cy + 1, state);
      marks.add(new int[] { cx - 4, cy - 4, cx + 5, cy + 5 });
      markLine(cx, cy, tx, ty);

      // Stored as index, centre x, centre y and a flag that is 1 when dx exceeds 0.3, for example
      // a ground train of 90 with dx=1.
      placed.add(new int[] { gi, cx, cy, dx > 0.3 ? 1 : 0 });
      var gtip = List.of(gl.name() + ": " + tr("gun.state." + gl.gunState().key()), sentence(gl));
      int gid = gl.id();
      // The action only sets the page fields; nothing is redrawn here.
      hit(cx - 4, cy - 4, 9, 9, () -> { page = Page.GUNS; arcGun = gid; arcReveal = true; }, gtip);                       // opens the guns page on this gun
    }
    for (var pl : placed) gunWord(r.guns().get(pl[0]), pl[1], pl[2], pl[3] == 1, ox, y, pxPerCell, grid, n, rows);
  }

    /** Rows the picker is scrolled past. */
    private int pickerScroll;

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
            if (!unbroken) c.fill(ox0 - 1, oy0 - 1, ox0 + w + 1, oy0 + 9, WIPED);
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
        c.text(tr("hits.label").toUpperCase(Locale.ROOT), x, y, PRINT);
        c.fill(x - 1, y + 10, x1 + 1, y + 11, PRINT);
        y += 14;
        if (r.hits().isEmpty()) {
            c.text(fit(tr("hits.none"), x1 - x), x, y, PRINT_SOFT);
            return y + 10;
        }
        for (BattleReport.HitLine h : r.hits()) {
            // Stops once the next 9-px line would pass y1, dropping the remaining hits.
            if (y + 9 > y1) break;
            long age = clock - h.at();
            // A hit is fresh for ages 0 to 599; a timestamp ahead of clock gives a negative age
            // and is not fresh.
            boolean fresh = age >= 0 && age < FRESH_TICKS;
            int col = fresh ? RED : BLACK;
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
            String whatShown = fit(what, (x1 - x) * 42 / 100);
            c.text(whatShown, x1 - host.width(whatShown), y, PRINT);
            String blk = place(h.place());
            grease(fitG(blk.toUpperCase(Locale.ROOT), x1 - host.width(whatShown) - 8 - (x + wStamp + 6)),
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
        c.text(title, cx, py + 5, PRINT);
        String orient = tr(r.ground() ? "plot.north_up" : "plot.bow_up");
        // The orientation note is drawn only when it fits beside the title with 10 px to spare.
        if (host.width(title) + host.width(orient) + 10 <= cm - cx)
            c.text(orient, cm - host.width(orient), py + 5, PRINT_SOFT);
        c.fill(cx - 1, py + 15, cm + 1, py + 16, PRINT);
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
        c.fill(x - 1, y0, x1 + 1, y0 + 1, PRINT);
        int y = y0 + 4;
        String label = tr("plot.target");
        c.text(label, x, y, PRINT);
        BattleReport.TargetLine t = r.target();
        // A salvo result is shown for 60 ticks after it arrives.
        boolean salvo = r.salvoAt() >= 0 && clock - r.salvoAt() < 60 && !r.salvo().isEmpty();
        int tx = x + host.width(label) + 6;
        // Handles three states: no target, a present target that has been lost, and a live target
        // shown in red with range and bearing.
        if (!t.present() || t.lostSince() >= 0) {
            if (t.present())
                grease(fitG(tr("guns.target_lost", targetName(t), age(clock - t.lostSince())).toUpperCase(Locale.ROOT),
                    x1 - tx), tx, y, BLACK, 1);
            else
                c.text(fit(tr("plot.no_target"), x1 - tx), tx, y, PRINT_SOFT);
        } else {
            grease(fitG(targetName(t).toUpperCase(Locale.ROOT) + "  " + meters(t.range())
                + "  " + bearingText(t.bearing()), x1 - tx), tx, y, RED, 1);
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
                grease(fitG(lines.get(i), blockW), x, y0 + 16 + i * 10, BLACK, 1);
            // The tooltip with the full description appears only when the text was cut to two
            // lines.
            if (lines.size() > 2)
                hit(x, y0 + 15, blockW, 20, null, java.util.List.of(text));
        } else if (t.present() && t.lostSince() < 0) {
            // The closing rate shows only for a live target when no salvo result is due.
            c.text(fit(closingText(t.closing()), blockW), x, y0 + 17, PRINT);
            if (!t.by().isEmpty())
                c.text(fit(tr("plot.set_by", t.by(), age(clock - t.at())), x1 - x), x, y0 + 28, PRINT_SOFT);
        }
        tag(btnX, tagsAt, btnW, 12, tr("plot.pick"), TAG, this::openPickerFromBoard,
            java.util.List.of(tr("guns.pick.hint")));
        // Clearing a target of kind 2 needs a confirming second click.
        if (t.present()) {
            // The clear button shows the confirm label only for kind 2 while confirming("clear")
            // holds.
            boolean armed = t.kind() == 2 && confirming("clear");
            String clear = armed ? tr("confirm") : tr("plot.clear");
            // One action is shared by both button forms; only the kind 2 form goes through
            // confirmTag.
            Runnable act = () -> send(BattleBridgeAction.CLEAR_TARGET, 0, 0);
            if (t.kind() == 2)
                confirmTag(btnX + btnW + 3, tagsAt, btnW, clear, "clear", act,
                    java.util.List.of(tr("guns.clear.hint")));
            else
                tag(btnX + btnW + 3, tagsAt, btnW, 12, clear, TAG, act,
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
        c.fill(x - 1, y0, x1 + 1, y0 + 1, PRINT);
        // All three mode columns share the widest label's width.
        int modesW = 8 + Math.max(host.width(tr("mode.1")),
            Math.max(host.width(tr("mode.0")), host.width(tr("mode.2"))));
        // Three equal columns with 2-px gaps, right-aligned to x1.
        int modesX = x1 - (modesW * 3 + 4);
        c.text(tr("plot.gun"), x, y0 + 4, PRINT_SOFT);
        for (int m = 0; m < 3; m++) {
            String ms = tr("mode." + m).toUpperCase(Locale.ROOT);
            c.text(ms, modesX + m * (modesW + 2) + (modesW - host.width(ms)) / 2, y0 + 4, PRINT_SOFT);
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
            c.text(fit(g.name(), (modesX - x) * 45 / 100), x, ty + 2, PRINT);
            String sw = tr("gun.state." + g.gunState().key());
            int wx = x + nameW + 5;
            grease(fitG(sw, modesX - wx - 4), wx, ty + 2, lampInk(g.gunState().lamp()), 1);
            hit(x, ty, modesX - x - 2, rowH - 1, null, java.util.List.of(
                g.name() + ": " + sw, sentence(g)));
            // The id is copied into a local for the mode lambda.
            int gunId = g.id();
            // The mode slot passed to slotRow as selected comes from option, given 200 plus the
            // gun id and the reported mode.
            int sel = option(OPT_MODE + g.id(), g.mode());
            String[] labels = {tr("mode.0"), tr("mode.1"), tr("mode.2")};
            slotRow(modesX, ty, modesW, labels, sel,
                m -> setMode(gunId, m), new int[]{TAG, TAG, TAG},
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
            col = PRINT_SOFT;
        } else {
            summary = tr("plot.ready", r.gunsReady(), r.gunCount());
            col = r.gunsReady() > 0 ? GREEN : BLACK;
        }
        // The grey "more" summary is plain text; the ready summary uses grease.
        if (col == PRINT_SOFT) c.text(fit(summary, x1 - x), x, y1 - 9, col);
        else grease(fitG(summary, x1 - x), x, y1 - 9, col, 1);
    }

    // ==================== the plot ====================

    /**
     * Draws the range plot: range rings, bearing ticks, own ship, contacts and the target.
     * Bearing, scale and name labels only appear on plots at least 140 px across;
     * {@code labels} adds the gun trains and the focused gun's arc wedge.
     */
    private void plot(int x, int y, int size, boolean labels) {
        // Centre of the square plot; e.g. x 10 and size 200 give cx 110.
        final int cx = x + size / 2, cy = y + size / 2;
        final boolean wide = size >= 140;
        // Wide plots keep a 12 px margin for the bearing labels outside the rim; e.g. size 200
        // gives r0 88, size 100 gives r0 46.
        final int r0 = size / 2 - (wide ? 12 : 4);    // labels ring outside
        final double scan = scanRadius();
        // The ring step is the round value at or above a quarter of the scan. For example, scan
        // 320 gives step 100 and 3 rings, and scan 200 gives step 50 and 4 rings. The 1e-6 keeps
        // an exact multiple from flooring one ring short.
        final double step = niceStep(scan / 4.0);
        final int rings = (int) Math.min(6, Math.floor(scan / step + 1e-6));

        // range rings: odd inner rings lighter, the outermost one thinner
        for (int i = 1; i <= rings; i++) {
            // Ring radius scales linearly with range; e.g. r0 88, step 100, scan 320, i 3 gives
            // 82.5, rounded to 83.
            int rr = (int) Math.round(r0 * (step * i) / scan);
            // The outermost ring is never light, even when its index is odd.
            boolean light = i % 2 != 0 && i != rings;
            ring(cx, cy, rr, light ? 0xFF9DB5A7 : 0xFF5E7F6C, i == rings ? 1 : 2);
        }
        // bearing ticks every 10 degrees, longer every 30, with three-digit labels on wide plots
        ring(cx, cy, r0, 0xFF5E7F6C, 1);
        // Bearing 0 is at the top and grows clockwise, so x uses sin and y subtracts cos, because
        // canvas y grows downward.
        for (int a = 0; a < 360; a += 10) {
            double ang = Math.toRadians(a);
            int len = a % 30 == 0 ? 5 : 3;
            // Ticks run inward from the rim, one pixel per k.
            for (int k = 0; k < len; k++) {
                int px = cx + (int) Math.round(Math.sin(ang) * (r0 - k));
                int py = cy - (int) Math.round(Math.cos(ang) * (r0 - k));
                c.fill(px, py, px + 1, py + 1, 0xFF5E7F6C);
            }
            // Only wide plots label, and only every 30 degrees.
            if (!wide || a % 30 != 0) continue;
            // Locale.ROOT keeps the digits fixed; 30 becomes "030".
            String t = String.format(Locale.ROOT, "%03d", a);
            // The label is centred on a point 8 px outside the rim and raised 4 px to centre the
            // text line vertically.
            int tx = cx + (int) Math.round(Math.sin(ang) * (r0 + 8)) - host.width(t) / 2, ty = cy - (int) Math.round(Math.cos(ang) * (r0 + 7)) - 4;
            c.text(t, tx, ty, 0xFF5E7F6C);
            // The box is recorded so that later gun numbers and names avoid it.
            marks.add(new int[]{tx - 1, ty - 1, tx + host.width(t) + 1, ty + 9});
        }
        // range labels below the centre, one per ring
        if (wide) {
            for (int i = 1; i <= rings; i++) {
                String t = "" + (int) Math.round(step * i);
                // The label sits at the ring's radius straight below the centre, right-aligned 3
                // px left of the centre column.
                int ty = cy + (int) Math.round(r0 * (step * i) / scan);
                // The background fill keeps the label readable over the ring line.
                c.fill(cx - 3 - host.width(t) - 1, ty - 9, cx - 2, ty - 1, PAPER);
                c.text(t, cx - 3 - host.width(t), ty - 9, 0xFF5E7F6C);
                marks.add(new int[]{cx - 3 - host.width(t) - 1, ty - 9, cx - 2, ty - 1});
            }
        }
        // own ship at the centre
        c.fill(cx, cy - 4, cx + 1, cy - 3, PRINT);
        c.fill(cx - 1, cy - 3, cx + 2, cy + 3, PRINT);
        c.fill(cx - 1, cy + 3, cx, cy + 4, PRINT);
        c.fill(cx + 1, cy + 3, cx + 2, cy + 4, PRINT);
        marks.add(new int[]{cx - 3, cy - 5, cx + 4, cy + 5});

        // gun trains in their lamp colour, numbered when there are few guns
        if (labels) {
            // Gun numbers are drawn only for six or fewer guns.
            boolean singleShot = r.guns().size() <= 6;
            for (BattleReport.GunLine g : r.guns()) {
                double bx = Math.toRadians(g.train());
                int ink = lampInk(g.gunState().lamp());
                // Five pixels from r0-6 to r0-2 mark the gun's train just inside the rim.
                for (int k = 0; k < 5; k++) {
                    int px = cx + (int) Math.round(Math.sin(bx) * (r0 - 6 + k));
                    int py = cy - (int) Math.round(Math.cos(bx) * (r0 - 6 + k));
                    c.fill(px, py, px + 1, py + 1, ink);
                }
                // The number sits 14 px inside the rim and is drawn only if placeMark accepts its
                // box.
                if (!singleShot) continue;
                String t = String.valueOf(g.id());
                int tx = cx + (int) Math.round(Math.sin(bx) * (r0 - 14)) - host.width(t) / 2, ty = cy - (int) Math.round(Math.cos(bx) * (r0 - 14)) - 4;
                placeMark(tx, ty, gw(t, 1), 9, () -> grease(t, tx, ty, ink, 1));
            }
            // arc wedge of the focused gun
            BattleReport.GunLine sw = gunById(arcGun);
            // A wedge appears only for a gun that is found by arcGun, is not fixed-mount, and
            // whose shown arc is not all-round.
            if (sw != null && !fixedMount(sw.id()) && !shownArc(sw).allRound())
                arcWedge(cx, cy, r0, shownArc(sw));
        }

        // contacts other than the target; ship names are placed after all marks are down
        List<int[]> stamps = new ArrayList<>();
        // Contacts are drawn in list order, and each mark's box is recorded before any name is
        // placed.
        for (WatchView.Contact co : watch.contacts()) {
            if (isTarget(co)) continue; // drawn as the target below
            // Contacts beyond the tolerance of dialPoint get no mark, hit area or name.
            int[] p = dialPoint(cx, cy, r0, scan, co.bearing(), co.range());
            if (p == null) continue;
            int ink = co.kind() == 2 ? BLUE : BLACK;
            // A hostile kind-0 contact gets two X strokes, the second shifted one pixel right, to
            // make it bolder.
            if (co.kind() == 0 && co.hostile()) { // hostile: a double-stroked X
                line(p[0] - 2, p[1] - 2, p[0] + 2, p[1] + 2, ink);
                line(p[0] - 2, p[1] + 2, p[0] + 2, p[1] - 2, ink);
                line(p[0] - 1, p[1] - 2, p[0] + 3, p[1] + 2, ink);
                line(p[0] - 1, p[1] + 2, p[0] + 3, p[1] - 2, ink);
            } else symbol(p[0], p[1], co.kind(), ink);
            marks.add(new int[]{p[0] - 3, p[1] - 3, p[0] + 4, p[1] + 4});
            final var contact = co;
            List<String> tip = contactTip(co);
            // The 7 by 7 hit area shows the tooltip, and a click designates the contact.
            hit(p[0] - 3, p[1] - 3, 7, 7, () -> designate(contact), tip);

            // ships get a name label on wide plots
            if (co.kind() != 1 || !wide) continue;
            // Ship names on wide plots are deferred by storing the mark position and the contact's
            // index into the list.
            stamps.add(new int[]{p[0], p[1], watch.contacts().indexOf(co)});
        }
        // ship name labels, tried at four positions around the mark
        for (int[] s : stamps) {
            // Names are shortened to 70 px before placing.
            String text = fitG(contactName(watch.contacts().get(s[2])), 70);
            int tw = gw(text, 1);
            // The four tries are right, left, below and above the mark; the first free one wins,
            // and if none is free there is no label.
            int[][] tries = {{s[0] + 5, s[1] - 4}, {s[0] - 5 - tw, s[1] - 4}, {s[0] - tw / 2, s[1] + 5}, {s[0] - tw / 2, s[1] - 13}};
            for (int[] t : tries) {
                if (placeMark(t[0], t[1], tw, 9, () -> {
                    c.fill(t[0] - 1, t[1] - 1, t[0] + tw + 1, t[1] + 9, PAPER);
                    grease(text, t[0], t[1], BLACK, 1);
                })) break;
            }
        }

        // the target: a dotted course trail, a ring with a centre dot, and a cross at the
        // position predicted after the first gun's flight time
        BattleReport.TargetLine t = r.target();
        // A negative lostSince means the target is held; a lost target is drawn nowhere on the
        // plot.
        if (t.present() && t.lostSince() < 0L) {
            int[] p = dialPoint(cx, cy, r0, scan, t.bearing(), t.range());
            if (p != null) {
                // The trail starts 6 px out, with a dot every 2 px. For example, speed 10 gives
                // length 11 and dots at 6, 8 and 10. Speed 40 is capped at 22 and gives dots from
                // 6 to 20.
                if (t.speed() > 0.5f) { // trail toward the course
                    double a = Math.toRadians(t.course());
                    int len = (int) Math.min(22, 6 + t.speed() / 2);
                    for (int k = 6; k < len; k += 2) {
                        int px = p[0] + (int) Math.round(Math.sin(a) * k);
                        int py = p[1] - (int) Math.round(Math.cos(a) * k);
                        c.fill(px, py, px + 1, py + 1, RED);
                    }
                }
                greaseRing(p[0], p[1], 5, 5, RED, 1);
                c.fill(p[0] - 1, p[1] - 1, p[0] + 2, p[1] + 2, RED);
                // The prediction converts the target to x east and y north, adds the distance f
                // along the course, and converts back with atan2(fx, fy), which keeps the
                // clockwise-from-north convention. For example, bearing 90, range 100, course 0,
                // speed 10 and flight 40 give f 20. The cross then lands at bearing about 78.7 and
                // range about 102.
                float tof = firstFlight();
                if (tof > 0 && t.speed() > 0.5f) { // cross at the predicted position
                    double a = Math.toRadians(t.course());
                    double f = t.speed() * tof / 20.0;
                    double fx = t.range() * Math.sin(Math.toRadians(t.bearing())) + f * Math.sin(a);
                    double fy = t.range() * Math.cos(Math.toRadians(t.bearing())) + f * Math.cos(a);
                    int[] q = dialPoint(cx, cy, r0, scan, (float) Math.toDegrees(Math.atan2(fx, fy)), (float) Math.sqrt(fx * fx + fy * fy));
                    if (q != null) {
                        line(q[0] - 2, q[1] - 2, q[0] + 2, q[1] + 2, BLACK);
                        line(q[0] - 2, q[1] + 2, q[0] + 2, q[1] - 2, BLACK);
                    }
                }
                // target name at the first free of four positions
                if (wide) {
                    // Target names are uppercased with the root locale and shortened to 80 px.
                    String nm = fitG(targetName(t).toUpperCase(Locale.ROOT), 80);
                    int tw = gw(nm, 1);
                    // The tries sit 8 px clear of the target mark, right, left, below and above,
                    // and stop at the first accepted.
                    for (int[] d : new int[][]{{p[0] + 8, p[1] - 4}, {p[0] - 8 - tw, p[1] - 4}, {p[0] - tw / 2, p[1] + 8}, {p[0] - tw / 2, p[1] - 16}}) {
                        if (placeMark(d[0], d[1], tw, 9, () -> grease(nm, d[0], d[1], RED, 1))) break;
                    }
                }
                List<String> tip = List.of(targetName(t), tr("guns.target_tip", meters(t.range()), bearingText(t.bearing()), closingText(t.closing())));
                // A null action makes the target mark tooltip-only; it cannot be clicked to
                // designate.
                hit(p[0] - 5, p[1] - 5, 11, 11, null, tip);
            }
        }
    }

    /** Smallest round scale step not below {@code raw}; 1000 past the list. */
    static double niceStep(double raw) {
        // For example, 8 gives 10, 50 gives 50, 80 gives 100, and 600 gives 1000.
        for (double s : new double[]{5, 10, 20, 25, 50, 100, 200, 250, 500}) if (s >= raw) return s;
        return 1000;
    }

    /** Flight time of the first watched gun that reports one (-1: none). */
    private float firstFlight() {
        // Only the first gun with a positive flight time counts, in the order of watch.guns().
        for (WatchView.Gun g : watch.guns()) if (g.flight() > 0) return g.flight();
        return -1;
    }

    /** Is this contact the one in the target line? Ships match by ship id, others by entity id. */
    private boolean isTarget(WatchView.Contact co) {
        BattleReport.TargetLine t = r.target();
        if (!t.present()) return false;
        // Without a present target, nothing matches, whatever the ids hold.
        return co.kind() == 1 ? co.shipId().equals(t.shipId()) : co.entityId() == t.entityId();
    }

    /** World point (bearing, range) -> canvas coord on the plot, or null beyond the scan radius. */
    @Nullable
    private static int[] dialPoint(int cx, int cy, int r0, double scan, float bearing, float range) {
        // Ranges up to 2% past the scan are pinned to the rim. For example, with scan 100, range
        // 101 draws on the rim and range 103 returns null.
        if (range > scan * 1.02) return null;
        double rr = r0 * Math.min(1.0, range / scan);
        double b = Math.toRadians(bearing);
        return new int[]{cx + (int) Math.round(Math.sin(b) * rr), cy - (int) Math.round(Math.cos(b) * rr)};
    }

    /**
     * The contact class marks: a hollow square for ships (kind 1), a small triangle for
     * players (kind 2), a small cross for everything else.
     */
    private void symbol(int x, int y, int kind, int ink) {
        switch (kind) {
            case 1 -> { // hollow 5x5 square
                c.fill(x - 2, y - 2, x + 3, y - 1, ink);
                c.fill(x - 2, y + 2, x + 3, y + 3, ink);
                c.fill(x - 2, y - 2, x - 1, y + 3, ink);
                c.fill(x + 2, y - 2, x + 3, y + 3, ink);
            }
            case 2 -> { // small triangle
                c.fill(x, y - 2, x + 1, y - 1, ink);
                c.fill(x - 1, y - 1, x, y + 1, ink);
                c.fill(x + 1, y - 1, x + 2, y + 1, ink);
                c.fill(x - 2, y + 1, x + 3, y + 2, ink);
            }
            default -> { // 3x3 cross
                // Any kind other than 1 or 2 falls through to the cross, including hostile kind 0
                // drawn outside plot.
                line(x - 1, y - 1, x + 1, y + 1, ink);
                line(x - 1, y + 1, x + 1, y - 1, ink);
            }
        }
    }

    /** The tooltip for a contact mark - name, range/bearing/closing, crew warning, click hint. */
    private List<String> contactTip(WatchView.Contact co) {
        // Each line of the list is one tooltip row, and rows are only added when they apply.
        List<String> tip = new ArrayList<>();
        tip.add(contactName(co));
        tip.add(tr("guns.target_tip", meters(co.range()), bearingText(co.bearing()), closingText(co.closing())));
        if (co.targetsCrew()) tip.add(tr("picker.targets_crew"));
        tip.add(tr(co.kind() == 2 ? "picker.click_player" : "picker.click"));
        return tip;
    }

    /**
     * Designate a contact. Ships and other contacts take one click; a player takes a second
     * click within {@link #ANSWER_TICKS} of the first.
     */
    private void designate(WatchView.Contact co) {
        // The second send argument is the contact kind; ships send their ship id, and other
        // contacts send the entity id.
        switch (co.kind()) {
            case 1 -> host.send(BattleBridgeAction.DESIGNATE, 1, 0, co.shipId());
            case 2 -> {
                String ck = "player" + co.entityId();
                // The first click only opens a window of ANSWER_TICKS and returns, so the picker
                // stays open; a later click inside the window commits. Keys include the entity id,
                // so arming one player does not arm another.
                if (!confirming(ck)) { confirmUntil.put(ck, clock + ANSWER_TICKS); return; }
                confirmUntil.remove(ck);
                host.send(BattleBridgeAction.DESIGNATE, 2, co.entityId(), "");
            }
            default -> host.send(BattleBridgeAction.DESIGNATE, 0, co.entityId(), "");
        }
        // Any committed designation closes the picker.
        pickerOpen = false;
    }

    /**
     * Starts empty so drawing works before the first watch update.
     */
    private WatchView watch = WatchView.empty("");

    private int      tableScroll;

    private boolean problemsOpen;

    /**
     * Id of the gun being renamed; -1 means rename mode is off, and the key handlers then let
     * events pass.
     */
    private int editingGun = -1;

    private String  editText   = "";

    /**
     * Table bounds written by table: x from l to r2, y from the first gun row to y + visible * 11.
     */
    private int tableX0;

    private int tableX1;

    private int tableY0;

    private int tableY1;

    /** Vertical bounds of the last drawn contact list. */
    private int pickerY0, pickerY1;

    // ==================== designation ====================

    /** A second click on a player within this many clock ticks commits. */
    static final long ANSWER_TICKS = 60;

    static final int OPT_WEAPONS = 100, OPT_MODE = 200;

    static final int OPT_ARC = 10_000;

    /**
     * Scroll resets so a reopened list starts at the top.
     */
    void openPicker() {
        page = Page.GUNS;
        pickerOpen = true;
        pickerScroll = 0;
    }

    /**
     * Shows the given gun's arc on the guns page.
     */
    void openArcs(int gunId) {
        page = Page.GUNS;
        arcGun = gunId;
        arcReveal = true;
    }

    // ==================== inputs ====================

    public void watch(@Nullable WatchView w) {
        // A null view is replaced by an empty one keyed to the report, so r must be set before
        // this is called.
        watch = w != null ? w : WatchView.empty(r.key());
    }

    /** Guns page: the target line, then the contact picker, the table alone when narrow, or
     *  the plot beside the table. */
    private void gunsPage(int x, int y, int x1, int y1) {
        // Each exit path calls acrylic over the whole page after drawing its content.
        paper(x, y, x1, y1, true);

        int cx = x + 6, cx1 = x1 - 6;
        // The target line's height decides where the content starts, 4 px below its rule.
        int top = targetLine(cx, y + 5, cx1) + 4;
        if (pickerOpen) {
            picker(cx, top, cx1, y1 - 5);
            acrylic(x, y, x1, y1);
            return;
        }
        int w = cx1 - cx;
        // Below 350 px of inner width the plot is dropped entirely.
        if (w < 350) { table(cx, top, cx1, y1 - 5); acrylic(x, y, x1, y1); return; }

        // The plot takes 40% of the width, clamped to 104..240 and to the height left. For
        // example, w 500 gives 200, and w 700 gives 240.
        int psize = Math.min(y1 - 5 - top, clampInt(w * 40 / 100, 104, 240));
        // clip bounds the plot's drawing and is cleared before the table draws.
        clip = new int[]{cx - 2, top, cx + psize + 4, y1 - 3};
        plot(cx, top, psize, true);
        clip = null;   // released before the table
        table(cx + psize + 8, top, cx1, y1 - 5);
        acrylic(x, y, x1, y1);
    }

    /** The target line and the buttons below it; returns the y below the closing rule. */
    private int targetLine(int x, int y, int x1) {
        BattleReport.TargetLine t = r.target();
        // a fresh salvo report takes the place of the target line for a while
        boolean shotBoard = r.salvoAt() >= 0 && clock - r.salvoAt() < ANSWER_TICKS && !r.salvo().isEmpty();
        int ink = BLACK;
        boolean empty = false;
        String msg;
        // The salvo takes precedence, then no target, then lost target, then the held target in
        // red.
        if (shotBoard) msg = SalvoResult.decode(r.salvo()).describe((key, args) -> tr(key, args));
        else if (!t.present()) { msg = tr("guns.no_target"); empty = true; }
        else if (t.lostSince() >= 0) msg = tr("guns.target_lost", targetName(t), age(clock - t.lostSince()));
        else { msg = tr("guns.target", targetName(t), meters(t.range()), bearingText(t.bearing()), closingText(t.closing())); ink = RED; }
        // The no-target text is drawn plain in its own colour; others go through grease. Each is
        // shortened by its matching fit method.
        String shown = empty ? fit(msg, x1 - x) : fitG(msg, x1 - x);
        if (empty) c.text(shown, x, y, PRINT_SOFT);
        else grease(shown, x, y, ink, 1);
        List<String> tip = new ArrayList<>();
        // The full text goes into the tooltip only when it was shortened.
        if (!shown.equals(msg)) tip.add(msg);
        if (t.present() && !t.by().isEmpty())
            tip.add(tr("guns.set_by", t.by(), age(clock - t.at())));
        // Without any tooltip lines, no hit area is registered.
        if (!tip.isEmpty()) hit(x, y - 1, x1 - x, 10, null, tip);

        // buttons
        int by = y + 12;
        String pick = tr(pickerOpen ? "guns.pick_close" : "guns.pick");
        int pw = host.width(pick) + 10;
        // Toggling the picker also resets its scroll.
        tag(x, by, pw, 12, pick, TAG, () -> { pickerOpen = !pickerOpen; pickerScroll = 0; }, List.of(tr("guns.pick.hint")));
        int bx = x + pw + 4;
        if (t.present()) {
            // clearing a player target takes a confirming second click
            String clr = t.kind() == 2 && confirming("clear") ? tr("confirm") : tr("guns.clear");
            int cw = Math.max(host.width(tr("guns.clear")), t.kind() == 2 ? host.width(tr("confirm")) : 0) + 10;
            Runnable act = () -> send(BattleBridgeAction.CLEAR_TARGET, 0, 0);
            if (t.kind() == 2) confirmTag(bx, by, cw, clr, "clear", act, List.of(tr("guns.clear.hint")));
            else tag(bx, by, cw, 12, clr, TAG, act, List.of(tr("guns.clear.hint")));
            bx += cw + 4;
        }
        if (!r.guns().isEmpty()) {
            String ready = tr("plot.ready", r.gunsReady(), r.gunCount());
            int rw = gw(ready, 1);
            // The ready count is drawn only if it fits right of the buttons with an 8 px gap.
            if (x1 - rw > bx + 8) grease(ready, x1 - rw, by + 2, r.gunsReady() > 0 ? GREEN : BLACK, 1);
        }
        // The rule lies 3 px under the 12 px buttons, and the returned y is just below it.
        c.fill(x - 1, by + 12 + 3, x1 + 1, by + 12 + 4, PRINT);
        return by + 12 + 4;
    }

    /** The longest reach among the watched guns, clamped to 32..320. */
    private double scanRadius() {
        // With no guns the result is 32; a reach of 500 gives 320.
        double rr = 0;
        for (WatchView.Gun g : watch.guns()) rr = Math.max(rr, g.reach());
        return Math.max(32, Math.min(320, rr));
    }

    /** The contact list instead of the plot: name, range, bearing, closing - with the
     * row's hit area doubling as the designation click. */
    private void picker(int x, int y, int x1, int y1) {
        // Bounds are kept for later use outside drawing.
        pickerY0 = y; pickerY1 = y1;
        List<WatchView.Contact> cs = watch.contacts();
        if (cs.isEmpty()) {
            int ty = y + 6;
            for (String ln : wrap(tr("picker.none", (int) scanRadius()), x1 - x - 12)) {
                c.text(ln, x + 6, ty, PRINT_SOFT);
                ty += 10;
            }
            return;
        }
        int row = 11;
        // At least one row is assumed, even for a tiny area.
        int maxRows = Math.max(1, (y1 - y - 6) / row);
        // clamp the scroll to the rows that don't fit
        int overflow = Math.max(0, cs.size() + 1 - maxRows);
        pickerScroll = clampInt(pickerScroll, 0, overflow);
        // columns from the right: closing, bearing, range; the name takes the rest
        int xRng = host.width("999 m") + 6, xBear = host.width(tr("dial.bearing", 179)) + 8, xClo = host.width(tr("dial.closing", -99)) + 4;
        int name = x + 14;
        int nameW = x1 - 6 - xClo - xBear - xRng - name;
        int yy = y + 3;
        int shown = 0, baseIdx = 0;
        boolean inPlayers = false;
        for (int i = 0; i < cs.size(); i++) {
            WatchView.Contact co = cs.get(i);
            // The divider goes before the first contact whose band is 6 or more, unless that
            // contact heads the list.
            boolean playerSec = !inPlayers && co.band() >= 6 && i > 0;
            if (playerSec) {
                inPlayers = true;
                // The divider uses a scroll index like a row, so scrolling can hide it.
                if (baseIdx++ >= pickerScroll && shown < maxRows) {
                    c.fill(x + 4, yy + row / 2 - 1, x1 - 4, yy + row / 2, PRINT_RULE);
                    c.text(tr("picker.players"), x + 6, yy, PRINT_SOFT);
                    yy += row;
                    shown++;
                }
            }
            // Rows above the scroll or past the fitting count are skipped, but the loop continues
            // so that indices stay counted.
            if (baseIdx++ < pickerScroll || shown >= maxRows) continue;
            boolean hover = mx >= x && mx < x1 && my >= yy - 1 && my < yy + row - 1;
            if (hover) c.fill(x + 2, yy - 1, x1 - 2, yy + row - 1, 0x33FFFFFF);
            boolean armed = co.kind() == 2 && confirming("player" + co.entityId()); // first click on a player done
            int symInk = co.kind() == 2 ? BLUE : BLACK;
            symbol(x + 7, yy + 4, co.kind(), symInk);
            // An armed player row shows the repeat-click prompt in place of its name.
            if (armed) grease(fitG(tr("picker.again"), nameW), name, yy, RED, 1);
            else {
                String n = fit(contactName(co), nameW);
                // The current target's name is drawn in red through grease.
                if (isTarget(co)) grease(fitG(contactName(co), nameW), name, yy, RED, 1);
                else c.text(n, name, yy, PRINT);
            }
            String range = meters(co.range());
            c.text(range, x1 - 6 - xClo - xBear - host.width(range), yy, PRINT);
            c.text(bearingText(co.bearing()), x1 - 6 - xClo - xBear + 6, yy, PRINT_SOFT);
            String clo = closingText(co.closing());
            // Contacts closing faster than 0.5 show their closing value in red.
            c.text(clo, x1 - 6 - host.width(clo), yy, co.closing() > 0.5f ? RED : PRINT_SOFT);
            // The whole row is the click area and designates its contact.
            hit(x + 2, yy - 1, x1 - x - 4, row, () -> designate(co), contactTip(co));
            yy += row;
            shown++;
        }
    }

    private void table(int l, int top, int r2, int bottom) {
        tableX0 = l;
        tableX1 = r2;
        List<BattleReport.GunLine> guns = r.guns();
        // With no guns, only the wrapped "none" message is drawn and no bounds below tableX1 are
        // updated.
        if (guns.isEmpty()) {
            int y = top + 2;
            for (String line : wrap(tr("guns.none"), r2 - l))
                { c.text(line, l, y, PRINT_SOFT); y += 10; }
            return;
        }
        // Fixed columns are sized to their widest possible label, and the gun-name column takes
        // what is left.
        int modeW = Math.max(host.width(tr("mode.1")), Math.max(host.width(tr("mode.0")), host.width(tr("mode.2")))) + 10;
        int loadW = host.width("9999") + 4;
        int aimW = host.width("-179 -89") + 4;
        int typeW = Math.max(host.width(tr("gun.type.0")),
                Math.max(host.width(tr("gun.type.1")), host.width(tr("gun.type.2")))) + 4;
        // State column is 30% of the width clamped to 50..110, e.g. 300 px gives 90 and 100 px
        // gives 50.
        int stateW = clampInt((r2 - l) * 30 / 100, 50, 110);
        int gunW = r2 - l - modeW - loadW - aimW - typeW - stateW - 10;
        // While the name column is under 36 px, aim, then type, then load are dropped in that
        // order, each also freeing its 2 px gap; state and mode are never dropped.
        if (gunW < 36) { aimW = 0; gunW = r2 - l - modeW - loadW - typeW - stateW - 8; }
        if (gunW < 36) { typeW = 0; gunW = r2 - l - modeW - loadW - stateW - 6; }
        if (gunW < 36) { loadW = 0; gunW = r2 - l - modeW - stateW - 4; }
        int typeX = l + gunW + 2;
        int stateX = typeX + typeW + (typeW > 0 ? 2 : 0);
        int loadX = stateX + stateW + 2;
        int aimX = loadX + loadW + (loadW > 0 ? 2 : 0);
        int modeX = r2 - modeW;
        int y = top;
        c.text(fit(tr("guns.col.gun"), gunW - 8), l + 8, y, PRINT_SOFT);
        if (typeW > 0) c.text(fit(tr("guns.col.type"), typeW), typeX, y, PRINT_SOFT);
        c.text(fit(tr("guns.col.state"), stateW), stateX, y, PRINT_SOFT);
        if (loadW > 0) c.text(fit(tr("guns.col.load"), loadW), loadX, y, PRINT_SOFT);
        if (aimW > 0) c.text(fit(tr("guns.col.aim"), aimW), aimX, y, PRINT_SOFT);
        c.text(fit(tr("guns.col.mode"), modeW), modeX, y, PRINT_SOFT);
        y += 11;
        c.text(tr("guns.all"), l, y + 2, PRINT);
        // Three right-aligned "all guns" mode buttons: each is at most modeW + 6 and at most a
        // third of the space right of the name column, but never under 20 px, with 3 px gaps.
        int mw0 = Math.max(20, Math.min(modeW + 6, (r2 - l - gunW - 6) / 3 - 3)), mg = 3;
        int mx0 = r2 - (mw0 + mg) * 3 + mg;
        for (int i = 0; i < 3; i++) {
            final int id = i;
            // Passing -1 as the gun id makes setMode apply the mode to every listed gun.
            tag(mx0 + i * (mw0 + mg), y, mw0, 12, fit(tr("mode." + i), mw0 - 4), TAG,
                    () -> setMode(-1, id), List.of(tr("guns.all.hint", tr("mode." + id)),
                            tr("mode." + id + ".hint")));
        }

        y += 16;
        c.fill(l - 1, y - 2, r2 + 1, y - 1, PRINT_RULE);

        // A gun counts as a problem if its lamp is red or its state is blocked, out of range, out
        // of arc or off bore.
        List<String> problems = new ArrayList<>();
        for (BattleReport.GunLine gl : guns) {
            GunState state = gl.gunState();
            if (state.lamp() == HeaderStatus.Lamp.RED || state == GunState.BLOCKED
                    || state == GunState.OUT_OF_RANGE || state == GunState.OUT_OF_ARC
                    || state == GunState.OFF_BORE)
                problems.add(tr("guns.problem", gl.name(), sentence(gl)));
        }

        List<String> wrapped = new ArrayList<>();
        for (String s : problems) wrapped.addAll(wrap(s, r2 - l - 4));

        // each row is {gun index, kind}: 0 = gun row, 1 = train arc row, 2 = elevation arc row
        List<int[]> rows = new ArrayList<>();
        // held ends up as the index of the expanded gun's train arc row; fixed mounts get only
        // that row, and arcRow fills it with the fixed text.
        int held = -1;
        for (int g = 0; g < guns.size(); g++) {
            rows.add(new int[]{g, 0});
            if (guns.get(g).id() == arcGun) {
                held = rows.size();
                rows.add(new int[]{g, 1});
                if (!fixedMount(arcGun)) rows.add(new int[]{g, 2});
            }
        }
        int avail = bottom - y;
        // One extra line is counted when the report has more guns than it lists, for the "more"
        // note.
        int total = rows.size() + (r.gunCount() > guns.size() ? 1 : 0);
        // The panel shows its lines if the user opened it, or if rows, an 11 px spare and 10 px
        // per wrapped line all fit; otherwise only its header line shows.
        boolean open = problemsOpen || total * 11 + 11 + wrapped.size() * 10 <= avail;
        int panelRows = problems.isEmpty() ? 0 : (open ? 1 + wrapped.size() : 1);
        int panel = problems.isEmpty() ? 0 : panelRows * 10 + 4;
        tableY0 = y;
        // At least one row is always visible even when the panel leaves no room.
        int visible = Math.max(1, (bottom - y - panel) / 11);
        tableY1 = y + visible * 11;
        int max = Math.max(0, total - visible);
        // First scroll so the last arc row is on screen, then so the gun row (held - 1) is, so the
        // gun row wins when both can't fit; e.g. held 5, elevation row 6, visible 4, scroll 0
        // gives scroll 3.
        if (arcReveal && held >= 0) {
            int head = held + 1 < rows.size() && rows.get(held + 1)[1] == 2 ? held + 1 : held;
            if (head >= tableScroll + visible) tableScroll = head - visible + 1;
            if (held - 1 < tableScroll) tableScroll = held - 1;
        }
        arcReveal = false;
        // Clamped after the reveal so a stale or overshooting scroll stays within 0..total -
        // visible.
        tableScroll = clampInt(tableScroll, 0, max);
        int drawn = 0;
        // Here r is the row index, not the report; row[1] picks gun row or train/elevation arc
        // row.
        for (int r = tableScroll; r < rows.size() && drawn < visible; r++, drawn++) {
            int[] row = rows.get(r);
            BattleReport.GunLine gl = guns.get(row[0]);
            if (row[1] == 0) gunRow(gl, l, y, r2, gunW, typeX, typeW, stateX, stateW, loadX, loadW, aimX, aimW, modeX, modeW);
            else arcRow(gl, row[1] == 1, l, y, r2);
            y += 11;
        }
        // The "more guns" note is drawn only if a visible slot is left after the rows.
        if (r.gunCount() > guns.size() && drawn < visible) {
            c.text(fit(tr("guns.more", r.gunCount() - guns.size()), r2 - l), l, y, PRINT_SOFT);
            y += 11;
        }
        // total minus the note equals rows.size(), so the plan is drawn only when every gun and
        // arc row is on screen.
        if (drawn >= total - (r.gunCount() > guns.size() ? 1 : 0)) gunsPlan(l, y + 6, r2, bottom - panel - 4);

        if (!problems.isEmpty()) {
            // The panel is anchored to the bottom, above which the rows were limited by
            // subtracting panel.
            int py = bottom - panel + 3;
            c.fill(l - 1, py - 2, r2 + 1, py - 1, PRINT);
            String head = tr(open ? "guns.problems" : "guns.problems_closed", problems.size());
            grease(fitG(head, r2 - l), l, py, RED, 1);
            // Clicking the header flips problemsOpen; the header key switches between open and
            // closed wording.
            hit(l, py - 1, gw(head, 1), 10, () -> problemsOpen = !problemsOpen,
                    List.of(tr("guns.problems.hint")));
            py += 10;
            if (open) {
                for (String line : wrapped) {
                    // Stops drawing problem lines once one would pass the bottom edge.
                    if (py + 11 - 1 > bottom + 1) return;
                    c.text(line, l + 4, py, PRINT);
                    py += 10;
                }
            }
        }
    }

    private void gunRow(BattleReport.GunLine gl, int l, int y, int r2,
                        int nameW, int typeX, int typeW, int stateX, int stateW,
                        int loadX, int loadW, int aimX, int aimW, int modeX, int modeW) {
        int h = 11;
        // Hover spans the row from one pixel above its text baseline.
        boolean hot = mx >= l && mx < r2 && my >= y - 1 && my < y + h - 1;
        // A selected job id of "gun:<id>" or "load:<id>" highlights the row and takes precedence
        // over hover.
        boolean job = selectedJob != null
                && (selectedJob.equals("gun:" + gl.id()) || selectedJob.equals("load:" + gl.id()));
        if (job)
            c.fill(l - 2, y - 1, r2, y + h - 1, HIGHLIGHTER);
        else if (hot) c.fill(l - 2, y - 1, r2, y + h - 1, 0x33FFFFFF);
        int id = gl.id();
        boolean expanded = arcGun == id;
        disclosure(l, y, expanded);
        hit(l - 1, y - 1, 8, h, () -> toggleArcs(id),
                List.of(tr(expanded ? "guns.arcs.close" : "guns.arcs.open"), arcSummary(gl)));
        int nameX = l + 8;
        int nw = nameW - 8;
        // While editing, the name cell becomes a bordered input box, with the caret "_" appended
        // on alternate six-tick periods.
        if (editingGun == gl.id()) {
            c.fill(nameX - 1, y - 2, nameX - 1 + nw, y + h - 2, PRINT);
            c.fill(nameX, y - 1, nameX - 2 + nw, y + h - 3, TAG);
            String shown = fitTail(editText + (clock / 6 % 2 == 0 ? "_" : ""), nw - 4);
            c.text(shown, nameX + 1, y, TAG_INK);
        } else {
            String shown = fit(gl.name(), nw);
            c.text(shown, nameX, y, PRINT);
            String full = gl.name();
            // The click area on the name is at least 12 px wide so that very short names stay
            // clickable.
            hit(nameX, y - 1, Math.max(12, host.width(shown)), h,
                    () -> startEdit(id, full), List.of(gl.name(), tr("guns.rename.hint")));
        }
        if (typeW > 0) {
            // kind is clamped to 0..2 before building the type label key.
            String type = tr("gun.type." + Math.max(0, Math.min(2, gl.kind())));
            c.text(fit(type, typeW), typeX, y, PRINT_SOFT);
        }
        GunState state = gl.gunState();
        String stateText = tr("gun.state." + state.key());
        // The full state text is used if it fits the column, otherwise the brief label; the
        // tooltip always carries the full text and sentence.
        String stateShown = gw(stateText, 1) <= stateW ? stateText
                : tr("gun.brief." + state.key());
        grease(fitG(stateShown, stateW), stateX, y, lampInk(state.lamp()), 1);
        hit(stateX, y - 1, stateW, h, null, List.of(stateText, sentence(gl)));
        if (loadW > 0) {
            String load;
            // A negative load shows "?"; kind 1 shows the count, with 9999 or more shown as the
            // creative label; other kinds show yes or no.
            if (gl.load() < 0) load = "?";
            else if (gl.kind() == 1)
                load = gl.load() >= 9999 ? tr("gun.load.creative") : String.valueOf(gl.load());
            else load = tr(gl.load() > 0 ? "gun.load.yes" : "gun.load.no");
            c.text(fit(load, loadW), loadX, y, PRINT);
        }
        if (aimW > 0) {
            // Signed and zero-padded, e.g. train -12.6 and elevation 7 give "-013 +07".
            String aim = String.format(Locale.ROOT, "%+04d %+03d",
                    Math.round(gl.train()), Math.round(gl.elev()));
            c.text(fit(aim, aimW), aimX, y, PRINT_SOFT);
            hit(aimX, y - 1, aimW, h, () -> toggleArcs(id), rowDetail(gl));
        }
        // The displayed mode comes from option with key 200 + id, and clicking cycles to (mode +
        // 1) % 3, e.g. 2 goes to 0.
        int mode = option(OPT_MODE + gl.id(), gl.mode());
        String mt = tr("mode." + mode);
        int nextMode = (mode + 1) % 3;
        tag(modeX, y - 1, modeW, 10, fit(mt, modeW - 4), TAG,
                () -> setMode(id, nextMode),
                List.of(tr("mode." + mode + ".hint"), tr("guns.mode.cycle", tr("mode." + nextMode))));
    }

    private void gunsPlan(int l, int top, int r2, int bottom) {
        // Requires a shape, a reference in the report and at least 50 px of height.
        if (shape == null || !r.hasReference() || bottom - top < 50) return;
        Projection.Frame frame = shape.frame();
        int length = frame.planW(), beam = frame.planH();
        int w = r2 - l - 4, h = bottom - top - 14, scale = 1, cw = 4;
        // grow the pooling scale until at least one pixel per cell fits
        do {
            int cols = Projection.ceilDiv(length, scale), rows = Projection.ceilDiv(beam, scale);
            cw = Math.min(4, Math.min(w / Math.max(1, cols), h / Math.max(1, rows)));
            if (cw >= 1 || scale > 64) break;
            scale++;
        } while (true);
        int cols = Projection.ceilDiv(length, scale), rows = Projection.ceilDiv(beam, scale);
        // Gives up if cells are still under a pixel or the drawn plan would be narrower than 80
        // px.
        if (cw < 1 || cols * cw < 80) return;

        c.fill(l - 1, top - 3, r2 + 1, top - 2, PRINT_RULE);
        String head = tr(r.ground() ? "sheet.plan.ground" : "sheet.plan");
        c.text(head, l, top, PRINT);
        marks.add(new int[]{l - 3, top - 1, r2 + 3, top + 9});
        byte[] block = cells(shape.plan(), length, beam, true);
        // Downsamples the cell grid by scale so its size matches the cols and rows computed above.
        if (scale > 1) block = Projection.pool(block, length, beam, scale);
        // Centres the plan horizontally within the available width.
        int ox = l + 2 + (w - cols * cw) / 2, oy = top + 13;
        clip = new int[]{l - 3, top - 1, r2 + 3, bottom};
        drawShip(block, cols, rows, ox, oy, cw, true);
        planSymbols(ox, oy, cw, scale, block, cols, rows);
        // The arc overlay is drawn only for an expanded, non-fixed gun whose train arc is limited.
        BattleReport.GunLine fixed = gunById(arcGun);
        if (fixed != null && !fixedMount(fixed.id()) && !shownArc(fixed).allRound())
            planArc(fixed, ox, oy, cw, scale);
        hoverCell(ox, oy, cols, rows, cw, scale, true);
        clip = null;
    }

    private void planArc(BattleReport.GunLine gl, int ox, int oy, int cw, int scale) {
        // A negative packed position means the gun has no cell to anchor the arc on.
        int packed = gunPacked(gl.id());
        if (packed < 0 || shape == null) return;
        int[] planAndBlock = shape.planCell(packed);
        // The plan cell is divided by scale to match the pooled grid and then offset to the centre
        // of its cell.
        int x = ox + planAndBlock[0] / scale * cw + cw / 2;
        int yy = oy + planAndBlock[1] / scale * cw + cw / 2;
        GunArc arc = shownArc(gl);
        int len = Math.max(14, cw * 6);
        // Green dots every 3 degrees from arc.from() through from + width, at radius 14 px or six
        // cells, whichever is larger.
        for (int a = 0; a <= arc.width(); a += 3) {
            double ang = Math.toRadians(arc.from() + a);
            // On ground, 0 degrees points up and 90 right, like a bearing; otherwise 0 points
            // along +x and 90 down the screen.
            double dx = r.ground() ? Math.sin(ang) : Math.cos(ang);
            double dy = r.ground() ? -Math.cos(ang) : Math.sin(ang);
            int px = x + (int) Math.round(dx * len), py = yy + (int) Math.round(dy * len);
            c.fill(px, py, px + 2, py + 2, GREEN);
        }
        // Both stops are drawn as dotted red rays from radius 5 out to len.
        for (int edge : new int[]{arc.from(), arc.to()}) {
            double ang = Math.toRadians(edge);
            double dx = r.ground() ? Math.sin(ang) : Math.cos(ang);
            double dy = r.ground() ? -Math.cos(ang) : Math.sin(ang);
            for (int rr = 5; rr <= len; rr += 3) {
                int px = x + (int) Math.round(dx * rr), py = yy + (int) Math.round(dy * rr);
                c.fill(px, py, px + 1, py + 1, RED);
            }
        }
    }

    /**
     * Tooltip for the aim cell: aim, arc summary and a click hint, then live figures from watch if
     * it has this gun.
     */
    private List<String> rowDetail(BattleReport.GunLine gl) {
        List<String> lines = new ArrayList<>();
        lines.add(tr("guns.aim_tip", Math.round(gl.train()), Math.round(gl.elev())));
        lines.add(arcSummary(gl));
        lines.add(tr("guns.arcs.click"));
        WatchView.Gun vg = watch.gun(gl.id());
        if (vg == null) return lines;
        // flight is divided by 20 and speed multiplied by 20 before one-decimal formatting.
        if (vg.flight() > 0f) lines.add(tr("detail.flight", String.format(Locale.ROOT, "%.1f", vg.flight() / 20f), String.format(Locale.ROOT, "%.1f", vg.lead())));
        lines.add(tr("detail.error", String.format(Locale.ROOT, "%.2f", vg.error()), String.format(Locale.ROOT, "%.1f", vg.miss())));
        if (vg.speed() > 0f) lines.add(tr("detail.speed", String.format(Locale.ROOT, "%.1f", vg.speed() * 20f)));
        // Mount 2 (the fixed mount checked by fixedMount) has no yaw/pitch rpm or gain lines.
        if (vg.mount() != 2) lines.add(tr("detail.rpm", vg.yawRpm(), vg.pitchRpm()));
        if (vg.mount() != 2) lines.add(tr("detail.gain", String.format(Locale.ROOT, "%+.3f", vg.yawGain()), String.format(Locale.ROOT, "%+.3f", vg.pitchGain())));
        if (vg.reach() > 0f) lines.add(tr("detail.reach", Math.round(vg.reach())));
        return lines;
    }

    private void setMode(int gunId, int mode) {
        // mode options are keyed 200 + gun id; a negative id applies to every gun
        if (gunId < 0) for (BattleReport.GunLine gl : r.guns())
            optimistic.put(OPT_MODE + gl.id(), new long[]{mode, clock + OPTIMISTIC_TICKS});
        else optimistic.put(OPT_MODE + gunId, new long[]{mode, clock + OPTIMISTIC_TICKS});
        // send receives -1 as the gun id when the mode applies to all guns.
        send(BattleBridgeAction.SET_MODE, gunId, mode);
    }

    private void setWeapons(boolean open) {
        optimistic.put(OPT_WEAPONS, new long[]{open ? 1 : 0, clock + OPTIMISTIC_TICKS});
        send(BattleBridgeAction.SET_WEAPONS, open ? 1 : 0, 0);
    }

    private void startEdit(int gunId, String name) {
        editingGun = gunId;
        // Default names such as "G3" start the edit empty, while any other name, e.g. "Main", is
        // kept for editing.
        editText = name.matches("G\\d+") ? "" : name;
    }

    private void toggleArcs(int gunId) {
        // Clicking the expanded gun collapses it; reveal is requested only when a gun is opened.
        arcGun = arcGun == gunId ? -1 : gunId;
        arcReveal = arcGun >= 0;
    }

    @Nullable
    private BattleReport.GunLine gunById(int id) {
        // Negative ids, such as arcGun's -1, return null without scanning.
        if (id < 0) return null;
        for (BattleReport.GunLine g : r.guns()) if (g.id() == id) return g;
        return null;
    }

    private boolean fixedMount(int gunId) {
        WatchView.Gun vg = watch.gun(gunId);
        // A gun missing from watch is treated as not fixed.
        return vg != null && vg.mount() == 2;
    }

    private void disclosure(int x, int y, boolean open) {
        // Open draws rows of width 7, 5, 3, 1 stepping down, a downward triangle; closed draws
        // columns of those heights stepping right.
        for (int k = 0; k < 4; k++) {
            if (open) c.fill(x + k, y + 2 + k, x + 7 - k, y + 3 + k, PRINT);
            else c.fill(x + 1 + k, y + k, x + 2 + k, y + 7 - k, PRINT);
        }
    }

    private void arcRow(BattleReport.GunLine gl, boolean train, int l, int y, int r2) {
        c.fill(l + 3, y - 1, l + 4, y + 11 - 1, PRINT_SOFT);
        int x = l + 8;
        // Fixed mounts show only a note, with no checkbox or steppers.
        if (fixedMount(gl.id())) {
            c.text(fit(tr("guns.arcs.fixed"), r2 - x), x, y, PRINT_SOFT);
            return;
        }
        GunArc arc = shownArc(gl);
        boolean limited = train ? !arc.allRound() : !arc.fullElevation();
        int round = Math.round(gl.train());
        // The checkbox sends field 4 or 5 for train (5 carries the current rounded train) and
        // field 6 for elevation, with values chosen by the current limited state.
        Runnable toggle = train
                ? () -> editArc(gl, limited ? 4 : 5, limited ? 1 : round)
                : () -> editArc(gl, 6, limited ? 1 : 0);
        checkbox(x, y - 1, limited, tr(train ? "guns.arcs.train" : "guns.arcs.elev"),
                toggle, List.of(tr(train ? "guns.arcs.train.hint" : "guns.arcs.elev.hint")));
        int text = x + Math.max(host.width(tr("guns.arcs.train")),
                host.width(tr("guns.arcs.elev"))) + 16;
        if (!limited) {
            c.text(fit(tr(train ? "guns.arcs.all_round_row" : "guns.arcs.full_row"), r2 - text), text, y, PRINT_SOFT);
            return;
        }
        // Box width is the widest possible value text, so the steppers keep their positions as the
        // value changes.
        int box = train ? stopTextWidth() : Math.max(host.width(elevText(-90)), host.width(elevText(90)));
        String dash = tr("guns.arcs.to");
        int rx = text + box + 28;
        List<String> hints = List.of(tr(train ? "guns.arcs.stop.hint" : "guns.arcs.limit.hint"));
        int a = train ? arc.from() : arc.low(), z = train ? arc.to() : arc.high();
        // Stepper fields are 0/1 for train from/to and 2/3 for elevation low/high, each click
        // moving 5 degrees.
        int from = train ? 0 : 2, to = train ? 1 : 3;
        arcStepper(text, y, train ? stopText(a) : elevText(a), box,
                () -> editArc(gl, from, a - 5), () -> editArc(gl, from, a + 5), hints);
        c.text(dash, rx, y, PRINT_SOFT);
        arcStepper(rx + host.width(dash) + 4, y, train ? stopText(z) : elevText(z), box,
                () -> editArc(gl, to, z - 5), () -> editArc(gl, to, z + 5), hints);
    }

    private void arcStepper(int x, int y, String value, int box, Runnable minus, Runnable plus,
                            List<String> hint) {
        tag(x, y - 1, 9, 10, "-", TAG, minus, hint);
        // Centres the value inside the box between the minus and plus buttons.
        grease(value, x + 12 + (box - gw(value, 1)) / 2, y, BLACK, 1);
        tag(x + 15 + box, y - 1, 9, 10, "+", TAG, plus, hint);
    }

    String stopText(int value) {
        // On ground the value is a bearing in 0..359, e.g. -30 gives 330; otherwise 0 is bow, ±180
        // stern, negative port and positive starboard.
        if (r.ground()) return tr("dial.bearing", Math.floorMod(value, 360));
        if (value == 0) return tr("guns.arcs.bow");
        if (value == 180 || value == -180) return tr("guns.arcs.stern");
        return value < 0 ? tr("guns.arcs.port", -value) : tr("guns.arcs.stbd", value);
    }

    private int stopTextWidth() {
        // Samples use three-digit values to measure the widest text a stop can show.
        List<String> samples = r.ground()
                ? List.of(tr("dial.bearing", 355))
                : List.of(tr("guns.arcs.port", 175), tr("guns.arcs.stbd", 175),
                tr("guns.arcs.bow"), tr("guns.arcs.stern"));
        int width = 0;
        for (String sample : samples) width = Math.max(width, gw(sample, 1));
        return width;
    }

    private String elevText(int degrees) { return tr("guns.arcs.deg", degrees); }

    /**
     * Returns the pending value while the report still disagrees and the expiry has not passed,
     * otherwise drops the entry and trusts the report. Example: a pending {1, 600} with sent 0
     * gives 1 at clock 550, but gives 0 at clock 601 or once the report sends 1.
     */
    private int option(final int key, final int sent) {
        final long[] pending = this.optimistic.get(key);
        if (pending == null) return sent;
        if (pending[0] == sent || this.clock > pending[1]) { this.optimistic.remove(key); return sent; }
        return (int) pending[0];
    }

    // ---- arcs -----------------------------------------------------------

    private String arcSummary(final BattleReport.GunLine line) {
        // Fixed mounts have no arc to describe, so the pending-edit lookup is skipped.
        if (this.fixedMount(line.id())) return tr("guns.arcs.fixed");
        final GunArc arc = this.shownArc(line);
        final String train = arc.allRound() ? tr("guns.arcs.all_round")
                : tr("guns.arcs.span", this.stopText(arc.from()), this.stopText(arc.to()));
        final String elevation = arc.fullElevation() ? tr("guns.arcs.full")
                : tr("guns.arcs.span", this.elevText(arc.low()), this.elevText(arc.high()));
        return tr("guns.arcs.summary", train, elevation);
    }

    /** The gun's arc with any edits not yet confirmed laid over it. */
    private GunArc shownArc(final BattleReport.GunLine line) {
        // Each gun owns a block of 8 keys starting at 10000, so gun 3 uses keys 10024 to 10027 for
        // from, to, low and high.
        final int key = OPT_ARC + 8 * line.id();
        final GunArc arc = line.arc();
        return new GunArc(this.option(key, arc.from()), this.option(key + 1, arc.to()),
                this.option(key + 2, arc.low()), this.option(key + 3, arc.high()));
    }

    private void editArc(final BattleReport.GunLine line, final int field, final int value) {
        // Starts from the shown arc rather than the report so that several quick edits build on
        // each other instead of on stale data.
        final GunArc before = this.shownArc(line);
        final GunArc after = before.with(field, value);
        // An edit that changes nothing sends no packet and leaves any pending entries as they are.
        if (after.equals(before)) return;
        final int key = OPT_ARC + 8 * line.id();
        // All four fields are held for 100 clock ticks, so the whole arc stays consistent even if
        // the change to one field shifted others.
        final long until = this.clock + OPTIMISTIC_TICKS;
        this.optimistic.put(key, new long[]{after.from(), until});
        this.optimistic.put(key + 1, new long[]{after.to(), until});
        this.optimistic.put(key + 2, new long[]{after.low(), until});
        this.optimistic.put(key + 3, new long[]{after.high(), until});
        // Only the changed field and its new value travel to the host, packed into a single int.
        this.send(BattleBridgeAction.SET_ARC, line.id(), GunArc.pack(field, value));
    }

    private void arcWedge(final int cx, final int cy, final int radius, final GunArc arc) {
        // The dots sit 9 pixels inside the given radius.
        final int rim = radius - 9;
        // Angles run clockwise from straight up, with x taken from sine and y from minus cosine.
        // For example, 90 degrees lands at (cx + rim, cy).
        final int width = arc.width();
        // Dotted rim along the arc's span.
        for (int deg = 0; deg <= width; deg++) {
            final double rad = Math.toRadians(arc.from() + deg);
            final int px = cx + (int) Math.round(Math.sin(rad) * rim);
            final int py = cy - (int) Math.round(Math.cos(rad) * rim);
            this.c.fill(px, py, px + 2, py + 2, GREEN);
        }
        // Dashed spokes at both stops.
        for (final int stop : new int[]{arc.from(), arc.to()}) {
            final double rad = Math.toRadians(stop);
            // Spokes start 5 pixels out from the centre and place a 1 pixel dot every 3 pixels up
            // to the rim.
            for (int step = 5; step <= rim; step += 3) {
                final int px = cx + (int) Math.round(Math.sin(rad) * step);
                final int py = cy - (int) Math.round(Math.cos(rad) * step);
                this.c.fill(px, py, px + 1, py + 1, RED);
            }
        }
    }

    // ---- renaming a gun -------------------------------------------------

    public boolean charTyped(final char typed) {
        // Outside rename mode the character is not consumed, so other handlers still see it.
        if (this.editingGun < 0) return false;
        // Only printable characters are kept, meaning space and above except DEL. The name is
        // capped at 24 characters, and rejected characters are still consumed.
        if (typed >= ' ' && typed != '\u007f' && this.editText.length() < 24) {
            this.editText = this.editText + typed;
        }
        return true;
    }

    public boolean keyPressed(final int key) {
        if (this.editingGun < 0) return false;
        switch (key) {
            // escape
            case 256 -> this.editingGun = -1;
            // enter, keypad enter
            case 257, 335 -> {
                // The stripped text is sent as the new name for the gun being edited. Rename mode
                // then ends whether or not the name is empty.
                this.host.send(BattleBridgeAction.RENAME_GUN, this.editingGun, 0, this.editText.strip());
                this.editingGun = -1;
            }
            // backspace
            case 259 -> {
                if (!this.editText.isEmpty()) this.editText = this.editText.substring(0, this.editText.length() - 1);
            }
            default -> { }
        }
        // Every key is consumed while renaming, so other key bindings do not fire during typing.
        return true;
    }

    public boolean editing() {
        return this.editingGun >= 0;
    }

    /** Drops characters from the front until the text fits. */
    private String fitTail(final String text, final int width) {
        String tail = text;
        while (!tail.isEmpty() && this.host.width(tail) > width) tail = tail.substring(1);
        return tail;
    }

    // ---- what a gun says ------------------------------------------------

    String sentence(final BattleReport.GunLine line) {
        final String name = line.name();
        // The target name is resolved once up front even though many states never use it.
        final String target = this.targetName(this.r.target());
        return switch (line.gunState()) {
            // argS holds a place string when one is known; an empty argS gives the sentence
            // without a location.
            case DOWN -> line.argS().isEmpty() ? tr("gun.say.down", name)
                    : tr("gun.say.down_at", name, this.place(line.argS()));
            case NOT_ASSEMBLED -> tr("gun.say.not_assembled");
            case HOLD -> tr("gun.say.hold");
            case NO_POWER -> tr("gun.say.no_power");
            case HAND_AIMED -> tr("gun.say.hand_aimed", name);
            // argA 2 means the drive is shared and 1 means two yaw drives. Otherwise argB 1 picks
            // the hanging wording.
            case NO_YAW_DRIVE -> line.argA() == 2.0F ? tr("gun.say.shared", name)
                    : line.argA() == 1.0F ? tr("gun.say.two_yaw", name)
                    : tr(line.argB() == 1.0F ? "gun.say.no_yaw_hanging" : "gun.say.no_yaw", name);
            case NO_PITCH_DRIVE -> line.argA() == 2.0F ? tr("gun.say.shared", name)
                    : line.argA() == 1.0F ? tr("gun.say.two_pitch", name) : tr("gun.say.no_pitch", name);
            case NO_ROTATION -> tr("gun.say.no_rotation", name, this.axisWord(line.axis()));
            case HELD_ELSEWHERE -> tr("vcc".equals(line.argS()) ? "gun.say.held_vcc" : "gun.say.held", name,
                    this.axisWord(line.axis()));
            case OVERSTRESSED -> tr("gun.say.overstressed", name, this.axisWord(line.axis()));
            case AIM_FAULT -> tr("gun.say.aim_fault", name, this.axisWord(line.axis()));
            case IDLE -> tr("gun.say.idle");
            // argA and argB are rounded for display here; in this sentence they are the target's
            // distance and the gun's reach.
            case OUT_OF_RANGE -> tr("gun.say.out_of_range", target, Math.round(line.argA()), name,
                    Math.round(line.argB()));
            // Axis 0 is train. In that case argA is the target's bearing, shown against the arc's
            // stops, and for elevation the sign of argA minus argB picks low or high.
            case OUT_OF_ARC -> line.axis() == 0
                    ? tr("gun.say.out_of_train", target, this.stopText(Math.round(line.argA())), name,
                            this.stopText(line.arc().from()), this.stopText(line.arc().to()))
                    : tr(line.argA() < line.argB() ? "gun.say.out_of_arc_low" : "gun.say.out_of_arc_high", target,
                            Math.round(line.argA()), name, Math.round(line.argB()));
            case OFF_BORE -> tr("gun.say.off_bore", this.turnText(line.argA()), this.upText(line.argB()), name);
            // The value is clamped to at least 1, so a slew still under way never reads as zero.
            case SLEWING -> tr("gun.say.slewing", Math.max(1, Math.round(line.argA())));
            // The prefixes are checked in order: a "p:" prefix carries a player name after its
            // first two characters, two special markers follow, and anything else is a place.
            case BLOCKED -> line.argS().startsWith("p:") ? tr("gun.say.blocked_player", line.argS().substring(2))
                    : "?survey".equals(line.argS()) ? tr("gun.say.blocked_survey", name)
                    : "?far".equals(line.argS()) ? tr("gun.say.blocked_far", name)
                    : tr("gun.say.blocked", target, this.place(line.argS()), name);
            // argA is cast to an int reason code. Code 1 and any unlisted code fall through to the
            // default wording.
            case EMPTY -> tr(switch ((int) line.argA()) {
                case GunState.EMPTY_AUTO -> "gun.say.empty_auto";
                case GunState.EMPTY_DRY -> "gun.say.dry";
                case GunState.EMPTY_NO_CHARGE -> "gun.say.empty_no_charge";
                case GunState.EMPTY_NO_SHELL -> "gun.say.empty_no_shell";
                case GunState.EMPTY_DEAD_CHARGE -> "gun.say.empty_dead_charge";
                case GunState.EMPTY_STUCK_SHELL -> "gun.say.empty_stuck_shell";
                case GunState.EMPTY_DROP_MORTAR -> "gun.say.empty_drop_mortar";
                default -> "gun.say.empty_big";
            }, name);
            case LOADING -> tr(line.argA() == 1.0F ? "gun.say.loading_breech"
                    : line.argA() == 2.0F ? "gun.say.loading_settle" : "gun.say.loading");
            case SAFE -> tr("gun.say.safe");
            // Mode 2 alone picks the wording that invites firing.
            case READY -> tr(line.mode() == 2 ? "gun.say.ready_fire" : "gun.say.ready");
            case FIRING -> tr("gun.say.firing");
            case UNSAFE -> this.unsafeSentence(line, name);
        };
    }

    private String unsafeSentence(final BattleReport.GunLine line, final String name) {
        // argB is rounded once and shared by the cases that quote a number.
        final int value = Math.round(line.argB());
        return switch ((int) line.argA()) {
            case GunState.UNSAFE_OVERLOAD -> {
                // The split happens at the first '/' only, so "a/b/c" gives "a" and "b/c"; with no
                // slash the second part shows as "?".
                final String[] parts = line.argS().split("/", 2);
                yield tr("gun.say.unsafe_overload", name, parts[0], parts.length > 1 ? parts[1] : "?", value);
            }
            case GunState.UNSAFE_BARREL -> tr("gun.say.unsafe_barrel", name, value);
            case GunState.UNSAFE_ORDER -> tr("gun.say.unsafe_order", name);
            case GunState.UNSAFE_OBSTRUCTED -> tr("gun.say.unsafe_obstructed", name);
            case GunState.UNSAFE_SHELL -> tr("gun.say.unsafe_shell", name);
            case GunState.UNSAFE_UNDERCHARGED -> tr("gun.say.unsafe_undercharged", name);
            default -> tr("gun.say.unsafe_unreadable", name);
        };
    }

    private String axisWord(final int axis) {
        // Any axis other than 1 is described as yaw.
        return tr(axis == 1 ? "gun.axis.pitch" : "gun.axis.yaw");
    }

    private String turnText(final float degrees) {
        final int amount = Math.round(Math.abs(degrees));
        // Zero and positive degrees read as starboard; for example -12.6 becomes 13 to port.
        return tr(degrees >= 0.0F ? "gun.turn.stbd" : "gun.turn.port", amount);
    }

    private String upText(final float degrees) {
        final int amount = Math.round(Math.abs(degrees));
        return tr(degrees >= 0.0F ? "gun.turn.up" : "gun.turn.down", amount);
    }

    String targetName(final BattleReport.TargetLine target) {
        return this.nameText(target.name());
    }

    private String contactName(final WatchView.Contact contact) {
        return this.nameText(contact.name());
    }

    /** A leading '#' marks a name the host resolves. */
    private String nameText(final String raw) {
        if (raw != null && !raw.isEmpty()) {
            // The '#' is removed before the host lookup, and null or empty names fall back to the
            // unnamed wording.
            return raw.charAt(0) == '#' ? this.host.name(raw.substring(1)) : raw;
        }
        return tr("target.unnamed");
    }

    private String meters(final float metres) {
        return tr("dial.metres", Math.round(metres));
    }

    private String bearingText(final float bearing) {
        return tr("dial.bearing", Math.round(bearing));
    }

    private String closingText(final float closing) {
        return tr("dial.closing", Math.round(closing));
    }

    // ---- setup ----------------------------------------------------------

    private void setupPage(final int x0, final int y0, final int x1, final int y1) {
        this.paper(x0, y0, x1, y1, true);
        final int pad = 6;
        final int ix = x0 + pad;
        final int right = x1 - pad;
        int cy = y0 + 5;
        // Without guns the survey column takes the full width. Otherwise it takes 56 percent, so
        // ix 10 and right 310 give a split at 178.
        final int split = this.r.guns().isEmpty() ? right : ix + (right - ix) * 56 / 100;
        // Space is held back at the bottom for the alarms block: its heading plus three checkbox
        // rows and margins.
        final int bottom = y1 - 5 - 48 - 11 - 2;
        final int reserve = 18;
        // —— SURVEY ——
        this.heading(tr("setup.survey"), ix, cy, split);
        cy += 13;
        // The shape button asks for confirmation before it sends; its width is the larger of the
        // two labels, so it does not jump when the label changes.
        final String shape = confirming("shape") ? tr("confirm") : tr("setup.accept_shape");
        final int sw = Math.max(this.host.width(tr("confirm")), this.host.width(tr("setup.accept_shape"))) + 10;
        // Survey text starts narrower so it clears the shape button on the first lines.
        final int tw = split - ix - sw - 8;
        final String desc = !this.r.hasReference() ? tr("setup.survey_none")
                : this.r.ground()
                  ? tr("setup.survey_ground", this.r.groundSize(), group(this.r.refCount()),
                        age(this.clock - this.r.surveyedAt()))
                  : tr("setup.survey_ship", this.r.shipName().isEmpty() ? tr("empty.ship")
                        : this.r.shipName(), group(this.r.refCount()),
                        age(this.clock - this.r.surveyedAt()));
        // The survey description may use at most this many narrow lines, and never fewer than one.
        final int surveyMax = Math.max(1, Projection.ceilDiv(10, 10));
        final List<String> surveyLines = new ArrayList<>(this.wrapAround(desc, tw, surveyMax, split - ix));
        // Lines up to this count are the description proper and are drawn in the darker colour;
        // the notes added below are drawn lighter.
        final int surveyCount = surveyLines.size();
        final List<String> tail = new ArrayList<>();
        tail.add(tr("setup.survey_rule"));
        if (this.r.newBlocks() > 0) tail.add(tr("setup.survey_new", group(this.r.newBlocks())));
        if (this.r.capped()) tail.add(tr("setup.survey_capped"));
        if (this.r.refitCount() > 0 && this.r.refitAt() >= 0) {
            tail.add(this.r.refitBy().isEmpty()
                    ? tr("setup.refit_banner", group(this.r.refitCount()), age(this.clock - this.r.refitAt()))
                    : tr("setup.refit", group(this.r.refitCount()), this.r.refitBy(),
                            age(this.clock - this.r.refitAt())));
        }
        for (final String t : tail) {
            // Each note is wrapped using only the narrow-line budget still left, never below zero,
            // with the full column width given as the wider limit.
            surveyLines.addAll(this.wrapAround(t, tw, Math.max(0, surveyMax - surveyLines.size()), split - ix));
        }
        this.confirmTag(split - sw, cy - 2, sw, shape, "shape", () -> this.send(BattleBridgeAction.ACCEPT_SHAPE, 0, 0),
                List.of(tr("setup.accept_shape.hint")));
        int li = 0;
        // The first line is always drawn even without room. Later lines stop once they would reach
        // the reserve above bottom.
        while (li < surveyLines.size() && (li <= 0 || cy + 11 - 1 <= bottom - reserve - 2)) {
            // Lines past the narrow budget are fitted to the full column width, since the button
            // no longer sits beside them.
            this.c.text(this.fit(surveyLines.get(li), li < surveyMax ? tw : split - ix), ix, cy,
                    li < surveyCount ? PRINT : PRINT_SOFT);
            cy += 10;
            li++;
        }
        cy += 3;
        // —— THE BOX AND THE BOW ——
        if (cy + 12 <= bottom - 2) {
            if (this.r.ground()) {
                final String box = tr("setup.box");
                final String boxVal = tr("setup.box_value", this.r.groundSize());
                this.c.text(box, ix, cy + 2, PRINT);
                // The stepper is sized for the widest value, 129, so it does not resize. Each
                // click moves by 8 and is clamped to 17..129, so 121 goes up to 129 and 17 stays
                // 17.
                this.stepper(ix + this.host.width(box) + 4, cy, boxVal, this.gw(tr("setup.box_value", 129), 1),
                        () -> this.send(BattleBridgeAction.SET_GROUND_SIZE, Math.max(17, this.r.groundSize() - 8), 0),
                        () -> this.send(BattleBridgeAction.SET_GROUND_SIZE, Math.min(129, this.r.groundSize() + 8), 0),
                        tr("setup.box.hint"));
                cy += 17;
            } else {
                // Bow source 1 means thrust and 2 means manual; any other value is shown as
                // placer.
                final String bow = tr("setup.bow." + (this.r.bowSource() == 1 ? "thrust"
                        : this.r.bowSource() == 2 ? "manual" : "placer"));
                final String turn = tr("setup.turn_bow");
                final int bw = this.host.width(turn) + 10;
                this.c.text(this.fit(bow, split - ix - bw - 8), ix, cy + 2, PRINT);
                // The turn button follows the label but is pulled left so it never passes the
                // split.
                this.tag(Math.min(ix + this.host.width(bow) + 6, split - bw), cy, bw, 12, turn, TAG,
                        () -> this.send(BattleBridgeAction.TURN_BOW, 0, 0),
                        List.of(tr("setup.turn_bow.hint")));
                cy += 17;
            }
        }
        // —— THE SECTIONS ——
        if (cy + 22 <= bottom) {
            this.heading(tr("setup.sections"), ix, cy, split);
            cy += 13;
            for (final String l : this.wrap(tr("sections.explain"), split - ix)) {
                if (cy + 20 > bottom) break;
                this.c.text(l, ix, cy, PRINT_SOFT);
                cy += 10;
            }
            if (this.r.sections().isEmpty()) {
                if (cy + 11 <= bottom) {
                    this.c.text(this.fit(tr("sections.none_setup"), split - ix), ix, cy, PRINT_SOFT);
                    cy += 11;
                }
            } else {
                int nameW = 0;
                for (final BattleReport.SectionLine s : this.r.sections())
                    nameW = Math.max(nameW, this.host.width(s.name().isEmpty() ? tr("sections.unnamed") : s.name()));
                // The name column is as wide as the longest name but capped at a third of the
                // column, and the percentage column is sized for "100%".
                final int pctW = this.gw("100%", 1), nameCol = Math.min(nameW, (split - ix) / 3);
                int shown = 0;
                for (int i = 0; i < this.r.sections().size(); i++) {
                    final BattleReport.SectionLine s = this.r.sections().get(i);
                    final boolean last = i == this.r.sections().size() - 1;
                    // Every row but the last leaves room for the "more" line below it.
                    if (cy + 11 > bottom - 2 || (!last && cy + 22 > bottom - 2)) {
                        if (cy + 11 <= bottom - 2)
                            this.c.text(tr("sections.more", this.r.sections().size() - shown), ix, cy, PRINT_SOFT);
                        break;
                    }
                    final String name = s.name().isEmpty() ? tr("sections.unnamed") : s.name();
                    this.c.text(this.fit(name, nameCol), ix, cy, PRINT);
                    // A negative permille is drawn blue, 1000 and above green, 900 and above dark,
                    // and anything lower red.
                    final int col = s.permille() < 0 ? BLUE
                            : s.permille() >= 1000 ? GREEN : s.permille() >= 900 ? BLACK : RED;
                    this.grease(this.sectionPct(s.permille()), ix + nameCol + 8, cy, col, 1);
                    final int px = ix + nameCol + 8 + pctW + 10;
                    this.c.text(this.fit(this.place(s.place()), split - px), px, cy, PRINT_SOFT);
                    cy += 10; shown++;
                }
            }
        }
        // —— THE GUNS ——
        if (split < right) this.setupGuns(split + 10, y0 + 5, right, bottom - 3);

        // —— THE ALARMS ——
        int ay = bottom;
        this.heading(tr("setup.alarms"), ix, ay, right);
        ay += 14;
        final int colw = (right - ix) / 2;
        // Option keys 0 to 2 show the report's option flags 1, 2 and 4 through the pending
        // overlay. A click sends the opposite of the report's value, not of the shown value.
        this.checkbox(ix, ay + 1, this.option(0, this.r.option(1) ? 1 : 0) == 1,
                this.fit(tr("opt.bell"), colw - 16),
                () -> this.setOption(0, this.r.option(1) ? 0 : 1), List.of(tr("opt.bell.hint")));
        this.checkbox(ix, ay + 12 + 5, this.option(1, this.r.option(2) ? 1 : 0) == 1,
                this.fit(tr("opt.lights"), colw - 16),
                () -> this.setOption(1, this.r.option(2) ? 0 : 1), List.of(tr("opt.lights.hint")));

        this.checkbox(ix, ay + 32 + 1, this.option(2, this.r.option(4) ? 1 : 0) == 1,
                this.fit(tr("opt.chat"), colw - 16),
                () -> this.setOption(2, this.r.option(4) ? 0 : 1), List.of(tr("opt.chat.hint")));
        // The right half holds the two multiple-choice rows, and their labels share one width so
        // the slots line up.
        final int rx = ix + colw;
        final String rwLbl = tr("rsin.label"), crLbl = tr("cmp.label");
        final int labelW = Math.max(this.host.width(rwLbl), this.host.width(crLbl)) + 8;
        this.c.text(rwLbl, rx, ay + 2, PRINT);
        // Option keys 3 and 4 hold the index of the chosen slot directly, so their pending value
        // is the slot number.
        this.optionSlots(rx + labelW, ay, right, new String[]{tr("rsin.0"), tr("rsin.1")},
                this.option(3, this.r.redstoneIn()), 3,
                new String[]{tr("rsin.0.hint"), tr("rsin.1.hint")});
        this.c.text(crLbl, rx, ay + 12 + 6, PRINT);
        this.optionSlots(rx + labelW, ay + 12 + 4, right,
                new String[]{tr("cmp.0"), tr("cmp.1"), tr("cmp.2")},
                this.option(4, this.r.comparatorMode()), 4,
                new String[]{tr("cmp.0.hint"), tr("cmp.1.hint"), tr("cmp.2.hint")});


        // The acrylic layer is drawn last so it lies over everything else on the page.
        this.acrylic(x0, y0, x1, y1);
    }

    private void optionSlots(final int x, final int y, final int right,
                             final String[] labels, final int current, final int key,
                             final String[] hints) {
        final int h = 12;
        int natural = 0;
        // Natural width adds each label plus 10 pixels of padding and a 2 pixel gap.
        for (final String s : labels) natural += this.host.width(s) + 10 + 2;
        final int avail = right - x;
        final List<List<String>> spec = new ArrayList<>();
        for (int k = 0; k < labels.length; k++) spec.add(List.of(labels[k], hints[k]));
        int cx = x;
        for (int k = 0; k < labels.length; k++) {
            int sw = this.host.width(labels[k]) + 10;
            // When the natural widths do not fit, every slot gets an equal share of the space
            // after gaps, but never less than 20 pixels.
            if (natural > avail) sw = Math.max(20, (avail - 2 * labels.length) / labels.length);
            // The loop index is copied into a final local so each click lambda keeps its own slot
            // number.
            final int id = k;
            final String shown = this.fit(labels[k], sw - 6);
            // The current choice is drawn as a raised tag; clicking any slot, the current one
            // included, sends that slot's index.
            if (k == current) this.tag(cx, y, sw, h, shown, TAG, () -> this.setOption(key, id), spec.get(k));
            else this.slot(cx, y, sw, h, shown, () -> this.setOption(key, id), spec.get(k));
            cx += sw + 2;
        }
    }

    private void setOption(final int key, final int value) {
        // The value is held locally for 100 clock ticks so the control shows it at once, before
        // the report confirms it.
        this.optimistic.put(key, new long[]{value, this.clock + OPTIMISTIC_TICKS});
        this.send(BattleBridgeAction.SET_OPTION, key, value);
    }

    private void setupGuns(final int x, final int y, final int right, final int bottom) {
        this.heading(tr("setup.guns"), x, y, right);
        int cy = y + 11 + 2;
        final int line = 10;
        final String relearn = tr("setup.relearn");
        final int rw = this.host.width(relearn) + 10;
        int shown = 0;
        final List<BattleReport.GunLine> mine = this.r.guns();
        final int textW = right - x - 6;
        for (final BattleReport.GunLine g : mine) {
            final WatchView.Gun now = this.watch.gun(g.id());
            // Guns with no entry in the watch view count as mount 0.
            final int mount = now == null ? 0 : now.mount();
            final List<String> texts = new ArrayList<>();
            final List<Boolean> dims = new ArrayList<>();
            // Mount 2 is shown as fixed with a single line and gets no relearn button.
            if (mount == 2) {
                texts.add(this.fit(tr("setup.fixed"), textW));
                dims.add(false);
            } else {
                // An empty location, "!" or "=" counts as idle. Those lines are flagged and later
                // drawn greased in red.
                final boolean yawIdle = now == null || now.yawWhere().isEmpty() || "!".equals(now.yawWhere()) || "=".equals(now.yawWhere());
                final boolean pitchIdle = now == null || now.pitchWhere().isEmpty() || "!".equals(now.pitchWhere()) || "=".equals(now.pitchWhere());
                final String aim = tr("setup.aim." + (now == null ? 0 : now.aim()));
                final String shares = now == null ? ""
                        : now.yawShare() > 0 ? tr("setup.shares_yaw", "G" + now.yawShare())
                        : now.pitchShare() > 0 ? tr("setup.shares_pitch", "G" + now.pitchShare()) : "";
                this.addSetupLine(texts, dims, this.driveText(now == null ? "" : now.yawWhere(), true), yawIdle, textW);
                this.addSetupLine(texts, dims, this.driveText(now == null ? "" : now.pitchWhere(), false), pitchIdle, textW);
                // The aim line is flagged when aim is 2, and a shared drive is named by its gun as
                // "G" plus the number.
                this.addSetupLine(texts, dims, shares.isEmpty() ? aim : aim + "  " + shares, now != null && now.aim() == 2, textW);
            }
            // A gun is only drawn if its heading and all its lines fit; otherwise a line counts
            // the guns not shown and the loop stops.
            if (cy + line * (1 + texts.size()) > bottom) {
                this.c.text(this.fit(tr("setup.guns_more", mine.size() - shown), right - x), x, cy, PRINT_SOFT);
                break;
            }
            final String head = g.name() + "  " + tr("setup.mount." + mount);
            this.c.text(this.fit(head, right - x - rw - 4), x, cy, PRINT);
            final int id = g.id();
            // Relearn sends the gun's id under packet 16 and sits at the right edge of the heading
            // row.
            if (mount != 2) this.tag(right - rw, cy - 2, rw, 11, relearn, TAG, () -> this.send(BattleBridgeAction.RELEARN_AIM, id, 0),
                    List.of(tr("setup.relearn.hint")));

            for (int k = 0; k < texts.size(); k++) {
                cy += line;
                if (dims.get(k)) this.grease(texts.get(k), x + 6, cy, RED, 1);
                else this.c.text(texts.get(k), x + 6, cy, PRINT_SOFT);
            }
            // Each gun block is followed by a 2 pixel gap before the next one.
            cy += line + 2;
            shown++;
        }
    }

    // --- input -------------------------------------------------------------

    private void addSetupLine(List<String> out, List<Boolean> cont, String text, boolean always, int max) {
        if (!always) {
            out.add(fit(text, max));
            cont.add(false);
            return;
        }
        for (String line : wrapG(text, max)) {
            out.add(line);
            cont.add(true);
        }
    }

    /**
     * Picks the text by kind code: empty gives the ".none" key, "!" the ".two" key, "=" the shared
     * one-for-both key, "?" the key filled with the on-turret text, and anything else the key
     * filled with the place name. For example, turns with kind "" asks the host for
     * "battle.create_stats.setup.turns.none".
     */
    private String driveText(String kind, boolean turns) {
        String key = turns ? "setup.turns" : "setup.raises";
        if (kind.isEmpty()) return tr(key + ".none");
        if ("!".equals(kind)) return tr(key + ".two");
        if ("=".equals(kind)) return tr("setup.one_for_both");
        if ("?".equals(kind)) return tr(key, tr("setup.on_turret"));
        return tr(key, place(kind));
    }

    /**
     * Button 1 is never handled. The walk runs from the newest hit back, so elements drawn later,
     * which sit on top, win; hits without an action are skipped, letting the click fall through to
     * one drawn earlier beneath.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 1) return false;
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (hit.contains(mx, my) && hit.left() != null) {
                hit.left().run();
                host.click();
                return true;
            }
        }
        return false;
    }

    /**
     * A positive deltaY scrolls up by one row and any other value, zero included, scrolls down by
     * one. The to-do area is checked first on every page, and the picker test uses only the
     * vertical bounds.
     */
    public boolean mouseScrolled(double mx, double my, double deltaY) {
        int delta = deltaY > 0 ? -1 : 1;
        if (mx >= todoX0 && mx < todoX1 && my >= todoY0 && my < todoY1) {
            todoScroll = Math.max(0, todoScroll + delta);
            return true;
        }
        if (page != Page.GUNS) return false;
        if (pickerOpen && my >= pickerY0 && my < pickerY1) {
            pickerScroll = Math.max(0, pickerScroll + delta);
            return true;
        }
        if (!pickerOpen && mx >= tableX0 && mx < tableX1 && my >= tableY0 && my < tableY1) {
            tableScroll = Math.max(0, tableScroll + delta);
            return true;
        }
        return false;
    }

    // --- bridge binding ----------------------------------------------------

    private void send(int action, int a, int b) {
        host.send(action, a, b, "");
    }

    // --- primitives (map units) -------------------------------------------

    private void hit(int x, int y, int bw, int bh, @Nullable Runnable run, @Nullable List<String> tip) {
        hits.add(new Hit(x, y, bw, bh, run, tip));
    }

    /** A paper sheet: a dark border, a shadow right and below, the face and
     *  optional fibre speckle. */
    private void paper(int x, int y, int x2, int y2, boolean speckle) {
        // The dark border reaches two units past the face on every side, and the shadow strips
        // cover the right and bottom edges before the face is filled over the rest.
        c.fill(x - 2, y - 2, x2 + 2, y2 + 2, STEEL_DEEP);
        c.fill(x - 1, y2, x2 + 2, y2 + 2, STEEL_LIT);
        c.fill(x2, y - 1, x2 + 2, y2 + 2, STEEL_LIT);
        c.fill(x, y, x2, y2, PAPER);
        if (!speckle) return;
        // Fibre by hash so it is stable and never alternates per frame.
        int area = (x2 - x) * (y2 - y);
        int specks = area / 700;
        // At least one, so the modulo below never divides by zero on a sheet with no width or
        // height.
        int horizontal = Math.max(1, x2 - x);
        int vertical = Math.max(1, y2 - y);
        for (int i = 0; i < specks; i++) {
            int hash = hash(i, x - left, y - top);
            int sx = x + hash % horizontal;
            int sy = y + (hash >>> 11) % vertical;
            // Bit 27 of the hash makes the speck one or two units wide, cut off at the right edge.
            c.fill(sx, sy, Math.min(x2, sx + 1 + ((hash >>> 27) & 1)), sy + 1, PAPER_FLECK);
        }
    }

    /** Clear acrylic shield with a faint diagonal gleam. */
    private void acrylic(int x, int y, int x2, int y2) {
        // Light edges on the top and left, dark translucent edges on the bottom and right.
        c.fill(x, y, x2, y + 1, 0x96FFFFFF);
        c.fill(x, y + 1, x + 1, y2, 0x6EFFFFFF);
        c.fill(x + 1, y2 - 1, x2, y2, 0x3C141E28);
        c.fill(x2 - 1, y + 1, x2, y2 - 1, 0x3C141E28);
        int plateWidth = x2 - x;
        // The gleam starts 18% of the way across, at x+18 for a plate 100 wide. Each band of three
        // rows shifts right by about 0.9 units per row, is 14 units wide and is clamped inside the
        // edges.
        int gleamTop = x + plateWidth * 18 / 100;
        for (int row = y + 1; row < y2 - 1; row += 3) {
            int slant = (row - y) * 9 / 10;
            int gs = Math.max(x + 1, gleamTop + slant);
            int ge = Math.min(x2 - 1, gleamTop + slant + 14);
            if (ge > gs) c.fill(gs, row, ge, Math.min(y2 - 1, row + 3), GLINT);
        }
    }

    /** A filled label box: an offset shadow, a dark frame, a shaded face
     *  that lightens on hover, and centred text. */
    private void tag(int x, int y, int bw, int bh, String text, int ink, @Nullable Runnable run,
                     @Nullable List<String> tip) {
        // Only tags with an action highlight on hover.
        boolean over = run != null && mx >= x && my >= y && mx < x + bw && my < y + bh;
        c.fill(x + 1, y + bh, x + bw + 1, y + bh + 1, 0x46000000);
        c.fill(x + bw, y + 1, x + bw + 1, y + bh, 0x46000000);
        c.fill(x, y, x + bw, y + bh, TAG_EDGE);
        // That one light ink turns white on hover; every other ink is lightened.
        int face = over ? (ink == TAG ? TAG_HOT : lighten(ink)) : ink;
        c.fill(x + 1, y + 1, x + bw - 1, y + bh - 1, face);
        c.fill(x + 1, y + 1, x + bw - 1, y + 2, lighten(face));
        c.fill(x + 1, y + bh - 2, x + bw - 1, y + bh - 1, darken(face));
        // Centred on the assumption that text is 7 units tall; with bh=12 the text top sits at
        // y+2.
        c.text(text, x + (bw - host.width(text)) / 2, y + (bh - 7) / 2, TAG_INK);
        // Registered even without an action so the tip still has an area.
        hit(x, y, bw, bh, run, tip);
    }

    /**
     * Inclusive: the button is still armed on the tick equal to the stored value.
     */
    private boolean confirming(String key) {
        Long until = confirmUntil.get(key);
        return until != null && clock <= until;
    }

    /** A destructive button: the first press arms it (the tag turns red),
     *  a second press while armed commits. The arming lapses after 60
     *  clock ticks. */
    private void confirmTag(int x, int y, int bw, String label, String key, Runnable action,
                            List<String> tip) {
        // The colour uses the armed state at draw time, but the click re-checks it. An arm made at
        // clock 100 stores 160: a second press at 160 commits and clears it, while a press at 161
        // only re-arms.
        boolean armed = confirming(key);
        tag(x, y, bw, 12, label, armed ? TAG_ARMED : TAG,
                () -> {
                    if (confirming(key)) {
                        confirmUntil.remove(key);
                        action.run();
                    } else {
                        confirmUntil.put(key, clock + CONFIRM_TICKS);
                    }
                }, tip);
    }

    /** A tappable tile: a dashed outline with a light wash on hover; the
     *  label darkens on hover. */
    private void slot(int x, int y, int bw, int bh, String label, @Nullable Runnable run,
                      @Nullable List<String> tip) {
        slot(x, y, bw, bh, label, true, run, tip);
    }

    private void slot(int x, int y, int bw, int bh, String label, boolean black,
                      @Nullable Runnable run, @Nullable List<String> tip) {
        // Same hover rule as tag: inert tiles never highlight.
        boolean over = run != null && mx >= x && my >= y && mx < x + bw && my < y + bh;
        // Two-unit dashes with one-unit gaps, clamped so the last dash stops at the edge.
        for (int dx = 0; dx < bw; dx += 3) {        // dashed outline
            c.fill(x + dx, y, Math.min(x + bw, x + dx + 2), y + 1, PRINT_SOFT);
            c.fill(x + dx, y + bh - 1, Math.min(x + bw, x + dx + 2), y + bh, PRINT_SOFT);
        }
        for (int dy = 0; dy < bh; dy += 3) {
            c.fill(x, y + dy, x + 1, Math.min(y + bh, y + dy + 2), PRINT_SOFT);
            c.fill(x + bw - 1, y + dy, x + bw, Math.min(y + bh, y + dy + 2), PRINT_SOFT);
        }
        if (over) c.fill(x + 1, y + 1, x + bw - 1, y + bh - 1, 0x40FFFFFF);
        // With black off the label appears only on hover.
        if (black || over) {
            c.text(label, x + (bw - host.width(label)) / 2, y + (bh - 7) / 2,
                    over ? PRINT : 0xFF9DAFC4);
        }
        hit(x, y, bw, bh, run, tip);
    }

    /** A boxed slot row: every label sits inside a fixed-width box in a
     *  horizontal row; the chosen one is drawn as a filled tag.
     *  <p>{@code onPick} receives the box index; {@code null} makes an
     *  inert row. */
    private void slotRow(int x, int y, int boxW, String[] labels, int selected,
                         @Nullable IntConsumer onPick, int[] colours,
                         List<List<String>> tips) {
        slotRow(x, y, boxW, labels, selected, onPick, colours, tips, true);
    }

    /** {@link #slotRow} where, with {@code captions} off, the boxes that are
     *  not chosen show their label only on hover. */
    private void slotRow(int x, int y, int boxW, String[] labels, int selected,
                         @Nullable IntConsumer onPick, int[] colours,
                         List<List<String>> tips, boolean captions) {
        for (int i = 0; i < labels.length; i++) {
            // Boxes step by boxW+2; with boxW=30 they start at x, x+32 and x+64. colours and tips
            // need an entry for every label, and a selected value outside the labels leaves every
            // box a slot.
            int bx = x + i * (boxW + 2);
            // A per-iteration copy so the lambda captures this box index.
            int picked = i;
            Runnable run = onPick == null ? null : () -> onPick.accept(picked);
            // Two units of padding on each side of the caption.
            String caption = fit(labels[i], boxW - 4);
            if (i == selected) tag(bx, y, boxW, 12, caption, colours[i], run, tips.get(i));
            else slot(bx, y, boxW, 12, caption, captions, run, tips.get(i));
        }
    }

    /** A value centred between a minus and a plus button. */
    private void stepper(int x, int y, String value, int valueW, Runnable minus,
                         Runnable plus, String label) {
        tag(x, y, 12, 12, "-", TAG, minus, List.of(label));
        // The value is centred in a valueW-wide gap that starts after the 12-unit minus button and
        // a 4-unit gap, and the plus button follows 4 units after the gap.
        grease(value, x + 16 + (valueW - gw(value, 1)) / 2, y + 2, BLACK, 1);
        tag(x + 16 + valueW + 4, y, 12, 12, "+", TAG, plus, List.of(label));
    }

    /** A printed checkbox: {@code x, y} is the top-left of a 9-unit box,
     *  crossed when set; the hit area also covers the label. */
    private void checkbox(int x, int y, boolean on, String label, Runnable run,
                          List<String> tip) {
        // The face is inset one unit, leaving a one-unit frame.
        c.fill(x, y, x + 9, y + 9, PRINT);
        c.fill(x + 1, y + 1, x + 8, y + 8, PAPER);
        if (on) {
            // Draws both diagonals a pixel at a time, adding a second pixel to the right for i
            // below 7 to thicken the cross.
            for (int i = 1; i < 8; i++) {
                c.fill(x + i, y + i, x + i + 1, y + i + 1, BLACK);
                c.fill(x + i, y + 8 - i, x + i + 1, y + 9 - i, BLACK);
                if (i < 7) {
                    c.fill(x + i + 1, y + i, x + i + 2, y + i + 1, BLACK);
                    c.fill(x + i + 1, y + 8 - i, x + i + 2, y + 9 - i, BLACK);
                }
            }
        }
        if (!label.isEmpty()) c.text(label, x + 12, y + 1, PRINT);
        // The hit area starts one unit above the box and spans the box, a 3-unit gap and the label
        // width.
        hit(x, y - 1, 12 + host.width(label), 11, run, tip);
    }

    /** A section header: caps text with a rule under it out to the given
     *  right edge. */
    private void heading(String label, int x, int textTop, int rightEdge) {
        // Locale.ROOT keeps the casing the same in every default locale.
        String text = label.toUpperCase(Locale.ROOT);
        c.text(text, x, textTop, PRINT);
        // The rule lies 10 units below the text top and extends one unit past each end.
        c.fill(x - 1, textTop + 10, rightEdge + 1, textTop + 11, PRINT);
    }

    // --- grease: the bundled pixel type, sized to the board ----------------

    /** Board text drawn at an integral scale; empty text draws nothing. */
    private void grease(String text, int x, int y, int color, int scale) {
        if (text == null || text.isEmpty()) return;
        c.text(text, x, y, color, scale, true);
    }

    /** Width of grease text: glyph widths plus one column per character,
     *  times the scale. */
    int gw(String text, int scale) {
        // For example, if host.width("AB") is 10, then gw("AB", 2) is (10+2)*2 = 24.
        return text == null || text.isEmpty() ? 0 : (host.width(text) + text.length()) * scale;
    }

    /** The grease analogue of {@link #fit}: the longest prefix that fits
     *  within {@code max} map units at scale 1. */
    String fitG(String text, int max) {
        // Unlike fit, each candidate is measured with the mark already attached. When max is no
        // wider than the mark nothing fits and the result is empty.
        if (text == null) return "";
        if (gw(text, 1) <= max) return text;
        String mark = "...";
        if (max <= gw(mark, 1)) return "";
        int end = text.length();
        while (end > 0 && gw(text.substring(0, end).stripTrailing() + mark, 1) > max) end--;
        return text.substring(0, end).stripTrailing() + mark;
    }

    /** An elliptical ring with half-axes {@code nx}, {@code ny}, drawn by
     *  scan line, {@code thick} rings outward. */
    private void greaseRing(int mx, int my, int nx, int ny, int color, int thick) {
        // Each thickness step grows both half-axes by one. Every row fills from the previous row's
        // half-width to its own, so the steep top and bottom of the curve have no gaps; for
        // ax=ay=3, row -3 has half-width 0 and row -2 has round(3*sqrt(5/9)) = 2, so units 0 to 2
        // are filled.
        for (int t = 0; t < thick; t++) {
            int ax = nx + t, ay = ny + t;
            int prev = -1;
            for (int row = -ay; row <= ay; row++) {
                int hw = (int) Math.round(ax * Math.sqrt(
                        Math.max(0.0, 1.0 - (row / (double) ay) * (row / (double) ay))));
                int lo = prev < 0 ? hw : Math.min(hw, prev);
                int hi = prev < 0 ? hw : Math.max(hw, prev);
                c.fill(mx - hi, my + row, mx - lo + 1, my + row + 1, color);
                c.fill(mx + lo, my + row, mx + hi + 1, my + row + 1, color);
                prev = hw;
            }
        }
    }

    /** A dotted ring with at least 24 dots, about {@code spacing} units
     *  apart; a spacing of 1 or less draws a solid ring. */
    private void ring(int mx, int my, int radius, int color, int spacing) {
        // Rings with a radius under 3 draw nothing.
        if (radius < 3) return;
        if (spacing <= 1) {
            greaseRing(mx, my, radius, radius, color, 1);
            return;
        }
        // The dot count is the circumference over the spacing with a floor of 24; radius 20 and
        // spacing 4 give 31 dots. The first dot sits straight above the centre and the rest go
        // clockwise on screen.
        int dots = Math.max(24, (int) (6.283185307179586 * radius / spacing));
        for (int i = 0; i < dots; i++) {
            double a = 6.283185307179586 * i / dots;
            int dx = (int) Math.round(Math.sin(a) * radius);
            int dy = -(int) Math.round(Math.cos(a) * radius);
            c.fill(mx + dx, my + dy, mx + dx + 1, my + dy + 1, color);
        }
    }

    /** A solid dot of radius {@code r}. */
    private void disc(int mx, int my, int r, int color) {
        // Each row spans twice the rounded half-chord plus one unit.
        for (int y = -r; y <= r; y++) {
            int half = (int) Math.round(Math.sqrt(Math.max(0, r * r - y * y)));
            c.fill(mx - half, my + y, mx + half + 1, my + y + 1, color);
        }
    }

    /** A one-pixel line between two map-unit points (Bresenham). */
    private void line(int ax, int ay, int bx, int by, int color) {
        // dy is kept negative so one error term covers both axes, as in Bresenham's method.
        int dx = Math.abs(bx - ax), dy = -Math.abs(by - ay);
        int sx = ax < bx ? 1 : -1, sy = ay < by ? 1 : -1;
        int err = dx + dy;
        int x = ax, y = ay;
        // bounded to 512 steps
        for (int i = 0; i < 512; i++) {
            c.fill(x, y, x + 1, y + 1, color);
            if (x == bx && y == by) return;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x += sx; }
            if (e2 <= dx) { err += dx; y += sy; }
        }
    }

    // --- label layout ------------------------------------------------------

    /** True when the rectangle overlaps none of the marks placed so far. */
    private boolean free(int x0, int y0, int x1, int y1) {
        for (int[] m : marks) {
            // Strict comparisons: boxes that only share an edge do not overlap.
            if (x0 < m[2] && m[0] < x1 && y0 < m[3] && m[1] < y1) return false;
        }
        return true;
    }

    /** Reserves a mark's box, with a unit of margin left, top and right, and
     *  draws it, if the box lies inside the clip and clear of earlier marks. */
    private boolean placeMark(int x, int y, int bw, int bh, Runnable draw) {
        // The box gets one unit of margin on the left, top and right but none below. When it
        // fails, nothing is drawn or reserved and the caller gets false so it can try another
        // spot.
        if (inClip(x - 1, y - 1, x + bw + 1, y + bh) && free(x - 1, y - 1, x + bw + 1, y + bh)) {
            marks.add(new int[]{x - 1, y - 1, x + bw + 1, y + bh});
            draw.run();
            return true;
        }
        return false;
    }

    private boolean inClip(int x0, int y0, int x1, int y1) {
        // Without a clip the area is the console inset by 3 units on every side.
        int[] r = clip == null ? new int[]{left + 3, top + 3, left + w - 3, top + h - 3} : clip;
        return x0 >= r[0] && y0 >= r[1] && x1 <= r[2] && y1 <= r[3];
    }

    // --- helpers -----------------------------------------------------------

    private static int lighten(int argb) {
        // Adds 0x12 to each channel, capped at 255, keeping alpha; a channel of 0xF4 becomes 0xFF.
        int r = Math.min(255, ((argb >> 16) & 0xFF) + 0x12);
        int g = Math.min(255, ((argb >> 8) & 0xFF) + 0x12);
        int b = Math.min(255, (argb & 0xFF) + 0x12);
        return (argb & 0xFF000000) | r << 16 | g << 8 | b;
    }

    private static int darken(int argb) {
        // Scales each channel to 82%, truncated, keeping alpha; 128 becomes 104.
        int r = ((argb >> 16) & 0xFF) * 82 / 100;
        int g = ((argb >> 8) & 0xFF) * 82 / 100;
        int b = (argb & 0xFF) * 82 / 100;
        return (argb & 0xFF000000) | r << 16 | g << 8 | b;
    }

    /** Ink colour for a status lamp. */
    private static int lampInk(HeaderStatus.Lamp status) {
        // The switch expression covers every lamp, so adding a lamp state without a case fails to
        // compile.
        return switch (status) {
            case RED -> RED;
            case AMBER -> BLACK;
            case GREEN -> GREEN;
            case GREY -> BLUE;
        };
    }

    /** A non-negative integer hash of three ints. */
    static int hash(int a, int b, int c) {
        // Multiplies and xor-shifts the inputs together; the final mask clears the sign bit, so
        // the modulo results in paper stay non-negative.
        int h = a * -1640531535 ^ b * -2048144789 ^ c * -1028477387;
        h = (h ^ h >>> 15) * 739982445;
        h = (h ^ h >>> 12) * 695872825;
        return (h ^ h >>> 15) & 0x7FFFFFFF;
    }

    String tr(String key, Object... args) {
        // Every key gets this prefix before the host translates it.
        return host.tr("battle.create_stats." + key, args);
    }

    String place(String id) {
        // Passes tr as the translator, so any keys PlaceName uses get the same prefix.
        return PlaceName.describe(id, (key, args) -> tr(key, args));
    }

    private String sectionPct(int permille) {
        // A negative value means unknown and shows as "?".
        return permille < 0 ? "?" : pct(permille);
    }

    static String pct(int permille) {
        // Truncates to whole percent: 987 gives "98%".
        return permille / 10 + "%";
    }

    static String permilleText(int permille) {
        // Keeps one decimal: 987 gives "98.7%".
        return permille / 10 + "." + permille % 10 + "%";
    }

    static String group(int n) {
        // Locale.ROOT grouping: 1234567 gives "1,234,567" in every default locale.
        return String.format(Locale.ROOT, "%,d", n);
    }

    /** A tick count as seconds, minutes or hours. */
    String age(long ticks) {
        // Counts 20 ticks per second and truncates: 1500 ticks are 75 seconds and become
        // tr("time.min", 1).
        if (ticks < 0L) ticks = 0L;
        long seconds = ticks / 20L;
        if (seconds < 60L) return tr("time.s", seconds);
        if (seconds < 3600L) return tr("time.min", seconds / 60L);
        return tr("time.h", seconds / 3600L);
    }

    /** A tick count as m:ss, or whole hours from one hour on. */
    static String clockText(long ticks) {
        // 1250 ticks are 62 seconds and become "1:02"; 7300 ticks are 365 seconds and become
        // "6:05".
        long seconds = Math.max(0L, ticks) / 20L;
        if (seconds >= 3600L) return seconds / 3600L + "h";
        return seconds / 60L + ":" + (seconds % 60L < 10L ? "0" : "") + seconds % 60L;
    }

    /** The longest prefix of {@code text} that fits within {@code max}
     *  units with a trailing "...". */
    String fit(String text, int max) {
        // Unlike fitG, the prefix and the mark are measured apart and trailing spaces are stripped
        // only at the end. If no prefix fits, the result is just the mark.
        if (text == null) return "";
        if (host.width(text) <= max) return text;
        String mark = "...";
        int markW = host.width(mark);
        if (max <= markW) return "";
        int end = text.length();
        while (end > 0 && host.width(text.substring(0, end)) + markW > max) end--;
        return text.substring(0, end).stripTrailing() + mark;
    }

    /** Word wrap at {@code max} units; a word too long for a line is cut. */
    List<String> wrap(String text, int max) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;
        StringBuilder line = new StringBuilder();
        // Splits on single spaces, so a run of spaces yields empty words that join as extra
        // spaces.
        for (String word : text.split(" ")) {
            String joined = line.isEmpty() ? word : line + " " + word;
            if (host.width(joined) <= max) {
                line.setLength(0);
                line.append(joined);
            } else {
                if (!line.isEmpty()) lines.add(line.toString());
                line.setLength(0);
                // An over-wide word starts its own line and is cut with fit rather than split.
                line.append(host.width(word) <= max ? word : fit(word, max));
            }
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    /** Word wrap where the first {@code firstLines} lines are
     *  {@code firstMax} wide and the rest {@code max}; a word too wide for
     *  the first lines skips past them. */
    List<String> wrapAround(String text, int firstMax, int firstLines, int max) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String joined = line.isEmpty() ? word : line + " " + word;
            // The limit depends on how many lines are already done, so the first firstLines lines
            // use firstMax.
            if (host.width(joined) <= (lines.size() < firstLines ? firstMax : max)) {
                line.setLength(0);
                line.append(joined);
            } else {
                if (!line.isEmpty()) lines.add(line.toString());
                line.setLength(0);
                while (lines.size() < firstLines && host.width(word) > firstMax) lines.add("");
                int limit = lines.size() < firstLines ? firstMax : max;
                line.append(host.width(word) <= limit ? word : fit(word, limit));
            }
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    /** {@link #wrap} measured in grease widths at scale 1. */
    List<String> wrapG(String text, int max) {
        // Same steps as wrap, measured with gw and cut with fitG.
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String joined = line.isEmpty() ? word : line + " " + word;
            if (gw(joined, 1) <= max) {
                line.setLength(0);
                line.append(joined);
            } else {
                if (!line.isEmpty()) lines.add(line.toString());
                line.setLength(0);
                line.append(gw(word, 1) <= max ? word : fitG(word, max));
            }
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    /**
     * Each text is wrapped alone, so two texts never share a line.
     */
    private List<String> wrapAll(List<String> texts, int max) {
        List<String> lines = new ArrayList<>();
        for (String text : texts) {
            lines.addAll(wrap(text, max));
        }
        return lines;
    }

    static int clampInt(int value, int min, int max) {
        // Returns min below the range, otherwise the smaller of value and max.
        return value < min ? min : Math.min(value, max);
    }

    /**
     * Numeric action codes passed as the first argument of host.send; renumbering one changes what
     * the host receives.
     */
    public static final class BattleBridgeAction {
        public static final int WATCH = 0;
        public static final int REQUEST_SHAPE = 1;
        public static final int REQUEST_DETAIL = 2;
        public static final int ACCEPT_SHAPE = 3;
        public static final int ACCEPT_PLACE = 4;
        public static final int ACCEPT_REFIT = 5;
        public static final int TURN_BOW = 6;
        public static final int SET_GROUND_SIZE = 7;
        public static final int SET_OPTION = 8;
        public static final int DESIGNATE = 10;
        public static final int CLEAR_TARGET = 11;
        public static final int SET_MODE = 12;
        public static final int SET_WEAPONS = 13;
        public static final int FIRE_READY = 14;
        public static final int RENAME_GUN = 15;
        public static final int RELEARN_AIM = 16;
        public static final int SET_ARC = 17;

        /**
         * Only holds constants, so it cannot be instantiated.
         */
        private BattleBridgeAction() {}
    }
}
