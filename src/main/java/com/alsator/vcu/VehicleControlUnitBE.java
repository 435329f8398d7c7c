/*
 * Flies a craft from one block entity. A periodic hardware scan feeds a per-tick loop that, while
 * a pilot holds the helm, shapes their streamed key bits into a demand and spreads it over wheel
 * steering, governor RPM, surface angles and burner or vent signals. serverTick is the entry
 * point: it rescans on a cooldown, checks the pilot, then runs fly. The steps of fly share one
 * governor queue per tick, which commandGovernors averages into a single command per governor.
 * Learned wheel gearing and prop signs persist in NBT and feed later commands. toggleHelm must arm
 * before acceptInput is honoured, and disarm or removal hands the hardware back.
 */
package com.alsator.vcu;

import com.alsator.flight.blockentity.RpmGovernorBE;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.flight.runtime.WheelMountSteeringOverrides;
import com.alsator.vcu.core.Allocator;
import com.alsator.vcu.core.Axis6;
import com.alsator.vcu.core.BodyFrame;
import com.alsator.vcu.core.InputShaper;
import com.alsator.vcu.core.Scheme;
import com.alsator.vcu.core.SurfaceGeometry;
import com.alsator.vcu.core.V3;
import com.alsator.vcu.core.WheelSteer;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

/**
 * Vehicle control unit: scans the craft's wired hardware ({@link VcuHardware}) - wheels,
 * props, control surfaces, burners and vents - picks a piloting {@link Scheme} from it, and
 * while a pilot holds the helm turns their keys into governor RPM commands, surface angles
 * and lift signals.
 */
public class VehicleControlUnitBE extends BlockEntity implements IHaveGoggleInformation {

	/** Largest RPM command sent to a governor; prop commands are scaled by it. */
	static final int MAX_PROP_RPM = 256;
	/** Wheel RPM at full drive demand, before the learned gearing ratio. */
	static final int MAX_WHEEL_RPM = 128;
	/** Prop weight outside boost. */
	static final double CRUISE_CAP = 0.7;
	/** The deepest a surface is commanded. */
	static final double MAX_SURFACE_DEG = 24;
	/** Surfaces slew towards their demand by at most this many degrees per tick. */
	static final double SURFACE_SLEW_DEG = 6;
	/** Airspeed at which surfaces have fully taken over moment control from the props. */
	static final double SURFACE_SPEED_FULL = 15;
	/** Ticks without input before the keys are treated as released. */
	static final int INPUT_TIMEOUT_TICKS = 40;
	/** Distance in blocks within which the pilot keeps the helm. */
	static final double PILOT_RANGE = 48;
	/** Ticks after taking the helm during which idle governors that still need calibration
	 * are spun at {@link #CALIBRATION_RPM}, so gearing and prop direction can be learned. */
	static final int CALIBRATION_TICKS = 20;
	/**
	 * Used only to replace a zero command during calibration, so it never overrides a real demand;
	 * see commandGovernors.
	 */
	static final int CALIBRATION_RPM = 3;

	/** Loaded VCU block entities on this client, for {@link #clientPilotedBy}. */
	private static final Set<VehicleControlUnitBE> CLIENT_INSTANCES = Collections.synchronizedSet(
		Collections.newSetFromMap(new WeakHashMap<>()));

	// ---- configuration -------------------------------------------------------------------

	/** Identifies this controller as the owner of the governors it commands. */
	private UUID controllerId = UUID.randomUUID();
	/** Null unless set by hand; otherwise the scheme is detected from the hardware. */
	@Nullable
	private Scheme schemeOverride;
	/** Per-wheel gearing ratio (wheel RPM / governor RPM), learned live. */
	private final Map<Long, Double> wheelRatio = new HashMap<>();
	/** Per-prop sign (+/-1): which way each propeller turns for thrust along its axis,
	 * inferred from the thrust its own propeller block reports. */
	private final Map<Long, Integer> propSign = new HashMap<>();

	// ---- runtime (server, never persisted) ------------------------------------------------

	private boolean armed;
	/**
	 * Set together with armed in toggleHelm and cleared by disarm; acceptInput ignores bits from
	 * anyone else.
	 */
	@Nullable
	private UUID pilot;
	/** The last streamed input bitmask, and the game tick when it arrived. */
	private int inputBits;
	/**
	 * toggleHelm sets this to the current game time when arming, so the input timeout in
	 * serverTick counts from that moment.
	 */
	private long lastInputTick = Long.MIN_VALUE;
	/**
	 * Reset on arming, disarming and scheme change, so no shaped state carries across those
	 * events.
	 */
	private final InputShaper shaper = new InputShaper();
	/**
	 * Replaced wholesale by rescan; every hardware list, the pivot and the governor lookup used in
	 * a tick come from this snapshot.
	 */
	private VcuHardware.Scan scan = VcuHardware.Scan.EMPTY;
	/** Per surface, aligned with {@link VcuHardware.Scan#surfaces()}. */
	private double[][] surfaceGains = new double[0][];
	/**
	 * Starting at 5 makes the first scan run five ticks after creation instead of waiting a full
	 * interval.
	 */
	private int scanCooldown = 5;
	/**
	 * Counts down from CALIBRATION_TICKS after arming; while it is positive, commandGovernors may
	 * send CALIBRATION_RPM in place of a zero.
	 */
	private int calibrationTicks;

