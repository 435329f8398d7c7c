/*
 * Horizontal slider widget that maps the pointer's x within bounds to a 0..1 fraction and hands it
 * to onChange, while drawing the knob from a spring that chases value.get() on every update. A
 * drag writes the fraction at once, and the knob catches up over the following onUpdate calls, so
 * the drawn position can trail the stored one. A press of button 0 starts the drag, mouseDragged
 * keeps applying it, and mouseUp ends it.
 */
package com.alsator.statsmk3.ui;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Slider: a 3px track with an accent fill to the knob — knob = circle {@code r = 6.5}. Drag to
 * set; value stored as a normalized 0..1 fraction via the caller's supplier/consumer (range
 * mapping is the caller's).
 */
@OnlyIn(Dist.CLIENT)
public final class Slider extends Widget {
   public static final float HEIGHT = 14f;

   private final Supplier<Float> value;
   private final Consumer<Float> onChange;
   /**
    * Holds the drawn knob fraction; it follows only the supplier, never the pointer directly.
    */
   private final Spring knob = Spring.ui(0f);
   private boolean dragging;

   public Slider(Supplier<Float> value, Consumer<Float> onChange) {
      this.value = value;
      this.onChange = onChange;
      // Jumping at construction makes the first frame show the current value instead of sliding in
      // from 0.
      knob.jump(Easing.clamp01(value.get()));
   }

   @Override
   protected void onUpdate(float dt) {
      knob.set(Easing.clamp01(value.get())).step(dt);
   }

   @Override
   protected boolean onMouseDown(double mx, double my, int button) {
      if (button != 0) {
         return false;
      }
      dragging = true;
      applyAt(mx);
      return true;
   }

   @Override
   public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
      if (!dragging) {
         return false;
      }
      applyAt(mx);
      return true;
   }

   @Override
   public boolean mouseUp(double mx, double my, int button) {
      // The drag ends on release of any button.
      dragging = false;
      return super.mouseUp(mx, my, button);
   }

   private void applyAt(double mx) {
      // A zero width would divide by zero, and a null onChange makes the slider display-only.
      if (bounds.w <= 0f || onChange == null) {
         return;
      }
      // With bounds x 100 and w 200, mx 150 gives 0.25, and mx 350 gives 1.25, clamped to 1.
      onChange.accept(Easing.clamp01((float) ((mx - bounds.x) / bounds.w)));
   }

   @Override
   public void draw(PanelSurface surface) {
      if (!visible || bounds.isEmpty()) {
         return;
      }
      float pos = knob.value();
      float mid = bounds.centerY();
      int accentColor = enabled ? -41840 : -13486012;
      int knobColor = enabled ? -41840 : -13486012;

      // track
      surface.roundedRect(new Rect(bounds.x, mid - 1.5f, bounds.w, 3f), 1.5f, -14407374);
      // fill to knob
      surface.roundedRect(new Rect(bounds.x, mid - 1.5f, bounds.w * pos, 3f), 1.5f, accentColor);
      // knob r=6.5, with ring-gap halo + hover scale
      float k = 6.5f + (enabled ? hoverAmount() * 1f : 0f);
      float kx = bounds.x + bounds.w * pos;
      // Emitted back to front, halo then knob: with no hover, k 6.5 gives a halo of 8.5, and a
      // disabled center of 4.5 leaves a 2px ring. Hover adds hoverAmount() to k only when enabled.
      surface.circle(kx, mid, k + 2f, -16119026); // halo ring
      surface.circle(kx, mid, k, knobColor);
      if (!enabled) {
         // disabled knob: cut out the center with the halo color
         surface.circle(kx, mid, k - 2f, -16119026);
      }
   }
}
