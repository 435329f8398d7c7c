/*
 * Carries a scroll row for an open security locker menu as two var-ints, container id then row.
 * The handler runs on the server thread and passes the row to setScrollRow on the sender's open
 * menu.
 */
package com.alsator.network;

import com.alsator.menu.SecurityLockerMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: row scroll for the open security locker menu. Applied only when the player's open
 * menu is a locker menu with the matching container id.
 */
public record LockerScrollPacket(int containerId, int row) implements CustomPacketPayload {

    public static final Type<LockerScrollPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "locker_scroll"));

    public static final StreamCodec<FriendlyByteBuf, LockerScrollPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeVarInt(p.containerId); buf.writeVarInt(p.row); },
            buf -> new LockerScrollPacket(buf.readVarInt(), buf.readVarInt())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(LockerScrollPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // Matching the container id drops a scroll that was sent for a menu that has since
            // been closed or replaced.
            if (player.containerMenu instanceof SecurityLockerMenu menu && menu.containerId == packet.containerId) {
                // The row is passed on exactly as received, and any bounds on it are left to
                // setScrollRow.
                menu.setScrollRow(packet.row);
            }
        });
    }
}
