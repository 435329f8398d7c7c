package com.alsator.coverage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.VacuumCollectorBE;
import com.alsator.client.VacuumAirParticle;
import com.alsator.network.VacuumGulpPacket;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModParticles;
import com.alsator.registry.ModSounds;
import com.alsator.web.LocalWebServer;
import com.alsator.web.WebFeed;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEventListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import standin.GuardedBus;
import standin.LocalPayloadContext;
import standin.Loader;

/**
 * Client start-up hooks: the local web interface following the client's ticks and logout, a
 * vacuum gulp packet drawing its item flight and ending it with a puff of air and the gulp sound, and the
 * vacuum_air particle built through the provider VacuumClientSetup registers.
 */
@Tag("client")
class StartupClientHooksTest {
    private static final List<SoundInstance> HEARD = new ArrayList<>();

    @BeforeAll
    static void startClient() {
        Loader.start(true);
        SoundEventListener listener = (sound, events, range) -> HEARD.add(sound);
        Minecraft.getInstance().getSoundManager().addListener(listener);
    }

    @AfterEach
    void leaveTheWorld() {
        LocalWebServer.get().stop();
        Minecraft.getInstance().player = null;
        Minecraft.getInstance().level = null;
        HEARD.clear();
    }

    @Test
    void clientTicksRepublishTheWebFeedOnlyWhileServingAndLogoutStopsTheServer() {
        assertTrue(LocalWebServer.get().start());
        WebFeed.bind(null, "Panel");
        assertTrue(WebFeed.json().contains("No panel is bound"));
        for (int tick = 0; tick < 4; tick++) {
            clientTick();
        }
        assertTrue(WebFeed.json().contains("No panel is bound"), "four ticks do not rebuild");
        clientTick();
        assertTrue(WebFeed.json().contains("no longer loaded"), "the fifth tick republishes the snapshot");

        post(new ClientPlayerNetworkEvent.LoggingOut(null, null, null));
        assertFalse(LocalWebServer.get().isRunning());
        assertTrue(WebFeed.json().contains("The interface is starting"), "stopping drops the snapshot");

        WebFeed.bind(null, "Panel");
        for (int tick = 0; tick < 5; tick++) {
            clientTick();
        }
        assertTrue(WebFeed.json().contains("No panel is bound"), "a stopped server's feed is not advanced");
    }

    /** The dashboard page is the shipped one, and every field its script reads is in the snapshot a client tick published. */
    @Test
    void theDashboardPageReadsTheChannelValuesTheSnapshotCarries() throws IOException {
        ClientLevel level = new ClientLevel(null);
        Minecraft.getInstance().level = level;
        BlockPos pos = new BlockPos(4, 64, 4);
        level.setBlockAndUpdate(pos, ModBlocks.STATS_DISPLAY_PANEL.get().defaultBlockState());
        StatsDisplayPanelBE panel = (StatsDisplayPanelBE) level.getBlockEntity(pos);
        assertTrue(LocalWebServer.get().start());
        WebFeed.bind(panel, "Panel");
        panel.getOrCreateChannel("rpm", "Speed").getStore().addSampleDirect(42f);
        for (int tick = 0; tick < 5; tick++) {
            clientTick();
        }
        String url = LocalWebServer.get().url();
        String page = new String(URI.create(url).toURL().openStream().readAllBytes(), StandardCharsets.UTF_8);
        String snapshot = new String(URI.create(url.replace("/?", LocalWebServer.SNAPSHOT_PATH + "?")).toURL().openStream()
                .readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("fetch(\"api/snapshot?t=\""), "not the shipped dashboard page");
        assertTrue(snapshot.contains("\"label\":\"Speed\"") && snapshot.contains("\"value\":42"), snapshot);
        Matcher read = Pattern.compile("(?:snap(?:\\.panel)?|ch)\\.(\\w+)").matcher(page);
        while (read.find()) {
            assertTrue(snapshot.contains("\"" + read.group(1) + "\":"), "the snapshot has no " + read.group());
        }
    }

