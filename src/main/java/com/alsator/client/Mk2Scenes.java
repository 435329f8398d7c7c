/*
 * Builds two Ponder tutorial scenes with Create's scene builder: a four-panel display wall fed by
 * a chest and a Display Link, and a cockpit console that steps through every value of its
 * visual-state property. Each public method wraps the given SceneBuilder in a CreateSceneBuilder
 * and sets a 9-wide base plate, a 0.68 scale and a one-block downward offset. It then clears the
 * stage, shows the base, places blocks with put, reveals them and alternates idles with PonderFx
 * text beats. Both scenes end with markAsFinished. The helpers keep no state, and every position
 * comes from util.grid.
 */
package com.alsator.client;

import com.alsator.registry.ModBlocks;
import com.alsator.vccmk2.VccMk2Block;
import com.alsator.vccmk2.VccMk2VisualState;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;

// Ponder chapters for the Mk II blocks: the VCC Mk II cockpit view and the
// Stats Display Mk II configuration studio.
public class Mk2Scenes {

    /** Clear every block above the base layer, back to a clean stage. */
    private static void clearStage(CreateSceneBuilder scene, SceneBuildingUtil util) {
        // layersFrom(1) selects every layer from y=1 upward, so the base plate at y=0 is kept
        // while anything a previous step left above it is turned to air.
        scene.world().replaceBlocks(util.select().layersFrom(1), Blocks.AIR.defaultBlockState(), false);
    }

    /**
     * Writes the block into the scene world without revealing it, which is why callers follow put
     * with showSection or PonderFx.reveal before the block is seen.
     */
    private static void put(CreateSceneBuilder scene, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        scene.world().setBlock(pos, state, false);
    }

    public static void statsDisplayMk2(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("stats_display_mk2", "Stats Display Mk II: the studio");
        // The plate starts at x=0, z=0 and spans 9 blocks, so grid coordinates 0 to 8 lie on it.
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.68F);
        scene.setSceneOffsetY(-1);

        clearStage(scene, util);
        CreateStatsPonderScenes.showBase(scene, util);

        // The four panels form a 2x2 block: wall (3,1,5), wallRight (4,1,5), wallUp (3,2,5) and
        // wallUpRight (4,2,5). The link at (1,2,5) sits directly on top of the chest at (1,1,5).
        var wall = util.grid().at(3, 1, 5);
        var wallRight = util.grid().at(4, 1, 5);
        var wallUp = wall.above();
        var wallUpRight = wallRight.above();
        var link = util.grid().at(1, 2, 5);
        var chest = util.grid().at(1, 1, 5);

        // ── One panel ────────────────────────────────────────────────────
        put(scene, wall, com.alsator.registry.ModBlocks.STATS_DISPLAY_MK2.getDefaultState());
        // Only the first panel is shown here, so it is introduced alone before the other three
        // join it.
        scene.world().showSection(util.select().position(wall), Direction.NORTH);
        scene.idle(14);
        scene.overlay().showControls(util.vector().blockSurface(wall, Direction.NORTH), Pointing.RIGHT, 60)
            .withItem(com.alsator.registry.ModBlocks.STATS_DISPLAY_MK2.asStack());
        PonderFx.beat(scene, util,
                "The Stats Display Mk II is the same panel with a full-screen configuration studio behind it",
                wall, PonderPalette.BLUE, 110);

        // ── A wall of studios ───────────────────────────────────────────
        put(scene, wallRight, com.alsator.registry.ModBlocks.STATS_DISPLAY_MK2.getDefaultState());
        put(scene, wallUp, com.alsator.registry.ModBlocks.STATS_DISPLAY_MK2.getDefaultState());
        put(scene, wallUpRight, com.alsator.registry.ModBlocks.STATS_DISPLAY_MK2.getDefaultState());
        // The three remaining panels appear together, five ticks apart as passed, while the first
        // is already on stage.
        PonderFx.reveal(scene, util, Direction.NORTH, 5, wallRight, wallUp, wallUpRight);
        scene.idle(12);
        PonderFx.beatOutlined(scene, util,
                "Everything you already know carries over: matching panels placed side by side with the same facing merge into one larger screen",
                CreateStatsPonderScenes.select(util, wall, wallRight, wallUp, wallUpRight),
                wallUpRight, PonderPalette.GREEN, 130);

