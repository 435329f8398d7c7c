package com.alsator.block;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.registry.ModBlocks;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Calculator panels: a panel sneak-placed a few blocks along from a row fills the gap between them.
 */
class CalculatorAutoFillTest {

    private static ServerLevel level;

    @BeforeAll
    static void startServer() {
        level = standin.Loader.start(false).level;
    }

    @Test
    void sneakPlacingAPanelAlongARowFillsTheGapBetweenThem() {
        BlockPos first = new BlockPos(0, 80, 520), second = first.east(), placed = first.east(4);
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "builder"));
        player.getAbilities().instabuild = true;
        place(first, player);
        place(second, player);
        player.setShiftKeyDown(true);
        place(placed, player);

        for (BlockPos gap : new BlockPos[] {first.east(2), first.east(3)}) {
            assertTrue(level.getBlockState(gap).getBlock() instanceof CalculatorBlock, "no panel at " + gap);
        }
    }

    /** Places a north-facing panel the way a block item does: the state, then setPlacedBy. */
    private static void place(BlockPos pos, FakePlayer player) {
        BlockState panel = ModBlocks.CALCULATOR.get().defaultBlockState()
                .setValue(CalculatorBlock.FACING, Direction.NORTH);
        level.setBlock(pos, panel, Block.UPDATE_ALL);
        panel.getBlock().setPlacedBy(level, pos, panel, player, new ItemStack(panel.getBlock()));
    }
}
