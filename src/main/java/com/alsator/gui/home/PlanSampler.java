/*
 * Builds a top-down plan of the blocks around a chosen height into a PlanGrid, one tile per X/Z
 * column. sample first picks the walking level with walkingLevel, then has column classify every
 * column from the floor block and the two blocks above it, recording roof cover, optional block
 * light and the colour underneath. column hands open or plain floor to floorAt, and flights
 * afterwards extends each stair start upward over neighbouring tiles. Kinds, symbols, flag bits
 * and compass codes are bare numbers written into the grid, so changing one changes its meaning
 * for everything that reads the grid. One MutableBlockPos is passed down as scratch, so every
 * helper that sets it overwrites the position a caller had put there.
 */
package com.alsator.gui.home;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.AttachedStemBlock;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ChiseledBookShelfBlock;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.DirtPathBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EnchantingTableBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LavaCauldronBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.WallSide;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.Tags;

/**
 * Samples the blocks around a walking level into a {@link PlanGrid}: one classification, colour,
 * symbol and flag set per column. Colours are the plain RGB values of vanilla map colours.
 */
public final class PlanSampler {

	// A collision shape taller than this blocks a person.
	static final double BARRIER = 0.5;
	// Minimum collision footprint for a solid to count as a wall.
	static final double WALL_FOOTPRINT = 0.5;
	// Minimum collision footprint for a solid to count as a standing block.
	static final double SMALL_FOOTPRINT = 0.3;
	// How far above the head a roof is looked for.
	static final int ROOF_SCAN = 24;
	// Maximum number of steps a flight is followed.
	static final int FLIGHT = 6;
	// Depth down to which stairs and ladders below the walking level are recognised.
	static final int DROP = 3;
	// Depth down to which the ground below an open column is looked for.
	static final int FAR = 12;

	// Roof classification of one column.
	static final int SKY = 0, ROOF = 1, CANOPY = 2;

	/**
	 * Every member is static; the class is never instantiated.
	 */
	private PlanSampler() {}

	/**
	 * The order is required: floorY must be fixed before any column is read, all columns must be
	 * classified before flights looks for kind 9 starts, and settle runs before the dark-spot pass
	 * so that pass sees the settled grid. lit turns on both the per-column light reading and that
	 * pruning pass.
	 */
	public static PlanGrid sample(ClientLevel level, int x0, int z0, int cols, int rows, int baseY, boolean lit) {
		PlanGrid grid = new PlanGrid(x0, z0, cols, rows);
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int floorY = walkingLevel(level, x0, z0, cols, rows, baseY, pos);
		grid.floorY(floorY);
		for (int dz = 0; dz < rows; dz++)
			for (int dx = 0; dx < cols; dx++)
				column(level, grid, x0 + dx, z0 + dz, floorY, lit, pos);
		flights(level, grid, floorY, pos);
		grid.settle();
		if (lit) // dark spots outdoors only count when they touch a roofed column
			for (int z = z0; z < z0 + rows; z++)
				for (int x = x0; x < x0 + cols; x++) {
					// Bit 128 (0x80 is the same bit) is set by light on columns with zero block
					// light. Here it is cleared from columns that are not roofed (bit 64) and have
					// no roofed edge neighbour. Example: a dark grass tile two tiles away from
					// every roofed tile loses the bit, while one directly beside a roofed floor
					// tile keeps it.
					if (grid.has(x, z, 128) && !grid.has(x, z, 64) && !touchesRoof(grid, x, z))
						grid.flags[grid.index(x, z)] &= ~0x80;
				}
		return grid;
	}

