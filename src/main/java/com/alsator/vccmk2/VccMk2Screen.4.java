/*
 * Draws the container screen for the craft console. It has a mix inspector that shows one engine
 * row's role bitmask and lets you toggle it, an axis preview, and a cockpit with a switch panel,
 * instruments and a pre-flight checklist. Every layout rectangle is an int array {x, y, width,
 * height} rebuilt each frame from the stage bounds, so the cockpit panel, switches and instrument
 * area all derive from controlBandRect and stay aligned. Craft state is read from the menu's block
 * entity on every draw, while the smoothed switch values persist on the screen between frames.
 */
package com.alsator.vccmk2;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;

public class VccMk2Screen extends AbstractContainerScreen<VccMk2Menu> {

	// ======================================================================
	// Mix Inspector (per-engine roles) and Axis Preview.
	// ======================================================================
	private static final String[] AXES = { "Throttle", "Vertical", "Yaw", "Pitch", "Roll" };

	private int mixSelRow = -1;      // selected engine row, -1 = none
	/**
	 * Indexes AXES; drawMixAxes shows balance text only when this is 0 or more.
	 */
	private int mixPreviewAxis = -1; // previewed control axis, -1 = none

	// Smoothed switch positions for the cockpit toggles.
	private float armAnim;
	private float modeAnim;
	private float stabAnim;
	private float aux0Anim;
	private float aux1Anim;
	private boolean aux0On;
	private boolean aux1On;
	/**
	 * Last profile seen by drawCockpit, reassigned whenever the current profile differs.
	 */
	private VccMk2CraftProfile auxProfile;

	/**
	 * Takes m as {x, y, width} and uses mixSelRow as the engine row it describes; the row's roles
	 * come back as a bitmask tested against VccMk2Role.bit().
	 */
	private void drawMixInspector(GuiGraphics g, int[] m, VccMk2BlockEntity entity, int mouseX, int mouseY) {
		int ix = m[0], iy = m[1], iw = m[2];
		// The panel stops 12 px above the axis preview so the two stack; for example iy 40 with
		// the preview top at 300 gives a height of 248.
		int listH = mixAxesRect()[1] - iy - 12;
		panel(g, ix, iy, iw, listH);
		int row = mixSelRow;
		int roles = entity.rowRoleMask(row);

		// Header + back
		g.drawString(font, "ENGINE " + (row + 1), ix + 12, iy + 10, 0xFFF0CD78, false);
		// The BACK box is hover-tested and drawn with the same 46x14 rectangle, so its highlight
		// matches the area under the cursor.
		boolean backHot = inRect(mouseX, mouseY, ix + iw - 58, iy + 8, 46, 14);
		g.renderOutline(ix + iw - 58, iy + 8, 46, 14, backHot ? 0xFFE2E7ED : 0xFF8A6E3C);
		g.drawString(font, "BACK", ix + iw - 50, iy + 11, backHot ? 0xFFE2E7ED : 0xFF8A95A0, false);

		// Finds the propeller card linked to this row's slot; a null result leaves the position
		// text empty.
		BlockPos board = entity.linkedPos(VccMk2BlockEntity.propSlot(row), "FccPropellerCard");
		String loc = board != null ? relText(entity, board) : "";
		g.drawString(font, "Position " + loc + " from console", ix + 12, iy + 30, 0xFF8A95A0, false);
		// "Now: <what it does>" plus a plain-language reason for the row.
		g.drawString(font, "Now: " + roleSummary(roles), ix + 12, iy + 46, roles == 0 ? 0xFF8A95A0 : 0xFFE2E7ED, false);
		// whyRow picks one sentence even when several roles are set.
		g.drawString(font, whyRow(roles), ix + 12, iy + 62, 0xFF8A95A0, false);
		// Warn when a row has roles but nothing to drive.
		if (roles != 0 && !entity.hasOutput(row))
			g.drawString(font, "⚠ No output driver. Bind a governor or a frequency.", ix + 12, iy + 76, 0xFFE07070, false);

		// Role toggle checkboxes
		g.drawString(font, "ROLES  (tap to toggle, combine freely)", ix + 12, iy + 88, 0xFFF0CD78, false);
		// Each assignable role gets a toggle that is lit when its bit is in the mask; lit boxes
		// fill with the role colour dimmed to 34%.
		VccMk2Role[] assignable = VccMk2Role.ASSIGNABLE;
		for (int i = 0; i < assignable.length; i++) {
			int[] b = mixRoleBtnRect(i);
			boolean on = (roles & assignable[i].bit()) != 0;
			boolean hot = inRect(mouseX, mouseY, b[0], b[1], b[2], b[3]);
			g.fill(b[0], b[1], b[0] + b[2], b[1] + b[3], on ? dim(assignable[i].color(), 0.34) : (hot ? 0xFF161C25 : 0xFF11161D));
			g.renderOutline(b[0], b[1], b[2], b[3], on ? assignable[i].color() : 0xFF8A6E3C);
			g.fill(b[0] + 6, b[1] + 7, b[0] + 14, b[1] + 15, assignable[i].color());
			g.drawString(font, assignable[i].label(), b[0] + 20, b[1] + 7, on ? assignable[i].color() : 0xFFE2E7ED, false);
			if (on) g.drawString(font, "✓", b[0] + b[2] - 12, b[1] + 7, assignable[i].color(), false);
			tip(mouseX, mouseY, b[0], b[1], b[2], b[3], assignable[i].label() + " role", roleTip(assignable[i]));
		}
	}

