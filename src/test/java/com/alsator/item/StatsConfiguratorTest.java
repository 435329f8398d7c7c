package com.alsator.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Stats Configurator: a crouching use copies a panel's settings, a plain use pastes them once. */
class StatsConfiguratorTest {

    private static ServerLevel level;

    @BeforeAll
    static void startServer() {
        level = standin.Loader.start(false).level;
    }

    private static StatsDisplayPanelBE panel(BlockPos pos) {
        level.setBlockAndUpdate(pos, ModBlocks.STATS_DISPLAY_PANEL.get().defaultBlockState());
        return (StatsDisplayPanelBE) level.getBlockEntity(pos);
    }

    private static void use(FakePlayer player, ItemStack stack, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        stack.getItem().useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }

    @Test
    void copiesOnePanelsSettingsOntoAnother() {
        StatsDisplayPanelBE from = panel(new BlockPos(40, 71, 40));
        StatsDisplayPanelBE to = panel(new BlockPos(40, 71, 50));
        StatsDisplaySettings wanted = from.getSettings();
        wanted.setTimeRange(StatsDisplaySettings.TimeRange.TEN_MIN);
        from.setSettings(wanted);
        StatsDisplaySettings.TimeRange before = to.getSettings().getTimeRange();

        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "tuner"));
        ItemStack tool = ModItems.STATS_CONFIGURATOR.asStack();
        player.setShiftKeyDown(true);
        use(player, tool, from.getBlockPos());
        assertEquals(before, to.getSettings().getTimeRange());

        player.setShiftKeyDown(false);
        use(player, tool, to.getBlockPos());
        assertEquals(StatsDisplaySettings.TimeRange.TEN_MIN, to.getSettings().getTimeRange());
        assertNull(tool.get(DataComponents.CUSTOM_DATA));
    }
}
