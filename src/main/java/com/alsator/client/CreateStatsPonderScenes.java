/*
 * Builds Create Ponder tutorial scenes for a stats display panel and its data sources, plus two
 * standalone scenes for an inventory reader and a kinetic flywheel. Each public scene method
 * follows the same order. It gets a framed CreateSceneBuilder, reveals the base plate (usually
 * with the 2x2 panel wall at x 4–5, y 1–2, z 6), then alternates section reveals, overlays and
 * idle waits measured in ticks. The helpers at the bottom hold the shared steps: framing,
 * revealing the base and wall, joining positions into one Selection, and showing a keyframed label
 * that waits for itself to finish. Every position is a scene-grid coordinate from util.grid(), and
 * the text and outlines depend on those coordinates lining up.
 */
package com.alsator.client;

import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static members, and no state is kept between calls. Each public method takes the
 * (SceneBuilder, SceneBuildingUtil) pair and builds one complete scene from it.
 */
public class CreateStatsPonderScenes {

	/**
	 * Covers placing one panel, merging two columns into one screen, linking a source with a
	 * Display Link, and fixing a blank panel. The camera turns -25 and later +25 degrees, so it
	 * ends at its starting angle.
	 */
	public static void statsDisplayGettingStarted(SceneBuilder sceneBuilder, SceneBuildingUtil util) {
		CreateSceneBuilder scene = statsDisplayScene(sceneBuilder, "stats_display_getting_started", "Stats Display: Getting Started");
		BlockPos first = util.grid().at(4, 1, 6);
		BlockPos firstTop = first.above();
		BlockPos second = util.grid().at(5, 1, 6);
		BlockPos secondTop = second.above();
		BlockPos machine = util.grid().at(1, 1, 2);
		// The link position is the block directly on top of the source, which is where the later
		// text says the link must sit.
		BlockPos link = machine.above();

		showBase(scene, util);
		scene.idle(5);
		// Only the lower-left panel appears at first, so the opening label has a single target.
		// The other three wall blocks come in at the merge step.
		scene.world().showSection(util.select().position(first), Direction.NORTH);
		scene.overlay().showControls(util.vector().blockSurface(first, Direction.NORTH), Pointing.RIGHT, 50).withItem(ModBlocks.STATS_DISPLAY_PANEL.asStack());
		say(scene, util, "The Stats Display is a wall panel that turns live machine data into a readout", first, PonderPalette.BLUE, 85);

		scene.world().showSection(select(util, firstTop, second, secondTop), Direction.NORTH);
		scene.idle(10);
		// The box joins first's block (4,1,6)-(5,2,7) with secondTop's block (5,2,6)-(6,3,7),
		// giving (4,1,6)-(6,3,7), which is the whole merged 2x2 wall.
		scene.overlay().chaseBoundingBoxOutline(PonderPalette.GREEN, first, new AABB(first).minmax(new AABB(secondTop)), 90);
		say(scene, util, "Place panels with the same facing side by side and they merge into one big screen", secondTop, PonderPalette.GREEN, 90);
		scene.effects().indicateSuccess(first);
		scene.idle(12);

		// Turn the camera toward the source
		scene.rotateCameraY(-25);
		scene.world().showSection(util.select().position(machine), Direction.DOWN);
		scene.idle(12);
		// The two right-click hints show the linking order. The panel is clicked first, and 24
		// ticks later the source is clicked. Only after that does the link block appear on the
		// source.
		scene.overlay().showControls(util.vector().blockSurface(first, Direction.NORTH), Pointing.RIGHT, 45).withItem(AllBlocks.DISPLAY_LINK.asStack()).rightClick();
		scene.idle(24);
		scene.overlay().showControls(util.vector().topOf(machine), Pointing.DOWN, 50).withItem(AllBlocks.DISPLAY_LINK.asStack()).rightClick();
		scene.idle(8);
		scene.world().showSection(util.select().position(link), Direction.UP);
		scene.world().flashDisplayLink(link);
		// The box from machine (1,1,2) to first.above() (4,2,6) becomes (1,1,2)-(5,3,7), so one
		// outline covers both ends of the link.
		scene.overlay().chaseBoundingBoxOutline(PonderPalette.OUTPUT, link, new AABB(machine).minmax(new AABB(first.above())), 85);
		say(scene, util, "A Display Link carries data from a source to the panel. Click the panel, then the source", link, PonderPalette.OUTPUT, 100);

		// Rotate back for panel controls
		scene.rotateCameraY(25);
		// This hint has no item attached, because opening Home is a bare right-click and not a
		// Display Link use.
		scene.overlay().showControls(util.vector().blockSurface(first, Direction.NORTH), Pointing.RIGHT, 50).rightClick();
		say(scene, util, "Right-click the panel to open Home; sneak-right-click cycles the small in-world view", first, PonderPalette.BLUE, 90);

		// Troubleshooting a blank panel
		scene.overlay().showOutline(PonderPalette.RED, machine, util.select().position(machine), 75);
		say(scene, util, "Blank panel? Make sure the link sits on the source, then pick Stats Link in that source's menu", machine, PonderPalette.RED, 95);
		scene.effects().indicateSuccess(first);
		scene.idle(12);
	}

