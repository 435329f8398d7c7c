/*
 * Lets a client subscribe to, keep alive or close its history feed from a power meter, sending the
 * meter position, a range value and an action code. The server resolves the PowerMeterBE at that
 * position and routes the action by code. Subscribe goes to subscribeHistory with the player
 * object, while keep-alive and close go to methods keyed only by the player's UUID. Unknown codes
 * and positions without a meter are dropped without a reply.
 */
package com.alsator.network;

import com.alsator.blockentity.PowerMeterBE;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PowerMeterHistoryRequestPacket(BlockPos meterPos, int range, int action) implements CustomPacketPayload
{
    /**
     * The codes travel as VarInts and are matched in the handler's switch, so values outside 0 to
     * 2 do nothing.
     */
    public static final int ACTION_SUBSCRIBE = 0;
    public static final int ACTION_KEEPALIVE = 1;
    public static final int ACTION_CLOSE = 2;

    public static final Type<PowerMeterHistoryRequestPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "power_meter_history_request"));

    public static final StreamCodec<FriendlyByteBuf, PowerMeterHistoryRequestPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeBlockPos(packet.meterPos());
                buf.writeVarInt(packet.range());
                buf.writeVarInt(packet.action());
            },
            buf -> new PowerMeterHistoryRequestPacket(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt())
    );

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }

    public static void handle(PowerMeterHistoryRequestPacket packet, IPayloadContext context)
    {
        context.enqueueWork(() ->
        {
            if(!(context.player() instanceof ServerPlayer player))
                return;

            // Every action requires a loaded meter. Only subscribe also requires it within 64
            // blocks of the block centre (squared distance 4096). Keep-alive and close skip the
            // distance check, so they still reach the meter after the player walks away, as long
            // as its chunk is loaded and its block entity is found.
            if(!player.level().isLoaded(packet.meterPos()))
                return;

            if(packet.action() == ACTION_SUBSCRIBE
                    && (player.distanceToSqr(
                            packet.meterPos().getX() + 0.5,
                            packet.meterPos().getY() + 0.5,
                            packet.meterPos().getZ() + 0.5) > 64 * 64))
                return;

            if(!(player.level().getBlockEntity(packet.meterPos()) instanceof PowerMeterBE meter))
                return;

            switch(packet.action())
            {
                // Subscribe passes the whole player, while keep-alive and close pass only the
                // UUID.
                case ACTION_SUBSCRIBE -> meter.subscribeHistory(player, packet.range());
                case ACTION_KEEPALIVE -> meter.keepAliveHistory(player.getUUID(), packet.range());
                case ACTION_CLOSE -> meter.unsubscribeHistory(player.getUUID());
                default -> { }
            }
        });
    }
}
