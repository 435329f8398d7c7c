package com.alsator.vacuum;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The Vacuum Collector's experience bank: points in, nuggets out at three points each. */
class XpCondenserTest {

    @Test
    void banksUpToCapacityAndPaysWholeNuggets() {
        XpCondenser bank = new XpCondenser();
        bank.load(380);
        assertEquals(4, bank.add(10));
        assertEquals(0, bank.add(-3));
        assertEquals(128, bank.nuggetsReady());
        bank.load(10);
        assertEquals(3, bank.takeNuggets(5));
        assertEquals(1, bank.points());
        assertEquals(1 / 3f, bank.charge(), 1e-6);
        bank.load(99_999);
        assertEquals(XpCondenser.CAPACITY, bank.points());
    }
}
