/*
 * Builds the three Ponder scenes for the Aerial: the first flight, holding an altitude, and the
 * engine telegraph. Each scene turns a chapter script into a recorded flight, wraps it in a
 * FlightRig, and then walks a per-scene Clock forward. Along the way it shows the ship piece by
 * piece and schedules overlays, marks, labels and machine animations at absolute scene ticks. Most
 * instructions take a start tick and a length worked out as end minus clock.now, so each must be
 * added while the clock stands at its intended start. Cues must also come in rising tick order,
 * because the clock never moves back.
 */
package com.alsator.client;

import com.alsator.CreateStats;
import com.alsator.client.ponder.AerialStage;
import com.alsator.client.ponder.Ease;
import com.alsator.client.ponder.FlightRig;
import com.alsator.client.ponder.Labels;
import com.alsator.client.ponder.Machines;
import com.alsator.client.ponder.Marks;
import com.alsator.client.ponder.Motion;
import com.alsator.client.ponder.ShadowFade;
import com.alsator.vccmk4.air.core.AerialPonderChapters;
import com.alsator.vccmk4.air.core.AerialPonderFlight;
import com.alsator.vccmk4.air.core.AerialSetup;
import com.alsator.vccmk4.air.core.Telegraph;
import com.alsator.vccmk4.client.Vcc4Keys;
import com.alsator.vccmk4.core.Control;
import com.alsator.vccmk4.core.Keymap;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntFunction;
import java.util.function.IntToDoubleFunction;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.ParrotPose;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * The Ponder scenes for the VCC Mk IV Aerial, each played against a recorded flight
 * from {@link AerialPonderFlight}.
 */
public final class AerialScenes {

	/** Propeller speed at full push. */
	private static final double PROP_RPM = 64;

	/**
	 * A static holder of scene builders; it is never instantiated.
	 */
	private AerialScenes() { }

	/** The one timeline every scene builds on: a cursor that knows where it stands. */
	private static final class Clock {

		/** The moment on the scene timeline; everything else places itself against it. */
		int now;

		/**
		 * Every wait in a scene goes through here, so that now stays equal to the builder's own
		 * timeline; a bare scene.idle would leave the clock behind.
		 */
		void idle(CreateSceneBuilder scene, int ticks) {
			scene.idle(ticks);
			now += ticks;
		}

		/**
		 * Moves to an absolute tick by idling the difference; for example, with now at 59,
		 * until(80) idles 21. A tick equal to now does nothing, and a tick already passed is
		 * logged and skipped, because idle cannot go backwards.
		 */
		void until(CreateSceneBuilder scene, int tick) {
			if (tick < now) {
				CreateStats.LOGGER.warn("[Ponder] VCC Mk IV Aerial cue {} is behind "
						+ "the scene clock {}", tick, now);
				return;
			}
			if (tick > now) {
				idle(scene, tick - now);
			}
		}
	}

	// --- scene shells ------------------------------------------------------

	private static CreateSceneBuilder stage(SceneBuilder scene, String title, String subtitle) {
		// A 12 by 12 base plate from the origin, matching the selection that plate() returns,
		// viewed at 0.6 scale and lowered by two.
		CreateSceneBuilder builder = new CreateSceneBuilder(scene);
		builder.title(title, subtitle);
		builder.configureBasePlate(0, 0, 12);
		builder.scaleSceneView(0.6f);
		builder.setSceneOffsetY(-2f);
		return builder;
	}

	/** As {@link #stage}, but zoomed out and lowered, with room to fly up into. */
	private static CreateSceneBuilder tallStage(SceneBuilder scene, String title, String subtitle) {
		// Calls stage first and then overrides its scale and offset, so the title and base plate
		// stay the same.
		CreateSceneBuilder builder = stage(scene, title, subtitle);
		builder.scaleSceneView(0.55f);
		builder.setSceneOffsetY(-3f);
		return builder;
	}

	// --- world -------------------------------------------------------------

	private static BlockPos pos(int[] point) {
		// Points are x, y, z triples; only the first three entries are read.
		return new BlockPos(point[0], point[1], point[2]);
	}

	private static Vec3 centre(int[] point) {
		// The centre of the block at that point, so that a point 3, 1, 4 gives 3.5, 1.5, 4.5.
		return new Vec3(point[0] + 0.5, point[1] + 0.5, point[2] + 0.5);
	}

	/**
	 * AerialStage.COM as a Vec3; this is the point each scene hands to its FlightRig.
	 */
	private static Vec3 com() {
		return new Vec3(AerialStage.COM[0], AerialStage.COM[1], AerialStage.COM[2]);
	}

	private static Selection box(SceneBuildingUtil util,
			int x0, int y0, int z0, int x1, int y1, int z1) {
		return util.select().fromTo(x0, y0, z0, x1, y1, z1);
	}

	/**
	 * Needs at least one point, since blocks[0] is read before the loop; each further point is
	 * added to the same selection.
	 */
	private static Selection at(SceneBuildingUtil util, int[]... blocks) {
		Selection selection = util.select().position(pos(blocks[0]));
		for (int i = 1; i < blocks.length; i++) {
			selection = selection.add(util.select().position(pos(blocks[i])));
		}
		return selection;
	}

	private static Selection plate(SceneBuildingUtil util) {
		// The single layer of the base plate at y = 0, covering x and z from 0 to 11.
		return box(util, 0, 0, 0, 11, 0, 11);
	}

	private static Selection portWall(SceneBuildingUtil util) {
		int[] min = AerialStage.PORT_WALL_MIN;
		int[] max = AerialStage.PORT_WALL_MAX;
		return box(util, min[0], min[1], min[2], max[0], max[1], max[2]);
	}

	// --- builders ----------------------------------------------------------

