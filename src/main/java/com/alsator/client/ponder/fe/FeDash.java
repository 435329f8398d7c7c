/*
 * Draws two corner panels for Ponder chapters: a buffer bar with a per-machine draw strip, and a
 * stack of bank charge bars, each with a clock card. Model and Banks are stepped once per scene
 * tick, keeping the previous value of every animated quantity next to the current one. Board and
 * BankBoard only read them, blending previous and current by the partial tick, so the drawing
 * stays smooth between ticks. The show and banks instructions create the overlay in begin and step
 * the model on each later tick. They hide the overlay once the step is flagged as settled.
 */
package com.alsator.client.ponder.fe;

import com.alsator.client.ponder.Ease;
import com.alsator.client.ponder.KitInstruction;
import com.alsator.gui.pdu.PduGlyphs;
import com.alsator.power.FePriority;
import com.alsator.power.ponder.FePonderChapters;
import com.alsator.power.ponder.FePonderPlant;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.IntToDoubleFunction;

import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * The chapters' corner panel: a "buffer <n>%" bar with optional floor and
 * restore marks, and beneath it a draw strip where every machine's share of
 * the total flies in from its place in the scene. The model reads the
 * recording at the warped tick.
 */
public final class FeDash {

  // Board geometry.
  static final int WORDS_Y = 5, BAR_Y = 16, BAR_H = 5, FIGURE_Y = 27;
  static final int STRIP_Y = 38, STRIP_H = 10;
  /** The clock card's position. */
  static final int CLOCK_X = 21, CLOCK_Y = 60;
  /**
   * Vertical pitch between bank rows: row i is drawn i*ROW pixels lower, and bottom() uses the
   * same spacing.
   */
  static final int ROW = 22;
  static final int GAP = 14;     // title end → buffer bar
  static final int MARGIN = 12;
  // Colour ramp: steel → amber → red as the buffer empties.
  static final int STEEL = 0x7C8C9C, AMBER = 0xFFBA3C, RED = 0xFF4A4A;
  static final int TRACK = 0x3A4550;
  static final int FLOOR = 0xFF6A3C, MARK = 0xE4E9EF;
  private static final float DEPTH = 300f;

  private FeDash() {}

  /** Left edge of the panel, just past the title (its width capped at 180). */
  static int left(Font f, String title) {
    // The panel starts at x 125 plus the capped title width plus GAP, so a 100 px title gives 239,
    // and any title wider than 180 gives 319.
    return 125 + Math.min(180, f.width(title)) + GAP;
  }

  /** Red below 15%, amber below 30%, steel otherwise. */
  static int fillColour(double fill) {
    // The thresholds are strict, so a fill of exactly 0.30 is steel and 0.20 is amber.
    return fill < 0.15 ? RED : fill < 0.30 ? AMBER : STEEL;
  }

  /** Buffer fill and per-machine draw strip, read from a recording. */
  public static final class Model {
    final FePonderPlant.Recording rec;
    final FePonderChapters.Warp warp;
    /**
     * Gates whether the floor and restore marks are drawn over the buffer bar.
     */
    final boolean marks;

    /** Where each machine's block is built, in scene space. */
    final Vec3[] from;
    /** Machine ids in strip order: tier first, then draw, then id. */
    final int[] order;
    /**
     * Sum of every machine's draw, the strip's full width in FE/t; with no machines it is 0, and
     * the strip divides by at least 1.
     */
    final int total;
    double fill, prevFill;
    float grow, prevGrow;
    /** When the numbers started growing out of the rule. */
    int appear;
    /**
     * When the blocks start moving — or {@code MAX_VALUE} when the strip
     * does not draw at all.
     */
    int flyStart = Integer.MAX_VALUE;
    /** Per machine: travel progress 0..1 from the blocks to its place. */
    final double[] fly, prevFly;
    /** Per machine: how much of the block is hatched out, 0..1. */
    final double[] dim, prevDim;
    /** Eased FE/t of the admitted machines. */
    double served, prevServed;

    /**
     * Fed the warped clock text on every step; the boards fade the card by its level.
     */
    final FeLabels.Fader clock = new FeLabels.Fader(0);

