/*
 * Serialises pathways, their nodes and stops, single stops and route schedules to a big-endian
 * byte layout through DataOutputStream, and reads them back through DataInputStream. Each writer
 * has a reader that takes the same fields in the same order, so a field added or moved must change
 * both sides together. Readers check counts taken from the data and throw IOException on unknown
 * tags. They then normalise values such as name length, colour and cruise before building objects.
 * Pathway and schedule formats carry separate version numbers, and stops and schedule entries
 * share one tagged encoding for stop conditions.
 */
package com.alsator.surveyor.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Binary codec for {@link Pathway}, its stops and route schedules.
 *
 * <p>The leading byte of a pathway is a format version; decoding accepts every
 * version from 1 up to {@link #FORMAT}.</p>
 */
public final class PathwayCodec {

    private PathwayCodec() {}

    /**
     * Written as the first byte of every pathway. Raising it means read must keep accepting every
     * older value and skip the fields those formats lack, as it already does for the flags added
     * in format 2.
     */
    public static final int FORMAT = 2;
    /**
     * Schedule version byte; decodeSchedule accepts only this exact value, unlike pathway reading,
     * which accepts a range.
     */
    static final int SCHEDULE_FORMAT = 1;

    public static byte[] encode(Pathway pathway) {
        // The capacity is only a starting estimate of 48 bytes per node; the buffer grows as
        // needed.
        var bytes = new ByteArrayOutputStream(64 + pathway.nodes().size() * 48);
        try (var out = new DataOutputStream(bytes)) {
            write(out, pathway);
        } catch (IOException e) {
            throw new IllegalStateException("encoding a pathway into memory cannot fail", e);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads one pathway from the start of data and ignores any trailing bytes; truncated data ends
     * in an EOFException from the stream.
     */
    public static Pathway decode(byte[] data) throws IOException {
        try (var in = new DataInputStream(new ByteArrayInputStream(data))) {
            return read(in);
        }
    }

    /**
     * Field order here defines the stored layout and must match read field for field. Enums are
     * stored as one-byte ordinals, so reordering an enum's constants changes the meaning of stored
     * data.
     */
    public static void write(DataOutputStream out, Pathway pathway) throws IOException {
        out.writeByte(FORMAT);

        uuid(out, pathway.id());
        out.writeUTF(pathway.name());
        out.writeByte(pathway.colour());
        out.writeByte(pathway.kind().ordinal());
        uuid(out, pathway.owner());
        out.writeBoolean(pathway.shared());
        out.writeDouble(pathway.cruise());
        out.writeByte(pathway.comfort().ordinal());
        out.writeLong(pathway.version());
        out.writeInt(pathway.nextNodeId());

        // The node count goes out as a 16-bit short and comes back unsigned, but read refuses any
        // count above 512.
        out.writeShort(pathway.nodes().size());
        for (var node : pathway.nodes()) node(out, node);

        // Format 2: flags
        out.writeInt(pathway.flags());
    }

    /**
     * Rather than failing on them, the reader repairs several values: the name, colour, flags, id
     * counter and cruise.
     */
    public static Pathway read(DataInputStream in) throws IOException {
        var format = in.readUnsignedByte();
        // Format 0 and anything newer than FORMAT are rejected before any other field is read.
        if (format < 1 || format > FORMAT) throw new IOException("unknown pathway format " + format);

        var id = uuid(in);
        var name = in.readUTF();
        var colour = in.readUnsignedByte();
        var kind = PathKind.byOrdinal(in.readUnsignedByte());
        var owner = uuid(in);
        var shared = in.readBoolean();
        var cruise = in.readDouble();
        var comfort = Comfort.byOrdinal(in.readUnsignedByte());
        var version = in.readLong();
        var nextNodeId = in.readInt();

        var nodeCount = in.readUnsignedShort();
        // Reject implausibly large node counts from corrupt data.
        if (nodeCount > 512) throw new IOException("pathway with " + nodeCount + " nodes");
        var nodes = new ArrayList<PathNode>(nodeCount);
        // maxId starts at 0, so a pathway with no nodes still gets an id counter of at least 1.
        // With node ids 3 and 7 and a stored counter of 5, the rebuilt pathway gets 8.
        int maxId = 0;
        for (var i = 0; i < nodeCount; i++) {
            // Each node passes through sane() as soon as it is read, before its id counts toward
            // maxId.
            var node = node(in).sane();
            nodes.add(node);
            maxId = Math.max(maxId, node.id());
        }

        // Format 2: flags; older data has none
        var flags = format >= 2 ? in.readInt() & 1 : 0;

        // Keep the id counter past every id actually present.
        var pathway = new Pathway(id, name.length() > 32 ? name.substring(0, 32) : name, colour & 0xF, kind,
                owner, shared, cruise, comfort, version, Math.max(nextNodeId, maxId + 1), nodes, flags);

        // By this point the name is cut to 32 characters, colour is masked to 0..15 and flags keep
        // only bit 0. Cruise is clamped to 1..40, and a NaN or infinite cruise becomes 6.0; for
        // example 55.0 becomes 40.0 and 0.2 becomes 1.0.
        var safeCruise = Double.isFinite(cruise) ? Math.max(1.0, Math.min(40.0, cruise)) : 6.0;
        // A second Pathway is built only when clamping changed cruise, and it copies every other
        // field from the first.
        return safeCruise == cruise ? pathway
                : new Pathway(pathway.id(), pathway.name(), pathway.colour(), pathway.kind(), pathway.owner(),
                pathway.shared(), safeCruise, pathway.comfort(), pathway.version(), pathway.nextNodeId(),
                pathway.nodes(), pathway.flags());
    }

    // --- nodes ---------------------------------------------------------------
    private static void node(DataOutputStream out, PathNode node) throws IOException {
        // Node layout: id, three coordinates, name, speed limit and corner ordinal, then a
        // presence flag followed by the stop only when there is one.
        out.writeInt(node.id());
        out.writeDouble(node.x());
        out.writeDouble(node.y());
        out.writeDouble(node.z());
        out.writeUTF(node.name());
        out.writeDouble(node.speedLimit());
        out.writeByte(node.corner().ordinal());
        var stop = node.stop();
        out.writeBoolean(stop != null);
        if (stop != null) stop(out, stop);
    }

    private static PathNode node(DataInputStream in) throws IOException {
        var id = in.readInt();
        var x = in.readDouble();
        var y = in.readDouble();
        var z = in.readDouble();
        var name = in.readUTF();
        var speedLimit = in.readDouble();
        var corner = Corner.byOrdinal(in.readUnsignedByte());
        // The stop is read only when the presence flag is true; otherwise the node's stop is null.
        Stop stop = in.readBoolean() ? stop(in) : null;
        return new PathNode(id, x, y, z, name, speedLimit, corner, stop);
    }

    // --- stops ----------------------------------------------------------------
    public static void stop(DataOutputStream out, Stop stop) throws IOException {
        // Alternative and condition counts are single bytes, and the reader rejects more than four
        // alternatives, or more than four conditions in one alternative.
        out.writeByte(stop.rules().size());
        for (var alternative : stop.rules()) {
            out.writeByte(alternative.size());
            for (var condition : alternative) condition(out, condition);
        }
        out.writeInt(stop.leaveAfter());
        out.writeUTF(stop.dockFirst());
        out.writeUTF(stop.dockSecond());
        out.writeBoolean(stop.indicate());
        // hornAux goes out as one byte and is read back with the signed readByte.
        out.writeByte(stop.hornAux());
    }

    /**
     * Reads from the caller's stream with no version byte of its own, so a stop can sit inside a
     * larger record such as a node.
     */
    public static Stop stop(DataInputStream in) throws IOException {
        int columns = in.readUnsignedByte();
        if (columns > 4)
            throw new IOException("stop with " + columns + " alternatives");
        var rules = new ArrayList<List<StopCondition>>(columns);
        for (int i = 0; i < columns; i++) {
            int count = in.readUnsignedByte();
            if (count > 4)
                throw new IOException("stop alternative with " + count + " conditions");
            var alternative = new ArrayList<StopCondition>(count);
            for (int j = 0; j < count; j++) alternative.add(condition(in));
            rules.add(alternative);
        }
        int leaveAfter = in.readInt();
        String dockFirst = in.readUTF();
        String dockSecond = in.readUTF();
        boolean indicate = in.readBoolean();
        byte hornAux = in.readByte();
        // The rebuilt stop passes through sane() before it is returned.
        return new Stop(rules, leaveAfter, dockFirst, dockSecond, indicate, hornAux).sane();
    }

    private static void condition(DataOutputStream out, StopCondition condition) throws IOException {
        // The tag byte for each variant (0 to 8) is part of the stored format and must match the
        // reader's switch. Because this pattern switch must be exhaustive, a new StopCondition
        // variant will not compile here until it gets a tag.
        switch (condition) {
            case StopCondition.Wait w -> { out.writeByte(0); out.writeInt(w.seconds()); }
            case StopCondition.Idle idle -> { out.writeByte(1); out.writeInt(idle.seconds()); }
            case StopCondition.Items i -> {
                out.writeByte(2);
                out.writeByte(i.op().ordinal());
                out.writeInt(i.amount());
                out.writeBoolean(i.stacks());
                out.writeUTF(i.item());
            }
            case StopCondition.Fluid f -> {
                out.writeByte(3);
                out.writeByte(f.op().ordinal());
                out.writeInt(f.buckets());
                out.writeUTF(f.fluid());
            }
            case StopCondition.Link l -> {
                out.writeByte(4);
                out.writeUTF(l.first());
                out.writeUTF(l.second());
                out.writeBoolean(l.powered());
            }
            case StopCondition.TimeOfDay t -> {
                out.writeByte(5);
                // Hour, minute and rotation each take one byte and are read back unsigned, as is
                // the player count, so only values 0..255 round-trip.
                out.writeByte(t.hour());
                out.writeByte(t.minute());
                out.writeByte(t.rotation());
            }
            case StopCondition.Players p -> {
                out.writeByte(6);
                out.writeByte(p.count());
                out.writeBoolean(p.orMore());
            }
            case StopCondition.Powered ignored -> out.writeByte(7);
            case StopCondition.Docked ignored -> out.writeByte(8);
        }
    }

    private static StopCondition condition(DataInputStream in) throws IOException {
        // An unknown tag aborts the whole read, since the length of that variant's payload cannot
        // be known.
        int tag = in.readUnsignedByte();
        return switch (tag) {
            case 0 -> new StopCondition.Wait(in.readInt());
            case 1 -> new StopCondition.Idle(in.readInt());
            case 2 -> new StopCondition.Items(StopCondition.Op.byOrdinal(in.readUnsignedByte()),
                    in.readInt(), in.readBoolean(), in.readUTF());
            case 3 -> new StopCondition.Fluid(StopCondition.Op.byOrdinal(in.readUnsignedByte()),
                    in.readInt(), in.readUTF());
            case 4 -> new StopCondition.Link(in.readUTF(), in.readUTF(), in.readBoolean());
            case 5 -> new StopCondition.TimeOfDay(in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
            case 6 -> new StopCondition.Players(in.readUnsignedByte(), in.readBoolean());
            case 7 -> new StopCondition.Powered();
            case 8 -> new StopCondition.Docked();
            default -> throw new IOException("unknown stop condition " + tag);
        };
    }

    /** A stop alone. */
    public static byte[] encodeStop(Stop stop) {
        // Writes the stop with no version byte, so decodeStop depends on the stop layout staying
        // the same.
        var bytes = new ByteArrayOutputStream(64);
        try (var out = new DataOutputStream(bytes)) {
            stop(out, stop);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static Stop decodeStop(byte[] data) throws IOException {
        try (var in = new DataInputStream(new ByteArrayInputStream(data))) {
            return stop(in);
        }
    }

    // --- route schedules --------------------------------------------------------
    //
    // Schedules carry their own format version, separate from pathways.
    // At most eight declined instructions are kept per entry.
    public static byte[] encodeSchedule(RouteSchedule schedule) {
        // Layout: format byte, cyclic flag and entry count byte. Each entry follows with an
        // instruction tag and its payload, condition columns in the stop layout, and up to eight
        // declined strings.
        var bytes = new ByteArrayOutputStream(128);
        try (var out = new DataOutputStream(bytes)) {
            out.writeByte(SCHEDULE_FORMAT);
            out.writeBoolean(schedule.cyclic());
            out.writeByte(schedule.entries().size());
            for (var entry : schedule.entries()) {
                // Tags 0 to 3 must match the switch in decodeSchedule; this pattern switch must
                // stay exhaustive over the instruction types.
                switch (entry.instruction()) {
                    case RouteSchedule.TravelTo t -> { out.writeByte(0); out.writeUTF(t.station()); }
                    case RouteSchedule.Rename r -> { out.writeByte(1); out.writeUTF(r.title()); }
                    case RouteSchedule.Throttle t -> { out.writeByte(2); out.writeByte(t.percent()); }
                    case RouteSchedule.Unsupported u -> { out.writeByte(3); out.writeUTF(u.id()); out.writeUTF(u.why()); }
                }
                out.writeByte(entry.conditions().size());
                for (var alternative : entry.conditions()) {
                    out.writeByte(alternative.size());
                    for (var c : alternative) condition(out, c);
                }
                // The count written is the capped one; an entry with eleven declined strings
                // writes 8 and only the first eight, each passed through RouteSchedule.cut.
                out.writeByte(Math.min(8, entry.declined().size()));
                for (int i = 0; i < Math.min(8, entry.declined().size()); i++)
                    out.writeUTF(RouteSchedule.cut(entry.declined().get(i)));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Rejects any format other than SCHEDULE_FORMAT, more than 32 entries, and more than four
     * columns or four conditions per column.
     */
    public static RouteSchedule decodeSchedule(byte[] data) throws IOException {
        try (var in = new DataInputStream(new ByteArrayInputStream(data))) {
            var format = in.readUnsignedByte();
            if (format != SCHEDULE_FORMAT) throw new IOException("schedule format " + format);
            boolean cyclic = in.readBoolean();
            int count = in.readUnsignedByte();
            if (count > 32)
                throw new IOException("schedule of " + count + " entries");
            var entries = new ArrayList<RouteSchedule.Entry>(count);
            for (int i = 0; i < count; i++) {
                int tag = in.readUnsignedByte();
                RouteSchedule.Instruction instruction = switch (tag) {
                    case 0 -> new RouteSchedule.TravelTo(in.readUTF());
                    case 1 -> new RouteSchedule.Rename(in.readUTF());
                    // The throttle percent is read unsigned, so it comes back in 0..255.
                    case 2 -> new RouteSchedule.Throttle(in.readUnsignedByte());
                    case 3 -> new RouteSchedule.Unsupported(in.readUTF(), in.readUTF());
                    default -> throw new IOException("unknown schedule instruction " + tag);
                };
                int columns = in.readUnsignedByte();
                if (columns > 4) throw new IOException("schedule entry with " + columns + " columns");
                var conditions = new ArrayList<List<StopCondition>>(columns);
                for (int c = 0; c < columns; c++) {
                    int n = in.readUnsignedByte();
                    if (n > 4) throw new IOException("schedule column with " + n + " conditions");
                    var alternative = new ArrayList<StopCondition>(n);
                    for (int j = 0; j < n; j++) alternative.add(condition(in));
                    conditions.add(alternative);
                }
                int declinedCount = in.readUnsignedByte();
                var declined = new ArrayList<String>(declinedCount);
                for (int j = 0; j < Math.min(declinedCount, 8); j++) declined.add(in.readUTF());
                entries.add(new RouteSchedule.Entry(instruction, conditions, declined));
            }
            return new RouteSchedule(entries, cyclic);
        }
    }

    private static void uuid(DataOutputStream out, UUID id) throws IOException {
        // A null id is written as a UUID with both halves zero; decoding returns that UUID, never
        // null.
        var u = id == null ? new UUID(0, 0) : id;
        out.writeLong(u.getMostSignificantBits());
        out.writeLong(u.getLeastSignificantBits());
    }

    private static UUID uuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }
}
