/*
 * Draws a pill-shaped on/off switch whose state lives outside it: the BooleanSupplier is read
 * every frame and a click only reports the new value through the consumer. A spring that follows
 * the supplier drives the knob position and the colour blends of track, edge and knob.
 */
package com.alsator.statsmk3.ui;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The binary switch — accent-tinted track when on, knob travel driven by a
 * spring, knob picking up the accent colour.
 */
@OnlyIn(Dist.CLIENT)
public final class Toggle extends Widget {

    public static final float WIDTH = 30f;
    public static final float HEIGHT = 17f;

    private final BooleanSupplier value;
    private final Consumer<Boolean> onChange;

    private final Spring knob = Spring.ui(0f);

    public Toggle(BooleanSupplier value, Consumer<Boolean> onChange) {
        this.value = value;
        this.onChange = onChange;
        // Starting the spring at the current value stops the knob from sliding in on the first
        // frame.
        knob.jump(value.getAsBoolean() ? 1f : 0f);
    }

    public boolean on() {
        return value.getAsBoolean();
    }

    @Override
    protected void onUpdate(float dt) {
        // The target is re-read every frame, so changes made elsewhere animate the knob too.
        knob.set(on() ? 1f : 0f).step(dt);
    }

    @Override
    protected boolean onClick(double mx, double my, int button) {
        if (button != 0) return false;
        // No local state is flipped; the knob moves only once the supplier reports the new value.
        if (onChange != null) onChange.accept(!on());
        return true;
    }

    @Override
    public void draw(PanelSurface g) {
        if (!visible || bounds.isEmpty()) return;
        float on = knob.value();
        float h = hoverAmount();

        Rect b = bounds;
        float radius = b.h * 0.5f;
        int trackFill = Tokens.mix(Tokens.OVERLAY, Tokens.ACCENT_DIM, on);
        int trackEdge = Tokens.mix(Tokens.mix(Tokens.LINE, Tokens.LINE_HI, h),
            Tokens.ACCENT_DEEP, on);
        g.roundedRect(b, radius, trackFill);
        g.roundedRectOutline(b, radius, 1f, trackEdge);

        // The knob is inset 1.5 on each side: at 30×17 it is 14 wide, travels 13, and its centre
        // runs from x + 8.5 to x + 21.5.
        float knobD = b.h - 3f;
        float travel = b.w - knobD - 3f;
        float cx = b.x + 1.5f + travel * on + knobD * 0.5f;
        float cy = b.y + b.h * 0.5f;
        g.circle(cx, cy, knobD * 0.5f, Tokens.mix(Tokens.INK_3, Tokens.ACCENT, on));
    }
}
