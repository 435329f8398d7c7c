/*
 * Carries one slice of a crown's map data from server to client. The compact constructor ties the
 * array lengths to the chunk count and the guess dimensions. `write` emits the fields in a fixed
 * order, and `read` takes them back in that same order. `read` bounds every count through `count`
 * before allocating, then builds the record through the constructor, so a decoded packet obeys the
 * same length rules as one built locally. `handle` defers the work to the game's main thread and
 * hands the packet to `CrownScreenAccess.mapData`.
 */
package com.alsator.chunkloader.net;

import com.alsator.chunkloader.CrownScreenAccess;
import com.alsator.chunkloader.core.CrownLaw;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One slice of a crown's map data, sent from server to client: the
 * crown's law, 64 sample bytes per listed chunk, a block of guesses
 * placed at (guessX, guessZ) with size guessW x guessH, and the chunks
 * held by other crowns.
 */
public record CrownMapDataPacket(BlockPos crown, CrownLaw law,
        long[] sampleChunks,
        byte[] samples,
        int guessX, int guessZ,
        int guessW, int guessH,
        byte[] guesses,
        long[] others)
        implements CustomPacketPayload {

    public static final int SLICE = 1024;

    /**
     * The most the decoder will read for each list.
     */
    public static final int MAX_CHUNKS = 4096;

    public static final Type<CrownMapDataPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath(
                    "create_stats", "crown_map_data"));

    /**
     * `write` and `read` must stay in step field for field, because neither side writes markers or
     * lengths for the raw byte blocks.
     */
    public static final StreamCodec<FriendlyByteBuf, CrownMapDataPacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> write(buf, packet), CrownMapDataPacket::read);

    /**
     * Rejects sample and guess arrays whose lengths do not match the
     * chunk count and guess dimensions.
     */
    public CrownMapDataPacket {
        // Each listed chunk owns exactly 64 sample bytes, so three chunks need 192 bytes.
        if (samples.length != sampleChunks.length * 64) {
            throw new IllegalArgumentException(
                    "crown_map_data: " + samples.length + " sample bytes for "
                            + sampleChunks.length + " chunks");
        }
        // A zero width or height is allowed and means an empty guesses array. A 4 x 3 block needs
        // exactly 12 bytes.
        if (guessW < 0 || guessH < 0 || guesses.length != guessW * guessH) {
            throw new IllegalArgumentException(
                    "crown_map_data: " + guesses.length + " guesses for "
                            + guessW + " x " + guessH);
        }
    }

    private static void write(FriendlyByteBuf buf, CrownMapDataPacket packet) {
        buf.writeBlockPos(packet.crown());
        buf.writeVarInt(packet.law().baseFePerTick());
        buf.writeVarInt(packet.law().growthPercent());
        buf.writeVarInt(packet.law().maxPerStation());
        buf.writeVarInt(packet.law().maxPerPlayer());
        buf.writeVarInt(packet.law().rideSeconds());
        // Only the chunk list gets a length prefix. The samples follow raw, and the reader derives
        // their length as count times 64.
        buf.writeVarInt(packet.sampleChunks().length);
        for (long chunk : packet.sampleChunks()) buf.writeLong(chunk);
        buf.writeBytes(packet.samples());
        buf.writeInt(packet.guessX());
        buf.writeInt(packet.guessZ());
        buf.writeVarInt(packet.guessW());
        buf.writeVarInt(packet.guessH());
        // The guesses go out raw as well, and the reader recomputes their length from guessW times
        // guessH.
        buf.writeBytes(packet.guesses());
        buf.writeVarInt(packet.others().length);
        for (long chunk : packet.others()) buf.writeLong(chunk);
    }

    /**
     * Every count read here is checked before anything is sized to
     * it, so a short payload cannot name a huge array.
     */
    private static CrownMapDataPacket read(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        CrownLaw law = new CrownLaw(buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
        int sampleCount = count(buf.readVarInt(), "sample chunks");
        long[] sampleChunks = new long[sampleCount];
        for (int i = 0; i < sampleCount; i++) sampleChunks[i] = buf.readLong();
        // With the count capped at `MAX_CHUNKS`, this allocates at most 4096 * 64 = 262144 bytes.
        byte[] samples = new byte[sampleCount * 64];
        buf.readBytes(samples);
        int guessX = buf.readInt();
        int guessZ = buf.readInt();
        int guessW = count(buf.readVarInt(), "guess columns");
        int guessH = count(buf.readVarInt(), "guess rows");
        // The product is capped as well as each side. A 100 x 100 block passes both dimension
        // checks, but its 10000 guesses are rejected here. `guessX` and `guessZ` are taken as any
        // int, with no check.
        byte[] guesses = new byte[count(guessW * guessH, "guesses")];
        buf.readBytes(guesses);
        int otherCount = count(buf.readVarInt(), "other crowns' chunks");
        long[] others = new long[otherCount];
        for (int i = 0; i < otherCount; i++) others[i] = buf.readLong();
        // The arrays were sized from the counts just read, so the constructor's length checks pass
        // on this path.
        return new CrownMapDataPacket(pos, law,
                sampleChunks, samples,
                guessX, guessZ, guessW, guessH, guesses, others);
    }

    /**
     * Accepts 0 through `MAX_CHUNKS` inclusive. A count of 4096 passes, while 4097 or a negative
     * value throws and aborts decoding of the whole packet.
     */
    private static int count(int n, String what) {
        if (n < 0 || n > MAX_CHUNKS) {
            throw new IllegalArgumentException(
                    "crown_map_data names " + n + " " + what + ", at most " + MAX_CHUNKS);
        }
        return n;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CrownMapDataPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> CrownScreenAccess.mapData(packet));
    }
}
