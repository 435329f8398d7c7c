/*
 * Builds the paintable layout for one sheet. `of` walks the sheet's parts in order and maps each
 * one to a Block subclass, putting a Head first unless the sheet opens with the fault index. Every
 * block measures itself in `height` and draws itself in `paint`, and both recompute the same wraps
 * and column widths from Ctx, so the two must change together. Row-based blocks also offer
 * `split`, which cuts at a row boundary into two blocks over index ranges of the same part, the
 * second marked as continued. Hover and pulse state come from Ctx, and hit regions are registered
 * on the canvas while painting.
 */
package com.alsator.book.layout;

import com.alsator.book.BookTokens;
import com.alsator.book.content.Book;
import com.alsator.book.content.FaultIndex;
import com.alsator.book.content.Mark;
import com.alsator.book.content.Num;
import com.alsator.book.content.Part;
import com.alsator.book.content.Recipes;
import com.alsator.book.content.Scenes;
import com.alsator.book.content.Section;
import com.alsator.book.content.Sheet;
import com.alsator.book.specimen.SheetDrawing;
import com.alsator.book.specimen.SpecimenAnatomy;
import com.alsator.book.specimen.Specimens;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Turn a {@link Sheet} into paintable {@link Block}s.
 *
 * Tables are split only between rows.
 */
public final class SheetBlocks {

    /**
     * Only static members are used; the private constructor stops instances.
     */
    private SheetBlocks() {}

    /** Whether a block of this height is kept whole rather than split. */
    static boolean keepWhole(Ctx ctx, int height) {
        // Multiplying before dividing keeps the integer limit exact: with pageH 200 the limit is
        // 120, so a table 120 high stays whole and one 121 high may be cut. The row tables call
        // this at the start of `split`, so only tables taller than three fifths of a page are ever
        // divided.
        return height <= ctx.pageH * 3 / 5;
    }

    /**
     * Returns blocks in part order, one per part, except that the fault index may expand to
     * several. The pattern switch has no default, so Java requires a case for every Part type, and
     * a new Part type will not compile until it is mapped here.
     */
    public static List<Block> of(Ctx ctx, Sheet sheet) {
        List<Block> blocks = new ArrayList<>();
        // An empty sheet still gets its Head, because `get(0)` is only reached when the parts list
        // is non-empty.
        if (sheet.parts().isEmpty() || !(sheet.parts().get(0) instanceof Part.FaultIndex)) {
            // No head on a sheet that opens with the fault index.
            blocks.add(new Head(sheet));
        }
        for (Part part : sheet.parts()) {
            // `after` is false only while the Head is the sole block so far. A Ratings or
            // Application that directly follows the title therefore skips its rule. With no Head,
            // or behind the fault index blocks, it is true.
            boolean after = blocks.size() != 1 || !(blocks.get(0) instanceof Head);
            switch (part) {
                case Part.Figure f -> blocks.add(new Figure(sheet, f));
                // Every table starts as one block over all its rows, from 0 to size and not
                // continued; pagination narrows it later through `split`.
                case Part.Controls c -> blocks.add(new Controls(sheet, c, 0, c.rows().size(), false));
                case Part.World w -> blocks.add(Rows.world(w));
                case Part.Status st -> blocks.add(Rows.status(sheet, st));
                case Part.Ratings r -> blocks.add(new Ratings(r, after));
                case Part.Grades g -> blocks.add(new GradesTable(g, 0, g.rows().size(), false));
                case Part.Curve c -> blocks.add(new CurveBlock(sheet, c));
                case Part.Application a -> blocks.add(new Application(a, after));
                case Part.Faults f -> blocks.add(new Faults(sheet, f));
                case Part.SeeAlso s -> blocks.add(new SeeAlso(s));
                case Part.Note n -> blocks.add(new Note(n));
                // Breaks built here use the constructor that sets `breakBefore` to
                // Integer.MAX_VALUE.
                case Part.Break b -> blocks.add(new Break(b.bandKey(), b.bandArgs(), b.left()));
                case Part.Steps s -> blocks.add(new StepsBlock(s, 0, s.steps().size(), false));
                case Part.Terms t -> blocks.add(Rows.terms(ctx, t));
                case Part.Marks m -> blocks.add(Rows.marks(m));
                case Part.Retired r -> blocks.add(new RetiredRows(r, 0, r.rows().size()));
                // `addAll` is used because the index may yield several blocks; it also makes
                // `after` true for every later part.
                case Part.FaultIndex f -> blocks.addAll(IndexPage.blocks(ctx));
                case Part.AtoZ a -> blocks.add(AtoZ.of(ctx));
                case Part.Ponder p -> blocks.add(new PonderRow(p));
                case Part.Made m -> blocks.add(new MadeTable(m, 0, m.recipes().size(), false));
            }
        }
        return blocks;
    }

    // ----------------------------------------------------------------- blocks

    /** Icon, title and hook, ruled off below. */
    static final class Head extends Block {

        private final Sheet sheet;
        Head(Sheet sheet) { this.sheet = sheet; }

        private String title(Ctx ctx) {
            // Locale.ROOT keeps the upper-casing independent of the JVM default locale, and both
            // measuring and painting go through this method, so their widths agree.
            return ctx.t(sheet.titleKey()).toUpperCase(Locale.ROOT);
        }

        /**
         * The 22 offset clears the item icon drawn at x. The title and id lines use this offset,
         * but the hook always starts at x.
         */
        private int indent() { return sheet.icon() != null ? 22 : 0; }

        /**
         * Example: a title 80 wide needs (80 + 1) * 2 = 162 pixels free, so with an icon the width
         * must be at least 184 for the doubled title.
         */
        private boolean big(Ctx ctx, int width) {
            // Set at twice the size when that still fits beside the icon.
            return (ctx.c.width(title(ctx), false) + 1) * 2 <= width - indent();
        }

        private List<String> hook(Ctx ctx, int width) {
            return ctx.c.wrap(ctx.t(sheet.hookKey()), width);
        }

        /** The ids this sheet covers, wrapped clear of the sheet number in the corner. */
        private List<String> ids(Ctx ctx, int width) {
            // A sheet covering a single block gets no id lines, and hookTop then ignores this
            // method.
            if (!sheet.coversBlocks()) return List.of();
            // The first id is kept whole. Later ids lose everything up to their first colon, so a
            // shared namespace prints once. An id with no colon stays whole, since indexOf returns
            // -1 and the substring starts at 0.
            StringBuilder names = new StringBuilder(sheet.ids().get(0));
            for (int i = 1; i < sheet.ids().size(); i++) {
                String id = sheet.ids().get(i);
                names.append(", ").append(id.substring(id.indexOf(':') + 1));
            }
            // When no first page is recorded, the fixed fallback string is still measured, so the
            // corner room is reserved either way. Paint prints the number only when an entry
            // exists.
            String page = ctx.firstPage.getOrDefault(sheet.id(), "8-88");
            // The extra 8 keeps the wrapped ids from running into the right-aligned sheet number.
            int number = ctx.c.width(ctx.t("create_stats.book.sheet_number", page), false) + 8;
            List<String> lines = ctx.c.wrap(names.toString(), width - indent() - number);
            // If the wrap comes back empty, the first id is used instead, so hookTop still counts
            // at least one line.
            return lines.isEmpty() ? List.of(sheet.ids().get(0)) : lines;
        }

        /** Where the hook sits below the top. Lower when the sheet covers several blocks. */
        private int hookTop(Ctx ctx, int width) {
            // Example: two wrapped id lines give 32 + 10 = 42. A single-block sheet starts its
            // hook at 22, just under the title.
            return sheet.coversBlocks() ? 32 + (ids(ctx, width).size() - 1) * 10 : 22;
        }

        @Override
        public int height(Ctx ctx, int width) {
            // The trailing 4 holds the rule that paint draws 3 below the position of the line
            // after the hook.
            return hookTop(ctx, width) + hook(ctx, width).size() * 10 + 4;
        }

        @Override
        public void paint(Ctx ctx, int x, int y, int width) {
            BookCanvas c = ctx.c;

            if (sheet.icon() != null) c.item(sheet.icon(), x, y);

            // `big` is decided from the width on every paint, so a narrow page falls back to the
            // single-size bold title. The choice never changes the height, which hookTop fixes.
            int scale = big(ctx, width) ? 2 : 1;
            if (scale > 1) {
                c.textScaled(title(ctx), x + indent(), y - 1, -15263460, 2);
            } else {
                c.text(title(ctx), x + indent(), y + 4, -15263460, true);
            }

            // The covered ids under the title, the sheet number at the right margin.
            if (sheet.coversBlocks()) {
                // Ids start 18 below the top, level with the sheet number, and step down 10 each.
                // This matches the (lines - 1) * 10 that hookTop adds.
                int by = y + 18;
                for (String id : ids(ctx, width)) {
                    c.text(id, x + indent(), by, -10591125, false);
                    by += 10;
                }
                // Paint uses `get`, not `getOrDefault`: a sheet with no recorded first page shows
                // no number, although `ids` still left room for one.
                String page = ctx.firstPage.get(sheet.id());
                if (page != null) {
                    c.textRight(ctx.t("create_stats.book.sheet_number", page),
                            x + width, y + 18, -10591125, false);
                }
            }

            // The hook starts at the same offset that `height` counted, so the rule below lands
            // inside the measured height.
            int ly = y + hookTop(ctx, width);
            // Fault sheets set the hook muted.
            int colour = sheet.section() == com.alsator.book.content.Section.FAULTS ? -10591125 : -15263460;
            for (String line : hook(ctx, width)) {
                c.text(line, x, ly, colour, false);
                ly += 10;
            }

            // The rule sits 3 below where the next hook line would start, inside the 4 that
            // `height` adds.
            c.hline(x, x + width, ly + 3, -15263460);
        }
    }

    /** One specimen with its numbered callouts, and on wide pages the names beside it. */
    static final class Figure extends Block {

        private final Sheet sheet;
        private final Part.Figure part;
        private final SpecimenAnatomy anatomy;
        /** Part number for each control, whatever order they are met in. */
        private final Map<String, Integer> numbers;

        /**
         * Both are taken from the page height in `scale`. HEAD_ROOM is subtracted only for the
         * preferred fit, while CHROME is always subtracted.
         */
        private static final int HEAD_ROOM = 56;
        private static final int CHROME = 31;

        Figure(Sheet sheet, Part.Figure part) {
            this.sheet = sheet;
            this.part = part;
            // A figure part naming a specimen with no anatomy fails here, when the sheet's blocks
            // are built, rather than at paint time.
            this.anatomy = Specimens.anatomy(part.specimen())
                    .orElseThrow(() -> new IllegalStateException("no specimen " + part.specimen()));
            // Controls builds its numbers the same way from the same specimen's anatomy, which is
            // what lets the table rows and the names list show the numbers on the pins.
            this.numbers = Callouts.numbering(anatomy);
        }

        String specimen() { return part.specimen(); }

