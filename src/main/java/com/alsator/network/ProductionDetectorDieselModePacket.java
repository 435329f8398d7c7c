/*
 * Sends a block position and one flag from the client to the server to switch a production
 * detector between single- and multi-structure diesel mode. The codec writes and reads the
 * position before the flag, and handle applies the flag on the server thread after a reach check
 * and a block entity type check.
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
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class ProductionDetectorDieselModePacket implements CustomPacketPayload {
    
    public static final Type<ProductionDetectorDieselModePacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_stats", "pd_diesel_mode")
    );
    
    /**
     * Encoding goes through encode and decoding through the buffer constructor, so both must keep
     * the same field order: position first, then the boolean.
     */
    public static final StreamCodec<FriendlyByteBuf, ProductionDetectorDieselModePacket> STREAM_CODEC = 
        StreamCodec.of(
            (buf, pkt) -> pkt.encode(buf),
            buf -> new ProductionDetectorDieselModePacket(buf)
        );
    
    private final BlockPos pos;
    private final boolean multi;
    
    public ProductionDetectorDieselModePacket(BlockPos pos, boolean multi) {
        this.pos = pos;
        this.multi = multi;
    }
    
    public ProductionDetectorDieselModePacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.multi = buf.readBoolean();
    }
    
    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeBoolean(multi);
    }
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    public static void handle(ProductionDetectorDieselModePacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sp = (ServerPlayer) ctx.player();
            if (sp == null) {
                return;
            }
            // 64.0 is a squared distance, so the player must be within 8 blocks of the block
            // centre; a player 9 blocks away gives 81 and the request is dropped.
            if (sp.distanceToSqr(pkt.pos.getX() + 0.5, pkt.pos.getY() + 0.5, pkt.pos.getZ() + 0.5) > 64.0) {
                return;
            }
            var level = sp.level();
            BlockEntity be = level.getBlockEntity(pkt.pos);
            // If the position no longer holds a production detector, for example because the block
            // was broken, the packet is ignored without an error.
            if (be instanceof ProductionDetectorBE detector) {
                detector.setDieselMultiStructureMode(pkt.multi);
            }
        });
    }
}
