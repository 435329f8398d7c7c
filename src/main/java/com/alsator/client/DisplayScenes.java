/*
 * Builds three scripted guide scenes, one each for the Status Tower Light, the Data Dial and the
 * Mini Display. Each public method wraps the base scene in a CreateSceneBuilder and applies the
 * same title, 9-wide base plate, 0.76 scale and -1 vertical offset. It then fixes block positions
 * on the grid, reveals the shared base through CreateStatsPonderScenes.showBase and plays a
 * timeline of reveals, state edits, idles and captions from CreateStatsPonderScenes.say. Device
 * behaviour is shown by writing block states and block-entity NBT directly, so the order of the
 * calls is the order the viewer sees. setBeacon is the shared helper that keeps the tower light's
 * severity string and glow level changing together.
 */
package com.alsator.client;

import com.alsator.block.DataDialBlock;
import com.alsator.block.MiniDisplayBlock;
import com.alsator.block.StatusTowerLightBlock;
import com.alsator.blockentity.DataDialBE;
import com.alsator.blockentity.StatusTowerLightBE;
import com.alsator.registry.ModBlocks;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Show-mode scenes for the display blocks, built on the Create-owned
 * {@link CreateSceneBuilder} wrapper.
 */
public class DisplayScenes {

    /**
     * Walks the tower light through the NORMAL, WARNING, CRITICAL and back to NORMAL states, with
     * a lamp beside it standing in for the redstone output.
     */
    public static void statusTowerLightGuide(SceneBuilder baseScene, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(baseScene);
        scene.title("status_tower_light_operator_beacon", "Status Tower Light: operator beacon");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.76f);
        scene.setSceneOffsetY(-1f);

        // The light stands on a one-block post at (4, 1, 2), the lamp is its west neighbour at x =
        // 3, and the tank is two blocks tall at x = 6, all on row z = 2.
        BlockPos post = util.grid().at(4, 1, 2);
        BlockPos light = util.grid().at(4, 2, 2);
        BlockPos lamp = util.grid().at(3, 2, 2);
        BlockPos tankLow = util.grid().at(6, 1, 2);
        BlockPos tankHigh = util.grid().at(6, 2, 2);

        CreateStatsPonderScenes.showBase(scene, util);

        scene.world().showSection(CreateStatsPonderScenes.select(util, post, light), Direction.DOWN);
        scene.idle(10);
        // The control hint stays up for 50 ticks and shows the light's own item so the viewer can
        // tell which block the scene is about.
        scene.overlay().showControls(util.vector().topOf(light), Pointing.DOWN, 50)
                .withItem(ModBlocks.STATUS_TOWER_LIGHT.asStack());
        CreateStatsPonderScenes.say(scene, util,
                "The Status Tower Light is an at-a-glance operator beacon for any process",
                light, PonderPalette.BLUE, 95);

        scene.world().showSection(CreateStatsPonderScenes.select(util, tankLow, tankHigh), Direction.WEST);
        scene.idle(8);
        scene.overlay().showOutline(PonderPalette.WHITE, tankHigh,
                CreateStatsPonderScenes.select(util, tankLow, tankHigh), 80);
        CreateStatsPonderScenes.say(scene, util,
                "Point it at a metric, a local neighbour or a linked display target like this tank",
                tankHigh, PonderPalette.WHITE, 95);

        // Each severity is paired with one glow level, NORMAL with DIM, WARNING with MID and
        // CRITICAL with HOT, and setBeacon applies both in a single step.
        setBeacon(scene, util, light, "NORMAL", StatusTowerLightBlock.Glow.DIM);
        scene.idle(6);
        CreateStatsPonderScenes.say(scene, util,
                "While the reading stays healthy it glows steady green, all clear", light,
                PonderPalette.GREEN, 90);

        setBeacon(scene, util, light, "WARNING", StatusTowerLightBlock.Glow.MID);
        scene.idle(6);
        CreateStatsPonderScenes.say(scene, util,
                "Cross the warning threshold, 75% by default, and it switches to amber", light,
                PonderPalette.OUTPUT, 90);