        /**
         * The largest scale whose figure fits {@code width} and the page height, falling back to
         * a scale that only fits without head room.
         */
        int scale(Ctx ctx, int width) {
            int gui = ctx.geo.guiScale;
            // A drawing is always painted at the GUI scale.
            if (anatomy.drawing()) return gui;
            // `altitude` also leaves head room above the figure; `soft` leaves only the chrome.
            // Example: with pageH 200, altitude is 113 and soft is 169.
            int altitude = ctx.pageH - HEAD_ROOM - CHROME;
            int soft = ctx.pageH - CHROME;
            int fallback = 0;
            // Scales are tried from the GUI scale downward, so the first fit is the largest.
            // Example with gui 3, an anatomy 240 high and pageH 200: scale 3 gives 240, beyond
            // both limits. Scale 2 gives 160, over 113 but within 169, so the fallback becomes 2.
            // Scale 1 gives 80, which fits, but a non-block specimen returns the fallback 2 while
            // a block returns 1.
            for (int s = gui; s >= 1; s--) {
                // The 38 + 2 covers the leader runs and the outline beside the figure; with a
                // names column, its width and a 16 gap are also needed. A scale too wide for the
                // page is skipped and can never become the fallback.
                if (figW(s, gui) + 38 + 2 + (names(ctx) ? namesWidth(ctx) + 16 : 0) > width) continue;
                int h = figH(s, gui);
                if (h <= altitude) {
                    // Below scale 2 a non-block specimen takes the larger fallback instead.
                    if (s < 2 && fallback != 0 && !anatomy.block()) return fallback;
                    return s;
                }
                // Only the first scale, and so the largest, of at least 2 that fits `soft` is kept
                // as the fallback.
                if (fallback == 0 && s >= 2 && h <= soft) fallback = s;
            }
            // When no scale fits the width at all, 1 is still returned and the figure is wider
            // than the page.
            return fallback > 0 ? fallback : 1;
        }

        /**
         * Rounds up so a fractional pixel still gets room: an anatomy 100 wide at scale 2 with gui
         * 3 gives ceil(66.7) = 67.
         */
        int figW(int scale, int gui) { return (int) Math.ceil(anatomy.width() * scale / (double) gui); }
        int figH(int scale, int gui) { return (int) Math.ceil(anatomy.height() * scale / (double) gui); }

        /**
         * The 19 covers the pin box and the gap before the name. Names are measured bold because
         * paintNames prints them bold.
         */
        private int namesWidth(Ctx ctx) {
            if (controls().isEmpty()) return 0;
            int w = 0;
            for (Part.Control c : controls()) w = Math.max(w, ctx.c.width(ctx.t(c.nameKey()), true));
            return 19 + w;
        }

        /**
         * The names column appears only on wide pages and only when a controls part exists for
         * this specimen. `scale`, `run`, `figureLeft` and `height` all depend on this answer.
         */
        private boolean names(Ctx ctx) { return ctx.wide && !controls().isEmpty(); }

        private List<Part.Control> controls() {
            // Only the first Controls part with the same specimen is used. Ids missing from
            // `numbers` sort as 99, after the numbered ones, and List.sort is stable, so those
            // keep their source order.
            for (Part p : sheet.parts()) {
                if (p instanceof Part.Controls c && c.specimen().equals(part.specimen())) {
                    // Tag order, not source order, so the list matches the numbers on the picture.
                    List<Part.Control> sorted = new ArrayList<>(c.rows());
                    sorted.sort((a, b) -> Integer.compare(numbers.getOrDefault(a.id(), 99),
                            numbers.getOrDefault(b.id(), 99)));
                    return sorted;
                }
            }
            return List.of();
        }

        // Leader run on each side of the figure, between 6 and 20.
        private int run(Ctx ctx, int width, int figW) {
            // After the names area, the figure and 28 fixed pixels, the leftover width is shared
            // between the two sides. Example: width 300, no names and figW 100 give (300 - 128) /
            // 2 = 86, clamped to 20.
            return Math.min(20, Math.max(6, (width - (names(ctx) ? namesWidth(ctx) + 16 : 0)
                    - figW - 2 - 26) / 2));
        }

        private int figureLeft(Ctx ctx, int width, int figW) {
            int run = run(ctx, width, figW);
            // With names the figure hugs the left margin; without them it is centred. Example:
            // width 300, figW 100 and run 20 give (300 - 166) / 2 = 67, plus 13 + 20, so the
            // figure spans 100 to 200. The 13 is the pin box width outside the leader run.
            return (names(ctx) ? 0 : Math.max(0, (width - (figW + 2 * (run + 13))) / 2)) + 13 + run;
        }

        /** The figure number and caption, as the block prints them. */
        private List<String> caption(Ctx ctx, int width) {
            int scale = scale(ctx, width);
            int figW = figW(scale, ctx.geo.guiScale);
            // When the figure key has no entry, a fixed fallback number is used for both measuring
            // and printing.
            String number = ctx.figureNumber.getOrDefault(Ctx.figureKey(sheet, part.specimen()), "8.88");
            String line = ctx.t("create_stats.book.figure", number) + "  " + ctx.t(part.captionKey());
            // A caption that fits the whole width stays on one line, even if it must start left of
            // the figure; captionLeft makes that shift.
            if (ctx.c.width(line, false) <= width) return List.of(line);
            // Wrap to the room right of the figure's left edge, never narrower than forty.
            return ctx.c.wrap(line, Math.max(40, width - figureLeft(ctx, width, figW)));
        }

        /** The caption's left edge: the figure's, moved left when one line would overrun the width. */
        private int captionLeft(Ctx ctx, int x, int width, int figX) {
            List<String> lines = caption(ctx, width);
            if (lines.size() != 1) return figX;
            return Math.max(x, Math.min(figX, x + width - ctx.c.width(lines.get(0), false)));
        }

        @Override
        public int height(Ctx ctx, int width) {
            int scale = scale(ctx, width);
            int gui = ctx.geo.guiScale;
            // The height is 17 for the heading, then the figure, 5 down to the caption and 9 for
            // its first line; each further wrapped line adds 10. `max(1, ...)` counts one line
            // even when the wrap is empty.
            int h = 17 + figH(scale, gui) + 5 + 9 + (Math.max(1, caption(ctx, width).size()) - 1) * 10;
            if (names(ctx)) {
                // The names column may be taller than the figure: 17 for its heading, 12 per
                // control, then 24 more below the rows, and the larger of the two heights wins.
                int names = 17 + controls().size() * 12 + 4 + 20;
                h = Math.max(h, names);
            }
            return h;
        }

        @Override
        public void paint(Ctx ctx, int x, int y, int width) {
            BookCanvas c = ctx.c;
            int gui = ctx.geo.guiScale;
            int scale = scale(ctx, width);
            int figW = figW(scale, gui), figH = figH(scale, gui);
            int run = run(ctx, width, figW);
            // Scale, run and position are recomputed from the width, so paint matches `height`
            // only while both see the same page height, GUI scale and wide flag.
            int figX = x + figureLeft(ctx, width, figW), figY = y + 17;

            String heading = ctx.t(part.headingKey());
            c.text(heading, x, y, -15263460, true);

            // With names the tab ends at the figure's right leaders; without, at the right margin.
            if (part.tab() != null) {
                // The last argument is the room between the heading and tabEnd, less a 10-pixel
                // gap.
                int tabEnd = names(ctx) ? figX + figW + run + 13 : x + width;
                Ink.tabStrip(c, tabEnd, y, part.tab().names(), part.tab().index(), ctx.colour(),
                        (tabEnd - x) - c.width(heading, true) - 10);
            }

            // Block specimens get a filled backdrop with corner marks. Other specimens get a
            // one-pixel outline just outside the image.
            if (anatomy.block()) {
                c.fill(figX, figY, figX + figW, figY + figH, -1841697);
                Ink.corners(c, figX, figY, figX + figW, figY + figH, -6643546);
            } else {
                c.outline(figX - 1, figY - 1, figX + figW + 1, figY + figH + 1, -15263460);
            }
            c.specimen(part.specimen(), figX, figY, scale, gui, ctx.mouseX, ctx.mouseY);
            // Drawings get an overlay painted after the specimen, so it lies on top.
            if (anatomy.drawing()) SheetDrawing.paint(c, figX, figY);

            // Left pin boxes start run + 13 left of the figure and right ones start run right of
            // it, the same spans that `run` and `figureLeft` reserved. Pins are bounded to 2 above
            // and 2 below the figure.
            int lxP = figX - run - 13, rxP = figX + figW + run;
            List<Callouts.Pin> pins = Callouts.layout(
                    anatomy, figX, figY, scale, gui, lxP, rxP, figY - 2, figY + figH + 2, numbers);
            int colour = ctx.colour();

            // Hit targets for every control, raised above the image.
            c.raise(1);
            for (SpecimenAnatomy.Hot h : anatomy.controls()) {
                // Anatomy coordinates are in GUI-scale units. Multiplying before dividing limits
                // truncation to one pixel, and `max(1, ...)` keeps a tiny control clickable.
                // Example: x 30 at scale 2 with gui 3 lands at 20.
                int hx = figX + h.x() * scale / gui, hy = figY + h.y() * scale / gui;
                c.hot(Ctx.controlId(sheet, part.specimen(), h.id()), hx, hy,
                        hx + Math.max(1, h.w() * scale / gui),
                        hy + Math.max(1, h.h() * scale / gui));
            }

            // All casings are drawn in a first pass, so no casing can cover another pin's leader;
            // the second loop draws every leader over them.
            if (anatomy.cased()) {
                for (Callouts.Pin p : pins) {
                    Ink.casing(c, p.leaderX(), p.leaderY(), p.anchorX(), p.anchorY(), -986644);
                    c.fill(p.anchorX() - 2, p.anchorY() - 2, p.anchorX() + 3, p.anchorY() + 3, -986644);
                }
            }
            for (Callouts.Pin p : pins) {
                // One identity for the callout and its row in the names list, so a hover lights both.
                String id = Ctx.controlId(sheet, part.specimen(), p.control());
                // Strokes take the section colour only while the id is lit; otherwise they use the
                // fixed dark colour.
                boolean live = ctx.lit(id);
                int stroke = live ? colour : -15263460;
                c.line(p.leaderX(), p.leaderY(), p.anchorX(), p.anchorY(), stroke);
                c.fill(p.anchorX() - 1, p.anchorY() - 1, p.anchorX() + 2, p.anchorY() + 2, stroke);
                c.fill(p.anchorX(), p.anchorY(), p.anchorX() + 1, p.anchorY() + 1, 0xffffffff);
                if (live) {
                    // A ring on the control the pin names.
                    SpecimenAnatomy.Hot hot = anatomy.control(p.control());
                    // The ring's near edge truncates and its far edge rounds up, so the ring
                    // encloses the scaled control and then stands 2 pixels clear of it.
                    int x0 = figX + hot.x() * scale / gui - 2, y0 = figY + hot.y() * scale / gui - 2;
                    int x1 = figX + (int) Math.ceil((hot.x() + hot.w()) * (double) scale / gui) + 2;
                    int y1 = figY + (int) Math.ceil((hot.y() + hot.h()) * (double) scale / gui) + 2;
                    c.outline(x0, y0, x1, y1, colour);
                    c.outline(x0 - 1, y0 - 1, x1 + 1, y1 + 1, colour); // 2px ring
                }
                Ink.pin(c, p.boxX(), p.boxY(), p.number(), colour, live);
                // The pin's hit target is its 13 by 10 box plus one pixel all round.
                c.hot(id, p.boxX() - 1, p.boxY() - 1, p.boxX() + 13 + 1, p.boxY() + 10 + 1);
            }

            // Drawing returns to the base layer before the caption and names.
            c.raise(0);

            // The caption starts 5 below the figure, as `height` assumes.
            int ly = figY + figH + 5;
            for (String line : caption(ctx, width)) {
                c.text(line, captionLeft(ctx, x, width, figX), ly, -10591125, false);
                ly += 10;
            }

            // The names start 29 right of the right leader run: 13 for the pin box and a 16 gap.
            // This matches the `namesWidth + 16` used in the fit tests.
            if (names(ctx)) paintNames(ctx, rxP + 13 + 16, y, x + width);
        }