	/**
	 * Introduces source cards, channels, view types and output modes. It uses four sources in the
	 * back row (z 2) and the shared panel wall.
	 */
	public static void statsDisplayReadingData(SceneBuilder sceneBuilder, SceneBuildingUtil util) {
		CreateSceneBuilder scene = statsDisplayScene(sceneBuilder, "stats_display_reading_data", "Reading Your Data");
		BlockPos panel = util.grid().at(4, 1, 6);
		BlockPos storage = util.grid().at(1, 1, 2);
		BlockPos fluid = util.grid().at(3, 1, 2);
		BlockPos kinetic = util.grid().at(5, 1, 2);
		BlockPos speedometer = util.grid().at(6, 1, 2);

		// The wall is already in place, so the four sources can drop in one at a time, 5 ticks
		// apart, before any label refers to them.
		showBaseAndPanel(scene, util);
		scene.world().showSection(util.select().position(storage), Direction.DOWN);
		scene.idle(5);
		scene.world().showSection(util.select().position(fluid), Direction.DOWN);
		scene.idle(5);
		scene.world().showSection(util.select().position(kinetic), Direction.DOWN);
		scene.idle(5);
		scene.world().showSection(util.select().position(speedometer), Direction.DOWN);
		// Only the kinetic block and the speedometer are set spinning. The speed of 48 is what
		// gives the speed indicator a value to show.
		scene.world().setKineticSpeed(select(util, kinetic, speedometer), 48);
		scene.effects().rotationSpeedIndicator(speedometer);
		scene.idle(8);
		scene.overlay().showControls(util.vector().blockSurface(panel, Direction.NORTH), Pointing.RIGHT, 45).rightClick();
		say(scene, util, "Open Home: every linked block becomes a source card, grouped by family", panel, PonderPalette.BLUE, 85);
		// Unlike say, showOutlineWithText does not wait on its own. The explicit idle of 100 that
		// follows keeps this 95-tick label from overlapping the next step.
		scene.overlay().showOutlineWithText(select(util, storage, fluid, kinetic, speedometer), 95)
				.text("Storage, fluids, and kinetics each expose their own channels")
				.colored(PonderPalette.GREEN)
				.pointAt(util.vector().centerOf(fluid))
				.placeNearTarget()
				.attachKeyFrame();
		scene.idle(100);

		// Drop items above the panel as a hint at channel types
		scene.world().createItemEntity(util.vector().topOf(panel).add(-0.15, 0.4, 0), Vec3.ZERO, new ItemStack(Items.REDSTONE));
		// The two items are offset 0.3 apart on x and 0.2 apart on y so they do not spawn inside
		// each other. Vec3.ZERO gives them no initial motion.
		scene.world().createItemEntity(util.vector().topOf(panel).add(0.15, 0.6, 0), Vec3.ZERO, new ItemStack(Items.CLOCK));
		say(scene, util, "A channel is one metric from one source: RPM, fill, item count, heat, or status", kinetic, PonderPalette.OUTPUT, 90);
		// panel and panel.above() are the left column of the wall, so this outline marks the
		// column rather than the whole screen.
		scene.overlay().showOutlineWithText(select(util, panel, panel.above()), 95)
				.text("Line, bar, gauge, numeric, and capacity views read the same channel differently")
				.colored(PonderPalette.BLUE)
				.pointAt(util.vector().blockSurface(panel, Direction.NORTH))
				.placeNearTarget()
				.attachKeyFrame();
		scene.idle(100);
		say(scene, util, "Output mode sets the goal: Single Channel, Dashboard, Specialized diagram, or Analog", panel, PonderPalette.GREEN, 95);
		// The red outline on the fluid source is the target of the trend and hiding advice that
		// follows.
		scene.overlay().showOutline(PonderPalette.RED, fluid, util.select().position(fluid), 75);
		say(scene, util, "Use time range and autoscale for trends; hide noisy channels before you build a board", fluid, PonderPalette.RED, 90);
		scene.effects().indicateSuccess(panel);
		scene.idle(12);
	}

	/**
	 * Explains dashboards on the full wall, then page-style sources on a turned camera. The -20
	 * and +20 camera turns cancel out.
	 */
	public static void statsDisplayDashboards(SceneBuilder sceneBuilder, SceneBuildingUtil util) {
		CreateSceneBuilder scene = statsDisplayScene(sceneBuilder, "stats_display_dashboards", "Dashboards & System Pages");
		BlockPos lowLeft = util.grid().at(4, 1, 6);
		BlockPos lowRight = util.grid().at(5, 1, 6);
		// hi0 and hi1 are the upper row of the same wall. Three of the four cells then get their
		// own colored outline, so they read as separate cards.
		BlockPos hi0 = lowLeft.above();
		BlockPos hi1 = lowRight.above();
		BlockPos machine = util.grid().at(5, 1, 2);
		BlockPos storage = util.grid().at(1, 1, 2);
		BlockPos factoryMachine = util.grid().at(7, 1, 2);
		BlockPos probe = util.grid().at(5, 1, 4);

		showBaseAndPanel(scene, util);

		// Dashboard explanation with source
		scene.world().showSection(util.select().position(machine), Direction.DOWN);
		scene.idle(8);
		// lowLeft to hi1 spans (4,1,6)-(6,3,7), the full wall, in the same way the merge outline
		// does in the getting-started scene.
		scene.overlay().chaseBoundingBoxOutline(PonderPalette.BLUE, lowLeft, new AABB(lowLeft).minmax(new AABB(hi1)), 85);
		say(scene, util, "A Dashboard splits one large panel into operator cards from a single focused source", machine, PonderPalette.BLUE, 90);
		// Each of these outlines is keyed on its own block position, so all three stay visible
		// together instead of replacing one another.
		scene.overlay().showOutline(PonderPalette.GREEN, hi0, util.select().position(hi0), 85);
		scene.overlay().showOutline(PonderPalette.OUTPUT, hi1, util.select().position(hi1), 85);
		scene.overlay().showOutline(PonderPalette.RED, lowRight, util.select().position(lowRight), 85);
		say(scene, util, "Promote one main channel, then let supporting cards fill the rest of the wall", hi1, PonderPalette.GREEN, 90);
		say(scene, util, "Auto Dashboard arranges the cards for you; manual Dashboard is for tuned control rooms", lowRight, PonderPalette.OUTPUT, 90);

		// New angle for page sources
		scene.rotateCameraY(-20);
		// The three page sources appear together only after the camera has turned, so they come
		// into view from the new angle.
		scene.world().showSection(select(util, storage, factoryMachine, probe), Direction.DOWN);
		scene.idle(10);
		scene.overlay().showOutline(PonderPalette.GREEN, storage, util.select().position(storage), 85);
		scene.overlay().showOutline(PonderPalette.RED, factoryMachine, util.select().position(factoryMachine), 85);
		scene.overlay().showOutline(PonderPalette.OUTPUT, probe, util.select().position(probe), 85);
		// The iron and copper ingots mark the storage and the factory machine as item sources.
		// Each is spawned 0.4 above its block with no motion.
		scene.world().createItemEntity(util.vector().topOf(storage).add(0, 0.4, 0), Vec3.ZERO, new ItemStack(Items.IRON_INGOT));
		scene.world().createItemEntity(util.vector().topOf(factoryMachine).add(0, 0.4, 0), Vec3.ZERO, new ItemStack(Items.COPPER_INGOT));
		say(scene, util, "Some data reads best as a page: Inventory Status, Factory Status, Topology, and Train Map", factoryMachine, PonderPalette.BLUE, 100);
		// The camera turns back before the closing label, which points at the panel.
		scene.rotateCameraY(20);
		say(scene, util, "When a family has a built-in board, open that page before hand-tuning graph settings", lowLeft, PonderPalette.GREEN, 85);
		scene.effects().indicateSuccess(lowLeft);
		scene.idle(15);
	}

