/*
 * Lets a client set the two thresholds of a Create threshold switch at a position. Both values
 * travel as VarInts after the position. On the server, handle checks that the player is within 64
 * blocks and that the position is loaded. It then writes the thresholds straight into the switch's
 * public fields, calls updateCurrentLevel and marks the block entity changed.
 */
package com.alsator.network;

import com.simibubi.create.content.redstone.thresholdSwitch.ThresholdSwitchBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class StockpileThresholdPacket implements CustomPacketPayload {
    public static final Type<StockpileThresholdPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "stockpile_threshold"));
    public static final StreamCodec<FriendlyByteBuf, StockpileThresholdPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> pkt.encode(buf),
            StockpileThresholdPacket::new
    );

    private final BlockPos pos;
    private final int offBelow;
    private final int onAbove;

    public StockpileThresholdPacket(BlockPos pos, int offBelow, int onAbove) {
        this.pos = pos;
        this.offBelow = offBelow;
        this.onAbove = onAbove;
    }

    public StockpileThresholdPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        // A VarInt takes one byte for values below 128 but five bytes for any negative value, and
        // handle clamps negatives to zero anyway.
        this.offBelow = buf.readVarInt();
        this.onAbove = buf.readVarInt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeVarInt(offBelow);
        buf.writeVarInt(onAbove);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(StockpileThresholdPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (player == null) return;

            double dist = player.distanceToSqr(pkt.pos.getX() + 0.5, pkt.pos.getY() + 0.5, pkt.pos.getZ() + 0.5);
            // A squared distance above 4096 means more than 64 blocks from the block centre.
            if (dist > 64 * 64) return;
            // The position must be loaded before its block entity is read, or the packet is
            // dropped.
            if (!player.level().isLoaded(pkt.pos)) return;

            if (player.level().getBlockEntity(pkt.pos) instanceof ThresholdSwitchBlockEntity thresholdSwitch) {
                // Negative thresholds are stored as zero; for example, an offBelow of -5 becomes
                // 0.
                thresholdSwitch.offWhenBelow = Math.max(0, pkt.offBelow);
                thresholdSwitch.onWhenAbove = Math.max(0, pkt.onAbove);
                // Called after both fields are set, so the switch re-evaluates using the new pair
                // of thresholds.
                thresholdSwitch.updateCurrentLevel();
                thresholdSwitch.setChanged();
            }
        });
    }
}
