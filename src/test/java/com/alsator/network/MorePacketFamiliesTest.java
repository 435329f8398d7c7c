package com.alsator.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.AnnouncementComputerBE;
import com.alsator.blockentity.MiniDisplayBE;
import com.alsator.blockentity.MiniDisplaySettings;
import com.alsator.blockentity.ProductionDetectorBE;
import com.alsator.blockentity.SeismicLinks;
import com.alsator.blockentity.SmartHomePanelBE;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.compat.DieselCompatHelper;
import com.alsator.ground.GroundCommand;
import com.alsator.ground.GroundSnapshot;
import com.alsator.item.PilotHelmetItem;
import com.alsator.netscan.blockentity.NetscanProbeBE;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.alsator.vccmk4.Vcc4BE;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import standin.LocalPayloadContext;

/**
 * Player-to-server packet families not reached by the other network tests:
 * each payload goes through the codec and handler that ModPackets registered, and the test reads back
 * what the handler changed on the block entity, the item or the reply.
 */
class MorePacketFamiliesTest {

    private static standin.Loader.Report report;
    private static ServerLevel level;
    private static int column;

    @BeforeAll
    static void startServer() {
        report = standin.Loader.start(false);
        level = report.level;
    }

    /** A driver command from a Mk III panel reaches the linked Mk IV console, which records it (a trip reset is logged as a TRIP event). */
    @Test
    void groundCommandFromThePanelResetsTheLinkedConsolesTrip() {
        BlockPos console = place(ModBlocks.VCC_MK4.get());
        BlockPos pos = place(ModBlocks.STATS_DISPLAY_PANEL.get());
        StatsDisplayPanelBE panel = (StatsDisplayPanelBE) level.getBlockEntity(pos);
        Vcc4BE vcc = (Vcc4BE) level.getBlockEntity(console);
        panel.groundLinks().heartbeat(console, level.getGameTime());
        poweredTicks(pos, 40);
        assertTrue(panel.groundLinks().latestServerSnapshot().accepts(GroundCommand.RESET_TRIP));
        assertFalse(hasTripEvent(vcc));
        deliver(new GroundCommandPacket(pos, GroundCommand.RESET_TRIP.ordinal()), playerAt(pos, 80));
        poweredTicks(pos, 5);
        assertFalse(hasTripEvent(vcc));
        deliver(new GroundCommandPacket(pos, GroundCommand.RESET_TRIP.ordinal()), playerAt(pos, 2));
        poweredTicks(pos, 5);
        assertTrue(hasTripEvent(vcc));
    }

    /** Server ticks with the panel's FE buffer topped up through its energy capability, as a feed would. */
    private static void poweredTicks(BlockPos panel, int ticks) {
        for (int i = 0; i < ticks; i++) {
            level.getCapability(Capabilities.EnergyStorage.BLOCK, panel, Direction.NORTH).receiveEnergy(10_000, false);
            report.server.tickServer(() -> true);
        }
    }

    private static boolean hasTripEvent(Vcc4BE vcc) {
        return vcc.groundSnapshot().events().list().stream().anyMatch(e -> e.kind() == GroundSnapshot.EventKind.TRIP);
    }

    /** A mini display takes its rebuilt settings from a player in reach only. */
    @Test
    void miniDisplayConfigReachesTheDisplayWithinReach() {
        BlockPos pos = place(ModBlocks.MINI_DISPLAY.get());
        MiniDisplayBE be = (MiniDisplayBE) level.getBlockEntity(pos);
        MiniDisplaySettings settings = be.getSettings().copy();
        settings.cycleAccentColor();
        settings.cycleSourceMode();
        deliver(new MiniDisplayConfigPacket(pos, settings), playerAt(pos, 20));
        assertFalse(settings.getAccentColor() == be.getSettings().getAccentColor());
        deliver(new MiniDisplayConfigPacket(pos, settings), playerAt(pos, 2));
        assertEquals(settings.getAccentColor(), be.getSettings().getAccentColor());
        assertEquals(settings.getSourceMode(), be.getSettings().getSourceMode());
    }

