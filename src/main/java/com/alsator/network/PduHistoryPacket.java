/*
 * Ships a PDU's supply, demand and shed history from server to client, either whole or as one new
 * sample. The arrays, the range value and the full flag go to StatsClientHooks.handlePduHistory on
 * the client thread. The two builders, full and delta, differ only in the flag and in delta
 * wrapping its three values in one-element arrays.
 */
package com.alsator.network;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: PDU supply, demand and shed history.
 *
 * <p>Two shapes, one codec. A {@link #full full} packet carries a whole
 * history; a {@link #delta delta} carries a single sample. The decoder
 * rejects more than 300 samples.
 */
public record PduHistoryPacket(BlockPos pduPos, int range, boolean full,
                               short[] supply, short[] demand, byte[] shed
) implements CustomPacketPayload {

    public static final Type<PduHistoryPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "pdu_history"));

    public static final StreamCodec<FriendlyByteBuf, PduHistoryPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pduPos());
                buf.writeVarInt(p.range());
                buf.writeBoolean(p.full());
                // The sample count comes from supply alone, so demand and shed must be at least
                // that long or encoding throws on a missing index.
                int n = p.supply().length;
                buf.writeVarInt(n);
                // Samples are interleaved as short, short, byte, five bytes each, so 300 samples
                // take 1500 bytes after the header.
                for (int i = 0; i < n; i++) {
                    buf.writeShort(p.supply()[i]);
                    buf.writeShort(p.demand()[i]);
                    buf.writeByte(p.shed()[i]);
                }
            },
            buf -> {
                BlockPos pos = buf.readBlockPos();
                int range = buf.readVarInt();
                boolean full = buf.readBoolean();
                int n = buf.readVarInt();
                // The count is checked before any array is allocated, so an out-of-range count
                // never sizes the arrays. Senders must therefore keep full histories to 300
                // samples or fewer.
                if (n < 0 || n > 300) {
                    throw new DecoderException("PDU history sample count out of range: " + n);
                }
                short[] supply = new short[n], demand = new short[n];
                byte[] shed = new byte[n];
                for (int i = 0; i < n; i++) {
                    supply[i] = buf.readShort();
                    demand[i] = buf.readShort();
                    shed[i] = buf.readByte();
                }
                return new PduHistoryPacket(pos, range, full, supply, demand, shed);
            }
    );

    public static PduHistoryPacket full(BlockPos pos, int range,
                                        short[] supply, short[] demand, byte[] shed) {
        return new PduHistoryPacket(pos, range, true, supply, demand, shed);
    }

    public static PduHistoryPacket delta(BlockPos pos, int range,
                                         short supply, short demand, byte shed) {
        // A delta always encodes with a sample count of 1.
        return new PduHistoryPacket(pos, range, false,
                new short[]{supply}, new short[]{demand}, new byte[]{shed});
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(PduHistoryPacket p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> StatsClientHooks.handlePduHistory(
                p.pduPos(), p.range(), p.full(), p.supply(), p.demand(), p.shed()));
    }
}
