/*
 * Turns an aerial snapshot into a versioned binary packet made of independently selectable
 * sections, and applies such packets back onto a cached snapshot. encode picks sections by bit
 * mask and section builds each payload through a per-section writer. join then frames the payloads
 * behind a one-byte version and a four-byte mask, as length-prefixed blocks in enum order. decode
 * walks the same order, hands each block to the matching reader on a stream of its own, and takes
 * every section the packet lacks from the base snapshot. Nothing on the wire names a field, so
 * every writer and its reader must use the same fields in the same order and widths.
 */
package com.alsator.aerial;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Wire format for an {@link AerialSnapshot}, split into an independent section per group.
 *
 * <p>A section that a packet does not carry keeps the value of the snapshot it is decoded onto.
 */
public final class AerialCodec {

    /** Wire format version written into every packet. */
    public static final int VERSION = 2;

    /** The previous wire version, still readable when a packet carries only unchanged sections. */
    static final int V1 = 1;

    /**
     * One group of related data, and the unit of delivery.
     *
     * <p>Its ordinal addresses a bit in every packet, so the order must not change.
     */
    public enum Section {
        /** Identity and the game tick the snapshot was taken at. */
        HEADER,
        /** Position, orientation, nose, velocity and spin. */
        BODY,
        /** The relative wind, pressures and gravity. */
        AIR,
        /** Hull mass and inertia. */
        MASS,
        /** Resolved force groups. */
        FORCES,
        /** Every propeller. */
        PROPELLERS,
        /** Every balloon. */
        BALLOONS,
        /** Engine state. */
        ENGINE,
        /** The current target, if any. */
        TARGET,
        /** What the autopilot is doing. */
        AUTOPILOT,
        /** Docking state, if any. */
        DOCKING,
        /** Nearby ships. */
        TRAFFIC,
        /** The height grid of the ground. */
        TERRAIN,
        /** The flight plan. */
        ROUTE,
        /** The flown path. */
        TRAIL,
        /** The recorded history traces. */
        HISTORY,
        /** The envelope survey and turn-radius table. */
        ENVELOPE,
        /** The hull silhouettes. */
        SILHOUETTE,
        /** The helm's state: mode, guard, intent and notes. */
        HELM,
        /** Every part, and the learned figures. */
        PARTS,
        /** The voyage's log and the last leg. */
        VOYAGE;

        /** The section's bit in a {@link #maskOf mask}. */
        public int bit() {
            // Shifting 1 by the ordinal gives each section its own bit: MASS, ordinal 3, yields 8,
            // and VOYAGE, ordinal 20, yields 1 << 20. Java takes the shift count modulo 32, so an
            // int mask can hold at most 32 sections; a 33rd would reuse HEADER's bit.
            return 1 << ordinal();
        }

        /** Whether this section belongs to the fast-updating telemetry set. */
        public boolean fast() {
            // TRAFFIC, TERRAIN, ROUTE, TRAIL, HISTORY, ENVELOPE, SILHOUETTE, PARTS and VOYAGE fall
            // to the default branch, and so does any constant added later unless it is listed
            // here.
            return switch (this) {
                case HEADER, BODY, AIR, MASS, FORCES, PROPELLERS, BALLOONS, ENGINE, TARGET,
                     AUTOPILOT, DOCKING, HELM -> true;
                default -> false;
            };
        }
    }

    /** Every section: a full snapshot. */
    public static final int ALL = (1 << Section.values().length) - 1;

    /** The sections a version-1 packet may carry and still be read. */
    static final int V1_READABLE = Section.HEADER.bit()
            | Section.TRAIL.bit() | Section.HISTORY.bit() | Section.ENVELOPE.bit();

    /**
     * The class has only static methods and keeps no state, so nothing creates an instance.
     */
    private AerialCodec() {
    }

    /** Encodes every section: one complete snapshot's worth of bytes. */
    public static byte[] encode(AerialSnapshot snapshot) {
        // With the current 21 sections, ALL is (1 << 21) - 1 = 0x1FFFFF, so this packet carries
        // every section.
        return encode(snapshot, ALL);
    }

    /** Encodes only the sections named by {@code mask}. */
    public static byte[] encode(AerialSnapshot snapshot, int mask) {
        // Only bits belonging to Section.values() are tested, so stray higher bits are ignored. A
        // mask of 0 still yields a valid five-byte packet with no sections, and decode turns that
        // into a copy of its base.
        Map<Section, byte[]> sections = new EnumMap<>(Section.class);
        for (Section section : Section.values()) {
            if ((mask & section.bit()) != 0) {
                // Example: a mask of MASS.bit() | TARGET.bit() = 8 | 256 = 264 encodes just those
                // two payloads.
                sections.put(section, section(snapshot, section));
            }
        }
        return join(sections);
    }

