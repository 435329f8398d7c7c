/*
 * Runs a two-block door whose state is split between the block states (facing, half, hinge, open)
 * and a block entity on the lower half that holds style, seam, power and access. Placement adds
 * the upper half and picks a hinge so that a like neighbour forms a double door, while canSurvive
 * and updateShape keep the two halves together. Hand use, redstone and the public driveProximity
 * all go through toggle, which checks that both leaves can pay, spends their cycles, moves each
 * leaf and plays the sounds. Opening sets OPEN on both halves at once; closing waits for a
 * scheduled tick that clears OPEN once the block entity reports the leaf settled.
 */
package com.alsator.block;

import com.alsator.blockentity.PoweredDoorBE;
import com.alsator.power.BoreLinks;
import com.alsator.power.FeRates;
import com.alsator.registry.ModBlockEntities;
import com.alsator.security.Clearance;
import com.alsator.security.SecurityImmobility;
import com.alsator.sound.DoorClip;
import com.alsator.sound.DoorSound;
import com.alsator.util.CreateStatsTooltipHelper;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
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
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The powered door: a two-block-tall leaf of a given {@link DoorMaterial}, backed by a {@link PoweredDoorBE} on
 * its lower half. It opens by hand, redstone or proximity, spends power per cycle, checks the operator's
 * clearance, and pairs with a like door beside it into a double door.
 */
public class PoweredDoorBlock extends HorizontalDirectionalBlock implements EntityBlock, IWrenchable {

