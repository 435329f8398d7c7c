package com.alsator.coverage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.alsator.ModConfiguration;
import com.alsator.block.ContactorBlock;
import com.alsator.block.StageLightBlock;
import com.alsator.blockentity.AirFryerBE;
import com.alsator.blockentity.StageLightBE;
import com.alsator.blockentity.SwitchBE;
import com.alsator.blockentity.VacuumCollectorBE;
import com.alsator.book.screen.StudentsManualScreen;
import com.alsator.client.AirFryerSoundInstance;
import com.alsator.client.CreateStatsGuiScale;
import com.alsator.client.PaVoicePlayer;
import com.alsator.client.ProductionDetectorScreen;
import com.alsator.client.VacuumSoundInstance;
import com.alsator.contactor.ContactorStuds;
import com.alsator.dynlight.DynamicLightField;
import com.alsator.dynlight.EmissionPlan;
import com.alsator.factorylogic.MachineSelectionCardData;
import com.alsator.item.MachineSelectionCardItem;
import com.alsator.network.PaSpeakPacket;
import com.alsator.power.PduStuds;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.alsator.registry.ModSounds;
import com.alsator.util.CopyableSettings;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;
import com.simibubi.create.CreateClient;
import com.simibubi.create.content.equipment.clipboard.ClipboardContent;
import com.simibubi.create.content.equipment.clipboard.ClipboardOverrides;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import net.createmod.catnip.outliner.AABBOutline;
import net.createmod.catnip.outliner.Outliner;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEventListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import standin.GuardedBus;
import standin.Loader;
import standin.LocalPayloadContext;

/**
 * The production detector screen opened by using the
 * block on the client, the lamp item tint, the clipboard hover tip, the contactor wiring guide, the selection
 * card's area preview, PA voice playback, the vacuum hum and the air fryer sound picked from their synced state,
 * the dynamic-light field's reconciliation maths and a lit stage light read back through the client light engine;
 * and the switch link visualiser, the copper-wire stud picker and the GUI-scale cap.
 */
@Tag("client")
class ClientHandlersTest {
    private static Loader.Report report;
    private static final List<SoundInstance> HEARD = new ArrayList<>();
    /** The action-bar and chat messages the player was shown. */
    private static final List<Component> MESSAGES = new ArrayList<>();
    /** The level and player the client joined with, put back after each test. */
    private static ClientLevel joined;
    private static LocalPlayer joinedPlayer;

    @BeforeAll
    static void startClient() {
        report = Loader.start(true);
        joined = Minecraft.getInstance().level;
        joinedPlayer = Minecraft.getInstance().player;
        SoundEventListener listener = (sound, events, range) -> HEARD.add(sound);
        Minecraft.getInstance().getSoundManager().addListener(listener);
    }

    @AfterEach
    void leaveTheWorld() {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(null);
        mc.hitResult = null;
        mc.player = joinedPlayer;
        mc.level = joined;
        HEARD.clear();
        MESSAGES.clear();
    }

    @Test
    void usingTheProductionDetectorOnTheClientOpensItsScreen() {
        BlockPos pos = new BlockPos(2, 64, 2);
        ClientLevel level = worldBeside(pos, 2.5);
        level.setBlockAndUpdate(pos, ModBlocks.PRODUCTION_DETECTOR.get().defaultBlockState());
        Minecraft mc = Minecraft.getInstance();
        level.getBlockState(pos).useItemOn(ItemStack.EMPTY, level, mc.player, InteractionHand.MAIN_HAND, (BlockHitResult) mc.hitResult);
        ProductionDetectorScreen screen = assertInstanceOf(ProductionDetectorScreen.class, mc.screen);
        screen.render(new GuiGraphics(mc, null), 10, 10, 0f);
        screen.tick();
    }

    @Test
    void lampItemsTakeTheWhiteDyeTintOnLayerZeroOnly() {
        var colors = report.modBus.post(new RegisterColorHandlersEvent.Item()).getItemColors();
        ItemStack lamp = new ItemStack(ModBlocks.PENDANT_LAMP.get().asItem());
        assertEquals(DyeColor.WHITE.getTextureDiffuseColor() | 0xFF000000, colors.getColor(lamp, 0));
        assertEquals(-1, colors.getColor(lamp, 1));
        assertEquals(-1, colors.getColor(new ItemStack(ModBlocks.STATS_DISPLAY_PANEL.get().asItem()), 0), "only lamps are tinted");
    }

