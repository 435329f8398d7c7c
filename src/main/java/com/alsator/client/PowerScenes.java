/*
 * Scripts six Ponder tutorial scenes for the mod's Forge Energy blocks: basic generation and
 * wiring, the three dynamo grades, the pooled capacitor bank, brownout and cutoff, and the Power
 * Distribution Unit's manual and Active Auto modes. Each public method uses the same sequence: it
 * wraps the given SceneBuilder in a CreateSceneBuilder, sets the title, a 9 by 9 base plate, zoom
 * and offset, clears the stage and shows the base. It then places blocks with put and reveals
 * them, and plays timed overlays, speed changes and PonderFx effects separated by idle calls
 * before markAsFinished. The private helpers give every scene the same block states and the same
 * way of drawing a unit-to-terminal leg. No state is shared between scenes; each one rebuilds its
 * own layout from grid positions.
 */
package com.alsator.client;

import com.alsator.block.CableBlock;
import com.alsator.block.CapacitorBankBlock;
import com.alsator.block.FluidPumpBlock;
import com.alsator.block.PowerConnectorBlock;
import com.alsator.block.StageLightBlock;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import java.util.List;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static members. Every public method takes a SceneBuilder and a SceneBuildingUtil and
 * returns nothing, so each one has the shape of a scene-building callback. Each method builds its
 * own CreateSceneBuilder and keeps no fields.
 */
public class PowerScenes {

    private static void clearStage(CreateSceneBuilder scene, SceneBuildingUtil util) {
        // layersFrom(1) selects every layer above y = 0, so the base plate survives while anything
        // the starting world holds above it becomes air. The false flag places it without
        // particles. Afterwards each block a scene shows is one it placed itself with put.
        scene.world().replaceBlocks(util.select().layersFrom(1), Blocks.AIR.defaultBlockState(), false);
    }

    /** Place a block without spawning particles. */
    private static void put(CreateSceneBuilder scene, BlockPos pos, BlockState state) {
        // The block enters the world with no particles. In every scene a showSection or
        // PonderFx.reveal call still follows before the viewer is shown the block.
        scene.world().setBlock(pos, state, false);
    }

    private static BlockState connector(Direction facing) {
        // All callers pass Direction.UP, so every connector in these scenes sits on top of the
        // block below it. Any other state properties keep their defaults.
        return ModBlocks.POWER_CONNECTOR.getDefaultState()
                .setValue(PowerConnectorBlock.FACING, facing);
    }

    /** A bus duct with its downward face set. */
    private static BlockState busDuct() {
        // Only the DOWN face property is set to true. Every other face keeps whatever the default
        // state holds. The scenes use this state for the two trunk blocks lying on the plate
        // between the dynamo and the unit.
        return ModBlocks.BUS_DUCT.getDefaultState()
                .setValue(CableBlock.faceProperty(Direction.DOWN), true);
    }

    /**
     * One leg of the board, drawn as a straight line from the top of the unit to the
     * top of the terminal.
     */
    private static void leg(CreateSceneBuilder scene, SceneBuildingUtil util,
                            BlockPos pdu, BlockPos terminal, PonderPalette colour, int duration) {
        // Each call adds a fresh line from the top centre of the unit to the top centre of the
        // terminal for duration ticks. The load-shedding scenes draw the same pair again in red to
        // mark a shed leg, and again in OUTPUT colour to mark it restored.
        scene.overlay().showBigLine(colour,
                util.vector().topOf(pdu),
                util.vector().topOf(terminal),
                duration);
    }

    // ------------------------------------------------------------------

    public static void powerBasics(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("fe_power_basics", "Forge Energy: generating and wiring");
        // The plate is 9 by 9 starting at the origin, so every grid position in these scenes keeps
        // x and z within 0 to 8.
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.68f);
        scene.setSceneOffsetY(-1);
        // Clearing must come before showBase and before any put. Otherwise blocks already standing
        // above the plate would mix with the script's own.
        clearStage(scene, util);

        // The layout is a vertical column at x 2, with the shaft at y 1, the dynamo on it at y 2
        // and its connector at y 3. The consuming block sits four blocks east at x 6 with its
        // connector also at y 3, so the wire line drawn later between the two connectors runs
        // level.
        BlockPos shaft = util.grid().at(2, 1, 4);
        BlockPos dynamo = util.grid().at(2, 2, 4);
        BlockPos dynConn = util.grid().at(2, 3, 4);
        BlockPos machine = util.grid().at(6, 2, 4);
        BlockPos machConn = util.grid().at(6, 3, 4);

        // The base is shown before any block is placed, so the first reveal lands on a visible
        // plate.
        CreateStatsPonderScenes.showBase(scene, util);

        // ── A generator is a block you drive with rotation ──────────────
        put(scene, shaft, AllBlocks.SHAFT.getDefaultState()
                .setValue(BlockStateProperties.AXIS, Direction.Axis.Y));
        put(scene, dynamo, ModBlocks.KINETIC_DYNAMO.getDefaultState());
        // Shaft and dynamo are revealed in one call so they appear together as a single driven
        // unit.
        PonderFx.reveal(scene, util, Direction.DOWN, 5, shaft, dynamo);
        scene.idle(8);

        // The dynamo's shaft is on its bottom, which nobody looks at without prompting.
        scene.overlay().showControls(util.vector().blockSurface(dynamo, Direction.WEST), Pointing.RIGHT, 60)
                .withItem(ModBlocks.KINETIC_DYNAMO.asStack());
        // beat anchors a text box on the dynamo in BLUE for 115 ticks. The rotation ramp that
        // follows only starts after it.
        PonderFx.beat(scene, util,
                "The Kinetic Dynamo turns rotation into Forge Energy. Drive its bottom shaft and it generates energy per tick in proportion to speed",
                dynamo, PonderPalette.BLUE, 115);

