package com.alsator.compat;

import net.neoforged.fml.ModList;

/**
 * Create: New Age integration gate: the mod id and a loaded check. Touches no New Age class, so it is
 * loadable with or without the mod.
 */
public final class NewAgeCompat {

    /**
     * Also used as the namespace of New Age items in ForeignSpools.
     */
    public static final String MOD_ID = "create_new_age";

    private NewAgeCompat() {
    }

    /**
     * Queried each call rather than cached; ModList answers once mods are loaded.
     */
    public static boolean isAvailable() {
        return ModList.get().isLoaded(MOD_ID);
    }
}
