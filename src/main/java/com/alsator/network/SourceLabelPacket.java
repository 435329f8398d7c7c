/*
 * Carries a player's edit of the user label for one source on a stats display panel from client to
 * server. STREAM_CODEC writes the position and two strings through encode and rebuilds them, in
 * the same order, with the buffer constructor. On the server, handle runs on the main thread and
 * drops the packet unless the player is within 64 blocks. It then looks the source up in the
 * panel's registry by id, stores the trimmed label and marks the panel changed.
 */
package com.alsator.network;

import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class SourceLabelPacket implements CustomPacketPayload {

    private final BlockPos panelPos;
    private final String sourceId;
    private final String newLabel;

    public static final Type<SourceLabelPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "source_label"));

    public static final StreamCodec<FriendlyByteBuf, SourceLabelPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> pkt.encode(buf),
            SourceLabelPacket::new
    );

    public SourceLabelPacket(BlockPos panelPos, String sourceId, String newLabel) {
        this.panelPos = panelPos;
        this.sourceId = sourceId;
        this.newLabel = newLabel;
    }

    public SourceLabelPacket(FriendlyByteBuf buf) {
        this.panelPos = buf.readBlockPos();
        // Both strings are capped at 256 characters, and a longer string makes this read or the
        // matching write in encode fail rather than be cut short.
        this.sourceId = buf.readUtf(256);
        this.newLabel = buf.readUtf(256);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(panelPos);
        buf.writeUtf(sourceId, 256);
        buf.writeUtf(newLabel, 256);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SourceLabelPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (player == null) return;

            double dist = player.distanceToSqr(pkt.panelPos.getX() + 0.5, pkt.panelPos.getY() + 0.5, pkt.panelPos.getZ() + 0.5);
            // The squared distance is compared with 4096, so the panel centre must be within 64
            // blocks of the player.
            if (dist > 64 * 64) return;

            if (player.level().getBlockEntity(pkt.panelPos) instanceof StatsDisplayPanelBE panel) {
                // An unknown source id yields no config, and the packet is then ignored.
                SourceConfig config = panel.getSourceRegistry().get(pkt.sourceId);
                if (config != null) {
                    String label = pkt.newLabel.trim();
                    // Whitespace-only input clears the label: "  Iron  " becomes "Iron", while "
                    // " trims to empty and is stored as null.
                    config.setUserLabel(label.isEmpty() ? null : label);
                    panel.setChanged();
                    // Old and new state are the same object, so this only tells watching clients,
                    // with flags 3, that the block at this position changed.
                    panel.getLevel().sendBlockUpdated(pkt.panelPos, panel.getBlockState(), panel.getBlockState(), 3);
                }
            }
        });
    }
}