        // Run it through the speed range so the viewer sees that output tracks RPM.
        Selection drive = CreateStatsPonderScenes.select(util, shaft, dynamo);
        // There are four steps held 6 ticks each, so the ramp takes 24 ticks and finishes at 256,
        // the speed the later dynamo scene quotes its figures against.
        for (int rpm : new int[] { 32, 96, 176, 256 }) {
            // The selection holds both the shaft and the dynamo, so the two spin at the same
            // speed. Setting only one would show a shaft turning into a still generator.
            scene.world().setKineticSpeed(drive, rpm);
            scene.idle(6);
        }
        // The indicator is placed after the last step so it reports the final 256 rather than a
        // passing value.
        scene.effects().rotationSpeedIndicator(dynamo);
        scene.idle(12);

        PonderFx.aside(scene, util,
                "Faster rotation makes more power, and costs more stress. It feeds other FE mods just as happily as our own",
                dynamo, PonderPalette.INPUT, 115);

        // ── Something to spend it on ─────────────────────────────────────
        PonderFx.look(scene, machine);
        put(scene, machine, ModBlocks.STATS_DISPLAY_PANEL.getDefaultState());
        // A single block is shown with showSection directly instead of through PonderFx.reveal.
        scene.world().showSection(util.select().position(machine), Direction.DOWN);
        scene.idle(12);

        // ── Connectors and wires ─────────────────────────────────────────
        put(scene, dynConn, connector(Direction.UP));
        // Both connectors face UP and sit directly above the block they read, matching the text's
        // rule that a connector reads the block it is attached to.
        put(scene, machConn, connector(Direction.UP));
        PonderFx.reveal(scene, util, Direction.DOWN, 5, dynConn, machConn);
        scene.idle(8);

        // Points down at the top face of the dynamo's connector, where the item icon identifies
        // the block just placed.
        scene.overlay().showControls(util.vector().blockSurface(dynConn, Direction.UP), Pointing.DOWN, 50)
                .withItem(ModBlocks.POWER_CONNECTOR.asStack());
        PonderFx.beat(scene, util,
                "Mount a Power Connector on anything that makes or uses power. It reads whatever block it is attached to",
                dynConn, PonderPalette.OUTPUT, 110);

        // The right-click hint carries Copper Wire, and the 130-tick line after it stands for the
        // cable the click spans between the two connectors.
        scene.overlay().showControls(util.vector().blockSurface(dynConn, Direction.UP), Pointing.RIGHT, 60)
                .rightClick()
                .withItem(ModItems.COPPER_WIRE.asStack());
        // The short wait lets the click hint register before the cable line appears.
        scene.idle(10);
        // The cable line runs for 130 ticks, longer than the 110-tick beat that follows, so the
        // cable is still drawn while the text explains it.
        scene.overlay().showBigLine(PonderPalette.OUTPUT,
                util.vector().topOf(dynConn), util.vector().topOf(machConn), 130);
        PonderFx.beat(scene, util,
                "Right-click one connector with Copper Wire, then a second, to span a cable between them",
                dynConn, PonderPalette.INPUT, 110);

        // ── Watch a tick move power across the whole grid at once ────────
        Object tick = new Object();
        // A fresh Object serves as this pulse's key. The path runs in order from the dynamo
        // through both connectors to the machine, which is the direction energy moves in the
        // scene.
        PonderFx.energyPulse(scene, PonderPalette.GREEN, tick,
                List.of(dynamo, dynConn, machConn, machine), 4);
        scene.idle(20);

        // The outline covers both connectors together, matching the text's point that they form
        // one grid.
        PonderFx.beatOutlined(scene, util,
                "Every connected connector forms one grid, solved as a whole each tick, so power reaches the far end immediately no matter how long the run is",
                CreateStatsPonderScenes.select(util, dynConn, machConn), machConn, PonderPalette.GREEN, 130);

        PonderFx.beat(scene, util,
                "Machines are always served before storage, and when supply runs short the grid splits it fairly rather than letting the first machine drink it all",
                machine, PonderPalette.WHITE, 120);
        // Success is marked on the consumer, the end of the path the pulse just travelled.
        scene.effects().indicateSuccess(machine);
        scene.idle(15);

