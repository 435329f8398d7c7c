package com.alsator.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.compat.lambdynlights.StageLightDynamicLights;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** With LambDynamicLights loaded, the initializer the mod declares in its mods.toml is run. */
@Tag("client")
class StageLightDynamicLightsTest {

    @Test
    void theDeclaredInitializerCapturesTheBehaviorManager() {
        System.setProperty("standin.mods", "lambdynlights");
        standin.Loader.Report report = standin.Loader.start(true);
        assertTrue(report.failures.isEmpty(), report.failures::toString);
        assertNotNull(StageLightDynamicLights.behaviorManager());
    }

    @Test
    void theModsTomlDefinesEachTableOnce() throws Exception {
        String toml;
        try (InputStream in = getClass().getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> tables = toml.lines().filter(line -> line.matches("\\[[^\\[].*\\]")).toList();
        assertEquals(tables.stream().distinct().toList(), tables, "TOML forbids defining a table twice");
    }
}
