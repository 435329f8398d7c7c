/*
 * Turns the data channels of a selected source into an induction-heater panel and draws it in two
 * ways: into a NativeImage texture with BitmapFont, and onto a GuiGraphics screen with the game
 * Font. Both drawing paths first call resolveInductionHeaterReadout, which passes each metric's
 * key and display name to findMetric and folds the results into one immutable readout. A null
 * readout makes either path draw a "Waiting for heater data" placeholder instead. Otherwise each
 * path lays out a title, a tier badge, an animated coil disc with a clockwise charge arc, and coil
 * and cooking cards. The caller's tick counter drives the pulses, sparks and blinking, and nothing
 * is stored between calls.
 */
package com.alsator.renderer;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.DisplayTheme;
import com.alsator.display.StatsDisplaySettings;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-only, because the class uses client font and graphics types that the dedicated server
 * does not have.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /**
     * Snapshot of one heater taken at draw time. The seconds fields use -1 when their channel is
     * missing, and the drawers read any value below -0.5 as "no estimate". The booleans come from
     * testing the channel value against 0.5.
     */
    private record InductionHeaterReadout(
        int tier,
        String tierLabel,
        int tierColor,
        float chargePct,
        float drawSu,
        float rpm,
        boolean hasCoil,
        float coilHealthPct,
        float coilSeconds,
        boolean cooking,
        boolean cookDone,
        float cookPct,
        float cookSeconds,
        String cookItem,
        int cookCount
    ) {}

    /**
     * Mutable holder for the chosen source. This file reads label directly and hands the whole
     * object to findMetric and cycleText. The diesel and aero collections start empty rather than
     * null, so code that fills them needs no null check.
     */
    private static final class SourceSelection {
        String sourceId;
        String sourceType;
        String label;
        BlockPos sourcePos;
        boolean live;
        String authorityLabel;
        StatsDisplaySettings settings;
        List<StatsDisplayPanelBE.DataChannel> channels;
        List<SourceSelection> dieselReserveSources = new ArrayList<>();
        LinkedHashMap<String, SourceSelection> aeroSourcesByType = new LinkedHashMap<>();
        int aeroSourceCount;
        int aeroLiveSourceCount;
        int cycleIndex;
        int cycleCount;
    }

    /**
     * Each missing channel falls back to a default: 0 for numbers and flags, and -1 for the two
     * time estimates. The result is null only when tier, charge and draw are all missing.
     */
    private static InductionHeaterReadout resolveInductionHeaterReadout(SourceSelection selection) {
        StatsDisplayPanelBE.DataChannel tierChannel = findMetric(selection, "heat_level", "Heat Level");
        StatsDisplayPanelBE.DataChannel chargeChannel = findMetric(selection, "charge_pct", "Charge %");
        StatsDisplayPanelBE.DataChannel drawChannel = findMetric(selection, "draw_su", "SU Draw");
        StatsDisplayPanelBE.DataChannel rpmChannel = findMetric(selection, "rpm", "RPM");
        // RPM alone does not count as heater data, so a source exposing only rpm still shows the
        // waiting placeholder.
        if (tierChannel == null && chargeChannel == null && drawChannel == null) {
            return null;
        }
        // Rounds the tier value, then clamps it to 0..3. For example, 2.6 becomes 3, 7 becomes 3
        // and -1 becomes 0, so the label switch and the tier color always get a valid tier.
        int tier = Math.max(0, Math.min(3, Math.round(valueOr(tierChannel, 0.0F))));
        String tierLabel = switch (tier) {
            case 3 -> "SUPERHEATED";
            case 2 -> "KINDLED";
            case 1 -> "WARM";
            default -> "IDLE";
        };
        StatsDisplayPanelBE.DataChannel coilPresent = findMetric(selection, "coil_present", "Coil");
        StatsDisplayPanelBE.DataChannel coilHealth = findMetric(selection, "coil_health_pct", "Coil Health");
        StatsDisplayPanelBE.DataChannel coilSeconds = findMetric(selection, "coil_seconds", "Coil Time");
        StatsDisplayPanelBE.DataChannel cooking = findMetric(selection, "cooking", "Cooking");
        StatsDisplayPanelBE.DataChannel cookDone = findMetric(selection, "cook_done", "Ready");
        StatsDisplayPanelBE.DataChannel cookPct = findMetric(selection, "cook_pct", "Cook %");
        StatsDisplayPanelBE.DataChannel cookSeconds = findMetric(selection, "cook_seconds", "Cook Time");
        StatsDisplayPanelBE.DataChannel cookItem = findMetric(selection, "cook_item", "Cook Item");
        // The cook item channel carries two things: its label is the item name and its value is
        // the stack count. The count is rounded and floored at 0, so 2.4 becomes 2.
        return new InductionHeaterReadout(
            tier,
            tierLabel,
            heaterTierColor(tier),
            valueOr(chargeChannel, 0.0F),
            valueOr(drawChannel, 0.0F),
            valueOr(rpmChannel, 0.0F),
            valueOr(coilPresent, 0.0F) > 0.5F,
            valueOr(coilHealth, 0.0F),
            valueOr(coilSeconds, -1.0F),
            valueOr(cooking, 0.0F) > 0.5F,
            valueOr(cookDone, 0.0F) > 0.5F,
            valueOr(cookPct, 0.0F),
            valueOr(cookSeconds, -1.0F),
            cookItem != null ? labelOr(cookItem, "") : "",
            Math.max(0, Math.round(valueOr(cookItem, 0.0F)))
        );
    }

    /**
     * A plate counts as loaded only when the count is positive and the item name is not "Empty" in
     * any letter case. A channel reading "empty" with a count of 3 still shows the empty-plate
     * card.
     */
    private static boolean heaterHasCook(InductionHeaterReadout readout) {
        return readout.cookCount() > 0 && !"Empty".equalsIgnoreCase(readout.cookItem());
    }

    /**
     * Health above 50 is green and above 20 is amber; anything else is red. Exactly 50 is amber
     * and exactly 20 is red.
     */
    private static int heaterHealthColor(float healthPct) {
        if (healthPct > 50.0F) {
            return 0xFF62D962;
        }
        if (healthPct > 20.0F) {
            return 0xFFFFB020;
        }
        return 0xFFE04030;
    }

    private static void renderInductionHeaterTexture(NativeImage image, SourceSelection selection, DisplayTheme theme, long tick) {
        InductionHeaterReadout readout = resolveInductionHeaterReadout(selection);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for heater data");
            return;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        // Padding scales with width but is never below 8. A 420-wide image gets 15.
        int pad = Math.max(8, width / 28);
        int titleScale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "INDUCTION HEATER", pad, pad, theme.text, titleScale);
        BitmapFont.drawRight(image, cycleText(selection), width - pad, pad, theme.dim, 1);
        // The character budget assumes 6 px per glyph times the title scale. At width 420 (pad 15,
        // scale 2) that is (420 - 30) / 12 = 32 characters, and never fewer than 12.
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - pad * 2) / (6 * Math.max(1, titleScale)))),
            pad, pad + BitmapFont.textHeight(titleScale) + 3, theme.dim, 1);

        int badgeWidth = 104;
        // The badge sits right-aligned on the same row as the source label, just below the title
        // line.
        drawBadgeTexture(image, width - pad - badgeWidth, pad + BitmapFont.textHeight(titleScale) + 1, badgeWidth, 12, readout.tierLabel(), readout.tierColor());

        int topY = pad + BitmapFont.textHeight(titleScale) + 22;
        // 62 px are held back below the coil for the charge percentage and the cards.
        int usableHeight = height - topY - 62;
        // The radius is half the usable height, capped at a sixth of the width, and never below
        // 22. A 420-wide image caps it at 70.
        int radius = Math.max(22, Math.min(usableHeight / 2, width / 6));
        int centerX = pad + radius + 6;
        int centerY = topY + radius + 2;
        drawInductionCoilTexture(image, centerX, centerY, radius, readout, theme, tick);

        BitmapFont.drawCentered(image, String.format("%.0f%%", readout.chargePct()), centerX - radius, centerY + radius + 6,
            radius * 2, readout.tierColor(), 1);

        int rightX = centerX + radius + 16;
        int rightWidth = width - pad - rightX;
        // The stats column beside the coil is drawn only when at least 60 px remain to its right.
        if (rightWidth >= 60) {
            int drawY = topY + 2;
            BitmapFont.drawString(image, "SU DRAW", rightX, drawY, theme.dim, 1);
            BitmapFont.drawString(image, formatCompact(readout.drawSu()) + " SU", rightX, drawY + 11, theme.text, rightWidth >= 130 ? 2 : 1);
            // The vertical step follows the scale used for the SU figure above it: 34 px after the
            // scale-2 text, 24 px after scale 1.
            drawY += rightWidth >= 130 ? 34 : 24;
            BitmapFont.drawString(image, "@ " + Math.round(readout.rpm()) + " RPM", rightX, drawY, theme.dim, 1);
            drawY += 16;

            int barWidth = rightWidth;
            int barHeight = 6;
            drawHeaterMeterTexture(image, rightX, drawY, barWidth, barHeight, readout.chargePct() / 100.0F, readout.tierColor(), theme);
            BitmapFont.drawString(image, "THERMAL CHARGE", rightX, drawY + 9, theme.dim, 1);
        }

        int cardsTop = centerY + radius + 18;
        int cardGap = 8;
        // The two cards split the width left between the paddings, with an 8 px gap between them.
        int cardWidth = (width - pad * 2 - cardGap) / 2;
        int cardHeight = Math.max(28, height - cardsTop - pad);
        if (cardHeight >= 24 && cardWidth >= 40) {
            drawHeaterCoilCardTexture(image, pad, cardsTop, cardWidth, cardHeight, readout, theme);
            drawHeaterCookCardTexture(image, pad + cardWidth + cardGap, cardsTop, cardWidth, cardHeight, readout, theme, tick);
        }
    }

    /**
     * Clamps the fill to 0..1 before scaling, so values over 100% or below zero cannot draw past
     * the bar. Example: width 100 at 0.37 fills 37 px. The border is drawn last so it stays on top
     * of the fill.
     */
    private static void drawHeaterMeterTexture(NativeImage image, int x, int y, int width, int height, float fillPct, int color, DisplayTheme theme) {
        float clamped = Math.max(0.0F, Math.min(1.0F, fillPct));
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.8F));
        TextureGraphRenderer.fillRect(image, x, y, Math.round(width * clamped), height, color);
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, darken(theme.border, 0.9F));
    }

    /**
     * Without a coil only "NO COIL" is shown. Otherwise it shows the health percentage in its
     * health color, a matching meter, and a time line.
     */
    private static void drawHeaterCoilCardTexture(NativeImage image, int x, int y, int width, int height, InductionHeaterReadout readout, DisplayTheme theme) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.92F));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        BitmapFont.drawString(image, "INDUCTION COIL", x + 4, y + 4, theme.dim, 1);
        if (!readout.hasCoil()) {
            BitmapFont.drawCentered(image, "NO COIL", x, y + height / 2 - 3, width, 0xFFB84040, 1);
            return;
        }
        int healthColor = heaterHealthColor(readout.coilHealthPct());
        BitmapFont.drawString(image, String.format("%.0f%%", readout.coilHealthPct()), x + 4, y + 15, healthColor, 1);
        drawHeaterMeterTexture(image, x + 4, y + 26, width - 8, 6, readout.coilHealthPct() / 100.0F, healthColor, theme);
        // A seconds value below -0.5 is the -1 default or any negative value, and it is shown as
        // "holds" instead of a countdown.
        String subline = readout.coilSeconds() < -0.5F
            ? "holds"
            : heaterTimeText(readout.coilSeconds()) + " left";
        BitmapFont.drawString(image, subline, x + 4, y + 36, theme.text, 1);
    }

    /**
     * An empty plate shows only a placeholder. A loaded plate shows the item line, then either a
     * blinking READY or a progress meter with time left.
     */
    private static void drawHeaterCookCardTexture(NativeImage image, int x, int y, int width, int height, InductionHeaterReadout readout, DisplayTheme theme, long tick) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.92F));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        BitmapFont.drawString(image, "COOKING", x + 4, y + 4, theme.dim, 1);
        if (!heaterHasCook(readout)) {
            BitmapFont.drawCentered(image, "EMPTY PLATE", x, y + height / 2 - 3, width, theme.dim, 1);
            return;
        }
        // The item line is cut to fit 6 px glyphs inside a 4 px margin on each side, keeping at
        // least 6 characters.
        String itemLine = truncate(readout.cookCount() + "x " + readout.cookItem(), Math.max(6, (width - 8) / 6));
        BitmapFont.drawString(image, itemLine, x + 4, y + 15, theme.text, 1);
        if (readout.cookDone()) {
            // Alternates between two greens every 8 ticks: ticks 0–7 are bright and ticks 8–15 are
            // dark.
            int pulse = tick / 8L % 2L == 0L ? 0xFF62D962 : 0xFF3AA53A;
            BitmapFont.drawString(image, "READY", x + 4, y + 26, pulse, 1);
        } else {
            drawHeaterMeterTexture(image, x + 4, y + 26, width - 8, 6, readout.cookPct() / 100.0F, readout.tierColor(), theme);
            String subline = readout.cookSeconds() < -0.5F
                ? "no heat"
                : heaterTimeText(readout.cookSeconds()) + " left";
            BitmapFont.drawString(image, String.format("%.0f%%  %s", readout.cookPct(), subline), x + 4, y + 36, theme.dim, 1);
        }
    }

    /**
     * Draws in layers, each over the last: a dark backing disc, a pulsing tier glow, copper rings,
     * the charge arc, the core, and sparks at tier 2 and above.
     */
    private static void drawInductionCoilTexture(NativeImage image, int centerX, int centerY, int radius, InductionHeaterReadout readout, DisplayTheme theme, long tick) {
        // Sine pulse in 0..1 with a period of about 2π / 0.18 ≈ 35 ticks. It drives the glow size,
        // the glow alpha and the core brightness.
        float pulse = 0.5F + 0.5F * (float) Math.sin(tick * 0.18);
        TextureGraphRenderer.fillCircle(image, centerX, centerY, radius + 3, darken(theme.graphBg, 0.62F));

        if (readout.tier() >= 1) {
            // The glow radius swings between 35% and 50% of the coil radius. The alpha grows with
            // both pulse and tier: tier 3 at full pulse gives 70 + 110 = 180.
            int glowRadius = Math.max(4, (int) (radius * (0.35F + 0.15F * pulse)));
            int glowAlpha = Math.min(220, Math.round(70.0F + 110.0F * pulse * (readout.tier() / 3.0F)));
            TextureGraphRenderer.fillCircle(image, centerX, centerY, glowRadius, TextureGraphRenderer.withAlpha(readout.tierColor(), glowAlpha));
        }

        // Ring spacing is (radius - 6) / ringCount in integer math. With radius 70 there are 11
        // rings, 5 px apart, from 67 down to 17. The break stops rings from getting smaller than 4
        // px.
        int ringCount = Math.max(3, radius / 6);
        for (int ring = 0; ring < ringCount; ring++) {
            int ringRadius = radius - 3 - ring * ((radius - 6) / ringCount);
            if (ringRadius < 4) {
                break;
            }
            // Alternates two darkenings of one copper color so neighbouring rings stay distinct.
            int color = darken(0xFFB87333, ring % 2 == 0 ? 0.75F : 0.5F);
            drawHeaterRingTexture(image, centerX, centerY, ringRadius, color);
        }

        // Charge arc, clockwise from the top
        float sweep = Math.max(0.0F, Math.min(1.0F, readout.chargePct() / 100.0F));
        // The x offset uses sin and the y offset subtracts cos. So angle 0 is straight up, and the
        // arc grows clockwise because screen y points down. The step count is about the arc length
        // in pixels, at least 12. The three bands at radius, radius-1 and radius-2 make the arc 3
        // px thick.
        if (sweep > 0.0F) {
            double sweepAngle = sweep * 2.0F * Math.PI;
            int steps = Math.max(12, (int) (sweepAngle * radius));
            for (int i = 0; i <= steps; i++) {
                double angle = sweepAngle * i / steps;
                for (int band = 0; band < 3; band++) {
                    int px = centerX + (int) Math.round(Math.sin(angle) * (radius - band));
                    int py = centerY - (int) Math.round(Math.cos(angle) * (radius - band));
                    TextureGraphRenderer.setPixelBlended(image, px, py, readout.tierColor());
                }
            }
        }

        // Above tier 0 the core is brightened by up to 30% with the pulse. At tier 0 it uses a
        // dimmed border color instead.
        int coreColor = readout.tier() >= 1
            ? brighten(readout.tierColor(), 1.0F + 0.3F * pulse)
            : darken(theme.border, 0.85F);
        TextureGraphRenderer.fillCircle(image, centerX, centerY, Math.max(3, radius / 6), coreColor);

        // Eight sparks sit on a rotating ring at half the radius. Each rises from the center,
        // wrapping every max(6, radius) px, and fades as it rises (alpha 180 - 6 per pixel, never
        // below 30). The offset spark * 7 staggers their heights.
        if (readout.tier() >= 2) {
            for (int spark = 0; spark < 8; spark++) {
                double angle = spark * (Math.PI / 4.0) + tick * 0.05;
                int dy = (int) ((tick * 2L + spark * 7) % Math.max(6, radius));
                int px = centerX + (int) (Math.cos(angle) * (radius * 0.5));
                int py = centerY - dy;
                TextureGraphRenderer.setPixelBlended(image, px, py, TextureGraphRenderer.withAlpha(readout.tierColor(), Math.max(30, 180 - dy * 6)));
            }
        }
    }

    private static void drawHeaterRingTexture(NativeImage image, int centerX, int centerY, int radius, int color) {
        // The step count is about the circumference in pixels, at least 16, so neighbouring
        // samples land roughly 1 px apart and the ring has no gaps.
        int steps = Math.max(16, (int) (Math.PI * 2.0 * radius));
        for (int i = 0; i < steps; i++) {
            double angle = Math.PI * 2.0 * i / steps;
            int px = centerX + (int) Math.round(Math.cos(angle) * radius);
            int py = centerY + (int) Math.round(Math.sin(angle) * radius);
            TextureGraphRenderer.setPixelBlended(image, px, py, color);
        }
    }

    /**
     * Screen version of the panel. The coil is centered horizontally with the charge and SU lines
     * beneath it, then the two cards, then a sparkline of SU draw. At tier 3 the outer border
     * flashes.
     */
    private static void renderInductionHeaterGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
        SourceSelection selection, DisplayTheme theme, long tick) {
        InductionHeaterReadout readout = resolveInductionHeaterReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(graphics, font, x, y, width, height, theme, "Waiting for heater data");
            return;
        }

        int pad = Math.max(10, width / 28);
        graphics.drawString(font, "INDUCTION HEATER", x + pad, y + pad - 2, theme.text);
        // 130 px are held back on the right for the 122-wide badge and its gap.
        graphics.drawString(font, truncateGui(font, selection.label, width - pad * 2 - 130), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(graphics, font, x + width - pad - 122, y + pad - 2, 122, 16, readout.tierLabel(), readout.tierColor());

        // The radius is the smaller of a fifth of the height and an eighth of the width, and at
        // least 28. A 400×300 panel gets min(60, 50) = 50.
        int radius = Math.max(28, Math.min(height / 5, width / 8));
        int centerX = x + width / 2;
        int centerY = y + pad + 26 + radius;
        drawInductionCoilGui(graphics, centerX, centerY, radius, readout, theme, tick);
        graphics.drawCenteredString(font, String.format("%.0f%% CHARGE", readout.chargePct()), centerX, centerY + radius + 6, readout.tierColor());
        graphics.drawCenteredString(font, formatCompact(readout.drawSu()) + " SU  @  " + Math.round(readout.rpm()) + " RPM",
            centerX, centerY + radius + 18, theme.text);

        int cardsTop = centerY + radius + 34;
        // Card height is floored at 40. The 30 px subtracted leaves room for the sparkline below.
        int cardHeight = Math.max(40, y + height - cardsTop - pad - 30);
        int cardWidth = (width - pad * 2 - 10) / 2;
        drawHeaterCoilPanelGui(graphics, font, x + pad, cardsTop, cardWidth, cardHeight, readout, theme);
        drawHeaterCookPanelGui(graphics, font, x + pad + cardWidth + 10, cardsTop, cardWidth, cardHeight, readout, theme, tick);

        int sparkTop = cardsTop + cardHeight + 10;
        int sparkHeight = Math.max(20, y + height - sparkTop - pad);
        // The channel is looked up again here because the readout keeps only the current value,
        // while the sparkline needs the channel's history store.
        StatsDisplayPanelBE.DataChannel drawChannel = findMetric(selection, "draw_su", "SU Draw");
        if (drawChannel != null && sparkHeight > 16) {
            drawSparklineGui(graphics, x + pad, sparkTop, width - pad * 2, sparkHeight,
                drawChannel.getStore(), font, theme, readout.tierColor(), "SU draw");
        }

        // At tier 3 the outer border is drawn only on every other 5-tick span, which makes it
        // blink.
        if (readout.tier() >= 3 && tick / 5L % 2L == 0L) {
            borderGui(graphics, x + 1, y + 1, width - 2, height - 2, readout.tierColor());
        }
    }

    /**
     * The screen coil card has more room than the texture card, so it adds "Warm only" when there
     * is no coil and spells out the holding and remaining states.
     */
    private static void drawHeaterCoilPanelGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
        InductionHeaterReadout readout, DisplayTheme theme) {
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.9F));
        borderGui(graphics, x, y, width, height, theme.border);
        graphics.drawString(font, "INDUCTION COIL", x + 5, y + 4, theme.dim);
        if (!readout.hasCoil()) {
            graphics.drawCenteredString(font, "NO COIL", x + width / 2, y + height / 2 - 4, 0xFFB84040);
            graphics.drawCenteredString(font, "Warm only", x + width / 2, y + height / 2 + 8, theme.dim);
            return;
        }
        int healthColor = heaterHealthColor(readout.coilHealthPct());
        graphics.drawString(font, String.format("%.0f%% health", readout.coilHealthPct()), x + 5, y + 18, healthColor);
        int barY = y + 32;
        graphics.fill(x + 5, barY, x + width - 5, barY + 8, darken(theme.graphBg, 0.75F));
        // The fill width is clamped to 0..1 of the inner bar, so a health value over 100% stays
        // inside the border.
        graphics.fill(x + 5, barY, x + 5 + Math.round((width - 10) * Math.max(0.0F, Math.min(1.0F, readout.coilHealthPct() / 100.0F))),
            barY + 8, healthColor);
        borderGui(graphics, x + 5, barY, width - 10, 8, darken(theme.border, 0.9F));
        String subline = readout.coilSeconds() < -0.5F
            ? "Holds (not wearing)"
            : heaterTimeText(readout.coilSeconds()) + " remaining";
        graphics.drawString(font, subline, x + 5, barY + 14, theme.text);
    }

    private static void drawHeaterCookPanelGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
        InductionHeaterReadout readout, DisplayTheme theme, long tick) {
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.9F));
        borderGui(graphics, x, y, width, height, theme.border);
        graphics.drawString(font, "COOKING", x + 5, y + 4, theme.dim);
        if (!heaterHasCook(readout)) {
            graphics.drawCenteredString(font, "Empty plate", x + width / 2, y + height / 2 - 4, theme.dim);
            return;
        }
        graphics.drawString(font, truncateGui(font, readout.cookCount() + "x " + readout.cookItem(), width - 10), x + 5, y + 18, theme.text);
        int barY = y + 32;
        if (readout.cookDone()) {
            // When cooking is done the whole bar blinks between two greens every 8 ticks, in step
            // with the texture card's READY text.
            graphics.fill(x + 5, barY, x + width - 5, barY + 8, tick / 8L % 2L == 0L ? 0xFF62D962 : 0xFF3AA53A);
            borderGui(graphics, x + 5, barY, width - 10, 8, 0xFF62D962);
            graphics.drawString(font, "READY TO COLLECT", x + 5, barY + 14, 0xFF62D962);
        } else {
            graphics.fill(x + 5, barY, x + width - 5, barY + 8, darken(theme.graphBg, 0.75F));
            graphics.fill(x + 5, barY, x + 5 + Math.round((width - 10) * Math.max(0.0F, Math.min(1.0F, readout.cookPct() / 100.0F))),
                barY + 8, readout.tierColor());
            borderGui(graphics, x + 5, barY, width - 10, 8, darken(theme.border, 0.9F));
            String subline = readout.cookSeconds() < -0.5F
                ? "paused (no heat)"
                : heaterTimeText(readout.cookSeconds()) + " left";
            graphics.drawString(font, String.format("%.0f%%  %s", readout.cookPct(), subline), x + 5, barY + 14, theme.dim);
        }
    }

    /**
     * Same layering as the texture coil, with these differences: rings are spaced from radius / 7,
     * the arc is built from 3×3 fills at half the texture's step density (at least 24 steps), the
     * core does not pulse, and there are no sparks.
     */
    private static void drawInductionCoilGui(GuiGraphics graphics, int centerX, int centerY, int radius,
        InductionHeaterReadout readout, DisplayTheme theme, long tick) {
        float pulse = 0.5F + 0.5F * (float) Math.sin(tick * 0.18);
        fillDiscGui(graphics, centerX, centerY, radius + 3, darken(theme.graphBg, 0.6F));
        if (readout.tier() >= 1) {
            int glowRadius = Math.max(4, (int) (radius * (0.4F + 0.2F * pulse)));
            fillDiscGui(graphics, centerX, centerY, glowRadius,
                heaterWithAlpha(readout.tierColor(), Math.min(210, Math.round(60.0F + 120.0F * pulse * (readout.tier() / 3.0F)))));
        }

        int ringCount = Math.max(3, radius / 7);
        for (int ring = 0; ring < ringCount; ring++) {
            int ringRadius = radius - 3 - ring * ((radius - 6) / ringCount);
            if (ringRadius < 4) {
                break;
            }
            drawRingGui(graphics, centerX, centerY, ringRadius, darken(0xFFB87333, ring % 2 == 0 ? 0.8F : 0.55F));
        }

        // Charge arc, clockwise from the top
        float sweep = Math.max(0.0F, Math.min(1.0F, readout.chargePct() / 100.0F));
        if (sweep > 0.0F) {
            double sweepAngle = sweep * 2.0F * Math.PI;
            int steps = Math.max(24, (int) (sweepAngle * radius / 2.0));
            for (int i = 0; i <= steps; i++) {
                double angle = sweepAngle * i / steps;
                int px = centerX + (int) Math.round(Math.sin(angle) * radius);
                int py = centerY - (int) Math.round(Math.cos(angle) * radius);
                // fill treats its end coordinates as exclusive, so px-1..px+2 covers a 3×3 square
                // centered on the sample.
                graphics.fill(px - 1, py - 1, px + 2, py + 2, readout.tierColor());
            }
        }

        int coreRadius = Math.max(3, radius / 6);
        int coreColor = readout.tier() >= 1
            ? readout.tierColor()
            : darken(theme.border, 0.85F);
        fillDiscGui(graphics, centerX, centerY, coreRadius, coreColor);
    }

    /**
     * Fills one 1 px row per dy, with a half-width of sqrt(r² - dy²) truncated to an int. With r =
     * 5 and dy = 3 that gives dx = 4, so the row spans centerX-4..centerX+4. The +1 on the row's
     * end is needed because the fill end is exclusive.
     */
    private static void fillDiscGui(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        for (int dy = -radius; dy <= radius; dy++) {
            int dx = (int) Math.sqrt((double) radius * radius - dy * dy);
            graphics.fill(centerX - dx, centerY + dy, centerX + dx + 1, centerY + dy + 1, color);
        }
    }

}
