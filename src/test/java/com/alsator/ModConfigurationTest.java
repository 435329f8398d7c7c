package com.alsator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

/** The common config's one-time migration on load: stale values are corrected once per older version. */
class ModConfigurationTest {

    private static IEventBus modBus;
    private static ModConfig common;

    @BeforeAll
    static void startServer() {
        modBus = standin.Loader.start(false).modBus;
        common = ModList.get().getModContainerById(CreateStats.MOD_ID).orElseThrow().getConfigs().stream()
                .filter(c -> c.getSpec() == ModConfiguration.COMMON_SPEC).findFirst().orElseThrow();
    }

    @Test
    void olderConfigIsCorrectedOnceAndThenLeftAlone() {
        assertEquals(3, ModConfiguration.COMMON.configVersion.get());
        // A version-1 file keeps its capacitor rate (fixed in version 1) but gets the version-3 pump cost.
        ModConfiguration.COMMON.configVersion.set(1);
        ModConfiguration.COMMON.capacitorBankTransferRate.set(1000);
        ModConfiguration.COMMON.pumpFeCostPerMb.set(9.0);
        modBus.post(new ModConfigEvent.Loading(common));
        assertEquals(1000, ModConfiguration.COMMON.capacitorBankTransferRate.get());
        assertEquals(4.5, ModConfiguration.COMMON.pumpFeCostPerMb.get());
        assertEquals(3, ModConfiguration.COMMON.configVersion.get());
        // Once current, a player's later change survives the next load.
        ModConfiguration.COMMON.pumpFeCostPerMb.set(9.0);
        modBus.post(new ModConfigEvent.Reloading(common));
        assertEquals(9.0, ModConfiguration.COMMON.pumpFeCostPerMb.get());
    }
}
