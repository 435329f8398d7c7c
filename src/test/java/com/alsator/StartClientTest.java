package com.alsator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alsator.block.SwitchBlock;
import com.alsator.blockentity.AnnunciatorBE;
import com.alsator.blockentity.ArcFurnaceBE;
import com.alsator.blockentity.BatteryControllerBE;
import com.alsator.blockentity.HolographicProjectorBE;
import com.alsator.blockentity.HomeSecurityPanelBE;
import com.alsator.blockentity.LoadBalancerBE;
import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.blockentity.PowerLimiterBE;
import com.alsator.blockentity.StageLightBE;
import com.alsator.menu.ArcFurnaceMenu;
import com.alsator.network.ArcFurnaceActionPacket;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.StatusTowerLightBE;
import com.alsator.client.ModKeyMappings;
import com.alsator.compat.jei.ArcFurnaceCategory;
import com.alsator.compat.jei.ConductorLadderCategory;
import com.alsator.compat.jei.CreateStatsJeiPlugin;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.dynlight.DynamicLightField;
import com.alsator.gui.AnnunciatorScreen;
import com.alsator.gui.ArcFurnaceScreen;
import com.alsator.gui.BatteryControllerScreen;
import com.alsator.gui.HolographicProjectorSettingsScreen;
import com.alsator.gui.HomeSecurityPanelScreen;
import com.alsator.gui.LoadBalancerScreen;
import com.alsator.gui.PowerDistributionUnitScreen;
import com.alsator.gui.PowerLimiterScreen;
import com.alsator.gui.StageLightScreen;
import com.alsator.gui.StatusTowerLightScreen;
import com.alsator.item.PilotHelmetItem;
import com.alsator.recipe.ArcRecipe;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.alsator.renderer.DisplayTextureManager;
import com.alsator.train.TrainMapData;
import com.alsator.util.ClientScreenAccess;
import com.google.common.collect.Iterables;
import com.mojang.blaze3d.platform.NativeImage;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;

import mezz.jei.api.JeiPluginRunner;
import mezz.jei.api.constants.VanillaTypes;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.Loader;

