package com.alsator.statsmk3.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.AutoStatsLinkDisplaySource;
import com.alsator.display.PowerDisplaySource;
import com.alsator.network.RailSubscribePacket;
import com.alsator.registry.ModBlocks;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.view.Mk3StudioScreen;
import com.alsator.statsmk3.view.StudioLayout;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.gauge.StressGaugeBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.trains.station.StationBlockEntity;

import java.util.List;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.Loader;

/** The Mk III add-on pages read the source a Display Link feeds the wall. */
@Tag("client")
class AddOnPagesATest {

    private static Loader.Report report;
    private static ServerLevel level;

    @BeforeAll
    static void startClient() {
        report = Loader.start(true);
        level = report.level;
    }

    @Test
    void theStressPageShowsTheLoadOfTheLinkedStressometer() throws InterruptedException {
        BlockPos gauge = new BlockPos(40, 64, 300);
        StressGaugeBlockEntity be = new StressGaugeBlockEntity(null, gauge, place(gauge, AllBlocks.STRESSOMETER.get()));
        level.setBlockEntity(be);
        be.setSpeed(32);
        be.updateFromNetwork(256, 192, 1);

        List<String> texts = showFirstAddOnPage(gauge, AutoStatsLinkDisplaySource.class);
        // The one stressometer's dial reads the network's 192 of 256 SU, 75%, and its peak is remembered.
        assertTrue(texts.contains("Stressometer \u00b7 3m N"), texts.toString());
        assertTrue(texts.contains("192  /  256"), texts.toString());
        assertTrue(texts.contains("75%"), texts.toString());
    }

    @Test
    void theStoragePageShowsTheFillOfTheLinkedTank() throws InterruptedException {
        BlockPos tank = new BlockPos(80, 64, 300);
        FluidTankBlockEntity be = new FluidTankBlockEntity(null, tank, place(tank, AllBlocks.FLUID_TANK.get()));
        level.setBlockEntity(be);
        be.getTankInventory().fill(new FluidStack(Fluids.WATER, 2000), IFluidHandler.FluidAction.EXECUTE);

        List<String> texts = showFirstAddOnPage(tank, AutoStatsLinkDisplaySource.class);
        // One fluid store, a quarter full: 2 000 of 8 000 mB with 6 000 mB free.
        assertTrue(texts.contains("2 000 mB"), texts.toString());
        assertTrue(texts.contains("of 8 000 mB"), texts.toString());
        assertTrue(texts.contains("6 000 mB"), texts.toString());
    }

    @Test
    void theTrainsPageOpensForALinkedStation() throws InterruptedException {
        BlockPos station = new BlockPos(120, 64, 300);
        level.setBlockEntity(new StationBlockEntity(null, station, place(station, AllBlocks.TRACK_STATION.get())));
        PacketDistributor.clearSent();

        List<String> texts = showFirstAddOnPage(station, AutoStatsLinkDisplaySource.class);
        // The station's link offers the Trains page; with no rail snapshot yet it waits for the railway.
        assertTrue(texts.contains("Train network"), texts.toString());
        assertTrue(texts.contains("Waiting for the railway"), texts.toString());
        // While the page is open it wants the rail network: the next client tick subscribes to the server.
        Minecraft.getInstance().tick();
        RailSubscribePacket subscribe = PacketDistributor.sent().stream()
                .filter(s -> s.target().equals("server") && s.payload() instanceof RailSubscribePacket)
                .map(s -> (RailSubscribePacket) s.payload()).findFirst().orElseThrow();
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        subscribe.encode(buf);
        assertTrue(buf.readBoolean(), "the page unsubscribed instead of subscribing");
    }

    @Test
    void theEfficiencyPageGradesTheLinkedNetwork() throws InterruptedException {
        BlockPos gauge = new BlockPos(160, 64, 300);
        StressGaugeBlockEntity be = new StressGaugeBlockEntity(null, gauge, place(gauge, AllBlocks.STRESSOMETER.get()));
        level.setBlockEntity(be);
        be.setSpeed(32);
        be.updateFromNetwork(256, 192, 1);
        BlockPos wall = gauge.south(3);
        StatsDisplayPanelBE panel = (StatsDisplayPanelBE) level.getBlockEntity(place(wall));
        DisplayLinkBlockEntity link = StudioHarness.link(level, gauge, AutoStatsLinkDisplaySource.class, wall);

        // The charged wall samples the link's readings as it refreshes and grades the network once warm.
        for (int t = 0; t < 900 && (panel.getLatestEfficiencyScore() == null
                || "?".equals(panel.getLatestEfficiencyScore().grade())); t++) {
            panel.feConsumer().receiveEnergy(panel.feConsumer().getMaxEnergyStored(), false);
            report.server.tickServer(() -> true);
            if (t % 10 == 0) link.updateGatheredData();
        }

        // The Stress page takes key 9, so the viewer picks Efficiency, the next add-on page, on the rail.
        Mk3StudioScreen studio = StudioHarness.open(level, wall);
        Rect efficiency = StudioLayout.of(1600, 900).railItem(9);
        assertTrue(studio.mouseClicked(efficiency.centerX(), efficiency.centerY(), 0));
        List<String> texts = StudioHarness.settle(studio);
        // A steady 75% load grades A+, and the session's best is kept beside it.
        assertEquals("A+", panel.getLatestEfficiencyScore().grade());
        assertTrue(texts.contains("A+"), texts.toString());
        assertTrue(texts.contains("best A+  .  99"), texts.toString());
    }

    @Test
    void thePowerPageFilesTheLinkedPduAsAPanelDistributor() throws InterruptedException {
        BlockPos pdu = new BlockPos(200, 64, 300);
        place(pdu, ModBlocks.POWER_DISTRIBUTION_UNIT.get());

        List<String> texts = showFirstAddOnPage(pdu, PowerDisplaySource.class);
        // The grid is read from the PDU: a panel distributor with nothing wired yet and no generator beside it
        // (an unread grid says "No energy machine linked").
        assertTrue(texts.contains("Power network"), texts.toString());
        assertTrue(texts.contains("0 generating, panel 0/0"), texts.toString());
    }

    private static BlockState place(BlockPos pos, Block block) {
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        return level.getBlockState(pos);
    }

    /** A Mk III wall at pos. */
    private static BlockPos place(BlockPos wall) {
        place(wall, ModBlocks.STATS_DISPLAY_MK3.get());
        return wall;
    }

    /** Links the source into a Mk III wall three blocks south, opens the wall's studio and shows its first
     *  add-on page (key 9, after the eight built-in pages). */
    private static List<String> showFirstAddOnPage(BlockPos source, Class<? extends DisplaySource> kind)
            throws InterruptedException {
        BlockPos wall = place(source.south(3));
        StudioHarness.link(level, source, kind, wall);
        return StudioHarness.show(StudioHarness.open(level, wall), GLFW.GLFW_KEY_9);
    }
}
