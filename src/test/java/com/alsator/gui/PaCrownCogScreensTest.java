package com.alsator.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.SparkCrownBE;
import com.alsator.chunkloader.core.CrownRegion;
import com.alsator.chunkloader.map.CrownMapView;
import com.alsator.chunkloader.net.CrownMapRequestPacket;
import com.alsator.chunkloader.net.CrownPickPacket;
import com.alsator.data.MemoryCogData;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.gui.crown.CrownMapScreen;
import com.alsator.network.CogDataPacket;
import com.alsator.network.PaActionPacket;
import com.alsator.network.PaSnapshotPacket;
import com.alsator.network.RequestCogDataPacket;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import standin.LocalPayloadContext;
import standin.Loader;

/**
 * The PA console (opened by the announcement computer's use through its snapshot packet), the spark
 * crown chunk map (opened by the crown's use on the client) and the memory-cog dashboard (opened by the cog data
 * the server sends back for a request).
 */
@Tag("client")
class PaCrownCogScreensTest {

    private static Loader.Report report;
    private static LocalPlayer player;
    private static ServerPlayer serverPlayer;
    private static ClientPacketListener joined;

    @BeforeAll
    static void startClient() {
        report = Loader.start(true);
        Minecraft mc = Minecraft.getInstance();
        // These tests play the server's part by hand, so their client talks to a server elsewhere, not the joined one.
        joined = mc.getConnection();
        mc.setConnection(new ClientPacketListener());
        mc.level = new ClientLevel(null);
        UUID id = UUID.randomUUID();
        player = new LocalPlayer(mc, mc.level, null, new GameProfile(id, "Announcer"));
        mc.player = player;
        serverPlayer = new ServerPlayer(report.server, report.level, new GameProfile(id, "Announcer"), ClientInformation.createDefault());
    }

    @AfterAll
    static void rejoin() {
        Minecraft.getInstance().setConnection(joined);
    }

    @SuppressWarnings("unchecked")
    private static void deliver(CustomPacketPayload payload, Player to, PacketFlow flow) {
        IPayloadHandler<CustomPacketPayload> handler = (IPayloadHandler<CustomPacketPayload>) report.payloadRegistrations
                .stream().filter(r -> r.type().equals(payload.type())).findFirst().orElseThrow().handler();
        handler.handle(payload, new LocalPayloadContext(to, flow));
    }

    private static <T extends CustomPacketPayload> List<T> sent(Class<T> type, int from) {
        List<PacketDistributor.Sent> sent = PacketDistributor.sent();
        return sent.subList(from, sent.size()).stream().map(PacketDistributor.Sent::payload)
                .filter(type::isInstance).map(type::cast).toList();
    }

