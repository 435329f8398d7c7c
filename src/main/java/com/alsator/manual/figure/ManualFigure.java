/*
 * Pairs a manual page id with a read-only snapshot of its figure sheets.
 */
package com.alsator.manual.figure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public record ManualFigure(String pageId, List<FigureSheet> sheets) {
    public ManualFigure {
        sheets = Collections.unmodifiableList(new ArrayList<>(sheets));
    }
}
