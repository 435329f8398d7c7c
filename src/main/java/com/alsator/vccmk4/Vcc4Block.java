/*
 * Defines the console block: a horizontal block whose shape comes from per-facing box lists. Using
 * it either opens the console or imports a Create train schedule held in the hand. Both
 * interactions act only on the server, find the block entity either in the level or on a moving
 * body, and hand the work to it. consoleType ties block entity creation and ticking to one type,
 * and every tick runs through ConsoleFault.tick.
 */
package com.alsator.vccmk4;

import com.alsator.flight.bridge.SableBridge;
import com.alsator.ground.GroundTelemetryBlock;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;
import com.alsator.vccmk4.core.ConsoleShape;
import com.alsator.vccmk4.route.CreateScheduleImport;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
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
 * VCC Mark IV console block.
 *
 * <p>A horizontally-facing console. Using it opens the console; using it with a Create
 * train schedule imports that schedule into the console's route.
 *
 * <p><b>Shape:</b> per facing, the union of the boxes from {@link ConsoleShape}.
 */
public class Vcc4Block extends HorizontalDirectionalBlock implements EntityBlock, IWrenchable, GroundTelemetryBlock {

    /**
     * simpleCodec builds the codec from the properties-only constructor below.
     */
    public static final MapCodec<Vcc4Block> CODEC = simpleCodec(Vcc4Block::new);

    /** Per-facing collision/selection shapes. */
    private static final Map<Direction, VoxelShape> SHAPES = buildShapes();

    public Vcc4Block(BlockBehaviour.Properties props) {
        super(props);
        // North is the default facing until placement sets the real one.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /**
     * Built once at class load, because a shape depends only on facing.
     */
    private static Map<Direction, VoxelShape> buildShapes() {
        Map<Direction, VoxelShape> out = new EnumMap<>(Direction.class);
        // The index into ConsoleShape.boxes follows this order, so box list 0 is north, 1 east, 2
        // south and 3 west.
        Direction[] dirs = { Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST };
        for (int i = 0; i < dirs.length; i++) {
            VoxelShape shape = Shapes.empty();
            for (double[] b : ConsoleShape.boxes(i)) {
                // Block.box takes sixteenths of a block, so each array holds min x, y, z then max
                // x, y, z in that unit.
                shape = Shapes.or(shape, Block.box(b[0], b[1], b[2], b[3], b[4], b[5]));
            }
            // optimize runs once on the union, so getShape hands back a prepared shape on every
            // call.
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
        // Every horizontal facing has an entry, so this lookup finds a shape for any state this
        // block makes.
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // An item without a train schedule falls through to useWithoutItem, so it opens the
        // console like an empty hand.
        if (!stack.has(AllDataComponents.TRAIN_SCHEDULE)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client only reports success; the import itself runs on the server.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        BlockEntity be = level.getBlockEntity(pos);
        // When the level has no block entity here, the console may sit on a moving body, so the
        // contraption lookup is tried.
        if (be == null) be = SableBridge.getBlockEntityOnContraption(level, pos);
        if (be instanceof Vcc4BE console && player instanceof ServerPlayer serverPlayer
                && level instanceof ServerLevel serverLevel) {
            CreateScheduleImport.Read read = CreateScheduleImport.read(stack, serverLevel.registryAccess());
            // A schedule that fails to read or has no entries is reported on the action bar
            // instead of replacing the route.
            if (read != null && !read.schedule().entries().isEmpty()) {
                // The read progress is installed along with the schedule and the player who used
                // it.
                console.route().installSchedule(serverLevel, read.schedule(), read.progress(), serverPlayer);
            } else {
                serverPlayer.displayClientMessage(Component.translatable(
                        "create_stats.surveyor.schedule_empty"), true);
            }
        }
        // The use is consumed even when no console was found, so holding a schedule never falls
        // through to opening the console.
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        BlockEntity be = level.getBlockEntity(pos);
        // Same moving-body fallback as in useItemOn.
        if (be == null) be = SableBridge.getBlockEntityOnContraption(level, pos);
        if (be instanceof Vcc4BE console && player instanceof ServerPlayer sp) {
            // Opening is left to the block entity; a player that is not a server player gets
            // nothing.
            console.openFor(sp);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.vcc_mk4");
    }

    /** Block entity type backing this console (subclasses may override). */
    protected BlockEntityType<? extends BtaG1BE> consoleType() {
        // newBlockEntity and getTicker both ask this method, so an override changes both together.
        return ModBlockEntities.VCC_MK4.get();
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BtaG1BE(consoleType(), pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                            BlockEntityType<T> type) {
        // Tickers are handed out only for this console's type, which the casts below rely on.
        if (type != consoleType()) return null;
        // Client and server ticks both run through ConsoleFault.tick with the block entity and its
        // side's tick method.
        return level.isClientSide
                ? (lvl, p, st, be) -> ConsoleFault.tick(be, ((BtaG1BE) be)::clientTick)
                : (lvl, p, st, be) -> ConsoleFault.tick(be, ((BtaG1BE) be)::tickServer);
    }
}
