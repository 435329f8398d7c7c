/*
 * Builds two Ponder scenes on the same stage: a 7-by-3 polished andesite wall at z=5, with every
 * demonstrated block mounted in the row just in front of it at z=4. Both public methods clear the
 * stage, show the base, raise the wall, and then place their blocks with put and plate before
 * revealing them, so the blocks are set while still hidden. Switch positions are changed by
 * writing SwitchBlock.POWERED and POWERED_B directly, and each lamp is lit or darkened by hand in
 * step with those writes. Pacing comes entirely from the idle calls and from the durations passed
 * to overlays and text beats.
 */
package com.alsator.client;

import com.alsator.block.CableBlock;
import com.alsator.block.CapacitorBankBlock;
import com.alsator.block.LampBlock;
import com.alsator.block.SwitchBlock;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;
import com.tterrag.registrate.util.entry.BlockEntry;

import java.util.List;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Ponder scenes for the switches: the set of plates and their redstone signal, and a switch
 * wired in line with a powered run.
 */
public class SwitchScenes {

    /**
     * WALL_Z holds the wall; FACE_Z is the cell one step toward -z from it, where both scenes put
     * every plate, cable, lamp and bank, so each one sits directly against a wall block.
     */
    private static final int WALL_Z = 5;
    private static final int FACE_Z = 4;

    /**
     * Replaces every block from layer 1 upward with air, leaving layer 0 for the base plate, so
     * both scenes start from an empty stage before the wall goes up.
     */
    private static void clearStage(CreateSceneBuilder scene, SceneBuildingUtil util) {
        scene.world().replaceBlocks(util.select().layersFrom(1), Blocks.AIR.defaultBlockState(), false);
    }

    /**
     * Places a block in the scene world without showing it; callers reveal it later with
     * showSection or PonderFx.reveal.
     */
    private static void put(CreateSceneBuilder scene, BlockPos pos, BlockState state) {
        scene.world().setBlock(pos, state, false);
    }

    /** A bare wall across x=1..7, y=1..3. The switches mount onto it at z=4. */
    private static void showWall(CreateSceneBuilder scene, SceneBuildingUtil util) {
        // Fills x=1..7 by y=1..3, which is 21 blocks, so the five plates at x=1..5 and the
        // seven-cell run at x=1..7 all have a wall block behind them.
        for (int x = 1; x <= 7; x++) {
            for (int y = 1; y <= 3; y++) {
                put(scene, util.grid().at(x, y, WALL_Z), Blocks.POLISHED_ANDESITE.defaultBlockState());
            }
        }
        // The selection covers exactly the 21 blocks placed by the loop, so the whole wall appears
        // in one step; the 10-tick idle lets that animation finish before anything is mounted.
        scene.world().showSection(util.select().fromTo(1, 1, WALL_Z, 7, 3, WALL_Z), Direction.SOUTH);
        scene.idle(10);
    }

    /** A plate on the south face of the wall, pointing north out of it, thrown or not. */
    private static BlockState plate(BlockEntry<SwitchBlock> kind, boolean throwIt) {
        // Used for all five switch kinds and for the rocker in the circuit scene; FACING NORTH
        // points toward -z, away from the wall at WALL_Z.
        return kind.getDefaultState()
                .setValue(SwitchBlock.FACING, Direction.NORTH)
                .setValue(SwitchBlock.POWERED, throwIt);
    }

    /** A cable run on the south face of the wall. */
    private static BlockState wallCable() {
        // Sets the cable's south-face flag, the side that touches the wall block at z=5 when the
        // cable sits at FACE_Z.
        return ModBlocks.SURFACE_CABLE.getDefaultState()
                .setValue(CableBlock.faceProperty(Direction.SOUTH), true);
    }

    /**
     * The five switch plates side by side on one wall: how they mount, that they latch, the
     * redstone they emit, and the two gangs of the double switch.
     */
    public static void switchPlates(SceneBuilder builder, SceneBuildingUtil util) {
        // Wraps the plain builder so the Create-specific world, overlay and effects calls used
        // below are available.
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("switch_plates", "Switches: the set and the signal");
        // A 9-wide base plate from the origin holds the wall at x=1..7 with a one-block margin on
        // each side.
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.62f);
        scene.setSceneOffsetY(-1);

        clearStage(scene, util);
        CreateStatsPonderScenes.showBase(scene, util);
        showWall(scene, util);