	/** The angle each surface was last commanded to, keyed by position. */
	private final Map<Long, Double> surfaceAngle = new HashMap<>();
	/** Governors this controller has commanded; released on disarm. */
	private final Set<BlockPos> ownedGovernors = new LinkedHashSet<>();

	/** Problems found during the latest tick. */
	private final List<String> runtimeProblems = new ArrayList<>();
	/**
	 * Rebuilt by fly every tick and shown on the pilot's action bar on every fifth game tick.
	 */
	private String status = "";

	// ---- synced to clients for the goggle readout (see #getUpdateTag) ---------------------

	private boolean syncArmed;
	/**
	 * The mirror fields are written only by publish and read back from the update tag, so the
	 * goggle tooltip never reads the live runtime fields.
	 */
	@Nullable
	private UUID syncPilot;
	private List<String> syncLines = List.of();

	public VehicleControlUnitBE(BlockPos pos, BlockState state) {
		super(VcuRegistry.BLOCK_ENTITY, pos, state);
	}

	// ---- server tick ----------------------------------------------------------------------

	public void serverTick() {
		// Runs only on the server; on a client the level is not a ServerLevel and the method
		// returns at once.
		if (!(level instanceof ServerLevel sv)) return;
		long now = sv.getGameTime();

		// Runs even while idle, so scheme detection and the goggle report stay current before
		// anyone takes the helm: every 100 ticks when idle, every 40 when armed.
		if (--scanCooldown <= 0) {
			rescan(sv);
			// Rescan more often while someone is flying.
			scanCooldown = armed ? 40 : 100;
		}
		if (!armed) return;

		// A pilot who logged out is not found by UUID and is handled the same way as one who
		// walked out of range.
		ServerPlayer p = pilot == null ? null : sv.getServer().getPlayerList().getPlayer(pilot);
		if (p == null || !inRange(p)) {
			disarm(sv, p, "The pilot left the helm.");
			return;
		}

		// No input for a while: treat all keys as released.
		int effective = now - lastInputTick > INPUT_TIMEOUT_TICKS ? 0 : inputBits;
		// Example: input that arrived at tick 1000 is used through tick 1040 and becomes 0 from
		// tick 1041, so keys from a stalled client do not stay held.
		fly(sv, now, effective);
		// Decremented after fly, so the first tick after arming still sees the full count.
		if (calibrationTicks > 0) calibrationTicks--;

		// Sent only when the game time is a multiple of 5; the true flag puts it on the action bar
		// instead of in chat.
		if (now % 5 == 0) p.displayClientMessage(Component.literal(status), true);
	}

	/**
	 * Surface gains are rebuilt on every scan because they depend on the surface list order and on
	 * the pivot; moveSurfaces and traits index them in step with scan.surfaces().
	 */
	private void rescan(ServerLevel level) {
		scan = VcuHardware.scan(level, this);
		BodyFrame f = frame();
		double[][] gains = new double[scan.surfaces().size()][];
		for (int i = 0; i < gains.length; i++) {
			VcuHardware.Surface s = scan.surfaces().get(i);
			// Each surface gives one geometry column from its hinge point, hinge axis and body
			// centre in the current frame; gains turns the collected columns into the per-surface
			// rows.
			gains[i] = SurfaceGeometry.column(f, s.hingePoint(), s.hingeAxis(), s.bodyCentre());
		}
		surfaceGains = SurfaceGeometry.gains(gains);
		// Refreshes the synced report so the goggle readout shows the new hardware.
		publish();
	}

	// ---- the loop -------------------------------------------------------------------------

	private void fly(ServerLevel level, long now, int bits) {
		// Cleared first so statusLine and reportLines only see problems from this tick.
		runtimeProblems.clear();
		BodyFrame f = frame();
		// Resolved every tick, so a changed override or changed hardware takes effect on the next
		// tick.
		Scheme scheme = effectiveScheme(f);
		// The shaper is told whether any governed prop points forward, which depends on the
		// current scan and frame.
		InputShaper.Demand d = shaper.shape(scheme, bits, hasForwardThrust(f));

		// A governor can drive several wheels and props, so its command is the average of
		// what each of its drivers asks for.
		Map<BlockPos, double[]> govQueue = new HashMap<>(); // governor -> {sum, count}

		// Order matters: wheels and props both add to govQueue before commandGovernors averages
		// it, and learn runs last, reading the RPM each governor applies.
		driveWheels(now, f, d, govQueue);
		moveSurfaces(level, d);
		driveProps(f, scheme, d, govQueue);
		setLift(level, d.lift());
		commandGovernors(level, govQueue);
		learn(level);

		status = statusLine(scheme, d);
	}

