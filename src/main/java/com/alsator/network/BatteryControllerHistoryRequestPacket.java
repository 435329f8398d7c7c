/*
 * Lets a client subscribe to a battery controller's history stream, keep the subscription alive
 * and close it. The server replies through the block entity's follower handling. The action is a
 * plain varint code, not an enum, and handle dispatches on it after checking the player and block
 * entity. Every action needs the controller's chunk loaded; only a subscribe has to pass the distance check.
 */
package com.alsator.network;

import com.alsator.blockentity.BatteryControllerBE;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server history subscription lifecycle packet.
 * Action controls whether the server adds the sender as a follower,
 * refreshes the follower heartbeat, or removes the follower.
 */
public record BatteryControllerHistoryRequestPacket(BlockPos controllerPos, int range, int action)
        implements CustomPacketPayload {

    /**
     * These action codes are sent as varints, so their numbers are part of the wire format.
     */
    public static final int ACTION_SUBSCRIBE = 0;
    public static final int ACTION_KEEPALIVE = 1;
    public static final int ACTION_CLOSE = 2;

    public static final Type<BatteryControllerHistoryRequestPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "battery_controller_history_request"));

    public static final StreamCodec<FriendlyByteBuf, BatteryControllerHistoryRequestPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.controllerPos());
                buf.writeVarInt(p.range());
                buf.writeVarInt(p.action());
            },
            buf -> new BatteryControllerHistoryRequestPacket(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final BatteryControllerHistoryRequestPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            if (packet.action() == ACTION_SUBSCRIBE) {
                // Distance-gate new subscriptions only. KEEPALIVE and CLOSE
                // apply even if the player has walked away.
                if (!player.level().isLoaded(packet.controllerPos()) || player.distanceToSqr(
                        packet.controllerPos().getX() + 0.5,
                        packet.controllerPos().getY() + 0.5,
                        packet.controllerPos().getZ() + 0.5) > 64.0 * 64.0) return;
            }
            // Even a KEEPALIVE or CLOSE does nothing if the controller's chunk is not loaded or its block entity is gone.
            if (!player.level().isLoaded(packet.controllerPos())) return;
            if (!(player.level().getBlockEntity(packet.controllerPos()) instanceof BatteryControllerBE be)) return;
            // An unknown action code matches no case and is ignored.
            switch (packet.action()) {
                case ACTION_SUBSCRIBE -> be.subscribeHistory(player, packet.range());
                // KEEPALIVE and CLOSE identify the follower by UUID, so they reach the same entry
                // that subscribeHistory created for this player.
                case ACTION_KEEPALIVE -> be.keepAliveHistory(player.getUUID(), packet.range());
                case ACTION_CLOSE -> be.unsubscribeHistory(player.getUUID());
            }
        });
    }
}
