package com.alsator.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.block.InductionRangeBlock;
import com.alsator.block.MugContent;
import com.alsator.item.CoffeeMugItem;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.content.kinetics.fan.processing.SplashingRecipe;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.content.processing.recipe.ProcessingOutput;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CookingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import standin.Loader;

/**
 * FE machines that cook or collect: Induction Smelter, Induction Range, Air
 * Fryer and Bulk Washer and the vacuum collector, sniffer and cleaner. Each is placed in the level,
 * worked the way a player works it, powered by hand and run by ticking the server. The stand-in start
 * loads only Minecraft's glass recipe of the host's, so the tests add one smelting and one splashing recipe to the level.
 */
class KitchenAndVacuumTest {
    private static Loader.Report report;
    private static ServerLevel level;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
        level = report.level;
        player = newPlayer("Cook");
        level.getRecipeManager().addRecipe(new RecipeHolder<>(ResourceLocation.withDefaultNamespace("bread_from_wheat"),
                new SmeltingRecipe("", CookingBookCategory.FOOD, Ingredient.of(Items.WHEAT), new ItemStack(Items.BREAD), 0.1f, 200)));
        level.getRecipeManager().addRecipe(new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("create", "splashing/gravel"),
                new SplashingRecipe(NonNullList.of(Ingredient.EMPTY, Ingredient.of(Items.GRAVEL)),
                        List.of(new ProcessingOutput(new ItemStack(Items.IRON_NUGGET), 1f)))));
    }

    @Test
    void inductionSmelterSmeltsOnlyWhenPoweredAndStillWarmBlastsWhatHasOnlyABlastingRecipe() {
        BlockPos pos = new BlockPos(0, 70, 200);
        level.setBlock(pos, ModBlocks.INDUCTION_SMELTER.get().defaultBlockState(), Block.UPDATE_ALL);
        InductionSmelterBE smelter = (InductionSmelterBE) level.getBlockEntity(pos);
        ItemStack stone = new ItemStack(Items.STONE, 4);
        assertEquals(4, smelter.itemHandle().insertItem(InductionSmelterBE.SLOT_IN, stone, false).getCount());
        assertTrue(smelter.itemHandle().insertItem(InductionSmelterBE.SLOT_IN, new ItemStack(Items.SAND, 2), false).isEmpty());

        tick(40);
        assertEquals(0, smelter.heat());
        assertTrue(smelter.item(InductionSmelterBE.SLOT_OUT).isEmpty());

        // Minecraft's own glass recipe, loaded at the start, smelts the sand once the muffle is warm.
        powerUntil(smelter, Items.GLASS);
        assertTrue(smelter.item(InductionSmelterBE.SLOT_IN).isEmpty());
        assertEquals(2, smelter.itemHandle().extractItem(InductionSmelterBE.SLOT_OUT, 64, false).getCount());

        // Still warm with its damper open, it reaches the blasting heat the mod's insulator recipe needs.
        assertEquals(InductionSmelterBE.DAMPER_OPEN, smelter.damper());
        assertTrue(smelter.itemHandle().insertItem(InductionSmelterBE.SLOT_IN, new ItemStack(ModItems.UNFIRED_INSULATOR.get(), 2), false).isEmpty());
        powerUntil(smelter, ModItems.PORCELAIN_INSULATOR.get());
    }

    private static void powerUntil(InductionSmelterBE smelter, Item result) {
        for (int t = 0; t < 6000 && smelter.item(InductionSmelterBE.SLOT_OUT).getCount() < 2; t++) {
            smelter.energyHandle().receiveEnergy(InductionSmelterBE.BUFFER, false);
            tick(1);
        }
        assertEquals(result, smelter.item(InductionSmelterBE.SLOT_OUT).getItem());
        assertEquals(2, smelter.item(InductionSmelterBE.SLOT_OUT).getCount());
    }

    @Test
    void inductionRangeHeatsToItsDialWhenPaidAndCooksTheBatch() {
        BlockPos pos = new BlockPos(4, 70, 200);
        level.setBlock(pos, ModBlocks.INDUCTION_RANGE.get().defaultBlockState(), Block.UPDATE_ALL);
        InductionRangeBE range = (InductionRangeBE) level.getBlockEntity(pos);
        ItemStack wheat = new ItemStack(Items.WHEAT, 3);
        useOn(pos, wheat, Vec3.atCenterOf(pos));
        assertEquals(0, wheat.getCount());
        // Shift-use turns the dial: Low, then Medium (the first heat that smelts).
        player.setShiftKeyDown(true);
        useOn(pos, ItemStack.EMPTY, Vec3.atCenterOf(pos));
        useOn(pos, ItemStack.EMPTY, Vec3.atCenterOf(pos));
        player.setShiftKeyDown(false);
        assertEquals(2, range.setting());

        tick(5);
        assertEquals(BlazeBurnerBlock.HeatLevel.NONE, level.getBlockState(pos).getValue(BlazeBurnerBlock.HEAT_LEVEL));
        assertTrue(range.isStarved());

        for (int t = 0; t < 2000 && !range.isCookDone(); t++) {
            range.energyHandle().receiveEnergy(InductionRangeBE.DRAW_HIGH, false);
            tick(1);
        }
        assertEquals(BlazeBurnerBlock.HeatLevel.KINDLED, level.getBlockState(pos).getValue(BlazeBurnerBlock.HEAT_LEVEL));
        assertFalse(level.getBlockState(pos).getValue(InductionRangeBlock.STARVED));
        assertTrue(range.isCookDone());
        assertEquals(Items.BREAD, range.displayedFood().getItem());
        assertEquals(3, range.displayedFood().getCount());
    }

    @Test
    void airFryerCooksTheBasketOnlyOncePoweredAndStarted() {
        BlockPos pos = new BlockPos(8, 70, 200);
        level.setBlock(pos, ModBlocks.AIR_FRYER.get().defaultBlockState(), Block.UPDATE_ALL);
        AirFryerBE fryer = (AirFryerBE) level.getBlockEntity(pos);
        Vec3 power = at(pos, 12.5, 14.95, 3.4);
        Vec3 startButton = at(pos, 5.2, 12, 2.8);
        Vec3 drawer = at(pos, 8, 5.25, 5.2);

        useOn(pos, ItemStack.EMPTY, power);
        assertTrue(fryer.isOn());
        useOn(pos, ItemStack.EMPTY, drawer);
        ItemStack wheat = new ItemStack(Items.WHEAT, 2);
        useOn(pos, wheat, drawer);
        assertEquals(0, wheat.getCount());
        useOn(pos, ItemStack.EMPTY, drawer);
        assertFalse(fryer.isDrawerOpen());
        // With an empty buffer the start button is refused.
        useOn(pos, ItemStack.EMPTY, startButton);
        assertFalse(fryer.isRunning());

        fryer.energyHandle().receiveEnergy(AirFryerBE.BUFFER, false);
        useOn(pos, ItemStack.EMPTY, startButton);
        assertTrue(fryer.isRunning());
        for (int t = 0; t < 3000 && fryer.isRunning(); t++) {
            fryer.energyHandle().receiveEnergy(AirFryerBE.DRAW_COOK, false);
            tick(1);
        }
        assertTrue(fryer.rawStack().isEmpty());
        assertEquals(Items.BREAD, fryer.cookedStack().getItem());
        assertEquals(2, fryer.cookedStack().getCount());
    }

    @Test
    void bulkWasherWashesTheDrumThroughSplashingForWaterAndPower() {
        BlockPos pos = new BlockPos(12, 70, 200);
        level.setBlock(pos, ModBlocks.BULK_WASHER.get().defaultBlockState(), Block.UPDATE_ALL);
        BulkWasherBE washer = (BulkWasherBE) level.getBlockEntity(pos);
        Vec3 door = at(pos, 8, 6.3, 1.3);

        useOn(pos, ItemStack.EMPTY, at(pos, 13, 13.6, 1.75));
        assertTrue(washer.isOn());
        useOn(pos, ItemStack.EMPTY, door);
        assertTrue(washer.isDoorOpen());
        ItemStack gravel = new ItemStack(Items.GRAVEL, 3);
        useOn(pos, gravel, door);
        assertEquals(0, gravel.getCount());
        useOn(pos, ItemStack.EMPTY, door);
        useOn(pos, new ItemStack(Items.WATER_BUCKET), Vec3.atCenterOf(pos));
        assertEquals(1000, washer.waterMb());
        useOn(pos, ItemStack.EMPTY, at(pos, 10, 13.6, 1.75));
        assertTrue(washer.isStarted());

        // Started but unpowered, the drum holds still.
        tick(10);
        assertFalse(washer.isRunning());
        assertEquals(3, washer.pendingCount());

        for (int t = 0; t < 2000 && washer.pendingCount() > 0; t++) {
            washer.energyHandle().receiveEnergy(BulkWasherBE.BUFFER, false);
            tick(1);
        }
        assertEquals(List.of("3 minecraft:iron_nugget"), washer.washedStacks().stream()
                .map(s -> s.getCount() + " " + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem())).toList());
        assertEquals(1000 - 3 * BulkWasherBE.WATER_PER_ITEM, washer.waterMb());
    }

    @Test
    void vacuumCollectorCatchesAnItemAtItsMouthOnlyWhilePowered() {
        BlockPos pos = new BlockPos(16, 70, 200);
        level.setBlock(pos, ModBlocks.VACUUM_COLLECTOR.get().defaultBlockState(), Block.UPDATE_ALL);
        VacuumCollectorBE collector = (VacuumCollectorBE) level.getBlockEntity(pos);
        ItemEntity drop = new ItemEntity(level, 0, 0, 0, new ItemStack(Items.COAL, 5));
        Vec3 mouth = collector.mouth();
        drop.setPos(mouth.x, mouth.y - drop.getBbHeight() * 0.5, mouth.z);
        level.addFreshEntity(drop);

        tick(3);
        assertEquals(VacuumCollectorBE.State.OFF, collector.state());
        assertEquals(0, collector.catchInventory().stacksHeld());

        for (int t = 0; t < 5; t++) {
            collector.energyHandle().receiveEnergy(collector.energyHandle().getMaxEnergyStored(), false);
            tick(1);
        }
        assertSame(VacuumCollectorBE.State.PULL, collector.state());
        assertEquals(Items.COAL, collector.catchInventory().getStackInSlot(0).getItem());
        assertEquals(5, collector.catchInventory().getStackInSlot(0).getCount());
        assertFalse(drop.isAlive());
    }

    @Test
    void vacuumCollectorDrawsInGravelDroppedTwoBlocksFromItsMouth() {
        BlockPos pos = new BlockPos(0, 70, 240);
        level.setBlock(pos, ModBlocks.VACUUM_COLLECTOR.get().defaultBlockState(), Block.UPDATE_ALL);
        VacuumCollectorBE collector = (VacuumCollectorBE) level.getBlockEntity(pos);
        Vec3 spot = collector.mouth().add(Vec3.atLowerCornerOf(collector.facing().getNormal()).scale(2));
        ItemEntity gravel = new ItemEntity(level, spot.x, pos.getY(), spot.z, new ItemStack(Items.GRAVEL, 3));
        level.addFreshEntity(gravel);
        for (int t = 0; t < 60 && gravel.isAlive(); t++) {
            collector.energyHandle().receiveEnergy(collector.energyHandle().getMaxEnergyStored(), false);
            tick(1);
        }
        assertFalse(gravel.isAlive());
        assertEquals(3, collector.catchInventory().getStackInSlot(0).getCount());
        assertEquals(Items.GRAVEL, collector.catchInventory().getStackInSlot(0).getItem());
    }

    @Test
    void vacuumSnifferAimsAtANearbyDropAndStowsItWhenPowered() {
        BlockPos pos = new BlockPos(24, 70, 200);
        level.setBlock(pos, ModBlocks.VACUUM_SNIFFER.get().defaultBlockState(), Block.UPDATE_ALL);
        VacuumSnifferBE sniffer = (VacuumSnifferBE) level.getBlockEntity(pos);
        ItemEntity drop = new ItemEntity(level, 0, 0, 0, new ItemStack(Items.REDSTONE, 7));
        Vec3 spot = sniffer.pivot().add(0, 0.5, 0);
        drop.setPos(spot.x, spot.y - drop.getBbHeight() * 0.5, spot.z);
        level.addFreshEntity(drop);

        tick(3);
        assertEquals(VacuumSnifferBE.State.OFF, sniffer.state());
        assertTrue(drop.isAlive());

        for (int t = 0; t < 3; t++) {
            sniffer.energyHandle().receiveEnergy(sniffer.energyHandle().getMaxEnergyStored(), false);
            tick(1);
        }
        assertFalse(drop.isAlive());
        assertEquals(Items.REDSTONE, sniffer.slots().getStackInSlot(0).getItem());
        assertEquals(7, sniffer.slots().getStackInSlot(0).getCount());
    }

    @Test
    void vacuumCleanerLendsItsHoseToOnePlayerAtATime() {
        BlockPos pos = new BlockPos(20, 70, 200);
        level.setBlock(pos, ModBlocks.VACUUM_CLEANER.get().defaultBlockState(), Block.UPDATE_ALL);
        VacuumCleanerBE cleaner = (VacuumCleanerBE) level.getBlockEntity(pos);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false);

        level.getBlockState(pos).useWithoutItem(level, player, hit);
        ItemStack wand = player.getMainHandItem();
        assertEquals(ModItems.SUCTION_WAND.get(), wand.getItem());
        assertNotNull(wand.get(com.alsator.registry.ModDataComponents.VACUUM_HOSE.get()));
        assertEquals(player.getUUID(), cleaner.holder());

        ServerPlayer other = newPlayer("Neighbour");
        assertNotNull(cleaner.takeHose(other));
        assertTrue(other.getMainHandItem().isEmpty());

        cleaner.reclaimHose();
        assertNull(cleaner.holder());
        assertTrue(player.getMainHandItem().isEmpty());
    }

    @Test
    void aLatteMugHeldInUseByATickedPlayerIsDrunkGivingSpeedAndHasteAndLeftEmpty() {
        ServerPlayer drinker = newPlayer("Drinker");
        report.server.getPlayerList().placeNewPlayer(drinker);
        try {
            drinker.setItemInHand(InteractionHand.MAIN_HAND, CoffeeMugItem.withContent(ModBlocks.CERAMIC_MUG.asStack(), MugContent.LATTE));
            drinker.getMainHandItem().getItem().use(level, drinker, InteractionHand.MAIN_HAND);
            tick(40);
            assertTrue(drinker.hasEffect(MobEffects.MOVEMENT_SPEED) && drinker.hasEffect(MobEffects.DIG_SPEED));
            assertEquals(MugContent.EMPTY, CoffeeMugItem.contentOf(drinker.getMainHandItem()));
            assertFalse(drinker.isUsingItem());
        } finally {
            report.server.getPlayerList().remove(drinker);
        }
    }

    @Test
    void vacuumCleanersHoseHeldOnSandAndGravelLiftsThemIntoItsReceiverButNotStone() {
        BlockPos pos = new BlockPos(20, 70, 220);
        level.setBlock(pos, ModBlocks.VACUUM_CLEANER.get().defaultBlockState(), Block.UPDATE_ALL);
        VacuumCleanerBE cleaner = (VacuumCleanerBE) level.getBlockEntity(pos);
        BlockPos sand = pos.east(2);
        BlockPos stone = sand.south();
        BlockPos gravel = sand.north();
        level.setBlock(sand, Blocks.SAND.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(gravel, Blocks.GRAVEL.defaultBlockState(), Block.UPDATE_ALL);
        // A joined player, whom the server ticks, takes the hose and holds its use while standing on and looking at each block.
        ServerPlayer holder = newPlayer("Hose");
        report.server.getPlayerList().placeNewPlayer(holder);
        try {
            level.getBlockState(pos).useWithoutItem(level, holder, new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
            holder.getMainHandItem().getItem().use(level, holder, InteractionHand.MAIN_HAND);
            for (BlockPos loose : List.of(sand, gravel)) {
                holder.moveTo(loose.getX() + 0.5, loose.getY() + 1, loose.getZ() + 0.5, 0, 90);
                for (int tick = 0; tick < 100 && !level.getBlockState(loose).isAir(); tick++) {
                    cleaner.energyHandle().receiveEnergy(100, false);
                    tick(1);
                }
                assertTrue(level.getBlockState(loose).isAir(), "the hose lifted " + loose);
            }
            assertEquals(Items.SAND, cleaner.receiver().getStackInSlot(0).getItem());
            assertEquals(Items.GRAVEL, cleaner.receiver().getStackInSlot(1).getItem());
            holder.moveTo(stone.getX() + 0.5, stone.getY() + 1, stone.getZ() + 0.5, 0, 90);
            for (int tick = 0; tick < 100; tick++) {
                cleaner.energyHandle().receiveEnergy(100, false);
                tick(1);
            }
            assertTrue(holder.isUsingItem());
            assertTrue(level.getBlockState(stone).is(Blocks.STONE), "the hose lifts no stone");
        } finally {
            cleaner.reclaimHose();
            report.server.getPlayerList().remove(holder);
        }
    }

    private static ServerPlayer newPlayer(String name) {
        ServerPlayer p = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), name),
                ClientInformation.createDefault());
        level.addFreshEntity(p);
        return p;
    }

    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) report.server.tickServer(() -> true);
    }

    private static Vec3 at(BlockPos pos, double x, double y, double z) {
        return Vec3.atLowerCornerOf(pos).add(x / 16, y / 16, z / 16);
    }

    private static void useOn(BlockPos pos, ItemStack stack, Vec3 hit) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockHitResult result = new BlockHitResult(hit, Direction.NORTH, pos, false);
        var state = level.getBlockState(pos);
        if (!state.useItemOn(stack, level, player, InteractionHand.MAIN_HAND, result).consumesAction()
                && stack.isEmpty()) {
            state.useWithoutItem(level, player, result);
        }
    }
}
