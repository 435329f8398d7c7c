/*
 * Lets a client switch a display link between single- and multi-structure mode on the server.
 * First the server checks the player's reach and that the position holds a DisplayLinkBlockEntity.
 * DieselCompatHelper then stores the flag in the link's source config NBT, and the block is marked
 * changed and resynced.
 */
package com.alsator.network;

import com.alsator.compat.DieselCompatHelper;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Cliente → servidor: escreve o modo de estrutura numa Display Link,
 * guardando-o no sourceConfig (NBT) do bloco.
 */
public class DisplayLinkDieselModePacket implements CustomPacketPayload {

    public static final Type<DisplayLinkDieselModePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "display_link_diesel_mode"));

    public static final StreamCodec<FriendlyByteBuf, DisplayLinkDieselModePacket> STREAM_CODEC =
            StreamCodec.of((buf, pkt) -> pkt.encode(buf), DisplayLinkDieselModePacket::new);

    private final BlockPos pos;
    private final boolean multi;

    public DisplayLinkDieselModePacket(BlockPos pos, boolean multi) {
        this.pos = pos;
        this.multi = multi;
    }

    public DisplayLinkDieselModePacket(FriendlyByteBuf buf) {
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

    public static void handle(DisplayLinkDieselModePacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (player == null) return;
            // The squared distance of 64.0 means the player must be within 8 blocks of the block
            // centre. Farther requests are dropped without a reply.
            if (player.distanceToSqr(pkt.pos.getX() + 0.5, pkt.pos.getY() + 0.5, pkt.pos.getZ() + 0.5) > 64.0) return;
            if (!(player.level().getBlockEntity(pkt.pos) instanceof DisplayLinkBlockEntity dl)) return;

            // The copy starts from the current tag, so other keys carry over unless the helper
            // removes them.
            CompoundTag config = dl.getSourceConfig().copy();
            DieselCompatHelper.setMultiStructureMode(config, pkt.multi);
            dl.setSourceConfig(config);
            // The config is set first, then marked for saving, then sent, so clients receive the
            // stored mode.
            dl.setChanged();
            dl.sendData();
        });
    }
}
