/*
 * Carries one scan's readings from server to client: a position, a content hash, four arrays
 * indexed by component, and a separate history array. All of these are handed unchanged to
 * NetscanClient.acceptLive on the client's main thread. The encoder writes a single count and then
 * interleaves the four arrays one component at a time, so the arrays must share a length. The
 * decoder rebuilds all four from that one count. History follows with a count of its own.
 */
package com.alsator.network;

import com.alsator.netscan.client.NetscanClient;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> Client: a snapshot of every rotating component in one scan,
 * handed to {@link NetscanClient}. Always carries the full per-component
 * arrays, never a delta.
 */
public class NetscanLivePacket implements CustomPacketPayload {

    public static final Type<NetscanLivePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "netscan_live"));

    public static final StreamCodec<FriendlyByteBuf, NetscanLivePacket> STREAM_CODEC =
            StreamCodec.of((b, p) -> p.encode(b), NetscanLivePacket::new);

    private final BlockPos pos;
    private final int contentHash;
    private final float[] speeds;
    private final float[] stresses;
    private final float[] capacities;
    private final boolean[] overStressed;
    /** History values; never null (an empty array when none were given). */
    private final float[] history;

    public NetscanLivePacket(BlockPos pos, int contentHash, float[] speeds, float[] stresses,
                             float[] capacities, boolean[] overStressed, float[] history) {
        this.pos = pos;
        this.contentHash = contentHash;
        this.speeds = speeds;
        this.stresses = stresses;
        this.capacities = capacities;
        this.overStressed = overStressed;
        // Defaulted here because encode reads history.length. The other arrays get no such default
        // and must not be null.
        this.history = history != null ? history : new float[0];
    }

    public NetscanLivePacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.contentHash = buf.readInt();
        // One count sizes all four arrays. Each component is three floats and a boolean, so n = 2
        // means 2 × (4 + 4 + 4 + 1) = 26 bytes follow before the history count.
        int n = buf.readVarInt();
        this.speeds = new float[n];
        this.stresses = new float[n];
        this.capacities = new float[n];
        this.overStressed = new boolean[n];
        for (int i = 0; i < n; i++) {
            this.speeds[i] = buf.readFloat();
            this.stresses[i] = buf.readFloat();
            this.capacities[i] = buf.readFloat();
            this.overStressed[i] = buf.readBoolean();
        }
        int hn = buf.readVarInt();
        this.history = new float[hn];
        for (int i = 0; i < hn; i++) history[i] = buf.readFloat();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeInt(contentHash);
        // Only speeds.length is written and used as the loop bound. A shorter stresses, capacities
        // or overStressed array throws ArrayIndexOutOfBoundsException, and extra elements in a
        // longer one are not sent.
        buf.writeVarInt(speeds.length);
        for (int i = 0; i < speeds.length; i++) {
            buf.writeFloat(speeds[i]);
            buf.writeFloat(stresses[i]);
            buf.writeFloat(capacities[i]);
            buf.writeBoolean(overStressed[i]);
        }
        // An empty history writes a zero count and no floats.
        buf.writeVarInt(history.length);
        for (float f : history) buf.writeFloat(f);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(NetscanLivePacket pkt, IPayloadContext ctx) {
        // The arrays go to acceptLive as the same references the packet holds, without copying.
        ctx.enqueueWork(() -> NetscanClient.acceptLive(pkt.pos, pkt.contentHash,
                pkt.speeds, pkt.stresses, pkt.capacities, pkt.overStressed, pkt.history));
    }
}
