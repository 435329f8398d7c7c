package com.alsator.coverage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.block.CableBlock;
import com.alsator.block.ContactorBlock;
import com.alsator.block.PowerConnectorBlock;
import com.alsator.blockentity.CapacitorBankBE;
import com.alsator.blockentity.ContactorBE;
import com.alsator.blockentity.DiagnosticJunctionBE;
import com.alsator.blockentity.FluidPumpBE;
import com.alsator.blockentity.LampBE;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.driverhelmet.DriverHelmetItem;
import com.alsator.driverhelmet.DriverTelemetry;
import com.alsator.driverhelmet.DriverTelemetryPacket;
import com.alsator.power.WireTier;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModDataComponents;
import com.alsator.vccmk4.Vcc4BE;
import com.alsator.vehiclelight.HailSequence;
import com.alsator.vehiclelight.LampShow;
import com.alsator.vehiclelight.VehicleLightBE;
import com.alsator.vehiclelight.VehicleLightBlock;
import com.alsator.vehiclelight.VehicleLightGlow;
import com.alsator.vehiclelight.VehicleLightKind;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.Loader;

/**
 * Block jobs run as the game runs them: vehicle lamps driven and hailed as the Mk IV links do,
 * a diagnostic junction spliced into a fed cable run, a contactor switched by redstone on its coil carrying a wired
 * load, a fluid pump dialled and fed through its energy handle, and the driver telemetry a helmeted Mk IV driver gets.
 */
class BlockJobsTest {

