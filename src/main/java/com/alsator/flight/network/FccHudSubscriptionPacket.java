/*
 * Handles a player's request to start or stop receiving HUD updates from one flight control
 * computer, applied on the server thread. The codec writes the container id, the packed block
 * position and the flag in that order, and the decoder reads them back in the same order. The
 * request is dropped unless the sender is a server player whose open menu is a computer menu with
 * the same container id, whose block entity is present, not removed and at the packed position,
 * and whose menu is still valid. Only then is the shared subscription state changed, keyed by
 * player UUID and position.
 */
package com.alsator.flight.network;

import com.alsator.flight.blockentity.FlightControlComputerBE;
import com.alsator.flight.menu.FlightControlComputerMenu;
import com.alsator.flight.runtime.FccHudSubscriptionState;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C&#8594;S. Subscribes ({@code enabled = true}) or unsubscribes
 * ({@code enabled = false}) the sending player to HUD updates from the
 * computer at {@code controllerPosLong}.
 */
public record FccHudSubscriptionPacket(int containerId, long controllerPosLong,
                                       boolean enabled) implements CustomPacketPayload {

    public static final Type<FccHudSubscriptionPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "fcc_hud_subscription"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FccHudSubscriptionPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.containerId);
                buf.writeLong(p.controllerPosLong);
                buf.writeBoolean(p.enabled);
            },
            buf -> new FccHudSubscriptionPacket(
                buf.readVarInt(), buf.readLong(), buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(FccHudSubscriptionPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            AbstractContainerMenu menuObj = sp.containerMenu;
            if (!(menuObj instanceof FlightControlComputerMenu m)) return;
            // A packet sent for a menu the player has since closed carries an older container id
            // and is ignored.
            if (m.containerId != pkt.containerId) return;
            FlightControlComputerBE be = m.getController();
            if (be == null || be.isRemoved()) return;
            // The long is unpacked with BlockPos.of and compared with the menu's own computer, so
            // the client cannot subscribe to a computer other than the one behind its open menu.
            BlockPos packetPos = BlockPos.of(pkt.controllerPosLong);
            if (!be.getBlockPos().equals(packetPos)) return;
            if (!m.stillValid(sp)) return;
            if (pkt.enabled) {
                FccHudSubscriptionState.subscribe(sp.getUUID(), packetPos);
            } else {
                FccHudSubscriptionState.unsubscribe(sp.getUUID(), packetPos);
            }
        });
    }
}
