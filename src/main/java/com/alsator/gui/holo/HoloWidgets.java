/*
 * Draws a family of immediate-mode panel widgets and routes mouse and keyboard input to
 * caller-supplied getters, setters and callbacks. Apart from animation, a drag flag and the number
 * field's edit buffer and focus flag, no widget keeps model state of its own. On every render call
 * a widget reads the live value through its supplier, retargets its HoloUi.Anim toward that value,
 * and paints with HoloUi helpers, scaling each colour by the alpha it is given. mouseClicked
 * returns true only when the widget consumed the click. Slider also needs drag and release events
 * forwarded, and NumberField needs key and char events forwarded while it is focused.
 */
package com.alsator.gui.holo;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A family of reusable holo widgets. Hover and state changes are eased with {@link HoloUi.Anim},
 * so moving the mouse or flipping a toggle glides rather than snaps.
 */
@OnlyIn(Dist.CLIENT)
public final class HoloWidgets {

    /**
     * Holds only static helpers and nested widget classes, so it is never instantiated.
     */
    private HoloWidgets() {}

    /** A small switch: a track and a light knob that slides as {@code on} goes 0 to 1. */
    public static void pill(final GuiGraphics g, final int x, final int y,
            final float on, final float alpha) {
        // Both the track and knob colours are blended by the same on fraction, so the colour fades
        // in step with the knob's slide. Nothing here clamps on; callers pass a value in 0..1.
        final int track = HoloUi.lerpColor(-14472141, -12003608, on);
        final int knobCol = HoloUi.lerpColor(-10589582, -1642766, on);
        HoloUi.roundRect(g, x, y, 26, 14, 7, HoloUi.fade(track, alpha));
        // The knob is 10 px wide and travels 12 px inside a 26 px track, keeping a 2 px margin at
        // both ends. At on=0 it sits at x+2, at on=1 at x+14 (its right edge is at x+24), and at
        // on=0.5 at x+8.
        final int knobX = x + 2 + Math.round(12f * on);
        HoloUi.roundRect(g, knobX, y + 2, 10, 10, 5, HoloUi.fade(knobCol, alpha));
    }

    // ------------------------------------------------------------------ buttons
    /** A click-only button. Flat states via the base component; no internal animation needed. */
    public static class Button extends HoloComponent {
        /**
         * Read on every render, so the text can change without rebuilding the button.
         */
        private final Supplier<String> label;
        private final Runnable onPress;
        private final boolean primary;

        /** @param primary true for the solid accent-filled call-to-action. */
        public Button(final String label, final boolean primary, final Runnable onPress) {
            // Wraps the fixed string in a constant supplier and delegates to the dynamic
            // constructor.
            this(() -> label, primary, onPress);
        }

        /** Dynamic-label variant, reading the string each frame. */
        public Button(final Supplier<String> label, final boolean primary, final Runnable onPress) {
            this.label = label;
            this.primary = primary;
            this.onPress = onPress;
        }

        @Override
        public void render(final GuiGraphics g, final Font font, final int mx, final int my, final float a) {
            // The primary style fills solid and moves its fill colour with hover. The other style
            // draws a frame whose border goes only 60% of the way toward the hover colour, while
            // its fill and text go the full way.
            if (this.primary) {
                final int fill = HoloUi.lerpColor(-12003608, -7672586, this.hover.value());
                HoloUi.roundRect(g, this.x, this.y, this.w, this.h, 4, HoloUi.fade(fill, a));
                HoloUi.textCenter(g, font, this.label.get(), this.x + this.w / 2, this.y + 7,
                        HoloUi.fade(-16246756, a), false);
            } else {
                HoloUi.roundFrame(g, this.x, this.y, this.w, this.h, 4,
                        HoloUi.fade(HoloUi.lerpColor(-14472141, -12003608, this.hover.value() * 0.6f), a),
                        HoloUi.fade(HoloUi.lerpColor(-15328223, -14801364, this.hover.value()), a));
                HoloUi.textCenter(g, font, this.label.get(), this.x + this.w / 2, this.y + 7,
                        HoloUi.fade(HoloUi.lerpColor(-6641230, -1642766, this.hover.value()), a), true);
            }
        }

        @Override public boolean mouseClicked(final double mx, final double my, final int b) {
            // Only button 0 counts, and only when the button is enabled and under the cursor.
            // Every other click falls through to other widgets.
            if (b != 0 || !this.enabled || !isOver(mx, my)) return false;
            this.onPress.run();
            return true;
        }
    }

