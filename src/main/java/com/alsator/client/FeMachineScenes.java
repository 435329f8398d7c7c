/*
 * Builds four Ponder tutorial scenes for the mod's FE machines: the electric drive, the FE fluid
 * pump, the induction range and the flow meter. Each public method wraps the given SceneBuilder in
 * Create's CreateSceneBuilder and follows the same order: title, a nine-wide base plate, view
 * scale and offset, clearStage, then CreateStatsPonderScenes.showBase. Blocks are then placed with
 * put and made visible with showSection or PonderFx.reveal, narrated with PonderFx beats, and the
 * scene ends with markAsFinished. Playback timing comes entirely from the idle calls, so the order
 * of placements, reveals and idles is the order the viewer sees.
 */
package com.alsator.client;

import com.alsator.block.CableBlock;
import com.alsator.block.CapacitorBankBlock;
import com.alsator.block.FeMotorBlock;
import com.alsator.block.FluidPumpBlock;
import com.alsator.registry.ModBlocks;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import java.util.List;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ParrotPose;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * The FE machine ponders: electric drive, FE fluid pump, induction range and flow meter.
 */
public class FeMachineScenes {

    public static void electricDrive(SceneBuilder sceneBuilder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(sceneBuilder);
        scene.title("fe_electric_drive", "Electric Drive: energy into rotation");
        // The plate starts at the origin and is nine blocks square. The 0.62 scale and the
        // downward offset of one block keep the whole nine-wide stage in frame; the other three
        // scenes use the same values.
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(.62f);
        scene.setSceneOffsetY(-1f);

        // The stage is cleared before the base is shown, so nothing left in the layers above the
        // plate appears when showBase runs.
        clearStage(scene, util);
        CreateStatsPonderScenes.showBase(scene, util);

        // All positions lie on one row at y=1, z=4, running east from the bank at x=1 to the
        // flywheel at x=6. The motor faces EAST, so its shaft side looks down the increasing x
        // that shaftA, shaftB and the flywheel occupy.
        BlockPos bank = util.grid().at(1, 1, 4);
        BlockPos cableA = util.grid().at(2, 1, 4);
        BlockPos motor = util.grid().at(3, 1, 4);
        BlockPos shaftA = util.grid().at(4, 1, 4);
        BlockPos shaftB = util.grid().at(5, 1, 4);
        BlockPos driven = util.grid().at(6, 1, 4);
        // Only the motor and the parts it drives are selected, so setKineticSpeed turns them
        // together while the bank and cable stay still.
        Selection driveline = CreateStatsPonderScenes.select(util, motor, shaftA, shaftB, driven);

        // put only writes the block into the scene world. The motor becomes visible at the next
        // line, on its own and sliding in from below, before anything else is placed.
        put(scene, motor, ModBlocks.FE_MOTOR_MK1.getDefaultState()
                .setValue(FeMotorBlock.FACING, Direction.EAST));
        scene.world().showSection(util.select().position(motor), Direction.DOWN);
        scene.idle(14);

        scene.overlay().showControls(util.vector().blockSurface(motor, Direction.NORTH),
                Pointing.RIGHT, 60).withItem(ModBlocks.FE_MOTOR_MK1.asStack());
        PonderFx.beat(scene, util, "The Electric Drive is the exact inverse of the Kinetic Dynamo: "
                        + "energy in, rotation out",
                motor, PonderPalette.BLUE, 105);

        put(scene, bank, ModBlocks.CAPACITOR_BANK.getDefaultState()
                .setValue(CapacitorBankBlock.LEVEL, 8));
        put(scene, cableA, floorCable());
        PonderFx.reveal(scene, util, Direction.DOWN, 5, bank, cableA);
        scene.idle(8);
        // A fresh Object serves only as an identity token passed to PonderFx.energyPulse. The
        // pulse path lists bank, cable and motor in that order.
        Object feFlow = new Object();
        PonderFx.energyPulse(scene, PonderPalette.OUTPUT, feFlow, List.of(bank, cableA, motor), 5);
        scene.idle(18);
        // The Drive is its own connector: nothing mounts on it.
        PonderFx.beatOutlined(scene, util, "It is its own Power Connector. Do not mount one on "
                        + "top: the wire lands on the two studs of the terminal box on the machine itself",
                util.select().position(motor), motor, PonderPalette.OUTPUT, 125);

        // The shafts and flywheel share the X axis, which is the axis of the east-facing motor, so
        // they line up as one driveline.
        put(scene, shaftA, shaft(Direction.Axis.X));
        put(scene, shaftB, shaft(Direction.Axis.X));
        put(scene, driven, AllBlocks.FLYWHEEL.getDefaultState()
                .setValue(BlockStateProperties.AXIS, Direction.Axis.X));
        PonderFx.reveal(scene, util, Direction.DOWN, 4, shaftA, shaftB, driven);
        scene.idle(10);
        for (int rpm : new int[] {16, 48, 96, 128}) {
            scene.world().setKineticSpeed(driveline, rpm);
            scene.idle(6);
        }
        scene.effects().rotationSpeedIndicator(motor);
        scene.idle(12);
        PonderFx.beat(scene, util, "The shaft comes out of the face it points at, and the Drive "
                        + "is a kinetic source: it provides both a speed and a stress capacity",
                shaftA, PonderPalette.GREEN, 120);
        PonderFx.look(scene, motor);
        // The narrated figures are consistent with the per-RPM rates quoted for MK II: 128 RPM ×
        // 64 = 8,192 stress units, and 128 × 2.25 = 288 energy a tick.
        PonderFx.beat(scene, util, "MK I sources up to 128 RPM with up to 8,192 stress units "
                        + "behind it, for up to 288 energy a tick",
                motor, PonderPalette.INPUT, 110);

        // Replacing the block in place keeps the EAST facing. Particles are on here, unlike put,
        // because the position is already visible. The MK II figures follow the same rule: 256 ×
        // 64 = 16,384 and 256 × 2.25 = 576.
        scene.world().setBlock(motor, ModBlocks.FE_MOTOR_MK2.getDefaultState()
                .setValue(FeMotorBlock.FACING, Direction.EAST), true);
        scene.idle(8);
        // The ramp continues from the current 128 RPM up to Create's 256 maximum, in three
        // five-tick steps.
        for (int rpm : new int[] {160, 200, 256}) {
            scene.world().setKineticSpeed(driveline, rpm);
            scene.idle(5);
        }
        scene.effects().rotationSpeedIndicator(motor);
        scene.idle(12);
        PonderFx.beat(scene, util, "MK II reaches up to 256 RPM, Create's top speed, with up to "
                        + "16,384 units for up to 576 a tick. Both cost the same two and a quarter "
                        + "energy per RPM, and 64 stress units per RPM",
                motor, PonderPalette.INPUT, 125);
        PonderFx.aside(scene, util, "Scroll the dial on the terminal box for less than the rated "
                        + "speed: the bill and the stress on offer both scale down with it",
                motor, PonderPalette.MEDIUM, 115);
        PonderFx.beatOutlined(scene, util, "Feeding a Drive's shaft into a dynamo always loses "
                        + "energy. It moves power across the kinetic world; it never mints it",
                driveline, motor, PonderPalette.RED, 125);

        // The position named lever sits directly above the motor at y=2. It receives a redstone
        // block, not a lever, which stands for the redstone cut-out.
        BlockPos lever = util.grid().at(3, 2, 4);
        put(scene, lever, Blocks.REDSTONE_BLOCK.defaultBlockState());
        scene.world().showSection(util.select().position(lever), Direction.DOWN);
        scene.effects().indicateRedstone(motor);
        scene.idle(6);
        // The driveline winds down from 160 to 0 in five-tick steps, showing the cut-out stopping
        // the motor.
        for (int rpm : new int[] {160, 96, 32, 0}) {
            scene.world().setKineticSpeed(driveline, rpm);
            scene.idle(5);
        }
        scene.idle(10);
        PonderFx.beat(scene, util, "Redstone is a cut-out, as it is everywhere else in the power "
                        + "system, and a Distribution Unit can shed a Drive like any other load",
                motor, PonderPalette.WHITE, 125);
        // The redstone block is replaced with air, with particles. The section stays shown, but it
        // is now empty.
        scene.world().setBlock(lever, Blocks.AIR
                .defaultBlockState(), true);

        scene.idle(6);
        // After the cut-out is removed, the speed climbs back to 256 so the scene ends at MK II's
        // full speed.
        for (int rpm : new int[] {64, 160, 256}) {
            scene.world().setKineticSpeed(driveline, rpm);
            scene.idle(5);
        }
        // The parrot is placed 0.2 blocks above the flywheel's top face and then switched to the
        // dance pose as the closing flourish.
        var birb = scene.special().createBirb(util.vector().topOf(driven).add(0, .2, 0),
                ParrotPose.FacePointOfInterestPose::new);
        scene.special().changeBirbPose(birb, ParrotPose.DancePose::new);
        scene.effects().indicateSuccess(motor);
        scene.idle(20);
        scene.markAsFinished();
    }

