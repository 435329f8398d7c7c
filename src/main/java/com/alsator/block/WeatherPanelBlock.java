/*
 * A wall-hung block whose state holds the wall direction plus a screen face that always starts at
 * DARK when the block is created or placed. Placement takes the direction from the clicked side
 * and needs a sturdy wall face, and the block turns to air once that wall stops holding it. Using
 * the block opens the panel screen on the client. A block entity is created for every placed
 * block, its tick runs only on the server through the ticker here, and the item tooltip shows the
 * block entity's per-tick power draw.
 */
package com.alsator.block;

import com.alsator.blockentity.WeatherPanelBE;
import com.alsator.power.FeRates;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.ClientScreenAccess;
import com.alsator.util.CreateStatsTooltipHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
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

/**
 * The Weather Panel — a wall-mounted screen. The face it shows is the {@linkplain #SCREEN screen}
 * block state property.
 */
public class WeatherPanelBlock extends Block implements EntityBlock {

    /** The direction of the wall the panel hangs on. */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /** The face the screen shows, one per {@link Screen} value. */
    public static final EnumProperty<Screen> SCREEN = EnumProperty.create("screen", Screen.class);

    /** The panel face states. */
    public enum Screen implements StringRepresentable {
        /**
         * Starting face: both the constructor's default state and placement set this value.
         */
        DARK("dark"),
        /** Clear sky. */
        CLEAR("clear"),
        /** Rain. */
        RAIN("rain"),
        /** Thunder. */
        STORM("storm"),
        /** Snowing. */
        SNOW("snow"),
        DRY("dry"),
        /** No open sky above the panel. */
        NO_SKY("no_sky");

        /**
         * The serialized name is the value text block state files and saved states use, so
         * renaming one leaves those references unmatched.
         */
        private final String name;

        Screen(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    // Thin 14×8 screen flat against the wall it hangs on.
    private static final VoxelShape SHAPE_NORTH = Block.box(1, 4, 0, 15, 12, 1.7);
    /**
     * The other three boxes mirror the north one, each hugging the block side named by FACING;
     * north spans z 0 to 1.7 and south spans 14.3 to 16.
     */
    private static final VoxelShape SHAPE_SOUTH = Block.box(1, 4, 14.3, 15, 12, 16);
    private static final VoxelShape SHAPE_EAST = Block.box(14.3, 4, 1, 16, 12, 15);
    private static final VoxelShape SHAPE_WEST = Block.box(0, 4, 1, 1.7, 12, 15);

    public WeatherPanelBlock(BlockBehaviour.Properties props) {
        super(props);
        // FACING defaults to NORTH here only so the state is complete; placement overwrites it
        // with the real wall direction.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(SCREEN, Screen.DARK));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SCREEN);
    }

    /** Hangs on the clicked wall; floor/ceiling clicks place nothing. */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Clicking a block's south face puts the panel south of that block, so clicked is SOUTH
        // and FACING becomes NORTH, pointing back at the wall.
        Direction clicked = ctx.getClickedFace();
        // Returning null cancels the placement outright, so up and down clicks place nothing.
        if (!clicked.getAxis().isHorizontal()) return null;
        BlockState state = defaultBlockState().setValue(FACING, clicked.getOpposite())
                .setValue(SCREEN, Screen.DARK);
        // The same sturdiness test canSurvive applies later, so a panel is never placed against a
        // face it could not stay on.
        return state.canSurvive(ctx.getLevel(), ctx.getClickedPos()) ? state : null;
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The wall is the neighbour in the FACING direction, and the face tested is that
        // neighbour's side turned toward the panel.
        Direction back = state.getValue(FACING);
        BlockPos wall = pos.relative(back);
        return level.getBlockState(wall).isFaceSturdy(level, wall, back.getOpposite());
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbor,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only changes on the wall side are checked; changes from any other neighbour never remove
        // the panel.
        if (dir == state.getValue(FACING) && !state.canSurvive(level, pos)) {
            // Returning air from updateShape removes the block in place.
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, dir, neighbor, level, pos, neighborPos);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // NORTH falls to default, together with UP and DOWN, which placement never produces.
        return switch (state.getValue(FACING)) {
            case SOUTH -> SHAPE_SOUTH;
            case EAST -> SHAPE_EAST;
            case WEST -> SHAPE_WEST;
            default -> SHAPE_NORTH;
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof WeatherPanelBE panel) {
            // Only the client opens the screen; the server takes the same branch and returns the
            // same sided result.
            if (level.isClientSide()) ClientScreenAccess.openWeatherPanel(panel);
            return InteractionResult.sidedSuccess(level.isClientSide());
        }
        // PASS lets the interaction go on when the block entity is missing or of another class.
        return InteractionResult.PASS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WeatherPanelBE(ModBlockEntities.WEATHER_PANEL.get(), pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The type check guards the unchecked cast in the lambda below, and the client gets no
        // ticker at all.
        if (level.isClientSide() || type != ModBlockEntities.WEATHER_PANEL.get()) return null;
        return (lvl, pos, st, be) -> ((WeatherPanelBE) be).tick();
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        // The draw shown is the block entity's per-tick figure turned into a rate string by
        // FeRates, so changing the draw changes the tooltip as well.
        CreateStatsTooltipHelper.addBlockTooltip(tip, "block.create_stats.weather_panel", List.of(
                CreateStatsTooltipHelper.spec("tooltip.create_stats.weather_panel_draw",
                        FeRates.perTick(WeatherPanelBE.drawPerTick()))
        ));
    }
}