    // ------------------------------------------------------------------ toggle
    /** Label + pill switch, bound to a boolean supplier/consumer. */
    public static class Toggle extends HoloComponent {
        private final String label;
        private final BooleanSupplier getter;
        private final Consumer<Boolean> setter;
        /**
         * Seeded from the current value so the first frame shows the switch already in place
         * instead of easing in from off.
         */
        private final HoloUi.Anim knob;

        /** @param label the row's text label. */
        public Toggle(final String label, final BooleanSupplier getter, final Consumer<Boolean> setter) {
            this.label = label;
            this.getter = getter;
            this.setter = setter;
            this.knob = new HoloUi.Anim(getter.getAsBoolean() ? 1f : 0f, 160);
        }

        @Override
        public void render(final GuiGraphics g, final Font font, final int mx, final int my, final float a) {
            // The getter is read every frame, so a change made elsewhere to the bound value also
            // slides the knob.
            final boolean on = this.getter.getAsBoolean();
            this.knob.target(on ? 1f : 0f);
            final float hv = this.hover.value();
            final int fill = HoloUi.lerpColor(-15328223, -14801364, hv);
            // At full hover the border reaches only the colour 45% of the way between the two end
            // colours, which gives a softer highlight than the fill.
            final int line = HoloUi.lerpColor(-14472141, HoloUi.lerpColor(-14472141, -12003608, 0.45f), hv);
            HoloUi.roundFrame(g, this.x, this.y, this.w, this.h, 4, HoloUi.fade(line, a), HoloUi.fade(fill, a));
            // When the toggle is on, the label uses the full bright colour whatever the hover
            // state is.
            final int textCol = HoloUi.lerpColor(-6641230, -1642766, on ? 1f : hv);
            // Reserve the pill area on the right and clip the label before it.
            final int textMax = this.w - (10 + 26 + 12);
            HoloUi.text(g, font, HoloUi.clip(font, this.label, textMax), this.x + 10, this.y + 7,
                    HoloUi.fade(textCol, a), true);
            // Placing the pill at w-36 puts its right edge 10 px inside the row, which mirrors the
            // label's 10 px left inset.
            HoloWidgets.pill(g, this.x + this.w - 36, this.y + 4, this.knob.value(), a);
        }

        @Override public boolean mouseClicked(final double mx, final double my, final int b) {
            if (b != 0 || !this.enabled || !isOver(mx, my)) return false;
            // Negates the getter's current value, not the knob position, so a click during the
            // slide still flips the real state.
            this.setter.accept(!this.getter.getAsBoolean());
            return true;
        }
    }

    // ------------------------------------------------------------------ segmented
    /** A row of mutually-exclusive options over a shared sliding selection pill. */
    public static class Segmented extends HoloComponent {
        private final Supplier<String[]> options;
        private final IntSupplier getter;
        private final IntConsumer setter;
        private final HoloUi.Anim slide; // glides between indices

        /**
         * The option list is a supplier, so its length can change between frames; each render and
         * each click re-read it.
         */
        public Segmented(final Supplier<String[]> options, final IntSupplier getter, final IntConsumer setter) {
            this.options = options;
            this.getter = getter;
            this.setter = setter;
            // Seeded with the raw getter index. render clamps the index before retargeting, so an
            // out-of-range start eases back into range.
            this.slide = new HoloUi.Anim(getter.getAsInt(), 200);
        }

