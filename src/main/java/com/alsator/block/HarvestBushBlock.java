/*
 * Bush crop with four growth stages held in AGE. Random ticks and bone meal move it up toward
 * MAX_AGE, and picking at stage 2 or 3 drops the bush's own item and sets it back to stage 1. A
 * fully grown bush stops receiving random ticks, and stage 0 uses a smaller outline.
 */
package com.alsator.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A harvestable bush crop: a vanilla {@link BushBlock} with the sweet-berry-bush age mechanic,
 * dropping its own item when picked.
 */
public class HarvestBushBlock extends BushBlock implements BonemealableBlock {
    public static final MapCodec<HarvestBushBlock> CODEC = simpleCodec(HarvestBushBlock::new);
    public static final int MAX_AGE = 3;
    /**
     * AGE_3 allows values 0 to 3, which matches MAX_AGE, so the two must change together.
     */
    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;

    // Shapes in pixels: the seedling stays low, later stages stand full height.
    private static final VoxelShape SEEDLING_SHAPE = Block.box(3.0, 0.0, 3.0, 13.0, 8.0, 13.0);
    private static final VoxelShape GROWN_SHAPE = Block.box(1.0, 0.0, 1.0, 15.0, 16.0, 15.0);

    public HarvestBushBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(AGE, 0));
    }

    @Override
    public MapCodec<HarvestBushBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block gives the bush's own item.
        return new ItemStack(asItem());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(AGE) == 0 ? SEEDLING_SHAPE : GROWN_SHAPE;
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        // Fully grown bushes drop out of random ticking, since randomTick would do nothing for
        // them.
        return state.getValue(AGE) < MAX_AGE;
    }

    // Grows one stage on a 1-in-5 random tick when the light level above is at least 9.
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int age = state.getValue(AGE);
        // Light is read one block above the bush. Example: a bush at age 1 with a roll of 0 and
        // light 12 becomes age 2.
        if (age < MAX_AGE && random.nextInt(5) == 0 && level.getRawBrightness(pos.above(), 0) >= 9) {
            BlockState grown = state.setValue(AGE, age + 1);
            // UPDATE_CLIENTS sends the new stage to clients without notifying neighbours.
            level.setBlock(pos, grown, Block.UPDATE_CLIENTS);
            level.gameEvent(GameEvent.BLOCK_CHANGE, pos, GameEvent.Context.of(grown));
        }
    }

    // Lets bone meal through to performBonemeal while the bush is still growing.
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        if (state.getValue(AGE) < MAX_AGE && stack.is(Items.BONE_MEAL)) {
            // Skipping the block's own handling lets the bone meal item act, which reaches
            // performBonemeal. A fully grown bush, or any other item, goes to the inherited
            // handling.
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    // Picking at stage 2 or 3 drops 1..2 items (one more when fully grown) and resets the bush to stage 1.
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        int age = state.getValue(AGE);
        // Stages 0 and 1 have nothing to pick and fall through to the inherited behaviour.
        if (age <= 1) {
            return super.useWithoutItem(state, level, pos, player, hit);
        }
        int max = age == MAX_AGE ? 1 : 0;
        // nextInt(2) adds 0 or 1, so stage 2 gives 1 or 2 items and stage 3 gives 2 or 3. For
        // example, stage 3 with a roll of 1 drops 3.
        int picked = 1 + level.random.nextInt(2) + max;
        popResource(level, pos, new ItemStack(asItem(), picked));
        // The pitch is drawn between 0.8 and 1.2. A null player sends the sound to every nearby
        // player, including the one picking.
        level.playSound(null, pos, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, SoundSource.BLOCKS, 1.0F,
                0.8F + level.random.nextFloat() * 0.4F);
        // Resetting to stage 1 rather than 0 keeps the full-height shape, and the bush needs only
        // one growth step before it can be picked again.
        BlockState picked_state = state.setValue(AGE, 1);
        level.setBlock(pos, picked_state, Block.UPDATE_CLIENTS);
        level.gameEvent(GameEvent.BLOCK_CHANGE, pos, GameEvent.Context.of(player, picked_state));
        // The client gets SUCCESS, which swings the hand, and the server gets CONSUME.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
        return state.getValue(AGE) < MAX_AGE;
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) {
        // Bone meal never fails once isValidBonemealTarget has allowed it.
        return true;
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        // Adds one stage, and Math.min keeps the age at MAX_AGE if this is called on a grown bush.
        level.setBlock(pos, state.setValue(AGE, Math.min(MAX_AGE, state.getValue(AGE) + 1)), Block.UPDATE_CLIENTS);
    }
}
