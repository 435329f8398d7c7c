/*
 * Sends a detector position and its chosen source mode, packed into one byte, so the server can
 * switch that detector between DIRECT and BRIDGE. The mode is sent as the enum ordinal and only
 * turned back into a SourceMode inside handle. That handler queues the change on the server thread
 * after checking the sender's reach and the block entity type.
 */
package com.alsator.network;

import com.alsator.blockentity.ProductionDetectorBE;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Serverboundes Paket zum Setzen des Per-Detector SourceMode (DIRECT / BRIDGE).
 */
public class ProductionDetectorSourceModePacket implements CustomPacketPayload {
    private final BlockPos pos;
    private final byte mode; // 0=DIRECT,1=BRIDGE
    public static final Type<ProductionDetectorSourceModePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "pd_source_mode"));
    /**
     * Decoding uses the buffer constructor, which reads the position before the mode byte,
     * matching the order in encode.
     */
    public static final StreamCodec<FriendlyByteBuf, ProductionDetectorSourceModePacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> pkt.encode(buf),
            ProductionDetectorSourceModePacket::new);

    public ProductionDetectorSourceModePacket(BlockPos pos, ProductionDetectorBE.SourceMode mode) {
        this.pos = pos;
        // The ordinal is narrowed to a byte, and handle treats only the value 1 as BRIDGE, so this
        // relies on BRIDGE having ordinal 1.
        this.mode = (byte) mode.ordinal();
    }

    public ProductionDetectorSourceModePacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.mode = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeByte(mode);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ProductionDetectorSourceModePacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sp = (ServerPlayer) ctx.player();
            if (sp == null) {
                return;
            }
            // A squared distance above 64, meaning more than 8 blocks from the block centre,
            // cancels the change.
            if (sp.distanceToSqr(pkt.pos.getX() + 0.5, pkt.pos.getY() + 0.5, pkt.pos.getZ() + 0.5) > 64.0) {
                return;
            }
            Level level = sp.level();
            BlockEntity be = level.getBlockEntity(pkt.pos);
            if (be instanceof ProductionDetectorBE det) {
                // Any byte other than 1, including a malformed value such as 7, falls back to
                // DIRECT instead of failing.
                ProductionDetectorBE.SourceMode newMode = (pkt.mode == 1) ? ProductionDetectorBE.SourceMode.BRIDGE : ProductionDetectorBE.SourceMode.DIRECT;
                det.setSourceMode(newMode);
            }
        });
    }
}