        @Override
        public void render(final GuiGraphics g, final Font font, final int mx, final int my, final float a) {
            final String[] opts = this.options.get();
            final int n = opts.length;
            // With no options nothing is drawn at all, not even the frame.
            if (n == 0) return;
            // An out-of-range selection highlights the nearest end cell instead of failing.
            final int sel = Mth.clamp(this.getter.getAsInt(), 0, n - 1);
            this.slide.target(sel);

            HoloUi.roundFrame(g, this.x, this.y, this.w, this.h, 4, HoloUi.fade(-14472141, a), HoloUi.fade(-15328223, a));
            // 2 px inset on each side of the frame.
            final int innerW = this.w - 4;

            final float slideX = this.slide.value();
            // The pill edges come from the fractional slide position. The width is the difference
            // of two rounded edges, so the pill matches a cell exactly when it comes to rest. For
            // example, innerW=100, n=3, slideX=1 gives pillX=x+2+33 and pillW=67-33=34; at
            // slideX=0.5 it gives 17 and width 33.
            final int pillX = this.x + 2 + Math.round(innerW * slideX / n);
            final int pillW = Math.round(innerW * (slideX + 1f) / n) - Math.round(innerW * slideX / n);
            HoloUi.roundRect(g, pillX, this.y + 2, pillW, this.h - 4, 3, HoloUi.fade(-12003608, a));

            for (int i = 0; i < n; i++) {
                // Integer division spreads the remainder so the cells tile innerW exactly. For
                // example, innerW=100 and n=3 give the cells 0-33, 33-66 and 66-100.
                final int cx = this.x + 2 + innerW * i / n;
                final int cxEnd = this.x + 2 + innerW * (i + 1) / n;
                // How "active" a cell is, by distance from the animated slider position.
                final float act = Mth.clamp(1f - Math.abs(i - slideX), 0f, 1f);
                final int textCol = HoloUi.lerpColor(-6641230, -16246756, act);
                // Each label is clipped to its cell width less 6 px, which leaves about 3 px
                // padding per side.
                HoloUi.textCenter(g, font, HoloUi.clip(font, opts[i], cxEnd - cx - 6), (cx + cxEnd) / 2, this.y + 7,
                        HoloUi.fade(textCol, a), act < 0.5f);
            }
        }

        @Override public boolean mouseClicked(final double mx, final double my, final int b) {
            if (b != 0 || !this.enabled || !isOver(mx, my)) return false;
            final int n = this.options.get().length;
            if (n == 0) return false;
            // Inverts the cell layout: the offset past the 2 px border is scaled by n/(w-4). For
            // example, w=104, n=3 and a click at x+70 give 68*3/100=2.04, which is index 2. The
            // clamp catches clicks on the border pixels.
            final int idx = Mth.clamp((int) ((mx - this.x - 2) * n / (this.w - 4)), 0, n - 1);
            // Only the index is sent out; the pill moves on the next render when the getter
            // reports it.
            this.setter.accept(idx);
            return true;
        }
    }

    // ------------------------------------------------------------------ slider
    /** Label + thin track + drag thumb, with a formatted readout on the right. */
    public static class Slider extends HoloComponent {
        private final String label;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final Consumer<Double> setter;
        private final Supplier<String> readout;
        private final HoloUi.Anim fill; // smooth fill width toward the current value
        /**
         * Set by a press on the slider and cleared by any release. While it is set, drag events
         * keep updating even after the cursor leaves the bounds.
         */
        private boolean dragging;

        public Slider(final String label, final double min, final double max, final double step,
                final DoubleSupplier getter, final Consumer<Double> setter,
                final Supplier<String> readout) {
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.readout = readout;
            // Starts at the current normalised value so the fill does not grow from empty on the
            // first frame.
            this.fill = new HoloUi.Anim((float) norm(getter.getAsDouble()), 140);
        }

        private double norm(final double v) {
            // Maps a value into 0..1 against the range, with out-of-range values pinned to the
            // ends. For example, min 0, max 20 and v 5 give 0.25, and v 30 gives 1. A range with
            // max not above min gives 0 instead of dividing by zero or by a negative number.
            return this.max <= this.min ? 0 : Mth.clamp((v - this.min) / (this.max - this.min), 0, 1);
        }

        /** Map the cursor x to a value (snapped to {@code step}) and push it through the setter. */
        private void applyFromMouse(final double mx) {
            // The usable travel is w-10 because the thumb is 10 px wide. The 5 px offset lines the
            // cursor up with the thumb's centre. Math.max(1, ...) guards a zero or negative width.
            final int trackW = this.w - 10;
            final double n = Mth.clamp((mx - this.x - 5) / Math.max(1, trackW), 0, 1);
            double value = this.min + n * (this.max - this.min);
            // Snaps relative to min, not to zero. For example, min 0.5, step 0.25 and a raw value
            // of 1.1 give (0.6/0.25)=2.4, which rounds to 2, so the value is 1.0. A step of 0 or
            // less turns snapping off.
            if (this.step > 0) value = this.min + Math.round((value - this.min) / this.step) * this.step;
            // The clamp is needed after snapping because rounding can overshoot. For example, min
            // 0, max 1 and step 0.4 at the far right give 1/0.4=2.5, which rounds to 3 and so to
            // 1.2, then clamps to 1.
            this.setter.accept(Mth.clamp(value, this.min, this.max));
        }