        private void paintNames(Ctx ctx, int x, int y, int right) {
            BookCanvas c = ctx.c;
            // The controls part's own heading when there is one.
            String heading = "create_stats.book.part.designations";
            // If several Controls parts share this specimen, the loop keeps the last one's
            // heading, while `controls()` reads its rows from the first.
            for (Part p : sheet.parts()) {
                if (p instanceof Part.Controls ctrl && ctrl.specimen().equals(part.specimen())) {
                    heading = ctrl.headingKey();
                }
            }
            c.text(ctx.t(heading), x, y, -15263460, true);
            c.hline(x, right, y + 11, -15263460);

            int ty = y + 17;
            for (Part.Control ctrl : controls()) {
                // The same pulse and hit target as the callouts on the figure.
                String id = Ctx.controlId(sheet, part.specimen(), ctrl.id());
                boolean live = ctx.lit(id);
                if (live) {
                    // The same BookTokens.alpha tint with 38 is used for lit rows in Controls and
                    // Rows.
                    c.fill(x - 2, ty - 2, right, ty + 11, BookTokens.alpha(ctx.colour(), 38));
                }
                // A control missing from `numbers` is shown with 0.
                Ink.pin(c, x, ty, numbers.getOrDefault(ctrl.id(), 0), ctx.colour(), live);
                c.text(ctx.t(ctrl.nameKey()), x + 18, ty + 1, -15263460, true);
                c.hot(id, x - 2, ty - 2, right, ty + 11);
                ty += 12;
            }
            // Only figures with a recorded continuation page print the note, and that page is its
            // argument.
            String continued = ctx.controlsPage.get(Ctx.figureKey(sheet, part.specimen()));
            if (continued != null) {
                // The note depends on what follows the controls table before the next figure.
                ty += 4;
                boolean status = false, faults = false, seenControls = false;
                for (Part p : sheet.parts()) {
                    // Only parts after the matching controls table and before the next figure
                    // count, so a status or faults part elsewhere on the sheet does not change the
                    // wording.
                    if (p instanceof Part.Controls c2 && c2.specimen().equals(part.specimen())) { seenControls = true; continue; }
                    if (seenControls && p instanceof Part.Figure) break;
                    if (seenControls) {
                        status |= p instanceof Part.Status;
                        faults |= p instanceof Part.Faults;
                    }
                }
                // When both follow, faults wins over status.
                String key = faults ? "create_stats.book.continued_on"
                        : status ? "create_stats.book.continued_on.words"
                        : "create_stats.book.continued_on.short";
                // The note wraps to the names column, between x and right.
                for (String line : c.wrap(ctx.t(key, continued), right - x)) {
                    c.text(line, x, ty, -10591125, false);
                    ty += 10;
                }
            }
        }
    }

    /** The controls table. Only ever split between rows, never through one. */
    static final class Controls extends Block {

        private final Sheet sheet;
        private final Part.Controls part;
        /**
         * `from` and `to` are a half-open range of indices into `rows()`, the number-sorted list,
         * not into `part.rows()`.
         */
        private final int from, to;
        /**
         * This flag is set on the second half of every split and selects the continued heading.
         */
        private final boolean continued;
        private final Map<String, Integer> numbers;

        Controls(Sheet sheet, Part.Controls part, int from, int to, boolean continued) {
            this.sheet = sheet;
            this.part = part;
            this.from = from;
            this.to = to;
            this.continued = continued;
            // Unlike Figure, a missing anatomy here throws NoSuchElementException from
            // orElseThrow.
            this.numbers = Callouts.numbering(Specimens.anatomy(part.specimen()).orElseThrow());
        }

        String specimen() { return part.specimen(); }

        /**
         * Returns the tab of the first figure for the same specimen, or null when there is none;
         * that figure's tab may itself be null.
         */
        private Part.Tab tab() {
            // The tab of the figure for the same specimen.
            for (Part p : sheet.parts()) {
                if (p instanceof Part.Figure f && f.specimen().equals(part.specimen())) return f.tab();
            }
            return null;
        }

        /**
         * The list is sorted afresh on each call, in number order with unnumbered ids last at 99,
         * the same order Figure lists them. The from and to indices depend on this order
         * repeating.
         */
        private List<Part.Control> rows() {
            List<Part.Control> sorted = new ArrayList<>(part.rows());
            sorted.sort((a, b) -> Integer.compare(numbers.getOrDefault(a.id(), 99),
                    numbers.getOrDefault(b.id(), 99)));
            return sorted;
        }

        /** The longest name plus padding, at most 42% of the width beside the number column. */
        private int nameCol(Ctx ctx, int width) {
            // Every row of the part is measured, not only from to to, so both halves of a split
            // share one column edge. Example: width 300 caps the column at (282 * 0.42) = 118, and
            // a name 150 wide then wraps in 112.
            int widest = 0;
            for (Part.Control r : part.rows()) widest = Math.max(widest, ctx.c.width(ctx.t(r.nameKey()), true));
            return Math.min(widest + 10, (int) ((width - 18) * 0.42f));
        }

        private int rowHeight(Ctx ctx, Part.Control c, int width) {
            int n = nameCol(ctx, width);
            // `fn` is the width left after the 18-pixel number column and the name column.
            int fn = width - 18 - n;
            // The keys go inline after the last function line when they fit, else on lines below.
            int name = ctx.c.wrap(ctx.t(c.nameKey()), n - 6, true).size();
            List<String> lines = ctx.c.wrap(ctx.text.joined(c.functionKey()), fn);
            int fnLines = lines.size();
            if (c.keysKey() != null && !inline(ctx, lines, keys(ctx, c), fn)) {
                fnLines += ctx.c.wrap(keys(ctx, c), fn).size();
            }
            // A row is at least 14 high; otherwise it is 10 per line of the taller column plus 4.
            // Paint walks the same wraps, so a width changed here and not there misaligns rows.
            return Math.max(14, Math.max(name, fnLines) * 10 + 4);
        }

        private static String keys(Ctx ctx, Part.Control c) {
            // A null `keysArgs` is passed as an empty argument array.
            return ctx.t(c.keysKey(), c.keysArgs() == null ? new Object[0] : c.keysArgs().get());
        }

        /** Whether the keys fit after the last function line. */
        private static boolean inline(Ctx ctx, List<String> lines, String keys, int fn) {
            // The 7 is the gap paint leaves between the last function line and the keys. An empty
            // function wrap never counts as inline.
            return !lines.isEmpty()
                    && ctx.c.width(lines.get(lines.size() - 1), false) + 7 + ctx.c.width(keys, false) <= fn;
        }

        /**
         * 29 covers the heading, the column labels at 15 and their rule at 25.
         */
        private int headH() { return 29; }

        @Override
        public int height(Ctx ctx, int width) {
            int h = headH();
            List<Part.Control> rows = rows();
            for (int i = from; i < to; i++) h += rowHeight(ctx, rows.get(i), width);
            return h;
        }

        @Override
        public Block[] split(Ctx ctx, int width, int availH) {
            // A table short enough to keep whole returns null, whatever availH is.
            if (SheetBlocks.keepWhole(ctx, height(ctx, width))) return null;
            // `y` starts below the heading, since each half prints its own. Example: availH 100
            // with rows 30 high: 29 + 30 + 30 = 89 fits, but a third row would reach 119, so `end`
            // stops two rows in.
            int y = headH(), end = from;
            List<Part.Control> rows = rows();
            for (int i = from; i < to; i++) {
                int h = rowHeight(ctx, rows.get(i), width);
                if (y + h > availH) break;
                y += h;
                end = i + 1;
            }
            // Nothing fits, or everything does: either way there is no split to make.
            if (end == from || end == to) return null;
            // The first half keeps this block's continued flag, so a continuation that is split
            // again still reads as continued; the second half is always continued.
            return new Block[] {
                new Controls(sheet, part, from, end, continued),
                new Controls(sheet, part, end, to, true)
            };
        }

        @Override
        public void paint(Ctx ctx, int x, int y, int width) {
            BookCanvas c = ctx.c;
            String heading = ctx.t(part.headingKey());
            Ink.tableHeading(c, x, y, width,
                    continued ? ctx.t("create_stats.book.continued", heading) : heading, null);

            Part.Tab tab = tab();
            if (tab != null) {
                // The strip ends at the right margin and gets the width left after the heading and
                // a 10-pixel gap.
                Ink.tabStrip(c, x + width, y, tab.names(), tab.index(), ctx.colour(),
                        width - c.width(continued ? ctx.t("create_stats.book.continued", heading) : heading, true) - 10);
            }

            int nameW = nameCol(ctx, width);
            // Column layout: the number sits at x in 18 pixels, the names come next, and the
            // function text runs from fnX to the right margin.
            int fnX = x + 18 + nameW, fnW = width - 18 - nameW;
            c.text(ctx.t("create_stats.book.column.number"), x, y + 15, -10591125, false);
            c.text(ctx.t("create_stats.book.column.name"), x + 18, y + 15, -10591125, false);
            c.text(ctx.t("create_stats.book.column.function"), fnX, y + 15, -10591125, false);
            c.hline(x, x + width, y + 25, -6643546);

            int ty = y + headH();
            List<Part.Control> rows = rows();
            for (int i = from; i < to; i++) {
                Part.Control row = rows.get(i);
                int h = rowHeight(ctx, row, width);
                // The whole row carries the control's identity, not just its number.
                String id = Ctx.controlId(sheet, part.specimen(), row.id());
                boolean live = ctx.lit(id);
                if (live) {
                    // The tint spans 2 pixels beyond the table on each side, and a solid 2-wide
                    // bar fills the left overhang.
                    c.fill(x - 2, ty - 2, x + width + 2, ty + h - 2, BookTokens.alpha(ctx.colour(), 38));
                    c.fill(x - 2, ty - 2, x, ty + h - 2, ctx.colour());
                }
                Ink.pin(c, x, ty, numbers.getOrDefault(row.id(), 0), ctx.colour(), live);
                int ny = ty + 1;
                // Names wrap to nameW - 6 in bold, as rowHeight measured them.
                for (String line : c.wrap(ctx.t(row.nameKey()), nameW - 6, true)) {
                    c.text(line, x + 18, ny, -15263460, true);
                    ny += 10;
                }
                ny = ty + 1;
                List<String> fn = c.wrap(ctx.text.joined(row.functionKey()), fnW);
                for (String line : fn) {
                    c.text(line, fnX, ny, -15263460, false);
                    ny += 10;
                }
                if (row.keysKey() != null) {
                    String keys = keys(ctx, row);
                    // After the loop, `ny` is one line below the last function line, so `ny - 10`
                    // puts the keys on that line.
                    if (inline(ctx, fn, keys, fnW)) {
                        // After the last line.
                        c.text(keys, fnX + c.width(fn.get(fn.size() - 1), false) + 7, ny - 10, -10591125, false);
                    } else {
                        for (String line : c.wrap(keys, fnW)) {
                            c.text(line, fnX, ny, -10591125, false);
                            ny += 10;
                        }
                    }
                }
                // Every row, the last included, is ruled at h - 2, which is also where the tint
                // and hit area end.
                c.hline(x, x + width, ty + h - 2, -2433576);
                c.hot(id, x - 2, ty - 2, x + width + 2, ty + h - 2);
                ty += h;
            }
        }
    }