	/**
	 * Show the ship piece by piece, moving with the flight, and return the hull's link
	 * and the link of the port wall shown as its own section.
	 *
	 * <p>With {@code wholeHull} the port wall is merged into the hull, and the second
	 * link is null.
	 */
	private static ElementLink<WorldSectionElement>[] buildShip(CreateSceneBuilder scene,
			SceneBuildingUtil util, Clock clock, FlightRig rig, int settle, boolean wholeHull) {
		// The independent section is the hull's handle for the whole scene.
		ElementLink<WorldSectionElement> hull = scene.world().showIndependentSection(
				box(util, 2, 1, 4, 8, 2, 6).add(box(util, 9, 2, 4, 9, 2, 6)), Direction.DOWN);
		// The hull link is registered with the rig before Motion.ship is added, and every later
		// piece merges into this same link.
		rig.ship(hull);
		// settle is an absolute tick, so the motion lasts from now until settle, whatever this
		// builder has already idled.
		scene.addInstruction(Motion.ship(rig, clock.now, settle - clock.now));
		// The idles in this method add up to 49 ticks, so a caller that enters at tick 10 leaves
		// at tick 59.
		clock.idle(scene, 4);
		scene.world().showSectionAndMerge(
				box(util, 3, 3, 4, 3, 3, 6).add(at(util, AerialStage.ENGINE)),
				Direction.DOWN, hull);
		clock.idle(scene, 3);
		scene.world().showSectionAndMerge(
				at(util, AerialStage.GOVERNOR_PORT, AerialStage.GOVERNOR_STARBOARD),
				Direction.DOWN, hull);
		clock.idle(scene, 3);
		scene.world().showSectionAndMerge(
				at(util, AerialStage.BURNER_AFT, AerialStage.ASSEMBLER, AerialStage.BURNER_FORE),
				Direction.DOWN, hull);
		clock.idle(scene, 3);
		scene.world().showSectionAndMerge(
				box(util, 4, 3, 4, 4, 4, 4).add(box(util, 4, 3, 6, 4, 4, 6))
						.add(box(util, 8, 3, 4, 8, 4, 4)).add(box(util, 8, 3, 6, 8, 4, 6))
						.add(box(util, 3, 4, 4, 3, 4, 4)).add(box(util, 3, 4, 6, 3, 4, 6)),
				Direction.DOWN, hull);
		clock.idle(scene, 4);
		scene.world().showSectionAndMerge(box(util, 2, 5, 4, 10, 5, 6), Direction.DOWN, hull);
		clock.idle(scene, 3);
		// A separate port wall can be taken off later without touching the hull.
		Selection deck = box(util, 2, 6, 3, 10, 6, 7);
		Selection gunwale = box(util, 2, 7, 3, 10, 7, 7);
		if (!wholeHull) {
			// Taking the port wall cells out of the deck and gunwale keeps them out of the hull,
			// so they are not shown twice when the wall appears as its own section.
			deck = deck.substract(portWall(util));
			gunwale = gunwale.substract(portWall(util));
		}
		scene.world().showSectionAndMerge(deck, Direction.DOWN, hull);
		ElementLink<WorldSectionElement> portWall;
		if (wholeHull) {
			portWall = null;
		} else {
			// The separate wall is moved by the same shipOffset as the hull over the same span, so
			// it stays in place on the ship while it remains independent.
			portWall = scene.world().showIndependentSection(portWall(util), Direction.DOWN);
			scene.addInstruction(Motion.offsets(rig, portWall,
					hullTime -> rig.shipOffset(hullTime),
					clock.now, settle - clock.now));
		}
		clock.idle(scene, 3);
		scene.world().showSectionAndMerge(gunwale, Direction.DOWN, hull);
		clock.idle(scene, 3);
		scene.world().showSectionAndMerge(box(util, 3, 8, 4, 9, 8, 6), Direction.DOWN, hull);
		clock.idle(scene, 4);
		scene.world().showSectionAndMerge(at(util, AerialStage.PROP_PORT, AerialStage.PROP_STARBOARD),
				Direction.EAST, hull);
		clock.idle(scene, 3);
		scene.world().showSectionAndMerge(box(util, 0, 6, 5, 1, 8, 5), Direction.EAST, hull);
		clock.idle(scene, 3);
		scene.world().showSectionAndMerge(at(util, AerialStage.LAMP_AMBER),
				Direction.DOWN, hull);
		clock.idle(scene, 2);
		scene.world().showSectionAndMerge(at(util, AerialStage.LAMP_RED),
				Direction.SOUTH, hull);
		clock.idle(scene, 2);
		scene.world().showSectionAndMerge(at(util, AerialStage.LAMP_WHITE),
				Direction.UP, hull);
		clock.idle(scene, 3);
		scene.world().showSectionAndMerge(at(util, AerialStage.SEAT),
				Direction.DOWN, hull);
		clock.idle(scene, 6);
		scene.world().showSectionAndMerge(at(util, AerialStage.AERIAL),
				Direction.DOWN, hull);
		// Java cannot create a generic array, so a wildcard array is cast to the raw type; entry 0
		// is the hull, and entry 1 is null when wholeHull is set.
		return (ElementLink[]) new ElementLink<?>[] { hull, portWall };
	}

	// --- machines ----------------------------------------------------------

	/** The aft and fore burners. */
	private static List<BlockPos> burners() {
		// Aft comes first and fore second; the shimmer in the first scene uses the same order,
		// pairing signal 0 with aft and signal 1 with fore.
		return List.of(pos(AerialStage.BURNER_AFT), pos(AerialStage.BURNER_FORE));
	}