	/**
	 * Steering is written for every wheel for this tick, even wheels without a governor; only
	 * governed wheels that lie lengthwise add drive.
	 */
	private void driveWheels(long now, BodyFrame f, InputShaper.Demand d, Map<BlockPos, double[]> govQueue) {
		List<VcuHardware.Wheel> wheels = scan.wheels();
		if (wheels.isEmpty()) return;

		List<WheelSteer.Wheel> ws = new ArrayList<>(wheels.size());
		for (VcuHardware.Wheel w : wheels) {
			// WheelSteer works in body coordinates, so each contact point is reduced to its
			// lateral and longitudinal offset in the frame.
			ws.add(new WheelSteer.Wheel(f.lateral(w.contact()), f.longitudinal(w.contact())));
		}
		// The returned commands are read by index, in the same order as the wheels list that ws
		// was built from.
		List<WheelSteer.Command> commands = WheelSteer.solve(ws, d.wheelSteer(), d.wheelThrottle(),
			WheelSteer.Mode.FRONT);

		for (int i = 0; i < wheels.size(); i++) {
			VcuHardware.Wheel w = wheels.get(i);
			WheelSteer.Command c = commands.get(i);

			// The signed angle is split into two step counts: a positive angle fills pos, a
			// negative one fills neg, and zero leaves both at 0.
			int mag = WheelSteer.signalSteps(c.angleDeg());
			int pos = c.angleDeg() > 0 ? mag : 0;
			int neg = c.angleDeg() < 0 ? mag : 0;
			WheelMountSteeringOverrides.setForTick(w.pos(), pos, neg, now);

			BlockPos gov = scan.governorFor(w.pos());
			if (gov == null) continue;
			double sign = wheelForwardSign(w, f);
			if (sign == 0) continue; // mounted across the body: its spin does not drive the craft
			// Gearing is learned from the wheel's own speed; until then assume 1:1.
			double ratio = wheelRatio.getOrDefault(w.pos().asLong(), 1.0);
			// Dividing by the learned ratio turns wheel RPM into governor RPM. Example: drive 0.5,
			// sign +1 and ratio 2 give 0.5*128/2 = 32 RPM.
			double rpm = c.drive() * MAX_WHEEL_RPM * sign / ratio;
			accumulate(govQueue, gov, rpm);
		}
	}

	/** +1/-1 for whether a wheel's spin drives the craft forward or backward, 0 when the
	 * wheel is mounted across the body. */
	private static double wheelForwardSign(VcuHardware.Wheel w, BodyFrame f) {
		// Mount axis X gives a vector along Z, any other axis a vector along -X; its dot product
		// with forward decides the sign.
		V3 axle = w.mountAxis() == Direction.Axis.X ? V3.UNIT_Z : new V3(-1, 0, 0);
		double d = axle.dot(f.forward());
		// Example: forward (0,0,1) with mount axis X gives dot 1, so sign +1; forward (1,0,0) with
		// the same mount gives 0, so the wheel is skipped.
		if (Math.abs(d) < 0.5) return 0;
		return Math.signum(d);
	}

	private void moveSurfaces(ServerLevel level, InputShaper.Demand d) {
		List<VcuHardware.Surface> surfaces = scan.surfaces();
		// Bounded by both lengths, so a surface list longer than surfaceGains cannot index past
		// it.
		for (int i = 0; i < surfaces.size() && i < surfaceGains.length; i++) {
			VcuHardware.Surface s = surfaces.get(i);
			// Only assembled, locked surfaces are moved.
			if (!s.assembled() || !s.locked()) continue;
			// Example: a deflection of 0.5 becomes a 12-degree target with MAX_SURFACE_DEG 24.
			double target = SurfaceGeometry.deflection(surfaceGains[i], d.axes()) * MAX_SURFACE_DEG;
			slewSurface(level, s.pos(), target);
		}
	}

	private void slewSurface(ServerLevel level, BlockPos pos, double target) {
		// Surfaces without a stored angle start from 0, which is why toggleHelm clears this map so
		// that every surface slews up from centre.
		double cur = surfaceAngle.getOrDefault(pos.asLong(), 0.0);
		// Example: going from 0 towards 20, the surface reads 6, 12, 18, then 20 over four ticks.
		double next = cur + Allocator.clamp(target - cur, -SURFACE_SLEW_DEG, SURFACE_SLEW_DEG);
		// The stored angle advances even when the block entity is not found, so tracking continues
		// while the actuator is unavailable.
		surfaceAngle.put(pos.asLong(), next);
		var be = SableBridge.getBlockEntityOnContraption(level, pos);
		if (be == null || !SableBridge.matchesSwivelBearing(be)) return;
		VcuActuators.setSwivelAngle(level, be, next);
	}

