package com.alsator.client;

import com.alsator.data.TimeSeriesStore;
import com.alsator.gui.DashboardScreen;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side handler for the multi-cog item interaction: opens the dashboard screen for a
 * {@link TimeSeriesStore}. Kept in its own client-only class so that client screen classes are
 * only loaded on the client.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientCogHandler {

    /**
     * Static-only holder; never instantiated.
     */
    private ClientCogHandler() {}

    /** Open the container dashboard for the given store. No-ops when the store is empty or null. */
    public static void openDashboard(TimeSeriesStore store) {
        // A store with no samples opens no screen, so the dashboard never opens with nothing to
        // plot.
        if (store != null && store.getSampleCount() > 0) {
            Minecraft.getInstance().setScreen(new DashboardScreen(store));
        }
    }
}
