package com.alsator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.client.train.ClientTrainCharge;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.network.StatsUpdatePacket;
import com.alsator.network.TrainChargeSyncPacket;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import com.alsator.aviatorhelmet.AviatorHelmetPacket;
import com.alsator.aviatorhelmet.client.AviatorHelmetKeys;
import com.alsator.battle.client.BattleKeys;
import com.alsator.battle.net.BattleKeyPacket;
import com.alsator.blockentity.MobRepellerBE;
import com.alsator.client.tuner.TunerScreen;
import com.alsator.client.tuner.TunerSurveys;
import com.alsator.driverhelmet.DriverHelmetPacket;
import com.alsator.driverhelmet.client.DriverHelmetKeys;
import com.alsator.item.PilotHelmetItem;
import com.alsator.network.PilotHelmetNightVisionTogglePacket;
import com.alsator.network.ToggleVisorPacket;
import com.alsator.network.TunerApplyPacket;
import com.alsator.network.TunerStationsPacket;
import com.alsator.network.TunerSurveyPacket;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.alsator.vccmk4.client.Vcc4Keys;
import com.alsator.vccmk4.core.Channel;
import com.alsator.vccmk4.core.KeyIds;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.simibubi.create.AllItems;

import io.netty.buffer.Unpooled;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.GuardedBus;
import standin.LocalPayloadContext;
import standin.Loader;

/**
 * The tuner's hold-to-open dial and wrench scroll (with the
 * survey and apply packets carried between client and server), the helmet keys as the client reads them each tick,
 * and server-to-client payloads carried over their codec to the handler the mod registered, which updates the
 * client's state (through the reflective StatsClientHooks where the mod uses it).
 */