        @Override
        public void render(final GuiGraphics g, final Font font, final int mx, final int my, final float a) {
            // The fill follows the value read back from the getter, not the mouse, so if the
            // setter adjusts or refuses a value the slider shows the model's value.
            final float n = (float) norm(this.getter.getAsDouble());
            // Track the external value smoothly, but snap while the user is dragging for zero lag.
            if (this.dragging) this.fill.snap(n); else this.fill.target(n);

            // Emphasis stays at full for the whole drag, even when the cursor leaves the widget
            // and hover fades.
            final float emph = Math.max(this.hover.value(), this.dragging ? 1f : 0f);
            HoloUi.text(g, font, this.label, this.x, this.y,
                    HoloUi.fade(HoloUi.lerpColor(-6641230, -1642766, emph), a), true);
            HoloUi.textRight(g, font, this.readout.get(), this.x + this.w, this.y,
                    HoloUi.fade(-12003608, a), true);

            // The 4 px track sits 13 px below the top, under the label and readout line.
            final int trackY = this.y + 13;
            HoloUi.roundRect(g, this.x, trackY, this.w, 4, 2, HoloUi.fade(-14472141, a));
            // fillW runs from 0 to w-10, so the thumb's left edge runs from x to x+w-10 and it
            // never passes the right edge. The fill is drawn 5 px longer to reach the thumb's
            // centre. For example, w=110 at half gives fillW=50, a fill spanning x..x+55 and a
            // thumb at x+50..x+60.
            final int fillW = Math.round((this.w - 10) * this.fill.value());
            if (fillW > 0) HoloUi.roundRect(g, this.x, trackY, fillW + 5, 4, 2, HoloUi.fade(-12003608, a));
            // Thumb: a small bright puck riding the fill's right edge, brighter on hover/drag.
            final int thumbX = this.x + fillW;
            // A 10 px thumb starting 3 px above a 4 px track is centred on it vertically (3+4+3).
            HoloUi.roundRect(g, thumbX, trackY - 3, 10, 10, 5,
                    HoloUi.fade(HoloUi.lerpColor(-1642766, -1, emph), a));
        }

        @Override public boolean mouseClicked(final double mx, final double my, final int b) {
            if (b != 0 || !this.enabled || !isOver(mx, my)) return false;
            // Starting the drag and applying at once makes a plain click jump the value to the
            // cursor.
            this.dragging = true;
            applyFromMouse(mx);
            return true;
        }

        @Override public boolean mouseDragged(final double mx, final double my, final int b) {
            // Button and bounds are ignored here; only the drag flag set by a press on this slider
            // decides.
            if (!this.dragging) return false;
            applyFromMouse(mx);
            return true;
        }

        @Override public void mouseReleased(final double mx, final double my, final int b) {
            // Clears the flag for any button and anywhere on screen, so a release away from the
            // slider still ends the drag.
            this.dragging = false;
        }
    }

    // ------------------------------------------------------------------ stepper
    /** A {@code [ - ] value [ + ]} control for integer counts. */
    public static class Stepper extends HoloComponent {
        private final String label;
        private final IntSupplier getter;
        private final IntConsumer setter;
        private final int min;
        private final int max;
        private final HoloUi.Anim bump; // a brief pulse when the value changes

        public Stepper(final String label, final IntSupplier getter, final IntConsumer setter, final int min, final int max) {
            this.label = label;
            this.getter = getter;
            this.setter = setter;
            this.min = min;
            this.max = max;
            // Starts at 0 so no flash shows before the first change.
            this.bump = new HoloUi.Anim(0f, 180);
        }

        private boolean overMinus(final double mx, final double my) {
            // The hit zone is 22 px wide, a little wider than the 18 px cap drawn 2 px in.
            // overPlus mirrors it on the right edge.
            return isOver(mx, my) && mx < this.x + 22;
        }

        private boolean overPlus(final double mx, final double my) {
            return isOver(mx, my) && mx >= this.x + this.w - 22;
        }

