/*
 * Handles a keypad entry on the server in two exclusive branches: claimCode when the locker may
 * claim a code, and tryCode otherwise. Both branches end the same way. On success they play
 * SecurityLockerBlock.thunk and open the menu with writeOpenData. On failure they call deny and
 * reply with an OpenLockerKeypadPacket. The code travels as a string of at most 4 characters.
 */
package com.alsator.network;

import com.alsator.block.SecurityLockerBlock;
import com.alsator.blockentity.SecurityLockerBE;
import com.alsator.menu.SecurityLockerMenu;
import com.alsator.security.LockerCode;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: a code entered on the locker keypad. The server verifies reach, then either lets
 * the locker claim the code or tries it. Success opens the locker menu; failure denies and sends the
 * keypad state (result and lockout seconds) back to the player.
 */
public record LockerKeypadPacket(BlockPos pos, String code) implements CustomPacketPayload {

    /**
     * Squared reach, compared against distanceToSqr from the block centre, so the limit is 8
     * blocks.
     */
    private static final double REACH_SQ = 64.0;

    public static final Type<LockerKeypadPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "locker_keypad"));

    /**
     * readUtf(4) refuses a code longer than 4 characters, so an over-length entry fails to decode
     * before handle runs.
     */
    public static final StreamCodec<FriendlyByteBuf, LockerKeypadPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeBlockPos(p.pos); buf.writeUtf(p.code, 4); },
            buf -> new LockerKeypadPacket(buf.readBlockPos(), buf.readUtf(4))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(LockerKeypadPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            if (player.distanceToSqr(packet.pos.getX() + 0.5, packet.pos.getY() + 0.5, packet.pos.getZ() + 0.5) > REACH_SQ) return;
            SecurityLockerBE be = SecurityLockerBE.at(player.level(), packet.pos);
            // With no locker returned, handling ends without any reply to the player.
            if (be == null) return;

            if (be.mayClaimCode()) {
                // The locker may take this code as its own; a refused claim is reported as malformed.
                if (be.claimCode(player, packet.code)) {
                    SecurityLockerBlock.thunk(player.level(), packet.pos, true);
                    player.openMenu(be, buf -> SecurityLockerMenu.writeOpenData(be, buf));
                } else {
                    SecurityLockerBlock.deny(player.level(), packet.pos);
                    // A refused claim reports MALFORMED with a zero lockout and passes true as the
                    // last argument, whereas the tryCode path passes false.
                    PacketDistributor.sendToPlayer(player, new OpenLockerKeypadPacket(
                            packet.pos, LockerCode.Result.MALFORMED.ordinal(), 0, true));
                }
                // Returning here keeps a claimed or refused code from also being tried through
                // tryCode.
                return;
            }

            LockerCode.Result result = be.tryCode(player, packet.code);
            if (result == LockerCode.Result.OPENED) {
                SecurityLockerBlock.thunk(player.level(), packet.pos, true);
                player.openMenu(be, buf -> SecurityLockerMenu.writeOpenData(be, buf));
            } else {
                // Worked example of the lockout conversion: 21 ticks left gives (21+19)/20 = 2
                // seconds, 20 ticks gives 1, and 0 gives 0.
                SecurityLockerBlock.deny(player.level(), packet.pos);
                // Resync the keypad with the result and the lockout remaining, rounded up to seconds.
                PacketDistributor.sendToPlayer(player, new OpenLockerKeypadPacket(
                        packet.pos, result.ordinal(), (be.keypadLockoutRemaining() + 19) / 20, false));
            }
        });
    }
}
