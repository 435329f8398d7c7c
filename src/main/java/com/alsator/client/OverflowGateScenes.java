/*
 * Builds one Ponder scene for the Overflow Gate. First a belt line with the gate on it is shown
 * and iron ingots are spawned to ride east along it. Then a side branch is revealed and gravel is
 * spawned on top of the gate, moving south toward that branch. Text, item overlays and an outline
 * narrate filtering, spill-over and the buffer interaction, and no block entity data is changed.
 */
package com.alsator.client;

import com.alsator.registry.ModBlocks;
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
 * Ponder guide scene for the Overflow Gate smart splitter.
 */
public class OverflowGateScenes {

    public static void overflowGateGuide(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("overflow_gate_smart_splitter", "Overflow Gate: smart belt splitter");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.62f);
        scene.setSceneOffsetY(-1f);

        BlockPos gate = util.grid().at(4, 2, 4);
        // The main line is five floor blocks at z=4 from x=2 to x=6, plus the gate and one raised
        // block at (6,2,4).
        Selection mainLine = CreateStatsPonderScenes.select(util,
                util.grid().at(2, 1, 4), util.grid().at(3, 1, 4), util.grid().at(4, 1, 4), util.grid().at(5, 1, 4), util.grid().at(6, 1, 4),
                gate, util.grid().at(6, 2, 4));
        // The branch runs south of the gate at x=4: two floor blocks at z=5 and z=6 and a raised
        // block at (4,2,6).
        Selection sideBranch = CreateStatsPonderScenes.select(util,
                util.grid().at(4, 1, 5), util.grid().at(4, 1, 6), util.grid().at(4, 2, 6));
        // Spawn point for the ingots: the top face of the westmost main-line block.
        Vec3 westTop = util.vector().topOf(util.grid().at(2, 1, 4));

        CreateStatsPonderScenes.showBase(scene, util);
        scene.world().showSection(mainLine, Direction.DOWN);
        scene.idle(10);

        scene.overlay().showControls(util.vector().blockSurface(gate, Direction.UP), Pointing.DOWN, 50)
                .withItem(ModBlocks.OVERFLOW_GATE.asStack());
        CreateStatsPonderScenes.say(scene, util,
                "The Overflow Gate is a smart splitter that mounts on a belt and sorts the flow", gate, PonderPalette.BLUE, 100);

        // Items ride the belt through to the main line by default.
        for (int i = 0; i < 4; i++) {
            // Each ingot starts 0.4 above that belt top with a +x motion of 0.16, so it heads east
            // along the main line. The 10-tick idle spaces the four items apart.
            scene.world().createItemEntity(westTop.add(0, 0.4, 0), new Vec3(0.16, 0, 0), new ItemStack(Items.IRON_INGOT));
            scene.idle(10);
        }
        CreateStatsPonderScenes.say(scene, util,
                "By default items ride the belt straight through to your main line", util.grid().at(6, 1, 4), PonderPalette.GREEN, 95);

        scene.overlay().showControls(util.vector().blockSurface(gate, Direction.SOUTH), Pointing.UP, 50)
                .withItem(new ItemStack(Items.IRON_INGOT));
        CreateStatsPonderScenes.say(scene, util,
                "Set a filter and the gate keeps filtered goods on the main route, filtered first, then anything else", gate,
                PonderPalette.INPUT, 105);
        scene.idle(8);

        // When the main line blocks, the chosen side branch takes the flow.
        scene.world().showSection(sideBranch, Direction.NORTH);
        scene.idle(8);
        // The outline is keyed to the raised branch block's position and is drawn around the whole
        // branch for 90 ticks.
        scene.overlay().showOutline(PonderPalette.OUTPUT, util.grid().at(4, 2, 6), sideBranch, 90);
        for (int i = 0; i < 3; i++) {
            // Gravel starts 0.3 above the gate with a +z motion of 0.14, toward the branch blocks
            // at z=5 and z=6. Three items are spawned, 10 ticks apart.
            scene.world().createItemEntity(util.vector().topOf(gate).add(0, 0.3, 0), new Vec3(0, 0, 0.14), new ItemStack(Items.GRAVEL));
            scene.idle(10);
        }
        CreateStatsPonderScenes.say(scene, util,
                "When the main line is blocked, excess spills to the side belt you pick (left, forward, or right) after a short delay",
                util.grid().at(4, 1, 6), PonderPalette.OUTPUT, 115);

        // The right-click overlay points up at the gate's south face to show the interaction
        // before the buffer text appears.
        scene.overlay().showControls(util.vector().blockSurface(gate, Direction.SOUTH), Pointing.UP, 50).rightClick();
        CreateStatsPonderScenes.say(scene, util,
                "Excess waits in the gate's buffer; sneak-use to collect it, or use it to read the live routing summary", gate,
                PonderPalette.MEDIUM, 110);
        scene.idle(8);
        scene.effects().indicateSuccess(gate);
    }
}
