/*
 * Lets a client set the fuel reserve mode of a display link on the server. The packet carries a
 * position, an on/off flag and a fuel type name of at most 32 characters. The server checks reach
 * and the block entity type, then rewrites the link's source config through DieselCompatHelper and
 * saves and syncs the block.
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
 * Cliente → servidor: configura o modo "Reserva de Combustível" numa Display Link,
 * escrevendo os valores diretamente no sourceConfig do bloco.
 */
public class DisplayLinkDieselFuelReservePacket implements CustomPacketPayload {

    public static final Type<DisplayLinkDieselFuelReservePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "display_link_diesel_fuel_reserve"));

    public static final StreamCodec<FriendlyByteBuf, DisplayLinkDieselFuelReservePacket> STREAM_CODEC =
            StreamCodec.of((buf, pkt) -> pkt.encode(buf), DisplayLinkDieselFuelReservePacket::new);

    private final BlockPos pos;
    private final boolean enabled;
    private final String fuelType;

    public DisplayLinkDieselFuelReservePacket(BlockPos pos, boolean enabled, String fuelType) {
        this.pos = pos;
        this.enabled = enabled;
        this.fuelType = fuelType;
    }

    public DisplayLinkDieselFuelReservePacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.enabled = buf.readBoolean();
        // The 32-character limit matches encode. readUtf refuses a longer string, and writeUtf
        // throws when asked to send one.
        this.fuelType = buf.readUtf(32);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeBoolean(enabled);
        buf.writeUtf(fuelType, 32);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DisplayLinkDieselFuelReservePacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (player == null) return;
            // 64.0 is a squared distance, which limits edits to players within 8 blocks of the
            // block's centre. Farther requests are dropped silently.
            if (player.distanceToSqr(pkt.pos.getX() + 0.5, pkt.pos.getY() + 0.5, pkt.pos.getZ() + 0.5) > 64.0) return;
            if (!(player.level().getBlockEntity(pkt.pos) instanceof DisplayLinkBlockEntity dl)) return;

            // The helper edits a copy of the current config, and the whole tag is then handed back
            // through setSourceConfig.
            CompoundTag config = dl.getSourceConfig().copy();
            DieselCompatHelper.setFuelReserveMode(config, pkt.enabled, pkt.fuelType);
            dl.setSourceConfig(config);
            // setChanged marks the block entity for saving, and sendData then pushes the new
            // config to clients.
            dl.setChanged();
            dl.sendData();
        });
    }
}
