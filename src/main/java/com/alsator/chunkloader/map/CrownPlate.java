/*
 * Builds the text, colour and bar fraction of the plate's four fields (CHUNKS, DRAW, POWER, FEED)
 * from a CrownState, a CrownBoard and a CrownLaw. fields picks one state in priority order
 * (blocked, charging, dark, riding, fed) and words each field for that state. feed and calmFeed
 * choose the supply line. layout measures each field against the pixels that window assigns it. It
 * falls back to narrow wording for fields without a bar, then calls fit to shorten the runs.
 * Widths are counted as characters times PITCH, so every measurement assumes fixed-width glyphs.
 */
package com.alsator.chunkloader.map;

import com.alsator.chunkloader.core.CrownBoard;
import com.alsator.chunkloader.core.CrownHold;
import com.alsator.chunkloader.core.CrownLaw;
import com.alsator.chunkloader.core.CrownState;
import com.alsator.gui.meter.plate.MeterText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What each of the four plate fields says, and where in its field the words and the bar go.
 * Pure: the plate draws whatever this returns.
 */
public final class CrownPlate {

    /** The four field legends, in order. */
    public static final String[] LEGENDS = {"CHUNKS", "DRAW", "POWER", "FEED"};

    public static final int HEIGHT = 21;

    /** Bar width in pixels at the wide and narrow layouts. */
    public static final int BAR_WIDE = 36;

    public static final int BAR_NARROW = 24;

    /** Widths below this use the narrow layout. */
    public static final int NARROW_BELOW = 768;

    /** Pixels per glyph. */
    public static final int PITCH = 6;

    private CrownPlate() {}

    /** Colour of a field. */
    public enum Ink { GREEN, AMBER, RED, IDLE }

    /** A run of a field's text; figures are numbers, words are not. */
    public record Seg(String text, boolean figure) {}

    /**
     * One field: its legend, its colour, what it says split into runs, and its bar fraction
     * ({@code NaN} when the field has no bar).
     */
    public record Field(String legend, Ink ink, List<Seg> segs, double bar) {

        public boolean hasBar() {
            return !Double.isNaN(bar);
        }

        public String text() {
            StringBuilder sb = new StringBuilder();
            for (Seg s : segs) sb.append(s.text());
            return sb.toString();
        }
    }

    public static boolean narrow(int width) {
        return width < NARROW_BELOW;
    }

    /** The pixels a field holds: {@code legendX} its left edge, the drawn text between
     *  {@code x0} and {@code x1}, where the text starts, the room left for it once a bar is paid
     *  for, and the bar's left edge and width ({@code -1} and {@code 0} without a bar). */
    public record Window(int legendX, int x0, int x1, int textX, int room, int barX, int barWidth) {}

    /**
     * Where a field's words may go, no farther.
     */
    public static Window window(int width, int field, int legendW, boolean hasBar, boolean narrow) {
        // Trace at width 1024, field 1, legend 30 px, with a bar on the wide layout: legendX 261,
        // x0 296, x1 506, textX 300, bar at 466 with width 36, leaving 162 px of room.
        int fieldW = width / 4;
        int legendX = field * fieldW + 5;
        int x0 = legendX + legendW + 5;
        int x1 = (field + 1) * fieldW - 6;
        int textX = x0 + 4;
        int gauge = narrow ? BAR_NARROW : BAR_WIDE;
        return new Window(legendX, x0, x1, textX, hasBar ? x1 - 4 - gauge - 4 - textX : x1 - 4 - textX,
                hasBar ? x1 - 4 - gauge : -1, hasBar ? gauge : 0);
    }

    /** The width of the runs, at {@link #PITCH} pixels a glyph. */
    public static int advance(List<Seg> segs) {
        int glyphs = 0;
        for (Seg s : segs) glyphs += s.text().length();
        // Every character counts as one PITCH-wide glyph, including spaces and separators.
        return glyphs * PITCH;
    }

    /** The four fields, each fitted to its room; a field without a bar falls back to the narrow
     *  wording when the chosen one does not fit. */
    public static List<Field> layout(CrownState st, CrownBoard board, CrownLaw law, int width, int[] legendW) {
        // The narrow layout is chosen from the panel width alone. Every field uses the same choice
        // for its window and its bar width.
        boolean narrow = narrow(width);
        List<Field> full = fields(st, board, law, narrow);
        // The list named wide is built with the narrow wording. It is the fallback wording for a
        // field that does not fit.
        List<Field> wide = narrow ? full : fields(st, board, law, true);
        List<Field> out = new ArrayList<>(LEGENDS.length);
        for (int i = 0; i < LEGENDS.length; i++) {
            Field f = full.get(i);
            Window w = window(width, i, legendW[i], f.hasBar(), narrow);
            // Fields with a bar keep their chosen wording and rely on fit alone.
            if (!f.hasBar() && advance(f.segs) > w.room) f = wide.get(i);
            out.add(new Field(f.legend, f.ink, fit(f.segs, w.room), f.bar));
        }
        return out;
    }

