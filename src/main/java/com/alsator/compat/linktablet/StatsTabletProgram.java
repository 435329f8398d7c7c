/*
 * Exposes one shared tablet program; a static hook registers that instance with the tablet
 * registration event, and every property it reports comes from fixed constants or translation
 * keys.
 */
package com.alsator.compat.linktablet;

import com.modpack.linktablet.api.RegisterTabletProgramsEvent;
import com.modpack.linktablet.api.TabletProgram;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The Stats LinkTablet program.
 */
public final class StatsTabletProgram implements TabletProgram {

    public static final String KEY = "create_stats:stats";

    /**
     * Single instance, since the constructor is private; onRegisterPrograms passes this same
     * object to the event.
     */
    public static final StatsTabletProgram INSTANCE = new StatsTabletProgram();

    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("create_stats", "stats_display_panel");

    private StatsTabletProgram() {}

    // ---- registration ----

    public static void onRegisterPrograms(RegisterTabletProgramsEvent event) {
        event.register(INSTANCE);
    }

    // ---- TabletProgram ----

    @Override public String key()          { return KEY; }
    @Override public Component displayName()   { return Component.translatable("program.create_stats.stats"); }
    @Override public Component storeDescription() { return Component.translatable("program.create_stats.stats.desc"); }
    /**
     * Read as ARGB, the top byte FF makes the chip color fully opaque.
     */
    @Override public int chipColor()       { return 0xFF2E9DD8; }
    @Override public ResourceLocation iconItem() { return ICON; }
}
