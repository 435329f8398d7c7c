/*
 * Shows a seismic survey's veins in a ponder scene over one instruction's span. Each scene tick
 * the instruction asks the eye for its position and steps a shared Light, which eases every vein's
 * visibility and records its distance. place then picks the veins that get a label, and the labels
 * ease toward that choice. Lines and Labels read the same Light every frame and interpolate
 * between its last two ticks by partial tick.
 */
package com.alsator.client.ponder.seismic;

import com.alsator.client.ThroughWalls;
import com.alsator.client.ponder.KitInstruction;
import com.alsator.seismic.VeinVisibility;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntPredicate;

import net.createmod.catnip.outliner.Outline;
import net.createmod.catnip.render.SuperRenderTypeBuffer;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * A ponder view of a seismic survey: each vein's runs drawn through walls, lit as its echo arrives
 * and faded by distance from the eye, with labels placed for the veins that are shown.
 */
public final class VeinView {

  /** Line width of a vein's runs. */
  static final float WIDTH = 1 / 14f;

  /** Alpha of a fully shown vein. */
  static final float LINE_ALPHA = 0.8f;

  /** How far toward white a vein flashes as its echo arrives. */
  static final float FLASH_WHITE = 0.6f;

  /** How many labels may show at once, nearest first. */
  static final int MAX_LABELS = 24;

  private VeinView() {}

  /** Where the eye is, by scene tick. */
  @FunctionalInterface
  public interface Eye {
    Vec3 at(int tick);
  }

  /** A screen rectangle {x0, y0, x1, y1} labels must keep out of at a tick, or null for none. */
  @FunctionalInterface
  public interface Clear {
    int[] at(int tick, Font font, int screenW, int screenH);
  }

  /** How far each vein and its label are shown, stepped once per scene tick. */
  public static final class Light {
    public final SeismicPonderSurvey.Survey survey;
    /** The tick the survey struck; each vein reveals its echo's ticks after it. */
    public final int impact;
    /**
     * Visibility now and at the tick before, kept in pairs so renderers can interpolate between
     * ticks.
     */
    public final float[] shown;
    public final float[] shownOld;
    public final float[] label;
    public final float[] labelOld;
    /**
     * Distance from the eye to each vein, rewritten on every step and used to rank labels.
     */
    public final double[] distance;
    /**
     * The tick the overview runs until; it starts 100 ticks past the latest reveal and only ever
     * moves later.
     */
    public double overviewUntil;
    /** When {@link #step} last ran, for a renderer drawing between two ticks. */
    public int tick = Integer.MIN_VALUE;

    public Light(SeismicPonderSurvey.Survey survey, int impact) {
      this.survey = survey;
      this.impact = impact;
      int n = survey.veins().size();
      shown = new float[n];
      shownOld = new float[n];
      label = new float[n];
      labelOld = new float[n];
      distance = new double[n];
      overviewUntil = impact;
      for (SeismicPonderSurvey.Vein v : survey.veins()) {
        // Impact 40 with echoes 5 and 30 gives 40 + 30 + 100 = 170.
        overviewUntil = Math.max(overviewUntil, impact + v.echo() + 100);
      }
    }

    /** When vein {@code i} reveals: the impact plus its echo. */
    public int revealAt(int i) {
      return impact + survey.veins().get(i).echo();
    }

    /** Keeps the overview going until at least 100 ticks past {@code tick}. */
    public void look(int tick) {
      overviewUntil = Math.max(overviewUntil, tick + 100);
    }

    /** Eases each vein toward its visibility for an eye at {@code (ex, ey, ez)}. */
    public void step(int t, double ex, double ey, double ez) {
      tick = t;
      // Negative while the overview still runs and counting up once it is past, for example −20 at
      // tick 150 with overviewUntil 170.
      double eyesUntil = t - overviewUntil;
      for (int i = 0; i < shown.length; i++) {
        SeismicPonderSurvey.Vein v = survey.veins().get(i);
        distance[i] = SeismicPonderSurvey.distance(v, ex, ey, ez);
        double target = VeinVisibility.target(t - revealAt(i), eyesUntil, distance[i], Double.NaN);
        shownOld[i] = shown[i];
        shown[i] = (float) VeinVisibility.ease(shown[i], target);
        // Snap to zero once it has faded out and is not wanted.
        if (shown[i] <= 0.01 && shownOld[i] <= 0.01 && target <= 0) shown[i] = 0;
      }
    }

