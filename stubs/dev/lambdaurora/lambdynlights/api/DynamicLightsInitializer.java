// Stands in for LambDynamicLights' dev.lambdaurora.lambdynlights.api.DynamicLightsInitializer.
package dev.lambdaurora.lambdynlights.api;

import dev.lambdaurora.lambdynlights.api.item.ItemLightSourceManager;

public interface DynamicLightsInitializer {

    default void onInitializeDynamicLights(DynamicLightsContext context) {
        onInitializeDynamicLights(context.itemLightSourceManager());
    }

    default void onInitializeDynamicLights(ItemLightSourceManager itemLightSourceManager) {
    }
}