    public Model(FePonderPlant.Recording rec, FePonderChapters.Warp warp, boolean marks,
                 Vec3[] from) {
      this.rec = rec;
      this.warp = warp;
      this.marks = marks;
      this.from = from;
      int n = rec.machines();
      var ids = new ArrayList<Integer>();
      for (int i = 0; i < n; i++) ids.add(i);
      // Ties in tier go to the smaller draw, and ties in both fall back to the id, so the strip
      // order is the same on every run.
      ids.sort(Comparator.comparingInt((Integer i) -> rec.machine(i).tier())
          .thenComparingInt(i -> rec.machine(i).draw()).thenComparingInt(i -> i));
      this.order = ids.stream().mapToInt(Integer::intValue).toArray();
      int t = 0;
      for (int i = 0; i < n; i++) t += rec.machine(i).draw();
      this.total = t;
      this.fly = new double[n];
      this.prevFly = new double[n];
      this.dim = new double[n];
      this.prevDim = new double[n];
    }

    /** Snap the model AND its lerp memory to a frame's grant. */
    void settle(int tick) {
      // Recording index for this scene tick, read through the warp like step does.
      int at = rec.at(warp.tick(tick));
      double s = 0;
      for (int i = 0; i < dim.length; i++) {
        // Admitted machines are fully lit (0) and the rest fully hatched (1); copying into prevDim
        // removes any blend from older values.
        dim[i] = rec.admitted[i][at] ? 0 : 1;
        prevDim[i] = dim[i];
        if (rec.admitted[i][at]) s += rec.machine(i).draw();
      }
      prevServed = s;
      served = s;
      servedNow = (int) s;
      // In show's begin, step runs just before this, so fill and grow already hold the start
      // tick's values; copying them into prev keeps the first frame from blending up from zero.
      prevFill = fill;
      prevGrow = grow;
    }

    /**
     * Read directly from the recording at the warped tick, with no easing.
     */
    public float fill(int tick) { return rec.fill(warp.tick(tick)); }

    /** Whether the strip is drawn at all. */
    boolean strip() { return flyStart != Integer.MAX_VALUE; }

    /** Advances the model to the given scene tick, read through the warp. */
    void step(int tick) {
      int at = rec.at(warp.tick(tick));
      prevFill = fill;
      prevGrow = grow;
      fill = fill(tick);
      // Counts from appear inclusively: at tick appear the numbers are 1/12 grown, six ticks later
      // 7/12, and full from appear+11.
      grow = Math.min(1f, (tick - appear + 1) / 12f);
      clock.follow(FeLabels.clockText(warp, tick), 0xB8C4D0, false);
      prevServed = served;
      double s = 0;
      for (int p = 0; p < order.length; p++) {
        // p is the place in strip order, i the machine id; with flyStart 100, place 2 leaves at
        // tick 112 and lands at 136, so at tick 124 its fly is 0.5.
        int i = order[p];
        // Old values are saved before they are overwritten so the renderer can blend by partial
        // tick.
        prevFly[i] = fly[i];
        prevDim[i] = dim[i];
        // Strip place p departs 6*p ticks after flyStart and travels for 24 ticks.
        fly[i] = !strip() ? 0
            : net.minecraft.util.Mth.clamp((tick - flyStart - 6.0 * p) / 24.0, 0, 1);
        boolean on = rec.admitted[i][at];
        // Dim moves 20% of the remaining way each tick, so a machine dropping out goes 0, 0.2,
        // 0.36, 0.488 toward 1.
        dim[i] += ((on ? 0 : 1) - dim[i]) * 0.2;
        if (on) s += rec.machine(i).draw();
      }
      // Large jumps ease in; small ones snap.
      served += (s - served) * (Math.abs(s - served) > 1 ? 0.3 : 1.0);
      // servedNow is the exact admitted total, while served above is smoothed: a jump from 100 to
      // 200 moves served to 130 on the first step, and a difference of 1 or less is taken at once.
      servedNow = (int) s;
    }

    /** FE/t of the admitted machines at the last step. */
    int servedNow;

    /** The strip x-offset of a machine's block, in FE/t from the left. */
    double startOf(int machine) {
      // Sums the draws of every machine ahead of the given one in strip order, so its block starts
      // where the previous block ends; an id not in the order yields total.
      double x = 0;
      for (int i : order) {
        if (i == machine) return x;
        x += rec.machine(i).draw();
      }
      return x;
    }

