package com.alsator.network;

import com.alsator.block.RotaryDimmerBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-to-server request to turn a RotaryDimmerBlock one step at a position. The server checks
 * that the chunk is loaded and the player is in reach before calling turn.
 */
public record DimmerTurnPacket(BlockPos pos, int delta) implements CustomPacketPayload {

    public static final Type<DimmerTurnPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "dimmer_turn"));

    public static final StreamCodec<FriendlyByteBuf, DimmerTurnPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeBlockPos(p.pos);
                // Only the sign travels, as one byte. A delta of 5 is sent as 1, -3 as -1 (0xFF,
                // which readByte sign-extends back to -1), and 0 as 0.
                buf.writeByte(Integer.signum(p.delta));
            }, buf -> new DimmerTurnPacket(buf.readBlockPos(), buf.readByte()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DimmerTurnPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            Level level = player.level();
            BlockPos pos = msg.pos;
            if (!level.isLoaded(pos)) return;
            // 64.0 is a squared distance, so the player must be within 8 blocks of the block's
            // centre.
            if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0) return;
            // signum is applied again because a decoded byte can be anything from -128 to 127; for
            // example, 100 becomes 1. The call is skipped if the block at pos is not a
            // RotaryDimmerBlock.
            if (level.getBlockState(pos).getBlock() instanceof RotaryDimmerBlock dimmer)
                dimmer.turn(level, pos, Integer.signum(msg.delta));
        });
    }
}