	private static List<Machines.Lamp> lamps() {
		return List.of(
				new Machines.Lamp(pos(AerialStage.LAMP_RED), 1, AerialStage.redJob()),
				new Machines.Lamp(pos(AerialStage.LAMP_AMBER), 2, AerialStage.amberJob()),
				new Machines.Lamp(pos(AerialStage.LAMP_WHITE), 0, AerialStage.whiteJob()));
	}

	// --- labels and positions ----------------------------------------------

	/** A control's default key, for prose that points at a key; "?" when it has none. */
	private static String key(Control control, boolean plus) {
		// plus picks the control's plus binding and otherwise its minus binding; a null or empty
		// key name becomes "?".
		Keymap setup = AerialSetup.defaultKeys();
		String key = Vcc4Keys.name(plus ? setup.plus(control) : setup.minus(control));
		return key == null || key.isEmpty() ? "?" : key;
	}

	/** What the console shows for a height hold. */
	private static String hold(double metres) {
		// Locale.ROOT with no decimals gives a whole number whatever the player's locale; for
		// example, 12.6 metres shows as 13.
		return I18n.get("gui.create_stats.vcc_mk4_aerial.side.hold",
				String.format(Locale.ROOT, "%.0f", metres));
	}

	private static Vec3 seatTop() {
		// The same point as centre(AerialStage.SEAT).
		return new Vec3(AerialStage.SEAT[0] + 0.5, AerialStage.SEAT[1] + 0.5,
				AerialStage.SEAT[2] + 0.5);
	}

	/** Set the point of interest far off toward the bow, level with the seat's row. */
	private static void faceBow(CreateSceneBuilder scene) {
		// The x of 1000 puts the point so far down +x that the gaze is level along the bow at any
		// seat position, at height 4 in the seat's z row.
		scene.special().movePointOfInterest(new Vec3(1000, 4, AerialStage.SEAT[2] + 0.5));
	}

	/** Seat a pilot facing the bow, now, and move him with the ship until {@code until}. */
	private static void seatedPilot(CreateSceneBuilder scene, FlightRig rig, Clock clock, int until) {
		// The point of interest must be set before the parrot is created, so that its
		// face-the-point pose already looks toward the bow.
		faceBow(scene);
		var pilot = scene.special().createBirb(seatTop(), ParrotPose.FacePointOfInterestPose::new);
		// The pilot rides with no offset from the seat, from now until the given absolute tick.
		scene.addInstruction(Motion.pilot(rig, pilot, Vec3.ZERO, 0, clock.now, until - clock.now));
	}

	/** An anchor 2.3 blocks over the seat, riding with the ship. */
	private static Labels.Anchor overHelm(FlightRig rig) {
		Vec3 helm = new Vec3(AerialStage.SEAT[0] + 0.5, AerialStage.SEAT[1] + 2.3,
				AerialStage.SEAT[2] + 0.5);
		// The anchor is worked out again at each tick through rig.onShip, so a keycap placed here
		// follows the ship as it climbs.
		return time -> rig.onShip(helm, time);
	}

	// --- Marks over the hull ----------------------------------------------

	/**
	 * Mark the height the control is holding: a dashed line across the scene at that
	 * height, and a tag beside it carrying the number.
	 */
	private static void heldMark(CreateSceneBuilder scene, FlightRig rig, int from, int until) {
		// The dashes run from x -1.2 to 12.4, just past the plate on both sides, at a z 0.7
		// outside the ship's lowest z, so they are not hidden by the hull.
		AerialPonderFlight.Recording flight = rig.flight();
		// The tag starts 4 ticks after the dashes and ends on the same tick, because its length is
		// shortened by the same 4. Its place is read at rig.shown() rather than at the lambda's
		// own tick.
		double z = AerialStage.SHIP_MIN[2] - 0.7;
		scene.addInstruction(Marks.dashes("aerial_held",
				time -> rig.sceneY(flight.held(time), time),
				-1.2, 12.4, z, 0xFFFF55, from, until - from));
		Vec3 anchor = new Vec3(-1.2, 0, z);
		scene.addInstruction(Labels.tag(
				time -> anchor.add(0, rig.sceneY(flight.held(rig.shown()), rig.shown()), 0),
				time -> hold(flight.held(time)), time -> 0xFFFF55,
				5, -5, from + 4, until - from - 4));
	}

	// --- scene 1 -----------------------------------------------------------