	/** One-line literal description of what a row does for the given roles. */
	private static String roleSummary(int roles) {
		if (roles == 0) return "Idle (unused)";
		// Labels of set bits are joined with " + " in ASSIGNABLE order. Bits outside ASSIGNABLE
		// are skipped, so a nonzero mask holding only such bits yields an empty string.
		StringBuilder s = new StringBuilder();
		for (VccMk2Role r : VccMk2Role.ASSIGNABLE)
			if ((roles & r.bit()) != 0) { if (s.length()>0) s.append(" + "); s.append(r.label()); }
		return s.toString();
	}

	/**
	 * Checks run in a fixed priority: drive plus steer, then lift, thrust, steer alone, drive
	 * alone. A mask with LIFT and YAW therefore reads as lift, and one holding only YAW, PITCH or
	 * ROLL gets the generic last sentence.
	 */
	private static String whyRow(int roles) {
		if (roles == 0) return "Not used. Tap roles below, or run Auto-assign.";
		boolean drive = (roles & VccMk2Role.DRIVE.bit()) != 0;
		boolean steer = (roles & VccMk2Role.STEER.bit()) != 0;
		if (drive && steer) return "This wheel both drives and steers.";
		if ((roles & VccMk2Role.LIFT.bit()) != 0) return "Lifts the craft; trims pitch & roll by its position.";
		if ((roles & VccMk2Role.THRUST.bit()) != 0) return "Pushes the craft forward (throttle).";
		if (steer) return "Steers the craft.";
		if (drive) return "Drives the wheels.";
		return "Drives the selected control axes.";
	}

	/**
	 * The default branch covers any role without its own case.
	 */
	private static String roleTip(VccMk2Role r) {
		return switch (r) {
			case LIFT -> "Holds the craft up, trims pitch and roll.";
			case THRUST -> "Pushes forward for throttle.";
			case YAW -> "Turns the craft by differential or vectoring.";
			case PITCH -> "Noses up and down.";
			case ROLL -> "Banks left and right.";
			case DRIVE -> "Powers the wheels forward and back.";
			case STEER -> "Steers the wheels left and right.";
			default -> "Idle, not used.";
		};
	}

