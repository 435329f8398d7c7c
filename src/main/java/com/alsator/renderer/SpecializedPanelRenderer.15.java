/*
 * Rasterizes a battle tactical status panel into a NativeImage on the client, driven by one
 * readout snapshot and a tick counter. renderBattleTacticalV2Scene lays out a header, an integrity
 * gauge, a sensor ladder, a structure composition strip and an optional weapon dock, choosing a
 * stacked or side-by-side arrangement from the panel's aspect. The helpers keep no state of their
 * own: every sweep, scanline and pulse is derived from the ticks argument. Each draw paints over
 * earlier ones, so the backdrop goes first and the corner brackets and alarm border go last. The
 * composition strip is the one part that reads ClientObserverVoxelCache, looking up each card's
 * observer position.
 */
package com.alsator.renderer;
import static com.alsator.renderer.TextureGraphRenderer.drawBorder;
import static com.alsator.renderer.TextureGraphRenderer.drawHLine;
import static com.alsator.renderer.TextureGraphRenderer.drawVLine;
import static com.alsator.renderer.TextureGraphRenderer.fillRect;
import static com.alsator.renderer.TextureGraphRenderer.withAlpha;

import com.alsator.battle.DamageObserverVoxelMap;
import com.alsator.client.battle.ClientObserverVoxelCache;
import com.alsator.display.DisplayTheme;
import com.mojang.blaze3d.platform.NativeImage;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Only static helpers; the annotation limits it to the client distribution, where NativeImage and
 * the voxel cache exist.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {
    /**
     * Severity levels, each carrying the ARGB color used for chips, bars, gauge arcs and map
     * squares drawn in that state.
     */
    private enum BattleTacticalV2State {
        NOMINAL(0xFFFFAA33),
        WARNING(0xFFFF8844),
        CRITICAL(0xFFFF4444);

        /**
         * Full ARGB value; callers usually pass it through withAlpha or a pulse alpha rather than
         * drawing it as is.
         */
        final int color;

        BattleTacticalV2State(int color) {
            this.color = color;
        }
    }

    /**
     * Immutable snapshot handed to every renderer in this class; the cards list is stored as given
     * and read in order, so its order decides which sensors the ladder shows first.
     */
    private static final class BattleTacticalV2Readout {
        final List<BattleTacticalV2Card> cards;
        /**
         * Compared against 40 and 200 ticks to pick the header status dot color; larger values get
         * the later colors.
         */
        final long freshnessTicks;
        final BlockPos bridgePos;
        /**
         * Treated as a percentage: it is classified by battleStateForIntegrity and clamped to
         * 0..100 before drawing the gauge.
         */
        final double globalIntegrity;

        BattleTacticalV2Readout(List<BattleTacticalV2Card> cards, long freshnessTicks,
                                 BlockPos bridgePos, double globalIntegrity) {
            this.cards = cards;
            this.freshnessTicks = freshnessTicks;
            this.bridgePos = bridgePos;
            this.globalIntegrity = globalIntegrity;
        }
    }

    /**
     * Top-level entry: draws the whole panel into the image and returns early, with only the
     * header drawn, when too little height remains for content.
     */
    private static void renderBattleTacticalV2Scene(NativeImage image, int width, int height,
                                                    BattleTacticalV2Readout readout, DisplayTheme theme, long ticks) {
        // Margin scales with width but never drops below 3 pixels; a 256-wide image gets 256 / 64
        // = 4.
        int margin = Math.max(3, width / 64);
        BattleTacticalV2State global = battleStateForIntegrity(readout.globalIntegrity);
        boolean any_critical = false;
        boolean any_weapon = false;
        // One pass over the cards: any critical card later triggers the alarm border, and any
        // weapon detection reserves the bottom dock.
        for (var _c : readout.cards) {
            if (_c.state == BattleTacticalV2State.CRITICAL) any_critical = true;
            if (_c.weaponDetected) any_weapon = true;
        }

        // Console backdrop + scanline sweep.
        battleConsoleBackdrop(image, margin, margin, width - margin * 2, height - margin * 2, theme, ticks);

        // ===== Header =====
        int header_h = 14;
        int header_x = margin;
        int header_y = margin;
        int header_w = width - margin * 2;
        // Header band is a fixed 14 pixels tall whatever the image size.
        fillRect(image, header_x, header_y, header_w, header_h, withAlpha(theme.bg, 215));
        drawBorder(image, header_x, header_y, header_w, header_h, 1, theme.border);
        // Sensor scan line sweeping the header
        int sink = (int) ((ticks * 2L) % Math.max(1, header_w - 2));
        fillRect(image, header_x + 1 + sink, header_y + 1, 2, header_h - 2, withAlpha(theme.accent, 55));
        BitmapFont.drawString(image, "BATTLE TACTICAL", header_x + 4, header_y + 4, theme.text, 1);
        int global_dot;
        // Thresholds are inclusive: 40 ticks still gets the first color (the same value as
        // NOMINAL), 41 through 200 the WARNING value, anything older the CRITICAL value.
        if (readout.freshnessTicks <= 40L) global_dot = 0xFFFFAA33;
        else if (readout.freshnessTicks <= 200L) global_dot = 0xFFFF8844;
        else global_dot = 0xFFFF4444;
        int dot_x = header_x + header_w - 6;
        fillRect(image, dot_x, header_y + 5, 4, 4, global_dot);
        // Counts every card, including those the ladder later cannot fit.
        String counts = readout.cards.size() + " SNS";
        BitmapFont.drawRight(image, counts, dot_x - 4, header_y + 4, theme.dim, 1);

        // ===== Content rect =====
        int content_top = margin + header_h + 3;
        int content_left = margin;
        int content_bottom = height - margin;
        int content_h = content_bottom - content_top;
        // Content starts 3 pixels below the header; e.g. with margin 4 it begins at y 21, and on a
        // 256-high image it ends at 252, giving 231 pixels.
        if (content_h < 24) return;

        // Optional weapon-fire dock at bottom
        int dock_h = any_weapon ? Math.min(20, content_h / 5) : 0;
        int dock_y = content_bottom - dock_h;
        int dock_top = dock_h > 0 ? dock_y - 3 : content_bottom;

        // Composition strip above the dock
        int strip_gap = 3;
        // The strip gets a quarter of what remains above the dock, capped at 28; continuing the
        // example, (229 - 21) / 4 = 52 becomes 28, putting the strip at y 201.
        int strip_h = Math.min(28, Math.max(0, (dock_top - content_top) / 4));
        int strip_y = strip_h > 0 ? dock_top - strip_h : dock_top;
        int strip_top = strip_y;

        // The upper area ends one gap above the strip, or at the dock line if there is no strip;
        // in the example it spans 21 to 198, so upper_h is 177.
        int upper_bottom = strip_h > 0 ? strip_top - strip_gap : dock_top;
        int upper_h = upper_bottom - content_top;
        if (upper_h < 20) return;

        // Stacks when the panel is narrower than 1.25 times the upper height; 256 against 177 * 5
        // / 4 = 221 keeps the side-by-side layout.
        boolean stacked = width < upper_h * 5 / 4;
        if (stacked) {
            // Gauge panel on top, ladder beneath.
            int gauge_panel_h = Math.min(upper_h / 2, width - margin * 2);
            int gauge_panel_x = content_left;
            int gauge_panel_y = content_top;
            int gauge_panel_w = width - margin * 2;
            int gp_inner = battlePanel(image, gauge_panel_x, gauge_panel_y, gauge_panel_w, gauge_panel_h, "INTEGRITY", theme);
            // Usable gauge height runs from the panel's content top (below its title) to its
            // bottom, minus one strip gap.
            int gp_h = gauge_panel_y + gauge_panel_h - strip_gap - gp_inner;
            // Radius fits both half the panel width and half the usable height with padding, but
            // is never below 12 even if that overflows a small panel.
            int gauge_r = Math.max(12, Math.min(gauge_panel_w / 2 - 6, gp_h / 2 - 4));
            renderBattleIntegrityGauge(image, width / 2, gp_inner + gp_h / 2, gauge_r,
                    readout, global, theme, ticks);
            int ladder_y = gauge_panel_y + gauge_panel_h + strip_gap;
            int ladder_h = upper_bottom - ladder_y;
            // The ladder is skipped when fewer than 18 pixels are left, which is not enough for
            // its title and one row.
            if (ladder_h >= 18) {
                renderBattleTacticalV2Ladder(image, margin, ladder_y,
                        width - margin * 2, ladder_h, readout, theme, ticks);
            }
        } else {
            // Left column is two fifths of the inner width, capped at the upper height plus 12 so
            // the gauge column stays near square, and at least 56; in the example min(99, 189)
            // gives 99.
            int left_w = Math.max(56, Math.min((width - margin * 2) * 2 / 5, upper_h + 12));
            int gauge_x = margin;
            int gauge_y = content_top;
            int gp_inner = battlePanel(image, gauge_x, gauge_y, left_w, upper_h, "INTEGRITY", theme);
            // Same height rule as the stacked case, measured inside the full-height left panel.
            int gp_h = gauge_y + upper_h - strip_gap - gp_inner;
            int gauge_r = Math.max(12, Math.min(left_w / 2 - 6, gp_h / 2 - 4));
            renderBattleIntegrityGauge(image, margin + left_w / 2, gp_inner + gp_h / 2, gauge_r,
                    readout, global, theme, ticks);
            // The ladder fills everything right of the gauge column after a 4-pixel gap, up to the
            // right margin.
            int ladder_x = margin + left_w + 4;
            int ladder_w = (width - margin) - ladder_x;
            renderBattleTacticalV2Ladder(image, ladder_x, content_top, ladder_w, upper_h, readout, theme, ticks);
        }

        // Strip
        if (strip_h > 0) {
            renderBattleCompositionStrip(image, margin, strip_y, width - margin * 2, strip_h, readout, theme, ticks);
        }

        // Weapon dock
        if (dock_h > 0) {
            renderBattleTacticalV2WeaponDock(image, margin, dock_y, width - margin * 2, dock_h,
                    readout, theme, ticks);
        }

        // HUD corner brackets framing the operational area.
        int bracket_x = margin;
        // Brackets start one pixel above the content and run to the content bottom, framing gauge,
        // ladder, strip and dock together.
        int bracket_y = content_top - 1;
        int bracket_w = width - margin * 2;
        int bracket_h = content_bottom - bracket_y;
        battleConsoleCornerBrackets(image, bracket_x, bracket_y, bracket_w, bracket_h,
                withAlpha(theme.accent, 150));

        // Critical alarm flash on outer border.
        if (any_critical || global == BattleTacticalV2State.CRITICAL) {
            // The pulse alpha for CRITICAL is used both when any card is critical and when the
            // global integrity is; the border sits one pixel outside the margin so it does not
            // overwrite the content frame.
            int alpha = battleTacticalV2PulseAlpha(BattleTacticalV2State.CRITICAL, ticks);
            int red = withAlpha(0xFFFF4444, alpha);
            drawBorder(image, margin - 1, margin - 1, width - (margin - 1) * 2,
                    height - (margin - 1) * 2, 1, red);
        }
    }

    /**
     * Strict comparisons: 25.0 is WARNING and 60.0 is NOMINAL, while 24.9 is CRITICAL.
     */
    private static BattleTacticalV2State battleStateForIntegrity(double integrity) {
        if (integrity < 25.0) return BattleTacticalV2State.CRITICAL;
        if (integrity < 60.0) return BattleTacticalV2State.WARNING;
        return BattleTacticalV2State.NOMINAL;
    }

    /**
     * Translucent fill behind the whole console plus one faint line that moves down a pixel per
     * tick and wraps at the panel height.
     */
    private static void battleConsoleBackdrop(NativeImage image, int x, int y, int w, int h,
                                              DisplayTheme theme, long ticks) {
        if (w <= 2 || h <= 2) return;
        fillRect(image, x, y, w, h, withAlpha(theme.bg, 150));
        // Subtle horizontal scanline drifting down the panel.
        int travel = (int) (ticks % Math.max(1, h));
        // Very low alpha so the drifting line only tints whatever is drawn over it.
        int scan = withAlpha(theme.accent, 18);
        drawHLine(image, x, y + travel, w, scan);
    }

    /**
     * Draws a framed sub-panel and returns the y where its content may start: 11 pixels below the
     * top when a title is printed, 2 when the title is null or empty.
     */
    private static int battlePanel(NativeImage image, int x, int y, int w, int h, String title, DisplayTheme theme) {
        fillRect(image, x, y, w, h, withAlpha(theme.bg, 185));
        drawBorder(image, x, y, w, h, 1, theme.border);
        if (title != null && !title.isEmpty()) {
            BitmapFont.drawString(image, title, x + 3, y + 2, theme.dim, 1);
            return y + 11;
        }
        return y + 2;
    }

    /**
     * Draws only the four L-shaped corners; panels under 12 pixels in either direction get none.
     */
    private static void battleConsoleCornerBrackets(NativeImage image, int x, int y, int w, int h, int color) {
        if (w < 12 || h < 12) return;
        // Arm length is a quarter of the shorter side, capped at 8, so a 20-pixel-tall frame gets
        // 5-pixel arms.
        int len = Math.min(8, Math.min(w, h) / 4);
        // top-left
        drawHLine(image, x, y, len, color);
        drawVLine(image, x, y, len, color);
        // top-right
        drawHLine(image, x + w - len, y, len, color);
        drawVLine(image, x + w - 1, y, len, color);
        // bottom-left
        drawHLine(image, x, y + h - 1, len, color);
        drawVLine(image, x, y + h - len, len, color);
        // bottom-right
        drawHLine(image, x + w - len, y + h - 1, len, color);
        drawVLine(image, x + w - 1, y + h - len, len, color);
    }

    /**
     * Fills a ring segment by testing every pixel in the bounding square; angles start at the top
     * and grow clockwise on screen, and sweep_deg is the arc length, not an end angle.
     */
    private static void battleArc(NativeImage image, int cx, int cy, int inner, int outer,
                                  double start_deg, double sweep_deg, int color) {
        // A zero or negative sweep draws nothing, which is how a 0% gauge leaves its active arc
        // empty.
        if (outer <= 0 || sweep_deg <= 0) return;
        int image_w = image.getWidth();
        int image_h = image.getHeight();
        for (int py = cy - outer; py <= cy + outer; py++) {
            if (py < 0 || py >= image_h) continue;
            for (int px = cx - outer; px <= cx + outer; px++) {
                if (px < 0 || px >= image_w) continue;
                int dx = px - cx;
                int dy = py - cy;
                double r = Math.sqrt(dx * dx + dy * dy);
                // Half-pixel tolerance on both radii keeps thin rings from breaking up into gaps.
                if (r < inner - 0.5 || r > outer + 0.5) continue;
                // atan2(dx, -dy) places 0 degrees straight up: a pixel to the right of center
                // gives 90 and one below gives 180.
                double angle = Math.toDegrees(Math.atan2(dx, -dy));
                if (angle < 0) angle += 360.0;
                // Normalizes the offset from the start into 0..360 so starts below zero work; with
                // start -16 and sweep 26, a pixel at 350 degrees gives diff 6 and is drawn.
                double diff = ((angle - start_deg) % 360.0 + 360.0) % 360.0;
                if (diff <= sweep_deg) {
                    TextureGraphRenderer.setPixelBlended(image, px, py, color);
                }
            }
        }
    }

    /**
     * Draws the circular integrity dial: track, glow ring, active arc, tick marks, radar sweep,
     * hub, percentage and state name, in that painting order.
     */
    private static void renderBattleIntegrityGauge(NativeImage image, int cx, int cy, int r,
                                                   BattleTacticalV2Readout readout,
                                                   BattleTacticalV2State global,
                                                   DisplayTheme theme, long ticks) {
        // Clamping keeps the arc within one turn and the printed percentage within 0..100 even for
        // out-of-range readouts.
        double value = Math.max(0.0, Math.min(100.0, readout.globalIntegrity));
        int color = global.color;
        int thickness = Math.max(3, r / 5);
        // Ring thickness is a fifth of the radius, at least 3; with r 40 the ring spans 32 to 40.
        int inner = Math.max(3, r - thickness);

        // Background arc (subdued track)
        battleArc(image, cx, cy, inner, r, 0.0, 360.0, withAlpha(theme.border, 110));
        // Outer glow ring; pulses when critical
        battleArc(image, cx, cy, r, r + 2, 0.0, 360.0,
                withAlpha(color, global == BattleTacticalV2State.CRITICAL ? battleTacticalV2PulseAlpha(global, ticks) / 4 : 30));
        // Active arc
        double endDeg = 360.0 * (value / 100.0);
        // Active arc runs clockwise from the top; 75% gives endDeg 270, ending at the left side.
        battleArc(image, cx, cy, inner, r, 0.0, endDeg, withAlpha(color, 235));
        // Bright leading tick
        if (endDeg > 2.0) {
            // A 6-degree brightened segment ending at the arc's tip; its start is clamped at 0, so
            // very short arcs get the highlight from the top.
            battleArc(image, cx, cy, inner, r, Math.max(0, endDeg - 6.0), 6.0, withAlpha(brighten(color, 1.4f), 255));
        }

        // Major ticks every 30 deg
        int tick_color = withAlpha(theme.dim, 150);
        // Twelve marks, one per 30 degrees, each running from just outside the ring to 2 pixels
        // inside its outer edge, using the same top-zero clockwise convention as battleArc.
        for (int i = 0; i < 12; i++) {
            double anDeg = i * 30.0;
            double anRad = Math.toRadians(anDeg);
            double sx = Math.sin(anRad);
            double sy = Math.cos(anRad);
            int x0 = cx + (int) Math.round(sx * (r + 1));
            int y0 = cy - (int) Math.round(sy * (r + 1));
            int x1 = cx + (int) Math.round(sx * (r - 2));
            int y1 = cy - (int) Math.round(sy * (r - 2));
            TextureGraphRenderer.drawLine(image, x0, y0, x1, y1, tick_color);
        }
        // Radar sweep wedge
        double sweep_deg = (ticks * 5L) % 360L;
        // The sweep turns 5 degrees per tick, one full turn every 72 ticks.
        double sweep_rad = Math.toRadians(sweep_deg);
        double sweep_x = Math.sin(sweep_rad);
        double sweep_y = Math.cos(sweep_rad);
        int line_len = inner - 1;
        int nx = cx + (int) Math.round(sweep_x * line_len);
        int ny = cy - (int) Math.round(sweep_y * line_len);
        // Faint wedge trailing the sweep line
        battleArc(image, cx, cy, 1, inner - 1, sweep_deg - 26.0, 26.0, withAlpha(theme.accent, 32));
        // The trailing wedge drawn just above covers the 26 degrees behind this line and stays
        // inside the inner radius, off the colored ring.
        TextureGraphRenderer.drawLineAA(image, cx, cy, nx, ny, withAlpha(theme.accent, 200));
        // Hub
        TextureGraphRenderer.fillCircle(image, cx, cy, Math.max(1, r / 12), withAlpha(theme.accent, 220));

        // Numeric readout (centered)
        String pct = ((int) Math.round(value)) + "%";
        // Uses double-size text only when the inner radius is at least 18 and the string fits the
        // inner diameter with 4 pixels spare.
        int text_scale = inner >= 18 && BitmapFont.measureString(pct, 2) <= inner * 2 - 4 ? 2 : 1;
        BitmapFont.drawCentered(image, pct, cx - inner, cy - BitmapFont.textHeight(text_scale), inner * 2, color, text_scale);

        // Severity micro-label below
        String micro = global.name();
        // The state name is printed under the percentage and fades with the same pulse alpha used
        // elsewhere for that state.
        BitmapFont.drawCentered(image, micro, cx - inner, cy + 2, inner * 2,
                withAlpha(color, battleTacticalV2PulseAlpha(global, ticks)), 1);
    }

    /**
     * Summarizes block counts from every card's observer voxel map as a three-part proportional
     * bar with a stable/missing/new tally.
     */
    private static void renderBattleCompositionStrip(NativeImage image, int x, int y, int w, int h,
                                                     BattleTacticalV2Readout readout, DisplayTheme theme, long ticks) {
        fillRect(image, x, y, w, h, withAlpha(theme.bg, 170));
        drawBorder(image, x, y, w, h, 1, theme.border);
        BitmapFont.drawString(image, "STRUCTURE", x + 3, y + 2, theme.dim, 1);

        long total_present = 0;
        long total_missing = 0;
        long total_new = 0;
        boolean any = false;
        // Cards without an observer position, or with no cached map, are skipped; any records
        // whether at least one map contributed.
        for (var _c : readout.cards) {
            if (_c.observerPos == null) continue;
            DamageObserverVoxelMap _m = ClientObserverVoxelCache.get(_c.observerPos);
            if (_m == null) continue;
            total_present += _m.presentCount();
            total_missing += _m.missingCount();
            total_new += _m.newCount();
            any = true;
        }
        // Stable blocks are present blocks that are not new, floored at zero so a new count larger
        // than present cannot go negative.
        long total_stable = Math.max(0, total_present - total_new);
        long grand = total_stable + total_missing + total_new;
        int inner_x = x + 3;
        int inner_y = y + 11;
        int inner_w = w - 6;
        int inner_h = Math.max(4, h - 14);
        if (inner_w < 8 || inner_h < 3) return;
        // Shows a placeholder when no map was found or all counts are zero, which also keeps the
        // divisions below from dividing by zero.
        if (!any || grand <= 0L) {
            fillRect(image, inner_x, inner_y, inner_w, inner_h, withAlpha(theme.bg, 200));
            BitmapFont.drawCentered(image, "NO STRUCTURE DATA", inner_x, inner_y + (inner_h - 5) / 2,
                    inner_w, theme.dim, 1);
            return;
        }
        fillRect(image, inner_x, inner_y, inner_w, inner_h, withAlpha(theme.bg, 210));
        int sx = inner_x;
        // Long arithmetic avoids int overflow on large counts; widths truncate, e.g. counts 1/1/1
        // over 100 pixels give 33 and 33.
        int sw = (int) (inner_w * total_stable / grand);
        int mw = (int) (inner_w * total_missing / grand);
        // New takes the remainder so the three segments always fill the bar exactly: 100 - 33 - 33
        // = 34 in the example above.
        int nw = inner_w - sw - mw;
        if (sw > 0) { fillRect(image, sx, inner_y, sw, inner_h, 0xFFFFAA33); sx += sw; }
        if (mw > 0) { fillRect(image, sx, inner_y, mw, inner_h, 0xFFFF4444); sx += mw; }
        if (nw > 0) { fillRect(image, sx, inner_y, nw, inner_h, theme.accent); }
        // Scanline within bar
        int scan = (int) ((ticks * 3L) % Math.max(1, inner_w));
        // A bright one-pixel line crosses the bar at 3 pixels per tick, wrapping at the bar width.
        fillRect(image, inner_x + scan, inner_y, 1, inner_h, withAlpha(0xFFFFFFFF, 70));
        drawBorder(image, inner_x, inner_y, inner_w, inner_h, 1, theme.border);
        // Tally is stable/missing/new in the same left-to-right order as the bar segments.
        String tally = total_stable + "/" + total_missing + "/" + total_new;
        BitmapFont.drawRight(image, tally, x + w - 4, y + 2, theme.dim, 1);
    }

    /**
     * Lists cards top to bottom as 15-pixel rows with a state-tinted category chip, truncated
     * name, percentage and mini health bar, and reports how many did not fit.
     */
    private static void renderBattleTacticalV2Ladder(NativeImage image, int x, int y, int w, int h,
                                                     BattleTacticalV2Readout readout, DisplayTheme theme, long ticks) {
        fillRect(image, x, y, w, h, withAlpha(theme.bg, 140));
        drawBorder(image, x, y, w, h, 1, theme.border);
        BitmapFont.drawString(image, "SENSORS", x + 3, y + 2, theme.dim, 1);

        int row_h = 15;
        int row_y = y + 11;
        // Rows that fit below the 11-pixel title: (h - 12) / 15, so a 177-pixel ladder shows 11
        // rows.
        int max_rows = Math.max(0, (h - 13 + 1) / row_h);
        int rows = Math.min(max_rows, readout.cards.size());
        for (int i = 0; i < rows; i++) {
            BattleTacticalV2Card card = readout.cards.get(i);
            int row_top = row_y + i * row_h;
            // Each row box is 14 pixels tall, leaving a one-pixel gap before the next row.
            fillRect(image, x + 2, row_top, w - 4, row_h - 1, withAlpha(theme.bg, 180));
            drawBorder(image, x + 2, row_top, w - 4, row_h - 1, 1, theme.border);
            // Category chip tinted by state
            int dot_x = x + 4;
            int dot_y = row_top + 2;
            fillRect(image, dot_x, dot_y, 12, 10, withAlpha(card.state.color, 90));
            // The chip box is fixed at 12 by 10 pixels, and the text returned for the category is
            // centered in it.
            String chip = battleTacticalV2CategoryChip(card.category);
            BitmapFont.drawCentered(image, chip, dot_x, dot_y + 2, 12, card.state.color, 1);
            // Name + health micro-bar
            int name_x = dot_x + 12 + 3;
            String pct = ((int) Math.round(card.healthPercent)) + "%";
            int pct_w = BitmapFont.measureString(pct, 1);
            // Name space is what remains after the chip, the percentage text and padding.
            int name_w = w - 4 - pct_w - 6 - (name_x - x);
            // The character cap passed to truncate is a quarter of that width in pixels, never
            // below 3.
            int cap = Math.max(3, name_w / 4);
            String label = truncate(card.name, cap);
            BitmapFont.drawString(image, label, name_x, row_top + 2, theme.text, 1);
            BitmapFont.drawRight(image, pct, x + w - 5, row_top + 2, card.state.color, 1);
            // Mini health bar
            int bar_y = row_top + (row_h - 1) - 3 - 2;
            int bar_x = name_x;
            int bar_w = (x + w - 5) - bar_x;
            if (bar_w > 4) {
                fillRect(image, bar_x, bar_y, bar_w, 3, withAlpha(theme.bg, 220));
                // Fill is the clamped health share of the bar's inner width; 50% of a 42-pixel bar
                // gives 20 lit pixels, kept within 0 and bar_w - 2.
                int fill = Math.max(0, Math.min(bar_w - 2,
                        Math.round((float) (Math.max(0, Math.min(100, card.healthPercent)) / 100.0) * (bar_w - 2))));
                if (fill > 0) fillRect(image, bar_x + 1, bar_y + 1, fill, 1,
                        withAlpha(card.state.color, battleTacticalV2PulseAlpha(card.state, ticks)));
            }
        }
        // Cards beyond the visible rows are counted in a "+N" label at the bottom-right corner.
        if (readout.cards.size() > rows) {
            int remain = readout.cards.size() - rows;
            BitmapFont.drawRight(image, "+" + remain, x + w - 4, y + h - 8, theme.dim, 1);
        }
    }

    /**
     * Plots the bridge and card anchors on a top-down X/Z map scaled to fit all of them, with each
     * anchor as a state-colored square.
     */
    private static void renderBattleTacticalV2DamageMap(NativeImage image, int x, int y, int w, int h,
                                                        BattleTacticalV2Readout readout, DisplayTheme theme, long ticks) {
        fillRect(image, x, y, w, h, withAlpha(theme.bg, 160));
        drawBorder(image, x, y, w, h, 1, theme.border);
        BitmapFont.drawString(image, "DAMAGE MAP", x + 3, y + 2, theme.dim, 1);

        int inner_x = x + 4;
        int inner_y = y + 11;
        int inner_w = w - 8;
        int inner_h = h - 13;
        // Maps smaller than 16 pixels in either direction draw only the frame and title.
        if (inner_w < 16 || inner_h < 16) return;

        // Compute bounds across bridge + all anchors.
        int min_x = Integer.MAX_VALUE, max_x = Integer.MIN_VALUE;
        int min_z = Integer.MAX_VALUE, max_z = Integer.MIN_VALUE;
        // Bounds cover the bridge and every non-null anchor; if none exist the placeholder is
        // drawn instead of dividing by an undefined span.
        boolean hasBounds = false;
        if (readout.bridgePos != null) {
            min_x = Math.min(min_x, readout.bridgePos.getX());
            max_x = Math.max(max_x, readout.bridgePos.getX());
            min_z = Math.min(min_z, readout.bridgePos.getZ());
            max_z = Math.max(max_z, readout.bridgePos.getZ());
            hasBounds = true;
        }
        for (var _c : readout.cards) {
            if (_c.anchor == null) continue;
            min_x = Math.min(min_x, _c.anchor.getX());
            max_x = Math.max(max_x, _c.anchor.getX());
            min_z = Math.min(min_z, _c.anchor.getZ());
            max_z = Math.max(max_z, _c.anchor.getZ());
            hasBounds = true;
        }
        if (!hasBounds) {
            BitmapFont.drawCentered(image, "no position data", inner_x, inner_y + inner_h / 2 - 3,
                    inner_w, theme.dim, 1);
            return;
        }
        // Spans are floored at 1 so a single point or a straight line of points still scales.
        int span_x = Math.max(1, max_x - min_x);
        int span_z = Math.max(1, max_z - min_z);
        // One square span is used for both axes, padded by 8 blocks; bridge at x 100 and an anchor
        // at x 120 on the same z give span 28 around center 110.
        int span = Math.max(span_x, span_z) + 8;
        int cx = (min_x + max_x) / 2;
        int cz = (min_z + max_z) / 2;
        // Origin is half a span before the center, so in that example ox is 96 and the bridge
        // lands 4/28 of the width in.
        int ox = cx - span / 2;
        int oz = cz - span / 2;

        // Bridge marker.
        if (readout.bridgePos != null) {
            // Integer division after the multiply keeps sub-block precision before scaling to
            // pixels.
            int bx = inner_x + ((readout.bridgePos.getX() - ox) * inner_w) / span;
            int by = inner_y + ((readout.bridgePos.getZ() - oz) * inner_h) / span;
            fillRect(image, bx - 2, by - 2, 5, 5, theme.text);
            fillRect(image, bx - 1, by - 1, 3, 3, withAlpha(theme.bg, 220));
            fillRect(image, bx, by, 1, 1, theme.text);
        }

        // Anchors as squares colored by state.
        for (var _c : readout.cards) {
            if (_c.anchor == null) continue;
            int bx = inner_x + ((_c.anchor.getX() - ox) * inner_w) / span;
            int by = inner_y + ((_c.anchor.getZ() - oz) * inner_h) / span;
            // Square side is half the card's diameter, clamped to 2..6 pixels, and centered on the
            // anchor's mapped point.
            int radius = Math.max(2, Math.min(6, _c.diameter / 2));
            fillRect(image, bx - radius / 2, by - radius / 2, radius, radius,
                    withAlpha(_c.state.color, battleTacticalV2PulseAlpha(_c.state, ticks)));
            drawBorder(image, bx - radius / 2, by - radius / 2, radius, radius, 1, _c.state.color);
        }
    }

}