        @Override
        public void render(final GuiGraphics g, final Font font, final int mx, final int my, final float a) {
            final int v = this.getter.getAsInt();
            final float hv = this.hover.value();
            HoloUi.roundFrame(g, this.x, this.y, this.w, this.h, 4, HoloUi.fade(-14472141, a),
                    HoloUi.fade(HoloUi.lerpColor(-15328223, -14801364, hv * 0.5f), a));

            // A value at or beyond a bound disables that side. The cap loses its hover highlight
            // and the glyph uses the dim colour.
            final boolean canDec = v > this.min;
            final boolean canInc = v < this.max;
            final boolean hMinus = overMinus(mx, my);
            final boolean hPlus = overPlus(mx, my);
            // End caps are highlighted on the hovered half when actionable.
            HoloUi.roundRect(g, this.x + 2, this.y + 2, 18, this.h - 4, 3,
                    HoloUi.fade(hMinus && canDec ? -14992574 : -14801364, a));
            HoloUi.roundRect(g, this.x + this.w - 20, this.y + 2, 18, this.h - 4, 3,
                    HoloUi.fade(hPlus && canInc ? -14992574 : -14801364, a));
            HoloUi.textCenter(g, font, "-", this.x + 11, this.y + 7, HoloUi.fade(canDec ? (hMinus ? -12003608 : -6641230) : -10589582, a), true);
            HoloUi.textCenter(g, font, "+", this.x + this.w - 11, this.y + 7, HoloUi.fade(canInc ? (hPlus ? -12003608 : -6641230) : -10589582, a), true);

            // The label starts just past the minus zone, and the value is right-aligned 26 px from
            // the right edge, just before the plus zone.
            HoloUi.text(g, font, this.label, this.x + 26, this.y + 7, HoloUi.fade(-6641230, a), true);
            final int bumpCol = HoloUi.lerpColor(-1642766, -12003608, this.bump.value() /* brief accent flash */);
            HoloUi.textRight(g, font, String.valueOf(v), this.x + this.w - 26, this.y + 7, HoloUi.fade(bumpCol, a), true);
            // When the pulse is heading above zero and has nearly arrived, it is sent back toward
            // 0, so a raised target ends in a fade out.
            if (this.bump.goal() > 0 && this.bump.value() > 0.85f) this.bump.target(0f); // fade the flash out
        }

        @Override public boolean mouseClicked(final double mx, final double my, final int b) {
            // No bounds check is needed here because overMinus and overPlus already include
            // isOver. A click between the caps returns false.
            if (b != 0 || !this.enabled) return false;
            final int v = this.getter.getAsInt();
            // The result is clamped into min..max. A click at a bound still calls the setter with
            // the same value and still plays the flash.
            if (overMinus(mx, my)) this.setter.accept(Math.max(this.min, v - 1));
            else if (overPlus(mx, my)) this.setter.accept(Math.min(this.max, v + 1));
            else return false;
            // Snapping to 1 and then targeting 0 makes the value text start at the flash colour
            // and ease back.
            this.bump.snap(1f); this.bump.target(0f); // trigger the flash
            return true;
        }
    }

    // ------------------------------------------------------------------ color swatches
    /**
     * A row of palette swatches, one cell per palette. Each cell is filled with its background
     * colour and carries a strip of its accent colour near the bottom; the selected cell gets an
     * accent frame. Colours are passed in as two parallel arrays so this widget stays agnostic of
     * the palette type.
     */
    public static class Swatches extends HoloComponent {
        /**
         * The two arrays are parallel: bgs sets the cell count, and faces is read with the same
         * index, so it needs at least as many entries.
         */
        private final int[] bgs;
        private final int[] faces;
        private final IntSupplier getter;
        private final IntConsumer setter;

        public Swatches(final int[] bgs, final int[] faces, final IntSupplier getter, final IntConsumer setter) {
            this.bgs = bgs;
            this.faces = faces;
            this.getter = getter;
            this.setter = setter;
        }

        private int cellW() {
            final int n = this.bgs.length;
            // The width left after the 4 px gaps between n cells is split evenly, and any integer
            // remainder stays unused on the right. For example, w=100 and n=4 give (100-12)/4=22,
            // with cells at x, x+26, x+52 and x+78.
            return n == 0 ? 0 : (this.w - 4 * (n - 1)) / n;
        }

