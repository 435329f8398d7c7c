package com.alsator.power;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.neoforged.neoforge.energy.EnergyStorage;
import org.junit.jupiter.api.Test;

/** Indoor cable runs: each direction is capped per tick, shared by every end of the run, and refilled next tick. */
class IndoorCableRunBudgetTest {

    @Test
    void aRunPassesAtMostItsRateEachWayPerTick() {
        IndoorCableRunBudget budget = new IndoorCableRunBudget(13);
        long[] now = {100};
        EnergyStorage inner = new EnergyStorage(1000, 1000, 1000, 500);
        IndoorCableRunBudget.Throttled endA = new IndoorCableRunBudget.Throttled(inner, budget, () -> now[0]);
        IndoorCableRunBudget.Throttled endB = new IndoorCableRunBudget.Throttled(inner, budget, () -> now[0]);
        assertEquals(13, endA.receiveEnergy(20, true));
        assertEquals(13, endA.receiveEnergy(20, false));
        assertEquals(0, endB.receiveEnergy(20, false), "the other end shares the allowance");
        assertEquals(13, endB.extractEnergy(50, false), "the other direction has its own");
        now[0]++;
        assertEquals(13, endB.receiveEnergy(20, false), "a new tick refills it");
        assertEquals(500 + 13 - 13 + 13, endA.getEnergyStored());
    }
}
