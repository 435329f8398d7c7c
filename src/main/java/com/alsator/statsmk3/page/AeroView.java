/*
 * Runs the interactive Flight page: it picks a tab, paints the bridge frame and that tab from the
 * live Aerial frame, and sends Aerial commands to the server. The panel's controller owns the
 * links and the feed, or the panel itself when it has no controller. frame() is read on every draw
 * and update, and a null frame shows the holding card instead of tabs. Tab clicks, updates and
 * build all call refreshButtons, which shows each command only on its tab and only when the
 * snapshot accepts it. Tab indices map both ways to face modes, so the face setting and the open
 * tab stay in step.
 */
package com.alsator.statsmk3.page;

import com.alsator.aerial.AerialCommand;
import com.alsator.aerial.AerialFrame;
import com.alsator.network.AerialCommandPacket;
import com.alsator.statsmk3.Mk3Settings;
import com.alsator.statsmk3.ui.Button;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/** The Flight face: bridge plus five tabs, without the dock. The Nav and Log tabs show their
 *  commands as buttons beside the "Show on face" toggle. */
@OnlyIn(Dist.CLIENT)
public final class AeroView extends StudioView {
	/**
	 * These are the tab indices used by paint and faceFor; any index they do not list paints as
	 * BRIDGE.
	 */
	public static final int BRIDGE = 0, LIFT = 1, ENGINES = 2, NAV = 3, LOG = 4, TRAFFIC = 5;
	private static final float BUTTON_W = 96;

	private int tab;
	/**
	 * Hit boxes from the last draw. They stay empty while there is no frame, so clicks then select
	 * no tab.
	 */
	private Rect[] tabRects = new Rect[0];
	private Button faceButton, saveRoute, clearTrail, resetEnvelope;
	/**
	 * sentFor is set to 2 when a command is sent and lowered by each update's delta; while it is
	 * above 0, the button for sent reads "Sent".
	 */
	private float sentFor;
	private AerialCommand sent;

	public AeroView(StudioContext ctx) {
		super(ctx);
		// The view opens on the tab whose face mode is currently showing, so a panel set to
		// AERO_MAP opens on Nav.
		tab = tabFor(ctx.settings().faceMode);
	}

	@Override public String id() { return "aero"; }
	@Override public String label() { return "Flight"; }
	@Override public boolean usesDock() { return false; }

	/** Chevron icon for the page button. */
	@Override
	public void drawIcon(PanelSurface surface, float x, float y, int color) {
		AeroInstruments.chevron(surface, x, y, 6, 0, color);
	}

	@Override
	protected void build() {
		// The show-on-face toggle sits at the right edge; the command buttons line up to its left.
		float rowY = area.y + 40 + 4 - 2;
		faceButton = new Button(faceLabel(), this::toggleFace);
		faceButton.textScale(1);
		faceButton.setBounds(new Rect(area.right() - 104, rowY, 104, 20));
		widgets.add(faceButton);

		// x sits left of the 104-wide toggle with a 6 gap; Clear trail sits one more button width
		// and gap further left.
		float x = area.right() - 104 - 6 - BUTTON_W;
		saveRoute = command("Save as route", AerialCommand.SAVE_TRAIL_AS_ROUTE, new Rect(x, rowY, BUTTON_W, 20));
		clearTrail = command("Clear trail", AerialCommand.CLEAR_TRAIL, new Rect(x - 6 - BUTTON_W, rowY, BUTTON_W, 20));
		// Reset learned shares the Save as route slot. One belongs to the Log tab and the other to
		// Nav, so refreshButtons never shows both at once.
		resetEnvelope = command("Reset learned", AerialCommand.RESET_ENVELOPE, new Rect(x, rowY, BUTTON_W, 20));
		refreshButtons();
	}

	private Button command(String mark, AerialCommand command, Rect at) {
		var button = new Button(mark, () -> send(command));
		button.textScale(1);
		button.setBounds(at);
		widgets.add(button);
		return button;
	}

	private void send(AerialCommand command) {
		if (ctx.panel == null) return;
		PacketDistributor.sendToServer(
			new AerialCommandPacket(ctx.panel.getBlockPos(), command.ordinal()));
		sent = command;
		// Arms the "Sent" label on this command's button until update counts sentFor down to 0.
		sentFor = 2;
	}

	private AerialFrame frame() {
		if (ctx.panel == null) return null;
		var controller = ctx.panel.getControllerBE() != null ? ctx.panel.getControllerBE() : ctx.panel;
		return controller.aerialLinks().feed().frame(System.nanoTime());
	}

	/** Whether anything is linked at all — the holding card's first question. */
	private boolean linked() {
		if (ctx.panel == null) return false;
		var controller = ctx.panel.getControllerBE() != null ? ctx.panel.getControllerBE() : ctx.panel;
		return controller.aerialLinks().hasLinks();
	}

	@Override
	public void update(float delta) {
		super.update(delta);
		// Clamped at 0 so the countdown never goes negative.
		sentFor = Math.max(0, sentFor - delta);
		if (faceButton != null) faceButton.setLabel(faceLabel());
		refreshButtons();
	}