    @Test
    void aCardWithOneCornerPreviewsTheAreaToTheHoveredBlockAndRedWhenTooLarge() {
        BlockPos hovered = new BlockPos(10, 64, 2);
        ClientLevel level = worldBeside(hovered, 2.5);
        ItemStack card = new ItemStack(ModItems.MACHINE_SELECTION_CARD.get());
        MachineSelectionCardData data = MachineSelectionCardItem.getData(card);
        data.startAreaSelection(hovered.offset(-3, 0, -3), level.dimension().location());
        MachineSelectionCardItem.setData(card, data);
        Minecraft.getInstance().player.setItemInHand(InteractionHand.MAIN_HAND, card);
        clientTick();
        AABBOutline preview = preview();
        assertEquals(data.getSelectionBounds(hovered), preview.getBounds());
        assertEquals(0x68C586, preview.getParams().getColor().getRGB() & 0xFFFFFF);

        data.startAreaSelection(hovered.offset(-40, -20, -40), level.dimension().location());
        MachineSelectionCardItem.setData(card, data);
        clientTick();
        assertEquals(0xFF5A5A, preview().getParams().getColor().getRGB() & 0xFFFFFF, "an area over 4096 blocks shows red");

        Minecraft.getInstance().player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        clientTick();
        assertTrue(Outliner.getInstance().getOutlines().values().stream().noneMatch(e -> e.getOutline() instanceof AABBOutline),
                "putting the card away removes the preview");
    }

    @Test
    void aPaSentenceIsSpokenAtTheBlockClipByClipFadedByDistance() {
        BlockPos speaker = new BlockPos(20, 64, 2);
        worldBeside(speaker, 8.5);
        PaSpeakPacket.handle(new PaSpeakPacket(speaker, List.of("attention", "report"), 0, true, 1f, 1f, 16),
                new LocalPayloadContext(Minecraft.getInstance().player, PacketFlow.CLIENTBOUND));
        assertEquals(speaker, PaVoicePlayer.speakingAt());
        clientTick();
        assertEquals(1, HEARD.size());
        SoundInstance first = HEARD.getFirst();
        assertEquals(ModSounds.voiceClip("attention").getLocation(), first.getLocation());
        assertEquals(speaker.getX() + 0.5, first.getX(), 1e-9);
        // Eight blocks out of a reach of sixteen: 1 - 0.55 * 0.5 of the configured volume.
        assertEquals(ModConfiguration.CLIENT.paVoiceVolume.get() * 0.725, first.getVolume(), 1e-4);
        for (int tick = 0; tick < 11; tick++) {
            clientTick();
        }
        assertEquals(1, HEARD.size(), "the next clip is due thirteen ticks after the packet");
        clientTick();
        assertEquals(ModSounds.voiceClip("report").getLocation(), HEARD.getLast().getLocation());
        assertFalse(PaVoicePlayer.isSpeaking());
    }

    @Test
    void aSentenceArrivingWhileAnotherIsSpokenWaitsForItsLastClip() {
        BlockPos speaker = new BlockPos(46, 64, 2);
        worldBeside(speaker, 2.5);
        PaSpeakPacket.handle(new PaSpeakPacket(speaker, List.of("attention", "report"), 0, true, 1f, 1f, 16),
                new LocalPayloadContext(Minecraft.getInstance().player, PacketFlow.CLIENTBOUND));
        clientTick();
        PaSpeakPacket.handle(new PaSpeakPacket(speaker, List.of("attention"), 0, false, 1f, 1f, 16),
                new LocalPayloadContext(Minecraft.getInstance().player, PacketFlow.CLIENTBOUND));
        for (int tick = 0; tick < 12; tick++) {
            clientTick();
        }
        assertEquals(2, HEARD.size(), "the second sentence does not play over the end of the first");
        for (int tick = 0; tick < 13; tick++) {
            clientTick();
        }
        assertEquals(3, HEARD.size());
    }

