/*
 * Builds two scripted tutorial scenes on a 9-wide plate. Each public method wraps the given
 * builder, clears everything above the plate and reveals the base. It then alternates block
 * placement, PonderFx text beats and idle ticks, so the order of calls is the order the viewer
 * sees. Static blocks are placed silently with put and revealed by section, while blocks meant to
 * appear one at a time go through setBlock with animation on. The run and lane helpers tie cable
 * states and pulse paths to the shared WALL_Z and FACE_Z constants.
 */
package com.alsator.client;

import com.alsator.block.CableBlock;
import com.alsator.block.CapacitorBankBlock;
import com.alsator.block.PowerConnectorBlock;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;
import com.tterrag.registrate.util.entry.BlockEntry;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Ponder scenes for cables: one teaches laying a run, its grades and its
 * colours, the other teaches rating a hop between two connectors.
 *
 * <p>Cables sit on the wall at z=5 and reach out toward the player at z=4.</p>
 */
public class CableScenes {

    /** The wall the cables run along. */
    private static final int WALL_Z = 5;

    /** Front of those cables, the face visible and placeable from. */
    private static final int FACE_Z = 4;

    private static void clearStage(CreateSceneBuilder scene, SceneBuildingUtil util) {
        // Selects every layer from y=1 upward and sets it to air without animation, leaving only
        // layer 0, so the stage starts empty whatever the schematic held. It has to run before
        // anything is placed, or the placed blocks would be wiped with the rest.
        scene.world().replaceBlocks(util.select().layersFrom(1), Blocks.AIR.defaultBlockState(), false);
    }

    /** Set one block without animating it. Most of a scene has to exist from the start. */
    private static void put(CreateSceneBuilder scene, BlockPos pos, BlockState state) {
        // The false flag skips the placement animation; callers follow with showSection to make
        // the block visible.
        scene.world().setBlock(pos, state, false);
    }

    /** A cable block running horizontally along the wall. */
    private static BlockState run(BlockEntry<CableBlock> grade) {
        // South is +Z, so for a block at FACE_Z=4 the south face is the one touching the wall at
        // WALL_Z=5; setting that face's property attaches the cable flat against the wall.
        return grade.getDefaultState().setValue(CableBlock.faceProperty(Direction.SOUTH), true);
    }

    /** A row of positions along one grade, one per block, left to right. */
    private static List<BlockPos> lane(SceneBuildingUtil util, int y) {
        // Returns seven positions, x=1 through 7, matching the seven cable blocks in each row, so
        // a pulse following this list crosses the whole run left to right.
        List<BlockPos> path = new ArrayList<>();
        for (int x = 1; x <= 7; x++) {
            path.add(util.grid().at(x, y, FACE_Z));
        }
        return path;
    }

    /**
     * Teaches the three grades in three rows on one wall: row y=1 is laid block by block, rows 2
     * and 3 appear whole, then pulse counts show rate and a dye pass shows colour.
     */
    public static void cableGrades(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("cable_grades", "Cable: laying a run");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.62f);
        scene.setSceneOffsetY(-1);
        clearStage(scene, util);

        CreateStatsPonderScenes.showBase(scene, util);

        // The wall the run hangs on. Laid first so the cable has somewhere to go.
        for (int x = 1; x <= 7; x++) {
            for (int y = 1; y <= 3; y++) {
                // The wall covers x 1–7 and y 1–3, one wall block behind every cable position in
                // the three rows, and is revealed in one go on the next line.
                put(scene, util.grid().at(x, y, WALL_Z), Blocks.POLISHED_ANDESITE.defaultBlockState());
            }
        }
        scene.world().showSection(util.select().fromTo(1, 1, WALL_Z, 7, 3, WALL_Z), Direction.SOUTH);
        scene.idle(10);

