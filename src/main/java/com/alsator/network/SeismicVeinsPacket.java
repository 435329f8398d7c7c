/*
 * Sends from server to client the veins a rig revealed: each vein has a label, colour, counts, a
 * centre, a cell size and a list of packed cells. The encoder caps the vein count, sends an
 * over-long station as empty, keeps only two flag bits, and shares one cell budget across all
 * veins. The decoder applies the same caps and clamps so that bad counts cannot make it allocate
 * more. The handler passes the decoded record to SeismicReveals on the client thread.
 */
package com.alsator.network;

import com.alsator.seismic.client.SeismicReveals;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: the veins a rig revealed, with the time of the impact, the station
 * and flags, handed to {@link SeismicReveals}.
 */
public record SeismicVeinsPacket(BlockPos rig, long impactAt, String station, int flags, List<Vein> veins)
        implements CustomPacketPayload {
    /** Flag bit: this packet is a replay. */
    public static final int REPLAY = 2;
    /** Flag bit: this packet opens. */
    public static final int OPENS = 1;

    /**
     * The cap on how many veins are encoded or decoded in one packet.
     */
    public static final int MAX_VEINS = 96;
    /**
     * The total cell budget for the whole packet, which the encoder and decoder share across all
     * veins.
     */
    public static final int MAX_CELLS = 16384;
    /**
     * The label length limit used on both sides. An over-long label is cut to this limit first.
     */
    private static final int MAX_LABEL = 32;
    public static final int MAX_STATION = 256;

    public static final CustomPacketPayload.Type<SeismicVeinsPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "seismic_veins"));

    public static final StreamCodec<FriendlyByteBuf, SeismicVeinsPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeBlockPos(pkt.rig());
                buf.writeLong(pkt.impactAt());
                // An over-long station would fail to encode; it is sent empty instead.
                buf.writeUtf(pkt.station().length() <= MAX_STATION ? pkt.station() : "",
                        MAX_STATION);
                // Only the OPENS and REPLAY bits survive, so a flags value of 7 goes out as 3.
                buf.writeByte(pkt.flags() & 3);
                int kept = Math.min(MAX_VEINS, pkt.veins().size());
                buf.writeVarInt(kept);
                // The cell cap is shared by all veins, not per vein.
                int cells = MAX_CELLS;
                for (int i = 0; i < kept; i++) {
                    Vein vein = pkt.veins().get(i);
                    buf.writeUtf(vein.label().length() <= MAX_LABEL ? vein.label()
                            : vein.label().substring(0, MAX_LABEL), MAX_LABEL);
                    buf.writeInt(vein.colour());
                    buf.writeVarInt(vein.count());
                    buf.writeVarInt(vein.echo());
                    buf.writeFloat(vein.cx());
                    buf.writeFloat(vein.cy());
                    buf.writeFloat(vein.cz());
                    buf.writeByte(vein.cell());
                    // Each vein takes what is left of the budget. For example, if the first vein
                    // has 16000 cells and the second has 1000, the second sends only 384 and any
                    // later vein sends 0.
                    int drawn = Math.max(0, Math.min(cells, vein.cells().length));
                    cells -= drawn;
                    buf.writeVarInt(drawn);
                    for (int j = 0; j < drawn; j++) {
                        int c = vein.cells()[j];
                        // Each component byte, from 0 to 255, is shifted down by 128 to fit a
                        // signed byte. For cell 0x0A8040, this writes -118, 0 and -64, and any
                        // bits above the low 24 are lost.
                        buf.writeByte(((c >>> 16) & 0xff) - 128);
                        buf.writeByte(((c >>> 8) & 0xff) - 128);
                        buf.writeByte((c & 0xff) - 128);
                    }
                }
            },
            buf -> {
                BlockPos rig = buf.readBlockPos();
                long impactAt = buf.readLong();
                String station = buf.readUtf(MAX_STATION);
                int flags = buf.readByte() & 3;
                // A negative count becomes 0 and a count over 96 becomes 96.
                int n = Math.min(MAX_VEINS, Math.max(0, buf.readVarInt()));
                List<Vein> veins = new ArrayList<>(n);
                int cells = MAX_CELLS;
                for (int i = 0; i < n; i++) {
                    String label = buf.readUtf(MAX_LABEL);
                    int colour = buf.readInt();
                    int count = buf.readVarInt();
                    int echo = buf.readVarInt();
                    float cx = buf.readFloat(), cy = buf.readFloat(), cz = buf.readFloat();
                    // readByte is signed, so the value is clamped into 1..8. A 0 or negative value
                    // becomes 1, and 20 becomes 8.
                    int cell = Math.max(1, Math.min(8, buf.readByte()));
                    // The claimed cell count is bounded by the remaining budget, so all packed
                    // arrays together never exceed 16384 entries.
                    int m = Math.min(cells, Math.max(0, buf.readVarInt()));
                    cells -= m;
                    int[] packed = new int[m];
                    for (int j = 0; j < m; j++) {
                        // This reverses the encoder's offset: -118 + 128 gives 10 again, so every
                        // component ends up between 0 and 255.
                        packed[j] = ((buf.readByte() + 128) << 16)
                                | ((buf.readByte() + 128) << 8) | (buf.readByte() + 128);
                    }
                    veins.add(new Vein(label, colour, count, echo, cx, cy, cz, cell, packed));
                }
                return new SeismicVeinsPacket(rig, impactAt, station, flags, List.copyOf(veins));
            });

    /**
     * A shorter constructor with an empty station and no flags set.
     */
    public SeismicVeinsPacket(BlockPos rig, long at, List<Vein> veins) {
        this(rig, at, "", 0, veins);
    }

    public boolean replay() {
        return (flags & REPLAY) != 0;
    }

    public boolean opens() {
        return (flags & OPENS) != 0;
    }

    /** {@code cells} pack x, y and z as one byte each. */
    public record Vein(String label, int colour, int count, int echo,
                       float cx, float cy, float cz, int cell, int[] cells) {}

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SeismicVeinsPacket pkt, IPayloadContext ctx) {
        // The whole record is handed over unchanged on the client's main thread.
        ctx.enqueueWork(() -> SeismicReveals.accept(pkt));
    }
}
