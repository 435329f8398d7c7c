/*
 * Builds a cell index over a BlockFigure and answers grid questions for cable, indoor-cable,
 * device and span logic. The constructor maps each whole-number placement position to its index.
 * at, blockAt and cableTier read through that map, and the cable and device predicates are built
 * on top of them. cables() and indoor() wrap these predicates as the views that CableLinks and
 * IndoorCableLinks read. Span and cord helpers turn ties and placement boxes into block-unit
 * points for CordRoute and the catenary builder. Every query reads the figure live and keeps no
 * cache beyond the cell map.
 */
package com.alsator.book.scene;

import com.alsator.block.ConnectorAnchor;
import com.alsator.power.BoreLinks;
import com.alsator.power.CableLinks;
import com.alsator.power.CableTier;
import com.alsator.power.ConnectorTier;
import com.alsator.power.CordPlug;
import com.alsator.power.CordRoute;
import com.alsator.power.IndoorCableAnchor;
import com.alsator.power.IndoorCableLinks;
import com.alsator.renderer.PowerConnectorRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A {@link BlockFigure} viewed as a world: a sparse cell grid of placed
 * blocks over air.
 *
 * <p>It answers where the blocks are, which are cables, which way each
 * faces and what connects to what, through the shared link views, without
 * knowing how any block is drawn.
 */
public final class FigureWorld {

	/** Cable tier by block id. Indoor cable is not listed here. */
	public static final Map<String, CableTier> CABLES = Map.of(
		"create_stats:surface_cable", CableTier.SURFACE,
		"create_stats:cable_tray", CableTier.TRAY,
		"create_stats:bus_duct", CableTier.DUCT,
		"create_stats:busbar_trunk", CableTier.TRUNK);

	/** Indoor cable by block id. */
	public static final String INDOOR = "create_stats:indoor_cable";

	/**
	 * Devices that take power, by block id, each with the rule for which
	 * faces accept it given the placement's properties.
	 */
	public static final Map<String, java.util.function.BiPredicate<Map<String, String>, net.minecraft.core.Direction>> DEVICES = Map.ofEntries(
		Map.entry("create_stats:kinetic_dynamo", (m, f) -> true),
		Map.entry("create_stats:cable_diagnostic_junction", (m, f) -> true),
		Map.entry("create_stats:power_outlet", (m, f) -> true),
		Map.entry("create_stats:duplex_power_outlet", (m, f) -> true),
		/* Powered on its back only. */
		Map.entry("create_stats:induction_smelter", (m, f) -> f == back(m)),
		/* Powered on the back of its lower half only. */
		Map.entry("create_stats:water_cooler",
			(m, f) -> !"upper".equals(m.get("half")) && f == back(m)),
		/* Powered on any horizontal face. */
		Map.entry("create_stats:toaster", (m, f) -> f.getAxis().isHorizontal()),
		Map.entry("create_stats:bread_slicer", (m, f) -> f.getAxis().isHorizontal()),
		Map.entry("create_stats:smart_home_panel", (m, f) -> true),
		Map.entry("create_stats:fe_motor_mk1", (m, f) -> true),
		Map.entry("create_stats:arc_furnace", (m, f) -> true),
		Map.entry("create_stats:pendant_lamp", (m, f) -> true),
		Map.entry("create_stats:stage_light", (m, f) -> true),
		Map.entry("create_stats:rocker_switch", (m, f) -> true));

	private final BlockFigure figure;

	/**
	 * Finds the face opposite the placement's facing. With no facing property this is north, so
	 * the back is south. An unrecognised name makes byName return null, and the back is also
	 * south.
	 */
	private static net.minecraft.core.Direction back(Map<String, String> props) {
		net.minecraft.core.Direction f =
			net.minecraft.core.Direction.byName(props.getOrDefault("facing", "north"));
		return f == null ? net.minecraft.core.Direction.SOUTH : f.getOpposite();
	}