    /**
     * Either of the last two values counts, so a vein fading out stays lit for the tick renderers
     * still interpolate it down to zero.
     */
    public boolean lit(int i) {
      return shown[i] > 0.01 || shownOld[i] > 0.01;
    }

    /**
     * Eases every label toward its vein's visibility, or out.
     *
     * @param marked which labels may show this tick; the rest fade out
     */
    public void labels(boolean[] marked) {
      for (int i = 0; i < label.length; i++) {
        labelOld[i] = label[i];
        // marked must be at least as long as label; an unlit vein drops its label to zero at once
        // instead of easing.
        label[i] = lit(i) ? (float) VeinVisibility.ease(label[i], marked[i] ? shown[i] : 0) : 0;
      }
    }
  }

  /** Draws each shown vein's runs through walls, flashing white as its echo arrives. */
  static final class Lines extends Outline {
    /**
     * Set by show before the outline is added; while null nothing is drawn.
     */
    Light light;
    private final Vector3f origin = new Vector3f();
    private final Vector4f colour = new Vector4f();

    @Override
    public void render(PoseStack ms, SuperRenderTypeBuffer buffer, Vec3 cam, float pt) {
      Light l = light;
      if (l == null || l.tick == Integer.MIN_VALUE) return; // not stepped yet
      // The outline's line width is read as a brightness, full at the width the view is shown with.
      float gain = params.getLineWidth() <= 0 ? 0 : Math.min(1, params.getLineWidth() / 0.03125f);
      // A width of zero or less draws nothing; half the full width, 0.015625, gives gain 0.5.
      if (gain <= 0) return;
      VertexConsumer buf = buffer.getBuffer(ThroughWalls.type());
      PoseStack.Pose pose = ms.last();
      // Scene time in fractional ticks, so the flash moves smoothly between steps.
      double at = l.tick + pt;
      for (int i = 0; i < l.shown.length; i++) {
        float alpha = Mth.lerp(pt, l.shownOld[i], l.shown[i]);
        if (alpha * gain <= 0.01) continue;
        SeismicPonderSurvey.Vein v = l.survey.veins().get(i);
        float flash = FLASH_WHITE * (float) VeinVisibility.flash(at - l.revealAt(i));
        int c = v.colour();
        // Each packed channel is scaled to 0–1 and moved toward white by flash; red 0x80 with
        // flash 0.5 gives about 0.75.
        colour.set(
            Mth.lerp(flash, ((c >> 16) & 0xFF) / 255f, 1),
            Mth.lerp(flash, ((c >> 8) & 0xFF) / 255f, 1),
            Mth.lerp(flash, (c & 0xFF) / 255f, 1),
            alpha * gain * LINE_ALPHA);
        // Runs come in groups of five ints: x, y and z of the start, an axis code (0 east, 1 up,
        // anything else south) and a length; a trailing group shorter than five is never read.
        int[] runs = v.runs();
        for (int r = 0; r + 4 < runs.length; r += 5) {
          origin.set(runs[r], runs[r + 1], runs[r + 2]);
          Direction axis =
              runs[r + 3] == 0
                  ? Direction.EAST
                  : runs[r + 3] == 1 ? Direction.UP : Direction.SOUTH;
          bufferCuboidLine(
              pose, buf, origin, axis, runs[r + 4], WIDTH, colour, 0x00F000F0, false);
        }
      }
    }
  }

  /** Each labelled vein's label and depth, drawn on screen at the vein's centre. */
  static final class Labels extends SeismicOverlay {
    Light light;

