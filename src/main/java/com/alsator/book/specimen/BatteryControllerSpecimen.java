/*
 * Builds the manual's Battery Controller image. It hands the shared fixture from BatteryPlates to
 * BatteryControllerScreen.specimen, with the tab and selection chosen by plate id.
 */
package com.alsator.book.specimen;

import com.alsator.gui.BatteryControllerScreen;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The Battery Controller's image — it draws the manual's own page,
 * {@link BatteryControllerScreen#specimen}, whatever tab its plate shows.
 */
@OnlyIn(Dist.CLIENT)
public final class BatteryControllerSpecimen {

    private BatteryControllerSpecimen() {}

    /**
     * The anatomy goes in as a supplier, so the measuring draw runs only if the specimen asks for
     * it, and then it comes from BatteryPlates' per-id cache.
     */
    public static ManualSpecimen create(String plateId) {
        return BatteryControllerScreen.specimen(
                BatteryPlates.view(),
                BatteryPlates.tabOf(plateId),
                BatteryPlates.selected(plateId),
                BatteryPlates.history(),
                BatteryPlates.RANGE,
                BatteryPlates.portRate(),
                BatteryPlates.W,
                BatteryPlates.H,
                () -> BatteryPlates.anatomy(plateId));
    }
}
