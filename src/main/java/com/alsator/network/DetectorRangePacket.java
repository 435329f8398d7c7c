/*
 * Carries a block position, a detection range and a window value from client to server, written
 * and read through STREAM_CODEC in a fixed order. The handler runs on the server thread, rejects
 * players more than eight blocks from the block's centre, and applies the range to a production
 * detector found at that position before pushing a block update.
 */
package com.alsator.network;

import com.alsator.blockentity.ProductionDetectorBE;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → Server: the player changed the detection range of a production detector. */
public class DetectorRangePacket implements CustomPacketPayload {

    /**
     * The id under which this payload is registered and routed; type() returns it.
     */
    public static final CustomPacketPayload.Type<DetectorRangePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "detector_range"));

    /**
     * Delegates to encode and the buffer constructor, so both must keep the same field order.
     */
    public static final StreamCodec<FriendlyByteBuf, DetectorRangePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> pkt.encode(buf),
                    buf -> new DetectorRangePacket(buf)
            );

    private final BlockPos pos;
    private final int range;
    private final int rateWindowSeconds;

    public DetectorRangePacket(BlockPos pos, int range, int rateWindowSeconds) {
        this.pos = pos;
        this.range = range;
        this.rateWindowSeconds = rateWindowSeconds;
    }

    /**
     * Reads in the order encode writes: position, range, then the window value.
     */
    public DetectorRangePacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.range = buf.readVarInt();
        this.rateWindowSeconds = buf.readVarInt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeVarInt(range);
        buf.writeVarInt(rateWindowSeconds);
    }

    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DetectorRangePacket packet, IPayloadContext ctx) {
        // Deferred to the main server thread, where level and block entity access belong.
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (player == null) return;
            // 8-block radius check
            if (player.distanceToSqr(packet.pos.getX() + 0.5, packet.pos.getY() + 0.5, packet.pos.getZ() + 0.5) > 64.0) {
                return;
            }
            BlockEntity be = player.level().getBlockEntity(packet.pos);
            // A missing or different block entity at that position leaves everything unchanged.
            if (be instanceof ProductionDetectorBE detector) {
                detector.setDetectionRange(packet.range);
                net.minecraft.world.level.block.state.BlockState state = player.level().getBlockState(packet.pos);
                // Old and new state are equal because only block entity data changed; the call
                // asks the level to resend this block.
                player.level().sendBlockUpdated(packet.pos, state, state, 3);
            }
        });
    }
}
