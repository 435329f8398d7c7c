/*
 * Horizontal option picker that never stores the selection. It reads the selection from the
 * supplier every frame and reports clicks to the consumer, so the owner must change what the
 * supplier returns for the selection to move. A spring on the fractional selected index slides the
 * thumb. Hit testing and drawing share a 3 px inner padding and equal segments of (bounds.w - 6) /
 * count.
 */
package com.alsator.statsmk3.ui;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** A packed segmented control with a spring selection thumb. */
@OnlyIn(Dist.CLIENT)
public final class Segmented extends Widget {

    private final String[] options;
    private final IntSupplier selected;
    private final IntConsumer onChange;
    private final Spring thumb = Spring.ui(0f);
    private float scale = 1f;
    private int hoveredIndex = -1;

    public Segmented(String[] options, IntSupplier selected, IntConsumer onChange) {
        this.options = options == null ? new String[0] : options;
        this.selected = selected;
        this.onChange = onChange;
        // Starting the spring at the current selection avoids a slide on the first frame.
        this.thumb.jump(selected.getAsInt());
    }

    public Segmented textScale(float scale) {
        this.scale = scale;
        return this;
    }

    /** Natural width: pad + each label with hpad on both sides + pad, summed. */
    public float measure(PanelSurface g, float hpad) {
        // The result sizes the control, but drawing still splits the width equally rather than by
        // label width.
        float w = 3f + 3f;
        for (String o : options) {
            w += g.textWidth(o, scale) + hpad * 2f;
        }
        return w;
    }

    @Override
    protected void onUpdate(float dt) {
        thumb.set(selected.getAsInt()).step(dt);
    }

    @Override
    public boolean mouseMoved(double mx, double my) {
        boolean was = super.mouseMoved(mx, my);
        hoveredIndex = was ? indexAt(mx) : -1;
        return was;
    }

    @Override
    protected boolean onClick(double mx, double my, int button) {
        if (button == 0) {
            int idx = indexAt(mx);
            if (idx >= 0 && onChange != null) {
                onChange.accept(idx);
                return true;
            }
        }
        return false;
    }

    private int indexAt(double mx) {
        if (options.length == 0 || bounds.w <= 0) {
            return -1;
        }
        float seg = segWidth();
        // Example: bounds.x 0, width 126 and three options give segments 40 wide; mx 50 gives (50
        // - 3) / 40 = 1.175, so option 1.
        int idx = (int) ((mx - bounds.x - 3) / seg);
        return idx >= 0 && idx < options.length ? idx : -1;
    }

    private float segWidth() {
        return (bounds.w - 6f) / Math.max(1, options.length);
    }

    @Override
    public void draw(PanelSurface g) {
        if (!visible || bounds.isEmpty() || options.length == 0) {
            return;
        }
        g.card(bounds, 9f, 0xFF171A21, 0xFF242932);

        float seg = segWidth();
        // Mid-slide the value is fractional; for example, 1.5 puts the thumb halfway between the
        // second and third segments.
        float tx = bounds.x + 3f + thumb.value() * seg;
        g.roundedRect(new Rect(tx, bounds.y + 3f, seg, bounds.h - 6f),
                6f, 0xFF1E222B);

        float ty = bounds.centerY() - Text.lineHeight(scale) * 0.5f;
        for (int index = 0; index < options.length; index++) {
            float cx = bounds.x + 3f + seg * (index + 0.5f);
            // Selected outranks hovered, and every other label uses the muted colour.
            int color = index == selected.getAsInt() ? 0xFFECEEF2
                    : index == hoveredIndex ? 0xFF98A0AD : 0xFF5F6773;
            g.textCenter(options[index], cx, ty, color, scale);
        }
    }
}
