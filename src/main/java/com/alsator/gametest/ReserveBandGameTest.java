/*
 * Builds a bench where a capacitor bank and a flood lamp each sit under an upward-facing
 * industrial connector wired to one battery controller, with output 0 set to Critical. It then
 * runs scheduled stages that share the captured controller, bank and lamp. The stages fill the
 * bank to 7% and check the band while the lamp is lit. They then gate the lamp and check that the
 * want holds and is saved, dial a custom floor, switch the unit and reset to defaults. Each stage
 * checks the state left by the action at the end of the stage before it, so their tick order
 * matters.
 */
package com.alsator.gametest;

import com.alsator.block.BatteryControllerBlock;
import com.alsator.block.PowerConnectorBlock;
import com.alsator.blockentity.BatteryControllerBE;
import com.alsator.blockentity.LampBE;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.power.FeBandSettings;
import com.alsator.power.FePriority;
import com.alsator.power.FeReserveReport;
import com.alsator.power.WireTier;
import com.alsator.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A Critical lamp sizes the reserve band, and the band holds after the lamp goes off. */
@GameTestHolder("create_stats")
@PrefixGameTestTemplate(false)
public final class ReserveBandGameTest {
    /**
     * Every stage logs under the [BAND-GT] tag, so a failing run leaves a readable trace of the
     * band at each step.
     */
    private static final Logger LOG = LoggerFactory.getLogger("create_stats/gametest");

    private ReserveBandGameTest() {}

    /**
     * The 400-tick timeout leaves slack past the last stage at tick 290, which is the only place
     * the test succeeds.
     */
    @GameTest(template = "fe_bench", timeoutTicks = 400)
    public static void aLampsBandIsTenMinutesOfIt(GameTestHelper helper) {
        var controllerPos = new BlockPos(6, 1, 18);
        var bankPos = new BlockPos(9, 1, 21);         // under its own connector
        var lampPos = new BlockPos(3, 1, 21);         // under its own connector
        helper.setBlock(bankPos, ModBlocks.CAPACITOR_BANK.get().defaultBlockState());
        helper.setBlock(bankPos.above(), ModBlocks.INDUSTRIAL_POWER_CONNECTOR.get()
            .defaultBlockState().setValue(PowerConnectorBlock.FACING, Direction.UP));
        helper.setBlock(lampPos, ModBlocks.FLOOD_LAMP.get().defaultBlockState());
        helper.setBlock(lampPos.above(), ModBlocks.INDUSTRIAL_POWER_CONNECTOR.get()
            .defaultBlockState().setValue(PowerConnectorBlock.FACING, Direction.UP));
        helper.setBlock(controllerPos, ModBlocks.FE_BATTERY_CONTROLLER.get()
            .defaultBlockState().setValue(BatteryControllerBlock.FACING, Direction.NORTH));

        // The block entities are read straight after setBlock; the casts assume each placed block
        // creates that entity type.
        final var controller = (BatteryControllerBE) helper.getBlockEntity(controllerPos);
        var bankPort = (PowerConnectorBE) helper.getBlockEntity(bankPos.above());
        var lampPort = (PowerConnectorBE) helper.getBlockEntity(lampPos.above());
        var lamp = (LampBE) helper.getBlockEntity(lampPos);
        // The bank goes on stud 2 over HV wire and the lamp on stud 3 over copper. The later
        // checks read output 0's demand and expect it to follow the lamp.
        controller.linkStud(2, bankPort, WireTier.HV);
        controller.linkStud(3, lampPort, WireTier.COPPER);
        controller.setOutputPriority(0, FePriority.CRITICAL);

        // The energy capability is looked up at the bank's absolute position with a null side.
        final var bank = helper.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK,
            helper.absolutePos(bankPos), null);
        if (bank == null) { helper.fail("no energy handler on the bank"); return; }
        // Fill the bank to 7% of its capacity.
        helper.runAtTickTime(1, () -> {
            // For example, a capacity of 1,000,000 FE gives 70,000 FE. The loop offers the
            // remainder up to 16 times, because one receiveEnergy call may accept less than it is
            // offered.
            int excess = bank.getMaxEnergyStored() * 7 / 100;
            for (int tries = 0; tries < 16 && excess > 0; tries++)
                excess -= bank.receiveEnergy(excess, false);
        });

