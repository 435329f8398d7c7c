/*
 * Applies a client's hologram, redstone and scan settings to a holographic projector on the
 * server. The short constructor fills the redstone and scan fields with fixed defaults, so a
 * packet built from it also resets those options on the projector. The full constructor turns a
 * null channel id into an empty string so encode can always write it. The buffer constructor and
 * encode share one field order, and handle checks distance and ownership on the main thread before
 * writing every field and syncing the block to clients.
 */
package com.alsator.network;

import com.alsator.blockentity.HolographicProjectorBE;
import com.alsator.display.HologramSettings;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → Server: Updates the hologram settings on a holographic projector.
 */
public class HologramConfigPacket implements CustomPacketPayload {
    private final BlockPos pos;
    private final CompoundTag newSettings;
    private final boolean redstoneEnabled;
    private final String redstoneChannelId;
    private final float redstoneThreshold;
    private final boolean redstoneAbove;
    private final int redstoneMode;
    private final boolean scanEnabled;

    public static final Type<HologramConfigPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "hologram_config"));
    public static final StreamCodec<FriendlyByteBuf, HologramConfigPacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> packet.encode(buf), HologramConfigPacket::new);

    /**
     * Defaults are redstone off, empty channel, threshold 0, above true, mode 0 and scan off.
     * handle writes these onto the projector just as it would explicit values.
     */
    public HologramConfigPacket(BlockPos pos, CompoundTag newSettings) {
        this(pos, newSettings, false, "", 0.0f, true, 0, false);
    }

    public HologramConfigPacket(BlockPos pos, CompoundTag newSettings, boolean redstoneEnabled,
                                String redstoneChannelId, float redstoneThreshold, boolean redstoneAbove,
                                int redstoneMode, boolean scanEnabled) {
        this.pos = pos;
        this.newSettings = newSettings;
        this.redstoneEnabled = redstoneEnabled;
        // writeUtf needs a non-null string, so null becomes empty here and this field is never
        // null afterwards.
        this.redstoneChannelId = redstoneChannelId != null ? redstoneChannelId : "";
        this.redstoneThreshold = redstoneThreshold;
        this.redstoneAbove = redstoneAbove;
        this.redstoneMode = redstoneMode;
        this.scanEnabled = scanEnabled;
    }

    /**
     * Mirrors encode field for field. newSettings may come back null when no tag was written,
     * which handle checks for.
     */
    public HologramConfigPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.newSettings = buf.readNbt();
        this.redstoneEnabled = buf.readBoolean();
        this.redstoneChannelId = buf.readUtf();
        this.redstoneThreshold = buf.readFloat();
        this.redstoneAbove = buf.readBoolean();
        this.redstoneMode = buf.readVarInt();
        this.scanEnabled = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeNbt(newSettings);
        buf.writeBoolean(redstoneEnabled);
        buf.writeUtf(redstoneChannelId);
        buf.writeFloat(redstoneThreshold);
        buf.writeBoolean(redstoneAbove);
        buf.writeVarInt(redstoneMode);
        buf.writeBoolean(scanEnabled);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Each early return drops the request without any reply to the client.
     */
    public static void handle(HologramConfigPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            // Validate distance
            if (player.distanceToSqr(packet.pos.getX() + 0.5, 
                    packet.pos.getY() + 0.5, packet.pos.getZ() + 0.5) > 64) {
                return;
            }

            if (player.level().getBlockEntity(packet.pos) instanceof HolographicProjectorBE projector) {
                // Verify ownership
                UUID owner = projector.getOwnerUUID();
                // An unowned projector passes; otherwise only the owner or a player with
                // permission level 2 or higher may change it.
                if (owner != null && !owner.equals(player.getUUID()) && !player.hasPermissions(2)) {
                    return;
                }
                // Only the visual settings are optional, and the redstone and scan fields are
                // applied on every accepted packet.
                if (packet.newSettings != null) {
                    projector.setHologramSettings(HologramSettings.load(packet.newSettings));
                }
                projector.setRedstoneEnabled(packet.redstoneEnabled);
                projector.setRedstoneChannelId(packet.redstoneChannelId);
                projector.setRedstoneThreshold(packet.redstoneThreshold);
                projector.setRedstoneAbove(packet.redstoneAbove);
                projector.setRedstoneMode(packet.redstoneMode);
                projector.setScanEnabled(packet.scanEnabled);
                projector.setChanged();
                // The same state is passed twice because only block entity data changed; flag 3
                // notifies neighbours and sends the update to clients.
                player.level().sendBlockUpdated(packet.pos, projector.getBlockState(), projector.getBlockState(), 3);
            }
        });
    }
}