        // The lamp is revealed only now, so it is absent while the light is still calm and appears
        // just before it is needed.
        scene.world().showSection(util.select().position(lamp), Direction.DOWN);
        scene.idle(5);
        setBeacon(scene, util, light, "CRITICAL", StatusTowerLightBlock.Glow.HOT);
        // Nothing in the scene produces a redstone signal, so the lamp's LIT property is set by
        // hand to match the caption about a full signal.
        scene.world().modifyBlock(lamp, s -> s.setValue(BlockStateProperties.LIT, true), false);
        scene.effects().indicateRedstone(lamp);
        scene.idle(6);
        CreateStatsPonderScenes.say(scene, util,
                "At the critical threshold it turns red and emits a full redstone signal", light,
                PonderPalette.RED, 95);
        // This outline uses the same selection form as the reveal, so exactly the one lamp block
        // is highlighted.
        scene.overlay().showOutline(PonderPalette.RED, lamp, util.select().position(lamp), 70);
        CreateStatsPonderScenes.say(scene, util,
                "Wire that signal to a horn, a shutdown, or a Safety Clutch to react automatically",
                lamp, PonderPalette.RED, 95);

        scene.idle(6);
        // The light and the lamp are reset together so the recovery caption shows green with the
        // lamp dark; if the lamp reset were left out, it would stay lit after the alarm clears.
        setBeacon(scene, util, light, "NORMAL", StatusTowerLightBlock.Glow.DIM);
        scene.world().modifyBlock(lamp, s -> s.setValue(BlockStateProperties.LIT, false), false);
        CreateStatsPonderScenes.say(scene, util,
                "When the process recovers it returns to green and the alarm clears on its own",
                light, PonderPalette.GREEN, 90);
        scene.effects().indicateSuccess(light);
    }

    /**
     * Writes the severity name into the block entity's "SignalState" tag and sets the block's GLOW
     * property. Callers pass the two as a matched pair, and this helper never checks that they
     * agree.
     */
    private static void setBeacon(CreateSceneBuilder scene, SceneBuildingUtil util, BlockPos pos,
                                  String severity, StatusTowerLightBlock.Glow glow) {
        Selection at = util.select().position(pos);
        scene.world().modifyBlockEntityNBT(at, StatusTowerLightBE.class,
                tag -> tag.putString("SignalState", severity));
        scene.world().modifyBlock(pos, s -> s.setValue(StatusTowerLightBlock.GLOW, glow), false);
    }

    /**
     * Shows the dial mounted on a wall panel. The needle is moved through stored readings of 0.28,
     * 0.62, 0.92 and then 0.45, and a lamp shows the comparator output at the high reading.
     */
    public static void dataDialGuide(SceneBuilder baseScene, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(baseScene);
        scene.title("data_dial_wall_gauge", "Data Dial: wall gauge");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.76f);
        scene.setSceneOffsetY(-1f);

        // The dial mounts onto the wall at (4, 2, 2) from the panel standing at (4, 2, 3); the
        // source sits on the floor beside it.
        BlockPos postLow = util.grid().at(4, 1, 3);
        BlockPos postHigh = util.grid().at(4, 2, 3);
        BlockPos dial = util.grid().at(4, 2, 2);
        BlockPos lamp = util.grid().at(3, 2, 2);
        BlockPos tankLow = util.grid().at(6, 1, 2);
        BlockPos tankHigh = util.grid().at(6, 2, 2);
        // The one selection is built once and reused for the reveal and for every NBT edit of the
        // dial's block entity.
        Selection dialSel = util.select().position(dial);

        CreateStatsPonderScenes.showBase(scene, util);

        scene.world().showSection(CreateStatsPonderScenes.select(util, postLow, postHigh), Direction.DOWN);
        scene.idle(5);
        // The dial appears only after its two-block panel is in place, so it never shows floating
        // in front of an empty wall.
        scene.world().showSection(dialSel, Direction.SOUTH);
        scene.idle(8);
        scene.overlay().showControls(util.vector().blockSurface(dial, Direction.SOUTH), Pointing.UP, 50)
                .withItem(ModBlocks.DATA_DIAL.asStack());
        CreateStatsPonderScenes.say(scene, util,
                "The Data Dial is a wall gauge that turns any reading into a sweeping analog needle",
                dial, PonderPalette.BLUE, 95);

        scene.world().showSection(CreateStatsPonderScenes.select(util, tankLow, tankHigh), Direction.WEST);
        scene.idle(8);
        scene.overlay().showOutline(PonderPalette.WHITE, tankHigh,
                CreateStatsPonderScenes.select(util, tankLow, tankHigh), 80);
        CreateStatsPonderScenes.say(scene, util,
                "Read a local neighbour, or link it to a distant source like this tank", tankHigh,
                PonderPalette.WHITE, 90);

        // Live data: wake it up and sweep the needle with the stored readings.
        scene.world().modifyBlock(dial, s -> s.setValue(DataDialBlock.ACTIVE, true), false);
        // The first write fills in every key the scene relies on: NormalizedValue as a 0 to 1
        // fraction of full scale, HasData true, IsStale false, and the "Fill" label with the
        // GENERIC type.
        scene.world().modifyBlockEntityNBT(dialSel, DataDialBE.class, tag -> {
            tag.putFloat("NormalizedValue", 0.28f);
            tag.putBoolean("HasData", true);
            tag.putBoolean("IsStale", false);
            tag.putString("ActiveMetricLabel", "Fill");
            tag.putString("ActiveMetricType", "GENERIC");
        });
        scene.idle(15);
        CreateStatsPonderScenes.say(scene, util,
                "Live data wakes it up and the needle sweeps to the current value", dial,
                PonderPalette.GREEN, 90);

        // Later writes touch only NormalizedValue and HasData, and this lambda leaves the label,
        // type and IsStale keys alone. Each write is followed by a 15-tick idle so the needle has
        // time to move before the caption.
        scene.world().modifyBlockEntityNBT(dialSel, DataDialBE.class,
                tag -> { tag.putFloat("NormalizedValue", 0.62f); tag.putBoolean("HasData", true); });
        scene.idle(15);
        CreateStatsPonderScenes.say(scene, util,
                "Higher readings push the needle further round and shift its colour from cool to warm",
                dial, PonderPalette.OUTPUT, 90);

        scene.world().modifyBlockEntityNBT(dialSel, DataDialBE.class,
                tag -> { tag.putFloat("NormalizedValue", 0.92f); tag.putBoolean("HasData", true); });
        scene.idle(15);
        CreateStatsPonderScenes.say(scene, util,
                "Near full scale it glows hot, an instant visual warning across the room", dial,
                PonderPalette.RED, 90);

        scene.world().showSection(util.select().position(lamp), Direction.DOWN);
        // The lamp is lit at the 0.92 reading, near full scale, so the comparator caption lines up
        // with the hot needle.
        scene.world().modifyBlock(lamp, s -> s.setValue(BlockStateProperties.LIT, true), false);
        scene.effects().indicateRedstone(lamp);
        scene.idle(6);
        scene.overlay().showOutline(PonderPalette.OUTPUT, lamp, util.select().position(lamp), 70);
        CreateStatsPonderScenes.say(scene, util,
                "The same reading is exported as a comparator signal from 0 to 15", lamp,
                PonderPalette.OUTPUT, 90);

        // The right-click hint, the drop to 0.45 and switching the lamp off all happen before the
        // caption, so together they show the change of tracked metric as a new reading.
        scene.overlay().showControls(util.vector().blockSurface(dial, Direction.SOUTH), Pointing.UP, 50)
                .rightClick();
        scene.world().modifyBlockEntityNBT(dialSel, DataDialBE.class,
                tag -> { tag.putFloat("NormalizedValue", 0.45f); tag.putBoolean("HasData", true); });
        scene.world().modifyBlock(lamp, s -> s.setValue(BlockStateProperties.LIT, false), false);
        CreateStatsPonderScenes.say(scene, util,
                "Right-click to cycle which metric it tracks: speed, stress, fill, and more", dial,
                PonderPalette.BLUE, 95);
        scene.effects().indicateSuccess(dial);
    }

    /**
     * Shows one screen, then a second placed beside it that fuses with the first into a wide
     * display by way of the SEGMENT property.
     */
    public static void miniDisplayGuide(SceneBuilder baseScene, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(baseScene);
        scene.title("mini_display_paired_screens", "Mini Display: paired screens");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.76f);
        scene.setSceneOffsetY(-1f);

        // Each screen hangs on the south face of its own two-block post at z = 3. The left screen
        // is at x = 4 and the right one next to it at x = 3.
        BlockPos postL = util.grid().at(4, 1, 3);
        BlockPos wallL = util.grid().at(4, 2, 3);
        BlockPos left = util.grid().at(4, 2, 2);
        BlockPos postR = util.grid().at(3, 1, 3);
        BlockPos wallR = util.grid().at(3, 2, 3);
        BlockPos right = util.grid().at(3, 2, 2);
        BlockPos tankLow = util.grid().at(6, 1, 2);
        BlockPos tankHigh = util.grid().at(6, 2, 2);

        CreateStatsPonderScenes.showBase(scene, util);

        // A single mini display on the wall.
        scene.world().showSection(CreateStatsPonderScenes.select(util, postL, wallL), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(left), Direction.SOUTH);
        scene.idle(8);
        scene.overlay().showControls(util.vector().blockSurface(left, Direction.SOUTH), Pointing.UP, 50)
                .withItem(ModBlocks.MINI_DISPLAY.asStack());
        CreateStatsPonderScenes.say(scene, util,
                "The Mini Display is a compact wall screen that prints a live readout", left,
                PonderPalette.BLUE, 95);
        // Only ACTIVE is set here, so the lone screen keeps whatever SEGMENT its default state
        // has.
        scene.world().modifyBlock(left, s -> s.setValue(MiniDisplayBlock.ACTIVE, true), false);
        scene.idle(6);
        CreateStatsPonderScenes.say(scene, util,
                "Aim it at a source and the screen lights up with the value", left, PonderPalette.GREEN, 85);

        scene.world().showSection(CreateStatsPonderScenes.select(util, tankLow, tankHigh), Direction.WEST);
        scene.idle(8);
        scene.overlay().showOutline(PonderPalette.WHITE, tankHigh,
                CreateStatsPonderScenes.select(util, tankLow, tankHigh), 80);
        CreateStatsPonderScenes.say(scene, util,
                "It can track items, fluids, boiler heat, or kinetic speed and stress", tankHigh,
                PonderPalette.WHITE, 95);

        // A second screen sets directly beside the first and they fuse into one wide display.
        scene.world().showSection(CreateStatsPonderScenes.select(util, postR, wallR), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(right), Direction.SOUTH);
        scene.idle(8);
        CreateStatsPonderScenes.say(scene, util, "Place a second screen right beside the first", right,
                PonderPalette.BLUE, 80);
        // LEFT and RIGHT are set on the two screens before a single idle, so the viewer sees them
        // fuse at the same moment. ACTIVE is written again on the left screen in the same edit so
        // it stays lit.
        scene.world().modifyBlock(left, s -> s.setValue(MiniDisplayBlock.SEGMENT, MiniDisplayBlock.Segment.LEFT)
                .setValue(MiniDisplayBlock.ACTIVE, true), false);
        scene.world().modifyBlock(right, s -> s.setValue(MiniDisplayBlock.SEGMENT, MiniDisplayBlock.Segment.RIGHT)
                .setValue(MiniDisplayBlock.ACTIVE, true), false);
        scene.idle(6);
        // The outline spans both screens, anchored on the left one, to show the fused pair as one
        // surface.
        scene.overlay().showOutline(PonderPalette.OUTPUT, left,
                CreateStatsPonderScenes.select(util, left, right), 90);
        CreateStatsPonderScenes.say(scene, util,
                "The pair fuses into a single wide screen with room for longer labels and values",
                left, PonderPalette.OUTPUT, 95);

        // The right-click hint is placed on the left screen, the same block the caption points at.
        scene.overlay().showControls(util.vector().blockSurface(left, Direction.SOUTH), Pointing.UP, 50)
                .rightClick();
        CreateStatsPonderScenes.say(scene, util,
                "Right-click to choose the source and metric, or link it to a distant machine", left,
                PonderPalette.BLUE, 95);
        scene.idle(6);
        CreateStatsPonderScenes.say(scene, util,
                "Tidy at-a-glance readouts you can scatter across a whole factory wall", left,
                PonderPalette.GREEN, 90);
        // The success effect on the left screen closes the scene once the last caption has been
        // queued.
        scene.effects().indicateSuccess(left);
    }
}
