/*
 * Produces the one stressometer reading that both the tablet face and the dock overlay show. It
 * resolves the paired panel, runs the HUD resolver on it with a single static state, and returns
 * null for readings without live data.
 */
package com.alsator.compat.linktablet;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.client.StressometerHudDataResolver;
import com.alsator.client.StressometerHudReadout;
import com.alsator.display.StressometerHudState;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The stressometer reading a tablet face shows — sourced from the display it is paired with.
 *
 * The face and the dock overlay both read through here, so they show the same reading. It runs
 * {@link StressometerHudDataResolver} against one shared {@link StressometerHudState} and lets
 * the caller interpolate.
 */
@OnlyIn(Dist.CLIENT)
final class StatsStressReadout {

    /**
     * One state object shared by every caller, so the face and the overlay both feed the same
     * resolver state.
     */
    private static final StressometerHudState STATE = new StressometerHudState();

    private StatsStressReadout() {}

    /**
     * The paired display's reading, or {@code null} when there is no link, the display is out of
     * range/unloaded, or it has no live data.
     */
    static StressometerHudReadout paired() {
        StatsDisplayPanelBE panel = StatsTabletPairing.resolvePairedPanel();
        if (panel == null) return null;
        StressometerHudReadout ro = StressometerHudDataResolver.resolve(panel, STATE, false);
        // A readout without live data becomes null, so callers need only one check to know there
        // is nothing to show.
        return ro.hasLiveData() ? ro : null;
    }
}
