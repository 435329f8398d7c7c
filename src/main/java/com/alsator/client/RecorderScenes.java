/*
 * Builds the Ponder scene for the Stats Recorder with Create's scene builder. It shows the
 * recorder first, then its source column, then sampling, Memory Cog capture, and export or remote
 * logging. Layout and narration go through the CreateStatsPonderScenes helpers (showBase, select,
 * say), while block, overlay and effect calls go straight to the scene.
 */
package com.alsator.client;

import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * The Stats Recorder's ponder scene: what it logs, how a recording leaves in
 * a Memory Cog, CSV export, and remote logging with a Signal Antenna.
 */
public class RecorderScenes {

    /**
     * The steps run in order, and each idle holds the scene so the preceding overlay or effect can
     * play before the next one starts.
     */
    public static void statsRecorderGuide(final SceneBuilder builder, final SceneBuildingUtil util) {
        final CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("stats_recorder_data_logger", "Stats Recorder: logging data over time");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.65f);
        scene.setSceneOffsetY(-1);

        final BlockPos recorder = util.grid().at(4, 1, 4);
        final Selection recorderSel = util.select().position(recorder);
        // The source is the two-block column at x 4, z 2, at y 1 and 2, two blocks north of the
        // recorder. The outline later is keyed to its upper block.
        final Selection source = CreateStatsPonderScenes.select(
                util, util.grid().at(4, 1, 2), util.grid().at(4, 2, 2));

        CreateStatsPonderScenes.showBase(scene, util);
        scene.world().showSection(recorderSel, Direction.DOWN);
        scene.idle(8);
        scene.overlay().showControls(util.vector().blockSurface(recorder, Direction.UP),
                Pointing.DOWN, 50).withItem(ModBlocks.STATS_RECORDER.asStack());
        CreateStatsPonderScenes.say(scene, util, "The Stats Recorder quietly logs any metric over time into its memory",
                recorder, PonderPalette.BLUE, 90);

        // Show the source it attaches to.
        scene.world().showSection(source, Direction.SOUTH);
        scene.idle(8);
        scene.overlay().showOutline(PonderPalette.INPUT, util.grid().at(4, 2, 2), source, 80);
        CreateStatsPonderScenes.say(scene, util,
                "Sit it next to a stats display, or wire it to a display link, and whatever they show becomes its source",
                recorder, PonderPalette.INPUT, 95);

        // It is logging.
        scene.effects().indicateRedstone(recorder);
        // A paper item spawns 0.4 above the recorder's top with zero velocity, between two
        // redstone flashes 14 frames apart, to stand for a sample being written.
        scene.world().createItemEntity(util.vector().topOf(recorder).add(0, 0.4, 0), Vec3.ZERO,
                new ItemStack(Items.PAPER));
        scene.idle(14);
        scene.effects().indicateRedstone(recorder);
        scene.idle(14);
        CreateStatsPonderScenes.say(scene, util, "Tick after tick it samples the value and keeps the whole history",
                recorder, PonderPalette.GREEN, 90);

        // Right-click with a Memory Cog to take the data.
        scene.overlay().showControls(util.vector().blockSurface(recorder, Direction.UP),
                Pointing.DOWN, 50).rightClick()
                .withItem(ModItems.MEMORY_COG.asStack());
        // The control hint just before this pairs a right-click with the Memory Cog item, whereas
        // the opening hint shows only the held recorder.
        CreateStatsPonderScenes.say(scene, util,
                "Drop in a Memory Cog and it bottles up a snapshot of the recording you can carry away", recorder,
                PonderPalette.OUTPUT, 100);
        scene.idle(10);
        CreateStatsPonderScenes.say(scene, util,
                "Slot that cog into a display, or another recorder, to replay the exact data anywhere", recorder,
                PonderPalette.BLUE, 90);
        scene.idle(6);

        // Export to CSV, and remote logging via the Signal Antenna.
        scene.overlay().showControls(util.vector().blockSurface(recorder, Direction.UP),
                Pointing.DOWN, 50).withItem(ModItems.SMALL_SIGNAL_ANTENNA.asStack());
        // The antenna hint shows the item without a right-click, the same way the opening hint
        // does.
        CreateStatsPonderScenes.say(scene, util,
                "It can auto-export to a CSV file, and a Signal Antenna lets it log machines from across your base",
                recorder, PonderPalette.OUTPUT, 100);
        scene.idle(8);
        // The success effect on the recorder closes the scene after a final 8-frame pause.
        scene.effects().indicateSuccess(recorder);
    }

}
