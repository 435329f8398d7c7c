/*
 * Client screen that edits a draft of a governor block entity's settings and sends it to the
 * server only when Apply is pressed. `init` lays widgets out in a virtual column that starts at
 * `CONTENT_START_Y`, and `screenY` maps it to the screen after subtracting `scrollOffset`. Every
 * toggle, mode cycle and scroll calls `rebuildWidgets`, which reruns `init` so positions and
 * visible rows follow the new state. `render` draws the panel, status card and row labels at
 * y-steps that must match `init`'s. Edit boxes, sliders and +/- buttons write into the draft and
 * then rewrite their sibling widgets from it, with guard flags stopping responder loops.
 */
package com.alsator.gui;

import com.alsator.blockentity.AutoTransmissionClutchBE;
import com.alsator.blockentity.AutoTransmissionClutchSettings;
import com.alsator.network.AutoTransmissionClutchConfigPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Configuration screen for the Auto Stress Governor.
 * Limits + Control sections with collapsible headers.
 * Draft settings are applied only via the Apply button.
 */
public class AutoTransmissionClutchScreen extends Screen {

    // Color palette
    private static final int PANEL_BG = 0xF0181818;
    private static final int ACCENT = 0xFF5599DD;
    private static final int TEXT = 0xFFDDCCAA;
    private static final int DIM = 0xFF888079;
    private static final int BORDER = 0xFF444444;
    private static final int GREEN = 0xFF44BB44;
    private static final int RED = 0xFFDD4444;
    private static final int YELLOW = 0xFFDDBB33;
    private static final int ORANGE = 0xFFCC7700;
    private static final int STATUS_BG = 0xAA11161C;
    /**
     * Virtual y of the first section header; `init` and `render` both start from it, so their row
     * arithmetic stays aligned.
     */
    private static final int CONTENT_START_Y = 48;

    private final AutoTransmissionClutchBE transmission;
    private final Screen returnScreen;
    /**
     * Draft filled through `load` of `transmission.getSettings().save()`; every widget writes
     * here, and it reaches the block entity and server only in `applyAndClose`.
     */
    private final AutoTransmissionClutchSettings settings;

    /**
     * Pixels of content scrolled past the top; `screenY` subtracts it, and `init` clamps it after
     * each rebuild.
     */
    private int scrollOffset;
    /**
     * Virtual y just past the last row, computed at the end of `init`.
     */
    private int contentHeight;
    private int visibleHeight;
    /**
     * Section open flags live on the screen rather than in `init`, so they survive
     * `rebuildWidgets` and reset only when a new screen is built.
     */
    private boolean limitsOpen;
    private boolean controlOpen;

    private EditBox lowerBoundInput;
    private EditBox upperBoundInput;
    private EditBox minimumRpmInput;
    private EditBox maximumRpmInput;
    private PercentageBoundSlider lowerBoundSlider;
    private PercentageBoundSlider upperBoundSlider;
    /**
     * Set while the screen itself rewrites edit boxes; `EditBox.setValue` fires the responder, so
     * without these flags a sync would feed back into the change handlers.
     */
    private boolean syncingBoundInputs;
    private boolean syncingRpmInputs;

    public AutoTransmissionClutchScreen(AutoTransmissionClutchBE transmission) {
        this(transmission, null);
    }

    public AutoTransmissionClutchScreen(AutoTransmissionClutchBE transmission, Screen returnScreen) {
        super(Component.literal("Auto Stress Governor"));
        this.transmission = transmission;
        this.returnScreen = returnScreen;
        this.settings = AutoTransmissionClutchSettings.load(transmission.getSettings().save());
        this.scrollOffset = 0;
        this.limitsOpen = true;
        this.controlOpen = true;
    }

