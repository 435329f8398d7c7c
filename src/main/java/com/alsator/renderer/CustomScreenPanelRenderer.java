/*
 * Paints a user-built custom screen layout onto a panel's NativeImage texture on the client. It
 * picks a variant family from the image size, fits a grid of square cells into the image and
 * places each visible module at its grid bounds. For every module it resolves up to three metric
 * bindings (primary, secondary, status) against the live data channels and the panel's source
 * registry, recording how each one was matched. It then dispatches on the module contract's
 * renderer style to one of the drawing routines. Gauges choose a visual mode and normalize their
 * value to 0..1. Macro scenes briefly change panel settings, draw into an off-screen image and
 * restore the settings afterwards.
 */
package com.alsator.renderer;

import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.StatsDisplayPanelBE.DataChannel;
import com.alsator.display.CustomModuleBinding;
import com.alsator.display.CustomModuleInstance;
import com.alsator.display.CustomScreenLayout;
import com.alsator.display.CustomScreenMigrationCoordinator;
import com.alsator.display.CustomScreenModuleCatalog;
import com.alsator.display.CustomScreenModuleContract;
import com.alsator.display.CustomScreenModuleType;
import com.alsator.display.CustomScreenSourceCapability;
import com.alsator.display.CustomScreenSourceFamilyCatalog;
import com.alsator.display.DisplayTheme;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.renderer.CustomScreenModuleRenderer.BindingStatus;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Static-only renderer limited to the client distribution. The public entry point is
 * renderCustomLayout, gridFamilyForLayout is also visible within the package, and every other
 * method is a helper reached from renderCustomLayout.
 */
@OnlyIn(Dist.CLIENT)
public final class CustomScreenPanelRenderer {

    /**
     * Source id that renderMacroScene uses when an aero flight deck module has no primarySource
     * binding, so the module still has a source to draw.
     */
    private static final String AERO_FLIGHT_DECK_SOURCE_ID = "aero_flight_deck";
    /**
     * Default source id for an aeroline director module whose primarySource binding has no source
     * id, applied in renderMacroScene just like the flight deck default.
     */
    private static final String AEROLINE_DIRECTOR_SOURCE_ID = "aeroline_director";

    private CustomScreenPanelRenderer() {}

    /**
     * Returns false without drawing when the image or panel is null, the custom layout setting is
     * off, or the normalized layout is missing or has no modules, so the caller can use another
     * renderer. Once drawing starts it always returns true, even if every module is filtered out.
     * Modules are resolved in one pass and drawn in a second, in layout order, so a later module
     * that overlaps an earlier one paints over it.
     */
    public static boolean renderCustomLayout(NativeImage image,
                                             StatsDisplayPanelBE be,
                                             List<DataChannel> channels) {
        if (image == null || be == null || !be.getSettings().isCustomScreenLayoutEnabled()) {
            return false;
        }

        // The stored layout first goes through the migration coordinator with the source registry.
        // The returned layout, not the stored settings object, is what the rest of the method
        // reads.
        CustomScreenLayout layout = CustomScreenMigrationCoordinator.normalizeLayout(
            be.getSettings().getCustomScreenLayout(), be.getSourceRegistry());
        if (layout == null || layout.getModules().isEmpty()) {
            return false;
        }

        DisplayTheme theme = be.getSettings().getDisplayTheme();
        // normalize() runs on the migrated layout before any bounds or variants are read, so
        // placement below sees normalized module data.
        layout.normalize();

        // The whole texture is cleared to the theme's graph background and given a 2-pixel border
        // first, because nothing here keeps content from an earlier frame.
        TextureGraphRenderer.fillRect(image, 0, 0, image.getWidth(), image.getHeight(), theme.graphBg);
        TextureGraphRenderer.drawBorder(image, 0, 0, image.getWidth(), image.getHeight(), 2, theme.border);

        // Two families are used. family comes from the image size and selects variant overrides,
        // omissions and visibility. gridFamily may drop back to BASE and only decides the grid
        // shape. Example: a 256x256 image is SQUARE, but if the layout has no SQUARE variant and
        // no module's visibility differs, gridFamily is BASE and an 18x12 grid is used.
        CustomScreenLayout.VariantFamily family = resolveVariantFamily(image.getWidth(), image.getHeight());
        CustomScreenLayout.VariantFamily gridFamily = gridFamilyForLayout(layout, family);
        GridShape shape = GridShape.forVariant(gridFamily);
        // The margin is one sixty-fourth of the width, at least 4 pixels. The cell is the largest
        // square that fits the grid both ways inside the margins, floored at 8. Example: a 256x256
        // image with an 18x12 grid gives margin 4, cell min(248/18=13, 248/12=20)=13, a 234x156
        // grid and origin (11, 50).
        int margin = Math.max(4, image.getWidth() / 64);
        int cell = Math.max(8, Math.min((image.getWidth() - margin * 2) / shape.columns,
            (image.getHeight() - margin * 2) / shape.rows));
        int gridWidth = shape.columns * cell;
        int gridHeight = shape.rows * cell;
        int originX = (image.getWidth() - gridWidth) / 2;
        int originY = (image.getHeight() - gridHeight) / 2;

        // Header band across the top of the grid, one cell tall and at least 10 pixels. It holds
        // the title on the left and the grid family's serialized name on the right. Modules placed
        // in row 0 are drawn later and cover it.
        TextureGraphRenderer.fillRect(image, originX, originY, gridWidth, Math.max(10, cell),
            TextureGraphRenderer.withAlpha(theme.tabBg, 210));
        BitmapFont.drawString(image, TextureGraphRenderer.truncate("Custom Layout", gridWidth - 10, 1), originX + 4, originY + 2, theme.text, 1);
        BitmapFont.drawRight(image, gridFamily.getSerializedName(), originX + gridWidth - 4, originY + 2, theme.dim, 1);

        // BASE has no variant entry, so overrides and omissions are read only for the other
        // families. The null checks below also cover a layout that has no variant for the family.
        CustomScreenLayout.VariantLayout variantLayout = family == CustomScreenLayout.VariantFamily.BASE
            ? null
            : layout.getVariant(family);
        Map<String, SourceConfig> sourceRegistry = be.getSourceRegistry();
        List<ResolvedModule> resolvedModules = new ArrayList<>();

        // First pass: filter, place and bind each module without drawing, so the case where
        // nothing is visible is known before any module paints.
        for (CustomModuleInstance module : layout.getModules()) {
            if (module == null) {
                continue;
            }
            // Modules listed as omitted by the current variant are skipped entirely, before
            // visibility is even considered.
            if (variantLayout != null && variantLayout.getOmittedModules().contains(module.getId())) {
                continue;
            }

            CustomScreenModuleContract contract = moduleContract(module.getModuleType());
            CustomModuleInstance.VariantOverride override = variantLayout != null
                ? variantLayout.getModuleOverrides().get(module.getId())
                : null;
            // A variant override's visibility wins unless it is null or INHERIT; otherwise the
            // module's own policy for the image's family applies. Only HIDE drops the module;
            // every other mode renders it.
            CustomModuleInstance.VisibilityPolicy.VisibilityMode mode = override != null
                && override.getVisibility() != null
                && override.getVisibility() != CustomModuleInstance.VisibilityPolicy.VisibilityMode.INHERIT
                ? override.getVisibility()
                : module.getVisibilityPolicy().get(family);
            if (mode == CustomModuleInstance.VisibilityPolicy.VisibilityMode.HIDE) {
                continue;
            }

            // The override's bounds replace the module's bounds as a whole when present. Either
            // way a copy is taken, so the override and module objects keep their own bounds.
            CustomModuleInstance.GridBounds bounds = override != null && override.getBounds() != null
                ? override.getBounds().copy()
                : module.getBounds().copy();

            // Grid cells map to pixels with a 1-pixel inset on each side, which leaves a 2-pixel
            // gutter between neighbouring modules. Example with cell 13 and origin (11, 50):
            // bounds x=2, y=3, width 3, height 2 give renderX 38, renderY 90, renderW 37, renderH
            // 24. Width and height are floored at 8 pixels.
            int renderX = originX + bounds.getX() * cell + 1;
            int renderY = originY + bounds.getY() * cell + 1;
            int renderW = Math.max(8, bounds.getWidth() * cell - 2);
            int renderH = Math.max(8, bounds.getHeight() * cell - 2);

            // All three roles are resolved for every module whatever its style, each using the
            // contract's semantic-fallback flag. Styles that need fewer bindings ignore the rest.
            ResolvedMetric primary = resolveField(module, "primaryMetric", channels, sourceRegistry,
                contract.allowsSemanticFallback());
            ResolvedMetric secondary = resolveField(module, "secondaryMetric", channels, sourceRegistry,
                contract.allowsSemanticFallback());
            ResolvedMetric status = resolveField(module, "statusMetric", channels, sourceRegistry,
                contract.allowsSemanticFallback());

            resolvedModules.add(new ResolvedModule(module, contract, bounds, renderX, renderY, renderW, renderH,
                primary, secondary, status));
        }

        // When every module was omitted or hidden, a centred notice replaces them. The method
        // still reports success because the background and header are already drawn.
        if (resolvedModules.isEmpty()) {
            BitmapFont.drawCentered(image, "No visible modules", originX, originY + gridHeight / 2 - 4, gridWidth, theme.dim, 1);
            return true;
        }

        for (ResolvedModule resolved : resolvedModules) {
            renderModule(image, be, resolved, channels, sourceRegistry, theme);
        }
        return true;
    }

    /**
     * Dispatches on the contract's renderer style. Only the gauge and macro-scene styles need the
     * panel, and only those two plus the channel list need the channels and the registry. The
     * switch has no default, so a style not listed draws nothing.
     */
    private static void renderModule(NativeImage image,
                                     StatsDisplayPanelBE be,
                                     ResolvedModule resolved,
                                     List<DataChannel> channels,
                                     Map<String, SourceConfig> sourceRegistry,
                                     DisplayTheme theme) {
        switch (resolved.contract.getRendererStyle()) {
            case TITLE -> renderTitle(image, resolved, theme, 2);
            case SUBTITLE -> renderTitle(image, resolved, theme, 1);
            case DIVIDER -> renderDivider(image, resolved, theme);
            case BADGE -> renderBadge(image, resolved, theme);
            case LOGO -> renderLogo(image, resolved, theme);
            case BIG_VALUE -> renderBigValue(image, resolved, theme);
            case ANALOG_GAUGE -> renderGauge(image, be, resolved, channels, sourceRegistry, theme);
            case STATUS_STRIP -> renderStatusStrip(image, resolved, theme);
            case DUAL_CARD -> renderDualCard(image, resolved, theme);
            case TRIPLE_CARD -> renderTripleCard(image, resolved, theme);
            case CHANNEL_LIST -> renderChannelList(image, resolved, channels, sourceRegistry, theme);
            case MACRO_SCENE -> renderMacroScene(image, be, resolved, channels, sourceRegistry, theme);
            case CARD -> renderFallbackCard(image, resolved, theme);
        }
    }

    /**
     * Scale 2 is the TITLE style in the theme text colour; scale 1 is SUBTITLE in the dim colour.
     * Empty text shows Untitled. No frame is drawn, so the text sits directly on the panel
     * background.
     */
    private static void renderTitle(NativeImage image, ResolvedModule resolved, DisplayTheme theme, int scale) {
        String text = resolved.module.getModuleConfig().getString("text");
        BitmapFont.drawString(image, TextureGraphRenderer.truncate(text.isEmpty() ? "Untitled" : text,
            resolved.renderW - 2, scale), resolved.renderX + 2, resolved.renderY + 2, scale > 1 ? theme.text : theme.dim, scale);
    }

