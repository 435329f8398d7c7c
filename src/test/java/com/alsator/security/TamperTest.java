package com.alsator.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.block.StormCoilPartBlock;
import com.alsator.blockentity.HomeSecurityPanelBE;
import com.alsator.blockentity.MobRepellerBE;
import com.alsator.blockentity.SecuritySensorBE;
import com.alsator.blockentity.StormCoilBE;
import com.alsator.registry.ModBlocks;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.CommonHooks;
import standin.Loader;

/**
 * Tamper rules: the tamper sensor hears breaks near it through SensorWatch, and taking down a Storm Coil
 * or Mob Repeller that a Home Security Panel governs trips tamper for a stranger but is only logged for the owner.
 * Breaks arrive the way the host sends them, as a BreakEvent on the game bus.
 */
class TamperTest {

    private static Loader.Report report;
    private static ServerLevel level;
    private static int column;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
        level = report.level;
    }

    @Test
    void anUngovernedTamperSensorHearsPlayerlessBreaksNearItOnly() {
        BlockPos pos = next();
        int before = SensorWatch.watching(level);
        level.setBlockAndUpdate(pos, ModBlocks.securitySensor(SensorKind.TAMPER).get().defaultBlockState());
        SecuritySensorBE sensor = assertInstanceOf(SecuritySensorBE.class, level.getBlockEntity(pos));
        assertEquals(before + 1, SensorWatch.watching(level), "a tamper sensor registers when it loads");
        sensor.energyHandle().receiveEnergy(200, false);

        ServerPlayer passer = player("Passer");
        breakBlock(pos.offset(2, 0, 0), passer);
        assertFalse(sensor.tripping(), "an ungoverned sensor lets every player pass");
        breakBlock(pos.offset(0, 0, 20), null);
        assertFalse(sensor.tripping(), "beyond its reach");
        breakBlock(pos.offset(2, 0, 0), null);
        assertTrue(sensor.tripping());

        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        assertEquals(before, SensorWatch.watching(level), "removed with its block");
        level.setBlockAndUpdate(pos, ModBlocks.securitySensor(SensorKind.MOTION).get().defaultBlockState());
        assertEquals(before, SensorWatch.watching(level), "only tamper sensors are watched");
    }

    @Test
    void takingDownAGovernedRepellerTripsTamperForAStrangerOnly() {
        ServerPlayer owner = player("Owner");
        HomeSecurityPanelBE panel = panel(owner);
        BlockPos pos = panel.getBlockPos().offset(2, 0, 0);
        level.setBlockAndUpdate(pos, ModBlocks.MOB_REPELLER.get().defaultBlockState());
        MobRepellerBE repeller = (MobRepellerBE) level.getBlockEntity(pos);
        governBy(panel, pos, owner, () -> repeller.panel() != null);

        breakBlock(pos, owner);
        assertTrue(lastLine(panel).contains("taken down"), lastLine(panel));
        breakBlock(pos, player("Stranger"));
        assertTrue(lastLine(panel).contains("took down a Mob Repeller"), lastLine(panel));
    }

    @Test
    void breakingAPieceOfAGovernedStormCoilTripsTamperAtItsBase() {
        ServerPlayer owner = player("CoilOwner");
        HomeSecurityPanelBE panel = panel(owner);
        BlockPos base = panel.getBlockPos().offset(2, 0, 0);
        level.setBlockAndUpdate(base, ModBlocks.STORM_COIL.get().defaultBlockState());
        BlockState columnPiece = ModBlocks.STORM_COIL_PART.get().defaultBlockState()
                .setValue(StormCoilPartBlock.PART, StormCoilPartBlock.Part.COLUMN);
        level.setBlockAndUpdate(base.above(), columnPiece);
        StormCoilBE coil = (StormCoilBE) level.getBlockEntity(base);
        governBy(panel, base, owner, () -> coil.securityPanel() != null);

        int size = panel.log().size();
        CommonHooks.fireBlockBreak(level, GameType.SURVIVAL, player("Vandal"), base.above(), columnPiece);
        assertEquals(size + 1, panel.log().size());
        assertTrue(lastLine(panel).contains("took down a Storm Coil"), lastLine(panel));
    }

    private static BlockPos next() {
        return new BlockPos(column++ * 40, 70, 300);
    }

    private static ServerPlayer player(String name) {
        ServerPlayer player = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), name),
                ClientInformation.createDefault());
        report.server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** A Home Security Panel claimed by its owner. */
    private static HomeSecurityPanelBE panel(ServerPlayer owner) {
        BlockPos pos = next();
        level.setBlockAndUpdate(pos, ModBlocks.HOME_SECURITY_PANEL.get().defaultBlockState());
        HomeSecurityPanelBE panel = (HomeSecurityPanelBE) level.getBlockEntity(pos);
        panel.claim(owner);
        return panel;
    }

    /** The owner links the device by hand; the device adopts the panel on its next policy poll. */
    private static void governBy(HomeSecurityPanelBE panel, BlockPos device, ServerPlayer owner, java.util.function.BooleanSupplier governed) {
        assertEquals("LINKED", panel.link(device, owner).name());
        for (int i = 0; i < 50 && !governed.getAsBoolean(); i++) level.tick(() -> true);
        assertTrue(governed.getAsBoolean(), "the device took the panel");
    }

    private static void breakBlock(BlockPos pos, ServerPlayer by) {
        CommonHooks.fireBlockBreak(level, GameType.SURVIVAL, by, pos, level.getBlockState(pos));
    }

    private static String lastLine(HomeSecurityPanelBE panel) {
        List<SecurityLog.Event> recent = panel.log().recent(1);
        return recent.isEmpty() ? "" : recent.getFirst().who() + " " + recent.getFirst().detail();
    }
}
