/*
 * Carries one player command from client to server in a single fixed shape: op, console id,
 * position, pathway id and argument, in that order. The to and at factories fill in whichever
 * fields an operation does not use. handle passes the packet to RouteOrders.apply on the game
 * thread for the sending player.
 */
package com.alsator.surveyor.network;

import com.alsator.surveyor.RouteOrders;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** A route action, client to server, applied for the sending player by {@link RouteOrders}.
 *
 *  <p>One wire shape for every operation: {@code op} is one of the constants below, {@code console}, {@code pos} and {@code pathway} address the target,
 *  and {@code a} is the operation's numeric argument. A missing console or pathway is sent as {@link #NONE}. */
public record RouteActionPacket(int op, UUID console, long pos, UUID pathway, int a) implements CustomPacketPayload {

    public static final UUID NONE = new UUID(0L, 0L);

    /**
     * Only the number is sent, so client and server must agree on each value.
     */
    public static final int PICK = 0, ASSIGN = 1, UNASSIGN = 2, START = 3, PAUSE = 4, SKIP_STOP = 5, SEND_TO = 6, RECALL = 7, ARM_RECORD = 8, STOP_RECORD = 9,
            OPTION = 10, CANCEL_RECORD = 11, KEEP_TRACE = 12, REMOVE_SCHEDULE = 13;

    public static final Type<RouteActionPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "route_action"));

    public static final StreamCodec<FriendlyByteBuf, RouteActionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.op());
                buf.writeUUID(p.console());
                // pos is written as a fixed 8-byte long, while op and a use varints.
                buf.writeLong(p.pos());
                buf.writeUUID(p.pathway());
                buf.writeVarInt(p.a());
            },
            buf -> new RouteActionPacket(buf.readVarInt(), buf.readUUID(), buf.readLong(), buf.readUUID(), buf.readVarInt()));

    public RouteActionPacket {
        // Normalising null to NONE lets the encoder always call writeUUID without a null check.
        console = console == null ? NONE : console;
        pathway = pathway == null ? NONE : pathway;
    }

    /** An action addressed to a console. */
    public static RouteActionPacket to(int op, UUID console) { return new RouteActionPacket(op, console, 0, NONE, 0); }

    /** An action addressed to a block position, with an argument. */
    public static RouteActionPacket at(int op, long pos, int a) { return new RouteActionPacket(op, NONE, pos, NONE, a); }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RouteActionPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // A packet whose context player is not a ServerPlayer is dropped without effect.
            if (ctx.player() instanceof ServerPlayer sp) RouteOrders.apply(sp, packet);
        });
    }
}
