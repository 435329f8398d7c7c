/*
 * Defines a wire block whose state holds six face flags and a dye colour, and whose outline is the
 * union of one slab per set face. Placing the block adds a face, but only where the neighbouring
 * block holds it. Shape updates drop faces whose backing is gone and turn a cable with no faces
 * into air. Dyeing recolours the connected run found through linkViewOf. A server-side block
 * entity ticks, and is told when energy contacts change or the cable is removed, so its network
 * can be rebuilt. Two static views let the link engine and the route pathfinder read the level.
 */
package com.alsator.block;

import com.alsator.blockentity.CableBE;
import com.alsator.power.BoreLinks;
import com.alsator.power.CableLinks;
import com.alsator.power.CableRoute;
import com.alsator.power.CableRun;
import com.alsator.power.CableTier;
import com.alsator.power.FeWireNetwork;
import com.alsator.registry.ModBlockEntities;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jetbrains.annotations.Nullable;

/**
 * The FE cable: a thin slab of wire held against one or more faces of the
 * block space it occupies, one boolean property per face.
 *
 * <p>All tiers share this class; the {@link CableTier} supplies the thickness
 * and the multiplier.
 */
public class CableBlock extends Block implements EntityBlock, GirderMounting.Fixture {

	public static final BooleanProperty UP = BlockStateProperties.UP;
	public static final BooleanProperty DOWN = BlockStateProperties.DOWN;
	public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
	public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
	public static final BooleanProperty EAST = BlockStateProperties.EAST;
	public static final BooleanProperty WEST = BlockStateProperties.WEST;

	/**
	 * The wire's colour, from the {@link DyeColor} palette, so dyeing is a
	 * state change.
	 */
	public static final EnumProperty<DyeColor> COLOR = EnumProperty.create("color", DyeColor.class);

	/** The face property for each direction. */
	private static final Map<Direction, BooleanProperty> BY_FACE = new EnumMap<>(Direction.class);

	static {
		// All six directions are filled, so faceProperty returns a property for every Direction.
		BY_FACE.put(Direction.UP, UP);
		BY_FACE.put(Direction.DOWN, DOWN);
		BY_FACE.put(Direction.NORTH, NORTH);
		BY_FACE.put(Direction.SOUTH, SOUTH);
		BY_FACE.put(Direction.EAST, EAST);
		BY_FACE.put(Direction.WEST, WEST);
	}

	/**
	 * Never null, because the constructor falls back to SURFACE.
	 */
	private final CableTier tier;
	/**
	 * Built once per block instance, because slab depth depends on the tier. getShape only reads
	 * this map.
	 */
	private final Map<Direction, VoxelShape> faceShapes = new EnumMap<>(Direction.class);

	/**
	 * @param tier the cable tier
	 * @param properties block properties
	 */
	public CableBlock(final BlockBehaviour.Properties properties, final CableTier tier) {
		super(properties);
		this.tier = tier == null ? CableTier.SURFACE : tier;

		// The default state is orange with no faces. A faceless cable is turned into air by
		// updateShape, so getStateForPlacement always sets one face.
		BlockState state = defaultBlockState().setValue(COLOR, DyeColor.ORANGE);
		for (final BooleanProperty face : BY_FACE.values())
			state = state.setValue(face, false);
		registerDefaultState(state);

		// The outline depth adds reliefPx to thicknessPx, so it is deeper than what thicknessPx()
		// reports. For example, thickness 2 plus relief 1 gives slabs 3 pixels deep.
		final double thickness = this.tier.thicknessPx() + this.tier.reliefPx();
		for (final Direction face : Direction.values())
			faceShapes.put(face, slabAgainst(face, thickness));
	}

	/** The face property for a direction. */
	public static BooleanProperty faceProperty(final Direction direction) {
		return BY_FACE.get(direction);
	}

	/** The tier this cable is. */
	public CableTier tier() {
		return tier;
	}

	/** The tier's multiplier. */
	public float multiplier() {
		return tier.multiplier();
	}

