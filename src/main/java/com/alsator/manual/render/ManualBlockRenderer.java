package com.alsator.manual.render;

import com.alsator.manual.ManualTheme;
import com.alsator.manual.block.ManualBlock;
import com.alsator.manual.figure.ManualFigureRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/** Block heights and painters for the manual's sheets. */
public final class ManualBlockRenderer {

    /**
     * Height returned for a Ponder jump when the stack has scenes; measure and render both report
     * it, so the two must agree.
     */
    public static final int PONDER_BUTTON_HEIGHT = 18;

    /** Sentinel height of a block that owns a whole sheet — see
     *  {@link #measure} and {@link ManualPaginator}. */
    public static final int WHOLE_SHEET = 1 << 20;

    /**
     * Fixed pixel width of a control row's label column; labels longer than this less 4 are
     * trimmed with "...".
     */
    private static final int CONTROL_COLUMN = 92;

    /** Bounds of a figure's band. */
    private static final int FIGURE_MIN_BAND = 62;
    private static final int FIGURE_MAX_BAND = 136;

    /** Smallest scene viewport the paginator will pour a scene into. */
    private static final int SCENE_MIN = 64;

    /**
     * Inner padding of a callout box on every side; the text width subtracts it twice, once per
     * side.
     */
    private static final int CALLOUT_PAD = 5;
    /**
     * Width of the solid accent bar on a callout's left edge.
     */
    private static final int CALLOUT_BAR = 2;

    private ManualBlockRenderer() {}

    // ── Measuring ────────────────────────────────────────────────────────────

    /**
     * Intrinsic height of {@code block} at column {@code width}. A
     * {@link ManualBlock.Generated} block returns the {@link #WHOLE_SHEET}
     * <em>sentinel</em> rather than a real height; the paginator reads it as a
     * block that takes a sheet of its own.
     */
    public static int measure(Font font, int width, ManualBlock block) {
        return switch (block) {
            // The extra 5 pixels cover the accent rule painted 2 to 3 pixels under the last line;
            // renderHook returns the same sum.
            case ManualBlock.Hook b -> wrap(font, b.key(), width).size() * lineStep(font) + 5;
            case ManualBlock.Prose b -> wrap(font, b.key(), width).size() * lineStep(font);

            // A bare heading costs what headingHeight charges: one line plus 4, or nothing for a
            // blank key.
            case ManualBlock.Heading b -> headingHeight(font, b.key());

            case ManualBlock.Steps b -> measureSteps(font, width, b);

            case ManualBlock.Spec b -> measureSpec(font, b);

            case ManualBlock.Controls b -> measureControls(font, width, b);

            case ManualBlock.Callout b -> measureCallout(font, width, b);

            case ManualBlock.Fault b -> measureFault(font, width, b);

            case ManualBlock.Figure b -> figureHeight(font, width, b);

            case ManualBlock.Scene b -> sceneHeight(font, width, b);

            // The target is fetched and looked up on every call, so measuring and painting both
            // query Ponder each time.
            case ManualBlock.PonderJump b -> ManualPonderLink.hasScenes(b.target().get())
                    ? PONDER_BUTTON_HEIGHT : 0;

            case ManualBlock.SeeAlso b -> b.entryIds().isEmpty()
                    ? 0 : font.lineHeight + 10;

            // The sentinel: the paginator gives this block a sheet of its own.
            case ManualBlock.Generated b -> WHOLE_SHEET;
        };
    }

    private static int measureSteps(Font font, int width, ManualBlock.Steps b) {
        int h = headingHeight(font, b.titleKey());
        // Text starts after an 8-pixel indent and a 12-pixel number slot; renderSteps uses the
        // same offsets, so both must change together.
        int textWidth = width - 8 - 12;
        for (String key : b.keys()) {
            // A step with no wrapped lines still takes one line height, so its number square never
            // overlaps the next step.
            h += Math.max(font.lineHeight, wrap(font, key, textWidth).size() * lineStep(font)) + 2;
        }
        return h;
    }

