package com.alsator.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Security sensors: the fire/water hazard truth the panel reads, and the sensor kinds' radius rule. */
class SecuritySensorsTest {

    private static final SecurityEndpoint SENSOR = SecurityEndpoint.of("minecraft:overworld", 42L);

    @Test
    void hazardTruthFollowsPositivesSweepsAndLeases() {
        HazardWatch watch = new HazardWatch();
        assertEquals(Truth.UNKNOWN, watch.truth(SENSOR, HazardWatch.Hazard.FIRE, 0));
        watch.report(SENSOR, HazardWatch.Hazard.FIRE, HazardWatch.Report.POSITIVE, 0, 40, 100);
        assertEquals(Truth.TRUE, watch.truth(SENSOR, HazardWatch.Hazard.FIRE, 199));
        assertEquals(Truth.UNKNOWN, watch.truth(SENSOR, HazardWatch.Hazard.WATER, 10));
        // A clean sweep newer than the positive clears it while its heartbeat is fresh.
        watch.report(SENSOR, HazardWatch.Hazard.FIRE, HazardWatch.Report.SWEEP_CLEAN, 50, 40, 100);
        assertEquals(Truth.FALSE, watch.truth(SENSOR, HazardWatch.Hazard.FIRE, 60));
        // Once the heartbeat (lease 100) and the positive (lease 200) are stale, nothing is known.
        assertEquals(Truth.UNKNOWN, watch.truth(SENSOR, HazardWatch.Hazard.FIRE, 300));
        // A sweep that finds the hazard is a heartbeat but not a clean reading.
        watch.report(SENSOR, HazardWatch.Hazard.FIRE, HazardWatch.Report.POSITIVE, 400, 40, 100);
        watch.report(SENSOR, HazardWatch.Hazard.FIRE, HazardWatch.Report.SWEEP_FOUND, 440, 40, 100);
        assertEquals(Truth.TRUE, watch.truth(SENSOR, HazardWatch.Hazard.FIRE, 450));
        assertEquals(255, HazardWatch.positiveLease(150, 100));
        watch.retain(e -> false);
        assertFalse(watch.heardFrom(SENSOR, HazardWatch.Hazard.FIRE));
    }

    @Test
    void sensorKindsAndRadiusClamp() {
        int hazards = 0;
        for (SensorKind kind : SensorKind.all()) {
            assertEquals(kind.key() + "_sensor", kind.blockId());
            if (kind.isHazard()) hazards++;
        }
        assertEquals(2, hazards);
        assertEquals(2, SensorKind.clampRadius(1));
        assertEquals(16, SensorKind.clampRadius(20));
        assertEquals(6, SensorKind.clampRadius(6));
        assertTrue(SensorKind.all().length >= 4);
    }
}
