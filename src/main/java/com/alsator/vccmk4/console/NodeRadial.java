/*
 * Builds and draws a paged radial menu for one pathway node. forNode turns the node's stop, speed
 * limit, corner, line state and snap mode into six pages of items, and the constructor takes those
 * pages plus a start page. On each frame render recomputes the scale k from the canvas height and
 * resolves the hovered sector from the mouse. It then paints sectors, rims and dividers, and
 * finally all text in later layers. scroll changes the page and clears the hover, and chosen reads
 * the hover that hover() or render last set.
 */
package com.alsator.vccmk4.console;

import com.alsator.surveyor.core.Corner;
import com.alsator.surveyor.core.PathKind;
import com.alsator.surveyor.core.PathNode;
import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.core.Stop;
import com.alsator.surveyor.core.StopCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * The pie that opens over a node: several pages of actions, scrolled between with the wheel,
 * drawn around the centre of the canvas.
 */
public final class NodeRadial {

  /** Inner radius of the ring, before scaling. */
  public static final int INNER = 50;
  /** Outer radius of the ring, before scaling. */
  public static final int OUTER = 110;

  static final int RIM_IN = 112;
  static final int RIM_OUT = 113;
  static final int RING_IN = 47;
  static final int RING_OUT = 48;
  /** Radius of the centre hole where no sector is selected, before scaling. */
  public static final int DEAD = 45;
  /** Radius the labels sit at, before scaling. */
  static final int LABEL_R = 80;
  static final int BACKGROUND = 0x50101010;
  public static final int FADE_TICKS = 20;

  static final int TEXT = 0xffeeeeee;
  static final int TEXT_DIM = 0xffd0d0d0;
  /** Colour for disabled items. */
  static final int TEXT_OFF = 0xff7a7a7a;
  /**
   * The number of radial bands each sector is split into, so its shade can step from the inner
   * edge to the outer edge.
   */
  static final int BANDS = 12;
  /**
   * The number of quads each arc is built from; more pieces give a rounder curve.
   */
  static final int PIECES = 10;

  /**
   * The id is the action key forNode builds, such as "stop:30" or "limit:8". If enabled is false,
   * chosen returns null and the label is drawn in TEXT_OFF. If current is true, the label gets an
   * underline.
   */
  public record Item(String id, String label, String what, boolean enabled, boolean current) {}
  public record Page(String title, List<Item> items) {}

  private final String node;
  private final String line;
  private final List<Page> pages;
  /**
   * An index into pages. The constructor and scroll keep it between 0 and pages.size() - 1.
   */
  private int page;

  /**
   * -1 means the cursor is in the hole or no sector has been resolved yet. hover sets it and
   * scroll resets it.
   */
  private int selected = -1;
  /** Scale of the pie, clamped to 0.6-1.0 from the canvas height. */
  private double k = 1.0;

  /**
   * pages must be non-empty: with no pages the clamp below still gives 0, and render indexes that
   * page. start is clamped, so start 9 with six pages opens page 5. List.copyOf rejects null
   * elements.
   */
  public NodeRadial(String node, String line, List<Page> pages, int start) {
    this.node = node == null ? "" : node;
    this.line = line == null ? "" : line;
    this.pages = List.copyOf(pages);
    page = Math.max(0, Math.min(pages.size() - 1, start));
  }

  public int page() { return page; }
  public List<Page> pages() { return pages; }

  /** Wheel down goes to the next page, up to the previous one. Clamps at the ends. */
  public boolean scroll(int dir) {
    // Any positive dir moves forward and any negative dir moves back, whatever its size. For
    // example, on the last page dir 3 gives an out-of-range index, and the call returns false with
    // no change.
    int next = page + (dir > 0 ? 1 : -1);
    if (dir == 0 || next < 0 || next >= pages.size()) return false;
    page = next;
    // Cleared because the old index belongs to the previous page's items, which may be a different
    // count.
    selected = -1;
    return true;
  }

  /** The hovered item, or null when none is hovered or it is disabled. */
  public @Nullable Item chosen() {
    var items = pages.get(page).items();
    if (selected < 0 || selected >= items.size()) return null;
    var item = items.get(selected);
    return item.enabled() ? item : null;  // no clicking dimmed
  }

  public int selected() { return selected; }