	// Picks, among baseY - 1 .. baseY + 1, the level with the most standable spots (every second column);
	// roofed spots count four times. Ties keep baseY.
	static int walkingLevel(ClientLevel level, int x0, int z0, int cols, int rows, int baseY, BlockPos.MutableBlockPos pos) {
		// bestOpen starts at -1, so the first level tried (baseY - 1) is always taken, even when
		// it has no standable spot.
		int best = baseY, bestOpen = -1;
		for (int y = baseY - 1; y <= baseY + 1; y++) {
			int open = 0;
			// Stepping by two samples every second row and column; with cols = 5, dx takes 0, 2
			// and 4.
			for (int dz = 0; dz < rows; dz += 2)
				for (int dx = 0; dx < cols; dx += 2) {
					int x = x0 + dx, z = z0 + dz;
					pos.set(x, y, z);
					if (!level.isLoaded(pos)) continue;
					// A standable spot needs a collision shape at y, a head block at y + 1 that is
					// empty or no taller than BARRIER (so a slab-height block still passes), and
					// an empty block at y + 2.
					if (level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) continue;
					pos.set(x, y + 1, z);
					VoxelShape head = level.getBlockState(pos).getCollisionShape(level, pos);
					if (!head.isEmpty() && head.max(Direction.Axis.Y) > BARRIER) continue;
					pos.set(x, y + 2, z);
					if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) continue;
					// roofed runs a full cover scan, so each standable spot costs one more column
					// scan.
					open += roofed(level, x, y, z, pos) ? 4 : 1;
				}
			// Trace with scores 3, 3, 3: baseY - 1 is taken first, baseY replaces it on the tie,
			// and baseY + 1 cannot replace it, so the result is baseY. With scores 2, 5, 7 the
			// result is baseY + 1.
			if (open > bestOpen || (open == bestOpen && y == baseY)) { best = y; bestOpen = open; }
		}
		return best;
	}

	private static boolean touchesRoof(PlanGrid grid, int x, int z) {
		// Only the four edge neighbours are checked, not the diagonals.
		return houseSide(grid, x + 1, z) || houseSide(grid, x - 1, z) || houseSide(grid, x, z + 1) || houseSide(grid, x, z - 1);
	}

	private static boolean houseSide(PlanGrid grid, int x, int z) {
		// A neighbour counts only when it is roofed (bit 64) and its kind is not 16.
		return grid.has(x, z, 64) && grid.kind(x, z) != 16;
	}

	// Classifies one column from the floor block and the two blocks above it. `pos` is reused scratch space.
	private static void column(ClientLevel level, PlanGrid grid, int x, int z, int floorY, boolean lit, BlockPos.MutableBlockPos pos) {
		pos.set(x, floorY, z);
		// Unloaded columns are skipped and stay as the grid created them.
		if (!level.isLoaded(pos)) return;
		// Immutable copies are needed because cover, belowColour and floorAt all reuse pos, while
		// fp, bp and tp must stay valid for the whole method.
		BlockPos fp = pos.immutable(), bp = fp.above(), tp = bp.above();
		BlockState f = level.getBlockState(fp), b = level.getBlockState(bp), t = level.getBlockState(tp);
		// cover runs for every loaded column, including ones later drawn as fluid or wall; ROOF
		// sets bit 64, CANOPY sets bit 65536, and SKY sets nothing.
		int cover = cover(level, x, floorY, z, pos);
		if (cover == ROOF) grid.flag(x, z, 64);
		else if (cover == CANOPY) grid.flag(x, z, 65536);
		if (lit) light(level, grid, x, z, f, fp, b, bp, t, tp);

		int floor = colour(level, f, fp);
		// The under colour is stored whatever kind is chosen below. When the floor block has no
		// map colour, the first colour found up to three blocks lower is used, or -1.
		grid.under(x, z, floor >= 0 ? floor : belowColour(level, x, floorY, z, pos));

		Block blockBox = b.getBlock(), topBox = t.getBlock();
		// Branch order decides precedence: a flight-starting stair beats a door, a door beats a
		// gate, and so on down to the floor fallback. Only bottom-half stairs that flightStart
		// accepts become kind 9; any other stair falls through to the shape tests further down.
		if (blockBox instanceof StairBlock && b.getValue(StairBlock.HALF) == Half.BOTTOM && flightStart(level, x, floorY, z, b)) {
			set(grid, x, z, (byte) 9, colour(level, b, bp));
			grid.dir(x, z, dir(b.getValue(StairBlock.FACING)));
		} else if (blockBox instanceof DoorBlock || topBox instanceof DoorBlock) {
			// When both blocks above the floor are doors, the lower one is used.
			BlockState door = blockBox instanceof DoorBlock ? b : t;
			BlockPos dp = blockBox instanceof DoorBlock ? bp : tp;
			set(grid, x, z, (byte) 6, colour(level, door, dp));
			// Both shapes come from copies of the state with OPEN forced, so the closed and open
			// edges are known whatever the door's current state. When edge finds no thin side, 0
			// is used for closed and 1 for open.
			byte closed = edge(door.setValue(DoorBlock.OPEN, false).getShape(level, dp));
			byte open = edge(door.setValue(DoorBlock.OPEN, true).getShape(level, dp));
			grid.doorEdges(x, z, closed < 0 ? (byte) 0 : closed, open < 0 ? (byte) 1 : open);
			if (door.getValue(DoorBlock.OPEN)) grid.flag(x, z, 1);
		} else if (blockBox instanceof FenceGateBlock) {
			set(grid, x, z, (byte) 7, colour(level, b, bp));
			// Bit 4 is set for a gate facing along X; connections sets the same bit for a thin
			// block joined only to the north or south.
			if (b.getValue(FenceGateBlock.FACING).getAxis() == Direction.Axis.X) grid.flag(x, z, 4);
			if (b.getValue(FenceGateBlock.OPEN)) grid.flag(x, z, 1);
		} else if (blockBox instanceof LadderBlock) {
			set(grid, x, z, (byte) 11, colour(level, b, bp));
			grid.dir(x, z, dir(b.getValue(LadderBlock.FACING)));
		} else if (blockBox instanceof LeavesBlock || topBox instanceof LeavesBlock) {
			set(grid, x, z, (byte) 15, colour(level, blockBox instanceof LeavesBlock ? b : t,
					blockBox instanceof LeavesBlock ? bp : tp));
		} else {
			// A pane here is a glass block, a glass pane, or iron bars that are not glass.
			boolean paneAbove = glass(b) || bars(b), paneTop = glass(t) || bars(t);
			VoxelShape sh = b.getCollisionShape(level, bp), sh1 = t.getCollisionShape(level, tp);
			boolean tall = !sh.isEmpty() && sh.max(Direction.Axis.Y) > BARRIER;
			boolean wallLike = wallLike(t, sh1);
			boolean thinFenceTop = thin(blockBox);
			// A window needs a pane in one of the two blocks, a lower block that is tall or is
			// itself the pane, and an upper block that is wall-like or is itself the pane.
			// Example: a glass pane at head height over a full stone block gives paneAbove false,
			// paneTop true, tall true and wallLike true, so the tile becomes a window coloured by
			// the stone. With panes in both blocks the colour is -1, and the accent carries the
			// glass colour.
			if ((paneAbove || paneTop) && (tall || paneAbove) && (wallLike || paneTop)) {
				// Glass or bars within a wall: a window.
				set(grid, x, z, (byte) 5, !paneAbove ? colour(level, b, bp) : !paneTop ? colour(level, t, tp) : -1);
				// When both blocks are panes, the lower one decides the connections, the bars flag
				// and the accent.
				BlockState pane = paneAbove ? b : t;
				connections(grid, x, z, pane);
				// Bars get bit 131072 instead of an accent colour.
				if (bars(pane)) grid.flag(x, z, 131072);
				else {
					int c = colour(level, pane, paneAbove ? bp : tp);
					if (c >= 0) grid.accent(x, z, c);
				}
			} else if (blockBox instanceof FenceBlock && (topBox instanceof BasePressurePlateBlock || topBox instanceof CarpetBlock || t.is(BlockTags.WOOL_CARPETS))) {
				// A fence post covered by a plate or carpet is drawn as a block with its own mark.
				int cc = colour(level, t, tp);
				set(grid, x, z, (byte) 3, cc >= 0 ? cc : colour(level, b, bp));
				grid.sym(x, z, (byte) 12);
			} else if (thinFenceTop) {
				set(grid, x, z, (byte) 8, glass(b) ? 0xC8DFE6 : colour(level, b, bp));
				connections(grid, x, z, b);
			} else if (blockBox instanceof TrapDoorBlock) {
				boolean open = b.getValue(TrapDoorBlock.OPEN);
				int c = colour(level, b, bp);
				if (open) {
					// Open leaf: the floor below shows, the leaf is drawn on the edge it stands against.
					floorAt(level, grid, x, z, floorY, f, fp, pos);
					grid.sym(x, z, (byte) 11);
					grid.accent(x, z, c);
					// The edge comes from the leaf's real shape; if no thin edge is found, the
					// facing code is used instead.
					byte e = edge(b.getShape(level, bp));
					grid.dir(x, z, e >= 0 ? e : dir(b.getValue(TrapDoorBlock.FACING)));
				} else if (b.getValue(TrapDoorBlock.HALF) == Half.TOP) {
					// Closed top-half trap door: a raised block.
					set(grid, x, z, (byte) 3, c);
					grid.sym(x, z, (byte) 8);
				} else {
					// Closed bottom trap door: a lid lying on the floor.
					floorAt(level, grid, x, z, floorY, f, fp, pos);
					grid.sym(x, z, (byte) 8);
					grid.accent(x, z, c);
				}
			} else if (tall && wallLike) {
				int c = colour(level, b, bp);
				set(grid, x, z, (byte) 4, c >= 0 ? c : colour(level, t, tp));
				if (natural(b) || natural(t)) grid.flag(x, z, 32);
			} else if (tall && footprint(sh) >= SMALL_FOOTPRINT) {
				int c = colour(level, b, bp);
				set(grid, x, z, (byte) 3, c >= 0 ? c : (glass(b) ? 0xC8DFE6 : 0x999999));
				symbol(grid, x, z, b);
				if (natural(b)) grid.flag(x, z, 32);
			} else if (!b.getFluidState().isEmpty() && sh.isEmpty()) {
				set(grid, x, z, b.getFluidState().is(FluidTags.LAVA) ? (byte) 13 : (byte) 12, colour(level, b, bp));
				// Bit 16 is added when the floor block is also a collisionless fluid, i.e. the
				// fluid is at least two blocks deep.
				if (!f.getFluidState().isEmpty() && f.getCollisionShape(level, fp).isEmpty()) grid.flag(x, z, 16);
			} else {
				// floorAt fixes the floor kind first. Decorations below are only applied when it
				// produced kind 1 or 2, so a plant over a drop, a stair or fluid gets no mark.
				floorAt(level, grid, x, z, floorY, f, fp, pos);
				// Only plain floor tiles take the decoration standing on them.
				if (grid.kind(x, z) == 2 || grid.kind(x, z) == 1) {
					if (b.is(BlockTags.WOOL_CARPETS) || blockBox instanceof CarpetBlock)
						grid.accent(x, z, colour(level, b, bp));
					else if (blockBox instanceof FlowerPotBlock pot) {
						grid.sym(x, z, (byte) 5);
						// An empty pot holds AIR, so it gets the pot symbol but no accent.
						Block flower = pot.getPotted();
						if (flower != Blocks.AIR) grid.accent(x, z, colour(level, flower.defaultBlockState(), bp));
					} else if (blockBox instanceof CandleBlock) {
						grid.sym(x, z, (byte) 17);
						grid.accent(x, z, colour(level, b, bp));
						// A candle sets bit 256 only when lit, while a torch always sets bit 256.
						if (b.getValue(CandleBlock.LIT)) grid.flag(x, z, 256);
					} else if (blockBox instanceof TorchBlock) {
						grid.sym(x, z, (byte) 17);
						grid.accent(x, z, 0x8F7748);
						grid.flag(x, z, 256);
					} else if (blockBox instanceof LanternBlock || topBox instanceof LanternBlock)
						lantern(grid, x, z, blockBox instanceof LanternBlock ? b : t);
					else if (blockBox instanceof CropBlock crop) {
						grid.sym(x, z, (byte) 19);
						boolean ripe = crop.isMaxAge(b);
						if (ripe) grid.flag(x, z, 262144);
						// A crop at maximum age sets bit 262144; only ripe wheat gets the golden
						// accent, and every other crop stays green.
						grid.accent(x, z, ripe && b.is(Blocks.WHEAT) ? 0xD7B45A : 0x4E9A2A);
					} else if (blockBox instanceof StemBlock || blockBox instanceof AttachedStemBlock) {
						grid.sym(x, z, (byte) 19);
						grid.accent(x, z, 0x4E9A2A);
						// An attached stem sets the same bit 262144 as a ripe crop.
						if (blockBox instanceof AttachedStemBlock) grid.flag(x, z, 262144);
					} else if (blockBox instanceof NetherWartBlock) {
						grid.sym(x, z, (byte) 19);
						grid.accent(x, z, 0xA83030);
						// Age 3 is the highest nether wart age, so the bit marks fully grown wart.
						if (b.getValue(NetherWartBlock.AGE) >= 3) grid.flag(x, z, 262144);
					} else if (blockBox instanceof SugarCaneBlock || blockBox instanceof BambooStalkBlock) {
						grid.sym(x, z, (byte) 20);
						grid.accent(x, z, blockBox instanceof BambooStalkBlock ? 0x6CA83A : 0x8FBF4A);
					} else {
						// A low, wide block on the floor recolours the tile.
						if (surface(b, sh)) {
							int c = colour(level, b, bp);
							if (c >= 0)
								grid.colour[grid.index(x, z)] = c;
							// Only the path of the registry key is compared, so a block with this
							// path from any namespace gets symbol 10.
							if (BuiltInRegistries.BLOCK.getKey(blockBox).getPath().equals("photovoltaic_array"))
								grid.sym(x, z, (byte) 10);
						} else if (blockBox instanceof BushBlock || b.is(BlockTags.FLOWERS) || b.is(BlockTags.SAPLINGS)) {
							int c = flowerColour(level, b, bp);
							// Plants that flowerColour leaves at -1 get neither symbol nor accent.
							if (c >= 0) { grid.sym(x, z, (byte) 9); grid.accent(x, z, c); }
						}
					}
				}
			}
		}
	}

	/**
	 * Colour of a flower or sapling: a fixed colour for known plants, otherwise the map colour of a
	 * flower unless it is the plain plant or grass colour. {@code -1} if there is none.
	 */
	static int flowerColour(ClientLevel level, BlockState state, BlockPos pos) {
		// Matching on the registry path alone means a block with one of these paths in any
		// namespace gets the fixed colour.
		int named = switch (BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath()) {
			case "poppy", "red_tulip", "rose_bush" -> 0xD8262B;
			case "dandelion", "sunflower" -> 0xF2D33A;
			case "allium", "lilac" -> 0xC66BD8;
			case "blue_orchid" -> 0x2FB8DA;
			case "azure_bluet", "oxeye_daisy", "lily_of_the_valley", "white_tulip" -> 0xF2F2E8;
			case "orange_tulip", "torchflower" -> 0xE8862C;
			case "pink_tulip", "peony", "pink_petals" -> 0xEEA2C4;
			case "cornflower" -> 0x4A6EE0;
			case "wither_rose" -> 0x2A2A2A;
			case "cherry_sapling" -> 0xF0A6C8;
			default -> -1;
		};
		if (named >= 0) return named;
		// Unnamed bushes and saplings that are not tagged as flowers end here with -1.
		if (!state.is(BlockTags.FLOWERS)) return -1;
		int c = colour(level, state, pos);
		// A flower whose map colour is the common plant or grass colour gets -1, so it is left
		// unmarked.
		return c < 0 || c == MapColor.PLANT.col || c == MapColor.GRASS.col ? -1 : c;
	}

	/** Lantern mark; soul lanterns get their own accent colour. */
	private static void lantern(PlanGrid grid, int x, int z, BlockState lantern) {
		grid.sym(x, z, (byte) 18);
		// Any other lantern keeps the symbol with no accent.
		if (lantern.is(Blocks.SOUL_LANTERN)) grid.accent(x, z, 0x62D8D8);
	}

	/**
	 * The floor reading of one column: fluid, the top of a stair flight, a solid floor, or what is found
	 * further down when the walking level is open. `pos` is reused.
	 */
	private static void floorAt(ClientLevel level, PlanGrid grid, int x, int z, int floorY, BlockState state, BlockPos fp, BlockPos.MutableBlockPos pos) {
		// Bit 64 was set by cover in column before this is called, so the roof decides between
		// floor kinds 2 and 1.
		boolean room = grid.has(x, z, 64); // roofed column
		// A collisionless fluid at floor level becomes kind 13 for lava or 12 otherwise, with bit
		// 16 added when the block below is also a collisionless fluid.
		if (!state.getFluidState().isEmpty() && state.getCollisionShape(level, fp).isEmpty()) {
			set(grid, x, z, state.getFluidState().is(FluidTags.LAVA) ? (byte) 13 : (byte) 12, colour(level, state, fp));
			pos.set(x, floorY - 1, z);
			if (level.isLoaded(pos)) {
				BlockState below = level.getBlockState(pos);
				if (!below.getFluidState().isEmpty() && below.getCollisionShape(level, pos).isEmpty()) grid.flag(x, z, 16);
			}
			return;
		}
		// A bottom stair on the floor that topStep confirms as the top of a flight becomes kind 10
		// with its facing code.
		if (state.getBlock() instanceof StairBlock && state.getValue(StairBlock.HALF) == Half.BOTTOM && topStep(level, x, floorY, z, state)) {
			set(grid, x, z, (byte) 10, colour(level, state, fp));
			grid.dir(x, z, dir(state.getValue(StairBlock.FACING)));
			return;
		}
		// Any non-empty collision shape counts as floor. Dirt paths get bit 1024, farmland gets
		// bit 2048, and a block whose registry path matches gets symbol 10.
		if (!state.getCollisionShape(level, fp).isEmpty()) {
			set(grid, x, z, room ? (byte) 2 : (byte) 1, colour(level, state, fp));
			Block solid = state.getBlock();
			if (solid instanceof DirtPathBlock) grid.flag(x, z, 1024);
			else if (solid instanceof FarmBlock) grid.flag(x, z, 2048);
			else if (solid.builtInRegistryHolder().key().location().getPath().equals("photovoltaic_array")) grid.sym(x, z, (byte) 10);
			return;
		}
		// Open at the walking level: look down for stairs, a ladder, fluid or ground.
		for (int d = 1; d <= 12; d++) {
			pos.set(x, floorY - d, z);
			if (!level.isLoaded(pos)) break;
			BlockState under = level.getBlockState(pos);
			// Within DROP, stairs and ladders are tested before the ground test of the same block,
			// so a bottom stair one to three blocks down is drawn as a stair rather than as
			// ground. A solid block higher up still ends the search first.
			if (d <= DROP && under.getBlock() instanceof StairBlock && under.getValue(StairBlock.HALF) == Half.BOTTOM) {
				set(grid, x, z, (byte) 10, colour(level, under, pos));
				grid.dir(x, z, dir(under.getValue(StairBlock.FACING)));
				return;
			}
			if (d <= DROP && under.getBlock() instanceof LadderBlock) {
				set(grid, x, z, (byte) 11, colour(level, under, pos));
				grid.dir(x, z, dir(under.getValue(LadderBlock.FACING)));
				return;
			}
			boolean water = !under.getFluidState().isEmpty() && under.getCollisionShape(level, pos).isEmpty();
			boolean ground = !under.getCollisionShape(level, pos).isEmpty();
			if (water || ground) {
				// A drop deeper than one block (deeper than DROP under a roof) is recorded with its depth.
				boolean bail = d > 1 && (!room || d > DROP);
				if (bail) {
					set(grid, x, z, room ? (byte) 2 : (byte) 1, colour(level, under, pos));
					grid.flag(x, z, 16);
					grid.dir(x, z, (byte) d);
				} else if (water)
					set(grid, x, z, under.getFluidState().is(FluidTags.LAVA) ? (byte) 13 : (byte) 12, colour(level, under, pos));
				else if (d == 1) {
					set(grid, x, z, room ? (byte) 2 : (byte) 1, colour(level, under, pos));
					grid.flag(x, z, 8);
				} else {
					set(grid, x, z, (byte) 14, colour(level, under, pos));
					if (d == 3) grid.flag(x, z, 16);
				}
				return;
			}
		}
		set(grid, x, z, (byte) 14, -1);
		grid.flag(x, z, 16);
	}

	private static void set(PlanGrid grid, int x, int z, byte kind, int colour) {
		grid.set(x, z, kind, colour);
	}

	/** Whether a bottom stair starts a flight: a next step two blocks up ahead, or a matching stair behind it on one side. */
	private static boolean flightStart(ClientLevel level, int x, int y, int z, BlockState stair) {
		Direction facing = stair.getValue(StairBlock.FACING);
		// The stair sits at y + 1, so a next step one tile ahead at y + 2 is one level higher and
		// continues the flight upward.
		if (nextStep(level, x + facing.getStepX(), y + 2, z + facing.getStepZ(), facing) != null) return true;
		for (Direction dir : Direction.Plane.HORIZONTAL) {
			// The neighbour is read at y, one level below this stair; a bottom stair there that
			// faces dir, i.e. towards this column, leads up into it.
			BlockState side = level.getBlockState(new BlockPos(x - dir.getStepX(), y, z - dir.getStepZ()));
			if (side.getBlock() instanceof StairBlock && side.getValue(StairBlock.HALF) == Half.BOTTOM && side.getValue(StairBlock.FACING) == dir) return true;
		}
		return false;
	}

	/** The bottom-half stair at the given spot, unless it faces back against {@code facing}. */
	private static BlockState nextStep(ClientLevel level, int x, int y, int z, Direction facing) {
		BlockState s = level.getBlockState(new BlockPos(x, y, z));
		// Returns null for anything that is not a bottom-half stair.
		if (!(s.getBlock() instanceof StairBlock) || s.getValue(StairBlock.HALF) != Half.BOTTOM) return null;
		// A step facing back against the flight ends it, while a step turned to either side
		// continues it.
		return s.getValue(StairBlock.FACING) == facing.getOpposite() ? null : s;
	}

	/**
	 * Whether this floor stair is the top of a flight: a bottom stair one level lower, behind it on
	 * any side but its back, faces towards it.
	 */
	private static boolean topStep(ClientLevel level, int x, int y, int z, BlockState stair) {
		Direction facing = stair.getValue(StairBlock.FACING);
		for (Direction dir : Direction.Plane.HORIZONTAL) {
			if (dir == facing.getOpposite()) continue;
			// The lower step is read at y - 1 and must face dir, i.e. towards this stair; the
			// column behind its back is skipped by the check above.
			BlockState s = level.getBlockState(new BlockPos(x - dir.getStepX(), y - 1, z - dir.getStepZ()));
			if (s.getBlock() instanceof StairBlock && s.getValue(StairBlock.HALF) == Half.BOTTOM && s.getValue(StairBlock.FACING) == dir) return true;
		}
		return false;
	}

	/**
	 * Follows each flight start upwards, one block up per step, and marks the following steps,
	 * for at most {@link #FLIGHT} steps or until the grid or the loaded area ends.
	 */
	private static void flights(ClientLevel level, PlanGrid grid, int floorY, BlockPos.MutableBlockPos pos) {
		// Starts are collected before any are followed, because following marks new tiles as kind
		// 9 and a single pass would follow those again.
		List<int[]> starts = new ArrayList<>();
		for (int z = grid.z0; z < grid.z0 + grid.rows; z++)
			for (int x = grid.x0; x < grid.x0 + grid.cols; x++)
				if (grid.kind(x, z) == 9) starts.add(new int[]{x, z, grid.dir(x, z)});
		for (int[] s : starts) {
			// y starts at the start stair's level, floorY + 1; each iteration moves one tile
			// forward and one block up.
			int x = s[0], z = s[1], y = floorY + 1;
			Direction facing = direction((byte) s[2]);
			// With FLIGHT at 6 the loop runs i = 1 to 5, so each start is followed by at most five
			// more tiles. facing is null when the stored code is not 0 to 3, and then the loop
			// never runs.
			for (int i = 1; i < FLIGHT && facing != null; i++) {
				x += facing.getStepX();
				z += facing.getStepZ();
				if (!grid.contains(x, z)) break;
				y += 1;
				pos.set(x, y, z);
				if (!level.isLoaded(pos)) break;
				BlockState step = nextStep(level, x, y, z, facing);
				if (step == null) break;
				// facing is taken from every step found, so a flight that turns sideways is
				// followed around the turn.
				facing = step.getValue(StairBlock.FACING);
				grid.set(x, z, (byte) 9, colour(level, step, pos));
				grid.dir(x, z, dir(facing));
				// The symbol is reset to 0, removing any symbol column gave this tile.
				grid.sym(x, z, (byte) 0);
			}
		}
	}

	/** The symbol, direction and flags of a standing block such as furniture or a container. */
	private static void symbol(PlanGrid grid, int x, int z, BlockState state) {
		// Called only for tall standing blocks whose footprint reaches SMALL_FOOTPRINT; a block
		// matching none of the cases keeps no symbol.
		Block block = state.getBlock();
		if (block instanceof BedBlock) {
			grid.sym(x, z, (byte) 1);
			grid.dir(x, z, dir(state.getValue(BedBlock.FACING)));
			// Only the head half of a bed sets bit 2.
			if (state.getValue(BedBlock.PART) == BedPart.HEAD) grid.flag(x, z, 2);
		} else if (block instanceof ChestBlock || block instanceof EnderChestBlock || state.is(Tags.Blocks.CHESTS)) {
			grid.sym(x, z, (byte) 2);
			// A block matched only by a tag need not be a ChestBlock, so each property is checked
			// before it is read; a double chest's halves set bit 512.
			if (state.hasProperty(ChestBlock.FACING)) grid.dir(x, z, dir(state.getValue(ChestBlock.FACING)));
			if (state.hasProperty(ChestBlock.TYPE) && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) grid.flag(x, z, 512);
		} else if (block instanceof BarrelBlock || state.is(Tags.Blocks.BARRELS)) {
			grid.sym(x, z, (byte) 3);
			if (state.hasProperty(BarrelBlock.FACING)) {
				Direction f = state.getValue(BarrelBlock.FACING);
				// A barrel facing up or down gets code 4 either way.
				grid.dir(x, z, f.getAxis() == Direction.Axis.Y ? (byte) 4 : dir(f));
			}
		} else if (block instanceof ChiseledBookShelfBlock) {
			grid.sym(x, z, (byte) 4);
			if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
				grid.dir(x, z, dir(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
		} else if (state.is(Tags.Blocks.BOOKSHELVES)) {
			grid.sym(x, z, (byte) 4);
		} else if (block instanceof AbstractFurnaceBlock) {
			grid.sym(x, z, (byte) 7);
			grid.dir(x, z, dir(state.getValue(AbstractFurnaceBlock.FACING)));
			if (state.getValue(AbstractFurnaceBlock.LIT)) grid.flag(x, z, 256);
		} else if (block instanceof CraftingTableBlock || state.is(Tags.Blocks.PLAYER_WORKSTATIONS_CRAFTING_TABLES)) {
			grid.sym(x, z, (byte) 13);
		} else if (block instanceof AnvilBlock) {
			grid.sym(x, z, (byte) 14);
			grid.dir(x, z, dir(state.getValue(AnvilBlock.FACING)));
		} else if (block instanceof AbstractCauldronBlock) {
			grid.sym(x, z, (byte) 15);
			if (block instanceof LavaCauldronBlock) grid.accent(x, z, 0xD8621C);
			else if (state.is(Blocks.WATER_CAULDRON)) grid.accent(x, z, MapColor.WATER.col);
			else if (state.is(Blocks.POWDER_SNOW_CAULDRON)) grid.accent(x, z, MapColor.SNOW.col);
		} else if (block instanceof LecternBlock) {
			grid.sym(x, z, (byte) 16);
			grid.dir(x, z, dir(state.getValue(LecternBlock.FACING)));
		} else if (block instanceof EnchantingTableBlock) {
			grid.sym(x, z, (byte) 21);
		} else if (block instanceof StairBlock) {
			// A top-half stair and a top slab share symbol 12; a bottom stair gets symbol 6 with
			// its facing.
			if (state.getValue(StairBlock.HALF) == Half.TOP) grid.sym(x, z, (byte) 12);
			else { grid.sym(x, z, (byte) 6); grid.dir(x, z, dir(state.getValue(StairBlock.FACING))); }
		} else if (block instanceof SlabBlock && state.getValue(SlabBlock.TYPE) == SlabType.TOP) {
			grid.sym(x, z, (byte) 12);
		} else if (block instanceof FlowerPotBlock) {
			grid.sym(x, z, (byte) 5);
		} else if (BuiltInRegistries.BLOCK.getKey(block).getPath().equals("photovoltaic_array")) {
			grid.sym(x, z, (byte) 10);
		}
	}

	/** Connection flags of panes, bars, fences and walls, plus a flag for runs along the Z axis only. */
	private static void connections(PlanGrid grid, int x, int z, BlockState state) {
		if (state.getBlock() instanceof CrossCollisionBlock) {
			// Bits 4096, 8192, 16384 and 32768 mark connections to the north, east, south and
			// west.
			if (state.getValue(CrossCollisionBlock.NORTH)) grid.flag(x, z, 4096);
			if (state.getValue(CrossCollisionBlock.EAST)) grid.flag(x, z, 8192);
			if (state.getValue(CrossCollisionBlock.SOUTH)) grid.flag(x, z, 16384);
			if (state.getValue(CrossCollisionBlock.WEST)) grid.flag(x, z, 32768);
		} else if (state.getBlock() instanceof WallBlock) {
			if (state.getValue(WallBlock.NORTH_WALL) != WallSide.NONE) grid.flag(x, z, 4096);
			if (state.getValue(WallBlock.EAST_WALL) != WallSide.NONE) grid.flag(x, z, 8192);
			if (state.getValue(WallBlock.SOUTH_WALL) != WallSide.NONE) grid.flag(x, z, 16384);
			if (state.getValue(WallBlock.WEST_WALL) != WallSide.NONE) grid.flag(x, z, 32768);
		}
		// The bits are read back from the grid, so connection bits already stored for this column
		// also count.
		boolean horiz = grid.has(x, z, 8192) || grid.has(x, z, 32768);
		boolean vert = grid.has(x, z, 4096) || grid.has(x, z, 16384);
		// Bit 4 is set only when the block joins north or south and neither east nor west; a lone
		// post with no connections gets no bit 4.
		if (vert && !horiz) grid.flag(x, z, 4);
	}

	private static boolean glass(BlockState state) {
		return state.is(Tags.Blocks.GLASS_BLOCKS) || state.is(Tags.Blocks.GLASS_PANES);
	}

	private static boolean bars(BlockState state) {
		// Glass panes also extend IronBarsBlock, so the glass check separates real bars from
		// panes.
		return state.getBlock() instanceof IronBarsBlock && !glass(state);
	}

	/** XZ area of a collision shape's bounds. */
	private static double footprint(VoxelShape sh) {
		if (sh.isEmpty()) return 0;
		AABB b = sh.bounds();
		// Bounds are used, not the real shape, so an L-shaped stair counts as a full 1 by 1
		// footprint.
		return (b.maxX - b.minX) * (b.maxZ - b.minZ);
	}

	// Snow layers, bottom slabs and other low blocks covering most of the tile.
	private static boolean surface(BlockState state, VoxelShape sh) {
		if (state.getBlock() instanceof SnowLayerBlock) return true;
		if (state.getBlock() instanceof SlabBlock && state.getValue(SlabBlock.TYPE) == SlabType.BOTTOM) return true;
		if (sh.isEmpty()) return false;
		AABB b = sh.bounds();
		// Example: bounds of 1 by 1 that are 0.0625 high pass; bounds of 0.9 by 0.9 give an area
		// of 0.81 and fail.
		return b.maxY <= 0.5 && (b.maxX - b.minX) * (b.maxZ - b.minZ) >= 0.9;
	}

	private static boolean thin(Block block) {
		return block instanceof CrossCollisionBlock || block instanceof WallBlock;
	}

	/** Whether a block at head height forms a wall: thin connecting blocks and glass always, others by footprint. */
	private static boolean wallLike(BlockState state, VoxelShape sh) {
		// An empty shape is never wall-like, even for glass or a connecting block.
		if (sh.isEmpty()) return false;
		if (thin(state.getBlock()) || glass(state)) return true;
		// For example, a shape whose bounds are 0.75 by 0.75 gives 0.5625 and counts as a wall;
		// bounds of 0.5 by 0.75 give 0.375 and do not.
		return footprint(sh) >= WALL_FOOTPRINT;
	}

	private static boolean natural(BlockState state) {
		// Ground materials such as dirt, stone, sand, snow and ores make column set bit 32.
		return state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)
				|| state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.BASE_STONE_NETHER)
				|| state.is(BlockTags.TERRACOTTA)
				|| state.is(Tags.Blocks.GRAVELS) || state.is(Tags.Blocks.ORES) || state.is(Tags.Blocks.SANDSTONE_BLOCKS)
				|| state.is(BlockTags.SNOW) || state.is(BlockTags.ICE)
				|| state.is(BlockTags.NYLIUM)
				|| state.is(Tags.Blocks.END_STONES) || state.is(Tags.Blocks.NETHERRACKS);
	}

	/**
	 * Roof classification of a column, scanning from three blocks above the floor up to the motion-blocking
	 * height, at most {@link #ROOF_SCAN} blocks: ROOF at the first motion-blocking block, CANOPY if only
	 * leaves were found, SKY otherwise.
	 */
	static int cover(ClientLevel level, int x, int floorY, int z, BlockPos.MutableBlockPos pos) {
		// Example: floorY 64 with the motion-blocking height at 70 checks only y = 67, 68 and 69.
		// If that height is at most floorY + 3, nothing is scanned and the result is SKY.
		// Otherwise at most 25 blocks are checked, from floorY + 3 to floorY + 27.
		int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
		boolean leaves = false;
		for (int y = floorY + 3; y < top && y <= floorY + 3 + ROOF_SCAN; y++) {
			pos.set(x, y, z);
			BlockState s = level.getBlockState(pos);
			// Leaves are skipped rather than returned, so a solid block above a tree still makes
			// the column ROOF.
			if (s.getBlock() instanceof LeavesBlock) { leaves = true; continue; }
			if (s.blocksMotion()) return ROOF;
		}
		return leaves ? CANOPY : SKY;
	}

	static boolean roofed(ClientLevel level, int x, int floorY, int z, BlockPos.MutableBlockPos pos) {
		// CANOPY counts as not roofed.
		return cover(level, x, floorY, z, pos) == ROOF;
	}

	/** Which edge of the tile a thin shape lies against, as a compass code; -1 for none. */
	static byte edge(VoxelShape sh) {
		// Example: bounds from z 0 to 0.1875 that span x 0 to 1 are thin along Z and end at or
		// before the middle, so the result is 0 (north). The same slab from z 0.8125 to 1 gives 2.
		// Bounds from z 0.4 to 0.6 straddle the middle and give -1.
		if (sh.isEmpty()) return -1;
		AABB b = sh.bounds();
		if (b.maxZ - b.minZ <= 0.25 && b.maxX - b.minX > 0.5) return b.minZ < 0.5 && b.maxZ <= 0.5 ? (byte) 0 : b.minZ >= 0.5 ? (byte) 2 : (byte) -1;
		if (b.maxX - b.minX <= 0.25 && b.maxZ - b.minZ > 0.5) return b.minX < 0.5 && b.maxX <= 0.5 ? (byte) 3 : b.minX >= 0.5 ? (byte) 1 : (byte) -1;
		return -1;
	}

	// Compass codes: 0 north, 1 east, 2 south, 3 west, 4 up, 5 down.
	static byte dir(Direction d) {
		return switch (d) {
			case NORTH -> (byte) 0;
			case EAST -> (byte) 1;
			case SOUTH -> (byte) 2;
			case WEST -> (byte) 3;
			case UP -> (byte) 4;
			// Only DOWN reaches the default, so 5 means down.
			default -> (byte) 5;
		};
	}

	static Direction direction(byte code) {
		// Codes 4, 5 and anything else give null, which is what stops flights on an up or down
		// code.
		return switch (code) {
			case 0 -> Direction.NORTH;
			case 1 -> Direction.EAST;
			case 2 -> Direction.SOUTH;
			case 3 -> Direction.WEST;
			default -> null;
		};
	}

	// Map colour of a block, -1 if it has none.
	static int colour(ClientLevel level, BlockState state, BlockPos pos) {
		MapColor mc = state.getMapColor(level, pos);
		// -1 is the "no colour" marker used throughout, and it never collides with a real colour
		// because mc.col is a non-negative RGB value.
		return mc == MapColor.NONE ? -1 : mc.col;
	}

	/** The first map colour found up to three blocks below the walking level; -1 if none or not loaded. */
	private static int belowColour(ClientLevel level, int x, int floorY, int z, BlockPos.MutableBlockPos pos) {
		for (int d = 1; d <= 3; d++) {
			pos.set(x, floorY - d, z);
			// An unloaded block stops the search at once with -1, even when blocks further down
			// might be loaded.
			if (!level.isLoaded(pos)) return -1;
			int c = colour(level, level.getBlockState(pos), pos);
			if (c >= 0) return c;
		}
		return -1;
	}

	/**
	 * Stores the block light above the floor and, where it is zero, flags a spot where a zombie could spawn:
	 * a sturdy spawnable floor with two free, non-fluid blocks above.
	 */
	private static void light(ClientLevel level, PlanGrid grid, int x, int z, BlockState floor, BlockPos fp, BlockState b, BlockPos bp, BlockState t, BlockPos tp) {
		// The light is read at the block above the floor, where a mob would stand, and stored for
		// every column when lit is true.
		int block = level.getBrightness(LightLayer.BLOCK, bp);
		grid.light(x, z, block);
		if (block > 0) return;
		// Both blocks above the floor must have no collision and the lower one must hold no fluid;
		// only then is bit 128 set.
		if (floor.isValidSpawn(level, fp, EntityType.ZOMBIE) && floor.isFaceSturdy(level, fp, Direction.UP))
			if (b.getCollisionShape(level, bp).isEmpty() && t.getCollisionShape(level, tp).isEmpty() && b.getFluidState().isEmpty())
				grid.flag(x, z, 128);
	}
}