	/**
	 * Shows which Create blocks become telemetry sources. Kinetic sources are in the back row (z
	 * 2), and the special sources are in a second row (z 5) revealed after a -25 degree camera
	 * turn.
	 */
	public static void statsDisplayCreateTelemetry(SceneBuilder sceneBuilder, SceneBuildingUtil util) {
		CreateSceneBuilder scene = statsDisplayScene(sceneBuilder, "stats_display_create_telemetry", "Create Machine Telemetry");
		BlockPos stress = util.grid().at(5, 1, 2);
		BlockPos speed = util.grid().at(6, 1, 2);
		BlockPos storage = util.grid().at(1, 1, 2);
		BlockPos vault = util.grid().at(2, 1, 2);
		BlockPos tank = util.grid().at(3, 1, 2);
		// These five positions plus factory stay hidden until the camera turns. The kinetic and
		// inventory rows are shown before that.
		BlockPos safety = util.grid().at(1, 1, 5);
		BlockPos transmission = util.grid().at(2, 1, 5);
		BlockPos control = util.grid().at(3, 1, 5);
		BlockPos network = util.grid().at(4, 1, 5);
		BlockPos probe = util.grid().at(5, 1, 5);
		BlockPos factory = util.grid().at(7, 1, 2);

		showBaseAndPanel(scene, util);

		// Kinetics source cards
		scene.world().showSection(select(util, stress, speed), Direction.DOWN);
		// Both kinetic sources are set to 64 so the stress and speed blocks have live motion
		// behind the kinetic-card label.
		scene.world().setKineticSpeed(select(util, stress, speed), 64);
		scene.effects().rotationSpeedIndicator(speed);
		scene.idle(8);
		scene.overlay().showOutline(PonderPalette.BLUE, stress, util.select().position(stress), 85);
		scene.overlay().showOutline(PonderPalette.GREEN, speed, util.select().position(speed), 85);
		say(scene, util, "Stressometers and Speedometers become kinetic cards with live RPM and stress capacity", stress, PonderPalette.BLUE, 90);

		// Inventory sources
		scene.world().showSection(select(util, storage, vault, tank), Direction.DOWN);
		scene.idle(8);
		// The 90-tick label with a 95-tick idle after it leaves the same 5-tick gap that say uses.
		scene.overlay().showOutlineWithText(select(util, storage, vault, tank), 90)
				.text("Chests, vaults, belts, and tanks turn into fill and capacity readouts")
				.colored(PonderPalette.OUTPUT)
				.pointAt(util.vector().centerOf(vault))
				.placeNearTarget()
				.attachKeyFrame();
		scene.idle(95);

		// Special Create sources on new angle
		scene.rotateCameraY(-25);
		// All six remaining sources come in together in one reveal. The outlines that follow then
		// pick them out in smaller groups.
		scene.world().showSection(select(util, safety, transmission, control, network, probe, factory), Direction.DOWN);
		scene.idle(10);
		scene.overlay().showOutlineWithText(select(util, safety, transmission, control), 95)
				.text("Safety, Auto-Transmission, and Control Clutches report why a branch is held or released")
				.colored(PonderPalette.GREEN)
				.pointAt(util.vector().centerOf(transmission))
				.placeNearTarget()
				.attachKeyFrame();
		scene.idle(100);
		// network and probe each get a distinct outline, while the label points only at probe.
		scene.overlay().showOutline(PonderPalette.BLUE, network, util.select().position(network), 85);
		scene.overlay().showOutline(PonderPalette.RED, probe, util.select().position(probe), 85);
		say(scene, util, "Load Balancers and Mini Displays can become control cards, not just charts", probe, PonderPalette.OUTPUT, 90);
		// This undoes the earlier -25 turn before the factory label, so the scene ends at its
		// starting angle.
		scene.rotateCameraY(25);
		say(scene, util, "Reach for Factory Controls and Factory Status when the question is operational", factory, PonderPalette.BLUE, 85);
		scene.effects().indicateSuccess(factory);
		scene.idle(12);
	}