    /**
     * Fits a field's runs to its room: first the FE/t unit drops out of the words, then figures
     * of five digits or more (separators ignored) are compacted. Figures below 10,000 are never
     * touched.
     */
    public static List<Seg> fit(List<Seg> segs, int room) {
        List<Seg> out = segs;
        // Step one: drop the FE/t unit from word runs only. Figures are left as they are.
        if (advance(out) > room) {
            List<Seg> stripped = new ArrayList<>();
            for (Seg s : out) {
                if (s.figure) { stripped.add(s); continue; }
                stripped.add(new Seg(s.text.replace(" FE/t ", " ").replace(" FE/t", ""), false));
            }
            out = stripped;
        }
        // No third step follows; runs that still exceed the room are returned as they are.
        if (advance(out) > room) {
            List<Seg> shrunk = new ArrayList<>();
            for (Seg s : out) {
                // Commas are removed first because group inserts them. "12,345" becomes 12345,
                // which has five digits, while "3/8" fails the digit test and stays as it is.
                String plain = s.text.replace(",", "");
                shrunk.add(s.figure && plain.length() >= 5 && plain.chars().allMatch(Character::isDigit)
                        ? new Seg(MeterText.compact(Long.parseLong(plain)), true) : s);
            }
            out = shrunk;
        }
        return out;
    }

    public static List<Field> fields(CrownState st, CrownBoard board, CrownLaw law, boolean narrow) {
        // The narrow layout keeps just a space where the wide one names the FE/t unit.
        String unit = narrow ? " " : " FE/t ";
        String nextV = narrow ? "+" : "NEXT +";
        // nextP is the grouped price of the next chunk while both the station cap and the player
        // cap have room. When it is null, draw shows FULL instead.
        String nextP = st.picked() < st.maxPerStation() && st.ownerTotal() < st.maxPerPlayer() ? group(st.nextPriceFePerTick()) : null;
        Field feed = feed(st, board, narrow);
        // This reads like "3/8 YOURS 12/40": held against the station cap, then the owner's total
        // against the player cap.
        List<Seg> chunks = List.of(fig(st.held() + "/" + st.maxPerStation()), word(" YOURS "), fig(st.ownerTotal() + "/" + st.maxPerPlayer()));

        // A blocking reason outranks every other state.
        if (blocked(st)) {
            // DRAW gets a bar fraction of 0.0, so an empty bar still shows. CHUNKS and POWER use
            // NaN and show no bar.
            return List.of(
                    new Field("CHUNKS", Ink.RED, chunks, Double.NaN),
                    new Field("DRAW", Ink.RED, draw("0", unit, nextV, nextP), 0.0),
                    new Field("POWER", Ink.RED, List.of(word(blockedWord(st.reason()))), Double.NaN),
                    feed);
        }
        // Charging means nothing is held, the reason is NO_POWER, and intake is positive. It comes
        // after the blocked check, so a blocking reason always wins.
        if (charging(st)) {
            // Nothing held yet while the store fills; DRAW quotes what the first chunk will draw.
            return List.of(
                    new Field("CHUNKS", Ink.IDLE, chunks, Double.NaN),
                    new Field("DRAW", Ink.IDLE,
                            List.of(fig("0"), word(unit), word("FIRST "), fig(group(law.totalDraw(st.held() + 1)))), 0.0),
                    new Field("POWER", Ink.IDLE,
                            List.of(word("CHARGING "), fig(seconds(chargeSeconds(st, law))),
                                    word(narrow ? " s" : " OF " + seconds(law.rideSeconds()) + " s")), Double.NaN),
                    feed);
        }
        // Reached with nothing held, when no block applies and no charging applies; for example,
        // NO_POWER with no intake.
        if (st.held() == 0) {
            return List.of(
                    new Field("CHUNKS", Ink.RED, chunks, Double.NaN),
                    new Field("DRAW", Ink.RED, draw("0", unit, nextV, nextP), 0.0),
                    new Field("POWER", Ink.RED, List.of(word("DARK  "), fig(String.valueOf(st.picked())), word(" WAITING")), Double.NaN),
                    feed);
        }
        // The bar fraction is computed only once something is held. Both the riding and fed states
        // share this DRAW field.
        double pressure = barFraction(st, board);
        Field draw = new Field("DRAW", Ink.GREEN, draw(group(st.drawFePerTick()), unit, nextV, nextP), pressure);
        // Riding is drawn amber and shows the seconds left on the store, net of intake.
        if (st.phase() == CrownHold.Phase.RIDING) {
            return List.of(
                    new Field("CHUNKS", Ink.GREEN, chunks, Double.NaN),
                    draw,
                    new Field("POWER", Ink.AMBER,
                            List.of(word(narrow ? "RIDE " : "RIDING "), fig(seconds(rideSeconds(st))), word(narrow ? " s" : " s LEFT")),
                            Double.NaN),
                    feed);
        }
        // Fed: chunks held and not riding. POWER shows how long the store would last at the full
        // draw.
        return List.of(
                new Field("CHUNKS", Ink.GREEN, chunks, Double.NaN),
                draw,
                new Field("POWER", Ink.GREEN,
                        List.of(word("FED  "), word(narrow ? "RIDE " : "RIDE-THROUGH "), fig(seconds(rideSeconds(st))), word(" s")),
                        Double.NaN),
                feed);
    }

