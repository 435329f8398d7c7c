/*
 * Carries a list of block entries tied to one entity id and hands them to CarriedDeviceClient on
 * the client. Each entry holds a position, an optional block state and an NBT tag. The stream
 * codec writes through encode and reads through the buffer constructor, so both must keep the same
 * field order. Handling is deferred to the main thread through enqueueWork.
 */
package com.alsator.network;

import com.alsator.client.train.CarriedDeviceClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

public class DeviceSyncPacket implements CustomPacketPayload {
    public static final Type<DeviceSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "device_sync"));

    public static final StreamCodec<FriendlyByteBuf, DeviceSyncPacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> packet.encode(buf), DeviceSyncPacket::new);

    private final int entityId;
    private final List<Entry> entries;

    public DeviceSyncPacket(int entityId, List<Entry> entries) {
        this.entityId = entityId;
        // List.copyOf keeps an unmodifiable snapshot and throws on a null element, so later
        // changes to the caller's list do not reach the packet.
        this.entries = List.copyOf(entries);
    }

    public DeviceSyncPacket(FriendlyByteBuf buf) {
        this.entityId = buf.readVarInt();
        int size = buf.readVarInt();
        List<Entry> decoded = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            BlockPos localPos = buf.readBlockPos();
            // A false flag stands for a null state, and no state id is read for that entry.
            boolean hasState = buf.readBoolean();
            // The id is the global block-state id written by Block.getId in encode and resolved
            // back here with stateById.
            BlockState state = hasState ? Block.stateById(buf.readVarInt()) : null;
            // readNbt can yield null, which is replaced by an empty tag, so a decoded Entry never
            // holds a null tag.
            CompoundTag tag = buf.readNbt();
            decoded.add(new Entry(localPos, state, tag != null ? tag : new CompoundTag()));
        }
        this.entries = decoded;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeVarInt(entries.size());
        for (Entry entry : entries) {
            buf.writeBlockPos(entry.localPos());
            buf.writeBoolean(entry.state() != null);
            if (entry.state() != null)
                buf.writeVarInt(Block.getId(entry.state()));
            buf.writeNbt(entry.tag());
        }
    }

    public int entityId() {
        return entityId;
    }

    public List<Entry> entries() {
        return entries;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DeviceSyncPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only the client applies the packet. On a dedicated server the queued task does
            // nothing, and CarriedDeviceClient is reached only inside this branch.
            if (FMLEnvironment.dist.isClient())
                CarriedDeviceClient.apply(packet);
        });
    }

    /**
     * state is null when the entry carries no block state. tag may be empty but is non-null after
     * decoding.
     */
    public record Entry(BlockPos localPos, @Nullable BlockState state, CompoundTag tag) {}
}