    /**
     * Two 1-pixel lines at the vertical middle: a border-coloured line with a translucent accent
     * line just under it, inset 2 pixels on each side and at least 4 pixels wide.
     */
    private static void renderDivider(NativeImage image, ResolvedModule resolved, DisplayTheme theme) {
        int y = resolved.renderY + Math.max(1, resolved.renderH / 2);
        TextureGraphRenderer.fillRect(image, resolved.renderX + 2, y, Math.max(4, resolved.renderW - 4), 1, theme.border);
        TextureGraphRenderer.fillRect(image, resolved.renderX + 2, y + 1, Math.max(4, resolved.renderW - 4), 1,
            TextureGraphRenderer.withAlpha(theme.accent, 136));
    }

    /**
     * The frame uses the status binding's accent, so the top stripe shows how the status metric
     * resolved. With no text configured, the badge shows that binding's detail, such as a source
     * id or the reason it is unbound.
     */
    private static void renderBadge(NativeImage image, ResolvedModule resolved, DisplayTheme theme) {
        drawModuleFrame(image, resolved, theme, resolved.statusBinding.accentColor);
        String text = resolved.module.getModuleConfig().getString("text");
        BitmapFont.drawCentered(image, TextureGraphRenderer.truncate(text.isEmpty() ? resolved.statusBinding.detail : text, resolved.renderW - 4, 1),
            resolved.renderX, resolved.renderY + Math.max(1, (resolved.renderH - BitmapFont.textHeight(1)) / 2), resolved.renderW, theme.text, 1);
    }

    /**
     * Logo tile that uses no binding: a filled, bordered rectangle with the configured text, or SD
     * when empty, centred at scale 2 in the accent colour. Vertical centring uses the scale-2 text
     * height.
     */
    private static void renderLogo(NativeImage image, ResolvedModule resolved, DisplayTheme theme) {
        TextureGraphRenderer.fillRect(image, resolved.renderX, resolved.renderY, resolved.renderW, resolved.renderH,
            TextureGraphRenderer.withAlpha(theme.tabSel, 218));
        TextureGraphRenderer.drawBorder(image, resolved.renderX, resolved.renderY, resolved.renderW, resolved.renderH, 1, theme.border);
        BitmapFont.drawCentered(image, TextureGraphRenderer.truncate(
            resolved.module.getModuleConfig().getString("text").isEmpty() ? "SD" : resolved.module.getModuleConfig().getString("text"), resolved.renderW - 4, 2),
            resolved.renderX, resolved.renderY + Math.max(1, (resolved.renderH - BitmapFont.textHeight(2)) / 2), resolved.renderW, theme.accent, 2);
    }

    /**
     * Label and value come from the primary channel when one was found, otherwise from the module
     * config's label and value, defaulting to Metric and 000. The value is drawn at scale 2 from
     * 18 pixels down, and the badge at the bottom names the binding status.
     */
    private static void renderBigValue(NativeImage image, ResolvedModule resolved, DisplayTheme theme) {
        drawModuleFrame(image, resolved, theme, resolved.primaryBinding.accentColor);
        String label = resolved.primaryBinding.hasChannel() ? resolved.primaryBinding.label : textOr(resolved.module.getModuleConfig().getString("label"), "Metric");
        String value = resolved.primaryBinding.hasChannel() ? resolved.primaryBinding.value : textOr(resolved.module.getModuleConfig().getString("value"), "000");
        BitmapFont.drawString(image, TextureGraphRenderer.truncate(label, resolved.renderW - 8, 1), resolved.renderX + 4, resolved.renderY + 5, theme.dim, 1);
        BitmapFont.drawCentered(image, TextureGraphRenderer.truncate(value, resolved.renderW - 8, 2), resolved.renderX, resolved.renderY + 18, resolved.renderW, theme.text, 2);
        drawBindingBadge(image, resolved.renderX + 4, resolved.renderY + resolved.renderH - 12, resolved.primaryBinding, theme);
    }

    /**
     * The mode is chosen first because it decides both the accent colour and how the value is
     * normalized. The frame is then drawn with the pulsed accent, so the top stripe, mode pill and
     * instrument share one colour. The phase is the level's game time, or 0 without a level, which
     * also turns off pulsing in pulseColor.
     */
    private static void renderGauge(NativeImage image,
                                    StatsDisplayPanelBE be,
                                    ResolvedModule resolved,
                                    List<DataChannel> channels,
                                    Map<String, SourceConfig> sourceRegistry,
                                    DisplayTheme theme) {
        String mode = gaugeMode(resolved);
        // For an unbound gauge pct does not follow the displayed text. normalizedMetric parses the
        // metric's own value, which is -- for every unbound result; parsing -- fails and gives
        // 0.65, not the 0.78 the default 78% text suggests.
        float pct = normalizedMetric(resolved, resolved.primaryBinding, mode, channels, sourceRegistry,
            be != null ? be.getSettings() : null);
        long phase = be != null && be.getLevel() != null ? be.getLevel().getGameTime() : 0L;
        int baseColor = gaugeAccent(mode, resolved.primaryBinding.accentColor, theme);
        int accentColor = pulseColor(baseColor, phase, mode);
        drawModuleFrame(image, resolved, theme, accentColor);

        String label = resolved.primaryBinding.hasChannel() ? resolved.primaryBinding.label : textOr(resolved.module.getModuleConfig().getString("label"), "Gauge");
        String value = resolved.primaryBinding.hasChannel() ? resolved.primaryBinding.value : textOr(resolved.module.getModuleConfig().getString("value"), "78%");
        BitmapFont.drawString(image, TextureGraphRenderer.truncate(label, resolved.renderW - 8, 1), resolved.renderX + 4, resolved.renderY + 5, theme.dim, 1);
        drawModePill(image, resolved.renderX + resolved.renderW - 32, resolved.renderY + 4, modeLabel(mode), accentColor, theme);
        // Modes are compared exactly. gaugeMode lowercases an explicit visualMode, and any mode
        // not listed here, including dial, falls through to the dial instrument. rpm and stress
        // share the tachometer, with stress changing its danger colour.
        if ("tank".equals(mode)) {
            renderTankInstrument(image, resolved, theme, value, pct, accentColor, phase);
        } else if ("heat".equals(mode)) {
            renderHeatInstrument(image, resolved, theme, value, pct, accentColor, phase);
        } else if ("altitude".equals(mode)) {
            renderAltitudeInstrument(image, resolved, theme, value, pct, accentColor, phase);
        } else if ("accumulator".equals(mode)) {
            renderAccumulatorInstrument(image, resolved, theme, value, pct, accentColor, phase);
        } else if ("horizon".equals(mode)) {
            renderHorizonInstrument(image, resolved, theme, value, pct, accentColor, phase);
        } else if ("rpm".equals(mode) || "stress".equals(mode)) {
            renderTachInstrument(image, resolved, theme, value, pct, accentColor, "stress".equals(mode), phase);
        } else {
            renderDialInstrument(image, resolved, theme, value, pct, accentColor, phase);
        }
        drawBindingBadge(image, resolved.renderX + 4, resolved.renderY + resolved.renderH - 12, resolved.primaryBinding, theme);
    }

    /**
     * Angles are in screen space where y grows downward, so 205 to 335 degrees is an arc over the
     * top of a pivot placed near the module's bottom edge. Fixed rings come first, then ticks, the
     * value arc, the moving sheen and finally the needle and hub, so each layer paints over the
     * one before.
     */
    private static void renderDialInstrument(NativeImage image,
                                             ResolvedModule resolved,
                                             DisplayTheme theme,
                                             String value,
                                             float pct,
                                             int accentColor,
                                             long phase) {
        int cx = resolved.renderX + resolved.renderW / 2;
        // The pivot sits 14 pixels above the bottom edge but at least 28 below the top. The radius
        // is limited by half the width less 8 and by the height less 29, with a minimum of 9.
        // Example: a 100x60 module gives cy = renderY + 46 and radius min(42, 31) = 31.
        int cy = resolved.renderY + Math.max(28, resolved.renderH - 14);
        int radius = Math.max(9, Math.min(resolved.renderW / 2 - 8, resolved.renderH - 29));
        double startDeg = 205.0D;
        double sweepDeg = 130.0D;
        // The warning band starts 106.6 degrees into the 130-degree sweep, about 82 percent of
        // full scale. drawDialTickMarks colours ticks from 33 of 40 (82.5 percent) the same way.
        double warnStart = 311.6D;
        float clamped = clamp01(pct);

        drawArcStroke(image, cx, cy, radius + 2, startDeg, startDeg + sweepDeg, TextureGraphRenderer.withAlpha(theme.border, 220), 3);
        drawArcStroke(image, cx, cy, radius + 1, startDeg, startDeg + sweepDeg, TextureGraphRenderer.withAlpha(theme.text, 64), 1);
        drawArcStroke(image, cx, cy, Math.max(5, radius - 4), startDeg, startDeg + sweepDeg, TextureGraphRenderer.withAlpha(theme.tabBg, 175), 6);
        drawArcStroke(image, cx, cy, Math.max(4, radius - 9), startDeg, startDeg + sweepDeg, TextureGraphRenderer.withAlpha(theme.bg, 126), 2);
        drawArcStroke(image, cx, cy, radius, warnStart, startDeg + sweepDeg, TextureGraphRenderer.withAlpha(theme.warn, 148), 2);

        drawDialTickMarks(image, cx, cy, radius, startDeg, sweepDeg, theme);
        drawArcStroke(image, cx, cy, radius - 2, startDeg, startDeg + sweepDeg * clamped, accentColor, 3);
        drawArcStroke(image, cx, cy, radius - 6, startDeg, startDeg + sweepDeg * clamped, TextureGraphRenderer.withAlpha(accentColor, 120), 1);
        // A faint 12-degree highlight moves from 215.4 to 277.8 degrees over a 96-tick cycle of
        // the game time and is clipped at the end of the sweep. floorMod keeps it in range for any
        // phase.
        double sweepPos = 215.4D + 62.4D * ((Math.floorMod(phase, 96L)) / 96.0D);
        drawArcStroke(image, cx, cy, Math.max(4, radius - 7), sweepPos, Math.min(startDeg + sweepDeg, sweepPos + 12.0D),
            TextureGraphRenderer.withAlpha(theme.text, 52), 1);

        // The needle follows the clamped value plus a sine wobble of up to 0.8 degree driven by
        // game time. A shadow is drawn one pixel down and right first, and a short tail extends
        // backwards past the hub.
        double angle = Math.toRadians(startDeg + sweepDeg * clamped + Math.sin(phase * 0.12D) * 0.8D);
        int needleLen = radius - 7;
        int nx = cx + Math.round((float) Math.cos(angle) * needleLen);
        int ny = cy + Math.round((float) Math.sin(angle) * needleLen);
        TextureGraphRenderer.drawLineAA(image, cx + 1, cy + 1, nx + 1, ny + 1, TextureGraphRenderer.withAlpha(theme.bg, 200));
        TextureGraphRenderer.drawLineAA(image, cx, cy, nx, ny, accentColor);
        TextureGraphRenderer.drawLineAA(image, cx, cy, cx - Math.round((float) Math.cos(angle) * Math.max(6, radius / 7)),
            cy - Math.round((float) Math.sin(angle) * Math.max(6, radius / 7)), TextureGraphRenderer.withAlpha(accentColor, 150));

        TextureGraphRenderer.fillCircle(image, cx, cy, 4, TextureGraphRenderer.withAlpha(theme.border, 235));
        TextureGraphRenderer.fillCircle(image, cx, cy, 2, theme.text);
        TextureGraphRenderer.fillCircle(image, cx - 1, cy - 1, 1, TextureGraphRenderer.withAlpha(0xFFFFFFFF, 180));
        BitmapFont.drawCentered(image, TextureGraphRenderer.truncate(value, resolved.renderW - 12, 1),
            resolved.renderX, resolved.renderY + Math.max(17, resolved.renderH / 2 - 2), resolved.renderW, theme.text, 1);
    }

