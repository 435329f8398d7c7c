/*
 * The Home Security Panel: a wall panel like the smart home panel, whose FACING points to the
 * wall that holds it. FACE is the screen HomeSecurityPanelBE shows: dark without power, alert on a
 * lockdown, release, hazard or fault, live otherwise. The player who places it claims its
 * household, as the smart home panel's placer owns it. Use asks the block entity on the server to
 * open the panel for the player, which checks power and the password first. Only the server ticks
 * the block entity.
 */
package com.alsator.block;

import com.alsator.blockentity.HomeSecurityPanelBE;
import com.alsator.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class HomeSecurityPanelBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<Face> FACE = EnumProperty.create("face", Face.class);

    public enum Face implements StringRepresentable {
        DARK("dark"), ALERT("alert"), LIVE("live");

        private final String name;

        Face(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /** A plate against the supporting wall, as the smart home panel's. */
    private static final VoxelShape SHAPE_NORTH = Block.box(3, 2, 0.0, 13, 14, 1.7);
    private static final VoxelShape SHAPE_SOUTH = Block.box(3, 2, 14.3, 13, 14, 16);
    private static final VoxelShape SHAPE_EAST  = Block.box(14.3, 2, 3, 16, 14, 13);
    private static final VoxelShape SHAPE_WEST  = Block.box(0.0, 2, 3, 1.7, 14, 13);

    public HomeSecurityPanelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(FACE, Face.DARK));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, FACE);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Direction clickedFace = ctx.getClickedFace();
        if (!clickedFace.getAxis().isHorizontal()) return null;
        BlockState state = defaultBlockState().setValue(FACING, clickedFace.getOpposite());
        return state.canSurvive(ctx.getLevel(), ctx.getClickedPos()) ? state : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof HomeSecurityPanelBE panel) {
            panel.claim(player);
        }
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction supportDir = state.getValue(FACING);
        BlockPos supportPos = pos.relative(supportDir);
        return level.getBlockState(supportPos).isFaceSturdy(level, supportPos, supportDir.getOpposite());
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        if (direction == state.getValue(FACING) && !state.canSurvive(level, pos)) return Blocks.AIR.defaultBlockState();
        return super.updateShape(state, direction, neighbour, level, pos, neighbourPos);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(FACING)) {
            case SOUTH -> SHAPE_SOUTH;
            case EAST -> SHAPE_EAST;
            case WEST -> SHAPE_WEST;
            default -> SHAPE_NORTH;
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof HomeSecurityPanelBE panel)) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) panel.openFor(sp);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HomeSecurityPanelBE(ModBlockEntities.HOME_SECURITY_PANEL.get(), pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (!level.isClientSide() && type == ModBlockEntities.HOME_SECURITY_PANEL.get())
            return (lvl, p, st, be) -> ((HomeSecurityPanelBE) be).tick();
        return null;
    }
}