  /** Resolve the sector the cursor offset from the centre lands in. */
  public void hover(int dx, int dy) {
    // The dead radius uses the k from the last render, so a hover before the first render uses the
    // unscaled hole.
    selected = sectorAt(dx, dy, pages.get(page).items().size(), DEAD * k);
  }

  /** The scale the pie was last drawn at. */
  public double scale() { return k; }

  static double scaleFor(int height) {
    // Fits the ring to half the canvas height minus a 22 margin, against a 120 reference. Height
    // 200 gives (100 - 22) / 120 = 0.65, and height 284 or more gives 1.0.
    return Math.max(0.6, Math.min(1.0, (height / 2.0 - 22) / 120.0));
  }

  /** Which of {@code count} sectors the offset lands in, the first centred upright, clockwise.
   * -1 for the hole. */
  public static int sectorAt(int dx, int dy, int count) {
    // This public overload always uses the unscaled DEAD, unlike hover, which scales it by k.
    return sectorAt(dx, dy, count, DEAD);
  }

  static int sectorAt(int dx, int dy, int count, double dead) {
    // A cursor exactly on the hole's edge still counts as the hole.
    if (count <= 0 || Math.hypot(dx, dy) <= dead) return -1;
    double per = 360.0 / count;
    // atan2(dx, dy) measures from straight down, and negating it and adding 180 makes 0 straight
    // up, increasing clockwise. The half-sector shift centres sector 0 on the top. With 4 items, a
    // cursor to the right gives 90 + 45 = 135, and 135 / 90 floors to sector 1.
    return (int) Math.floor((-Math.toDegrees(Math.atan2(dx, dy)) + 180 + per / 2) % 360 / per) % count;
  }

  public void render(ConsoleCanvas canvas, ConsoleHost font, int width, int height, int mouseX, int mouseY, float alpha) {
    int cx = width / 2, cy = height / 2;
    // k is stored so that scale() and later hover calls match what was drawn.
    k = scaleFor(height);
    double inner = INNER * k, outer = OUTER * k;
    hover(mouseX - cx, mouseY - cy);
    // alpha is clamped to 0-1 and scales a 0x50 background alpha, so alpha 0.5 gives an alpha byte
    // of 40.
    canvas.fill(0, 0, width, height,
        Math.round(0x50 * Math.max(0f, Math.min(1f, alpha))) << 24 | 0x101010);
    canvas.layer();
    var items = pages.get(page).items();
    int count = items.size();
    double per = 360.0 / count;

    // Twelve bands per sector, shaded from the inside out.
    for (int i = 0; i < count; i++) {
      // Sector i is centred on -90 + i * per degrees. With y pointing down, that is straight up
      // for i = 0 and clockwise after, which matches sectorAt. With 4 items, sector 0 spans -135
      // to -45.
      double a0 = -90 + i * per - per / 2, a1 = a0 + per;
      // A hovered but disabled sector gets no yellow tint.
      boolean on = i == selected && items.get(i).enabled();
      for (int b = 0; b < BANDS; b++) {
        // Band b covers the b-th twelfth of the ring's width and is shaded at its midpoint (b +
        // 0.5) / 12, so it gets darker toward the hole and lighter outward.
        arc(canvas, cx, cy,
            inner + (outer - inner) * b / (double) BANDS,
            inner + (outer - inner) * (b + 1) / (double) BANDS,
            a0, a1, shade((b + 0.5) / BANDS, on));
      }
      // Rims
      arc(canvas, cx, cy, inner - 3.0, inner - 2.0, a0, a1,
          on ? mixYellow(0.5f, 0.5f) : white(0.25f));
      // The outer rim is drawn only for the highlighted sector.
      if (on) arc(canvas, cx, cy, outer + 2.0, outer + 3.0, a0, a1, mixYellow(0.3f, 0.6f));
      // Divider between sectors
      spoke(canvas, cx, cy, a0, inner + 6.0, outer - 4.0, white(0.35f));
    }
    // One unit inside the inner rim, so the dark centre does not cover the rim.
    double hole = inner - 3.0 - 1.0;
    disc(canvas, cx, cy, hole, 0x90000000);

    canvas.layer();  // so the text paints over the sectors, not under them
    // Text is collected rather than drawn now, so all shadows can be painted in one layer and all
    // letters in the layer above.
    List<Object[]> texts = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      Item item = items.get(i);
      // The same angle as the sector's centre in the band loop, so each label sits mid-sector on
      // the LABEL_R circle.
      double a = Math.toRadians(-90 + i * per);
      int x = cx + (int) Math.round(Math.cos(a) * LABEL_R * k);
      int y = cy + (int) Math.round(Math.sin(a) * LABEL_R * k);
      // Disabled beats selected, and selected beats the dim default.
      int color = !item.enabled() ? TEXT_OFF : i == selected ? TEXT : TEXT_DIM;
      int w = font.width(item.label());
      texts.add(new Object[] {item.label(), x - w / 2, y - 4, color});
      // Underline the current choice
      if (item.current()) canvas.fill(x - w / 2, y + 5, x - w / 2 + w - 1, y + 6, 0xffe4b763);
    }
    // Page title and node name, plus the neighbouring pages' titles above and below
    int midW = (int) Math.floor(hole * 2) - 6;
    texts.add(centredWord(font, fit(font, pages.get(page).title(), midW), cx, cy - 9, TEXT));
    texts.add(centredWord(font, fit(font, node, midW), cx, cy + 1, TEXT_DIM));
    if (page > 0) {
      // Neighbour titles and chevrons are offset by distances scaled with k, so they stay inside
      // the shrinking hole. Each appears only if that page exists.
      chevron(canvas, cx, cy - (int) Math.round(42 * k), true, TEXT_DIM);
      texts.add(centredWord(font, fit(font, pages.get(page - 1).title(), midW - 12),
          cx, cy - (int) Math.round(35 * k), TEXT_DIM));
    }
    if (page < pages.size() - 1) {
      texts.add(centredWord(font, fit(font, pages.get(page + 1).title(), midW - 12),
          cx, cy + (int) Math.round(27 * k), TEXT_DIM));
      chevron(canvas, cx, cy + (int) Math.round(38 * k), false, TEXT_DIM);
    }

