/*
 * Draws the stress HUD and its free-placed part widgets into a GuiGraphics context. The
 * whole-panel calls (renderLive and renderPreview) go through render, which picks a tiny, compact
 * or full layout from the size and the state flags. The layout calls resolve each widget's bounds
 * and send stressometer parts to renderPart, which reads one StressometerHudReadout. Every other
 * part goes to renderSourcePart, which tries a variant instrument, then a structured card layout
 * chosen by source type, then a generic title/value/detail card. The static CURRENT_RENDER_SCALE
 * is set by renderSourcePart and read by drawCentered, so it must be back at 1 after each source
 * part.
 */
package com.alsator.client;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.display.DisplayTheme;
import com.alsator.display.StressometerHudState;
import com.alsator.renderer.BrassTrackerRenderer;
import com.mojang.math.Axis;

import java.util.Comparator;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;

/**
 * Every method is static. The only mutable static is CURRENT_RENDER_SCALE, which a source part
 * sets and clears within one call.
 */
public final class StressometerHudWidgetRenderer {
	/**
	 * Status palette in opaque ARGB. statusColor and the per-widget renderers choose between
	 * green, amber and red, and isDangerAccent recognises colours near DANGER_RED so it can add a
	 * pulse.
	 */
	private static final int SAFE_GREEN = 0xFF33E07A;
	private static final int ALERT_AMBER = 0xFFFFB84A;
	private static final int DANGER_RED = 0xFFFF4D4D;
	/**
	 * The background constants carry partial alpha (0xCC, 0x52, 0xB0) so the scene shows through.
	 * dim keeps that alpha when it scales the RGB channels.
	 */
	private static final int PANEL_BG = 0xCC221A10;
	private static final int INNER_BG = 0x521A120A;
	private static final int BORDER = 0xB09B8658;
	private static final int DIM_TEXT = 0xFFC4B793;

	/**
	 * Text scale read by drawCentered. Only renderSourcePart sets it away from 1, and it resets it
	 * to 1 on both exits of the structured path. Any new code that changes it must restore 1, or
	 * every later centred string in the frame draws scaled.
	 */
	private static float CURRENT_RENDER_SCALE = 1f;

	private StressometerHudWidgetRenderer() {}

	/**
	 * Draws the whole stress panel only when the resolver reports live data. Otherwise it draws
	 * nothing and returns false, so the caller can show something else. The panel's settings are
	 * read without a null check, so the panel must be non-null on this path.
	 */
	public static boolean renderLive(GuiGraphics g, StatsDisplayPanelBE panel, StressometerHudState state,
		int x, int y, int w, int h, long tick) {
		// The false flag asks the resolver for real data. renderPreview passes true to allow
		// sample data.
		StressometerHudReadout readout = StressometerHudDataResolver.resolve(panel, state, false);
		if (!readout.hasLiveData()) return false;
		render(g, Minecraft.getInstance().font, panel, panel.getSettings().getDisplayTheme(), state, readout,
			x, y, w, h, tick);
		return true;
	}

	/**
	 * Draws whether or not live data exists, using whatever readout the resolver returns in
	 * preview mode. It falls back to the CREATE theme when no panel is given. The return value
	 * tells the caller whether what was drawn is live.
	 */
	public static boolean renderPreview(GuiGraphics g, StatsDisplayPanelBE panel, StressometerHudState state,
		int x, int y, int w, int h, long tick) {
		DisplayTheme theme = panel != null ? panel.getSettings().getDisplayTheme() : DisplayTheme.CREATE;
		StressometerHudReadout readout = StressometerHudDataResolver.resolve(panel, state, true);
		render(g, Minecraft.getInstance().font, panel, theme, state, readout, x, y, w, h, tick);
		return readout.hasLiveData();
	}

	/**
	 * Convenience overload that passes a partial tick of 0.
	 */
	public static boolean renderLayoutLive(GuiGraphics g, StatsDisplayPanelBE panel, StressometerHudState state,
		int originX, int originY, int screenW, int screenH, long tick) {
		return renderLayoutLive(g, panel, state, originX, originY, screenW, screenH, tick, 0f);
	}

	/**
	 * Lays out every widget of the state against the screen size. It returns true whenever it is
	 * called, whatever the readout status. Each widget shows its own status text when data is
	 * missing.
	 */
	public static boolean renderLayoutLive(GuiGraphics g, StatsDisplayPanelBE panel, StressometerHudState state,
		int originX, int originY, int screenW, int screenH, long tick, float partialTick) {
		StressometerHudReadout readout = StressometerHudDataResolver.resolve(panel, state, false);
		DisplayTheme theme = panel != null ? panel.getSettings().getDisplayTheme() : DisplayTheme.CREATE;
		// The preview flag false is passed through to renderSourcePart, where it selects live
		// source readouts.
		renderLayout(g, Minecraft.getInstance().font, panel, theme, state, readout, false,
			originX, originY, screenW, screenH, tick, partialTick);
		return true;
	}

	/**
	 * Convenience overload that passes a partial tick of 0.
	 */
	public static boolean renderLayoutPreview(GuiGraphics g, StatsDisplayPanelBE panel, StressometerHudState state,
		int originX, int originY, int screenW, int screenH, long tick) {
		return renderLayoutPreview(g, panel, state, originX, originY, screenW, screenH, tick, 0f);
	}

	/**
	 * Same as the live layout, but resolves readouts in preview mode. It reports whether the
	 * stressometer readout is live rather than returning true unconditionally.
	 */
	public static boolean renderLayoutPreview(GuiGraphics g, StatsDisplayPanelBE panel, StressometerHudState state,
		int originX, int originY, int screenW, int screenH, long tick, float partialTick) {
		DisplayTheme theme = panel != null ? panel.getSettings().getDisplayTheme() : DisplayTheme.CREATE;
		StressometerHudReadout readout = StressometerHudDataResolver.resolve(panel, state, true);
		renderLayout(g, Minecraft.getInstance().font, panel, theme, state, readout, true,
			originX, originY, screenW, screenH, tick, partialTick);
		return readout.hasLiveData();
	}

	/**
	 * Each widget resolves its own bounds relative to screenW × screenH. The bounds are offset by
	 * the origin, so a whole layout can be drawn at any position. Widgets draw in list order, so a
	 * later widget paints over an earlier one where they overlap.
	 */
	private static void renderLayout(GuiGraphics g, Font font, StatsDisplayPanelBE panel, DisplayTheme theme,
		StressometerHudState state, StressometerHudReadout readout, boolean preview,
		int originX, int originY, int screenW, int screenH, long tick, float partialTick) {
		// Nothing to lay out without a state or with an empty widget list.
		if (state == null || state.getWidgets().isEmpty()) return;
		for (StressometerHudState.PartWidget widget : state.getWidgets()) {
			StressometerHudState.Bounds.ResolvedBounds bounds = widget.resolveBounds(screenW, screenH, state);
			// A stressometer part is fed from the stress readout only when its source type is
			// blank or exactly "Stressometer". Any other source type goes through the source-part
			// pipeline even for a stressometer part, and resolves its own readout there.
			if (widget.isStressometerPart() && (widget.getSourceType().isEmpty() || "Stressometer".equals(widget.getSourceType()))) {
				renderPart(g, font, panel, theme, widget, readout, originX + bounds.x(), originY + bounds.y(), bounds.width(), bounds.height(), tick);
			} else {
				renderSourcePart(g, font, panel, theme, state, widget, preview, originX + bounds.x(), originY + bounds.y(), bounds.width(), bounds.height(), tick);
			}
		}
	}

	/**
	 * Draws one stressometer part inside x,y,w,h. The accent comes from the readout status.
	 * Padding is min(w,h)/6 clamped to 4..8, so a 120×30 widget gets 5 and a 200×100 widget gets
	 * 8. Parts not listed draw only the optional background.
	 */
	public static void renderPart(GuiGraphics g, Font font, StatsDisplayPanelBE panel, DisplayTheme theme,
		StressometerHudState.PartWidget widget, StressometerHudReadout readout, int x, int y, int w, int h, long tick) {
		int accent = statusColor(readout);
		if (widget.hasBackground()) widgetPanel(g, x, y, w, h, theme, accent);
		int pad = Math.max(4, Math.min(8, Math.min(w, h) / 6));
		boolean shadow = widget.hasTextShadow();
		switch (widget.getPart()) {
			case HEADER -> {
				// Sample readouts are marked in the title, so preview data is not taken for a live
				// network.
				String title = readout.status() == StressometerHudReadout.Status.SAMPLE ? "STRESS HUD - SAMPLE" : "STRESS HUD";
				// Vertical centring uses (h - lineHeight)/2 but stays at least 3 pixels from the
				// top, which keeps text inside very short widgets.
				drawCentered(g, font, truncate(font, title, w - pad * 2), x + w / 2, y + Math.max(3, (h - font.lineHeight) / 2), theme.text, shadow);
			}
			// Falls back to the status sentence when the source label is empty, for example
			// "Waiting for stress data".
			case SOURCE_LABEL -> drawCentered(g, font, truncate(font, readout.sourceLabel().isEmpty() ? statusText(readout) : readout.sourceLabel(), w - pad * 2), x + w / 2, y + Math.max(3, (h - font.lineHeight) / 2), theme.dim, shadow);
			case LOAD_GAUGE -> {
				// Reactor variant: a real radial gauge, otherwise fall back to the
				// classic two-row label + brass-tracker bar.
				if ("reactor".equals(widget.getRenderVariant())) {
					renderReactorLoadGauge(g, font, theme, widget, readout, x, y, w, h, tick, shadow);
				} else {
					// Bar height is what remains after padding and a 12-pixel text row, kept
					// between 12 and 28. For example, h=60 with pad 8 gives 60-16-12=32, clamped
					// to 28.
					int barH = Math.max(12, Math.min(28, h - pad * 2 - 12));
					// The percentage passes through HudInterpolation.smooth under a key built from
					// the widget id, so each widget keeps its own entry. The STRESS_PERCENT part
					// uses the same key suffix.
					float smoothLoad = com.alsator.client.hud.HudInterpolation.smooth(widget.getId() + ":stress_pct", readout.stressPercent());
					drawCentered(g, font, String.format(Locale.ROOT, "%.1f%% LOAD", smoothLoad), x + w / 2, y + pad, accent, shadow);
					// Without a panel, the tracker receives BlockPos.ZERO as its position
					// argument.
					BlockPos pos = panel != null ? panel.getBlockPos() : BlockPos.ZERO;
					// The bar sits flush with the bottom padding and is at least 8 wide. Its fill
					// fraction is clamp01(load/100), so 130% load draws a full bar and a NaN load
					// an empty one.
					BrassTrackerRenderer.drawHorizontalGui(g, x + pad, y + h - pad - barH, Math.max(8, w - pad * 2), barH,
						pos, readout.animationSlot(), clamp01(smoothLoad / 100f), 0f, .60f, SAFE_GREEN, .60f, ALERT_AMBER, .85f, DANGER_RED, accent, readout.overstressed(), tick);
				}
			}
			// Passing null as the state makes buildStressLine include both the used and capacity
			// figures.
			case USED_CAPACITY -> renderValueWidget(g, font, "STRESS",
				buildStressLine(null, readout),
				x, y, w, h, theme, accent, shadow);
			case STRESS_PERCENT -> {
				float smoothPct = com.alsator.client.hud.HudInterpolation.smooth(widget.getId() + ":stress_pct", readout.stressPercent());
				renderValueWidget(g, font, "LOAD", String.format(Locale.ROOT, "%.1f%%", smoothPct), x, y, w, h, theme, accent, shadow);
			}
			// Remaining stress is drawn in SAFE_GREEN rather than in the status accent.
			case REMAINING_STRESS -> renderValueWidget(g, font, "REMAINING",
				formatCompact(readout.remainingStress()) + " SU",
				x, y, w, h, theme, SAFE_GREEN, shadow);
			case RPM -> renderValueWidget(g, font, "RPM", formatCompact(readout.rpm()), x, y, w, h, theme, theme.accent, shadow);
			// STATUS and WARNING start their text at least 4 pixels down, one pixel more than the
			// header rows.
			case STATUS -> drawCentered(g, font, truncate(font, statusLabel(readout), w - pad * 2), x + w / 2, y + Math.max(4, (h - font.lineHeight) / 2), accent, shadow);
			// WARNING switches to DANGER_RED and the word OVERSTRESSED when the readout is
			// overstressed. Otherwise it shows the same label and accent as STATUS.
			case WARNING -> drawCentered(g, font, truncate(font, readout.overstressed() ? "OVERSTRESSED" : statusLabel(readout), w - pad * 2), x + w / 2, y + Math.max(4, (h - font.lineHeight) / 2), readout.overstressed() ? DANGER_RED : accent, shadow);
			default -> {}
		}
	}

	/**
	 * Render a "source part" widget using the same compact card language as the
	 * stressometer parts. When real source channels exist, each supported
	 * source emits Stressometer-style structured parts instead of relying on a
	 * single detail sentence. Generic control/diagnostic sources keep the
	 * adaptive full/compact layout fallback so they still read at any size.
	 */
	private static void renderSourcePart(GuiGraphics g, Font font, StatsDisplayPanelBE panel, DisplayTheme theme,
		StressometerHudState state, StressometerHudState.PartWidget widget, boolean preview,
		int x, int y, int w, int h, long tick) {
		// Three lookups run first: the source readout for the generic fallback, the widget's
		// configured source, and that source's channels. With no source the channel list is empty,
		// which makes the structured path return false.
		HudSourceWidgetReadout readout = StressometerHudDataResolver.resolveSourceWidget(panel, widget, preview);
		com.alsator.blockentity.SourceConfig source = StressometerHudDataResolver.resolveWidgetSource(panel, widget);
		java.util.List<StatsDisplayPanelBE.DataChannel> channels = source != null
			? StressometerHudDataResolver.channelsForSource(panel, source.getSourceId()) : java.util.List.of();
		// Here the accent comes from the source readout, not from the stress status.
		int accent = readout.color();
		if (widget.hasBackground()) widgetPanel(g, x, y, w, h, theme, accent);
		// Variant instruments get the full bounds and run before any padding or scale is applied.
		// When one of them draws, nothing else is drawn for this widget.
		if (renderVariantSourcePart(g, font, theme, widget, source, channels, accent, x, y, w, h, tick)) return;
		// Apply the per-part text scale and padding offset to the structured
		// layouts so each part can be sized independently of its bounding box.
		float globalScale = state != null ? state.getGlobalTextScale() : 1f;
		// Per-widget scale and padding come from the widget's effective getters, given the global
		// values. Without a state the globals are 1 and 0.
		int globalPad = state != null ? state.getGlobalPaddingOffset() : 0;
		float effectiveScale = widget.getEffectiveTextScale(globalScale);
		int padExtra = widget.getEffectivePaddingOffset(globalPad);
		// The artificial horizon is always drawn at scale 1, because its parts are positioned in
		// raw pixels.
		boolean isHorizon = widget.getPart() == StressometerHudState.Part.AERO_HORIZON;
		// Padding shrinks the usable content area (positive padding = inset).
		int cx = x + padExtra;
		int cy = y + padExtra;
		// Content width and height never drop below 20. For example, w=100 with padding 6 gives
		// 88, while padding 45 would give 10 and is raised to 20. A negative padding widens the
		// area past the widget edges.
		int cw = Math.max(20, w - 2 * padExtra);
		int ch = Math.max(20, h - 2 * padExtra);
		// A scale within 0.01 of 1 snaps to exactly 1, so drawCentered takes its unscaled path.
		// For example, 1.005 draws unscaled.
		CURRENT_RENDER_SCALE = isHorizon ? 1f : (Math.abs(effectiveScale - 1f) > 0.01f ? effectiveScale : 1f);
		// The scale is reset on both outcomes, so the generic fallback below and every later
		// widget draw unscaled.
		if (renderStructuredSourcePart(g, font, theme, widget, source, channels, cx, cy, cw, ch)) {
			CURRENT_RENDER_SCALE = 1f;
			return;
		}
		CURRENT_RENDER_SCALE = 1f;
		boolean shadow = widget.hasTextShadow();
		// The generic fallback uses the original bounds, not the padded ones. Its pad is
		// min(w,h)/7 clamped to 3..6.
		int pad = Math.max(3, Math.min(6, Math.min(w, h) / 7));
		// Any status other than OK or SAMPLE gets a diagnostic card. From 44 pixels of height it
		// shows the title, a rule and the value. From 58 pixels, when detail text exists, it adds
		// the detail under a second rule. Shorter widgets show only the centred value.
		if (readout.status() != HudSourceWidgetReadout.Status.OK && readout.status() != HudSourceWidgetReadout.Status.SAMPLE) {
			if (h >= 44) {
				drawCentered(g, font, truncate(font, readout.title(), w - pad * 2), x + w / 2, y + pad, theme.dim, shadow);
				// Diagnostic top rule
				int hr = y + pad + font.lineHeight + 1;
				g.fill(x + 6, hr, x + w - 6, hr + 1, dim(theme.border, .55f));
				// The value row sits at the vertical middle, but never above the line just under
				// the title rule.
				drawCentered(g, font, truncate(font, readout.value(), w - pad * 2), x + w / 2, Math.max(y + pad + font.lineHeight + 2, y + h / 2 - 2), accent, shadow);
				if (!readout.detail().isEmpty() && h >= 58) {
					// Diagnostic bottom rule
					int hr2 = y + h - font.lineHeight - pad - 2;
					g.fill(x + 6, hr2, x + w - 6, hr2 + 1, dim(theme.border, .45f));
					drawCentered(g, font, truncate(font, readout.detail(), w - pad * 2), x + w / 2, y + h - font.lineHeight - pad, theme.text, shadow);
				}
			} else drawCentered(g, font, truncate(font, readout.value(), w - pad * 2), x + w / 2, y + Math.max(4, (h - font.lineHeight) / 2), accent, shadow);
			return;
		}
		// Healthy readouts use the same card shape. From 60 pixels of height they add a label row
		// between the title and the value.
		if (h >= 44) {
			drawCentered(g, font, truncate(font, readout.title(), w - pad * 2), x + w / 2, y + pad, theme.dim, shadow);
			// Soft hairline below the title strip
			int ruleY = y + pad + font.lineHeight + 1;
			g.fill(x + 6, ruleY, x + w - 6, ruleY + 1, dim(theme.border, .55f));
			int valueY = Math.max(y + pad + font.lineHeight + 2, y + h / 2 - 2);
			if (!readout.label().isEmpty() && h >= 60) {
				drawCentered(g, font, truncate(font, readout.label(), w - pad * 2), x + w / 2, y + pad + font.lineHeight + 3, theme.text, shadow);
				// With the label present, the value moves down to at least two lines below the
				// title, so it clears the label.
				valueY = Math.max(y + pad + font.lineHeight * 2 + 6, y + h / 2 - 2);
			}
			drawCentered(g, font, truncate(font, readout.value(), w - pad * 2), x + w / 2, valueY, accent, shadow);
			// The footer detail needs 58 pixels of height. It is anchored to the bottom padding,
			// so it does not move when the label row appears.
			if (!readout.detail().isEmpty() && h >= 58) {
				// Second hairline above the footer caption
				int detailRuleY = y + h - font.lineHeight - pad - 2;
				g.fill(x + 6, detailRuleY, x + w - 6, detailRuleY + 1, dim(theme.border, .45f));
				drawCentered(g, font, truncate(font, readout.detail(), w - pad * 2), x + w / 2, y + h - font.lineHeight - pad, theme.text, shadow);
			}
		} else {
			drawCentered(g, font, truncate(font, readout.value(), w - pad * 2), x + w / 2, y + Math.max(4, (h - font.lineHeight) / 2), accent, shadow);
		}
	}

	/**
	 * Dispatches on the source's type string, which must match the cases exactly. It returns false
	 * with no source, no channels, an unknown type, or a part the chosen renderer does not handle,
	 * and the caller then uses the generic card. Observer types share one renderer, as do
	 * tank/boiler and detector/inventory.
	 */
	private static boolean renderStructuredSourcePart(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget, com.alsator.blockentity.SourceConfig source,
		java.util.List<StatsDisplayPanelBE.DataChannel> channels, int x, int y, int w, int h) {
		if (source == null || channels.isEmpty()) return false;
		return switch (source.getSourceType()) {
			case "Gimbal Sensor" -> renderGimbalStructuredWidget(g, font, theme, widget, channels, x, y, w, h);
			case "Contraption Info" -> renderContraptionStructuredWidget(g, font, theme, widget, channels, x, y, w, h);
			case "Aero Flight Deck" -> renderAeroFlightDeckStructuredWidget(g, font, theme, widget, channels, x, y, w, h);
			case "Aeroline Director" -> renderAerolineStructuredWidget(g, font, theme, widget, channels, x, y, w, h);
			case "Content Observer", "Smart Observer" -> renderObserverStructuredWidget(g, font, theme, widget, channels, x, y, w, h);
			case "Fluid Tank", "Steam Boiler" -> renderFluidTankStructuredWidget(g, font, theme, widget, channels, x, y, w, h);
			case "Production Detector", "Inventory Display" -> renderProductionStructuredWidget(g, font, theme, widget, channels, x, y, w, h);
			default -> false;
		};
	}

