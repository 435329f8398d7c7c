/*
 * Delivers one observer's block position and its damage voxel map to the client-side cache as a
 * custom network payload. The stream codec writes the position first and then the map as NBT, and
 * decoding reads them back in that same order. On receipt, the handler passes both values to the
 * client cache.
 */
package com.alsator.network;

import com.alsator.battle.DamageObserverVoxelMap;
import com.alsator.client.battle.ClientObserverVoxelCache;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class ObserverVoxelMapPayloadPacket implements CustomPacketPayload {
    public static final Type<ObserverVoxelMapPayloadPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "observer_voxel_map_payload"));

    /**
     * Encoding goes through encode() and decoding through the buffer constructor, so both must
     * keep the same field order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ObserverVoxelMapPayloadPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> packet.encode(buf),
                    ObserverVoxelMapPayloadPacket::new
            );

    private final BlockPos observerPos;
    private final DamageObserverVoxelMap voxelMap;

    public ObserverVoxelMapPayloadPacket(BlockPos observerPos, DamageObserverVoxelMap voxelMap) {
        this.observerPos = observerPos;
        this.voxelMap = voxelMap;
    }

    public ObserverVoxelMapPayloadPacket(RegistryFriendlyByteBuf buf) {
        this.observerPos = buf.readBlockPos();
        CompoundTag tag = buf.readNbt();
        // If readNbt yields null, the map stays null; otherwise it is rebuilt with the buffer's
        // registry access.
        this.voxelMap = tag == null ? null : DamageObserverVoxelMap.fromNbt(tag, buf.registryAccess());
    }

    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(this.observerPos);
        // A null map is written as an empty compound tag instead of null.
        buf.writeNbt(this.voxelMap == null ? new CompoundTag() : this.voxelMap.toNbt(buf.registryAccess()));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public BlockPos getObserverPos() {
        return this.observerPos;
    }

    public DamageObserverVoxelMap getVoxelMap() {
        return this.voxelMap;
    }

    public static void handle(ObserverVoxelMapPayloadPacket packet, IPayloadContext ctx) {
        // enqueueWork runs the cache update on the main thread rather than on the network thread.
        ctx.enqueueWork(() -> ClientObserverVoxelCache.acceptPayload(packet.observerPos, packet.voxelMap));
    }
}
