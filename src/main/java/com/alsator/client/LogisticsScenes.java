/*
 * Builds two Ponder tutorial scenes with Create's scene builder: one for the Factory Logic
 * Controller and one for the Freight Manifest Clipboard. Both methods follow the same path. They
 * wrap the given builder, set up a 9x9 plate at reduced scale and reveal the base through the
 * shared CreateStatsPonderScenes helper, then run a fixed timeline of block reveals, overlays,
 * captions and idle pauses. The two methods share no state, so each call yields an independent
 * scene. The order of calls is the playback order, and each idle pushes the steps after it later
 * in time.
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
 * Ponder walkthroughs for the Factory Logic Controller and the Freight
 * Manifest Clipboard, both built on a 9x9 base plate.
 */
public class LogisticsScenes {

    /** Factory Logic Controller: rules, machine selection cards and link cards. */
    public static void factoryLogicControllerGuide(SceneBuilder builder, SceneBuildingUtil util) {
        // Every later step goes through this wrapper rather than the raw builder, so
        // Create-specific overlays and effects are available.
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        // The first argument is the scene id used to key its localized text. The second is the
        // default English title.
        scene.title("factory_logic_controller_automation_brain", "Factory Logic Controller: automate your factory");
        // Offsets 0,0 and size 9 make the plate cover grid x and z from 0 to 8, so x=4, z=4 is its
        // centre column.
        scene.configureBasePlate(0, 0, 9);
        // Shrinking to 65% and lowering the view one block keeps the two-block-high machine stack
        // inside the frame.
        scene.scaleSceneView(0.65f);
        scene.setSceneOffsetY(-1);

        BlockPos controller = util.grid().at(4, 2, 4);
        Selection controllerSel = util.select().position(controller);
        // Machines governed by the controller's rules.
        Selection machines = CreateStatsPonderScenes.select(util,
                util.grid().at(6, 1, 4), util.grid().at(7, 1, 4),
                util.grid().at(6, 2, 4), util.grid().at(7, 2, 4));

        // The base is revealed before the controller, so the controller drops onto a visible
        // plate.
        CreateStatsPonderScenes.showBase(scene, util);
        scene.world().showSection(controllerSel, Direction.DOWN);
        // Ten ticks, half a second at 20 ticks per second, let the drop-in animation finish before
        // the first overlay.
        scene.idle(10);

        // A control hint on the top face with a downward arrow, shown for 50 ticks, with the
        // controller's own item as the icon.
        scene.overlay().showControls(util.vector().blockSurface(controller, Direction.UP), Pointing.DOWN, 50)
                .withItem(ModBlocks.FACTORY_LOGIC_CONTROLLER.asStack());
        CreateStatsPonderScenes.say(scene, util,
                "The Factory Logic Controller is a programmable brain for your whole factory",
                controller, PonderPalette.BLUE, 95);

        // The position doubles as the outline's key; a later outline with the same key would
        // replace this one.
        scene.overlay().showOutline(PonderPalette.GREEN, controller, controllerSel, 70);
        CreateStatsPonderScenes.say(scene, util,
                "Its living screen tracks up to sixteen automation rules, each glowing with its status",
                controller, PonderPalette.GREEN, 95);

        scene.idle(6);
        scene.overlay().showControls(util.vector().blockSurface(controller, Direction.SOUTH), Pointing.UP, 50)
                .withItem(ModItems.MACHINE_SELECTION_CARD.asStack());
        CreateStatsPonderScenes.say(scene, util,
                "Slot in Machine Selection Cards to choose exactly which machines each rule governs",
                controller, PonderPalette.INPUT, 100);

        scene.idle(8);
        // The machines appear only after the card caption, so the reveal lines up with the text
        // about choosing machines.
        scene.world().showSection(machines, Direction.DOWN);
        scene.idle(8);
        // The outline is keyed by the upper-left machine block but covers all four positions in
        // the selection, for 80 ticks.
        scene.overlay().showOutline(PonderPalette.OUTPUT, util.grid().at(6, 2, 4), machines, 80);
        // A copper ingot spawns 0.3 above the top face of (6,2,4) with zero motion, so it simply
        // falls onto the machine as sample output.
        scene.world().createItemEntity(util.vector().topOf(util.grid().at(6, 2, 4)).add(0, 0.3, 0),
                Vec3.ZERO, new ItemStack(Items.COPPER_INGOT));
        CreateStatsPonderScenes.say(scene, util,
                "Link Control or Safety Clutches with a link card and it starts and stops those machines for you, with no redstone wiring",
                controller, PonderPalette.OUTPUT, 110);
        // The redstone pulse on the controller accompanies the caption about starting and stopping
        // machines without wiring.
        scene.effects().indicateRedstone(controller);
        CreateStatsPonderScenes.say(scene, util,
                "Each rule watches its machines and runs them only while there is work to do. When they sit idle past your timeout, it stops them to save power",
                controller, PonderPalette.MEDIUM, 110);

        scene.idle(6);
        // The hint uses the same south face as the card prompt, but with a right-click icon for
        // opening the editor.
        scene.overlay().showControls(util.vector().blockSurface(controller, Direction.SOUTH), Pointing.UP, 50)
                .rightClick();
        CreateStatsPonderScenes.say(scene, util,
                "Right-click to open the editor and program every rule, then let your factory run itself",
                controller, PonderPalette.BLUE, 100);
        scene.idle(8);
        // A success effect closes the scene after the last caption.
        scene.effects().indicateSuccess(controller);
    }

