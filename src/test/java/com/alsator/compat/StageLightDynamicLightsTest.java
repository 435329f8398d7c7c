package com.alsator.compat;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.compat.lambdynlights.StageLightDynamicLights;

import org.junit.jupiter.api.Test;

/** Survey 1, C11: with LambDynamicLights loaded, the initializer the mod declares in its mods.toml is run. */
class StageLightDynamicLightsTest {

    @Test
    void theDeclaredInitializerCapturesTheBehaviorManager() {
        System.setProperty("standin.mods", "lambdynlights");
        standin.Loader.Report report = standin.Loader.start(true);
        assertTrue(report.failures.isEmpty(), report.failures::toString);
        assertNotNull(StageLightDynamicLights.behaviorManager());
    }
}
