/*
 * Carries a client request to act on a power meter, identified by its block position and an
 * integer action code, and runs that action on the server. The codec writes the position and then
 * the action as a VarInt, and decoding reads them back in the same order. The handler acts only
 * when the sender is a server player near a loaded meter, and resetting totals is the only action
 * it recognises.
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

public record PowerMeterActionPacket(BlockPos meterPos, int action) implements CustomPacketPayload
{
    /**
     * Action code 0. Any other value that reaches the handler is ignored.
     */
    public static final int ACTION_RESET = 0;

    public static final Type<PowerMeterActionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "power_meter_action"));

    public static final StreamCodec<FriendlyByteBuf, PowerMeterActionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeBlockPos(packet.meterPos());
                buf.writeVarInt(packet.action());
            },
            buf -> new PowerMeterActionPacket(buf.readBlockPos(), buf.readVarInt())
    );

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }

    public static void handle(PowerMeterActionPacket packet, IPayloadContext context)
    {
        context.enqueueWork(() ->
        {
            if(!(context.player() instanceof ServerPlayer serverPlayer))
                return;

            // The +0.5 offsets measure to the block's centre, and 64 * 64 = 4096 is a squared
            // distance. A player 65 blocks away (4225) is turned away, while one at 60 blocks
            // (3600) is accepted. Unloaded positions are rejected before any block entity lookup.
            if(!serverPlayer.level().isLoaded(packet.meterPos())
                    || serverPlayer.distanceToSqr(
                            packet.meterPos().getX() + 0.5,
                            packet.meterPos().getY() + 0.5,
                            packet.meterPos().getZ() + 0.5) > 64 * 64)
                return;

            if(!(serverPlayer.level().getBlockEntity(packet.meterPos()) instanceof PowerMeterBE meter))
                return;

            if(packet.action() == ACTION_RESET)
                meter.resetTotals();
        });
    }
}
