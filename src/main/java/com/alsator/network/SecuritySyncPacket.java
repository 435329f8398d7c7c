/*
 * Carries a snapshot of one security panel's home from the server to the configurator screen,
 * along with the viewer's role and server facts such as whether combat is allowed. `of` builds the
 * snapshot on the server from the panel block entity. It makes the device rows first, capped per
 * class, and then derives people, relays and coils from those same rows. `write` and `read` encode
 * every field in one fixed order, so the two must change together. On receipt, `handle` queues the
 * whole packet for ClientScreenAccess on the context's main thread.
 */
package com.alsator.network;

import com.alsator.blockentity.HomeSecurityPanelBE;
import com.alsator.blockentity.SecuritySensorBE;
import com.alsator.power.SecurityDevice;
import com.alsator.power.SecurityDevice.DeviceClass;
import com.alsator.power.SecurityDevice.DeviceState;
import com.alsator.security.CoilDevice;
import com.alsator.security.CoilReading;
import com.alsator.security.CoilStatus;
import com.alsator.security.RelayDevice;
import com.alsator.security.SecurityDevices;
import com.alsator.security.SecurityHousehold;
import com.alsator.security.SecurityLog;
import com.alsator.security.SecurityMode;
import com.alsator.security.SecurityRole;
import com.alsator.security.SecurityRoster;
import com.alsator.security.SecuritySegment;
import com.alsator.security.SensorKind;
import com.alsator.security.Truth;
import com.alsator.security.relay.RelayBehavior;
import com.alsator.security.relay.RelayConfig;
import com.alsator.security.relay.RelayState;
import com.alsator.security.relay.RelaySubscription;
import com.alsator.stormcoil.CoilRules;
import com.alsator.util.ClientScreenAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Panel -> the configurator: a snapshot of this panel's home (devices, roster, log, relays, coils) plus the
 *  viewer's role. Built from the home's actual device set. */
