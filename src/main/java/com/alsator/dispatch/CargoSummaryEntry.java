/*
 * Pairs a freight resource key with an amount and formats the pair as a short board label.
 */
package com.alsator.dispatch;

import com.alsator.train.manifest.FreightManifestResourceKey;
import com.alsator.train.manifest.ManifestCargoKind;

import net.minecraft.resources.ResourceLocation;

public class CargoSummaryEntry {

    private final FreightManifestResourceKey resourceKey;
    private final int amount;

    public CargoSummaryEntry(FreightManifestResourceKey resourceKey, int amount) {
        this.resourceKey = resourceKey;
        this.amount = amount;
    }

    public FreightManifestResourceKey getResourceKey() {
        return resourceKey;
    }

    public ManifestCargoKind getCargoKind() {
        return resourceKey.getCargoKind();
    }

    public ResourceLocation getResourceId() {
        return resourceKey.getResourceId();
    }

    public int getAmount() {
        return amount;
    }

    public String getCompactLabel() {
        // Only the path is kept and the namespace is dropped. 12 of an item with path iron_ingot
        // reads "12x iron ingot", and fluids use mB instead, as in "500 mB lava".
        String shortName = resourceKey.getResourceId().getPath().replace('_', ' ');
        if (resourceKey.getCargoKind() == ManifestCargoKind.FLUID) {
            return amount + " mB " + shortName;
        }
        return amount + "x " + shortName;
    }
}
