/*
 * Sends the time, a counted list of route tracks and, only when the flag is set, a counted list of
 * event log lines from server to client. Track encoding is delegated to RouteTrack.write and
 * RouteTrack.read, which must stay symmetric for the stream to stay aligned. handle queues
 * SurveyorClientBridge.call with the key "tracks" onto the game thread.
 */
package com.alsator.surveyor.network;

import com.alsator.surveyor.RouteEvents;
import com.alsator.surveyor.RouteTrack;
import com.alsator.surveyor.SurveyorClientBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Route tracks at a given time, server to client, together with the route event log.
 *
 *  <p>The log is only written when {@code logChanged} is set; otherwise the decoded log is empty. */
public record RouteTrackPacket(long time, List<RouteTrack> tracks, List<RouteEvents.Line> log, boolean logChanged) implements CustomPacketPayload {

    public static final Type<RouteTrackPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "route_tracks"));

    public static final StreamCodec<FriendlyByteBuf, RouteTrackPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeLong(p.time);
                buf.writeVarInt(p.tracks.size());
                for (RouteTrack track : p.tracks) RouteTrack.write(buf, track);
                // The flag is written before any log data so the decoder knows whether a log count
                // follows.
                buf.writeBoolean(p.logChanged);
                if (p.logChanged) {
                    buf.writeVarInt(p.log.size());
                    // Each line is written as time, pathway and text. writeUtf throws if the text
                    // exceeds 160 characters.
                    for (RouteEvents.Line line : p.log) { buf.writeLong(line.time()); buf.writeUUID(line.pathway()); buf.writeUtf(line.text(), 160); }
                }
            },
            buf -> {
                long time = buf.readLong();
                // The decoder reads at most 512 tracks and 64 log lines, so writers must stay
                // within these counts to keep the stream aligned.
                int n = Math.min(buf.readVarInt(), 512);
                List<RouteTrack> tracks = new ArrayList<>(n);
                for (int i = 0; i < n; i++) tracks.add(RouteTrack.read(buf));
                boolean logChanged = buf.readBoolean();
                // With logChanged false this stays empty: a packet built with three log lines but
                // the flag unset decodes with an empty log.
                List<RouteEvents.Line> log = new ArrayList<>();
                if (logChanged) {
                    int m = Math.min(buf.readVarInt(), 64);
                    for (int i = 0; i < m; i++) log.add(new RouteEvents.Line(buf.readLong(), buf.readUUID(), buf.readUtf(160)));
                }
                return new RouteTrackPacket(time, tracks, log, logChanged);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RouteTrackPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> SurveyorClientBridge.call("tracks", RouteTrackPacket.class, packet));
    }
}
