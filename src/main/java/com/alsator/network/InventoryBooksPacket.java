/*
 * Carries a production detector's InventoryBooks to the detector block entity at a given position
 * and applies them there. The codec writes the position and then lets InventoryBooks serialize
 * itself, and decoding reads in the same order. The handler runs on the main thread. It drops the
 * packet when the position is not loaded or no ProductionDetectorBE is there, and for a
 * ServerPlayer sender it also requires interaction range before calling applyBooks.
 */
package com.alsator.network;

import com.alsator.blockentity.ProductionDetectorBE;
import com.alsator.blockentity.inventory.InventoryBooks;
import com.alsator.flight.bridge.SableBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record InventoryBooksPacket(BlockPos pos, InventoryBooks books) implements CustomPacketPayload {

    public static final Type<InventoryBooksPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "inventory_books"));

    public static final StreamCodec<RegistryFriendlyByteBuf, InventoryBooksPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pos);
                p.books.write(buf);
            },
            buf -> new InventoryBooksPacket(buf.readBlockPos(), InventoryBooks.read(buf))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(InventoryBooksPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // A null player ends handling. isLoaded is checked before getBlockEntity so an
            // unloaded position is ignored rather than looked up.
            if (player == null || !player.level().isLoaded(packet.pos())) return;
            if (player.level().getBlockEntity(packet.pos()) instanceof ProductionDetectorBE be) {
                if (player instanceof ServerPlayer sp && !SableBridge.isPlayerInInteractionRangeFor(be, sp)) return;
                be.applyBooks(packet.books());
            }
        });
    }
}