    /**
     * Scene for the FE fluid pump. A pump between a creative tank and a plain tank is powered from
     * the north side. It is then shown with its scroll dial, swapped to MK II, and finally joined
     * by a flow meter spliced into the run.
     */
    public static void fluidPump(SceneBuilder sceneBuilder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(sceneBuilder);
        scene.title("fe_fluid_pump", "FE Fluid Pump: pressure you dial");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(.62f);
        scene.setSceneOffsetY(-1f);

        clearStage(scene, util);
        CreateStatsPonderScenes.showBase(scene, util);

        // The fluid run lies along x at z=4. The bank and cable come in from the north at x=3, so
        // the cable lands on the pump's side. The meter cell at x=4 stays empty until the meter is
        // placed near the end.
        BlockPos source = util.grid().at(2, 1, 4);
        BlockPos pump = util.grid().at(3, 1, 4);
        BlockPos meter = util.grid().at(4, 1, 4);
        BlockPos sink = util.grid().at(5, 1, 4);
        BlockPos bank = util.grid().at(3, 1, 2);
        BlockPos cable = util.grid().at(3, 1, 3);

        put(scene, source, AllBlocks.CREATIVE_FLUID_TANK.getDefaultState());
        put(scene, sink, AllBlocks.FLUID_TANK.getDefaultState());
        // Facing EAST makes the pump push toward the sink at x=5 and pull from the creative tank
        // at x=2. This matches the back-to-front direction given in the narration.
        put(scene, pump, ModBlocks.FLUID_PUMP_MK1.getDefaultState()
                .setValue(FluidPumpBlock.FACING, Direction.EAST));
        PonderFx.reveal(scene, util, Direction.DOWN, 5, source, pump, sink);
        scene.idle(12);

        scene.overlay().showControls(util.vector().blockSurface(pump, Direction.NORTH),
                Pointing.RIGHT, 60).withItem(ModBlocks.FLUID_PUMP_MK1.asStack());
        PonderFx.beat(scene, util, "The FE Fluid Pump is a pipe segment that drives fluid along "
                        + "its run, pulling in through the back and pushing out of the front",
                pump, PonderPalette.BLUE, 120);

        put(scene, bank, ModBlocks.CAPACITOR_BANK.getDefaultState()
                .setValue(CapacitorBankBlock.LEVEL, 8));
        put(scene, cable, floorCable());
        PonderFx.reveal(scene, util, Direction.DOWN, 5, bank, cable);
        scene.idle(8);
        Object pumpFe = new Object();
        PonderFx.energyPulse(scene, PonderPalette.OUTPUT, pumpFe, List.of(bank, cable, pump), 5);
        scene.idle(18);
        PonderFx.beatOutlined(scene, util, "Like the Electric Drive it is its own Power "
                        + "Connector: wire straight to the studs on its terminal box, with no "
                        + "connector block on top",
                util.select().position(pump), pump, PonderPalette.OUTPUT, 130);

        PonderFx.look(scene, pump);
        // The scroll-input hint is drawn on the pump's top face for 70 ticks, while the narration
        // explains the dial.
        scene.overlay().showCenteredScrollInput(pump, Direction.UP, 70);
        scene.idle(10);
        PonderFx.beat(scene, util, "Scroll the power dial to choose the flow you want in "
                        + "millibuckets a tick. It costs energy per millibucket actually moved",
                pump, PonderPalette.INPUT, 125);
        PonderFx.aside(scene, util, "Dialling it down is a real saving rather than a throttle, "
                        + "because a pump that is asked for less is charged for less",
                pump, PonderPalette.MEDIUM, 115);

        // The pump is swapped in place to MK II with the same facing. The scroll hint is then
        // shown again, for a shorter time, to pair the new grade with the dial.
        scene.world().setBlock(pump, ModBlocks.FLUID_PUMP_MK2.getDefaultState()
                .setValue(FluidPumpBlock.FACING, Direction.EAST), true);
        scene.idle(10);
        scene.overlay().showCenteredScrollInput(pump, Direction.UP, 50);
        scene.idle(8);
        PonderFx.beat(scene, util, "MK I tops out at 64 millibuckets a tick, exactly a Create "
                        + "pump spun at 128 RPM. MK II reaches 128, matching Create's top speed",
                pump, PonderPalette.GREEN, 135);
        PonderFx.aside(scene, util, "Pinning the grades to numbers you already know from Create "
                        + "is what makes the throughput mean something",
                pump, PonderPalette.WHITE, 110);

        // The meter fills the gap between pump and sink at x=4, completing the run that the last
        // beat asks the viewer to splice into.
        put(scene, meter, ModBlocks.FLOW_METER.getDefaultState());
        scene.world().showSection(util.select().position(meter), Direction.DOWN);
        scene.idle(10);
        scene.overlay().showControls(util.vector().blockSurface(meter, Direction.NORTH),
                Pointing.RIGHT, 55).withItem(ModBlocks.FLOW_METER.asStack());
        PonderFx.beat(scene, util, "Splice a Flow Meter into the same run to see what the dial "
                        + "is actually achieving downstream",
                meter, PonderPalette.INPUT, 110);
        scene.effects().indicateSuccess(pump);
        scene.idle(15);
        scene.markAsFinished();
    }

