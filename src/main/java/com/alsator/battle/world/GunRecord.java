/*
 * Holds one turret's state between ticks: its fixed identity (id, mount and an optional body),
 * operator settings, learned per-axis ratio and sense, and many observation and status fields that
 * other code in the package reads and writes directly. Live GunDrive.Axis models are built lazily
 * from the saved ratio and sense, and keepLearned copies their current values back into those
 * fields. save calls keepLearned first, so a saved tag always carries the latest calibration. load
 * rebuilds only the saved subset, and every other field starts at its declared default.
 */
package com.alsator.battle.world;

import com.alsator.battle.core.BoreCheck;
import com.alsator.battle.core.FireSolution;
import com.alsator.battle.core.GunArc;
import com.alsator.battle.core.GunDrive;
import com.alsator.battle.core.GunState;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * One turret: its identity, operator settings, learned aim calibration and
 * live status. Only identity, mode, calibration, mount type and arc are saved.
 */
public final class GunRecord {

    // ---- kind ----------------------------------------------------------------

    /** Big cannon. */
    public static final int KIND_BIG = 0;
    /** Autocannon. */
    public static final int KIND_AUTO = 1;
    /** Not a recognised weapon. */
    public static final int KIND_UNKNOWN = 2;

    /**
     * Mount types are stored as a byte by save; aimStatus treats MOUNT_FIXED as learned whatever
     * the axis calibration says.
     */
    public static final int MOUNT_NORMAL   = 0;
    public static final int MOUNT_HANGING  = 1;
    public static final int MOUNT_FIXED    = 2;

    /** Aim confidence, as reported by {@link #aimStatus}. */
    public static final int AIM_LEARNING = 0;
    public static final int AIM_LEARNED  = 1;
    public static final int AIM_FAULT    = 2;

    // ---- identity ------------------------------------------------------------

    final int id;
    /** The turret's mount block. */
    final long mount;

    /** The body the mount sits on, when there is one. Null otherwise. */
    @Nullable
    final UUID body;

    /** Operator-given name; empty means the default label. */
    String name = "";

    // ---- operator-set (the settings table) -----------------------------------

    int mode = 1;

    // ---- learned ---------------------------------------------------------------

    double yawRatio, pitchRatio;
    /**
     * Sense is always 1 or -1 after load, which maps any negative saved byte to -1 and anything
     * else to 1.
     */
    int yawSense = 1, pitchSense = 1;
    /**
     * FREE means no arc limits; save writes the arc fields only for a non-free arc, and load keeps
     * FREE when ArcFrom is absent.
     */
    GunArc arc = GunArc.FREE;
    int mountType = MOUNT_NORMAL;

    long yawGov = Long.MIN_VALUE;
    long pitchGov = Long.MIN_VALUE;
    boolean yawConflict, pitchConflict;

    boolean shared;

    int yawLeader;
    int pitchLeader;

    long seenAt;

    /** Live axis models, created on first use from the learned fields. */
    @Nullable GunDrive.Axis yaw, pitch;

    /** Drive law per axis, from which the shown gain is computed. */
    double yawLaw = GunDrive.yawLaw();
    /**
     * Only the two gain methods read these laws; neither law is saved, so both return to their
     * defaults after load.
     */
    double pitchLaw = 0.0375;

    // ---- transient ---------------------------------------------------------------

    boolean handAimed;
    int pitchMirror;
    @Nullable FireSolution.Answer answer;
    GunState state = GunState.IDLE;

    // ---- per-tick argument -------------------------------------------------------

    int axis;
    float argA, argB;
    String argS = "";

    // ---- observations -------------------------------------------------------------

    int kind = KIND_UNKNOWN;
    /** Loaded ammunition; negative when unknown. */
    int load = -1;
    /** Muzzle speed. */
    double v0;
    /** The mount's pitch band. */
    double minPitch = -30, maxPitch = 60;

    double maxRange;
    /** Why the gun is blocked, when it is. */
    @Nullable String blockedBy;

    /** A round is being loaded. */
    boolean loadingNow;

    long salvoUntil;
    float train, elev;

    /** This gun's own trigger, held. */
    boolean signalHeld;

    // far in the past
    long lastShotAt = Long.MIN_VALUE / 2;
    long lastAttemptAt = Long.MIN_VALUE / 2;
    int dryAttempts;
    long loadCheckedAt = Long.MIN_VALUE / 2;
    @Nullable BoreCheck.Verdict bore;
    final BoreCheck.Watch watch = new BoreCheck.Watch();

    /** Shell-position samples. */
    final double[] muzzleHistory = new double[15];
    final long[] muzzleTicks = new long[5];
    int muzzleCount;

    /** Last measured turret angles. */
    double lastYawAngle = Double.NaN, lastPitchAngle = Double.NaN;

    /** We commanded this turret at least once. */
    boolean commanding;

    // ---- live status ---------------------------------------------------------------

    double aimError;
    double miss;

    int yawRpm, pitchRpm;

    boolean downAnnounced;

    /**
     * Package-private; body may be null, and save then omits the Body key.
     */
    GunRecord(int id, long mount, @Nullable UUID body) {
        this.id = id;
        this.mount = mount;
        this.body = body;
    }

    public int id() { return id; }
    public long mount() { return mount; }

