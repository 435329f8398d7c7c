/*
 * Keeps the latest AerialView snapshot plus per-console UI state, and on each render draws a fixed
 * frame (casing, header badge, tab row) before handing off to the method for the current Page.
 * Clicks are wired as hit regions with closures during that render, so input always acts on the
 * layout drawn last. accept swaps in a new snapshot and starts a short dial flash whenever the
 * rings counter changes, and tick counts that flash down. Switching pages clears popup, key
 * capture and armed state. On the flight page, orders are mapped to dial angles and sectors
 * through the Telegraph.Notch values, in ordinal order from astern to ahead.
 */
package com.alsator.vccmk4.console;

import com.alsator.vccmk4.air.core.AerialSetup;
import com.alsator.vccmk4.air.core.Telegraph;
import com.alsator.vccmk4.core.Control;
import com.alsator.vccmk4.network.AerialActionPacket;
import com.alsator.vccmk4.network.AerialView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import javax.annotation.Nullable;
import com.alsator.vccmk4.air.core.LeaveMode;
import com.alsator.vccmk4.core.Keymap;
import java.util.function.DoubleUnaryOperator;
import com.alsator.vccmk4.air.core.Feel;
import com.alsator.vccmk4.core.JetSupply;
import com.alsator.vccmk4.core.PartInput;
import java.util.function.IntToLongFunction;
import com.alsator.vccmk4.air.core.AirLight;
import com.alsator.vccmk4.core.HeldKeys;

/**
 * The aerial helm console: one class drawing every page from the latest {@link AerialView}
 * snapshot (handed in through {@link #accept}), sending every control through {@code send}.
 */
public final class AerialConsole extends ConsoleKit {
    /*
     * Paints the aerial tab: a stack of altitude step buttons around a scrolling altitude tape, a
     * compass strip between two turn buttons, and a side picture of the ship over sky and terrain.
     * Each painter draws from the current view held in v. It then registers a click handler through
     * hit, and that handler maps clickX/clickY back to an altitude or bearing using the same centre
     * and scale the paint used. Clicks send a step relative to the held target, or to the current
     * value when nothing is held, so the hold lands where the user clicked. The tags list collects
     * name plates for one picture and is emptied by pictureBox, so pictureBox must run before any tag
     * call in that picture.
     */

    /*
     * Draws an airship's side or top view inside a screen rectangle. frame() fits the ship's cell grid
     * into the rectangle and may rotate it about the centre of mass, giving a ShipFrame. Every other
     * drawing method maps grid cells or world positions through that frame, so hull, envelope, seams,
     * gas fill, markers, arrows and altitude lines all share one scale, origin and rotation. State is
     * read from the AerialView in v, and ticks drives the streak animation. Labels go through tag(),
     * and when it returns false most callers try once more on the other side.
     */

    /*
     * Renders an aerial craft's console: a top-down ship view with engine and fin glyphs, a
     * centre-of-mass marker, and a row of notes or control hints, all read from the AerialView held in
     * v. ShipFrame turns grid coordinates into screen points, rotated about the centre of mass, and
     * every glyph method draws through it. Clicking an engine stores its position in pickedEngine and,
     * from the flight page only, switches to the engines page. Clicking a fin stores pickedFin. Later
     * frames compare each item's position with these fields to draw a highlight ring. Animations read
     * ticks, offset per item so neighbouring glyphs move out of step.
     */

    /*
     * Draws the aerial console: a bottom strip with a lift-use bar, trim controls and a leave-mode
     * selector, and a lift page made of a budget card, a ceiling plot and a row of balloon tiles.
     * Every figure is read from the AerialView held in v, and liftFigures turns its balloons into
     * totals that the budget and ceiling cards both use. Clicks never change state here; each control
     * calls send with its own first argument, except the balloon pager, which moves balloonFirst.
     * balloonFirst is kept between draws and re-clamped each time the balloons card is laid out.
     */

    /*
     * Draws the two air pages of the console. On the engines page the left side shows the ship from
     * above with a glyph per engine; on the fins page it shows a side view with the fins marked. The
     * right side shows a summary line, a scrolling list of rows and a detail card for the selected
     * row. The selection is kept in pickedEngine and pickedFin as block positions, and pickIndex
     * resolves it back to a row on every draw, so it survives rows being reordered. Clicking a row
     * stores its position. Every control in a detail card calls send with a command number, a value
     * and that same position.
     */

    /*
     * Draws the pages of a flight console for the tools, lights and key bindings of a craft, all read
     * from the shared AerialView snapshot in v. Tools and lights pages each pair a scrolling list with
     * a detail card. The lights page also has a top-down map drawn through ShipFrame. Picking a row or
     * map mark stores that part's position in pickedTool or pickedLight, and pickIndex turns it back
     * into a list index on each redraw. Edits go out through send with a numeric code and the part
     * position. Capture state in the capture fields only changes the keys page message.
     */

    /*
     * Draws the aerial console's ship page (a nose card, a feel card, a stats grid and a row of
     * housekeeping buttons) and handles its mouse and keyboard input. Every change goes out through
     * send to host.send as a numeric action code with three arguments. Key capture state
     * (captureControl, captureSlot, captureNote) is shared: pick starts a capture, mouseClicked and
     * keyPressed feed it, and finishCapture ends it. Keys pressed while the console has focus are kept
     * in previewKeys so their caps light up. Wipe buttons arm on the first click and run only on a
     * second click before armedUntil.
     */

	/** Which marks the side view draws. */
	enum SideMarks {
		FORCES,
		FINS
	}

	/** The console pages; {@code key} names the page's translation keys. */
	public enum Page {
		/**
		 * header walks Page.values(), so declaration order is the tab order from left to right.
		 */
		FLIGHT("flight"),
		LIFT("lift"),
		ENGINES("engines"),
		FINS("fins"),
		TOOLS("tools"),
		LIGHTS("lights"),
		KEYS("keys"),
		SHIP("ship");

		final String key;

		Page(String key) { this.key = key; }
	}

	/**
	 * width and height subtract a margin on both sides, then clamp. A 480 px screen gives 456; a
	 * 400 px screen gives 376, which is raised to MIN_W, 440.
	 */
	public static final int MIN_W = 440;

	public static final int MIN_H = 256;

	public static final int MAX_W = 600;

	public static final int MAX_H = 372;

	public static final int MARGIN = 12;

	/**
	 * L is handed to the ConsoleKit constructor as this console's key prefix.
	 */
	static final String L = "gui.create_stats.vcc_mk4_aerial.";

	static final String CONTROL = "gui.create_stats.vcc_mk4.control.";

	/** Telegraph dial palette. */
	static final int DIAL_AHEAD = -791338;

	/**
	 * Astern and ahead notches alternate their two shades by ordinal parity; STOP has its own
	 * face, and LIT marks the held notch and the ringing flash.
	 */
	static final int DIAL_AHEAD_ALT = -1647424;

	static final int DIAL_ASTERN = -998220;

	static final int DIAL_ASTERN_ALT = -1921380;

	static final int DIAL_STOP = -1;

	static final int DIAL_LIT = -5236;

	/** Sky and ground. */
	static final int SKY_HIGH = -8869889;

	static final int SKY_LOW = -3612929;

	static final int GRASS = -10576588;

	static final int GRASS_DARK = -11895512;

	static final int EARTH = -8825542;

	static final int EARTH_DARK = -10600407;

	static final int EARTH_TOP = -10576588;

	static final int HOT_AIR = -25044;

// the burners
	static final int STEAM = -1510145;

// steam vent
	/** Envelope fabric. */
	static final int FABRIC_LIGHT = -592140;

	static final int FABRIC_DARK = -5854549;

	static final int SEAM = 637534208;

	/** Hull shades. */
	static final int HULL_LIGHT = -5722715;

	static final int HULL = -8420227;

	static final int HULL_DARK = -11191777;

	static final int FIRE = -30178;

	static final int FIRE_CORE = -6547;

	static final int SMOKE = 1890890932;

	/** Clouds on the painted sky. */
	static final int CLOUD = -570425345;

	static final int CLOUD_SHADE = -857938192;

	static final int SUN = -1872;

	/** Tape pixels per block. */
	static final double TAPE_PPB = 4.0;

	/** The compass tape's visible span. */
	static final double COMPASS_SPAN = 150;

	static final int TURN_STEP = 15;

	static final int CAP_STEP = 8;

	static final double PITCH_DRAWN = 30;

    /**
     * Ship state that every drawing pass reads. It must be set before any of them runs, because
     * none of them checks it for null.
     */
    private AerialView v;

    private Page page;

    /**
     * Non-null while a capture is in progress; captureSlot and captureNote belong to that capture.
     */
    private @Nullable Control captureControl;

    /**
     * Which key of an axis control is being captured: 0 is the plus key and any other value the
     * minus key.
     */
    private int captureSlot;

    /**
     * When set, this note replaces the capture prompt on the keys page and is drawn in the warning
     * colour.
     */
    @Nullable
    private String captureNote;

    private final Set<Integer> previewKeys = new TreeSet<>();

    /**
     * Animation clock. streaks() multiplies it by a step that depends on speed, so the value only
     * needs to grow steadily.
     */
    private int ticks;

	/**
	 * The MIN_VALUE start is overwritten in the constructor from the first snapshot, so opening
	 * the console never flashes.
	 */
	private int lastRings = Integer.MIN_VALUE;

	/**
	 * Counts down once per tick from 8. The dial is lit when ringFlash / 2 is even, so at 8, 5, 4
	 * and 1, giving two short blinks.
	 */
	private int ringFlash;

    @Nullable
    private String armed;

    private int armedUntil;

    /**
     * Click position read by the tape and strip handlers, which convert it through the mid and
     * scale captured when they were painted.
     */
    private double clickX;

    private double clickY;

    /**
     * Starts at Long.MIN_VALUE until pickEngine sets it.
     */
    private long pickedEngine = Long.MIN_VALUE;

    /**
     * Same rule as pickedEngine. Long.MIN_VALUE matches no row unless a position equals it, so
     * until a row is clicked pickIndex falls back to the first row.
     */
    private long pickedFin = Long.MIN_VALUE;

    /**
     * Both selections hold the picked part's position rather than its list index, and start at
     * Long.MIN_VALUE before any click.
     */
    private long pickedTool = Long.MIN_VALUE;

    private long pickedLight = Long.MIN_VALUE;

    /**
     * Index of the first balloon tile on screen; balloonsCard clamps it on every draw, so a
     * shrinking balloon list or a wider card can't leave it past the last full page.
     */
    private int balloonFirst;

	/**
	 * Rewritten on every flight render by telegraph, so they hold the geometry of the dial drawn
	 * last.
	 */
	int dialCx, dialCy, dialR;

// the telegraph dial (telegraph() records it)
	int tapeX0, tapeY0, tapeX1, tapeY1;

    /**
     * Bounds of the last painted tape and strip, written at the start of tape() and strip() so
     * they outlive the paint call.
     */
    int stripX0, stripY0, stripX1, stripY1;

	int stepY, stepAsternX, stepAheadX;

// the dial's step row (telegraph() records it)

	public AerialConsole(ConsoleHost host, AerialView view, Page page) {
		super(host, L);
		this.v = view;
		// A null page falls back to FLIGHT.
		this.page = page == null ? Page.FLIGHT : page;
		this.lastRings = view.flight().rings();
	}

	public void accept(AerialView update) {
		// Compares before overwriting, so any change in rings, up or down, restarts the flash at
		// 8.
		if (update.flight().rings() != lastRings) ringFlash = 8;
		lastRings = update.flight().rings();
		this.v = update;
	}

	public AerialView view() { return v; }

	public Page page() { return page; }

	public void setPage(Page page) {
		// Clearing popup, capture and the armed state keeps a half-finished action from one page
		// from carrying into the next.
		this.page = page;
		popup = null;
		captureControl = null;
		this.armed = null;
	}

	// === geometry =================================================================

	public static int width(int screenW) { return clampInt(screenW - 2 * MARGIN, MIN_W, MAX_W); }

	public static int height(int screenH) { return clampInt(screenH - 2 * MARGIN, MIN_H, MAX_H); }

	// === input ====================================================================

	public boolean capturing() { return captureControl != null; }

	/**
	 * The inverse of capturing(): while a key is being captured, keys are held back here.
	 */
	public boolean passesKeys() { return captureControl == null; }

	public void tick() {
		ticks++;
		if (ringFlash > 0) ringFlash--;
	}

	// === render ===================================================================

	public void render(ConsoleCanvas canvas, final int screenW, final int screenH, final int mouseX, final int mouseY) {
		// The panel size comes from the same clamped width and height. The frame is drawn before
		// the page, and end() closes the pass.
		begin(canvas, screenW, screenH, mouseX, mouseY, width(screenW), height(screenH));
		panel();
		header();
		switch (page) {
			case FLIGHT -> flightPage();
			case LIFT -> liftPage();
			case ENGINES -> enginesPage();
			case FINS -> finsPage();
			case TOOLS -> toolsPage();
			case LIGHTS -> lightsPage();
			case KEYS -> keysPage();
			case SHIP -> shipPage();
		}
		end();
	}

	private void panel() {
		casing(left, top, w, h);
		brassStrip(left + 3, top + 3, w - 6, 15);
		// The sunk well starts below the tab row, which sits 21 px down and is 13 px tall.
		sunk(left + 4, top + 21 + 13, w - 8, h - 21 - 13 - 4, -13092808, -11184811, -1);
	}

	/** Header: emblem, callsign and state badge, then the tab row. */
	private void header() {
		int hx = left + 8;
		int rx = left + w - 8;
		// the state badge, right-anchored
		String stateWord;
		int stateCol;
		// Badge priority runs stand-down, then staff (2 picks the locked wording), then weighing,
		// then you piloting, then another named pilot, and only then the mode.
		if (!v.standDown().isEmpty()) {
			stateWord = tr("status.stood_down");
			stateCol = -43691;
		} else if (v.staff() != AerialView.STAFF_NONE) {
			stateWord = tr(v.staff() == AerialView.STAFF_LOCKED ? "status.staff_locked" : "status.staff");
			stateCol = -22016;
		} else if (v.flight().weighing()) {
			stateWord = tr("status.weighing");
			stateCol = -22016;
		} else if (v.youPilot()) {
			stateWord = tr("status.you");
			stateCol = -11141291;
		} else if (!v.pilot().isEmpty()) {
			stateWord = tr("status.pilot", v.pilot());
			stateCol = -11141291;
		} else {
			stateWord = tr("status.mode." + modeKey(v.mode()));
			stateCol = (v.mode() == 5 || v.mode() == 0) ? -5592406 : -11141121;
		}
		// The badge word is capped at a third of the panel width. Its box adds 13 px: the status
		// dot at bx+3..bx+7 and the text from bx+10.
		String word = fit(stateWord.toUpperCase(Locale.ROOT), w / 3);
		int wordW = host.width(word) + 13;
		int bx = rx - wordW;
		display(bx, top + 5, wordW, 11);
		c.fill(bx + 3, top + 8, bx + 7, top + 12, stateCol);
		c.fill(bx + 4, top + 8, bx + 5, top + 9, mix(stateCol, 0xFFFFFFFF, 0.6));
		c.text(word, bx + 10, top + 7, stateCol);
		// callsign, elided before the badge
		emblem(hx, top + 6);
		int nx = hx + 22;
		String name = v.name().isEmpty() ? tr("title") : v.name();
		// The callsign may run up to 10 px short of the badge. When it is elided, hovering it
		// shows the full name.
		String fitted = fit(name, bx - 10 - nx);
		c.text(fitted, nx, top + 7, -10935260);
		if (!fitted.equals(name)) hit(nx, top + 6, host.width(fitted), 10, null, null, List.of(name));
		// the module title sits right of the callsign when there is room for both
		String mark = tr("title");
		int mx = nx + host.width(fitted) + 8;
		// The module title is added only for a named craft, since an unnamed one already shows the
		// title as its name, and only when it clears the badge.
		if (!v.name().isEmpty() && mx + host.width(mark) <= bx - 10) c.text(mark, mx, top + 7, mix(-10935260, -1788061, 0.45));

		// the tab row — left-anchored, the current page lit.
		int tx = hx;
		// Each tab gets 12 px of padding plus 7 px for the alert dot, with a 1 px gap. Its hit
		// closure captures its own tab, so clicking it switches to that page.
		for (Page tab : Page.values()) {
			String label = tr("tab." + tab.key);
			boolean alert = alert(tab);
			int tw = host.width(label) + 12 + (alert ? 7 : 0);
			tab(tx, top + 21, tw, label, tab == page, alert);
			hit(tx, top + 21, tw, 13, () -> setPage(tab), null,
					List.of(tr("tab." + tab.key + ".hint")));
			tx += tw + 1;
		}
		// a live flight readout beside the tabs on the other pages, when it fits
		if (page != Page.FLIGHT && v.onCraft() && Float.isFinite(v.flight().altitude())) {
			AerialView.Flight fl = v.flight();
			String enc = tr("live", num0(fl.altitude()), orderName(fl.order()), num1(fl.airForward()),
					heading3(fl.heading()));
			// The live readout is drawn right-aligned only if it fits between the last tab and the
			// right edge with 8 px to spare; otherwise it is left out.
			if (host.width(enc) <= rx - tx - 8) textRight(enc, rx, top + 21 + 4, -12566464);
		}
	}

	/** The small balloon emblem before the callsign. */
	private void emblem(int x, int y) {
		// Drawn at fixed pixel offsets: an outlined 18 px envelope with a burner stripe, over a
		// small hull at y+7..y+9.
		c.fill(x + 1, y, x + 17, y + 7, -10935260);
		c.fill(x, y + 1, x + 18, y + 6, -10935260);
		c.fill(x + 2, y + 1, x + 16, y + 6, FABRIC_LIGHT);
		c.fill(x + 1, y + 2, x + 17, y + 5, FABRIC_LIGHT);
		c.fill(x + 2, y + 5, x + 16, y + 6, FABRIC_DARK);
		c.fill(x + 3, y + 2, x + 15, y + 3, HOT_AIR);
		c.fill(x + 6, y + 7, x + 12, y + 9, -10935260);
		c.fill(x + 7, y + 7, x + 11, y + 8, HULL_LIGHT);
	}

	/** Whether a tab wears its alert dot. */
	boolean alert(Page tab) {
		// FINS alerts for any surface whose role is not OFF that is unassembled or unlocked. KEYS,
		// LIGHTS and SHIP never alert.
		return (switch (tab) {
			case FLIGHT -> !v.standDown().isEmpty();
			case LIFT -> v.flight().liftShort();
			case ENGINES -> v.engines().stream().anyMatch(AerialConsole::engineTrouble);
			case FINS -> v.surfaces().stream().anyMatch(surf -> surf.role() != AerialSetup.SurfaceRole.OFF.ordinal()
					&& (!surf.assembled() || !surf.locked()));
			case TOOLS -> v.tools().stream().anyMatch(AerialView.Tool::foreign);
			default -> false;
		});
	}

	/** Engine state codes 1 to 3 count as trouble. */
	static boolean engineTrouble(AerialView.Engine eng) {
		return eng.state() == AerialView.ENGINE_STARVED
				|| eng.state() == AerialView.ENGINE_OVERSTRESSED
				|| eng.state() == AerialView.ENGINE_FOREIGN;
	}

	// === FLIGHT ===================================================================

	/**
	 * The flight page: the telegraph column on the left, the altitude tape beside it, the
	 * compass over the side view on the right, then the notes row and the bottom strip.
	 */
	private void flightPage() {
		int hx = left + 8;
		int rx = left + w - 8;
		// Rows stack up from the content bottom cb: the bottom strip 14 px above it, the notes row
		// 14 above that, and the columns ending 5 px higher. With top 0 and h 256, that gives cb
		// 248, fy 234, ny 220 and by 215.
		int cy = top + 40;
		int cb = top + h - 8; // the content band
		final var fl = v.flight();
		int fy = cb - 14;  // the bottom strip
		int ny = fy - 14;  // the notes row
		int by = ny - 5;   // bottom of the three columns

		// The telegraph takes 30% of the width, kept within 128..176. At w 440 that is 132, and at
		// w 600 it is 180, cut to 176. The altitude tape widens to 58 px from w 520.
		int telW = clampInt(w * 30 / 100, 128, 176); // the telegraph column
		int tw = w >= 520 ? 58 : 50;                 // the altitude column
		int telX1 = hx + telW;
		int dx = telX1 + 6;
		int fx = dx + tw;
		int sx = fx + 6; // the compass and side view column

		telegraph(hx, cy, telX1, by, fl);
		altitude(dx, cy, fx, by, fl);
		// compass returns its bottom edge, and the side view starts 4 px below it, so compass has
		// to be drawn first.
		sideView(sx, compass(sx, cy, rx, fl) + 4, rx, by, SideMarks.FORCES);
		notesRow(hx, ny, rx);
		bottomStrip(hx, fy, rx, fl);
	}

	/** The telegraph card: the dial, the order plaque, the step buttons and the engine lines. */
	private void telegraph(int hx, int cy, int rx, int cb, AerialView.Flight fl) {
		int ty = card(hx, cy, rx - hx, cb - cy, tr("telegraph"));
		int dw = rx - hx;
		// The radius is the smaller of half the card width less 20 and the height under the card
		// title less 70, which leaves room for the plaque, buttons and text, clamped to 34..64.
		// For a 132 px card, (132 - 20) / 2 gives 56.
		int dR = clampInt(Math.min((dw - 20) / 2, cb - ty - 70), 34, 64);
		int dcx = hx + dw / 2;
		// The dial is an upper half disc, so its centre sits on its base, dR + 5 below the title.
		int dcy = ty + dR + 5;
		dialCx = dcx; dialCy = dcy; dialR = dR;
		dial(dcx, dcy, dR, fl);
		c.text(tr("astern"), dcx - dR - 1, dcy + 4, mix(-43691, -5592406, 0.3));
		textRight(tr("ahead"), dcx + dR + 2, dcy + 4, -5592406);
		// the order readout as a plaque fitted to its text
		int oy = dcy + 15;
		String orderBig = fit(orderName(fl.order()), dw - 16);
		int plaqW = Math.max(host.width(orderBig) + 14, 60);
		int plaqX = dcx - plaqW / 2;
		display(plaqX, oy, plaqW, 13);
		// The plaque colour depends on the order's sign, with a ±0.001 dead band around stop.
		textCentre(orderBig, dcx, oy + 3, fl.order() < -0.001 ? -43691 : fl.order() > 0.001 ? -171 : -855310);
		// the step buttons: one notch astern, stop, one notch ahead
		{
			String stop = tr("stop");
			int by1 = oy + 17, sw = 18, gap = 2, stw = host.width(stop) + 12;
			// The three buttons are centred as one row of arrow, gap, stop, gap, arrow.
			int bx0 = dcx - (sw + gap + stw + gap + sw) / 2;
			stepY = by1; stepAsternX = bx0; stepAheadX = bx0 + sw + gap + stw + gap;
			// nextNotch can return null past the last notch; the arrow is then drawn with no
			// action.
			Telegraph.Notch am = Telegraph.nextNotch(fl.order(), -1);
			Telegraph.Notch pm = Telegraph.nextNotch(fl.order(), 1);
			button(bx0, by1, sw, "<", false, am == null ? null : () -> ring(am.ordinal()), null,
					List.of(tr("step_astern.hint")));
			// Stop is shown pressed while the order is within 0.001 of zero.
			button(bx0 + sw + gap, by1, stw, stop, Math.abs(fl.order()) < 0.001,
					() -> ring(Telegraph.Notch.STOP.ordinal()), null,
					List.of(tr("stop.hint")));
			button(bx0 + sw + gap + stw + gap, by1, sw, ">", false,
					pm == null ? null : () -> ring(pm.ordinal()), null,
					List.of(tr("step_ahead.hint")));

			// the engine sentence and the speed under the buttons, where they fit
			int fy2 = by1 + 14 + 5;
			if (fy2 + 8 <= cb - 3)
				textFit(engineWords(fl), hx + 6, fy2, dw - 12,
						fl.braking() ? -855310 : -5592406);
			fy2 += 10;
			if (fy2 + 8 <= cb - 3)
				textFit(Float.isFinite(fl.topSpeed())
						? tr("speed_top", num1(fl.airForward()), num1(fl.topSpeed()))
						: tr("speed", num1(fl.airForward())), hx + 6, fy2, dw - 12, -5592406);
		}
	}

	/** The telegraph dial: a half disc of notches from astern (left) to ahead (right), the engine
	 *  needle, the order needle, and a click target that rings the notch under the cursor. */
	private void dial(int cx, int cy, int dR, final AerialView.Flight fl) {
		final var all = Telegraph.Notch.values();
		int k = all.length;
		// The k notches share 180°, so each sector spans 180 / k degrees, laid from the left
		// (astern) to the right (ahead).
		double rel0 = 180.0 / k;
		int cap = dialSector(cx, cy, dR, mx, my);
		// atM is true only when the order sits on the nearest notch, so a fractional order lights
		// no notch face.
		Telegraph.Notch at = Telegraph.Notch.byOrdinal(nearest(fl.order()).ordinal());
		boolean atM = Math.abs(fl.order() - at.value) < 0.001, flash = ringFlash > 0 && (ringFlash / 2 % 2 == 0);
		// the outer bezel ring, lit while a ring flashes
		for (int seg = 0; seg < 24; seg++) { double rel = 180 - seg * 7.5; wedge(cx, cy, dR + 5, rel, rel - 7.5, -16777216); }
		for (int seg = 0; seg < 24; seg++) { double rel = 180 - seg * 7.5; wedge(cx, cy, dR + 4, rel, rel - 7.5, flash ? DIAL_LIT : (seg % 2 == 0 ? -1788061 : mix(-1788061, -5735620, 0.35))); }
		// the notch faces: the held notch lit, the hovered one half lit
		for (int notch = 0; notch < k; notch++) {
			boolean isStop = notch == Telegraph.Notch.STOP.ordinal();
			int band = isStop ? DIAL_STOP : notch < Telegraph.Notch.STOP.ordinal()
					? (notch % 2 == 0 ? DIAL_ASTERN : DIAL_ASTERN_ALT)
					: (notch % 2 == 0 ? DIAL_AHEAD : DIAL_AHEAD_ALT);
			int col = atM && notch == at.ordinal() ? DIAL_LIT : notch == cap ? mix(band, DIAL_LIT, 0.5) : band;
			double rel = 180 - notch * rel0;
			for (int q = 0; q < 4; q++) wedge(cx, cy, dR, rel - rel0 * q / 4, rel - rel0 * (q + 1) / 4, col);
		}
		// the notch divider spokes
		for (int notch = 1; notch < k; notch++) {
			double rel = Math.toRadians(180 - notch * rel0);
			line(cx + (dR - 9) * Math.cos(rel), cy - (dR - 9) * Math.sin(rel),
					cx + dR * Math.cos(rel), cy - dR * Math.sin(rel), 1, -2010964457);
		}
		// a tick at the middle of each notch
		for (int notch = 0; notch < k; notch++) {
			double rel = Math.toRadians(180 - (notch + .5) * rel0);
			int col = notch < Telegraph.Notch.STOP.ordinal() ? -6145492
					: notch == Telegraph.Notch.STOP.ordinal() ? -13885162 : -9544902;
			line(cx + (dR - 5) * Math.cos(rel), cy - (dR - 5) * Math.sin(rel),
					cx + (dR - 1) * Math.cos(rel), cy - (dR - 1) * Math.sin(rel), 2, col);
		}
		// the base bar
		c.fill(cx - dR - 5, cy, cx + dR + 6, cy + 3, -16777216);
		c.fill(cx - dR - 4, cy, cx + dR + 5, cy + 2, -5735620);
		// the short engine needle
		double ar = Math.toRadians(dialAngle(fl.engine()));
		int needleCol = Math.abs(fl.engine()) > 0.02f ? (fl.engine() < 0 ? -4173762 : -5208785) : -7568782;
		line(cx, cy, cx + .58 * dR * Math.cos(ar), cy - .58 * dR * Math.sin(ar), 5, needleCol);
		// the order needle with its tail
		double fa = Math.toRadians(dialAngle(fl.order()));
		line(cx, cy, cx + (dR - 4) * Math.cos(fa), cy - (dR - 4) * Math.sin(fa), 2, -13885162);
		// The tail points the opposite way, π radians round, and is 8 px long.
		double ta = fa + Math.PI;
		line(cx, cy, cx + 8 * Math.cos(ta), cy - 8 * Math.sin(ta), 3, -13885162);
		disc(cx, cy, 4.5, -5735620); disc(cx, cy, 3.2, -1788061); disc(cx, cy, 1.2, -13885162);
		// The ring line is added only while a notch is hovered.
		List<String> tip = new ArrayList<>();
		if (cap >= 0) tip.add(tr("ring", orderName(all[cap].value)));
		tip.add(tr("telegraph.hint"));
		tip.add(tr("telegraph.answer"));
		// a click anywhere on the dial rings the notch under it
		hit(cx - dR - 3, cy - dR - 3, 2 * dR + 6, dR + 6, () -> {
			int q = dialSector(cx, cy, dR, clickX, clickY);
			if (q >= 0) ring(q);
		}, null, tip);
	}

