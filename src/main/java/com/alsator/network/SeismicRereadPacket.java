/*
 * Sends the rig position and the client's held maps from client to server, and hands them to the
 * scanner block entity there. The encoder filters and caps the list and writes its count before
 * the entries. The decoder checks that count before reading any entries and returns an
 * unmodifiable list. The handler resolves a loaded SeismicScannerBE on the server thread and calls
 * reread with the sending player.
 */
package com.alsator.network;

import com.alsator.blockentity.SeismicScannerBE;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: the maps this client holds for a rig, handed to the rig so it can
 * read them again for this player. At most 32 entries travel; the encoder drops the
 * rest and any whose station name is too long, and the decoder rejects a longer list.
 */
public record SeismicRereadPacket(BlockPos rig, List<Held> held) implements CustomPacketPayload {

    public static final Type<SeismicRereadPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "seismic_reread"));

    /** One held map: its station and a timestamp. */
    public record Held(String station, long at) {}

    public static final StreamCodec<FriendlyByteBuf, SeismicRereadPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeBlockPos(pkt.rig());
                // Entries are filtered into a separate list first, so the count written next
                // matches the entries that actually follow.
                List<Held> kept = new ArrayList<>();
                for (Held held : pkt.held()) {
                    // Entries skipped for a long name don't count toward 32. For example, with 40
                    // entries where the 2nd and 5th are too long, the first 32 that fit are sent,
                    // all drawn from the first 34.
                    if (kept.size() >= 32) break;
                    if (held.station().length() <= SeismicVeinsPacket.MAX_STATION) kept.add(held);
                }
                // The count is written after filtering, so the decoder's range check never fails
                // on a list this encoder produced.
                buf.writeVarInt(kept.size());
                for (Held held : kept) {
                    buf.writeUtf(held.station(), SeismicVeinsPacket.MAX_STATION);
                    buf.writeLong(held.at());
                }
            },
            buf -> {
                BlockPos rig = buf.readBlockPos();
                int n = buf.readVarInt();
                // Throwing here aborts decoding of the whole payload instead of allocating for a
                // negative or oversized count.
                if (n < 0 || n > 32) throw new IllegalArgumentException(
                        "seismic_reread names " + n + " maps, at most 32");
                // The capacity is bounded by the check above, at most 32.
                List<Held> held = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    held.add(new Held(buf.readUtf(SeismicVeinsPacket.MAX_STATION), buf.readLong()));
                }
                // List.copyOf hands the record an unmodifiable list.
                return new SeismicRereadPacket(rig, List.copyOf(held));
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SeismicRereadPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)
                    || !(player.level() instanceof ServerLevel level)) return;
            if (!level.isLoaded(pkt.rig())) return;
            if (!(level.getBlockEntity(pkt.rig()) instanceof SeismicScannerBE rig)) return;
            rig.reread(player, pkt.held());
        });
    }
}
