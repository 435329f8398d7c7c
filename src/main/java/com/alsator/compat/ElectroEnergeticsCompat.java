package com.alsator.compat;

import net.neoforged.fml.ModList;

/**
 * Electro Energetics integration gate: the mod id and a loaded check. Touches no Electro Energetics
 * class, so it is loadable with or without the mod.
 */
public final class ElectroEnergeticsCompat {

    /** Also the namespace of the ammeter and voltmeter blocks that ElectroEnergeticsCompatHelper reads. */
    public static final String MOD_ID = "electroenergetics";

    private ElectroEnergeticsCompat() {
    }

    public static boolean isAvailable() {
        return ModList.get().isLoaded(MOD_ID);
    }
}
