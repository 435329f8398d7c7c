package com.alsator.chunkloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.SparkCrownBE;
import com.alsator.chunkloader.core.CrownBoard;
import com.alsator.power.FeStationFeed;
import com.alsator.power.PduReason;
import com.alsator.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

/**
 * The Spark Crown's feed from distribution boards: each board's feed is kept in its own
 * slot until it lapses, the fresh ones fold into one board, and that board rides the crown's update to the client.
 */
class SparkCrownFeedTest {

    private static ServerLevel level;

    @BeforeAll
    static void start() {
        level = standin.Loader.start(false).level;
    }

    @Test
    void boardFeedsFoldIntoTheClientsBoardUntilTheyLapse() {
        BlockPos pos = new BlockPos(20, 70, 600);
        level.setBlockAndUpdate(pos, ModBlocks.SPARK_CROWN.get().defaultBlockState());
        SparkCrownBE crown = assertInstanceOf(SparkCrownBE.class, level.getBlockEntity(pos));
        long now = level.getGameTime();

        crown.acceptBoardFeed(new FeStationFeed(1L, 2, -1, true, false, 40, 0, 500, 120, PduReason.RUNNING, -1, 0, now + 20));
        crown.acceptBoardFeed(new FeStationFeed(1L, 2, -1, true, false, 40, 0, 600, 120, PduReason.RUNNING, -1, 0, now + 20));
        crown.acceptBoardFeed(new FeStationFeed(2L, -1, 1, false, true, 0, 30, 300, 200, PduReason.RUNNING, 900, -250, now + 5));
        CrownBoard board = clientBoard(crown, pos);
        assertEquals(2, board.legA());
        assertEquals(1, board.legB());
        assertEquals(900, board.carried(), "a board's newer feed replaces its older one");
        assertEquals(200, board.cost());
        assertEquals(900, board.shortIn());
        assertTrue(board.onBanks());

        for (int i = 0; i < 10; i++) level.tick(() -> true);
        board = clientBoard(crown, pos);
        assertEquals(-1, board.legB(), "the second board's feed lapsed");
        assertEquals(600, board.carried());
        for (int i = 0; i < 15; i++) level.tick(() -> true);
        assertSame(CrownBoard.NONE, clientBoard(crown, pos));
        assertFalse(crown.getUpdateTag(level.registryAccess()).contains("Board"));
    }

    @Test
    void theCrownsPicksReachTheClientWithItsUpdate() {
        BlockPos pos = new BlockPos(20, 70, 640);
        level.setBlockAndUpdate(pos, ModBlocks.SPARK_CROWN.get().defaultBlockState());
        SparkCrownBE crown = (SparkCrownBE) level.getBlockEntity(pos);
        level.tick(() -> true);
        assertEquals(1, crown.picks().length, "the first tick picks the crown's own chunk");
        SparkCrownBE client = new SparkCrownBE(crown.getType(), pos, crown.getBlockState());
        client.handleUpdateTag(crown.getUpdateTag(level.registryAccess()), level.registryAccess());
        assertArrayEquals(crown.picks(), client.picks());
    }

    /** What a client's crown reads from the update tag. */
    private static CrownBoard clientBoard(SparkCrownBE server, BlockPos pos) {
        CompoundTag tag = server.getUpdateTag(level.registryAccess());
        SparkCrownBE client = new SparkCrownBE(server.getType(), pos.above(40), server.getBlockState());
        client.readClient(tag, level.registryAccess());
        return client.clientBoard();
    }
}