    @Override
    protected void init() {
        super.init();
        // Widget fields are cleared too, so after a layout change (for example leaving SU mode)
        // the sync methods see null and skip boxes that are no longer on screen.
        clearWidgets();
        this.lowerBoundInput = null;
        this.upperBoundInput = null;
        this.minimumRpmInput = null;
        this.maximumRpmInput = null;
        this.lowerBoundSlider = null;
        this.upperBoundSlider = null;

        int panelW = 260;
        // For a screen height of 240 this gives 211 visible pixels.
        visibleHeight = (int) (this.height * 0.88);
        int centerX = this.width / 2;
        int left = centerX - panelW / 2;

        // Rows advance y by 20 (16 px widget plus 4 px gap) and headers by 16.
        int y = CONTENT_START_Y;

        addSectionHeader("\u26A1 Limits", left, y, panelW, limitsOpen, () -> {
            limitsOpen = !limitsOpen;
            rebuildWidgets();
        });
        y += 16;

        if (limitsOpen) {
            this.addRenderableWidget(Button.builder(Component.literal("Mode: " + settings.getLimitMode().getDisplayName()), btn -> {
                settings.cycleLimitMode();
                rebuildWidgets();
            }).bounds(left + 4, screenY(y), panelW - 8, 16).build());
            y += 20;

            // SU mode takes typed whole-number bounds; every other mode uses two sliders spanning
            // 1 to 100 percent.
            if (settings.getLimitMode() == AutoTransmissionClutchSettings.LimitMode.SU) {
                y = addNumericInputRow(left, y, panelW, true);
                y = addNumericInputRow(left, y, panelW, false);
            } else {
                lowerBoundSlider = this.addRenderableWidget(new PercentageBoundSlider(left + 4, screenY(y), panelW - 8, 16, true));
                y += 20;
                upperBoundSlider = this.addRenderableWidget(new PercentageBoundSlider(left + 4, screenY(y), panelW - 8, 16, false));
                y += 20;
            }

            y = addRpmInputRow(left, y, panelW, true);
            y = addRpmInputRow(left, y, panelW, false);
        }

        y += 4;
        addSectionHeader("\u2699 Control", left, y, panelW, controlOpen, () -> {
            controlOpen = !controlOpen;
            rebuildWidgets();
        });
        y += 16;

        if (controlOpen) {
            this.addRenderableWidget(Button.builder(
                Component.literal(settings.isEnabled() ? "\u2714 Enabled" : "\u2718 Disabled"),
                btn -> {
                    settings.setEnabled(!settings.isEnabled());
                    rebuildWidgets();
                }
            ).bounds(left + 4, screenY(y), panelW - 8, 16).build());
            y += 20;
        }

        y += 12;
        this.addRenderableWidget(Button.builder(Component.literal("\u2714 Apply"), btn -> applyAndClose())
            .bounds(centerX - 84, screenY(y), 80, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("\u2718 Cancel"), btn -> onClose())
            .bounds(centerX + 4, screenY(y), 80, 20).build());
        y += 30;

        // With both sections open in SU mode, y ends at 48+16+20+40+40+4+16+20+12+30 = 246, so for
        // visibleHeight 211 the maximum scroll is 246-211+20 = 55.
        contentHeight = y;
        int maxScroll = Math.max(0, contentHeight - visibleHeight + 20);
        // Collapsing a section shortens the content, so the old offset may exceed the new maximum
        // and is pulled back.
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
    }

    private void addSectionHeader(String title, int x, int y, int width, boolean open, Runnable onClick) {
        // The button is 14 px tall while callers advance 16, leaving a 2 px gap below each header.
        this.addRenderableWidget(Button.builder(Component.literal((open ? "\u25BC " : "\u25B6 ") + title), btn -> onClick.run())
            .bounds(x, screenY(y), width, 14).build());
    }

    private int addNumericInputRow(int left, int y, int panelW, boolean lower) {
        int inputW = 72;
        // Right-aligned so the box spans left+180 to left+252 on the 260 px panel, clear of the
        // label that `render` draws at left+8.
        int inputX = left + panelW - inputW - 8;
        EditBox input = new EditBox(this.font, inputX, screenY(y), inputW, 16, Component.literal(lower ? "Lower SU" : "Upper SU"));
        input.setMaxLength(5);
        // Empty text is allowed so the box can be cleared while typing; the change handler ignores
        // it and the draft keeps its last value.
        input.setFilter(value -> value.isEmpty() || value.matches("[0-9]+"));
        // The value is set before the responder is attached, so the initial fill does not write
        // back into the draft.
        input.setValue(String.format("%.0f", lower ? settings.getLowerBound() : settings.getUpperBound()));
        input.setResponder(value -> onBoundInputChanged(lower, value));
        this.addRenderableWidget(input);
        if (lower) {
            this.lowerBoundInput = input;
        } else {
            this.upperBoundInput = input;
        }
        return y + 20;
    }