	/**
	 * Cell to placement index, filled once in the constructor and only for placements on whole
	 * coordinates. If two placements share a cell, the later index overwrites the earlier.
	 */
	private final Map<BlockPos, Integer> byCell = new HashMap<>();

	private FigureWorld(BlockFigure figure) {
		this.figure = figure;
		for (int i = 0; i < figure.placements().size(); i++) {
			BlockFigure.Placement p = figure.placements().get(i);
			// A placement off the cell grid occupies no cell.
			if (p.x() != Math.rint(p.x()) || p.y() != Math.rint(p.y())
				|| p.z() != Math.rint(p.z()))
				continue;
			// The casts are exact here because each coordinate already equals its rint value.
			byCell.put(new BlockPos((int) p.x(), (int) p.y(), (int) p.z()), i);
		}
	}

	/** @return a world over the figure */
	public static FigureWorld of(BlockFigure figure) {
		return new FigureWorld(figure);
	}

	/** @return the figure this world views */
	public BlockFigure figure() {
		return figure;
	}

	/** @return the placement at a cell, null over air */
	@Nullable
	public BlockFigure.Placement at(BlockPos cell) {
		Integer i = byCell.get(cell);
		// The stored index refers back into the figure's placement list, so this returns the
		// figure's own placement object.
		return i == null ? null : figure.placements().get(i);
	}

	/** @return the placement index at a cell, or -1 over air */
	public int indexAt(BlockPos cell) {
		Integer i = byCell.get(cell);
		return i == null ? -1 : i;
	}

	/** @return the cell of a placement by index */
	public BlockPos cellOf(int index) {
		BlockFigure.Placement p = figure.placements().get(index);
		// Rounds rather than truncates, so an off-grid placement at 2.6 maps to cell 3. This can
		// give a cell that at() does not know.
		return new BlockPos((int) Math.round(p.x()), (int) Math.round(p.y()),
			(int) Math.round(p.z()));
	}

	/** @return the block id at {@code cell}, or null for air */
	private String blockAt(BlockPos cell) {
		BlockFigure.Placement p = at(cell);
		return p == null ? null : p.block();
	}

	// --- cables -------------------------------------------------------------

	/** @return the tier of the cable at {@code cell}, or null if there is none */
	@Nullable
	public CableTier cableTier(BlockPos cell) {
		String block = blockAt(cell);
		return block == null ? null : CABLES.get(block);
	}

	/** @return whether the cable at {@code cell} carries {@code face}; an
	 *          absent face property means off */
	public boolean hasCableFace(BlockPos cell, Direction face) {
		BlockFigure.Placement p = at(cell);
		// Requires the block to be one of CABLES, so indoor cable and devices always report no
		// cable face. The face property must be the exact string "true".
		return p != null && CABLES.containsKey(p.block())
			&& "true".equals(p.props().get(face.getSerializedName()));
	}

	/**
	 * @return the colour at a cell as a {@link DyeColor}; without a colour
	 *         property indoor cable reads as light gray and everything else
	 *         as orange.
	 */
	public DyeColor dyeAt(BlockPos cell) {
		BlockFigure.Placement p = at(cell);
		// Only a present placement whose block is INDOOR falls back to light gray. Air and every
		// other block fall back to orange.
		String fallback = p != null && INDOOR.equals(p.block()) ? "light_gray" : "orange";
		net.minecraft.world.item.DyeColor c = net.minecraft.world.item.DyeColor
			.byName(p == null ? fallback : p.props().getOrDefault("color", fallback), null);
		return DyeColor.values()[c == null ? net.minecraft.world.item.DyeColor.ORANGE.ordinal()
			: c.ordinal()];
	}