    @Test
    void aCookingAirFryerStartsOneFanSoundFromItsSyncedState() {
        BlockPos pos = new BlockPos(30, 64, 2);
        ClientLevel level = worldBeside(pos, 2.5);
        level.setBlockAndUpdate(pos, ModBlocks.AIR_FRYER.get().defaultBlockState());
        AirFryerBE fryer = (AirFryerBE) level.getBlockEntity(pos);
        level.tickBlockEntities();
        assertEquals(List.of(), HEARD, "an idle fryer is silent");
        CompoundTag sync = new CompoundTag();
        sync.putBoolean("Running", true);
        sync.putBoolean("Paused", false);
        fryer.handleUpdateTag(sync, level.registryAccess());
        level.tickBlockEntities();
        level.tickBlockEntities();
        assertEquals(1, HEARD.size());
        assertInstanceOf(AirFryerSoundInstance.class, HEARD.getFirst());
    }

    @Test
    void anAirFryerStartsItsFanSoundAgainAfterTheSoundManagerDropsIt() {
        BlockPos pos = new BlockPos(30, 64, 6);
        ClientLevel level = worldBeside(pos, 2.5);
        level.setBlockAndUpdate(pos, ModBlocks.AIR_FRYER.get().defaultBlockState());
        AirFryerBE fryer = (AirFryerBE) level.getBlockEntity(pos);
        CompoundTag sync = new CompoundTag();
        sync.putBoolean("Running", true);
        sync.putBoolean("Paused", false);
        fryer.handleUpdateTag(sync, level.registryAccess());
        level.tickBlockEntities();
        level.tickBlockEntities();
        assertEquals(1, HEARD.size());
        Minecraft.getInstance().getSoundManager().stop();
        level.tickBlockEntities();
        assertEquals(2, HEARD.size(), "the fan sound starts again once all sounds are stopped");
        assertInstanceOf(AirFryerSoundInstance.class, HEARD.getLast());
    }

    @Test
    void aPullingVacuumCollectorHumsOnceAtAPitchSetByItsReach() {
        BlockPos pos = new BlockPos(60, 64, 2);
        ClientLevel level = worldBeside(pos, 2.5);
        level.setBlockAndUpdate(pos, ModBlocks.VACUUM_COLLECTOR.get().defaultBlockState());
        VacuumCollectorBE collector = (VacuumCollectorBE) level.getBlockEntity(pos);
        level.tickBlockEntities();
        assertEquals(List.of(), HEARD, "a stopped collector is silent");
        CompoundTag sync = new CompoundTag();
        collector.writeClient(sync, level.registryAccess());
        sync.putInt("State", VacuumCollectorBE.State.PULL.ordinal());
        collector.readClient(sync, level.registryAccess());
        level.tickBlockEntities();
        level.tickBlockEntities();
        assertEquals(1, HEARD.size());
        VacuumSoundInstance hum = assertInstanceOf(VacuumSoundInstance.class, HEARD.getFirst());
        assertEquals(0.55f + collector.radius() * 0.03f, hum.getPitch(), 1e-5);
    }

    @Test
    void aVacuumHumTheSoundEngineDroppedStartsAgain() {
        BlockPos pos = new BlockPos(66, 64, 2);
        ClientLevel level = worldBeside(pos, 2.5);
        level.setBlockAndUpdate(pos, ModBlocks.VACUUM_COLLECTOR.get().defaultBlockState());
        VacuumCollectorBE collector = (VacuumCollectorBE) level.getBlockEntity(pos);
        CompoundTag sync = new CompoundTag();
        collector.writeClient(sync, level.registryAccess());
        sync.putInt("State", VacuumCollectorBE.State.PULL.ordinal());
        collector.readClient(sync, level.registryAccess());
        level.tickBlockEntities();
        assertEquals(1, HEARD.size());
        // A sound reload stops every sound without ticking it.
        Minecraft.getInstance().getSoundManager().stop();
        level.tickBlockEntities();
        assertEquals(2, HEARD.size(), "the hum starts again");
    }