        // The NORTH face of a block at FACE_Z is the side toward the viewer, so the click prompt
        // sits on the visible front of the first cable position.
        scene.overlay().showControls(util.vector().blockSurface(util.grid().at(1, 1, FACE_Z), Direction.NORTH),
                Pointing.RIGHT, 40).rightClick().withItem(ModBlocks.SURFACE_CABLE.asStack());
        scene.idle(10);

        // The surface run, laid block by block.
        for (int x = 1; x <= 7; x++) {
            BlockPos pos = util.grid().at(x, 1, FACE_Z);
            // Unlike put, this animates each placement, and revealing the position right away with
            // a 3-tick idle makes the run grow one block at a time: seven blocks take 21 ticks.
            scene.world().setBlock(pos, run(ModBlocks.SURFACE_CABLE), true);
            scene.world().showSection(util.select().position(pos), Direction.NORTH);
            scene.idle(3);
        }
        scene.idle(10);

        PonderFx.beat(scene, util,
                "Surface Cable lies on block faces and turns corners, for wiring that stays inside a build rather than hanging across it",
                util.grid().at(4, 1, FACE_Z), PonderPalette.BLUE, 115);
        PonderFx.aside(scene, util,
                "Click to start a run, aim where it should go to preview it, then click again to lay it. Click a machine to finish on it",
                util.grid().at(2, 1, FACE_Z), PonderPalette.INPUT, 115);
        PonderFx.aside(scene, util,
                "Sneak while running to stop there, or sneak on a finished run to pull all of it back into your pocket",
                util.grid().at(6, 1, FACE_Z), PonderPalette.MEDIUM, 110);

        // The two heavier grades above it.
        for (int x = 1; x <= 7; x++) {
            // The tray and duct rows are placed silently and revealed a whole row at a time, since
            // only the first row demonstrates laying.
            put(scene, util.grid().at(x, 2, FACE_Z), run(ModBlocks.CABLE_TRAY));
        }
        scene.world().showSection(util.select().fromTo(1, 2, FACE_Z, 7, 2, FACE_Z), Direction.NORTH);
        scene.idle(10);
        for (int x = 1; x <= 7; x++) {
            put(scene, util.grid().at(x, 3, FACE_Z), run(ModBlocks.BUS_DUCT));
        }
        scene.world().showSection(util.select().fromTo(1, 3, FACE_Z, 7, 3, FACE_Z), Direction.NORTH);
        scene.idle(14);

        PonderFx.beatOutlined(scene, util,
                "Three grades: Surface Cable at the base rate, Cable Tray at three times it, and Bus Duct at six",
                util.select().fromTo(1, 1, FACE_Z, 7, 3, FACE_Z), util.grid().at(4, 2, FACE_Z), PonderPalette.GREEN, 115);

        // One pulse per unit of rate: one, three and six along the three lanes.
        List<BlockPos> surface = lane(util, 1);
        List<BlockPos> tray = lane(util, 2);
        List<BlockPos> duct = lane(util, 3);
        // Pulse counts match the stated rates: one pulse on the surface lane, three on the tray
        // lane spaced 4 ticks apart, six on the duct lane spaced 2 apart. Each call gets a fresh
        // Object, so no two pulses share one.
        PonderFx.energyPulse(scene, PonderPalette.OUTPUT, new Object(), surface, 5);
        for (int i = 0; i < 3; i++) {
            PonderFx.energyPulse(scene, PonderPalette.OUTPUT, new Object(), tray, 5);
            scene.idle(4);
        }
        for (int i = 0; i < 6; i++) {
            PonderFx.energyPulse(scene, PonderPalette.OUTPUT, new Object(), duct, 5);
            scene.idle(2);
        }
        scene.idle(30);

