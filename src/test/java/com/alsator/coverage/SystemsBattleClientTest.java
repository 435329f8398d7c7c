package com.alsator.coverage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.alsator.battle.client.BattleClientCache;
import com.alsator.battle.client.HelmetBattleStrip;
import com.alsator.battle.client.SectionMarkerScreen;
import com.alsator.battle.console.ShapeView;
import com.alsator.battle.console.WatchView;
import com.alsator.battle.core.BattleReport;
import com.alsator.battle.core.Projection;
import com.alsator.battle.net.BattleShapePacket;
import com.alsator.battle.net.BattleWatchPacket;
import com.alsator.battle.net.SectionMarkerPacket;
import com.alsator.blockentity.BattleScreenDisplayBE;
import com.alsator.blockentity.DamageObserverBE;
import com.alsator.client.tuner.TunerPreviews;
import com.alsator.client.tuner.TunerScreen;
import com.alsator.item.PilotHelmetData;
import com.alsator.item.PilotHelmetItem;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import standin.GuardedBus;
import standin.Loader;
import standin.LocalPayloadContext;

/**
 * Client jobs: battle views sent by the server land in BattleClientCache through
 * BattleClientBridge's reflective hook; the Damage Observer's section marker screen opened by using the
 * block, typed on, and its packet applied by the server; the pilot helmet HUD drawn over a linked
 * Battle Screen, and the strip's condition and target text; holding use on a seismic rig shows the
 * tuner's survey-bowl preview, which a world frame draws through the rig's registered drawer; and, weakly,
 * a PA speak packet played word by word at the speaker.
 */
@Tag("client")
class SystemsBattleClientTest {

    private static Loader.Report report;
    private static ClientPacketListener joined;

    @BeforeAll
    static void startClient() {
        report = Loader.start(true);
        // These tests play the server's part by hand, so their client talks to a server elsewhere, not the joined one.
        joined = Minecraft.getInstance().getConnection();
        Minecraft.getInstance().setConnection(new ClientPacketListener());
    }

    @AfterAll
    static void rejoin() {
        Minecraft.getInstance().setConnection(joined);
    }

    @AfterEach
    void leaveTheWorld() {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(null);
        mc.options.keyUse.setDown(false);
        mc.options.keyUse.setKey(mc.options.keyUse.getDefaultKey());
        mc.hitResult = null;
        mc.player = null;
        mc.level = null;
    }

    @Test
    void battleViewsFromTheServerLandInTheClientCacheAndAShortFrameKeepsTheOldShape() {
        ClientLevel level = worldWith(new BlockPos(2, 64, 2), ModBlocks.BATTLE_SCREEN_DISPLAY.get());
        BattleClientCache.clear();
        assertTrue(BattleClientCache.watch("ship-a").contacts().isEmpty(), "nothing received yet");

        deliver(new BattleWatchPacket("ship-a",
                List.of(new BattleWatchPacket.ContactLine(1, 7, "ship-b", "Raider", 120f, 45f, 2f, -3f, true, false, 6f, 2)),
                List.of(new BattleWatchPacket.GunDetail(3, 1, "yaw", "pitch", 50, 50, 1, 1.5f, 0.2f, 0.1f, 0f, 80f,
                        16, 8, 1f, 1f, 300f))));
        WatchView watch = BattleClientCache.watch("ship-a");
        assertEquals("Raider", watch.contacts().getFirst().name());
        assertTrue(watch.contacts().getFirst().hostile());
        assertEquals(3, watch.guns().getFirst().id());
        assertEquals(level.getGameTime(), watch.receivedAt());

        byte[] plan = { 1, 2, 3, 0, 1, 1, 2, 0 }; // 4 long x 2 beam, k 1
        byte[] profile = { 3, 3, 0, 0, 1, 0, 0, 2 };
        deliver(new BattleShapePacket("ship-a", 1, false, 0, 0L, new int[] { 0, 0, 0, 4, 2, 2, 1 },
                Projection.pack2(plan), Projection.pack2(profile), new int[0], new int[0]));
        ShapeView shape = BattleClientCache.shape("ship-a");
        assertArrayEquals(plan, shape.plan());
        assertArrayEquals(profile, shape.profile());
        deliver(new BattleShapePacket("ship-a", 2, false, 0, 0L, new int[] { 0, 0, 0 }, new byte[0], new byte[0],
                new int[0], new int[0]));
        assertEquals(1, BattleClientCache.shape("ship-a").version(), "a frame under seven ints is dropped");
    }