    @Test
    void theLightPlanTurnsStaleCellsOffFirstWithinItsBudgetAndTheFieldOnlyBrightens() {
        long stale = BlockPos.asLong(0, 64, 0);
        long near = BlockPos.asLong(1, 64, 0);
        long far = BlockPos.asLong(30, 64, 0);
        Long2ByteOpenHashMap emitted = new Long2ByteOpenHashMap();
        emitted.put(stale, (byte) 9);
        Long2ByteOpenHashMap desired = new Long2ByteOpenHashMap();
        EmissionPlan.mergeMax(desired, near, 12);
        EmissionPlan.mergeMax(desired, near, 7);
        EmissionPlan.mergeMax(desired, far, 20);
        EmissionPlan.Step step = EmissionPlan.plan(emitted, desired, 0, 64, 0, 64, 2);
        assertArrayEquals(new long[] {stale, near}, step.changed());
        assertEquals(1, step.deferred());
        assertEquals(12, step.next().get(near));
        assertFalse(step.next().containsKey(stale));
        EmissionPlan.Step rest = EmissionPlan.plan(step.next(), desired, 0, 64, 0, 64, 2);
        assertEquals(15, rest.next().get(far), "levels clamp to 15");

        Object engine = new Object();
        DynamicLightField.bind(engine);
        DynamicLightField.publish(rest.next());
        assertEquals(12, DynamicLightField.emission(engine, near, 3));
        assertEquals(14, DynamicLightField.emission(engine, near, 14), "the field never dims a brighter block");
        assertEquals(3, DynamicLightField.emission(new Object(), near, 3), "another engine reads only its baked light");
    }

    @Test
    void aLitStageLightRaisesTheBlockLightTheClientEngineAnswersAlongItsBeam() {
        BlockPos pos = new BlockPos(2, 64, 2);
        ClientLevel level = worldBeside(pos, 2.5);
        level.setBlockAndUpdate(pos, ModBlocks.STAGE_LIGHT.get().defaultBlockState().setValue(StageLightBlock.LIT, true));
        // The beam points up and pools on the ceiling five blocks over the light.
        level.setBlockAndUpdate(pos.above(5), Blocks.STONE.defaultBlockState());
        ((StageLightBE) level.getBlockEntity(pos)).initialize();
        clientTick();
        long far = DynamicLightField.cells().keySet().longStream()
                .filter(cell -> BlockPos.of(cell).distManhattan(pos) > 3).findFirst().orElseThrow();
        assertEquals(DynamicLightField.cells().get(far), level.getBrightness(LightLayer.BLOCK, BlockPos.of(far)),
                "the beam's painted level, where the block light alone is dark");
        assertTrue(DynamicLightField.asked(), "the light engine asked the dynamic field");
    }

    @Test
    void aLitStageLightPlacedOnTheServerTicksItselfIntoTheClientsDynamicLightField() {
        ServerLevel server = report.level;
        ClientLevel level = Minecraft.getInstance().level;
        BlockPos pos = new BlockPos(-9, 66, 11);
        server.setBlockAndUpdate(pos, ModBlocks.STAGE_LIGHT.get().defaultBlockState().setValue(StageLightBlock.LIT, true));
        // The beam points up and pools under a ceiling five blocks over the light.
        server.setBlockAndUpdate(pos.above(5), Blocks.STONE.defaultBlockState());
        for (int tick = 0; tick < 3; tick++) {
            clientTick();
        }
        BlockPos pool = pos.above(4);
        assertEquals(15, DynamicLightField.cells().get(pool.asLong()));
        assertTrue(level.getBrightness(LightLayer.BLOCK, pool) > 15 - 4, "brighter than the light's own block light four blocks up");
        server.setBlockAndUpdate(pos.above(5), Blocks.AIR.defaultBlockState());
        server.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        clientTick();
    }

