/*
 * Server-side block entity for a steerable camera that locks onto an entity or a ship, turns its
 * head toward it, checks line of sight, and derives bearing, elevation, a noisy range, speed,
 * climb and heading. Each server tick runs power service, target resolution, the sight cast,
 * status, recording checks, steering, measurement and then a rate-limited client sync, in that
 * order. Measurements feed a ring buffer for velocity and a RunLog whose summary is kept when
 * contact ends or the lock changes. Clients receive the transient readings through the update tag
 * and only animate the head, reel, selector driver and plunger.
 */
package com.alsator.cinecam;

import com.alsator.advancement.ModAdvancements;
import com.alsator.battle.world.SablePlots;
import com.alsator.cinecam.core.AutoZoom;
import com.alsator.cinecam.core.CineHead;
import com.alsator.cinecam.core.CineMode;
import com.alsator.cinecam.core.CinePower;
import com.alsator.cinecam.core.CineRig;
import com.alsator.cinecam.core.FilmFormat;
import com.alsator.cinecam.core.FocusPull;
import com.alsator.cinecam.core.FocusRange;
import com.alsator.cinecam.core.PhotoPrint;
import com.alsator.cinecam.core.RunLog;
import com.alsator.cinecam.core.SightLine;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.power.FeConsumer;
import com.alsator.power.FeGoggle;
import com.alsator.power.FePowerFx;
import com.alsator.power.FeProfiles;
import com.alsator.power.IFeConsumer;
import com.alsator.registry.ModDataComponents;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Block entity of the cine camera.
 *
 * <p>The head steers server-side toward a locked entity or ship, casts a line
 * of sight to it, and measures bearing, elevation, range, speed, climb and
 * heading. Samples of the tracked position are gathered into a run; the
 * {@code run*} fields keep the summary of the last completed run.
 *
 * <p>In film mode a player records through the camera; the recording stops
 * when they leave, move out of range, or the power fails.
 */
public class CineCameraBE extends BlockEntity implements IFeConsumer, IHaveGoggleInformation {

    /**
     * Tracking states held in status; they drive the comparator level, the LOST timeout in
     * serverTick, and filming outside film mode.
     */
    public static final int IDLE = 0;
    public static final int TRACKING = 1;
    public static final int LOST = 2;

    /**
     * Lock kinds held in targetKind; resolve branches on them, and KIND_NONE means no lock, so
     * status stays IDLE.
     */
    public static final int KIND_NONE = 0;
    public static final int KIND_ENTITY = 1;
    public static final int KIND_SHIP = 2;

    /** Beyond this range the target counts as lost. */
    public static final double MAX_RANGE = 256D;
    public static final double REACH = 8D;
    /** An operator farther than this from the camera stops the recording. */
    public static final double AWAY_RANGE = 160D;

    /** Ticks between line-of-sight casts. */
    static final int LOS_EVERY = 10;
    /** Ticks between run samples. */
    static final int SAMPLE_EVERY = 10;
    /** Ticks of continuous loss before the run ends. */
    static final int RUN_END = 5 * 20;
    /** Ticks a hand aim keeps steering the head. */
    static final int HAND_HOLD = 20;
    /**
     * Seconds per server tick at 20 ticks per second; used as the time step for head easing and as
     * the unit of the velocity span.
     */
    static final double DT = 0.05;

    // ---- persisted: the posed rig --------------------------------------
    private int mode;
    /** Degrees off the stand's own facing; 0 = the nose points where the block does. */
    private float yaw;
    private float pitch;

    // ---- persisted: the lens lock --------------------------------------
    private int targetKind = KIND_NONE;
    private UUID targetId = new UUID(0, 0);
    /** A cached name of the target. */
    private String targetName = "";

    // ---- persisted: statistics and the last run ------------------------
    /** Frame counter, advanced each tick while filming. */
    private double frames;
    /** Summary of the last completed run. */
    private float runSeconds;

    private float runDistance;
    private float runTopSpeed;
    private float runTopHeight;
    private float runBestClimb;
    /**
     * Set to true whenever a run summary is stored; saved and loaded with the other last-run
     * fields.
     */
    private boolean runRough;
    private String runName = "";

    /** Neutral-density stop, clamped by {@link FocusPull}. */
    private float tStop = 0f;

    // ---- persisted: the shot and how it is framed ----------------------
    /** Frame rate of the film. */
    private int filmRate = 30;

    /**
     * Persisted by key rather than ordinal; loadAdditional resolves each film setting through its
     * enum's byKey.
     */
    private FilmFormat.Resolution filmResolution = FilmFormat.DEFAULT_RESOLUTION;

    private FilmFormat.Quality filmQuality = FilmFormat.DEFAULT_QUALITY;
    private FilmFormat.Shape filmShape = FilmFormat.DEFAULT_SHAPE;
    private FilmFormat.Speed filmSpeed = FilmFormat.DEFAULT_SPEED;
    /** Whether the shot is filmed with sound. */
    private boolean filmSound = true;

    /** Framing used by auto zoom. */
    private AutoZoom.Framing autoZoom = AutoZoom.DEFAULT;

    /**
     * Packed together with photoSide by PhotoPrint.pack for photoFormat and unpacked again in
     * setPhotoFormat.
     */
    private PhotoPrint.Target photoTarget = PhotoPrint.DEFAULT_TARGET;
    private int photoSide = 1;

