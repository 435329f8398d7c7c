/*
 * Runs the whole scene up front: play steps a level-free model for the given number of ticks and
 * returns one Frame per tick, for the scene's models and diagram to read by tick. Each tick
 * applies scheduled settings and swings the car's collectors in substeps to find the section under
 * each shoe. It then moves FE between each wired feeder's buffer and its station as the previous
 * tick's plan allows, replans each feeder, and runs RailTick on the feeders on the rail and the
 * car. The deltas update buffers and car FE, and section views, shoes and feeder frames are built
 * from them. All mutable state lives inside play, so each call starts from the authored values.
 */
package com.alsator.client.ponder.powertrack;

import com.alsator.power.CableTier;
import com.alsator.power.PortableFeDirectionLock;
import com.alsator.powertrack.CollectorGeometry;
import com.alsator.powertrack.SectionView;
import com.alsator.powertrack.core.CollectorPose;
import com.alsator.powertrack.core.CollectorSwing;
import com.alsator.powertrack.core.FeederLamp;
import com.alsator.powertrack.core.FeederPlan;
import com.alsator.powertrack.core.RailLayout;
import com.alsator.powertrack.core.RailPower;
import com.alsator.powertrack.core.RailTick;
import com.alsator.powertrack.core.SectionExchange;
import com.alsator.powertrack.core.SectionGraph;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Simulates a power rail scene tick by tick, without a level, using {@link RailTick}
 * and {@link FeederPlan}, and records the frames the scene's models and diagram draw from.
 */
public final class RailStory {

	/** Ticks after the car last exchanged FE during which a new shoe contact arcs. */
	public static final int LOAD_MEMORY = 40;

	/** Collector swing substeps per tick. */
	public static final int SUB_STEPS = 3;

	/** How far from a shoe the rail is looked for. */
	public static final double REACH = 0.28125;

	/**
	 * capacity caps the FE feeders return to the station; stored is only the starting value, which
	 * play copies into its own array.
	 */
	public record Station(int capacity, int stored) {}

	/**
	 * station indexes the stations list, and lo, hi and at place the feeder on an edge for
	 * sectionAt. It exchanges with its station only from tick wiredAt on.
	 */
	public record FeederIn(int station, int lo, int hi, double at, int wiredAt) {}

	/**
	 * Applied at the start of its tick to the feeder at index feeder. Applying a setting also puts
	 * that feeder on the rail for the rest of the run.
	 */
	public record Setting(int tick, int feeder, FeederPlan.Mode mode, int dialFe, int floorPct) {}

	/** The car: its collectors' offsets, the run it follows and the tick it joins the rail. */
	public record CarIn(int capacity, int stored, int authoredX, int[] collectors, CarRun run, int from) {
		/** X of collector {@code i}'s centre with the car moved by {@code d}. */
		public double centreX(int i, double d) {
			// For example, authoredX 10, offset 3 and d 1.25 give 14.75; the 0.5 puts the
			// collector at the middle of its block.
			return authoredX + collectors[i] + 0.5 + d;
		}
	}

	/** A collector shoe in one frame: its swing, contact, position and whether it arcs. */
	public record Shoe(double angle, double angleOld, boolean touching, int section,
		double x, double y, double z, double railTop, boolean arc) {}

	/** One feeder in one frame. */
	public record FeederFrame(FeederPlan.Mode mode, int dialFe, int floorPct, int buffer,
		FeederPlan.Reason reason, int railFlow, int lamp, SectionView view,
		boolean autoSupplying,
		boolean floorHolding, int circuitFlow,
		/** The station's stored FE after this frame's charging. */
		int stationStored) {}

	/** One tick. {@code carXOld} is the car's offset one tick earlier. */
	public record Frame(int tick, double carX, double carXOld, Shoe[] shoes, int carStored, int carFlow,
		int carSection, FeederFrame[] feeders, SectionView[] sections) {}

	private final RailLayout layout;
	private final List<Station> stations;
	private final List<FeederIn> feeders;
	private final List<Setting> settings;
	private final CarIn car;
	/**
	 * Block Y of the collectors' hanging points; hangs sit half a block above it.
	 */
	private final int collectorY;
	/**
	 * Block Z of the car's line; hang points sit at the centre of this block.
	 */
	private final int lineZ;
	/**
	 * Base value from which play derives the section ceiling, the collector rate and the station
	 * supply rate.
	 */
	private final int base;

