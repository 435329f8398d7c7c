// Stands in for Minecraft's net.minecraft.gametest.framework.GameTestHelper.
package net.minecraft.gametest.framework;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class GameTestHelper {
    private final GameTestInfo testInfo;
    private boolean finalCheckAdded;

    public GameTestHelper(GameTestInfo testInfo) {
        this.testInfo = testInfo;
    }

    public ServerLevel getLevel() {
        return testInfo.getLevel();
    }

    public BlockState getBlockState(BlockPos pos) {
        return getLevel().getBlockState(absolutePos(pos));
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T getBlockEntity(BlockPos pos) {
        BlockEntity blockEntity = getLevel().getBlockEntity(absolutePos(pos));
        if (blockEntity == null) {
            throw new GameTestAssertException("Missing block entity at " + pos);
        }
        return (T) blockEntity;
    }

    public void setBlock(BlockPos pos, Block block) {
        setBlock(pos, block.defaultBlockState());
    }

    public void setBlock(int x, int y, int z, Block block) {
        setBlock(new BlockPos(x, y, z), block);
    }

    public void setBlock(int x, int y, int z, BlockState state) {
        setBlock(new BlockPos(x, y, z), state);
    }

    public void setBlock(BlockPos pos, BlockState state) {
        getLevel().setBlock(absolutePos(pos), state, Block.UPDATE_ALL);
    }

    public void destroyBlock(BlockPos pos) {
        getLevel().destroyBlock(absolutePos(pos), false);
    }

    public BlockPos absolutePos(BlockPos pos) {
        return testInfo.getStructureBlockPos().offset(pos.getX(), pos.getY(), pos.getZ());
    }

    public BlockPos relativePos(BlockPos pos) {
        BlockPos origin = testInfo.getStructureBlockPos();
        return pos.offset(-origin.getX(), -origin.getY(), -origin.getZ());
    }

    public Player makeMockPlayer(GameType gameType) {
        return new Player(getLevel(), BlockPos.ZERO, 0.0F, new GameProfile(UUID.randomUUID(), "test-mock-player")) {
            @Override
            public boolean isSpectator() {
                return gameType == GameType.SPECTATOR;
            }

            @Override
            public boolean isCreative() {
                return gameType.isCreative();
            }
        };
    }

    public <E extends Entity> E spawn(EntityType<E> type, BlockPos pos) {
        E entity = type.create(getLevel());
        BlockPos at = absolutePos(pos);
        entity.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
        getLevel().addFreshEntity(entity);
        return entity;
    }

    public <E extends Mob> E spawnWithNoFreeWill(EntityType<E> type, BlockPos pos) {
        E mob = spawn(type, pos);
        mob.setNoAi(true);
        return mob;
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    public void assertFalse(boolean condition, String message) {
        if (condition) {
            throw new GameTestAssertException(message);
        }
    }

    public void assertBlockPresent(Block block, BlockPos pos) {
        BlockState state = getBlockState(pos);
        if (!state.is(block)) {
            throw new GameTestAssertException("Expected " + block + ", got " + state.getBlock() + " at " + pos);
        }
    }

    public void assertBlockNotPresent(Block block, BlockPos pos) {
        if (getBlockState(pos).is(block)) {
            throw new GameTestAssertException("Did not expect " + block + " at " + pos);
        }
    }

    public void assertItemEntityPresent(Item item, BlockPos pos, double range) {
        BlockPos at = absolutePos(pos);
        AABB box = new AABB(at).inflate(range);
        for (ItemEntity entity : getLevel().getEntitiesOfClass(ItemEntity.class, box, Entity::isAlive)) {
            if (entity.getItem().is(item)) {
                return;
            }
        }
        throw new GameTestAssertException("Expected " + item + " item at " + pos + " within " + range);
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    public void fail(String message, BlockPos pos) {
        throw new GameTestAssertException(message + " at " + pos);
    }

    public void succeed() {
        testInfo.succeed();
    }

    public void runAtTickTime(long tick, Runnable action) {
        testInfo.schedule(tick, action);
    }

    public void runAfterDelay(long delay, Runnable action) {
        testInfo.schedule(testInfo.getTick() + delay, action);
    }

    public void onEachTick(Runnable action) {
        testInfo.onEachTick(action);
    }

    public long getTick() {
        return testInfo.getTick();
    }

    public GameTestSequence startSequence() {
        GameTestSequence sequence = new GameTestSequence(testInfo);
        testInfo.sequences.add(sequence);
        return sequence;
    }
}
