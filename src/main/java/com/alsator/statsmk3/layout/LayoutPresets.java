/*
 * Holds a fixed, ordered catalogue of named presets, each a lambda that fills an empty Mk3Layout
 * with tiles placed on edges computed from the grid size. build looks a preset up by id, creates a
 * sized empty layout, runs the generator, then normalises the result and stamps it with the preset
 * id. defaultFor and fromTemplate only choose an id and then call build. The geometry helpers turn
 * fractions and part counts into whole-cell edges, so neighbouring tiles meet without gaps.
 */
package com.alsator.statsmk3.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The preset catalogue.
 *
 * <p>Every preset is coordinates, no more. Applying one drops tiles into a fresh layout; from that
 * point they are ordinary tiles that can be moved, resized, removed or bound like any other.
 *
 * <p>Generators are deterministic — no RNG, no time, no map iteration — so replaying a preset with
 * the same id, grid and signal count always produces the same layout.
 */
public final class LayoutPresets {

    private LayoutPresets() {}

    /** Writes a generated layout into {@code out}, which arrives empty and sized to the grid. */
    public interface Generator {
        /**
         * Only mosaic, wall and focus read signalCount; the other generators place a fixed set of
         * tiles whatever its value.
         */
        void build(Mk3Layout out, int signalCount);
    }

    /**
     * One catalogue entry. {@code minCols}/{@code minRows} are the smallest grid the preset accepts;
     * below that {@link #fits} refuses.
     */
    public record Preset(String id, String name, String blurb, int minCols, int minRows, Generator generator) {

        public boolean fits(int cols, int rows) {
            return cols >= minCols && rows >= minRows;
        }
    }

    /**
     * Registration order matters: byId falls back to index 0, so "single" answers unknown ids, and
     * all and fitting return presets in this order.
     */
    private static final List<Preset> ALL = new ArrayList<>();

    // Instrument ids placed by the generators.
    private static final String AREA = "area", LINE = "line", BAR = "bar", ARC = "arc",
            NUMERIC = "numeric", RING = "ring", SPARK = "spark";