    private static Loader.Report report;
    private static ServerLevel level;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
        level = report.level;
    }

    @Test
    void vehicleLampsFollowTheirDriveFlashAndPlayTheHail() {
        BlockPos whitePos = new BlockPos(0, 70, 900);
        BlockPos amberPos = whitePos.east(2);
        level.setBlock(whitePos, ModBlocks.VEHICLE_LIGHT_WHITE.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(amberPos, ModBlocks.VEHICLE_LIGHT_AMBER.get().defaultBlockState(), Block.UPDATE_ALL);
        VehicleLightBE white = assertInstanceOf(VehicleLightBE.class, level.getBlockEntity(whitePos));
        VehicleLightBE amber = assertInstanceOf(VehicleLightBE.class, level.getBlockEntity(amberPos));

        // As Vcc4Links.tick does: drive every tick with the game time.
        white.drive(7, level.getGameTime());
        tick(1);
        assertEquals(VehicleLightGlow.DIM, glow(whitePos));
        Set<VehicleLightGlow> amberSeen = new HashSet<>();
        for (int t = 0; t < 20; t++) {
            white.drive(20, level.getGameTime());
            amber.drive(15, level.getGameTime());
            tick(1);
            assertEquals(VehicleLightGlow.BRIGHT, glow(whitePos));
            assertEquals(VehicleLightKind.flashOn(level.getGameTime()) ? VehicleLightGlow.BRIGHT : VehicleLightGlow.OFF,
                    glow(amberPos), "an amber lamp blinks on the 16-tick cycle");
            amberSeen.add(glow(amberPos));
        }
        assertEquals(Set.of(VehicleLightGlow.BRIGHT, VehicleLightGlow.OFF), amberSeen);
        tick(5);
        assertEquals(VehicleLightGlow.OFF, glow(whitePos), "the hold lapses three ticks after the last drive");

        // The hail as the console starts it: a tail lamp at the rim, played from the update tag a client receives.
        white.drive(15, level.getGameTime());
        tick(1);
        long start = level.getGameTime();
        white.hail(start, HailSequence.Role.TAIL, new HailSequence.Place(1, 0));
        VehicleLightBE client = new VehicleLightBE(white.getType(), whitePos, level.getBlockState(whitePos));
        client.handleUpdateTag(white.getUpdateTag(level.registryAccess()), level.registryAccess());
        HailSequence.Hail hail = client.hailing();
        assertEquals(new HailSequence.Hail(start, HailSequence.Role.TAIL, new HailSequence.Place(1, 0)), hail);
        VehicleLightGlow frame = glow(whitePos);
        LampShow.Lens dark = LampShow.lens(VehicleLightKind.WHITE, frame, start + 2, 0f, hail, false);
        assertTrue(dark.hailing());
        assertEquals(0, dark.level(), 1e-9, "every lens goes dark first");
        assertFalse(LampShow.lens(VehicleLightKind.WHITE, frame, start + 10, 0f, hail, false).lit(),
                "a rim lamp relights last");
        assertEquals(1, LampShow.lens(VehicleLightKind.WHITE, frame, start + 13, 0f, hail, false).level(), 1e-9);
        LampShow.Lens after = LampShow.lens(VehicleLightKind.WHITE, frame, start + 60, 0f, hail, false);
        assertFalse(after.hailing());
        assertEquals(VehicleLightGlow.BRIGHT.level(), after.level(), 1e-9);
        assertEquals(14, after.emission(VehicleLightKind.WHITE));
    }

    @Test
    void aDiagnosticJunctionInAFedCableRunMeasuresWhatPassesIt() {
        BlockPos bankPos = new BlockPos(0, 70, 940);
        for (int x = 0; x <= 4; x++) level.setBlock(bankPos.west(x).below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        BlockState cable = ModBlocks.SURFACE_CABLE.get().defaultBlockState().setValue(CableBlock.faceProperty(Direction.DOWN), true);
        level.setBlock(bankPos, ModBlocks.CAPACITOR_BANK.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(bankPos.west(), cable, Block.UPDATE_ALL);
        BlockPos junctionPos = bankPos.west(2);
        level.setBlock(junctionPos, ModBlocks.CABLE_DIAGNOSTIC_JUNCTION.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(bankPos.west(3), cable, Block.UPDATE_ALL);
        level.setBlock(bankPos.west(4), ModBlocks.PANEL_LAMP.get().defaultBlockState(), Block.UPDATE_ALL);
        DiagnosticJunctionBE junction = assertInstanceOf(DiagnosticJunctionBE.class, level.getBlockEntity(junctionPos));
        CapacitorBankBE bank = (CapacitorBankBE) level.getBlockEntity(bankPos);
        for (int t = 0; t < 60; t++) {
            bank.energyHandle().receiveEnergy(1000, false);
            tick(1);
        }
        assertEquals(DiagnosticJunctionBE.Fault.OK, junction.fault(), lines(junction).toString());
        assertEquals(LampBE.drawPerTick(), junction.flow(), "the junction sees the lamp's draw pass");
        assertTrue(junction.capacity() > junction.flow());
        assertTrue(lines(junction).contains(String.format(Locale.ROOT, "Flow: %,d / %,d FE/t", junction.flow(), junction.capacity())),
                lines(junction).toString());
    }

    @Test
    void aTerminalJunctionWiredOnOneHealthyChannelReadsOk() {
        BlockPos pos = new BlockPos(0, 70, 960);
        level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(pos, ModBlocks.WIRE_TERMINAL_JUNCTION.get().defaultBlockState(), Block.UPDATE_ALL);
        DiagnosticJunctionBE junction = assertInstanceOf(DiagnosticJunctionBE.class, level.getBlockEntity(pos));
        // Channel 0 only: its top stud (0) and its bottom stud (3) each wired to a connector.
        for (int stud : new int[] { 0, 3 }) {
            BlockPos support = pos.east(3 + stud);
            level.setBlock(support, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            junction.linkStud(stud, connectorOn(support), WireTier.COPPER);
        }
        tick(20);
        assertEquals(DiagnosticJunctionBE.Fault.OK, junction.channel(0));
        assertEquals(DiagnosticJunctionBE.Fault.NO_BUS, junction.channel(1));
        assertEquals(DiagnosticJunctionBE.Fault.OK, junction.fault(), "the unwired channels do not outrank the healthy one");
    }

    @Test
    void aContactorClosesOnItsCoilCarriesTheWiredLoadAndOpensWhenReleased() {
        BlockPos pos = new BlockPos(0, 70, 980);
        level.setBlock(pos.south(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(pos, ModBlocks.CONTACTOR.get().defaultBlockState(), Block.UPDATE_ALL);
        ContactorBE contactor = assertInstanceOf(ContactorBE.class, level.getBlockEntity(pos));
        // Line stud 0 wired to a connector on a fed bank, load stud 3 to a connector on a lamp; the contactor,
        // placed first, ticks before the connectors that solve the wire network.
        BlockPos bankPos = pos.east(4);
        level.setBlock(bankPos, ModBlocks.CAPACITOR_BANK.get().defaultBlockState(), Block.UPDATE_ALL);
        BlockPos lampPos = pos.west(4);
        level.setBlock(lampPos, ModBlocks.PANEL_LAMP.get().defaultBlockState(), Block.UPDATE_ALL);
        contactor.linkStud(0, connectorOn(bankPos), WireTier.COPPER);
        contactor.linkStud(3, connectorOn(lampPos), WireTier.COPPER);
        CapacitorBankBE bank = (CapacitorBankBE) level.getBlockEntity(bankPos);
        feed(bank, 10);
        assertFalse(ContactorBlock.poleClosed(level.getBlockState(pos), 0));
        assertEquals(0, contactor.carried(0));
        assertEquals(List.of(), contactor.throughFrom(0));

        Direction coil = ContactorBlock.side(level.getBlockState(pos), 0);
        level.setBlock(pos.relative(coil), Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        feed(bank, 20);
        assertTrue(level.getBlockState(pos).getValue(ContactorBlock.LEFT), "the left blade pulls in");
        assertTrue(ContactorBlock.poleClosed(level.getBlockState(pos), 0));
        assertEquals(List.of(new ContactorBE.StudLink(lampPos.above(), WireTier.COPPER)), contactor.throughFrom(0));
        assertEquals(LampBE.drawPerTick(), contactor.carried(0), "the closed pole carries the lamp's draw");

        level.setBlock(pos.relative(coil), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        feed(bank, 20);
        assertFalse(level.getBlockState(pos).getValue(ContactorBlock.LEFT), "the blade drops out");
        assertEquals(0, contactor.carried(0));
        assertEquals(List.of(), contactor.throughFrom(0));
    }

    @Test
    void aDialledPumpRunsOnFedEnergyAndIdlesWhenItRunsDry() {
        BlockPos pos = new BlockPos(0, 70, 1020);
        level.setBlock(pos, ModBlocks.FLUID_PUMP_MK1.get().defaultBlockState(), Block.UPDATE_ALL);
        FluidPumpBE pump = assertInstanceOf(FluidPumpBE.class, level.getBlockEntity(pos));
        tick(1);
        // The value box dial, set the way Create's scroll packet sets it: 40 mB/t.
        pump.getBehaviour(ScrollValueBehaviour.TYPE).setValue(40);
        int cost = (int) Math.round(40 * 4.5);
        for (int t = 0; t < 3; t++) {
            pump.energyHandle().receiveEnergy(cost, false);
            tick(1);
        }
        assertEquals(40, pump.shownFlow());
        assertEquals(cost, pump.measuredDrawFePerTick());
        assertEquals(List.of("block.create_stats.fluid_pump_mk1", "Moving 40 mB/t", "Dial: 40 mB/t",
                "Drawing: " + cost + " FE/t"), lines(pump));
        tick(3);
        assertEquals(0, pump.shownFlow(), "an unfed pump stops");
        assertEquals(List.of("block.create_stats.fluid_pump_mk1", "Idle", "Dial: 40 mB/t"), lines(pump));
    }

    @Test
    void aPumpDialledBetweenTicksPaysOnceForThatTick() {
        BlockPos pos = new BlockPos(0, 70, 1040);
        level.setBlock(pos, ModBlocks.FLUID_PUMP_MK1.get().defaultBlockState(), Block.UPDATE_ALL);
        FluidPumpBE pump = assertInstanceOf(FluidPumpBE.class, level.getBlockEntity(pos));
        tick(1);
        ScrollValueBehaviour dial = pump.getBehaviour(ScrollValueBehaviour.TYPE);
        dial.setValue(40);
        pump.energyHandle().receiveEnergy(1000, false);
        tick(1);
        assertEquals(1000 - 180, pump.energyHandle().getEnergyStored());
        // Turned down after the tick, as Create's scroll packet arrives between ticks.
        dial.setValue(20);
        assertEquals(1000 - 90, pump.energyHandle().getEnergyStored(), "the tick's flow is paid once, at the new rate");
        assertEquals(20, pump.shownFlow());
    }

    @Test
    void aHelmetedMkIvDriverGetsTelemetryEveryFifthTickWhileTheVisorIsDown() {
        BlockPos pos = new BlockPos(0, 64, 1060);
        level.setBlockAndUpdate(pos, ModBlocks.VCC_MK4.get().defaultBlockState());
        Vcc4BE console = assertInstanceOf(Vcc4BE.class, level.getBlockEntity(pos));
        ServerPlayer driver = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), "Driver"),
                ClientInformation.createDefault());
        report.server.getPlayerList().placeNewPlayer(driver);
        ItemStack helmet = new ItemStack(ModBlocks.DRIVER_HELMET.asItem());
        driver.setItemSlot(EquipmentSlot.HEAD, helmet);
        PacketDistributor.clearSent();
        // As Vcc4BE.serverTick calls it for its seated driver, once per game tick.
        long first = 1001;
        double[] speeds = {2, 6, 9, 4, 5};
        for (int i = 0; i < speeds.length; i++) {
            DriverTelemetry.tick(driver, console, first + i, List::of, p -> null, new Vector3d(0, 0, -1), speeds[i]);
        }
        List<DriverTelemetryPacket> sent = telemetry();
        assertEquals(1, sent.size(), "one packet on the tick that is a multiple of five");
        DriverTelemetryPacket packet = sent.get(0);
        assertEquals(5f, packet.speed());
        assertEquals(9f, packet.topSpeed(), "the top speed is the drive's highest");
        assertEquals(4, packet.tripTicks());
        assertEquals(List.of(), packet.wheels());
        assertEquals(0, packet.pitch(), 1e-6);

        helmet.set(ModDataComponents.HELMET_VISOR.get(), DriverHelmetItem.visor(helmet).flicked(first + 5));
        PacketDistributor.clearSent();
        for (long t = first + 5; t < first + 10; t++) {
            DriverTelemetry.tick(driver, console, t, List::of, p -> null, new Vector3d(0, 0, -1), 1);
        }
        assertEquals(List.of(), telemetry(), "an open visor gets no telemetry");
    }

    @Test
    void aCapacitorAndALockerBrokenInSurvivalDropOneItemEach() {
        BlockPos pos = new BlockPos(0, 70, 1120);
        ServerPlayer miner = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), "Miner"),
                ClientInformation.createDefault());
        for (Block block : List.of(ModBlocks.STARTER_CAPACITOR.get(), ModBlocks.SECURITY_LOCKER.get())) {
            pos = pos.east(8);
            level.setBlockAndUpdate(pos, block.defaultBlockState());
            miner.gameMode.destroyBlock(pos);
            assertEquals(1, level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1)).size(), block.toString());
        }
    }

    private static PowerConnectorBE connectorOn(BlockPos support) {
        BlockPos at = support.above();
        level.setBlock(at, ModBlocks.POWER_CONNECTOR.get().defaultBlockState().setValue(PowerConnectorBlock.FACING, Direction.UP),
                Block.UPDATE_ALL);
        return assertInstanceOf(PowerConnectorBE.class, level.getBlockEntity(at));
    }

    private static void feed(CapacitorBankBE bank, int ticks) {
        for (int t = 0; t < ticks; t++) {
            bank.energyHandle().receiveEnergy(1000, false);
            tick(1);
        }
    }

    private static List<DriverTelemetryPacket> telemetry() {
        return PacketDistributor.sent().stream().map(PacketDistributor.Sent::payload)
                .filter(DriverTelemetryPacket.class::isInstance).map(DriverTelemetryPacket.class::cast).toList();
    }

    private static VehicleLightGlow glow(BlockPos pos) {
        return level.getBlockState(pos).getValue(VehicleLightBlock.GLOW);
    }

    private static List<String> lines(IHaveGoggleInformation be) {
        List<Component> tooltip = new ArrayList<>();
        assertTrue(be.addToGoggleTooltip(tooltip, false));
        return tooltip.stream().map(line -> line.getString().trim()).toList();
    }

    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) report.server.tickServer(() -> true);
    }
}
