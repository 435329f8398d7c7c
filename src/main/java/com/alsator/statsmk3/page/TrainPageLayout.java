/*
 * Stateless functions turn one page Rect into the Train page's regions, recomputed on every call.
 * density picks Compact, Roomy or Wide from the page size. of() uses that tier to stack the
 * header, the KPI strip, the control row and the content area, then splits the content into a list
 * rail and a detail pane. The other helpers size the segmented control, the KPI columns, the map
 * and inspector split, and right-anchored overlays.
 */
package com.alsator.statsmk3.page;

import com.alsator.statsmk3.ui.Rect;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Pure geometry for the Train page &mdash; kept free of GUI/state so the
 * structure can be asserted headless.
 *
 * <p>Every caller receives a live {@link Rect} and everything is derived from
 * it. The layout reflows between the {@link #TWO_PANE_MIN} and
 * {@link #INSPECTOR_MIN} breakpoints rather than scaling uniformly.
 */
@OnlyIn(Dist.CLIENT)
public final class TrainPageLayout {

    /**
     * Only static members; no instances.
     */
    private TrainPageLayout() {}

    // ---- modes ------------------------------------------------------------

    /** The segmented control's labels. */
    public static final String[] MODES = {
            "Network", "Diagram", "Board", "Fleet", "Service", "Alerts"
    };

    // ---- chrome metrics ---------------------------------------------------

    public static final float HEADER_H = 44f;
    public static final float KPI_H = 46f;
    /** A tighter KPI strip used below {@link #TIGHT_BELOW}. */
    public static final float KPI_H_TIGHT = 22f;
    /**
     * Compared in of() with the body height below the header, not with the width.
     */
    public static final float TIGHT_BELOW = 340f;
    public static final float CONTROL_H = 26f;

    // ---- breakpoints: below these, inspector -> two pane -> stacked --------

    public static final float TWO_PANE_MIN = 520f;
    /**
     * Read by hasInspector, while TWO_PANE_MIN is read by of(); the two breakpoints work
     * independently.
     */
    public static final float INSPECTOR_MIN = 660f;
    /**
     * This is also the Compact tier's inspector width.
     */
    public static final float INSPECTOR_W = 208f;

    /** Budget for the right-hand chip cluster; the segmented control shrinks
     *  under it rather than overlapping it. */
    public static final float CONTROL_CHIPS_W = 190f;

    // ---- density tiers ----------------------------------------------------

    public static final float ROOMY_W = 900f;
    public static final float ROOMY_H = 480f;
    public static final float WIDE_W = 1200f;
    public static final float WIDE_H = 640f;

    /**
     * Density steps for one tier. {@code primary}/{@code secondary} are the
     * two content-size roles of that tier.
     */
    public record Density(float step, float rowH, float listRowH, float kpiH,
                          float inspectorW, float gap, float primary, float secondary) {}

    /**
     * Three tiers: Compact -> Roomy -> Wide.
     */
    public static Density density(Rect a) {
        float w = a.w;
        float h = a.h;
        // Wide needs both dimensions: a 1300×600 page fails the 640 height and, since it passes
        // 900×480, gets Roomy.
        if (w >= WIDE_W && h >= WIDE_H) // Wide
            return new Density(1.30f, 50f, 34f, 60f, 272f, 12f, 1.25f, 1.0f);
        if (w >= ROOMY_W && h >= ROOMY_H)  // Roomy
            return new Density(1.15f, 44f, 30f, 53f, 240f, 10f, 1.125f, 0.875f);
        return new Density(1.00f, 38f, 26f, KPI_H, INSPECTOR_W, 8f, 1.0f, 0.75f);
    }

    // ---- the split --------------------------------------------------------

    /**
     * The whole page, decomposed. Width and density trim/reflow; nothing is
     * drawn at a virtual resolution.
     */
    public record Frame(
            Rect kpi,      // metric strip
            Rect control,  // control row
            Rect modes,    // the segmented itself (real labels)
            Rect content,  // <- everything else
            Rect list,     // left pane (list)
            Rect detail,   // right pane, empty when stacked
            Density density) {

        /** Whether the list takes the whole content width, with no detail pane. */
        public boolean singlePane() { return detail.isEmpty(); }
    }

    /** The width the segmented control takes, bounded by the content area. */
    public static float modesWidth(Rect area, Density d) {
        // Starts from 384 scaled by the tier step, caps it at the area minus the chip budget but
        // never below 252, then never beyond the area itself. Compact with w=500: 500-190=310,
        // giving 310; with w=300: 110 is raised to 252, then min(384, 252, 300)=252.
        float want = 384f * d.step();
        // leave the chips' budget, but never go below this
        float min = 252f;
        return Math.min(Math.min(want, Math.max(min, area.w - CONTROL_CHIPS_W * d.step())),
                area.w);
    }

    public static Frame of(Rect page) {
        Density d = density(page);
        // Everything below the 44 px header.
        Rect body = page.inset(0, HEADER_H, 0, 0);

        // A short body (under 340 px) gets a 22 px KPI strip and an unscaled 26 px control row,
        // whatever the tier.
        float kpiH = body.h < TIGHT_BELOW ? KPI_H_TIGHT : d.kpiH();
        Rect kpi = body.top(kpiH);

        float controlH = body.h < TIGHT_BELOW ? CONTROL_H : CONTROL_H * d.step();
        // The control row starts one tier gap below the KPI strip.
        Rect below = body.below(kpiH + d.gap());
        Rect control = below.top(controlH);

        // Sized against the control row rather than the whole page.
        float modeW = modesWidth(new Rect(below.x, below.y, below.w, controlH), d);
        Rect modes = new Rect(below.x, below.y, modeW, controlH);

        Rect content = below.below(controlH + d.gap());
        // The list rail takes a bounded share of the width; below TWO_PANE_MIN
        // it fills the content and there is no detail pane.
        float railW = content.w >= TWO_PANE_MIN
                ? Math.max(190f, Math.min(content.w * 0.36f, 300f * d.step()))
                : content.w;
        // Compact, 800 wide: 0.36×800=288 against 300, giving 288; 520 wide: 187.2 is raised to
        // the 190 floor; below 520 the rail takes the full width.
        Rect list = content.left(railW);
        // The detail pane is EMPTY when the rail fills the content (the stacked case, seen through
        // singlePane()); otherwise it gets the rest after one gap.
        Rect detail = railW >= content.w ? Rect.EMPTY : content.afterLeft(railW + d.gap());

        return new Frame(kpi, control, modes, content, list, detail, d);
    }

    /** How wide one segmented tab is inside the frame. */
    public static float modeSegmentWidth(Rect frame) {
        // 6 px is held back, then the width is split across the six labels; a 384 px frame gives
        // 63 px tabs.
        return (frame.w - 6f) / Math.max(1, MODES.length);
    }

    /** KPI strip column count &mdash; adapts to width. */
    public static int kpiColumns(Rect kpi) {
        // 620 px or more gives 5 columns, 420 to 619 gives 4, anything narrower gives 3.
        if (kpi.w >= 620f) return 5;
        if (kpi.w >= 420f) return 4;
        return 3;
    }

    /** Whether an inspector column exists at this page size. */
    public static boolean hasInspector(Rect page) { return page.w >= INSPECTOR_MIN; }

    /** Map area: page minus the inspector column when one is present. */
    public static Rect mapArea(Rect page, Density d) {
        // Compact, 700 wide: 700-208-8 leaves a 484 px map.
        if (!hasInspector(page)) return page;
        return page.left(page.w - d.inspectorW() - d.gap());
    }

    public static Rect inspectorArea(Rect page, Density d) {
        if (!hasInspector(page)) return Rect.EMPTY;
        // Starts one gap after the map, so on that 700 px page the inspector fills the remaining
        // 208 px.
        return page.afterLeft(mapArea(page, d).w + d.gap());
    }

    /** A right-anchored overlay below the control row, clamped to its
     *  allotted space. */
    public static Rect overlay(Rect danced, Rect controlRow, Rect legendColumn,
                               float wantW, float wantH) {
        // Width is the wanted width capped at danced.w - 20, with an 80 px floor on that cap;
        // height is the wanted height capped at the legend height, with a 60 px floor. For
        // example, wantW 300 in a 200-wide danced rect gives 180, right-aligned and 4 px below the
        // control row.
        float w = Math.min(wantW, Math.max(80f, danced.w - 20f));
        float h = Math.min(wantH, Math.max(60f, legendColumn.h));
        float x = danced.right() - w;
        float y = controlRow.bottom() + 4f;
        return new Rect(x, y, w, h);
    }
}