        PonderFx.beat(scene, util,
                "Width is the readout. A heavier grade is drawn visibly fatter, so you can tell a trunk from a spur across a room without opening anything",
                util.grid().at(4, 3, FACE_Z), PonderPalette.OUTPUT, 120);
        PonderFx.aside(scene, util,
                "It carries more, not sooner. The grid is solved whole every tick, so power already reaches the far end of any run immediately",
                util.grid().at(6, 3, FACE_Z), PonderPalette.WHITE, 120);
        PonderFx.aside(scene, util,
                "Spend the Bus Duct on the run between your generators and your distribution panel, where everything else has to fit through",
                util.grid().at(2, 3, FACE_Z), PonderPalette.MEDIUM, 120);

        // Dye recolours the tray run, block by block.
        PonderFx.look(scene, util.grid().at(4, 2, FACE_Z));
        scene.overlay().showControls(util.vector().blockSurface(util.grid().at(4, 2, FACE_Z), Direction.NORTH),
                Pointing.RIGHT, 55).rightClick().withItem(new ItemStack(Items.LIME_DYE));
        scene.idle(10);
        for (int x = 1; x <= 7; x++) {
            BlockPos pos = util.grid().at(x, 2, FACE_Z);
            // Only the COLOR property changes on each existing tray block, so its face setting
            // stays; with a 2-tick idle per block the recolour sweeps left to right over 14 ticks.
            scene.world().modifyBlock(pos, s -> s.setValue(CableBlock.COLOR, DyeColor.LIME), true);
            scene.idle(2);
        }
        scene.idle(10);

        PonderFx.beat(scene, util,
                "One cable block carries one circuit. Two circuits down one corridor means two cables side by side, exactly as a real install looks",
                util.grid().at(4, 2, FACE_Z), PonderPalette.INPUT, 120);
        PonderFx.beat(scene, util,
                "Dye is how you tell them apart: colour is the circuit, so two runs of different colours can share a wall without joining",
                util.grid().at(4, 2, FACE_Z), PonderPalette.MEDIUM, 120);

