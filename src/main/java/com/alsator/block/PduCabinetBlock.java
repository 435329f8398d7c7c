/*
 * Implements a two-block-tall cabinet. Placement writes a LOWER state and setPlacedBy adds the
 * matching UPPER state above it, while updateShape removes either half once its partner with the
 * same FACING is gone. Only the lower half owns a PduCabinetBE, and controller resolves either
 * half to it, so clicks, the door angle and stud picking all measure hit points from the lower
 * block's origin. Shapes are built from boxes given in sixteenths of a model space spanning both
 * blocks and turned into world space by the quarter-turn count from turn. The door-free shell is
 * cached per facing and half in ENCLOSURES, and the outline with the door per door angle in
 * OUTLINES.
 */
package com.alsator.block;

import com.alsator.blockentity.PduCabinetBE;
import com.alsator.guard.BlockFault;
import com.alsator.item.CableItem;
import com.alsator.item.CopperWireItem;
import com.alsator.pducabinet.CabinetGeometry;
import com.alsator.pducabinet.CabinetShapeCache;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.ClientScreenAccess;
import com.alsator.util.CreateStatsTooltipHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** Two-block-tall PDU cabinet with a hinged door. The lower half holds the block entity;
 *  outline and collision are pieced together from model-space boxes. */
public class PduCabinetBlock extends PowerDistributionUnitBlock {

    /**
     * Together with four horizontal facings this gives eight shell variants, which is the size of
     * ENCLOSURES.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    /** Outline shapes keyed by turn, half and door angle. */
    private static final CabinetShapeCache<VoxelShape> OUTLINES = new CabinetShapeCache<>();
    /** The static shell per turn and half, indexed by turn * 2 + half. */
    private static final VoxelShape[] ENCLOSURES = new VoxelShape[8];

