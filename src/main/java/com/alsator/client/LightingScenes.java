/*
 * Builds four Create Ponder tutorial scenes: lamp fittings and dyeing, lamp power and switching,
 * aiming the Stage Light, and the MK II's reach. Each public method wraps the builder in a
 * CreateSceneBuilder and sets a title plus the same plate, scale and offset. It then wipes the
 * stage with clearStage, places blocks with put and reveals them with showSection or
 * PonderFx.reveal. Later steps change those blocks in place with modifyBlock, so each step sees
 * only the state left by the steps before it. Narration and motion go through PonderFx helpers,
 * and the idle calls between them set the pacing in ticks.
 */
package com.alsator.client;

import com.alsator.block.CableBlock;
import com.alsator.block.CapacitorBankBlock;
import com.alsator.block.LampBlock;
import com.alsator.block.StageLightBlock;
import com.alsator.block.SwitchBlock;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.simibubi.create.AllItems;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;
import com.tterrag.registrate.util.entry.BlockEntry;

import java.util.List;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.ParrotElement;
import net.createmod.ponder.api.element.ParrotPose;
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
 * Ponder scenes for the lighting works.
 *
 * <p>Four scenes: the lamp fittings and how to colour them, how lamps are powered and switched,
 * aiming the Stage Light, and the reach of the Stage Light MK II.
 */
public class LightingScenes {
    /**
     * Replaces every block from layer 1 upward with air, without particles, so only the ground
     * layer survives. Every scene calls this before it places anything of its own.
     */
    private static void clearStage(CreateSceneBuilder scene, SceneBuildingUtil util) {
        scene.world().replaceBlocks(util.select().layersFrom(1), Blocks.AIR.defaultBlockState(), false);
    }

    /**
     * Places a block without particles. Every call in this class is later covered by a showSection
     * or PonderFx.reveal over the same position, so a new put needs one of those to be seen.
     */
    private static void put(CreateSceneBuilder scene, BlockPos pos, BlockState state) {
        scene.world().setBlock(pos, state, false);
    }

    /**
     * Returns the fitting's default state turned to the given facing. LIT and COLOR keep their
     * default values, so a caller that wants a fitting already lit sets LIT itself, as the wall
     * sconce does.
     */
    private static BlockState lamp(BlockEntry<LampBlock> kind, Direction facing) {
        return kind.getDefaultState().setValue(LampBlock.FACING, facing);
    }

    /**
     * Starts from the default Surface Cable state and sets the face property to true for each
     * direction passed. With no arguments it returns the default state unchanged, and a repeated
     * direction just sets the same property again. Every call here passes only Direction.UP,
     * toward the ceiling row at y=4.
     */
    private static BlockState cable(Direction... faces) {
        BlockState state = ModBlocks.SURFACE_CABLE.getDefaultState();
        for (Direction face : faces) {
            state = state.setValue(CableBlock.faceProperty(face), true);
        }
        return state;
    }

    // ------------------------------------------------------------------
    //  Scene 1: the family and how to colour it
    // ------------------------------------------------------------------

    public static void lampFittings(SceneBuilder builder, SceneBuildingUtil util) {
        // Lays a ceiling row at y=4 and hangs five downward fittings under it at x=1 to 5. The
        // sconce is added later on a wall of its own, and the scene ends with dyeing. The plate is
        // 9 by 9, the view is scaled to 0.62 and the scene is shifted down by one.
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("lamp_fittings", "Lamps: fittings and colour");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.62F);
        scene.setSceneOffsetY(-1);
        clearStage(scene, util);

        // A ceiling to hang things from. The fittings here all hang downward, so there has to
        // be something to mount on up high.
        CreateStatsPonderScenes.showBase(scene, util);
        // This bound must match the x span of the fromTo below, 1 to 6; otherwise some ceiling
        // blocks are placed but never revealed. x=6 is the ceiling block above the sconce's spot
        // at (6,3,4).
        for (int x = 1; x <= 6; x++) {
            put(scene, util.grid().at(x, 4, 4), Blocks.POLISHED_ANDESITE.defaultBlockState());
        }
        scene.world().showSection(util.select().fromTo(1, 4, 4, 6, 4, 4), Direction.DOWN);
        scene.idle(10);