    static {
        add("single", "Single", "One instrument, the whole face", 1, 1,
                (z, n) -> full(z, AREA, true));

        add("split", "Split", "Two stacked bands", 1, 2, (z, n) -> {
            int[] r = edges(z.rows(), 2);
            band(z, r[0], r[1], AREA, true);
            band(z, r[1], r[2], BAR, true);
        });

        add("quad", "Quad", "Four equal panes", 2, 2, (z, n) -> {
            int[] c = edges(z.cols(), 2), r = edges(z.rows(), 2);
            box(z, c[0], r[0], c[1], r[1], AREA, true);
            box(z, c[1], r[0], c[2], r[1], ARC, true);
            box(z, c[0], r[1], c[1], r[2], BAR, true);
            box(z, c[1], r[1], c[2], r[2], NUMERIC, true);
        });

        add("hero", "Hero", "One large reading over three small", 3, 3, (z, n) -> {
            // On 8 rows, round(4.64) = 5, so the hero band with its value shown takes rows 0 to 4
            // and three numeric tiles share rows 5 to 7.
            int split = at(z.rows(), 0.58f);
            band(z, 0, split, AREA, true).value = true;
            int[] c = edges(z.cols(), 3);
            for (int i = 0; i < 3; i++) box(z, c[i], split, c[i + 1], z.rows(), NUMERIC, true);
        });

        add("ribbon", "Ribbon", "Three full width bands", 1, 3, (z, n) -> {
            int[] r = edges(z.rows(), 3);
            band(z, r[0], r[1], SPARK, true);
            band(z, r[1], r[2], SPARK, true);
            band(z, r[2], r[3], SPARK, true);
        });

        add("columns", "Columns", "Three tall columns", 3, 1, (z, n) -> {
            int[] c = edges(z.cols(), 3);
            for (int i = 0; i < 3; i++) box(z, c[i], 0, c[i + 1], z.rows(), LINE, true);
        });

        add("dashboard", "Dashboard", "Hero, side stack and a footer strip", 6, 6, (z, n) -> {
            // On a 12×8 grid, hr = round(5.92) = 6 and hc = round(7.68) = 8. The hero covers 8×6,
            // the side stack splits those 6 rows at mid = 3, and a four-tile footer fills the last
            // 2 rows.
            int hr = at(z.rows(), 0.74f), hc = at(z.cols(), 0.64f);
            box(z, 0, 0, hc, hr, AREA, true).value = true;
            int mid = at(hr, 0.5f);
            box(z, hc, 0, z.cols(), mid, ARC, true);
            box(z, hc, mid, z.cols(), hr, RING, true);
            int[] c = edges(z.cols(), 4);
            for (int i = 0; i < 4; i++) box(z, c[i], hr, c[i + 1], z.rows(), NUMERIC, true);
        });

        add("control", "Control room", "A watched channel, and six on the wall", 6, 6, (z, n) -> {
            int c0 = at(z.cols(), 0.5f);
            box(z, 0, 0, c0, z.rows(), AREA, true).value = true;
            // The wall's column edges divide only the width right of c0 and are then offset by it.
            // On 12 columns c0 = 6 and edges(6, 2) = 0, 3, 6, so the six spark tiles form two
            // 3-wide columns over three row bands.
            int[] c = edges(z.cols() - c0, 2), r = edges(z.rows(), 3);
            for (int j = 0; j < 3; j++)
                for (int i = 0; i < 2; i++)
                    box(z, c0 + c[i], r[j], c0 + c[i + 1], r[j + 1], SPARK, true);
        });

        add("mosaic", "Mosaic", "An even grid sized to the signals you have", 2, 2, (z, n) -> {
            // Count defaults to 4 with no signals and is capped at MAX_TILES. The column count
            // aims at sqrt(count × aspect) and is snapped to a divisor of the width, so all
            // columns span equal cells. Example: 16×12 with 6 signals gives sqrt(8) ≈ 2.83, which
            // rounds to 3. The divisors 2 and 4 tie, and 4 wins. Rows = ceil(6/4) = 2.
            int count = Math.max(1, Math.min(n <= 0 ? 4 : n, GridSpec.MAX_TILES));
            float cells = z.cols() / (float) z.rows();
            int cols = divisorNear(z.cols(), Math.round((float) Math.sqrt(count * cells)));
            int rows = divisorNear(z.rows(), (count + cols - 1) / cols);
            int[] c = edges(z.cols(), cols), r = edges(z.rows(), rows);
            // made stops placement at count, so with 6 tiles on a 4-column grid the second row
            // holds only 2 tiles.
            int made = 0;
            for (int j = 0; j < rows; j++)
                for (int i = 0; i < cols && made < count; i++, made++)
                    box(z, c[i], r[j], c[i + 1], r[j + 1], AREA, true);
        });

        add("wall", "Signal wall", "Every signal as a number, nothing else", 4, 4, (z, n) -> {
            // Unlike mosaic, every cell of the rows × cols grid gets a tile even past count, and
            // count never drops below 4. If rows × cols exceeds MAX_TILES, addRaw stops taking
            // tiles at the cap.
            int count = Math.max(4, Math.min(n <= 0 ? 8 : n, GridSpec.MAX_TILES));
            float cells = z.cols() / (float) z.rows();
            int cols = divisorNear(z.cols(), Math.round((float) Math.sqrt(count * cells)));
            int rows = divisorNear(z.rows(), (count + cols - 1) / cols);
            int[] c = edges(z.cols(), cols), r = edges(z.rows(), rows);
            for (int j = 0; j < rows; j++)
                for (int i = 0; i < cols; i++)
                    box(z, c[i], r[j], c[i + 1], r[j + 1], NUMERIC, true);
        });

        add("focus", "Focus", "One channel large, the rest as a rail", 4, 4, (z, n) -> {
            int split = at(z.rows(), 0.78f);
            band(z, 0, split, LINE, true).value = true;
            // The rail holds one tile per extra signal, kept between 2 and 4 tiles, and its tiles
            // have labels off. n ≤ 3 gives 2 tiles, n = 4 gives 3, and n ≥ 5 gives 4.
            int small = Math.max(2, Math.min(4, Math.max(1, n - 1)));
            int[] c = edges(z.cols(), small);
            for (int i = 0; i < small; i++) box(z, c[i], split, c[i + 1], z.rows(), SPARK, false);
        });
    }

    private static void add(String id, String name, String blurb, int minCols, int minRows, Generator g) {
        ALL.add(new Preset(id, name, blurb, minCols, minRows, g));
    }

    // ---- Catalogue ----

    public static List<Preset> all() {
        // A read-only view over the live catalogue list.
        return Collections.unmodifiableList(ALL);
    }

    /** Presets whose minimum grid fits this size. */
    public static List<Preset> fitting(int cols, int rows) {
        List<Preset> out = new ArrayList<>();
        for (Preset p : ALL) if (p.fits(cols, rows)) out.add(p);
        return out;
    }

    /** Lookup by id, defaulting to the first preset for unknown ids. */
    public static Preset byId(String id) {
        // Matching uses plain equals, so it is case-sensitive; a null id never matches and falls
        // back to the first preset.
        for (Preset p : ALL) if (p.id().equals(id)) return p;
        return ALL.get(0);
    }

    // ---- Generation ----

