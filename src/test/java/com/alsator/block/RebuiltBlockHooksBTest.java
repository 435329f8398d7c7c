package com.alsator.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.StageLightMk2BE;
import com.alsator.blockentity.StatsAlarmBE;
import com.alsator.blockentity.StatusTowerLightBE;
import com.alsator.blockentity.TableAlarmClockBE;
import com.alsator.holomk3.HoloMk3Settings;
import com.alsator.holomk3.HoloProjectorMk3BE;
import com.alsator.registry.ModBlocks;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.AllItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import standin.Loader;

/**
 * Hooks the rebuilt block classes give their first-commit block entities: a Beacon slots the Mk2 stage light's
 * range upgrade and a wrench takes it back, and the stats alarm, the status tower light and the table alarm clock
 * power their neighbours while alerting, critical or ringing; sneak-use silences the clock and steps the Mk III
 * projector's style.
 */
class RebuiltBlockHooksBTest {

    private static Loader.Report report;
    private static ServerLevel level;
    private static int column;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
        level = report.level;
    }

    @Test
    void aBeaconSlotsTheMk2StageLightsRangeUpgradeAndAWrenchPopsItBackOut() {
        BlockPos pos = next();
        level.setBlockAndUpdate(pos, ModBlocks.STAGE_LIGHT_MK2.get().defaultBlockState());
        StageLightMk2BE light = (StageLightMk2BE) level.getBlockEntity(pos);
        ServerPlayer player = player(pos);
        ItemStack beacons = new ItemStack(Items.BEACON, 2);

        use(player, pos, beacons);
        assertTrue(light.hasBeaconUpgrade());
        assertEquals(StageLightMk2BE.BEACON_MAX_RANGE, light.getMaxRange());
        assertEquals(1, beacons.getCount(), "one Beacon goes into the light");

        use(player, pos, AllItems.WRENCH.asStack());
        assertFalse(light.hasBeaconUpgrade());
        assertEquals(1, level.getAllEntities().stream()
                .filter(e -> e instanceof ItemEntity item && item.getItem().is(Items.BEACON)).count(), "the Beacon pops out");
    }

    @Test
    void anActiveStatsAlarmPowersItsNeighboursUnlessItsRedstoneIsOff() {
        BlockPos pos = next();
        level.setBlockAndUpdate(pos, ModBlocks.STATS_ALARM.get().defaultBlockState().setValue(StatsAlarmBlock.ACTIVE, true));
        assertTrue(level.hasNeighborSignal(pos.east()));
        ((StatsAlarmBE) level.getBlockEntity(pos)).getAlarmSettings().setRedstoneEnabled(false);
        assertFalse(level.hasNeighborSignal(pos.east()));
    }

    @Test
    void aCriticalStatusTowerLightPowersItsNeighbours() {
        BlockPos pos = next();
        level.setBlockAndUpdate(pos, ModBlocks.STATUS_TOWER_LIGHT.get().defaultBlockState());
        StatusTowerLightBE tower = (StatusTowerLightBE) level.getBlockEntity(pos);
        assertFalse(level.hasNeighborSignal(pos.east()));
        CompoundTag saved = tower.saveWithoutMetadata(level.registryAccess());
        saved.putString("SignalState", StatusTowerLightBE.SignalState.CRITICAL.name());
        tower.loadWithComponents(saved, level.registryAccess());
        assertTrue(level.hasNeighborSignal(pos.east()));
    }

    @Test
    void aRingingTableClockPowersItsNeighboursUntilASneakUseSilencesIt() {
        BlockPos pos = next();
        level.setBlockAndUpdate(pos, ModBlocks.TABLE_ALARM_CLOCK.get().defaultBlockState());
        TableAlarmClockBE clock = (TableAlarmClockBE) level.getBlockEntity(pos);
        clock.adjustTimerBySeconds(1 - (int) (clock.getTimerDurationTicks() / 20));
        clock.toggleTimerRunning();
        for (int i = 0; i < 25; i++) level.tick(() -> true);
        assertTrue(clock.isRinging(), "the one-second timer ran out");
        assertTrue(level.hasNeighborSignal(pos.east()));

        ServerPlayer player = player(pos);
        player.setShiftKeyDown(true);
        use(player, pos, ItemStack.EMPTY);
        assertFalse(clock.isRinging());
        assertFalse(level.hasNeighborSignal(pos.east()));
    }

    @Test
    void aSneakUseStepsTheMk3ProjectorsStyleInPlace() {
        BlockPos pos = next();
        level.setBlockAndUpdate(pos, ModBlocks.HOLOGRAPHIC_PROJECTOR_MK3.get().defaultBlockState());
        HoloProjectorMk3BE projector = (HoloProjectorMk3BE) level.getBlockEntity(pos);
        HoloMk3Settings.Style before = projector.mk3Settings().getStyle();
        ServerPlayer player = player(pos);
        player.setShiftKeyDown(true);
        use(player, pos, ItemStack.EMPTY);
        assertEquals(before.next(), projector.mk3Settings().getStyle());
    }

    private static BlockPos next() {
        return new BlockPos(-900 - column++ * 40, 64, 900);
    }

    private static ServerPlayer player(BlockPos near) {
        ServerPlayer player = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), "User"),
                ClientInformation.createDefault());
        player.setPos(near.getX() + 0.5, near.getY(), near.getZ() + 2.5);
        return player;
    }

    /** {@code stack} in the main hand used on the block at {@code pos}, as a right-click does. */
    private static void use(ServerPlayer player, BlockPos pos, ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        level.getBlockState(pos).useItemOn(stack, level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.SOUTH, pos, false));
    }
}
