/*
 * Opens the locker keypad screen on the client, carrying a position, an optional verdict, a
 * lockout time in seconds and a claim flag. The codec writes the four record components in
 * declaration order. The two factories build the no-verdict forms, and resultOf maps verdict back
 * to a LockerCode.Result. The handler hands the whole record to
 * ClientScreenAccess.openLockerKeypad.
 */
package com.alsator.network;

import com.alsator.security.LockerCode;
import com.alsator.util.ClientScreenAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> Client, opening the locker keypad screen. Sent either with no
 * verdict ({@code verdict = -1}) via {@link #fresh} or {@link #claim}
 * ({@code claim = true}), or carrying a {@link LockerCode.Result} ordinal as
 * the verdict.
 */
public record OpenLockerKeypadPacket(BlockPos pos, int verdict, int lockoutSeconds, boolean claim)
        implements CustomPacketPayload {

    public static final Type<OpenLockerKeypadPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "open_locker_keypad"));

    // verdict is shifted by one on the wire so -1 encodes as a non-negative VarInt
    public static final StreamCodec<FriendlyByteBuf, OpenLockerKeypadPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeBlockPos(p.pos);
                // With the shift, verdict -1 is written as 0 and ordinal 2 as 3. The decoder
                // subtracts one to recover -1 and 2.
                buf.writeVarInt(p.verdict + 1);
                buf.writeVarInt(p.lockoutSeconds);
                buf.writeBoolean(p.claim);
            }, buf -> new OpenLockerKeypadPacket(buf.readBlockPos(), buf.readVarInt() - 1, buf.readVarInt(), buf.readBoolean()));

    /**
     * Differs from claim only in the last flag. Both send no verdict and zero lockout.
     */
    public static OpenLockerKeypadPacket fresh(BlockPos pos) {
        return new OpenLockerKeypadPacket(pos, -1, 0, false);
    }

    public static OpenLockerKeypadPacket claim(BlockPos pos) {
        return new OpenLockerKeypadPacket(pos, -1, 0, true);
    }

    public LockerCode.Result resultOf() {
        LockerCode.Result[] values = LockerCode.Result.values();
        // Returns null for -1 and for any ordinal outside the current Result values. For example,
        // verdict 5 with only three results gives null.
        return verdict >= 0 && verdict < values.length ? values[verdict] : null;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OpenLockerKeypadPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientScreenAccess.openLockerKeypad(pkt));
    }
}