	/**
	 * Building the Aerial onto a ship, the scan that gives each machine a job, and the
	 * first lift with a pilot in the seat.
	 */
	public static void firstFlight(SceneBuilder scene, SceneBuildingUtil util) {
		CreateSceneBuilder stage = stage(scene, "vcc_mk4_aerial_first_flight",
				"Flying a zeppelin from the helm");
		Clock clock = new Clock();

		// The whole flight is computed up front; every later cue reads positions, fills and
		// signals back from this recording.
		AerialPonderFlight.Recording flight = AerialPonderFlight.fly(
				AerialPonderChapters.FirstFlight.script());
		FlightRig rig = new FlightRig(flight, com());
		// The chapter's own moments, read off the recording.
		int lift = AerialPonderChapters.FirstFlight.off(flight);
		// When the ship is parked, but no later than tick 800.
		int rise = Math.min(800, AerialPonderChapters.FirstFlight.parked(flight));

		// Only the plate is shown before the ship is built, and 10 ticks pass so the build starts
		// at tick 10.
		stage.world().showSection(plate(util), Direction.UP);
		clock.idle(stage, 10);

		// The port wall is built as its own section so the scene can take it off later; this scene
		// ends at tick 880, the settle tick.
		ElementLink<WorldSectionElement>[] links = buildShip(stage, util, clock, rig, 880, false);
		ElementLink<WorldSectionElement> portWall = links[1];

		// With the clock at 59 after the build, the sparkle fires at tick 71 and follows the
		// ship's offset.
		stage.addInstruction(Machines.sparkle(time -> rig.shipOffset(time)
				.add(centre(AerialStage.AERIAL)), clock.now + 12));

		Vec3 atAerial = centre(AerialStage.AERIAL);
		// The text lasts 90 ticks and the idle 100, which brings the clock to 180, so the next
		// until(180) does nothing.
		clock.until(stage, 80);
		stage.overlay().showText(90)
				.text("The VCC Mk IV Aerial flies a zeppelin for you, from its helm")
				.pointAt(atAerial).colored(PonderPalette.BLUE).placeNearTarget().attachKeyFrame();
		clock.idle(stage, 100);

		clock.until(stage, 180);
		// One block ahead of the Aerial in +x, which faceBow treats as the bow.
		Vec3 bow = new Vec3(AerialStage.AERIAL[0] + 1.0, AerialStage.AERIAL[1] + 0.5,
				AerialStage.AERIAL[2] + 0.5);
		stage.addInstruction(Marks.arrow("aerial_facing",
				time -> new Vec3[] { bow, bow.add(2.6, 0, 0) },
				0xF2F2F2, 1 / 14f, clock.now, 90));
		clock.idle(stage, 8);
		stage.overlay().showText(70)
				.text("Build it onto the craft, facing the bow")
				.pointAt(bow.add(1.3, 0, 0)).colored(PonderPalette.WHITE).placeNearTarget().attachKeyFrame();
		clock.idle(stage, 80);

		// 180 plus 8 plus 80 is 268, so this idles 2 ticks and the ring starts exactly at tick
		// 270, the start also passed to every crossing call.
		clock.until(stage, 270);
		int sweep = 60;
		double radius = 9.4;
		stage.addInstruction(Marks.ring("aerial_scan", time -> atAerial,
				radius, Ease.OUT_CUBIC, 0xE4B763, 270, sweep));
		// Every job chip stays until tick 462, whenever the ring reached it.
		int chipUntil = 462;
		String confirm = I18n.get("gui.create_stats.vcc_mk4_aerial.tab.lift");
		String engine = I18n.get(AerialStage.key(AerialStage.engineJob()));
		String push = I18n.get(AerialStage.key(AerialSetup.EngineJob.PUSH));
		// Each chip appears when the scan ring reaches its machine.
		chip(stage, rig, AerialStage.LAMP_WHITE, -0.2,
				I18n.get(AerialStage.key(AerialStage.whiteJob())), 0xFFF6DC, 270, sweep, radius, chipUntil);
		chip(stage, rig, AerialStage.LAMP_RED, 0.9,
				I18n.get(AerialStage.key(AerialStage.redJob())), 0xFF4B3C, 270, sweep, radius, chipUntil);
		chip(stage, rig, AerialStage.BURNER_FORE, 1.2, confirm, 0xFFFF55, 270, sweep, radius, chipUntil);
		chip(stage, rig, AerialStage.LAMP_AMBER, 0.9,
				I18n.get(AerialStage.key(AerialStage.amberJob())), 0xFFAA00, 270, sweep, radius, chipUntil);
		chip(stage, rig, AerialStage.BURNER_AFT, 1.2, confirm, 0xFFFF55, 270, sweep, radius, chipUntil);
		chip(stage, rig, AerialStage.PROP_PORT, 1.0, engine, 0x55FF55, 270, sweep, radius, chipUntil);
		// The starboard propeller's chip reads the push job from tick 368 to 412.
		Vec3 propStarboard = centre(AerialStage.PROP_STARBOARD).add(0, 1.0, 0);
		// This chip is placed by hand rather than through chip(), because its label changes over
		// time; its start tick is found the same way.
		int stern = crossing(atAerial, propStarboard, 270, sweep, radius);
		stage.addInstruction(Labels.chip(time -> rig.onShip(propStarboard, time),
				time -> time >= 368 && time < 412 ? push : engine,
				text -> 0x55FF55, stern, chipUntil - stern));
		chip(stage, rig, AerialStage.FIN_TIP, 1.1,
				I18n.get(AerialStage.key(AerialStage.finJob())), 0xE4B763, 270, sweep, radius, chipUntil);
		// The clock is still at 270 here; the chip instructions only schedule themselves against
		// the ring and do not idle.
		clock.idle(stage, 8);
		stage.overlay().showText(80)
				.text("It finds every burner, propeller, fin and lamp, and gives each a job")
				.pointAt(atAerial).colored(PonderPalette.BLUE).placeNearTarget().attachKeyFrame();
		clock.idle(stage, 90);

		clock.until(stage, 374);
		stage.overlay().showText(70)
				.text("It proposes, you decide: every job can be changed on its console")
				.pointAt(propStarboard.add(0, 0.6, 0)).colored(PonderPalette.GREEN).placeNearTarget();
		clock.idle(stage, 80);

		// --- the seated act --------------------------------------------------
		clock.until(stage, 454);
		faceBow(stage);
		// The parrot starts 2 blocks aft, 2.5 up and 5 across from the seat, in a flappy pose, and
		// is handed to Motion.pilot with that offset.
		Vec3 perch = new Vec3(-2, 2.5, -5);
		var birb = stage.special().createBirb(seatTop().add(perch), ParrotPose.FlappyPose::new);
		stage.addInstruction(Motion.pilot(rig, birb, perch, 30, clock.now, 880 - clock.now));

		// After the 8 idle ticks the clock reads 462, the same tick at which the job chips end.
		clock.idle(stage, 8);
		stage.overlay().showControls(seatTop().add(0, 0.3, 0), Pointing.DOWN, 40).rightClick();
		stage.overlay().showText(60)
				.text("Sit in a seat beside the Aerial to take the helm")
				.pointAt(seatTop()).colored(PonderPalette.INPUT).placeNearTarget().attachKeyFrame();

		clock.until(stage, 484);
		// It switches to face the point of interest that faceBow set toward the bow.
		stage.special().changeBirbPose(birb, ParrotPose.FacePointOfInterestPose::new);

		// Burners and lamps follow the recording from tick 484 until the scene ends at 880.
		stage.addInstruction(Machines.burners(flight, burners(), clock.now, 880 - clock.now));
		stage.addInstruction(Machines.lamps(flight, lamps(), clock.now, 880 - clock.now));
		// The casts give List.of a target type for each lambda, which it cannot infer. Each
		// shimmer sits one block over its burner and rides with the ship, ending at 840.
		stage.addInstruction(Machines.shimmer(List.of(
				(IntFunction<Vec3>) time -> rig.shipOffset(time).add(centre(AerialStage.BURNER_AFT).add(0, 1, 0)),
				(IntFunction<Vec3>) time -> rig.shipOffset(time).add(centre(AerialStage.BURNER_FORE).add(0, 1, 0))),
				List.of((IntToDoubleFunction) time -> flight.signal(time, 0),
						(IntToDoubleFunction) time -> flight.signal(time, 1)),
				clock.now, 840 - clock.now));
		// The held height is marked from 484 to 840, the same span as the shimmer.
		heldMark(stage, rig, clock.now, 840);

		// Take the port wall off so the gas inside can be seen.
		clock.idle(stage, 8);
		// portWall is only non-null here because buildShip was called with wholeHull false.
		stage.world().hideIndependentSection(portWall, Direction.NORTH);

		// The gas starts 6 ticks after the wall comes off, at tick 498, follows the ship through
		// shipOffset, and ends at tick rise plus 30.
		stage.addInstruction(Marks.gas("aerial_gas",
				new Vec3(AerialStage.INSIDE_MIN[0], AerialStage.INSIDE_MIN[1], AerialStage.INSIDE_MIN[2]),
				new Vec3(AerialStage.INSIDE_MAX[0], AerialStage.INSIDE_MAX[1], AerialStage.INSIDE_MAX[2]),
				rig::shipOffset, flight::fill, 0x70FF9E2C, clock.now + 6, rise + 30 - clock.now - 6));

		// The wait of 40 ticks from 492 leads to the text, and the following idle brings the clock
		// to 632.
		clock.until(stage, 532);
		stage.overlay().showText(90)
				.text("Hot air gathers under the top of the envelope. Once there is enough, the ship lifts")
				.pointAt(new Vec3(6, 7.5, 3)).colored(PonderPalette.WHITE).placeNearTarget();
		clock.idle(stage, 100);
		// The max keeps this wait from falling behind the clock; for example, a lift at tick 600
		// asks for 620, which is already past, so the clock stays at 632 and no warning is logged.
		clock.until(stage, Math.max(clock.now, lift + 20));
		Vec3 highTag = centre(AerialStage.AERIAL).add(0, 0.8, 0);
		// The text does not follow the ship, so it points at where the Aerial will be 40 ticks
		// later, about the middle of its 80 ticks on screen.
		stage.overlay().showText(80)
				.text("Seated on the ground, it lifts the ship three blocks and holds it there")
				.pointAt(highTag.add(rig.shipOffset(clock.now + 40)))
				.colored(PonderPalette.GREEN).placeNearTarget().attachKeyFrame();
		clock.idle(stage, 90);

		// The same guard applies for the parked tick; since rise is capped at 800, the sparkle
		// never comes later than tick 800 unless the clock has already passed it.
		clock.until(stage, Math.max(clock.now, rise));
		stage.addInstruction(Machines.sparkle(time -> rig.shipOffset(time)
				.add(centre(AerialStage.AERIAL)), clock.now));

		// The port wall goes back on once the ship is parked.
		clock.idle(stage, 16);
		stage.addInstruction(Motion.offsets(rig,
				stage.world().showIndependentSection(portWall(util), Direction.SOUTH),
				rig::shipOffset, clock.now, 880 - clock.now));

		// Waiting until 860 and then 20 more ticks ends the scene on tick 880, the settle tick
		// given to buildShip.
		clock.until(stage, 860);
		clock.idle(stage, 20);
	}