	/** The tier's thickness in pixels. */
	public double thicknessPx() {
		return tier.thicknessPx();
	}

	/** Whether the cable holds itself against this face. */
	public static boolean hasFace(final BlockState state, final Direction face) {
		// The instanceof test comes first, so a non-cable state returns false instead of being
		// asked for a property it lacks.
		return state.getBlock() instanceof CableBlock && state.getValue(faceProperty(face));
	}

	/** Whether the cable has no face at all. */
	public static boolean isBare(final BlockState state) {
		// A non-cable state also counts as bare, since hasFace is false for all six faces.
		for (final Direction face : Direction.values())
			if (hasFace(state, face))
				return false;
		return true;
	}

	/** The slab lying against {@code face}, {@code thick} pixels deep. */
	private static VoxelShape slabAgainst(final Direction face, final double thick) {
		return switch (face) {
			case DOWN -> Block.box(0, 0, 0, 16, thick, 16);
			// The slab hugs the far side of the block space. With thick 3, UP spans y 13 to 16.
			case UP -> Block.box(0, 16 - thick, 0, 16, 16, 16);
			case NORTH -> Block.box(0, 0, 0, 16, 16, thick);
			case SOUTH -> Block.box(0, 0, 16 - thick, 16, 16, 16);
			case WEST -> Block.box(0, 0, 0, thick, 16, 16);
			case EAST -> Block.box(16 - thick, 0, 0, 16, 16, 16);
		};
	}

