/*
 * Draws a tabbed console window from the latest Vcc4Snapshot each frame and turns clicks, wheel
 * turns and key presses into numbered orders sent through the ConsoleHost. A call to render
 * rebuilds all per-frame state in a fixed order: it sizes and centres the window, clears the hit
 * and scroll lists, works out the focus set, draws the header and the current page, then any open
 * popup, and last picks the tooltip. The input methods walk the hit list built by the last render
 * from its end backwards, so they rely on a render having run first. State that lasts across
 * frames lives in fields: the page, the scroll offset of each page, the key capture, the popup and
 * the keys seen held; accept swaps the whole snapshot.
 */
package com.alsator.vccmk4.console;

import com.alsator.surveyor.core.Comfort;
import com.alsator.surveyor.core.RouteRunner;
import com.alsator.vccmk4.core.AxleRole;
import com.alsator.vccmk4.core.BodyRole;
import com.alsator.vccmk4.core.Control;
import com.alsator.vccmk4.core.DriveModel;
import com.alsator.vccmk4.core.HeldKeys;
import com.alsator.vccmk4.core.JetKind;
import com.alsator.vccmk4.core.JetMixer;
import com.alsator.vccmk4.core.JetRole;
import com.alsator.vccmk4.core.JetSupply;
import com.alsator.vccmk4.core.Keymap;
import com.alsator.vccmk4.core.LinkKind;
import com.alsator.vccmk4.core.LinkSource;
import com.alsator.vccmk4.core.PartInput;
import com.alsator.vccmk4.core.SteerPreset;
import com.alsator.vccmk4.core.TrailerMode;
import com.alsator.vccmk4.network.RouteSnapshot;
import com.alsator.vccmk4.network.Vcc4ActionPacket;
import com.alsator.vccmk4.network.Vcc4Snapshot;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Draws the driver's console on a {@link ConsoleCanvas} and handles its clicks and keys.
 */
public final class Vcc4Console {

    // The window's size limits and the margin kept from the screen edge on every side.
    public static final int MIN_W = 440;
    public static final int MIN_H = 256;
    public static final int MAX_W = 600;
    public static final int MAX_H = 372;
    public static final int MARGIN = 12;

    /**
     * Palette passed straight to ConsoleCanvas. bevel, well and tab build their raised or sunken
     * edges from OUTLINE, HIGHLIGHT, FACE and SHADOW, and text colours carry meaning throughout:
     * GOOD for something live or working, WARN for something that needs attention, DIM for
     * inactive or secondary text.
     */
    static final int OUTLINE = 0xFF000000;
    static final int HIGHLIGHT = 0xFFFFFFFF;
    static final int FACE = 0xFFC6C6C6;
    static final int FACE_HOT = 0xFFD8D8D8;
    static final int RECESSED = 0xFF8B8B8B;
    static final int SHADOW = 0xFF555555;
    static final int LABEL = 0xFF404040;
    static final int DIM = 0xFF6B6B6B;
    static final int INK = 0xFF202020;
    static final int GOOD = 0xFF2E7D32;
    static final int WARN = 0xFFA02814;
    static final int BOARD_FACE = 0xFF9C9C9C;
    static final int JET_ON = 0xFFC0392B;
    static final int WHEEL_DRIVEN = 0xFF303030;
    static final int LAMP_ON = 0xFFE0A000;
    static final int LAMP_WHITE = 0xFFF4EEDC;
    static final int LAMP_RED = 0xFFE0301E;


    /**
     * Prefix added to every translation key by tr, so tr("tab.board") looks up L + "tab.board"
     * through the host.
     */
    static final String L = "gui.create_stats.vcc_mk4.";

    /**
     * Inner margin of the window; every page computes its box as x0 = left + PAD, x1 = left + w -
     * PAD and bottom = top + h - PAD.
     */
    static final int PAD = 8;

    /** The tab bar's offset from the window's top edge. */
    static final int TAB_Y = 19;
    /**
     * Tab height; with TAB_Y at 19 and a 7-pixel gap below the tabs, this puts CONTENT_Y at 40
     * pixels below the window top.
     */
    static final int TAB_H = 14;
    /** The content area's offset from the window's top edge, directly under the tab bar. */
    static final int CONTENT_Y = TAB_Y + TAB_H + 7;
    /**
     * Height of every button; flow also uses it, plus 3, as its line height, and menus open
     * BUTTON_H below the top of the button that opened them.
     */
    static final int BUTTON_H = 14;
    /**
     * Height of one line of text, used for stacked notes, wrapped hints and the click boxes of
     * checkboxes.
     */
    static final int LINE = 10;

    // Key codes the capture reacts to.
    private static final int KEY_ESCAPE = 256;
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DELETE = 261;

    /**
     * Button index that makes mouseClicked run a hit's right action; during a capture, indices 2
     * and above are bound as the key instead.
     */
    private static final int MOUSE_RIGHT = 1;

    /**
     * Everything outside drawing comes from here: text width, translation, key names and key
     * resolution, block names and the sending of orders.
     */
    private final ConsoleHost host;
    /**
     * Every page reads only from this snapshot, so a new one from accept shows on the next render.
     */
    private Vcc4Snapshot snap;
    private Page page;

    /** The colour in which this lamp is lit. */
    static int litColour(Vcc4Snapshot.Link link) {
        // lampKind 0 picks the white lamp colour and 1 the red one; any other value falls back to
        // LAMP_ON.
        return switch (link.lampKind()) {
            case 0 -> LAMP_WHITE;
            case 1 -> LAMP_RED;
            default -> LAMP_ON;
        };
    }

    /** The pages, in tab order. */
    public enum Page {
        /**
         * Declaration order is the order header draws the tabs in, and each ordinal indexes the
         * scroll array.
         */
        BOARD("board"), WHEELS("wheels"), KEYS("keys"), JETS("jets"), TOOLS("tools"),
        LIGHTS("lights"), TRAILERS("trailers"), PARTS("parts"), ROUTE("route");

        /**
         * Builds the tab's translation keys: tab.<key> for its label and tab.<key>.hint for its
         * tooltip.
         */
        final String key;

