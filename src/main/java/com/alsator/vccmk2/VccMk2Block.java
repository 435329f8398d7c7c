/*
 * Defines a horizontally facing console block whose state also carries a VccMk2VisualState, backed
 * by a VccMk2BlockEntity. Placement turns it toward the player in STANDBY, and one per-facing
 * voxel union serves as both outline and collision shape. An empty hand or any item but the Create
 * wrench opens the entity's menu on the server, and a server-only ticker drives serverTick. When a
 * different block replaces it, the entity releases its outputs and drops its contents before the
 * base removal runs.
 */
package com.alsator.vccmk2;

import com.alsator.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * VCC MK II konsol bloğu — yöne göre şekil, görsel durum özelliği ve konsol menüsü.
 */
public class VccMk2Block extends HorizontalDirectionalBlock implements EntityBlock {

    public static final net.minecraft.world.level.block.state.properties.DirectionProperty FACING
            = HorizontalDirectionalBlock.FACING;

    /**
     * Kept in the block state, so each placed console holds its own value; it only works with
     * setValue because createBlockStateDefinition registers it.
     */
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<VccMk2VisualState> VISUAL_STATE =
            net.minecraft.world.level.block.state.properties.EnumProperty.create("visual_state",
                    VccMk2VisualState.class);

    // ── Voxel şekiller (her yön için ayrı) ─────────────────────────────────
    private static final VoxelShape SHAPE_NORTH = Shapes.or(
            Block.box(0, 0, 0, 16, 3, 16),
            Block.box(0, 3, 0, 16, 5, 6),
            Block.box(0, 5, 2, 16, 15, 12),
            Block.box(2, 5, 12, 14, 14, 16),
            Block.box(0, 14, 5, 16, 16, 12));
    /**
     * Each facing shape is the north one turned about the vertical axis: the north lip at z 0..6
     * becomes z 10..16 facing south, x 10..16 facing east and x 0..6 facing west.
     */
    private static final VoxelShape SHAPE_SOUTH = Shapes.or(
            Block.box(0, 0, 0, 16, 3, 16),
            Block.box(0, 3, 10, 16, 5, 16),
            Block.box(0, 5, 4, 16, 15, 14),
            Block.box(2, 5, 0, 14, 14, 4),
            Block.box(0, 14, 4, 16, 16, 11));
    private static final VoxelShape SHAPE_EAST = Shapes.or(
            Block.box(0, 0, 0, 16, 3, 16),
            Block.box(10, 3, 0, 16, 5, 16),
            Block.box(4, 5, 0, 14, 15, 16),
            Block.box(0, 5, 2, 4, 14, 14),
            Block.box(4, 14, 0, 11, 16, 16));
    private static final VoxelShape SHAPE_WEST = Shapes.or(
            Block.box(0, 0, 0, 16, 3, 16),
            Block.box(0, 3, 0, 6, 5, 16),
            Block.box(2, 5, 0, 12, 15, 16),
            Block.box(12, 5, 2, 16, 14, 14),
            Block.box(5, 14, 0, 12, 16, 16));

    public VccMk2Block(BlockBehaviour.Properties props) {
        super(props);
        // Sets both properties so the default state is north-facing and STANDBY, whichever state
        // any() returns.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(VISUAL_STATE, VccMk2VisualState.STANDBY));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(VccMk2Block::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // Every property read or set on this block must be listed here, or setValue throws.
        b.add(FACING, VISUAL_STATE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // getOpposite turns the console toward the player: someone looking north places one whose
        // FACING is SOUTH.
        return defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(VISUAL_STATE, VccMk2VisualState.STANDBY);
    }

    private static VoxelShape getFacingShape(BlockState state) {
        return switch (state.getValue(FACING)) {
            case SOUTH -> SHAPE_SOUTH;
            case EAST -> SHAPE_EAST;
            case WEST -> SHAPE_WEST;
            // NORTH falls through to this branch, since FACING only holds horizontal directions.
            default -> SHAPE_NORTH;
        };
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return getFacingShape(state);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Collision uses the outline union, so entities meet the visible console profile rather
        // than a full cube.
        return getFacingShape(state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Boş elle sağ tık konsolu açar.
        return openConsole(level, pos, player);
    }

    @Override
    protected net.minecraft.world.ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, BlockState state,
                                                                  Level level, BlockPos pos, Player player,
                                                                  net.minecraft.world.InteractionHand hand, BlockHitResult hit) {
        // Create wrench konsolu açmaz; varsayılan blok etkileşimine bırakılır.
        if (com.simibubi.create.AllItems.WRENCH.isIn(stack))
            return net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        openConsole(level, pos, player);
        // The openConsole result is ignored; the item result is chosen here, SUCCESS on the client
        // and CONSUME on the server.
        return level.isClientSide ? net.minecraft.world.ItemInteractionResult.SUCCESS
                : net.minecraft.world.ItemInteractionResult.CONSUME;
    }

    private static InteractionResult openConsole(Level level, BlockPos pos, Player player) {
        // The menu opens only on the server, for a ServerPlayer, and only when the entity at pos
        // is a VccMk2BlockEntity.
        if (!level.isClientSide && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof VccMk2BlockEntity be) {
            // Passing pos makes NeoForge write it into the open-menu buffer, which VccMk2Menu's
            // buffer constructor reads back to find the entity on the client.
            sp.openMenu(be, pos);
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server, even when no menu
        // was opened.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new VccMk2BlockEntity(ModBlockEntities.VCC_MK_II.get(), pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The client gets no ticker, so serverTick runs only server-side; the type check keeps the
        // cast below matched to the entity newBlockEntity creates.
        if (!level.isClientSide() && type == ModBlockEntities.VCC_MK_II.get()) {
            return (lvl, pos, st, be) -> ((VccMk2BlockEntity) be).serverTick();
        }
        return null;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Skipped when the block is moved or only its state changes, such as VISUAL_STATE, so
        // cleanup happens only when the console is really replaced or broken.
        if (!moving && !state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof VccMk2BlockEntity be) {
            be.releaseOutputs();
            be.dropContents();
        }
        // Comes after the cleanup because the base removal deletes the block entity that
        // releaseOutputs and dropContents need.
        super.onRemove(state, level, pos, newState, moving);
    }
}