	/**
	 * One button per AXES entry, with the selected one outlined. Once an axis is selected, the
	 * balance line turns amber when mixBalanceWarn reports a problem and green otherwise.
	 */
	private void drawMixAxes(GuiGraphics g, int[] m, int mouseX, int mouseY) {
		int[] ar = mixAxesRect();
		panel(g, ar[0], ar[1], ar[2], ar[3]);
		g.drawString(font, "AXIS PREVIEW", ar[0] + 12, ar[1] + 10, 0xFFF0CD78, false);
		for (int i = 0; i < AXES.length; i++) {
			int[] b = mixAxisBtnRect(i);
			boolean sel = mixPreviewAxis == i;
			boolean hot = inRect(mouseX, mouseY, b[0], b[1], b[2], b[3]);
			g.fill(b[0], b[1], b[0] + b[2], b[1] + b[3], sel ? 0xFF24290F : (hot ? 0xFF161C25 : 0xFF11161D));
			g.renderOutline(b[0], b[1], b[2], b[3], sel ? 0xFF78E6CD : 0xFF8A6E3C);
			int tc = sel ? 0xFF78E6CD : 0xFF8A95A0;
			// Centres the label by offsetting it by half of the button width minus the text width.
			g.drawString(font, AXES[i], b[0] + (b[2] - font.width(AXES[i])) / 2, b[1] + 7, tc, false);
			tip(mouseX, mouseY, b[0], b[1], b[2], b[3], "Test " + AXES[i], "Highlights responding engines and shows push arrows.");
		}

		if (mixPreviewAxis >= 0) {
			VccMk2BlockEntity entity = menu.blockEntity();
			g.drawString(font, "Arrows show each engine's push.", ar[0] + 12, ar[1] + ar[3] - 30, 0xFF8A95A0, false);
			g.drawString(font, mixBalanceText(entity, mixPreviewAxis), ar[0] + 12, ar[1] + ar[3] - 16, mixBalanceWarn(entity, mixPreviewAxis) ? 0xFFF5C064 : 0xFF7BD68A, false);
		} else g.drawString(font, "Tap an axis to preview which engines respond.", ar[0] + 12, ar[1] + ar[3] - 16, 0xFF8A95A0, false);
	}

	/**
	 * a indexes AXES: 0 Throttle, 1 Vertical, 2 Yaw, 3 Pitch, 4 Roll. LIFT answers every axis
	 * except throttle, THRUST answers throttle and yaw, and out-of-range indices answer nothing.
	 */
	private static boolean axisResponds(int a, VccMk2Role r) {
		return switch (a) {
			case 0 -> r == VccMk2Role.THRUST || r == VccMk2Role.DRIVE;
			case 1 -> r == VccMk2Role.LIFT;
			case 2 -> r == VccMk2Role.YAW || r == VccMk2Role.STEER || r == VccMk2Role.THRUST || r == VccMk2Role.LIFT;
			case 3 -> r == VccMk2Role.PITCH || r == VccMk2Role.LIFT;
			case 4 -> r == VccMk2Role.ROLL || r == VccMk2Role.LIFT;
			default -> false;
		};
	}

	/** Scales the RGB channels of an ARGB colour by {@code f}, keeping alpha. */
	private static int dim(int c, double f) {
		// Each channel is truncated after scaling; 0xFF78E6CD at 0.34 gives 120→40, 230→78 and
		// 205→69, which is 0xFF284E45.
		int a = (c >>> 24) & 0xFF, r = (int)(((c>>16)&0xFF) * f), gg = (int)(((c>>8)&0xFF) * f), b = (int)((c&0xFF) * f);
		return (a<<24) | (r<<16) | (gg<<8) | b;
	}

	// ======================================================================
	// Cockpit: switch panel, pre-flight checks and a live instrument cluster.
	// ======================================================================