    int servedNow() { return servedNow; }
  }

  /** Buffer bar, floor and restore marks, draw strip and clock. */
  static final class Board extends FeOverlay {
    /**
     * Set by the show instruction; until then render draws nothing.
     */
    Model m;

    @Override
    public void render(PonderScene scene, PonderUI ui, GuiGraphics g, float pt, float fade) {
      // A faded-out overlay is skipped entirely, and the pose push below is always matched by the
      // pop at the end.
      if (m == null || fade < 0.05f) return;
      Font f = ui.getFontRenderer();
      PoseStack ps = g.pose();
      ps.pushPose();
      ps.translate(0, 0, DEPTH);
      int left = FeDash.left(f, scene.getTitle());
      int right = ui.width - MARGIN;
      int w = right - left;
      // The eased grow also carries the overlay's fade, so width and alpha fade together.
      float grow = (float) Ease.OUT_CUBIC.clamped(
          Mth.lerp(pt, m.prevGrow, m.grow)) * fade;
      // Panels 40 px wide or narrower draw neither bar nor strip.
      if (w > 40 && grow > 0.01f) {
        double fill = Mth.clamp(Mth.lerp(pt, m.prevFill, m.fill), 0, 1);
        // The track spans w*grow; the fill spans w*grow*fill, so with w 200, grow 1 and fill 0.25
        // it is 50 px, drawn amber.
        g.fill(left, BAR_Y, left + Math.round(w * grow), BAR_Y + BAR_H,
            withAlpha(TRACK, 0.8f * grow));
        g.fill(left, BAR_Y, left + (int) Math.round(w * grow * fill), BAR_Y + BAR_H,
            withAlpha(fillColour(fill), grow));
        String pct = String.format(
            java.util.Locale.ROOT, "buffer %d%%", Math.round(fill * 100));
        g.drawString(f, pct, right - f.width(pct), WORDS_Y, withAlpha(0xFFE4E9EF, grow), false);
        if (m.marks) {
          // Floor and restore marks, their words kept between the bar's
          // left edge and the percentage.
          int wordsLeft = right - f.width(pct) - 6;
          // Marks sit at their percentage of the full width, not the grown width: w 200 with a
          // floorPct of 20 puts the floor at left+40.
          tick(g, f, left + (int) Math.round(w * m.rec.setup.tuning().floorPct() / 100.0), "floor", FLOOR, grow, left, wordsLeft);
          tick(g, f, left + (int) Math.round(w * m.rec.setup.tuning().restorePct() / 100.0), "restore mark", MARK, grow, left, wordsLeft);
        }
      }
      // --- the draw strip, under the rule ---
      if (w > 40 && m.strip()) strip(scene, g, f, pt, fade, left, right);
      // The clock card blends its fader level and also carries the overlay fade.
      float fadeClk = (float) Ease.SMOOTH
          .clamped(Mth.lerp(pt, m.clock.prevLevel, m.clock.level)) * fade;
      if (fadeClk > 0.05f && !m.clock.shown.isEmpty()) {
        // The card is black, with alpha 0x66 scaled by the clock fade and shifted into the top
        // byte.
        g.fill(CLOCK_X, CLOCK_Y, CLOCK_X + f.width(m.clock.shown) + 4, CLOCK_Y + 10,
            Math.round(0x66 * fadeClk) << 24);
        g.drawString(f, m.clock.shown, CLOCK_X + 2, CLOCK_Y + 1,
            withAlpha(0xB8C4D0, fadeClk), false);
      }
      g.pose().popPose();
    }

    /** A mark across the bar with its word above. */
    private static void tick(GuiGraphics g, Font f, int x, String word, int color, float grow,
        int from, int to) {
      // The mark is one pixel wide and stands 2 px beyond the bar above and below; its word sits
      // 11 px above the bar.
      g.fill(x, BAR_Y - 2, x + 1, BAR_Y + BAR_H + 2, withAlpha(color, grow));
      // With a 30 px word at x 100 and from 90, the centred start 85 is pushed to 90; a start past
      // to-30 is pulled back to it.
      int ww = f.width(word);
      // Centre the word on its line, kept within [from, to].
      int wx = Math.max(from, Math.min(to - ww, x - ww / 2));
      g.drawString(f, word, wx, BAR_Y - 11, withAlpha(color, grow), false);
    }

