package com.alsator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.display.EInkPanelDisplayTarget;
import com.alsator.display.StatsDisplayTarget;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.api.boiler.BoilerHeater;
import com.simibubi.create.content.equipment.goggles.GogglesItem;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.content.trains.schedule.Schedule;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;

/** What CreateStats' common setup hands to Create, checked through Create's own look-ups. */
class CreateStatsSetupTest {

    private static ServerLevel level;

    @BeforeAll
    static void startServer() {
        level = standin.Loader.start(false).level;
    }

    @Test
    void displayTargetsAreBoundToTheirBlocks() {
        BlockPos eink = new BlockPos(0, 70, 0);
        level.setBlockAndUpdate(eink, ModBlocks.EINK_PANEL.get().defaultBlockState());
        assertInstanceOf(EInkPanelDisplayTarget.class, DisplayTarget.get(level, eink));
        BlockPos recorder = new BlockPos(3, 70, 0);
        level.setBlockAndUpdate(recorder, ModBlocks.STATS_RECORDER.get().defaultBlockState());
        assertInstanceOf(StatsDisplayTarget.class, DisplayTarget.get(level, recorder));
    }

    @Test
    void scheduleConditionsAreAddedOnce() {
        long manifest = Schedule.CONDITION_TYPES.stream()
                .filter(p -> p.getFirst().equals(ResourceLocation.fromNamespaceAndPath("create_stats", "manifest_met")))
                .count();
        assertEquals(1, manifest);
        assertTrue(Schedule.CONDITION_TYPES.stream().anyMatch(p -> p.getFirst().getNamespace().equals("create_stats")
                && !p.getFirst().getPath().equals("manifest_met")));
    }

    @Test
    void pilotHelmetCountsAsGoggles() {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "pilot"));
        assertFalse(GogglesItem.isWearingGoggles(player));
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.PILOT_HELMET.get()));
        assertTrue(GogglesItem.isWearingGoggles(player));
    }

    @Test
    void inductionHeaterHeatsABoilerLikeABlazeBurner() {
        BlockPos pos = new BlockPos(6, 70, 0);
        BlockState cold = ModBlocks.INDUCTION_HEATER.get().defaultBlockState().setValue(BlazeBurnerBlock.HEAT_LEVEL, BlazeBurnerBlock.HeatLevel.NONE);
        level.setBlockAndUpdate(pos, cold);
        assertEquals(BoilerHeater.NO_HEAT, BoilerHeater.findHeat(level, pos, cold));
        BlockState hot = cold.setValue(BlazeBurnerBlock.HEAT_LEVEL, BlazeBurnerBlock.HeatLevel.SEETHING);
        assertEquals(2, BoilerHeater.findHeat(level, pos, hot));
        BlockState range = ModBlocks.INDUCTION_RANGE.get().defaultBlockState();
        assertTrue(BoilerHeater.REGISTRY.get(range.getBlock()) != null);
    }
}
