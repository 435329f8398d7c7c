/*
 * Registers the two PowerTrack server-to-client payloads under one versioned registrar when
 * NeoForge fires its payload registration event on the mod bus. Each payload's type, codec and
 * handler come from its packet record.
 */
package com.alsator.powertrack.net;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** PowerTrack's payload registration (the {@code powertrack-1} channel). */
@EventBusSubscriber(modid = "create_stats", bus = EventBusSubscriber.Bus.MOD)
public final class PowerTrackNet {
    public static final String VERSION = "powertrack-1";

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both payloads share this version string, so the byte layout of either codec and this
        // string have to change together.
        final PayloadRegistrar registrar = event.registrar(VERSION);
        registrar.playToClient(RailStatePacket.TYPE, RailStatePacket.STREAM_CODEC, RailStatePacket::handle);
        registrar.playToClient(CarCurrentPacket.TYPE, CarCurrentPacket.STREAM_CODEC, CarCurrentPacket::handle);
    }

    private PowerTrackNet() { }
}
