/*
 * Scripts the in-game Ponder tutorial scenes for seven custom kinetic blocks: an induction heater,
 * an RPM governor, a smart gearshift, and control, safety and auto-transmission clutches plus a
 * load balancer. Each public static method receives the Ponder SceneBuilder and SceneBuildingUtil,
 * wraps the builder in Create's CreateSceneBuilder, and fixes the plate size, zoom and vertical
 * offset. It then lays out block positions on the grid and reveals them a section at a time. Every
 * speed, heat tier and block-entity value the viewer sees is written directly by the script, not
 * computed by the blocks' own logic. Layout helpers and captions come from the shared
 * CreateStatsPonderScenes helpers (select, showBase, say), and steps are spaced by idle calls
 * counted in ticks.
 */
package com.alsator.client;

import com.alsator.blockentity.InductionHeaterBE;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

/**
 * Holds no fields or state; each scene method is independent and only reads its two arguments, so
 * methods can be added or reordered without affecting one another.
 */
public class KineticControlScenes {

    // =========================================================================
    // Induction Heater - a rotation-powered stove that acts as a Blaze Burner.
    // =========================================================================
    public static void inductionHeaterGuide(SceneBuilder builder, SceneBuildingUtil util) {
        // The Create wrapper is what exposes the kinetic calls used below, such as
        // world().setKineticSpeed and effects().rotationSpeedIndicator; the plain Ponder builder
        // alone does not offer them.
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        // The first argument is the scene id and the second the title shown to the player; the id
        // has to stay distinct from the other scenes' ids.
        scene.title("induction_heater_kinetic_kitchen", "Induction Heater: the kinetic kitchen");
        // A 9 by 9 plate starting at x 0 and z 0, so every grid position used below (x 2 to 6, z
        // 4) must stay within 0 to 8 to sit on the plate.
        scene.configureBasePlate(0, 0, 9);
        // Shrinks the view to 72%, a little tighter than the 0.76 the other scenes use, and the
        // offset below lowers the whole scene by one block.
        scene.scaleSceneView(0.72f);
        scene.setSceneOffsetY(-1.0f);

        // Two towers of motor -> heater; the second tower carries a Basin on top.
        BlockPos motorA = util.grid().at(2, 1, 4);
        // Each heater sits directly above its motor (y 1 to y 2), matching the rule that power
        // only enters through the underside; the two towers are four blocks apart on x.
        BlockPos heaterA = util.grid().at(2, 2, 4);
        BlockPos motorB = util.grid().at(6, 1, 4);
        BlockPos heaterB = util.grid().at(6, 2, 4);
        BlockPos basinB = util.grid().at(6, 3, 4);
        // towerB deliberately excludes basinB, so spinning towerB at 256 RPM later leaves the
        // basin still, while the basin is only added to the selection for the reveal.
        Selection towerA = CreateStatsPonderScenes.select(util, motorA, heaterA);
        Selection towerB = CreateStatsPonderScenes.select(util, motorB, heaterB);

        // The base must be shown before any section is revealed, or the blocks would appear
        // floating over an empty plate.
        CreateStatsPonderScenes.showBase(scene, util);

        // The heater is revealed alone first, with no motor beneath it yet.
        scene.world().showSection(util.select().position(heaterA), Direction.DOWN);
        // Forces the heater to 0 RPM so it reads as stationary until its motor is revealed and the
        // tower is spun up.
        scene.world().setKineticSpeed(util.select().position(heaterA), 0.0f);
        // Eight ticks let the reveal animation finish before the control overlay points at the
        // block.
        scene.idle(8);
        // Shows a downward-pointing hint above the heater for 50 ticks, carrying the heater's own
        // item as the icon.
        scene.overlay().showControls(util.vector().topOf(heaterA), Pointing.DOWN, 50)
                .withItem(ModBlocks.INDUCTION_HEATER.asStack());
        // say is given the caption, an anchor block, a palette colour and a tick count, here 90
        // for the introduction.
        CreateStatsPonderScenes.say(scene, util, "The Induction Heater is a stove that runs on rotation - no lava, no Blaze, just RPM", heaterA, PonderPalette.BLUE, 90);

        // Power enters from below.
        scene.world().showSection(util.select().position(motorA), Direction.DOWN);
        // Short pause so the motor has landed before its caption appears.
        scene.idle(5);
        CreateStatsPonderScenes.say(scene, util, "It only accepts power through its underside - run a shaft straight up into its base", motorA, PonderPalette.BLUE, 85);

        // Ramp the speed through the heat tiers.
        scene.world().setKineticSpeed(towerA, 64.0f);
        // The indicator is placed on the heater, not the motor, because the heater's speed is what
        // picks the tier; the previous line set both tower blocks to 64 RPM together.
        scene.effects().rotationSpeedIndicator(heaterA);
        // The heat tier is shown by writing Create's Blaze Burner HEAT_LEVEL state onto the heater
        // block, so the heater's block state must carry that property or setValue fails. The
        // scripted mapping is 64 RPM to SMOULDERING, 128 to KINDLED and 256 to SEETHING.
        scene.world().modifyBlock(heaterA, s -> s.setValue(BlazeBurnerBlock.HEAT_LEVEL, BlazeBurnerBlock.HeatLevel.SMOULDERING), false);
        CreateStatsPonderScenes.say(scene, util, "At 64 RPM the plate idles Warm: a faint glow and gentle passive heat", heaterA, PonderPalette.GREEN, 85);
        // Each tier step sets the speed first and then the matching heat level, so the indicator
        // and the glow change together.
        scene.world().setKineticSpeed(towerA, 128.0f);
        scene.effects().rotationSpeedIndicator(heaterA);
        scene.world().modifyBlock(heaterA, s -> s.setValue(BlazeBurnerBlock.HEAT_LEVEL, BlazeBurnerBlock.HeatLevel.KINDLED), false);
        // The caption's 2048 SU figure is scripted text; nothing in the scene reads or computes
        // network stress.
        CreateStatsPonderScenes.say(scene, util, "128 RPM reaches Kindled: true cooking heat, billed to the network as 2048 SU", heaterA, PonderPalette.GREEN, 90);
        // No state changes for this caption; the heater stays at 128 RPM and KINDLED while it is
        // shown.
        CreateStatsPonderScenes.say(scene, util, "Goggles read the live tier, thermal charge, stress draw, and coil health at a glance", heaterA, PonderPalette.BLUE, 85);

        // An Induction Coil at 256 RPM reaches the Superheated tier.
        scene.overlay().showControls(util.vector().topOf(heaterA), Pointing.DOWN, 40)
                .rightClick().withItem(ModItems.INDUCTION_COIL.asStack());
        // Nothing is written into the block entity for the coil; the right-click overlay alone
        // stands for inserting it, and the tier change comes from the state edit two lines down.
        scene.idle(10);
        scene.world().setKineticSpeed(towerA, 256.0f);
        scene.effects().rotationSpeedIndicator(heaterA);
        // SEETHING is the top Blaze Burner level, which the captions call Superheated.
        scene.world().modifyBlock(heaterA, s -> s.setValue(BlazeBurnerBlock.HEAT_LEVEL, BlazeBurnerBlock.HeatLevel.SEETHING), false);
        CreateStatsPonderScenes.say(scene, util, "Slot in an Induction Coil and hold 256 RPM to go Superheated - the coil slowly burns away while it blazes, so keep spares in a hopper", heaterA, PonderPalette.RED, 110);

        // A Basin on top of the second tower is heated like on a Blaze Burner.
        scene.world().showSection(towerB.add(util.select().position(basinB)), Direction.DOWN);
        // The second tower is spun without a speed indicator, since the heater's speed is not the
        // focus of this step; the basin outline below is.
        scene.world().setKineticSpeed(towerB, 256.0f);
        // Sets the second heater straight to SEETHING so the basin above it sits on top-tier heat
        // from the moment it appears.
        scene.world().modifyBlock(heaterB, s -> s.setValue(BlazeBurnerBlock.HEAT_LEVEL, BlazeBurnerBlock.HeatLevel.SEETHING), false);
        scene.idle(8);
        // The outline is keyed to basinB and lasts 80 ticks, covering the basin only.
        scene.overlay().showOutline(PonderPalette.GREEN, basinB, util.select().position(basinB), 80);
        CreateStatsPonderScenes.say(scene, util, "A Basin or Boiler on top just works - the plate counts as a Blaze Burner, and Superheated counts as Seething", basinB, PonderPalette.GREEN, 100);
        // Drops tower A back to 128 RPM and KINDLED before the cooking demo, so the stove segment
        // plays at the Kindled tier its caption describes.
        scene.world().setKineticSpeed(towerA, 128.0f);
        scene.world().modifyBlock(heaterA, s -> s.setValue(BlazeBurnerBlock.HEAT_LEVEL, BlazeBurnerBlock.HeatLevel.KINDLED), false);

        // It is also a stove.
        scene.overlay().showControls(util.vector().topOf(heaterA), Pointing.DOWN, 40)
                .rightClick().withItem(new ItemStack(Items.BEEF, 64));
        // Pause after the raw-beef right-click overlay so the food appears on the plate only once
        // the click has been shown.
        scene.idle(10);
        // Writes straight into the heater's block-entity tag. The keys CookStack, CookProgress,
        // CookTime and Cooked must match the names InductionHeaterBE reads, or the plate will show
        // nothing.
        scene.world().modifyBlockEntityNBT(util.select().position(heaterA), InductionHeaterBE.class, tag -> {
            CompoundTag stack = new CompoundTag();
            // The stack compound uses an item id plus count, the same shape as a saved item stack;
            // 64 matches the full-stack caption.
            stack.putString("id", "minecraft:beef");
            stack.putInt("count", 64);
            tag.put("CookStack", stack);
            // 30 of 600 puts the batch at 5% done, so the plate shows food that has only just
            // started cooking.
            tag.putFloat("CookProgress", 30f);
            tag.putInt("CookTime", 600);
            tag.putBoolean("Cooked", false);
        });
        CreateStatsPonderScenes.say(scene, util, "It is also literally a stove: right-click with raw food to lay a whole stack on the plate", heaterA, PonderPalette.BLUE, 90);
        CreateStatsPonderScenes.say(scene, util, "All 64 share one timer and finish together - half the book time at Kindled, under a third when Superheated", heaterA, PonderPalette.GREEN, 95);
        // The second write jumps straight to the finished state: cooked beef, progress equal to
        // CookTime (600 of 600) and Cooked set, with no frames in between.
        scene.world().modifyBlockEntityNBT(util.select().position(heaterA), InductionHeaterBE.class, tag -> {
            CompoundTag stack = new CompoundTag();
            stack.putString("id", "minecraft:cooked_beef");
            stack.putInt("count", 64);
            tag.put("CookStack", stack);
            tag.putFloat("CookProgress", 600f);
            tag.putInt("CookTime", 600);
            tag.putBoolean("Cooked", true);
        });
        // The success sparkle lines up with the finished-state write so it reads as the batch
        // completing.
        scene.effects().indicateSuccess(heaterA);
        CreateStatsPonderScenes.say(scene, util, "Ding! Dinner stays on the plate for you or a hopper to collect - nothing is flung onto the floor", heaterA, PonderPalette.GREEN, 95);
        // new AABB(heaterA) is the heater's unit cube; inflating by 0.1 spans -0.1 to 1.1 and
        // moving up 0.4 gives y 0.3 to 1.5 relative to the block. That box covers the plate
        // surface and the space just above it, where an entity would stand.
        scene.overlay().chaseBoundingBoxOutline(PonderPalette.RED, heaterA, new AABB(heaterA).inflate(0.1).move(0, 0.4, 0), 70);
        CreateStatsPonderScenes.say(scene, util, "And mind your boots - the plate cannot tell chef from chicken at Kindled and above", heaterA, PonderPalette.RED, 90);
    }

