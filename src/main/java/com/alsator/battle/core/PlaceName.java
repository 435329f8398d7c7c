/*
 * Encodes a place's identity as a short string (a one-letter kind, a colon, then colon-separated
 * digits or a marker's text) and turns such a string back into display text through a
 * caller-supplied lang lookup. The builder methods only concatenate. describe reads the first
 * character to choose the form, splits the rest on colons and asks the lookup for each word, so no
 * localized text is ever stored. Any name describe cannot parse, including an unknown letter,
 * falls back to the unnamed key.
 */
package com.alsator.battle.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Constructs and renders the names of {@link Places.Place}s.
 *
 * <p>A name's form is decided here -- a {@code marker}/{@code gun}/{@code propeller}/
 * {@code envelope}/{@code ship}/{@code compass}/{@code broke-away} prefix -- but every word that
 * reaches a screen is rendered from the lang file at the point of use, never stored as text. Numbers,
 * sides and levels are stored as digits, so {@link #describe} can resolve them in the viewer's locale.
 *
 * <p>Two vocabularies: a ship is named by fore-aft third, side and level; a ground place by compass
 * direction and level.
 */
public final class PlaceName {

    /** Fore-aft thirds of a hull. */
    public static final int    FORE_STERN  = 0;
    /**
     * The fore, side and level scales all use 0, 1 and 2 with 1 as the middle, so describe can
     * compare any of them against SIDE_CENTRE or LEVEL_MAIN interchangeably.
     */
    public static final int    FORE_MID    = 1;
    public static final int    FORE_BOW    = 2;

    /** Side thirds of a hull. */
    public static final int    SIDE_PORT   = 0;
    public static final int    SIDE_CENTRE = 1;
    public static final int    SIDE_STBD   = 2;

    /** Levels relative to the bridge. */
    public static final int    LEVEL_BELOW = 0;
    public static final int    LEVEL_MAIN  = 1;
    public static final int    LEVEL_UPPER = 2;

    private PlaceName() {}

    /** A named marker; the name is shown as given. */
    public static String marker(String design) {
        // A null design gives the bare "M:", which describe renders as unnamed rather than as
        // empty text.
        return "M:" + (design == null ? "" : design);
    }

    /** A gun, by its number. */
    public static String gun(int number) {
        return "G:" + number;
    }

    public static String propeller(int number) {
        return "P:" + number;
    }

    public static String envelope(int number) {
        return "E:" + number;
    }

    /** Fore third / side / level -- a section of the ship. */
    public static String ship(int fore, int side, int level) {
        // For example ship(FORE_BOW, SIDE_PORT, LEVEL_BELOW) gives "S:2:0:0", which describe
        // renders from place.fore.2, place.side.0 and place.level.0.
        return "S:" + fore + ":" + side + ":" + level;
    }

    public static String compass(int north, int east, int level) {
        return "C:" + north + ":" + east + ":" + level;
    }

    public static String brokeAway() {
        // Has no body at all; describe reads only the first character, and its length check leaves
        // the body empty.
        return "B";
    }

    /**
     * Renders a place name against a lang lookup. The prefix decides the form; the local words are
     * resolved here, at the viewer.
     */
    public static String describe(String place, BiFunction<String, Object[], String> tr) {
        if (place == null || place.isEmpty()) return tr.apply("place.unnamed", new Object[0]);
        char kind = place.charAt(0);
        // Skips the kind letter and its colon; names of two characters or fewer, such as "B" or
        // "M:", get an empty body, whose split yields a single empty part.
        String body = place.length() > 2 ? place.substring(2) : "";
        String[] parts = body.split(":");
        // A short ship or compass body such as "S:1" throws on the missing part, and digits that
        // fail to parse throw too; both land in the catch below.
        try {
            return switch (kind) {
                // A marker's body is used whole rather than split, so a marker name may itself
                // contain colons.
                case 'M' -> body.isEmpty() ? tr.apply("place.unnamed", new Object[0]) : body;
                case 'G' -> tr.apply("place.gun", new Object[]{Integer.parseInt(parts[0])});
                case 'P' -> tr.apply("place.propeller", new Object[]{Integer.parseInt(parts[0])});
                // Unlike a gun or propeller, the number selects a distinct lang key rather than
                // being passed as an argument.
                case 'E' -> tr.apply("place.envelope." + Integer.parseInt(parts[0]), new Object[0]);
                case 'S' -> {
                    List<String> bits = new ArrayList<>(3);
                    bits.add(tr.apply("place.fore." + Integer.parseInt(parts[0]), new Object[0]));
                    int side = Integer.parseInt(parts[1]);
                    // The centre side and main level add no words, so ship(1,1,1) renders from
                    // place.fore.1 alone.
                    if (side != SIDE_CENTRE) bits.add(tr.apply("place.side." + side, new Object[0]));
                    int level = Integer.parseInt(parts[2]);
                    if (level != LEVEL_MAIN) bits.add(tr.apply("place.level." + level, new Object[0]));
                    yield String.join(", ", bits);
                }
                case 'C' -> {
                    List<String> bits = new ArrayList<>(3);
                    int ns = Integer.parseInt(parts[0]);
                    int we = Integer.parseInt(parts[1]);
                    // The first number is dropped only when it is the middle value and the second
                    // is not, so a place at the exact middle (1,1) still gets one word.
                    if (ns != LEVEL_MAIN || we == LEVEL_MAIN) {
                        bits.add(tr.apply("place.ns." + ns, new Object[0]));
                    }
                    if (we != LEVEL_MAIN) {
                        bits.add(tr.apply("place.we." + we, new Object[0]));
                    }
                    int level = Integer.parseInt(parts[2]);
                    if (level != LEVEL_MAIN) {
                        bits.add(tr.apply("place.level." + level, new Object[0]));
                    }
                    // The joined words are capitalised as one string, so only the first letter of
                    // the first word changes.
                    yield capitalise(String.join(", ", bits));
                }
                case 'B' -> tr.apply("place.broke_away", new Object[0]);
                default -> tr.apply("place.unnamed", new Object[0]);
            };
        } catch (RuntimeException malformed) {
            // A malformed name renders as unnamed rather than breaking the screen.
            return tr.apply("place.unnamed", new Object[0]);
        }
    }

    /** Capitalises the first letter of a whole string. */
    private static String capitalise(String s) {
        // An empty string is returned unchanged, since charAt(0) would throw on it.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
