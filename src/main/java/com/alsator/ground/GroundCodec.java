/*
 * Turns a ground-vehicle snapshot into a compact binary frame and back, using DataOutputStream and
 * DataInputStream. encode picks sections by bitmask and section serialises each one. join then
 * writes a version byte, the mask and every body behind a length. decode walks the sections in the
 * same enum order, gives each body its own stream, and lays what it reads over a base snapshot, so
 * sections a frame omits keep their previous values. Each writer has a reader that must consume
 * the same fields in the same order and widths. Wheels travel as separate geometry and state
 * halves that are rejoined after decoding.
 */
package com.alsator.ground;

import com.alsator.aerial.Quat;
import com.alsator.aerial.V3;
import com.alsator.vccmk4.core.BodyRole;
import com.alsator.vccmk4.core.DriveModel;
import com.alsator.vccmk4.core.JetKind;
import com.alsator.vccmk4.core.JetSupply;
import com.alsator.vccmk4.core.LinkKind;
import com.alsator.vccmk4.core.LinkSource;
import com.alsator.vccmk4.core.SteerPreset;
import com.alsator.vccmk4.core.TrailerMode;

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
 * Wire format for {@link GroundSnapshot}.
 *
 * <p>Sections are chosen per packet by a bitmask, so a poller wanting one figure does not pay for
 * the vehicle. Every section is length-prefixed and must be read to its end.
 */
public final class GroundCodec {

    /**
     * Sent as the first byte of every frame. decode rejects any other value and maskOf reports 0
     * for it, so a layout change that readers cannot follow needs a new number here.
     */
    public static final int VERSION = 1;

    /**
     * Declaration order is the wire order. The ordinal gives each section its mask bit, and join
     * and decode both walk values() in this order, so adding a constant anywhere but the end, or
     * reordering them, shifts every later bit and section position.
     */
    public enum Section {
        /** Clock and identity. */
        HEADER,
        /** Position, rotation, velocity, acceleration, and the log. The whole live view. */
        BODY,
        /** The helm and what it did. */
        DRIVE,
        /** Per-wheel angle, grip, load, and brake. The figures that change under the dial. */
        WHEEL_STATE,
        GOVERNORS,
        JETS,
        UNITS,
        TIES,
        LIGHTS,
        MACHINES,
        ODOMETER,
        SETUP,
        MASS,
        /** Per-wheel position, axle, radius, and strength: what is read from the structure. */
        WHEEL_GEOMETRY,
        PROBLEMS,
        TERRAIN,
        /** Where it was. */
        TRAIL,
        HISTORY,
        EVENTS,
        ENVELOPE,
        /** Occupancy maps. */
        SHAPES;

        /**
         * HEADER is 1, BODY 2, ODOMETER 1 << 10 = 1024 and SHAPES 1 << 20. With 21 constants every
         * bit fits in the int mask, which can hold at most 32.
         */
        public int bit() { return 1 << ordinal(); }

        /** True for the sections up to and including ODOMETER. */
        public boolean fast() { return ordinal() <= ODOMETER.ordinal(); }
    }

    /** The header and the sections kept over time. */
    public static final int RECORDED = Section.HEADER.bit() | Section.ODOMETER.bit() | Section.TRAIL.bit()
            | Section.HISTORY.bit() | Section.EVENTS.bit() | Section.ENVELOPE.bit();

    /**
     * With 21 sections this is (1 << 21) - 1 = 2097151, every section bit set. RECORDED works out
     * the same way to 1 + 1024 + 65536 + 131072 + 262144 + 524288 = 984065.
     */
    public static final int ALL = (1 << Section.values().length) - 1;

    private GroundCodec() {}

    // Fixed-point scales for channels that want the range of a float but not its four bytes.
    static final float Q_SPEED = 100f;     // 0.01 m/s           -> 327 m/s
    /**
     * A unit channel of 1.0 stores 30000 and one step is about 3.3e-5. The short range reaches
     * about ±1.09, so small overshoots past ±1 still survive. Q_SPEED likewise tops out at 32767 /
     * 100 = 327.67 m/s.
     */
    static final float Q_UNIT = 30000f;    // 0..1, signed         3e-5
    /**
     * 32767 / 1000 gives at most 32.767 g; larger values clamp there in quantised.
     */
    static final float Q_G = 1000f;        // 0.001 g            -> 32 g
    /**
     * A pitch of 5.678 degrees stores round(567.8) = 568 and reads back as 5.68. The limit is
     * ±327.67 degrees.
     */
    static final float Q_DEG = 100f;       // 0.01 degrees

    /** Every section. */
    public static byte[] encode(GroundSnapshot snap) { return encode(snap, ALL); }

    /**
     * Builds each selected section separately, then join adds the lengths. Bits that match no
     * Section are ignored, and a mask of 0 yields only the five-byte version-and-mask prefix. The
     * EnumMap keeps its keys in ordinal order.
     */
    public static byte[] encode(GroundSnapshot snap, int mask) {
        Map<Section, byte[]> bodies = new EnumMap<>(Section.class);
        for (Section section : Section.values()) {
            if ((mask & section.bit()) == 0) continue;
            bodies.put(section, section(snap, section));
        }
        return join(bodies);
    }

    /** One section, as its own bytes. */
    public static byte[] section(GroundSnapshot snap, Section section) {
        // A fresh buffer per section, so the returned bytes hold exactly this section's body; its
        // length becomes the prefix that join writes.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(64);
        try (DataOutputStream out = new DataOutputStream(buf)) {
            // Each case must call the writer whose reader decode uses for the same constant. BODY
            // writes the body and then the log into one section, and both wheel sections read the
            // same wheel list.
            switch (section) {
                case HEADER -> writeHeader(out, snap);
                case BODY -> { writeBody(out, snap.body(), snap.log()); }
                case DRIVE -> writeDrive(out, snap.drive());
                case WHEEL_STATE -> writeWheelState(out, snap.wheels());
                case GOVERNORS -> writeGovernors(out, snap.governors());
                case JETS -> writeJets(out, snap.jets());
                case UNITS -> writeUnits(out, snap.units());
                case TIES -> writeTies(out, snap.ties());
                case LIGHTS -> writeLights(out, snap.lights());
                case MACHINES -> writeMachines(out, snap.machines());
                case ODOMETER -> writeOdometer(out, snap.odometer());
                case SETUP -> writeSetup(out, snap.setup());
                case MASS -> writeMass(out, snap.mass());
                case WHEEL_GEOMETRY -> writeWheelGeometry(out, snap.wheels());
                case PROBLEMS -> writeProblems(out, snap.problems());
                case TERRAIN -> writeTerrain(out, snap.terrain());
                case TRAIL -> writeTrail(out, snap.trail());
                case HISTORY -> writeHistory(out, snap.history());
                case EVENTS -> writeEvents(out, snap.events());
                case ENVELOPE -> writeEnvelope(out, snap.envelope());
                case SHAPES -> writeShapes(out, snap.shapes());
                default -> { }
            }
        } catch (IOException never) {
            // A byte buffer does no real I/O, but writeUTF still throws UTFDataFormatException
            // when a string encodes to more than 65535 bytes. That and any other IOException leave
            // here as UncheckedIOException.
            throw new java.io.UncheckedIOException(never);
        }
        // Runs after the try block has closed the stream, which flushes it, so the array is
        // complete.
        return buf.toByteArray();
    }