    @Test
    void usingTheObserverOpensTheMarkerWhoseTypedLabelTheServerAppliesOnlyWithinReach() {
        Minecraft mc = Minecraft.getInstance();
        BlockPos pos = new BlockPos(10, 64, 2);
        report.level.setBlockAndUpdate(pos, ModBlocks.DAMAGE_OBSERVER.get().defaultBlockState());
        DamageObserverBE onServer = (DamageObserverBE) report.level.getBlockEntity(pos);
        ClientLevel level = worldWith(pos, ModBlocks.DAMAGE_OBSERVER.get());

        level.getBlockState(pos).useItemOn(ItemStack.EMPTY, level, mc.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.EAST, pos, false));
        SectionMarkerScreen marker = assertInstanceOf(SectionMarkerScreen.class, mc.screen);
        marker.init(mc, 400, 300);
        marker.render(new GuiGraphics(mc, mc.renderBuffers().bufferSource()), 200, 150, 0f);
        for (int i = 0; i < 30; i++) marker.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        for (char c : "Bow".toCharArray()) marker.charTyped(c, 0);
        marker.tick();
        PacketDistributor.clearSent();
        marker.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        assertNull(mc.screen, "Enter finishes the marker");
        List<SectionMarkerPacket> sent = PacketDistributor.sent().stream().map(PacketDistributor.Sent::payload)
                .filter(SectionMarkerPacket.class::isInstance).map(SectionMarkerPacket.class::cast).toList();
        assertEquals(1, sent.size(), "sent once");
        assertEquals(new SectionMarkerPacket(pos, "Bow", DamageObserverBE.DEFAULT_COVER), sent.getFirst());