	/**
	 * Props are grouped by governor, the unit that can be commanded: each group's wrenches add
	 * into one six-axis column of the allocation matrix.
	 */
	private void driveProps(BodyFrame f, Scheme scheme, InputShaper.Demand d, Map<BlockPos, double[]> govQueue) {
		Map<BlockPos, double[]> wrenches = new LinkedHashMap<>();
		Map<BlockPos, Boolean> offVertical = new HashMap<>();
		for (VcuHardware.Prop p : scan.props()) {
			BlockPos gov = scan.governorFor(p.pos());
			if (gov == null) continue; // not throttled by a governor
			int sign = propSign.getOrDefault(p.pos().asLong(), 1);
			// The learned sign flips the thrust vector for props that push against their mounting
			// axis; props not yet learned assume +1.
			double[] wrench = f.wrench(p.centre(), p.axis().scale(sign * p.strength()));
			double[] w = wrenches.computeIfAbsent(gov, g -> new double[6]);
			for (int i = 0; i < 6; i++) w[i] += wrench[i];
			// Whether every prop on this governor points away from the vertical.
			offVertical.merge(gov, Math.abs(p.axis().dot(f.up())) < 0.7, Boolean::logicalAnd);
		}
		if (wrenches.isEmpty()) return;

		// On the ground with driven wheels, forward-dominant props get no weight unless boosting.
		boolean hasWheels = !scan.wheels().isEmpty() && scan.wheels().stream()
			.anyMatch(w -> scan.governorFor(w.pos()) != null);

		List<BlockPos> govs = new ArrayList<>(wrenches.keySet());
		double[][] b = new double[6][govs.size()];
		double[] mCap = new double[govs.size()];
		double[] weight = new double[govs.size()];
		for (int j = 0; j < govs.size(); j++) {
			double[] w = wrenches.get(govs.get(j));
			for (int i = 0; i < 6; i++) b[i][j] = w[i];

			boolean groundPusher = scheme == Scheme.GROUND && hasWheels && isForwardDominant(w);
			// Example: in GROUND with governed wheels, a forward-dominant group gets weight 0, or
			// 1 while boosting; every other group gets 0.7, or 1 while boosting.
			weight[j] = d.boost() ? 1 : groundPusher ? 0 : CRUISE_CAP;
			// Non-zero only for off-vertical groups, where it is minus that group's weight, e.g.
			// -0.7 while cruising.
			mCap[j] = offVertical.getOrDefault(govs.get(j), false) ? -weight[j] : 0;
		}

		// With surfaces on board, props hand moment control over to them as airspeed rises.
		double airspeed = scan.surfaces().isEmpty() ? 0 : Math.min(1, airspeed() / SURFACE_SPEED_FULL);
		double[] momentScale = new double[6];
		for (Axis6 a : Axis6.values()) {
			momentScale[a.index()] = a.isMoment() ? 1 - airspeed : 1;
		}

		// The results are read by governor index in govs order and scaled from a fraction to RPM
		// by MAX_PROP_RPM.
		Allocator.Result r = Allocator.fly(b, d.axes(), momentScale, mCap, weight);
		for (int j = 0; j < govs.size(); j++) {
			accumulate(govQueue, govs.get(j), r.commands()[j] * MAX_PROP_RPM);
		}
	}

	/** Whether a wrench pushes mostly forward rather than up or sideways. */
	private static boolean isForwardDominant(double[] wrench) {
		// Example: forward 3, up 2 and right -4 give false, because the sideways part outweighs
		// the forward part.
		double forward = wrench[Axis6.FORWARD.index()];
		return forward > 0
			&& forward >= Math.abs(wrench[Axis6.UP.index()])
			&& forward >= Math.abs(wrench[Axis6.RIGHT.index()]);
	}

	private double airspeed() {
		Vector3d v = SableBridge.linearVelocityWorld(this);
		// A missing velocity counts as standing still, so props keep full moment control.
		return v == null ? 0 : v.length();
	}

	/** Whether any governed prop points along the forward axis. */
	private boolean hasForwardThrust(BodyFrame f) {
		for (VcuHardware.Prop p : scan.props()) {
			if (scan.governorFor(p.pos()) == null) continue;
			// The absolute value counts props that point forward or backward alike.
			if (Math.abs(p.axis().dot(f.forward())) > 0.7) return true;
		}
		return false;
	}

	private void setLift(ServerLevel level, double lift) {
		// Example: lift 0.5 gives round(7.5) = 8; out-of-range values are clamped, so the signal
		// stays within 0..15.
		int signal = (int) Math.round(Allocator.clamp(lift, 0, 1) * 15);
		for (VcuHardware.Lift l : scan.lifts()) {
			var be = SableBridge.getBlockEntityOnContraption(level, l.pos());
			if (be == null) continue;
			if (l.vent()) VcuActuators.setVentSignal(be, signal);
			else VcuActuators.setBurnerSignal(be, signal);
		}
	}

	private void commandGovernors(ServerLevel level, Map<BlockPos, double[]> govQueue) {
		// Walks every used governor, not just the queued ones, so a governor with no demand this
		// tick is sent an explicit 0.
		for (BlockPos govPos : scan.usedGovernors()) {
			double[] acc = govQueue.get(govPos);
			// Averages the queued requests; e.g. two wheels asking for 31 and 40 give round(35.5)
			// = 36.
			int command = acc == null ? 0 : (int) Math.round(acc[0] / acc[1]);

			// During calibration an idle governor that still has an unlearned wheel or prop is
			// spun slowly, so learn has an applied RPM to read.
			if (command == 0 && calibrationTicks > 0 && needsCalibration(govPos)) command = CALIBRATION_RPM;

			if (!(SableBridge.getBlockEntityOnContraption(level, govPos) instanceof RpmGovernorBE gov)) continue;
			// Clamped to plus or minus MAX_PROP_RPM; a successful command is recorded so that
			// releaseHardware can hand the governor back later.
			if (gov.setCommand(worldPosition, controllerId, Math.max(-MAX_PROP_RPM, Math.min(MAX_PROP_RPM, command)))) {
				ownedGovernors.add(govPos);
			} else {
				// Another controller owns this governor.
				runtimeProblems.add("Governor at " + govPos.toShortString() + " belongs to another controller.");
			}
		}
	}

