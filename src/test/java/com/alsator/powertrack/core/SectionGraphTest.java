package com.alsator.powertrack.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** Section Insulators split powered track into sections, with an insulated gap either side of the cut. */
class SectionGraphTest {

    @Test
    void anInsulatorSplitsALineIntoTwoSectionsWithAGapAtTheCut() {
        List<SectionGraph.Edge> track = List.of(
                new SectionGraph.Edge(1, 2, 40, true),
                new SectionGraph.Edge(2, 3, 40, true),
                new SectionGraph.Edge(3, 4, 20, false));
        SectionGraph whole = SectionGraph.build(track, List.of());
        assertEquals(1, whole.sectionCount());
        assertEquals(whole.sectionAt(1, 2, 10), whole.sectionAt(2, 3, 30), "joined through the shared node");
        assertEquals(-1, whole.sectionAt(3, 4, 5), "unpowered track is no section");

        SectionGraph split = SectionGraph.build(track, List.of(new SectionGraph.Cut(1, 2, 20)));
        assertEquals(2, split.sectionCount());
        assertNotEquals(split.sectionAt(1, 2, 10), split.sectionAt(1, 2, 30));
        assertEquals(split.sectionAt(1, 2, 30), split.sectionAt(2, 3, 10));
        assertTrue(split.contact(1, 2, 10));
        assertFalse(split.contact(1, 2, 20), "no rail right at the insulator");
        assertEquals(SectionGraph.Gap.INSULATED, split.gapAt(1, 2, 20));
        assertEquals(split.sectionAt(1, 2, 10), split.sectionAt(2, 1, 30), "either direction along an edge");
        assertEquals(SectionGraph.Gap.END, split.gapAt(1, 2, 0), "a dead end ramps down");
    }
}
