/*
 * Defines the aerial console block: a horizontal block whose shape comes from the cockpit box
 * lists. Using it opens the aerial console on the server, finding the block entity either in the
 * level or on a moving body. Block entity creation and ticking are tied to one type, and every
 * tick runs through ConsoleFault.tick.
 */
package com.alsator.vccmk4.air;

import com.alsator.aerial.AerialTelemetryBlock;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;
import com.alsator.vccmk4.ConsoleFault;
import com.alsator.vccmk4.air.core.CockpitShape;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * VCC Mark IV Aerial console block.
 *
 * <p>A horizontally-facing cockpit. Using it opens the aerial console.
 *
 * <p><b>Shape:</b> per facing, the union of the boxes from {@link CockpitShape#NORTH}.
 */
public class AerialBlock extends HorizontalDirectionalBlock implements EntityBlock, IWrenchable, AerialTelemetryBlock {

    /**
     * simpleCodec builds the codec from the properties-only constructor below.
     */
    public static final MapCodec<AerialBlock> CODEC = simpleCodec(AerialBlock::new);

    /** Per-facing collision/selection shapes. */
    private static final Map<Direction, VoxelShape> SHAPES = buildShapes();

    public AerialBlock(BlockBehaviour.Properties props) {
        super(props);
        // North is the default facing until placement sets the real one.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /**
     * Built once at class load, because a shape depends only on facing.
     */
    private static Map<Direction, VoxelShape> buildShapes() {
        Map<Direction, VoxelShape> out = new EnumMap<>(Direction.class);
        // The rotation index passed to CockpitShape.boxes follows this order: 0 north, 1 east,
        // 2 south and 3 west.
        Direction[] dirs = { Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST };
        for (int i = 0; i < dirs.length; i++) {
            VoxelShape shape = Shapes.empty();
            for (double[] b : CockpitShape.boxes(CockpitShape.NORTH, i)) {
                // Block.box takes sixteenths of a block: min x, y, z then max x, y, z.
                shape = Shapes.or(shape, Block.box(b[0], b[1], b[2], b[3], b[4], b[5]));
            }
            out.put(dirs[i], shape.optimize());
        }
        return out;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // FACING is the only state property.
        b.add(new Property[] { FACING });
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Faces the horizontal direction the placing player is looking.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        BlockEntity be = level.getBlockEntity(pos);
        // When the level has no block entity here, the console may sit on a moving body.
        if (be == null) be = SableBridge.getBlockEntityOnContraption(level, pos);
        if (be instanceof AerialBE console && player instanceof ServerPlayer sp) {
            console.openFor(sp);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.vcc_mk4_aerial");
    }

    /** Block entity type backing this console. */
    protected BlockEntityType<? extends AerialBE> consoleType() {
        // Shared by the plain console and the Flight Deck (whose type lists both blocks).
        return ModBlockEntities.VCC_MK4_AERIAL.get();
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AerialBE(consoleType(), pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                            BlockEntityType<T> type) {
        // Tickers are handed out only for this console's type, which the casts below rely on; the
        // deck's right half (another type) gets none.
        if (type != consoleType()) return null;
        return level.isClientSide
                ? (lvl, p, st, be) -> ConsoleFault.tick(be, ((AerialBE) be)::clientTick)
                : (lvl, p, st, be) -> ConsoleFault.tick(be, ((AerialBE) be)::tickServer);
    }
}
