/*
 * Builds one Ponder scene for the Topology Scanner: five blocks along x=1..5 at y=1, z=4, with a
 * probe cell above the last of them, followed by a series of control hints and text lines. The
 * line first appears stopped and only starts turning after the introduction, while the probe cell
 * is held back and revealed separately later. All text goes through CreateStatsPonderScenes.say,
 * and the scene ends once the Display Link hint has been shown.
 */
package com.alsator.client;

import com.alsator.registry.ModBlocks;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class TopologyScannerScenes {

    public static void topologyScanner(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("topology_scanner", "Topology Scanner: reading a drivetrain");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.75f);
        scene.setSceneOffsetY(-1);

        BlockPos wheel = util.grid().at(1, 1, 4);
        BlockPos shaftA = util.grid().at(2, 1, 4);
        BlockPos scanner = util.grid().at(3, 1, 4);
        BlockPos shaftB = util.grid().at(4, 1, 4);
        BlockPos press = util.grid().at(5, 1, 4);
        BlockPos probe = util.grid().at(5, 2, 4);

        // The selection leaves out the probe at (5,2,4), so the probe stays hidden until it is
        // shown on its own later.
        Selection line = CreateStatsPonderScenes.select(util, wheel, shaftA, scanner, shaftB, press);

        CreateStatsPonderScenes.showBase(scene, util);
        scene.world().showSection(line, Direction.DOWN);
        // Speed 0 keeps the line still during the introduction; setting it to 64 later makes the
        // start of rotation a visible step.
        scene.world().setKineticSpeed(line, 0);
        scene.idle(10);

        scene.overlay().showControls(util.vector().topOf(scanner), Pointing.DOWN, 50)
            .withItem(ModBlocks.TOPOLOGY_SCANNER.asStack());
        CreateStatsPonderScenes.say(scene, util, "The Topology Scanner sits in a shaft line and surveys the network it is part of", scanner, PonderPalette.BLUE, 90);

        scene.world().setKineticSpeed(line, 64);
        scene.effects().rotationSpeedIndicator(scanner);
        scene.idle(10);
        CreateStatsPonderScenes.say(scene, util, "It walks outward element by element, a few each tick, so a big network never costs a lag spike", scanner, PonderPalette.GREEN, 95);

        scene.overlay().showControls(util.vector().blockSurface(scanner, Direction.NORTH), Pointing.RIGHT, 50)
            .rightClick();
        CreateStatsPonderScenes.say(scene, util, "Right click for the survey: the drive path drawn out, every element listed, and the stress totalled", scanner, PonderPalette.BLUE, 100);
        CreateStatsPonderScenes.say(scene, util, "Its tier sets how far the survey reaches - 64 elements, then 128, then 512 - and how much detail it reports", scanner, PonderPalette.WHITE, 95);

        // Reveals only the probe cell, dropping it onto the press position below it.
        scene.world().showSection(util.select().position(probe), Direction.DOWN);
        scene.idle(10);
        scene.overlay().showControls(util.vector().topOf(probe), Pointing.DOWN, 45)
            .withItem(ModBlocks.TOPOLOGY_SCANNER_PROBE.asStack());
        CreateStatsPonderScenes.say(scene, util, "The Probe clamps onto a machine instead. It runs on Forge Energy and costs the drivetrain nothing", probe, PonderPalette.OUTPUT, 100);

        scene.overlay().showControls(util.vector().blockSurface(scanner, Direction.NORTH), Pointing.RIGHT, 45)
            .withItem(AllBlocks.DISPLAY_LINK.asStack()).rightClick();
        CreateStatsPonderScenes.say(scene, util, "Link a scanner to a Stats Display with a Display Link and the panel gains a Topology page", scanner, PonderPalette.OUTPUT, 100);

        scene.markAsFinished();
    }
}
