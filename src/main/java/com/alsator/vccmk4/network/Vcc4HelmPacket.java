/*
 * Tells the client whether a helm is active at pos and which key ids it should watch. Both sides
 * pass the list through sane, and handle gives the result to Vcc4ClientBridge.helm on the client's
 * main thread.
 */
package com.alsator.vccmk4.network;

import com.alsator.vccmk4.Vcc4ClientBridge;
import com.alsator.vccmk4.core.KeyIds;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client helm state: is there one, and which keys to watch. */
public record Vcc4HelmPacket(BlockPos pos, boolean helm, int[] watch)
        implements CustomPacketPayload {
    public static final int MAX_WATCH = 64;

    public static final CustomPacketPayload.Type<Vcc4HelmPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("create_stats", "vcc4_helm"));

    public static final StreamCodec<FriendlyByteBuf, Vcc4HelmPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pos());
                buf.writeBoolean(p.helm());
                // Cleaning the list before writing keeps it within MAX_WATCH, which
                // readVarIntArray enforces on the other side by rejecting longer arrays.
                buf.writeVarIntArray(sane(p.watch()));
            },
            buf -> new Vcc4HelmPacket(buf.readBlockPos(), buf.readBoolean(),
                    sane(buf.readVarIntArray(MAX_WATCH))));

    /** Drops zero, invalid and duplicate key ids and caps the list at
     *  {@link #MAX_WATCH}; a null array becomes empty. */
    private static int[] sane(int[] in) {
        // distinct keeps the first of each repeated id and preserves order; for example, [5, 0, 5,
        // 7] becomes [5, 7] if both ids pass KeyIds.valid.
        if (in == null) return new int[0];
        return Arrays.stream(in)
                .filter(k -> k != 0 && KeyIds.valid(k))
                .distinct()
                .limit(MAX_WATCH)
                .toArray();
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(Vcc4HelmPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> Vcc4ClientBridge.helm(msg));
    }
}
