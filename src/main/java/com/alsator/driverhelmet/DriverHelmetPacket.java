/*
 * A client-to-server payload that carries one action code, encoded as a VarInt. The handler moves
 * the work onto the main thread, drops the packet unless it came from a server player, and passes
 * known codes to the matching DriverHelmets key method.
 */
package com.alsator.driverhelmet;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -> server key flicks for the helmet: visor, night vision, theme. */
public record DriverHelmetPacket(int action) implements CustomPacketPayload {
    /**
     * These numbers are what goes over the wire, so the client and server must agree on every
     * value.
     */
    public static final int FLICK_VISOR = 0;
    public static final int NIGHT_VISION = 1;
    public static final int THEME = 2;

    public static final Type<DriverHelmetPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "driver_helmet"));
    public static final StreamCodec<ByteBuf, DriverHelmetPacket> STREAM_CODEC =
        ByteBufCodecs.VAR_INT.map(DriverHelmetPacket::new, DriverHelmetPacket::action);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DriverHelmetPacket packet, IPayloadContext context) {
        // The work is queued on the main thread because the key methods change item stacks and
        // play sounds.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            switch (packet.action) {
                case FLICK_VISOR -> DriverHelmets.flickVisor(player);
                case NIGHT_VISION -> DriverHelmets.toggleNightVision(player);
                case THEME -> DriverHelmets.cycleTheme(player);
                // Unknown action codes are ignored without any reply.
                default -> { }
            }
        });
    }
}