	/**
	 * True when any wheel without a gearing ratio or any prop without a sign sits on this
	 * governor.
	 */
	private boolean needsCalibration(BlockPos gov) {
		for (VcuHardware.Wheel w : scan.wheels()) {
			if (gov.equals(scan.governorFor(w.pos())) && !wheelRatio.containsKey(w.pos().asLong())) return true;
		}
		for (VcuHardware.Prop p : scan.props()) {
			if (gov.equals(scan.governorFor(p.pos())) && !propSign.containsKey(p.pos().asLong())) return true;
		}
		return false;
	}

	/**
	 * Learns wheel gearing and prop thrust direction from what the hardware reports while
	 * its governor is spinning.
	 */
	private void learn(ServerLevel level) {
		for (VcuHardware.Wheel w : scan.wheels()) {
			RpmGovernorBE gov = governorAt(level, scan.governorFor(w.pos()));
			// Readings are taken only while the governor applies at least 2 RPM either way, so the
			// ratio never divides by a near-zero speed.
			if (gov == null || Math.abs(gov.getAppliedRpm()) < 2) continue;
			var be = SableBridge.getBlockEntityOnContraption(level, w.pos());
			if (!(be instanceof KineticBlockEntity kb)) continue;
			float speed = kb.getSpeed();
			if (Math.abs(speed) < 0.5f) continue; // the wheel itself is still spinning up
			// Example: a wheel speed of -64 at an applied 32 gives ratio -2, which also reverses
			// the sign of later drive commands in driveWheels.
			wheelRatio.put(w.pos().asLong(), (double) speed / gov.getAppliedRpm());
		}
		for (VcuHardware.Prop p : scan.props()) {
			RpmGovernorBE gov = governorAt(level, scan.governorFor(p.pos()));
			if (gov == null || Math.abs(gov.getAppliedRpm()) < 2) continue;
			double thrust = thrustAlongAxis(SableBridge.getBlockEntityOnContraption(level, p.pos()), p);
			if (Math.abs(thrust) < 1e-4) continue;
			// Multiplying by the applied RPM makes the result independent of the spin direction:
			// negative thrust at negative RPM still stores +1.
			propSign.put(p.pos().asLong(), (int) Math.signum(thrust * gov.getAppliedRpm()));
		}
	}

	/** Signed thrust along a prop's mounting axis, read from the propeller block; falls back
	 * to {@link SableBridge#propellerThrust} when no prop data is available. */
	private static double thrustAlongAxis(@Nullable BlockEntity be, VcuHardware.Prop p) {
		if (be == null) return 0;
		SableBridge.PropData data = SableBridge.readProp(be);
		if (data != null) {
			V3 dir = new V3(data.thrustDirLocal().x, data.thrustDirLocal().y, data.thrustDirLocal().z);
			// No usable thrust direction reported: fall back to the mounting axis.
			if (dir.length() < 0.5) dir = p.axis();
			// The reported thrust is projected onto the mounting axis, so only the part along that
			// axis counts and its sign says which way the prop pushes.
			return dir.normalized().scale(data.thrustSigned()).dot(p.axis());
		}
		Double thrust = SableBridge.propellerThrust(be);
		// The fallback reports thrust with the opposite sign.
		return thrust == null ? 0 : -thrust;
	}

	@Nullable
	private RpmGovernorBE governorAt(ServerLevel level, @Nullable BlockPos pos) {
		if (pos == null) return null;
		return SableBridge.getBlockEntityOnContraption(level, pos) instanceof RpmGovernorBE gov ? gov : null;
	}

	private static void accumulate(Map<BlockPos, double[]> govQueue, BlockPos govPos, double rpm) {
		// Each entry holds {sum, count}; commandGovernors divides the two to get the average.
		double[] acc = govQueue.computeIfAbsent(govPos, g -> new double[2]);
		acc[0] += rpm;
		acc[1]++;
	}

	// ---- pilot lifecycle ------------------------------------------------------------------