	/**
	 * Explains binding a diesel engine and its fuel tank, then the distillation sources. It ends
	 * by opening the panel to choose the specialized view.
	 */
	public static void statsDisplayDieselTelemetry(SceneBuilder sceneBuilder, SceneBuildingUtil util) {
		CreateSceneBuilder scene = statsDisplayScene(sceneBuilder, "stats_display_diesel_telemetry", "Diesel Telemetry");
		BlockPos engine = util.grid().at(2, 1, 4);
		BlockPos fuel = util.grid().at(3, 1, 2);
		BlockPos distillHi = util.grid().at(3, 1, 4);
		// distillHi and distillHi1 form a two-block column at (3,1,4)-(3,2,4), which is outlined
		// as one unit below.
		BlockPos distillHi1 = distillHi.above();
		BlockPos crude = util.grid().at(6, 1, 4);
		BlockPos first = util.grid().at(4, 1, 6);

		showBaseAndPanel(scene, util);
		scene.world().showSection(util.select().position(engine), Direction.DOWN);
		scene.idle(6);
		scene.world().showSection(util.select().position(fuel), Direction.DOWN);
		scene.idle(8);
		// The engine and fuel labels each run 90 ticks with a 95-tick idle, so they appear one
		// after the other and never overlap.
		scene.overlay().showOutlineWithText(util.select().position(engine), 90)
				.text("Bind a Diesel Engine: single, modular, huge, or a whole engine group")
				.colored(PonderPalette.BLUE)
				.pointAt(util.vector().centerOf(engine))
				.placeNearTarget()
				.attachKeyFrame();
		scene.idle(95);
		scene.overlay().showOutlineWithText(util.select().position(fuel), 90)
				.text("Bind the fuel tank too: the engine page shows NO LINK without its reserve")
				.colored(PonderPalette.OUTPUT)
				.pointAt(util.vector().centerOf(fuel))
				.placeNearTarget()
				.attachKeyFrame();
		scene.idle(95);

		// Distillation sources
		scene.rotateCameraY(-20);
		scene.world().showSection(select(util, distillHi, distillHi1, crude), Direction.DOWN);
		scene.idle(10);
		// The box joins (3,1,4)-(4,2,5) with (3,2,4)-(4,3,5) into (3,1,4)-(4,3,5), the whole
		// column.
		scene.overlay().chaseBoundingBoxOutline(PonderPalette.GREEN, distillHi, new AABB(distillHi).minmax(new AABB(distillHi1)), 90);
		// A lava bucket above the fuel tank and blaze powder above the column give the fuel and
		// heat labels something to point at.
		scene.world().createItemEntity(util.vector().topOf(fuel).add(0, 0.4, 0), Vec3.ZERO, new ItemStack(Items.LAVA_BUCKET));
		say(scene, util, "Distillation pages show crude input, heat, and the diesel or gasoline output lanes", distillHi1, PonderPalette.GREEN, 95);
		scene.overlay().showOutline(PonderPalette.RED, crude, util.select().position(crude), 85);
		scene.world().createItemEntity(util.vector().topOf(distillHi1).add(0, 0.4, 0), Vec3.ZERO, new ItemStack(Items.BLAZE_POWDER));
		say(scene, util, "Pumpjacks, burners, and tanks explain why a process is starved or backed up", crude, PonderPalette.OUTPUT, 90);

		// Panel open
		scene.rotateCameraY(20);
		// By this point the camera has been turned back, so the panel hint faces the viewer as in
		// the other scenes.
		scene.overlay().showControls(util.vector().blockSurface(first, Direction.NORTH), Pointing.RIGHT, 45).rightClick();
		say(scene, util, "After binding, pick the engine source and choose Specialized for the full diagram", first, PonderPalette.BLUE, 85);
		scene.effects().indicateSuccess(first);
		scene.idle(15);
	}

	/**
	 * Introduces vehicle control sources beside the wall, then station and cargo sources on a
	 * turned camera, and ends on the whole wall for the train-map readout.
	 */
	public static void statsDisplayVehiclesLogistics(SceneBuilder sceneBuilder, SceneBuildingUtil util) {
		CreateSceneBuilder scene = statsDisplayScene(sceneBuilder, "stats_display_vehicles_logistics", "Vehicles & Logistics");
		// controlHi sits at (3,1,6), directly left of the wall. It is the only block in these
		// scenes revealed with Direction.UP.
		BlockPos controlHi = util.grid().at(3, 1, 6);
		BlockPos first = util.grid().at(4, 1, 6);
		BlockPos trainStation = util.grid().at(5, 1, 4);
		BlockPos freightManifestClipboard = util.grid().at(6, 1, 4);

		showBaseAndPanel(scene, util);

		// Control display source
		scene.world().showSection(util.select().position(controlHi), Direction.UP);
		scene.idle(8);
		scene.overlay().showOutlineWithText(util.select().position(controlHi), 95)
				.text("A Vehicle Control Center feeds the Aero Flight Deck: propulsion, attitude, altitude, sensors")
				.colored(PonderPalette.BLUE)
				.pointAt(util.vector().centerOf(controlHi))
				.placeNearTarget()
				.attachKeyFrame();
		scene.idle(100);
		say(scene, util, "Aeroline Director adds route, heading, approach, and guidance for the same craft", controlHi, PonderPalette.GREEN, 90);

		// Station and manifest sources
		scene.rotateCameraY(-25);
		scene.world().showSection(select(util, trainStation, freightManifestClipboard), Direction.DOWN);
		scene.idle(10);
		scene.overlay().showOutline(PonderPalette.OUTPUT, trainStation, util.select().position(trainStation), 85);
		// The manifest is shown as a held-item hint pointing down at its block, instead of with an
		// outline.
		scene.overlay().showControls(util.vector().topOf(freightManifestClipboard), Pointing.DOWN, 50).withItem(ModBlocks.FREIGHT_MANIFEST_CLIPBOARD.asStack());
		scene.world().createItemEntity(util.vector().topOf(trainStation).add(0, 0.4, 0), Vec3.ZERO, new ItemStack(Items.IRON_INGOT));
		scene.world().createItemEntity(util.vector().topOf(freightManifestClipboard).add(0, 0.4, 0), Vec3.ZERO, new ItemStack(Items.WHEAT));
		say(scene, util, "Train Stations, Dispatch Boards, and Freight Manifests are your logistics sources", trainStation, PonderPalette.OUTPUT, 95);
		say(scene, util, "Station data unlocks the Train Map; cargo sources show lines, orders, and history", freightManifestClipboard, PonderPalette.GREEN, 90);

		// Train Map readout on the panel
		scene.rotateCameraY(25);
		// The box from first (4,1,6) to (5,2,6) is (4,1,6)-(6,3,7). Inflating it by 0.25 gives
		// (3.75,0.75,5.75)-(6.25,3.25,7.25), which is slightly larger than the wall.
		scene.overlay().chaseBoundingBoxOutline(PonderPalette.BLUE, first, new AABB(first).minmax(new AABB(util.grid().at(5, 2, 6))).inflate(0.25), 90);
		say(scene, util, "When station data is live, read the Train Map before chasing individual cargo channels", first, PonderPalette.BLUE, 85);
		scene.effects().indicateSuccess(first);
		scene.idle(15);
	}