    /** Machines in strip order, flying from their blocks to their places. */
    private void strip(PonderScene scene, GuiGraphics g, Font f, float pt, float fade,
        int left, int right) {
      // Pixels per FE/t, so a machine's block width matches its share of total.
      double perPx = (double) (right - left) / Math.max(1, m.total);
      // started tracks the furthest block and dispatched the least advanced one, both blended by
      // partial tick.
      double started = 0, dispatched = 1;
      for (int i = 0; i < m.fly.length; i++) {
        double fly = Mth.lerp(pt, m.prevFly[i], m.fly[i]);
        started = Math.max(started, fly);
        dispatched = Math.min(dispatched, fly);
      }
      if (started <= 0) return; // nothing has departed yet
      // The strip's background fades in as the first blocks depart.
      g.fill(left, STRIP_Y, right, STRIP_Y + STRIP_H,
          withAlpha(0xFF12161B, (float) Math.min(1, started * 2) * fade));
      for (int i : m.order) {
        double fly = Mth.lerp(pt, m.prevFly[i], m.fly[i]);
        if (fly <= 0) continue;
        // Landing x comes from the FE/t drawn by the machines before this one.
        int x0 = left + (int) Math.round(m.startOf(i) * perPx);
        // Blocks are at least 2 px wide, so a tiny draw stays visible.
        int w = Math.max(2, (int) Math.round(m.rec.machine(i).draw() * perPx));
        // In flight, a block starts GAP pixels above its machine's projected screen point.
        int pitch = GAP;
        double t = Ease.QUINTIC.clamped(fly);
        int x, y;
        // Landed blocks are pinned to their place with no easing residue.
        if (fly >= 1) { x = x0; y = STRIP_Y; }
        else {
          // The machine is projected every frame, so the take-off point follows the camera.
          Vec2 ps = scene.getTransform().sceneToScreen(m.from[i], pt);
          x = (int) Math.round(Mth.lerp(t, ps.x - w / 2.0, x0));
          y = (int) Math.round(Mth.lerp(t, ps.y - pitch, STRIP_Y));
        }
        // Dimming lowers the alpha from 1 toward 58/255; at dim 0.5 that is about 0.61 of the
        // block's alpha.
        double dim = Mth.clamp(Mth.lerp(pt, m.prevDim[i], m.dim[i]), 0, 1);
        int color = PduGlyphs.tierColour(FePriority
            .byOrdinal(m.rec.machine(i).tier())) & 0xFFFFFF;
        // A block is fully opaque from fly 0.625 on and begins transparent at take-off.
        float born = (float) Math.min(1, fly * 1.6) * fade;
        g.fill(x, y, x + w, y + STRIP_H,
            withAlpha(color, (float) Mth.lerp(dim, 1, 58 / 255.0) * born));
        // Hatching starts past dim 0.3 and reaches full strength at dim 1.
        if (dim > 0.3)
          hatch(g, x, y, x + w, y + STRIP_H, (float) ((dim - 0.3) / 0.7) * born);
        // A one-pixel dark edge on the right separates neighbouring blocks.
        g.fill(x + w - 1, y, x + w, y + STRIP_H, withAlpha(0xFF12161B, born));
      }
      if (dispatched >= 1) { // every block has landed: mark the served edge
        // With total 400 over 200 px, perPx is 0.5, so a served value of 300 marks x left+150.
        int sx = left + (int) Math.round(Mth.lerp(pt, m.prevServed, m.served) * perPx);
        g.fill(sx, STRIP_Y - 3, sx + 1, STRIP_Y + STRIP_H + 3, withAlpha(0xFFE4E9EF, fade));
        String w = String.format(
            java.util.Locale.ROOT, "%,d of %,d FE/t served", m.servedNow(), m.total);
        g.drawString(f, w, right - f.width(w), FIGURE_Y,
            withAlpha(m.servedNow() < m.total ? 0xFFD9A441 : 0xFF8A96A4, fade), false);
      }
    }

    /** Diagonal hatch over a dimmed block. */
    private static void hatch(GuiGraphics g, int x0, int y0, int x1, int y1, float fade) {
      // Diagonals every 4 px run down and to the right one pixel per row; they start h pixels left
      // of the block so the corner is covered too, and pixels outside are skipped.
      int h = y1 - y0;
      int c = Math.round(0x30 * fade) << 24;
      for (int x = x0 - h; x < x1; x += 4)
        for (int s = 0; s < h; s++) {
          int px = x + s;
          if (px >= x0 && px < x1) g.fill(px, y0 + s, px + 1, y0 + s + 1, c);
        }
    }
  }

