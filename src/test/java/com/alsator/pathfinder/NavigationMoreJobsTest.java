package com.alsator.pathfinder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.PathwayStationDisplaySource;
import com.alsator.display.StatsDisplayTarget;
import com.alsator.driverhelmet.HelmetGlowPacket;
import com.alsator.driverhelmet.HelmetGlowSync;
import com.alsator.driverhelmet.HelmetVisor;
import com.alsator.driverhelmet.HudTheme;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModDataComponents;
import com.alsator.statsmk2.StatsDisplayMk2BlockEntity;
import com.alsator.statsmk3.Mk3PanelBlockEntity;
import com.alsator.statsmk3.Mk3Settings;
import com.alsator.surveyor.PathwayOps;
import com.alsator.surveyor.PathwayStore;
import com.alsator.surveyor.PathwayTraffic;
import com.alsator.surveyor.RouteTrack;
import com.alsator.surveyor.core.PathNode;
import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.core.PathwayCodec;
import com.alsator.surveyor.core.RouteRunner;
import com.alsator.surveyor.core.Stop;
import com.alsator.surveyor.network.SurveyorEditPacket;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import standin.LocalPayloadContext;
import standin.Loader;

/**
 * More navigation jobs: the pathway station board on a sign, the driver helmet's LED glow relay,
 * the Stats Display Mk II panel and the Mk III wall panel.
 */
class NavigationMoreJobsTest {

    private static Loader.Report report;
    private static ServerLevel level;
    private static int column;

    /** A plain sign block, as the host's signs are: the mod binds its station source to every SignBlock. */
    static final class Sign extends SignBlock {
        Sign() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        protected MapCodec<? extends SignBlock> codec() {
            return null;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return null;
        }
    }

    @BeforeAll
    static void start() {
        report = Loader.start(false);
        level = report.level;
    }

    @Test
    void aSignNearANamedStopListsTheVehiclesBoundForIt() throws Exception {
        BlockPos signPos = next();
        level.setBlockAndUpdate(signPos, new Sign().defaultBlockState());
        DisplaySource source = DisplaySource.getAll(level, signPos).stream()
                .filter(PathwayStationDisplaySource.class::isInstance).findFirst().orElseThrow();
        assertEquals("create_stats.display_source.pathway_station.none", key(lines(source, signPos, 4).getFirst()));

        ServerPlayer surveyor = player("Surveyor");
        surveyor.setPos(signPos.getX() + 4, signPos.getY(), signPos.getZ() + 0.5);
        PathwayStore store = PathwayStore.get(level);
        PathwayOps.apply(surveyor, SurveyorEditPacket.at(SurveyorEditPacket.CREATE, null, 0, -1,
                signPos.getX() + 2, signPos.getY(), signPos.getZ()));
        Pathway line = store.sortedFor(surveyor.getUUID()).getFirst();
        PathwayOps.apply(surveyor, SurveyorEditPacket.at(SurveyorEditPacket.APPEND, line.id(), line.version(), -1,
                signPos.getX() + 40, signPos.getY(), signPos.getZ()));
        line = store.get(line.id());
        PathNode first = line.nodes().getFirst();
        PathwayOps.apply(surveyor, SurveyorEditPacket.named(SurveyorEditPacket.SET_NODE_NAME, line.id(), line.version(), first.id(), "Mill Halt"));
        line = store.get(line.id());
        PathwayOps.apply(surveyor, SurveyorEditPacket.bytes(SurveyorEditPacket.SET_STOP, line.id(), line.version(), first.id(),
                PathwayCodec.encodeStop(Stop.DEFAULT)));
        line = store.get(line.id());
        assertTrue(line.nodes().getFirst().isStop());

        List<MutableComponent> board = lines(source, signPos, 4);
        assertEquals("Mill Halt", board.getFirst().getString());
        assertEquals("create_stats.display_source.pathway_station.nothing", key(board.get(1)));

        PathwayTraffic.report(level, track(line, "Bus 7", RouteRunner.State.WAITING.ordinal() + 1, first.id(), 23f));
        PathwayTraffic.report(level, track(line, "Bus 9", RouteRunner.State.WAITING.ordinal(), first.id(), 500f));
        board = lines(source, signPos, 4);
        assertEquals(3, board.size(), board.toString());
        assertTrue(board.get(1).getString().startsWith("now  Bus 9"), "waiting vehicles first: " + board);
        assertTrue(board.get(2).getString().startsWith("30 s  Bus 7"), board.toString());
    }

    @Test
    void theHelmetGlowIsRelayedOnlyFromAClosedGlowingVisorAndPaced() {
        ServerPlayer rider = player("Rider");
        ItemStack helmet = new ItemStack(ModBlocks.DRIVER_HELMET.get().asItem());
        rider.setItemSlot(EquipmentSlot.HEAD, helmet);
        HudTheme plain = HudTheme.of(0).glows() ? HudTheme.of(1) : HudTheme.of(0);
        helmet.set(ModDataComponents.HELMET_VISOR.get(), new HelmetVisor(false, 0L, false, plain.ordinal(), 0.0));
        PacketDistributor.clearSent();
        send(rider, new HelmetGlowPacket(50, 1));
        assertTrue(glows().isEmpty(), "a theme that does not glow relays nothing");

        HudTheme glowing = java.util.Arrays.stream(HudTheme.values()).filter(HudTheme::glows).findFirst().orElseThrow();
        helmet.set(ModDataComponents.HELMET_VISOR.get(), new HelmetVisor(false, 0L, false, glowing.ordinal(), 0.0));
        send(rider, new HelmetGlowPacket(250, 13));
        List<HelmetGlowSync> relayed = glows();
        assertEquals(1, relayed.size());
        assertEquals(rider.getId(), relayed.getFirst().entity());
        assertEquals(100, relayed.getFirst().throttle());
        assertEquals(5, relayed.getFirst().state());
        send(rider, new HelmetGlowPacket(10, 0));
        assertEquals(1, glows().size(), "a frame right after the last is dropped");

        PacketDistributor.clearSent();
        send(player("Other"), new HelmetGlowPacket(10, 0));
        assertTrue(glows().isEmpty(), "no helmet, no glow");
    }

