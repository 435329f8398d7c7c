/*
 * Draws the security panel's overview tab from top to bottom: a title with scan status, a coloured
 * posture banner, notices, mode buttons, a collapsible card of mode effects, master switches for
 * shutters, repellers and coils, four stat cards and the recent activity log. Each section method
 * takes a y and returns the y below what it drew, so drawBody chains them and any skipped section
 * closes up. drawModes sets previewing while a usable mode button is hovered, and drawEffects
 * reads it in the same frame, so drawModes must run first. update advances the open spring and two
 * timers that drive the cross-fade and the staggered row animation.
 */
package com.alsator.gui.security;

import com.alsator.blockentity.BlastShutterBE;
import com.alsator.network.SecuritySyncPacket;
import com.alsator.network.SecuritySyncPacket.Row;
import com.alsator.power.SecurityDevice;
import com.alsator.power.SecurityDevice.DeviceState;
import com.alsator.security.ModeEffects;
import com.alsator.security.SecurityMode;
import com.alsator.security.SecurityRole;
import com.alsator.statsmk3.ui.Easing;
import com.alsator.statsmk3.ui.Motion;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Spring;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class OverviewView extends SecurityView {

	public OverviewView(SecurityContext ctx) { super(ctx); }

	/**
	 * effectsOpen is the toggled target, and openAmount eases toward 1 or 0 to follow it. Because
	 * shownMode starts null, the first draw resets sinceMode; sinceOpen starts at 1 so opening
	 * alone does not replay the stagger.
	 */
	private boolean effectsOpen = true;
	/**
	 * Mode under the pointer this frame, or null; drawBody clears it before drawModes can set it
	 * again.
	 */
	private SecurityMode previewing;
	private SecurityMode shownMode;
	/**
	 * Mode the effects card colours fade away from after shownMode changes.
	 */
	private SecurityMode fromMode;
	private float sinceMode = 1f;
	private float sinceOpen = 1f;
	private final Spring openAmount = Spring.ui(1f);

	/**
	 * Layout of the effects card in panel units: header height, gaps, row height, glyph scale and
	 * the x offsets of the glyph, label and value columns inside a row.
	 */
	private static final float EFFECT_HEAD_H = 12f;
	private static final float EFFECT_GAP = 3f;
	private static final float EFFECT_ROW_H = 9.5f;
	private static final float EFFECT_GLYPH = 0.58f;
	private static final float EFFECT_GLYPH_X = 11f, EFFECT_LABEL_X = 19f, EFFECT_VALUE_X = 58f;
	private static final float EFFECT_NOTE_H = 10f;

	/**
	 * Timers are capped at 4 so they stay bounded; any value past the animation lengths, such as
	 * the 0.28 blend, already reads as finished.
	 */
	@Override public void update(float dt) {
		openAmount.step(dt);
		sinceMode = Math.min(4f, sinceMode + dt);
		sinceOpen = Math.min(4f, sinceOpen + dt);
	}

	@Override public String id() { return "overview"; }
	@Override public String label() { return "Overview"; }
	@Override public void drawIcon(PanelSurface g, float x, float y, int c) { SecurityIcons.house(g, x, y, c); }

	@Override
	public void draw(PanelSurface g, float mouseX, float mouseY) {
		// The finally block pops the hit clip even if drawing throws, so the clip stack stays
		// balanced.
		pushHitClip(area);
		try { drawBody(g, mouseX, mouseY); } finally { popHitClip(); }
	}

	private void drawBody(PanelSurface g, float mouseX, float mouseY) {
		previewing = null;
		SecuritySyncPacket v = ctx.view();
		List<Row> devices = ctx.devices();

		// breached and offline exclude each other per device, while unpowered is counted in a
		// separate pass through blind. A device can therefore raise attention twice. For example,
		// 1 breached and 2 blind devices give breached 1 and unpowered 2.
		int breached = 0, offline = 0, unpowered = 0;
		for (Row d : devices) {
			if (d.stateOf() == DeviceState.BREACHED) breached++;
			else if (d.stateOf() == DeviceState.OFFLINE) offline++;
		}
		for (Row d : devices) if (SecurityContext.blind(d)) unpowered++;

		boolean locked = ctx.lockedDown();
		boolean attention = breached > 0 || offline > 0 || unpowered > 0;

		float y = area.y;
		g.text("Overview", area.x, y, 0xFF0F1A14, 1.5f);
		g.textRight(Text.track(v.awake() ? "SCANNING" : "NO SUPPLY, SHOWING LAST SCAN"),
				area.right(), y + 4, 0xFF67766D, 0.6666667f);
		// Sections start below the 1.5-scale title plus an 8-unit gap.
		float top = y + Text.lineHeight(1.5f) + 8;

		Rect posture = new Rect(area.x, top, area.w, 46);
		// Precedence runs lockdown, fire release, hazard, faults, AWAY+, then secure. The headline
		// below uses the same order and must stay in step with it. Release and hazard share amber,
		// and lockdown and faults share red.
		int wash = locked ? 0xFFD0553F
				: ctx.released() ? 0xFFE0A03A
				: ctx.hazard() ? 0xFFE0A03A
				: attention ? 0xFFD0553F
				: ctx.houseSealed() ? 0xFF8E2F26 : 0xFF18A957;
		g.roundedRect(posture, 8f, wash);
		SecurityIcons.shield(g, posture.x + 22, posture.centerY(), -1);

		boolean houseSealed = ctx.houseSealed();
		String headline = locked ? "LOCKDOWN"
				: ctx.released() ? "FIRE RELEASE"
				: ctx.hazard() ? "HAZARD"
				: attention ? "ATTENTION"
				: houseSealed ? "AWAY+" : "SECURE";
		g.text(headline, posture.x + 40, posture.y + 9, -1, 1.5f);
		String line;
		if (locked) {
			String cause = ctx.lockdownCause();
			// A null or blank cause falls back to generic wording. A cause X reads "Tripped by X.
			// Every door is sealed except the entrance." when some device is marked as the
			// entrance.
			line = (cause == null || cause.isBlank()
					? "A sensor tripped" : "Tripped by " + cause)
					+ (hasEntrance()
					? ". Every door is sealed except the entrance."
					: ". Every door is sealed and none is the entrance.");
		} else if (ctx.released()) {
			line = "Fire detected. Doors are open to everyone except the entrance.";
		} else if (ctx.hazard()) {
			String cause = ctx.hazardCause();
			line = (cause == null || cause.isBlank() ? "A hazard sensor tripped" : "A hazard sensor found " + cause)
					+ ". Doors are unaffected, this is a warning.";
		} else if (attention) {
			line = faultLine(breached, offline, unpowered);
		} else if (houseSealed) {
			line = "The house is shut. Every door is owner only and opens on a click, and the password stands it down.";
		} else {
			line = devices.isEmpty() ? "Nothing found on this circuit yet"
					: "Every device is holding its clearance";
		}
		// Truncated to the banner width minus 48: the 40-unit indent past the shield plus an
		// 8-unit margin.
		g.text(Text.truncate(g, line, posture.w - 48, 0.6666667f), posture.x + 40,
				posture.y + 26, 0xCCFFFFFF, 0.6666667f);

		// Clear is offered only for a lockdown outside AWAY+ and only to someone who may edit the
		// panel.
		if (locked && !houseSealed && ctx.mayEditPanel()) {
			Rect clear = new Rect(posture.right() - 70, posture.centerY() - 9, 62, 18);
			SecurityTheme.button(g, clear, "Clear", true, hot(clear, mouseX, mouseY), true);
			hit(clear, ctx::clearLockdown);
		}

		float sy = top + posture.h + 12;

		sy = drawNotices(g, sy);


		// drawModes runs inside the call, before drawEffects, which is what lets a hovered mode
		// reach the effects card this frame.
		sy = drawEffects(g, drawModes(g, sy, mouseX, mouseY), mouseX, mouseY);

		// Innermost first, giving shutters, then repellers, then coils; each returns y unchanged
		// when it has no devices.
		sy = drawCoilMaster(g, drawRepellerMaster(g, drawShutterMaster(g, sy, mouseX, mouseY), mouseX, mouseY), mouseX, mouseY);

		// Four cards share the width left after three 8-unit gaps. With area.w 424, cardW is 100
		// and the cards start at x offsets 0, 108, 216 and 324.
		float cardW = (area.w - 24) / 4f;
		stat(g, new Rect(area.x, sy, cardW, 48), "DOORS", ctx.devicesOf(SecurityDevice.DeviceClass.DOOR).size(),
				breached > 0 ? breached + " breached" : "all holding", breached > 0);
		stat(g, new Rect(area.x + cardW + 8, sy, cardW, 48), "PEOPLE", ctx.people().size(),
				rosterFoot(), false);
		int sensors = ctx.devicesOf(SecurityDevice.DeviceClass.SENSOR).size();
		stat(g, new Rect(area.x + (cardW + 8) * 2, sy, cardW, 48), "SENSORS", sensors,
				unpowered > 0 ? unpowered + " blind, no power"
						: sensors == 0 ? "none on this circuit" : watchingCount() + " of " + sensors + " watching", unpowered > 0);
		// DRAW shows 1 while the panel is awake and 0 otherwise; stat greys a zero value.
		stat(g, new Rect(area.x + (cardW + 8) * 3, sy, cardW, 48), "DRAW", v.awake() ? 1 : 0,
				"FE/t at this panel", false);

		float ty = sy + 48 + 12;
		float rowsH = area.bottom() - ty;
		// If fewer than 24 units remain below the cards, the activity log is left out.
		if (rowsH < 24) return;

		Rect logArea = new Rect(area.x, ty, area.w, rowsH);
		g.card(logArea, 8f, -1, 0xFFE2EAE5);
		Rect inner = logArea.inset(12);
		SecurityTheme.head(g, inner.x, inner.y, "RECENT ACTIVITY");
		float rowTop = inner.y + Text.lineHeight(0.6666667f) + 4;
		List<SecuritySyncPacket.Line> lines = ctx.log();
		if (lines.isEmpty()) {
			if (rowTop + 12 < inner.bottom())
				g.textV("Nothing yet. Access decisions and edits are recorded here.",
						inner.x, rowTop + 6, 0xFF67766D, 0.6666667f);
			return;
		}
		// Each log line takes 12 units. The loop stops at the end of the list or when the next
		// line would pass the inner bottom.
		for (int n = 0; n < lines.size() && rowTop + 12 < inner.bottom(); n++, rowTop += 12)
			LogView.drawLine(g, ctx, new Rect(inner.x, rowTop, inner.w, 12), lines.get(n), false);
	}

	/**
	 * Collects translated notices for hidden rows and unresolved legacy entries and wraps each to
	 * the card width. The card is 16 units of padding plus one line height per wrapped line, less
	 * the trailing 2-unit spacing. It returns y unchanged when there is nothing to say.
	 */
	private float drawNotices(PanelSurface g, float y) {
		java.util.ArrayList<String> facts = new java.util.ArrayList<>();
		if (ctx.hiddenRows() > 0) facts.add(Component.translatable(
				"gui.create_stats.security.relays.notice.hidden", ctx.hiddenRows()).getString());
		if (ctx.legacyUnresolved() > 0) facts.add(Component.translatable(
				"gui.create_stats.security.relays.notice.legacy", ctx.legacyUnresolved()).getString());
		if (facts.isEmpty()) return y;
		List<String> lines = new java.util.ArrayList<>();
		for (String fact : facts) lines.addAll(Text.wrap(g, fact, area.w - 24, 0.6666667f));
		float lineH = Text.lineHeight(0.6666667f) + 2;
		float cardH = 16 + lines.size() * lineH - 2;
		Rect notice = new Rect(area.x, y, area.w, cardH);
		g.card(notice, 4, 0xFFFDF4EC, 0xFFF0DCC4);
		float ty = notice.y + 8;
		for (String line : lines) {
			g.text(line, notice.x + 12, ty, 0xFF9A6B1E, 0.6666667f);
			ty += lineH;
		}
		return y + cardH + 12;
	}

	private float drawModes(PanelSurface g, float y, float mouseX, float mouseY) {
		SecurityTheme.head(g, area.x, y, "MODE");
		float rowY = y + Text.lineHeight(0.6666667f) + 4;
		SecurityMode current = ctx.mode();
		boolean canEdit = ctx.mayEditPanel();
		SecurityMode[] modes = SecurityMode.all();
		// Buttons split the width after 8-unit gaps. With 4 modes and area.w 424, each is (424 -
		// 24) / 4 = 100 wide.
		float bw = (area.w - 8f * (modes.length - 1)) / modes.length;
		for (int n = 0; n < modes.length; n++) {
			SecurityMode mode = modes[n];
			Rect b = new Rect(area.x + n * (bw + 8), rowY, bw, 30);
			boolean selected = mode == current;
			// A house-sealing mode also needs the viewer to be the owner and a panel password to
			// be set; footFor tells editors which of these is missing.
			boolean usable = canEdit && (!mode.sealsHouse() || (ctx.isOwner() && ctx.hasPassword()));
			boolean hot = usable && hot(b, mouseX, mouseY);
			g.card(b, 4f,
					selected ? modeWash(mode) : hot ? 0xFFF0F6F2 : 0xFFF6FAF7,
					selected ? modeEdge(mode) : 0xFFE2EAE5);
			int ink = selected ? modeInk(mode) : usable ? 0xFF5B6B62 : 0xFFC3CEC7;
			g.textCenter(modeName(mode), b.centerX(), b.y + 5, ink, 1f);
			g.textCenter(Text.truncate(g, footFor(mode), b.w - 8, 0.6666667f),
					b.centerX(), b.y + 17, selected ? ink : 0xFF67766D, 0.6666667f);
			// The selected button and unusable buttons register no click and set no preview.
			if (usable && !selected) {
				if (hot) previewing = mode;
				hit(b, () -> ctx.setMode(mode));
			}
		}
		// A 30-unit button row plus an 8-unit gap.
		float below = rowY + 38;
		// Warns only when doors exist and none is marked as the entrance, which matches the
		// lockdown wording in the banner.
		if (!ctx.devicesOf(SecurityDevice.DeviceClass.DOOR).isEmpty() && !hasEntrance()) {
			Rect pit = new Rect(area.x, below, area.w, 24);
			g.card(pit, 4, 0xFFFDF4EC, 0xFFF0DCC4);
			g.textV(Text.truncate(g, "No door is the entrance. A lockdown would seal every one of them, against you as well."
							+ " Pick one on the Doors tab.", pit.w - 16, 0.6666667f),
					pit.x + 8, pit.centerY(), 0xFF9A6B1E, 0.6666667f);
			below += pit.h + 4;
		}
		return below + 12;
	}

	private float drawEffects(PanelSurface g, float y, float mouseX, float mouseY) {
		// A hovered mode replaces the current one. Whenever the mode shown changes, the old one
		// becomes fromMode and sinceMode restarts the cross-fade. On the first draw shownMode is
		// null, so fromMode equals mode and there is no visible fade.
		SecurityMode mode = previewing != null ? previewing : ctx.mode();
		boolean preview = previewing != null;
		if (mode != shownMode) {
			fromMode = shownMode == null ? mode : shownMode;
			shownMode = mode;
			sinceMode = 0f;
		}
		ModeEffects.House house = houseFacts();
		List<ModeEffects.Row> rows = ModeEffects.rows(mode, house);
		int changed = 0;
		for (ModeEffects.Row r : rows) if (r.changed()) changed++;

		float open = Easing.clamp01(openAmount.value());
		// The body height scales with how open the card is. With 7 rows fully open, the body is 3
		// + 66.5 + 10 = 79.5 and the card is 8 + 12 + 79.5 + 3 = 102.5; half open, the body is
		// 39.75.
		float bodyH = (EFFECT_GAP + rows.size() * EFFECT_ROW_H + EFFECT_NOTE_H) * open;
		Rect card = new Rect(area.x, y, area.w, 8 + EFFECT_HEAD_H + bodyH + EFFECT_GAP);
		boolean awake = ctx.view().awake();
		// Colours cross-fade from the previous mode to the shown one.
		float blend = Motion.reducedMotion() ? 1f : Easing.easeOut(Easing.clamp01(sinceMode / 0.28f));
		SecurityMode from = fromMode == null ? mode : fromMode;
		// When the panel is asleep, fixed greys replace the mode colours.
		int wash = awake ? Tokens.mix(modeWash(from), modeWash(mode), blend) : 0xFFF6FAF7;
		int edge = awake ? Tokens.mix(modeEdge(from), modeEdge(mode), blend) : 0xFFE2EAE5;
		int ink = awake ? Tokens.mix(modeInk(from), modeInk(mode), blend) : 0xFFC3CEC7;
		g.card(card, 8, wash, edge);

		Rect inner = new Rect(card.x + 12, card.y + 8, card.w - 24, card.h - 8 - EFFECT_GAP);
		Rect head = new Rect(inner.x, inner.y, inner.w, EFFECT_HEAD_H);
		float headY = head.centerY();
		// Negative insets grow the header's hit area past its drawn bounds.
		Rect headHit = head.inset(-4, -2, -4, -2);
		if (hot(headHit, mouseX, mouseY)) g.roundedRect(headHit, 4, 0x22FFFFFF);
		g.roundedRect(new Rect(inner.x, headY - 2.5f, 5, 5), 1.5f, ink);
		String name = Text.track(modeName(mode));
		g.textV(name, inner.x + 9, headY, awake ? ink : 0xFFC3CEC7, 0.6666667f);
		float postureX = inner.x + 9 + g.textWidth(name, 0.6666667f) + 8;
		String count = Text.track(preview ? "preview " + changed + "/" + rows.size() : changed + "/" + rows.size() + " changed");
		float caretX = inner.right() - 5;
		float countW = g.textWidth(count, 0.6666667f);
		// The count chip sits 10 units left of the caret and is padded 4 units on each side of its
		// text.
		Rect chip = new Rect(caretX - 10 - countW - 4, headY - 4.5f, countW + 8, 9);
		if (awake) g.roundedRect(chip, 4, SecurityTheme.rowChip(ink));
		g.textCenterV(count, chip.centerX(), headY, awake ? ink : 0xFFC3CEC7, 0.6666667f);
		// The posture text fills the gap between the mode name and the chip; Math.max keeps the
		// width at zero when nothing fits.
		g.textV(Text.truncate(g, ModeEffects.posture(mode, house), Math.max(0f, chip.x - 8 - postureX), 0.6666667f),
				postureX, headY, awake ? 0xFF5B6B62 : 0xFFC3CEC7, 0.6666667f);
		drawCaret(g, caretX, headY, open, awake ? ink : 0xFFC3CEC7);
		// Toggling resets sinceOpen so the rows stagger in again as the card opens.
		hit(headHit, () -> {
			effectsOpen = !effectsOpen;
			openAmount.set(effectsOpen ? 1f : 0f);
			sinceOpen = 0f;
		});
		// A body of 0.5 units or less counts as closed, and the rows are skipped.
		if (bodyH <= 0.5f) return card.bottom() + 12;

		Rect body = new Rect(inner.x, head.bottom() + EFFECT_GAP, inner.w, Math.max(0f, bodyH - EFFECT_GAP));
		// The clip is bodyH tall, so rows below a partly opened body are cut off; unclip at the
		// end releases it.
		g.clip(new Rect(body.x - 2, head.bottom(), body.w + 4, bodyH));
		g.hairlineH(inner.x, head.bottom() + 1, inner.w, edge);
		// The smaller timer wins, so either a mode change or an opening replays the stagger.
		float since = Math.min(sinceMode, sinceOpen);
		float ry = body.y;
		for (int n = 0; n < rows.size(); n++) {
			ModeEffects.Row row = rows.get(n);
			// Rows slide and fade in one after another.
			float t = Motion.reducedMotion() ? 1f : Motion.stagger(since, n);
			// As t goes from 0 to 1, a row slides up from 4 units low, and its highlight chip and
			// bar grow to full size.
			Rect r = new Rect(body.x, ry + (1 - t) * 4, body.w, EFFECT_ROW_H);
			boolean lit = awake && row.changed();
			if (lit) {
				g.roundedRect(new Rect(r.x, r.y + 0.5f, r.w * t, 8.5f), 4, SecurityTheme.rowChip(ink));
				float barH = 8.5f * t;
				g.roundedRect(new Rect(r.x, r.centerY() - barH * 0.5f, 2, barH), 1, Tokens.alpha(ink, t));
			}
			int glyphInk = !awake ? 0xFFC3CEC7 : Tokens.alpha(lit ? ink : 0xFF67766D, t);
			int labelInk = !awake ? 0xFFC3CEC7 : Tokens.alpha(lit ? 0xFF5B6B62 : 0xFF67766D, t);
			int valueInk = !awake ? 0xFFC3CEC7 : Tokens.alpha(lit ? 0xFF0F1A14 : 0xFF67766D, t);
			axisGlyph(g, row.axis(), r.x + EFFECT_GLYPH_X, r.centerY(), glyphInk);
			g.textV(row.axis().label(), r.x + EFFECT_LABEL_X, r.centerY(), labelInk, 0.6666667f);
			g.textV(Text.truncate(g, row.phrase(), r.w - EFFECT_VALUE_X, 0.6666667f), r.x + EFFECT_VALUE_X,
					r.centerY(), valueInk, 0.6666667f);
			ry += EFFECT_ROW_H;
		}
		// Staggered at index rows.size(), so the closing note appears after the last row.
		float t = Motion.reducedMotion() ? 1f : Motion.stagger(since, rows.size());
		g.textV(Text.truncate(g, "Fire and water sensors are always armed.", body.w, 0.6666667f), body.x,
				ry + 5 + (1 - t) * 4, Tokens.alpha(awake ? 0xFF67766D : 0xFFC3CEC7, t), 0.6666667f);
		g.unclip();
		return card.bottom() + 12;
	}

	private boolean hasEntrance() {
		for (Row d : ctx.devices()) if (d.entrance()) return true;
		return false;
	}

	/**
	 * Only editors see the reason a house-sealing mode is blocked. The password check comes first,
	 * so a non-owner with no password sees "needs a panel password".
	 */
	private String footFor(SecurityMode mode) {
		if (mode.sealsHouse() && ctx.mayEditPanel()) {
			if (!ctx.hasPassword()) return "needs a panel password";
			if (!ctx.isOwner()) return "owner only";
		}
		return modeFoot(mode);
	}

	/**
	 * Every house-sealing mode is named AWAY+, whatever plain() returns.
	 */
	private static String modeName(SecurityMode mode) { return mode.sealsHouse() ? "AWAY+" : mode.plain(); }
	private static String modeFoot(SecurityMode mode) {
		// These switch expressions cover the four constants with no default, so a new SecurityMode
		// constant fails to compile here until every table is extended.
		return switch (mode) {
			case HOME -> "sensors log only";
			case AWAY -> "a trip seals the house";
			case CUSTOM -> "armed per sensor";
			case AWAY_PLUS -> "owner leaves by code";
		};
	}
	private static int modeWash(SecurityMode mode) {
		return switch (mode) {
			case HOME -> 0xFFE7F6EC;
			case AWAY -> 0xFFFBEAE6;
			case CUSTOM -> 0xFFE8EFF6;
			case AWAY_PLUS -> 0xFFF6E5E2;
		};
	}
	private static int modeInk(SecurityMode mode) {
		return switch (mode) {
			case HOME -> 0xFF0E7A3E;
			case AWAY -> 0xFFD0553F;
			case CUSTOM -> 0xFF2C5580;
			case AWAY_PLUS -> 0xFF6E241D;
		};
	}
	private static int modeEdge(SecurityMode mode) {
		return switch (mode) {
			case HOME -> 0xFFBFE4CD;
			case AWAY -> 0xFFF0C6BC;
			case CUSTOM -> 0xFFA9C3DA;
			case AWAY_PLUS -> 0xFFDCB3AB;
		};
	}

	/**
	 * Gathers the counts ModeEffects needs. The blind count repeats drawBody's own pass, and the
	 * commanded count reads the client world.
	 */
	private ModeEffects.House houseFacts() {
		List<Row> shutters = ctx.devicesOf(SecurityDevice.DeviceClass.SHUTTER);
		int commanded = 0;
		for (Row s : shutters) if (commandedBank(s)) commanded++;
		int unpowered = 0;
		for (Row d : ctx.devices()) if (SecurityContext.blind(d)) unpowered++;
		return new ModeEffects.House(ctx.lockedDown(), ctx.lockdownCause(),
				shutters.size(), commanded,
				ctx.devicesOf(SecurityDevice.DeviceClass.LOCKER).size(),
				ctx.devicesOf(SecurityDevice.DeviceClass.SENSOR).size(), watchingCount(), unpowered);
	}

	/**
	 * Reads the shutter block entity at the row's position in the client world. The result is
	 * false when there is no level or when that position holds no BlastShutterBE.
	 */
	private boolean commandedBank(Row row) {
		ClientLevel level = Minecraft.getInstance().level;
		return level != null && level.getBlockEntity(row.pos()) instanceof BlastShutterBE shutter
				&& shutter.commandedFlag();
	}

	private static void axisGlyph(PanelSurface g, ModeEffects.Axis axis, float x, float y, int color) {
		SecurityIcons.Glyph glyph = switch (axis) {
			case DOORS -> SecurityIcons::door;
			case AUTO_OPEN -> SecurityIcons::approach;
			case SENSORS -> SecurityIcons::sensor;
			case IF_TRIPPED -> SecurityIcons::bell;
			case SHUTTERS -> SecurityIcons::shutter;
			case LOCKERS -> SecurityIcons::locker;
			case SWITCHING -> SecurityIcons::key;
		};
		SecurityIcons.small(g, glyph, x, y, EFFECT_GLYPH, color);
	}

	// Chevron rotated by a quarter turn as the section opens.
	private static void drawCaret(PanelSurface g, float cx, float cy, float openness, int color) {
		// Openness 0 rotates the V by -90 degrees and openness 1 leaves it unrotated; the three
		// points are joined by two rotated line segments.
		double rad = Math.toRadians(-90 + 90 * openness);
		float arm = 3f, rise = 1.5f;
		float[] px = { -arm, 0f, arm };
		float[] py = { -rise, rise, -rise };
		float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
		for (int i = 0; i < 2; i++) {
			float x1 = cx + px[i] * cos - py[i] * sin, y1 = cy + px[i] * sin + py[i] * cos;
			float x2 = cx + px[i + 1] * cos - py[i + 1] * sin, y2 = cy + px[i + 1] * sin + py[i + 1] * cos;
			g.line(x1, y1, x2, y2, 1.2f, color);
		}
	}

	private float drawRepellerMaster(PanelSurface g, float y, float mouseX, float mouseY) {
		List<Row> devices = ctx.devicesOf(SecurityDevice.DeviceClass.REPELLER);
		if (devices.isEmpty()) return y;

		// Repellers count as sending when ACTIVE or DAMAGED, whereas coils below count only
		// ACTIVE.
		int running = 0;
		for (Row r : devices) {
			DeviceState s = r.stateOf();
			if (s == DeviceState.ACTIVE || s == DeviceState.DAMAGED) running++;
		}

		boolean canEdit = ctx.mayEditPanel();
		// Two 58-unit buttons sit right-aligned with a 4-unit gap. The label is truncated to the
		// space left of them, after the 14-unit icon indent and an 8-unit margin.
		Rect off = new Rect(area.right() - 58, y, 58, 18);
		Rect on = new Rect(off.x - 4 - 58, y, 58, 18);

		SecurityTheme.button(g, on, "All on", false, hot(on, mouseX, mouseY), canEdit);
		SecurityTheme.button(g, off, "All off", false, hot(off, mouseX, mouseY), canEdit);
		// Buttons are drawn for everyone but do nothing without edit rights.
		if (canEdit) {
			hit(on, () -> ctx.switchAllRepellers(true));
			hit(off, () -> ctx.switchAllRepellers(false));
		}

		SecurityIcons.small(g, SecurityIcons::repeller, area.x + 5, on.centerY(), 0.58f, 0xFF5B6B62);
		g.textV(Text.truncate(g, "Repellers: " + running + " of " + devices.size() + " sending",
				on.x - area.x - 14 - 8, 0.6666667f), area.x + 14, on.centerY(),
				0xFF5B6B62, 0.6666667f);
		return y + 18 + 12;
	}

	private float drawCoilMaster(PanelSurface g, float y, float mouseX, float mouseY) {
		List<Row> devices = ctx.devicesOf(SecurityDevice.DeviceClass.COIL);
		if (devices.isEmpty()) return y;

		int running = 0;
		for (Row r : devices) if (r.stateOf() == DeviceState.ACTIVE) running++;

		boolean canEdit = ctx.mayEditPanel();
		Rect off = new Rect(area.right() - 58, y, 58, 18);
		Rect on = new Rect(off.x - 4 - 58, y, 58, 18);

		SecurityTheme.button(g, on, Component.translatable("gui.create_stats.security.coils.all_on").getString(), false, hot(on, mouseX, mouseY), canEdit);
		SecurityTheme.button(g, off, Component.translatable("gui.create_stats.security.coils.all_off").getString(), false, hot(off, mouseX, mouseY), canEdit);
		if (canEdit) {
			hit(on, () -> ctx.switchAllCoils(true));
			hit(off, () -> ctx.switchAllCoils(false));
		}

		SecurityIcons.small(g, SecurityIcons::coil, area.x + 5, on.centerY(), 0.58f, 0xFF5B6B62);
		g.textV(Text.truncate(g, Component.translatable("gui.create_stats.security.coils.overview", running, devices.size()).getString(),
				on.x - area.x - 14 - 8, 0.6666667f), area.x + 14, on.centerY(),
				0xFF5B6B62, 0.6666667f);
		return y + 18 + 12;
	}

	private float drawShutterMaster(PanelSurface g, float y, float mouseX, float mouseY) {
		List<Row> devices = ctx.devicesOf(SecurityDevice.DeviceClass.SHUTTER);
		if (devices.isEmpty()) return y;
		int sealed = 0;
		for (Row r : devices) if (r.stateOf() == DeviceState.ACTIVE) sealed++;

		SecurityTheme.head(g, area.x, y, "SHUTTERS");
		float rowY = y + Text.lineHeight(0.6666667f) + 4;
		boolean canEdit = ctx.mayEditPanel();
		// Two half-width buttons share the row with an 8-unit gap.
		float w = (area.w - 8) * 0.5f;
		Rect seal = new Rect(area.x, rowY, w, 18);
		Rect open = new Rect(area.x + w + 8, rowY, w, 18);
		SecurityTheme.button(g, seal, "Seal every shutter", false, hot(seal, mouseX, mouseY), canEdit);
		SecurityTheme.button(g, open, "Open every shutter", false, hot(open, mouseX, mouseY), canEdit);
		if (canEdit) {
			hit(seal, () -> ctx.sealAllShutters(true));
			hit(open, () -> ctx.sealAllShutters(false));
		}
		float footY = rowY + 21;
		int commanded = 0;
		for (Row r : devices) if (commandedBank(r)) commanded++;
		// Under AWAY+ the line reports how many banks remain shut after the mode stands down.
		// Otherwise it counts ACTIVE banks as sealed and pluralises "bank".
		String foot = ctx.houseSealed()
				? "AWAY+ is holding all " + devices.size() + " shut. " + commanded
				+ " of them stay shut when the mode stands down."
				: sealed + " of " + devices.size() + (devices.size() == 1 ? " bank" : " banks")
				+ " sealed. Sealing here is a choice, not a lockdown.";
		g.text(foot, area.x, footY, 0xFF67766D, 0.6666667f);
		return footY + Text.lineHeight(0.6666667f) + 12;
	}

	/**
	 * A sensor counts as watching when it is armed and its state is not UNPOWERED.
	 */
	private int watchingCount() {
		int n = 0;
		for (Row r : ctx.devices())
			if (r.isSensor() && r.armed() && r.stateOf() != DeviceState.UNPOWERED) n++;
		return n;
	}

	/**
	 * Joins the non-zero parts with commas; 1, 0 and 2 give "1 device breached, 2 sensors have no
	 * power". All zeros give an empty string, but drawBody calls this only when attention holds.
	 */
	private static String faultLine(int breached, int offline, int unpowered) {
		StringBuilder sb = new StringBuilder();
		if (breached > 0) sb.append(breached).append(breached == 1 ? " device breached" : " devices breached");
		if (offline > 0) { if (sb.length() > 0) sb.append(", "); sb.append(offline).append(" out of contact"); }
		if (unpowered > 0) { if (sb.length() > 0) sb.append(", "); sb.append(unpowered).append(unpowered == 1 ? " sensor has no power" : " sensors have no power"); }
		return sb.toString();
	}

	/**
	 * Counts only owners and admins and leaves other roles out; "owner" is never pluralised.
	 */
	private String rosterFoot() {
		int owners = 0, admins = 0;
		for (var p : ctx.people()) {
			if (p.roleOf() == SecurityRole.OWNER) owners++;
			else if (p.roleOf() == SecurityRole.ADMIN) admins++;
		}
		return owners + " owner, " + admins + (admins == 1 ? " admin" : " admins");
	}

	/**
	 * Draws a card with a large value, greyed when it is zero, and a truncated foot that turns red
	 * when warn is set.
	 */
	private void stat(PanelSurface g, Rect r, String label, int value, String foot, boolean warn) {
		g.card(r, 8f, -1, 0xFFE2EAE5);
		SecurityTheme.head(g, r.x + 8, r.y + 8, label);
		g.text(String.valueOf(value), r.x + 8, r.y + 17, value == 0 ? 0xFFC3CEC7 : 0xFF0F1A14, 2.4f);
		g.text(Text.truncate(g, foot, r.w - 16, 0.6666667f), r.x + 8, r.bottom() - 11,
				warn ? 0xFFD0553F : 0xFF67766D, 0.6666667f);
	}

	@Override public void drawDock(PanelSurface g, Rect area, float mouseX, float mouseY) {
		SecurityDock.circuit(g, ctx, area);
	}
}
