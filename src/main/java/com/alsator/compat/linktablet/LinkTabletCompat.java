/*
 * Hooks the LinkTablet integration onto the mod event bus. StatsTabletProgram registers its
 * program on either side, while the StatsTabletClient listener is added only on the physical
 * client. isLoaded checks the mod list for the linktablet id.
 */
package com.alsator.compat.linktablet;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Entry point for the LinkTablet integration: registers the Stats program,
 * and its client side only on the physical client.
 */
public final class LinkTabletCompat {

    public static final String MOD_ID = "linktablet";

    private LinkTabletCompat() {}

    public static boolean isLoaded() {
        return ModList.get().isLoaded(MOD_ID);
    }

    public static void init(IEventBus modEventBus) {
        modEventBus.addListener(StatsTabletProgram::onRegisterPrograms);

        if (FMLEnvironment.dist == Dist.CLIENT) {
            modEventBus.addListener(StatsTabletClient::onRegisterClients);
        }
    }
}