        scene.effects().indicateSuccess(util.grid().at(4, 2, FACE_Z));
        scene.idle(15);
        scene.markAsFinished();
    }

    /**
     * Teaches that an open-air hop is limited by its weakest part. It places two banks with
     * connectors on top and draws the copper wire as a line, then swaps in Advanced connectors and
     * still sends one pulse. Shielded Wire then brings three pulses.
     */
    public static void ratedHops(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("cable_rated_hops", "Connectors and wire: rating a hop");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.66f);
        scene.setSceneOffsetY(-1);
        clearStage(scene, util);

        CreateStatsPonderScenes.showBase(scene, util);

        // Two capacitor banks, a charged one and an empty one, each with a
        // Power Connector on top.
        BlockPos bank = util.grid().at(2, 1, FACE_Z);
        // Each connector sits one block above its bank at y=2, and the two bank-and-connector
        // pairs are four blocks apart along x.
        BlockPos bankConn = util.grid().at(2, 2, FACE_Z);
        BlockPos sink = util.grid().at(6, 1, FACE_Z);
        BlockPos sinkConn = util.grid().at(6, 2, FACE_Z);
        // LEVEL 8 marks the source bank as charged; the sink keeps its default state.
        put(scene, bank, ModBlocks.CAPACITOR_BANK.getDefaultState().setValue(CapacitorBankBlock.LEVEL, 8));
        put(scene, sink, ModBlocks.CAPACITOR_BANK.getDefaultState());
        // FACING UP mounts the connector on top of the bank below it; the Advanced replacements
        // later keep the same facing so they occupy the same spot.
        put(scene, bankConn, ModBlocks.POWER_CONNECTOR.getDefaultState().setValue(PowerConnectorBlock.FACING, Direction.UP));
        put(scene, sinkConn, ModBlocks.POWER_CONNECTOR.getDefaultState().setValue(PowerConnectorBlock.FACING, Direction.UP));
        PonderFx.reveal(scene, util, Direction.DOWN, 5, bank, sink, bankConn, sinkConn);
        scene.idle(12);

        // Copper wire strung between the two connectors.
        scene.overlay().showControls(util.vector().blockSurface(bankConn, Direction.UP), Pointing.DOWN, 55)
                .rightClick().withItem(ModItems.COPPER_WIRE.asStack());
        scene.idle(10);
        // The wire is only an overlay line from the top of one connector to the top of the other,
        // held for 130 ticks; no wire block is placed.
        scene.overlay().showBigLine(PonderPalette.OUTPUT, util.vector().topOf(bankConn), util.vector().topOf(sinkConn), 130);
        PonderFx.beat(scene, util,
                "A hop through open air is made of three rated parts: the terminal at each end, and the wire strung between them",
                bankConn, PonderPalette.BLUE, 120);
        PonderFx.aside(scene, util,
                "Copper Wire moves the base rate, Insulated Wire twice it, and Shielded Wire three times", bankConn,
                PonderPalette.OUTPUT, 110);

        // Both terminals swapped for Advanced ones, the wire left as copper.
        PonderFx.look(scene, sinkConn);
        // Each terminal is replaced with animation, 6 ticks apart, so the swap is seen on both
        // ends, while the copper wire line is left untouched.
        scene.world().setBlock(bankConn, ModBlocks.ADVANCED_POWER_CONNECTOR.getDefaultState()
                .setValue(PowerConnectorBlock.FACING, Direction.UP), true);
        scene.idle(6);
        scene.world().setBlock(sinkConn, ModBlocks.ADVANCED_POWER_CONNECTOR.getDefaultState()
                .setValue(PowerConnectorBlock.FACING, Direction.UP), true);
        scene.idle(12);
        scene.overlay().showControls(util.vector().blockSurface(sinkConn, Direction.UP), Pointing.DOWN, 55)
                .withItem(ModBlocks.ADVANCED_POWER_CONNECTOR.asStack());
        PonderFx.beat(scene, util,
                "The Advanced Power Connector is the same terminal rated for three times the throughput, and mounts exactly like the plain one",
                sinkConn, PonderPalette.GREEN, 120);

        // Still a single pulse: the copper wire is the bottleneck.
        Object hop = new Object();
        // A single pulse even though both ends are Advanced, to show the copper wire capping the
        // hop; the path lists only the two terminals.
        PonderFx.energyPulse(scene, PonderPalette.RED, hop, List.of(bankConn, sinkConn), 8);
        scene.idle(20);
        PonderFx.beatOutlined(scene, util,
                "Here is the rule that catches people out: a hop only moves as much as its weakest part",
                util.select().position(bankConn), bankConn, PonderPalette.RED, 110);
        PonderFx.beat(scene, util,
                "Two Advanced connectors joined by plain Copper Wire still move the base rate. The upgrade is wasted until the wire matches",
                sinkConn, PonderPalette.RED, 125);

        // Then the fix: Shielded Wire between the Advanced terminals.
        scene.overlay().showControls(util.vector().blockSurface(bankConn, Direction.UP), Pointing.DOWN, 55)
                .rightClick().withItem(ModItems.SHIELDED_WIRE.asStack());
        scene.idle(10);
        // Three pulses 5 ticks apart show the threefold rate once the terminals and wire all
        // match. Only the click prompt above signals the change to Shielded Wire.
        for (int i = 0; i < 3; i++) {
            PonderFx.energyPulse(scene, PonderPalette.GREEN, new Object(), List.of(bankConn, sinkConn), 8);
            scene.idle(5);
        }
        scene.idle(20);
        scene.effects().indicateSuccess(bankConn);
        scene.effects().indicateSuccess(sinkConn);
        PonderFx.beat(scene, util,
                "Upgrade both ends and the wire between them and the hop finally carries three times the base rate",
                bankConn, PonderPalette.INPUT, 115);
        PonderFx.aside(scene, util,
                "The base rate, and every multiplier above it, is tunable in the [power.wiring] config section",
                sinkConn, PonderPalette.WHITE, 105);
        scene.idle(10);

        scene.markAsFinished();
    }
}