    /** Encodes one section's payload, without its length or the packet around it. */
    public static byte[] section(AerialSnapshot snapshot, Section section) {
        // 64 is only the starting capacity; the buffer grows as the writer needs.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
        // The return comes after the try block, so the stream is closed, and therefore flushed,
        // before the buffer is read.
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Each constant needs a case here and in decode, plus a writer and reader that agree
            // byte for byte.
            switch (section) {
                case HEADER -> writeHeader(out, snapshot);
                case BODY -> writeBody(out, snapshot.body());
                case AIR -> writeAir(out, snapshot.air());
                case MASS -> writeMass(out, snapshot.mass());
                case FORCES -> writeForces(out, snapshot.forces());
                case PROPELLERS -> writePropellers(out, snapshot.propellers());
                case BALLOONS -> writeBalloons(out, snapshot.balloons());
                case ENGINE -> writeEngine(out, snapshot.engine());
                case TARGET -> writeTarget(out, snapshot.target());
                case AUTOPILOT -> writeAutopilot(out, snapshot.autopilot());
                case DOCKING -> writeDocking(out, snapshot.docking());
                case TRAFFIC -> writeTraffic(out, snapshot.traffic());
                case TERRAIN -> writeTerrain(out, snapshot.terrain());
                case ROUTE -> writeRoute(out, snapshot.route());
                case TRAIL -> writeTrail(out, snapshot.trail());
                case HISTORY -> writeHistory(out, snapshot.history());
                case ENVELOPE -> writeEnvelope(out, snapshot.envelope());
                case SILHOUETTE -> writeSilhouette(out, snapshot.silhouette());
                case HELM -> writeHelm(out, snapshot.helm());
                case PARTS -> writeParts(out, snapshot.parts());
                case VOYAGE -> writeVoyage(out, snapshot.voyage());
            }
        } catch (IOException e) {
            // An in-memory buffer raises no I/O error of its own. The checked exception can still
            // come from writeUTF when a string's modified UTF-8 form exceeds 65535 bytes, and it
            // surfaces here unchecked.
            throw new UncheckedIOException(e);
        }
        // Only the payload is returned; join adds the length prefix.
        return bytes.toByteArray();
    }

    /** Assembles encoded sections into one packet: header, then each {@code [length][bytes]}. */
    public static byte[] join(Map<Section, byte[]> sections) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            int mask = 0;
            // The mask comes from the keys, but bytes are written only for non-null values. Every
            // key must therefore map to a payload, because decode expects a length and a body for
            // each set bit.
            for (Section section : sections.keySet()) mask |= section.bit();
            // The header is one version byte followed by the mask as a big-endian int, five bytes
            // that maskOf can read back without decoding anything else.
            out.writeByte(VERSION);
            out.writeInt(mask);
            // Sections go out in ordinal order whatever order the map iterates in. decode has only
            // the mask to tell which sections are present, and it reads them back in this same
            // order.
            for (Section section : Section.values()) {
                byte[] payload = sections.get(section);
                if (payload == null) continue;
                // The four-byte length lets decode confine each reader to exactly that many bytes.
                // Example: a TARGET payload holding only its false presence flag is written as 00
                // 00 00 01 followed by 00.
                out.writeInt(payload.length);
                out.write(payload);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** The sections a packet carries, read from its header. Zero for a missing, short or other-version packet. */
    public static int maskOf(byte[] packet) {
        // Only packets stamped with VERSION count. Any other first byte, version 1 included, gives
        // zero.
        if (packet == null || packet.length < 5 || packet[0] != VERSION) return 0;
        // This rebuilds the big-endian int that join wrote. Each byte is masked with 0xFF so that
        // sign extension does not spill into the higher bits. Example: bytes 02 00 00 40 01 give
        // 0x4001, which is HEADER plus TRAIL.
        return (packet[1] & 0xFF) << 24 | (packet[2] & 0xFF) << 16
                | (packet[3] & 0xFF) << 8 | (packet[4] & 0xFF);
    }

    /**
     * Applies a packet onto a cached snapshot.
     *
     * <p>Sections absent from {@code packet} keep the value from {@code base}, or an empty
     * default when there is none. An unreadable version throws, as does a section whose claimed
     * length exceeds the packet, a section whose bytes are not consumed exactly, and trailing
     * bytes after the last section.
     */
    public static AerialSnapshot decode(byte[] packet, AerialSnapshot base) throws IOException {
        // Five bytes is the bare header: the version byte plus the four-byte mask.
        if (packet == null || packet.length < 5) throw new IOException("aerial packet too short");
        // Because the stream reads from an in-memory array, available() reports exactly how many
        // bytes remain. Both the section length check and the trailing-bytes check depend on that.
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(packet));
        int version = in.readUnsignedByte();
        // Mask bits above the defined sections are never tested in the loop below, so they read no
        // bytes and set nothing.
        int mask = in.readInt();
        // A version-1 packet is still readable if it carries only sections whose layout is unchanged.
        boolean appendedOnly = version == V1 && (mask & ~V1_READABLE) == 0;
        // V1_READABLE is bit 1 + 16384 + 32768 + 65536 = 114689. A version-1 packet with mask
        // 0x4001 passes; one that also sets BODY (bit 2) has a bit outside that set and is
        // rejected here, as is any version other than 1 or 2.
        if (version != VERSION && !appendedOnly) {
            throw new IOException("aerial packet version " + version + ", expected " + VERSION);
        }

        // With no base, the fallback has a zero tick, an empty name, zero commands and null for
        // every other field. Any section the packet lacks then comes out null in the result.
        AerialSnapshot b = base != null ? base : new AerialSnapshot(
                0L, "", null, 0, null, null, null,
                null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null);
        // Each local starts with the base's value and is overwritten only when its section is
        // present, which is how absent sections keep the base's data.
        long gameTime = b.gameTime();
        String name = b.name();
        java.util.UUID shipId = b.shipId();
        int commands = b.commands();
        AerialSnapshot.Body body = b.body();
        AerialSnapshot.Air air = b.air();
        AerialSnapshot.Mass mass = b.mass();
        List<AerialSnapshot.Force> forces = b.forces();
        List<AerialSnapshot.Propeller> propellers = b.propellers();
        List<AerialSnapshot.Balloon> balloons = b.balloons();
        AerialSnapshot.Engine engine = b.engine();
        AerialSnapshot.Target target = b.target();
        AerialSnapshot.Autopilot autopilot = b.autopilot();
        AerialSnapshot.Docking docking = b.docking();
        List<AerialSnapshot.Traffic> traffic = b.traffic();
        AerialSnapshot.Terrain terrain = b.terrain();
        AerialSnapshot.Route route = b.route();
        AerialSnapshot.Trail trail = b.trail();
        AerialSnapshot.History history = b.history();
        AerialSnapshot.Envelope envelope = b.envelope();
        AerialSnapshot.Silhouette silhouette = b.silhouette();
        AerialSnapshot.Helm helm = b.helm();
        AerialSnapshot.Parts parts = b.parts();
        AerialSnapshot.Voyage voyage = b.voyage();

        // Sections are visited in ordinal order, as join writes them, so each length prefix lines
        // up with the bit it belongs to.
        for (Section section : Section.values()) {
            if ((mask & section.bit()) == 0) continue;
            int length = in.readInt();
            // Checking the claimed length against the bytes that remain rejects a negative or
            // oversized length before anything is allocated. A bad prefix therefore cannot request
            // a huge array or read into the next section.
            if (length < 0 || length > in.available()) {
                throw new IOException("aerial section " + section + " claims " + length + " bytes");
            }
            byte[] buf = new byte[length];
            // readFully cannot come up short here, because the check above has already shown that
            // this many bytes remain.
            in.readFully(buf);
            java.io.ByteArrayInputStream bin = new java.io.ByteArrayInputStream(buf);
            // Each reader gets a stream over just this section's bytes. A reader that wants more
            // than was sent hits an EOFException at the section's end instead of consuming the
            // next section.
            DataInputStream s = new DataInputStream(bin);
            switch (section) {
                case HEADER -> {
                    // HEADER is read inline, and its order must mirror writeHeader: tick, name, id
                    // flag with two longs when the flag is set, then commands.
                    gameTime = s.readLong();
                    name = s.readUTF();
                    boolean hasId = s.readBoolean();
                    // Java evaluates the two UUID arguments left to right, so the most significant
                    // long is read first, as writeHeader wrote it.
                    shipId = hasId ? new java.util.UUID(s.readLong(), s.readLong()) : null;
                    commands = s.readInt();
                }
                // Each reader builds a new value that replaces the local; the base object is only
                // read, never changed.
                case BODY -> body = readBody(s);
                case AIR -> air = readAir(s);
                case MASS -> mass = readMass(s);
                case FORCES -> forces = readForces(s);
                case PROPELLERS -> propellers = readPropellers(s);
                case BALLOONS -> balloons = readBalloons(s);
                case ENGINE -> engine = readEngine(s);
                case TARGET -> target = readTarget(s);
                case AUTOPILOT -> autopilot = readAutopilot(s);
                case DOCKING -> docking = readDocking(s);
                case TRAFFIC -> traffic = readTraffic(s);
                case TERRAIN -> terrain = readTerrain(s);
                case ROUTE -> route = readRoute(s);
                case TRAIL -> trail = readTrail(s);
                case HISTORY -> history = readHistory(s);
                case ENVELOPE -> envelope = readEnvelope(s);
                case SILHOUETTE -> silhouette = readSilhouette(s);
                case HELM -> helm = readHelm(s);
                case PARTS -> parts = readParts(s);
                case VOYAGE -> voyage = readVoyage(s);
            }
            // A reader must consume its section exactly; leftover bytes mean a layout mismatch.
            if (bin.available() != 0) {
                throw new IOException("aerial section " + section + " left " + bin.available()
                        + " bytes unread");
            }
        }
        // The outer stream must also be empty after the last section. A packet whose mask omits a
        // section that still has bytes appended fails here instead of those bytes being ignored.
        if (in.available() != 0) throw new IOException("aerial packet has " + in.available() + " trailing bytes");
        // The result is a new snapshot. The caller's base stays as it was unless the caller
        // replaces it with this return value.
        return new AerialSnapshot(gameTime, name, shipId, commands, body, air, mass, forces,
                propellers, balloons, engine, target, autopilot, docking, traffic,
                terrain, route, trail, history, envelope, silhouette, helm, parts, voyage);
    }

    // -- Header ------------------------------------------------------------------------------

    private static void writeHeader(DataOutputStream out, AerialSnapshot s) throws IOException {
        // This field order is the HEADER layout that decode reads inline.
        out.writeLong(s.gameTime());
        out.writeUTF(s.name());
        // A presence flag comes before the id, so a null id costs one byte. A present id follows
        // as its most significant long, then its least significant long.
        out.writeBoolean(s.shipId() != null);
        if (s.shipId() != null) { out.writeLong(s.shipId().getMostSignificantBits()); out.writeLong(s.shipId().getLeastSignificantBits()); }
        out.writeInt(s.commands());
    }

    // -- Body --------------------------------------------------------------------------------

    private static void writeBody(DataOutputStream out, AerialSnapshot.Body b) throws IOException {
        // BODY layout: position as three doubles, the orientation as four doubles in x, y, z, w
        // order, then nose, velocity and spin as floats. That is 24 + 32 + 3 × 12 = 92 bytes in
        // all.
        v3(out, b.position());
        out.writeDouble(b.orientation().x());
        out.writeDouble(b.orientation().y());
        out.writeDouble(b.orientation().z());
        out.writeDouble(b.orientation().w());
        f3(out, b.nose());
        f3(out, b.velocity());
        f3(out, b.spin());
    }

    private static AerialSnapshot.Body readBody(DataInputStream in) throws IOException {
        // The position is read into a local first. The three f3 calls in the constructor then run
        // left to right, as Java evaluates arguments, giving nose, velocity and spin in wire
        // order.
        V3 position = v3(in);
        // The four doubles are passed in the order they were written: x, y, z, w.
        Quat orientation = new Quat(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
        return new AerialSnapshot.Body(position, orientation, f3(in), f3(in), f3(in));
    }

    // -- Air ---------------------------------------------------------------------------------

    private static void writeAir(DataOutputStream out, AerialSnapshot.Air a) throws IOException {
        // AIR layout: the measured flag, the wind as floats, three pressures narrowed to float,
        // then gravity as floats. That is 1 + 12 + 12 + 12 = 37 bytes.
        out.writeBoolean(a.measured());
        f3(out, a.velocity());
        // The cast narrows the value to float precision, so a decoded pressure can differ slightly
        // from the one sent.
        out.writeFloat((float) a.pressure());
        out.writeFloat((float) a.pressureAbove());
        out.writeFloat((float) a.seaLevel());
        f3(out, a.gravity());
    }

    private static AerialSnapshot.Air readAir(DataInputStream in) throws IOException {
        // The reader consumes fields in writer order only because arguments are evaluated left to
        // right. Swapping two float arguments here would compile and silently swap the values.
        return new AerialSnapshot.Air(in.readBoolean(), f3(in),
                in.readFloat(), in.readFloat(), in.readFloat(), f3(in));
    }

    // -- Mass --------------------------------------------------------------------------------

    private static void writeMass(DataOutputStream out, AerialSnapshot.Mass m) throws IOException {
        // MASS is 8 + 12 + 4 + 4 = 28 bytes. The mass keeps double precision, while the load goes
        // as a float.
        out.writeDouble(m.mass());
        f3(out, m.inertia());
        out.writeInt(m.blocks());
        out.writeFloat((float) m.load());
    }

    private static AerialSnapshot.Mass readMass(DataInputStream in) throws IOException {
        // The arguments run in writer order: mass, inertia, block count, load.
        return new AerialSnapshot.Mass(in.readDouble(), f3(in), in.readInt(), in.readFloat());
    }

    // -- Forces ------------------------------------------------------------------------------

    private static void writeForces(DataOutputStream out, List<AerialSnapshot.Force> list) throws IOException {
        // The count goes out as one byte and is read back unsigned, so the list must hold at most
        // 255 forces to round-trip.
        out.writeByte(list.size());
        for (AerialSnapshot.Force f : list) {
            out.writeUTF(f.group());
            f3(out, f.force());
            // The force vector goes as floats, while the centre keeps double precision.
            v3(out, f.centre());
        }
    }

    private static List<AerialSnapshot.Force> readForces(DataInputStream in) throws IOException {
        // readUnsignedByte returns 0 to 255, so the list capacity is never negative.
        int n = in.readUnsignedByte();
        List<AerialSnapshot.Force> list = new ArrayList<>(n);
        // For each entry the arguments read group, force, then centre, matching writeForces.
        for (int i = 0; i < n; i++) list.add(new AerialSnapshot.Force(in.readUTF(), f3(in), v3(in)));
        return list;
    }

    // -- Propellers --------------------------------------------------------------------------

    private static void writePropellers(DataOutputStream out, List<AerialSnapshot.Propeller> list) throws IOException {
        // The same one-byte count limit applies. Each propeller takes 49 bytes plus its two
        // length-prefixed strings: two float vectors, six float figures and the active flag.
        out.writeByte(list.size());
        for (AerialSnapshot.Propeller p : list) {
            out.writeUTF(p.name());
            out.writeUTF(p.kind());
            f3(out, p.position());
            f3(out, p.direction());
            out.writeFloat((float) p.staticThrust());
            out.writeFloat((float) p.airflow());
            out.writeFloat((float) p.airflowScaling());
            out.writeFloat((float) p.pressure());
            out.writeFloat((float) p.rpm());
            out.writeFloat((float) p.shaftStress());
            out.writeBoolean(p.active());
        }
    }

    private static List<AerialSnapshot.Propeller> readPropellers(DataInputStream in) throws IOException {
        int n = in.readUnsignedByte();
        List<AerialSnapshot.Propeller> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // The figures are passed positionally, so the constructor's parameter order must match
            // the writer's order: staticThrust, airflow, airflowScaling, pressure, rpm,
            // shaftStress, active.
            list.add(new AerialSnapshot.Propeller(in.readUTF(), in.readUTF(), f3(in), f3(in),
                    in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(),
                    in.readFloat(), in.readFloat(), in.readBoolean()));
        }
        return list;
    }

    // -- Balloons ----------------------------------------------------------------------------

    private static void writeBalloons(DataOutputStream out, List<AerialSnapshot.Balloon> list) throws IOException {
        // Each balloon is name, kind, position as floats, seven float figures, heater and lit
        // counts as shorts, then the driven flag. The list again holds at most 255 entries.
        out.writeByte(list.size());
        for (AerialSnapshot.Balloon b : list) {
            out.writeUTF(b.name());
            out.writeUTF(b.kind());
            f3(out, b.position());
            out.writeFloat((float) b.lift());
            out.writeFloat((float) b.filled());
            out.writeFloat((float) b.target());
            out.writeFloat((float) b.capacity());
            out.writeFloat((float) b.fillRate());
            out.writeFloat((float) b.gasOutput());
            out.writeFloat((float) b.pressure());
            // writeShort keeps the low 16 bits and readShort returns them signed, so these counts
            // round-trip only within -32768 to 32767.
            out.writeShort(b.heaters());
            out.writeShort(b.lit());
            out.writeBoolean(b.driven());
        }
    }

    private static List<AerialSnapshot.Balloon> readBalloons(DataInputStream in) throws IOException {
        int n = in.readUnsignedByte();
        List<AerialSnapshot.Balloon> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // The seven readFloat calls and then the two readShort calls map positionally onto
            // lift through pressure, then heaters and lit.
            list.add(new AerialSnapshot.Balloon(in.readUTF(), in.readUTF(), f3(in),
                    in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(),
                    in.readFloat(), in.readFloat(), in.readFloat(),
                    in.readShort(), in.readShort(), in.readBoolean()));
        }
        return list;
    }

    // -- Engine ------------------------------------------------------------------------------

    private static void writeEngine(DataOutputStream out, AerialSnapshot.Engine e) throws IOException {
        // ENGINE is 2 + 4 + 4 + 1 = 11 bytes, and the count travels as a signed short.
        out.writeShort(e.count());
        out.writeFloat((float) e.fuelSeconds());
        out.writeFloat((float) e.burnFraction());
        out.writeBoolean(e.superHeated());
    }

    private static AerialSnapshot.Engine readEngine(DataInputStream in) throws IOException {
        return new AerialSnapshot.Engine(in.readShort(), in.readFloat(), in.readFloat(), in.readBoolean());
    }

    // -- Target ------------------------------------------------------------------------------

    private static void writeTarget(DataOutputStream out, AerialSnapshot.Target t) throws IOException {
        // A null target is written as a single false byte and comes back null. decode then
        // replaces any target in the base with null, so sending this section is how a cleared
        // target reaches the receiving side.
        out.writeBoolean(t != null);
        if (t != null) {
            out.writeUTF(t.label());
            v3(out, t.position());
            out.writeUTF(t.source());
        }
    }

    private static AerialSnapshot.Target readTarget(DataInputStream in) throws IOException {
        if (!in.readBoolean()) return null;
        // The arguments read label, position as doubles, then source, in writer order.
        return new AerialSnapshot.Target(in.readUTF(), v3(in), in.readUTF());
    }

    // -- Autopilot ---------------------------------------------------------------------------

    private static void writeAutopilot(DataOutputStream out, AerialSnapshot.Autopilot a) throws IOException {
        // AUTOPILOT layout: mode, engaged flag, three target figures as floats, the lookahead
        // point as doubles, then four authority figures as floats.
        out.writeUTF(a.mode());
        out.writeBoolean(a.engaged());
        out.writeFloat((float) a.targetAltitude());
        out.writeFloat((float) a.targetSpeed());
        out.writeFloat((float) a.targetHeading());
        v3(out, a.lookahead());
        out.writeFloat((float) a.authThrottle());
        out.writeFloat((float) a.authYaw());
        out.writeFloat((float) a.authPitch());
        out.writeFloat((float) a.authLift());
    }

    private static AerialSnapshot.Autopilot readAutopilot(DataInputStream in) throws IOException {
        // The arguments are evaluated left to right, matching the writer field for field.
        return new AerialSnapshot.Autopilot(in.readUTF(), in.readBoolean(),
                in.readFloat(), in.readFloat(), in.readFloat(), v3(in),
                in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
    }

    // -- Docking -----------------------------------------------------------------------------

    private static void writeDocking(DataOutputStream out, AerialSnapshot.Docking d) throws IOException {
        // This uses the same presence-flag scheme as TARGET, so a null docking round-trips as one
        // false byte and clears the base's value.
        out.writeBoolean(d != null);
        if (d != null) {
            out.writeUTF(d.partner());
            out.writeBoolean(d.connected());
            f3(out, d.offset());
            f3(out, d.relative());
        }
    }

    private static AerialSnapshot.Docking readDocking(DataInputStream in) throws IOException {
        if (!in.readBoolean()) return null;
        return new AerialSnapshot.Docking(in.readUTF(), in.readBoolean(), f3(in), f3(in));
    }

    // -- Traffic -----------------------------------------------------------------------------

    private static void writeTraffic(DataOutputStream out, List<AerialSnapshot.Traffic> list) throws IOException {
        // At most 255 ships fit the one-byte count. Each ship's id is optional, with a flag ahead
        // of it as in the header.
        out.writeByte(list.size());
        for (AerialSnapshot.Traffic t : list) {
            out.writeUTF(t.name());
            out.writeBoolean(t.id() != null);
            if (t.id() != null) { out.writeLong(t.id().getMostSignificantBits()); out.writeLong(t.id().getLeastSignificantBits()); }
            v3(out, t.position());
            f3(out, t.velocity());
            out.writeFloat((float) t.radius());
        }
    }

    private static List<AerialSnapshot.Traffic> readTraffic(DataInputStream in) throws IOException {
        int n = in.readUnsignedByte();
        List<AerialSnapshot.Traffic> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Name and id are read into locals first, which fixes the wire order of name, flag and
            // id before the remaining constructor arguments are evaluated left to right.
            String name = in.readUTF();
            java.util.UUID id = in.readBoolean() ? new java.util.UUID(in.readLong(), in.readLong()) : null;
            list.add(new AerialSnapshot.Traffic(name, id, v3(in), f3(in), in.readFloat()));
        }
        return list;
    }

    // -- Terrain -----------------------------------------------------------------------------

    private static void writeTerrain(DataOutputStream out, AerialSnapshot.Terrain t) throws IOException {
        // TERRAIN layout: the origin as doubles, the cell size as a float, the grid side as one
        // byte, then size × size heights, ground level and clearance.
        out.writeDouble(t.originX());
        out.writeDouble(t.originZ());
        out.writeFloat((float) t.cell());
        // The side is read back unsigned, so it ranges from 0 to 255. The heights array must hold
        // exactly size × size entries, because the writer sends whatever the array holds while the
        // reader allocates size × size.
        out.writeByte(t.size());
        // Example: a size of 16 means 256 shorts, or 512 bytes. A heights array of any other
        // length leaves bytes unread or runs out, and decode throws.
        for (short h : t.heights()) out.writeShort(h);
        out.writeFloat((float) t.groundY());
        out.writeFloat((float) t.clearance());
    }

    private static AerialSnapshot.Terrain readTerrain(DataInputStream in) throws IOException {
        double originX = in.readDouble();
        double originZ = in.readDouble();
        double cell = in.readFloat();
        int size = in.readUnsignedByte();
        // The grid length comes only from size; the wire carries no separate count for the
        // heights.
        short[] heights = new short[size * size];
        for (int i = 0; i < heights.length; i++) heights[i] = in.readShort();
        double groundY = in.readFloat();
        double clearance = in.readFloat();
        return new AerialSnapshot.Terrain(originX, originZ, cell, size, heights, groundY, clearance);
    }

    // -- Route -------------------------------------------------------------------------------

    private static void writeRoute(DataOutputStream out, AerialSnapshot.Route r) throws IOException {
        // ROUTE layout: the name, a point count as a short, each waypoint as a position in doubles
        // plus a float speed, then the active index.
        out.writeUTF(r.name());
        // The count is read back unsigned, so a route can carry up to 65535 points.
        out.writeShort(r.points().size());
        for (AerialSnapshot.Waypoint w : r.points()) {
            v3(out, w.position());
            out.writeFloat((float) w.speed());
        }
        // readRoute reads the active index unsigned, so it round-trips only for values from 0 to
        // 65535.
        out.writeShort(r.active());
    }

    private static AerialSnapshot.Route readRoute(DataInputStream in) throws IOException {
        String name = in.readUTF();
        int n = in.readUnsignedShort();
        List<AerialSnapshot.Waypoint> points = new ArrayList<>(n);
        for (int i = 0; i < n; i++) points.add(new AerialSnapshot.Waypoint(v3(in), in.readFloat()));
        // The active index is read only after every point, matching its place on the wire.
        return new AerialSnapshot.Route(name, points, in.readUnsignedShort());
    }

    // -- Trail -------------------------------------------------------------------------------

    private static void writeTrail(DataOutputStream out, AerialSnapshot.Trail t) throws IOException {
        // TRAIL layout: a count, then, when there are fixes, the first fix's position in doubles
        // and its tick, then a float offset and an int tick delta for every fix, the first
        // included.
        List<AerialSnapshot.Fix> fixes = t.fixes();
        out.writeShort(fixes.size());
        // An empty trail writes only the zero count, two bytes with no anchor, and readTrail
        // answers that with Trail.EMPTY.
        if (fixes.isEmpty()) return;
        AerialSnapshot.Fix first = fixes.get(0);
        v3(out, first.position());
        out.writeLong(first.gameTime());
        // Each fix is stored as a float offset and tick delta from the first one.
        for (AerialSnapshot.Fix f : fixes) {
            // Offsets from the first fix keep float precision small for nearby points. A first fix
            // at x = 1000.5 and a later one at 1003.25 send 2.75, and the first fix itself sends
            // zeros.
            out.writeFloat((float) (f.position().x() - first.position().x()));
            out.writeFloat((float) (f.position().y() - first.position().y()));
            out.writeFloat((float) (f.position().z() - first.position().z()));
            // The delta is clamped to the range 0 to Integer.MAX_VALUE. A fix older than the first
            // therefore comes back with the first's tick. Example: an anchor at tick 5000 and a
            // fix at 5020 send 20.
            long dt = Math.max(0, f.gameTime() - first.gameTime());
            out.writeInt((int) Math.min(Integer.MAX_VALUE, dt));
        }
    }

    private static AerialSnapshot.Trail readTrail(DataInputStream in) throws IOException {
        // The count is read unsigned, so a trail can carry up to 65535 fixes.
        int n = in.readUnsignedShort();
        // This mirrors the writer's early return: no anchor bytes follow a zero count.
        if (n == 0) return AerialSnapshot.Trail.EMPTY;
        V3 anchor = v3(in);
        long anchorTime = in.readLong();
        List<AerialSnapshot.Fix> fixes = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Float offsets are added back to the double anchor, so positions come back within
            // float rounding of those sent. The three reads run x, y, z because the V3 arguments
            // are evaluated left to right.
            V3 position = new V3(anchor.x() + in.readFloat(), anchor.y() + in.readFloat(), anchor.z() + in.readFloat());
            // The tick is rebuilt as the anchor plus the delta, for example 5000 + 20 = 5020.
            fixes.add(new AerialSnapshot.Fix(position, anchorTime + in.readInt()));
        }
        return new AerialSnapshot.Trail(fixes);
    }

    // -- History -----------------------------------------------------------------------------

    private static void writeHistory(DataOutputStream out, AerialSnapshot.History h) throws IOException {
        // HISTORY layout: the period and size as shorts, the last tick as a long, then five float
        // series with no lengths of their own.
        out.writeShort(h.periodTicks());
        out.writeLong(h.lastTick());
        // One size governs all five series, since the reader reads size floats for each. Every
        // array must hold exactly size entries, or decode throws. Example: a size of 120 means 5 ×
        // 120 × 4 = 2400 bytes after the 12-byte lead.
        out.writeShort(h.size());
        floats(out, h.altitude());
        floats(out, h.airspeed());
        floats(out, h.verticalSpeed());
        floats(out, h.support());
        floats(out, h.crossTrack());
    }

    private static AerialSnapshot.History readHistory(DataInputStream in) throws IOException {
        // The period and size are both read unsigned, from 0 to 65535.
        int period = in.readUnsignedShort();
        long lastTick = in.readLong();
        int size = in.readUnsignedShort();
        // The series are read positionally in writer order: altitude, airspeed, verticalSpeed,
        // support, crossTrack.
        return new AerialSnapshot.History(period, lastTick, floats(in, size), floats(in, size),
                floats(in, size), floats(in, size), floats(in, size));
    }

    // -- Envelope ----------------------------------------------------------------------------

    private static void writeEnvelope(DataOutputStream out, AerialSnapshot.Envelope e) throws IOException {
        // ENVELOPE layout: eight figures as floats, with bucketWidth last among them, then the
        // turn-radius table.
        out.writeFloat((float) e.seconds());
        out.writeFloat((float) e.topSpeed());
        out.writeFloat((float) e.bestClimb());
        out.writeFloat((float) e.maxSink());
        out.writeFloat((float) e.maxYawRate());
        out.writeFloat((float) e.maxAccel());
        out.writeFloat((float) e.maxDecel());
        out.writeFloat((float) e.bucketWidth());
        // The table is written at whatever length it has, but readEnvelope always reads 16 floats.
        // It must hold exactly 16 entries, or 64 bytes, to decode.
        floats(out, e.turnRadius());
    }

    private static AerialSnapshot.Envelope readEnvelope(DataInputStream in) throws IOException {
        // Locals hold the figures in wire order because the constructor takes turnRadius before
        // bucketWidth, which is the reverse of the wire order.
        double seconds = in.readFloat();
        double topSpeed = in.readFloat();
        double bestClimb = in.readFloat();
        double maxSink = in.readFloat();
        double maxYawRate = in.readFloat();
        double maxAccel = in.readFloat();
        double maxDecel = in.readFloat();
        double bucketWidth = in.readFloat();
        float[] turnRadius = floats(in, 16);
        return new AerialSnapshot.Envelope(seconds, topSpeed, bestClimb, maxSink, maxYawRate, maxAccel, maxDecel,
                turnRadius, bucketWidth);
    }

    // -- Silhouette --------------------------------------------------------------------------

    private static void writeSilhouette(DataOutputStream out, AerialSnapshot.Silhouette s) throws IOException {
        // SILHOUETTE layout: cell size, column and row counts as single bytes, a float origin, the
        // two bit grids, then an optional pair of envelope grids sized like them.
        out.writeFloat((float) s.cell());
        out.writeByte(s.cols());
        out.writeByte(s.sideRows());
        out.writeByte(s.topRows());
        out.writeFloat((float) s.originF());
        out.writeFloat((float) s.originU());
        out.writeFloat((float) s.originR());
        // The grids are raw bytes with no length. The reader derives each length from cols and
        // rows, so side must be exactly ceil(cols × sideRows / 8) bytes, and top likewise.
        out.write(s.side());
        out.write(s.top());
        out.writeBoolean(s.hasEnvelope());
        if (s.hasEnvelope()) {
            // fit forces the envelope grids to the side and top lengths, which is the only size
            // the reader accepts for them.
            out.write(fit(s.envSide(), s.side().length));
            out.write(fit(s.envTop(), s.top().length));
        }
    }

    private static AerialSnapshot.Silhouette readSilhouette(DataInputStream in) throws IOException {
        double cell = in.readFloat();
        // All three dimensions are read unsigned, from 0 to 255.
        int cols = in.readUnsignedByte();
        int sideRows = in.readUnsignedByte();
        int topRows = in.readUnsignedByte();
        double originF = in.readFloat();
        double originU = in.readFloat();
        double originR = in.readFloat();
        // One bit per cell, rounded up to whole bytes.
        byte[] side = new byte[(cols * sideRows + 7) >> 3];
        in.readFully(side);
        // Example: 20 columns and 10 side rows make 200 bits, and (200 + 7) >> 3 = 25 bytes; 201
        // bits would need 26.
        byte[] top = new byte[(cols * topRows + 7) >> 3];
        in.readFully(top);
        byte[] envSide = null, envTop = null;
        // When the flag is false, envSide and envTop stay null.
        if (in.readBoolean()) {
            envSide = new byte[side.length];
            in.readFully(envSide);
            envTop = new byte[top.length];
            in.readFully(envTop);
        }
        return new AerialSnapshot.Silhouette(cell, cols, sideRows, topRows, originF, originU, originR,
                side, top, envSide, envTop);
    }

    /** Copies {@code values} into an array of exactly {@code length}, truncating or zero-padding. */
    private static byte[] fit(byte[] values, int length) {
        // Java zero-fills a new array, so short input is padded: three values fitted to a length
        // of 5 give those three bytes, then 0, 0. Longer input is cut at the given length.
        byte[] out = new byte[length];
        System.arraycopy(values, 0, out, 0, Math.min(values.length, length));
        return out;
    }

    // -- Helm --------------------------------------------------------------------------------

    private static void writeHelm(DataOutputStream out, AerialSnapshot.Helm h) throws IOException {
        // HELM layout: strings, the since tick, figures and flags, the anchor, the guard block,
        // the intent, the notes list, then three thrust figures. readHelm must mirror this
        // exactly.
        out.writeUTF(h.mode());
        out.writeUTF(h.leave());
        out.writeUTF(h.pilot());
        out.writeLong(h.since());
        out.writeUTF(h.feel());
        out.writeFloat((float) h.order());
        out.writeFloat((float) h.engine());
        out.writeInt(h.rings());
        out.writeBoolean(h.braking());
        out.writeFloat((float) h.heldAltitude());
        out.writeFloat((float) h.flownAltitude());
        out.writeFloat((float) h.heldHeading());
        out.writeFloat((float) h.heldSpeed());
        out.writeFloat((float) h.fullAhead());
        out.writeFloat((float) h.ceiling());
        out.writeFloat((float) h.balloonCeiling());
        out.writeFloat((float) h.cap());
        out.writeFloat((float) h.worldTop());
        out.writeFloat((float) h.liftUse());
        out.writeBoolean(h.liftShort());
        out.writeBoolean(h.weighing());
        out.writeFloat((float) h.trim());
        // The staff count goes as one byte and is read unsigned, so it round-trips only within 0
        // to 255.
        out.writeByte(h.staff());
        v3(out, h.anchor());
        // The guard's fields are written inline, so on the wire they sit between the anchor and
        // the intent.
        AerialSnapshot.Guard g = h.guard();
        out.writeUTF(g.verdict());
        out.writeFloat((float) g.floor());
        out.writeFloat((float) g.speedCap());
        out.writeFloat((float) g.groundY());
        out.writeFloat((float) g.distance());
        out.writeFloat((float) g.peakY());
        out.writeFloat((float) g.peakAt());
        out.writeFloat((float) g.seen());
        out.writeUTF(h.intent());
        out.writeBoolean(h.intentAlert());
        // The notes count is a single byte, so at most 255 notes round-trip.
        out.writeByte(h.notes().size());
        for (String note : h.notes()) out.writeUTF(note);
        out.writeFloat((float) h.thrustAhead());
        out.writeFloat((float) h.thrustAstern());
        out.writeFloat((float) h.thrustTurn());
    }

    private static AerialSnapshot.Helm readHelm(DataInputStream in) throws IOException {
        // Every field is read into a local in wire order before the constructor call, which keeps
        // the wire order explicit whatever the constructor's parameter order is.
        String mode = in.readUTF();
        String leave = in.readUTF();
        String pilot = in.readUTF();
        long since = in.readLong();
        String feel = in.readUTF();
        double order = in.readFloat();
        double engine = in.readFloat();
        int rings = in.readInt();
        boolean braking = in.readBoolean();
        double heldAltitude = in.readFloat();
        double flownAltitude = in.readFloat();
        double heldHeading = in.readFloat();
        double heldSpeed = in.readFloat();
        double fullAhead = in.readFloat();
        double ceiling = in.readFloat();
        double balloonCeiling = in.readFloat();
        double cap = in.readFloat();
        double worldTop = in.readFloat();
        double liftUse = in.readFloat();
        boolean liftShort = in.readBoolean();
        boolean weighing = in.readBoolean();
        double trim = in.readFloat();
        int staff = in.readUnsignedByte();
        V3 anchor = v3(in);
        // The guard's seven floats are passed positionally in writer order: floor, speedCap,
        // groundY, distance, peakY, peakAt, seen.
        AerialSnapshot.Guard guard = new AerialSnapshot.Guard(in.readUTF(),
                in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(),
                in.readFloat(), in.readFloat(), in.readFloat());
        String intent = in.readUTF();
        boolean intentAlert = in.readBoolean();
        // The notes count is read unsigned, from 0 to 255.
        int m = in.readUnsignedByte();
        List<String> notes = new ArrayList<>(m);
        for (int i = 0; i < m; i++) notes.add(in.readUTF());
        double thrustAhead = in.readFloat();
        double thrustAstern = in.readFloat();
        double thrustTurn = in.readFloat();
        return new AerialSnapshot.Helm(mode, leave, pilot, since, feel, order, engine, rings, braking,
                heldAltitude, flownAltitude, heldHeading, heldSpeed, fullAhead, ceiling,
                balloonCeiling, cap, worldTop, liftUse, liftShort, weighing,
                trim, staff, anchor, guard, intent, intentAlert, notes,
                thrustAhead, thrustAstern, thrustTurn);
    }

    // -- Parts -------------------------------------------------------------------------------

    private static void writeParts(DataOutputStream out, AerialSnapshot.Parts p) throws IOException {
        // PARTS layout: a one-byte part count, and for each part a kind, two strings, a state, two
        // float vectors and two figures. The learned block and the bridge flag follow.
        out.writeByte(p.parts().size());
        for (AerialSnapshot.Part a : p.parts()) {
            // Kind and state are read back unsigned, so they must lie within 0 to 255.
            out.writeByte(a.kind());
            out.writeUTF(a.name());
            out.writeUTF(a.job());
            out.writeByte(a.state());
            f3(out, a.at());
            f3(out, a.dir());
            out.writeFloat((float) a.value());
            out.writeFloat((float) a.extra());
        }
        // The learned figures follow the last part with no marker. The reader finds them only by
        // having consumed exactly the counted number of parts.
        AerialSnapshot.Learned l = p.learned();
        out.writeFloat((float) l.drag());
        out.writeFloat((float) l.wing());
        out.writeFloat((float) l.lean());
        out.writeFloat((float) l.hidden());
        out.writeFloat((float) l.turnDrag());
        // Both prop counts travel as signed shorts and are read back with readShort.
        out.writeShort(l.propsKnown());
        out.writeShort(l.props());
        out.writeBoolean(p.bridge());
    }

    private static AerialSnapshot.Parts readParts(DataInputStream in) throws IOException {
        int n = in.readUnsignedByte();
        List<AerialSnapshot.Part> parts = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            parts.add(new AerialSnapshot.Part(in.readUnsignedByte(), in.readUTF(), in.readUTF(), in.readUnsignedByte(),
                    f3(in), f3(in), in.readFloat(), in.readFloat()));
        }
        // The learned block is read only after every part, with its five floats and two shorts in
        // writer order.
        AerialSnapshot.Learned l = new AerialSnapshot.Learned(in.readFloat(), in.readFloat(), in.readFloat(),
                in.readFloat(), in.readFloat(), in.readShort(), in.readShort());
        // The bridge flag is the section's last byte.
        return new AerialSnapshot.Parts(parts, l, in.readBoolean());
    }

    // -- Voyage ------------------------------------------------------------------------------

    private static void writeVoyage(DataOutputStream out, AerialSnapshot.Voyage v) throws IOException {
        // VOYAGE layout: the takeoff tick, three floats, the trace period and last tick, the trace
        // with its own short length, the event list, then an optional last leg.
        out.writeLong(v.takeoff());
        out.writeFloat((float) v.seconds());
        out.writeFloat((float) v.distance());
        out.writeFloat((float) v.highest());
        out.writeInt(v.tracePeriod());
        out.writeLong(v.traceLast());
        // The length is read back unsigned, so the trace can hold up to 65535 floats.
        out.writeShort(v.trace().length);
        floats(out, v.trace());
        // The event count is a single byte, so at most 255 events round-trip.
        out.writeByte(v.events().size());
        for (AerialSnapshot.Event e : v.events()) {
            out.writeLong(e.tick());
            out.writeByte(e.kind());
            out.writeByte(e.level());
            out.writeUTF(e.text());
            // The altitude is written without a cast, as writeFloat takes it directly.
            out.writeFloat(e.altitude());
        }
        // A null last leg is written as a single false byte and decodes as null.
        out.writeBoolean(v.last() != null);
        if (v.last() != null) {
            AerialSnapshot.Leg l = v.last();
            out.writeLong(l.takeoff());
            out.writeLong(l.landed());
            out.writeFloat((float) l.seconds());
            out.writeFloat((float) l.distance());
            out.writeFloat((float) l.highest());
            out.writeShort(l.alerts());
            out.writeShort(l.orders());
        }
    }

    private static AerialSnapshot.Voyage readVoyage(DataInputStream in) throws IOException {
        long takeoff = in.readLong();
        double seconds = in.readFloat();
        double distance = in.readFloat();
        double highest = in.readFloat();
        int tracePeriod = in.readInt();
        long traceLast = in.readLong();
        // The inner readUnsignedShort runs before floats starts, so the length is consumed first
        // and then exactly that many floats.
        float[] trace = floats(in, in.readUnsignedShort());
        int n = in.readUnsignedByte();
        List<AerialSnapshot.Event> events = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            events.add(new AerialSnapshot.Event(in.readLong(), in.readUnsignedByte(), in.readUnsignedByte(),
                    in.readUTF(), in.readFloat()));
        }
        AerialSnapshot.Leg last = null;
        // The leg's alerts and orders are read as signed shorts, matching writeShort.
        if (in.readBoolean()) {
            last = new AerialSnapshot.Leg(in.readLong(), in.readLong(), in.readFloat(), in.readFloat(),
                    in.readFloat(), in.readShort(), in.readShort());
        }
        return new AerialSnapshot.Voyage(takeoff, seconds, distance, highest, tracePeriod, traceLast, trace, events, last);
    }

    // -- Shared vector formats ---------------------------------------------------------------

    /** Double precision, three components. */
    private static void v3(DataOutputStream out, V3 v) throws IOException {
        // This takes 24 bytes and is used for positions such as the body position, targets and
        // anchors, where float precision would be coarser.
        out.writeDouble(v.x()); out.writeDouble(v.y()); out.writeDouble(v.z());
    }

    private static V3 v3(DataInputStream in) throws IOException {
        // The three doubles are read x, y, z, in argument order.
        return new V3(in.readDouble(), in.readDouble(), in.readDouble());
    }

    /** Single precision, three components. */
    private static void f3(DataOutputStream out, V3 v) throws IOException {
        // This takes 12 bytes; narrowing to float drops precision beyond a float's.
        out.writeFloat((float) v.x()); out.writeFloat((float) v.y()); out.writeFloat((float) v.z());
    }

    private static V3 f3(DataInputStream in) throws IOException {
        return new V3(in.readFloat(), in.readFloat(), in.readFloat());
    }

    /**
     * No length prefix is written. Each reader supplies the count from elsewhere: a size field,
     * the trace length, or the fixed 16.
     */
    private static void floats(DataOutputStream out, float[] values) throws IOException {
        for (float v : values) out.writeFloat(v);
    }

    private static float[] floats(DataInputStream in, int n) throws IOException {
        float[] out = new float[n];
        // Exactly n floats are read, and an n of 0 returns an empty array.
        for (int i = 0; i < n; i++) out[i] = in.readFloat();
        return out;
    }
}
