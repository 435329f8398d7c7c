/*
 * Sends a PaSnapshot from server to client for the PA console screen, along with a flag saying
 * whether the screen should open. Both go to PaConsoleScreen.accept on the client thread.
 */
package com.alsator.network;

import com.alsator.gui.PaConsoleScreen;
import com.alsator.pa.PaSnapshot;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client: a snapshot for the PA console screen; open is set when it answers a use of the block. */
public record PaSnapshotPacket(PaSnapshot snapshot, boolean open) implements CustomPacketPayload {

    public static final Type<PaSnapshotPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "pa_snapshot"));

    /**
     * The snapshot's bytes come first and the open flag last. The decoder relies on Java
     * evaluating constructor arguments left to right, so PaSnapshot.decode finishes before
     * readBoolean reads the flag.
     */
    public static final StreamCodec<FriendlyByteBuf, PaSnapshotPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        pkt.snapshot.encode(buf);
                        buf.writeBoolean(pkt.open);
                    },
                    buf -> new PaSnapshotPacket(PaSnapshot.decode(buf), buf.readBoolean())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(PaSnapshotPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> PaConsoleScreen.accept(pkt.snapshot, pkt.open));
    }
}