    // ---- the power bank ------------------------------------------------
    private final FeConsumer feConsumer = FeConsumer.forBlockEntity(this, FeProfiles.settings("cineCamera"));

    // ---- transient: the measured take (broadcast to the lens) ----------
    private int status = IDLE;
    /**
     * Network id of the resolved entity, sent to clients; -1 until resolve finds the entity, and
     * reset whenever the lock changes.
     */
    private int targetEntityId = -1;
    private float bearing, elevation;
    private float range, rangeSigma;
    private float speed, climb, heading, height;

    // ---- transient: one-shot events, tripped by sequence number --------
    private int photoSeq;
    /**
     * Increment-only counters sent in the update tag; the client compares them with seenMark and
     * seenPhoto, so each increment plays one animation even if two arrive with the same boolean
     * state.
     */
    private int markSeq;

    // ---- transient: the shutter ----------------------------------------
    /** Whether the camera is recording; cleared on power loss or when the
     *  operator leaves. */
    private boolean recording;
    /** The latest hand aim and the tick it was given. */
    private float handYaw, handPitch;

    /**
     * -1 means no hand aim has been given; serverTick steers by hand only while now - handAt is at
     * most HAND_HOLD.
     */
    private long handAt = -1;
    /** When contact was first lost, to end the run after {@link #RUN_END}. */
    private long lostSince = -1;
    /**
     * Result of the last sight cast, refreshed only every LOS_EVERY ticks and reused in between.
     */
    private boolean los = true;

    /**
     * Collects one sample every SAMPLE_EVERY ticks while the target is seen; replaced by a fresh
     * log in endRun.
     */
    private RunLog run = new RunLog();
    /** Recent sight positions, one per measured tick; velocity is taken across
     *  the whole buffer. Cleared when a run ends, so no velocity is derived
     *  across a gap. */
    private final double[][] history = new double[CineCameraBE.SAMPLE_EVERY * 2 + 1][];

    /**
     * Next slot to overwrite in history; after a write it advances modulo 21, so the slot it
     * points at holds the oldest stored position.
     */
    private int historyHead;

    /**
     * dirty requests a sync within four ticks; urgent forces one on the next sync call. Both are
     * cleared together when the packet is sent.
     */
    private boolean dirty, urgent;
    private int sinceSync;
    /**
     * Ship lookup helper used by resolve; it is handed the game time on every call.
     */
    private final CineShips ships = new CineShips();

    // ---- transient: the recording operator -----------------------------
    /** The operator, held as a uuid. */
    @Nullable
    private UUID recorder;
    /** The tick this recording began, for the elapsed clock. */
    private long recordingSince;

    // ---- client-side rendering -----------------------------------------
    public float dispYaw, prevYaw;
    /**
     * Display copies eased toward yaw and pitch on the client; prev values are kept so rendering
     * can interpolate between ticks.
     */
    public float dispPitch, prevPitch;
    public float reel, prevReel;
    public float reelSpeed;
    /** The selector driver angle drawn and the angle it turns toward. */
    public double driver, prevDriver, driverTarget;
    public float plunger, prevPlunger;
    /**
     * -1 marks these as not yet seen; clientTick's first pass overwrites them with the current
     * values so nothing animates on load.
     */
    private int shownMode = -1, seenPhoto = -1, seenMark = -1;
    /**
     * False until the first clientTick, which snaps all display state to the synced values instead
     * of easing from zero.
     */
    private boolean clientPrimed;

    public CineCameraBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // ---- state ----------------------------------------------------------

    public int mode() { return mode; }

    public CineMode cineMode() { return CineMode.byIndex(mode); }

    public float yaw() { return yaw; }

    public float pitch() { return pitch; }

    public int status() { return status; }

    public int targetKind() { return targetKind; }

    public UUID targetId() { return targetId; }

    public String targetName() { return targetName; }

    public int targetEntityId() { return targetEntityId; }

    /**
     * The double counter is truncated toward zero, so 47.9 frames reports as 47.
     */
    public long frames() { return (long) frames; }

    public float bearing() { return bearing; }

    public float elevation() { return elevation; }

    public float range() { return range; }

    public float rangeSigma() { return rangeSigma; }

    public float speed() { return speed; }

    public float climb() { return climb; }

    public float heading() { return heading; }

    public float height() { return height; }

    public String runName() { return runName; }

    public float runSeconds() { return runSeconds; }

    public float runDistance() { return runDistance; }

    public float runTopSpeed() { return runTopSpeed; }

    public float runTopHeight() { return runTopHeight; }

    public float runBestClimb() { return runBestClimb; }

    public boolean runRough() { return runRough; }

    public double tStop() { return tStop; }

    @Override
    public FeConsumer feConsumer() { return feConsumer; }

    /** Whether the power bank lets the camera run. */
    public boolean runs() {
        // Delegates the decision to CinePower using the consumer's stored and maximum energy, its
        // active drain and its reboot threshold percentage.
        FeConsumer energy = feConsumer;
        return CinePower.canRun(energy.requiresPower(), energy.isPowered(),
                energy.getEnergyStored(), energy.getMaxEnergyStored(),
                energy.settings().activeDrain(), energy.rebootThresholdPct());
    }

    public PhotoPrint.Target photoTarget() {
        return photoTarget;
    }

    public int photoSide() {
        return photoSide;
    }

    /** Photo target and side, packed into one int. */
    public int photoFormat() {
        // Same pair that setPhotoFormat accepts, so a value read here and written back causes no
        // change and no sync.
        return PhotoPrint.pack(photoTarget, photoSide);
    }

