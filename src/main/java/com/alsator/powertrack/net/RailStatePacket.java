/*
 * Carries one track graph's id, a fingerprint int and a list of per-section states (state, feeder
 * count, car count, flow) to the client, then hands the decoded record to ClientRail.acceptStates
 * on the main thread. The encoder and decoder walk the same fields in the same order with no field
 * names on the wire, so the two lambdas must be edited together.
 */
package com.alsator.powertrack.net;

import com.alsator.powertrack.SectionView;
import com.alsator.powertrack.client.ClientRail;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: one track graph's per-section state, with at most {@code 4096} sections
 * per payload.
 */
public record RailStatePacket(UUID graph, int fingerprint, List<SectionView> sections) implements CustomPacketPayload {
    /** Section cap; both encode and decode clamp to it. */
    public static final int MAX_SECTIONS = 4096;

    public static final Type<RailStatePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "power_track_state"));
    public static final StreamCodec<FriendlyByteBuf, RailStatePacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUUID(p.graph());
                buf.writeInt(p.fingerprint());
                // Sections past the cap are dropped, and the clamped count is what gets written,
                // so the decoder reads exactly the entries that were sent; 5000 sections send
                // 4096.
                final int n = Math.min(MAX_SECTIONS, p.sections().size());
                buf.writeVarInt(n);
                for (int i = 0; i < n; i++) {
                    final SectionView v = p.sections().get(i);
                    // writeByte keeps only the low 8 bits of the state value.
                    buf.writeByte(v.state());
                    buf.writeVarInt(v.feeders());
                    buf.writeVarInt(v.cars());
                    buf.writeVarInt(v.flow());
                }
            },
            buf -> {
                final UUID graph = buf.readUUID();
                final int fp = buf.readInt();
                // Clamping the incoming count bounds the list's initial capacity whatever number
                // arrives on the wire.
                final int n = Math.min(MAX_SECTIONS, buf.readVarInt());
                final List<SectionView> sections = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    // floorMod maps the signed byte into 0..3, so a byte of -1 becomes 3 and 6
                    // becomes 2.
                    sections.add(new SectionView(Math.floorMod(buf.readByte(), 4),
                            buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
                }
                return new RailStatePacket(graph, fp, sections);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RailStatePacket p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientRail.acceptStates(p));
    }
}