    /** Labelled rows: status words, in-world gestures, terms and marks. */
    static final class Rows extends Block implements Targets {

        /**
         * STATUS and MARKS rows carry a mark shape and indent their terms; TERMS rows are ruled
         * between rows.
         */
        enum Kind { STATUS, WORLD, TERMS, MARKS }

        /**
         * Only rows within this block's range that have a pulse id are returned, so each half of a
         * split reports its own.
         */
        @Override public List<String> targets() {
            List<String> ids = new ArrayList<>();
            for (int i = from; i < to; i++) if (rows.get(i).pulse() != null) ids.add(rows.get(i).pulse());
            return ids;
        }

        /**
         * A row lights when `pulse` equals ctx.pulse. termArgs and args are suppliers, called each
         * time the text is translated.
         */
        record Row(Mark mark, String termKey, Supplier<Object[]> termArgs,
                   String meaningKey, Supplier<Object[]> args, String pulse) {}

        private final Kind kind;
        private final String headingKey;
        /**
         * The full row list is shared by every half of a split; `from` and `to` select the slice.
         */
        private final List<Row> rows;
        private final int from, to;
        private final boolean continued;

        Rows(Kind kind, String headingKey, List<Row> rows, int from, int to, boolean continued) {
            this.kind = kind;
            this.headingKey = headingKey;
            this.rows = rows;
            this.from = from;
            this.to = to;
            this.continued = continued;
        }

        static Rows status(Sheet sheet, Part.Status s) {
            List<Row> r = new ArrayList<>();
            // Words are numbered from `base`, which FaultIndex derives from the sheet and this
            // part, so row i gets id base + i.
            int base = FaultIndex.wordBase(sheet, s);
            for (int i = 0; i < s.rows().size(); i++) {
                Part.Word w = s.rows().get(i);
                // Each row pulses under its word's number in the fault index.
                r.add(new Row(w.mark(), w.wordKey(), w.args(), w.meaningKey(), null,
                        "word:" + sheet.id() + ":" + (base + i)));
            }
            return new Rows(Kind.STATUS, s.headingKey(), r, 0, r.size(), false);
        }

        static Rows world(Part.World w) {
            List<Row> r = new ArrayList<>();
            // World rows have no mark, no arguments and no pulse, and the block uses a fixed
            // heading key.
            for (Part.Gesture g : w.rows()) r.add(new Row(null, g.gestureKey(), null, g.effectKey(), null, null));
            return new Rows(Kind.WORLD, "create_stats.book.part.in_the_world", r, 0, r.size(), false);
        }

        static Rows terms(Ctx ctx, Part.Terms t) {
            List<Row> r = new ArrayList<>();
            for (Part.Term x : t.rows()) r.add(new Row(null, x.termKey(), null, x.meaningKey(), x.args(), null));
            // The sort runs once, at construction, using the translations ctx gives at that
            // moment.
            if (t.alphabetical()) {
                // Case-insensitive order of the translated terms.
                r.sort(Comparator.comparing(row -> ctx.t(row.termKey()).toLowerCase(Locale.ROOT)));
            }
            return new Rows(Kind.TERMS, t.headingKey(), r, 0, r.size(), false);
        }

        static Rows marks(Part.Marks m) {
            List<Row> r = new ArrayList<>();
            // One row is made per Mark constant, in declaration order. Keys come from the
            // lower-cased constant name, and the meaning key adds `.means`.
            for (Mark mark : Mark.values()) {
                String k = "create_stats.book.mark." + mark.name().toLowerCase(Locale.ROOT);
                r.add(new Row(mark, k, null, k + ".means", null, null));
            }
            return new Rows(Kind.MARKS, m.headingKey(), r, 0, r.size(), false);
        }

        private String term(Ctx ctx, int i) {
            Row r = rows.get(i);
            return r.termArgs() == null ? ctx.t(r.termKey()) : ctx.t(r.termKey(), r.termArgs().get());
        }

        private String meaning(Ctx ctx, int i) {
            Row r = rows.get(i);
            return r.args() == null ? ctx.t(r.meaningKey()) : ctx.t(r.meaningKey(), r.args().get());
        }

        private boolean marked() { return kind == Kind.STATUS || kind == Kind.MARKS; }

        /**
         * The 12 clears the mark drawn at x.
         */
        private int indent() { return marked() ? 12 : 0; }

        private int col(Ctx ctx, int width) {
            int w = 0;
            for (int i = 0; i < rows.size(); i++) w = Math.max(w, ctx.c.width(term(ctx, i), true));
            // The column is measured over all rows, so a split keeps it, and it is capped at 42%
            // of the width. Example: width 300 on a marked table with a widest term of 150 gives
            // min(172, 126) = 126.
            return Math.min(indent() + w + 10, (int) (width * 0.42f));
        }

        private boolean ruled() { return kind == Kind.TERMS; }

        private int rowHeight(Ctx ctx, int i, int width) {
            int c = col(ctx, width);
            int lines = Math.max(ctx.c.wrap(term(ctx, i), c - indent() - 6, true).size(),
                    ctx.c.wrap(meaning(ctx, i), width - c).size());
            // A row is at least 13 high, otherwise 10 per line plus 3; ruled term tables add 4 for
            // the rule below.
            return Math.max(13, lines * 10 + 3) + (ruled() ? 4 : 0);
        }

        @Override public int height(Ctx ctx, int width) {
            // The 17 is for the heading, which each half of a split repeats.
            int h = 17;
            for (int i = from; i < to; i++) h += rowHeight(ctx, i, width);
            return h;
        }

        @Override public Block[] split(Ctx ctx, int width, int availH) {
            if (SheetBlocks.keepWhole(ctx, height(ctx, width))) return null;
            int y = 17, end = from;
            for (int i = from; i < to; i++) {
                int h = rowHeight(ctx, i, width);
                if (y + h > availH) break;
                y += h;
                end = i + 1;
            }
            // This is the same walk as Controls.split: null when no row fits or when every row
            // does.
            if (end == from || end == to) return null;
            return new Block[] {
                new Rows(kind, headingKey, rows, from, end, continued),
                new Rows(kind, headingKey, rows, end, to, true)
            };
        }

        @Override public void paint(Ctx ctx, int x, int y, int width) {
            BookCanvas c = ctx.c;
            String heading = ctx.t(headingKey);
            if (continued) heading = ctx.t("create_stats.book.continued", heading);
            // Marked tables note that the shape carries the state, on their first part only.
            String note = marked() && !continued ? ctx.t("create_stats.book.note.shape_carries_state") : null;
            Ink.tableHeading(c, x, y, width, heading, note);

            int col = col(ctx, width);
            // Rows start 17 below the top, matching the base in `height`.
            int ty = y + 15 + 2;
            for (int i = from; i < to; i++) {
                Row r = rows.get(i);
                int h = rowHeight(ctx, i, width);

                // The row lights only on an exact match with ctx.pulse, not through `lit`.
                if (r.pulse() != null && r.pulse().equals(ctx.pulse)) {
                    c.fill(x - 2, ty - 2, x + width + 2, ty + h - 2, BookTokens.alpha(ctx.colour(), 38));
                    c.fill(x - 2, ty - 2, x, ty + h - 2, ctx.colour());
                }
                if (r.mark() != null) Ink.mark(c, r.mark(), x, ty + 1);

                int cy = ty + 1;
                for (String line : c.wrap(term(ctx, i), col - indent() - 6, true)) {
                    c.text(line, x + indent(), cy, -15263460, true);
                    cy += 10;
                }
                cy = ty + 1;
                for (String line : c.wrap(meaning(ctx, i), width - col)) {
                    c.text(line, x + col, cy, -15263460, false);
                    cy += 10;
                }
                // The last row of a part gets no rule.
                if (ruled() && i < to - 1) c.hline(x, x + width, ty + h - 3, -2433576);
                ty += h;
            }
        }
    }

    /** Rated values with dot leaders, in one or two columns. */
    static final class Ratings extends Block {

        private final Part.Ratings part;
        /**
         * This flag is set when the block does not directly follow the Head.
         */
        private final boolean ruled;

        Ratings(Part.Ratings part, boolean ruled) {
            this.part = part;
            this.ruled = ruled;
        }

        private boolean twoColumns(Ctx ctx, int width) {
            // Below 460 the layout is always one column. Above it, every row must fit half the
            // width. Example: width 500 gives columns of 242, so a label 140 wide with a value 70
            // wide needs 234 and fits.
            if (width < 460) return false;
            int col = (width - 16) / 2;
            for (Part.Rating r : part.rows()) {
                int label = ctx.c.width(ctx.t(r.labelKey()), false);
                // Every rating must carry args, because `get` is called on them with no null
                // check.
                int value = ctx.c.width(ctx.t(r.valueKey(), r.args().get()), false);
                if (label + value + 24 > col) return false;
            }
            return true;
        }

        @Override public int height(Ctx ctx, int width) {
            int rows = twoColumns(ctx, width) ? (part.rows().size() + 1) / 2 : part.rows().size();
            // Two columns use ceil(n / 2) rows, so 5 ratings take 3. The height is 20 for the
            // heading, 12 per row, then 4 and 9 for the footnote line.
            return 20 + rows * 12 + 4 + 9;
        }

        @Override public void paint(Ctx ctx, int x, int y, int width) {
            BookCanvas c = ctx.c;
            // The rule is also left out when the block starts at the top of the content area.
            Ink.ruledHeading(c, x, y, width, ctx.t(part.headingKey()), ruled && y > ctx.contentTop);

            boolean two = twoColumns(ctx, width);
            int col = two ? (width - 16) / 2 : width;
            int ty = y + 20;
            int icon = ctx.colour();
            for (int i = 0; i < part.rows().size(); i++) {
                Part.Rating r = part.rows().get(i);
                // Ratings fill left then right along each row: index 3 in two columns lands in the
                // right column of the second row.
                int cx = x + (two ? (i % 2) * (col + 16) : 0);
                int cy = ty + (two ? i / 2 : i) * 12;

                String label = ctx.t(r.labelKey());
                String value = ctx.t(r.valueKey(), r.args().get());
                int vw = c.width(value, false);
                c.text(label, cx, cy, -15263460, false);
                // Values end 9 before the column edge, leaving room for the plus icon at col - 5.
                c.text(value, cx + col - 9 - vw, cy, -15263460, false);

                // The dots run from 3 past the label to 3 before the value, 7 below the row top.
                c.dots(cx + c.width(label, false) + 3, cx + col - 12 - vw, cy + 7, -6643546, 2);
                Ink.plus(c, cx + col - 5, cy + 1, icon);
            }

            // `end` uses the same row count as `height`, plus 4.
            int end = ty + (two ? (part.rows().size() + 1) / 2 : part.rows().size()) * 12 + 4;
            Ink.plus(c, x, end + 1, icon);
            c.text(ctx.t("create_stats.book.note.read_live"), x + 9, end, -10591125, false);
        }
    }

    /** Graded rows against numeric columns. Rows are split between, never through. */
    static final class GradesTable extends Block {