    /**
     * Builds the named preset on a grid, sized for {@code signalCount} signals. The result is
     * normalised and stamped with the id.
     */
    public static Mk3Layout build(String id, int cols, int rows, int signalCount) {
        Preset p = byId(id);
        // onGrid clamps the size to 1..MAX, so generators always see a non-empty grid. build never
        // consults fits; on a grid below a preset's minimum, normalise then clamps tiles and drops
        // overlaps.
        Mk3Layout z = Mk3Layout.onGrid(cols, rows);
        p.generator().build(z, signalCount);
        z.normalise();
        // Set last, once the tiles are final; later edits through add, remove, place or reorder
        // reset it to empty.
        z.setPreset(p.id());
        return z;
    }

    /**
     * The default face for a console that has never had a layout: the most capable preset that fits
     * the screen, sized small → large.
     */
    public static Mk3Layout defaultFor(int cols, int rows, int signalCount) {
        String id;
        // Checks run largest first, so a 12×8 screen (3×2 blocks) gets dashboard and a 4×4
        // single-block screen gets quad. Fewer than 4 columns or rows fall through to split.
        if (cols >= 12 && rows >= 8) id = "dashboard";
        else if (cols >= 6 && rows >= 6) id = "hero";
        else if (cols >= 4 && rows >= 4) id = "quad";
        else id = "split";
        return build(id, cols, rows, signalCount);
    }

    /** Maps a legacy template name onto a preset; unknown or null names become {@code split}. */
    public static Mk3Layout fromTemplate(String templateName, int cols, int rows, int signalCount) {
        // Upper-casing with Locale.ROOT makes matching case-insensitive under any default locale;
        // a null name becomes the empty string and lands in default.
        String id = switch (templateName == null ? "" : templateName.toUpperCase(Locale.ROOT)) {
            case "SINGLE" -> "single";
            case "QUAD" -> "quad";
            case "HERO" -> "hero";
            case "RIBBON" -> "ribbon";
            default -> "split";
        };
        return build(id, cols, rows, signalCount);
    }

    // ---- Geometry helpers ----

    /** {@code parts + 1} edges dividing {@code length} into {@code parts} spans, each at least one
     *  cell wide. Edges[0] is 0 and edges[parts] is {@code length}. */
    private static int[] edges(int length, int parts) {
        // Each edge is k × length / parts rounded half-up, and an edge not past its predecessor is
        // bumped by one. The last edge is then forced to length. Example: length 8 in 3 parts
        // gives 0, 3, 5, 8 from 2.67 → 3 and 5.33 → 5.
        int[] e = new int[parts + 1];
        for (int k = 0; k <= parts; k++) e[k] = (int) Math.round(length * (double) k / parts);
        for (int k = 1; k <= parts; k++) if (e[k] <= e[k - 1]) e[k] = e[k - 1] + 1;
        e[parts] = length;
        return e;
    }

    /** The divisor of {@code total} nearest {@code target}, preferring the larger one on a tie. */
    private static int divisorNear(int total, int target) {
        // The target is first clamped to 1..total, then every divisor is scanned. For total 24 and
        // target 5, the divisors 4 and 6 tie at distance 1, and 6 wins.
        target = Math.max(1, Math.min(target, total));
        int best = 1, bestDelta = Integer.MAX_VALUE;
        for (int d = 1; d <= total; d++) {
            if (total % d != 0) continue;
            int delta = Math.abs(d - target);
            if (delta < bestDelta || (delta == bestDelta && d > best)) {
                best = d;
                bestDelta = delta;
            }
        }
        return best;
    }

    /** A split fraction as an edge, kept strictly inside {@code (0, length)} so neither side can
     *  collapse to nothing on a grid this small. */
    private static int at(int length, float fraction) {
        // For length 8 and 0.74, round(5.92) gives 6. For length 2 and 0.78, round(1.56) gives 2,
        // which is clamped down to 1.
        int at = Math.round(length * fraction);
        return at < 1 ? 1 : Math.min(at, length - 1);
    }

    private static Tile full(Mk3Layout z, String instrument, boolean label) {
        return box(z, 0, 0, z.cols(), z.rows(), instrument, label);
    }

    private static Tile band(Mk3Layout z, int y0, int y1, String instrument, boolean label) {
        return box(z, 0, y0, z.cols(), y1, instrument, label);
    }

    private static Tile box(Mk3Layout z, int x0, int y0, int x1, int y1, String instrument, boolean label) {
        // Sizes below one are raised to one, here and again in Tile's constructor. addRaw skips
        // bounds and collision checks, so generators must keep tiles apart themselves, with the
        // normalise call in build behind them.
        Tile t = new Tile(x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0));
        t.instrumentId = instrument;
        t.label = label;
        z.addRaw(t);
        return t;
    }
}
