/*
 * Carries a tuner's station list from the server to the client, keyed by the tuner's block
 * position. Each station is written as four capped strings, an int colour and three var-ints. The
 * list is cut to MAX_STATIONS on both write and read. On arrival the list is handed to
 * TunerSurveys on the client thread.
 */
package com.alsator.network;

import com.alsator.client.tuner.TunerSurveys;
import com.alsator.tuner.TunerStation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: the tuner's surveyed station list, handed to {@link TunerSurveys}. At most
 * {@value #MAX_STATIONS} stations, every string length-capped.
 */
public record TunerStationsPacket(BlockPos pos, List<TunerStation> stations) implements CustomPacketPayload {
    /**
     * Package-private so other packets in this package can refer to the same station limit.
     */
    static final int MAX_STATIONS = 96;
    private static final int MAX_TEXT = 256;

    public static final Type<TunerStationsPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "create_stats", "tuner_stations"));
    public static final StreamCodec<FriendlyByteBuf, TunerStationsPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeBlockPos(packet.pos);
                // The encoder silently keeps only the first 96 stations. For example, a survey of
                // 120 stations arrives as 96, with the rest dropped without error.
                int n = Math.min(MAX_STATIONS, packet.stations.size());
                buf.writeVarInt(n);
                for (int i = 0; i < n; i++) {
                    TunerStation s = packet.stations.get(i);
                    // Per-station field order: id, labelKey, subLabel, icon, then colour as a
                    // fixed 4-byte int, then minRange, style and dial as var-ints. The reader
                    // below must consume them in exactly this sequence.
                    buf.writeUtf(s.id(), MAX_TEXT);
                    buf.writeUtf(s.labelKey(), MAX_TEXT);
                    buf.writeUtf(s.subLabel(), MAX_TEXT);
                    buf.writeUtf(s.icon(), MAX_TEXT);
                    buf.writeInt(s.colour());
                    buf.writeVarInt(s.minRange());
                    buf.writeVarInt(s.style());
                    buf.writeVarInt(s.dial());
                }
            },
            buf -> {
                BlockPos pos = buf.readBlockPos();
                // The count read off the wire is clamped to the range 0 to 96. A negative count
                // gives an empty list, and a huge count cannot size the ArrayList beyond 96.
                int n = Math.min(MAX_STATIONS, Math.max(0, buf.readVarInt()));
                List<TunerStation> out = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    out.add(new TunerStation(
                        buf.readUtf(MAX_TEXT), buf.readUtf(MAX_TEXT), buf.readUtf(MAX_TEXT), buf.readUtf(MAX_TEXT),
                        buf.readInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()
                    ));
                }
                // List.copyOf makes the received list unmodifiable before it reaches the client
                // code.
                return new TunerStationsPacket(pos, List.copyOf(out));
            }
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TunerStationsPacket packet, IPayloadContext context) {
        // Runs on the client main thread, so TunerSurveys is only touched from there.
        context.enqueueWork(() -> TunerSurveys.receive(packet.pos, packet.stations));
    }
}
