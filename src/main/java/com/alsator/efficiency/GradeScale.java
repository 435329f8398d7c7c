/*
 * Maps a numeric health score to one of 13 letter grades and gives each grade's letter, tier
 * colour, hover phrase and floor score by index. Grades are stored best-first, and index 0 is A+.
 * indexFor does the plain lookup. resolve wraps it with hysteresis against the grade shown last
 * time, so callers keep the returned index and pass it back on the next update. All index
 * accessors clamp, so any int is accepted.
 */
package com.alsator.efficiency;

/**
 * The train grade scale: 13 letter grades, each with a minimum health score,
 * a tier colour and a short phrase.
 *
 * <p>Also holds the hysteresis-aware resolution. Once a train is graded, it only
 * drops a grade once the score is more than {@link #HYSTERESIS} below the grade's
 * floor, and only climbs once it is at least {@link #HYSTERESIS} above a higher
 * grade's floor, so a score sitting on a boundary does not flicker.
 */
public final class GradeScale {

    /** How far a score must clear a grade boundary before the shown grade changes. */
    public static final float HYSTERESIS = 0.6f;

    /**
     * Ordered by strictly descending floor, which indexFor relies on because it returns the first
     * floor the score reaches. F's floor of 0 catches every non-negative score below 40.
     */
    private static final Grade[] GRADES = {new Grade("A+", 95f, Tier.A, "Factory singing"),
            new Grade("A", 90f, Tier.A, "Very healthy"),

            new Grade("A-", 85f, Tier.A, "Running strong"),
            new Grade("B+", 80f, Tier.B, "Good load"),

            new Grade("B", 75f, Tier.B, "Steady"),
            new Grade("B-", 70f, Tier.B, "Usable"),

            new Grade("C+", 65f, Tier.C, "Working hard"),
            new Grade("C", 60f, Tier.C, "Tight margin"),

            new Grade("C-", 55f, Tier.C, "Shaky"),
            new Grade("D+", 50f, Tier.D, "Strained"),

            new Grade("D", 45f, Tier.D, "Near failure"),
            new Grade("D-", 40f, Tier.D, "Barely holding"),

            new Grade("F", 0f, Tier.F, "Overstressed")};

    /** Letter shown when no grade is known. */
    public static final String UNKNOWN_LETTER = "?";
    /** Colour drawn when no grade is known. */
    public static final int UNKNOWN_COLOR = 0xFF808080;

    private GradeScale() {
    }

    /** The condition tier a grade belongs to — and the colour it draws in. */
    private enum Tier {
        /**
         * Colours are ARGB ints with full alpha, shared by every grade in the tier.
         */
        A(0xFF00FF88),
        B(0xFFCCCC00),
        C(0xFFFF8800),
        D(0xFFFF4400),
        F(0xFFFF0000);

        final int color;

        Tier(int color) {
            this.color = color;
        }
    }

    /** One step of the scale: its display letter, floor score, tier colour, and phrase. */
    private record Grade(String letter, float min, Tier tier, String phrase) {
    }

    public static int count() {
        return GRADES.length;
    }

    /** The letter for {@code i}, clamped into range. */
    public static String letterAt(int i) {
        return GRADES[clampIndex(i)].letter();
    }

    /** The tier colour for {@code i}, clamped into range. */
    public static int colorAt(int i) {
        return GRADES[clampIndex(i)].tier().color;
    }

    /** The hover phrase for {@code i}, clamped into range. */
    public static String phraseAt(int i) {
        return GRADES[clampIndex(i)].phrase();
    }

    /** The score at which {@code i} begins, clamped into range; 0 for {@code F}. */
    public static float minScoreAt(int i) {
        return GRADES[clampIndex(i)].min();
    }

    /** The phrase {@code letter} carries, or "" for grades outside the scale. */
    public static String phraseFor(String letter) {
        // Exact, case-sensitive match on the letter. A null or unknown letter matches nothing and
        // falls through to "".
        for (Grade g : GRADES)
            if (g.letter().equals(letter))
                return g.phrase();
        return "";
    }

    /** The 0-based grade index a raw score maps to, before any hysteresis. */
    public static int indexFor(float score) {
        // Example: 72 fails every floor down to 75 and first meets B- (70), so it returns index 5.
        // A negative score or NaN meets no floor and reaches the last line, which maps it to F.
        for (int i = 0; i < GRADES.length; i++)
            if (score >= GRADES[i].min())
                return i;
        return GRADES.length - 1;
    }

    /**
     * Resolve a raw score against the previously-shown grade, so the readout holds
     * steady on a boundary instead of flipping every frame. Climbing needs the score
     * to be at least {@link #HYSTERESIS} above a higher grade's floor; dropping only
     * happens below the current grade's floor minus {@link #HYSTERESIS}, and then
     * snaps straight to the raw grade. An unknown previous grade uses the raw grade.
     */
    public static int resolve(float score, int previous) {
        // Covers ODEState.NO_GRADE (-1) and any stale index, so the first call for a train is
        // seeded from the raw score.
        if (previous < 0 || previous >= GRADES.length)
            return indexFor(score);

        float min = GRADES[previous].min();

        // A score counts as the same band when it is at or above its floor but not yet the margin
        // above the next floor up. For example, previous B- (index 5) with score 75.3 is below 75
        // + 0.6 and stays at 5.
        if (score >= min && (previous == 0 || score < GRADES[previous - 1].min() + HYSTERESIS))
            return previous;                                       // still in the same band

        if (score >= min) {
            // Scans from the best grade down, so the first hit is the highest grade cleared. For
            // example, previous 5 with score 75.7 fails 95.6 through 80.6 and returns 4 (B).
            for (int up = 0; up < previous; up++)                  // climb to the highest grade cleared by the margin
                if (score >= GRADES[up].min() + HYSTERESIS)
                    return up;
            return previous;
        }

        // Strict comparison, so from B- (70) a score of 69.5 holds, and exactly 69.4 or lower
        // drops. A drop such as 69.3 recomputes from scratch and lands on C+ (6).
        if (score > min - HYSTERESIS)
            return previous;                                       // hold it, don't drop on a blip

        return indexFor(score);
    }

    /**
     * Pins out-of-range indices to the nearest end: -3 gives A+ and 99 gives F.
     */
    private static int clampIndex(int i) {
        return Math.max(0, Math.min(GRADES.length - 1, i));
    }
}