    /** Sets photo target and side from the packed form. */
    public void setPhotoFormat(int packed) {
        PhotoPrint.Target nextTarget = PhotoPrint.targetOf(packed);
        int nextSide = PhotoPrint.sideOf(packed);
        // Unchanged settings return early so no sync is sent.
        if (nextTarget == photoTarget && nextSide == photoSide) return;
        photoTarget = nextTarget;
        photoSide = nextSide;
        markUrgent();
    }

    public int filmRate() {
        return filmRate;
    }

    public FilmFormat.Resolution filmResolution() {
        return filmResolution;
    }

    public FilmFormat.Quality filmQuality() {
        return filmQuality;
    }

    public FilmFormat.Shape filmShape() {
        return filmShape;
    }

    public FilmFormat.Speed filmSpeed() {
        return filmSpeed;
    }

    public boolean filmSound() {
        return filmSound;
    }

    public AutoZoom.Framing autoZoom() {
        return autoZoom;
    }

    /** Sets film sound; ignored while recording. */
    public void setFilmSound(boolean wanted) {
        // Sound is frozen for the length of a recording; a change requested then is dropped, not
        // queued.
        if (recording || wanted == filmSound) return;
        filmSound = wanted;
        markUrgent();
    }

    /** Sets the auto zoom framing by index. */
    public void setAutoZoom(int framingIndex) {
        // The index goes through Framing.byIndex, and a framing equal to the current one returns
        // without a sync.
        AutoZoom.Framing next = AutoZoom.Framing.byIndex(framingIndex);
        if (next == autoZoom) return;
        autoZoom = next;
        markUrgent();
    }

    /** The film settings packed into one int. */
    public int filmFormat() {
        return FilmFormat.pack(filmRate, filmResolution, filmQuality, filmShape, filmSpeed);
    }

    public boolean recording() {
        return recording;
    }

    /** Elapsed recording time, or 0 when not recording. */
    public long recordingTicks() {
        // Zero on both a missing level and a stopped recording; the clamp keeps the result from
        // going negative if recordingSince is ahead of the game time.
        if (!recording || level == null) return 0L;
        return Math.max(0, level.getGameTime() - recordingSince);
    }

    /** In film mode the camera films while recording; otherwise while it
     *  holds contact. */
    public boolean filming() {
        // Outside film mode, holding contact counts as filming; this feeds the power drain in
        // serverTick, the frame counter and the client reel.
        return cineMode() == CineMode.FILM ? recording : status == TRACKING;
    }

    // ---- sight ----------------------------------------------------------

    /** The block's horizontal facing in degrees, the zero of the local frame. */
    public double facingDegrees() {
        // Degrees taken from the block state through CineCameraBlock, combined with yaw by
        // CineHead to give the nose direction.
        return CineCameraBlock.facingDegrees(getBlockState());
    }

    /** 15 while the lens holds the target, 8 while it has lost it, and 0
     *  otherwise. */
    public int comparatorSignal() {
        // Read by comparators; serverTick and release notify neighbours whenever status changes so
        // this value is re-polled.
        return status == TRACKING ? 15 : status == LOST ? 8 : 0;
    }

    /** The trunnion in the block's own level coordinates. */
    public Vec3 trunnionLocal() {
        // Block centre horizontally; CineRig.TRUNNION_Y is in sixteenths of a block, so it is
        // divided by 16 to get block units.
        return new Vec3(worldPosition.getX() + 0.5,
                worldPosition.getY() + CineRig.TRUNNION_Y / 16D, worldPosition.getZ() + 0.5);
    }

    /** The trunnion in world space, or null. */
    @Nullable
    public Vec3 trunnionWorld() {
        // Maps the local point through SableBridge; may be null, and serverTick then treats the
        // target as unresolved.
        return SableBridge.worldPointOf(this, trunnionLocal());
    }

    @Nullable
    private Quaterniond body() {
        // Orientation of the body the block sits on; null means the block's frame is the world
        // frame.
        return SableBridge.bodyOrientation(SableBridge.subLevelAccessOf(this));
    }

    /** Rotates a direction from the camera's frame into the world frame;
     *  unchanged when there is no body orientation. */
    public double[] toWorldDir(double[] local) {
        Quaterniond q = body();
        // Without a body orientation the input array itself is returned, not a copy.
        if (q == null) return local;
        Vector3d v = q.transform(new Vector3d(local[0], local[1], local[2]));
        return new double[]{ v.x, v.y, v.z };
    }

    /** The reverse: a world direction rotated into the camera's frame. */
    public double[] toLocalDir(double[] world) {
        Quaterniond q = body();
        if (q == null) return world;
        // The conjugate of a unit quaternion is its inverse; JOML's conjugate() changes the
        // quaternion it is called on, so it works on a copy and q stays as it was.
        Vector3d v = new Quaterniond(q).conjugate().transform(new Vector3d(world[0], world[1], world[2]));
        return new double[]{ v.x, v.y, v.z };
    }

    /** Where the nose points, in the world frame. */
    public double[] sightWorld() {
        // CineHead.sight builds the local nose direction from facing, yaw and pitch; the body
        // rotation then takes it into world space.
        return toWorldDir(CineHead.sight(facingDegrees(), yaw, pitch));
    }

    // ---- operator-only setters -----------------------------------------