	/**
	 * Shows the observer-to-bridge combat data path and the board it produces, then the
	 * configurator and handheld on the panel, then three accessory blocks.
	 */
	public static void statsDisplayCombatTools(SceneBuilder sceneBuilder, SceneBuildingUtil util) {
		CreateSceneBuilder scene = statsDisplayScene(sceneBuilder, "stats_display_combat_tools", "Combat Board & Tools");
		BlockPos observer = util.grid().at(1, 1, 4);
		BlockPos battleBridge = util.grid().at(8, 1, 4);
		BlockPos weapons = util.grid().at(6, 1, 5);
		BlockPos tactical = util.grid().at(8, 1, 2);
		BlockPos proximity = util.grid().at(8, 1, 3);
		BlockPos first = util.grid().at(4, 1, 6);

		showBaseAndPanel(scene, util);

		// Observer scans feeding combat
		scene.world().showSection(util.select().position(observer), Direction.DOWN);
		scene.idle(8);
		scene.overlay().showOutline(PonderPalette.BLUE, observer, util.select().position(observer), 85);
		say(scene, util, "Battle Observers scan a ship and tag every block as present, lost, or newly added", observer, PonderPalette.BLUE, 95);
		scene.world().showSection(util.select().position(battleBridge), Direction.DOWN);
		scene.idle(8);
		scene.overlay().showOutline(PonderPalette.GREEN, battleBridge, util.select().position(battleBridge), 85);
		say(scene, util, "A Battle Bridge gathers those scans into one combat source for the panel", battleBridge, PonderPalette.GREEN, 90);
		// Four iron nuggets spawn 11 ticks apart, 44 ticks in all. Their +0.2 x velocity sends
		// them toward the battle bridge at x 8 and away from the observer at x 1.
		for (int i = 0; i < 4; i++) {
			scene.world().createItemEntity(util.vector().topOf(observer).add(0, 0.4, 0), new Vec3(0.2, 0.05, 0), new ItemStack(Items.IRON_NUGGET));
			scene.idle(11);
		}
		// This is the same inflated whole-wall box as in the vehicles scene, drawn in red for the
		// board summary.
		scene.overlay().chaseBoundingBoxOutline(PonderPalette.RED, first, new AABB(first).minmax(new AABB(util.grid().at(5, 2, 6))).inflate(0.25), 95);
		say(scene, util, "The board then shows integrity, lost-block composition, cargo state, and weapon readiness", first, PonderPalette.RED, 95);

		// Portable tools and accessory blocks
		scene.rotateCameraY(-20);
		scene.world().showSection(select(util, weapons, tactical, proximity), Direction.DOWN);
		scene.idle(10);
		// The configurator and handheld hints share one spot on the panel face and are separated
		// by the 6-tick idle and the say wait between them.
		scene.overlay().showControls(util.vector().blockSurface(first, Direction.NORTH), Pointing.RIGHT, 45).withItem(ModItems.STATS_CONFIGURATOR.asStack()).rightClick();
		say(scene, util, "The Configurator copies, pastes, and edits panel layouts in place", first, PonderPalette.BLUE, 80);
		scene.idle(6);
		scene.overlay().showControls(util.vector().blockSurface(first, Direction.NORTH), Pointing.RIGHT, 45).withItem(ModItems.STATS_HANDHELD.asStack()).rightClick();
		say(scene, util, "The Handheld opens any linked display from a distance", first, PonderPalette.BLUE, 80);
		scene.overlay().showOutline(PonderPalette.GREEN, weapons, util.select().position(weapons), 90);
		scene.world().createItemEntity(util.vector().topOf(weapons).add(0, 0.35, 0), Vec3.ZERO, new ItemStack(Items.PAPER));
		scene.overlay().showOutline(PonderPalette.OUTPUT, tactical, util.select().position(tactical), 90);
		// Inflating the tactical block by 0.4 on every side gives a 1.8-block cube around it,
		// drawn on top of its ordinary outline.
		scene.overlay().chaseBoundingBoxOutline(PonderPalette.OUTPUT, tactical, new AABB(tactical).inflate(0.4), 70);
		scene.overlay().showOutline(PonderPalette.RED, proximity, util.select().position(proximity), 90);
		// The proximity block gets a redstone pulse effect to match the threshold-alarm part of
		// the label.
		scene.effects().indicateRedstone(proximity);
		say(scene, util, "Recorder stores snapshots, Projector mirrors a panel elsewhere, Alarms react to thresholds", tactical, PonderPalette.GREEN, 95);
		scene.rotateCameraY(20);
		scene.effects().indicateSuccess(first);
		scene.idle(15);
	}