        private final Part.Grades part;
        private final int from, to;
        private final boolean continued;

        GradesTable(Part.Grades part, int from, int to, boolean continued) {
            this.part = part;
            this.from = from;
            this.to = to;
            this.continued = continued;
        }

        private static String value(Ctx ctx, Part.Cell cell) {
            return ctx.t(cell.valueKey(), cell.args() == null ? new Object[0] : cell.args().get());
        }

        private String label(Ctx ctx, Part.Grade g) {
            // Rows without a label key are named by their item.
            return g.labelKey() != null ? ctx.t(g.labelKey(), g.labelArgsOrNone())
                                        : ctx.text.itemName(g.itemId());
        }

        /** Width of each numeric column, so the rows line up. */
        private int[] columns(Ctx ctx) {
            // Each column is as wide as its widest header or cell, plus 7 for the plus icon. Every
            // row must have a cell for every column, or `get` throws.
            int n = part.columns().size();
            int[] w = new int[n];
            for (int i = 0; i < n; i++) {
                int widest = ctx.c.width(value(ctx, part.columns().get(i)), false);
                for (Part.Grade g : part.rows())
                    widest = Math.max(widest, ctx.c.width(value(ctx, g.cells().get(i)), false));
                w[i] = widest + 7;
            }
            return w;
        }

        private static final int ICON = 20, GAP = 8, PLUS = 7;

        private int iconColumn() {
            // Only when some row has an icon; otherwise the name gets the room.
            for (Part.Grade g : part.rows()) if (g.itemId() != null) return ICON;
            return 0;
        }

        private int nameWidth(Ctx ctx, int width) {
            int w = iconColumn();
            for (int pw : columns(ctx)) w += pw + GAP;
            // Example: width 300 with an icon column and column widths 30 and 40 gives 300 - 20 -
            // 38 - 48 = 194. The name never gets less than 40.
            return Math.max(40, width - w);
        }

        private int rowHeight(Ctx ctx, int i, int width) {
            int lines = ctx.c.wrap(label(ctx, part.rows().get(i)), nameWidth(ctx, width)).size();
            // Never shorter than the icon.
            return Math.max(ICON, lines * 10 + 6);
        }

        private int headH() { return 29; }

        @Override public int height(Ctx ctx, int width) {
            int h = headH();
            for (int i = from; i < to; i++) h += rowHeight(ctx, i, width);
            return h;
        }

        @Override public Block[] split(Ctx ctx, int width, int availH) {
            if (SheetBlocks.keepWhole(ctx, height(ctx, width))) return null;
            int y = headH(), end = from;
            for (int i = from; i < to; i++) {
                int h = rowHeight(ctx, i, width);
                if (y + h > availH) break;
                y += h;
                end = i + 1;
            }
            if (end == from || end == to) return null;
            return new Block[] {
                new GradesTable(part, from, end, continued),
                new GradesTable(part, end, to, true)
            };
        }

        @Override public void paint(Ctx ctx, int x, int y, int width) {
            BookCanvas c = ctx.c;
            String heading = ctx.t(part.headingKey());
            String note = part.noteKey() != null && !continued
                    ? ctx.t(part.noteKey(), part.noteArgs() == null ? new Object[0] : part.noteArgs().get())
                    : null;
            Ink.tableHeading(c, x, y, width, continued ? ctx.t("create_stats.book.continued", heading) : heading, note);

            int[] pw = columns(ctx);
            int[] right = new int[pw.length];
            int edge = x + width;
            // Right edges are laid out from the margin leftwards. Example: width 300 with column
            // widths 30 and 40 gives right[1] = x + 300 and then right[0] = x + 252.
            for (int i = pw.length - 1; i >= 0; --i) {
                right[i] = edge;
                edge -= pw[i] + GAP;
            }

            int icon = ctx.colour();
            for (int i = 0; i < pw.length; i++) {
                // Values end 7 short of their edge so the plus icon fits at right - 5.
                int cx = right[i] - 7;
                c.textRight(value(ctx, part.columns().get(i)), cx, y + 15, -10591125, false);
                Ink.plus(c, right[i] - 5, y + 16, icon);
            }
            c.hline(x, x + width, y + 25, -6643546);

            int nameW = nameWidth(ctx, width);
            int ty = y + headH();
            for (int i = from; i < to; i++) {
                Part.Grade g = part.rows().get(i);
                int h = rowHeight(ctx, i, width);

                // The name always starts after iconColumn, whether or not this row has an icon, so
                // names line up.
                if (g.itemId() != null) c.item(g.itemId(), x, ty);
                int cy = ty + 4;
                for (String line : c.wrap(label(ctx, g), nameW)) {
                    c.text(line, x + iconColumn(), cy, -15263460, false);
                    cy += 10;
                }
                // Cells are set level with the label's first line, 4 below the row top.
                for (int j = 0; j < pw.length; j++)
                    c.textRight(value(ctx, g.cells().get(j)), right[j] - 7, ty + 4, -15263460, false);

                // The last row of a part gets no rule.
                if (i < to - 1) c.hline(x, x + width, ty + h - 2, -2433576);
                ty += h;
            }
        }
    }

    /** Recipes: what is made, where, and from what. */
    static final class MadeTable extends Block {

        private final Part.Made part;
        private final int from, to;
        private final boolean continued;

        MadeTable(Part.Made part, int from, int to, boolean continued) {
            this.part = part;
            this.from = from;
            this.to = to;
            this.continued = continued;
        }

        private static MadeText.Words words(Ctx ctx) {
            return new MadeText.Words(ctx::t, ctx.text::itemName);
        }

        private static Recipes.Recipe recipe(Ctx ctx, String id) {
            return Recipes.read(id);
        }

        private static final int ICON = 20;

        /** Room for the made line beside the machine name. */
        private static int makesWidth(Ctx ctx, MadeText.Words w, Recipes.Recipe r, int width) {
            // The 8 separates the machine name, right-aligned at the margin, from the made line.
            // Example: width 300 and a machine name 60 wide give 300 - 20 - 68 = 212, never less
            // than 40.
            int machine = ctx.c.width(w.machine(r), false) + 8;
            return Math.max(40, width - ICON - machine);
        }

        private int rowHeight(Ctx ctx, int i, int width) {
            MadeText.Words w = words(ctx);
            Recipes.Recipe r = recipe(ctx, part.recipes().get(i));
            // The made line shares the top line with the machine name; the source line below it
            // uses the whole width after the icon.
            int lines = ctx.c.wrap(w.makes(r), makesWidth(ctx, w, r, width)).size()
                    + ctx.c.wrap(w.from(r), width - ICON).size();
            // A row has 4 above and 3 below its lines, and is never shorter than the 20-pixel icon
            // column.
            return Math.max(ICON, 4 + lines * 10 + 3);
        }

        /**
         * 19 covers the heading and its rule at 15; this table has no column labels.
         */
        private int headH() { return 19; }

        @Override public int height(Ctx ctx, int width) {
            int h = headH();
            for (int i = from; i < to; i++) h += rowHeight(ctx, i, width);
            return h;
        }

        @Override public Block[] split(Ctx ctx, int width, int availH) {
            if (SheetBlocks.keepWhole(ctx, height(ctx, width))) return null;
            int y = headH(), end = from;
            for (int i = from; i < to; i++) {
                int h = rowHeight(ctx, i, width);
                if (y + h > availH) break;
                y += h;
                end = i + 1;
            }
            if (end == from || end == to) return null;
            return new Block[] {
                new MadeTable(part, from, end, continued),
                new MadeTable(part, end, to, true)
            };
        }

        @Override public void paint(Ctx ctx, int x, int y, int width) {
            BookCanvas c = ctx.c;
            String heading = ctx.t(part.headingKey());
            String note = part.noteKey() != null && !continued ? ctx.t(part.noteKey()) : null;
            Ink.tableHeading(c, x, y, width, continued ? ctx.t("create_stats.book.continued", heading) : heading, note);
            c.hline(x, x + width, y + 15, -6643546);

            MadeText.Words words = words(ctx);
            int ty = y + headH();
            for (int i = from; i < to; i++) {
                Recipes.Recipe r = recipe(ctx, part.recipes().get(i));
                int h = rowHeight(ctx, i, width);

                // The icon is the made item, one pixel below the row top.
                c.item(r.made().id(), x, ty + 1);
                int cy = ty + 4;

                c.textRight(words.machine(r), x + width, cy, -10591125, false);

                for (String line : c.wrap(words.makes(r), makesWidth(ctx, words, r, width))) {
                    c.text(line, x + ICON, cy, -15263460, false);
                    cy += 10;
                }
                for (String line : c.wrap(words.from(r), width - ICON)) {
                    c.text(line, x + ICON, cy, -10591125, false);
                    cy += 10;
                }

                if (i < to - 1) c.hline(x, x + width, ty + h - 2, -2433576);
                ty += h;
            }
        }
    }

    /** A plot of one or more lines over x, with ticks, a legend and a hover readout. */
    static final class CurveBlock extends Block {

        private final Sheet sheet;
        private final Part.Curve part;

        CurveBlock(Sheet sheet, Part.Curve part) {
            this.sheet = sheet;
            this.part = part;
        }

        /**
         * These are the plot height, the room above for the top label and hover readout, the room
         * below for tick labels, and the height of each legend row.
         */
        private static final int PLOT_H = 64, ABOVE = 12, BELOW = 13, LEGEND = 12;

        @Override public int height(Ctx ctx, int width) {
            // Legend rows are flowed in the width to the right of the unit label, just as paint
            // flows them from `left`.
            return 15 + ABOVE + PLOT_H + BELOW + LEGEND * legendRows(ctx, width - plotLeft(ctx, width));
        }

        private double at(Part.Line line, int x, int left, int right) {
            // Pixel columns from left to right - 1 map onto 0 to xMax, so the last column samples
            // xMax exactly. A plot one pixel wide samples only 0.
            double t = right - 1 <= left ? 0 : (x - left) / (double) (right - 1 - left);
            return line.y().applyAsDouble(part.xMax() * t);
        }

        private int plotLeft(Ctx ctx, int width) {
            // Room for the unit label at the largest value of any line.
            double hi = 0;
            // Sampling `width` columns from 0 gives the same fractions paint uses from x, so this
            // label and its width match paint's.
            for (Part.Line line : part.lines())
                for (int x = 0; x < width; x++) hi = Math.max(hi, at(line, x, 0, width));
            return ctx.c.width(ctx.t(part.unitKey(), Num.of(hi)), false) + 5;
        }

        private int legendWidth(Ctx ctx, Part.Line line) {
            return 14 + ctx.c.width(ctx.t(line.labelKey()), false) + 10;
        }

        private int legendRows(Ctx ctx, int width) {
            // Greedy flow: an entry that would overrun starts a new row, unless it is the first on
            // its row. Example: width 200 with entries 90, 80 and 70: 90 + 80 fits, 240 does not,
            // so there are two rows.
            int rows = 1, x = 0;
            for (Part.Line line : part.lines()) {
                int w = legendWidth(ctx, line);
                if (x + w > width && x > 0) {
                    x = 0;
                    rows++;
                }
                x += w;
            }
            return rows;
        }

        private static boolean on(Part.LineStyle style, int column) {
            return switch (style) {
                case SUBJECT -> true;
                // Columns are counted from the plot's left edge, so every line's pattern starts at
                // the same phase.
                case DOTTED -> column % 2 == 0;
                // The reference pattern is three pixels on, two off.
                case REFERENCE -> column % 5 < 3;
            };
        }

