/*
 * Runs the ship's guns for one server tick. tick refreshes the gun list, the bridge velocity, the
 * target track and the contacts, then hands each gun to judge. judge reads the mount through the
 * big cannons reflection adapter, solves the shot, drives the yaw and pitch RPM governors through
 * GunDrive, traces the line of fire, derives a GunState and fires: autocannons hold a fire signal,
 * and big cannons get one attempt at a time. Per-ship state lives in ShipRecord and per-gun state
 * in GunRecord; r.firing lists the fire signals held by this code so they can be dropped later. A
 * salvo order is collected in a SalvoResult.Builder over one tick and reported through describe.
 */
package com.alsator.battle.world;

import com.alsator.CreateStats;
import com.alsator.battle.core.BoreCheck;
import com.alsator.battle.core.FireSolution;
import com.alsator.battle.core.GunArc;
import com.alsator.battle.core.GunDrive;
import com.alsator.battle.core.GunState;
import com.alsator.battle.core.LineOfFire;
import com.alsator.battle.core.SalvoResult;
import com.alsator.battle.core.Trajectory;
import com.alsator.compat.CreateBigCannonsCompat;
import com.alsator.compat.CreateBigCannonsReflectionAdapter;
import com.alsator.flight.blockentity.RpmGovernorBE;
import com.alsator.flight.bridge.SableBridge;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side fire control: target upkeep, gun aiming through RPM governors,
 * reading of the guns' load and bore, line-of-fire checks and firing.
 */
final class FireControl {

    /** Ticks a fired gun counts as firing, ticks between big cannon attempts, dry attempts before giving up. */
    static final int SALVO_HOLD = 20, BIG_RETRY = 10, DRY_LIMIT = 3;
    /** Player search radius around the muzzle, trajectory walk length, and player box growth. */
    static final double PLAYER_RANGE = 96, PLAYER_PATH = 64, PLAYER_GROW = 1.0;
    /** Ticks between load polls. */
    static final int LOAD_EVERY = 10;
    /** Shell gravity for autocannons and big cannons, blocks/tick^2. */
    static final double G_AUTO = -0.025, G_BIG = -0.05;
    /** Shell drag. */
    static final double K_STOCK = 0.01;

    /**
     * Holds only static methods and constants, so it is never instantiated.
     */
    private FireControl() {}

    /**
     * Runs fire control for one ship tick; returns true while any gun is commanded.
     * When not armed, every gun is released and only judged for the report.
     */
    static boolean tick(ShipRecord r, ServerLevel level, BlockPos pilot, Vec3 sub, boolean armed, long now) {
        // On the first tick for a record, any fire signals still listed in r.firing are dropped
        // once, so a signal left on from earlier does not keep a gun firing.
        if (!r.firingCleared) { clearRecorded(r, level); r.firingCleared = true; }
        // A disarmed ship releases every gun, sets only the report states and drops a pending
        // salvo order. That order therefore never runs later when the ship is armed again.
        if (!armed) {
            letGoAll(r, level);
            for (GunRecord g : r.guns) judgeUnpowered(r, level, g);
            r.salvoWanted = false;
            return false;
        }

        // periodic gun rescan, or on request
        if (now >= r.nextGunScan || r.gunScanWanted) {
            // A rescan, whether due or asked for, pushes the next periodic one 100 ticks ahead and
            // clears the request flag.
            GunFinder.scan(r, level, now);
            r.nextGunScan = now + 100L;
            r.gunScanWanted = false;
        }

        // area is null when the ship has no surveyed area. In that case subLevel and bounds stay
        // null, and the Crowd below queries players per muzzle instead of once per ship.
        ShipScanner.Area area = ShipScanner.area(r, level);
        Object subLevel = area == null ? null : area.subLevel();
        // The bridge pose is recorded before the target upkeep and TargetFinder.line, so both see
        // a bridgeVel that already includes this tick's movement.
        recordBridge(r, sub, now);
        upkeepTarget(r, level, sub, pilot, now);
        r.targetLine = TargetFinder.line(r, subLevel, sub, r.bridgeVel);
        // contacts refresh every 10 ticks or on request, only while someone watches
        if ((r.contactsDue || now % 10L == 0L) && r.watched(now)) {
            r.contactsDue = false;
            r.contacts = TargetFinder.contacts(r, level, sub, subLevel, area == null ? null : area.bounds(),
                r.bridgeVel, now);
        }

        // The salvo order and its caller are taken and cleared in one step. Each order is
        // therefore judged over exactly one tick, and salvoBuilder is non-null only on that tick.
        boolean wantSalvo = r.salvoWanted;
        ServerPlayer caller = r.salvoCaller;
        r.salvoWanted = false;
        r.salvoCaller = null;
        SalvoResult.Builder salvoBuilder = wantSalvo ? new SalvoResult.Builder() : null;
        boolean any = false;
        // One Crowd serves every gun this tick, so the wider player query around the ship bounds
        // runs at most once per tick.
        Crowd crowd = new Crowd(level, area == null ? null : area.bounds(),
            area != null && area.subLevel() != null);
        for (GunRecord g : r.guns) {
            // guns re-solve and drive on alternate ticks
            boolean acting = (now + g.id & 1L) == 0L;
            // The result is OR-ed so that tick reports true while any gun is being commanded.
            try {
                any |= judge(r, level, g, pilot, subLevel, area == null ? null : area.bounds(),
                    acting, salvoBuilder, crowd, now);
            } catch (RuntimeException e) {
                // warned is static, so only the first failure across all ships is logged. A
                // failing gun is released, and the remaining guns are still judged.
                if (!warned) { warned = true;
                    CreateStats.LOGGER.warn("[Battle Bridge] fire control failed for G{}: {}", g.id, e.toString()); }
                letGo(r, level, g);
            }
            // keepLearned returning true marks the record dirty so the learned drive data is
            // saved.
            if (g.keepLearned()) r.setDirty();
        }
        // acknowledge a designation a tick after it was made
        if (r.designationCaller != null && now > r.designationAt + 1) {
            if (r.target != null) r.designationCaller.displayClientMessage(
                BattleCrew.designated(r), true);
            r.designationCaller = null;
        }

        if (salvoBuilder != null) {
            // The encoded result and its tick are stored on the record. Log kind 18 carries the
            // fired and not-ready counts, plus the caller's name or r.salvoBy when there is no
            // caller.
            SalvoResult res = salvoBuilder.build();
            r.salvoAt = now;
            r.salvo = res.encode();
            r.log(now, (byte) 18, res.fired().size(), res.notReady().size(),
                caller == null ? r.salvoBy : caller.getGameProfile().getName());
            if (caller != null) caller.displayClientMessage(describe(res), true);
            r.changed();
        }
        return any;
    }

    /**
     * Static, so it is shared by every ship; it limits the fire control failure warning to once
     * per run.
     */
    private static volatile boolean warned;
    /** The one-time notice that a bore could not be read. */
    private static volatile boolean boreWarned;


    /** Line-of-fire answers: the ship is not surveyed yet / the path is too far to judge. */
    static final String UNSURVEYED = "?survey", TOO_FAR = "?far";

    /**
     * TargetFinder.track's verdict sets the target's fate. DOWN and GONE clear it as dead, with
     * log kinds 12 and 13. LOST stamps lostSince once and logs kind 14, then clears the target
     * with kind 15 once the track expires. SEEN resets lostSince to -1 so firing can resume.
     */
    private static void upkeepTarget(ShipRecord r, ServerLevel level, Vec3 sub, BlockPos pilot, long now) {
        TargetFinder.Target tgt = r.target;
        if (tgt == null) return;
        switch (TargetFinder.track(r, level, sub, now)) {
            case DOWN -> clearTarget(r, level, pilot, now, (byte) 12, true);
            case GONE -> clearTarget(r, level, pilot, now, (byte) 13, true);
            case LOST -> {
                if (tgt.lostSince < 0) {
                    tgt.lostSince = now;
                    r.log(now, (byte) 14, 0, 0, tgt.name);
                    r.changed();
                }
                if (tgt.track.expired(now)) clearTarget(r, level, pilot, now, (byte) 15, false);
            }
            case SEEN -> {
                if (tgt.lostSince >= 0) { tgt.lostSince = -1; r.changed(); }
            }
            default -> {}
        }
    }

