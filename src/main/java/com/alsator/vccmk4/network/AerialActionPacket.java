/*
 * Carries one flying-console action from client to server: a block position, an action id, two
 * integer arguments and a long target. The codec writes these five fields in a fixed order and
 * reads them back in the same order. handle then runs on the server thread, looks up the block
 * entity at pos through SableBridge and passes the whole packet to AerialBE.handleAction, which
 * alone gives the ids and arguments their meaning.
 */
package com.alsator.vccmk4.network;

import com.alsator.flight.bridge.SableBridge;
import com.alsator.vccmk4.air.AerialBE;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** The flying-side console's actions: the aerial sibling of
 *  {@link Vcc4ActionPacket} (same {@code pos + action + 2 varints + target} shape),
 *  handed to the {@link AerialBE} at {@code pos}. */
public record AerialActionPacket(BlockPos pos, int action, int a, int b, long target)
        implements CustomPacketPayload {
    /** Close the console. */
    public static final int CLOSE = 0;
    /** Client heartbeat while open. */
    public static final int KEEPALIVE = 1;
    /**
     * Action ids from here on mean nothing inside this class; they are plain numbers sent as the
     * action varint. Each value must stay unique and match what AerialBE.handleAction expects, so
     * renumbering one breaks any client and server that disagree on it.
     */
    public static final int TELEGRAPH = 2;
    public static final int ALTITUDE = 3;
    public static final int HEADING = 4;
    public static final int TRIM = 5;
    /** Dismount. */
    public static final int LEAVE = 6;
    public static final int FEEL = 7;
    public static final int NOSE = 8;
    public static final int CAP = 9;
    public static final int BELL = 10;
    public static final int FORGET = 11;
    public static final int RESCAN = 12;
    public static final int ENGINE_JOB = 13;
    public static final int ENGINE_REVERSE = 14;
    public static final int ENGINE_LIMIT = 15;
    public static final int BALLOON_DRIVEN = 16;
    public static final int SURFACE_ROLE = 17;
    public static final int SURFACE_THROW = 18;
    public static final int SURFACE_INVERT = 19;
    public static final int SURFACE_INPUT = 20;
    public static final int SURFACE_LATCH = 21;
    public static final int TOOL_INPUT = 22;
    public static final int TOOL_RPM = 23;
    public static final int TOOL_LATCH = 24;
    public static final int TOOL_INVERT = 25;
    public static final int LIGHT_JOB = 26;
    public static final int LIGHT_TOGGLE = 27;
    public static final int SET_KEY = 28;
    public static final int KEY_INVERT = 29;
    public static final int KEYS_RESET = 30;
    public static final int PARTS_RESET = 31;
    public static final int RELEARN = 32;

    /**
     * The channel id create_stats:vcc4_aerial_action keeps this payload apart from
     * Vcc4ActionPacket, whose field layout is the same.
     */
    public static final CustomPacketPayload.Type<AerialActionPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("create_stats", "vcc4_aerial_action"));
    public static final StreamCodec<FriendlyByteBuf, AerialActionPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeBlockPos(p.pos());
                        // The action and both arguments go as varints, so small non-negative
                        // values take one byte and negatives take five; target is always a full
                        // eight-byte long.
                        buf.writeVarInt(p.action());
                        buf.writeVarInt(p.a());
                        buf.writeVarInt(p.b());
                        buf.writeLong(p.target());
                    },
                    buf -> new AerialActionPacket(
                            buf.readBlockPos(), buf.readVarInt(), buf.readVarInt(),
                            buf.readVarInt(), buf.readLong()));

    /**
     * Zero-fills a, b and target, for actions that need only the id.
     */
    public static AerialActionPacket of(BlockPos pos, int action) {
        return new AerialActionPacket(pos, action, 0, 0, 0L);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AerialActionPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // A packet that arrives without a server-side player, such as one received on the
            // client, is dropped here.
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            // A missing block entity, or one of another type, fails the instanceof test, so a
            // stale or mismatched position is ignored without error.
            if (SableBridge.getBlockEntityOnContraption(sp.level(), msg.pos())
                    instanceof AerialBE be) {
                be.handleAction(sp, msg);
            }
        });
    }
}
