/*
 * Slider that maps its internal 0..1 position onto a [min, max] range, shows that value as a
 * percentage, and reports each change through a Consumer. The base slider class changes the
 * position and calls applyValue and updateMessage, and both go through currentValue for the real
 * value. Drawing reuses PinnedHudControlChrome for the body and eases hover and press the same way
 * as the button. It then adds the label near the top and a track with a glowing knob near the
 * bottom.
 */
package com.alsator.client;

import com.alsator.client.hud.HudAnim;
import com.alsator.display.DisplayTheme;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

final class PinnedHudOpacitySlider extends AbstractSliderButton {
    private final Supplier<DisplayTheme> themeSupplier;
    /**
     * min and max bound the value reported to onChange and shown in the label; the stored position
     * is always 0..1.
     */
    private final float min;
    private final float max;
    private final Consumer<Float> onChange;
    private float hoverProgress;
    private float pressProgress;
    private long firstRenderMs = -1L;

    PinnedHudOpacitySlider(int x, int y, int width, int height, Supplier<DisplayTheme> themeSupplier,
        float value, float min, float max, Consumer<Float> onChange) {
        // Converts the starting value into a position; e.g. min 0.35, max 1.0 and value 0.88 give
        // 0.53 / 0.65 ≈ 0.815, and the 0.0001 floor avoids dividing by zero when min equals max.
        super(x, y, width, height, Component.empty(),
            Mth.clamp((value - min) / Math.max(0.0001f, max - min), 0.0f, 1.0f));
        this.themeSupplier = themeSupplier;
        this.min = min;
        this.max = max;
        this.onChange = onChange;
        // Called once here so the label shows the starting value before the user moves the slider.
        updateMessage();
    }

    @Override
    protected void updateMessage() {
        // The percentage is of the mapped value, not of the slider position, so with min 0.35 the
        // far left end shows "Opacity 35%".
        int percent = Math.round(currentValue() * 100.0f);
        setMessage(Component.literal(String.format(Locale.ROOT, "Opacity %d%%", percent)));
    }

    @Override
    protected void applyValue() {
        // A null onChange means position changes are shown but reported nowhere.
        if (onChange != null) {
            onChange.accept(currentValue());
        }
    }

    private float currentValue() {
        // Inverse of the constructor mapping: position 0.815 with range 0.35..1.0 gives back about
        // 0.88.
        return min + (max - min) * (float) this.value;
    }

    @Override
    public void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        DisplayTheme theme = PinnedHudControlChrome.resolveTheme(themeSupplier);
        long now = System.currentTimeMillis();
        if (firstRenderMs < 0L) {
            firstRenderMs = now;
        }
        boolean hot = isHoveredOrFocused();
        boolean pressed = hot && Minecraft.getInstance().mouseHandler.isLeftPressed();
        float frameDelta = Math.min(0.08f, partialTick / 20.0f) + 0.016f;
        hoverProgress = HudAnim.approach(hoverProgress, hot ? 1.0f : 0.0f, frameDelta * 6.0f);
        pressProgress = HudAnim.approach(pressProgress, pressed ? 1.0f : 0.0f, frameDelta * 10.0f);

        int x = getX();
        // Same one-pixel press drop as the button, so label, track and knob all move together.
        int y = getY() + Math.round(pressProgress);
        int width = getWidth();
        int height = getHeight();
        PinnedHudControlChrome.drawChrome(graphics, theme, x, y, width, height, active, hoverProgress, pressProgress, now - firstRenderMs);

        int labelColor = active
            ? PinnedHudControlChrome.withAlpha(hot ? theme.text : theme.dim, 235)
            : PinnedHudControlChrome.withAlpha(theme.dim, 130);
        graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), x + width / 2, y + 3, labelColor);

        // Track is inset 8 pixels on each side but kept at least 18 wide; e.g. width 100 gives an
        // 84-pixel track, and position 0.5 puts the knob 42 pixels in.
        int trackLeft = x + 8;
        int trackY = y + height - 5;
        int trackWidth = Math.max(18, width - 16);
        int knobX = trackLeft + Math.round(trackWidth * (float) this.value);
        graphics.fill(trackLeft, trackY, trackLeft + trackWidth, trackY + 2, PinnedHudControlChrome.withAlpha(theme.border, 145));
        // The filled part is skipped at position zero, leaving only the bare track.
        if (knobX > trackLeft) {
            graphics.fill(trackLeft, trackY, knobX, trackY + 2, PinnedHudControlChrome.withAlpha(theme.accent, 215));
        }

        // Knob glow pulses on a 1.1s cycle and brightens on hover.
        float pulse = 0.55f + 0.45f * HudAnim.pulse(now, 1100L);
        // With pulse at its peak of 1 the glow alpha is 130 when fully hovered and 60 + 70 * 0.35
        // ≈ 85 when not hovered.
        int glow = PinnedHudControlChrome.withAlpha(theme.accent,
            Math.round(60.0f + 70.0f * pulse * (0.35f + hoverProgress * 0.65f)));
        // Three nested squares centred near knobX: a 9-by-8 glow, a 5-by-4 body in the theme's
        // selection colour, and a 3-by-2 white core.
        graphics.fill(knobX - 4, trackY - 3, knobX + 5, trackY + 5, glow);
        graphics.fill(knobX - 2, trackY - 1, knobX + 3, trackY + 3, PinnedHudControlChrome.withAlpha(theme.tabSel, 240));
        graphics.fill(knobX - 1, trackY, knobX + 2, trackY + 2, 0xFFFFFFFF);
    }
}
