package com.alsator.compat;

import net.neoforged.fml.ModList;

/**
 * Refined Storage integration gate: the mod id and a loaded check. Touches no Refined Storage class,
 * so it is loadable even when the mod isn't installed. The network reads themselves live in
 * {@link RefinedStorageCompatHelper}.
 */
public final class RefinedStorageCompat {

    /**
     * Also the registry namespace checked in supportsStatsLinkBlock.
     */
    public static final String MOD_ID = "refinedstorage";

    private RefinedStorageCompat() {
    }

    /**
     * Gates every reflective read, so Refined Storage classes are only looked up when the mod is
     * loaded.
     */
    public static boolean isAvailable() {
        return ModList.get().isLoaded(MOD_ID);
    }
}
