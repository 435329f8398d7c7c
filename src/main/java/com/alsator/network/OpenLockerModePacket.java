/*
 * Opens the locker mode screen on the client for the locker at a position, with the mode carried
 * as an ordinal. The codec writes and reads the position and then the ordinal as a VarInt, and
 * modeOf turns the ordinal back into a LockerMode. The handler passes the whole record to
 * ClientScreenAccess.openLockerMode on the main thread.
 */
package com.alsator.network;

import com.alsator.security.LockerMode;
import com.alsator.util.ClientScreenAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> Client, opening the locker mode screen for the locker at
 * {@code pos}; {@code mode} is the {@link LockerMode} ordinal.
 */
public record OpenLockerModePacket(BlockPos pos, int mode) implements CustomPacketPayload {

    public static final Type<OpenLockerModePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "open_locker_mode"));

    public static final StreamCodec<FriendlyByteBuf, OpenLockerModePacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeBlockPos(p.pos);
                // Written as a VarInt, so ordinals below 128 take one byte.
                buf.writeVarInt(p.mode);
            }, buf -> new OpenLockerModePacket(buf.readBlockPos(), buf.readVarInt()));

    public LockerMode modeOf() {
        // No range check is made here. Whatever ordinal arrives is left to LockerMode.fromOrdinal.
        return LockerMode.fromOrdinal(mode);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OpenLockerModePacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientScreenAccess.openLockerMode(pkt));
    }
}