	/**
	 * Repeats the observer and bridge setup, then suggests the tactical reconstruction with
	 * stacked deck boxes and a hull box that is peeled from the top. Camera turns of -35, +20,
	 * +25, -30 and +20 add up to zero.
	 */
	public static void statsDisplayBattleTactical(SceneBuilder sceneBuilder, SceneBuildingUtil util) {
		CreateSceneBuilder scene = statsDisplayScene(sceneBuilder, "stats_display_battle_tactical", "Battle Tactical reconstruction");
		BlockPos battleBridge = util.grid().at(8, 1, 4);
		BlockPos observer = util.grid().at(1, 1, 4);
		BlockPos panel = util.grid().at(4, 1, 6);
		BlockPos panelTopRight = util.grid().at(5, 2, 6);
		// panel's block (4,1,6)-(5,2,7) joined with (5,1,6)'s block gives (4,1,6)-(6,2,7).
		// Inflating it by 0.2, 0.1, 0.2 gives (3.8,0.9,5.8)-(6.2,2.1,7.2), one deck layer spanning
		// the lower row.
		AABB deckLow = new AABB(panel).minmax(new AABB(util.grid().at(5, 1, 6))).inflate(0.2, 0.1, 0.2);
		// Shifting by 0.55 and by 1.1 gives y 1.45–2.65 and y 2.0–3.2, so the three deck boxes
		// overlap and climb the wall.
		AABB deckMid = deckLow.move(0, 0.55, 0);
		AABB deckTop = deckLow.move(0, 1.1, 0);
		// panel to panelTopRight is (4,1,6)-(6,3,7). Inflating it by 0.25 gives y 0.75–3.25,
		// around the whole wall.
		AABB hull = new AABB(panel).minmax(new AABB(panelTopRight)).inflate(0.25);
		// A positive y in AABB.contract lowers only the top, so maxY drops from 3.25 to 2.7 while
		// the bottom stays at 0.75. This models peeling away the upper decks.
		AABB hullPeeled = hull.contract(0, 0.55, 0);

		showBaseAndPanel(scene, util);

		// Observer scan feeding bridge
		scene.world().showSection(util.select().position(observer), Direction.DOWN);
		scene.idle(8);
		scene.overlay().showOutline(PonderPalette.BLUE, observer, util.select().position(observer), 85);
		say(scene, util, "Battle Observers scan the ship and tag every block as present, lost, or newly added", observer, PonderPalette.BLUE, 95);
		// The stream uses 4 nuggets, 12 ticks apart (48 ticks), with a slightly slower 0.18 x
		// velocity than the combat-tools scene.
		for (int i = 0; i < 4; i++) {
			scene.world().createItemEntity(util.vector().topOf(observer).add(0, 0.4, 0), new Vec3(0.18, 0.05, 0), new ItemStack(Items.IRON_NUGGET));
			scene.idle(12);
		}
		scene.world().showSection(util.select().position(battleBridge), Direction.DOWN);
		scene.idle(8);
		scene.overlay().showOutline(PonderPalette.GREEN, battleBridge, util.select().position(battleBridge), 85);
		say(scene, util, "A Battle Bridge gathers those scans into one combat source for the panel", battleBridge, PonderPalette.GREEN, 90);

		// 2D view: deck layers inside hull
		scene.rotateCameraY(-35);
		// All three deck boxes are keyed on panel, so each call moves the same outline up a layer
		// instead of adding a new one. The last box is held for 90 ticks while the label reads.
		scene.overlay().chaseBoundingBoxOutline(PonderPalette.GREEN, panel, deckLow, 30);
		scene.idle(14);
		scene.overlay().chaseBoundingBoxOutline(PonderPalette.GREEN, panel, deckMid, 30);
		scene.idle(14);
		scene.overlay().chaseBoundingBoxOutline(PonderPalette.GREEN, panel, deckTop, 90);
		say(scene, util, "Set that source to Tactical mode to build a live 3D reconstruction of the hull", panel, PonderPalette.OUTPUT, 100);

		// Tactical diagram: hull orbit
		scene.rotateCameraY(20);
		// This outline is also keyed on panel, so the hull box takes over from the deck box and is
		// then shrunk to the peeled box.
		scene.overlay().chaseBoundingBoxOutline(PonderPalette.OUTPUT, panel, hull, 60);
		scene.rotateCameraY(25);
		scene.overlay().chaseBoundingBoxOutline(PonderPalette.BLUE, panel, hullPeeled, 95);
		say(scene, util, "Drag to orbit, right-click to freeze, and use the Y slider to peel away upper decks", panel, PonderPalette.OUTPUT, 100);
		scene.idle(20);

		// Back to 2D console
		scene.rotateCameraY(-30);
		say(scene, util, "The 2D / 3D switch flips between the flat integrity console and the rotatable hull", panel, PonderPalette.BLUE, 95);
		scene.overlay().chaseBoundingBoxOutline(PonderPalette.RED, deckTop, deckTop, 90);
		// A redstone pulse on the top-right wall cell stands for the live updates the last label
		// describes.
		scene.effects().indicateRedstone(panelTopRight);
		say(scene, util, "Integrity, lost-block composition, and weapon readiness keep updating as the battle unfolds", battleBridge, PonderPalette.RED, 95);
		scene.rotateCameraY(20);
		scene.effects().indicateSuccess(panel);
		scene.idle(20);
	}