	@Override
	protected boolean onMouseDown(double mouseX, double mouseY, int button) {
		// The tab strip gets the click; the index into tabRects is the tab index. Clicks elsewhere
		// return false.
		for (int i = 0; i < tabRects.length; i++)
			if (tabRects[i].contains(mouseX, mouseY)) {
				tab = i;
				refreshButtons();
				return true;
			}
		return false;
	}

	private void refreshButtons() {
		// Returns early for calls made before build has created the buttons.
		if (saveRoute == null) return;
		var frame = frame();
		boolean navTab = tab == NAV, logTab = tab == LOG;
		visible(saveRoute, navTab && frame != null && frame.snapshot().accepts(AerialCommand.SAVE_TRAIL_AS_ROUTE),
			AerialCommand.SAVE_TRAIL_AS_ROUTE, "Save as route");
		visible(clearTrail, navTab && frame != null && frame.snapshot().accepts(AerialCommand.CLEAR_TRAIL),
			AerialCommand.CLEAR_TRAIL, "Clear trail");
		visible(resetEnvelope, logTab && frame != null && frame.snapshot().accepts(AerialCommand.RESET_ENVELOPE),
			AerialCommand.RESET_ENVELOPE, "Reset learned");
	}

	private void visible(Button button, boolean shown, AerialCommand command, String reading) {
		button.setVisible(shown);
		// The label reads "Sent" only for the command last sent and only while its countdown runs.
		button.setLabel(sentFor > 0 && sent == command ? "Sent" : reading);
	}

	/** Tab index -> face mode. */
	static Mk3Settings.FaceMode faceFor(int tab) {
		return switch (tab) {
			case LIFT -> Mk3Settings.FaceMode.AERO_BUDGET;
			case ENGINES -> Mk3Settings.FaceMode.AERO_TELEGRAPH;
			case NAV -> Mk3Settings.FaceMode.AERO_MAP;
			case LOG -> Mk3Settings.FaceMode.AERO_VOYAGE;
			case TRAFFIC -> Mk3Settings.FaceMode.AERO_SCOPE;
			default -> Mk3Settings.FaceMode.AERO_DECK;
		};
	}

	/** Face mode -> tab index; anything that is not a flight tab opens on the bridge. */
	static int tabFor(Mk3Settings.FaceMode mode) {
		// AERO_DECK is skipped so it falls through to the BRIDGE default, as does any mode that is
		// not a flight mode; for example, AERO_MAP matches at i = 3 and opens Nav.
		for (int i = 0; i < AeroBridge.TABS.length; i++) if (faceFor(i) == mode && mode != Mk3Settings.FaceMode.AERO_DECK) return i;
		return BRIDGE;
	}

	private boolean showingOnFace() {
		return ctx.settings().faceMode == faceFor(tab);
	}

	private String faceLabel() {
		return showingOnFace() ? "On face" : "Show on face";
	}

	private void toggleFace() {
		// If this tab is already on the face, clicking hands the face back to INSTRUMENTS;
		// otherwise this tab's mode replaces whatever was there. commit is then called either way.
		ctx.settings().faceMode = showingOnFace() ? Mk3Settings.FaceMode.INSTRUMENTS : faceFor(tab);
		ctx.commit();
	}

	@Override
	protected void drawContent(PanelSurface surface) {
		var frame = frame();
		var skin = AeroSkin.DECK;
		if (frame == null) {
			surface.text("Flight", area.x, area.y, skin.ink(), 1.5f);
			AeroArt.empty(surface, AeroBridge.content(area), linked());
			// Clearing the hit boxes here stops old tab rects from catching clicks over the
			// holding card.
			tabRects = new Rect[0];
			return;
		}
		tabRects = AeroBridge.tabRects(surface, area);
		paintPage(surface, area, frame, tab, skin);
	}

	/** The whole page in a rect: the bridge frame, then the tab in its content rect. */
	public static void paintPage(PanelSurface surface, Rect area, AerialFrame frame, int tab, AeroSkin skin) {
		AeroBridge.frame(surface, area, frame, tab, skin);
		// The bridge frame is painted first, and the tab is then painted into its content rect.
		paint(surface, AeroBridge.content(area), frame, tab, skin);
	}

	/** Dispatch a tab given its content rect — Flight's single paint path. */
	public static void paint(PanelSurface surface, Rect content, AerialFrame frame, int tab, AeroSkin skin) {
		// Any index outside LIFT..TRAFFIC, BRIDGE included, paints the bridge.
		switch (tab) {
			case LIFT -> AeroTabs.lift(surface, content, frame, skin);
			case ENGINES -> AeroTabs.engines(surface, content, frame, skin);
			case NAV -> AeroTabs.nav(surface, content, frame, skin);
			case LOG -> AeroBridge.log(surface, content, frame, skin);
			case TRAFFIC -> AeroTabs.traffic(surface, content, frame, skin);
			default -> AeroBridge.bridge(surface, content, frame, skin);
		}
		// A stale feed keeps its last report on the page, with a veil saying so
		if (frame.stale()) AeroArt.staleVeil(surface, content, frame);
	}

	/** Paints with the default {@link AeroSkin#DECK}. */
	public static void paint(PanelSurface surface, Rect content, AerialFrame frame, int tab) {
		paint(surface, content, frame, tab, AeroSkin.DECK);
	}
}
