/*
 * Finds a garage door's opening by asking a Probe which cells are hood and which are clear, in
 * door-plane coordinates. detect walks the hood row left and right from the probed cell, rejects a
 * row that is too wide, then counts fully clear rows downward. It returns a Result that carries
 * either a Fault or the opening's left column, width, height and hood row, and the Result helpers
 * turn these into interior bounds.
 */
package com.alsator.block;

import java.util.Locale;

/**
 * Detects a garage door's opening: from a probed hood cell, the hood row is
 * walked out to both ends, and the opening is however many clear rows lie
 * beneath it. Detection works on plain integer coordinates through a
 * {@link Probe}, so it needs no level.
 */
public final class GarageDoorFrame {

    private GarageDoorFrame() {
    }

    /** Narrowest opening: one column. */
    public static final int MIN_WIDTH = 1;

    /** Widest hood row detection accepts. */
    public static final int MAX_WIDTH = 12;

    public static final int MIN_HEIGHT = 1;
    public static final int MAX_DROP = 12;

    /** The scan's verdict, named so the reason travels with the answer. */
    public enum Fault {
        OK,
        /** Probed cell is not a hood. */
        NOT_A_HOOD,
        /** The hood row is wider than {@link #MAX_WIDTH}. */
        TOO_WIDE,
        /** No clear row below the hood. */
        NO_ROOM;

        public boolean ok() {
            return this == OK;
        }

        /** Locale-free name for translation keys. */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The detector's view of the world in door-plane coordinates:
     * {@code h} along the hood row, {@code v} vertical.
     */
    public interface Probe {
        boolean hood(int h, int v);

        /** Is the cell open enough to be part of the opening? */
        boolean clear(int h, int v);
    }

    /** Detection's findings; check {@link #fault} before anything else.
     *  {@code headerV} is the hood row, {@code height} the number of clear
     *  rows below it. */
    public record Result(Fault fault, int left, int width, int height, int headerV) {

        public static Result fail(Fault fault) {
            // Failed results carry zeros, so only fault is meaningful in them.
            return new Result(fault, 0, 0, 0, 0);
        }

        public boolean ok() {
            return fault.ok();
        }

        public int right() {
            return left + width - 1;
        }

        /** Smallest interior h-column. */
        public int interiorMinH() {
            return left;
        }

        /** Largest interior h-column. */
        public int interiorMaxH() {
            return right();
        }

        /** Top interior row, just below the hood. */
        public int topV() {
            return headerV - 1;
        }

        /** Bottom interior row. */
        public int bottomV() {
            // With headerV 10 and height 3, the interior rows are 9, 8 and 7, so topV is 9 and
            // bottomV is 7.
            return headerV - height;
        }

        public int area() {
            return width * height;
        }
    }

    /**
     * Walks the hood row from the probed cell to both ends, rejects rows
     * wider than {@link #MAX_WIDTH}, then measures how many fully clear rows
     * lie beneath it.
     */
    public static Result detect(Probe p, int h, int v) {
        if (!p.hood(h, v)) {
            return Result.fail(Fault.NOT_A_HOOD);
        }
        int left = h;
        int leftReach = 0;
        // Each walk may take up to MAX_WIDTH + 1 steps, one more than a legal row needs. An
        // over-long row therefore yields a width above MAX_WIDTH and is reported as TOO_WIDE
        // rather than being cut short.
        while (leftReach <= MAX_WIDTH && p.hood(left - 1, v)) {
            left--;
            leftReach++;
        }
        int right = h;
        int rightReach = 0;
        while (rightReach <= MAX_WIDTH && p.hood(right + 1, v)) {
            right++;
            rightReach++;
        }
        int width = right - left + 1;
        // A 13-cell row probed at one end walks 12 steps, gives width 13 and fails here.
        if (width > MAX_WIDTH) {
            return Result.fail(Fault.TOO_WIDE);
        }
        int drop = drop(p, left, right, v);
        if (drop < MIN_HEIGHT) {
            return Result.fail(Fault.NO_ROOM);
        }
        return new Result(Fault.OK, left, width, drop, v);
    }

    // Counts the clear rows below the hood row, up to MAX_DROP.
    private static int drop(Probe p, int left, int right, int topV) {
        int n = 0;
        // Rows are tested from just below the hood downward, and counting stops at the first row
        // with any blocked cell. A clear row beneath a blocked one is therefore never counted.
        while (n < MAX_DROP && rowClear(p, left, right, topV - 1 - n)) {
            n++;
        }
        return n;
    }

    private static boolean rowClear(Probe p, int left, int right, int v) {
        for (int h = left; h <= right; h++) {
            if (!p.clear(h, v)) {
                return false;
            }
        }
        return true;
    }

}
