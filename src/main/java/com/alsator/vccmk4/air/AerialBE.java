/*
 * Runs the aerial console block entity. On the server each tick it may rescan the craft, seats a
 * pilot, senses the ship through SableBridge, lets AerialPilot turn that and the pilot's keys into
 * a body wrench and gas targets, splits the wrench over the props' governors and the direct jets,
 * writes the balloons' heaters, swivels, machines and lamps, and feeds what was delivered back for
 * learning. It then captures the cockpit readings into an AerialCockpitState, which goes to
 * clients alone in a lean block update whenever it changes, and sends an AerialView to players
 * watching the console. Telemetry snapshots for display links are built on demand and pass
 * through the AerialRecorder, whose memory is saved with the block.
 */
package com.alsator.vccmk4.air;

import com.alsator.CreateStats;
import com.alsator.aerial.AerialCommand;
import com.alsator.aerial.AerialRecorder;
import com.alsator.aerial.AerialSilhouette;
import com.alsator.aerial.AerialSnapshot;
import com.alsator.aerial.AerialTelemetrySource;
import com.alsator.aerial.Quat;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.vccmk4.HelmConsole;
import com.alsator.vccmk4.SeatReach;
import com.alsator.vccmk4.Vcc4Reflect;
import com.alsator.vccmk4.Vcc4Scanner;
import com.alsator.vccmk4.air.core.AerialCockpitMotion;
import com.alsator.vccmk4.air.core.AerialCockpitState;
import com.alsator.vccmk4.air.core.AerialPilot;
import com.alsator.vccmk4.air.core.AerialSetup;
import com.alsator.vccmk4.air.core.AirLight;
import com.alsator.vccmk4.air.core.Feel;
import com.alsator.vccmk4.air.core.LeaveMode;
import com.alsator.vccmk4.air.core.PressureModel;
import com.alsator.vccmk4.air.core.Telegraph;
import com.alsator.vccmk4.air.core.ThrustSplit;
import com.alsator.vccmk4.core.Control;
import com.alsator.vccmk4.core.HeldKeys;
import com.alsator.vccmk4.core.KeyIds;
import com.alsator.vccmk4.core.Keymap;
import com.alsator.vccmk4.core.MachineAxis;
import com.alsator.vccmk4.core.PartInput;
import com.alsator.vccmk4.core.SeatRule;
import com.alsator.vccmk4.network.AerialActionPacket;
import com.alsator.vccmk4.network.AerialView;
import com.alsator.vccmk4.network.AerialViewPacket;
import com.alsator.vccmk4.network.Vcc4HelmPacket;
import com.alsator.vcu.core.Axis6;
import com.alsator.vcu.core.BodyFrame;
import com.alsator.vcu.core.V3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The Mk IV aerial console: scans its airship, seats a pilot, flies it through {@link AerialPilot}
 * and drives the props' governors, and feeds the cockpit renderer, the console screen and the
 * aerial display links.
 */
public class AerialBE extends BlockEntity implements AerialTelemetrySource, HelmConsole {

    /** Governor rpm limit. */
    static final int MAX_PROP_RPM = 256;
    /** Ticks without a key packet before the pilot's keys count as released. */
    static final int INPUT_TIMEOUT_TICKS = 40;
    /** Rescan interval while someone flies, and while nobody does. */
    static final int SCAN_INTERVAL_FLYING = 60;
    static final int SCAN_INTERVAL_IDLE = 100;
    /** Views go to watchers on ticks whose game time is a multiple of this. */
    static final int VIEW_INTERVAL = 4;
    /** A watcher with no action for this many ticks is dropped. */
    static final int WATCH_TIMEOUT_TICKS = 120;
    /** Altitude-cap range. */
    static final double CAP_MIN = 16, CAP_MAX = 2048;
    /** Height at which the fallback pressure field reads 1. */
    static final double SEA_LEVEL = 63.0;

    /** NBT keys. The cockpit state travels with the block update, not every tick. */
    static final String ANIM = "AerialAnim";
    static final String RECORDER = "AerialRecorder";

    /** The id this console commands governors under. */
    private UUID controllerId = UUID.randomUUID();

    /** Stored settings, shared with the pilot, which reads them every tick. */
    private final AerialSetup setup = new AerialSetup();
    private final AerialPilot pilot = new AerialPilot(setup);
    private final AerialProps props = new AerialProps();
    private final AerialLift lift = new AerialLift();
    private final AerialJets jets = new AerialJets();
    private final AerialTools tools = new AerialTools();
    private final AerialLinks links = new AerialLinks();
    /** Not final because a load swaps in a recorder rebuilt from saved bytes. */
    private AerialRecorder recorder = new AerialRecorder();
    private AerialSnapshot.Route route = AerialSnapshot.Route.NONE;

    private Vcc4Scanner.Scan scan = Vcc4Scanner.Scan.EMPTY;
    /** Starts at 0 so the first server tick scans. */
    private int scanCooldown;

    /** The seated pilot, their keys and the tick of their last key packet. */
    @Nullable
    private UUID pilotId;
    private HeldKeys held = HeldKeys.NONE;
    private long lastInputTick;
    /** Keys last sent to the pilot's client, so an unchanged keymap sends nothing. */
    private int[] helmWatch = new int[0];

