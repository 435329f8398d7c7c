/*
 * Implementations supply only width for a face, and the defaults derive regular-face widths and
 * line wrapping from it. wrap works purely through width calls, so it wraps in whatever units the
 * implementation measures.
 */
package com.alsator.book.layout;

import java.util.ArrayList;
import java.util.List;

/** Measures the width of text, and wraps text into lines by that measure. */
public interface Measure {
    /** The advance of {@code text}, in the heading face when {@code heading} is true. */
    int width(String text, boolean heading);

    /** The advance of {@code text} in the regular face. */
    default int width(String text) {
        return width(text, false);
    }

    /** Greedy-wrap at spaces within {@code maxWidth}, in the named face; a word wider than the line
     *  is broken across lines. */
    default List<String> wrap(String text, int maxWidth, boolean heading) {
        List<String> lines = new ArrayList<>();
        // Null or empty text gives no lines rather than one blank line.
        if (text == null || text.isEmpty()) {
            return lines;
        }
        String line = "";
        for (String word : text.split(" ")) {
            // Runs of spaces split into empty words, which are skipped, so extra spaces collapse.
            if (word.isEmpty()) {
                continue;
            }
            String joined = line.isEmpty() ? word : line + " " + word;
            if (width(joined, heading) <= maxWidth) {
                line = joined;
                continue;
            }
            if (!line.isEmpty()) {
                lines.add(line);
            }
            // a word wider than the line is cut into pieces that fit
            line = word;
            // Example with every character 1 wide and maxWidth 4: "abcdefghij" yields "abcd" and
            // "efgh", then leaves "ij" as the current line, which later words may join.
            while (width(line, heading) > maxWidth && line.length() > 1) {
                int cut = line.length() - 1;
                // cut never drops below 1, so each piece has at least one character and the loop
                // always advances, even when a single character is wider than the line.
                while (cut > 1 && width(line.substring(0, cut), heading) > maxWidth) {
                    cut--;
                }
                lines.add(line.substring(0, cut));
                line = line.substring(cut);
            }
        }
        if (!line.isEmpty()) {
            lines.add(line);
        }
        return lines;
    }

    /** Wrap in the regular face. */
    default List<String> wrap(String text, int maxWidth) {
        return wrap(text, maxWidth, false);
    }
}
