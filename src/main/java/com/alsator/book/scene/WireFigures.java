/*
 * Builds the fixed block figures that illustrate power connectors and wires. Each figure combines
 * three things: placements (block cells with a pixel box), pins (named pixel points with a normal
 * and a small hit box) and ties (wire spans between cells). Cell coordinates are in blocks, and
 * boxes and pins are in pixels at 16 per block. Helpers such as connector, onSpan and wirePin
 * produce those pieces. The public constants are assembled from them during static initialisation,
 * and all() hands them out as one list.
 */
package com.alsator.book.scene;

import com.alsator.block.ConnectorAnchor;
import com.alsator.client.ponder.fe.FePaths;
import com.alsator.power.ConnectorTier;
import com.alsator.power.WireTension;
import com.alsator.power.WireTier;
import com.alsator.renderer.PowerConnectorRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class WireFigures {

	private WireFigures() {
	}

	/** Unit axes and the full-block cube, in pixels. */
	private static final double[] UP = {0, 1, 0};
	private static final double[] SOUTH = {0, 0, 1};
	private static final double[] EAST = {1, 0, 0};
	private static final double[] CELL = {0, 0, 0, 16, 16, 16};

	private static final String POWER = "create_stats:power_connector";
	private static final String ADVANCED = "create_stats:advanced_power_connector";
	private static final String INDUSTRIAL = "create_stats:industrial_power_connector";
	private static final String BRICKS = "minecraft:stone_bricks";
	private static final String STONE = "minecraft:smooth_stone";

	// ----------------------------------------------------------- the connector blocks

	/** The box of a connector facing {@code facing}, in pixels. */
	private static double[] connectorBox(String facing) {
		// Each box is a 6 by 6 pixel section, 12 pixels long. It starts at the face opposite
		// facing and runs toward facing; for example, "south" spans z 0 to 12, so the connector
		// sits against the block on its north side.
		return switch (facing) {
			case "south" -> new double[]{5, 5, 0, 11, 11, 12};
			case "north" -> new double[]{5, 5, 4, 11, 11, 16};
			case "east" -> new double[]{0, 5, 5, 12, 11, 11};
			case "west" -> new double[]{4, 5, 5, 16, 11, 11};
			case "down" -> new double[]{5, 4, 5, 11, 16, 11};
			// Any string not matched above, including "up", gets the upward box, y 0 to 12.
			default -> new double[]{5, 0, 5, 11, 12, 11};
		};
	}

	private static BlockFigure.Placement connector(String id, String facing, int x, int y, int z) {
		// The box passed in always matches the facing given to the block state, so the drawn and
		// hit shapes agree.
		return new BlockFigure.Placement(id, Map.of("facing", facing, "anchor", "center"),
				x, y, z, connectorBox(facing), false);
	}

	// ----------------------------------------------------------- the wire world

	/** The cell of the hub connector the runs leave from. */
	public static final int[] HUB = {0, 0, 0};

	/**
	 * RING_WORLD and WRENCH_WORLD call this while the class is being initialised, and this method
	 * reads HUB_SPANS. Those fields must stay below HUB_SPANS, because static fields initialise in
	 * textual order and the loop would otherwise meet a null list.
	 */
	private static List<BlockFigure.Placement> skyWorld() {
		List<BlockFigure.Placement> out = new ArrayList<>();
		// The brick sits one cell toward negative z. That is the side a south-facing connector's
		// box is flush against, so every connector has a block to mount on.
		out.add(new BlockFigure.Placement(BRICKS, Map.of(), HUB[0], HUB[1], HUB[2] - 1, CELL, false));
		out.add(connector(INDUSTRIAL, "south", HUB[0], HUB[1], HUB[2]));
		for (BlockFigure.Tie run : HUB_SPANS) {
			// This switch expression has no default, so adding a WireTier constant fails to
			// compile until it is given a connector here.
			String conn = switch (run.tier()) {
				case COPPER, INSULATED -> POWER;
				case SHIELDED -> ADVANCED;
				case HV -> INDUSTRIAL;
			};
			// Each run's far end gets the same brick-behind, south-facing arrangement as the hub.
			out.add(new BlockFigure.Placement(BRICKS, Map.of(), run.to()[0], run.to()[1], run.to()[2] - 1, CELL, false));
			out.add(connector(conn, "south", run.to()[0], run.to()[1], run.to()[2]));
		}
		return out;
	}

	/** The hub connector's terminal, in pixels; the camera aims at it. */
	private static final double[] HUB_TERMINAL = {8, 8, 11};

	/** The runs leaving the hub, one per wire tier, each in a different direction. */
	public static final List<BlockFigure.Tie> HUB_SPANS = List.of(
			BlockFigure.Tie.span(HUB, new int[]{-12, 2, 0}, WireTier.COPPER, WireTension.SLACK),
			BlockFigure.Tie.span(HUB, new int[]{5, 8, 0}, WireTier.INSULATED, WireTension.STANDARD),
			BlockFigure.Tie.span(HUB, new int[]{13, -2, 0}, WireTier.SHIELDED, WireTension.TAUT),
			BlockFigure.Tie.span(HUB, new int[]{-4, -8, 0}, WireTier.HV, WireTension.DRUM));

	// The view straight on, and its scale.
	private static final double WORLD_YAW = 0;
	private static final double WORLD_PITCH = 0;
	private static final double WORLD_SCALE = 16;

	/** The hub and its runs, framed on the hub's terminal. */
	public static final BlockFigure RING_WORLD = new BlockFigure("wire_tension.world",
			356, 220, 0, WORLD_YAW, WORLD_PITCH, skyWorld(), List.of(),
			HUB_SPANS, BlockFigure.Framing.camera(HUB_TERMINAL, WORLD_SCALE));

	/** The hub world in a smaller frame, with the hub's terminal placed at {@link #WRENCH_AIM}. */
	public static final int WRENCH_W = 300, WRENCH_H = 150;
	/**
	 * The x value, 150, is half of WRENCH_W, so the hub terminal lands centred horizontally and
	 * near the top of the frame.
	 */
	public static final int[] WRENCH_AIM = {150, 36};
	public static final BlockFigure WRENCH_WORLD = new BlockFigure("wire_tension.wrench_world",
			WRENCH_W, WRENCH_H, 0, WORLD_YAW, WORLD_PITCH, skyWorld(), List.of(),
			HUB_SPANS, BlockFigure.Framing.camera(HUB_TERMINAL, WORLD_SCALE, WRENCH_AIM[0], WRENCH_AIM[1]));

	// ----------------------------------------------------------- where the wire meets the part

	/** The machine the connector figure is bolted to. */
	private static final String SMELTER = "create_stats:induction_smelter";

	// ----------------------------------------------------------- wire on a span

	/** The terminal of a connector in {@code cell} facing {@code facing}, or the cell's centre without one, in blocks. */
	private static Vec3 terminal(int[] cell, String facing) {
		// With a null facing the point is the cell centre, (0.5, 0.5, 0.5). Otherwise the offset
		// comes from the renderer, so the figure's wire ends coincide with where the game draws
		// them.
		Vec3 off = facing == null
				? new Vec3(.5, .5, .5)
				: PowerConnectorRenderer.connectorTerminal(
						Direction.byName(facing),
						ConnectorAnchor.CENTER);
		// The offset is added to the integer cell, so the result is in blocks; callers scale it to
		// pixels.
		return new Vec3(cell[0] + off.x, cell[1] + off.y, cell[2] + off.z);
	}

	/**
	 * A point at fraction {@code t} along a span's catenary, in pixels, taken from FePaths so it
	 * matches the rendered wire.
	 */
	static double[] onSpan(int[] from, String fromFacing, int[] to, String toFacing,
			WireTension tension, double t) {
		List<Vec3> path = FePaths
				.catenary(terminal(from, fromFacing), terminal(to, toFacing), tension.slack());
		// t picks the nearest sample of the path rather than interpolating. For example, a
		// 21-point path with t = 0.12 gives round(2.4) = 2. A t outside 0 to 1 indexes outside the
		// list.
		Vec3 p = path.get((int) Math.round(t * (path.size() - 1)));
		// The scaling by 16 converts the path's block units into the pixel units that pins use.
		return new double[]{p.x * 16, p.y * 16, p.z * 16};
	}

	private static BlockFigure.Pin wirePin(String name, double[] at, double[] normal) {
		// The hit box is a 4-pixel cube centred on the point, 2 pixels each way.
		return new BlockFigure.Pin(name, at[0], at[1], at[2], normal,
				new double[]{at[0] - 2, at[1] - 2, at[2] - 2, at[0] + 2, at[1] + 2, at[2] + 2});
	}

	// ----------------------------------------------------------- the connector

	/** The connector's cell beside the smelter, and the cell its wire runs to. */
	private static final int[] BOLTED = {1, 0, 0};
	/**
	 * The wire runs to a cell with no connector, so onSpan is given a null facing for this end and
	 * aims at the cell's centre.
	 */
	private static final int[] ONWARD = {9, 4, -5};
	/**
	 * This is the pixel x of the connector cell's west face, 16, and the connector pins below are
	 * offset from it.
	 */
	private static final int BX = BOLTED[0] * 16;

	/** An advanced connector bolted to an induction smelter, with pins on its parts and on its wire. */
	public static final BlockFigure CONNECTOR = new BlockFigure("power_connector",
			220, 136, 0, 315, 30,
			List.of(new BlockFigure.Placement(SMELTER, Map.of("facing", "west"), 0, 0, 0, CELL, false),
					connector(ADVANCED, "east", BOLTED[0], BOLTED[1], BOLTED[2])),
			List.of(
					new BlockFigure.Pin("terminal", BX + 12, 8, 8, EAST,
							new double[]{BX + 10, 6, 6, BX + 12, 10, 10}),
					new BlockFigure.Pin("sheds", BX + 6, 8, 10.5, SOUTH,
							new double[]{BX + 2.25, 5.5, 5.5, BX + 9, 10.5, 10.5}),
					new BlockFigure.Pin("base", BX + 0.5, 11, 8, UP,
							new double[]{BX, 5, 5, BX + 1, 11, 11}),
					new BlockFigure.Pin("block", 16, 3, 13, EAST,
							new double[]{16, 0, 0, 16, 16, 16}),
					// On the catenary, not on the tie's endpoint.
					wirePin("span", onSpan(BOLTED, "east", ONWARD, null, WireTension.STANDARD, 0.12), UP)),
			List.of(BlockFigure.Tie.span(BOLTED, ONWARD, WireTier.SHIELDED, WireTension.STANDARD)),
			BlockFigure.Framing.camera(new double[]{BX + 6, 8, 8}, 72, 106, 84));

	// ----------------------------------------------------------- the connector grades

	/** The three connector grades side by side, wired in a chain. */
	public static final BlockFigure CONNECTOR_GRADES = new BlockFigure("connector_grades",
			220, 92, 4, 315, 30,
			List.of(
					new BlockFigure.Placement(STONE, Map.of(), 0, 0, 0, CELL, false),
					new BlockFigure.Placement(STONE, Map.of(), 2, 0, 0, CELL, false),
					new BlockFigure.Placement(STONE, Map.of(), 4, 0, 0, CELL, false),
					connector(POWER, "up", 0, 1, 0),
					connector(ADVANCED, "up", 2, 1, 0),
					connector(INDUSTRIAL, "up", 4, 1, 0)),
			List.of(),
			List.of(
					BlockFigure.Tie.span(new int[]{0, 1, 0}, new int[]{2, 1, 0}, WireTier.INSULATED, WireTension.STANDARD),
					BlockFigure.Tie.span(new int[]{2, 1, 0}, new int[]{4, 1, 0}, WireTier.SHIELDED, WireTension.STANDARD)));

	// ----------------------------------------------------------- the connector for a tier

	/** The connector a wire of {@code tier} plugs into: the first connector tier whose multiplier covers it. */
	static String connectorFor(WireTier tier) {
		// ConnectorTier is scanned in declaration order, and the first grade whose multiplier is
		// at least the wire's is chosen. Its block id is then looked up by value in
		// FigureWorld.CONNECTORS; if several ids map to that grade, the map's iteration order
		// decides.
		for (ConnectorTier c : ConnectorTier.values())
			if (c.multiplier() >= tier.multiplier())
				for (var e : FigureWorld.CONNECTORS.entrySet())
					if (e.getValue() == c) return e.getKey();
		// This is reached when no grade covers the wire or the map holds no id for the covering
		// grade.
		return INDUSTRIAL;
	}

	/** The distance in blocks between the two ends of each ledge. */
	private static final int LEDGES = 3;

	/** The ledges, each carrying the connector that fits its wire. */
	private static List<BlockFigure.Placement> ledges() {
		List<BlockFigure.Placement> out = new ArrayList<>();
		WireTier[] tiers = WireTier.values();
		// Each wire tier gets its own row along z, with a stone and an upward connector at x 0 and
		// at x LEDGES.
		for (int row = 0; row < tiers.length; row++) {
			out.add(new BlockFigure.Placement(STONE, Map.of(), 0, 0, row, CELL, false));
			out.add(new BlockFigure.Placement(STONE, Map.of(), LEDGES, 0, row, CELL, false));
			// Both ends use the same connector, so each ledge shows only the connector that fits
			// that row's wire.
			out.add(connector(connectorFor(tiers[row]), "up", 0, 1, row));
			out.add(connector(connectorFor(tiers[row]), "up", LEDGES, 1, row));
		}
		return out;
	}

	/** One standard span per wire tier, a ledge each. */
	private static List<BlockFigure.Tie> ledgeSpans() {
		List<BlockFigure.Tie> out = new ArrayList<>();
		WireTier[] tiers = WireTier.values();
		for (int row = 0; row < tiers.length; row++)
			out.add(BlockFigure.Tie.span(new int[]{0, 1, row}, new int[]{LEDGES, 1, row},
					tiers[row], WireTension.STANDARD));
		return out;
	}

	/** A pin per wire, on the wire, plus one at the end of the last ledge. */
	private static List<BlockFigure.Pin> ledgePins() {
		List<BlockFigure.Pin> out = new ArrayList<>();
		WireTier[] tiers = WireTier.values();
		// Pin names are the tier names in lower case under Locale.ROOT, for example HV becomes
		// "hv" regardless of the default locale. Each pin sits 60% of the way along its row's
		// catenary.
		for (int row = 0; row < tiers.length; row++)
			out.add(wirePin(tiers[row].name().toLowerCase(Locale.ROOT),
					onSpan(new int[]{0, 1, row}, "up", new int[]{LEDGES, 1, row}, "up", WireTension.STANDARD, .6), UP));
		int last = tiers.length - 1;
		// The numbers are hand-computed. x 56 is LEDGES * 16 + 8, the centre of the far cell, and
		// y 28 is one block plus the 12-pixel height of an up-facing connector. Changing LEDGES
		// needs this pin moved too.
		out.add(new BlockFigure.Pin("end", 56, 28, last * 16 + 8, UP,
				new double[]{54, 26, last * 16 + 6, 58, 28, last * 16 + 10}));
		return out;
	}

	/** One wire per tier, each between the connectors that fit it. */
	public static final BlockFigure WIRES = new BlockFigure("copper_wire",
			220, 112, 5, 315, 30, ledges(), ledgePins(), ledgeSpans());

	// ----------------------------------------------------------- the tension a wire is under

	/** The column of the far posts, and the rows between spans, in blocks. */
	private static final int PILLARS = 13, ROW_PITCH = 2;

	/** Two posts per tension with the same connectors on each row; only the tension changes. */
	private static List<BlockFigure.Placement> pillars() {
		List<BlockFigure.Placement> out = new ArrayList<>();
		WireTension[] tensions = WireTension.values();
		// Every cell from the lowest row up to y 0 is filled, so each post is solid. For example,
		// four tensions give y from -6 to 0, seven stones per post.
		for (int y = -(tensions.length - 1) * ROW_PITCH; y <= 0; y++) {
			out.add(new BlockFigure.Placement(STONE, Map.of(), 0, y, 0, CELL, false));
			out.add(new BlockFigure.Placement(STONE, Map.of(), PILLARS, y, 0, CELL, false));
		}
		for (int row = 0; row < tensions.length; row++) {
			// The east-facing connector at x 1 is flush against the post at x 0, and the
			// west-facing one at PILLARS - 1 against the post at PILLARS. Rows step down by
			// ROW_PITCH.
			out.add(connector(POWER, "east", 1, -row * ROW_PITCH, 0));
			out.add(connector(POWER, "west", PILLARS - 1, -row * ROW_PITCH, 0));
		}
		return out;
	}

	/** One copper span per tension, a row each. */
	private static List<BlockFigure.Tie> tensionSpans() {
		List<BlockFigure.Tie> out = new ArrayList<>();
		WireTension[] tensions = WireTension.values();
		// Every span is copper between the same two connector cells, so tension is the only thing
		// that differs between rows.
		for (int row = 0; row < tensions.length; row++)
			out.add(BlockFigure.Tie.span(new int[]{1, -row * ROW_PITCH, 0},
					new int[]{PILLARS - 1, -row * ROW_PITCH, 0},
					WireTier.COPPER, tensions[row]));
		return out;
	}

	/** The tensions, one span each between identical connectors. */
	public static final BlockFigure TENSIONS = new BlockFigure("wire_tensions",
			240, 120, 4, 0, 0,
			pillars(), List.of(), tensionSpans());

	public static List<BlockFigure> all() {
		// Every figure defined here is in this list, and a new figure is only handed out once it
		// is added.
		return List.of(CONNECTOR, CONNECTOR_GRADES, WIRES, TENSIONS, RING_WORLD, WRENCH_WORLD);
	}
}