	public RailStory(RailLayout layout, List<Station> stations, List<FeederIn> feeders,
					 List<Setting> settings, CarIn car, int collectorY, int lineZ, int base) {
		this.layout = layout;
		this.stations = stations;
		this.feeders = feeders;
		this.settings = settings;
		this.car = car;
		this.collectorY = collectorY;
		this.lineZ = lineZ;
		this.base = base;
	}

	/** One feeder's state across the frames. */
	private static final class FeederState {
		/**
		 * Defaults hold until a Setting arrives: supply mode, floor at 50, off the rail and no
		 * plan. play sets dialFe to the section ceiling.
		 */
		FeederPlan.Mode mode = FeederPlan.Mode.SUPPLY;
		int dialFe; int floorPct = 50; int buffer;
		boolean floorHolding; boolean autoSupplying = true;
		/**
		 * plan is the previous tick's FeederPlan output. The charging step reads it before this
		 * tick replans.
		 */
		FeederPlan.Plan plan; boolean onRail;
	}

	public List<Frame> play(int ticks) {
		final int sectionMax  = RailPower.sectionCeiling(base);
		final int collectMax  = RailPower.collectorRate(base);
		final int supplyFe    = CableTier.SURFACE.rate(base);
		final int sectionCount = layout.sections().sectionCount();

		int[] stored = new int[stations.size()];
		// Station stores are copied, so repeated calls start from the same values.
		for (int i = 0; i < stored.length; i++) stored[i] = stations.get(i).stored();
		FeederState[] feederState = new FeederState[feeders.size()];
		for (int f = 0; f < feederState.length; f++) {
			feederState[f] = new FeederState();
			feederState[f].dialFe = sectionMax;
		}

		// With no car there are no shoes, so the per-shoe loops that read car never run.
		final int shoeCount = car == null ? 0 : car.collectors().length;
		CollectorSwing[] swing = new CollectorSwing[shoeCount];
		double[] angle    = new double[shoeCount];
		boolean[] grounded = new boolean[shoeCount];
		for (int i = 0; i < shoeCount; i++) swing[i] = new CollectorSwing();

		int carFe = car == null ? 0 : car.stored();
		// Starting far in the past keeps rolling false until the car first exchanges FE. Halving
		// Integer.MIN_VALUE keeps tick - motionTick from overflowing.
		int motionTick = Integer.MIN_VALUE / 2;
		PortableFeDirectionLock lock = new PortableFeDirectionLock();
		List<Frame> frames = new ArrayList<>(ticks);

		double prevCarX = car == null ? 0 : car.run().at(0);

		for (int tick = 0; tick < ticks; tick++) {
			// Settings scheduled for this tick.
			for (Setting setting : settings) {
				// Several settings can fall on one tick; for the same feeder, the later one in the
				// list wins.
				if (setting.tick() == tick) {
					FeederState fs = feederState[setting.feeder()];
					fs.mode = setting.mode();
					fs.dialFe = setting.dialFe();
					fs.floorPct = setting.floorPct();
					fs.onRail = true;
				}
			}

			double carX = car == null ? 0 : car.run().at(tick);

			// Swing each collector in substeps between last tick's and this tick's car
			// position, then find the rail under its shoe.
			double[] angleOld = angle.clone();
			int[] shoeSection = new int[shoeCount]; boolean[] touching = new boolean[shoeCount];
			double[][] shoeXYZ = new double[shoeCount][]; double[] railTopAt = new double[shoeCount];
			for (int i = 0; i < shoeCount; i++) {
				int trailSign = PowerTrackStage.trailSign(car.collectors()[i]);
				Vec3 fwd = new Vec3(trailSign, 0, 0);
				CollectorPose.Rest rest = null;
				for (int s = 1; s <= SUB_STEPS; s++) {
					// Substep s places the collector s/3 of the way from last tick's car position
					// to this one; e.g. 0 to 0.3 gives 0.1, 0.2 and 0.3. Swing time adds 0.05 per
					// tick and 1/60 per substep, so the last substep reaches the next tick's start
					// time.
					double x = car.centreX(i, prevCarX + (carX - prevCarX) * s / SUB_STEPS);
					Vec3 hang = new Vec3(x, collectorY + 0.5, lineZ + 0.5);
					rest = CollectorGeometry.rest(hang, fwd, collectorY, this::railTopAt);
					angle[i] = swing[i].step(tick * 0.05 + s / 60.0, rest.angleDeg(), rest.touching());
				}
				Vec3 hang = new Vec3(car.centreX(i, carX), collectorY + 0.5, lineZ + 0.5);
				// The shoe is placed from the final substep's angle at this tick's car position. A
				// section counts only when the swing reports touching and the layout hit reports
				// contact; otherwise it is -1.
				Vec3 shoe = CollectorGeometry.shoeAt(hang, fwd, rest.angleDeg());
				RailLayout.Hit hit = layout.nearest(shoe.x, shoe.y, shoe.z, REACH, 1.0, 2.0);
				touching[i] = rest.touching();
				shoeSection[i] = rest.touching() && hit != null && hit.contact()
					? hit.section() : -1;
				railTopAt[i] = hit != null && hit.contact() ? hit.railTopY() : Double.NaN;
				shoeXYZ[i] = new double[] { shoe.x, shoe.y, shoe.z };
			}

			// Each wired feeder charges its buffer from its station, or returns FE to it,
			// as last tick's plan allows.
			int[] buffered = new int[feederState.length];
			for (int f = 0; f < feederState.length; f++) {
				FeederState state = feederState[f];
				int station = feeders.get(f).station();
				// No plan yet, which is always so on tick 0, or a feeder not yet wired: there is
				// no exchange and buffered stays 0.
				if (state.plan == null || tick < feeders.get(f).wiredAt()) {
					continue;
				} else if (state.plan.chargeOpen()) {
					// Charging fills the buffer toward the dial's capacity, capped by the supply
					// rate and the station's store. For example, capacity 1000, buffer 800, supply
					// 150 and station 90 move 90.
					int deposit = Math.max(0, FeederPlan.bufferCapacity(state.dialFe) - state.buffer);
					int step = Math.min(Math.min(deposit, supplyFe), stored[station]);
					stored[station] = stored[station] - step;
					state.buffer = state.buffer + step;
					buffered[f] = step;
				} else if (state.plan.offersToGrid()) {
					int room = stations.get(station).capacity() - stored[station];
					// Returning FE is capped by the buffer, the supply rate and the station's free
					// room, and a full station takes nothing. The amount is recorded as negative.
					int step = Math.min(Math.min(state.buffer, supplyFe), Math.max(0, room));
					stored[station] = stored[station] + step;
					state.buffer = state.buffer - step;
					buffered[f] = -step;
				}
			}

			// Plan each feeder and hand the ones on the rail to the rail tick.
			List<RailTick.FeederIn> feedersIn = new ArrayList<>();
			int[] lampOf = new int[feederState.length];
			int[] machineSection = new int[feederState.length];
			for (int f = 0; f < feederState.length; f++) {
				FeederState state = feederState[f];
				FeederIn feeder = feeders.get(f);
				Station station = stations.get(feeder.station());
				boolean wired = tick >= feeder.wiredAt();
				// Unwired feeders plan as if their station held nothing and had no capacity.
				state.plan = FeederPlan.plan(new FeederPlan.Input(
					state.mode, state.onRail, false, state.dialFe, state.buffer,
					wired ? stored[feeder.station()] : 0, wired ? station.capacity() : 0,
					state.floorPct, state.floorHolding, state.autoSupplying));
				state.floorHolding = state.plan.floorHolding();
				state.autoSupplying = state.plan.autoSupplying();
				// Feeders off the rail still get a plan, so their holding flags keep updating, but
				// they get no section and are not passed to the rail tick.
				machineSection[f] = state.onRail
					? layout.sections().sectionAt(feeder.lo(), feeder.hi(), feeder.at()) : -1;
				if (!state.onRail) continue;
				int buffer = FeederPlan.bufferCapacity(state.dialFe);
				// The amount offered is the plan's limit capped by the buffer; the room accepted
				// is the plan's limit capped by free buffer space.
				int available = Math.max(0, Math.min(state.plan.railAvailable(), state.buffer));
				int space = Math.max(0, Math.min(state.plan.railRoom(), buffer - state.buffer));
				lampOf[f] = FeederLamp.of(state.plan.role(), available, space);
				feedersIn.add(new RailTick.FeederIn(machineSection[f],
					new SectionExchange.Feeder(f, state.plan.role(), available, space, state.plan.trainFloorPct())));
			}
			List<RailTick.CarIn> carIn = new ArrayList<>();
			// The car takes part from tick from(), as a single car carrying this tick's shoe
			// sections.
			boolean resting = car != null && tick >= car.from();
			if (resting) {
				carIn.add(new RailTick.CarIn(1, shoeSection, carFe, car.capacity(), true, true));
			}
			RailTick.Result tissue = RailTick.run(feedersIn, carIn, sectionCount, sectionMax,
				collectMax, lock, tick);

			// Apply the rail tick's results to the feeders on the rail and the car.
			int[] draw = new int[feederState.length];
			int ii = 0;
			for (int f = 0; f < feederState.length; f++) {
				if (!feederState[f].onRail) continue;
				// feederDelta lists only the feeders passed to RailTick, in the same order, so ii
				// advances only for feeders on the rail. A positive draw means FE left the buffer.
				int amount = tissue.feederDelta()[ii++];
				feederState[f].buffer = feederState[f].buffer + amount;
				draw[f] = -amount;
			}
			int carGain = resting ? tissue.carDelta()[0] : 0;
			carFe = carFe + carGain;
			int carSection = resting ? tissue.carSection()[0] : -1;
			// A new contact only arcs while the car has exchanged FE recently.
			boolean rolling = tick - motionTick <= LOAD_MEMORY;
			if (carGain != 0) motionTick = tick;

			SectionView[] sections = new SectionView[sectionCount];
			// Each section's view counts the feeders on it, marks the car's section, and takes
			// rail flow from the section's plan, or 0 where there is none.
			for (int s = 0; s < sectionCount; s++) {
				List<SectionExchange.Feeder> here = new ArrayList<>();
				for (RailTick.FeederIn feeder : feedersIn) {
					if (feeder.section() == s) here.add(feeder.feeder());
				}
				SectionExchange.Plan plan = tissue.plans()[s];
				sections[s] = new SectionView(SectionExchange.energised(here).ordinal(),
					here.size(), carSection == s ? 1 : 0, plan == null ? 0 : plan.railFlow());
			}
			Shoe[] shoes = new Shoe[shoeCount];
			for (int i = 0; i < shoeCount; i++) {
				boolean sparking = false;
				// A shoe arcs only on the tick it goes from not touching to touching, while
				// rolling, on a section whose state is 2 or 3.
				if (touching[i] && !grounded[i] && rolling && shoeSection[i] >= 0) {
					int state = sections[shoeSection[i]].state();
					sparking = state == 2 || state == 3;
				}
				grounded[i] = touching[i];
				shoes[i] = new Shoe(angle[i], angleOld[i], touching[i], shoeSection[i],
					shoeXYZ[i][0], shoeXYZ[i][1], shoeXYZ[i][2], railTopAt[i], sparking);
			}
			FeederFrame[] fframes = new FeederFrame[feederState.length];
			for (int f = 0; f < feederState.length; f++) {
				FeederState state = feederState[f];
				FeederIn feeder = feeders.get(f);
				// Off-rail feeders report NO_RAIL, lamp 0 and no section view. circuitFlow is this
				// tick's station exchange, and stationStored is read after that exchange.
				fframes[f] = new FeederFrame(state.mode, state.dialFe, state.floorPct, state.buffer,
					state.onRail ? state.plan.reason() : FeederPlan.Reason.NO_RAIL, draw[f],
					state.onRail ? lampOf[f] : 0,
					machineSection[f] >= 0 ? sections[machineSection[f]] : SectionView.NONE,
					state.autoSupplying, state.floorHolding, buffered[f], stored[feeder.station()]);
			}
			frames.add(new Frame(tick, carX, prevCarX, shoes, carFe, carGain, carSection, fframes, sections));
			// This becomes carXOld in the next frame, which SceneRailHook blends with the partial
			// tick.
			prevCarX = carX;
		}
		return frames;
	}

	private double railTopAt(Vec3 shoe) {
		// Passed to CollectorGeometry.rest. It returns the rail top near a point, or NaN when
		// there is no contact, with the same reach and limits as the shoe hit test.
		RailLayout.Hit hit = layout.nearest(shoe.x, shoe.y, shoe.z, REACH, 1.0, 2.0);
		return hit != null && hit.contact() ? hit.railTopY() : Double.NaN;
	}

	/** The view of the section just before ({@code below}) or just after {@code at} on the
	 *  edge {@code lo}-{@code hi}, or {@link SectionView#NONE} if there is none. */
	public static SectionView lampView(SectionView[] sections, SectionGraph graph,
									   int lo, int hi, double at, boolean below) {
		// Stepping 0.01 to one side makes a point exactly on a section boundary pick the intended
		// side. Out-of-range indexes and missing views fall back to NONE.
		int section = graph.sectionAt(lo, hi, below ? at - 0.01 : at + 0.01);
		return section >= 0 && section < sections.length && sections[section] != null
			? sections[section] : SectionView.NONE;
	}
}