    /** Clears the target: logged, and every gun let go. */
    static void clearTarget(ShipRecord r, ServerLevel level, BlockPos pilot, long now, byte kind,
                            boolean dead) {
        // A null target makes this a no-op, so calling it twice is harmless.
        TargetFinder.Target tgt = r.target;
        if (tgt == null) return;
        r.log(now, kind, 0, 0, tgt.name);
        r.target = null;
        r.setDirty();
        r.changed();
        // targetDownSeq counts only kills (DOWN or GONE), never an expired track.
        if (dead) r.targetDownSeq++;

        // Every gun's governors and fire signal are released, because no gun may keep aiming or
        // firing at a cleared target.
        for (GunRecord g : r.guns) letGo(r, level, g);
    }

    /** Powerless: judged for the report, commanded by nothing. */
    private static void judgeUnpowered(ShipRecord r, ServerLevel level, GunRecord g) {
        // A mount still present is reported as HOLD when the gun is in mode 0 and as NO_POWER
        // otherwise; a missing mount is reported as DOWN.
        g.state = GunFinder.isAnyMount(SableBridge.getBlockEntityOnContraption(level,
                BlockPos.of(g.mount))) ? (g.mode == 0 ? GunState.HOLD : GunState.NO_POWER) : GunState.DOWN;
        g.argS = "";
    }

