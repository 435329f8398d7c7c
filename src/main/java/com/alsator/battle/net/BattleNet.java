/*
 * Registers the six battle payloads with NeoForge under one version string when the payload
 * registration event fires, pairing each type with its codec and handler.
 */
package com.alsator.battle.net;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Battle sim networking. {@link BattleBridgeActionPacket}, {@link SectionMarkerPacket}
 * and {@link BattleKeyPacket} run serverbound; {@link BattleShapePacket},
 * {@link BattleDetailPacket} and {@link BattleWatchPacket} run clientbound.
 */
@EventBusSubscriber(modid = "create_stats")
public final class BattleNet {

    /**
     * One channel version covers all six payloads. NeoForge compares it between client and server,
     * so it must change whenever any codec's fields or their order change.
     */
    public static final String VERSION = "battle-3";

    private BattleNet() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar reg = event.registrar(VERSION);
        // Handlers registered through playToServer run only on the server; those registered
        // through playToClient below run only on the client.
        reg.playToServer(BattleBridgeActionPacket.TYPE, BattleBridgeActionPacket.STREAM_CODEC, BattleBridgeActionPacket::handle);
        reg.playToServer(SectionMarkerPacket.TYPE, SectionMarkerPacket.STREAM_CODEC, SectionMarkerPacket::handle);
        reg.playToServer(BattleKeyPacket.TYPE, BattleKeyPacket.STREAM_CODEC, BattleKeyPacket::handle);
        reg.playToClient(BattleWatchPacket.TYPE, BattleWatchPacket.STREAM_CODEC, BattleWatchPacket::handle);
        reg.playToClient(BattleShapePacket.TYPE, BattleShapePacket.STREAM_CODEC, BattleShapePacket::handle);
        reg.playToClient(BattleDetailPacket.TYPE, BattleDetailPacket.STREAM_CODEC, BattleDetailPacket::handle);
    }
}