    @Override
    protected void draw(
        PonderScene scene, PonderUI ui, GuiGraphics g, float pt, float visibility) {
      Light l = light;
      if (l == null) return;
      Font font = ui.getFontRenderer();
      PoseStack ms = g.pose();
      for (int i = 0; i < l.label.length; i++) {
        // Interpolated between ticks, and skipped once it falls to 5% after the overlay's own
        // visibility is applied.
        float k = Mth.lerp(pt, l.labelOld[i], l.label[i]);
        if (k * visibility <= 0.05f) continue;
        SeismicPonderSurvey.Vein v = l.survey.veins().get(i);
        Vec2 screen =
            scene.getTransform()
                .sceneToScreen(new Vec3(v.centre()[0], v.centre()[1], v.centre()[2]), pt);
        ms.pushPose();
        ms.translate(Math.round(screen.x), Math.round(screen.y), 290);
        plate(g, font, v.label(), v.depth(), v.colour(), k * visibility);
        ms.popPose();
      }
    }

    /** A vein's label with its depth small below it, on a dark plate. */
    static void plate(GuiGraphics g, Font font, String label, String depth, int colour, float k) {
      int w = font.width(label), pad = 2;
      // The depth is drawn at three-quarter size, so the plate is as wide as the wider of the two.
      int plate = Math.max(w, Math.round(font.width(depth) * 0.75f)) + pad * 2;
      // plate − plate/2 puts the odd pixel on the right; a 40-pixel label with a 60-pixel depth
      // gives plate max(40, 45) + 4 = 49 and a fill from −24 to 25.
      g.fill(-plate / 2, -10, plate - plate / 2, 7, fill(0xFF000000, 0.45f * k));
      g.drawString(font, label, -w / 2, -9, argb(colour, k), false);
      PoseStack ms = g.pose();
      ms.pushPose();
      // The depth is drawn under three-quarter scale, so its x of −width/2 is in scaled units and
      // still centres it.
      ms.translate(0, 0.5f, 0);
      ms.scale(0.75f, 0.75f, 1);
      g.drawString(font, depth, -font.width(depth) / 2, 1, argb(mix(colour, 0xB8B8B8, 0.55f), k * 0.9f), false);
      ms.popPose();
    }

    /** Blends a packed RGB colour toward another by {@code amount}. */
    static int mix(int colour, int toward, float amount) {
      // Only the low three bytes are blended, so the result carries no alpha; a channel 0x00
      // toward 0xFF at 0.5 rounds to 128.
      int out = 0;
      for (int shift = 0; shift <= 16; shift += 8) {
        int from = (colour >> shift) & 0xFF;
        out |= Math.round(from + (((toward >> shift) & 0xFF) - from) * amount) << shift;
      }
      return out;
    }
  }

  /**
   * Shows the survey's veins as seen from {@code eye} over the instruction's span, with labels
   * kept clear of each other and of the rectangle {@code clear} gives.
   */
  public static KitInstruction show(
      Object slot,
      SeismicPonderSurvey.Survey survey,
      int impact,
      Eye eye,
      IntPredicate watches,
      Clear clear,
      int from,
      int ticks) {
    return new KitInstruction(from, ticks) {
      private Light light;
      private Lines lines;
      private Labels labels;
      // Consecutive ticks the watches predicate has held, reset to 0 on the first tick it fails.
      private int thinking;

      @Override
      protected void begin(PonderScene scene) {
        // A new Light on every begin, handed to both lines and labels, so both draw exactly the
        // state this instruction steps.
        light = new Light(survey, impact);
        thinking = 0;
        lines = new Lines();
        lines.light = light;
        // Shown at the width Lines reads as full brightness, and kept on every step until the last.
        scene.getOutliner().showOutline(slot, lines).lineWidth(0.03125f);
        labels = new Labels();
        labels.light = light;
        labels.setVisible(true);
        scene.addElement(labels);
      }

      @Override
      protected void step(PonderScene scene, int clock, boolean settled) {
        if (light == null) return; // not begun yet
        // Only after the gaze has lingered some ticks is the overview kept going.
        thinking = watches.test(clock) ? thinking + 1 : 0;
        // Needs ten watched ticks in a row; from then on each further watched tick pushes the
        // overview to 100 ticks past it.
        if (thinking >= 10) light.look(clock);
        Vec3 at = eye.at(clock);
        // Stepping comes first because place ranks by the distances and lit flags this step
        // writes.
        light.step(clock, at.x, at.y, at.z);
        light.labels(place(scene, light, at, clear, clock));
        // Labels fade out over the last ticks of the instruction.
        int remaining = start + totalTicks - clock - 1;
        labels.fadeToward(remaining < 9 ? 0 : 1);
        // On the settled step the outline is no longer kept and the label overlay is hidden.
        if (!settled) scene.getOutliner().keep(slot);
        else labels.setVisible(false);
      }
    };
  }

