package com.alsator.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.block.PowerMeterBlock;
import com.alsator.power.FeBankMerge;
import com.alsator.power.FeGoggle;
import com.alsator.registry.ModBlocks;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import standin.Loader;

/**
 * Create's goggle overlay over the mod's FE blocks (IHaveGoggleInformation.addToGoggleTooltip), where the lines come
 * from state the block computed while the server ticked: a starved Induction Range names the heat it holds, a Power
 * Meter reports a missing load or its rolling rate, and a pooled pair of Capacitor Banks its pool, flows and time to
 * full. The blocks are placed through the level, fed through their energy handles and run by server ticks.
 */
class GoggleReadoutsTest {

    private static Loader.Report report;
    private static ServerLevel level;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
        level = report.level;
    }

    @Test
    void goggleLinesReadTheHeldHeatTheMeteredRateAndThePooledBank() {
        // Induction Range dialled to High but paid for Medium only.
        BlockPos rangePos = new BlockPos(0, 70, 400);
        level.setBlock(rangePos, ModBlocks.INDUCTION_RANGE.get().defaultBlockState(), Block.UPDATE_ALL);
        InductionRangeBE range = (InductionRangeBE) level.getBlockEntity(rangePos);
        ServerPlayer cook = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), "Cook"), ClientInformation.createDefault());
        cook.setShiftKeyDown(true);
        for (int i = 0; i < 3; i++) {
            level.getBlockState(rangePos).useWithoutItem(level, cook, new BlockHitResult(Vec3.atCenterOf(rangePos), Direction.NORTH, rangePos, false));
        }
        assertEquals(3, range.setting());
        for (int t = 0; t < 5; t++) {
            range.energyHandle().receiveEnergy(InductionRangeBE.DRAW_MEDIUM, false);
            tick(1);
        }
        assertEquals(List.of("Induction Range", "Starved", "Set to High, holding Medium only",
                String.format(Locale.ROOT, "Needs %d, getting %d FE/t", InductionRangeBE.DRAW_HIGH, InductionRangeBE.DRAW_MEDIUM)),
                lines(range, false));
        range.energyHandle().receiveEnergy(InductionRangeBE.DRAW_HIGH, false);
        tick(1);
        assertEquals(List.of("Induction Range", "Powered", "Set to High", "Needs 256, getting 256 FE/t"), lines(range, false));

        // Two stacked banks pool; a Power Meter draws from them (input east) toward its output face.
        BlockPos bankPos = new BlockPos(40, 70, 400);
        level.setBlock(bankPos, ModBlocks.CAPACITOR_BANK.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(bankPos.above(), ModBlocks.CAPACITOR_BANK.get().defaultBlockState(), Block.UPDATE_ALL);
        CapacitorBankBE bank = (CapacitorBankBE) level.getBlockEntity(bankPos);
        BlockPos meterPos = bankPos.west();
        level.setBlock(meterPos, ModBlocks.POWER_METER.get().defaultBlockState().setValue(PowerMeterBlock.FACING, Direction.EAST), Block.UPDATE_ALL);
        PowerMeterBE meter = (PowerMeterBE) level.getBlockEntity(meterPos);
        tick(2);
        assertEquals(List.of("block.create_stats.power_meter", "block.create_stats.power_meter.fault.no_load"), lines(meter, true),
                "a meter without a load shows its fault alone");

        level.setBlock(meterPos.west(), ModBlocks.PANEL_LAMP.get().defaultBlockState(), Block.UPDATE_ALL);
        for (int t = 0; t < 80; t++) {
            bank.energyHandle().receiveEnergy(1000, false);
            tick(1);
        }
        int rate = LampBE.drawPerTick();
        assertEquals(rate, meter.getRateFePerTick(), "the meter's rolling rate is what the lamp takes");
        assertEquals(List.of("block.create_stats.power_meter", String.format(Locale.ROOT, "%,d FE/t · %,d FE/s", rate, rate * 20),
                "Sneak for more"), lines(meter, false));
        List<String> detail = lines(meter, true);
        assertEquals(5, detail.size(), detail.toString());
        assertEquals("block.create_stats.power_meter.goggle.total", detail.get(3));

        // The bank: filled at 1,000 FE/t and drawn by the meter, so both flows show and the net charges it.
        int capacity = FeBankMerge.capacity(2, CapacitorBankBE.blockCapacity(), CapacitorBankBE.mergeExponent());
        assertEquals(capacity, bank.groupCapacity());
        assertEquals(1000, bank.chargeFePerTick());
        int out = bank.dischargeFePerTick();
        assertTrue(out > 0, "the meter draws from the bank");
        List<String> bankLines = lines(bank, true);
        assertEquals("Capacitor Bank", bankLines.get(0));
        assertEquals(FeGoggle.stored(bank.groupEnergy(), capacity).getString().trim(), bankLines.get(1));
        assertEquals(String.format(Locale.ROOT, "Charging: %,d FE/t", 1000 - out), bankLines.get(2));
        assertEquals(String.format(Locale.ROOT, "In 1,000 FE/t, out %,d FE/t", out), bankLines.get(3));
        assertEquals("Full in ~" + FeGoggle.time((capacity - bank.groupEnergy()) / (1000 - out)), bankLines.get(4));
        assertTrue(bankLines.contains("Pooled across 2 blocks, fills bottom up"), bankLines.toString());
        assertFalse(lines((CapacitorBankBE) level.getBlockEntity(bankPos.above()), false).contains("Pooled across 2 blocks, fills bottom up"),
                "the pool note waits for a sneak");
    }

    @Test
    void theCollectorsCatchLineCountsStacksWithoutAnEnergyUnit() {
        BlockPos pos = new BlockPos(80, 70, 400);
        level.setBlock(pos, ModBlocks.VACUUM_COLLECTOR.get().defaultBlockState(), Block.UPDATE_ALL);
        VacuumCollectorBE collector = (VacuumCollectorBE) level.getBlockEntity(pos);
        collector.catchInventory().accept(new ItemStack(Items.COAL, 64));
        collector.catchInventory().accept(new ItemStack(Items.STONE, 1));
        List<String> lines = lines(collector, false);
        assertTrue(lines.contains("Catch: 2 / 9"), lines.toString());
    }

    private static List<String> lines(IHaveGoggleInformation be, boolean sneaking) {
        List<Component> tooltip = new ArrayList<>();
        assertTrue(be.addToGoggleTooltip(tooltip, sneaking));
        return tooltip.stream().map(line -> line.getString().trim()).toList();
    }

    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) report.server.tickServer(() -> true);
    }
}