    /**
     * One gun for one tick; true while fire control commands its governors or fire
     * signal. {@code acting} marks the ticks on which this gun re-solves and drives;
     * on the others its governors only get a heartbeat.
     */
    private static boolean judge(ShipRecord r, ServerLevel level, GunRecord g, BlockPos pilot,
                                 @Nullable Object subLevel, @Nullable AABB bounds, boolean acting,
                                 @Nullable SalvoResult.Builder salvoBuilder, Crowd crowd, long now) {
        BlockPos mPos = BlockPos.of(g.mount);
        // The mount is looked up through SableBridge, so a mount on a moving contraption is found
        // as well.
        BlockEntity mount = SableBridge.getBlockEntityOnContraption(level, mPos);
        if (!GunFinder.isAnyMount(mount)) {
            // the first tick without a mount announces the loss once
            if (!g.downAnnounced) {
                // downAnnounced makes the loss count and the log kind 19 entry happen only once;
                // it is reset as soon as the mount is seen again.
                g.downAnnounced = true;
                r.gunDownSeq++;
                r.log(now, (byte) 19, g.id, 0, g.label());
            }
            letGo(r, level, g);
            g.state = GunState.DOWN;
            // name what now stands at the mount position
            int down = r.pack(mPos);
            // A negative pack result leaves the name empty, and so does a gun with its own body.
            g.argS = down >= 0 && g.body == null ? r.namer().geometry(down) : "";
            // A gun in mode 0 is left out of the salvo report entirely; any other gun is listed as
            // not ready with no ETA (-1).
            if (salvoBuilder != null && g.mode != 0) salvoBuilder.notReady(g.label(), g.state, -1);
            return false;
        }
        g.downAnnounced = false;
        boolean fixed = GunFinder.isFixedMount(mount);
        CreateBigCannonsReflectionAdapter.MountedAimInspection inspection = CreateBigCannonsReflectionAdapter.inspectMountedAim(mount);
        // The gun counts as live only when the adapter can see the mount, the mount is running and
        // it has a mounted entity; Integer.MIN_VALUE is the adapter's "no entity" value.
        boolean live = inspection.available() && inspection.running() && inspection.mountedEntityId() != Integer.MIN_VALUE;

        // With LOAD_EVERY = 10, a load checked at tick 100 is polled again at tick 110. A shot at
        // tick 200 forces polls at ticks 201 to 203.
        if (live && (now - g.loadCheckedAt >= LOAD_EVERY || now - g.lastShotAt < 4)) {
            // the load is polled periodically, and every tick right after a shot
            readLoad(g, mount, level, now);
        } else if (live && g.kind == 0 && r.target != null && g.mode != 0) {
            // a big cannon with a target re-reads its bore in between
            readBore(g, mount, level, now);
        }
        // far in the past, without overflowing the tick difference above
        if (!live) { g.bore = null; g.watch.reset(); g.loadCheckedAt = Long.MIN_VALUE / 2; }
        // A turnable mount whose contraption refuses controller turning is hand-aimed. planLive
        // excludes hand-aimed guns, so the governors are never driven for them.
        g.handAimed = live && !fixed && !mountCanTurn(mount);
        if (live && !fixed) g.pitchLaw = pitchLaw(mount, g.pitchLaw);
        Object deckShip = SableBridge.subLevelAccessOf(mount);
        Vec3 aOrigin = inspection.aimOriginLocation(), aForward = inspection.aimForwardLocation();
        // fore is the barrel direction from the aim origin to the aim forward point in the mount's
        // frame; world is the same direction in world space.
        double[] fore = Frames.normalize(new double[] {
            aForward.x - aOrigin.x, aForward.y - aOrigin.y, aForward.z - aOrigin.z});
        double[] world = Frames.dirToWorld(deckShip, fore);
        // the muzzle point is pulled back from the aim point along the barrel
        double pull = g.kind == 1 ? 1.5 : 2.0;
        double[] muzzle = Frames.toWorld(deckShip,
            aForward.x - fore[0] * pull, aForward.y - fore[1] * pull, aForward.z - fore[2] * pull);
        recordMuzzle(g, muzzle, now);
        // The bearing of the actual barrel; train and elev are what the arc checks for onAline
        // test.
        double[] at = TargetFinder.bearing(r, subLevel, world);
        g.train = (float) at[0];
        g.elev = (float) at[1];

        RpmGovernorBE yaw = fixed ? null : governor(level, g.yawGov);
        RpmGovernorBE pitch = fixed ? null : governor(level, g.pitchGov);
        // An axis is only usable with a governor that is neither conflicted nor shared; a fixed
        // mount needs no governors at all.
        boolean yawOk = fixed || yaw != null && !g.yawConflict && !g.shared;
        boolean pitchOk = fixed || pitch != null && !g.pitchConflict && !g.shared;
        // A missing governor counts as moving here, so its absence is reported through yawOk or
        // pitchOk rather than as a stalled axis.
        boolean yawMoves = fixed || yaw == null || turning(yaw);
        boolean pitchMoves = fixed || pitch == null || turning(pitch);
        // These start as "held by another commander" and are later also set when a command is
        // refused.
        boolean boundFree = heldElsewhere(r, yaw);
        boolean boundPitch = heldElsewhere(r, pitch);
        boolean strained = yaw != null && yaw.isOverStressed() || pitch != null && pitch.isOverStressed();
        boolean aimFault = !fixed && (g.yaw != null && g.yaw.faulted(now)
            || g.pitch != null && g.pitch.faulted(now));

        double trueTrain = FireSolution.yawOf(fore[0], fore[2]);
        double truePitch = FireSolution.pitchOf(fore[0], fore[1], fore[2]);
        double gunTrain = inspection.yawDegrees();
        double gunElev = inspection.pitchDegrees();
        double[] pitchLim = pitchLimits(mount, g);
        // within half a degree of the pitch limits counts as at the stop
        boolean atTop = gunElev >= pitchLim[1] - 0.5;
        boolean atBottom = gunElev <= -pitchLim[0] + 0.5;
        // feed last tick's drive result back to the drive model
        if (!fixed && g.commanding) {
            if (yaw != null && !Double.isNaN(g.lastYawAngle) && g.yawLeader == 0) {
                GunDrive.observe(g.yawAxis(), g.yawLaw, gunTrain - g.lastYawAngle,
                    yaw.getAppliedRpm(), inspection.yawSpeed(), false, yaw.isOverStressed(), now);
            }
            if (pitch != null && !Double.isNaN(g.lastPitchAngle) && g.pitchLeader == 0) {
                GunDrive.observe(g.pitchAxis(), g.pitchLaw, gunElev - g.lastPitchAngle,
                    pitch.getAppliedRpm(), inspection.pitchSpeed(), atTop || atBottom,
                    pitch.isOverStressed(), now);
            }
        }
        // The angles are stored after the observation, so next tick's delta spans exactly one
        // call.
        g.lastYawAngle = gunTrain;
        g.lastPitchAngle = gunElev;
        // the pitch sign is learned once both the mount angle and the true pitch are clear of level
        if (Math.abs(gunElev) > 2 && Math.abs(truePitch) > 1) {
            g.pitchMirror = Math.signum(truePitch) == Math.signum(gunElev) ? 1 : -1;
        } else if (g.pitchMirror == 0) {
            g.pitchMirror = g.mountType == 1 ? -1 : 1;
        }

        TargetFinder.Target tgt = r.target;
        // Below 0.05 blocks per tick the muzzle velocity is treated as unknown. Such a gun aims
        // straight at the target and is never allowed to fire, unless its kind is 2.
        boolean real = g.v0 > 0.05;
        // A plan needs a live, controller-turned, enabled gun and a target with a fix that is not
        // currently lost.
        boolean planLive = live && !g.handAimed && g.mode != 0 && tgt != null
            && tgt.track.hasFix() && tgt.lostSince < 0;
        // All drive conditions must hold, and none of the governors may be held by another
        // commander, for this gun to be commanded or to fire.
        boolean compliant = fixed || yawOk && pitchOk && yawMoves && pitchMoves
            && !boundFree && !boundPitch && !aimFault;
        int aimCause = 0;          // 0 ok, 1 out-of-range, 2 out-of-arc
        boolean onAline = false, blocked = false;
        g.argS = ""; g.axis = 0; g.argA = 0; g.argB = 0;
        if (planLive) {
            Trajectory traj = shell(g, level);
            // The target is predicted at the current tick with no extra lead, then corrected
            // through SpotterLink before the solve.
            double[] raw = tgt.track.predict(now, 0.0);
            double[] aim = SpotterLink.corrected(r, raw, now);
            double[] vel = tgt.track.velocity();
            // The solver runs on acting ticks or when there is no answer yet; other ticks reuse
            // the stored answer. Pitch is bounded to -89..89 degrees.
            if (acting || g.answer == null) {
                g.answer = real ? FireSolution.solve(traj, g.v0, muzzle, aim, vel, -89, 89, g.answer)
                    : straightAt(muzzle, aim);
            }
            FireSolution.Answer ans = g.answer;
            // For an out-of-range report, argA is the solution's range and argB is the gun's
            // computed maximum range.
            if (ans.kind() == FireSolution.Kind.OUT_OF_RANGE) {
                aimCause = 1;
                g.argA = (float) ans.range();
                g.argB = (float) g.maxRange;
            } else {
                double[] solDir = FireSolution.direction(ans.yaw(), ans.pitch());
                // The solution direction is moved into the mount's frame, so elevNow is the
                // elevation relative to the deck.
                double[] local = Frames.dirToLocal(deckShip, solDir);
                double elevNow = FireSolution.pitchOf(local[0], local[1], local[2]);
                boolean turned = g.mountType == 1;
                // A turned mount (mountType 1) swaps and negates the limits. With {30, 60}, an
                // upright mount spans -30..60 and a turned mount spans -60..30.
                double maxDep = turned ? -pitchLim[1] : -pitchLim[0];
                double maxElev = turned ? pitchLim[0] : pitchLim[1];
                GunArc a = fixed ? GunArc.FREE : g.arc;
                double trainTo = TargetFinder.bearing(r, subLevel, solDir)[0];
                // An elevTo that differs from elevNow by more than half a degree means the arc
                // cannot reach the solution's elevation, which is reported as out of arc on axis
                // 1.
                double elevTo = fixed ? elevNow : a.aimElevation(elevNow, maxDep, maxElev);
                // The train check comes first, so a solution out of arc on both axes is reported
                // on axis 0 with the wanted bearing.
                if (!fixed && !a.trains(trainTo, 0)) {
                    aimCause = 2; g.axis = 0; g.argA = (float) trainTo;
                } else if (!fixed && Math.abs(elevTo - elevNow) > 0.5) {
                    aimCause = 2; g.axis = 1; g.argA = (float) elevNow; g.argB = (float) elevTo;
                }
                // the miss is the pointing error projected to the solution's range
                double angleDeg = FireSolution.angleDeg(world, solDir);
                g.aimError = angleDeg;
                // For example, a range of 100 with a 1° pointing error gives a miss of about 1.75
                // blocks. The 89° cap keeps tan finite.
                g.miss = ans.range() * Math.tan(Math.toRadians(Math.min(angleDeg, 89.0)));
                // The target radius is clamped to 0.75..6. With a radius of 1.5 and the miss
                // above, the gun is not on target.
                double tally = Math.max(0.75, Math.min(6.0, tgt.radius));
                onAline = g.miss <= tally
                    && (fixed || a.trains(g.train, 1) && a.elevates(g.elev, 1));
                // A fixed mount cannot be driven, so argA gets the train correction, wrapped
                // against the barrel's train, and argB gets the elevation correction.
                if (aimCause == 0 && fixed && !onAline) {
                    // a fixed mount reports the train and elevation corrections it needs
                    g.argA = (float) FireSolution.wrap(FireSolution.yawOf(local[0], local[2]), trueTrain);
                    g.argB = (float) (elevNow - truePitch);
                } else if (aimCause == 0 && !onAline) {
                    // A driven gun that is off target reports its estimated seconds to slew in
                    // argA; the salvo report shows this as an ETA.
                    g.argA = (float) slewSeconds(g, angleDeg);
                }
                // inside a limited arc the drive aims at the arc-limited direction
                boolean turnedAim = !fixed && (!a.allRound() || elevTo != elevNow);
                double yawOut;
                if (turnedAim) {
                    double[] aimDir = TargetFinder.fromBearing(r, subLevel,
                        a.steer(g.train, a.aimBearing(trainTo, g.train)), elevTo);
                    local = Frames.dirToLocal(deckShip, aimDir);
                    yawOut = FireSolution.yawOf(local[0], local[2]);
                    elevTo = FireSolution.pitchOf(local[0], local[1], local[2]);
                } else {
                    yawOut = FireSolution.yawOf(local[0], local[2]);
                }
                double pitchOut = elevTo;
                // Governors are only commanded on acting ticks and only while compliant; the
                // autocannon gain of 2.4 is twice the big cannon gain. A refused command sets the
                // bound flags, which makes this gun non-compliant for the rest of the tick.
                if (!fixed && acting && compliant) {
                    double gain = g.kind == 1 ? 2.4 : 1.2;
                    if (g.yawLeader == 0 && yaw != null) {
                        g.yawRpm = GunDrive.command(g.yawAxis(), g.yawLaw, yawOut, gunTrain, gain, false, false, now);
                        boundFree |= !command(r, yaw, pilot, g.yawRpm);
                    }
                    if (g.pitchLeader == 0 && pitch != null) {
                        g.pitchRpm = GunDrive.command(g.pitchAxis(), g.pitchLaw,
                            pitchOut * g.pitchMirror, gunElev, gain, atTop, atBottom, now);
                        boundPitch |= !command(r, pitch, pilot, g.pitchRpm);
                    }
                    g.commanding = true;
                } else if (!fixed && g.commanding && !acting) {
                    heartbeat(r, yaw, pilot, g.yawLeader == 0);
                    heartbeat(r, pitch, pilot, g.pitchLeader == 0);
                }
                // the line of fire is only traced once the gun is on target
                if (aimCause == 0 && onAline && real) {
                    double[] shellVel = {world[0] * g.v0, world[1] * g.v0, world[2] * g.v0};
                    g.blockedBy = lineOfFire(r, g, traj, muzzle, shellVel, subLevel, tgt, crowd);
                } else {
                    g.blockedBy = null;
                }
                blocked = g.blockedBy != null;
                if (blocked) g.argS = g.blockedBy;
            }
        } else {
            // Without a plan, the stale answer and blocker are dropped and any governors still
            // held are released.
            g.answer = null;
            g.blockedBy = null;
            if (g.commanding) letGoGovernors(r, level, g);
        }
        // A gun that becomes non-compliant while commanding gives up its governors. Their drive
        // models are reset as well.
        if ((!planLive || !compliant) && g.commanding && !compliant) {
            letGoGovernors(r, level, g);
        }

        // firing conditions
        boolean inhibited = g.kind == 2 ? false : g.load == 0;
        boolean cycling = g.loadingNow;
        boolean armAlarm = false;
        // The checks run in order: an unreadable or unsafe bore raises the alarm, an open breech
        // counts as cycling, a bore that would not fire counts as inhibited, and an unsettled
        // watch counts as cycling.
        if (g.kind == 0 && live) {
            BoreCheck.Verdict bore = g.bore;
            if (bore == null) armAlarm = true;            // no readback, no trigger
            else if (bore.reason().outcome() == BoreCheck.Outcome.UNSAFE) armAlarm = true;
            else if (bore.reason() == BoreCheck.Reason.BREECH_OPEN) cycling = true;
            else if (!bore.fires()) inhibited = true;
            else if (!g.watch.settled(now)) cycling = true;
        }
        // a gun that keeps refusing to fire gives up
        if (g.dryAttempts >= DRY_LIMIT) inhibited = true;
        if (!real && g.kind != 2) inhibited = true;
        // Every aim, line-of-fire, load and drive condition must hold at once for a shot.
        boolean finalShot = planLive && real && aimCause == 0 && onAline && !blocked && !inhibited
            && !cycling && !armAlarm && compliant;

        // This state is taken before any firing this tick and decides salvo readiness.
        GunState initial = GunState.of(new GunState.Inputs(
            true, live, g.mode,
            true, fixed, g.handAimed,
            yawOk, pitchOk, yawMoves, pitchMoves, boundFree || boundPitch, strained,
            aimFault,
            armAlarm,
            tgt != null && tgt.lostSince < 0, aimCause, onAline, blocked, inhibited, cycling,
            r.weaponsFree, g.signalHeld || now - g.lastShotAt < SALVO_HOLD));
        boolean salvoFired = false;
        if (salvoBuilder != null && g.mode != 0) {
            // A ready gun in a salvo is listed as fired, and an autocannon keeps firing for 20
            // ticks. A gun that is not ready is listed with its state; a slewing gun also gets an
            // ETA rounded up from argA, and any other gun gets -1.
            if (initial.salvoReady() && finalShot
                && (g.kind != 0 || now - g.lastAttemptAt >= BIG_RETRY)) {
                salvoFired = true;
                salvoBuilder.fired(g.label());
                if (g.kind == 1) g.salvoUntil = now + SALVO_HOLD;
            } else salvoBuilder.notReady(g.label(), initial, initial == GunState.SLEWING
                ? (int) Math.ceil(g.argA) : -1);
        }
        // free fire never opens on a player target (kind 2); those take a salvo order
        int pulledOff = g.mode == 2 && r.weaponsFree && tgt != null
            && tgt.kind != 2 ? 1 : 0;
        boolean wasCommanding = g.commanding;

        // autocannons hold a fire signal, big cannons are fired one attempt at a time
        if (g.kind == 1) {
            // An autocannon fires while it has a shot and is either in free fire or inside its
            // salvo window; the signal is sent at strength 15 each tick. The gun is added to
            // r.firing once, so the signal can be dropped after a reload.
            boolean flying = finalShot && (pulledOff != 0 || now < g.salvoUntil);
            if (flying) {
                CreateBigCannonsReflectionAdapter.setMountedFireSignal(mount, true, 15);
                if (!g.signalHeld) {
                    g.signalHeld = true;
                    r.firing.add(g.id);
                    r.setDirty();
                }
                wasCommanding = true;
            } else {
                // Any failed condition ends the salvo window at once and drops the signal.
                g.salvoUntil = 0;
                clearSignal(r, level, g);
            }
        } else if (g.kind == 0) {
            // Big cannon attempts are spaced by BIG_RETRY: after an attempt at tick 200, the next
            // can come at tick 210.
            if (finalShot && (pulledOff != 0 || salvoFired)
                && now - g.lastAttemptAt >= BIG_RETRY) {
                g.lastAttemptAt = now;
                if (CreateBigCannonsReflectionAdapter.tryFireMountedCannon(mount, level)) {
                    g.lastShotAt = now;
                    g.dryAttempts = 0;
                    g.loadCheckedAt = Long.MIN_VALUE / 2;   // re-read the load on the next tick
                    // After a shot, the bore watch is reset so the next load must settle again
                    // before firing.
                    g.watch.reset();
                } else {
                    // A failed attempt only counts toward DRY_LIMIT; it does not stop later
                    // attempts before the limit.
                    g.dryAttempts++;
                }
                wasCommanding = true;
            }
        }
        // The state is derived again after firing, so a signal raised or a shot made this tick is
        // reported as firing.
        GunState reported = GunState.of(new GunState.Inputs(
            true, live, g.mode,
            true, fixed, g.handAimed,
            yawOk, pitchOk, yawMoves, pitchMoves, boundFree || boundPitch, strained,
            aimFault,
            armAlarm,
            tgt != null && tgt.lostSince < 0, aimCause, onAline, blocked, inhibited, cycling,
            r.weaponsFree, g.signalHeld || now - g.lastShotAt < SALVO_HOLD));
        g.state = reported;
        // sentence fills the report arguments after the state is final.
        sentence(level, g, yaw, pitch, yawMoves, boundFree, tgt, now);
        // True when the governors were driven or a fire attempt or signal was made this tick.
        return wasCommanding;
    }

