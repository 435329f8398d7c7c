package com.alsator.aerial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.AerialDisplaySource;
import com.alsator.registry.ModBlocks;
import com.alsator.vccmk4.ConsoleFault;
import com.alsator.vccmk4.air.AerialBE;
import com.alsator.vccmk4.network.AerialActionPacket;
import com.alsator.vccmk4.network.AerialView;
import com.alsator.vccmk4.network.AerialViewPacket;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import standin.LocalPayloadContext;
import standin.Loader;

/**
 * The VCC Mk IV Aerial console opened by a player and worked through its action packet, its
 * telemetry as a Display Link source, and aerial commands reaching it from a linked stats panel.
 */
class AerialConsoleSourceTest {

    private static Loader.Report report;
    private static ServerLevel level;
    private static int column;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
        level = report.level;
    }

    @Test
    void usingTheConsoleOpensItsViewAndActionsComeBackInTheNextView() {
        BlockPos pos = console();
        AerialBE console = (AerialBE) level.getBlockEntity(pos);
        assertTrue(ConsoleFault.isTicking(console), "its ticks run under the fault guard and did not trip it");
        ServerPlayer pilot = playerAt(pos.offset(2, 0, 0), "Pilot");

        PacketDistributor.clearSent();
        level.getBlockState(pos).useWithoutItem(level, pilot, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        AerialViewPacket opened = lastView();
        assertTrue(opened.open());
        assertEquals(pos, opened.pos());
        assertFalse(opened.view().onCraft(), "a console on the ground flies nothing");
        boolean bell = opened.view().bell();

        PacketDistributor.clearSent();
        act(pilot, new AerialActionPacket(pos, AerialActionPacket.BELL, 0, 0, 0L));
        AerialView after = lastView().view();
        assertNotEquals(bell, after.bell());
        assertFalse(lastView().open(), "a refresh, not an opening");

        // A player out of reach is not heard; one who closed the console gets no more views.
        PacketDistributor.clearSent();
        act(playerAt(pos.offset(30, 0, 0), "Far"), new AerialActionPacket(pos, AerialActionPacket.BELL, 0, 0, 0L));
        assertTrue(PacketDistributor.sent().isEmpty());
        act(pilot, new AerialActionPacket(pos, AerialActionPacket.CLOSE, 0, 0, 0L));
        act(pilot, new AerialActionPacket(pos, AerialActionPacket.BELL, 0, 0, 0L));
        assertTrue(PacketDistributor.sent().isEmpty(), "closed: no longer a watcher");
    }

    @Test
    void theConsoleIsAnAerialDisplaySourceAndOnlyForItself() {
        BlockPos pos = console();
        List<DisplaySource> sources = DisplaySource.getAll(level, pos);
        DisplaySource source = sources.stream().filter(AerialDisplaySource.class::isInstance).findFirst().orElse(null);
        assertInstanceOf(AerialDisplaySource.class, source, sources.toString());
        List<MutableComponent> lines = source.provideText(link(pos), new DisplayTargetStats(4, 30, null));
        assertFalse(lines.isEmpty());
        assertTrue(lines.size() <= 4);
        assertFalse(lines.getFirst().getString().isBlank(), lines.toString());

        BlockPos stone = pos.offset(0, 0, 3);
        level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        assertSame(DisplaySource.EMPTY, source.provideText(link(stone), new DisplayTargetStats(4, 30, null)));
    }

    @Test
    void aLinkedStatsPanelPullsTheConsoleAndPassesCommandsToIt() {
        BlockPos pos = console();
        BlockPos panelPos = pos.offset(0, 0, 3);
        level.setBlockAndUpdate(panelPos, ModBlocks.STATS_DISPLAY_PANEL.get().defaultBlockState());
        StatsDisplayPanelBE panel = (StatsDisplayPanelBE) level.getBlockEntity(panelPos);

        DisplayLinkBlockEntity link = new DisplayLinkBlockEntity(null, pos.above(), Blocks.STONE.defaultBlockState());
        link.setLevel(level);
        link.target(panelPos);
        link.activeSource = DisplaySource.getAll(level, pos).stream().filter(AerialDisplaySource.class::isInstance).findFirst().orElseThrow();
        link.updateGatheredData();
        assertEquals(pos, panel.aerialLinks().primarySource());
        for (int i = 0; i < 5; i++) {
            panel.feConsumer().receiveEnergy(100_000, false);
            level.tick(() -> true);
        }
        assertTrue(panel.aerialLinks().latestServerSnapshot() != null, "the powered panel pulled a snapshot");

        assertTrue(panel.aerialLinks().command(level, AerialCommand.CLEAR_TRAIL));
        assertTrue(panel.aerialLinks().command(level, AerialCommand.SAVE_TRAIL_AS_ROUTE));
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        assertFalse(panel.aerialLinks().command(level, AerialCommand.CLEAR_TRAIL), "the console is gone");
    }

    private static BlockPos console() {
        BlockPos pos = new BlockPos(column++ * 8, 70, 200);
        level.setBlockAndUpdate(pos, ModBlocks.VCC_MK4_AERIAL.get().defaultBlockState());
        for (int i = 0; i < 3; i++) level.tick(() -> true);
        return pos;
    }

    private static ServerPlayer playerAt(BlockPos at, String name) {
        ServerPlayer player = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), name),
                ClientInformation.createDefault());
        player.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        report.server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    @SuppressWarnings("unchecked")
    private static void act(ServerPlayer player, AerialActionPacket packet) {
        IPayloadHandler<CustomPacketPayload> handler = (IPayloadHandler<CustomPacketPayload>) report.payloadRegistrations
                .stream().filter(r -> r.type().equals(AerialActionPacket.TYPE)).findFirst().orElseThrow().handler();
        handler.handle(packet, new LocalPayloadContext(player, PacketFlow.SERVERBOUND));
    }

    private static AerialViewPacket lastView() {
        List<PacketDistributor.Sent> sent = PacketDistributor.sent();
        return sent.stream().map(PacketDistributor.Sent::payload).filter(AerialViewPacket.class::isInstance)
                .map(AerialViewPacket.class::cast).reduce((a, b) -> b).orElseThrow(() -> new AssertionError(sent.toString()));
    }

    private static DisplayLinkContext link(BlockPos source) {
        DisplayLinkBlockEntity link = new DisplayLinkBlockEntity(null, source.above(), Blocks.STONE.defaultBlockState());
        link.setLevel(level);
        return new DisplayLinkContext(level, link);
    }
}