    @Test
    void holdingCopperWireOutlinesAContactorsSixStudsAndHighlightsTheAimedOne() {
        BlockPos pos = new BlockPos(40, 64, 2);
        ClientLevel level = worldBeside(pos, 2.5);
        level.setBlockAndUpdate(pos, ModBlocks.CONTACTOR.get().defaultBlockState());
        Direction facing = level.getBlockState(pos).getValue(ContactorBlock.FACING);
        Vec3 stud = ContactorStuds.box(facing, ContactorBlock.spin(level.getBlockState(pos)), 0).move(pos.getX(), pos.getY(), pos.getZ()).getCenter();
        Minecraft mc = Minecraft.getInstance();
        mc.hitResult = new BlockHitResult(stud, Direction.EAST, pos, false);
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.COPPER_WIRE.get()));
        clientTick();
        List<AABBOutline> studs = Outliner.getInstance().getOutlines().values().stream().map(e -> e.getOutline())
                .filter(o -> o instanceof AABBOutline b && b.getBounds().intersects(new AABB(pos))).map(AABBOutline.class::cast).toList();
        assertEquals(6, studs.size());
        assertEquals(1, studs.stream().filter(o -> o.getParams().getHighlightedFace() == facing).count(), "only the aimed stud is highlighted");
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        clientTick();
        assertTrue(Outliner.getInstance().getOutlines().values().stream()
                .noneMatch(e -> e.getOutline() instanceof AABBOutline b && b.getBounds().intersects(new AABB(pos))), "putting the wire away drops the outlines");
    }

    @Test
    void aClipboardOverACopyableBlockTipsCopyAndOnlyPastesWhatItHolds() {
        BlockPos pos = new BlockPos(50, 64, 2);
        ClientLevel level = worldBeside(pos, 2.5);
        level.setBlockAndUpdate(pos, ModBlocks.STATUS_TOWER_LIGHT.get().defaultBlockState());
        CopyableSettings tower = (CopyableSettings) level.getBlockEntity(pos);
        ItemStack clipboard = AllBlocks.CLIPBOARD.asStack();
        clipboard.set(AllDataComponents.CLIPBOARD_CONTENT, new ClipboardContent(ClipboardOverrides.ClipboardType.EMPTY, Optional.empty()));
        Minecraft.getInstance().player.setItemInHand(InteractionHand.MAIN_HAND, clipboard);
        clientTick();
        assertEquals(List.of("create.clipboard.actions", "create.clipboard.to_copy"), tipKeys());

        CompoundTag settings = new CompoundTag();
        assertTrue(tower.writeToClipboard(level.registryAccess(), settings, Direction.EAST));
        CompoundTag copied = new CompoundTag();
        copied.put(tower.getClipboardKey(), settings);
        clipboard.set(AllDataComponents.CLIPBOARD_CONTENT, new ClipboardContent(ClipboardOverrides.ClipboardType.WRITTEN, Optional.of(copied)));
        clientTick();
        assertEquals(List.of("create.clipboard.actions", "create.clipboard.to_copy", "create.clipboard.to_paste"), tipKeys());
    }

    @Test
    void theWrenchShowsTheAimedSwitchsLinksAndTheCardShowsTheWholeWeb() {
        BlockPos switchPos = new BlockPos(2, 64, 2);
        BlockPos lampPos = switchPos.north(3);
        ClientLevel level = worldBeside(switchPos, 2.5);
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
        ClientLevel level = worldBeside(pos, 2.5);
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
    void aJoinEscapeFileOfCommentsOnlyPressesNothing() throws IOException {
        Path file = FMLPaths.CONFIGDIR.get().resolve("create_stats-join-escape.txt");
        Files.writeString(file, "# nothing to send\n");
        List<Object> sent = new ArrayList<>();
        ClientPacketListener connection = new ClientPacketListener() {
            @Override
            public void send(Packet<?> packet) {
                sent.add(packet);
            }
        };
        try {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(null, new LocalPlayer(Minecraft.getInstance(),
                    new ClientLevel(null), connection, new GameProfile(UUID.randomUUID(), "Rider")), null));
        } finally {
            Files.delete(file);
        }
        assertEquals(List.of(), sent, "no sneak pressed");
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

    private static List<String> tipKeys() {
        return CreateClient.VALUE_SETTINGS_HANDLER.getLastHoverTip().stream().map(c -> c.getString()).toList();
    }

    private static AABBOutline preview() {
        return Outliner.getInstance().getOutlines().values().stream().map(e -> e.getOutline())
                .filter(o -> o instanceof AABBOutline).map(AABBOutline.class::cast).findFirst().orElseThrow();
    }

    /** A client world with a player standing dx blocks east of pos, looking at it. */
    private static ClientLevel worldBeside(BlockPos pos, double dx) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(null);
        mc.level = level;
        mc.player = new LocalPlayer(mc, level, null, new GameProfile(UUID.randomUUID(), "Viewer")) {
            @Override
            public void displayClientMessage(Component message, boolean actionBar) {
                MESSAGES.add(message);
                super.displayClientMessage(message, actionBar);
            }
        };
        mc.player.setPos(pos.getX() + dx, pos.getY(), pos.getZ() + 0.5);
        mc.hitResult = new BlockHitResult(Vec3.atCenterOf(pos), Direction.EAST, pos, false);
        return level;
    }

    private static void clientTick() {
        GuardedBus.clearFailures();
        Minecraft.getInstance().tick();
        assertEquals(List.of(), GuardedBus.failures());
    }
}
