/*
 * Bundles the canvas, text, geometry and ponder source with mutable state for one layout or paint
 * pass. That state covers page-number maps from an earlier pass, the current section and sheet,
 * page metrics, pointer position, highlight ids and the index state. Blocks read it while
 * measuring and painting. with() clones it for another canvas and shares the maps by reference.
 * Hot-zone ids are plain colon-joined strings: controlId builds them, and controlSheet and
 * controlFigure parse them back.
 */
package com.alsator.book.layout;

import com.alsator.book.content.Section;
import com.alsator.book.content.Sheet;

import java.util.List;
import java.util.Map;

/**
 * Everything a block needs to measure and paint, bundled so block
 * implementations read as content: {@code ctx.lit(id)} instead of seven
 * parameters every call.
 *
 * <p>The maps carry page numbers settled in an earlier layout pass.
 */
public final class Ctx {
    public final BookCanvas c;
    public final BookText text;
    public final BookGeometry geo;
    public final Ponder ponder;

    /**
     * These maps start empty and unmodifiable, so a pass assigns whole new maps rather than
     * putting into these.
     */
    public Map<String, String> firstPage = Map.of();
    public Map<String, String> controlsPage = Map.of();
    public Map<String, String> figurePage = Map.of();
    public Map<String, String> figureNumber = Map.of();
    public Map<String, String> rowPage = Map.of();
    public Map<Section, String> sectionPage = Map.of();

    /** The index's query, filters and offset. */
    public IndexState index = IndexState.REST;

    public int resultsFitted = -1;

    /** The index results, cached until the index state changes. */
    private IndexSearch.Result results;
    private IndexState resultsFor;
    public Section section;
    public Sheet sheet;
    public int pageH;
    public int contentTop;
    public boolean wide;
    /** The hot zone under the pointer. */
    public String hover;
    /** The hot zone currently being flashed. */
    public String pulse;
    /**
     * Both pointer coordinates start at -1 until a position is set.
     */
    public int mouseX = -1;
    public int mouseY = -1;

    public Ctx(BookCanvas c, BookText text, BookGeometry geo, Ponder ponder) {
        this.c = c;
        this.text = text;
        this.geo = geo;
        this.ponder = ponder;
    }

    /** The current section's colour. */
    public int colour() {return section.colour();}

    /** A copy painting on another canvas, sharing every page-number map. */
    public Ctx with(BookCanvas other) {
        // The copy leaves out the results cache and resultsFitted, so it runs its own query on
        // first use.
        Ctx copy = new Ctx(other, text, geo, ponder);
        copy.firstPage = firstPage;
        copy.controlsPage = controlsPage;
        copy.figurePage = figurePage;
        copy.figureNumber = figureNumber;
        copy.rowPage = rowPage;
        copy.sectionPage = sectionPage;
        copy.section = section;
        copy.sheet = sheet;
        copy.pageH = pageH;
        copy.contentTop = contentTop;
        copy.wide = wide;
        copy.hover = hover;
        copy.pulse = pulse;
        copy.mouseX = mouseX;
        copy.mouseY = mouseY;
        copy.index = index;
        return copy;
    }

    /** Shown lit: hovered or pulsed. */
    public boolean lit(String id) {return id.equals(hover) || id.equals(pulse);}

    /**
     * Passes the format arguments straight through to BookText.get.
     */
    public String t(String key, Object... args) {return text.get(key, args);}

    /** The index results, queried on first use and recomputed only when the
     *  state changes. */
    public IndexSearch.Result results() {
        // The state is compared by reference, so every withX copy reruns the search even when its
        // fields are equal.
        if (results == null || resultsFor != index) {
            results = IndexSearch.run(text, index);
            resultsFor = index;
        }
        return results;
    }

    /** Key of one figure of a sheet: {@code sheetId:part}. */
    public static String figureKey(Sheet sheet, String part) {
        return sheet.id() + ":" + part;
    }

    /** Hot zone id for one control of a figure. */
    public static String controlId(Sheet sheet, String figure, String id) {
        return "ctl:" + sheet.id() + ":" + figure + ":" + id;
    }

    /** The sheet id of a control hot zone, or null. */
    public static String controlSheet(String hot) {
        // Limit 4 keeps any further colons in the last field: "ctl:s:f:a:b" splits to ctl, s, f,
        // "a:b" and yields s. A null or malformed id yields null.
        String[] p = hot == null ? new String[0] : hot.split(":", 4);
        return p.length == 4 && p[0].equals("ctl") ? p[1] : null;
    }

    /** "sheetId:figure" of a control hot zone, or null. */
    public static String controlFigure(String hot) {
        String[] p = hot == null ? new String[0] : hot.split(":", 4);
        // "ctl:s:f:x" yields "s:f", the same shape figureKey builds.
        return p.length == 4 && p[0].equals("ctl") ? p[1] + ":" + p[2] : null;
    }

    /** Per-section lists of ponder scene ids. */
    public interface Ponder {
        List<String> ids(Section section);
    }
}