	/**
	 * The tick at which the scan ring, starting at tick {@code at} and growing over
	 * {@code span} ticks with a cubic ease-out, reaches {@code to}, measured across the
	 * ground from {@code from}.
	 *
	 * <p>The ring's reach runs from 0.3 to {@code reach} blocks; a machine inside that
	 * range is found on the sweep's first tick, one beyond it on its last.
	 */
	private static int crossing(Vec3 from, Vec3 to, int at, int span, double reach) {
		// Cubic ease-out 1 - (1 - t)^3 is inverted: found is the fraction of the ring's growth
		// that reaches the machine, and t = 1 - cbrt(1 - found). For example, a distance of 4.85
		// with a reach of 9.4 gives found 0.5 and t about 0.206, which over 60 ticks is 12.4.
		// Rounding up to 13 gives tick 283, never before the ring arrives. Only x and z count, so
		// height does not delay a chip.
		double inner = 0.3;
		double distance = Math.hypot(to.x - from.x, to.z - from.z);
		double found = Math.max(0, Math.min(1, (distance - inner) / (reach - inner)));
		return at + (int) Math.ceil((1 - Math.cbrt(1 - found)) * span);
	}

	/**
	 * Chip one machine's job, placed by {@link #crossing} against the scan ring.
	 */
	private static void chip(CreateSceneBuilder stage, FlightRig rig, int[] where, double above,
			String label, int colour, int at, int span, double reach, int until) {
		Vec3 point = centre(where).add(0, above, 0);
		// Distance is measured from the Aerial's centre, the same point the ring is drawn around,
		// while the chip itself is placed over the machine and carried with the ship.
		int shown = crossing(centre(AerialStage.AERIAL), point, at, span, reach);
		stage.addInstruction(Labels.chip(time -> rig.onShip(point, time),
				time -> label, text -> colour, shown, until - shown));
	}