    /** The production detector's chart span is set to one day or else three, from a player in reach only. */
    @Test
    void inventoryDisplayChartDaysAreOneOrThreeAndNeedReach() {
        BlockPos pos = place(ModBlocks.PRODUCTION_DETECTOR.get());
        ProductionDetectorBE be = (ProductionDetectorBE) level.getBlockEntity(pos);
        deliver(InventoryDisplaySettingsPacket.of(pos, InventoryDisplaySettingsPacket.OP_CHART_DAYS, 1), playerAt(pos, 2));
        assertEquals(1, be.settings().chartDays);
        deliver(InventoryDisplaySettingsPacket.of(pos, InventoryDisplaySettingsPacket.OP_CHART_DAYS, 7), playerAt(pos, 2));
        assertEquals(3, be.settings().chartDays);
        deliver(InventoryDisplaySettingsPacket.of(pos, InventoryDisplaySettingsPacket.OP_CHART_DAYS, 1), playerAt(pos, 30));
        assertEquals(3, be.settings().chartDays);
    }

    /** The Display Link's diesel single/multi structure switch is stored in its source config, keeping other keys. */
    @Test
    void displayLinkDieselModeIsStoredInTheSourceConfig() {
        BlockPos pos = place(Blocks.STONE);
        DisplayLinkBlockEntity link = new DisplayLinkBlockEntity(null, pos, Blocks.STONE.defaultBlockState());
        level.setBlockEntity(link);
        CompoundTag config = new CompoundTag();
        config.putString("Other", "kept");
        link.setSourceConfig(config);
        deliver(new DisplayLinkDieselModePacket(pos, true), playerAt(pos, 2));
        assertTrue(DieselCompatHelper.isMultiStructureMode(link.getSourceConfig(), null));
        assertEquals("kept", link.getSourceConfig().getString("Other"));
        deliver(new DisplayLinkDieselModePacket(pos, false), playerAt(pos, 2));
        assertFalse(DieselCompatHelper.isMultiStructureMode(link.getSourceConfig(), null));
    }

    /** The stats panel's train-map groups are replaced from a player within eight blocks. */
    @Test
    void trainMapGroupsReachThePanelWithinReach() {
        BlockPos pos = place(ModBlocks.STATS_DISPLAY_PANEL.get());
        StatsDisplayPanelBE panel = (StatsDisplayPanelBE) level.getBlockEntity(pos);
        deliver(new TrainMapGroupPacket(pos, List.of("Freight", "Express")), playerAt(pos, 20));
        assertFalse(panel.getTrainMapGroups().contains("Freight"));
        deliver(new TrainMapGroupPacket(pos, List.of("Freight", "Express")), playerAt(pos, 2));
        assertEquals(List.of("Freight", "Express"), panel.getTrainMapGroups());
    }

    /** The smart-home panel's house is renamed, trimmed, and the sender gets the fresh model back. */
    @Test
    void smartHomeRenameTitlesTheHouseAndEchoesTheModel() {
        BlockPos pos = place(ModBlocks.SMART_HOME_PANEL.get());
        SmartHomePanelBE be = (SmartHomePanelBE) level.getBlockEntity(pos);
        deliver(SmartHomeRenamePacket.house(pos, "  Lake House  "), playerAt(pos, 20));
        assertFalse(be.hasTitle());
        int before = PacketDistributor.sent().size();
        deliver(SmartHomeRenamePacket.house(pos, "  Lake House  "), playerAt(pos, 2));
        assertEquals("Lake House", be.houseName().getString());
        assertInstanceOf(SmartHomeSyncPacket.class, PacketDistributor.sent().get(before).payload());
    }

    /** An announcement-console action edits the computer's settings (clamped) and echoes a snapshot. */
    @Test
    void paActionClampsTheScanRadiusAndEchoesASnapshot() {
        BlockPos pos = place(ModBlocks.ANNOUNCEMENT_COMPUTER.get());
        AnnouncementComputerBE be = (AnnouncementComputerBE) level.getBlockEntity(pos);
        int before = PacketDistributor.sent().size();
        deliver(PaActionPacket.of(pos, "scan", "", 40.7f), playerAt(pos, 2));
        assertEquals(32, be.settings().scanRadius());
        assertTrue(PacketDistributor.sent().subList(before, PacketDistributor.sent().size()).stream()
                .anyMatch(s -> s.payload() instanceof PaSnapshotPacket));
        deliver(PaActionPacket.of(pos, "scan", "", 2f), playerAt(pos, 2));
        assertEquals(4, be.settings().scanRadius());
    }

