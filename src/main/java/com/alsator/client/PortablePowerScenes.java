/*
 * Builds the Ponder scene for the Portable Power Interface with Create's scene builder. The public
 * scene method lays out a station row (bank, cable, interface) and a moving carriage (interface,
 * bank, casing). It then walks through the train's arrival, charging, drawing and departure. Three
 * private helpers carry the state changes: chargeValue derives the signed dial value, engage
 * writes it with the coupling fields into both interfaces' NBT, and level swaps the bank block to
 * show a charge level. In the loops, each step calls level and then engage again, re-applying the
 * pair's NBT for the frames that follow.
 */
package com.alsator.client;

import com.alsator.block.CableBlock;
import com.alsator.block.CapacitorBankBlock;
import com.alsator.block.PortablePowerInterfaceBlock;
import com.alsator.blockentity.PortablePowerInterfaceBE;
import com.alsator.power.PortableFeLadder;
import com.alsator.registry.ModBlocks;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import java.util.List;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;

/**
 * The Portable Power Interface and the Capacitor Banks it charges in transit:
 * how a train takes and returns its power at the station.
 */
public final class PortablePowerScenes {

    /**
     * Holds only static scene code, and the private constructor stops anyone creating an instance.
     */
    private PortablePowerScenes() {
    }

    /**
     * The rate box value one column past {@link PortableFeLadder#defaultDial}
     * at the interface's ceiling, negated when drawing.
     */
    private static int chargeValue(boolean drawing) {
        // This is one column past the default dial at the interface's ceiling. For example, a
        // default of 3 gives 4 when charging and -4 when drawing, so the sign alone chooses the
        // direction.
        int transfer = PortableFeLadder.defaultDial(PortablePowerInterfaceBE.ceiling()) + 1;
        return drawing ? -transfer : transfer;
    }

    /**
     * Keeps a ghost interface pair coupled and held at a charge dial value
     * for the frames until the next call.
     */
    private static void engage(final CreateSceneBuilder scene, final Selection pair,
                               final boolean drawing) {
        // Both positions in the selection get the same three values, so the station half and the
        // train half share one direction.
        scene.world().modifyBlockEntityNBT(pair, PortablePowerInterfaceBE.class, nbt -> {
            nbt.putFloat("Distance", 1.0F);
            nbt.putInt("Timer", 64);
            // The value is negative when drawing and positive when charging, taken straight from
            // chargeValue.
            nbt.putInt("ScrollValue", chargeValue(drawing));
        });
    }

    /**
     * Sets a ghost capacitor bank's displayed charge level, clamped to 0..8.
     */
    private static void level(final CreateSceneBuilder scene, final BlockPos bank, final int segments) {
        // Replaces the block with a fresh default state rather than editing the current one, so
        // any other property of the bank resets. The clamp maps 10 to 8 and -1 to 0.
        scene.world().setBlock(bank,
                ModBlocks.CAPACITOR_BANK.getDefaultState()
                        .setValue(CapacitorBankBlock.LEVEL, Math.max(0, Math.min(8, segments))),
                false);
    }

    /**
     * How power changes hands at a station: charging the train, drawing from it,
     * and waiting for a charge before departing.
     */
    public static void portablePowerInterface(final SceneBuilder builder, final SceneBuildingUtil util) {
        final CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("portable_power_interface", "Portable Power Interface: charging a train");
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.7f);
        scene.setSceneOffsetY(-1F);

        // Empties every layer from y=1 upward, so the scene starts from the base plate alone and
        // blocks placed later appear only through the show and reveal calls.
        scene.world().replaceBlocks(util.select().layersFrom(1), Blocks.AIR.defaultBlockState(), false);
        CreateStatsPonderScenes.showBase(scene, util);

        final BlockPos baseBank = util.grid().at(1, 1, 4);
        final BlockPos cable = util.grid().at(2, 1, 4);
        final BlockPos ground = util.grid().at(3, 1, 4);
        final BlockPos onTrain = util.grid().at(5, 1, 4);
        final BlockPos trainBank = util.grid().at(6, 1, 4);
        final BlockPos tail = util.grid().at(7, 1, 4); // the train's rear casing
        // Both interfaces sit in one selection, so a single engage call updates the station half
        // and the train half together.
        final Selection pair = util.select().position(ground).add(util.select().position(onTrain));

        // ── the station's machine, wired into the circuit like any Create machine.
        scene.world().setBlock(ground,
                ModBlocks.PORTABLE_POWER_INTERFACE.getDefaultState()
                        .setValue(PortablePowerInterfaceBlock.FACING, Direction.EAST),
                false);
        scene.world().showSection(util.select().position(ground), Direction.DOWN);
        scene.idle(12);
        scene.overlay().showControls(util.vector().blockSurface(ground, Direction.NORTH), Pointing.RIGHT, 60)
                .withItem(ModBlocks.PORTABLE_POWER_INTERFACE.asStack());
        PonderFx.beat(scene, util, "The Portable Power Interface is Create's portable interface, for energy",
                ground, PonderPalette.BLUE, 90);