@Tag("client")
class TunerKeysAndPacketsTest {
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
    void holdingUseOnARepellerOpensTheDialAndReleasingRetunesIt() {
        BlockPos pos = new BlockPos(4, 70, 4);
        ServerPlayer onServer = inWorldBeside(pos);
        Minecraft mc = Minecraft.getInstance();
        mc.options.keyUse.setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_E));
        mc.options.keyUse.setDown(true);
        PacketDistributor.clearSent();
        for (int tick = 0; tick < 6; tick++) {
            clientTick();
        }
        TunerScreen dial = assertInstanceOf(TunerScreen.class, mc.screen);

        // The hold asked for the repeller's stations; the server's answer lands in the client's survey.
        TunerSurveyPacket.handle(lastToServer(TunerSurveyPacket.class), new LocalPayloadContext(onServer, PacketFlow.SERVERBOUND));
        TunerStationsPacket answer = (TunerStationsPacket) PacketDistributor.sent().stream()
                .filter(s -> s.target().equals("player " + onServer.getUUID())).map(PacketDistributor.Sent::payload)
                .filter(p -> p instanceof TunerStationsPacket).reduce((a, b) -> b).orElseThrow();
        receive(answer, TunerStationsPacket.STREAM_CODEC);
        assertEquals(answer.stations(), TunerSurveys.of(pos));

        // One notch up on the wheel, then letting go of use commits the new range once.
        MobRepellerBE onServerBe = (MobRepellerBE) report.level.getBlockEntity(pos);
        int range = onServerBe.tunedRange();
        dial.render(new GuiGraphics(mc, mc.renderBuffers().bufferSource()), dial.width / 2, 4, 0f);
        assertTrue(dial.mouseScrolled(dial.width / 2.0, dial.height / 2.0, 0, 1));
        dial.keyReleased(GLFW.GLFW_KEY_E, 0, 0);
        assertNull(mc.screen);
        TunerApplyPacket apply = lastToServer(TunerApplyPacket.class);
        assertEquals(new TunerApplyPacket(pos, onServerBe.tunedStation(), MobRepellerBE.RANGE.step(range, 1)), apply);
        TunerApplyPacket.handle(apply, new LocalPayloadContext(onServer, PacketFlow.SERVERBOUND));
        assertEquals(apply.range(), onServerBe.tunedRange());
    }

    @Test
    void wrenchScrollOnAnAimedRepellerSendsTheNextRangeAndItsPanelDraws() {
        BlockPos pos = new BlockPos(12, 70, 4);
        inWorldBeside(pos);
        Minecraft mc = Minecraft.getInstance();
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, AllItems.WRENCH.asStack());
        clientTick();
        PacketDistributor.clearSent();
        InputEvent.MouseScrollingEvent scroll = NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0, 1, false, false, false, 0, 0));
        assertTrue(scroll.isCanceled(), "the panel takes the scroll from the hotbar");
        int range = ((MobRepellerBE) mc.level.getBlockEntity(pos)).tunedRange();
        assertEquals(MobRepellerBE.RANGE.step(range, 1), lastToServer(TunerApplyPacket.class).range());

        RegisterGuiLayersEvent layers = report.modBus.post(new RegisterGuiLayersEvent());
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("create_stats", "tuner_wrench");
        layers.getLayers().stream().filter(l -> l.id().equals(id)).findFirst().orElseThrow().layer()
                .render(new GuiGraphics(mc, mc.renderBuffers().bufferSource()), DeltaTracker.ONE);
        assertNoListenerThrew();
    }

    @Test
    void pilotHelmetKeysAskTheServerToSwitchTheWornHelmet() {
        BlockPos pos = new BlockPos(20, 70, 4);
        ServerPlayer onServer = inWorldBeside(pos);
        Minecraft mc = Minecraft.getInstance();
        PacketDistributor.clearSent();
        press(ModKeyMappings.TOGGLE_HELMET_NIGHT_VISION);
        assertTrue(toServer().isEmpty(), "no helmet, nothing to switch");

        ItemStack helmet = ModItems.PILOT_HELMET.asStack();
        mc.player.setItemSlot(EquipmentSlot.HEAD, helmet);
        onServer.setItemSlot(EquipmentSlot.HEAD, helmet);
        boolean before = PilotHelmetItem.getData(helmet).isNightVisionEnabled();
        press(ModKeyMappings.TOGGLE_HELMET_NIGHT_VISION);
        PilotHelmetNightVisionTogglePacket.handle(lastToServer(PilotHelmetNightVisionTogglePacket.class),
                new LocalPayloadContext(onServer, PacketFlow.SERVERBOUND));
        assertEquals(!before, PilotHelmetItem.getData(helmet).isNightVisionEnabled());
        press(ModKeyMappings.TOGGLE_HELMET_VISOR);
        assertInstanceOf(ToggleVisorPacket.class, toServer().getLast());
    }

    @Test
    void driverAndAviatorHelmetKeysSendTheirActionsOnlyWhileTheHelmetIsWorn() {
        inWorldBeside(new BlockPos(28, 70, 4));
        Minecraft mc = Minecraft.getInstance();
        PacketDistributor.clearSent();
        press(DriverHelmetKeys.THEME);
        press(AviatorHelmetKeys.TONE);
        assertTrue(toServer().isEmpty(), "no helmet worn");

        mc.player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModBlocks.DRIVER_HELMET.get().asItem()));
        press(DriverHelmetKeys.THEME);
        assertEquals(new DriverHelmetPacket(2), toServer().getLast());
        mc.player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModBlocks.AVIATOR_HELMET.get().asItem()));
        press(AviatorHelmetKeys.TONE);
        assertEquals(AviatorHelmetPacket.TONE, ((AviatorHelmetPacket) toServer().getLast()).action());
    }

    @Test
    void battleFireAndWeaponsKeysSendTheirActionsOnceBound() {
        inWorldBeside(new BlockPos(36, 70, 4));
        // Unbound by default; bound here as a player would.
        BattleKeys.FIRE.setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_F10));
        BattleKeys.WEAPONS.setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_F11));
        PacketDistributor.clearSent();
        press(BattleKeys.FIRE);
        press(BattleKeys.WEAPONS);
        assertEquals(List.of(new BattleKeyPacket(0, -1, "", false), new BattleKeyPacket(1, -1, "", false)),
                toServer().stream().filter(p -> p instanceof BattleKeyPacket).toList());
    }

    @Test
    void vcc4AuxKeysResolveThePressedKeyToTheirChannelAndFollowRebinding() {
        Vcc4Keys.AUX1.setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_F6));
        assertEquals(Channel.AUX1.id(), Vcc4Keys.resolve(GLFW.GLFW_KEY_F6, 0));
        assertEquals(KeyIds.key(GLFW.GLFW_KEY_F7), Vcc4Keys.resolve(GLFW.GLFW_KEY_F7, 0), "an unbound key keeps its raw id");
        Vcc4Keys.AUX1.setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_F7));
        assertEquals(Channel.AUX1.id(), Vcc4Keys.resolve(GLFW.GLFW_KEY_F7, 0));
        assertEquals(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_F7), Vcc4Keys.physical(Channel.AUX1.id()));
        assertEquals(KeyIds.key(GLFW.GLFW_KEY_F6), Vcc4Keys.resolve(GLFW.GLFW_KEY_F6, 0));
    }

    @Test
    void statsUpdateReplacesTheClientPanelsSeries() {
        BlockPos pos = new BlockPos(3, 64, 12);
        inWorldBeside(pos.west(4));
        ClientLevel level = Minecraft.getInstance().level;
        level.setBlockAndUpdate(pos, ModBlocks.STATS_DISPLAY_PANEL.get().defaultBlockState());
        StatsDisplayPanelBE panel = (StatsDisplayPanelBE) level.getBlockEntity(pos);
        panel.getStore().addSampleDirect(999f);

        TimeSeriesStore onServer = new TimeSeriesStore(16);
        onServer.setMetricType(MetricType.RPM);
        for (float rpm : new float[] { 32f, 64f, 128f }) {
            onServer.addSampleDirect(rpm);
        }
        receive(new StatsUpdatePacket(pos, onServer), StatsUpdatePacket.STREAM_CODEC);
        assertArrayEquals(new float[] { 32f, 64f, 128f }, panel.getStore().getData());
        assertEquals(MetricType.RPM, panel.getStore().getMetricType());
        // An update for a position with no panel on this client changes nothing and throws nothing.
        receive(new StatsUpdatePacket(pos.above(3), onServer), StatsUpdatePacket.STREAM_CODEC);
    }

    @Test
    void trainChargeIsHeldPerTrainUntilTheClientWorldUnloads() {
        inWorldBeside(new BlockPos(44, 70, 4));
        ClientLevel level = Minecraft.getInstance().level;
        UUID train = UUID.randomUUID();
        TrainChargeSyncPacket.Summary summary = new TrainChargeSyncPacket.Summary(train, 4_000, 16_000, -50, 2, 12);
        receive(new TrainChargeSyncPacket(summary), TrainChargeSyncPacket.STREAM_CODEC);
        assertEquals(summary, ClientTrainCharge.get(train));
        assertNull(ClientTrainCharge.get(UUID.randomUUID()));
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        assertNull(ClientTrainCharge.get(train), "a new world starts without the old trains' charge");
    }

    /** A repeller at pos on both sides, a player two blocks off on both sides, looking at it. */
    private static ServerPlayer inWorldBeside(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        report.level.setBlockAndUpdate(pos, ModBlocks.MOB_REPELLER.get().defaultBlockState());
        ClientLevel level = new ClientLevel(null);
        level.setBlockAndUpdate(pos, ModBlocks.MOB_REPELLER.get().defaultBlockState());
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Tuner");
        ServerPlayer onServer = new ServerPlayer(report.server, report.level, profile, ClientInformation.createDefault());
        onServer.setPos(pos.getX() + 2.5, pos.getY(), pos.getZ() + 0.5);
        mc.level = level;
        mc.player = new LocalPlayer(mc, level, null, profile);
        mc.player.setPos(pos.getX() + 2.5, pos.getY(), pos.getZ() + 0.5);
        mc.hitResult = new BlockHitResult(Vec3.atCenterOf(pos), Direction.EAST, pos, false);
        return onServer;
    }

    private static void clientTick() {
        GuardedBus.clearFailures();
        Minecraft.getInstance().tick();
        assertNoListenerThrew();
    }

    private static void press(KeyMapping key) {
        KeyMapping.click(key.getKey());
        clientTick();
    }

    private static void assertNoListenerThrew() {
        assertEquals(List.of(), GuardedBus.failures());
    }

    private static List<CustomPacketPayload> toServer() {
        return PacketDistributor.sent().stream().filter(s -> s.target().equals("server")).map(PacketDistributor.Sent::payload).toList();
    }

    private static <T> T lastToServer(Class<T> type) {
        return toServer().stream().filter(type::isInstance).map(type::cast).reduce((a, b) -> b).orElseThrow();
    }

    /** Writes the payload with its codec, reads it back and hands it to the registered client handler. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void receive(T payload, StreamCodec<FriendlyByteBuf, T> codec) {
        FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(wire, payload);
        T decoded = codec.decode(wire);
        IPayloadHandler<T> handler = (IPayloadHandler<T>) report.payloadRegistrations.stream()
                .filter(r -> r.type().equals(payload.type())).findFirst().orElseThrow().handler();
        GuardedBus.clearFailures();
        handler.handle(decoded, new LocalPayloadContext(Minecraft.getInstance().player, PacketFlow.CLIENTBOUND));
        assertNoListenerThrew();
    }
}
