/*
 * A client-to-server packet that sets the list of train map group names on a stats display panel.
 * On the wire it is a block position, a varint count, and then each name as a string of at most
 * 256 characters. On the server thread the handler ignores players more than 8 blocks from the
 * block centre and block entities that are not a StatsDisplayPanelBE. It then passes the decoded
 * list to setTrainMapGroups.
 */
package com.alsator.network;

import com.alsator.blockentity.StatsDisplayPanelBE;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class TrainMapGroupPacket implements CustomPacketPayload {

    private final BlockPos pos;
    private final List<String> groups;

    public static final CustomPacketPayload.Type<TrainMapGroupPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("create_stats", "train_map_group"));

    public static final StreamCodec<FriendlyByteBuf, TrainMapGroupPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> pkt.encode(buf),
                    TrainMapGroupPacket::new
            );

    public TrainMapGroupPacket(BlockPos pos, List<String> groups) {
        this.pos = pos;
        // The caller's list is kept without copying, and encode reads whatever it holds at send
        // time.
        this.groups = groups;
    }

    public TrainMapGroupPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        int size = buf.readVarInt();
        // Each entry needs at least one byte, so the starting capacity is capped at the bytes
        // left. A count of 1,000,000 with 50 bytes remaining reserves only 50 slots, and the loop
        // fails once the buffer runs out.
        this.groups = new ArrayList<>(Math.min(size, buf.readableBytes()));
        for (int i = 0; i < size; i++) {
            // The 256-character limit matches the one used in encode, and longer strings are
            // rejected while reading.
            this.groups.add(buf.readUtf(256));
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeVarInt(groups.size());
        for (String group : groups) {
            buf.writeUtf(group, 256);
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TrainMapGroupPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (player == null) return;

            if (player.distanceToSqr(packet.pos.getX() + 0.5, packet.pos.getY() + 0.5, packet.pos.getZ() + 0.5) > 64) return;
            BlockEntity be = player.level().getBlockEntity(packet.pos);
            if (be instanceof StatsDisplayPanelBE panel) {
                // The panel receives the packet's own decoded list object.
                panel.setTrainMapGroups(packet.groups);
            }
        });
    }
}
