/*
 * Answers a client's request for the voxel map of a damage observer block at a given position. The
 * payload carries only that block position, written and read by the codec. On the server, handling
 * checks in turn that a server player sent it, that the block centre is within 128 blocks of them,
 * that the position is loaded and that it holds a damage observer. Only then is a map built and
 * sent back to that player alone. Any failed check ends the request with no reply.
 */
package com.alsator.network;

import com.alsator.battle.DamageObserverVoxelMap;
import com.alsator.blockentity.DamageObserverBE;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class RequestObserverVoxelMapPacket implements CustomPacketPayload {

    public static final Type<RequestObserverVoxelMapPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "request_observer_voxel_map")
    );

    /**
     * The codec writes the position through encode and reads it back through the buffer
     * constructor, so both must keep the same field order.
     */
    public static final StreamCodec<FriendlyByteBuf, RequestObserverVoxelMapPacket> STREAM_CODEC =
            StreamCodec.of((buf, pkt) -> pkt.encode(buf), RequestObserverVoxelMapPacket::new);

    private final BlockPos observerPos;

    public RequestObserverVoxelMapPacket(BlockPos observerPos) {
        this.observerPos = observerPos;
    }

    public RequestObserverVoxelMapPacket(FriendlyByteBuf buf) {
        this.observerPos = buf.readBlockPos();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(observerPos);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RequestObserverVoxelMapPacket packet, IPayloadContext ctx) {
        // The checks and map building are queued as work rather than run directly in the payload
        // handler.
        ctx.enqueueWork(() -> {
            Player maybePlayer = ctx.player();
            // With no server player, as on the client side, the request is ignored.
            if (!(maybePlayer instanceof ServerPlayer player)) return;

            // Range check
            double dist2 = player.distanceToSqr(
                    packet.observerPos.getX() + 0.5,
                    packet.observerPos.getY() + 0.5,
                    packet.observerPos.getZ() + 0.5);
            // Squared distances avoid a square root: a player 100 blocks away gives 10000, under
            // 16384, and passes.
            if (dist2 > 128.0 * 128.0) return;

            if (!player.level().isLoaded(packet.observerPos)) return;
            BlockEntity be = player.level().getBlockEntity(packet.observerPos);
            if (!(be instanceof DamageObserverBE observer)) return;

            DamageObserverVoxelMap map = observer.buildVoxelMap();
            // A null map means there is nothing to send, so the client gets no reply.
            if (map == null) return;

            PacketDistributor.sendToPlayer(player, new ObserverVoxelMapPayloadPacket(packet.observerPos, map));
        });
    }
}
