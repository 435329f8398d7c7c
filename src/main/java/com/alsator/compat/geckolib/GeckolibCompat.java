/*
 * Isolates the GeckoLib-dependent helmet behind static entry points. Callers get a PilotHelmetItem
 * back from createPilotHelmet, and once the item registry is filled, registerSyncedAnimatable
 * hands that same registered item to GeckoLib.
 */
package com.alsator.compat.geckolib;

import com.alsator.item.PilotHelmetItem;
import com.alsator.registry.ModItems;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;

import software.bernie.geckolib.animatable.GeoItem;

/**
 * Conditional-load seam for GeckoLib.
 *
 * <p>Everything that touches a GeckoLib class lives in this package, so the JVM
 * only resolves GeckoLib types when this class is loaded.
 */
public final class GeckolibCompat {
    private GeckolibCompat() {}

    /** Builds the GeckoLib-backed pilot helmet. */
    public static PilotHelmetItem createPilotHelmet(Holder<ArmorMaterial> material, ArmorItem.Type type, Item.Properties properties) {
        return new GeoPilotHelmetItem(material, type, properties);
    }

    /**
     * Registers the pilot helmet as a synced GeckoLib animatable, if it is the
     * GeckoLib-backed variant. Safe to call only when GeckoLib is present.
     */
    public static void registerSyncedAnimatable() {
        // Reads the registered helmet, so this must run after ModItems.PILOT_HELMET is populated.
        // A plain PilotHelmetItem fails the instanceof check and nothing is registered.
        if (ModItems.PILOT_HELMET.get() instanceof GeoItem geo) {
            GeoItem.registerSyncedAnimatable(geo);
        }
    }
}