    private static int measureSpec(Font font, ManualBlock.Spec b) {
        // Every spec row is a fixed 11 pixels, whatever its text wraps to; the paginator's split
        // divides by the same 11.
        return headingHeight(font, b.titleKey()) + b.rows().size() * 11 + 3;
    }

    private static int measureControls(Font font, int width, ManualBlock.Controls b) {
        int h = headingHeight(font, b.titleKey());
        int effectWidth = effectWidth(font, width, b);
        for (ManualBlock.Controls.Row row : b.rows()) {
            // A row whose effect wraps to nothing is measured as one line, and renderControls
            // advances by the same one-line floor.
            int lines = Math.max(1, wrap(font, row.effectKey(), effectWidth).size());
            h += lines * lineStep(font) + 3;
        }
        return h + 2;
    }

    private static int measureCallout(Font font, int width, ManualBlock.Callout b) {
        int textWidth = width - CALLOUT_BAR - 2 * CALLOUT_PAD;
        int lines = wrap(font, b.key(), textWidth).size();
        // Pad, label line plus 2, wrapped lines, then the bottom pad less 2; for a 9-pixel font
        // and 2 lines: 5+11+20+3 = 39.
        return CALLOUT_PAD + font.lineHeight + 2 + lines * lineStep(font) + CALLOUT_PAD - 2;
    }

    private static int measureFault(Font font, int width, ManualBlock.Fault b) {
        int textWidth = width - 8;
        return wrap(font, b.symptomKey(), textWidth).size() * lineStep(font)
                + wrap(font, b.causeKey(), textWidth).size() * lineStep(font)
                + 4;
    }

    /** A figure's band: the sheet's content height clamped to
     *  {@link #FIGURE_MIN_BAND}..{@link #FIGURE_MAX_BAND}. */
    public static int figureHeight(Font font, int width, ManualBlock.Figure block) {
        // The clamp keeps a figure band between 62 and 136, whatever the figure sheet asks for.
        return Mth.clamp(ManualFigureRenderer.height(font, width, block.sheet()), FIGURE_MIN_BAND, FIGURE_MAX_BAND);
    }

    /** A scene block's height: its viewport plus the caption band when the spec
     *  has one. */
    public static int sceneHeight(Font font, int width, ManualBlock.Scene block) {
        // The caption band is the font's line height plus 3 and exists only when the spec names a
        // caption key.
        int caption = block.spec().captionKey() == null ? 0 : font.lineHeight + 3;
        return sceneViewportHeight(width) + caption;
    }

    /** Half the column width, kept between 80 and 124. */
    public static int sceneViewportHeight(int pageWidth) {
        // Worked example: width 200 gives 100; width 120 gives 60, raised to 80; width 300 gives
        // 150, capped at 124.
        return Math.max(80, Math.min(124, (int) (pageWidth * 0.5f)));
    }

    /**
     * A flexible block's floor, or {@code -1} for a rigid one. The paginator pours
     * a flexible block into exactly the room left on a sheet, but only when that
     * room can still hold {@link #minHeight}.
     */
    public static int minHeight(Font font, int width, ManualBlock block) {
        return switch (block) {
            // A figure's floor is never below the figure band minimum, even when its compact
            // height is smaller.
            case ManualBlock.Figure b -> Math.max(FIGURE_MIN_BAND,
                    ManualFigureRenderer.compactHeight(font, width, b.sheet()));
            // A scene's floor adds the same caption band as sceneHeight, so a captioned scene
            // never gets a viewport under SCENE_MIN.
            case ManualBlock.Scene b -> SCENE_MIN
                    + (b.spec().captionKey() == null ? 0 : font.lineHeight + 3);
            default -> -1;
        };
    }

    private static int headingHeight(Font font, String titleKey) {
        return hasHeading(titleKey) ? font.lineHeight + 4 : 0;
    }

