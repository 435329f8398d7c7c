package com.alsator.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.ArcFurnaceBE;
import com.alsator.network.ArcFurnaceActionPacket;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.alsator.registry.ModRecipes;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import standin.LocalPayloadContext;
import standin.Loader;

/** The shipped resources as the start reads them: the descriptor, the recipes, and an Arc Furnace working one. */
class RecipeStartTest {
    private static final TagKey<Item> COPPER_INGOTS = TagKey.create(Registries.ITEM, ResourceLocation.parse("c:ingots/copper"));
    private static Loader.Report report;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
    }

    @Test
    void loaderReadsTheModDescriptor() {
        ModInfo info = ModList.get().getModContainerById("create_stats").orElseThrow().getModInfo();
        assertEquals("Create Stats", info.getDisplayName());
        assertEquals("1.0.0", info.getVersion());
    }

    @Test
    void serverStartLoadsTheModsRecipesThroughTheirCodecs() {
        assertTrue(report.failures.isEmpty(), () -> "listeners that threw: " + report.failures);
        RecipeManager recipes = report.server.getRecipeManager();
        ArcRecipe arc = assertInstanceOf(ArcRecipe.class, recipe("arc/refined_copper"));
        assertEquals(Ingredient.of(COPPER_INGOTS), arc.first());
        assertEquals(Ingredient.of(Items.COAL), arc.second());
        assertEquals(List.of(2, 1, 200), List.of(arc.firstCount(), arc.secondCount(), arc.duration()));
        assertEquals(ModItems.REFINED_COPPER.get(), arc.result().getItem());
        assertEquals(2, arc.result().getCount());
        assertEquals(6, recipes.getAllRecipesFor(ModRecipes.BAKING_TYPE.get()).size());
        BakingRecipe cake = assertInstanceOf(BakingRecipe.class, recipe("baking/vanilla_cake"));
        assertEquals("create_stats:cake_mold", BuiltInRegistries.ITEM.getKey(cake.container().orElseThrow().getItem()).toString());
        SlicingRecipe bread = assertInstanceOf(SlicingRecipe.class, recipe("slicing/bread"));
        assertEquals("create_stats:bread_slice", BuiltInRegistries.ITEM.getKey(bread.result().getItem()).toString());
        // Every file of the mod's own types decodes through its codec.
        assertTrue(report.notes.stream().noneMatch(n -> n.contains("not read")), () -> report.notes.toString());
    }

    @Test
    void arcFurnaceGivenARecipesTwoChargesMakesItsResult() {
        ServerLevel level = report.level;
        ServerPlayer player = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), "Smith"),
                ClientInformation.createDefault());
        BlockPos pos = level.getSharedSpawnPos().east(2);
        level.setBlock(pos, ModBlocks.ARC_FURNACE.get().defaultBlockState(), Block.UPDATE_ALL);
        ArcFurnaceBE furnace = (ArcFurnaceBE) level.getBlockEntity(pos);

        // The player loads both charges by hand, then starts the furnace from its screen.
        ItemStack copper = new ItemStack(Items.COPPER_INGOT, 3);
        useOn(player, pos, copper);
        useOn(player, pos, new ItemStack(Items.COAL, 1));
        assertEquals(0, copper.getCount());
        ArcFurnaceActionPacket.handle(new ArcFurnaceActionPacket(pos, ArcFurnaceActionPacket.ACTION_RUNNING, 1),
                new LocalPayloadContext(player, PacketFlow.SERVERBOUND));

        for (int tick = 0; tick < 400 && furnace.item(ArcFurnaceBE.SLOT_OUT).isEmpty(); tick++) {
            furnace.energyHandle().receiveEnergy(ArcFurnaceBE.drawFor(furnace.tap()), false);
            report.server.tickServer(() -> true);
        }
        ItemStack product = furnace.item(ArcFurnaceBE.SLOT_OUT);
        assertEquals(ModItems.REFINED_COPPER.get(), product.getItem());
        assertEquals(2, product.getCount());
        // Two copper and the coal were spent; the third ingot waits for the next batch.
        assertEquals(1, furnace.item(ArcFurnaceBE.SLOT_A).getCount());
        assertTrue(furnace.item(ArcFurnaceBE.SLOT_B).isEmpty());
    }

    private static Recipe<?> recipe(String path) {
        return report.server.getRecipeManager().byKey(ResourceLocation.fromNamespaceAndPath("create_stats", path))
                .orElseThrow(() -> new AssertionError("recipe " + path + " not loaded")).value();
    }

    private static void useOn(ServerPlayer player, BlockPos pos, ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        report.level.getBlockState(pos).useItemOn(stack, report.level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }
}
