package com.alsator.compat.lambdynlights;

import dev.lambdaurora.lambdynlights.api.DynamicLightsContext;
import dev.lambdaurora.lambdynlights.api.DynamicLightsInitializer;
import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager;
import dev.lambdaurora.lambdynlights.api.item.ItemLightSourceManager;

import org.jetbrains.annotations.Nullable;

/**
 * LambDynamicLights integration entry point. Captures the behavior manager and starts the
 * client-side beam tracking in {@link StageLightDynamicLightClient}.
 */
public final class StageLightDynamicLights implements DynamicLightsInitializer {

    @Nullable
    private static volatile DynamicLightBehaviorManager behaviorManager;

    /** Called when the API context is ready; captures the behavior manager. */
    public void onInitializeDynamicLights(DynamicLightsContext ctx) {
        behaviorManager = ctx.dynamicLightBehaviorManager();
        // Tick tracking is registered only after the manager is captured, and onClientTick returns
        // early while the manager is still null.
        StageLightDynamicLightClient.init();
    }

    /** No item light sources to register. */
    public void onInitializeDynamicLights(ItemLightSourceManager itemLightSourceManager) {
    }

    /** The captured behavior manager, or {@code null} before initialisation. */
    @Nullable
    public static DynamicLightBehaviorManager behaviorManager() {
        return behaviorManager;
    }
}
