/*
 * Carries the state of one MK4 console across the network as an immutable record. A Builder
 * collects the values, starting from defaults, and build() freezes the lists. write and read then
 * encode and decode the record on a FriendlyByteBuf, and the nested records describe each block
 * and body field by field. read decodes into a fresh Builder and ends with build(), so decoded
 * snapshots get the same list copying and null defaults as ones built locally. The stream has no
 * tags, so write and read must stay in exact step: adding, removing or reordering a field on one
 * side only shifts every later value.
 */
package com.alsator.vccmk4.network;

import com.alsator.vccmk4.core.BodyRole;
import com.alsator.vccmk4.core.DriveModel;
import com.alsator.vccmk4.core.HeldKeys;
import com.alsator.vccmk4.core.JetKind;
import com.alsator.vccmk4.core.JetSupply;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Momentopname van een MK4-console, zoals hij over de lijn gaat.
 */
public record Vcc4Snapshot(
        // --- sturen ---
        boolean onCraft, boolean youDrive, String driver,
        int nose,
        float throttle, float steer,
        boolean braking, boolean boosting, boolean holding, boolean parked,
        char gear, float speed,
        int preset, boolean presetAuto,
        int[] roles,
        boolean[] driven,
        float[] axleZ,
        // --- blokken ---
        List<Wheel> wheels,
        List<Governor> governors,
        List<Jet> jets,
        List<Swivel> swivels,
        List<Machine> machines,
        List<Link> links,
        List<Body> bodies,
        List<Tie> ties,
        // --- massa ---
        float comLateral, float comLongitudinal,
        boolean comMeasured,
        // --- invoer ---
        int[] keymap, int[] held,
        float[] controlValues,
        // --- instellingen ---
        DriveModel.Options options,
        boolean jetsSteerWithoutBoost,
        boolean liftHold, boolean liftHoldAuto,
        boolean jetDrive,
        // --- toestand ---
        List<String> problems,
        boolean brakesAvailable,
        boolean greeting,
        /** De console waar deze stroom bij hoort. */
        UUID console,
        RouteSnapshot route) {

    /**
     * Upper bound that count() applies to every length prefix it reads, and the maximum handed to
     * readVarIntArray for roles and keymap.
     */
    private static final int MAX_LIST = 512;
    /**
     * Character limit for each problem text, used by cut() when writing and by readUtf when
     * reading.
     */
    private static final int MAX_TEXT = 256;
    /**
     * Character limit for machine drive names and link end names, used on both the write and read
     * side.
     */
    private static final int MAX_NAME = 128;

    /**
     * axle and governor go over the wire one higher and come back one lower, so -1 travels as 0;
     * body is sent unshifted.
     */
    public record Wheel(long pos, float lateral, float longitudinal,
            int axle, float angle, boolean commanded, int governor, float rpm,
            int body) {}

    /**
     * applied and commanded are sent as fixed four-byte ints, while wheels and jets go as VarInts.
     */
    public record Governor(long pos, float lateral, float longitudinal,
            int applied, int commanded, boolean flipped,
            boolean excluded, boolean foreign, int wheels, int jets, float ratio) {}

    /**
     * job and governor are shifted up by one on the wire, as in Wheel, but role is not. kind and
     * supply are enum ordinals resolved through kindOf() and supplyOf(), so their meaning follows
     * the declaration order of JetKind and JetSupply.
     */
    public record Jet(long pos, float lateral, float longitudinal,
            float axisRight, float axisUp, float axisForward,
            float armRight, float armForward,
            int role, int job, int governor, float rpm, float command,
            boolean inverted, boolean signKnown, boolean sharesWheels,
            int body,
            /** Wat voor soort jetbox dit is, als ordinal. Zie {@link JetKind}. */
            int kind,
            float force, float ceiling, float clear,
            /** Wat hem voedt, als ordinal. Zie {@link JetSupply}. */
            int supply,
            float nozzleX, float nozzleY,
            boolean foreign) {

        /**
         * Korte vorm: soort, bereik, voeding en mondstuk krijgen
         * standaardwaarden.
         */
        public Jet(long pos, float lateral, float longitudinal,
                float axisRight, float axisUp, float axisForward,
                float armRight, float armForward,
                int role, int job, int governor, float rpm, float command,
                boolean inverted, boolean signKnown, boolean sharesWheels,
                int body) {
            // Fills the eight trailing components with kind 0, force 0, ceiling 0, clear 1, supply
            // 0, nozzle 0/0 and foreign false. A short-form jet still writes all twenty-five
            // fields.
            this(pos, lateral, longitudinal, axisRight, axisUp, axisForward,
                    armRight, armForward, role, job, governor, rpm, command,
                    inverted, signKnown, sharesWheels, body, 0,
                    0f, 0f, 1f, 0,
                    0f, 0f, false);
        }

        /**
         * Resolves the stored ordinal on every call; nothing is cached in the record.
         */
        public JetKind kindOf() { return JetKind.byOrdinal(kind); }
        /** Zie {@link JetKind#direct()}. */
        public boolean direct() { return kindOf().direct(); }
        /**
         * Same ordinal lookup as kindOf(), for the supply component.
         */
        public JetSupply supplyOf() { return JetSupply.byOrdinal(supply); }
    }

    /**
     * Only carries is shifted by one on the wire. input, travel and body go as plain VarInts, so a
     * negative value there costs five bytes.
     */
    public record Swivel(long pos, float lateral, float longitudinal,
            int input,
            float angle,
            int travel,
            boolean latched, boolean inverted,
            boolean ready, int body, int carries, boolean assembled, boolean locked) {}

    /**
     * drives is capped at eight names on both sides, each cut to MAX_NAME characters. rpm travels
     * as a VarInt and applied as a fixed int.
     */
    public record Machine(long pos, float lateral, float longitudinal,
            int body,
            int input,
            int rpm,
            boolean latched, boolean inverted,
            float output,
            int applied,
            boolean foreign,
            boolean runner,
            List<String> drives) {}

    /**
     * first and second are cut to MAX_NAME characters when written. lamp is kept one higher than
     * the lamp kind, so the short forms' lamp 0 gives lampKind() -1.
     */
    public record Link(long pos, float lateral, float longitudinal,
            int body,
            int source,
            boolean toggle,
            int strength,
            String first, String second,
            boolean coupler,
            /** Lampsoort, één hoger opgeslagen. Zie {@link #lampKind()}. */
            int lamp,
            boolean proposed) {

        /**
         * Korte vorm zonder lamp en voorstel.
         */
        public Link(long pos, float lateral, float longitudinal,
                int body, int source, boolean toggle,
                int strength, String first, String second, boolean coupler) {
            // Lamp 0, which lampKind() reports as -1, and proposed false.
            this(pos, lateral, longitudinal, body, source, toggle,
                    strength, first, second, coupler, 0, false);
        }

        /** Korte vorm zonder koppeling. */
        public Link(long pos, float lateral, float longitudinal,
                int body, int source, boolean toggle,
                int strength, String first, String second) {
            // Chains to the ten-argument form with coupler false, which in turn fills lamp and
            // proposed.
            this(pos, lateral, longitudinal, body, source, toggle, strength,
                    first, second, false);
        }

        /** Lampsoort, terug naar nul-gebaseerd. */
        public int lampKind() { return lamp - 1; }
    }

    /**
     * parent travels one higher on the wire. role is a BodyRole ordinal, and flags is a bit set
     * tested through has().
     */
    public record Body(int index, int parent,
            float lateral, float longitudinal,
            boolean locked, boolean foreign,
            boolean placed,
            int wheels,
            float yaw,
            int role,
            int link,
            int mode,
            long idLow,
            float reading,
            float force,
            float drive,
            int brake,
            float steer,
            float share,
            /** Bits uit de FLAG_-constanten. */
            int flags) {
        /**
         * Korte vorm: de rol volgt uit foreign, de koppeling uit locked,
         * de rest krijgt standaardwaarden.
         */
        public Body(int index, int parent,
                float lateral, float longitudinal,
                boolean locked, boolean foreign,
                boolean placed, int wheels, float yaw) {
            // foreign picks ROLE_TOWED, otherwise ROLE_PART, and locked gives link 1, otherwise 0.
            // mode, idLow, reading, force, drive, brake and steer are zero, share is -1, and no
            // flag bits are set.
            this(index, parent, lateral, longitudinal, locked, foreign, placed, wheels, yaw,
                    foreign ? ROLE_TOWED : ROLE_PART,
                    locked ? 1 : 0,
                    0,
                    0L,
                    0f,
                    0f, 0f,
                    0,
                    0f, -1f, 0);
        }

        /**
         * True when any bit of mask is set. With flags 6 (SNAPPING plus POWERED),
         * has(FLAG_POWERED) is true, has(FLAG_SWAYING) is false, and has(FLAG_SWAYING |
         * FLAG_SNAPPING) is true.
         */
        public boolean has(int mask) { return (flags & mask) != 0; }

        /**
         * Turns the stored ordinal back into a BodyRole on every call.
         */
        public BodyRole roleOf() { return BodyRole.byOrdinal(role); }

        /** Zie {@link BodyRole#takesMode()}. */
        public boolean takesMode() { return roleOf().takesMode(); }
    }

    /**
     * Body role numbers are BodyRole ordinals, so reordering that enum changes what each number
     * means, both in Body records and on the wire.
     */
    public static final int ROLE_PART = BodyRole.PART.ordinal();
    public static final int ROLE_TRAILER = BodyRole.TRAILER.ordinal();
    public static final int ROLE_TOWED = BodyRole.TOWED.ordinal();
    public static final int ROLE_SEPARATE = BodyRole.SEPARATE.ordinal();
    public static final int ROLE_LOAD = BodyRole.LOAD.ordinal();

    /** De bits van {@link Body#flags()}. */
    public static final int FLAG_SWAYING  = 1;
    /**
     * Each flag is a distinct power of two, so several can be combined with | in one int and still
     * be tested one by one.
     */
    public static final int FLAG_SNAPPING = 2;
    public static final int FLAG_POWERED  = 4;
    public static final int FLAG_DOCKING  = 8;
    public static final int FLAG_OVERRUN  = 16;
    public static final int FLAG_LOST     = 32;

    /**
     * Verbinding tussen twee delen.
     */
    public record Tie(int kind, int a, float latA, float lonA,
            int b, float latB, float lonB, float reading) {}

    /**
     * Built from an untouched Builder, so it holds the builder defaults: empty arrays and lists,
     * gear 'N', brakes available, greeting and liftHoldAuto on, and RouteSnapshot.NONE.
     */
    public static final Vcc4Snapshot EMPTY = new Builder().build();

    /** De ingedrukte toetsen als {@link HeldKeys}. */
    public HeldKeys heldKeys() { return HeldKeys.of(held); }

    // ------------------------------------------------------------------ bouwen

    /**
     * Verzamelaar met veilige standaardwaarden voor elk veld.
     */
    public static final class Builder {
        public boolean onCraft;
        public boolean youDrive;
        /**
         * Fields are public and set directly; these initial values are what EMPTY and a partly
         * filled builder carry.
         */
        public String driver = "";

        public int nose;

        public float throttle;
        public float steer;
        public boolean braking;
        public boolean boosting;
        public boolean holding;
        public boolean parked;
        /**
         * 'N' is the default gear. On the wire the char travels as its numeric code and read casts
         * it back.
         */
        public char gear = 'N';
        public float speed;

        public int preset;
        public boolean presetAuto;

        /**
         * Arrays pass to the record as they are, without a copy, so a builder and the snapshot it
         * built share them.
         */
        public int[] roles = new int[0];
        public boolean[] driven = new boolean[0];
        public float[] axleZ = new float[0];

        /**
         * build() copies every list with List.copyOf, so later changes to these lists never reach
         * a built snapshot. The lists must be non-null and hold no null elements, since
         * List.copyOf rejects both.
         */
        public List<Wheel> wheels = List.of();
        public List<Governor> governors = List.of();
        public List<Jet> jets = List.of();
        public List<Swivel> swivels = List.of();
        public List<Machine> machines = List.of();
        public List<Link> links = List.of();
        public List<Body> bodies = List.of();
        public List<Tie> ties = List.of();

        public float comLateral;
        public float comLongitudinal;
        public boolean comMeasured;

        public int[] keymap = new int[0];
        public int[] held = new int[0];
        public float[] controlValues = new float[0];

        public DriveModel.Options options = DriveModel.Options.DEFAULT;
        public boolean jetsSteerWithoutBoost;
        public boolean liftHold;
        /**
         * liftHoldAuto, brakesAvailable and greeting start as true, unlike the other booleans.
         */
        public boolean liftHoldAuto = true;
        public boolean jetDrive;

        public List<String> problems = List.of();
        public boolean brakesAvailable = true;
        public boolean greeting = true;
        /**
         * build() puts this same value back when console has been set to null.
         */
        public UUID console = new UUID(0, 0);

        /** Standaard geen route. */
        public RouteSnapshot route = RouteSnapshot.NONE;

        public Builder() { }

        /**
         * Begint met de velden van een bestaande momentopname.
         */
        public Builder(Vcc4Snapshot c) {
            // Copies references only. Lists are c's immutable copies and arrays are shared with c,
            // so assigning a new array is fine, but changing an element also changes c.
            onCraft = c.onCraft;
            youDrive = c.youDrive;
            driver = c.driver;
            nose = c.nose;
            throttle = c.throttle;
            steer = c.steer;
            braking = c.braking;
            boosting = c.boosting;
            holding = c.holding;
            parked = c.parked;
            gear = c.gear;
            speed = c.speed;
            preset = c.preset;
            presetAuto = c.presetAuto;
            roles = c.roles;
            driven = c.driven;
            axleZ = c.axleZ;
            wheels = c.wheels;
            governors = c.governors;
            jets = c.jets;
            swivels = c.swivels;
            machines = c.machines;
            links = c.links;
            bodies = c.bodies;
            ties = c.ties;
            comLateral = c.comLateral;
            comLongitudinal = c.comLongitudinal;
            comMeasured = c.comMeasured;
            keymap = c.keymap;
            held = c.held;
            controlValues = c.controlValues;
            options = c.options;
            jetsSteerWithoutBoost = c.jetsSteerWithoutBoost;
            liftHold = c.liftHold;
            liftHoldAuto = c.liftHoldAuto;
            jetDrive = c.jetDrive;
            problems = c.problems;
            brakesAvailable = c.brakesAvailable;
            greeting = c.greeting;
            console = c.console;
            route = c.route;
        }

        public Vcc4Snapshot build() {
            // Swaps a null driver, options, console or route for its default. The arrays and lists
            // get no such treatment.
            return new Vcc4Snapshot(onCraft, youDrive, driver == null ? "" : driver,
                    nose, throttle, steer, braking, boosting, holding, parked,
                    gear, speed,
                    preset, presetAuto,
                    roles, driven, axleZ,
                    List.copyOf(wheels), List.copyOf(governors), List.copyOf(jets),
                    List.copyOf(swivels), List.copyOf(machines), List.copyOf(links),
                    List.copyOf(bodies), List.copyOf(ties),
                    comLateral, comLongitudinal, comMeasured,
                    keymap, held, controlValues,
                    options == null ? DriveModel.Options.DEFAULT : options,
                    jetsSteerWithoutBoost, liftHold, liftHoldAuto, jetDrive,
                    List.copyOf(problems),
                    brakesAvailable, greeting,
                    console == null ? new UUID(0, 0) : console,
                    route == null ? RouteSnapshot.NONE : route);
        }
    }

    // ------------------------------------------------------------------ verkeer

    public static void write(FriendlyByteBuf buf, Vcc4Snapshot s) {
        buf.writeBoolean(s.onCraft);
        buf.writeBoolean(s.youDrive);
        // cut() keeps the name within the 64-character limit given to writeUtf, and read uses the
        // same 64.
        buf.writeUtf(cut(s.driver, 64), 64);

        buf.writeVarInt(s.nose);

        buf.writeFloat(s.throttle);
        buf.writeFloat(s.steer);
        buf.writeBoolean(s.braking);
        buf.writeBoolean(s.boosting);
        buf.writeBoolean(s.holding);
        buf.writeBoolean(s.parked);
        // The gear char goes as its numeric code; 'N', for example, travels as 78.
        buf.writeVarInt(s.gear);
        buf.writeFloat(s.speed);

        buf.writeVarInt(s.preset);
        buf.writeBoolean(s.presetAuto);

        // Uses FriendlyByteBuf's length-prefixed VarInt array, whose length read limits to
        // MAX_LIST.
        buf.writeVarIntArray(s.roles);
        // driven has no library helper, so its length is written first and each flag follows.
        buf.writeVarInt(s.driven.length);
        for (boolean d : s.driven) buf.writeBoolean(d);
        writeFloats(buf, s.axleZ);

        // From here on, every block list is a VarInt count followed by each entry's fields in
        // component order.
        buf.writeVarInt(s.wheels.size());
        for (Wheel w : s.wheels) {
            buf.writeLong(w.pos());
            buf.writeFloat(w.lateral());
            buf.writeFloat(w.longitudinal());
            // Written one higher so -1 becomes a single 0 byte instead of a five-byte negative
            // VarInt; governor below gets the same shift.
            buf.writeVarInt(w.axle() + 1);
            buf.writeFloat(w.angle());
            buf.writeBoolean(w.commanded());
            buf.writeVarInt(w.governor() + 1);
            buf.writeFloat(w.rpm());
            buf.writeVarInt(w.body());
        }

        buf.writeVarInt(s.governors.size());
        for (Governor g : s.governors) {
            buf.writeLong(g.pos());
            buf.writeFloat(g.lateral());
            buf.writeFloat(g.longitudinal());
            // Fixed four-byte ints, so a negative value costs no more than a positive one.
            buf.writeInt(g.applied());
            buf.writeInt(g.commanded());
            buf.writeBoolean(g.flipped());
            buf.writeBoolean(g.excluded());
            buf.writeBoolean(g.foreign());
            buf.writeVarInt(g.wheels());
            buf.writeVarInt(g.jets());
            buf.writeFloat(g.ratio());
        }

        buf.writeVarInt(s.jets.size());
        for (Jet j : s.jets) {
            buf.writeLong(j.pos());
            buf.writeFloat(j.lateral());
            buf.writeFloat(j.longitudinal());
            buf.writeFloat(j.axisRight());
            buf.writeFloat(j.axisUp());
            buf.writeFloat(j.axisForward());
            buf.writeFloat(j.armRight());
            buf.writeFloat(j.armForward());
            buf.writeVarInt(j.role());
            // job and governor are shifted by one like a wheel's indexes, but role is not.
            buf.writeVarInt(j.job() + 1);
            buf.writeVarInt(j.governor() + 1);
            buf.writeFloat(j.rpm());
            buf.writeFloat(j.command());
            buf.writeBoolean(j.inverted());
            buf.writeBoolean(j.signKnown());
            buf.writeBoolean(j.sharesWheels());
            buf.writeVarInt(j.body());
            // kind and supply go as raw ordinals, and read hands them back unchanged.
            buf.writeVarInt(j.kind());
            buf.writeFloat(j.force());
            buf.writeFloat(j.ceiling());
            buf.writeFloat(j.clear());
            buf.writeVarInt(j.supply());
            buf.writeFloat(j.nozzleX());
            buf.writeFloat(j.nozzleY());
            buf.writeBoolean(j.foreign());
        }

        buf.writeVarInt(s.swivels.size());
        for (Swivel sw : s.swivels) {
            buf.writeLong(sw.pos());
            buf.writeFloat(sw.lateral());
            buf.writeFloat(sw.longitudinal());
            buf.writeVarInt(sw.input());
            buf.writeFloat(sw.angle());
            buf.writeVarInt(sw.travel());
            buf.writeBoolean(sw.latched());
            buf.writeBoolean(sw.inverted());
            buf.writeBoolean(sw.ready());
            buf.writeVarInt(sw.body());
            // carries is the only shifted swivel field.
            buf.writeVarInt(sw.carries() + 1);
            buf.writeBoolean(sw.assembled());
            buf.writeBoolean(sw.locked());
        }

        buf.writeVarInt(s.machines.size());
        for (Machine m : s.machines) {
            buf.writeLong(m.pos());
            buf.writeFloat(m.lateral());
            buf.writeFloat(m.longitudinal());
            buf.writeVarInt(m.body());
            buf.writeVarInt(m.input());
            buf.writeVarInt(m.rpm());
            buf.writeBoolean(m.latched());
            buf.writeBoolean(m.inverted());
            buf.writeFloat(m.output());
            buf.writeInt(m.applied());
            buf.writeBoolean(m.foreign());
            buf.writeBoolean(m.runner());
            // At most eight drive names are sent, and read applies the same cap, so a machine with
            // more arrives with only its first eight.
            int n = Math.min(8, m.drives().size());
            buf.writeVarInt(n);
            for (int i = 0; i < n; i++) buf.writeUtf(cut(m.drives().get(i), MAX_NAME), MAX_NAME);
        }

        buf.writeVarInt(s.links.size());
        for (Link k : s.links) {
            buf.writeLong(k.pos());
            buf.writeFloat(k.lateral());
            buf.writeFloat(k.longitudinal());
            buf.writeVarInt(k.body());
            buf.writeVarInt(k.source());
            buf.writeBoolean(k.toggle());
            buf.writeVarInt(k.strength());
            buf.writeUtf(cut(k.first(), MAX_NAME), MAX_NAME);
            buf.writeUtf(cut(k.second(), MAX_NAME), MAX_NAME);
            buf.writeBoolean(k.coupler());
            // lamp is already kept one higher in the record, so it is sent without a further
            // shift.
            buf.writeVarInt(k.lamp());
            buf.writeBoolean(k.proposed());
        }

        buf.writeVarInt(s.bodies.size());
        for (Body b : s.bodies) {
            buf.writeVarInt(b.index());
            // Eén hoger geschreven, zodat -1 als 0 over de lijn gaat.
            buf.writeVarInt(b.parent() + 1);
            buf.writeFloat(b.lateral());
            buf.writeFloat(b.longitudinal());
            buf.writeBoolean(b.locked());
            buf.writeBoolean(b.foreign());
            buf.writeBoolean(b.placed());
            buf.writeVarInt(b.wheels());
            buf.writeFloat(b.yaw());
            buf.writeVarInt(b.role());
            buf.writeVarInt(b.link());
            buf.writeVarInt(b.mode());
            buf.writeLong(b.idLow());
            buf.writeFloat(b.reading());
            buf.writeFloat(b.force());
            buf.writeFloat(b.drive());
            buf.writeVarInt(b.brake());
            buf.writeFloat(b.steer());
            buf.writeFloat(b.share());
            // The flag bits travel as one VarInt; all six current flags fit in a single byte.
            buf.writeVarInt(b.flags());
        }

        buf.writeVarInt(s.ties.size());
        for (Tie t : s.ties) {
            buf.writeVarInt(t.kind());
            // Eén hoger geschreven, zodat -1 als 0 over de lijn gaat.
            buf.writeVarInt(t.a() + 1);
            buf.writeFloat(t.latA());
            buf.writeFloat(t.lonA());
            // b is shifted the same way as a.
            buf.writeVarInt(t.b() + 1);
            buf.writeFloat(t.latB());
            buf.writeFloat(t.lonB());
            buf.writeFloat(t.reading());
        }

        buf.writeFloat(s.comLateral);
        buf.writeFloat(s.comLongitudinal);
        buf.writeBoolean(s.comMeasured);

        buf.writeVarIntArray(s.keymap);
        buf.writeVarIntArray(s.held);
        writeFloats(buf, s.controlValues);

        // Options are flattened into ten fields in the argument order of the Options constructor
        // that read calls. The four booleans after them belong to the snapshot itself.
        DriveModel.Options o = s.options;
        buf.writeBoolean(o.brakeThenReverse());
        buf.writeBoolean(o.speedSteer());
        buf.writeVarInt(o.steerTicks());
        buf.writeVarInt(o.lockDeg());
        buf.writeVarInt(o.maxRpm());
        buf.writeVarInt(o.reversePercent());
        buf.writeVarInt(o.throttleTicks());
        buf.writeVarInt(o.releaseTicks());
        buf.writeBoolean(o.holdWhenStopped());
        buf.writeBoolean(o.parkBrake());
        buf.writeBoolean(s.jetsSteerWithoutBoost);
        buf.writeBoolean(s.liftHold);
        buf.writeBoolean(s.liftHoldAuto);
        buf.writeBoolean(s.jetDrive);

        // At most 64 problems are sent, each cut to MAX_TEXT, and read clamps its count to the
        // same 64.
        buf.writeVarInt(Math.min(64, s.problems.size()));
        for (int i = 0; i < Math.min(64, s.problems.size()); i++)
            buf.writeUtf(cut(s.problems.get(i), MAX_TEXT), MAX_TEXT);
        buf.writeBoolean(s.brakesAvailable);
        buf.writeBoolean(s.greeting);
        buf.writeUUID(s.console);
        // The route comes last and RouteSnapshot owns its encoding, so its read must consume
        // exactly what its write produced.
        RouteSnapshot.write(buf, s.route);
    }

    public static Vcc4Snapshot read(FriendlyByteBuf buf) {
        // Decodes into a fresh builder so that build() at the end applies the same list copying
        // and null defaults as a local build.
        Builder b = new Builder();
        b.onCraft = buf.readBoolean();
        b.youDrive = buf.readBoolean();
        // Uses the same 64 limit as the write side.
        b.driver = buf.readUtf(64);

        b.nose = buf.readVarInt();

        b.throttle = buf.readFloat();
        b.steer = buf.readFloat();
        b.braking = buf.readBoolean();
        b.boosting = buf.readBoolean();
        b.holding = buf.readBoolean();
        b.parked = buf.readBoolean();
        // Reverses the write: the VarInt code is cast back to a char.
        b.gear = (char) buf.readVarInt();
        b.speed = buf.readFloat();

        b.preset = buf.readVarInt();
        b.presetAuto = buf.readBoolean();

        // readVarIntArray refuses an array longer than its limit instead of clamping it, unlike
        // the counts read through count().
        b.roles = buf.readVarIntArray(MAX_LIST);
        // Clamped by count() to the range 0 to MAX_LIST.
        int nd = count(buf);
        b.driven = new boolean[nd];
        for (int i = 0; i < nd; i++) b.driven[i] = buf.readBoolean();
        b.axleZ = readFloats(buf);

        int n = count(buf);
        List<Wheel> wheels = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates constructor arguments left to right, so these nested reads consume
            // the fields in the order write produced them. Reordering the arguments would reorder
            // the reads.
            wheels.add(new Wheel(buf.readLong(), buf.readFloat(), buf.readFloat(),
                    buf.readVarInt() - 1, buf.readFloat(), buf.readBoolean(),
                    buf.readVarInt() - 1, buf.readFloat(), buf.readVarInt()));
        }
        b.wheels = wheels;

        n = count(buf);
        List<Governor> governors = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // readInt matches the fixed-width writeInt used for applied and commanded.
            governors.add(new Governor(buf.readLong(), buf.readFloat(), buf.readFloat(),
                    buf.readInt(), buf.readInt(), buf.readBoolean(), buf.readBoolean(),
                    buf.readBoolean(), buf.readVarInt(), buf.readVarInt(), buf.readFloat()));
        }
        b.governors = governors;

        n = count(buf);
        List<Jet> jets = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Reads all twenty-five components through the canonical constructor, subtracting one
            // from job and governor but not from role.
            jets.add(new Jet(buf.readLong(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(),
                    buf.readVarInt(), buf.readVarInt() - 1, buf.readVarInt() - 1,
                    buf.readFloat(), buf.readFloat(), buf.readBoolean(),
                    buf.readBoolean(), buf.readBoolean(), buf.readVarInt(),
                    buf.readVarInt(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readVarInt(),
                    buf.readFloat(), buf.readFloat(), buf.readBoolean()));
        }
        b.jets = jets;

        n = count(buf);
        List<Swivel> swivels = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Only carries gets one subtracted, matching the single shifted field on the write
            // side.
            swivels.add(new Swivel(buf.readLong(), buf.readFloat(), buf.readFloat(),
                    buf.readVarInt(), buf.readFloat(), buf.readVarInt(),
                    buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                    buf.readVarInt(), buf.readVarInt() - 1,
                    buf.readBoolean(), buf.readBoolean()));
        }
        b.swivels = swivels;

        n = count(buf);
        List<Machine> machines = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Machine fields go into locals because the drive names must be read before the record
            // can be built.
            long p = buf.readLong();
            float la = buf.readFloat();
            float lo = buf.readFloat();
            int body = buf.readVarInt();
            int input = buf.readVarInt();
            int rpm = buf.readVarInt();
            boolean latched = buf.readBoolean();
            boolean inverted = buf.readBoolean();
            float output = buf.readFloat();
            int applied = buf.readInt();
            boolean foreign = buf.readBoolean();
            boolean runner = buf.readBoolean();
            // Clamped to the range 0 to 8, so a negative or oversized count never sizes the list
            // beyond eight.
            int driveCount = Math.max(0, Math.min(8, buf.readVarInt()));
            List<String> drives = new ArrayList<>(driveCount);
            for (int j = 0; j < driveCount; j++) drives.add(buf.readUtf(MAX_NAME));
            // List.copyOf makes each machine's drives list immutable.
            machines.add(new Machine(p, la, lo, body, input, rpm, latched, inverted,
                    output, applied, foreign, runner, List.copyOf(drives)));
        }
        b.machines = machines;

        n = count(buf);
        List<Link> links = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Uses the canonical twelve-argument form, so lamp is kept exactly as sent, still one
            // higher than the lamp kind.
            links.add(new Link(buf.readLong(), buf.readFloat(), buf.readFloat(),
                    buf.readVarInt(), buf.readVarInt(), buf.readBoolean(),
                    buf.readVarInt(), buf.readUtf(MAX_NAME), buf.readUtf(MAX_NAME),
                    buf.readBoolean(), buf.readVarInt(), buf.readBoolean()));
        }
        b.links = links;

        n = count(buf);
        List<Body> bodies = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // parent gets one subtracted, undoing the writer's shift; index does not.
            bodies.add(new Body(buf.readVarInt(), buf.readVarInt() - 1,
                    buf.readFloat(), buf.readFloat(),
                    buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                    buf.readVarInt(), buf.readFloat(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readLong(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readVarInt(),
                    buf.readFloat(), buf.readFloat(), buf.readVarInt()));
        }
        b.bodies = bodies;

        n = count(buf);
        List<Tie> ties = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // a and b each get one subtracted, reversing the writer's shift.
            ties.add(new Tie(buf.readVarInt(), buf.readVarInt() - 1,
                    buf.readFloat(), buf.readFloat(),
                    buf.readVarInt() - 1,
                    buf.readFloat(), buf.readFloat(), buf.readFloat()));
        }
        b.ties = ties;

        b.comLateral = buf.readFloat();
        b.comLongitudinal = buf.readFloat();
        b.comMeasured = buf.readBoolean();

        b.keymap = buf.readVarIntArray(MAX_LIST);
        // held accepts at most 32 entries, far fewer than keymap.
        b.held = buf.readVarIntArray(32);
        b.controlValues = readFloats(buf);

        // Arguments follow the write order from brakeThenReverse to parkBrake. The decoded options
        // pass through sane() before they reach the builder.
        b.options = new DriveModel.Options(buf.readBoolean(), buf.readBoolean(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readBoolean(), buf.readBoolean()).sane();
        b.jetsSteerWithoutBoost = buf.readBoolean();
        b.liftHold = buf.readBoolean();
        b.liftHoldAuto = buf.readBoolean();
        b.jetDrive = buf.readBoolean();

        // Clamped to the range 0 to 64, matching the writer's cap.
        int np = Math.max(0, Math.min(64, buf.readVarInt()));
        List<String> problems = new ArrayList<>(np);
        for (int i = 0; i < np; i++) problems.add(buf.readUtf(MAX_TEXT));
        b.problems = problems;
        b.brakesAvailable = buf.readBoolean();
        b.greeting = buf.readBoolean();
        b.console = buf.readUUID();
        b.route = RouteSnapshot.read(buf);
        // build() also copies the lists just read, so the snapshot holds immutable lists.
        return b.build();
    }

    // ------------------------------------------------------------------ helpers

    private static String cut(String value, int max) {
        // null becomes "", and longer text keeps its first max chars, counted in UTF-16 units;
        // with max 64, a 70-character name keeps 64.
        if (value == null) return "";
        return value.length() <= max ? value : value.substring(0, max);
    }

    private static int count(FriendlyByteBuf buf) {
        // Clamps a length prefix to the range 0 to MAX_LIST: a prefix of 600 gives 512, and a
        // negative one gives 0.
        return Math.max(0, Math.min(MAX_LIST, buf.readVarInt()));
    }

    private static void writeFloats(FriendlyByteBuf buf, float[] values) {
        // Length-prefixed floats with no cap on the write side.
        buf.writeVarInt(values.length);
        for (float f : values) buf.writeFloat(f);
    }

    private static float[] readFloats(FriendlyByteBuf buf) {
        // Sizes the array through count(), so at most MAX_LIST floats are read.
        float[] out = new float[count(buf)];
        for (int i = 0; i < out.length; i++) out[i] = buf.readFloat();
        return out;
    }

}
