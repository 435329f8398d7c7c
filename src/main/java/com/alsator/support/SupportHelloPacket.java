package com.alsator.support;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: "I have this mod installed, what can you do for me?"
 *
 * <p>Carries no data. A player with at least safe access gets the support status and a fresh
 * challenge in reply.</p>
 */
public record SupportHelloPacket() implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SupportHelloPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "support_hello"));

    public static final StreamCodec<FriendlyByteBuf, SupportHelloPacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> {
            }, buf -> new SupportHelloPacket());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SupportHelloPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player
                    && SupportSessions.access(player).atLeast(SupportPolicy.Level.SAFE)
                    && SupportSessions.allowRequest(player, false)) {
                SupportSessions.sendStatus(player);
                SupportSessions.issueChallenge(player);
            }
        });
    }
}