	/** @return the grid of this figure as the core's link model sees it */
	public CableLinks.View cables() {
		// Builds a new anonymous view on each call. It reads this world live, so later queries see
		// the same figure.
		return new CableLinks.View() {
			public boolean hasCableFace(BlockPos cell, Direction face) {
				return FigureWorld.this.hasCableFace(cell, face);
			}

			public boolean isCable(BlockPos cell) {
				return cableTier(cell) != null;
			}

			public boolean isDevice(BlockPos cell, Direction face) {
				return takesPower(cell, face);
			}

			public boolean isFree(BlockPos cell) {
				// Treats a cell as free when it is air or already holds a CABLES cable. Indoor
				// cable and devices count as occupied.
				return at(cell) == null || cableTier(cell) != null;
			}

			public int colourAt(BlockPos cell) {
				// Non-cable cells answer -1, so a colour comparison cannot match a cable against a
				// device or air.
				return cableTier(cell) == null ? -1 : dyeAt(cell).ordinal();
			}
		};
	}

	/** @return how the faces of this pair link */
	public CableLinks.Link link(BlockPos from, Direction a, Direction b) {
		// Delegates the whole decision to CableLinks.of through the view above.
		return CableLinks.of(cables(), from, a, b);
	}

	/**
	 * @return whether the cable the link meets from {@code c} is of another
	 *         tier than the cable at {@code c}
	 */
	public boolean otherGrade(BlockPos c, Direction from, Direction toward, CableLinks.Link l) {
		// FLAT looks at the straight neighbour. CONVEX looks at the diagonal cell one step toward
		// and then one step from. For example, c (0,0,0) with toward east and from up checks
		// (1,1,0). Any other link kind meets nothing, so the result is false.
		BlockPos across = switch (l) {
			case FLAT -> c.relative(toward);
			case CONVEX -> c.relative(toward).relative(from);
			default -> null;
		};
		CableTier here = cableTier(c);
		CableTier there = across == null ? null : cableTier(across);
		// The result is also true when c itself holds no cable tier but the cell across does.
		return there != null && there != here;
	}

	// --- indoor box ---------------------------------------------------------

	/** @return the anchor of the indoor cable at a cell, free by default */
	public IndoorCableAnchor anchorAt(BlockPos cell) {
		BlockFigure.Placement p = at(cell);
		// The anchor property falls back to "free" for air and for a placement without one.
		String name = p == null ? "free" : p.props().getOrDefault("anchor", "free");
		for (IndoorCableAnchor a : IndoorCableAnchor.values())
			if (a.getSerializedName().equals(name)) return a;
		// An unrecognised anchor name also reads as FREE.
		return IndoorCableAnchor.FREE;
	}

	/** @return the far cells of every bore tie wired to {@code cell} */
	public List<BlockPos> boresOf(BlockPos cell) {
		// The initial capacity of 1 suits the common case of one bore per cell.
		List<BlockPos> out = new ArrayList<>(1);
		for (BlockFigure.Tie t : figure.ties()) {
			if (t.kind() != BlockFigure.Tie.Kind.BORE) continue;
			BlockPos from = new BlockPos(t.from()[0], t.from()[1], t.from()[2]);
			BlockPos to = new BlockPos(t.to()[0], t.to()[1], t.to()[2]);
			// Ties match from either end. A duplicated tie yields its far cell twice.
			if (from.equals(cell)) out.add(to);
			else if (to.equals(cell)) out.add(from);
		}
		return out;
	}

	/**
	 * @return the other end of a bore leaving {@code cell} along
	 *         {@code axis}, or null where there is none
	 */
	@Nullable
	public BlockPos boreTowards(BlockPos cell, Direction axis) {
		for (BlockPos b : boresOf(cell))
			if (BoreLinks.axisBetween(cell, b) == axis) return b;
		return null;
	}

	/** @return the figure as the indoor cable link model sees it */
	public IndoorCableLinks.View indoor() {
		return new IndoorCableLinks.View() {
			public boolean isIndoorCable(BlockPos cell) {
				return INDOOR.equals(blockAt(cell));
			}

			public int colourAt(BlockPos cell) {
				return INDOOR.equals(blockAt(cell)) ? dyeAt(cell).ordinal() : -1;
			}

			public boolean isDevice(BlockPos cell, Direction toward) {
				// Any device counts, whichever faces it takes power on.
				return takesPower(cell, toward) || takesPowerAnywhere(cell);
			}

			@Nullable
			public BlockPos boreTowards(BlockPos cell, Direction axis) {
				return FigureWorld.this.boreTowards(cell, axis);
			}
		};
	}