	// Height of the bottom control band; ground craft get extra room.
	private int controlBandH() {
		VccMk2BlockEntity entity = menu.blockEntity();
		boolean ground = entity != null && entity.profileChosen() && entity.profile().isGround();
		// Base height is 32% of the stage height clamped to 94..150. A 400 px stage gives 128, or
		// 172 with the ground bonus; a 200 px stage clamps up to 94.
		int base = Math.max(94, Math.min(150, (int)(stageH() * 0.32)));
		return ground ? base + 44 : base;
	}
	private int[] controlBandRect() {
		int h = controlBandH();
		// Puts the band's bottom edge 22 px above the stage bottom.
		int y = stageY() + stageH() - 22 - h;
		return new int[]{stageX() + 22, y, stageW() - 44, h};
	}
	// Right column: switch panel, ending just above the control band.
	private int[] cockpitPanel() {
		// The panel is a fixed 250 px wide and right-aligned with a 22 px margin; its height
		// stretches down to 8 px above the control band.
		int pw = 250;
		int px = stageX() + stageW() - 22 - pw;
		int py = stageY() + 40;
		int bottom = controlBandRect()[1] - 8;   // just above the control band
		return new int[]{px, py, pw, bottom - py};
	}
	private int[] cockpitSwitchRect(int i) {
		int[] p = cockpitPanel();
		int ix = p[0] + 10, iw = p[2] - 20, iy = p[1] + 10;
		if (i == 0) return new int[]{ix, iy, iw, 60};
		// Switch 0 is 60 tall. The rest are 48 tall on a 56 px stride after a 68 px offset, so
		// switch 2 starts at iy + 124.
		return new int[]{ix, iy + 60 + 8 + (i - 1) * 56, iw, 48};
	}
	private int[] cockpitInstrRect() {
		int[] p = cockpitPanel();
		int ix = stageX() + 22;
		int iy = stageY() + 40;
		// The instrument area fills from the left margin to 18 px before the switch panel and
		// shares the panel's bottom edge.
		return new int[]{ix, iy, p[0] - 18 - ix, p[1] + p[3] - iy};
	}