    public PduCabinetBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Both halves default to NORTH and LOWER; getStateForPlacement only overrides FACING, so a
        // placed block always starts as the lower half.
        registerDefaultState(defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF);
    }

    /** Quarter turns for the facing - model-space boxes go through
     *  CabinetGeometry.toWorld with exactly this number. */
    public static int turn(Direction facing) {
        // Example: EAST gives 1, so an east-facing upper half stores its shell at index 1 * 2 + 1
        // = 3. NORTH and any non-horizontal value fall through to 0.
        return switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    /** The lower half holds the block entity; the upper half redirects to it. */
    public static BlockPos controllerPos(BlockState state, BlockPos pos) {
        // Only an UPPER state shifts down one block; a LOWER state returns pos itself.
        return state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
    }

    /** The cabinet's block entity, only if the lower half matches this block and facing. */
    @Nullable
    public static PduCabinetBE controller(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof PduCabinetBlock)) {
            return null;
        }
        // For a lower half this reads the same position again, so the checks below also pass for
        // it.
        BlockPos lowerPos = controllerPos(state, pos);
        BlockState lowerState = level.getBlockState(lowerPos);
        // A stray upper half over another block, a mismatched facing or a missing block entity all
        // yield null, which callers treat as no cabinet.
        return lowerState.is(state.getBlock())
                && lowerState.getValue(HALF) == DoubleBlockHalf.LOWER
                && lowerState.getValue(FACING) == state.getValue(FACING)
                && level.getBlockEntity(lowerPos) instanceof PduCabinetBE be ? be : null;
    }

    /** The stud the player is pointing at, or -1 unless the back face was hit. */
    public static int pickedStud(BlockState state, BlockPos pos, Vec3 hit, Direction side) {
        // Only clicks on the side opposite FACING, the cabinet's back, can pick a stud.
        if (side != state.getValue(FACING).getOpposite()) {
            return -1;
        }
        BlockPos origin = controllerPos(state, pos);
        // Coordinates are taken relative to the lower block, so a hit on the upper half arrives
        // with y between 1 and 2.
        return CabinetGeometry.pick(turn(state.getValue(FACING)),
                hit.x - origin.getX(), hit.y - origin.getY(), hit.z - origin.getZ());
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        // Returning null refuses placement when the cell above is at or beyond build height or
        // cannot be replaced, because setPlacedBy writes the upper half there without checking
        // again.
        if (pos.getY() >= level.getMaxBuildHeight() - 1
                || !level.getBlockState(pos.above()).canBeReplaced(context)) {
            return null;
        }
        // Face the placer.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        // The upper half copies the placed state, including FACING, with only HALF changed, so the
        // partner check in updateShape holds from the start.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // An upper half needs a lower half of this block directly below it; a lower half needs a
        // sturdy top face beneath it.
        if (state.getValue(HALF) == DoubleBlockHalf.UPPER) {
            BlockState below = level.getBlockState(pos.below());
            return below.is(this) && below.getValue(HALF) == DoubleBlockHalf.LOWER;
        }
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                  LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        boolean lower = state.getValue(HALF) == DoubleBlockHalf.LOWER;
        // The partner lies UP from the lower half and DOWN from the upper half.
        if (direction == (lower ? Direction.UP : Direction.DOWN)) {
            // A half only survives beside its partner with the same facing.
            return neighborState.is(this)
                    && neighborState.getValue(HALF) != state.getValue(HALF)
                    && neighborState.getValue(FACING) == state.getValue(FACING)
                    ? state : Blocks.AIR.defaultBlockState();
        }
        // Losing support below removes the lower half; the upper half then goes on its own next
        // update through the partner check.
        if (lower && direction == Direction.DOWN && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Applies only to creative players breaking the upper half; other breaking is left to the
        // partner removal in updateShape.
        if (!level.isClientSide() && player.isCreative() && state.getValue(HALF) == DoubleBlockHalf.UPPER) {
            BlockPos below = pos.below();
            if (level.getBlockState(below).is(this)) {
                // The lower half is cleared with drops suppressed, so breaking the top in creative
                // mode yields no item from the bottom.
                level.setBlock(below, Blocks.AIR.defaultBlockState(), Block.UPDATE_SUPPRESS_DROPS | Block.UPDATE_ALL);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The upper half has no block entity; controller reaches the cabinet through the lower
        // one.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? ModBlockEntities.PDU_CABINET.create(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> blockEntityType) {
        // Ticking runs server-side on the lower half only, with each tick passed through
        // BlockFault.tick together with a label and the block entity.
        return !level.isClientSide() && state.getValue(HALF) == DoubleBlockHalf.LOWER
                && blockEntityType == ModBlockEntities.PDU_CABINET.get()
                ? (l, p, s, be) -> BlockFault.tick("PDU Cabinet", be,
                        ((PduCabinetBE) be)::tick)
                : null;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        PduCabinetBE be = controller(level, pos);
        // A hit counts as frontal if it lands on the FACING side or, when a controller exists,
        // inside the door slab at its current swing.
        boolean hitsFront = hit.getDirection() == state.getValue(FACING);
        if (be != null) {
            BlockPos origin = be.getBlockPos();
            // doorAngle is read with zero partial tick and negated, passing the hit through
            // doorPoint opposite to the swing doorBox applies, which gives the door-local
            // coordinates onDoor expects.
            hitsFront |= onDoor(CabinetGeometry.doorPoint(CabinetGeometry.toModel(turn(state.getValue(FACING)),
                    hit.getLocation().x - origin.getX(),
                    hit.getLocation().y - origin.getY(),
                    hit.getLocation().z - origin.getZ()), -be.doorAngle(0.0F)));
        }
        // Off the front and the door, cables (and copper wire on the back face) are left to the item.
        if (!hitsFront && (stack.getItem() instanceof CableItem
                || stack.getItem() instanceof CopperWireItem
                    && hit.getDirection() == state.getValue(FACING).getOpposite())) {
            // SKIP leaves the click to the held cable, or to copper wire on the back face where
            // pickedStud can find a stud.
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // Every other case runs the bare-hand logic; if that does not consume the action, default
        // handling continues.
        return useWithoutItem(state, level, pos, player, hit).consumesAction()
                ? ItemInteractionResult.sidedSuccess(level.isClientSide())
                : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        PduCabinetBE be = controller(level, pos);
        if (be == null) {
            // No valid controller means a broken or mismatched pair, so the click is passed on.
            return InteractionResult.PASS;
        }
        BlockPos origin = be.getBlockPos();
        double[] model = CabinetGeometry.toModel(turn(state.getValue(FACING)),
                hit.getLocation().x - origin.getX(),
                hit.getLocation().y - origin.getY(),
                hit.getLocation().z - origin.getZ());
        // Example: with the door shut, a handle hit needs local x between 24.7/32 and 26.3/32,
        // about 0.772 to 0.822 of a block from the lower origin.
        double[] local = CabinetGeometry.doorPoint(model, -be.doorAngle(0.0F));
        // The handle strip in door-local space.
        boolean onHandle = local[0] >= 24.7 / 32.0 && local[0] <= 26.3 / 32.0
                && local[1] >= 16.8 / 32.0 && local[1] <= 29.2 / 32.0
                && local[2] <= 5.9 / 32.0 && local[2] >= 3.1 / 32.0;
        boolean frontHit = hit.getDirection() == state.getValue(FACING);
        // With the door open, the region behind it in model space.
        boolean doorInHand = be.doorAngle(0.0F) > 80.0
                && model[0] >= 3.7 / 16.0 && model[0] <= 12.3 / 16.0
                && model[1] >= 2.6 / 16.0 && model[1] <= 19.6 / 16.0
                && model[2] >= 4.8 / 16.0 && model[2] <= 5.4 / 16.0;
        // Handle, door and plain front clicks toggle the door; everything else opens the screen.
        if (!onHandle && !onDoor(local) && (!frontHit || doorInHand && !player.isShiftKeyDown())) {
            // The screen opens only on the client, and both sides still report success so they
            // agree the click was used.
            if (level.isClientSide()) {
                ClientScreenAccess.openPowerDistributionUnit(be);
            }
        } else if (!level.isClientSide()) {
            // The door toggles only on the server, and the sound then follows the new state. The
            // null player means the clicking player also hears it.
            be.toggleDoor();
            level.playSound(null, origin, be.doorOpen() ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE,
                    SoundSource.BLOCKS, 0.45f, 1.05f);
        }
        // Reached on both branches, so any click that got past the controller check counts as
        // handled.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /** The door slab's footprint in door-local model space. */
    private static boolean onDoor(double[] local) {
        // The y range reaches 41.5/32, about 1.297, so the door extends into the upper half. That
        // matches the panel top of 20.65/16 used in outline.
        return local[0] >= 5.1 / 32.0 && local[0] <= 26.9 / 32.0
                && local[1] >= 3.8 / 32.0 && local[1] <= 41.5 / 32.0
                && local[2] >= 2.8 / 32.0 && local[2] <= 7.6 / 32.0;
    }

    /** A model-space box (in sixteenths) turned into world space - min/max of the two
     *  corners per axis. */
    private static VoxelShape box(double[] m, int turn, double lift) {
        // Subtracting lift measures y from this half's own block, so a box from the model's upper
        // half lands inside the 0 to 1 range.
        double[] a = CabinetGeometry.toWorld(turn, m[0] / 16.0, m[1] / 16.0 - lift, m[2] / 16.0);
        double[] b = CabinetGeometry.toWorld(turn, m[3] / 16.0, m[4] / 16.0 - lift, m[5] / 16.0);
        // After toWorld the first corner is not necessarily the smaller one on every axis, so the
        // box takes the min and max per axis.
        return Shapes.box(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2]),
                Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2]));
    }

    /** The static shell of this half, clipped to the half's block height and cached. */
    private static VoxelShape enclosure(BlockState state) {
        double lift = state.getValue(HALF) == DoubleBlockHalf.UPPER ? 1.0 : 0.0;
        int turn = turn(state.getValue(FACING));
        // lift is only 0.0 or 1.0, so hashCode ranges from 0 to 7 across four turns and two
        // halves.
        int hashCode = turn * 2 + (int) lift;
        if (ENCLOSURES[hashCode] != null) {
            return ENCLOSURES[hashCode];
        }
        VoxelShape shell = Shapes.empty();
        double[][] nodes = {
            {1.4, 0.0, 3.4, 14.6, 2.4, 13.2},
            {2.0, 2.4, 2.4, 3.7, 20.1, 12.8},
            {12.3, 2.4, 2.4, 14.0, 20.1, 12.8},
            {3.7, 2.4, 4.92, 12.3, 20.1, 12.8},
            {1.4, 20.1, 1.3, 14.6, 30.7, 13.5},
            {0.8, 30.7, 3.5, 15.2, 32.0, 13.2},
            {2.9, 4.45, 12.42, 10.8, 30.65, 15.6},
            {6.7, 1.55, 14.0, 9.3, 3.8, 15.85},
            {0.2, 7.1, 5.6, 2.0, 11.9, 10.4},
            {14.0, 7.1, 5.6, 15.8, 11.9, 10.4},
        };
        for (double[] node : nodes) {
            // Example: the box spanning 20.1 to 30.7 gets low 20.1 and high 16 in the lower half,
            // so it is skipped. The upper half keeps 20.1 to 30.7, which box then shifts to 4.1 to
            // 14.7 inside its block.
            double low = Math.max(node[1], lift * 16.0);
            double high = Math.min(node[4], lift * 16.0 + 16.0);
            if (low >= high) {
                continue;
            }
            // joinUnoptimized defers simplification until the single optimize call on the finished
            // shell.
            shell = Shapes.joinUnoptimized(shell, box(new double[] {
                    node[0], low, node[2], node[3], high, node[5]
            }, turn, lift), BooleanOp.OR);
        }
        return ENCLOSURES[hashCode] = shell.optimize();
    }

    /** Collision is the static shell only; the door is not part of it. */
    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
                                        CollisionContext context) {
        // Entities collide only with the cached shell, so the door's swing never changes
        // collision.
        return enclosure(state);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        PduCabinetBE be = controller(level, pos);
        // Without a controller, the door is drawn closed at angle 0.
        double angle = be == null ? 0.0 : be.doorAngle(0.0f);
        int turn = turn(state.getValue(FACING));
        boolean upper = state.getValue(HALF) == DoubleBlockHalf.UPPER;
        // The outline is computed only on a cache miss for this turn, half and angle.
        return OUTLINES.get(turn, upper, angle, a -> outline(state, a));
    }

    /** Shell plus the door at the given angle, as twelve slices of the panel and the handle box. */
    private static VoxelShape outline(BlockState state, double angle) {
        int turn = turn(state.getValue(FACING));
        double lift = state.getValue(HALF) == DoubleBlockHalf.UPPER ? 1.0 : 0.0;
        VoxelShape shell = enclosure(state);
        // The panel spans 2.85 to 13.15 in x. Twelve strips, each 10.3/12 (about 0.858) wide, each
        // get their own swung bounding box, so the outline follows the turned panel more closely
        // than one box around the whole door would.
        for (int i = 0; i < 12; i++) {
            shell = Shapes.joinUnoptimized(shell, doorBox(new double[] {
                    2.85 + 10.3 * i / 12.0, 2.0, 2.85, 2.85 + 10.3 * (i + 1) / 12.0, 20.65, 3.5
            }, angle, turn, lift), BooleanOp.OR);
        }
        // The last box is the handle, swung with the panel by the same angle.
        return Shapes.joinUnoptimized(shell, doorBox(new double[] {
                12.45, 8.6, 1.7, 13.05, 14.4, 2.85
        }, angle, turn, lift), BooleanOp.OR).optimize();
    }

    /** A model-space box swung by the door angle, clipped to this half, as the min/max
     *  of its rotated corners per axis. */
    private static VoxelShape doorBox(double[] m, double angle, int turn, double lift) {
        // Example: the panel's 2.0 to 20.65 becomes 0.125 to 1.0 in the lower half and 1.0 to
        // about 1.29 in the upper half; a box wholly outside the half returns an empty shape.
        double yMin = Math.max(m[1] / 16.0, lift);
        double yMax = Math.min(m[4] / 16.0, lift + 1.0);
        if (yMin >= yMax) {
            return Shapes.empty();
        }
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        // y is fed as 0 and only the x and z results are used, so the swing only moves the box's
        // horizontal footprint.
        for (double x : new double[] {m[0], m[3]}) {
            for (double z : new double[] {m[2], m[5]}) {
                double[] p = CabinetGeometry.doorPoint(new double[] {x / 16.0, 0.0, z / 16.0}, angle);
                minX = Math.min(minX, p[0]);
                maxX = Math.max(maxX, p[0]);
                minZ = Math.min(minZ, p[2]);
                maxZ = Math.max(maxZ, p[2]);
            }
        }
        // Values go back to sixteenths because box divides by 16 and subtracts lift again, turning
        // the clipped y into block-relative height.
        return box(new double[] {minX * 16, yMin * 16, minZ * 16, maxX * 16, yMax * 16, maxZ * 16}, turn, lift);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        // The tooltip depends only on this fixed translation key, not on the stack or flag.
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.pdu_cabinet");
    }
}