  static int withAlpha(int color, float alpha) { return FeLabels.withAlpha(color, alpha); }

  /**
   * Green while the bank holds, amber below 50%, red below 20% — empty is the
   * bad direction for a charge.
   */
  static int chargeColour(double soc) {
    // A charge of 0.35 is amber, 0.15 red, and exactly 0.50 green.
    return soc < 0.20 ? RED : soc < 0.50 ? AMBER : 0x58DC7A;
  }

  /**
   * One bank row on the board.
   *
   * @param fill the bank's charge, 0–1
   * @param words the row's text
   * @param shown whether the row is shown at a tick
   * @param marks percentages at which cue lines are drawn across the bar
   */
  public record Row(IntToDoubleFunction fill, IntFunction<String> words,
                    IntPredicate shown, int[] marks) {
    public Row(IntToDoubleFunction fill, IntFunction<String> words, IntPredicate shown) {
      // Rows built this way draw no cue lines.
      this(fill, words, shown, new int[0]);
    }
  }

  /**
   * Row words: the tag and percentage, then the flow — charging for a
   * positive rate, discharging for a negative one, nothing for zero.
   */
  public static String rowWords(String tag, double fill, int rate) {
    // The fill is clamped before rounding, and %,d groups thousands; rowWords("A", 0.456, -120)
    // gives "A 46%, discharging 120 FE/t".
    String words = String.format(java.util.Locale.ROOT, "%s %d%%", tag,
        Math.round(Mth.clamp(fill, 0, 1) * 100));
    return rate > 0 ? words + String.format(java.util.Locale.ROOT, ", charging %,d FE/t", rate)
        : rate < 0 ? words + String.format(java.util.Locale.ROOT, ", discharging %,d FE/t", -rate)
        : words;
  }

  /** The banks' model: rows grow in on their window, the clock rides along. */
  public static final class Banks {
    final FePonderChapters.Warp warp;
    final List<Row> rows;
    final double[] fill, prevFill;
    final float[] grow, prevGrow;
    final String[] words;
    final FeLabels.Fader clock = new FeLabels.Fader(0);

    public Banks(FePonderChapters.Warp warp, List<Row> rows) {
      this.warp = warp;
      this.rows = rows;
      // Every array is indexed like rows, one slot per row.
      this.fill = new double[rows.size()];
      this.prevFill = new double[rows.size()];
      this.grow = new float[rows.size()];
      this.prevGrow = new float[rows.size()];
      this.words = new String[rows.size()];
    }

    void step(int tick) {
      for (int i = 0; i < rows.size(); i++) {
        Row bar = rows.get(i);
        prevFill[i] = fill[i];
        prevGrow[i] = grow[i];
        // Unlike the buffer model, a row's fill function gets the plain scene tick; only the clock
        // goes through the warp.
        fill[i] = bar.fill().applyAsDouble(tick);
        // Rows grow in over 12 ticks while shown and shrink out over 8 once hidden.
        grow[i] = bar.shown().test(tick) ? Math.min(1f, grow[i] + 1 / 12f)
            : Math.max(0f, grow[i] - 1 / 8f);
        // Words stay frozen while a row is hidden, so a shrinking row keeps its last text; the
        // first step fills in any text still null.
        if (bar.shown().test(tick) || words[i] == null)
          words[i] = bar.words().apply(tick);
      }
      clock.follow(FeLabels.clockText(warp, tick), 0xB8C4D0, false);
    }

    /** Bottom edge of the lowest row still visible, or 0 when none is. */
    int bottom() {
      int last = -1;
      for (int i = 0; i < grow.length; i++) if (grow[i] > 0.01f) last = i;
      // If the last visible row is index 1, its bottom edge is 16+5+2+22 = 45.
      return last < 0 ? 0 : BAR_Y + BAR_H + 2 + ROW * last;
    }
  }

  /** One bar per bank row, plus the clock. */
  static final class BankBoard extends FeOverlay {
    Banks m;