    /** Players with the console open, by the tick of their last action. */
    private final Map<UUID, Long> watchers = new HashMap<>();

    /** The latest readings and orders, null before the first flying tick. */
    @Nullable
    private AerialPilot.Sense sense;
    @Nullable
    private AerialPilot.Command command;
    private double pitch, roll;
    /** The air as the latest flying tick read it. */
    private AerialSnapshot.Air air = AerialSnapshot.Air.NONE;
    /** Problems found during the latest tick. */
    private final List<String> problems = new ArrayList<>();

    /** The cockpit readings, written to the NBT under {@link #ANIM}. */
    private AerialCockpitState cockpit = AerialCockpitState.IDLE;
    @Nullable
    private AerialCockpitState sent;
    /** Set by {@link #setChanged()}: the next update packet must carry the full tag. */
    private boolean fullDirty = true;
    /** Set when only the cockpit state changed since the last update packet. */
    private boolean animOnly;
    /** Client-only needles and lamps that follow {@link #cockpit}. */
    private final AerialCockpitMotion.Pose pose = new AerialCockpitMotion.Pose();

    public AerialBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // ---- server tick ---------------------------------------------------------

    public void tickServer() {
        if (!(level instanceof ServerLevel sl)) return;
        long now = sl.getGameTime();
        if (--scanCooldown <= 0) {
            rescan(sl);
            scanCooldown = pilotId != null ? SCAN_INTERVAL_FLYING : SCAN_INTERVAL_IDLE;
        }
        updatePilot(sl, now);
        problems.clear();
        problems.addAll(scan.problems());

        Object sub = SableBridge.subLevelAccessOf(this);
        if (scan.onCraft() && sub != null) {
            fly(sl, sub, now);
        } else {
            sense = null;
            command = null;
            // Off a craft nothing is flown: everything goes back to its own redstone and owners.
            if (!scan.onCraft()) {
                props.release(sl, controllerId);
                jets.settle(sl, controllerId, setup.feel);
                lift.handBack(sl);
                tools.release(sl, controllerId);
                links.darken(sl);
            }
        }
        capture();

        if (!watchers.isEmpty() && now % VIEW_INTERVAL == 0L) {
            watchers.values().removeIf(seen -> now - seen > WATCH_TIMEOUT_TICKS);
            sendViews(sl, false);
        }
        // Only the changed cockpit state goes out, in the lean form when nothing else changed.
        if (!cockpit.equals(sent)) {
            sent = cockpit;
            animOnly = true;
            sl.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    private void rescan(ServerLevel sl) {
        scan = Vcc4Scanner.scan(sl, this);
        props.rescan(scan);
        jets.rescan(scan);
        lift.rescan(Vcc4Scanner.onOwnBody(sl, this));
        assignParts();
        links.sync(sl, scan.links(), setup, Map.of());
    }

    /** Works out what each swivel and machine does from the scan and the setup. */
    private void assignParts() {
        int[] nose = noseStep();
        tools.assign(scan, setup, new Vector3d(nose[0], 0, nose[1]), Vcc4Scanner.centre(worldPosition));
        pilot.rudders(tools.rudders(scan));
    }

    /** One flying tick: sense, let the pilot decide, split the wrench over the props. */
    private void fly(ServerLevel sl, Object sub, long now) {
        Vector3d centre = SableBridge.localToWorld(sub, Vcc4Scanner.centre(worldPosition));
        Quaterniond q = SableBridge.bodyOrientation(sub);
        if (centre == null || q == null) {
            sense = null;
            command = null;
            return;
        }
        Vector3d v = SableBridge.linearVelocityWorld(this);
        Vector3d w = SableBridge.angularVelocityWorld(this);
        if (v == null) v = new Vector3d();
        int[] nose = noseStep();
        double[] att = AerialCockpitMotion.attitude(q.x, q.y, q.z, q.w, nose[0], nose[1]);
        pitch = att[1];
        roll = att[2];
        // The ship's forward and right in the world, for the air velocity in its own axes.
        Vector3d fwd = q.transform(new Vector3d(nose[0], 0, nose[1]));
        Vector3d right = q.transform(new Vector3d(-nose[1], 0, nose[0]));
        double mass = SableBridge.mass(this);
        if (!(mass > 0) || !Double.isFinite(mass)) mass = 1.0;
        // The yaw moment of inertia is the tensor's y-y entry; without one the mass stands in.
        double[] inertia = SableBridge.inertiaTensor(this);
        double yawInertia = inertia != null && inertia[4] > 0 ? inertia[4] : mass;
        Vector3d gv = SableBridge.gravityWorld(this);
        double g = gv == null ? 11.0 : gv.length();
        double yawRate = w == null ? 0 : -Math.toDegrees(w.y);
        // The pressure field from readings here and one probe higher, as the ship's instruments see it.
        double p0 = AerialReflect.airPressure(sl, centre);
        double p1 = AerialReflect.airPressure(sl, new Vector3d(centre).add(0, PressureModel.PROBE, 0));
        PressureModel model = PressureModel.measured(centre.y, p0, p1, PressureModel.PROBE, SEA_LEVEL);
        double pressure = Double.isFinite(p0) ? p0 : model.at(centre.y);
        lift.read(sl, sub, model);
        lift.fillPressure(pressure);
        lift.choose(sl, setup::balloonDriven);
        // Height of the keel above the ground straight below; NaN when the bounds are unknown.
        double[] bounds = AerialReflect.worldBounds(sub);
        double keel = bounds == null ? Double.NaN : bounds[1] - sl.getHeight(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(centre.x), (int) Math.floor(centre.z));
        // Speeds through the air, where Sable reports them, else over the ground.
        net.minecraft.world.phys.Vec3 airVec = SableBridge.airVelocityWorldAt(sl,
                new net.minecraft.world.phys.Vec3(centre.x, centre.y, centre.z));
        Vector3d air = airVec == null ? new Vector3d(v) : new Vector3d(airVec.x, airVec.y, airVec.z);
        this.air = new AerialSnapshot.Air(Double.isFinite(p0), aerial(air), p0, p1, SEA_LEVEL,
                gv == null ? null : aerial(gv));
        AerialPilot.Sense s = new AerialPilot.Sense(centre.y, v.y, centre.x, centre.z, v.x, v.z,
                air.dot(fwd), air.dot(right), att[0], yawRate, mass, g, yawInertia,
                model, pressure, lift.cells(group -> 0.0), lift.passiveLift(g), keel,
                sl.getMaxBuildHeight(), AerialPilot.Thrust.NONE);
        sense = s;
        AerialPilot.Keys keys = keys(now);
        AerialPilot.Command cmd = pilot.tick(s, keys, null);
        command = cmd;
        problems.addAll(cmd.notes());

        // Surfaces follow the turn and climb orders while flying; tools and machines follow their keys.
        double[] levels = levels(now);
        tools.drive(sl, scan, levels, pilotId != null, cmd.mode().flying(), cmd.turn(), keys.lift(), cmd.flow(),
                worldPosition, controllerId, problems);
        links.tick(sl, setup, Map.of(), new AirLight.Signals(cmd.mode().flying(), pilotId != null,
                cmd.mode() == AerialPilot.Mode.MOORED, keel < AirLight.LOW_HEIGHT, sl.isNight(), cmd.flow() < 0,
                s.vy(), !problems.isEmpty(), setup.keymap.held(Control.BEAM, heldNow(now)), levels, now));

        // The props' frame is the plot's own: forward along the nose, up along +y, about the centre
        // of mass.
        Vector3d com = SableBridge.centerOfMassLocal(sub);
        V3 pivot = com == null ? v3(Vcc4Scanner.centre(worldPosition)) : v3(com);
        BodyFrame frame = BodyFrame.of(new V3(nose[0], 0, nose[1]), V3.UNIT_Y, pivot);
        Vector3d local = q.transformInverse(new Vector3d(air));
        // Props first, then the direct jets, each jet's band narrowed to what its ramp reaches this tick.
        List<ThrustSplit.Actuator> acts = new ArrayList<>(props.actuators(frame, v3(local), 1.0, MAX_PROP_RPM, setup));
        int first = acts.size();
        jets.read(sl);
        acts.addAll(jets.actuators(frame, setup));
        acts = jets.windowed(acts, first, setup.feel);
        // Off or moored: the governors and jets go back to whoever else may drive them.
        if (!cmd.mode().flying()) {
            props.release(sl, controllerId);
            jets.settle(sl, controllerId, setup.feel);
            lift.handBack(sl);
            pilot.applied(0, 0, 0);
            return;
        }
        lift.drive(sl, cmd.gasTargets(), now);
        double scale = Math.max(1.0, mass * g);
        ThrustSplit.Result r = ThrustSplit.solve(acts, cmd.wrench(), cmd.care(), scale, scale);
        AerialProps.Applied applied = props.drive(sl, r, 1.0, worldPosition, controllerId, problems);
        double[] push = Arrays.copyOfRange(r.force(), Math.min(first, r.force().length), r.force().length);
        jets.drive(sl, push, controllerId, setup.feel, problems);
        // What the jets add along forward, up and yaw, from their share of the split.
        double fwdJ = 0, upJ = 0, yawJ = 0;
        for (int i = 0; i < push.length; i++) {
            double[] col = acts.get(first + i).column();
            fwdJ += push[i] * col[Axis6.FORWARD.index()];
            upJ += push[i] * col[Axis6.UP.index()];
            yawJ += push[i] * col[Axis6.YAW.index()];
        }
        pilot.applied(applied.forward() + fwdJ, applied.up() + upJ, applied.yaw() + yawJ);
        props.learn(sl);
    }

    /** The pilot's keys as the pilot's axes; silent or absent pilots hold nothing. */
    private AerialPilot.Keys keys(long now) {
        if (pilotId == null || now - lastInputTick > INPUT_TIMEOUT_TICKS) return AerialPilot.Keys.NONE;
        Keymap km = setup.keymap;
        return new AerialPilot.Keys(true, km.axis(Control.THROTTLE, held), km.axis(Control.STEER, held),
                km.axis(Control.LIFT, held), km.axis(Control.SLIDE, held), km.held(Control.BOOST, held),
                km.axis(Control.TRIM, held));
    }

    /** The pilot's keys, or nothing once they have gone silent. */
    private HeldKeys heldNow(long now) {
        return pilotId == null || now - lastInputTick > INPUT_TIMEOUT_TICKS ? HeldKeys.NONE : held;
    }

    /** Every control's level, indexed by its ordinal. */
    private double[] levels(long now) {
        HeldKeys keys = heldNow(now);
        Control[] all = Control.values();
        double[] out = new double[all.length];
        for (Control c : all) out[c.ordinal()] = setup.keymap.axis(c, keys);
        return out;
    }

    /** Freezes what the cockpit shows this tick. */
    private void capture() {
        AerialPilot.Sense s = sense;
        AerialPilot.Command c = command;
        if (s == null || c == null) {
            cockpit = AerialCockpitState.IDLE;
            return;
        }
        boolean caution = !problems.isEmpty() || c.liftShort();
        cockpit = AerialCockpitState.of(pilotId != null, scan.onCraft(), caution, c.mode(), setup.leave,
                c.order(), c.engine(), c.turn(), keys(level.getGameTime()).lift(), setup.trim,
                s.y(), c.targetAltitude(), s.vy(), s.airspeed(), s.heading(), c.targetHeading(),
                pitch, roll, s.yawRate(), 8);
    }

    /** The nose direction in the plot as x and z steps: the block's facing turned by the setup. */
    private int[] noseStep() {
        BlockState state = getBlockState();
        var facing = state.hasProperty(HorizontalDirectionalBlock.FACING)
                ? state.getValue(HorizontalDirectionalBlock.FACING) : net.minecraft.core.Direction.NORTH;
        for (int i = 0; i < Math.floorMod(setup.noseTurn, 4); i++) facing = facing.getClockWise();
        return new int[] { facing.getStepX(), facing.getStepZ() };
    }

    private static V3 v3(Vector3d v) {
        return new V3(v.x, v.y, v.z);
    }

    // ---- the pilot's seat ------------------------------------------------------

    private void updatePilot(ServerLevel sl, long now) {
        ServerPlayer current = pilotId == null ? null : sl.getServer().getPlayerList().getPlayer(pilotId);
        if (pilotId != null && (current == null || seatScore(current) <= 0.0)) {
            leaveSeat(current, "You left the seat: the ship " + setup.leave.does + ".");
        }
        if (current != null && pilotId != null) syncHelm(current);
        // Seats are searched every tenth tick, and only while the seat is free.
        if (pilotId != null || now % 10 != 0 || !scan.onCraft()) return;
        ServerPlayer best = null;
        double bestScore = 0.0;
        for (ServerPlayer p : sl.players()) {
            if (!p.isPassenger() || p.isSpectator()) continue;
            double score = seatScore(p);
            if (score > bestScore) {
                bestScore = score;
                best = p;
            }
        }
        if (best == null) return;
        pilotId = best.getUUID();
        held = HeldKeys.NONE;
        lastInputTick = now;
        helmWatch = new int[0];
        props.startCalibration();
        syncHelm(best);
    }

    private double seatScore(ServerPlayer p) {
        if (!p.isPassenger()) return 0.0;
        Object sub = SableBridge.subLevelAccessOf(this);
        return SeatRule.score(Vcc4Reflect.seatCraftId(p), SableBridge.subLevelId(sub),
                SeatReach.offset(p, worldPosition, sub));
    }

    /** Tells the pilot's client which keys to stream, when they changed. */
    private void syncHelm(ServerPlayer player) {
        int[] watched = setup.keymap.keysInUse();
        if (Arrays.equals(watched, helmWatch)) return;
        helmWatch = watched;
        PacketDistributor.sendToPlayer(player, new Vcc4HelmPacket(worldPosition, true, watched));
    }

    private void leaveSeat(@Nullable ServerPlayer player, @Nullable String message) {
        if (player != null) {
            PacketDistributor.sendToPlayer(player, new Vcc4HelmPacket(worldPosition, false, new int[0]));
            if (message != null) player.displayClientMessage(Component.literal(message), true);
        }
        pilotId = null;
        held = HeldKeys.NONE;
        helmWatch = new int[0];
    }

    @Override
    public void acceptInput(ServerPlayer player, HeldKeys keys) {
        if (level == null || pilotId == null || !pilotId.equals(player.getUUID())) return;
        held = keys == null ? HeldKeys.NONE : keys;
        lastInputTick = level.getGameTime();
    }

    // ---- client ----------------------------------------------------------------

    /** Client only: feeds one tick of the received cockpit state into the pose. */
    public void clientTick() {
        if (level != null) pose.tick(cockpit);
    }

    public AerialCockpitMotion.Frame cockpitFrame(float partialTick) {
        return pose.frame(partialTick);
    }

    /** The craft this console rides, for the renderer's smooth orientation; null off a craft. */
    @Nullable
    public Object cockpitCraft() {
        return SableBridge.subLevelAccessOf(this);
    }

    public AerialCockpitState cockpitState() {
        return cockpit;
    }

    // ---- console messages ------------------------------------------------------

    /** The screen opened: rescan, then start sending views. */
    public void openFor(ServerPlayer player) {
        if (!(level instanceof ServerLevel sl)) return;
        rescan(sl);
        scanCooldown = SCAN_INTERVAL_IDLE;
        watchers.put(player.getUUID(), sl.getGameTime());
        PacketDistributor.sendToPlayer(player, new AerialViewPacket(worldPosition, true, view(player)));
    }

    public void handleAction(ServerPlayer player, AerialActionPacket packet) {
        if (!(level instanceof ServerLevel sl)) return;
        // Closing always goes through, whatever the range.
        if (packet.action() == AerialActionPacket.CLOSE) {
            watchers.remove(player.getUUID());
            return;
        }
        if (!watchers.containsKey(player.getUUID()) || !SableBridge.isPlayerInInteractionRangeFor(this, player)) {
            return;
        }
        watchers.put(player.getUUID(), sl.getGameTime());
        int a = packet.a();
        int b = packet.b();
        long part = packet.target();
        double altitude = sense != null ? sense.y() : worldPosition.getY();
        switch (packet.action()) {
            case AerialActionPacket.KEEPALIVE -> { return; }
            case AerialActionPacket.TELEGRAPH -> pilot.telegraph().ring(Telegraph.Notch.byOrdinal(a));
            case AerialActionPacket.ALTITUDE -> pilot.nudgeAltitude(a, altitude);
            case AerialActionPacket.HEADING -> {
                double heading = sense != null ? sense.heading() : 0.0;
                // b = 1 holds the heading the ship has now; otherwise a turns the held heading.
                double from = command != null && Double.isFinite(command.targetHeading())
                        ? command.targetHeading() : heading;
                pilot.holdHeading(b == 1 ? heading : Math.floorMod(Math.round(from + a), 360));
            }
            case AerialActionPacket.TRIM -> setup.setTrim(b == 1 ? 0 : setup.trim + a * 0.05);
            case AerialActionPacket.LEAVE -> pilot.setLeaveMode(LeaveMode.byOrdinal(a));
            case AerialActionPacket.FEEL -> pilot.setFeel(Feel.byOrdinal(a));
            case AerialActionPacket.NOSE -> {
                if (b == 1) {
                    setup.noseTurn = 0;
                    setup.noseSet = false;
                } else {
                    setup.noseTurn = Math.floorMod(setup.noseTurn + a, 4);
                    setup.noseSet = true;
                }
            }
            case AerialActionPacket.CAP -> {
                if (b == 1) setup.altitudeCap = Double.NaN;
                else if (b == 2) setup.setCap(altitude, CAP_MIN, CAP_MAX);
                else setup.setCap((Double.isFinite(setup.altitudeCap) ? setup.altitudeCap : altitude) + a,
                        CAP_MIN, CAP_MAX);
            }
            case AerialActionPacket.BELL -> setup.bell = !setup.bell;
            case AerialActionPacket.FORGET -> {
                double mass = SableBridge.mass(this);
                pilot.forget(mass, 11.0);
            }
            case AerialActionPacket.RESCAN -> rescan(sl);
            case AerialActionPacket.ENGINE_JOB ->
                    setup.engines.put(part, setup.engine(part).withJob(AerialSetup.EngineJob.byOrdinal(a)));
            case AerialActionPacket.ENGINE_REVERSE ->
                    setup.engines.put(part, setup.engine(part).withReverse(!setup.engine(part).reverse()));
            case AerialActionPacket.ENGINE_LIMIT -> setup.engines.put(part, setup.engine(part).withLimit(a));
            case AerialActionPacket.BALLOON_DRIVEN -> {
                if (setup.balloonDriven(part)) setup.balloonOff.put(part, true);
                else setup.balloonOff.remove(part);
            }
            case AerialActionPacket.SURFACE_ROLE -> editSurface(part, s -> s.withRole(AerialSetup.SurfaceRole.byOrdinal(a)));
            case AerialActionPacket.SURFACE_THROW -> editSurface(part, s -> s.withDegrees(a));
            case AerialActionPacket.SURFACE_INVERT -> editSurface(part, s -> s.withInvert(!s.invert()));
            case AerialActionPacket.SURFACE_INPUT -> editSurface(part, s -> s.withInput(PartInput.byOrdinal(a)));
            case AerialActionPacket.SURFACE_LATCH -> editSurface(part, s -> s.withLatched(!s.latched()));
            case AerialActionPacket.TOOL_INPUT -> editTool(part, t -> t.withInput(PartInput.byOrdinal(a)));
            case AerialActionPacket.TOOL_RPM -> editTool(part, t -> t.withSetting(new MachineAxis.Setting(
                    a, t.setting().latched(), t.setting().inverted())));
            case AerialActionPacket.TOOL_LATCH -> editTool(part, t -> t.withSetting(new MachineAxis.Setting(
                    t.setting().rpm(), !t.setting().latched(), t.setting().inverted())));
            case AerialActionPacket.TOOL_INVERT -> editTool(part, t -> t.withSetting(new MachineAxis.Setting(
                    t.setting().rpm(), t.setting().latched(), !t.setting().inverted())));
            case AerialActionPacket.LIGHT_JOB -> editLight(part, l -> l.withJob(AirLight.byOrdinal(a)));
            case AerialActionPacket.LIGHT_TOGGLE -> editLight(part, l -> l.withToggle(!l.toggle()));
            case AerialActionPacket.SET_KEY -> {
                Control[] all = Control.values();
                if (a >= 0 && a < all.length) setup.keymap.set(all[a], (int) part, KeyIds.sane(b));
            }
            case AerialActionPacket.KEY_INVERT -> {
                Control[] all = Control.values();
                if (a >= 0 && a < all.length) setup.keymap.setInverted(all[a], !setup.keymap.inverted(all[a]));
            }
            case AerialActionPacket.KEYS_RESET -> setup.keymap = AerialSetup.defaultKeys();
            case AerialActionPacket.PARTS_RESET -> setup.resetParts();
            case AerialActionPacket.RELEARN -> props.startCalibration();
            default -> { return; }
        }
        assignParts();
        setChanged();
        sendViews(sl, false);
    }

    private void editSurface(long part, java.util.function.UnaryOperator<AerialSetup.Surface> edit) {
        // Starts from what the part does now, proposal included.
        setup.surfaces.put(part, edit.apply(tools.surface(part)));
    }

    private void editTool(long part, java.util.function.UnaryOperator<AerialSetup.Tool> edit) {
        setup.tools.put(part, edit.apply(tools.tool(part)));
    }

    private void editLight(long part, java.util.function.UnaryOperator<AerialSetup.Light> edit) {
        setup.lights.put(part, edit.apply(setup.light(part, new AerialSetup.Light(AirLight.OFF, false))));
    }

    private void sendViews(ServerLevel sl, boolean open) {
        Iterator<UUID> it = watchers.keySet().iterator();
        while (it.hasNext()) {
            ServerPlayer player = sl.getServer().getPlayerList().getPlayer(it.next());
            if (player == null) {
                it.remove();
                continue;
            }
            PacketDistributor.sendToPlayer(player, new AerialViewPacket(worldPosition, open, view(player)));
        }
    }

    /** Everything the console screen shows, for one player. */
    private AerialView view(ServerPlayer player) {
        String pilotName = pilotName();
        AerialPilot.Sense s = sense;
        AerialPilot.Command c = command;
        AerialView.Flight flight = s == null || c == null ? AerialView.Flight.NONE : new AerialView.Flight(
                (float) s.y(), (float) s.vy(), (float) c.targetAltitude(), (float) c.ceiling(),
                (float) pilot.balloonCeiling(s), (float) setup.altitudeCap, Float.NaN, (float) s.keelHeight(),
                (float) s.worldTop(), (float) s.airspeed(), (float) s.airForward(), (float) s.airSide(),
                (float) Math.hypot(s.vx(), s.vz()), (float) s.heading(), (float) c.targetHeading(),
                (float) s.yawRate(), (float) pitch, (float) roll, (float) c.order(), (float) c.engine(),
                c.braking(), (float) c.targetSpeed(), (float) pilot.topSpeed(s), pilot.telegraph().rings(),
                (float) c.liftUse(), c.liftShort(), (float) setup.trim, Float.NaN, 0, (float) s.pressure(),
                0, 0, 0, c.weighing());

        // One engine per governor, with the live command and state the props keep.
        List<AerialView.Engine> engines = new ArrayList<>();
        int[] nose = noseStep();
        Vector3d here = Vcc4Scanner.centre(worldPosition);
        for (AerialProps.Governor gov : props.governors()) {
            AerialSetup.Engine set = setup.engine(gov.pos.asLong());
            int state = set.job() == AerialSetup.EngineJob.OFF ? AerialView.ENGINE_OFF
                    : gov.foreign ? AerialView.ENGINE_FOREIGN
                    : gov.over ? AerialView.ENGINE_OVERSTRESSED
                    : gov.starvedLong ? AerialView.ENGINE_STARVED : AerialView.ENGINE_OK;
            Vector3d at = new Vector3d(Vcc4Scanner.centre(gov.pos)).sub(here);
            engines.add(new AerialView.Engine(gov.pos.asLong(), set.job().ordinal(), set.reverse(), set.limit(),
                    gov.commanded, (float) gov.push, (float) gov.gain, gov.props.size(),
                    (float) (at.x * nose[0] + at.z * nose[1]), (float) at.y, (float) (at.z * nose[0] - at.x * nose[1]),
                    direction(gov.direction, nose), state, props.known(gov)));
        }
        List<AerialView.Balloon> balloons = new ArrayList<>();
        for (AerialLift.Group gr : lift.groups()) {
            balloons.add(new AerialView.Balloon(gr.id, gr.kind, (float) gr.gas, (float) gr.target,
                    (float) gr.capacity, (float) gr.maxGas, gr.heaters.size(), gr.dither.lit(),
                    (float) gr.pressure, gr.driven, 0, 0, (float) gr.lift));
        }
        List<AerialView.Surface> surfaces = new ArrayList<>();
        for (Vcc4Scanner.Swivel sw : scan.swivels()) {
            long key = sw.pos().asLong();
            AerialSetup.Surface set = tools.surface(key);
            surfaces.add(new AerialView.Surface(key, set.role().ordinal(), set.degrees(), set.invert(),
                    set.input().ordinal(), set.latched(), (float) tools.angle(key), sw.assembled(), sw.locked(),
                    (float) new Vector3d(Vcc4Scanner.centre(sw.pos())).sub(here).dot(nose[0], 0, nose[1]), 0));
        }
        List<AerialView.Tool> toolRows = new ArrayList<>();
        for (Vcc4Scanner.Machine m : scan.machines()) {
            long key = m.governor().asLong();
            AerialSetup.Tool set = this.tools.tool(key);
            toolRows.add(new AerialView.Tool(key, m.drives().isEmpty() ? "" : m.drives().getFirst(),
                    set.input().ordinal(), set.setting().rpm(), set.setting().latched(), set.setting().inverted(),
                    (float) this.tools.machineOutput(key), this.tools.foreign(key), this.tools.gunnery(key),
                    this.tools.bridgeHolds(key)));
        }
        List<AerialView.Light> lights = new ArrayList<>();
        for (Vcc4Scanner.Link l : scan.links()) {
            if (l.coupler()) continue;
            long key = l.pos().asLong();
            AerialSetup.Light set = setup.light(key, new AerialSetup.Light(AirLight.OFF, false));
            lights.add(new AerialView.Light(key, l.lamp() == null ? -1 : l.lamp().ordinal(), l.first(), l.second(),
                    set.job().ordinal(), set.toggle(), links.strength(key), 0, 0, 0));
        }
        AerialPilot.Mode mode = c != null ? c.mode() : pilot.mode();
        AerialSnapshot.Silhouette sil = silhouette();
        AerialView.Side side = new AerialView.Side((float) sil.cell(), sil.cols(), sil.sideRows(), (float) sil.originF(),
                (float) sil.originU(), sil.side(), sil.topRows(), (float) sil.originR(), sil.top());
        return new AerialView(blockName(), pilotName, player.getUUID().equals(pilotId), scan.onCraft(),
                "", mode.ordinal(), setup.leave.ordinal(), setup.feel.ordinal(),
                flight, side, balloons, engines, surfaces, toolRows, lights,
                setup.keymap.toInts(), held.toArray(), setup.noseTurn, !setup.noseSet, setup.bell,
                0, (float) SableBridge.mass(this), s == null ? 11f : (float) s.g(),
                AerialView.Learned.NONE, List.copyOf(problems));
    }

    /** Which way a push points, in the ship's own terms. */
    private static int direction(V3 d, int[] nose) {
        double ahead = d.x() * nose[0] + d.z() * nose[1];
        double right = -d.x() * nose[1] + d.z() * nose[0];
        double ax = Math.abs(ahead), ay = Math.abs(d.y()), ar = Math.abs(right);
        if (ay >= ax && ay >= ar) return d.y() >= 0 ? AerialView.DIR_UP : AerialView.DIR_DOWN;
        if (ax >= ar) return ahead >= 0 ? AerialView.DIR_AHEAD : AerialView.DIR_ASTERN;
        return right >= 0 ? AerialView.DIR_RIGHT : AerialView.DIR_LEFT;
    }

    /** The seated pilot's name, empty when nobody flies. */
    private String pilotName() {
        if (pilotId == null || !(level instanceof ServerLevel sl)) return "";
        ServerPlayer p = sl.getServer().getPlayerList().getPlayer(pilotId);
        return p == null ? "" : p.getGameProfile().getName();
    }

    private String blockName() {
        return getBlockState().getBlock().getName().getString();
    }

    // ---- telemetry -------------------------------------------------------------

    /** The current flight as a snapshot, with the recorder's memory laid over it. */
    @Override
    @Nullable
    public AerialSnapshot aerialSnapshot() {
        if (level == null) return null;
        AerialPilot.Sense s = sense;
        Object sub = SableBridge.subLevelAccessOf(this);
        AerialSnapshot.Body body = null;
        if (s != null) {
            Quaterniond q = SableBridge.bodyOrientation(sub);
            Vector3d w = SableBridge.angularVelocityWorld(this);
            int[] nose = noseStep();
            Vector3d n = q == null ? new Vector3d(nose[0], 0, nose[1]) : q.transform(new Vector3d(nose[0], 0, nose[1]));
            body = new AerialSnapshot.Body(new com.alsator.aerial.V3(s.x(), s.y(), s.z()),
                    q == null ? Quat.IDENTITY : new Quat(q.x, q.y, q.z, q.w),
                    new com.alsator.aerial.V3(n.x, n.y, n.z),
                    new com.alsator.aerial.V3(s.vx(), s.vy(), s.vz()),
                    w == null ? com.alsator.aerial.V3.ZERO : new com.alsator.aerial.V3(w.x, w.y, w.z));
        }
        AerialPilot.Command c = command;
        AerialSnapshot.Helm helm = s == null || c == null ? null : new AerialSnapshot.Helm(c.mode().name(),
                setup.leave.name(), pilotName(), AerialSnapshot.NO_TICK, setup.feel.name(), c.order(), c.engine(),
                pilot.telegraph().rings(), c.braking(), c.targetAltitude(), pilot.flownAltitude(), c.targetHeading(),
                c.targetSpeed(), pilot.topSpeed(s), c.ceiling(), pilot.balloonCeiling(s), setup.altitudeCap,
                s.worldTop(), c.liftUse(), c.liftShort(), c.weighing(), setup.trim, 0, null, null, "", false,
                List.copyOf(problems), Double.NaN, Double.NaN, Double.NaN);
        AerialSnapshot fresh = new AerialSnapshot(level.getGameTime(), blockName(), SableBridge.subLevelId(sub),
                AerialCommand.all(), body, s == null ? null : air, new AerialSnapshot.Mass(SableBridge.mass(this), null,
                -1, Double.NaN), null, null, null, null, null, null, null,
                s == null ? null : AerialTraffic.read(level, SableBridge.subLevelId(sub),
                        new Vector3d(s.x(), s.y(), s.z()), AerialReflect.worldBounds(sub)),
                null, route, null, null, null, silhouette(),
                helm, null, null);
        recorder.observe(fresh);
        return recorder.recorded(fresh);
    }

    /** The scanned parts seen along the nose, from the side and from above. */
    private AerialSnapshot.Silhouette silhouette() {
        List<com.alsator.aerial.V3> points = new ArrayList<>();
        for (Vcc4Scanner.Prop p : scan.props()) points.add(aerial(Vcc4Scanner.centre(p.pos())));
        for (Vcc4Scanner.Swivel sw : scan.swivels()) points.add(aerial(Vcc4Scanner.centre(sw.pos())));
        for (AerialLift.Group gr : lift.groups()) {
            for (BlockPos heater : gr.heaters) points.add(aerial(Vcc4Scanner.centre(heater)));
        }
        points.add(aerial(Vcc4Scanner.centre(worldPosition)));
        int[] nose = noseStep();
        return AerialSilhouette.of(points, new com.alsator.aerial.V3(nose[0], 0, nose[1]));
    }

    private static com.alsator.aerial.V3 aerial(Vector3d v) {
        return new com.alsator.aerial.V3(v.x, v.y, v.z);
    }

    @Override
    public boolean onAerialCommand(AerialCommand command) {
        if (command == AerialCommand.SAVE_TRAIL_AS_ROUTE) {
            route = recorder.trailAsRoute(blockName());
            setChanged();
            return true;
        }
        boolean accepted = recorder.apply(command);
        if (accepted) setChanged();
        return accepted;
    }

    // ---- removal and persistence -------------------------------------------------

    @Override
    public void setRemoved() {
        try {
            if (level instanceof ServerLevel sl) {
                props.release(sl, controllerId);
                jets.release(sl, controllerId);
                lift.handBack(sl);
                tools.release(sl, controllerId);
                links.removeAll(sl);
                if (pilotId != null) leaveSeat(sl.getServer().getPlayerList().getPlayer(pilotId), null);
            }
        } catch (RuntimeException | LinkageError t) {
            CreateStats.LOGGER.error("[VCC Mk IV Aerial] console at {}: hand-back on removal failed", worldPosition, t);
        }
        super.setRemoved();
    }

    @Override
    public void setChanged() {
        fullDirty = true;
        super.setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putUUID("ControllerId", controllerId);
        tag.put("Setup", AerialNbt.setup(setup));
        tag.put("Pilot", AerialNbt.pilot(pilot.state()));
        tag.put("Route", AerialNbt.route(route));
        tag.put("Angles", AerialNbt.angles(tools.angles()));
        tag.put("Learned", AerialNbt.learned(props.learned()));
        tag.putByteArray(RECORDER, recorder.save());
        tag.putByteArray(ANIM, cockpit.encode());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.hasUUID("ControllerId")) controllerId = tag.getUUID("ControllerId");
        if (tag.contains("Setup", Tag.TAG_COMPOUND)) AerialNbt.readSetup(tag.getCompound("Setup"), setup);
        if (tag.contains("Pilot", Tag.TAG_COMPOUND)) pilot.restore(AerialNbt.readPilot(tag.getCompound("Pilot")));
        if (tag.contains("Angles", Tag.TAG_COMPOUND)) tools.restoreAngles(AerialNbt.readAngles(tag.getCompound("Angles")));
        if (tag.contains("Learned", Tag.TAG_COMPOUND)) props.learned().putAll(AerialNbt.readLearned(tag.getCompound("Learned")));
        if (tag.contains("Route", Tag.TAG_COMPOUND)) route = AerialNbt.readRoute(tag.getCompound("Route"));
        if (tag.contains(RECORDER, Tag.TAG_BYTE_ARRAY)) recorder = AerialRecorder.load(tag.getByteArray(RECORDER));
        if (tag.contains(ANIM, Tag.TAG_BYTE_ARRAY)) cockpit = AerialCockpitState.decode(tag.getByteArray(ANIM));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The full save minus the recorder and route, which the client never reads.
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.remove(RECORDER);
        tag.remove("Route");
        return tag;
    }

    /** When only the cockpit changed since the last full sync, the packet carries just that. */
    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        if (animOnly && !fullDirty) {
            animOnly = false;
            return ClientboundBlockEntityDataPacket.create(this, (be, registries) -> {
                CompoundTag tag = new CompoundTag();
                tag.putByteArray(ANIM, cockpit.encode());
                return tag;
            });
        }
        animOnly = false;
        fullDirty = false;
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();
        if (tag.size() == 1 && tag.contains(ANIM, Tag.TAG_BYTE_ARRAY)) {
            cockpit = AerialCockpitState.decode(tag.getByteArray(ANIM));
            return;
        }
        super.onDataPacket(connection, packet, registries);
    }
}