    /** Null or blank heading keys carry no text; they render — and cost — nothing. */
    private static boolean hasHeading(String titleKey) {
        // The key is resolved to decide blankness, so a key whose translation is blank behaves
        // like a null key.
        return titleKey != null && !Component.translatable(titleKey).getString().isBlank();
    }

    /** Line advance for wrapped text: the font's line height plus one pixel. */
    private static int lineStep(Font font) {
        return font.lineHeight + 1;
    }

    /** Width left for a control row's effect text: the column less the control
     *  column and the widest value, floored at 50. */
    private static int effectWidth(Font font, int width, ManualBlock.Controls b) {
        int valueWidth = 0;
        for (ManualBlock.Controls.Row row : b.rows()) {
            // The widest translated value across all rows sets one shared value column, so every
            // row's effect text gets the same width.
            valueWidth = Math.max(valueWidth, font.width(Component.translatable(row.valuesKey()).getString()));
        }
        // The 6-pixel gap separating effect and value is only reserved when some row actually has
        // value text.
        int gap = valueWidth > 0 ? 6 : 0;
        // The 50-pixel floor keeps the effect text wrappable on narrow columns, at the cost of
        // possibly overlapping the right-aligned values.
        return Math.max(50, width - 8 - CONTROL_COLUMN - valueWidth - gap);
    }

    // ── Painting ─────────────────────────────────────────────────────────────

    /** Paints {@code block} at column origin {@code x} with top edge {@code y} and
     *  content width {@code width}; returns the height it takes. Figures, scenes,
     *  Ponder buttons and cross-links are only measured here, not painted. */
    public static int render(GuiGraphics g, Font font, int x, int y, int width, ManualBlock block, int accent) {
        return switch (block) {
            case ManualBlock.Hook b -> renderHook(g, font, x, y, width, b, accent);
            case ManualBlock.Prose b -> renderLines(g, font, x, y, wrap(font, b.key(), width), 0xFF342718);

            case ManualBlock.Heading b -> renderHeading(g, font, x, y, width, b.key(), accent);

            case ManualBlock.Steps b -> renderSteps(g, font, x, y, width, b, accent);

            case ManualBlock.Spec b -> renderSpec(g, font, x, y, width, b, accent);

            case ManualBlock.Controls b -> renderControls(g, font, x, y, width, b, accent);

            case ManualBlock.Callout b -> renderCallout(g, font, x, y, width, b);

            case ManualBlock.Fault b -> renderFault(g, font, x, y, width, b);

            // These four kinds return their measured height unpainted, so the screen can overlay
            // widgets there while the cursor still advances correctly.
            case ManualBlock.Figure b -> figureHeight(font, width, b);

            case ManualBlock.Scene b -> sceneHeight(font, width, b);

            case ManualBlock.PonderJump b -> ManualPonderLink.hasScenes(b.target().get())
                    ? PONDER_BUTTON_HEIGHT : 0;

            case ManualBlock.SeeAlso b -> b.entryIds().isEmpty()
                    ? 0 : font.lineHeight + 10;

            // Paints nothing and takes no height here.
            case ManualBlock.Generated b -> 0;
        };
    }

    /** The opening lines in the page's ink with a short accent rule under them. */
    private static int renderHook(GuiGraphics g, Font font, int x, int y, int width, ManualBlock.Hook b, int accent) {
        List<FormattedCharSequence> lines = wrap(font, b.key(), width);
        int ink = ManualTheme.inkOf(accent);
        int cy = y;
        for (FormattedCharSequence line : lines) {
            g.drawString(font, line, x, cy, ink, false);
            cy += lineStep(font);
        }
        // The rule sits 2 pixels below the last line, inside the 5 extra pixels counted by
        // measure.
        g.fill(x, cy + 2, x + width, cy + 3,
                ManualTheme.alpha(accent, 110));
        return lines.size() * lineStep(font) + 5;
    }

