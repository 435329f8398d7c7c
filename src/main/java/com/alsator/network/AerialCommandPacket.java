/*
 * Carries an operator command for the Aerial Display from a player to the server and runs it on
 * the panel's controller. The codec writes the panel position, then the command as a varint
 * ordinal. The handler runs on the main thread through enqueueWork. It maps the ordinal back to an
 * AerialCommand, checks the player, the chunk and the block entity, and then passes the command to
 * the controller's aerial links.
 */
package com.alsator.network;

import com.alsator.aerial.AerialCommand;
import com.alsator.blockentity.StatsDisplayPanelBE;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * An operator command for the Aerial Display, addressed to a panel.
 * {@code command} is the {@link AerialCommand} ordinal; unknown values are dropped.
 */
public record AerialCommandPacket(BlockPos panelPos, int command) implements CustomPacketPayload {

    public static final Type<AerialCommandPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "aerial_command"));

    public static final StreamCodec<FriendlyByteBuf, AerialCommandPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeBlockPos(p.panelPos());
                buf.writeVarInt(p.command());
            }, buf -> new AerialCommandPacket(buf.readBlockPos(), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AerialCommandPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Only a ServerPlayer standing in a ServerLevel can issue a command. Any other sender
            // is ignored.
            if (!(ctx.player() instanceof ServerPlayer sp)
                    || !(sp.level() instanceof ServerLevel sl)) return;
            // byOrdinal returns null for an out-of-range ordinal, such as -1 or a value past the
            // last constant, and the next check drops that packet.
            AerialCommand command = AerialCommand.byOrdinal(pkt.command());
            // The loaded check comes before getBlockEntity, so a command aimed at an unloaded
            // position is dropped without a lookup.
            if (command == null || !sl.isLoaded(pkt.panelPos())) return;
            if (!(sl.getBlockEntity(pkt.panelPos()) instanceof StatsDisplayPanelBE be)) return;
            // The packet may name any panel of a group, so its position is redirected to the
            // controller's block entity.
            be = be.getControllerBE();
            // The command goes to the controller panel, and only if the player can reach it
            if (be == null || !be.isPlayerInInteractionRange(sp)) return;
            be.aerialLinks().command(sl, command);
        });
    }
}