        // Five of the six, in a row. The sixth goes up on the wall at the end, so the shapes
        // never cover one another.
        BlockPos caged = util.grid().at(1, 3, 4);
        BlockPos highBay = util.grid().at(2, 3, 4);
        BlockPos strip = util.grid().at(3, 3, 4);
        BlockPos dome = util.grid().at(4, 3, 4);
        BlockPos panel = util.grid().at(5, 3, 4);
        // The wall block is at x=7, east of the sconce at x=6. Facing WEST later points the sconce
        // away from that wall, back along the row.
        BlockPos sconceWall = util.grid().at(7, 3, 4);
        BlockPos sconce = util.grid().at(6, 3, 4);

        put(scene, caged, lamp(ModBlocks.CAGED_BULKHEAD_LAMP, Direction.DOWN));
        put(scene, highBay, lamp(ModBlocks.HIGH_BAY_LAMP, Direction.DOWN));
        put(scene, strip, lamp(ModBlocks.STRIP_LAMP, Direction.DOWN));
        put(scene, dome, lamp(ModBlocks.DOME_LAMP, Direction.DOWN));
        put(scene, panel, lamp(ModBlocks.PANEL_LAMP, Direction.DOWN));
        // Reveals only the five ceiling fittings; the sconce and its wall stay unplaced until
        // after the brightness beat.
        PonderFx.reveal(scene, util, Direction.DOWN, 4, caged, highBay, strip, dome, panel);
        scene.idle(8);

        scene.overlay().showControls(util.vector().blockSurface(dome, Direction.DOWN), Pointing.UP, 60)
                .withItem(ModBlocks.DOME_LAMP.asStack());
        PonderFx.beat(scene, util,
                "Six fittings share one behaviour and differ only in shape and brightness, so you can light a room in the style it deserves",
                dome, PonderPalette.BLUE, 100);

        // Switch the row on so every shape can be compared against the rest.
        for (BlockPos fitting : List.of(caged, highBay, strip, dome, panel)) {
            // The true flag spawns particles as each fitting lights. The four-tick idle after each
            // step staggers the five, so they switch on from x=1 to x=5 over 20 ticks.
            scene.world().modifyBlock(fitting, s -> s.setValue(LampBlock.LIT, true), true);
            scene.idle(4);
        }
        scene.idle(10);

        // Brightness is a property of the fitting.
        PonderFx.beatOutlined(scene, util,
                "The High Bay and the Panel reach full daylight, the Caged Bulkhead and Strip sit just under, and the Dome and Sconce are softer",
                CreateStatsPonderScenes.select(util, highBay, panel), highBay, PonderPalette.OUTPUT, 110);

        // The last fitting goes on a wall of its own.
        PonderFx.look(scene, sconce);
        put(scene, sconceWall, Blocks.POLISHED_ANDESITE.defaultBlockState());
        // The sconce is created already LIT because it never passes through the switch-on loop
        // above.
        put(scene, sconce, lamp(ModBlocks.WALL_SCONCE, Direction.WEST).setValue(LampBlock.LIT, true));
        scene.world().showSection(CreateStatsPonderScenes.select(util, sconceWall, sconce), Direction.WEST);
        scene.idle(12);
        scene.overlay().showControls(util.vector().blockSurface(sconce, Direction.WEST), Pointing.RIGHT, 50)
                .withItem(ModBlocks.WALL_SCONCE.asStack());
        PonderFx.beat(scene, util,
                "Every fitting mounts on any face and points away from whatever you clicked, so the same lamp works on a ceiling, a wall or a floor",
                sconce, PonderPalette.GREEN, 105);

        // Colour is applied with a dye. Nothing to craft, nothing to configure.
        PonderFx.look(scene, strip);
        scene.overlay().showControls(util.vector().blockSurface(strip, Direction.DOWN), Pointing.UP, 60)
                .rightClick().withItem(new ItemStack(Items.ORANGE_DYE));
        scene.idle(8);
        // The strip is the only recolour shown with a dye. The dome, caged and panel recolours
        // follow below without a prompt, and the high bay keeps its default colour to the end.
        scene.world().modifyBlock(strip, s -> s.setValue(LampBlock.COLOR, DyeColor.ORANGE), true);
        PonderFx.beat(scene, util,
                "Right-click a fitting with any dye to recolour it. All sixteen colours work, and no menu is involved",
                strip, PonderPalette.INPUT, 100);