    private int addRpmInputRow(int left, int y, int panelW, boolean minimum) {
        int inputW = 48;
        int compactButtonW = 20;
        // Works out to left+180, which puts the minus button at left+156 and the plus button at
        // left+232, ending 8 px from the panel's right edge.
        int inputX = left + panelW - compactButtonW - 8 - inputW - 4;
        Button decrease = Button.builder(Component.literal("-"), btn -> adjustRpm(minimum, -1.0f))
            .bounds(inputX - compactButtonW - 4, screenY(y), compactButtonW, 16)
            .build();
        this.addRenderableWidget(decrease);

        EditBox input = new EditBox(this.font, inputX, screenY(y), inputW, 16, Component.literal(minimum ? "Min RPM" : "Max RPM"));
        // Three digits limit typed RPM values to 999; the +/- buttons are not limited by this.
        input.setMaxLength(3);
        input.setFilter(value -> value.isEmpty() || value.matches("[0-9]+"));
        input.setValue(String.format("%.0f", minimum ? settings.getMinimumRPM() : settings.getMaximumRPM()));
        input.setResponder(value -> onRpmInputChanged(minimum, value));
        this.addRenderableWidget(input);

        Button increase = Button.builder(Component.literal("+"), btn -> adjustRpm(minimum, 1.0f))
            .bounds(inputX + inputW + 4, screenY(y), compactButtonW, 16)
            .build();
        this.addRenderableWidget(increase);

        if (minimum) {
            this.minimumRpmInput = input;
        } else {
            this.maximumRpmInput = input;
        }
        return y + 20;
    }

    /**
     * Parses the text, stores it as the chosen bound, then rewrites both boxes from the getters so
     * they show the values the settings now hold.
     */
    private void onBoundInputChanged(boolean lower, String text) {
        if (syncingBoundInputs || text.isEmpty()) {
            return;
        }
        try {
            // Set before the rewrite, so the nested responder calls triggered by `setValue` return
            // at the first check.
            syncingBoundInputs = true;
            float value = Float.parseFloat(text);
            if (lower) {
                settings.setLowerBound(value);
            } else {
                settings.setUpperBound(value);
            }
            syncBoundInputs(lower);
        } catch (NumberFormatException ignored) {
        } finally {
            syncingBoundInputs = false;
        }
    }

    private void syncBoundInputs(boolean lower) {
        if (lowerBoundInput != null) {
            lowerBoundInput.setValue(String.format("%.0f", settings.getLowerBound()));
        }
        if (upperBoundInput != null) {
            upperBoundInput.setValue(String.format("%.0f", settings.getUpperBound()));
        }
    }

    /**
     * Each click moves the chosen RPM by exactly 1, then the boxes are refreshed to show what the
     * setter kept.
     */
    private void adjustRpm(boolean minimum, float delta) {
        if (minimum) {
            settings.setMinimumRPM(settings.getMinimumRPM() + delta);
        } else {
            settings.setMaximumRPM(settings.getMaximumRPM() + delta);
        }
        syncRpmInputs();
    }

    private void onRpmInputChanged(boolean minimum, String text) {
        if (syncingRpmInputs || text.isEmpty()) {
            return;
        }
        try {
            // Unlike the bound handler, the guard is not set here; `syncRpmInputs` sets it around
            // its own `setValue` calls, which is enough to stop the loop.
            float value = Float.parseFloat(text);
            if (minimum) {
                settings.setMinimumRPM(value);
            } else {
                settings.setMaximumRPM(value);
            }
            syncRpmInputs();
        } catch (NumberFormatException ignored) {
        }
    }

    private void syncRpmInputs() {
        // Wraps both writes so the responders they trigger leave the draft alone.
        syncingRpmInputs = true;
        if (minimumRpmInput != null) {
            minimumRpmInput.setValue(String.format("%.0f", settings.getMinimumRPM()));
        }
        if (maximumRpmInput != null) {
            maximumRpmInput.setValue(String.format("%.0f", settings.getMaximumRPM()));
        }
        syncingRpmInputs = false;
    }