    /**
     * Same layout as the dial but with larger minimums, 11 coarser ticks and a danger zone from
     * 306 degrees, about 78 percent of the 130-degree sweep. With highLoad (stress mode) the
     * danger zone and last ticks use the theme warning colour; otherwise they use a fixed constant
     * colour.
     */
    private static void renderTachInstrument(NativeImage image,
                                             ResolvedModule resolved,
                                             DisplayTheme theme,
                                             String value,
                                             float pct,
                                             int accentColor,
                                             boolean highLoad,
                                             long phase) {
        int cx = resolved.renderX + resolved.renderW / 2;
        int cy = resolved.renderY + Math.max(30, resolved.renderH - 14);
        int radius = Math.max(10, Math.min(resolved.renderW / 2 - 8, resolved.renderH - 31));
        double startDeg = 205.0D;
        double sweepDeg = 130.0D;
        double warnStart = 306.0D;
        float clamped = clamp01(pct);
        int dangerColor = highLoad ? TextureGraphRenderer.withAlpha(theme.warn, 150) : TextureGraphRenderer.withAlpha(0xFFFF6B6B, 165);

        drawArcStroke(image, cx, cy, Math.max(6, radius - 7), startDeg, startDeg + sweepDeg,
            TextureGraphRenderer.withAlpha(theme.tabBg, 156), 5);
        drawArcStroke(image, cx, cy, radius, startDeg, startDeg + sweepDeg,
            TextureGraphRenderer.withAlpha(theme.border, 185), 2);
        drawArcStroke(image, cx, cy, radius + 1, warnStart, startDeg + sweepDeg, dangerColor, 3);

        // Ticks sit at every tenth of the sweep. Every fifth reaches 7 pixels inward instead of 4,
        // and ticks 8 to 10 take the danger colour.
        for (int i = 0; i <= 10; i++) {
            double angle = Math.toRadians(startDeg + (sweepDeg * i / 10.0D));
            int outer = radius + 1;
            int inner = radius - (i % 5 == 0 ? 7 : 4);
            TextureGraphRenderer.drawLineAA(image, cx + Math.round((float) Math.cos(angle) * inner), cy + Math.round((float) Math.sin(angle) * inner),
                cx + Math.round((float) Math.cos(angle) * outer), cy + Math.round((float) Math.sin(angle) * outer),
                i >= 8 ? dangerColor : theme.dim);
        }

        drawArcStroke(image, cx, cy, radius - 2, startDeg, startDeg + sweepDeg * clamped, accentColor, 3);
        drawArcStroke(image, cx, cy, radius - 5, startDeg, startDeg + sweepDeg * clamped, TextureGraphRenderer.withAlpha(accentColor, 120), 1);
        double angle = Math.toRadians(startDeg + sweepDeg * clamped + Math.sin(phase * 0.1D) * 1.4D);
        TextureGraphRenderer.drawLineAA(image, cx, cy, cx + Math.round((float) Math.cos(angle) * (radius - 6)),
            cy + Math.round((float) Math.sin(angle) * (radius - 6)), accentColor);
        TextureGraphRenderer.fillCircle(image, cx, cy, 3, theme.text);
        BitmapFont.drawCentered(image, TextureGraphRenderer.truncate(value, resolved.renderW - 12, 1),
            resolved.renderX, resolved.renderY + Math.max(17, resolved.renderH / 2 - 2), resolved.renderW, theme.text, 1);
    }

    /**
     * Vertical vessel at the module's left, a quarter of the module width clamped to 14..24 pixels
     * and at least 18 tall. The liquid rises from the bottom inside a 2-pixel inset and is at
     * least 1 pixel tall, so an empty reading still shows. Example: renderH 70 gives vesselH 36,
     * and pct 0.5 gives liquidH round(32 * 0.5) = 16.
     */
    private static void renderTankInstrument(NativeImage image,
                                             ResolvedModule resolved,
                                             DisplayTheme theme,
                                             String value,
                                             float pct,
                                             int accentColor,
                                             long phase) {
        int x = resolved.renderX + 7;
        int y = resolved.renderY + 18;
        int vesselW = Math.max(14, Math.min(24, resolved.renderW / 4));
        int vesselH = Math.max(18, resolved.renderH - 34);
        TextureGraphRenderer.drawBorder(image, x, y, vesselW, vesselH, 1, TextureGraphRenderer.withAlpha(theme.border, 190));
        int liquidH = Math.max(1, Math.round((vesselH - 4) * clamp01(pct)));
        int liquidY = y + vesselH - 2 - liquidH;
        TextureGraphRenderer.fillRect(image, x + 3, liquidY, vesselW - 6, liquidH, TextureGraphRenderer.withAlpha(accentColor, 220));
        // An 8-tick cycle tilts a surface line across the liquid top. Both ends stay 0 to 3 pixels
        // below liquidY, and the left end never goes below the liquid's last row.
        int bubble = Math.floorMod((int) phase, 8);
        TextureGraphRenderer.drawLineAA(image, x + 4, liquidY + Math.min(liquidH - 1, bubble / 2),
            x + vesselW - 5, liquidY + Math.max(0, 3 - bubble / 2), TextureGraphRenderer.withAlpha(theme.text, 128));
        BitmapFont.drawCentered(image, TextureGraphRenderer.truncate(value, resolved.renderW - vesselW - 14, 1),
            x + vesselW + 4, resolved.renderY + resolved.renderH / 2 - 4, resolved.renderW - vesselW - 12, theme.text, 1);
    }

    /**
     * Row of segments lit left to right in proportion to pct, one segment per 12 pixels of inner
     * width and between 3 and 8 in all. Example: an inner width of 100 gives 8 segments, and pct
     * 0.5 lights round(4.0) = 4. Lit segments vary in alpha between 190 and 233, offset by 9 ticks
     * per segment so they do not pulse together.
     */
    private static void renderHeatInstrument(NativeImage image,
                                             ResolvedModule resolved,
                                             DisplayTheme theme,
                                             String value,
                                             float pct,
                                             int accentColor,
                                             long phase) {
        int x = resolved.renderX + 7;
        int y = resolved.renderY + 22;
        int w = Math.max(12, resolved.renderW - 14);
        int segments = Math.max(3, Math.min(8, w / 12));
        int active = Math.round(clamp01(pct) * segments);
        for (int i = 0; i < segments; i++) {
            int sx = x + (i * w / segments) + 1;
            int sw = Math.max(3, w / segments - 3);
            boolean lit = i < active;
            int alpha = lit ? 190 + Math.floorMod((int) phase + i * 9, 44) : 96;
            TextureGraphRenderer.fillRect(image, sx, y, sw, 7, lit ? TextureGraphRenderer.withAlpha(accentColor, alpha) : TextureGraphRenderer.withAlpha(theme.grid, 120));
            TextureGraphRenderer.fillRect(image, sx, y + 8, sw, 2, lit ? TextureGraphRenderer.withAlpha(theme.warn, 150) : TextureGraphRenderer.withAlpha(theme.bg, 90));
        }
        BitmapFont.drawCentered(image, TextureGraphRenderer.truncate(value, resolved.renderW - 8, 1),
            resolved.renderX, resolved.renderY + resolved.renderH - 24, resolved.renderW, theme.text, 1);
    }

    /**
     * A tape on the module's right holds a fill rising from the bottom, a ladder of seven lines
     * that shifts by up to 4 pixels with the value, and an arrow on its left at the value height.
     * To the left, a two-segment line peaks up to 10 pixels higher as pct grows and rocks slightly
     * with game time, with the value text above it.
     */
    private static void renderAltitudeInstrument(NativeImage image,
                                                 ResolvedModule resolved,
                                                 DisplayTheme theme,
                                                 String value,
                                                 float pct,
                                                 int accentColor,
                                                 long phase) {
        // x is chosen so the tape ends 7 pixels before the right edge. w is worked back from x and
        // so equals the chosen 16 to 22 pixel tape width.
        int x = resolved.renderX + resolved.renderW - Math.max(16, Math.min(22, resolved.renderW / 4)) - 7;
        int y = resolved.renderY + 18;
        int h = Math.max(20, resolved.renderH - 34);
        int w = resolved.renderX + resolved.renderW - x - 7;
        int mid = y + h / 2;
        TextureGraphRenderer.drawBorder(image, x, y, w, h, 1, TextureGraphRenderer.withAlpha(theme.border, 190));
        TextureGraphRenderer.fillRect(image, x + 1, y + 1, w - 2, h - 2, TextureGraphRenderer.withAlpha(theme.bg, 180));
        int fill = Math.max(2, Math.round((h - 6) * clamp01(pct)));
        TextureGraphRenderer.fillRect(image, x + 3, y + h - 3 - fill, w - 6, fill, TextureGraphRenderer.withAlpha(accentColor, 165));
        for (int i = -3; i <= 3; i++) {
            // Ladder lines are 6 pixels apart around the middle. Only lines strictly inside the
            // tape interior are drawn, and the centre line is longer and uses the text colour.
            int lineY = mid + i * 6 + Math.round((0.5f - clamp01(pct)) * 8.0f);
            if (lineY > y + 2 && lineY < y + h - 2) {
                int lineW = i == 0 ? w - 6 : w - 10;
                TextureGraphRenderer.fillRect(image, x + w - lineW - 2, lineY, lineW, 1,
                    i == 0 ? theme.text : TextureGraphRenderer.withAlpha(theme.dim, 170));
            }
        }
        // ny is the top of the fill using the same (h - 6) * pct height but without the 2-pixel
        // minimum, so the arrow marks the value itself even when the fill was floored.
        int ny = y + h - 3 - Math.round((h - 6) * clamp01(pct));
        TextureGraphRenderer.drawLineAA(image, x - 5, ny, x + 1, ny, accentColor);
        TextureGraphRenderer.drawLineAA(image, x - 5, ny, x - 1, ny - 3, accentColor);
        TextureGraphRenderer.drawLineAA(image, x - 5, ny, x - 1, ny + 3, accentColor);

        int horizonX = resolved.renderX + 8;
        int horizonY = resolved.renderY + resolved.renderH - 24;
        int horizonW = Math.max(20, resolved.renderW - w - 20);
        TextureGraphRenderer.drawLineAA(image, horizonX, horizonY + 8, horizonX + horizonW, horizonY + 8, TextureGraphRenderer.withAlpha(theme.grid, 130));
        int slope = Math.round((float) Math.sin(phase * 0.08D) * 2.0f);
        TextureGraphRenderer.drawLineAA(image, horizonX, horizonY + 8, horizonX + horizonW / 2,
            horizonY + 8 - Math.round(clamp01(pct) * 10) + slope, accentColor);
        TextureGraphRenderer.drawLineAA(image, horizonX + horizonW / 2, horizonY + 8 - Math.round(clamp01(pct) * 10) + slope,
            horizonX + horizonW, horizonY + 8 - Math.round(clamp01(pct) * 10) - slope / 2, TextureGraphRenderer.withAlpha(accentColor, 180));
        TextureGraphRenderer.fillCircle(image, horizonX + horizonW, horizonY + 8 - Math.round(clamp01(pct) * 10) - slope / 2, 2, theme.text);
        BitmapFont.drawCentered(image, TextureGraphRenderer.truncate(value, horizonW + 6, 1),
            resolved.renderX + 2, resolved.renderY + resolved.renderH / 2 - 6, Math.max(18, resolved.renderW - w - 10), theme.text, 1);
    }

