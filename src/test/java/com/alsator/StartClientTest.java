package com.alsator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alsator.blockentity.AnnunciatorBE;
import com.alsator.blockentity.ArcFurnaceBE;
import com.alsator.blockentity.BatteryControllerBE;
import com.alsator.blockentity.HolographicProjectorBE;
import com.alsator.blockentity.HomeSecurityPanelBE;
import com.alsator.blockentity.LoadBalancerBE;
import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.blockentity.PowerLimiterBE;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.StatusTowerLightBE;
import com.alsator.compat.jei.ArcFurnaceCategory;
import com.alsator.compat.jei.ConductorLadderCategory;
import com.alsator.compat.jei.CreateStatsJeiPlugin;
import com.alsator.dynlight.DynamicLightField;
import com.alsator.gui.AnnunciatorScreen;
import com.alsator.gui.BatteryControllerScreen;
import com.alsator.gui.HolographicProjectorSettingsScreen;
import com.alsator.gui.HomeSecurityPanelScreen;
import com.alsator.gui.LoadBalancerScreen;
import com.alsator.gui.PowerDistributionUnitScreen;
import com.alsator.gui.PowerLimiterScreen;
import com.alsator.gui.StatusTowerLightScreen;
import com.alsator.recipe.ArcRecipe;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.alsator.renderer.DisplayTextureManager;
import com.alsator.util.ClientScreenAccess;
import com.google.common.collect.Iterables;
import com.mojang.blaze3d.platform.NativeImage;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;

import mezz.jei.api.JeiPluginRunner;
import mezz.jei.api.constants.VanillaTypes;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import standin.Loader;

/**
 * The mod started as a client: registration, the JEI plugin, a panel texture, a panel's data reaching its client copy,
 * and screens opened as the mod opens them.
 */
@Tag("client")
class StartClientTest {
    private static Loader.Report report;

    @BeforeAll
    static void start() {
        report = Loader.start(true);
    }

    @Test
    void clientStartRunsEveryListenerAndListsWhatItRegistered() {
        assertTrue(report.failures.isEmpty(), () -> "listeners threw: " + report.failures);
        assertTrue(report.ids("minecraft:block").containsAll(List.of("create_stats:stats_display_panel",
                "create_stats:power_distribution_unit", "create_stats:home_security_panel")));
        assertTrue(report.ponder.contains("plugin com.alsator.client.CreateStatsPonderPlugin"));
        assertTrue(report.ponder.contains("scene for create_stats:power_distribution_unit: create_stats:fe/workshop"));
        assertTrue(report.ponder.contains("scene for create_stats:seismic_scanner: create_stats:seismic/rig"));
        assertTrue(report.payloads.stream().anyMatch(p -> p.startsWith("create_stats:request_freight_manifest_clipboard_state TO_SERVER")));
        assertTrue(report.payloads.stream().anyMatch(p -> p.startsWith("create_stats:hologram_sync TO_CLIENT")));
        assertEquals("com.alsator.gui.ArcFurnaceScreen", report.menuScreens.get("create_stats:arc_furnace"));
        assertEquals("com.alsator.vccmk3.client.VccMk3Screen", report.menuScreens.get("create_stats:vcc_mk3"));
        assertTrue(report.keyMappings.contains("key.create_stats.support_terminal"));
        assertTrue(report.guiLayers.contains("create_stats:aviator_helmet_hud above minecraft:hotbar"));
        // JEI ran once the client had joined the server's level, so it lists the recipes of the mod's data.
        assertTrue(report.jeiCategories.contains("create_stats:arc_smelting (com.alsator.compat.jei.ArcFurnaceCategory, 1 recipes)"));
        assertTrue(report.jeiCategories.contains("create_stats:induction_smelting (com.alsator.compat.jei.InductionSmelterCategory, 1 recipes)"));
    }

