/*
 * Wires the helmet into startup. During common setup it adds a predicate so that Create's goggle
 * checks count a helmet with the goggles down as worn goggles. When payloads are registered, it
 * binds both helmet packets to their codecs and handlers.
 */
package com.alsator.aviatorhelmet;

import com.simibubi.create.content.equipment.goggles.GogglesItem;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "create_stats", bus = EventBusSubscriber.Bus.MOD)
public final class AviatorHelmetSetup {

    private AviatorHelmetSetup() {}

    @SubscribeEvent
    public static void commonSetup(FMLCommonSetupEvent event) {
        // The predicate is added on the main thread through enqueueWork rather than on the
        // parallel setup worker.
        event.enqueueWork(() ->
                GogglesItem.addIsWearingPredicate(AviatorHelmets::gogglesDown));
    }

    /** Registers the helmet's key packet (to the server) and the HUD packet (to the client). */
    @SubscribeEvent
    public static void payloads(RegisterPayloadHandlersEvent event) {
        // Client and server register under the same version string; sides with different strings
        // do not agree on these two payloads.
        event.registrar("aviator-helmet-1")
                .playToServer(AviatorHelmetPacket.TYPE, AviatorHelmetPacket.STREAM_CODEC,
                        AviatorHelmetPacket::handle)
                .playToClient(AerialHudPacket.TYPE, AerialHudPacket.STREAM_CODEC,
                        AerialHudPacket::handle);
    }

}
