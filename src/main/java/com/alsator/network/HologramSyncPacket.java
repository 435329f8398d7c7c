/*
 * Server-to-client packet pairing a block position with two NBT tags, one for hologram settings
 * and one for channel data. The buffer constructor reads the position and both tags in the same
 * order encode writes them. Either tag may read back as null if null was written, so anything
 * reading these fields must allow for that.
 */
package com.alsator.network;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → Client: Syncs hologram settings and channel data.
 */
public class HologramSyncPacket implements CustomPacketPayload {
    private final BlockPos pos;
    private final CompoundTag hologramSettingsTag;
    private final CompoundTag channelDataTag;

    /**
     * Id create_stats:hologram_sync, separate from the hologram_config id used for
     * client-to-server edits.
     */
    public static final Type<HologramSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "hologram_sync"));
    public static final StreamCodec<FriendlyByteBuf, HologramSyncPacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> packet.encode(buf), HologramSyncPacket::new);

    public HologramSyncPacket(BlockPos pos, CompoundTag hologramSettingsTag,
            CompoundTag channelDataTag) {
        this.pos = pos;
        this.hologramSettingsTag = hologramSettingsTag;
        this.channelDataTag = channelDataTag;
    }

    /**
     * Order must stay position, settings tag, channel tag to match encode.
     */
    public HologramSyncPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.hologramSettingsTag = buf.readNbt();
        this.channelDataTag = buf.readNbt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeNbt(hologramSettingsTag);
        buf.writeNbt(channelDataTag);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(HologramSyncPacket packet, IPayloadContext context) {
    }
}