    private static void use(Level level, BlockPos pos, Player user) {
        level.getBlockState(pos).useWithoutItem(level, user, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    @Test
    void paConsoleRefreshesInPlaceFromTheServersSnapshots() {
        Minecraft mc = Minecraft.getInstance();
        BlockPos pos = new BlockPos(20, 64, 20);
        report.level.setBlockAndUpdate(pos, ModBlocks.ANNOUNCEMENT_COMPUTER.get().defaultBlockState());
        int before = PacketDistributor.sent().size();
        use(report.level, pos, serverPlayer);
        deliver(sent(PaSnapshotPacket.class, before).getFirst(), player, PacketFlow.CLIENTBOUND);
        PaConsoleScreen console = assertInstanceOf(PaConsoleScreen.class, mc.screen);
        console.init(mc, 800, 480);
        console.render(new GuiGraphics(mc, null), 0, 0, 0f);

        before = PacketDistributor.sent().size();
        for (int i = 0; i < 10; i++) {
            console.tick();
        }
        List<PaActionPacket> actions = sent(PaActionPacket.class, before);
        assertEquals(List.of(PaActionPacket.of(pos, "refresh")), actions, "one refresh every ten ticks");
        deliver(actions.getFirst(), serverPlayer, PacketFlow.SERVERBOUND);
        deliver(sent(PaSnapshotPacket.class, before).getFirst(), player, PacketFlow.CLIENTBOUND);
        assertSame(console, mc.screen, "a snapshot of the same computer refreshes the open console");

        // A refresh still in flight when the player closes the console does not open it again.
        before = PacketDistributor.sent().size();
        for (int i = 0; i < 10; i++) {
            console.tick();
        }
        mc.setScreen(null);
        deliver(sent(PaActionPacket.class, before).getFirst(), serverPlayer, PacketFlow.SERVERBOUND);
        deliver(sent(PaSnapshotPacket.class, before).getFirst(), player, PacketFlow.CLIENTBOUND);
        assertNull(mc.screen, "a late reply does not reopen the closed console");
        before = PacketDistributor.sent().size();
        use(report.level, pos, serverPlayer);
        deliver(sent(PaSnapshotPacket.class, before).getFirst(), player, PacketFlow.CLIENTBOUND);
        console = assertInstanceOf(PaConsoleScreen.class, mc.screen);

        BlockPos other = pos.east(3);
        report.level.setBlockAndUpdate(other, ModBlocks.ANNOUNCEMENT_COMPUTER.get().defaultBlockState());
        before = PacketDistributor.sent().size();
        use(report.level, other, serverPlayer);
        deliver(sent(PaSnapshotPacket.class, before).getFirst(), player, PacketFlow.CLIENTBOUND);
        assertNotSame(console, mc.screen, "another computer gets its own console");
        mc.setScreen(null);
    }

    @Test
    void crownMapAsksForItsRegionPicksANeighbourChunkAndClosesWhenTheCrownGoes() {
        Minecraft mc = Minecraft.getInstance();
        BlockPos pos = new BlockPos(40, 64, 40);
        mc.level.setBlockAndUpdate(pos, ModBlocks.SPARK_CROWN.get().defaultBlockState());
        SparkCrownBE crown = assertInstanceOf(SparkCrownBE.class, mc.level.getBlockEntity(pos));
        crown.setOwner(player.getUUID(), "Announcer");
        player.setPos(pos.getX() + 2.5, pos.getY(), pos.getZ() + 0.5);
        int before = PacketDistributor.sent().size();
        use(mc.level, pos, player);
        CrownMapScreen map = assertInstanceOf(CrownMapScreen.class, mc.screen);
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        int windowX = CrownRegion.regionOf(chunkX) * 32 - CrownMapView.SURROUND;
        int windowZ = CrownRegion.regionOf(chunkZ) * 32 - CrownMapView.SURROUND;
        assertEquals(List.of(new CrownMapRequestPacket(pos, windowX, windowZ, CrownMapView.WINDOW)),
                sent(CrownMapRequestPacket.class, before));
        map.render(new GuiGraphics(mc, null), 0, 0, 0f);

        // The screen's view opens on the crown's region the same way a fresh view does.
        CrownMapView view = new CrownMapView(CrownRegion.regionOf(chunkX), CrownRegion.regionOf(chunkZ), map.width, map.height - 21);
        double x = view.chunkPixelX(chunkX + 1) + view.zoom() / 2.0;
        double z = view.chunkPixelZ(chunkZ) + view.zoom() / 2.0;
        before = PacketDistributor.sent().size();
        map.mouseClicked(x, z, 0);
        map.mouseReleased(x, z, 0);
        List<CrownPickPacket> picks = sent(CrownPickPacket.class, before);
        assertEquals(1, picks.size());
        assertEquals(List.of(CrownRegion.pack(chunkX + 1, chunkZ)), java.util.Arrays.stream(picks.getFirst().chunks()).boxed().toList());

        mc.level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        map.tick();
        assertNull(mc.screen, "the map closes once its crown is gone");
    }

    @Test
    void cogDashboardOpensOnlyForACogWithSamplesAndCyclesItsGraph() {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(null);
        ItemStack cog = new ItemStack(ModItems.MEMORY_COG.get());
        serverPlayer.setItemInHand(InteractionHand.OFF_HAND, cog);
        int before = PacketDistributor.sent().size();
        deliver(new RequestCogDataPacket(), serverPlayer, PacketFlow.SERVERBOUND);
        assertEquals(List.of(), sent(CogDataPacket.class, before), "an empty cog gets no answer");

        TimeSeriesStore store = new TimeSeriesStore(64);
        for (float v : new float[] {4f, 8f, 15f}) {
            store.addSampleDirect(v);
        }
        MemoryCogData.writeToStack(cog, store);
        deliver(new RequestCogDataPacket(), serverPlayer, PacketFlow.SERVERBOUND);
        deliver(sent(CogDataPacket.class, before).getFirst(), player, PacketFlow.CLIENTBOUND);
        DashboardScreen dashboard = assertInstanceOf(DashboardScreen.class, mc.screen);
        dashboard.render(new GuiGraphics(mc, null), 0, 0, 0f);

        StatsDisplaySettings expected = new StatsDisplaySettings();
        Button graphType = (Button) dashboard.renderables.stream().filter(r -> r instanceof Button b
                && b.getMessage().getString().equals(expected.getGraphType().getDisplayName())).findFirst().orElseThrow();
        graphType.onPress();
        expected.cycleGraphType();
        assertEquals(expected.getGraphType().getDisplayName(), graphType.getMessage().getString());
        mc.setScreen(null);
    }
}
