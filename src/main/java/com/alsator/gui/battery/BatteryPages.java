/*
 * Draws the battery controller's three-page screen onto a BatteryCanvas and records, while
 * drawing, where the clickable parts and named areas ended up. The draw entry point paints the
 * header, headline, the page chosen by the tab, and the footer, in that order. Every page writes
 * into the caller's State: click rectangles go into its hits list, and named rectangles go into
 * its regions list when that list is present. A handler can then map a mouse position back to an
 * action, an index and a value using exactly the geometry of the last frame. Layout, palette and
 * small drawing primitives sit at the bottom and are shared by all pages.
 */
package com.alsator.gui.battery;

import com.alsator.gui.pdu.PduRect;
import com.alsator.network.BatteryControllerSetPacket;
import com.alsator.power.BatteryControllerPlan;
import com.alsator.power.BatteryControllerPorts;
import com.alsator.power.BatteryOutputMode;
import com.alsator.power.FeBandSettings;
import com.alsator.power.FePriority;
import com.alsator.power.FeRates;
import com.alsator.power.FeReserveBand;
import com.alsator.power.FeReserveReport;
import com.alsator.power.ReserveProjection;
import com.alsator.power.ReserveWords;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntUnaryOperator;

/**
 * The battery controller's screen: three pages drawn through {@link BatteryCanvas},
 * recording click targets and named regions as they are drawn.
 */
public final class BatteryPages
{
  /**
   * Static members only; the class is never instantiated.
   */
  private BatteryPages() {
  }

  // ---- pages ----

  /** A navigation tab. */
  public enum Tab
  {
    /**
     * Declaration order is the left-to-right order of the header tabs, and each tab's ordinal is
     * both the index and the value of its A_TAB hit, so reordering these changes both the layout
     * and what a click reports.
     */
    NOW("Now"),
    FORECAST("Forecast"),
    RULES("How it decides");

    public final String label;

    Tab(String label) {
      this.label = label;
    }
  }

  // ---- click targets ----

  public static final int A_TAB = -10;
  /**
   * The named actions are negative; the other hits in this class use the literals 0, 1, 4, 5, 6
   * and 9. The two sets never share a value.
   */
  public static final int A_SELECT = -11;
  public static final int A_RANGE = -12;
  public static final int A_FLOOR_TRACK = -13;
  public static final int A_LIMIT_TRACK = -14;
  public static final int A_DESELECT = -15;
  public static final int A_BAND_TRACK = -16;
  public static final int A_CAP_TRACK = -17;
  public static final int A_BAND_HANDLE = -18;
  public static final int A_FLOOR_PIN = -19;

  /**
   * The meaning of value depends on action. For sliders it is the slider's max. For ruler handles
   * and floor pins it is the packed ruler geometry from packRuler. For segmented buttons it is the
   * chosen ordinal. For breakers it is the inverse of the current on state.
   */
  public record Hit(PduRect r, int action, int index, int value) {
  }

  /** A named rectangle on screen. */
  public record Region(String id, PduRect r) {
  }

  /**
   * The per-frame inputs, plus two output lists that the drawing code appends to. hits must be a
   * mutable list because every page adds to it. Any selected value outside 0 to outputs size minus
   * one is treated as no selection. range indexes the 1m/5m/15m chips and, after clampRange,
   * BatteryHistory.CADENCE.
   */
  public record State(Tab tab, int selected, int mouseX, int mouseY,
                      BatteryHistory history, int range, int portRate,
                      List<Hit> hits, List<Region> regions) {
    /** Without region recording. */
    public State(Tab tab, int selected, int mouseX, int mouseY,
                 BatteryHistory history, int range, int portRate, List<Hit> hits) {
      // Passing null for regions makes region() a no-op, so callers that only need hit-testing
      // skip the region list entirely.
      this(tab, selected, mouseX, mouseY, history, range, portRate, hits, null);
    }

    /**
     * Ids are not unique across frames and are built per item, for example "output.0" and
     * "input.2", so each row gets its own name.
     */
    void region(String id, PduRect r) {
      if (regions != null) regions.add(new Region(id, r));
    }
  }

  // ---- layout ----

  /** Window chrome and page chrome heights. */
  public static final int HEADER_H = 22;
  /**
   * The headline's drawn strip is HEADLINE_H minus 8 tall: two text lines at y+1 and y+12 plus the
   * severity rule.
   */
  public static final int HEADLINE_H = 28;
  public static final int FOOTER_H = 14;
  private static final int PAD = 8;

  /**
   * The bottom strip of the Now page, shared by the inspector and the band panel. The band panel's
   * three rows start BAND_ROW_TOP down and step BAND_ROW_H, ending at 17 + 3 × 11 = 50, inside 52.
   * nowPage's hover test uses the same constants, so changing one place needs the other kept in
   * step.
   */
  static final int INSPECTOR_H = 52;
  static final int BALANCE_H = 38;
  /**
   * bandRuler adds the second "why" line under each mark only when its height is at least BAND_H,
   * so the squeezed page's BAND_H_SMALL band shows names alone.
   */
  static final int BAND_H = 56;
  static final int BAND_H_SMALL = 46;
  static final int BAND_ROW_TOP = 17;
  static final int BAND_ROW_H = 11;
  private static final int RULER_H = 13;
  /**
   * Upper end of the edge sliders in minutes mode. Larger settings are drawn at the end of the
   * track, and a stored-minutes marker beyond it is hidden.
   */
  public static final int BAND_SLIDER_MINUTES = 120;
  /**
   * Fraction of the chart's plot width given to the recorded history; the rest, right of the "now"
   * seam, is the forecast.
   */
  private static final float PAST_SHARE = 0.26F;

  // ---- palette ----

  private static final int BG = 0xFF12161B;
  /**
   * Colours are full-alpha ARGB; alpha() replaces the top byte wherever a translucent tint is
   * wanted.
   */
  private static final int CARD = 0xFF1A1F26;
  private static final int RAISED = 0xFF232A33;
  private static final int STROKE = 0xFF2E3742;
  private static final int HOT = 0xFF3D4855;
  private static final int TEXT = 0xFFE4E9EF;
  private static final int DIM = 0xFF8A96A4;
  private static final int FAINT = 0xFF56606C;
  private static final int OK = 0xFF5FBF7F;
  private static final int WARN = 0xFFD9A441;
  private static final int CRIT = 0xFFCF5C4A;
  private static final int INFO = 0xFF5AA9D6;
  private static final int ACCENT = 0xFFB08C46;
  static final int STORE = 0xFFA884D8;

  /**
   * Keeps the low 24 colour bits and puts the low byte of a in the alpha position. For example, a
   * of 300 is masked to 44, and a of 42 gives 42 in the top byte.
   */
  static int alpha(int rgb, int a) {
    return rgb & 0xFFFFFF | (a & 0xFF) << 24;
  }

  private static String fe(long value) {
    return ReserveWords.fe(value);
  }

  // ---- frame ----

