/*
 * Registers the air particle's provider on the client mod event bus. Every VACUUM_AIR particle
 * spawned elsewhere then gets its sprites through VacuumAirParticle.Provider.
 */
package com.alsator.client;

import com.alsator.registry.ModParticles;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class VacuumClientSetup {

    private VacuumClientSetup() {}

    @SubscribeEvent
    public static void onParticles(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ModParticles.VACUUM_AIR.get(), VacuumAirParticle.Provider::new);
    }
}
