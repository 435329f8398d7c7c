/*
 * Carries a display action from a player to the server as a block position, an action code, two
 * ints and a short string. On the server thread it is routed to the display block entity found at
 * that position. Clients build it directly, or through of when no text is needed, and the codec
 * writes and reads the five fields in one fixed order.
 */
package com.alsator.battle.net;

import com.alsator.blockentity.BattleScreenDisplayBE;
import com.alsator.flight.bridge.SableBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Player action on the battle display, sent serverbound. {@code a}, {@code b}
 * and {@code s} are arguments whose meaning depends on the action.
 */
public record BattleBridgeActionPacket(BlockPos bridge, int action, int a, int b, String s) implements CustomPacketPayload {

    public static final int WATCH = 0;              // toggle watching
    public static final int REQUEST_SHAPE = 1;      // ask for a ship's shape
    public static final int REQUEST_DETAIL = 2;     // ask for a ship's detail
    public static final int ACCEPT_SHAPE = 3;
    public static final int ACCEPT_PLACE = 4;
    public static final int ACCEPT_REFIT = 5;
    public static final int TURN_BOW = 6;
    public static final int SET_GROUND_SIZE = 7;
    public static final int SET_OPTION = 8;
    public static final int SHOW_PLACE = 9;
    public static final int DESIGNATE = 10;
    public static final int CLEAR_TARGET = 11;
    public static final int SET_MODE = 12;
    public static final int SET_WEAPONS = 13;
    public static final int FIRE_READY = 14;
    public static final int RENAME_GUN = 15;
    public static final int RELEARN_AIM = 16;
    public static final int SET_ARC = 17;

    /**
     * Caps s at 48 characters at both ends: writeUtf throws on a longer string and readUtf rejects
     * one, so senders must trim text before building the packet.
     */
    public static final int MAX_STRING = 48;

    public static final CustomPacketPayload.Type<BattleBridgeActionPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "battle_action"));

    public static final StreamCodec<FriendlyByteBuf, BattleBridgeActionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.bridge);
                buf.writeVarInt(p.action);
                buf.writeVarInt(p.a);
                buf.writeVarInt(p.b);
                // A null s goes out as the empty string, so after decoding the server always sees
                // a non-null s.
                buf.writeUtf(p.s == null ? "" : p.s, MAX_STRING);
            },
            buf -> new BattleBridgeActionPacket(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readUtf(MAX_STRING)));

    /**
     * Shorthand for actions that carry no text; s is the empty string rather than null.
     */
    public static BattleBridgeActionPacket of(BlockPos bridge, int action, int a, int b) {
        return new BattleBridgeActionPacket(bridge, action, a, b, "");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BattleBridgeActionPacket pkt, IPayloadContext ctx) {
        // Payload handlers may run off the main thread, so the level and block-entity lookups are
        // queued onto the server thread.
        ctx.enqueueWork(() -> {
            // A sender that is not a server player, or a position without a BattleScreenDisplayBE,
            // makes the packet a silent no-op.
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            BlockEntity be = SableBridge.getBlockEntityOnContraption(player.level(), pkt.bridge);
            if (be instanceof BattleScreenDisplayBE display) display.handleAction(player, pkt);
        });
    }
}