    private static List<Seg> draw(String fe, String unit, String nextV, String nextP) {
        List<Seg> segs = new ArrayList<>(List.of(fig(fe), word(unit)));
        // FULL replaces the next-price figure when the price is null.
        if (nextP == null) segs.add(word("FULL"));
        else { segs.add(word(nextV)); segs.add(fig(nextP)); }
        return segs;
    }

    // FEED: where the power comes from, or how short it falls.

    static Field feed(CrownState st, CrownBoard board, boolean narrow) {
        // Only a short supply (nothing held, or riding on the store) gets the shortfall here;
        // everything else reads the calm infrastructure line.
        if (charging(st) || (st.held() > 0 && st.phase() != CrownHold.Phase.RIDING) || blocked(st)) {
            // Only the dark state and the riding state report a shortfall. Blocked, charging and
            // fed states all use the infrastructure line.
            return calmFeed(st, board, narrow);
        }
        if (st.held() == 0) {
            List<Seg> segs = new ArrayList<>(List.of(word("SHORT "),
                    fig(group(Math.max(0L, (long) st.pickedDrawFePerTick() - st.intakeFePerTick())))));
            if (!narrow) segs.add(word(" FE/t"));
            return new Field("FEED", Ink.RED, segs, Double.NaN);
        }
        List<Seg> segs = new ArrayList<>();
        // While riding, the wide layout also names the leg of the first stud that is assigned but
        // not live.
        int open = openStud(board);
        if (open > 0 && !narrow) segs.add(word("STUD " + open + " OPEN  "));
        segs.add(word("SHORT "));
        segs.add(fig(group(Math.max(0L, (long) st.drawFePerTick() - st.intakeFePerTick()))));
        return new Field("FEED", Ink.AMBER, segs, Double.NaN);
    }

    private static Field calmFeed(CrownState st, CrownBoard board, boolean narrow) {
        List<Seg> segs = new ArrayList<>();
        // Without a board, the line shows which studs are wired and the total intake.
        if (!board.present()) {
            // No board: report which studs are wired and the intake.
            segs.add(word("STUDS ")); segs.add(fig(studs(st.studAWired(), st.studBWired(), narrow)));
            segs.add(word(narrow ? " IN " : "  IN ")); segs.add(fig(group(st.intakeFePerTick())));
            return new Field("FEED", Ink.GREEN, segs, Double.NaN);
        }
        segs.add(word("PDU ")); segs.add(fig(legs(board, narrow)));
        // CARRY appears when the board covers and the station still has room, but adding the next
        // chunk's price to the picked draw would exceed what the board carries.
        if (board.covers() && st.picked() < st.maxPerStation()
                && (long) st.pickedDrawFePerTick() + st.nextPriceFePerTick() > board.carried()) {
            segs.add(word(narrow ? " " : "  CARRY ")); segs.add(fig(group(board.carried())));
            return new Field("FEED", Ink.GREEN, segs, Double.NaN);
        }
        // Running on banks is amber, and the grouped bank figure is shown.
        if (board.onBanks()) {
            segs.add(word(narrow ? " BANKS " : "  BANKS ")); segs.add(fig(group(board.banks())));
            return new Field("FEED", Ink.AMBER, segs, Double.NaN);
        }
        segs.add(word(narrow ? " GEN OK" : "  GENERATION OK"));
        return new Field("FEED", Ink.GREEN, segs, Double.NaN);
    }

