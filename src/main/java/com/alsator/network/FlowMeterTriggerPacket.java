/*
 * Client-to-server update of a flow meter's trigger settings: an enabled flag, a mode number, a
 * threshold and an above flag. The server checks distance and that the chunk is loaded, then hands
 * the raw values to FlowMeterBE.applyTrigger.
 */
package com.alsator.network;

import com.alsator.blockentity.FlowMeterBE;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class FlowMeterTriggerPacket implements CustomPacketPayload {
    public static final Type<FlowMeterTriggerPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "flow_meter_trigger"));

    public static final StreamCodec<FriendlyByteBuf, FlowMeterTriggerPacket> STREAM_CODEC =
            StreamCodec.of((buf, pkt) -> pkt.encode(buf), FlowMeterTriggerPacket::new);

    private final BlockPos pos;
    private final boolean enabled;
    private final int mode;
    private final int threshold;
    private final boolean above;

    public FlowMeterTriggerPacket(BlockPos pos, boolean enabled, int mode, int threshold, boolean above) {
        this.pos = pos;
        this.enabled = enabled;
        this.mode = mode;
        this.threshold = threshold;
        this.above = above;
    }

    public FlowMeterTriggerPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.enabled = buf.readBoolean();
        // mode and threshold travel as VarInts with no range check here, and applyTrigger receives
        // them exactly as sent.
        this.mode = buf.readVarInt();
        this.threshold = buf.readVarInt();
        this.above = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeBoolean(enabled);
        buf.writeVarInt(mode);
        buf.writeVarInt(threshold);
        buf.writeBoolean(above);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FlowMeterTriggerPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (player == null) return;
            // 64 * 64 = 4096 is the squared limit, so players up to 64 blocks from the block
            // centre are accepted.
            if (player.distanceToSqr(pkt.pos.getX() + 0.5, pkt.pos.getY() + 0.5, pkt.pos.getZ() + 0.5) > 64 * 64) return;
            // The block entity is looked up only at a loaded position.
            if (!player.level().isLoaded(pkt.pos)) return;
            // Positions holding anything other than a FlowMeterBE are ignored.
            if (player.level().getBlockEntity(pkt.pos) instanceof FlowMeterBE be)
                be.applyTrigger(pkt.enabled, pkt.mode, pkt.threshold, pkt.above);
        });
    }
}
