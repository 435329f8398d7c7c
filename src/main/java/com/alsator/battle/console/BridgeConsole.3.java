/*
 * Draws the parts of a battle console: a legend, a scale bar, section labels on the profile, the
 * ship grid, a fire zigzag, rings around recent losses, numbered job rings and the symbols on the
 * plan. All drawing methods share the marks list, which collects the boxes taken during a frame,
 * so the drawing order matters: whatever is drawn first claims space, and later labels try other
 * spots or are dropped. Methods that need shape or detail return early when it is null. The clock
 * drives both the blinking of burning cells and the ages of losses. Clicking a gun symbol switches
 * page to GUNS and sets arcGun and arcReveal.
 */
package com.alsator.battle.console;

import com.alsator.battle.core.BattleReport;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public final class BridgeConsole {

  /**
   * Each page carries a fixed lowercase key; the page field holds the current one, and the gun hit
   * areas in planSymbols set it to GUNS.
   */
  public enum Page {
    BOARD("board"), GUNS("guns"), SETUP("setup");
    final String key;
    Page(String k) { this.key = k; }
  }

  private final ConsoleHost host;
  private BattleReport r;
  /**
   * Both may be null, and every method below that reads them checks first and draws nothing in
   * that case.
   */
  @Nullable private ShapeView shape;
  @Nullable private DetailView detail;

  private Page page;
  /**
   * Read by drawShip for the blink phase and passed to detail.age in freshRing, so ages and
   * blinking advance only when this value changes.
   */
  private long clock;

  /**
   * Read by jobNumbers, which draws one ring for each job it returns on the matching view.
   */
  private JobBoard jobs = new JobBoard();

  /** Key of the selected job, drawn with a stronger ring */
  @Nullable private String selectedJob;

  private ConsoleCanvas c;
  /** Boxes already taken this frame by symbols and labels, so later labels can avoid them */
  private final java.util.List<int[]> marks = new java.util.ArrayList<>();
  /** Id of the gun whose arc is shown on the guns page, -1 for none */
  private int arcGun = -1;
  /** Set when a gun symbol on the plan opens the guns page */
  private boolean arcReveal;

  /**
   * Entries go left to right, and each takes 8 px for the swatch, the text width and a 7 px gap;
   * for example, with text 40 px wide it needs 55 px, so it fits at x=100 only if right is at
   * least 155. The first entry that does not fit ends the loop, so the entries after it are
   * dropped as well.
   */
  private void legend(int x, int y, int right) {
    var items = new String[] { "sheet.key.lost", "sheet.key.recent", "sheet.key.fire" };
    for (int k = 0; k < items.length; k++) {
      var text = tr(items[k]);
      int needed = 8 + host.width(text) + 7;
      if (x + needed > right) break;   // stop once the next entry no longer fits

      // A 6 px outer square with a 4 px inner square in the entry's colour leaves a one-pixel
      // frame.
      c.fill(x, y + 1, x + 6, y + 7, -14005640);
      c.fill(x + 1, y + 2, x + 5, y + 6, k == 0 ? -2169372 : k == 1 ? -3264988 : -1593588);
      // Four one-pixel steps climb from the lower left to the upper right of the inner square.
      if (k == 0) {
        // A diagonal stroke across the swatch of lost cells
        for (int j = 0; j < 4; j++) c.fill(x + 1 + j, y + 5 - j, x + 2 + j, y + 6 - j, -3264988);
      }
      c.text(text, x + 8, y, -9468250);
      x += needed;
    }
  }

  private void frameScale(int x, int y, int nx, int pxPerCell, int unitsPerCell) {
    final int color = -9468250;
    // The scale bar, counted from the right end
    c.fill(x, y, x + nx * pxPerCell, y + 1, color);
    // The step starts at 8 units and doubles until the ticks are at least 24 px apart or the step
    // reaches 1024; with one unit per cell and 2 px per cell, 8 gives 16 px, so the step becomes
    // 16 (32 px). Because step/unitsPerCell is integer division, a step smaller than unitsPerCell
    // counts as zero px and keeps doubling.
    int step = 8;
    while (step / unitsPerCell * pxPerCell < 24 && step < 1024) step *= 2;
    int totalU = nx * unitsPerCell;
    for (int u = 0; u <= totalU; u += step) {
      // Ticks are measured back from the right end; for example, with x=0, nx=50, pxPerCell=2 and
      // unitsPerCell=1, u=16 puts the tick at 100-32=68.
      int tx = x + nx * pxPerCell - u / unitsPerCell * pxPerCell;
      if (tx < x) break;                                  // past the left end of the bar

      c.fill(tx, y, tx + 1, y + 3, color);
      String s = String.valueOf(u);
      int tw = host.width(s);
      int lx = tx - tw / 2;
      // Every tick is drawn, but its centred number appears only when it starts no more than 4 px
      // left of the bar, and each drawn number's box goes into marks for later labels.
      if (lx >= x - 4) {
        c.text(s, lx, y + 4, color);
        marks.add(new int[] { lx - 1, y + 3, lx + tw + 1, y + 13 });
      }
    }
  }

  /**
   * Section names on the profile, sorted from left to right and stacked into rows so they do not overlap,
   * each with a stroke up to its section unless an earlier label is in the way.
   */
  private void markerLabels(int ox, int y, int top, int minLabelX, int maxRight, int pxPerCell, int unitsPerCell, int rows) {
    if (shape == null) return;
    // Holds the right edge of the last label in each row; MIN_VALUE makes every row free at the
    // start.
    var rightmostPerRow = new int[rows];
    java.util.Arrays.fill(rightmostPerRow, Integer.MIN_VALUE);
    var ownBoxes = new java.util.ArrayList<int[]>();
    var ordered = new java.util.ArrayList<>(r.sections());
    // Sorting by marker x fills the rows from left to right; sections without a cell sort first at
    // MIN_VALUE and are skipped just below.
    ordered.sort((a, b) -> Integer.compare(markerX(a, ox, pxPerCell, unitsPerCell), markerX(b, ox, pxPerCell, unitsPerCell)));
    for (var sl : ordered) {
      int mx = markerX(sl, ox, pxPerCell, unitsPerCell);
      if (mx == Integer.MIN_VALUE) continue;
      var text = (sl.name().isEmpty() ? tr("sections.unnamed") : sl.name()).toUpperCase(Locale.ROOT);
      int tw = host.width(text);
      // The label starts 2 px left of its marker and is pulled left so it ends by maxRight, but
      // never starts before minLabelX, which wins when the two limits clash.
      int x = Math.max(minLabelX, Math.min(maxRight - tw, mx - 2));
      for (int line = 0; line < rows; line++) {
        // A row is accepted only if the label starts more than 6 px past that row's previous
        // label; after a label ending at 120, x=126 moves down a row and x=127 fits. When no row
        // is free the section gets no label, stroke or tip.
        if (x <= rightmostPerRow[line] + 6) continue;      // row taken here, try the next one

        // Rows are 9 px apart, starting at top.
        int ly = top + line * 9;
        // The stroke is left out where it would run through a label placed above
        boolean crosses = false;
        // The stroke is skipped when an earlier label box in this pass spans mx and begins above
        // ly.
        for (var b : ownBoxes) crosses |= mx >= b[0] && mx < b[2] && b[1] < ly;
        if (!crosses) c.fill(mx, y + 1, mx + 1, ly, -9468250);
        // The box goes into ownBoxes for the stroke test within this pass and into marks for the
        // rest of the frame.
        ownBoxes.add(new int[] { x - 1, ly - 1, x + tw + 1, ly + 9 });
        c.text(text, x, ly, -14005640);
        marks.add(new int[] { x - 1, ly - 1, x + tw + 1, ly + 9 });
        rightmostPerRow[line] = x + tw;
        // The tip uses the same fallback as the label when the name is empty, but keeps the
        // original case.
        hit(x, ly, tw, 9, null, java.util.List.of(tr("sections.tip", sl.name().isEmpty() ? tr("sections.unnamed") : sl.name(), sectionPct(sl.permille()), place(sl.place()))));
        break;
      }
    }
  }

  /** X of a section's marker on the profile, or Integer.MIN_VALUE when it has no cell. */
  private int markerX(BattleReport.SectionLine sl, int ox, int pxPerCell, int unitsPerCell) {
    // The field is copied into a local before the null check, so the check and the later calls use
    // the same value.
    var sh = shape;
    if (sh == null) return Integer.MIN_VALUE;
    int abs = sh.packAbsolute(sl.pos());
    if (abs < 0) return Integer.MIN_VALUE;
    // profileCell gives x in units; for example, 37 units with 4 units per cell is cell 9
    // (truncated), and at 3 px per cell plus half a cell (1 px) the marker lands at ox+28.
    return ox + sh.profileCell(abs)[0] / unitsPerCell * pxPerCell + pxPerCell / 2;
  }

  /** Draws the grid in runs of equal cells; with dashedEdge, cells of kind 1 stay open and get a dotted outline */
  private void drawShip(byte[] grid, int n, int rows, int ox, int oy, int cellPx, boolean dashedEdge) {
    // The dotted outline is drawn first, so the outlines and fills below paint over any dots they
    // overlap.
    if (dashedEdge) hiddenLine(grid, n, rows, ox, oy, cellPx);

    // Dark outline behind every solid run
    for (int y = 0; y < rows; y++) {
      // All outlines come before any fill, so each outline's 1 px overhang into a neighbouring
      // solid cell is painted over later, and dark edges stay only where solid cells meet
      // non-solid ones.
      int x = 0;
      while (x < n) {
        if (!solid(grid[y * n + x], dashedEdge)) { x++; continue; }
        int run = 1; while (x + run < n && solid(grid[y * n + x + run], dashedEdge)) run++;
        c.fill(ox + x * cellPx - 1, oy + y * cellPx - 1, ox + (x + run) * cellPx + 1, oy + (y + 1) * cellPx + 1, -14005640);
        x += run;
      }
    }

    // Ticks 0-3 give true and ticks 4-7 give false.
    boolean blink = (clock / 4) % 2 == 0;  // alternates every four ticks
    for (int y = 0; y < rows; y++) {
      int x = 0;
      while (x < n) {
        byte code = grid[y * n + x];
        // These runs group equal codes, not just solid ones, so each case below fills a whole run
        // at once; for example, the codes 1,1,2 give a run of two and then a run of one.
        int run = 1; while (x + run < n && grid[y * n + x + run] == code) run++;
        int px = ox + x * cellPx, py = oy + y * cellPx, w = run * cellPx;
        switch (code) {
          case 1 -> {
            // This break leaves only the switch; x still advances by the run below.
            if (dashedEdge) break;              // left open on the profile
            c.fill(px, py, px + w, py + cellPx, -3615007);
            // Grooves use the absolute column k, so they line up from row to row wherever a run
            // starts.
            if (cellPx >= 3)   // a groove every fourth column
              for (int k = x; k < x + run; k++)
                if (k % 4 == 0) c.fill(ox + k * cellPx, py, ox + k * cellPx + 1, py + cellPx, -4798765);
          }
          case 2 -> c.fill(px, py, px + w, py + cellPx, -5653301);
          case 3 -> {
            c.fill(px, py, px + w, py + cellPx, -2169372);
            // The hatch is drawn cell by cell so the diagonals repeat in every cell of the run.
            for (int k = 0; k < run; k++) hatch(px + k * cellPx, py, cellPx);
          }
          case 4 -> c.fill(px, py, px + w, py + cellPx, -3264988);
          case 5 -> {
            c.fill(px, py, px + w, py + cellPx, blink ? -1593588 : -998854);
            if (cellPx >= 3) for (int k = 0; k < run; k++)   // a spark in each cell
              c.fill(px + k * cellPx + 1, py + 1, px + k * cellPx + 2, py + 2, -3264988);
          }
          // Code 0 and any code above 5 draw nothing.
          default -> {
          }
        }
        x += run;
      }
    }
  }

  /**
   * Any nonzero code is solid, except code 1 when dashedEdge is set.
   */
  private static boolean solid(byte code, boolean dashedEdge) {
    return code != 0 && !(dashedEdge && code == 1);
  }

  /** Dotted outline around cells of kind 1 where they border empty cells or the grid edge */
  private void hiddenLine(byte[] grid, int n, int rows, int ox, int oy, int cellPx) {
    // Only sides facing a code-0 cell or the grid edge get dots, not sides facing codes 2-5, and
    // each strip runs 1 px past the cell's corners so adjacent strips meet.
    for (int y = 0; y < rows; y++)
      for (int x = 0; x < n; x++) {
        if (grid[y * n + x] != 1) continue;
        int cx = ox + x * cellPx, cy = oy + y * cellPx;
        if (y == 0 || grid[(y - 1) * n + x] == 0) dots(cx - 1, cy - 1, cx + cellPx + 1, cy);
        if (y == rows - 1 || grid[(y + 1) * n + x] == 0) dots(cx - 1, cy + cellPx, cx + cellPx + 1, cy + cellPx + 1);
        if (x == 0 || grid[y * n + x - 1] == 0) dots(cx - 1, cy - 1, cx, cy + cellPx + 1);
        if (x == n - 1 || grid[y * n + x + 1] == 0) dots(cx + cellPx, cy - 1, cx + cellPx + 1, cy + cellPx + 1);
      }
  }

  /**
   * Dots fall where (x+y) mod 3 is 0 in absolute pixel coordinates, so the pattern continues
   * across strips; floorMod keeps it regular at negative coordinates.
   */
  private void dots(int x0, int y0, int x1, int y1) {
    for (int y = y0; y < y1; y++)
      for (int x = x0; x < x1; x++)
        if (Math.floorMod(x + y, 3) == 0) c.fill(x, y, x + 1, y + 1, -9468250);
  }

  /** Diagonal hatch inside one cell, doubled when the cell is large enough */
  private void hatch(int x, int y, int s) {
    // A cell of one pixel or less gets a single dot.
    if (s <= 1) { c.fill(x, y, x + 1, y + 1, -3264988); return; }
    // One pixel per column, from the lower left to the upper right.
    for (int k = 0; k < s; k++) c.fill(x + k, y + s - 1 - k, x + k + 1, y + s - k, -3264988);
    // From size 4 up, a second diagonal sits 2 px to the right and is 2 px shorter; at s=4 it has
    // 2 pixels.
    if (s >= 4) for (int k = 0; k + 2 < s; k++) c.fill(x + k + 2, y + s - 1 - k, x + k + 3, y + s - k, -3264988);
  }

  /** Zigzag above the burning cells on the profile */
  private void fireScribble(int ox, int y, int pxPerCell, int unitsPerCell, boolean beamPlan) {
    var dv = detail;
    var sh = shape;
    // Nothing is drawn on the plan.
    if (dv == null || sh == null || beamPlan || dv.burning().length == 0) return;
    // These bound the burning cells in cell steps: the left edge of the leftmost cell, the right
    // edge of the rightmost and the top of the highest.
    int minX = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int minY = Integer.MAX_VALUE;
    for (int cell : dv.burning()) {
      var pc = sh.profileCell(cell);
      minX = Math.min(minX, ox + pc[0] / unitsPerCell * pxPerCell);
      maxX = Math.max(maxX, ox + (pc[0] / unitsPerCell + 1) * pxPerCell);
      minY = Math.min(minY, y + pc[1] / unitsPerCell * pxPerCell);
    }
    int base = minY - 2;
    // Each tooth is 3 px wide and rises 5 px; with minX 10 and maxX 19 teeth start at 10, 13 and
    // 16, and 19 stops because 21 exceeds 19.
    for (int sx = minX; sx + 2 <= maxX; sx += 3) {
      line(sx, base, sx + 1, base - 5, -3264988);
      line(sx + 1, base - 5, sx + 3, base, -3264988);
    }
  }

  private void freshRing(int ox, int y, int pxPerCell, int unitsPerCell, boolean beamPlan) {
    if (detail == null || shape == null) return;
    var pts = new java.util.ArrayList<int[]>();
    long newest = Long.MAX_VALUE;
    for (int i = 0; i < detail.lost().length; i++) {
      // Only losses younger than 200 by detail.age count; newest keeps the smallest of those ages
      // for the label.
      long age = detail.age(i, clock);
      if (age >= 200) continue;
      // This local c holds a cell coordinate pair and hides the field c for the rest of the loop
      // body.
      var c = beamPlan ? shape.planCell(detail.lost()[i]) : shape.profileCell(detail.lost()[i]);
      pts.add(new int[] { ox + c[0] / unitsPerCell * pxPerCell + pxPerCell / 2, y + c[1] / unitsPerCell * pxPerCell + pxPerCell / 2 });
      newest = Math.min(newest, age);
    }
    if (pts.isEmpty()) return;
    // Points close together along x are grouped under one ring
    pts.sort((a, b) -> Integer.compare(a[0], b[0]));
    var groups = new java.util.ArrayList<int[]>();            // x0,x1,y0,y1,count
    // A point joins the current group when it lies within max(10, four cells) of the group's right
    // end; at 2 px per cell the gap is 10, so x=5 and 12 share a group while 30 starts a new one.
    int gap = Math.max(10, pxPerCell * 4);
    int[] cur = null;
    for (var p : pts) {
      // Distance is measured from the growing right end, so a chain of close points can form one
      // wide group.
      if (cur == null || p[0] - cur[1] > gap) { cur = new int[] { p[0], p[0], p[1], p[1], 0 }; groups.add(cur); }
      cur[1] = Math.max(cur[1], p[0]);
      cur[2] = Math.min(cur[2], p[1]);
      cur[3] = Math.max(cur[3], p[1]);
      cur[4]++;
    }
    // Only the three largest groups get a ring
    groups.sort((a, b) -> Integer.compare(b[4], a[4]));
    for (int k = 0; k < Math.min(3, groups.size()); k++) {
      var g = groups.get(k);
      int cx = (g[0] + g[1]) / 2, cy = (g[2] + g[3]) / 2;
      // Half sizes are half the span plus 5, clamped to 6-22 across and 5-16 down; a span of 20
      // gives 15, a single point gives 6 by 5.
      int ew = clampInt((g[1] - g[0]) / 2 + 5, 6, 22);
      int eh = clampInt((g[3] - g[2]) / 2 + 5, 5, 16);
      greaseRing(cx, cy, ew, eh, -3264988, 1);
      marks.add(new int[] { cx - ew, cy - eh, cx + ew + 1, cy + eh + 1 });
      if (k > 0) continue;
      var label = clockText(newest);   // age of the newest loss, beside the largest ring
      int gw = gw(label, 1);
      // Four spots are tried in order (upper right, right, left, below); the first for which
      // placeMark returns true wins, and if none does the age is not shown.
      for (var p : new int[][] { { cx + ew - 2, cy - eh - 10 }, { cx + ew + 3, cy - 4 }, { cx - ew - 3 - gw, cy - 4 }, { cx - gw / 2, cy + eh + 2 } }) {
        if (placeMark(p[0], p[1], gw, 9, () -> grease(label, p[0], p[1], -3264988, 1))) break;
      }
    }
  }

  /**
   * Numbered rings for the jobs, placed in the first free spot around their anchor and tied to it by a leader line.
   */
  private void jobNumbers(int ox, int y, int pxPerCell, int unitsPerCell, boolean beamPlan) {
    var sh = shape;
    if (sh == null) return;
    for (var job : jobs.jobs()) {
      // The plan shows gun and load jobs, the profile all others
      boolean gunJob = job.kind() == JobBoard.Kind.GUN || job.kind() == JobBoard.Kind.LOAD;
      if (gunJob != beamPlan) continue;
      // Gun and load jobs anchor at their gun's mount; a negative cell from either source skips
      // the job.
      int abs = gunJob ? gunPacked(job.gunId()) : job.anchor();
      if (abs < 0) continue;
      var c = beamPlan ? sh.planCell(abs) : sh.profileCell(abs);
      int cx = ox + c[0] / unitsPerCell * pxPerCell + pxPerCell / 2;
      int cy = y + c[1] / unitsPerCell * pxPerCell + pxPerCell / 2;
      var num = String.valueOf(job.number());
      // Ring radius, a little larger for numbers with more than one digit
      int w = num.length() > 1 ? 7 : 6;
      int ink = jobInk(job);
      // With no selected job this comparison is false, so every ring uses the normal fill and
      // width.
      boolean chosen = job.key().equals(selectedJob);
      // Candidate offsets on three rings around the anchor, tried in order
      var steps = new java.util.ArrayList<int[]>();
      // This gives 24 candidates: at each distance, four diagonals and then four axis points 3 px
      // further out; with w=6 the distances are 13, 20 and 28.
      for (var l : new int[] { w + 7, w + 14, w + 22 }) {
        steps.add(new int[] { -l, -l }); steps.add(new int[] { l, -l });
        steps.add(new int[] { -l, l }); steps.add(new int[] { l, l });
        steps.add(new int[] { 0, -l - 3 }); steps.add(new int[] { l + 3, 0 });
        steps.add(new int[] { 0, l + 3 }); steps.add(new int[] { -l - 3, 0 });
      }
      for (var s : steps) {
        int bx = cx + s[0], by = cy + s[1];
        // A candidate must lie inside the clip and overlap no earlier box; if all 24 fail, the job
        // is not drawn.
        if (!inClip(bx - w - 1, by - w - 1, bx + w + 2, by + w + 2)) continue;
        if (!free(bx - w - 1, by - w - 1, bx + w + 2, by + w + 2)) continue;
        // Claimed before drawing so the next jobs avoid this ring.
        marks.add(new int[] { bx - w - 1, by - w - 1, bx + w + 2, by + w + 2 });
        // Leader line from the anchor to the edge of the ring
        double len = Math.max(1, Math.hypot(s[0], s[1]));
        line(cx, cy, bx - (int) Math.round(s[0] / len * (w + 1)), by - (int) Math.round(s[1] / len * (w + 1)), ink);
        disc(bx, by, w - 1, chosen ? -792664 : -253433111);
        greaseRing(bx, by, w, w, ink, chosen ? 2 : 1);
        grease(num, bx - gw(num, 1) / 2, by - 3, ink, 1);
        var tip = List.of(tr("jobs.mark", job.number()), jobVerb(job) + ": " + jobWhere(job));
        // The hit area's action calls selectJob with this job.
        hit(bx - w, by - w, w * 2 + 1, w * 2 + 1, () -> selectJob(job), tip);
        break;
      }
    }
  }

  /** Packed cell of a gun's mount, or -1 when the gun, the shape or the mount is missing */
  private int gunPacked(int id) {
    var gl = gunById(id);
    var sh = shape;
    // Long.MIN_VALUE in mount means there is no mount; packAbsolute can still return a negative
    // value, which callers skip.
    if (gl == null || sh == null || gl.mount() == Long.MIN_VALUE) return -1;
    return sh.packAbsolute(gl.mount());
  }

  /**
   * Symbols are drawn in the order propellers, bridges, sections and guns, and the gun labels go
   * last so every symbol box is already in marks.
   */
  private void planSymbols(int ox, int y, int pxPerCell, int unitsPerCell, byte[] grid, int n, int rows) {
    var sh = shape;
    if (sh == null) return;
    // Propellers: props() holds pairs of number and cell
    for (int p = 0; p + 1 < sh.props().length; p += 2) {
      var pc = sh.planCell(sh.props()[p + 1]);
      int x = ox + pc[0] / unitsPerCell * pxPerCell, py = y + pc[1] / unitsPerCell * pxPerCell;
      c.fill(x - 1, py - 2, x + Math.max(2, pxPerCell) + 1, py + Math.max(2, pxPerCell) + 2, -14005640);
      var label = "P" + sh.props()[p];
      hit(x - 2, py - 2, 6, 6, null, List.of(tr("symbol.propeller", sh.props()[p])));
      int wd = host.width(label);
      int pxx = x + 5;
      int[][] cands = { { pxx, py - 10 }, { pxx, py + 4 }, { x - wd - 3, py - 10 }, { x - wd - 3, py + 4 } };
      // The candidates are right-above, right-below, left-above and left-below; the propeller's
      // own box is added to marks only afterwards.
      if (pxPerCell >= 2)  // label only when the plan is drawn large enough
        for (var cand : cands) if (placeMark(cand[0], cand[1], wd, 9, () -> c.text(label, cand[0], cand[1], -14005640))) break;
      marks.add(new int[] { x - 1, py - 2, x + Math.max(2, pxPerCell) + 1, py + Math.max(2, pxPerCell) + 2 });
    }
    // Bridge: small framed square
    for (int b : sh.bridges()) {
      var pc = sh.planCell(b);
      int x = ox + pc[0] / unitsPerCell * pxPerCell, py = y + pc[1] / unitsPerCell * pxPerCell;
      // A 5 px dark square with a 3 px inner square.
      c.fill(x - 2, py - 2, x + 3, py + 3, -14005640);
      c.fill(x - 1, py - 1, x + 2, py + 2, -2169372);
      marks.add(new int[] { x - 2, py - 2, x + 3, py + 3 });
      hit(x - 2, py - 2, 5, 5, null, List.of(tr("symbol.bridge")));
    }
    // Sections: a small flag, highlighted when the section is below full strength
    for (var sl : r.sections()) {
      int abs = sh.packAbsolute(sl.pos());
      if (abs < 0) continue;
      var pc = sh.planCell(abs);
      int x = ox + pc[0] / unitsPerCell * pxPerCell, py = y + pc[1] / unitsPerCell * pxPerCell;
      c.fill(x, py - 5, x + 1, py + 2, -14005640);
      // Only values from 0 to 999 get the highlight; negative values and 1000 or more get the
      // plain colour.
      c.fill(x + 1, py - 5, x + 5, py - 2, sl.permille() < 1000 && sl.permille() >= 0 ? -3264988 : -9468250);
      marks.add(new int[] { x - 1, py - 5, x + 6, py + 3 });
      hit(x - 1, py - 5, 7, 8, null, List.of(tr("symbol.section", sl.name(), sectionPct(sl.permille()))));
    }

    // Guns: turret disc with a line along the training angle; their labels follow once all symbols are placed
    var placed = new java.util.ArrayList<int[]>();           // index, x, y, faces right
    for (int gi = 0; gi < r.guns().size(); gi++) {
      var gl = r.guns().get(gi);
      if (gl.mount() == Long.MIN_VALUE) continue;
      int abs = sh.packAbsolute(gl.mount());
      if (abs < 0) continue;
      var pc = sh.planCell(abs);
      int cx = ox + pc[0] / unitsPerCell * pxPerCell + pxPerCell / 2;
      int cy = y + pc[1] / unitsPerCell * pxPerCell + pxPerCell / 2;
      int state = lampInk(gl.gunState().lamp());
      double rad = Math.toRadians(gl.train());
      // With ground set, angle 0 gives direction (0,-1) and 90 gives (1,0); otherwise 0 gives
      // (1,0) and 90 gives (0,1).
      double dx = r.ground() ? Math.sin(rad) : Math.cos(rad), dy = r.ground() ? -Math.cos(rad) : Math.sin(rad);
      // The line is at least 8 px or four cells long and starts 4 px from the centre, outside the
      // discs drawn next.
      int len = Math.max(8, pxPerCell * 4);
      int tx = cx + (int) Math.round(dx * len), ty = cy + (int) Math.round(dy * len);
      line(cx + (int) Math.round(dx * 4), cy + (int) Math.round(dy * 4), tx, ty, -14408668);
      disc(cx, cy, 3, -14005640);
      disc(cx, cy, 2, -2169372);
      c.fill(cx - 1, cy - 1, cx + 1, cy + 1, state);
      marks.add(new int[] { cx - 4, cy - 4, cx + 5, cy + 5 });
      markLine(cx, cy, tx, ty);

      // Stored as index, centre x, centre y and a flag that is 1 when dx exceeds 0.3, for example
      // a ground train of 90 with dx=1.
      placed.add(new int[] { gi, cx, cy, dx > 0.3 ? 1 : 0 });
      var gtip = List.of(gl.name() + ": " + tr("gun.state." + gl.gunState().key()), sentence(gl));
      int gid = gl.id();
      // The action only sets the page fields; nothing is redrawn here.
      hit(cx - 4, cy - 4, 9, 9, () -> { page = Page.GUNS; arcGun = gid; arcReveal = true; }, gtip);                       // opens the guns page on this gun
    }
    for (var pl : placed) gunWord(r.guns().get(pl[0]), pl[1], pl[2], pl[3] == 1, ox, y, pxPerCell, grid, n, rows);
  }

}
