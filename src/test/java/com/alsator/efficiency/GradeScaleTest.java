package com.alsator.efficiency;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The efficiency grade letters on Stats panels, and the hysteresis that stops them flickering. */
class GradeScaleTest {

    @Test
    void scoresMapToLettersAndHoldOnABoundary() {
        assertEquals("B-", GradeScale.letterAt(GradeScale.indexFor(72f)));
        assertEquals("F", GradeScale.letterAt(GradeScale.indexFor(Float.NaN)));
        assertEquals("A+", GradeScale.letterAt(-3));
        assertEquals(5, GradeScale.resolve(75.3f, 5), "not yet the margin above B");
        assertEquals(4, GradeScale.resolve(75.7f, 5));
        assertEquals(5, GradeScale.resolve(69.5f, 5), "within the margin below its own floor");
        assertEquals(GradeScale.indexFor(50f), GradeScale.resolve(50f, 5), "a drop snaps to the raw grade");
        assertEquals(GradeScale.indexFor(88f), GradeScale.resolve(88f, -1));
        assertEquals("Steady", GradeScale.phraseFor("B"));
        assertEquals("", GradeScale.phraseFor("Z"));
    }
}
