/*
 * Sends an InventoryFace for the production detector at a position and applies it to that block
 * entity. Encoding writes the position first and then delegates to InventoryFace.write; decoding
 * mirrors that order with InventoryFace.read, so the two must stay in step. On the main thread the
 * handler ignores a null player, an unloaded position or any other block entity. It enforces
 * isPlayerInInteractionRangeFor only when the sender is a ServerPlayer, and then calls applyFace.
 */
package com.alsator.network;

import com.alsator.blockentity.ProductionDetectorBE;
import com.alsator.blockentity.inventory.InventoryFace;
import com.alsator.flight.bridge.SableBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record InventoryFacePacket(BlockPos pos, InventoryFace face) implements CustomPacketPayload {

    public static final Type<InventoryFacePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "inventory_face"));

    public static final StreamCodec<RegistryFriendlyByteBuf, InventoryFacePacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pos);
                p.face.write(buf);
            },
            buf -> new InventoryFacePacket(buf.readBlockPos(), InventoryFace.read(buf))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(InventoryFacePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player == null || !player.level().isLoaded(packet.pos())) return;
            if (player.level().getBlockEntity(packet.pos()) instanceof ProductionDetectorBE be) {
                if (player instanceof ServerPlayer sp && !SableBridge.isPlayerInInteractionRangeFor(be, sp)) return;
                be.applyFace(packet.face());
            }
        });
    }
}