  /** Draw one page of the controller, with its header, headline and footer. */
  public static void draw(BatteryCanvas g, PduRect rect, BatteryView view, State state) {
    // Drawing order matters: the background goes first and the footer last, so the footer's fill
    // covers anything a page draws past the body. Hits are also appended in this order.
    g.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), BG);
    g.outline(rect.x(), rect.y(), rect.w(), rect.h(), STROKE);

    header(g, rect, view, state);
    headline(g, rect, view, state);

    PduRect body = body(rect);
    switch (state.tab()) {
      case NOW -> nowPage(g, body, view, state);
      case FORECAST -> forecastPage(g, body, view, state);
      case RULES -> rulesPage(g, body, view, state);
    }

    footer(g, rect, view, state);
  }

  /** The body region the pages draw into, exposed so hit-testing agrees with it. */
  public static PduRect body(PduRect rect) {
    // Worked through for a rect at y 0 with height 300: top is 0+22+28+4 = 54 and bottom is
    // 300-14-4 = 282, so the body is 228 high. The height is clamped at 0 so a tiny window gives
    // an empty body rather than a negative one.
    int top = rect.y() + HEADER_H + HEADLINE_H + 4;
    int bottom = rect.bottom() - FOOTER_H - 4;
    return new PduRect(rect.x() + PAD, top, rect.w() - PAD * 2, Math.max(0, bottom - top));
  }

  // ---- header: identity, stance and tabs ----

  private static void header(BatteryCanvas g, PduRect rect, BatteryView view, State state) {
    // Header card, then a one pixel stroke along its lower edge separating it from the headline.
    g.fill(rect.x() + 1, rect.y() + 1, rect.right() - 1, rect.y() + HEADER_H, CARD);
    g.fill(rect.x() + 1, rect.y() + HEADER_H, rect.right() - 1, rect.y() + HEADER_H + 1, STROKE);

    g.bold("BATTERY CONTROLLER", rect.x() + PAD, rect.y() + 7, TEXT);

    // The stance, to the right of the title.
    int bx = rect.x() + PAD + g.boldWidth("BATTERY CONTROLLER") + 8;
    // The stance badge and its "stance" region exist only when there are banks; without capacity
    // the stance has nothing to describe.
    if (view.capacity() > 0) {
      String stance = view.stance().label().toUpperCase(Locale.ROOT);
      int col = stanceColour(view.stance());
      int bw = g.width(stance) + 8;
      g.fill(bx, rect.y() + 5, bx + bw, rect.y() + 17, alpha(col, 42));
      g.outline(bx, rect.y() + 5, bw, 12, alpha(col, 170));
      g.text(stance, bx + 4, rect.y() + 7, col);
      state.region("stance", new PduRect(bx, rect.y() + 5, bw, 12));
    }

    // Tabs, laid out from the right edge, last tab first.
    int x = rect.right() - PAD;
    Tab[] tabs = Tab.values();
    // Tabs are placed from the right edge leftwards, so the last enum constant sits rightmost.
    // Each tab's width is its label plus 14, followed by a 3 px gap. With label widths 20, 40 and
    // 70 and a right edge at 400, the tabs start at 308, 257 and 200.
    for (int i = tabs.length - 1; i >= 0; i--) {
      Tab tab = tabs[i];
      int w = g.width(tab.label) + 14;
      x -= w;
      PduRect r = new PduRect(x, rect.y() + 4, w, 15);
      boolean active = state.tab() == tab;
      boolean hot = r.contains(state.mouseX(), state.mouseY());
      g.fill(r.x(), r.y(), r.right(), r.bottom(),
          active ? RAISED : hot ? CARD : BG);
      g.outline(r.x(), r.y(), r.w(), r.h(),
          active ? alpha(ACCENT, 204) : hot ? HOT : STROKE);
      g.text(tab.label, r.x() + 7, r.y() + 4, active ? TEXT : DIM);
      if (active) g.fill(r.x() + 4, r.bottom() - 2, r.right() - 4, r.bottom() - 1, ACCENT);
      // Index and value both carry the ordinal, so a handler can read either one.
      state.hits().add(new Hit(r, A_TAB, tab.ordinal(), tab.ordinal()));
      x -= 3;
    }
  }

  // ---- headline: what it does now and what is foreseen ----

  private static void headline(BatteryCanvas g, PduRect rect, BatteryView view, State state) {
    int y = rect.y() + HEADER_H + 4;
    state.region("headline", new PduRect(rect.x() + PAD, y, rect.w() - PAD * 2, HEADLINE_H - 8));

    // A colour rule on the left marks the severity.
    int severity = BatteryText.severity(view);
    // Severity 2 maps to CRIT and 1 to WARN; any other value, including 0, draws the calm OK rule.
    int rule = severity == 2 ? CRIT : severity == 1 ? WARN : OK;
    g.fill(rect.x() + PAD, y, rect.x() + PAD + 2, y + HEADLINE_H - 8, rule);

    int tx = rect.x() + PAD + 7;
    int tw = rect.right() - PAD - tx;
    // Both headline sentences are fitted to the space right of the severity rule, so long text is
    // shortened rather than spilling past the window.
    g.text(g.fit(BatteryText.now(view), tw), tx, y + 1, TEXT);
    g.text(g.fit(BatteryText.foreseen(view), tw), tx, y + 12, DIM);
  }

  // ---- footer: one line about the selection or the page ----

  private static void footer(BatteryCanvas g, PduRect rect, BatteryView view, State state) {
    // The footer sits in the last FOOTER_H pixels of the whole rect, below the body's 4 px bottom
    // margin.
    int y = rect.bottom() - FOOTER_H;
    state.region("footer", new PduRect(rect.x() + 1, y, rect.w() - 2, FOOTER_H - 1));
    g.fill(rect.x() + 1, y, rect.right() - 1, rect.bottom() - 1, CARD);
    g.fill(rect.x() + 1, y, rect.right() - 1, y + 1, STROKE);
    // Only the index is range-checked here. Unlike nowPage's selection test, wiring is not
    // required, so a selected unwired output still gets its sentence in the footer.
    boolean selected = state.selected() >= 0 && state.selected() < view.outputs().size();
    String line = switch (state.tab()) {
      case NOW -> selected
          ? "Output " + (state.selected() + 1) + ": "
          + BatteryText.outputWhy(view.outputs().get(state.selected()), view)
          + ". Changes apply at once."
          : "Drag a band edge or an output's pin, or set the band below. Click an output for its controls.";
      case FORECAST -> "Solar follows the sun and today's weather, burners their fuel, demand holds. Next "
          + ReserveWords.horizon() + ".";
      case RULES -> "The controller runs these five steps every tick, in this order.";
    };
    g.text(g.fit(line, rect.w() - PAD * 2), rect.x() + PAD, y + 3, FAINT);
  }

  // ======== page 1: NOW ========

  private static void nowPage(BatteryCanvas g, PduRect p, BatteryView view, State state) {
    // Short pages get the squeezed layout: tighter gaps and shorter bands.
    boolean squeezed = p.h() < 270;
    // Squeezed pages shrink the gap to 4 and the balance to 24 px, and they also switch the band
    // to BAND_H_SMALL below.
    int gap = squeezed ? 4 : 6;
    int balanceH = squeezed ? 24 : BALANCE_H;
    PduRect balance = new PduRect(p.x(), p.y(), p.w(), balanceH);
    // On the squeezed page the balance's totals line does not fit and is dropped.
    balance(squeezed ? withoutTextFrom(g, balance.y() + 26) : g, balance, view);
    state.region("balance", balance);
    // The inspector opens only for an in-range, wired output; otherwise the bottom strip shows the
    // band panel.
    boolean isSelected = state.selected() >= 0 && state.selected() < view.outputs().size()
        && view.outputs().get(state.selected()).wired();
    // The inspector is anchored to the page bottom before the middle is laid out; the input and
    // output columns take whatever height is left between the band and it.
    PduRect inspector = new PduRect(p.x(), p.bottom() - INSPECTOR_H, p.w(), INSPECTOR_H);
    // The band panel row under the mouse, so the ruler can light the matching mark.
    int hoverRow = -1;
    // Each hover row spans yy-1 to yy+BAND_ROW_H-1, the same rows bandPanel highlights. Row 1, for
    // example, covers inspector.y()+27 up to but not including +38. The test runs only when the
    // band panel is showing and there are banks.
    if (!isSelected && view.capacity() > 0) {
      for (int i = 0; i < 3; i++) {
        int yy = inspector.y() + BAND_ROW_TOP + i * BAND_ROW_H;
        if (state.mouseX() >= inspector.x() && state.mouseX() < inspector.right()
            && state.mouseY() >= yy - 1 && state.mouseY() < yy + BAND_ROW_H - 1) {
          hoverRow = i;
        }
      }
    }
    // The band follows the balance after one gap; its height, and therefore whether the ruler has
    // why-lines, depends on squeezed.
    PduRect band = new PduRect(p.x(), balance.bottom() + gap, p.w(), squeezed ? BAND_H_SMALL : BAND_H);
    // The ruler returns the edge that is lit, from a hovered handle or the hovered row.
    int hot = bandRuler(g, band, view, state, hoverRow);
    // The region is recorded after bandRuler has drawn, so it covers the whole band panel
    // including its label zone.
    state.region("band", band);
    int top = band.bottom() + gap;

    // The column height is clamped to at least 30 even when the page is too short, in which case
    // the columns can run into the inspector area.
    int colH = Math.max(30, inspector.y() - gap - top);
    // Inputs take under two fifths of the row, with a 6 px gutter.
    int wIn = Math.round((p.w() - 6) * 0.38f);
    // With p.w() 400: (400-6) × 0.38 = 149.72, which rounds to 150. The outputs column then starts
    // at 156 and is 244 wide.
    PduRect inputs = new PduRect(p.x(), top, wIn, colH);
    PduRect outputs = new PduRect(inputs.right() + 6, top, p.w() - wIn - 6, colH);
    columnHeading(g, inputs, "INPUTS");
    columnHeading(g, outputs, "OUTPUTS");
    state.region("inputs", inputs);
    state.region("outputs", outputs);

    // Rows start 11 below the heading; the gap between rows is 3 on the squeezed page and 4
    // otherwise.
    int rowTop = top + 11, rowGap = squeezed ? 3 : 4;
    // Three equal rows share what is left. For colH 120 with gap 4, (120-11-8)/3 = 33, which is
    // just under outputRow's 34 px threshold for its why-line.
    int rowH = (colH - 11 - rowGap * 2) / 3;
    // Only the first three inputs and outputs get rows; any beyond that are not drawn on this
    // page.
    for (int i = 0; i < 3; i++) {
      int y = rowTop + i * (rowH + rowGap);
      if (i < view.inputs().size()) {
        inputRow(g, new PduRect(inputs.x(), y, inputs.w(), rowH), view.inputs().get(i), view, state);
      }
      if (i < view.outputs().size()) {
        outputRow(g, new PduRect(outputs.x(), y, outputs.w(), rowH), view.outputs().get(i), view, state);
      }
    }

    // The bottom strip shows the selected output, or the band settings when none is open.
    if (isSelected) {
      // Only one of inspector and bandPanel draws, so their hits never overlap in the strip.
      inspector(g, inspector, view, state);
    } else {
      bandPanel(g, inspector, view, state, hot);
    }
    // The "inspector" region names the strip whichever of the two filled it.
    state.region("inspector", inspector);
  }

  /** The same canvas, with text at or below {@code clipY} dropped; fills pass through. */
  private static BatteryCanvas withoutTextFrom(final BatteryCanvas base, final int clipY) {
    // Only fill, text and width are overridden here, each forwarding to base. The clip therefore
    // applies to whatever text reaches this wrapper's text().
    return new BatteryCanvas() {
      @Override
      public void fill(int x1, int y1, int x2, int y2, int colourArgb) {
        base.fill(x1, y1, x2, y2, colourArgb);
      }

      @Override
      public void text(String s, int x, int y, int colourArgb) {
        // Strictly below clipY: text starting exactly at clipY is dropped too.
        if (y < clipY) base.text(s, x, y, colourArgb);
      }

      @Override
      public int width(String s) {
        return base.width(s);
      }
    };
  }

  private static void columnHeading(BatteryCanvas g, PduRect r, String title) {
    g.text(title, r.x() + 1, r.y(), FAINT);
  }

  // ---- the balance: what comes in, where it went ----
  //
  // Two bars: SUPPLY shows where the power came from, USE what it was spent
  // on. An output granted short is hatched on the USE bar, so the shortfall
  // does not read as free capacity.

  private static void balance(BatteryCanvas g, PduRect p, BatteryView view) {
    // The first 40 px hold the row names, and the bars take the rest (at least 10 px).
    int labelW = 40;
    int barX = p.x() + labelW;
    int barW = Math.max(10, p.w() - labelW);
    // Every input figure is clamped at zero so a negative reading cannot shrink a bar or pull the
    // totals down.
    int generation = Math.max(0, view.generation());
    int drawn = Math.max(0, view.bankDrawn());
    int delivered = Math.max(0, view.delivered());
    int stored = Math.max(0, view.storeCharged());
    int charged = Math.max(0, view.bankCharged());
    int shed = 0;
    for (BatteryView.Output o : view.outputs()) {
      // Shed is the unmet part of each wired, enabled output marked short: asked minus granted,
      // never below zero. It is summed with FeRates.plus.
      if (o.wired() && o.enabled() && o.isShort()) shed = FeRates.plus(shed, Math.max(0, o.asked() - o.flow()));
    }
    // Both bars share one scale, the larger of supply and use.
    long supply = (long) generation + drawn;
    // Use counts the short as well, so an unserved ask still takes room on the USE bar.
    long use = (long) delivered + stored + charged + shed;
    // One shared scale: the larger of supply and use, at least 1 so the divisions in segment never
    // see zero. Example: supply 300+100 = 400 and use 250+50+0+150 = 450 gives a total of 450, so
    // SUPPLY ends about 11 percent short of the full width.
    long total = Math.max(1, Math.max(supply, use));

    g.text("SUPPLY", p.x(), p.y() + 2, FAINT);
    g.text("USE", p.x(), p.y() + 15, FAINT);
    // Two rows 10 px high, SUPPLY at p.y()+1 and USE at p.y()+14; y is the SUPPLY row.
    int top = p.y() + 1, bot = p.y() + 14, h = 10, y = top;
    g.fill(barX, top, barX + barW, top + h, CARD);
    g.fill(barX, bot, barX + barW, bot + h, CARD);
    // SUPPLY: what the machines made, then what the banks lent.
    int x = segment(g, barX, y, h, barW,
        generation, total, OK, "generated " + fe(generation));
    // Each segment returns its right edge, so the next segment begins where the last ended.
    x = segment(g, x, y, h, barW,
        drawn, total, INFO, "from banks " + fe(drawn));
    // USE: each output, then the starter capacitors, then the banks, then the short.
    int u = barX;
    // Each output with flow gets its own USE segment in its outcome colour, in output order;
    // outputs with nothing granted are skipped.
    for (BatteryView.Output o : view.outputs()) {
      if (o.flow() > 0) {
        u = segment(g, u, bot, h, barW, o.flow(), total,
            reasonColour(o), "Output " + (o.index() + 1) + ": " + fe(o.flow()));
        // A one pixel gap between outputs, so equal tints do not merge.
        g.fill(u - 1, bot, u, bot + h, BG);
      }
    }
    // Capacitors and then charging follow the outputs, each starting where the previous segment
    // ended.
    int capEnd = segment(g, u, bot, h, barW, stored, total,
        STORE, "capacitors " + fe(stored));
    // chargeEnd is where the hatched short starts.
    int chargeEnd = segment(g, capEnd, bot, h, barW, charged, total,
        alpha(INFO, 153), "into banks " + fe(charged));
    // The short gets at least 2 px so a small shortfall is still seen, and it is clamped at the
    // bar's right end, where it can be cut.
    if (shed > 0) {
      // A short is hatched so it reads as present but unserved, distinct from
      // the bar simply ending.
      int sx = Math.min(barX + barW,
          chargeEnd + (int) Math.max(2, Math.round(barW * ((double) shed / total))));
      // Pixels whose x+y is a multiple of 4 are lit, giving diagonal stripes four pixels apart.
      for (int xx = chargeEnd; xx < sx; xx++) {
        for (int yy = bot; yy < bot + h; yy++) {
          if (((xx + yy) & 3) == 0) g.fill(xx, yy, xx + 1, yy + 1, WARN);
        }
      }
      // The outline is at least 1 px wide even when the short was squeezed to nothing at the bar
      // end.
      g.outline(chargeEnd, bot, Math.max(1, sx - chargeEnd), h, alpha(WARN, 170));
      // label() prints the words only if they fit inside the hatched width.
      label(g, chargeEnd, bot, sx - chargeEnd, "short " + fe(shed), WARN);
    }
    // Outlines are drawn last so their stroke sits over the segment fills.
    g.outline(barX, top, barW, h, STROKE);
    g.outline(barX, bot, barW, h, STROKE);
    // The totals under the bars.
    g.text(g.fit("In " + fe(supply) + " FE/t"
            + (drawn > 0 ? " (" + fe(drawn) + " from the banks)" : "")
            + "     Out " + fe(delivered)
            + (stored + charged > 0 ? ", stored " + fe(stored + charged) : "")
            + (shed > 0 ? ", short " + fe(shed) : ""), barW),
        barX, p.y() + 27, DIM);
  }

  /** One labelled segment; narrow ones suppress their text rather than spill. */
  private static int segment(BatteryCanvas g, int x, int y, int h, int barW,
                             long value, long total, int colour, String text) {
    // A zero or negative value draws nothing and returns x unchanged, so the next segment starts
    // in the same place.
    if (value <= 0) return x;
    // The width is the value's share of barW, rounded and never below 1 px. For barW 200 and 45 of
    // 450, that is 20 px. Each segment is rounded on its own, so a row can end a pixel or two off
    // the bar's end.
    int w = (int) Math.max(1, Math.round(barW * ((double) value / total)));
    // A translucent body with a solid one pixel cap; the caption uses TEXT whatever the segment
    // colour.
    g.fill(x, y, x + w, y + h, alpha(colour, 102));
    // A solid cap on the upper edge sets the segment apart from its neighbour.
    g.fill(x, y, x + w, y + 1, colour);
    label(g, x, y, w, text, TEXT);
    return x + w;
  }

  private static void label(BatteryCanvas g, int x, int y, int w, String text, int colour) {
    // The 4 px allows the 3 px inset plus a pixel of margin; text that does not fit is skipped
    // entirely, not truncated.
    if (g.width(text) + 4 <= w) g.text(text, x + 3, y + 1, colour);
  }

  // ======== inputs and outputs ========

  private static void inputRow(BatteryCanvas g, PduRect r, BatteryView.Input input, BatteryView view,
                               State state) {
    card(g, r, false, false);
    state.region("input." + input.index(), r);
    // Precedence: isolated is red; a stray panel is amber; with no flow into either machine or
    // capacitor, a wired input is blue and an unwired one faint; any flow is green.
    int col = !input.enabled() ? CRIT
        : input.strayPanel() ? WARN
        : input.flow() <= 0 && input.storeFlow() <= 0 ? input.wired() ? INFO : FAINT : OK;
    // The port label comes from BatteryControllerPorts and the coloured stripe is on the left
    // (left=true), mirroring the output badges on the right.
    badge(g, r.x(), r.y(), r.h(), BatteryControllerPorts.label(input.index()), col, true);
    int x = r.x() + 17;
    // The breaker sits in the top-right corner; the description text is fitted to end 3 px before
    // it.
    PduRect breaker = new PduRect(r.right() - 27, r.y() + 4, 22, 10);
    toggle(g, breaker, input.enabled(), state);
    // Action 5 with the input's index. The value is the inverse of the current state (1 when off,
    // 0 when on), the state a click would switch to.
    state.hits().add(new Hit(breaker, BatteryControllerSetPacket.ACTION_INPUT_ENABLED, input.index(), input.enabled() ? 0 : 1));
    g.text(g.fit(BatteryText.inputWhat(input), breaker.x() - x - 3), x, r.y() + 5,
        input.strayPanel() ? WARN : input.wired() ? TEXT : FAINT);
    // The status line is chosen in order: isolated, flowing in, banks on this port moving or idle,
    // plain idle, or nothing for an unwired port.
    String status = !input.enabled() ? "Isolated"
        : input.flow() > 0 ? "+" + fe(input.flow()) + " FE/t in"
        : input.tanks() > 0
        ? input.bankMove() > 0 ? "Banks moving " + fe(input.bankMove()) + " FE/t" : "Banks idle"
        : input.wired() ? "Idle" : "";
    g.text(g.fit(status, r.right() - x - 4), x, r.y() + 16,
        !input.enabled() ? CRIT : input.flow() > 0 ? OK : DIM);
    if (r.h() >= 38) {
      // A thin bar: this input's share of all generation.
      int by = r.y() + 27;
      int bw = r.right() - x - 5;
      g.fill(x, by, x + bw, by + 3, BG);
      // Generation is floored at 1 to avoid dividing by zero. The fill is the input's share capped
      // at the whole bar; flow 150 of 600 on a 100 px bar fills 25 px.
      int gen = Math.max(1, view.generation());
      if (input.enabled() && input.flow() > 0) {
        g.fill(x, by, x + Math.round(bw * Math.min(1f, (float) input.flow() / gen)), by + 3, OK);
      }
      if (input.storeFlow() > 0 && r.h() >= 44) {
        g.text(g.fit("capacitor +" + fe(input.storeFlow()), bw), x, by + 5, STORE);
      }
    }
  }

  private static void outputRow(BatteryCanvas g, PduRect r, BatteryView.Output o, BatteryView view,
                                State state) {
    // Hover lightens the card only for wired outputs, since unwired ones add no select hit; the
    // accent outline marks the selection either way.
    card(g, r, state.selected() == o.index(),
        r.contains(state.mouseX(), state.mouseY()) && o.wired());
    state.region("output." + o.index(), r);
    int col = reasonColour(o);
    // The badge sits on the right edge, showing the 1-based number the player sees, with its
    // stripe on the right side.
    badge(g, r.right() - 14, r.y(), r.h(), String.valueOf(o.index() + 1), col, false);
    int x = r.x() + 5;
    // 18 px on the right are kept clear of the badge; the tier chip and the amounts are
    // right-aligned to this edge.
    int right = r.right() - 18;
    String tier = o.tier().getDisplayName().toUpperCase(Locale.ROOT);
    // The tier chip is right-aligned, and the description is fitted to end 4 px before it.
    if (o.wired()) {
      int tw = g.width(tier) + 6;
      g.outline(right - tw, r.y() + 3, tw, 11, alpha(tierColour(o.tier()), 136));
      g.text(tier, right - tw + 3, r.y() + 5, tierColour(o.tier()));
      g.text(g.fit(BatteryText.outputWhat(o), right - tw - x - 4), x, r.y() + 5, TEXT);
    } else {
      g.text("Not wired", x, r.y() + 5, FAINT);
    }
    // Unwired rows stop after their caption: no bar, no lines below, and no select hit, so they
    // cannot be opened from here.
    if (!o.wired()) {
      return;
    }
    // Granted against asked: the unmet part of the ask shows amber.
    int by = r.y() + 16;
    String amounts = fe(o.flow()) + " / " + fe(o.asked());
    int aw = g.width(amounts);
    int bw = Math.max(10, right - x - aw - 6);
    g.fill(x, by, x + bw, by + 5, BG);
    // Both widths use the larger of asked and granted (at least 1). Asked 200 and flow 120 on a
    // 100 px bar give got 60 and want 100, so 60 to 100 shows amber. If flow exceeds asked, want
    // is smaller than got and no amber is drawn.
    int scale = Math.max(1, Math.max(o.asked(), o.flow()));
    int got = Math.round(bw * Math.min(1f, (float) o.flow() / scale));
    int want = Math.round(bw * Math.min(1f, (float) o.asked() / scale));
    if (want > got) {
      g.fill(x + got, by, x + want, by + 5, alpha(WARN, 136));
    }
    // The granted part is painted after the amber so it sits over the start of the bar.
    if (got > 0) {
      g.fill(x, by, x + got, by + 5, alpha(col, 204));
    }
    g.text(amounts, right - aw, by - 1, o.flow() > 0 ? TEXT : DIM);
    if (r.h() >= 34) {
      g.text(g.fit(BatteryText.outputWhy(o, view), right - x), x, r.y() + 25,
          col == OK ? DIM : col);
    }
    if (r.h() >= 46) {
      g.text(g.fit((o.enabled() ? "On" : "Off") + ", " + BatteryText.modeWords(o)
              + (o.floorPct() > 0 ? ", floor " + o.floorPct() + "%" : ", no floor")
              + (o.storeFlow() > 0 ? ", capacitor +" + fe(o.storeFlow()) : ""), right - x), x,
          r.y() + 36, FAINT);
    }
    // The whole card is the select hit and it is added after drawing. The value is always 0; the
    // index carries the output.
    state.hits().add(new Hit(r, A_SELECT, o.index(), 0));
  }

  // ======== the band ruler ========

  /**
   * The ruler's left edge and width in one int, 16 bits apiece, carried on a
   * hit so a drag can map a pixel back to a percent.
   */
  public static int packRuler(int x0, int rw) {
    // Only the low 16 bits of each part survive. x0 30 and rw 300 pack to 30 × 65536 + 300 =
    // 1966380.
    return (x0 & 0xFFFF) << 16 | (rw & 0xFFFF);
  }

  /**
   * The unsigned shift plus mask recovers x0 without sign extension even when x0 was 32768 or
   * more.
   */
  public static int rulerX0(int packed) {
    return packed >>> 16 & 0xFFFF;
  }

  public static int rulerSpan(int packed) {
    return packed & 0xFFFF;
  }

  /**
   * The edge codes map to handles as described in bandRuler. pct places the mark; an empty name
   * draws no label, only a handle or nothing.
   */
  private record Mark(int edge, int pct, String name, String why, int colour) {
  }

  /**
   * The reserve band, drawn against the charge it steers, with a handle on
   * each edge that can be dragged. Returns the edge that is lit: a hovered
   * handle, else {@code hot}.
   */
  private static int bandRuler(BatteryCanvas g, PduRect p, BatteryView view,
                               State state, int hot) {
    // The taller band has room for a second line under each mark's name.
    boolean labels = p.h() >= BAND_H;

    // "THE BAND" and the meaning sentence share the first line; the label zone starts 12 px lower.
    g.text("THE BAND", p.x() + 1, p.y(), FAINT);
    int meaningX = p.x() + 1 + g.width("THE BAND") + 8;
    // The whole band rectangle deselects. It is added before the pin and handle hits that lie
    // inside it, so those later entries sit over it in list order.
    state.hits().add(new Hit(p, A_DESELECT, -1, 0));

    int ruleH = RULER_H;
    // top is the label zone, zoneH tall (two lines or one), and y, 3 px under it, is the ruler's
    // top edge.
    int top = p.y() + 12;
    int zoneH = labels ? 18 : 9;
    int y = top + zoneH + 3;

    // The ruler is drawn rw+1 wide from x0, so 0 % maps to x0 and 100 % to x0+rw, the last inner
    // pixel.
    int x0 = p.x() + 1, rw = p.w() - 3;
    // Without banks only an empty ruler is drawn. It returns -1, no edge lit, and adds no handle
    // or pin hits.
    if (view.capacity() <= 0) {
      g.text(g.fit("No banks: wire a Capacitor Bank to an input, and the band has a reserve to steer.",
          p.right() - meaningX - 1), meaningX, p.y(), WARN);
      g.fill(x0, y, x0 + rw + 1, y + ruleH, BG);
      g.outline(x0, y, rw + 1, ruleH, STROKE);
      return -1;
    }
    g.text(g.fit(bandMeaning(view), p.right() - meaningX - 1), meaningX, p.y(),
        stanceColour(view.stance()));
    FeBandSettings s = view.band();
    // The band is computed from capacity, the Critical want, the full rate and 1200 ticks per
    // minute, the same call bandPanel makes, so both show the same edges.
    FeReserveBand.Band b = s.band(view.capacity(), view.bandWant(), view.fullRate(), 1200);
    int soc = view.socPct();
    int floor = b.floorPct();
    int ceiling = b.ceilingPct();
    // Healthy is never drawn below the top; a board hold above the floor replaces the floor as the
    // top of the red zone.
    int healthy = Math.max(ceiling, view.healthyPct());
    // A board's night hold can raise the held zone above the floor.
    int hold = view.holdPct() > floor ? view.holdPct() : floor;
    // spent is where the amber zone ends; when the hold is above the top, it is the hold and the
    // amber zone is empty.
    int spent = Math.max(ceiling, hold);

    int socX = rulerPx(x0, rw, soc);

    // In minutes with no Critical want, only the healthy handle can move.
    boolean minutes = s.unit() == FeBandSettings.Unit.MINUTES && view.bandWant() <= 0;
    // Edges 0 to 2 are floor, top and healthy, in handle-index order.
    int[] edges = {floor, ceiling, healthy};
    // The row hovered in the band panel lights its handle unless the mouse is over a handle
    // itself.
    int overHandle = hot;
    // Each handle's hover box is 9 by 20 starting 6 px above the ruler, the same box its hit uses
    // below. When boxes overlap, the higher edge wins because it is tested last.
    for (int i = 0; i < 3; i++) {
      // Floor and top are skipped in minutes mode with no Critical want, since only healthy is
      // armed then.
      if (minutes && i < 2) continue;
      int hx = rulerPx(x0, rw, edges[i]);
      if (new PduRect(hx - 4, y - 6, 9, 20).contains(state.mouseX(), state.mouseY())) {
        overHandle = i;
      }
    }

    // The four zones go left to right; a zone whose end is not past its start is skipped by
    // rulerZone.
    g.fill(x0, y, x0 + rw + 1, y + ruleH, BG);
    rulerZone(g, x0, rw, y, socX, 0, hold, CRIT);
    rulerZone(g, x0, rw, y, socX, hold, spent, WARN);
    rulerZone(g, x0, rw, y, socX, spent, healthy, INFO);
    rulerZone(g, x0, rw, y, socX, healthy, 100, OK);
    // The part of the held zone that the hold added is hatched.
    if (hold > floor) {
      // The floor-to-hold span is hatched at every fourth diagonal, inside the ruler's one pixel
      // border.
      int seam = rulerPx(x0, rw, view.holdPct());
      for (int fx = rulerPx(x0, rw, floor); fx < seam; fx++) {
        for (int fy = y + 1; fy < y + ruleH - 1; fy++) {
          if (((fx + fy) & 3) == 0) g.fill(fx, fy, fx + 1, fy + 1, alpha(INFO, 221));
        }
      }
    }

    // Ticks every ten percent.
    for (int t = 10; t < 100; t += 10) {
      int tx = rulerPx(x0, rw, t);
      g.fill(tx, y + ruleH - 3, tx + 1, y + ruleH - 1, alpha(TEXT, 80));
    }

    // One word per zone, inside it and clear of the needle.
    rulerWord(g, x0, rw, y, socX, 0, hold, hold > floor ? "HELD" : "CRITICAL ONLY", CRIT);
    // Each word is centred in its zone, and rulerWord drops any word that does not fit, so empty
    // or narrow zones stay unlabelled.
    rulerWord(g, x0, rw, y, socX, hold, spent, "NOTHING COMES BACK", WARN);
    rulerWord(g, x0, rw, y, socX, spent, healthy, "DRAWN DOWN", INFO);
    rulerWord(g, x0, rw, y, socX, healthy, 100, "SPENT FREELY", OK);
    // The outline is drawn after fills and words so the border stays crisp over the zone edges.
    g.outline(x0, y, rw + 1, ruleH, STROKE);
    state.region("ruler", new PduRect(x0, y, rw + 1, ruleH));

    // The output floor pins, before the needle so the needle paints over them.
    // Their x-extents are kept so the charge label can avoid them.
    List<int[]> pinRects = new ArrayList<>();
    // Only wired outputs with a floor above 0 get a pin. The pin turns amber once the charge is
    // below it and accent for the selected output.
    for (BatteryView.Output o : view.outputs()) {
      if (!o.wired() || o.floorPct() <= 0) continue;
      int ax = rulerPx(x0, rw, o.floorPct());
      boolean chosen = state.selected() == o.index();
      // Amber once the charge has fallen below the pin.
      int pinColour = chosen ? ACCENT : soc < o.floorPct() ? WARN : DIM;
      // The pin is a dotted vertical line, one pixel every two rows inside the ruler's border.
      for (int y2 = y + 1; y2 < y + ruleH - 1; y2 += 2) g.fill(ax, y2, ax + 1, y2 + 1, pinColour);
      // A badge under the rule, numbered to match the output cards.
      String pn = String.valueOf(o.index() + 1);
      int pw = g.width(pn) + 4;
      // The numbered badge is centred under the pin, just below the ruler, and lightens when
      // hovered.
      PduRect pr = new PduRect(ax - pw / 2, y + ruleH + 1, pw, 10);
      boolean ph = pr.contains(state.mouseX(), state.mouseY());
      g.fill(pr.x(), pr.y(), pr.right(), pr.bottom(), alpha(pinColour, ph ? 112 : 64));
      g.outline(pr.x(), pr.y(), pr.w(), pr.h(), chosen || ph ? TEXT : pinColour);
      g.text(pn, pr.x() + 2, pr.y() + 1, TEXT);
      // The recorded extent is the badge widened by 4 px each side, giving the charge label room.
      pinRects.add(new int[]{pr.x() - 4, pr.right() + 4});
      // The hit carries the output index and the packed ruler geometry, so a drag on the pin can
      // turn a pixel back into a percent.
      state.hits().add(new Hit(pr, A_FLOOR_PIN, o.index(), packRuler(x0, rw)));
    }

    // The needle, with a dark edge either side and a small foot under the rule.
    g.fill(socX - 2, y + 1, socX - 1, y + ruleH - 1, alpha(BG, 204));
    g.fill(socX + 1, y + 1, socX + 2, y + ruleH - 1, alpha(BG, 204));
    // The needle is 2 px wide and runs 1 px past the ruler at each end. Together with the two rows
    // under it, it forms a foot widening to 4 px.
    g.fill(socX - 1, y - 1, socX + 1, y + ruleH + 1, TEXT);
    g.fill(socX - 1, y + ruleH + 1, socX + 1, y + ruleH + 2, TEXT);
    g.fill(socX - 2, y + ruleH + 2, socX + 2, y + ruleH + 3, TEXT);
    // The charge in words beside the needle: right of it, else left of it,
    // else shortened, stepping aside from any pin badge.
    int net = view.bankCharged() - view.bankDrawn();
    // Net bank flow is charged minus drawn. Net 0 omits the trend, so "55% now, 1.2k" stands
    // alone.
    String socWords = soc + "% now, " + fe(view.stored())
        + (net < 0 ? ", falling " + fe(-net) + " FE/t"
        : net > 0 ? ", rising " + fe(net) + " FE/t" : "");
    int labelY = y + ruleH + 3;
    int lx = socX + 5;
    // The label goes right of the needle unless it runs off the band or crosses a pin badge. Then
    // it tries the left, and if that fails too it drops to the short "NN% now" form, first right
    // and then left. The last left placement is not checked again.
    if (lx + g.width(socWords) > p.right()
        || pinsCross(pinRects, lx, lx + g.width(socWords))) {
      lx = socX - 5 - g.width(socWords);
      if (lx < p.x() || pinsCross(pinRects, lx, lx + g.width(socWords))) {
        socWords = soc + "% now";
        lx = socX + 5;
        if (pinsCross(pinRects, lx, lx + g.width(socWords)) || lx + g.width(socWords) > p.right()) {
          lx = socX - 5 - g.width(socWords);
        }
      }
    }
    g.text(socWords, lx, labelY, TEXT);

    // The marks above the rule. Edges 0-2 are floor, top and healthy; 3 is
    // the hold; 4 and 5 are the top and floor drawn without words, when the
    // hold speaks for them.
    List<Mark> marks = new ArrayList<>();
    // With a hold, the floor gets a wordless mark (edge 5); the HOLD mark below names the held
    // zone instead.
    if (hold > floor) {
      // Otherwise, when floor and top coincide, one mark names both, or reads "NO FLOOR" at 0 %.
      marks.add(new Mark(5, floor, "", "", CRIT));
    } else if (floor == ceiling) {
      // One edge is both floor and top, and its name says so.
      marks.add(new Mark(0, floor, floor == 0 ? "NO FLOOR" : "FLOOR, TOP " + floor + "%",
          edgeWhy(view, 0, b), CRIT));
    }
    // Separate floor and top marks are added when they differ, or when a hold is present.
    if (floor != ceiling || hold > floor) {
      if (hold <= floor) {
        marks.add(new Mark(0, floor, "FLOOR " + floor + "%", edgeWhy(view, 0, b), CRIT));
      }
      // A top inside the hold is named by the hold.
      boolean holdOwns = hold > floor && ceiling <= view.holdPct();
      // A top at or under the hold is drawn without words as edge 4; otherwise it gets its own TOP
      // label.
      marks.add(holdOwns
          ? new Mark(4, ceiling, "", "", WARN)
          : new Mark(1, ceiling, "TOP " + ceiling + "%", edgeWhy(view, 1, b), WARN));
    }
    if (hold > floor) {
      // The hold mark (edge 3) is labelled but never armed, since only edges 0 to 2 can be
      // dragged.
      marks.add(new Mark(3, view.holdPct(), "HOLD " + view.holdPct() + "%", "a board's night", INFO));
    }
    marks.add(new Mark(2, healthy, "HEALTHY " + healthy + "%", edgeWhy(view, 2, b), OK));

    // Labels left to right, each stepped clear of the one before.
    marks.sort((a, c) -> Integer.compare(a.pct(), c.pct()));
    // Labels are stepped in sorted percent order; nameEnd tracks the right end of the previous
    // label.
    int nameEnd = Integer.MIN_VALUE;
    for (Mark m : marks) {
      int mx = rulerPx(x0, rw, m.pct());
      // Wordless marks 4 and 5 stand for top and floor, so their handles and hits report edges 1
      // and 0.
      int edge = m.edge() == 4 ? 1 : m.edge() == 5 ? 0 : m.edge();
      // Armed means draggable: edges 0 to 2, except floor and top in minutes mode with no Critical
      // want.
      boolean arm = edge <= 2 && (!minutes || edge >= 2);
      boolean lit = overHandle == edge && arm;
      if (!m.name().isEmpty()) {
        // The why-line appears only on the tall band; the label box is as wide as the wider of its
        // two lines plus 4.
        String named = labels ? m.why() : "";
        int pw = Math.max(g.width(m.name()), g.width(named)) + 4;
        // A label starts at its mark, flips to end at the mark if it would run off the right, then
        // moves right to clear the previous label by 6. A mark at 140 after a label ending at 150
        // starts its label at 156.
        int sx = mx - 1;
        if (sx + pw > p.right()) sx = mx - pw + 2;
        if (sx < nameEnd + 6) {
          sx = nameEnd + 6;
        }
        int lineTop = top + zoneH;
        int stroke = lit ? ACCENT : alpha(TEXT, 112);
        g.fill(mx, lineTop, mx + 1, y - 4, stroke);
        // A dotted leader to a label that was stepped away from its mark.
        if (sx > mx + 1 || sx + pw < mx) {
          for (int xx = Math.min(mx, sx + 1); xx < Math.max(mx + 1, sx + 2); xx += 2) {
            g.fill(xx, lineTop, xx + 1, lineTop + 1, stroke);
          }
        }
        // The lit edge's label gets a raised accent box, and its stem is drawn in accent.
        if (lit) {
          g.fill(sx, top - 1, sx + pw, top + zoneH, RAISED);
          g.outline(sx, top - 1, pw, zoneH + 1, ACCENT);
        }
        g.text(m.name(), sx + 2, top, lit ? TEXT : m.colour());
        if (labels) g.text(named, sx + 2, top + 9, lit ? ACCENT : DIM);
        nameEnd = sx + pw;
        // Labelled edges that cannot be dragged get a plain stem down to the ruler instead of a
        // handle.
        if (!arm && m.edge() <= 2) {
          g.fill(mx, y - 4, mx + 1, y, stroke);
        }
      }
      // Armed marks get a small handle and a hit with the same 9 by 20 box as the hover test
      // above. Wordless marks draw their handle dimmer, at alpha 112 instead of 176.
      if (arm) {
        int tick = lit ? ACCENT : alpha(ACCENT, m.edge() >= 4 ? 112 : 176);
        g.fill(mx - 2, y - 4, mx + 3, y - 1, tick);
        g.fill(mx - 1, y - 1, mx + 2, y, tick);
        state.hits().add(new Hit(new PduRect(mx - 4, y - 6, 9, 20),
            A_BAND_HANDLE, edge, packRuler(x0, rw)));
      }
    }
    // The lit edge is returned so bandPanel can highlight the matching row.
    return overHandle;
  }

  /** Does any recorded output pin's extent overlap (x, x2)? */
  private static boolean pinsCross(List<int[]> rects, int x, int x2) {
    // Open interval test: a label ending exactly where a pin extent starts does not count as
    // crossing.
    for (int[] e : rects) if (x < e[1] && e[0] < x2) return true;
    return false;
  }

  private static int rulerPx(int x0, int rw, int pct) {
    // The percent is clamped to 0 to 100 before scaling. x0 10, rw 300 and 33 % give 10 +
    // round(99.0) = 109.
    return x0 + Math.round(rw * Math.max(0, Math.min(100, pct)) / 100f);
  }

  /** One zone, split where the charge is: strong below the needle, faint above. */
  private static void rulerZone(BatteryCanvas g, int x0, int rw, int y, int socX,
                                int fromPct, int toPct, int colour) {
    // An empty or inverted zone draws nothing. Otherwise the needle is clamped into the zone: the
    // part below it is drawn at alpha 154 and the part above at 44.
    if (toPct <= fromPct) return;
    int left = rulerPx(x0, rw, fromPct), right = rulerPx(x0, rw, toPct);
    int held = Math.min(right, Math.max(left, socX));
    if (held > left) g.fill(left, y + 1, held, y + RULER_H - 1, alpha(colour, 154));
    if (right > held) {
      g.fill(held, y + 1, right, y + RULER_H - 1, alpha(colour, 44));
    }
  }

  /** One word for the middle of a zone, fitted to whichever side of the needle has room. */
  private static void rulerWord(BatteryCanvas g, int x0, int rw, int y, int socX,
                                int fromPct, int toPct, String word, int colour) {
    // The zone is inset 3 px each side. If the needle is inside it (with 3 px of slack), the word
    // keeps to the wider side, stopping 4 px short of the needle. With left 100, right 200 and the
    // needle at 130, the word is centred between 134 and 200.
    int left = rulerPx(x0, rw, fromPct) + 3, right = rulerPx(x0, rw, toPct) - 3;
    int ww = g.width(word);
    int pl = left, pr = right;
    if (socX > left - 3 && socX < right + 3) {
      if (socX - left >= right - socX) {
        pr = socX - 4;
      } else {
        pl = socX + 4;
      }
    }
    // A word that does not fit its space is not drawn at all.
    if (ww <= pr - pl) {
      int textX = (pl + pr) / 2 - ww / 2;
      // A word wholly left of the needle sits on the strong fill and is drawn light.
      int wordColour = textX + ww <= socX ? alpha(TEXT, 224) : colour;
      g.text(word, textX, y + 3, wordColour);
    }
  }

  /** The band in words: what the current stance means at this charge. */
  static String bandMeaning(BatteryView view) {
    // The Critical sentence depends on whether a board hold has raised the floor above the
    // configured one.
    int soc = view.socPct();
    return switch (view.stance()) {
      case SURPLUS -> "Surplus at " + soc + "%: spent freely, up to "
          + fe(view.sustainedDraw()) + " FE/t.";
      case NOMINAL -> "Nominal at " + soc + "%: ordinary load may take "
          + fe(view.sustainedDraw()) + " FE/t, and shed machines come back.";
      case CONSERVE -> "Conserve at " + soc + "%: ordinary load may take "
          + fe(view.sustainedDraw()) + " FE/t, and nothing shed comes back.";
      case CRITICAL -> view.holdPct() > view.configuredFloorPct()
          ? "Critical at " + soc + "%: a board's night hold keeps " + view.holdPct()
          + "%; only Critical draws."
          : "Critical at " + soc + "%: only Critical draws, up to "
          + fe(view.criticalDraw()) + " FE/t.";
    };
  }

  /** Minutes of Critical's peak draw that a charge of {@code pct} holds, or -1 when there is none. */
  private static int minutesAt(BatteryView view, int pct) {
    // Minutes come from capacity × pct / 100 divided by the want × 1200 per minute. 1,000,000 FE
    // at 50 % with a want of 100 gives 500000 / 120000 = 4, rounded down. The sums use long so
    // capacity × pct cannot overflow.
    if (view.bandWant() > 0 && view.capacity() > 0) {
      return (int) ((long) view.capacity() * pct / 100L / (view.bandWant() * 1200L));
    }
    return -1;
  }

  /** {@code value} as a percent of {@code capacity}, rounded up and capped at 100. */
  private static int pctUp(long value, int capacity) {
    // Rounds up so any charge above zero reads at least 1 %: 1 FE of 1000 gives (100+999)/1000 =
    // 1. A value or capacity of zero or less gives 0.
    return value > 0 && capacity > 0
        ? (int) Math.min(100, (Math.min(value, capacity) * 100L + capacity - 1) / capacity)
        : 0;
  }

  /** Why an edge sits where it does. */
  private enum EdgeWhy { SET, NO_WANT, MINUTES, CAPPED, RATE }

  /**
   * Percent mode is always SET. In minutes mode the edge's minutes are first turned into FE
   * through the want. The healthy edge is also lifted to the floor's charge plus a minute at the
   * full rate. CAPPED wins when that need exceeds the cap and the edge sits on it. NO_WANT follows
   * for floor and top, then RATE for a healthy edge above what its minutes alone need. Everything
   * else is MINUTES.
   */
  private static EdgeWhy edgeReason(BatteryView view, int edge, FeReserveBand.Band b) {
    FeBandSettings s = view.band();
    if (s.unit() == FeBandSettings.Unit.PERCENT) return EdgeWhy.SET;
    int pct = edge == 0 ? b.floorPct()
        : edge == 1 ? b.ceilingPct() : Math.max(b.ceilingPct(), view.healthyPct());
    long net = (long) view.bandWant() * s.edge(edge) * 1200L;
    // The healthy edge also needs a minute at the full rate above the floor.
    long lifted = edge < 2 ? net
        : Math.max(net, (long) view.capacity() * b.floorPct() / 100L
        + view.fullRate() * 1200L);
    // Both conditions are needed: the requirement is over the cap, and the resulting percent
    // actually sits at the cap.
    boolean capped = pctUp(lifted, view.capacity()) > s.cap(edge)
        && pct == s.cap(edge);
    if (capped) return EdgeWhy.CAPPED;
    if (view.bandWant() <= 0 && edge < 2) return EdgeWhy.NO_WANT;
    // Example: want 100 and 5 minutes gives net 600,000. On a 10,000,000 FE bank that is 6 %, so a
    // healthy edge at 12 % reads RATE.
    if (edge == 2 && pctUp(net, view.capacity()) < pct) return EdgeWhy.RATE;
    return EdgeWhy.MINUTES;
  }

  /** A short note on why an edge is where it is, for the ruler's marks. */
  static String edgeWhy(BatteryView view, int edge, FeReserveBand.Band b) {
    // Each edge's percent is found the same way as on the ruler, and bandSpan turns it into
    // minutes where there is a want.
    int here = edge == 0 ? b.floorPct()
        : edge == 1 ? b.ceilingPct() : Math.max(b.ceilingPct(), view.healthyPct());
    int at = minutesAt(view, here);
    return switch (edgeReason(view, edge, b)) {
      case SET -> at < 0 ? "set" : "set, " + bandSpan(at);
      case NO_WANT -> "no Critical";
      case MINUTES -> view.band().edge(edge) + " min";
      case CAPPED -> at < 0 ? "capped" : "capped, " + bandSpan(at);
      case RATE -> "1 min at full rate";
    };
  }

  /** A span of minutes, in hours from two hours up. */
  static String bandSpan(int at) {
    // Values under 1, including the -1 "no want" marker, read "under 1 min"; from 120 up the hours
    // are whole. 45 gives "45 min" and 150 gives "2 h".
    return at < 1 ? "under 1 min" : at >= 120 ? at / 60 + " h" : at + " min";
  }

  /** The outputs that make up the Critical want, in the player's numbering. */
  private static String criticalSources(BatteryView view) {
    // An output counts if it is wired and either has a Critical share or is of Critical tier while
    // asking; numbers are 1-based.
    List<String> n = new ArrayList<>();
    for (BatteryView.Output o : view.outputs()) {
      if (o.wired() && (o.critical() > 0 || o.tier() == FePriority.CRITICAL && o.asked() > 0)) {
        n.add(String.valueOf(o.index() + 1));
      }
    }
    // With no sources the suffix is empty, so the row reads without brackets.
    if (n.isEmpty()) return "";
    return n.size() == 1 ? " (output " + n.get(0) + ")" : " (outputs "
        + String.join(", ", n) + ")";
  }

  /** The band settings: unit, defaults, and a slider per edge (with its cap in minutes). */
  private static void bandPanel(BatteryCanvas g, PduRect p, BatteryView view, State state, int hot) {
    // The panel's header line holds the title, the unit buttons, a summary sentence and Defaults;
    // the three edge rows follow.
    card(g, p, false, false);
    FeBandSettings s = view.band();
    boolean minutes = s.unit() == FeBandSettings.Unit.MINUTES;
    int x = p.x() + PAD - 2, y = p.y() + 5;

    g.bold("BAND", x, y + 1, TEXT);

    int cx = x + g.boldWidth("BAND") + PAD;
    // The "Measure" caption is shown only on panels at least 600 px wide.
    if (p.w() >= 600) {
      g.text("Measure", cx, y + 1, FAINT);
      cx += g.width("Measure") + 4;
    }
    // Both unit buttons use action 6, index 0 and the unit's ordinal as value; the second starts
    // on the first's last pixel.
    cx = segmentButton(g, cx, y - 1, "Minutes of Critical",
        minutes, state, BatteryControllerSetPacket.ACTION_BAND_UNIT, 0, FeBandSettings.Unit.MINUTES.ordinal());
    cx = segmentButton(g, cx, y - 1, "Percent",
        !minutes, state, BatteryControllerSetPacket.ACTION_BAND_UNIT, 0, FeBandSettings.Unit.PERCENT.ordinal());

    // Defaults is only clickable once the band has been changed.
    int bw = g.width("Defaults") + 8;
    // Defaults is right-aligned and drawn on every frame, but it gets its action 9 hit only when
    // the band is custom.
    PduRect defaults = new PduRect(p.right() - 6 - bw, y - 1, bw, 12);
    boolean defaultsHot = view.bandCustom() && defaults.contains(state.mouseX(), state.mouseY());
    g.fill(defaults.x(), defaults.y(), defaults.right(), defaults.bottom(),
        view.bandCustom() ? alpha(ACCENT, defaultsHot ? 0x55 : 0x30) : BG);
    g.outline(defaults.x(), defaults.y(), defaults.w(), defaults.h(),
        view.bandCustom() ? ACCENT : STROKE);
    g.text("Defaults", defaults.x() + 4, y + 1, view.bandCustom() ? TEXT : FAINT);
    if (view.bandCustom()) state.hits().add(new Hit(defaults, BatteryControllerSetPacket.ACTION_BAND_DEFAULTS, 0, 0));

    // Minutes of Critical's peak the stored charge would carry, or -1 without a want.
    int at = view.bandWant() <= 0 ? -1 : (int) (view.stored() / (view.bandWant() * 1200L));
    // The stored minutes are stored charge over the want × 1200, rounded down. The row is fitted
    // into the gap between the unit buttons and Defaults.
    String row = view.bandWant() > 0
        ? "Critical peaks at " + fe(view.bandWant()) + " FE/t"
        + criticalSources(view) + "; " + bandSpan(at) + " of it in the banks"
        : minutes
        ? "No output is Critical: set one to CRIT, or measure by percent"
        : "No output is Critical";
    g.text(g.fit(row, defaults.x() - PAD - (cx + PAD)), cx + PAD, y + 1,
        view.bandWant() <= 0 && minutes ? WARN : DIM);
    state.region("bandhead", new PduRect(p.x() + PAD - 2, y - 1, defaults.right() - (p.x() + PAD - 2), 12));

    // Built with the same arguments as the ruler's band so the rows match its marks.
    FeReserveBand.Band b = s.band(view.capacity(), view.bandWant(), view.fullRate(), 1200);
    String[] names = {"Floor", "Top", "Healthy"};
    // The sliders start after a 38 px name column and are 22 % of the width in minutes mode,
    // leaving room for the cap slider, or 27 % in percent mode. vx leaves 38 px after the slider
    // for its value label.
    int sx = p.x() + PAD - 2 + 38, sw = Math.round(p.w() * (minutes ? 0.22f : 0.27f));
    int sx1 = sx + sw + 5;
    int vx = sx1 + 38;
    // The charge each edge stands for, with the percent or the minutes beside it.
    String[] aux = new String[3];
    // vw ends as the widest equivalence text plus 8, so the cap column lines up across all three
    // rows.
    int vw = 0;
    for (int i = 0; i < 3; i++) {
      int pct = i == 0 ? b.floorPct()
          : i == 1 ? b.ceilingPct() : Math.max(b.ceilingPct(), view.healthyPct());
      int at2 = minutesAt(view, pct);
      // Each row shows the FE the edge stands for, and the percent in minutes mode or the minutes
      // in percent mode; an edge at 0 % reads "= nothing".
      aux[i] = pct > 0 && view.capacity() > 0
          ? minutes ? "= " + fe((long) view.capacity() * pct / 100L) + ", " + pct + "%"
          : "= " + fe((long) view.capacity() * pct / 100L) + (at2 >= 0 ? ", " + bandSpan(at2) : "")
          : "= nothing";
      vw = Math.max(vw, g.width(aux[i]) + 8);
    }
    int px = vx + vw;
    // In minutes mode the note column starts after "max", the 40 px cap slider, its value label
    // and 6 px; in percent mode it starts where the cap column would be.
    int nx = minutes ? px + g.width("max") + 4 + 40 + 5 + g.width("100%") + 6 : px;
    int sMax = minutes ? BAND_SLIDER_MINUTES : 100;
    // The marker on each slider: the stored minutes, or the charge in percent.
    int daylight = minutes ? at : view.socPct();
    for (int i = 0; i < 3; i++) {
      // Row positions match nowPage's hover test, so hot (a row or a hovered ruler handle) lights
      // the same row.
      int ry = p.y() + BAND_ROW_TOP + i * BAND_ROW_H;
      boolean rowHot = hot == i;
      if (rowHot) {
        g.fill(p.x() + 2, ry - 1, p.right() - 2, ry + BAND_ROW_H - 1, RAISED);
      }
      g.text(names[i], p.x() + PAD - 2, ry + 1, rowHot ? TEXT : FAINT);
      int edge = s.edge(i);
      // The slider value is clamped to its max. The blue marker shows the stored minutes or the
      // charge percent, and is hidden (passed as -1) when that exceeds the max, for example 150
      // stored minutes in minutes mode.
      slider(g, new PduRect(sx, ry, sw, 10), Math.min(edge, sMax),
          sMax, minutes ? edge + " min" : edge + "%",
          daylight > sMax ? -1 : daylight, state, A_BAND_TRACK, i);
      g.text(aux[i], vx, ry + 1, DIM);
      if (minutes) {
        g.text("max", px, ry + 1, FAINT);
        // The cap: the most of the bank this edge may reach, in percent.
        slider(g, new PduRect(px + g.width("max") + 4, ry, 40, 10),
            s.cap(i), 100, s.cap(i) + "%", -1, state, A_CAP_TRACK, i);
      }
      // bandNote's tone letter picks the colour: "w" amber, "i" blue, anything else dim.
      String[] why = bandNote(view, i, b);
      g.text(g.fit(why[0], p.right() - 6 - nx), nx, ry + 1,
          why[1].equals("w") ? WARN : why[1].equals("i") ? INFO : DIM);
    }
  }

  /**
   * Why an edge is where it is, as a sentence and a tone: "w" warns, "i"
   * informs, "n" is plain.
   */
  private static String[] bandNote(BatteryView view, int edge, FeReserveBand.Band b) {
    FeBandSettings s = view.band();
    // A hold above the floor explains both the floor and a top inside it, ahead of any reason
    // edgeReason would give.
    if (edge == 0 && view.holdPct() > b.floorPct()) {
      return new String[]{"Raised to " + view.holdPct() + "% by a board's night hold.", "i"};
    }
    if (edge == 1 && view.holdPct() > b.floorPct() && b.ceilingPct() <= view.holdPct()) {
      return new String[]{"Inside the hold until the board's supply is back.", "i"};
    }
    int at = minutesAt(view, edge == 0 ? b.floorPct()
        : edge == 1 ? b.ceilingPct() : Math.max(b.ceilingPct(), view.healthyPct()));
    // SET and MINUTES fall to the default, which states the rule of that edge itself.
    return switch (edgeReason(view, edge, b)) {
      case NO_WANT -> new String[]{"No Critical declared: nothing to keep.", "w"};
      case CAPPED -> new String[]{"Capped at " + s.cap(edge) + "%"
          + (at < 0 ? "." : ": holds " + bandSpan(at) + "."), "w"};
      case RATE -> new String[]{"Raised to last a minute at the full "
          + fe(view.fullRate()) + " FE/t.", "n"};
      default -> new String[]{switch (edge) {
        case 0 -> "Under it only Critical draws.";
        case 1 -> "Under it nothing shed comes back.";
        default -> "Above it the banks are spent freely.";
      }, "n"};
    };
  }

  // ======== the inspector: everything about one output ========

  private static void inspector(BatteryCanvas g, PduRect p, BatteryView view, State state) {
    // The card is drawn before the guard, so an invalid selection still leaves an empty outlined
    // strip.
    card(g, p, true, false);
    if (state.selected() < 0 || state.selected() >= view.outputs().size()
        || !view.outputs().get(state.selected()).wired()) {
      return;
    }
    BatteryView.Output o = view.outputs().get(state.selected());

    int x = p.x() + PAD - 2, y = p.y() + 5;
    g.bold("OUTPUT " + (o.index() + 1), x, y + 1, TEXT);
    x += g.boldWidth("OUTPUT " + (o.index() + 1)) + PAD;

    // The breaker: a wire the controller may not use at all.
    PduRect breaker = new PduRect(x, y, 22, 10);
    toggle(g, breaker, o.enabled(), state);
    // Action 0 with the output's index; the value is the inverse of the current state, as for the
    // input breakers.
    state.hits().add(new Hit(breaker, BatteryControllerSetPacket.ACTION_OUTPUT_ENABLED, o.index(), o.enabled() ? 0 : 1));
    x += 26;
    g.text(o.enabled() ? "Breaker on" : "Breaker off", x, y + 1, o.enabled() ? DIM : CRIT);
    // The step is always the width of "Breaker off", so the mode buttons do not shift when the
    // breaker is toggled.
    x += g.width("Breaker off") + 10;

    g.text("Mode", x, y + 1, FAINT);
    x += g.width("Mode") + 4;
    // Mode buttons are action 1, with the output index and the mode ordinal. SURPLUS is captioned
    // "Surplus"; the others use their label().
    for (BatteryOutputMode m : BatteryOutputMode.values()) {
      String name = m == BatteryOutputMode.SURPLUS ? "Surplus" : m.label();
      x = segmentButton(g, x, y - 1, name, o.mode() == m, state,
          BatteryControllerSetPacket.ACTION_OUTPUT_MODE, o.index(), m.ordinal());
    }

    // The tiers stay beside the modes when they fit, and otherwise open the second line.
    int tierW = g.width("Tier") + 4;
    // Each button adds its text plus 7: segmentButton's width of text plus 8, less the shared
    // border pixel.
    for (FePriority t : FePriority.values()) tierW += g.width(t.getShortName()) + 7;
    int tx = p.x() + PAD - 2, ty = p.y() + 20;
    // If the tier buttons fit after the modes they stay on line one. Otherwise they start line
    // two, and the floor slider follows them 10 px later.
    if (x + PAD + tierW <= p.right() - 6) {
      x += PAD;
      tierButtons(g, x, y, o, state);
    } else {
      tx = tierButtons(g, tx, ty, o, state) + 10;
    }

    int x2 = tx;
    g.text("Floor", x2, ty + 1, FAINT);
    x2 += g.width("Floor") + PAD - 2;
    // 34 px are kept after each slider for its value label.
    int valueW = 34;
    boolean limitMode = o.mode() == BatteryOutputMode.LIMIT;
    // With room, the Limit slider shares the floor's line; otherwise it takes the next one.
    boolean twoColumns = limitMode && p.right() - 6 - x2 >= 200 + g.width("Limit") + 6;
    // With two columns, the space after "Floor" is halved between the two sliders. 300 px left
    // with "Limit" 25 wide gives (300-25-6)/2 - 34 - 6 = 94.
    int fw = twoColumns ? (p.right() - 6 - x2 - g.width("Limit") - 6) / 2 - valueW - 6
        : p.right() - 6 - x2 - valueW;
    // The floor slider runs 0 to 95, shows "off" at 0, and marks the present charge.
    slider(g, new PduRect(x2, ty, Math.max(30, fw), 10), o.floorPct(),
        95, o.floorPct() > 0 ? o.floorPct() + "%" : "off",
        view.socPct(), state, A_FLOOR_TRACK, o.index());

    if (limitMode) {
      // Without room, Limit drops to a third line at y+35, and the mode blurb is not drawn because
      // it would share that line.
      int ly = twoColumns ? ty : p.y() + 35;
      int lx = twoColumns ? x2 + Math.max(30, fw) + valueW + 6 : p.x() + PAD - 2;
      g.text("Limit", lx, ly + 1, FAINT);
      int lx2 = lx + g.width("Limit") + 6;
      // The limit slider's max is the port rate, floored at 1 so the slider never divides by zero.
      slider(g, new PduRect(lx2, ly, Math.max(30, p.right() - 6 - lx2 - valueW), 10), o.limit(),
          Math.max(1, state.portRate()), fe(o.limit()),
          -1, state, A_LIMIT_TRACK, o.index());
      if (twoColumns) {
        g.text(g.fit(BatteryText.modeBlurb(o.mode()), p.w() - 12),
            p.x() + PAD - 2, p.y() + 37, DIM);
      }
    } else {
      g.text(g.fit(BatteryText.modeBlurb(o.mode()), p.w() - 12),
          p.x() + PAD - 2, p.y() + 37, DIM);
    }
  }

  /**
   * Tier buttons are action 4, with the output index and the tier ordinal; the return is where the
   * last button ends.
   */
  private static int tierButtons(BatteryCanvas g, int x, int y, BatteryView.Output o, State state) {
    g.text("Tier", x, y + 1, FAINT);
    x += g.width("Tier") + 4;
    for (FePriority tier : FePriority.values()) {
      x = segmentButton(g, x, y - 1, tier.getShortName(), o.tier() == tier, state,
          BatteryControllerSetPacket.ACTION_OUTPUT_PRIORITY, o.index(), tier.ordinal());
    }
    return x;
  }

  /** One button of a segmented choice; returns where the next one starts, sharing a border. */
  private static int segmentButton(BatteryCanvas g, int x, int y, String text, boolean selected,
                                   State state, int action, int index, int value) {
    // Each button is its text plus 8 wide and 12 high. Returning x+w-1 lets the next button share
    // this one's right border.
    int w = g.width(text) + 8;
    PduRect r = new PduRect(x, y, w, 12);
    boolean hot = r.contains(state.mouseX(), state.mouseY());
    g.fill(r.x(), r.y(), r.right(), r.bottom(),
        selected ? alpha(ACCENT, 68) : hot ? RAISED : BG);
    g.outline(r.x(), r.y(), r.w(), r.h(), selected ? ACCENT : hot ? HOT : STROKE);
    g.text(text, x + 4, y + 2, selected ? TEXT : DIM);
    state.hits().add(new Hit(r, action, index, value));
    return x + w - 1;
  }

  /**
   * A position along a fixed range, adjustable by click or drag.
   * {@code tickValue} (when in range) draws a small marker at that position;
   * -1 draws none.
   */
  private static void slider(BatteryCanvas g, PduRect r, int value, int max, String label,
                             int tickValue, State state, int action, int index) {
    // Every caller passes a max of at least 1 (95, 100, BAND_SLIDER_MINUTES, or a port rate
    // floored at 1), so the divisions here are defined.
    boolean hot = r.contains(state.mouseX(), state.mouseY());
    g.fill(r.x(), r.y() + 4, r.right(), r.y() + 6, hot ? HOT : STROKE);
    // Zero or below reads as an empty track.
    int fx = r.x() + Math.round((r.w() - 1) * Math.min(1f, Math.max(0, value) / (float) max));
    g.fill(r.x(), r.y() + 4, fx, r.y() + 6, ACCENT);
    // A track 101 wide with value 50 of 100 puts the knob at x+50; a tick value above max or below
    // 0 is not drawn.
    if (tickValue >= 0 && tickValue <= max) {
      int ox = r.x() + Math.round((r.w() - 1) * tickValue / (float) max);
      g.fill(ox, r.y() + 1, ox + 1, r.y() + 9, INFO);
    }
    // The 5 px knob is drawn after the fill and tick so it sits on top.
    g.fill(fx - 2, r.y(), fx + 3, r.y() + 10, hot ? TEXT : DIM);
    // The value, to the right of the track.
    g.text(label, r.right() + 5, r.y() + 1, TEXT);
    // The hit is 3 px wider and 2 px taller on each side than the track, and it carries max as its
    // value so a handler can turn a click position into a setting.
    state.hits().add(new Hit(new PduRect(r.x() - 3, r.y() - 2, r.w() + 6, r.h() + 4), action, index, max));
  }

  // ======== page 2: FORECAST ========

  private static void forecastPage(BatteryCanvas g, PduRect p, BatteryView view, State state) {
    // The chart takes the upper part of the page.
    int chartH = Math.max(60, Math.round(p.h() * 0.56f));
    // The chart takes 56 % of the page, at least 60 px; the milestone list and the assumptions
    // share the rest.
    PduRect chart = new PduRect(p.x(), p.y(), p.w(), chartH);
    chart(g, chart, view, state);
    state.region("chart", chart);

    // Below it, the milestone list and the assumptions side by side.
    int below = chart.bottom() + 8;
    // The milestone list takes 58 % of the width, and the assumptions the rest after a 6 px gap.
    PduRect next = new PduRect(p.x(), below, Math.round(p.w() * 0.58f), p.bottom() - below);
    PduRect assumes = new PduRect(next.right() + 6, below,
        p.right() - next.right() - 6, next.h());
    milestoneList(g, next, view);
    assumptions(g, assumes, view);
    state.region("next", next);
    state.region("assumes", assumes);
  }

  /**
   * The charge in the past and foreseen, split at the present, with the
   * supply in its own strip beneath when there is room.
   */
  private static void chart(BatteryCanvas g, PduRect p, BatteryView view, State state) {
    card(g, p, false, false);

    // 26 px on the left hold the percent labels, 20 on top the title and chips, and the bottom
    // margin the time axis.
    PduRect inner = new PduRect(p.x() + 26, p.y() + 20, p.w() - 32, p.h() - 32);
    // The supply strip exists only when the inner area is at least 60 high: 28 % of it, at least
    // 14. With inner height 100 the strip is 28 and the plot 65.
    int strip = inner.h() >= 60 ? Math.max(14, Math.round(inner.h() * 0.28f)) : 0;
    PduRect body = new PduRect(inner.x(), inner.y(), inner.w(), inner.h() - (strip > 0 ? strip + 7 : 0));
    PduRect lower = strip > 0 ? new PduRect(inner.x(), body.bottom() + 7, inner.w(), strip) : null;
    state.region("plot", body);
    if (lower != null) state.region("strip", lower);

    g.fill(body.x(), body.y(), body.right(), body.bottom(), BG);
    // The band's zones behind the trace.
    if (view.capacity() > 0) {
      // The band's zones lie behind the trace: floor zone, floor-to-top zone, and healthy to full.
      hZone(g, body, 0, view.floorPct(), alpha(CRIT, 38));
      hZone(g, body, view.floorPct(), view.ceilingPct(), alpha(WARN, 28));
      hZone(g, body, view.healthyPct(), 100, alpha(OK, 18));
    }
    // Grid lines every 25%.
    for (int pct = 0; pct <= 100; pct += 25) {
      // A 25 % grid with right-aligned labels just left of the plot.
      int y = pctY(body, pct);
      g.fill(body.x(), y, body.right(), y + 1, alpha(STROKE, 153));
      g.textRight(pct + "%", body.x() - 3, y - 4, FAINT);
    }

    // The split is fixed by PAST_SHARE: a 400 px plot puts now at 104 px.
    int splitX = body.x() + Math.round(body.w() * PAST_SHARE);
    PduRect past = new PduRect(body.x(), body.y(), splitX - body.x(), body.h());
    PduRect future = new PduRect(splitX, body.y(), body.right() - splitX, body.h());

    // The recorded charge: a line with the area under it filled.
    BatteryHistory h = state.history();
    // History needs two samples to draw a line. Samples are spread evenly over the past width
    // whatever their cadence, and each fills the area from the previous column to its own.
    if (h != null && h.count() > 1) {
      int lx = -1, ly = -1;
      for (int i = 0; i < h.count(); i++) {
        int x = past.x() + Math.round((past.w() - 1) * (i / (float) (h.count() - 1)));
        int y = pctY(body, h.socAt(i));
        g.fill(lx < 0 ? x : lx + 1, y, x + 1, body.bottom(), alpha(INFO, 34));
        if (lx >= 0) line(g, lx, ly, x, y, INFO);
        lx = x;
        ly = y;
      }
    } else {
      g.textCentred("gathering", past.centerX(), past.centerY() - 4, FAINT);
    }

    // The projected charge, dotted.
    byte[] out = view.outlook().trace();
    // Forecast points are spread evenly across the future width. pctY clamps each byte into 0 to
    // 100 %, so out-of-range entries sit on the edges.
    if (out.length > 1) {
      int px = -1, py = -1;
      for (int i = 0; i < out.length; i++) {
        int x = future.x() + Math.round((future.w() - 1) * (i / (float) (out.length - 1)));
        int y = pctY(body, out[i]);
        if (px >= 0) dotted(g, px, py, x, y, ACCENT);
        px = x;
        py = y;
      }

      // Milestones: a numbered marker where each falls, matching the list below.
      int n = 1;
      int lastLabelEnd = Integer.MIN_VALUE;
      int lastLabelY = Integer.MIN_VALUE;
      for (ReserveProjection.Milestone mm : view.outlook().milestones()) {
        // At most nine markers are drawn, the same cap as the list, so the numerals match.
        if (n > 9) break;
        // A milestone's x is its tick over 36000, the span the axis labels as 30 minutes; later
        // ticks are pinned to the right edge.
        int mx = future.x() + Math.round((future.w() - 1)
            * Math.min(1f, mm.tick() / 36000.0f));
        int my = pctY(body, mm.socPct());
        int col = milestoneColour(mm);
        // Only the first marker is recorded as a region.
        if (n == 1) {
          state.region("marker", new PduRect(mx - 2, my - 2, 5, 5));
        }
        // Each marker is a hollow 5 px square: the colour, then a background centre.
        g.fill(mx - 2, my - 2, mx + 3, my + 3, col);
        g.fill(mx - 1, my - 1, mx + 2, my + 2, BG);
        // A numeral that would land on the previous one is moved beside it.
        String label = String.valueOf(n);
        int tx = mx + 3, ty = Math.max(body.y() + 1, my - 10);
        // A numeral that would land within 9 px vertically of the previous one, and overlap it
        // horizontally, is placed just right of it on the same baseline.
        if (tx < lastLabelEnd + 2 && Math.abs(ty - lastLabelY) < 9) {
          tx = lastLabelEnd + 2;
          ty = lastLabelY;
        }
        g.text(label, tx, ty, col);
        lastLabelEnd = tx + g.width(label);
        lastLabelY = ty;
        n++;
      }
    } else if (view.capacity() > 0) {
      // The "working it out" note is shown only with banks; without them the future side stays
      // blank.
      g.textCentred("working it out", future.centerX(), future.centerY() - 4, FAINT);
    }

    // The strip is drawn before the now seam, so the seam crosses both the plot and the strip.
    if (lower != null) supplyStrip(g, lower, splitX, view, h);

    // Now: the seam both planes share.
    g.fill(splitX, body.y() - 2, splitX + 1, inner.bottom() + 2, DIM);
    String now = "now";
    g.textCentred(now, splitX, inner.bottom() + 3, DIM);
    // The now region runs from just above the plot down past the "now" caption.
    state.region("now", new PduRect(splitX - 1, body.y() - 2, 3, inner.bottom() + 12 - body.y()));

    // Tick marks every five minutes across the future, labelled every ten.
    for (int mm = 5; mm * 1200 <= 36000; mm += 5) {
      // Ticks fall every 5 minutes of 1200 ticks up to 36000, and every second one is labelled.
      // Labels are clamped so "+30m" does not run past the right edge.
      int x = future.x() + Math.round((future.w() - 1) * (mm * 1200 / 36000.0f));
      g.fill(x, inner.bottom(), x + 1, inner.bottom() + 2, FAINT);
      if (mm % 10 == 0) {
        g.text("+" + mm + "m", Math.min(inner.right() - g.width("+" + mm + "m"),
            x - g.width("+" + mm + "m") / 2), inner.bottom() + 3, FAINT);
      }
    }
    // How far back the recorded charge reaches.
    int cadence = BatteryHistory.CADENCE[BatteryHistory.clampRange(state.range())];
    // History reach is (count-1) × cadence ticks. 61 samples at a cadence of 20 read as the span
    // of 1200. Under two samples the label is blank.
    g.text(h != null && h.count() >= 2
        ? "-" + ReserveWords.span(Math.max(0, h.count() - 1) * cadence)
        : "", past.x(), inner.bottom() + 3, FAINT);

    g.text("CHARGE, PAST AND FORESEEN", p.x() + PAD - 2, p.y() + 4, FAINT);
    // Range chips go in the chart's title row, right-aligned.
    rangeChips(g, p, state);

    // Hover readout: the forecast right of now, the history left of it.
    if (inner.contains(state.mouseX(), state.mouseY())) {
      // Hovering anywhere in the plot or strip draws a vertical line and a readout.
      g.fill(state.mouseX(), body.y(), state.mouseX() + 1, inner.bottom(), alpha(TEXT, 136));
      String readout = "";
      // Right of now, the nearest forecast sample is chosen and each step is read as 600 ticks. On
      // a 201 px future, x offset 100 of 61 samples gives index 30, "in" span(18000). The supply
      // figure is added only if that sample exists.
      if (state.mouseX() >= splitX && out.length > 1) {
        float fr = (state.mouseX() - future.x()) / (float) Math.max(1, future.w() - 1);
        int i = Math.max(0, Math.min(out.length - 1, Math.round(fr * (out.length - 1))));
        int[] fore = view.outlook().supply();
        readout = "in " + ReserveWords.span(i * 600) + ": " + out[i] + "%"
            + (i < fore.length ? ", " + fe(fore[i]) + " FE/t in" : "");
      } else if (h != null && h.count() > 0) {
        // Left of now, back is the count of samples after i times the cadence, so the newest
        // sample reads as 0 ago.
        float fr = (state.mouseX() - past.x()) / (float) Math.max(1, past.w() - 1);
        int i = Math.max(0, Math.min(h.count() - 1, Math.round(fr * (h.count() - 1))));
        int back = (h.count() - 1 - i) * cadence;
        readout = ReserveWords.span(back) + " ago: " + h.socAt(i) + "%, " + fe(h.inAt(i)) + " FE/t in";
      }
      if (!readout.isEmpty()) {
        // The readout box is placed right of the mouse but pulled left so it never passes the
        // plot's right edge.
        int bw = g.width(readout) + 6, bx = Math.min(body.right() - bw, state.mouseX() + 4);
        g.fill(bx, body.y() + 1, bx + bw, body.y() + 11, alpha(BG, 232));
        g.outline(bx, body.y() + 1, bw, 10, STROKE);
        g.text(readout, bx + 3, body.y() + 2, TEXT);
      }
    }
  }

  /**
   * The supply in FE/t, on its own scale: recorded in and out left of now,
   * the forecast supply and the current ask right of it.
   */
  private static void supplyStrip(BatteryCanvas g, PduRect p, int splitX,
                                  BatteryView view, BatteryHistory h) {
    // The strip has its own scale, shared by every line in it.
    g.fill(p.x(), p.y(), p.right(), p.bottom(), BG);
    int[] fore = view.outlook().supply();
    int asked = view.asked();
    // The scale top is the largest of the current ask, every forecast supply value and every
    // recorded in or out, at least 1.
    long top = Math.max(1, asked);
    for (int v : fore) top = Math.max(top, v);
    boolean haveIn = h != null && h.count() > 1;
    if (haveIn) for (int i = 0; i < h.count(); i++) {
      top = Math.max(top, Math.max(h.inAt(i), h.outAt(i)));
    }

    final long peak = top;
    IntUnaryOperator y = v -> p.bottom() - 1
        - (int) Math.round((p.h() - 2) * Math.min(1.0, Math.max(0, v) / (double) peak));

    // The recorded lines use the past width to now: intake is a filled green line and output an
    // amber line.
    if (haveIn) {
      int wIn = splitX - p.x();
      int lx = -1, lyIn = -1, lyOut = -1;
      for (int i = 0; i < h.count(); i++) {
        int x = p.x() + Math.round((wIn - 1) * (i / (float) (h.count() - 1)));
        int yIn = y.applyAsInt(h.inAt(i));
        int yOut = y.applyAsInt(h.outAt(i));
        g.fill(lx < 0 ? x : lx + 1, yIn, x + 1, p.bottom(), alpha(OK, 42));
        if (lx >= 0) {
          line(g, lx, lyIn, x, yIn, alpha(OK, 170));
          line(g, lx, lyOut, x, yOut, alpha(WARN, 153));
        }
        lx = x;
        lyIn = yIn;
        lyOut = yOut;
      }
    }

    int wO = p.right() - splitX;
    // The forecast supply and the dotted ask line are drawn only when there are at least two
    // forecast points.
    if (fore.length > 1) {
      int px = -1, py = -1;
      for (int i = 0; i < fore.length; i++) {
        int x = splitX + Math.round((wO - 1) * (i / (float) (fore.length - 1)));
        int yy = y.applyAsInt(fore[i]);
        g.fill(px < 0 ? x : px + 1, yy, x + 1, p.bottom(), alpha(OK, 34));
        if (px >= 0) dotted(g, px, py, x, yy, OK);
        px = x;
        py = yy;
      }
      int askY = y.applyAsInt(asked);
      // The ask is drawn flat across the future at today's value.
      dotted(g, splitX, askY, p.right() - 1, askY, WARN);
      // Only the milestones that change the supply are marked here.
      for (ReserveProjection.Milestone mm : view.outlook().milestones()) {
        // Only sunrise, sunset and fuel-out change supply, so only they get a vertical line here.
        if (mm.kind() != ReserveProjection.Kind.SUN_UP
            && mm.kind() != ReserveProjection.Kind.SUN_DOWN
            && mm.kind() != ReserveProjection.Kind.FUEL_OUT) continue;
        int x = splitX + Math.round((wO - 1) * Math.min(1f, mm.tick() / 36000.0f));
        g.fill(x, p.y(), x + 1, p.bottom(), alpha(milestoneColour(mm), 153));
      }
    }

    g.outline(p.x(), p.y(), p.w(), p.h(), alpha(STROKE, 153));
    // The scale's top value.
    g.textRight(fe(peak), p.x() - 3, p.y(), FAINT);
    // The unit label needs at least 16 px, or it would collide with the top value.
    if (p.h() >= 16) g.textRight("FE/t", p.x() - 3, p.bottom() - 8, FAINT);
  }

  private static void rangeChips(BatteryCanvas g, PduRect p, State state) {
    // A chip's index is the range value it selects, and it is compared with state.range()
    // unclamped, so an out-of-range value highlights no chip.
    String[] names = {"1m", "5m", "15m"};
    // Laid out from the right edge, last chip first.
    int x = p.right() - PAD + 2;
    for (int i = names.length - 1; i >= 0; i--) {
      int w = g.width(names[i]) + 8;
      // Chips are placed from the right, each its text plus 8 wide with a 2 px gap; x ends at the
      // leftmost chip for the "past:" caption.
      x -= w + 2;
      PduRect r = new PduRect(x, p.y() + 2, w, 11);
      boolean sel = i == state.range();
      boolean hot = r.contains(state.mouseX(), state.mouseY());
      g.fill(r.x(), r.y(), r.right(), r.bottom(), sel ? alpha(ACCENT, 68) : hot ? RAISED : BG);
      g.outline(r.x(), r.y(), r.w(), r.h(), sel ? ACCENT : hot ? HOT : STROKE);
      g.text(names[i], r.x() + 4, r.y() + 2, sel ? TEXT : DIM);
      state.hits().add(new Hit(r, A_RANGE, i, i));
    }
    g.textRight("past:", x - 3, p.y() + 4, FAINT);
  }

  /** The forecast's milestones, numbered as on the chart. */
  private static void milestoneList(BatteryCanvas g, PduRect p, BatteryView view) {
    card(g, p, false, false);
    g.text("WHAT HAPPENS NEXT", p.x() + PAD - 2, p.y() + 4, FAINT);
    int y = p.y() + 16;
    List<ReserveProjection.Milestone> marks = view.outlook().milestones();

    // Without banks the list stops before the short-now line or any milestones.
    if (view.capacity() <= 0) {
      g.text(g.fit("Nothing to forecast without banks.", p.w() - 12), p.x() + PAD - 2, y, DIM);
      return;
    }

    // The short-now warning takes one line above the milestones without using a number.
    if (view.outlook().shortNow()) {
      g.text(g.fit("Now: an output is already short (see Now).", p.w() - 12),
          p.x() + PAD - 2, y, WARN);
      y += 11;
    }
    if (marks.isEmpty()) {
      g.text(g.fit("Nothing changes in the next " + ReserveWords.horizon() + ".", p.w() - 12),
          p.x() + PAD - 2, y, OK);
      return;
    }

    int n = 1;
    for (ReserveProjection.Milestone m : marks) {
      // The list stops once the next line would pass 3 px above the card's bottom, or after nine
      // entries, so it never numbers a milestone the chart did not mark.
      if (y + 9 > p.bottom() - 3) break;
      if (n > 9) break;
      String when = "in " + ReserveWords.span(m.tick());
      int col = milestoneColour(m);
      g.text(String.valueOf(n), p.x() + PAD - 2, y, col);
      g.text(when, p.x() + PAD - 2 + 10, y, DIM);
      // The reason column starts at a fixed 58 px after the "when" text, so reasons line up.
      int wx = p.x() + PAD - 2 + 10 + 58;
      String reason = ReserveWords.milestone(m);
      g.text(g.fit(reason, p.right() - wx - 4), wx, y, col);
      y += 11;
      n++;
    }
  }

  /** What the forecast takes for granted. */
  private static void assumptions(BatteryCanvas g, PduRect p, BatteryView view) {
    card(g, p, false, false);
    g.text("ASSUMES", p.x() + PAD - 2, p.y() + 4, FAINT);
    int w = p.w() - 12;
    int y = p.y() + 16;
    // Paragraphs are chained: each starts at the y returned by the one before.
    y = para(g, BatteryText.supplyAssumption(view), p.x() + PAD - 2, y, w, DIM, p.bottom());
    y = para(g, "The outputs keep asking " + fe(view.asked())
            + " FE/t; a panel sheds as it is metered, so past the first shortfall this is the worst case.",
        p.x() + PAD - 2, y, w, DIM, p.bottom());
    // The hold paragraph appears only when the hold raises the floor above its configured value.
    if (view.holdPct() > view.configuredFloorPct()) {
      y = para(g, "Weather: a board upstream expects to run " + fe(view.holdFe())
              + " FE short before its supply is back, so the floor is raised to "
              + view.holdPct() + "% (it is " + view.configuredFloorPct()
              + "% without the hold).",
          p.x() + PAD - 2, y, w, INFO, p.bottom());
    } else {
      y = para(g, "No weather hold: no board upstream has asked for charge to be kept back.",
          p.x() + PAD - 2, y, w, FAINT, p.bottom());
    }
    if (view.storeCount() > 0) {
      // The last paragraph's returned y is not needed.
      para(g, "Starter Capacitors refill first out of anything spare.", p.x() + PAD - 2, y, w, STORE, p.bottom());
    }
  }

  /** A word-wrapped paragraph that stops at {@code bottom}; returns the next y. */
  private static int para(BatteryCanvas g, String text, int x, int y, int w, int col, int bottom) {
    // Greedy wrap on single spaces. A line breaks only when it already has a word, so one word
    // wider than w still gets a line to itself and is fitted on the last line only.
    StringBuilder line = new StringBuilder();
    for (String word : text.split(" ")) {
      String tryLine = line.length() == 0 ? word : line + " " + word;
      if (g.width(tryLine) > w && line.length() > 0) {
        // When the next line would cross bottom-2, the rest of the paragraph is dropped and y is
        // returned without the 2 px paragraph gap.
        if (y + 9 > bottom - 2) return y;
        g.text(line.toString(), x, y, col);
        y += 10;
        line = new StringBuilder(word);
      } else {
        line = new StringBuilder(tryLine);
      }
    }
    // The last line is fitted to w and drawn only if it fits above bottom-2. With text three lines
    // long and room for two, only two are drawn.
    if (line.length() > 0 && y + 9 <= bottom - 2) {
      g.text(g.fit(line.toString(), w), x, y, col);
      y += 10;
    }
    // Lines are 10 px apart and paragraphs get 2 more.
    return y + 2;
  }

  // ======== page 3: RULES ========

  /** The five steps the controller takes each tick, each with today's reading. */
  private static void rulesPage(BatteryCanvas g, PduRect p, BatteryView view, State state) {
    // Steps 2, 4 and 5 are 30 px blocks, step 1 is 52 and step 3 grows with the outputs; each is
    // followed by a 4 px gap.
    int block = 30;
    int y = p.y();
    PduRect r1 = new PduRect(p.x(), y, p.w(), 52);
    step(g, r1, 1, "THE BAND", "How hard the banks may be spent, from how full they are.");
    state.region("step1", r1);
    if (view.capacity() > 0) {
      // The mini band is at most 160 px or a quarter of the width; its three text lines start 12
      // px to the right.
      int bw = Math.min(160, r1.w() / 4);
      bandBar(g, new PduRect(r1.x() + 22, r1.y() + 18, bw, 10), view);
      state.region("bandbar", new PduRect(r1.x() + 22, r1.y() + 16, bw, 22));
      int rx = r1.x() + 22 + bw + 12;
      g.text(g.fit(BatteryText.bandRule(view), r1.right() - rx - 6), rx, r1.y() + 16,
          stanceColour(view.stance()));
      g.text(g.fit(BatteryText.bandAllows(view), r1.right() - rx - 6), rx, r1.y() + 27, DIM);
      g.text(g.fit(BatteryText.bandWhy(view), r1.right() - rx - 6), rx, r1.y() + 38, FAINT);
    } else {
      g.text("No banks: nothing to steer.", r1.x() + 22, r1.y() + 16, WARN);
    }
    y += 56;

    PduRect r2 = new PduRect(p.x(), y, p.w(), block);
    step(g, r2, 2, "REFILL", "Generation held back for the banks before any output is served.");
    state.region("step2", r2);
    g.text(g.fit(BatteryText.claimRule(view), r2.w() - 30), r2.x() + 22, r2.y() + 16,
        view.chargeClaim() > 0 ? INFO : DIM);
    y += block + 4;

    // One 11 px line per output, with at least one line: three outputs give 16+33+3 = 52.
    int outH = 16 + 11 * Math.max(1, view.outputs().size()) + 3;
    PduRect r3 = new PduRect(p.x(), y, p.w(), outH);
    step(g, r3, 3, "OUTPUTS", "Breaker, then floor, then mode, then tier: highest tier served first.");
    state.region("step3", r3);
    // Each output's rule, followed by its outcome when there is room.
    int oy = r3.y() + 16;
    for (BatteryView.Output o : view.outputs()) {
      String rule = BatteryText.outputRule(o, view);
      int rw = g.width(rule);
      g.text(g.fit(rule, r3.w() - 30), r3.x() + 22, oy, o.wired() ? TEXT : FAINT);
      // An output's outcome is appended only when its rule plus 10 px leaves room, and it is
      // fitted into what remains.
      if (o.wired() && rw + 10 < r3.w() - 30) {
        g.text(g.fit(BatteryText.outputWhy(o, view), r3.w() - 30 - rw - 10),
            r3.x() + 22 + rw + 10, oy, reasonColour(o) == OK ? DIM : reasonColour(o));
      }
      oy += 11;
    }
    y += outH + 4;

    PduRect r4 = new PduRect(p.x(), y, p.w(), block);
    step(g, r4, 4, "STARTER CAPACITORS", "Reserve too: refilled before the banks, never from a machine's share.");
    state.region("step4", r4);
    g.text(g.fit(BatteryText.storeRule(view), r4.w() - 30), r4.x() + 22, r4.y() + 16,
        view.storeCharged() > 0 ? STORE : DIM);
    y += block + 4;

    // Step 5 is drawn only if its whole block fits above the page bottom.
    if (y + block <= p.bottom()) {
      PduRect r5 = new PduRect(p.x(), y, p.w(), block);
      step(g, r5, 5, "BANKS", "Whatever is left over.");
      state.region("step5", r5);
      g.text(g.fit(BatteryText.bankRule(view), r5.w() - 30), r5.x() + 22, r5.y() + 16,
          view.bankCharged() > 0 ? OK : DIM);
    }
  }

  /**
   * A numbered accent square, the bold step name, then the rule fitted into the rest of the line.
   */
  private static void step(BatteryCanvas g, PduRect p, int n, String name, String rule) {
    card(g, p, false, false);
    g.fill(p.x() + 5, p.y() + 4, p.x() + 15, p.y() + 14, alpha(ACCENT, 68));
    g.outline(p.x() + 5, p.y() + 4, 10, 10, ACCENT);
    g.textCentred(String.valueOf(n), p.x() + 10, p.y() + 5, TEXT);
    g.bold(name, p.x() + 22, p.y() + 5, TEXT);
    int rx = p.x() + 22 + g.boldWidth(name) + 8;
    g.text(g.fit(rule, p.right() - rx - 6), rx, p.y() + 5, FAINT);
  }

  /** The band drawn small, with the charge and the three edge values. */
  private static void bandBar(BatteryCanvas g, PduRect p, BatteryView view) {
    // The zones follow floor, top and healthy; the needle runs 2 px past the bar at both ends.
    g.fill(p.x(), p.y(), p.right(), p.bottom(), BG);
    vZone(g, p, 0, view.floorPct(), alpha(CRIT, 153));
    vZone(g, p, view.floorPct(), view.ceilingPct(), alpha(WARN, 136));
    vZone(g, p, view.ceilingPct(), view.healthyPct(), alpha(INFO, 102));
    vZone(g, p, view.healthyPct(), 100, alpha(OK, 119));
    g.outline(p.x(), p.y(), p.w(), p.h(), STROKE);
    int socX = p.x() + Math.round((p.w() - 1) * view.socPct() / 100f);
    g.fill(socX - 1, p.y() - 2, socX + 2, p.bottom() + 2, TEXT);
    // Each edge value is written centred under its position on the bar.
    for (int m : new int[]{view.floorPct(), view.ceilingPct(), view.healthyPct()}) {
      int mx = p.x() + Math.round((p.w() - 1) * m / 100f);
      g.textCentred(String.valueOf(m), mx, p.bottom() + 2, FAINT);
    }
  }

  // ---- primitives ----

  private static void card(BatteryCanvas g, PduRect r, boolean selected, boolean hot) {
    // The outline prefers selection over hover; the fill only reflects hover.
    g.fill(r.x(), r.y(), r.right(), r.bottom(), hot ? RAISED : CARD);
    g.outline(r.x(), r.y(), r.w(), r.h(), selected ? ACCENT : hot ? HOT : STROKE);
  }

  private static void badge(BatteryCanvas g, int x, int y, int h, String text, int colour, boolean left) {
    // The badge is 13 px wide, with a 2 px stripe on its left or right side and its text centred
    // on the row's middle.
    g.fill(x + 1, y + 1, x + 13, y + h - 1, alpha(colour, 48));
    g.fill(left ? x + 1 : x + 11, y + 1, left ? x + 3 : x + 13, y + h - 1, colour);
    g.textCentred(text, x + 7, y + h / 2 - 4, TEXT);
  }

  private static void toggle(BatteryCanvas g, PduRect r, boolean on, State state) {
    // The knob is half the width less 2, and it sits at the right when the toggle is on.
    boolean hot = r.contains(state.mouseX(), state.mouseY());
    g.fill(r.x(), r.y(), r.right(), r.bottom(), on ? alpha(OK, 68) : BG);
    g.outline(r.x(), r.y(), r.w(), r.h(), hot ? HOT : on ? OK : STROKE);
    int k = r.w() / 2 - 2;
    int kx = on ? r.right() - k - 2 : r.x() + 2;
    g.fill(kx, r.y() + 2, kx + k, r.bottom() - 2, on ? OK : DIM);
  }

  /** A horizontal zone across a plot, between two percentages. */
  private static void hZone(BatteryCanvas g, PduRect p, int fromPct, int toPct, int col) {
    // The higher percent gives the upper y, so the fill runs from toPct down to fromPct.
    if (toPct <= fromPct) return;
    int y1 = pctY(p, toPct), y2 = pctY(p, fromPct);
    g.fill(p.x(), y1, p.right(), y2, col);
  }

  /** A vertical zone along a bar, between two percentages. */
  private static void vZone(BatteryCanvas g, PduRect p, int from, int to, int col) {
    if (to <= from) return;
    // Scaled by width minus 1, so 100 % lands on the last pixel inside the bar.
    int x1 = p.x() + Math.round((p.w() - 1) * from / 100f);
    int x2 = p.x() + Math.round((p.w() - 1) * to / 100f);
    g.fill(x1, p.y() + 1, x2, p.bottom() - 1, col);
  }

  private static int pctY(PduRect p, int pct) {
    // A plot 102 high at y 0 maps 50 % to 101 - round(100 × 0.5) = 51, and 0 % to 101. The percent
    // is clamped first.
    return p.bottom() - 1 - Math.round((p.h() - 2) * Math.max(0, Math.min(100, pct)) / 100f);
  }

  /** A solid one pixel line, plotted with Bresenham's algorithm. */
  private static void line(BatteryCanvas g, int x0, int y0, int x1, int y1, int col) {
    // Both endpoints are plotted, and every step moves at most one pixel on each axis.
    int dx = Math.abs(x1 - x0);
    int dy = Math.abs(y1 - y0);
    int sx = x0 < x1 ? 1 : -1;
    int sy = y0 < y1 ? 1 : -1;
    int err = dx - dy;
    while (true) {
      g.fill(x0, y0, x0 + 1, y0 + 1, col);
      if (x0 == x1 && y0 == y1) return;
      int e2 = 2 * err;
      if (e2 > -dy) {
        err -= dy;
        x0 += sx;
      }
      if (e2 < dx) {
        err += dx;
        y0 += sy;
      }
    }
  }

  /** A dotted line: every third column along the way is left out. */
  private static void dotted(BatteryCanvas g, int x0, int y0, int x1, int y1, int col) {
    // Steps follow the longer axis. The gap pattern is keyed to the absolute x column through
    // floorMod, so joined segments keep one rhythm even at negative x.
    int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
    for (int i = 0; i <= steps; i++) {
      int x = steps == 0 ? x0 : x0 + Math.round((x1 - x0) * ((float) i / steps));
      int y = steps == 0 ? y0 : y0 + Math.round((y1 - y0) * ((float) i / steps));
      if (Math.floorMod(x, 3) != 2) g.fill(x, y, x + 1, y + 1, col);
    }
  }

  /**
   * An exhaustive enum switch with no default: any new Kind needs a case here.
   */
  private static int milestoneColour(ReserveProjection.Milestone mm) {
    return switch (mm.kind()) {
      case SHORT, FLOOR -> WARN;
      // A stance milestone is red only when its value is the Critical stance ordinal.
      case STANCE -> mm.value() == FeReserveReport.Stance.CRITICAL.ordinal()
          ? CRIT : INFO;
      case FULL -> OK;
      case STORES_FULL -> STORE;
      case SETTLES -> DIM;
      case SUN_UP -> OK;
      case SUN_DOWN, FUEL_OUT -> WARN;
    };
  }

  /** The colour of an output's outcome, shared by its fill, label and sentence. */
  static int reasonColour(BatteryView.Output o) {
    if (!o.wired()) return FAINT;
    // Panels the board granted less than they asked show amber whatever the plan's reason.
    if (o.panels() > 0 && o.boardGranted() < o.boardAsked() && o.enabled()) return WARN;
    return switch (o.reason()) {
      case SERVED -> OK;
      case RATIONED -> ACCENT;
      case RECHARGE -> INFO;
      case PARTIAL, FLOOR, SHED, NO_SURPLUS -> WARN;
      case OFF -> CRIT;
      // An idle output that is filling a capacitor takes the capacitor colour.
      case IDLE -> o.storeFlow() > 0 ? STORE : DIM;
      case UNWIRED -> FAINT;
    };
  }

  static int stanceColour(FeReserveReport.Stance stance) {
    // No default case, so adding a stance requires a colour here.
    return switch (stance) {
      case SURPLUS -> OK;
      case NOMINAL -> INFO;
      case CONSERVE -> WARN;
      case CRITICAL -> CRIT;
    };
  }

  private static int tierColour(FePriority tier) {
    return switch (tier) {
      case CRITICAL -> CRIT;
      case HIGH -> WARN;
      case NORMAL -> TEXT;
      // Tiers other than Critical, High and Normal are dimmed.
      default -> DIM;
    };
  }

  static boolean isAmber(BatteryControllerPlan.Reason r) {
    // These are the same four reasons reasonColour paints WARN; the two lists must be kept in
    // step.
    return r == BatteryControllerPlan.Reason.FLOOR
        || r == BatteryControllerPlan.Reason.SHED
        || r == BatteryControllerPlan.Reason.NO_SURPLUS
        || r == BatteryControllerPlan.Reason.PARTIAL;
  }
}
