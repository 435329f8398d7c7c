/*
 * Draws specialized stats panels in two parallel forms: rasterized into a NativeImage through
 * TextureGraphRenderer and BitmapFont, or drawn live through GuiGraphics with the game Font. Most
 * visuals come as Texture and Gui pairs that share the same layout arithmetic, with larger minimum
 * sizes and spacing in the Gui versions. The lower stress area starts in a render*Lower method,
 * which splits the space into a grade column and a right column. It builds one
 * StressHistorySnapshot and hands it to both the summary cards and the history graph. Pinned HUD
 * helpers pass their colors through applyPinnedHudOpacity, and all inputs arrive as parameters
 * rather than shared fields.
 */
package com.alsator.renderer;

import com.alsator.data.TimeSeriesStore;
import com.alsator.display.DisplayTheme;
import com.alsator.efficiency.EfficiencyDimension;
import com.alsator.efficiency.EfficiencyScore;
import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side only; every member shown is static, so rendering depends only on the arguments of
 * each call.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /**
     * One summarized stress window, built once per layout so the summary cards and the history
     * graph read the same numbers. sampleCount gates placeholders: the cards show "--" at zero
     * samples, and DELTA needs at least two. The record holds the data array reference itself.
     */
    private record StressHistorySnapshot(float[] data, float peak, float average, float range, float delta,
            int windowSeconds, int sampleCount) {}

    /**
     * Small filled badge with a centered label.
     */
    private static void drawBadgeTexture(NativeImage image, int x, int y, int width, int height, String text, int color) {
        // The fill is the badge color passed through darken at 0.65, and the border uses the full
        // color, so the badge frames itself in its own hue.
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(color, 0.65F));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, color);
        // The label keeps at most width/6 characters but never fewer than 4; a 48-pixel badge
        // keeps 8. The text color -1 has every ARGB bit set, which is opaque white.
        BitmapFont.drawCentered(image, truncate(text, Math.max(4, width / 6)), x, y + 2, width, -1, 1);
    }

    private static void drawBadgeGui(GuiGraphics graphics, Font font, int x, int y, int width, int height, String text, int color) {
        // Only the fill and the label go through applyPinnedHudOpacity; the border is drawn with
        // the color as given.
        graphics.fill(x, y, x + width, y + height, applyPinnedHudOpacity(darken(color, 0.65F)));
        borderGui(graphics, x, y, width, height, color);
        // Truncation is by pixel width, leaving 3 pixels of margin on each side.
        String label = truncateGui(font, text, width - 6);
        // Vertically centers one text line: with height 14 and lineHeight 9 the text sits 2 pixels
        // below the top.
        graphics.drawCenteredString(font, label, x + width / 2, y + (height - font.lineHeight) / 2, applyPinnedHudOpacity(0xFFFFFFFF));
    }

    /**
     * Large emphasized centered text for pinned HUD values. Uses poseStack scale
     * so the string is visually bigger than the base font.
     */
    private static void drawScaledCenteredStringGui(GuiGraphics graphics, Font font, String text, int cx, int cy, float scale, int color) {
        // The push/pop pair confines the translate and scale to this one string, so later draws
        // keep the normal transform.
        graphics.pose().pushPose();
        graphics.pose().translate(cx, cy, 0F);
        graphics.pose().scale(scale, scale, 1F);
        // Drawn at the origin because the translation supplies the position; the top of the scaled
        // text lands at cy, and it stays horizontally centered on cx.
        graphics.drawCenteredString(font, text, 0, 0, applyPinnedHudOpacity(color));
        graphics.pose().popPose();
    }

    /**
     * Pinned HUD metric card: tiny muted title at the top, one large value, and an
     * optional centered caption under the value.
     */
    private static void drawPinnedMetricCardGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            String title, String value, String caption, DisplayTheme theme, int valueColor, float valueScale) {
        graphics.fill(x, y, x + width, y + height, applyPinnedHudOpacity(darken(theme.graphBg, 0.90F)));
        borderGui(graphics, x, y, width, height, theme.border);

        graphics.drawString(font, title, x + 4, y + 3, applyPinnedHudOpacity(theme.dim));

        // The pixel budget is divided by the scale because the string is measured unscaled but
        // drawn enlarged. For width 100 and scale 1.5 that is round(88 / 1.5) = 59, which fills
        // about 88 pixels on screen. Scales below 1 count as 1, and the budget is never below 18.
        String valueLabel = truncateGui(font, value, Math.max(18, Math.round((width - 12) / Math.max(1F, valueScale))));
        // When a caption is present, one line plus 2 pixels is reserved below the value.
        int captionHeight = caption != null && !caption.isEmpty() ? font.lineHeight + 2 : 0;
        // Centers the scaled value together with the caption space, but never higher than 12
        // pixels below the top, which keeps it clear of the title. For height 50, lineHeight 9 and
        // scale 1.5: round(13.5) = 14, the caption takes 11, and (50 - 14 - 11) / 2 = 12.
        int valueY = Math.max(y + 12, y + (height - Math.round(font.lineHeight * valueScale) - captionHeight) / 2);
        drawScaledCenteredStringGui(graphics, font, valueLabel, x + width / 2, valueY, valueScale, valueColor);

        if (caption != null && !caption.isEmpty()) {
            String captionLabel = truncateGui(font, caption, width - 8);
            // The caption is anchored 4 pixels above the bottom edge, independent of where the
            // value landed. Its color mixes dim toward text by 0.35.
            graphics.drawCenteredString(font, captionLabel, x + width / 2, y + height - font.lineHeight - 4,
                    applyPinnedHudOpacity(mixColor(theme.dim, theme.text, 0.35F)));
        }
    }

    /**
     * Value-focused pinned tile with a small centered gauge underneath.
     */
    private static void drawPinnedMarginCardGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            String title, String value, float visualValue, float visualMax, DisplayTheme theme, int valueColor) {
        graphics.fill(x, y, x + width, y + height, applyPinnedHudOpacity(darken(theme.graphBg, 0.90F)));
        borderGui(graphics, x, y, width, height, theme.border);

        graphics.drawString(font, title, x + 4, y + 3, applyPinnedHudOpacity(theme.dim));
        // The value scale is fixed at 1.18 and the value sits 14 pixels below the top. The
        // truncation budget is divided by that scale, with a floor of 16.
        drawScaledCenteredStringGui(graphics, font, truncateGui(font, value, Math.max(16, Math.round((width - 12) / 1.18F))),
                x + width / 2, y + 14, 1.18F, valueColor);
        // The 5-pixel gauge sits 11 pixels above the bottom edge and is inset 5 pixels on each
        // side.
        drawCenteredBarGui(graphics, x + 5, y + height - 11, width - 10, 5, visualValue, visualMax, theme, valueColor);
    }

    /**
     * Value-only pinned tile.
     */
    private static void drawPinnedReadoutCardGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            String title, String value, DisplayTheme theme, int valueColor, float valueScale) {
        graphics.fill(x, y, x + width, y + height, applyPinnedHudOpacity(darken(theme.graphBg, 0.90F)));
        borderGui(graphics, x, y, width, height, theme.border);

        graphics.drawString(font, title, x + 4, y + 3, applyPinnedHudOpacity(theme.dim));
        // This uses the same scale-aware truncation budget as the metric card, with a floor of 14.
        String valueLabel = truncateGui(font, value, Math.max(14, Math.round((width - 12) / Math.max(1F, valueScale))));
        // With no caption, the value is centered over the full height and nudged down 3 pixels,
        // but never above y + 11.
        int valueY = Math.max(y + 11, y + (height - Math.round(font.lineHeight * valueScale)) / 2 + 3);
        drawScaledCenteredStringGui(graphics, font, valueLabel, x + width / 2, valueY, valueScale, valueColor);
    }

    /**
     * Compact labelled sparkline panel.
     */
    private static void drawSparklineTexture(NativeImage image, int x, int y, int width, int height,
            TimeSeriesStore series, DisplayTheme theme, int lineColor, String label) {
        // The sparkline area starts 12 pixels below the top, under the label, and is inset 3
        // pixels. Its height is at least 6.
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.88F));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        BitmapFont.drawString(image, label, x + 3, y + 2, theme.dim, 1);
        drawSparklineTextureOnly(image, x + 3, y + 12, width - 6, Math.max(6, height - 15), series, lineColor, theme.grid);
    }

    private static void drawSparklineGui(GuiGraphics graphics, int x, int y, int width, int height,
            TimeSeriesStore series, Font font, DisplayTheme theme, int lineColor, String label) {
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.88F));
        borderGui(graphics, x, y, width, height, theme.border);
        graphics.drawString(font, label, x + 4, y + 3, theme.dim);
        // The Gui variant uses a 4-pixel inset and starts 14 pixels down, with a minimum graph
        // height of 8.
        drawSparklineGuiOnly(graphics, x + 4, y + 14, width - 8, Math.max(8, height - 18), series, lineColor, theme.grid);
    }

    private static void drawSparklineTextureOnly(NativeImage image, int x, int y, int width, int height,
            TimeSeriesStore series, int lineColor, int gridColor) {
        // The requested time scale is width/2, clamped to 30..300. Width 200 asks for 100, width
        // 40 asks for 30, and width 800 asks for 300.
        float[] data = series.getDataForTimeScale(Math.max(30, Math.min(300, width / 2)));
        // With fewer than two points there is no segment to draw. This check also keeps
        // data.length - 1 from being zero in the x spacing.
        if (data.length < 2) {
            return;
        }

        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (float value : data) {
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        // For a flat series, the range is widened to a span of |max| * 0.1 + 1 around the value.
        // For all samples at 50, the span is 6, giving min 47 and max 53. The line then sits
        // mid-panel, and mapToY never receives a near-zero range.
        if (max - min < 0.001F) {
            float span = Math.max(1F, Math.abs(max) * 0.1F + 1F);
            min -= span * 0.5F;
            max = min + span;
        }

        // The reference line marks the panel's vertical middle, not any particular data value.
        int baseline = y + height / 2;
        TextureGraphRenderer.drawLine(image, x, baseline, x + width, baseline, darken(gridColor, 0.95F));

        int previousX = x;
        int previousY = mapToY(data[0], min, max, y, height);
        for (int index = 1; index < data.length; index++) {
            // Points are spread evenly so the last one lands at x + width - 1. Multiplying before
            // dividing keeps integer precision: with width 101 and 11 points, the step is exactly
            // 10.
            int pointX = x + (index * (width - 1)) / (data.length - 1);
            int pointY = mapToY(data[index], min, max, y, height);
            TextureGraphRenderer.drawLine(image, previousX, previousY, pointX, pointY, lineColor);
            previousX = pointX;
            previousY = pointY;
        }

        // The dot marks the most recent sample, which the loop left in previousX and previousY.
        TextureGraphRenderer.fillCircle(image, previousX, previousY, 2, lineColor);
    }

    private static void drawSparklineGuiOnly(GuiGraphics graphics, int x, int y, int width, int height,
            TimeSeriesStore series, int lineColor, int gridColor) {
        float[] data = series.getDataForTimeScale(Math.max(30, Math.min(300, width / 2)));
        if (data.length < 2) {
            return;
        }

        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (float value : data) {
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        if (max - min < 0.001F) {
            float span = Math.max(1F, Math.abs(max) * 0.1F + 1F);
            min -= span * 0.5F;
            max = min + span;
        }

        // In the Gui, the midline is a fill one pixel high.
        graphics.fill(x, y + height / 2, x + width, y + height / 2 + 1, darken(gridColor, 0.95F));

        int previousX = x;
        int previousY = mapToY(data[0], min, max, y, height);
        for (int index = 1; index < data.length; index++) {
            int pointX = x + (index * (width - 1)) / (data.length - 1);
            int pointY = mapToY(data[index], min, max, y, height);
            drawLineGui(graphics, previousX, previousY, pointX, pointY, lineColor);
            previousX = pointX;
            previousY = pointY;
        }
        // A 3x3 square centered on the final point marks the latest sample.
        graphics.fill(previousX - 1, previousY - 1, previousX + 2, previousY + 2, lineColor);
    }

    /**
     * Lays out the lower stress area as a three-card grid: the grade on the left,
     * the recent SU summary and its history stacked on the right.
     */
    private static void renderStressLowerTexture(NativeImage image, int x, int y, int width, int height,
            DisplayTheme theme, EfficiencyScore score, TimeSeriesStore targetSeries, float graphHeight, int accentColor) {
        // The gap grows as width/48 with a floor of 6, and the left column takes half the
        // remaining width but at least 92. For width 300: gap 6, left 147, right 147. If the right
        // column would drop below 84, it is fixed at 84 and the left column gives up the
        // difference.
        int gap = Math.max(6, width / 48);
        int leftWidth = Math.max(92, (width - gap) / 2);
        int rightWidth = width - leftWidth - gap;
        if (rightWidth < 84) {
            rightWidth = 84;
            leftWidth = Math.max(92, width - rightWidth - gap);
        }

        int rightX = x + leftWidth + gap;
        // The summary takes a third of the height, clamped to 36..56. If that would leave the
        // graph under 26 pixels, the summary shrinks, down to 24. For height 120 the summary is 40
        // and the graph gets 74.
        int summaryHeight = Math.max(36, Math.min(56, height / 3));
        if (height - summaryHeight - gap < 26) {
            summaryHeight = Math.max(24, height - gap - 26);
        }

        int graphY = y + summaryHeight + gap;
        int graphAreaHeight = Math.max(26, height - summaryHeight - gap);
        // Summarized once and shared by the summary and history drawers, so both describe the same
        // samples.
        StressHistorySnapshot snapshot = summarizeStressHistory(targetSeries, rightWidth - 8);

        drawStressGradeTexture(image, x, y, leftWidth, height, theme, score);
        drawStressSummaryTexture(image, rightX, y, rightWidth, summaryHeight, theme, snapshot);
        drawStressHistoryTexture(image, rightX, graphY, rightWidth, graphAreaHeight, theme, accentColor, snapshot, graphHeight);
    }

    private static void renderStressLowerGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            DisplayTheme theme, EfficiencyScore score, TimeSeriesStore targetSeries, float graphHeight, int accentColor) {
        // This is the same grid as the texture layout, with larger minimums: gap width/42 and at
        // least 8, left column 120, right column 96, summary 50..84, and graph 44.
        int gap = Math.max(8, width / 42);
        int leftWidth = Math.max(120, (width - gap) / 2);
        int rightWidth = width - leftWidth - gap;
        if (rightWidth < 96) {
            rightWidth = 96;
            leftWidth = Math.max(120, width - rightWidth - gap);
        }

        int rightX = x + leftWidth + gap;
        int summaryHeight = Math.max(50, Math.min(84, height / 3));
        if (height - summaryHeight - gap < 44) {
            summaryHeight = Math.max(34, height - gap - 44);
        }

        int graphY = y + summaryHeight + gap;
        int graphAreaHeight = Math.max(44, height - summaryHeight - gap);
        StressHistorySnapshot snapshot = summarizeStressHistory(targetSeries, rightWidth - 8);

        drawStressGradeGui(graphics, font, x, y, leftWidth, height, theme, score);
        drawStressSummaryGui(graphics, font, rightX, y, rightWidth, summaryHeight, theme, snapshot);
        drawStressHistoryGui(graphics, font, rightX, graphY, rightWidth, graphAreaHeight, theme, accentColor, snapshot, graphHeight);
    }

    private static void drawStressGradeTexture(NativeImage image, int x, int y, int width, int height,
            DisplayTheme theme, EfficiencyScore score) {
        int contentY = drawSectionTexture(image, x, y, width, height, theme, "HEALTH GRADE");

        // With no score, or a grade of "?", only a two-line placeholder is drawn and the dimension
        // list is skipped.
        if (score == null || "?".equals(score.grade())) {
            BitmapFont.drawCentered(image, "Warming up grade", x, y + height / 2 - 6, width, theme.text, 1);
            BitmapFont.drawCentered(image, "Need a live stress sample", x, y + height / 2 + 6, width, theme.dim, 1);
            return;
        }

        // The grade glyph scale is 4 when the area is at least 160x100, 3 when at least 120x84,
        // and 2 otherwise.
        int gradeScale = width >= 160 && height >= 100 ? 4 : width >= 120 && height >= 84 ? 3 : 2;
        int gradeHeight = BitmapFont.textHeight(gradeScale);
        int gradeY = contentY + 5;
        BitmapFont.drawCentered(image, score.grade(), x, gradeY, width, score.gradeColor(), gradeScale);

        // Lines stack from the grade downward: the score 2 pixels below the glyph, the description
        // 10 below that, and the dimension list 12 further.
        int scoreY = gradeY + gradeHeight + 2;
        BitmapFont.drawCentered(image, String.format("%.1f / 100", score.compositeScore()), x, scoreY, width, theme.text, 1);

        String gradeText = describeGrade(score.grade());
        int descriptionY = scoreY + 10;
        // An empty description leaves its line blank, but listY still reserves the space, so rows
        // do not shift.
        if (!gradeText.isEmpty()) {
            BitmapFont.drawCentered(image, gradeText, x, descriptionY, width, theme.dim, 1);
        }

        int listY = descriptionY + 12;
        EfficiencyDimension[] dimensions = EfficiencyDimension.values();
        // All dimension values share the remaining height evenly, with at least 8 pixels per row.
        // For 60 pixels and 5 dimensions, rows are 12 high with 9-pixel bars.
        int remainingHeight = Math.max(24, y + height - listY - 4);
        int rowHeight = Math.max(8, remainingHeight / dimensions.length);
        // The label column is 32% of the width and at least 34 pixels. The bar leaves 26 pixels on
        // the right for the percentage text.
        int labelWidth = Math.max(34, (int) (width * 0.32F));
        int barX = x + labelWidth;
        int barWidth = Math.max(18, width - labelWidth - 26);
        int barHeight = Math.max(4, rowHeight - 3);
        for (int index = 0; index < dimensions.length; index++) {
            EfficiencyDimension dimension = dimensions[index];
            float percent = score.getDimensionPercent(dimension);
            boolean known = score.isKnown(dimension);
            int rowY = listY + index * rowHeight;
            int color = dimensionScoreColor(dimension, percent);

            // Names are cut to (labelWidth - 6)/6 characters, never fewer than 4. Dimensions
            // without data are drawn dim.
            BitmapFont.drawString(image, truncate(dimension.getDisplayName(), Math.max(4, (labelWidth - 6) / 6)),
                    x + 4, rowY + 1, known ? theme.text : theme.dim, 1);
            // The bar track is always drawn, so rows without data still show an empty bar.
            TextureGraphRenderer.fillRect(image, barX, rowY + 2, barWidth, barHeight, theme.grid);

            if (!known) {
                BitmapFont.drawRight(image, "--", x + width - 4, rowY + 1, theme.dim, 1);
            } else {
                // The fill is proportional to percent: barWidth 60 at 45% fills 27 pixels.
                // Math.max keeps a negative percent from producing a negative width.
                int filled = Math.max(0, Math.round(barWidth * percent / 100F));
                if (filled > 0) {
                    TextureGraphRenderer.fillRect(image, barX, rowY + 2, filled, barHeight, color);
                }
                BitmapFont.drawRight(image, String.format("%.0f%%", percent), x + width - 4, rowY + 1, color, 1);
            }
        }
    }

    private static void drawStressGradeGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            DisplayTheme theme, EfficiencyScore score) {
        int contentY = drawSectionGui(graphics, font, x, y, width, height, theme, "HEALTH GRADE");

        if (score == null || "?".equals(score.grade())) {
            graphics.drawCenteredString(font, "Warming up grade", x + width / 2, y + height / 2 - font.lineHeight / 2, theme.text);
            graphics.drawCenteredString(font, "Need a live stress sample", x + width / 2, y + height / 2 + font.lineHeight + 2, theme.dim);
            return;
        }

        // The Gui grade uses only two glyph scales: 3 for areas of at least 220x160, otherwise 2.
        float gradeScale = width >= 220 && height >= 160 ? 3F : 2F;
        int gradeY = contentY + 8;
        graphics.pose().pushPose();
        graphics.pose().translate(x + width / 2F, gradeY, 0F);
        graphics.pose().scale(gradeScale, gradeScale, 1F);
        graphics.drawCenteredString(font, score.grade(), 0, 0, score.gradeColor());
        graphics.pose().popPose();

        // The score line is placed below the scaled grade height plus 4; with lineHeight 9 at
        // scale 2, that is 22 pixels below gradeY.
        int scoreY = gradeY + Math.round(font.lineHeight * gradeScale) + 4;
        graphics.drawCenteredString(font, String.format("%.1f / 100", score.compositeScore()), x + width / 2, scoreY, theme.text);

        String gradeText = describeGrade(score.grade());
        int descriptionY = scoreY + font.lineHeight + 1;
        if (!gradeText.isEmpty()) {
            graphics.drawCenteredString(font, gradeText, x + width / 2, descriptionY, theme.dim);
        }

        int listY = descriptionY + font.lineHeight + 7;
        EfficiencyDimension[] dimensions = EfficiencyDimension.values();
        int remainingHeight = Math.max(40, y + height - listY - 6);
        int rowHeight = Math.max(12, remainingHeight / dimensions.length);
        // The label column is a third of the width, at least 54 pixels, and the bar leaves 40
        // pixels on the right for the value text.
        int labelWidth = Math.max(54, width / 3);
        int barX = x + labelWidth;
        int barWidth = Math.max(28, width - labelWidth - 40);
        int barHeight = Math.max(6, rowHeight - 5);
        for (int index = 0; index < dimensions.length; index++) {
            EfficiencyDimension dimension = dimensions[index];
            float percent = score.getDimensionPercent(dimension);
            boolean known = score.isKnown(dimension);
            int rowY = listY + index * rowHeight;
            int color = dimensionScoreColor(dimension, percent);

            graphics.drawString(font, truncateGui(font, dimension.getDisplayName(), labelWidth - 6), x + 4, rowY + 1,
                    known ? theme.text : theme.dim);
            graphics.fill(barX, rowY + 2, barX + barWidth, rowY + 2 + barHeight, theme.grid);
            // Unlike the texture version, the Gui track gets a border, so an empty bar stays
            // visible against the panel.
            borderGui(graphics, barX, rowY + 2, barWidth, barHeight, theme.border);

            if (!known) {
                // Unknown rows show "no data" inside the track rather than a value at the right
                // edge.
                graphics.drawString(font, "no data", barX + 3, rowY + 1, theme.dim);
            } else {
                int filled = Math.max(0, Math.round(barWidth * percent / 100F));
                if (filled > 0) {
                    graphics.fill(barX, rowY + 2, barX + filled, rowY + 2 + barHeight, color);
                }
                String value = String.format("%.0f%%", percent);
                // The value is right-aligned by measuring its rendered width and subtracting it
                // from the inner right edge.
                graphics.drawString(font, value, x + width - 4 - font.width(value), rowY + 1, color);
            }
        }
    }

    private static void drawStressSummaryTexture(NativeImage image, int x, int y, int width, int height,
            DisplayTheme theme, StressHistorySnapshot snapshot) {
        // drawSectionTexture returns the top of the content area. The cards form a 2x2 grid with
        // 4-pixel gaps, and the right and bottom cards take whatever is left over. For innerWidth
        // 101, the left card is 48 wide and the right card 49.
        int innerY = drawSectionTexture(image, x, y, width, height, theme, "RECENT SU");
        int innerX = x + 3;
        innerY += 2;
        int innerWidth = width - 6;
        int innerHeight = Math.max(14, y + height - innerY - 3);
        int cardWidth = Math.max(22, (innerWidth - 4) / 2);
        int cardHeight = Math.max(12, (innerHeight - 4) / 2);

        // PEAK uses a fixed color constant; the other cards take their colors from the theme or
        // from deltaColor.
        drawMetricCardTexture(image, innerX, innerY, cardWidth, cardHeight, "PEAK",
            snapshot.sampleCount() > 0 ? formatCompact(snapshot.peak()) : "--", theme, 0xFFFF8844);
        drawMetricCardTexture(image, innerX + cardWidth + 4, innerY, innerWidth - cardWidth - 4, cardHeight, "AVG",
            snapshot.sampleCount() > 0 ? formatCompact(snapshot.average()) : "--", theme, theme.accent);
        drawMetricCardTexture(image, innerX, innerY + cardHeight + 4, cardWidth, innerHeight - cardHeight - 4, "RANGE",
            snapshot.sampleCount() > 0 ? formatCompact(snapshot.range()) : "--", theme, theme.text);
        // DELTA needs at least two samples. deltaColor also receives the sample count, so it sees
        // the same condition.
        drawMetricCardTexture(image, innerX + cardWidth + 4, innerY + cardHeight + 4, innerWidth - cardWidth - 4,
            innerHeight - cardHeight - 4, "DELTA",
            snapshot.sampleCount() >= 2 ? formatSignedCompact(snapshot.delta()) : "--", theme,
            deltaColor(snapshot.delta(), snapshot.sampleCount()));
    }

    private static void drawStressSummaryGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            DisplayTheme theme, StressHistorySnapshot snapshot) {
        // The Gui summary uses the same 2x2 grid with 4-pixel insets and 6-pixel gaps between
        // cards.
        int innerY = drawSectionGui(graphics, font, x, y, width, height, theme, "RECENT SU");
        int innerX = x + 4;
        innerY += 2;
        int innerWidth = width - 8;
        // The inner height is at least 20 and each card at least 30x18, so the grid keeps a usable
        // size when the section is short.
        int innerHeight = Math.max(20, y + height - innerY - 4);
        int cardWidth = Math.max(30, (innerWidth - 6) / 2);
        int cardHeight = Math.max(18, (innerHeight - 6) / 2);

        drawMetricCardGui(graphics, font, innerX, innerY, cardWidth, cardHeight, "PEAK",
            snapshot.sampleCount() > 0 ? formatCompact(snapshot.peak()) : "--", theme, 0xFFFF8844);
        drawMetricCardGui(graphics, font, innerX + cardWidth + 6, innerY, innerWidth - cardWidth - 6, cardHeight, "AVG",
            snapshot.sampleCount() > 0 ? formatCompact(snapshot.average()) : "--", theme, theme.accent);
        drawMetricCardGui(graphics, font, innerX, innerY + cardHeight + 6, cardWidth, innerHeight - cardHeight - 6, "RANGE",
            snapshot.sampleCount() > 0 ? formatCompact(snapshot.range()) : "--", theme, theme.text);
        drawMetricCardGui(graphics, font, innerX + cardWidth + 6, innerY + cardHeight + 6, innerWidth - cardWidth - 6,
            innerHeight - cardHeight - 6, "DELTA",
            snapshot.sampleCount() >= 2 ? formatSignedCompact(snapshot.delta()) : "--", theme,
            deltaColor(snapshot.delta(), snapshot.sampleCount()));
    }

}
