/*
 * Applies a security locker mode choice on the server. The mode is sent as a LockerMode ordinal
 * together with a code of up to 4 characters, and general() sends an empty code. The handler looks
 * up the locker, checks the 8-block reach from the block centre, and then lets the block entity
 * decide. If goPersonal or chooseGeneral returns false, deny is called. Success either opens the
 * menu with a chat notice or hands off to SecurityLockerBlock.interact.
 */
package com.alsator.network;

import com.alsator.block.SecurityLockerBlock;
import com.alsator.blockentity.SecurityLockerBE;
import com.alsator.menu.SecurityLockerMenu;
import com.alsator.security.LockerMode;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: the locker mode buttons. The server verifies the player is within reach first.
 *   GENERAL  — asks the BE to choose general mode; on success the locker is interacted with as usual.
 *   PERSONAL — asks the BE to go personal with the given code; opens the locker menu on success.
 */
public record LockerModePacket(BlockPos pos, int mode, String code) implements CustomPacketPayload {

    private static final double REACH_SQ = 64.0;

    public static final Type<LockerModePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "locker_mode"));

    /**
     * Wire order is pos, mode, code. The code is capped at 4 characters in both directions.
     */
    public static final StreamCodec<FriendlyByteBuf, LockerModePacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeBlockPos(p.pos); buf.writeVarInt(p.mode); buf.writeUtf(p.code, 4); },
            buf -> new LockerModePacket(buf.readBlockPos(), buf.readVarInt(), buf.readUtf(4))
    );

    /** The encoded {@code mode} value is a {@link LockerMode} ordinal. */
    public static LockerModePacket general(BlockPos pos) {
        return new LockerModePacket(pos, LockerMode.GENERAL.ordinal(), "");
    }

    public static LockerModePacket personal(BlockPos pos, String code) {
        return new LockerModePacket(pos, LockerMode.PERSONAL.ordinal(), code);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(LockerModePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            SecurityLockerBE be = SecurityLockerBE.at(player.level(), packet.pos);
            if (be == null) return;
            // Unlike the keypad packet, the locker lookup comes before the reach check here. Both
            // must pass before anything changes.
            if (player.distanceToSqr(packet.pos.getX() + 0.5, packet.pos.getY() + 0.5, packet.pos.getZ() + 0.5) > REACH_SQ) return;

            // Only a mode that resolves to PERSONAL takes this branch. Any other value, including
            // GENERAL, goes to the general branch.
            if (LockerMode.fromOrdinal(packet.mode) == LockerMode.PERSONAL) {
                // goPersonal decides whether the switch is allowed; a refusal is just denied.
                if (!be.goPersonal(player, packet.code)) {
                    SecurityLockerBlock.deny(player.level(), packet.pos);
                    return;
                }
                // The chat notice is sent and thunk plays before the menu opens, and only after
                // goPersonal has succeeded.
                player.displayClientMessage(
                        Component.translatable("message.create_stats.security_locker.now_personal"), false);
                SecurityLockerBlock.thunk(player.level(), packet.pos, true);
                player.openMenu(be, buf -> SecurityLockerMenu.writeOpenData(be, buf));
            } else {
                if (!be.chooseGeneral(player)) {
                    SecurityLockerBlock.deny(player.level(), packet.pos);
                    return;
                }
                // After a successful general choice the locker is opened through the block's
                // normal interaction path, not by opening the menu here.
                SecurityLockerBlock.interact(player.level(), packet.pos, player, be);
            }
        });
    }
}