    /** Fills the report arguments that go with the gun's state. */
    private static void sentence(ServerLevel level, GunRecord g, @Nullable RpmGovernorBE yaw,
                                 @Nullable RpmGovernorBE pitch, boolean yawMoves, boolean yawBound,
                                 @Nullable TargetFinder.Target tgt, long now) {
        // Each state packs its reason into axis, argA, argB and argS. For a missing drive, argA is
        // 2 for shared, 1 for conflicted and 0 for absent; for the yaw drive, argB also flags a
        // turned mount.
        switch (g.state) {
            case NO_YAW_DRIVE -> { g.axis = 0;
                g.argA = g.shared ? 2 : g.yawConflict ? 1 : 0;
                g.argB = g.mountType == 1 ? 1 : 0; }
            case NO_PITCH_DRIVE -> { g.axis = 1; g.argA = g.shared ? 2 : g.pitchConflict ? 1 : 0; }
            // Moving yaw means pitch is the stalled axis.
            case NO_ROTATION -> g.axis = yawMoves ? 1 : 0;
            case HELD_ELSEWHERE -> { g.axis = yawBound ? 0 : 1;
                g.argS = holder(level, yawBound ? yaw : pitch); }
            // Yaw is named when its governor is overstressed; otherwise the fault is put on pitch.
            case OVERSTRESSED -> g.axis = yaw != null && yaw.isOverStressed() ? 0 : 1;
            case AIM_FAULT -> g.axis = g.yaw != null && g.yaw.faulted(now) ? 0 : 1;
            case EMPTY -> g.argA = g.dryAttempts >= DRY_LIMIT ? 2
                : g.kind == 1 ? 0 : emptyWhy(g.bore);
            case LOADING -> g.argA = loadingWhy(g);
            case UNSAFE -> unsafeWhy(g);
            default -> { }
        }
        // The target's name goes with OUT_OF_RANGE and OUT_OF_ARC. For BLOCKED, argS keeps naming
        // the blocker set in judge.
        if (tgt != null && (g.state == GunState.OUT_OF_RANGE || g.state == GunState.OUT_OF_ARC
            || g.state == GunState.BLOCKED) && g.state != GunState.BLOCKED) {
            g.argS = tgt.name;
        }
    }

