/*
 * Carries Arc Furnace interactions from client to server as an action code and an integer value.
 * Both are encoded as varints after the position. The handler, queued on the main thread, requires
 * a server player, a loaded chunk, reach of 8 blocks and an ArcFurnaceBE at the position. It then
 * updates the furnace and plays a lever click whose pitch shows the new state.
 */
package com.alsator.network;

import com.alsator.blockentity.ArcFurnaceBE;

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
 * Client → server interactions with the Arc Furnace:
 * <ul>
 *   <li>{@link #ACTION_RUNNING}: start/stop the furnace (non-zero value =
 *       running, 0 = stopped).</li>
 *   <li>{@link #ACTION_TAP}: set the furnace's tap to the given value.</li>
 * </ul>
 */
public record ArcFurnaceActionPacket(BlockPos pos, int action, int value)
        implements CustomPacketPayload {

    /**
     * Action codes are plain ints rather than an enum, so a code with no case passes decoding and
     * is ignored in handle.
     */
    public static final int ACTION_RUNNING = 0;
    public static final int ACTION_TAP = 1;

    public static final Type<ArcFurnaceActionPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "arc_furnace_action"));

    public static final StreamCodec<FriendlyByteBuf, ArcFurnaceActionPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, pkt) -> {
                buf.writeBlockPos(pkt.pos);
                buf.writeVarInt(pkt.action);
                // value means running for ACTION_RUNNING and the tap setting for ACTION_TAP. The
                // decoder does not range-check it.
                buf.writeVarInt(pkt.value);
            },
            buf -> new ArcFurnaceActionPacket(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt())
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ArcFurnaceActionPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // The loaded check comes before the distance test and the block entity lookup, so
            // positions in unloaded chunks are dropped at once.
            if (!player.level().isLoaded(pkt.pos)) return;
            if (player.distanceToSqr(pkt.pos.getX() + 0.5, pkt.pos.getY() + 0.5,
                    pkt.pos.getZ() + 0.5) > 64) return;

            if (!(player.level().getBlockEntity(pkt.pos) instanceof ArcFurnaceBE be)) return;

            switch (pkt.action) {
                case ACTION_RUNNING -> {
                    // Any non-zero value starts the furnace. For example, 1 and -5 both mean
                    // running, and 0 means stopped.
                    boolean run = pkt.value != 0;
                    be.setRunning(run);
                    // Passing a null player makes the sound audible to everyone nearby, including
                    // the sender. Pitch 0.9 marks starting and 0.6 marks stopping.
                    player.level().playSound(null, pkt.pos, SoundEvents.LEVER_CLICK,
                        SoundSource.BLOCKS, 0.7f, run ? 0.9f : 0.6f);
                }
                case ACTION_TAP -> {
                    be.setTap(pkt.value);
                    // The pitch comes from be.tap(), read after setTap, so it follows the value
                    // the block entity stored. A tap of 2 gives 0.7 + 0.4 = 1.1.
                    player.level().playSound(null, pkt.pos, SoundEvents.LEVER_CLICK,
                        SoundSource.BLOCKS, 0.5f, 0.7f + 0.2f * be.tap());
                }
            }
        });
    }
}