        scene.world().modifyBlock(dome, s -> s.setValue(LampBlock.COLOR, DyeColor.LIGHT_BLUE), true);
        scene.idle(6);
        scene.world().modifyBlock(caged, s -> s.setValue(LampBlock.COLOR, DyeColor.LIME), true);
        scene.idle(6);
        scene.world().modifyBlock(panel, s -> s.setValue(LampBlock.COLOR, DyeColor.MAGENTA), true);
        scene.idle(12);

        // Spawns a parrot on top of (3,1,6), two blocks south of the row at z=4, facing the point
        // of interest. Its link is kept so the pose can be changed at the end.
        ElementLink<ParrotElement> birb = scene.special().createBirb(util.vector().topOf(util.grid().at(3, 1, 6)),
                ParrotPose.FacePointOfInterestPose::new);
        scene.idle(10);
        PonderFx.aside(scene, util,
                "Colour is per fitting, so one run of cable can carry a whole scheme rather than a single tint",
                dome, PonderPalette.WHITE, 95);
        // Switches the parrot to dancing just before the success effect plays on the strip, the
        // first fitting that was dyed.
        scene.special().changeBirbPose(birb, ParrotPose.DancePose::new);
        scene.effects().indicateSuccess(strip);
        scene.idle(20);
        scene.markAsFinished();
    }

    // ------------------------------------------------------------------
    //  Scene 2: power, switching and brownout
    // ------------------------------------------------------------------

    public static void lampCircuits(SceneBuilder builder, SceneBuildingUtil util) {
        // Puts a capacitor bank at x=1 and three Caged Bulkhead fittings at x=3, 5 and 7, with one
        // cable piece in each gap, all at y=3 under a ceiling row. Whenever a lamp's LIT changes
        // here, the scene sets it directly with modifyBlock.
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("lamp_circuits", "Lamps: power and switching");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.62F);
        scene.setSceneOffsetY(-1);
        clearStage(scene, util);

        // A ceiling rail across seven columns.
        CreateStatsPonderScenes.showBase(scene, util);
        // The row spans x=1 to 7, so the bank and the last fitting both sit under it. Keep this
        // bound and the fromTo below equal.
        for (int x = 1; x <= 7; x++) {
            put(scene, util.grid().at(x, 4, 4), Blocks.POLISHED_ANDESITE.defaultBlockState());
        }
        scene.world().showSection(util.select().fromTo(1, 4, 4, 7, 4, 4), Direction.DOWN);
        scene.idle(8);

        // Positions alternate source, cable and fitting along x at y=3, z=4. The energyPulse list
        // further down repeats them in the same order, from x=1 to x=7.
        BlockPos bank = util.grid().at(1, 3, 4);
        BlockPos run1 = util.grid().at(2, 3, 4);
        BlockPos lampA = util.grid().at(3, 3, 4);
        BlockPos run2 = util.grid().at(4, 3, 4);
        BlockPos lampB = util.grid().at(5, 3, 4);
        BlockPos run3 = util.grid().at(6, 3, 4);
        BlockPos lampC = util.grid().at(7, 3, 4);

        // Show the fittings unpowered first, and use the off-state to teach what cable is for.
        put(scene, lampA, lamp(ModBlocks.CAGED_BULKHEAD_LAMP, Direction.DOWN));
        put(scene, lampB, lamp(ModBlocks.CAGED_BULKHEAD_LAMP, Direction.DOWN));
        put(scene, lampC, lamp(ModBlocks.CAGED_BULKHEAD_LAMP, Direction.DOWN));
        // The fittings go in before the bank and cable, so the next beat can point at a lampB that
        // has nothing feeding it.
        PonderFx.reveal(scene, util, Direction.DOWN, 4, lampA, lampB, lampC);
        scene.idle(10);
        PonderFx.beat(scene, util,
                "A fitting with nothing feeding it is simply a dark fitting. Lamps run on cable power whatever the power settings say",
                lampB, PonderPalette.RED, 115);

        // Now the source, at the end of the row.
        put(scene, bank, ModBlocks.CAPACITOR_BANK.getDefaultState().setValue(CapacitorBankBlock.LEVEL, 8));
        // The bank was placed with LEVEL 8, the value that sweepGauge later drains to 0 and then
        // restores.
        scene.world().showSection(util.select().position(bank), Direction.DOWN);
        scene.idle(10);

        // Cable runs fill the gaps between the source and the fittings.
        put(scene, run1, cable(Direction.UP));
        put(scene, run2, cable(Direction.UP));
        put(scene, run3, cable(Direction.UP));
        PonderFx.reveal(scene, util, Direction.DOWN, 3, run1, run2, run3);
        scene.idle(8);
        scene.overlay().showControls(util.vector().blockSurface(run2, Direction.DOWN), Pointing.UP, 55)
                .withItem(ModBlocks.SURFACE_CABLE.asStack());
        PonderFx.beat(scene, util,
                "Surface Cable lies on block faces and turns corners. Click to start a run, aim to preview it, click again to lay it",
                run2, PonderPalette.INPUT, 110);

        // A fresh Object is passed to energyPulse; no other call in this class receives it.
        Object current = new Object();
        // The path runs bank, cable, fitting, cable, fitting, cable, fitting, in the same order as
        // x=1 to 7.
        PonderFx.energyPulse(scene, PonderPalette.OUTPUT, current,
                List.of(bank, run1, lampA, run2, lampB, run3, lampC), 4);
        scene.idle(8);
        // The fittings light in path order, eight ticks apart: lampA at x=3 first and lampC at x=7
        // last.
        scene.world().modifyBlock(lampA, s -> s.setValue(LampBlock.LIT, true), true);
        scene.idle(8);
        scene.world().modifyBlock(lampB, s -> s.setValue(LampBlock.LIT, true), true);
        scene.idle(8);
        scene.world().modifyBlock(lampC, s -> s.setValue(LampBlock.LIT, true), true);
        scene.idle(14);

        // The thing that is easy to miss: the power passes through each fitting into the next.
        PonderFx.beatOutlined(scene, util,
                "Each fitting is a piece of the circuit, not just something hanging off it, so the run carries on through each housing into the next",
                CreateStatsPonderScenes.select(util, bank, run1, lampA, run2, lampB, run3, lampC),
                lampB, PonderPalette.GREEN, 115);
        PonderFx.aside(scene, util,
                "That is why one cable landing anywhere on a row lights the whole row. A lamp costs one energy a tick, so a single alternator carries hundreds",
                lampC, PonderPalette.OUTPUT, 115);

        // Dyeing the cable sets the colour of its circuit.
        scene.overlay().showControls(util.vector().blockSurface(run2, Direction.DOWN), Pointing.UP, 50)
                .rightClick().withItem(new ItemStack(Items.BLUE_DYE));
        scene.idle(8);
        // The dye prompt points at run2, but all three cable pieces turn blue, two ticks apart.
        // The fittings' own COLOR is left untouched.
        scene.world().modifyBlock(run1, s -> s.setValue(CableBlock.COLOR, DyeColor.BLUE), true);
        scene.idle(2);
        scene.world().modifyBlock(run2, s -> s.setValue(CableBlock.COLOR, DyeColor.BLUE), true);
        scene.idle(2);
        scene.world().modifyBlock(run3, s -> s.setValue(CableBlock.COLOR, DyeColor.BLUE), true);
        PonderFx.beat(scene, util,
                "Dye the cable too: colour is the circuit, so two runs of different colours can share a wall without joining",
                run2, PonderPalette.MEDIUM, 110);

        // Switching: a rocker switch paired to a lamp with a Switch Link Card.
        PonderFx.look(scene, lampC);
        // The switch sits at (7,1,6) with a backing block at (7,1,7). Facing NORTH points it
        // toward the row at z=4 and away from that backing block. It starts POWERED while lampC is
        // still lit.
        BlockPos plate = util.grid().at(7, 1, 6);
        put(scene, util.grid().at(7, 1, 7), Blocks.POLISHED_ANDESITE.defaultBlockState());
        put(scene, plate, ModBlocks.ROCKER_SWITCH.getDefaultState()
                .setValue(SwitchBlock.FACING, Direction.NORTH).setValue(SwitchBlock.POWERED, true));
        scene.world().showSection(CreateStatsPonderScenes.select(util, util.grid().at(7, 1, 7), plate),
                Direction.DOWN);
        scene.idle(12);

        scene.overlay().showControls(util.vector().blockSurface(plate, Direction.NORTH), Pointing.RIGHT, 55)
                .rightClick().withItem(ModItems.SWITCH_LINK_CARD.asStack());
        scene.idle(10);
        // The blue line from the switch to lampC draws the pairing the card makes; no cable joins
        // the two.
        scene.overlay().showBigLine(PonderPalette.BLUE, util.vector().centerOf(plate),
                util.vector().centerOf(lampC), 110);
        PonderFx.beat(scene, util,
                "A Switch Link Card pairs a switch to fittings it is not wired to. Click the switch to hold it, then click lamps",
                lampC, PonderPalette.BLUE, 110);

        // Switching off takes two steps: the switch's POWERED flips first, and four ticks later
        // the scene clears lampC's LIT itself. lampC is never relit afterwards, which is why the
        // brownout and recharge below touch only lampA and lampB.
        scene.world().modifyBlock(plate, s -> s.setValue(SwitchBlock.POWERED, false), true);
        scene.idle(4);
        scene.world().modifyBlock(lampC, s -> s.setValue(LampBlock.LIT, false), true);
        scene.idle(12);
        PonderFx.aside(scene, util,
                "A linked lamp is still being fed. The switch only decides whether it lights, which is what lets one plate control a room it is nowhere near",
                lampC, PonderPalette.MEDIUM, 115);

        // Redstone overrides both of the above.
        PonderFx.look(scene, lampB);
        // lever holds a redstone block at (5,4,5), one block south of the ceiling block above
        // lampB.
        BlockPos lever = util.grid().at(5, 4, 5);
        put(scene, lever, Blocks.REDSTONE_BLOCK.defaultBlockState());
        scene.world().showSection(util.select().position(lever), Direction.DOWN);
        scene.idle(6);
        // The redstone indicator plays on lampB before its LIT is cleared, so the cause appears
        // before the effect.
        scene.effects().indicateRedstone(lampB);
        scene.world().modifyBlock(lampB, s -> s.setValue(LampBlock.LIT, false), true);
        scene.idle(12);
        PonderFx.beat(scene, util,
                "Redstone is the third way, and it works backwards from vanilla: a signal force-kills a fitting rather than lighting it",
                lampB, PonderPalette.RED, 115);
        PonderFx.aside(scene, util,
                "That keeps redstone from becoming a second way to power a lamp, so vanilla logic can sit on top of the wiring without replacing it",
                lampB, PonderPalette.WHITE, 110);
        PonderFx.look(scene, lampA);
        // Removing the redstone block with particles and relighting lampB restores the row, except
        // for lampC, which is still off from the switch step.
        scene.world().setBlock(lever, Blocks.AIR.defaultBlockState(), true);
        scene.world().modifyBlock(lampB, s -> s.setValue(LampBlock.LIT, true), true);
        scene.idle(10);

        // Buffered supply, then a real brownout as the bank drains.
        PonderFx.beat(scene, util,
                "The third is the supply itself. Each fitting holds a few seconds in reserve, so a dip as machines start up never shows as a flicker",
                lampA, PonderPalette.INPUT, 115);
        // Drains the bank's LEVEL from 8 to 0 while lampA and lampB go from 1.0 to 0.0, each call
        // given 70. The idle(74) below waits four ticks past that 70 before the aside.
        PonderFx.sweepGauge(scene, bank, CapacitorBankBlock.LEVEL, 8, 0, 70);
        PonderFx.brownout(scene, lampA, LampBlock.LIT, 1.0f, 0.0f, 70);
        PonderFx.brownout(scene, lampB, LampBlock.LIT, 1.0f, 0.0f, 70);
        scene.idle(74);
        PonderFx.aside(scene, util,
                "Drain it for real and you get this instead: the fittings sag, flicker, and go out. A flickering room means look at your generators",
                bank, PonderPalette.RED, 115);
        // Refills the gauge from 0 to 8 with 40 passed, before the two fittings are relit below.
        PonderFx.sweepGauge(scene, bank, CapacitorBankBlock.LEVEL, 0, 8, 40);
        scene.idle(20);

        // Recharged, the fittings come back one after the other.
        scene.world().modifyBlock(lampA, s -> s.setValue(LampBlock.LIT, true), true);
        // lampA and lampB come back three ticks apart; lampC stays dark.
        scene.idle(3);
        scene.world().modifyBlock(lampB, s -> s.setValue(LampBlock.LIT, true), true);
        scene.idle(20);
        scene.effects().indicateSuccess(lampA);
        scene.idle(15);
        scene.markAsFinished();
    }

    // ------------------------------------------------------------------
    //  Scene 3: aiming the Stage Light
    // ------------------------------------------------------------------

    public static void stageLightGuide(SceneBuilder builder, SceneBuildingUtil util) {
        // Hangs one light facing down from a single block at (4,4,4), switches it on, then swings
        // it through pan and tilt poses with PonderFx.sweepAim.
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("stage_light_aiming", "Stage Light: aiming the beam");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.62F);
        scene.setSceneOffsetY(-1);
        clearStage(scene, util);

        CreateStatsPonderScenes.showBase(scene, util);
        BlockPos mount = util.grid().at(4, 4, 4);
        BlockPos light = util.grid().at(4, 3, 4);
        put(scene, mount, Blocks.POLISHED_ANDESITE.defaultBlockState());
        put(scene, light, ModBlocks.STAGE_LIGHT.getDefaultState()
                .setValue(StageLightBlock.FACING, Direction.DOWN));
        scene.world().showSection(CreateStatsPonderScenes.select(util, mount, light), Direction.DOWN);
        scene.idle(14);

        scene.overlay().showControls(util.vector().blockSurface(light, Direction.DOWN), Pointing.UP, 60)
                .withItem(ModBlocks.STAGE_LIGHT.asStack());
        PonderFx.beat(scene, util,
                "The Stage Light is a moving-head spotlight. Unlike the fixed fittings it aims wherever you point it, on any mounting face",
                light, PonderPalette.BLUE, 110);
        // The light is placed unlit and only switched on after the introduction beat.
        scene.world().modifyBlock(light, s -> s.setValue(StageLightBlock.LIT, true), true);
        scene.effects().indicateSuccess(light);
        scene.idle(12);

        scene.overlay().showControls(util.vector().blockSurface(light, Direction.DOWN), Pointing.UP, 50)
                .rightClick();
        PonderFx.beat(scene, util,
                "Right-click it for the aiming panel: a pan compass and a tilt slider, with a live preview of where the beam lands",
                light, PonderPalette.INPUT, 110);

        // Sweep the head through a few pan and tilt poses.
        PonderFx.sweepAim(scene, light, 0, 0, -55, 35, 45);
        // Each wait outlasts the last number passed to the sweep it follows: 45 then 48 here, 55
        // then 58 and 40 then 44 below.
        scene.idle(48);
        // Each sweep starts at the pair the previous one ended on: (0,0) to (-55,35), then
        // (-55,35) to (60,20), then (60,20) to (0,60). Changing one end pair means changing the
        // next start pair to keep the chain.
        PonderFx.sweepAim(scene, light, -55, 35, 60, 20, 55);
        scene.idle(58);
        PonderFx.beat(scene, util,
                "Range sets how far it throws, brightness how hard, and focus tightens it from a wide flood to a narrow spot",
                light, PonderPalette.OUTPUT, 110);

        PonderFx.sweepAim(scene, light, 60, 20, 0, 60, 40);
        scene.idle(44);
        PonderFx.aside(scene, util,
                "Beam width and light spread are separate on purpose: the visible cone and the light it actually casts can be sized independently",
                light, PonderPalette.MEDIUM, 115);

        // The filter prompt shows stained glass going in from the west face. The scene only plays
        // a success effect and leaves the light's block state as it was.
        scene.overlay().showControls(util.vector().blockSurface(light, Direction.WEST), Pointing.RIGHT, 55)
                .rightClick().withItem(new ItemStack(Items.MAGENTA_STAINED_GLASS));
        scene.idle(10);
        scene.effects().indicateSuccess(light);
        PonderFx.beat(scene, util,
                "Slot stained glass as a beam filter to tint it, exactly like a gel in front of a real lantern",
                light, PonderPalette.GREEN, 105);
        PonderFx.aside(scene, util,
                "Strobe, pulse and rainbow effects run on a speed you set, and redstone can aim the head as well as the panel can",
                light, PonderPalette.WHITE, 110);
        PonderFx.beat(scene, util,
                "One caveat worth knowing before you build: a light mounted on a moving contraption needs LambDynamicLights installed to actually shine",
                light, PonderPalette.RED, 120);
        scene.markAsFinished();
    }

    // ------------------------------------------------------------------
    //  Scene 4: the Mk II, and why you would want it
    // ------------------------------------------------------------------

    public static void stageLightMk2Guide(SceneBuilder builder, SceneBuildingUtil util) {
        // Hangs the original at x=3 and the MK II at x=5, both facing down and already LIT. The
        // pairs are revealed one after the other, eight ticks apart.
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("stage_light_mk2_reach", "Stage Light MK II: reach and upgrade");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.62F);
        scene.setSceneOffsetY(-1);
        clearStage(scene, util);

        // The original and the MK II side by side.
        CreateStatsPonderScenes.showBase(scene, util);
        BlockPos mountA = util.grid().at(3, 4, 4);
        BlockPos mk1 = util.grid().at(3, 3, 4);
        BlockPos mountB = util.grid().at(5, 4, 4);
        BlockPos mk2 = util.grid().at(5, 3, 4);
        put(scene, mountA, Blocks.POLISHED_ANDESITE.defaultBlockState());
        put(scene, mountB, Blocks.POLISHED_ANDESITE.defaultBlockState());
        put(scene, mk1, ModBlocks.STAGE_LIGHT.getDefaultState()
                .setValue(StageLightBlock.FACING, Direction.DOWN).setValue(StageLightBlock.LIT, true));
        // The MK II block is given StageLightBlock's FACING and LIT properties, the same as the
        // original.
        put(scene, mk2, ModBlocks.STAGE_LIGHT_MK2.getDefaultState()
                .setValue(StageLightBlock.FACING, Direction.DOWN).setValue(StageLightBlock.LIT, true));
        scene.world().showSection(CreateStatsPonderScenes.select(util, mountA, mk1), Direction.DOWN);
        scene.idle(8);
        scene.world().showSection(CreateStatsPonderScenes.select(util, mountB, mk2), Direction.DOWN);
        scene.idle(14);

        // Both heads sweep at once, mirrored in pan at -40 and +40 with the same tilt of 40 and
        // the same 40 passed last, and the idle(44) covers both. The return sweeps further down
        // start from these end values.
        PonderFx.sweepAim(scene, mk1, 0, 0, -40, 40, 40);
        PonderFx.sweepAim(scene, mk2, 0, 0, 40, 40, 40);
        scene.idle(44);
        PonderFx.beatOutlined(scene, util,
                "The MK II is the same lantern in gold, with every control the original has and double the reach at 128 blocks",
                util.select().position(mk2), mk2, PonderPalette.BLUE, 115);

        // Right-click slots the Beacon in; a wrench pops it back into the world.
        PonderFx.look(scene, mk2);
        scene.overlay().showControls(util.vector().blockSurface(mk2, Direction.WEST), Pointing.RIGHT, 60)
                .rightClick().withItem(new ItemStack(Items.BEACON));
        scene.idle(10);
        scene.effects().indicateSuccess(mk2);
        PonderFx.beat(scene, util,
                "Right-click it with a Beacon to slot a range upgrade and double it again, out to 256 blocks",
                mk2, PonderPalette.GREEN, 105);

        scene.overlay().showControls(util.vector().blockSurface(mk2, Direction.WEST), Pointing.RIGHT, 55)
                .rightClick().withItem(AllItems.WRENCH.asStack());
        scene.idle(8);
        // Spawns a Beacon item half a block above the top of mk2 with an upward motion of 0.15 to
        // show the upgrade coming back out. The light's block state is not changed.
        scene.world().createItemEntity(util.vector().topOf(mk2).add(0, 0.5, 0), util.vector().of(0, 0.15, 0),
                new ItemStack(Items.BEACON));
        scene.idle(10);
        PonderFx.beat(scene, util,
                "A wrench pops the Beacon back out, so the upgrade is a loan rather than a one-way craft",
                mk2, PonderPalette.INPUT, 105);

        // Bring both heads back towards centre.
        PonderFx.sweepAim(scene, mk1, -40, 40, 0, 15, 30);
        PonderFx.sweepAim(scene, mk2, 40, 40, 0, 15, 30);
        scene.idle(34);
        // This is the last beat, and markAsFinished follows it directly with no idle between them.
        PonderFx.beat(scene, util,
                "That reach is what makes it a floodlight for an airship or a quarry rather than a room light. At close range the original is the cheaper choice",
                mk1, PonderPalette.WHITE, 120);
        scene.markAsFinished();
    }
}