    @Override
    public void render(PonderScene scene, PonderUI ui, GuiGraphics g, float pt, float fade) {
      if (m == null || fade < 0.05f) return;
      Font f = ui.getFontRenderer();
      PoseStack ps = g.pose();
      ps.pushPose();
      ps.translate(0, 0, DEPTH);
      int left = FeDash.left(f, scene.getTitle());
      int right = ui.width - MARGIN;
      int w = right - left;
      for (int i = 0; i < m.rows.size(); i++) {
        // A panel 40 px wide or narrower draws no rows, only the clock card.
        if (w <= 40) break;
        float grow = (float) Ease.OUT_CUBIC.clamped(
            Mth.lerp(pt, m.prevGrow[i], m.grow[i])) * fade;
        if (grow <= 0.01f) continue;
        // Row i's bar and words are shifted down i*ROW pixels.
        int y = i * ROW;
        double fill = Mth.clamp(Mth.lerp(pt, m.prevFill[i], m.fill[i]), 0, 1);
        g.fill(left, BAR_Y + y, left + Math.round(w * grow), BAR_Y + BAR_H + y,
            withAlpha(TRACK, 0.8f * grow));
        g.fill(left, BAR_Y + y, left + (int) Math.round(w * grow * fill), BAR_Y + BAR_H + y,
            withAlpha(chargeColour(fill), grow));
        // The row's cue lines across the bar.
        for (int mark : m.rows.get(i).marks()) {
          // Cue lines scale with grow, so they ride in with the bar; at full grow a mark of 50
          // sits mid-bar.
          int x = left + (int) Math.round(w * grow * mark / 100.0);
          g.fill(x, BAR_Y + y - 2, x + 1, BAR_Y + BAR_H + y + 2, withAlpha(MARK, grow));
        }
        // Before the first step a row has no words, so an empty string is drawn.
        String words = m.words[i] == null ? "" : m.words[i];
        g.drawString(f, words, right - f.width(words), WORDS_Y + y,
            withAlpha(0xFFE4E9EF, grow), false);
      }
      // The clock card.
      float fadeClk = (float) Ease.SMOOTH
          .clamped(Mth.lerp(pt, m.clock.prevLevel, m.clock.level)) * fade;
      if (fadeClk > 0.05f && !m.clock.shown.isEmpty()) {
        g.fill(CLOCK_X, CLOCK_Y, CLOCK_X + f.width(m.clock.shown) + 4, CLOCK_Y + 10,
            Math.round(0x66 * fadeClk) << 24);
        g.drawString(f, m.clock.shown, CLOCK_X + 2, CLOCK_Y + 1,
            withAlpha(0xB8C4D0, fadeClk), false);
      }
      g.pose().popPose();
    }
  }

  /** Shows a bank board and steps the banks model each tick. */
  public static KitInstruction banks(Banks b, int show, int to) {
    return new KitInstruction(show, to) {
      private BankBoard board;

      @Override
      protected void begin(PonderScene scene) {
        // The board is created in begin, so step does nothing until begin has run.
        board = new BankBoard();
        board.m = b;
        board.setVisible(true);
        scene.addElement(board);
      }

      @Override
      protected void step(PonderScene scene, int tick, boolean settled) {
        if (board == null) return;
        b.step(tick);
        // Steps flagged as settled hide the board, though the model is still stepped first.
        if (settled) board.setVisible(false);
      }
    };
  }

  public static KitInstruction show(Model m, int flyStart, int show, int to) {
    return new KitInstruction(show, to) {
      private Board board;

      @Override
      protected void begin(PonderScene scene) {
        // appear must be set before step, since grow counts from it; flyStart likewise decides
        // whether the strip draws at all.
        m.appear = start;
        m.flyStart = flyStart;
        board = new Board();
        board.m = m;
        board.setVisible(true);
        scene.addElement(board);
        // step loads fill, grow and the clock for the start tick, then settle snaps the admitted
        // state and all previous values to it; swapping them would settle against stale fill and
        // grow.
        m.step(start);
        m.settle(start);
      }

      @Override
      protected void step(PonderScene scene, int tick, boolean settled) {
        if (board == null) return;
        // The model advances every tick, so prev and current stay one tick apart for the
        // renderer's blend.
        m.step(tick);
        if (settled) board.setVisible(false);
      }
    };
  }
}
