package com.alsator.coverage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.DebugLogging;
import com.alsator.ModConfiguration;
import com.alsator.blockentity.StatsRecorderBE;
import com.alsator.item.PilotHelmetData;
import com.alsator.item.PilotHelmetItem;
import com.alsator.network.FePowerSyncPacket;
import com.alsator.registry.ModArmInteractionPoints;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.alsator.registry.ModRecipeConditions;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmInteractionPoint;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmInteractionPointType;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.Loader;

/**
 * Startup hooks with no test of their own: the debug-log switches, the experimental recipe
 * condition, the Mechanical Arm point on the Induction Heater, the FE power events on chunk watch
 * and login, the Pilot Helmet night-vision upkeep and the recorder's CSV export.
 */
class StartupHooksTest {
    private static Loader.Report report;
    private static ServerLevel level;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
        level = report.level;
    }

    @Test
    void debugLogFamiliesWriteOnlyWhileTheirOwnSwitchIsOn() {
        var common = ModConfiguration.COMMON;
        assertEquals("", logged(() -> DebugLogging.fccInfo("fcc probe {}", 1)));
        common.fccVerboseLogging.set(true);
        try {
            assertTrue(logged(() -> DebugLogging.fccInfo("fcc probe {}", 2)).contains("fcc probe 2"));
            // The FCC switch opens no other family.
            assertEquals("", logged(() -> DebugLogging.rpmGovernorInfo("rpm probe")));
            assertEquals("", logged(() -> DebugLogging.pa("pa probe")));
        } finally {
            common.fccVerboseLogging.set(false);
        }
        common.antennaDebugLogging.set(true);
        try {
            String out = logged(() -> {
                DebugLogging.pa("pa probe {}", 3);
                DebugLogging.antennaInfo("antenna probe {}", 4);
            });
            assertTrue(out.contains("pa probe 3") && out.contains("antenna probe 4"), out);
        } finally {
            common.antennaDebugLogging.set(false);
        }
        common.rpmGovernorVerboseLogging.set(true);
        try {
            assertTrue(logged(() -> DebugLogging.rpmGovernorInfo("rpm probe {}", 5)).contains("rpm probe 5"));
        } finally {
            common.rpmGovernorVerboseLogging.set(false);
        }
    }

    @Test
    void experimentalRecipeConditionIsRegisteredAndFollowsTheConfig() {
        assertTrue(report.ids("neoforge:condition_codecs").contains("create_stats:experimental_blocks_enabled"),
                () -> String.valueOf(report.ids("neoforge:condition_codecs")));
        // A recipe file's condition object decodes through the registered codec.
        ICondition condition = ModRecipeConditions.EXPERIMENTAL_BLOCKS_ENABLED.get().codec()
                .parse(JsonOps.INSTANCE, new JsonObject()).result().orElseThrow();
        assertFalse(condition.test(ICondition.IContext.EMPTY));
        ModConfiguration.COMMON.showExperimentalBlocks.set(true);
        try {
            assertTrue(condition.test(ICondition.IContext.EMPTY));
        } finally {
            ModConfiguration.COMMON.showExperimentalBlocks.set(false);
        }
        assertFalse(condition.test(ICondition.IContext.EMPTY));
    }

    @Test
    void mechanicalArmMakesAPointOnlyOnAnInductionHeater() {
        assertTrue(report.ids("create:arm_interaction_point_type").contains("create_stats:induction_heater"),
                () -> String.valueOf(report.registries.keySet()));
        BlockPos heater = new BlockPos(300, 70, 300);
        level.setBlockAndUpdate(heater, ModBlocks.INDUCTION_HEATER.get().defaultBlockState());
        BlockPos stone = heater.east();
        level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        ArmInteractionPointType type = ModArmInteractionPoints.INDUCTION_HEATER.get();

        assertTrue(type.canCreatePoint(level, heater, level.getBlockState(heater)));
        assertFalse(type.canCreatePoint(level, stone, level.getBlockState(stone)));
        ArmInteractionPoint point = type.createPoint(level, heater, level.getBlockState(heater));
        assertSame(type, point.getType());
        assertEquals(heater, point.getPos());
    }

    @Test
    void watchingAChunkSendsItsPoweredBlocksAndLoginWarnsOnlyWhilePowerIsRequired() {
        BlockPos tower = new BlockPos(1000, 70, 1000);
        level.setBlockAndUpdate(tower, ModBlocks.STATUS_TOWER_LIGHT.get().defaultBlockState());
        List<Component> messages = new ArrayList<>();
        ServerPlayer player = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), "Watcher"),
                ClientInformation.createDefault()) {
            @Override
            public void sendSystemMessage(Component message) {
                messages.add(message);
            }
        };
        PacketDistributor.clearSent();
        NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Watch(player, level.getChunkAt(tower), level));
        List<FePowerSyncPacket> sync = PacketDistributor.sent().stream()
                .filter(s -> s.target().equals("player " + player.getUUID()))
                .map(PacketDistributor.Sent::payload)
                .filter(FePowerSyncPacket.class::isInstance).map(FePowerSyncPacket.class::cast).toList();
        assertEquals(1, sync.size(), () -> String.valueOf(PacketDistributor.sent()));
        assertEquals(tower, sync.getFirst().pos());
        assertTrue(sync.getFirst().snapshot().powerRequired());

        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertEquals(1, messages.size());
        assertTrue(messages.getFirst().getString().startsWith("[Create: S&P] "), messages.getFirst().getString());
        ModConfiguration.COMMON.creativeEnergy.set(true);
        try {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        } finally {
            ModConfiguration.COMMON.creativeEnergy.set(false);
        }
        assertEquals(1, messages.size());
    }

    @Test
    void pilotHelmetRenewsHiddenNightVisionAndPausesForALongerOne() {
        ServerPlayer pilot = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), "Pilot"),
                ClientInformation.createDefault());
        ItemStack helmet = new ItemStack(ModItems.PILOT_HELMET.get());
        PilotHelmetData data = PilotHelmetItem.getData(helmet);
        data.setNightVisionEnabled(true);
        PilotHelmetItem.setData(helmet, data);
        pilot.setItemSlot(EquipmentSlot.HEAD, helmet);
        report.server.getPlayerList().placeNewPlayer(pilot);
        try {
            // The server ticks the joined player; its tenth tick renews the helmet's effect.
            tick(10);
            MobEffectInstance nv = pilot.getEffect(MobEffects.NIGHT_VISION);
            assertNotNull(nv);
            assertEquals(220, nv.getDuration());
            assertFalse(nv.isVisible());

            // A potion's longer night vision pauses the helmet's feature on the worn stack.
            pilot.removeEffect(MobEffects.NIGHT_VISION);
            pilot.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 3600));
            tick(10);
            assertFalse(PilotHelmetItem.getData(pilot.getItemBySlot(EquipmentSlot.HEAD)).isNightVisionEnabled());
            assertEquals(3590, pilot.getEffect(MobEffects.NIGHT_VISION).getDuration());

            // Without the feature on, nothing is added.
            pilot.removeEffect(MobEffects.NIGHT_VISION);
            tick(10);
            assertNull(pilot.getEffect(MobEffects.NIGHT_VISION));
        } finally {
            report.server.getPlayerList().remove(pilot);
        }
    }

    @Test
    void recorderExportsItsSamplesToCsvOnItsAutoExportInterval() throws IOException {
        Path exports = Paths.get("create_stats", "exports");
        deleteExports(exports);
        BlockPos pos = new BlockPos(-40, 70, 900);
        level.setBlockAndUpdate(pos, ModBlocks.STATS_RECORDER.get().defaultBlockState());
        StatsRecorderBE recorder = (StatsRecorderBE) level.getBlockEntity(pos);
        recorder.onReceiveData(12.5f, com.alsator.data.MetricType.RPM, "probe");
        ModConfiguration.COMMON.csvAutoExportIntervalMinutes.set(1);
        try {
            tick(1199);
            assertEquals(1, recorder.getStore().getSampleCount());
            assertTrue(!Files.exists(exports) || listCsv(exports).isEmpty());
            tick(2);
            List<Path> files = listCsv(exports);
            assertEquals(1, files.size(), files::toString);
            assertTrue(files.getFirst().getFileName().toString().startsWith("recorder_-40_70_900_"));
            List<String> lines = Files.readAllLines(files.getFirst());
            float[] samples = recorder.getStore().getData();
            assertTrue(samples.length >= 1);
            assertEquals(samples.length + 1, lines.size());
            assertEquals("sample_index,value,metric_type", lines.getFirst());
            for (int i = 0; i < samples.length; i++) {
                assertEquals(i + "," + samples[i] + ",RPM", lines.get(i + 1));
            }
            assertEquals("0,12.5,RPM", lines.get(1));
        } finally {
            ModConfiguration.COMMON.csvAutoExportIntervalMinutes.set(0);
            deleteExports(exports);
        }
    }

    private static String logged(Runnable action) {
        PrintStream saved = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setErr(saved);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) report.server.tickServer(() -> true);
    }

    private static List<Path> listCsv(Path dir) throws IOException {
        if (!Files.exists(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> p.toString().endsWith(".csv")).toList();
        }
    }

    private static void deleteExports(Path dir) throws IOException {
        for (Path file : listCsv(dir)) Files.delete(file);
        try (Stream<Path> left = Files.exists(dir) ? Files.list(dir) : Stream.empty()) {
            if (left.findAny().isEmpty()) {
                Files.deleteIfExists(dir);
                Files.deleteIfExists(dir.getParent());
            }
        } catch (java.nio.file.DirectoryNotEmptyException kept) {
            // The folder holds other files: it stays.
        }
    }
}