    /** The accent sub-head: text in the page's ink ({@code inkOf(accent)}) followed
     *  by a faint accent rule to the column's edge. */
    private static int renderHeading(GuiGraphics g, Font font, int x, int y, int width, String key, int accent) {
        // Blank headings paint nothing and return 0, matching headingHeight so measured and
        // painted heights agree.
        if (!hasHeading(key)) return 0;
        String text = Component.translatable(key).getString();
        g.drawString(font, text, x, y, ManualTheme.inkOf(accent), false);
        int ruleX = x + font.width(text) + 5;
        // The rule is skipped when the heading text already reaches the column edge.
        if (ruleX < x + width) {
            g.fill(ruleX, y + font.lineHeight / 2, x + width, y + font.lineHeight / 2 + 1,
                    ManualTheme.alpha(accent, 90));
        }
        return font.lineHeight + 4;
    }

    private static int renderSteps(GuiGraphics g, Font font, int x, int y, int width, ManualBlock.Steps b, int accent) {
        int cy = y + renderHeading(g, font, x, y, width, b.titleKey(), accent);
        int textX = x + 8 + 12;
        int textWidth = width - 8 - 12;
        for (int i = 0; i < b.keys().size(); i++) {
            List<FormattedCharSequence> lines = wrap(font, b.keys().get(i), textWidth);
            // Step numbers in the page voice on a tinted square.
            String n = Integer.toString(i + 1);
            // A tinted square about 10 pixels wide at the indent, with the number centred on
            // x+8+4.
            g.fill(x + 8 - 1, cy - 1, x + 8 + 9, cy + font.lineHeight,
                    ManualTheme.alpha(accent, 46));
            g.drawString(font, n, x + 8 + 4 - font.width(n) / 2, cy,
                    ManualTheme.inkOf(accent), false);
            int h = renderLines(g, font, textX, cy, lines, 0xFF342718);
            // Advance matches measureSteps: at least one line height, plus 2 pixels between steps.
            cy += Math.max(font.lineHeight, h) + 2;
        }
        return cy - y;
    }

    /** A key/value spec: the label inked flat, a dot leader, the value in the
     *  page voice. */
    private static int renderSpec(GuiGraphics g, Font font, int x, int y, int width, ManualBlock.Spec b, int accent) {
        int cy = y + renderHeading(g, font, x, y, width, b.titleKey(), accent);
        for (ManualBlock.Spec.Row row : b.rows()) {
            String key = Component.translatable(row.labelKey()).getString();
            String value = Component.translatable(row.valueKey()).getString();
            // Text is centred vertically in the fixed 11-pixel row.
            int yy = cy + (11 - font.lineHeight) / 2;
            int valueX = x + width - font.width(value);
            // The label gets the width left of the value less the indent and a 6-pixel gap; a long
            // value can make this negative, leaving only "...".
            int keyBudget = valueX - (x + 8) - 6;
            g.drawString(font, trim(font, key, keyBudget), x + 8, yy, 0xFF342718, false);
            // A dot leader: the eye travels the row from key to value.
            int leaderFrom = x + 8 + font.width(trim(font, key, keyBudget)) + 3;
            // Dots every 3 pixels, stopping 3 short of the value.
            for (int lx = leaderFrom; lx < valueX - 3; lx += 3) {
                g.fill(lx, yy + font.lineHeight - 3, lx + 1, yy + font.lineHeight - 2, 0xFFA08C6E);
            }
            g.drawString(font, value, valueX, yy, ManualTheme.inkOf(accent), false);
            cy += 11;
        }
        return cy - y + 3;
    }

    private static int renderControls(GuiGraphics g, Font font, int x, int y, int width, ManualBlock.Controls b, int accent) {
        int cy = y + renderHeading(g, font, x, y, width, b.titleKey(), accent);
        int effectX = x + 8 + CONTROL_COLUMN;
        int effectWidth = effectWidth(font, width, b);
        for (ManualBlock.Controls.Row row : b.rows()) {
            String control = Component.translatable(row.controlKey()).getString();
            String value = Component.translatable(row.valuesKey()).getString();
            List<FormattedCharSequence> effect = wrap(font, row.effectKey(), effectWidth);
            g.drawString(font, trim(font, control, CONTROL_COLUMN - 4), x + 8, cy, ManualTheme.inkOf(accent), false);
            renderLines(g, font, effectX, cy, effect, 0xFF342718);
            g.drawString(font, value, x + width - font.width(value), cy, 0xFF7B6951, false);
            cy += Math.max(1, effect.size()) * lineStep(font) + 3;
        }
        return cy - y + 2;
    }