	/** @return how an indoor cable carries out of a cell across the face */
	public IndoorCableLinks.Link indoorLink(BlockPos cell, Direction face) {
		return IndoorCableLinks.of(indoor(), cell, face);
	}

	/**
	 * @return the anchor of the indoor cable beside {@code c} on {@code f},
	 *         or of {@code c} itself where there is none
	 */
	public IndoorCableAnchor anchorTowards(BlockPos c, Direction f) {
		BlockPos across = c.relative(f);
		// If the neighbour is not indoor cable, this falls back to the anchor at c. That is FREE
		// when c is air or has no anchor property.
		return INDOOR.equals(blockAt(across)) ? anchorAt(across) : anchorAt(c);
	}

	// --- devices ------------------------------------------------------------

	/**
	 * @return whether the device at {@code cell} takes power on this face,
	 *         judged from the properties the placement carries
	 */
	public boolean takesPower(BlockPos cell, Direction face) {
		BlockFigure.Placement p = at(cell);
		java.util.function.BiPredicate<Map<String, String>, Direction> b = p == null ? null : DEVICES.get(p.block());
		// Blocks missing from DEVICES and null faces both answer false before the rule is tested.
		return b != null && face != null && b.test(p.props(), face);
	}

	/** @return whether the device at {@code cell} takes power on any face */
	public boolean takesPowerAnywhere(BlockPos cell) {
		// Tries all six directions and stops at the first face that accepts power.
		for (Direction f : Direction.values()) if (takesPower(cell, f)) return true;
		return false;
	}

	/**
	 * @return how far a wire reaches from {@code cell} across {@code face}
	 *         to meet the occupied box of the block beside it, in blocks,
	 *         clamped to [0.0625, 0.4]
	 */
	public double reachInto(BlockPos cell, Direction face) {
		BlockFigure.Placement p = at(cell.relative(face));
		if (p == null) return 0.0625; // open air: a short stub
		// Read as six values in sixteenths: minimum x, y, z at indices 0 to 2, then maximum x, y,
		// z at 3 to 5. The axis ordinal, X 0, Y 1, Z 2, picks the pair.
		double[] box = p.occupies();
		int axis = face.getAxis().ordinal();
		// Gives the gap between this cell's face and the neighbour's box. Facing east with a
		// neighbour minimum x of 4 gives 4/16 = 0.25. Facing west with a neighbour maximum x of 12
		// gives 1 - 12/16 = 0.25.
		double near = face.getAxisDirection() == Direction.AxisDirection.POSITIVE
			? box[axis] / 16
			: 1.0 - box[axis + 3] / 16;
		// A full block gives 0, which is raised to 0.0625. A box starting at 14 gives 0.875, which
		// is cut to 0.4.
		return Math.max(0.0625, Math.min(0.4, near));
	}

	// --- spans between blocks -----------------------------------------------

	/** Connector tier by block id. */
	public static final Map<String, ConnectorTier> CONNECTORS = Map.of(
		"create_stats:power_connector", ConnectorTier.POWER,
		"create_stats:advanced_power_connector", ConnectorTier.ADVANCED,
		"create_stats:industrial_power_connector", ConnectorTier.INDUSTRIAL);

	/** @return the ties this figure hangs a cable across */
	public java.util.List<BlockFigure.Tie> spans() {
		List<BlockFigure.Tie> out = new ArrayList<>();
		for (BlockFigure.Tie t : figure.ties())
			if (t.kind() == BlockFigure.Tie.Kind.SPAN) out.add(t);
		return out;
	}