	/** Right click: take the helm, or let it go. */
	public void toggleHelm(ServerPlayer player) {
		if (!(level instanceof ServerLevel sv)) return;

		// The current pilot clicking again lets go of the helm.
		if (armed && pilot != null && pilot.equals(player.getUUID())) {
			disarm(sv, player, "You released the helm.");
			return;
		}
		// Another pilot who is still online and in range keeps the helm; otherwise the helm is
		// treated as free.
		if (armed && pilot != null) {
			ServerPlayer holder = sv.getServer().getPlayerList().getPlayer(pilot);
			if (holder != null && inRange(holder)) {
				player.displayClientMessage(Component.literal(
					holder.getGameProfile().getName() + " has the helm."), true);
				return;
			}
			// The previous pilot is gone or out of range: the helm is free.
		}

		// Rescanning before arming means the onCraft check and the report use fresh hardware; a
		// cooldown of 40 then matches the armed rescan interval.
		rescan(sv);
		scanCooldown = 40;
		if (!scan.onCraft()) {
			// Report why instead of taking the helm.
			tell(player, scan.problems());
			return;
		}

		armed = true;
		pilot = player.getUUID();
		inputBits = 0;
		// Stamping the tick here means the input timeout counts from arming and does not fire on
		// the first tick.
		lastInputTick = sv.getGameTime();
		shaper.reset();
		calibrationTicks = CALIBRATION_TICKS;
		surfaceAngle.clear(); // slew up from the centre
		publish();

		player.sendSystemMessage(Component.literal("You have the helm. Sit in a seat on this craft to fly; right-click again to let go.")
			.withStyle(ChatFormatting.GREEN));
		tell(player, reportLines());
		player.sendSystemMessage(Component.literal("Wrong way? Turn the VCU with a wrench so its screen faces you while you look where the craft should go.")
			.withStyle(ChatFormatting.DARK_GRAY));
	}

	/** Sneak + right-click: step the scheme override none -> scheme 1 -> .. -> none. */
	public void cycleScheme(ServerPlayer player) {
		// With the four constants the switches cover, five clicks go none, first, second, third,
		// fourth, and back to none.
		Scheme[] all = Scheme.values();
		if (schemeOverride == null) {
			schemeOverride = all[0];
		} else if (schemeOverride.ordinal() == all.length - 1) {
			schemeOverride = null;
		} else {
			schemeOverride = all[schemeOverride.ordinal() + 1];
		}
		// Nothing shaped under the previous scheme carries over to the new one.
		shaper.reset();
		// The override is persisted in saveAdditional, so the block is marked dirty.
		setChanged();
		publish();
		tell(player, reportLines());
	}

	public void acceptInput(ServerPlayer player, int bits) {
		// Only the armed pilot, while in range, can change the input.
		if (!armed || pilot == null || !pilot.equals(player.getUUID()) || level == null) return;
		if (!inRange(player)) return;
		// Keeps only the low nine bits of what the client sent.
		inputBits = bits & 0x1ff;
		lastInputTick = level.getGameTime();
	}

	private void disarm(ServerLevel level, @Nullable ServerPlayer player, String message) {
		armed = false;
		pilot = null;
		inputBits = 0;
		shaper.reset();
		// Hardware is released before publish, so the synced report already shows the craft as
		// idle.
		releaseHardware(level);
		publish();
		if (player != null) player.displayClientMessage(Component.literal(message), true);
	}

	/** Hand back everything this controller commanded. */
	private void releaseHardware(ServerLevel level) {
		// Only governors this controller successfully commanded are in the set, and each is
		// released under this controller's id.
		for (BlockPos govPos : ownedGovernors) {
			RpmGovernorBE gov = governorAt(level, govPos);
			if (gov != null) gov.releaseOwnership(controllerId);
		}
		ownedGovernors.clear();

		// Surfaces return to centre.
		for (VcuHardware.Surface s : scan.surfaces()) {
			var be = SableBridge.getBlockEntityOnContraption(level, s.pos());
			// Uses the same assembled-and-locked filter as moveSurfaces, so only surfaces that
			// could have been moved are centred.
			if (be == null || !s.assembled() || !s.locked()) continue;
			VcuActuators.setSwivelAngle(level, be, 0);
		}
		surfaceAngle.clear();

		// Lift signals go to zero.
		setLift(level, 0);
	}

	/** Whether the player is within {@link #PILOT_RANGE} of this block, in world space. */
	private boolean inRange(Player player) {
		// Starts from the block centre in its own coordinates; on a sub-level it is mapped to
		// world space, and otherwise the local position is used as it is.
		Vector3d me = new Vector3d(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
			worldPosition.getZ() + 0.5);
		var access = SableBridge.subLevelAccessOf(this);
		if (access != null) {
			Vector3d world = SableBridge.localToWorld(access, me);
			if (world != null) me = world;
		}
		// Compares squared distances, 48*48 = 2304, so no square root is needed.
		return player.position().distanceToSqr(me.x, me.y, me.z) <= PILOT_RANGE * PILOT_RANGE;
	}

	// ---- the body, and how the hardware reads it ------------------------------------------

	/** The craft's frame: forward from this block's horizontal facing, world up, about the
	 * scanned pivot. */
	BodyFrame frame() {
		Direction facing = getBlockState().getValue(VehicleControlUnitBlock.FACING);
		// Only the X and Z steps of the facing are used, so forward is always horizontal.
		V3 fwd = new V3(facing.getStepX(), 0, facing.getStepZ());
		return BodyFrame.of(fwd, V3.UNIT_Y, scan.pivot());
	}

	Scheme effectiveScheme(BodyFrame f) {
		// Detection runs on every call, so the scheme follows the latest scan unless an override
		// is set.
		return schemeOverride != null ? schemeOverride : Scheme.detect(traits(f));
	}

