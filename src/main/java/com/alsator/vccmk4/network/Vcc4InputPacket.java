/*
 * Sends the keys the player holds at a helm from client to server. handle then runs on the server
 * thread, finds the HelmConsole at pos through SableBridge and calls acceptInput with the keys
 * rebuilt through HeldKeys.
 */
package com.alsator.vccmk4.network;

import com.alsator.flight.bridge.SableBridge;
import com.alsator.vccmk4.HelmConsole;
import com.alsator.vccmk4.core.HeldKeys;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: the keys held at the helm. The keys are normalised through
 * {@link HeldKeys} on write and again when the server hands them to the console.
 */
public record Vcc4InputPacket(BlockPos pos, int[] held) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<Vcc4InputPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("create_stats", "vcc4_input"));

    public static final StreamCodec<FriendlyByteBuf, Vcc4InputPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pos());
                buf.writeVarIntArray(HeldKeys.of(p.held()).toArray());
            },
            buf -> new Vcc4InputPacket(buf.readBlockPos(), buf.readVarIntArray(32)));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(Vcc4InputPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // With no server player, or no HelmConsole at pos, the input is dropped.
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            if (SableBridge.getBlockEntityOnContraption(sp.level(), msg.pos())
                    instanceof HelmConsole helm) {
                helm.acceptInput(sp, HeldKeys.of(msg.held()));
            }
        });
    }
}
