package com.alsator.dispatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The Dispatch Board's face: its size class picks which regions it shows, and bigger boards hold more rows. */
class BoardLayoutTest {

    @Test
    void biggerBoardsShowMoreRegionsAndRows() {
        assertEquals(BoardTier.MINI, BoardTier.fromSize(0, -3));
        assertEquals(BoardTier.COMPACT, BoardTier.fromSize(2, 1));
        assertEquals(BoardTier.STANDARD, BoardTier.fromSize(2, 2));
        assertEquals(BoardTier.RICH, BoardTier.fromSize(3, 3));
        assertEquals(BoardTier.FULL, BoardTier.fromSize(8, 2));

        BoardLayoutSpec mini = BoardLayoutSpec.compute(1, 1);
        assertTrue(mini.hasRowRegion());
        assertFalse(mini.hasCargoRegion());
        assertFalse(mini.hasHistoryRegion());
        assertFalse(mini.hasRosterRegion());
        BoardLayoutSpec full = BoardLayoutSpec.compute(4, 4);
        assertTrue(full.hasCargoRegion() && full.hasHistoryRegion() && full.hasRosterRegion());
        assertTrue(BoardLayoutSpec.compute(6, 4).getDispatchRowCapacity() >= full.getDispatchRowCapacity());
        assertTrue(full.getDispatchRowCapacity() > mini.getDispatchRowCapacity());
    }
}
