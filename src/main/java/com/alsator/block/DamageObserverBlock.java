/*
 * Lets a small block be mounted on a floor, a ceiling or a wall, choosing the mounting from the
 * face the player clicked and storing it in the WALL_MOUNT and CEILING flags. Placement,
 * canSurvive and updateShape all find the supporting block through support(), so the block is
 * refused when nothing holds it and turns to air once its support stops holding it. The outline
 * shape is chosen from the same flags plus FACING. Use and comparator reads go to the
 * DamageObserverBE at the same position, which only the server ticks, while a client-side click
 * opens its screen.
 */
package com.alsator.block;

import com.alsator.blockentity.DamageObserverBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.ClientScreenAccess;
import com.alsator.util.CreateStatsTooltipHelper;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.redstone.displayLink.ClickToLinkBlockItem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * <b>Damage Observer</b>: mounts on a floor, ceiling or wall (or onto a chest) and drops when
 * its support goes away. Right-clicking opens its screen; a comparator reads the value
 * reported by its block entity.
 */
public class DamageObserverBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    /**
     * WALL_MOUNT takes priority over CEILING, so CEILING only matters when WALL_MOUNT is false;
     * placement never sets both flags.
     */
    public static final BooleanProperty WALL_MOUNT
        = BooleanProperty.create("wall_mount");
    public static final BooleanProperty CEILING
        = BooleanProperty.create("ceiling");

    public DamageObserverBlock(BlockBehaviour.Properties props) {
        super(props);
        // The default is a north-facing floor mount; getStateForPlacement then sets FACING and at
        // most one mount flag.
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(ACTIVE, true)
            .setValue(WALL_MOUNT, false)
            .setValue(CEILING, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The codec rebuilds the block from its Properties alone, which works because the
        // constructor takes nothing else.
        return simpleCodec(DamageObserverBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE, WALL_MOUNT, CEILING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        final Direction clicked = ctx.getClickedFace();
        // A side face mounts it on the wall; a top or bottom face on the floor or ceiling.
        final BlockState state;
        // For a side face, FACING points back at the clicked block: clicking the east face of a
        // wall gives a clicked face of EAST, so FACING is WEST, and support() later looks west to
        // find that wall.
        if (clicked.getAxis().isHorizontal()) {
            state = defaultBlockState()
                .setValue(FACING, clicked.getOpposite())
                .setValue(WALL_MOUNT, true);
        } else {
            // On a top or bottom face, FACING is the opposite of the player's horizontal look, and
            // clicking the underside of a block (clicked face DOWN) makes it a ceiling mount.
            state = defaultBlockState()
                .setValue(FACING, ctx.getHorizontalDirection().getOpposite())
                .setValue(CEILING, clicked == Direction.DOWN);
        }
        // Returning null makes the placement fail when the chosen mounting would have no support.
        return state.canSurvive(ctx.getLevel(), ctx.getClickedPos()) ? state : null;
    }

    /** The direction of the block this one is attached to. */
    private static Direction support(BlockState state) {
        // For example, a ceiling mount returns UP, a floor mount DOWN, and a wall mount facing
        // SOUTH returns SOUTH.
        if (state.getValue(WALL_MOUNT)) return state.getValue(FACING);
        return state.getValue(CEILING) ? Direction.UP : Direction.DOWN;
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        final Direction support = support(state);
        final BlockPos supportPos = pos.relative(support);
        final BlockState base = level.getBlockState(supportPos);
        // Chests hold it as well, even without a sturdy face.
        if (base.getBlock() instanceof ChestBlock) return true;
        // The face tested is the one touching this block: for a floor mount at height 64, this
        // checks the UP face of the block at height 63.
        return base.isFaceSturdy(level, supportPos, support.getOpposite());
    }

    @Override
    public BlockState updateShape(BlockState state, Direction facing, BlockState neighbour,
        LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Only a change on the support side can remove the block; updates from other neighbours go
        // to the default handling.
        if (facing == support(state) && !state.canSurvive(level, pos))
            return Blocks.AIR.defaultBlockState();
        return super.updateShape(state, facing, neighbour, level, pos, neighbourPos);
    }

    /**
     * Each shape, in sixteenths of a block, is a 10 by 10 plate 1.5 thick against the support plus
     * a 4 by 4 stub; the ceiling and wall variants move the plate onto the matching face, as in
     * WALL_NORTH at z 0 to 1.5.
     */
    private static final VoxelShape FLOOR = Shapes.or(
        Block.box(3, 0, 3, 13, 1.5, 13),
        Block.box(6, 1.5, 6, 10, 3, 10));
    private static final VoxelShape CEILING_SHAPE = Shapes.or(
        Block.box(3, 14.5, 3, 13, 16, 13),
        Block.box(6, 13, 6, 10, 14.5, 10));
    private static final VoxelShape WALL_NORTH = Shapes.or(
        Block.box(3, 3, 0, 13, 13, 1.5),
        Block.box(6, 6, 1.5, 10, 10, 3));
    private static final VoxelShape WALL_SOUTH = Shapes.or(
        Block.box(3, 3, 14.5, 13, 13, 16),
        Block.box(6, 6, 13, 10, 10, 14.5));
    private static final VoxelShape WALL_EAST = Shapes.or(
        Block.box(14.5, 3, 3, 16, 13, 13),
        Block.box(13, 6, 6, 14.5, 10, 10));
    private static final VoxelShape WALL_WEST = Shapes.or(
        Block.box(0, 3, 3, 1.5, 13, 13),
        Block.box(1.5, 6, 6, 3, 10, 10));

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
        CollisionContext ctx) {
        if (state.getValue(WALL_MOUNT)) {
            return switch (state.getValue(FACING)) {
                case SOUTH -> WALL_SOUTH;
                case EAST -> WALL_EAST;
                case WEST -> WALL_WEST;
                // FACING only holds horizontal values, so the default branch covers NORTH.
                default -> WALL_NORTH;
            };
        }
        return state.getValue(CEILING) ? CEILING_SHAPE : FLOOR;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
        Player player, InteractionHand hand, BlockHitResult hit) {
        // Leave the wrench and click-to-link items to their default handling.
        if (AllItems.WRENCH.isIn(stack)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (stack.getItem() instanceof ClickToLinkBlockItem)
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

        // Without the expected block entity the click falls through to the default interaction
        // instead of being consumed.
        if (!(level.getBlockEntity(pos) instanceof DamageObserverBE be))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

        // The client opens the screen and the server returns CONSUME, so the click is handled on
        // both sides without the held item being used.
        if (level.isClientSide()) {
            ClientScreenAccess.openDamageObserver(be);
            return ItemInteractionResult.SUCCESS;
        }
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        // Always true, so comparators poll getAnalogOutputSignal at every position of this block.
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // If the block entity is missing or of another type, the comparator reads 0.
        return level.getBlockEntity(pos) instanceof DamageObserverBE be ? be.comparatorOutput() : 0;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DamageObserverBE(ModBlockEntities.DAMAGE_OBSERVER.get(), pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server gets a ticker, and only when the requested type is the registered
        // DAMAGE_OBSERVER type; the client gets null, so its block entity never ticks.
        return (!level.isClientSide() && type == ModBlockEntities.DAMAGE_OBSERVER.get())
            ? (lvl, p, st, be) -> ((DamageObserverBE) be).serverTick() : null;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        // The stack and flag are ignored, so every stack shows the same tooltip built from this
        // key.
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "battle.create_stats.marker");
    }
}
