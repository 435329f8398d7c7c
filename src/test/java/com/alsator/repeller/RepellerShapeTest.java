package com.alsator.repeller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The Mob Repeller's volume: a sphere or an endless column, and the chunks it reaches for the spawn index. */
class RepellerShapeTest {

    @Test
    void sphereAndColumnContainAndIndexTheirChunks() {
        assertTrue(RepellerShape.SPHERE.contains(0, 64, 0, 8, 3, 70, 4));
        assertFalse(RepellerShape.SPHERE.contains(0, 64, 0, 8, 0, 100, 0));
        assertTrue(RepellerShape.COLUMN.contains(0, 64, 0, 8, 0, 300, 0));
        assertFalse(RepellerShape.COLUMN.contains(0, 64, 0, 0, 0, 64, 0), "zero radius holds nothing");
        assertEquals(RepellerShape.SPHERE, RepellerShape.byOrdinal(9));
        assertTrue(RepellerShape.discTouchesChunk(15.5, 8, 1, 1, 0));
        assertFalse(RepellerShape.discTouchesChunk(8, 8, 4, 1, 0));
        long[] touched = RepellerShape.chunksTouched(16, 16, 2);
        assertEquals(4, touched.length, "a disc on a chunk corner reaches all four");
        assertEquals(RepellerShape.chunkKey(-1, 0), RepellerShape.chunkKeyAt(-0.5, 3));
    }
}