    // =========================================================================
    // RPM Governor - an inline kinetic actuator holding a commanded
    // OUTPUT RPM, independent of the input.
    // =========================================================================
    public static void rpmGovernorGuide(SceneBuilder builder, SceneBuildingUtil util) {
        // Same scene shell as the heater guide, but at a 0.76 zoom.
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("rpm_governor_overview", "RPM Governor: commanded output speed");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.76f);
        scene.setSceneOffsetY(-1.0f);
        // Motor -> input -> governor -> output runs along +X; the FCC that drives it sits off to +Z.
        BlockPos motor = util.grid().at(1, 1, 2);
        // The drive line runs along x at z 2: motor at 1, input shafts at 2 and 3, governor at 4,
        // output shafts at 5 and 6, cog at 7. The flight computer sits two blocks off at z 4, not
        // touching the line.
        BlockPos inA = util.grid().at(2, 1, 2);
        BlockPos inB = util.grid().at(3, 1, 2);
        BlockPos governor = util.grid().at(4, 1, 2);
        BlockPos outA = util.grid().at(5, 1, 2);
        BlockPos outB = util.grid().at(6, 1, 2);
        BlockPos cog = util.grid().at(7, 1, 2);
        BlockPos fcc = util.grid().at(4, 1, 4);
        // inputLine includes the governor itself, so spinning the input also spins the governor's
        // model, while outputLine covers only the blocks downstream of it.
        Selection inputLine = CreateStatsPonderScenes.select(util, motor, inA, inB, governor);
        Selection outputLine = CreateStatsPonderScenes.select(util, outA, outB, cog);
        CreateStatsPonderScenes.showBase(scene, util);