	/**
	 * A standalone scene with its own framing: a 7-wide plate and a 0.82 view scale instead of the
	 * shared 9-wide, 0.76 stats framing. It covers placing the reader beside a container, then
	 * Display Link setup, then the other source kinds.
	 */
	public static void inventoryDisplaySources(SceneBuilder sceneBuilder, SceneBuildingUtil util) {
		CreateSceneBuilder scene = new CreateSceneBuilder(sceneBuilder);
		scene.title("inventory_display", "Reading nearby inventories");
		scene.configureBasePlate(0, 0, 7);
		scene.scaleSceneView(0.82f);
		scene.setSceneOffsetY(-1);
		// Layer 0 is revealed directly with a 10-tick wait, rather than through showBase and its 8
		// ticks.
		scene.world().showSection(util.select().layer(0), Direction.UP);
		scene.idle(10);
		BlockPos storage = util.grid().at(2, 1, 3);
		BlockPos vault = util.grid().at(2, 1, 4);
		BlockPos detector = util.grid().at(3, 1, 3);
		BlockPos panel = util.grid().at(2, 2, 3);
		BlockPos fluid = util.grid().at(1, 1, 1);
		BlockPos boiler = util.grid().at(1, 1, 5);
		// The storage selection holds both container blocks so they drop in together. The detector
		// selection is the two-block reader stack at (3,1,3) and (3,2,3).
		Selection storageSelection = util.select().position(storage).add(util.select().position(vault));
		Selection detectorSelection = util.select().position(detector).add(util.select().position(detector.above()));
		// detectorTarget joins the containers and the reader, so the placement label outlines the
		// reader with the blocks it reads.
		Selection detectorTarget = util.select().position(storage).add(util.select().position(vault)).add(detectorSelection);
		scene.world().showSection(storageSelection, Direction.DOWN);
		scene.idle(6);
		scene.world().showSection(detectorSelection, Direction.WEST);
		scene.idle(12);
		scene.overlay().showControls(util.vector().blockSurface(detector, Direction.WEST), Pointing.LEFT, 45).withItem(ModBlocks.PRODUCTION_DETECTOR.asStack());
		scene.overlay().showOutlineWithText(detectorTarget, 80)
				.text("Place it directly beside the chest, vault, belt, tank, or machine it should read")
				.colored(PonderPalette.BLUE)
				.pointAt(util.vector().blockSurface(detector, Direction.WEST))
				.placeNearTarget()
				.attachKeyFrame();
		scene.idle(85);
		// storage (2,1,3) to detector.above() (3,2,3) gives (2,1,3)-(4,3,4), covering the scanned
		// chest and both reader blocks.
		scene.overlay().chaseBoundingBoxOutline(PonderPalette.GREEN, detector, new AABB(storage).minmax(new AABB(detector.above())), 80);
		scene.overlay().showText(80)
				.text("The lower block scans; the upper screen shows the best matching readout")
				.pointAt(util.vector().blockSurface(detector.above(), Direction.WEST))
				.colored(PonderPalette.GREEN)
				.placeNearTarget()
				.attachKeyFrame();
		scene.idle(85);
		// The hint targets the upper block's west face, the screen, rather than the lower scanning
		// block.
		scene.overlay().showControls(util.vector().blockSurface(detector.above(), Direction.WEST), Pointing.LEFT, 50).rightClick();
		scene.idle(12);
		scene.effects().indicateSuccess(detector);
		scene.idle(30);
		// Two ingots are spawned at different offsets above the reader, which stand for the top
		// items in the summary label.
		scene.world().createItemEntity(util.vector().topOf(detector).add(0, 0.35, 0), Vec3.ZERO, new ItemStack(Items.IRON_INGOT));
		scene.world().createItemEntity(util.vector().topOf(detector).add(0.25, 0.55, 0.1), Vec3.ZERO, new ItemStack(Items.COPPER_INGOT));
		scene.overlay().showText(75)
				.text("Item sources become compact top-item and capacity summaries")
				.pointAt(util.vector().topOf(detector.above()))
				.colored(PonderPalette.OUTPUT)
				.placeNearTarget();
		scene.idle(85);
		// The Display Link hint goes on the upper screen first, and 55 ticks later on the storage,
		// matching the click order given in the text.
		scene.overlay().showControls(util.vector().blockSurface(detector.above(), Direction.WEST), Pointing.LEFT, 50).withItem(AllBlocks.DISPLAY_LINK.asStack()).rightClick();
		scene.overlay().showText(70)
				.text("For linked setups, click the Inventory Display first")
				.pointAt(util.vector().blockSurface(detector.above(), Direction.WEST))
				.colored(PonderPalette.OUTPUT)
				.placeNearTarget()
				.attachKeyFrame();
		scene.idle(55);
		scene.overlay().showControls(util.vector().topOf(storage), Pointing.DOWN, 50).withItem(AllBlocks.DISPLAY_LINK.asStack()).rightClick();
		scene.idle(4);
		// panel here is (2,2,3), the block directly above storage. That is why the link appears on
		// top of the source block, as the next label says.
		scene.world().showSection(util.select().position(panel), Direction.UP);
		scene.world().flashDisplayLink(panel);
		// storage to detector.above() again gives (2,1,3)-(4,3,4), joining the new link block with
		// the reader it was paired to.
		scene.overlay().chaseBoundingBoxOutline(PonderPalette.OUTPUT, panel, new AABB(storage).minmax(new AABB(detector.above())), 70);
		scene.idle(25);
		scene.overlay().showText(80)
				.text("Then click the source; the Display Link appears on top of that source block")
				.pointAt(util.vector().centerOf(panel))
				.colored(PonderPalette.OUTPUT)
				.placeNearTarget()
				.attachKeyFrame();
		scene.idle(85);
		// The containers and the link block are hidden before the fluid and boiler sources appear,
		// while the reader stack stays in view.
		scene.world().hideSection(util.select().position(storage).add(util.select().position(vault)).add(util.select().position(panel)), Direction.UP);
		scene.idle(8);
		scene.world().showSection(util.select().position(fluid).add(util.select().position(boiler)), Direction.NORTH);
		scene.idle(12);
		scene.overlay().showOutline(PonderPalette.BLUE, fluid, util.select().position(fluid), 80);
		scene.overlay().showOutline(PonderPalette.RED, boiler, util.select().position(boiler), 80);
		// The point (1.5, 2, 3) lies at x 1.5 between fluid at z 1 and boiler at z 5, so one label
		// can serve both outlines.
		scene.overlay().showText(80)
				.text("Fluid, energy, diesel, and boiler-style sources get their own specialized screens")
				.pointAt(util.vector().of(1.5, 2, 3))
				.colored(PonderPalette.BLUE)
				.placeNearTarget()
				.attachKeyFrame();
		scene.idle(90);
		scene.overlay().showText(80)
				.text("If the screen is blank, rotate it toward the source or open it and check the detected target")
				.pointAt(util.vector().blockSurface(detector, Direction.WEST))
				.colored(PonderPalette.RED)
				.placeNearTarget();
		scene.idle(90);
		scene.effects().indicateSuccess(detector);
		scene.idle(12);
	}

