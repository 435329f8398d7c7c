/*
 * Asks the server to close the books on a production detector at a given position. The client
 * sends only the position. handle goes ahead only if the sender is a server player, the position
 * is loaded and the block entity there is a ProductionDetectorBE. Reach is checked by SableBridge
 * and not by a fixed distance.
 */
package com.alsator.network;

import com.alsator.blockentity.ProductionDetectorBE;
import com.alsator.flight.bridge.SableBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class DetectorResetPacket implements CustomPacketPayload {
    
    private final BlockPos pos;

    public static final Type<DetectorResetPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "detector_reset"));
    
    public static final StreamCodec<FriendlyByteBuf, DetectorResetPacket> STREAM_CODEC = StreamCodec.of(
        (buf, pkt) -> pkt.encode(buf),
        buf -> new DetectorResetPacket(buf)
    );

    public DetectorResetPacket(BlockPos pos) {
        this.pos = pos;
    }

    public DetectorResetPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final DetectorResetPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // The loaded check comes first, so an unloaded position is ignored before any block
            // entity lookup.
            if (context.player() instanceof ServerPlayer player && player.level().isLoaded(packet.pos)) {
                if (player.level().getBlockEntity(packet.pos) instanceof ProductionDetectorBE detector
                    && SableBridge.isPlayerInInteractionRangeFor(detector, player)) {
                    detector.closeBooks();
                }
            }
        });
    }
}
