package com.alsator.flight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.flight.blockentity.FlightControlComputerBE;
import com.alsator.flight.display.FccDisplayTarget;
import com.alsator.flight.runtime.WheelMountSteeringOverrides;
import com.alsator.registry.ModBlocks;
import com.alsator.vccmk2.VccMk2BlockEntity;
import com.alsator.vccmk2.VccMk2DisplayTarget;
import com.alsator.vccmk3.VccMk3BlockEntity;
import com.alsator.vccmk3.VccMk3DisplayTarget;
import com.alsator.vccmk3.avionics.SensorDiscovery;
import com.alsator.vccmk4.Vcc4YawOverrides;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Display Link targets of the FCC, VCC Mk II and Mk III: a link from a sensor binds the
 * sensor's position, the text is ignored; and the per-tick wheel-mount steering and yaw overrides the
 * consoles write for the wheel-mount mixins.
 */
class VccDisplayTargetsTest {

    private static ServerLevel level;
    private static int column;
    /** Simulated's sensors are not here; the mod falls back to their registry ids, so the test registers those ids. */
    private static BlockEntityType<Plain> altitude;
    private static BlockEntityType<Plain> optical;

    /** A bare block entity under a foreign sensor's type. */
    static final class Plain extends BlockEntity {
        Plain(BlockEntityType<?> type, BlockPos pos, BlockState state) {
            super(type, pos, state);
        }
    }

    @BeforeAll
    static void startServer() {
        level = standin.Loader.start(false).level;
        altitude = foreignType("altitude_sensor");
        optical = foreignType("optical_sensor");
    }

    private static BlockEntityType<Plain> foreignType(String path) {
        BlockEntityType<Plain>[] self = new BlockEntityType[1];
        self[0] = new BlockEntityType<>((pos, state) -> new Plain(self[0], pos, state), java.util.Set.of(Blocks.STONE), null);
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("simulated", path), self[0]);
    }

    @Test
    void fccBindsAnAltitudeSensorAndTakesAPathfinderAsGuidance() {
        BlockPos fcc = place(ModBlocks.FLIGHT_CONTROL_COMPUTER.get());
        DisplayTarget target = DisplayTarget.get(level, fcc);
        assertInstanceOf(FccDisplayTarget.class, target);
        BlockPos sensor = sensor(fcc, altitude);
        push(target, fcc, sensor);
        FlightControlComputerBE be = (FlightControlComputerBE) level.getBlockEntity(fcc);
        assertEquals(sensor, be.getAltitudeSensorPos());
        assertNull(be.getGimbalPos());

        BlockPos pathfinder = fcc.offset(0, 0, 2);
        level.setBlockAndUpdate(pathfinder, ModBlocks.PATHFINDER_COMPUTER.get().defaultBlockState());
        push(target, fcc, pathfinder);
        assertEquals(pathfinder, be.getPathfinderComputerPos());
    }

    @Test
    void mkTwoBindsTheSensorUnderItsIndexAndIgnoresOtherSources() {
        BlockPos vcc = place(ModBlocks.VCC_MK_II.get());
        DisplayTarget target = DisplayTarget.get(level, vcc);
        assertInstanceOf(VccMk2DisplayTarget.class, target);
        VccMk2BlockEntity be = (VccMk2BlockEntity) level.getBlockEntity(vcc);
        BlockPos stone = vcc.offset(0, 0, 2);
        level.setBlockAndUpdate(stone, ModBlocks.PATHFINDER_COMPUTER.get().defaultBlockState());
        push(target, vcc, stone);
        for (int i = 0; i < 4; i++) assertNull(be.sensorManualPos(i), "a pathfinder is no sensor to the Mk II");
        BlockPos sensor = sensor(vcc, altitude);
        push(target, vcc, sensor);
        assertEquals(sensor, be.sensorManualPos(1));
        assertNull(be.sensorManualPos(0));
    }

    @Test
    void mkThreeBindsAnOpticalSensorByHand() {
        BlockPos vcc = place(ModBlocks.VCC_MK3.get());
        DisplayTarget target = DisplayTarget.get(level, vcc);
        assertInstanceOf(VccMk3DisplayTarget.class, target);
        BlockPos sensor = sensor(vcc, optical);
        push(target, vcc, sensor);
        SensorDiscovery sensors = ((VccMk3BlockEntity) level.getBlockEntity(vcc)).sensors();
        assertTrue(sensors.isManual(SensorDiscovery.Kind.OPTICAL));
        assertEquals(sensor, sensors.effective(SensorDiscovery.Kind.OPTICAL));
        assertFalse(sensors.isManual(SensorDiscovery.Kind.ALTITUDE));
    }

    @Test
    void wheelMountSteeringHoldsForItsTickAndTheNextOnly() {
        BlockPos mount = new BlockPos(7, 70, 7);
        WheelMountSteeringOverrides.setForTick(mount.mutable(), 20, -3, 100);
        WheelMountSteeringOverrides.Entry entry = WheelMountSteeringOverrides.getForTick(mount, 101);
        assertEquals(15, entry.leftSignal());
        assertEquals(0, entry.rightSignal());
        assertNull(WheelMountSteeringOverrides.getForTick(mount, 102), "stale once writes stop");
        assertNull(WheelMountSteeringOverrides.getForTick(mount, 99));
        assertEquals(100, WheelMountSteeringOverrides.peek(mount).tick());
    }

    @Test
    void wheelYawOverridesClampAndLapse() {
        BlockPos jet = new BlockPos(9, 70, 9);
        Vcc4YawOverrides.setForTick(jet, 45, 200);
        assertEquals(Vcc4YawOverrides.MAX_DEG, Vcc4YawOverrides.forTick(jet, 201));
        assertTrue(Double.isNaN(Vcc4YawOverrides.forTick(jet, 202)));
        Vcc4YawOverrides.setForTick(jet, Double.NaN, 300);
        assertTrue(Double.isNaN(Vcc4YawOverrides.forTick(jet, 300)), "a NaN angle is never stored");
        Vcc4YawOverrides.setForTick(jet, -50, 300);
        assertEquals(-Vcc4YawOverrides.MAX_DEG, Vcc4YawOverrides.forTick(jet, 300));
        Vcc4YawOverrides.clear(jet);
        assertTrue(Double.isNaN(Vcc4YawOverrides.forTick(jet, 300)));
    }

    private static BlockPos place(Block block) {
        BlockPos pos = new BlockPos(column++ * 6, 70, 120);
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        level.tickBlockEntities();
        return pos;
    }

    /** A foreign sensor two blocks from the console. */
    private static BlockPos sensor(BlockPos console, BlockEntityType<Plain> type) {
        BlockPos pos = console.offset(2, 0, 0);
        level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        level.setBlockEntity(new Plain(type, pos, Blocks.STONE.defaultBlockState()));
        return pos;
    }

    /** A Display Link on top of the source, pointed at the console, pushes one line. */
    private static void push(DisplayTarget target, BlockPos console, BlockPos source) {
        DisplayLinkBlockEntity link = new DisplayLinkBlockEntity(null, source.above(), Blocks.STONE.defaultBlockState());
        link.setLevel(level);
        link.target(console);
        List<MutableComponent> text = List.of(Component.literal("ignored"));
        target.acceptText(0, text, new DisplayLinkContext(level, link));
    }
}