    /**
     * Battery outline with a small terminal on its right edge and five cells lit left to right.
     * Math.round on a float rounds halves up, so pct 0.5 lights round(2.5) = 3 cells and pct 0.1
     * lights 1. Lit cells vary in alpha between 196 and 231.
     */
    private static void renderAccumulatorInstrument(NativeImage image,
                                                    ResolvedModule resolved,
                                                    DisplayTheme theme,
                                                    String value,
                                                    float pct,
                                                    int accentColor,
                                                    long phase) {
        int x = resolved.renderX + 7;
        int y = resolved.renderY + 22;
        int w = Math.max(26, resolved.renderW - 18);
        int h = Math.max(13, Math.min(22, resolved.renderH - 36));
        TextureGraphRenderer.drawBorder(image, x, y, w, h, 1, TextureGraphRenderer.withAlpha(theme.border, 190));
        TextureGraphRenderer.fillRect(image, x + w, y + h / 3, 3, Math.max(3, h / 3), theme.border);
        int active = Math.round(clamp01(pct) * 5.0f);
        for (int i = 0; i < 5; i++) {
            int cx = x + 3 + (i * (w - 6) / 5);
            int cw = Math.max(3, (w - 10) / 5);
            boolean isActive = i < active;
            int alpha = isActive ? 196 + Math.floorMod((int) phase + i * 7, 36) : 120;
            TextureGraphRenderer.fillRect(image, cx, y + 3, cw, h - 6, isActive
                ? TextureGraphRenderer.withAlpha(accentColor, alpha)
                : TextureGraphRenderer.withAlpha(theme.bg, 130));
        }
        BitmapFont.drawCentered(image, TextureGraphRenderer.truncate(value, resolved.renderW - 8, 1),
            resolved.renderX, resolved.renderY + resolved.renderH - 24, resolved.renderW, theme.text, 1);
    }

    /**
     * Round attitude ball: the upper half is tinted with the accent, the lower half with the
     * border colour, and a full-circle arc rings it. The bar is level at pct 0.5; at pct 1 with
     * radius 20 the left end sits 10 pixels lower and the right end 10 higher. A sine roll of up
     * to 2 pixels moves the whole bar with game time.
     */
    private static void renderHorizonInstrument(NativeImage image,
                                                ResolvedModule resolved,
                                                DisplayTheme theme,
                                                String value,
                                                float pct,
                                                int accentColor,
                                                long phase) {
        int cx = resolved.renderX + resolved.renderW / 2;
        int cy = resolved.renderY + resolved.renderH / 2 + 3;
        int radius = Math.max(10, Math.min(resolved.renderW, resolved.renderH) / 3);
        TextureGraphRenderer.fillCircle(image, cx, cy, radius, TextureGraphRenderer.withAlpha(theme.bg, 210));
        TextureGraphRenderer.fillRect(image, cx - radius + 1, cy - radius + 1, radius * 2 - 2, radius,
            TextureGraphRenderer.withAlpha(accentColor, 82));
        TextureGraphRenderer.fillRect(image, cx - radius + 1, cy, radius * 2 - 2, radius - 1,
            TextureGraphRenderer.withAlpha(theme.border, 76));
        drawArcStroke(image, cx, cy, radius, 0.0D, 360.0D, TextureGraphRenderer.withAlpha(theme.text, 170), 2);
        int slant = Math.round((clamp01(pct) - 0.5f) * radius);
        int roll = Math.round((float) Math.sin(phase * 0.08D) * 2.0f);
        TextureGraphRenderer.drawLineAA(image, cx - radius + 3, cy + slant + roll, cx + radius - 3, cy - slant + roll, accentColor);
        BitmapFont.drawCentered(image, TextureGraphRenderer.truncate(value, resolved.renderW - 8, 1),
            resolved.renderX, resolved.renderY + resolved.renderH - 20, resolved.renderW, theme.text, 1);
    }

    /**
     * Three equal chips, each at least 18 pixels wide with 2-pixel gaps. Left defaults to the
     * primary binding's short text, centre to Nominal and right to the status binding's status
     * name; configured left, center and right text replaces them. Only the frame and the left chip
     * use the status accent.
     */
    private static void renderStatusStrip(NativeImage image, ResolvedModule resolved, DisplayTheme theme) {
        drawModuleFrame(image, resolved, theme, resolved.statusBinding.accentColor);
        int third = Math.max(18, (resolved.renderW - 10) / 3);
        int y = resolved.renderY + Math.max(4, (resolved.renderH - 10) / 2);
        drawChip(image, resolved.renderX + 4, y, third, textOr(resolved.module.getModuleConfig().getString("left"), resolved.primaryBinding.shortText()), resolved.statusBinding.accentColor, theme);
        drawChip(image, resolved.renderX + 6 + third, y, third, textOr(resolved.module.getModuleConfig().getString("center"), "Nominal"), theme.tabSel, theme);
        drawChip(image, resolved.renderX + 8 + third * 2, y, third, textOr(resolved.module.getModuleConfig().getString("right"), resolved.statusBinding.status.name()), theme.tabHover, theme);
    }

    /**
     * Two mini cards for the primary and secondary bindings, each falling back to its own config
     * label and value keys. The right card is aligned to the right edge, so with an odd remaining
     * width the gap between the cards is 3 pixels instead of 2.
     */
    private static void renderDualCard(NativeImage image, ResolvedModule resolved, DisplayTheme theme) {
        drawModuleFrame(image, resolved, theme, resolved.primaryBinding.accentColor);
        int width = Math.max(18, (resolved.renderW - 6) / 2);
        drawMiniCard(image, resolved.renderX + 2, resolved.renderY + 4, width, resolved.renderH - 8,
            resolved.primaryBinding.hasChannel() ? resolved.primaryBinding.label : textOr(resolved.module.getModuleConfig().getString("leftLabel"), "Left"),
            resolved.primaryBinding.hasChannel() ? resolved.primaryBinding.value : textOr(resolved.module.getModuleConfig().getString("leftValue"), "0"),
            theme, resolved.primaryBinding.accentColor);
        drawMiniCard(image, resolved.renderX + resolved.renderW - width - 2, resolved.renderY + 4, width, resolved.renderH - 8,
            resolved.secondaryBinding.hasChannel() ? resolved.secondaryBinding.label : textOr(resolved.module.getModuleConfig().getString("rightLabel"), "Right"),
            resolved.secondaryBinding.hasChannel() ? resolved.secondaryBinding.value : textOr(resolved.module.getModuleConfig().getString("rightValue"), "0"),
            theme, resolved.secondaryBinding.accentColor);
    }

    /**
     * Three mini cards laid out from the left with 2-pixel gaps. The third card takes its data
     * from the status binding, falling back to the cLabel and cValue config keys.
     */
    private static void renderTripleCard(NativeImage image, ResolvedModule resolved, DisplayTheme theme) {
        drawModuleFrame(image, resolved, theme, resolved.primaryBinding.accentColor);
        int width = Math.max(16, (resolved.renderW - 8) / 3);
        drawMiniCard(image, resolved.renderX + 2, resolved.renderY + 4, width, resolved.renderH - 8,
            resolved.primaryBinding.hasChannel() ? resolved.primaryBinding.label : textOr(resolved.module.getModuleConfig().getString("aLabel"), "A"),
            resolved.primaryBinding.hasChannel() ? resolved.primaryBinding.value : textOr(resolved.module.getModuleConfig().getString("aValue"), "0"),
            theme, resolved.primaryBinding.accentColor);
        drawMiniCard(image, resolved.renderX + 4 + width, resolved.renderY + 4, width, resolved.renderH - 8,
            resolved.secondaryBinding.hasChannel() ? resolved.secondaryBinding.label : textOr(resolved.module.getModuleConfig().getString("bLabel"), "B"),
            resolved.secondaryBinding.hasChannel() ? resolved.secondaryBinding.value : textOr(resolved.module.getModuleConfig().getString("bValue"), "0"),
            theme, resolved.secondaryBinding.accentColor);
        drawMiniCard(image, resolved.renderX + 6 + width * 2, resolved.renderY + 4, width, resolved.renderH - 8,
            resolved.statusBinding.hasChannel() ? resolved.statusBinding.label : textOr(resolved.module.getModuleConfig().getString("cLabel"), "C"),
            resolved.statusBinding.hasChannel() ? resolved.statusBinding.value : textOr(resolved.module.getModuleConfig().getString("cValue"), "0"),
            theme, resolved.statusBinding.accentColor);
    }

    /**
     * Lists up to four channels, one 10-pixel row each, stopping early when a row would cross the
     * bottom edge. Each row has a swatch from the shared channel palette, the label truncated to
     * leave about 70 pixels for the value, and the latest formatted value right-aligned.
     */
    private static void renderChannelList(NativeImage image,
                                          ResolvedModule resolved,
                                          List<DataChannel> channels,
                                          Map<String, SourceConfig> sourceRegistry,
                                          DisplayTheme theme) {
        drawModuleFrame(image, resolved, theme, resolved.primaryBinding.accentColor);
        List<DataChannel> scoped = resolveChannelList(resolved.module, channels, sourceRegistry);
        String title = textOr(resolved.module.getModuleConfig().getString("title"), "Channels");
        BitmapFont.drawString(image, TextureGraphRenderer.truncate(title, resolved.renderW - 8, 1), resolved.renderX + 4, resolved.renderY + 4, theme.text, 1);
        int rowY = resolved.renderY + 16;
        for (int i = 0; i < Math.min(4, scoped.size()); i++) {
            DataChannel channel = scoped.get(i);
            int rowTop = rowY + i * 10;
            if (rowTop + 8 > resolved.renderY + resolved.renderH - 2) {
                break;
            }
            int color = TextureGraphRenderer.CHANNEL_COLORS[i % TextureGraphRenderer.CHANNEL_COLORS.length];
            TextureGraphRenderer.fillRect(image, resolved.renderX + 4, rowTop + 2, 4, 4, color);
            BitmapFont.drawString(image, TextureGraphRenderer.truncate(channel.getLabel(), resolved.renderW - 70, 1),
                resolved.renderX + 12, rowTop, theme.dim, 1);
            BitmapFont.drawRight(image, TextureGraphRenderer.truncate(channel.getStore().getMetricType().formatValue(channel.getStore().getLatestValue()), 56, 1),
                resolved.renderX + resolved.renderW - 4, rowTop, theme.text, 1);
        }
    }

