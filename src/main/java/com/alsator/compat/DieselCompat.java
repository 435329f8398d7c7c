/*
 * Reports whether Create: Diesel Generators is loaded by looking up its mod id in the mod loader's
 * list.
 */
package com.alsator.compat;

import net.neoforged.fml.ModList;

/**
 * Compatibility anchors for Create: Diesel Generators.
 */
public final class DieselCompat {
    public static final String MOD_ID = "createdieselgenerators";

    private DieselCompat() {
    }

    public static boolean isAvailable() {
        return ModList.get().isLoaded(MOD_ID);
    }
}
