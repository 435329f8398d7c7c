package com.alsator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.battle.core.BattleReport;
import com.alsator.battle.world.ShipRecord;
import com.alsator.battle.world.ShipRecords;
import com.alsator.blockentity.BattleScreenDisplayBE;
import com.alsator.blockentity.StormCoilBE;
import com.alsator.flight.blockentity.FlightControlComputerBE;
import com.alsator.flight.blockentity.RpmGovernorBE;
import com.alsator.netscan.blockentity.NetscanInlineBE;
import com.alsator.netscan.blockentity.NetscanProbeBE;
import com.alsator.pathfinder.blockentity.PathScannerBE;
import com.alsator.pathfinder.blockentity.PathfinderComputerBE;
import com.alsator.registry.ModBlocks;
import com.alsator.stormcoil.CoilCatch;
import com.alsator.stormcoil.StormCoilIndex;
import com.alsator.vccmk4.ConsoleFault;
import com.alsator.vccmk4.air.AerialBE;
import com.alsator.vcu.VcuRegistry;
import com.alsator.vcu.VehicleControlUnitBE;
import com.google.common.collect.Iterables;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.GuardedBus;
import standin.Loader;

/** Once the mod has started: blocks placed in the stand-in level, ticked, and their commands. */
class SystemsStartTest {

    private static MinecraftServer server;
    private static ServerLevel level;

    @BeforeAll
    static void start() {
        Loader.Report report = Loader.start(false);
        server = report.server;
        level = report.level;
    }

    @Test
    void vehicleAndNavigationBlocksTickAndTheirCommandsAnswer() {
        AerialBE aerial = place(new BlockPos(0, 64, 0), ModBlocks.VCC_MK4_AERIAL.get(), AerialBE.class);
        place(new BlockPos(16, 64, 0), ModBlocks.FLIGHT_CONTROL_COMPUTER.get(), FlightControlComputerBE.class);
        place(new BlockPos(32, 64, 0), ModBlocks.RPM_GOVERNOR.get(), RpmGovernorBE.class);
        place(new BlockPos(48, 64, 0), VcuRegistry.BLOCK, VehicleControlUnitBE.class);
        place(new BlockPos(64, 64, 0), ModBlocks.PATH_SCANNER.get(), PathScannerBE.class);
        place(new BlockPos(80, 64, 0), ModBlocks.PATHFINDER_COMPUTER.get(), PathfinderComputerBE.class);
        tick(20);
        // The aerial console's ticks run through ConsoleFault, which would have removed it on a fault.
        assertTrue(ConsoleFault.isTicking(aerial));

        List<String> status = run("/vcc4 status", null);
        assertEquals("VCC Mk IV: armed, 1 console loaded.", status.getFirst());

        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Pilot"),
                ClientInformation.createDefault());
        assertEquals(List.of("No active route vehicles you can inspect in this dimension."),
                run("/pathways travel", player));
    }

    @Test
    void battleScreenDisplayCreatesAndTicksItsRecord() {
        BlockPos pos = new BlockPos(0, 64, 48);
        BattleScreenDisplayBE screen = place(pos, ModBlocks.BATTLE_SCREEN_DISPLAY.get(), BattleScreenDisplayBE.class);
        BattleReport unbound = screen.report();
        tick(5);
        ShipRecord record = screen.record();
        assertNotNull(record);
        // The screen's report is now built from the record it ticks.
        assertNotSame(unbound, screen.report());
        assertTrue(record.ground());
        assertSame(record, ShipRecords.existing(level, record.key()));
        assertTrue(ShipRecords.groundAt(level, pos).contains(record));
    }

    @Test
    void scannersAndStormCoilTickAndAStrikeFindsTheCoil() {
        place(new BlockPos(0, 64, 96), ModBlocks.TOPOLOGY_SCANNER.get(), NetscanInlineBE.class);
        place(new BlockPos(16, 64, 96), ModBlocks.TOPOLOGY_SCANNER_PROBE.get(), NetscanProbeBE.class);
        BlockPos base = new BlockPos(32, 64, 96);
        StormCoilBE coil = place(base, ModBlocks.STORM_COIL.get(), StormCoilBE.class);
        assertFalse(StormCoilIndex.in(level).iterator().hasNext(), "indexed before its first tick");
        tick(5);

        // What ServerLevelStormCoilMixin reads: the index, the crown on top of its column, the catch
        // radius around the strike, and the rule against a vanilla rod (-1: none; a tie goes to the rod).
        assertEquals(List.of(base), StormCoilIndex.in(level));
        BlockPos crown = coil.crown();
        assertTrue(StormCoilBE.isColumnTop(level, crown));
        assertTrue(CoilCatch.inRadius(coil.coilStage(), (long) crown.distSqr(crown.offset(1, 0, 1))));
        assertFalse(CoilCatch.inRadius(coil.coilStage(), (long) crown.distSqr(crown.offset(500, 0, 0))));
        assertTrue(CoilCatch.beatsRod(4, -1) && CoilCatch.beatsRod(4, 9) && !CoilCatch.beatsRod(9, 9));

        // The bolt then lands on the crown: LightningBoltStormCoilMixin hands it to StormCoilBE.struck.
        long before = coil.lastStrike();
        StormCoilBE.struck(level, crown.east());
        assertEquals(before, coil.lastStrike(), "a bolt beside the coil does not count");
        StormCoilBE.struck(level, crown);
        assertEquals(level.getGameTime(), coil.lastStrike());
    }

    @Test
    void aStormCoilWhoseBaseIsReplacedByAirLeavesTheIndex() {
        BlockPos base = new BlockPos(48, 64, 96);
        place(base, ModBlocks.STORM_COIL.get(), StormCoilBE.class);
        tick(5);
        assertTrue(Iterables.contains(StormCoilIndex.in(level), base));
        level.setBlock(base, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        assertFalse(Iterables.contains(StormCoilIndex.in(level), base));
    }

    private static <T extends BlockEntity> T place(BlockPos pos, Block block, Class<T> type) {
        level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        T be = assertInstanceOf(type, level.getBlockEntity(pos));
        assertNotNull(level.getBlockState(pos).getTicker(level, be.getType()), block + " has no server ticker");
        return be;
    }

    /** One server tick as the stand-in loader runs it; a listener that throws shows up in GuardedBus. */
    private static void tick(int ticks) {
        BooleanSupplier haveTime = () -> true;
        int failures = GuardedBus.failures().size();
        for (int i = 0; i < ticks; i++) {
            server.tickServer(haveTime);
        }
        assertEquals(List.of(), GuardedBus.failures().subList(failures, GuardedBus.failures().size()));
    }

    /** Runs a command line through the server's dispatcher and returns what it answered. */
    private static List<String> run(String line, Entity entity) {
        List<String> said = new ArrayList<>();
        CommandSource capture = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { said.add(message.getString()); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return false; }
        };
        CommandSourceStack source = new CommandSourceStack(capture, Vec3.atCenterOf(BlockPos.ZERO), Vec2.ZERO, level, 4,
                "Test", Component.literal("Test"), server, entity);
        server.getCommands().performPrefixedCommand(source, line);
        assertFalse(said.isEmpty(), line + " answered nothing");
        return said;
    }
}
