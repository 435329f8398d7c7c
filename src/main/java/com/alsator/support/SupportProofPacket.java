/*
 * Carries a signature from client to server as a length-prefixed byte array. handle defers the
 * work to the server thread. There it drops proofs that do not come from a ServerPlayer or that
 * SupportAccess.isCreator rejects, and passes the rest to SupportSessions.acceptProof.
 */
package com.alsator.support;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client to server: a signature proving the sender's creator identity. */
public record SupportProofPacket(byte[] signature) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SupportProofPacket> TYPE =
        new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "support_proof"));

    public static final StreamCodec<FriendlyByteBuf, SupportProofPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, p) -> buf.writeByteArray(p.signature),
            buf -> new SupportProofPacket(buf.readByteArray(64)));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SupportProofPacket p, IPayloadContext context) {
        // The task runs on the main thread, so the player checks and acceptProof happen there
        // rather than on the network thread.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // Only a proof sent by the creator is considered.
            if (!SupportAccess.isCreator(player)) return;
            SupportSessions.acceptProof(player, p.signature);
        });
    }
}