        scene.markAsFinished();
    }

    // ------------------------------------------------------------------

    public static void dynamoGrades(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        // The layout puts three driven columns side by side, so the same speed can be compared
        // across three generators.
        scene.title("fe_dynamo_grades", "Generators: three grades, three trades");
        scene.configureBasePlate(0, 0, 9);
        // The zoom is a little tighter than the basics scene at 0.68.
        scene.scaleSceneView(0.62f);
        scene.setSceneOffsetY(-1);
        clearStage(scene, util);

        CreateStatsPonderScenes.showBase(scene, util);

        // The shafts sit at y 1 and x 2, 4 and 6, with each dynamo directly above its shaft, two
        // blocks apart along z 4. Open Frame is on the west, the Kinetic Dynamo in the middle and
        // the Industrial Alternator on the east.
        BlockPos openShaft = util.grid().at(2, 1, 4);
        BlockPos open = util.grid().at(2, 2, 4);
        BlockPos stdShaft = util.grid().at(4, 1, 4);
        BlockPos std = util.grid().at(4, 2, 4);
        BlockPos indShaft = util.grid().at(6, 1, 4);
        BlockPos ind = util.grid().at(6, 2, 4);

        // All three shafts stand on the Y axis so each one drives the dynamo above it from below.
        for (BlockPos s : new BlockPos[] { openShaft, stdShaft, indShaft }) {
            put(scene, s, AllBlocks.SHAFT.getDefaultState()
                    .setValue(BlockStateProperties.AXIS, Direction.Axis.Y));
        }
        put(scene, open, ModBlocks.OPEN_FRAME_DYNAMO.getDefaultState());
        put(scene, std, ModBlocks.KINETIC_DYNAMO.getDefaultState());
        put(scene, ind, ModBlocks.INDUSTRIAL_ALTERNATOR.getDefaultState());

        // This six-block selection is kept for the later speed halving and doubling, which must
        // hit every shaft and dynamo at once.
        Selection all = CreateStatsPonderScenes.select(util, openShaft, open, stdShaft, std, indShaft, ind);

        // The standard dynamo is the one everything is measured against, so it goes in first.
        PonderFx.reveal(scene, util, Direction.DOWN, 4, stdShaft, std);
        scene.idle(8);
        // Only the middle column ramps, through 64, 160 and 256 at 6 ticks each. The other two
        // columns are still hidden at this point.
        for (int rpm : new int[] { 64, 160, 256 }) {
            scene.world().setKineticSpeed(CreateStatsPonderScenes.select(util, stdShaft, std), rpm);
            scene.idle(6);
        }
        scene.effects().rotationSpeedIndicator(std);
        scene.idle(10);

        PonderFx.beatOutlined(scene, util,
                "The Kinetic Dynamo is the baseline every figure is quoted against: 360 energy a tick at Create's top speed",
                util.select().position(std), std, PonderPalette.BLUE, 125);
        PonderFx.aside(scene, util,
                "That is deliberately equal to a Crafts and Additions alternator, on stress as well as on output, so the number means something",
                std, PonderPalette.WHITE, 120);

        // ── The capacity tier: more stress, half again the output ───────
        PonderFx.reveal(scene, util, Direction.DOWN, 4, indShaft, ind);
        // The later grades jump straight to 256 with no ramp, since the ramp has already been
        // shown on the baseline.
        scene.world().setKineticSpeed(CreateStatsPonderScenes.select(util, indShaft, ind), 256);
        scene.effects().rotationSpeedIndicator(ind);
        scene.idle(12);
        PonderFx.beatOutlined(scene, util,
                "The Industrial Alternator makes half again as much, 540 a tick, and eats more stress to do it",
                util.select().position(ind), ind, PonderPalette.OUTPUT, 115);

        // ── The efficiency tier: half the stress ────────────────────────
        PonderFx.reveal(scene, util, Direction.DOWN, 4, openShaft, open);
        scene.world().setKineticSpeed(CreateStatsPonderScenes.select(util, openShaft, open), 256);
        scene.effects().rotationSpeedIndicator(open);
        scene.idle(12);
        // The three stated outputs are 270, 360 and 540 energy a tick, which is 0.75, 1 and 1.5
        // times the baseline.
        PonderFx.beatOutlined(scene, util,
                "The Open Frame Dynamo makes the least, 270 a tick, but takes only half the stress of the baseline",
                util.select().position(open), open, PonderPalette.GREEN, 120);

        // All three linked at once, to show the same RPM doing different amounts of work.
        for (int i = 0; i < 3; i++) {
            // Each pulse gets a new Object key and runs from a dynamo to the block above it. There
            // are three rounds 4 ticks apart, one pulse per grade per round.
            PonderFx.energyPulse(scene, PonderPalette.GREEN, new Object(), List.of(open, open.above()), 6);
            PonderFx.energyPulse(scene, PonderPalette.BLUE, new Object(), List.of(std, std.above()), 6);
            PonderFx.energyPulse(scene, PonderPalette.OUTPUT, new Object(), List.of(ind, ind.above()), 6);
            scene.idle(4);
        }
        // One more pulse on the standard dynamo, then the alternator on its own.
        PonderFx.energyPulse(scene, PonderPalette.BLUE, new Object(), List.of(std, std.above()), 6);
        for (int i = 0; i < 3; i++) {
            PonderFx.energyPulse(scene, PonderPalette.OUTPUT, new Object(), List.of(ind, ind.above()), 6);
            scene.idle(3);
        }
        scene.idle(20);

        // The message is anchored on the Open Frame column, the grade the text names as winning on
        // energy per unit of stress.
        PonderFx.beat(scene, util,
                "So these are not a ladder. The axis that matters is energy per unit of stress, and the cheapest grade wins it outright",
                open, PonderPalette.MEDIUM, 130);
        PonderFx.beat(scene, util,
                "Rotation to spare and no room to build? Take the Industrial. Windmills already groaning? A row of Open Frames gets more out of the same stress",
                ind, PonderPalette.INPUT, 140);

        // And all of them fall on the same curve.
        scene.world().multiplyKineticSpeed(all, 0.5f);
        // The previous line has just halved every selected speed, so 256 becomes 128. This
        // indicator shows the halved value on the baseline column.
        scene.effects().rotationSpeedIndicator(std);
        scene.idle(14);
        PonderFx.beat(scene, util,
                "All three scale with speed, so a dynamo spun at half its rated RPM makes half the power. The base level is tunable in the [power.generator] config",
                std, PonderPalette.WHITE, 140);
        // Doubling the same selection brings 128 back to 256. Using a different selection would
        // leave some shafts at half speed.
        scene.world().multiplyKineticSpeed(all, 2f);
        scene.effects().indicateSuccess(std);
        scene.idle(15);

        scene.markAsFinished();
    }

    // ------------------------------------------------------------------

    public static void capacitorBank(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("fe_capacitor_bank_pooled", "Capacitor Bank: pooled storage");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.62f);
        scene.setSceneOffsetY(-1);
        clearStage(scene, util);

        // A vertical stack of four banks.
        BlockPos b1 = util.grid().at(4, 1, 4);
        // The four banks are stacked straight up at x 4, z 4, from y 1 to y 4. b1 is the bottom
        // and b4 the top.
        BlockPos b2 = util.grid().at(4, 2, 4);
        BlockPos b3 = util.grid().at(4, 3, 4);
        BlockPos b4 = util.grid().at(4, 4, 4);
        CreateStatsPonderScenes.showBase(scene, util);

        // The bottom bank is placed and shown on its own first, so the single-block text applies
        // to one visible block.
        put(scene, b1, ModBlocks.CAPACITOR_BANK.getDefaultState());
        scene.world().showSection(util.select().position(b1), Direction.DOWN);
        scene.idle(12);

        scene.overlay().showControls(util.vector().blockSurface(b1, Direction.WEST), Pointing.RIGHT, 60)
                .withItem(ModBlocks.CAPACITOR_BANK.asStack());
        PonderFx.beat(scene, util,
                "A Capacitor Bank stores Forge Energy and shows its charge on the outside",
                b1, PonderPalette.BLUE, 100);

        // Grow the stack one block at a time.
        for (BlockPos pos : new BlockPos[] { b2, b3, b4 }) {
            // Each further bank is placed and then shown immediately, 6 ticks apart, so the stack
            // grows bottom to top.
            put(scene, pos, ModBlocks.CAPACITOR_BANK.getDefaultState());
            scene.world().showSection(util.select().position(pos), Direction.DOWN);
            scene.idle(6);
        }
        scene.idle(8);

        // The outline spans all four banks to present the stack as one merged pool.
        PonderFx.beatOutlined(scene, util,
                "Touching banks merge into one battery, so a stack needs a single connector rather than one per block",
                CreateStatsPonderScenes.select(util, b1, b2, b3, b4), b3, PonderPalette.GREEN, 120);
        PonderFx.aside(scene, util,
                "Merging pays a bonus: the pool holds more than the blocks would separately, so building bigger is worth it",
                b3, PonderPalette.OUTPUT, 110);
        PonderFx.beat(scene, util,
                "It fills from the bottom block upward and drains from the top down, so the stack reads as one big gauge",
                b2, PonderPalette.INPUT, 115);

        // The gauge itself, in both directions.
        for (BlockPos pos : new BlockPos[] { b1, b2, b3, b4 }) {
            // Each bank sweeps its LEVEL from 0 to 8 over 22 ticks, and the 24-tick wait lets each
            // finish before the next starts. Going b1 to b4 in order shows the bottom-up fill the
            // previous text describes.
            PonderFx.sweepGauge(scene, pos, CapacitorBankBlock.LEVEL, 0, 8, 22);
            scene.idle(24);
        }
        scene.idle(10);
        PonderFx.beat(scene, util,
                "Lit blocks are charge and dark blocks are headroom, readable across a base without opening anything",
                b2, PonderPalette.WHITE, 110);
        // Only b4 then b3 are drained, 8 to 0 over 20 ticks with a 22-tick wait. The top-down
        // drain stops halfway, leaving b1 and b2 lit at 8.
        for (BlockPos pos : new BlockPos[] { b4, b3 }) {
            PonderFx.sweepGauge(scene, pos, CapacitorBankBlock.LEVEL, 8, 0, 20);
            scene.idle(22);
        }
        scene.idle(10);
        // b1 is the bottom bank, still lit at 8 after the partial drain.
        scene.effects().indicateSuccess(b1);
        scene.idle(12);

        scene.markAsFinished();
    }

    // ------------------------------------------------------------------

    public static void brownoutAndCutoff(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("fe_brownout_cutoff", "Powering electronics: brownout and cutoff");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.68f);
        scene.setSceneOffsetY(-1);
        clearStage(scene, util);

        // The light sits at y 2 with its connector above at y 3. The bank sits at y 1 on x 6 with
        // its connector at y 2. Both connectors face up.
        BlockPos light = util.grid().at(4, 2, 4);
        BlockPos lightConn = util.grid().at(4, 3, 4);
        BlockPos bank = util.grid().at(6, 1, 4);
        BlockPos bankConn = util.grid().at(6, 2, 4);

        CreateStatsPonderScenes.showBase(scene, util);

        // A lit light and a charged bank, both drawing from a grid.
        put(scene, light, ModBlocks.STAGE_LIGHT.getDefaultState().setValue(StageLightBlock.LIT, true));
        // The bank starts at LEVEL 8 so the drain that follows has a full gauge to empty.
        put(scene,
            bank,
            ModBlocks.CAPACITOR_BANK.getDefaultState().setValue(CapacitorBankBlock.LEVEL, 8));
        put(scene, lightConn, connector(Direction.UP));
        put(scene, bankConn, connector(Direction.UP));
        // All four blocks are revealed together because the scene starts from an already-powered
        // setup.
        PonderFx.reveal(scene, util, Direction.DOWN, 5, light, lightConn, bank, bankConn);
        scene.idle(10);

        PonderFx.beat(scene, util,
                "The mod's electronics each need power to run. Turn on [power.creativeEnergy] if you would rather build without wiring them",
                light, PonderPalette.BLUE, 120);
        // This aside stays on the light, while the camera moves to the bank for the failure that
        // follows.
        PonderFx.aside(scene, util,
                "Every powered block keeps a small internal buffer that any grid can charge. Simple gauges and kinetic blocks never need it",
                light, PonderPalette.INPUT, 120);

        // The failure mode: the supply goes away.
        PonderFx.look(scene, bank);
        PonderFx.beat(scene, util,
                "Cut the supply and the buffer drains. Below a fifth the block browns out and its screens start to flicker",
                bank, PonderPalette.OUTPUT, 120);
        // The bank's gauge drain and the light's brownout both run for 80 ticks and start on
        // consecutive lines, so they progress together.
        PonderFx.sweepGauge(scene, bank, CapacitorBankBlock.LEVEL, 8, 0, 80);
        // Drives the light's LIT property from a 1f level down to 0f over the same 80 ticks as the
        // gauge.
        PonderFx.brownout(scene, light, StageLightBlock.LIT, 1f, 0f, 80);
        // The 84-tick wait outlasts both 80-tick effects before the redstone indicator marks the
        // light as off.
        scene.idle(84);
        scene.effects().indicateRedstone(light);
        scene.idle(8);

        PonderFx.beat(scene, util,
                "When the buffer empties the block goes inert. It stops working but keeps its settings",
                light, PonderPalette.RED, 120);

        // And the way back: it charges before it starts, so a flickering supply cannot
        // make a machine switch on and off.
        PonderFx.sweepGauge(scene, bank, CapacitorBankBlock.LEVEL, 0, 3, 30);
        // This follows a recharge of the bank to only LEVEL 3 of 8 over 30 ticks. The 34-tick wait
        // lets it finish before the text, which is why the gauge shows partial charge rather than
        // full.
        scene.idle(34);
        PonderFx.beat(scene, util,
                "Power it again and it charges like a capacitor before restarting, so a marginal supply cannot make it flicker on and off",
                bank, PonderPalette.GREEN, 130);
        // The light is relit only after the partial recharge and the text, to show that charging
        // comes before restarting. The true flag here differs from put's false.
        scene.world().modifyBlock(light, s -> s.setValue(StageLightBlock.LIT, true), true);
        scene.effects().indicateSuccess(light);
        scene.idle(14);

        PonderFx.beat(scene, util,
                "Every buffer, drain and the restart threshold are tunable in the [power] config section",
                light, PonderPalette.WHITE, 110);

        scene.markAsFinished();
    }

    // ------------------------------------------------------------------

    public static void powerDistributionUnit(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("fe_power_distribution_unit", "Power Distribution Unit: load shedding");
        scene.configureBasePlate(0, 0, 9);
        // The zoom is reduced to 0.58 because this layout uses nearly the full plate width on both
        // axes.
        scene.scaleSceneView(0.58f);
        scene.setSceneOffsetY(-1);
        clearStage(scene, util);

        CreateStatsPonderScenes.showBase(scene, util);

        // The supply, on the west.
        BlockPos shaft = util.grid().at(1, 1, 4);
        // The supply runs west to east along z 4. The shaft and dynamo are at x 1, bus ducts lie
        // on the plate at x 2 and x 3, and the unit is at x 4.
        BlockPos dynamo = util.grid().at(1, 2, 4);
        BlockPos trunkA = util.grid().at(2, 1, 4);
        BlockPos trunkB = util.grid().at(3, 1, 4);
        BlockPos pdu = util.grid().at(4, 1, 4);

        // The four loads sit at x 7, spaced two apart at z 1, 3, 5 and 7. Index i matches term,
        // tier, tierColour and flow, so every one of those arrays must keep four entries in the
        // same order.
        BlockPos[] load = {
                util.grid().at(7, 1, 1),
                util.grid().at(7, 1, 3),
                util.grid().at(7, 1, 5),
                util.grid().at(7, 1, 7) };
        // Each terminal is the block directly above its load, where a connector is placed later.
        BlockPos[] term = {
                load[0].above(),
                load[1].above(),
                load[2].above(),
                load[3].above() };

        // The unit faces NORTH, and the later control hints point at its NORTH surface.
        put(scene, pdu, ModBlocks.POWER_DISTRIBUTION_UNIT.getDefaultState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
        // The unit appears alone first, before there is any supply, to carry the opening
        // explanation.
        scene.world().showSection(util.select().position(pdu), Direction.DOWN);
        scene.idle(14);

        scene.overlay().showControls(util.vector().blockSurface(pdu, Direction.NORTH), Pointing.RIGHT, 60)
                .withItem(ModBlocks.POWER_DISTRIBUTION_UNIT.asStack());
        PonderFx.beat(scene, util,
                "Without a Power Distribution Unit a short grid splits power evenly, so every machine browns out together and you lose all of them",
                pdu, PonderPalette.RED, 130);
        // The camera turns to the dynamo's spot before the supply blocks are placed.
        PonderFx.look(scene, dynamo);

        put(scene, shaft, AllBlocks.SHAFT.getDefaultState()
                .setValue(BlockStateProperties.AXIS, Direction.Axis.Y));
        put(scene, dynamo, ModBlocks.KINETIC_DYNAMO.getDefaultState());
        put(scene, trunkA, busDuct());
        put(scene, trunkB, busDuct());
        // The shaft, dynamo and both ducts appear in one reveal as a single supply branch.
        PonderFx.reveal(scene, util, Direction.DOWN, 4, shaft, dynamo, trunkA, trunkB);
        Selection supply = CreateStatsPonderScenes.select(util, shaft, dynamo);
        // The ramp goes 64, 160, 256 at 5 ticks each, so the supply reaches full speed before
        // power flows.
        for (int rpm : new int[] { 64, 160, 256 }) {
            scene.world().setKineticSpeed(supply, rpm);
            scene.idle(5);
        }
        scene.effects().rotationSpeedIndicator(dynamo);
        Object trunkFlow = new Object();
        // The trunkFlow key pulses from the dynamo along both ducts into the unit, tracing the
        // supply path in order.
        PonderFx.energyPulse(scene, PonderPalette.OUTPUT, trunkFlow, List.of(dynamo, trunkA, trunkB, pdu), 4);
        scene.idle(24);
        PonderFx.beat(scene, util,
                "Power goes in through either side boss. Everything the panel can hand out comes from what your generators are actually making",
                pdu, PonderPalette.INPUT, 130);

        // The load, and the tiering, one tier per machine.
        String[] tier = { "Critical", "High", "Medium", "Optional" };
        // Index 0 is the top tier and index 3 the bottom. The tier names later also serve as the
        // outline keys for each load.
        PonderPalette[] tierColour = { PonderPalette.GREEN, PonderPalette.BLUE, PonderPalette.MEDIUM,
                PonderPalette.OUTPUT };

        put(scene, load[0], ModBlocks.FLIGHT_CONTROL_COMPUTER.getDefaultState());
        put(scene, load[1], ModBlocks.STATS_DISPLAY_PANEL.getDefaultState());
        // The pump faces EAST, so it points away from the unit toward the plate's edge.
        put(scene, load[2],
            ModBlocks.FLUID_PUMP_MK1.getDefaultState().setValue(FluidPumpBlock.FACING, Direction.EAST));
        // The stage light starts lit, so it has a state the later brownout can dim.
        put(scene,
            load[3],
            ModBlocks.STAGE_LIGHT.getDefaultState()
                .setValue(StageLightBlock.FACING, Direction.UP)
                .setValue(StageLightBlock.LIT, true));

        // Each load is shown together with the connector above it, 6 ticks apart, so the four
        // machines arrive in 24 ticks.
        for (int i = 0; i < 4; i++) {
            put(scene, term[i], connector(Direction.UP));
            scene.world().showSection(CreateStatsPonderScenes.select(util, load[i], term[i]), Direction.DOWN);
            scene.idle(6);
        }
        scene.idle(8);

        // The right-click hint is placed on top of the unit, where the wire starts from.
        scene.overlay().showControls(util.vector().topOf(pdu), Pointing.DOWN, 50)
                .rightClick()
                .withItem(ModItems.COPPER_WIRE.asStack());
        scene.idle(10);

        // The connections go in one at a time.
        for (int i = 0; i < 4; i++) {
            // The legs are drawn in index order, 5 ticks apart, each lasting 150 ticks. Later red
            // and OUTPUT legs are drawn over these.
            leg(scene, util, pdu, term[i], PonderPalette.OUTPUT, 150);
            scene.idle(5);
        }
        scene.idle(10);

        PonderFx.beat(scene, util,
                "Run a Copper Wire from one of the eight studs on top to a machine's connector, and that machine is on that leg",
                pdu, PonderPalette.INPUT, 130);

        // The panel is where the tiers are drawn up; a red leg is a shed one.
        scene.overlay().showControls(util.vector().blockSurface(pdu, Direction.NORTH), Pointing.DOWN, 50)
                .rightClick();
        // Gives the NORTH-face click hint time to show before the text about the panel.
        scene.idle(10);

        PonderFx.beat(scene, util,
                "Right-click the panel and sort your machines into five tiers, from Critical down to Optional",
                pdu, PonderPalette.BLUE, 120);
        // Each load gets an outline in its tier colour, keyed by its tier name, for 130 ticks, 8
        // ticks apart.
        for (int i = 0; i < 4; i++) {
            scene.overlay().showOutline(tierColour[i], tier[i], util.select().position(load[i]), 130);
            scene.idle(8);
        }
        scene.idle(10);
        PonderFx.aside(scene, util,
                "The flight computer is Critical, the readouts are High, the pump is Medium, and the decorative light is Optional",
                load[1], PonderPalette.WHITE, 130);

        // ── Nothing is shed while supply covers demand ───────────────────
        Vec3 meter = util.vector().centerOf(pdu).add(0, 1.9, 0);
        // One key per leg. flow[0] and flow[1] are reused later for the surviving top two legs.
        // The meter point sits 1.9 blocks above the unit's centre.
        Object[] flow = { new Object(), new Object(), new Object(), new Object() };

        // The two float arguments of budgetMeter chain through the scene, each call starting where
        // the last ended: 8 to 8, 8 to 5, 5 to 3, 3 to 3, then 3 to 8. Changing one value means
        // changing its neighbour to keep the bar continuous.
        PonderFx.budgetMeter(scene, meter, 8, 8f, 8f, PonderPalette.GREEN, 90);
        // Every leg is pulsed because nothing is shed while supply covers demand.
        for (int i = 0; i < 4; i++) {
            PonderFx.energyPulse(scene, PonderPalette.GREEN, flow[i], List.of(pdu, term[i], load[i]), 5);
        }
        scene.idle(24);
        PonderFx.beat(scene, util,
                "While generation covers the whole demand the panel does nothing at all. Every leg is served and the bar above it stays full",
                pdu, PonderPalette.GREEN, 135);

        // ── Shortfall: the bottom tiers give way in turn ─────────────────
        PonderFx.look(scene, dynamo);
        // Dropping from 256 to 96 is the first shortfall step, and the meter falls from 8 to 5
        // alongside it.
        scene.world().setKineticSpeed(supply, 96);
        scene.effects().rotationSpeedIndicator(dynamo);
        PonderFx.budgetMeter(scene, meter, 8, 8f, 5f, PonderPalette.GREEN, 40);
        scene.idle(20);

        // Only the light has a LIT property to dim, so the lowest tier fades from 0.18f to 0f over
        // 26 ticks before its leg turns red.
        PonderFx.brownout(scene, load[3], StageLightBlock.LIT, 0.18f, 0f, 26);
        leg(scene, util, pdu, term[3], PonderPalette.RED, 130);
        scene.idle(30);
        // The outline key shed3 differs from the tier name, so it is a separate outline from the
        // tier marking drawn earlier.
        scene.overlay().showOutline(PonderPalette.RED, "shed3", util.select().position(load[3]), 120);
        PonderFx.beat(scene, util,
                "Slow the generators and the budget shrinks. The panel drops the bottom tier first: the lights go, and nothing else notices",
                load[3], PonderPalette.RED, 140);

        // The second step, from 96 down to 48, takes the meter from 5 to 3 and sheds the Medium
        // leg. The pump has no brownout call, so only its leg line and outline change.
        scene.world().setKineticSpeed(supply, 48);
        scene.effects().rotationSpeedIndicator(dynamo);
        PonderFx.budgetMeter(scene, meter, 8, 5f, 3f, PonderPalette.GREEN, 34);
        leg(scene, util, pdu, term[2], PonderPalette.RED, 110);
        scene.idle(36);
        scene.overlay().showOutline(PonderPalette.RED, "shed2", util.select().position(load[2]), 110);
        PonderFx.beat(scene, util,
                "Starve it further and Medium goes too. Each tier coasts on its own reserve on the way down, so shedding is soft rather than a blackout",
                load[2], PonderPalette.OUTPUT, 140);

        // ── What is left goes to the top tiers ───────────────────────────
        PonderFx.look(scene, load[0]);
        // The meter is held at 3 while only legs 0 and 1 receive pulses, showing that the reduced
        // budget still reaches the top two tiers.
        PonderFx.budgetMeter(scene, meter, 8, 3f, 3f, PonderPalette.GREEN, 60);
        PonderFx.energyPulse(scene, PonderPalette.GREEN, flow[0], List.of(pdu, term[0], load[0]), 5);
        PonderFx.energyPulse(scene, PonderPalette.GREEN, flow[1], List.of(pdu, term[1], load[1]), 5);
        scene.idle(24);
        PonderFx.beatOutlined(scene, util,
                "What is left goes upward. Critical is still running on a grid that can no longer light a lamp",
                util.select().position(load[0]), load[0], PonderPalette.GREEN, 130);
        scene.effects().indicateSuccess(load[0]);

        // ── Recovery is ordered too: the higher shed tier returns first ──
        PonderFx.look(scene, dynamo);
        // The supply ramps back through 128, 200 and 256 at 6 ticks each before the meter climbs
        // from 3 to 8.
        for (int rpm : new int[] { 128, 200, 256 }) {
            scene.world().setKineticSpeed(supply, rpm);
            scene.idle(6);
        }
        scene.effects().rotationSpeedIndicator(dynamo);
        PonderFx.budgetMeter(scene, meter, 8, 3f, 8f, PonderPalette.GREEN, 50);
        // Leg 2 is restored 18 ticks before leg 3, which puts the higher shed tier back first.
        leg(scene, util, pdu, term[2], PonderPalette.OUTPUT, 120);
        scene.idle(18);
        leg(scene, util, pdu, term[3], PonderPalette.OUTPUT, 100);
        // The lamp is relit together with its restored leg, undoing the earlier brownout.
        scene.world().modifyBlock(load[3], s -> s.setValue(StageLightBlock.LIT, true), true);
        scene.idle(24);

        PonderFx.beat(scene, util,
                "Bring the generators back and the tiers return in the order they matter, so the room recovers instead of stampeding",
                pdu, PonderPalette.INPUT, 135);
        PonderFx.beat(scene, util,
                "You keep your flight computer and lose the decorative lights, instead of losing everything at once",
                pdu, PonderPalette.WHITE, 125);
        // The scene closes on the unit, the block that ordered both the shedding and the recovery.
        scene.effects().indicateSuccess(pdu);
        scene.idle(15);

        scene.markAsFinished();
    }

    // ------------------------------------------------------------------

    public static void powerDistributionUnitAuto(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("fe_pdu_active_auto", "Power Distribution Unit: Active Auto");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.58f);
        scene.setSceneOffsetY(-1);
        clearStage(scene, util);

        CreateStatsPonderScenes.showBase(scene, util);

        // The supply branch repeats the previous scene's layout along z 4, with the shaft and
        // dynamo at x 1, ducts at x 2 and 3, and the unit at x 4.
        BlockPos shaft = util.grid().at(1, 1, 4);
        BlockPos dynamo = util.grid().at(1, 2, 4);
        BlockPos trunkA = util.grid().at(2, 1, 4);
        BlockPos trunkB = util.grid().at(3, 1, 4);
        BlockPos pdu = util.grid().at(4, 1, 4);
        // The bank sits two blocks south of the unit at z 6, so its gauge stands beside the
        // branch.
        BlockPos bank = util.grid().at(4, 1, 6);
        // Three loads at x 7 and z 2, 4, 6. Indices 0 to 2 match term and flow.
        BlockPos[] load = {
                util.grid().at(7, 1, 2),
                util.grid().at(7, 1, 4),
                util.grid().at(7, 1, 6) };
        BlockPos[] term = {
                load[0].above(),
                load[1].above(),
                load[2].above() };

        // The whole branch in one installation: supply, the unit itself, a bank to
        // see it buffer, and the machines it carries.
        put(scene, shaft, AllBlocks.SHAFT.getDefaultState()
                .setValue(BlockStateProperties.AXIS, Direction.Axis.Y));
        put(scene, dynamo, ModBlocks.KINETIC_DYNAMO.getDefaultState());
        put(scene, trunkA, busDuct());
        put(scene, trunkB, busDuct());
        put(scene, pdu, ModBlocks.POWER_DISTRIBUTION_UNIT.getDefaultState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
        // The bank starts full at LEVEL 8, so the Manual half of the scene can drain it visibly.
        put(scene, bank, ModBlocks.CAPACITOR_BANK.getDefaultState()
                .setValue(CapacitorBankBlock.LEVEL, 8));
        put(scene, load[0], ModBlocks.FLIGHT_CONTROL_COMPUTER.getDefaultState());
        put(scene, load[1],
            ModBlocks.FLUID_PUMP_MK1.getDefaultState().setValue(FluidPumpBlock.FACING, Direction.EAST));
        put(scene,
            load[2],
            ModBlocks.STAGE_LIGHT.getDefaultState()
                .setValue(StageLightBlock.FACING, Direction.UP)
                .setValue(StageLightBlock.LIT, true));
        // The connectors are placed now but shown only later, together with their loads.
        for (int i = 0; i < 3; i++) {
            put(scene, term[i], connector(Direction.UP));
        }
        // The branch first, then the machines on it.
        PonderFx.reveal(scene, util, Direction.DOWN, 4, shaft, dynamo, trunkA, trunkB, pdu, bank);
        // Each load appears with its connector, 5 ticks apart, after the branch reveal.
        for (int i = 0; i < 3; i++) {
            scene.world().showSection(CreateStatsPonderScenes.select(util, load[i], term[i]), Direction.DOWN);
            scene.idle(5);
        }

        Selection supply = CreateStatsPonderScenes.select(util, shaft, dynamo);
        // The supply is set straight to 256 with no ramp, since this scene starts from a running
        // branch.
        scene.world().setKineticSpeed(supply, 256);
        Object[] flow = { new Object(), new Object(), new Object() };
        // All three legs are drawn for 250 ticks as the normal, fully served state.
        for (int i = 0; i < 3; i++) {
            leg(scene, util, pdu, term[i], PonderPalette.OUTPUT, 250);
        }
        scene.idle(14);
        scene.overlay().showControls(util.vector().blockSurface(pdu, Direction.NORTH), Pointing.DOWN, 50)
                .rightClick();
        PonderFx.beat(scene, util,
                "The panel has three modes. Off shares power evenly, Manual honours your tiers, and Active Auto manages the branch for you",
                pdu, PonderPalette.BLUE, 130);

        // ── Why Auto exists: the buffer is where you learn of a shortfall too late ──
        Vec3 bufferBar = util.vector().centerOf(bank).add(0, 1.7, 0);
        // The bar for the reserve sits 1.7 blocks above the bank's centre, separate from the later
        // generation bar over the unit.
        PonderFx.look(scene, bank);
        PonderFx.beat(scene, util,
                "In Manual the reserve is what tells the panel anything is wrong, and a reserve only reports a shortfall once it is already draining",
                bank, PonderPalette.RED, 140);

        // Carrying now comes from the buffer, so its charge is what pays for every watt
        // on the board.
        scene.world().setKineticSpeed(supply, 48);
        // Follows the drop to 48, so everything on the branch now has to come from the bank.
        scene.effects().rotationSpeedIndicator(dynamo);
        // The bar and the bank's LEVEL both go from 8 to 0 over the same 70 ticks, so the floating
        // bar and the lit blocks drain in step. The 74-tick wait lets both finish.
        PonderFx.budgetMeter(scene, bufferBar, 8, 8f, 0f, PonderPalette.OUTPUT, 70);
        PonderFx.sweepGauge(scene, bank, CapacitorBankBlock.LEVEL, 8, 0, 70);
        scene.idle(74);
        PonderFx.brownout(scene, load[2], StageLightBlock.LIT, 0.15f, 0f, 24);
        // Every leg turns red here, showing that in Manual the branch is shed only after the
        // reserve is already gone.
        for (int i = 0; i < 3; i++) {
            leg(scene, util, pdu, term[i], PonderPalette.RED, 110);
        }
        scene.idle(28);
        PonderFx.beat(scene, util,
                "So the whole branch coasts on stored energy, and by the time the panel reacts the reserve you were saving for an outage is spent",
                bank, PonderPalette.RED, 145);

        // ── The same branch under Auto ────────────────────────────────────
        PonderFx.look(scene, dynamo);
        // Full speed is restored at once, and the bank refills from 0 to 8 over 30 ticks. The legs
        // and the lamp are reset so the Auto half starts from the same state.
        scene.world().setKineticSpeed(supply, 256);
        PonderFx.sweepGauge(scene, bank, CapacitorBankBlock.LEVEL, 0, 8, 30);
        for (int i = 0; i < 3; i++) {
            leg(scene, util, pdu, term[i], PonderPalette.OUTPUT, 200);
        }
        scene.world().modifyBlock(load[2], s -> s.setValue(StageLightBlock.LIT, true), true);
        // Waits past the 30-tick refill so the bank is full again before Auto is shown.
        scene.idle(36);

        // Points at the unit's WEST face with a dynamo item, pairing the unit with the generators
        // it measures.
        scene.overlay().showControls(util.vector().blockSurface(pdu, Direction.WEST), Pointing.LEFT, 55)
                .withItem(ModBlocks.KINETIC_DYNAMO.asStack());
        PonderFx.beat(scene, util,
                "Active Auto measures what your dynamos can actually generate, rather than waiting for the buffer to run down",
                dynamo, PonderPalette.INPUT, 130);

        // The bar sits 1.9 blocks above the unit's centre, the same spot as the meter in the
        // manual scene.
        Vec3 genBar = util.vector().centerOf(pdu).add(0, 1.9, 0);
        // The supply drops to the same 48 used in the Manual half, so the two outcomes can be
        // compared directly.
        scene.world().setKineticSpeed(supply, 48);
        scene.effects().rotationSpeedIndicator(dynamo);
        // The generation bar goes from 8 to 3 over 30 ticks.
        PonderFx.budgetMeter(scene, genBar, 8, 8f, 3f, PonderPalette.GREEN, 30);
        // Generation has already fallen, so the tiers react before energy does.
        scene.idle(14);
        // Only the light, leg 2, browns out and turns red. Legs 0 and 1 stay as drawn, and no
        // gauge sweep runs on the bank, so it stays at LEVEL 8.
        PonderFx.brownout(scene, load[2], StageLightBlock.LIT, 0.15f, 0f, 20);
        leg(scene, util, pdu, term[2], PonderPalette.RED, 150);
        scene.idle(24);
        // A green outline keyed reserve marks the bank as untouched.
        scene.overlay().showOutline(PonderPalette.GREEN, "reserve", util.select().position(bank), 140);
        PonderFx.beatOutlined(scene, util,
                "It sheds on the way down instead of after the fall, so the reserve is never touched at all",
                util.select().position(bank), bank, PonderPalette.GREEN, 135);
        PonderFx.beat(scene, util,
                "The buffer stops being the sensor and becomes what it should be: a reserve, held back so Critical keeps running through an outage",
                load[0], PonderPalette.GREEN, 140);
        scene.effects().indicateSuccess(load[0]);

        // ── And every tier sheds its own machines in order of hunger ──────
        PonderFx.look(scene, load[1]);
        // The bar holds at 3 while leg 0 alone receives a pulse, keeping the Critical load running
        // on the reduced budget.
        PonderFx.budgetMeter(scene, genBar, 8, 3f, 3f, PonderPalette.GREEN, 60);
        PonderFx.energyPulse(scene, PonderPalette.GREEN, flow[0], List.of(pdu, term[0], load[0]), 5);
        scene.idle(20);
        PonderFx.beat(scene, util,
                "Within a tier it sheds the hungriest machine first, so the most of your build keeps running for the power you have",
                load[1], PonderPalette.OUTPUT, 135);

        // A shorter 40-tick hint on the NORTH face again, this time for the per-machine lock
        // described next.
        scene.overlay().showControls(util.vector().blockSurface(pdu, Direction.NORTH), Pointing.DOWN, 40)
                .rightClick();
        PonderFx.beat(scene, util,
                "Right-click a machine in the list to lock it on so it is never shed, or off so it never runs. A lock overrules the panel entirely",
                pdu, PonderPalette.MEDIUM, 140);
        // The scene ends on the unit.
        scene.effects().indicateSuccess(pdu);
        scene.idle(15);

        scene.markAsFinished();
    }
}