	/**
	 * Fills the triangle from the centre to two rim points, with angles in degrees
	 * counter-clockwise from the right.
	 */
	private void wedge(double cx, double cy, double rr, double angA, double angB, int col) {
		double ra = Math.toRadians(angA), rb = Math.toRadians(angB);
		triangle((float)cx, (float)cy, (float)(cx + rr * Math.cos(ra)), (float)(cy - rr * Math.sin(ra)),
				(float)(cx + rr * Math.cos(rb)), (float)(cy - rr * Math.sin(rb)), col);
	}

	/** The dial notch under a point, or -1 off the dial; the edge forgives 3 px. */
	static int dialSector(double cx, double cy, double dR, double mx, double my) {
		// dy is measured upward. Points more than 2 px below the centre, beyond dR+3, or within 4
		// px of the hub miss. dy is floored at 0, so a click just below the base counts as 0° or
		// 180°.
		double dx = mx - cx, dy = cy - my;
		if (dy < -2 || Math.hypot(dx, dy) > dR + 3 || Math.hypot(dx, dy) < 4) return -1;
		double ang = Math.toDegrees(Math.atan2(Math.max(0, dy), dx)); // 0 = right (ahead) … 180 = left (astern)
		int k = Telegraph.Notch.values().length;
		// At exactly 0°, (180 - 0) / (180 / k) is k, and the clamp turns it into k-1, the
		// rightmost notch.
		return clampInt((int) Math.floor((180 - ang) / (180.0 / k)), 0, k - 1);
	}

	/** Needle angle (screen degrees) of an order: piecewise-linear between the notches laid
	 *  from 180° (astern) to 0° (ahead). */
	static double dialAngle(double order) {
		Telegraph.Notch[] all = Telegraph.Notch.values();
		// Non-finite orders read as 0, and orders are clamped to ±1. Values below the first notch
		// clamp to blade 0, and the last pair takes anything above.
		double o = Double.isFinite(order) ? Math.max(-1, Math.min(1, order)) : 0, blade = 0;
		for (int q = 0; q < all.length - 1; q++) {
			double u = all[q].value, hi = all[q + 1].value;
			if (o <= hi || q == all.length - 2) {
				blade = q + Math.max(0, Math.min(1, (o - u) / (hi - u)));
				break;
			}
		}
		// An order on notch q points at the middle of sector q. Halfway between notches 2 and 3
		// gives blade 2.5 and angle 180 - 3·(180/k), the spoke between them.
		return 180 - (blade + 0.5) * (180.0 / all.length);
	}

	/** The notch nearest an order. */
	private static Telegraph.Notch nearest(double order) {
		// Starting from STOP with a strict < means ties keep the earlier candidate, and a NaN
		// order stays on STOP.
		Telegraph.Notch best = Telegraph.Notch.STOP;
		for (Telegraph.Notch n : Telegraph.Notch.values())
			if (Math.abs(n.value - order) < Math.abs(best.value - order)) best = n;
		return best;
	}

	/** Rings the telegraph to a notch. */
	private void ring(int notch) {
		// Sends control 2 with the notch ordinal; the dial, the arrows and stop all ring by
		// ordinal.
		send(AerialActionPacket.TELEGRAPH, notch, 0, 0);
	}

	/** The name of an order: the notch name on a notch, otherwise a share ahead or astern. */
	String orderName(double order) {
		// An order within 0.001 of a notch uses that notch's lower-case name as its key. An order
		// of -0.35 instead falls to astern_share with pct(0.35).
		Telegraph.Notch near = nearest(order);
		if (Math.abs(near.value - order) < 0.001)
			return tr("order." + near.name().toLowerCase(Locale.ROOT));
		return order > 0 ? tr("order.ahead_share", pct(Math.abs(order)))
				: tr("order.astern_share", pct(Math.abs(order)));
	}

	/** What the engines are doing, in words. */
	private String engineWords(final AerialView.Flight fl) {
		// This test also holds when the thrust sum is NaN. After it, the checks run anchored (mode
		// 2), braking (over 0.3 forward counts as braking, otherwise holding), target speed,
		// stopped (under 0.01), and finally a percentage: an engine of -0.456 rounds to 46 and
		// reads astern 46%.
		if (!(fl.thrustAhead() + fl.thrustAstern() > 0) && Math.abs(fl.order()) > 0.001)
			return tr("engines.none");
		if (v.mode() == MODE_ANCHOR) return tr("engines.anchored");
		if (fl.braking())
			return Math.abs(fl.airForward()) > 0.3f ? tr("engines.braking") : tr("engines.holding");
		if (Float.isFinite(fl.targetSpeed())) return tr("engines.speed", num1(fl.targetSpeed()));
		if (Math.abs(fl.engine()) < 0.01f) return tr("engines.stopped");
		int pct = Math.round(Math.abs(fl.engine()) * 100);
		return fl.engine() > 0 ? tr("engines.ahead", pct + "%") : tr("engines.astern", pct + "%");
	}

    // altitude

    /// Every altitude control lives in this stack: climb keys, then the tape, then descend keys.
    private void altitude(int x0, int y0, int x1, int y1, AerialView.Flight flight) {
        // Splits the row into two buttons with a 2-pixel gap, and rest takes the odd pixel: a
        // width of 41 gives half 19 and rest 20.
        int half = (x1 - x0 - 2) / 2;
        int rest = (x1 - x0) - half - 2;
        button(x0, y0, half, "+1", false, () -> send(AerialActionPacket.ALTITUDE, 1, 0, 0L),
                null, List.of(tr("alt.up.hint", 1)));
        button(x0 + half + 2, y0, rest, "+10", false, () -> send(AerialActionPacket.ALTITUDE, 10, 0, 0L),
                null, List.of(tr("alt.up.hint", 10)));

        // The tape starts below the 14-pixel climb row plus a 3-pixel gap. ty1 is the top of the
        // descend row, leaving 21 pixels below it for the two readout lines.
        int ty0 = y0 + 14 + 3;
        int ty1 = y1 - 21 - 14;
        tape(x0, ty0, x1, ty1 - 3, flight);

        button(x0, ty1, half, "-1", false, () -> send(AerialActionPacket.ALTITUDE, -1, 0, 0L),
                null, List.of(tr("alt.down.hint", 1)));
        button(x0 + half + 2, ty1, rest, "-10", false, () -> send(AerialActionPacket.ALTITUDE, -10, 0, 0L),
                null, List.of(tr("alt.down.hint", 10)));

        // Climb readout and hold line at the very bottom.
        int ly = ty1 + 14 + 3;
        // Rates within 0.2 either way count as level and get the neutral colour, so -0.1 is
        // neutral. Larger rates pick one of two colours by sign.
        int climbColor = Math.abs(flight.climb()) > 0.2f
                ? (flight.climb() > 0 ? -11141291 : -22016) : -5592406;
        textFit(tr("climb", signed1(flight.climb())), x0, ly, x1 - x0, climbColor);
        // A non-finite target altitude means no hold is set.
        String hold = Float.isFinite(flight.targetAltitude())
                ? tr("hold_alt", num0(flight.targetAltitude())) : tr("hold_alt.none");
        textFit(hold, x0, ly + 10, x1 - x0, -171);
    }

    /// The altitude tape: four pixels per block, fine ticks every two blocks and labelled ticks
    /// every ten, with the ceiling, the physics cap, the ground and the held altitude marked.
    private void tape(int x0, int y0, int x1, int y1, AerialView.Flight flight) {
        tapeX0 = x0; tapeY0 = y0; tapeX1 = x1; tapeY1 = y1;
        display(x0, y0, x1 - x0, y1 - y0);
        // Drawing happens one pixel inside the display frame.
        int ix0 = x0 + 1;
        int iy0 = y0 + 1;
        int ix1 = x1 - 1;
        int iy1 = y1 - 1;
        // The current altitude always sits at mid, and tapeY places every other altitude relative
        // to it.
        int mid = (iy0 + iy1) / 2;

        // With no finite altitude, only a dash is drawn and the method returns before hit, so the
        // tape takes no clicks.
        if (!Float.isFinite(flight.altitude())) {
            textCentre("-", (ix0 + ix1) / 2, mid - 4, -8355712);
            return;
        }

        double altitude = flight.altitude();

        // A hatched band above the ceiling, with a line at the ceiling itself.
        if (Float.isFinite(flight.ceiling())) {
            // cy > iy0 means the ceiling is below the top edge, so part of the band shows. bot
            // clamps to the bottom when the ceiling lies below the whole tape, and the band then
            // fills it.
            int cy = tapeY(flight.ceiling(), altitude, mid);
            if (cy > iy0) {
                int bot = Math.min(cy, iy1);
                c.fill(ix0, iy0, ix1, bot, -12968418);
                for (int py = bot - 1; py >= iy0; py -= 3) {
                    c.fill(ix0, py, ix1, py + 1, -9557466);
                }
                // The ceiling line is drawn only when the ceiling falls inside the tape.
                if (cy < iy1) {
                    c.fill(ix0, cy, ix1, cy + 1, -43691);
                }
            }
        }
        // The physics cap, marked where it sits below the ceiling.
        if (Float.isFinite(flight.cap()) && (!Float.isFinite(flight.ceiling())
                || flight.cap() < flight.ceiling())) {
            // The cap is marked only when it is strictly inside the tape and below any finite
            // ceiling.
            int py = tapeY(flight.cap(), altitude, mid);
            if (py > iy0 && py < iy1) {
                c.fill(ix0, py, ix1, py + 1, -11141121);
            }
        }
        // Earth below the ground level, with an edge line on top.
        if (Float.isFinite(flight.ground())) {
            // The earth is filled only when the ground is above the bottom edge. Starting at
            // max(gy, iy0) fills the whole tape when the ground is above it, and the edge line
            // appears only when visible.
            int gy = tapeY(flight.ground(), altitude, mid);
            if (gy < iy1) {
                c.fill(ix0, Math.max(gy, iy0), ix1, iy1, EARTH);
                if (gy >= iy0) {
                    c.fill(ix0, gy, ix1, gy + 1, EARTH_TOP);
                }
            }
        }

        // Major ticks every ten and labels, finer ticks every two.
        int lo = (int) Math.floor(altitude - (mid - iy0) / TAPE_PPB);
        int hi = (int) Math.ceil(altitude + (iy1 - mid) / TAPE_PPB);
        // Subtracting floorMod rounds lo down to an even number, negatives included: 53 gives 52
        // and -7 gives -8.
        for (int n = lo - Math.floorMod(lo, 2); n <= hi; n += 2) {
            int py = tapeY(n, altitude, mid);
            // Ticks on or beyond the border are skipped.
            if (py <= iy0 || py >= iy1) {
                continue;
            }
            boolean major = Math.floorMod(n, 10) == 0;
            int length = major ? 7 : 3;
            c.fill(ix0, py, ix0 + length, py + 1, major ? -5592406 : -8355712);
            // Labels are dropped within 10 pixels of mid, where the readout plate covers them, and
            // where the text would cross the tape's edges.
            if (major && Math.abs(py - mid) > 10 && py - 4 > iy0 + 1 && py + 5 < iy1) {
                c.text(Integer.toString(n), ix0 + 9, py - 4, -5592406);
            }
        }

        // The held-altitude bug, pinned and dimmed at the tape edge when it has scrolled out of sight.
        if (Float.isFinite(flight.targetAltitude())) {
            int bug = tapeY(flight.targetAltitude(), altitude, mid);
            // The bug is kept 4 pixels inside each edge, its own half-height. clamped is decided
            // before clamping so it can dim the colour.
            boolean clamped = bug < iy0 + 4 || bug > iy1 - 4;
            bug = clampInt(bug, iy0 + 4, iy1 - 4);
            int color = clamped ? mix(-171, -16777216, 0.5) : -171;
            triangle(ix1, bug - 4, ix1, bug + 4, ix1 - 7, bug, color);
            if (!clamped) {
                // The stem is drawn only when the bug sits at its true position.
                c.fill(ix1 - 12, bug, ix1 - 7, bug + 1, -171);
            }
        }

        // The current reading on a raised plate, with a pointer at the tape's edge.
        raised(ix0, mid - 6, ix1 - ix0, 13, -791338, -1, -2503770);
        triangle(ix0 - 1, mid - 3, ix0 - 1, mid + 4, ix0 - 4, mid, -171);
        textCentre(num1(altitude), (ix0 + ix1) / 2, mid - 3, -13885162);

        // Hovering reads as the exact altitude the tape is pointing at; a click moves the hold there.
        double hovered = altitude + (mid - my) / TAPE_PPB;
        List<String> tip = new ArrayList<>();
        tip.add(tr("tape.hint", num0(Math.round(hovered))));
        if (Float.isFinite(flight.ceiling())) tip.add(tr("tape.ceiling", num0(flight.ceiling())));
        if (Float.isFinite(flight.keel())) tip.add(tr("tape.keel", num1(flight.keel())));
        hit(x0, y0, x1 - x0, y1 - y0, () -> {
            // With a hold at 120, a click reading 131.6 gives 12 steps. This is sent as the same
            // command the step buttons use, so the hold moves to the clicked altitude rather than
            // stepping from the ship's altitude.
            double tapped = altitude + (mid - clickY) / TAPE_PPB;
            int steps = (int) Math.round(tapped
                    - (Float.isFinite(flight.targetAltitude()) ? flight.targetAltitude() : altitude));
            send(AerialActionPacket.ALTITUDE, steps, 0, 0L);
        }, null, tip);
    }

    /// On-screen y of a world altitude, rising toward the top of the tape.
    private static int tapeY(double altitude, double centre, int mid) {
        // With mid 50 and centre 100, altitude 110 maps to 50 - 40 = 10, near the top.
        return (int) Math.round(mid - (altitude - centre) * TAPE_PPB);
    }

    // compass

    /// The compass strip with turn arrows at its ends. Returns the y just below the strip.
    private int compass(int x0, int y0, int x1, AerialView.Flight flight) {
        // The strip shows a dash unless the view is on a craft and the altitude is finite.
        boolean live = v.onCraft() && Float.isFinite(flight.altitude());
        int h = 20;
        // Each turn button is 14 pixels wide, and the strip sits between them with a 2-pixel gap
        // on each side.
        button(x0, y0 + 3, 14, "<", false, () -> send(AerialActionPacket.HEADING, -TURN_STEP, 0, 0L),
                null, List.of(tr("turn.hint", tr("turn.left"), TURN_STEP)));
        button(x1 - 14, y0 + 3, 14, ">", false, () -> send(AerialActionPacket.HEADING, TURN_STEP, 0, 0L),
                null, List.of(tr("turn.hint", tr("turn.right"), TURN_STEP)));
        strip(x0 + 16, y0, x1 - 16, y0 + h, flight, live);
        return y0 + h;
    }

    /// The compass itself. The tape slides past a fixed centre readout. A flag marks the bearing
    /// to the go-to target when the mode flies toward it, and a pip below marks the held course;
    /// both are pinned and dimmed at the edge when out of view. Hovering reads the course under
    /// the pointer, a click turns the hold toward it, and a click on the readout sends its own
    /// command.
    private void strip(int x0, int y0, int x1, int y1, AerialView.Flight flight, boolean live) {
        stripX0 = x0; stripY0 = y0; stripX1 = x1; stripY1 = y1;
        display(x0, y0, x1 - x0, y1 - y0);
        int ix0 = x0 + 1;
        int ix1 = x1 - 1;
        int mid = (ix0 + ix1) / 2;
        if (!live) {
            textCentre("-", mid, y0 + 6, -8355712);
            return;
        }

        // The strip always spans 150 degrees, so per is pixels per degree: a 150-pixel interior
        // gives 1.
        double span = COMPASS_SPAN;
        double per = (ix1 - ix0) / span;
        double heading = flight.heading();

        String readout = heading3(heading);
        // The plate width is needed before the ticks are drawn, so that labels under the readout
        // can be skipped.
        int plateW = host.width(readout) + 8;

        // These are the degrees at each edge. The loop steps by 5 from lo rounded down to a
        // multiple of 5.
        int lo = (int) Math.floor(heading - span / 2);
        int hi = (int) Math.ceil(heading + span / 2);
        for (int d = lo - Math.floorMod(lo, 5); d <= hi; d += 5) {
            // wrap180 removes the 0/360 seam. At heading 350 the loop reaches d = 370, which gives
            // +20 degrees, right of centre, and h becomes 10.
            int px = (int) Math.round(mid + wrap180(d - heading) * per);
            if (px <= ix0 + 1 || px >= ix1 - 1) {
                continue;
            }
            int h = Math.floorMod(d, 360);
            boolean fifteen = h % 15 == 0;
            int length = fifteen ? 5 : 2;
            c.fill(px, y1 - 1 - length, px + 1, y1 - 1, fifteen ? -5592406 : -8355712);

            // Only multiples of 30 are labelled. Multiples of 90 use letters and a distinct
            // colour.
            if (h % 30 != 0) {
                continue;
            }
            String label = switch (h) {
                case 0 -> "N";
                case 90 -> "E";
                case 180 -> "S";
                case 270 -> "W";
                default -> Integer.toString(h);
            };
            int w = host.width(label);
            // A label is dropped if it would reach within 3 pixels of the readout plate or cross
            // either strip edge.
            if (Math.abs(px - mid) < w / 2 + plateW / 2 + 3) {
                continue;
            }
            if (px - w / 2 <= ix0 + 1 || px + w - w / 2 >= ix1 - 1) {
                continue;
            }
            c.text(label, px - w / 2, y0 + 3, h % 90 == 0 ? -171 : -5592406);
        }

        AerialView.Nav nav = v.nav();
        // The flag shows only for a found target with a finite bearing, while in mode 4 or with
        // the GO_TO leave mode.
        if (nav.found() && Float.isFinite(nav.bearing())
                && (v.mode() == MODE_GO_TO
                    || v.leave() == LeaveMode.GO_TO.ordinal())) {
            int gx = (int) Math.round(mid + wrap180(nav.bearing() - heading) * per);
            // The flag's triangle extends 6 pixels right of gx, so the right limit is 7 pixels in
            // and the left limit only 3.
            boolean clamped = gx < ix0 + 3 || gx > ix1 - 7;
            gx = clampInt(gx, ix0 + 3, ix1 - 7);
            int color = clamped ? mix(-11141121, -16777216, 0.45) : -11141121;
            c.fill(gx, y0 + 3, gx + 1, y1 - 2, color);
            triangle(gx + 1, y0 + 3, gx + 1, y0 + 9, gx + 6, y0 + 6, color);
        }

        if (Float.isFinite(flight.targetHeading())) {
            int tx = (int) Math.round(mid + wrap180(flight.targetHeading() - heading) * per);
            // The pip is 4 pixels half-width, kept 5 pixels inside either edge.
            boolean clamped = tx < ix0 + 5 || tx > ix1 - 5;
            tx = clampInt(tx, ix0 + 5, ix1 - 5);
            int color = clamped ? mix(-171, -16777216, 0.5) : -171;
            triangle(tx - 4, y1 - 1, tx, y1 - 7, tx + 4, y1 - 1, color);
        }

        // The plate and pointer are drawn after the ticks, flag and pip so they stay on top.
        raised(mid - plateW / 2, y0 + 1, plateW, 11, -791338, -1, -2503770);
        c.text(readout, mid - host.width(readout) / 2, y0 + 3, -13885162);
        triangle(mid - 3, y0 + 12, mid + 4, y0 + 12, mid + 0.5f, y0 + 16, -171);

        // The degree under the pointer is not wrapped before being passed to heading3.
        double under = heading + (mx - mid) / per;
        List<String> tip = new ArrayList<>();
        tip.add(tr("compass.hint", heading3(under)));
        tip.add(Float.isFinite(flight.targetHeading())
                ? tr("holds", heading3(flight.targetHeading())) : tr("holds.none"));
        // Only a mode that actually turns toward the target gets it named.
        if (nav.found() && (v.mode() == MODE_GO_TO
                            || v.leave() == LeaveMode.GO_TO.ordinal())) tip.add(tr("goto.flag",
                heading3(nav.bearing()), num0(nav.distance())));
        hit(x0, y0, x1 - x0, y1 - y0, () -> {
            double bearing = heading + (clickX - mid) / per;
            // A click within the plate's half-width sends its own command and returns without
            // turning.
            if (Math.abs(clickX - mid) <= plateW / 2.0) {
                send(AerialActionPacket.HEADING, 0, 1, 0L);
                return;
            }
            // The turn is measured from the held heading and wrapped to take the shorter way. With
            // a hold of 350 and a click at 20, it sends +30.
            double turn = wrap180(bearing
                    - (Float.isFinite(flight.targetHeading()) ? flight.targetHeading() : heading));
            send(AerialActionPacket.HEADING, (int) Math.round(turn), 0, 0L);
        }, null, tip);
    }

    static double wrap180(double a) {
        // Java's % keeps the sign, so the extra +360 and % make the result non-negative first:
        // -190 becomes 350, then 170. An exact -180 is returned as 180, so the range is (-180,
        // 180].
        double r = ((a + 180) % 360 + 360) % 360 - 180;
        return r == -180 ? 180 : r;
    }

    /// Screen geometry for one ship view: where the hull grid sits and its pixel scale, and the
    /** Maps ship grid coordinates to the screen, turned about the centre of
     *  mass by the given cosine and sine. */
    private record ShipFrame(double ox, double oy, double px, int rows, boolean fromAbove,
                             double originLon, double originAcross, double cell,
                             double comX, double comY, double cos, double sin) {
        /** Screen point for an along-ship / across position. */
        double[] at(double lon, double across) {
            // px is pixels per grid cell, so dividing by cell first converts world blocks to
            // cells.
            double sx = ox + (lon - originLon) / cell * px;
            // From above, across grows downward on screen. From the side it is flipped to grow
            // upward from the bottom of the rows.
            double sy = fromAbove
                    ? oy + (across - originAcross) / cell * px
                    : oy + rows * px - (across - originAcross) / cell * px;
            // Rotation comes last, after the point is fully in unrotated screen space.
            return turn(sx, sy);
        }

        /** A screen point rotated about the centre of mass. */
        double[] turn(double cx, double cy) {
            // The offset is taken from the centre of mass so the rotation pivots there rather than
            // at the screen origin.
            double dx = cx - comX;
            double dy = cy - comY;
            // With cos 1 and sin 0 the point is unchanged. With cos 0 and sin 1, a point 5 pixels
            // right of the centre ends up 5 pixels above it.
            return new double[]{comX + dx * cos + dy * sin, comY - dx * sin + dy * cos};
        }

        /** A direction in the craft's frame, rotated into the screen frame. */
        double[] dir(double comLon, double comAcross) {
            double dx = comLon;
            // Applies the same vertical flip as at, but no offset or scale, because a direction
            // has no position.
            double dy = fromAbove ? comAcross : -comAcross;
            return new double[]{dx * cos + dy * sin, -dx * sin + dy * cos};
        }

        /**
         * px is pixels per grid cell and one cell spans cell world units, so this ratio converts
         * world distances to pixels.
         */
        double pxPerBlock() {
            return px / cell;
        }
    }

    // picture

    /// The sunken housing of a picture: a sky with sun and drifting clouds, or plain grass.
    private void pictureBox(int x0, int y0, int x1, int y1, boolean day) {
        // Clearing tags here starts a fresh overlap set for each picture, so plates from an
        // earlier picture never block this one.
        tags.clear();
        sunk(x0, y0, x1 - x0, y1 - y0, day ? SKY_HIGH : GRASS, -15461356, -9803158);
        int ix0 = x0 + 1;
        int iy0 = y0 + 1;
        int ix1 = x1 - 1;
        int iy1 = y1 - 1;

        if (!day) {
            grass(ix0, iy0, ix1, iy1);
            return;
        }

        // Sky gradient.
        gradient(ix0, iy0, ix1, iy1, SKY_HIGH, SKY_LOW, 16);

        // The sun, near the top right of the sky.
        int sx = ix1 - 22;
        int sy = iy0 + 7;
        clipped(sx - 3, sy - 3, sx + 13, sy + 13, 872415184, ix0, iy0, ix1, iy1);
        clipped(sx, sy, sx + 10, sy + 10, SUN, ix0, iy0, ix1, iy1);
        clipped(sx + 2, sy + 2, sx + 8, sy + 8, -24, ix0, iy0, ix1, iy1);

        // Clouds drifting with time, wrapping across the sky.
        int w = ix1 - ix0 + 80;
        for (int k = 0; k < 3; k++) {
            int len = 30 + k * 10;
            int x = ix0 - 40 + Math.floorMod(k * 131 + ticks / (3 + k), w);
            // Rows are a seventh of the height apart but never closer than 6 pixels.
            int y = iy0 + 10 + k * Math.max(6, (iy1 - iy0) / 7);
            clipped(x, y, x + len, y + 5, CLOUD, ix0, iy0, ix1, iy1);
            clipped(x + 6, y - 3, x + len - 10, y, CLOUD, ix0, iy0, ix1, iy1);
            clipped(x + 2, y + 5, x + len - 2, y + 7, CLOUD_SHADE, ix0, iy0, ix1, iy1);
        }
    }