    public void setMode(int newMode) {
        // floorMod wraps any index into range, so -1 selects the last mode and values.length
        // selects the first.
        int next = Math.floorMod(newMode, CineMode.values().length);
        if (next == mode) return;
        mode = next;
        markUrgent();
    }

    /** Aims the head by hand; it follows for {@link #HAND_HOLD} ticks. */
    public void handAim(float toYaw, float toPitch) {
        // Needs a level for the timestamp; without one the aim is dropped.
        if (level == null) return;
        handYaw = (float) CineHead.wrap180(toYaw);
        handPitch = (float) CineHead.clampPitch(toPitch);
        // serverTick follows this aim only while no target position is resolved and only for
        // HAND_HOLD ticks after this stamp.
        handAt = level.getGameTime();
    }

    /** Locks onto a target, replacing any lock already held. */
    public void lock(int kind, UUID id, String name) {
        // Locking KIND_NONE is the same as releasing, and it works even without power.
        if (kind == KIND_NONE) {
            release();
            return;
        }
        
        // A new lock needs power; relocking the same target returns before endRun, so the current
        // run keeps going.
        if (!runs()) return;
        if (kind == targetKind && id.equals(targetId)) return;
        
        // The run ends before targetName is replaced, so the stored summary carries the old
        // target's name.
        endRun();
        targetKind = kind;
        targetId = id;
        targetName = name == null ? "" : name;
        targetEntityId = -1;
        // Loss timing and the cached sight result restart, so the new target is first treated as
        // visible until the next cast.
        lostSince = -1;
        los = true;
        markUrgent();
    }