        Page(String key) {
            this.key = key;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Every hit zone carries what to do on a left click, what to do on a right click where there
    // is one, and the tooltip lines for hovering. Popup hits are drawn last and tested first.
    // ------------------------------------------------------------------------------------------

    private record Hit(int x, int y, int w, int h, @Nullable Runnable left, @Nullable Runnable right,
                       @Nullable List<String> tip, boolean popup) {
        /**
         * Half-open box: the right and bottom edges lie outside, so two zones that touch edge to
         * edge never both claim the same point.
         */
        boolean contains(double px, double py) {
            return px >= x && py >= y && px < x + w && py < y + h;
        }
    }

    /**
     * A menu opened at x, y with width w; labels and actions are parallel lists, and current is
     * the row drawn as selected, which matches no row when it is -1 or past the end.
     */
    private record Popup(int x, int y, int w, List<String> labels, List<Runnable> actions, int current) {}

    /**
     * The screen box of one drawn list, recorded by list so mouseScrolled can tell which page's
     * offset a wheel turn belongs to.
     */
    private record ScrollArea(int x0, int y0, int x1, int y1, Page page) {}

    /** The scroll offset of each page's list. */
    private final int[] scroll = new int[Page.values().length];

    /**
     * The control whose key slot waits for a key; null when no capture runs. While it is set,
     * passesKeys is false and keyPressed takes every key.
     */
    @Nullable private Control captureControl;
    /**
     * Slot 0 is the first key column (the plus half of an axis), slot 1 the second (the minus
     * half).
     */
    private int captureSlot;
    /** Why the last key pressed during a capture was refused. */
    @Nullable private String captureNote;

    /**
     * The open menu, or null. While it is set, only popup hits take clicks and tooltips, and
     * buttons underneath show no hover.
     */
    @Nullable private Popup popup;

    /** Keys held down while the console is open, as the console itself saw them. */
    private final Set<Integer> previewKeys = new TreeSet<>();
    /** The last key pressed while no capture was running. */
    private int lastPreview = 0;

    /**
     * Counts calls to tick; keyCap divides it by 8 to blink the capture prompt.
     */
    private int ticks;

    // ---- The frame, rebuilt every render -------------------------------------------------------
    private ConsoleCanvas canvas;
    /**
     * The window box of the current frame, set by render from the screen size before anything is
     * drawn.
     */
    private int left, top, w, h;
    private int mx, my;
    /** The row height of the scrolling lists, scaled with the window. */
    private int rowH;
    /**
     * Click and tooltip zones in the order they were drawn; pickTooltip and mouseClicked walk it
     * backwards so the zone drawn last, on top, wins.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * One entry per list drawn this frame, so scrolling only works over lists that were actually
     * on screen.
     */
    private final List<ScrollArea> scrollAreas = new ArrayList<>();
    /** The tooltip the current frame picked for the mouse position. */
    private List<String> tooltip = List.of();

    /** Parts moved by the controls that are held (or hovered in the legend), for this frame. */
    private Set<PartIndex.Ref> focus = Set.of();

    // ---- Route orders ----
    static final int ROUTE_ASSIGN = 1, ROUTE_UNASSIGN = 2, ROUTE_START = 3, ROUTE_PAUSE = 4,
            ROUTE_SKIP_STOP = 5, ROUTE_ARM_RECORD = 8, ROUTE_STOP_RECORD = 9,
            ROUTE_OPTION = 10, ROUTE_CANCEL_RECORD = 11, ROUTE_KEEP_TRACE = 12,
            ROUTE_REMOVE_SCHEDULE = 13;
    // ---- Route options, sent through ROUTE_OPTION ----
    static final int ROUTE_OPT_CRUISE = 1, ROUTE_OPT_COMFORT = 2, ROUTE_OPT_START_ON_ASSIGN = 3, ROUTE_OPT_HORN = 4;
    /** The comfort value meaning "use the pathway's own comfort". */
    static final int ROUTE_COMFORT_PATHWAY = 999;
    /** The cruise stepper's top, in blocks per second. */
    static final float ROUTE_CRUISE_MAX = 40f;

    /**
     * A null page opens the console on the board.
     */
    public Vcc4Console(ConsoleHost host, Vcc4Snapshot snap, @Nullable Page page) {
        this.host = host;
        this.snap = snap;
        this.page = page == null ? Page.BOARD : page;
    }

    // ------------------------------------------------------------------------------------------
    // State in and out
    // ------------------------------------------------------------------------------------------

    public void accept(Vcc4Snapshot snap) {
        // Takes a newer snapshot; nothing changes on screen until the next render. Hit actions
        // built in the last frame that captured values such as options keep the old values until
        // then.
        this.snap = snap;
    }

    public Vcc4Snapshot snapshot() {
        return snap;
    }

    public Page page() {
        return page;
    }

    /**
     * Changing page also closes any menu and cancels a key capture; the scroll offset of each page
     * is kept for when it is shown again.
     */
    public void setPage(Page page) {
        this.page = page;
        popup = null;
        captureControl = null;
    }

    /** The window's width for a screen of the given width. */
    public static int width(int screenW) {
        // Keeps MARGIN free on both sides within the size limits; for example a 1000-wide screen
        // gives 976, cut to 600, and a 400-wide screen gives 376, raised to 440, which is then
        // wider than the screen.
        return clampInt(screenW - 2 * MARGIN, MIN_W, MAX_W);
    }

    public static int height(int screenH) {
        // Same rule as width: a 300-high screen gives 276, raised to MIN_H of 256, and a 900-high
        // one is cut to MAX_H of 372.
        return clampInt(screenH - 2 * MARGIN, MIN_H, MAX_H);
    }

    /** Whether a key capture is running. */
    public boolean capturing() {
        return captureControl != null;
    }

    /** Whether the screen may pass keys on — not while a capture is waiting for one. */
    public boolean passesKeys() {
        return captureControl == null;
    }

    public void tick() {
        // Advanced by the host; only the capture prompt's blink reads it.
        ticks++;
    }

    /** The tooltip lines the last frame picked; empty when the mouse is on nothing that has one. */
    public List<String> tooltip() {
        return tooltip;
    }

    /** Draws the console centred on a screen of the given size, with the mouse at mx/my. */
    public void render(ConsoleCanvas canvas, int screenW, int screenH, int mx, int my) {
        // Every frame-scoped field is replaced here before anything is drawn, so hit zones, scroll
        // areas and the tooltip never carry over from an earlier frame.
        this.canvas = canvas;
        this.w = width(screenW);
        this.h = height(screenH);
        // Centres the window; when the window is wider than the screen, left goes negative and the
        // window runs past both edges evenly.
        this.left = (screenW - w) / 2;
        this.top = (screenH - h) / 2;
        this.mx = mx;
        this.my = my;
        // Taller windows, from 320 pixels, get 18-pixel list rows; smaller ones 16.
        rowH = h >= 320 ? 18 : 16;

        // Cleared before any page draws, because each widget appends its own zone at the moment it
        // is drawn.
        hits.clear();
        scrollAreas.clear();
        tooltip = List.of();
        // Computed before drawing so rows and the board picture can light the parts being moved;
        // boardPage may widen it with the hovered legend row.
        focus = heldFocus();

        // The window background, drawn first so everything else lands on top of it.
        bevel(left, top, w, h, false);
        header();
        switch (page) {
            case BOARD -> boardPage();
            case WHEELS -> wheelsPage();
            case KEYS -> keysPage();
            case JETS -> jetsPage();
            case TOOLS -> toolsPage();
            case LIGHTS -> lightsPage();
            case TRAILERS -> trailersPage();
            case PARTS -> partsPage();
            case ROUTE -> routePage();
        }

        // A popup over the panel, drawn last and tested first.
        if (popup != null) drawPopup();

        // Run after all drawing, popup included, so every zone of the frame is known when the
        // tooltip is chosen.
        pickTooltip();
    }

    /** The tooltip of the topmost hit under the mouse; while a popup is open, only its hits count. */
    private void pickTooltip() {
        // With a menu open only its rows count, so a tooltip from the page underneath never shows
        // through the menu.
        boolean popupOpen = popup != null;
        // Walks from the newest zone down, so a widget drawn on top beats one beneath it.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (popupOpen && !hit.popup()) continue;
            // Zones without tooltip lines are passed over, so a click-only zone drawn on top never
            // hides a tooltip below it.
            if (hit.tip() == null || hit.tip().isEmpty()) continue;
            if (hit.contains(mx, my)) {
                // Tooltip paragraphs are wrapped to 220 pixels, one paragraph after another.
                tooltip = wrapAll(hit.tip(), 220);
                return;
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Focus: the parts moved by the controls whose keys are held
    // ------------------------------------------------------------------------------------------

    private Set<PartIndex.Ref> heldFocus() {
        // Collects, in Control.DISPLAY order, the parts that PartIndex.partsOf names for each
        // control whose key is held; the linked set keeps that order and holds a part only once
        // when two held controls move it.
        HeldKeys keys = snap.heldKeys();
        Keymap keymap = Keymap.fromInts(snap.keymap());
        Set<PartIndex.Ref> parts = new LinkedHashSet<>();
        for (Control control : Control.DISPLAY) {
            if (controlHeld(control, keymap, keys)) parts.addAll(PartIndex.partsOf(control, snap));
        }
        return parts;
    }

    /** Whether either key of this control is held, by the snapshot or in the console itself. */
    private boolean controlHeld(Control control, Keymap keymap, HeldKeys keys) {
        // Checks both key slots. A code of 0 means the slot has no key and never counts;
        // previewKeys adds the keys the console saw pressed through keyPressed to those the
        // snapshot reports.
        for (int slot = 0; slot < 2; slot++) {
            int key = keymap.key(control, slot);
            if (key != 0 && (keys.has(key) || previewKeys.contains(key))) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Frame
    // ------------------------------------------------------------------------------------------

    private void header() {
        final int x0 = left + PAD;
        final int x1 = left + w - PAD;

        // Used only when nobody sits in the seat, to decide whether a route is driving.
        RouteRunner.State state = RouteRunner.State.byOrdinal(snap.route().state());

        String driver;  int driverColour;
        // Three cases, in order: a seated driver, named or "you", in GOOD; else a route that is
        // assigned and driving, showing its state word; else no driver, noting whether the craft
        // is parked.
        if (!snap.driver().isEmpty()) {
            driver = snap.youDrive() ? tr("driver_you") : tr("driver", snap.driver());
            driverColour = GOOD;
        } else if (snap.route().assigned() && state.drives()) {
            // Nobody in the seat but a route is driving: say what the route is doing.
            driver = tr("route.header", routeWord(snap.route().state()));
            int colour = routeColour(state);
            // A route state coloured WARN keeps WARN; every other state, DIM ones included, shows
            // as GOOD.
            driverColour = colour == WARN ? WARN : GOOD;
        } else {
            driver = tr(snap.parked() ? "no_driver_parked" : "no_driver");
            driverColour = DIM;
        }
        // The driver text is cut to a third of the window width and set flush with the right edge.
        driver = fit(driver, w / 3);
        int driverW = host.width(driver);
        int driverX = x1 - driverW;
        // A 6-by-6 outlined lamp just left of the driver text, lit GOOD only when the driver
        // colour is GOOD and RECESSED otherwise.
        canvas.fill(driverX - 9, top + 8, driverX - 3, top + 14, OUTLINE);
        canvas.fill(driverX - 8, top + 9, driverX - 4, top + 13, driverColour == GOOD ? GOOD : RECESSED);
        canvas.text(driver, driverX, top + 7, driverColour);

        String title = tr("title");
        // Falls back to the short title when the full one would run into the 14 pixels kept before
        // the driver lamp; fit still cuts the short title if it too is too wide.
        if (host.width(title) > driverX - 14 - x0) title = tr("title_short");
        canvas.text(fit(title, driverX - 14 - x0), x0, top + 7, LABEL);

        // The tabs; PARTS wears a "!" while there are problems.
        int tx = x0;
        // Each tab is its label plus 12 pixels wide, plus the "!" and 3 pixels when it carries the
        // warning; tabs sit 2 pixels apart and tx ends at the right edge of the last one.
        for (Page p : Page.values()) {
            String label = tr("tab." + p.key);
            boolean warned = p == Page.PARTS && !snap.problems().isEmpty();
            int tw = host.width(label) + 12 + (warned ? host.width("!") + 3 : 0);
            tab(tx, top + TAB_Y, tw, label, p == page, warned);
            // Copied to a final local so the click action switches to this tab's page rather than
            // reading the loop variable.
            final Page target = p;
            hit(tx, top + TAB_Y, tw, TAB_H, () -> setPage(target), null, List.of(tr("tab." + p.key + ".hint")));
            tx += tw + 2;
        }
        // A one-pixel rule under the tab row, which the active tab's shading meets.
        canvas.fill(x0, top + TAB_Y + TAB_H, x1, top + TAB_Y + TAB_H + 1, SHADOW);

        // A short status line beside the tabs on every page but the board, which has its own.
        if (page != Page.BOARD && snap.onCraft()) {
            List<String> status = new ArrayList<>();
            // A gear of '-' stands for no gear to show, here as in gearBox.
            if (snap.gear() != '-') status.add(String.valueOf(snap.gear()));
            status.add(tr("speed_value", String.format(Locale.ROOT, "%.1f", snap.speed())));
            if (snap.braking()) status.add(tr("brake_pip"));
            if (snap.boosting()) status.add(tr("boost_pip"));
            String text = String.join("  ", status);
            int sw = host.width(text);
            // Drawn only if it ends more than 8 pixels clear of the last tab; otherwise it is left
            // out rather than drawn over the tabs. It turns INK while braking or boosting.
            if (x1 - sw > tx + 8) canvas.text(text, x1 - sw, top + TAB_Y + 3, snap.braking() || snap.boosting() ? INK : DIM);
        }
    }

    // ------------------------------------------------------------------------------------------
    // The board page: the picture on the left, the readouts and the key legend on the right
    // ------------------------------------------------------------------------------------------

    private void boardPage() {
        int x0 = left + PAD;
        int y0 = top + CONTENT_Y;
        int x1 = left + w - PAD;
        int bottom = top + h - PAD;

        // The right column takes 44 percent of the content width, kept between 180 and 262, and 8
        // pixels separate it from the picture; for example 424 pixels of content give 186, so the
        // picture ends 194 pixels left of x1.
        int pictureRight = x1 - clampInt((x1 - x0) * 44 / 100, 180, 262) - 8;

        List<Control> legend = legendControls();
        int legendX = pictureRight + 8;
        // Must match where readouts draws its legend rows, because the hover test below uses the
        // same position and 11-pixel spacing.
        int legendY = legendTop(y0);

        // Hovering a legend row lights the parts of its control too.
        Control hoverControl = null;
        // Tests the mouse against each legend row, one pixel above it and 11 pixels tall, across
        // the full right column.
        for (int i = 0; i < legend.size(); i++) {
            int entryY = legendY + i * 11;
            if (mx >= legendX && mx < x1 && my >= entryY - 1 && my < entryY + 10) hoverControl = legend.get(i);
        }
        if (hoverControl != null) {
            // A new set keeps the held parts first and then adds the parts of the hovered control,
            // so both light up on the picture.
            Set<PartIndex.Ref> hot = new LinkedHashSet<>(focus);
            hot.addAll(PartIndex.partsOf(hoverControl, snap));
            focus = hot;
        }

        // Drawn after focus is final so the picture can light the hovered control's parts;
        // BoardView reads canvas, host, focus and the mouse through the accessors near the end of
        // this class.
        BoardView.draw(this, x0, y0, pictureRight, bottom);
        readouts(legendX, y0, x1, bottom, legend, legendY, hoverControl);
    }

    /** Where the legend starts: below the profile, speed, two bars, pips, rule and legend title. */
    private static int legendTop(int y0) {
        // Adds up the readout lines drawn above the legend: 11 for the profile, 12 for speed, 11
        // and 11 for the two bars, 16 for the pips, 5 after the rule and 10 for the legend title,
        // 76 in all; with y0 at top + CONTENT_Y the legend starts at top + 116. readouts must
        // advance by the same steps.
        return y0 + 11 + 12 + 11 + 11 + 16 + 5 + 10;
    }

    /** The controls worth a legend row: those that move something, or have a key bound. */
    private List<Control> legendControls() {
        // A control gets a row if it moves any part, or if it has a key; LIFT, SLIDE, AUX_C and
        // AUX_D are listed only when they move something, even with a key bound.
        Keymap keymap = Keymap.fromInts(snap.keymap());
        List<Control> controls = new ArrayList<>();
        for (Control control : Control.DISPLAY) {
            boolean moves = !PartIndex.partsOf(control, snap).isEmpty();
            boolean keyed = keymap.bound(control) && control != Control.LIFT && control != Control.SLIDE
                    && control != Control.AUX_C && control != Control.AUX_D;
            if (moves || keyed) controls.add(control);
        }
        return controls;
    }

    private void readouts(int x0, int y0, int x1, int bottom, List<Control> legend, int legendY,
                          @Nullable Control hoverControl) {
        String profile = profile();
        if (!profile.isEmpty()) {
            canvas.text(fit(profile, x1 - x0), x0, y0, INK);
            // Clicking the profile line opens the wheels page; its tooltip repeats the full line,
            // which may be cut on screen.
            hit(x0, y0 - 1, Math.min(x1 - x0, host.width(profile)), LINE, () -> setPage(Page.WHEELS), null,
                    List.of(profile, tr("profile.hint")));
        }
        int y = y0 + 11;
        // The widest of the three labels plus 6, so the speed value and both bars start in one
        // column.
        int labelW = Math.max(host.width(tr("speed")), Math.max(host.width(tr("drive")), host.width(tr("steer")))) + 6;
        canvas.text(tr("speed"), x0, y, DIM);
        canvas.text(tr("speed_value", String.format(Locale.ROOT, "%.1f", snap.speed())), x0 + labelW, y, LABEL);
        gearBox(x1, y);
        y += 12;
        // Throttle and steer values are drawn as bars centred on zero; bar clamps them to -1..1.
        bar(x0, y, labelW, x1, tr("drive"), snap.throttle());
        y += 11;
        bar(x0, y, labelW, x1, tr("steer"), snap.steer());
        y += 11;
        // pip returns its right edge, so the brake, boost and lift lamps sit in a row 3 pixels
        // apart.
        int pipX = pip(pip(x0, y, tr("brake_pip"), snap.braking()) + 3, y, tr("boost_pip"), snap.boosting()) + 3;
        // The lift lamp appears only when some jet has the LIFT job and is not switched off, and
        // it is lit while the LIFT control's value is non-zero.
        if (hasJob(JetMixer.Job.LIFT)) {
            pip(pipX, y, tr("lift_pip"), controlValue(Control.LIFT) != 0f);
        }
        y += 16;
        canvas.fill(x0, y, x1, y + 1, RECESSED);
        y += 5;
        canvas.text(tr("legend_title"), x0, y, DIM);
        String legendHint = tr("legend_hint");
        // The hint beside the legend title is shown only when both fit on one line with 8 pixels
        // between them.
        if (host.width(tr("legend_title")) + 8 + host.width(legendHint) <= x1 - x0) {
            canvas.text(legendHint, x1 - host.width(legendHint), y, DIM);
        }

        Keymap keymap = Keymap.fromInts(snap.keymap());
        HeldKeys keys = snap.heldKeys();
        int widestCaps = 0;
        int nameW = 0;
        for (Control control : legend) {
            widestCaps = Math.max(widestCaps, host.width(capsText(keymap, control)));
            nameW = Math.max(nameW, host.width(controlName(control)));
        }
        // The key column is as wide as the widest key text but never more than 70 pixels; longer
        // key text is cut by fit.
        int capsW = Math.min(widestCaps, 70);
        for (int i = 0; i < legend.size(); i++) {
            Control control = legend.get(i);
            int entryY = legendY + i * 11;
            // Stops before a row would come within 22 pixels of the bottom, leaving room for the
            // status lines, and writes how many rows are left out instead.
            if (entryY + 9 > bottom - 22) {
                canvas.text(fit(tr("legend_more", legend.size() - i), x1 - x0), x0, entryY, DIM);
                break;
            }
            boolean held = controlHeld(control, keymap, keys);
            boolean hovered = control == hoverControl;
            // A held control's row is drawn sunken with white text; a hovered one only gets the
            // lighter face.
            if (held) {
                well(x0 - 2, entryY - 2, x1 - x0 + 4, 12, INK);
            } else if (hovered) {
                canvas.fill(x0 - 2, entryY - 2, x1 + 2, entryY + 10, FACE_HOT);
            }
            String caps = fit(capsText(keymap, control), capsW);
            boolean unbound = !keymap.bound(control);
            // A control without a key is marked in WARN, except BEAM, whose missing key is shown
            // dimmed.
            int unboundColour = control == Control.BEAM ? DIM : WARN;
            canvas.text(unbound ? tr("legend_no_key") : caps, x0, entryY,
                    held ? HIGHLIGHT : unbound ? unboundColour : INK);
            canvas.text(controlName(control), x0 + capsW + 6, entryY, held ? HIGHLIGHT : LABEL);
            String moves = movesShort(control);
            int movesX = x0 + capsW + 6 + nameW + 6;
            // The moves text is drawn only when at least 10 pixels remain after the key and name
            // columns.
            if (movesX < x1 - 10) {
                canvas.text(fit(moves, x1 - movesX), movesX, entryY, held ? HIGHLIGHT : DIM);
            }
            // Clicking any legend row opens the keys page; the tooltip names the keys, the hint
            // and what the control moves.
            hit(x0 - 2, entryY - 1, x1 - x0 + 4, 11, () -> setPage(Page.KEYS), null, controlTip(control, keymap));
        }
        // The problems list starts 6 pixels under the legend, whose height is the number of rows
        // that fit above bottom - 22, capped at the legend size, times 11; it must end by bottom -
        // 30 to stay clear of the status lines.
        problemsPreview(x0, legendY + Math.min(legend.size(), Math.max(0, (bottom - 22 - legendY) / 11)) * 11 + 6,
                x1, bottom - 30);

        boolean problems = !snap.problems().isEmpty();
        List<String> status;
        int statusColour;
        // Status priority: off the craft, then problems, then an empty seat, then the player
        // driving, then someone else driving.
        if (!snap.onCraft()) {
            status = wrap(tr("not_on_craft_short"), x1 - x0);
            statusColour = WARN;
        } else if (problems) {
            status = wrap(tr("status.problems", snap.problems().size()), x1 - x0);
            statusColour = WARN;
        } else if (snap.driver().isEmpty()) {
            status = wrap(tr("status.sit"), x1 - x0);
            statusColour = DIM;
        } else if (snap.youDrive()) {
            status = wrap(tr("status.live"), x1 - x0);
            statusColour = GOOD;
        } else {
            status = wrap(tr("status.ready"), x1 - x0);
            statusColour = GOOD;
        }
        // At most two lines are shown, set flush with the bottom, with a rule 4 pixels above the
        // first.
        List<String> shown = status.subList(0, Math.min(2, status.size()));
        int statusY = bottom - shown.size() * LINE + 1;
        canvas.fill(x0, statusY - 4, x1, statusY - 3, RECESSED);
        for (String line : shown) {
            canvas.text(line, x0, statusY, statusColour);
            statusY += LINE;
        }
        // The click zone exists only when the problems message is the one shown; off the craft,
        // the not-on-craft note takes precedence.
        if (problems && snap.onCraft()) {
            hit(x0, bottom - shown.size() * LINE - 2, x1 - x0, shown.size() * LINE + 2, () -> setPage(Page.PARTS),
                    null, List.of(tr("status.problems.hint")));
        }
    }

    /** The gear letter in a small box at the right end of the speed line. */
    private void gearBox(int right, int y) {
        char gear = snap.gear();
        // No box for gear '-' or when not on a craft.
        if (gear == '-' || !snap.onCraft()) return;
        String text = String.valueOf(gear);
        int boxW = host.width(text) + 6;
        int boxX = right - boxW;
        // The H, B and P letters get a darker box than the moving gears.
        boolean holding = gear == 'H' || gear == 'B' || gear == 'P';
        well(boxX, y - 2, boxW, 11, holding ? SHADOW : RECESSED);
        canvas.text(text, boxX + 3, y, HIGHLIGHT);
        // The tooltip names the gear through gearKey; the box takes no clicks.
        hit(boxX, y - 2, boxW, 11, null, null, List.of(tr("gear." + gearKey(gear))));
    }

    /**
     * Maps the gear letter to its translation key; any letter not listed falls to neutral.
     */
    private static String gearKey(char gear) {
        return switch (gear) {
            case 'B' -> "brake";
            case 'D' -> "drive";
            case 'H' -> "hold";
            case 'P' -> "park";
            case 'R' -> "reverse";
            default -> "neutral";
        };
    }

    /** One line that sums up the craft: wheels and driven wheels, steering, bodies and trailers. */
    String profile() {
        // Off the craft the profile is empty and readouts skips the line and its click zone.
        if (!snap.onCraft()) return "";
        int wheels = 0;
        int driven = 0;
        for (Vcc4Snapshot.Wheel wheel : snap.wheels()) {
            // Only wheels on the main body, body 0, count; for example 4 such wheels with 2 driven
            // read "4x2".
            if (wheel.body() != 0) continue;
            wheels++;
            if (PartIndex.drives(snap, wheel)) driven++;
        }
        String text;
        // Without main-body wheels, the text says whether the craft has jets or nothing at all.
        if (wheels == 0) {
            text = tr(snap.jets().isEmpty() ? "profile.empty" : "profile.jets");
        } else {
            SteerPreset preset = SteerPreset.byOrdinal(snap.preset());
            // With no steering preset, a joint swivel that takes the steering is named instead of
            // the preset.
            String steering = preset == SteerPreset.NONE && jointSteers() ? tr("profile.joint")
                    : tr("profile." + preset.key());
            text = tr(snap.presetAuto() ? "profile.wheeled_auto" : "profile.wheeled", wheels + "x" + driven, steering);
        }
        int parts = 0;
        int trailers = 0;
        for (Vcc4Snapshot.Body body : snap.bodies()) {
            // Bodies of the PART role count as parts; the rest count as trailers only when they
            // take a mode.
            if (body.roleOf() == BodyRole.PART) {
                parts++;
            } else if (body.takesMode()) {
                trailers++;
            }
        }
        // Articulated steering replaces the part-body count rather than adding to it.
        if (jointSteers()) {
            text += tr("profile.articulated");
        } else if (parts > 0) {
            text += tr("profile.bodies", parts);
        }
        if (trailers > 0) {
            text += tr(trailers == 1 ? "profile.trailer" : "profile.trailers", trailers);
        }
        return text;
    }

    /** Whether a joint swivel between bodies takes the steering. */
    private boolean jointSteers() {
        for (Vcc4Snapshot.Swivel swivel : snap.swivels()) {
            // A swivel that joins the main body to another body and has STEER as its input.
            if (isJoint(swivel) && PartInput.byOrdinal(swivel.input()) == PartInput.STEER) return true;
        }
        return false;
    }

    private void problemsPreview(int x0, int y0, int x1, int bottom) {
        // Nothing is drawn without problems, or when fewer than 30 pixels are free.
        if (snap.problems().isEmpty() || bottom - y0 < 30) return;
        canvas.fill(x0, y0, x1, y0 + 1, RECESSED);
        int y = y0 + 4;
        canvas.text(tr("section.problems", snap.problems().size()), x0, y, DIM);
        y += 11;
        for (String problem : snap.problems()) {
            List<String> lines = wrap("! " + problem, x1 - x0);
            // A problem that does not fit whole is not started; the "more" note takes its place if
            // one line still fits.
            if (y + lines.size() * LINE > bottom) {
                if (y + LINE <= bottom) canvas.text(tr("problems_more"), x0, y, DIM);
                break;
            }
            int startY = y;
            for (String line : lines) {
                canvas.text(line, x0, y, WARN);
                y += LINE;
            }
            // Each problem's lines form one click zone leading to the parts page, with a 2-pixel
            // gap before the next.
            hit(x0, startY - 1, x1 - x0, y - startY, () -> setPage(Page.PARTS), null,
                    List.of(tr("status.problems.hint")));
            y += 2;
        }
    }

    /** A labelled bar centred on zero, for values from -1 to 1. */
    private void bar(int x, int y, int labelW, int right, String label, float value) {
        canvas.text(label, x, y, DIM);
        int barX = x + labelW;
        // The bar is at least 20 pixels wide, even if that takes it past right.
        int barW = Math.max(20, right - barX);
        well(barX, y, barW, 8, RECESSED);
        int cx = barX + barW / 2;
        int half = barW / 2 - 1;
        // The fill grows from the centre; for a 100-wide bar the centre is at +50 and half is 49,
        // so 0.5 fills 25 pixels to the right and -1 fills 49 to the left. Values past ±1 are
        // clamped.
        int amount = Math.round(clamp(value, -1f, 1f) * half);
        if (amount > 0) canvas.fill(cx, y + 2, cx + amount, y + 7, INK);
        else if (amount < 0) canvas.fill(cx + amount, y + 2, cx, y + 7, INK);
        // The centre mark is drawn last so it stays visible over the fill.
        canvas.fill(cx, y + 1, cx + 1, y + 8, SHADOW);
    }

    /** A small lamp with a word on it; returns its right edge. */
    private int pip(int x, int y, String label, boolean lit) {
        // Label width plus 4 pixels each side; the returned right edge lets callers chain lamps.
        int pipW = host.width(label) + 8;
        well(x, y, pipW, 11, lit ? INK : RECESSED);
        canvas.text(label, x + 4, y + 2, lit ? HIGHLIGHT : SHADOW);
        return x + pipW;
    }

    // ------------------------------------------------------------------------------------------
    // Wheels: steering preset, drive options and the axles
    // ------------------------------------------------------------------------------------------

    private void wheelsPage() {
        int x0 = left + PAD;
        int x1 = left + w - PAD;
        int y = top + CONTENT_Y;
        final int bottom = top + h - PAD;

        // The label itself acts as a button while the preset is not automatic: it sends order 2
        // with -1, where each preset button sends its ordinal.
        String preLabel = tr(snap.presetAuto() ? "steering_label_auto" : "steering_label");
        int preW = host.width(preLabel);
        canvas.text(preLabel, x0, y + 3, snap.presetAuto() ? GOOD : DIM);
        hit(x0, y, preW, BUTTON_H, snap.presetAuto() ? null : () -> send(Vcc4ActionPacket.SET_PRESET, Vcc4ActionPacket.PRESET_AUTO, 0, 0L), null,
                List.of(tr(snap.presetAuto() ? "steering_label_auto.hint" : "steering_label.hint")));
        int px = x0 + preW + 6;
        SteerPreset current = SteerPreset.byOrdinal(snap.preset());
        for (SteerPreset preset : SteerPreset.DISPLAY) {
            String label = tr("preset." + preset.key());
            int bw = host.width(label) + 12;
            if (px + bw > x1) {
                px = x0 + preW + 6;
                y += 17;
            }
            int ordinal = preset.ordinal();
            button(px, y, bw, label, preset == current, () -> send(Vcc4ActionPacket.SET_PRESET, ordinal, 0, 0L),
                    null, List.of(tr("preset." + preset.key() + ".hint")));
            px += bw + 3;
        }
        // The custom word appears only when the current preset is CUSTOM and the word fits after
        // the last button.
        if (current == SteerPreset.CUSTOM) {
            String label = tr("preset.custom");
            if (px + host.width(label) <= x1) canvas.text(label, px + 3, y + 3, INK);
        }
        y += 20;

        // Each stepper moves one option by a fixed step, 2 degrees of lock, 2 ticks, 16 rpm or 10
        // percent, through option(index, value); no limit is applied here, and the values come
        // from this frame's options.
        DriveModel.Options opts = snap.options();
        List<Group> groups = new ArrayList<>();
        // The third argument is sample text for the widest expected value, so the + button does
        // not move as the value changes.
        groups.add(stepperGroup(tr("lock"), tr("deg", opts.lockDeg()), tr("deg", 30),
                () -> option(Vcc4ActionPacket.OPTION_LOCK, opts.lockDeg() - 2),
                () -> option(Vcc4ActionPacket.OPTION_LOCK, opts.lockDeg() + 2), tr("lock.hint")));
        groups.add(stepperGroup(tr("steer_speed"), tr("ticks", opts.steerTicks()), tr("ticks", 30),
                () -> option(Vcc4ActionPacket.OPTION_STEER_TICKS, opts.steerTicks() - 2),
                () -> option(Vcc4ActionPacket.OPTION_STEER_TICKS, opts.steerTicks() + 2), tr("steer_speed.hint")));
        // A throttle ramp of 0 ticks reads as instant.
        String ramp = opts.throttleTicks() == 0 ? tr("instant") : tr("ticks", opts.throttleTicks());
        groups.add(stepperGroup(tr("throttle_ramp"), ramp, tr("ticks", 60),
                () -> option(Vcc4ActionPacket.OPTION_THROTTLE_TICKS, opts.throttleTicks() - 2),
                () -> option(Vcc4ActionPacket.OPTION_THROTTLE_TICKS, opts.throttleTicks() + 2), tr("throttle_ramp.hint")));
        // A release of -1 reads as following the ramp and 0 as instant; its steps come from
        // releaseStep rather than simple addition.
        String release = opts.releaseTicks() == -1 ? tr("as_ramp")
                : opts.releaseTicks() == 0 ? tr("instant") : tr("ticks", opts.releaseTicks());
        String widest = host.width(tr("as_ramp")) > host.width(tr("ticks", 60)) ? tr("as_ramp") : tr("ticks", 60);
        groups.add(stepperGroup(tr("throttle_release"), release, widest,
                () -> option(Vcc4ActionPacket.OPTION_RELEASE_TICKS, opts.releaseStep(-2)),
                () -> option(Vcc4ActionPacket.OPTION_RELEASE_TICKS, opts.releaseStep(2)), tr("throttle_release.hint")));
        groups.add(stepperGroup(tr("top_speed"), tr("rpm", opts.maxRpm()), tr("rpm", 256),
                () -> option(Vcc4ActionPacket.OPTION_MAX_RPM, opts.maxRpm() - 16),
                () -> option(Vcc4ActionPacket.OPTION_MAX_RPM, opts.maxRpm() + 16), tr("top_speed.hint")));
        groups.add(stepperGroup(tr("reverse"), tr("percent", opts.reversePercent()), tr("percent", 100),
                () -> option(Vcc4ActionPacket.OPTION_REVERSE, opts.reversePercent() - 10),
                () -> option(Vcc4ActionPacket.OPTION_REVERSE, opts.reversePercent() + 10), tr("reverse.hint")));
        // Each checkbox sends the opposite of its current value, 0 or 1, for its option index.
        groups.add(checkGroup(tr("brake_then_reverse"), opts.brakeThenReverse(),
                () -> option(Vcc4ActionPacket.OPTION_BRAKE_THEN_REVERSE, opts.brakeThenReverse() ? 0 : 1), tr("brake_then_reverse.hint")));
        groups.add(checkGroup(tr("speed_steer"), opts.speedSteer(),
                () -> option(Vcc4ActionPacket.OPTION_SPEED_STEER, opts.speedSteer() ? 0 : 1), tr("speed_steer.hint")));
        groups.add(checkGroup(tr("hold"), opts.holdWhenStopped(),
                () -> option(Vcc4ActionPacket.OPTION_HOLD, opts.holdWhenStopped() ? 0 : 1), tr("hold.hint")));
        groups.add(checkGroup(tr("park_brake"), opts.parkBrake(),
                () -> option(Vcc4ActionPacket.OPTION_PARK_BRAKE, opts.parkBrake() ? 0 : 1), tr("park_brake.hint")));

        // flow draws the groups flush with the bottom and returns the top of that block, so the
        // axle table fills the space above it.
        int listStart = flow(groups, x0, x1, bottom);
        canvas.fill(x0, listStart - 5, x1, listStart - 4, RECESSED);

        // Wheels on other bodies are not axle rows; a note counts them.
        int otherBodies = 0;
        for (Vcc4Snapshot.Wheel wheel : snap.wheels()) if (wheel.body() != 0) otherBodies++;
        // The axle list ends 8 pixels above the option block; the other-bodies note, when present,
        // takes another 12.
        int axleListY = listStart - 8;
        if (otherBodies > 0) {
            axleListY -= 12;
            String note = tr("wheels.other_bodies", otherBodies);
            canvas.text(fit(note, x1 - x0), x0, axleListY + 3, DIM);
            // The note gets a tooltip only when it was cut.
            if (host.width(note) > x1 - x0) hit(x0, axleListY + 2, x1 - x0, LINE, null, null, List.of(note));
        }
        int axes = snap.axleZ().length;
        String[] axleNames = new String[axes];
        int nameW = host.width(tr("col.axle"));
        for (int axle = 0; axle < axes; axle++) {
            // Front and rear suffixes are added only when there are at least two axles; for two
            // axles the first is front and the second rear.
            String where = axes > 1 && axle == 0 ? tr("axle_front")
                    : axes > 1 && axle == axes - 1 ? tr("axle_rear")
                    : "";
            axleNames[axle] = tr("axle", axle + 1) + where;
            nameW = Math.max(nameW, host.width(axleNames[axle]));
        }
        int widestRole = 0;
        // Every role button is as wide as the widest role label plus 12.
        for (AxleRole role : AxleRole.values()) widestRole = Math.max(widestRole, host.width(tr("role." + role.key())) + 12);
        final int roleW = widestRole;
        // The steering column holds the role buttons side by side with 2-pixel gaps, or the header
        // if that is wider.
        int steerW = Math.max(host.width(tr("col.steering")), roleW * 3 + 4);
        int drivenW = Math.max(host.width(tr("col.driven")), 11);
        int wheelsW = Math.max(host.width(tr("col.wheels")), host.width("16"));
        int angleW = Math.max(host.width(tr("col.angle")), host.width(tr("deg", "+30")));
        // The governors column is the only flexible one and takes the spare width.
        int[] cols = columns(x0, x1 - PAD, new int[]{nameW, steerW, drivenW, wheelsW, -1, angleW}, 10);
        int steerX = cols[1], drivenX = cols[2], wheelsX = cols[3], sibX = cols[4], angleX = cols[5];
        // Without room for a readable governors column the angle column is dropped.
        int spare = angleX - 10 - sibX;
        boolean showAngle = spare >= 30;
        final int govW = showAngle ? spare : x1 - PAD - sibX;

        canvas.text(tr("col.axle"), cols[0], y, DIM);
        canvas.text(tr("col.steering"), steerX, y, DIM);
        canvas.text(tr("col.driven"), drivenX, y, DIM);
        canvas.text(tr("col.wheels"), wheelsX, y, DIM);
        // The governors header needs 30 pixels, while row text needs only 20.
        if (govW >= 30) canvas.text(fit(tr("col.governors"), govW), sibX, y, DIM);
        if (showAngle) canvas.text(tr("col.angle"), angleX, y, DIM);
        y += LINE + 2;

        // With no axles the header stays and a single note replaces the rows.
        if (axes == 0) {
            canvas.text(fit(tr(snap.onCraft() ? "no_axles" : "not_on_craft_short"), x1 - x0), x0, y + 3, DIM);
            return;
        }

        list(x0, y, x1, axleListY, axes, Page.WHEELS, (axle, rx, ry, rr) -> {
            boolean focused = focusHasAxle(axle);
            canvas.text(axleNames[axle], rx, ry + 3, focused ? INK : LABEL);

            // An axle past the end of the roles array shows as FIXED.
            int roleOf = axle < snap.roles().length ? snap.roles()[axle] : AxleRole.FIXED.ordinal();
            int bx = steerX;
            for (AxleRole role : AxleRole.values()) {
                int axleIndex = axle, roleOrdinal = role.ordinal();
                button(bx, ry, roleW, tr("role." + role.key()), roleOf == role.ordinal(),
                        () -> send(Vcc4ActionPacket.SET_AXLE_ROLE, axleIndex, roleOrdinal, 0L), null,
                        List.of(tr("role." + role.key() + ".hint")));
                bx += roleW + 2;
            }

            // An axle past the end of the driven array shows as driven; clicking sends order 4
            // with the axle index.
            checkbox(drivenX, ry + 2, axle >= snap.driven().length || snap.driven()[axle], "",
                    () -> send(Vcc4ActionPacket.TOGGLE_AXLE_DRIVE, axle, 0, 0L), List.of(tr("col.driven.hint")));

            int wheelCount = 0;
            List<String> sibNames = new ArrayList<>();
            float anyAngle = 0f;
            boolean haveAngle = false;
            for (Vcc4Snapshot.Wheel wheel : snap.wheels()) {
                // Counts only main-body wheels on this axle.
                if (wheel.axle() != axle || wheel.body() != 0) continue;
                wheelCount++;
                // Governor names are collected once each, as "G" and the one-based index, in the
                // order wheels list them.
                if (wheel.governor() >= 0 && !sibNames.contains("G" + (wheel.governor() + 1)))
                    sibNames.add("G" + (wheel.governor() + 1));
                // The angle column shows the first commanded wheel's angle; an axle with none
                // shows "-".
                if (wheel.commanded() && !haveAngle) {
                    anyAngle = wheel.angle();
                    haveAngle = true;
                }
            }
            canvas.text(Integer.toString(wheelCount), wheelsX, ry + 3, LABEL);
            if (govW >= 20) {
                String sibText = sibNames.isEmpty() ? tr("free_rolling") : String.join(" ", sibNames);
                canvas.text(fit(sibText, govW), sibX, ry + 3, sibNames.isEmpty() ? DIM : LABEL);
            }
            if (showAngle) {
                String angle = haveAngle ? tr("deg", String.format(Locale.ROOT, "%+.0f", anyAngle)) : "-";
                canvas.text(angle, angleX, ry + 3, DIM);
            }
        });
    }

    /** Whether a focused part is a wheel on this axle. */
    private boolean focusHasAxle(int axle) {
        // Refs past the end of the wheel list are passed over rather than indexed.
        for (PartIndex.Ref ref : focus) {
            if (ref.kind() != PartIndex.Kind.WHEEL || ref.index() >= snap.wheels().size()) continue;
            if (snap.wheels().get(ref.index()).axle() == axle) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Keys: every control with its keys and what it moves
    // ------------------------------------------------------------------------------------------

    private void keysPage() {
        int x0 = left + PAD;
        int x1 = left + w - PAD;
        int y = top + CONTENT_Y;
        int bottom = top + h - PAD;
        Keymap keymap = Keymap.fromInts(snap.keymap());

        // Hint priority: a refused capture key, then the capture prompt, then a held key that
        // drives nothing, then the live note while the player drives, then the general hint.
        String hint; int hintColour;
        if (captureControl != null) {
            String name = controlName(captureControl);
            if (captureControl.isAxis()) {
                // For an axis control the prompt names which half is being set: slot 0 is plus and
                // slot 1 is minus.
                name += " " + tr(captureSlot == 0 ? "slot.plus" : "slot.minus");
            }
            hint = captureNote != null ? captureNote : tr("keys.capture", name);
            hintColour = captureNote != null ? WARN : INK;
        } else if (lastPreview != 0 && previewKeys.contains(lastPreview)
                && keymap.slotsOf(lastPreview).isEmpty()) {
            hint = tr("keys.unused", keyLabel(lastPreview));
            hintColour = DIM;
        } else if (snap.youDrive()) {
            hint = tr("keys.live");
            hintColour = GOOD;
        } else {
            hint = tr("keys.hint");
            hintColour = DIM;
        }
        List<String> hintLines = wrap(hint, x1 - x0);
        // At most two hint lines are shown.
        for (String line : hintLines.subList(0, Math.min(2, hintLines.size()))) {
            canvas.text(line, x0, y, hintColour); y += LINE;
        }
        y += 3;

        String reset = tr("reset_keys");
        int resetW = host.width(reset) + 12;
        // The reset button sits in the bottom-right corner; the star note beside it is shown only
        // when it fits in the rest of the line.
        button(x1 - resetW, bottom - BUTTON_H, resetW, reset, false,
                () -> send(Vcc4ActionPacket.RESET_KEYS, 0, 0, 0L), null, List.of(tr("reset_keys.hint")));
        String star = tr("keys.star");
        if (host.width(star) < x1 - x0 - resetW - 10) {
            canvas.text(star, x0, bottom - BUTTON_H + 3, DIM);
        }

        int labelW = host.width(tr("col.control"));
        for (Control control : Control.DISPLAY) labelW = Math.max(labelW, host.width(controlName(control)));
        // Key columns are at least 40 pixels wide, widened to the widest key label plus 16, and
        // capped at 76.
        int keyW = 40;
        for (Control control : Control.DISPLAY) {
            keyW = Math.max(keyW, Math.max(host.width(capLabel(keymap.plus(control))) + 16,
                    host.width(capLabel(keymap.minus(control))) + 16));
        }
        keyW = Math.min(keyW, 76);
        // Each key column is also wide enough for its header.
        int keyColW = Math.max(keyW, Math.max(host.width(tr("col.key")), host.width(tr("col.key2"))) + 2);
        int invertW = host.width(tr("invert")) + 12;
        // The moves column is flexible and takes what is left.
        int[] cols = columns(x0, x1 - PAD, new int[]{labelW, keyColW, keyColW, invertW, -1}, 8);

        canvas.text(tr("col.control"), cols[0], y, DIM);
        canvas.text(fit(tr("col.key"), keyColW), cols[1], y, DIM);
        canvas.text(fit(tr("col.key2"), keyColW), cols[2], y, DIM);
        canvas.text(fit(tr("col.moves"), x1 - PAD - cols[4]), cols[4], y, DIM);
        y += LINE + 2;

        HeldKeys keys = snap.heldKeys();

        List<Control> controls = Control.DISPLAY;
        // The list stops 6 pixels above the reset button.
        list(x0, y, x1, bottom - BUTTON_H - 6, controls.size(), Page.KEYS, (i, rx, ry, rr) -> {
            Control control = controls.get(i);
            boolean pressed = controlHeld(control, keymap, keys);
            canvas.text(controlName(control), rx, ry + 3, pressed ? INK : LABEL);
            // Every control gets its first key cell; only axis controls get the second cell and
            // the invert button, which sends order 6 with the control's ordinal.
            keyCap(cols[1], ry, keyColW, keymap, control, 0, keys);
            if (control.isAxis()) {
                keyCap(cols[2], ry, keyColW, keymap, control, 1, keys);
                int controlIndex = control.ordinal();
                button(cols[3], ry, invertW, tr("invert"), keymap.inverted(control),
                        () -> send(Vcc4ActionPacket.TOGGLE_INVERT, controlIndex, 0, 0L), null,
                        List.of(tr("invert.hint")));
            }
            String moves = movesLong(control, keymap);
            boolean nothing = PartIndex.partsOf(control, snap).isEmpty();
            canvas.text(fit(moves, rr - cols[4]), cols[4], ry + 3, nothing ? DIM : pressed ? INK : LABEL);
            // The tooltip carries the full text only when it was cut.
            if (host.width(moves) > rr - cols[4]) {
                hit(cols[4], ry, rr - cols[4], rowH - 2, null, null, List.of(moves));
            }
        });
    }

    /** A key cell: left click captures a new key for the slot, right click clears it. A key shared
     *  with other slots wears a "*". */
    private void keyCap(int x, int y, int w, Keymap keymap, Control control, int slot, HeldKeys keys) {
        int code = keymap.key(control, slot);
        // This cell is the one being captured only when both control and slot match the capture.
        boolean capturing = captureControl == control && captureSlot == slot;
        boolean pressed = code != 0 && (keys.has(code) || previewKeys.contains(code));
        // The "*" marks a key also used by at least one other control slot.
        boolean shared = code != 0 && keymap.slotsOf(code).size() > 1;

        String face;
        if (capturing) {
            // The prompt alternates every 8 ticks between showing and hiding the question mark.
            face = ticks / 8 % 2 == 0 ? "> ? <" : ">   <";
        } else {
            face = capLabel(code) + (shared ? "*" : "");
        }

        List<String> tip = new ArrayList<>();
        // Tooltip lines: the key's full name or a no-key note, the other slots sharing it, what
        // else the host says the key does, and a hint on the two clicks.
        tip.add(code == 0 ? tr("key.none_tip") : tr("key.is", keyLabel(code)));
        if (shared) {
            List<String> others = new ArrayList<>();
            for (Keymap.Slot member : keymap.slotsOf(code)) {
                if (member.control() == control && member.slot() == slot) continue;
                others.add(controlName(member.control()));
            }
            tip.add(tr("key.shared", String.join(", ", others)));
        }
        if (code != 0) {
            List<String> also = host.keyAlso(code);
            if (!also.isEmpty()) tip.add(tr("key.also", String.join(", ", also)));
        }
        tip.add(tr("key.cap_hint"));

        // Left click starts a capture on this slot; right click sends order 5 with code 0 and the
        // slot in the id argument, the same order finishCapture sends with a new code.
        button(x, y, w, fit(face, w - 6), pressed || capturing,
                () -> pick(control, slot), () -> send(Vcc4ActionPacket.SET_KEY, control.ordinal(), 0, slot), tip);
    }

    // ------------------------------------------------------------------------------------------
    // Jets
    // ------------------------------------------------------------------------------------------

    private void jetsPage() {
        int x0 = left + PAD;
        int x1 = left + w - PAD;
        int y = top + CONTENT_Y;
        int bottom = top + h - PAD;

        // With jet drive on, a note replaces the steer-alone option; otherwise that option appears
        // only when there are jets.
        if (snap.jetDrive()) {
            List<String> note = wrap(tr("jets.drive_note"), x1 - x0);
            for (String line : note.subList(0, Math.min(2, note.size()))) {
                canvas.text(line, x0, y, GOOD); y += LINE;
            }
            y += 2;
        } else if (!snap.jets().isEmpty()) {
            checkbox(x0, y, snap.jetsSteerWithoutBoost(), fit(tr("jets.steer_alone"), x1 - x0 - 14),
                    () -> option(Vcc4ActionPacket.OPTION_JETS_STEER_ALONE, snap.jetsSteerWithoutBoost() ? 0 : 1),
                    List.of(tr("jets.steer_alone.hint")));
            y += LINE + 4;
        }

        // Lift hold: left click toggles it, right click hands it back to automatic.
        if (hasJob(JetMixer.Job.LIFT)) {
            String label = tr(snap.liftHoldAuto() ? "jets.lift_hold_auto" : "jets.lift_hold");
            List<String> tip = List.of(tr("jets.lift_hold.hint"),
                    tr(snap.liftHoldAuto() ? "jets.lift_hold.auto_hint" : "jets.lift_hold.reset_hint"));
            checkbox(x0, y, snap.liftHold(), fit(label, x1 - x0 - 14),
                    () -> option(Vcc4ActionPacket.OPTION_LIFT_HOLD, snap.liftHold() ? 0 : 1), tip);
            // A second zone over the checkbox's box carries the right action. mouseClicked tries
            // the newest zone first but skips it on a left click, whose action here is null, so
            // the checkbox's own zone takes left clicks and this one takes right clicks.
            hits.add(new Hit(x0, y - 1, 12 + host.width(fit(label, x1 - x0 - 14)), LINE + 1, null,
                    () -> option(Vcc4ActionPacket.OPTION_LIFT_HOLD, 2), tip, false));
            y += LINE + 4;
        }

        // The rows need at least one jet; without any, a note is shown and the table is skipped.
        if (snap.jets().isEmpty()) {
            for (String line : wrap(tr(snap.onCraft() ? "no_jets" : "not_on_craft_short"), x1 - x0)) {
                canvas.text(line, x0, y + 3, DIM); y += LINE;
            }
            return;
        }

        Keymap keymap = Keymap.fromInts(snap.keymap());
        int idW = Math.max(host.width(tr("col.jet")), host.width("J" + snap.jets().size()));
        int whereW = host.width(tr("col.where"));
        for (Vcc4Snapshot.Jet jet : snap.jets()) whereW = Math.max(whereW, host.width(where(jet)));
        int widestJob = 0;
        for (Vcc4Snapshot.Jet jet : snap.jets()) widestJob = Math.max(widestJob, host.width(jobLabel(jet)) + 12);
        final int jobW = Math.max(widestJob, host.width(tr("col.job")));
        int widestFires = host.width(tr("col.fires"));
        for (Vcc4Snapshot.Jet jet : snap.jets()) widestFires = Math.max(widestFires, host.width(firesOn(jet, keymap)));
        // The fires column is as wide as its widest text but at most 96 pixels; longer text is
        // cut.
        final int firesW = Math.min(widestFires, 96);
        int govW = Math.max(host.width(tr("col.gov")), Math.max(host.width("G99"), host.width(tr("jet.direct"))));
        int invW = Math.max(host.width(tr("jet.inv")) + 12, host.width(tr("jet.one_way")));

        // The output column is flexible; its header and bars are drawn only with at least 24
        // pixels.
        int[] cols = columns(x0, x1 - PAD, new int[]{idW, whereW, jobW, firesW, govW, invW, -1}, 8);
        int outX = cols[6];
        int outW = x1 - PAD - outX;

        canvas.text(tr("col.jet"), cols[0], y, DIM);
        canvas.text(fit(tr("col.where"), whereW), cols[1], y, DIM);
        canvas.text(tr("col.job"), cols[2], y, DIM);
        canvas.text(fit(tr("col.fires"), firesW), cols[3], y, DIM);
        canvas.text(tr("col.gov"), cols[4], y, DIM);
        if (outW >= 24) canvas.text(fit(tr("col.output"), outW), outX, y, DIM);
        y += LINE + 2;

        list(x0, y, x1, bottom, snap.jets().size(), Page.JETS, (i, rx, ry, rr) -> {
            Vcc4Snapshot.Jet jet = snap.jets().get(i);
            boolean focused = focus.contains(new PartIndex.Ref(PartIndex.Kind.JET, i));
            // A direct jet warns when foreign or out of supply; any other jet warns when it has no
            // governor.
            boolean warn = jet.direct() ? (jet.foreign() || jet.supplyOf().out()) : jet.governor() < 0;
            canvas.text("J" + (i + 1), rx, ry + 3, warn ? WARN : focused ? INK : LABEL);
            canvas.text(where(jet), cols[1], ry + 3, DIM);

            // The jet's position is the id sent with its orders.
            long id = jet.pos();
            // The job button opens the role menu under itself.
            button(cols[2], ry, jobW, fit(jobLabel(jet), jobW - 6), false,
                    () -> openJetMenu(cols[2], ry + BUTTON_H, id, jet.role()), null, jobTip(jet));

            String fires = firesOn(jet, keymap);
            Control primary = PartIndex.primaryControl(jet, snap);
            // The fires text turns WARN when the jet has a primary control that has no key.
            boolean unbound = primary != null && !keymap.bound(primary);
            canvas.text(fit(fires, firesW), cols[3], ry + 3, unbound ? WARN : LABEL);

            // Direct jets show a fixed governor word and a one-way note instead of the governor
            // and invert columns, and a level bar instead of the centred output bar.
            if (jet.direct()) {
                // A direct jet has no governor to show and cannot be inverted.
                String direct = tr("jet.direct");
                canvas.text(direct, cols[4], ry + 3, jet.foreign() ? WARN : LABEL);
                hit(cols[4], ry, host.width(direct), rowH - 2, null, null,
                        List.of(tr(jet.foreign() ? "jet.foreign.hint" : "jet.direct.hint")));

                String one = tr("jet.one_way");
                canvas.text(one, cols[5], ry + 3, DIM);
                hit(cols[5], ry, host.width(one), rowH - 2, null, null, List.of(tr("jet.one_way.hint")));

                if (rr - outX >= 24) {
                    levelBar(outX, ry + 3, rr - outX, jet.command(), directReading(jet),
                            warn ? WARN : JET_ON);
                    hit(outX, ry, rr - outX, rowH - 2, null, null, List.of(tr("jet.output.hint")));
                }
                // Ends the row here so the governor and invert widgets below are skipped.
                return;
            }

            // A "*" after the governor name marks a jet whose governor also drives wheels.
            String govText = jet.governor() < 0 ? tr("no_governor")
                    : "G" + (jet.governor() + 1) + (jet.sharesWheels() ? "*" : "");
            canvas.text(govText, cols[4], ry + 3, jet.governor() < 0 || jet.sharesWheels() ? WARN : LABEL);
            if (jet.governor() < 0) {
                hit(cols[4], ry, host.width(govText), rowH - 2, null, null, List.of(tr("no_governor.hint")));
            } else if (jet.sharesWheels()) {
                hit(cols[4], ry, host.width(govText), rowH - 2, null, null, List.of(tr("shares_wheels.hint")));
            }

            // Order 21 toggles inversion for the jet with this id.
            button(cols[5], ry, invW, tr("jet.inv"), jet.inverted(),
                    () -> send(Vcc4ActionPacket.TOGGLE_JET_INVERT, 0, 0, id), null, List.of(tr("jet.inv.hint")));

            if (rr - outX >= 24) {
                outputBar(outX, ry + 3, rr - outX, jet.command(),
                        tr("rpm", Math.round(jet.rpm())), JET_ON);
            }
        });
    }

    /** A bar centred on zero with a label to its right. */
    private void outputBar(int x, int y, int w, float value, String label, int colour) {
        // When fewer than 16 pixels would remain for the bar, only the label is drawn, cut to the
        // width.
        int stat = host.width(label);
        int barW = w - stat - 4;
        if (barW < 16) {
            canvas.text(fit(label, w), x, y, DIM);
            return;
        }
        well(x, y - 1, barW, LINE - 1, RECESSED);
        // Same centre-out fill as bar; for example a 60-wide bar has half 29, so 0.5 fills 15
        // pixels right of the centre.
        int cx = x + barW / 2, half = barW / 2 - 1;
        int amount = Math.round(clamp(value, -1f, 1f) * half);
        int bar = amount != 0 ? colour : INK;
        if (amount > 0) canvas.fill(cx, y + 1, cx + amount, y + LINE - 4, bar);
        else if (amount < 0) canvas.fill(cx + amount, y + 1, cx, y + LINE - 4, bar);
        canvas.fill(cx, y, cx + 1, y + LINE - 3, SHADOW);
        canvas.text(label, x + barW + 4, y, DIM);
    }

    /** A bar filling from the left for values from 0 to 1, with a label to its right. */
    private void levelBar(int x, int y, int w, float fraction, String label, int colour) {
        // The label goes right of the bar; under 16 pixels of bar only the label is drawn.
        int stat = host.width(label);
        int barW = w - stat - 4;
        if (barW < 16) {
            canvas.text(fit(label, w), x, y, DIM);
            return;
        }
        well(x, y - 1, barW, LINE - 1, RECESSED);
        // Fills from the left inside the well; for example a 50-wide bar and a fraction of 0.4
        // fill round(0.4 × 48) = 19 pixels.
        int amount = Math.round(clamp(fraction, 0f, 1f) * (barW - 2));
        if (amount > 0) canvas.fill(x + 1, y + 1, x + 1 + amount, y + LINE - 4, colour);
        canvas.text(label, x + barW + 4, y, DIM);
    }

    /** A direct jet's reading: foreign, out of supply, or its force against its ceiling. */
    String directReading(Vcc4Snapshot.Jet jet) {
        // Priority: foreign first, then a supply that is out, then force against ceiling, each
        // rounded to a whole number.
        if (jet.foreign()) return tr("jet.foreign");
        JetSupply supply = jet.supplyOf();
        if (supply.out()) return tr("jet.supply." + supply.key());
        return tr("force_of", Math.round(jet.force()), Math.round(jet.ceiling()));
    }

    /** Whether a direct jet's outlet is partly blocked; a vector jet turned off-axis does not count. */
    static boolean blocked(Vcc4Snapshot.Jet jet) {
        // Clearance under 0.995 counts as blocked; a vector jet counts only while its nozzle is
        // within 0.02 of centre.
        return jet.direct() && jet.clear() < 0.995f
                && (jet.kindOf() != JetKind.VECTOR || Math.abs(jet.nozzleX()) < 0.02f);
    }

    /** A vector jet's nozzle deflection in degrees and the direction it turns the craft. */
    String nozzleText(Vcc4Snapshot.Jet jet) {
        // Projects the deflection on the jet's forward and right axis parts; the larger one
        // chooses the word. For nozzleX 0.5 with axisForward 1 and axisRight 0, foreAft is -0.5
        // and side 0, giving left, and the angle is round(0.5 × 30) = 15 degrees.
        double foreAft = -jet.nozzleX() * jet.axisForward(), side = jet.nozzleX() * jet.axisRight();
        String which;
        if (Math.abs(foreAft) >= Math.abs(side)) {
            which = tr(foreAft > 0 ? "side.right" : "side.left");
        } else {
            which = tr(side > 0 ? "where.front" : "where.rear");
        }
        return tr("jet.nozzle", Math.round(Math.abs(jet.nozzleX()) * 30.0), which);
    }

    /**
     * One entry per JetRole, each sending order 9 with the role's ordinal and the jet id; the
     * jet's current role is drawn selected.
     */
    void openJetMenu(int x, int y, long id, int current) {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        for (JetRole role : JetRole.values()) {
            labels.add(tr("jetrole." + role.key()));
            final int ordinal = role.ordinal();
            actions.add(() -> send(Vcc4ActionPacket.SET_JET_ROLE, ordinal, 0, id));
        }
        openPopup(x, y, labels, actions, current);
    }

    /** The jet's role; AUTO also names the job it was given. */
    private String jobLabel(Vcc4Snapshot.Jet jet) {
        JetRole role = JetRole.byOrdinal(jet.role());
        JetMixer.Job job = JetMixer.Job.byOrdinal(jet.job());
        // An AUTO jet names its given job too, or "-" when the job ordinal matches no job.
        if (role == JetRole.AUTO) {
            return tr("jetrole.auto_job", job == null ? "-" : tr("job." + job.key()));
        }
        return tr("jetrole." + role.key());
    }

    private List<String> jobTip(Vcc4Snapshot.Jet jet) {
        List<String> tip = new ArrayList<>();
        JetRole role = JetRole.byOrdinal(jet.role());
        JetMixer.Job job = JetMixer.Job.byOrdinal(jet.job());
        // Tooltip lines, in order: the axis and place, supply and blockage notes for direct jets,
        // the job or role explanation, nozzle and kind for direct jets, an unknown-sign note, the
        // body, and the menu hint.
        tip.add(tr("jet.points", axisWord(jet), where(jet)));
        if (jet.direct()) {
            if (jet.foreign()) tip.add(tr("jet.foreign.hint"));
            JetSupply supply = jet.supplyOf();
            // Supply notes are added only for LOW supply or a supply that is out.
            if (supply == JetSupply.LOW || supply.out()) tip.add(tr("jet.supply." + supply.key() + ".hint"));
            if (blocked(jet)) tip.add(tr("jet.clear", Math.round(jet.clear() * 100)));
        }
        if (role == JetRole.AUTO && job != null) tip.add(tr("job." + job.key() + ".why"));
        else tip.add(tr("jetrole." + role.key() + ".hint"));
        if (jet.direct()) {
            JetKind kind = jet.kindOf();
            if (kind == JetKind.VECTOR && Math.abs(jet.nozzleX()) > 0.02f) tip.add(nozzleText(jet));
            tip.add(tr("jetkind." + kind.key()) + ": " + tr("jetkind." + kind.key() + ".hint"));
        }
        if (!jet.signKnown()) tip.add(tr("jet.sign_unknown"));
        if (jet.body() > 0) tip.add(tr("tip.on_body", "B" + (jet.body() + 1)));
        tip.add(tr("jet.menu_hint"));
        return tip;
    }

    private String where(Vcc4Snapshot.Jet jet) {
        // Arm components past ±0.75 name front or rear and left or right; for example armForward
        // 0.9 and armRight -0.8 give the front word then the left word, and both within range give
        // centre.
        String fore = jet.armForward() > 0.75f ? tr("where.front")
                : jet.armForward() < -0.75f ? tr("where.rear") : "";
        String beside = jet.armRight() > 0.75f ? tr("where.right")
                : jet.armRight() < -0.75f ? tr("where.left") : "";
        if (fore.isEmpty() && beside.isEmpty()) return tr("where.centre");
        if (fore.isEmpty()) return beside;
        if (beside.isEmpty()) return fore;
        return fore + " " + beside;
    }

    private String axisWord(Vcc4Snapshot.Jet jet) {
        // An up component of at least 0.7 makes the jet vertical; otherwise the larger of the
        // forward and right components decides.
        if (Math.abs(jet.axisUp()) >= 0.7) return tr("axis.vertical");
        return Math.abs(jet.axisForward()) >= Math.abs(jet.axisRight()) ? tr("axis.fore_aft") : tr("axis.sideways");
    }

    /** The keys that fire a jet: the half of the control's axis that fires it, with boost or
     *  reverse throttle named where those must be held as well. */
    String firesOn(Vcc4Snapshot.Jet jet, Keymap keymap) {
        // Steps: no primary control means it never fires, an unbound control names the missing
        // key, then the key for the firing half, then any extra key that must be held with it.
        Control control = PartIndex.primaryControl(jet, snap);
        if (control == null) return tr("fires.never");
        if (!keymap.bound(control)) return tr("fires.no_key", controlName(control));

        int sign = PartIndex.firingSign(jet, snap);
        String key;
        // A sign of 0, or a control that is not an axis, shows all the control's keys rather than
        // one half.
        if (sign == 0 || !control.isAxis()) {
            key = capsText(keymap, control);
        } else {
            int code = sign > 0 ? keymap.plus(control) : keymap.minus(control);
            if (code == 0) return tr("fires.no_key", controlName(control));
            key = capLabel(code);
        }

        // A BOOST jet firing on the negative side needs the reverse throttle key as well, and says
        // so when that key is missing.
        if (control == Control.BOOST && sign < 0) {
            int reverse = keymap.minus(Control.THROTTLE);
            if (reverse == 0) return tr("fires.no_key", controlName(Control.THROTTLE));
            key = tr("fires.with", key, capLabel(reverse));
        }

        // When turning needs boost, the boost key is named first, but only if boost has a key.
        if (PartIndex.turnNeedsBoost(jet, snap) && keymap.bound(Control.BOOST)) {
            key = tr("fires.with", capsText(keymap, Control.BOOST), key);
        }
        return key;
    }

    /** A row of a mixed list: a kind letter, an index into its own part list, and text for headings. */
    private record PartRow(char kind, int index, String text) {}

    // ------------------------------------------------------------------------------------------
    // Tools: swivels and machines
    // ------------------------------------------------------------------------------------------

    private void toolsPage() {
        int x0 = left + PAD;
        int x1 = left + w - PAD;
        int y = top + CONTENT_Y;
        int bottom = top + h - PAD;

        // With neither swivels nor machines there is no list, only a note.
        if (snap.swivels().isEmpty() && snap.machines().isEmpty()) {
            for (String line : wrap(tr(snap.onCraft() ? "no_tools" : "not_on_craft"), x1 - x0)) {
                canvas.text(line, x0, y, DIM); y += LINE;
            }
            return;
        }

        // Swivels then machines, each under a heading with its count.
        List<PartRow> rows = new ArrayList<>();
        if (!snap.swivels().isEmpty()) {
            rows.add(new PartRow('h', 0, tr("section.swivels", snap.swivels().size())));
            for (int i = 0; i < snap.swivels().size(); i++) rows.add(new PartRow('s', i, ""));
        }
        if (!snap.machines().isEmpty()) {
            rows.add(new PartRow('h', 1, tr("section.machines", snap.machines().size())));
            for (int i = 0; i < snap.machines().size(); i++) rows.add(new PartRow('m', i, ""));
        }

        Keymap keymap = Keymap.fromInts(snap.keymap());
        // Sized for "M", the larger part count but at least 9, and a "!", plus 6 pixels.
        int nameW = host.width("M" + Math.max(9, Math.max(snap.swivels().size(), snap.machines().size())) + "!") + 6;
        list(x0, y, x1, bottom, rows.size(), Page.TOOLS, (i, rx, ry, rr) -> {
            PartRow row = rows.get(i);
            switch (row.kind()) {
                // Any kind other than 'h' and 's' is drawn as a machine row.
                case 'h' -> heading(row.text(), rx, ry, rr);
                case 's' -> swivelRow(rx, ry, rr, nameW, row.index(), keymap);
                default -> machineRow(rx, ry, rr, nameW, row.index(), keymap);
            }
        });
    }

    private void heading(String text, int x, int y, int right) {
        // Heading text with a rule running from just after it to the right edge.
        canvas.text(text, x, y + 5, INK);
        canvas.fill(x + host.width(text) + 4, y + 9, right, y + 10, RECESSED);
    }

    /** The width of the widest input button. */
    private int inputButtonWidth() {
        // The input buttons of all rows share this width, so the columns line up from row to row.
        int width = 0;
        for (PartInput input : PartInput.values()) {
            width = Math.max(width, host.width(tr("input." + input.key())) + 12);
        }
        return width;
    }

    private void swivelRow(int x, int y, int rr, int nameW, int index, Keymap keymap) {
        Vcc4Snapshot.Swivel swivel = snap.swivels().get(index);
        boolean focused = focus.contains(new PartIndex.Ref(PartIndex.Kind.SWIVEL, index));
        PartInput input = PartInput.byOrdinal(swivel.input());
        // A swivel with an input but not yet ready gets a "!" and WARN.
        boolean notReady = input != PartInput.OFF && !swivel.ready();
        // A swivel with no input counts as a hitch when it is assembled, not locked and carries a
        // body.
        boolean hitch = input == PartInput.OFF && swivel.assembled() && !swivel.locked() && swivel.carries() >= 0;
        canvas.text("S" + (index + 1) + (notReady ? "!" : ""), x, y + 3, notReady ? WARN : focused ? INK : LABEL);

        List<String> tip = new ArrayList<>();
        tip.add(tr("tip.swivel", "S" + (index + 1)));
        if (swivel.carries() >= 0) tip.add(tr("swivel.carries", "B" + (swivel.carries() + 1)));
        if (swivel.body() > 0) tip.add(tr("tip.on_body", "B" + (swivel.body() + 1)));
        if (notReady) tip.add(tr("swivel.not_ready"));
        if (input == PartInput.STEER && isJoint(swivel)) tip.add(tr("swivel.joint_hint"));
        // The name cell has a tooltip with its carried body, own body, readiness and joint note.
        hit(x, y, nameW, rowH - 2, null, null, tip);

        int inputW = inputButtonWidth();
        String latch = tr(swivel.latched() ? "latched" : "sprung");
        int latchW = Math.max(host.width(tr("latched")), host.width(tr("sprung"))) + 12;
        int invertW = host.width(tr("invert")) + 12;
        String keyText;
        // The key column says what the swivel answers to: a hitch or off note with no input,
        // otherwise its keys or a no-key note.
        if (input.control() == null) {
            keyText = hitch ? tr("swivel.hitch") : tr("input.off_note");
        } else {
            keyText = keymap.bound(input.control()) ? capsText(keymap, input.control()) : tr("legend_no_key");
        }
        // A stepper's full width: 12 for the minus button, 4 gap, the value width, 4 gap and 12
        // for the plus button.
        int travelW = 16 + host.width(tr("deg", 180)) + 4 + 12;
        // The key column is flexible; the others have fixed widths.
        int[] cols = columns(x + nameW, rr,
                new int[]{inputW, -1, travelW, latchW, invertW, host.width(tr("deg", "+180"))}, 6);
        long id = swivel.pos();
        // The input button opens the input menu for swivels below itself.
        button(cols[0], y, inputW, tr("input." + input.key()), false,
                () -> openInputMenu(cols[0], y + BUTTON_H, id, swivel.input(), false), null,
                List.of(tr("swivel.input.hint")));
        boolean unbound = input.control() != null && !keymap.bound(input.control());
        // Key text is cut to its column less 6 pixels, with the full text as tooltip when cut.
        String shown = fit(keyText, cols[2] - 6 - cols[1]);
        canvas.text(shown, cols[1], y + 3, unbound ? WARN : input.control() == null ? DIM : LABEL);
        if (!shown.equals(keyText)) {
            hit(cols[1], y, cols[2] - 6 - cols[1], rowH - 2, null, null, List.of(keyText));
        }
        // Travel moves by 5 degrees through order 11 with the swivel id.
        stepper(cols[2], y, tr("deg", swivel.travel()), host.width(tr("deg", 180)),
                () -> send(Vcc4ActionPacket.SET_SWIVEL_TRAVEL, swivel.travel() - 5, 0, id), () -> send(Vcc4ActionPacket.SET_SWIVEL_TRAVEL, swivel.travel() + 5, 0, id),
                tr("travel.hint"));
        button(cols[3], y, latchW, latch, false, () -> send(Vcc4ActionPacket.TOGGLE_SWIVEL_LATCHED, 0, 0, id), null, List.of(tr("latched.hint")));
        button(cols[4], y, invertW, tr("invert"), swivel.inverted(), () -> send(Vcc4ActionPacket.TOGGLE_SWIVEL_INVERT, 0, 0, id), null,
                List.of(tr("swivel.invert.hint")));
        canvas.text(tr("deg", String.format(Locale.ROOT, "%+.0f", swivel.angle())), cols[5], y + 3, DIM);
    }

    /** Whether a swivel joins the main body to another body. */
    private static boolean isJoint(Vcc4Snapshot.Swivel swivel) {
        // A joint links the main body with another body: body 0 carrying a body above 0, or a body
        // above 0 carrying body 0. For example body 0 carrying body 2 is a joint, while body 1
        // carrying body 2 is not.
        return swivel.body() == 0 && swivel.carries() > 0 || swivel.body() > 0 && swivel.carries() == 0;
    }

    private void machineRow(int x, int y, int rr, int nameW, int index, Keymap keymap) {
        Vcc4Snapshot.Machine machine = snap.machines().get(index);
        boolean focused = focus.contains(new PartIndex.Ref(PartIndex.Kind.MACHINE, index));
        PartInput input = PartInput.byOrdinal(machine.input());
        String names = machineNames(machine);
        // A foreign machine's name is drawn in WARN.
        canvas.text("M" + (index + 1), x, y + 3, machine.foreign() ? WARN : focused ? INK : LABEL);

        List<String> tip = new ArrayList<>();
        tip.add(tr("tip.machine", "M" + (index + 1), names));
        tip.add(tr(machine.runner() ? "machine.runner_why" : "machine.positioner_why"));
        if (machine.body() > 0) tip.add(tr("tip.on_body", "B" + (machine.body() + 1)));
        if (machine.foreign()) tip.add(tr("foreign.hint"));
        hit(x, y, nameW, rowH - 2, null, null, tip);

        int inputW = inputButtonWidth();
        String mode = tr(machine.latched() ? "machine.latched" : "machine.sprung");
        int modeW = Math.max(host.width(tr("machine.latched")), host.width(tr("machine.sprung"))) + 12;
        int flipW = host.width(tr("flip")) + 12;
        int rpmW = host.width(tr("rpm", 256));
        int stepperW = 16 + rpmW + 4 + 12;
        int appliedW = host.width(tr("rpm", "-256"));
        String keyText;
        if (input.control() == null) {
            keyText = tr("input.off_note");
        } else {
            keyText = keymap.bound(input.control()) ? capsText(keymap, input.control()) : tr("legend_no_key");
        }
        // The key column takes the key text width, at least 20 and at most 60.
        int keyW = Math.max(host.width(keyText), 20);
        int[] cols = columns(x + nameW, rr,
                new int[]{inputW, Math.min(keyW, 60), stepperW, modeW, flipW, -1, appliedW}, 6);
        long id = machine.pos();
        button(cols[0], y, inputW, tr("input." + input.key()), false,
                () -> openInputMenu(cols[0], y + BUTTON_H, id, machine.input(), true), null,
                List.of(tr("machine.input.hint")));
        boolean unbound = input.control() != null && !keymap.bound(input.control());
        String shown = fit(keyText, cols[2] - 6 - cols[1]);
        canvas.text(shown, cols[1], y + 3, unbound ? WARN : input.control() == null ? DIM : LABEL);
        if (!shown.equals(keyText)) {
            hit(cols[1], y, cols[2] - 6 - cols[1], rowH - 2, null, null, List.of(keyText));
        }
        // The speed moves by 8 rpm through order 23 with the machine id.
        stepper(cols[2], y, tr("rpm", machine.rpm()), rpmW, () -> send(Vcc4ActionPacket.SET_MACHINE_RPM, machine.rpm() - 8, 0, id),
                () -> send(Vcc4ActionPacket.SET_MACHINE_RPM, machine.rpm() + 8, 0, id), tr("machine.rpm.hint"));
        button(cols[3], y, modeW, mode, false, () -> send(Vcc4ActionPacket.TOGGLE_MACHINE_LATCHED, 0, 0, id), null, List.of(tr("machine.mode.hint")));
        button(cols[4], y, flipW, tr("flip"), machine.inverted(), () -> send(Vcc4ActionPacket.TOGGLE_MACHINE_INVERT, 0, 0, id), null,
                List.of(tr("machine.flip.hint")));
        // The driven-block names take the flexible column, cut and given a tooltip when too wide.
        int namesW = cols[6] - 6 - cols[5];
        String shownNames = fit(names, namesW);
        canvas.text(shownNames, cols[5], y + 3, DIM);
        if (!shownNames.equals(names)) {
            hit(cols[5], y, namesW, rowH - 2, null, null, List.of(names));
        }
        String applied = tr("rpm", String.format(Locale.ROOT, "%+d", machine.applied()));
        // The applied speed is drawn lit while the machine's output is non-zero.
        canvas.text(applied, cols[6], y + 3, machine.output() != 0f ? JET_ON : DIM);
    }

    /** The names of the blocks a machine drives. */
    String machineNames(Vcc4Snapshot.Machine machine) {
        List<String> names = new ArrayList<>();
        // Each driven block's name comes from the host; a machine with none reads as unknown.
        for (String block : machine.drives()) names.add(host.name(block));
        return names.isEmpty() ? tr("machine.unknown") : String.join(", ", names);
    }

    private void openInputMenu(int x, int y, long id, int current, boolean machine) {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // The same input menu serves both part kinds; machines send order 22 and swivels order 10.
        int opcode = machine ? Vcc4ActionPacket.SET_MACHINE_INPUT : Vcc4ActionPacket.SET_SWIVEL_INPUT;
        for (PartInput input : PartInput.values()) {
            labels.add(tr("input." + input.key()));
            final int ordinal = input.ordinal();
            actions.add(() -> send(opcode, ordinal, 0, id));
        }
        openPopup(x, y, labels, actions, current);
    }

    // ------------------------------------------------------------------------------------------
    // Lights: each link by its frequency, with what lights it and the key for that
    // ------------------------------------------------------------------------------------------

    private void lightsPage() {
        int x0 = left + PAD;
        int x1 = left + w - PAD;
        int y = top + CONTENT_Y;
        int bottom = top + h - PAD;

        // With no links there is no list, only a note.
        if (snap.links().isEmpty()) {
            for (String line : wrap(tr(snap.onCraft() ? "no_lights" : "not_on_craft"), x1 - x0)) {
                canvas.text(line, x0, y, DIM); y += LINE;
            }
            return;
        }

        List<String> intro = wrap(tr("lights.hint"), x1 - x0);
        for (String line : intro.subList(0, Math.min(2, intro.size()))) {
            canvas.text(line, x0, y, DIM); y += LINE;
        }
        y += 3;
        // The greeting option appears only when at least one link has a lamp above 0.
        if (snap.links().stream().anyMatch(candidate -> candidate.lamp() > 0)) {
            checkbox(x0, y, snap.greeting(), fit(tr("lights.greeting"), x1 - x0 - 14),
                    () -> option(Vcc4ActionPacket.OPTION_GREETING, snap.greeting() ? 0 : 1), List.of(tr("lights.greeting.hint")));
            y += 14;
        }

        Keymap keymap = Keymap.fromInts(snap.keymap());
        // The light column leaves 12 pixels after the name for the 8-pixel lamp square and its
        // 4-pixel gap.
        int nameW = Math.max(host.width(tr("col.light")), host.width("L" + snap.links().size()) + 12);
        int widestSource = 0;
        for (LinkSource source : LinkSource.values()) {
            widestSource = Math.max(widestSource, host.width(tr("source." + source.key())) + 12);
        }
        final int sourceW = widestSource;
        int toggleW = host.width(tr("toggle")) + 12;
        int widestKey = host.width(tr("col.key"));
        for (Vcc4Snapshot.Link link : snap.links()) {
            LinkSource source = LinkSource.byOrdinal(link.source());
            String keys = sourceKeys(source, keymap);
            // A keyed source without a key is measured by the no-key text it will show.
            widestKey = Math.max(widestKey, host.width(source.keyed() && keys.isEmpty() ? tr("legend_no_key") : keys));
        }
        final int keyW = Math.min(widestKey, 70);
        // The frequency column is flexible.
        int[] cols = columns(x0, x1 - PAD, new int[]{nameW, -1, sourceW, toggleW, keyW}, 8);
        canvas.text(tr("col.light"), cols[0], y, DIM);
        canvas.text(fit(tr("col.frequency"), cols[2] - 8 - cols[1]), cols[1], y, DIM);
        canvas.text(fit(tr("col.lit_by"), sourceW), cols[2], y, DIM);
        canvas.text(fit(tr("col.key"), keyW), cols[4], y, DIM);
        y += LINE + 2;

        list(x0, y, x1, bottom, snap.links().size(), Page.LIGHTS, (i, rx, ry, rr) -> {
            Vcc4Snapshot.Link link = snap.links().get(i);
            LinkSource source = LinkSource.byOrdinal(link.source());
            boolean focused = focus.contains(new PartIndex.Ref(PartIndex.Kind.LINK, i));
            canvas.text("L" + (i + 1), rx, ry + 3, focused ? INK : LABEL);
            // The square shows the link's lit colour while its strength is above 0.
            well(rx + host.width("L" + snap.links().size()) + 4, ry + 2, 8, 8,
                    link.strength() > 0 ? litColour(link) : RECESSED);
            String frequency = frequency(link);
            canvas.text(fit(frequency, cols[2] - 8 - cols[1]), cols[1], ry + 3, LABEL);
            List<String> tip = new ArrayList<>();
            if (link.lamp() > 0) {
                tip.add(tr("tip.lamp", "L" + (i + 1), frequency));
                if (link.proposed()) tip.add(tr("tip.lamp_proposed"));
            } else {
                tip.add(tr("tip.link", "L" + (i + 1), frequency));
            }
            if (link.body() > 0) tip.add(tr("tip.on_body", "B" + (link.body() + 1)));
            if (link.coupler()) tip.add(tr("tip.coupler"));
            // One tooltip zone covers the name and frequency cells.
            hit(rx, ry, cols[2] - 8 - rx, rowH - 2, null, null, tip);

            long id = link.pos();
            button(cols[2], ry, sourceW, fit(tr("source." + source.key()), sourceW - 6), false,
                    () -> openSourceMenu(cols[2], ry + BUTTON_H, id, link.source()), null,
                    List.of(tr("source." + source.key() + ".hint"), tr("source.menu_hint")));
            // The toggle button is offered only for keyed sources; it sends order 27 with the link
            // id.
            if (source.keyed()) {
                button(cols[3], ry, toggleW, tr("toggle"), link.toggle(), () -> send(Vcc4ActionPacket.TOGGLE_LINK_TOGGLE, 0, 0, id), null,
                        List.of(tr("toggle.hint")));
            }
            String keys = sourceKeys(source, keymap);
            boolean noKey = source.keyed() && keys.isEmpty();
            // A keyed source with no key warns, except HEADLIGHT, which stays dimmed.
            boolean warn = noKey && source != LinkSource.HEADLIGHT;
            canvas.text(fit(noKey ? tr("legend_no_key") : keys, keyW), cols[4], ry + 3, warn ? WARN : DIM);
        });
    }

    /** A link's frequency as the names of its one or two items. */
    private String frequency(Vcc4Snapshot.Link link) {
        // Item names come from the host; an empty name counts as no item.
        String first = host.name(link.first());
        String second = host.name(link.second());
        if (first.isEmpty() && second.isEmpty()) return tr("frequency.none");
        if (first.isEmpty()) return second;
        if (second.isEmpty()) return first;
        return tr("frequency.pair", first, second);
    }

    /** The key that lights a source, or "" when none does. */
    private String sourceKeys(LinkSource source, Keymap keymap) {
        // Brake sources read the brake plus key, REVERSE the throttle minus key, LEFT and RIGHT
        // the steer minus and plus keys; OFF and DRIVING have no key, and other sources use their
        // own control and sign.
        int code = switch (source) {
            case OFF, DRIVING -> 0;
            case BRAKE, TAIL_BRAKE -> keymap.plus(Control.BRAKE);
            case REVERSE -> keymap.minus(Control.THROTTLE);
            case BOOST -> keymap.plus(Control.BOOST);
            case LEFT -> keymap.minus(Control.STEER);
            case RIGHT -> keymap.plus(Control.STEER);
            default -> source.sign() > 0 ? keymap.plus(source.control()) : keymap.minus(source.control());
        };
        return code == 0 ? "" : capLabel(code);
    }

    /**
     * One entry per LinkSource, each sending order 26 with the source ordinal and link id.
     */
    private void openSourceMenu(int x, int y, long id, int current) {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        for (LinkSource source : LinkSource.values()) {
            labels.add(tr("source." + source.key()));
            final int ordinal = source.ordinal();
            actions.add(() -> send(Vcc4ActionPacket.SET_LINK_SOURCE, ordinal, 0, id));
        }
        openPopup(x, y, labels, actions, current);
    }

    // ------------------------------------------------------------------------------------------
    // Trailers: every other body, its mode and its link, then the couplers
    // ------------------------------------------------------------------------------------------

    private void trailersPage() {
        int x0 = left + PAD;
        int x1 = left + w - PAD;
        int y = top + CONTENT_Y;
        int bottom = top + h - PAD;

        // With no bodies, a note replaces the list; couplers then are not listed either.
        if (snap.bodies().isEmpty()) {
            for (String line : wrap(tr(snap.onCraft() ? "trailers.none" : "not_on_craft"), x1 - x0)) {
                canvas.text(line, x0, y, DIM); y += LINE;
            }
            return;
        }

        List<String> intro = wrap(tr("trailers.intro"), x1 - x0);
        for (String line : intro.subList(0, Math.min(2, intro.size()))) {
            canvas.text(line, x0, y, DIM); y += LINE;
        }
        y += 3;

        // Two rows per body: its kind and mode buttons, then its link and live state.
        List<PartRow> rows = new ArrayList<>();
        for (int i = 0; i < snap.bodies().size(); i++) {
            rows.add(new PartRow('t', i, ""));
            rows.add(new PartRow('u', i, ""));
        }
        // Coupler links come after all body rows.
        for (int i = 0; i < snap.links().size(); i++) {
            if (snap.links().get(i).coupler()) rows.add(new PartRow('c', i, ""));
        }

        // Sized for "B" and the larger of 9 and the body count plus one, plus 6 pixels.
        int nameW = host.width("B" + Math.max(9, snap.bodies().size() + 1)) + 6;
        int widestMode = 0;
        for (TrailerMode mode : TrailerMode.values()) {
            widestMode = Math.max(widestMode, host.width(tr("trailermode." + mode.key())) + 12);
        }
        final int pickW = widestMode;

        list(x0, y, x1, bottom, rows.size(), Page.TRAILERS, (i, rx, ry, rr) -> {
            PartRow row = rows.get(i);
            switch (row.kind()) {
                case 't' -> trailerRow(rx, ry, rr, nameW, pickW, row.index());
                case 'u' -> trailerDetailRow(rx, ry, rr, nameW, row.index());
                default -> couplerRow(rx, ry, rr, nameW, row.index());
            }
        });
    }

    /** A body's name and kind, with its mode buttons where the seat can command it. */
    private void trailerRow(int x, int y, int rr, int nameW, int pickW, int index) {
        Vcc4Snapshot.Body body = snap.bodies().get(index);
        String name = "B" + (body.index() + 1);
        // Body flags 1, 2, 16 and 32 turn the name WARN; liveText gives the words for them.
        boolean bad = body.has(Vcc4Snapshot.FLAG_SWAYING) || body.has(Vcc4Snapshot.FLAG_SNAPPING) || body.has(Vcc4Snapshot.FLAG_OVERRUN) || body.has(Vcc4Snapshot.FLAG_LOST);
        canvas.text(name, x, y + 3, bad ? WARN : body.takesMode() ? INK : LABEL);

        String kind = trailerWhat(body);
        // A body that takes a mode leaves room at the right for three mode buttons and their two
        // 2-pixel gaps.
        int textRight = body.takesMode() ? rr - 3 * pickW - 4 : rr;
        String text = fit(kind, textRight - 6 - (x + nameW));
        canvas.text(text, x + nameW, y + 3, body.roleOf().neverTouched() ? DIM : LABEL);
        List<String> tip = new ArrayList<>();
        tip.add(kind);
        tip.add(tr("trailers.role." + body.roleOf().key() + ".hint"));
        hit(x, y, textRight - x - 6, rowH - 2, null, null, tip);

        // Bodies that take no mode get no buttons.
        if (!body.takesMode()) return;

        int bx = textRight;
        for (TrailerMode mode : TrailerMode.values()) {
            int ordinal = mode.ordinal();
            int bodyIndex = body.index();
            long bodyId = body.idLow();
            // Order 28 carries the body index, the mode ordinal and the body's idLow.
            button(bx, y, pickW, tr("trailermode." + mode.key()), body.mode() == mode.ordinal(),
                    () -> send(Vcc4ActionPacket.SET_TRAILER_MODE, bodyIndex, ordinal, bodyId), null,
                    List.of(tr("trailermode." + mode.key()) + ": " + tr("trailermode." + mode.key() + ".hint")));
            bx += pickW + 2;
        }
    }

    /** A body's link reading on the left and its live state on the right. */
    private void trailerDetailRow(int x, int y, int rr, int nameW, int index) {
        Vcc4Snapshot.Body body = snap.bodies().get(index);
        int textX = x + nameW;
        String link = linkText(body);
        String live = liveText(body);
        // The live reading takes at most half the space after the name; the link text gets the
        // rest less an 8-pixel gap.
        int liveW = live.isEmpty() ? 0 : Math.min(host.width(live), (rr - textX) / 2);
        String text = fit(link, rr - textX - liveW - (liveW > 0 ? 8 : 0));
        canvas.text(text, textX, y + 2, DIM);
        if (!text.equals(link)) {
            hit(textX, y, host.width(text), rowH - 2, null, null, List.of(link));
        }
        if (liveW > 0) {
            String shown = fit(live, liveW);
            boolean alert = body.has(Vcc4Snapshot.FLAG_SWAYING) || body.has(Vcc4Snapshot.FLAG_SNAPPING) || body.has(Vcc4Snapshot.FLAG_OVERRUN) || body.has(Vcc4Snapshot.FLAG_LOST);
            // A faulted body shows WARN, a known share GOOD, otherwise DIM.
            canvas.text(shown, rr - host.width(shown), y + 2, alert ? WARN
                    : body.share() >= 0f ? GOOD : DIM);
            if (!shown.equals(live)) {
                hit(rr - host.width(shown), y, host.width(shown), rowH - 2, null, null, List.of(live));
            }
        }
    }

    /** A coupler link and the key that works it; clicking goes to the lights page. */
    private void couplerRow(int x, int y, int rr, int nameW, int index) {
        Vcc4Snapshot.Link link = snap.links().get(index);
        LinkSource source = LinkSource.byOrdinal(link.source());
        String key = sourceKeys(source, Keymap.fromInts(snap.keymap()));
        String label;
        // Three wordings: the coupler is off, its source has no key (naming the source control, or
        // AUX_A when the source has none), or the key that works it.
        if (source == LinkSource.OFF)
            label = tr("trailers.coupler_off", "L" + (index + 1));
        else if (key.isEmpty())
            label = tr("trailers.coupler_no_key", "L" + (index + 1),
                    controlName(source.control() == null ? Control.AUX_A : source.control()));
        else
            label = tr("trailers.coupler", "L" + (index + 1), key);
        // The label is drawn in GOOD while the link is powered, and clicking the row opens the
        // lights page.
        canvas.text(fit(label, rr - x), x, y + 3, link.strength() > 0 ? GOOD : LABEL);
        hit(x, y, rr - x, rowH - 2, () -> setPage(Page.LIGHTS), null,
                List.of(label, tr("trailers.coupler.hint")));
    }

    String trailerWhat(Vcc4Snapshot.Body body) {
        // Maps every body role to its wording; part and trailer words also show whether the body
        // is held or has flag 4.
        return switch (body.roleOf()) {
            case SEPARATE -> tr("trailers.separate");
            case LOAD -> tr("trailers.load");
            case PART -> tr(body.locked() ? "trailers.part_held" : "trailers.part");
            case TRAILER -> tr(body.has(Vcc4Snapshot.FLAG_POWERED) ? "trailers.trailer_driven" : "trailers.trailer", body.wheels());
            case TOWED -> tr("trailers.towed", body.wheels());
        };
    }

    /** The link between a body and the craft, with its live reading where there is one. */
    String linkText(Vcc4Snapshot.Body body) {
        LinkKind kind = LinkKind.byOrdinal(body.link());
        String name = tr("link." + kind.key());
        // Flags 32 and 8 override any reading; a reading that is not finite means there is no live
        // value, and only the link name is shown.
        if (body.has(Vcc4Snapshot.FLAG_LOST)) return tr("link.gone", name);
        if (body.has(Vcc4Snapshot.FLAG_DOCKING)) return tr("link.settling", name);
        float reading = body.reading();
        boolean live = Float.isFinite(reading);
        return switch (kind.reading()) {
            // A gap reading past ±0.15 is slack or stretched; for example -0.4 reads as slack by
            // 0.4, and values within ±0.15 read as taut.
            case GAP -> !live ? name
                    : reading < -0.15f ? tr("link.gap_slack", name, String.format(Locale.ROOT, "%.1f", -reading))
                    : reading > 0.15f ? tr("link.gap_stretched", name, String.format(Locale.ROOT, "%.1f", reading))
                    : tr("link.gap_taut", name);
            // A stretch reading shows the signed stretch and the rounded force, pulling when force
            // is at least 0 and pushing when below.
            case STRETCH -> !live ? name
                    : tr("link.stretch_reading", name, String.format(Locale.ROOT, "%+.1f", reading),
                    Math.round(Math.abs(body.force())),
                    tr(body.force() >= 0 ? "link.pulling" : "link.pushing"));
            // An angle under 0.5 degrees reads as centred; otherwise its sign picks right or left.
            case ANGLE -> !live ? name
                    : tr("link.angle_reading", name, Math.round(Math.abs(reading)),
                    Math.abs(reading) < 0.5f ? tr("side.centre") : reading > 0 ? tr("side.right") : tr("side.left"));
            case NONE -> tr("link.rigid", name);
        };
    }

    /** What a commandable body is doing now: a fault, or its share, brake, drive and steer. */
    String liveText(Vcc4Snapshot.Body body) {
        // Bodies that take no mode show nothing; otherwise fault flags 1, 2, 16 and 32 come first,
        // in that order.
        if (!body.takesMode()) return "";
        if (body.has(Vcc4Snapshot.FLAG_SWAYING)) return tr("trailers.swaying");
        if (body.has(Vcc4Snapshot.FLAG_SNAPPING)) return tr("trailers.snapping");
        if (body.has(Vcc4Snapshot.FLAG_OVERRUN)) return tr("trailers.overrun");
        if (body.has(Vcc4Snapshot.FLAG_LOST)) return tr("trailers.lost");
        // With an empty seat only the OFF mode is reported.
        if (snap.driver().isEmpty()) {
            return TrailerMode.byOrdinal(body.mode()) == TrailerMode.OFF ? tr("trailers.live_off") : "";
        }
        TrailerMode mode = TrailerMode.byOrdinal(body.mode());
        if (mode == TrailerMode.OFF) return tr("trailers.live_off");
        List<String> parts = new ArrayList<>();
        // In ASSIST mode a body without flag 4 brakes only; otherwise a share of 0.95 or more
        // carries itself and a share from 0 shows as a percent, such as 0.62 as 62. A negative
        // share adds nothing.
        if (mode == TrailerMode.ASSIST) {
            if (!body.has(Vcc4Snapshot.FLAG_POWERED)) parts.add(tr("trailers.brakes_only"));
            else if (body.share() >= 0.95f) parts.add(tr("trailers.carries_itself"));
            else if (body.share() >= 0f) parts.add(tr("trailers.carries", Math.round(body.share() * 100)));
        }
        // Braking is shown instead of drive; drive appears only when its magnitude reaches 1 rpm.
        if (body.brake() > 0) parts.add(tr("trailers.brake", body.brake()));
        else if (Math.abs(body.drive()) >= 1f) parts.add(tr("rpm", Math.round(body.drive())));
        if (mode == TrailerMode.ASSIST && Math.abs(body.steer()) >= 1f) {
            parts.add(tr("trailers.steer", String.format(Locale.ROOT, "%+.0f", body.steer())));
        }
        return String.join("  ", parts);
    }

    // ------------------------------------------------------------------------------------------
    // Parts: governors, bodies, wheels and problems, with the rescan buttons at the foot
    // ------------------------------------------------------------------------------------------

    private void partsPage() {
        int x0 = left + PAD;
        int x1 = left + w - PAD;
        int y = top + CONTENT_Y;
        int bottom = top + h - PAD;

        List<Group> groups = new ArrayList<>();
        // Each pair is a translation key and the order number its button sends; the buttons flow
        // along the bottom edge.
        for (Object[] job : new Object[][]{
                {"rescan", Vcc4ActionPacket.RESCAN}, {"relearn", Vcc4ActionPacket.RELEARN},
                {"turn_nose", Vcc4ActionPacket.TURN_NOSE}, {"flip_nose", Vcc4ActionPacket.FLIP_NOSE},
                {"reset_auto", Vcc4ActionPacket.RESET_AUTO}}) {
            String key = (String) job[0];
            int opcode = (Integer) job[1];
            groups.add(buttonGroup(tr(key), () -> send(opcode, 0, 0, 0L), tr(key + ".hint")));
        }
        int tableBottom = flow(groups, x0, x1, bottom);

        List<PartRow> rows = new ArrayList<>();
        if (!snap.governors().isEmpty()) {
            rows.add(new PartRow('h', 0, tr("section.governors", snap.governors().size())));
            for (int i = 0; i < snap.governors().size(); i++) rows.add(new PartRow('g', i, ""));
        }
        if (!snap.bodies().isEmpty()) {
            rows.add(new PartRow('h', 1, tr("section.bodies", snap.bodies().size())));
            for (int i = 0; i < snap.bodies().size(); i++) rows.add(new PartRow('b', i, ""));
        }
        if (!snap.wheels().isEmpty()) {
            rows.add(new PartRow('h', 2, tr("section.wheels", snap.wheels().size())));
            for (int i = 0; i < snap.wheels().size(); i++) rows.add(new PartRow('w', i, ""));
        }
        if (!snap.problems().isEmpty()) {
            rows.add(new PartRow('h', 3, tr("section.problems", snap.problems().size())));
            for (String problem : snap.problems()) {
                // Each problem is wrapped into its own 'p' rows, 12 pixels narrower than the
                // content.
                for (String line : wrap("! " + problem, x1 - x0 - 12)) rows.add(new PartRow('p', 0, line));
            }
        }

        // With nothing in any section, a note replaces the list.
        if (rows.isEmpty()) {
            for (String line : wrap(tr(snap.onCraft() ? "nothing_found" : "not_on_craft"), x1 - x0)) {
                canvas.text(line, x0, y, DIM); y += LINE;
            }
            return;
        }

        // Name column sized for "G" and the larger of 9 and the governor count.
        int govW = host.width("G" + Math.max(9, snap.governors().size())) + 6;

        // The list ends 6 pixels above the rescan buttons.
        list(x0, y, x1, tableBottom - 6, rows.size(), Page.PARTS, (i, rx, ry, rr) -> {
            PartRow row = rows.get(i);
            switch (row.kind()) {
                case 'g' -> governorRow(rx, ry, rr, govW, row.index());
                case 'b' -> bodyRow(rx, ry, rr, govW, row.index());
                case 'w' -> wheelRow(rx, ry, rr, govW, row.index());
                case 'h' -> heading(row.text(), rx, ry, rr);
                // Problem lines, the only other kind, are drawn in WARN.
                default -> canvas.text(row.text(), rx, ry + 3, WARN);
            }
        });
    }

    private void governorRow(int x, int y, int rr, int govW, int index) {
        Vcc4Snapshot.Governor gov = snap.governors().get(index);
        String name = "G" + (index + 1);
        canvas.text(name, x, y + 3, gov.foreign() ? WARN : LABEL);

        List<String> counts = new ArrayList<>();
        if (gov.wheels() > 0) counts.add(tr("n_wheels", gov.wheels()));
        if (gov.jets() > 0) counts.add(tr("n_jets", gov.jets()));
        String flip = tr("flip");
        String excl = tr(gov.excluded() ? "excluded" : "exclude");
        // The buttons close the row; the middle columns share what is left.
        int flipW = host.width(flip) + 12, exclW = Math.max(host.width(tr("exclude")), host.width(tr("excluded"))) + 12;
        // The flip and exclude buttons close the row 3 pixels apart; the text columns end 6 pixels
        // before them.
        int flipX = rr - exclW - flipW - 3, exclX = flipX + flipW + 3;
        int ratioW = Math.max(host.width(tr("ratio", "-10.00")), host.width(tr("ratio_unknown")));
        // The counts column is flexible; the rpm and ratio columns are sized for their widest
        // expected values.
        int[] cols = columns(x + govW, flipX - 6, new int[]{-1, host.width(tr("rpm", -256)), ratioW}, 8);
        canvas.text(fit(String.join(", ", counts), cols[1] - 8 - cols[0]), cols[0], y + 3, LABEL);
        canvas.text(tr("rpm", gov.applied()), cols[1], y + 3, LABEL);
        // A ratio of exactly 0 reads as unknown; any other ratio shows two decimals.
        String ratio = gov.ratio() == 0f ? tr("ratio_unknown") : tr("ratio", String.format(Locale.ROOT, "%.2f", gov.ratio()));
        canvas.text(fit(ratio, flipX - 6 - cols[2]), cols[2], y + 3, DIM);

        final long id = gov.pos();
        // Orders 14 and 15 toggle flip and exclusion for the governor with this id.
        button(flipX, y, flipW, flip, gov.flipped(), () -> send(Vcc4ActionPacket.TOGGLE_GOVERNOR_FLIP, 0, 0, id), null,
                List.of(tr("flip.hint")));
        button(exclX, y, exclW, excl, gov.excluded(), () -> send(Vcc4ActionPacket.TOGGLE_GOVERNOR_EXCLUDE, 0, 0, id), null,
                List.of(tr("exclude.hint")));
        // A foreign governor gets a tooltip on its name cell.
        if (gov.foreign()) hit(x, y, govW, rowH - 2, null, null, List.of(tr("foreign.hint")));
    }

    /** A body's kind and link, its wheel count, and a warning when it is not placed. */
    private void bodyRow(int x, int y, int rr, int govW, int index) {
        Vcc4Snapshot.Body body = snap.bodies().get(index);
        String name = "B" + (body.index() + 1);
        boolean untouched = body.roleOf().neverTouched();
        canvas.text(name, x, y + 3, untouched ? DIM : LABEL);

        // The kind and the link reading share one flexible column.
        String what = trailerWhat(body) + ", " + linkText(body);
        String wheels = body.wheels() > 0 ? tr("n_wheels", body.wheels()) : tr("body.no_wheels");
        int wheelsW = host.width(tr("n_wheels", 16)) + 8;
        int[] cols = columns(x + govW, rr, new int[]{-1, wheelsW, host.width(tr("body.unplaced"))}, 8);
        canvas.text(fit(what, cols[1] - 8 - cols[0]), cols[0], y + 3, LABEL);
        canvas.text(wheels, cols[1], y + 3, DIM);
        // The unplaced warning has its own column and tooltip.
        if (!body.placed()) {
            canvas.text(tr("body.unplaced"), cols[2], y + 3, WARN);
            hit(cols[2], y, host.width(tr("body.unplaced")), rowH - 2, null, null, List.of(tr("body.unplaced.hint")));
        }
        List<String> tip = new ArrayList<>();
        tip.add(what);
        tip.add(tr("trailers.role." + body.roleOf().key() + ".hint"));
        if (body.takesMode()) {
            tip.add(tr("body.mode_hint", tr("trailermode." + TrailerMode.byOrdinal(body.mode()).key())));
        }
        // The zone opens the trailers page only for bodies that take a mode; others give only the
        // tooltip.
        hit(x, y, cols[1] - 8 - x, rowH - 2, body.takesMode() ? () -> setPage(Page.TRAILERS) : null, null, tip);
    }

    /** A wheel's place, role, governor, angle and speed. */
    private void wheelRow(int x, int y, int rr, int govW, int index) {
        Vcc4Snapshot.Wheel wheel = snap.wheels().get(index);
        // A lateral offset within ±0.001 reads as centre.
        String side = wheel.lateral() < -0.001 ? tr("side.left")
                : wheel.lateral() > 0.001 ? tr("side.right") : tr("side.centre");
        // Main-body wheels are named by axle, "A" and the one-based number; others by body, "B"
        // and its one-based number.
        String where = (wheel.body() == 0 ? "A" + (wheel.axle() + 1) : "B" + (wheel.body() + 1))
                + " " + side;
        boolean focused = focus.contains(new PartIndex.Ref(PartIndex.Kind.WHEEL, index));
        // Main-body wheels take their axle's role; others take their body's mode or status.
        String role = wheel.body() == 0 ? tr("role." + PartIndex.roleOf(snap, wheel.axle()).key())
                : bodyWheelRole(wheel.body());
        String gov = wheel.governor() >= 0 ? "G" + (wheel.governor() + 1) : tr("free_rolling");
        String angle = wheel.commanded() ? tr("deg", String.format(Locale.ROOT, "%+.0f", wheel.angle())) : "-";
        String speed = tr("rpm", Math.round(wheel.rpm()));
        // The role column is as wide as the widest word it can hold.
        int roleW = Math.max(host.width(tr("role.steer")), host.width(tr("role.straight")));
        for (TrailerMode mode : TrailerMode.values()) roleW = Math.max(roleW, host.width(tr("trailermode." + mode.key())));
        roleW = Math.max(roleW, host.width(tr("trailers.not_driven")));
        int[] cols = columns(x, rr, new int[]{Math.max(govW, host.width(where)),
                roleW + 4, host.width(tr("free_rolling")) + 4, host.width(tr("deg", "+30")), -1}, 10);
        canvas.text(where, cols[0], y + 3, focused ? INK : LABEL);
        canvas.text(role, cols[1], y + 3, LABEL);
        canvas.text(gov, cols[2], y + 3, wheel.governor() >= 0 ? LABEL : DIM);
        canvas.text(angle, cols[3], y + 3, DIM);
        canvas.text(fit(speed, rr - cols[4]), cols[4], y + 3, DIM);
    }

    /** The role word for a wheel on another body: the body's mode, "not driven", or straight. */
    String bodyWheelRole(int bodyIndex) {
        Vcc4Snapshot.Body body = PartIndex.bodyOf(snap, bodyIndex);
        // A body that takes a mode shows its mode; one whose role is never touched reads as not
        // driven; any other, or an unknown body, reads as straight.
        if (body != null && body.takesMode()) {
            return tr("trailermode." + TrailerMode.byOrdinal(body.mode()).key());
        }
        if (body != null && body.roleOf().neverTouched()) return tr("trailers.not_driven");
        return tr("role.straight");
    }

    // ------------------------------------------------------------------------------------------
    // Naming
    // ------------------------------------------------------------------------------------------

    String controlName(Control control) {
        return tr("control." + control.key());
    }

    /** A control's keys as short labels, "plus/minus" for an axis with both bound. */
    String capsText(Keymap keymap, Control control) {
        // For an axis with both keys the text is "plus/minus"; an axis with only a minus key shows
        // that key; otherwise the plus key, or the minus key's label when plus is 0, which reads
        // "-" if both are 0.
        String plus = capLabel(keymap.plus(control));
        if (control.isAxis() && keymap.minus(control) != 0) {
            if (keymap.plus(control) == 0) return capLabel(keymap.minus(control));
            return plus + "/" + capLabel(keymap.minus(control));
        }
        return keymap.plus(control) == 0 ? capLabel(keymap.minus(control)) : plus;
    }

    /** A key's short label; "-" for no key. */
    String capLabel(int code) {
        // Code 0 reads "-"; otherwise the host's key name is shortened by KeyText.
        return code == 0 ? "-" : KeyText.shortName(host.keyName(code));
    }

    /** A key's full name. */
    String keyLabel(int code) {
        String name = host.keyName(code);
        // An empty name from the host reads as unbound.
        return name.isEmpty() ? tr("key.unbound") : name;
    }

    private String movesShort(Control control) {
        Set<PartIndex.Ref> parts = PartIndex.partsOf(control, snap);
        if (parts.isEmpty()) return tr("moves.nothing");
        List<String> out = new ArrayList<>();
        int wheels = PartIndex.wheelCount(parts);
        // The wheel count leads, except for STEER.
        if (wheels > 0 && control != Control.STEER) out.add(tr("n_wheels", wheels));
        out.addAll(PartIndex.labels(parts, snap, control));
        return String.join(", ", out);
    }

    private String movesLong(Control control, Keymap keymap) {
        Set<PartIndex.Ref> parts = PartIndex.partsOf(control, snap);
        // With nothing to move, aux controls, LIFT, SLIDE and BEAM get their own wording.
        if (parts.isEmpty()) {
            if (control.isAux()) return tr("moves.nothing_aux", controlName(control));
            if (control == Control.LIFT) return tr("moves.nothing_lift");
            if (control == Control.SLIDE) return tr("moves.nothing_slide");
            if (control == Control.BEAM) return tr("moves.nothing_beam");
            return tr("moves.nothing");
        }

        List<String> out = new ArrayList<>();
        int wheels = PartIndex.wheelCount(parts);
        List<String> labels = PartIndex.labels(parts, snap, control);
        switch (control) {
            case THROTTLE -> {
                // For THROTTLE and BRAKE the wheel count leads as driven or braked wheels.
                if (wheels > 0) out.add(tr("moves.drives", wheels));
                out.addAll(labels);
            }
            case BRAKE -> {
                if (wheels > 0) out.add(tr("moves.brakes", wheels));
                for (String part : labels) {
                    // Brake labels starting with "J" are jets and are worded as stopped.
                    if (part.startsWith("J")) out.add(tr("moves.stops", part));
                    else out.add(part);
                }
            }
            case STEER -> {
                // With the SKID preset and wheels, steering is described as skid steering first.
                if (SteerPreset.byOrdinal(snap.preset()) == SteerPreset.SKID && wheels > 0) {
                    out.add(tr("moves.skid"));
                }
                out.addAll(labels);
            }
            default -> out.addAll(labels);
        }
        return String.join(", ", out);
    }

    private List<String> controlTip(Control control, Keymap keymap) {
        List<String> tip = new ArrayList<>();
        // Tooltip lines: the control's keys, its hint, what it moves, and the click hint.
        tip.add(controlName(control) + ": " + (keymap.bound(control) ? capsText(keymap, control) : tr("legend_no_key")));
        tip.add(tr("control." + control.key() + ".hint"));
        tip.add(movesLong(control, keymap));
        tip.add(tr("legend.click"));
        return tip;
    }

    private boolean hasJob(JetMixer.Job job) {
        for (Vcc4Snapshot.Jet jet : snap.jets()) {
            // Jets whose role is OFF do not count as doing a job.
            if (jet.job() == job.ordinal() && jet.role() != JetRole.OFF.ordinal()) return true;
        }
        return false;
    }

    private float controlValue(Control control) {
        // A control past the end of the values array reads as 0.
        return control.ordinal() < snap.controlValues().length ? snap.controlValues()[control.ordinal()] : 0f;
    }

    // ------------------------------------------------------------------------------------------
    // Input
    // ------------------------------------------------------------------------------------------

    /** Returns whether the click was consumed. A right click runs the hit's right action. */
    public boolean mouseClicked(double px, double py, int button) {
        // During a capture, a mouse button other than left and right is bound as the key.
        if (captureControl != null && button >= 2) {
            // The host turns the button into a key code; a code of 0 leaves the capture running
            // with a note.
            finishCapture(host.resolveMouse(button));
            return true;
        }

        // An open popup takes the click and closes.
        if (popup != null) {
            // Cleared before anything else, so a click that misses every row just closes the menu
            // and is still consumed.
            popup = null;
            for (int i = hits.size() - 1; i >= 0; i--) {
                Hit hit = hits.get(i);
                if (hit.popup() && hit.contains(px, py) && hit.left() != null) {
                    hit.left().run();
                    host.click();
                    break;
                }
            }
            return true;
        }

        // Any other click ends a capture; if it then hits nothing with an action, it still counts
        // as consumed when it cancelled one.
        boolean wasCapturing = captureControl != null;
        captureControl = null;
        captureNote = null;

        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            // Popup rows left from a frame drawn while a menu was open are ignored.
            if (hit.popup() || !hit.contains(px, py)) continue;
            // Zones without the matching action are passed over, so a click falls through to a
            // zone below that has one.
            Runnable action = button == MOUSE_RIGHT ? hit.right() : hit.left();
            if (action != null) {
                action.run();
                // The host plays its click after the action has run.
                host.click();
                return true;
            }
        }
        return wasCapturing;
    }

    public boolean mouseScrolled(double px, double py, double amount) {
        // Wheel turns do nothing with a menu open.
        if (amount == 0) return false;
        if (popup != null) return false;
        for (ScrollArea area : scrollAreas) {
            if (px >= area.x0() && px < area.x1() && py >= area.y0() && py < area.y1()) {
                // One row per turn whatever the amount; a positive amount moves the list up. The
                // offset may run past the end here, and list clamps it on the next render.
                scroll[area.page().ordinal()] += amount > 0 ? -1 : 1;
                return true;
            }
        }
        return false;
    }

    /** Returns whether the key was consumed. While capturing, escape cancels, backspace/delete
     *  clears the slot, and any other key is bound. */
    public boolean keyPressed(int key, int scancode) {
        if (captureControl != null) {
            if (key == KEY_ESCAPE) {
                captureControl = null;
                captureNote = null;
            } else if (key == KEY_BACKSPACE || key == KEY_DELETE) {
                // Backspace and Delete clear the slot with the same order as a right click on the
                // key cell.
                send(Vcc4ActionPacket.SET_KEY, captureControl.ordinal(), 0, captureSlot);
                captureControl = null;
                captureNote = null;
            } else {
                // Any other key is resolved and offered to finishCapture, which may refuse it and
                // keep the capture running.
                finishCapture(host.resolveKey(key, scancode));
            }
            // Every key is consumed during a capture, Escape included.
            return true;
        }

        // Escape closes an open menu; other keys pass on.
        if (popup != null && key == KEY_ESCAPE) {
            popup = null;
            return true;
        }

        // Outside a capture every resolved key is remembered as held for focus and the unused-key
        // hint, and false is returned so the screen still handles the key.
        int resolved = host.resolveKey(key, scancode);
        if (resolved != 0) {
            previewKeys.add(resolved);
            lastPreview = resolved;
        }
        return false;
    }

    public void keyReleased(int key, int scancode) {
        // Removing a code that was never added leaves the set unchanged.
        previewKeys.remove(host.resolveKey(key, scancode));
    }

    // ------------------------------------------------------------------------------------------
    // Actions
    // ------------------------------------------------------------------------------------------

    void pick(Control control, int slot) {
        captureControl = control;
        captureSlot = slot;
        captureNote = null;
        // Starting a capture closes any open menu.
        popup = null;
    }

    /** Binds a captured key, refusing unknown keys and keys that would leave the seat. */
    private void finishCapture(int code) {
        if (captureControl == null) return;
        // An unknown key (code 0) or one that leaves the seat keeps the capture running with a
        // note shown on the keys page.
        if (code == 0) { captureNote = tr("capture.unknown"); return; }
        if (host.keyLeavesSeat(code)) { captureNote = tr("capture.sneak"); return; }
        // Order 5 carries the control's ordinal, the new key code, and the slot in the id
        // argument.
        send(Vcc4ActionPacket.SET_KEY, captureControl.ordinal(), code, captureSlot);
        captureControl = null;
        captureNote = null;
    }

    private void send(int index, int a, int b, long id) {
        host.send(index, a, b, id);
    }

    private void option(int opt, int value) {
        // Every option travels as order 8 with the option index and its new value.
        send(Vcc4ActionPacket.SET_OPTION, opt, value, 0L);
    }

    // ------------------------------------------------------------------------------------------
    // The route page
    // ------------------------------------------------------------------------------------------

    private void routePage() {
        int x0 = left + PAD;
        int x1 = left + w - PAD;
        int y = top + CONTENT_Y;
        int bottom = top + h - PAD;
        RouteSnapshot route = snap.route();
        // Off the craft the route page shows only the note.
        if (!snap.onCraft()) {
            for (String line : wrap(tr("not_on_craft"), x1 - x0)) {
                canvas.text(line, x0, y, DIM); y += LINE;
            }
            return;
        }

        // While recording or armed, the record panel replaces the whole page.
        if (route.recording() || route.recordArmed()) {
            recordPanel(route, x0, y, x1, bottom);
            return;
        }

        // Options at the foot, the orders above them, the status in what is left.
        int optionsTop = flow(routeOptions(route), x0, x1, bottom);
        // Options are placed first so the orders can flow above them; the status area ends 6
        // pixels above the orders.
        int statusBottom = flow(routeOrders(route), x0, x1, optionsTop - 4) - 6;
        if (route.assigned()) routeStatus(route, x0, y, x1, statusBottom);
        else routeChoices(route, x0, y, x1, statusBottom);
    }

    private List<Group> routeOrders(RouteSnapshot route) {
        List<Group> groups = new ArrayList<>();
        if (route.assigned()) {
            RouteRunner.State state = RouteRunner.State.byOrdinal(route.state());
            // A driving route offers pause; otherwise start, worded as resume when paused or
            // manual.
            if (state.drives()) {
                groups.add(buttonGroup(tr("route.pause"), () -> routeOrder(ROUTE_PAUSE, 0), tr("route.pause.hint")));
            } else {
                boolean resume = state == RouteRunner.State.PAUSED || state == RouteRunner.State.MANUAL;
                groups.add(buttonGroup(tr(resume ? "route.resume" : "route.start"),
                        () -> routeOrder(ROUTE_START, 0), tr("route.start.hint")));
            }
            // Skipping a stop is offered only when the route has stops.
            if (route.stopS().length > 0) {
                groups.add(buttonGroup(tr("route.skip"), () -> routeOrder(ROUTE_SKIP_STOP, 0), tr("route.skip.hint")));
            }
            groups.add(buttonGroup(tr("route.unassign"), () -> routeOrder(ROUTE_UNASSIGN, 0), tr("route.unassign.hint")));
            groups.add(buttonGroup(tr("route.keep_trace"), () -> routeOrder(ROUTE_KEEP_TRACE, 0),
                    tr("route.keep_trace.hint")));
            if (route.hasSchedule()) {
                groups.add(buttonGroup(tr("route.remove_schedule"), () -> routeOrder(ROUTE_REMOVE_SCHEDULE, 0),
                        tr("route.remove_schedule.hint")));
            }
        }
        // Recording is offered whether or not a route is assigned.
        groups.add(buttonGroup(tr("route.record"), () -> routeOrder(ROUTE_ARM_RECORD, 0), tr("route.record.hint")));
        return groups;
    }

    private List<Group> routeOptions(RouteSnapshot route) {
        List<Group> options = new ArrayList<>();
        float override = route.cruiseOverride();
        float pathway = route.pathwayCruise();
        // An override of 0 or less reads as the pathway's own cruise.
        String cruise = override > 0 ? tr("speed_value", String.format(Locale.ROOT, "%.1f", override))
                : tr("route.cruise_pathway");
        String maximum = tr("speed_value", String.format(Locale.ROOT, "%.1f", ROUTE_CRUISE_MAX));
        String widest = host.width(maximum) >= host.width(tr("route.cruise_pathway")) ? maximum : tr("route.cruise_pathway");
        // Cruise travels in tenths of a block per second.
        options.add(stepperGroup(tr("route.cruise"), cruise, widest,
                () -> routeOption(ROUTE_OPT_CRUISE, Math.round(stepCruise(override, pathway, -1) * 10)),
                () -> routeOption(ROUTE_OPT_CRUISE, Math.round(stepCruise(override, pathway, 1) * 10)),
                tr("route.cruise.hint")));
        String comfort = tr("route.comfort", comfortName(route.comfort()));
        int comfortW = host.width(comfort) + 12;
        // The comfort button is built by hand because it opens a menu below itself rather than
        // running an order.
        options.add(new Group(comfortW, (x, y) -> button(x, y, comfortW, comfort, false,
                () -> comfortMenu(x, y + BUTTON_H, route.comfort()), null, List.of(tr("route.comfort.hint")))));
        options.add(checkGroup(tr("route.start_on_assign"), route.startOnAssign(),
                () -> routeOption(ROUTE_OPT_START_ON_ASSIGN, route.startOnAssign() ? 0 : 1),
                tr("route.start_on_assign.hint")));
        options.add(checkGroup(tr("route.horn"), route.horn(),
                () -> routeOption(ROUTE_OPT_HORN, route.horn() ? 0 : 1), tr("route.horn.hint")));
        return options;
    }

    /** The assigned route: name and state, notes, schedule, progress strip, next stop, waiting,
     *  laps and planned speed, as far as the space allows. */
    private void routeStatus(RouteSnapshot route, int x, int y, int right, int bottom) {
        RouteRunner.State state = RouteRunner.State.byOrdinal(route.state());
        boolean otherChoices = false;
        // The change button appears only when some choice other than the current pathway exists.
        for (RouteSnapshot.Choice choice : route.choices()) otherChoices |= !choice.id().equals(route.pathway());
        int changeW = otherChoices ? host.width(tr("route.change")) + 12 : 0;
        routeSwatch(x, y + 3, route.colour());
        String word = routeWord(route.state());
        int wordW = host.width(word);
        int textX = x + 13;
        // The name gets what is left after the swatch, the state word and the change button, but
        // never less than 24 pixels.
        int nameW = Math.max(24, right - textX - wordW - 10 - (changeW > 0 ? changeW + 6 : 0));
        String name = fit(route.pathwayName(), nameW);
        canvas.text(name, textX, y + 3, INK);
        if (!name.equals(route.pathwayName())) {
            hit(textX, y, host.width(name), BUTTON_H, null, null, List.of(route.pathwayName()));
        }
        canvas.text(word, textX + host.width(name) + 10, y + 3, routeColour(state));
        if (changeW > 0) {
            int changeX = right - changeW;
            int changeY = y;
            button(changeX, changeY, changeW, tr("route.change"), false,
                    () -> choicesMenu(changeX, changeY + BUTTON_H, route), null, List.of(tr("route.change.hint")));
        }
        y += 17;

        List<String> notes = new ArrayList<>();
        if (!route.reason().isEmpty()) notes.add(route.reason());
        String hint = routeHint(state);
        if (!hint.isEmpty()) notes.addAll(wrap(hint, right - x));
        // Up to three notes: the reason, drawn in WARN when the state's colour is WARN, then the
        // wrapped state hint.
        for (int i = 0; i < Math.min(3, notes.size()); i++) {
            // Each step returns as soon as the next line would pass bottom, so later lines are
            // dropped rather than squeezed.
            if (y + LINE > bottom) return;
            routeText(notes.get(i), x, y, right - x,
                    i == 0 && !route.reason().isEmpty() && routeColour(state) == WARN ? WARN : DIM);
            y += LINE;
        }
        if (route.hasSchedule() && !route.schedule().isEmpty()) {
            if (y + LINE > bottom) return;
            routeText(route.schedule(), x, y, right - x, LABEL);
            y += LINE;
        }
        y += 3;
        // The strip and its progress line need 14 pixels plus a line; a route of length 0 has no
        // strip.
        if (route.length() > 0 && y + 14 + LINE <= bottom) {
            routeStrip(route, x, y, right);
            y += 15;
            String progress = tr("route.progress", Math.round(route.progress()), Math.round(route.length()));
            String kind = tr(route.closed() ? "route.kind.loop" : "route.kind.one_way");
            routeText(progress, x, y, right - x - host.width(kind) - 8, DIM);
            canvas.text(kind, right - host.width(kind), y, DIM);
            y += 14;
        }
        if (y + LINE > bottom) return;

        String next;
        // While waiting, the stop waited at is named, or "?"; otherwise the next stop with its
        // arrival time when known, or a no-stops note for loops or one-way routes.
        if (state == RouteRunner.State.WAITING) {
            next = tr("route.waiting_at", route.nextStopName().isEmpty() ? "?" : route.nextStopName());
        } else if (route.nextStop() >= 0) {
            next = route.eta() >= 0
                    ? tr("route.next_eta", route.nextStopName(), routeSeconds(Math.round(route.eta())))
                    : tr("route.next", route.nextStopName());
        } else {
            next = tr(route.closed() ? "route.no_stops_loop" : "route.no_stops_one_way");
        }
        routeText(next, x, y, right - x, INK);
        y += LINE;

        // While waiting with a known fraction, a bar up to 120 pixels or a third of the width
        // fills with GOOD beside the wait text; otherwise the leave rules are shown if there are
        // any.
        if (state == RouteRunner.State.WAITING && route.waitFraction() >= 0) {
            if (y + LINE + 1 > bottom) return;
            int barW = Math.min(120, (right - x) / 3);
            well(x, y, barW, LINE - 1, RECESSED);
            int fill = Math.round((barW - 2) * clamp(route.waitFraction(), 0, 1));
            if (fill > 0) canvas.fill(x + 1, y + 1, x + 1 + fill, y + LINE - 2, GOOD);
            routeText(route.waitText(), x + barW + 6, y, right - (x + barW + 6), LABEL);
            y += LINE + 2;
        } else if (!route.rules().isEmpty()) {
            if (y + LINE > bottom) return;
            routeText(tr("route.leaves_when", route.rules()), x, y, right - x, DIM);
            y += LINE;
        }

        List<String> derived = new ArrayList<>();
        // Lap times need at least one lap and a last lap time above 0; planned speed shows only
        // while driving.
        if (route.laps() > 0 && route.lastLap() > 0) {
            derived.add(tr("route.laps", route.laps(), routeSeconds(Math.round(route.lastLap()))));
        }
        if (state.drives() && route.plannedSpeed() > 0) {
            derived.add(tr("route.planned", String.format(Locale.ROOT, "%.1f", route.plannedSpeed())));
        }
        if (!derived.isEmpty()) {
            if (y + LINE > bottom) return;
            routeText(String.join("   ", derived), x, y, right - x, DIM);
            y += LINE;
        }

        if (!route.learned() && y + LINE <= bottom) {
            routeText(tr("route.learning"), x, y, right - x, DIM);
        }
    }

    /** No route assigned: a note and the list of pathways to send the craft on. */
    private void routeChoices(RouteSnapshot route, int x, int y, int right, int bottom) {
        List<RouteSnapshot.Choice> choices = route.choices();
        // At most three lines of the note are shown.
        List<String> lines = wrap(tr(choices.isEmpty() ? "route.none_empty" : "route.none"), right - x);
        for (String line : lines.subList(0, Math.min(3, lines.size()))) {
            if (y + LINE > bottom) return;
            canvas.text(line, x, y, DIM);
            y += LINE;
        }
        // The pathway list needs room for a heading and two rows.
        if (choices.isEmpty() || y + 4 + 2 * rowH > bottom) return;
        y += 2;
        heading(tr("route.pathways"), x, y - 4, right);
        y += 10;
        int sendW = host.width(tr("route.send")) + 12;
        list(x, y, right, bottom, choices.size(), Page.ROUTE, (i, rx, ry, rr) -> {
            RouteSnapshot.Choice choice = choices.get(i);
            routeSwatch(rx, ry + 2, choice.colour());
            String nodes = tr("route.choice_nodes", choice.nodes());
            int nodesX = rr - sendW - 8 - host.width(nodes);
            String name = fit(choice.name(), Math.max(10, nodesX - 8 - (rx + 13)));
            canvas.text(name, rx + 13, ry + 3, INK);
            canvas.text(nodes, nodesX, ry + 3, DIM);
            UUID id = choice.id();
            // Sending assigns the chosen pathway by its id through ROUTE_ASSIGN.
            button(rr - sendW, ry, sendW, tr("route.send"), false,
                    () -> host.sendOrder(ROUTE_ASSIGN, snap.console(), id, 0), null,
                    List.of(tr("route.send.hint", choice.name())));
        });
    }

    private void recordPanel(RouteSnapshot route, int x, int y, int right, int bottom) {
        List<Group> actions = new ArrayList<>();
        if (route.recording()) {
            actions.add(buttonGroup(tr("route.stop_keep"), () -> routeOrder(ROUTE_STOP_RECORD, 0), tr("route.stop_keep.hint")));
            actions.add(buttonGroup(tr("route.stop_loop"), () -> routeOrder(ROUTE_STOP_RECORD, 1), tr("route.stop_loop.hint")));
        }
        actions.add(buttonGroup(tr("route.cancel"), () -> routeOrder(ROUTE_CANCEL_RECORD, 0), tr("route.cancel.hint")));
        // The action buttons flow at the bottom; the hint text stops 6 pixels above them.
        int note = flow(actions, x, right, bottom) - 6;

        // While recording, the status counts the points taken and is drawn in WARN.
        String status = route.recording() ? tr("route.recording", route.recordedPoints())
                : tr("route.record_armed");
        routeText(status, x, y, right - x, route.recording() ? WARN : INK);
        y += 13;
        for (String line : wrap(tr(route.recording() ? "route.recording.hint" : "route.record_armed.hint"), right - x)) {
            if (y + LINE > note) break;
            canvas.text(line, x, y, DIM); y += LINE;
        }
    }

    /** The route as a strip: the pathway's colour, a tick per stop, and a marker for the craft. */
    private void routeStrip(RouteSnapshot route, int x, int y, int right) {
        well(x, y, right - x, 12, RECESSED);
        int start = x + 4, end = right - 4;
        // Length is at least 1 so the divisions below never divide by zero.
        float length = Math.max(1, route.length());

        // The colour index is masked to its low four bits before it indexes DYE.
        canvas.fill(start, y + 5, end, y + 7, PathwayBoard.DYE[route.colour() & 0xF]);

        for (float stop : route.stopS()) {
            // Stops are placed by their share of the length; for a 300-wide strip (292 between the
            // ends) and length 200, a stop at 50 sits 73 pixels from the start.
            int at = start + Math.round((end - start) * clamp(stop / length, 0, 1));
            canvas.fill(at - 1, y + 2, at + 1, y + 10, INK);
        }
        // The craft marker is drawn after the stop ticks so it stays on top.
        int now = start + Math.round((end - start) * clamp(route.progress() / length, 0, 1));
        canvas.fill(now - 3, y + 1, now + 3, y + 11, OUTLINE);
        canvas.fill(now - 2, y + 2, now + 2, y + 10, HIGHLIGHT);
        hit(x, y, right - x, 12, null, null, List.of(tr("route.strip.hint")));
    }

    private void routeSwatch(int x, int y, int colour) {
        canvas.fill(x, y, x + 9, y + 9, OUTLINE);
        canvas.fill(x + 1, y + 1, x + 8, y + 8, PathwayBoard.DYE[colour & 0xF]);
    }

    /** A line of text cut to a width, with the full text as tooltip when it was cut. */
    private void routeText(String line, int x, int y, int width, int colour) {
        // Null, empty text or no width draws nothing.
        if (line == null || line.isEmpty() || width <= 0) return;
        String shown = fit(line, width);
        canvas.text(shown, x, y, colour);
        if (!shown.equals(line)) {
            hit(x, y - 1, host.width(shown), LINE, null, null, List.of(line));
        }
    }

    private void choicesMenu(int x, int y, RouteSnapshot route) {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        int current = -1;
        for (RouteSnapshot.Choice choice : route.choices()) {
            // The current pathway is found by id; with no match, current stays -1 and no row is
            // selected.
            if (choice.id().equals(route.pathway())) current = labels.size();
            // Menu labels are cut to 200 pixels.
            labels.add(fit(choice.name(), 200));
            final UUID id = choice.id();
            actions.add(() -> host.sendOrder(ROUTE_ASSIGN, snap.console(), id, 0));
        }
        openPopup(x, y, labels, actions, current);
    }

    private void comfortMenu(int x, int y, int current) {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        for (Comfort comfort : Comfort.values()) {
            labels.add(comfortName(comfort.ordinal()));
            final int ordinal = comfort.ordinal();
            actions.add(() -> routeOption(ROUTE_OPT_COMFORT, ordinal));
        }
        // A last entry sends ROUTE_COMFORT_PATHWAY for the pathway's own comfort; a current value
        // outside the comfort range selects that entry.
        labels.add(comfortName(-1));
        actions.add(() -> routeOption(ROUTE_OPT_COMFORT, ROUTE_COMFORT_PATHWAY));
        openPopup(x, y, labels, actions, current >= 0 && current < Comfort.values().length ? current
                : Comfort.values().length);
    }

    private String comfortName(int ordinal) {
        // Any ordinal outside Comfort.values() reads as the pathway's comfort.
        return ordinal < 0 || ordinal >= Comfort.values().length ? tr("route.comfort_pathway")
                : tr("route.comfort." + Comfort.byOrdinal(ordinal).key);
    }

    private String routeWord(int state) {
        return tr("route.state." + RouteRunner.State.byOrdinal(state).key);
    }

    private static int routeColour(RouteRunner.State state) {
        return switch (state) {
            // Trouble states read WARN, idle states DIM, and all others GOOD.
            case BLOCKED, STUCK, LOST, NO_BUDGET, HAZARD -> WARN;
            case PAUSED, MANUAL, FINISHED, RECORDING -> DIM;
            default -> GOOD;
        };
    }

    /** An explanation for the states that need one; "" for the rest. */
    private String routeHint(RouteRunner.State state) {
        return switch (state) {
            // Only these states have a hint; routeStatus shows it under any reason.
            case STUCK, LOST, NO_BUDGET, HAZARD, PAUSED, MANUAL, FINISHED, CALIBRATING ->
                    tr("route.hint." + state.key);
            default -> "";
        };
    }

    /** A duration in seconds, or minutes and seconds from one minute up. */
    private String routeSeconds(int seconds) {
        // For example 45 reads as 45 seconds, 120 as 2 minutes and 125 as 2 minutes 5 seconds.
        if (seconds < 60) return tr("route.time.s", seconds);
        int minute = seconds / 60, rest = seconds % 60;
        return rest == 0 ? tr("route.time.min", minute) : tr("route.time.min_s", minute, rest);
    }

    private void routeOrder(int opcode, int value) {
        // Every route order names this console and the current pathway.
        host.sendOrder(opcode, snap.console(), snap.route().pathway(), value);
    }

    /** Sends a route option, packed as option * 1000 + value. */
    private void routeOption(int option, int value) {
        // For example horn on sends 4 × 1000 + 1 = 4001, and a cruise of 12.5 sends 1 × 1000 + 125
        // = 1125.
        routeOrder(ROUTE_OPTION, option * 1000 + value);
    }

    /** The next cruise speed: half steps up to 4, whole steps above, rounded to halves; below 1
     *  means no override. */
    static float stepCruise(float cruise, float pathway, int steps) {
        // Steps from the override, or the pathway's cruise of at least 1 without one. Below 4, and
        // at exactly 4 going down, steps are 0.5; otherwise 1, then rounded to halves. For example
        // 3 up gives 3.5, 4 down 3.5, 4 up 5, 4.3 up 5.5, 1 down 0.5 which returns 0, and 39.5 up
        // is capped at 40.
        float basis = cruise > 0 ? cruise : Math.max(1, pathway);
        float next = Math.round((basis + steps * (basis < 4 || basis == 4 && steps < 0 ? 0.5f : 1f)) * 2f) / 2f;
        return next < 1f ? 0f : Math.min(ROUTE_CRUISE_MAX, next);
    }

    // ------------------------------------------------------------------------------------------
    // Scrolling lists
    // ------------------------------------------------------------------------------------------

    interface RowDrawer {
        /**
         * Draws row index at x, y; rr is the right edge left for the row, narrowed when a scroll
         * bar shows.
         */
        void row(int index, int x, int y, int rr);
    }

    /** Draws the visible rows of a list and, when they do not all fit, a scroll bar. */
    private void list(int x, int y, int rr, int bottom, int count, Page page, RowDrawer drawer) {
        // At least one row is visible; the offset is clamped and written back so a later scroll
        // starts from a valid value.
        int rowsVisible = Math.max(1, (bottom - y) / rowH);
        int max = Math.max(0, count - rowsVisible);
        int offset = clampInt(scroll[page.ordinal()], 0, max);
        scroll[page.ordinal()] = offset;

        // The bar and its 10-pixel margin appear only when rows do not all fit.
        boolean bar = count > rowsVisible;
        int textRight = bar ? rr - 10 : rr;
        for (int i = offset; i < Math.min(count, offset + rowsVisible); i++) {
            drawer.row(i, x, y + (i - offset) * rowH, textRight);
        }

        if (bar) {
            int barX = rr - 6;
            int trackH = rowsVisible * rowH - 2;
            well(barX, y, 6, trackH, RECESSED);
            // For 20 rows with 8 visible at 16 pixels: the track is 126, the thumb max(10, 126 × 8
            // / 20) = 50, and at offset 6 of 12 it sits 38 pixels down.
            int thumb = Math.max(10, trackH * rowsVisible / count);
            int thumbY = y + (trackH - thumb) * offset / Math.max(1, max);
            bevel(barX, thumbY, 6, thumb, false);
        }
        // Recorded even when every row fits, so wheel turns over it are still consumed.
        scrollAreas.add(new ScrollArea(x, y, rr, y + rowsVisible * rowH, page));
    }

    /** A control group with its width and how to draw it, for {@code flow}. */
    private record Group(int width, GroupDrawer drawer) {}

    interface GroupDrawer {
        void draw(int x, int y);
    }

    private Group stepperGroup(String label, String value, String widest, Runnable decrement,
            Runnable increment, String hint) {
        int labelW = host.width(label);
        int valueW = Math.max(host.width(value), host.width(widest));
        // Width is label, 4 gap, 12 minus button, 4 gap, value, 4 gap and 12 plus button, matching
        // where stepper draws them.
        return new Group(labelW + 4 + 12 + 4 + valueW + 4 + 12, (x, y) -> {
            canvas.text(label, x, y + 3, LABEL);
            stepper(x + labelW + 4, y, value, valueW, decrement, increment, hint);
        });
    }

    private Group checkGroup(String label, boolean checked, Runnable action, String hint) {
        // Width is the 9-pixel box with its 3-pixel gap, 12 in all, plus the label.
        return new Group(12 + host.width(label),
                (x, y) -> checkbox(x, y + 2, checked, label, action, List.of(hint)));
    }

    private Group buttonGroup(String label, Runnable action, String hint) {
        int w = host.width(label) + 12;
        return new Group(w, (x, y) -> button(x, y, w, label, false, action, null, List.of(hint)));
    }

    /**
     * Lays the groups out in lines ending at the bottom edge, wrapping when a line runs out of
     * width, and returns the top of the block.
     */
    private int flow(List<Group> groups, int left, int right, int bottom) {
        // Groups join a line with 12-pixel gaps until one would pass the width; for 200 pixels and
        // three 80-wide groups, the first two use 172 and the third starts a second line.
        final int gap = 12;
        List<List<Group>> lines = new ArrayList<>();
        List<Group> line = new ArrayList<>();
        int used = 0;
        for (Group group : groups) {
            int need = (line.isEmpty() ? 0 : gap) + group.width();
            if (!line.isEmpty() && used + need > right - left) {
                lines.add(line); line = new ArrayList<>(); used = 0; need = group.width();
            }
            line.add(group);
            used += need;
        }
        if (!line.isEmpty()) lines.add(line);

        int rowHeight = BUTTON_H + 3;
        // Lines are 17 pixels apart and the block is set so its last line ends at bottom; two
        // lines start at bottom - 31.
        int y = bottom - lines.size() * rowHeight + 3;
        int top = y;
        for (List<Group> row : lines) {
            int x = left;
            for (Group group : row) { group.drawer().draw(x, y); x += group.width() + gap; }
            y += rowHeight;
        }
        return top;
    }

    /**
     * The left edges of columns with the given widths and gap; the spare width is shared evenly
     * between the columns whose width is -1.
     */
    private static int[] columns(int left, int right, int[] widths, int gap) {
        // For widths 50, -1 and 60 between 0 and 300 with gap 10: fixed is 110, spare is 300 - 110
        // - 20 = 170, and the columns start at 0, 60 and 240. Spare is never negative, so fixed
        // columns that are too wide run past right; with several flexible columns any remainder of
        // the division is dropped.
        int fixed = 0, flexible = 0;
        for (int width : widths) {
            if (width < 0) flexible++;
            else fixed += width;
        }
        int spare = Math.max(0, right - left - fixed - gap * (widths.length - 1));

        int[] xs = new int[widths.length];
        int x = left;
        for (int i = 0; i < widths.length; i++) {
            xs[i] = x;
            x += (widths[i] < 0 ? flexible == 0 ? 0 : spare / flexible : widths[i]) + gap;
        }
        return xs;
    }


    // ------------------------------------------------------------------------------------------
    // Access for BoardView
    // ------------------------------------------------------------------------------------------

    ConsoleCanvas canvas() {
        // These accessors give BoardView the frame's canvas, host, focus and mouse, and let it add
        // hit zones of its own.
        return canvas;
    }

    ConsoleHost host() {
        return host;
    }

    Set<PartIndex.Ref> focus() {
        return focus;
    }

    int mouseX() {
        return mx;
    }

    int mouseY() {
        return my;
    }

    void hit(int x, int y, int w, int h, @Nullable Runnable left, @Nullable Runnable right, @Nullable List<String> tip) {
        // Zones added here are never popup zones, so they are ignored while a menu is open.
        hits.add(new Hit(x, y, w, h, left, right, tip, false));
    }

    // ------------------------------------------------------------------------------------------
    // Widgets
    // ------------------------------------------------------------------------------------------

    private void button(int x, int y, int w, String label, boolean active, @Nullable Runnable left,
                        @Nullable Runnable right, @Nullable List<String> tip) {
        // No hover while a menu is open, so buttons under it do not light up.
        boolean hover = popup == null && mx >= x && my >= y && mx < x + w && my < y + BUTTON_H;
        if (active) {
            // An active button is drawn sunken, its label one pixel right and down.
            well(x, y, w, BUTTON_H, SHADOW);
            canvas.text(label, x + (w - host.width(label)) / 2 + 1, y + 4, HIGHLIGHT);
        } else {
            bevel(x, y, w, BUTTON_H, hover);
            canvas.text(label, x + (w - host.width(label)) / 2, y + 3, LABEL);
        }
        hit(x, y, w, BUTTON_H, left, right, tip);
    }

    private void stepper(int x, int y, String value, int valueW, Runnable less, Runnable more, String hint) {
        button(x, y, 12, "-", false, less, null, List.of(hint));
        // The value is centred in its reserved width between the two buttons.
        canvas.text(value, x + 16 + (valueW - host.width(value)) / 2, y + 3, INK);
        button(x + 16 + valueW + 4, y, 12, "+", false, more, null, List.of(hint));
    }

    private void checkbox(int x, int y, boolean checked, String label, Runnable action, List<String> tip) {
        well(x, y, 9, 9, RECESSED);
        if (checked) {
            canvas.fill(x + 2, y + 2, x + 8, y + 8, INK);
            canvas.fill(x + 3, y + 3, x + 7, y + 7, HIGHLIGHT);
            canvas.fill(x + 4, y + 4, x + 6, y + 6, INK);
        }
        if (!label.isEmpty()) canvas.text(label, x + 12, y + 1, LABEL);
        // The click zone starts one pixel above the box and covers the label, so clicking the
        // label toggles too.
        hit(x, y - 1, 12 + (label.isEmpty() ? 0 : host.width(label)), LINE + 1, action, null, tip);
    }

    private void tab(int x, int y, int w, String label, boolean active, boolean attention) {
        // The active tab is light on top and left with SHADOW edges on bottom and right; inactive
        // tabs are drawn recessed.
        canvas.fill(x, y, x + w, y + TAB_H, active ? HIGHLIGHT : SHADOW);
        canvas.fill(x + 1, y + 1, x + w - 1, y + TAB_H - 1, active ? FACE : RECESSED);
        if (active) canvas.fill(x + 1, y + TAB_H - 1, x + w, y + TAB_H, SHADOW);
        if (active) canvas.fill(x + w - 1, y + 1, x + w, y + TAB_H, SHADOW);
        canvas.text(label, x + 6, y + 3, active ? LABEL : INK);
        if (attention) canvas.text("!", x + 6 + host.width(label) + 3, y + 3, WARN);
    }

    /** Opens a menu of labels; choosing one runs the matching action. */
    private void openPopup(int x, int y, List<String> labels, List<Runnable> actions, int current) {
        // The menu is as wide as its longest label plus 14.
        int width = 0;
        for (String label : labels) width = Math.max(width, host.width(label) + 14);
        popup = new Popup(x, y, width, labels, actions, current);
    }

    private void drawPopup() {
        // A local copy, so the rest of the method reads one popup even though the field may
        // change.
        Popup popup = this.popup;
        if (popup == null) return;
        canvas.layer();

        int height = popup.labels().size() * 12 + 4;
        // Pulled left so the menu ends inside the window's right padding.
        int x = Math.min(popup.x(), left + w - PAD - popup.w());
        int y = popup.y();
        // Open upwards when there is no room below.
        if (y + height > top + h - 2) y = Math.max(top + 2, popup.y() - BUTTON_H - height);

        bevel(x, y, popup.w(), height, false);
        for (int i = 0; i < popup.labels().size(); i++) {
            int entryY = y + 2 + i * 12;
            boolean hover = mx >= x && mx < x + popup.w() && my >= entryY && my < entryY + 12;
            if (i == popup.current()) canvas.fill(x + 2, entryY, x + popup.w() - 2, entryY + 12, RECESSED);
            else if (hover) canvas.fill(x + 2, entryY, x + popup.w() - 2, entryY + 12, FACE_HOT);
            canvas.text(popup.labels().get(i), x + 7, entryY + 2,
                    i == popup.current() ? HIGHLIGHT : LABEL);
            // Rows are added as popup zones, so with the menu open they alone take clicks and
            // tooltips.
            hits.add(new Hit(x + 2, entryY, popup.w() - 4, 12, popup.actions().get(i), null, null, true));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Frames
    // ------------------------------------------------------------------------------------------

    void bevel(int x, int y, int w, int h, boolean raised) {
        // Raised only changes the outer and face colours; the inner light top-left and dark
        // bottom-right edges stay the same.
        canvas.fill(x, y, x + w, y + h, raised ? HIGHLIGHT : OUTLINE);
        canvas.fill(x + 1, y + 1, x + w - 1, y + h - 1, raised ? FACE_HOT : FACE);
        canvas.fill(x + 1, y + 1, x + w - 1, y + 2, HIGHLIGHT);
        canvas.fill(x + 1, y + 1, x + 2, y + h - 1, HIGHLIGHT);
        canvas.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, SHADOW);
        canvas.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, SHADOW);
    }

    /**
     * Shadow on the top and left edges and highlight on the bottom and right, the reverse of
     * bevel, so the area looks sunken.
     */
    void well(int x, int y, int w, int h, int fill) {
        canvas.fill(x, y, x + w, y + h, SHADOW);
        canvas.fill(x + 1, y + 1, x + w, y + h, HIGHLIGHT);
        canvas.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
    }

    // ------------------------------------------------------------------------------------------
    // Text
    // ------------------------------------------------------------------------------------------

    String tr(String key, Object... args) {
        // Adds the console's prefix and hands the arguments to the host.
        return host.tr(L + key, args);
    }

    /** Cuts text to a width, ending it with "..." when cut. */
    String fit(String text, int maxWidth) {
        // Null reads as empty; text that already fits is returned unchanged, and when even "..."
        // does not fit the result is empty.
        if (text == null) return "";
        if (host.width(text) <= maxWidth) return text;
        String ellipsis = "...";
        int ellipsisW = host.width(ellipsis);
        if (maxWidth <= ellipsisW) return "";
        int cut = text.length();
        while (cut > 0 && host.width(text.substring(0, cut)) + ellipsisW > maxWidth) cut--;
        return text.substring(0, cut).stripTrailing() + ellipsis;
    }

    List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;
        StringBuilder line = new StringBuilder();
        // Words are split on single spaces and added while the line fits; a word wider than the
        // whole width is cut by fit.
        for (String word : text.split(" ")) {
            String joined = line.isEmpty() ? word : line + " " + word;
            if (host.width(joined) <= maxWidth) {
                line.setLength(0); line.append(joined);
            } else {
                if (!line.isEmpty()) lines.add(line.toString());
                line.setLength(0);
                line.append(host.width(word) > maxWidth ? fit(word, maxWidth) : word);
            }
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    private List<String> wrapAll(List<String> paragraphs, int maxWidth) {
        List<String> lines = new ArrayList<>();
        // Each paragraph is wrapped on its own, so paragraph breaks stay as line breaks.
        for (String paragraph : paragraphs) lines.addAll(wrap(paragraph, maxWidth));
        return lines;
    }

    // ------------------------------------------------------------------------------------------

    static int clampInt(int value, int low, int high) {
        // Values below low give low, above high give high.
        return value < low ? low : value > high ? high : value;
    }

    static float clamp(float value, float low, float high) {
        return value < low ? low : value > high ? high : value;
    }
}