    @Test
    void aGulpFliesForSevenTicksThenPuffsAirAndPlaysTheGulpOnce() {
        TimedLevel level = new TimedLevel();
        Minecraft mc = Minecraft.getInstance();
        mc.level = level;
        mc.player = new LocalPlayer(mc, level, null, new GameProfile(UUID.randomUUID(), "Viewer"));
        Vec3 to = new Vec3(4.5, 65, 2.5);
        VacuumGulpPacket.handle(new VacuumGulpPacket(new Vec3(1.5, 64, 2.5), to, new ItemStack(Items.STONE, 5), 0x1280, 0.6f),
                new LocalPayloadContext(mc.player, PacketFlow.CLIENTBOUND));

        for (int tick = 0; tick < 4; tick++) {
            clientTick();
            level.time++;
        }
        renderAfterEntities();
        assertEquals(List.of(), HEARD, "mid-flight the item is still drawn");
        assertEquals(List.of(), level.particles);

        for (int tick = 0; tick < 4; tick++) {
            clientTick();
            level.time++;
        }
        renderAfterEntities();
        assertEquals(1, HEARD.size());
        assertEquals(ModSounds.VACUUM_GULP.get().getLocation(), HEARD.getFirst().getLocation());
        assertEquals(to.x, HEARD.getFirst().getX(), 1e-9);
        assertEquals(3, level.particles.size());
        assertTrue(level.particles.stream().allMatch(p -> p == ModParticles.VACUUM_AIR.get()));

        renderAfterEntities();
        assertEquals(1, HEARD.size(), "the finished flight is dropped");
    }

    @Test
    void aPullingCollectorsAirIsBuiltByTheRegisteredProviderAndDiesWithinItsLifetime() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(null);
        mc.level = level;
        BlockPos pos = new BlockPos(8, 64, 8);
        level.setBlockAndUpdate(pos, ModBlocks.VACUUM_COLLECTOR.get().defaultBlockState());
        VacuumCollectorBE collector = (VacuumCollectorBE) level.getBlockEntity(pos);
        CompoundTag sync = new CompoundTag();
        collector.writeClient(sync, level.registryAccess());
        sync.putInt("State", VacuumCollectorBE.State.PULL.ordinal());
        collector.readClient(sync, level.registryAccess());
        List<Particle> before = mc.particleEngine.particles();

        level.tickBlockEntities();
        List<Particle> puffs = mc.particleEngine.particles().stream().filter(p -> !before.contains(p)).toList();
        assertEquals(3, puffs.size(), "a pulling collector draws three puffs a tick");
        assertTrue(puffs.stream().allMatch(VacuumAirParticle.class::isInstance));

        mc.particleEngine.tick();
        assertTrue(puffs.stream().allMatch(Particle::isAlive), "no puff starts within reach of the mouth");
        for (int tick = 0; tick < 27; tick++) {
            mc.particleEngine.tick();
        }
        assertTrue(puffs.stream().noneMatch(Particle::isAlive), "a puff lives at most 27 ticks");
        assertTrue(mc.particleEngine.particles().stream().noneMatch(puffs::contains), "dead puffs leave the engine");
    }

    /** A client world whose clock the test moves and which records the particles added to it. */
    private static final class TimedLevel extends ClientLevel {
        long time = 100;
        final List<ParticleOptions> particles = new ArrayList<>();

        TimedLevel() {
            super(null);
        }

        @Override
        public long getGameTime() {
            return time;
        }

        @Override
        public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            particles.add(particle);
        }
    }

    private static void renderAfterEntities() {
        post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, null, new PoseStack(), null, null, 0,
                DeltaTracker.ZERO, new Camera(), null));
    }

    private static void clientTick() {
        GuardedBus.clearFailures();
        Minecraft.getInstance().tick();
        assertEquals(List.of(), GuardedBus.failures());
    }

    private static void post(net.neoforged.bus.api.Event event) {
        GuardedBus.clearFailures();
        NeoForge.EVENT_BUS.post(event);
        assertEquals(List.of(), GuardedBus.failures());
    }
}