        @Override
        public void render(final GuiGraphics g, final Font font, final int mx, final int my, final float a) {
            final int n = this.bgs.length;
            final int cw = cellW();
            // Math.max keeps the clamp range valid for an empty palette; the loop then draws
            // nothing.
            final int sel = Mth.clamp(this.getter.getAsInt(), 0, Math.max(0, n - 1));
            for (int i = 0; i < n; i++) {
                final int cx = this.x + i * (cw + 4);
                final boolean on = i == sel;
                // Hover is tested per cell from the raw mouse position, so only the cell under the
                // cursor tints. The 4 px gaps tint nothing.
                final boolean hot = mx >= cx && mx < cx + cw && my >= this.y && my < this.y + this.h;
                // Selected: accent frame. Hover (not selected): faint accent tint. Idle: plain border.
                if (on) HoloUi.roundRect(g, cx - 1, this.y - 1, cw + 2, this.h + 2, 5, HoloUi.fade(-12003608, a));
                final int frame = on ? -12003608
                        : (hot ? HoloUi.lerpColor(-14472141, -12003608, 0.6f) : -14472141);
                // Cell filled with the palette's background colour.
                HoloUi.roundFrame(g, cx, this.y, cw, this.h, 4, HoloUi.fade(frame, a), HoloUi.fade(0xFF000000 | this.bgs[i], a));
                // Accent strip near the bottom of the cell.
                g.fill(cx + 3, this.y + this.h - 7, cx + cw - 3, this.y + this.h - 4, HoloUi.fade(0xFF000000 | this.faces[i], a));
            }
        }

        @Override public boolean mouseClicked(final double mx, final double my, final int b) {
            if (b != 0 || !this.enabled || !isOver(mx, my)) return false;
            final int cw = cellW();
            // Guards empty or too-narrow rows. Without it an empty palette would clamp to index
            // -1.
            if (cw <= 0) return false;
            // Divides the offset by the cell pitch. A click in a gap counts as the cell to its
            // left, and the unused remainder at the right clamps to the last cell.
            final int idx = Mth.clamp((int) ((mx - this.x) / (cw + 4)), 0, this.bgs.length - 1);
            this.setter.accept(idx);
            return true;
        }
    }

    // ------------------------------------------------------------------ chip
    /**
     * A compact rounded pill, drawn in accent colours when {@code active} supplies true and in
     * muted colours that brighten on hover otherwise. Text is centred in the pill; the label is a
     * Supplier so it can change between frames.
     */
    public static class Chip extends HoloComponent {
        private final Supplier<String> label;
        private final BooleanSupplier active;
        private final Runnable onPress;

        public Chip(final Supplier<String> label, final BooleanSupplier active, final Runnable onPress) {
            this.label = label;
            this.active = active;
            this.onPress = onPress;
        }

        @Override
        public void render(final GuiGraphics g, final Font font, final int mx, final int my, final float a) {
            final boolean on = this.active.getAsBoolean();
            final float hv = this.hover.value();
            final int fill = on ? -12003608 : HoloUi.lerpColor(-14472141, -12003608, hv * 0.5f);
            final int edge = on ? -14992574 : HoloUi.lerpColor(-15328223, -14801364, hv);
            // A radius of h/2 gives fully round ends.
            HoloUi.roundFrame(g, this.x, this.y, this.w, this.h, this.h / 2, HoloUi.fade(fill, a), HoloUi.fade(edge, a));
            final int textCol = on ? -12003608 : -6641230;
            // Centres text that is about 8 px tall. For example, h=16 places it at y+5.
            HoloUi.textCenter(g, font, this.label.get(), this.x + this.w / 2, this.y + (this.h - 8) / 2 + 1, HoloUi.fade(textCol, a), false);
        }

        @Override public boolean mouseClicked(final double mx, final double my, final int b) {
            if (b != 0 || !this.enabled || !isOver(mx, my)) return false;
            this.onPress.run();
            return true;
        }
    }

    // ------------------------------------------------------------------ number field
    /**
     * A click-to-focus numeric text box, styled like the rest of the panel. Click it to focus, type
     * digits / a leading '-' / one '.', and the parsed value streams out via {@code commit} on each
     * change; blurring (clicking away, Enter or Escape) commits the buffer. While focused the
     * displayed text is the local buffer, otherwise it is re-read from {@code initial} each frame.
     */
    public static class NumberField extends HoloComponent {
        private final String label;
        private final Supplier<String> initial;
        private final Consumer<Float> commit;
        /**
         * The text being edited. While the field is not focused, it is overwritten from initial
         * every frame.
         */
        private String buffer;
        private boolean focused;

        public NumberField(final String label, final Supplier<String> initial, final Consumer<Float> commit) {
            this.label = label;
            this.initial = initial;
            this.commit = commit;
            this.buffer = initial.get();
        }

        /** Push the current buffer through as a float (empty / '-' count as 0). */
        private void commitBuffer() {
            try {
                // An empty buffer, a lone minus sign or a lone point (optionally after a minus)
                // commits 0, so partial input still streams a value. Text that Float.parseFloat
                // rejects leaves the bound value alone and reloads the buffer.
                final float v = (this.buffer.isEmpty() || this.buffer.equals("-") || this.buffer.equals(".")
                        || this.buffer.equals("-.")) ? 0f : Float.parseFloat(this.buffer);
                this.commit.accept(v);
            } catch (final NumberFormatException e) {
                this.buffer = this.initial.get(); // can't parse -> revert to the live value
            }
        }

