package com.alsator.flight;

import com.alsator.CreateStats;
import com.alsator.DebugLogging;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * FCC Phase 0 bootstrap health probe. Listens for {@link ServerStartedEvent}
 * and confirms that the sable-companion jar landed on the classpath.
 *
 * <p>What this does: reads {@code dev.ryanhcode.sable.companion.SableCompanion.INSTANCE}
 * via reflection. The reflective access (vs. a hard imported reference) lets
 * the mod stay loadable if the companion dep is missing. On a missing class
 * we log a clear WARN rather than crashing the server.</p>
 */
@EventBusSubscriber(modid = "create_stats")
public final class FlightBootstrapSanity {

    private FlightBootstrapSanity() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        try {
            // Touch via reflection so the bootstrap probe survives a removed
            // companion dep. A direct `SableCompanion.INSTANCE` reference
            // would fall over at link time if the class is absent, hiding the
            // actionable warning behind a class-loading error.
            Class<?> companion = Class.forName("dev.ryanhcode.sable.companion.SableCompanion");
            // A static field read passes null as the receiver; a null INSTANCE is reported as
            // "<null>" rather than treated as a failure.
            Object instance = companion.getField("INSTANCE").get(null);
            String implName = instance == null ? "<null>" : instance.getClass().getSimpleName();
            DebugLogging.fccInfo("[FCC/Phase0] sable-companion ready: SableCompanion.INSTANCE = {}", implName);
        } catch (ClassNotFoundException cnf) {
            CreateStats.LOGGER.warn(
                    "[FCC/Phase0] sable-companion not on classpath. FCC features will be unavailable. "
                  + "(Expected dev.ryanhcode.sable.companion.SableCompanion via jarJar.)");
        } catch (ReflectiveOperationException roe) {
            CreateStats.LOGGER.error(
                    "[FCC/Phase0] sable-companion present but SableCompanion.INSTANCE could not be read.", roe);
        } catch (LinkageError | RuntimeException e) {
            CreateStats.LOGGER.error(
                    "[FCC/Phase0] sable-companion failed during class initialization.", e);
        }
    }
}
