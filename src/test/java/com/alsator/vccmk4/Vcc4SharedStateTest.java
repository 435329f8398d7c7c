package com.alsator.vccmk4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** What Mk IV consoles share with other code: jet thrust leases, and the brake set-points the driver helmet reads. */
class Vcc4SharedStateTest {

    @Test
    void aJetFliesForOneConsoleUntilItsLeaseLapses() {
        Vcc4ThrustLeases.Table table = new Vcc4ThrustLeases.Table();
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        float[] nozzle = {0.5f};
        assertNotNull(table.renew(1L, first, 100, () -> nozzle));
        assertNull(table.renew(1L, second, 100 + Vcc4ThrustLeases.LEASE_TICKS - 1, () -> null), "live foreign lease");
        assertTrue(table.heldByAnother(1L, second, 101));
        assertTrue(table.takeExpired(101).isEmpty());
        Vcc4ThrustLeases.Lease taken = table.renew(1L, second, 100 + Vcc4ThrustLeases.LEASE_TICKS, () -> null);
        assertEquals(second, taken.owner());
        org.junit.jupiter.api.Assertions.assertSame(nozzle, taken.nozzle(), "the first captured nozzle is what gets handed back");
        table.nozzleMoved(1L, first);
        assertFalse(table.renew(1L, second, 103, () -> null).nozzleMoved(), "only the owner marks the vanes");
        Map<Long, Vcc4ThrustLeases.Lease> owned = table.takeOwned(second);
        assertEquals(1, owned.size());
        assertEquals(0, table.size());
    }

    @Test
    void brakeSetPointsClampAndGoStale() {
        BlockPos drive = new BlockPos(4, 70, 4);
        Vcc4BrakeOverrides.setForTick(drive, 20, 100);
        assertEquals(15, Vcc4BrakeOverrides.forTick(drive, 100));
        assertEquals(15, Vcc4BrakeOverrides.forTick(drive, 101));
        assertEquals(-1, Vcc4BrakeOverrides.forTick(drive, 102));
        assertEquals(-1, Vcc4BrakeOverrides.forTick(drive, 99));
        Vcc4BrakeOverrides.setForTick(drive, -3, 200);
        assertEquals(0, Vcc4BrakeOverrides.forTick(drive, 200));
        Vcc4BrakeOverrides.clear(drive);
        assertEquals(-1, Vcc4BrakeOverrides.forTick(drive, 200));
    }
}
