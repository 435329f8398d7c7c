/*
 * Carries a ground command from a stats display panel to the server, encoded as the command's
 * ordinal. The handler decodes the ordinal, checks that the panel's chunk is loaded and that the
 * panel has a controller the player can reach, then runs the command on the controller's ground
 * links in the player's level.
 */
package com.alsator.network;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.ground.GroundCommand;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-bound: a ground command issued from a stats display panel. It is passed to the
 * controller's ground links only if the sending player is within interaction range.
 */
public record GroundCommandPacket(BlockPos panelPos, int command) implements CustomPacketPayload {

    public static final Type<GroundCommandPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_stats", "ground_command"));

    public static final StreamCodec<FriendlyByteBuf, GroundCommandPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, pkt) -> {
                buf.writeBlockPos(pkt.panelPos);
                // The command goes as a var-int ordinal, so small values take one byte; the
                // handler maps it back through GroundCommand.byOrdinal.
                buf.writeVarInt(pkt.command);
            },
            buf -> new GroundCommandPacket(buf.readBlockPos(), buf.readVarInt())
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(GroundCommandPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer serverPlayer)) return;
            if (!(serverPlayer.level() instanceof ServerLevel sl)) return;

            // An ordinal that maps to no command yields null and the packet is ignored.
            GroundCommand command = GroundCommand.byOrdinal(pkt.command);
            if (command == null) return;
            // The loaded check comes before the block entity lookup so a packet naming a far
            // position cannot force that chunk to load.
            if (!sl.isLoaded(pkt.panelPos)) return;
            if (!(sl.getBlockEntity(pkt.panelPos) instanceof StatsDisplayPanelBE panel)) return;
            var controller = panel.getControllerBE();
            // Range is checked against the controller and not the panel, matching how the
            // controller decides interaction for its whole display.
            if (controller == null || !controller.isPlayerInInteractionRange(serverPlayer)) return;

            controller.groundLinks().command(sl, command);
        });
    }
}