    // The line's name above the ring, truncated to the canvas width.
    String head = fit(font, line, width - 12);
    if (!head.isEmpty()) {
      // The caption sits 16 units above the outer edge of the ring, on a dark box 4 units wider
      // than the text on each side.
      int hw = font.width(head), hy = cy - (int) Math.round(outer) - 16;
      canvas.fill(cx - hw / 2 - 4, hy - 3, cx + hw / 2 + 4, hy + 11, 0x90000000);
      texts.add(new Object[] {head, cx - hw / 2, hy, TEXT});
    }

    // Below the ring: what the hovered action does, or how to use the menu.
    Item hovered = selected >= 0 && selected < count ? items.get(selected) : null;
    // With nothing hovered, the translated "how" hint is shown instead.
    String what = fit(font, hovered != null ? hovered.what() : tr(font, "how"), width - 12);
    if (!what.isEmpty()) {
      int bw = font.width(what), by = cy + (int) Math.round(outer) + 10;
      canvas.fill(cx - bw / 2 - 4, by - 3, cx + bw / 2 + 4, by + 11, 0x90000000);
      texts.add(new Object[] {what, cx - bw / 2, by,
          hovered == null || hovered.enabled() ? TEXT : TEXT_DIM});
    }

    // Every shadow behind every letter.
    canvas.layer();
    // Shadows are offset one unit down and right and use the darkened colour.
    for (var t : texts) canvas.text((String) t[0], (int) t[1] + 1, (int) t[2] + 1, shadow((int) t[3]));
    canvas.layer();
    for (var t : texts) canvas.text((String) t[0], (int) t[1], (int) t[2], (int) t[3]);
  }

  private static Object[] centredWord(ConsoleHost font, String word, int cx, int y, int color) {
    return new Object[] {word, cx - font.width(word) / 2, y, color};
  }

  /** The shadow under a text colour, a quarter as bright per channel. */
  static int shadow(int argb) {
    int rgb = 0xfcfcfc;
    return argb & 0xff000000 | (argb & rgb) >> 2;
  }

  /** Trimmed with "..." to fit the width. A width at or below the marker leaves nothing. */
  static String fit(ConsoleHost font, String text, int limit) {
    // Null text is returned as "", and any text that already fits is returned unchanged.
    if (text == null || text.isEmpty() || font.width(text) <= limit) return text == null ? "" : text;
    String dots = "...";
    int dotW = font.width(dots);
    // When even the dots alone do not fit, nothing is shown.
    if (limit <= dotW) return "";
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      // Characters are added while the prefix plus the dots still fits. stripTrailing then drops a
      // space left before the dots.
      if (font.width(out.toString() + text.charAt(i)) + dotW > limit) break;
      out.append(text.charAt(i));
    }
    return out.toString().stripTrailing() + dots;
  }

  /** A filled disc as a fan of forty degenerate quads. */
  private static void disc(ConsoleCanvas c, int cx, int cy, double r, int argb) {
    // Each quad repeats the centre as its last two points, so each one is a triangle of the fan.
    final int steps = 40;
    for (int i = 0; i < steps; i++) {
      double a0 = Math.PI * 2 * i / steps, a1 = Math.PI * 2 * (i + 1) / steps;
      c.quad((float) (cx + Math.cos(a0) * r), (float) (cy + Math.sin(a0) * r),
          (float) (cx + Math.cos(a1) * r), (float) (cy + Math.sin(a1) * r),
          cx, cy, cx, cy, argb);
    }
  }

  private static void centred(ConsoleCanvas c, ConsoleHost font, String s, int cx, int cy, int argb) {
    if (s == null || s.isEmpty()) return;
    c.text(s, cx - font.width(s) / 2, cy, argb);
  }

  /** A four row tall triangle, point up or down, made of fills. */
  private static void chevron(ConsoleCanvas c, int cx, int top, boolean up, int argb) {
    // Pointing up, row i has half-width i, giving widths 1, 3, 5 and 7 down the rows. Pointing
    // down reverses the order.
    for (int i = 0; i < 4; i++) {
      int half = up ? i : 3 - i;
      c.fill(cx - half, top + i, cx + half + 1, top + i + 1, argb);
    }
  }

  /** A ring sector as a strip of quads. */
  private static void arc(ConsoleCanvas c, int cx, int cy, double r0, double r1, double a0, double a1, int argb) {
    // Each piece runs outer start, outer end, inner end, inner start, so neighbouring pieces share
    // an edge.
    for (int i = 0; i < PIECES; i++) {
      double aa = Math.toRadians(a0 + (a1 - a0) * i / PIECES);
      double ab = Math.toRadians(a0 + (a1 - a0) * (i + 1) / PIECES);
      c.quad((float) (cx + Math.cos(aa) * r1), (float) (cy + Math.sin(aa) * r1),
          (float) (cx + Math.cos(ab) * r1), (float) (cy + Math.sin(ab) * r1),
          (float) (cx + Math.cos(ab) * r0), (float) (cy + Math.sin(ab) * r0),
          (float) (cx + Math.cos(aa) * r0), (float) (cy + Math.sin(aa) * r0), argb);
    }
  }

  /** A thin radial line about 1.2 units wide at its mid radius. */
  private static void spoke(ConsoleCanvas c, int cx, int cy, double a, double r0, double r1, int argb) {
    // Arc length is radius times angle, so 0.6 units either side gives the half-angle. At k = 1
    // the radii are 56 and 106, the mid radius is 81, and the half-angle is 0.6 / 81 rad, about
    // 0.42 degrees.
    double half = Math.toDegrees(0.6 / ((r0 + r1) / 2));
    arc1(c, cx, cy, r0, r1, a - half, a + half, argb);
  }

  /**
   * A single quad with no subdivision, which is enough for the spoke's small angle.
   */
  private static void arc1(ConsoleCanvas c, int cx, int cy, double r0, double r1, double a0, double a1, int argb) {
    double aa = Math.toRadians(a0), ab = Math.toRadians(a1);
    c.quad((float) (cx + Math.cos(aa) * r1), (float) (cy + Math.sin(aa) * r1),
        (float) (cx + Math.cos(ab) * r1), (float) (cy + Math.sin(ab) * r1),
        (float) (cx + Math.cos(ab) * r0), (float) (cy + Math.sin(ab) * r0),
        (float) (cx + Math.cos(aa) * r0), (float) (cy + Math.sin(aa) * r0), argb);
  }

  /** A band's fill by its position across the ring, yellow-tinted when selected. */
  static int shade(double t, boolean on) {
    // Alpha rises from 0.05 at the inner band to 0.30 at the outer one. When selected, the yellow
    // mix also rises, from 0.2 to 0.6.
    float a = (float) (0.05f + (0.30f - 0.05f) * t);
    return on ? mixYellow(a, (float) (0.2 + (0.6 - 0.2) * t)) : white(a);
  }
  private static int white(float a) { return Math.round(Math.max(0f, Math.min(1f, a)) * 0xff) << 24 | 0xffffff; }
  private static int mixYellow(float a, float mix) {
    // The alpha is the mean of a and mix. The colour channels are fixed, so only the opacity
    // changes with the inputs.
    int alpha = Math.round((a + mix) / 2 * 0xff);
    return alpha << 24 | Math.round(0.9f * 0xff) << 16 | Math.round(0.9f * 0xff) << 8 | Math.round(0.6f * 0xff);
  }

  /** Speed limits offered, in blocks per second; 0 means none. */
  public static final int[] LIMITS = {0, 2, 4, 6, 8, 12, 16};
  /** The snap modes, in page order. */
  public static final String[] SNAPS = {"off", "grid", "road", "lines"};

  /**
   * These indices follow the order in which forNode adds pages (stop, speed, corner, node, line,
   * snap), so they hold only while that order does.
   */
  public static final int STOP_PAGE = 0, LINE_PAGE = 4;

  /**
   * The pages for one node of a pathway. {@code other} is the node marked for a move, or a
   * negative value for none.
   */
  public static List<Page> forNode(ConsoleHost font, Pathway world, int n, String snap, int other) {
    // An unknown node gives no pages. That list cannot go to the constructor, which needs at least
    // one page.
    PathNode node = world.node(n);
    var out = new ArrayList<Page>();
    if (node == null) return out;
    // n is an id looked up through the world. indexOf gives its position, which is what marks the
    // ends of an open line.
    int index = world.indexOf(n);
    boolean end = !world.closed() && (index == 0 || index == world.nodes().size() - 1);
    // A stop whose rules are not a single quick wait is a custom card
    int qw = quickWait(node.stop());
    // For a custom stop, "no stop" and every quick wait are disabled, and only card stays enabled.
    boolean custom = node.stop() != null && qw < 0;

    var a = new ArrayList<Item>();
    a.add(new Item("stop:0", tr(font, "stop_none"), tr(font, "stop_none.what"), !custom, node.stop() == null));
    for (int w : Stop.QUICK_WAITS) {
      // 30 gives "30 s" and 120 gives "2 min". The minutes use integer division, so 90 would show
      // as "1 min".
      String label = w < 60 ? w + " s" : w / 60 + " min";
      a.add(new Item("stop:" + w, label, font.tr("create_stats.surveyor.radial.stop_wait.what", label), !custom, qw == w));
    }
    a.add(new Item("card", tr(font, "card"), custom ? tr(font, "card.own_rules") : tr(font, "card.what"), true, false));
    out.add(new Page(font.tr("create_stats.surveyor.radial.page.stop"), a));

    var speed = new ArrayList<Item>();
    for (int v : LIMITS) {
      String label = v == 0 ? tr(font, "limit_none") : v + " b/s";
      String what = v == 0 ? font.tr("create_stats.surveyor.radial.limit_none.what", fmt(world.cruise()))
          : font.tr("create_stats.surveyor.radial.limit.what", label);
      // With a cruise of 10, the items for 12 and 16 are disabled. The current limit is matched
      // within 0.01, because speedLimit is compared as a floating-point value.
      speed.add(new Item("limit:" + v, label, what, v == 0 || v <= world.cruise(), Math.abs(node.speedLimit() - v) < 0.01));
    }
    out.add(new Page(font.tr("create_stats.surveyor.radial.page.speed"), speed));

    var route = new ArrayList<Item>();
    for (Corner c : Corner.values()) {
      // One item per Corner constant, in declaration order. The node's own corner is marked
      // current.
      route.add(new Item("corner:" + c.key, font.tr("create_stats.surveyor.corner." + c.key),
          font.tr("create_stats.surveyor.radial.corner." + c.key + ".what"), true, node.corner() == c));
    }
    out.add(new Page(font.tr("create_stats.surveyor.radial.page.corner"), route));

    var nd = new ArrayList<Item>();
    // The name item reuses the id "card", so choosing it yields the same id as the card item on
    // the stop page.
    nd.add(new Item("card", tr(font, "name"), tr(font, "name.what"), true, false));
    // Split is enabled on any loop and on any node of an open line except its ends. Its
    // explanation picks the loop, end or normal text.
    nd.add(new Item("split", tr(font, "split"),
        world.closed() ? tr(font, "split.loop") : end ? tr(font, "split.end") : tr(font, "split.what"),
        world.closed() || !end, false));
    // Join is enabled only at an end of an open line.
    nd.add(new Item("join", tr(font, "join"), end ? tr(font, "join.what") : tr(font, "join.not_end"), end, false));
    nd.add(new Item("junction", tr(font, "junction"), tr(font, "junction.what"), true, false));
    nd.add(new Item("delete", tr(font, "delete"), tr(font, "delete.what"), true, false));
    out.add(new Page(font.tr("create_stats.surveyor.radial.page.node"), nd));

    var ln = new ArrayList<Item>();
    // Reverse is disabled only for a LOOP with fewer than three nodes.
    ln.add(new Item("reverse", tr(font, "reverse"), tr(font, "reverse.what"), world.kind() != PathKind.LOOP || world.nodes().size() >= 3, false));
    ln.add(new Item("duplicate", tr(font, "duplicate"), tr(font, "duplicate.what"), true, false));
    ln.add(new Item("simplify", tr(font, "simplify"), tr(font, "simplify.what"), world.nodes().size() >= 3, false));
    ln.add(new Item("fit", tr(font, "fit"), tr(font, "fit.what"), world.nodes().size() >= 3, false));
    ln.add(new Item("move_line", tr(font, "move_line"), tr(font, "move_line.what"), true, false));
    // If another existing node is marked, this slot becomes "move_to", naming that node. Otherwise
    // it offers "move_from", which needs at least two nodes and is shown as current when this node
    // is the one marked.
    if (other >= 0 && other != n && world.node(other) != null) {
      ln.add(new Item("move_to", tr(font, "move_to"), font.tr("create_stats.surveyor.radial.move_to.what", world.label(other)), true, false));
    } else {
      ln.add(new Item("move_from", tr(font, "move_from"), tr(font, "move_from.what"), world.nodes().size() >= 2, other == n));
    }
    out.add(new Page(font.tr("create_stats.surveyor.radial.page.line"), ln));

    var sn = new ArrayList<Item>();
    for (String mode : SNAPS) {
      // The snap argument is compared with each mode by equality, so an unknown snap marks no item
      // current.
      sn.add(new Item("snap:" + mode, tr(font, "snap." + mode), tr(font, "snap." + mode + ".what"), true, mode.equals(snap)));
    }
    out.add(new Page(font.tr("create_stats.surveyor.radial.page.snap"), sn));
    return out;
  }

  /** Which quick wait a node's rules reduce to, or 0 for "no stop", {@code -1} for a custom card. */
  static int quickWait(@Nullable Stop stop) {
    // A null stop maps to 0, the value forNode compares against the "no stop" state.
    if (stop == null) return 0;
    // Only a stop with exactly one rule group holding exactly one Wait condition can map to a
    // quick wait. A Wait whose seconds are not in QUICK_WAITS, or a stop with no rules, gives -1.
    if (stop.rules().size() == 1 && stop.rules().get(0).size() == 1
        && stop.rules().get(0).get(0) instanceof StopCondition.Wait w) {
      for (int q : Stop.QUICK_WAITS) if (q == w.seconds()) return q;
    }
    return -1;
  }

  private static String tr(ConsoleHost font, String key) {
    // Every short key is placed under the radial menu's translation prefix.
    return font.tr("create_stats.surveyor.radial." + key);
  }

  /** A whole number without decimals, anything else with one decimal. */
  private static String fmt(double v) {
    // 6.0 gives "6" and 6.44 gives "6.4". Locale.ROOT keeps the decimal separator a dot whatever
    // the default locale is.
    return v == Math.rint(v) ? String.valueOf((long) v)
        : String.format(Locale.ROOT, "%.1f", v);
  }

}
