package com.alsator.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.baking.CakeFlavor;
import com.alsator.block.MugContent;
import com.alsator.block.WaterCoolerBlock;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import standin.Loader;

/** FE-driven kitchen machines, placed in the level, loaded by hand and run by ticking the server. */
class PoweredMachinesTest {
    private static Loader.Report report;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
        player = new ServerPlayer(report.server, report.level, new GameProfile(UUID.randomUUID(), "Cook"),
                ClientInformation.createDefault());
    }

    @Test
    void toasterToastsBreadOnlyWhilePowered() {
        ServerLevel level = report.level;
        BlockPos pos = level.getSharedSpawnPos().east(4);
        level.setBlock(pos, ModBlocks.TOASTER.get().defaultBlockState(), Block.UPDATE_ALL);
        ToasterBE toaster = (ToasterBE) level.getBlockEntity(pos);

        // Slot A and the lever, clicked at their centres in the north-facing authoring frame.
        ItemStack bread = new ItemStack(ModItems.BREAD_SLICE.get(), 2);
        useOn(pos, bread, at(pos, 10.2, 12.5, 7.8));
        assertEquals(0, bread.getCount());
        useOn(pos, ItemStack.EMPTY, at(pos, 3.6, 7.2, 1.8));
        assertTrue(toaster.isDown());

        // Unpowered, the lever stays down and nothing browns.
        for (int tick = 0; tick < 20; tick++) report.server.tickServer(() -> true);
        assertTrue(toaster.isDown());
        assertEquals(ModItems.BREAD_SLICE.get(), toaster.slot(0).getItem());

        for (int tick = 0; tick < 2000 && toaster.isDown(); tick++) {
            toaster.energyHandle().receiveEnergy(toaster.toastingDraw(), false);
            report.server.tickServer(() -> true);
        }
        assertFalse(toaster.isDown());
        for (int i = 0; i < 2; i++) {
            assertEquals(ModItems.TOAST.get(), toaster.slot(i).getItem());
            assertEquals(toaster.targetStage(), ToasterBE.stageOf(toaster.slot(i)));
        }
    }

    @Test
    void breadSlicerCutsALoafIntoSlicesWhenPowered() {
        ServerLevel level = report.level;
        BlockPos pos = level.getSharedSpawnPos().east(6);
        level.setBlock(pos, ModBlocks.BREAD_SLICER.get().defaultBlockState(), Block.UPDATE_ALL);
        BreadSlicerBE slicer = (BreadSlicerBE) level.getBlockEntity(pos);

        // Hood up, loaf on the deck, hood down, then the start button.
        Vec3 hood = at(pos, 8, 14, 13.5);
        useOn(pos, ItemStack.EMPTY, hood);
        assertTrue(slicer.isHoodOpen());
        ItemStack bread = new ItemStack(Items.BREAD, 1);
        useOn(pos, bread, at(pos, 8, 10, 6));
        assertEquals(0, bread.getCount());
        useOn(pos, ItemStack.EMPTY, hood);
        assertFalse(slicer.isHoodOpen());
        Vec3 start = at(pos, 9.85, 5.7, 1.0);
        // Unpowered, start is refused.
        useOn(pos, ItemStack.EMPTY, start);
        assertFalse(slicer.isRunning());

        slicer.energyHandle().receiveEnergy(slicer.draw(), false);
        useOn(pos, ItemStack.EMPTY, start);
        assertTrue(slicer.isRunning());
        for (int tick = 0; tick < 4000 && slicer.output().isEmpty(); tick++) {
            slicer.energyHandle().receiveEnergy(slicer.draw(), false);
            report.server.tickServer(() -> true);
        }
        assertEquals(ModItems.BREAD_SLICE.get(), slicer.output().getItem());
        assertEquals(slicer.strokes(), slicer.output().getCount());
        assertTrue(slicer.loaf().isEmpty());
    }

    @Test
    void breadSlicerFinishesOnASupplyThatOnlyMatchesItsDraw() {
        ServerLevel level = report.level;
        BlockPos pos = level.getSharedSpawnPos().east(6).south(2);
        level.setBlock(pos, ModBlocks.BREAD_SLICER.get().defaultBlockState(), Block.UPDATE_ALL);
        BreadSlicerBE slicer = (BreadSlicerBE) level.getBlockEntity(pos);
        Vec3 hood = at(pos, 8, 14, 13.5);
        useOn(pos, ItemStack.EMPTY, hood);
        useOn(pos, new ItemStack(Items.BREAD, 1), at(pos, 8, 10, 6));
        useOn(pos, ItemStack.EMPTY, hood);
        slicer.energyHandle().receiveEnergy(slicer.draw(), false);
        useOn(pos, ItemStack.EMPTY, at(pos, 9.85, 5.7, 1.0));
        assertTrue(slicer.isRunning());
        // Each tick spends the one draw the wire brought in since the last.
        for (int tick = 0; tick < 4000 && slicer.output().isEmpty(); tick++) {
            report.server.tickServer(() -> true);
            slicer.energyHandle().receiveEnergy(slicer.draw(), false);
        }
        assertEquals(ModItems.BREAD_SLICE.get(), slicer.output().getItem());
    }

    @Test
    void ovenBakesAFilledCakeMoldIntoItsCakeWhenPowered() {
        ServerLevel level = report.level;
        BlockPos pos = level.getSharedSpawnPos().east(8);
        level.setBlock(pos, ModBlocks.OVEN.get().defaultBlockState(), Block.UPDATE_ALL);
        OvenBE oven = (OvenBE) level.getBlockEntity(pos);

        // Door open, tin on the shelf, door shut, then the start button.
        Vec3 door = at(pos, 8, 6.7, 0.2);
        useOn(pos, ItemStack.EMPTY, door);
        assertTrue(oven.isDoorOpen());
        ItemStack tin = new ItemStack(ModItems.filledCakeMold(CakeFlavor.CARROT).get(), 1);
        useOn(pos, tin, at(pos, 8, 6.7, 7));
        assertEquals(0, tin.getCount());
        useOn(pos, ItemStack.EMPTY, door);
        assertFalse(oven.isDoorOpen());
        useOn(pos, ItemStack.EMPTY, at(pos, 9.7, 13.55, 1.65));
        assertTrue(oven.isStarted());

        for (int tick = 0; tick < 40000 && !oven.hasFinished(); tick++) {
            oven.energyHandle().receiveEnergy(OvenBE.BUFFER, false);
            report.server.tickServer(() -> true);
        }
        List<ItemStack> out = oven.unloadFinished();
        assertEquals(List.of("create_stats:carrot_cake", "create_stats:cake_mold"),
                out.stream().map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString()).toList());
    }

    @Test
    void waterCoolerChillsOnlyWhilePoweredThenPoursChilledWater() {
        ServerLevel level = report.level;
        BlockPos pos = level.getSharedSpawnPos().east(10);
        BlockState lower = ModBlocks.WATER_COOLER.get().defaultBlockState();
        level.setBlock(pos, lower, Block.UPDATE_ALL);
        level.setBlock(pos.above(), lower.setValue(WaterCoolerBlock.HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
        WaterCoolerBE cooler = (WaterCoolerBE) level.getBlockEntity(pos);
        cooler.fluidHandle().fill(new FluidStack(Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE);

        // Switched on without power it cannot stay on.
        Vec3 power = at(pos, 2.5, 7, 2.95);
        useOn(pos, ItemStack.EMPTY, power);
        report.server.tickServer(() -> true);
        assertFalse(cooler.isOn());

        useOn(pos, ItemStack.EMPTY, power);
        for (int tick = 0; tick < 3000 && !cooler.isCold(); tick++) {
            cooler.energyHandle().receiveEnergy(64, false);
            report.server.tickServer(() -> true);
        }
        assertTrue(cooler.isCold());
        ItemStack mug = new ItemStack(ModBlocks.CERAMIC_MUG.get().asItem(), 1);
        useOn(pos, mug, at(pos, 8, 12, 2.4));
        assertTrue(cooler.isPouring());
        for (int tick = 0; tick < 40; tick++) {
            cooler.energyHandle().receiveEnergy(64, false);
            report.server.tickServer(() -> true);
        }
        assertEquals(MugContent.CHILLED_WATER, cooler.trayContent());
        assertEquals(750, cooler.waterMb());
    }

    @Test
    void coffeeMachineFillsAMugAfterThreePoweredShots() {
        ServerLevel level = report.level;
        BlockPos pos = level.getSharedSpawnPos().east(12);
        level.setBlock(pos, ModBlocks.COFFEE_MACHINE.get().defaultBlockState(), Block.UPDATE_ALL);
        CoffeeMachineBE machine = (CoffeeMachineBE) level.getBlockEntity(pos);

        ItemStack beans = new ItemStack(Items.COCOA_BEANS, 3);
        useOn(pos, beans, at(pos, 8, 11, 15));
        assertEquals(0, beans.getCount());
        useOn(pos, new ItemStack(ModBlocks.CERAMIC_MUG.get().asItem(), 1), at(pos, 10.6, 5.1, 5.5));
        useOn(pos, ItemStack.EMPTY, at(pos, 10.6, 8.2, 2.1));
        assertTrue(machine.isLocked());
        Vec3 lever = at(pos, 10.6, 14.3, 7.1);
        // Unpowered, the switch will not stay on and the lever pulls nothing.
        useOn(pos, ItemStack.EMPTY, at(pos, 4.5, 5.45, 2.2));
        report.server.tickServer(() -> true);
        useOn(pos, ItemStack.EMPTY, lever);
        assertFalse(machine.isBrewing());
        assertEquals(3, machine.beans());

        useOn(pos, ItemStack.EMPTY, at(pos, 4.5, 5.45, 2.2));
        assertTrue(machine.isOn());
        for (int shot = 0; shot < 3; shot++) {
            machine.energyHandle().receiveEnergy(machine.bufferSize(), false);
            useOn(pos, ItemStack.EMPTY, lever);
            assertTrue(machine.isBrewing());
            for (int tick = 0; tick <= CoffeeMachineBE.BREW_TICKS; tick++) report.server.tickServer(() -> true);
        }
        assertEquals(MugContent.COFFEE, machine.trayContent());
        assertEquals(0, machine.beans());
    }

    private static Vec3 at(BlockPos pos, double x, double y, double z) {
        return Vec3.atLowerCornerOf(pos).add(x / 16, y / 16, z / 16);
    }

    private static void useOn(BlockPos pos, ItemStack stack, Vec3 hit) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockHitResult result = new BlockHitResult(hit, Direction.NORTH, pos, false);
        var state = report.level.getBlockState(pos);
        if (!state.useItemOn(stack, report.level, player, InteractionHand.MAIN_HAND, result).consumesAction()
                && stack.isEmpty()) {
            state.useWithoutItem(report.level, player, result);
        }
    }
}