	// --- scene 2 -----------------------------------------------------------

	/**
	 * Climbing to a held height and braking ahead of it, beside a balloon flown by a
	 * lever, then taking on cargo.
	 */
	public static void altitude(SceneBuilder scene, SceneBuildingUtil util) {
		CreateSceneBuilder stage = tallStage(scene, "vcc_mk4_aerial_altitude", "Holding an altitude");
		Clock clock = new Clock();

		AerialPonderFlight.Recording flight = AerialPonderFlight.fly(
				AerialPonderChapters.Altitude.script());
		// keepInFrame applies to every placement in this scene, including the rig.frame term
		// subtracted from the balloon's offset.
		FlightRig rig = new FlightRig(flight, com()).keepInFrame(1.5, 3);
		// The balloon has its own recording, derived from the ship's flight, and its time starts
		// at tick 380.
		AerialPonderFlight.Recording balloon = AerialPonderChapters.Altitude.twin(flight);
		int climbed = AerialPonderChapters.Altitude.arrived(flight);
		int stand = AerialPonderChapters.Altitude.past(flight, balloon);

		// The plate is an independent section here, unlike in the first scene, so that
		// Motion.world can move it.
		ElementLink<WorldSectionElement> platform = stage.world().showIndependentSection(plate(util), Direction.UP);
		stage.addInstruction(ShadowFade.fade(false, 60));
		ShadowFade.removeIfUnavailable(stage);
		clock.idle(stage, 10);

		// The whole hull is used, because no wall comes off in this scene; the build brings the
		// clock from 10 to 59.
		ElementLink<WorldSectionElement>[] links = buildShip(stage, util, clock, rig, 1120, true);
		ElementLink<WorldSectionElement> hull = links[0];
		// The base plate moves with the flight too.
		stage.addInstruction(Motion.world(rig, platform, false, clock.now, 1120 - clock.now));
		stage.addInstruction(Machines.burners(flight, burners(), clock.now, 1120 - clock.now));
		stage.addInstruction(Machines.lamps(flight, lamps(), clock.now, 1120 - clock.now));

		// 14 idle ticks put the pilot in at tick 73, and 12 more start the held mark at 85,
		// running to 1090.
		clock.idle(stage, 14);
		seatedPilot(stage, rig, clock, 1120);
		clock.idle(stage, 12);
		heldMark(stage, rig, clock.now, 1090);

		// --- the climb -------------------------------------------------------
		String more = key(Control.LIFT, true);
		String less = key(Control.LIFT, false);
		clock.until(stage, 90);
		// The predicate is true from tick 110 to 159, inside a keycap shown from 90 to 190.
		stage.addInstruction(Labels.keycap(overHelm(rig), more, time -> time >= 110 && time < 160,
				clock.now, 190 - clock.now));

		clock.until(stage, 118);
		stage.overlay().showText(80)
				.text("Hold %s to raise the height held, and %s to lower it", more, less)
				.pointAt(centre(AerialStage.SEAT).add(0, 4, 0)).colored(PonderPalette.INPUT)
				.placeNearTarget().attachKeyFrame();
		clock.until(stage, 120);

		// An arrow from the ship's height along its vertical speed, scaled by 1.5: how far
		// ahead it looks when it brakes.
		int aheadFrom = 120;
		int aheadUntil = 340;
		// x = 12 is the plate's far edge, and z matches the held mark, so the look-ahead arrow
		// stands beside the dashed line.
		Vec3 brakeMark = new Vec3(12, 0, AerialStage.SHIP_MIN[2] - 0.7);
		stage.addInstruction(Marks.arrow("aerial_ahead", time -> {
			double level = rig.sceneY(flight.y(time), time);
			// The tip is the height the ship will reach in 1.5 units of vy if it keeps its speed;
			// for example, y 10 with vy 2 draws from 10 up to 13.
			double nose = rig.sceneY(flight.y(time) + flight.vy(time) * 1.5, time);
			return new Vec3[] { brakeMark.add(0, level, 0), brakeMark.add(0, nose, 0) };
		}, 0xC8B85A, 1 / 18f, aheadFrom, aheadUntil - aheadFrom));
		stage.addInstruction(Labels.tag(
				time -> brakeMark.add(0,
						rig.sceneY(flight.y(rig.shown()) + flight.vy(rig.shown()) * 1.5,
								rig.shown()), 0),
				time -> I18n.get("create_stats.ponder.aerial.ahead"),
				time -> 0xC8B85A, -44, -5, aheadFrom + 4, aheadUntil - aheadFrom - 4));

		clock.until(stage, 210);
		// The point is worked out once, from the held height at tick 210, since the overlay does
		// not follow the ship.
		stage.overlay().showText(90)
				.text("It brakes before it arrives: gas is slow, so it plans that far ahead")
				.pointAt(brakeMark.add(0, rig.sceneY(flight.held(clock.now), clock.now), 0))
				.colored(PonderPalette.GREEN).placeNearTarget().attachKeyFrame();
		clock.idle(stage, 100);

		// --- the lever balloon -----------------------------------------------
		clock.until(stage, 340);
		ElementLink<WorldSectionElement> lever = stage.world()
				.showIndependentSection(box(util,
						AerialStage.LEVER_MIN[0], AerialStage.LEVER_MIN[1], AerialStage.LEVER_MIN[2],
						AerialStage.LEVER_MAX[0], AerialStage.LEVER_MAX[1], AerialStage.LEVER_MAX[2]),
						Direction.DOWN);
		double restY = flight.restY() + 3.0;
		// The balloon waits at the ship's height of tick 380, then flies its own recording.
		stage.addInstruction(Motion.offsets(rig, lever,
				time -> new Vec3(0, (time < 380 ? flight.y(380) : balloon.y(time - 380)) - restY - rig.frame(time), 0),
				clock.now, 1120 - clock.now));
		stage.addInstruction(Machines.leverBalloon(balloon, pos(AerialStage.LEVER),
				pos(AerialStage.LEVER_BURNER), 380, clock.now, 1120 - clock.now));

		clock.until(stage, 380);
		// The keycap is lit from 380 to 513 and shown for 154 ticks, until 534.
		stage.addInstruction(Labels.keycap(overHelm(rig), more, time -> time >= 380 && time < 514,
				clock.now, 154));
		// stand depends on both recordings; the max keeps a tick already passed from being logged
		// and skipped.
		clock.until(stage, Math.max(clock.now, stand + 40));
		stage.overlay().showText(80)
				.text("Flown by a lever, a balloon sails past the mark")
				.pointAt(centre(AerialStage.LEVER_BURNER).add(0, 3 + balloon.y(clock.now - 380) - restY - rig.frame(clock.now), 0))
				.colored(PonderPalette.RED).placeNearTarget().attachKeyFrame();
		clock.idle(stage, 90);

		clock.until(stage, Math.max(clock.now, climbed + 10));
		stage.overlay().showText(70)
				.text("The Aerial parks on the mark")
				.pointAt(centre(AerialStage.AERIAL).add(0, 1, 0).add(rig.shipOffset(clock.now)))
				.colored(PonderPalette.GREEN).placeNearTarget();
		clock.idle(stage, 80);
		// The lever is hidden 80 ticks after the parking text, together with its burner section.
		stage.world().hideIndependentSection(lever, Direction.UP);

		// --- cargo -----------------------------------------------------------
		clock.until(stage, 904);
		// Each crate merges into the hull, so it rides with the ship from then on; every crate
		// adds 4 ticks to the clock.
		for (int[] crate : AerialStage.CARGO) {
			stage.world().showSectionAndMerge(at(util, crate), Direction.DOWN, hull);
			clock.idle(stage, 4);
		}
		clock.until(stage, 950);
		stage.overlay().showText(90)
				.text("Load it and the burners answer at once: it weighs the ship every tick")
				.pointAt(centre(AerialStage.CARGO[0]).add(rig.shipOffset(clock.now)))
				.colored(PonderPalette.GREEN).placeNearTarget().attachKeyFrame();
		clock.idle(stage, 100);
		// Waiting until 1100 and then 20 more ticks ends the scene on tick 1120, the settle tick
		// given to buildShip.
		clock.until(stage, 1100);
		clock.idle(stage, 20);
	}