    public void release() {
        // Releasing with no lock is a no-op, so no empty run is ended and no sync is sent.
        if (targetKind == KIND_NONE) return;
        endRun();
        
        targetKind = KIND_NONE;
        targetId = new UUID(0, 0);
        targetName = "";
        targetEntityId = -1;
        status = IDLE;
        markUrgent();
        if (level != null) {
            // Explicit neighbour update: the status has already changed here, so the next
            // serverTick sees no difference and would not update the comparator.
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
    }

    /** Trips the mark: a sequence number, so marking twice in a row still
     *  shows twice. */
    public void mark() {
        // Only the counter changes server-side; clientTick adds a reel jump and a plunger press
        // when it sees the new value.
        markSeq++;
        markUrgent();
    }

    /** Counts a photo taken. */
    public void photographed() {
        photoSeq++;
        markUrgent();
    }

    // ---- recording -----------------------------------------------------

    /** Starts or stops recording for the given player; starting needs power. */
    public void setRecording(boolean wanted, @Nullable ServerPlayer by) {
        // A start request without power is turned into a stop request before anything else runs.
        if (wanted && !runs()) wanted = false;
        // The operator is replaced even when the recording state does not change, so a second
        // start by another player takes over the recording.
        recorder = wanted && by != null ? by.getUUID() : null;
        if (wanted == recording) return;
        recording = wanted;
        if (wanted && level != null) recordingSince = level.getGameTime();
        if (wanted && by != null) ModAdvancements.award(by, "transport/action");
        if (level instanceof ServerLevel sl) {
            // Slow motion begins only for a slow film speed and a known player; any stop ends it
            // at this position, including stops that started with no slow motion.
            if (wanted && by != null && filmSpeed.slow()) CineSlowMotion.begin(sl, worldPosition, by, filmSpeed.factor());
            else if (!wanted) CineSlowMotion.end(sl, worldPosition);
        }
        markUrgent();
    }


    @Override
    public void setRemoved() {
        super.setRemoved();
        // Ending slow motion here and on chunk unload keeps it from outliving a camera that no
        // longer ticks.
        if (level instanceof ServerLevel sl) CineSlowMotion.end(sl, worldPosition);
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        if (level instanceof ServerLevel sl) CineSlowMotion.end(sl, worldPosition);
    }


    public void setTStop(double newStops) {
        // The stop is clamped by FocusPull before comparison, so a request outside the range that
        // clamps to the current stop sends nothing.
        float clamped = (float) FocusPull.clampStop(newStops);
        if (clamped == tStop) return;
        tStop = clamped;
        markUrgent();
    }

    /** Sets the film format from the packed form; ignored while recording. */
    public void setFilmFormat(int packed) {
        // The film format is locked while recording, the same way as sound; every field is
        // unpacked before the comparison so a partial change still applies in full.
        if (recording) return;
        int rate = FilmFormat.rateOf(packed);
        FilmFormat.Resolution resolution = FilmFormat.resolutionOf(packed);
        FilmFormat.Quality quality = FilmFormat.qualityOf(packed);
        FilmFormat.Shape shape = FilmFormat.shapeOf(packed);
        FilmFormat.Speed speed = FilmFormat.speedOf(packed);
        if (rate == filmRate && resolution == filmResolution && quality == filmQuality
                && shape == filmShape && speed == filmSpeed) return;
        filmRate = rate;
        filmResolution = resolution;
        filmQuality = quality;
        filmShape = shape;
        filmSpeed = speed;
        markUrgent();
    }

    // ---- server tick ----------------------------------------------------

    public void serverTick() {
        // Runs only on the server level; clients never measure or steer.
        if (!(level instanceof ServerLevel sl)) return;
        long now = sl.getGameTime();

        // The consumer is serviced with filming(), so the drain depends on whether the camera is
        // filming this tick; losing power stops recording before mode checks run.
        boolean powered = feConsumer.serviceTick(filming());
        FePowerFx.handleTransition(sl, worldPosition, feConsumer);
        if (!powered && recording) setRecording(false, null);

        CineMode mode = cineMode();
        Vec3 sternWorld = trunnionWorld();
        // Without a lock or a world trunnion, no target point is resolved and sees stays false.
        Vec3 target = targetKind == KIND_NONE || sternWorld == null ? null : resolve(sl);

        boolean sees = false;
        // Beyond MAX_RANGE the cached los is left untouched and the target counts as not seen;
        // within range the cast runs on ticks divisible by LOS_EVERY.
        if (target != null && target.distanceTo(sternWorld) <= MAX_RANGE) {
            if (now % LOS_EVERY == 0) los = clear(sl, sternWorld, target, targetKind == KIND_SHIP);
            sees = los;
        }

        int lastStatus = status;
        // Any lock that is not seen, whether out of range, blocked or gone, is LOST.
        status = targetKind == KIND_NONE ? IDLE : sees ? TRACKING : LOST;

        // Recording stops when the operator is gone, out of range, or the mode
        // is not film. Checked once a second.
        if (recording && now % 20 == 0) {
            ServerPlayer op = recorder == null ? null : sl.getServer().getPlayerList().getPlayer(recorder);
            // A null trunnion skips the distance check, so only the dimension and presence of the
            // operator are tested then.
            boolean there = op != null && op.level() == sl
                    && (sternWorld == null || op.getEyePosition().distanceTo(sternWorld) <= AWAY_RANGE);
            if (mode != CineMode.FILM || !there) setRecording(false, null);
        }

        // Rises by 1.2 each filming tick, which is 24 per second at 20 ticks per second.
        if (filming()) frames += 1.2;

        if (sees) {
            lostSince = -1;
            // Measurement runs even without power; only steering is skipped.
            if (powered) steer(sternWorld, target);
            measure(now, sternWorld, target);
        } else {
            if (status == LOST) {
                // The first lost tick stamps lostSince; the run ends once, exactly RUN_END (100)
                // ticks later, because the equality test does not fire again while lostSince stays
                // set.
                if (lostSince < 0) lostSince = now;
                else if (now - lostSince == RUN_END) endRun();
            }
            // Without power the head holds still.
            if (powered) {
                // A resolved but hidden target is still followed; a hand aim only applies when no
                // target point exists.
                if (target != null) steer(sternWorld, target);
                else if (handAt >= 0 && now - handAt <= HAND_HOLD) step(handYaw, handPitch, 0.08);
            }
        }

        if (lastStatus != status) {
            // The comparator output follows the status.
            sl.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
            // A status change is urgent so the client gauges and filming state update without the
            // four-tick delay.
            markUrgent();
        }
        // Called every tick so sinceSync counts ticks, not changes.
        sync(sl);
    }

    /** Turns the head toward the target. */
    private void steer(Vec3 sternWorld, Vec3 target) {
        // Offset from trunnion to target in world space, rotated into the camera's frame before
        // bearing and elevation are taken.
        double[] world = new double[]{
                target.x - sternWorld.x, target.y - sternWorld.y, target.z - sternWorld.z
        };
        double[] dir = toLocalDir(world);
        double wantYaw = CineHead.bearing(dir[0], dir[2]);
        double wantPitch = CineHead.elevation(dir[0], dir[1], dir[2]);
        // yawFor turns the wanted bearing into a yaw relative to the block facing; steering uses
        // gain 0.12 where a hand aim uses 0.08.
        step(CineHead.yawFor(wantYaw, facingDegrees()), CineHead.clampPitch(wantPitch), 0.12);
    }

    private void step(double toYaw, double toPitch, double gain) {
        float nextYaw = (float) CineHead.wrap180(
                CineHead.follow(yaw, toYaw, CineCameraBE.DT, gain, 120.0, true));
        float nextPitch = (float) CineHead.follow(pitch, toPitch, CineCameraBE.DT, gain, 80.0, false);
        // Movements under 1e-4 degrees do not mark dirty, so a head at rest causes no syncs.
        if (Math.abs(CineHead.wrap180(nextYaw - yaw)) > 1e-4 || Math.abs(nextPitch - pitch) > 1e-4) dirty = true;
        yaw = nextYaw;
        pitch = nextPitch;
    }

    /** Resolves the locked target to a world point and a display name, or null
     *  when it is gone. */
    @Nullable
    private Vec3 resolve(ServerLevel sl) {
        // A removed or dead entity resolves to null, which makes the status LOST rather than
        // releasing the lock.
        if (targetKind == KIND_ENTITY) {
            Entity entity = sl.getEntity(targetId);
            if (entity == null || entity.isRemoved()
                    || entity instanceof LivingEntity living && !living.isAlive()) return null;
            // The network id changes when the entity is reloaded; clients need the new one at
            // once, so the change is urgent.
            if (targetEntityId != entity.getId()) {
                targetEntityId = entity.getId();
                markUrgent();
            }
            if (targetName.isEmpty()) targetName = entity.getName().getString();
            // Centre of the bounding box, so the sight aims at the middle of tall entities rather
            // than their feet.
            return entity.getBoundingBox().getCenter();
        }
        if (targetKind == KIND_SHIP) {
            // Ship lookup goes through the CineShips helper, then SableBridge supplies its world
            // centre; either step returning null counts as gone.
            Object sub = ships.find(sl, targetId, sl.getGameTime());
            if (sub == null) return null;
            Vector3d world = SableBridge.subLevelWorldCenter(sub);
            if (world == null) return null;
            String name = SableBridge.subLevelName(sub);
            // A blank or missing ship name keeps the cached one; only a real change is synced.
            if (name != null && !name.isEmpty() && !name.equals(targetName)) {
                targetName = name;
                markUrgent();
            }
            return new Vec3(world.x, world.y, world.z);
        }
        return null;
    }

    /** Casts a ray from the trunnion to the target; true when it reaches the
     *  target without being blocked. */
    boolean clear(ServerLevel sl, Vec3 sternWorld, Vec3 target, boolean targetIsShip) {
        Vec3 delta = target.subtract(sternWorld);
        double distance = delta.length();
        // A target on the trunnion itself counts as seen, and the division below never sees a zero
        // length.
        if (distance < 1e-6) return true;

        // The ray starts at the trunnion, inside the stand's own block, so the
        // cast begins where the ray leaves it.
        Vec3 dir = delta.scale(1D / distance);
        double[] local = toLocalDir(new double[]{ dir.x, dir.y, dir.z });
        // Distance along the ray to leave the stand's own block, computed in block-local
        // coordinates, plus 0.02 to clear the face.
        double own = SightLine.exit(0.5, CineRig.TRUNNION_Y / 16D, 0.5, local[0], local[1], local[2]) + 0.02;
        // Ends inside its own block: the target is no further than the exit point, so nothing can
        // block it.
        if (own >= distance) return true;

        // Visual block shapes are used and fluids are ignored, so water never blocks the sight.
        BlockHitResult hit = sl.clip(new ClipContext(sternWorld.add(dir.scale(own)), target,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, CollisionContext.empty()));
        if (hit.getType() == HitResult.Type.MISS) return true;

        // A hit on a ship is projected out of it into the world; a hit on the
        // target ship itself counts toward reaching it.
        UUID hitOn = SablePlots.shipAt(sl, hit.getBlockPos());
        // Hits inside a ship plot are mapped back to world space before the distance to the target
        // is measured.
        Vec3 outside = hitOn == null ? hit.getLocation() : SableBridge.projectOutOfSubLevel(sl, hit.getLocation());
        // SightLine.reached gets whether the hit is on the locked ship and how far the hit lies
        // from the target.
        return SightLine.reached(false, targetIsShip && targetId.equals(hitOn), outside.distanceTo(target));
    }

    // ---- the measuring end ---------------------------------------------

    private void measure(long now, Vec3 sternWorld, Vec3 target) {
        // Game time in seconds, used as the noise time input and as the sample timestamp.
        double time = now / 20D;

        // Bearing and elevation follow the head's sight.
        double[] sight = sightWorld();
        // Bearing and elevation come from where the head points, not from the true direction, so
        // they lag while the head is still turning.
        this.bearing = (float) CineHead.bearing(sight[0], sight[2]);
        this.elevation = (float) CineHead.elevation(sight[0], sight[1], sight[2]);

        // The reading adds noise to the true distance.
        double truth = target.distanceTo(sternWorld);
        // The noise seed is derived from the packed block position, so the reading depends on
        // where the camera stands.
        double read = FocusRange.reading(truth, worldPosition.asLong() * -7046029254386353131L, time);
        this.range = (float) read;
        this.rangeSigma = (float) FocusRange.sigma(truth);

        // The estimated target position lies along the sight at the noisy range; height, velocity
        // and run samples all use this estimate rather than the true position.
        double[] fix = {
                sternWorld.x + sight[0] * read, sternWorld.y + sight[1] * read, sternWorld.z + sight[2] * read
        };
        this.height = (float) fix[1];

        // Velocity across the whole buffer, from a position about one second back.
        double[] then = history[historyHead];
        history[historyHead] = fix;
        historyHead = (historyHead + 1) % history.length;
        if (then != null) {
            // The stored fix was written 21 ticks ago, so span is 21 × 0.05 = 1.05 s; e.g. a fix
            // 6.3 blocks east of the stored one gives 6 blocks per second.
            double span = history.length * CineCameraBE.DT;
            double vx = (fix[0] - then[0]) / span;
            double vy = (fix[1] - then[1]) / span;
            double vz = (fix[2] - then[2]) / span;
            this.speed = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
            this.climb = (float) vy;
            // Below 0.2 blocks per second horizontally the last heading is kept, so a hovering
            // target does not show a random heading.
            if (Math.hypot(vx, vz) > 0.2) this.heading = (float) CineHead.bearing(vx, vz);
        }

        // Samples land on ticks divisible by SAMPLE_EVERY, i.e. every half second.
        if (now % SAMPLE_EVERY == 0) run.add(time, fix[0], fix[1], fix[2]);
        dirty = true;
    }

    /** Stores the summary of the current run if it has at least two samples,
     *  and starts a new run. */
    private void endRun() {
        // Clear the history so no velocity is taken across a gap.
        Arrays.fill(history, null);
        // An empty log ends without a sync; history is still cleared above.
        if (run.isEmpty()) return;
        RunLog.Summary summary = run.summary();
        // A one-sample run leaves the previous summary in place but still replaces the log.
        if (summary.samples() >= 2) {
            runSeconds    = (float) summary.seconds();
            runDistance   = (float) summary.distance();
            runTopSpeed   = (float) summary.topSpeed();
            runTopHeight  = (float) summary.topHeight();
            runBestClimb  = (float) summary.bestClimb();
            runRough      = true;
            runName       = targetName;
        }
        run = new RunLog();
        markUrgent();
    }

    // ---- sync -----------------------------------------------------------

    private void markUrgent() {
        // setChanged marks the chunk for saving; the flags drive the packet in sync.
        dirty = true;
        urgent = true;
        setChanged();
    }

    /** Sends urgent changes at once and other changes at most every fourth
     *  tick. */
    private void sync(ServerLevel sl) {
        sinceSync++;
        // Example: a dirty head movement on the tick after a sync waits until sinceSync reaches 4;
        // urgent changes go out the same tick.
        if (urgent || (dirty && sinceSync >= 4)) {
            // UPDATE_CLIENTS sends the block update to clients, which then request this entity's
            // update packet.
            sl.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
            urgent = false;
            dirty = false;
            sinceSync = 0;
        }
    }

    // ---- client tick ----------------------------------------------------

    public void clientTick() {
        // The first client tick snaps display state to synced values, so a camera coming into view
        // neither swings its head nor plays a stale mark or photo.
        if (!clientPrimed) {
            dispYaw = prevYaw = yaw;
            dispPitch = prevPitch = pitch;
            shownMode = mode;
            // Start the driver at the current mode's slot.
            double slot = cineMode().slot() * 360D;
            driver = prevDriver = driverTarget = slot;
            seenPhoto = photoSeq;
            seenMark = markSeq;
            clientPrimed = true;
        }

        // Ease the displayed head toward the real one.
        prevYaw = dispYaw;
        prevPitch = dispPitch;
        // Easing on the client uses gain 0.10 on the synced yaw and pitch; the server moves in
        // steps, and this smooths them between updates.
        dispYaw = (float) CineHead.follow(dispYaw, yaw, CineCameraBE.DT, 0.10, 400, true);
        dispPitch = (float) CineHead.follow(dispPitch, pitch, CineCameraBE.DT, 0.10, 300, false);

        prevReel = reel;
        float reelTarget = filming() ? 420f : 0f;
        // Each tick closes 1 − e^(−0.05/0.18) ≈ 24% of the gap to 420 while filming, or to 0 when
        // stopped.
        reelSpeed += (reelTarget - reelSpeed) * (float) (1 - Math.exp(-CineCameraBE.DT / 0.18));
        reel += reelSpeed * (float) CineCameraBE.DT;
        if (markSeq != seenMark) { reel += 30f; plunger = 0.4f; seenMark = markSeq; }

        prevDriver = driver;
        if (mode != shownMode) {
            // Advance the target by the steps between the shown and current mode.
            driverTarget += 360D * CineMode.stepsBetween(CineMode.byIndex(shownMode), cineMode());
            shownMode = mode;
        }
        // Turn the driver toward its target at a capped rate.
        double dTurn = driverTarget - driver;
        // At most 36 per tick, so one full 360 step takes ten ticks.
        driver += Math.signum(dTurn) * Math.min(Math.abs(dTurn), 36.0);

        prevPlunger = plunger;
        // A new photo resets the plunger to 0.4, which then falls by 0.08 per tick and reaches
        // zero after five ticks.
        if (photoSeq != seenPhoto) { plunger = 0.4f; seenPhoto = photoSeq; }
        else if (plunger > 0f) plunger = Math.max(0f, plunger - 0.08f);
    }

    // ---- save -----------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        // The mode is saved by key only; the index branch in loadAdditional reads tags that lack
        // the key.
        tag.putString("ModeKey", cineMode().key());
        tag.putFloat("Yaw", yaw);
        tag.putFloat("Pitch", pitch);
        tag.putInt("TargetKind", targetKind);
        tag.putUUID("Target", targetId);
        tag.putString("TargetName", targetName);
        tag.putDouble("Frames", frames);

        CompoundTag last = new CompoundTag();
        last.putString("Name", runName);
        last.putFloat("Seconds", runSeconds);
        last.putFloat("Distance", runDistance);
        last.putFloat("TopSpeed", runTopSpeed);
        last.putFloat("TopHeight", runTopHeight);
        last.putFloat("BestClimb", runBestClimb);
        last.putBoolean("Rough", runRough);
        // Last-run summary is nested in its own compound; loadAdditional reads each field back
        // with the tag's defaults when missing.
        tag.put("LastRun", last);

        tag.putFloat("TStop", tStop);
        CompoundTag film = new CompoundTag();
        film.putInt("Rate", filmRate);
        film.putString("Resolution", filmResolution.key());
        film.putString("Quality", filmQuality.key());
        film.putString("Shape", filmShape.key());
        film.putString("Speed", filmSpeed.key());
        film.putBoolean("Sound", filmSound);
        tag.put("Film", film);
        tag.putString("AutoZoom", autoZoom.key());
        CompoundTag photo = new CompoundTag();
        photo.putString("Target", photoTarget.key());
        photo.putInt("Side", photoSide);
        tag.put("Photo", photo);
        // The power bank writes its own fields into the same top-level tag.
        feConsumer.save(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // The saved mode key takes precedence over the saved index.
        CineMode loaded = CineMode.fromSavedIndex(tag.getInt("Mode"));
        if (tag.contains("ModeKey")) {
            for (CineMode candidate : CineMode.values()) {
                if (candidate.key().equals(tag.getString("ModeKey"))) loaded = candidate;
            }
        }
        mode = loaded.ordinal();
        yaw = tag.getFloat("Yaw");
        pitch = tag.getFloat("Pitch");
        targetKind = tag.getInt("TargetKind");
        // A missing UUID falls back to a fresh value, so targetId is never null.
        targetId = tag.hasUUID("Target") ? tag.getUUID("Target") : new UUID(0, 0);
        targetName = tag.getString("TargetName");
        frames = tag.getDouble("Frames");

        CompoundTag last = tag.getCompound("LastRun");
        runName = last.getString("Name");
        runSeconds = last.getFloat("Seconds");
        runDistance = last.getFloat("Distance");
        runTopSpeed = last.getFloat("TopSpeed");
        runTopHeight = last.getFloat("TopHeight");
        runBestClimb = last.getFloat("BestClimb");
        runRough = last.getBoolean("Rough");

        // The stop is clamped on load as on set, so an out-of-range saved value cannot reach the
        // field.
        tStop = (float) FocusPull.clampStop(tag.getFloat("TStop"));

        CompoundTag film = tag.getCompound("Film");
        // A missing rate falls back to 30, the field's default; a present one goes through
        // clampRate.
        filmRate = film.contains("Rate") ? FilmFormat.clampRate(film.getInt("Rate")) : 30;
        filmResolution = FilmFormat.Resolution.byKey(film.getString("Resolution"));
        filmQuality = FilmFormat.Quality.byKey(film.getString("Quality"));
        filmShape = FilmFormat.Shape.byKey(film.getString("Shape"));
        filmSpeed = FilmFormat.Speed.byKey(film.getString("Speed"));
        // Sound defaults to on when the tag has none.
        filmSound = !film.contains("Sound") || film.getBoolean("Sound");
        autoZoom = AutoZoom.Framing.byKey(tag.getString("AutoZoom"));
        CompoundTag photo = tag.getCompound("Photo");
        photoTarget = PhotoPrint.Target.byKey(photo.getString("Target"));
        // A missing side falls back to 1 as in the field default; a present side is clamped.
        photoSide = photo.contains("Side") ? PhotoPrint.clampSide(photo.getInt("Side")) : 1;
        feConsumer.load(tag);

        // Only getUpdateTag writes "Status", never saveAdditional, so these transient readings are
        // restored on clients and stay at their defaults on a world load.
        if (tag.contains("Status")) {
            status = tag.getInt("Status");
            targetEntityId = tag.getInt("EntityId");
            bearing = tag.getFloat("Bearing");
            elevation = tag.getFloat("Elevation");
            range = tag.getFloat("Range");
            rangeSigma = tag.getFloat("RangeSigma");
            speed = tag.getFloat("Speed");
            climb = tag.getFloat("Climb");
            heading = tag.getFloat("Heading");
            height = tag.getFloat("Height");
            photoSeq = tag.getInt("PhotoSeq");
            markSeq = tag.getInt("MarkSeq");
            recording = tag.getBoolean("Recording");
        }
    }

    // ---- item data components: stored energy ---------------------------

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        // Stored energy goes onto the dropped item only when positive, so an empty camera's item
        // carries no energy component.
        int e = feConsumer.getEnergyStored();
        if (e > 0) builder.set(ModDataComponents.STORED_FE.get(), e);
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput input) {
        super.applyImplicitComponents(input);
        Integer e = input.get(ModDataComponents.STORED_FE.get());
        if (e != null && e > 0) {
            // A one-entry tag with the "FeEnergy" key is built and handed to the consumer's load,
            // which sets the stored energy from the item.
            CompoundTag t = new CompoundTag();
            t.putInt("FeEnergy", e);
            feConsumer.load(t);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        CompoundTag tag = super.getUpdateTag(provider);
        // The update tag carries the full saved state plus the transient readings, so one packet
        // brings a client fully up to date.
        saveAdditional(tag, provider);
        tag.putInt("Status", status);
        tag.putInt("EntityId", targetEntityId);
        tag.putFloat("Bearing", bearing);
        tag.putFloat("Elevation", elevation);
        tag.putFloat("Range", range);
        tag.putFloat("RangeSigma", rangeSigma);
        tag.putFloat("Speed", speed);
        tag.putFloat("Climb", climb);
        tag.putFloat("Heading", heading);
        tag.putFloat("Height", height);
        tag.putInt("PhotoSeq", photoSeq);
        tag.putInt("MarkSeq", markSeq);
        tag.putBoolean("Recording", recording);
        return tag;
    }

    // ---- goggles ----------------------------------------------------

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        FeConsumer.Settings s = feConsumer.settings();
        tooltip.add(FeGoggle.title(Component.translatable("block.create_stats.cine_camera")));
        // The load line is built from whether the camera can run and whether the consumer reports
        // being burst starved.
        tooltip.add(FeGoggle.loadState(false, runs(), feConsumer.isBurstStarved()));
        tooltip.add(FeGoggle.stored(feConsumer.getEnergyStored(), feConsumer.getMaxEnergyStored()));
        tooltip.add(FeGoggle.dim(Component.translatable("create_stats.cine_camera.goggle.draw",
                s.activeDrain(), s.idleDrain()).getString()));
        // Battery time is the stored energy converted to ticks at the active drain, then formatted
        // by CinePower.
        tooltip.add(FeGoggle.dim(Component.translatable("create_stats.cine_camera.goggle.battery",
                CinePower.duration(CinePower.ticksAt(feConsumer.getEnergyStored(), s.activeDrain()))).getString()));
        return true;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The vanilla packet is built from getUpdateTag, so clients get the same tag and read it
        // through loadAdditional.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