    @Test
    void jeiPluginRegistersCategoriesRecipesAndHidesExperimentalBlocks() {
        // JEI reads the client level's recipes; give it a level of its own that holds one arc recipe.
        ClientLevel joined = Minecraft.getInstance().level;
        ClientLevel level = new ClientLevel(null);
        Minecraft.getInstance().level = level;
        ArcRecipe arc = new ArcRecipe(Ingredient.of(Items.COPPER_INGOT), 2, Ingredient.of(Items.COAL), 1,
                new ItemStack(ModItems.REFINED_COPPER.get(), 2), 200);
        RecipeHolder<ArcRecipe> holder = new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("create_stats", "test_arc"), arc);
        level.getRecipeManager().addRecipe(holder);
        List<ItemStack> stacks = new ArrayList<>();
        BuiltInRegistries.ITEM.forEach(item -> stacks.add(new ItemStack(item)));
        try {
            JeiPluginRunner jei = JeiPluginRunner.run(new CreateStatsJeiPlugin(), stacks);
            assertEquals(6, jei.getCategories().size());
            assertEquals(List.of(holder), jei.getRecipes().get(ArcFurnaceCategory.TYPE));
            // The tier 4 ladder page (the arc furnace's) carries the FE per ingot worked out from that recipe.
            int perIngot = ArcFurnaceBE.drawFor(1) * 200 / 2;
            assertTrue(perIngot > 0);
            assertEquals(List.of(perIngot), jei.getRecipes().get(ConductorLadderCategory.TYPE).stream()
                    .map(page -> ((ConductorLadderCategory.TierPage) page).arcFePerIngot()).filter(fe -> fe != 0).toList());
            assertFalse(jei.getIngredientInfos().isEmpty());
            assertFalse(jei.getCatalysts().get(ArcFurnaceCategory.TYPE).isEmpty());
            // Experimental blocks are off by default, so the runtime drops them from the list.
            assertTrue(jei.getAllIngredients(VanillaTypes.ITEM_STACK).stream()
                    .noneMatch(s -> s.getItem() == ModBlocks.VCC_MK3.asStack().getItem()));
        } finally {
            Minecraft.getInstance().level = joined;
        }
    }

    @Test
    void statsPanelTexturePaintsAnImageThatSavesAsPng(@TempDir Path dir) throws Exception {
        StatsDisplayPanelBE panel = place(new BlockPos(0, 64, 0), ModBlocks.STATS_DISPLAY_PANEL.get(), StatsDisplayPanelBE.class);
        ResourceLocation location = DisplayTextureManager.getOrUpdateTexture(panel, 0f);
        assertNotNull(location);
        NativeImage image = ((DynamicTexture) Minecraft.getInstance().getTextureManager().getTexture(location)).getPixels();
        Path png = dir.resolve("panel.png");
        image.writeToFile(png);
        BufferedImage read = ImageIO.read(png.toFile());
        assertEquals(image.getWidth(), read.getWidth());
        assertEquals(image.getHeight(), read.getHeight());
        boolean painted = false;
        for (int y = 0; y < read.getHeight() && !painted; y++) {
            for (int x = 0; x < read.getWidth() && !painted; x++) {
                painted = (read.getRGB(x, y) >>> 24) != 0;
            }
        }
        assertTrue(painted, "the panel texture is fully transparent");
    }

    @Test
    void aPanelFedOnTheServerShowsTheSameDataInItsClientCopy() {
        BlockPos pos = new BlockPos(0, 80, 40);
        BlockPos source = pos.east(3);
        StatsDisplayPanelBE panel = place(pos, ModBlocks.STATS_DISPLAY_PANEL.get(), StatsDisplayPanelBE.class);
        report.level.setBlockAndUpdate(source, Blocks.STONE.defaultBlockState());
        DisplayLinkBlockEntity link = new DisplayLinkBlockEntity(null, source.above(), Blocks.STONE.defaultBlockState());
        link.setLevel(report.level);
        link.target(pos);
        DisplayTarget.get(report.level, pos).acceptText(0, List.of(Component.literal("350 RPM")), new DisplayLinkContext(report.level, link));
        // A powered panel sends its queued update on its next tick.
        panel.feConsumer().receiveEnergy(1000, false);
        report.server.tickServer(() -> true);
        StatsDisplayPanelBE copy = assertInstanceOf(StatsDisplayPanelBE.class, Minecraft.getInstance().level.getBlockEntity(pos));
        assertEquals(350f, copy.getChannel(panel.getActiveChannels().getFirst().getId()).getStore().getLatestValue());
        report.level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        report.level.setBlockAndUpdate(source, Blocks.AIR.defaultBlockState());
        assertNull(Minecraft.getInstance().level.getBlockEntity(pos), "removed on the client with the server's block");
    }

    @Test
    void screensOpenThroughClientScreenAccess() {
        open(ModBlocks.HOLOGRAPHIC_PROJECTOR.get(), HolographicProjectorBE.class, ClientScreenAccess::openProjectorSettings,
                HolographicProjectorSettingsScreen.class);
        open(ModBlocks.HOME_SECURITY_PANEL.get(), HomeSecurityPanelBE.class, ClientScreenAccess::openHomeSecurityPanel,
                HomeSecurityPanelScreen.class);
        open(ModBlocks.POWER_DISTRIBUTION_UNIT.get(), PowerDistributionUnitBE.class, ClientScreenAccess::openPowerDistributionUnit,
                PowerDistributionUnitScreen.class);
        open(ModBlocks.FE_BATTERY_CONTROLLER.get(), BatteryControllerBE.class, ClientScreenAccess::openBatteryController,
                BatteryControllerScreen.class);
        open(ModBlocks.STATUS_TOWER_LIGHT.get(), StatusTowerLightBE.class, ClientScreenAccess::openStatusTowerLight,
                StatusTowerLightScreen.class);
        open(ModBlocks.KLAXON_ALARM.get(), AnnunciatorBE.class, ClientScreenAccess::openAnnunciator,
                AnnunciatorScreen.class);
        open(ModBlocks.POWER_LIMITER.get(), PowerLimiterBE.class, ClientScreenAccess::openPowerLimiter,
                PowerLimiterScreen.class);
        open(ModBlocks.LOAD_BALANCER.get(), LoadBalancerBE.class, ClientScreenAccess::openLoadBalancer,
                LoadBalancerScreen.class);
    }

    @Test
    void aLightHeldByTheJoinedPlayerRaisesTheDynamicLightFieldOnTheClientTick() {
        Minecraft mc = Minecraft.getInstance();
        assertTrue(Iterables.contains(mc.level.entitiesForRendering(), mc.player), "the join added the local player to the client level");
        ItemStack held = mc.player.getMainHandItem();
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, ModBlocks.HOLOGRAPHIC_PROJECTOR.asStack());
        try {
            mc.tick();
            assertEquals(10, DynamicLightField.cells().get(BlockPos.containing(mc.player.getEyePosition()).asLong()));
        } finally {
            mc.player.setItemInHand(InteractionHand.MAIN_HAND, held);
        }
    }

    private static int nextX = 10;

    private static <T extends BlockEntity> T place(BlockPos pos, Block block, Class<T> type) {
        report.level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        return assertInstanceOf(type, report.level.getBlockEntity(pos));
    }

    private static <T extends BlockEntity> void open(Block block, Class<T> type, Consumer<T> opener,
            Class<? extends Screen> expected) {
        T be = place(new BlockPos(nextX += 4, 64, 0), block, type);
        opener.accept(be);
        Screen screen = Minecraft.getInstance().screen;
        assertInstanceOf(expected, screen);
        screen.tick();
        screen.render(new GuiGraphics(Minecraft.getInstance(), null), 10, 10, 0f);
        Minecraft.getInstance().setScreen(null);
    }
}
