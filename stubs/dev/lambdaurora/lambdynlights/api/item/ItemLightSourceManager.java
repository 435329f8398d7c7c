// Stands in for LambDynamicLights' dev.lambdaurora.lambdynlights.api.item.ItemLightSourceManager.
package dev.lambdaurora.lambdynlights.api.item;

import net.minecraft.world.item.ItemStack;

public interface ItemLightSourceManager {

    default int getLuminance(ItemStack stack) {
        return 0;
    }
}