        // As in every scene, the featured block is revealed alone and pinned at 0 RPM before
        // anything around it appears.
        scene.world().showSection(util.select().position(governor), Direction.DOWN);
        scene.world().setKineticSpeed(util.select().position(governor), 0.0f);
        scene.idle(8);
        scene.overlay().showControls(util.vector().topOf(governor), Pointing.DOWN, 50)
                .withItem(ModBlocks.RPM_GOVERNOR.asStack());
        CreateStatsPonderScenes.say(scene, util, "The RPM Governor is an inline actuator that sits along a kinetic line", governor, PonderPalette.BLUE, 80);

        // Shafts are revealed before the motor, so the line builds outward from the governor
        // toward its source.
        scene.world().showSection(CreateStatsPonderScenes.select(util, inA, inB), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(motor), Direction.DOWN);
        scene.idle(6);
        // The input runs at 32 RPM here; the output blocks are not revealed yet, so they have no
        // speed set at this point.
        scene.world().setKineticSpeed(inputLine, 32.0f);
        scene.effects().rotationSpeedIndicator(governor);
        scene.idle(10);
        CreateStatsPonderScenes.say(scene, util, "Upstream kinetics drive its input side, just like any shaft", inB, PonderPalette.GREEN, 80);

        scene.world().showSection(CreateStatsPonderScenes.select(util, outA, outB, cog), Direction.DOWN);
        scene.idle(5);
        // Pins the freshly revealed output at 0 RPM while the input keeps turning at 32, showing
        // the parked state before any command.
        scene.world().setKineticSpeed(outputLine, 0.0f);
        scene.idle(8);
        CreateStatsPonderScenes.say(scene, util, "Until it is commanded the governor parks its output at zero; it is an actuator, not a pass-through gear", cog, PonderPalette.SLOW, 90);

        // The computer is revealed with NORTH rather than DOWN, so it animates in sideways.
        scene.world().showSection(util.select().position(fcc), Direction.NORTH);
        scene.idle(8);
        scene.overlay().showOutline(PonderPalette.OUTPUT, fcc, util.select().position(fcc), 80);
        scene.overlay().showControls(util.vector().topOf(fcc), Pointing.DOWN, 50)
                .withItem(ModBlocks.FLIGHT_CONTROL_COMPUTER.asStack());
        CreateStatsPonderScenes.say(scene, util, "A Flight Control Computer claims it and commands an exact, signed output RPM", fcc, PonderPalette.OUTPUT, 90);

        // The output is set to 64 RPM while the input stays at 32; setting the two selections
        // separately is what shows the output running faster than its drive.
        scene.world().setKineticSpeed(outputLine, 64.0f);
        scene.effects().rotationSpeedIndicator(cog);
        // minmax joins the governor's and the cog's unit boxes into one box spanning x 4 to 8, y 1
        // to 2 and z 2 to 3, which outlines the whole driven branch from the governor to the cog.
        scene.overlay().chaseBoundingBoxOutline(PonderPalette.BLUE, governor, new AABB(governor).minmax(new AABB(cog)), 80);
        CreateStatsPonderScenes.say(scene, util, "It drives the output branch to that RPM, independent of how fast the input turns", outB, PonderPalette.BLUE, 90);