    /**
     * Scene for the induction range. One range is powered by cable and shown with its dial and a
     * basin on top. A ring of further ranges then fills a three-by-three bank to show that power
     * passes from one range to its neighbours.
     */
    public static void inductionRange(SceneBuilder sceneBuilder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(sceneBuilder);
        scene.title("induction_range", "Induction Range: an electric hob");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(.62f);
        scene.setSceneOffsetY(-1f);

        clearStage(scene, util);
        CreateStatsPonderScenes.showBase(scene, util);

        // The basin sits directly on top of the first range. The bank and two cables run west to
        // east along z=4 and reach the range from its west side.
        BlockPos range = util.grid().at(4, 1, 4);
        BlockPos basin = util.grid().at(4, 2, 4);
        BlockPos bank = util.grid().at(1, 1, 4);
        BlockPos cableA = util.grid().at(2, 1, 4);
        BlockPos cableB = util.grid().at(3, 1, 4);

        put(scene, range, ModBlocks.INDUCTION_RANGE.getDefaultState());
        scene.world().showSection(util.select().position(range), Direction.DOWN);
        scene.idle(14);

        scene.overlay().showControls(util.vector().blockSurface(range, Direction.NORTH),
                Pointing.RIGHT, 60).withItem(ModBlocks.INDUCTION_RANGE.asStack());
        PonderFx.beat(scene, util, "The Induction Range is an electric hob: energy in, heat out, "
                        + "at whichever of three settings you dial",
                range, PonderPalette.BLUE, 110);

        put(scene, bank, ModBlocks.CAPACITOR_BANK.getDefaultState()
                .setValue(CapacitorBankBlock.LEVEL, 8));
        put(scene, cableA, floorCable());
        put(scene, cableB, floorCable());
        PonderFx.reveal(scene, util, Direction.DOWN, 4, bank, cableA, cableB);
        scene.idle(8);
        Object heatFlow = new Object();
        // The pulse passes through both cables, so its path has four positions, one more than in
        // the other powered scenes.
        PonderFx.energyPulse(scene, PonderPalette.OUTPUT, heatFlow,
                List.of(bank, cableA, cableB, range), 5);
        scene.idle(22);
        PonderFx.beat(scene, util, "Feed it with Surface Cable or a Power Connector, and it is "
                        + "placed with its control panel facing you rather than into the wall",
                range, PonderPalette.INPUT, 120);

        // Here the controls hint is a right-click, not an item, which matches the narration about
        // turning the dial by right-clicking.
        scene.overlay().showControls(util.vector().blockSurface(range, Direction.NORTH),
                Pointing.RIGHT, 50).rightClick();
        scene.idle(10);
        scene.effects().indicateSuccess(range);
        scene.idle(14);
        PonderFx.beat(scene, util, "Right-click to turn the dial. Low costs 16 energy a tick and "
                        + "cooks like a campfire, Medium 64 and also smelts, High 256 and also "
                        + "blasts",
                range, PonderPalette.OUTPUT, 140);

        put(scene, basin, AllBlocks.BASIN.getDefaultState());
        scene.world().showSection(util.select().position(basin), Direction.DOWN);
        scene.idle(12);
        PonderFx.beatOutlined(scene, util, "Medium is exactly Create's Heated and High exactly "
                        + "Superheated, so a Basin or a Boiler behaves as it would on a Blaze "
                        + "Burner or a blaze cake",
                util.select().position(basin), basin, PonderPalette.GREEN, 145);

        PonderFx.look(scene, range);
        // Together with the original range at (4,1,4) and cableB at (3,1,4), these seven cells
        // complete the 3×3 square from (3,1,3) to (5,1,5). The cable therefore ends up landing on
        // the bank's west edge.
        BlockPos[] ring = new BlockPos[] {
                util.grid().at(3, 1, 3), util.grid().at(4, 1, 3), util.grid().at(5, 1, 3),
                util.grid().at(5, 1, 4), util.grid().at(5, 1, 5), util.grid().at(4, 1, 5),
                util.grid().at(3, 1, 5)
        };
        // Each ring range is placed with particles and shown at once, three ticks apart, so the
        // ring fills in clockwise over 21 ticks.
        for (BlockPos pos : ring) {
            scene.world().setBlock(pos, ModBlocks.INDUCTION_RANGE.getDefaultState(), true);
            scene.world().showSection(util.select().position(pos), Direction.DOWN);
            scene.idle(3);
        }
        scene.idle(12);
        // The outlined selection covers the whole 3×3 square, including the cable cell, while the
        // beat is anchored on the original range.
        PonderFx.beatOutlined(scene, util, "A range also powers every range within one block of "
                        + "it, so a three by three bank runs off a single cable landing anywhere "
                        + "on its edge",
                util.select().fromTo(3, 1, 3, 5, 1, 5), range, PonderPalette.MEDIUM, 145);
        PonderFx.aside(scene, util, "Belts and funnels load and unload it, and a funnel only "
                        + "ever pulls a finished batch rather than half-cooked items",
                range, PonderPalette.INPUT, 120);

        scene.effects().indicateRedstone(range);
        PonderFx.beat(scene, util, "If the grid cannot hold the setting you asked for, the range "
                        + "says so rather than quietly dropping a level. That is your cue to "
                        + "look at the generators",
                range, PonderPalette.RED, 140);
        scene.effects().indicateSuccess(range);
        scene.idle(15);
        scene.markAsFinished();
    }

