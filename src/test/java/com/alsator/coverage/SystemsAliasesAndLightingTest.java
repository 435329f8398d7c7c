package com.alsator.coverage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.battle.BattleObserverSnapshot;
import com.alsator.battle.core.BattleReport;
import com.alsator.battle.core.BattleSystem;
import com.alsator.battle.core.GunState;
import com.alsator.battle.world.GunRecord;
import com.alsator.battle.world.LegacySnapshots;
import com.alsator.blockentity.BattleScreenDisplayBE;
import com.alsator.cinecam.CineCameraBE;
import com.alsator.cinecam.CineCameraBlock;
import com.alsator.cinecam.core.CineMode;
import com.alsator.cinecam.core.FilmFormat;
import com.alsator.cinecam.net.CineControlPacket;
import com.alsator.lighting.MasterLightingController;
import com.alsator.lighting.fixture.FixtureState;
import com.alsator.lighting.persistence.LightingSavedData;
import com.alsator.lighting.playback.PlaybackManager;
import com.alsator.lighting.program.LightingCue;
import com.alsator.lighting.program.LightingProgram;
import com.alsator.lighting.trigger.LightingTriggerBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import standin.LocalPayloadContext;
import standin.Loader;

/**
 * The Battle Screen's legacy stats-panel feed rows; old ids resolve to their new entries after the start; a slow
 * film lowers the server tick rate while it records and gives it back; and a program stored in the
 * lighting data is started by the registered Lighting Trigger on a redstone edge and played to its end.
 */
class SystemsAliasesAndLightingTest {

