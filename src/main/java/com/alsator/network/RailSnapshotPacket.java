/*
 * Sends a rail network snapshot from server to client as an NBT tag, along with a flag that says
 * whether topology was included. The flag is used on both sides. On the server it chooses what
 * RailSnapshot.write serialises. On the client it goes, together with the snapshot decoded by
 * RailSnapshot.read, to ClientRailNetwork.accept on the main thread.
 */
package com.alsator.network;

import com.alsator.train.smart.ClientRailNetwork;
import com.alsator.train.smart.RailSnapshot;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class RailSnapshotPacket implements CustomPacketPayload
{
    public static final Type<RailSnapshotPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "rail_snapshot"));
    public static final StreamCodec<FriendlyByteBuf, RailSnapshotPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> packet.encode(buf), RailSnapshotPacket::new);

    private final boolean includesTopology;
    private final CompoundTag payload;

    public RailSnapshotPacket(RailSnapshot snapshot, boolean includesTopology)
    {
        this.includesTopology = includesTopology;
        // Serialisation happens once, at construction, so the packet holds a finished tag rather
        // than the live snapshot.
        this.payload = snapshot.write(includesTopology);
    }

    public RailSnapshotPacket(FriendlyByteBuf buf)
    {
        this.includesTopology = buf.readBoolean();
        // Fields are read in the order encode writes them: the flag first, then the tag.
        this.payload = buf.readNbt();
    }

    public void encode(FriendlyByteBuf buf)
    {
        buf.writeBoolean(includesTopology);
        buf.writeNbt(payload);
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }

    public static void handle(RailSnapshotPacket packet, IPayloadContext context)
    {
        context.enqueueWork(() ->
        {
            // A null tag from readNbt ends handling here instead of reaching RailSnapshot.read.
            if(packet.payload == null)
                return;
            ClientRailNetwork.accept(RailSnapshot.read(packet.payload), packet.includesTopology);
        });
    }
}