    /** Reason code for an EMPTY report. */
    private static int emptyWhy(@Nullable BoreCheck.Verdict bore) {
        // Codes 3 to 7 name the bore's reason, and 1 covers an unread or other reason. Code 2 (dry
        // limit) and code 0 (autocannon) are set by the caller.
        if (bore == null) return 1;
        return switch (bore.reason()) {
            case NO_CHARGE -> 3;
            case NO_SHELL -> 4;
            case DEAD_CHARGE -> 5;
            case STUCK_SHELL -> 6;
            case DROP_MORTAR -> 7;
            default -> 1;
        };
    }

    /** Reason code for a LOADING report. */
    private static int loadingWhy(GunRecord g) {
        // Code 1 is an open breech. Code 2 is a bore that would fire with no loading in progress,
        // which is the unsettled-watch case. Code 0 is anything else, including every autocannon.
        BoreCheck.Verdict bore = g.kind == 0 ? g.bore : null;
        if (bore != null && bore.reason() == BoreCheck.Reason.BREECH_OPEN) return 1;
        return !g.loadingNow && bore != null && bore.fires() ? 2 : 0;
    }

    /** Reason code and figures for an UNSAFE report. */
    private static void unsafeWhy(GunRecord g) {
        BoreCheck.Verdict bore = g.bore;
        // Codes 0 to 5 name the unsafe reason, and 6 covers an unread or other reason.
        g.argA = bore == null ? 6 : switch (bore.reason()) {
            case OVERLOAD -> 0;
            case CHARGE_IN_BARREL -> 1;
            case CHARGE_ORDER -> 2;
            case OBSTRUCTED -> 3;
            case BAD_SHELL -> 4;
            case UNDERCHARGED -> 5;
            default -> 6;
        };
        if (bore == null) return;
        // The burst figure is sent as a percentage, so 0.37 becomes 37.
        g.argB = Math.round(bore.burst() * 100.0);
        if (bore.reason() == BoreCheck.Reason.OVERLOAD)
            g.argS = figure(bore.stress()) + "/" + bore.maxSafe();
    }


