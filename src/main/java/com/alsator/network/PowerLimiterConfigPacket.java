/*
 * Applies a client's change to a power limiter block: set its notch, set its mode, or reset its
 * totals. The packet holds the position, an action code and an int value. The server applies it
 * only when the chunk is loaded, the player is within 64 blocks of the block's centre and a
 * PowerLimiterBE is there. The raw value always passes through LimiterLadder.clamp or
 * LimiterMode.byOrdinal first and never reaches the limiter directly.
 */
package com.alsator.network;

import com.alsator.blockentity.PowerLimiterBE;
import com.alsator.power.LimiterLadder;
import com.alsator.power.LimiterMode;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C→S: set a power limiter's notch or mode, or reset its totals.
 */
public record PowerLimiterConfigPacket(BlockPos pos, int action, int value) implements CustomPacketPayload {
    /**
     * Wire codes for the action field; the meaning of value depends on the action.
     */
    public static final int ACTION_SET_NOTCH = 0;
    public static final int ACTION_SET_MODE = 1;
    public static final int ACTION_RESET = 2;

    public static final Type<PowerLimiterConfigPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "power_limiter_config"));

    public static final StreamCodec<FriendlyByteBuf, PowerLimiterConfigPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeBlockPos(pkt.pos);
                buf.writeVarInt(pkt.action);
                buf.writeVarInt(pkt.value);
            },
            buf -> new PowerLimiterConfigPacket(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(PowerLimiterConfigPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            // Each action goes through the same loaded-chunk and 64-block checks before the block
            // entity is looked up.
            if (!sp.level().isLoaded(pkt.pos)) return;
            double distSq = sp.distanceToSqr(pkt.pos.getX() + 0.5, pkt.pos.getY() + 0.5, pkt.pos.getZ() + 0.5);
            if (distSq > 64.0 * 64.0) return;
            if (!(sp.level().getBlockEntity(pkt.pos) instanceof PowerLimiterBE limiter)) return;

            switch (pkt.action) {
                // Notch values pass through LimiterLadder.clamp, and mode values through
                // LimiterMode.byOrdinal, before reaching the limiter.
                case ACTION_SET_NOTCH -> limiter.setNotch(LimiterLadder.clamp(pkt.value));
                case ACTION_SET_MODE -> limiter.setMode(LimiterMode.byOrdinal(pkt.value));
                // A reset does not read value.
                case ACTION_RESET -> limiter.resetTotals();
                // Unknown action codes are ignored.
                default -> {}
            }
        });
    }
}