	/**
	 * Standalone flywheel scene. It reuses the 9-wide stats framing inline, then shows the drive
	 * line spinning up, a source outage, and comparator and panel controls.
	 */
	public static void kineticFlywheelGuide(SceneBuilder sceneBuilder, SceneBuildingUtil util) {
		CreateSceneBuilder scene = new CreateSceneBuilder(sceneBuilder);
		scene.title("kinetic_flywheel_inertia_bank", "Kinetic Flywheel: banking momentum");
		scene.configureBasePlate(0, 0, 9);
		scene.scaleSceneView(0.76f);
		scene.setSceneOffsetY(-1);
		BlockPos source = util.grid().at(2, 1, 2);
		BlockPos first = util.grid().at(3, 1, 2);
		BlockPos second = util.grid().at(4, 1, 2);
		BlockPos bank = util.grid().at(5, 1, 2);
		BlockPos panel = util.grid().at(5, 2, 2);
		BlockPos comparator = util.grid().at(6, 1, 2);
		BlockPos lamp = util.grid().at(7, 1, 2);
		Selection sourceSelection = util.select().position(source);
		// The selections are fixed here so the outage can treat the source separately. line is the
		// source, both shafts and the bank. generation is the same set without the source.
		Selection shafts = select(util, first, second);
		Selection generation = select(util, first, second, bank);
		Selection line = select(util, source, first, second, bank);
		showBase(scene, util);

		scene.world().showSection(util.select().position(bank), Direction.DOWN);
		// The bank is set to 0 first so it appears still until the drive line comes in.
		scene.world().setKineticSpeed(util.select().position(bank), 0);
		scene.idle(8);
		scene.overlay().showControls(util.vector().topOf(bank), Pointing.DOWN, 50).withItem(ModBlocks.KINETIC_FLYWHEEL.asStack());
		say(scene, util, "The Kinetic Flywheel banks rotational momentum at the end of a shaft", bank, PonderPalette.BLUE, 80);

		scene.world().showSection(select(util, first, second), Direction.DOWN);
		scene.idle(6);
		scene.world().showSection(sourceSelection, Direction.DOWN);
		scene.idle(8);
		// All four line blocks share speed 48 once the source is in place. The indicator then
		// reads from the bank.
		scene.world().setKineticSpeed(line, 48);
		scene.effects().rotationSpeedIndicator(bank);
		scene.idle(10);
		say(scene, util, "Drive it and it spools up, storing energy while it draws stress", second, PonderPalette.GREEN, 80);

		// Panel and Display Link quick setup
		scene.world().showSection(panelSelection(util), Direction.NORTH);
		scene.idle(8);
		scene.world().showSection(util.select().position(panel), Direction.DOWN);
		scene.world().flashDisplayLink(panel);
		// bank (5,1,2) to (5,2,6) gives (5,1,2)-(6,3,7), one box spanning from the flywheel to the
		// wall.
		scene.overlay().chaseBoundingBoxOutline(PonderPalette.OUTPUT, panel, new AABB(bank).minmax(new AABB(util.grid().at(5, 2, 6))), 80);
		say(scene, util, "A Display Link feeds live Charge %, Stored RPM, and mode to a Stats Display", panel, PonderPalette.OUTPUT, 90);

		// Outage scene
		scene.world().hideSection(sourceSelection, Direction.UP);
		scene.world().setKineticSpeed(sourceSelection, 0);
		scene.idle(6);
		scene.world().setKineticSpeed(generation, 40);
		scene.effects().rotationSpeedIndicator(bank);
		say(scene, util, "When the engine stalls, the flywheel becomes the source and keeps the network turning", bank, PonderPalette.BLUE, 90);
		scene.idle(20);
		scene.effects().rotationSpeedIndicator(bank);
		say(scene, util, "It holds the same RPM the line was already running at, so the machines never notice", bank, PonderPalette.GREEN, 90);
		scene.idle(20);
		scene.overlay().showOutline(PonderPalette.RED, bank, util.select().position(bank), 80);
		say(scene, util, "The reserve decides how long it lasts, never how fast it turns", bank, PonderPalette.RED, 90);
		scene.idle(10);

		// Comparator and panel
		scene.world().showSection(select(util, comparator, lamp), Direction.DOWN);
		scene.idle(8);
		scene.overlay().showOutline(PonderPalette.OUTPUT, comparator, util.select().position(comparator), 80);
		say(scene, util, "A comparator reads the charge as a 0-15 signal for low-reserve automation", comparator, PonderPalette.OUTPUT, 85);
		// The click hint uses wall cell (4,1,6) and the label points at (4,2,6), the cell above
		// it, so both sit on the panel rather than on the flywheel line.
		scene.overlay().showControls(util.vector().blockSurface(util.grid().at(4, 1, 6), Direction.NORTH), Pointing.RIGHT, 50).rightClick();
		say(scene, util, "On the panel: Arm or disarm discharge, Force Park, and set the low-reserve threshold", util.grid().at(4, 2, 6), PonderPalette.GREEN, 90);
		scene.effects().indicateSuccess(bank);
	}

	/**
	 * Shared framing for all eight stats scenes: a 9-wide base plate at offset 0,0, a 0.76 scale
	 * and a -1 vertical offset. It returns the builder without showing anything.
	 */
	private static CreateSceneBuilder statsDisplayScene(SceneBuilder sceneBuilder, String sceneId, String title) {
		CreateSceneBuilder scene = new CreateSceneBuilder(sceneBuilder);
		scene.title(sceneId, title);
		scene.configureBasePlate(0, 0, 9);
		scene.scaleSceneView(0.76f);
		scene.setSceneOffsetY(-1);
		return scene;
	}

	/**
	 * Reveals layer 0, the base plate set by configureBasePlate, then waits 8 ticks. Every scene
	 * except the inventory one begins with this.
	 */
	static void showBase(CreateSceneBuilder scene, SceneBuildingUtil util) {
		scene.world().showSection(util.select().layer(0), Direction.UP);
		scene.idle(8);
	}

	/**
	 * After the base, reveals the 2x2 wall and waits 12 ticks, so the wall is fully in before the
	 * first source drops.
	 */
	private static void showBaseAndPanel(CreateSceneBuilder scene, SceneBuildingUtil util) {
		showBase(scene, util);
		scene.world().showSection(panelSelection(util), Direction.NORTH);
		scene.idle(12);
	}

	/**
	 * The wall is the four blocks (4,1,6), (4,2,6), (5,1,6) and (5,2,6). Each 2x2 outline in the
	 * scenes is built from these same corners.
	 */
	private static Selection panelSelection(SceneBuildingUtil util) {
		BlockPos first = util.grid().at(4, 1, 6);
		BlockPos second = util.grid().at(5, 1, 6);
		return select(util, first, first.above(), second, second.above());
	}

	/**
	 * Starts from first and joins each extra position in order. With no rest arguments it returns
	 * the single-block selection, and a repeated position adds nothing new to the union.
	 */
	static Selection select(SceneBuildingUtil util, BlockPos first, BlockPos... rest) {
		Selection selection = util.select().position(first);
		for (BlockPos position : rest) {
			selection = selection.add(util.select().position(position));
		}
		return selection;
	}

	/**
	 * Shows a keyframed label at the center of target, then idles duration + 5 ticks. A call with
	 * 85 therefore holds the scene for 90 ticks, and back-to-back calls never overlap.
	 */
	static void say(CreateSceneBuilder scene, SceneBuildingUtil util, String text, BlockPos target, PonderPalette color, int duration) {
		scene.overlay().showText(duration)
				.text(text)
				.pointAt(util.vector().centerOf(target))
				.colored(color)
				.placeNearTarget()
				.attachKeyFrame();
		scene.idle(duration + 5);
	}

	/**
	 * ResourceLocation.parse throws on an id with invalid characters. Because the item registry is
	 * a defaulted one, an id that is well formed but not registered gives the default item instead
	 * of null.
	 */
	static ItemStack stack(String id) {
		return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)));
	}
}