    /** Tip/Warning/Gotcha/Requires as an accent-ruled box, told apart by rule
     *  colour and label. */
    private static int renderCallout(GuiGraphics g, Font font, int x, int y, int width, ManualBlock.Callout b) {
        int accent = calloutAccent(b.kind());
        int textWidth = width - CALLOUT_BAR - 2 * CALLOUT_PAD;
        List<FormattedCharSequence> lines = wrap(font, b.key(), textWidth);
        int labelLead = font.lineHeight + 2;
        // Must equal measureCallout's formula, or the paginator reserves a different height than
        // is filled.
        int h = CALLOUT_PAD + labelLead + lines.size() * lineStep(font) + CALLOUT_PAD - 2;
        g.fill(x, y, x + width, y + h, ManualTheme.alpha(accent, 26));
        g.fill(x, y, x + CALLOUT_BAR, y + h, accent);
        int textX = x + CALLOUT_BAR + CALLOUT_PAD;
        String label = Component.translatable(
                "create_stats.manual.callout." + b.kind().name().toLowerCase(Locale.ROOT)).getString();
        g.drawString(font, label, textX, y + CALLOUT_PAD, ManualTheme.inkOf(accent), false);
        renderLines(g, font, textX, y + CALLOUT_PAD + labelLead, lines, 0xFF342718);
        return h;
    }

    /** A fault: the symptom, with its cause in muted ink beneath it. */
    private static int renderFault(GuiGraphics g, Font font, int x, int y, int width, ManualBlock.Fault b) {
        int textWidth = width - 8;
        List<FormattedCharSequence> symptom = wrap(font, b.symptomKey(), textWidth);
        List<FormattedCharSequence> cause = wrap(font, b.causeKey(), textWidth);
        // A small red mark beside the symptom.
        g.fill(x, y + 3, x + 3, y + 6, 0xFFA8492B);
        int cy = y + renderLines(g, font, x + 8, y, symptom, 0xFF342718);
        cy += renderLines(g, font, x + 8, cy, cause, 0xFF7B6951);
        // The trailing 4 pixels match measureFault's extra spacing.
        return cy - y + 4;
    }

    /** Lines in {@code color}, {@link #lineStep} apart; returns the height painted. */
    private static int renderLines(GuiGraphics g, Font font, int x, int y, List<FormattedCharSequence> lines, int color) {
        int cy = y;
        for (FormattedCharSequence line : lines) {
            g.drawString(font, line, x, cy, color, false);
            cy += lineStep(font);
        }
        return cy - y;
    }

    /** Rule colour of each callout kind. */
    public static int calloutAccent(ManualBlock.Callout.Kind kind) {
        return switch (kind) {
            case TIP -> 0xFF4C6F32;
            case WARNING -> 0xFFA8492B;
            case GOTCHA -> 0xFF8B641F;
            case REQUIRES -> 0xFF2F5F73;
        };
    }

    // ── Shared wrap/trim ─────────────────────────────────────────────────────

    /** Wrapped lines for a translation key; none when the width is too narrow. */
    public static List<FormattedCharSequence> wrap(Font font, String key, int width) {
        // At 8 pixels or less no text is wrapped at all, so text blocks then measure and paint as
        // zero lines.
        if (width <= 8) return new ArrayList<>();
        return font.split(Component.translatable(key), width);
    }

    public static String trim(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        // The cut width reserves room for the ellipsis; it is floored at 0, so a tiny budget still
        // yields "..." alone.
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("..."))) + "...";
    }
}
