package com.alsator.coverage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.SwitchBE;
import com.alsator.book.screen.StudentsManualScreen;
import com.alsator.client.CreateStatsGuiScale;
import com.alsator.client.StatsDisplayScreen;
import com.alsator.power.PduStuds;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.alsator.util.ClientScreenAccess;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllItems;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import standin.GuardedBus;
import standin.Loader;

/**
 * Survey 2 client jobs 34 (switch link visualiser), 35 (copper-wire stud picker) and 56 (GUI-scale cap), and survey 3
 * C4 (the stats screen's baked line trace).
 */
class ClientPartsTest {
    private static ServerLevel serverLevel;
    /** Where each string was drawn in the last frame. */
    private static final Map<String, int[]> DRAWN = new HashMap<>();
    private static final List<Component> MESSAGES = new ArrayList<>();

    @BeforeAll
    static void startClient() {
        serverLevel = Loader.start(true).level;
    }

    @AfterEach
    void leaveTheWorld() {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(null);
        mc.hitResult = null;
        mc.player = null;
        mc.level = null;
        MESSAGES.clear();
    }

    @Test
    void theWrenchShowsTheAimedSwitchsLinksAndTheCardShowsTheWholeWeb() {
        BlockPos switchPos = new BlockPos(2, 64, 2);
        BlockPos lampPos = switchPos.north(3);
        ClientLevel level = worldBeside(switchPos);
        level.setBlockAndUpdate(switchPos, ModBlocks.TOGGLE_SWITCH.get().defaultBlockState());
        level.setBlockAndUpdate(lampPos, ModBlocks.PENDANT_LAMP.get().defaultBlockState());
        assertTrue(((SwitchBE) level.getBlockEntity(switchPos)).toggleLink(lampPos));
        Minecraft mc = Minecraft.getInstance();

        mc.player.setItemInHand(InteractionHand.MAIN_HAND, AllItems.WRENCH.asStack());
        clientTick();
        assertTrue(linkFrame() > 0, "the wrench on the linked switch draws its link");
        mc.hitResult = new BlockHitResult(Vec3.atCenterOf(switchPos.south(5)), Direction.EAST, switchPos.south(5), false);
        assertEquals(0, linkFrame(), "the wrench on an unlinked block draws nothing");

        mc.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SWITCH_LINK_CARD.get()));
        clientTick();
        assertTrue(linkFrame() > 0, "the card draws every nearby link wherever it points");
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        for (int tick = 0; tick < 8; tick++) clientTick();
        assertEquals(0, linkFrame(), "put away, the scene fades out");
    }

    @Test
    void copperWireAimedAtAPduStudNamesItOnceUntilTheAimMoves() {
        BlockPos pos = new BlockPos(20, 64, 2);
        ClientLevel level = worldBeside(pos);
        level.setBlockAndUpdate(pos, ModBlocks.POWER_DISTRIBUTION_UNIT.get().defaultBlockState());
        Direction facing = level.getBlockState(pos).getValue(HorizontalDirectionalBlock.FACING);
        Minecraft mc = Minecraft.getInstance();
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.COPPER_WIRE.get()));
        aimAtStud(pos, facing, 2);
        frame(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new Camera());
        assertEquals(List.of(Component.translatable("message.create_stats.copper_wire.aim_stud", 3)), MESSAGES);
        frame(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new Camera());
        assertEquals(1, MESSAGES.size(), "the same stud is not announced again");
        aimAtStud(pos, facing, 5);
        frame(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new Camera());
        assertEquals(Component.translatable("message.create_stats.copper_wire.aim_stud", 6), MESSAGES.getLast());
    }

    @Test
    void aDenseWindowGivesTheManualItsCappedVirtualSizeButNotAPlainScreen() {
        Minecraft mc = Minecraft.getInstance();
        StudentsManualScreen manual = new StudentsManualScreen("power_meter");
        int width = mc.getWindow().getGuiScaledWidth();
        // An 854x480 window allows the manual a GUI scale of 1; the window's scale is 2.
        assertEquals(1, manual.maxEffectiveGuiScale());
        assertEquals(mc.getWindow().getWidth(), CreateStatsGuiScale.virtualSize(manual, width));
        assertEquals(mc.getWindow().getHeight(), CreateStatsGuiScale.virtualSize(manual, mc.getWindow().getGuiScaledHeight()));
        assertEquals(20, CreateStatsGuiScale.virtualMouse(manual, 10), "the mouse follows into the larger space");
        GuiGraphics graphics = new GuiGraphics(mc, null);
        assertTrue(CreateStatsGuiScale.needsRenderScale(manual));
        CreateStatsGuiScale.pushRenderScale(manual, graphics);
        assertEquals(0.5f, graphics.pose().last().pose().m00(), 1e-6f);

        Screen chat = new ChatScreen("");
        assertFalse(CreateStatsGuiScale.needsRenderScale(chat));
        assertEquals(width, CreateStatsGuiScale.virtualSize(chat, width));
    }

    @Test
    void theChannelLineChartBakesItsTraceIntoTheRegisteredTexture() throws InterruptedException {
        BlockPos pos = new BlockPos(40, 70, 80);
        serverLevel.setBlockAndUpdate(pos, ModBlocks.STATS_DISPLAY_PANEL.get().defaultBlockState());
        StatsDisplayPanelBE panel = (StatsDisplayPanelBE) serverLevel.getBlockEntity(pos);
        SourceConfig source = panel.registerOrUpdateSource(pos.east(3), "Stressometer");
        var store = panel.getOrCreateChannel("src_" + source.getSourceId() + "_stress", "Stress Load").getStore();
        for (int i = 0; i < 40; i++) store.addSampleDirect(100 + 80 * (float) Math.sin(i / 4.0));
        ClientScreenAccess.openStatsDisplay(panel);
        Minecraft mc = Minecraft.getInstance();
        Screen screen = assertInstanceOf(StatsDisplayScreen.class, mc.screen);
        screen.init(mc, 1280, 800);
        screen.render(recorder(), 0, 0, 0f);
        click(DRAWN.keySet().stream().filter(k -> k.startsWith("Source: ")).findFirst().orElseThrow());
        screen.render(recorder(), 0, 0, 0f);
        BlockPos at = source.getSourcePos();
        click("Stressometer @ " + at.getX() + ", " + at.getY() + ", " + at.getZ());
        screen.render(recorder(), 0, 0, 0f);
        click("Signals: 1 linked");
        screen.render(recorder(), 0, 0, 0f);
        click("Stress Load");
        screen.render(recorder(), 0, 0, 0f);
        assertNotNull(DRAWN.get("Signal: Stress Load  1/1"), () -> "the channel is shown: " + DRAWN.keySet());
        Thread.sleep(500); // past the 450 ms draw-on sweep
        screen.render(recorder(), 0, 0, 0f);

        DynamicTexture trace = assertInstanceOf(DynamicTexture.class, mc.getTextureManager()
                .getTexture(ResourceLocation.fromNamespaceAndPath("create_stats", "signal_trace_gui")));
        NativeImage image = trace.getPixels();
        int drawn = 0;
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                if ((image.getPixelRGBA(x, y) >>> 24) != 0) drawn++;
        assertTrue(drawn > image.getWidth(), "the trace is drawn across the chart, " + drawn + " pixels");
        assertTrue(drawn < image.getWidth() * image.getHeight(), "but does not fill it");
    }

    private static void aimAtStud(BlockPos pos, Direction facing, int stud) {
        double[] box = PduStuds.boxOf(facing, stud);
        Vec3 at = new Vec3(pos.getX() + (box[0] + box[2]) / 2, pos.getY() + 1, pos.getZ() + (box[1] + box[3]) / 2);
        Minecraft.getInstance().hitResult = new BlockHitResult(at, Direction.UP, pos, false);
    }

    /** Posts one after-particles frame and returns how often a drawer asked where the camera is. */
    private static int linkFrame() {
        int[] reads = {0};
        frame(RenderLevelStageEvent.Stage.AFTER_PARTICLES, new Camera() {
            @Override
            public Vec3 getPosition() {
                reads[0]++;
                return super.getPosition();
            }
        });
        return reads[0];
    }

    private static void frame(RenderLevelStageEvent.Stage stage, Camera camera) {
        GuardedBus.clearFailures();
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, null, new PoseStack(), new Matrix4f(), new Matrix4f(), 0,
                DeltaTracker.ONE, camera, null));
        assertEquals(List.of(), GuardedBus.failures());
    }

    /** A client world with a player, whose action-bar messages are recorded, beside pos and looking at it. */
    private static ClientLevel worldBeside(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(null);
        mc.level = level;
        mc.player = new LocalPlayer(mc, level, null, new GameProfile(UUID.randomUUID(), "Viewer")) {
            @Override
            public void displayClientMessage(Component message, boolean actionBar) {
                MESSAGES.add(message);
            }
        };
        mc.player.setPos(pos.getX() + 2.5, pos.getY(), pos.getZ() + 0.5);
        mc.hitResult = new BlockHitResult(Vec3.atCenterOf(pos), Direction.EAST, pos, false);
        return level;
    }

    private static void clientTick() {
        GuardedBus.clearFailures();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertEquals(List.of(), GuardedBus.failures());
    }

    /** Clicks where the label was drawn in the last frame. */
    private static void click(String label) {
        int[] at = DRAWN.get(label);
        assertNotNull(at, () -> "not drawn: " + label + " in " + DRAWN.keySet());
        Minecraft.getInstance().screen.mouseClicked(at[0] + 1, at[1] + 2, 0);
    }

    private static GuiGraphics recorder() {
        DRAWN.clear();
        return new GuiGraphics(Minecraft.getInstance(), null) {
            @Override
            public void drawCenteredString(Font font, String text, int x, int y, int color) {
                DRAWN.put(text, new int[] {x, y});
            }

            @Override
            public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
                DRAWN.put(text, new int[] {x, y});
                return super.drawString(font, text, x, y, color, dropShadow);
            }
        };
    }
}