public record SecuritySyncPacket(
        BlockPos panelPos,
        boolean awake,
        boolean failSecure,
        int proximity,
        String house,
        int viewerRole,
        /** {@link SecurityMode} ordinal: the house's protective state. */
        int mode,
        boolean lockdown,
        String lockdownCause,
        boolean released,
        boolean hazard,
        String hazardCause,
        boolean configured,
        boolean hasPassword,
        boolean alwaysAsk,
        int panels,
        int sleeping,
        String houseRaw,
        List<Candidate> joinable,
        List<Online> online,
        List<Row> devices,
        /** the roster, in the roster's sorted order */
        List<Person> people,
        /** the most recent log lines, at most 60 */
        List<Line> log,
        /** every relay's state: where it sits, what it watches, what it reads, what it's doing */
        List<RelayRow> relays,
        /** device rows left out because their class already had 128 rows */
        int hiddenRows,
        /** legacy entries the panel couldn't resolve; reported, never guessed */
        int legacyUnresolved,
        /** every stormcoil in the home */
        List<CoilRow> coils,

        /** this server allows player combat */
        boolean pvp) implements CustomPacketPayload {
    /**
     * A household that will take this player.
     */
    public record Candidate(UUID id, String house, boolean noPanels, boolean locked,
            /** this player may edit panels and owns this household */
            boolean joinable,

            /** this player may remove the entry entirely: no panels, and owner or OP */
            boolean removable) {
    }

    /**
     * A player currently on the server, offered as something to add.
     */
    public record Online(UUID id, String name) {
    }

    public SecurityMode modeOf() {
        return SecurityMode.byOrdinal(mode);
    }

    /** world position + kind + label + state + integrity + required + bearing + manual + units + sensor kind/range + entrance, per claimed device. */
    public record Row(BlockPos pos, String name, int deviceClass, int state, float integrity, int required,
            String bearing, boolean manual, int units, int sensorKind, boolean armed, int range, boolean entrance,
            /** carries an operator name */
            boolean named) {
        /** the device spans more than one unit */
        public boolean paired() {
            // A row with units 2 counts as paired, and one with units 1 does not.
            return units > 1;
        }

        /** the sensor's kind, or null when this row is not a sensor */
        public SensorKind sensorKindOf() {
            // The -1 sentinel comes from `of`, which leaves sensorKind at -1 unless the block
            // entity at the row is a SecuritySensorBE. So a sensor row whose block entity wasn't
            // found also yields null here.
            return sensorKind < 0 ? null : SensorKind.byOrdinal(sensorKind);
        }

        public boolean isShutter() {
            return classOf() == DeviceClass.SHUTTER;
        }

        public boolean isLocker() {
            return classOf() == DeviceClass.LOCKER;
        }

        public boolean isSensor() {
            return classOf() == DeviceClass.SENSOR;
        }

        public boolean isRepeller() {
            return classOf() == DeviceClass.REPELLER;
        }

        public boolean isCoil() {
            return classOf() == DeviceClass.COIL;
        }

        /** counts toward a person's opens: hazards, shutters and relays don't */
        public boolean clearanceGated() {
            // `of` uses this to count each Person's opens. A hazard sensor is left out through
            // isHazard even though its class is SENSOR.
            return !isHazard() && !isShutter() && !isRelay();
        }

        public boolean isRelay() {
            return classOf() == DeviceClass.RELAY;
        }

        public boolean isHazard() {
            // Only sensor rows carry a kind, so every non-sensor row is never a hazard.
            SensorKind kind = sensorKindOf();
            return kind != null && kind.isHazard();
        }

        public DeviceClass classOf() {
            // Decodes the ordinal again on every call; all the is* checks above go through here.
            return DeviceClass.byOrdinal(deviceClass);
        }

        public DeviceState stateOf() {
            return DeviceState.byOrdinal(state);
        }

        /** a negative integrity marks a device that can't be damaged */
        public boolean damageable() {
            // Zero still counts as damageable: integrity 0 gives true, and -1 gives false.
            return integrity >= 0;
        }
    }

    /** a relay as the configurator draws it: live block facts with its subscription's config and state laid on top
     *  (when bound). */
    public record RelayRow(BlockPos pos, int contact, boolean powered, int output, boolean subscribed, String condition,
            String behavior, int pulse, String mode, BlockPos scope, boolean scoped, long revision, boolean pending,
            /** ticks of pulse left to count down; 0 unless a pulse is actually running */
            int pulseLeft,
            /** the watched condition's reading */
            int truth, int sources, int unavailable,
            /** ticks since the relay fired; -1 = never */
            int sinceTrigger) {
    }

    /** a stormcoil as the configurator draws it: where it is, its targeting grid, and what it's doing right now. */
    public record CoilRow(BlockPos pos,
            /** a coil reading was available */
            boolean loaded,
            /** this panel's household is the coil's governing household */
            boolean governed,
            /** the targeting grid bits */
            int rules,
            /** the panel has no standing rules for this coil; the grid follows the coil's own targets */
            boolean following,
            /** the panel has this coil switched on */
            boolean on, boolean locked, boolean hears,
            int status, int stage, int volleys, int volleysMax, int strikes, int strikesMax,
            /** ticks since the last arc; -1 = no reading */
            int sinceArc,
            String lastArc,
            String blockedBy,
            /** the coil reports it is engaged */
            boolean engaged) {

        public CoilRules.Grid grid() {
            // Rebuilds the grid from the bits that coilRows stored through grid.bits().
            return new CoilRules.Grid(rules);
        }

        public CoilStatus statusOf() {
            return CoilStatus.byOrdinal(status);
        }
    }

    /** one roster entry; opens = clearance-gated devices this person passes */
    public record Person(UUID id, String name, int role, int level, int opens) {
        public SecurityRole roleOf() {
            return SecurityRole.byOrdinal(role);
        }

        public boolean isOwner() {
            return roleOf() == SecurityRole.OWNER;
        }
    }

    /** one log line */
    public record Line(long gameTime, String who, String target, String detail, int verdict) {
        public SecurityLog.Verdict verdictOf() {
            return SecurityLog.Verdict.byOrdinal(verdict);
        }
    }

    /**
     * The namespace and path form this payload's id, which type() returns.
     */
    public static final CustomPacketPayload.Type<SecuritySyncPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "security_sync"));

    /** Clip every wire string to its limit before writing it. */
    private static void utf(FriendlyByteBuf buf, String s, int max) {
        // Clips to the same max that writeUtf enforces, so an over-long name is shortened rather
        // than failing the encode. Each call's max matches the readUtf limit used for that field
        // in `read`.
        buf.writeUtf(SecurityLog.clip(s, max), max);
    }

    /**
     * The encoder is handed (buffer, packet) and the decoder the buffer alone, matching the shapes
     * of write and read below.
     */
    public static final StreamCodec<FriendlyByteBuf, SecuritySyncPacket> STREAM_CODEC = StreamCodec.of(
            SecuritySyncPacket::write, SecuritySyncPacket::read);

    /**
     * Field order here is the wire format. `read` consumes the fields in exactly this sequence, so
     * adding, removing or reordering a field in one method without the other shifts every later
     * field.
     */
    private static void write(FriendlyByteBuf buf, SecuritySyncPacket p) {
        buf.writeBlockPos(p.panelPos());
        buf.writeBoolean(p.awake());
        buf.writeBoolean(p.failSecure());
        buf.writeVarInt(p.proximity());
        utf(buf, p.house(), 32);
        buf.writeVarInt(p.viewerRole());
        buf.writeVarInt(p.mode());
        buf.writeBoolean(p.lockdown());
        utf(buf, p.lockdownCause(), 64);
        buf.writeBoolean(p.released());
        buf.writeBoolean(p.hazard());
        utf(buf, p.hazardCause(), 64);
        buf.writeBoolean(p.configured());
        buf.writeBoolean(p.hasPassword());
        buf.writeBoolean(p.alwaysAsk());
        buf.writeVarInt(p.panels());
        buf.writeVarInt(p.sleeping());
        utf(buf, p.houseRaw(), 32);
        // Each list is sent as a varint count followed by its entries. `read` loops that many
        // times.
        buf.writeVarInt(p.joinable().size());
        for (Candidate j : p.joinable()) {
            buf.writeUUID(j.id());
            utf(buf, j.house(), 32);
            buf.writeBoolean(j.noPanels());
            buf.writeBoolean(j.locked());
            buf.writeBoolean(j.joinable());
            buf.writeBoolean(j.removable());
        }
        buf.writeVarInt(p.online().size());
        for (Online o : p.online()) {
            buf.writeUUID(o.id());
            utf(buf, o.name(), 32);
        }
        buf.writeVarInt(p.devices().size());
        for (Row r : p.devices()) {
            buf.writeBlockPos(r.pos());
            utf(buf, r.name(), 64);
            buf.writeVarInt(r.deviceClass());
            buf.writeVarInt(r.state());
            buf.writeFloat(r.integrity());
            buf.writeVarInt(r.required());
            utf(buf, r.bearing(), 16);
            buf.writeBoolean(r.manual());
            buf.writeVarInt(r.units());
            // Sensor kind is shifted up by one so the -1 non-sensor sentinel goes out as 0, and
            // `read` subtracts one again. For example, -1 is written as 0 and read back as -1,
            // while ordinal 2 is written as 3.
            buf.writeVarInt(r.sensorKind() + 1);
            buf.writeBoolean(r.armed());
            buf.writeVarInt(r.range());
            buf.writeBoolean(r.entrance());
            buf.writeBoolean(r.named());
        }
        buf.writeVarInt(p.people().size());
        for (Person person : p.people()) {
            buf.writeUUID(person.id());
            utf(buf, person.name(), 32);
            buf.writeVarInt(person.role());
            buf.writeVarInt(person.level());
            buf.writeVarInt(person.opens());
        }
        buf.writeVarInt(p.log().size());
        for (Line line : p.log()) {
            buf.writeVarLong(line.gameTime());
            utf(buf, line.who(), 32);
            utf(buf, line.target(), 64);
            utf(buf, line.detail(), 64);
            buf.writeVarInt(line.verdict());
        }
        buf.writeVarInt(p.relays().size());
        for (RelayRow r : p.relays()) {
            buf.writeBlockPos(r.pos());
            // Contact is -1 when no relay block entity was found, so it is shifted like sensorKind
            // and restored by `read`.
            buf.writeVarInt(r.contact() + 1);
            buf.writeBoolean(r.powered());
            buf.writeVarInt(r.output());
            buf.writeBoolean(r.subscribed());
            utf(buf, r.condition(), 64);
            utf(buf, r.behavior(), 16);
            buf.writeVarInt(r.pulse());
            utf(buf, r.mode(), 16);
            // Scope is always written as a position. relayRows fills it with the relay's own
            // position whenever there is no scope, so it is never left empty.
            buf.writeBlockPos(r.scope());
            buf.writeBoolean(r.scoped());
            buf.writeVarLong(r.revision());
            buf.writeBoolean(r.pending());
            buf.writeVarInt(r.pulseLeft());
            buf.writeVarInt(r.truth());
            buf.writeVarInt(r.sources());
            buf.writeVarInt(r.unavailable());
            // sinceTrigger uses -1 for never, so it is sent as 0 and decoded back to -1.
            buf.writeVarInt(r.sinceTrigger() + 1);
        }
        buf.writeVarInt(p.hiddenRows());
        buf.writeVarInt(p.legacyUnresolved());
        buf.writeVarInt(p.coils().size());
        for (CoilRow c : p.coils()) {
            buf.writeBlockPos(c.pos());
            buf.writeBoolean(c.loaded());
            buf.writeBoolean(c.governed());
            buf.writeVarInt(c.rules());
            buf.writeBoolean(c.following());
            buf.writeBoolean(c.on());
            buf.writeBoolean(c.locked());
            buf.writeBoolean(c.hears());
            buf.writeVarInt(c.status());
            buf.writeVarInt(c.stage());
            buf.writeVarInt(c.volleys());
            buf.writeVarInt(c.volleysMax());
            buf.writeVarInt(c.strikes());
            buf.writeVarInt(c.strikesMax());
            // sinceArc uses -1 for no reading, so it is shifted by one like the other sentinels.
            buf.writeVarInt(c.sinceArc() + 1);
            utf(buf, c.lastArc(), 48);
            utf(buf, c.blockedBy(), 48);
            buf.writeBoolean(c.engaged());
        }
        buf.writeBoolean(p.pvp());
    }

    /**
     * Mirrors `write` field for field. Each list is read by looping over its count.
     */
    private static SecuritySyncPacket read(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        boolean awake = buf.readBoolean();
        boolean failSecure = buf.readBoolean();
        int proximity = buf.readVarInt();
        String house = buf.readUtf(32);
        int viewerRole = buf.readVarInt();
        int mode = buf.readVarInt();
        boolean lockdown = buf.readBoolean();
        String lockdownCause = buf.readUtf(64);
        boolean released = buf.readBoolean();
        boolean hazard = buf.readBoolean();
        String hazardCause = buf.readUtf(64);
        boolean configured = buf.readBoolean();
        boolean hasPassword = buf.readBoolean();
        boolean alwaysAsk = buf.readBoolean();
        int panels = buf.readVarInt();
        int sleeping = buf.readVarInt();
        String houseRaw = buf.readUtf(32);
        int joinableCount = buf.readVarInt();
        // The initial capacity is held between 0 and 64 so a large or negative count doesn't size
        // the list. The loop still reads the full count: a count of 1000 starts at capacity 64 and
        // grows, and a negative count reads nothing.
        List<Candidate> joinable = new ArrayList<>(Math.max(0, Math.min(joinableCount, 64)));
        for (int i = 0; i < joinableCount; i++)
            joinable.add(new Candidate(buf.readUUID(), buf.readUtf(32),
                    buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean()));

        int onlineCount = buf.readVarInt();
        List<Online> online = new ArrayList<>(Math.max(0, Math.min(onlineCount, 64)));
        for (int i = 0; i < onlineCount; i++)
            online.add(new Online(buf.readUUID(), buf.readUtf(32)));

        int count = buf.readVarInt();
        List<Row> rows = new ArrayList<>(Math.max(0, Math.min(count, 128)));
        // Java evaluates constructor arguments left to right, so the reads run in the listed
        // order. That order must match the Row component order, and the Row component order must
        // match `write`.
        for (int i = 0; i < count; i++)
            rows.add(new Row(buf.readBlockPos(), buf.readUtf(64), buf.readVarInt(), buf.readVarInt(),
                    buf.readFloat(), buf.readVarInt(), buf.readUtf(16), buf.readBoolean(), buf.readVarInt(),
                    buf.readVarInt() - 1, buf.readBoolean(), buf.readVarInt(), buf.readBoolean(), buf.readBoolean()));

        int peopleCount = buf.readVarInt();
        List<Person> people = new ArrayList<>(Math.max(0, Math.min(peopleCount, 64)));
        for (int i = 0; i < peopleCount; i++)
            people.add(new Person(buf.readUUID(), buf.readUtf(32),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));

        int logCount = buf.readVarInt();
        List<Line> log = new ArrayList<>(Math.max(0, Math.min(logCount, 60)));
        for (int i = 0; i < logCount; i++)
            log.add(new Line(buf.readVarLong(), buf.readUtf(32),
                    buf.readUtf(64), buf.readUtf(64), buf.readVarInt()));

        int relayCount = buf.readVarInt();
        List<RelayRow> relays = new ArrayList<>(Math.max(0, Math.min(relayCount, 128)));
        // Contact and sinceTrigger are shifted back down by one, restoring their -1 sentinels.
        for (int i = 0; i < relayCount; i++)
            relays.add(new RelayRow(buf.readBlockPos(), buf.readVarInt() - 1, buf.readBoolean(), buf.readVarInt(), buf.readBoolean(), buf.readUtf(64), buf.readUtf(16),
                    buf.readVarInt(), buf.readUtf(16), buf.readBlockPos(), buf.readBoolean(), buf.readVarLong(), buf.readBoolean(), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt() - 1));

        int hiddenRows = buf.readVarInt();
        int legacyUnresolved = buf.readVarInt();
        int coilCount = buf.readVarInt();
        List<CoilRow> coils = new ArrayList<>(Math.max(0, Math.min(coilCount, 128)));
        // sinceArc is shifted back down by one here, so a missing reading comes back as -1.
        for (int i = 0; i < coilCount; i++)
            coils.add(new CoilRow(buf.readBlockPos(),
                    buf.readBoolean(), buf.readBoolean(), buf.readVarInt(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarInt() - 1, buf.readUtf(48), buf.readUtf(48), buf.readBoolean()));
        boolean pvp = buf.readBoolean();
        // The arguments follow the record's component order exactly.
        return new SecuritySyncPacket(pos, awake, failSecure, proximity, house, viewerRole, mode,
                lockdown, lockdownCause, released, hazard, hazardCause, configured, hasPassword, alwaysAsk, panels, sleeping,
                houseRaw, joinable, online, rows, people, log, relays, hiddenRows, legacyUnresolved, coils, pvp);
    }

    /** Snapshot the home behind {@code be} for {@code player} — live device states plus the viewer's current
     *  clearance. */
    public static SecuritySyncPacket of(HomeSecurityPanelBE be, ServerPlayer player) {
        // Rows are built from the home's union device set, so a device known to several panels of
        // the home is handled once there.
        List<SecuritySegment.Device> devices = be.unionDevices();
        SecurityRoster roster = be.roster();

        // The starting capacity is capped at 1024. The per-class cap below limits what is actually
        // added.
        List<Row> rows = new ArrayList<>(Math.min(devices.size(), 1024));
        // One counter per device class, indexed by ordinal.
        int[] classCounts = new int[DeviceClass.all().length];
        int hiddenRows = 0;
        for (var d : devices) {
            // at most 128 rows per device class; the rest are only counted
            if (classCounts[d.deviceClass().ordinal()]++ >= 128) {
                hiddenRows++;
                continue;
            }
            int sensorKind = -1;
            boolean armed = false;
            // doors carry their proximity override, sensors their radius
            int range = d.deviceClass() == DeviceClass.DOOR ? be.proximityOverride(d.pos()) : 0;
            // The sensor details need a level and a SecuritySensorBE at the position. Otherwise
            // the row keeps kind -1, armed false and range 0.
            if (d.deviceClass() == DeviceClass.SENSOR
                    && be.getLevel() != null
                    && be.getLevel().getBlockEntity(d.pos()) instanceof SecuritySensorBE sentry) {
                sensorKind = sentry.kind().ordinal();
                armed = be.sensorArmed(sentry.kind(), d.pos());
                range = be.sensorRadius(d.pos(), sentry.kind());
            }
            rows.add(new Row(d.pos(), d.name(), d.deviceClass().ordinal(), d.state().ordinal(),
                    d.integrity(), d.required(), d.bearing(), d.manual(), d.units(), sensorKind, armed, range, be.isEntrance(d.pos()), d.named()));
        }
        List<Person> people = new ArrayList<>(roster.size());
        for (SecurityRoster.Entry e : roster.sorted()) {
            // count the clearance-gated devices this person passes
            int opens = 0;
            // Opens are counted only against the visible rows, so devices hidden by the 128 cap
            // never add to anyone's count. Each person scans every row once.
            for (Row row : rows)
                if (row.clearanceGated() && roster.passes(e.id(), row.required()))
                    opens++;
            people.add(new Person(e.id(), e.name(), e.role().ordinal(), e.level(), opens));
        }
        List<Line> log = new ArrayList<>();
        // The 60 here matches the log's starting capacity in `read` and the component's documented
        // limit.
        for (SecurityLog.Event ev : be.log().recent(60))
            log.add(new Line(ev.gameTime(), ev.who(), ev.target(), ev.detail(), ev.verdict().ordinal()));
        List<Candidate> joinable = new ArrayList<>();
        for (SecurityHousehold h : be.joinable(player)) {
            boolean noPanels = h.panels().isEmpty();
            // Joining needs two things together: the viewer's role on this panel allows editing
            // panels, and the viewer owns that household.
            boolean joinableH = be.roleOf(player).mayEditPanel() && h.roster().isOwner(player.getUUID());
            // Removal needs a household with no panels, plus the viewer being its owner or holding
            // permission level 2.
            boolean removable = noPanels && (h.roster().isOwner(player.getUUID()) || player.hasPermissions(2));
            joinable.add(new Candidate(h.id(), h.house(), noPanels, h.hasPassword(), joinableH, removable));
        }

        // online players not yet on the roster, at most 64
        List<Online> online = new ArrayList<>();
        // Without a server, online stays empty and pvp below is sent as false.
        if (player.getServer() != null)
            for (ServerPlayer other : player.getServer().getPlayerList().getPlayers()) {
                // Players already on the roster are skipped. The size check comes after the add,
                // so the list stops at exactly 64 entries.
                if (roster.find(other.getUUID()) == null)
                    online.add(new Online(other.getUUID(), other.getGameProfile().getName()));
                if (online.size() >= 64)
                    break;
            }

        // relayRows and coilRows are given the capped rows rather than the full device set. A
        // relay or coil past its class's 128th therefore appears in neither list.
        return new SecuritySyncPacket(be.getBlockPos(), be.isAwake(), be.failSecure(), be.proximity(),
                be.houseName().getString(), be.roleOf(player).ordinal(), be.mode().ordinal(), be.lockedDown(),
                be.lockdownCause(), be.released(), be.hazard(), be.hazardCause(), be.configured(), be.hasPassword(), be.alwaysAsk(),
                be.panelCount(), be.sleepingPanels(), be.houseRaw(),
                joinable, online, rows, people, log, relayRows(be, rows), hiddenRows, be.legacyUnresolved(),
                coilRows(be, rows), player.getServer() != null && player.getServer().isPvpAllowed());
    }

    /** every relay with its live block facts and, when bound, what its subscription holds */
    private static List<RelayRow> relayRows(HomeSecurityPanelBE be, List<Row> devices) {
        List<RelayRow> out = new ArrayList<>();
        Level level = be.getLevel();
        // Without a level, gameTime is 0 and every device lookup below yields null.
        long gameTime = level == null ? 0L : level.getGameTime();
        for (Row r : devices) {
            if (!r.isRelay())
                continue;
            // The block entity is only fetched at loaded positions. Otherwise device is null,
            // which gives contact -1, powered false and output 0.
            RelayDevice device = level != null && level.isLoaded(r.pos())
                    && level.getBlockEntity(r.pos()) instanceof RelayDevice d ? d : null;
            RelaySubscription sub = be.relayAt(r.pos());
            int contact = device == null ? -1 : device.contact().ordinal();
            boolean powered = device != null && device.powered();
            int output = device == null ? 0 : device.output();

            // With no subscription, every config field is blank or zero, truth is UNKNOWN, scope
            // is the relay's own position and sinceTrigger is -1 (never).
            if (sub == null) {
                // unbound: only the block's own facts
                out.add(new RelayRow(r.pos(), contact, powered, output, false,
                        "", "", 0, "", r.pos(), false, 0L, false, 0, Truth.UNKNOWN.ordinal(), 0, 0, -1));
                continue;
            }
            RelayConfig config = sub.config();
            var lastReading = sub.reading();
            RelayState state = sub.state();
            boolean scoped = config.scope() != null;
            // BlockPos.of unpacks a long-encoded position. Unscoped relays fall back to their own
            // position so the wire always has a value.
            BlockPos scopePos = scoped ? BlockPos.of(config.scope().pos()) : r.pos();
            // A pulse counts down only for PULSE behavior, with pulseUntil set (Long.MIN_VALUE
            // means unset) and still ahead. The remaining ticks are capped at 200: 350 left sends
            // 200, 40 left sends 40, and a past end sends 0.
            int pulseLeft = config.behavior() == RelayBehavior.PULSE
                    && state.pulseUntil() != Long.MIN_VALUE && gameTime < state.pulseUntil()
                    ? (int) Math.min(200, state.pulseUntil() - gameTime) : 0;
            long sinceTrigger = state.ticksSinceTrigger(gameTime);
            // The long tick count is clamped at Integer.MAX_VALUE before narrowing, so very old
            // triggers don't wrap to negative numbers.
            out.add(new RelayRow(r.pos(), contact, powered, output, true,
                    config.conditionId(), config.behavior().key(), config.pulseTicks(), config.mode(),
                    scopePos, scoped, sub.revision(), state.pending(), pulseLeft,
                    lastReading.truth().ordinal(), lastReading.sources(), lastReading.unavailable(),
                    (int) Math.min(Integer.MAX_VALUE, sinceTrigger)));
        }
        return out;
    }

    /** every stormcoil as the configurator draws it: the governor badge from THIS panel's household, the coil's
     *  latest reading, and the targeting grid judged against the house state */
    private static List<CoilRow> coilRows(HomeSecurityPanelBE be, List<Row> devices) {
        List<CoilRow> out = new ArrayList<>();
        Level level = be.getLevel();
        long gameTime = level == null ? 0L : level.getGameTime();
        // The house state is read once and shared by every coil's grid judgment below.
        CoilRules.HouseState house = be.houseState();
        for (Row r : devices) {
            if (!r.isCoil())
                continue;
            // Only loaded positions are queried, so an unloaded coil has a null entity and no
            // reading.
            BlockEntity entity = level != null && level.isLoaded(r.pos()) ? level.getBlockEntity(r.pos()) : null;
            CoilReading reading = entity instanceof CoilDevice coil ? coil.coilReading() : null;
            SecurityDevice coilDevice = SecurityDevices.of(entity);
            // Governed needs this panel's household id to equal the coil's governing household, so
            // a panel without a household id is never the governor.
            boolean governed = coilDevice != null && be.householdId() != null
                    && be.householdId().equals(coilDevice.governingHousehold());

            // the panel's standing rules win; otherwise the coil's own targets, otherwise nothing
            CoilRules.Grid standing = be.coilRules(r.pos());
            // Standing rules come first, then the coil's own targets, then NOTHING. For example, a
            // coil with no panel rules and no reading shows an empty grid.
            CoilRules.Grid grid = standing != null ? standing
                    : reading != null ? CoilRules.Grid.ofMode(reading.targets()) : CoilRules.Grid.NOTHING;
            boolean armed = be.coilOn(r.pos());
            boolean hears = be.coilHearsRedstone(r.pos());
            // Status combines whether the panel has the coil on, whether it hears redstone, the
            // reading, and whether the grid's rule for the current house state arcs at anything.
            CoilStatus status = CoilStatus.of(armed, hears, reading, grid.rule(house).arcsAtAnything());
            // With no reading, sinceArc is -1, which the wire encoding shifts to 0.
            long sinceArc = reading == null ? -1 : reading.sinceArc(gameTime);

            // Following is set whenever the panel has no standing rules, including the case where
            // there is no reading and the grid is NOTHING. Every reading field falls back to 0 or
            // an empty string when no reading exists.
            out.add(new CoilRow(r.pos(), reading != null, governed, grid.bits(), standing == null,
                    armed, be.coilLocked(r.pos()), hears, status.ordinal(),
                    reading == null ? 0 : reading.stage(),
                    reading == null ? 0 : reading.volleys(), reading == null ? 0 : reading.volleysMax(),
                    reading == null ? 0 : reading.strikes(), reading == null ? 0 : reading.strikesMax(),
                    (int) Math.min(Integer.MAX_VALUE, sinceArc),
                    reading == null ? "" : reading.lastArc(), reading == null ? "" : reading.blockedBy(),
                    reading != null && reading.engaged()));
        }
        return out;
    }

    public SecurityRole viewerRoleOf() {
        return SecurityRole.byOrdinal(viewerRole);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SecuritySyncPacket p, IPayloadContext ctx) {
        // The packet is handed over whole and processed later on the main thread, not on the
        // network thread that decoded it.
        ctx.enqueueWork(() -> ClientScreenAccess.acceptSecurityRoster(p));
    }
}
