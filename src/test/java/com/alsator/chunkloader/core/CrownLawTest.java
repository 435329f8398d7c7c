package com.alsator.chunkloader.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The Spark Crown's energy law: each chunk held costs more than the last, up to the station cap. */
class CrownLawTest {

    @Test
    void chunkPricesGrowGeometricallyUpToTheStationCap() {
        CrownLaw law = CrownLaw.DEFAULT;
        assertEquals(1024, law.totalDraw(1));
        assertEquals(2150, law.totalDraw(2));
        assertEquals(1126, law.nextPrice(1));
        assertEquals(0, law.nextPrice(CrownLaw.MAX_FORM), "no price past the station cap");
        assertEquals(1, law.lightLevel(1));
        assertEquals(15, law.lightLevel(CrownLaw.MAX_FORM));
        assertEquals(100L * 2150, law.storeCapacity(2));

        CrownLaw flat = new CrownLaw(-5, -10, 99, 0, 0);
        assertEquals(CrownLaw.MAX_FORM, flat.maxPerStation());
        assertEquals(3, flat.totalDraw(3), "base 1 and no growth after clamping");
        assertEquals(20L, flat.rideTicks());
        assertEquals(Integer.MAX_VALUE, new CrownLaw(1_000_000, 500, 25, 1, 1).totalDraw(25));
    }
}
