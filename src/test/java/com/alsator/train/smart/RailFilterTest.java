package com.alsator.train.smart;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rail map's hide rules: case-insensitive names with a leading or trailing wildcard. */
class RailFilterTest {

    @Test
    void hideRulesMatchNamesByTheirWildcards() {
        assertTrue(RailFilter.matches("*yard*", "North Yard East"));
        assertTrue(RailFilter.matches("*depot", "West Depot"));
        assertTrue(RailFilter.matches("Express*", "express 3"));
        assertTrue(RailFilter.matches("  Main ", "MAIN"));
        assertTrue(RailFilter.matches("*", "anything"));
        assertFalse(RailFilter.matches("a*b", "aXb"), "a star in the middle is literal");
        assertFalse(RailFilter.matches("*depot", "Depot North"));
        assertFalse(RailFilter.matches("", "x"));
        assertFalse(RailFilter.matches(null, "x"));
    }
}