    /** Stitch sections together with their lengths, in the order the reader expects. */
    public static byte[] join(Map<Section, byte[]> bodies) {
        // Layout: one version byte, a four-byte big-endian mask, then a four-byte length and the
        // body for each present section in enum order. A frame carrying only ODOMETER is 1 + 4 + 4
        // + 40 = 49 bytes.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(256);
        try (DataOutputStream out = new DataOutputStream(buf)) {
            // The mask is rebuilt from the map keys rather than taken from a caller, so it always
            // names exactly the bodies written below.
            int mask = 0;
            for (Section section : bodies.keySet()) mask |= section.bit();
            out.writeByte(VERSION);
            out.writeInt(mask);
            // Walking values() instead of the map keeps enum order even for a map that iterates
            // differently. decode depends on that order, because it reads sections by ascending
            // bit.
            for (Section section : Section.values()) {
                byte[] body = bodies.get(section);
                if (body == null) continue;
                out.writeInt(body.length);
                out.write(body);
            }
        } catch (IOException never) {
            throw new java.io.UncheckedIOException(never);
        }
        return buf.toByteArray();
    }

    /** The mask this frame was encoded with. 0 if malformed. */
    public static int maskOf(byte[] frame) {
        // Reads only the prefix and does not validate the sections. Bytes 1 to 4 are recombined
        // big-endian to match writeInt, so a frame with HEADER and ODOMETER returns 1025. frame[0]
        // is a signed byte compared with VERSION.
        if (frame == null || frame.length < 5 || frame[0] != VERSION) return 0;
        return ((frame[1] & 0xFF) << 24) | ((frame[2] & 0xFF) << 16)
            | ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF);
    }

    /**
     * Decode a frame into {@code base} and return the result, so a reader holding the last
     * snapshot touches only the sections this frame carries. A section the frame left out keeps its
     * value rather than zeroing the vehicle.
     */
    public static GroundSnapshot decode(byte[] frame, GroundSnapshot base)
        throws IOException {
        // Five bytes is the smallest valid frame: the version byte plus the mask.
        if (frame == null || frame.length < 5) throw new IOException("ground packet too short");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
        int version = in.readUnsignedByte();
        // Checked before anything else, so a frame of another layout is never parsed field by
        // field.
        if (version != VERSION)
            throw new IOException("ground packet version " + version + ", expected " + VERSION);
        int mask = in.readInt();

        // Without a base, the frame is laid over an empty snapshot, so sections absent from the
        // frame take whatever GroundSnapshot.empty holds.
        GroundSnapshot b = base != null ? base : GroundSnapshot.empty(0L);
        // Every field starts at the base's value and is replaced only by a section the frame
        // carries. A frame with just DRIVE returns the base with a new drive.
        long t = b.gameTime();
        GroundSnapshot.Identity id = b.identity();
        GroundSnapshot.Body body = b.body();
        GroundSnapshot.Log logv = b.log();
        GroundSnapshot.Drive drive = b.drive();
        GroundSnapshot.Setup setup = b.setup();
        GroundSnapshot.Mass mass = b.mass();
        // The wheel section is split between geometry and state, and a frame can carry either one
        // alone. They are held separately and joined after both are read, so a state-only frame
        // still lands on the base's geometry rather than on nothing.
        List<WheelGeometry> wGeo = null;
        List<WheelState> wState = null;
        // Assigned from the base but always overwritten by joinWheels below.
        List<GroundSnapshot.Wheel> wheels = b.wheels();
        List<GroundSnapshot.Governor> govs = b.governors();
        List<GroundSnapshot.Jet> jets = b.jets();
        List<GroundSnapshot.Unit> units = b.units();
        List<GroundSnapshot.Tie> ties = b.ties();
        GroundSnapshot.Lights lights = b.lights();
        List<GroundSnapshot.Machine> machines = b.machines();
        List<String> problems = b.problems();
        GroundSnapshot.Terrain terrain = b.terrain();
        GroundSnapshot.Odometer odo = b.odometer();
        GroundSnapshot.Trail trail = b.trail();
        GroundSnapshot.History history = b.history();
        GroundSnapshot.Events events = b.events();
        GroundSnapshot.Envelope envelope = b.envelope();
        List<GroundSnapshot.Shape> shapes = b.shapes();

        // Sections are read in ascending bit order, the same order join wrote them; mask bits
        // above SHAPES are never visited.
        for (Section section : Section.values()) {
            if ((mask & section.bit()) == 0) continue;
            int length = in.readInt();
            // For this in-memory stream, available() is the exact count of unread bytes. A
            // negative or oversized length is therefore rejected before an array of that size is
            // allocated.
            if (length < 0 || length > in.available())
                throw new IOException("ground section " + section + " claims " + length + " bytes");
            byte[] body_ = new byte[length];
            in.readFully(body_);
            // A stream per section, so bytes a section left unread can be detected.
            ByteArrayInputStream bin = new ByteArrayInputStream(body_);
            // A reader that runs past its section's end hits EOFException on this small stream
            // instead of eating the next section's length.
            DataInputStream s = new DataInputStream(bin);
            switch (section) {
                case HEADER -> {
                    // The HEADER body is the game time followed by the identity fields, in
                    // writeHeader's order.
                    t = s.readLong();
                    id = readIdentity(s);
                }
                case BODY -> {
                    // readBody and readLog must run in this order, the order in which writeBody
                    // wrote them.
                    body = readBody(s);
                    logv = readLog(s);
                }
                case DRIVE -> drive = readDrive(s);
                case WHEEL_STATE -> wState = readWheelState(s);
                case GOVERNORS -> govs = readGovernors(s);
                case JETS -> jets = readJets(s);
                case UNITS -> units = readUnits(s);
                case TIES -> ties = readTies(s);
                case LIGHTS -> lights = readLights(s);
                case MACHINES -> machines = readMachines(s);
                case ODOMETER -> odo = readOdometer(s);
                case SETUP -> setup = readSetup(s);
                case MASS -> mass = readMass(s);
                case WHEEL_GEOMETRY -> wGeo = readWheelGeometry(s);
                case PROBLEMS -> problems = readProblems(s);
                case TERRAIN -> terrain = readTerrain(s);
                case TRAIL -> trail = readTrail(s);
                case HISTORY -> history = readHistory(s);
                case EVENTS -> events = readEvents(s);
                case ENVELOPE -> envelope = readEnvelope(s);
                case SHAPES -> shapes = readShapes(s);
                default -> { }
            }
            // A reader that consumed fewer bytes than were written, for example a field added to a
            // writer but not to its reader, fails here rather than decoding wrong values silently.
            if (bin.available() != 0)
                throw new IOException("ground section " + section + " left " + bin.available()
                    + " bytes unread");
        }
        // Bytes after the last section are rejected too, including a body for a mask bit this
        // decoder never visits.
        if (in.available() != 0)
            throw new IOException("ground packet has " + in.available() + " trailing bytes");
        // Join whichever halves this frame produced with the ones the base already holds, so a
        // geometry-only frame updates the geometry and keeps the last known state and vice versa.
        List<WheelGeometry> geo = wGeo != null ? wGeo : geometryOf(b.wheels());
        List<WheelState> state = wState != null ? wState : stateOf(b.wheels());
        wheels = joinWheels(geo, state);
        // Game time and identity change only when HEADER arrived; every other argument is either
        // the base's value or one decoded above.
        return new GroundSnapshot(t, id, body, logv, drive, setup, mass, wheels, govs, jets,
            units, ties, lights, machines, problems, terrain, odo, trail, history, events,
            envelope, shapes);
    }

    // ---- Header --------------------------------------------------------------------------

    private static void writeHeader(DataOutputStream out, GroundSnapshot snap) throws IOException {
        // Game time leads the HEADER body; decode reads it directly and readIdentity reads the
        // rest.
        out.writeLong(snap.gameTime());
        GroundSnapshot.Identity id = snap.identity();
        out.writeUTF(id.name());
        // The id may be null, so it is written as a presence flag followed, when set, by the two
        // halves of the UUID.
        uuid(out, id.vehicleId());
        out.writeUTF(id.profile());
        // Sent as one byte, so the kind ordinal must stay below 256; the reader maps it back
        // through VehicleKind.byOrdinal.
        out.writeByte(id.kind().ordinal());
        out.writeInt(id.commands());
        out.writeBoolean(id.onCraft());
        out.writeBoolean(id.brakesAvailable());
        out.writeUTF(id.towedBy());
    }

    /**
     * Reads exactly the fields writeHeader wrote after the game time, in the same order and
     * widths.
     */
    private static GroundSnapshot.Identity readIdentity(DataInputStream in) throws IOException {
        String name = in.readUTF();
        UUID vehicleId = uuid(in);
        String profile = in.readUTF();
        VehicleKind kind = VehicleKind.byOrdinal(in.readUnsignedByte());
        int commands = in.readInt();
        boolean onCraft = in.readBoolean();
        boolean brakes = in.readBoolean();
        String towedBy = in.readUTF();
        return new GroundSnapshot.Identity(name, vehicleId, profile, kind, commands, onCraft,
            brakes, towedBy);
    }

    // ---- Body ----------------------------------------------------------------------------

    private static void writeBody(DataOutputStream out, GroundSnapshot.Body b,
            GroundSnapshot.Log log) throws IOException {
        // The BODY section holds 24 bytes of position, 32 of rotation, four 12-byte float vectors
        // and two floats, then six 4-byte log fields: 112 + 24 = 136 bytes in all.
        v3(out, b.position());
        // Rotation at full double.
        out.writeDouble(b.orientation().x());
        out.writeDouble(b.orientation().y());
        out.writeDouble(b.orientation().z());
        out.writeDouble(b.orientation().w());
        f3(out, b.nose());
        f3(out, b.velocity());
        // Yaw rate and forward speed narrow to float, so they come back as doubles with only float
        // precision.
        out.writeFloat((float) b.yawRate());
        out.writeFloat((float) b.forwardSpeed());
        f3(out, b.accel());
        f3(out, b.gravity());
        // The log rides in the BODY section after the body fields; impactAge is the only int among
        // them.
        out.writeFloat((float) log.peak());
        out.writeFloat((float) log.lastImpact());
        out.writeInt(log.impactAge());
        out.writeFloat((float) log.tripImpact());
        out.writeFloat((float) log.airNow());
        out.writeFloat((float) log.lastAir());
    }

    /**
     * Reads the fields in writeBody's order. The four quaternion doubles are consumed x, y, z, w
     * because Java evaluates constructor arguments left to right.
     */
    private static GroundSnapshot.Body readBody(DataInputStream in) throws IOException {
        V3 pos = v3(in);
        Quat q = new Quat(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
        V3 nose = f3(in), vel = f3(in);
        double yaw = in.readFloat(), fwd = in.readFloat();
        V3 accel = f3(in), gravity = f3(in);
        return new GroundSnapshot.Body(pos, q, nose, vel, yaw, fwd, accel, gravity);
    }

    private static GroundSnapshot.Log readLog(DataInputStream in) throws IOException {
        // Left-to-right argument evaluation is what makes each read land on the field written in
        // that position.
        return new GroundSnapshot.Log(in.readFloat(), in.readFloat(), in.readInt(), in.readFloat(),
            in.readFloat(), in.readFloat());
    }

    // ---- Drive ---------------------------------------------------------------------------

    private static void writeDrive(DataOutputStream out, GroundSnapshot.Drive d) throws IOException {
        // Drive fields go out in a fixed sequence that readDrive mirrors one for one.
        out.writeUTF(d.driver());
        out.writeLong(d.helmTick());
        out.writeBoolean(d.helmStill());
        out.writeBoolean(d.driving());
        out.writeBoolean(d.parked());
        out.writeBoolean(d.towed());
        out.writeFloat((float) d.throttle());
        out.writeFloat((float) d.steer());
        out.writeBoolean(d.braking());
        out.writeBoolean(d.boosting());
        out.writeBoolean(d.holding());
        // writeChar takes two bytes, so any UTF-16 unit round-trips as the gear.
        out.writeChar(d.gear());
        out.writeFloat((float) d.lockDeg());
        out.writeFloat((float) d.lift());
        out.writeUTF(d.alert());
        // Clamped so the count fits the unsigned byte the reader expects: 300 is sent as 255, and
        // -2 as 0.
        out.writeByte(Math.min(255, Math.max(0, d.machines())));
        // The array length precedes the floats. The reader sizes its array from this byte, read
        // unsigned, so 0 to 255 entries can be represented.
        out.writeByte(d.controls().length);
        for (float c : d.controls()) out.writeFloat(c);
    }

    private static GroundSnapshot.Drive readDrive(DataInputStream in) throws IOException {
        String driver = in.readUTF();
        long helmTick = in.readLong();
        boolean helmStill = in.readBoolean(), driving = in.readBoolean();
        boolean parked = in.readBoolean(), towed = in.readBoolean();
        // Floats widen into double fields. A throttle of 0.1 reads back as the float nearest 0.1,
        // not the double.
        double throttle = in.readFloat(), steer = in.readFloat();
        boolean braking = in.readBoolean(), boosting = in.readBoolean(), holding = in.readBoolean();
        char gear = in.readChar();
        double lockDeg = in.readFloat(), lift = in.readFloat();
        String alert = in.readUTF();
        int machines = in.readUnsignedByte();
        float[] controls = new float[in.readUnsignedByte()];
        for (int i = 0; i < controls.length; i++) controls[i] = in.readFloat();
        return new GroundSnapshot.Drive(driver, helmTick, helmStill, driving, parked, towed,
            throttle, steer, braking, boosting, holding, gear, lockDeg, lift, alert, machines,
            controls);
    }

    // ---- Setup ---------------------------------------------------------------------------

    private static void writeSetup(DataOutputStream out, GroundSnapshot.Setup s) throws IOException {
        // The preset is sent as its ordinal, and readSetup falls back to FRONT for an ordinal past
        // the end of SteerPreset.
        out.writeByte(s.preset().ordinal());
        out.writeBoolean(s.presetAuto());
        out.writeBoolean(s.articulated());
        out.writeBoolean(s.jetDrive());
        DriveModel.Options o = s.options();
        out.writeBoolean(o.brakeThenReverse());
        out.writeBoolean(o.speedSteer());
        out.writeByte(o.steerTicks());
        out.writeByte(o.lockDeg());
        // maxRpm takes two bytes and is read unsigned, so values from 0 to 65535 round-trip.
        out.writeShort(o.maxRpm());
        out.writeByte(o.reversePercent());
        out.writeByte(o.throttleTicks());
        out.writeByte(o.releaseTicks());
        out.writeBoolean(o.holdWhenStopped());
        out.writeBoolean(o.parkBrake());
        // The axle count is clamped into 0..255 for the single byte.
        out.writeByte(Math.min(255, Math.max(0, s.axles())));
        out.writeBoolean(s.greeting());
    }

    private static GroundSnapshot.Setup readSetup(DataInputStream in) throws IOException {
        SteerPreset[] presets = SteerPreset.values();
        int preset = in.readUnsignedByte();
        // An ordinal beyond SteerPreset's constants decodes as FRONT instead of throwing.
        SteerPreset p = preset < presets.length ? presets[preset] : SteerPreset.FRONT;
        boolean auto = in.readBoolean();
        boolean artic = in.readBoolean();
        boolean jets = in.readBoolean();
        // The ten reads feed the Options constructor in argument order, matching the ten writes in
        // writeSetup from brakeThenReverse to parkBrake.
        DriveModel.Options o = new DriveModel.Options(
            in.readBoolean(), in.readBoolean(), in.readUnsignedByte(), in.readUnsignedByte(),
            in.readUnsignedShort(), in.readUnsignedByte(), in.readUnsignedByte(),
            in.readByte(), in.readBoolean(), in.readBoolean());
        // Axles and greeting are the last two fields and are read after the options, as they were
        // written.
        return new GroundSnapshot.Setup(p, auto, artic, jets, o, in.readUnsignedByte(),
            in.readBoolean());
    }

    // ---- Mass ----------------------------------------------------------------------------

    private static void writeMass(DataOutputStream out, GroundSnapshot.Mass m) throws IOException {
        // Mass and train mass keep full doubles, while yaw inertia and the console vector narrow
        // to float. The section is 8 + 8 + 4 + 1 + 12 + 4 = 37 bytes.
        out.writeDouble(m.mass());
        out.writeDouble(m.trainMass());
        out.writeFloat((float) m.yawInertia());
        out.writeBoolean(m.comMeasured());
        f3(out, m.console());
        out.writeInt(m.blocks());
    }

    private static GroundSnapshot.Mass readMass(DataInputStream in) throws IOException {
        // The arguments are evaluated left to right, which matches writeMass field for field.
        return new GroundSnapshot.Mass(in.readDouble(), in.readDouble(), in.readFloat(),
            in.readBoolean(), f3(in), in.readInt());
    }

    // ---- Wheels --------------------------------------------------------------------------
    //
    // Wheels travel as two sections: geometry, read from the structure, and state, produced by
    // the tick.

    /** Where the wheel is and what it is: everything read from the structure, nothing simulated. */
    record WheelGeometry(int unit, int axle, int governor,
            float x, float y, float z, boolean driven, boolean steered,
            float radius, float capMass, float strength) {}

    /** What the wheel is doing: everything the tick produced. {@link Float#NaN} marks a figure not known. */
    record WheelState(float angle, float applied, float actual, float slip, float grip,
            float load, boolean airborne, int brake) {
        /**
         * Stands in for a wheel that has geometry but no matching state entry. Angle, applied and
         * load are zero, while actual, slip and grip are NaN because they are not known; it is not
         * airborne and has brake 0.
         */
        static final WheelState UNKNOWN = new WheelState(0, 0, Float.NaN, Float.NaN, Float.NaN,
            0, false, 0);
    }

    /**
     * Splits wheels back into their geometry half, keeping list order, so the result can be paired
     * with a freshly decoded state half.
     */
    static List<WheelGeometry> geometryOf(List<GroundSnapshot.Wheel> wheels) {
        List<WheelGeometry> out = new ArrayList<>(wheels.size());
        for (GroundSnapshot.Wheel w : wheels)
            out.add(new WheelGeometry(w.unit(), w.axle(), w.governor(), w.x(), w.y(), w.z(),
                w.driven(), w.steered(), w.radius(), w.capMass(), w.strength()));
        return out;
    }

    /**
     * The state half of each wheel, in the same order as geometryOf produces.
     */
    static List<WheelState> stateOf(List<GroundSnapshot.Wheel> wheels) {
        List<WheelState> out = new ArrayList<>(wheels.size());
        for (GroundSnapshot.Wheel w : wheels)
            out.add(new WheelState(w.angle(), w.applied(), w.actual(), w.slip(), w.grip(), w.load(),
                w.airborne(), w.brake()));
        return out;
    }

    /** Join pieces that arrived separately. Geometry is authoritative about which wheels exist. */
    static List<GroundSnapshot.Wheel> joinWheels(List<WheelGeometry> geo, List<WheelState> state) {
        List<GroundSnapshot.Wheel> out = new ArrayList<>(geo.size());
        // Pairs by index, so both halves must list wheels in the same order, and both writers
        // iterate the same snapshot list. Four geometries and two states leave wheels 2 and 3 with
        // UNKNOWN state; two geometries and four states give two wheels and drop the extra states.
        for (int i = 0; i < geo.size(); i++) {
            WheelGeometry g = geo.get(i);
            WheelState s = i < state.size() ? state.get(i) : WheelState.UNKNOWN;
            out.add(new GroundSnapshot.Wheel(g.unit(), g.axle(), g.governor(), g.x(), g.y(), g.z(),
                g.driven(), g.steered(), g.radius(), g.capMass(), g.strength(),
                s.angle(), s.applied(), s.actual(), s.slip(), s.grip(), s.load(), s.airborne(),
                s.brake()));
        }
        return out;
    }

    private static void writeWheelGeometry(DataOutputStream out,
            List<GroundSnapshot.Wheel> wheels) throws IOException {
        // The count is one byte, read back unsigned. Each wheel then takes 3 + 12 + 2 + 12 = 29
        // bytes.
        out.writeByte(wheels.size());
        for (GroundSnapshot.Wheel w : wheels) {
            // unit is read back unsigned (0 to 255), while axle and governor are read signed (-128
            // to 127), so a governor of -1 survives the trip.
            out.writeByte(w.unit());
            out.writeByte(w.axle());
            out.writeByte(w.governor());
            out.writeFloat(w.x());
            out.writeFloat(w.y());
            out.writeFloat(w.z());
            out.writeBoolean(w.driven());
            out.writeBoolean(w.steered());
            out.writeFloat(w.radius());
            out.writeFloat(w.capMass());
            out.writeFloat(w.strength());
        }
    }

    private static List<WheelGeometry> readWheelGeometry(DataInputStream in) throws IOException {
        // Consumes the fields in writeWheelGeometry's order, one record per wheel.
        int n = in.readUnsignedByte();
        List<WheelGeometry> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            out.add(new WheelGeometry(in.readUnsignedByte(), in.readByte(), in.readByte(),
                in.readFloat(), in.readFloat(), in.readFloat(), in.readBoolean(),
                in.readBoolean(), in.readFloat(), in.readFloat(), in.readFloat()));
        return out;
    }

    private static void writeWheelState(DataOutputStream out,
            List<GroundSnapshot.Wheel> wheels) throws IOException {
        // Each wheel's state is six floats, a flag and a brake byte, 26 bytes in all, after a
        // one-byte count.
        out.writeByte(wheels.size());
        for (GroundSnapshot.Wheel w : wheels) {
            out.writeFloat(w.angle());
            out.writeFloat(w.applied());
            out.writeFloat(w.actual());
            out.writeFloat(w.slip());
            out.writeFloat(w.grip());
            out.writeFloat(w.load());
            out.writeBoolean(w.airborne());
            // The brake byte is read back unsigned, 0 to 255.
            out.writeByte(w.brake());
        }
    }

    private static List<WheelState> readWheelState(DataInputStream in) throws IOException {
        int n = in.readUnsignedByte();
        List<WheelState> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            out.add(new WheelState(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(),
                in.readFloat(), in.readFloat(), in.readBoolean(), in.readUnsignedByte()));
        return out;
    }

    // ---- Governors -----------------------------------------------------------------------

    private static void writeGovernors(DataOutputStream out,
            List<GroundSnapshot.Governor> govs) throws IOException {
        // The same one-byte count convention as the other lists, followed by each governor's
        // fields in a fixed order.
        out.writeByte(govs.size());
        for (GroundSnapshot.Governor g : govs) {
            out.writeUTF(g.name());
            out.writeByte(g.unit());
            out.writeFloat(g.x());
            out.writeFloat(g.z());
            out.writeInt(g.applied());
            out.writeInt(g.commanded());
            out.writeFloat(g.ratio());
            out.writeByte(g.wheels());
            out.writeByte(g.jets());
            out.writeBoolean(g.machine());
            // The supply is sent as its ordinal, and readGovernors maps an out-of-range value to
            // IDLE.
            out.writeByte(g.supply().ordinal());
            out.writeBoolean(g.starved());
        }
    }

    private static List<GroundSnapshot.Governor> readGovernors(DataInputStream in)
            throws IOException {
        int n = in.readUnsignedByte();
        List<GroundSnapshot.Governor> out = new ArrayList<>(n);
        // values() returns a new array on each call, so it is taken once per list rather than once
        // per entry.
        GroundSnapshot.Supply[] supplies = GroundSnapshot.Supply.values();
        for (int i = 0; i < n; i++) {
            String name = in.readUTF();
            int unit = in.readUnsignedByte();
            float x = in.readFloat(), z = in.readFloat();
            int applied = in.readInt(), commanded = in.readInt();
            float ratio = in.readFloat();
            int wheels = in.readUnsignedByte(), jets = in.readUnsignedByte();
            boolean machine = in.readBoolean();
            int s = in.readUnsignedByte();
            // starved is read last because the constructor's final argument is evaluated after the
            // supply lookup that precedes it.
            out.add(new GroundSnapshot.Governor(name, unit, x, z, applied, commanded, ratio, wheels,
                jets, machine, s < supplies.length ? supplies[s] : GroundSnapshot.Supply.IDLE,
                in.readBoolean()));
        }
        return out;
    }

    // ---- Jets ----------------------------------------------------------------------------

    private static void writeJets(DataOutputStream out, List<GroundSnapshot.Jet> jets)
            throws IOException {
        out.writeByte(jets.size());
        for (GroundSnapshot.Jet j : jets) {
            out.writeUTF(j.name());
            out.writeByte(j.unit());
            out.writeFloat(j.x());
            out.writeFloat(j.y());
            out.writeFloat(j.z());
            f3(out, j.axis());
            // kind and supply are sent as ordinals, and the reader falls back to PROPELLER and
            // NONE for out-of-range values. job comes back as a signed byte.
            out.writeByte(j.kind().ordinal());
            out.writeByte(j.job());
            out.writeFloat(j.command());
            out.writeFloat(j.force());
            out.writeFloat(j.ceiling());
            out.writeFloat(j.clear());
            out.writeByte(j.supply().ordinal());
            out.writeBoolean(j.lit());
            out.writeBoolean(j.foreign());
            out.writeFloat(j.rpm());
        }
    }

    private static List<GroundSnapshot.Jet> readJets(DataInputStream in) throws IOException {
        int n = in.readUnsignedByte();
        List<GroundSnapshot.Jet> out = new ArrayList<>(n);
        JetKind[] kinds = JetKind.values();
        JetSupply[] supplies = JetSupply.values();
        for (int i = 0; i < n; i++) {
            String name = in.readUTF();
            int unit = in.readUnsignedByte();
            float x = in.readFloat(), y = in.readFloat(), z = in.readFloat();
            V3 axis = f3(in);
            int kind = in.readUnsignedByte();
            byte job = in.readByte();
            float command = in.readFloat(), force = in.readFloat();
            float ceiling = in.readFloat(), clear = in.readFloat();
            int supply = in.readUnsignedByte();
            // The trailing lit, foreign and rpm reads sit inside the argument list and run in
            // order after the supply byte.
            out.add(new GroundSnapshot.Jet(name, unit, x, y, z, axis,
                kind < kinds.length ? kinds[kind] : JetKind.PROPELLER, job, command, force, ceiling,
                clear, supply < supplies.length ? supplies[supply] : JetSupply.NONE,
                in.readBoolean(), in.readBoolean(), in.readFloat()));
        }
        return out;
    }

    // ---- Units ---------------------------------------------------------------------------

    private static void writeUnits(DataOutputStream out, List<GroundSnapshot.Unit> units)
            throws IOException {
        // Per unit: five byte fields and two flags, eight floats, two more bytes and a float, with
        // the name last.
        out.writeByte(units.size());
        for (GroundSnapshot.Unit u : units) {
            out.writeByte(u.index());
            // parent is read signed, so -1 survives the trip; index is read unsigned.
            out.writeByte(u.parent());
            out.writeByte(u.role().ordinal());
            out.writeByte(u.link().ordinal());
            out.writeByte(u.mode().ordinal());
            out.writeBoolean(u.placed());
            out.writeBoolean(u.foreign());
            out.writeFloat(u.x());
            out.writeFloat(u.z());
            out.writeFloat(u.yaw());
            out.writeFloat(u.articulation());
            out.writeFloat(u.rate());
            out.writeFloat(u.reading());
            out.writeFloat(u.force());
            out.writeFloat(u.snapShare());
            out.writeByte(u.flags());
            out.writeByte(u.wheels());
            out.writeFloat(u.mass());
            out.writeUTF(u.name());
        }
    }

    private static List<GroundSnapshot.Unit> readUnits(DataInputStream in) throws IOException {
        int n = in.readUnsignedByte();
        List<GroundSnapshot.Unit> out = new ArrayList<>(n);
        BodyRole[] roles = BodyRole.values();
        LinkKind[] links = LinkKind.values();
        TrailerMode[] modes = TrailerMode.values();
        for (int i = 0; i < n; i++) {
            int index = in.readUnsignedByte();
            byte parent = in.readByte();
            // Ordinals are read raw and resolved below, falling back to PART, JOINT and OFF when
            // out of range.
            int r = in.readUnsignedByte(), l = in.readUnsignedByte(), m = in.readUnsignedByte();
            boolean placed = in.readBoolean(), foreign = in.readBoolean();
            float x = in.readFloat(), z = in.readFloat(), yaw = in.readFloat();
            float ang = in.readFloat(), rate = in.readFloat();
            float reading = in.readFloat(), force = in.readFloat(), share = in.readFloat();
            int flags = in.readUnsignedByte(), wheels = in.readUnsignedByte();
            float mass = in.readFloat();
            String name = in.readUTF();
            out.add(new GroundSnapshot.Unit(index, parent,
                r < roles.length ? roles[r] : BodyRole.PART,
                l < links.length ? links[l] : LinkKind.JOINT,
                m < modes.length ? modes[m] : TrailerMode.OFF, placed, foreign, x, z, yaw, ang, rate,
                reading, force, share, flags, wheels, mass, name));
        }
        return out;
    }

    // ---- Ties ----------------------------------------------------------------------------

    private static void writeTies(DataOutputStream out, List<GroundSnapshot.Tie> ties)
            throws IOException {
        out.writeByte(ties.size());
        for (GroundSnapshot.Tie t : ties) {
            // The kind ordinal comes first, then each end as a signed unit byte and an x/z pair,
            // then the reading: 1 + 9 + 9 + 4 = 23 bytes per tie.
            out.writeByte(t.kind().ordinal());
            out.writeByte(t.a());
            out.writeFloat(t.ax());
            out.writeFloat(t.az());
            out.writeByte(t.b());
            out.writeFloat(t.bx());
            out.writeFloat(t.bz());
            out.writeFloat(t.reading());
        }
    }

    private static List<GroundSnapshot.Tie> readTies(DataInputStream in) throws IOException {
        int n = in.readUnsignedByte();
        List<GroundSnapshot.Tie> out = new ArrayList<>(n);
        LinkKind[] kinds = LinkKind.values();
        for (int i = 0; i < n; i++) {
            int k = in.readUnsignedByte();
            // Unknown kinds become ROPE. The remaining reads are all arguments, consumed left to
            // right as they were written.
            out.add(new GroundSnapshot.Tie(k < kinds.length ? kinds[k] : LinkKind.ROPE, in.readByte(),
                in.readFloat(), in.readFloat(), in.readByte(), in.readFloat(), in.readFloat(),
                in.readFloat()));
        }
        return out;
    }

    // ---- Lights --------------------------------------------------------------------------

    private static void writeLights(DataOutputStream out, GroundSnapshot.Lights lights)
            throws IOException {
        // Five signal flags and steer precede the lamp list, and each lamp then takes 17 bytes.
        out.writeBoolean(lights.driving());
        out.writeBoolean(lights.braking());
        out.writeBoolean(lights.reversing());
        out.writeBoolean(lights.boosting());
        out.writeFloat(lights.steer());
        out.writeBoolean(lights.beam());
        out.writeByte(lights.lamps().size());
        for (GroundSnapshot.Lamp l : lights.lamps()) {
            out.writeByte(l.unit());
            out.writeFloat(l.x());
            out.writeFloat(l.y());
            out.writeFloat(l.z());
            out.writeByte(l.colour());
            out.writeByte(l.source().ordinal());
            out.writeByte(l.strength());
            out.writeBoolean(l.proposed());
        }
    }

    private static GroundSnapshot.Lights readLights(DataInputStream in) throws IOException {
        boolean driving = in.readBoolean(), braking = in.readBoolean();
        boolean reversing = in.readBoolean(), boosting = in.readBoolean();
        float steer = in.readFloat();
        boolean beam = in.readBoolean();
        int n = in.readUnsignedByte();
        List<GroundSnapshot.Lamp> lamps = new ArrayList<>(n);
        LinkSource[] sources = LinkSource.values();
        for (int i = 0; i < n; i++) {
            int unit = in.readUnsignedByte();
            float x = in.readFloat(), y = in.readFloat(), z = in.readFloat();
            int colour = in.readUnsignedByte();
            int s = in.readUnsignedByte();
            // The source falls back to OFF, and colour and strength are read unsigned.
            lamps.add(new GroundSnapshot.Lamp(unit, x, y, z, colour,
                s < sources.length ? sources[s] : LinkSource.OFF, in.readUnsignedByte(),
                in.readBoolean()));
        }
        return new GroundSnapshot.Lights(driving, braking, reversing, boosting, steer, beam, lamps);
    }

    // ---- Machines ------------------------------------------------------------------------

    private static void writeMachines(DataOutputStream out,
            List<GroundSnapshot.Machine> machines) throws IOException {
        out.writeByte(machines.size());
        for (GroundSnapshot.Machine m : machines) {
            // Two strings per machine, name and drives, bracket the position; input is read back
            // unsigned.
            out.writeUTF(m.name());
            out.writeByte(m.unit());
            out.writeFloat(m.x());
            out.writeFloat(m.z());
            out.writeUTF(m.drives());
            out.writeBoolean(m.runner());
            out.writeByte(m.input());
            out.writeFloat(m.output());
            out.writeInt(m.applied());
            out.writeBoolean(m.foreign());
        }
    }

    private static List<GroundSnapshot.Machine> readMachines(DataInputStream in) throws IOException {
        int n = in.readUnsignedByte();
        List<GroundSnapshot.Machine> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            out.add(new GroundSnapshot.Machine(in.readUTF(), in.readUnsignedByte(), in.readFloat(),
                in.readFloat(), in.readUTF(), in.readBoolean(), in.readUnsignedByte(), in.readFloat(),
                in.readInt(), in.readBoolean()));
        return out;
    }

    // ---- Problems ------------------------------------------------------------------------

    private static void writeProblems(DataOutputStream out, List<String> problems)
            throws IOException {
        // The count fits in one byte, and each problem is a modified UTF-8 string with its own
        // two-byte length.
        out.writeByte(problems.size());
        for (String p : problems) out.writeUTF(p);
    }

    private static List<String> readProblems(DataInputStream in) throws IOException {
        int n = in.readUnsignedByte();
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(in.readUTF());
        return out;
    }

    // ---- Terrain -------------------------------------------------------------------------

    private static void writeTerrain(DataOutputStream out, GroundSnapshot.Terrain t)
            throws IOException {
        // The origin goes as doubles and the cell as a float, then the size and size × size
        // heights, with groundY last.
        out.writeDouble(t.originX());
        out.writeDouble(t.originZ());
        out.writeFloat((float) t.cell());
        out.writeByte(t.size());
        // The reader allocates size × size shorts from the size byte it read, so heights must hold
        // exactly that many for the section to line up. Size 255 gives 65025 shorts, or 130050
        // bytes.
        for (short h : t.heights()) out.writeShort(h);
        out.writeFloat((float) t.groundY());
    }

    private static GroundSnapshot.Terrain readTerrain(DataInputStream in) throws IOException {
        double originX = in.readDouble(), originZ = in.readDouble();
        double cell = in.readFloat();
        int size = in.readUnsignedByte();
        short[] heights = new short[size * size];
        for (int i = 0; i < heights.length; i++) heights[i] = in.readShort();
        return new GroundSnapshot.Terrain(originX, originZ, cell, size, heights, in.readFloat());
    }

    // ---- Odometer ------------------------------------------------------------------------

    private static void writeOdometer(DataOutputStream out, GroundSnapshot.Odometer o)
            throws IOException {
        // 40 bytes: two doubles, a long, two floats and a long, read back in the same order.
        out.writeDouble(o.odometer());
        out.writeDouble(o.trip());
        out.writeLong(o.tripTicks());
        out.writeFloat((float) o.topSpeed());
        out.writeFloat((float) o.tripTop());
        out.writeLong(o.tripStart());
    }

    private static GroundSnapshot.Odometer readOdometer(DataInputStream in) throws IOException {
        return new GroundSnapshot.Odometer(in.readDouble(), in.readDouble(), in.readLong(),
            in.readFloat(), in.readFloat(), in.readLong());
    }

    // ---- Trail ---------------------------------------------------------------------------
    //
    // The first fix in full, then every fix as float offsets from its position and tick deltas
    // from its time.

    private static void writeTrail(DataOutputStream out, GroundSnapshot.Trail trail)
            throws IOException {
        List<GroundSnapshot.Fix> fixes = trail.fixes();
        // The count is read back unsigned, allowing up to 65535 trail points.
        out.writeShort(fixes.size());
        // An empty trail is just the zero count; readTrail returns Trail.EMPTY without reading
        // anything further.
        if (fixes.isEmpty()) return;
        GroundSnapshot.Fix first = fixes.get(0);
        v3(out, first.position());
        out.writeLong(first.gameTime());
        // The loop includes the first point, which therefore also goes out as a zero offset and
        // zero delta. The reader rebuilds all n points from these entries, the first included.
        for (GroundSnapshot.Fix f : fixes) {
            // Offsets are floats relative to the first point, which keeps precision for nearby
            // points even when absolute coordinates are large. A first point at (1000.5, 64,
            // -200), tick 5000, and a later one at (1003, 64, -198), tick 5020, sends (2.5, 0, 2)
            // and 20.
            out.writeFloat((float) (f.position().x() - first.position().x()));
            out.writeFloat((float) (f.position().y() - first.position().y()));
            out.writeFloat((float) (f.position().z() - first.position().z()));
            // A tick earlier than the first point clamps to delta 0, and a delta past
            // Integer.MAX_VALUE clamps there.
            out.writeInt((int) Math.min(Integer.MAX_VALUE, Math.max(0, f.gameTime() - first.gameTime())));
        }
    }

    private static GroundSnapshot.Trail readTrail(DataInputStream in) throws IOException {
        int n = in.readUnsignedShort();
        if (n == 0) return GroundSnapshot.Trail.EMPTY;
        V3 origin = v3(in);
        long tick0 = in.readLong();
        List<GroundSnapshot.Fix> fixes = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Each point is the origin plus its offset; the three float reads resolve x, y and z
            // in order.
            V3 p = new V3(origin.x() + in.readFloat(), origin.y() + in.readFloat(),
                origin.z() + in.readFloat());
            fixes.add(new GroundSnapshot.Fix(p, tick0 + in.readInt()));
        }
        return new GroundSnapshot.Trail(fixes);
    }

    // ---- History -------------------------------------------------------------------------
    //
    // Quantised to shorts, not floats. -32768 marks a missing sample, because a speed graph that
    // reads zero where it has no data has lied about the drive.

    private static void writeHistory(DataOutputStream out, GroundSnapshot.History h)
            throws IOException {
        // The header holds the period, the last tick and the sample count n, followed by eight
        // channels of n shorts each. With n = 3 the section is 2 + 8 + 2 + 8 × 3 × 2 = 60 bytes.
        out.writeShort(h.periodTicks());
        out.writeLong(h.lastTick());
        out.writeShort(h.size());
        // No channel writes its own length. The reader uses n for all eight, so every channel must
        // hold h.size() samples.
        quantised(out, h.speed(), Q_SPEED);
        quantised(out, h.throttle(), Q_UNIT);
        quantised(out, h.brake(), Q_UNIT);
        quantised(out, h.steer(), Q_UNIT);
        quantised(out, h.latG(), Q_G);
        quantised(out, h.lonG(), Q_G);
        quantised(out, h.slip(), Q_UNIT);
        quantised(out, h.pitch(), Q_DEG);
    }

    private static GroundSnapshot.History readHistory(DataInputStream in) throws IOException {
        // The period and count are read unsigned, 0 to 65535.
        int period = in.readUnsignedShort();
        long last = in.readLong();
        int n = in.readUnsignedShort();
        return new GroundSnapshot.History(period, last,
            quantised(in, n, Q_SPEED), quantised(in, n, Q_UNIT), quantised(in, n, Q_UNIT),
            quantised(in, n, Q_UNIT), quantised(in, n, Q_G), quantised(in, n, Q_G),
            quantised(in, n, Q_UNIT), quantised(in, n, Q_DEG));
    }

    // ---- Events --------------------------------------------------------------------------

    private static void writeEvents(DataOutputStream out, GroundSnapshot.Events events)
            throws IOException {
        // Per event: tick, kind ordinal, value, text and a full-double position.
        out.writeByte(events.list().size());
        for (GroundSnapshot.Event e : events.list()) {
            out.writeLong(e.tick());
            out.writeByte(e.kind().ordinal());
            out.writeFloat(e.value());
            out.writeUTF(e.text());
            v3(out, e.position());
        }
    }

    private static GroundSnapshot.Events readEvents(DataInputStream in) throws IOException {
        int n = in.readUnsignedByte();
        List<GroundSnapshot.Event> out = new ArrayList<>(n);
        GroundSnapshot.EventKind[] kinds = GroundSnapshot.EventKind.values();
        for (int i = 0; i < n; i++) {
            long tick = in.readLong();
            int k = in.readUnsignedByte();
            // Unknown kinds read back as PROBLEM.
            out.add(new GroundSnapshot.Event(tick,
                k < kinds.length ? kinds[k] : GroundSnapshot.EventKind.PROBLEM, in.readFloat(),
                in.readUTF(), v3(in)));
        }
        return new GroundSnapshot.Events(out);
    }

    // ---- Envelope ------------------------------------------------------------------------

    private static void writeEnvelope(DataOutputStream out, GroundSnapshot.Envelope e)
            throws IOException {
        // Six floats, followed by the turn radius table.
        out.writeFloat((float) e.seconds());
        out.writeFloat((float) e.topSpeed());
        out.writeFloat((float) e.maxAccel());
        out.writeFloat((float) e.maxDecel());
        out.writeFloat((float) e.maxLatG());
        out.writeFloat((float) e.bucketWidth());
        // readEnvelope always reads exactly 12 radii, so the array must hold 12 entries for the
        // section to end where the reader expects. The whole section is then 18 × 4 = 72 bytes.
        for (float r : e.turnRadius()) out.writeFloat(r);
    }

    private static GroundSnapshot.Envelope readEnvelope(DataInputStream in) throws IOException {
        double seconds = in.readFloat(), top = in.readFloat(), acc = in.readFloat();
        double dec = in.readFloat(), lat = in.readFloat(), width = in.readFloat();
        float[] radius = new float[12];
        for (int i = 0; i < radius.length; i++) radius[i] = in.readFloat();
        // bucketWidth is read sixth but passed last, after the radii, to suit the Envelope
        // constructor.
        return new GroundSnapshot.Envelope(seconds, top, acc, dec, lat, radius, width);
    }

    // ---- Shapes --------------------------------------------------------------------------

    private static void writeShapes(DataOutputStream out, List<GroundSnapshot.Shape> shapes)
            throws IOException {
        // Per shape: unit, cell, three dimension bytes, origin Z, X and Y, then the two bitmaps
        // with no length prefix; the reader derives their sizes from the dimensions.
        out.writeByte(shapes.size());
        for (GroundSnapshot.Shape s : shapes) {
            out.writeByte(s.unit());
            out.writeFloat((float) s.cell());
            out.writeByte(s.cols());
            out.writeByte(s.topRows());
            out.writeByte(s.sideRows());
            // The origin goes out Z, X, Y and is read back in that same order.
            out.writeFloat((float) s.originZ());
            out.writeFloat((float) s.originX());
            out.writeFloat((float) s.originY());
            // Written raw. top must hold ceil(cols × topRows / 8) bytes and side ceil(cols ×
            // sideRows / 8) bytes for the reader to stay aligned.
            out.write(s.top());
            out.write(s.side());
        }
    }

    private static List<GroundSnapshot.Shape> readShapes(DataInputStream in) throws IOException {
        int n = in.readUnsignedByte();
        List<GroundSnapshot.Shape> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int unit = in.readUnsignedByte();
            double cell = in.readFloat();
            int cols = in.readUnsignedByte(), top = in.readUnsignedByte(), side = in.readUnsignedByte();
            // The dimensions come from the packet, so they are bounded before the bitmaps are
            // allocated from them.
            if (cols > 64 || top > 64 || side > 64)
                throw new IOException("ground shape " + cols + "x" + top + "x" + side
                    + " past the cap");
            double originZ = in.readFloat(), originX = in.readFloat(), originY = in.readFloat();
            // Raw bitmaps: the top view is cols x topRows bits, the side view cols x sideRows.
            byte[] t = new byte[(cols * top + 7) >> 3], s = new byte[(cols * side + 7) >> 3];
            in.readFully(t);
            in.readFully(s);
            out.add(new GroundSnapshot.Shape(unit, cell, cols, top, side, originZ, originX, originY, t, s));
        }
        return out;
    }

    // ---- Primitives ----------------------------------------------------------------------

    private static void uuid(DataOutputStream out, UUID id) throws IOException {
        // A null id costs one false byte; any other id costs 17 bytes.
        out.writeBoolean(id != null);
        if (id != null) {
            out.writeLong(id.getMostSignificantBits());
            out.writeLong(id.getLeastSignificantBits());
        }
    }

    private static UUID uuid(DataInputStream in) throws IOException {
        // The most significant half is read first, matching the write order.
        return in.readBoolean() ? new UUID(in.readLong(), in.readLong()) : null;
    }

    /**
     * 24 bytes at full double precision, used for positions.
     */
    private static void v3(DataOutputStream out, V3 v) throws IOException {
        out.writeDouble(v.x());
        out.writeDouble(v.y());
        out.writeDouble(v.z());
    }

    private static V3 v3(DataInputStream in) throws IOException {
        return new V3(in.readDouble(), in.readDouble(), in.readDouble());
    }

    /**
     * 12 bytes, with each component narrowed to float, used for vectors where float precision is
     * enough.
     */
    private static void f3(DataOutputStream out, V3 v) throws IOException {
        out.writeFloat((float) v.x());
        out.writeFloat((float) v.y());
        out.writeFloat((float) v.z());
    }

    private static V3 f3(DataInputStream in) throws IOException {
        return new V3(in.readFloat(), in.readFloat(), in.readFloat());
    }

    /**
     * Any non-finite value, NaN or ±infinity, becomes Short.MIN_VALUE, while finite values are
     * scaled, rounded and clamped to ±32767. With Q_SPEED, 12.34 m/s stores 1234, and -400 m/s
     * clamps to -32767 and reads back as -327.67 rather than as missing.
     */
    private static void quantised(DataOutputStream out, float[] vs, float scale) throws IOException {
        for (float v : vs) {
            if (!Float.isFinite(v)) out.writeShort(Short.MIN_VALUE);
            // Clamp one tick inside the sentinel, so an out-of-range value is not read back as a
            // missing sample.
            else out.writeShort((short) Math.max(-Short.MAX_VALUE, Math.min(Short.MAX_VALUE,
                Math.round(v * scale))));
        }
    }

    /**
     * The inverse of the writer: -32768 becomes NaN and any other value is divided by the scale,
     * so 1234 with Q_SPEED gives 12.34. An infinity written earlier therefore returns as NaN.
     */
    private static float[] quantised(DataInputStream in, int n, float scale) throws IOException {
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            short q = in.readShort();
            out[i] = q == Short.MIN_VALUE ? Float.NaN : q / scale;
        }
        return out;
    }
}