        // ── Sources work exactly the same ───────────────────────────────
        PonderFx.look(scene, chest);
        put(scene, chest, Blocks.CHEST.defaultBlockState());
        put(scene, link, AllBlocks.DISPLAY_LINK.getDefaultState());
        PonderFx.reveal(scene, util, Direction.DOWN, 5, chest, link);
        scene.world().flashDisplayLink(link);
        scene.idle(12);
        // The line runs from the centre of the link to the centre of the first panel for 110 ticks
        // and draws the data path the next beat describes.
        scene.overlay().showBigLine(PonderPalette.OUTPUT,
                util.vector().centerOf(link),
                util.vector().centerOf(wall), 110);
        PonderFx.beat(scene, util,
                "It reads exactly the same sources through exactly the same Display Links, so a Mk I wall can be upgraded panel by panel",
                link, PonderPalette.INPUT, 130);

        // ── The studio... ────────────────────────────────────────────────
        PonderFx.look(scene, wall);
        // The click is shown on the north face, the same face the panels were revealed toward.
        scene.overlay().showControls(util.vector().blockSurface(wall, Direction.NORTH), Pointing.RIGHT, 50).rightClick();
        scene.idle(10);
        scene.effects().indicateSuccess(wall);
        PonderFx.beat(scene, util,
                "Right-click opens the studio instead of the old screen. Sneak-right-click still cycles the small in-world view",
                wall, PonderPalette.OUTPUT, 125);

        PonderFx.beat(scene, util,
                "The eight Stats Display chapters cover sources, channels, dashboards and the specialized diagrams. All of them apply here unchanged",
                wallUp, PonderPalette.WHITE, 135);

        scene.idle(10);
        scene.markAsFinished();
    }

    public static void vccMk2(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("vcc_mk2", "VCC Mk II: the flight deck so far");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.68F);
        scene.setSceneOffsetY(-1);

        clearStage(scene, util);
        CreateStatsPonderScenes.showBase(scene, util);

        var console = util.grid().at(4, 1, 4);
        // Face the screen north.
        put(scene, console, ModBlocks.VCC_MK_II.getDefaultState().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
        scene.world().showSection(util.select().position(console), Direction.DOWN);
        scene.idle(16);
        scene.overlay().showControls(util.vector().blockSurface(console, Direction.NORTH), Pointing.RIGHT, 60)
            .withItem(ModBlocks.VCC_MK_II.asStack());
        PonderFx.beat(scene, util,
                "The VCC Mk II is a gold-cased cockpit console with a live CRT flight deck drawn on its screen",
                console, PonderPalette.BLUE, 120);

        // This 35-degree turn is undone by the -35 turn further down, so the final beats return to
        // the starting camera angle.
        scene.rotateCameraY(35);
        scene.idle(16);
        PonderFx.beat(scene, util,
                "Place it on a Sable contraption and the screen shows a glass-cockpit readout of the craft it is riding",
                console, PonderPalette.INPUT, 125);

        // ── Walk through the CRT themes ─────────────────────────────────
        scene.overlay().showControls(util.vector().blockSurface(console, Direction.NORTH), Pointing.RIGHT, 50).rightClick();
        scene.idle(10);
        PonderFx.beat(scene, util,
                "Right-click with an empty hand to cycle the screen state, so you can see all four CRT themes in place before you commit to a cockpit layout",
                console, PonderPalette.OUTPUT, 140);

        // States are applied in declaration order, one every 18 ticks, so this section lasts 18
        // ticks times the number of constants. The lambda captures the final copy theme.
        for (VccMk2VisualState state : VccMk2VisualState.values())
        {
            final VccMk2VisualState theme = state;
            scene.world().modifyBlock(console, s -> s.setValue(VccMk2Block.VISUAL_STATE, theme), true);
            scene.idle(18);
        }
        scene.idle(10);

        scene.rotateCameraY(-35);
        scene.idle(12);
        // The parrot is placed 0.15 above the top face of the console and starts facing a point of
        // interest.
        var birb = scene.special().createBirb(util.vector().topOf(console).add(0, 0.15, 0),
                net.createmod.ponder.api.element.ParrotPose.FacePointOfInterestPose::new);
        scene.idle(8);
        PonderFx.beatOutlined(scene, util,
                "Worth knowing before you build around it: this is a look-first milestone. The full control interface is still being built",
                util.select().position(console), console, PonderPalette.RED, 135);

        // The same parrot switches to following the cursor for the last beat, with no new element
        // created.
        scene.special().changeBirbPose(birb, net.createmod.ponder.api.element.ParrotPose.FaceCursorPose::new);
        PonderFx.beat(scene, util,
                "It is also a separate system from the Flight Control Computer rather than a replacement for it, so the FCC's controls are not hiding in here",
                console, PonderPalette.WHITE, 140);

        // A short pause after the last beat, before the scene is marked finished.
        scene.idle(10);
        scene.markAsFinished();
    }
}