	private Scheme.Traits traits(BodyFrame f) {
		double verticalT = 0, forwardT = 0, propT = 0;
		for (VcuHardware.Prop p : scan.props()) {
			if (scan.governorFor(p.pos()) == null) continue; // not throttled by a governor
			double s = p.strength();
			propT += s;
			// Strengths are summed by direction; a prop that is neither vertical nor forward adds
			// only to the total.
			if (Math.abs(p.axis().dot(f.up())) > 0.7) verticalT += s;
			if (Math.abs(p.axis().dot(f.forward())) > 0.7) forwardT += s;
		}
		boolean rollSurfaces = false, pitchSurfaces = false;
		// Both flags must be set by some surfaces before the traits report roll-and-pitch control.
		for (double[] g : surfaceGains) {
			rollSurfaces |= g[Axis6.ROLL.index()] != 0;
			pitchSurfaces |= g[Axis6.PITCH.index()] != 0;
		}
		int managed = (int) scan.wheels().stream().filter(w -> scan.governorFor(w.pos()) != null).count();
		return new Scheme.Traits(scan.wheels().size(), managed, scan.surfaces().size(),
			rollSurfaces && pitchSurfaces, scan.lifts().size(), verticalT, forwardT, propT);
	}

	// ---- reports --------------------------------------------------------------------------

	/** Scheme, key help, what was found, and up to a handful of problems. */
	private List<String> reportLines() {
		List<String> out = new ArrayList<>();
		Scheme s = effectiveScheme(frame());
		// The label says whether the scheme was detected or set by hand.
		out.add("Keys: " + s.label() + (schemeOverride == null ? " (picked from the hardware)" : " (set by hand, sneak-right-click to change)"));
		out.add(keyHelp(s));

		long wheels = scan.wheels().stream().filter(w -> scan.governorFor(w.pos()) != null).count();
		long props = scan.props().stream().filter(p -> scan.governorFor(p.pos()) != null).count();
		out.add(String.format(Locale.ROOT,
			"Found: %d wheel(s), %d driven; %d prop(s), %d throttled; %d surface(s); %d burner(s)/vent(s); %d governor(s)",
			scan.wheels().size(), wheels, scan.props().size(), props, scan.surfaces().size(),
			scan.lifts().size(), scan.usedGovernors().size()));

		int shown = 0;
		// Scan problems are capped at five; runtime problems fill any slots left up to six, since
		// the counter keeps rising for skipped scan problems.
		for (String p : scan.problems()) { if (shown++ < 5) out.add("! " + p); }
		for (String p : runtimeProblems) { if (shown++ < 6) out.add("! " + p); }
		return out;
	}

	private static String keyHelp(Scheme s) {
		// The switch has no default, so adding a Scheme constant requires a branch here and in
		// statusLine.
		return switch (s) {
			case GROUND -> "W/S drive, A/D steer, Space/C lift, Z/X strafe, Sprint fires the jets";
			case AIRSHIP -> "W/S push, A/D turn, Space/C lift (stays set), Z/X strafe, Sprint boost";
			case PLANE -> "W/S dive/climb, A/D roll, Z/X rudder, Space/C throttle (stays set), Sprint boost";
			case HOVER -> "W/S tilt or push, A/D roll, Z/X turn, Space/C lift (stays set), Sprint boost";
		};
	}

	private String statusLine(Scheme s, InputShaper.Demand d) {
		double[] a = d.axes();
		String inputs = switch (s) {
			case GROUND -> "drive " + pct(d.wheelThrottle()) + "  steer " + pct(d.wheelSteer()) + "  lift " + pct(d.lift());
			case AIRSHIP -> "push " + pct(a[Axis6.FORWARD.index()]) + "  turn " + pct(a[Axis6.YAW.index()]) + "  lift " + pct(d.lift());
			case PLANE -> "throttle " + pct(a[Axis6.FORWARD.index()]) + "  pitch " + pct(a[Axis6.PITCH.index()])
				+ "  roll " + pct(a[Axis6.ROLL.index()]) + "  rudder " + pct(a[Axis6.YAW.index()]);
			case HOVER -> "lift " + pct(a[Axis6.UP.index()]) + "  pitch " + pct(a[Axis6.PITCH.index()])
				+ "  roll " + pct(a[Axis6.ROLL.index()]) + "  turn " + pct(a[Axis6.YAW.index()]);
		};
		String line = "VCU " + s.label() + " | " + inputs + (d.boost() ? " | BOOST" : "");
		// Only the first runtime problem fits on the action-bar line.
		if (!runtimeProblems.isEmpty()) line += " | " + runtimeProblems.get(0);
		return line;
	}

	private static String pct(double v) {
		// Example: 0.456 prints as "+46%" and -0.3 as "-30%".
		return String.format(Locale.ROOT, "%+d%%", Math.round(v * 100));
	}

	private static void tell(ServerPlayer player, List<String> lines) {
		for (String line : lines) {
			player.sendSystemMessage(Component.literal(line)
				.withStyle(line.startsWith("!") ? ChatFormatting.GOLD : ChatFormatting.GRAY));
		}
	}

	// ---- goggle readout mirror ------------------------------------------------------------