    /// A fill taken to a sub-rect, so clouds can be cut off where they leave the sky.
    private void clipped(int x0, int y0, int x1, int y1, int argb, int cx0, int cy0, int cx1, int cy1) {
        // This takes the intersection with the clip rect and draws nothing when it is empty.
        int rx0 = Math.max(x0, cx0);
        int ry0 = Math.max(y0, cy0);
        int rx1 = Math.min(x1, cx1);
        int ry1 = Math.min(y1, cy1);
        if (rx1 > rx0 && ry1 > ry0) c.fill(rx0, ry0, rx1, ry1, argb);
    }

    /// Grass with scattered tufts and the odd flower.
    private void grass(int x0, int y0, int x1, int y1) {
        c.fill(x0, y0, x1, y1, GRASS);
        for (int gy = y0; gy < y1; gy += 6) {
            for (int gx = x0; gx < x1; gx += 8) {
                // Hashing offsets from the box corner keeps the pattern fixed to the box wherever
                // it is drawn.
                int h = hash(gx - x0, gy - y0);
                // About half the 8-by-6 cells get a tuft. Masking with 5 gives x offsets of 0, 1,
                // 4 or 5.
                if ((h & 7) < 4) {
                    clipped(gx + ((h >>> 3) & 5), gy + ((h >>> 6) & 3),
                            gx + ((h >>> 3) & 5) + 2, gy + ((h >>> 6) & 3) + 2,
                            GRASS_DARK, x0, y0, x1, y1);
                }
                // Six hashed bits all being zero gives a flower in about one cell in 64, with its
                // colour chosen by the low bit.
                if (((h >>> 9) & 63) == 0) {
                    clipped(gx + 3, gy + 2, gx + 4, gy + 3,
                            (h & 1) == 0 ? -171 : -43691, x0, y0, x1, y1);
                }
            }
        }
    }

    /// Earth from y0 down, with a grass edge along its top and specks of soil below.
    private void ground(int x0, int y0, int x1, int y1) {
        // An empty or inverted band draws nothing.
        if (y0 >= y1) {
            return;
        }
        c.fill(x0, y0, x1, y1, EARTH);
        // The grass edge is 2 pixels deep. Below it, roughly one 3-pixel column in four gets a
        // 1-pixel blade.
        c.fill(x0, y0, x1, Math.min(y1, y0 + 2), EARTH_TOP);
        if (y0 + 2 < y1) {
            for (int gx = x0; gx < x1; gx += 3) {
                if ((hash(gx, 7) & 3) == 0) {
                    c.fill(gx, y0 + 2, gx + 1, Math.min(y1, y0 + 3), GRASS_DARK);
                }
            }
        }
        // Soil specks sit on a 5-by-4 grid with about one cell in four marked, and Math.min keeps
        // them inside x1 and y1.
        for (int gy = y0 + 4; gy < y1; gy += 4) {
            for (int gx = x0; gx < x1; gx += 5) {
                int h = hash(gx, gy);
                if ((h & 3) == 0) {
                    c.fill(gx + ((h >>> 2) & 3), gy, Math.min(x1, gx + ((h >>> 2) & 3) + 2),
                            Math.min(y1, gy + 1), EARTH_DARK);
                }
            }
        }
    }

    /// A small spatial hash. Deterministic, so the ground does not shimmer between frames.
    private static int hash(int x, int y) {
        // Multiplications overflow and wrap as Java ints, and the xor-shifts mix the high bits
        // down. The final mask clears the sign bit, so callers' masks and shifts see a
        // non-negative value.
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return (h ^ (h >>> 16)) & 0x7fff_ffff;
    }

    // ship side view

    // Rects of the name plates drawn in the current picture, so later ones do not overlap them.
    private final List<int[]> tags = new ArrayList<>();

    // Part colours.
    static final int BLADE = -6395577;

    static final int IRON = -9737365;

    /// Draws a name plate unless it leaves the picture or overlaps one already drawn.
    private boolean tag(String text, int x, int y, int fill, int cx0, int cy0, int cx1, int cy1) {
        // A plate is its text width plus 4, and 10 pixels tall. It is refused if it would come
        // within a pixel of the picture edge.
        int w = host.width(text) + 4;
        if (x < cx0 + 1 || y < cy0 + 1 || x + w > cx1 - 1 || y + 10 > cy1 - 1) {
            return false;
        }
        for (int[] t : tags) {
            // The overlap test uses strict comparisons, so plates that only touch are allowed.
            // Plates placed earlier win, so call order sets priority.
            if (x < t[2] && t[0] < x + w && y < t[3] && t[1] < y + 10) {
                return false;
            }
        }
        nameplate(text, x, y, fill);
        tags.add(new int[]{x, y, x + w, y + 10});
        return true;
    }

    /// A side elevation, tilted by the pitch.
    private void sideView(int x0, int y0, int x1, int y1, SideMarks marks) {
        // Pictures under 30 pixels tall are skipped entirely.
        if (y1 - y0 < 30) {
            return;
        }
        pictureBox(x0, y0, x1, y1, true);
        AerialView.Side view = v.side();
        AerialView.Flight f = v.flight();
        String which = tr("side");
        // The title plate goes first so nothing else can displace it.
        tag(which, x0 + 4, y0 + 4, -855310, x0, y0, x1, y1);
        // An empty grid shows a centred message fitted to the width minus 16 pixels, and draws no
        // ship.
        if (view.cols() <= 0 || view.rows() <= 0) {
            String none = fit(tr("side.none"), x1 - x0 - 16);
            tag(none, (x0 + x1) / 2 - host.width(none) / 2 - 2, (y0 + y1) / 2 - 5, -855310,
                    x0, y0, x1, y1);
            return;
        }
        if (Float.isFinite(f.windSpeed())) {
            // Wind below 0.3 is shown as calm.
            String wind = f.windSpeed() < 0.3f
                    ? tr("wind.calm") : tr("wind", num1(f.windSpeed()), heading3(f.windFrom()));
            tag(wind, x1 - 5 - host.width(wind) - 4, y0 + 4, -855310, x0, y0, x1, y1);
        }

        // The frame is inset 8 pixels across and 16 down, leaving room for the plate rows. Pitch
        // is clamped to plus or minus 30, and a non-finite pitch counts as level.
        ShipFrame frame = frame(view, x0 + 8, y0 + 16, x1 - 8, y1 - 16, false,
                Double.isFinite(f.pitch()) ? clamp(f.pitch(), -PITCH_DRAWN, PITCH_DRAWN) : 0.0);
        double px = frame.pxPerBlock();
        boolean launched = Float.isFinite(f.altitude());

        // Terrain first, so everything else draws over it.
        double screenGround = launched && Float.isFinite(f.ground())
                ? frame.comY + (f.altitude() - f.ground()) * px : Double.NaN;
        // Ground within 3 pixels of the bottom, or below it, is treated as not visible.
        boolean drawGround = Double.isFinite(screenGround) && screenGround < y1 - 3;
        if (drawGround) {
            ground(x0 + 1, (int) Math.max(y0 + 1, Math.round(screenGround)), x1 - 1, y1 - 1);
        }

        if (marks == SideMarks.FORCES) {
            // Streaks stop at the ground line when it is drawn, otherwise at the picture bottom.
            streaks(view, frame, x0, y0, x1, y1, drawGround ? (int) Math.round(screenGround) : y1);
            if (launched) {
                // heightLines runs with false before the ship and with true after it, so its two
                // passes sit beneath and above the hull.
                heightLines(frame, f, x0, y0, x1, y1, false);
            }
        }

        drawShip(view, frame, false, marks == SideMarks.FORCES);
        // The forces view adds force arrows, height lines and the clearance; the other view marks the fins.
        if (marks == SideMarks.FORCES) {
            forces(view, frame, x0, y0, x1, y1);
            if (launched) {
                heightLines(frame, f, x0, y0, x1, y1, true);
            }
            if (drawGround) {
                clearance(view, frame, f, screenGround, x0, y0, x1, y1);
            }
        } else {
            finMarks(frame, x0, y0, x1, y1);
        }

        // Without visible ground, the keel height is given as text instead.
        if (!drawGround && Float.isFinite(f.keel())) {
            String keel = tr("side.ground", num0(f.keel()));
            tag(keel, x1 - 5 - host.width(keel) - 4, y1 - 14, -855310, x0, y0, x1, y1);
        }

        // Pitch and roll readout in the bottom-left corner.
        String attEn = tr("attitude", signed1(f.pitch()), signed1(f.roll()));
        // This plate is placed last, so any earlier plate it overlaps suppresses it.
        tag(attEn, x0 + 4, y1 - 14, -855310, x0, y0, x1, y1);
    }

    private void streaks(AerialView.Side side, ShipFrame frame, int left, int top, int right, int bottom, int lowest) {
        // Forward air speed sets both streak length and scroll rate. Nothing is drawn if the speed
        // is not finite or its magnitude is below 0.3.
        double speed = v.flight().airForward();
        if (!Float.isFinite(v.flight().airForward()) || Math.abs(speed) < 0.3) {
            return;
        }
        // The streak band stays 20 px below the top and 6 px above the smaller of lowest and
        // bottom. A band shorter than 6 px draws nothing.
        double y0 = top + 20;
        double y1 = Math.min(lowest, bottom) - 6;
        if (y1 - y0 < 6) {
            return;
        }
        int span = right - left - 8;
        // Length is 5 px plus 2 per unit of speed, capped at 20; speed 3 gives 11.
        int len = (int) Math.round(Math.min(20, 5 + 2 * Math.abs(speed)));
        for (int k = 0; k < 10; k++) {
            // k times the golden-ratio fraction, wrapped into [0, 1), spreads the ten rows across
            // the band with no visible pattern. k = 0, 1, 2 give 0.13, 0.748 and 0.366 of the band
            // height.
            double y = Math.round(y0 + (y1 - y0) * ((k * 0.618034 + 0.13) % 1));
            // The scroll step per tick is 0.6 + |speed| / 2, capped at 6 px. Adding k * 53
            // staggers the streaks so they do not move in step.
            int phase = (int) Math.round(ticks * Math.min(6, 0.6 + Math.abs(speed) * 0.5)) + k * 53;
            // floorMod wraps the offset into the span minus the streak length, so a streak never
            // runs past the right edge. max(1, ...) avoids a zero modulus on narrow panels. The
            // phase is negated for positive speed, which makes streaks drift leftward as ticks
            // grow.
            double x = left + 4 + Math.floorMod(speed > 0 ? -phase : phase, Math.max(1, span - len));
            rectQuad(x, y, x + len, y + 1, 0xB0FFFFFF);
        }
    }

    private void heightLines(ShipFrame frame, AerialView.Flight flight, int left, int top, int right, int bottom, boolean tagged) {
        // The altitude offset from the ship turns directly into a view offset at the frame's scale.
        double pxPerBlock = frame.pxPerBlock();
        // The ceiling is a horizontal screen line at comY, shifted by the altitude gap. A ceiling
        // 10 blocks above the ship at 2 px per block sits 20 px above the centre of mass. A line
        // within 16 px of the top or bottom is skipped.
        if (Float.isFinite(flight.ceiling())) {
            double y = frame.comY() + (flight.altitude() - flight.ceiling()) * pxPerBlock;
            if (y > top + 16 && y < bottom - 16) {
                String label = tr("side.ceiling", num0(flight.ceiling()));
                // Tagged mode replaces the line with a right-aligned label just above that y.
                // Untagged mode draws dashes 3 px on and 3 px off.
                if (tagged) {
                    tag(label, right - 6 - host.width(label) - 4, (int) Math.round(y) - 11, 0xFFFF5555, left, top, right, bottom);
                } else {
                    for (int x = left + 2; x < right - 2; x += 6) {
                        rectQuad(x, y, Math.min(right - 2, x + 3), y + 1, 0xFFFF5555);
                    }
                }
            }
        }
        // The hold line appears only when the target differs from the current altitude by at least
        // half a block; otherwise it would sit on comY. Its label goes just below the line, the
        // opposite side from the ceiling label.
        if (Float.isFinite(flight.targetAltitude()) && Math.abs(flight.targetAltitude() - flight.altitude()) >= 0.5f) {
            double y = frame.comY() + (flight.altitude() - flight.targetAltitude()) * pxPerBlock;
            if (y > top + 16 && y < bottom - 16) {
                String label = tr("side.hold", num0(flight.targetAltitude()));
                if (tagged) {
                    tag(label, right - 6 - host.width(label) - 4, (int) Math.round(y) + 2, 0xFFFFFF55, left, top, right, bottom);
                } else {
                    for (int x = left + 2; x < right - 2; x += 6) {
                        rectQuad(x, y, Math.min(right - 2, x + 3), y + 1, 0xFFFFFF55);
                    }
                }
            }
        }
    }

    private void clearance(AerialView.Side side, ShipFrame frame, AerialView.Flight flight, double baseY, int left, int top, int right, int bottom) {
        // A clearance that is not finite or is below 1 draws nothing.
        if (!Float.isFinite(flight.keel()) || flight.keel() < 1f) {
            return;
        }
        // The bracket rises from baseY by the clearance in pixels and sits 6 px left of the grid's
        // left edge. It is dropped if it comes within 8 px of the panel side, passes the top
        // margin, or is shorter than 10 px.
        double topY = baseY - flight.keel() * frame.pxPerBlock();
        double edgeX = frame.ox() - 6;
        if (edgeX < left + 8 || topY < top + 4 || baseY - topY < 10) {
            return;
        }
        // A vertical bar with short caps at both ends makes the measuring bracket.
        rectQuad(edgeX, topY, edgeX + 1, baseY, 0xFFF2F2F2);
        rectQuad(edgeX - 2, topY, edgeX + 3, topY + 1, 0xFFF2F2F2);
        rectQuad(edgeX - 2, baseY - 1, edgeX + 3, baseY, 0xFFF2F2F2);
        String label = tr("side.clearance", num0(flight.keel()));
        // The label is centred on the bracket and goes to its right. If tag() returns false, it is
        // retried on the left.
        int labelY = (int) Math.round((topY + baseY) / 2.0) - 5;
        if (!tag(label, (int) edgeX + 4, labelY, 0xFFF2F2F2, left, top, right, bottom)) {
            tag(label, (int) edgeX - host.width(label) - 8, labelY, 0xFFF2F2F2, left, top, right, bottom);
        }
    }

    /// `upper` selects the view from above; otherwise the side view, rotated by `angle` degrees.
    private ShipFrame frame(AerialView.Side side, int left, int top, int right, int bottom, boolean upper, double angle) {
        // The top view uses the top grid's row count, the side view the side grid's. Columns are
        // shared by both.
        int rows = upper ? side.topRows() : side.rows();
        double width = right - left;
        double height = bottom - top;
        // Fit the bounding box of the grid rotated by the angle.
        double sinAbs = Math.abs(Math.sin(Math.toRadians(angle)));
        // The divisor adds the other side times |sin| without shrinking by cos, so it never
        // underestimates the rotated grid's extent. Example: 40 cols by 10 rows in a 200 by 100
        // area gives min(5, 10) = 5 px per cell at 0°, and min(200/45, 100/30) ≈ 3.33 at 30°. The
        // scale never drops below 0.5.
        double scale = Math.max(0.5, Math.min(width / (side.cols() + rows * sinAbs), height / (rows + side.cols() * sinAbs)));
        double gridW = side.cols() * scale;
        double gridH = rows * scale;
        // The grid is centred in the panel before rotation. The rotation pivot is the world
        // origin, not the grid centre.
        double x0 = left + (width - gridW) / 2.0;
        double y0 = top + (height - gridH) / 2.0;

        double originUp = upper ? side.originLat() : side.originUp();
        // This is the screen position of world (0, 0), using the same mapping as at(). It becomes
        // comX/comY, so rotation leaves that point fixed. The top view uses originLat as its
        // second axis and gets a zero angle.
        double originX = x0 + (0.0 - side.originLon()) / side.cell() * scale;
        double originY = upper ? y0 + (0 - originUp) / side.cell() * scale : y0 + gridH - (0 - originUp) / side.cell() * scale;
        double radians = Math.toRadians(upper ? 0 : angle);
        return new ShipFrame(x0, y0, scale, rows, upper, side.originLon(), originUp, side.cell(), originX, originY, Math.cos(radians), Math.sin(radians));
    }

    /**
     * Cell classes are 0 for empty, 1 for filled non-envelope and 2 for envelope, read from the
     * top grid or the side grid. drawShip builds its runs by comparing these values.
     */
    private static int cellKind(AerialView.Side side, boolean upper, int col, int row) {
        if (!(upper ? side.topAt(col, row) : side.at(col, row))) {
            return 0;
        }
        return (upper ? side.topEnv(col, row) : side.env(col, row)) ? 2 : 1;
    }

    /**
     * Covers columns colFrom to colTo of one row (colTo exclusive, fractions allowed), between
     * topFrac and bottomFrac of the row height. The box is grown by inset screen pixels on every
     * side, and all four corners are rotated so runs stay aligned with the turned ship.
     */
    private void runQuad(ShipFrame frame, int row, double colFrom, double colTo, double inset, double topFrac, double bottomFrac, int colour) {
        double left = frame.ox() + colFrom * frame.px() - inset;
        double right = frame.ox() + colTo * frame.px() + inset;
        double top, bottom;
        if (frame.fromAbove()) {
            top = frame.oy() + (row + topFrac) * frame.px() - inset;
            bottom = frame.oy() + (row + bottomFrac) * frame.px() + inset;
        } else {
            top = frame.oy() + (frame.rows() - row - 1 + topFrac) * frame.px() - inset;
            bottom = frame.oy() + (frame.rows() - row - 1 + bottomFrac) * frame.px() + inset;
        }
        double[] ds = frame.turn(left, top);
        double[] ds1 = frame.turn(right, top);
        double[] ds2 = frame.turn(right, bottom);
        double[] ds3 = frame.turn(left, bottom);
        quadCw(ds[0], ds[1], ds1[0], ds1[1], ds2[0], ds2[1], ds3[0], ds3[1], colour);
    }