	@Override
	protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(UP, DOWN, NORTH, SOUTH, EAST, WEST, COLOR);
	}

	@Override
	public VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos,
			final CollisionContext context) {

		// Unions the slab of every set face. A state with no faces keeps the empty shape.
		VoxelShape shape = Shapes.empty();
		for (final Direction face : Direction.values())
			if (hasFace(state, face))
				shape = Shapes.or(shape, faceShapes.get(face));

		return shape.isEmpty() ? Shapes.empty() : shape;
	}

	/** No collision: entities pass through cables. */
	@Override
	public VoxelShape getCollisionShape(final BlockState state, final BlockGetter level, final BlockPos pos,
			final CollisionContext context) {
		return Shapes.empty();
	}

	@Override
	public @Nullable BlockState getStateForPlacement(final BlockPlaceContext context) {
		/* Add a face to an existing cable, else start a new one. */
		final Direction face = context.getClickedFace().getOpposite();

		/* Only a face backed by something that holds the cable may be placed. */
		if (!canAttachTo(context.getLevel(), context.getClickedPos(), face))
			return null;

		// The placement position holds this same block only when canBeReplaced let the item in. In
		// that case the existing faces and colour are kept and one face is added.
		final BlockState existing = context.getLevel().getBlockState(context.getClickedPos());
		if (existing.getBlock() == this)
			return existing.setValue(faceProperty(face), true);
		return defaultBlockState().setValue(faceProperty(face), true);
	}

	@Override
	public boolean canBeReplaced(final BlockState state, final BlockPlaceContext context) {
		/* Only this cable's own item may add a face, and only one not already present. */
		return context.getItemInHand().getItem() == asItem()
				&& !hasFace(state, context.getClickedFace().getOpposite());
	}

	/**
	 * Whether a cable could be held at {@code position} against {@code face}:
	 * the neighbour on that side must hold it.
	 */
	public static boolean canAttachTo(final LevelReader level, final BlockPos position, final Direction face) {
		// Asks the neighbour on that side whether it holds a fixture on its side that faces the
		// cable.
		return GirderMounting.holds(level, position.relative(face), face.getOpposite());
	}

	@Override
	public boolean isBackedBy(final BlockState state, final Direction face) {
		// As a fixture, the cable counts as backed only on the faces it actually covers.
		return hasFace(state, face);
	}

	@Override
	protected BlockState updateShape(final BlockState state, final Direction direction,
			final BlockState neighbourState, final LevelAccessor level, final BlockPos position,
			final BlockPos neighbourPosition) {

		// Every face is rechecked, not just the one toward the changed neighbour. Any face whose
		// backing no longer holds is cleared.
		BlockState out = state;
		for (final Direction face : Direction.values())
			if (hasFace(out, face) && !canAttachTo(level, position, face))
				out = out.setValue(faceProperty(face), false);

		// A cable with no faces left is removed.
		return isBare(out) ? Blocks.AIR.defaultBlockState() : out;
	}

	// ---- dyeing ------------------------------------------------------------

	@Override
	protected ItemInteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level,
			final BlockPos position, final Player player, final InteractionHand hand,
			final BlockHitResult result) {

		// Items other than dyes fall through to the default block interaction.
		if (!(stack.getItem() instanceof final DyeItem dye))
			return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

		/* The server dyes; one dye is used unless in creative mode. */
		if (!level.isClientSide() && paintRun(level, position, dye.getDyeColor()) > 0
				&& !player.getAbilities().instabuild)
			stack.shrink(1);

		// The click is reported as handled on both sides, even when paintRun dyed nothing.
		return ItemInteractionResult.sidedSuccess(level.isClientSide());
	}

	/**
	 * Dyes the connected run of cables that share the touched cable's colour.
	 *
	 * @return how many cables were dyed
	 */
	private int paintRun(final Level level, final BlockPos touched, final DyeColor colour) {
		// The run is matched against the touched cable's current colour.
		final DyeColor from = level.getBlockState(touched).getValue(COLOR);
		// Returning zero when the colours already match means useItemOn uses no dye.
		if (from == colour)
			return 0;

		// Gathers the connected wire positions from the touched cable through the link view,
		// passing 1024 as the limit.
		final List<BlockPos> wires = CableRun.collect(linkViewOf(level), touched, 1024);

		int dyed = 0;
		for (final BlockPos position : wires) {
			final BlockState state = level.getBlockState(position);
			// Only cables still wearing the original colour are recoloured and counted. Flag 3
			// notifies neighbours and sends the change to clients.
			if (state.getBlock() instanceof CableBlock && state.getValue(COLOR) == from) {
				level.setBlock(position, state.setValue(COLOR, colour), 3);
				dyed++;
			}
		}
		return dyed;
	}

	// ---- the wire's state machine -----------------------------------------

	@Override
	public @Nullable BlockEntity newBlockEntity(final BlockPos position, final BlockState state) {
		return ModBlockEntities.CABLE.create(position, state);
	}

	/** Ticks on the server only. */
	@Override
	public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
			final BlockEntityType<T> type) {

		// Returns no ticker on the client or for other block entity types. That type check is what
		// makes the cast below valid.
		if (level.isClientSide() || type != ModBlockEntities.CABLE.get())
			return null;

		return (l, p, s, entity) -> ((CableBE) entity).tick();
	}

	/*
	 * A neighbour changed: note whether an energy contact on that side appeared
	 * or vanished, and rebuild the network if it did.
	 */
	@Override
	protected void neighborChanged(final BlockState state, final Level level, final BlockPos position,
			final Block block, final BlockPos neighbour, final boolean moving) {
		super.neighborChanged(state, level, position, block, neighbour, moving);

		// Only the server tracks networks, and only a cable that has its block entity takes part.
		if (level.isClientSide()
				|| !(level.getBlockEntity(position) instanceof final CableBE be))
			return;

		final FeWireNetwork net = be.network();
		// A network that is already dirty will be rescanned anyway, so noting the contact here
		// would add nothing.
		if (net == null || net.isDirty())
			return; // not in a network, or already pending a rebuild

		// fromDelta gives a direction only for a unit offset. A neighbour at x+1 gives EAST; any
		// other offset gives null, and the method stops.
		final Direction face = Direction.fromDelta(neighbour.getX() - position.getX(),
				neighbour.getY() - position.getY(), neighbour.getZ() - position.getZ());
		if (face == null)
			return;

		// The joints record decides whether the contact on that face changed, using offersEnergy
		// as its probe. The network is invalidated only when note returns true.
		if (be.joints().note(face, side -> offersEnergy(level, position, side)))
			be.invalidateNetwork();
	}

	private static boolean offersEnergy(final Level level, final BlockPos position, final Direction face) {
		// The capability is looked up at the neighbour, from the neighbour's side that faces the
		// cable.
		return level.getCapability(Capabilities.EnergyStorage.BLOCK, position.relative(face), face.getOpposite())
				!= null;
	}

	/*
	 * When the cable is removed, its bore links are severed and its network
	 * is invalidated.
	 */
	@Override
	public void onRemove(final BlockState state, final Level level, final BlockPos position,
			final BlockState newState, final boolean moving) {

		// State changes that keep the same block, such as dyeing or adding a face, skip this. Only
		// real removal, on the server, severs links.
		if (state.getBlock() != newState.getBlock() && !level.isClientSide()
				&& level.getBlockEntity(position) instanceof final CableBE be) {

			BoreLinks.severAll(level, be);
			be.invalidateNetwork();
		}
		// The block entity is used before super runs, because the base removal drops the block
		// entity once the block changes.
		super.onRemove(state, level, position, newState, moving);
	}

	/**
	 * What the link engine can see of a level: cables by their state, devices
	 * by whether they offer energy.
	 */
	public static CableLinks.View linkViewOf(final BlockGetter level) {
		return new CableLinks.View() {

			// Only a LevelReader can report chunk loading. Other getters are always read directly.
			private @Nullable BlockState stateAt(final BlockPos position) {
				// Unloaded positions read as null.
				if (level instanceof final LevelReader reader && !reader.hasChunkAt(position))
					return null;
				return level.getBlockState(position);
			}

			@Override
			public boolean hasCableFace(final BlockPos position, final Direction side) {
				final BlockState state = stateAt(position);
				// An unloaded position has no cable face.
				return state != null && CableBlock.hasFace(state, side);
			}

			@Override
			public boolean isCable(final BlockPos position) {
				final BlockState state = stateAt(position);
				return state != null && state.getBlock() instanceof CableBlock;
			}

			@Override
			public boolean isFree(final BlockPos position) {
				final BlockState state = stateAt(position);
				// Air, any cable, or a replaceable block leave room for wire. An unloaded position
				// is never free.
				return state != null && (state.isAir() || state.getBlock() instanceof CableBlock
						|| state.canBeReplaced());
			}

			@Override
			public boolean isDevice(final BlockPos position, final Direction side) {
				// Capabilities can only be queried on a Level, so other getters never report
				// devices. The side is passed as given, not flipped as in offersEnergy.
				return level instanceof final Level realLevel
						&& realLevel.hasChunkAt(position)
						&& realLevel.getCapability(Capabilities.EnergyStorage.BLOCK, position, side) != null;
			}

			@Override
			public int colourAt(final BlockPos position) {
				final BlockState state = stateAt(position);
				// Colour is returned as the DyeColor ordinal, with -1 for non-cables and unloaded
				// positions.
				return state != null && state.getBlock() instanceof CableBlock
						? state.getValue(CableBlock.COLOR).ordinal() : -1;
			}
		};
	}

	/**
	 * How the pathfinder sees the world as a {@link CableRoute.SurfaceView}:
	 * which positions are free for the wire, and which are solid enough to
	 * hold it.
	 */
	public static CableRoute.SurfaceView viewOf(final LevelReader level) {
		return new CableRoute.SurfaceView() {

			@Override
			public boolean isFree(final BlockPos position) {
				// Unlike linkViewOf, this view reads without checking that the chunk is loaded.
				final BlockState state = level.getBlockState(position);
				return state.isAir() || state.getBlock() instanceof CableBlock
						|| state.canBeReplaced();
			}

			@Override
			public boolean isSolid(final BlockPos position) {
				final BlockState state = level.getBlockState(position);
				// A position can hold the wire if it has a full-cube collision shape or is a
				// girder.
				return state.isCollisionShapeFullBlock(level, position)
						|| GirderMounting.kindOf(state) == GirderMounting.Kind.GIRDER;
			}
		};
	}
}