        // The set, left to right.
        BlockPos rocker = util.grid().at(1, 2, FACE_Z);
        // All five plates share y=2, the middle row of the wall, one per column from x=1 to x=5.
        BlockPos toggle = util.grid().at(2, 2, FACE_Z);
        BlockPos button = util.grid().at(3, 2, FACE_Z);
        BlockPos isolator = util.grid().at(4, 2, FACE_Z);
        BlockPos twin = util.grid().at(5, 2, FACE_Z);

        // Every plate starts unthrown so the latching section below has a visible change to show
        // for each one.
        put(scene, rocker, plate(ModBlocks.ROCKER_SWITCH, false));
        put(scene, toggle, plate(ModBlocks.TOGGLE_SWITCH, false));
        put(scene, button, plate(ModBlocks.PUSH_BUTTON, false));
        put(scene, isolator, plate(ModBlocks.ISOLATOR_SWITCH, false));
        put(scene, twin, plate(ModBlocks.DOUBLE_SWITCH, false));

        PonderFx.reveal(scene, util, Direction.NORTH, FACE_Z, rocker, toggle, button, isolator, twin);
        scene.idle(10);

        scene.overlay().showControls(util.vector().blockSurface(toggle, Direction.NORTH), Pointing.RIGHT, 60)
                .withItem(ModBlocks.TOGGLE_SWITCH.asStack());
        PonderFx.beat(scene, util,
                "Five plates that all mount flush on a wall, floor or ceiling, and all point away from the face you clicked",
                toggle, PonderPalette.BLUE, 105);

        // Latching: throw every one of them and none come back, the button included.
        scene.overlay().showControls(util.vector().blockSurface(rocker, Direction.NORTH), Pointing.RIGHT, 50)
                .rightClick();
        scene.idle(8);
        // The double switch is left out here because it gets its own section with two separate
        // throws; with 6 ticks after each throw, the four throws take 24 ticks.
        for (BlockPos p : List.of(rocker, toggle, isolator, button)) {
            scene.world().modifyBlock(p, s -> s.setValue(SwitchBlock.POWERED, true), true);
            scene.idle(6);
        }
        scene.idle(8);
        PonderFx.beat(scene, util,
                "Every one of them latches: it stays where you put it and reads on or off from across a room, the push button included",
                button, PonderPalette.GREEN, 110);

        PonderFx.look(scene, isolator);
        PonderFx.beatOutlined(scene, util,
                "The Isolator is the chunky lockable rotary you put on the wall beside a machine. Its handle turns a quarter turn when thrown",
                util.select().position(isolator), isolator, PonderPalette.OUTPUT, 115);

        // The signal: a lamp on the far side of the wall behind the rocker.
        BlockPos behind = util.grid().at(1, 2, 6);
        // The lamp at z=6 sits directly behind the wall block (1,2,5) that the rocker at (1,2,4)
        // is mounted on, so it shows the signal passing through the wall.
        put(scene, behind, Blocks.REDSTONE_LAMP.defaultBlockState());
        scene.world().showSection(util.select().position(behind), Direction.NORTH);
        scene.idle(10);

        PonderFx.look(scene, behind);
        // The rocker is already thrown by the latching loop, so it is switched off and then on
        // again to give the lamp a visible change to react to.
        scene.world().modifyBlock(rocker, s -> s.setValue(SwitchBlock.POWERED, false), true);
        scene.idle(8);
        scene.world().modifyBlock(rocker, s -> s.setValue(SwitchBlock.POWERED, true), true);
        scene.effects().indicateRedstone(behind);
        // The lamp is lit by setting LIT directly, in step with the redstone indicator.
        scene.world().modifyBlock(behind, s -> s.setValue(BlockStateProperties.LIT, true), true);
        scene.idle(12);

        PonderFx.beat(scene, util,
                "They emit redstone the way a lever does: weakly to everything around them, and strongly into the block they are mounted on",
                behind, PonderPalette.RED, 115);
        PonderFx.aside(scene, util,
                "So a switch on a wall drives whatever is on the other side of that wall, which is the whole reason to put one there",
                behind, PonderPalette.WHITE, 110);

