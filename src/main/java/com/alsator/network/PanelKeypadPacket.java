/*
 * Carries a keypad entry of up to four characters from client to server. The handler checks that
 * the sender stands within reach of the block, then passes the code to the offerPassword of
 * whichever security panel or relay sits there.
 */
package com.alsator.network;

import com.alsator.blockentity.HomeSecurityPanelBE;
import com.alsator.blockentity.SecurityRelayBE;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: the code (at most 4 characters) a player typed at a
 * security panel's or relay's keypad (see {@link HomeSecurityPanelBE#offerPassword}).
 */
public record PanelKeypadPacket(BlockPos pos, String code) implements CustomPacketPayload {

    /**
     * This is a squared distance to the block's centre. Standing 6 blocks across and 5 up gives 36
     * + 25 = 61, which is accepted; 6 and 6 gives 72, which is refused.
     */
    private static final double REACH_SQ = 64.0; // 8 blocks

    public static final Type<PanelKeypadPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "panel_keypad"));

    public static final StreamCodec<FriendlyByteBuf, PanelKeypadPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeBlockPos(p.pos());
                        // The same 4-character limit is used on both sides, so a longer code fails
                        // to encode or decode instead of being cut short.
                        buf.writeUtf(p.code(), 4);
                    },
                    buf -> new PanelKeypadPacket(buf.readBlockPos(), buf.readUtf(4))
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(PanelKeypadPacket p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            if (player.distanceToSqr(p.pos().getX() + 0.5, p.pos().getY() + 0.5,
                    p.pos().getZ() + 0.5) > REACH_SQ) return;
            BlockEntity entity = player.level().getBlockEntity(p.pos());
            // A panel is tried first, then a relay; any other block entity at the position ignores
            // the code.
            if (entity instanceof HomeSecurityPanelBE panel) {
                panel.offerPassword(player, p.code());
            } else if (entity instanceof SecurityRelayBE relay) {
                relay.offerPassword(player, p.code());
            }
        });
    }
}