        @Override
        public void loseFocus() {
            // The focus check makes a second call a no-op, so a blur commits only once.
            if (this.focused) {
                this.focused = false;
                commitBuffer();
            }
        }

        @Override
        public void render(final GuiGraphics g, final Font font, final int mx, final int my, final float a) {
            if (!this.focused) this.buffer = this.initial.get(); // live-track while blurred
            final float hv = this.hover.value();
            final int fill = this.focused ? -12003608 : HoloUi.lerpColor(-14472141, -12003608, hv * 0.5f);
            HoloUi.roundFrame(g, this.x, this.y, this.w, this.h, 4, HoloUi.fade(fill, a), HoloUi.fade(-15328223, a));
            HoloUi.text(g, font, this.label, this.x + 10, this.y + 7, HoloUi.fade(-10589582, a), true);
            // The text is right-aligned to tx, so the caret drawn just past tx follows the end of
            // the text. Each blink phase lasts 500 ms of Util.getMillis.
            final int tx = this.x + this.w - 10;
            HoloUi.textRight(g, font, this.buffer, tx, this.y + 7, HoloUi.fade(-1642766, a), true);
            // Blinking caret while focused (cheap time-based blink, no per-frame state).
            if (this.focused && (Util.getMillis() / 500) % 2 == 0)
                g.fill(tx + 1, this.y + 6, tx + 2, this.y + 16, HoloUi.fade(-12003608, a));
        }

        @Override public boolean mouseClicked(final double mx, final double my, final int b) {
            final boolean over = isOver(mx, my);
            // Any button pressed outside blurs and commits, but returns false so the same click
            // can still reach the widget under it.
            if (this.focused && !over) { loseFocus(); return false; } // click away: blur, don't swallow
            if (b == 0 && this.enabled && over) {
                this.focused = true;
                // Focusing reloads the live value, discarding whatever the buffer held before.
                this.buffer = this.initial.get(); // edit from the live value
                return true;
            }
            return false;
        }

        @Override public boolean charTyped(final char chr, final int modifiers) {
            if (!this.focused) return false;
            // Digits are allowed anywhere, a point only once, and a minus only as the first
            // character. Every accepted character commits immediately.
            if ((chr >= '0' && chr <= '9') || (chr == '.' && !this.buffer.contains(".")) || (chr == '-' && this.buffer.isEmpty())) {
                // Past 12 characters, valid characters are still consumed but dropped.
                if (this.buffer.length() < 12) { this.buffer += chr; commitBuffer(); }
                return true;
            }
            return true; // swallow other chars so they don't leak to hotkeys while focused
        }

        @Override public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
            if (!this.focused) return false;
            // Backspace on an empty buffer falls through to the final swallow without committing.
            if (keyCode == 259 /* BACKSPACE */ && !this.buffer.isEmpty()) {
                this.buffer = this.buffer.substring(0, this.buffer.length() - 1);
                commitBuffer();
                return true;
            }
            // Escape commits just like Enter; neither restores the earlier value.
            if (keyCode == 257 /* ENTER */ || keyCode == 335 /* KP_ENTER */ || keyCode == 256 /* ESCAPE */) {
                loseFocus();
                return true;
            }
            return true; // swallow while focused
        }

