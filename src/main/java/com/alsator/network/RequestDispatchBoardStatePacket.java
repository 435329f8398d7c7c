/*
 * Asks the server for the current state of a dispatch board at a given block position. The handler
 * finds the DispatchBoardBE there and switches to its controller. It checks that the sender is
 * within interaction range of that controller and refreshes the controller's cached summary and
 * roster if they are stale. It then replies with a DispatchBoardStatePacket holding the manifest,
 * cargo view, delivery board and station roster.
 */
package com.alsator.network;

import com.alsator.blockentity.DispatchBoardBE;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class RequestDispatchBoardStatePacket implements CustomPacketPayload
{
    public static final Type<RequestDispatchBoardStatePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "request_dispatch_board_state"));

    public static final StreamCodec<FriendlyByteBuf, RequestDispatchBoardStatePacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> pkt.encode(buf),
            RequestDispatchBoardStatePacket::new);

    private final BlockPos pos;

    public RequestDispatchBoardStatePacket(BlockPos pos)
    {
        this.pos = pos;
    }

    public RequestDispatchBoardStatePacket(FriendlyByteBuf buf)
    {
        this.pos = buf.readBlockPos();
    }

    public void encode(FriendlyByteBuf buf)
    {
        buf.writeBlockPos(pos);
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }

    public static void handle(RequestDispatchBoardStatePacket pkt, IPayloadContext ctx)
    {
        ctx.enqueueWork(() ->
        {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if(player == null)
                return;
            // A position that is not loaded, or has no dispatch board block entity, gets no reply.
            if(!player.level().isLoaded(pkt.pos))
                return;
            if(!(player.level().getBlockEntity(pkt.pos) instanceof DispatchBoardBE be))
                return;
            // The range check and all returned state come from the controller, so any position
            // resolving to the same controller gets the same answer.
            DispatchBoardBE controller = be.getControllerBE();
            if(!controller.isPlayerInInteractionRange(player))
                return;
            // Both refreshes run before the getters below so the reply reflects current data, and
            // each does work only when its own staleness check calls for it.
            controller.refreshSummaryIfStale();
            controller.refreshRosterForScreenIfStale();
            // The reply echoes the requested position rather than the controller's, so the client
            // gets back the position it asked about.
            PacketDistributor.sendToPlayer(player,
                    new DispatchBoardStatePacket(pkt.pos,
                            controller.getManifest(), controller.getCargoView(),
                            controller.getDeliveryBoard(), controller.getStationRoster()));
        });
    }
}
