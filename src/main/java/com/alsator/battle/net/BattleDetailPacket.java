/*
 * Sends a ship's lost-block detail and its list of build places to the client, where the handler
 * passes it through BattleClientBridge to the client hook. The four arrays go out as
 * length-prefixed blobs, and the places as a count followed by fixed-order fields. The decoder
 * reads everything back in exactly that order.
 */
package com.alsator.battle.net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: a ship's deeper view — which of its blocks are down and how
 * long ago, and the places it was built from. Parallel arrays keep the blob
 * dense: {@code ageTicks[i]} belongs to {@code lost[i]}.
 */
public record BattleDetailPacket(String key, int lostVersion,
                                 int[] lost, int[] ageTicks, byte[] causes, int[] burning,
                                 List<PlaceLine> places) implements CustomPacketPayload {

    /**
     * The decoder accepts at most this many entries in each of lost, ageTicks, causes and burning.
     * A longer array makes decoding fail, so senders must keep every array at or under 4096
     * entries.
     */
    public static final int MAX_LOST = 4096;
    public static final CustomPacketPayload.Type<BattleDetailPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "battle_detail"));
    public static final StreamCodec<FriendlyByteBuf, BattleDetailPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUtf(p.key, 128);
                buf.writeVarInt(p.lostVersion);
                buf.writeVarIntArray(p.lost);
                buf.writeVarIntArray(p.ageTicks);
                // causes travels as raw bytes, one byte per entry, with no varint encoding.
                buf.writeByteArray(p.causes);
                buf.writeVarIntArray(p.burning);
                // the reader stops after 64 places, so never send more
                int np = Math.min(64, p.places.size());
                buf.writeVarInt(np);
                for (int i = 0; i < np; i++) {
                    PlaceLine pl = p.places.get(i);
                    buf.writeVarInt(pl.id);
                    buf.writeUtf(pl.name, 96);
                    // kind is written as a single byte and read back signed, so only values from
                    // -128 to 127 round-trip; for example, 200 arrives as -56.
                    buf.writeByte(pl.kind);
                    buf.writeVarInt(pl.size);
                    buf.writeVarInt(pl.anchor);
                }
            },
            buf -> {
                String key = buf.readUtf(128);
                int lostVersion = buf.readVarInt();
                int[] lost = buf.readVarIntArray(MAX_LOST);
                int[] ageTicks = buf.readVarIntArray(MAX_LOST);
                byte[] causes = buf.readByteArray(MAX_LOST);
                int[] burning = buf.readVarIntArray(MAX_LOST);
                // The count is clamped again on read, which keeps the list preallocated below to
                // at most 64 entries whatever count the sender claims.
                int n = Math.min(64, buf.readVarInt());
                List<PlaceLine> places = new ArrayList<>(n);
                for (int i = 0; i < n; i++)
                    places.add(new PlaceLine(buf.readVarInt(), buf.readUtf(96), buf.readByte(),
                            buf.readVarInt(), buf.readVarInt()));
                return new BattleDetailPacket(key, lostVersion, lost, ageTicks, causes, burning, places);
            });

    public record PlaceLine(int id, String name, int kind, int size, int anchor) {}

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BattleDetailPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> BattleClientBridge.detail(pkt));
    }
}
