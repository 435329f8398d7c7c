package com.alsator.vccmk3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.registry.ModBlocks;
import com.alsator.vccmk3.model.ControlAxis;
import com.alsator.vccmk3.network.VccMk3ActionPacket;
import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Loader;
import standin.LocalPayloadContext;

/** The VCC Mk III console placed in the level: its rack, pilot demands and the disarm that centres them. */
class VccMk3Test {

    private static Loader.Report report;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
    }

    @Test
    void aPlacedConsoleHasItsRackAndDisarmingCentresTheControls() {
        ServerLevel level = report.level;
        BlockPos pos = level.getSharedSpawnPos().east(8);
        level.setBlock(pos, ModBlocks.VCC_MK3.get().defaultBlockState(), Block.UPDATE_ALL);
        VccMk3BlockEntity console = (VccMk3BlockEntity) level.getBlockEntity(pos);
        assertEquals(48, console.inventory().getSlots());
        assertFalse(level.getBlockState(pos).getValue(VccMk3Block.ARMED));

        console.setArmed(true);
        console.setAxisDemand(ControlAxis.FORWARD, 1.7);
        console.setAxisDemand(ControlAxis.FORWARD, Double.NaN);
        for (int tick = 0; tick < 5; tick++) report.server.tickServer(() -> true);
        assertTrue(console.isArmed());
        assertEquals(1.0, console.axisDemand(ControlAxis.FORWARD), "clamped, and NaN ignored");

        console.setArmed(false);
        assertEquals(0.0, console.axisDemand(ControlAxis.FORWARD), "disarm centres the axes");
    }

    @Test
    void armingTheConsoleSetsItsArmedBlockState() {
        BlockPos pos = report.level.getSharedSpawnPos().east(12);
        report.level.setBlock(pos, ModBlocks.VCC_MK3.get().defaultBlockState(), Block.UPDATE_ALL);
        ((VccMk3BlockEntity) report.level.getBlockEntity(pos)).setArmed(true);
        assertTrue(report.level.getBlockState(pos).getValue(VccMk3Block.ARMED));
    }

    @Test
    void theCraftNameFromTheScreenIsSanitised() {
        ServerLevel level = report.level;
        BlockPos pos = level.getSharedSpawnPos().east(16);
        level.setBlock(pos, ModBlocks.VCC_MK3.get().defaultBlockState(), Block.UPDATE_ALL);
        FakePlayer pilot = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "pilot"));
        level.getBlockState(pos).useItemOn(ItemStack.EMPTY, level, pilot, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        VccMk3ActionPacket.handle(new VccMk3ActionPacket(pilot.containerMenu.containerId,
                VccMk3ActionPacket.Action.SET_CRAFT_NAME, null, 0, "  Kestrel\u00A7c II\u0007  "),
                new LocalPayloadContext(pilot, PacketFlow.SERVERBOUND));
        assertEquals("Kestrelc II", ((VccMk3BlockEntity) level.getBlockEntity(pos)).craftName());
    }
}
