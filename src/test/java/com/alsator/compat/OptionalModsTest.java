package com.alsator.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.compat.geckolib.GeoPilotHelmetItem;
import com.alsator.compat.geckolib.PilotHelmetGeoArmorRenderer;
import com.alsator.compat.linktablet.StatsAppScreen;
import com.alsator.compat.linktablet.StatsTabletProgram;
import com.alsator.data.MetricType;
import com.alsator.item.PilotHelmetData;
import com.alsator.item.PilotHelmetItem;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.modpack.linktablet.api.RegisterTabletProgramsEvent;
import com.modpack.linktablet.api.TabletProgram;
import com.modpack.linktablet.api.client.ProgramHost;
import com.modpack.linktablet.api.client.RegisterTabletProgramClientsEvent;
import com.modpack.linktablet.api.client.TabletFaceContext;
import com.modpack.linktablet.api.client.TabletProgramClient;
import com.modpack.linktablet.theme.ScreenTheme;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import standin.GuardedBus;
import standin.Loader;

/**
 * With GeckoLib and Link Tablet loaded, the animated pilot helmet and the tablet's Stats
 * program, each reached the way the mod joins it.
 */
@Tag("client")
class OptionalModsTest {
    private static Loader.Report report;
    private static Path gameDir;

    @BeforeAll
    static void startClientWithBothMods() throws Exception {
        gameDir = Files.createTempDirectory("optional-mods");
        System.setProperty("standin.gamedir", gameDir.toString());
        System.setProperty("standin.mods", "geckolib,linktablet");
        report = Loader.start(true);
        assertEquals(List.of(), report.failures);
    }

    /** ModItems builds the GeckoLib helmet, commonSetup syncs it, and its renderer, model and visor clip follow. */
    @Test
    void pilotHelmetIsTheAnimatedGeckoLibItem() {
        GeoPilotHelmetItem helmet = assertInstanceOf(GeoPilotHelmetItem.class, ModItems.PILOT_HELMET.get());
        assertTrue(GeoItem.SYNCED_ANIMATABLES.contains(helmet), "commonSetup registers the helmet as synced");
        List<Component> tooltip = new ArrayList<>();
        helmet.appendHoverText(ModItems.PILOT_HELMET.asStack(), Item.TooltipContext.EMPTY, tooltip, TooltipFlag.NORMAL);
        assertFalse(tooltip.stream().anyMatch(line -> line.getContents() instanceof TranslatableContents t
                && t.getKey().endsWith("geckolib_hint")), "no 'install GeckoLib' hint once it is loaded");

        List<GeoRenderProvider> handed = new ArrayList<>();
        helmet.createGeoRenderer(handed::add);
        GeoRenderProvider provider = handed.getFirst();
        assertSame(helmet.getRenderProvider(), provider);
        ItemStack worn = ModItems.PILOT_HELMET.asStack();
        PilotHelmetData data = PilotHelmetItem.getData(worn);
        data.setVisorDeployed(true);
        PilotHelmetItem.setData(worn, data);
        LocalPlayer wearer = new LocalPlayer(Minecraft.getInstance(), new ClientLevel(null), null,
                new GameProfile(UUID.randomUUID(), "Pilot"));
        wearer.setItemSlot(EquipmentSlot.HEAD, worn);
        PilotHelmetGeoArmorRenderer renderer = assertInstanceOf(PilotHelmetGeoArmorRenderer.class,
                provider.getGeoArmorRenderer(wearer, worn, EquipmentSlot.HEAD, null));
        assertSame(renderer, provider.getGeoArmorRenderer(wearer, worn, EquipmentSlot.HEAD, null), "built once");
        assertEquals("create_stats:geo/pilot_helmet.geo.json", renderer.getGeoModel().getModelResource(helmet).toString());
        assertEquals("create_stats:animations/pilot_helmet.animation.json", renderer.getGeoModel().getAnimationResource(helmet).toString());
        ResourceLocation texture = renderer.getGeoModel().getTextureResource(helmet);
        assertEquals("create_stats:textures/armor/pilot_helmet_geo.png", texture.toString());
        assertEquals(RenderType.armorCutoutNoCull(texture), renderer.getRenderType(helmet, texture, null, 0f));
        assertInstanceOf(AutoGlowingGeoLayer.class, renderer.getRenderLayers().getFirst());

        AnimationController<GeoPilotHelmetItem> visor = helmet.getAnimatableInstanceCache()
                .<GeoPilotHelmetItem>getManagerForId(1L).getAnimationControllers().get("visor");
        AnimationState<GeoPilotHelmetItem> onWearer = new AnimationState<>(helmet);
        onWearer.setData(DataTickets.ENTITY, wearer);
        visor.handleAnimationState(onWearer);
        assertEquals("deploy", visor.getCurrentRawAnimation().getAnimationStages().getFirst().animationName());
        visor.handleAnimationState(new AnimationState<>(helmet));
        assertEquals("retract", visor.getCurrentRawAnimation().getAnimationStages().getFirst().animationName(),
                "a helmet drawn with no wearer shows the visor up");
    }