        /**
         * Lets the owner know when keys should go to this field first.
         */
        public boolean isFocused() { return this.focused; }
    }

    // ------------------------------------------------------------------ labelled picker
    /**
     * A full-width selector: label on the left, current value on the right. Left-clicking cycles
     * the value forward (+1), right-clicking cycles it backward (-1). The value text is a
     * {@link Supplier} read each frame so it tracks live state.
     */
    public static class Picker extends HoloComponent {
        private final String label;
        private final Supplier<String> value;
        private final IntConsumer cycle;

        public Picker(final String label, final Supplier<String> value, final IntConsumer cycle) {
            this.label = label;
            this.value = value;
            this.cycle = cycle;
        }

        @Override
        public void render(final GuiGraphics g, final Font font, final int mx, final int my, final float a) {
            final float hv = this.hover.value();
            // Uses the same hover border blend as Toggle: at full hover it reaches only 45% of the
            // way toward the second colour.
            final int line = HoloUi.lerpColor(-14472141, HoloUi.lerpColor(-14472141, -12003608, 0.45f), hv);
            HoloUi.roundFrame(g, this.x, this.y, this.w, this.h, 4, HoloUi.fade(line, a),
                    HoloUi.fade(HoloUi.lerpColor(-15328223, -14801364, hv), a));
            HoloUi.text(g, font, this.label, this.x + 10, this.y + 7, HoloUi.fade(-6641230, a), true);
            // Value text is clipped to the space left after the label and the chevron.
            final int valMax = this.w - 24 - font.width(this.label) - 14;
            HoloUi.textRight(g, font, HoloUi.clip(font, this.value.get(), Math.max(20, valMax)), this.x + this.w - 20, this.y + 7,
                    HoloUi.fade(this.enabled ? -1642766 : -10589582, a), true);
            // Down-chevron made from three stepped fills.
            final int cx = this.x + this.w - 13, cy = this.y + 10;
            // The three rows are 5, 3 and 1 px wide, each shifted 1 px inward and 1 px down, which
            // forms a small downward triangle centred on cx.
            for (int i = 0; i < 3; i++) g.fill(cx - 2 + i, cy + i, cx + 3 - i, cy + i + 1, HoloUi.fade(-10589582, a));
        }

        @Override public boolean mouseClicked(final double mx, final double my, final int b) {
            if (!this.enabled || !isOver(mx, my)) return false;
            // The picker keeps no index of its own. It only sends +1 for button 0 or -1 for button
            // 1, and the owner updates whatever value returns. Other buttons are not consumed.
            if (b == 0 || b == 1) { this.cycle.accept(b == 0 ? 1 : -1); return true; }
            return false;
        }
    }

    // ------------------------------------------------------------------ channel row
    /**
     * A read-out stat line: name left, value right, and a toggle pill showing whether the channel
     * is visible. The whole row is the toggle hit-area; clicking it toggles visibility.
     */
    public static class ChannelRow extends HoloComponent {
        private final String name;
        private final Supplier<String> value;
        private final BooleanSupplier visible;
        private final Runnable toggle;
        private final HoloUi.Anim knob;

        /** @param visible true when the channel is shown. */
        public ChannelRow(final String name, final Supplier<String> value, final BooleanSupplier visible,
                final Runnable toggle) {
            this.name = name;
            this.value = value;
            this.visible = visible;
            this.toggle = toggle;
            // Seeded from current visibility so the pill opens in place.
            this.knob = new HoloUi.Anim(visible.getAsBoolean() ? 1f : 0f, 160);
        }

        @Override
        public void render(final GuiGraphics g, final Font font, final int mx, final int my, final float a) {
            final boolean on = this.visible.getAsBoolean();
            this.knob.target(on ? 1f : 0f);
            final float hv = this.hover.value();
            // The hover band reaches 4 px past each side and is faded by the hover amount itself.
            // Drawing is skipped below 0.01, where it would be invisible.
            if (hv > 0.01f) HoloUi.roundRect(g, this.x - 4, this.y, this.w + 8, this.h - 1, 3, HoloUi.fade(-15328223, a * hv));
            final String val = this.value.get();
            final int valW = font.width(val);
            // The name gets what remains after the value width and 44 px for the pill and margins.
            // For example, w=180 with a 30 px value leaves 106 px.
            HoloUi.text(g, font, HoloUi.clip(font, this.name, this.w - valW - 44), this.x + 2, this.y + 6,
                    HoloUi.fade(on ? -1642766 : -10589582, a), true);
            // The name and value dim together when the channel is hidden.
            HoloUi.textRight(g, font, val, this.x + this.w - 34, this.y + 6, HoloUi.fade(on ? -12003608 : -10589582, a), true);
            // The pill's right edge lands exactly on the row's right edge (w-26+26).
            HoloWidgets.pill(g, this.x + this.w - 26, this.y + 3, this.knob.value(), a);
            // Hairline rule under each stat line.
            HoloUi.hLine(g, this.x, this.y + this.h - 1, this.w, HoloUi.fade(-15130586, a));
        }

        @Override public boolean mouseClicked(final double mx, final double my, final int b) {
            if (b != 0 || !this.enabled || !isOver(mx, my)) return false;
            // Only the callback runs. The row reads the new visibility through its supplier, and
            // the knob slides on the next render.
            this.toggle.run();
            return true;
        }
    }
}