	private void drawCockpit(GuiGraphics g, int mouseX, int mouseY) {
		VccMk2BlockEntity ent = menu.blockEntity();
		boolean armed = ent != null && ent.armed();
		boolean autoMode = ent != null && ent.autoMode();
		// Unlike the other flags, stabilisation reads as on when there is no entity.
		boolean assisted = ent == null || ent.assisted();
		boolean chosen = ent != null && ent.profileChosen();
		// Without a chosen profile, CUSTOM supplies the label and the air layout.
		VccMk2CraftProfile prof = chosen ? ent.profile() : VccMk2CraftProfile.CUSTOM;
		boolean car = prof.isGround();
		int props = ent != null ? ent.boundPropellerCount() : 0;
		int govs = ent != null ? ent.boundGovernorCount() : 0;
		int assigned = ent != null ? ent.assignedEngineCount() : 0;
		int unassigned = ent != null ? ent.enginesMissingOutput() : 0;
		boolean assemblyOk = ent != null && ent.isOnContraption();
		// Ready needs a profile, at least one propeller and governor, and one engine with a role;
		// assembly is shown as a check but is not part of this.
		boolean ready = chosen && props > 0 && govs > 0 && assigned > 0;

		if (prof != auxProfile) {
			auxProfile = prof;
		}
		aux0On = ent != null && ent.aux(0);
		// On ground craft the second aux switch mirrors the handbrake instead of aux(1).
		aux1On = car ? ent != null && ent.handbrake() : ent != null && ent.aux(1);

		// Each call closes 30% of the remaining gap: from 0 the values go 0.3, 0.51, 0.657, so
		// easing speed follows the draw rate.
		armAnim += ((armed ? 1f : 0f) - armAnim) * 0.30f;
		modeAnim += ((autoMode ? 1f : 0f) - modeAnim) * 0.30f;
		stabAnim += ((assisted ? 1f : 0f) - stabAnim) * 0.30f;
		aux0Anim += ((aux0On ? 1f : 0f) - aux0Anim) * 0.30f;
		aux1Anim += ((aux1On ? 1f : 0f) - aux1Anim) * 0.30f;

		// Time is in seconds and wraps every 1000 s, which keeps the double small for the sine
		// drift below.
		double t = (System.currentTimeMillis() % 1_000_000L) / 1000.0;
		// Live telemetry when armed; otherwise a slow synthetic drift.
		boolean live = armed && ent != null;
		// While unarmed, pitch sways about ±1.54 degrees (7 × 0.22) and roll about ±2.42 (11 ×
		// 0.22).
		double pitch   = live ? ent.telemPitch() : Math.sin(t * 0.55) * 7.0 * 0.22;
		double roll    = live ? ent.telemRoll()  : Math.sin(t * 0.42 + 1.0) * 11.0 * 0.22;
		double heading = live ? ent.telemHeading() : (30.0);
		double speed   = live ? ent.telemSpeed() : 0.0;
		double rpm     = live ? ent.telemRpm() : 0.0;
		// Unarmed altitude falls back to the console's block Y, or 64 when there is no entity.
		double alt     = live ? ent.telemAltitude() : (ent != null ? ent.getBlockPos().getY() : 64);

		// ---- header line -------------------------------------------------
		int pxt = stageX() + 22;
		g.drawString(font, "Cockpit  ·  " + prof.label() + (car ? " Cockpit" : prof == VccMk2CraftProfile.BOAT ? " Helm" : " Flight Deck"), pxt, stageY() + 12, 0xFFE2E7ED, false);
		String status = !armed ? "Standby. Flip ARM when the pre-flight is green."
			: autoMode ? (car ? "ARMED. AUTO self-drive engaged." : "ARMED. AUTO cruise: holding speed & heading, you fly levitation.")
			: (car ? "ARMED. Driving, outputs are live." : "ARMED. Manual flight, outputs are live.");
		g.drawString(font, status, pxt, stageY() + 26, armed ? (autoMode ? 0xFF7BD68A : 0xFF78E6CD) : 0xFF8A95A0, false);
		drawCockpitSensorStrip(g, ent, mouseX, mouseY);

		// ---- instrument cluster -----------------------------------------
		int[] ir = cockpitInstrRect();
		g.fill(ir[0], ir[1], ir[0] + ir[2], ir[1] + ir[3], 0xFF0B1016);
		g.renderOutline(ir[0], ir[1], ir[2], ir[3], 0xFF8A6E3C);
		if (car) {
			drawCarDashboard(g, ir, ent, armed, t, speed, rpm, heading, pitch, roll, mouseX, mouseY);
		} else {
			drawAirCluster(g, ir, ent, prof, armed, t, heading, pitch, roll, alt, chosen, unassigned, mouseX, mouseY);
		}

		// ---- control switches + preflight -------------------------------
		int[] p = cockpitPanel();
		panel(g, p[0], p[1], p[2], p[3]);
		drawSwitchPanel(g, p, prof, ent, armed, autoMode, assisted, ready, mouseX, mouseY);

		// The checklist occupies the bottom 88 px of the panel: two check rows, a gap, and a 16 px
		// status badge, 64 px in total.
		int cy = p[1] + p[3] - 88;
		g.fill(p[0] + 8, cy - 8, p[0] + p[2] - 8, cy - 7, 0xFF8A6E3C);
		g.drawString(font, "PRE-FLIGHT", p[0] + 10, cy, 0xFFF0CD78, false);
		cy += 14;
		int cx = p[0] + 10;
		cockpitCheck(g, cx,       cy, chosen, "Craft");
		cockpitCheck(g, cx + 80,  cy, props > 0 && govs > 0, "Engines");
		// Roles passes only when some engine is assigned and no engine lacks an output.
		cockpitCheck(g, cx + 168, cy, assigned > 0 && unassigned == 0, "Roles");
		cy += 16;
		cockpitCheck(g, cx,       cy, assemblyOk, "Assembled");
		cockpitCheck(g, cx + 100, cy, ready, "Ready");
		cy += 18;
		// Armed overrides readiness, so a live craft always shows LIVE in green.
		String stateTxt = armed ? "LIVE" : (ready ? "READY TO ARM" : "SETUP INCOMPLETE");
		int stateCol = armed ? 0xFF7BD68A : (ready ? 0xFF78E6CD : 0xFFF5C064);
		g.fill(p[0] + 8, cy, p[0] + p[2] - 8, cy + 16, dim(stateCol, 0.18));
		g.renderOutline(p[0] + 8, cy, p[2] - 16, 16, stateCol);
		g.drawString(font, stateTxt, p[0] + (p[2] - font.width(stateTxt)) / 2, cy + 4, stateCol, false);

		// ---- control console (shared bottom band) -----------------------
		drawControlConsole(g, controlBandRect(), prof, mouseX, mouseY);
	}

