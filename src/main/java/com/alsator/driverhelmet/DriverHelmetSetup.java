/*
 * Mod-bus wiring for the helmet. At common setup it registers the helmet with Create's goggles
 * check, and when payloads are registered it declares the four helmet packets under one versioned
 * registrar.
 */
package com.alsator.driverhelmet;

import com.simibubi.create.content.equipment.goggles.GogglesItem;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "create_stats", bus = EventBusSubscriber.Bus.MOD)
public final class DriverHelmetSetup {
    private DriverHelmetSetup() { }

    @SubscribeEvent
    public static void commonSetup(FMLCommonSetupEvent event) {
        // Common setup may run alongside other mods, so the call into Create's goggles state is
        // queued with enqueueWork rather than made directly.
        event.enqueueWork(() ->
            GogglesItem.addIsWearingPredicate(DriverHelmets::gogglesUp));
    }

    @SubscribeEvent
    public static void payloads(RegisterPayloadHandlersEvent event) {
        // Both sides must register the same version string for these payloads to be accepted.
        event.registrar("driver-helmet-3")
            .playToServer(DriverHelmetPacket.TYPE, DriverHelmetPacket.STREAM_CODEC,
                DriverHelmetPacket::handle)
            .playToClient(DriverTelemetryPacket.TYPE, DriverTelemetryPacket.STREAM_CODEC,
                DriverTelemetryPacket::handle)
            .playToServer(HelmetGlowPacket.TYPE, HelmetGlowPacket.STREAM_CODEC,
                HelmetGlowPacket::handle)
            .playToClient(HelmetGlowSync.TYPE, HelmetGlowSync.STREAM_CODEC,
                HelmetGlowSync::handle);
    }
}