    /**
     * Scene for the flow meter. A powered-free pump run carries fluid through the meter. A display
     * link above the meter feeds two stacked stats panels, and the scene ends with a full tank
     * showing the meter reading idle.
     */
    public static void flowMeter(SceneBuilder sceneBuilder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(sceneBuilder);
        scene.title("flow_meter_reading", "Flow Meter: reading a pipe");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(.62f);
        scene.setSceneOffsetY(-1f);

        clearStage(scene, util);
        CreateStatsPonderScenes.showBase(scene, util);

        // The run lies along x at z=5: tank, pump, meter, tank. The display link sits on top of
        // the meter, and the two panels stack at x=6, just east of the sink.
        BlockPos source = util.grid().at(2, 1, 5);
        BlockPos pump = util.grid().at(3, 1, 5);
        BlockPos meter = util.grid().at(4, 1, 5);
        BlockPos sink = util.grid().at(5, 1, 5);
        BlockPos link = util.grid().at(4, 2, 5);
        BlockPos panelLow = util.grid().at(6, 1, 5);
        BlockPos panelHigh = util.grid().at(6, 2, 5);

        put(scene, source, AllBlocks.CREATIVE_FLUID_TANK.getDefaultState());
        put(scene, pump, ModBlocks.FLUID_PUMP_MK1.getDefaultState()
                .setValue(FluidPumpBlock.FACING, Direction.EAST));
        put(scene, meter, ModBlocks.FLOW_METER.getDefaultState());
        put(scene, sink, AllBlocks.FLUID_TANK.getDefaultState());
        PonderFx.reveal(scene, util, Direction.DOWN, 4, source, pump, meter, sink);
        scene.idle(12);

        scene.overlay().showControls(util.vector().blockSurface(meter, Direction.NORTH),
                Pointing.RIGHT, 60).withItem(ModBlocks.FLOW_METER.asStack());
        PonderFx.beat(scene, util, "The Flow Meter is a length of pipe that counts what goes "
                        + "through it. Fluid moves exactly as it would through copper pipe",
                meter, PonderPalette.BLUE, 120);

        // No bank or cable is placed in this scene. The pulse uses the INPUT palette along the
        // fluid path, from source to sink, instead of an energy path.
        Object meterFlow = new Object();
        PonderFx.energyPulse(scene, PonderPalette.INPUT, meterFlow,
                List.of(source, pump, meter, sink), 5);
        scene.idle(22);
        PonderFx.aside(scene, util, "Splice it into a line and it auto-aligns with whatever "
                        + "pipe or tank it finds beside it. It can be waterlogged like any pipe",
                meter, PonderPalette.INPUT, 120);

        // The camera turns toward the upper panel before the link and panels are placed, so the
        // reveal happens in view.
        PonderFx.look(scene, panelHigh);
        put(scene, link, AllBlocks.DISPLAY_LINK.getDefaultState());
        put(scene, panelLow, ModBlocks.STATS_DISPLAY_PANEL.getDefaultState());
        put(scene, panelHigh, ModBlocks.STATS_DISPLAY_PANEL.getDefaultState());
        PonderFx.reveal(scene, util, Direction.DOWN, 5, panelLow, panelHigh, link);
        scene.world().flashDisplayLink(link);
        scene.idle(12);

        scene.overlay().showControls(util.vector().blockSurface(link, Direction.UP),
                Pointing.DOWN, 55).withItem(AllBlocks.DISPLAY_LINK.asStack());
        PonderFx.beat(scene, util, "Point a Display Link from the meter at a Stats Display and "
                        + "the readings become a panel you can read across a room",
                link, PonderPalette.OUTPUT, 130);
        PonderFx.beatOutlined(scene, util, "It reports four things: which fluid, which way it is "
                        + "going, the rate in millibuckets a tick, and the total volume moved so far",
                CreateStatsPonderScenes.select(util, panelLow, panelHigh), panelHigh,
                PonderPalette.GREEN, 140);
        PonderFx.aside(scene, util, "Switch the panel to Specialized mode for an animated pipe "
                        + "with a flow gauge and a direction arrow",
                panelHigh, PonderPalette.MEDIUM, 115);

        scene.effects().indicateRedstone(meter);
        PonderFx.beat(scene, util, "Set a redstone trigger from that panel and the meter emits a "
                        + "signal while fluid is flowing, or when the rate crosses a number you pick",
                meter, PonderPalette.OUTPUT, 140);

        PonderFx.look(scene, sink);
        // The sink is re-placed with the same default tank state. What tells the viewer it is full
        // is the red outline labelled "full" that follows.
        scene.world().setBlock(sink, AllBlocks.FLUID_TANK.getDefaultState(), true);
        scene.idle(8);
        scene.overlay().showOutline(PonderPalette.RED, "full",
                util.select().position(sink), 120);
        // The same token as the first pulse is reused, but the red path stops at the pump, never
        // reaching the meter or sink, to picture fluid that cannot advance.
        PonderFx.energyPulse(scene, PonderPalette.RED, meterFlow, List.of(source, pump), 6);
        scene.idle(16);
        PonderFx.beat(scene, util, "One reading that surprises people: if the tank in front is "
                        + "full the fluid cannot move, so the meter correctly reads idle while "
                        + "the pump keeps pushing",
                sink, PonderPalette.RED, 145);

        scene.effects().indicateSuccess(meter);
        scene.idle(15);
        scene.markAsFinished();
    }