    private void applyAndClose() {
        // The packet carries the draft first, then the local block entity takes the same object,
        // so the status readings match before the server answers.
        PacketDistributor.sendToServer(new AutoTransmissionClutchConfigPacket(transmission.getBlockPos(), settings));
        transmission.setSettings(settings);
        onClose();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.renderTransparentBackground(g);

        int panelW = 260;
        int centerX = this.width / 2;
        int left = centerX - panelW / 2;
        // Vertical origin of the panel, the same base that `screenY` adds 16 to.
        int top = (this.height - visibleHeight) / 2;

        g.fill(left, top, left + panelW, top + visibleHeight, PANEL_BG);
        g.fill(left, top, left + panelW, top + 1, BORDER);
        g.fill(left, top + visibleHeight - 1, left + panelW, top + visibleHeight, BORDER);
        g.fill(left, top, left + 1, top + visibleHeight, BORDER);
        g.fill(left + panelW - 1, top, left + panelW, top + visibleHeight, BORDER);

        g.drawCenteredString(font, "\u00A7b\u00A7l\u26A1 Auto Stress Governor", centerX, top + 5, ACCENT);
        drawStatusCard(g, left, top, panelW);

        int labelX = left + 8;
        // Starts past the Limits header and then the mode button (the +20 below), mirroring
        // `init`; any new row in `init` needs the same step here, or labels drift from their
        // widgets.
        int y = CONTENT_START_Y + 16;

        if (limitsOpen) {
            y += 20;
            if (settings.getLimitMode() == AutoTransmissionClutchSettings.LimitMode.SU) {
                drawInlineLabel(g, labelX, screenY(y) + 4, "Lower bound");
                y += 20;
                drawInlineLabel(g, labelX, screenY(y) + 4, "Upper bound");
                y += 20;
            } else {
                // Slider rows carry their own text, so only their 40 px is skipped.
                y += 40;
            }
            drawInlineLabel(g, labelX, screenY(y) + 4, "Min output RPM");
            y += 20;
            drawInlineLabel(g, labelX, screenY(y) + 4, "Max output cap");
        }

        if (contentHeight > visibleHeight) {
            // A minimum of 1 keeps the division below from hitting zero.
            int maxScroll = Math.max(1, contentHeight - visibleHeight + 20);
            // For visibleHeight 211 and contentHeight 246 the thumb is 44521/246 = 180 px tall,
            // leaving 31 px of travel.
            int barH = Math.max(12, visibleHeight * visibleHeight / contentHeight);
            int barY = top + (int) ((float) scrollOffset / maxScroll * (visibleHeight - barH));
            g.fill(left + panelW - 5, barY, left + panelW - 2, barY + barH, 0x67FFFFFF);
        }

        // Widgets are drawn last so they sit on top of the panel and labels.
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The background is drawn in render(); skip the default pass.
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        int maxScroll = Math.max(0, contentHeight - visibleHeight + 20);
        if (maxScroll > 0) {
            // Each wheel notch moves 14 px; positive scrollY scrolls up by reducing the offset.
            // Positions are baked in by `init`, hence the rebuild.
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int) (scrollY * 14)));
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    private int screenY(int offset) {
        // Example: height 240 and visibleHeight 211 give (29)/2 = 14, so virtual y 48 lands at
        // 14+16+48 = 78 when unscrolled.
        return (this.height - visibleHeight) / 2 + 16 + offset - scrollOffset;
    }

    private void drawStatusCard(GuiGraphics g, int left, int top, int panelW) {
        int x = left + 4;
        // The card spans top+18 to top+62, and unscrolled content starts at top+16+48 = top+64,
        // just beneath it.
        int y = top + 18;
        int w = panelW - 8;
        int h = 44;
        g.fill(x, y, x + w, y + h, STATUS_BG);
        g.fill(x, y, x + w, y + 1, BORDER);
        g.fill(x, y + h - 1, x + w, y + h, BORDER);
        g.fill(x, y, x + 1, y + h, BORDER);
        g.fill(x + w - 1, y, x + w, y + h, BORDER);

        // Readings come from the live block entity, while the policy line below shows the
        // unapplied draft.
        String loadLabel = transmission.hasStressNetwork()
            ? String.format("%.1f%% load", transmission.getLastStressPercent())
            : "no stress data";
        String flowLabel = String.format("Input %.0f RPM -> Output %.0f RPM (x%.3f)",
            transmission.getSourceSpeed(), transmission.getTransmittedSpeed(), transmission.getCurrentModifier());
        // Bounds read as SU or percent depending on the draft mode, matching how they are edited.
        String policyLabel = settings.getLimitMode() == AutoTransmissionClutchSettings.LimitMode.SU
            ? String.format("Band %.0f-%.0f SU | Floor %.0f | Cap %.0f", settings.getLowerBound(), settings.getUpperBound(), settings.getMinimumRPM(), settings.getMaximumRPM())
            : String.format("Band %.0f-%.0f%% | Floor %.0f | Cap %.0f", settings.getLowerBound(), settings.getUpperBound(), settings.getMinimumRPM(), settings.getMaximumRPM());

        g.drawString(font, getStatusText() + " | " + loadLabel, x + 6, y + 4, getStatusColor());
        g.drawString(font, flowLabel, x + 6, y + 14, TEXT);
        g.drawString(font, policyLabel, x + 6, y + 24, DIM);
        g.drawString(font, "Below = faster \u2022 above = slower", x + 6, y + 34, DIM);
    }

    private String getStatusText() {
        // Priority order: disabled, then alarm state, then idle, boosting, throttling and
        // pass-through; `getStatusColor` follows the same order so text and colour agree.
        if (!settings.isEnabled()) {
            return "DISABLED";
        }

        switch (transmission.getAlarmState()) {
            case VERY_CONCERNING:
                return "EMERGENCY";
            case CONCERNING:
                return "MIN RPM";
            default:
                break;
        }

        if (!transmission.isNetworkRunning()) {
            return "IDLE";
        }
        if (transmission.isBoosting()) {
            return "BOOSTING";
        }
        if (transmission.isThrottling()) {
            return "THROTTLING";
        }
        return "PASS-THROUGH";
    }

    private int getStatusColor() {
        if (!settings.isEnabled()) {
            return DIM;
        }

        switch (transmission.getAlarmState()) {
            case VERY_CONCERNING:
                return RED;
            case CONCERNING:
                return YELLOW;
            default:
                break;
        }

        if (!transmission.isNetworkRunning()) {
            return DIM;
        }
        if (transmission.isBoosting()) {
            return ACCENT;
        }
        if (transmission.isThrottling()) {
            return ORANGE;
        }
        return GREEN;
    }

    private void drawInlineLabel(GuiGraphics g, int x, int y, String text) {
        g.drawString(font, text, x, y, TEXT);
    }

    @Override
    public void onClose() {
        // With no screen to return to, the default close leaves the GUI entirely.
        if (returnScreen != null) {
            Minecraft.getInstance().setScreen(returnScreen);
            return;
        }
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the screen is open, so the status card's live readings keep
        // changing.
        return false;
    }

    /**
     * Maps the slider position 0..1 to a whole percentage from 1 to 100 for one bound of the
     * draft.
     */
    private class PercentageBoundSlider extends AbstractSliderButton {
        private final boolean lower;

        private PercentageBoundSlider(int x, int y, int width, int height, boolean lower) {
            // The starting position of 0.0 is immediately replaced by `syncFromSettings`.
            super(x, y, width, height, Component.empty(), 0.0D);
            this.lower = lower;
            syncFromSettings();
        }

        @Override
        protected void updateMessage() {
            float value = lower ? settings.getLowerBound() : settings.getUpperBound();
            this.setMessage(Component.literal((lower ? "Lower: " : "Upper: ") + String.format("%.0f%%", value)));
        }

        @Override
        protected void applyValue() {
            // Position 0 gives 1, 1 gives 100, and 0.5 gives 1 + round(49.5) = 51.
            float percentage = 1.0f + Math.round((float) this.value * 99.0f);
            if (lower) {
                settings.setLowerBound(percentage);
            } else {
                settings.setUpperBound(percentage);
            }
            // Both sliders are re-read from the settings, so the dragged one snaps to the stored
            // whole percent and the other reflects any change to its bound.
            syncPercentageSliders();
        }

        private void syncFromSettings() {
            float raw = lower ? settings.getLowerBound() : settings.getUpperBound();
            // Inverse of the mapping in `applyValue`; the clamp keeps out-of-range bounds on the
            // track. For example, 500 gives 499/99 ≈ 5.04, which is pinned to 1.0.
            this.value = Mth.clamp((raw - 1.0f) / 99.0f, 0.0f, 1.0f);
            updateMessage();
        }
    }

    /**
     * Sliders exist only when Limits is open outside SU mode, so either field may be null here.
     */
    private void syncPercentageSliders() {
        if (lowerBoundSlider != null) {
            lowerBoundSlider.syncFromSettings();
        }
        if (upperBoundSlider != null) {
            upperBoundSlider.syncFromSettings();
        }
    }
}