	/**
	 * @return the point a span attaches to at {@code cell}: a connector's
	 *         terminal, or the cell's centre for anything else
	 */
	public Vec3 terminalPoint(BlockPos cell) {
		BlockFigure.Placement p = at(cell);
		Vec3 local = new Vec3(0.5, 0.5, 0.5);
		if (p != null && CONNECTORS.containsKey(p.block())) {
			// A connector without a facing property is treated as facing up. An unknown name also
			// ends up up, on the next line.
			Direction facing = Direction.byName(p.props().getOrDefault("facing", "up"));
			ConnectorAnchor anchor = ConnectorAnchor.CENTER;
			for (ConnectorAnchor a : ConnectorAnchor.values())
				if (a.getSerializedName().equals(p.props().getOrDefault("anchor", "center"))) anchor = a;
			local = PowerConnectorRenderer.connectorTerminal(
				facing == null ? Direction.UP : facing, anchor);
		}
		// local is an offset within the cell, so adding the cell corner gives block-unit scene
		// coordinates.
		return new Vec3(cell.getX() + local.x, cell.getY() + local.y, cell.getZ() + local.z);
	}

	/** @return the catenary points of a span */
	public java.util.List<Vec3> spanPoints(BlockFigure.Tie span) {
		// Both ends go through terminalPoint, so connectors hang from their terminals and other
		// blocks from their centres. The tie's tension supplies the slack value.
		return com.alsator.client.ponder.fe.FePaths.catenary(
			terminalPoint(new BlockPos(span.from()[0], span.from()[1], span.from()[2])),
			terminalPoint(new BlockPos(span.to()[0], span.to()[1], span.to()[2])),
			span.tension().slack());
	}

	/** @return the span's length in blocks */
	public double spanLength(BlockFigure.Tie span) {
		// Measures the straight distance between the two terminals, not the length along the
		// hanging curve.
		return terminalPoint(new BlockPos(span.from()[0], span.from()[1], span.from()[2]))
			.distanceTo(terminalPoint(new BlockPos(span.to()[0], span.to()[1], span.to()[2])));
	}

	/**
	 * @param a one end, left out of the solids
	 * @param b the other end, left out of the solids
	 * @return the scene boxes of every other placement, in blocks, answering
	 *         the box a point lies strictly inside, or null
	 */
	public CordRoute.Solid solid(BlockPos a, BlockPos b) {
		java.util.List<AABB> boxes = new ArrayList<>();
		for (int i = 0; i < figure.placements().size(); i++) {
			BlockPos c = cellOf(i);
			// Leaves out both ends so a cord starting or ending inside them does not collide with
			// its own blocks. Matching uses cellOf's rounded cells, so any placement rounding to
			// an end cell is also left out.
			if (c.equals(a) || c.equals(b)) continue;
			// The sceneBox values are in sixteenths, laid out like occupies(), and are divided by
			// 16 into blocks below.
			double[] lo = figure.placements().get(i).sceneBox();
			boxes.add(new AABB(
				lo[0] / 16, lo[1] / 16, lo[2] / 16,
				lo[3] / 16, lo[4] / 16, lo[5] / 16));
		}
		return (x, y, z) -> {
			for (AABB box : boxes)
				if (x > box.minX && x < box.maxX && y > box.minY && y < box.maxY
					&& z > box.minZ && z < box.maxZ) return box;
			return null;
		};
	}

	/**
	 * @return the face of {@code cell} nearest {@code target} that takes a
	 *         cord, or null where no face there takes one
	 */
	@Nullable
	public Direction cordFace(BlockPos cell, Vec3 target) {
		Direction best = null;
		double d = Double.MAX_VALUE;
		for (Direction f : Direction.values()) {
			// Only a power-taking face open to air can take a cord.
			if (takesPower(cell, f) && at(cell.relative(f)) == null) {
				double r = CordPlug.terminal(cell, f).distanceToSqr(target);
				// Compares squared distances, which keeps the same order as true distances without
				// a square root. On a tie the earlier face in Direction.values() wins.
				if (r < d) { d = r; best = f; }
			}
		}
		return best;
	}

	public static String dyeName(DyeColor colour) {
		// Locale.ROOT keeps the lowercasing independent of the user's default locale.
		return colour.getSerializedName().toLowerCase(Locale.ROOT);
	}
}
