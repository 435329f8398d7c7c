/*
 * Server-to-client answer to a pick, carrying one verdict byte per chunk plus the crown, the
 * `drop` flag, the asked count and a `refusedAt` long. `of` turns a verdict list into ordinal
 * bytes, and `verdictList` turns the bytes back into verdicts. The enum's declaration order is
 * therefore the wire format: reordering or inserting constants changes what each byte decodes to.
 * `handle` passes the reply to `CrownScreenAccess.pickReply` on the client's main thread.
 */
package com.alsator.chunkloader.net;

import com.alsator.chunkloader.CrownScreenAccess;
import com.alsator.chunkloader.core.CrownPicks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server to client: the answer to a pick, one verdict byte (the
 * verdict's ordinal) per chunk, echoing the crown, `drop` and the
 * number of chunks asked.
 */
public record CrownPickReplyPacket(BlockPos crown, boolean drop, int asked, byte[] verdicts,
        long refusedAt) implements CustomPacketPayload {

    public static final Type<CrownPickReplyPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath(
                    "create_stats", "crown_pick_reply"));

    /** The verdict array is read with a cap of `CrownPickPacket.MAX`. */
    public static final StreamCodec<FriendlyByteBuf, CrownPickReplyPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeBlockPos(p.crown());
                        buf.writeBoolean(p.drop());
                        buf.writeVarInt(p.asked());
                        // Unlike the map data packet, `writeByteArray` adds its own length prefix.
                        // `asked` travels as a separate VarInt, independent of the array's length.
                        buf.writeByteArray(p.verdicts());
                        buf.writeLong(p.refusedAt());
                    },
                    buf -> new CrownPickReplyPacket(
                            buf.readBlockPos(),
                            buf.readBoolean(),
                            buf.readVarInt(),
                            buf.readByteArray(CrownPickPacket.MAX),
                            buf.readLong()));

    public static CrownPickReplyPacket of(BlockPos crown, boolean drop, int asked,
            List<CrownPicks.Verdict> verdicts, long refusedAt) {
        // One byte per verdict, in list order, so index i in the bytes lines up with index i in
        // the list.
        byte[] bytes = new byte[verdicts.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) verdicts.get(i).ordinal();
        }
        return new CrownPickReplyPacket(crown, drop, asked, bytes, refusedAt);
    }

    /** An out-of-range byte is read as STATION_DARK_FOR_GOOD. */
    public List<CrownPicks.Verdict> verdictList() {
        CrownPicks.Verdict[] all = CrownPicks.Verdict.values();
        List<CrownPicks.Verdict> out = new ArrayList<>(verdicts.length);
        for (byte b : verdicts) {
            // Masking undoes Java's signed byte, so a byte of -1 becomes 255. That is past the end
            // of `all` and falls back to the default verdict.
            int i = b & 0xFF;
            out.add(i < all.length ? all[i] : CrownPicks.Verdict.STATION_DARK_FOR_GOOD);
        }
        return out;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CrownPickReplyPacket packet, IPayloadContext context) {
        // The reply is queued to the client's main thread rather than handled on the network
        // thread.
        context.enqueueWork(() -> CrownScreenAccess.pickReply(packet));
    }
}
