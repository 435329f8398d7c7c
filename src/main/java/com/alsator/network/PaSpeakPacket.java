/*
 * Carries one utterance from server to client as a list of clip names, a severity ordinal and
 * playback settings, and passes the decoded packet to PaVoicePlayer.accept on the client thread.
 * The server builds it with of from an Utterance, or with silence. Limits are applied only in the
 * decoder, so values built on the server are sent as given and bounded on arrival.
 */
package com.alsator.network;

import com.alsator.alarm.annunciator.AlarmSeverity;
import com.alsator.client.PaVoicePlayer;
import com.alsator.pa.Utterance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: play one utterance's clips at {@code pos}.
 *
 * <p>On decode, volume is clamped to 0..1, pitch to 0.5..2 and
 * {@code range} to 1..256; at most 64 clips are kept.
 */
public record PaSpeakPacket(BlockPos pos, List<String> clips, int severity,
                            boolean stopFirst, float volume, float pitch, int range)
        implements CustomPacketPayload {

    public static final Type<PaSpeakPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "pa_speak"));

    public static final StreamCodec<FriendlyByteBuf, PaSpeakPacket> STREAM_CODEC =
            StreamCodec.of(PaSpeakPacket::encode, PaSpeakPacket::decode);

    public static PaSpeakPacket of(BlockPos pos, Utterance utterance,
                                   boolean stopFirst, float volume, float pitch, int range) {
        // Severity travels as the enum ordinal, and severityValue turns it back into an
        // AlarmSeverity.
        return new PaSpeakPacket(pos, utterance.clips(), utterance.severity().ordinal(),
                stopFirst, volume, pitch, range);
    }

    /** An empty utterance with {@code stopFirst} set. */
    public static PaSpeakPacket silence(BlockPos pos) {
        // Volume 1, pitch 1 and range 16 all lie inside the decode clamps, so they arrive
        // unchanged.
        return new PaSpeakPacket(pos, List.of(), 0, true, 1f, 1f, 16);
    }

    private static void encode(FriendlyByteBuf buf, PaSpeakPacket p) {
        buf.writeBlockPos(p.pos);
        buf.writeVarInt(p.clips.size());
        for (String c : p.clips) buf.writeUtf(c, 48);
        buf.writeVarInt(p.severity);
        buf.writeBoolean(p.stopFirst);
        buf.writeFloat(p.volume);
        buf.writeFloat(p.pitch);
        buf.writeVarInt(p.range);
    }

    private static PaSpeakPacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        int n = buf.readVarInt();
        // The capacity is capped at 64 because no more than that are ever added.
        List<String> clips = new ArrayList<>(Math.min(n, 64));
        // The loop still reads all n clips so the fields after the list stay aligned: with 70
        // clips sent, all 70 are read and the first 64 kept.
        for (int i = 0; i < n; i++) {
            String clip = buf.readUtf(48);
            if (i < 64) clips.add(clip);   // clips past 64 are read but dropped
        }
        int severity = buf.readVarInt();
        boolean stopFirst = buf.readBoolean();
        // The clamps work like this: a volume of 1.5 becomes 1, a pitch of 0.3 becomes 0.5, and a
        // range of 0 or 300 becomes 1 or 256.
        float volume = Math.max(0f, Math.min(1f, buf.readFloat()));
        float pitch = Math.max(0.5f, Math.min(2f, buf.readFloat()));
        int range = Math.max(1, Math.min(256, buf.readVarInt()));
        return new PaSpeakPacket(pos, clips, severity, stopFirst, volume, pitch, range);
    }

    /** Guarded lookup: an out-of-range ordinal wraps instead of throwing. */
    public AlarmSeverity severityValue() {
        AlarmSeverity[] values = AlarmSeverity.values();
        // floorMod keeps the index in 0..length-1 even for negative input, so -1 picks the last
        // severity and an ordinal equal to the count picks the first.
        return values[Math.floorMod(severity, values.length)];
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(PaSpeakPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> PaVoicePlayer.accept(pkt));
    }
}