    /**
     * Generic card showing the contract's display name and the primary binding badge. The
     * macro-scene error paths also use it and then write their message over its centre.
     */
    private static void renderFallbackCard(NativeImage image, ResolvedModule resolved, DisplayTheme theme) {
        drawModuleFrame(image, resolved, theme, resolved.primaryBinding.accentColor);
        BitmapFont.drawString(image, TextureGraphRenderer.truncate(resolved.contract.getDisplayName(), resolved.renderW - 8, 1), resolved.renderX + 4, resolved.renderY + 4, theme.text, 1);
        drawBindingBadge(image, resolved.renderX + 4, resolved.renderY + resolved.renderH - 12, resolved.primaryBinding, theme);
    }

    /**
     * Finds the scene's source id, filters channels to that source, then asks the specialized
     * renderer to draw into a module-sized off-screen image that is copied onto the panel. Each
     * failure stage draws the fallback card with its own message: no source selected, a source
     * with no channels, or a scene the renderer declined.
     */
    private static void renderMacroScene(NativeImage image,
                                         StatsDisplayPanelBE be,
                                         ResolvedModule resolved,
                                         List<DataChannel> channels,
                                         Map<String, SourceConfig> sourceRegistry,
                                         DisplayTheme theme) {
        CustomModuleBinding primary = resolved.module.resolveBinding("primarySource");
        // An unbound module gets an empty id. Only the two aero module types then take a fixed
        // default, so every other macro type shows the prompt to select a source.
        String sourceId = primary != null ? primary.getSourceId() : "";
        String moduleType = resolved.module.getModuleType();
        boolean aeroFlightDeckModule = CustomScreenModuleType.AERO_FLIGHT_DECK.getSerializedName().equals(moduleType);
        boolean aerolineDirectorModule = CustomScreenModuleType.AEROLINE_DIRECTOR.getSerializedName().equals(moduleType);
        boolean diesel = CustomScreenModuleType.DIESEL_ENGINE_PAGE.getSerializedName().equals(moduleType);
        boolean battleTacticalModule = CustomScreenModuleType.BATTLE_TACTICAL_V2.getSerializedName().equals(moduleType);
        boolean coordinatorStyleFilter = aeroFlightDeckModule || aerolineDirectorModule;
        if (sourceId.isEmpty()) {
            if (aeroFlightDeckModule) {
                sourceId = AERO_FLIGHT_DECK_SOURCE_ID;
            } else if (aerolineDirectorModule) {
                sourceId = AEROLINE_DIRECTOR_SOURCE_ID;
            }
        }
        if (sourceId == null || sourceId.isEmpty()) {
            renderFallbackCard(image, resolved, theme);
            BitmapFont.drawCentered(image, "Select a source", resolved.renderX, resolved.renderY + resolved.renderH / 2 - 4, resolved.renderW, theme.warn, 1);
            return;
        }

        List<DataChannel> filtered = new ArrayList<>();
        // The two aero modules receive every channel unfiltered. Other types keep channels whose
        // id names the source, and diesel engine pages also keep channels from any source in the
        // diesel reserve family, so fuel reserve data reaches the engine page.
        if (coordinatorStyleFilter) {
            filtered.addAll(channels);
        } else {
            for (DataChannel channel : channels) {
                if (matchesSource(channel.getId(), sourceId, sourceRegistry)) {
                    filtered.add(channel);
                } else if (diesel && isDieselFuelReserveSourceType(resolveSourceType(channel.getId(), sourceRegistry))) {
                    filtered.add(channel);
                }
            }
        }
        // An empty channel set stops rendering only when the specialized renderer cannot draw this
        // source without channels, and never for the aero modules. The message separates a
        // registered source that sent no channels from an id missing from the registry.
        if (filtered.isEmpty() && !coordinatorStyleFilter
            && !SpecializedPanelRenderer.canRenderSourceWithoutChannels(be, sourceId)) {
            renderFallbackCard(image, resolved, theme);
            boolean sourceRegistered = sourceRegistry.containsKey(sourceId);
            BitmapFont.drawCentered(image, sourceRegistered ? "Source offline" : "Source missing",
                resolved.renderX, resolved.renderY + resolved.renderH / 2 - 4, resolved.renderW,
                sourceRegistered ? 0xFFB36B00 : theme.warn, 1);
            return;
        }

        // The off-screen scene matches the module's pixel size so blit copies it one to one at the
        // module origin. It is closed in the finally block whether or not drawing succeeds.
        NativeImage scene = new NativeImage(resolved.renderW, resolved.renderH, false);
        boolean rendered;
        // Settings are overridden for this scene only and restored afterwards.
        StatsDisplaySettings.BattleBoardPreset previousPreset = be.getSettings().getBattleBoardPreset();
        boolean previousAeroFlightDeckEnabled = be.getSettings().isAeroFlightDeckEnabled();
        boolean previousAerolineDirectorEnabled = be.getSettings().isAerolineDirectorEnabled();
        // The finally block restores all three settings even if a renderer throws, so the panel's
        // stored settings end up as they were before this module was drawn.
        try {
            // Only battle screen composition modules change the board preset, parsed from their
            // boardPreset config string.
            if (CustomScreenModuleType.BATTLE_SCREEN_COMPOSITION.getSerializedName().equals(moduleType)) {
                be.getSettings().setBattleBoardPreset(parseBattlePreset(
                    resolved.module.getModuleConfig().getString("boardPreset")));
            }
            if (aeroFlightDeckModule) {
                be.getSettings().setAeroFlightDeckEnabled(true);
            }
            if (aerolineDirectorModule) {
                be.getSettings().setAerolineDirectorEnabled(true);
            }
            // The tactical view draws unconditionally and always counts as rendered. Every other
            // type depends on renderSpecializedPanel's result, and its scene is copied only on
            // success.
            if (battleTacticalModule) {
                SpecializedPanelRenderer.renderBattleTacticalV2Texture(scene, be, sourceId, theme,
                    be.getLevel() != null ? be.getLevel().getGameTime() : 0L);
                blit(image, scene, resolved.renderX, resolved.renderY);
                rendered = true;
            } else {
                rendered = SpecializedPanelRenderer.renderSpecializedPanel(scene, be, filtered, sourceId,
                    be.getLevel() != null ? be.getLevel().getGameTime() : 0L);
                if (rendered) {
                    blit(image, scene, resolved.renderX, resolved.renderY);
                }
            }
        } finally {
            be.getSettings().setBattleBoardPreset(previousPreset);
            be.getSettings().setAeroFlightDeckEnabled(previousAeroFlightDeckEnabled);
            be.getSettings().setAerolineDirectorEnabled(previousAerolineDirectorEnabled);
            scene.close();
        }
        // Checked after the finally block, so the fallback card is drawn with the settings already
        // restored.
        if (!rendered) {
            renderFallbackCard(image, resolved, theme);
            BitmapFont.drawCentered(image, "Scene unavailable", resolved.renderX, resolved.renderY + resolved.renderH / 2 - 4, resolved.renderW, theme.warn, 1);
        }
    }

    /**
     * Common module frame: a translucent tab background, a 3-pixel accent stripe across the top
     * and a 1-pixel border. Callers pass the accent so the stripe can show binding status or gauge
     * mode.
     */
    private static void drawModuleFrame(NativeImage image, ResolvedModule resolved, DisplayTheme theme, int accentColor) {
        TextureGraphRenderer.fillRect(image, resolved.renderX, resolved.renderY, resolved.renderW, resolved.renderH,
            TextureGraphRenderer.withAlpha(theme.tabBg, 232));
        TextureGraphRenderer.fillRect(image, resolved.renderX, resolved.renderY, resolved.renderW, 3, accentColor);
        TextureGraphRenderer.drawBorder(image, resolved.renderX, resolved.renderY, resolved.renderW, resolved.renderH, 1, theme.border);
    }