        // The station bank is set full at level 8 before it is revealed, marking it as the supply.
        level(scene, baseBank, 8);
        scene.world().setBlock(cable,
                ModBlocks.SURFACE_CABLE.getDefaultState()
                        .setValue(CableBlock.faceProperty(Direction.DOWN), true),
                false);
        PonderFx.reveal(scene, util, Direction.DOWN, 5, baseBank, cable);
        // The pulse runs bank, cable, interface, which is the path the station's power takes into
        // the machine.
        PonderFx.energyPulse(scene, PonderPalette.OUTPUT, new Object(),
                List.of(baseBank, cable, ground), 5);
        scene.idle(16);
        PonderFx.beatOutlined(scene, util,
                "Wire the station block like any machine. The one on the train needs no wiring at all",
                util.select().position(cable), ground, PonderPalette.OUTPUT, 100);

        // ── the other half: no cable of its own, a Capacitor Bank beside it on the train.
        scene.world().setBlock(onTrain,
                ModBlocks.PORTABLE_POWER_INTERFACE.getDefaultState()
                        .setValue(PortablePowerInterfaceBlock.FACING, Direction.WEST),
                false);
        // The train bank starts at level 1 so the charging loop has room to visibly fill it.
        level(scene, trainBank, 1);
        scene.world().setBlock(tail, AllBlocks.RAILWAY_CASING.getDefaultState(), false);
        // Adds a casing roof over x 5 to 7 at y 2, so the carriage selection below covers the
        // interface, the bank and the tail plus the roof.
        for (int x = 5; x <= 7; x++) {
            scene.world().setBlock(util.grid().at(x, 2, 4), AllBlocks.RAILWAY_CASING.getDefaultState(), false);
        }
        final Selection carriage = util.select().fromTo(5, 1, 4, 7, 2, 4);
        final ElementLink<WorldSectionElement> train =
                scene.world().showIndependentSectionImmediately(carriage);
        // Jumps the carriage 4 blocks east in zero frames, away from its built position. The next
        // move of -4 over 40 frames brings it back to x 5 to 7, facing the station interface at x
        // 3.
        scene.world().moveSection(train, util.vector().of(4, 0, 0), 0);
        // The train arrives over 40 frames.
        scene.world().moveSection(train, util.vector().of(-4, 0, 0), 40);
        // The 45 frames cover the 40-frame arrival plus a short pause.
        scene.idle(45);
        PonderFx.beatOutlined(scene, util,
                "The train's charge lives in the Capacitor Banks it carries",
                util.select().position(trainBank), trainBank, PonderPalette.GREEN, 90);

        // ── charging: the engaged pair fills the train's bank step by step.
        engage(scene, pair, false);
        scene.idle(10);
        PonderFx.beat(scene, util,
                "When the train stops with the two facing each other, up to two blocks apart, "
                        + "they reach out and power flows",
                onTrain, PonderPalette.GREEN, 100);
        // One key object is shared by every pulse in both the charge loop and the draw loop,
        // unlike the fresh key used by the first pulse.
        final Object charge = new Object();
        // Runs for 2, 4, 6 and 8. These four steps take the train bank from 1 to full, and each
        // pulse travels from station to train.
        for (int segments = 2; segments <= 8; segments += 2) {
            PonderFx.energyPulse(scene, PonderPalette.GREEN, charge,
                    List.of(baseBank, cable, ground, onTrain, trainBank), 3);
            level(scene, trainBank, segments);
            engage(scene, pair, false);
            scene.idle(16);
        }

        // ── draw: the rate box on its side is right-clicked to a negative value.
        PonderFx.look(scene, ground);
        scene.overlay().showControls(util.vector().blockSurface(ground, Direction.NORTH), Pointing.DOWN, 70)
                .rightClick();
        PonderFx.beat(scene, util,
                "Hold right-click on the rate box on its side. The green top row charges the train, "
                        + "the amber bottom row draws from it, and the column is the speed",
                ground, PonderPalette.INPUT, 120);
        // Negates the dial before the draw loop, so the pair already holds the negative value when
        // the first draw pulse plays.
        engage(scene, pair, true);
        scene.idle(6);
        // Runs for 7, 5 and 3. These three steps step down from the full 8 with the pulse path
        // reversed to run train to station, leaving the bank at 3 when the train departs.
        for (int segments = 7; segments >= 3; segments -= 2) {
            PonderFx.energyPulse(scene, PonderPalette.OUTPUT, charge,
                    List.of(trainBank, onTrain, ground, cable, baseBank), 3);
            level(scene, trainBank, segments);
            engage(scene, pair, true);
            scene.idle(16);
        }
        PonderFx.beat(scene, util,
                "Drawing sends the train's charge back into the station's circuit. "
                        + "The lamp shows which way power is moving", onTrain, PonderPalette.OUTPUT, 100);

        // ── the reserve, the shedding order, and the ordinary ways to stop flow
        PonderFx.aside(scene, util,
                "The percentage box beside it is the charge it always leaves behind. Charging, "
                        + "that protects the station's Capacitor Banks", ground, PonderPalette.MEDIUM, 120);
        PonderFx.aside(scene, util,
                "On a Power Distribution Unit a charging interface is a Low priority load, so it "
                        + "is the first thing shed in a shortage. Redstone switches it off", ground,
                PonderPalette.MEDIUM, 115);
        PonderFx.beat(scene, util,
                "A train waits as long as its schedule says. Add the Train charge condition "
                        + "to wait for a percentage", onTrain, PonderPalette.BLUE, 100);
        // Moves the carriage 5 east over 40 frames, one block past its arrival offset. The
        // 45-frame idle lets the move finish before the section is hidden.
        scene.world().moveSection(train, util.vector().of(5, 0, 0), 40);
        scene.idle(45);
        scene.world().hideIndependentSection(train, Direction.UP);
        scene.idle(10);
    }

}
