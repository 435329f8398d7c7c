/*
 * Sends one action code, encoded as a single var-int, from the client to the server. The server
 * acts on it on its main thread, passing it to AviatorHelmets to flick the goggles or cycle the
 * tone for the player who sent it.
 */
package com.alsator.aviatorhelmet;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** A client key press for the aviator helmet, acted on by the server. */
public record AviatorHelmetPacket(int action) implements CustomPacketPayload {

    /** Flick the goggles down or up. */
    public static final int FLICK_GOGGLES = 0;
    /** Step to the next HUD tone band. */
    public static final int TONE = 1;

    public static final Type<AviatorHelmetPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "aviator_helmet"));

    public static final StreamCodec<ByteBuf, AviatorHelmetPacket> STREAM_CODEC =
            ByteBufCodecs.VAR_INT.map(AviatorHelmetPacket::new, AviatorHelmetPacket::action);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AviatorHelmetPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only a server-side player can trigger an action; any other sender is dropped.
            if (!(context.player() instanceof ServerPlayer player)) return;
            switch (packet.action()) {
                case FLICK_GOGGLES -> AviatorHelmets.flickGoggles(player);
                case TONE -> AviatorHelmets.cycleTone(player);
                // Unknown action codes do nothing, so an out-of-range value from a client is
                // ignored.
                default -> {}
            }
        });
    }

}
