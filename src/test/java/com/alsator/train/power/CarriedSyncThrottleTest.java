package com.alsator.train.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Carried capacitor-bank telemetry: which changes are worth a packet to the clients now. */
class CarriedSyncThrottleTest {

    @Test
    void sendsFirstBigAndEdgeChangesAndSettlesSmallOnes() {
        DeviceSyncThrottle<String> throttle = new DeviceSyncThrottle<>();
        assertTrue(throttle.chargeWorthSending("bank", 3000, 6400, 0));
        throttle.sent("bank", 3000, 0);
        assertFalse(throttle.chargeWorthSending("bank", 3000, 6400, 100), "unchanged");
        assertFalse(throttle.chargeWorthSending("bank", 3050, 6400, 5));
        assertTrue(throttle.chargeWorthSending("bank", 3100, 6400, 5), "a 64th of capacity");
        assertTrue(throttle.chargeWorthSending("bank", 3050, 6400, DeviceSyncThrottle.SETTLE_TICKS));
        throttle.sent("bank", 6390, 30);
        assertTrue(throttle.chargeWorthSending("bank", 6400, 6400, 31), "reaching full always sends");

        throttle.sent("rate", 160, 0);
        assertTrue(throttle.rateWorthSending("rate", 170, 1));
        assertFalse(throttle.rateWorthSending("rate", 165, 1));
        assertTrue(throttle.rateWorthSending("rate", 0, 1), "stopping always sends");
        assertTrue(throttle.differs("rate", 0));
        assertFalse(throttle.differs("other", 0));
        throttle.retain(key -> key.equals("bank"));
        assertEquals(1, throttle.size());
    }
}