	// --- scene 3 -----------------------------------------------------------

	/**
	 * Ringing orders on the engine telegraph, and how the engines answer them.
	 */
	public static void telegraph(SceneBuilder scene, SceneBuildingUtil util) {
		CreateSceneBuilder stage = stage(scene, "vcc_mk4_aerial_telegraph",
				"Ringing the engine telegraph");
		Clock clock = new Clock();

		AerialPonderFlight.Recording flight = AerialPonderFlight.fly(
				AerialPonderChapters.Telegraph.script());
		FlightRig rig = new FlightRig(flight, com());

		// The plate is again independent, because the treadmill below moves it.
		ElementLink<WorldSectionElement> platform = stage.world().showIndependentSection(plate(util), Direction.UP);
		ShadowFade.removeIfUnavailable(stage);
		clock.idle(stage, 10);

		// The returned links are not needed, because nothing in this scene is merged into or taken
		// off the hull later.
		buildShip(stage, util, clock, rig, 1400, true);
		stage.addInstruction(Machines.burners(flight, burners(), clock.now, 1400 - clock.now));
		stage.addInstruction(Machines.lamps(flight, lamps(), clock.now, 1400 - clock.now));

		clock.idle(stage, 14);
		seatedPilot(stage, rig, clock, 1400);
		clock.idle(stage, 12);

		// Six ten-block strips of ground past the plate, for the treadmill to run under the ship.
		List<Selection> decks = new ArrayList<>();
		// Strips start at x 12, 22, and so on up to 62, each ten blocks wide, eleven high and the
		// plate's full depth, so together they cover x 12 to 71.
		for (int column = 0; column < 6; column++) {
			int from = 12 + column * 10;
			decks.add(box(util, from, 0, 0, from + 9, 10, 11));
		}

		String order = key(Control.THROTTLE, true);
		String reverse = key(Control.THROTTLE, false);
		clock.until(stage, 106);
		// Three taps, each two ticks long, at 130, 330 and 530, shown on one keycap that lasts
		// until 570.
		stage.addInstruction(Labels.keycap(overHelm(rig), order,
				time -> (time >= 130 && time < 132) || (time >= 330 && time < 332)
						|| (time >= 530 && time < 532),
				clock.now, 570 - clock.now));

		clock.until(stage, 118);
		stage.addInstruction(Motion.treadmill(rig, platform, 12, decks, 12, 10, -12, 34, clock.now, 1400 - clock.now));
		// The fade starts at tick 118, when the treadmill starts moving the ground.
		stage.addInstruction(ShadowFade.fade(false, clock.now));
		stage.addInstruction(Machines.props(
				List.of(pos(AerialStage.PROP_PORT), pos(AerialStage.PROP_STARBOARD)),
				List.of(pos(AerialStage.GOVERNOR_PORT), pos(AerialStage.GOVERNOR_STARBOARD)),
				time -> {
					// Both propellers turn with the recorded push.
					double turning = -PROP_RPM * flight.push(time);
					return new double[] { turning, turning };
				},
				clock.now, 1400 - clock.now));

		// Each propeller's wake, and an arrow for the thrust it makes, set off to its own
		// side of the ship.
		for (int[] prop : new int[][] { AerialStage.PROP_PORT, AerialStage.PROP_STARBOARD }) {
			Vec3 anchor = centre(prop).add(-0.45, 0, 0);
			stage.addInstruction(Marks.airflow("aerial_wake_" + prop[2],
					time -> rig.shipOffset(time).add(anchor),
					time -> new Vec3(-flight.push(time), 0, 0),
					new Vec3(0, 1, 0), new Vec3(0, 0, 1),
					0.42, 7, clock.now, 1400 - clock.now));
			// A propeller on the lower-z side of COM draws its arrow 0.75 further toward -z, and
			// the other 0.75 toward +z, so each arrow sits on its own side.
			double line = prop[2] < AerialStage.COM[2] ? -0.75 : 0.75;
			Vec3 mouth = centre(prop).add(0.30, 0, line);
			stage.addInstruction(Marks.arrow("aerial_push_" + prop[2], time -> {
				Vec3 foot = rig.shipOffset(time).add(mouth);
				// The arrow is 3 blocks long per unit of push along x, so astern draws it pointing
				// aft.
				return new Vec3[] { foot, foot.add(3.0 * flight.push(time), 0, 0) };
			}, 0x55FF55, 1 / 16f, 136, 1370 - 136));
		}

		Vec3 bell = centre(AerialStage.AERIAL);
		stage.addInstruction(Machines.bell(flight, time -> rig.shipOffset(time).add(bell),
				clock.now, 1400 - clock.now));
		// Both tags share one anchor and differ only in their offsets, so the ordered telegraph
		// sits above the engines' answer. Both run from 126 for 1250 ticks.
		Vec3 tag = centre(AerialStage.AERIAL).add(0.6, 1.2, -0.5);
		stage.addInstruction(Labels.tag(
				time -> rig.onShip(tag, time), time -> order(flight.order(time)),
				time -> 0xE4B763, 6, -16, 126, 1250));
		stage.addInstruction(Labels.tag(
				time -> rig.onShip(tag, time), time -> answer(flight.engine(time)),
				time -> 0x55FF55, 6, -5, 126, 1250));

		clock.until(stage, 138);
		stage.overlay().showText(80)
				.text("Tap %s to ring the next order ahead, %s to ring astern", order, reverse)
				.pointAt(centre(AerialStage.SEAT).add(0, 4, 0)).colored(PonderPalette.INPUT)
				.placeNearTarget().attachKeyFrame();
		clock.idle(stage, 90);

		// The texts from here chain on, so 338 plus 90 plus 90 is 518, which keeps the wait until
		// 536 ahead of the clock.
		clock.until(stage, 338);
		stage.overlay().showText(80)
				.text("Seven orders, from Full Astern through Stop to Full Ahead")
				.pointAt(tag).colored(PonderPalette.WHITE).placeNearTarget();
		clock.idle(stage, 90);
		stage.overlay().showText(80)
				.text("Each order is a share of engine power: Half is half what they can push")
				.pointAt(centre(AerialStage.PROP_PORT).add(1.5, 0, -0.75))
				.colored(PonderPalette.GREEN).placeNearTarget().attachKeyFrame();
		clock.idle(stage, 90);

		clock.until(stage, 536);
		stage.overlay().showText(80)
				.text("The engines answer in about a second, like an engine room")
				.pointAt(tag).colored(PonderPalette.WHITE).placeNearTarget();
		clock.idle(stage, 90);

		// --- stop is not coasting ---------------------------------------
		clock.until(stage, 706);
		// Three quick astern taps at 730, 740 and 750 walk the order down, and one more at 1050
		// comes before the astern text at 1060.
		stage.addInstruction(Labels.keycap(overHelm(rig), reverse,
				time -> (time >= 730 && time < 732) || (time >= 740 && time < 742)
						|| (time >= 750 && time < 752) || (time >= 1050 && time < 1052),
				clock.now, 1090 - clock.now));
		clock.until(stage, 760);
		stage.overlay().showText(90)
				.text("Stop does not coast: it brakes the ship to rest and holds it")
				.pointAt(centre(AerialStage.PROP_PORT).add(0, 1, 0))
				.colored(PonderPalette.GREEN).placeNearTarget().attachKeyFrame();
		clock.idle(stage, 100);

		clock.until(stage, 1060);
		stage.overlay().showText(70)
				.text("Astern backs the ship up")
				.pointAt(centre(AerialStage.PROP_PORT).add(-1, 0, 0))
				.colored(PonderPalette.WHITE).placeNearTarget().attachKeyFrame();
		clock.idle(stage, 80);

		// One last ring ahead.
		clock.until(stage, 1226);
		// The keycap shows from 1226 to 1286, with its only tap at 1250.
		stage.addInstruction(Labels.keycap(overHelm(rig), order,
				time -> time >= 1250 && time < 1252, clock.now, 60));

		// Waiting until 1380 and then 20 more ticks ends the scene on tick 1400, the settle tick
		// given to buildShip.
		clock.until(stage, 1380);
		clock.idle(stage, 20);
	}

	private static String order(double demand) {
		// A fresh Telegraph is made on each call, so the label depends only on the demand passed
		// in, taken from the nearest order.
		Telegraph telegraph = new Telegraph();
		telegraph.set(demand);
		return telegraph.nearest().label;
	}

	private static String answer(double push) {
		// The sign is dropped, so astern and ahead read alike; a push of -0.504 shows as 50.
		return I18n.get("create_stats.ponder.aerial.engines", Math.round(Math.abs(push) * 100));
	}
}