        // A negative speed reverses the rotation; the indicator on the cog shows -48 next to the
        // still-positive input.
        scene.world().setKineticSpeed(outputLine, -48.0f);
        scene.effects().rotationSpeedIndicator(cog);
        CreateStatsPonderScenes.say(scene, util, "A negative command even spins the output the opposite way, reverse thrust on demand", cog, PonderPalette.BLUE, 90);

        // Failsafe: if the owning FCC stops heart-beating, the governor sets its output to zero.
        scene.idle(10);
        // Hiding the computer stands for its heartbeat stopping; the input line is not touched, so
        // it keeps turning at 32 RPM.
        scene.world().hideSection(util.select().position(fcc), Direction.UP);
        scene.idle(6);
        // Only the output is zeroed, so the viewer sees the input spinning while the branch beyond
        // the governor stops.
        scene.world().setKineticSpeed(outputLine, 0.0f);
        scene.effects().rotationSpeedIndicator(governor);
        // The red outline covers the whole output line but is anchored at the cog.
        scene.overlay().showOutline(PonderPalette.RED, cog, outputLine, 80);
        CreateStatsPonderScenes.say(scene, util, "If the FCC stops heart-beating the governor zeroes its output, a failsafe against runaway thrust", cog, PonderPalette.RED, 95);
        scene.idle(8);
        // The scene ends on the zeroed output, with the success sparkle on the governor.
        scene.effects().indicateSuccess(governor);
    }

    // =========================================================================
    // Smart Gearshift - an inline gearbox: no redstone = Neutral (passes the
    // input through), a 1..15 signal snaps the output to one of 15 fixed gears.
    // =========================================================================
    public static void smartGearshiftGuide(SceneBuilder builder, SceneBuildingUtil util) {
        // Same shell and the same x-axis drive line as the governor scene, with a comparator and
        // lamp placed on +z.
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("smart_gearshift_gear_stages", "Smart Gearshift: redstone-picked RPM");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.76f);
        scene.setSceneOffsetY(-1.0f);
        BlockPos motor = util.grid().at(1, 1, 2);
        BlockPos inA = util.grid().at(2, 1, 2);
        BlockPos inB = util.grid().at(3, 1, 2);
        BlockPos gearshift = util.grid().at(4, 1, 2);
        BlockPos outA = util.grid().at(5, 1, 2);
        BlockPos outB = util.grid().at(6, 1, 2);
        BlockPos cog = util.grid().at(7, 1, 2);
        // The comparator sits directly beside the gearshift at z 3, and the lamp one further out
        // at z 4.
        BlockPos comparator = util.grid().at(4, 1, 3);
        BlockPos lamp = util.grid().at(4, 1, 4);
        // No input selection is kept, since the input is only set once, together with the output,
        // at 64 RPM.
        Selection outputLine = CreateStatsPonderScenes.select(util, outA, outB, cog);
        CreateStatsPonderScenes.showBase(scene, util);

        scene.world().showSection(util.select().position(gearshift), Direction.DOWN);
        scene.world().setKineticSpeed(util.select().position(gearshift), 0.0f);
        scene.idle(8);
        scene.overlay().showControls(util.vector().topOf(gearshift), Pointing.DOWN, 50)
                .withItem(ModBlocks.SMART_GEARSHIFT.asStack());
        CreateStatsPonderScenes.say(scene, util, "The Smart Gearshift is an inline gearbox that locks its output to an exact RPM", gearshift, PonderPalette.BLUE, 85);

        scene.world().showSection(CreateStatsPonderScenes.select(util, inA, inB), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(motor), Direction.DOWN);
        scene.idle(6);
        // All three output blocks are revealed before any speed is set, so the whole line starts
        // turning at once.
        scene.world().showSection(CreateStatsPonderScenes.select(util, outA, outB, cog), Direction.DOWN);
        scene.idle(5);
        // One call spins the motor, shafts, gearshift and output together at 64 RPM; equal input
        // and output speed is how Neutral pass-through is shown.
        scene.world().setKineticSpeed(CreateStatsPonderScenes.select(util, motor, inA, inB, gearshift, outA, outB, cog), 64.0f);
        scene.effects().rotationSpeedIndicator(cog);
        scene.idle(10);
        CreateStatsPonderScenes.say(scene, util, "With no redstone signal it stays in Neutral and just hands the rotation through", inB, PonderPalette.GREEN, 85);

        scene.world().showSection(CreateStatsPonderScenes.select(util, comparator, lamp), Direction.DOWN);
        scene.idle(8);
        scene.overlay().showControls(util.vector().topOf(gearshift), Pointing.DOWN, 50)
                .withItem(new ItemStack(Items.REDSTONE));
        CreateStatsPonderScenes.say(scene, util, "Feed it a redstone signal of 1 to 15 and each level picks a fixed target RPM", comparator, PonderPalette.OUTPUT, 90);

        // Output drops to 16 RPM while the input stays at 64, a quarter of the drive speed, for
        // the low-gear caption.
        scene.world().setKineticSpeed(outputLine, 16.0f);
        scene.effects().rotationSpeedIndicator(cog);
        // Same governor-to-cog box as in the governor scene, from x 4 to 8 along the line, drawn
        // red for the low gear.
        scene.overlay().chaseBoundingBoxOutline(PonderPalette.RED, gearshift, new AABB(gearshift).minmax(new AABB(cog)), 80);
        CreateStatsPonderScenes.say(scene, util, "A low gear throttles the output down to its target, even while the input races ahead", outB, PonderPalette.RED, 90);

        // 192 RPM is three times the 64 RPM input, for the high-gear case, and the outline
        // switches to blue.
        scene.world().setKineticSpeed(outputLine, 192.0f);
        scene.effects().rotationSpeedIndicator(cog);
        scene.overlay().chaseBoundingBoxOutline(PonderPalette.BLUE, gearshift, new AABB(gearshift).minmax(new AABB(cog)), 80);
        CreateStatsPonderScenes.say(scene, util, "A high gear boosts it the other way, the output holds that exact RPM no matter the drive", outB, PonderPalette.BLUE, 90);

        scene.idle(8);
        scene.overlay().showOutline(PonderPalette.OUTPUT, comparator, util.select().position(comparator), 80);
        // The caption is anchored at the lamp while the outline highlights the comparator, tying
        // the readout to the block that shows it.
        CreateStatsPonderScenes.say(scene, util, "A comparator reads back the active gear as a 0-15 signal for automation", lamp, PonderPalette.OUTPUT, 90);
        scene.effects().indicateSuccess(gearshift);
    }

    // =========================================================================
    // Control Clutch - inline engage/disengage gate (a shaft that can be cut
    // remotely), driven by a Factory Logic Controller.
    // =========================================================================
    public static void controlClutchGuide(SceneBuilder builder, SceneBuildingUtil util) {
        // Same shell and drive line as the previous scenes, with the controller on +z and the
        // comparator and lamp on the opposite -z side.
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("control_clutch_remote_engage", "Control Clutch: remote engagement");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.76f);
        scene.setSceneOffsetY(-1.0f);
        BlockPos motor = util.grid().at(1, 1, 2);
        BlockPos inA = util.grid().at(2, 1, 2);
        BlockPos inB = util.grid().at(3, 1, 2);
        BlockPos clutch = util.grid().at(4, 1, 2);
        BlockPos outA = util.grid().at(5, 1, 2);
        BlockPos outB = util.grid().at(6, 1, 2);
        BlockPos cog = util.grid().at(7, 1, 2);
        BlockPos controller = util.grid().at(4, 1, 4);
        // The comparator at z 1 and lamp at z 0 face away from the controller at z 4, so the
        // outlines for each do not overlap.
        BlockPos comparator = util.grid().at(4, 1, 1);
        BlockPos lamp = util.grid().at(4, 1, 0);
        // wholeLine includes the clutch, so the engaged state shows every block on the line at the
        // same speed.
        Selection wholeLine = CreateStatsPonderScenes.select(util, motor, inA, inB, clutch, outA, outB, cog);
        Selection outputLine = CreateStatsPonderScenes.select(util, outA, outB, cog);
        CreateStatsPonderScenes.showBase(scene, util);

        scene.world().showSection(util.select().position(clutch), Direction.DOWN);
        scene.world().setKineticSpeed(util.select().position(clutch), 0.0f);
        scene.idle(8);
        scene.overlay().showControls(util.vector().topOf(clutch), Pointing.DOWN, 50)
                .withItem(ModBlocks.CONTROL_CLUTCH.asStack());
        CreateStatsPonderScenes.say(scene, util, "The Control Clutch sits inline on a shaft and can break the drive on command", clutch, PonderPalette.BLUE, 85);

        scene.world().showSection(CreateStatsPonderScenes.select(util, inA, inB), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(motor), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(CreateStatsPonderScenes.select(util, outA, outB, cog), Direction.DOWN);
        scene.idle(5);
        // Both sides run at 64 RPM, matching the engaged-by-default caption.
        scene.world().setKineticSpeed(wholeLine, 64.0f);
        scene.effects().rotationSpeedIndicator(cog);
        scene.idle(10);
        CreateStatsPonderScenes.say(scene, util, "Engaged by default, it hands the full input speed to the output", outB, PonderPalette.GREEN, 85);

        // The controller animates in from the side, the same way the flight computer does in the
        // governor scene.
        scene.world().showSection(util.select().position(controller), Direction.NORTH);
        scene.idle(8);
        scene.overlay().showOutline(PonderPalette.OUTPUT, controller, util.select().position(controller), 80);
        scene.overlay().showControls(util.vector().topOf(controller), Pointing.DOWN, 50)
                .withItem(ModBlocks.FACTORY_LOGIC_CONTROLLER.asStack());
        CreateStatsPonderScenes.say(scene, util, "Link it to a Factory Logic Controller, which can address many clutches by row", controller, PonderPalette.OUTPUT, 95);

        // Only the output is stopped; the input keeps its 64 RPM, which is what shows the clutch
        // cutting the drive rather than the source stopping.
        scene.world().setKineticSpeed(outputLine, 0.0f);
        // The indicator goes on the clutch here, not the cog, so it marks the block doing the
        // cutting.
        scene.effects().rotationSpeedIndicator(clutch);
        scene.overlay().showOutline(PonderPalette.RED, cog, outputLine, 80);
        CreateStatsPonderScenes.say(scene, util, "On a Stop command it disengages, the output halts while the input keeps turning", outB, PonderPalette.RED, 95);

        scene.idle(8);
        // Restoring the output to the same 64 RPM as the input shows full re-engagement with no
        // ratio change.
        scene.world().setKineticSpeed(outputLine, 64.0f);
        scene.effects().rotationSpeedIndicator(cog);
        CreateStatsPonderScenes.say(scene, util, "A Run command re-engages it and the output spins back up", outB, PonderPalette.GREEN, 90);

        scene.idle(8);
        scene.world().showSection(CreateStatsPonderScenes.select(util, comparator, lamp), Direction.DOWN);
        scene.idle(6);
        scene.overlay().showOutline(PonderPalette.OUTPUT, comparator, util.select().position(comparator), 80);
        CreateStatsPonderScenes.say(scene, util, "The controller's 0-15 signal passes through to a comparator for downstream logic", lamp, PonderPalette.OUTPUT, 90);

        // Failsafe: lose the controller and the clutch defaults back to engaged.
        scene.idle(6);
        // The controller is hidden but no speed is changed, because the output is already at 64
        // RPM; the engaged-on-loss failsafe is shown by nothing stopping.
        scene.world().hideSection(util.select().position(controller), Direction.UP);
        scene.idle(6);
        CreateStatsPonderScenes.say(scene, util, "If the controller stops responding the clutch safely defaults back to engaged", clutch, PonderPalette.BLUE, 90);
        // The scene ends with the line still fully engaged.
        scene.effects().indicateSuccess(clutch);
    }

    // =========================================================================
    // Safety Clutch - stress-driven circuit breaker; trips out on overstress or
    // over the set threshold and can auto-reset.
    // =========================================================================
    public static void safetyClutchGuide(SceneBuilder builder, SceneBuildingUtil util) {
        // Same shell, drive line and comparator/lamp layout as the control clutch scene, but with
        // no controller.
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("safety_clutch_stress_breaker", "Safety Clutch: stress breaker");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.76f);
        scene.setSceneOffsetY(-1.0f);
        BlockPos motor = util.grid().at(1, 1, 2);
        BlockPos inA = util.grid().at(2, 1, 2);
        BlockPos inB = util.grid().at(3, 1, 2);
        BlockPos clutch = util.grid().at(4, 1, 2);
        BlockPos outA = util.grid().at(5, 1, 2);
        BlockPos outB = util.grid().at(6, 1, 2);
        BlockPos cog = util.grid().at(7, 1, 2);
        BlockPos comparator = util.grid().at(4, 1, 1);
        BlockPos lamp = util.grid().at(4, 1, 0);
        Selection wholeLine = CreateStatsPonderScenes.select(util, motor, inA, inB, clutch, outA, outB, cog);
        Selection outputLine = CreateStatsPonderScenes.select(util, outA, outB, cog);
        CreateStatsPonderScenes.showBase(scene, util);

        scene.world().showSection(util.select().position(clutch), Direction.DOWN);
        scene.world().setKineticSpeed(util.select().position(clutch), 0.0f);
        scene.idle(8);
        scene.overlay().showControls(util.vector().topOf(clutch), Pointing.DOWN, 50)
                .withItem(ModBlocks.SAFETY_CLUTCH.asStack());
        CreateStatsPonderScenes.say(scene, util, "The Safety Clutch is a stress circuit-breaker wired inline on a shaft", clutch, PonderPalette.BLUE, 85);

        scene.world().showSection(CreateStatsPonderScenes.select(util, inA, inB), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(motor), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(CreateStatsPonderScenes.select(util, outA, outB, cog), Direction.DOWN);
        scene.idle(5);
        // 48 RPM is the healthy running speed, and the reset at the end of the scene returns to
        // the same value.
        scene.world().setKineticSpeed(wholeLine, 48.0f);
        scene.effects().rotationSpeedIndicator(cog);
        scene.idle(10);
        CreateStatsPonderScenes.say(scene, util, "While the network is healthy it stays engaged and drives the load", outB, PonderPalette.GREEN, 85);

        scene.world().showSection(CreateStatsPonderScenes.select(util, comparator, lamp), Direction.DOWN);
        scene.idle(8);
        scene.overlay().showOutline(PonderPalette.OUTPUT, comparator, util.select().position(comparator), 80);
        CreateStatsPonderScenes.say(scene, util, "A comparator reports live network stress as a 0-15 signal", lamp, PonderPalette.OUTPUT, 90);

        // Inflating the clutch's cube by 0.35 gives a box from -0.35 to 1.35 on each axis, a pulse
        // around the clutch for the trip-threshold caption; no speed changes until the next step.
        scene.overlay().chaseBoundingBoxOutline(PonderPalette.RED, clutch, new AABB(clutch).inflate(0.35d), 80);
        CreateStatsPonderScenes.say(scene, util, "Cross the stress threshold, 80% by default, or overstress, and it instantly trips", clutch, PonderPalette.RED, 95);

        // Tripping is shown by zeroing only the output line; the input keeps 48 RPM and the
        // indicator goes on the clutch.
        scene.world().setKineticSpeed(outputLine, 0.0f);
        scene.effects().rotationSpeedIndicator(clutch);
        scene.overlay().showOutline(PonderPalette.RED, cog, outputLine, 80);
        CreateStatsPonderScenes.say(scene, util, "Tripping disengages the output, sheltering your machines from overload", outB, PonderPalette.RED, 95);

        scene.idle(8);
        // The lamp is outlined alone to show the tripped redstone output, though its block state
        // is never actually changed by the script.
        scene.overlay().showOutline(PonderPalette.OUTPUT, lamp, util.select().position(lamp), 70);
        CreateStatsPonderScenes.say(scene, util, "Once tripped it also emits a full redstone signal you can alarm or interlock on", lamp, PonderPalette.OUTPUT, 90);

        scene.idle(6);
        // The hint points at the clutch's west face with an empty-hand right-click, standing for
        // opening its settings rather than using an item.
        scene.overlay().showControls(util.vector().blockSurface(clutch, Direction.WEST), Pointing.RIGHT, 50).rightClick();
        CreateStatsPonderScenes.say(scene, util, "Latch mode holds it open until you reset it; Auto-Reset retries after a few seconds", clutch, PonderPalette.BLUE, 95);

        scene.idle(6);
        // Back to 48 RPM, the same as before the trip, so the output is shown resuming at its
        // earlier speed.
        scene.world().setKineticSpeed(outputLine, 48.0f);
        scene.effects().rotationSpeedIndicator(cog);
        CreateStatsPonderScenes.say(scene, util, "Reset it once stress settles and the drive smoothly resumes", outB, PonderPalette.GREEN, 90);
        scene.effects().indicateSuccess(clutch);
    }

    // =========================================================================
    // Auto-Transmission Clutch - an inline variable-RPM gearbox that
    // steers its output RPM to hold network stress within a band.
    // =========================================================================
    public static void autoTransmissionClutchGuide(SceneBuilder builder, SceneBuildingUtil util) {
        // Same shell and layout as the safety clutch scene, using 64 RPM as the starting speed.
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("auto_transmission_clutch_stress_governor", "Auto-Transmission Clutch: stress governor");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.76f);
        scene.setSceneOffsetY(-1.0f);
        BlockPos motor = util.grid().at(1, 1, 2);
        BlockPos inA = util.grid().at(2, 1, 2);
        BlockPos inB = util.grid().at(3, 1, 2);
        BlockPos clutch = util.grid().at(4, 1, 2);
        BlockPos outA = util.grid().at(5, 1, 2);
        BlockPos outB = util.grid().at(6, 1, 2);
        BlockPos cog = util.grid().at(7, 1, 2);
        BlockPos comparator = util.grid().at(4, 1, 1);
        BlockPos lamp = util.grid().at(4, 1, 0);
        Selection wholeLine = CreateStatsPonderScenes.select(util, motor, inA, inB, clutch, outA, outB, cog);
        Selection outputLine = CreateStatsPonderScenes.select(util, outA, outB, cog);
        CreateStatsPonderScenes.showBase(scene, util);

        scene.world().showSection(util.select().position(clutch), Direction.DOWN);
        scene.world().setKineticSpeed(util.select().position(clutch), 0.0f);
        scene.idle(8);
        scene.overlay().showControls(util.vector().topOf(clutch), Pointing.DOWN, 50)
                .withItem(ModBlocks.AUTO_TRANSMISSION_CLUTCH.asStack());
        CreateStatsPonderScenes.say(scene, util, "The Auto-Transmission Clutch is a self-tuning gearbox wired inline on a shaft", clutch, PonderPalette.BLUE, 90);

        scene.world().showSection(CreateStatsPonderScenes.select(util, inA, inB), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(motor), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(CreateStatsPonderScenes.select(util, outA, outB, cog), Direction.DOWN);
        scene.idle(5);
        // The whole line starts matched at 64 RPM before the band-holding behaviour is shown.
        scene.world().setKineticSpeed(wholeLine, 64.0f);
        scene.effects().rotationSpeedIndicator(cog);
        scene.idle(10);
        CreateStatsPonderScenes.say(scene, util, "It constantly adjusts output speed to keep network stress inside a target band", outB, PonderPalette.GREEN, 95);

        scene.world().showSection(CreateStatsPonderScenes.select(util, comparator, lamp), Direction.DOWN);
        scene.idle(8);
        scene.overlay().showOutline(PonderPalette.OUTPUT, comparator, util.select().position(comparator), 80);
        CreateStatsPonderScenes.say(scene, util, "A comparator reports the live stress reading, measured in SU or as a percentage", lamp, PonderPalette.OUTPUT, 95);

        // A green pulse marks the below-band case, and the red pulse later marks the above-band
        // case, using the same 0.35 inflate.
        scene.overlay().chaseBoundingBoxOutline(PonderPalette.GREEN, clutch, new AABB(clutch).inflate(0.35d), 80);
        CreateStatsPonderScenes.say(scene, util, "When stress sits below the band there is spare capacity, so it speeds the output up", clutch, PonderPalette.GREEN, 95);

        // Output goes to 128 RPM, twice the input's 64, showing the speed-up when there is spare
        // capacity.
        scene.world().setKineticSpeed(outputLine, 128.0f);
        scene.effects().rotationSpeedIndicator(cog);
        scene.idle(10);

        scene.overlay().chaseBoundingBoxOutline(PonderPalette.RED, clutch, new AABB(clutch).inflate(0.35d), 80);
        CreateStatsPonderScenes.say(scene, util, "When stress climbs past the band it eases the output down to protect the network", clutch, PonderPalette.RED, 95);

        // Output drops to 32 RPM, half the input, for the over-band case.
        scene.world().setKineticSpeed(outputLine, 32.0f);
        scene.effects().rotationSpeedIndicator(cog);
        scene.idle(10);

        // An empty-hand right-click on the west face stands for opening the band and RPM-limit
        // settings.
        scene.overlay().showControls(util.vector().blockSurface(clutch, Direction.WEST), Pointing.RIGHT, 50).rightClick();
        CreateStatsPonderScenes.say(scene, util, "You set the stress band plus minimum and maximum RPM limits; it alarms if it cannot hold the floor", clutch, PonderPalette.BLUE, 100);

        scene.idle(6);
        // 80 RPM sits between the 32 and 128 extremes shown earlier, marking the output settling
        // inside the band.
        scene.world().setKineticSpeed(outputLine, 80.0f);
        scene.effects().rotationSpeedIndicator(cog);
        CreateStatsPonderScenes.say(scene, util, "The result is hands-off throughput that always rides the edge of your stress budget", outB, PonderPalette.GREEN, 95);
        scene.effects().indicateSuccess(clutch);
    }

    // =========================================================================
    // Load Balancer - one input branch split into two variable output branches,
    // each spun to hold its sub-network within a stress band.
    // =========================================================================
    public static void loadBalancerGuide(SceneBuilder builder, SceneBuildingUtil util) {
        // Same shell, but with the input running along z and the two branches along x, so the
        // block sits at the centre of a T.
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("load_balancer_twin_branch", "Load Balancer: twin-branch split");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.76f);
        scene.setSceneOffsetY(-1.0f);
        // The input runs along z at x 4 from the motor at z 1 to the balancer at z 4. The branches
        // run west to x 1 and east to x 7 at z 4, and the comparator and lamp continue past the
        // balancer at z 5 and 6.
        BlockPos motor = util.grid().at(4, 1, 1);
        BlockPos inA = util.grid().at(4, 1, 2);
        BlockPos inB = util.grid().at(4, 1, 3);
        BlockPos balancer = util.grid().at(4, 1, 4);
        BlockPos leftA = util.grid().at(3, 1, 4);
        BlockPos leftB = util.grid().at(2, 1, 4);
        BlockPos leftCog = util.grid().at(1, 1, 4);
        BlockPos rightA = util.grid().at(5, 1, 4);
        BlockPos rightB = util.grid().at(6, 1, 4);
        BlockPos rightCog = util.grid().at(7, 1, 4);
        BlockPos comparator = util.grid().at(4, 1, 5);
        BlockPos lamp = util.grid().at(4, 1, 6);
        // inputLine includes the balancer, so it turns with the input side; each branch selection
        // excludes it and is driven on its own.
        Selection inputLine = CreateStatsPonderScenes.select(util, motor, inA, inB, balancer);
        Selection leftLine = CreateStatsPonderScenes.select(util, leftA, leftB, leftCog);
        Selection rightLine = CreateStatsPonderScenes.select(util, rightA, rightB, rightCog);
        CreateStatsPonderScenes.showBase(scene, util);

        scene.world().showSection(util.select().position(balancer), Direction.DOWN);
        scene.world().setKineticSpeed(util.select().position(balancer), 0.0f);
        scene.idle(8);
        scene.overlay().showControls(util.vector().topOf(balancer), Pointing.DOWN, 50)
                .withItem(ModBlocks.LOAD_BALANCER.asStack());
        CreateStatsPonderScenes.say(scene, util, "The Load Balancer takes one input shaft and feeds two separate output branches", balancer, PonderPalette.BLUE, 95);

        scene.world().showSection(CreateStatsPonderScenes.select(util, inA, inB), Direction.DOWN);
        scene.idle(5);
        // The motor animates in with SOUTH, along the input axis, since it sits at the far end of
        // that line.
        scene.world().showSection(util.select().position(motor), Direction.SOUTH);
        scene.idle(5);
        scene.world().setKineticSpeed(inputLine, 64.0f);
        scene.effects().rotationSpeedIndicator(inB);
        scene.idle(8);
        CreateStatsPonderScenes.say(scene, util, "Power arrives on the input face from a single source", inA, PonderPalette.WHITE, 80);

        // Each branch animates in toward its own side, WEST for the left branch and EAST for the
        // right, to show the two halves splitting off.
        scene.world().showSection(leftLine, Direction.WEST);
        scene.idle(5);
        scene.world().showSection(rightLine, Direction.EAST);
        scene.idle(5);
        // Both branches are set to 64 RPM, equal to the input, which is how the even 50/50 split
        // is shown.
        scene.world().setKineticSpeed(leftLine, 64.0f);
        scene.world().setKineticSpeed(rightLine, 64.0f);
        scene.effects().rotationSpeedIndicator(leftCog);
        scene.effects().rotationSpeedIndicator(rightCog);
        scene.idle(10);
        CreateStatsPonderScenes.say(scene, util, "By default it shares power evenly, a balanced 50/50 split across both branches", balancer, PonderPalette.GREEN, 95);

        scene.world().showSection(CreateStatsPonderScenes.select(util, comparator, lamp), Direction.DOWN);
        scene.idle(8);
        scene.overlay().showOutline(PonderPalette.OUTPUT, comparator, util.select().position(comparator), 80);
        CreateStatsPonderScenes.say(scene, util, "A comparator reports the live network stress as a 0-15 signal", lamp, PonderPalette.OUTPUT, 85);

        // 96 plus 32 gives 128, the same total as the even split of 64 plus 64, so the bias moves
        // speed from the right branch to the left without changing the sum.
        scene.world().setKineticSpeed(leftLine, 96.0f);
        scene.effects().rotationSpeedIndicator(leftCog);
        scene.world().setKineticSpeed(rightLine, 32.0f);
        scene.effects().rotationSpeedIndicator(rightCog);
        // The blue outline covers only the left branch, the one favoured by the 96 RPM.
        scene.overlay().showOutline(PonderPalette.BLUE, leftCog, leftLine, 80);
        CreateStatsPonderScenes.say(scene, util, "Set the share to anything you like and it biases more speed onto the chosen branch", leftCog, PonderPalette.BLUE, 95);

        scene.idle(8);
        // An empty-hand right-click on top of the balancer stands for opening its stress-band and
        // RPM-limit settings.
        scene.overlay().showControls(util.vector().topOf(balancer), Pointing.DOWN, 50).rightClick();
        CreateStatsPonderScenes.say(scene, util,
                "It also caps each branch to hold both sub-networks inside a stress band, with min and max RPM limits", balancer, PonderPalette.RED, 100);

        scene.idle(6);
        // Both branches return to 64 RPM, the same as the input, for the closing balanced state.
        scene.world().setKineticSpeed(leftLine, 64.0f);
        scene.world().setKineticSpeed(rightLine, 64.0f);
        scene.effects().rotationSpeedIndicator(leftCog);
        scene.effects().rotationSpeedIndicator(rightCog);
        CreateStatsPonderScenes.say(scene, util, "One shaft in, two perfectly managed shafts out, no manual tuning required", balancer, PonderPalette.GREEN, 95);
        scene.effects().indicateSuccess(balancer);
    }
}