    /** The callsign — {@code G<id>} until a name is set. */
    public String label() { return name.isEmpty() ? "G" + id : name; }
    public int mode() { return mode; }
    public GunState state() { return state; }

    /** The live axis, created from the learned ratio and sense on first use. */
    GunDrive.Axis yawAxis() {
        // Built on the first call and kept afterwards, so later writes to yawRatio or yawSense do
        // not reach an existing axis; the true flag marks it as the yaw axis.
        if (yaw == null) yaw = new GunDrive.Axis(yawRatio, yawSense, true);
        return yaw;
    }

    GunDrive.Axis pitchAxis() {
        if (pitch == null) pitch = new GunDrive.Axis(pitchRatio, pitchSense, false);
        return pitch;
    }

    /** Copies the live axes' ratio and sense back into the saved fields;
     *  true when anything changed. */
    boolean keepLearned() {
        // Example: a live yaw ratio of 0.5 against a saved 0.0 overwrites yawRatio and yawSense
        // and returns true; an axis that was never created leaves its fields untouched.
        boolean wrote = false;
        if (yaw != null && (yaw.ratio() != yawRatio || yaw.sense() != yawSense)) {
            yawRatio = yaw.ratio(); yawSense = yaw.sense(); wrote = true;
        }
        if (pitch != null && (pitch.ratio() != pitchRatio || pitch.sense() != pitchSense)) {
            pitchRatio = pitch.ratio(); pitchSense = pitch.sense(); wrote = true;
        }
        return wrote;
    }

    /** Fault when either live axis is faulted; learned when both axes are known
     *  or the mount is fixed; learning otherwise. */
    int aimStatus(long now) {
        // Faults are checked first, so a faulted axis reports AIM_FAULT even on a fixed mount.
        if ((yaw != null && yaw.faulted(now)) || (pitch != null && pitch.faulted(now)))
            return AIM_FAULT;
        // With no live axis, any non-zero saved ratio counts as known; 0.0 is the unlearned value
        // that relearn writes.
        boolean y = (yaw != null ? yaw.known() : yawRatio != 0.0);
        boolean p = (pitch != null ? pitch.known() : pitchRatio != 0.0);
        // A fixed mount needs no learned ratio.
        if (mountType == MOUNT_FIXED) return AIM_LEARNED;
        return (y && p) ? AIM_LEARNED : AIM_LEARNING;
    }

    /** The gain the axes will drive with — live model when one exists,
     *  the saved calibration otherwise. */
    double yawGainShown() {
        // A missing live axis is stood in by a temporary one that is not stored, so asking for the
        // shown gain never creates yaw.
        GunDrive.Axis a = yaw != null ? yaw : new GunDrive.Axis(yawRatio, yawSense, true);
        return a.known() ? a.gain(yawLaw) : 0.0;
    }

    double pitchGainShown() {
        GunDrive.Axis a = pitch != null ? pitch : new GunDrive.Axis(pitchRatio, pitchSense, false);
        return a.known() ? a.gain(pitchLaw) : 0.0;
    }

    /** Throw the learned calibration away. */
    void relearn() {
        // The live axes are reset as well, because otherwise the next keepLearned would copy their
        // ratios back over these zeros.
        yawRatio = 0.0; yawSense = 1;
        pitchRatio = 0.0; pitchSense = 1;
        if (yaw != null) yaw.relearn();
        if (pitch != null) pitch.relearn();
    }

    /** Persists identity, mode, learned calibration, mount type and arc. */
    CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("Id", id);
        t.putLong("Mount", mount);
        if (body != null) t.putUUID("Body", body);
        if (!name.isEmpty()) t.putString("Name", name);
        // Mode is narrowed to a byte here; load clamps it back into 0..2.
        t.putByte("Mode", (byte) mode);

        // Runs before the ratios are written so the tag holds the live calibration rather than
        // stale saved values.
        keepLearned();
        t.putDouble("YawK", yawRatio);
        t.putByte("YawS", (byte) yawSense);
        t.putDouble("PitchK", pitchRatio);
        t.putByte("PitchS", (byte) pitchSense);
        t.putByte("MountType", (byte) mountType);
        if (!arc.free()) {
            t.putShort("ArcFrom", (short) arc.from());
            t.putShort("ArcTo", (short) arc.to());
            t.putByte("ArcLow", (byte) arc.low());
            t.putByte("ArcHigh", (byte) arc.high());
        }
        return t;
    }

    static GunRecord load(CompoundTag t) {
        GunRecord g = new GunRecord(t.getInt("Id"), t.getLong("Mount"),
                t.hasUUID("Body") ? t.getUUID("Body") : null);
        g.name = t.getString("Name");
        // Clamps a saved mode into 0..2: a byte of 5 loads as 2 and -3 loads as 0.
        g.mode = Math.max(0, Math.min(2, t.getByte("Mode")));
        g.yawRatio = t.getDouble("YawK");
        g.yawSense = t.getByte("YawS") < 0 ? -1 : 1;
        g.pitchRatio = t.getDouble("PitchK");
        g.pitchSense = t.getByte("PitchS") < 0 ? -1 : 1;
        g.mountType = t.getByte("MountType");
        if (t.contains("ArcFrom"))
            g.arc = new GunArc(t.getShort("ArcFrom"), t.getShort("ArcTo"),
                    t.getByte("ArcLow"), t.getByte("ArcHigh"));
        return g;
    }
}
