/*
 * Reports whether any of three mod ids is loaded according to NeoForge's ModList, querying the
 * list on every call without caching.
 */
package com.alsator.compat;

import net.neoforged.fml.ModList;

public final class SimulatedCompat {
	public static final String SIMULATED_MOD_ID = "simulated";
	public static final String AERONAUTICS_MOD_ID = "aeronautics";
	public static final String AERONAUTICS_BUNDLED_MOD_ID = "aeronautics_bundled";

	private SimulatedCompat() {
	}

	public static boolean isAvailable() {
		ModList mods = ModList.get();
		return mods.isLoaded(SIMULATED_MOD_ID)
				|| mods.isLoaded(AERONAUTICS_MOD_ID)
				|| mods.isLoaded(AERONAUTICS_BUNDLED_MOD_ID);
	}
}