	private void publish() {
		syncArmed = armed;
		syncPilot = pilot;
		// An immutable snapshot, so later changes to the report lists do not alter what is synced.
		syncLines = List.copyOf(reportLines());
		setChanged();
		if (level != null && !level.isClientSide) {
			// Sends a block update so clients receive getUpdatePacket, which carries the mirror
			// fields through getUpdateTag.
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	@Override
	public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
		tooltip.add(Component.literal("    Vehicle Control Unit").withStyle(ChatFormatting.WHITE));

		String who = "nobody";
		if (syncPilot != null && level != null) {
			Player member = level.getPlayerByUUID(syncPilot);
			// The client may not have the pilot loaded, in which case the name falls back to
			// "someone".
			who = member != null ? member.getGameProfile().getName() : "someone";
		}
		tooltip.add(Component.literal("    " + (syncArmed ? "Flying, helm: " + who : "Idle, right-click to take the helm"))
			.withStyle(syncArmed ? ChatFormatting.GREEN : ChatFormatting.GRAY));

		for (String line : syncLines) {
			tooltip.add(Component.literal("    " + line)
				.withStyle(line.startsWith("!") ? ChatFormatting.GOLD : ChatFormatting.GRAY));
		}
		return true;
	}

	/**
	 * Client-side: the loaded VCU whose synced helm state names this player, or null.
	 */
	@Nullable
	public static VehicleControlUnitBE clientPilotedBy(UUID player) {
		// Iterating a synchronized set needs a lock on the set itself.
		synchronized (CLIENT_INSTANCES) {
			for (VehicleControlUnitBE vcu : CLIENT_INSTANCES) {
				if (!vcu.isRemoved() && vcu.syncArmed && player.equals(vcu.syncPilot)) return vcu;
			}
		}
		return null;
	}

	@Override
	public void onLoad() {
		super.onLoad();
		// Only client instances are registered, because clientPilotedBy reads only the synced
		// mirror.
		if (level != null && level.isClientSide) CLIENT_INSTANCES.add(this);
	}

	@Override
	public void setRemoved() {
		if (level instanceof ServerLevel sv) {
			// Let go of any hardware still held.
			if (armed) { armed = false; releaseHardware(sv); }
		}
		// Removed on both sides; on the server this is a no-op.
		CLIENT_INSTANCES.remove(this);
		super.setRemoved();
	}

	// ---- persistence ----------------------------------------------------------------------

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		tag.putUUID("ControllerId", controllerId);
		if (schemeOverride != null) tag.putString("Scheme", schemeOverride.name());

		CompoundTag ratios = new CompoundTag();
		// Positions are stored as their long value written as a string key, since NBT keys must be
		// strings.
		wheelRatio.forEach((pos, ratio) -> ratios.putDouble(Long.toString(pos), ratio));
		tag.put("WheelRatio", ratios);

		CompoundTag signs = new CompoundTag();
		propSign.forEach((pos, sign) -> signs.putInt(Long.toString(pos), sign));
		tag.put("PropSign", signs);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		if (tag.hasUUID("ControllerId")) controllerId = tag.getUUID("ControllerId");
		// Cleared first, so a tag without Scheme removes any previous override instead of keeping
		// it.
		schemeOverride = null;
		if (tag.contains("Scheme")) {
			// An unknown scheme name leaves the override null, which falls back to detection.
			try { schemeOverride = Scheme.valueOf(tag.getString("Scheme")); }
			catch (IllegalArgumentException ignored) {}
		}

		wheelRatio.clear();
		CompoundTag ratios = tag.getCompound("WheelRatio");
		for (String key : ratios.getAllKeys()) {
			// Keys that are not numbers are skipped instead of failing the whole load.
			try { wheelRatio.put(Long.parseLong(key), ratios.getDouble(key)); }
			catch (NumberFormatException ignored) {}
		}
		propSign.clear();
		CompoundTag signs = tag.getCompound("PropSign");
		for (String key : signs.getAllKeys()) {
			try { propSign.put(Long.parseLong(key), signs.getInt(key)); }
			catch (NumberFormatException ignored) {}
		}

		// Only the update tag carries SyncLines, so saved data never overwrites the mirror and
		// client updates set it in full.
		if (tag.contains("SyncLines")) {
			syncArmed = tag.getBoolean("SyncArmed");
			syncPilot = tag.hasUUID("SyncPilot") ? tag.getUUID("SyncPilot") : null;
			List<String> lines = new ArrayList<>();
			for (Tag t : tag.getList("SyncLines", Tag.TAG_STRING)) lines.add(t.getAsString());
			syncLines = List.copyOf(lines);
		}
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// The normal save data plus the mirror fields, so a client gets both configuration and the
		// goggle report.
		CompoundTag tag = saveWithoutMetadata(registries);
		tag.putBoolean("SyncArmed", syncArmed);
		if (syncPilot != null) tag.putUUID("SyncPilot", syncPilot);
		ListTag lines = new ListTag();
		for (String line : syncLines) lines.add(StringTag.valueOf(line));
		tag.put("SyncLines", lines);
		return tag;
	}

	@Nullable
	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		// The packet carries the tag from getUpdateTag.
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
