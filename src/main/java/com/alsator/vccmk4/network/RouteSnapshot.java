/*
 * Flattens a Vcc4Route.View into a plain record that can be sent to the client, pairs it with the
 * pathways the player may pick, and encodes it field by field. Server code builds it with of,
 * passing the list from choices. write and read must agree exactly on field order, the cut
 * lengths, the +1 shifts and the caps of 64 stops and 32 choices, since nothing else marks where
 * one field ends.
 */
package com.alsator.vccmk4.network;

import com.alsator.surveyor.PathwayOps;
import com.alsator.surveyor.PathwayStore;
import com.alsator.surveyor.core.Pathway;
import com.alsator.vccmk4.route.Vcc4Route;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** One live route as sent to the client, together with the pathways the player
 *  may choose between. Strings are cut to fixed lengths on the wire. */
public record RouteSnapshot(
        boolean assigned,
        UUID pathway,
        String pathwayName,
        int colour,
        int state,
        String reason,
        float progress,
        float length,
        boolean closed,
        int nextStop,
        String nextStopName,
        float eta,
        String rules,
        float waitFraction,
        String waitText,
        int laps,
        float lastLap,
        boolean recording,
        boolean recordArmed,
        int recordedPoints,
        boolean learned,
        float cruiseOverride,
        int comfort,
        boolean startOnAssign,
        boolean horn,
        float[] stopS,   // positions of up to 64 stop nodes
        float plannedSpeed,
        float pathwayCruise,
        List<RouteSnapshot.Choice> choices,
        boolean hasSchedule,
        String schedule
) {
    /**
     * One pathway offered to the player; nodes holds its node count at the time choices was built.
     */
    public record Choice(UUID id, String name, int colour, int nodes) {}

    /**
     * Snapshot for a console with no route: -1 marks absent numbers (nextStop, eta, waitFraction,
     * lastLap, comfort), strings are empty and the stop and choice lists are empty, so the shifted
     * fields nextStop and comfort go out as 0.
     */
    public static final RouteSnapshot NONE = new RouteSnapshot(
            false, new UUID(0, 0), "", 0, 9, "", 0, 0, false,
            -1, "", -1, "", -1, "", 0, -1, false, false, 0, false, 0f, -1, true, true,
            new float[0], 0f, 6f, List.of(), false, "");

    public static RouteSnapshot of(Vcc4Route.View v, List<Choice> choices) {
        // Each stop in the view is taken as a double[] and only its first element is kept,
        // narrowed to float. No cap applies here; the 64-stop cap is applied in write.
        float[] s = new float[v.stops().size()];
        for (int i = 0; i < s.length; i++) s[i] = (float) v.stops().get(i)[0];
        return new RouteSnapshot(
                v.assigned(), v.pathway(), v.pathwayName(), v.colour(), v.state(),
                v.reason(), (float) v.progress(), (float) v.length(), v.closed(),
                v.nextStop(), v.nextStopName(), (float) v.eta(), v.rules(),
                v.waitFraction(), v.waitText(), v.laps(), (float) v.lastLap(),
                v.recording(), v.recordArmed(), v.recordedPoints(), v.learned(),
                (float) v.cruiseOverride(), v.comfort(), v.startOnAssign(), v.horn(),
                s, (float) v.plannedSpeed(), (float) v.pathwayCruise(), choices,
                v.hasSchedule(), v.schedule());
    }

    /** The player's editable pathways with at least two nodes, as choices (at most 32). */
    public static List<Choice> choices(ServerLevel level, ServerPlayer player) {
        // Choices keep the order given by PathwayStore.sortedFor for this player, so the first 32
        // in that order win. Example: 40 editable multi-node pathways yield the first 32, and a
        // one-node pathway is skipped without counting toward the cap.
        List<Choice> out = new ArrayList<>();
        for (Pathway p : PathwayStore.get(level).sortedFor(player.getUUID())) {
            if (!PathwayOps.mayEdit(player, p) || p.nodes().size() < 2) continue;
            out.add(new Choice(p.id(), p.name(), p.colour(), p.nodes().size()));
            if (out.size() >= 32) break;
        }
        return out;
    }

    public static void write(FriendlyByteBuf buf, RouteSnapshot s) {
        buf.writeBoolean(s.assigned);
        buf.writeUUID(s.pathway);
        // Each string is cut to the same limit passed to writeUtf, because writeUtf throws when a
        // string exceeds its limit; readUtf on the other side uses the same number.
        buf.writeUtf(cut(s.pathwayName, 48), 48);
        buf.writeVarInt(s.colour);
        buf.writeVarInt(s.state);
        buf.writeUtf(cut(s.reason, 96), 96);
        buf.writeFloat(s.progress);
        buf.writeFloat(s.length);
        buf.writeBoolean(s.closed);
        buf.writeVarInt(s.nextStop + 1);          // -1 = nothing ahead → 0..
        buf.writeUtf(cut(s.nextStopName, 48), 48);
        buf.writeFloat(s.eta);
        buf.writeUtf(cut(s.rules, 160), 160);
        buf.writeFloat(s.waitFraction);
        buf.writeUtf(cut(s.waitText, 160), 160);
        buf.writeVarInt(s.laps);
        buf.writeFloat(s.lastLap);
        buf.writeBoolean(s.recording);
        buf.writeBoolean(s.recordArmed);
        buf.writeVarInt(s.recordedPoints);
        buf.writeBoolean(s.learned);
        buf.writeFloat(s.cruiseOverride);
        buf.writeVarInt(s.comfort + 1);           // shifted so -1 is sent as 0
        buf.writeBoolean(s.startOnAssign);
        buf.writeBoolean(s.horn);
        // The count and the loop use the same cap, so the reader finds exactly as many floats as
        // announced; stops past the 64th are dropped.
        buf.writeVarInt(Math.min(64, s.stopS.length));
        for (int i = 0; i < Math.min(64, s.stopS.length); i++) buf.writeFloat(s.stopS[i]);
        buf.writeFloat(s.plannedSpeed);
        buf.writeFloat(s.pathwayCruise);
        // Choices are capped at 32 the same way, and each one is sent as id, name cut to 48,
        // colour and node count, in that order.
        buf.writeVarInt(Math.min(32, s.choices.size()));
        for (int i = 0; i < Math.min(32, s.choices.size()); i++) {
            Choice c = s.choices.get(i);
            buf.writeUUID(c.id);
            buf.writeUtf(cut(c.name, 48), 48);
            buf.writeVarInt(c.colour);
            buf.writeVarInt(c.nodes);
        }
        buf.writeBoolean(s.hasSchedule);
        buf.writeUtf(cut(s.schedule, 160), 160);
    }

    public static RouteSnapshot read(FriendlyByteBuf buf) {
        boolean assigned = buf.readBoolean();
        UUID pathway = buf.readUUID();
        String pathwayName = buf.readUtf(48);
        int colour = buf.readVarInt();
        int state = buf.readVarInt();
        String reason = buf.readUtf(96);
        float progress = buf.readFloat();
        float length = buf.readFloat();
        boolean closed = buf.readBoolean();
        // Undoes the writer's +1: a received 0 becomes -1, and a received 4 becomes stop 3.
        int nextStop = buf.readVarInt() - 1;
        String nextStopName = buf.readUtf(48);
        float eta = buf.readFloat();
        String rules = buf.readUtf(160);
        float waitFraction = buf.readFloat();
        String waitText = buf.readUtf(160);
        int laps = buf.readVarInt();
        float lastLap = buf.readFloat();
        boolean recording = buf.readBoolean();
        boolean recordArmed = buf.readBoolean();
        int recordedPoints = buf.readVarInt();
        boolean learned = buf.readBoolean();
        float cruiseOverride = buf.readFloat();
        // Same shift as nextStop: 0 on the wire is comfort -1.
        int comfort = buf.readVarInt() - 1;
        boolean startOnAssign = buf.readBoolean();
        boolean horn = buf.readBoolean();
        // The announced count is clamped to 0..64 before the array is allocated, so its size stays
        // within what write ever sends.
        int stops = Math.max(0, Math.min(64, buf.readVarInt()));
        float[] stopS = new float[stops];
        for (int i = 0; i < stops; i++) stopS[i] = buf.readFloat();
        float plannedSpeed = buf.readFloat();
        float pathwayCruise = buf.readFloat();
        // Same clamp for choices, to 0..32.
        int n = Math.max(0, Math.min(32, buf.readVarInt()));
        List<Choice> ch = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            ch.add(new Choice(buf.readUUID(), buf.readUtf(48), buf.readVarInt(), buf.readVarInt()));
        }
        boolean hasSchedule = buf.readBoolean();
        String schedule = buf.readUtf(160);
        // The choices list is copied with List.copyOf, which makes it unmodifiable.
        return new RouteSnapshot(
                assigned, pathway, pathwayName, colour, state, reason, progress, length,
                closed, nextStop, nextStopName, eta, rules, waitFraction, waitText, laps,
                lastLap, recording, recordArmed, recordedPoints, learned, cruiseOverride,
                comfort, startOnAssign, horn, stopS, plannedSpeed, pathwayCruise, List.copyOf(ch),
                hasSchedule, schedule);
    }

    /**
     * Null becomes an empty string, and a longer string keeps its first n chars; for example, a
     * 60-char name cut with n 48 keeps 48 chars.
     */
    private static String cut(String s, int n) {
        return s == null ? "" : (s.length() > n ? s.substring(0, n) : s);
    }
}
