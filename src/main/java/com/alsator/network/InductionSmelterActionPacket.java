/*
 * Lets a client send one numbered action with an integer value to an induction smelter; only the
 * damper action is acted on. The codec writes position, action and value directly. On the main
 * thread, handle checks that the sender is a server player, that the position is loaded, that the
 * block is in range and that it holds an induction smelter before applying the action.
 */
package com.alsator.network;

import com.alsator.blockentity.InductionSmelterBE;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tiny client→server action for tweaking one induction smelter (currently: damper).
 */
public record InductionSmelterActionPacket(BlockPos pos, int action, int value) implements CustomPacketPayload {

    /**
     * Any other action number passes the checks in handle and then has no effect.
     */
    public static final int ACTION_DAMPER = 0;

    public static final Type<InductionSmelterActionPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "induction_smelter_action"));

    public static final StreamCodec<FriendlyByteBuf, InductionSmelterActionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeBlockPos(packet.pos());
                buf.writeVarInt(packet.action());
                buf.writeVarInt(packet.value());
            },
            buf -> new InductionSmelterActionPacket(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(InductionSmelterActionPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player))
                return;
            // A request for an unloaded position is dropped before the block entity lookup.
            if (!player.level().isLoaded(packet.pos()))
                return;
            // 64 * 64 is a squared limit of 4096, so the block centre may be up to 64 blocks away,
            // much farther than the 8 blocks allowed by the hologram packets.
            if (player.distanceToSqr(packet.pos().getX() + 0.5, packet.pos().getY() + 0.5,
                    packet.pos().getZ() + 0.5) > 64 * 64)
                return;
            if (!(player.level().getBlockEntity(packet.pos()) instanceof InductionSmelterBE be))
                return;
            // The click plays only when setDamper returns true, and its pitch rises with the
            // damper. For example, a damper of 2 gives 0.7 + 0.44 = 1.14.
            if (packet.action() == ACTION_DAMPER && be.setDamper(packet.value())) {
                player.level().playSound(null, packet.pos(), SoundEvents.LEVER_CLICK, SoundSource.BLOCKS,
                        0.6f, 0.7f + 0.22f * be.damper());
            }
        });
    }
}
