/*
 * An empty client-to-server signal that flips the visor flag on the Pilot Helmet in the sender's
 * head slot. It carries no data, so the codec always produces the shared INSTANCE. The server
 * reads the current flag from the worn stack, inverts it and stores it back, so two packets return
 * the visor to where it started.
 */
package com.alsator.network;

import com.alsator.item.PilotHelmetData;
import com.alsator.item.PilotHelmetItem;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sent client -> server to flip the Pilot Helmet's visor. The server owns the state. */
public record ToggleVisorPacket() implements CustomPacketPayload {

    public static final ToggleVisorPacket INSTANCE = new ToggleVisorPacket();

    public static final CustomPacketPayload.Type<ToggleVisorPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "toggle_visor"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleVisorPacket> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ToggleVisorPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            ItemStack head = player.getItemBySlot(EquipmentSlot.HEAD);
            // Nothing happens when the head slot is empty or holds a different item.
            if (head.isEmpty() || !(head.getItem() instanceof PilotHelmetItem)) return;

            PilotHelmetData data = PilotHelmetItem.getData(head);
            data.setVisorDeployed(!data.isVisorDeployed());
            // Writes the flipped data back onto the same head stack.
            PilotHelmetItem.setData(head, data);
        });
    }
}