    private static String figure(float value) {
        // Whole values drop the decimals: 3.0 gives "3" and 2.5 gives "2.5". Locale.ROOT keeps the
        // decimal point a dot on every server locale.
        return value == Math.rint(value) ? Integer.toString((int) value) : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * What blocks the shot: the first own-ship block on the trajectory, named by its
     * geometry, {@link #UNSURVEYED} or {@link #TOO_FAR} when that cannot be judged,
     * otherwise the first player in the way as {@code "p:<name>"}; null when clear.
     */
    @Nullable
    private static String lineOfFire(ShipRecord r, GunRecord g, Trajectory traj, double[] origin,
                                     double[] vel, @Nullable Object subLevel, TargetFinder.Target tgt,
                                     Crowd crowd) {
        // Without reference bounds the own-ship walk cannot run, so the shot is reported as
        // unsurveyed.
        int[] bounds = r.refBounds();
        if (bounds == null) return UNSURVEYED;
        // The drift is the muzzle's own velocity, taken from its recent positions. It is passed to
        // the ship walk and subtracted for players aboard.
        double[] drift = muzzleVelocity(g);
        // a mount that is not on its own body leaves its own block out of the walk
        int[] excludeMin = null, excludeMax = null;
        // For a gun without its own body, the mount block is excluded by making it a one-block
        // box.
        if (g.body == null) {
            BlockPos mp = BlockPos.of(g.mount);
            excludeMin = excludeMax = new int[] {mp.getX(), mp.getY(), mp.getZ()};
        }
        // The walk converts each point to ship-local coordinates through Frames.toLocal, checks
        // intact blocks within the reference bounds and returns a hit cell, null, or the UNSURE
        // value, which is compared by identity.
        int[] blockHit = LineOfFire.ownShip(traj, origin, vel, drift,
            (d, out) -> { double[] l = Frames.toLocal(subLevel, d); out[0] = l[0]; out[1] = l[1]; out[2] = l[2]; },
            (lx, ly, lz) -> r.intactAt(lx, ly, lz),
            new int[] {bounds[0], bounds[1], bounds[2]},
            new int[] {bounds[3], bounds[4], bounds[5]}, excludeMin, excludeMax);
        if (blockHit == LineOfFire.UNSURE) return TOO_FAR;
        if (blockHit != null) {
            int id = r.pack(new BlockPos(blockHit[0], blockHit[1], blockHit[2]));
            // A cell that does not pack gives an empty name. This is still non-null, so the shot
            // still counts as blocked.
            return id < 0 ? "" : r.namer().geometry(id);
        }
        List<Player> near = crowd.near(origin);
        AABB shooter = crowd.aboard();

        // players aboard move with the ship: they are tested against the velocity relative to the muzzle
        double[] relVel = {vel[0] - drift[0], vel[1] - drift[1], vel[2] - drift[2]};
        // The first pass tests players aboard the ship against the velocity relative to the
        // muzzle, and the second tests everyone else against the world velocity. A hit in the
        // first pass ends the search.
        for (boolean shipFirst : new boolean[] {true, false}) {
            List<double[]> bxes = new ArrayList<>();
            List<String> idents = new ArrayList<>();
            for (Player p : near) {
                // A player who is the target is never counted as blocking the shot at themselves.
                if (tgt.kind == 2 && p.getUUID().equals(tgt.id)) continue;
                // Without a ship box, no one is aboard, so every player falls into the second
                // pass.
                if ((shooter != null && shooter.contains(p.position())) != shipFirst) continue;
                // Each player's box is grown by one block on every side, so near misses also count
                // as blocking.
                AABB pb = p.getBoundingBox().inflate(1.0);
                bxes.add(new double[] {pb.minX, pb.minY, pb.minZ, pb.maxX, pb.maxY, pb.maxZ});
                idents.add(p.getGameProfile().getName());
            }
            if (bxes.isEmpty()) continue;
            int idx = LineOfFire.firstBox(traj, origin, shipFirst ? relVel : vel, 64.0,
                bxes.toArray(new double[0][]));
            // The boxes and names are filled in step, so the returned index picks the right name.
            if (idx >= 0) return "p:" + idents.get(idx);
        }

        return null;
    }

    /**
     * Non-spectator players near a muzzle. With ship bounds, the players around the
     * ship are fetched once and filtered per muzzle.
     */
    static final class Crowd {
        /**
         * all is fetched on first use and then reused by every muzzle for the rest of the tick.
         */
        private final ServerLevel level;
        @Nullable private final AABB bounds;
        private final boolean ship;
        @Nullable private List<Player> all;

        Crowd(ServerLevel level, @Nullable AABB bounds, boolean ship) {
            this.level = level;
            this.bounds = bounds;
            this.ship = ship;
        }

        /** The box within which a player counts as aboard the ship, if there is a ship. */
        @Nullable AABB aboard() { return ship && bounds != null ? bounds.inflate(1.5) : null; }

        List<Player> near(double[] origin) {
            AABB ring = new AABB(origin[0], origin[1], origin[2],
                origin[0], origin[1], origin[2]).inflate(PLAYER_RANGE);
            // Without ship bounds, each muzzle runs its own query within 96 blocks.
            if (bounds == null) return level.getEntitiesOfClass(Player.class, ring,
                p -> !p.isSpectator());
            // The 104-block margin exceeds the 96-block ring by 8, so muzzles up to 8 blocks
            // outside the bounds are filtered from the same list. Spectators are left out in both
            // queries.
            if (all == null) all = level.getEntitiesOfClass(Player.class, bounds.inflate(104.0),
                p -> !p.isSpectator());
            List<Player> from = new ArrayList<>();
            for (Player p : all) if (ring.intersects(p.getBoundingBox())) from.add(p);
            return from;
        }
    }

    // =====================================================================================
    //  load and bore readback
    // =====================================================================================

    /**
     * Sets g.kind (1 autocannon, 0 big cannon, 2 unknown), g.load, g.loadingNow and
     * g.v0 from the mounted cannon's blocks: autocannon load is the ammo count (9999
     * when creative) and v0 follows the barrel count; a big cannon is judged by its bore.
     */
    private static void readLoad(GunRecord g, BlockEntity mount, ServerLevel level, long now) {
        // The check time is set first, so a read that throws still waits for the next poll.
        g.loadCheckedAt = now;
        List<CreateBigCannonsReflectionAdapter.VirtualBlockInspection> parts =
            CreateBigCannonsReflectionAdapter.inspectMountedCannon(mount, mount.getBlockPos().asLong());
        int projectiles = 0;
        int propellant = 0;
        int loading = 0;
        int barrels = 0;
        int rounds = 0;
        boolean creative = false;
        boolean auto = false;
        boolean big = false;
        CreateBigCannonsReflectionAdapter.AutocannonBallisticsInspection ballistics =
            CreateBigCannonsReflectionAdapter.AutocannonBallisticsInspection.none();
        // Each part adds to the counts through its role and also through its own load inspection.
        // Ammo containers and breeches add rounds, and any creative source marks the gun creative.
        for (CreateBigCannonsReflectionAdapter.VirtualBlockInspection part : parts) {
            CreateBigCannonsCompat.WeaponPart role = CreateBigCannonsCompat.classifyPart(part.state());
            CreateBigCannonsCompat.WeaponKind kind = CreateBigCannonsCompat.weaponKind(part.state());
            if (kind == CreateBigCannonsCompat.WeaponKind.AUTOCANNON) auto = true;
            else if (kind == CreateBigCannonsCompat.WeaponKind.BIG_CANNON) big = true;
            if (role == CreateBigCannonsCompat.WeaponPart.BARREL) barrels++;
            if (role == CreateBigCannonsCompat.WeaponPart.PROJECTILE) projectiles++;
            if (role == CreateBigCannonsCompat.WeaponPart.PROPELLANT) propellant++;
            CreateBigCannonsReflectionAdapter.LoadInspection load =
                CreateBigCannonsReflectionAdapter.inspect(part.blockEntity(), part.state());
            projectiles += load.projectileBlocks();
            propellant += load.propellantBlocks();
            loading += load.loadingBlocks();
            if (role == CreateBigCannonsCompat.WeaponPart.AMMO_CONTAINER && part.blockEntity() != null) {
                CreateBigCannonsReflectionAdapter.AmmoContainerInspection box =
                    CreateBigCannonsReflectionAdapter.inspectAmmoContainer(part.blockEntity());
                rounds += box.totalRounds();
                creative |= box.creative();
            }
            BreechLoad breech = role == CreateBigCannonsCompat.WeaponPart.BREECH ? breechLoad(part.blockEntity()) : null;
            if (breech != null) {
                rounds += breech.rounds();
                // A creative breech only counts when it also reports rounds.
                creative |= breech.creative() && breech.rounds() > 0;
            }
            // The ballistics come from the first part that yields them.
            if (!ballistics.available()) {
                ballistics = CreateBigCannonsReflectionAdapter.inspectAutocannonBallistics(part.state(), 0);
            }
        }
        double oldV0 = g.v0;
        // Autocannon parts take precedence over big cannon parts when both are present.
        if (auto) {
            g.kind = 1;
            g.load = creative ? 9999 : rounds;
            g.loadingNow = false;
            if (ballistics.available()) {
                // For example, base speed 2, an increase of 0.5 per barrel, at most 4 increases
                // and 6 barrels count 4 barrels, giving a v0 of 4.
                int counted = Math.min(Math.max(0, barrels), ballistics.maxSpeedIncreases());
                g.v0 = ballistics.baseSpeed() + ballistics.speedIncreasePerBarrel() * counted;
            }
        } else if (big) {
            g.kind = 0;
            readBore(g, mount, level, now);
            // When the bore cannot be read, the load falls back to the block counts and v0 to the
            // charge power. The gun still holds fire, because armAlarm is raised for a null bore.
            if (g.bore == null) {
                g.load = projectiles > 0 && propellant > 0 ? 1 : 0;
                float power = CreateBigCannonsReflectionAdapter.resolveBigCannonChargePower(mount);
                g.v0 = power > 0.0F ? power : g.v0;
            }
            // Loading is only reported while the gun is not loaded and some part holds loading
            // blocks.
            g.loadingNow = loading > 0 && g.load == 0;
        } else {
            g.kind = 2;
            g.load = -1;
        }
        // The range is only recomputed when v0 changed or no range is known yet.
        if (g.v0 != oldV0 || g.maxRange <= 0.0) rangeFor(g, mount, level);
    }

    /** Judges the big cannon's bore; an unreadable bore leaves g.bore null, which holds fire. */
    private static void readBore(GunRecord g, BlockEntity mount, ServerLevel level, long now) {
        double oldV0 = g.v0;
        BoreCheck.Bore bore = CreateBigCannonsReflectionAdapter.readBore(mount);
        // An unreadable bore is logged once for all guns, and resets the watch so firing must
        // settle again later.
        if (bore == null) {
            if (!boreWarned) {
                boreWarned = true;
                CreateStats.LOGGER.warn("[Battle Bridge] cannot read the bore of G{}; big cannons hold fire", g.id);
            }
            g.bore = null;
            g.watch.reset();
            return;
        }
        BoreCheck.Verdict verdict = BoreCheck.judge(bore);
        g.bore = verdict;
        // A true result from the watch clears the dry count, so a newly loaded gun may try again.
        if (g.watch.observe(bore, verdict, now)) g.dryAttempts = 0;
        // && binds tighter than ||, so an open breech only counts as loaded when the bore holds a
        // load. A firing or unsafe verdict always counts as loaded.
        g.load = verdict.fires() || verdict.reason().outcome() == BoreCheck.Outcome.UNSAFE
            || verdict.reason() == BoreCheck.Reason.BREECH_OPEN && BoreCheck.loaded(bore) ? 1 : 0;
        // v0 is only replaced by a usable verdict speed; otherwise the last known value stays.
        if (verdict.speed() > 0.05F) g.v0 = verdict.speed();
        if (g.v0 != oldV0 || g.maxRange <= 0.0) rangeFor(g, mount, level);
    }

    private static void rangeFor(GunRecord g, BlockEntity mount, ServerLevel level) {
        double[] lim = pitchLimits(mount, g);
        // The pitch span runs from the negated depression to the elevation, and a gun without a
        // usable v0 gets a range of 0.
        g.maxRange = g.v0 > 0.05 ? FireSolution.maxRange(shell(g, level), g.v0, -lim[0], lim[1]) : 0.0;
    }

    /** Rounds held by a breech's input buffer and magazine. */
    private record BreechLoad(int rounds, boolean creative) {}

    /** Reads a breech reflectively; null when it cannot be read. */
    @Nullable
    private static BreechLoad breechLoad(@Nullable BlockEntity breech) {
        // The breech methods are looked up on the runtime class. The magazine's getTotalAmmoCount
        // is static and is called with a null receiver. Any failure returns null, so readLoad adds
        // nothing for that breech.
        if (breech == null) return null;
        try {
            Method getInputBuffer = breech.getClass().getMethod("getInputBuffer");
            Method getMagazine = breech.getClass().getMethod("getMagazine");
            int rounds = 0;
            if (getInputBuffer.invoke(breech) instanceof Iterable<?> buffer)
                for (Object shell : buffer)
                    if (shell instanceof ItemStack stack && !stack.isEmpty())
                        rounds += stack.getCount();
            boolean creative = false;
            if (getMagazine.invoke(breech) instanceof ItemStack mag && !mag.isEmpty()) {
                Item item = mag.getItem();
                var total = item.getClass().getMethod("getTotalAmmoCount", ItemStack.class).invoke(null, mag);
                if (total instanceof Number n) rounds += Math.max(0, n.intValue());
                var cg = item.getClass().getMethod("isCreative").invoke(item);
                creative = cg instanceof Boolean c && c;
            }
            return new BreechLoad(rounds, creative);
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
        return null;
    }

    // =====================================================================================
    //  the shell
    // =====================================================================================

    /** The shell's gravity and drag, scaled for the Nether and the End. */
    static Trajectory shell(GunRecord g, Level level) {
        // In the Nether a big cannon gets gravity -0.055 and drag 0.011. In the End it gets -0.04
        // and no drag.
        double gravity = g.kind == 1 ? G_AUTO : G_BIG;
        double drag = K_STOCK;
        if (Level.NETHER.equals(level.dimension())) { gravity *= 1.1; drag *= 1.1; }
        else if (Level.END.equals(level.dimension())) { gravity *= 0.8; drag = 0.0; }
        return new Trajectory(gravity, drag, false);
    }

    // =====================================================================================
    //  pitch limits
    // =====================================================================================

    /** The mount's depression/elevation limits read off its contraption; the last known values otherwise. */
    private static double[] pitchLimits(BlockEntity mountEntity, GunRecord g) {
        // Successful reads refresh the cached minPitch (depression) and maxPitch. Failures keep
        // the last values.
        try {
            Object contraption = mountEntity.getClass().getMethod("getContraption").invoke(mountEntity);
            if (contraption != null) {
                Object dep = contraption.getClass().getMethod("maximumDepression").invoke(contraption);
                Object ele = contraption.getClass().getMethod("maximumElevation").invoke(contraption);
                if (dep instanceof Number d && ele instanceof Number e) {
                    g.minPitch = d.doubleValue();
                    g.maxPitch = e.doubleValue();
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) { }
        return new double[] {g.minPitch, g.maxPitch};
    }

    // =====================================================================================
    //  bearing geometry, governors
    // =====================================================================================

    /**
     * Estimated seconds to slew through the angle at the yaw drive's full rate,
     * at least 1; a drive without a known rate is assumed to do 0.3 degrees per tick.
     */
    private static double slewSeconds(GunRecord g, double angleDeg) {
        // For example, 30° at the assumed 0.3 degrees per tick takes 100 ticks, or 5 seconds. The
        // result never goes below 1.
        double gain = g.kind == 1 ? 2.4 : 1.2;
        double rmax = 0;
        if (g.yaw != null) rmax = Math.max(rmax, GunDrive.fullRate(g.yaw, g.yawLaw, gain));
        if (rmax <= 1e-6) rmax = 0.3;
        return Math.max(1.0, Math.ceil(angleDeg / rmax / 20));
    }

    /** A gun without a known muzzle velocity aims straight at the target. */
    private static FireSolution.Answer straightAt(double[] muzzle, double[] to) {
        // The answer has kind OK and points along the direct line, with the range being the
        // straight distance, so no out-of-range report comes from this path.
        double[] d = {to[0] - muzzle[0], to[1] - muzzle[1], to[2] - muzzle[2]};
        double range = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
        return new FireSolution.Answer(FireSolution.Kind.OK,
            FireSolution.yawOf(d[0], d[2]), FireSolution.pitchOf(d[0], d[1], d[2]),
            0, to.clone(), range, 0, 0);
    }

    /** Whether the mount's contraption can be turned by a controller; true when it cannot be told. */
    private static boolean mountCanTurn(BlockEntity mountEntity) {
        // The first one-argument method named canBeTurnedByController that accepts the mount is
        // used. A missing method, a failure or a non-Boolean result all count as turnable.
        try {
            Object contraption = mountEntity.getClass().getMethod("getContraption").invoke(mountEntity);
            if (contraption == null) return true;
            Method can = null;
            for (Method m : contraption.getClass().getMethods()) {
                if (m.getName().equals("canBeTurnedByController") && m.getParameterCount() == 1
                    && m.getParameterTypes()[0].isInstance(mountEntity)) { can = m; break; }
            }
            if (can == null) return true;
            return !(can.invoke(contraption, mountEntity) instanceof Boolean yes) || yes;
        } catch (ReflectiveOperationException | RuntimeException ignored) { return true; }
    }

    /** The pitch drive law from the contraption's facing; the previous law when it cannot be read. */
    private static double pitchLaw(BlockEntity mountEntity, double keep) {
        // The law depends on whether the contraption faces a positive direction and lies on the X
        // axis.
        try {
            Object face = mountEntity.getClass().getMethod("getContraptionDirection").invoke(mountEntity);
            if (!(face instanceof Direction d)) return keep;
            return GunDrive.pitchLaw(d.getAxisDirection() == Direction.AxisDirection.POSITIVE,
                d.getAxis() == Direction.Axis.X);
        } catch (ReflectiveOperationException | RuntimeException ignored) { return keep; }
    }

    @Nullable
    private static RpmGovernorBE governor(ServerLevel level, long pos) {
        // Long.MIN_VALUE marks a gun without that governor.
        if (pos == Long.MIN_VALUE) return null;
        return SableBridge.getBlockEntityOnContraption(level, BlockPos.of(pos)) instanceof RpmGovernorBE g ? g : null;
    }

    /** A governor turns when it has a source and a speed above 0.01. */
    private static boolean turning(RpmGovernorBE g) {
        // Both a source and a theoretical speed above 0.01 are needed, so a governor without a
        // source counts as stalled whatever its speed.
        return g.hasSource() && Math.abs(g.getTheoreticalSpeed()) > 0.01f;
    }

    private static boolean heldElsewhere(ShipRecord r, @Nullable RpmGovernorBE g) {
        if (g == null) return false;
        // Any commander other than this ship's control id counts, unless that governor's fail-safe
        // is active.
        UUID holder = g.getCommanderUuid();
        // a governor in fail-safe does not count as held
        return holder != null && !holder.equals(r.controlId) && !g.isFailSafeActive();
    }

    /** "vcc" when the commander holding the governor is a vccmk4 block, otherwise "". */
    private static String holder(ServerLevel level, @Nullable RpmGovernorBE g) {
        // Without a commander position the holder is left unnamed.
        if (g == null || g.getCommanderPos() == null) return "";
        BlockEntity be = SableBridge.getBlockEntityOnContraption(level, g.getCommanderPos());
        return be != null && be.getClass().getName().contains("vccmk4") ? "vcc" : "";
    }

    /** An unchanged command from us is sent as a heartbeat. */
    private static boolean command(ShipRecord r, RpmGovernorBE g, BlockPos pilot, int rpm) {
        // The governor's return value comes back to judge; false means it refused and marks the
        // axis as held elsewhere.
        if (g.getCommandedRpm() == rpm && r.controlId.equals(g.getCommanderUuid())) {
            return g.heartbeat(pilot, r.controlId);
        }
        return g.setCommand(pilot, r.controlId, rpm);
    }

    /**
     * free is true only for the axis this gun leads, so followers never heartbeat a governor they
     * do not drive.
     */
    private static void heartbeat(ShipRecord r, @Nullable RpmGovernorBE g, BlockPos pilot, boolean free) {
        if (g != null && free) g.heartbeat(pilot, r.controlId);
    }

    /** Releases the gun's governors and its fire signal. */
    static void letGo(ShipRecord r, ServerLevel level, GunRecord g) {
        // The salvo window is ended before the signal is cleared, so an autocannon cannot resume
        // firing from it.
        letGoGovernors(r, level, g);
        g.salvoUntil = 0;
        clearSignal(r, level, g);
    }

    /** Releases our ownership of the gun's governors and resets its drive state. */
    private static void letGoGovernors(ShipRecord r, ServerLevel level, GunRecord g) {
        RpmGovernorBE yaw = governor(level, g.yawGov);
        RpmGovernorBE pitch = governor(level, g.pitchGov);
        // Only ownership by this ship's control id is released.
        if (yaw != null) yaw.releaseOwnership(r.controlId);
        if (pitch != null) pitch.releaseOwnership(r.controlId);
        g.commanding = false;
        // The RPM figures and drive models are reset, so the next command starts from scratch.
        g.yawRpm = g.pitchRpm = 0;
        if (g.yaw != null) g.yaw.reset();
        if (g.pitch != null) g.pitch.reset();
    }

    /** Lets go of every gun of the ship: governors released, fire signals cleared. */
    static void letGoAll(ShipRecord r, ServerLevel level) {
        for (GunRecord g : r.guns) letGo(r, level, g);
    }

    /** Drops a held fire signal and schedules a tick on the mount block. */
    static void clearSignal(ShipRecord r, ServerLevel level, GunRecord g) {
        // Nothing is done unless the gun holds a signal or is listed in r.firing.
        if (!g.signalHeld && !r.firing.contains(g.id)) return;
        BlockEntity be = SableBridge.getBlockEntityOnContraption(level, BlockPos.of(g.mount));
        if (GunFinder.isAnyMount(be)) {
            CreateBigCannonsReflectionAdapter.setMountedFireSignal(be, false, 0);
            // The scheduled tick makes the mount block act on the dropped signal on the next tick.
            be.getLevel().scheduleTick(be.getBlockPos(), be.getBlockState().getBlock(), 1);
        }
        g.signalHeld = false;
        r.firing.remove(g.id);
        r.setDirty();
    }

    /** Clears only the fire signals recorded as ours. */
    private static void clearRecorded(ShipRecord r, ServerLevel level) {
        // signalHeld is forced true so clearSignal passes its guard for every gun listed in
        // r.firing. The list is then emptied, including ids that match no gun.
        if (r.firing.isEmpty()) return;
        for (GunRecord g : r.guns) if (r.firing.contains(g.id)) {
            g.signalHeld = true;
            clearSignal(r, level, g);
        }
        r.firing.clear();
        r.setDirty();
    }

    // =====================================================================================
    //  muzzle history and bridge velocity
    // =====================================================================================

    private static void recordMuzzle(GunRecord g, double[] p, long now) {
        // The history shifts one slot each call, with the newest sample at index 0. The oldest of
        // cap samples drops off the end.
        int cap = g.muzzleTicks.length;
        System.arraycopy(g.muzzleHistory, 0, g.muzzleHistory, 3, (cap - 1) * 3);
        System.arraycopy(g.muzzleTicks, 0, g.muzzleTicks, 1, cap - 1);
        g.muzzleHistory[0] = p[0]; g.muzzleHistory[1] = p[1]; g.muzzleHistory[2] = p[2];
        g.muzzleTicks[0] = now;
        g.muzzleCount = Math.min(cap, g.muzzleCount + 1);
    }

    /** World-frame muzzle velocity in blocks/tick over up to four samples; zero across gaps over 10 ticks. */
    private static double[] muzzleVelocity(GunRecord g) {
        // The velocity is measured between the newest sample and up to the fifth newest. For
        // example, 2 blocks over 4 ticks gives 0.5 blocks per tick; a gap over 10 ticks gives
        // zero.
        int idx = Math.min(4, g.muzzleCount - 1);
        if (idx <= 0) return new double[3];
        double ticks = g.muzzleTicks[0] - g.muzzleTicks[idx];
        if (ticks <= 0 || ticks > 10) return new double[3];
        return new double[] {
            (g.muzzleHistory[0] - g.muzzleHistory[idx * 3]) / ticks,
            (g.muzzleHistory[1] - g.muzzleHistory[idx * 3 + 1]) / ticks,
            (g.muzzleHistory[2] - g.muzzleHistory[idx * 3 + 2]) / ticks};
    }

    private static void recordBridge(ShipRecord r, Vec3 pose, long now) {
        // The velocity is only updated when the previous pose is at most 10 ticks old. It is
        // smoothed with a weight of 0.65 on the new reading: moving 1 block in 1 tick from rest
        // gives 0.65.
        if (r.bridgeAt != Long.MIN_VALUE && now > r.bridgeAt && now - r.bridgeAt <= 10) {
            double dt = now - r.bridgeAt;
            double[] v = {(pose.x - r.bridgeLast[0]) / dt, (pose.y - r.bridgeLast[1]) / dt,
                (pose.z - r.bridgeLast[2]) / dt};
            for (int i = 0; i < 3; i++) r.bridgeVel[i] = 0.65 * v[i] + 0.35 * r.bridgeVel[i];
        }
        r.bridgeLast[0] = pose.x;
        r.bridgeLast[1] = pose.y;
        r.bridgeLast[2] = pose.z;
        r.bridgeAt = now;
    }

    // =====================================================================================
    //  salvo report
    // =====================================================================================

    /** The salvo report shown to the player who called it. */
    static MutableComponent describe(SalvoResult r) {
        // An empty result says no gun took part. Otherwise each not-ready gun is listed with its
        // state, and with seconds when known.
        if (r.fired().isEmpty() && r.notReady().isEmpty()) {
            return BattleText.tr("salvo.none");
        }
        MutableComponent tail = Component.empty();
        for (int i = 0; i < r.notReady().size(); i++) {
            SalvoResult.NotReady nr = r.notReady().get(i);
            if (i > 0) tail.append(", ");
            MutableComponent state = BattleText.tr("gun.word." + nr.state().key());
            tail.append(nr.seconds() >= 0
                ? BattleText.tr("salvo.item_eta", nr.gun(), state, nr.seconds())
                : BattleText.tr("salvo.item", nr.gun(), state));
        }
        // With nothing fired, only the not-ready list is shown; otherwise the fired guns lead,
        // followed by the not-ready list when it is not empty.
        if (r.fired().isEmpty()) return BattleText.tr("salvo.nothing", tail);
        MutableComponent out = BattleText.tr("salvo.fired", String.join(", ", r.fired()));
        if (!r.notReady().isEmpty()) out.append(BattleText.tr("salvo.not_ready", tail));
        return out;
    }

}
