/*
 * Carries a client's edit of a Mk3 hologram projector to the server: two settings tags plus the
 * redstone and scan options. encode and decode write and read the record's components in one fixed
 * order. handle applies them on the main thread, but only after checking that the sender is a
 * server player within reach of a projector block entity they own or may edit. After applying the
 * changes, it marks the block entity changed and pushes a block update so clients see the new
 * state.
 */
package com.alsator.network;

import com.alsator.display.HologramSettings;
import com.alsator.holomk3.HoloMk3Settings;
import com.alsator.holomk3.HoloProjectorMk3BE;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HoloMk3ConfigPacket(
        BlockPos pos,
        CompoundTag mk3,
        CompoundTag hologram,
        boolean redstoneEnabled,
        String redstoneChannelId,
        float redstoneThreshold,
        boolean redstoneAbove,
        int redstoneMode,
        boolean scanEnabled) implements CustomPacketPayload {

    public static final Type<HoloMk3ConfigPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "holo_mk3_config"));

    public static final StreamCodec<FriendlyByteBuf, HoloMk3ConfigPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> packet.encode(buf),
            HoloMk3ConfigPacket::decode);

    private void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeNbt(mk3);
        buf.writeNbt(hologram);
        buf.writeBoolean(redstoneEnabled);
        buf.writeUtf(redstoneChannelId);
        buf.writeFloat(redstoneThreshold);
        buf.writeBoolean(redstoneAbove);
        buf.writeVarInt(redstoneMode);
        buf.writeBoolean(scanEnabled);
    }

    /**
     * Argument order must match encode exactly. A tag that reads back as null is passed through,
     * and handle treats it as leave unchanged.
     */
    private static HoloMk3ConfigPacket decode(FriendlyByteBuf buf) {
        return new HoloMk3ConfigPacket(
                buf.readBlockPos(),
                buf.readNbt(),
                buf.readNbt(),
                buf.readBoolean(),
                buf.readUtf(),
                buf.readFloat(),
                buf.readBoolean(),
                buf.readVarInt(),
                buf.readBoolean());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(HoloMk3ConfigPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // Squared distance from the block centre, so 64.0 means within 8 blocks. For example,
            // standing 6 blocks off on x and 6 on z gives 72, and the request is rejected.
            if (player.distanceToSqr(packet.pos.getX() + 0.5, packet.pos.getY() + 0.5, packet.pos.getZ() + 0.5) > 64.0) {
                return;
            }
            if (!(player.level().getBlockEntity(packet.pos) instanceof HoloProjectorMk3BE proj)) {
                return;
            }
            UUID owner = proj.getOwnerUUID();
            // A projector with no owner can be edited by anyone in range. Otherwise only the
            // owner, or a player with permission level 2 or higher, gets past this check.
            if (owner != null && !owner.equals(player.getUUID()) && !player.hasPermissions(2)) {
                return;
            }
            // A null tag leaves that group of settings untouched, while the redstone and scan
            // fields below are overwritten on every accepted packet.
            if (packet.mk3 != null) {
                proj.setMk3Settings(HoloMk3Settings.load(packet.mk3));
            }
            if (packet.hologram != null) {
                proj.setHologramSettings(HologramSettings.load(packet.hologram));
            }
            proj.setRedstoneEnabled(packet.redstoneEnabled);
            proj.setRedstoneChannelId(packet.redstoneChannelId);
            proj.setRedstoneThreshold(packet.redstoneThreshold);
            proj.setRedstoneAbove(packet.redstoneAbove);
            proj.setRedstoneMode(packet.redstoneMode);
            proj.setScanEnabled(packet.scanEnabled);
            proj.setChanged();
            // Flag 3 notifies neighbours and sends the change to clients. Old and new state are
            // the same object because only block entity data changed.
            player.level().sendBlockUpdated(packet.pos, proj.getBlockState(), proj.getBlockState(), 3);
        });
    }
}