    private void drawShip(AerialView.Side side, ShipFrame frame, boolean upper, boolean withGas) {
        int rows = upper ? side.topRows() : side.rows();
        int cols = side.cols();

        // Records the first and last rows holding any envelope cell. Breaking after the first hit
        // in a row is enough because only the row number matters. lastRow stays -1 with no
        // envelope, which later skips fabric and gas.
        int firstRow = rows, lastRow = -1;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                if (cellKind(side, upper, col, row) == 2) {
                    firstRow = Math.min(firstRow, row);
                    lastRow = Math.max(lastRow, row);
                    break;
                }
            }
        }

        // Every filled run is first drawn in black, grown by 0.35 of a cell clamped to 0.6..1.2
        // px. The fills that follow use a smaller inset, so black shows only as a rim around the
        // shape. Drawing the outline after the fills would cover them.
        double inset = Math.max(0.6, Math.min(1.2, frame.px() * 0.35));
        for (int row = 0; row < rows; row++) {
            // Dark outline under every run of filled cells.
            for (int col = 0; col < cols; ) {
                if (cellKind(side, upper, col, row) == 0) {
                    col++;
                } else {
                    int start = col;
                    while (col < cols && cellKind(side, upper, col, row) != 0) {
                        col++;
                    }
                    runQuad(frame, row, start, col, inset, 0.0, 1.0, 0xFF000000);
                }
            }
        }

        // Runs split wherever the kind changes, so hull and envelope get separate colours.
        // Envelope rows are shaded by fabric() according to where they sit between firstRow and
        // lastRow.
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; ) {
                int kind = cellKind(side, upper, col, row);
                if (kind == 0) {
                    col++;
                    continue;
                }
                int start = col;
                while (col < cols && cellKind(side, upper, col, row) == kind) {
                    col++;
                }
                runQuad(frame, row, start, col, 0.35, 0.0, 1.0, kind == 2 ? fabric(row, firstRow, lastRow, upper) : 0xFF7F847D);
            }
        }

        // Edge strip height, as a fraction of a cell, aims at about 1.2 px and is kept within
        // 0.2..0.45. At px 4 this gives 0.3, i.e. 1.2 px.
        double edgeH = Math.max(0.2, Math.min(0.45, 1.2 / Math.max(1, frame.px())));
        for (int row = 0; row < rows; row++) {
            // ca is the row above on screen. Top-view rows run downward, so it is row - 1;
            // side-view rows run upward, so it is row + 1. Hull cells with an empty cell there get
            // a strip along their top edge.
            int ca = upper ? row - 1 : row + 1;
            boolean topSide = upper;
            for (int col = 0; col < cols; ) {
                boolean top = cellKind(side, upper, col, row) == 1 && cellKind(side, upper, col, ca) == 0;
                if (!top) {
                    col++;
                    continue;
                }
                int start = col;
                while (col < cols && cellKind(side, upper, col, row) == 1 && cellKind(side, upper, col, ca) == 0) {
                    col++;
                }
                if (topSide) {
                    runQuad(frame, row, start, col, 0.0, 0.0, edgeH, 0xFFA8ADA5);
                } else {
                    runQuad(frame, row, start, col, 0.0, 0.0, edgeH, 0xFFA8ADA5);
                }
            }
        }

        // Joints between neighbouring hull cells.
        boolean fine = frame.px() >= 4;
        // Hull joints are drawn only at 5 px per cell or more. Each is a ±0.06-cell band, first at
        // every boundary between two hull cells side by side, then along boundaries with the
        // previous row.
        if (frame.px() >= 5) {
            int seam = alpha(0xFF553A1F, 154);
            for (int row = 0; row < rows; row++) {
                for (int col = 1; col < cols; col++) {
                    if (cellKind(side, upper, col, row) == 1 && cellKind(side, upper, col - 1, row) == 1) {
                        runQuad(frame, row, col - 0.06, col + 0.06, 0, 0, 1, seam);
                    }
                }
                if (row == 0) {
                    continue;
                }
                for (int col = 0; col < cols; ) {
                    if (cellKind(side, upper, col, row) != 1 || cellKind(side, upper, col, row - 1) != 1) {
                        col++;
                        continue;
                    }
                    int start = col;
                    while (col < cols && cellKind(side, upper, col, row) == 1 && cellKind(side, upper, col, row - 1) == 1) {
                        col++;
                    }
                    // In the top view row - 1 lies above on screen, so the joint sits at this
                    // row's top edge. In the side view row - 1 lies below, so the joint sits at
                    // the bottom edge.
                    if (upper) {
                        runQuad(frame, row, start, col, 0, -0.06, 0.06, seam);
                    } else {
                        runQuad(frame, row, start, col, 0, 0.94, 1.06, seam);
                    }
                }
            }
        }

        // Without envelope rows there are no fabric seams and no gas to draw.
        if (lastRow < 0) {
            return;
        }

        // Seam spacing in columns is 1 from 4 px per cell upward. Below that, seams are about 6 px
        // apart and never closer than 3 columns: px 2 gives 3 and px 1 gives 6.
        int seamStep = fine ? 1 : Math.max(3, (int) Math.ceil(6 / Math.max(0.5, frame.px())));
        if (fine) {
            int horizontal = 0x26000000;
            for (int row = 1; row < rows; row++) {
                for (int col = 0; col < cols; ) {
                    if (cellKind(side, upper, col, row) != 2 || cellKind(side, upper, col, row - 1) != 2) {
                        col++;
                        continue;
                    }
                    int start = col;
                    while (col < cols && cellKind(side, upper, col, row) == 2 && cellKind(side, upper, col, row - 1) == 2) {
                        col++;
                    }
                    runQuad(frame, row, start, col, 0, upper ? -0.05 : 0.95, upper ? 0.05 : 1.05, horizontal);
                }
            }
        }
        // Each seam column is traced through every unbroken run of envelope rows, so a gap in the
        // envelope breaks the line.
        for (int seamCol = seamStep; seamCol < cols; seamCol += seamStep) {
            for (int row = 0; row < rows; ) {
                if (cellKind(side, upper, seamCol, row) != 2) {
                    row++;
                    continue;
                }
                int start = row;
                while (row < rows && cellKind(side, upper, seamCol, row) == 2) {
                    row++;
                }
                seam(frame, seamCol, start, row);
            }
        }

        if (!withGas) {
            return;
        }
        double gasShare = gasShare();
        // The negated comparison also returns on NaN.
        if (!(gasShare > 0.005)) {
            return;
        }
        // Gas fills whole envelope rows in proportion to the fill ratio, capped at 1. It starts at
        // lastRow and works toward firstRow. Envelope rows 3..12 at 45 % give round(4.5) = 5 rows,
        // 12 down to 8.
        int gasRows = (int) Math.round((lastRow - firstRow + 1) * Math.min(1.0, gasShare));
        int gasColour = steamy() ? 0xFFE8F4FF : 0xFFFF9E2C;
        for (int row = lastRow; row > lastRow - gasRows && row >= firstRow; row--) {
            // depth runs from 0 at lastRow to 1 at the last gas row. Opacity falls linearly to 40
            // % of the base: steam goes from 80 to 32, otherwise from 70 to 28.
            double depth = gasRows <= 1 ? 0 : (double) (lastRow - row) / (gasRows - 1);
            int alpha = alpha(gasColour, (int) Math.round((steamy() ? 80 : 70) * (1.0 - 0.6 * depth)));
            for (int col = 0; col < cols; ) {
                if (cellKind(side, upper, col, row) != 2) {
                    col++;
                    continue;
                }
                int start = col;
                while (col < cols && cellKind(side, upper, col, row) == 2) {
                    col++;
                }
                runQuad(frame, row, start, col, 0.35, 0.0, 1.0, alpha);
            }
        }
    }

    /**
     * Shades an envelope row by its place between low and high. The side view brightens toward
     * high, while the top view peaks mid-way and darkens toward both ends. Shade is raised to the
     * power 0.8 and mapped to 0.15..1 of the way from the first colour to the second. Side view
     * with low 3, high 13 and index 8 gives 0.15 + 0.85 * 0.5^0.8 ≈ 0.64. max(1.0, ...) prevents
     * division by zero for a single-row envelope.
     */
    private static int fabric(int index, int low, int high, boolean upper) {
        double frac = (index - low) / Math.max(1.0, high - low);
        double shade = upper ? 1 - Math.abs(frac - 0.5) * 2 : frac;
        return mix(0xFFA6AAAB, 0xFFF6F6F4, 0.15 + 0.85 * Math.pow(Math.max(0, Math.min(1, shade)), 0.8));
    }

    /**
     * Draws a 1 px line on the left boundary of column col, from startRow to endRow (exclusive).
     * In the side view the span is flipped into screen order, so endRow gives the upper end.
     */
    private void seam(ShipFrame frame, int col, int startRow, int endRow) {
        double x = frame.ox() + col * frame.px();
        double y1, y2;
        if (frame.fromAbove()) {
            y1 = frame.oy() + startRow * frame.px();
            y2 = frame.oy() + endRow * frame.px();
        } else {
            y1 = frame.oy() + (frame.rows() - endRow) * frame.px();
            y2 = frame.oy() + (frame.rows() - startRow) * frame.px();
        }
        double[] ds = frame.turn(x, y1);
        double[] ds1 = frame.turn(x, y2);
        line(ds[0], ds[1], ds1[0], ds1[1], 1, 0x26000000);
    }

    private double gasShare() {
        // Sums gas, counting negatives as 0, over balloons with positive capacity and divides by
        // their summed capacity. Returns 0 when there is no capacity. The result can exceed 1,
        // which is why the gas fill clamps it.
        double gas = 0, capacity = 0;
        for (AerialView.Balloon balloon : v.balloons()) {
            if (!(balloon.capacity() > 0)) {
                continue;
            }
            gas += Math.max(0, balloon.gas());
            capacity += balloon.capacity();
        }
        return capacity > 0 ? gas / capacity : 0;
    }

    private boolean steamy() {
        // True when steam holds more than half of all gas across every balloon, including those
        // with no capacity. With no gas at all it returns false.
        double steam = 0, total = 0;
        for (AerialView.Balloon balloon : v.balloons()) {
            total += Math.max(0, balloon.gas());
            if ("steam".equals(balloon.kind())) {
                steam += Math.max(0, balloon.gas());
            }
        }
        return total > 0 && steam > total / 2;
    }

    private void forces(AerialView.Side side, ShipFrame frame, int left, int top, int right, int bottom) {
        AerialView.Flight flight = v.flight();
        // Markers must fall inside the panel shrunk by 4 px. Anything outside is skipped, not
        // clamped.
        double minX = left + 4, minY = top + 4, maxX = right - 4, maxY = bottom - 4;

        for (int index = 0; index < v.balloons().size(); index++) {
            AerialView.Balloon balloon = v.balloons().get(index);
            // Marker sits just below the envelope, or two blocks under the balloon if there is none.
            double envelopeBottom = envelopeBottom(side, balloon.lon());
            double[] ds = frame.at(balloon.lon(), Double.isFinite(envelopeBottom)
                    ? envelopeBottom - 0.4
                    : balloon.up() - 2);
            if (!inBox(ds, minX, minY, maxX, maxY)) {
                continue;
            }
            // Lit burners draw a flame scaled by the lit fraction, which is 1 when heaters is 0 to
            // avoid dividing by zero. Otherwise a small grey square is drawn.
            if (balloon.lit() > 0) {
                flame(ds[0], ds[1], balloon.heaters() > 0 ? (double) balloon.lit() / balloon.heaters() : 1, index, frame, false);
            } else {
                square(ds[0], ds[1], 1.2, 0xFF808080);
            }
            // Tooltip for a 9 by 10 px area around the marker. It shows the balloon label (B1, B2
            // and so on in list order), kind, gas, capacity and lift, then the burner count, and a
            // hand-driven note when the balloon is not driven.
            List<String> list = new ArrayList<>();
            list.add(tr("side.balloon", "B" + (index + 1), tr("kind." + balloon.kind()), num0(balloon.gas()), num0(balloon.capacity()), pct(balloon.lift())));
            list.add(tr("side.burners", balloon.lit(), balloon.heaters()));
            if (!balloon.driven()) {
                list.add(tr("side.balloon.hand"));
            }
            hit((int) ds[0] - 4, (int) ds[1] - 6, 9, 10, null, null, list);
        }
        for (int index = 0; index < v.engines().size(); index++) {
            AerialView.Engine engine = v.engines().get(index);
            double[] ds = frame.at(engine.lon(), engine.up());
            if (inBox(ds, minX, minY, maxX, maxY)) {
                engineGlyph(frame, ds, engine, index, false);
            }
        }

        // Lift acts at the lift-weighted centre of the balloons.
        double weightScale = 1 + load();
        // Negative lift counts as 0 in both the total and the weighted sums, so the centre is an
        // average over the lifting balloons only.
        double totalLift = 0, liftLon = 0, liftUp = 0;
        for (AerialView.Balloon balloon : v.balloons()) {
            double lift = Math.max(0, balloon.lift());
            totalLift += lift;
            liftLon += lift * balloon.lon();
            liftUp += lift * balloon.up();
        }
        // at(0, 0) is the pivot itself, so this is the centre of mass on screen.
        double[] ds = frame.at(0, 0);
        // The base arrow length is 20 % of the panel height, clamped to 10..26 px.
        double arrowLength = Math.max(10, Math.min(26, (bottom - top) * 0.2));

        // Status tags stack downward from 16 px below the top. labelY moves 12 px only when tag()
        // returns true, so a refused tag leaves no gap.
        int labelY = top + 16;
        // staff 2 selects the locked text; any other non-zero value selects the plain one.
        if (v.staff() != AerialView.STAFF_NONE && tag(tr(v.staff() == AerialView.STAFF_LOCKED ? "side.staff_locked" : "side.staff"), left + 4, labelY, 0xFFFFAA00, left, top, right, bottom)) {
            labelY += 12;
        }

        // The navigation tag shows when mode is 4 or leave equals the GO_TO ordinal. Source 1
        // names a lodestone and anything else a table. The tooltip lists line, coordinates and an
        // optional table note, or the problem text when nothing was found. No hover area is added
        // for an empty list.
        if (v.mode() == MODE_GO_TO || v.leave() == LeaveMode.GO_TO.ordinal()) {
            AerialView.Nav nav = v.nav();
            List<String> list = new ArrayList<>();
            String s;
            if (nav.found()) {
                s = tr("goto.tag", tr(nav.source() == AerialView.NAV_LODESTONE ? "goto.lodestone" : "goto.table"), num0(nav.distance()));
                list.add(tr("goto.line", tr(nav.source() == AerialView.NAV_LODESTONE ? "goto.lodestone" : "goto.table"), num0(nav.distance()), heading3(nav.bearing())));
                list.add(tr("goto.at", num0(nav.x()), num0(nav.y()), num0(nav.z())));
                if (nav.tableElsewhere()) {
                    list.add(tr("goto.table_elsewhere"));
                }
            } else {
                s = tr("goto.none");
                if (!nav.problem().isEmpty()) {
                    list.add(nav.problem());
                }
            }
            if (tag(s, left + 4, labelY, nav.found() ? 0xFF55FFFF : 0xFFFFAA00, left, top, right, bottom)) {
                if (!list.isEmpty()) {
                    hit(left + 4, labelY, host.width(s) + 4, 10, null, null, list);
                }
                labelY += 12;
            }
        }

        if (flight.weighing() && tag(tr("side.weighing"), left + 4, labelY, 0xFFFFAA00, left, top, right, bottom)) {
            labelY += 12;
        }
        // The load tag is last in the stack, so labelY is not advanced after it.
        if (load() > 0.02 && Float.isFinite(v.mass())) {
            tag(tr("side.load", big(v.mass() * load())), left + 4, labelY, 0xFFFFAA00, left, top, right, bottom);
        }

        if (totalLift > 0.001) {
            double[] liftPoint = frame.at(liftLon / totalLift, liftUp / totalLift);
            // Arrow length scales with lift relative to the weight, capped at twice the base length.
            double liftArrow = arrowLength * Math.min(2.0, totalLift / weightScale);
            // Example: lift 1.5 with load 0.25 gives 1.5 / 1.25 = 1.2 times the base length.
            // dir(0, 1) is world-up, rotated with the side view.
            double[] liftDir = frame.dir(0, 1);
            if (inBox(liftPoint, minX, minY, maxX, maxY)) {
                double tipX = liftPoint[0] + liftDir[0] * liftArrow;
                double tipY = liftPoint[1] + liftDir[1] * liftArrow;
                outlinedArrow(liftPoint[0], liftPoint[1], tipX, tipY, 2.0, 4.0, 0xFFFFFF55);
                // The hover box spans from the base upward by the arrow length, which matches an
                // arrow pointing straight up.
                hit((int) liftPoint[0] - 4, (int) (liftPoint[1] - liftArrow), 9, (int) liftArrow + 4, null, null, List.of(tr("side.lift", pct(totalLift))));
                String s = tr("side.lift.tag", pct(totalLift));
                // The label goes right of the tip, or left of it if tag() returns false.
                if (!tag(s, (int) tipX + 5, (int) tipY - 5, 0xFFFFFF55, left, top, right, bottom)) {
                    tag(s, (int) tipX - host.width(s) - 9, (int) tipY - 5, 0xFFFFFF55, left, top, right, bottom);
                }
            }
        }

        // The weight arrow starts 4 px below the centre of mass and points straight down; it is
        // not rotated with the frame. Weight is mass × (1 + load), and the load share is appended
        // only when load exceeds 0.005.
        if (inBox(ds, minX, minY, maxX, maxY)) {
            outlinedArrow(ds[0], ds[1] + 4, ds[0], ds[1] + 4 + arrowLength, 2.0, 4.0, 0xFFE8E8E8);
            centreOfMass(ds[0], ds[1]);
            List<String> list = new ArrayList<>();
            list.add(tr("side.com"));
            list.add(tr("side.weight", big(v.mass() * (1 + load())), load() > 0.005 ? tr("side.weight.load", big(v.mass() * load())) : ""));
            hit((int) ds[0] - 4, (int) ds[1] - 4, 9, (int) arrowLength + 10, null, null, list);
            String s = tr("side.weight.tag", big(v.mass() * (1 + load())));
            int tagY = (int) (ds[1] + 4 + arrowLength) - 6;
            if (!tag(s, (int) ds[0] + 6, tagY, 0xFFF2F2F2, left, top, right, bottom)) {
                tag(s, (int) ds[0] - host.width(s) - 10, tagY, 0xFFF2F2F2, left, top, right, bottom);
            }
        }
    }

    private void outlinedArrow(double x1, double y1, double x2, double y2, double shaftWidth, double headSize, int colour) {
        // The arrow is drawn twice. First comes a black one, 2 px wider, with a head 1.8 larger,
        // reaching 1 px behind the tail and 1.5 px past the tip. The coloured arrow on top then
        // leaves a dark outline. Zero-length arrows are skipped, because the unit vector would
        // divide by zero.
        double dx = x2 - x1;
        double dy = y2 - y1;
        double hypot = Math.hypot(dx, dy);
        if (hypot < 1.0E-6) {
            return;
        }
        double ux = dx / hypot;
        double uy = dy / hypot;
        arrow(x1 - ux, y1 - uy, x2 + ux * 1.5, y2 + uy * 1.5, shaftWidth + 2.0, headSize + 1.8, 0xFF000000);
        arrow(x1, y1, x2, y2, shaftWidth, headSize, colour);
    }

    /**
     * Gives the share of weight taken by the negated hidden force, never below zero. With mass
     * 1000, gravity 9.8 and hidden -4900 the result is 0.5. A positive hidden value gives 0. A
     * non-finite hidden value or a non-positive weight also gives 0.
     */
    private double load() {
        float hidden = v.learned().hidden();
        double nominal = v.mass() * v.gravity();
        return (Float.isFinite(hidden) && nominal > 0) ? Math.max(0, -hidden / nominal) : 0;
    }

    /**
     * Finds the column under worldX, then scans rows upward from row 0 and returns the height of
     * the first env cell. Example: originLon 10, cell 0.5 and worldX 11.2 give column floor(2.4) =
     * 2. NaN means the point is outside the grid or the column has no env cell.
     */
    private static double envelopeBottom(AerialView.Side side, double worldX) {
        int c = (int) Math.floor((worldX - side.originLon()) / side.cell());
        if (c < 0 || c >= side.cols()) return Double.NaN;
        for (int r = 0; r < side.rows(); r++) {
            if (side.env(c, r)) return side.originUp() + r * side.cell();
        }
        return Double.NaN;
    }

    private static boolean inBox(double[] p, double x, double y, double x1, double y1) {
        return p[0] >= x && p[0] <= x1 && p[1] >= y && p[1] <= y1;
    }

    private static double glyphScale(ShipFrame f) {
        // Clamps pixels-per-block divided by 3.5 to the range 1 to 1.7. At 7 px per block this
        // gives 2, clamped to 1.7. At 3.5 or fewer it gives 1, so glyphs never shrink below base
        // size.
        return Math.max(1.0, Math.min(1.7, f.pxPerBlock() / 3.5));
    }

    /** One flickering flame: a yellow core inside an orange outer flame, with
     *  an ember past the tip. Intensity sets both length and width. */
    private void flame(double x, double y, double intensity, int phase, ShipFrame f, boolean showSmoke) {
        double sc = glyphScale(f);
        // Maps intensity, clamped to 0..1, onto 0.5..1, so even an idle flame keeps half its size.
        double k = 0.5 + 0.5 * Math.max(0, Math.min(1, intensity));
        // Length flickers through six steps from 5 to about 6.67 before scaling. phase*5 shifts
        // each flame to a different step.
        double len = (5 + 2 * ((ticks + phase * 5) % 6 / 6.0)) * k * sc;
        double w = 2.2 * k * sc + 0.6;
        // d is the across-ship screen direction and p is perpendicular to it. The base spans ±w
        // along p and the tip sits len along d.
        double[] d = f.dir(0, 1);
        double[] p = { -d[1], d[0] };
        triangle((float) (x - p[0] * w), (float) (y - p[1] * w),
                (float) (x + p[0] * w), (float) (y + p[1] * w),
                (float) (x + d[0] * len), (float) (y + d[1] * len), 0xFFFF8A1E);

        // Core: a shorter yellow triangle inside the orange one.
        triangle((float) (x - p[0] * w * 0.5), (float) (y - p[1] * w * 0.5),
                (float) (x + p[0] * w * 0.5), (float) (y + p[1] * w * 0.5),
                (float) (x + d[0] * len * 0.6), (float) (y + d[1] * len * 0.6), 0xFFFFE66D);

        // A lone ember streaking out past the tip.
        double fade = ((ticks + phase * 7) % 12) / 12.0;
        double ex = x + p[0] * (fade - 0.5) * w + d[0] * (len + 2 + 5 * fade * sc);
        double ey = y + d[1] * (len + 2 + 5 * fade * sc);
        // The ember fades from alpha 220 to 0 over its 12-tick cycle as it drifts outward.
        square(ex, ey, 0.6 * sc, alpha(0xFFFFE66D, (int) (220 * (1 - fade))));
    }

    /** Draws one engine on a ship view: a nozzle for thrusters, a propeller
     *  for the others, with its push direction and a clickable tooltip. */
    private void engineGlyph(ShipFrame f, double[] pos, AerialView.Engine e, int index,
                             boolean elected) {
        boolean trouble = engineTrouble(e);
        // State code 4 is treated as cooling here, which dims the glyph colour and suppresses the
        // push arrow.
        boolean cooling = e.state() == AerialView.ENGINE_OFF;
        double power = Math.abs(e.push());
        // A reversed push points the other way; everything below uses the resultant.
        int spray = e.push() < 0 ? e.dir() ^ 1 : e.dir();
        double[] dir = pushDir(f, spray);
        double sc = glyphScale(f);

        // Ring for the elected engine, drawn first so the glyph covers its inner part.
        if (elected) ring(pos[0], pos[1], 6 * sc, 6 * sc + 1.5, 0xFFFFFF55);

        if (e.thruster()) {
            double ax = -dir[0], ay = -dir[1];           // exhaust trails opposite
            double px = -ay * sc, py = ax * sc;          // across the nozzle
            int dome = trouble ? mix(0xFFFF5555, 0xFF6B6B6B, 0.35)
                    : cooling ? mix(0xFF6B6B6B, 0xFF383838, 0.5) : 0xFF6B6B6B;
            // pushDir returns a zero vector when the push is perpendicular to this view.
            if (dir[0] == 0 && dir[1] == 0) {
                // Push out of the view's plane: drawn as a round dome.
                disc(pos[0], pos[1], 3.4 * sc, 0xFF000000);
                disc(pos[0], pos[1], 3.4 * sc - 0.8, dome);
                disc(pos[0], pos[1], 1.2 * sc, 0xFFE4B763);
            } else {
                double len = 4.4 * sc;
                // The black quad is drawn first and a slightly inset coloured quad on top, giving
                // an outline. The nozzle widens from 1.9 to 2.9 units across as it extends len
                // along the exhaust.
                quadCw(pos[0] + px * 1.9, pos[1] + py * 1.9,
                        pos[0] - px * 1.9, pos[1] - py * 1.9,
                        pos[0] - px * 2.9 + ax * len, pos[1] - py * 2.9 + ay * len,
                        pos[0] + px * 2.9 + ax * len, pos[1] + py * 2.9 + ay * len,
                        0xFF000000);
                quadCw(pos[0] + px * 1.2, pos[1] + py * 1.2,
                        pos[0] - px * 1.2, pos[1] - py * 1.2,
                        pos[0] - px * 2.1 + ax * (len - 0.8), pos[1] - py * 2.1 + ay * (len - 0.8),
                        pos[0] + px * 2.1 + ax * (len - 0.8), pos[1] + py * 2.1 + ay * (len - 0.8),
                        dome);
                line(pos[0] + px * 1.5 + ax * 0.8 * sc, pos[1] + py * 1.5 + ay * 0.8 * sc,
                        pos[0] - px * 1.5 + ax * 0.8 * sc, pos[1] - py * 1.5 + ay * 0.8 * sc,
                        sc, 0xFFE4B763);
                // Pushes of 0.03 or less, and engines in trouble, show no flame or smoke.
                if (power > 0.03 && !trouble) {
                    // Example: power 0.5 with (ticks + index*3) % 5 == 2 gives 4 + 5 + 0.8 = 9.8,
                    // times sc.
                    double thruster = (4 + 10 * power + 2 * ((ticks + index * 3) % 5 / 5.0)) * sc;
                    double bx = pos[0] + ax * len, by = pos[1] + ay * len;   // out the nozzle lip
                    for (int i = 0; i < 3; i++) {                            // three smoke puffs
                        // The three puffs are 7 ticks apart in a 21-tick cycle, so each is at a
                        // different fade. Older puffs sit farther out, wider and fainter.
                        double fade = ((ticks + index * 5 + i * 7) % 21) / 21.0;
                        double at = thruster + (2 + fade * 12) * sc;
                        square(bx + ax * at + px * (i - 1) * 1.5 * fade,
                                by + ay * at + py * (i - 1) * 1.5 * fade,
                                (1 + 1.6 * fade) * sc, alpha(0x70B4B4B4, (int) (112 * (1 - fade))));
                    }
                    triangle((float) (bx + px * 2.2), (float) (by + py * 2.2),
                            (float) (bx - px * 2.2), (float) (by - py * 2.2),
                            (float) (bx + ax * thruster), (float) (by + ay * thruster), 0xFFFF8A1E);
                    triangle((float) (bx + px * 1.1), (float) (by + py * 1.1),
                            (float) (bx - px * 1.1), (float) (by - py * 1.1),
                            (float) (bx + ax * thruster * 0.6), (float) (by + ay * thruster * 0.6), 0xFFFFE66D);
                }
            }
        } else {
            // A propeller: a blade across the push direction, or a ring when
            // the push leaves the view's plane.
            double ax = -dir[1], ay = dir[0];
            boolean tucked = dir[0] == 0 && dir[1] == 0;
            int light = trouble ? mix(0xFFFF5555, 0xFF9E6947, 0.35)
                    : cooling ? mix(0xFF9E6947, 0xFF383838, 0.5) : 0xFF9E6947;
            double glyph = 5 * sc;                         // blade half-length
            if (tucked) {
                ring(pos[0], pos[1], 3.0 * sc, 3.0 * sc + 1.6, 0xFF000000);
                ring(pos[0], pos[1], 3.0 * sc + 0.4, 3.0 * sc + 1.2, light);
            } else {
                boolean throttling = power > 0.03 && !trouble && !cooling;
                // A running propeller's blade swings in length, over a faint blur.
                double half = throttling ? glyph * Math.abs(Math.cos(ticks * 0.9 + index * 1.7)) : glyph;
                if (throttling) line(pos[0] - ax * glyph, pos[1] - ay * glyph,
                        pos[0] + ax * glyph, pos[1] + ay * glyph, 2.6 * sc, 0x40FFFFFF);
                line(pos[0] - ax * (half + 0.6), pos[1] - ay * (half + 0.6),
                        pos[0] + ax * (half + 0.6), pos[1] + ay * (half + 0.6),
                        1.4 * sc + 1.0, 0xFF000000);
                line(pos[0] - ax * half, pos[1] - ay * half,
                        pos[0] + ax * half, pos[1] + ay * half,
                        1.4 * sc, light);
            }
            square(pos[0], pos[1], 1.2 * sc + 0.7, 0xFF000000);
            square(pos[0], pos[1], 1.2 * sc, trouble ? 0xFFFF5555 : 0xFFE4B763);
        }
        // Push out of the view's plane gets a dot or a cross by its side;
        // push in the plane gets an arrow whose length grows with the push.
        if (dir[0] == 0 && dir[1] == 0) {
            // Out-of-plane push draws a dot for spray 4 in the side view or spray 2 from above.
            // Every other out-of-plane case gets a cross.
            if ((spray == 4 && !f.fromAbove()) || (spray == 2 && f.fromAbove())) {
                square(pos[0], pos[1], 0.9 * sc, 0xFF000000);
            } else {
                double spin = 1.8 * sc;
                line(pos[0] - spin, pos[1] - spin, pos[0] + spin, pos[1] + spin, 0.9 * sc, 0xFF000000);
                line(pos[0] - spin, pos[1] + spin, pos[0] + spin, pos[1] - spin, 0.9 * sc, 0xFF000000);
            }
        } else if (power > 0.03 && !cooling) {
            // Arrow length runs from 5 to 16 px, capped at power 1. Unlike the glyph, it is not
            // multiplied by sc.
            double arrow = 5 + 11 * Math.min(1, power);
            double ox = pos[0] + dir[0] * 5.5 * sc, oy = pos[1] + dir[1] * 5.5 * sc;
            outlinedArrow(ox, oy, ox + dir[0] * arrow, oy + dir[1] * arrow, 1.4, 3.5,
                    trouble ? 0xFFFF5555 : 0xFF55FF55);
        }

        List<String> help = new ArrayList<>();
        help.add(tr("side.engine", engineName(index), engineNow(e)));
        // Copied into a local so the click lambda captures the position at draw time.
        long pos_ = e.pos();
        // The hit square is 2*hr+1 wide and centred on the glyph.
        int hr = (int) Math.ceil(5 * sc);
        hit((int) pos[0] - hr, (int) pos[1] - hr, hr * 2 + 1, hr * 2 + 1,
                () -> { pickedEngine = pos_; if (page == Page.FLIGHT) setPage(Page.ENGINES); },
                null, help);
    }

    /**
     * Codes 0 and 1 point along the ship in either direction. Codes 2 and 3 point across only in
     * the side view, and 4 and 5 only from above. In the other view they return a zero vector.
     * default covers 5 and any unlisted code.
     */
    private static double[] pushDir(ShipFrame f, int dir) {
        return switch (dir) {
            case AerialView.DIR_AHEAD -> f.dir(1, 0);
            case AerialView.DIR_ASTERN -> f.dir(-1, 0);
            case AerialView.DIR_UP -> f.fromAbove() ? new double[]{0, 0} : f.dir(0, 1);
            case AerialView.DIR_DOWN -> f.fromAbove() ? new double[]{0, 0} : f.dir(0, -1);
            case AerialView.DIR_RIGHT -> f.fromAbove() ? f.dir(0, 1) : new double[]{0, 0};
            default -> f.fromAbove() ? f.dir(0, -1) : new double[]{0, 0};
        };
    }

    /** The ship's centre of mass as a bullseye marker. */
    private void centreOfMass(double x, double y) {
        // The black disc is 0.9 px wider than the white one, leaving a rim.
        disc(x, y, 4.4, 0xFF000000);
        disc(x, y, 3.5, 0xFFFFFFFF);
        // Two fans of three 30° wedges, starting at 0 and at π, blacken opposite quarters of the
        // disc.
        for (int r = 0; r < 2; r++) {
            double start = r * Math.PI;
            for (int k = 0; k < 3; k++) {
                double a0 = start + k * Math.PI / 6;
                double a1 = start + (k + 1) * Math.PI / 6;
                triangle((float) x, (float) y,
                    (float) (x + 3.5 * Math.cos(a0)), (float) (y + 3.5 * Math.sin(a0)),
                    (float) (x + 3.5 * Math.cos(a1)), (float) (y + 3.5 * Math.sin(a1)), 0xFF000000);
            }
        }
    }

    /** Each control surface inside the box, drawn at its deflected angle. */
    private void finMarks(ShipFrame f, int x, int y, int x1, int y1) {
        for (int i = 0; i < v.surfaces().size(); i++) {
            AerialView.Surface fin = v.surfaces().get(i);
            double[] sp = f.at(fin.lon(), finUp(fin));
            // Fins within 6 px of the box edge are skipped, so glyphs never spill past the
            // picture.
            if (!inBox(sp, x + 6, y + 6, x1 - 6, y1 - 6)) continue;
            AerialSetup.SurfaceRole role = AerialSetup.SurfaceRole.byOrdinal(fin.role());
            // Only fins with a role other than OFF can warn, and they warn when not assembled or
            // not locked.
            boolean warn = role != AerialSetup.SurfaceRole.OFF
                    && (!fin.assembled() || !fin.locked());
            boolean poked = fin.pos() == pickedFin;
            int ink = warn ? 0xFFFF5555 : role == AerialSetup.SurfaceRole.OFF ? 0xFF808080 : 0xFFE4B763;
            if (poked) ring(sp[0], sp[1], 6, 7.5, 0xFFFFFF55);
            // A non-finite angle is drawn as 0. Otherwise the angle is clamped to ±60° before
            // conversion.
            double a = Math.toRadians(Double.isFinite(fin.angle())
                    ? clamp(fin.angle(), -60.0, 60.0) : 0);
            // The fin points backwards, tilted by its angle; hinge kinds other
            // than 1 tilt less.
            double[] tip = f.dir(-Math.cos(a), Math.sin(a) * (fin.hinge() == 1 ? 1 : 0.35));
            // A 9 px black line under an 8 px coloured line outlines the fin on all sides except
            // its hinge.
            line(sp[0], sp[1], sp[0] + tip[0] * 9, sp[1] + tip[1] * 9, 2.2, 0xFF000000);
            line(sp[0], sp[1], sp[0] + tip[0] * 8, sp[1] + tip[1] * 8, 1.4, ink);
            disc(sp[0], sp[1], 2.4, 0xFF000000);
            disc(sp[0], sp[1], 1.6, ink);
            long pos = fin.pos();
            // Clicking a fin only sets pickedFin. Unlike an engine click, it never changes page.
            hit((int) sp[0] - 5, (int) sp[1] - 5, 11, 11,
                    () -> pickedFin = pos, null, List.of(finName(i) + ": " + finAt(fin)));
        }
    }

    /**
     * With no finite height, the fin is placed at half the side grid's height: originUp +
     * rows*cell/2.
     */
    private double finUp(AerialView.Surface fin) {
        return Float.isFinite(fin.up()) ? fin.up()
                : v.side().originUp() + v.side().rows() * v.side().cell() * 0.5;
    }

    /** Top view: the ship's footprint from the top tiles, or a notice when
     *  there are none. */
    private ShipFrame topView(int x, int y, int x1, int y1, String caption) {
        // Returns null when the side has no columns or no top rows, so callers must check before
        // using the frame.
        pictureBox(x, y, x1, y1, false);
        tag(caption, x + 4, y + 4, 0xFFF2F2F2, x, y, x1, y1);
        AerialView.Side side = v.side();
        if (side.cols() <= 0 || side.topRows() <= 0) {
            String none = fit(tr("side.none"), x1 - x - 16);
            tag(none, (x + x1) / 2 - host.width(none) / 2 - 2, (y + y1) / 2 - 5,
                    0xFFF2F2F2, x, y, x1, y1);
            return null;
        }
        ShipFrame f = frame(side, x + 10, y + 16, x1 - 18, y1 - 10, true, 0);
        // Plan-view shadow.
        double off = Math.max(2, Math.min(6, f.px() * 0.8));
        // A copy of the frame shifted by off, with cos 1 and sin 0, so the shadow is never turned.
        ShipFrame sh = new ShipFrame(f.ox() + off, f.oy() + off, f.px(), f.rows(), true,
                f.originLon(), f.originAcross(), f.cell(), f.comX() + off, f.comY() + off, 1, 0);
        // Consecutive non-zero cells in a row merge into one quad from c0 to c, drawing each run
        // once rather than cell by cell.
        for (int r = 0; r < side.topRows(); r++) {
            int c = 0;
            while (c < side.cols()) {
                if (cellKind(side, true, c, r) == 0) { c++; continue; }
                int c0 = c;
                while (c < side.cols() && cellKind(side, true, c, r) != 0) c++;
                runQuad(sh, r, c0, c, 0, 0, 1, 0x48000000);
            }
        }
        // Drawn after the shadow so the ship covers it.
        drawShip(side, f, true, false);
        // Nose arrow.
        double bx = f.ox() + side.cols() * f.px() + 3, by = f.comY();
        // The nose arrow and its tooltip appear only when 12 px fit before the right edge.
        if (bx + 12 < x1) {
            outlinedArrow(bx, by, bx + 10, by, 2.0, 4.0, 0xFFFFFF55);
            hit((int) bx - 2, (int) by - 6, 16, 12, null, null, List.of(tr("top.nose")));
        }
        return f;
    }

    private void notesRow(int x, int y, int x1) {
        List<String> notes = v.notes();
        if (notes.isEmpty()) {
            // No notes: show the control hint instead.
            textFit(v.pilot().isEmpty() && v.onCraft() ? sitHint() : keysHint(),
                x, y + 2, x1 - x, 0xFF808080);
            return;
        }
        String more = notes.size() > 1 ? tr("notes.more", notes.size() - 1) : "";
        // Reserves width for the "more" counter so the first note is trimmed instead of
        // overlapping it.
        int moreW = more.isEmpty() ? 0 : host.width(more) + 12;
        display(x, y, x1 - x, 12);
        // Two small fills form an exclamation mark: a bar above a dot.
        c.fill(x + 3, y + 3, x + 5, y + 7, 0xFFFFAA00);
        c.fill(x + 3, y + 8, x + 5, y + 10, 0xFFFFAA00);
        textFit(notes.get(0), x + 9, y + 2, x1 - x - 12 - moreW, 0xFFFFAA00);
        if (!more.isEmpty()) textRight(more, x1 - 4, y + 2, 0xFFAAAAAA);
        List<String> help = new ArrayList<>();
        // The tooltip lists every note, the first included, each prefixed with "!".
        for (String n : notes) help.add("! " + n);
        hit(x, y, x1 - x, 12, null, null, help);
    }

    /** Control hint built from the current key bindings. */
    private String keysHint() {
        // The keymap is rebuilt from the view's ints on every call, so hints follow current
        // bindings.
        Keymap km = Keymap.fromInts(v.keymap());
        return tr("hint.keys", capsText(km, Control.THROTTLE),
                capsText(km, Control.STEER), capsText(km, Control.LIFT));
    }

    private String sitHint() {
        Keymap km = Keymap.fromInts(v.keymap());
        // Same three controls as keysHint, under a different translation key.
        return tr("hint.sit", capsText(km, Control.THROTTLE),
                capsText(km, Control.STEER), capsText(km, Control.LIFT));
    }

    /**
     * Lays the strip out from both ends: lift label, bar and percent from the left, the leave
     * button from the right, and trim squeezed between only when it fits.
     */
    private void bottomStrip(int left, int y, int right, AerialView.Flight f) {
        final String liftLabel = tr("lift");
        c.text(liftLabel, left, y + 3, 0xFFAAAAAA);
        int barLeft = left + host.width(liftLabel) + 5;

        // An eighth of the strip, kept within 40 to 100; e.g. a 480 px strip gives 60, a 200 px
        // strip gives 40.
        int barW = clampInt((right - left) / 8, 40, 100);
        double use = f.liftUse();
        // Red when lift is short, amber above 90% use, green otherwise; a non-finite use draws an
        // empty bar and the text "-".
        int liftColor = f.liftShort() ? 0xFFFF5555 : use > 0.90 ? 0xFFFFAA00 : 0xFF55FF55;
        bar(barLeft, y + 3, barW, 8,
                Double.isFinite(use) ? use : 0.0, liftColor);
        hit(barLeft, y, barW, 14, null, null, List.of(tr("lift.hint")));

        // The readout gets the width of "100%"; nothing to its right starts before that.
        int pctLeft = barLeft + barW + 4;
        String pct = Double.isFinite(use) ? Math.round(use * 100.0) + "%" : "-";
        c.text(pct, pctLeft, y + 3,
                f.liftShort() ? 0xFFFF5555 : 0xFFF2F2F2);
        // Reserves the width of "100%" plus 12 px whatever the real text is, so the trim block
        // doesn't shift as the percentage changes.
        int readoutEnd = pctLeft + host.width("100%") + 12;

        // Leave sits at the right end as a mode selector that opens a popup of every mode.
        LeaveMode leave = LeaveMode.byOrdinal(v.leave());
        final String leaveLabel = tr("leave");
        // The trailing " v" is part of every measured label below, so the width loop must keep the
        // same suffix.
        String leaveText = tr("leave." + leave.name().toLowerCase(Locale.ROOT)) + " v";
        // The button takes the width its longest label needs, so it keeps its size when the mode changes.
        int leaveW = 0;
        for (LeaveMode mode : LeaveMode.values())
            leaveW = Math.max(leaveW, host.width(tr("leave." + mode.name().toLowerCase(Locale.ROOT)) + " v"));
        // 12 px of padding around the widest label.
        leaveW += 12;

        int leaveLeft = right - leaveW;
        // The label sits 5 px left of the button and is only drawn if the trim block still fits
        // beside it.
        int leaveLabelX = leaveLeft - host.width(leaveLabel) - 5;
        // The popup opens anchored to this button's left edge and top.
        button(leaveLeft, y, leaveW, leaveText, false,
                () -> openLeaveMenu(leaveLeft, y), null,
                List.of(tr("leave." + leave.name().toLowerCase(Locale.ROOT) + ".hint"), tr("leave.now.hint")));

        // Trim sits to the left of leave and is only drawn when it fits after the lift readout.
        String trimLabel = tr("trim");
        String minus = "-", plus = "+";
        String trim = trimText(f.trim());
        int readoutW = host.width("+100%");
        int trimBarW = 36;
        // Sum of the trim block: label, 5 px gap, 12 px minus button, 2 px, 36 px bar, 2 px, 12 px
        // plus button, 4 px, then the readout width; the steps below must advance by the same
        // amounts.
        int trimNeed = host.width(trimLabel) + 5 + 12 + 2 + trimBarW + 2 + 12 + 4 + readoutW;
        // True only when the whole trim block still fits between the leave label (with a 12 px
        // gap) and the lift readout.
        boolean showLeaveLabel = leaveLabelX - 12 - trimNeed >= readoutEnd;
        // The leave label is the first thing dropped when space is short.
        if (showLeaveLabel) c.text(leaveLabel, leaveLabelX, y + 3, 0xFFAAAAAA);

        // Right edge left for trim: 12 px before the leave label if shown, else 12 px before the
        // button itself.
        int right2 = showLeaveLabel ? leaveLabelX - 12 : leaveLeft - 12;
        int trimLeft = right2 - trimNeed;
        // If trim can't fit even without the leave label, the strip shows only lift and leave.
        if (trimLeft < readoutEnd) return; // Nothing is painted over the lift readout.

        List<String> trimHint = List.of(tr("trim.hint"), tr("trim.level.hint.click"));
        c.text(trimLabel, trimLeft, y + 3, 0xFFAAAAAA);
        int cellLeft = trimLeft + host.width(trimLabel) + 5;
        // Minus and plus send a step of -1 or +1; the bar sends 0 with a second argument of 1
        // instead.
        button(cellLeft, y, 12, minus, false, () -> send(AerialActionPacket.TRIM, -1, 0, 0L), null, trimHint);
        cellLeft += 12 + 2;
        // A click on the bar levels the trim.
        centredBar(cellLeft, y + 3, trimBarW, 8, f.trim(),
                f.trim() >= 0.0F ? 0xFF55FF55 : 0xFFFFAA00);
        hit(cellLeft, y, trimBarW, 14, () -> send(AerialActionPacket.TRIM, 0, 1, 0L), null, trimHint);
        cellLeft += trimBarW + 2;
        button(cellLeft, y, 12, plus, false, () -> send(AerialActionPacket.TRIM, 1, 0, 0L), null, trimHint);

        // The readout is right-aligned within the width of "+100%".
        int trimValLeft = cellLeft + 12 + 4;
        // Right edge of the text lands at trimValLeft + readoutW, so "+5%" and "-100%" end in the
        // same column.
        c.text(trim, trimValLeft + readoutW - host.width(trim),
                y + 3, Math.abs(f.trim()) < 0.001 ? 0xFFAAAAAA : 0xFFF2F2F2);
    }

    /**
     * One popup entry per LeaveMode in ordinal order; each pick sends that ordinal, and the
     * current v.leave() is passed so the popup knows the active entry.
     */
    void openLeaveMenu(int left, int y) {
        List<String> labels = new ArrayList<>();
        List<Runnable> picks = new ArrayList<>();
        for (LeaveMode mode : LeaveMode.values()) {
            labels.add(tr("leave." + mode.name().toLowerCase(Locale.ROOT)));
            final int ord = mode.ordinal();
            picks.add(() -> send(AerialActionPacket.LEAVE, ord, 0, 0L));
        }
        // Opens above the anchor: 12 px per entry plus 6; e.g. three modes start the popup 42 px
        // above y.
        openPopup(left, y - labels.size() * 12 - 6, labels, picks, v.leave());
    }

    // ==========================================================================================
    //  LIFT
    // ==========================================================================================

    private void liftPage() {
        // Cards sit 8 px in from both sides and begin 40 px below the top; the row height below
        // takes 56% of the card area, kept within 104 to 200 px.
        int pageLeft = left + 8, pageRight = left + w - 8;

        int cardsTop = top + 40;
        int cardsBot = top + h - 8;

        // The top row takes a bit over half the height; the balloons card gets the rest.
        int rowH = clampInt((cardsBot - cardsTop) * 56 / 100, 104, 200);

        // Budget gets 44% of the width and the ceiling plot the rest, with a 3 px gap on each side
        // of the split.
        int splitX = pageLeft + (pageRight - pageLeft) * 44 / 100;
        budgetCard(pageLeft, cardsTop, splitX - 3, cardsTop + rowH);
        ceilingCard(splitX + 3, cardsTop, pageRight, cardsTop + rowH);
        // The balloons card takes whatever is left below the top row after a 6 px gap.
        balloonsCard(pageLeft, cardsTop + rowH + 6, pageRight, cardsBot);

    }

    /** Lift figures: [0] current lift, [1] most lift, [2] mass, [3] load. */
    private double[] liftFigures() {
        // A non-finite mass becomes 0, which zeroes every lift figure and the load as well.
        double m = Float.isFinite(v.mass()) ? v.mass() : 0.0;
        double have = 0, most = 0;
        for (AerialView.Balloon b : v.balloons()) {
            // Each balloon's lift fraction, floored at 0, is scaled by the mass.
            double lift = Math.max(0.0, b.lift()) * m;
            have += lift;
            // Most lift scales the present lift by maxGas/gas; e.g. lift 50 with gas 20 of a
            // reachable 40 gives 100. With no gas it falls back to maxGas × 1.5 × pressure (1 if
            // pressure is not finite), a figure not scaled by mass.
            if (b.gas() > 0.001f) most += lift * b.maxGas() / b.gas();
            else most += Math.max(0.0, b.maxGas()) * 1.5
                    * (Float.isFinite(b.pressure()) ? b.pressure() : 1.0);
        }
        // The load figure is the mass multiplied by load().
        return new double[] { have, most, m, m * load() };
    }

    // --- Budget --------------------------------------------------------------------------------

    private void budgetCard(int left, int top, int right, int bottom) {
        int y = card(left, top, right - left, bottom - top, tr("budget.title"));
        AerialView.Flight f = v.flight();
        double[] fg = liftFigures();
        // a is the mass and c2 the load; their sum is the whole weight the balloons must carry.
        double have = fg[0], most = fg[1], a = fg[2], c2 = fg[3];
        double capacity = a + c2;

        // The label column is as wide as the widest label.
        String[] labels = { tr("budget.weight"), tr("budget.now"), tr("budget.most") };
        int labelW = 0;
        for (String s : labels) labelW = Math.max(labelW, host.width(s));
        // Bars start 6 px after the widest label.
        int barLeft = left + 6 + labelW + 6;

        // The readout column is sized to the widest figure it holds.
        int valW = host.width("00.0k") + 4;
        // The bar takes what is left between the label column and the readout column.
        int barW = right - 6 - valW - barLeft;
        // Written as !(capacity > 0.0) so a NaN capacity also lands in the fallback.
        if (barW < 30 || !(capacity > 0.0)) { // No room for the bars, or nothing to weigh.
            textFit(tr("budget.none"), left + 6, y + 2, right - left - 12, 0xFFAAAAAA);
            return;
        }

        // One scale for every bar: the largest figure, with a little headroom.
        double scale = Math.max(capacity, most) * 1.08;
        int by = y + 3;
        int barH = 9;
        // A quarter of the room left after 30 px, kept within 5 to 14; e.g. 60 px of room gives a
        // gap of 7.
        int gap = clampInt((bottom - y - 30) / 4, 5, 14);

        // --- "Weight": the mass, with the load hatched after it. ---
        c.text(labels[0], left + 6, by + 1, 0xFFAAAAAA);
        well(barLeft, by, barW, barH, 0xFF000000);
        // Lengths are measured inside the well's 1 px border, hence barW - 2.
        int hullLen = (int) Math.round((barW - 2) * Math.min(1.0, a / scale));
        // Found as the length up to the full weight minus the hull, so the hatched part ends
        // exactly at the weight marker.
        int loadLen = (int) Math.round((barW - 2) * Math.min(1.0, capacity / scale)) - hullLen;
        segments(barLeft + 1, by + 1, barLeft + 1 + hullLen, by + barH - 1, 0xFFA8ADA5);
        if (loadLen > 0) { // the load, hatched
            c.fill(barLeft + 1 + hullLen, by + 1, barLeft + 1 + hullLen + loadLen, by + barH - 1, 0xFFB07A3A);
            // A dark 1 px stripe every 3 px gives the hatching.
            for (int x = barLeft + 1 + hullLen; x < barLeft + 1 + hullLen + loadLen; x += 3)
                c.fill(x, by + 1, x + 1, by + barH - 1, 0xFF7A4E20);
        }
        textRight(big(capacity), right - 6, by + 1, 0xFFF2F2F2);
        List<String> wTip = new ArrayList<>();
        wTip.add(tr("budget.weight.hint", big(a)));
        // Loads of 0.5 or less get no tooltip line, matching the threshold in the verdict.
        if (c2 > 0.5) wTip.add(tr("budget.load.hint", big(c2)));
        hit(barLeft, by, barW, barH, null, null, wTip);

        // --- "Now": the lift the balloons give at present. ---
        by += barH + gap;
        c.text(labels[1], left + 6, by + 1, 0xFFAAAAAA);
        well(barLeft, by, barW, barH, 0xFF000000);
        int haveLen = (int) Math.round((barW - 2) * Math.min(1.0, have / scale));
        // Red when short, the steam tint when steamy(), orange otherwise.
        int haveTint = f.liftShort() ? 0xFFFF5555 : steamy() ? 0xFFE8F4FF : 0xFFFF9E2C;
        if (haveLen > 0) segments(barLeft + 1, by + 1, barLeft + 1 + haveLen, by + barH - 1, haveTint);
        textRight(big(have), right - 6, by + 1, 0xFFF2F2F2);
        hit(barLeft, by, barW, barH, null, null, List.of(tr("budget.now.hint")));

        // --- "Most": the most lift the balloons could give. The margin is read off this. ---
        by += barH + gap;
        c.text(labels[2], left + 6, by + 1, 0xFFAAAAAA);
        well(barLeft, by, barW, barH, 0xFF000000);
        int mostLen = (int) Math.round((barW - 2) * Math.min(1.0, most / scale));
        if (mostLen > 0) segments(barLeft + 1, by + 1, barLeft + 1 + mostLen, by + barH - 1, 0xFF6A5A3A);
        textRight(big(most), right - 6, by + 1, 0xFFAAAAAA);
        hit(barLeft, by, barW, barH, null, null, List.of(tr("budget.most.hint")));

        // A marker where the weight ends, drawn across all three bars.
        int weightX = barLeft + 1 + (int) Math.round((barW - 2) * Math.min(1.0, capacity / scale));
        // Same x as the end of the weight bar, drawn from the card's top to the bottom of the
        // third bar, so the Now and Most bars can be read against it.
        c.fill(weightX, y + 1, weightX + 1, by + barH + 1, 0xFFF2F2F2);

        // --- The verdict line under the bars. ---
        int verdictY = by + barH + gap + 1;
        String verdict;
        int verdictCol;
        // Checks run in order: weighing, then a load, then no balloons, then the margin; the first
        // match wins.
        if (f.weighing()) { verdict = tr("budget.weighing"); verdictCol = 0xFFFFAA00; }
        else if (c2 > 0.5) { verdict = tr("budget.load", big(c2)); verdictCol = 0xFFFFAA00; }
        else if (v.balloons().isEmpty()) { verdict = tr("budget.none"); verdictCol = 0xFFAAAAAA; }
        else {
            // The margin is how far most lift exceeds the weight, never below 0; e.g. most 1500
            // against 1000 passes 0.5 to pct.
            verdict = most > 0 ? tr("budget.margin", pct(Math.max(0.0, most / capacity - 1.0))) : tr("budget.none");
            // Green only when most lift is above the weight; equal or below is red.
            verdictCol = most > capacity ? 0xFF55FF55 : 0xFFFF5555;
        }
        // Wrapped rather than clipped, stopping at the bottom of the card.
        for (String line : wrap(verdict, right - left - 12)) {
            // Lines are 10 px apart and a line is dropped if its 8 px would pass 3 px above the
            // card's bottom.
            if (verdictY + 8 > bottom - 3) break;
            c.text(line, left + 6, verdictY, verdictCol);
            verdictY += 10;
        }
    }

    // --- Ceiling: lift against altitude on a vertical axis ---------------------------------------

    private void ceilingCard(int left, int top, int right, int bottom) {
        int y0 = card(left, top, right - left, bottom - top, tr("ceiling.title"));
        AerialView.Flight f = v.flight();

        // The altitude cap: a stepper, plus buttons to take the current height or clear it.
        String capValue = Float.isFinite(f.cap()) ? tr("cap.value", num0(f.cap())) : tr("cap.off");
        // The cap row is pinned 4 px above the card's bottom and the plot below ends 6 px above
        // it.
        String capLabel = tr("cap");
        int capH = 14;
        // Pinned to the bottom border.
        int capY = bottom - 4 - capH;

        c.text(capLabel, left + 6, capY + (capH - 8) / 2, 0xFFAAAAAA);
        int stepLeft = left + 6 + host.width(capLabel) + 5;
        // At least as wide as a three-digit value, so the stepper and the buttons after it don't
        // move as the cap changes.
        int valW = Math.max(host.width(capValue), host.width(tr("cap.value", "000")));
        // The tooltip is given 8, the same step the two stepper buttons send.
        List<String> capTip = List.of(tr("cap.hint", CAP_STEP));
        stepper(stepLeft, capY, capValue, valW,
                () -> send(AerialActionPacket.CAP, -CAP_STEP, 0, 0L), () -> send(AerialActionPacket.CAP, CAP_STEP, 0, 0L), capTip);
        int hereLeft = stepLeft + stepperWidth(valW) + 4;
        int hereW = host.width(tr("cap.here")) + 10;
        int clrW = host.width(tr("cap.clear")) + 10;
        // Only when both buttons fit.
        if (hereLeft + hereW + 2 + clrW <= right - 6) {
            button(hereLeft, capY, hereW, tr("cap.here"), false,
                    () -> send(AerialActionPacket.CAP, 0, 2, 0L), null, List.of(tr("cap.here.hint")));
            // The flag argument is true exactly when no cap is set.
            button(hereLeft + hereW + 2, capY, clrW, tr("cap.clear"),
                    !Float.isFinite(f.cap()), () -> send(AerialActionPacket.CAP, 0, 1, 0L), null, List.of(tr("cap.clear.hint")));
        }

        // Leaves room left of the axis for three-digit height labels.
        int axL = left + 6 + host.width("000") + 4;
        int axT = y0 + 2, axR = right - 8, axB = capY - 6;
        // When the plot area is too small or the altitude is unknown, only the ceiling height is
        // written as text.
        if (axB - axT < 30 || axR - axL < 40 || !Float.isFinite(f.altitude())) {
            textFit(Float.isFinite(f.ceiling()) ? tr("ceiling", num0(f.ceiling())) : tr("ceiling.none"),
                    left + 6, y0 + 2, right - left - 12, 0xFFAAAAAA);
            return;
        }
        display(axL, axT, axR - axL, axB - axT);

        double[] fg = liftFigures();
        double weight = fg[2] + fg[3]; // what has to be lifted: the mass plus the load
        double now = f.altitude();
        double ceil = f.ceiling();
        double world = f.worldTop();

        // The axis starts a little below the ground or the current altitude, whichever is lower.
        double lowest = Float.isFinite(f.ground()) ? Math.min(f.ground(), now) : now;
        // Example: ground 62 and altitude 70 put the floor at 54.
        double axFloor = Math.floor(lowest - 8.0);
        // At least 24 above the altitude; with a ceiling of 150 the top is 166, with no ceiling it
        // is altitude + 60.
        double axCeil = Math.max(now + 24.0, Double.isFinite(ceil) ? ceil + 16.0 : now + 60.0);
        // Clamped to the top of the world.
        if (Double.isFinite(world)) axCeil = Math.min(axCeil, world);
        // Keeps the span at 16 or more, so bx never divides by zero or a negative span, even when
        // the world top clamps below the floor.
        if (axCeil - axFloor < 16.0) axCeil = axFloor + 16.0;
        // axCeil is reassigned above, so the lambdas capture this final copy instead.
        final double axTop = axCeil;

        // One lift scale for the whole plot.
        double most = fg[1];
        // 25% headroom over the larger of weight and most lift; a zero or NaN scale ends the plot
        // after its frame.
        double liftMax = Math.max(weight, most) * 1.25;
        if (!(liftMax > 0.0)) return;

        // Maps an altitude to y: the floor lands at axB - 1 and axTop at axT + 1.
        DoubleUnaryOperator bx = alt -> axB - 1 - (alt - axFloor) / (axTop - axFloor) * (axB - axT - 2);
        // Maps a lift to x, pinned to the right edge for anything above liftMax.
        DoubleUnaryOperator bxr = lift -> axL + 1 + Math.min(1.0, lift / liftMax) * (axR - axL - 2);

        // Height grid lines with their labels.
        int step = axCeil - axFloor > 160.0 ? 50 : 25;
        // Steps of 50 when the span is over 160, else 25, starting at the first multiple at or
        // above the floor; e.g. floor 54 with step 25 starts at 75.
        for (int alt = (int) (Math.ceil(axFloor / step) * step); alt <= axCeil; alt += step) {
            int ty = (int) Math.round(bx.applyAsDouble(alt));
            // Lines within 4 px of the top or bottom are skipped so their labels stay inside the
            // plot.
            if (ty < axT + 4 || ty > axB - 4) continue;
            c.fill(axL + 1, ty, axR - 1, ty + 1, 0xFF2A2A2A);
            textRight(Integer.toString(alt), axL - 3, ty - 4, 0xFF808080);
        }

        // --- The ground: everything below it is filled in. ---
        if (Float.isFinite(f.ground())) {
            int gTop = (int) Math.round(bx.applyAsDouble(f.ground()));
            // Filled only when the ground is above the plot's bottom; the top is clipped to the
            // plot and edged with a 1 px green line.
            if (gTop < axB - 1) {
                c.fill(axL + 1, Math.max(axT + 1, gTop), axR - 1, axB - 1, 0xFF79553A);
                c.fill(axL + 1, Math.max(axT + 1, gTop), axR - 1, Math.max(axT + 1, gTop) + 1, 0xFF5E9D34);
            }
        }

        // --- The weight as a dashed vertical line; the lift curve crosses it at the ceiling. ---
        int barX = (int) Math.round(bxr.applyAsDouble(weight));
        // Dashes 2 px long every 4 px.
        for (int yy = axT + 1; yy < axB - 1; yy += 4)
            c.fill(barX, yy, barX + 1, Math.min(axB - 1, yy + 2), 0xFFAAAAAA);

        // --- The lift curve over the axis's height range; the first pass is a faint copy above it. ---
        double lift0 = 0.90 * most;
        if (Double.isFinite(ceil) && ceil > axFloor && ceil < axCeil && weight > 0.0)
            lift0 = weight * Math.exp(-0.004 * (now - ceil));
        // The first pass is scaled by 1/0.9, drawn 1 px and faint; the second is the real curve,
        // drawn 2 px and solid.
        for (int pass = 0; pass < 2; pass++) {
            double scale = pass == 0 ? 1.0 / 0.9 : 1.0;
            double prevX = Double.NaN, prevY = Double.NaN;
            // 25 samples, evenly spaced from floor to top, give 24 segments.
            for (int i = 0; i <= 24; i++) {
                double alt = axFloor + (axCeil - axFloor) * i / 24.0;
                double px = bxr.applyAsDouble(lift0 * scale * Math.exp(-0.004 * (alt - now)));
                double py = bx.applyAsDouble(alt);
                // The first sample only seeds the previous point, so no segment starts from NaN.
                if (Double.isFinite(prevX)) {
                    line(prevX, prevY, px, py,
                            pass == 0 ? 1.0 : 2.0,
                            pass == 0 ? alpha(0xFFE4B763, 112) : 0xFFE4B763);
                }
                prevX = px;
                prevY = py;
            }
        }

        List<String> ceilTip = new ArrayList<>();
        // When the balloons' own ceiling differs from the ceiling by more than 0.5, both are
        // named.
        ceilTip.add(Double.isFinite(ceil) ? Float.isFinite(f.balloonCeiling()) && Math.abs(f.balloonCeiling() - ceil) > 0.5
                        ? tr("ceiling.balloons", num0(ceil), num0(f.balloonCeiling()))
                        : tr("ceiling", num0(ceil)) : tr("ceiling.none"));
        ceilTip.add(tr("ceiling.hint"));
        // --- Ceiling line: dashed, with its height on a nameplate. ---
        if (Double.isFinite(ceil) && ceil > axFloor && ceil < axCeil) {
            int cy = (int) Math.round(bx.applyAsDouble(ceil));
            for (int xx = axL + 1; xx < axR - 1; xx += 5)
                c.fill(xx, cy, Math.min(axR - 1, xx + 3), cy + 1, 0xFFFF5555);
            nameplate(tr("ceiling.short", num0(ceil)), axL + 3, cy - 11, 0xFFFF5555);
        }
        // --- The cap: a solid line at the requested height. ---
        if (Float.isFinite(f.cap()) && f.cap() > axFloor && f.cap() < axCeil) {
            // The cap line, like the ceiling line, is drawn only when its height is strictly
            // inside the axis range.
            int cy = (int) Math.round(bx.applyAsDouble(f.cap()));
            c.fill(axL + 1, cy, axR - 1, cy + 1, 0xFF55FFFF);
        }
        // Current lift at the current altitude.
        double crX = bxr.applyAsDouble(fg[0]), crY = bx.applyAsDouble(now);
        // A black disc under a slightly smaller coloured one gives the marker a dark ring.
        disc(crX, crY, 3.2, 0xFF000000);
        disc(crX, crY, 2.4, f.liftShort() ? 0xFFFF5555 : 0xFF55FF55);
        // The tooltip covers the whole plot, not just the markers.
        hit(axL, axT, axR - axL, axB - axT, null, null, ceilTip);
    }

    // --- Balloons: one tile each, with its gas gauge, heaters and the drive toggle ---------------

    private void balloonsCard(int left, int top, int right, int bottom) {
        int n = v.balloons().size();
        int count = 0, caught = 0;
        for (AerialView.Balloon b : v.balloons()) {
            // Totals of all heaters and of lit heaters feed the card title along with the balloon
            // count.
            count += b.heaters();
            caught += b.lit();
        }
        int y = card(left, top, right - left, bottom - top,
                tr("balloons.title", n, count, caught));
        if (n == 0) {
            int yy = y + 2;
            // Wrapped rather than clipped, stopping at the bottom of the card.
            for (String line : wrap(tr("lift.empty"), right - left - 12)) {
                if (yy + 8 > bottom - 3) break;
                c.text(line, left + 6, yy, 0xFFAAAAAA);
                yy += 10;
            }
            return;
        }

        int tileW = 66;
        // Tiles are 66 px plus a 4 px gap; e.g. 300 px gives (300 - 8) / 70 = 4, and never fewer
        // than 1.
        int fitcount = Math.max(1, (right - left - 8) / (tileW + 4));
        balloonFirst = clampInt(balloonFirst, 0, Math.max(0, n - fitcount));

        // Page buttons when not every tile fits.
        if (n > fitcount) {
            // At either end the action is null. Previous steps back a whole page; next stops at n
            // - fitcount, so e.g. 10 balloons with 4 per page go 0, 4, 6 and the last page is
            // full.
            button(right - 16 - 16, top + 1, 14, "<", false,
                    balloonFirst > 0 ? (() -> balloonFirst = Math.max(0, balloonFirst - fitcount)) : null,
                    null, List.of(tr("balloons.prev")));
            button(right - 16, top + 1, 14, ">", false,
                    balloonFirst + fitcount < n
                            ? (() -> balloonFirst = Math.min(n - fitcount, balloonFirst + fitcount)) : null,
                    null, List.of(tr("balloons.next")));
        }

        int tx = left + 5, ty = y;
        int availableH = bottom - 4 - ty;
        // Draws at most fitcount tiles from balloonFirst, each 70 px further right.
        for (int i = balloonFirst; i < Math.min(n, balloonFirst + fitcount); i++) {
            balloonTile(tx, ty, tileW, availableH, i);
            tx += tileW + 4;
        }
    }

    private void balloonTile(int left, int top, int tileW, int tileH, int index) {
        AerialView.Balloon b = v.balloons().get(index);
        sunk(left, top, tileW, tileH, 0xFF262626, 0xFF141414, 0xFF6A6A6A);
        // Balloons not driven get an amber outline.
        if (!b.driven()) outline(left, top, tileW, tileH, 0xFFFFAA00);

        // Kind "steam" gets the pale tint, every other kind the orange one.
        int tint = "steam".equals(b.kind()) ? 0xFFE8F4FF : 0xFFFF9E2C;
        c.text("B" + (index + 1), left + 4, top + 3, 0xFFF2F2F2);
        textRight(pct(b.lift()), left + tileW - 4, top + 3, 0xFFAAAAAA);

        // Gas gauge: the current gas, the reachable maximum (dotted beyond it) and the target mark.
        int gx = left + 5, gy = top + 14, gw = tileW - 10;
        // Tile height minus 44, kept within 12 to 26; e.g. an 80 px tile gives a 26 px gauge.
        int gh = clampInt(tileH - 44, 12, 26);
        raised(gx, gy, gw, gh, 0xFFA6AAAB, 0xFFF6F6F4, 0xFF7E8283);

        // A balloon with no capacity gets the gauge frame only: no fill, marks or tooltip.
        if (b.capacity() > 0.0F) {
            double span = b.capacity();
            int innerW = gw - 4;
            // Past the reachable maximum the gauge is dotted every 2 px, up to the inner right
            // edge.
            double cap = Math.max(0.0, Math.min(1.0, b.maxGas() / span));
            int limit = (int) Math.round(innerW * cap);
            if (limit < innerW) {
                for (int x = gx + 2 + limit; x < gx + 2 + innerW; x += 2)
                    c.fill(x, gy + 2, x + 1, gy + gh - 2, 0xFF6A6E6F);
            }
            double frac = Math.max(0.0, Math.min(1.0, b.gas() / span));
            int fillW = (int) Math.round(innerW * frac);
            if (fillW > 0) segments(gx + 2, gy + 2, gx + 2 + fillW, gy + gh - 2, tint);
            if (b.target() > 0.0F) {
                // Clamped so the target mark never lands on the gauge's right border.
                int tgt = gx + 2 + (int) Math.round(innerW * Math.max(0.0, Math.min(1.0, b.target() / span)));
                tgt = Math.min(tgt, gx + gw - 3);
                c.fill(tgt, gy - 1, tgt + 1, gy + gh + 1, 0xFFFFFF55);
            }
            hit(gx, gy, gw, gh, null, null, List.of(
                            tr("gas.hint", num0(b.gas()), num0(span), num0(b.target()), num0(b.maxGas()))));
        }

        // Heater pips
        int hy = gy + gh + 4;
        // Each pip takes 5 px, so a 56 px gauge shows at most 10 pips however many heaters there
        // are.
        int pips = Math.min(b.heaters(), (gw - 2) / 5);
        for (int i = 0; i < pips; i++) {
            int px = gx + 1 + i * 5;
            // The first lit() pips are lit; a lit pip gets a 1 px highlight in its top-left
            // corner.
            boolean lit = i < b.lit();
            c.fill(px, hy, px + 4, hy + 4, 0xFF000000);
            c.fill(px + 1, hy + 1, px + 3, hy + 3,
                    lit ? 0xFFFF8A1E : 0xFF3A3A3A);
            if (lit) c.fill(px + 1, hy + 1, px + 2, hy + 2, 0xFFFFE66D);
        }
        hit(gx, hy - 1, gw, 6, null, null, List.of(
                tr("heaters", b.heaters(), b.lit()),
                tr("where.is", where(b.lon()))));

        // Drive toggle: a checkbox with a label saying who controls the balloon.
        long id = b.id();
        String drvLabel = b.driven() ? tr("driven") : tr("driven.hand");
        // The toggle row sits 13 px above the tile's bottom.
        int checkY = top + tileH - 13;
        checkbox(left + 4, checkY + 1, b.driven(), "",
                () -> send(AerialActionPacket.BALLOON_DRIVEN, 0, 0, id), List.of(tr("driven.hint")));
        // The label starts 24 px in to clear the checkbox and is fitted to the remaining width.
        textFit(drvLabel, left + 24, checkY + 2, tileW - 28, b.driven() ? 0xFFAAAAAA : 0xFFFFAA00);
    }

    /** The row whose id matches {@code picked}; the first row when none does, or -1 when there are none. */
    private static int pickIndex(long picked, int count, IntToLongFunction idOf) {
        // A linear scan that compares ids rather than indexes, so the same block stays selected
        // after the list changes order.
        for (int i = 0; i < count; i++) {
            if (idOf.applyAsLong(i) == picked) {
                return i;
            }
        }
        // The caller must handle -1; both detail methods return early on a negative index.
        return count > 0 ? 0 : -1;
    }

    private void enginesPage() {
        int x = left + 8;
        int right = left + w - 8;
        int y = top + 40;
        int bottom = top + h - 8;
        // The drawing takes 47% of the width. For example, x 10 and right 410 give mid = 10 + 400 *
        // 47 / 100 = 198.
        int mid = x + (right - x) * 47 / 100;

        int count = v.engines().size();
        // pickedEngine is not rewritten with the fallback here, so the first-row fallback is
        // worked out again on every draw until a row is clicked.
        int pick = pickIndex(pickedEngine, count, i -> v.engines().get(i).pos());

        // Left: the ship seen from above, one glyph per engine.
        ShipFrame f = topView(x, y, mid - 3, bottom, tr("top.engines"));
        // topView can return null, and then no engine glyphs are drawn.
        if (f != null) {
            for (int i = 0; i < count; i++) {
                var e = v.engines().get(i);
                double[] s = f.at(e.lon(), e.lat());
                // Glyphs are only drawn inside the drawing box, inset by 4 pixels, so engines that
                // map off the box are skipped.
                if (inBox(s, x + 4, y + 4, mid - 7, bottom - 4)) {
                    engineGlyph(f, s, e, i, i == pick);
                }
            }
        }

        int half = mid + 3;

        // Summary: top speed, only when the craft has weight and engines.
        var fl = v.flight();
        // A top speed is only quoted when mass times gravity is positive and there is at least one
        // engine. A non-finite top speed falls back to the same "none" text.
        String thrust = v.mass() * v.gravity() > 0 && count != 0
                ? (Float.isFinite(fl.topSpeed())
                        ? tr("engines.summary.short", num1(fl.topSpeed()))
                        : tr("engines.summary.none"))
                : tr("engines.summary.none");
        // Relearn button at the right end of the summary line.
        String relearn = tr("relearn");
        // The button is sized to its label plus 10 and right-aligned. The summary text is then
        // fitted into the space left of it, minus a 6-pixel gap.
        int rw = host.width(relearn) + 10;
        // Sends command 32 with zeroed arguments and no block position, unlike the per-engine
        // commands.
        button(right - rw, y, rw, relearn, false, () -> send(AerialActionPacket.RELEARN, 0, 0, 0L),
                null, List.of(tr("relearn.hint")));
        textFit(thrust, half, y + 3, right - rw - 6 - half, 0xFFAAAAAA);

        // With no engines, a wrapped message replaces the list and detail card, and the method
        // returns before engineDetail could be given -1.
        if (count == 0) {
            int ey = y + 22;
            for (String s : wrap(tr("engines.empty"), right - half)) {
                // Lines are 10 pixels apart, and a line whose 8-pixel text would pass the bottom
                // ends the message.
                if (ey + 8 > bottom) {
                    break;
                }
                c.text(s, half, ey, 0xFFAAAAAA);
                ey += 10;
            }
            return;
        }

        // The detail card gets 48% of the height, clamped to between 92 and 132. A height of 300
        // gives 144, clamped to 132; a height of 150 gives 72, raised to 92.
        int detailH = clampInt((bottom - y) * 48 / 100, 92, 132);
        // The list starts below the summary line and stops 5 pixels above the detail card.
        list(half, y + 14 + 5, right, bottom - detailH - 5, count, "engines",
                (i, rx, ry, rw2) -> engineRow(i, rx, ry, rw2, i == pick));
        engineDetail(half, bottom - detailH, right, bottom, pick);
    }

    /**
     * Draws one list row: a colour swatch, the name, a push bar and a short status, with the whole
     * row as a click target.
     */
    private void engineRow(int i, int x, int y, int right, boolean select) {
        var e = v.engines().get(i);
        if (select) {
            pickedRow(x, y, right);
        } else if (hot(x, y, right - x, rowH - 1)) {
            c.fill(x, y, right, y + rowH - 1, 0xFF4A4A4A);
        }
        int ty = y + (rowH - 8) / 2;
        // Priority order: trouble is red, state 4 is grey, thrusters are cyan and the rest are
        // amber. Thrusters also use this colour for their bar.
        int colour = engineTrouble(e)
                ? 0xFFFF5555
                : e.state() == AerialView.ENGINE_OFF
                        ? 0xFF808080 : e.thruster() ? 0xFF55FFFF : 0xFFE4B763;
        c.fill(x + 4, ty + 1, x + 9, ty + 6, colour);

        String name = engineName(i);
        int bar = 30;
        String now = engineState(e);
        // The status column is capped at a third of the row width so a long status cannot crowd
        // out the name.
        int nowW = Math.min(host.width(now), (right - x) / 3);
        // The name gets what is left after the swatch indent, the 30-pixel bar, the status column
        // and their gaps.
        textFit(name, x + 13, ty, right - x - 14 - bar - 8 - nowW - 6,
                e.state() == AerialView.ENGINE_OFF ? 0xFFAAAAAA : 0xFFF2F2F2);

        // The bar sits directly left of the status column.
        int bx = right - 4 - nowW - 6 - bar;
        if (e.thruster()) {
            bar(bx, ty + 1, bar, 7, e.push(), colour);
        } else {
            // Engines that are not thrusters have a signed push, drawn from the centre: green for
            // zero or forward, orange for negative.
            centredBar(bx, ty + 1, bar, 7, e.push(), e.push() >= 0 ? 0xFF55FF55 : 0xFFFFAA00);
        }
        textFit(now, right - 4 - nowW, ty, nowW, engineTrouble(e) ? 0xFFFF5555 : 0xFFAAAAAA);

        // The position is copied into a local so the click stores the block position, not the row
        // index.
        long pos = e.pos();
        hit(x, y, right - x, rowH - 1, () -> pickedEngine = pos, null,
                List.of(tr("engine.hint", name, engineNow(e))));
    }

    /**
     * Builds the detail card for one engine, with controls for job, power limit and reverse, then
     * status and ramp lines when there is room.
     */
    private void engineDetail(int x, int y, int right, int bottom, int i) {
        if (i < 0) {
            return;
        }
        var e = v.engines().get(i);
        // Which way it points and where it sits.
        String where = tr("engine.where.short", tr("dir." + DIRS[e.dir()]),
                place(e.lon(), e.lat(), e.up()));
        int ty = card(x, y, right - x, bottom - y, engineName(i));
        long pos = e.pos();
        // bw is the value column: just right of the widest label, so every control lines up.
        int bw = x + 6 + detailLabelWidth("detail.job", "detail.reverse", "detail.power", "detail.now", "detail.ramp") + 6;

        int row = ty;
        textFit(where, x + 6, row, right - x - 12, 0xFFAAAAAA);
        row += 13;
        detailLabel(x + 6, row, "detail.job");
        var names = new ArrayList<String>();
        var acts = new ArrayList<Runnable>();
        var hints = new ArrayList<List<String>>();
        // Each job's ordinal is captured per iteration and sent with command 13 and the engine
        // position.
        for (var j : AerialSetup.EngineJob.values()) {
            names.add(tr("job." + j.key));
            int id = j.ordinal();
            acts.add(() -> send(AerialActionPacket.ENGINE_JOB, id, 0, pos));
            hints.add(List.of(tr("job." + j.key + ".hint")));
        }
        int jobY = row;
        // The segmented control is used only if all jobs fit before the card's right margin.
        // Otherwise a single button, capped at that margin, opens them as a menu.
        if (bw + segmentedWidth(names) <= right - 6) {
            segmented(bw, row, names, e.job(), acts, hints);
        } else {
            // Too narrow for every job side by side: a button that opens them as a menu.
            button(bw, row, Math.min(right - 6 - bw, host.width(names.get(e.job())) + 12),
                    names.get(e.job()), false,
                    () -> openJobMenu(bw, jobY + 14, pos, e.job()), null, hints.get(e.job()));
        }

        row += 18;
        detailLabel(x + 6, row, "detail.power");
        var power = new ArrayList<String>();
        var powerActs = new ArrayList<Runnable>();
        int limitCur = -1;
        // limitCur stays -1 if e.limit() is not one of the LIMITS values.
        for (int k = 0; k < AerialSetup.LIMITS.length; k++) {
            power.add(AerialSetup.LIMITS[k] + "%");
            int l = AerialSetup.LIMITS[k];
            if (l == e.limit()) {
                limitCur = k;
            }
            // Command 15 carries the percentage itself, not its index in LIMITS.
            powerActs.add(() -> send(AerialActionPacket.ENGINE_LIMIT, l, 0, pos));
        }
        int powerW = segmented(bw, row, power, limitCur, powerActs,
                List.of(List.of(tr(e.thruster() ? "power.thruster.hint" : "power.hint"))));
        // Only engines that are not thrusters offer a reverse switch.
        if (!e.thruster()) {
            // The reverse switch follows the power segments and is left out when the label, box
            // and margin would not fit before the card edge.
            int rx = bw + powerW + 10;
            String reverse = tr("detail.reverse");
            if (rx + host.width(reverse) + 24 <= right - 6) {
                c.text(reverse, rx, row + 3, 0xFFAAAAAA);
                checkbox(rx + host.width(reverse) + 5, row + 2, e.reverse(), "",
                        () -> send(AerialActionPacket.ENGINE_REVERSE, 0, 0, pos), List.of(tr("reverse.hint")));
            }
        }

        // What it is doing right now, or what stops it.
        row += 19;
        // Each following line is drawn only if its 8-pixel text still ends 3 pixels above the card
        // bottom.
        if (row + 8 <= bottom - 3) {
            detailLabel(x + 6, row - 2, "detail.now");
            textFit(engineNow(e), bw, row - 2, right - 6 - bw,
                    engineTrouble(e) ? 0xFFFF5555 : 0xFFF2F2F2);
        }

        // A thruster walks its throttle toward the aim, one step every few ticks.
        row += 10;
        // Only shown for thrusters, and not for kind 3 or engines in state 4.
        if (e.thruster() && e.kind() != AerialView.KIND_BOOSTER && e.state() != AerialView.ENGINE_OFF
                && row + 8 <= bottom - 3) {
            int perStep = Feel.byOrdinal(v.feel()).jetTicksPerStep;
            // aim is scaled by 100 to compare with rpm. An aim of 0.5 gives 50: rpm 47 differs by
            // 3, so it is walking; rpm 49 differs by 1, so it reads steady. A non-finite aim uses
            // rpm itself, so it always reads steady.
            int aimed = Float.isFinite(e.aim()) ? Math.round(e.aim() * 100) : e.rpm();
            boolean moving = Math.abs(aimed - e.rpm()) >= 2;
            String ramp = moving
                    ? tr("ramp.walking", e.rpm(), aimed, perStep)
                    : tr("ramp.steady", e.rpm(), perStep);
            detailLabel(x + 6, row - 2, "detail.ramp");
            textFit(ramp, bw, row - 2, right - 6 - bw, moving ? 0xFFFFFF55 : 0xFFAAAAAA);
        }
    }

    /** The widest of some detail labels, so the words end and the values begin on one line. */
    private int detailLabelWidth(String... keys) {
        // Starts at 0, so no keys gives a width of 0.
        int w = 0;
        for (String k : keys) {
            w = Math.max(w, host.width(tr(k)));
        }
        return w;
    }

    private void detailLabel(int x, int y, String key) {
        c.text(tr(key), x, y + 3, 0xFFAAAAAA);
    }

    /** A selected row: filled and outlined. */
    private void pickedRow(int x, int y, int right) {
        // Same fill as a hovered row, plus an amber outline.
        c.fill(x, y, right, y + rowH - 1, 0xFF4A4A4A);
        outline(x, y, right - x, rowH - 1, 0xFFE4B763);
    }

    /**
     * Opposite directions sit in adjacent pairs, so an index XOR 1 gives the opposite direction.
     */
    static final String[] DIRS = {"ahead", "astern", "up", "down", "right", "left"};

    /** Thrusters count among thrusters, ground engines among ground engines. */
    private String engineName(int i) {
        // Counts engines of the same kind up to and including i. For engines ordered thruster,
        // ground, thruster, index 1 is G1 and index 2 is T2.
        var e = v.engines().get(i);
        int ground = 0;
        int jet = 0;
        for (int k = 0; k <= i; k++) {
            if (v.engines().get(k).thruster()) {
                jet++;
            } else {
                ground++;
            }
        }
        if (e.thruster()) {
            String kind = switch (e.kind()) {
                case AerialView.KIND_VECTOR -> tr("kind.vector");
                case AerialView.KIND_BOOSTER -> tr("kind.booster");
                default -> tr("kind.thruster");
            };
            return "T" + jet + " " + kind;
        }
        // The props count is added to the name only when there is more than one.
        return e.props() > 1
                ? tr("engine.name", "G" + ground, e.props())
                : "G" + ground;
    }

    /**
     * Short status for the row column, keyed by state code. Thrusters and ground engines read
     * states 1 and 2 differently.
     */
    private String engineState(AerialView.Engine e) {
        if (e.thruster()) {
            return switch (e.state()) {
                case AerialView.ENGINE_STARVED -> tr("state.supply." + JetSupply.byOrdinal(e.supply()).key());
                case AerialView.ENGINE_FOREIGN -> tr("state.foreign");
                case AerialView.ENGINE_OFF -> tr("state.off");
                default -> e.rpm() > 0 ? tr("throttle", e.rpm()) : tr("state.idle");
            };
        }
        return switch (e.state()) {
            case AerialView.ENGINE_STARVED -> tr("state.starved");
            case AerialView.ENGINE_OVERSTRESSED -> tr("state.over");
            case AerialView.ENGINE_FOREIGN -> tr("state.foreign");
            case AerialView.ENGINE_OFF -> tr("state.off");
            // An engine in the normal state shows rpm once known, and otherwise a learning
            // message.
            default -> e.known() ? tr("rpm", e.rpm()) : tr("state.learning");
        };
    }

    /** What this block is making right now, or what is stopping it. */
    private String engineNow(AerialView.Engine e) {
        // State 4 is checked first, so an engine in that state never reports push or thrust.
        if (e.state() == AerialView.ENGINE_OFF) {
            return tr("state.off");
        }
        if (e.thruster()) {
            if (e.state() == AerialView.ENGINE_STARVED) {
                return tr("state.supply." + JetSupply.byOrdinal(e.supply()).key());
            }
            if (e.state() == AerialView.ENGINE_FOREIGN) {
                return tr("state.foreign");
            }
            // Reports throttle, facing and thrust for a thruster that is neither short of supply
            // nor in state 3.
            return tr("thruster.now", e.rpm(), tr("dir." + DIRS[e.dir()]), big(e.thrust()));
        }
        if (engineTrouble(e)) {
            // Say what is wrong instead of the push.
            return engineState(e);
        }
        // A negative push drives the opposite way.
        int out = e.push() < 0 ? e.dir() ^ 1 : e.dir();
        // e.dir() ^ 1 picks the paired entry in DIRS; for example 2 (up) becomes 3 (down).
        return tr("engine.now", pct(Math.abs(e.push())), tr("dir." + DIRS[out]), e.rpm());
    }

    /** Opens the job choices as a popup, for when they do not fit side by side. */
    void openJobMenu(int x, int y, long pos, int current) {
        // Builds the same job actions as the segmented control in engineDetail, so either path
        // sends the same command 13.
        var names = new ArrayList<String>();
        var acts = new ArrayList<Runnable>();
        for (var j : AerialSetup.EngineJob.values()) {
            names.add(tr("job." + j.key));
            int id = j.ordinal();
            acts.add(() -> send(AerialActionPacket.ENGINE_JOB, id, 0, pos));
        }
        openPopup(x, y, names, acts, current);
    }

    /**
     * Mirrors enginesPage for fins, with a side drawing, no recompute button and a taller detail
     * card.
     */
    private void finsPage() {
        int x = left + 8;
        int right = left + w - 8;
        int y = top + 40;
        int bottom = top + h - 8;
        int mid = x + (right - x) * 47 / 100;

        int count = v.surfaces().size();
        int pick = pickIndex(pickedFin, count, i -> v.surfaces().get(i).pos());
        // Unlike the engines page, the fallback is written back into pickedFin, so the first row
        // becomes a real selection.
        if (pick >= 0) {
            pickedFin = v.surfaces().get(pick).pos();
        }

        // Left: the craft seen from the side, with its fins marked.
        sideView(x, y, mid - 3, bottom, SideMarks.FINS);

        int half = mid + 3;
        if (count == 0) {
            // Starts near the top because the empty case returns before any summary line is drawn.
            int ey = y + 2;
            for (String s : wrap(tr("fins.empty"), right - half)) {
                if (ey + 8 > bottom) {
                    break;
                }
                c.text(s, half, ey, 0xFFAAAAAA);
                ey += 10;
            }
            return;
        }

        textFit(tr("fins.summary.short"), half, y + 3, right - half, 0xFFAAAAAA);

        // The card gets 52% of the height, clamped to between 100 and 140. A height of 300 gives
        // 156, clamped to 140.
        int detailH = clampInt((bottom - y) * 52 / 100, 100, 140);
        list(half, y + 14 + 5, right, bottom - detailH - 5, count, "fins",
                (i, rx, ry, rw) -> finRow(i, rx, ry, rw, i == pick));
        finDetail(half, bottom - detailH, right, bottom, pick);
    }

    private String finName(int i) {
        // A 1-based list position, so a fin's name shifts if the list order changes.
        return "S" + (i + 1);
    }

    private void finRow(int i, int x, int y, int right, boolean select) {
        var s = v.surfaces().get(i);
        var role = AerialSetup.SurfaceRole.byOrdinal(s.role());
        // An active fin that is not assembled or not locked cannot move.
        boolean fault = role != AerialSetup.SurfaceRole.OFF
                && (!s.assembled() || !s.locked());
        if (select) {
            pickedRow(x, y, right);
        } else if (hot(x, y, right - x, rowH - 1)) {
            c.fill(x, y, right, y + rowH - 1, 0xFF4A4A4A);
        }
        int ty = y + (rowH - 8) / 2;
        c.fill(x + 4, ty + 1, x + 9, ty + 6, fault
                ? 0xFFFF5555
                : role == AerialSetup.SurfaceRole.OFF ? 0xFF808080 : 0xFFE4B763);

        // The value column is capped at half the row width, and the name takes the rest.
        String name = finName(i) + "  " + tr("role." + role.key);
        // The fault, the place of an idle fin, or the current angle.
        String value = fault ? s.assembled() ? tr("fin.unlocked") : tr("fin.empty")
                : role == AerialSetup.SurfaceRole.OFF ? where(s.lon())
                : tr("deg", signed0(s.angle()));
        int valueW = Math.min(host.width(value), (right - x) / 2);
        textFit(name, x + 13, ty, right - x - 13 - valueW - 10,
                role == AerialSetup.SurfaceRole.OFF ? 0xFFAAAAAA : 0xFFF2F2F2);
        textFit(value, right - 4 - valueW, ty, valueW, fault ? 0xFFFF5555 : 0xFFAAAAAA);

        long pos = s.pos();
        // The tooltip repeats the fin's name with its place and hinge from finAt.
        hit(x, y, right - x, rowH - 1, () -> pickedFin = pos, null, List.of(finName(i) + ": " + finAt(s)));
    }

    /**
     * Builds the fin detail card: role, throw with invert, a key and hold switch for TOOL fins,
     * then the current deflection.
     */
    private void finDetail(int x, int y, int right, int bottom, int i) {
        if (i < 0) {
            return;
        }
        var s = v.surfaces().get(i);
        long pos = s.pos();
        var role = AerialSetup.SurfaceRole.byOrdinal(s.role());
        int ty = card(x, y, right - x, bottom - y, finName(i) + "  " + finAt(s));
        int bw = x + 6 + detailLabelWidth("detail.job", "detail.throw", "detail.key", "detail.now") + 6;

        int row = ty;
        detailLabel(x + 6, row, "detail.job");
        var roles = new ArrayList<String>();
        var acts = new ArrayList<Runnable>();
        var hints = new ArrayList<List<String>>();
        for (var sr : AerialSetup.SurfaceRole.values()) {
            roles.add(tr("role." + sr.key));
            int id = sr.ordinal();
            acts.add(() -> send(AerialActionPacket.SURFACE_ROLE, id, 0, pos));
            hints.add(List.of(tr("role." + sr.key + ".hint")));
        }
        int roleY = row;
        if (bw + segmentedWidth(roles) <= right - 6) {
            segmented(bw, row, roles, s.role(), acts, hints);
        } else {
            // The fallback button is sized from the current role's label plus 12.
            button(bw, row, host.width(roles.get(s.role())) + 12, roles.get(s.role()), false,
                    () -> openRoleMenu(bw, roleY + 14, pos, s.role()), null, hints.get(s.role()));
        }

        row += 18;
        // Throw, invert and key controls are only offered when the role is not OFF.
        if (role != AerialSetup.SurfaceRole.OFF) {
            detailLabel(x + 6, row, "detail.throw");
            int max = s.degrees();
            // The stepper field is sized to the width of "180", so it keeps one width whatever the
            // current throw is.
            String maxLabel = "180";
            // The new throw is computed here with AerialSetup.stepThrow from the current value,
            // and command 18 sends the result rather than a step direction.
            stepper(bw, row, Integer.toString(max), host.width(maxLabel),
                    () -> send(AerialActionPacket.SURFACE_THROW, AerialSetup.stepThrow(role, max, -1), 0, pos),
                    () -> send(AerialActionPacket.SURFACE_THROW, AerialSetup.stepThrow(role, max, 1), 0, pos),
                    List.of(tr(role == AerialSetup.SurfaceRole.TOOL
                            ? "throw.tool.hint" : "throw.hint")));
            // The invert switch follows the stepper and is left out when it would not fit before
            // the card edge.
            int iv = bw + stepperWidth(host.width(maxLabel)) + 10;
            String invert = tr("detail.invert");
            if (iv + host.width(invert) + 24 <= right - 6) {
                c.text(invert, iv, row + 3, 0xFFAAAAAA);
                checkbox(iv + host.width(invert) + 5, row + 2, s.invert(), "",
                        () -> send(AerialActionPacket.SURFACE_INVERT, 0, 0, pos),
                        List.of(tr("fin.invert.hint")));
            }

            row += 18;
            // A tool fin is driven by a key, pressed or held.
            if (role == AerialSetup.SurfaceRole.TOOL) {
                detailLabel(x + 6, row, "detail.key");
                var input = PartInput.byOrdinal(s.input());
                // The key button uses a fixed width from inputButtonWidth, and its menu opens 14
                // pixels below the row.
                int kw = inputButtonWidth();
                int keyY = row;
                button(bw, row, kw, inputName(input), false,
                        () -> openInputMenu(bw, keyY + 14, pos, s.input(), false),
                        null, List.of(tr("key.hint")));
                int ll = bw + kw + 10;
                String latch = tr("detail.hold");
                if (ll + host.width(latch) + 24 <= right - 6) {
                    c.text(latch, ll, row + 3, 0xFFAAAAAA);
                    checkbox(ll + host.width(latch) + 5, row + 2, s.latched(), "",
                            () -> send(AerialActionPacket.SURFACE_LATCH, 0, 0, pos), List.of(tr("latch.hint")));
                }
                row += 18;
            }
        }

        // The current deflection, or why there is none.
        if (row + 8 > bottom - 3) {
            // Stops without a deflection line when there is no room above the card bottom.
            return;
        }
        detailLabel(x + 6, row - 2, "detail.now");
        // The same test as the row's fault check, inverted: an OFF fin, or one that is both
        // assembled and locked, shows its angle.
        if (role == AerialSetup.SurfaceRole.OFF
                || (s.assembled() && s.locked())) {
            int bw2 = Math.min(46, right - 6 - bw);
            // The bar fills by angle over throw, and a zero throw gives 0 so there is no division
            // by zero.
            centredBar(bw, row - 1, bw2, 8,
                    s.degrees() > 0 ? s.angle() / s.degrees() : 0, 0xFFE4B763);
            textFit(tr("deg", signed0(s.angle())), bw + bw2 + 5, row - 2,
                    right - 6 - bw - bw2 - 5, 0xFFF2F2F2);
        } else {
            textFit(tr(s.assembled() ? "fin.unlocked.hint" : "fin.empty.hint"),
                    bw, row - 2, right - 6 - bw, 0xFFFF5555);
        }
    }

    private String finAt(AerialView.Surface s) {
        // Hinge codes 0 and 1 have their own text; any other value reads as "other".
        return tr("fin.at", where(s.lon()),
                tr("hinge." + (s.hinge() == 0 ? "up" : s.hinge() == 1 ? "across" : "other")));
    }

    /**
     * Builds the same role actions as the segmented control in finDetail, so either path sends
     * command 17.
     */
    private void openRoleMenu(int x, int y, long pos, int current) {
        var names = new ArrayList<String>();
        var acts = new ArrayList<Runnable>();
        for (var sr : AerialSetup.SurfaceRole.values()) {
            names.add(tr("role." + sr.key));
            int id = sr.ordinal();
            acts.add(() -> send(AerialActionPacket.SURFACE_ROLE, id, 0, pos));
        }
        openPopup(x, y, names, acts, current);
    }

    /**
     * Splits the area at 48 percent: for a 200 px content width the list ends near col1 + 96 and
     * the detail card starts after it.
     */
    private void toolsPage() {
        int col1 = left + 8;
        int col2 = left + w - 8;
        int y0 = top + 40;
        int bottom = top + h - 8;
        int size = v.tools().size();
        int y = y0;
        // Counted first because the bridge banner names how many tools are on gunnery.
        int gunners = 0;
        for (AerialView.Tool tool : v.tools()) {
            if (tool.gunnery()) {
                gunners++;
            }
        }
        if (v.bridge()) {
            String msg = gunners > 0 ? tr("tools.bridge", gunners) : tr("tools.bridge.none");
            List<String> lines = wrap(msg, col2 - col1 - 24);
            // At most two wrapped lines are shown, so the box is 16 px high for one line and 26 px
            // for two or more.
            int boxH = 6 + Math.min(2, lines.size()) * 10;
            display(col1, y, col2 - col1, boxH);
            crosshair(col1 + 9, y + boxH / 2.0, -11141121);
            int ty = y + 4;
            for (String row : lines.subList(0, Math.min(2, lines.size()))) {
                c.text(row, col1 + 19, ty, -11141121);
                ty += 10;
            }
            // Text cut to two lines shows in full on hover.
            if (lines.size() > 2) {
                hit(col1, y, col2 - col1, boxH, null, null, List.of(msg));
            }
            y += boxH + 5;
        } else {
            textFit(tr("tools.summary.short"), col1, y + 1, col2 - col1, -5592406);
            y += 14;
        }
        // With no tools only the wrapped empty message is drawn, stopping at the bottom edge, and
        // no list or card is built.
        if (size == 0) {
            for (String row : wrap(tr("tools.empty"), col2 - col1)) {
                if (y + 8 > bottom) {
                    break;
                }
                c.text(row, col1, y, -5592406);
                y += 10;
            }
            return;
        }
        // Turns the stored position back into an index each redraw; a negative result makes
        // toolDetail draw nothing.
        int picked = pickIndex(pickedTool, size, index -> v.tools().get(index).pos());
        int split = col1 + (col2 - col1) * 48 / 100;
        int listTop = y;
        list(col1, listTop, split - 3, bottom, size, "tools",
                (index, rx1, ry, rx2) -> toolRow(index, rx1, ry, rx2, index == picked));
        toolDetail(split + 3, listTop, col2, bottom, picked);
    }

    /**
     * Names are numbered from one, so index 0 gives M1, or M1 followed by the host's part name
     * when that name is not empty.
     */
    private String toolName(int index) {
        AerialView.Tool tool = v.tools().get(index);
        String name = host.name(tool.first());
        return name.isEmpty() ? "M" + (index + 1) : "M" + (index + 1) + " " + name;
    }

    /**
     * Plain tools get a small square coloured by foreign or off state. Gunnery or bridge tools get
     * a crosshair and the bridge status in its place.
     */
    private void toolRow(int index, int x1, int y, int x2, boolean picked) {
        AerialView.Tool tool = v.tools().get(index);
        PartInput input = PartInput.byOrdinal(tool.input());
        if (picked) {
            pickedRow(x1, y, x2);
        } else if (hot(x1, y, x2 - x1, rowH - 1)) {
            c.fill(x1, y, x2, y + rowH - 1, -11908534);
        }
        int ty = y + (rowH - 8) / 2;
        String state;
        int stateColour;
        if (!tool.gunnery() && !tool.bridge()) {
            c.fill(x1 + 4, ty + 1, x1 + 9, ty + 6,
                    tool.foreign() ? -43691 : input == PartInput.OFF ? -8355712 : -1788061);
            state = tool.foreign() ? tr("state.foreign") : input == PartInput.OFF ? tr("input.off") : inputName(input);
            stateColour = tool.foreign() ? -43691 : -5592406;
        } else {
            crosshair(x1 + 6.5, ty + 3.5, -11141121);
            state = tool.bridge() ? tr("tool.bridge.now") : tr("tool.bridge");
            stateColour = -11141121;
        }
        // The state text may take at most half the row, and the name gets the rest after its 13 px
        // indent and a 10 px gap.
        int stateW = Math.min(host.width(state), (x2 - x1) / 2);
        textFit(toolName(index), x1 + 13, ty, x2 - x1 - 13 - stateW - 10,
                input == PartInput.OFF && !tool.gunnery() ? -5592406 : -855310);
        textFit(state, x2 - 4 - stateW, ty, stateW, stateColour);
        long pos = tool.pos();
        // Clicking the row stores the tool's position so the same part stays picked when the list
        // is rebuilt.
        hit(x1, y, x2 - x1, rowH - 1, () -> this.pickedTool = pos, null, null);
    }

    private void toolDetail(int x1, int y1, int x2, int y2, int index) {
        if (index < 0) {
            return;
        }
        AerialView.Tool tool = v.tools().get(index);
        long pos = tool.pos();
        PartInput input = PartInput.byOrdinal(tool.input());
        int y = card(x1, y1, x2 - x1, y2 - y1, toolName(index));
        if (tool.gunnery() || tool.bridge()) {
            for (String row : wrap(tool.bridge() ? tr("tool.bridge.detail.now") : tr("tool.bridge.detail"), x2 - x1 - 12)) {
                // Stops the bridge text early enough to leave room for one 14 px control row plus
                // margins at the card's bottom.
                if (y + 8 > y2 - 4 - 14 - 4) {
                    break;
                }
                c.text(row, x1 + 6, y, -11141121);
                y += 10;
            }
            y += 3;
        }
        // All value widgets start after the widest label, so key, rpm and state line up in one
        // column.
        int valueX = x1 + 6 + detailLabelWidth("detail.key", "detail.rpm", "detail.now") + 6;
        if (y + 14 > y2 - 4) {
            return;
        }
        detailLabel(x1 + 6, y, "detail.key");
        // Copied because y changes later and the click lambda needs a value that is effectively
        // final.
        final int keyY = y;
        button(valueX, y, inputButtonWidth(), inputName(input), false,
                () -> openInputMenu(valueX, keyY + 14, pos, tool.input(), true), null, List.of(tr("key.hint")));
        y += 18;
        // Speed, hold, invert and live output only apply when an input is bound; an unbound tool
        // ends after the key row.
        if (input != PartInput.OFF && y + 14 <= y2 - 4) {
            detailLabel(x1 + 6, y, "detail.rpm");
            int rpm = tool.rpm();
            // The field is sized for "256", the largest value, so the stepper keeps one width as
            // rpm changes.
            String widest = Integer.toString(256);
            // Each step moves rpm by 8 within 8 to 256: from 12 the minus step sends max(8, 4) =
            // 8, from 252 the plus step sends 256.
            stepper(valueX, y, Integer.toString(rpm), host.width(widest), () -> send(AerialActionPacket.TOOL_RPM, Math.max(8, rpm - 8), 0, pos),
                    () -> send(AerialActionPacket.TOOL_RPM, Math.min(256, rpm + 8), 0, pos), List.of(tr("rpm.hint")));
            y += 18;
            if (y + 14 > y2 - 4) {
                return;
            }
            String holdLabel = tr("detail.hold");
            String invertLabel = tr("detail.invert");
            c.text(holdLabel, x1 + 6, y + 3, -5592406);
            checkbox(x1 + 6 + host.width(holdLabel) + 5, y + 2, tool.latched(), "", () -> send(AerialActionPacket.TOOL_LATCH, 0, 0, pos),
                    List.of(tr("tool.latch.hint")));
            // 16 px checkbox plus a 12 px gap after the hold pair; the invert pair is drawn only
            // if it fits before the card's right edge.
            int invertX = x1 + 6 + host.width(holdLabel) + 5 + 16 + 12;
            if (invertX + host.width(invertLabel) + 24 <= x2 - 6) {
                c.text(invertLabel, invertX, y + 3, -5592406);
                checkbox(invertX + host.width(invertLabel) + 5, y + 2, tool.invert(), "", () -> send(AerialActionPacket.TOOL_INVERT, 0, 0, pos),
                        List.of(tr("tool.invert.hint")));
            }
            y += 18;
            if (y + 8 > y2 - 3) {
                return;
            }
            detailLabel(x1 + 6, y - 2, "detail.now");
            // A foreign or bridged tool shows a status word instead of the output bar, ending the
            // card there.
            if (tool.foreign()) {
                textFit(tr("state.foreign"), valueX, y - 2, x2 - 6 - valueX, -43691);
                return;
            }
            if (tool.bridge()) {
                textFit(tr("tool.bridge.now"), valueX, y - 2, x2 - 6 - valueX, -11141121);
                return;
            }
            int barW = Math.min(46, x2 - 6 - valueX);
            centredBar(valueX, y - 1, barW, 8, tool.output(), tool.output() >= 0.0F ? -11141291 : -22016);
            // Outputs within 0.01 of zero count as stopped; otherwise the sign picks running or
            // back, matching the bar colour chosen above.
            textFit(Math.abs(tool.output()) < 0.01F ? tr("tool.stopped")
                    : tool.output() > 0.0F ? tr("tool.running") : tr("tool.back"), valueX + barW + 5, y - 2,
                    x2 - 6 - valueX - barW - 5, -855310);
        }
    }

    /**
     * A ring with four 3 px ticks that begin 2 px from the centre, leaving a gap at the middle.
     */
    private void crosshair(double x, double y, int colour) {
        ring(x, y, 2.6, 3.6, colour);
        line(x - 5.0, y, x - 2.0, y, 1.0, colour);
        line(x + 2.0, y, x + 5.0, y, 1.0, colour);
        line(x, y - 5.0, x, y - 2.0, 1.0, colour);
        line(x, y + 2.0, x, y + 5.0, 1.0, colour);
    }

    private void lightsPage() {
        int col1 = left + 8;
        int col2 = left + w - 8;
        int y0 = top + 40;
        int bottom = top + h - 8;
        int size = v.lights().size();
        // The map takes the left 47 percent and the list and detail share the right side.
        int split = col1 + (col2 - col1) * 47 / 100;
        int picked = pickIndex(pickedLight, size, index -> v.lights().get(index).pos());
        ShipFrame frame = topView(col1, y0, split - 3, bottom, tr("top.lights"));
        // topView may return null, and then no map marks are drawn but the list still is.
        if (frame != null) {
            for (int index = 0; index < size; index++) {
                AerialView.Light light = v.lights().get(index);
                double[] at = frame.at(light.lon(), light.lat());
                // Marks outside the map box, inset by 4 px, are skipped so they never spill into
                // the list.
                if (inBox(at, col1 + 4, y0 + 4, split - 7, bottom - 4)) {
                    lampMark(at[0], at[1], light, index == picked);
                    long pos = light.pos();
                    // A 9 by 9 hit area centred on the mark picks the light and shows its name on
                    // hover.
                    hit((int) at[0] - 4, (int) at[1] - 4, 9, 9, () -> this.pickedLight = pos, null,
                            List.of(lightName(index)));
                }
            }
        }
        int listX = split + 3;
        if (size == 0) {
            int y = y0 + 2;
            for (String row : wrap(tr("lights.empty"), col2 - listX)) {
                if (y + 8 > bottom) {
                    break;
                }
                c.text(row, listX, y, -5592406);
                y += 10;
            }
            return;
        }
        textFit(tr("lights.summary.short"), listX, y0 + 3, col2 - listX, -5592406);
        // The detail card gets 40 percent of the height within 78 to 110 px: a 300 px area gives
        // 120, held to 110.
        int detailH = clampInt((bottom - y0) * 40 / 100, 78, 110);
        list(listX, y0 + 14 + 5, col2, bottom - detailH - 5, size, "lights",
                (index, rx1, ry, rx2) -> lightRow(index, rx1, ry, rx2, index == picked));
        lightDetail(listX, bottom - detailH, col2, bottom, picked);
    }

    /**
     * A lit lamp gets a translucent halo; the core sits on a black disc and is darkened by mixing
     * toward black when strength is zero.
     */
    private void lampMark(double x, double y, AerialView.Light light, boolean picked) {
        int lampColour = lampColour(light.lamp());
        if (picked) {
            ring(x, y, 4.5, 6.0, -5236);
        }
        if (light.strength() > 0) {
            disc(x, y, 4.0, alpha(lampColour, 85));
        }
        disc(x, y, 2.4, -16777216);
        disc(x, y, 1.7, light.strength() > 0 ? lampColour : mix(lampColour, -16777216, 0.65));
    }

    private void lightRow(int index, int x1, int y, int x2, boolean picked) {
        AerialView.Light light = v.lights().get(index);
        AirLight job = AirLight.byOrdinal(light.job());
        if (picked) {
            pickedRow(x1, y, x2);
        } else if (hot(x1, y, x2 - x1, rowH - 1)) {
            c.fill(x1, y, x2, y + rowH - 1, -11908534);
        }
        int ty = y + (rowH - 8) / 2;
        int lampColour = lampColour(light.lamp());
        c.fill(x1 + 4, ty + 1, x1 + 10, ty + 7, -16777216);
        // Same lit and dark rule as the map mark, so list and map agree on a light's state.
        c.fill(x1 + 5, ty + 2, x1 + 9, ty + 6, light.strength() > 0 ? lampColour : mix(lampColour, -16777216, 0.65));
        String jobName = tr("light." + job.key);
        int jobW = Math.min(host.width(jobName), (x2 - x1) / 2);
        textFit(lightName(index), x1 + 14, ty, x2 - x1 - 14 - jobW - 10, job == AirLight.OFF ? -5592406 : -855310);
        textFit(jobName, x2 - 4 - jobW, ty, jobW, job == AirLight.OFF ? -8355712 : -1788061);
        long pos = light.pos();
        hit(x1, y, x2 - x1, rowH - 1, () -> this.pickedLight = pos, null, null);
    }

    private void lightDetail(int x1, int y1, int x2, int y2, int index) {
        if (index < 0) {
            return;
        }
        AerialView.Light light = v.lights().get(index);
        long pos = light.pos();
        AirLight job = AirLight.byOrdinal(light.job());
        int cardY = card(x1, y1, x2 - x1, y2 - y1, lightName(index));
        // Labels are measured together so the job button and the state text share one left edge.
        int valueX = x1 + 6 + detailLabelWidth("detail.job", "detail.now") + 6;
        int y = cardY;
        textFit(place(light.lon(), light.lat(), light.up()), x1 + 6, y, x2 - x1 - 12, -5592406);
        y += 13;
        detailLabel(x1 + 6, y, "detail.job");
        int widest = 0;
        // The button is sized for the widest job name plus room for the arrow, so it keeps one
        // width whatever job is set, capped to the space left.
        for (AirLight each : AirLight.values()) {
            widest = Math.max(widest, host.width(tr("light." + each.key)) + 16);
        }
        int jobW = Math.min(widest, x2 - 6 - valueX);
        final int jobY = y;
        button(valueX, y, jobW, fit(tr("light." + job.key) + " v", jobW - 6), false,
                () -> openLightMenu(valueX, jobY + 14, pos, light.job(), light.lamp()), null,
                List.of(tr("light." + job.key + ".hint")));
        int toggleX = valueX + jobW + 10;
        // The toggle checkbox is only offered for keyed jobs, and only when label and box fit
        // before the right edge.
        if (job.keyed()) {
            String toggleLabel = tr("col.toggle");
            if (toggleX + host.width(toggleLabel) + 24 <= x2 - 6) {
                c.text(toggleLabel, toggleX, y + 3, -5592406);
                checkbox(toggleX + host.width(toggleLabel) + 5, y + 2, light.toggle(), "", () -> send(AerialActionPacket.LIGHT_TOGGLE, 0, 0, pos),
                        List.of(tr("toggle.hint")));
            }
        }
        y += 19;
        if (y + 8 > y2 - 3) {
            return;
        }
        detailLabel(x1 + 6, y - 2, "detail.now");
        // Strength of 0 or less reads dark, 15 or more reads full, and anything between reads low.
        textFit(light.strength() <= 0 ? tr("light.dark") : light.strength() >= 15 ? tr("light.full") : tr("light.low"),
                valueX, y - 2, x2 - 6 - valueX, light.strength() > 0 ? -855310 : -5592406);
    }

    private String lightName(int index) {
        AerialView.Light light = v.lights().get(index);
        String label;
        // Lamp values 0 to 2 are named by colour; every other value is treated as a linked lamp.
        switch (light.lamp()) {
            case 0:
                label = tr("lamp.white");
                break;
            case 1:
                label = tr("lamp.red");
                break;
            case 2:
                label = tr("lamp.amber");
                break;
            default:
                {
                    // Linked lamps are named after the parts they are tied to.
                    String first = host.name(light.first());
                    String second = host.name(light.second());
                    // With one name empty the other is used alone, with both set they join as "A +
                    // B", and with neither the blank link text is used.
                    String linked = first.isEmpty() && second.isEmpty() ? tr("link.blank")
                            : first.isEmpty() ? second : second.isEmpty() ? first : first + " + " + second;
                    label = tr("link", linked);
                    break;
                }
        }
        // Numbered from one, so index 2 gives a name beginning L3.
        return "L" + (index + 1) + " " + label;
    }

    /**
     * Values 0 to 2 get their own colours; every other value shares one colour, the same one used
     * for crosshairs and bridge text.
     */
    private static int lampColour(int lamp) {
        int colour;
        switch (lamp) {
            case 0:
                colour = -2340;
                break;
            case 1:
                colour = -46276;
                break;
            case 2:
                colour = -22016;
                break;
            default:
                colour = -11141121;
                break;
        }
        return colour;
    }

    void openLightMenu(int x, int y, long pos, int current, int lamp) {
        List<String> items = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        int on = -1;
        // One entry per AirLight in ordinal order, and on marks the entry matching the current job
        // so the popup can highlight it.
        for (AirLight light : AirLight.values()) {
            if (light.ordinal() == current) {
                on = items.size();
            }
            items.add(tr("light." + light.key));
            int ordinal = light.ordinal();
            // Each entry's own ordinal is copied into the lambda so clicking it sends that job for
            // this position.
            actions.add(() -> send(AerialActionPacket.LIGHT_JOB, ordinal, 0, pos));
        }
        // The popup is moved up so all rows, 12 px each, fit above the bottom: with top 0, h 200
        // and 5 items y is held at 132 or less, and never above top + 40.
        openPopup(x, Math.max(top + 40, Math.min(y, top + h - 4 - items.size() * 12 - 4)), items, actions, on);
    }

    private void keysPage() {
        int col1 = left + 8;
        int col2 = left + w - 8;
        int y = top + 40;
        int bottom = top + h - 8;
        Keymap keymap = Keymap.fromInts(v.keymap());
        HeldKeys keys = HeldKeys.of(v.held());
        String msg;
        int msgColour;
        // Capture takes priority, then live piloting, then the plain hint; a capture note replaces
        // the capture prompt.
        if (captureControl != null) {
            String target = captureControl.isAxis()
                    ? controlName(captureControl) + " " + tr(captureSlot == 0 ? "slot.plus" : "slot.minus")
                    : controlName(captureControl);
            msg = captureNote != null ? captureNote : tr("keys.capture", target);
            msgColour = captureNote != null ? -22016 : -5236;
        } else if (v.youPilot()) {
            msg = tr("keys.live");
            msgColour = -11141291;
        } else {
            msg = tr("keys.hint");
            msgColour = -5592406;
        }
        List<String> lines = wrap(msg, col2 - col1);
        for (String row : lines.subList(0, Math.min(2, lines.size()))) {
            c.text(row, col1, y, msgColour);
            y += 10;
        }
        y += 3;
        String resetLabel = tr("reset_keys");
        int resetW = Math.max(host.width(resetLabel), host.width(tr("confirm"))) + 12;
        // Pinned to the bottom right, and the width fits either label so it does not change when
        // the button asks for confirmation.
        confirmButton(col2 - resetW, bottom - 14, resetW, "reset_keys", () -> send(AerialActionPacket.KEYS_RESET, 0, 0, 0L));
        List<Control> controls = AerialSetup.CONTROLS;
        int nameW = host.width(tr("col.control"));
        for (Control control : controls) {
            nameW = Math.max(nameW, host.width(controlName(control)));
        }
        int capW = 40;
        // Key caps are at least 40 px and grow to the widest bound key name plus 16 px of padding.
        for (Control control : controls) {
            capW = Math.max(Math.max(capW, host.width(capLabel(keymap.plus(control))) + 16),
                    host.width(capLabel(keymap.minus(control))) + 16);
        }
        // Key columns are capped at 76 px but never narrower than their headers plus 2 px.
        int keyW = Math.max(Math.min(capW, 76), Math.max(host.width(tr("col.key1")), host.width(tr("col.key2"))) + 2);
        int invertW = host.width(tr("invert")) + 12;
        // The last width of -1 leaves the final column open, and its start is where the
        // description column begins.
        int[] cols = columns(col1 + 4, col2 - 12, new int[]{nameW, keyW, keyW, invertW, -1}, 8);
        int doesX = cols[4];
        brassStrip(col1, y - 2, col2 - col1, 13);
        c.text(tr("col.control"), cols[0], y + 1, -10935260);
        c.text(fit(tr("col.key1"), keyW), cols[1], y + 1, -10935260);
        c.text(fit(tr("col.key2"), keyW), cols[2], y + 1, -10935260);
        c.text(fit(tr("col.does"), col2 - 12 - doesX), doesX, y + 1, -10935260);
        y += 14;
        list(col1, y, col2, bottom - 14 - 6, controls.size(), "keys", (index, rx1, ry, rx2) -> {
            Control control = controls.get(index);
            boolean held = controlHeld(control, keymap, keys);
            // Odd rows get a faint fill so long tables stay readable.
            if (index % 2 == 1) {
                c.fill(rx1, ry, rx2, ry + rowH - 1, 218103807);
            }
            c.text(controlName(control), cols[0], ry + 3, held ? -5236 : -855310);
            keyCap(cols[1], ry, keyW, keymap, control, 0, keys);
            // Only axis controls have a second key and an invert button, since they have both plus
            // and minus inputs.
            if (control.isAxis()) {
                keyCap(cols[2], ry, keyW, keymap, control, 1, keys);
                int ordinal = control.ordinal();
                button(cols[3], ry, invertW, tr("invert"), keymap.inverted(control), () -> send(AerialActionPacket.KEY_INVERT, ordinal, 0, 0L), null,
                        List.of(tr("invert.hint")));
            }
            // Text is brighter while the control is held, matching the highlighted name.
            textFit(does(control), doesX, ry + 3, rx2 - doesX, held ? -855310 : -5592406);
        });
    }

    /** What a control drives: aux inputs list the surfaces, tools and lights bound to them. */
    private String does(Control control) {
        // Aux controls are described by what is bound to them: tool-role surfaces with this input
        // as S1, S2 and so on, tools by their M name, and lights whose job drives this control as
        // L numbers, giving for example "S2, M1, L3".
        if (control.isAux()) {
            List<String> targets = new ArrayList<>();
            PartInput input = PartInput.of(control);
            for (int i = 0; i < v.surfaces().size(); i++) {
                AerialView.Surface surface = v.surfaces().get(i);
                if (surface.role() == AerialSetup.SurfaceRole.TOOL.ordinal() && surface.input() == input.ordinal()) {
                    targets.add("S" + (i + 1));
                }
            }
            for (int i = 0; i < v.tools().size(); i++) {
                if (v.tools().get(i).input() == input.ordinal()) {
                    targets.add(toolName(i));
                }
            }
            for (int i = 0; i < v.lights().size(); i++) {
                if (AirLight.byOrdinal(v.lights().get(i).job()).control == control) {
                    targets.add("L" + (i + 1));
                }
            }
            // With nothing bound the row says so instead of showing an empty cell.
            return targets.isEmpty() ? tr("does.nothing") : String.join(", ", targets);
        }
        // Non-aux controls use a fixed translated description keyed by the control's key.
        return tr("does." + control.key());
    }

    /**
     * Mouse buttons numbered 2 and up during a capture are bound through resolveMouse. While a
     * popup is open the click goes straight to it and any capture survives. Otherwise any click
     * cancels the capture, and the call still reports handled when a capture was dropped, even if
     * the click hit nothing.
     */
    public boolean mouseClicked(double mx, double my, int btn) {
        clickX = mx;
        clickY = my;
        if (captureControl != null && btn >= 2) {
            finishCapture(host.resolveMouse(btn));
            return true;
        }
        if (popup != null) return click(mx, my, btn);
        boolean hadCapture = captureControl != null;
        captureControl = null;
        captureNote = null;
        return click(mx, my, btn) || hadCapture;
    }

    /**
     * While capturing, every key is consumed: escape cancels with no change, backspace or delete
     * sends action 28 with key 0, and any other key goes to finishCapture. Outside a capture,
     * escape only closes a popup, and other keys are recorded for preview and reported unhandled
     * so they pass on.
     */
    public boolean keyPressed(int glfw, int scan) {
        if (captureControl != null) {
            // 256 escape, 259 backspace, 261 delete
            if (glfw == 256) {
                captureControl = null;
                captureNote = null;
            } else if (glfw == 259 || glfw == 261) {
                send(AerialActionPacket.SET_KEY, captureControl.ordinal(), 0, captureSlot);
                captureControl = null;
                captureNote = null;
            } else {
                finishCapture(host.resolveKey(glfw, scan));
            }
            return true;
        }
        if (popup != null && glfw == 256) {
            popup = null;
            return true;
        }
        // A resolved code of 0 means the key could not be mapped, so it is not recorded.
        int code = host.resolveKey(glfw, scan);
        if (code != 0) previewKeys.add(code);
        return false;
    }

    public void keyReleased(int glfw, int scan) {
        previewKeys.remove(host.resolveKey(glfw, scan));
    }

    /**
     * Draws one key cap for a control slot. It looks pressed, one pixel lower, when its key is
     * held in game or previewed here. Its hit area starts a capture for this slot through pick or
     * sends action 28 with key 0, the same call backspace makes during a capture.
     */
    private void keyCap(int x, int y, int w, Keymap keys, Control control, int slot,
                        HeldKeys held) {
        int code = keys.key(control, slot);
        boolean capturing = captureControl == control && captureSlot == slot;
        boolean down = code != 0 && (held.has(code) || previewKeys.contains(code));
        // Marked with * when more than one control slot uses the key
        boolean shared = code != 0 && keys.slotsOf(code).size() > 1;
        // ticks / 8 % 2 flips every 8 ticks: ticks 0 to 7 show "> ? <" and ticks 8 to 15 show ">
        // <", so the cap blinks while waiting for a key.
        String label = capturing
            ? (ticks / 8 % 2 == 0 ? "> ? <" : ">   <") : capLabel(code) + (shared ? "*" : "");
        List<String> tips = new ArrayList<>();
        tips.add(code == 0 ? tr("key.none_tip") : tr("key.is", keyLabel(code)));
        if (shared) {
            List<String> otherControls = new ArrayList<>();
            for (Keymap.Slot other : keys.slotsOf(code)) {
                // Skips only this cap's own slot, so a key shared by both slots of one control
                // still lists that control once.
                if (other.control() == control && other.slot() == slot) continue;
                otherControls.add(controlName(other.control()));
            }
            tips.add(tr("key.shared", String.join(", ", otherControls)));
        }
        if (code != 0) {
            List<String> also = host.keyAlso(code);
            if (!also.isEmpty()) tips.add(tr("key.also", String.join(", ", also)));
        }
        tips.add(tr("key.cap_hint"));
        // Three pixels of padding on each side of the label.
        label = fit(label, w - 6);
        boolean hover = hot(x, y, w, 14);
        if (down || capturing) {
            raised(x, y + 1, w, 13, capturing ? 0xFFE4B763 : 0xFFFFFFFF,
                capturing ? 0xFFFFEB8C : 0xFFFFFFFF, capturing ? 0xFFA87B3C : 0xFFC6C6C6);
            c.text(label, x + (w - host.width(label)) / 2, y + 4, capturing ? 0xFF592424 : 0xFF404040);
        } else {
            raised(x, y, w, 14, hover ? 0xFF757575 : 0xFF6F6F6F, hover ? 0xFFAFAFAF : 0xFFAAAAAA,
                hover ? 0xFF5C5C5C : 0xFF565656);
            // A darker two-pixel strip along the bottom gives the unpressed cap its depth.
            c.fill(x + 1, y + 14 - 3, x + w - 1, y + 14 - 1, 0xFF565656);
            if (hover) outline(x, y, w, 14, 0xFFFFFFFF);
            c.text(label, x + (w - host.width(label)) / 2, y + 2,
                code == 0 ? 0xFFA0A0A0 : 0xFFFFFFFF);
        }
        hit(x, y, w, 14, () -> pick(control, slot),
            () -> send(AerialActionPacket.SET_KEY, control.ordinal(), 0, slot), tips);
    }

    /**
     * Checks slots 0 and 1 only; true if either bound key is held in game or previewed here.
     */
    private boolean controlHeld(Control control, Keymap keys, HeldKeys held) {
        for (int i = 0; i < 2; i++) {
            int code = keys.key(control, i);
            if (code != 0 && (held.has(code) || previewKeys.contains(code))) return true;
        }
        return false;
    }

    /** Ship page: nose card on the left, feel and stats on the right, buttons along the foot. */
    private void shipPage() {
        // The left column takes 46% of the inner width. With w = 300 the inner width is 284 and
        // leftW is 130. Each card gets a 3-pixel gap to the split, and the foot row sits 22 pixels
        // above the bottom.
        int l = left + 8;
        int r = left + w - 8;
        int top0 = top + 40;
        int foot = top + h - 8 - 14;
        int leftW = (r - l) * 46 / 100;
        int x2 = l + leftW;
        noseCard(l, top0, x2 - 3, foot - 6);

        int ctop = top0;
        // The feel card returns its bottom edge, and the stats card starts 5 pixels below it and
        // fills down to the foot.
        ctop = feelCard(x2 + 3, ctop, r);
        statsCard(x2 + 3, ctop + 5, r, foot - 6);

        housekeeping(l, foot, r);
    }

    private void noseCard(int x, int y, int r, int limit) {
        AerialView.Flight f = v.flight();
        String summary;
        // noseTurn counts quarter turns, so a value of 2 reads as 180 degrees.
        if (v.noseAuto()) summary = v.noseTurn() == 0
            ? tr("nose.text.auto")
            : tr("nose.text.auto.turned", v.noseTurn() * 90);
        else summary = v.noseTurn() == 0
            ? tr("nose.text.facing")
            : tr("nose.text", v.noseTurn() * 90);
        int btnY = limit - 14;
        // Two text lines sit between the map and the buttons
        int textY = btnY - 4 - 20;
        topView(x, y, r, textY - 4, tr("top"));
        int ty = textY;
        List<String> lines = wrap(summary, r - x);
        for (String line : lines.subList(0, Math.min(2, lines.size()))) {
            c.text(line, x, ty, v.noseAuto() ? 0xFFFFEB8C : 0xFFF2F2F2);
            ty += 10;
        }
        // The heading fills the second text slot only when the summary wrapped to a single line,
        // so it never pushes past the buttons.
        if (v.onCraft() && Float.isFinite(f.altitude()) && lines.size() < 2)
            textFit(tr("nose.heading", heading3(f.heading())), x, ty, r - x, 0xFFAAAAAA);

        int bx = x;
        // button returns its width, so each button is placed 2 pixels after the previous one. The
        // auto button is left out when it would overrun r.
        bx += button(bx, btnY, tr("nose.left"), false,
            () -> send(AerialActionPacket.NOSE, 3, 0, 0), List.of(tr("nose.hint"))) + 2;
        bx += button(bx, btnY, tr("nose.right"), false,
            () -> send(AerialActionPacket.NOSE, 1, 0, 0), List.of(tr("nose.hint"))) + 2;
        if (bx + host.width(tr("nose.auto")) + 12 <= r)
            button(bx, btnY, tr("nose.auto"), v.noseAuto(),
                () -> send(AerialActionPacket.NOSE, 0, 1, 0), List.of(tr("nose.auto.hint")));
    }

    /**
     * The card is 61 pixels tall, plus 10 for the jets line when any engine is a thruster. It
     * returns y + cardH, so the next card lines up with the frame rather than the inner top.
     */
    private int feelCard(int x, int y, int r) {
        boolean thrusters = v.engines().stream().anyMatch(en -> en.thruster());
        int cardH = 61 + (thrusters ? 10 : 0);
        int cardBottom = card(x, y, r - x, cardH, tr("feel"));
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        List<List<String>> tips = new ArrayList<>();
        for (Feel f : Feel.values()) {
            // Locale.ROOT keeps the lower-casing of enum names independent of the user's locale,
            // so translation keys stay stable.
            String name = "feel." + f.name().toLowerCase(Locale.ROOT);
            labels.add(tr(name));
            int ord = f.ordinal();
            // The ordinal is copied into a local so each lambda sends its own option.
            actions.add(() -> send(AerialActionPacket.FEEL, ord, 0, 0));
            tips.add(List.of(tr(name + ".hint")));
        }
        segmented(x + 6, cardBottom, labels, v.feel(), actions, tips);
        Feel f = Feel.byOrdinal(v.feel());
        int ty = cardBottom + 14 + 4;
        textFit(tr("feel.text", num1(f.climb), num1(f.accel), num0(f.turn)),
            x + 6, ty, r - x - 12, 0xFFAAAAAA);
        if (thrusters) {
            ty += 10;
            textFit(tr("feel.jets", f.jetTicksPerStep, num1(f.jetSeconds())),
                x + 6, ty, r - x - 12, 0xFFAAAAAA);
        }
        // The checkbox sits 13 pixels below the last text line, whether or not the jets line was
        // drawn.
        checkbox(x + 6, ty + 10 + 3, v.bell(), tr("bell"),
            () -> send(AerialActionPacket.BELL, 0, 0, 0), List.of(tr("bell.hint")));
        return y + cardH;
    }

    /**
     * Gives up and returns y unchanged when fewer than 40 pixels remain. Otherwise it fills to
     * limit and returns limit.
     */
    private int statsCard(int x, int y, int r, int limit) {
        if (limit - y < 40) return y;
        int cardH = limit - y;
        int inner = card(x, y, r - x, cardH, tr("ship"));
        AerialView.Learned learned = v.learned();
        double held = load();

        List<String[]> cells = new ArrayList<>();
        cells.add(new String[] {tr("stat.mass"), Float.isFinite(v.mass()) ? big(v.mass()) : "-"});
        cells.add(new String[] {tr("stat.blocks"), v.blocks() >= 0 ? Integer.toString(v.blocks()) : "-"});
        cells.add(new String[] {tr("stat.balloons"), Integer.toString(v.balloons().size())});
        cells.add(new String[] {tr("stat.engines"), Integer.toString(v.engines().size())});
        // Above a load fraction of 0.005 the fifth cell shows the load as mass times that
        // fraction, drawn in orange; otherwise it shows the hidden figure.
        cells.add(new String[] {held > 0.005 ? tr("stat.load") : tr("stat.hidden"),
            held > 0.005 ? big(v.mass() * held) : num0(learned.hidden())});
        cells.add(new String[] {tr("stat.drag"), num2(learned.drag())});
        cells.add(new String[] {tr("stat.wing"), num1(learned.wing())});
        cells.add(new String[] {tr("stat.turn"), big(learned.turnDrag())});
        cells.add(new String[] {tr("stat.props"), learned.propsKnown() + " / " + learned.props()});

        // Four columns from 280 pixels wide, otherwise three. At width 300, each column is (300 -
        // 12 - 12) / 4 = 69 pixels.
        int statCols = r - x >= 280 ? 4 : 3;
        int statColW = (r - x - 12 - (statCols - 1) * 4) / statCols;
        int statCellH = 22;
        // Rows are ceil(9 / 4) = 3 for four columns, cut down to what fits and never fewer than 1.
        // Cells past rows times columns are not drawn.
        int statRows = Math.max(1, Math.min((cells.size() + statCols - 1) / statCols,
            (limit - 4 - inner) / (statCellH + 4)));
        for (int i = 0; i < Math.min(cells.size(), statRows * statCols); i++) {
            int gx = x + 6 + (i % statCols) * (statColW + 4);
            int gy = inner + (i / statCols) * (statCellH + 4);
            display(gx, gy, statColW, statCellH);
            textFit(cells.get(i)[0], gx + 4, gy + 2, statColW - 8, 0xFF808080);
            textFit(cells.get(i)[1], gx + 4, gy + 12,
                statColW - 8, i == 4 && held > 0.005 ? 0xFFFFAA00 : 0xFFF2F2F2);
        }
        // Null actions make this a tooltip-only area over the whole grid.
        hit(x, inner, r - x, statRows * (statCellH + 4), null, null,
            List.of(tr("learned.text",
                num2(learned.drag()), num1(learned.wing()), num2(learned.lean()),
                num0(learned.hidden()), big(learned.turnDrag()),
                learned.propsKnown(), learned.props())));
        return limit;
    }

    private void housekeeping(int x, int y, int r) {
        // Each entry pairs a translation key with the action code its button sends.
        String[][] util = {
            {"rescan", Integer.toString(AerialActionPacket.RESCAN)},
            {"relearn", Integer.toString(AerialActionPacket.RELEARN)},
            {"forget", Integer.toString(AerialActionPacket.FORGET)},
            {"reset_parts", Integer.toString(AerialActionPacket.PARTS_RESET)},
            {"reset_keys", Integer.toString(AerialActionPacket.KEYS_RESET)}};
        int bx = x;
        for (String[] u : util) {
            String label = tr(u[0]);
            boolean danger = WIPES.contains(u[0]);
            // A wipe button is sized for both its label and the confirm text, so it keeps its
            // width when armed.
            int width = (danger ? Math.max(host.width(label), host.width(tr("confirm")))
                                : host.width(label)) + 12;
            // Stops at the first button that does not fit, so every later button is left out too.
            if (bx + width > r) break;
            int action = Integer.parseInt(u[1]);
            if (danger) {
                confirmButton(bx, y, width, u[0], () -> send(action, 0, 0, 0));
            } else {
                button(bx, y, width, label, false, () -> send(action, 0, 0, 0),
                    null, List.of(tr(u[0] + ".hint")));
            }
            bx += width + 4;
        }
    }

    /** Wipes ask once more: the first click arms, a second one before ARM_TICKS pass confirms. */
    static final Set<String> WIPES = Set.of("forget", "reset_parts", "reset_keys");

    /**
     * 3 * 20 = 60 ticks of the ticks counter.
     */
    static final int ARM_TICKS = 3 * 20;

    private void confirmButton(int x, int y, int w, String key, Runnable action) {
        // Tested again inside the click handler because the window may have closed between drawing
        // and clicking. Arming another key replaces armed, so only one wipe is armed at a time,
        // and a click after expiry re-arms rather than running.
        boolean armedNow = key.equals(armed) && ticks < armedUntil;
        button(x, y, w, armedNow ? tr("confirm") : tr(key), armedNow, () -> {
            if (key.equals(armed) && ticks < armedUntil) {
                armed = null;
                action.run();
            } else {
                armed = key;
                armedUntil = ticks + ARM_TICKS;
            }
        }, null, List.of(tr(key + ".hint"), tr("confirm.hint")));
    }

    /**
     * These match modeKey: 2 reads "anchor" and 4 reads "go_to".
     */
    static final int MODE_ANCHOR = 2;

    static final int MODE_GO_TO = 4;

    /**
     * Arms a wipe without a click, just as a first click on its button would.
     */
    void arm(String key) {
        armed = key;
        armedUntil = ticks + ARM_TICKS;
    }

    void pickEngine(long id) {
        pickedEngine = id;
    }

    /**
     * Widest input label plus 12, taken over every input including those the menu hides, so a
     * button of this width fits any label.
     */
    private int inputButtonWidth() {
        int width = 0;
        for (PartInput input : PartInput.values()) {
            width = Math.max(width, host.width(inputName(input)) + 12);
        }
        return width;
    }

    private String inputName(PartInput input) {
        return input == PartInput.OFF ? tr("input.off") : controlName(input.control());
    }

    /**
     * selected counts only the offered entries and stays -1 when current is a hidden or unknown
     * input. Each entry sends 22 for trim or 20 otherwise, with the input ordinal and the part id.
     */
    void openInputMenu(int x, int y, long part, int current, boolean trim) {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        int selected = -1;
        for (PartInput input : PartInput.values()) {
            // Throttle, lift and steer are not offered here
            if (input == PartInput.THROTTLE || input == PartInput.LIFT
                    || input == PartInput.STEER) continue;
            if (input.ordinal() == current) selected = labels.size();
            labels.add(inputName(input));
            int ordinal = input.ordinal();
            actions.add(() -> send(trim ? AerialActionPacket.TOOL_INPUT : AerialActionPacket.SURFACE_INPUT, ordinal, 0, part));
        }
        openPopup(x, y, labels, actions, selected);
    }

    /**
     * Starting a capture also clears any old note and closes the popup.
     */
    void pick(Control control, int slot) {
        captureControl = control;
        captureSlot = slot;
        captureNote = null;
        popup = null;
    }

    /**
     * An unmapped code or a key that leaves the seat keeps the capture open with a note, so
     * another key can be tried. Only an accepted code sends action 28 and ends the capture.
     */
    private void finishCapture(int code) {
        if (captureControl == null) return;
        if (code == 0) {
            captureNote = tr("capture.unknown");
            return;
        }
        if (host.keyLeavesSeat(code)) {
            captureNote = tr("capture.sneak");
            return;
        }
        send(AerialActionPacket.SET_KEY, captureControl.ordinal(), code, captureSlot);
        captureControl = null;
        captureNote = null;
    }

    /**
     * The last argument is a long so it can carry a part id as well as a slot.
     */
    private void send(int action, int a, int b, long c) {
        host.send(action, a, b, c);
    }

    /**
     * Any mode outside 1 to 5, zero included, reads "off".
     */
    static String modeKey(int mode) {
        switch (mode) {
            case 1: return "helm";
            case 2: return "anchor";
            case 3: return "keep_course";
            case 4: return "go_to";
            case 5: return "moored";
            default: return "off";
        }
    }

    String controlName(Control control) {
        return host.tr("gui.create_stats.vcc_mk4.control." + control.key());
    }

    /**
     * Unbound keys show "-".
     */
    String capLabel(int code) {
        return code == 0 ? "-" : KeyText.shortName(host.keyName(code));
    }

    String keyLabel(int code) {
        String name = host.keyName(code);
        return name.isEmpty() ? tr("key.unbound") : name;
    }

    /**
     * An axis with a minus key reads "plus/minus", or the minus key alone when plus is unbound.
     * Otherwise plus is shown, falling back to minus, and both unbound gives "-".
     */
    String capsText(Keymap keys, Control control) {
        String plus = capLabel(keys.plus(control));
        if (control.isAxis() && keys.minus(control) != 0) {
            if (keys.plus(control) == 0) return capLabel(keys.minus(control));
            return plus + "/" + capLabel(keys.minus(control));
        }
        return keys.plus(control) == 0 ? capLabel(keys.minus(control)) : plus;
    }

    private String where(double forward) {
        // Within half a unit of the middle, or not finite, the part counts as midships. For
        // example, forward = -3.2 reads as aft 3.2.
        if (!Double.isFinite(forward) || Math.abs(forward) < 0.5) return tr("where.mid");
        return forward > 0
            ? tr("where.fore", num1(forward)) : tr("where.aft", num1(-forward));
    }

    /** Where a part sits on the craft: fore or aft, then left or right, then high or low. */
    private String place(double fore, double across, double up) {
        List<String> parts = new ArrayList<>();
        parts.add(where(fore));
        // Side needs 1.5 units and height 2.5, so (0.3, -2, 3) reads mid, then left 2, then high.
        if (Double.isFinite(across) && Math.abs(across) >= 1.5)
            parts.add(across > 0 ? tr("where.right", num0(across)) : tr("where.left", num0(-across)));
        if (Double.isFinite(up) && Math.abs(up) >= 2.5)
            parts.add(up > 0 ? tr("where.high") : tr("where.low"));
        return String.join(", ", parts);
    }

    /** Trim as a signed percentage. */
    private String trimText(double value) {
        // 0.125 gives 13 and "+13%", -0.2 gives "-20%", and 0.004 gives "0%" with no sign.
        long pct = Math.round(value * 100);
        return (pct > 0 ? "+" : "") + pct + "%";
    }

    static String heading3(double degrees) {
        if (!Double.isFinite(degrees)) return "---";
        // Wraps into 0 to 359 before and after rounding: -90 gives "270" and 359.6 rounds to 360,
        // which gives "000".
        long rounded = Math.round((degrees % 360 + 360) % 360) % 360;
        return String.format(java.util.Locale.ROOT, "%03d", rounded);
    }

    /**
     * These formatters print "-" for NaN or infinity, and Locale.ROOT keeps a dot as the decimal
     * mark.
     */
    static String num0(double v) {
        return Double.isFinite(v) ? String.format(java.util.Locale.ROOT, "%.0f", v) : "-";
    }

    static String num1(double v) {
        return Double.isFinite(v) ? String.format(java.util.Locale.ROOT, "%.1f", v) : "-";
    }

    static String num2(double v) {
        return Double.isFinite(v) ? String.format(java.util.Locale.ROOT, "%.2f", v) : "-";
    }

    static String signed0(double v) {
        return Double.isFinite(v) ? String.format(java.util.Locale.ROOT, "%+.0f", v) : "-";
    }

    static String signed1(double v) {
        return Double.isFinite(v) ? String.format(java.util.Locale.ROOT, "%+.1f", v) : "-";
    }

    static String pct(double v) {
        // 0.256 gives "26%".
        return Double.isFinite(v) ? Math.round(v * 100) + "%" : "-";
    }

    /** Compact figure: 48213 reads "48k". */
    static String big(double v) {
        // Bands follow the absolute value, so negatives scale the same way: 2500 gives "2.5k",
        // 1234567 gives "1.2M" and 999 stays "999".
        if (!Double.isFinite(v)) return "-";
        double a = Math.abs(v);
        if (a >= 1_000_000) return String.format(java.util.Locale.ROOT, "%.1fM", v / 1_000_000);
        if (a >= 10_000) return String.format(java.util.Locale.ROOT, "%.0fk", v / 1000);
        if (a >= 1000) return String.format(java.util.Locale.ROOT, "%.1fk", v / 1000);
        return String.format(java.util.Locale.ROOT, "%.0f", v);
    }

    /**
     * One row of columns in a region between {@code start} and {@code end}. A negative width
     * marks a column that yields: such columns share evenly what the fixed columns and gaps
     * leave, so the row fills its card.
     */
    static int[] columns(int start, int end, int[] widths, int gap) {
        // Returns start positions only. With start 0, end 100, widths {20, -1, -1} and gap 4, the
        // slack is 100 - 20 - 8 = 72 and each stretch column gets 36, giving {0, 24, 64}. The
        // remainder of slack / stretch is dropped, and the slack is floored at 0, so stretch
        // columns shrink to nothing when the fixed columns overflow.
        int fixed = 0;
        int stretch = 0;
        for (int width : widths) {
            if (width < 0) stretch++;
            else fixed += width;
        }
        int slack = Math.max(0, (end - start) - fixed - gap * (widths.length - 1));
        int[] out = new int[widths.length];
        int x = start;
        for (int i = 0; i < widths.length; i++) {
            out[i] = x;
            x += (widths[i] < 0 ? (stretch == 0 ? 0 : slack / stretch) : widths[i]) + gap;
        }
        return out;

    }
}