	/**
	 * Gimbal sensor parts. Angle channels are read through latestValue with 0 as the fallback
	 * argument. AERO_HORIZON here draws the artificial horizon rather than cards.
	 */
	private static boolean renderGimbalStructuredWidget(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget, java.util.List<StatsDisplayPanelBE.DataChannel> channels, int x, int y, int w, int h) {
		switch (widget.getPart()) {
			case GIMBAL_ANGLES -> {
				float xAngle = StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "x_angle"), 0f);
				float zAngle = StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "z_angle"), 0f);
				// TILT is the larger magnitude of the two angles. For example, x = -12 and z = 5
				// give 12, shown as "12.0°".
				renderTripleCards(g, font, theme, widget, x, y, w, h, widgetTitle(widget),
					"X", angleValue(xAngle), "Z", angleValue(zAngle),
					"TILT", angleValue(Math.max(Math.abs(xAngle), Math.abs(zAngle))),
					theme.accent, theme.accent, ALERT_AMBER);
				return true;
			}
			case GIMBAL_ATTITUDE -> {
				float pitch = StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "attitude_pitch"), 0f);
				float bank = StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "attitude_bank"), 0f);
				float yaw = StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "attitude_yaw"), 0f);
				renderTripleCards(g, font, theme, widget, x, y, w, h, widgetTitle(widget),
					"PITCH", angleValue(pitch), "BANK", angleValue(bank), "YAW", angleValue(yaw),
					theme.accent, ALERT_AMBER, SAFE_GREEN);
				return true;
			}
			case GIMBAL_POWER -> {
				// powerValue rounds the power channels to whole numbers. renderSixPackCards
				// colours its own columns, so no accents are passed.
				renderSixPackCards(g, font, theme, widget, x, y, w, h, widgetTitle(widget),
					"UP", powerValue(channels, "power_up"),
					"NORTH", powerValue(channels, "power_north"),
					"EAST", powerValue(channels, "power_east"),
					"DOWN", powerValue(channels, "power_down"),
					"SOUTH", powerValue(channels, "power_south"),
					"WEST", powerValue(channels, "power_west"));
				return true;
			}
			case AERO_HORIZON -> {
				renderArtificialHorizon(g, font, theme, widget, channels, x, y, w, h);
				return true;
			}
			default -> {
				return false;
			}
		}
	}

	/**
	 * Contraption info parts. Each handled case returns true after drawing, so the generic
	 * fallback is skipped.
	 */
	private static boolean renderContraptionStructuredWidget(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget, java.util.List<StatsDisplayPanelBE.DataChannel> channels, int x, int y, int w, int h) {
		switch (widget.getPart()) {
			case CONTRAPTION_SOLVER -> {
				// STATE comes from the state text or the running flag, and AXIS is cut to 6
				// characters. The STATE card colour follows the keyword checks in stateColor.
				renderTripleCards(g, font, theme, widget, x, y, w, h, widgetTitle(widget),
					"STATE", stateText(channels),
					"AXIS", shortText(textValue(channels, "axis_mode", "AXIS"), 6),
					"MASS", aeroValue(channels, "total_mass"),
					stateColor(channels, theme), theme.accent, SAFE_GREEN);
				return true;
			}
			case CONTRAPTION_FORCES -> {
				renderQuadCards(g, font, theme, widget, x, y, w, h, widgetTitle(widget),
					"THRUST", forceValue(channels, "forward_thrust"), SAFE_GREEN,
					"BRAKE", forceValue(channels, "reverse_force"), ALERT_AMBER,
					"WEIGHT", forceValue(channels, "gravity"), DANGER_RED,
					"SUPPORT", forceValue(channels, "support"), SAFE_GREEN);
				return true;
			}
			case CONTRAPTION_SUPPORT -> {
				renderQuadCards(g, font, theme, widget, x, y, w, h, widgetTitle(widget),
					"LEVIT", forceValue(channels, "levitation_support"), 0xFF41C0FF,
					"BALLOON", forceValue(channels, "balloon_support"), theme.accent,
					"AERO", forceValue(channels, "aero_support"), 0xFF00C87A,
					"PROP", forceValue(channels, "propulsion_support"), SAFE_GREEN);
				return true;
			}
			case CONTRAPTION_MARGINS -> {
				renderDualCards(g, font, theme, widget, x, y, w, h, widgetTitle(widget),
					"VERT", signedForceValue(channels, "vertical_margin"), theme.accent,
					"FWD", signedForceValue(channels, "forward_margin"), SAFE_GREEN);
				return true;
			}
			default -> {
				return false;
			}
		}
	}

	/**
	 * Flight-deck parts. Several cases also accept generic part names (STATUS, GIMBAL_ATTITUDE,
	 * CONTRAPTION_MARGINS, VELOCITY_AXIS, ALTITUDE_HEIGHT), so widgets set to those parts still
	 * get a structured layout from this source.
	 */
	private static boolean renderAeroFlightDeckStructuredWidget(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget, java.util.List<StatsDisplayPanelBE.DataChannel> channels, int x, int y, int w, int h) {
		switch (widget.getPart()) {
			case AERO_SHIP_STATUS, STATUS -> {
				renderTripleCards(g, font, theme, widget, x, y, w, h, widgetTitle(widget),
					"STATE", stateText(channels),
					"MASS", aeroValue(channels, "total_mass"),
					"SUP", forceValue(channels, "support"),
					stateColor(channels, theme), theme.accent, SAFE_GREEN);
				return true;
			}
			case AERO_ORIENTATION, GIMBAL_ATTITUDE -> {
				float pitch = StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "attitude_pitch"), 0f);
				float bank = StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "attitude_bank"), 0f);
				float yaw = StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "attitude_yaw"), 0f);
				renderTripleCards(g, font, theme, widget, x, y, w, h, widgetTitle(widget),
					"PITCH", angleValue(pitch), "BANK", angleValue(bank), "YAW", angleValue(yaw),
					theme.accent, ALERT_AMBER, SAFE_GREEN);
				return true;
			}
			case AERO_HORIZON -> {
				renderArtificialHorizon(g, font, theme, widget, channels, x, y, w, h);
				return true;
			}
			case AERO_VERTICAL_MARGIN, CONTRAPTION_MARGINS -> {
				renderDualCards(g, font, theme, widget, x, y, w, h, widgetTitle(widget),
					"VERT", signedForceValue(channels, "vertical_margin"), theme.accent,
					"SUP", forceValue(channels, "support"), SAFE_GREEN);
				return true;
			}
			case AERO_HEALTH_STRIP -> {
				// Each strip cell reads LIVE when any of its listed channels exists, whatever the
				// channel's value. The three arrays are paired by index, and only as many cells as
				// the shortest array are drawn, so they must stay in step.
				renderStatusStrip(g, font, theme, widget, x, y, w, h, widgetTitle(widget),
					new String[] {"ENG", "VEL", "TRM", "ALT", "NAV", "OBS", "SUP"},
					new boolean[] {
						hasAnyChannel(channels, "burn_pct", "generated_speed"),
						hasAnyChannel(channels, "adjusted_velocity", "horizontal_velocity"),
						hasAnyChannel(channels, "attitude_pitch", "attitude_bank", "attitude_yaw"),
						hasAnyChannel(channels, "world_height", "air_pressure"),
						hasAnyChannel(channels, "distance_to_target", "relative_angle"),
						hasAnyChannel(channels, "ray_distance", "closest_hit_distance", "hit_present"),
						hasAnyChannel(channels, "vertical_margin", "support", "balloon_lift")
					},
					new int[] {SAFE_GREEN, theme.accent, ALERT_AMBER, theme.accent, SAFE_GREEN, ALERT_AMBER, SAFE_GREEN});
				return true;
			}
			case AERO_DRIVE, VELOCITY_AXIS -> {
				// Speed is looked up with both adjusted_velocity and horizontal_velocity, using
				// whichever channel findWidgetChannel returns for the two keys.
				StatsDisplayPanelBE.DataChannel velCh = StressometerHudDataResolver.findWidgetChannel(channels, "adjusted_velocity", "horizontal_velocity");
				String speedStr = velCh == null ? "--" : formatCompact(StressometerHudDataResolver.latestValue(velCh, 0f));
				String accelStr;
				int accelColor;
				// Acceleration needs at least two stored samples to produce a rate. With fewer, it
				// shows "--".
				if (velCh != null && velCh.getStore().getSampleCount() >= 2) {
					float accel = velCh.getStore().getRateOfChange();
					// A dead band of ±0.5 keeps small drift neutral. For example, 2.0 shows
					// "+2.00" in green and -3 shows "-3.00" in red, while 0.3 shows "0.30" dimmed
					// with no plus sign.
					accelStr = (accel > 0.5f ? "+" : "") + formatCompact(accel);
					accelColor = accel > 0.5f ? SAFE_GREEN : accel < -0.5f ? DANGER_RED : DIM_TEXT;
				} else {
					accelStr = "--"; accelColor = DIM_TEXT;
				}
				renderDualCards(g, font, theme, widget, x, y, w, h, widgetTitle(widget),
					"SPEED", speedStr, theme.accent,
					"ACCEL", accelStr, accelColor);
				return true;
			}
			case AERO_ALTITUDE, ALTITUDE_HEIGHT -> {
				renderDualCards(g, font, theme, widget, x, y, w, h, widgetTitle(widget),
					"ALT", aeroValue(channels, "world_height"), theme.accent,
					"AIR", percentValue(channels, "air_pressure"), SAFE_GREEN);
				return true;
			}
			case AERO_RANGE -> {
				renderDualCards(g, font, theme, widget, x, y, w, h, widgetTitle(widget),
					"DIST", aeroValue(channels, "distance_to_target"), theme.accent,
					"DELTA", signedValue(channels, "distance_delta"), SAFE_GREEN);
				return true;
			}
			case AERO_FORWARD_MARGIN -> {
				renderDualCards(g, font, theme, widget, x, y, w, h, widgetTitle(widget),
					"FWD", signedForceValue(channels, "forward_margin"), SAFE_GREEN,
					"THRUST", forceValue(channels, "forward_thrust"), theme.accent);
				return true;
			}
			case AERO_BRIDGE_ORDERS -> {
				renderDualCards(g, font, theme, widget, x, y, w, h, widgetTitle(widget),
					"HELM", angleValue(StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "target_angle"), 0f)), ALERT_AMBER,
					"NAV", aeroValue(channels, "distance_to_target"), SAFE_GREEN);
				return true;
			}
			case AERO_ENGINE_STRIP -> {
				// HEAT treats superheated as a flag above 0.5, and the same flag chooses that
				// card's colour.
				renderTripleCards(g, font, theme, widget, x, y, w, h, widgetTitle(widget),
					"BURN", percentValue(channels, "burn_pct"),
					"RPM", aeroValue(channels, "generated_speed"),
					"HEAT", boolValue(channels, "superheated") ? "SUPER" : "NORMAL",
					ALERT_AMBER, theme.accent, boolValue(channels, "superheated") ? DANGER_RED : SAFE_GREEN);
				return true;
			}
			default -> { return false; }
		}
	}

	/**
	 * Aeroline director parts. As on the flight deck, they are also mapped onto generic part
	 * names.
	 */
	private static boolean renderAerolineStructuredWidget(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget, java.util.List<StatsDisplayPanelBE.DataChannel> channels, int x, int y, int w, int h) {
		switch (widget.getPart()) {
			case AEROLINE_MODE_BADGE, STATUS -> {
				renderValueWidget(g, font, widgetTitle(widget), stateText(channels), x, y, w, h, theme, stateColor(channels, theme), widget.hasTextShadow());
				return true;
			}
			case AEROLINE_DIRECTOR_WINDOW, GIMBAL_ATTITUDE -> {
				// PITCH, BANK and PLAN are angles. RANGE reuses distance_to_target and takes the
				// theme text colour.
				renderQuadCards(g, font, theme, widget, x, y, w, h, widgetTitle(widget),
					"PITCH", angleValue(StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "attitude_pitch"), 0f)), theme.accent,
					"BANK", angleValue(StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "attitude_bank"), 0f)), ALERT_AMBER,
					"PLAN", angleValue(StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "relative_angle"), 0f)), SAFE_GREEN,
					"RANGE", aeroValue(channels, "distance_to_target"), theme.text);
				return true;
			}
			case AEROLINE_FOOTER, CONTRAPTION_MARGINS -> {
				renderTripleCards(g, font, theme, widget, x, y, w, h, widgetTitle(widget),
					"MODE", stateText(channels),
					"TURN", angleValue(StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "relative_angle"), 0f)),
					"CLIMB", signedForceValue(channels, "vertical_margin"),
					stateColor(channels, theme), ALERT_AMBER, SAFE_GREEN);
				return true;
			}
			case AEROLINE_STATUS_STRIP, VELOCITY_AXIS -> {
				renderStatusStrip(g, font, theme, widget, x, y, w, h, widgetTitle(widget),
					new String[] {"ATT", "NAV", "DOCK", "HELM", "RNG", "LIFT"},
					new boolean[] {
						hasAnyChannel(channels, "attitude_pitch", "attitude_bank"),
						hasAnyChannel(channels, "distance_to_target", "relative_angle"),
						hasAnyChannel(channels, "connector_state", "locked"),
						hasAnyChannel(channels, "target_angle", "logical_speed"),
						hasAnyChannel(channels, "ray_distance", "closest_hit_distance", "distance_to_target"),
						hasAnyChannel(channels, "vertical_margin", "air_pressure", "balloon_lift")
					},
					new int[] {theme.accent, SAFE_GREEN, ALERT_AMBER, SAFE_GREEN, ALERT_AMBER, SAFE_GREEN});
				return true;
			}
			case AEROLINE_ALTITUDE_SCOPE, ALTITUDE_HEIGHT -> {
				renderDualCards(g, font, theme, widget, x, y, w, h, widgetTitle(widget),
					"ALT", aeroValue(channels, "world_height"), theme.accent,
					"CLIMB", signedForceValue(channels, "vertical_margin"), SAFE_GREEN);
				return true;
			}
			case AEROLINE_TARGET_SCOPE -> {
				renderDualCards(g, font, theme, widget, x, y, w, h, widgetTitle(widget),
					"DIST", aeroValue(channels, "distance_to_target"), theme.accent,
					"ANGLE", angleValue(StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "relative_angle"), 0f)), SAFE_GREEN);
				return true;
			}
			case AEROLINE_VELOCITY_SCOPE -> {
				renderDualCards(g, font, theme, widget, x, y, w, h, widgetTitle(widget),
					"DRIVE", aeroValue(channels, "adjusted_velocity"), theme.accent,
					"HELM", aeroValue(channels, "generated_speed"), SAFE_GREEN);
				return true;
			}
			default -> { return false; }
		}
	}

	private static boolean renderObserverStructuredWidget(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget, java.util.List<StatsDisplayPanelBE.DataChannel> channels, int x, int y, int w, int h) {
		switch (widget.getPart()) {
			case OBSERVER_ITEMS -> {
				java.util.List<StatsDisplayPanelBE.DataChannel> items = new java.util.ArrayList<>();
				for (StatsDisplayPanelBE.DataChannel ch : channels) {
					if (ch.getId().contains("_auto_item_")) items.add(ch);
				}
				// Negating the value sorts largest first, so the biggest entries survive when
				// renderChannelList cuts the list to fit.
				items.sort(Comparator.comparingDouble(row -> -StressometerHudDataResolver.latestValue(row, 0f)));
				renderChannelList(g, font, theme, widget, items, x, y, w, h);
				return true;
			}
			case OBSERVER_FLUIDS -> {
				java.util.List<StatsDisplayPanelBE.DataChannel> fluids = new java.util.ArrayList<>();
				for (StatsDisplayPanelBE.DataChannel ch : channels) {
					if (ch.getId().contains("_auto_fluid_")) fluids.add(ch);
				}
				fluids.sort(Comparator.comparingDouble(row -> -StressometerHudDataResolver.latestValue(row, 0f)));
				renderChannelList(g, font, theme, widget, fluids, x, y, w, h);
				return true;
			}
			default -> { return false; }
		}
	}

	/**
	 * Draws a titled list of label/value rows, as many as fit. Example with a 9-pixel line height,
	 * y=0, h=80, pad 6 and five rows: content starts at 19 and rows at 21, 32 and 43. The limit of
	 * 80-6-11=63 reserves a footer line. The fourth row would end at 65, so three rows show,
	 * followed by "+2 more".
	 */
	private static void renderChannelList(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget, java.util.List<StatsDisplayPanelBE.DataChannel> rows, int x, int y, int w, int h) {
		boolean shadow = widget.hasTextShadow();
		int pad = Math.max(3, Math.min(6, Math.min(w, h) / 7));
		int contentY = y;
		// The title and its rule need 42 pixels of height. Below that, rows start at the top edge.
		if (h >= 42) {
			drawCentered(g, font, truncate(font, widgetTitle(widget), w - pad * 2), x + w / 2, y + pad, theme.dim, shadow);
			int ruleY = y + pad + font.lineHeight + 1;
			g.fill(x + 6, ruleY, x + w - 6, ruleY + 1, dim(theme.border, .55f));
			contentY = y + pad + font.lineHeight + 4;
		}
		// With no rows, only a dimmed placeholder string is centred in the content area.
		if (rows.isEmpty()) {
			drawCentered(g, font, ",", x + w / 2, contentY + ((y + h - contentY) - font.lineHeight) / 2, theme.dim, shadow);
			return;
		}
		int rowH = font.lineHeight + 2;
		int rowY = contentY + 2;
		int shown = 0;
		for (StatsDisplayPanelBE.DataChannel ch : rows) {
			// The break condition reserves one row for the overflow footer only while more rows
			// remain after the current one, so the final row may use that space.
			if (rowY + rowH > y + h - pad - (rows.size() > shown + 1 ? rowH : 0)) break;
			String valueStr = formatCompact(StressometerHudDataResolver.latestValue(ch, 0f));
			int valueW = font.width(valueStr);
			// The label gets whatever width the right-aligned value leaves, minus a 6-pixel gap,
			// so the value itself is never cut.
			int labelMaxW = w - pad * 2 - valueW - 6;
			// Each row gets a faint translucent white stripe behind it.
			g.fill(x + pad, rowY, x + w - pad, rowY + rowH - 1, 0x18FFFFFF);
			drawText(g, font, truncate(font, ch.getLabel(), labelMaxW), x + pad + 2, rowY + 1, theme.text, shadow);
			drawText(g, font, valueStr, x + w - pad - valueW - 2, rowY + 1, theme.accent, shadow);
			rowY += rowH;
			shown++;
		}
		int overflow = rows.size() - shown;
		if (overflow > 0) {
			drawCentered(g, font, "+" + overflow + " more", x + w / 2, y + h - font.lineHeight - pad, theme.dim, shadow);
		}
	}

	/**
	 * Fluid tank and boiler sources draw structured cards only for FLUID_COMPACT. Other parts fall
	 * back to the generic card.
	 */
	private static boolean renderFluidTankStructuredWidget(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget, java.util.List<StatsDisplayPanelBE.DataChannel> channels, int x, int y, int w, int h) {
		if (widget.getPart() != StressometerHudState.Part.FLUID_COMPACT) return false;
		String fill = percentValue(channels, "tank_fill");
		// The " mB" suffix is appended even when the channel is absent, which gives "-- mB".
		String amount = aeroValue(channels, "fluid_amount") + " mB";
		String cap = aeroValue(channels, "tank_capacity") + " mB";
		renderTripleCards(g, font, theme, widget, x, y, w, h, widgetTitle(widget),
			"FILL", fill,
			"AMOUNT", amount,
			"CAPACITY", cap,
			theme.accent, theme.accent, theme.dim);
		return true;
	}

	/**
	 * Three cards along the bottom, under the optional title. Example with w=150 and h=60: pad is
	 * 8, card width is (150-16-12)/3=40, and the third card takes the remainder, 150-16-92=42.
	 * Card height is max(22, 60-16-18)=26, placed at y+26.
	 */
	private static void renderTripleCards(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget, int x, int y, int w, int h, String title,
		String aLabel, String aValue,
		String bLabel, String bValue,
		String cLabel, String cValue,
		int aAccent, int bAccent, int cAccent) {
		int pad = drawStructuredTitle(g, font, theme, widget, x, y, w, h, title);
		// Consistent 6px gap between cards
		int gap = 6;
		// The third card's width is taken from the remaining space, so integer division leaves no
		// gap at the right padding.
		int cardW = Math.max(28, (w - pad * 2 - gap * 2) / 3);
		int cardH = Math.max(22, h - pad * 2 - 18);
		int cardY = y + h - pad - cardH;
		metricCard(g, font, null, x + pad, cardY, cardW, cardH, aLabel, aValue, theme, aAccent);
		metricCard(g, font, null, x + pad + cardW + gap, cardY, cardW, cardH, bLabel, bValue, theme, bAccent);
		metricCard(g, font, null, x + pad + (cardW + gap) * 2, cardY, w - pad * 2 - (cardW + gap) * 2, cardH, cLabel, cValue, theme, cAccent);
	}

	/**
	 * Two cards with an 8-pixel gap, and the second takes the remainder. For example, w=120 with
	 * pad 8 gives (120-16-8)/2=48 for the first card, and 120-16-48-8=48 for the second.
	 */
	private static void renderDualCards(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget, int x, int y, int w, int h, String title,
		String aLabel, String aValue, int aAccent,
		String bLabel, String bValue, int bAccent) {
		int pad = drawStructuredTitle(g, font, theme, widget, x, y, w, h, title);
		int gap = 8;
		int cardW = Math.max(36, (w - pad * 2 - gap) / 2);
		int cardH = Math.max(24, h - pad * 2 - 18);
		int cardY = y + h - pad - cardH;
		metricCard(g, font, null, x + pad, cardY, cardW, cardH, aLabel, aValue, theme, aAccent);
		metricCard(g, font, null, x + pad + cardW + gap, cardY, w - pad * 2 - cardW - gap, cardH, bLabel, bValue, theme, bAccent);
	}

	/**
	 * A two-by-two grid whose first row starts 14 pixels below the padding, leaving room for the
	 * title. For example, h=90 with pad 8 gives card height (90-16-22-6)/2=23, with rows at y+22
	 * and y+51.
	 */
	private static void renderQuadCards(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget, int x, int y, int w, int h, String title,
		String aLabel, String aValue, int aAccent,
		String bLabel, String bValue, int bAccent,
		String cLabel, String cValue, int cAccent,
		String dLabel, String dValue, int dAccent) {
		int pad = drawStructuredTitle(g, font, theme, widget, x, y, w, h, title);
		int gap = 6;
		int cardW = Math.max(34, (w - pad * 2 - gap) / 2);
		int cardH = Math.max(18, (h - pad * 2 - 22 - gap) / 2);
		int row1Y = y + pad + 14;
		int row2Y = row1Y + cardH + gap;
		metricCard(g, font, null, x + pad, row1Y, cardW, cardH, aLabel, aValue, theme, aAccent);
		metricCard(g, font, null, x + pad + cardW + gap, row1Y, w - pad * 2 - cardW - gap, cardH, bLabel, bValue, theme, bAccent);
		metricCard(g, font, null, x + pad, row2Y, cardW, cardH, cLabel, cValue, theme, cAccent);
		metricCard(g, font, null, x + pad + cardW + gap, row2Y, w - pad * 2 - cardW - gap, cardH, dLabel, dValue, theme, dAccent);
	}

	/**
	 * Same grid geometry as the quad, with three columns. Accents are fixed per column (green,
	 * theme accent, amber) in both rows.
	 */
	private static void renderSixPackCards(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget, int x, int y, int w, int h, String title,
		String aLabel, String aValue,
		String bLabel, String bValue,
		String cLabel, String cValue,
		String dLabel, String dValue,
		String eLabel, String eValue,
		String fLabel, String fValue) {
		int pad = drawStructuredTitle(g, font, theme, widget, x, y, w, h, title);
		int gap = 6;
		int cardW = Math.max(24, (w - pad * 2 - gap * 2) / 3);
		int cardH = Math.max(16, (h - pad * 2 - 22 - gap) / 2);
		int row1Y = y + pad + 14;
		int row2Y = row1Y + cardH + gap;
		metricCard(g, font, null, x + pad, row1Y, cardW, cardH, aLabel, aValue, theme, SAFE_GREEN);
		metricCard(g, font, null, x + pad + cardW + gap, row1Y, cardW, cardH, bLabel, bValue, theme, theme.accent);
		metricCard(g, font, null, x + pad + (cardW + gap) * 2, row1Y, w - pad * 2 - (cardW + gap) * 2, cardH, cLabel, cValue, theme, ALERT_AMBER);
		metricCard(g, font, null, x + pad, row2Y, cardW, cardH, dLabel, dValue, theme, SAFE_GREEN);
		metricCard(g, font, null, x + pad + cardW + gap, row2Y, cardW, cardH, eLabel, eValue, theme, theme.accent);
		metricCard(g, font, null, x + pad + (cardW + gap) * 2, row2Y, w - pad * 2 - (cardW + gap) * 2, cardH, fLabel, fValue, theme, ALERT_AMBER);
	}

	/**
	 * Draws an attitude indicator: a bank scale strip at the top, the rotating sky/ground dial in
	 * the middle, and the heading number at the bottom. Bank and pitch are clamped to ±90, and yaw
	 * is wrapped into 0..360.
	 */
	private static void renderArtificialHorizon(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget, java.util.List<StatsDisplayPanelBE.DataChannel> channels, int x, int y, int w, int h) {
		boolean shadow = widget.hasTextShadow();
		int pad = Math.max(3, Math.min(6, Math.min(w, h) / 7));
		float bank = Math.max(-90f, Math.min(90f, StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "attitude_bank"), 0f)));
		float pitch = Math.max(-90f, Math.min(90f, StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "attitude_pitch"), 0f)));
		float yaw = StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "attitude_yaw"), 0f);
		// The double modulo wraps negative angles. For example, -30 becomes ((-30 % 360) + 360) %
		// 360 = 330.
		yaw = ((yaw % 360) + 360) % 360;

		// --- Layout: bank strip at top, ADI (attitude dial) middle, yaw bar at bottom ---
		int bankBarH = 10;
		int yawBarH = font.lineHeight + 2;
		int adiX = x + pad;
		int adiY = y + pad + bankBarH;
		int adiW = w - pad * 2;
		int adiH = h - pad * 2 - bankBarH - yawBarH;
		// Draws nothing further when the dial would be under 8 pixels in either direction.
		if (adiH < 8 || adiW < 8) return;

		int cx = adiX + adiW / 2;
		int cy = adiY + adiH / 2;

		// --- Attitude Dial (ADI): rotate the horizon by bank, shift by pitch ---
		// pitchPx: ±90° maps to 45% of the dial height
		int pitchPx = (int)(pitch / 90f * (adiH * 0.45f));
		// The sky and ground fills reach twice the larger dial side in every direction, so after
		// the pitch shift and rotation they still cover the clipped dial. For pitch, 45° on a
		// 60-pixel dial shifts the horizon by 45/90 × 27 = 13 pixels.
		int bigSize = Math.max(adiW, adiH) * 2;
		// Background
		g.fill(adiX, adiY, adiX + adiW, adiY + adiH, 0xFF0A0A14);
		// Clip and draw rotated horizon
		g.enableScissor(adiX, adiY, adiX + adiW, adiY + adiH);
		// The push/pop pair keeps the translation and rotation inside the dial block. The aircraft
		// symbol is drawn after popPose and stays level. The scissor confines the oversized fills
		// to the dial rectangle.
		g.pose().pushPose();
		g.pose().translate(cx, cy + pitchPx, 0);
		// Rotation uses minus the bank angle, so the horizon turns opposite to the bank value.
		g.pose().mulPose(Axis.ZP.rotationDegrees(-bank));
		// Sky (upper hemisphere)
		g.fill(-bigSize, -bigSize, bigSize, 0, 0xFF2A6899);
		// Ground (lower hemisphere)
		g.fill(-bigSize, 0, bigSize, bigSize, 0xFF6E4C0F);
		// Main horizon line
		g.fill(-bigSize, -1, bigSize, 1, 0xFFFFFFFF);
		// Degree dashes at 10° and 20°
		int p10 = (int)(10f / 90f * (adiH * 0.45f));
		// The 10° and 20° dashes use the same pixel scale as pitchPx. Each is skipped when the
		// dial is too short to separate it by more than 2 pixels from the line before it.
		int p20 = (int)(20f / 90f * (adiH * 0.45f));
		int lw = adiW / 4;
		if (p10 > 2) { g.fill(-lw, p10, lw, p10+1, 0xAAFFFFFF); g.fill(-lw, -p10-1, lw, -p10, 0xAAFFFFFF); }
		if (p20 > p10+2) { g.fill(-lw*3/4, p20, lw*3/4, p20+1, 0xAAFFFFFF); g.fill(-lw*3/4, -p20-1, lw*3/4, -p20, 0xAAFFFFFF); }
		g.pose().popPose();
		// Clipping ends before the aircraft symbol and bank strip are drawn, since both lie partly
		// outside the dial.
		g.disableScissor();
		// Aircraft symbol (fixed at center)
		int armW = adiW / 6;
		g.fill(cx - armW - 2, cy - 1, cx - 2, cy + 1, 0xFFFFFFFF);
		g.fill(cx + 2, cy - 1, cx + armW + 2, cy + 1, 0xFFFFFFFF);
		g.fill(cx - 1, cy - 1, cx + 1, cy + 1, 0xFFFFD700);

		// --- Bank strip above the ADI ---
		// Map bank -45..+45° to pixel offset. Degree ticks at 0, 15, 30.
		int bsCX = x + w / 2;
		// Half-width of the bank strip, mapping ±45° to ±bsHW. On a 100-pixel dial bsHW is 46, so
		// one degree is about 1.02 pixels and the 30° tick sits 30 pixels from centre.
		int bsHW = adiW / 2 - 4;
		float bsScale = (float) bsHW / 45f;
		// Horizontal rule at bottom of the bank strip
		int ruleY = y + pad + bankBarH - 3;
		g.fill(bsCX - bsHW, ruleY, bsCX + bsHW, ruleY + 1, 0x60FFFFFF);
		// Tick marks — bigger at 0°, smaller at 15°/30°
		for (int deg : new int[]{0, 15, 30}) {
			int tickH = deg == 0 ? 5 : 3;
			int px = (int)(deg * bsScale);
			g.fill(bsCX + px, ruleY - tickH, bsCX + px + 1, ruleY,     0xCCFFFFFF);
			if (deg != 0)
			g.fill(bsCX - px, ruleY - tickH, bsCX - px + 1, ruleY,     0xCCFFFFFF);
		}
		// Bank pointer
		int pointerX = bsCX + (int)(Math.max(-45f, Math.min(45f, bank)) * bsScale);
		// The pointer clamps bank again to ±45, so it stays on the strip even though the dial
		// accepts up to ±90.
		g.fill(pointerX - 1, y + pad, pointerX + 1, ruleY, 0xCCFFD700);

		// --- Compact heading readout at the bottom ---
		String yawStr = String.format(Locale.ROOT, "%03.0f°", yaw);
		// The heading is zero-padded to three digits, so 5° reads "005°".
		drawCentered(g, font, yawStr, x + w / 2, y + h - pad - font.lineHeight, SAFE_GREEN, shadow);
	}

	/**
	 * A row of labelled on/off cells, each showing LIVE in its own colour or a dimmed "--". The
	 * cell count is the length of the shortest of the three arrays.
	 */
	private static void renderStatusStrip(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget, int x, int y, int w, int h, String title,
		String[] labels, boolean[] active, int[] colors) {
		int pad = drawStructuredTitle(g, font, theme, widget, x, y, w, h, title);
		int gap = 4;
		int cellCount = Math.min(labels.length, Math.min(active.length, colors.length));
		// Cards share the width left after the gaps, with a minimum of 24. For example, seven
		// cells in 200 pixels with pad 7 give (200-14-24)/7 = 23, which is raised to 24.
		int cardW = Math.max(24, (w - pad * 2 - gap * Math.max(0, cellCount - 1)) / Math.max(1, cellCount));
		int cardH = Math.max(18, h - pad * 2 - 18);
		int cardY = y + h - pad - cardH;
		int drawX = x + pad;
		for (int i = 0; i < cellCount; i++) {
			// The last cell runs to the right padding, absorbing whatever width remains.
			int drawW = i == cellCount - 1 ? (x + w - pad - drawX) : cardW;
			metricCard(g, font, null, drawX, cardY, drawW, cardH,
				labels[i], active[i] ? "LIVE" : "--", theme, active[i] ? colors[i] : DIM_TEXT);
			drawX += cardW + gap;
		}
	}

	/**
	 * Shared title strip for structured cards. Padding is min(w,h)/7 clamped to 4..8 and is
	 * returned, so callers inset their cards by the same amount. The title and its hairline appear
	 * only from 42 pixels of height.
	 */
	private static int drawStructuredTitle(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget, int x, int y, int w, int h, String title) {
		int pad = Math.max(4, Math.min(8, Math.min(w, h) / 7));
		if (h >= 42) {
			drawCentered(g, font, truncate(font, title, w - pad * 2), x + w / 2, y + pad, theme.dim, widget.hasTextShadow());
			int ruleY = y + pad + font.lineHeight + 1;
			g.fill(x + 6, ruleY, x + w - 6, ruleY + 1, dim(theme.border, .55f));
		}
		return pad;
	}

	/**
	 * A non-empty metric label overrides the part's own label.
	 */
	private static String widgetTitle(StressometerHudState.PartWidget widget) {
		return widget.getMetricLabel().isEmpty() ? widget.getPart().label() : widget.getMetricLabel();
	}

	/**
	 * For example, 12.5 becomes "12.5°" and 3 becomes "3.00°".
	 */
	private static String angleValue(float value) {
		return formatCompact(value) + "°";
	}

	/**
	 * The channel lookup accepts several keys. "--" marks an absent channel.
	 */
	private static String forceValue(java.util.List<StatsDisplayPanelBE.DataChannel> channels, String... keys) {
		StatsDisplayPanelBE.DataChannel channel = StressometerHudDataResolver.findWidgetChannel(channels, keys);
		return channel == null ? "--" : formatCompact(StressometerHudDataResolver.latestValue(channel, 0f));
	}

	/**
	 * Only positive values get an explicit plus sign, so zero reads "0.00".
	 */
	private static String signedForceValue(java.util.List<StatsDisplayPanelBE.DataChannel> channels, String... keys) {
		StatsDisplayPanelBE.DataChannel channel = StressometerHudDataResolver.findWidgetChannel(channels, keys);
		if (channel == null) return "--";
		float value = StressometerHudDataResolver.latestValue(channel, 0f);
		return (value > 0f ? "+" : "") + formatCompact(value);
	}

	private static String signedValue(java.util.List<StatsDisplayPanelBE.DataChannel> channels, String... keys) {
		StatsDisplayPanelBE.DataChannel channel = StressometerHudDataResolver.findWidgetChannel(channels, keys);
		if (channel == null) return "--";
		float value = StressometerHudDataResolver.latestValue(channel, 0f);
		return (value > 0f ? "+" : "") + formatCompact(value);
	}

	/**
	 * Rounds to the nearest integer, so 7.6 shows "8".
	 */
	private static String powerValue(java.util.List<StatsDisplayPanelBE.DataChannel> channels, String key) {
		float value = StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, key), 0f);
		return Integer.toString(Math.round(value));
	}

	/**
	 * Whole-percent text with no decimals, so 47.6 shows "48%".
	 */
	private static String percentValue(java.util.List<StatsDisplayPanelBE.DataChannel> channels, String... keys) {
		StatsDisplayPanelBE.DataChannel channel = StressometerHudDataResolver.findWidgetChannel(channels, keys);
		if (channel == null) return "--";
		float value = StressometerHudDataResolver.latestValue(channel, 0f);
		return String.format(Locale.ROOT, "%.0f%%", value);
	}

	private static String aeroValue(java.util.List<StatsDisplayPanelBE.DataChannel> channels, String... keys) {
		StatsDisplayPanelBE.DataChannel channel = StressometerHudDataResolver.findWidgetChannel(channels, keys);
		return channel == null ? "--" : formatCompact(StressometerHudDataResolver.latestValue(channel, 0f));
	}

	/**
	 * Checks presence only. The channel's value is not read.
	 */
	private static boolean hasAnyChannel(java.util.List<StatsDisplayPanelBE.DataChannel> channels, String... keys) {
		return StressometerHudDataResolver.findWidgetChannel(channels, keys) != null;
	}

	/**
	 * Treats the latest value as a flag that is on above 0.5.
	 */
	private static boolean boolValue(java.util.List<StatsDisplayPanelBE.DataChannel> channels, String key) {
		return StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, key), 0f) > .5f;
	}

	/**
	 * Prefers the channel's last text when it is non-empty, then its formatted number. Returns the
	 * fallback when the channel is absent.
	 */
	private static String textValue(java.util.List<StatsDisplayPanelBE.DataChannel> channels, String key, String fallback) {
		StatsDisplayPanelBE.DataChannel channel = StressometerHudDataResolver.findWidgetChannel(channels, key);
		if (channel == null) return fallback;
		if (channel.getLastText() != null && !channel.getLastText().isEmpty()) return channel.getLastText();
		return formatCompact(StressometerHudDataResolver.latestValue(channel, 0f));
	}

	/**
	 * State text is upper-cased and cut to 10 characters, so "accelerating" becomes "ACCELERATI".
	 * Without state text, the running flag chooses RUNNING or STANDBY.
	 */
	private static String stateText(java.util.List<StatsDisplayPanelBE.DataChannel> channels) {
		String state = textValue(channels, "state", "");
		if (!state.isEmpty()) return shortText(state.toUpperCase(Locale.ROOT), 10);
		if (boolValue(channels, "running")) return "RUNNING";
		return "STANDBY";
	}

	/**
	 * Keywords are checked in the lower-cased state, red words first, so "stopping" is red and
	 * "waiting" is amber. Otherwise the running flag gives green, and anything else gets the theme
	 * accent.
	 */
	private static int stateColor(java.util.List<StatsDisplayPanelBE.DataChannel> channels, DisplayTheme theme) {
		String state = textValue(channels, "state", "").toLowerCase(Locale.ROOT);
		if (state.contains("fail") || state.contains("stall") || state.contains("stop")) return DANGER_RED;
		if (state.contains("warn") || state.contains("hold") || state.contains("wait")) return ALERT_AMBER;
		return boolValue(channels, "running") ? SAFE_GREEN : theme.accent;
	}

	/**
	 * Null or empty text becomes "--". Longer text is cut with no ellipsis.
	 */
	private static String shortText(String value, int maxLength) {
		if (value == null || value.isEmpty()) return "--";
		return value.length() > maxLength ? value.substring(0, maxLength) : value;
	}

	/**
	 * Full single-panel HUD. A null state shows every element; otherwise each element checks its
	 * own visibility flag. Width and height are raised to at least 1 before any layout.
	 */
	private static void render(GuiGraphics g, Font font, StatsDisplayPanelBE panel, DisplayTheme theme,
		StressometerHudState state, StressometerHudReadout readout, int x, int y, int w, int h, long tick) {
		int clampedW = Math.max(1, w);
		int clampedH = Math.max(1, h);
		int accent = statusColor(readout);
		// Anything narrower than 120 or shorter than 74 gets the tiny one-line form. This check
		// runs before the compact flag is read.
		if (clampedW < 120 || clampedH < 74) {
			renderTiny(g, font, theme, state, readout, x, y, clampedW, clampedH, accent);
			return;
		}
		if (state != null && state.isCompact()) {
			renderCompact(g, font, panel, theme, state, readout, x, y, clampedW, clampedH, tick, accent);
			return;
		}
		if (state == null || state.isBackgroundVisible()) {
			panel(g, x, y, clampedW, clampedH, theme, accent);
		}
		// Padding is width/24 clamped to 8..14, so 240 wide gives 10. The status badge is a third
		// of the width clamped to 62..92, so 240 wide gives 80.
		int pad = Math.max(8, Math.min(14, clampedW / 24));
		int rightBadgeW = Math.min(92, Math.max(62, clampedW / 3));
		String title = readout.status() == StressometerHudReadout.Status.SAMPLE ? "STRESS HUD - SAMPLE" : "STRESS HUD";
		boolean shadow = state == null || state.hasTextShadow();
		if (state == null || state.isHeaderVisible()) drawText(g, font, title, x + pad, y + pad, theme.text, shadow);
		// The source line is truncated to leave room for the badge plus 8 pixels, so the two never
		// overlap.
		if (state == null || state.isNetworkNameVisible()) drawText(g, font, truncate(font, readout.sourceLabel().isEmpty() ? statusText(readout) : readout.sourceLabel(), clampedW - pad * 2 - rightBadgeW - 8), x + pad, y + pad + 11, theme.dim, shadow);
		// The badge shows when the status is visible, or when warnings are visible and the readout
		// is overstressed.
		if (state == null || state.isStatusVisible() || (state.isWarningVisible() && readout.overstressed())) {
			badge(g, font, state, x + clampedW - pad - rightBadgeW, y + pad - 1, rightBadgeW, 16, statusLabel(readout), accent);
		}
		int barX = x + pad;
		// The bar starts 32 pixels below the padding, below the header and source line. The load
		// percentage is drawn 12 pixels above the bar.
		int barY = y + pad + 32;
		int barW = clampedW - pad * 2;
		// Bar height is a fifth of the height clamped to 20..30, so 130 high gives 26.
		int barH = Math.max(20, Math.min(30, clampedH / 5));
		BlockPos pos = panel != null ? panel.getBlockPos() : BlockPos.ZERO;
		if (state == null || state.isLoadBarVisible()) {
			BrassTrackerRenderer.drawHorizontalGui(g, barX, barY, barW, barH, pos,
				readout.animationSlot(), clamp01(readout.stressPercent() / 100f), 0f, .60f, SAFE_GREEN,
				.60f, ALERT_AMBER, .85f, DANGER_RED, accent, readout.overstressed(), tick);
		}
		String stressLine = buildStressLine(state, readout);
		// An empty stress line, with both used and capacity hidden, draws nothing.
		if (!stressLine.isEmpty()) drawCentered(g, font, stressLine, x + clampedW / 2, barY + barH + 5, theme.text, shadow);
		if (state == null || state.isStressPercentVisible()) {
			drawCentered(g, font, String.format(Locale.ROOT, "%.1f%% LOAD", readout.stressPercent()), x + clampedW / 2, barY - 12, accent, shadow);
		}
		// The info row starts 19 pixels under the bar, below the stress line.
		int infoY = barY + barH + 19;
		// From 128 pixels of height, the info row becomes up to three cards. Shorter panels get
		// two plain text items instead.
		if (clampedH >= 128) {
			int gap = 6;
			int cardW = (barW - gap * 2) / 3;
			int cardH = Math.max(26, Math.min(36, clampedH - infoY - pad));
			// cardIndex packs the visible cards from the left, so hiding RPM moves REMAINING into
			// the first slot.
			int cardIndex = 0;
			if (state == null || state.isRpmVisible()) metricCard(g, font, state, barX + cardIndex++ * (cardW + gap), infoY, cardW, cardH, "RPM", formatCompact(readout.rpm()), theme, theme.accent);
			if (state == null || state.isRemainingStressVisible()) metricCard(g, font, state, barX + cardIndex++ * (cardW + gap), infoY, cardW, cardH, "REMAINING", formatCompact(readout.remainingStress()), theme, SAFE_GREEN);
			if (state == null || state.isStatusVisible()) metricCard(g, font, state, barX + cardIndex * (cardW + gap), infoY, cardW, cardH, "STATE", statusLabel(readout), theme, accent);
		} else {
			if (state == null || state.isRpmVisible()) drawText(g, font, "RPM " + formatCompact(readout.rpm()), barX, infoY, theme.dim, shadow);
			if (state == null || state.isRemainingStressVisible()) drawText(g, font, "REMAINING " + formatCompact(readout.remainingStress()), barX + Math.max(72, barW / 3), infoY, theme.dim, shadow);
		}
	}

	/**
	 * Fills the area, outlines it in the accent colour and writes the status label left-aligned.
	 * The border needs at least 4×4 pixels and the text at least 48×18.
	 */
	private static void renderTiny(GuiGraphics g, Font font, DisplayTheme theme, StressometerHudState state,
		StressometerHudReadout readout, int x, int y, int w, int h, int accent) {
		if (state == null || state.isBackgroundVisible()) g.fill(x, y, x + w, y + h, PANEL_BG);
		if (w >= 4 && h >= 4) border(g, x, y, w, h, accent);
		if (w < 48 || h < 18) return;
		String text = truncate(font, statusLabel(readout), w - 8);
		drawText(g, font, text, x + 4, y + Math.max(4, (h - font.lineHeight) / 2), theme.text, state == null || state.hasTextShadow());
	}

	/**
	 * One line of joined fields, plus a 12-pixel load bar at the bottom when that bar is enabled
	 * and the widget is at least 34 high. The background adds a 3-pixel accent stripe down the
	 * left edge.
	 */
	private static void renderCompact(GuiGraphics g, Font font, StatsDisplayPanelBE panel, DisplayTheme theme,
		StressometerHudState state, StressometerHudReadout readout, int x, int y, int w, int h, long tick, int accent) {
		if (state.isBackgroundVisible()) {
			g.fill(x, y, x + w, y + h, PANEL_BG);
			border(g, x, y, w, h, BORDER);
			g.fill(x + 1, y + 1, x + 4, y + h - 1, dim(accent, .75f));
			g.fill(x + 1, y + 1, x + w - 1, y + 2, 0x16FFFFFF);
		}
		boolean shadow = state.hasTextShadow();
		int pad = Math.max(5, Math.min(8, w / 32));
		int textX = x + pad + 3;
		int textY = y + Math.max(4, (h - font.lineHeight) / 2);
		StringBuilder line = new StringBuilder();
		if (state.isNetworkNameVisible() && !readout.sourceLabel().isEmpty()) line.append(readout.sourceLabel()).append("  ");
		// Either stress flag adds the stress line. buildStressLine then decides which halves
		// appear.
		if (state.isStressUsedVisible() || state.isStressCapacityVisible()) line.append(buildStressLine(state, readout)).append("  ");
		if (state.isStressPercentVisible()) line.append(String.format(Locale.ROOT, "%.1f%%", readout.stressPercent())).append("  ");
		if (state.isStatusVisible()) line.append(statusLabel(readout));
		// Fields are joined with two spaces and trimmed. When every field is hidden, the status
		// label is shown instead, so the widget never renders blank.
		String rendered = line.toString().trim();
		if (rendered.isEmpty()) rendered = statusLabel(readout);
		drawText(g, font, truncate(font, rendered, w - pad * 2 - 3), textX, textY, accent, shadow);
		if (state.isLoadBarVisible() && h >= 34) {
			BlockPos pos = panel != null ? panel.getBlockPos() : BlockPos.ZERO;
			// A divider line sits just above the bar.
			g.fill(x + pad + 3, y + h - 20, x + w - pad, y + h - 19, dim(BORDER, .7f));
			BrassTrackerRenderer.drawHorizontalGui(g, x + pad + 3, y + h - 18, w - pad * 2 - 3, 12, pos,
				readout.animationSlot(), clamp01(readout.stressPercent() / 100f), 0f, .60f, SAFE_GREEN,
				.60f, ALERT_AMBER, .85f, DANGER_RED, accent, readout.overstressed(), tick);
		}
	}

	/**
	 * Later fills paint over earlier ones, so the call order is the layering: body, border,
	 * highlights, rivets, header band, divider, top accent stripe, and finally the inset body
	 * well.
	 */
	private static void panel(GuiGraphics g, int x, int y, int w, int h, DisplayTheme theme, int accent) {
		g.fill(x, y, x + w, y + h, PANEL_BG);
		border(g, x, y, w, h, BORDER);
		// Inner top highlight (light on top of panel)
		g.fill(x + 1, y + 1, x + w - 1, y + 2, 0x18FFFFFF);
		// Inner left edge highlight
		g.fill(x + 1, y + 1, x + 2, y + h - 1, 0x10FFFFFF);
		// Four corner rivet bolts
		cornerRivets(g, x, y, w, h, dim(theme.border, 1.25f));
		// Header zone (title + status badge)
		g.fill(x + 1, y + 1, x + w - 1, y + 23, 0xCC1B1508);
		// Header/body divider — theme-tinted rivet-strip feel
		g.fill(x + 1, y + 23, x + w - 1, y + 24, dim(theme.border, .8f));
		// Accent stripe along top edge
		g.fill(x + 1, y + 1, x + w - 1, y + 3, dim(accent, .85f));
		// Inset "pressed" well for body content
		insetWell(g, x + 4, y + 26, w - 8, h - 30, INNER_BG);
	}

	/**
	 * Status badge with a tinted fill, an accent border, bevel lines and two small marks flanking
	 * the label. The label is truncated to w-14, so it stays between the marks.
	 */
	private static void badge(GuiGraphics g, Font font, StressometerHudState state, int x, int y, int w, int h, String label, int color) {
		g.fill(x, y, x + w, y + h, dim(color, .20f));
		border(g, x, y, w, h, dim(color, .80f));
		// 3D bevel: highlight top, shadow bottom
		g.fill(x + 1, y + 1, x + w - 1, y + 2, 0x22FFFFFF);
		g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, 0x33000000);
		// Inset frame lines flanking the label
		int mid = y + h / 2;
		g.fill(x + 2, mid - 1, x + 4, mid + 1, dim(color, .55f));
		g.fill(x + w - 4, mid - 1, x + w - 2, mid + 1, dim(color, .55f));
		drawCentered(g, font, truncate(font, label, w - 14), x + w / 2, y + (h - font.lineHeight) / 2, color, state == null || state.hasTextShadow());
	}

	/**
	 * Label on top, a thin accent rule, and the value centred in a recessed well. nameH =
	 * lineHeight + 4 fixes the label band. Only the value is truncated. Structured layouts pass
	 * null as the state, and a null state turns the shadow on.
	 */
	private static void metricCard(GuiGraphics g, Font font, StressometerHudState state, int x, int y, int w, int h,
		String label, String value, DisplayTheme theme, int accent) {
		g.fill(x, y, x + w, y + h, dim(theme.border, .28f));
		// Drop highlight on top+left, drop shadow on bottom+right
		g.fill(x, y, x + w, y + 1, 0x22FFFFFF);
		g.fill(x, y, x + 1, y + h, 0x18FFFFFF);
		g.fill(x, y + h - 1, x + w, y + h, 0x44000000);
		g.fill(x + w - 1, y, x + w, y + h, 0x38000000);
		int nameH = font.lineHeight + 4;
		drawCentered(g, font, label, x + w / 2, y + 3, theme.dim, state == null || state.hasTextShadow());
		// Thin accent rule separating label from value
		g.fill(x + 3, y + nameH, x + w - 3, y + nameH + 1, dim(accent, .35f));
		// "Recessed well" for the value
		insetWell(g, x + 2, y + nameH + 2, w - 4, h - nameH - 4, 0x88000000);
		// The value is centred in the well: it sits at y + nameH + 2 plus half the well height
		// left after the text line.
		drawCentered(g, font, truncate(font, value, w - 10), x + w / 2, y + nameH + 2 + (h - nameH - 4 - font.lineHeight) / 2, accent, state == null || state.hasTextShadow());
	}

	private static void renderValueWidget(GuiGraphics g, Font font, String label, String value,
		int x, int y, int w, int h, DisplayTheme theme, int accent, boolean shadow) {
		// The label offset is h/5 clamped to 4..8.
		int labelY = y + Math.max(4, Math.min(8, h / 5));
		if (h >= 28) {
			// Tinted label band fill
			g.fill(x + 1, y + 1, x + w - 1, y + labelY + font.lineHeight + 2, com.alsator.client.hud.HudAnim.withAlpha(theme != null ? theme.bg : 0xFF000000, 90));
			drawCentered(g, font, truncate(font, label, w - 8), x + w / 2, labelY, theme.dim, shadow);
			// Accent rule under label
			int rule = com.alsator.client.hud.HudAnim.blendArgb(dim(theme.border, .5f), accent, 0.25f);
			g.fill(x + 4, labelY + font.lineHeight + 1, x + w - 4, labelY + font.lineHeight + 2, rule);
		}
		// For accents near DANGER_RED, the value blends from 65% brightness toward full colour on
		// a 750 ms HudAnim.pulse. It keeps at least 60% of the full colour.
		int valueColor = isDangerAccent(accent) ? com.alsator.client.hud.HudAnim.blendArgb(dim(accent, .65f), accent,
			.6f + .4f * com.alsator.client.hud.HudAnim.pulse(System.currentTimeMillis(), 750L)) : accent;
		// The value aims for the vertical middle but stays below the label. The following min
		// keeps it a line plus 4 pixels above the bottom, and that limit wins in very short
		// widgets.
		int valueY = Math.max(labelY + font.lineHeight + 4, y + ((h + font.lineHeight) / 2) - 2);
		valueY = Math.min(y + h - font.lineHeight - 4, valueY);
		drawCentered(g, font, truncate(font, value, w - 8), x + w / 2, valueY, valueColor, shadow);
		// Short diamond separator under value
		if (h >= 32) {
			int ruleY = valueY + font.lineHeight + 1;
			int ruleStart = x + w / 4;
			int ruleEnd = x + (w * 3) / 4;
			g.fill(ruleStart, ruleY, ruleEnd, ruleY + 1, dim(accent, 0.55f));
			// Diamond caps at each end
			g.fill(ruleStart - 1, ruleY - 1, ruleStart + 1, ruleY + 2, dim(accent, 0.4f));
			g.fill(ruleEnd - 1, ruleY - 1, ruleEnd + 1, ruleY + 2, dim(accent, 0.4f));
		}
	}

	/**
	 * Free-placed widget panel: translucent body with a 1px theme-tinted rim,
	 * soft inner highlights, a bottom-right shadow and a 2px accent stripe so
	 * the panel reads as "raised" rather than "outlined".
	 */
	private static void widgetPanel(GuiGraphics g, int x, int y, int w, int h, DisplayTheme theme, int accent) {
		// A null theme falls back to the fixed panel, border and shadow constants.
		int bg = theme != null ? com.alsator.client.hud.HudAnim.withAlpha(theme.bg, 220) : PANEL_BG;
		int borderTop = theme != null ? dim(theme.border, .95f) : BORDER;
		int borderShadow = theme != null ? dim(theme.border, .55f) : 0x60000000;
		// Body
		g.fill(x + 1, y + 1, x + w - 1, y + h - 1, bg);
		// Soft 1px rim on all four sides
		g.fill(x, y + 1, x + 1, y + h - 1, borderTop);
		g.fill(x + w - 1, y + 1, x + w, y + h - 1, borderTop);
		g.fill(x + 1, y, x + w - 1, y + 1, borderTop);
		g.fill(x + 1, y + h - 1, x + w - 1, y + h, borderTop);
		// Soft inner top highlight + tactile left light stripe — gives the panel
		// enough depth to read as a discrete card in cluttered scenes.
		g.fill(x + 1, y + 1, x + w - 1, y + 2, 0x18FFFFFF);
		g.fill(x + 1, y + 1, x + 2, y + h - 1, 0x10FFFFFF);
		// Bottom-right shadow for elevation cue
		g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, 0x30000000);
		g.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, 0x24000000);
		// 2px accent stripe along the top edge so each widget has a colour
		// identity at a glance, even when shrunk to a tiny footprint.
		if (w > 8 && h > 5) {
			// The stripe and corner pips need more than 8×5 pixels. Danger accents pulse the
			// stripe on a 900 ms period, between 70% and full brightness.
			boolean danger = isDangerAccent(accent);
			int rim = dim(accent, .85f);
			if (danger) {
				float pulse = com.alsator.client.hud.HudAnim.pulse(System.currentTimeMillis(), 900L);
				rim = com.alsator.client.hud.HudAnim.blendArgb(dim(accent, .7f), accent, .5f + .5f * pulse);
			}
			g.fill(x + 1, y + 1, x + w - 1, y + 3, rim);
			// Corner pips — small bolt accents at top corners
			g.fill(x + 1, y + 1, x + 2, y + 4, dim(accent, .6f));
			g.fill(x + w - 2, y + 1, x + w - 1, y + 4, dim(accent, .6f));
		}
		// Theme-tinted shadow line along the bottom edge
		g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, borderShadow);
	}

	/** True for the DANGER_RED constant and any colour close enough. */
	private static boolean isDangerAccent(int accent) {
		// Each RGB channel must lie within 23 of DANGER_RED (0xFF, 0x4D, 0x4D); alpha is ignored.
		// ALERT_AMBER fails on green, since 0xB8 is far from 0x4D.
		final int dr = 0xFF, dg = 0x4D, db = 0x4D;
		int r = (accent >> 16) & 0xFF, green = (accent >> 8) & 0xFF, b = accent & 0xFF;
		return Math.abs(r - dr) < 24 && Math.abs(green - dg) < 24 && Math.abs(b - db) < 24;
	}

	/**
	 * Short upper-case status. For OK readouts, overstress wins first, then load: 90% gives NEAR
	 * LIMIT, 70% gives LOADED and 30% gives STABLE.
	 */
	private static String statusLabel(StressometerHudReadout readout) {
		return switch (readout.status()) {
			case SAMPLE -> "SAMPLE";
			case NO_SOURCE -> "NO SOURCE";
			case NO_DATA -> "NO DATA";
			case SOURCE_MISSING -> "MISSING";
			case OK -> readout.overstressed() ? "OVERSTRESSED" : readout.stressPercent() >= 85f ? "NEAR LIMIT" : readout.stressPercent() >= 60f ? "LOADED" : "STABLE";
		};
	}

	/**
	 * Sentence-form status. For OK it returns the source label unchanged.
	 */
	private static String statusText(StressometerHudReadout readout) {
		return switch (readout.status()) {
			case SAMPLE -> "Sample data";
			case NO_SOURCE -> "No linked stressometer";
			case NO_DATA -> "Waiting for stress data";
			case SOURCE_MISSING -> "Stress source missing";
			case OK -> readout.sourceLabel();
		};
	}

	/**
	 * Amber for any status other than OK or SAMPLE. Otherwise it is red from 100% or when
	 * overstressed, amber from 85%, and green below that, so a LOADED readout at 70% is still
	 * green.
	 */
	private static int statusColor(StressometerHudReadout readout) {
		if (readout.status() != StressometerHudReadout.Status.OK && readout.status() != StressometerHudReadout.Status.SAMPLE) return ALERT_AMBER;
		return readout.overstressed() || readout.stressPercent() >= 100f ? DANGER_RED : readout.stressPercent() >= 85f ? ALERT_AMBER : SAFE_GREEN;
	}

	/** Draws text with an optional manual 1px drop shadow behind it. */
	private static void drawText(GuiGraphics g, Font font, String text, int x, int y, int color, boolean shadow) {
		// The shadow is drawn first, one pixel down and right, in Integer.MIN_VALUE (0x80000000,
		// half-alpha black), so the coloured text lands on top of it.
		if (shadow) g.drawString(font, text, x + 1, y + 1, Integer.MIN_VALUE);
		g.drawString(font, text, x, y, color);
	}

	/** Centered text that honours the current per-part text scale. */
	private static void drawCentered(GuiGraphics g, Font font, String text, int centerX, int y, int color, boolean shadow) {
		// A scale within 0.01 of 1 uses the plain path with integer centring. Otherwise the pose
		// moves to the anchor and is scaled, and the text is offset by half its unscaled width. At
		// scale 2, a 40-pixel string spans centerX-40..centerX+40 and grows downward from y.
		float scale = CURRENT_RENDER_SCALE;
		if (Math.abs(scale - 1f) < 0.01f) {
			drawText(g, font, text, centerX - font.width(text) / 2, y, color, shadow);
			return;
		}
		g.pose().pushPose();
		g.pose().translate(centerX, y, 0f);
		g.pose().scale(scale, scale, 1f);
		drawText(g, font, text, -font.width(text) / 2, 0, color, shadow);
		g.pose().popPose();
	}

	/**
	 * A null state shows both halves. For example, used 512 and capacity 2048 give "512 / 2048
	 * SU", and used alone gives "512 SU used".
	 */
	private static String buildStressLine(StressometerHudState state, StressometerHudReadout readout) {
		boolean showUsed = state == null || state.isStressUsedVisible();
		boolean showCapacity = state == null || state.isStressCapacityVisible();
		if (showUsed && showCapacity) return formatCompact(readout.stressUsed()) + " / " + formatCompact(readout.stressCapacity()) + " SU";
		if (showUsed) return formatCompact(readout.stressUsed()) + " SU used";
		if (showCapacity) return formatCompact(readout.stressCapacity()) + " SU capacity";
		return "";
	}

	/**
	 * Text that fits is returned unchanged. Otherwise characters are removed from the end until
	 * the text plus ".." fits, stopping at one character, so a width smaller than one character
	 * plus ".." still overflows. Each step measures the whole string.
	 */
	private static String truncate(Font font, String text, int maxWidth) {
		if (font.width(text) <= maxWidth) return text;
		String ellipsis = "..";
		String result = text;
		while (result.length() > 1 && font.width(result + ellipsis) > maxWidth) result = result.substring(0, result.length() - 1);
		return result + ellipsis;
	}

	/**
	 * Thresholds use the absolute value and the sign is kept. Examples: 1,500,000 gives "1.5M",
	 * 12,345 gives "12.3k", 9,999 gives "9999", 42.37 gives "42.4" and 5.5 gives "5.50".
	 */
	private static String formatCompact(float value) {
		float abs = Math.abs(value);
		if (abs >= 1_000_000f) return String.format(Locale.ROOT, "%.1fM", value / 1_000_000f);
		if (abs >= 10_000f) return String.format(Locale.ROOT, "%.1fk", value / 1_000f);
		if (abs >= 100f) return String.format(Locale.ROOT, "%.0f", value);
		if (abs >= 10f) return String.format(Locale.ROOT, "%.1f", value);
		return String.format(Locale.ROOT, "%.2f", value);
	}

	/**
	 * NaN and infinities map to 0, so a broken ratio draws as empty rather than full.
	 */
	private static float clamp01(float value) { if (Float.isNaN(value) || Float.isInfinite(value)) return 0f; return Math.max(0f, Math.min(1f, value)); }

	/**
	 * Four 1-pixel edges inside the rectangle. The corners are painted twice.
	 */
	private static void border(GuiGraphics g, int x, int y, int w, int h, int color) {
		g.fill(x, y, x + w, y + 1, color);
		g.fill(x, y + h - 1, x + w, y + h, color);
		g.fill(x, y, x + 1, y + h, color);
		g.fill(x + w - 1, y, x + w, y + h, color);
	}

	/**
	 * Carved "well" — a slightly recessed area that reads as a depression in
	 * the panel, used for stat wells and information inlays.
	 */
	private static void insetWell(GuiGraphics g, int x, int y, int w, int h, int bg) {
		// Skips non-positive sizes, which callers can produce for small cards through expressions
		// such as h - nameH - 4.
		if (w <= 0 || h <= 0) return;
		g.fill(x, y, x + w, y + h, bg);
		// Top-left shadow lines → cell reads as carved into the panel
		g.fill(x, y, x + w, y + 1, 0x55000000);
		g.fill(x, y, x + 1, y + h, 0x33000000);
		// Bottom-right highlight lines → opposite edge reads as raised
		g.fill(x, y + h - 1, x + w, y + h, 0x18FFFFFF);
		g.fill(x + w - 1, y, x + w, y + h, 0x14FFFFFF);
	}

	/** Four small rivets at panel corners for an industrial look. */
	private static void cornerRivets(GuiGraphics g, int x, int y, int w, int h, int color) {
		int r = 2;
		int inset = 2;
		g.fill(x + inset, y + inset, x + inset + r, y + inset + r, color);
		g.fill(x + w - inset - r, y + inset, x + w - inset, y + inset + r, color);
		g.fill(x + inset, y + h - inset - r, x + inset + r, y + h - inset, color);
		g.fill(x + w - inset - r, y + h - inset - r, x + w - inset, y + h - inset, color);
	}

	/**
	 * Scales each RGB channel by factor and keeps alpha, treating an alpha of 0 as opaque 255.
	 * Factors above 1 brighten, capped at 255. For example, 0xFF804020 at 0.5 becomes 0xFF402010,
	 * and a red channel of 200 at 1.25 becomes 250.
	 */
	private static int dim(int color, float factor) {
		int alpha = (color >>> 24) == 0 ? 255 : (color >>> 24);
		int r = Math.max(0, Math.min(255, Math.round(((color >> 16) & 255) * factor)));
		int g = Math.max(0, Math.min(255, Math.round(((color >> 8) & 255) * factor)));
		int b = Math.max(0, Math.min(255, Math.round((color & 255) * factor)));
		return (alpha << 24) | (r << 16) | (g << 8) | b;
	}

	// ------------------------------------------------------------------
	// Reactor-style radial load gauge (used when widget.renderVariant ==
	// "reactor" on LOAD_GAUGE).
	// ------------------------------------------------------------------
	private static void renderReactorLoadGauge(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget, StressometerHudReadout readout,
		int x, int y, int w, int h, long tick, boolean shadow) {
		// pct is the clamped fraction. The centre text below uses the raw percentage, so 130% load
		// prints "130%" over a full dial.
		float pct = clamp01(readout.stressPercent() / 100f);
		boolean overstressed = readout.overstressed();
		// The accent thresholds are strict comparisons, so exactly 85% is amber and exactly 60% is
		// green.
		int accent = overstressed ? DANGER_RED : pct > .85f ? DANGER_RED : pct > .60f ? ALERT_AMBER : SAFE_GREEN;

		// Footer band for the RPM readout at the bottom of the widget.
		int footerH = h >= 56 ? font.lineHeight + 6 : 0;
		int dialW = w - 8;
		int dialH = Math.max(20, h - footerH - 6);
		int cx = x + w / 2;
		int cy = y + 4 + dialH / 2;
		// The radius is half the smaller dial side minus 2, and at least 8.
		int ringRadius = Math.max(8, Math.min(dialW, dialH) / 2 - 2);

		// Outer dark slot ring.
		ring(g, cx, cy, ringRadius, ringRadius - 1, dim(theme.border, .70f));
		ring(g, cx, cy, ringRadius - 1, ringRadius - 2, com.alsator.client.hud.HudAnim.withAlpha(theme.bg, 200));

		// 24 segmented load ticks arranged around the dial — earlier segments
		// glow green, last few flip to amber/red so a quick glance reads danger.
		final int segments = 24;
		// Angles are in screen space with y pointing down. 135° therefore points down-left, and
		// the 270° sweep runs clockwise over the top to down-right.
		double startAngle = Math.toRadians(135); // start at bottom-left
		double sweep = Math.toRadians(270);      // total sweep
		// The lit segment count rounds the fraction, so 50% lights 12 of the 24 segments.
		int activeSegments = Math.round(pct * segments);
		for (int seg = 0; seg < segments; seg++) {
			double a0 = startAngle + sweep * (seg / (double) segments);
			// Each segment covers 85% of its 11.25° slot, which leaves a small gap between
			// neighbours.
			double a1 = startAngle + sweep * ((seg + 0.85) / segments);
			boolean lit = seg < activeSegments;
			// Colour depends on segment position, not on current load. With t = seg/23, segments
			// 0–13 are green, 14–19 amber and 20–23 red, so the first red segment lights from
			// about 85% load.
			float t = seg / (float)(segments - 1);
			int segColor = !lit ? dim(theme.border, .45f)
				: t > .85f ? DANGER_RED
				: t > .60f ? ALERT_AMBER
				: SAFE_GREEN;
			int rOuter = ringRadius - 3;
			int rInner = ringRadius - 8;
			arcSegment(g, cx, cy, rInner, rOuter, a0, a1, segColor);
		}

		// Inner spinning rotor — 16 ticks rotating slowly to feel alive.
		if (ringRadius > 14) {
			// The rotor needs a ring radius above 14 so its dots clear the segment band. It turns
			// once every 80 ticks, and every fourth of its 16 dots is brighter.
			int innerR = ringRadius - 11;
			double rot = ((tick % 80) / 80.0) * Math.PI * 2;
			for (int i = 0; i < 16; i++) {
				double a = rot + i * (Math.PI * 2 / 16);
				int tx = cx + (int) Math.round(Math.cos(a) * innerR);
				int ty = cy + (int) Math.round(Math.sin(a) * innerR);
				boolean major = (i % 4) == 0;
				int tc = major ? dim(theme.text, .85f) : dim(theme.dim, .70f);
				g.fill(tx, ty, tx + 1, ty + 1, tc);
			}
		}

		// Red halo that pulses when overstressed or above 90% load.
		if (overstressed || pct > .90f) {
			// Halo alpha swings between 40 and 130 with the pulse. Overstress pulses faster (380
			// ms) than plain high load (700 ms).
			float pulse = com.alsator.client.hud.HudAnim.pulse(System.currentTimeMillis(), overstressed ? 380L : 700L);
			int halo = Math.round(40 + 90 * pulse);
			// The halo keeps the danger RGB and replaces only the alpha.
			int haloColor = (Math.min(255, halo) << 24) | 0x00FF4D4D;
			ring(g, cx, cy, ringRadius + 1, ringRadius, haloColor);
			ring(g, cx, cy, ringRadius + 2, ringRadius + 1, dim(haloColor, .55f));
		}

		// Big percentage in the middle of the dial.
		String pctText = String.format(Locale.ROOT, "%.0f%%", readout.stressPercent());
		int textY = cy - font.lineHeight / 2;
		drawCentered(g, font, pctText, cx, textY, accent, shadow);

		// Footer: RPM.
		if (footerH > 0) {
			int footerY = y + h - footerH + 1;
			g.fill(x + 6, footerY, x + w - 6, footerY + 1, dim(accent, .55f));
			String rpmStr = formatCompact(readout.rpm()) + " RPM";
			drawCentered(g, font, rpmStr, cx, footerY + 3, theme.text, shadow);
		}
	}

	/** Fills a thick ring centred at (cx, cy) with the given outer/inner radius. */
	private static void ring(GuiGraphics g, int cx, int cy, int rOuter, int rInner, int color) {
		// Paints every pixel whose squared distance lies between the two radii, inclusive, with
		// one fill call per pixel. ring(r, r-1) gives a band about one pixel wide.
		int rOut2 = rOuter * rOuter;
		int rIn2 = rInner * rInner;
		for (int dy = -rOuter; dy <= rOuter; dy++) {
			for (int dx = -rOuter; dx <= rOuter; dx++) {
				int d2 = dx * dx + dy * dy;
				if (d2 > rOut2 || d2 < rIn2) continue;
				g.fill(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
			}
		}
	}

	/**
	 * Fills the annular wedge between angles a0 (start) and a1 (end).
	 * Angles in radians.
	 */
	private static void arcSegment(GuiGraphics g, int cx, int cy, int rInner, int rOuter,
		double a0, double a1, int color) {
		// Fills the wedge pixel by pixel, using squared radii and two precomputed direction
		// vectors.
		int rOut2 = rOuter * rOuter;
		int rIn2 = rInner * rInner;
		// Pre-compute boundary direction vectors so we can do a half-plane test
		// per pixel instead of computing atan2 per pixel.
		double cosA0 = Math.cos(a0), sinA0 = Math.sin(a0);
		double cosA1 = Math.cos(a1), sinA1 = Math.sin(a1);
		for (int dy = -rOuter; dy <= rOuter; dy++) {
			for (int dx = -rOuter; dx <= rOuter; dx++) {
				int d2 = dx * dx + dy * dy;
				if (d2 > rOut2 || d2 < rIn2) continue;
				// Only paint pixels that fall between the two boundaries.
				// Cross products tell us which side of each direction we're on.
				double crossA = dx * sinA0 - dy * cosA0;
				double crossB = dx * sinA1 - dy * cosA1;
				// A pixel is kept when it lies on one side of the start direction and the other
				// side of the end direction. This picks the wedge between them when it spans under
				// 180°, as each 9.6° gauge segment does.
				if (crossA <= 0 && crossB >= 0) {
					g.fill(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
				}
			}
		}
	}

	/**
	 * Tries a dedicated instrument for the widget's render variant. A null, empty or "classic"
	 * variant, or a widget with no source, returns false at once. The lamp also requires the
	 * Stockpile Switch source type. Renderers that can return false on missing channels fall
	 * through to the later checks, and the final false sends the caller to the structured layout.
	 */
	private static boolean renderVariantSourcePart(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget,
		com.alsator.blockentity.SourceConfig source,
		java.util.List<StatsDisplayPanelBE.DataChannel> channels,
		int accent, int x, int y, int w, int h, long tick) {
		String variant = widget.getRenderVariant();
		if (variant == null || variant.isEmpty() || "classic".equals(variant)) return false;
		if (source == null) return false;
		String type = source.getSourceType();
		if ("lamp".equals(variant) && "Stockpile Switch".equals(type)
			&& (widget.getPart() == StressometerHudState.Part.STOCKPILE_GAUGE
				|| widget.getPart() == StressometerHudState.Part.STOCKPILE_OUTPUT)) {
			renderStockpileLamp(g, font, theme, widget, channels, accent, x, y, w, h, tick);
			return true;
		}
		if ("droplet".equals(variant) && (widget.getPart() == StressometerHudState.Part.FLUID_LEVEL
			|| widget.getPart() == StressometerHudState.Part.BOILER_WATER
			|| widget.getPart() == StressometerHudState.Part.ENGINE_FUEL)) {
			renderDroplet(g, font, theme, widget, channels, accent, x, y, w, h, tick);
			return true;
		}
		if ("flame".equals(variant) && widget.getPart() == StressometerHudState.Part.BOILER_HEAT) {
			renderFlame(g, font, theme, widget, channels, accent, x, y, w, h, tick);
			return true;
		}
		if ("streak".equals(variant) && (widget.getPart() == StressometerHudState.Part.VELOCITY_AXIS
			|| widget.getPart() == StressometerHudState.Part.AERO_DRIVE)) {
			renderSpeedStreak(g, font, theme, widget, channels, accent, x, y, w, h, tick);
			return true;
		}
		if ("marquee".equals(variant) && widget.getPart() == StressometerHudState.Part.INBOUND_TRAINS) {
			renderInboundMarquee(g, font, theme, widget, channels, accent, x, y, w, h, tick);
			return true;
		}
		if ("attitude_ladder".equals(variant) && widget.getPart() == StressometerHudState.Part.AERO_HORIZON) {
			if (renderAttitudeLadder(g, font, theme, widget, channels, accent, x, y, w, h, tick)) return true;
		}
		if ("pulse".equals(variant) && widget.getPart() == StressometerHudState.Part.PRODUCTION_RATE) {
			if (renderFactoryPulse(g, font, theme, widget, channels, accent, x, y, w, h, tick)) return true;
		}
		if ("bottleneck".equals(variant) && widget.getPart() == StressometerHudState.Part.FACTORY_SHORTFALL) {
			if (renderFactoryBottleneck(g, font, theme, widget, channels, accent, x, y, w, h, tick)) return true;
		}
		if ("compass".equals(variant) && widget.getPart() == StressometerHudState.Part.AERO_ORIENTATION) {
			if (renderShipCompass(g, font, theme, widget, channels, accent, x, y, w, h, tick)) return true;
		}
		if ("proximity".equals(variant) && widget.getPart() == StressometerHudState.Part.DOCKING_PAIR) {
			if (renderShipDocking(g, font, theme, widget, channels, accent, x, y, w, h, tick)) return true;
		}
		if ("signalbox".equals(variant) && widget.getPart() == StressometerHudState.Part.TRAIN_STATION_STATUS) {
			if (renderPlatformOccupancy(g, font, theme, widget, channels, accent, x, y, w, h, tick)) return true;
		}
		return false;
	}

	private static void renderStockpileLamp(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget,
		java.util.List<StatsDisplayPanelBE.DataChannel> channels,
		int accent, int x, int y, int w, int h, long tick) {
		// fill comes from fill_pct as a percentage, while the thresholds are raw amounts divided
		// by stock_capacity, which is at least 1. For example, capacity 1000, lower 200 and upper
		// 800 give 0.2 and 0.8. Alarm is below max(0.05, 0.1) = 0.1 or above 0.97, and warn covers
		// 0.1–0.2 and 0.8–0.97.
		float fill = clamp01(StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "fill_pct"), 0f) / 100f);
		float capacity = Math.max(1f, StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "stock_capacity"), 1f));
		float lower = clamp01(StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "lower_thresh"), 0f) / capacity);
		// The fallback argument for the upper threshold is the capacity itself, which divides to
		// 1.0.
		float upper = clamp01(StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "upper_thresh"), capacity) / capacity);
		boolean powered = StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "powered"), 0f) > .5f;

		// Pick liquid colour by zone. Underflow / overflow flicker red.
		final int healthy = SAFE_GREEN;
		final int warn = ALERT_AMBER;
		final int alarm = DANGER_RED;
		int liquidColor = fill < Math.max(0.05f, lower * 0.5f)
			|| fill > 0.97f
				? alarm
				: fill < lower
					? warn
					: fill > upper ? warn : healthy;

		// A tiny flicker draws when in alarm.
		float flicker = 0f;
		if (fill < Math.max(0.05f, lower * 0.5f) || fill > 0.97f) {
			// A linear congruential step on the tick gives a repeatable 6-bit value, scaled to
			// 0..1. It changes every tick while the lamp is in alarm.
			long seed = (tick * 1103515245L) + 12345L;
			flicker = ((seed >>> 16) & 63) / 63f;
		}
		// bloom multiplies a 1100 ms pulse (0.6..1.0) by the flicker, dimming the liquid by up to
		// 40%.
		float bloom = (1f - flicker * 0.4f) * (0.6f + 0.4f * com.alsator.client.hud.HudAnim.pulse(System.currentTimeMillis(), 1100L));

		// Below 48 pixels of height the lamp becomes a horizontal bar. The title needs at least 36
		// pixels.
		boolean compact = h < 48;
		boolean shadow = widget.hasTextShadow();

		// --- Title strip up top (only if there's room) ---
		int titlePad = 3;
		int titleY = y + titlePad;
		String title = widget.getMetricLabel().isEmpty() ? "Stockpile" : widget.getMetricLabel();
		if (h >= 36) {
			drawCentered(g, font, truncate(font, title, w - 8), x + w / 2, titleY, theme.dim, shadow);
		}

		if (compact) {
			// --- Horizontal fill bar ---
			int barTop = h >= 28 ? titleY + font.lineHeight + 2 : y + 4;
			// The bar reaches down to 4 pixels above the bottom edge and is at least 8 high.
			int barH = Math.max(8, (y + h) - barTop - 4);
			int barX = x + 6;
			int barW = w - 12;
			// Outer border (brass frame)
			g.fill(barX - 2, barTop - 1, barX + barW + 2, barTop, dim(theme.border, .85f));
			g.fill(barX - 2, barTop + barH, barX + barW + 2, barTop + barH + 1, dim(theme.border, .85f));
			g.fill(barX - 2, barTop, barX, barTop + barH, dim(theme.border, .85f));
			g.fill(barX + barW, barTop, barX + barW + 2, barTop + barH, dim(theme.border, .85f));
			// Inner bg
			g.fill(barX, barTop, barX + barW, barTop + barH, com.alsator.client.hud.HudAnim.withAlpha(theme.bg, 240));
			// Liquid fill from left to right.
			int liquidW = Math.max(0, Math.round(barW * fill));
			g.fill(barX, barTop, barX + liquidW, barTop + barH, dim(liquidColor, .85f));
			// Top highlight and bottom shade across the bar
			g.fill(barX, barTop, barX + barW, barTop + 1, 0x33FFFFFF);
			g.fill(barX, barTop + barH - 1, barX + barW, barTop + barH, 0x22000000);
			// Threshold guide marks
			int lowerX = barX + Math.round(barW * lower);
			int upperX = barX + Math.round(barW * upper);
			// White guide marks at the lower and upper thresholds stick out 2 pixels above and
			// below the bar.
			g.fill(lowerX, barTop - 2, lowerX + 1, barTop + barH + 2, 0xCCFFFFFF);
			g.fill(upperX, barTop - 2, upperX + 1, barTop + barH + 2, 0xCCFFFFFF);
			// Power LED — small square at top-right
			int dotR = 2;
			int dotX = x + w - 2 - dotR - 1;
			// The LED sits just above the bar, or 2 pixels below the top edge when the bar starts
			// too high for it.
			int dotY = (barTop - dotR * 2) < y + 1 ? y + 2 : (barTop - dotR * 2);
			int dotColor = powered ? dim(SAFE_GREEN, .9f) : dim(theme.dim, .6f);
			g.fill(dotX - dotR, dotY - dotR, dotX + dotR + 1, dotY + dotR + 1, dotColor);
			return;
		}

		// --- Full render: gauge bulb with ring + percentage ---
		int bodyTop = titleY + font.lineHeight + 4;
		int bodyH = (y + h) - bodyTop - 6;
		// The bulb radius is half the smaller of the body height and w/2-8, and at least 10. For
		// example, body 40 and width 100 give min(40, 42)/2 = 20.
		int bulbR = Math.max(10, Math.min(bodyH, w / 2 - 8) / 2);
		int bulbCx = x + w / 2;
		int bulbCy = bodyTop + bulbR + 2;
		// Stem
		int armW = bulbR + 6;
		int armH = 4;
		g.fill(bulbCx - armW, bodyTop, bulbCx + armW, bodyTop + armH, dim(theme.border, .95f));
		g.fill(bulbCx - armW, bodyTop, bulbCx - armW + 3, bodyTop + bulbR + 4, dim(theme.border, .85f));
		g.fill(bulbCx + armW - 3, bodyTop, bulbCx + armW, bodyTop + bulbR + 4, dim(theme.border, .85f));
		// Brass connector dots on the stem ends
		g.fill(bulbCx - armW + 1, bodyTop + 1, bulbCx - armW + 3, bodyTop + 3, 0xFFB89868);
		g.fill(bulbCx + armW - 3, bodyTop + 1, bulbCx + armW - 1, bodyTop + 3, 0xFFB89868);
		// Bulb body
		disk(g, bulbCx, bulbCy, bulbR, com.alsator.client.hud.HudAnim.withAlpha(theme.bg, 235));
		// Liquid inside (clip to lower portion using horizontal bands)
		int fillRows = Math.max(0, Math.round((bulbR * 2) * fill));
		int liquidLight = com.alsator.client.hud.HudAnim.blendArgb(dim(liquidColor, .55f), liquidColor, 0.4f + 0.6f * bloom);
		// Liquid brightness follows bloom, from 55% of the zone colour toward full colour.
		diskBandClipped(g, bulbCx, bulbCy, bulbR, bulbCy + bulbR - fillRows, bulbCy + bulbR, liquidLight);
		// Rim
		ring(g, bulbCx, bulbCy, bulbR, bulbR - 1, dim(theme.border, .9f));
		// Subtle glass highlight
		for (int i = 0; i < bulbR / 2; i++) {
			// The glass highlight is a short diagonal of dots in the upper left of the bulb.
			int gx = bulbCx - bulbR / 2 + i;
			int gy = bulbCy - bulbR / 2 - i / 3;
			g.fill(gx, gy, gx + 1, gy + 1, 0x55FFFFFF);
		}
		// Threshold tick marks on bulb rim (left=lower, right=upper)
		int lowerY = (bulbCy + bulbR) - Math.round((bulbR * 2) * lower);
		int upperY = (bulbCy + bulbR) - Math.round((bulbR * 2) * upper);
		g.fill(bulbCx - bulbR - 2, lowerY, bulbCx - bulbR + 2, lowerY + 1, 0xCCFFFFFF);
		g.fill(bulbCx + bulbR - 2, upperY, bulbCx + bulbR + 2, upperY + 1, 0xCCFFFFFF);
		// Rule + big percentage text at the bottom
		int plateY = y + h - font.lineHeight - 6;
		g.fill(x + 8, plateY - 2, x + w - 8, plateY - 1, dim(theme.border, .5f));
		// The percentage comes from the clamped fill, so it stays within 0–100%.
		String pctText = String.format(Locale.ROOT, "%.0f%%", fill * 100f);
		drawCentered(g, font, pctText, bulbCx, plateY, accent, shadow);
		// LED indicator at the right end of the plate
		int ledR = 2;
		int ledX = x + w - 8 - 2;
		int ledY = plateY + font.lineHeight / 2;
		int ledColor = powered ? com.alsator.client.hud.HudAnim.blendArgb(dim(SAFE_GREEN, .5f), SAFE_GREEN, bloom) : dim(theme.dim, .55f);
		g.fill(ledX - ledR, ledY - ledR, ledX + ledR + 1, ledY + ledR + 1, ledColor);
	}

	/** Filled disk, drawn pixel by pixel. */
	private static void disk(GuiGraphics g, int cx, int cy, int r, int color) {
		// One fill call per pixel, so the cost grows with r².
		int r2 = r * r;
		for (int dy = -r; dy <= r; dy++)
			for (int dx = -r; dx <= r; dx++) {
				if (dx * dx + dy * dy <= r2) g.fill(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
			}
	}

	/** Fills only the disk pixels whose y lies within [yMin, yMax]. */
	private static void diskBandClipped(GuiGraphics g, int cx, int cy, int r, int yMin, int yMax, int color) {
		// Rows outside yMin..yMax, inclusive, are skipped whole.
		int r2 = r * r;
		for (int dy = -r; dy <= r; dy++) {
			int ay = cy + dy;
			if (ay < yMin || ay > yMax) continue;
			for (int dx = -r; dx <= r; dx++) {
				if (dx * dx + dy * dy <= r2) g.fill(cx + dx, ay, cx + dx + 1, ay + 1, color);
			}
		}
	}

	private static void renderDroplet(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget,
		java.util.List<StatsDisplayPanelBE.DataChannel> channels,
		int accent, int x, int y, int w, int h, long tick) {
		// Drop fills based on FLUID_LEVEL / BOILER_WATER / ENGINE_FUEL channels
		String unit = "%";
		// ENGINE_FUEL shows a full drop when fuel_infinite is set and a half drop otherwise. The
		// other parts read percentages clamped to 0..1.
		float pct = switch (widget.getPart()) {
			case FLUID_LEVEL -> com.alsator.client.hud.HudAnim.clamp01(StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "tank_fill"), 0f) / 100f);
			case BOILER_WATER -> com.alsator.client.hud.HudAnim.clamp01(StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "water_supply"), 0f) / 100f);
			case ENGINE_FUEL -> StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "fuel_infinite"), 0f) > .5f ? 1f : .5f;
			default -> 0f;
		};
		long ms = System.currentTimeMillis();
		// Draw a round drop body, then paint a liquid level inside from bottom up.
		int dropW = Math.min(w - 6, h - 4);
		int dropX = x + 3;
		int dropY = y + 2;
		int cx = dropX + dropW / 2;
		int cyBase = dropY + dropW / 2;
		int r = Math.max(4, dropW / 2 - 2);
		// Body
		ring(g, cx, cyBase, r + 1, r, theme.border);
		disk(g, cx, cyBase, r, com.alsator.client.hud.HudAnim.withAlpha(theme.bg, 200));
		// Liquid level — wobbles gently
		int liquidColor = com.alsator.client.hud.HudAnim.blendArgb(theme.accent, accent, 0.4f);
		// wave moves the level by up to ±0.65 pixels over a 1700 ms triangle. The per-column sine
		// adds ±1.2 pixels, which makes the surface ripple.
		float wave = com.alsator.client.hud.HudAnim.triangle(ms, 1700L) - 0.5f;
		// The level is measured from the bottom of the circle, so pct 0.25 with r 10 sits 5 pixels
		// above it.
		int yLevel = cyBase + r - Math.round(pct * (2 * r));
		for (int dx = -r; dx <= r; dx++) {
			int sliceTop = yLevel + Math.round((float) Math.sin(dx + ms * 0.003f) * 1.2f + wave * 1.3f);
			for (int dy = -r; dy <= r; dy++) {
				if (dx * dx + dy * dy > r * r) continue;
				int py = cyBase + dy;
				if (py >= sliceTop) g.fill(cx + dx, py, cx + dx + 1, py + 1, liquidColor);
			}
		}
		// Highlight dot (suspended bubble)
		g.fill(cx - r / 3, cyBase - r / 2, cx - r / 3 + 2, cyBase - r / 2 + 2, com.alsator.client.hud.HudAnim.withAlpha(0xFFFFFFFF, 160));
		// Right-hand percentage
		int textX = dropX + dropW + 6;
		// The text is skipped when the drop leaves less than 4 pixels to its right.
		if (textX < x + w - 4) {
			String big = Math.round(pct * 100) + unit;
			g.drawString(font, big, textX, y + h / 2 - 4, theme.text, widget.hasTextShadow());
		}
	}

	private static void renderFlame(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget,
		java.util.List<StatsDisplayPanelBE.DataChannel> channels,
		int accent, int x, int y, int w, int h, long tick) {
		// The gauge is a percentage. The heat level is divided by 4, so level 4 or more gives the
		// fully red-tinted flame.
		float gauge = com.alsator.client.hud.HudAnim.clamp01(StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "boiler_gauge"), 0f) / 100f);
		float heatRaw = StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "heat_level"), 0f);
		float heat = com.alsator.client.hud.HudAnim.clamp01(heatRaw / 4f);
		long ms = System.currentTimeMillis();
		// Flame is drawn as a row of vertical pixel columns, tallest in the
		// middle. Flicker via sin offsets.
		int flameW = Math.min(w - 4, h - 4);
		int fx = x + 4;
		int fy = y + 2;
		int baseY = fy + flameW;
		// Peak height grows with the gauge, from 25% to 95% of the flame width, and is at least 8.
		// For example, width 40 at gauge 0.5 gives 24.
		int peakBase = Math.max(8, Math.round(flameW * (0.25f + 0.7f * gauge)));
		int outer = com.alsator.client.hud.HudAnim.blendArgb(ALERT_AMBER, DANGER_RED, heat);
		int inner = com.alsator.client.hud.HudAnim.blendArgb(0xFFFFEFA8, outer, 0.5f);
		for (int col = 0; col < flameW; col++) {
			// u runs from −1 to 1 across the width, so 1−u² makes the middle column tallest. A
			// ±18% sine wobble adds flicker.
			float u = (col - flameW / 2f) / (flameW / 2f);
			float wob = (float) Math.sin(ms * 0.012f + col * 0.4f) * 0.18f;
			int hPeak = Math.max(1, Math.round(peakBase * (1f - u * u) + wob * peakBase));
			for (int dy = 0; dy < hPeak; dy++) {
				int py = baseY - dy;
				float t = (float) dy / hPeak;
				int color = com.alsator.client.hud.HudAnim.blendArgb(outer, inner, com.alsator.client.hud.HudAnim.clamp01(t * 1.4f));
				// Each column blends from the outer toward the inner colour near the tip, and its
				// alpha fades from 220 to 140.
				g.fill(fx + col, py, fx + col + 1, py + 1, com.alsator.client.hud.HudAnim.withAlpha(color, 220 - (int)(t * 80)));
			}
		}
		// Smoke dot above the flame at high heat.
		if (heat > .85f) {
			// Smoke appears above heat 0.85, which is heat level above 3.4. It drifts sideways and
			// rises in a six-step loop.
			int sx = fx + flameW / 2 + (int)(Math.sin(ms * 0.005f) * 3);
			int sy = baseY - peakBase - 4 - (int)((ms / 80) % 6);
			disk(g, sx, sy, 2, com.alsator.client.hud.HudAnim.withAlpha(0xFF888888, 140));
		}
		// Right-aligned readout: gauge % + heat numeric
		int textX = fx + flameW + 6;
		if (textX < x + w - 4) {
			g.drawString(font, Math.round(gauge * 100) + "%", textX, y + 4, theme.text, widget.hasTextShadow());
			g.drawString(font, "Heat " + Math.round(heatRaw), textX, y + 14, theme.border, widget.hasTextShadow());
		}
	}

	private static void renderSpeedStreak(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget,
		java.util.List<StatsDisplayPanelBE.DataChannel> channels,
		int accent, int x, int y, int w, int h, long tick) {
		float vel = StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "adjusted_velocity"), 0f);
		float absV = Math.abs(vel);
		// Intensity reaches 1 at |velocity| 256.
		float intensity = com.alsator.client.hud.HudAnim.clamp01(absV / 256f);
		long ms = System.currentTimeMillis();
		// Thin streak lines that scroll horizontally — length and brightness
		// scale with |vel|. Direction (left→right vs right→left) follows the sign.
		int streakColor = com.alsator.client.hud.HudAnim.blendArgb(theme.accent, accent, 0.5f);
		// At least three streak rows, about one for every 4 pixels of height after the 16-pixel
		// margins.
		int rows = Math.max(3, (h - 16) / 4);
		int rowGap = Math.max(3, (h - 16) / Math.max(1, rows));
		int dir = vel >= 0 ? 1 : -1;
		for (int i = 0; i < rows; i++) {
			int rowY = y + 8 + i * rowGap;
			// Each row is offset by 17 phase units and scrolls at 0.06 units per millisecond,
			// wrapping every 100.
			float phase = ((ms * 0.06f) + i * 17f) % 100f;
			// Base length cycles 6, 9, 12 by row and is scaled by 0.4 + intensity. For example,
			// row 2 at intensity 0.5 gives 12 × 0.9, which rounds to 11.
			int len = Math.max(2, Math.round((6 + (i * 3) % 9) * (0.4f + intensity)));
			int xStart;
			if (dir > 0) {
				xStart = x + 4 + (int)((phase / 100f) * (w - 12 - len));
			} else {
				// A negative velocity mirrors the start position, so the streaks travel right to
				// left.
				xStart = x + w - 4 - len - (int)((phase / 100f) * (w - 12 - len));
			}
			g.fill(xStart, rowY, xStart + len, rowY + 1, com.alsator.client.hud.HudAnim.withAlpha(streakColor, 150 + (int)(intensity * 80)));
		}
		// Speed readout in the corner + direction chevron
		String label = String.format(Locale.ROOT, "%.1f", vel);
		g.drawString(font, label, x + 4, y + 2, theme.text, widget.hasTextShadow());
		int cx = x + w - 8;
		int cy = y + h / 2;
		int chev = com.alsator.client.hud.HudAnim.blendArgb(theme.text, accent, 0.4f);
		// Four pixel steps on each side build a small arrowhead near the right edge that points in
		// the direction of travel.
		for (int i = 0; i < 4; i++) {
			if (dir > 0) {
				g.fill(cx - i, cy - i, cx - i + 1, cy - i + 1, chev);
				g.fill(cx - i, cy + i, cx - i + 1, cy + i + 1, chev);
			} else {
				g.fill(cx + i - 4, cy - i, cx + i - 4 + 1, cy - i + 1, chev);
				g.fill(cx + i - 4, cy + i, cx + i - 4 + 1, cy + i + 1, chev);
			}
		}
	}

	private static void renderInboundMarquee(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget,
		java.util.List<StatsDisplayPanelBE.DataChannel> channels,
		int accent, int x, int y, int w, int h, long tick) {
		// The inbound_train value is rounded to a whole count.
		int inbound = Math.round(StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "inbound_train"), 0f));
		long ms = System.currentTimeMillis();
		// Inbound count is shown as an arrivals-style board: one row per slot
		// with a time-based countdown and digit flicker. With no trains a
		// "(no trains expected)" note is shown.
		// Header — dim strip + right-aligned count badge.
		int headerH = font.lineHeight;
		g.fill(x + 2, y + 2, x + w - 2, y + 2 + headerH, com.alsator.client.hud.HudAnim.withAlpha(0xFF000000, 110));
		g.drawString(font, "INBOUND", x + 5, y + 3, theme.accent, widget.hasTextShadow());
		String cntTxt = String.valueOf(inbound);
		int cw = font.width(cntTxt);
		g.drawString(font, cntTxt, x + w - 5 - cw, y + 3, theme.text, widget.hasTextShadow());
		// Rows beneath
		int rowsAvail = (h - headerH - 6) / (font.lineHeight + 1);
		// One row per inbound train, limited by space, and at least one whenever the count is
		// positive. No rows are drawn otherwise.
		int rows = inbound <= 0 ? 0 : Math.max(1, Math.min(rowsAvail, inbound));
		for (int i = 0; i < rows; i++) {
			int ry = y + 2 + headerH + 2 + i * (font.lineHeight + 1);
			int rh = font.lineHeight;
			// Row background
			g.fill(x + 4, ry, x + w - 4, ry + rh, com.alsator.client.hud.HudAnim.withAlpha(0xFF111111, 180));
			// Slot label
			String plat = "P" + (i + 1);
			g.fill(x + 5, ry + 1, x + 5 + 14, ry + rh - 1, com.alsator.client.hud.HudAnim.withAlpha(theme.accent, 200));
			g.drawString(font, plat, x + 7, ry + 1, 0xFF000000, false);
			// Flicker the time numbers for an old-school board feel.
			int etaSec = Math.max(0, 30 - (int)((ms / 1000 + i * 7) % 60));
			String txt = String.format(Locale.ROOT, "%02d:%02ds", etaSec / 60, etaSec % 60);
			int tx = x + 24;
			for (int ci = 0; ci < txt.length(); ci++) {
				char c = txt.charAt(ci);
				// Deterministic flicker: for 2 of every 12 time steps the
				// second-to-last character shows a cycling digit.
				boolean flipping = (ci == txt.length() - 2) && (((ms / 80) % 12) < 2);
				if (flipping) {
					c = (char)('0' + (((ms / 60) + ci) % 10));
				}
				g.drawString(font, String.valueOf(c), tx, ry + 1, theme.text, widget.hasTextShadow());
				// Characters are drawn one at a time, so each advances by its own width and a
				// replaced digit shifts only by its own width difference.
				tx += font.width(String.valueOf(c));
			}
		}
		// The note appears only when the count is exactly zero.
		if (inbound == 0) {
			g.drawString(font, "(no trains expected)", x + 6, y + headerH + 6, theme.border, widget.hasTextShadow());
		}
	}

	/**
	 * Pitch ladder: sky/ground split shifted by pitch, ladder rungs every 10°,
	 * a small bank needle near the top and a fixed aircraft marker. Falls back
	 * to plain pitch/bank text when the widget is too small.
	 */
	private static boolean renderAttitudeLadder(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget,
		java.util.List<StatsDisplayPanelBE.DataChannel> channels,
		int accent, int x, int y, int w, int h, long tick) {
		var pitchCh = StressometerHudDataResolver.findWidgetChannel(channels, "attitude_pitch");
		// Without a pitch channel it returns false, so the variant checks continue.
		if (pitchCh == null) return false;
		float pitch = StressometerHudDataResolver.latestValue(pitchCh, 0f);
		float bank = StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "attitude_bank"), 0f);
		boolean shadow = widget.hasTextShadow();
		int ix = x + 3;
		int iy = y + 12;
		int iw = w - 6;
		int ih = h - 16;
		// Below 12×16 pixels of instrument space, it prints pitch and bank as plain text instead.
		if (iw < 12 || ih < 16) {
			g.drawString(font, String.format(Locale.ROOT, "P %.0f", pitch), x + 4, y + 4, theme.text, shadow);
			g.drawString(font, String.format(Locale.ROOT, "B %.0f", bank), x + 4, y + 14, theme.text, shadow);
			return true;
		}
		int cx = ix + iw / 2;
		int cy = iy + ih / 2;
		// 3px per degree of pitch, clamped to the instrument height
		int pitchOffset = Math.max(-ih, Math.min(ih, Math.round(pitch * 3f)));
		int horizonY = cy + pitchOffset;
		int sky = 0xFF335A8C;
		int ground = 0xFF6E4A28;
		// The sky ends at the horizon clamped into the instrument, and the ground starts there. A
		// horizon past either edge leaves one colour filling the instrument.
		g.fill(ix, iy, ix + iw, Math.min(iy + ih, Math.max(iy, horizonY)), sky);
		g.fill(ix, Math.max(iy, Math.min(iy + ih, horizonY)), ix + iw, iy + ih, ground);
		if (horizonY > iy && horizonY < iy + ih) {
			g.fill(ix, horizonY, ix + iw, horizonY + 1, com.alsator.client.hud.HudAnim.withAlpha(theme.text, 220));
		}
		// Ladder rungs every 10°, wider at multiples of 20°
		int tickColor = com.alsator.client.hud.HudAnim.withAlpha(theme.text, 200);
		for (int p = -30; p <= 30; p += 10) {
			if (p == 0) continue;
			// Rungs move with pitch; at pitch 0 the +10 rung sits 30 pixels above centre. Rungs
			// outside the instrument, with a 2-pixel margin, are skipped.
			int ly = cy + Math.round((pitch - p) * 3f);
			if (ly < iy + 2 || ly > iy + ih - 2) continue;
			// The ±20 rungs are wider (iw/4) than the ±10 and ±30 rungs (iw/7).
			int tickW = Math.abs(p) % 20 == 0 ? iw / 4 : iw / 7;
			g.fill(cx - tickW, ly, cx + tickW, ly + 1, tickColor);
			g.drawString(font, String.valueOf(Math.abs(p)), cx + tickW + 2, ly - 3, tickColor, false);
		}
		// Bank needle pivoting near the top edge
		int bankCx = cx;
		int bankCy = iy + 4;
		int bankR = Math.min(iw / 4, 10);
		double bankRad = Math.toRadians(bank);
		// The needle runs from the pivot: bank 0 points straight up and a positive bank swings it
		// to the right.
		int btx = bankCx + (int)(Math.sin(bankRad) * bankR);
		int bty = bankCy + (int)(-Math.cos(bankRad) * bankR);
		com.alsator.client.hud.HudEffects.drawLine(g, bankCx, bankCy, btx, bty, accent);
		g.fill(btx - 1, bty - 1, btx + 2, bty + 2, accent);
		// Fixed aircraft marker
		g.fill(cx - 6, cy, cx - 2, cy + 1, accent);
		g.fill(cx + 2, cy, cx + 6, cy + 1, accent);
		g.fill(cx - 1, cy - 1, cx + 1, cy + 2, accent);
		g.drawString(font, "ATT", x + 4, y + 2, theme.dim, shadow);
		// Signed readout, for example "P+5° B-12°".
		g.drawString(font, String.format(Locale.ROOT, "P%+.0f° B%+.0f°", pitch, bank), x + 24, y + 2, theme.text, shadow);
		return true;
	}

	/**
	 * Production Pulse — heartbeat rate metric.
	 * Draws a heartbeat trace driven by items/min with an orbiting accent dot
	 * around the trace area. Numeric headline at the top.
	 */
	private static boolean renderFactoryPulse(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget,
		java.util.List<StatsDisplayPanelBE.DataChannel> channels,
		int accent, int x, int y, int w, int h, long tick) {
		// Resolve the primary channel from the selected widget key, then fall
		// back to a conservative search across known pulse-capable metrics.
		StatsDisplayPanelBE.DataChannel primary = findPulsePrimaryChannel(widget, channels);
		// Returns false when no primary channel is found, letting the later variant checks run.
		if (primary == null) return false;
		boolean shadow = widget.hasTextShadow();
		String pid = primary.getId() == null ? "" : primary.getId();
		// Rate channels are recognised by fragments in their id. Anything else is treated as a
		// total count.
		boolean isRate = pid.contains("per_min") || pid.contains("per_sec") || pid.contains("per_hr") || pid.contains("throughput");
		float rawValue = StressometerHudDataResolver.latestValue(primary, 0f);
		// Normalise to items/min for the pulse-rate calculation.
		float perMin;
		// Values are normalised to per minute: 2 per second becomes 120/min and 600 per hour
		// becomes 10/min. A total uses sqrt × 10, so 400 items give 200/min, which keeps large
		// totals on the chart.
		if (isRate) {
			if (pid.contains("per_sec")) perMin = rawValue * 60f;
			else if (pid.contains("per_hr")) perMin = rawValue / 60f;
			else  perMin = rawValue;
		} else {
			// Total count → treat as a soft proxy by taking sqrt and multiplying,
			// so the trace moves but doesn't go off the chart for large totals.
			perMin = (float)(Math.sqrt(Math.max(0f, rawValue)) * 10.0);
		}
		// perSec drives the wave amplitude and orbit speed. Health colour is green from 60/min,
		// amber above 12, and red otherwise.
		float perSec = perMin / 60f;
		// Health colour
		int health = perMin >= 60f ? SAFE_GREEN : perMin > 12f ? ALERT_AMBER : DANGER_RED;
		// Header — current rate readout
		g.drawString(font, "PULSE", x + 4, y + 3, theme.dim, shadow);
		// Totals show the raw count rather than the derived rate.
		String rateText = isRate
			? String.format(Locale.ROOT, "%.1f/min", perMin)
			: formatCompact(rawValue);
		g.drawString(font, rateText, x + w - 4 - font.width(rateText), y + 3, health, shadow);
		// ECG trace area
		int waveX = x + 4;
		int waveY = y + 14;
		int waveW = w - 8;
		int waveH = Math.max(12, h - 28);
		if (waveW > 6 && waveH > 4) {
			g.fill(waveX, waveY, waveX + waveW, waveY + waveH, com.alsator.client.hud.HudAnim.withAlpha(0xFF000000, 90));
			// Heartbeat period shrinks as the rate grows
			int beatPeriod = Math.max(20, Math.round(20 * 60 / Math.max(1f, perMin)));
			// The beat period is 1200/perMin ticks, at least 20. So 30/min gives 40, while 120/min
			// would give 10 and is raised to 20. The wave amplitude is perSec/4, clamped to 1.
			com.alsator.client.hud.HudEffects.heartbeatWave(g, waveX, waveY, waveW, waveH,
				tick, com.alsator.client.hud.HudAnim.clamp01(perSec / 4f), beatPeriod, health);
			// Orbiting accent dot around the trace area
			float orbitPeriod = Math.max(20f, 200f / Math.max(.1f, perSec));
			// One orbit lap takes 200/perSec ticks, at least 20. The dot walks the trace
			// rectangle's perimeter clockwise from its top-left corner.
			float orbitT = (float)((double) tick % orbitPeriod / orbitPeriod);
			int dist = (int)(orbitT * (2 * (waveW + waveH)));
			int orbitX, orbitY;
			if (dist < waveW) { orbitX = waveX + dist; orbitY = waveY; }
			else if (dist < waveW + waveH) { orbitX = waveX + waveW; orbitY = waveY + (dist - waveW); }
			else if (dist < 2*waveW + waveH) { orbitX = waveX + waveW - (dist - waveW - waveH); orbitY = waveY + waveH; }
			else { orbitX = waveX; orbitY = waveY + waveH - (dist - 2*waveW - waveH); }
			g.fill(orbitX - 1, orbitY - 1, orbitX + 2, orbitY + 2, accent);
			// Marker line at 75% of the trace width
			int markX = waveX + (int)(waveW * 0.75f);
			g.fill(markX, waveY, markX + 1, waveY + waveH, com.alsator.client.hud.HudAnim.withAlpha(theme.dim, 160));
		}
		// Footer (optional): unique-types count, otherwise the total count
		StatsDisplayPanelBE.DataChannel uniqueCh =
			StressometerHudDataResolver.findWidgetChannel(channels, "unique_types");
		StatsDisplayPanelBE.DataChannel totalCh =
			StressometerHudDataResolver.findWidgetChannel(channels, "total_items");
		String footer = null;
		// The footer prefers unique_types, then total_items, skipping whichever channel is already
		// the primary.
		if (uniqueCh != null && uniqueCh != primary) {
			footer = "Types " + Math.round(StressometerHudDataResolver.latestValue(uniqueCh, 0f));
		} else if (totalCh != null && totalCh != primary) {
			footer = "Total " + Math.round(StressometerHudDataResolver.latestValue(totalCh, 0f));
		}
		if (footer != null) {
			g.drawString(font, footer, x + 4, y + h - 10, theme.border, shadow);
		}
		return true;
	}

	/**
	 * Pick the "primary" channel for the Production Pulse instrument.
	 * Uses the widget's selected metric key first (so the user's pick
	 * actually drives the pulse), then falls back to pulse-capable metrics:
	 * rate first, total second.
	 */
	private static StatsDisplayPanelBE.DataChannel findPulsePrimaryChannel(
		StressometerHudState.PartWidget widget,
		java.util.List<StatsDisplayPanelBE.DataChannel> channels) {
		// 1) Honour the selected metric key from the widget config.
		if (widget != null) {
			// A selected metric key wins whenever a channel exists for it.
			String key = widget.getMetricKey();
			if (key != null && !key.isEmpty()) {
				var byKey = StressometerHudDataResolver.findWidgetChannel(channels, key);
				if (byKey != null) return byKey;
			}
		}
		// 2) Fallback to known pulse-capable metrics, preferring rate-like names.
		String[] fallbacks = {
			"throughput",
			"items_per_min",
			"items_per_sec",
			"items_per_hr",
			"total_items"
		};
		// The fallback keys are tried in order, rates before the total.
		for (String key : fallbacks) {
			var ch = StressometerHudDataResolver.findWidgetChannel(channels, key);
			if (ch != null) return ch;
		}
		return null;
	}

	/**
	 * Factory Bottleneck — compact ticket visualisation.
	 * Shows target / stock / promised lines as a small board, and the
	 * shortfall as a warning strip below the header.
	 */
	private static boolean renderFactoryBottleneck(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget,
		java.util.List<StatsDisplayPanelBE.DataChannel> channels,
		int accent, int x, int y, int w, int h, long tick) {
		var targetCh = StressometerHudDataResolver.findWidgetChannel(channels, "target");
		// Requires a target channel; without one it falls through to the later checks.
		if (targetCh == null) return false;
		boolean shadow = widget.hasTextShadow();
		// Header banner at the top.
		g.fill(x + 2, y + 2, x + w - 2, y + 14, com.alsator.client.hud.HudAnim.withAlpha(0xFFB8943A, 220));
		g.drawString(font, "BOTTLENECK", x + 6, y + 4, 0xFF1A1209, false);
		float target = StressometerHudDataResolver.latestValue(targetCh, 0f);
		float stock = StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "stock"), 0f);
		float promised = StressometerHudDataResolver.latestValue(StressometerHudDataResolver.findWidgetChannel(channels, "promised"), 0f);
		// Shortfall is never negative. For example, target 100, stock 30 and promised 10 give 60,
		// which is more than half the target, so the strip is red and reads "SHORT 60 / 100". Any
		// surplus reads "ON TARGET".
		float shortfall = Math.max(0f, target - (stock + promised));
		int sevColor = shortfall > target * 0.5f ? DANGER_RED
			: shortfall > 0 ? ALERT_AMBER
			: SAFE_GREEN;
		// Warning strip — full width, colour depends on severity.
		int rowY = y + 16;
		g.fill(x + 4, rowY, x + w - 4, rowY + 11, com.alsator.client.hud.HudAnim.withAlpha(sevColor, 80));
		com.alsator.client.hud.HudEffects.warningRimFlash(g, x + 4, rowY, w - 8, 11, shortfall > 0, sevColor);
		String warn = shortfall > 0
			? String.format(Locale.ROOT, "SHORT %d / %d", Math.round(shortfall), Math.round(target))
			: "ON TARGET";
		g.drawString(font, warn, x + 8, rowY + 2, theme.text, shadow);
		// Three stub lines mimicking ticket pins.
		int ticketsY = rowY + 14;
		String[] labels = {"Stock", "Target", "Promised"};
		float[] values = {stock, target, promised};
		for (int i = 0; i < 3; i++) {
			int ty = ticketsY + i * font.lineHeight;
			// Listing stops once a row would come within 2 pixels of the bottom.
			if (ty + font.lineHeight > y + h - 2) break;
			int dotColor = i == 0 ? sevColor : i == 1 ? accent : SAFE_GREEN;
			g.fill(x + 6, ty + 2, x + 9, ty + 5, dotColor);
			g.drawString(font, labels[i], x + 12, ty, theme.dim, shadow);
			String v = String.valueOf(Math.round(values[i]));
			g.drawString(font, v, x + w - 4 - font.width(v), ty, theme.text, shadow);
		}
		return true;
	}

	/**
	 * Ship Compass — a top-down bearing rose with target needle + distance readout.
	 * Reads YAW + REL_ANGLE + DIST. Uses sin/cos to draw a hand-rolled compass.
	 */
	private static boolean renderShipCompass(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget,
		java.util.List<StatsDisplayPanelBE.DataChannel> channels,
		int accent, int x, int y, int w, int h, long tick) {
		var yawCh = StressometerHudDataResolver.findWidgetChannel(channels, "attitude_yaw");
		// A yaw channel is required; without one this returns false.
		if (yawCh == null) return false;
		boolean shadow = widget.hasTextShadow();
		float yaw = StressometerHudDataResolver.latestValue(yawCh, 0f);
		// Resolve target bearing — prefer relative_angle, fall back to target_angle
		var relCh = StressometerHudDataResolver.findWidgetChannel(channels, "relative_angle");
		var absCh = StressometerHudDataResolver.findWidgetChannel(channels, "target_angle");
		boolean hasTarget = (relCh != null) || (absCh != null);
		float targetBearing;
		// A relative angle is added to yaw. An absolute target_angle is used directly, with yaw as
		// its fallback argument. With neither channel, no needle is drawn.
		if (relCh != null) targetBearing = yaw + StressometerHudDataResolver.latestValue(relCh, 0f);
		else if (absCh != null) targetBearing = StressometerHudDataResolver.latestValue(absCh, yaw);
		else targetBearing = yaw;
		var distCh = StressometerHudDataResolver.findWidgetChannel(channels, "distance_to_target");
		// Geometry — compass dial centred in the middle of the widget. We need at
		// least a 16px-tall dial, otherwise only the heading is printed.
		int dialTop = y + 12;
		int dialBottom = y + h - (font.lineHeight + 5);
		// Below 16 pixels of dial height, only the heading text prints.
		if (dialBottom - dialTop < 16) {
			g.drawString(font, String.format(Locale.ROOT, "HDG %.0f°", yaw), x + 4, y + 4, theme.text, shadow);
			return true;
		}
		int cx = x + w / 2;
		int cy = (dialTop + dialBottom) / 2;
		// The radius fits both the half-width and the dial height.
		int r = Math.min(w / 2 - 4, (dialBottom - dialTop) / 2 - 2);
		// Outer ring
		com.alsator.client.hud.HudEffects.drawCircleOutline(g, cx, cy, r + 1, theme.border);
		com.alsator.client.hud.HudEffects.drawCircleOutline(g, cx, cy, r,
			com.alsator.client.hud.HudAnim.withAlpha(theme.bg, 230));
		// Cardinal direction letters, rotated with the ship's heading.
		String[] cards = {"N", "E", "S", "W"};
		for (int i = 0; i < 4; i++) {
			// Screen angles subtract yaw and 90°, with y pointing down. At yaw 0, N sits straight
			// up; at yaw 90, N moves to the left, so the rose turns under a fixed nose marker.
			double ang = Math.toRadians(i * 90 - yaw - 90f);
			int lx = cx + (int)(Math.cos(ang) * (r - 5)) - 2;
			int ly = cy + (int) (Math.sin(ang) * (r - 5)) - (font.lineHeight / 2);
			int color = i == 0 ? accent : theme.text;
			g.drawString(font, cards[i], lx, ly, color, false);
		}
		// Tick marks every 30°
		for (int t = 0; t < 360; t += 30) {
			double ang = Math.toRadians(t - yaw - 90f);
			int x1 = cx + (int)(Math.cos(ang) * r);
			int y1 = cy + (int)(Math.sin(ang) * r);
			// Ticks every 30°, 4 pixels long at the cardinal points and 2 pixels otherwise.
			int x0 = cx + (int)(Math.cos(ang) * (r - (t % 90 == 0 ? 4 : 2)));
			int y0 = cy + (int)(Math.sin(ang) * (r - (t % 90 == 0 ? 4 : 2)));
			com.alsator.client.hud.HudEffects.drawLine(g, x0, y0, x1, y1, theme.border);
		}
		// Target needle pointing at targetBearing
		if (hasTarget) {
			// targetBearing minus yaw is the bearing relative to the nose, which points up.
			double tgtRad = Math.toRadians(targetBearing - yaw - 90f);
			int tx = cx + (int)(Math.cos(tgtRad) * (r - 6));
			int ty = cy + (int)(Math.sin(tgtRad) * (r - 6));
			com.alsator.client.hud.HudEffects.drawLine(g, cx, cy, tx, ty, com.alsator.client.hud.HudAnim.withAlpha(accent, 180));
		}
		// Forward marker (the ship's nose) — pointing up
		g.fill(cx, dialTop, cx + 1, dialTop + 4, accent);
		// Centre dot
		g.fill(cx - 1, cy - 1, cx + 2, cy + 2, theme.text);
		// Distance readout if available — just below the dial, inside the widget.
		if (distCh != null) {
			float dist = StressometerHudDataResolver.latestValue(distCh, 0f);
			String distTxt = String.format(Locale.ROOT, "%.1fm", dist);
			g.drawString(font, distTxt, x + w / 2 - font.width(distTxt) / 2, y + h - 10, theme.text, shadow);
		}
		// Top-left heading readout in degrees.
		String hdg = String.format(Locale.ROOT, "%03d°", ((int) yaw % 360 + 360) % 360);
		g.drawString(font, hdg, x + 4, y + 2, theme.text, shadow);
		return true;
	}

	/**
	 * Docking / Proximity Radar.
	 * Expanding rings tinted by distance once paired; the marker dot sits
	 * closer to the centre the nearer the closest pair is. Below 4m while
	 * paired the radar rim flashes red.
	 */
	private static boolean renderShipDocking(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget,
		java.util.List<StatsDisplayPanelBE.DataChannel> channels,
		int accent, int x, int y, int w, int h, long tick) {
		var distCh = StressometerHudDataResolver.findWidgetChannel(channels, "closest_pair_distance");
		var pairCh = StressometerHudDataResolver.findWidgetChannel(channels, "paired");
		// Needs at least one of the distance and pairing channels.
		if (distCh == null && pairCh == null) return false;
		boolean shadow = widget.hasTextShadow();
		// The distance fallback argument is 999, which the thresholds below treat as far away.
		float distance = StressometerHudDataResolver.latestValue(distCh, 999f);
		boolean paired = StressometerHudDataResolver.latestValue(pairCh, 0f) > .5f;
		// Header strip
		g.drawString(font, "PROX", x + 4, y + 3, theme.dim, shadow);
		String distTxt = String.format(Locale.ROOT, "%.1fm", distance);
		g.drawString(font, distTxt, x + w - 4 - font.width(distTxt), y + 3, theme.text, shadow);
		// Radar area
		int sx = x + 4;
		int sy = y + 14;
		int sw = w - 8;
		int sh = h - 18;
		// Only the header is drawn when the radar area would be under 16 pixels.
		if (sw < 16 || sh < 16) return true;
		g.fill(sx, sy, sx + sw, sy + sh, com.alsator.client.hud.HudAnim.withAlpha(0xFF000000, 110));
		// Pulsing concentric rings
		int cx = sx + sw / 2;
		int cy = sy + sh / 2;
		int maxR = Math.min(sw, sh) / 2 - 2;
		// Severity colour by distance while paired
		int sev = paired
			? (distance < 4f ? DANGER_RED : distance < 16f ? ALERT_AMBER : SAFE_GREEN)
			: theme.dim;
		// When paired, the colour is red under 4 m, amber under 16 m and green beyond. Unpaired
		// uses the dim theme colour. Three rings are passed to HudEffects.expandingRings.
		com.alsator.client.hud.HudEffects.expandingRings(g, cx, cy, maxR, tick, 3, 32, sev);
		// Three chevron notch marks near the top of the radar.
		for (int i = 0; i < 3; i++) {
			int cyOff = cy - maxR + 4 + i * 4;
			int span = 6 + i * 2;
			int alpha = 220 - i * 60;
			com.alsator.client.hud.HudEffects.drawLine(g, cx - span, cyOff, cx, cyOff + 3, com.alsator.client.hud.HudAnim.withAlpha(sev, alpha));
			com.alsator.client.hud.HudEffects.drawLine(g, cx, cyOff + 3, cx + span, cyOff, com.alsator.client.hud.HudAnim.withAlpha(sev, alpha));
		}
		// Closest-pair marker — dot at fraction of maxR from centre.
		float distNorm = com.alsator.client.hud.HudAnim.clamp01(distance / 32f); // 32m = far
		// The marker offset is distance/32 of the radius, at least 2 pixels, to the right of
		// centre. For example, 8 m sits at a quarter of the radius.
		int tr = Math.max(2, (int)(distNorm * maxR));
		g.fill(cx + tr - 1, cy - 1, cx + tr + 2, cy + 2, sev);
		// Warning rim flash
		if (paired && distance < 4f) {
			com.alsator.client.hud.HudEffects.warningRimFlash(g, sx, sy, sw, sh, true, DANGER_RED);
		}
		return true;
	}

	/**
	 * Platform Occupancy Board — signal-box style 4-berth track view.
	 * Signal lamps on the right (red / amber / green), plus up to four berth
	 * rows. Uses station_status + signal_wait.
	 */
	private static boolean renderPlatformOccupancy(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget,
		java.util.List<StatsDisplayPanelBE.DataChannel> channels,
		int accent, int x, int y, int w, int h, long tick) {
		var statusCh = StressometerHudDataResolver.findWidgetChannel(channels, "station_status");
		var waitCh = StressometerHudDataResolver.findWidgetChannel(channels, "signal_wait");
		if (statusCh == null && waitCh == null) return false;
		boolean shadow = widget.hasTextShadow();
		float stationStatus = StressometerHudDataResolver.latestValue(statusCh, 0f);
		float signalWait = StressometerHudDataResolver.latestValue(waitCh, 0f);
		// Decode: a signal wait means blocked; otherwise the station status
		// value selects clear / waiting / idle.
		String state;
		// A signal wait overrides the station status. Otherwise status 1.5 and up is clear, 0.5 up
		// to 1.5 is waiting, and below 0.5 is idle. For example, status 1 with no wait shows
		// BOARDING.
		if (signalWait > 0.5f) state = "blocked";
		else if (stationStatus >= 1.5f) state = "clear";
		else if (stationStatus >= 0.5f) state = "waiting";
		else state = "idle";
		// Header row: "SIGNAL BOX" label + a 3-light lamp on the right
		g.drawString(font, "SIGNAL BOX", x + 4, y + 3, theme.dim, shadow);
		// Three 8-pixel lamps stack downward from y+14 at the right edge with 2-pixel gaps. Only
		// the lamp that matches the state gets its colour; the others get the "off" colour from
		// signalLampColor.
		int lampX = x + w - 18;
		int lampY = y + 14;
		int lampSize = 8;
		int gap = 2;
		// Red lamp
		int red = state.equals("blocked") ? com.alsator.client.hud.HudEffects.signalLampColor("blocked", SAFE_GREEN, ALERT_AMBER, DANGER_RED)
			: com.alsator.client.hud.HudEffects.signalLampColor("off", SAFE_GREEN, ALERT_AMBER, DANGER_RED);
		// amber lamp
		int amber = state.equals("waiting") ? com.alsator.client.hud.HudEffects.signalLampColor("waiting", SAFE_GREEN, ALERT_AMBER, DANGER_RED)
			: com.alsator.client.hud.HudEffects.signalLampColor("off", SAFE_GREEN, ALERT_AMBER, DANGER_RED);
		// green lamp
		int green = state.equals("clear") ? com.alsator.client.hud.HudEffects.signalLampColor("clear", SAFE_GREEN, ALERT_AMBER, DANGER_RED)
			: com.alsator.client.hud.HudEffects.signalLampColor("off", SAFE_GREEN, ALERT_AMBER, DANGER_RED);
		com.alsator.client.hud.HudEffects.drawCircleOutline(g, lampX + lampSize/2, lampY + lampSize/2, lampSize/2, theme.border);
		g.fill(lampX + 1, lampY + 1, lampX + lampSize - 1, lampY + lampSize - 1, red);
		com.alsator.client.hud.HudEffects.drawCircleOutline(g, lampX + lampSize/2, lampY + lampSize + gap + lampSize/2, lampSize/2, theme.border);
		g.fill(lampX + 1, lampY + lampSize + gap + 1, lampX + lampSize - 1, lampY + lampSize*2 + gap - 1, amber);
		com.alsator.client.hud.HudEffects.drawCircleOutline(g, lampX + lampSize/2, lampY + lampSize*2 + gap*2 + lampSize/2, lampSize/2, theme.border);
		g.fill(lampX + 1, lampY + lampSize*2 + gap*2 + 1, lampX + lampSize - 1, lampY + lampSize*3 + gap*2 - 1, green);
		// Berth grid — 4 small track segments
		int trackX = x + 4;
		int trackTop = y + 14;
		int trackW = w - 28;
		// Four berth rows, each a quarter of h-24 and at least 6 high. A row that would cross the
		// bottom margin ends the loop, and all berths are skipped when the track would be under 12
		// wide.
		int trackH = Math.max(6, (h - 24) / 4);
		if (trackW < 12) return true;
		for (int i = 0; i < 4; i++) {
			int by = trackTop + i * (trackH + 1);
			if (by + trackH > y + h - 4) break;
			// Berth 1 animates as inbound when the state is clear, and berth 2 when it is waiting.
			boolean inbound = (i == 0 && state.equals("clear")) || (i == 1 && state.equals("waiting"));
			com.alsator.client.hud.HudEffects.trackPulse(g, trackX, by, trackW, trackH, tick, inbound,
				com.alsator.client.hud.HudAnim.withAlpha(0xFF000000, 140),
				com.alsator.client.hud.HudAnim.withAlpha(accent, 200));
			// Number label inside each segment
			g.drawString(font, "B" + (i + 1), trackX + 2, by + (trackH - 8) / 2, theme.dim, false);
		}
		// Status banner at the bottom left
		String banner = switch (state) {
			case "blocked" -> "WAITING ON SIGNAL";
			case "waiting" -> "BOARDING";
			case "clear" -> "CLEAR";
			default -> "IDLE";
		};
		g.drawString(font, banner, x + 4, y + h - 10, accent, shadow);
		return true;
	}

	/**
	 * Production Content Overview — lists item rows when present, otherwise
	 * a fluid tank view, otherwise a "No content" placeholder.
	 */
	private static boolean renderProductionStructuredWidget(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget,
		java.util.List<StatsDisplayPanelBE.DataChannel> channels,
		int x, int y, int w, int h) {
		// Only PRODUCTION_CONTENT is handled here. Items take priority over fluids.
		if (widget.getPart() != StressometerHudState.Part.PRODUCTION_CONTENT) return false;
		// Item rows need the ITEM_COUNT type, an item id fragment and a positive value. Fluid rows
		// need the same with FLUID_MB.
		java.util.List<StatsDisplayPanelBE.DataChannel> items = collectMetricRows(channels, MetricType.ITEM_COUNT, "_item_", "auto_item_");
		if (!items.isEmpty()) {
			renderChannelList(g, font, theme, widget, items, x, y, w, h);
			return true;
		}
		java.util.List<StatsDisplayPanelBE.DataChannel> fluids = collectMetricRows(channels, MetricType.FLUID_MB, "_fluid_", "auto_fluid_", "fluid_amount");
		if (!fluids.isEmpty()) {
			return renderProductionFluidWidget(g, font, theme, widget, channels, fluids, x, y, w, h);
		}
		boolean shadow = widget.hasTextShadow();
		drawCentered(g, font, "No content", x + w / 2, y + Math.max(4, (h - font.lineHeight) / 2), theme.dim, shadow);
		return true;
	}

	private static boolean renderProductionFluidWidget(GuiGraphics g, Font font, DisplayTheme theme,
		StressometerHudState.PartWidget widget,
		java.util.List<StatsDisplayPanelBE.DataChannel> channels,
		java.util.List<StatsDisplayPanelBE.DataChannel> rows,
		int x, int y, int w, int h) {
		boolean shadow = widget.hasTextShadow();
		// Compact below 170 wide or 72 high: one bar with a label and a value. Otherwise a tank
		// with side information and badges.
		boolean compact = w < 170 || h < 72;
		int pad = Math.max(3, Math.min(6, Math.min(w, h) / 7));
		StatsDisplayPanelBE.DataChannel primary = rows.get(0);
		// maxVal is the first row's value. The rows arrive sorted largest first, so it is the
		// largest.
		float maxVal = maxMetricValue(rows);
		float primaryVal = StressometerHudDataResolver.latestValue(primary, 0f);
		int primaryColor = contentColor(primary.getId());
		if (compact) {
			drawCentered(g, font, truncate(font, widgetTitle(widget), w - pad * 2), x + w / 2, y + pad, theme.dim, shadow);
			int barY = y + pad + font.lineHeight + 3;
			int barH = Math.max(6, (h - (barY - y) - pad - font.lineHeight - 2));
			int barX = x + pad;
			int barW = w - pad * 2;
			g.fill(barX, barY, barX + barW, barY + barH, withAlpha(0xFF000000, 110));
			// The fraction of the largest value, capped at 1, or 0 when that largest value is not
			// positive.
			float frac = maxVal > 0 ? Math.min(1f, primaryVal / maxVal) : 0f;
			int fillW = Math.max(0, Math.round(barW * frac));
			g.fill(barX, barY, barX + fillW, barY + barH, primaryColor);
			g.fill(barX, barY, barX + barW, barY + 1, withAlpha(lighten(primaryColor, 0.3f), 200));
			String label = truncate(font, cleanContentLabel(primary), barW - 6);
			drawText(g, font, label, barX + 3, barY + (barH - font.lineHeight) / 2, theme.text, shadow);
			String val = formatChannelValue(primary);
			int vx = barX + barW - font.width(val) - 3;
			drawText(g, font, val, vx, barY + (barH - font.lineHeight) / 2, theme.accent, shadow);
			return true;
		}
		drawCentered(g, font, truncate(font, widgetTitle(widget), w - pad * 2), x + w / 2, y + pad, theme.dim, shadow);
		int ruleY = y + pad + font.lineHeight + 1;
		g.fill(x + 6, ruleY, x + w - 6, ruleY + 1, dim(theme.border, .55f));
		int contentY = y + pad + font.lineHeight + 4;
		int badgeReserve = font.lineHeight + 5;
		// Tank height leaves room for the badge row and is at least 28. Tank width is a quarter of
		// the widget, between 20 and 48.
		int tankH = Math.max(28, h - (contentY - y) - pad - badgeReserve - 4);
		int tankW = Math.max(20, Math.min(48, w / 4));
		int tankX = x + pad;
		int tankY = contentY;
		g.fill(tankX, tankY, tankX + tankW, tankY + tankH, withAlpha(0xFF000000, 140));
		g.fill(tankX, tankY, tankX + tankW, tankY + 1, withAlpha(theme.border, 200));
		g.fill(tankX, tankY + tankH - 1, tankX + tankW, tankY + tankH, withAlpha(theme.border, 200));
		g.fill(tankX, tankY, tankX + 1, tankY + tankH, withAlpha(theme.border, 200));
		g.fill(tankX + tankW - 1, tankY, tankX + tankW, tankY + tankH, withAlpha(theme.border, 200));
		float frac = maxVal > 0 ? Math.min(1f, primaryVal / maxVal) : 0f;
		int fillH = Math.max(0, Math.round((tankH - 2) * frac));
		int fluidTop = tankY + tankH - 1 - fillH;
		if (fillH > 0) {
			g.fill(tankX + 1, fluidTop, tankX + tankW - 1, tankY + tankH - 1, primaryColor);
			// The animation uses the wall clock divided by 50 as its tick.
			long tick = System.currentTimeMillis() / 50L;
			int waveOff = (int)((tick / 2L) % Math.max(1, tankW));
			for (int wx = 1; wx < tankW - 1; wx++) {
				// The surface line wobbles by a sine truncated to whole pixels, shifted along by
				// waveOff.
				int wy = (int)(Math.sin((wx + waveOff) * 0.5) * 1);
				int yy = fluidTop + wy;
				g.fill(tankX + wx, yy, tankX + wx + 1, yy + 1, withAlpha(lighten(primaryColor, 0.4f), 220));
			}
			int bubbles = 3;
			for (int i = 0; i < bubbles; i++) {
				// Three bubbles each rise over 120 steps, staggered by 30. A bubble is drawn only
				// while it is inside the liquid.
				float phase = ((tick + i * 30L) % 120L) / 120f;
				int bx = tankX + 2 + ((i * 7 + (int)(tick / 8L)) % Math.max(1, tankW - 4));
				int by = (tankY + tankH - 2) - (int)(phase * Math.max(1, fillH - 2));
				if (by > fluidTop + 1 && by < tankY + tankH - 1)
					g.fill(bx, by, bx + 1, by + 1, withAlpha(lighten(primaryColor, 0.55f), 200));
			}
		}
		int infoX = tankX + tankW + 6;
		int infoW = x + w - pad - infoX;
		// Side information appears only when more than 20 pixels remain to the right of the tank.
		if (infoW > 20) {
			int row = contentY;
			String label = truncate(font, cleanContentLabel(primary), infoW);
			drawText(g, font, label, infoX, row, theme.text, shadow);
			row += font.lineHeight + 1;
			String val = formatChannelValue(primary);
			drawText(g, font, truncate(font, val, infoW), infoX, row, theme.accent, shadow);
			row += font.lineHeight + 1;
			if (maxVal > 0) {
				String pct = String.format(Locale.ROOT, "%.0f%%", Math.min(100f, frac * 100f));
				drawText(g, font, pct, infoX, row, theme.dim, shadow);
				row += font.lineHeight + 2;
			}
			// Up to three secondary rows, stopping before the tank's bottom.
			for (int i = 1, shownSecondary = 0; i < rows.size() && shownSecondary < 3;
				 shownSecondary++, i++) {
				if (row + font.lineHeight > tankY + tankH) break;
				StatsDisplayPanelBE.DataChannel sec = rows.get(i);
				// Secondary labels leave 30 pixels for the right-aligned value, which is coloured
				// by its fluid.
				String secLabel = truncate(font, cleanContentLabel(sec), infoW - 30);
				String secVal = formatChannelValue(sec);
				drawText(g, font, secLabel, infoX, row, theme.text, shadow);
				drawText(g, font, secVal, infoX + infoW - font.width(secVal), row, contentColor(sec.getId()), shadow);
				row += font.lineHeight + 1;
			}
		}
		int badgeX = x + pad;
		int badgeY = y + h - pad - (font.lineHeight + 2);
		// Badges flow left to right, each advancing by its label width plus 12. A badge appears
		// only when its channel exists.
		if (StressometerHudDataResolver.findWidgetChannel(channels, "boiler_heat") != null) {
			drawProductionBadge(g, font, badgeX, badgeY, "HEAT", DANGER_RED);
			badgeX += font.width("HEAT") + 12;
		}
		if (StressometerHudDataResolver.findWidgetChannel(channels, "water_supply") != null) {
			drawProductionBadge(g, font, badgeX, badgeY, "WTR", 0xFF2E8FE0);
			badgeX += font.width("WTR") + 12;
		}
		if (StressometerHudDataResolver.findWidgetChannel(channels, "engines") != null) {
			drawProductionBadge(g, font, badgeX, badgeY, "ENG", ALERT_AMBER);
			badgeX += font.width("ENG") + 12;
		}
		if (StressometerHudDataResolver.findWidgetChannel(channels, "whistles") != null) {
			drawProductionBadge(g, font, badgeX, badgeY, "WHS", SAFE_GREEN);
		}
		return true;
	}

	private static void drawProductionBadge(GuiGraphics g, Font font, int x, int y, String label, int color) {
		// A badge measures the label width plus 8 across and one line plus 4 high.
		int wp = font.width(label) + 8;
		int hp = font.lineHeight + 4;
		g.fill(x, y, x + wp, y + hp, withAlpha(color, 80));
		g.fill(x, y, x + wp, y + 1, withAlpha(lighten(color, 0.3f), 200));
		g.fill(x, y + hp - 1, x + wp, y + hp, withAlpha(color, 200));
		g.drawString(font, label, x + 4, y + 2, 0xFFFFFFFF, false);
	}

	private static java.util.List<StatsDisplayPanelBE.DataChannel> collectMetricRows(
		java.util.List<StatsDisplayPanelBE.DataChannel> channels, MetricType type, String... idFragments) {
		java.util.List<StatsDisplayPanelBE.DataChannel> out = new java.util.ArrayList<>();
		for (StatsDisplayPanelBE.DataChannel ch : channels) {
			// Skips null channels and channels without a store.
			if (ch == null || ch.getStore() == null) continue;
			if (ch.getStore().getMetricType() != type) continue;
			String id = ch.getId() == null ? "" : ch.getId();
			// Aggregate and capacity channels are excluded even when their ids contain a matching
			// fragment.
			if (id.contains("total_items") || id.contains("unique_types")
				|| id.contains("slot_capacity") || id.contains("tank_capacity")) continue;
			if (!matchesAnyIdFragment(id, idFragments)) continue;
			// Rows with a value of zero or less drop out, so empty entries are not listed.
			if (StressometerHudDataResolver.latestValue(ch, 0f) <= 0f) continue;
			out.add(ch);
		}
		// Sorts by value, descending. Ties are broken by label, ignoring case, with null labels
		// treated as empty.
		out.sort((a, b) -> {
			float va = StressometerHudDataResolver.latestValue(a, 0f);
			float vb = StressometerHudDataResolver.latestValue(b, 0f);
			if (va != vb) return Float.compare(vb, va);
			String la = a.getLabel() == null ? "" : a.getLabel();
			String lb = b.getLabel() == null ? "" : b.getLabel();
			return la.compareToIgnoreCase(lb);
		});
		return out;
	}

	/**
	 * Null or empty fragments are ignored. Any fragment contained in the id counts as a match.
	 */
	private static boolean matchesAnyIdFragment(String id, String[] fragments) {
		if (id == null || fragments == null) return false;
		for (String f : fragments) {
			if (f != null && !f.isEmpty() && id.contains(f)) return true;
		}
		return false;
	}

	private static float maxMetricValue(java.util.List<StatsDisplayPanelBE.DataChannel> rows) {
		// Returns 1 for an empty list or a non-positive first value, so callers never divide by
		// zero.
		if (rows == null || rows.isEmpty()) return 1f;
		float v = StressometerHudDataResolver.latestValue(rows.get(0), 0f);
		return v > 0f ? v : 1f;
	}

	private static String cleanContentLabel(StatsDisplayPanelBE.DataChannel ch) {
		if (ch == null) return "";
		String raw = ch.getLabel();
		// Falls back to the id when there is no label.
		if (raw == null) raw = ch.getId();
		return cleanContentLabel(raw == null ? "" : raw);
	}

	private static String cleanContentLabel(String s) {
		if (s == null) return "";
		String out = s;
		String[] prefixes = {
			"Items • ", "Items: ", "Items ", "Item ",
			"Fluids • ", "Fluids: ", "Fluids ", "Fluid "
		};
		// Only the first matching prefix is removed, so longer forms are listed before shorter
		// ones. "Items: Iron" loses "Items: " rather than only "Items ", and "Fluids: Water (mB)"
		// becomes "Water".
		for (String p : prefixes) {
			if (out.startsWith(p)) {
				out = out.substring(p.length());
				break;
			}
		}
		if (out.endsWith(" (mB)")) out = out.substring(0, out.length() - 5);
		if (out.endsWith("(mB)")) out = out.substring(0, out.length() - 4);
		return out.trim();
	}

	private static String formatChannelValue(StatsDisplayPanelBE.DataChannel ch) {
		float v = StressometerHudDataResolver.latestValue(ch, 0f);
		String base = formatCompact(v);
		if (ch == null || ch.getStore() == null) return base;
		MetricType t = ch.getStore().getMetricType();
		// Fluid metrics get a " mB" suffix, so 1500 becomes "1500 mB".
		if (t == MetricType.FLUID_MB) return base + " mB";
		return base;
	}

	/**
	 * The colour comes from the fluid id after the last id marker. A missing tail, or any failure
	 * in the lookup, gives the default 0xFF6CC1E5.
	 */
	private static int contentColor(String channelId) {
		if (channelId == null || channelId.isEmpty()) return 0xFF6CC1E5;
		String tail = extractMetricTail(channelId);
		if (tail == null || tail.isEmpty()) return 0xFF6CC1E5;
		String fluidId = restoreFluidId(tail);
		// Catching Throwable keeps a failed palette lookup from breaking the frame.
		try {
			return com.alsator.renderer.FluidPalette.colorForFluidId(fluidId);
		} catch (Throwable ignored) {
			return 0xFF6CC1E5;
		}
	}

	/**
	 * Takes the text after whichever marker starts latest. In "x_auto_item_iron", "_item_" starts
	 * later than "_auto_item_", but both end at the same index, so the tail is "iron" either way.
	 * With no marker the result is "".
	 */
	private static String extractMetricTail(String id) {
		if (id == null) return "";
		String[] markers = {"_auto_item_", "_auto_fluid_", "_item_", "_fluid_"};
		int best = -1;
		int bestEnd = 0;
		for (String m : markers) {
			int idx = id.lastIndexOf(m);
			if (idx > best) {
				best = idx;
				bestEnd = idx + m.length();
			}
		}
		if (best < 0) return "";
		return id.substring(bestEnd);
	}

	/**
	 * Only the first underscore becomes a colon, so "minecraft_lava" becomes "minecraft:lava". A
	 * tail without underscores is returned as is.
	 */
	private static String restoreFluidId(String tail) {
		if (tail == null || tail.isEmpty()) return "";
		int us = tail.indexOf('_');
		if (us < 0) return tail;
		return tail.substring(0, us) + ":" + tail.substring(us + 1);
	}

	/**
	 * Moves each RGB channel toward 255 by amount and keeps alpha. For example, 0x40 at 0.5
	 * becomes round(64 + 95.5) = 160.
	 */
	private static int lighten(int argb, float amount) {
		int a = (argb >>> 24) & 0xFF;
		int r = (argb >>> 16) & 0xFF;
		int gg = (argb >>> 8) & 0xFF;
		int b = argb & 0xFF;
		r = Math.min(255, Math.round(r + (255 - r) * amount));
		gg = Math.min(255, Math.round(gg + (255 - gg) * amount));
		b = Math.min(255, Math.round(b + (255 - b) * amount));
		return (a << 24) | (r << 16) | (gg << 8) | b;
	}

	/**
	 * Replaces alpha with the low 8 bits of a, so withAlpha(0xFF123456, 110) gives 0x6E123456.
	 */
	private static int withAlpha(int argb, int a) {
		return ((a & 0xFF) << 24) | (argb & 0x00FFFFFF);
	}

}