        /** Subject lines in the section colour, dotted lines in ink, reference lines muted. */
        private static int ink(Part.LineStyle style, int colour) {
            return switch (style) {
                case SUBJECT -> colour;
                case DOTTED -> -15263460;
                case REFERENCE -> -10591125;
            };
        }

        @Override public void paint(Ctx ctx, int x, int y, int width) {
            BookCanvas c = ctx.c;
            String note = part.noteKey() == null ? null
                    : ctx.t(part.noteKey(), part.noteArgs() == null ? new Object[0] : part.noteArgs().get());
            Ink.tableHeading(c, x, y, width, ctx.t(part.headingKey()), note);

            // Scale to the largest value of any line.
            double hi = 0;
            for (Part.Line line : part.lines())
                for (int px = x; px < x + width; px++) hi = Math.max(hi, at(line, px, x, x + width));

            String top = ctx.t(part.unitKey(), Num.of(hi));
            // The plot starts 5 after the width of the top label, which is right-aligned at left -
            // 4.
            int left = x + c.width(top, false) + 5, right = x + width;
            int plotTop = y + 15 + ABOVE, baseline = plotTop + PLOT_H;

            int colour = ctx.colour();

            c.textRight(top, left - 4, plotTop - 4, -10591125, false);

            // The ceiling at the top value.
            c.dots(left, right, plotTop, -6643546, 2);

            // Faint dotted verticals at each tick.
            for (Part.Tick tick : part.ticks()) {
                // Ticks scale the same way as `at`: a tick at xMax lands on right - 1.
                int px = left + (int) Math.round((right - 1 - left) * tick.x() / part.xMax());
                for (int py = plotTop + 2; py < baseline; py += 3) c.fill(px, py, px + 1, py + 1, -2433576);
            }

            // When hi is 0 or below, nothing is drawn above the baseline; this guard also prevents
            // dividing by zero.
            if (hi > 0) {
                // Tinted fill under subject lines.
                for (Part.Line line : part.lines()) {
                    if (line.style() != Part.LineStyle.SUBJECT) continue;
                    for (int px = left; px < right; px++) {
                        // Fill heights use the same rounding as the stroke, so the tint meets the
                        // line.
                        int h = (int) Math.round(PLOT_H * at(line, px, left, right) / hi);
                        if (h > 0) c.fill(px, baseline - h, px + 1, baseline, BookTokens.alpha(colour, 38));
                    }
                }

                // Subject lines join each column to the last, so steps draw as verticals.
                for (Part.Line line : part.lines()) {
                    // `last` is updated on every column, lit or not, so a subject line joins to
                    // the true previous height; other styles set one pixel per lit column.
                    int last = Integer.MIN_VALUE;
                    for (int px = left; px < right; px++) {
                        int py = baseline - (int) Math.round(PLOT_H * at(line, px, left, right) / hi);
                        if (on(line.style(), px - left)) {
                            // Example: a previous py of 40 and a current py of 30 give a subject
                            // fill from 30 to 41 in this column, which draws the step as a
                            // vertical.
                            int from = last == Integer.MIN_VALUE || line.style() != Part.LineStyle.SUBJECT ? py : last;
                            c.fill(px, Math.min(from, py), px + 1, Math.max(from, py) + 1, ink(line.style(), colour));
                        }
                        last = py;
                    }
                }
            }

            c.hline(left, right, baseline, -15263460);

            int reach = Integer.MIN_VALUE;
            for (Part.Tick tick : part.ticks()) {
                String label = ctx.t(tick.labelKey(), tick.argsOrNone());
                int px = left + (int) Math.round((right - 1 - left) * tick.x() / part.xMax());
                int w = c.width(label, false);
                // The label is centred on the tick and clamped inside the plot.
                int start = Math.max(left, Math.min(right - w, px - w / 2));
                // A label that would overlap the previous one is skipped.
                if (start > reach + 3) {
                    // The tick mark is drawn only together with its label, so a skipped label
                    // leaves no mark.
                    c.fill(px, baseline, px + 1, baseline + 3, -15263460);
                    c.text(label, start, baseline + 4, -10591125, false);
                    reach = start + w;
                }
            }

            // The legend flows like legendRows, from `left` up to `right`, so its row count
            // matches `height`.
            int px = left, py = baseline + BELOW + 2;
            for (Part.Line line : part.lines()) {
                String label = ctx.t(line.labelKey());
                int w = legendWidth(ctx, line);
                if (px + w > right && px > left) {
                    px = left;
                    py += LEGEND;
                }
                // A short sample of the stroke ahead of its label.
                for (int i = 0; i < 10; i++)
                    if (on(line.style(), i)) c.fill(px + i, py + 3, px + i + 1, py + 4, ink(line.style(), colour));
                c.text(label, px + 14, py, -10591125, false);
                px += w;
            }

            c.hot("curve:" + sheet.id(), left, plotTop, right, baseline + 1);

            // The readout band includes the ABOVE strip, where the value is printed.
            if (ctx.mouseX >= left && ctx.mouseX < right && ctx.mouseY >= plotTop - ABOVE
                    && ctx.mouseY <= baseline && hi > 0) {
                for (Part.Line line : part.lines()) {
                    if (line.style() != Part.LineStyle.SUBJECT) continue;

                    double value = at(line, ctx.mouseX, left, right);
                    int ty = baseline - (int) Math.round(PLOT_H * value / hi);
                    c.vline(ctx.mouseX, plotTop, baseline, -6643546);
                    c.fill(ctx.mouseX - 1, ty - 1, ctx.mouseX + 2, ty + 2, colour);
                    String v = ctx.t(part.unitKey(), Num.of(value));
                    // The value is bold, centred on the cursor and kept within the plot's width.
                    int w = c.width(v, true);
                    c.text(v, Math.max(left, Math.min(right - w, ctx.mouseX - w / 2)),
                            plotTop - ABOVE + 1, colour, true);
                }
            }
        }
    }

    /** The chain an assembly rests on, drawn rather than written out. */
    static final class Application extends Block {

        private final Part.Application part;
        private final boolean ruled;

        Application(Part.Application part, boolean ruled) {
            this.part = part;
            this.ruled = ruled;
        }

        @Override public boolean deferrable() { return true; }

        private List<String> caption(Ctx ctx, int width) {
            return ctx.c.wrap(ctx.t(part.captionKey()), width);
        }

        @Override public int height(Ctx ctx, int width) {
            int captions = caption(ctx, width).size() * 10 - 10;
            // 64 places the first caption line, each further line adds 10, and 9 trails the last.
            // An empty caption gives 63.
            return 64 + captions + 9;
        }

        @Override public void paint(Ctx ctx, int x, int y, int width) {
            BookCanvas c = ctx.c;
            Ink.ruledHeading(c, x, y, width, ctx.t(part.headingKey()), ruled && y > ctx.contentTop);

            // Spread across the width, at most 70 apart, and centred.
            int n = part.chain().size();
            // Example: width 300 with four links gives (300 - 32) / 3 = 89, capped to 70.
            int pitch = n <= 1 ? 0 : Math.min(70, (width - 32) / (n - 1));
            // Continuing the example: the chain spans 16 + 210 = 226, so (300 - 226) / 2 = 37 and
            // the first icon sits at x + 37. It never sits closer than 16 to the margin.
            int start = x + Math.max(16, (width - (16 + pitch * (n - 1))) / 2);

            int cy = y + 24;
            for (int i = 0; i < n; i++) {
                Part.Link link = part.chain().get(i);
                int cx = start + i * pitch;
                // Subject links get a frame in the section colour; the inner fill leaves a
                // one-pixel frame around the icon.
                c.fill(cx - 2, cy - 2, cx + 18, cy + 18, link.subject() ? ctx.colour() : -6643546);
                c.fill(cx - 1, cy - 1, cx + 17, cy + 17, -986644);
                c.item(link.itemId(), cx, cy);
                c.textCentre(ctx.t(link.labelKey()), cx + 8, cy + 22,
                        link.subject() ? -15263460 : -10591125, false);
                // Dots join each icon to the next, stopping 4 pixels short.
                if (i < n - 1) c.dots(cx + 20, cx + pitch - 4, cy + 8, -15263460, 3);
            }

            // cy + 40 equals y + 64, the offset `height` assumes for the first caption line.
            int ly = cy + 40;
            for (String line : caption(ctx, width)) {
                c.text(line, x, ly, -10591125, false);
                ly += 10;
            }
        }
    }

    /**
     * The fault-finding chain: symptom, a question per step, the cause found when the answer is
     * yes, and the end when every answer is no. Yes and no are written on the connectors.
     */
    static final class Faults extends Block implements Targets {

        private final Sheet sheet;
        private final Part.Faults part;
        /**
         * `fromRow` and `toRow` are line indices in the layout; a toRow of -1 means through the
         * last line.
         */
        private final int fromRow, toRow;
        /**
         * The cause ids this part prints; this is set only on the halves of a split.
         */
        private final List<String> printed;

        Faults(Sheet sheet, Part.Faults part) {
            this(sheet, part, 0, -1, null);
        }

        private Faults(Sheet sheet, Part.Faults part, int fromRow, int toRow, List<String> printed) {
            this.sheet = sheet;
            this.part = part;
            this.fromRow = fromRow;
            this.toRow = toRow;
            this.printed = printed;
        }

        /** The causes printed by this part, or all of them when it is not split. */
        @Override public List<String> targets() {
            if (printed != null) return printed;
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < part.steps().size(); i++) {
                // Step causes are numbered from causeBase, one per step, and an end cause takes
                // the next number.
                ids.add("cause:" + sheet.id() + ":" + (cause() + i));
            }
            if (part.endCause()) ids.add("cause:" + sheet.id() + ":" + (cause() + part.steps().size()));
            return ids;
        }

        /**
         * Collects both the yes causes and the end box when it is a cause, limited to lines in the
         * half-open range from to `to`.
         */
        private List<String> printedBy(Layout layout, int from, int to) {
            List<String> ids = new ArrayList<>();
            for (Box b : layout.causes())
                if (b.line() >= from && b.line() < to)
                    ids.add("cause:" + sheet.id() + ":" + (cause() + b.row()));
            for (Box b : layout.boxes())
                if (b.cause() && b.line() >= from && b.line() < to)
                    ids.add("cause:" + sheet.id() + ":" + (cause() + b.row()));
            return ids;
        }

        private int cause() { return FaultIndex.causeBase(sheet, part); }

        /** Box height, gap between boxes on a line, and drop from a question to its cause. */
        private static final int BOX_H = 14, RUN = 22, DROP = 15;

        /** A box in the chain or a cause, with the note printed under it. */
        private record Box(String text, boolean cause, boolean question, int x, int y, int w,
                List<String> lines, String noteText, List<String> note, int noteY, boolean wrapped, int row, int line) {
            /**
             * One line of text gives 14, the same as BOX_H.
             */
            int h() { return lines.size() * 10 + 4; }
        }

        /**
         * rowTop and rowBottom hold each layout line's vertical extent; `height` is the last
         * line's bottom.
         */
        private record Layout(List<Box> boxes, List<Box> causes, int height,
                              List<Integer> rowTop, List<Integer> rowBottom) {
            int rows() { return rowTop.size(); }
        }

        private int end(Layout l) { return toRow < 0 ? l.rows() : toRow; }