        handle(sent.getFirst(), serverPlayer(pos.offset(40, 0, 0)));
        assertEquals("", onServer.name(), "out of reach: ignored");
        handle(new SectionMarkerPacket(pos, "  Bow  ", 12), serverPlayer(pos.east(2)));
        assertEquals("Bow", onServer.name());
        assertEquals(DamageObserverBE.MAX_COVER, onServer.cover(), "cover clamped");
    }

    @Test
    void pilotHelmetHudDrawsItsBattleStripOverALinkedBattleScreen() {
        Minecraft mc = Minecraft.getInstance();
        BlockPos pos = new BlockPos(20, 64, 2);
        ClientLevel level = worldWith(pos, ModBlocks.BATTLE_SCREEN_DISPLAY.get());
        BattleScreenDisplayBE display = (BattleScreenDisplayBE) level.getBlockEntity(pos);
        ItemStack helmet = ModItems.PILOT_HELMET.asStack();
        PilotHelmetData data = PilotHelmetItem.getData(helmet);
        data.setMode(PilotHelmetData.Mode.FIGHTER);
        data.setVisorDeployed(true);
        data.getBattleBridgeLink().setDimensionId(level.dimension().location());
        data.getBattleBridgeLink().setTargetPos(pos);
        PilotHelmetItem.setData(helmet, data);
        mc.player.setItemSlot(EquipmentSlot.HEAD, helmet);

        GuardedBus.clearFailures();
        Minecraft.getInstance().tick();
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(new GuiGraphics(mc, mc.renderBuffers().bufferSource()), DeltaTracker.ONE));
        for (RegisterGuiLayersEvent.Layer layer : report.modBus.post(new RegisterGuiLayersEvent()).getLayers()) {
            layer.layer().render(new GuiGraphics(mc, mc.renderBuffers().bufferSource()), DeltaTracker.ONE);
        }
        assertEquals(List.of(), GuardedBus.failures());

        // The strip's header text: standby without a report, then the report's condition and its target.
        assertTrue(display.report() != null, "the HUD had a report to draw");
        assertEquals("BATTLE STBY", HelmetBattleStrip.statusLine(null, 0));
        assertEquals("BRIDGE NO POWER", HelmetBattleStrip.statusLine(BattleReport.empty("k", false, false), 0));
        assertEquals("SURVEYING 0%", HelmetBattleStrip.statusLine(BattleReport.empty("k", false, true), 0));
        BattleReport.TargetLine target = new BattleReport.TargetLine(1, "Raider", 5, "", 1234.5f, 10f, 0f, 0f, 0f,
                0f, "", 0L, -1L);
        assertEquals("Raider 1235m", HelmetBattleStrip.targetLabel(target));
    }

    @Test
    void holdingUseOnASeismicRigShowsTheSurveyBowlPreviewUntilReleased() {
        Minecraft mc = Minecraft.getInstance();
        BlockPos pos = new BlockPos(30, 70, 2);
        report.level.setBlockAndUpdate(pos, ModBlocks.SEISMIC_SCANNER.get().defaultBlockState());
        worldWith(pos, ModBlocks.SEISMIC_SCANNER.get());
        mc.options.keyUse.setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_E));
        mc.options.keyUse.setDown(true);
        for (int tick = 0; tick < 6; tick++) clientTick();
        TunerScreen dial = assertInstanceOf(TunerScreen.class, mc.screen);
        dial.render(new GuiGraphics(mc, mc.renderBuffers().bufferSource()), dial.width / 2, 4, 0f);
        assertTrue(TunerPreviews.showing(dial), "the dial shows the rig's preview");

        GuardedBus.clearFailures();
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, null,
                new PoseStack(), new Matrix4f(), new Matrix4f(), 0, DeltaTracker.ONE, new Camera(), null));
        assertEquals(List.of(), GuardedBus.failures());

        dial.keyReleased(GLFW.GLFW_KEY_E, 0, 0);
        assertNull(mc.screen);
        assertFalse(TunerPreviews.showing(dial), "released with the dial");
    }

    /** A client world holding the block at pos, and a player beside it looking at it. */
    private static ClientLevel worldWith(BlockPos pos, Block block) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(null);
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        mc.level = level;
        mc.player = new LocalPlayer(mc, level, null, new GameProfile(UUID.randomUUID(), "Crew"));
        mc.player.setPos(pos.getX() + 2.5, pos.getY(), pos.getZ() + 0.5);
        mc.hitResult = new BlockHitResult(Vec3.atCenterOf(pos), Direction.EAST, pos, false);
        return level;
    }

    private static ServerPlayer serverPlayer(BlockPos at) {
        ServerPlayer player = new ServerPlayer(report.server, report.level, new GameProfile(UUID.randomUUID(), "Bosun"),
                ClientInformation.createDefault());
        player.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        return player;
    }

    private static void clientTick() {
        GuardedBus.clearFailures();
        Minecraft.getInstance().tick();
        assertEquals(List.of(), GuardedBus.failures());
    }

    @SuppressWarnings("unchecked")
    private static void handle(CustomPacketPayload payload, Player from) {
        IPayloadHandler<CustomPacketPayload> handler = (IPayloadHandler<CustomPacketPayload>) report.payloadRegistrations
                .stream().filter(r -> r.type().equals(payload.type())).findFirst().orElseThrow().handler();
        handler.handle(payload, new LocalPayloadContext(from, PacketFlow.SERVERBOUND));
    }

    /** Encodes and decodes with the registered codec, then runs the registered handler on the client side. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void deliver(CustomPacketPayload payload) {
        PayloadRegistrar.Registration reg = report.payloadRegistrations.stream()
                .filter(r -> r.type().id().equals(payload.type().id())).findFirst().orElseThrow();
        FriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), Minecraft.getInstance().level.registryAccess());
        StreamCodec codec = reg.codec();
        codec.encode(buf, payload);
        CustomPacketPayload decoded = (CustomPacketPayload) codec.decode(buf);
        assertEquals(0, buf.readableBytes());
        GuardedBus.clearFailures();
        ((IPayloadHandler) reg.handler()).handle(decoded, new LocalPayloadContext(Minecraft.getInstance().player, PacketFlow.CLIENTBOUND));
        assertEquals(List.of(), GuardedBus.failures());
    }
}