    /**
     * Inner card: background, border, a 2-pixel accent stripe, the label near the top and the
     * value at the card's vertical middle. Both texts are truncated to the card width less 6.
     */
    private static void drawMiniCard(NativeImage image, int x, int y, int width, int height, String label, String value, DisplayTheme theme, int accent) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, TextureGraphRenderer.withAlpha(theme.bg, 220));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        TextureGraphRenderer.fillRect(image, x, y, width, 2, accent);
        BitmapFont.drawString(image, TextureGraphRenderer.truncate(label, width - 6, 1), x + 3, y + 4, theme.dim, 1);
        BitmapFont.drawCentered(image, TextureGraphRenderer.truncate(value, width - 6, 1), x, y + height / 2, width, theme.text, 1);
    }

    /**
     * Fixed 50x10 tag filled with the metric's status accent, with white text naming the status.
     * Callers place it 12 pixels above the module's bottom edge.
     */
    private static void drawBindingBadge(NativeImage image, int x, int y, ResolvedMetric metric, DisplayTheme theme) {
        TextureGraphRenderer.fillRect(image, x, y, 50, 10, TextureGraphRenderer.withAlpha(metric.accentColor, 220));
        TextureGraphRenderer.drawBorder(image, x, y, 50, 10, 1, metric.accentColor);
        BitmapFont.drawString(image, TextureGraphRenderer.truncate(metric.badgeText(), 44, 1), x + 3, y + 1, 0xFFFFFFFF, 1);
    }

    /**
     * 9-pixel-tall chip filled and bordered with the given accent; the label is centred and
     * truncated to the width less 4.
     */
    private static void drawChip(NativeImage image, int x, int y, int width, String label, int accentColor, DisplayTheme theme) {
        TextureGraphRenderer.fillRect(image, x, y, width, 9, TextureGraphRenderer.withAlpha(accentColor, 220));
        TextureGraphRenderer.drawBorder(image, x, y, width, 9, 1, accentColor);
        BitmapFont.drawCentered(image, TextureGraphRenderer.truncate(label, width - 4, 1), x, y + 1, width, theme.text, 1);
    }

    /**
     * Narrowing applies only to an EXPLICIT_SOURCE binding that has a source id. Any other
     * binding, or a source that matches no channel, yields the full channel list rather than an
     * empty one.
     */
    private static List<DataChannel> resolveChannelList(CustomModuleInstance module,
                                                        List<DataChannel> channels,
                                                        Map<String, SourceConfig> sourceRegistry) {
        CustomModuleBinding binding = module.resolveBinding("primarySource");
        if (binding == null || binding.getMode() != CustomModuleBinding.Mode.EXPLICIT_SOURCE || binding.getSourceId().isEmpty()) {
            return channels;
        }
        List<DataChannel> filtered = new ArrayList<>();
        for (DataChannel channel : channels) {
            if (matchesSource(channel.getId(), binding.getSourceId(), sourceRegistry)) {
                filtered.add(channel);
            }
        }
        return filtered.isEmpty() ? channels : filtered;
    }

    /**
     * Turns one binding role into a ResolvedMetric in a fixed order. No binding gives Unbound. An
     * explicit binding returns here: RESOLVED through its own source, or else wrong family,
     * offline when registered, or missing. A semantic slot tries a scored match, marked FALLBACK.
     * If these fail and fallback is allowed, a source id limits the search to that source; with no
     * source id the first channel is used, marked Auto.
     */
    private static ResolvedMetric resolveField(CustomModuleInstance module,
                                               String role,
                                               List<DataChannel> channels,
                                               Map<String, SourceConfig> sourceRegistry,
                                               boolean allowSemanticFallback) {
        CustomModuleBinding binding = module.resolveBinding(role);
        if (binding == null) {
            return ResolvedMetric.unresolved("Unbound");
        }
        if (binding.getMode() == CustomModuleBinding.Mode.EXPLICIT_SOURCE) {
            if (bindingSourceFamilyIncompatible(binding, sourceRegistry)) {
                return ResolvedMetric.incompatible(binding.getSourceId());
            }
            DataChannel explicit = resolveExplicitChannel(binding, channels, sourceRegistry);
            if (explicit != null) {
                return ResolvedMetric.fromChannel(BindingStatus.RESOLVED, explicit, binding.getSourceId());
            }
            if (!binding.getSourceId().isEmpty() && sourceRegistry.containsKey(binding.getSourceId())) {
                return ResolvedMetric.offline(binding.getSourceId());
            }
            return ResolvedMetric.unresolved(binding.getSourceId().isEmpty() ? "Missing source" : binding.getSourceId());
        }
        if (binding.getMode() == CustomModuleBinding.Mode.SEMANTIC_SLOT) {
            DataChannel semantic = resolveSemanticChannel(binding, channels, sourceRegistry);
            if (semantic != null) {
                return ResolvedMetric.fromChannel(BindingStatus.FALLBACK, semantic, binding.getSlot());
            }
            // A slot that asks for reserve data on a diesel engine source stops here with Reserve
            // missing instead of falling back, so it never shows an unrelated channel.
            if (bindingRequestsDieselReserve(binding)
                && isDieselEngineSourceId(binding.getSourceId(), sourceRegistry)) {
                return ResolvedMetric.unresolved("Reserve missing");
            }
        }
        // Reached by semantic slots that found nothing and by bindings of any other mode. With a
        // source id, the first channel of that source in list order is taken, with no scoring.
        if (allowSemanticFallback && !channels.isEmpty()) {
            if (!binding.getSourceId().isEmpty()) {
                if (bindingSourceFamilyIncompatible(binding, sourceRegistry)) {
                    return ResolvedMetric.incompatible(binding.getSourceId());
                }
                for (DataChannel channel : channels) {
                    if (matchesSource(channel.getId(), binding.getSourceId(), sourceRegistry)) {
                        return ResolvedMetric.fromChannel(BindingStatus.FALLBACK, channel, binding.getSourceId());
                    }
                }
                return sourceRegistry.containsKey(binding.getSourceId())
                    ? ResolvedMetric.offline(binding.getSourceId())
                    : ResolvedMetric.unresolved(binding.getSourceId());
            }
            // With no source id and at least one channel, the first channel in the list is used.
            // Its detail Auto shows on the badge that no source scoped it.
            return ResolvedMetric.fromChannel(BindingStatus.FALLBACK, channels.get(0), "Auto");
        }
        // Without fallback or channels, the slot name is reported, or Unresolved when there is
        // none, so the detail says what was asked for.
        return ResolvedMetric.unresolved(binding.getSlot().isEmpty() ? "Unresolved" : binding.getSlot());
    }

    /**
     * True only when the binding names a source and a type filter, and that source is registered
     * with a type the filter rejects. An unregistered source or a null registry counts as
     * compatible, so those cases fall through to the offline or missing results.
     */
    private static boolean bindingSourceFamilyIncompatible(CustomModuleBinding binding,
                                                           Map<String, SourceConfig> sourceRegistry) {
        if (binding == null || binding.getSourceId().isEmpty() || binding.getSourceTypeFilter().isEmpty()) {
            return false;
        }
        if (sourceRegistry == null) {
            return false;
        }
        SourceConfig config = sourceRegistry.get(binding.getSourceId());
        return config != null
            && !CustomScreenSourceFamilyCatalog.matchesSourceTypeFilter(config, binding.getSourceTypeFilter());
    }

    /**
     * Among channels of the bound source, keeps the highest semanticScore, taking the first on
     * ties. Channels rejected by the type filter score Integer.MIN_VALUE and can never win, so
     * when all are rejected the result is null. Any other score, even 0, is accepted.
     */
    private static DataChannel resolveExplicitChannel(CustomModuleBinding binding,
                                                      List<DataChannel> channels,
                                                      Map<String, SourceConfig> sourceRegistry) {
        if (binding.getSourceId().isEmpty()) {
            return null;
        }
        DataChannel best = null;
        int bestScore = Integer.MIN_VALUE;
        for (DataChannel channel : channels) {
            if (!matchesSource(channel.getId(), binding.getSourceId(), sourceRegistry)) {
                continue;
            }
            int score = semanticScore(binding.getSlot(), binding.getMetricLabel(), binding.getSourceTypeFilter(), channel, sourceRegistry);
            if (score > bestScore) {
                bestScore = score;
                best = channel;
            }
        }
        return best;
    }

    /**
     * Unlike the explicit search, a source id is optional here, and diesel reserve channels may
     * join a diesel engine source's candidates. The best candidate must score above 0, so a
     * channel with no slot, label or filter match is refused.
     */
    private static DataChannel resolveSemanticChannel(CustomModuleBinding binding,
                                                      List<DataChannel> channels,
                                                      Map<String, SourceConfig> sourceRegistry) {
        DataChannel best = null;
        int bestScore = Integer.MIN_VALUE;
        for (DataChannel channel : channels) {
            if (!binding.getSourceId().isEmpty()
                && !matchesSource(channel.getId(), binding.getSourceId(), sourceRegistry)
                && !isDieselReserveSupportMatch(binding, channel, sourceRegistry)) {
                continue;
            }
            int score = semanticScore(binding.getSlot(), binding.getMetricLabel(), binding.getSourceTypeFilter(), channel, sourceRegistry);
            if (score > bestScore) {
                bestScore = score;
                best = channel;
            }
        }
        return bestScore > 0 ? best : null;
    }

    /**
     * Case-insensitive text score. A non-empty type filter that the channel's source type fails
     * gives Integer.MIN_VALUE, unless the filter names the diesel engine family, the channel's
     * source is a diesel reserve and the combined text mentions reserve. Points: slot in id 20,
     * slot in label 12, metric label in label 8, filter matched 6, reserve support 14. Example:
     * slot and metric label temp, channel src_b_auto_temp labelled Boiler Temp, filter matched:
     * 46.
     */
    private static int semanticScore(String slot,
                                     String metricLabel,
                                     String sourceTypeFilter,
                                     DataChannel channel,
                                     Map<String, SourceConfig> sourceRegistry) {
        String channelId = channel.getId().toLowerCase(Locale.ROOT);
        String channelLabel = channel.getLabel().toLowerCase(Locale.ROOT);
        String slotLower = slot != null ? slot.toLowerCase(Locale.ROOT) : "";
        String metricLower = metricLabel != null ? metricLabel.toLowerCase(Locale.ROOT) : "";
        String sourceType = resolveSourceType(channel.getId(), sourceRegistry);
        String requestedTypeFilter = sourceTypeFilter != null ? sourceTypeFilter.toLowerCase(Locale.ROOT) : "";
        boolean dieselReserveSupport = isDieselEngineSourceType(requestedTypeFilter)
            && isDieselFuelReserveSourceType(sourceType)
            && containsDieselReserveText(slotLower + " " + metricLower + " " + channelId + " " + channelLabel);
        boolean sourceTypeMatch = CustomScreenSourceFamilyCatalog.sourceTypeMatchesFamilyFilter(sourceType, sourceTypeFilter);
        if (!requestedTypeFilter.isEmpty() && !sourceTypeMatch && !dieselReserveSupport) {
            return Integer.MIN_VALUE;
        }

        int score = 0;
        if (!slotLower.isEmpty() && channelId.contains(slotLower)) {
            score += 20;
        }
        if (!slotLower.isEmpty() && channelLabel.contains(slotLower)) {
            score += 12;
        }
        if (!metricLower.isEmpty() && channelLabel.contains(metricLower)) {
            score += 8;
        }
        if (!requestedTypeFilter.isEmpty() && sourceTypeMatch) {
            score += 6;
        }
        if (dieselReserveSupport) {
            score += 14;
        }
        return score;
    }

    /**
     * True when the binding asks for reserve data, the binding's own source is registered as a
     * diesel engine, and the channel's source is in the diesel reserve family. This lets reserve
     * channels from a separate source be accepted for an engine binding.
     */
    private static boolean isDieselReserveSupportMatch(CustomModuleBinding binding,
                                                       DataChannel channel,
                                                       Map<String, SourceConfig> sourceRegistry) {
        if (!bindingRequestsDieselReserve(binding)
            || !isDieselEngineSourceId(binding.getSourceId(), sourceRegistry)) {
            return false;
        }
        return isDieselFuelReserveSourceType(resolveSourceType(channel.getId(), sourceRegistry));
    }

    /**
     * Joins slot, metric label, type filter and type hint into one lowercase string and looks for
     * reserve wording in any of them.
     */
    private static boolean bindingRequestsDieselReserve(CustomModuleBinding binding) {
        if (binding == null) {
            return false;
        }
        String requested = (binding.getSlot() + " "
            + binding.getMetricLabel() + " "
            + binding.getSourceTypeFilter() + " "
            + binding.getSourceTypeHint()).toLowerCase(Locale.ROOT);
        return containsDieselReserveText(requested);
    }

    /**
     * Family membership is decided by the family catalog's id for the source type, not by the type
     * string itself.
     */
    private static boolean isDieselFuelReserveSourceType(String sourceType) {
        return "diesel.reserve".equals(CustomScreenSourceFamilyCatalog.familyForSourceType(sourceType).getFamilyId());
    }

    private static boolean isDieselEngineSourceType(String sourceType) {
        return "diesel.engine".equals(CustomScreenSourceFamilyCatalog.familyForSourceType(sourceType).getFamilyId());
    }

    /**
     * Case-insensitive substring test; null text counts as empty and never matches.
     */
    private static boolean containsDieselReserveText(String text) {
        String normalized = text != null ? text.toLowerCase(Locale.ROOT) : "";
        return normalized.contains("reserve")
            || normalized.contains("reserve_fuel")
            || normalized.contains("fuel reserve");
    }

    /**
     * Looks up the source's configured type; an empty or unregistered id is never treated as a
     * diesel engine.
     */
    private static boolean isDieselEngineSourceId(String sourceId,
                                                  Map<String, SourceConfig> sourceRegistry) {
        if (sourceId == null || sourceId.isEmpty()) {
            return false;
        }
        SourceConfig config = sourceRegistry.get(sourceId);
        return config != null && isDieselEngineSourceType(config.getSourceType());
    }

    /**
     * Matching is exact equality between the given source id and the id extracted from the channel
     * id; the registry argument is not read. A null channel id or an empty source id never
     * matches.
     */
    private static boolean matchesSource(String channelId, String sourceId, Map<String, SourceConfig> sourceRegistry) {
        if (channelId == null || sourceId == null || sourceId.isEmpty()) {
            return false;
        }
        String extracted = extractSourceId(channelId);
        return sourceId.equals(extracted);
    }

    /**
     * Channel ids of the form src_<source>_auto_<...> or src_<source>_line<...> carry their source
     * id, and the first _auto_ is tried before _line. Examples: src_boiler_auto_temp gives boiler,
     * src_tank_line2 gives tank, src_abc gives abc. A marker right after the prefix is ignored,
     * and any id without the src_ prefix maps to legacy.
     */
    private static String extractSourceId(String channelId) {
        if (channelId == null || !channelId.startsWith("src_")) {
            return "legacy";
        }
        String withoutPrefix = channelId.substring(4);
        int autoIdx = withoutPrefix.indexOf("_auto_");
        if (autoIdx > 0) {
            return withoutPrefix.substring(0, autoIdx);
        }
        int lineIdx = withoutPrefix.indexOf("_line");
        if (lineIdx > 0) {
            return withoutPrefix.substring(0, lineIdx);
        }
        return withoutPrefix;
    }

    /**
     * Copies pixels one by one and skips any that fall outside the target, so a scene near the
     * edge is clipped instead of failing. Each copied pixel replaces the target pixel rather than
     * blending with it.
     */
    private static void blit(NativeImage target, NativeImage source, int baseX, int baseY) {
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                int targetX = baseX + x;
                int targetY = baseY + y;
                if (targetX < 0 || targetY < 0 || targetX >= target.getWidth() || targetY >= target.getHeight()) {
                    continue;
                }
                target.setPixelRGBA(targetX, targetY, source.getPixelRGBA(x, y));
            }
        }
    }

    /**
     * Case-insensitive match on the enum constant name; null, empty or unknown text yields
     * STRATEGIC_OVERVIEW.
     */
    private static StatsDisplaySettings.BattleBoardPreset parseBattlePreset(String raw) {
        if (raw == null || raw.isEmpty()) {
            return StatsDisplaySettings.BattleBoardPreset.STRATEGIC_OVERVIEW;
        }
        for (StatsDisplaySettings.BattleBoardPreset preset : StatsDisplaySettings.BattleBoardPreset.values()) {
            if (preset.name().equalsIgnoreCase(raw)) {
                return preset;
            }
        }
        return StatsDisplaySettings.BattleBoardPreset.STRATEGIC_OVERVIEW;
    }

    /**
     * Unknown module types get UNKNOWN_CONTRACT, so the renderer never has to handle a null
     * contract.
     */
    private static CustomScreenModuleContract moduleContract(String moduleType) {
        CustomScreenModuleContract contract = CustomScreenModuleCatalog.getContract(moduleType);
        return contract != null ? contract : UNKNOWN_CONTRACT;
    }

    /**
     * Contract used for any module type the catalog does not return; its CARD renderer style makes
     * such modules draw as a fallback card titled Unknown Module.
     */
    private static final CustomScreenModuleContract UNKNOWN_CONTRACT = new CustomScreenModuleContract(
        CustomScreenModuleType.LOGO,
        "Unknown Module",
        CustomScreenModuleContract.Domain.STRUCTURE,
        CustomModuleInstance.ModuleScale.WIDGET,
        4,
        3,
        2,
        2,
        java.util.List.of(),
        false,
        java.util.List.of("default"),
        new CustomModuleInstance.VisibilityPolicy(),
        CustomScreenModuleContract.HeroPolicy.NO,
        "",
        CustomScreenModuleContract.PlacementPolicy.FREE,
        CustomScreenModuleContract.RendererStyle.CARD
    );

    /**
     * Finds a registry key that matchesSource accepts for the channel, keeping the longest if
     * several do, and returns that source's configured type. The result is an empty string when no
     * config is found or its type is null. Every registry entry is visited on each call.
     */
    private static String resolveSourceType(String channelId, Map<String, SourceConfig> sourceRegistry) {
        String best = "";
        for (String sourceId : sourceRegistry.keySet()) {
            if (matchesSource(channelId, sourceId, sourceRegistry) && sourceId.length() > best.length()) {
                best = sourceId;
            }
        }
        SourceConfig config = sourceRegistry.get(best);
        return config != null && config.getSourceType() != null ? config.getSourceType() : "";
    }

    /**
     * Classifies by size in 16-pixel units, in order: under 12 columns or 10 rows is COMPACT;
     * aspect of at least 1.35 with 14 or more columns is WIDE; aspect below 0.85 with 14 or more
     * rows is TALL; a squarish aspect with at least 12 each way is SQUARE; anything else is BASE.
     * Examples: 128x128 is COMPACT, 320x192 WIDE, 192x320 TALL, 256x256 SQUARE, 192x176 BASE with
     * only 11 rows.
     */
    private static CustomScreenLayout.VariantFamily resolveVariantFamily(int width, int height) {
        float aspect = height <= 0 ? 1.0f : (float) width / (float) height;
        int logicalColumns = Math.max(1, width / 16);
        int logicalRows = Math.max(1, height / 16);
        if (logicalColumns < 12 || logicalRows < 10) {
            return CustomScreenLayout.VariantFamily.COMPACT;
        }
        if (aspect >= 1.35f && logicalColumns >= 14) {
            return CustomScreenLayout.VariantFamily.WIDE;
        }
        if (aspect < 0.85f && logicalRows >= 14) {
            return CustomScreenLayout.VariantFamily.TALL;
        }
        if (aspect >= 0.85f && aspect < 1.35f && logicalColumns >= 12 && logicalRows >= 12) {
            return CustomScreenLayout.VariantFamily.SQUARE;
        }
        return CustomScreenLayout.VariantFamily.BASE;
    }

    /**
     * Uses the resolved family's grid only when the layout customizes that family, through a
     * non-empty variant entry or through a module whose visibility for the family differs from its
     * base visibility. Otherwise it returns BASE, so modules placed on the base grid keep their
     * positions.
     */
    static CustomScreenLayout.VariantFamily gridFamilyForLayout(CustomScreenLayout layout,
                                                                CustomScreenLayout.VariantFamily resolvedFamily) {
        if (layout == null || resolvedFamily == null || resolvedFamily == CustomScreenLayout.VariantFamily.BASE) {
            return CustomScreenLayout.VariantFamily.BASE;
        }

        CustomScreenLayout.VariantLayout variant = layout.getVariant(resolvedFamily);
        if (variant != null && !variant.isEmpty()) {
            return resolvedFamily;
        }

        // Ignore variants that only mirror base visibility, so the base-grid composition is kept
        // unless a module's visibility for this family differs from the base.
        for (CustomModuleInstance module : layout.getModules()) {
            if (module == null) {
                continue;
            }
            if (module.getVisibilityPolicy().get(resolvedFamily)
                != module.getVisibilityPolicy().get(CustomScreenLayout.VariantFamily.BASE)) {
                return resolvedFamily;
            }
        }
        return CustomScreenLayout.VariantFamily.BASE;
    }

    /**
     * Parses display text into 0..1. Text containing % is divided by 100; a plain number is
     * divided by itself when above 1, so any plain number of 1 or more gives 1.0 and a fraction is
     * kept. Examples: 45% gives 0.45, 0.3 gives 0.3, 12 gives 1.0, -5 gives 0. Empty or
     * unparseable text gives 0.65.
     */
    private static float normalizedPercent(String raw) {
        if (raw == null || raw.isEmpty()) {
            return 0.65f;
        }
        String stripped = raw.replace("%", "").replaceAll("[^0-9.-]", "");
        if (stripped.isEmpty()) {
            return 0.65f;
        }
        try {
            float value = Float.parseFloat(stripped);
            float maxBase = raw.contains("%") ? 100.0f : Math.max(1.0f, value);
            return Math.max(0.0f, Math.min(1.0f, value / maxBase));
        } catch (NumberFormatException ignored) {
            return 0.65f;
        }
    }

    /**
     * A bound metric tries a sibling helper channel first, then the configured or recorded range.
     * An unbound metric parses its value text, which is -- for every unbound, offline or
     * wrong-family result, so the gauge sits at 0.65.
     */
    private static float normalizedMetric(ResolvedModule resolved,
                                          ResolvedMetric metric,
                                          String mode,
                                          List<DataChannel> channels,
                                          Map<String, SourceConfig> sourceRegistry,
                                          StatsDisplaySettings settings) {
        if (metric.hasChannel()) {
            Float preferred = preferredNormalizedMetric(resolved, metric, mode, channels, sourceRegistry);
            if (preferred != null) {
                return clamp01(preferred);
            }
            return normalizedChannelMetric(metric.channel, settings);
        }
        return normalizedPercent(metric.value);
    }

    /**
     * For velocity and altitude sensor families, reads a sibling channel of the same source
     * instead of the bound one when the mode or channel id points to it. Redstone strength is
     * divided by 15 and the signed variant uses its absolute value, so 15 or -15 gives 1.0. Height
     * and pressure above 1 are read as percentages, so 60 gives 0.6. null means no rule applied.
     */
    private static Float preferredNormalizedMetric(ResolvedModule resolved,
                                                   ResolvedMetric metric,
                                                   String mode,
                                                   List<DataChannel> channels,
                                                   Map<String, SourceConfig> sourceRegistry) {
        if (metric == null || !metric.hasChannel()) {
            return null;
        }

        // The source comes from the module's primaryMetric binding when that has a source id,
        // otherwise from the channel id. The family comes from the registered type, otherwise from
        // the channel's resolved source type.
        String sourceId = resolveMetricSourceId(resolved, metric);
        String familyId = CustomScreenSourceFamilyCatalog.familyForSourceType(
            resolveMetricSourceType(metric, sourceId, sourceRegistry)).getFamilyId();
        String metricId = metric.channel.getId().toLowerCase(Locale.ROOT);

        if ("flight.velocity_sensor".equals(familyId)
            && ("rpm".equals(mode) || "dial".equals(mode) || metricId.contains("velocity"))) {
            DataChannel helper = findSiblingSourceChannel(sourceId, channels, sourceRegistry, "redstone_strength");
            if (helper != null) {
                return helper.getStore().getLatestValue() / 15.0f;
            }
            helper = findSiblingSourceChannel(sourceId, channels, sourceRegistry, "signed_redstone");
            if (helper != null) {
                return Math.abs(helper.getStore().getLatestValue()) / 15.0f;
            }
        }

        if ("flight.altitude_sensor".equals(familyId)
            && ("altitude".equals(mode) || metricId.contains("world_height") || metricId.contains("band_"))) {
            DataChannel helper = findSiblingSourceChannel(sourceId, channels, sourceRegistry, "normalized_height");
            if (helper != null) {
                float value = helper.getStore().getLatestValue();
                return value > 1.0f ? value / 100.0f : value;
            }
            helper = findSiblingSourceChannel(sourceId, channels, sourceRegistry, "air_pressure");
            if (helper != null) {
                float pressure = helper.getStore().getLatestValue();
                return pressure > 1.0f ? pressure / 100.0f : pressure;
            }
        }

        return null;
    }

    private static String resolveMetricSourceId(ResolvedModule resolved, ResolvedMetric metric) {
        CustomModuleBinding binding = resolved != null && resolved.module != null
            ? resolved.module.resolveBinding("primaryMetric")
            : null;
        if (binding != null && binding.getSourceId() != null && !binding.getSourceId().isEmpty()) {
            return binding.getSourceId();
        }
        return metric != null && metric.channel != null ? extractSourceId(metric.channel.getId()) : "";
    }

    private static String resolveMetricSourceType(ResolvedMetric metric,
                                                  String sourceId,
                                                  Map<String, SourceConfig> sourceRegistry) {
        if (sourceRegistry != null && sourceId != null && !sourceId.isEmpty()) {
            SourceConfig config = sourceRegistry.get(sourceId);
            if (config != null && config.getSourceType() != null && !config.getSourceType().isEmpty()) {
                return config.getSourceType();
            }
        }
        return metric != null && metric.channel != null
            ? resolveSourceType(metric.channel.getId(), sourceRegistry)
            : "";
    }

    /**
     * Returns the first channel of the source whose lowercase id contains the needle, or whose
     * lowercase label contains it with underscores turned into spaces; for example a label Air
     * Pressure matches air_pressure.
     */
    private static DataChannel findSiblingSourceChannel(String sourceId,
                                                        List<DataChannel> channels,
                                                        Map<String, SourceConfig> sourceRegistry,
                                                        String semanticNeedle) {
        if (sourceId == null || sourceId.isEmpty() || channels == null || semanticNeedle == null || semanticNeedle.isEmpty()) {
            return null;
        }
        for (DataChannel channel : channels) {
            if (channel == null || !matchesSource(channel.getId(), sourceId, sourceRegistry)) {
                continue;
            }
            String id = channel.getId().toLowerCase(Locale.ROOT);
            String label = channel.getLabel().toLowerCase(Locale.ROOT);
            if (id.contains(semanticNeedle) || label.contains(semanticNeedle.replace('_', ' '))) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Uses the panel's analog gauge min and max when they form a valid range. Otherwise it takes
     * the channel's recorded min and max, pads each end by 10 percent of the span, and pins the
     * low end to 0 for data that never went negative. Example: 10..50 becomes 0..54, so a reading
     * of 27 maps to 0.5; -20..20 becomes -24..24. A null channel, a NaN or infinite reading, or a
     * span under 0.001 gives 0.5.
     */
    private static float normalizedChannelMetric(DataChannel channel, StatsDisplaySettings settings) {
        if (channel == null) {
            return 0.5f;
        }

        float value = channel.getStore().getLatestValue();
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return 0.5f;
        }

        float min = settings != null ? settings.getAnalogGaugeMin() : 0.0f;
        float max = settings != null ? settings.getAnalogGaugeMax() : 0.0f;
        if (min >= max) {
            min = channel.getStore().getMin();
            max = channel.getStore().getMax();
            float span = max - min;
            // A flat record gives no usable span, so the span used for padding becomes at least 1.
            // With min and max both 5 it is 1.5, and the range becomes 0..5.15.
            if (span < 0.001f) {
                span = Math.max(1.0f, Math.abs(min) * 0.1f + 1.0f);
            }
            min = channel.getStore().getMin() >= 0.0f
                ? 0.0f
                : min - (span * 0.1f);
            max = max + (span * 0.1f);
        }

        float span = max - min;
        if (span < 0.001f) {
            return 0.5f;
        }

        return clamp01((value - min) / span);
    }

    /**
     * An explicit visualMode config wins and is lowercased. Otherwise the capability catalog picks
     * a mode from the sourceType, sectionLabel, primaryMetric and label config strings.
     */
    private static String gaugeMode(ResolvedModule resolved) {
        CompoundTag config = resolved.module.getModuleConfig();
        String explicit = config.getString("visualMode");
        if (!explicit.isEmpty()) {
            return explicit.toLowerCase(Locale.ROOT);
        }
        return CustomScreenSourceCapability.visualModeFor(
            config.getString("sourceType"),
            config.getString("sectionLabel"),
            config.getString("primaryMetric"),
            config.getString("label"));
    }

    /**
     * Several instrument modes use a fixed accent and stress uses the theme warning colour. rpm,
     * dial and any other mode keep the accent passed in, which is the binding's status colour.
     */
    private static int gaugeAccent(String mode, int fallback, DisplayTheme theme) {
        return switch (mode) {
            case "heat" -> 0xFFFF7A18;
            case "accumulator" -> 0xFF4DFF88;
            case "altitude" -> 0xFF74C0FC;
            case "horizon" -> 0xFF66D9E8;
            case "tank" -> 0xFF2F9EFD;
            case "stress" -> theme.warn;
            default -> fallback;
        };
    }

    /**
     * Changes only alpha, between 205 and 250, stepping by 5 each tick over a 46-tick cycle of the
     * game time cast to int. Dial mode and a phase of zero or less stay steady.
     */
    private static int pulseColor(int color, long phase, String mode) {
        if (phase <= 0L || "dial".equals(mode)) {
            return color;
        }
        int wave = 205 + Math.floorMod((int) phase * 5, 46);
        return TextureGraphRenderer.withAlpha(color, wave);
    }

    /**
     * Short text for the mode pill. Unrecognized modes show DIAL, matching the dial instrument
     * they draw.
     */
    private static String modeLabel(String mode) {
        return switch (mode) {
            case "rpm" -> "RPM";
            case "stress" -> "LOAD";
            case "tank" -> "TANK";
            case "heat" -> "HEAT";
            case "accumulator" -> "FE";
            case "altitude" -> "ALT";
            case "horizon" -> "ATT";
            default -> "DIAL";
        };
    }

    /**
     * Fixed 28x9 pill; renderGauge places it 32 pixels in from the module's right edge.
     */
    private static void drawModePill(NativeImage image, int x, int y, String label, int accent, DisplayTheme theme) {
        TextureGraphRenderer.fillRect(image, x, y, 28, 9, TextureGraphRenderer.withAlpha(accent, 215));
        TextureGraphRenderer.drawBorder(image, x, y, 28, 9, 1, accent);
        BitmapFont.drawCentered(image, TextureGraphRenderer.truncate(label, 25, 1), x, y + 1, 28, theme.text, 1);
    }

    /**
     * Draws an arc as filled circles of radius thickness / 2 (at least 1) stamped at even angle
     * steps of about 4 degrees, with at least 18 steps. A 130-degree sweep uses 32 steps plus the
     * end point; a full 360-degree ring uses 90. With y pointing down, increasing angles run
     * clockwise.
     */
    private static void drawArcStroke(NativeImage image, int cx, int cy, int radius,
                                      double startDeg, double endDeg, int color, int thickness) {
        int steps = Math.max(18, (int) Math.abs(endDeg - startDeg) / 4);
        for (int i = 0; i <= steps; i++) {
            double deg = startDeg + ((endDeg - startDeg) * (i / (double) steps));
            double rad = Math.toRadians(deg);
            int x = cx + Math.round((float) Math.cos(rad) * radius);
            int y = cy + Math.round((float) Math.sin(rad) * radius);
            TextureGraphRenderer.fillCircle(image, x, y, Math.max(1, thickness / 2), color);
        }
    }

    /**
     * Draws 41 ticks across the sweep. Every fifth is a major tick reaching 13 pixels inward and 1
     * outward; minor ticks reach 8 inward. Ticks 33 to 40 use the warning colour.
     */
    private static void drawDialTickMarks(NativeImage image, int cx, int cy, int radius,
                                          double startDeg, double sweepDeg, DisplayTheme theme) {
        for (int i = 0; i <= 40; i++) {
            double deg = startDeg + (sweepDeg * i / 40.0D);
            double rad = Math.toRadians(deg);
            boolean major = i % 5 == 0;
            int outer = radius + (major ? 1 : 0);
            int inner = radius - (major ? 13 : 8);
            TextureGraphRenderer.drawLineAA(image,
                cx + Math.round((float) Math.cos(rad) * inner),
                cy + Math.round((float) Math.sin(rad) * inner),
                cx + Math.round((float) Math.cos(rad) * outer),
                cy + Math.round((float) Math.sin(rad) * outer),
                i >= 33 ? TextureGraphRenderer.withAlpha(theme.warn, major ? 210 : 150)
                    : TextureGraphRenderer.withAlpha(major ? theme.text : theme.dim, major ? 190 : 140));
        }
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    /**
     * Treats null and empty alike, so an empty config string also falls back.
     */
    private static String textOr(String value, String fallback) {
        return value != null && !value.isEmpty() ? value : fallback;
    }

    /**
     * Grid size in cells per family. WIDE reuses the BASE 18x12 grid, so a wide screen differs
     * from base only through its variant overrides and visibility.
     */
    private record GridShape(int columns, int rows) {
        private static GridShape forVariant(CustomScreenLayout.VariantFamily family) {
            return switch (family) {
                case WIDE, BASE -> new GridShape(18, 12);
                case TALL -> new GridShape(10, 16);
                case SQUARE -> new GridShape(14, 14);
                case COMPACT -> new GridShape(10, 8);
            };
        }
    }

    /**
     * Output of the first pass in renderCustomLayout, built once per visible module per frame and
     * read by every drawing routine in the second pass.
     */
    private record ResolvedModule(
        CustomModuleInstance module,
        CustomScreenModuleContract contract,
        CustomModuleInstance.GridBounds bounds,
        int renderX,
        int renderY,
        int renderW,
        int renderH,
        ResolvedMetric primaryBinding,
        ResolvedMetric secondaryBinding,
        ResolvedMetric statusBinding
    ) {}

    /**
     * Ready-to-draw outcome of one binding. Only fromChannel stores a channel; the unresolved,
     * offline and incompatible factories all leave it null with the value --, so hasChannel tells
     * whether live data is present.
     */
    private static final class ResolvedMetric {
        private final BindingStatus status;
        private final DataChannel channel;
        private final String label;
        private final String value;
        private final String detail;
        private final float rawValue;
        private final int accentColor;

        private ResolvedMetric(BindingStatus status,
                               DataChannel channel,
                               String label,
                               String value,
                               String detail,
                               float rawValue,
                               int accentColor) {
            this.status = status;
            this.channel = channel;
            this.label = label;
            this.value = value;
            this.detail = detail;
            this.rawValue = rawValue;
            this.accentColor = accentColor;
        }

        /**
         * The accent follows the status given; callers here pass only RESOLVED or FALLBACK. Label
         * and formatted value come from the channel, or Unbound and -- when the channel is null.
         */
        private static ResolvedMetric fromChannel(BindingStatus status, DataChannel channel, String detail) {
            int accent = switch (status) {
                case RESOLVED -> 0xFF37B24D;
                case FALLBACK -> 0xFFF08C00;
                case INCOMPATIBLE -> 0xFFC92A2A;
                case OFFLINE -> 0xFFB36B00;
                case UNRESOLVED -> 0xFFC92A2A;
                case NONE -> 0xFF8A8A8A;
            };
            return new ResolvedMetric(status, channel, channel != null ? channel.getLabel() : "Unbound",
                channel != null ? channel.getStore().getMetricType().formatValue(channel.getStore().getLatestValue()) : "--",
                detail,
                channel != null ? channel.getStore().getLatestValue() : 0.0f,
                accent);
        }

        private static ResolvedMetric unresolved(String detail) {
            return new ResolvedMetric(BindingStatus.UNRESOLVED, null, "Unbound", "--", detail, 0.0f, 0xFFC92A2A);
        }

        private static ResolvedMetric offline(String detail) {
            return new ResolvedMetric(BindingStatus.OFFLINE, null, "Offline", "--", detail, 0.0f, 0xFFB36B00);
        }

        private static ResolvedMetric incompatible(String detail) {
            return new ResolvedMetric(BindingStatus.INCOMPATIBLE, null, "Wrong Family", "--", detail, 0.0f, 0xFFC92A2A);
        }

        private boolean hasChannel() {
            return channel != null;
        }

        /**
         * Short badge text per status. FALLBACK shows Slot because semantic matches and automatic
         * first-channel matches both count as fallbacks.
         */
        private String badgeText() {
            return switch (status) {
                case RESOLVED -> "Bound";
                case FALLBACK -> "Slot";
                case INCOMPATIBLE -> "Wrong";
                case OFFLINE -> "Offline";
                case UNRESOLVED -> "Missing";
                case NONE -> "Static";
            };
        }

        /**
         * Gives the channel label when live data is present, otherwise the detail, such as the
         * missing source id. The status strip uses it as its left chip's default.
         */
        private String shortText() {
            return hasChannel() ? label : detail;
        }
    }
}
