/*
 * Carries a server-built snapshot of one controller's display state to the client and gives the
 * client helpers to read it back. STREAM_CODEC writes every field in one fixed order and reads
 * them back in the same order. Variable lists get a VarInt count in front, while the sensor,
 * avionics and axis arrays are written at fixed lengths with no count. Signed integers are shifted
 * up before VarInt encoding and shifted back after decoding. On the client, handle queues the
 * decoded record onto the main thread for VccMk3ClientState. The accessor methods turn the raw
 * bytes and indices back into enums, channels and reports, and give defaults when a value is out
 * of range or null.
 */
package com.alsator.vccmk3.network;

import com.alsator.vccmk3.alert.AlertLevel;
import com.alsator.vccmk3.avionics.AvionicsChannel;
import com.alsator.vccmk3.avionics.AvionicsState;
import com.alsator.vccmk3.avionics.SensorSource;
import com.alsator.vccmk3.client.VccMk3ClientState;
import com.alsator.vccmk3.hardware.DeviceCategory;
import com.alsator.vccmk3.hardware.LinkHealth;
import com.alsator.vccmk3.hardware.LinkSlot;
import com.alsator.vccmk3.model.ControlAxis;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-to-client mirror of the controller's read-only state: link rows, devices, alerts,
 * avionics, kinetics and axis reports. Handled on the client only, where it is passed to
 * {@link VccMk3ClientState}.
 */