    /** The board leg number, counted from 1, or both as "1+2" when the studs sit on two
     *  different legs. */
    static String legs(CrownBoard board, boolean narrow) {
        int a = board.legA(), b = board.legB();
        // Legs are counted from 0 and a negative leg is unassigned. Legs 0 and 2 read "1 + 3".
        // With only leg 1 assigned, the result is "2". With neither assigned, the result is "0".
        if (a >= 0 && b >= 0 && a != b) return (a + 1) + (narrow ? "+" : " + ") + (b + 1);
        return String.valueOf(Math.max(a, b) + 1);
    }

    private static String studs(boolean a, boolean b, boolean narrow) {
        if (a && b) return narrow ? "A+B" : "A + B";
        return a ? "A" : b ? "B" : "NONE";
    }

    /** The leg of the first stud that is assigned but not live, counted from 1; 0 when none. */
    static int openStud(CrownBoard board) {
        // Stud A is checked first, so when both studs are open only A's leg is reported.
        if (board.legA() >= 0 && !board.liveA()) return board.legA() + 1;
        if (board.legB() >= 0 && !board.liveB()) return board.legB() + 1;
        return 0;
    }

    /** The draw as a fraction of what covers it: the board's carried figure when it covers,
     *  else the wired studs' ratings. Clamped to 0..1; 0 with no cover. */
    static double barFraction(CrownState st, CrownBoard board) {
        // For example, a draw of 300 over a cover of 1200 gives 0.25. A draw above the cover
        // clamps to 1.
        long cover = board.covers() ? board.carried()
                : (long) (st.studAWired() ? st.studARating() : 0) + (st.studBWired() ? st.studBRating() : 0);
        if (cover <= 0) return 0;
        return Math.max(0, Math.min(1, (double) st.drawFePerTick() / cover));
    }

    // ---- predicates and times ----------------------------------------------------------------

    public static boolean charging(CrownState st) {
        // A positive intake is what separates charging from the plain dark state.
        return st.held() == 0 && st.reason() == CrownState.Reason.NO_POWER && st.intakeFePerTick() > 0;
    }

    public static boolean blocked(CrownState st) {
        // NONE and NO_POWER are not blocking. Any other reason outranks every state in fields.
        return st.reason() != CrownState.Reason.NONE && st.reason() != CrownState.Reason.NO_POWER;
    }

    private static String blockedWord(CrownState.Reason reason) {
        return switch (reason) {
            case NO_OWNER -> "NO OWNER";
            case REGION_TAKEN -> "REGION TAKEN";
            case ON_SABLE -> "ON A SHIP";
            case SWITCHED_OFF -> "OFF AT BOARD";
            // Any reason without its own wording reads DARK.
            default -> "DARK";
        };
    }

    /** Seconds the stored energy lasts at the current draw, net of intake while riding; 0 with
     *  no draw. */
    public static double rideSeconds(CrownState st) {
        if (st.drawFePerTick() <= 0) return 0;
        // While riding, intake offsets the draw. Net is held at 1 or more, so an intake that
        // covers the draw cannot divide by zero. For example, stored 120000 with draw 400 and
        // intake 100 gives a net of 300, which is 400 ticks or 20.0 s.
        long net = st.phase() == CrownHold.Phase.RIDING
                ? Math.max(1, (long) st.drawFePerTick() - st.intakeFePerTick())
                : st.drawFePerTick();
        return st.storedFe() / (double) net / 20.0;
    }

    /** Seconds the stored energy would carry the draw of one more held chunk, capped at the
     *  law's ride time. */
    public static double chargeSeconds(CrownState st, CrownLaw law) {
        // Dividing by 20 turns ticks into seconds. For example, stored 30000 at a next-chunk draw
        // of 150 gives 10.0 s, unless the law's ride time is shorter.
        double seconds = st.storedFe() / (double) Math.max(1, law.totalDraw(st.held() + 1)) / 20.0;
        return Math.min(law.rideSeconds(), seconds);
    }

    public static String seconds(double value) {
        // Locale.ROOT keeps the decimal point a dot whatever the default locale is.
        return String.format(Locale.ROOT, "%.1f", value);
    }

    public static String group(long value) {
        // With Locale.ROOT the separator is always a comma, which is the character fit removes
        // before it compacts a figure.
        return String.format(Locale.ROOT, "%,d", value);
    }

    // ---- runs --------------------------------------------------------------------------------

    private static Seg fig(String text) {
        return new Seg(text, true);
    }

    private static Seg word(String text) {
        return new Seg(text, false);
    }

}