  /**
   * Which veins get a label this tick: the nearest shown vein of each kind first, then the rest by
   * distance, each only where its plate keeps clear of the others and of {@code clear}'s rectangle.
   */
  static boolean[] place(PonderScene scene, Light light, Vec3 eye, Clear clear, int tick) {
    int n = light.shown.length;
    boolean[] out = new boolean[n];
    List<Integer> ranked = new ArrayList<>();
    for (int i = 0; i < n; i++) if (light.lit(i)) ranked.add(i);
    ranked.sort((a, b) -> Double.compare(light.distance[a], light.distance[b]));
    // The nearest vein of each kind goes ahead of the rest; distance order holds within each group.
    Set<Object> kinds = new HashSet<>();
    List<Integer> lead = new ArrayList<>();
    for (int i : ranked) {
      // A kind leads only through a vein above 5%; each kind's first such vein in distance order
      // is moved ahead.
      if (light.shown[i] > 0.05f && kinds.add(light.survey.veins().get(i).kind())) lead.add(i);
    }
    ranked.removeAll(lead);
    ranked.addAll(0, lead);
    List<float[]> placed = new ArrayList<>(); // x, halfWidth, top, bottom
    Minecraft mc = Minecraft.getInstance();
    Font font = mc.font;
    // The clear rectangle is asked for once per call, given the GUI-scaled screen size.
    int[] guard =
        clear == null
            ? null
            : clear.at(tick, font, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
    for (int i : ranked) {
      if (placed.size() >= MAX_LABELS) break;
      if (light.shown[i] <= 0.05f) continue;
      SeismicPonderSurvey.Vein v = light.survey.veins().get(i);
      Vec2 screen =
          scene.getTransform().sceneToScreen(new Vec3(v.centre()[0], v.centre()[1], v.centre()[2]), 1);
      // Matches plate: the wider of the label and the three-quarter depth plus 4 pixels of
      // padding, and the plate's −10 to 7 height, each widened by a 1-pixel margin; a 40-wide
      // label with a 60-wide depth gives half 25.5.
      float half = (Math.max(font.width(v.label()), font.width(v.depth()) * 0.75f) + 4) / 2f + 1;
      float top = screen.y - 10 - 1;
      float bottom = screen.y + 7 + 1;
      boolean fits = clearOf(guard, screen.x, half, top, bottom);
      for (float[] p : placed) {
        // Boxes overlap when their centres are closer than their summed half widths and their
        // vertical ranges intersect; higher-ranked labels keep their place and later ones give
        // way.
        if (Math.abs(screen.x - p[0]) < half + p[1] && top < p[3] && bottom > p[2]) {
          fits = false;
          break;
        }
      }
      if (fits) {
        placed.add(new float[] {screen.x, half, top, bottom});
        out[i] = true;
      }
    }
    return out;
  }

  /** Whether a label's rectangle keeps out of {@code keep}, or {@code keep} is null. */
  static boolean clearOf(int[] keep, float x, float half, float top, float bottom) {
    // Clear when the box lies wholly to one side of the rectangle; edges that only touch count as
    // clear.
    return keep == null
        || x + half <= keep[0]
        || x - half >= keep[2]
        || bottom <= keep[1]
        || top >= keep[3];
  }

  static int argb(int colour, float opacity) {
    return SeismicOverlay.argb(colour, opacity);
  }

  static int fill(int colour, float opacity) {
    return SeismicOverlay.fill(colour, opacity);
  }

  public static Eye fixed(Vec3 at) {
    return (clock) -> at;
  }

  /**
   * A gaze that never lingers, so the overview ends when the constructor set it.
   */
  public static IntPredicate never() {
    return (clock) -> false;
  }

  /**
   * No rectangle to avoid, so labels are limited only by each other and MAX_LABELS.
   */
  public static Clear nothingKept() {
    return (tick, font, screenW, screenH) -> null;
  }
}