    /** Freight Manifest Clipboard: bind to a station, write a manifest, track the transfer. */
    public static void freightManifestClipboardGuide(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("freight_manifest_clipboard_station_manifest", "Freight Manifest Clipboard: plan train cargo");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.65f);
        scene.setSceneOffsetY(-1);

        // The clipboard sits at x=3, two blocks west of the station at x=5. The depot blocks run
        // east from x=6 to 7.
        BlockPos clipboard = util.grid().at(3, 2, 4);
        Selection clipboardSel = util.select().position(clipboard);
        BlockPos station = util.grid().at(5, 1, 4);
        // Station block plus the depot blocks beside it.
        Selection depot = CreateStatsPonderScenes.select(util, station,
                util.grid().at(6, 1, 4), util.grid().at(7, 1, 4), util.grid().at(6, 2, 4));

        CreateStatsPonderScenes.showBase(scene, util);
        scene.world().showSection(clipboardSel, Direction.DOWN);
        scene.idle(10);

        scene.overlay().showControls(util.vector().blockSurface(clipboard, Direction.UP), Pointing.DOWN, 50)
                .withItem(ModBlocks.FREIGHT_MANIFEST_CLIPBOARD.asStack());
        CreateStatsPonderScenes.say(scene, util,
                "The Freight Manifest Clipboard is a logistics planner for your whole train network",
                clipboard, PonderPalette.BLUE, 100);

        // The station and its neighbours are revealed together, after the introductory caption.
        scene.world().showSection(depot, Direction.DOWN);
        scene.idle(8);
        // The outline is keyed by the station position and spans the whole depot selection.
        scene.overlay().showOutline(PonderPalette.INPUT, station, depot, 80);
        CreateStatsPonderScenes.say(scene, util,
                "Hold it and right-click any Create Train Station to bind the clipboard to that depot",
                station, PonderPalette.INPUT, 105);

        scene.overlay().showControls(util.vector().blockSurface(clipboard, Direction.SOUTH), Pointing.UP, 50)
                .rightClick();
        CreateStatsPonderScenes.say(scene, util,
                "Right-click the placed clipboard to write a manifest: which goods, how many, and where they go",
                clipboard, PonderPalette.GREEN, 105);

        scene.idle(8);
        CreateStatsPonderScenes.say(scene, util,
                "It turns each line into a delivery order, load or unload with a target amount, and validates every line before the schedule runs",
                clipboard, PonderPalette.MEDIUM, 105);

        scene.idle(6);
        // Freight is loading at the station; the clipboard follows the transfer.
        scene.effects().indicateRedstone(station);
        // Two sample goods spawn 0.4 above the depot blocks with no motion and fall in place,
        // standing for freight being transferred.
        scene.world().createItemEntity(util.vector().topOf(util.grid().at(6, 1, 4)).add(0, 0.4, 0),
                Vec3.ZERO, new ItemStack(Items.IRON_INGOT));
        scene.world().createItemEntity(util.vector().topOf(util.grid().at(7, 1, 4)).add(0, 0.4, 0),
                Vec3.ZERO, new ItemStack(Items.REDSTONE));
        CreateStatsPonderScenes.say(scene, util,
                "Then it tracks live transfer progress as freight loads and unloads at the station",
                station, PonderPalette.OUTPUT, 100);

        scene.idle(8);
        // The antenna item as the icon ties the hint to the caption about reading distant
        // stations.
        scene.overlay().showControls(util.vector().blockSurface(clipboard, Direction.SOUTH), Pointing.UP, 50)
                .withItem(ModItems.SMALL_SIGNAL_ANTENNA.asStack());
        CreateStatsPonderScenes.say(scene, util,
                "Pipe it into a Display Link or stats screen, and add a Signal Antenna to read distant stations",
                clipboard, PonderPalette.WHITE, 105);
        scene.idle(8);
        // A success effect on the clipboard ends the scene.
        scene.effects().indicateSuccess(clipboard);
    }
}
