package com.alsator.network;

import com.alsator.security.LockerCode;
import com.alsator.security.SecurityLog;
import com.alsator.util.ClientScreenAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: open, ask at, answer or shut the security panel at
 * {@code pos}. A plain open carries no keypad; the keypad shapes carry the
 * house name, and a verdict carries the {@link LockerCode.Result} with its
 * lockout seconds. {@code purpose} tells the screen whether the keypad
 * question is plain, a join, a seal (arm or stand down) or asked at a relay.
 */
public record OpenSecurityPanelPacket(BlockPos pos, boolean keypad, int verdict,
        int lockoutSeconds, String house, int purpose) implements CustomPacketPayload {

    /** Purpose wire values. */
    public static final int PLAIN = 0;
    public static final int JOIN = 1;
    public static final int SEAL_ARM = 2;
    public static final int SEAL_STAND_DOWN = 3;
    public static final int RELAY = 4;

    /** Verdict value for a shut panel; lies outside the {@link LockerCode.Result} ordinals. */
    public static final int SHUT = -2;

    // The verdict rides shifted by two so SHUT and the blank -1 stay non-negative on the wire.
    public static final Type<OpenSecurityPanelPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "open_security_panel"));
    public static final StreamCodec<FriendlyByteBuf, OpenSecurityPanelPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeBlockPos(p.pos);
                buf.writeBoolean(p.keypad);
                buf.writeVarInt(p.verdict - SHUT);
                buf.writeVarInt(p.lockoutSeconds);
                buf.writeUtf(SecurityLog.clip(p.house, 32), 32);
                buf.writeVarInt(p.purpose);
            }, buf -> new OpenSecurityPanelPacket(buf.readBlockPos(),
                    buf.readBoolean(), buf.readVarInt() + SHUT,
                    buf.readVarInt(), buf.readUtf(32), buf.readVarInt()));

    /** A plain panel open, without keypad. */
    public static OpenSecurityPanelPacket open(BlockPos pos) {
        return new OpenSecurityPanelPacket(pos, false, -1, 0, "", PLAIN);
    }

    /** Shuts the panel at {@code pos}. */
    public static OpenSecurityPanelPacket shut(BlockPos pos) {
        return new OpenSecurityPanelPacket(pos, false, SHUT, 0, "", PLAIN);
    }

    /** A blank keypad question; {@code house} names the house. */
    public static OpenSecurityPanelPacket ask(BlockPos pos, String house) {
        return new OpenSecurityPanelPacket(pos, true, -1, 0, house, PLAIN);
    }

    /** A blank keypad question asked at a relay. */
    public static OpenSecurityPanelPacket askAtRelay(BlockPos pos, String house) {
        return new OpenSecurityPanelPacket(pos, true, -1, 0, house, RELAY);
    }

    /** A blank keypad question to join a house. */
    public static OpenSecurityPanelPacket askToJoin(BlockPos pos, String house) {
        return new OpenSecurityPanelPacket(pos, true, -1, 0, house, JOIN);
    }

    /** A blank keypad question to arm or stand down a seal. */
    public static OpenSecurityPanelPacket askToSeal(BlockPos pos, String house,
                                                    boolean arming) {
        return new OpenSecurityPanelPacket(pos, true, -1, 0, house,
                arming ? SEAL_ARM : SEAL_STAND_DOWN);
    }

    /** The answer to a keying attempt; {@code purpose} tells which question it answers. */
    public static OpenSecurityPanelPacket verdict(BlockPos pos, LockerCode.Result result,
                                                  int lockoutSeconds, String house, int purpose) {
        return new OpenSecurityPanelPacket(pos, true, result.ordinal(), lockoutSeconds,
                house, purpose);
    }

    public boolean isShut() { return verdict == SHUT; }

    public boolean isJoin() { return purpose == JOIN; }

    public boolean isSeal() {
        return purpose == SEAL_ARM || purpose == SEAL_STAND_DOWN;
    }

    /** The verdict enum, or null for the shut/blank sentinels. */
    public LockerCode.Result resultOf() {
        LockerCode.Result[] all = LockerCode.Result.values();
        return verdict >= 0 && verdict < all.length ? all[verdict] : null;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(OpenSecurityPanelPacket p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientScreenAccess.openSecurityPanel(p));
    }
}