	private void drawAirCluster(GuiGraphics g, int[] ir, VccMk2BlockEntity ent, VccMk2CraftProfile prof,
			boolean armed, double t, double heading, double pitch, double roll, double alt, boolean chosen,
			int unassigned, int mouseX, int mouseY) {
		// ir is the instrument rectangle from cockpitInstrRect.
		int x = ir[0], y = ir[1], w = ir[2], h = ir[3];

		// ---- attitude indicator -----------------------------------------
		int ar = Math.min(Math.min(w / 4, h / 3), 74);
		int ax = x + ar + 18;
		int ay = y + ar + 22;
		VccMk2CockpitArt.drawAttitude(g, font, ax, ay, ar, pitch, roll, armed);
		tip(mouseX, mouseY, ax - ar, ay - ar, ar * 2, ar * 2, "Attitude Indicator", "Pitch and roll against the horizon.");

		// ---- craft schematic --------------------------------------------
		int sx = x + w / 2 + 8;
		// The schematic takes the right half and the top 52% of the cluster.
		int sw = x + w - sx - 6;
		int sh = (int)(h * 0.52);
		VccMk2CockpitArt.drawCraftGraphic(g, font, prof, sx, y + 6, sw, sh, t);
		tip(mouseX, mouseY, sx, y + 6, sw, sh, prof.label() + " schematic", "Live silhouette with moving control surfaces.");

		// ---- altitude dial + heading tape -------------------------------
		int by = y + (int)(h * 0.58);
		// The altitude dial radius is capped by a ninth of the width, by half the space below by
		// less 14, and by 40. The dial spans 0 to 256.
		int dr = Math.min(Math.min(w / 9, (y + h - by) / 2 - 14), 40);
		int dx = x + dr + 16;
		int dy = by + dr + 14;
		VccMk2CockpitArt.drawDial(g, font, dx, dy, dr, alt, 256.0, "ALT", "m", armed ? 0xFFF0CD78 : 0xFF8A95A0);
		tip(mouseX, mouseY, dx - dr, dy - dr, dr * 2, dr * 2, "Altitude", "Height above the world floor.");
		// The heading tape starts 22 px right of the dial and runs to 8 px from the right edge.
		int hx = dx + dr + 22;
		VccMk2CockpitArt.drawHeadingTape(g, font, hx, by + 6, x + w - hx - 8, 36, heading);
		tip(mouseX, mouseY, hx, by + 6, x + w - hx - 8, 36, "Heading", "Compass heading the nose points.");

		// ---- active axis legend -----------------------------------------
		boolean[] active = activeAxes(chosen ? prof : null);
		int ly = y + h - 14;
		g.drawString(font, "AXIS", x + 6, ly, 0xFFF0CD78, false);
		int lx = x + 6 + font.width("AXIS") + 8;
		for (int a = 0; a < AXES.length; a++) {
			if (!active[a]) continue;
			boolean responds = !respondingEngines(ent, a).isEmpty();
			String name = AXES[a];
			g.fill(lx, ly + 1, lx + 5, ly + 6, responds ? 0xFF7BD68A : 0xFFF5C064);
			g.drawString(font, name, lx + 9, ly, responds ? 0xFF8A95A0 : 0xFFF5C064, false);
			// Advances past the marker, the name and a 14 px gap.
			lx += 9 + font.width(name) + 14;
		}
		// The warning is drawn a fixed 120 px in from the right edge.
		if (unassigned > 0)
			g.drawString(font, "⚠ " + unassigned + " no output", x + w - 120, ly, 0xFFE07070, false);
	}

}
