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
import com.alsator.vccmk4.network.AerialView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

/**
 * The aerial helm console: one class drawing every page from the latest {@link AerialView}
 * snapshot (handed in through {@link #accept}), sending every control through {@code send}.
 */
public final class AerialConsole extends ConsoleKit {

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
	static final int HOT_AIR = -25044;        // the burners
	static final int STEAM = -1510145;        // steam vent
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
	 * Replaced whole by accept; every page reads only from this snapshot.
	 */
	private AerialView v;
	private Page page;

	// key capture state
	private @Nullable Control captureControl;
	private int captureSlot;
	private @Nullable String captureNote;
	private final Set<Integer> previewKeys = new TreeSet<>();
	/** Ticks since the console opened. */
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
	private @Nullable String armed;
	private int armedUntil;
	/**
	 * The dial's click action reads these when it runs, not the hover position mx, my.
	 */
	private double clickX, clickY;
	private long pickedEngine = Long.MIN_VALUE;
	private long pickedFin = Long.MIN_VALUE;
	private long pickedTool = Long.MIN_VALUE;
	private long pickedLight = Long.MIN_VALUE;
	private int balloonFirst;
	/**
	 * Rewritten on every flight render by telegraph, so they hold the geometry of the dial drawn
	 * last.
	 */
	int dialCx, dialCy, dialR;	// the telegraph dial (telegraph() records it)
	int tapeX0, tapeY0, tapeX1, tapeY1;
	int stripX0, stripY0, stripX1, stripY1;
	int stepY, stepAsternX, stepAheadX;		// the dial's step row (telegraph() records it)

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
		} else if (v.staff() != 0) {
			stateWord = tr(v.staff() == 2 ? "status.staff_locked" : "status.staff");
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
		return eng.state() == 1
				|| eng.state() == 2
				|| eng.state() == 3;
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
		for (int q2 = 0; q2 < 24; q2++) { double rel = 180 - q2 * 7.5; wedge(cx, cy, dR + 5, rel, rel - 7.5, -16777216); }
		for (int q2 = 0; q2 < 24; q2++) { double rel = 180 - q2 * 7.5; wedge(cx, cy, dR + 4, rel, rel - 7.5, flash ? DIAL_LIT : (q2 % 2 == 0 ? -1788061 : mix(-1788061, -5735620, 0.35))); }
		// the notch faces: the held notch lit, the hovered one half lit
		for (int q2 = 0; q2 < k; q2++) {
			boolean stopTex2 = q2 == Telegraph.Notch.STOP.ordinal();
			int band = stopTex2 ? DIAL_STOP : q2 < Telegraph.Notch.STOP.ordinal()
					? (q2 % 2 == 0 ? DIAL_ASTERN : DIAL_ASTERN_ALT)
					: (q2 % 2 == 0 ? DIAL_AHEAD : DIAL_AHEAD_ALT);
			int col = atM && q2 == at.ordinal() ? DIAL_LIT : q2 == cap ? mix(band, DIAL_LIT, 0.5) : band;
			double rel = 180 - q2 * rel0;
			for (int q = 0; q < 4; q++) wedge(cx, cy, dR, rel - rel0 * q / 4, rel - rel0 * (q + 1) / 4, col);
		}
		// the notch divider spokes
		for (int q2 = 1; q2 < k; q2++) {
			double rel = Math.toRadians(180 - q2 * rel0);
			line(cx + (dR - 9) * Math.cos(rel), cy - (dR - 9) * Math.sin(rel),
					cx + dR * Math.cos(rel), cy - dR * Math.sin(rel), 1, -2010964457);
		}
		// a tick at the middle of each notch
		for (int q2 = 0; q2 < k; q2++) {
			double rel = Math.toRadians(180 - (q2 + .5) * rel0);
			int col = q2 < Telegraph.Notch.STOP.ordinal() ? -6145492
					: q2 == Telegraph.Notch.STOP.ordinal() ? -13885162 : -9544902;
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
		send(2, notch, 0, 0);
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
		if (v.mode() == 2) return tr("engines.anchored");
		if (fl.braking())
			return Math.abs(fl.airForward()) > 0.3f ? tr("engines.braking") : tr("engines.holding");
		if (Float.isFinite(fl.targetSpeed())) return tr("engines.speed", num1(fl.targetSpeed()));
		if (Math.abs(fl.engine()) < 0.01f) return tr("engines.stopped");
		int pct = Math.round(Math.abs(fl.engine()) * 100);
		return fl.engine() > 0 ? tr("engines.ahead", pct + "%") : tr("engines.astern", pct + "%");
	}
}
