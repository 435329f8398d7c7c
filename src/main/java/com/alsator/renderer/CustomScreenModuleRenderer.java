/*
 * Draws previews of custom-screen modules and works out how each module's data binding stands.
 * renderStudio looks up the module type's contract, reduces its binding fields to one
 * BindingSummary through summarizeBinding, and passes both to a renderer chosen by the contract's
 * renderer style. Each renderer paints onto a GuiGraphics using the DisplayTheme colours, reads
 * text from the module config and falls back to fixed sample text when a key is empty. The
 * summary's accent colour and label tint the card strip and the badge. renderPanel paints onto a
 * NativeImage instead, using the same theme. All helpers are static and keep no state between
 * calls, apart from the dial's time-based sweep.
 */
package com.alsator.renderer;

import com.alsator.blockentity.SourceConfig;
import com.alsator.display.CustomModuleBinding;
import com.alsator.display.CustomModuleInstance;
import com.alsator.display.CustomScreenModuleCatalog;
import com.alsator.display.CustomScreenModuleContract;
import com.alsator.display.CustomScreenSourceCapability;
import com.alsator.display.CustomScreenSourceFamilyCatalog;
import com.alsator.display.DisplayTheme;
import com.alsator.display.SourceFamilyDefinition;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public final class CustomScreenModuleRenderer {

    /**
     * Outcome of checking one binding. NONE means nothing needs binding. RESOLVED means an
     * explicit source is present in the resolved set. FALLBACK means a semantic slot is named. The
     * last three are the states that isRepairStatus flags.
     */
    public enum BindingStatus {
        NONE,
        RESOLVED,
        FALLBACK,
        INCOMPATIBLE,
        OFFLINE,
        UNRESOLVED
    }

    /**
     * Result of a binding check: label is the short badge text, detail is the longer text (source
     * id, slot name or hint), and accentColor is the ARGB tint used for card strips, badges and
     * pills.
     */
    public record BindingSummary(BindingStatus status, String label, String detail, int accentColor) {
    }

    /**
     * Only static members, so the class is never instantiated.
     */
    private CustomScreenModuleRenderer() {
    }

    public static void renderStudio(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            DisplayTheme theme, CustomModuleInstance module, Set<String> resolvedSourceIds, boolean selected) {
        // The contract is looked up before the null check, with an empty type name standing in
        // when module is null, so this line itself never dereferences a null module.
        CustomScreenModuleContract contract = CustomScreenModuleCatalog.getContract(module != null
                ? module.getModuleType() : "");
        if (graphics == null || font == null || theme == null || module == null) return;

        // A module whose type has no contract still gets a card, with an UNRESOLVED "Repair" badge
        // whose detail is the raw module type, so it stays visible and selectable in the editor.
        if (contract == null) {
            renderFallbackCard(graphics, font, x, y, width, height, theme,
                    "Unknown Module", new BindingSummary(BindingStatus.UNRESOLVED, "Repair", module.getModuleType(),
                            -3593686), selected);
            return;
        }

        // Computed once for every style, including those that never read it (DIVIDER, TITLE,
        // SUBTITLE, LOGO). No source-config map is passed, so the family check in
        // summarizeBindingField is skipped here.
        BindingSummary binding = summarizeBinding(contract, module, resolvedSourceIds);

        // Each renderer draws its own selection outline, so styles that take the selected flag
        // decide where the outline sits. Any style without a branch falls through to default and
        // draws nothing.
        switch (contract.getRendererStyle()) {
            case DIVIDER -> renderDivider(graphics, x, y, width, height, theme, selected);
            case TITLE -> renderTitle(graphics, font, x, y, width, height, theme, module, selected, 1.0f);
            case SUBTITLE -> renderTitle(graphics, font, x, y, width, height, theme, module, selected, 0.75f);
            case BADGE -> renderBadge(graphics, font, x, y, width, height, theme, module, binding, selected);
            case LOGO -> renderLogo(graphics, font, x, y, width, height, theme, module, selected);
            case BIG_VALUE -> renderBigValue(graphics, font, x, y, width, height, theme, module, binding, selected);
            case ANALOG_GAUGE -> renderGauge(graphics, font, x, y, width, height, theme, module, binding, selected);
            case STATUS_STRIP -> renderStatusStrip(graphics, font, x, y, width, height, theme, module, binding, selected);
            case CARD -> renderFallbackCard(graphics, font, x, y, width, height, theme, contract.getDisplayName(), binding, selected);
            case DUAL_CARD -> renderDualCard(graphics, font, x, y, width, height, theme, module, binding, selected);
            case TRIPLE_CARD -> renderTripleCard(graphics, font, x, y, width, height, theme, module, binding, selected);
            case CHANNEL_LIST -> renderChannelList(graphics, font, x, y, width, height, theme, module, binding, selected);
            case MACRO_SCENE -> renderMacroScene(graphics, font, x, y, width, height, theme, contract, module, binding, selected);
            default -> {
            }
        }
    }

    /**
     * Fills the rectangle with the graph background and outlines it in the border colour. Apart
     * from the null check, module and resolvedSourceIds are not read.
     */
    public static void renderPanel(NativeImage image, int x, int y, int width, int height, DisplayTheme theme,
            CustomModuleInstance module, Set<String> resolvedSourceIds) {
        if (image == null || theme == null || module == null) return;

        fillRect(image, x, y, width, height, theme.graphBg);
        drawRect(image, x, y, width, height, theme.border);
    }

    public static BindingSummary summarizeBinding(CustomScreenModuleContract contract, CustomModuleInstance module,
            Set<String> resolvedSourceIds) {
        // Convenience form with an empty config map. Without source configs the wrong-family check
        // never runs, so an explicit source can only be RESOLVED, OFFLINE or UNRESOLVED.
        return summarizeBinding(contract, module, resolvedSourceIds, Map.of());
    }

    /**
     * Returns the summary of the first binding field, in contract order, whose status is not NONE.
     * Reordering getBindingFields therefore changes which problem or source is reported.
     */
    public static BindingSummary summarizeBinding(CustomScreenModuleContract contract, CustomModuleInstance module,
            Set<String> resolvedSourceIds, Map<String, SourceConfig> sourceConfigs) {
        // A contract with no binding fields, or a missing contract or module, counts as decorative
        // rather than unbound.
        if (contract == null || module == null || contract.getBindingFields().isEmpty()) {
            return new BindingSummary(BindingStatus.NONE, "Decorative", "No binding required", -7697782);
        }

        for (String fieldKey : contract.getBindingFields()) {
            CustomModuleBinding binding = module.resolveBinding(fieldKey);
            BindingSummary summary = summarizeBindingField(binding, resolvedSourceIds, sourceConfigs);
            // NONE comes back only when resolveBinding gives null for that field, so the loop
            // skips fields that have no binding object.
            if (summary.status() != BindingStatus.NONE) {
                return summary;
            }
        }
        // Reached only when every field resolved to null: the module needs a binding but none is
        // set.
        return new BindingSummary(BindingStatus.UNRESOLVED, "Unbound", "Choose a source or slot", -3593686);
    }

    public static BindingSummary summarizeBindingField(CustomModuleBinding binding, Set<String> resolvedSourceIds) {
        return summarizeBindingField(binding, resolvedSourceIds, Map.of());
    }

    public static BindingSummary summarizeBindingField(CustomModuleBinding binding, Set<String> resolvedSourceIds,
            Map<String, SourceConfig> sourceConfigs) {
        if (binding == null) {
            return new BindingSummary(BindingStatus.NONE, "Decorative", "No binding required", -7697782);
        }
        if (binding.getMode() == CustomModuleBinding.Mode.EXPLICIT_SOURCE) {
            // A null map and a source id missing from the map both leave config null, and then the
            // family check below is skipped.
            SourceConfig config = sourceConfigs != null ? sourceConfigs.get(binding.getSourceId()) : null;
            // The family check runs before the resolved check, so a source that is online but of
            // the wrong family still reports INCOMPATIBLE. The filter must be non-empty, because
            // an empty filter means any family is accepted.
            if (config != null
                    && binding.getSourceTypeFilter() != null
                    && !binding.getSourceTypeFilter().isEmpty()
                    && !CustomScreenSourceFamilyCatalog.matchesSourceTypeFilter(config, binding.getSourceTypeFilter())) {
                return new BindingSummary(BindingStatus.INCOMPATIBLE, "Wrong Family",
                        wrongFamilyDetail(config, binding.getSourceTypeFilter()), -3593686);
            }
            // A source counts as resolved only if its id is non-empty and appears in the caller's
            // set. A null set makes every explicit source OFFLINE, or UNRESOLVED if it has no id.
            boolean resolved = binding.getSourceId() != null
                    && !binding.getSourceId().isEmpty()
                    && resolvedSourceIds != null
                    && resolvedSourceIds.contains(binding.getSourceId());
            if (resolved) {
                return new BindingSummary(BindingStatus.RESOLVED, "Direct", binding.getSourceId(), -13127091);
            }
            // A named source that is missing from the resolved set is shown as OFFLINE, with its
            // id as the detail so the user can tell which one.
            if (binding.getSourceId() != null && !binding.getSourceId().isEmpty()) {
                return new BindingSummary(BindingStatus.OFFLINE, "Offline", binding.getSourceId(), -5018880);
            }
            return new BindingSummary(BindingStatus.UNRESOLVED, "Source", "Choose a source", -3593686);
        }

        // A semantic slot is never checked against resolvedSourceIds. Any non-empty slot name is
        // reported as FALLBACK.
        if (binding.getMode() == CustomModuleBinding.Mode.SEMANTIC_SLOT
                && binding.getSlot() != null && !binding.getSlot().isEmpty()) {
            return new BindingSummary(BindingStatus.FALLBACK, "Slot", binding.getSlot(), -1012736);
        }

        // Covers a slot-mode binding with an empty slot and any mode other than the two handled
        // above.
        return new BindingSummary(BindingStatus.UNRESOLVED, "Unbound", "Choose a slot", -3593686);
    }

    /**
     * True for the three states that need user action. NONE, RESOLVED and FALLBACK are treated as
     * healthy.
     */
    public static boolean isRepairStatus(BindingStatus status) {
        return status == BindingStatus.INCOMPATIBLE
                || status == BindingStatus.OFFLINE
                || status == BindingStatus.UNRESOLVED;
    }

    /**
     * Sort key for repair lists, where lower sorts first: wrong family (0) before offline (1)
     * before unbound (2). Healthy states and null share 99 so they sort last.
     */
    public static int repairPriority(BindingStatus status) {
        if (status == null) return 99;
        return switch (status) {
            case INCOMPATIBLE -> 0;
            case OFFLINE -> 1;
            case UNRESOLVED -> 2;
            default -> 99;
        };
    }

    /**
     * Builds text such as "A != B" from the actual and expected family names. When the catalog
     * gives the "generic.unknown" family, the raw source type or filter string is shown instead of
     * that family's display name.
     */
    private static String wrongFamilyDetail(SourceConfig config, String expectedFilter) {
        SourceFamilyDefinition actual = CustomScreenSourceFamilyCatalog.familyForSource(config);
        SourceFamilyDefinition expected = CustomScreenSourceFamilyCatalog.familyForSourceType(expectedFilter);
        // config is non-null here, because the only caller checks it first.
        String actualLabel = "generic.unknown".equals(actual.getFamilyId()) ? config.getSourceType() : actual.getDisplayName();
        String expectedLabel = "generic.unknown".equals(expected.getFamilyId()) ? expectedFilter : expected.getDisplayName();
        return actualLabel + " != " + expectedLabel;
    }

    private static void renderTitle(GuiGraphics graphics, Font font, int x, int y, int width, int height, DisplayTheme theme,
            CustomModuleInstance module, boolean selected, float scale) {
        // getString is used without a null check here and in the other renderers, so the config is
        // expected to return an empty string for a missing key.
        String text = module.getModuleConfig().getString("text");
        if (selected) {
            // The outline is drawn before the text, so the title text paints over it where they
            // meet.
            drawSelection(graphics, x, y, width, height, theme.accent);
        }
        drawScaledString(graphics, font, text.isEmpty() ? "Untitled" : text, x + 4, y + 3, scale, theme.text);
    }

    private static void renderDivider(GuiGraphics graphics, int x, int y, int width, int height, DisplayTheme theme, boolean selected) {
        // midY sits halfway down the box and at least one pixel below the top. For height 20 it is
        // y + 10.
        int midY = y + Math.max(1, height / 2);
        graphics.fill(x + 2, midY, x + width - 2, midY + 1, theme.border);
        // A border-coloured line with a translucent accent line one pixel below it.
        graphics.fill(x + 2, midY + 1, x + width - 2, midY + 2, withAlpha(theme.accent, 120));
        if (selected) {
            drawSelection(graphics, x, y, width, height, theme.accent);
        }
    }

    private static void renderBadge(GuiGraphics graphics, Font font, int x, int y, int width, int height, DisplayTheme theme,
            CustomModuleInstance module, BindingSummary binding, boolean selected) {
        String text = module.getModuleConfig().getString("text");
        // The pill is kept at least 10 px tall even when height - 6 is smaller, so on short boxes
        // it extends past the bottom edge.
        drawPill(graphics, x + 2, y + 3, width - 4, Math.max(10, height - 6), binding.accentColor(), theme.bg);
        // The text is placed at (height - 9) / 2, at least 2. For height 20 that gives y + 5.
        drawCentered(graphics, font, text.isEmpty() ? "Badge" : text, x, y + Math.max(2, (height - 9) / 2), width, theme.text);
        if (selected) {
            drawSelection(graphics, x, y, width, height, theme.accent);
        }
    }

    private static void renderLogo(GuiGraphics graphics, Font font, int x, int y, int width, int height, DisplayTheme theme,
            CustomModuleInstance module, boolean selected) {
        // The fill is inset by one pixel so the border drawn next does not blend over it.
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, withAlpha(theme.tabSel, 210));
        drawRect(graphics, x, y, width, height, theme.border);
        String text = module.getModuleConfig().getString("text");
        drawCenteredScaled(graphics, font, text.isEmpty() ? "SD" : text, x, y + Math.max(1, height / 4), width, 1.2f, theme.accent);
        if (selected) {
            drawSelection(graphics, x, y, width, height, theme.accent);
        }
    }

    private static void renderBigValue(GuiGraphics graphics, Font font, int x, int y, int width, int height, DisplayTheme theme,
            CustomModuleInstance module, BindingSummary binding, boolean selected) {
        // label and value fall back to sample text, but an empty suffix draws nothing.
        String label = textOr(module.getModuleConfig().getString("label"), "Metric");
        String value = textOr(module.getModuleConfig().getString("value"), "000");
        String suffix = module.getModuleConfig().getString("suffix");
        drawModuleCard(graphics, x, y, width, height, theme, selected, binding.accentColor());
        graphics.drawString(font, label, x + 4, y + 4, theme.dim, false);
        drawCenteredScaled(graphics, font, value, x, y + 14, width, 1.35f, theme.text);
        if (!suffix.isEmpty()) {
            // The suffix and the binding badge share the same row near the bottom.
            drawCentered(graphics, font, suffix, x, y + height - 12, width, theme.dim);
        }
        drawBindingBadge(graphics, font, x + 4, y + height - 12, binding);
    }

    private static void renderGauge(GuiGraphics graphics, Font font, int x, int y, int width, int height, DisplayTheme theme,
            CustomModuleInstance module, BindingSummary binding, boolean selected) {
        // The mode is decided first because it drives the fill fraction, the accent colour, the
        // pill label and the choice of gauge body.
        String mode = gaugeMode(module);
        // The fraction comes from the raw "value" config, not from the "78%" display fallback
        // below. An empty value therefore uses the per-mode default, such as 0.66 for the plain
        // dial.
        float percent = previewPercent(module, mode);
        int accent = gaugeAccent(mode, binding.accentColor(), theme);
        drawModuleCard(graphics, x, y, width, height, theme, selected, binding.accentColor());

        String label = textOr(module.getModuleConfig().getString("label"), "Gauge");
        String value = textOr(module.getModuleConfig().getString("value"), "78%");
        graphics.drawString(font, label, x + 5, y + 5, theme.dim, false);
        // A 42 px mode pill at the top-right corner, starting 48 px from the right edge so 6 px of
        // card remain past it.
        drawPill(graphics, x + width - 48, y + 5, 42, 10, withAlpha(accent, 205), theme.bg);
        drawCentered(graphics, font, modeLabel(mode), x + width - 48, y + 7, 42, 0xFFFFFFFF);

        // String comparisons work because gaugeMode returns lower-case text for explicit modes.
        // Any unmatched mode falls through to the dial.
        if ("tank".equals(mode)) {
            renderStudioTankGauge(graphics, font, x, y, width, height, theme, value, percent, accent);
        } else if ("heat".equals(mode)) {
            renderStudioHeatGauge(graphics, font, x, y, width, height, theme, value, percent, accent);
        } else if ("altitude".equals(mode)) {
            renderStudioAltitudeGauge(graphics, font, x, y, width, height, theme, value, percent, accent);
        } else if ("accumulator".equals(mode)) {
            renderStudioAccumulatorGauge(graphics, font, x, y, width, height, theme, value, percent, accent);
        } else if ("horizon".equals(mode)) {
            renderStudioHorizonGauge(graphics, font, x, y, width, height, theme, value, percent, accent);
        } else if ("rpm".equals(mode) || "stress".equals(mode)) {
            renderStudioTachGauge(graphics, font, x, y, width, height, theme, value, percent, accent, "stress".equals(mode));
        } else {
            renderStudioDialGauge(graphics, font, x, y, width, height, theme, value, percent, accent);
        }
        drawBindingBadge(graphics, font, x + 5, y + height - 13, binding);
    }

    private static void renderStudioDialGauge(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            DisplayTheme theme, String value, float percent, int accent) {
        int cx = x + width / 2;
        // In screen space y grows downward, so angles 205..335 degrees run from lower-left, up
        // through straight up (270), to lower-right. The pivot sits near the bottom of the card.
        // For width 120 and height 60 it is at (x + 60, y + 47) with radius min(51, 34) = 34.
        int cy = y + Math.max(26, height - 13);
        int radius = Math.max(12, Math.min(width / 2 - 9, height - 26));
        drawArcDots(graphics, cx, cy, radius + 2, 205.0, 335.0, withAlpha(theme.border, 220), 2);
        drawArcDots(graphics, cx, cy, radius + 1, 205.0, 335.0, withAlpha(theme.text, 70), 1);
        drawArcDots(graphics, cx, cy, radius - 4, 205.0, 335.0, withAlpha(theme.tabBg, 180), 4);
        // The warning band starts at 311.6 = 205 + 130 × 0.82, the same fraction at which
        // drawStudioDialTickMarks switches ticks to the warn colour.
        drawArcDots(graphics, cx, cy, radius, 311.6, 335.0, withAlpha(theme.warn, 160), 2);
        drawStudioDialTickMarks(graphics, cx, cy, radius, 205.0, 130.0, theme);
        // The value arc and the needle both map percent 0..1 linearly onto 205..335 degrees. For
        // example 0.5 gives 270, straight up.
        drawArcDots(graphics, cx, cy, radius - 1, 205.0, 205.0 + 130.0 * percent, accent, 2);
        drawArcDots(graphics, cx, cy, radius - 5, 205.0, 205.0 + 130.0 * percent, withAlpha(accent, 120), 1);
        // Animated highlight sweeping along the arc every 2.4 seconds
        double sweepPhase = (System.currentTimeMillis() % 2400L) / 2400.0;
        double sweepStart = 215.4 + 62.4 * sweepPhase;
        drawArcDots(graphics, cx, cy, radius - 6, sweepStart, Math.min(335.0, sweepStart + 12.0),
                withAlpha(theme.text, 56), 1);

        double angle = 205.0 + 130.0 * percent;
        double rad = Math.toRadians(angle);
        // The needle stops 7 px short of the radius so it stays inside the tick ring.
        int endX = cx + Math.round((float) Math.cos(rad) * (radius - 7));
        int endY = cy + Math.round((float) Math.sin(rad) * (radius - 7));
        // A dark copy offset by one pixel is drawn first, so it appears as a shadow under the
        // accent needle.
        drawGuiLine(graphics, cx + 1, cy + 1, endX + 1, endY + 1, withAlpha(theme.bg, 220));
        drawGuiLine(graphics, cx, cy, endX, endY, accent);
        // A short tail points the opposite way from the needle, with length radius / 7 and at
        // least 6 px.
        drawGuiLine(graphics, cx, cy,
                cx - Math.round((float) Math.cos(rad) * Math.max(6, radius / 7)),
                cy - Math.round((float) Math.sin(rad) * Math.max(6, radius / 7)), withAlpha(accent, 150));
        // Three nested squares form the hub, drawn from largest to smallest so each covers the
        // previous one.
        graphics.fill(cx - 4, cy - 4, cx + 5, cy + 5, withAlpha(theme.border, 230));
        graphics.fill(cx - 2, cy - 2, cx + 3, cy + 3, theme.text);
        graphics.fill(cx - 1, cy - 1, cx + 1, cy + 1, withAlpha(0xFFFFFFFF, 180));
        drawCenteredScaled(graphics, font, value, x, y + Math.max(17, height / 2 - 2), width,
                height < 42 ? 0.85f : 1.0f, theme.text);
    }

    private static void renderStudioTachGauge(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            DisplayTheme theme, String value, float percent, int accent, boolean stress) {
        int cx = x + width / 2;
        int cy = y + Math.max(28, height - 13);
        int radius = Math.max(12, Math.min(width / 2 - 9, height - 28));
        // The red zone uses the theme warn colour for stress mode and a fixed red for rpm mode.
        int red = stress ? withAlpha(theme.warn, 170) : 0xFFFF6B6B;
        drawArcDots(graphics, cx, cy, radius, 205.0, 335.0, withAlpha(theme.border, 185), 2);
        drawArcDots(graphics, cx, cy, radius + 1, 306.0, 335.0, red, 2);
        // Eleven ticks, 13 degrees apart, cover the full 130-degree sweep. Ticks 0, 5 and 10 reach
        // 8 px inward instead of 5, and ticks 8 to 10 (309 to 335 degrees) take the red colour.
        for (int i = 0; i <= 10; i++) {
            double angle = 205.0 + i * 13.0;
            double rad = Math.toRadians(angle);
            int outerX = cx + Math.round((float) Math.cos(rad) * (radius + 1));
            int outerY = cy + Math.round((float) Math.sin(rad) * (radius + 1));
            int innerX = cx + Math.round((float) Math.cos(rad) * (radius - (i % 5 == 0 ? 8 : 5)));
            int innerY = cy + Math.round((float) Math.sin(rad) * (radius - (i % 5 == 0 ? 8 : 5)));
            drawGuiLine(graphics, innerX, innerY, outerX, outerY, i >= 8 ? red : theme.dim);
        }
        drawArcDots(graphics, cx, cy, radius - 2, 205.0, 205.0 + 130.0 * percent, accent, 3);
        double rad = Math.toRadians(205.0 + 130.0 * percent);
        drawGuiLine(graphics, cx, cy,
                cx + Math.round((float) Math.cos(rad) * (radius - 6)),
                cy + Math.round((float) Math.sin(rad) * (radius - 6)), accent);
        graphics.fill(cx - 2, cy - 2, cx + 3, cy + 3, theme.text);
        drawCenteredScaled(graphics, font, value, x, y + Math.max(17, height / 2 - 2), width,
                height < 42 ? 0.85f : 1.0f, theme.text);
    }

    private static void renderStudioTankGauge(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            DisplayTheme theme, String value, float percent, int accent) {
        int tankX = x + 8;
        int tankY = y + 18;
        // The tank is a quarter of the width, clamped to 16..28 px, and at least 18 px tall.
        int tankW = Math.max(16, Math.min(28, width / 4));
        int tankH = Math.max(18, height - 34);
        drawRect(graphics, tankX, tankY, tankW, tankH, withAlpha(theme.border, 180));
        // The fill height is at least 1 px, so an empty reading still shows a line. For tankH 26
        // and percent 0.64, round(22 × 0.64) = 14 px.
        int fillH = Math.max(1, Math.round((tankH - 4) * percent));
        graphics.fill(tankX + 3, tankY + tankH - 2 - fillH, tankX + tankW - 3, tankY + tankH - 2, withAlpha(accent, 220));
        // A translucent band halfway up the liquid, which moves with the fill level.
        graphics.fill(tankX + 4, tankY + tankH - 6 - fillH / 2, tankX + tankW - 5, tankY + tankH - 5 - fillH / 2, withAlpha(theme.text, 100));
        drawCenteredScaled(graphics, font, value, x + tankW + 10, y + Math.max(18, height / 2 - 4), width - tankW - 14, 1.0f, theme.text);
    }

    private static void renderStudioHeatGauge(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            DisplayTheme theme, String value, float percent, int accent) {
        int barX = x + 8;
        int barY = y + 22;
        int barW = Math.max(10, width - 16);
        // One cell per 12 px of bar, clamped to 3..8. Width 100 gives barW 84 and 7 cells. At
        // 0.82, round(7 × 0.82) = 6 cells are lit.
        int cells = Math.max(3, Math.min(8, barW / 12));
        for (int i = 0; i < cells; i++) {
            int cellX = barX + i * barW / cells + 1;
            int cellW = Math.max(3, barW / cells - 3);
            boolean lit = i < Math.round(cells * percent);
            graphics.fill(cellX, barY, cellX + cellW, barY + 8, lit ? withAlpha(accent, 225) : withAlpha(theme.border, 100));
            graphics.fill(cellX, barY + 9, cellX + cellW, barY + 11, lit ? withAlpha(theme.warn, 155) : withAlpha(theme.bg, 80));
        }
        drawCenteredScaled(graphics, font, value, x, y + height - 25, width, 0.95f, theme.text);
    }

    private static void renderStudioAltitudeGauge(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            DisplayTheme theme, String value, float percent, int accent) {
        // The vertical tape sits on the right, a quarter of the width clamped to 16..22 px. The
        // value text and the small graph use the space to its left.
        int tapeW = Math.max(16, Math.min(22, width / 4));
        int tapeX = x + width - tapeW - 8;
        int tapeY = y + 18;
        int tapeH = Math.max(18, height - 34);
        int mid = tapeY + tapeH / 2;
        drawRect(graphics, tapeX, tapeY, tapeW, tapeH, withAlpha(theme.border, 190));
        graphics.fill(tapeX + 1, tapeY + 1, tapeX + tapeW - 1, tapeY + tapeH - 1, withAlpha(theme.bg, 170));
        // The fill is at least 2 px tall even at zero percent.
        graphics.fill(tapeX + 3, tapeY + tapeH - 3 - Math.max(2, Math.round((tapeH - 6) * percent)),
                tapeX + tapeW - 3, tapeY + tapeH - 3, withAlpha(accent, 160));
        // Seven ticks, 6 px apart around the middle, shift by round((0.5 - percent) × 8). At 0.66
        // the shift is -1, one pixel up. Ticks that would land within 2 px of the tape edge are
        // skipped.
        for (int i = -3; i <= 3; i++) {
            int tickY = mid + i * 6 + Math.round((0.5f - percent) * 8f);
            if (tickY > tapeY + 2 && tickY < tapeY + tapeH - 2) {
                int tickW = i == 0 ? tapeW - 6 : tapeW - 10;
                graphics.fill(tapeX + tapeW - tickW - 2, tickY, tapeX + tapeW - 2, tickY + 1,
                        i == 0 ? theme.text : withAlpha(theme.dim, 170));
            }
        }
        // The pointer Y uses the same mapping as the fill but without the 2 px minimum, so at low
        // values the arrow can sit slightly below the top of the fill.
        int pointerY = tapeY + tapeH - 3 - Math.round((tapeH - 6) * percent);
        drawGuiLine(graphics, tapeX - 5, pointerY, tapeX + 1, pointerY, accent);
        drawGuiLine(graphics, tapeX - 5, pointerY, tapeX - 1, pointerY - 3, accent);
        drawGuiLine(graphics, tapeX - 5, pointerY, tapeX - 1, pointerY + 3, accent);

        int graphX = x + 8;
        int graphY = y + height - 24;
        int graphW = Math.max(20, width - tapeW - 20);
        drawGuiLine(graphics, graphX, graphY + 8, graphX + graphW, graphY + 8, withAlpha(theme.grid, 130));
        // The peak rises at most 10 px above the baseline as percent goes from 0 to 1.
        int peakY = graphY + 8 - Math.round(percent * 10f);
        drawGuiLine(graphics, graphX, graphY + 8, graphX + graphW / 2, peakY + 2, accent);
        drawGuiLine(graphics, graphX + graphW / 2, peakY + 2, graphX + graphW, peakY - 1, withAlpha(accent, 180));
        graphics.fill(graphX + graphW - 2, peakY - 2, graphX + graphW + 2, peakY + 2, theme.text);
        drawCenteredScaled(graphics, font, value, x + 2, y + height / 2 - 10, Math.max(18, width - tapeW - 10), 0.95f, theme.text);
    }

    private static void renderStudioAccumulatorGauge(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            DisplayTheme theme, String value, float percent, int accent) {
        int barX = x + 8;
        int barY = y + 22;
        int barW = Math.max(28, width - 22);
        int barH = Math.max(14, Math.min(22, height - 36));
        drawRect(graphics, barX, barY, barW, barH, withAlpha(theme.border, 190));
        // A small nub on the right side, in the middle third of the bar's height.
        graphics.fill(barX + barW, barY + barH / 3, barX + barW + 3, barY + barH * 2 / 3, theme.border);
        int cells = 5;
        for (int i = 0; i < cells; i++) {
            int cellX = barX + 3 + i * (barW - 6) / cells;
            int cellW = Math.max(3, (barW - 10) / cells);
            // Five fixed cells. At 0.76, round(3.8) = 4 are lit.
            boolean lit = i < Math.round(percent * cells);
            graphics.fill(cellX, barY + 3, cellX + cellW, barY + barH - 3,
                    lit ? withAlpha(accent, 226) : withAlpha(theme.bg, 130));
        }
        drawCenteredScaled(graphics, font, value, x, y + height - 23, width, 0.9f, theme.text);
    }

    private static void renderStudioHorizonGauge(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            DisplayTheme theme, String value, float percent, int accent) {
        int cx = x + width / 2;
        int cy = y + height / 2 + 3;
        // The radius is a third of the smaller side, at least 12 px. The upper half is filled with
        // the accent tint and the lower half with the border tint.
        int radius = Math.max(12, Math.min(width, height) / 3);
        graphics.fill(cx - radius, cy - radius, cx + radius, cy, withAlpha(accent, 95));
        graphics.fill(cx - radius, cy, cx + radius, cy + radius, withAlpha(theme.border, 95));
        drawArcDots(graphics, cx, cy, radius, 0.0, 360.0, withAlpha(theme.text, 180), 2);
        // The line tilts by (percent - 0.5) × radius, with the left end moved down and the right
        // end up. With percent 0.48 and radius 20 the slope rounds to 0, which gives a level line.
        int slope = Math.round((percent - 0.5f) * radius);
        drawGuiLine(graphics, cx - radius + 3, cy + slope, cx + radius - 3, cy - slope, accent);
        drawCenteredScaled(graphics, font, value, x, y + height - 22, width, 0.85f, theme.text);
    }

    private static void renderStatusStrip(GuiGraphics graphics, Font font, int x, int y, int width, int height, DisplayTheme theme,
            CustomModuleInstance module, BindingSummary binding, boolean selected) {
        drawModuleCard(graphics, x, y, width, height, theme, selected, binding.accentColor());
        // Three equal pills with 2 px gaps. Width 100 gives left = 30, with pills starting at x+4,
        // x+36 and x+68 and ending at x+98.
        int left = Math.max(12, (width - 10) / 3);
        int centerY = y + Math.max(4, (height - 12) / 2);
        drawPill(graphics, x + 4, centerY, left, 10, withAlpha(binding.accentColor(), 210), theme.bg);
        drawPill(graphics, x + 6 + left, centerY, left, 10, withAlpha(theme.tabSel, 210), theme.bg);
        drawPill(graphics, x + 8 + left * 2, centerY, left, 10, withAlpha(theme.tabHover, 210), theme.bg);
        drawCentered(graphics, font, textOr(module.getModuleConfig().getString("left"), "Live"), x + 4, centerY + 1, left, theme.text);
        drawCentered(graphics, font, textOr(module.getModuleConfig().getString("center"), "Nominal"), x + 6 + left, centerY + 1, left, theme.text);
        drawCentered(graphics, font, textOr(module.getModuleConfig().getString("right"), "Stable"), x + 8 + left * 2, centerY + 1, left, theme.text);
    }

    private static void renderDualCard(GuiGraphics graphics, Font font, int x, int y, int width, int height, DisplayTheme theme,
            CustomModuleInstance module, BindingSummary binding, boolean selected) {
        drawModuleCard(graphics, x, y, width, height, theme, selected, binding.accentColor());
        // Each half is at least 12 px wide. The right card is placed from the right edge, so on
        // narrow cards the two can overlap.
        int half = Math.max(12, (width - 6) / 2);
        renderMiniCard(graphics, font, x + 2, y + 4, half, height - 8,
                textOr(module.getModuleConfig().getString("leftLabel"), "Left"),
                textOr(module.getModuleConfig().getString("leftValue"), "0"), theme, binding.accentColor());
        renderMiniCard(graphics, font, x + width - half - 2, y + 4, half, height - 8,
                textOr(module.getModuleConfig().getString("rightLabel"), "Right"),
                textOr(module.getModuleConfig().getString("rightValue"), "0"), theme, theme.tabSel);
    }

    private static void renderTripleCard(GuiGraphics graphics, Font font, int x, int y, int width, int height, DisplayTheme theme,
            CustomModuleInstance module, BindingSummary binding, boolean selected) {
        drawModuleCard(graphics, x, y, width, height, theme, selected, binding.accentColor());
        // Three columns at least 10 px wide each, 2 px apart, placed left to right.
        int third = Math.max(10, (width - 8) / 3);
        renderMiniCard(graphics, font, x + 2, y + 4, third, height - 8,
                textOr(module.getModuleConfig().getString("aLabel"), "A"),
                textOr(module.getModuleConfig().getString("aValue"), "0"), theme, binding.accentColor());
        renderMiniCard(graphics, font, x + 4 + third, y + 4, third, height - 8,
                textOr(module.getModuleConfig().getString("bLabel"), "B"),
                textOr(module.getModuleConfig().getString("bValue"), "0"), theme, theme.tabSel);
        renderMiniCard(graphics, font, x + 6 + third * 2, y + 4, third, height - 8,
                textOr(module.getModuleConfig().getString("cLabel"), "C"),
                textOr(module.getModuleConfig().getString("cValue"), "0"), theme, theme.tabHover);
    }

    private static void renderChannelList(GuiGraphics graphics, Font font, int x, int y, int width, int height, DisplayTheme theme,
            CustomModuleInstance module, BindingSummary binding, boolean selected) {
        drawModuleCard(graphics, x, y, width, height, theme, selected, binding.accentColor());
        graphics.drawString(font, textOr(module.getModuleConfig().getString("title"), "Channels"), x + 4, y + 4, theme.text, false);
        int baseY = y + 16;
        // Row tints cycle through four colours, and the first one follows the binding accent.
        int[] tints = new int[]{binding.accentColor(), theme.tabSel, theme.tabHover, theme.border};
        // The row labels are fixed sample text and are not read from the module config.
        String[] labels = new String[]{"Main feed", "Reserve", "Alert bus", "Remote link"};
        for (int i = 0; i < labels.length; i++) {
            int rowY = baseY + i * 10;
            // Rows are 10 px apart from y + 16. Rendering stops once a row's bottom would reach
            // the card edge. For height 40, rows at y+16 and y+26 draw, and the row at y+36 stops
            // the loop.
            if (rowY + 8 >= y + height) break;
            graphics.fill(x + 4, rowY + 2, x + 8, rowY + 6, tints[i % tints.length]);
            graphics.drawString(font, labels[i], x + 12, rowY, theme.dim, false);
        }
        drawBindingBadge(graphics, font, x + width - 54, y + 4, binding);
    }

    private static void renderMacroScene(GuiGraphics graphics, Font font, int x, int y, int width, int height, DisplayTheme theme,
            CustomScreenModuleContract contract, CustomModuleInstance module, BindingSummary binding, boolean selected) {
        drawModuleCard(graphics, x, y, width, height, theme, selected, binding.accentColor());
        // The header takes a fifth of the height, at least 12 px.
        int headerH = Math.max(12, height / 5);
        graphics.fill(x + 1, y + 1, x + width - 1, y + headerH, withAlpha(theme.graphBg, 210));
        graphics.drawString(font, contract.getDisplayName(), x + 6, y + 5, theme.text, false);
        graphics.drawString(font, textOr(module.getModuleConfig().getString("subtitle"), "Hero macro scene"), x + 6, y + 17, theme.dim, false);

        drawPill(graphics, x + width - 58, y + 5, 52, 10, withAlpha(theme.accent, 220), theme.bg);
        drawCentered(graphics, font,
                contract.getHeroPolicy() == CustomScreenModuleContract.HeroPolicy.PREFER_YES ? "Hero+" : "Hero",
                x + width - 58, y + 6, 52, theme.text);

        int bodyY = y + headerH + 8;
        graphics.fill(x + 6, bodyY, x + width - 6, y + height - 18, withAlpha(theme.bg, 146));
        drawRect(graphics, x + 6, bodyY, Math.max(12, width - 12), Math.max(18, height - headerH - 26), withAlpha(theme.border, 180));
        drawCentered(graphics, font, "Specialized scene preview", x + 6, bodyY + 8, width - 12, theme.dim);
        drawCentered(graphics, font,
                binding.status() == BindingStatus.RESOLVED ? binding.detail() : "Bind a source to render live",
                x + 6, bodyY + 22,
                width - 12, binding.accentColor());
        drawBindingBadge(graphics, font, x + 6, y + height - 14, binding);
    }

    private static void renderFallbackCard(GuiGraphics graphics, Font font, int x, int y, int width, int height, DisplayTheme theme,
            String title, BindingSummary binding, boolean selected) {
        drawModuleCard(graphics, x, y, width, height, theme, selected, binding.accentColor());
        graphics.drawString(font, title, x + 4, y + 4, theme.text, false);
        drawBindingBadge(graphics, font, x + 4, y + height - 12, binding);
    }

    /**
     * A stacked label and value box with a 2 px accent strip along its top edge.
     */
    private static void renderMiniCard(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            String label, String value, DisplayTheme theme, int accentColor) {
        graphics.fill(x, y, x + width, y + height, withAlpha(theme.tabBg, 210));
        drawRect(graphics, x, y, width, height, theme.border);
        graphics.fill(x, y, x + width, y + 2, accentColor);
        graphics.drawString(font, label, x + 3, y + 4, theme.dim, false);
        drawCenteredScaled(graphics, font, value, x, y + height / 2 - 2, width, 0.95f, theme.text);
    }

    private static void drawModuleCard(GuiGraphics graphics, int x, int y, int width, int height, DisplayTheme theme,
            boolean selected, int accentColor) {
        graphics.fill(x, y, x + width, y + height, withAlpha(theme.tabBg, 230));
        // A 3 px strip tinted by the binding status across the top, drawn before the border so the
        // border overlaps its corners.
        graphics.fill(x, y, x + width, y + 3, accentColor);
        drawRect(graphics, x, y, width, height, theme.border);
        if (selected) {
            drawSelection(graphics, x, y, width, height, theme.accent);
        }
    }

    private static void drawBindingBadge(GuiGraphics graphics, Font font, int x, int y, BindingSummary binding) {
        // A fixed 50 × 10 pill with white label text. The label's width is not measured against
        // the pill.
        drawPill(graphics, x, y, 50, 10, withAlpha(binding.accentColor(), 220), 0xFF101010);
        graphics.drawString(font, binding.label(), x + 5, y + 2, 0xFFFFFFFF, false);
    }

    private static String gaugeMode(CustomModuleInstance module) {
        String explicit = module.getModuleConfig().getString("visualMode");
        // An explicit visualMode wins, lower-cased with Locale.ROOT so the result does not depend
        // on the default locale. Otherwise the mode is derived from source type, section label,
        // primary metric and label.
        if (!explicit.isEmpty()) return explicit.toLowerCase(Locale.ROOT);
        return CustomScreenSourceCapability.visualModeFor(
                module.getModuleConfig().getString("sourceType"),
                module.getModuleConfig().getString("sectionLabel"),
                module.getModuleConfig().getString("primaryMetric"),
                module.getModuleConfig().getString("label"));
    }

    private static float previewPercent(CustomModuleInstance module, String mode) {
        float percent = parsePercent(module.getModuleConfig().getString("value"));
        // NaN means the value could not be read as a number, and only then are the per-mode
        // preview fractions used.
        if (!Float.isNaN(percent)) return percent;
        return switch (mode) {
            case "rpm" -> 0.58f;
            case "stress" -> 0.72f;
            case "tank" -> 0.64f;
            case "heat" -> 0.82f;
            case "altitude" -> 0.66f;
            case "accumulator" -> 0.76f;
            case "horizon" -> 0.48f;
            default -> 0.66f;
        };
    }

    private static float parsePercent(String value) {
        if (value == null || value.isEmpty()) return Float.NaN;
        // The percent sign and every character other than digits, dots and minus are removed. "12
        // rpm" becomes "12", and "abc" becomes empty, which gives NaN.
        String stripped = value.replace("%", "").replaceAll("[^0-9.-]", "");
        if (stripped.isEmpty()) return Float.NaN;
        try {
            float parsed = Float.parseFloat(stripped);
            // A percent sign or a number above 1 is read as a percentage. "78%" gives 0.78 and
            // "150" gives 1.5, clamped to 1.0. A plain "0.5" stays 0.5, and "1" is read as a full
            // 1.0 rather than 1 %. Negative results clamp to 0.
            if (value.contains("%") || parsed > 1.0f) {
                return Math.max(0.0f, Math.min(1.0f, parsed / 100.0f));
            }
            return Math.max(0.0f, Math.min(1.0f, parsed));
        } catch (NumberFormatException ex) {
            return Float.NaN;
        }
    }

    private static int gaugeAccent(String mode, int fallback, DisplayTheme theme) {
        // rpm and unknown modes keep the binding-status accent, stress uses the theme warn colour,
        // and the other modes have fixed colours.
        return switch (mode) {
            case "rpm" -> fallback;
            case "stress" -> theme.warn;
            case "tank" -> 0xFF2F9EFD;
            case "heat" -> 0xFFFF7A18;
            case "altitude" -> 0xFF74C0FC;
            case "accumulator" -> 0xFF4DFF88;
            case "horizon" -> 0xFF66D9E8;
            default -> fallback;
        };
    }

    private static String modeLabel(String mode) {
        // Pill text for the gauge. Unknown modes read "DIAL", matching the dial body that
        // renderGauge draws for them.
        return switch (mode) {
            case "rpm" -> "RPM";
            case "stress" -> "LOAD";
            case "tank" -> "TANK";
            case "heat" -> "HEAT";
            case "altitude" -> "ALT";
            case "accumulator" -> "FE";
            case "horizon" -> "ATT";
            default -> "DIAL";
        };
    }

    private static void drawArcDots(GuiGraphics graphics, int cx, int cy, int radius, double startDeg, double endDeg,
            int color, int size) {
        // About one dot per 5 degrees of span, with at least 16 segments. 130 degrees gives 26
        // segments (27 dots), and a 23.4-degree span still gives 16. The int cast applies before
        // the division by 5.
        int segments = Math.max(16, (int) Math.abs(endDeg - startDeg) / 5);
        for (int i = 0; i <= segments; i++) {
            // Dots are spaced evenly from start to end, inclusive. If endDeg is less than startDeg
            // they run backwards, and a zero span stacks every dot on one point.
            double angle = startDeg + (endDeg - startDeg) * ((double) i / segments);
            double rad = Math.toRadians(angle);
            int px = cx + Math.round((float) Math.cos(rad) * radius);
            int py = cy + Math.round((float) Math.sin(rad) * radius);
            // Each dot covers from half its size before the point to its full size after it, so a
            // size-2 dot is 3 px square.
            graphics.fill(px - size / 2, py - size / 2, px + size, py + size, color);
        }
    }

    private static void drawStudioDialTickMarks(GuiGraphics graphics, int cx, int cy, int radius, double startDeg, double sweepDeg,
            DisplayTheme theme) {
        // Forty intervals give 41 ticks. Every fifth tick is major, so there are 9 of them,
        // reaching 13 px inward and one past the radius.
        int ticks = 40;
        for (int i = 0; i <= ticks; i++) {
            double t = i / (double) ticks;
            double rad = Math.toRadians(startDeg + sweepDeg * i / (double) ticks);
            boolean major = i % 5 == 0;
            int outerR = radius + (major ? 1 : 0);
            int innerR = radius - (major ? 13 : 8);
            int x0 = cx + Math.round((float) Math.cos(rad) * innerR);
            int y0 = cy + Math.round((float) Math.sin(rad) * innerR);
            int x1 = cx + Math.round((float) Math.cos(rad) * outerR);
            int y1 = cy + Math.round((float) Math.sin(rad) * outerR);
            drawGuiLine(graphics, x0, y0, x1, y1,
                    t >= 0.82 ? withAlpha(theme.warn, major ? 220 : 160) : withAlpha(major ? theme.text : theme.dim, major ? 190 : 140));
        }
    }

    // Bresenham line drawn with 2x2 pixel dots
    private static void drawGuiLine(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0);
        // dy is kept negative so one error term can handle both axes. The loop steps x when 2·err
        // ≥ dy and y when 2·err ≤ dx, so diagonal steps move both.
        int dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        int sx0 = x0;
        int sy0 = y0;
        while (true) {
            graphics.fill(sx0, sy0, sx0 + 2, sy0 + 2, color);
            // The check comes after drawing, so both endpoints are painted and a zero-length line
            // still draws one dot.
            if (sx0 == x1 && sy0 == y1) break;
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                sx0 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                sy0 += sy;
            }
        }
    }

    private static void drawSelection(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        // The outline sits one pixel outside the box on every side, so it does not cover the
        // card's own border.
        drawRect(graphics, x - 1, y - 1, width + 2, height + 2, color);
    }

    private static void drawRect(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        // The side edges leave out the corner rows already filled by the top and bottom edges, so
        // translucent colours are not drawn twice at the corners.
        graphics.fill(x, y, x + width, y + 1, color);
        graphics.fill(x, y + height - 1, x + width, y + height, color);
        graphics.fill(x, y + 1, x + 1, y + height - 1, color);
        graphics.fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    private static void drawRect(NativeImage image, int x, int y, int width, int height, int color) {
        // The sides overlap the corners here. That is harmless because setPixelRGBA overwrites
        // instead of blending, and fillRect clips anything outside the image.
        fillRect(image, x, y, width, 1, color);
        fillRect(image, x, y + height - 1, width, 1, color);
        fillRect(image, x, y, 1, height, color);
        fillRect(image, x + width - 1, y, 1, height, color);
    }

    private static void drawPill(GuiGraphics graphics, int x, int y, int width, int height, int fill, int bg) {
        // Two overlapping fills, one narrowed by a pixel and one shortened by a pixel, leave the
        // four corner pixels empty, which rounds the pill.
        graphics.fill(x + 1, y, x + width - 1, y + height, fill);
        graphics.fill(x, y + 1, x + width, y + height - 1, fill);
        // The inside is the fill colour mixed 15 % toward bg. A bg of 0 leaves the inside solid
        // fill.
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, bg == 0 ? fill : blend(fill, bg, 0.15f));
    }

    private static void drawCentered(GuiGraphics graphics, Font font, String text, int areaX, int y, int areaWidth, int color) {
        // The offset is clamped at zero, so text wider than the area starts at areaX and runs past
        // its right side instead of its left.
        int x = areaX + Math.max(0, (areaWidth - font.width(text)) / 2);
        graphics.drawString(font, text, x, y, color, false);
    }

    private static void drawCenteredScaled(GuiGraphics graphics, Font font, String text, int areaX, int y,
            int areaWidth, float scale, int color) {
        graphics.pose().pushPose();
        graphics.pose().translate(areaX, y, 0);
        graphics.pose().scale(scale, scale, 1f);
        // The area width is converted into scaled units before centring. Width 100 at scale 1.35
        // gives 74 units, so 30-unit text starts 22 units, about 30 px, from the left.
        int scaledWidth = Math.max(1, Math.round(areaWidth / scale));
        int x = Math.max(0, (scaledWidth - font.width(text)) / 2);
        graphics.drawString(font, text, x, 0, color, false);
        // Every push is paired with this pop, so the scale and translation do not leak into later
        // drawing.
        graphics.pose().popPose();
    }

    private static void drawScaledString(GuiGraphics graphics, Font font, String text, int x, int y, float scale, int color) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1f);
        graphics.drawString(font, text, 0, 0, color, false);
        graphics.pose().popPose();
    }

    private static void fillRect(NativeImage image, int x, int y, int width, int height, int color) {
        // Both loops are clipped to the image bounds, so negative origins or oversize rectangles
        // are cut off, and zero or negative sizes write nothing.
        for (int px = Math.max(0, x); px < Math.min(image.getWidth(), x + width); px++) {
            for (int py = Math.max(0, y); py < Math.min(image.getHeight(), y + height); py++) {
                image.setPixelRGBA(px, py, color);
            }
        }
    }

    private static int withAlpha(int color, int alpha) {
        // The alpha is clamped to 0..255 and replaces the top byte, keeping the RGB. For example
        // withAlpha(c, 300) uses 255.
        alpha = Math.max(0, Math.min(255, alpha));
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    private static int blend(int c1, int c2, float ratio) {
        float clamped = Math.max(0f, Math.min(1f, ratio));
        // The alpha of c1 is kept as is. Only R, G and B are mixed linearly. At ratio 0.15 a
        // channel of 200 mixed with 0 gives 170.
        int a = (c1 >> 24) & 0xFF;
        int r = Math.round(((c1 >> 16) & 0xFF) * (1f - clamped) + ((c2 >> 16) & 0xFF) * clamped);
        int g = Math.round(((c1 >> 8) & 0xFF) * (1f - clamped) + ((c2 >> 8) & 0xFF) * clamped);
        int b = Math.round((c1 & 0xFF) * (1f - clamped) + (c2 & 0xFF) * clamped);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static String textOr(String value, String fallback) {
        // Null and empty strings both take the fallback, so empty config keys show sample text.
        return value != null && !value.isEmpty() ? value : fallback;
    }

}