        private boolean whole(Layout l) { return fromRow == 0 && end(l) == l.rows(); }

        private Layout layout(Ctx ctx, int width) {
            BookCanvas c = ctx.c;

            // The chain flows left to right and turns at the right margin.
            List<String> labels = new ArrayList<>();
            labels.add(ctx.t(part.symptomKey()));
            for (Part.Step s : part.steps()) labels.add(ctx.t(s.questionKey()));
            labels.add(ctx.t(part.endKey()));

            int n = labels.size();
            int[] x = new int[n], line = new int[n], w = new int[n];
            int cx = 0, cy = 0;
            for (int i = 0; i < n; i++) {
                boolean terminal = i == n - 1 && part.endCause();
                // A box is never wider than the page. The end box is measured bold when it is a
                // cause, since `box` prints causes bold.
                w[i] = Math.min(width, c.width(labels.get(i), terminal) + 10);
                int start = i == 0 ? 0 : cx + RUN;
                if (i > 0 && start + w[i] > width) {
                    cy++;
                    start = RUN;
                }
                x[i] = start;
                line[i] = cy;
                cx = start + w[i];
            }

            List<Box> boxes = new ArrayList<>();
            List<Box> causes = new ArrayList<>();
            List<Integer> tops = new ArrayList<>(), bottoms = new ArrayList<>();
            // 19 leaves room for the heading above the first line.
            int top = 19;

            int i = 0;
            while (i < n) {
                int row = line[i];
                tops.add(top);
                // `j` stops at the first box on a later line.
                int rowBottom = top + BOX_H, j = i;
                while (j < n && line[j] == row) j++;

                for (int k = i; k < j; k++) {
                    boolean terminal = k == n - 1;
                    boolean wrapped = k > 0 && line[k] != line[k - 1];
                    // `yes` is true for every question; the symptom and the end have no yes
                    // branch.
                    boolean yes = !terminal && k > 0;

                    List<String> lines = List.of(labels.get(k));
                    List<String> note = List.of();
                    String noteText = null;
                    int noteY = top + BOX_H + 3;
                    if (terminal) {
                        noteText = ctx.t(part.endNoteKey());
                        // The end note wraps under its own box.
                        note = c.wrap(noteText, width - x[k]);
                        // Only the end carries a note in the chain, so only its line grows to fit
                        // one.
                        rowBottom = Math.max(rowBottom, noteY + note.size() * 10);
                    }
                    // `row` is the cause offset: steps.size() for the end and -1 for boxes that
                    // are never causes.
                    boxes.add(new Box(labels.get(k), terminal && part.endCause(), yes || (terminal && !part.endCause()), x[k], top, w[k],
                            lines, noteText, note, noteY, wrapped,
                            // The end's cause is numbered after the step causes.
                            terminal ? part.steps().size() : -1, row));

                    if (yes) {
                        Part.Step step = part.steps().get(k - 1);
                        boolean more = k + 1 < j;
                        // Stop short of the next box on this line, unless that is the end box
                        // and its note fits on one line.
                        boolean broken = more && (k + 1 != n - 1
                                || c.wrap(ctx.t(part.endNoteKey()), width - x[k + 1]).size() > 1);
                        // Example: a question at 102 with the next box at 244 on the same line
                        // gets an end of 238, so its cause wraps in 126, which is 238 - 102 - 10.
                        int end = broken ? x[k + 1] - 6 : width;

                        List<String> yesLines = c.wrap(ctx.t(step.yesKey()), Math.max(40, end - x[k] - 10), true);
                        int natural = 0;
                        for (String l : yesLines) natural = Math.max(natural, c.width(l, true));

                        // The cause sits DROP below the question's box, which leaves room for the
                        // yes stem.
                        int yy = top + BOX_H + DROP;
                        String yesText = ctx.t(step.yesNoteKey());
                        List<String> yesNote = c.wrap(yesText, Math.max(40, end - x[k]));
                        int yesBottom = yy + yesLines.size() * 10 + 4;
                        causes.add(new Box(ctx.t(step.yesKey()), true, false, x[k], yy, natural + 10,
                                yesLines, yesText, yesNote, yesBottom + 2, false, k - 1, row));
                        // A line's bottom takes in the tallest cause and note below it.
                        rowBottom = Math.max(rowBottom, yesBottom + 2 + yesNote.size() * 10);
                    }
                }

                bottoms.add(rowBottom);
                // Lines are 8 apart, and the final 8 is removed when the layout reports its
                // height.
                top = rowBottom + 8;
                i = j;
            }
            return new Layout(boxes, causes, top - 8, tops, bottoms);
        }

        /** How far the first row sits below its own top. Paint and height must agree on this. */
        private int lift(Layout l) { return l.rowTop().get(fromRow) - 19; }

        @Override public int height(Ctx ctx, int width) {
            Layout l = layout(ctx, width);
            if (whole(l)) return l.height();
            return l.rowBottom().get(end(l) - 1) - lift(l);
        }

        @Override public Block[] split(Ctx ctx, int width, int availH) {
            Layout l = layout(ctx, width);
            int end = end(l), split = -1;
            // `r` is the first line of the second part. The loop keeps the last boundary whose
            // lines fit, so the first part is as long as availH allows.
            for (int r = fromRow + 1; r < end; r++) {
                if (l.rowBottom().get(r - 1) - lift(l) <= availH) split = r;
            }
            // No row boundary fits: keep whole.
            if (split < 0) return null;
            return new Block[] {
                new Faults(sheet, part, fromRow, split, printedBy(l, fromRow, split)),
                new Faults(sheet, part, split, end, printedBy(l, split, end))
            };
        }

        @Override public void paint(Ctx ctx, int x, int y, int width) {
            BookCanvas c = ctx.c;
            Layout l = layout(ctx, width);

            String heading = ctx.t("create_stats.book.part.fault_finding");
            if (fromRow > 0) heading = ctx.t("create_stats.book.continued", heading);
            Ink.tableHeading(c, x, y, width, heading, ctx.t("create_stats.book.note.one_question"));

            // `top` shifts layout coordinates so this part's first line starts 19 below y.
            int end = end(l), top = y - lift(l);
            String yes = ctx.t("create_stats.book.answer.yes");
            String no = ctx.t("create_stats.book.answer.no");
            // `k` runs over all boxes, so `prev` is the true previous box even when it lies in an
            // earlier part; for a wrapped box the leg starts at the margin instead.
            for (int k = 0; k < l.boxes().size(); k++) {
                Box b = l.boxes().get(k);
                if (b.line() < fromRow || b.line() >= end) continue;

                box(ctx, x + b.x(), top + b.y(), b);

                // The no leg from the previous box, or from the margin on a wrapped line.
                if (k > 0) {
                    Box prev = l.boxes().get(k - 1);
                    int fromX = b.wrapped() ? x : x + prev.x() + prev.w() + 2;
                    int toX = x + b.x() - 3;
                    int lineY = top + b.y() + BOX_H / 2;
                    c.hline(fromX, toX, lineY, -15263460);
                    Ink.arrowRight(c, toX, lineY, -15263460);

                    // No label on the leg from the symptom to the first question.
                    if (k > 1 || b.wrapped()) {
                        c.text(no, fromX + 4, lineY + 3, -10591125, false);
                    }
                }

                for (int i = 0; i < b.note().size(); i++) {
                    c.text(b.note().get(i), x + b.x(), top + b.noteY() + i * 10, -10591125, false);
                }
            }

            for (Box cause : l.causes()) {
                if (cause.line() < fromRow || cause.line() >= end) continue;
                // The yes stem drops from the question onto its cause.
                int stemX = x + cause.x() + 10;
                // The stem starts one pixel below the question's box, and its arrow ends 3 above
                // the cause box.
                int stemTop = top + cause.y() - DROP + 1;
                int stemBottom = top + cause.y() - 2;
                c.vline(stemX, stemTop, stemBottom, -15263460);
                Ink.arrowDown(c, stemX, top + cause.y() - 3, -15263460);
                c.text(yes, stemX + 5, stemTop + 2, -10591125, false);

                box(ctx, x + cause.x(), top + cause.y(), cause);
                for (int i = 0; i < cause.note().size(); i++) {
                    c.text(cause.note().get(i), x + cause.x(), top + cause.noteY() + i * 10, -10591125, false);
                }
            }
        }

