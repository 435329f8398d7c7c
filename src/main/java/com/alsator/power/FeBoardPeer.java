/*
 * Contract a board offers to its neighbours: its declared critical demand and reserve report, and
 * intake of export reports, pushes and hold targets.
 */
package com.alsator.power;

import net.minecraft.core.BlockPos;

public interface FeBoardPeer {
    int declaredCriticalDemandFePerTick();

    void acceptExportReport(FeExportReport report);

    FeReserveReport boardReserveReport();

    void notePushFrom(BlockPos from, int amount);

    void acceptHoldTarget(int target, long untilTick);

    /**
     * The default ignores fromKey and forwards to the two-argument form.
     */
    default void acceptHoldTarget(long fromKey, int target, long untilTick) {
        this.acceptHoldTarget(target, untilTick);
    }
}