    /** The visor key flips the visor of the pilot helmet worn on the head, and nothing else. */
    @Test
    void toggleVisorFlipsTheWornPilotHelmetOnly() {
        FakePlayer player = playerAt(BlockPos.ZERO, 0);
        deliver(ToggleVisorPacket.INSTANCE, player);
        ItemStack helmet = new ItemStack(ModItems.PILOT_HELMET.get());
        player.setItemSlot(EquipmentSlot.HEAD, helmet);
        boolean before = PilotHelmetItem.getData(helmet).isVisorDeployed();
        deliver(ToggleVisorPacket.INSTANCE, player);
        assertEquals(!before, PilotHelmetItem.getData(player.getItemBySlot(EquipmentSlot.HEAD)).isVisorDeployed());
        deliver(ToggleVisorPacket.INSTANCE, player);
        assertEquals(before, PilotHelmetItem.getData(player.getItemBySlot(EquipmentSlot.HEAD)).isVisorDeployed());
    }

    /** A seismic panel command moves the survey's "since" floor for a player in the panel's 64-block reach, and marks a rig worked. */
    @Test
    void seismicPanelCommandsMoveTheFloorAndMarkRigsWorked() {
        BlockPos pos = place(ModBlocks.STATS_DISPLAY_PANEL.get());
        StatsDisplayPanelBE panel = (StatsDisplayPanelBE) level.getBlockEntity(pos);
        long before = panel.seismicLinks().since();
        deliver(new SeismicPanelPacket(pos, SeismicLinks.OP_CLEAR, 0L), playerAt(pos, 80));
        assertEquals(before, panel.seismicLinks().since());
        deliver(new SeismicPanelPacket(pos, SeismicLinks.OP_CLEAR, 0L), playerAt(pos, 2));
        assertEquals(level.getGameTime(), panel.seismicLinks().since());
        long rig = pos.east(9).asLong();
        deliver(new SeismicPanelPacket(pos, SeismicLinks.OP_WORK, rig), playerAt(pos, 2));
        assertEquals(level.getGameTime(), panel.seismicLinks().worked().get(rig));
        deliver(new SeismicPanelPacket(pos, SeismicLinks.OP_UNCLEAR, 0L), playerAt(pos, 2));
        assertEquals(Long.MIN_VALUE, panel.seismicLinks().since());
    }

    /** A topology probe's live view is watched by a subscriber within 64 blocks, and unwatched again. */
    @Test
    void netscanSubscribeWatchesAndUnwatchesTheProbe() {
        BlockPos pos = place(ModBlocks.TOPOLOGY_SCANNER_PROBE.get());
        NetscanProbeBE probe = (NetscanProbeBE) level.getBlockEntity(pos);
        FakePlayer far = playerAt(pos, 70);
        deliver(new NetscanSubscribePacket(pos, true), far);
        assertFalse(probe.scanEngine().watched());
        FakePlayer near = playerAt(pos, 60);
        deliver(new NetscanSubscribePacket(pos, true), near);
        assertTrue(probe.scanEngine().watched());
        deliver(new NetscanSubscribePacket(pos, false), near);
        assertFalse(probe.scanEngine().watched());
    }

    private static BlockPos place(Block block) {
        BlockPos pos = new BlockPos(column++ * 6, 70, 40);
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        return pos;
    }

    private static FakePlayer playerAt(BlockPos pos, int away) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "operator"));
        player.setPos(pos.getX() + 0.5 + away, pos.getY(), pos.getZ() + 0.5);
        return player;
    }

    /** Encodes and decodes with the registered codec, then runs the registered handler. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void deliver(CustomPacketPayload payload, FakePlayer player) {
        PayloadRegistrar.Registration reg = report.payloadRegistrations.stream()
                .filter(r -> r.type().id().equals(payload.type().id())).findFirst().orElse(null);
        assertNotNull(reg, "registered " + payload.type().id());
        FriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
        StreamCodec codec = reg.codec();
        codec.encode(buf, payload);
        CustomPacketPayload decoded = (CustomPacketPayload) codec.decode(buf);
        assertEquals(0, buf.readableBytes());
        ((IPayloadHandler) reg.handler()).handle(decoded, new LocalPayloadContext(player, PacketFlow.SERVERBOUND));
    }
}