public record VccMk3SnapshotPacket(BlockPos controllerPos, int facingOrdinal, boolean armed,
        boolean flipGuardActive, float flipGuardDegrees, String craftName, int linkRowMask,
        int linkRxMask, String notice, AutoState auto, List<SlotEntry> slots,
        List<DeviceEntry> devices, List<AlertEntry> alerts, byte[] sensorStates,
        float[] avionicsValues, byte[] avionicsSources, int airframeOrdinal,
        List<AssignEntry> assignments, RigKinetics kinetics, float[] axisAuthority,
        float[] axisDemand, List<AxisEntry> axisReports, List<SlotReport> slotReports,
        List<BusEntry> bus, Coupling coupling)
        implements CustomPacketPayload {

    /** Number of synced tuning axes. */
    public static final int AXIS_COUNT = 6;

    /** Wire codes for a slot row's health - kept stable so order can never silently shift. */
    public static final byte SLOT_EMPTY = 0;
    public static final byte SLOT_OK = 1;
    public static final byte SLOT_FAULT = 2;

    /** Device position is sent in whole blocks of the controller, clamped to a safe byte. */
    public static final int POSITION_RANGE = 127;

    /** Wire codes for an avionics source - order is the on-wire value, never reorder. */
    public static final byte SENSOR_NONE = 0;
    public static final byte SENSOR_AUTO = 1;
    public static final byte SENSOR_MANUAL = 2;
    public static final byte SENSOR_BROKEN = 3;

    /** Number of sensor states carried on the wire. */
    public static final int SENSOR_COUNT = 6;

    /** Indices into the avionics arrays - on-wire order, never reorder. */
    public static final int CH_ALTITUDE = 0;
    public static final int CH_CALIBRATED = 1;
    public static final int CH_PRESSURE = 2;
    public static final int CH_PITCH = 3;
    public static final int CH_ROLL = 4;
    public static final int CH_HEADING = 5;
    public static final int CH_GROUND_SPEED = 6;
    public static final int CH_AIRSPEED = 7;
    public static final int CH_CLIMB = 8;
    public static final int CH_WIND_SPEED = 9;
    public static final int CH_WIND_FROM = 10;
    public static final int CH_TERRAIN = 11;
    public static final int CHANNEL_COUNT = 12;

    /**
     * Payload id under the create_stats namespace. The packet must be registered with this same id
     * on both sides, or the receiving side cannot match the payload to this codec.
     */
    public static final CustomPacketPayload.Type<VccMk3SnapshotPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "vcc_mk3_snapshot"));

    /**
     * The encoder and decoder must stay mirror images, field for field and type for type. Any
     * change to one needs the same change at the same position in the other, or every later field
     * is read from the wrong bytes. Arrays have no length prefix, so sensorStates needs at least
     * SENSOR_COUNT entries, the avionics arrays at least CHANNEL_COUNT, and the axis arrays at
     * least AXIS_COUNT. A shorter array fails during encoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VccMk3SnapshotPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.controllerPos);
                // writeByte keeps only the low eight bits, and the decoder reads the value back as
                // a signed byte. The ordinal therefore round-trips only within 0 to 127.
                buf.writeByte(p.facingOrdinal);
                buf.writeBoolean(p.armed);
                buf.writeBoolean(p.flipGuardActive);
                buf.writeFloat(p.flipGuardDegrees);
                // Every string is written with a maximum length, and the decoder passes the same
                // maximum to readUtf. If the two limits differ, longer strings that one side
                // accepts are rejected by the other.
                buf.writeUtf(p.craftName, 64);
                buf.writeVarInt(p.linkRowMask);
                buf.writeVarInt(p.linkRxMask);
                buf.writeUtf(p.notice, 128);
                // AutoState has no codec of its own. Its eight components are written in
                // declaration order, and the decoder rebuilds the record from them in that same
                // order.
                buf.writeBoolean(p.auto.engaged());
                buf.writeBoolean(p.auto.hasFix());
                buf.writeBoolean(p.auto.routeSource());
                buf.writeVarInt(p.auto.waypointIndex());
                buf.writeVarInt(p.auto.waypointCount());
                buf.writeFloat(p.auto.distance());
                buf.writeFloat(p.auto.bearingDeg());
                buf.writeUtf(p.auto.status(), 96);
                // The count goes first so the decoder knows how many five-field rows follow. Each
                // row is a VarInt row, two bytes, a boolean and a string of at most 64 chars.
                buf.writeVarInt(p.slots.size());
                for (SlotEntry s : p.slots) {
                    buf.writeVarInt(s.row());
                    buf.writeByte(s.health());
                    buf.writeByte(s.category());
                    buf.writeBoolean(s.hasDevice());
                    buf.writeUtf(s.detail(), 64);
                }
                buf.writeVarInt(p.devices.size());
                for (DeviceEntry d : p.devices) {
                    buf.writeUUID(d.id());
                    buf.writeUtf(d.label(), 32);
                    buf.writeByte(d.category());
                    buf.writeBoolean(d.enabled());
                    // +1 so "stop (-1)" encodes as 0 - VarInt has no negatives.
                    buf.writeVarInt(d.overrideRpm() + 1);
                    // +512 for the signed drive-bus values the same way.
                    buf.writeVarInt(d.actualRpm() + 512);
                    // After clampPosition the offset lies in -127..127, which fits a signed byte,
                    // so writeByte never wraps it. For example, an offset of 300 is sent as 127
                    // and -200 as -127, and the decoder reads each back as a signed byte.
                    buf.writeByte(clampPosition(d.relX()));
                    buf.writeByte(clampPosition(d.relY()));
                    buf.writeByte(clampPosition(d.relZ()));
                    // The card row is sent as one byte and read back signed, so only values from
                    // -128 to 127 survive the round trip.
                    buf.writeByte(d.cardRow());
                    buf.writeUtf(d.note(), 128);
                }
                buf.writeVarInt(p.alerts.size());
                for (AlertEntry a : p.alerts) {
                    buf.writeByte(a.level());
                    buf.writeUtf(a.code(), 8);
                    buf.writeUtf(a.message(), 128);
                }
                // Exactly SENSOR_COUNT bytes are written with no count, and the decoder reads the
                // same fixed number.
                for (int i = 0; i < SENSOR_COUNT; i++) {
                    buf.writeByte(p.sensorStates[i]);
                }
                // Value and source are interleaved per channel: float then byte for channel 0,
                // then channel 1, and so on. The decoder fills both arrays in that same loop.
                for (int i = 0; i < CHANNEL_COUNT; i++) {
                    buf.writeFloat(p.avionicsValues[i]);
                    buf.writeByte(p.avionicsSources[i]);
                }
                buf.writeVarInt(p.airframeOrdinal);
                buf.writeVarInt(p.assignments.size());
                for (AssignEntry ag : p.assignments) {
                    buf.writeUUID(ag.deviceId());
                    buf.writeUtf(ag.slotKey(), 32);
                }
                // Kinetics is flattened to seven floats, three VarInts and three floats. This must
                // match the argument order of the RigKinetics constructor in the decoder.
                RigKinetics k = p.kinetics;
                buf.writeFloat(k.massTonnes());
                buf.writeFloat(k.thrustToWeight());
                buf.writeFloat(k.rollInertia());
                buf.writeFloat(k.pitchInertia());
                buf.writeFloat(k.yawInertia());
                buf.writeFloat(k.comForward());
                buf.writeFloat(k.comUp());
                buf.writeVarInt(k.commandedRpm());
                buf.writeVarInt(k.appliedRpm());
                buf.writeVarInt(k.governorCount());
                buf.writeFloat(k.stressUsed());
                buf.writeFloat(k.stressCapacity());
                buf.writeFloat(k.networkRpm());
                for (int i = 0; i < AXIS_COUNT; i++) {
                    buf.writeFloat(p.axisAuthority[i]);
                }
                for (int i = 0; i < AXIS_COUNT; i++) {
                    buf.writeFloat(p.axisDemand[i]);
                }
                for (int i = 0; i < AXIS_COUNT; i++) {
                    // The axis reports are always written as exactly AXIS_COUNT entries. A shorter
                    // list is padded with AxisEntry.NONE and entries past index 5 are not sent, so
                    // the decoder can read six entries without a count.
                    AxisEntry ax = i < p.axisReports.size() ? p.axisReports.get(i) : AxisEntry.NONE;
                    buf.writeUtf(ax.note(), 96);
                    buf.writeUtf(ax.flag(), 24);
                }
                buf.writeVarInt(p.slotReports.size());
                for (SlotReport sr : p.slotReports) {
                    buf.writeUtf(sr.slotKey(), 32);
                    buf.writeByte(sr.state());
                    buf.writeFloat(sr.gain());
                    buf.writeFloat(sr.arm());
                    buf.writeVarInt(sr.deviceCount());
                    buf.writeFloat(sr.rpmFraction());
                    buf.writeFloat(sr.angleDeg());
                    buf.writeUtf(sr.note(), 128);
                }
                buf.writeVarInt(p.bus.size());
                for (BusEntry be : p.bus) {
                    buf.writeUtf(be.label(), 24);
                    // +512 for the signed drive-bus values the same way.
                    buf.writeVarInt(be.commanded() + 512);
                    // The decoder subtracts the same 512 from both commanded and applied, so a
                    // commanded value of -100 is sent as 412 and restored to -100.
                    buf.writeVarInt(be.applied() + 512);
                }
                // Coupling closes the stream. Any new field goes at the end of both encoder and
                // decoder, or the two are placed at matching positions in both.
                buf.writeUtf(p.coupling.title(), 64);
                buf.writeUtf(p.coupling.detail(), 128);
                buf.writeBoolean(p.coupling.clean());
            },
            buf -> {
                // Reads follow exactly the order of the writes above. Every readUtf uses the same
                // maximum length as the matching writeUtf.
                BlockPos controllerPos = buf.readBlockPos();
                int facing = buf.readByte();
                boolean armed = buf.readBoolean();
                boolean flipGuardActive = buf.readBoolean();
                float flipGuardDegrees = buf.readFloat();
                String craftName = buf.readUtf(64);
                int linkRowMask = buf.readVarInt();
                int linkRxMask = buf.readVarInt();
                String notice = buf.readUtf(128);
                // Java evaluates constructor arguments from left to right. The reads inside this
                // call therefore happen in the written order engaged, hasFix, routeSource, index,
                // count, distance, bearing, status.
                AutoState auto = new AutoState(buf.readBoolean(), buf.readBoolean(),
                        buf.readBoolean(), buf.readVarInt(), buf.readVarInt(),
                        buf.readFloat(), buf.readFloat(), buf.readUtf(96));
                int slotCount = buf.readVarInt();
                // The list is pre-sized from the received count and then filled one row at a time.
                List<SlotEntry> slots = new ArrayList<>(slotCount);
                for (int i = 0; i < slotCount; i++) {
                    slots.add(new SlotEntry(buf.readVarInt(), buf.readByte(), buf.readByte(),
                            buf.readBoolean(), buf.readUtf(64)));
                }
                int deviceCount = buf.readVarInt();
                List<DeviceEntry> devices = new ArrayList<>(deviceCount);
                for (int i = 0; i < deviceCount; i++) {
                    // The two VarInts undo the encoder's offsets: minus 1 for the override, so a
                    // received 0 becomes -1, and minus 512 for the actual rpm. The four bytes that
                    // follow are relX, relY, relZ and cardRow, in that order.
                    devices.add(new DeviceEntry(buf.readUUID(), buf.readUtf(32), buf.readByte(),
                            buf.readBoolean(), buf.readVarInt() - 1, buf.readVarInt() - 512,
                            buf.readByte(), buf.readByte(), buf.readByte(), buf.readByte(),
                            buf.readUtf(128)));
                }
                int alertCount = buf.readVarInt();
                List<AlertEntry> alerts = new ArrayList<>(alertCount);
                for (int i = 0; i < alertCount; i++) {
                    alerts.add(new AlertEntry(buf.readByte(), buf.readUtf(8), buf.readUtf(128)));
                }
                byte[] sensorStates = new byte[SENSOR_COUNT];
                for (int i = 0; i < SENSOR_COUNT; i++) {
                    sensorStates[i] = buf.readByte();
                }
                float[] avionicsValues = new float[CHANNEL_COUNT];
                byte[] avionicsSources = new byte[CHANNEL_COUNT];
                for (int i = 0; i < CHANNEL_COUNT; i++) {
                    avionicsValues[i] = buf.readFloat();
                    avionicsSources[i] = buf.readByte();
                }
                int airframeOrdinal = buf.readVarInt();
                int assignCount = buf.readVarInt();
                List<AssignEntry> assignments = new ArrayList<>(assignCount);
                for (int i = 0; i < assignCount; i++) {
                    assignments.add(new AssignEntry(buf.readUUID(), buf.readUtf(32)));
                }
                RigKinetics kinetics = new RigKinetics(buf.readFloat(), buf.readFloat(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                        buf.readFloat(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat());
                float[] axisAuthority = new float[AXIS_COUNT];
                for (int i = 0; i < AXIS_COUNT; i++) {
                    axisAuthority[i] = buf.readFloat();
                }
                float[] axisDemand = new float[AXIS_COUNT];
                for (int i = 0; i < AXIS_COUNT; i++) {
                    axisDemand[i] = buf.readFloat();
                }
                // Unlike the lists above, this is always built with exactly AXIS_COUNT entries, to
                // match the padded encoder loop.
                List<AxisEntry> axisReports = new ArrayList<>(AXIS_COUNT);
                for (int i = 0; i < AXIS_COUNT; i++) {
                    axisReports.add(new AxisEntry(buf.readUtf(96), buf.readUtf(24)));
                }
                int slotReportCount = buf.readVarInt();
                List<SlotReport> slotReports = new ArrayList<>(slotReportCount);
                for (int i = 0; i < slotReportCount; i++) {
                    slotReports.add(new SlotReport(buf.readUtf(32), buf.readByte(),
                            buf.readFloat(), buf.readFloat(), buf.readVarInt(),
                            buf.readFloat(), buf.readFloat(), buf.readUtf(128)));
                }
                int busCount = buf.readVarInt();
                List<BusEntry> bus = new ArrayList<>(busCount);
                for (int i = 0; i < busCount; i++) {
                    bus.add(new BusEntry(buf.readUtf(24), buf.readVarInt() - 512,
                            buf.readVarInt() - 512));
                }
                Coupling coupling = new Coupling(buf.readUtf(64), buf.readUtf(128),
                        buf.readBoolean());
                // Arguments follow the record's component order. This differs from the wire order
                // only in that the fields have already been read into locals.
                return new VccMk3SnapshotPacket(controllerPos, facing, armed, flipGuardActive,
                        flipGuardDegrees, craftName, linkRowMask, linkRxMask, notice, auto,
                        slots, devices, alerts, sensorStates, avionicsValues, avionicsSources,
                        airframeOrdinal, assignments, kinetics, axisAuthority, axisDemand,
                        axisReports, slotReports, bus, coupling);
            });

    /** Clamp a controller-relative block offset into the byte range we send it as. */
    public static int clampPosition(int p) {
        // Clamps to the inclusive range -127..127. For example, 5 stays 5, 128 becomes 127 and
        // -500 becomes -127.
        return Math.max(-POSITION_RANGE, Math.min(POSITION_RANGE, p));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Pack an {@link AvionicsState}'s twelve channels into the wire arrays ({@link #CH_ALTITUDE}
     *  etc. are the indices). NaN marks a missing value. */
    public static float[] packValues(AvionicsState st) {
        // Slot i of the result is the channel at CH_* index i, because channelsOf lists the
        // channels in that order.
        AvionicsChannel[] chans = channelsOf(st);
        float[] out = new float[CHANNEL_COUNT];
        for (int i = 0; i < CHANNEL_COUNT; i++) {
            // A channel that reports no value becomes NaN, which channel() treats as absent on the
            // client. Present values are narrowed from their original type to float.
            out[i] = chans[i].present() ? (float) chans[i].value() : Float.NaN;
        }
        return out;
    }

    /** Per-channel {@link SensorSource} ordinals for {@link #packValues}. */
    public static byte[] packSources(AvionicsState st) {
        AvionicsChannel[] chans = channelsOf(st);
        byte[] out = new byte[CHANNEL_COUNT];
        for (int i = 0; i < CHANNEL_COUNT; i++) {
            // The SensorSource ordinal is stored as a byte. sourceOf on the client maps any
            // ordinal outside the enum back to NONE.
            out[i] = (byte) chans[i].source().ordinal();
        }
        return out;
    }

    private static AvionicsChannel[] channelsOf(AvionicsState st) {
        // The position of each accessor in this array is the CH_* index: altitude 0 through
        // terrainClearance 11. Reordering it changes what every index means on the wire.
        return new AvionicsChannel[] {
                st.altitude(), st.calibratedHeight(), st.airPressure(),
                st.pitchDeg(), st.rollDeg(), st.headingDeg(),
                st.groundSpeed(), st.airspeed(), st.climbRate(),
                st.windSpeed(), st.windFromDeg(), st.terrainClearance()
        };
    }

    /** The channel at a {@code CH_*} index, read back off the synced arrays. */
    public AvionicsChannel channel(int idx) {
        // An index outside 0..11 returns NONE instead of throwing.
        if (idx < 0 || idx >= CHANNEL_COUNT) {
            return AvionicsChannel.NONE;
        }
        SensorSource src = sourceOf(avionicsSources[idx]);
        // An absent source and a NaN value both count as no reading. Either one alone makes the
        // channel NONE, even if the other half looks valid.
        if (src == SensorSource.NONE || Float.isNaN(avionicsValues[idx])) {
            return AvionicsChannel.NONE;
        }
        return new AvionicsChannel(avionicsValues[idx], src);
    }

    private static SensorSource sourceOf(byte ordinal) {
        SensorSource[] all = SensorSource.values();
        // Negative or too-large bytes map to NONE, so a byte that matches no enum constant never
        // throws.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : SensorSource.NONE;
    }

    /** Decoded health of a row, for the side panel. */
    public static LinkHealth healthOf(SlotEntry s) {
        LinkHealth[] all = LinkHealth.values();
        // The byte is used as a LinkHealth ordinal. Negative or out-of-range values fall back to
        // EMPTY.
        return s.health() >= 0 && s.health() < all.length ? all[s.health()] : LinkHealth.EMPTY;
    }

    /** Decoded category, or {@code null} when the row carries none. */
    public static DeviceCategory categoryOf(SlotEntry s) {
        DeviceCategory[] all = DeviceCategory.values();
        // Returns null rather than a default constant, so callers must handle rows with no
        // category.
        return s.category() >= 0 && s.category() < all.length ? all[s.category()] : null;
    }

    /** Adapt a synced row to the purely-visual {@link LinkSlot} the panel renderer draws. */
    public static LinkSlot toLinkSlot(SlotEntry s) {
        // The two nulls are fixed and the remaining fields come from the row. When the row has a
        // device, a UUID is built from the row number plus one, so rows get distinct ids: row 3
        // gives low bits 4.
        return new LinkSlot(s.row(), healthOf(s), categoryOf(s), null, null,
                s.hasDevice() ? new UUID(0L, s.row() + 1L) : null, s.detail());
    }

    /** The first alert in the synced list; a benign RDY when empty. */
    public AlertEntry topAlert() {
        // An empty list yields a fresh entry at the OK level with code RDY, so callers never get
        // null. Otherwise this is the entry at index 0, whatever its level.
        return alerts.isEmpty() ? new AlertEntry((byte) AlertLevel.OK.ordinal(), "RDY", "All systems nominal") : alerts.get(0);
    }

    /** Live demand for a control axis, or 0. Null-safe. */
    public float demand(@Nullable ControlAxis axis) {
        if (axis == null) {
            return 0f;
        }
        int i = axis.ordinal();
        // Indexing is by enum ordinal. An ordinal that reaches past the synced array, which always
        // holds AXIS_COUNT values after decoding, reads as 0.
        return i < axisDemand.length ? axisDemand[i] : 0f;
    }

    /** Server-estimated authority for an axis, or NaN. */
    public float authority(@Nullable ControlAxis axis) {
        if (axis == null) {
            return Float.NaN;
        }
        int i = axis.ordinal();
        // NaN rather than 0 here, so callers can tell an unknown authority from a zero one.
        return i < axisAuthority.length ? axisAuthority[i] : Float.NaN;
    }

    /** An axis's reaction-report line, or the empty report. Null-safe. */
    public AxisEntry axisReport(@Nullable ControlAxis axis) {
        if (axis == null) {
            return AxisEntry.NONE;
        }
        int i = axis.ordinal();
        // After decoding the list always holds six entries, so any ordinal of 6 or more gives
        // NONE.
        return i < axisReports.size() ? axisReports.get(i) : AxisEntry.NONE;
    }

    /** A slot's live condition + dossier line, or null for a slot the rig did not report. */
    @Nullable
    public SlotReport slotReport(@Nullable String slotKey) {
        if (slotKey == null) {
            return null;
        }
        // Linear scan by exact key match. If two reports share a key, the first one in list order
        // wins.
        for (SlotReport r : slotReports) {
            if (r.slotKey().equals(slotKey)) {
                return r;
            }
        }
        return null;
    }

    /** Whether an axis has a known, positive authority and so is worth tuning at all. */
    public boolean axisUsable(@Nullable ControlAxis axis) {
        float a = authority(axis);
        // True only for a known value greater than zero. For example, NaN, 0 and -0.3 are all
        // false and 0.2 is true. A null axis reaches here as NaN and is therefore false.
        return !Float.isNaN(a) && a > 0f;
    }

    public static void handle(VccMk3SnapshotPacket p, IPayloadContext ctx) {
        // On a dedicated server the packet is dropped before any client-only class is referenced.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        // enqueueWork moves the update onto the main thread instead of running it on the network
        // thread.
        ctx.enqueueWork(() -> VccMk3ClientState.accept(p));
    }

    /**
     * Health and category are raw ordinals decoded later by healthOf and categoryOf. hasDevice
     * decides whether toLinkSlot builds a device id.
     */
    public record SlotEntry(int row, byte health, byte category, boolean hasDevice, String detail) {}

    /**
     * relX, relY and relZ are the device position relative to the controller, in blocks
     * (clamped to ±127 on the wire).
     */
    public record DeviceEntry(UUID id, String label, byte category, boolean enabled,
            int overrideRpm, int actualRpm, int relX, int relY, int relZ, int cardRow, String note) {}

    /**
     * The level is a raw ordinal, as the RDY default in topAlert shows. The code string is capped
     * at 8 chars on the wire.
     */
    public record AlertEntry(byte level, String code, String message) {}

    public record AutoState(boolean engaged, boolean hasFix, boolean routeSource, int waypointIndex,
            int waypointCount, float distance, float bearingDeg, String status) {
        /**
         * A null status is replaced with an empty string, because the encoder writes it with
         * writeUtf.
         */
        public AutoState {
            if (status == null) {
                status = "";
            }
        }

        /**
         * Distance and bearing are NaN because an idle autopilot has no target to measure against.
         */
        public static final AutoState OFF =
                new AutoState(false, false, false, 0, 0, Float.NaN, Float.NaN, "Autopilot off");
    }

    /** One drive-bus row: commanded and applied values. */
    public record BusEntry(String label, int commanded, int applied) {}

    /** One tunable axis's reaction-report line. */
    public record AxisEntry(String note, String flag) {
        /**
         * Empty strings let the encoder pad missing axis reports without null checks.
         */
        public static final AxisEntry NONE = new AxisEntry("", "");
    }

    /** One mapped lane's condition + dossier line. */
    public record SlotReport(String slotKey, byte state, float gain, float arm,
            int deviceCount, float rpmFraction, float angleDeg, String note) {}

    /**
     * Pairs a device UUID with a slot key of at most 32 chars on the wire.
     */
    public record AssignEntry(UUID deviceId, String slotKey) {}

    /** The rig's measured kinetics - the mass panel. {@link Float#NaN} marks a value not measured. */
    public record RigKinetics(float massTonnes, float thrustToWeight, float rollInertia,
            float pitchInertia, float yawInertia, float comForward, float comUp,
            int commandedRpm, int appliedRpm, int governorCount,
            float stressUsed, float stressCapacity, float networkRpm) {
        /**
         * All float fields are NaN so the panel can show them as not measured, while the three
         * counts fall back to 0.
         */
        public static final RigKinetics UNKNOWN = new RigKinetics(
                Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN,
                Float.NaN, Float.NaN, 0, 0, 0, Float.NaN, Float.NaN, Float.NaN);
    }

    /** The physical mix couplings the rig is fighting - the coupling ticker's one line. */
    public record Coupling(String title, String detail, boolean clean) {
        /**
         * Default for a rig with no coupling between axes. The clean flag is true to match its
         * text.
         */
        public static final Coupling CLEAN = new Coupling(
                "Mix is clean", "No axis pushes another.", true);
    }
}
