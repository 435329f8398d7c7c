/*
 * Maps a point on the calculator face, given as u/v coordinates, to what lies under it: the
 * display area, one of twenty keys in a five-row by four-column grid, or nothing. The static
 * initializer builds the key rectangles once from row and column indices and stores them in an
 * unmodifiable list. getFaceButtons callers and the hit test in resolve share those same
 * rectangles. resolve returns a FaceTarget whose token tells the caller which key the point hit.
 */
package com.alsator.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CalculatorLayout {
    /**
     * Spans u 0.09 to 0.91 and v 0.07 to 0.27; the key grid starts at v 0.34, so the display and
     * the keys never overlap.
     */
    private static final FaceRegion DISPLAY_AREA = new FaceRegion(
            "DISPLAY",
            "__display__",
            0.09D,
            0.07D,
            0.82D,
            0.20D
    );

    private static final List<FaceRegion> FACE_BUTTONS;

    static {
        List<FaceRegion> buttons = new ArrayList<>();
        addButton(buttons, 0, 0, "C", "C");
        addButton(buttons, 0, 1, "(", "(");
        addButton(buttons, 0, 2, ")", ")");
        addButton(buttons, 0, 3, "/", "/");

        addButton(buttons, 1, 0, "7", "7");
        addButton(buttons, 1, 1, "8", "8");
        addButton(buttons, 1, 2, "9", "9");
        addButton(buttons, 1, 3, "*", "*");

        addButton(buttons, 2, 0, "4", "4");
        addButton(buttons, 2, 1, "5", "5");
        addButton(buttons, 2, 2, "6", "6");
        addButton(buttons, 2, 3, "-", "-");

        addButton(buttons, 3, 0, "1", "1");
        addButton(buttons, 3, 1, "2", "2");
        addButton(buttons, 3, 2, "3", "3");
        addButton(buttons, 3, 3, "+", "+");

        addButton(buttons, 4, 0, "0", "0");
        addButton(buttons, 4, 1, ".", ".");
        // Only this key has a label that differs from its token: it shows DEL but reports the
        // __backspace__ token.
        addButton(buttons, 4, 2, "DEL", "__backspace__");
        addButton(buttons, 4, 3, "=", "=");

        // Wrapped read-only because getFaceButtons hands out this shared list directly.
        FACE_BUTTONS = Collections.unmodifiableList(buttons);
    }

    private CalculatorLayout() {
    }

    public static FaceRegion getDisplayArea() {
        return DISPLAY_AREA;
    }

    public static List<FaceRegion> getFaceButtons() {
        return FACE_BUTTONS;
    }

    /**
     * The display is tested first, then the keys in the order they were added, and the first
     * region containing the point wins; a point in the gaps between keys falls through to none.
     */
    public static FaceTarget resolve(double u, double v) {
        if (DISPLAY_AREA.contains(u, v)) {
            return FaceTarget.display();
        }

        for (FaceRegion button : FACE_BUTTONS) {
            if (button.contains(u, v)) {
                return FaceTarget.button(button.getToken());
            }
        }

        return FaceTarget.none();
    }

    private static void addButton(List<FaceRegion> buttons, int row, int col, String label, String token) {
        // Each column step is 0.21125 and a key is 0.18625 wide, leaving a 0.025 gap; column 3
        // starts at 0.72375 and ends at 0.91, which matches the display's right edge.
        double left = 0.09D + col * (0.17D + 0.04125D);
        // Rows step by 0.119 and a key is 0.094 tall, again leaving a 0.025 gap; row 4 spans v
        // 0.816 to 0.91.
        double top = 0.34D + (row * 0.119D);
        double width = 0.17D + 0.01625D;
        double height = 0.094D;
        buttons.add(new FaceRegion(label, token, left, top, width, height));
    }

    public static final class FaceRegion {
        private final String label;
        private final String token;
        private final double x;
        private final double y;
        private final double width;
        private final double height;

        public FaceRegion(String label, String token, double x, double y, double width, double height) {
            this.label = label;
            this.token = token;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public String getLabel() {
            return label;
        }

        public String getToken() {
            return token;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        public double getWidth() {
            return width;
        }

        public double getHeight() {
            return height;
        }

        public boolean contains(double u, double v) {
            // Bounds are inclusive on all four sides, so a point exactly on an edge counts as
            // inside.
            return u >= x && u <= x + width && v >= y && v <= y + height;
        }
    }

    public static final class FaceTarget {
        /**
         * The two shared constants carry an empty token; only button() creates a new instance, and
         * that instance holds the pressed key's token.
         */
        private static final FaceTarget NONE = new FaceTarget(Type.NONE, "");
        private static final FaceTarget DISPLAY = new FaceTarget(Type.DISPLAY, "");

        private final Type type;
        private final String token;

        private FaceTarget(Type type, String token) {
            this.type = type;
            this.token = token;
        }

        public static FaceTarget none() {
            return NONE;
        }

        public static FaceTarget display() {
            return DISPLAY;
        }

        public static FaceTarget button(String token) {
            return new FaceTarget(Type.BUTTON, token);
        }

        public boolean isDisplay() {
            return type == Type.DISPLAY;
        }

        public boolean isButton() {
            return type == Type.BUTTON;
        }

        public String getToken() {
            return token;
        }

        private enum Type {
            NONE,
            DISPLAY,
            BUTTON
        }
    }
}