    /** The Stats program registers with the tablet, pairs to a panel from its screen, and its face reads the panel. */
    @Test
    void statsTabletProgramPairsFromItsScreenAndShowsThePanelsStress() throws Exception {
        GuardedBus.clearFailures();
        Map<String, TabletProgram> programs = report.modBus.post(new RegisterTabletProgramsEvent()).getPrograms();
        Map<String, TabletProgramClient> clients = report.modBus.post(new RegisterTabletProgramClientsEvent()).getClients();
        assertEquals(List.of(), GuardedBus.failures());
        assertSame(StatsTabletProgram.INSTANCE, programs.get("create_stats:stats"));
        TabletProgramClient client = clients.get("create_stats:stats");

        BlockPos pos = new BlockPos(4, 64, 4);
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(null);
        level.setBlockAndUpdate(pos, ModBlocks.STATS_DISPLAY_PANEL.get().defaultBlockState());
        StatsDisplayPanelBE panel = (StatsDisplayPanelBE) level.getBlockEntity(pos);
        panel.onAutoData(pos.above(), "Stressometer", "stress_pct", "Stress %", 72f, MetricType.STRESS_PERCENT);
        mc.level = level;
        mc.player = new LocalPlayer(mc, level, null, new GameProfile(UUID.randomUUID(), "Holder"));
        mc.player.setPos(pos.getX() + 3.5, pos.getY(), pos.getZ() + 0.5);

        assertEquals(List.of("STATS", "no link"), paintFace(client).keySet().stream().toList());

        List<String> calls = new ArrayList<>();
        mc.setScreen(client.createScreen(host(calls)));
        StatsAppScreen screen = assertInstanceOf(StatsAppScreen.class, mc.screen);
        Map<String, int[]> shown = render(screen);
        assertTrue(shown.containsKey("Not paired"), shown.keySet()::toString);
        int[] row = shown.get("Stressometer @ 4, 65, 4");
        assertTrue(screen.mouseClicked(row[0] + 1, row[1] + 1, 0), "clicking the nearby panel pairs it");
        assertEquals("minecraft:overworld 4 64 4",
                Files.readString(gameDir.resolve("config/create_stats/linktablet_pairing.txt")));
        shown = render(screen);
        assertTrue(shown.containsKey("Connected  Stressometer @ 4, 65, 4"), shown.keySet()::toString);
        int[] stressTab = shown.get("Stress");
        assertTrue(screen.mouseClicked(stressTab[0], stressTab[1] + 1, 0));
        assertFalse(render(screen).containsKey("No stress source on this display."), "the live widget takes the tab");

        Map<String, Integer> face = paintFace(client);
        assertEquals(0xFFE0AA46, face.get("72%"), "72% is drawn in the middle load colour");
        screen.onClose();
        assertEquals(List.of("goHome"), calls);
    }

    /** The face as the tablet paints it: each text drawn, with its colour. */
    private static Map<String, Integer> paintFace(TabletProgramClient client) {
        Map<String, Integer> texts = new LinkedHashMap<>();
        client.facePainter().paint(new TabletFaceContext() {
            public float width() { return 20f; }
            public float height() { return 10f; }
            public ScreenTheme theme() { return ScreenTheme.DEFAULT; }
            public net.minecraft.world.level.block.entity.BlockEntity blockEntity() { return null; }
            public void text(String text, float x, float y, float scale, int color) { texts.put(text, color); }
            public void fill(float x, float y, float width, float height, int color) { }
        });
        return texts;
    }

    private static ProgramHost host(List<String> calls) {
        return new ProgramHost() {
            public ScreenTheme theme() { return ScreenTheme.DEFAULT; }
            public boolean isPinned() { return false; }
            public void togglePin() { calls.add("togglePin"); }
            public Component tabletName() { return Component.literal("Tablet"); }
            public void goHome() { calls.add("goHome"); }
        };
    }

    /** One frame of the screen: each string drawn, with where it was drawn. */
    private static Map<String, int[]> render(StatsAppScreen screen) {
        Map<String, int[]> drawn = new LinkedHashMap<>();
        screen.render(new GuiGraphics(Minecraft.getInstance(), null) {
            @Override
            public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
                drawn.put(text, new int[] {x, y});
                return super.drawString(font, text, x, y, color, shadow);
            }

            @Override
            public void drawCenteredString(Font font, String text, int x, int y, int color) {
                drawn.put(text, new int[] {x, y});
            }
        }, 0, 0, 0f);
        return drawn;
    }
}
