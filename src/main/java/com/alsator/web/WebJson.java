/*
 * Builds JSON text through chained calls that all append to one StringBuilder, with the fresh flag
 * deciding where commas go. Containers, names and values call separate() first. beginObject,
 * beginArray and name() then mark the writer fresh so the next element gets no leading comma, and
 * finished values and closers clear it so the element after them does. Nothing checks structure,
 * so callers must keep names, values and brackets balanced; the writer only remembers which
 * containers are open, so closeTo can close them after a failed section. The static helpers
 * format colors, numbers and string literals and also work on their own.
 */
package com.alsator.web;

/**
 * A tiny JSON writer - just enough to serialize a snapshot.
 *
 * <p>Every value goes to a single {@link StringBuilder}.</p>
 *
 * <p>Strings are escaped so that no {@code <} or {@code >} is emitted raw.</p>
 */
public final class WebJson {

    /**
     * Sized for a large snapshot up front to limit regrowth; toString() copies the text out
     * without clearing it.
     */
    private final StringBuilder sb = new StringBuilder(16_384);
    /**
     * True at the start, right after an opening bracket and right after a name, when the next
     * element needs no comma.
     */
    private boolean fresh = true;
    /** The closer of each container still open, innermost last. */
    private final StringBuilder closers = new StringBuilder();

    public WebJson beginObject() {
        separate();
        this.sb.append('{');
        this.closers.append('}');
        this.fresh = true;
        return this;
    }

    /**
     * No separate() here, since a closer never takes a comma, and clearing fresh gives the next
     * sibling one. Example: beginObject, put a 1, put b 2, endObject gives {"a":1,"b":2}.
     */
    public WebJson endObject() {
        this.sb.append('}');
        this.closers.setLength(Math.max(0, this.closers.length() - 1));
        this.fresh = false;
        return this;
    }

    public WebJson beginArray() {
        separate();
        this.sb.append('[');
        this.closers.append(']');
        this.fresh = true;
        return this;
    }

    public WebJson endArray() {
        this.sb.append(']');
        this.closers.setLength(Math.max(0, this.closers.length() - 1));
        this.fresh = false;
        return this;
    }

    /** How many containers are open. */
    public int depth() {
        return this.closers.length();
    }

    /** Closes the innermost open containers until only {@code depth} remain open. */
    public WebJson closeTo(int depth) {
        while (this.closers.length() > depth) {
            this.sb.append(this.closers.charAt(this.closers.length() - 1));
            this.closers.setLength(this.closers.length() - 1);
            this.fresh = false;
        }
        return this;
    }

    /**
     * Setting fresh keeps the value after the colon from being preceded by a comma.
     */
    public WebJson name(String key) {
        separate();
        quote(this.sb, key);
        this.sb.append(':');
        this.fresh = true;
        return this;
    }

    public WebJson value(String string) {
        separate();
        if (string == null) {
            this.sb.append("null");
        } else {
            quote(this.sb, string);
        }
        this.fresh = false;
        return this;
    }

    public WebJson value(boolean bool) {
        separate();
        this.sb.append(bool ? "true" : "false");
        this.fresh = false;
        return this;
    }

    public WebJson value(int integer) {
        separate();
        this.sb.append(integer);
        this.fresh = false;
        return this;
    }

    public WebJson value(long lng) {
        separate();
        this.sb.append(lng);
        this.fresh = false;
        return this;
    }

    public WebJson value(double dbl) {
        separate();
        this.sb.append(compact(dbl));
        this.fresh = false;
        return this;
    }

    // --- named convenience --------------------------------------------------

    public WebJson put(String key, String string) {
        return name(key).value(string);
    }

    public WebJson put(String key, boolean bool) {
        return name(key).value(bool);
    }

    public WebJson put(String key, int integer) {
        return name(key).value(integer);
    }

    public WebJson put(String key, long lng) {
        return name(key).value(lng);
    }

    public WebJson put(String key, double dbl) {
        return name(key).value(dbl);
    }

    /** Writes {@code 0xRRGGBB} as a {@code #rrggbb} string - what CSS wants. */
    public WebJson putColor(String key, int rgb) {
        return name(key).value(hex(rgb));
    }

    @Override
    public String toString() {
        return this.sb.toString();
    }

    // --- helpers ------------------------------------------------------------

    public static String hex(int rgb) {
        char[] chars = new char[7];
        chars[0] = '#';
        for (int i = 0; i < 6; i++) {
            int shift = (5 - i) * 4;
            // Reads nibbles from most to least significant across the low 24 bits and ignores
            // higher bits. Example: 0x12ab34 gives #12ab34.
            int digit = (rgb >> shift) & 0xF;
            chars[i + 1] = (char) (digit < 10 ? '0' + digit : 'a' + digit - 10);
        }
        return new String(chars);
    }

    /** Formats a value without a needless trailing {@code .0}; non-finite values become {@code 0}. */
    public static String compact(double value) {
        if (!Double.isFinite(value)) {
            return "0";
        }
        // Round to three decimal places; larger values are kept as they are.
        double rounded = Math.abs(value) < 1e15 ? Math.round(value * 1000.0) / 1000.0 : value;
        // Whole values below 1e15 in magnitude print without a fraction, so 2.0 becomes 2; larger
        // ones fall back to Double.toString.
        if (rounded == Math.rint(rounded) && Math.abs(rounded) < 1e15) {
            return Long.toString((long) rounded);
        }
        return Double.toString(rounded);
    }

    /** Appends a JSON string literal, escaping control characters, angle brackets and line separators. */
    public static void quote(StringBuilder out, String string) {
        out.append('"');
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                case '<' -> out.append("\\u003c");
                case '>' -> out.append("\\u003e");
                default -> {
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        escapeUnicode(out, c);
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        out.append('"');
    }

    private static void escapeUnicode(StringBuilder out, char c) {
        out.append("\\u");
        for (int shift = 12; shift >= 0; shift -= 4) {
            int digit = (c >> shift) & 0xF;
            out.append((char) (digit < 10 ? '0' + digit : 'a' + digit - 10));
        }
    }

    private void separate() {
        if (!this.fresh) {
            this.sb.append(',');
        }
        this.fresh = false;
    }
}