        private void box(Ctx ctx, int x, int y, Box b) {
            BookCanvas c = ctx.c;
            // A pulsed cause gets a double outline in the section colour.
            int bh = b.h();
            // The id is built the same way as in `targets` and `printedBy`, so a pulse on a listed
            // cause lights its box.
            if (b.cause() && ("cause:" + sheet.id() + ":" + (cause() + b.row())).equals(ctx.pulse)) {
                c.outline(x - 3, y - 3, x + b.w() + 3, y + bh + 3, ctx.colour());
                c.outline(x - 2, y - 2, x + b.w() + 2, y + bh + 2, ctx.colour());
            }
            c.fill(x, y, x + b.w(), y + bh, -15263460);
            // Causes are filled in the section colour with white bold text; the rest are white.
            c.fill(x + 1, y + 1, x + b.w() - 1, y + bh - 1, b.cause() ? ctx.colour() : -1);
            int ty = y + 3;
            for (String line : b.lines()) {
                c.text(line, x + 5, ty, b.cause() ? -1 : -15263460, b.cause());
                ty += 10;
            }
        }
    }

    /** Chips for related sheets that are in the book; nothing when none are. */
    static final class SeeAlso extends Block {

        private final Part.SeeAlso part;

        SeeAlso(Part.SeeAlso part) {
            this.part = part;
        }

        @Override public boolean deferrable() { return true; }

        private List<String> present(Ctx ctx) {
            List<String> ids = new ArrayList<>();
            // Only sheets with a first page count as in the book. An empty list gives a height of
            // 0, and paint draws nothing.
            for (String id : part.sheetIds()) if (ctx.firstPage.containsKey(id)) ids.add(id);
            return ids;
        }

        private int chipW(Ctx ctx, String id) {
            String page = ctx.firstPage.getOrDefault(id, "8-88");
            // A chip is 22 for the icon, then the name, 6, the bold page number and 6.
            return 22 + ctx.c.width(ctx.text.itemName("create_stats:" + id), false)
                    + 6 + ctx.c.width(page, true) + 6;
        }

        /** Each chip as x offset, y offset and width, relative to the block. */
        private List<int[]> flow(Ctx ctx, int width) {
            List<int[]> out = new ArrayList<>();
            // Chips start after the bold label plus 12, and wrapped rows indent to the same place.
            // A chip alone on its row is never wrapped again, even when it is too wide.
            int x = ctx.c.width(ctx.t("create_stats.book.part.see_also"), true) + 12, row = 0;
            for (String id : present(ctx)) {
                int w = chipW(ctx, id);
                if (x + w > width && x > ctx.c.width(ctx.t("create_stats.book.part.see_also"), true) + 12) {
                    x = ctx.c.width(ctx.t("create_stats.book.part.see_also"), true) + 12;
                    row++;
                }
                // Rows are 24 apart: the chip's 20 plus 4.
                out.add(new int[] {x, row * 24, w});
                x += w + 6;
            }
            return out;
        }

        @Override public int height(Ctx ctx, int width) {
            List<int[]> chips = flow(ctx, width);
            if (chips.isEmpty()) return 0;
            // The height is 6 above the chips, plus the last row's offset, plus the chip's 20.
            return 6 + chips.get(chips.size() - 1)[1] + 20;
        }

        @Override public void paint(Ctx ctx, int x, int y, int width) {
            BookCanvas c = ctx.c;
            List<String> ids = present(ctx);
            if (ids.isEmpty()) return;

            // The rule is left out at the top of the content area.
            if (y > ctx.contentTop) c.hline(x, x + width, y, -6643546);
            c.text(ctx.t("create_stats.book.part.see_also"), x, y + 12, -15263460, true);
            List<int[]> chips = flow(ctx, width);
            // `ids` and `chips` come from the same present list in the same order, so index i
            // pairs them.
            for (int i = 0; i < ids.size(); i++) {
                String id = ids.get(i);
                int cx = x + chips.get(i)[0], cy = y + 6 + chips.get(i)[1], w = chips.get(i)[2];

                c.fill(cx, cy, cx + w, cy + 20, ctx.lit("chip:" + id) ? ctx.colour() : -6643546);
                c.fill(cx + 1, cy + 1, cx + w - 1, cy + 19, -1);
                c.item("create_stats:" + id, cx + 3, cy + 2);
                c.text(ctx.text.itemName("create_stats:" + id), cx + 22, cy + 6, -15263460, false);
                // Page numbers take the colour of the target sheet's section, or FAULTS when Book
                // has no sheet with that id.
                c.textRight(ctx.firstPage.get(id), cx + w - 6, cy + 6, sectionOf(id).colour(), true);
                c.hot("chip:" + id, cx, cy, cx + w, cy + 20);
            }
        }

        private static Section sectionOf(String id) {
            return Book.byId(id).map(Sheet::section).orElse(Section.FAULTS);
        }
    }

    /** A labelled note with a bar in the section colour. */
    static final class Note extends Block {

        private final Part.Note part;

        Note(Part.Note part) {
            this.part = part;
        }

        private String label(Ctx ctx) {
            return ctx.t("create_stats.book.note." + part.kind().name().toLowerCase(Locale.ROOT));
        }

        @Override public int height(Ctx ctx, int width) {
            int labelW = ctx.c.width(label(ctx), true) + 6;
            // The text wraps to the right of the bold label and a 4-pixel gap; the height is 10
            // per line plus 4.
            return ctx.c.wrap(ctx.t(part.key(), part.argsOrNone()), width - labelW - 4).size() * 10 + 4;
        }

        @Override public void paint(Ctx ctx, int x, int y, int width) {
            BookCanvas c = ctx.c;
            int labelW = c.width(label(ctx), true) + 6;
            // The bar runs the block's height less 2.
            c.fill(x, y, x + 2, y + height(ctx, width) - 2, ctx.colour());
            c.text(label(ctx), x + 5, y + 1, ctx.colour(), true);

            int cy = y + 1;
            for (String line : c.wrap(ctx.t(part.key(), part.argsOrNone()), width - labelW - 4)) {
                c.text(line, x + labelW + 4, cy, -15263460, false);
                cy += 10;
            }
        }
    }

    /** Numbered instructions, each with an optional item icon. */
    static final class StepsBlock extends Block {

        private final Part.Steps part;
        private final int from, to;
        private final boolean continued;

        StepsBlock(Part.Steps part, int from, int to, boolean continued) {
            this.part = part;
            this.from = from;
            this.to = to;
            this.continued = continued;
        }

        private String text(Ctx ctx, Part.Instruction s) {
            // The arguments are themselves translation keys and are translated before being
            // passed.
            Object[] args = new Object[s.argKeys().size()];
            for (int i = 0; i < args.length; i++) args[i] = ctx.t(s.argKeys().get(i));
            return ctx.t(s.textKey(), args);
        }

        /** Text column, clear of the number and the icon. */
        private static final int TEXT_X = 40;

        private int rowHeight(Ctx ctx, int i, int width) {
            int lines = ctx.c.wrap(text(ctx, part.steps().get(i)), width - TEXT_X).size();
            // A row is 10 per line plus 8, and never less than 22.
            return Math.max(22, lines * 10 + 8);
        }

        @Override public int height(Ctx ctx, int width) {
            int h = 19;
            for (int i = from; i < to; i++) h += rowHeight(ctx, i, width);
            return h;
        }

        /**
         * Unlike the tables, there is no keepWhole test: a step list that overruns availH is cut
         * after the last row that fits.
         */
        @Override public Block[] split(Ctx ctx, int width, int availH) {
            int y = 19, end = from;
            for (int i = from; i < to; i++) {
                int h = rowHeight(ctx, i, width);
                if (y + h > availH) break;
                y += h;
                end = i + 1;
            }
            if (end == from || end == to) return null;
            return new Block[] {
                new StepsBlock(part, from, end, continued),
                new StepsBlock(part, end, to, true)
            };
        }

        @Override public void paint(Ctx ctx, int x, int y, int width) {
            BookCanvas c = ctx.c;
            String heading = ctx.t(part.headingKey());
            Ink.tableHeading(c, x, y, width,
                    continued ? ctx.t("create_stats.book.continued", heading) : heading, null);

            int ty = y + 19;
            for (int i = from; i < to; i++) {
                Part.Instruction s = part.steps().get(i);
                int h = rowHeight(ctx, i, width);

                // `i + 1` is the index in the whole list, so a continued part keeps counting.
                c.textRight(String.valueOf(i + 1), x + 10, ty + 5, ctx.colour(), true);

                if (s.itemId() != null) {
                    c.fill(x + 16, ty, x + 34, ty + 18, -6643546);
                    c.fill(x + 17, ty + 1, x + 33, ty + 17, -1);
                    c.item(s.itemId(), x + 17, ty + 1);
                }

                int cy = ty + 5;
                for (String line : c.wrap(text(ctx, s), width - TEXT_X)) {
                    c.text(line, x + TEXT_X, cy, -15263460, false);
                    cy += 10;
                }
                // Rules start at the text column and are left out under the last row of a part.
                if (i < to - 1) c.hline(x + TEXT_X, x + width, ty + h - 3, -2433576);
                ty += h;
            }
        }
    }

    /** Retired and unlisted items, each with its state and a line of text. */
    static final class RetiredRows extends Block {

        private final Part.Retired part;
        private final int from, to;

        RetiredRows(Part.Retired part, int from, int to) {
            this.part = part;
            this.from = from;
            this.to = to;
        }

        private static final int TEXT_X = 24;

        private int rowHeight(Ctx ctx, int i, int width) {
            Part.Unlisted u = part.rows().get(i);
            // A row is 13 for the name line, then the text lines, plus 6, and never less than 26.
            return Math.max(26, 13 + ctx.c.wrap(ctx.t(u.lineKey()), width - TEXT_X).size() * 10 + 6);
        }

        @Override public int height(Ctx ctx, int width) {
            int h = 19;
            for (int i = from; i < to; i++) h += rowHeight(ctx, i, width);
            return h;
        }

        /**
         * Both halves print the same heading, since no continued flag is carried.
         */
        @Override public Block[] split(Ctx ctx, int width, int availH) {
            int y = 19, end = from;
            for (int i = from; i < to; i++) {
                int h = rowHeight(ctx, i, width);
                if (y + h > availH) break;
                y += h;
                end = i + 1;
            }
            if (end == from || end == to) return null;
            return new Block[] {
                new RetiredRows(part, from, end),
                new RetiredRows(part, end, to)
            };
        }

        @Override public void paint(Ctx ctx, int x, int y, int width) {
            BookCanvas c = ctx.c;
            Ink.tableHeading(c, x, y, width, ctx.t("create_stats.book.part.off_the_menu"), null);

            int ty = y + 19;
            for (int i = from; i < to; i++) {
                Part.Unlisted u = part.rows().get(i);
                int h = rowHeight(ctx, i, width);
                c.fill(x, ty, x + 18, ty + 18, -6643546);
                c.fill(x + 1, ty + 1, x + 17, ty + 17, -1);
                c.item(u.itemId(), x + 1, ty + 1);

                c.text(ctx.text.itemName(u.itemId()), x + TEXT_X, ty + 1, -15263460, true);
                c.textRight(ctx.t(u.retired()
                        ? "create_stats.book.retired.state.retired"
                        : "create_stats.book.retired.state.unlisted"), x + width, ty + 1, -10591125, true);
                int cy = ty + 13;
                for (String line : c.wrap(ctx.t(u.lineKey()), width - TEXT_X)) {
                    c.text(line, x + TEXT_X, cy, -15263460, false);
                    cy += 10;
                }
                // Every row gets a rule, the last one included.
                c.hline(x, x + width, ty + h - 3, -2433576);
                ty += h;
            }
        }
    }

    /** The scene row that shows this item running; empty when the item has no scene. */
    static final class PonderRow extends Block {

        private final Part.Ponder part;

        PonderRow(Part.Ponder part) { this.part = part; }

        private static final int HEAD = 20, ROW = 20;

        private Scenes.Row row(Ctx ctx) {
            // These are the scenes for the current section; an item missing from `ids` has no
            // scene.
            List<String> ids = ctx.ponder.ids(ctx.section);
            if (!ids.contains(part.itemId())) return null; // no scene, not painted
            for (Scenes.Row r : Scenes.rows(ctx.section, ids))
                if (r.covers(part.itemId())) return r;
            return null;
        }

        @Override public boolean deferrable() { return true; }

        @Override public int height(Ctx ctx, int width) {
            Scenes.Row r = row(ctx);
            // With no row the height is 0, so the block takes no room.
            return r == null ? 0 : 38;
        }

        @Override public void paint(Ctx ctx, int x, int y, int width) {
            Scenes.Row row = row(ctx);
            if (row == null) return;
            Ink.ruledHeading(ctx.c, x, y, width, ctx.t("create_stats.book.part.watch_it_run"),
                    y > ctx.contentTop);
            // The scene row is drawn HEAD below the heading.
            ContentsBlocks.ponderRow(ctx, x, y + HEAD, width, row);
        }
    }

    /** A page break that takes no room and carries the band heading for what follows. */
    static final class Break extends Block {

        private final String bandKey;
        private final Supplier<Object[]> bandArgs;
        private final boolean left;
        private final int before;

        /**
         * Defaults are no band arguments, no break to the left, and breakBefore set to
         * Integer.MAX_VALUE.
         */
        Break(String bandKey) { this(bandKey, Integer.MAX_VALUE); }
        Break(String bandKey, int before) { this(bandKey, null, false, before); }

        Break(String bandKey, Supplier<Object[]> bandArgs, boolean left) {
            this(bandKey, bandArgs, left, Integer.MAX_VALUE);
        }

        private Break(String bandKey, Supplier<Object[]> bandArgs, boolean left, int before) {
            this.bandKey = bandKey;
            this.bandArgs = bandArgs;
            this.left = left;
            this.before = before;
        }

        @Override public Supplier<Object[]> bandArgs() { return bandArgs; }
        @Override public boolean breaksToLeft() { return left; }

        /**
         * The block takes no vertical room and paints nothing; `isBreak`, `breakBefore` and the
         * band accessors carry its meaning.
         */
        @Override public int height(Ctx ctx, int width) { return 0; }
        @Override public void paint(Ctx ctx, int x, int y, int width) {}

        @Override public boolean isBreak() { return true; }
        @Override public int breakBefore() { return before; }

        @Override public String bandKey() { return bandKey; }
    }
}