    private static Loader.Report report;
    private static ServerLevel level;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
        level = report.level;
    }

    @Test
    void oldStormCoilIdResolvesToTheStormCoilInTheBlockItemAndBlockEntityRegistries() {
        ResourceLocation old = ResourceLocation.fromNamespaceAndPath("create_stats", "gyroscope_core");
        assertSame(ModBlocks.STORM_COIL.get(), BuiltInRegistries.BLOCK.get(old));
        assertSame(ModBlocks.STORM_COIL.get().asItem(), BuiltInRegistries.ITEM.get(old));
        assertSame(ModBlockEntities.STORM_COIL.get(), BuiltInRegistries.BLOCK_ENTITY_TYPE.get(old));
        assertFalse(BuiltInRegistries.BLOCK.keySet().contains(old), "an alias is no entry of its own");
    }

    @Test
    void aStackSavedAsTheFactoryManualLoadsAsTheStudentsManual() {
        CompoundTag saved = new CompoundTag();
        saved.putString("id", "create_stats:factory_manual");
        saved.putInt("count", 1);
        ItemStack stack = ItemStack.parseOptional(level.registryAccess(), saved);
        assertTrue(stack.is(ModItems.STUDENTS_MANUAL.get()), stack.toString());
    }

    @Test
    void aQuarterSpeedFilmSlowsTheServerWhileItRecordsAndAnotherCameraFindsItBusy() {
        BlockPos first = camera(new BlockPos(600, 70, 600));
        BlockPos second = camera(new BlockPos(620, 70, 600));
        ServerPlayer stranger = operator(second, "Stranger");
        ServerPlayer op = operator(first, "Director");
        report.server.getPlayerList().op(op.getGameProfile());
        float normal = report.server.tickRateManager().tickrate();

        // Not an operator: refused, the rate stays.
        record(stranger, second, true);
        assertEquals(normal, report.server.tickRateManager().tickrate());

        record(op, first, true);
        assertTrue(((CineCameraBE) level.getBlockEntity(first)).recording());
        assertEquals(5.0f, report.server.tickRateManager().tickrate(), 1e-4, "20 x 1/4");

        // A second camera, even for the operator, finds the rate held.
        record(stranger, second, false);
        record(op, second, true);
        assertEquals(5.0f, report.server.tickRateManager().tickrate(), 1e-4);
        record(op, second, false);
        assertEquals(5.0f, report.server.tickRateManager().tickrate(), 1e-4, "only the holder gives it back");

        record(op, first, false);
        assertEquals(normal, report.server.tickRateManager().tickrate());
    }

    @Test
    void aRisingEdgeOnTheTriggerStartsItsStoredProgramWhichPlaysToItsEnd() {
        FixtureState look = new FixtureState();
        LightingProgram program = new LightingProgram("Finale");
        program.addCue(new LightingCue(0.5f, "stage", look));
        LightingSavedData data = LightingSavedData.get(level);
        data.saveProgram(program);
        float duration = program.getTotalDurationSeconds();

        BlockPos pos = new BlockPos(640, 70, 600);
        level.setBlockAndUpdate(pos, ModBlocks.LIGHTING_TRIGGER.get().defaultBlockState());
        LightingTriggerBE trigger = assertInstanceOf(LightingTriggerBE.class, level.getBlockEntity(pos));
        trigger.setTriggerMode("RISING_EDGE");
        trigger.setAction("START_PROGRAM");
        trigger.setTargetProgramId(program.getId());
        trigger.setCooldownSeconds(0);

        // The block hands its neighbour signal to the BE; the stand-in redstone block emits no signal, so the edge
        // is given as the block's neighborChanged gives it.
        trigger.updateRedstoneState(true);
        assertTrue(PlaybackManager.isProgramRunning(program.getId()), "started by the rising edge");

        // The program is kept by the saved data across a save and load.
        LightingSavedData loaded = LightingSavedData.load(data.save(new CompoundTag(), level.registryAccess()),
                level.registryAccess());
        assertNotNull(loaded.getProgram(program.getId()));
        assertEquals(duration, loaded.getProgram(program.getId()).getTotalDurationSeconds(), 1e-4);

        assertEquals(1.5f, duration, 1e-4, "last cue at 0.5 s plus its 1 s transition");
        for (int i = 0; i < 20; i++) PlaybackManager.tick(level); // 1 s
        assertTrue(PlaybackManager.isProgramRunning(program.getId()), "still inside its duration");
        for (int i = 0; i < 20; i++) PlaybackManager.tick(level); // 2 s
        assertTrue(PlaybackManager.isProgramRunning(program.getId()), "a looping program wraps round");
        program.setLoop(false);
        for (int i = 0; i < 30; i++) PlaybackManager.tick(level);
        assertFalse(PlaybackManager.isProgramRunning(program.getId()), "a program without loop ends");

        // Falling edge in rising mode does nothing; a blackout trigger toggles the master blackout.
        trigger.setAction("BLACKOUT");
        boolean blackout = MasterLightingController.isBlackoutActive();
        trigger.updateRedstoneState(false);
        assertEquals(blackout, MasterLightingController.isBlackoutActive());
        trigger.updateRedstoneState(true);
        assertEquals(!blackout, MasterLightingController.isBlackoutActive());
    }

    @Test
    void aProgramPlaysUntilAnEarlierCuesLongTransitionEnds() {
        LightingProgram program = new LightingProgram("Long fade");
        LightingCue fade = new LightingCue(0f, "stage", new FixtureState());
        fade.transitionSeconds = 4f;
        program.addCue(fade);
        program.addCue(new LightingCue(1f, "stage", new FixtureState()));
        program.setLoop(false);
        PlaybackManager.startProgram(program);
        for (int i = 0; i < 60; i++) PlaybackManager.tick(level); // 3 s
        assertTrue(PlaybackManager.isProgramRunning(program.getId()), "the fade from 0 s runs to 4 s");
        for (int i = 0; i < 30; i++) PlaybackManager.tick(level); // 4.5 s
        assertFalse(PlaybackManager.isProgramRunning(program.getId()));
    }

    @Test
    void theBattleScreensLegacyFeedGivesSurveyedSystemsAndEachGunARow() {
        BlockPos pos = new BlockPos(660, 70, 600);
        level.setBlockAndUpdate(pos, ModBlocks.BATTLE_SCREEN_DISPLAY.get().defaultBlockState());
        BattleScreenDisplayBE screen = (BattleScreenDisplayBE) level.getBlockEntity(pos);
        assertEquals(List.of(), screen.getBattleFeedSnapshots(), "no surveyed reference, no rows");

        List<BattleReport.SystemLine> systems = new ArrayList<>();
        for (BattleSystem system : BattleSystem.values()) {
            systems.add(system == BattleSystem.HULL ? new BattleReport.SystemLine(30, 40)
                    : system == BattleSystem.LIFT ? new BattleReport.SystemLine(5, 5) : new BattleReport.SystemLine(0, 0));
        }
        List<BattleReport.GunLine> guns = List.of(
                new BattleReport.GunLine(1, "Port gun", GunState.DOWN.ordinal(), 0, GunRecord.KIND_AUTO, 12000, 0f, 0f,
                        0, 0f, 0f, "", null, BattleReport.GunLine.NO_MOUNT),
                new BattleReport.GunLine(2, "Bow gun", GunState.LOADING.ordinal(), 0, GunRecord.KIND_BIG, 1, 0f, 0f,
                        0, 0f, 0f, "", null, BattleReport.GunLine.NO_MOUNT));
        BattleReport surveyed = new BattleReport("ship", false, "Kestrel", true, true,
                0L, -1, 0L, 45, 10,
                0, 3, 0, false,
                0, 0, 33, 0,
                0, 0, systems,
                List.of(), -1L, "",
                List.of(), List.of(),
                0, 0, new byte[0], "",
                0, -1L,
                false, false, BattleReport.TargetLine.NONE,
                guns, guns.size(), -1L, "");

        List<BattleObserverSnapshot> rows = LegacySnapshots.from(surveyed, pos, "overworld", 77L);
        assertEquals(List.of("Hull", "Lift", "Port gun", "Bow gun"), rows.stream().map(BattleObserverSnapshot::name).toList());
        assertEquals(75.0, rows.get(0).healthPercent(), 1e-9);
        assertEquals(3, rows.get(0).newBlocks(), "new blocks only on the hull row");
        assertEquals(0.0, rows.get(2).healthPercent(), "a DOWN gun is lost");
        assertEquals("DAMAGED", rows.get(2).weapon().readiness());
        assertEquals(9998, rows.get(2).weapon().ammoRounds(), "autocannon rounds are capped");
        assertEquals("LOADING", rows.get(3).weapon().readiness());
        assertEquals("LOADED", rows.get(3).weapon().loadedState());
    }

    /** A powered tripod in film mode at quarter speed. */
    private static BlockPos camera(BlockPos pos) {
        level.setBlockAndUpdate(pos, ModBlocks.CINE_CAMERA.get().defaultBlockState());
        level.setBlockAndUpdate(pos.above(),
                ModBlocks.CINE_CAMERA.get().defaultBlockState().setValue(CineCameraBlock.HALF, DoubleBlockHalf.UPPER));
        CineCameraBE camera = (CineCameraBE) level.getBlockEntity(pos);
        for (int i = 0; i < 3; i++) {
            camera.feConsumer().receiveEnergy(100_000, false);
            level.tick(() -> true);
        }
        assertTrue(camera.runs(), "powered");
        camera.setMode(CineMode.FILM.ordinal());
        camera.setFilmFormat((camera.filmFormat() & ~(0xF << 16)) | (FilmFormat.Speed.SLOW_QUARTER.ordinal() << 16));
        assertSame(FilmFormat.Speed.SLOW_QUARTER, camera.filmSpeed());
        return pos;
    }

    private static ServerPlayer operator(BlockPos camera, String name) {
        ServerPlayer player = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), name),
                ClientInformation.createDefault());
        player.setPos(camera.getX() + 1.5, camera.getY(), camera.getZ() + 0.5);
        report.server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** The RECORD control a player sends from the camera's menu. */
    @SuppressWarnings("unchecked")
    private static void record(ServerPlayer player, BlockPos pos, boolean on) {
        player.setPos(pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5);
        CustomPacketPayload packet = CineControlPacket.of(pos, CineControlPacket.RECORD, on ? 1f : 0f, 0f);
        IPayloadHandler<CustomPacketPayload> handler = (IPayloadHandler<CustomPacketPayload>) report.payloadRegistrations
                .stream().filter(r -> r.type().equals(packet.type())).findFirst().orElseThrow().handler();
        handler.handle(packet, new LocalPayloadContext(player, PacketFlow.SERVERBOUND));
    }
}
