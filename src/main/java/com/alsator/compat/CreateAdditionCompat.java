/*
 * Reports whether the Create Addition mod is loaded by looking up its mod id in the mod loader's
 * list.
 */
package com.alsator.compat;

import net.neoforged.fml.ModList;

/**
 * Compatibility hooks for Create Addition.
 */
public final class CreateAdditionCompat {
    public static final String MOD_ID = "createaddition";

    private CreateAdditionCompat() {
    }

    public static boolean isAvailable() {
        return ModList.get().isLoaded(MOD_ID);
    }
}