        // With the lamp lit, the band is sized on its draw and the banks are NOMINAL.
        helper.runAtTickTime(100, () -> {
            var r = controller.reserveState();
            LOG.info("[BAND-GT] lamp lit: want {}, band {}-{}%, healthy {}%, {} of {}, {}, ordinary {} FE/t",
                controller.bandCriticalWant(), r.floorPct(), r.ceilingPct(), controller.bandHealthyPct(),
                r.stored(), r.capacity(), r.stance(), r.sustainedDraw());
            // The Critical want must equal the lamp's per-tick draw exactly, since the band's
            // percentages are derived from it.
            if (controller.bandCriticalWant() != LampBE.drawPerTick())
                helper.fail("the band is sized on " + controller.bandCriticalWant()
                    + " FE/t of Critical, not the lamp's " + LampBE.drawPerTick());
            // Ten and thirty minutes of the lamp come to 2-4%.
            if (r.floorPct() != 2 || r.ceilingPct() != 4)
                helper.fail("the band is " + r.floorPct() + "-" + r.ceilingPct()
                    + "%, not ten and thirty minutes of the lamp (2-4%)");
            // At 7% stored, the bank is above a 2% floor, so it must read NOMINAL and offer
            // ordinary load a positive sustained draw.
            if (r.stance() != FeReserveReport.Stance.NOMINAL || r.sustainedDraw() <= 0)
                helper.fail("at 7% the banks read " + r.stance() + " offering ordinary load "
                    + r.sustainedDraw() + " FE/t; as shipped that was under a 10% floor, and now it is above a 2% one");
            // Gating the lamp turns it off, so by tick 200 output 0 should ask for nothing.
            lamp.setGated(true);
        });

        // With the lamp off, the want and the band must hold and be saved.
        helper.runAtTickTime(200, () -> {
            var r = controller.reserveState();
            // The controller's NBT is taken here to check that the held want, and the time it was
            // recorded, persist.
            var t = controller.saveWithoutMetadata(helper.getLevel().registryAccess());
            LOG.info("[BAND-GT] lamp off: asking {}, want {}, band {}-{}%, saved want {} at {}",
                controller.outputDemand(0), controller.bandCriticalWant(), r.floorPct(), r.ceilingPct(),
                t.getInt("BandWant"), t.getLong("BandWantAt"));
            // The output must ask nothing, or the checks below prove nothing about the hold.
            if (controller.outputDemand(0) != 0)
                helper.fail("the lamp is off and its output still asks " + controller.outputDemand(0)
                    + " FE/t, so this proves nothing about the hold");
            // The want must still match the lamp's draw, and the floor must stay at 2%, even
            // though the lamp has asked for nothing for 100 ticks.
            if (controller.bandCriticalWant() != LampBE.drawPerTick() || r.floorPct() != 2)
                helper.fail("with the lamp off the band fell to " + controller.bandCriticalWant()
                    + " FE/t and a " + r.floorPct() + "% floor; a Critical machine asking nothing for "
                    + "a while keeps its band a day");
            // A BandWantAt above zero shows that a recording time was stored along with the want.
            if (t.getInt("BandWant") != LampBE.drawPerTick()
                || t.getLong("BandWantAt") <= 0L)
                helper.fail("the save does not carry the want: " + t.getInt("BandWant")
                    + " at " + t.getLong("BandWantAt"));
            // An untouched controller saves no band settings of its own.
            if (t.contains("BandCfg") || controller.isBandCustom())
                helper.fail("an untouched controller saved a band of its own");
            // Dial the floor to thirty minutes of the lamp.
            controller.setBandEdge(0, 30);
        });
        // setBandEdge(0, 30) from the previous stage should now read as the floor. Thirty minutes
        // of the lamp is the same 4% the ceiling showed at tick 100.
        helper.runAtTickTime(230, () -> {
            var r = controller.reserveState();
            var t = controller.saveWithoutMetadata(helper.getLevel().registryAccess());
            LOG.info("[BAND-GT] floor set to 30 min: band {}-{}%, custom {}, saved {}",
                r.floorPct(), r.ceilingPct(), controller.isBandCustom(), t.contains("BandCfg"));
            // Once the band is dialled, it must report as custom and write a BandCfg entry to the
            // save.
            if (r.floorPct() != 4 || !controller.isBandCustom() || !t.contains("BandCfg"))
                helper.fail("a floor of 30 min of the lamp read " + r.floorPct() + "%, custom "
                    + controller.isBandCustom() + ", saved " + t.contains("BandCfg")
                    + "; it should be 4%, the controller's own, and saved");
            // Switching the unit must not move the floor.
            controller.setBandUnit(FeBandSettings.Unit.PERCENT);
        });
        helper.runAtTickTime(260, () -> {
            var r = controller.reserveState();
            LOG.info("[BAND-GT] in percent: band {}-{}%, settings {}", r.floorPct(), r.ceilingPct(),
                controller.bandSettings());
            // After the switch to PERCENT, the floor must still read 4%, which shows the stored
            // edge is converted rather than reinterpreted.
            if (controller.bandSettings().unit() != FeBandSettings.Unit.PERCENT || r.floorPct() != 4)
                helper.fail("switching to percent moved the floor to " + r.floorPct()
                    + "% (" + controller.bandSettings() + ")");
            // resetBand should put the floor back to the lamp-derived 2% and clear the custom
            // flag, which the tick 290 stage checks.
            controller.resetBand();
        });
        helper.runAtTickTime(290, () -> {
            var r = controller.reserveState();
            LOG.info("[BAND-GT] defaults: band {}-{}%, custom {}",
                r.floorPct(), r.ceilingPct(), controller.isBandCustom());
            if (r.floorPct() != 2 || controller.isBandCustom())
                helper.fail("Defaults left the floor at " + r.floorPct() + "%, custom "
                    + controller.isBandCustom());
            helper.succeed();
        });
    }
}
