/*
 * Carries one ground-console action from client to server as a position, an action id, two integer
 * arguments and a long target. Callers build it with the of overloads, which zero whatever they
 * leave out, or with part, which also fills target. The codec sends the five fields in a fixed
 * order, and handle, on the server thread, passes the packet to the Vcc4BE found at pos through
 * SableBridge, which decides what each id and argument means.
 */
package com.alsator.vccmk4.network;

import com.alsator.flight.bridge.SableBridge;
import com.alsator.vccmk4.Vcc4BE;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A console action: meaning lives in {@code action}/{@code a}/{@code b} (and
 * {@code target} for part actions), handed to the {@link Vcc4BE} at {@code pos}.
 */
public record Vcc4ActionPacket(BlockPos pos, int action, int a, int b, long target) implements CustomPacketPayload {
    /** Close the console. */
    public static final int CLOSE = 0;
    /**
     * Action ids are sent as the action varint and must stay unique and in step with what
     * Vcc4BE.handleAction expects; they share no numbering with the AerialActionPacket ids.
     */
    public static final int KEEPALIVE = 1;
    public static final int SET_PRESET = 2;
    public static final int SET_AXLE_ROLE = 3;
    public static final int TOGGLE_AXLE_DRIVE = 4;
    public static final int SET_KEY = 5;
    public static final int TOGGLE_INVERT = 6;
    public static final int RESET_KEYS = 7;
    public static final int SET_OPTION = 8;
    public static final int SET_JET_ROLE = 9;
    public static final int SET_SWIVEL_INPUT = 10;
    public static final int SET_SWIVEL_TRAVEL = 11;
    public static final int TOGGLE_SWIVEL_LATCHED = 12;
    public static final int TOGGLE_SWIVEL_INVERT = 13;
    public static final int TOGGLE_GOVERNOR_FLIP = 14;
    public static final int TOGGLE_GOVERNOR_EXCLUDE = 15;
    public static final int FLIP_NOSE = 16;
    public static final int RESET_AUTO = 17;
    public static final int RESCAN = 18;
    public static final int RELEARN = 19;
    public static final int TURN_NOSE = 20;
    public static final int TOGGLE_JET_INVERT = 21;
    public static final int SET_MACHINE_INPUT = 22;
    public static final int SET_MACHINE_RPM = 23;
    public static final int TOGGLE_MACHINE_LATCHED = 24;
    public static final int TOGGLE_MACHINE_INVERT = 25;
    public static final int SET_LINK_SOURCE = 26;
    public static final int TOGGLE_LINK_TOGGLE = 27;
    public static final int SET_TRAILER_MODE = 28;
    /** Preset id for the auto-selected pick. */
    public static final int PRESET_AUTO = -1;
    /** {@link #SET_OPTION} ids. */
    public static final int OPTION_BRAKE_THEN_REVERSE = 0;
    /**
     * Option ids are numbered separately from the action ids: 0 here is an option, not CLOSE, so
     * an option id only has meaning inside a SET_OPTION packet.
     */
    public static final int OPTION_SPEED_STEER = 1;
    public static final int OPTION_STEER_TICKS = 2;
    public static final int OPTION_LOCK = 3;
    public static final int OPTION_MAX_RPM = 4;
    public static final int OPTION_REVERSE = 5;
    public static final int OPTION_JETS_STEER_ALONE = 6;
    public static final int OPTION_THROTTLE_TICKS = 7;
    public static final int OPTION_HOLD = 8;
    public static final int OPTION_PARK_BRAKE = 9;
    public static final int OPTION_LIFT_HOLD = 10;
    public static final int OPTION_RELEASE_TICKS = 11;
    public static final int OPTION_GREETING = 12;

    /**
     * The channel id create_stats:vcc4_action keeps these packets apart from AerialActionPacket,
     * whose wire layout is identical.
     */
    public static final CustomPacketPayload.Type<Vcc4ActionPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "vcc4_action"));

    public static final StreamCodec<FriendlyByteBuf, Vcc4ActionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pos());
                // A negative argument such as PRESET_AUTO still decodes correctly, because varints
                // carry the full int range; it just costs five bytes instead of one.
                buf.writeVarInt(p.action());
                buf.writeVarInt(p.a());
                buf.writeVarInt(p.b());
                buf.writeLong(p.target());
            },
            buf -> new Vcc4ActionPacket(
                    buf.readBlockPos(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readLong()));

    public static Vcc4ActionPacket of(BlockPos pos, int action) {
        return new Vcc4ActionPacket(pos, action, 0, 0, 0L);
    }

    public static Vcc4ActionPacket of(BlockPos pos, int action, int a) {
        return new Vcc4ActionPacket(pos, action, a, 0, 0L);
    }

    public static Vcc4ActionPacket of(BlockPos pos, int action, int a, int b) {
        return new Vcc4ActionPacket(pos, action, a, b, 0L);
    }

    /**
     * The part's position goes into target and the extra value into a, with b left 0; a follows
     * partPos in the parameter list but comes before it in the record.
     */
    public static Vcc4ActionPacket part(BlockPos pos, int action, long partPos, int a) {
        return new Vcc4ActionPacket(pos, action, a, 0, partPos);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(Vcc4ActionPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Without a server-side player the packet is ignored. A position whose block entity is
            // missing or is not a Vcc4BE fails the instanceof test and is dropped the same way.
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            if (SableBridge.getBlockEntityOnContraption(sp.level(), msg.pos()) instanceof Vcc4BE be) {
                be.handleAction(sp, msg);
            }
        });
    }
}