/**
 * The mod started as a client: registration, the JEI plugin, a panel texture, a panel's and a stage light's data
 * reaching their client copies, screens opened as the mod opens them, a menu the server opens followed by the client, and
 * the server player's armour and off hand reaching the local player.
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
        // JEI ran once the client had joined the server's level, so it lists the recipes of the loaded data.
        assertTrue(report.jeiCategories.contains("create_stats:arc_smelting (com.alsator.compat.jei.ArcFurnaceCategory, 1 recipes)"));
        assertTrue(report.jeiCategories.contains("create_stats:induction_smelting (com.alsator.compat.jei.InductionSmelterCategory, 2 recipes)"));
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
    void aTrainMapPanelWhoseOnlyGroupIsALoneAsteriskStillPaintsItsTexture() {
        StatsDisplayPanelBE panel = place(new BlockPos(nextX += 4, 64, 8), ModBlocks.STATS_DISPLAY_PANEL.get(), StatsDisplayPanelBE.class);
        TrainMapData map = new TrainMapData();
        map.getStations().add(new TrainMapData.StationEntry(UUID.randomUUID(), "Harbour", 0, 0, "minecraft:overworld", false));
        map.getStations().add(new TrainMapData.StationEntry(UUID.randomUUID(), "Quarry", 200, 120, "minecraft:overworld", false));
        CompoundTag tag = panel.getUpdateTag(report.level.registryAccess());
        tag.put("TrainMap", map.write());
        panel.handleUpdateTag(tag, report.level.registryAccess());
        panel.getSettings().setGraphType(StatsDisplaySettings.GraphType.TRAIN_MAP);
        // "*" is the pattern that groups every station.
        panel.setTrainMapGroups(List.of("*"));
        assertNotNull(DisplayTextureManager.getOrUpdateTexture(panel, 0f), "the train map page is drawn");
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
        Minecraft.getInstance().tick();
        StatsDisplayPanelBE copy = assertInstanceOf(StatsDisplayPanelBE.class, Minecraft.getInstance().level.getBlockEntity(pos));
        assertEquals(350f, copy.getChannel(panel.getActiveChannels().getFirst().getId()).getStore().getLatestValue());
        report.level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        report.level.setBlockAndUpdate(source, Blocks.AIR.defaultBlockState());
        Minecraft.getInstance().tick();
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

    @Test
    void aStageLightSetThroughItsScreenShowsTheServersNewStateInItsClientCopy() {
        Minecraft mc = Minecraft.getInstance();
        BlockPos pos = new BlockPos(2, 70, 20); // within the config packet's reach of the joined player
        StageLightBE light = place(pos, ModBlocks.STAGE_LIGHT.get(), StageLightBE.class);
        mc.tick();
        mc.level.getBlockState(pos).useItemOn(ItemStack.EMPTY, mc.level, mc.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        Screen screen = assertInstanceOf(StageLightScreen.class, mc.screen);
        // Scroll down over the range slider (third row) and the brightness slider (fourth row) of the centred panel.
        int x = (screen.width - 508) / 2 + 20;
        int y = (screen.height - 430) / 2 + 44 + 11;
        for (int step = 0; step < 20; step++) {
            screen.mouseScrolled(x, y + 2 * 34, 0, -1);
        }
        for (int step = 0; step < 5; step++) {
            screen.mouseScrolled(x, y + 3 * 34, 0, -1);
        }
        screen.onClose();
        mc.tick();
        StageLightBE copy = assertInstanceOf(StageLightBE.class, mc.level.getBlockEntity(pos));
        assertEquals(List.of(12, 10), List.of(light.getRange(), light.getBrightness()));
        assertEquals(List.of(12, 10), List.of(copy.getRange(), copy.getBrightness()));
        report.level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }

    @Test
    void theArcFurnaceTheJoinedPlayerUsesTakesTheChargesClickedInItsScreenAndMakesRefinedCopper() {
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer joined = report.server.getPlayerList().getPlayerByName("Dev"); // the client start's player
        joined.addItem(new ItemStack(Items.COPPER_INGOT, 3));
        joined.addItem(new ItemStack(Items.COAL));
        report.server.tickServer(() -> true);
        mc.tick();
        assertEquals(3, mc.player.getMainHandItem().getCount(), "the server's inventory reached the local player's");

        BlockPos pos = joined.blockPosition().east(2);
        ArcFurnaceBE furnace = place(pos, ModBlocks.ARC_FURNACE.get(), ArcFurnaceBE.class);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        furnace.getBlockState().useWithoutItem(report.level, joined, hit);
        mc.tick();
        ArcFurnaceScreen screen = assertInstanceOf(ArcFurnaceScreen.class, mc.screen);
        ArcFurnaceMenu menu = screen.getMenu();
        assertSame(mc.player.containerMenu, menu);
        // Clicks in the screen, the hotbar's first slot (menu slot 31) then charge slot A, its second then slot B,
        // are done on the server's menu too: the copper is a charge through the loaded c:ingots/copper tag.
        mc.gameMode.handleInventoryMouseClick(menu.containerId, 31, 0, ClickType.PICKUP, mc.player);
        mc.gameMode.handleInventoryMouseClick(menu.containerId, ArcFurnaceBE.SLOT_A, 0, ClickType.PICKUP, mc.player);
        mc.gameMode.handleInventoryMouseClick(menu.containerId, 32, 0, ClickType.PICKUP, mc.player);
        mc.gameMode.handleInventoryMouseClick(menu.containerId, ArcFurnaceBE.SLOT_B, 0, ClickType.PICKUP, mc.player);
        assertEquals(3, furnace.item(ArcFurnaceBE.SLOT_A).getCount());
        assertEquals(1, furnace.item(ArcFurnaceBE.SLOT_B).getCount());
        PacketDistributor.sendToServer(new ArcFurnaceActionPacket(pos, ArcFurnaceActionPacket.ACTION_RUNNING, 1));
        for (int tick = 0; tick < 5; tick++) {
            furnace.energyHandle().receiveEnergy(ArcFurnaceBE.drawFor(furnace.tap()), false);
            report.server.tickServer(() -> true);
        }
        mc.tick();
        assertTrue(ItemStack.matches(furnace.item(ArcFurnaceBE.SLOT_A), menu.getSlot(ArcFurnaceBE.SLOT_A).getItem()));
        assertTrue(menu.progress() > 0, "the furnace's progress reached the client's menu");
        for (int tick = 0; tick < 400 && furnace.item(ArcFurnaceBE.SLOT_OUT).isEmpty(); tick++) {
            furnace.energyHandle().receiveEnergy(ArcFurnaceBE.drawFor(furnace.tap()), false);
            report.server.tickServer(() -> true);
        }
        mc.tick();
        assertTrue(ItemStack.matches(new ItemStack(ModItems.REFINED_COPPER.get(), 2), menu.getSlot(ArcFurnaceBE.SLOT_OUT).getItem()),
                "powered, the furnace made refined copper, and its client menu shows it");
        screen.onClose();
        report.level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }

    @Test
    void aPilotHelmetOnTheServerPlayersHeadReachesTheLocalHeadAndItsVisorKeyLowersTheServersVisor() {
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer joined = report.server.getPlayerList().getPlayerByName("Dev");
        joined.setItemSlot(EquipmentSlot.HEAD, ModItems.PILOT_HELMET.asStack());
        joined.setItemSlot(EquipmentSlot.OFFHAND, ModItems.COPPER_WIRE.asStack());
        try {
            report.server.tickServer(() -> true);
            mc.tick();
            assertInstanceOf(PilotHelmetItem.class, mc.player.getItemBySlot(EquipmentSlot.HEAD).getItem());
            assertSame(ModItems.COPPER_WIRE.get(), mc.player.getOffhandItem().getItem(), "the server's off hand reached the local one");
            KeyMapping.click(ModKeyMappings.TOGGLE_HELMET_VISOR.getKey());
            mc.tick();
            assertTrue(PilotHelmetItem.getData(joined.getItemBySlot(EquipmentSlot.HEAD)).isVisorDeployed());
        } finally {
            joined.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            joined.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            report.server.tickServer(() -> true);
            mc.tick();
        }
    }

    @Test
    void thePilotHelmetsNightVisionKeyGivesTheServerPlayerNightVisionAndTakesItAway() {
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer joined = report.server.getPlayerList().getPlayerByName("Dev");
        joined.setItemSlot(EquipmentSlot.HEAD, ModItems.PILOT_HELMET.asStack());
        try {
            report.server.tickServer(() -> true);
            mc.tick();
            KeyMapping.click(ModKeyMappings.TOGGLE_HELMET_NIGHT_VISION.getKey());
            mc.tick();
            // The server ticks its player; the helmet's upkeep runs on one tick in ten.
            for (int tick = 0; tick < 10; tick++) report.server.tickServer(() -> true);
            assertNotNull(joined.getEffect(MobEffects.NIGHT_VISION));
            mc.tick();
            KeyMapping.click(ModKeyMappings.TOGGLE_HELMET_NIGHT_VISION.getKey());
            mc.tick();
            report.server.tickServer(() -> true);
            assertNull(joined.getEffect(MobEffects.NIGHT_VISION));
        } finally {
            joined.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            report.server.tickServer(() -> true);
            mc.tick();
        }
    }

    @Test
    void aRockerSwitchPlacedOnTheArcFurnacesBackStaysAndClosedPassesItTheArraysEnergy() {
        ServerPlayer joined = report.server.getPlayerList().getPlayerByName("Dev");
        BlockPos pos = joined.blockPosition().west(3);
        ArcFurnaceBE furnace = place(pos, ModBlocks.ARC_FURNACE.get(), ArcFurnaceBE.class);
        Direction back = furnace.backFace();
        ItemStack item = ModBlocks.ROCKER_SWITCH.asStack();
        joined.setItemInHand(InteractionHand.MAIN_HAND, item);
        item.getItem().useOn(new UseOnContext(report.level, joined, InteractionHand.MAIN_HAND, item,
                new BlockHitResult(Vec3.atCenterOf(pos).relative(back, 0.5), back, pos, false)));
        BlockPos switchPos = pos.relative(back);
        for (int i = 1; i <= 6; i++) {
            place(switchPos.relative(back, i), ModBlocks.PHOTOVOLTAIC_ARRAY.get(), BlockEntity.class);
        }
        report.level.getBlockState(switchPos).useWithoutItem(report.level, joined,
                new BlockHitResult(Vec3.atCenterOf(switchPos), back, switchPos, false));
        report.level.setDayTime(6000);
        for (int tick = 0; tick < 40; tick++) report.server.tickServer(() -> true);
        var rocker = report.level.getBlockState(switchPos);
        assertTrue(rocker.is(ModBlocks.ROCKER_SWITCH.get()) && rocker.getValue(SwitchBlock.POWERED), "the closed switch stays on the furnace");
        assertTrue(furnace.energyHandle().getEnergyStored() > 0, "the furnace drew the arrays' energy");
        for (int i = 0; i <= 7; i++) report.level.setBlockAndUpdate(pos.relative(back, i), Blocks.AIR.defaultBlockState());
    }

    @Test
    void aToggleSwitchUsedOnAPhotovoltaicArraysSideIsNotPlacedAndStaysInTheHandButOnStoneIsPlaced() {
        ServerPlayer joined = report.server.getPlayerList().getPlayerByName("Dev");
        BlockPos array = joined.blockPosition().east(3);
        place(array, ModBlocks.PHOTOVOLTAIC_ARRAY.get(), BlockEntity.class);
        BlockPos stone = array.south(3);
        report.level.setBlock(stone, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        ItemStack item = ModBlocks.TOGGLE_SWITCH.asStack();
        joined.setItemInHand(InteractionHand.MAIN_HAND, item);
        for (BlockPos mount : List.of(array, stone)) {
            item.getItem().useOn(new UseOnContext(report.level, joined, InteractionHand.MAIN_HAND, item,
                    new BlockHitResult(Vec3.atCenterOf(mount).relative(Direction.NORTH, 0.5), Direction.NORTH, mount, false)));
        }
        assertTrue(report.level.getBlockState(array.north()).isAir(), "nothing is placed on the array's side");
        assertTrue(report.level.getBlockState(stone.north()).is(ModBlocks.TOGGLE_SWITCH.get()), "the switch is placed on stone");
        assertTrue(item.isEmpty(), "only the placed switch is spent");
        for (BlockPos pos : List.of(array, stone, stone.north())) report.level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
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