    @Test
    void theMkTwoPanelTakesLinkedLinesAndShiftUseTogglesMerging() {
        BlockPos pos = next();
        level.setBlockAndUpdate(pos, ModBlocks.STATS_DISPLAY_MK2.get().defaultBlockState());
        StatsDisplayMk2BlockEntity panel = assertInstanceOf(StatsDisplayMk2BlockEntity.class, level.getBlockEntity(pos));
        DisplayTarget target = DisplayTarget.get(level, pos);
        assertInstanceOf(StatsDisplayTarget.class, target);
        pushLine(target, pos, "48 RPM");
        report.server.tickServer(() -> true);
        assertEquals(48f, panel.getActiveChannels().getFirst().getStore().getLatestValue());

        boolean merging = panel.isMultiblockMergeDisabled();
        shiftUse(pos);
        assertEquals(!merging, panel.isMultiblockMergeDisabled());
    }

    @Test
    void theMkThreeWallCyclesItsTrendRangeFitsItsLayoutAndCopiesSettings() {
        BlockPos pos = next();
        level.setBlockAndUpdate(pos, ModBlocks.STATS_DISPLAY_MK3.get().defaultBlockState());
        Mk3PanelBlockEntity panel = assertInstanceOf(Mk3PanelBlockEntity.class, level.getBlockEntity(pos));
        int before = Mk3Settings.timeRangeIndex(panel.mk3Settings().timeRangeSeconds);
        shiftUse(pos);
        assertEquals((before + 1) % Mk3Settings.TIME_RANGES.length, Mk3Settings.timeRangeIndex(panel.mk3Settings().timeRangeSeconds));

        pushLine(DisplayTarget.get(level, pos), pos, "75 RPM");
        for (int i = 0; i < 25; i++) report.server.tickServer(() -> true);
        assertFalse(panel.mk3Settings().layout.isEmpty(), "the controller laid out its tiles");

        CompoundTag copied = new CompoundTag();
        panel.writeSettings(copied, level.registryAccess());
        BlockPos other = next();
        level.setBlockAndUpdate(other, ModBlocks.STATS_DISPLAY_MK3.get().defaultBlockState());
        Mk3PanelBlockEntity paste = (Mk3PanelBlockEntity) level.getBlockEntity(other);
        assertTrue(paste.applySettings(copied, level.registryAccess(), null, false));
        assertEquals(panel.mk3Settings().timeRangeSeconds, paste.mk3Settings().timeRangeSeconds);
        assertFalse(paste.applySettings(new CompoundTag(), level.registryAccess(), null, false), "not a Mk III print");
    }

    private static BlockPos next() {
        return new BlockPos(column++ * 64, 70, 500);
    }

    private static ServerPlayer player(String name) {
        ServerPlayer player = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), name),
                ClientInformation.createDefault());
        report.server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    private static RouteTrack track(Pathway line, String name, int state, int nextStop, float eta) {
        return new RouteTrack(UUID.randomUUID(), line.id(), name, state, "", 0, 70, 0, 0f, 0f, 0f, nextStop, eta,
                0f, "", 0, 0f, 0f, 0f, 0L, 0, UUID.randomUUID(), 0f, 0f);
    }

    private static List<MutableComponent> lines(DisplaySource source, BlockPos sign, int rows) {
        DisplayLinkBlockEntity link = new DisplayLinkBlockEntity(null, sign.above(), Blocks.STONE.defaultBlockState());
        link.setLevel(level);
        return source.provideText(new DisplayLinkContext(level, link), new DisplayTargetStats(rows, 32, null));
    }

    private static void pushLine(DisplayTarget target, BlockPos panel, String text) {
        BlockPos source = panel.offset(3, 0, 0);
        level.setBlockAndUpdate(source, Blocks.STONE.defaultBlockState());
        DisplayLinkBlockEntity link = new DisplayLinkBlockEntity(null, source.above(), Blocks.STONE.defaultBlockState());
        link.setLevel(level);
        link.target(panel);
        target.acceptText(0, List.of(Component.literal(text)), new DisplayLinkContext(level, link));
    }

    private static void shiftUse(BlockPos pos) {
        ServerPlayer user = player("User");
        user.setShiftKeyDown(true);
        level.getBlockState(pos).useItemOn(ItemStack.EMPTY, level, user, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
    }

    @SuppressWarnings("unchecked")
    private static void send(ServerPlayer player, CustomPacketPayload packet) {
        IPayloadHandler<CustomPacketPayload> handler = (IPayloadHandler<CustomPacketPayload>) report.payloadRegistrations
                .stream().filter(r -> r.type().equals(packet.type())).findFirst().orElseThrow().handler();
        handler.handle(packet, new LocalPayloadContext(player, PacketFlow.SERVERBOUND));
    }

    private static List<HelmetGlowSync> glows() {
        return PacketDistributor.sent().stream().map(PacketDistributor.Sent::payload)
                .filter(HelmetGlowSync.class::isInstance).map(HelmetGlowSync.class::cast).toList();
    }

    private static String key(MutableComponent line) {
        return ((net.minecraft.network.chat.contents.TranslatableContents) line.getContents()).getKey();
    }
}