    /** Clear everything above the base plate so each scene opens on a clean ground. */
    private static void clearStage(CreateSceneBuilder scene, SceneBuildingUtil util) {
        // layersFrom(1) selects every layer from y=1 upward, so the base plate at y=0 is left
        // alone. Particles are off because nothing is visible yet.
        scene.world().replaceBlocks(util.select().layersFrom(1),
                Blocks.AIR.defaultBlockState(), false);
    }

    /**
     * Places a block without particles. It is used for a block's first placement, so that
     * showSection or PonderFx.reveal decides when and from which side it appears.
     */
    private static void put(CreateSceneBuilder scene, BlockPos pos, BlockState state) {
        scene.world().setBlock(pos, state, false);
    }

    /**
     * Create's shaft in its default state, with only its AXIS set to the given axis.
     */
    private static BlockState shaft(Direction.Axis axis) {
        return AllBlocks.SHAFT.getDefaultState()
                .setValue(BlockStateProperties.AXIS,
                        axis);
    }

    /**
     * A surface cable with its DOWN face property set to true, so that face rests against the
     * ground. It is shared by every cable in the powered scenes.
     */
    private static BlockState floorCable() {
        return ModBlocks.SURFACE_CABLE.getDefaultState()
                .setValue(CableBlock.faceProperty(Direction.DOWN), true);
    }

}
