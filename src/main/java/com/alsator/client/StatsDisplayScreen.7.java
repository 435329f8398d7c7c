/*
 * Draws the client-side stats panel screen, including the vehicle settings page and the top
 * navigation bar of page pills and a source picker. The vehicle page rebuilds
 * `vehicleClickTargets` on every render, with one rectangle per nose or preset button, so click
 * lookups only see the buttons drawn in the latest frame. The nav bar lays out fixed pills from
 * the left and optional pills from the right, and the source picker fills whatever gap remains
 * between them. Shared helpers for pills, borders and colours keep every control's width, hover
 * and active styling consistent.
 */
package com.alsator.client;
import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.display.VehicleForwardAuthority;
import com.alsator.renderer.SpecializedPanelRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    /**
     * Ids of the panel's data sources, indexed by the picker index; when empty, the source picker
     * is not drawn.
     */
    private List<String> sourceIds;

    /**
     * Outer panel and inner graph rectangles in screen pixels; the vehicle page and the nav bar
     * derive all of their positions from these.
     */
    private int panelLeft, panelTop, panelWidth;
    private int graphLeft, graphTop, graphWidth, graphHeight;

    /**
     * ARGB theme colours shared by every drawing helper.
     */
    private int BG, BORDER, TEXT, DIM, ACCENT, TAB_BG, TAB_SEL, TAB_HOVER, WARN;

    private String splashQuote;
    /**
     * Wall-clock milliseconds used as the zero point for the splash quote's fade-in.
     */
    private long   splashOpenTime;

    private final StatsDisplayPanelBE panel;
    /**
     * Hit rectangles rebuilt by the vehicle page's button renderers on each frame.
     */
    private final List<VehicleClickTarget> vehicleClickTargets;
    private enum VehicleClickAction { SET_NOSE, SET_PRESET }

    /**
     * One clickable area on the vehicle page, pairing an action with the name of the enum constant
     * it would apply.
     */
    private static final class VehicleClickTarget {
        private final VehicleClickAction action;
        private final int x, y, w, h;
        private final String value;

        private VehicleClickTarget(VehicleClickAction action, int x, int y, int w, int h, String value) {
            this.action = action;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.value = value;
        }

        /**
         * Half-open bounds, so a point on the right or bottom edge belongs to the neighbouring
         * control instead.
         */
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        }
    }

    /**
     * Lays out three cards (Nose, Preset, Heading Source) and records a click target for every
     * selector and preset button drawn inside them.
     */
    private void renderVehicleSettingsPage(GuiGraphics g, int mouseX, int mouseY) {
        // Targets from the previous frame are dropped first so stale or moved buttons cannot
        // receive clicks.
        vehicleClickTargets.clear();

        SpecializedPanelRenderer.VehicleSettingsStatus status =
                SpecializedPanelRenderer.describeVehicleSettings(panel, getFlightDeckChannels(false));
        StatsDisplaySettings settings = panel.getSettings();

        int contentX = graphLeft + 10;
        int contentY = graphTop + 10;
        int contentW = graphWidth - 20;
        // The top cards take half the graph height minus 18, but never less than 116; for example,
        // a graph height of 300 gives 132, which puts the bottom card at contentY + 140.
        int cardTopH = Math.max(116, graphHeight / 2 - 18);
        int cardBottomY = contentY + cardTopH + 8;
        int cardBottomH = Math.max(96, graphTop + graphHeight - cardBottomY - 10);

        // The nose card gets half the width and the preset card the rest, each at least 140 wide,
        // so on narrow screens the two may overflow contentW.
        int compassW = Math.max(140, contentW / 2 - 4);
        int presetW = Math.max(140, contentW - compassW - 8);
        renderVehicleCard(g, contentX, contentY, compassW, cardTopH, "Nose", "Choose the craft front used by shared heading logic.");
        renderVehicleCard(g, contentX + compassW + 8, contentY, presetW, cardTopH, "Preset", describeVehiclePresetStatus(settings, status));
        renderVehicleCard(g, contentX, cardBottomY, contentW, cardBottomH, "Heading Source", status.headingDetail());

        int compassInnerW = compassW - 20;
        int compassInnerX = contentX + 10;
        int centerX = compassInnerX + compassInnerW / 2;
        // The nose buttons form a cross around this centre: the arrow buttons are 34×34, and AUTO
        // (UNSET) is 48×36 in the middle.
        int centerY = contentY + cardTopH / 2 + 6;
        renderVehicleSelectorButton(g, centerX - 17, contentY + 24, 34, 34, "\u2191", StatsDisplaySettings.NoseSetting.AHEAD, settings.getNoseSetting(), mouseX, mouseY);
        renderVehicleSelectorButton(g, centerX + 28, centerY - 17, 34, 34, "\u2192", StatsDisplaySettings.NoseSetting.RIGHT, settings.getNoseSetting(), mouseX, mouseY);
        renderVehicleSelectorButton(g, centerX - 17, contentY + cardTopH - 44, 34, 34, "\u2193", StatsDisplaySettings.NoseSetting.BEHIND, settings.getNoseSetting(), mouseX, mouseY);
        renderVehicleSelectorButton(g, centerX - 28 - 34, centerY - 17, 34, 34, "\u2190", StatsDisplaySettings.NoseSetting.LEFT, settings.getNoseSetting(), mouseX, mouseY);
        renderVehicleSelectorButton(g, centerX - 24, centerY - 18, 48, 36, "AUTO", StatsDisplaySettings.NoseSetting.UNSET, settings.getNoseSetting(), mouseX, mouseY);

        g.drawCenteredString(font, "Preview", centerX, contentY + cardTopH - 62, DIM);
        // Shows "--" instead of a bearing when no heading source is available.
        g.drawCenteredString(font, status.headingAvailable() ? formatVehicleHeading(status.previewYaw()) : "--", centerX, contentY + cardTopH - 48, TEXT);
        g.drawCenteredString(font, settings.getNoseSetting().getDisplayName(), centerX, contentY + cardTopH - 34, ACCENT);

        StatsDisplaySettings.VehiclePreset[] presets = StatsDisplaySettings.VehiclePreset.values();
        // Presets fill two columns with a 6-pixel gap; for example, presetW 200 gives buttons (200
        // - 26) / 2 = 87 wide, stacked in rows 24 pixels apart.
        int presetBtnW = (presetW - 20 - 6) / 2;
        for (int i = 0; i < presets.length; i++) {
            int col = i % 2;
            int row = i / 2;
            int bx = contentX + compassW + 8 + 10 + col * (presetBtnW + 6);
            int by = contentY + 28 + row * 24;
            // `active` marks the stored preset, while `resolved` marks the one the status reports
            // as effective; in AUTO mode these can differ.
            boolean active = settings.getVehiclePreset() == presets[i];
            boolean resolved = status.effectivePreset() == presets[i];
            renderVehiclePresetButton(g, bx, by, presetBtnW, 18, presets[i].getDisplayName(), presets[i], active, resolved, mouseX, mouseY);
        }

        int textX = contentX + 12;
        int textY = cardBottomY + 26;
        String[] chainLabels = {
            "1. " + VehicleForwardAuthority.ForwardSource.EXPLICIT_NOSE.getLabel(),
            "2. " + VehicleForwardAuthority.ForwardSource.VELOCITY_AXIS.getLabel(),
            "3. " + VehicleForwardAuthority.ForwardSource.BODY_Z.getLabel(),
            "4. " + VehicleForwardAuthority.ForwardSource.MOTION_VECTOR.getLabel(),
            "5. " + VehicleForwardAuthority.ForwardSource.CACHED_LAST.getLabel(),
            "6. " + VehicleForwardAuthority.ForwardSource.NONE.getLabel()
        };
        // The row to highlight comes from matching keywords in the heading source label, not from
        // comparing enum values.
        int activeStep = resolveVehicleHeadingStep(status.headingSource());
        for (int i = 0; i < chainLabels.length; i++) {
            boolean active = i == activeStep;
            int bg = active ? TAB_SEL : TAB_BG;
            g.fill(textX, textY - 1, textX + contentW - 24, textY + 11, bg);
            if (active) border(g, textX, textY - 1, contentW - 24, 12, ACCENT);
            g.drawString(font, chainLabels[i], textX + 6, textY + 1, active ? TEXT : DIM);
            textY += 14;
        }

        // This keeps the three status lines (at +0, +12 and +24) inside the bottom card even when
        // the chain list runs long.
        int authorityY = Math.min(cardBottomY + cardBottomH - 34, textY + 6);
        String authorityText = status.authorityLabel().isEmpty()
                ? "Authority auto-selects the nearest matching craft feeds."
                : "Authority anchor: " + status.authorityLabel();
        g.drawString(font, "Now using: " + status.headingSource(), textX, authorityY, status.headingAvailable() ? TEXT : WARN);
        g.drawString(font, authorityText, textX, authorityY + 12, DIM);
        g.drawString(font, status.velocityDetail(), textX, authorityY + 24, status.velocityAssistReady() ? ACCENT : DIM);
    }

    /**
     * Draws a card with a 2-pixel accent strip at the top, a title, and a single detail line
     * truncated to the card width minus padding (at least 40).
     */
    private void renderVehicleCard(GuiGraphics g, int x, int y, int w, int h, String title, String detail) {
        g.fill(x, y, x + w, y + h, BG);
        border(g, x, y, w, h, BORDER);
        g.fill(x + 1, y + 1, x + w - 1, y + 3, ACCENT);
        g.drawString(font, title, x + 8, y + 8, TEXT);
        g.drawString(font, truncate(detail, Math.max(40, w - 16)), x + 8, y + 20, DIM);
    }

    /**
     * The button is highlighted when its option equals the current nose setting, and it registers
     * a SET_NOSE target that carries the option's enum name.
     */
    private void renderVehicleSelectorButton(GuiGraphics g, int x, int y, int w, int h,
                                             String label, StatsDisplaySettings.NoseSetting option,
                                             StatsDisplaySettings.NoseSetting selected,
                                             int mouseX, int mouseY) {
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        boolean active = selected == option;
        int bg = active ? TAB_SEL : (hover ? TAB_HOVER : TAB_BG);
        g.fill(x, y, x + w, y + h, bg);
        border(g, x, y, w, h, active ? ACCENT : BORDER);
        g.drawCenteredString(font, label, x + w / 2, y + h / 2 - 4, active ? TEXT : DIM);
        vehicleClickTargets.add(new VehicleClickTarget(VehicleClickAction.SET_NOSE, x, y, w, h, option.name()));
    }

    /**
     * The button's fill shows the stored preset, and the dot shows the resolved preset; it
     * registers a SET_PRESET target that carries the preset's enum name.
     */
    private void renderVehiclePresetButton(GuiGraphics g, int x, int y, int w, int h,
                                           String label, StatsDisplaySettings.VehiclePreset preset,
                                           boolean active, boolean resolved,
                                           int mouseX, int mouseY) {
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int bg = active ? TAB_SEL : (hover ? TAB_HOVER : TAB_BG);
        g.fill(x, y, x + w, y + h, bg);
        border(g, x, y, w, h, active ? ACCENT : BORDER);
        g.drawString(font, label, x + 6, y + 5, active ? TEXT : DIM);
        if (resolved) {
            g.drawString(font, "\u25cf", x + w - 10, y + 5, ACCENT);
        }
        vehicleClickTargets.add(new VehicleClickTarget(VehicleClickAction.SET_PRESET, x, y, w, h, preset.name()));
    }

    /**
     * A fixed preset is reported as locked. AUTO with no resolution yet reports that it is waiting
     * for feeds, and otherwise it names the preset that AUTO resolved to.
     */
    private String describeVehiclePresetStatus(StatsDisplaySettings settings,
                                               SpecializedPanelRenderer.VehicleSettingsStatus status) {
        if (settings.getVehiclePreset() != StatsDisplaySettings.VehiclePreset.AUTO) {
            return "Guidance trims locked to " + settings.getVehiclePreset().getDisplayName() + ".";
        }
        if (status.effectivePreset() == StatsDisplaySettings.VehiclePreset.AUTO) {
            return "Auto resolves when aero feeds begin reporting.";
        }
        return "Auto resolves to " + status.effectivePreset().getDisplayName() + ".";
    }

    /**
     * Returns the first match in a fixed keyword order, so a label containing both "body" and
     * "velocity" yields 1. A null or unmatched label falls through to 5, the last row.
     */
    private int resolveVehicleHeadingStep(String headingLabel) {
        String label = headingLabel == null ? "" : headingLabel.toLowerCase();
        if (label.contains("explicit")) return 0;
        if (label.contains("body")) return 1;
        if (label.contains("velocity")) return 2;
        if (label.contains("motion")) return 3;
        if (label.contains("last") || label.contains("cache")) return 4;
        return 5;
    }

    private String formatVehicleHeading(float yaw) {
        String[] dirs = {"E", "NE", "N", "NW", "W", "SW", "S", "SE"};
        // Each 45° sector is rounded to a compass point, with floorMod wrapping negatives. For
        // example, 100° gives round(2.22) = 2, producing "100° N", and -90° gives -2 → 6,
        // producing "-90° S".
        int index = Math.floorMod(Math.round(Mth.wrapDegrees(yaw) / 45.0F), dirs.length);
        return Math.round(Mth.wrapDegrees(yaw)) + "° " + dirs[index];
    }

    /**
     * Empty override, so the screen draws no background of its own behind the panel.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) { }

    private void renderSplashQuote(GuiGraphics g, float partialTick) {
        if (splashQuote == null) return;
        long elapsed = System.currentTimeMillis() - splashOpenTime;
        // Fades in over 1.5 seconds; the alpha scales up to 180, so at 750 ms it is 90 and the
        // colour is 0x5AFFDD44.
        float fade = Math.min(1f, elapsed / 1500f);
        if (fade <= 0f) return;

        int a = (int)(fade * 180) & 0xFF;
        int color = (a << 24) | 0xFFDD44;

        // slow pulsing zoom
        float t = (System.currentTimeMillis() % 4000) / 4000f;
        // Over a 4-second cycle the scale swings between 0.98 and 1.02, and the tilt below swings
        // by ±1.2° with a slight phase offset.
        float scale = 1.0f + 0.02f * (float)Math.sin(t * Math.PI * 2);

        font.width(splashQuote);
        float cx = this.width / 2f;
        float cy = this.height - 10f;

        PoseStack pose = g.pose();
        // The translate, scale and rotate are pushed and popped so they apply only to the quote
        // and not to later drawing.
        pose.pushPose();
        pose.translate(cx, cy, 0);
        pose.scale(scale, scale, 1f);
        // slight tilt
        pose.mulPose(Axis.ZP.rotationDegrees(1.2f * (float)Math.sin(t * Math.PI * 2 + 0.5)));
        g.drawCenteredString(font, splashQuote, 0, -font.lineHeight / 2, color);
        pose.popPose();
    }

    /**
     * Left pills are placed from the panel's left edge moving right, and right pills from the
     * panel's right edge moving left, with Tools always outermost. Each call returns the next free
     * x coordinate.
     */
    private void renderSourceBar(GuiGraphics g,
                                  LinkedHashMap<String, SourceConfig> configs,
                                  int mouseX, int mouseY) {
        int navY = panelTop + 22;
        int navH = 18;
        int navLeft = panelLeft + 8;
        int navRight = panelLeft + panelWidth - 8;

        int leftX = renderNavPill(g, mouseX, mouseY, navLeft, navY, navH, "⌂ Home", isHomePage(), -1);
        leftX = renderNavPill(g, mouseX, mouseY, leftX, navY, navH, "≡ Inv", isInventoryStatusPage(), -1);
        leftX = renderNavPill(g, mouseX, mouseY, leftX, navY, navH, "Factory", isFactoryStatusPage(), -1);

        boolean hasVehicle = hasVehicleSettingsPage();
        boolean hasFlight  = hasFlightDeckPage();
        boolean hasGuidance = hasGuidancePage();
        boolean hasTrain   = hasTrainSourcePage();
        boolean hasPower   = hasPowerPage();

        int rightX = renderRightNavPill(g, mouseX, mouseY, navRight, navY, navH, "Tools", isFactoryPage(), ACCENT);
        if (hasPower) {
            rightX = renderRightNavPill(g, mouseX, mouseY, rightX, navY, navH, "Power", isPowerPage(), getPowerNavDotColor());
        }
        if (hasTrain) {
            rightX = renderRightNavPill(g, mouseX, mouseY, rightX, navY, navH, "Train", isTrainPage(), ACCENT);
        }
        if (hasGuidance) {
            // The indicator is green when live, WARN when interrupted, and grey otherwise.
            int guidanceIndicator = isGuidanceLive() ? 0xFF00CC66 : (isGuidanceInterrupted() ? WARN : 0xFF666666);
            rightX = renderRightNavPill(g, mouseX, mouseY, rightX, navY, navH, "Aero", isGuidancePage(), guidanceIndicator);
        }
        if (hasFlight) {
            int flightIndicator = isFlightDeckLive() ? 0xFF00CC66 : (isFlightDeckInterrupted() ? WARN : 0xFF666666);
            rightX = renderRightNavPill(g, mouseX, mouseY, rightX, navY, navH, "Flight", isFlightDeckPage(), flightIndicator);
        }
        if (hasVehicle) {
            // The Vehicle pill combines both feeds: green if either is live, WARN if either is
            // interrupted, and grey otherwise.
            int topDotColor = isFlightDeckLive() || isGuidanceLive() ? 0xFF00CC66
                    : (isFlightDeckInterrupted() || isGuidanceInterrupted() ? WARN : 0xFF666666);
            rightX = renderRightNavPill(g, mouseX, mouseY, rightX, navY, navH, "Vehicle", isVehicleSettingsPage(), topDotColor);
        }

        // the source picker fills the gap between the left and right pill groups
        int pickerX = leftX + 5;
        // The picker width is clamped at zero, and renderSourcePicker skips drawing entirely below
        // 70 pixels.
        renderSourcePicker(g, mouseX, mouseY, pickerX, navY, Math.max(0, rightX - pickerX - 5), navH);
    }

    private int renderNavPill(GuiGraphics g, int mouseX, int mouseY, int x, int y, int h,
                              String label, boolean active, int dotColor) {
        // The width is the label plus 14 pixels of padding; a non-negative dotColor adds 6 more
        // and draws a 4×4 dot before the label.
        int w = font.width(label) + (dotColor >= 0 ? 20 : 14);
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        drawSoftPill(g, x, y, w, h,
                active ? TAB_SEL : (hover ? TAB_HOVER : darken(TAB_BG, 0.82f)),
                active ? ACCENT : darken(BORDER, 0.72f));

        int labelX = x + 7;
        if (dotColor >= 0) {
            g.fill(x + 7, y + h / 2 - 2, x + 11, y + h / 2 + 2, dotColor);
            labelX += 8;
        }
        g.drawString(font, label, labelX, y + (h - 8) / 2, active ? TEXT : DIM);
        // Returns the x position where the next pill to the right should start, leaving a 5-pixel
        // gap.
        return x + w + 5;
    }

    private int renderRightNavPill(GuiGraphics g, int mouseX, int mouseY, int rightX, int y, int h,
                                   String label, boolean active, int dotColor) {
        // Uses the same width formula as renderNavPill so that the pill's right edge lands exactly
        // on rightX.
        int w = font.width(label) + (dotColor >= 0 ? 20 : 14);
        int x = rightX - w;
        renderNavPill(g, mouseX, mouseY, x, y, h, label, active, dotColor);
        return x - 5;
    }

    private void renderSourcePicker(GuiGraphics g, int mouseX, int mouseY,
                                    int x, int y, int w, int h) {
        // If the sources list is empty, the picker is skipped before getSourcePickerIndex is used
        // to index it.
        if (w < 70 || sourceIds.isEmpty()) return;

        int sourceIndex = getSourcePickerIndex();
        String sourceId = sourceIds.get(sourceIndex);
        boolean selected = isNormalSourcePage();
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        boolean active = isSourcePageActive(sourceId);
        boolean interrupted = isSourcePageInterrupted(sourceId);
        int statusColor = active ? 0xFF00CC66 : (interrupted ? WARN : 0xFF666666);

        drawSoftPill(g, x, y, w, h,
                selected ? TAB_SEL : (hover ? TAB_HOVER : darken(TAB_BG, 0.72f)),
                selected ? ACCENT : BORDER);

        // The ‹ and › arrows are drawn only when there is more than one source, and they reserve
        // 18 pixels on each side.
        boolean canCycle = sourceIds.size() > 1;
        int arrowW = canCycle ? 18 : 0;
        if (canCycle) {
            g.drawCenteredString(font, "‹", x + 9, y + (h - 8) / 2, hover ? TEXT : DIM);
            g.drawCenteredString(font, "›", x + w - 9, y + (h - 8) / 2, hover ? TEXT : DIM);
        }

        int dotX = x + 8 + arrowW;
        boolean canRename = isSourceRenameable(sourceId);
        int renameW = canRename ? 14 : 0;
        // The label budget subtracts the padding, both arrows and the rename icon, but never drops
        // below 20.
        int textMax = Math.max(20, w - 16 - arrowW * 2 - renameW);
        g.fill(dotX, y + h / 2 - 2, dotX + 4, y + h / 2 + 2, statusColor);
        // The label reads, for example, "Source: Mill  2/5", using the 1-based position out of the
        // total count.
        String label = "Source: " + sourceLabel(sourceId) + "  " + (sourceIndex + 1) + "/" + sourceIds.size();
        g.drawString(font, truncate(label, textMax - 8), dotX + 8, y + (h - 8) / 2, selected ? TEXT : DIM);

        if (canRename) {
            g.drawCenteredString(font, "✎", x + w - arrowW - 9, y + (h - 8) / 2, hover ? ACCENT : DIM);
        }
    }

    /**
     * Three overlapping fills cut the corners into a small chamfer. Border lines stop 4 pixels
     * from each corner, and the bottom and right edges use a darker shade to give a bevelled look.
     */
    private void drawSoftPill(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        // Zero or negative sizes draw nothing, which matters when a caller passes the clamped
        // picker width.
        if (w <= 0 || h <= 0) return;
        g.fill(x + 3, y, x + w - 3, y + h, fill);
        g.fill(x, y + 3, x + w, y + h - 3, fill);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
        hline(g, x + 4, x + w - 4, y, border);
        hline(g, x + 4, x + w - 4, y + h - 1, darken(border, 0.72f));
        vline(g, x, y + 4, y + h - 4, border);
        vline(g, x + w - 1, y + 4, y + h - 4, darken(border, 0.72f));
    }

    /**
     * Creates the button and registers it as a screen widget in one step, so it is both rendered
     * and receives input.
     */
    private PanelButton addPanelButton(int x, int y, int w, int h, Component msg, Button.OnPress onPress) {
        return addRenderableWidget(new PanelButton(x, y, w, h, msg, onPress));
    }

    private void drawPanelSectionHeader(GuiGraphics g, int x, int y, int width, String text) {
        // Locale.ROOT keeps the upper-casing the same regardless of the user's language.
        String header = text.toUpperCase(Locale.ROOT);
        g.drawString(font, header, x, y, ACCENT);
        int lineX = x + font.width(header) + 6;
        // The trailing rule is drawn only if room is left after the header text.
        if (lineX < x + width) {
            hline(g, lineX, x + width, y + 3, darken(BORDER, 0.70f));
        }
    }

    /**
     * Any graph type not listed falls back to its raw enum name.
     */
    private String viewTypeTooltip(StatsDisplaySettings.GraphType type) {
        switch (type) {
            case LINE_CHART:    return "Line chart over time";
            case BAR_CHART:     return "Bar chart over time";
            case GAUGE:         return "Gauge (current value)";
            case NUMERIC:       return "Large numeric readout";
            case ANALOG_GAUGE:  return "Analog instrument dial";
            case EFFICIENCY:    return "Efficiency grade";
            case TOPOLOGY:      return "Network topology";
            default:            return type.name();
        }
    }
}