        // The double switch, last: two gangs on one plate.
        PonderFx.look(scene, twin);
        scene.overlay().showControls(util.vector().blockSurface(twin, Direction.NORTH), Pointing.RIGHT, 55)
                .rightClick().withItem(ModBlocks.DOUBLE_SWITCH.asStack());
        scene.idle(10);
        // Only the first gang is thrown here; POWERED_B is left unchanged until the next beat so
        // the two gangs are seen moving one at a time.
        scene.world().modifyBlock(twin, s -> s.setValue(SwitchBlock.POWERED, true), true);
        scene.idle(12);
        PonderFx.beat(scene, util,
                "The Double Switch is two independent switches sharing one plate. Click the left half or the right half and only that gang moves",
                twin, PonderPalette.INPUT, 115);
        scene.world().modifyBlock(twin, s -> s.setValue(SwitchBlock.POWERED_B, true), true);
        scene.idle(12);
        PonderFx.beat(scene, util,
                "Each gang powers its own side of the block so it can drive two circuits, and both still feed the block behind",
                twin, PonderPalette.MEDIUM, 110);
        scene.effects().indicateSuccess(twin);
        scene.idle(15);

        scene.markAsFinished();
    }

    /**
     * The other half from {@link #switchPlates}: a switch sits inside the circuit, so opening
     * it cuts off everything downstream. Also shows pairing a switch to lamps with a
     * Switch Link Card.
     */
    public static void switchCircuits(SceneBuilder builder, SceneBuildingUtil util) {
        // Uses the same stage as switchPlates: the same title format, base plate size, view scale,
        // offset, cleared stage and wall.
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("switch_circuits", "Switches: breaking the run");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.62f);
        scene.setSceneOffsetY(-1);

        clearStage(scene, util);
        CreateStatsPonderScenes.showBase(scene, util);
        showWall(scene, util);

        // A bank feeding two lamps along one cable run on the wall, with the rocker in the
        // middle of the run as the only thing joining its two halves.
        BlockPos bank = util.grid().at(1, 2, FACE_Z);
        // The seven cells run x=1..7 along y=2, so each block touches its neighbours; the rocker
        // at x=3 is the only cell joining the bank side to the lamp side.
        BlockPos runA = util.grid().at(2, 2, FACE_Z);
        BlockPos rocker = util.grid().at(3, 2, FACE_Z);
        BlockPos runB = util.grid().at(4, 2, FACE_Z);
        BlockPos lampA = util.grid().at(5, 2, FACE_Z);
        BlockPos runC = util.grid().at(6, 2, FACE_Z);
        BlockPos lampB = util.grid().at(7, 2, FACE_Z);

        // The three lists split the same run: upstream ends at the rocker and downstream begins
        // just after it, and everything is both halves in run order, which gives the pulse paths
        // below their direction.
        List<BlockPos> upstream = List.of(bank, runA, rocker);
        List<BlockPos> downstream = List.of(runB, lampA, runC, lampB);
        List<BlockPos> everything = List.of(bank, runA, rocker, runB, lampA, runC, lampB);

        put(scene, bank, ModBlocks.CAPACITOR_BANK.getDefaultState().setValue(CapacitorBankBlock.LEVEL, 8));
        put(scene, runA, wallCable());
        // The rocker starts thrown and both lamps start lit, so the scene opens on a closed,
        // working circuit.
        put(scene, rocker, plate(ModBlocks.ROCKER_SWITCH, true));
        put(scene, runB, wallCable());
        put(scene, lampA, ModBlocks.PANEL_LAMP.getDefaultState()
                .setValue(LampBlock.FACING, Direction.NORTH).setValue(LampBlock.LIT, true));
        put(scene, runC, wallCable());
        put(scene, lampB, ModBlocks.PANEL_LAMP.getDefaultState()
                .setValue(LampBlock.FACING, Direction.NORTH).setValue(LampBlock.LIT, true));

        PonderFx.reveal(scene, util, Direction.NORTH, FACE_Z,
                bank, runA, rocker, runB, lampA, runC, lampB);
        scene.idle(12);

        // One shared key for every pulse of current in this scene.
        Object current = new Object();
        // The first pulse runs along the whole run because the switch is closed.
        PonderFx.energyPulse(scene, PonderPalette.OUTPUT, current, everything, 4);
        scene.idle(32);

        PonderFx.beatOutlined(scene, util,
                "A switch is not a signal on the side of a circuit. It is a link in the run itself, wired in line like the real thing",
                CreateStatsPonderScenes.select(util, bank, runA, rocker, runB, lampA, runC, lampB),
                rocker, PonderPalette.GREEN, 115);

        // Open it: the second half of the run goes dark, the first half stays live.
        PonderFx.look(scene, rocker);
        scene.overlay().showControls(util.vector().blockSurface(rocker, Direction.NORTH), Pointing.RIGHT, 50)
                .rightClick();
        scene.idle(8);
        // After the switch opens, the pulse covers only the upstream list, and the lamps go dark
        // one after the other, 6 and then 5 ticks apart, farthest last.
        scene.world().modifyBlock(rocker, s -> s.setValue(SwitchBlock.POWERED, false), true);
        scene.idle(6);
        PonderFx.energyPulse(scene, PonderPalette.OUTPUT, current, upstream, 4);
        scene.idle(6);
        scene.world().modifyBlock(lampA, s -> s.setValue(LampBlock.LIT, false), true);
        scene.idle(5);
        scene.world().modifyBlock(lampB, s -> s.setValue(LampBlock.LIT, false), true);
        scene.idle(10);

        // The red outline selects exactly the four downstream cells, matching the downstream list.
        scene.overlay().showOutline(PonderPalette.RED, "dead",
                CreateStatsPonderScenes.select(util, runB, lampA, runC, lampB), 110);
        PonderFx.beat(scene, util,
                "Open it and the contacts part. Everything downstream is cut off from the supply and goes dark, however long the run is",
                lampA, PonderPalette.RED, 115);
        PonderFx.aside(scene, util,
                "The half in front of the switch is still live. It is the circuit that is broken, not the power",
                bank, PonderPalette.INPUT, 105);

        scene.overlay().showControls(util.vector().blockSurface(rocker, Direction.NORTH), Pointing.RIGHT, 40)
                .rightClick();
        scene.idle(8);
        // Closing the switch sends the pulse over the whole run again; the lamps relight 14 ticks
        // later and then 4 ticks apart, mirroring the order in which they went dark.
        scene.world().modifyBlock(rocker, s -> s.setValue(SwitchBlock.POWERED, true), true);
        PonderFx.energyPulse(scene, PonderPalette.OUTPUT, current, everything, 3);
        scene.idle(14);
        scene.world().modifyBlock(lampA, s -> s.setValue(LampBlock.LIT, true), true);
        scene.idle(4);
        scene.world().modifyBlock(lampB, s -> s.setValue(LampBlock.LIT, true), true);
        scene.effects().indicateSuccess(rocker);
        scene.idle(12);
        PonderFx.beat(scene, util,
                "Close it and both halves rediscover each other on the same tick, so the room comes back immediately rather than on the next block update",
                rocker, PonderPalette.INPUT, 120);

        // Pairing the switch to a lamp with a Switch Link Card.
        PonderFx.look(scene, lampB);
        // The card is shown on the rocker, and the line drawn from the rocker to lampB marks the
        // pairing the text describes.
        scene.overlay().showControls(util.vector().blockSurface(rocker, Direction.NORTH), Pointing.RIGHT, 60)
                .rightClick().withItem(ModItems.SWITCH_LINK_CARD.asStack());
        scene.idle(10);
        scene.overlay().showBigLine(PonderPalette.BLUE,
                util.vector().centerOf(rocker), util.vector().centerOf(lampB), 120);
        PonderFx.beat(scene, util,
                "When you cannot run cable through the switch, a Switch Link Card pairs it to fittings instead. Click the switch to hold it, then click lamps",
                rocker, PonderPalette.BLUE, 120);
        // The linked lamp is still fed by its own cable; the switch only decides whether it lights.
        scene.world().modifyBlock(lampB, s -> s.setValue(LampBlock.LIT, false), true);
        scene.idle(10);
        // The pulse still crosses the downstream cells while lampB is dark, so current is shown
        // reaching a lamp that stays unlit.
        PonderFx.energyPulse(scene, PonderPalette.OUTPUT, current, downstream, 4);
        scene.idle(20);
        PonderFx.beat(scene, util,
                "A linked lamp is still fed by its own cable. The switch only tells it whether to light, so one plate can control a room it is nowhere near",
                lampB, PonderPalette.MEDIUM, 120);
        PonderFx.aside(scene, util,
                "Sneak-click to let go of the held switch, and click a linked lamp again to unlink it",
                rocker, PonderPalette.WHITE, 100);

        // Relighting lampB ends the scene with every block back in its opening state.
        scene.world().modifyBlock(lampB, s -> s.setValue(LampBlock.LIT, true), true);
        scene.effects().indicateSuccess(lampB);
        scene.idle(15);

        scene.markAsFinished();
    }
}
