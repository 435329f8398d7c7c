/*
 * Receives a client request to start, refresh or end a player's feed of a power distribution
 * unit's history, tagged with a requested range. The handler runs on the server thread and checks
 * the requesting player. It then passes the request to the block entity at the given position:
 * subscribe by player, keepalive and close by the player's UUID. Every action needs the unit's
 * chunk loaded, but only subscribe is gated on distance, so a later keepalive or close still
 * reaches the unit after the player walks away.
 */
package com.alsator.network;

import com.alsator.blockentity.PowerDistributionUnitBE;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C→S subscribe/keepalive/close for a PDU's server-side history ring.
 */
public record PduHistoryRequestPacket(BlockPos pduPos, int range, int action)
        implements CustomPacketPayload {

    /**
     * Wire values for the action field; any other value decodes normally and then matches no
     * switch case, so it does nothing.
     */
    public static final int ACTION_SUBSCRIBE = 0;
    public static final int ACTION_KEEPALIVE = 1;
    public static final int ACTION_CLOSE = 2;

    public static final CustomPacketPayload.Type<PduHistoryRequestPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "pdu_history_request"));

    public static final StreamCodec<FriendlyByteBuf, PduHistoryRequestPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeBlockPos(pkt.pduPos);
                buf.writeVarInt(pkt.range);
                buf.writeVarInt(pkt.action);
            },
            buf -> new PduHistoryRequestPacket(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt())
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PduHistoryRequestPacket pkt, IPayloadContext ctx) {
        // The queued work runs later on the main thread, so the world and block entity are read
        // there, not on the network thread.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            // Every action needs the unit's chunk loaded. Reject SUBSCRIBE if the requester is
            // >64 blocks away. KEEPALIVE/CLOSE skip the distance check so existing subscriptions
            // can still be refreshed or explicitly torn down.
            if (!sp.level().isLoaded(pkt.pduPos)) return;
            if (pkt.action == ACTION_SUBSCRIBE) {
                // Distance is measured to the block's centre and compared squared: 64 blocks gives
                // a limit of 4096.
                double distSq = sp.distanceToSqr(pkt.pduPos.getX() + 0.5, pkt.pduPos.getY() + 0.5, pkt.pduPos.getZ() + 0.5);
                if (distSq > 64.0 * 64.0) return;
            }
            // This lookup applies to every action, so once the unit is gone even a close request
            // returns without doing anything.
            if (!(sp.level().getBlockEntity(pkt.pduPos) instanceof PowerDistributionUnitBE pdu)) return;
            switch (pkt.action) {
                case ACTION_SUBSCRIBE -> pdu.subscribeHistory(sp, pkt.range);
                // The range sent with a keepalive is passed on as well, so each refresh carries
                // the client's current range.
                case ACTION_KEEPALIVE -> pdu.keepAliveHistory(sp.getUUID(), pkt.range);
                case ACTION_CLOSE -> pdu.unsubscribeHistory(sp.getUUID());
            }
        });
    }
}