    /**
     * Serializes the block as its material key plus the ordinary block properties, and rebuilds it
     * through DoorMaterial.byName, so a material must be findable by the same key that key()
     * returns.
     */
    public static final MapCodec<PoweredDoorBlock> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
            Codec.STRING.fieldOf("material").forGetter(b -> b.material.key()),
            propertiesCodec()
    ).apply(inst, (key, properties) -> new PoweredDoorBlock(DoorMaterial.byName(key), properties)));

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    /** Which jamb the leaf is hung on; the two leaves of a double door have opposite hinges. */
    public static final EnumProperty<DoorHingeSide> HINGE = BlockStateProperties.DOOR_HINGE;
    /** Open means passable — collision and outline shape both follow it. */
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    /** Leaf thickness in plan (1/4 block). */
    public static final float LEAF_D = 4.0F;

    /**
     * Fixed for the block's lifetime; it decides the openings offered, the default style given on
     * placement, the sound levels in depart and the tooltip's opening list.
     */
    private final DoorMaterial material;

    public DoorMaterial material() {
        return material;
    }

    /** Openings this material can perform. */
    public Set<DoorOpening> openings() {
        // Delegates to the material, so every block of one material shares one opening set.
        return material.openings();
    }

    /** {@code wanted} when the material makes it, else the material's {@link DoorMaterial#defaultOpening()}. */
    public DoorOpening offered(DoorOpening wanted) {
        // For example, a material without ROLL_UP asked for ROLL_UP gets its own default opening
        // back, never an opening outside its set unless the default itself is outside it.
        return material.openings().contains(wanted) ? wanted : material.defaultOpening();
    }

    /**
     * The opening a {@code state}'s material allows of {@code wanted}; {@link DoorOpening#SWING} when the state
     * is not a powered door.
     */
    public static DoorOpening offeredBy(BlockState state, DoorOpening wanted) {
        // Used by styleAt to clamp a stored style to the material of the block actually standing
        // there; any other block gets SWING.
        return state.getBlock() instanceof PoweredDoorBlock door ? door.offered(wanted) : DoorOpening.SWING;
    }

    public PoweredDoorBlock(DoorMaterial material, BlockBehaviour.Properties properties) {
        super(properties);
        this.material = material;
        // A fresh state is a shut, north-facing, left-hinged lower half; getStateForPlacement
        // overrides facing, half and hinge.
        registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HALF, DoubleBlockHalf.LOWER)
                .setValue(HINGE, DoorHingeSide.LEFT)
                .setValue(OPEN, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // These four properties are the whole block state; style, seam and power are not in it and
        // live on the lower half's block entity.
        builder.add(FACING, HALF, HINGE, OPEN);
    }

    // Axes — the whole geometry is written for FACING=NORTH and rotated into place by facing.

    /** The direction across the door's width: east at NORTH, south at EAST, west at SOUTH, north at WEST. */
    public static Direction widthAxis(Direction facing) {
        return facing.getClockWise();
    }

    /** The direction from this leaf toward where a partner leaf would stand, for the given facing and hinge. */
    private static Direction towardSeam(Direction facing, DoorHingeSide hinge) {
        // For example, facing NORTH with a LEFT hinge looks east for the partner, and with a RIGHT
        // hinge looks west, so two leaves with opposite hinges face each other across the seam.
        return hinge == DoorHingeSide.LEFT ? widthAxis(facing) : widthAxis(facing).getOpposite();
    }

    /**
     * The lower-half position of the partner leaf of a double door: the neighbour toward the seam holding the
     * same block's lower half with the same facing and the opposite hinge. {@code null} for a lone door.
     */
    @Nullable
    public static BlockPos partnerOf(BlockGetter level, BlockPos pos, BlockState state) {
        // Returns null early for a non-door state, since the property reads below would fail on a
        // block without FACING or HINGE.
        if (!(state.getBlock() instanceof PoweredDoorBlock)) return null;
        Direction facing = state.getValue(FACING);
        DoorHingeSide hinge = state.getValue(HINGE);
        // Only the lower half is searched for and returned, so callers passing an upper-half
        // position get the partner's lower position only if that neighbour happens to be a lower
        // half.
        BlockPos partnerPos = pos.relative(towardSeam(facing, hinge));
        BlockState partner = level.getBlockState(partnerPos);
        // All four conditions must hold: same block (so same material), lower half, same facing
        // and a different hinge; a like door with the same hinge beside it is treated as a
        // separate single door.
        return partner.is(state.getBlock())
                && partner.getValue(HALF) == DoubleBlockHalf.LOWER
                && partner.getValue(FACING) == facing
                && partner.getValue(HINGE) != hinge
                ? partnerPos : null;
    }

    /** Whether the leaf at {@code pos} has a partner leaf. */
    public static boolean isPaired(BlockGetter level, BlockPos pos, BlockState state) {
        // Shape and style lookup use this to pass the paired flag into DoorOpening.effective.
        return partnerOf(level, pos, state) != null;
    }

    // Geometry — boxes authored for FACING=NORTH as {minX,minY,minZ,maxX,maxY,maxZ}.

    /** The shut leaf, {@link #LEAF_D} deep against the north face. */
    private static final double[][] SHUT_BOXES = {
            {0, 0, 0, 16, 16, LEAF_D}
    };

    /**
     * Built once at class load from SHUT_BOXES, which is declared above it so it is already filled
     * in when this initializer runs.
     */
    private static final Map<Direction, VoxelShape> SHUT_SHAPES = buildShapes(SHUT_BOXES);

    /**
     * Per-opening open poses for a LEFT-hinged leaf; a {@code RIGHT}-hinged leaf uses the X-mirror where
     * {@link #mirrorsWithHinge} allows it.
     */
    private static final Map<DoorOpening, Map<Direction, VoxelShape>> OPEN_LEFT = buildOpenShapes(false);
    /**
     * Both tables hold one shape per opening and horizontal facing; since openBoxes is an
     * exhaustive switch over DoorOpening, every opening gets an entry and table lookups in
     * getShape never miss.
     */
    private static final Map<DoorOpening, Map<Direction, VoxelShape>> OPEN_RIGHT = buildOpenShapes(true);

    /** Hinge-left open poses as {@code {minX,minY,minZ,maxX,maxY,maxZ}} boxes, for {@link #FACING}=NORTH. */
    private static double[][] openBoxes(DoorOpening opening) {
        // All boxes are in sixteenths of a block, as Block.box expects, and are written for a leaf
        // hinged on the west jamb of a north-facing door.
        return switch (opening) {
            // Swung 90° against the jamb, through the full depth.
            case SWING -> new double[][]{{1, 0, 0, 5, 16, 16}};
            // Two half-depth wings, one at each jamb.
            case WINGS -> new double[][]{
                    {1, 0, 0, 5, 16, 8},
                    {11, 0, 0, 15, 16, 8}
            };
            // Folded leaves bunched at the jamb.
            case FOLD_PARK, CONCERTINA -> new double[][]{{1, 0, 0, LEAF_D + 2, 16, LEAF_D * 2.5}};
            // Leaf drawn aside into the jamb.
            case SLIDE, FOLD_RETRACT, STACK_SLIDE, PLUG_RETRACT -> new double[][]{{0, 0, 0, LEAF_D, 16, LEAF_D * 2}};
            // Curtain rolled up under the header.
            case ROLL_UP -> new double[][]{{0, 13, 0, 16, 16, LEAF_D * 2}};
        };
    }

    /** Whether this opening's pose mirrors when hung on a {@code RIGHT} hinge; only STACK_SLIDE keeps its side. */
    private static boolean mirrorsWithHinge(DoorOpening opening) {
        // When this returns false the right-hung table gets the unmirrored boxes, so a STACK_SLIDE
        // leaf parks on the same side whichever way it is hung.
        return opening != DoorOpening.STACK_SLIDE;
    }

    private static Map<DoorOpening, Map<Direction, VoxelShape>> buildOpenShapes(boolean rightHung) {
        Map<DoorOpening, Map<Direction, VoxelShape>> byOpening = new EnumMap<>(DoorOpening.class);
        for (DoorOpening opening : DoorOpening.values()) {
            // The mirror is applied before rotation, so it always flips along the north-facing
            // width axis and the later rotation carries it to the real facing.
            byOpening.put(opening, buildShapes(rightHung && mirrorsWithHinge(opening)
                                                       ? mirrorX(openBoxes(opening))
                                                       : openBoxes(opening)));
        }
        return byOpening;
    }

    /** Mirror N-facing boxes along X: same depth and height, x mapped to 16 - x. */
    private static double[][] mirrorX(double[][] boxes) {
        double[][] mirrored = new double[boxes.length][];
        for (int i = 0; i < boxes.length; i++) {
            double[] b = boxes[i];
            // Min and max swap as they mirror, so each box stays well formed; for example the
            // SWING box x 1..5 becomes x 11..15, and the two WINGS boxes, at 1..5 and 11..15, map
            // onto each other, leaving that shape unchanged.
            mirrored[i] = new double[]{16 - b[3], b[1], b[2], 16 - b[0], b[4], b[5]};
        }
        return mirrored;
    }

    private static Map<Direction, VoxelShape> buildShapes(double[][] north) {
        Map<Direction, VoxelShape> byFacing = new EnumMap<>(Direction.class);
        // Only the four horizontal directions are filled, so lookups with FACING, a horizontal
        // property, always find an entry.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            VoxelShape shape = Shapes.empty();
            for (double[] box : north) {
                // Several boxes are unioned into one shape, starting from an empty shape so that a
                // single-box opening comes out as just that box.
                shape = Shapes.or(shape, rotateBox(box, facing));
            }
            byFacing.put(facing, shape);
        }
        return byFacing;
    }

    /** Rotate an N-facing {@code {minX,minY,minZ,maxX,maxY,maxZ}} box into the given facing. */
    private static VoxelShape rotateBox(double[] n, Direction facing) {
        // Each case maps the north box's x and z ranges into the target facing and swaps min and
        // max where an axis flips; for example the shut box x 0..16, z 0..4 turned EAST becomes x
        // 12..16, z 0..16, a leaf against the east face.
        return switch (facing) {
            // east: (x,z) -> (16-z, x)
            case EAST -> Block.box(16 - n[5], n[1], n[0], 16 - n[2], n[4], n[3]);
            // south: (x,z) -> (16-x, 16-z)
            case SOUTH -> Block.box(16 - n[3], n[1], 16 - n[5], 16 - n[0], n[4], 16 - n[2]);
            // west: (x,z) -> (z, 16-x)
            case WEST -> Block.box(n[2], n[1], 16 - n[3], n[5], n[4], 16 - n[0]);
            // NORTH and any other value pass the box through unchanged; only horizontal facings
            // are ever passed in by buildShapes.
            default -> Block.box(n[0], n[1], n[2], n[3], n[4], n[5]); // NORTH
        };
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // A shut leaf has one shape regardless of hinge or style, so no block entity read is
        // needed in that case.
        if (!state.getValue(OPEN)) return SHUT_SHAPES.get(state.getValue(FACING));
        // The hinge picks the mirrored or plain table; the style then picks the pose and the
        // facing picks its rotation.
        Map<DoorOpening, Map<Direction, VoxelShape>> table =
                state.getValue(HINGE) == DoorHingeSide.RIGHT ? OPEN_RIGHT : OPEN_LEFT;
        // Reading the style here means the outline of an open door follows the block entity's
        // current style and pairing, not anything stored in the block state.
        return table.get(styleAt(level, pos, state)).get(state.getValue(FACING));
    }

    /**
     * The effective opening of a door from either of its halves — read from the lower half's
     * {@link PoweredDoorBE} and limited to what the material offers ({@link #offered}).
     */
    private static DoorOpening styleAt(BlockGetter level, BlockPos pos, BlockState state) {
        // The block entity lives only on the lower half, so an upper half looks one block down.
        BlockPos lowerPos = state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
        // Falls back to SWING when no door block entity is found there, for example while a half
        // is being placed or removed.
        return level.getBlockEntity(lowerPos) instanceof PoweredDoorBE door
                ? offeredBy(state, door.style()).effective(isPaired(level, lowerPos, state)) : DoorOpening.SWING;
    }

    /**
     * Whatever the opening's outline, an open leaf has no collision at all, so entities pass
     * through the whole block space.
     */
    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // An open leaf has no collision; a shut one collides as the shut leaf.
        return state.getValue(OPEN) ? Shapes.empty() : SHUT_SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType placement) {
        // Mobs treat the door as a path only while it is open, with no regard for clearance or
        // power.
        return state.getValue(OPEN);
    }

    // Placement & survival

    /** Faces the placer, as a lower half, when the block above is free and in build height. */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockPos pos = ctx.getClickedPos();
        // Refuses placement when the upper half would be at or above the build limit or when the
        // block above cannot be replaced, so both halves always fit.
        if (pos.getY() >= ctx.getLevel().getMaxBuildHeight() - 1
                || !ctx.getLevel().getBlockState(pos.above()).canBeReplaced(ctx)) return null;
        // The door faces back toward the player: a player looking north places a south-facing
        // door.
        Direction facing = ctx.getHorizontalDirection().getOpposite();
        return defaultBlockState()
                .setValue(FACING, facing)
                .setValue(HALF, DoubleBlockHalf.LOWER)
                .setValue(HINGE, hingeFor(ctx, facing));
    }

    /**
     * The hinge side for a new leaf. A like door's free edge on either side wins outright, so the two leaves
     * form a double door. Otherwise the side of the clicked point decides; a centre hit gives RIGHT.
     */
    private static DoorHingeSide hingeFor(BlockPlaceContext ctx, Direction facing) {
        BlockPos pos = ctx.getClickedPos();
        Direction width = widthAxis(facing);
        // The new leaf takes the hinge opposite to the neighbour's.
        if (presentsFreeEdge(ctx.getLevel(), pos.relative(width), facing, DoorHingeSide.RIGHT)) return DoorHingeSide.LEFT;
        if (presentsFreeEdge(ctx.getLevel(), pos.relative(width.getOpposite()), facing, DoorHingeSide.LEFT)) return DoorHingeSide.RIGHT;

        Vec3 click = ctx.getClickLocation();
        // The click is turned into a 0..1 distance across the block measured in the door's own
        // width direction, so one threshold serves every facing.
        double across = switch (facing) {
            case EAST -> click.z - pos.getZ();
            case SOUTH -> 1 - (click.x - pos.getX());
            case WEST -> 1 - (click.z - pos.getZ());
            default -> click.x - pos.getX(); // NORTH
        };
        // For example, facing SOUTH with a click at x fraction 0.3 gives across 0.7 and so RIGHT;
        // exactly 0.5 also gives RIGHT.
        return across < 0.5 ? DoorHingeSide.LEFT : DoorHingeSide.RIGHT;
    }

    /** {@code pos} holds the lower half of a like door with the given facing, hung on {@code side}. */
    private static boolean presentsFreeEdge(LevelReader level, BlockPos pos, Direction facing, DoorHingeSide side) {
        BlockState neighbour = level.getBlockState(pos);
        // Unlike partnerOf, any powered door block counts here, whatever its material; if the
        // materials differ, partnerOf will not pair them afterwards.
        return neighbour.getBlock() instanceof PoweredDoorBlock
                && neighbour.getValue(HALF) == DoubleBlockHalf.LOWER
                && neighbour.getValue(FACING) == facing
                && neighbour.getValue(HINGE) == side;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The upper half is placed on both sides with the same facing, hinge and open value as the
        // lower half.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);

        // Style, seam and open state are block entity data, so the rest runs only on the server.
        if (level.isClientSide()) return;
        PoweredDoorBE door = beAt(level, pos);
        if (door == null) return;

        // A leaf placed beside a partner takes the partner's style, seam and open state.
        door.setStyle(material.defaultOpening());
        // Starts from the material's default opening and only overwrites it when a partner with a
        // block entity is found.
        BlockPos partnerPos = partnerOf(level, pos, state);
        PoweredDoorBE partner = partnerPos == null ? null : beAt(level, partnerPos);
        if (partner == null) return;

        // Copying style and seam keeps both leaves of a double door on the same configuration from
        // the start.
        door.setStyle(partner.style());
        door.setSeam(partner.hasSeam());
        // A PLACEMENT drive is free, so an open partner pulls the new leaf open without spending;
        // toggle also clears the auto-open mark on both leaves.
        if (partner.isOpen()) toggle(level, pos, true, Drive.PLACEMENT, null);
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // An upper half only needs this block's lower half directly beneath it; the lower half is
        // what needs ground.
        if (state.getValue(HALF) == DoubleBlockHalf.UPPER) {
            BlockState below = level.getBlockState(pos.below());
            return below.is(this) && below.getValue(HALF) == DoubleBlockHalf.LOWER;
        }
        // A lower half needs a sturdy top face below it; anything less stops placement and,
        // through updateShape, breaks an existing door.
        BlockPos supportPos = pos.below();
        return level.getBlockState(supportPos).isFaceSturdy(level, supportPos, Direction.UP);
    }

    @Override
    public BlockState updateShape(BlockState state, Direction facing, BlockState neighbour,
                                  LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Returning air from updateShape removes a half, which in turn triggers the same check on
        // its other half.
        DoubleBlockHalf half = state.getValue(HALF);
        // Keep the two halves together: a half survives only while its other half stands.
        if (facing.getAxis() == Direction.Axis.Y && (half == DoubleBlockHalf.LOWER) == (facing == Direction.UP)) {
            // This branch runs for a lower half looking up or an upper half looking down, and
            // keeps the half only while the neighbour is this block's opposite half.
            return neighbour.is(this) && neighbour.getValue(HALF) != half ? state : Blocks.AIR.defaultBlockState();
        }
        // A lower half that lost its support breaks.
        if (half == DoubleBlockHalf.LOWER && facing == Direction.DOWN && !state.canSurvive(level, pos)) {
            // The lower half breaks here when its support goes, and the upper half then follows
            // through the branch above.
            return Blocks.AIR.defaultBlockState();
        }
        // Other neighbour changes fall through to the parent, which keeps the state as is.
        return super.updateShape(state, facing, neighbour, level, pos, neighbourPos);
    }

    /**
     * In creative, breaking the upper half also removes the lower half without drops, so the door goes as one.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Only a creative player breaking the upper half takes this path; in survival the lower
        // half goes through updateShape and drops normally.
        if (!level.isClientSide() && player.isCreative() && state.getValue(HALF) == DoubleBlockHalf.UPPER) {
            BlockPos lower = pos.below();
            BlockState lowerState = level.getBlockState(lower);
            if (lowerState.is(this) && lowerState.getValue(HALF) == DoubleBlockHalf.LOWER) {
                // The lower half is replaced by air directly rather than broken, so it yields no
                // drops, while the level event still shows the break effect for that block.
                level.setBlock(lower, Blocks.AIR.defaultBlockState(), 35);
                level.levelEvent(player, 2001, lower, Block.getId(lowerState));
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /** Only the lower half drops, so a door drops once. */
    @Override
    public List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // Upper halves return an empty list, which pairs with the lower half's block entity being
        // the only one holding door data.
        return state.getValue(HALF) == DoubleBlockHalf.UPPER ? List.of() : super.getDrops(state, params);
    }

    /** The lower-half position of the leaf, from either half. */
    private static BlockPos lowerPos(BlockState state, BlockPos pos) {
        return state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
    }

    /**
     * The link host for an upper half at {@code pos}: the lower half's {@link PoweredDoorBE}. {@code null} for
     * anything else.
     */
    @Nullable
    public static BoreLinks.Host boreHostAt(LevelReader level, BlockPos pos) {
        // Only an upper-half position yields a host; passing a lower half returns null even though
        // the block entity sits there.
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof PoweredDoorBlock)) return null;
        if (state.getValue(HALF) != DoubleBlockHalf.UPPER) return null;
        return level.getBlockEntity(pos.below()) instanceof PoweredDoorBE d ? d : null;
    }

    /** A removed door severs all its links and drops out of its network. */
    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Runs only when the block is really replaced by a different block, not when just OPEN or
        // HINGE changes, and only once per door because upper halves are skipped.
        if (!state.is(newState.getBlock()) && !level.isClientSide()
                && state.getValue(HALF) == DoubleBlockHalf.LOWER) {
            // Links and the network are cleared before super.onRemove runs, while the block entity
            // is still reachable at this position.
            if (level.getBlockEntity(pos) instanceof PoweredDoorBE d) {
                BoreLinks.severAll(level, d);
                d.invalidateNetwork();
            }
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    @Nullable
    public static PoweredDoorBE leafAt(BlockGetter level, BlockPos pos, BlockState state) {
        // Accepts either half and resolves to the lower half's block entity; the property check
        // guards the HALF read.
        if (!(state.getBlock() instanceof PoweredDoorBlock) || !state.hasProperty(HALF)) return null;
        return level.getBlockEntity(lowerPos(state, pos)) instanceof PoweredDoorBE d ? d : null;
    }

    @Nullable
    private static PoweredDoorBE beAt(Level level, BlockPos lowerPos) {
        // Expects a lower-half position; an upper-half position never holds a block entity, since
        // newBlockEntity makes none for it.
        return level.getBlockEntity(lowerPos) instanceof PoweredDoorBE d ? d : null;
    }

    /** The lower-half position of the partner leaf (see {@link #partnerOf}), {@code null} for a lone door. */
    @Nullable
    private static BlockPos partnerLower(Level level, BlockPos lowerPos) {
        // The state is read from the level, so this reflects the hinge as it stands now, including
        // just after a re-hang.
        return partnerOf(level, lowerPos, level.getBlockState(lowerPos));
    }

    // Gating & cycling

    /** What is driving a transition. */
    private enum Drive {
        /** A player's hand. */
        HAND,
        /** A redstone signal. */
        REDSTONE,
        /** Proximity opening and closing. */
        PROXIMITY,
        /** Matching a partner on placement; costs nothing. */
        PLACEMENT
    }

    /**
     * A plain use opens or shuts the door if the player has clearance; a crouching use toggles the interlocked
     * seam instead.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult ray) {
        // Computed before the client check so both halves resolve to the same lower position.
        BlockPos lower = lowerPos(state, pos);
        // The client only reports success; all checks, state changes and sounds happen on the
        // server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        // Crouch-click toggles the seam.
        if (player.isSecondaryUseActive()) {
            // The crouch path skips the open/shut flow entirely; toggleSeam does its own
            // permission check.
            toggleSeam(level, lower, player);
            return InteractionResult.CONSUME;
        }

        PoweredDoorBE door = beAt(level, lower);
        if (door == null) return InteractionResult.CONSUME;
        // A refused player gets the lockdown or clearance message from refuse and the door does
        // not move.
        if (!door.mayOperate(player)) {
            refuse(level, lower, door, player);
            return InteractionResult.CONSUME;
        }
        // Record the granted access, then try to move the door.
        door.noteAccess(player, true);
        // Toggling to the opposite of the block entity's open flag means a second use reverses the
        // last move, even while the leaf is still moving.
        toggle(level, lower, !door.isOpen(), Drive.HAND, player);
        return InteractionResult.CONSUME;
    }

    /**
     * Whether the door may be configured (openings / hinge / seam) by {@code player}; a refused player is told
     * why.
     */
    private static boolean mayConfigure(Level level, BlockPos lowerPos, PoweredDoorBE door, @Nullable Player player) {
        // A null player is still passed to mayOperate; only a non-null player is told why and has
        // the refusal recorded.
        if (!door.mayOperate(player)) {
            if (player != null) refuse(level, lowerPos, door, player);
            return false;
        }
        return true;
    }

    /**
     * Records the refused access, tells the player whether the door is in lockdown or which clearance it needs,
     * and plays the refusal sound.
     */
    private static void refuse(Level level, BlockPos lowerPos, PoweredDoorBE door, Player player) {
        // The refused access is recorded before the message, and the refusal mark and sound
        // follow, all at the lower half's position.
        door.noteAccess(player, false);
        player.displayClientMessage(
                door.lockedDown() ? Component.translatable("message.create_stats.powered_door.lockdown")
                                  : Component.translatable("message.create_stats.powered_door.denied",
                        Clearance.badge(door.requiredLevel())), true);
        // markRefused is called on every refusal path in this class, whether from clearance,
        // missing power or a governed redstone attempt.
        door.markRefused();
        // Passing null as the player sends the sound to everyone nearby, including the refused
        // player.
        level.playSound(null, lowerPos, DoorSound.event(DoorClip.REFUSE), SoundSource.BLOCKS, 0.55F, 1.0F);
    }

    /** A wrench skips the default interaction; any other item passes through to it. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult ray) {
        // Only the Create wrench skips the plain use, leaving IWrenchable's handlers to act; any
        // other held item falls back to useWithoutItem.
        if (!AllItems.WRENCH.isIn(held)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext ctx) {
        // The wrench steps the door to its next opening style.
        Level level = ctx.getLevel();
        BlockPos lower = lowerPos(state, ctx.getClickedPos());
        // As with a hand use, the client only reports success and the server does the work.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        PoweredDoorBE door = beAt(level, lower);
        if (door == null) return InteractionResult.PASS;
        // A refused configuration still returns SUCCESS so the wrench use is consumed without
        // falling through.
        if (!mayConfigure(level, lower, door, ctx.getPlayer())) return InteractionResult.SUCCESS;

        BlockPos partnerLower = partnerLower(level, lower);
        // The paired flag and the material's opening set go to cycleStyle, which returns the style
        // this leaf now has.
        DoorOpening next = door.cycleStyle(partnerLower != null, openings());
        PoweredDoorBE partner = partnerLower == null ? null : beAt(level, partnerLower);
        // The partner gets the same style directly, without its own permission check, so both
        // leaves of a double door stay matched.
        if (partner != null) partner.setStyle(next); // keep both leaves on the same style

        Player player = ctx.getPlayer();
        if (player != null) {
            player.displayClientMessage(Component.literal("Opening style: " + next.name()
                    + (partnerLower != null ? "  (double door)" : "")), true);
        }
        // Pitch 1.1 for a style change, 0.9 for a hinge change and 1.15 or 1.35 for the seam let
        // the player tell the changes apart by ear.
        configClick(level, lower, 1.1F);
        return InteractionResult.SUCCESS;
    }

    /**
     * Sneak-wrench swaps the leaf's hinge side on both halves. Only a shut, settled door can be re-hung; a leaf
     * that becomes paired takes its partner's style and seam.
     */
    @Override
    public InteractionResult onSneakWrenched(BlockState state, UseOnContext ctx) {
        Level level = ctx.getLevel();
        BlockPos lower = lowerPos(state, ctx.getClickedPos());
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        PoweredDoorBE door = beAt(level, lower);
        if (door == null) return InteractionResult.PASS;
        if (!mayConfigure(level, lower, door, ctx.getPlayer())) return InteractionResult.SUCCESS;

        Player player = ctx.getPlayer();
        // An open or still moving leaf keeps its hinge.
        if (door.isOpen() || !door.settled()) {
            // A null player, such as a non-player wrench use, gets no message but is still
            // refused.
            if (player != null) {
                player.displayClientMessage(Component.literal("Shut the door before moving its hinge"), true);
            }
            return InteractionResult.SUCCESS;
        }

        // The flipped value comes from the clicked state, which holds the same hinge as the other
        // half.
        DoorHingeSide flipped = state.getValue(HINGE) == DoorHingeSide.LEFT ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT;
        for (BlockPos half : new BlockPos[]{lower, lower.above()}) {
            BlockState halfState = level.getBlockState(half);
            // Each half is only rewritten if it is still this block, so a door missing a half does
            // not spread into another block.
            if (halfState.is(this)) level.setBlock(half, halfState.setValue(HINGE, flipped), Block.UPDATE_ALL);
        }
        // The partner lookup runs after the flip, so it searches the opposite side from before; a
        // leaf re-hung away from a former partner leaves that partner unchanged.
        BlockPos partnerLower = partnerLower(level, lower);
        PoweredDoorBE partner = partnerLower == null ? null : beAt(level, partnerLower);
        if (partner != null) {
            // Only the re-hung leaf copies; the partner's style and seam stay as they were.
            door.setStyle(partner.style());
            door.setSeam(partner.hasSeam());
        }
        if (player != null) {
            player.displayClientMessage(Component.literal("Hinge: " + flipped.getSerializedName()
                    + (partnerLower != null ? "  (double door)" : "  (single)")), true);
        }
        configClick(level, lower, 0.9F);
        return InteractionResult.SUCCESS;
    }

    /**
     * Crouch-click toggles a double door's interlocked seam, recorded on both leaves. A single door only gets a
     * hint that the seam needs a partner.
     */
    private void toggleSeam(Level level, BlockPos lower, Player player) {
        // Permission is checked before the pairing check, so a refused player never sees the seam
        // hint.
        PoweredDoorBE door = beAt(level, lower);
        if (door == null || !mayConfigure(level, lower, door, player)) return;
        // The seam is only stored when a partner exists, since a single leaf has nothing to
        // interlock with.
        BlockPos partnerLower = partnerLower(level, lower);
        if (partnerLower == null) {
            player.displayClientMessage(Component.literal("Interlocked seam needs a second leaf beside this one"), true);
            return;
        }
        // The new value is taken from this leaf and written to both, so two leaves that disagree
        // end up matching after one toggle.
        boolean next = !door.hasSeam();
        door.setSeam(next);
        PoweredDoorBE partner = beAt(level, partnerLower);
        if (partner != null) partner.setSeam(next);

        player.displayClientMessage(Component.literal("Interlocked seam: " + (next ? "on" : "off")), true);
        // The higher pitch signals turning the seam on, the lower one turning it off.
        configClick(level, lower, next ? 1.35F : 1.15F);
    }

    /** The confirmation click for a configuration change, at the given pitch. */
    private static void configClick(Level level, BlockPos lower, float pitch) {
        // A null player sends the click to everyone in range, the operator included.
        level.playSound(null, lower, DoorSound.event(DoorClip.CONFIG), SoundSource.BLOCKS, 0.55F, pitch);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbourBlock, BlockPos neighbourPos, boolean moving) {
        // The parent runs first; the door logic below is server-only.
        super.neighborChanged(state, level, pos, neighbourBlock, neighbourPos, moving);
        if (level.isClientSide()) return;
        BlockPos lower = lowerPos(state, pos);
        PoweredDoorBE door = beAt(level, lower);
        if (door == null) return;

        // A signal next to either half counts, so a lever beside the top block works as well as
        // one at the bottom.
        boolean powered = level.hasNeighborSignal(lower) || level.hasNeighborSignal(lower.above());
        // Processing continues only when updatePowered returns true; otherwise the signal is
        // ignored.
        if (!door.updatePowered(powered)) return;

        // A governed door ignores the signal entirely, apart from the refusal mark.
        if (door.governed()) {
            // A governed door does not follow redstone; the attempt counts as refused.
            door.markRefused();
            return;
        }
        // A signal that already matches the open flag does nothing, so a door that is open and
        // then powered stays open and costs no cycle.
        if (powered != door.isOpen()) toggle(level, lower, powered, Drive.REDSTONE, null);
    }

    /**
     * Opens or shuts a leaf and its partner together. Both leaves that need to move must be able to pay for
     * it, or nothing moves and a player, if any, is told why.
     */
    private void toggle(Level level, BlockPos lower, boolean open, Drive drive, @Nullable Player player) {
        // Works from the lower half; an upper-half position finds no block entity and nothing
        // happens.
        PoweredDoorBE door = beAt(level, lower);
        // Asking for the state the leaf is already in does nothing and spends nothing, whatever
        // the partner's state.
        if (door == null || door.isOpen() == open) return;

        // Only a partner that is not already in the target state has to pay.
        BlockPos partnerLower = partnerLower(level, lower);
        PoweredDoorBE partner = partnerLower == null ? null : beAt(level, partnerLower);
        // movingPartner is the partner only when it must move too; an open partner when opening is left out
        // of the payment check.
        PoweredDoorBE movingPartner = partner != null && partner.isOpen() != open ? partner : null;

        // Both leaves that must move are checked before anything is spent, so a double door never
        // half-opens with one leaf paid and the other stalled.
        if (!afford(door, drive, player) || (movingPartner != null && !afford(movingPartner, drive, player))) {
            if (player != null) {
                // The message is chosen from this leaf's mayReleaseByHand, even when it is the
                // partner that cannot pay.
                player.displayClientMessage(Component.translatable(
                        door.mayReleaseByHand(player) ? "message.create_stats.powered_door.no_power"
                                                      : "message.create_stats.powered_door.locked_dark"), true);
                // Non-player drives such as redstone and proximity fail silently, with no message,
                // mark or sound.
                door.markRefused();
                level.playSound(null, lower, DoorSound.event(DoorClip.STALL), SoundSource.BLOCKS, 0.50F, 1.0F);
            }
            return;
        }
        // Only leaves that actually move are charged; a placement drive is charged nothing.
        spend(door, drive);
        if (movingPartner != null) spend(movingPartner, drive);

        // move returns early for a leaf already in the target state, so calling it on a partner
        // that needs no move is harmless.
        move(level, lower, open);
        if (partnerLower != null) move(level, partnerLower, open);

        // A proximity open marks the leaves as auto-opened (a proximity close clears it); any other drive clears it.
        if (drive == Drive.PROXIMITY) {
            // The auto-open mark is set or cleared on the partner too, even when that partner did
            // not move.
            if (open) {
                door.markAutoOpen();
                if (partner != null) partner.markAutoOpen();
            } else {
                door.clearAutoOpen();
                if (partner != null) partner.clearAutoOpen();
            }
        } else {
            door.clearAutoOpen();
            if (partner != null) partner.clearAutoOpen();
        }

        // Sound plays once, at this leaf's position; a double door plays it louder instead of
        // twice.
        depart(level, lower, partnerLower != null);
        // The game event is also raised once, at this leaf's lower half.
        level.gameEvent(null, open ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE, lower);
    }

    /**
     * Plays the departure clip for the leaf's opening style, its optional layer, and the material's own tone;
     * a double door plays somewhat louder.
     */
    private void depart(Level level, BlockPos lower, boolean ganged) {
        // The sound kit is chosen from the block entity's effective style, so a leaf with no block
        // entity stays silent.
        PoweredDoorBE door = beAt(level, lower);
        if (door == null) return;
        DoorSound.Kit kit = DoorSound.kit(door.effectiveStyle());
        // For example, a material volume of 1.0 on a double door gives 1.15 for the main clip,
        // about 0.98 for the layer and about 0.25 for the material tone.
        float volume = DoorSound.volume(material) * (ganged ? 1.15F : 1.0F);
        float pitch = DoorSound.pitch(material);
        // Null as the player sends the clip to every nearby listener.
        level.playSound(null, lower, DoorSound.event(kit.depart()), SoundSource.BLOCKS, volume, pitch);
        // The layer is optional per kit; the main clip and the material tone always play.
        if (kit.departLayer() != null) {
            // A second layer, a little quieter than the main clip.
            level.playSound(null, lower, DoorSound.event(kit.departLayer()), SoundSource.BLOCKS, volume * 0.85F, pitch);
        }
        // The material's tone, quietly underneath.
        level.playSound(null, lower, DoorSound.substance(material), SoundSource.BLOCKS,
                volume * 0.22F, DoorSound.substancePitch(material));
    }

    /**
     * Whether {@code door} can pay for a move by {@code drive}: placement is free, a powered leaf pays, and an
     * unpowered leaf moves only by hand where release by hand is allowed.
     */
    private static boolean afford(PoweredDoorBE door, Drive drive, @Nullable Player player) {
        // A PLACEMENT drive or a powered leaf can always move, whoever drives it.
        if (drive == Drive.PLACEMENT || door.hasPower()) return true;
        // Without power, redstone and proximity can never move the leaf; only a hand, and only
        // where mayReleaseByHand allows it for that player.
        return drive == Drive.HAND && door.mayReleaseByHand(player);
    }

    /** Every drive but placement spends one cycle. */
    private static void spend(PoweredDoorBE door, Drive drive) {
        // spendCycle is also called for an unpowered hand release; what it charges then is up to
        // the block entity.
        if (drive != Drive.PLACEMENT) {
            door.spendCycle();
        }
    }

    /** Opens or shuts the door at {@code pos} as a {@link Drive#PROXIMITY PROXIMITY} move. */
    public static void driveProximity(Level level, BlockPos pos, boolean open) {
        // The block is checked first so the call lands on the right door instance, which is needed
        // because toggle uses this block's material and block type.
        if (level.getBlockState(pos).getBlock() instanceof PoweredDoorBlock door) {
            // pos must be the lower half: toggle reads the block entity at pos, so an upper-half
            // position does nothing.
            door.toggle(level, pos, open, Drive.PROXIMITY, null);
        }
    }

    /**
     * Sets one leaf's open state. Opening updates both halves at once; closing schedules a tick that shuts the
     * block states once the leaf has finished moving.
     */
    private void move(Level level, BlockPos lower, boolean open) {
        PoweredDoorBE door = beAt(level, lower);
        // This guard is what makes calling move on a partner that is already in the target state a
        // no-op.
        if (door == null || door.isOpen() == open) return;
        door.setOpen(open);
        if (open) {
            setOpenBoth(level, lower, true);
        } else {
            // Closing keeps both halves passable until the block entity's remaining ticks run out,
            // waiting at least one tick; for example 12 remaining ticks schedules the check 12
            // ticks later.
            level.scheduleTick(lower, this, Math.max(1, door.remainingTicks()));
        }
    }

    private void setOpenBoth(Level level, BlockPos lower, boolean open) {
        for (BlockPos half : new BlockPos[]{lower, lower.above()}) {
            BlockState hs = level.getBlockState(half);
            // A half whose OPEN already matches is left alone, avoiding a needless block update.
            if (hs.is(this) && hs.getValue(OPEN) != open) {
                level.setBlock(half, hs.setValue(OPEN, open), Block.UPDATE_ALL);
            }
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The tick is scheduled at the lower half, so pos is the lower position here.
        PoweredDoorBE door = beAt(level, pos);
        // Shut and settled: both halves become solid again.
        if (door != null && !door.isOpen()) {
            // If the leaf was reopened, nothing changes and the halves stay open; if it is shut but
            // still moving, the check is scheduled again.
            if (door.settled()) {
                setOpenBoth(level, pos, false);
            } else {
                level.scheduleTick(pos, this, Math.max(1, door.remainingTicks()));
            }
        }
    }

    // Block entity & render

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the lower half gets a block entity, which is why every lookup in this class goes
        // through the lower position.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? ModBlockEntities.POWERED_DOOR.create(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returns no ticker for any other block entity type, which keeps the casts below valid.
        if (type != ModBlockEntities.POWERED_DOOR.get()) return null;
        // The client and the server run separate tick methods on the same block entity.
        return level.isClientSide() ? (lvl, p, st, be) -> ((PoweredDoorBE) be).clientTick()
                                    : (lvl, p, st, be) -> ((PoweredDoorBE) be).tick();
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> list, TooltipFlag flag) {
        // The tooltip shows the draw rate and cost per cycle from PoweredDoorBE through FeRates
        // formatting, then this material's openings.
        CreateStatsTooltipHelper.addBlockTooltip(list, "block.create_stats.powered_door",
                List.of(
                        CreateStatsTooltipHelper.spec("tooltip.create_stats.powered_door_draw",
                                FeRates.perTick(PoweredDoorBE.drawPerTick()), FeRates.amount(PoweredDoorBE.cycleCost())),
                        CreateStatsTooltipHelper.spec("tooltip.create_stats.powered_door_openings", openingList())));
    }

    /** This material's openings in enum order, e.g. "Swing, Wings, Fold park". */
    private String openingList() {
        StringBuilder names = new StringBuilder();
        for (DoorOpening o : DoorOpening.values()) {
            if (!material.openings().contains(o)) continue;
            // The separator goes before every name but the first, so a single opening shows alone
            // and an empty set gives an empty string.
            if (names.length() > 0) names.append(", ");
            String n = o.key().replace('_', ' ');
            // Only the first letter is capitalized: the key "fold_park" becomes "Fold park".
            names.append(Character.toUpperCase(n.charAt(0))).append(n.substring(1));
        }
        return names.toString();
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // The piston reaction comes from SecurityImmobility for every state, so both halves react
        // to pistons the same way.
        return SecurityImmobility.REACTION;
    }
}
