/*
 * Carries one block position from client to server. The codec writes it with encode and reads it
 * back through the buffer constructor. handle defers its checks to the server's main thread
 * through enqueueWork, then toggles the display. If any check fails, the work just returns with no
 * reply.
 */
package com.alsator.network;

import com.alsator.blockentity.BattleScreenDisplayBE;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server request to flip the hologram flag on the Battle Screen
 * Display at the given position. Server validates distance, then delegates to
 * {@link BattleScreenDisplayBE#toggleHologramEnabled()}.
 */
public class BattleScreenHologramTogglePacket implements CustomPacketPayload {

    public static final Type<BattleScreenHologramTogglePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "battle_screen_hologram_toggle"));

    /**
     * Both directions must agree on one BlockPos: encode writes it and the buffer constructor
     * reads it.
     */
    public static final StreamCodec<FriendlyByteBuf, BattleScreenHologramTogglePacket> STREAM_CODEC =
            StreamCodec.of((buf, pkt) -> pkt.encode(buf), BattleScreenHologramTogglePacket::new);

    private final BlockPos displayPos;

    public BattleScreenHologramTogglePacket(BlockPos displayPos) {
        // immutable() stops a caller's mutable position from changing the packet after it is
        // built.
        this.displayPos = displayPos.immutable();
    }

    public BattleScreenHologramTogglePacket(FriendlyByteBuf buf) {
        this.displayPos = buf.readBlockPos();
    }

    private void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(this.displayPos);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BattleScreenHologramTogglePacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player sender = ctx.player();
            // A null or non-server sender fails the pattern match and is dropped.
            if (!(sender instanceof ServerPlayer player)) return;
            if (!(player.level() instanceof ServerLevel serverLevel)) return;
            // Squared distance to the block's centre is compared with 16 blocks squared (256), so
            // no square root is needed. For example, 10 blocks off on two axes gives 200 and
            // passes.
            if (player.distanceToSqr(packet.displayPos.getX() + 0.5, packet.displayPos.getY() + 0.5,
                    packet.displayPos.getZ() + 0.5) > 16 * 16) return;
            BlockEntity be = serverLevel.getBlockEntity(packet.displayPos);
            // The position may hold no block entity or a different one; only a Battle Screen
            // Display is toggled.
            if (!(be instanceof BattleScreenDisplayBE display)) return;
            display.toggleHologramEnabled();
        });
    }
}
