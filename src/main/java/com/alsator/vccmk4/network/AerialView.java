/*
 * Holds one immutable snapshot of a craft's status (identity, pilot, flight readings, side and top
 * grid maps, part lists, key bindings, learned figures, notes, navigation target) and encodes it
 * to or decodes it from a FriendlyByteBuf. The constructors replace nulls with empty or NONE
 * values, so write never meets a null. write emits fields in a fixed order, and read consumes them
 * in exactly that order; changing one side without the other shifts every later field. Lists,
 * notes and strings are capped on both sides so packet size stays bounded.
 */
package com.alsator.vccmk4.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The component order here is not the wire order. write and read lay fields out their own way, so
 * reordering components is harmless but reordering writes is not.
 */
public record AerialView(
		String name, String pilot, boolean youPilot, boolean onCraft, String standDown,
		int mode, int leave, int feel, Flight flight, Side side, List<Balloon> balloons,
		List<Engine> engines, List<Surface> surfaces, List<Tool> tools,
		List<Light> lights, int[] keymap, int[] held, int noseTurn, boolean noseAuto, boolean bell,
		int blocks, float mass, float gravity, Learned learned, List<String> notes, boolean bridge,
		Nav nav, int staff) {

	/**
	 * source holds one of the NAV_* codes. NONE uses source 0 and NaN coordinates to mean no
	 * target.
	 */
	public record Nav(int source, float x, float y, float z, float distance, float bearing,
			boolean tableElsewhere, String problem) {
		public static final Nav NONE = new Nav(0, Float.NaN, Float.NaN, Float.NaN,
				Float.NaN, Float.NaN, false, "");

		public Nav {
			// An empty string stands in for null so that write can pass problem straight to cut
			// and writeUtf.
			problem = problem == null ? "" : problem;
		}

		/**
		 * NAV_NONE is 0, so found() is false for NONE and true for lodestone or table sources.
		 */
		public boolean found() {
			return source != 0;
		}
	}

	/**
	 * Codes carried in staff, sent as the last varint of the packet.
	 */
	public static final int STAFF_NONE = 0, STAFF_DRAGGED = 1, STAFF_LOCKED = 2;

	public static final int NAV_NONE = 0, NAV_LODESTONE = 1, NAV_TABLE = 2;

	public static final int DIR_AHEAD = 0, DIR_ASTERN = 1, DIR_UP = 2, DIR_DOWN = 3,
			DIR_RIGHT = 4, DIR_LEFT = 5;

	/**
	 * Upper bound on entries in every part list. writeList drops entries past it and readList
	 * clamps the received count to it.
	 */
	public static final int MAX_PARTS = 64;

	public static final int MAX_NOTES = 12;

	/**
	 * Values for Engine.state.
	 */
	public static final int ENGINE_OK = 0, ENGINE_STARVED = 1, ENGINE_OVERSTRESSED = 2,
			ENGINE_FOREIGN = 3, ENGINE_OFF = 4;

	/**
	 * Values for Engine.kind. Every kind except KIND_GOVERNOR counts as a thruster.
	 */
	public static final int KIND_GOVERNOR = 0, KIND_THRUSTER = 1, KIND_VECTOR = 2,
			KIND_BOOSTER = 3;

	/**
	 * Holds 30 floats plus braking, rings, liftShort and weighing. The floats travel as one block
	 * and the four others follow them.
	 */
	public record Flight(float altitude, float climb, float targetAltitude, float ceiling,
			float balloonCeiling, float cap, float ground, float keel, float worldTop,
			float airspeed, float airForward, float airSide, float groundSpeed, float heading,
			float targetHeading, float yawRate, float pitch, float roll, float order, float engine,
			boolean braking, float targetSpeed, float topSpeed, int rings,
			float liftUse, boolean liftShort, float trim, float windSpeed, float windFrom,
			float pressure, float thrustAhead, float thrustAstern, float thrustTurn, boolean weighing) {

		/**
		 * NaN marks readings that are not known. worldTop is 320 and pressure is 1, so code
		 * reading those two fields gets a number rather than NaN.
		 */
		public static final Flight NONE = new Flight(Float.NaN, 0, Float.NaN,
				Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 320,
				0, 0, 0, 0, 0, Float.NaN, 0, 0, 0, 0, 0,
				false, Float.NaN, Float.NaN, 0, Float.NaN, false, 0, Float.NaN, 0, 1f,
				0, 0, 0, false);

		/**
		 * Shorter form without weighing, which defaults to false.
		 */
		public Flight(float altitude, float climb, float targetAltitude, float ceiling,
				float balloonCeiling, float cap, float ground, float keel, float worldTop,
				float airspeed, float airForward, float airSide, float groundSpeed, float heading,
				float targetHeading, float yawRate, float pitch, float roll, float order,
				float engine, boolean braking, float targetSpeed, float topSpeed,
				int rings, float liftUse, boolean liftShort, float trim,
				float windSpeed, float windFrom, float pressure,
				float thrustAhead, float thrustAstern, float thrustTurn) {
			this(altitude, climb, targetAltitude, ceiling, balloonCeiling, cap, ground, keel,
					worldTop, airspeed, airForward, airSide, groundSpeed, heading, targetHeading,
					yawRate, pitch, roll, order, engine, braking, targetSpeed, topSpeed,
					rings, liftUse, liftShort, trim, windSpeed, windFrom, pressure,
					thrustAhead, thrustAstern, thrustTurn, false);
		}
	}

	/**
	 * Holds two bit grids that share cols: the side grid has rows rows and the top grid has
	 * topRows rows. envBits pairs with bits and topEnvBits pairs with topBits, using the same
	 * indexing.
	 */
	public record Side(float cell, int cols, int rows, float originLon, float originUp,
			byte[] bits, int topRows, float originLat, byte[] topBits,
			byte[] envBits, byte[] topEnvBits) {

		/**
		 * Zero columns and rows make every lookup on NONE return false. Its env arrays come from
		 * the nine-argument form.
		 */
		public static final Side NONE =
				new Side(1, 0, 0, 0, 0, new byte[0], 0, 0, new byte[0]);

		/**
		 * Leaves both env grids empty, so env and topEnv always return false.
		 */
		public Side(float cell, int cols, int rows, float originLon, float originUp, byte[] bits,
				int topRows, float originLat, byte[] topBits) {
			this(cell, cols, rows, originLon, originUp, bits, topRows, originLat, topBits,
					new byte[0], new byte[0]);
		}

		/**
		 * Spelled out in full so that null arrays become empty ones before they are stored. The
		 * arrays are kept as passed, not copied.
		 */
		public Side(float cell, int cols, int rows, float originLon, float originUp, byte[] bits,
				int topRows, float originLat, byte[] topBits,
				byte[] envBits, byte[] topEnvBits) {
			bits = bits == null ? new byte[0] : bits;
			topBits = topBits == null ? new byte[0] : topBits;
			envBits = envBits == null ? new byte[0] : envBits;
			topEnvBits = topEnvBits == null ? new byte[0] : topEnvBits;
			this.cell = cell; this.cols = cols; this.rows = rows;
			this.originLon = originLon; this.originUp = originUp; this.bits = bits;
			this.topRows = topRows; this.originLat = originLat; this.topBits = topBits;
			this.envBits = envBits; this.topEnvBits = topEnvBits;
		}

		/**
		 * Looks up the side grid, bounded by rows.
		 */
		public boolean at(int col, int row) {
			return bit(bits, col, row, rows);
		}
		/**
		 * Looks up the top grid, bounded by topRows.
		 */
		public boolean topAt(int col, int row) {
			return bit(topBits, col, row, topRows);
		}
		public boolean env(int col, int row) {
			return bit(envBits, col, row, rows);
		}
		public boolean topEnv(int col, int row) {
			return bit(topEnvBits, col, row, topRows);
		}
		/**
		 * Cells are packed row-major, low bit first within each byte. For example, with cols 10,
		 * cell (3, 2) gives i = 23, which is byte 2 and mask 1 << 7. Cells out of range and arrays
		 * shorter than the grid both give false instead of throwing.
		 */
		private boolean bit(byte[] map, int col, int row, int mapRows) {
			if (col < 0 || row < 0 || col >= cols || row >= mapRows) return false;
			int i = row * cols + col;
			return i >> 3 < map.length && (map[i >> 3] & (1 << (i & 7))) != 0;
		}
	}

	/**
	 * On the wire: id, kind, eight floats (gas, target, capacity, maxGas, pressure, lon, up,
	 * lift), then heaters, lit, driven.
	 */
	public record Balloon(long id, String kind, float gas, float target, float capacity,
			float maxGas, int heaters, int lit, float pressure,
			boolean driven, float lon, float up, float lift) {
	}

	/**
	 * On the wire the five floats come first, then props, dir, state and known, then kind, supply
	 * and aim last.
	 */
	public record Engine(long pos, int job, boolean reverse, int limit, int rpm,
			float push, float thrust, int props, float lon, float up,
			float lat, int dir, int state, boolean known,
			int kind, int supply, float aim) {

		/**
		 * Oldest form. It sets KIND_GOVERNOR, supply 0 and a NaN aim, so thruster() returns false.
		 */
		public Engine(long pos, int job, boolean reverse, int limit, int rpm,
				float push, float thrust, int props, float lon, float up,
				float lat, int dir, int state, boolean known) {
			this(pos, job, reverse, limit, rpm, push, thrust, props, lon, up, lat,
					dir, state, known, KIND_GOVERNOR, 0, Float.NaN);
		}

		/**
		 * Same as the full form with aim set to NaN.
		 */
		public Engine(long pos, int job, boolean reverse, int limit, int rpm,
				float push, float thrust, int props, float lon, float up,
				float lat, int dir, int state, boolean known, int kind, int supply) {
			this(pos, job, reverse, limit, rpm, push, thrust, props, lon, up, lat,
					dir, state, known, kind, supply, Float.NaN);
		}

		public boolean thruster() {
			return kind != KIND_GOVERNOR;
		}
	}

	public record Surface(long pos, int role, int degrees, boolean invert,
			int input, boolean latched, float angle, boolean assembled,
			boolean locked, float lon, int hinge, float up) {

		/**
		 * Leaves up as NaN.
		 */
		public Surface(long pos, int role, int degrees, boolean invert,
				int input, boolean latched, float angle, boolean assembled,
				boolean locked, float lon, int hinge) {
			this(pos, role, degrees, invert, input, latched, angle, assembled,
					locked, lon, hinge, Float.NaN);
		}
	}

	public record Tool(long pos, String first, int input, int rpm, boolean latched,
			boolean invert, float output, boolean foreign, boolean gunnery,
			boolean bridge) {

		/**
		 * gunnery and bridge default to false.
		 */
		public Tool(long pos, String first, int input, int rpm, boolean latched,
				boolean invert, float output, boolean foreign) {
			this(pos, first, input, rpm, latched, invert, output, foreign, false, false);
		}
	}

	/**
	 * lamp may be -1; the lamp + 1 shift in write and the - 1 in read carry it over the wire.
	 */
	public record Light(long pos, int lamp, String first, String second,
			int job, boolean toggle, int strength, float lon, float up, float lat) {
	}

	public record Learned(float drag, float wing, float lean, float hidden,
			float turnDrag, int propsKnown, int props) {
		/**
		 * drag and turnDrag are NaN when not yet learned; the other figures start at zero.
		 */
		public static final Learned NONE =
				new Learned(Float.NaN, 0, 0, 0, Float.NaN, 0, 0);
	}

	/**
	 * cut trims strings to this many characters before writeUtf is called with the same limit, and
	 * readUtf is given it too.
	 */
	private static final int MAX_STRING = 256;

	/**
	 * Lists go through List.copyOf, so the record's lists cannot be modified and a null element
	 * makes construction fail. keymap and held are kept as passed.
	 */
	public AerialView {
		name = name == null ? "" : name;
		pilot = pilot == null ? "" : pilot;
		standDown = standDown == null ? "" : standDown;
		flight = flight == null ? Flight.NONE : flight;
		side = side == null ? Side.NONE : side;
		balloons = balloons == null ? List.of() : List.copyOf(balloons);
		engines = engines == null ? List.of() : List.copyOf(engines);
		surfaces = surfaces == null ? List.of() : List.copyOf(surfaces);
		tools = tools == null ? List.of() : List.copyOf(tools);
		lights = lights == null ? List.of() : List.copyOf(lights);
		keymap = keymap == null ? new int[0] : keymap;
		held = held == null ? new int[0] : held;
		learned = learned == null ? Learned.NONE : learned;
		notes = notes == null ? List.of() : List.copyOf(notes);
		nav = nav == null ? Nav.NONE : nav;
	}

	/**
	 * Form without nav and staff, which default to Nav.NONE and STAFF_NONE.
	 */
	public AerialView(String name, String pilot, boolean youPilot, boolean onCraft, String standDown,
			int mode, int leave, int feel, Flight flight, Side side, List<Balloon> balloons,
			List<Engine> engines, List<Surface> surfaces, List<Tool> tools,
			List<Light> lights, int[] keymap, int[] held, int noseTurn, boolean noseAuto, boolean bell,
			int blocks, float mass, float gravity, Learned learned, List<String> notes, boolean bridge) {
		this(name, pilot, youPilot, onCraft, standDown, mode, leave, feel, flight, side, balloons,
				engines, surfaces, tools, lights, keymap, held, noseTurn, noseAuto, bell,
				blocks, mass, gravity, learned, notes, bridge, Nav.NONE, STAFF_NONE);
	}

	/**
	 * Form without bridge, which defaults to false.
	 */
	public AerialView(String name, String pilot, boolean youPilot, boolean onCraft, String standDown,
			int mode, int leave, int feel, Flight flight, Side side, List<Balloon> balloons,
			List<Engine> engines, List<Surface> surfaces, List<Tool> tools,
			List<Light> lights, int[] keymap, int[] held, int noseTurn, boolean noseAuto, boolean bell,
			int blocks, float mass, float gravity, Learned learned, List<String> notes) {
		this(name, pilot, youPilot, onCraft, standDown, mode, leave, feel, flight, side, balloons,
				engines, surfaces, tools, lights, keymap, held, noseTurn, noseAuto, bell,
				blocks, mass, gravity, learned, notes, false);
	}

	/**
	 * Differs from the form above only by lacking noseAuto, which defaults to false.
	 */
	public AerialView(String name, String pilot, boolean youPilot, boolean onCraft, String standDown,
			int mode, int leave, int feel, Flight flight, Side side, List<Balloon> balloons,
			List<Engine> engines, List<Surface> surfaces, List<Tool> tools,
			List<Light> lights, int[] keymap, int[] held, int noseTurn, boolean bell,
			int blocks, float mass, float gravity, Learned learned, List<String> notes) {
		this(name, pilot, youPilot, onCraft, standDown, mode, leave, feel, flight, side, balloons,
				engines, surfaces, tools, lights, keymap, held, noseTurn, false, bell,
				blocks, mass, gravity, learned, notes, false);
	}

	/**
	 * The call order here is the protocol; read must mirror it field for field.
	 */
	public static void write(FriendlyByteBuf out, AerialView v) {
		out.writeUtf(cut(v.name), MAX_STRING);
		out.writeUtf(cut(v.pilot), MAX_STRING);
		out.writeBoolean(v.youPilot);
		out.writeBoolean(v.onCraft);
		out.writeUtf(cut(v.standDown), MAX_STRING);
		out.writeVarInt(v.mode);
		out.writeVarInt(v.leave);
		out.writeVarInt(v.feel);
		Flight f = v.flight;
		// The order of this array sets the f[0]..f[29] indexes used in read. braking, rings,
		// liftShort and weighing are left out and follow it.
		for (float x : new float[] { f.altitude, f.climb, f.targetAltitude,
				f.ceiling, f.balloonCeiling, f.cap, f.ground, f.keel, f.worldTop, f.airspeed, f.airForward,
				f.airSide, f.groundSpeed, f.heading, f.targetHeading, f.yawRate, f.pitch, f.roll,
				f.order, f.engine, f.targetSpeed, f.topSpeed, f.liftUse,
				f.trim, f.windSpeed, f.windFrom, f.pressure,
				f.thrustAhead, f.thrustAstern, f.thrustTurn })
			out.writeFloat(x);
		out.writeBoolean(f.braking);
		out.writeVarInt(f.rings);
		out.writeBoolean(f.liftShort);
		out.writeBoolean(f.weighing);
		Side s = v.side;
		// cols and rows go out unclamped; read clamps them to 128.
		out.writeFloat(s.cell); out.writeVarInt(s.cols); out.writeVarInt(s.rows);
		out.writeFloat(s.originLon); out.writeFloat(s.originUp);
		// Each grid is written length-prefixed, and read accepts at most 128 * 128 bytes per grid.
		// A full 128 by 128 grid needs only 2048 bytes.
		out.writeByteArray(s.bits);
		out.writeVarInt(s.topRows); out.writeFloat(s.originLat); out.writeByteArray(s.topBits);
		out.writeByteArray(s.envBits); out.writeByteArray(s.topEnvBits);
		// pressure sits fifth among the floats here, which is why read passes n[4] as pressure.
		writeList(out, v.balloons, (o, b) -> {
			o.writeLong(b.id); o.writeUtf(cut(b.kind), MAX_STRING);
			for (float x : new float[] { b.gas, b.target, b.capacity,
					b.maxGas, b.pressure, b.lon, b.up, b.lift }) o.writeFloat(x);
			o.writeVarInt(b.heaters); o.writeVarInt(b.lit); o.writeBoolean(b.driven);
		});
		writeList(out, v.engines, (o, e) -> {
			o.writeLong(e.pos); o.writeVarInt(e.job); o.writeBoolean(e.reverse);
			o.writeVarInt(e.limit); o.writeVarInt(e.rpm);
			for (float x : new float[] { e.push, e.thrust, e.lon, e.up, e.lat })
				o.writeFloat(x);
			o.writeVarInt(e.props); o.writeVarInt(e.dir); o.writeVarInt(e.state);
			o.writeBoolean(e.known);
			o.writeVarInt(e.kind); o.writeVarInt(e.supply); o.writeFloat(e.aim);
		});
		// Written in component order, so read can build the Surface directly from consecutive
		// reads.
		writeList(out, v.surfaces, (o, sf) -> {
			o.writeLong(sf.pos); o.writeVarInt(sf.role); o.writeVarInt(sf.degrees);
			o.writeBoolean(sf.invert); o.writeVarInt(sf.input); o.writeBoolean(sf.latched);
			o.writeFloat(sf.angle); o.writeBoolean(sf.assembled); o.writeBoolean(sf.locked);
			o.writeFloat(sf.lon); o.writeVarInt(sf.hinge); o.writeFloat(sf.up);
		});
		writeList(out, v.tools, (o, t) -> {
			o.writeLong(t.pos); o.writeUtf(cut(t.first), MAX_STRING);
			o.writeVarInt(t.input); o.writeVarInt(t.rpm); o.writeBoolean(t.latched);
			o.writeBoolean(t.invert); o.writeFloat(t.output); o.writeBoolean(t.foreign);
			o.writeBoolean(t.gunnery); o.writeBoolean(t.bridge);
		});
		writeList(out, v.lights, (o, l) -> {
			// shifted by one so that -1 goes out as a non-negative varint
			o.writeLong(l.pos); o.writeVarInt(l.lamp + 1);
			o.writeUtf(cut(l.first), MAX_STRING);
			o.writeUtf(cut(l.second), MAX_STRING); o.writeVarInt(l.job);
			o.writeBoolean(l.toggle); o.writeVarInt(l.strength);
			o.writeFloat(l.lon); o.writeFloat(l.up); o.writeFloat(l.lat);
		});
		// read accepts at most 256 entries for each of these arrays.
		out.writeVarIntArray(v.keymap);
		out.writeVarIntArray(v.held);
		out.writeVarInt(v.noseTurn);
		out.writeBoolean(v.noseAuto);
		out.writeBoolean(v.bell);
		// Uses the same +1 shift as lamp, so a blocks of -1 goes out as 0; read subtracts 1.
		out.writeVarInt(v.blocks + 1);
		out.writeFloat(v.mass); out.writeFloat(v.gravity);
		Learned l = v.learned;
		for (float x : new float[] { l.drag, l.wing, l.lean, l.hidden, l.turnDrag })
			out.writeFloat(x);
		out.writeVarInt(l.propsKnown); out.writeVarInt(l.props);
		// Only the first MAX_NOTES notes are sent. For example, 15 notes send a count of 12
		// followed by notes 0 to 11.
		List<String> notes = v.notes.size() > MAX_NOTES ? v.notes.subList(0, MAX_NOTES) : v.notes;
		out.writeVarInt(notes.size());
		for (String n : notes) out.writeUtf(cut(n), MAX_STRING);
		out.writeBoolean(v.bridge);
		Nav nv = v.nav;
		out.writeVarInt(nv.source);
		// Nav floats go x, y, z, distance, bearing, matching na[0]..na[4] in read.
		for (float x : new float[] { nv.x, nv.y, nv.z, nv.distance, nv.bearing }) out.writeFloat(x);
		out.writeBoolean(nv.tableElsewhere);
		out.writeUtf(cut(nv.problem), MAX_STRING);
		out.writeVarInt(v.staff);
	}

	/**
	 * Reads in exactly write's order. Size prefixes are clamped (grids to 128, lists to MAX_PARTS,
	 * notes to MAX_NOTES), which keeps the stream aligned only while write never sends more than
	 * those limits.
	 */
	public static AerialView read(FriendlyByteBuf in) {
		String name = in.readUtf(MAX_STRING);
		String pilot = in.readUtf(MAX_STRING);
		boolean youPilot = in.readBoolean();
		boolean onCraft = in.readBoolean();
		String standDown = in.readUtf(MAX_STRING);
		int mode = in.readVarInt();
		int leave = in.readVarInt();
		int feel = in.readVarInt();
		// 30 matches the length of the float array in write.
		float[] f = new float[30];
		for (int i = 0; i < f.length; ++i) f[i] = in.readFloat();
		boolean braking = in.readBoolean();
		int rings = in.readVarInt();
		boolean liftShort = in.readBoolean();
		boolean weighing = in.readBoolean();
		// The indexes skip around the non-float fields. braking goes between f[19] and f[20]
		// (targetSpeed), rings follows f[21], and liftShort sits between f[22] (liftUse) and f[23]
		// (trim).
		Flight flight = new Flight(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8],
				f[9], f[10], f[11], f[12], f[13], f[14], f[15], f[16], f[17],
				f[18], f[19], braking, f[20], f[21], rings,
				f[22], liftShort, f[23], f[24], f[25], f[26],
				f[27], f[28], f[29], weighing);
		float cell = in.readFloat();
		int sc = in.readVarInt(), sr = in.readVarInt();
		float olon = in.readFloat(), oup = in.readFloat();
		byte[] bits = in.readByteArray(128 * 128);
		int tr = in.readVarInt();
		float olat = in.readFloat();
		byte[] tbits = in.readByteArray(128 * 128);
		byte[] env = in.readByteArray(128 * 128);
		byte[] tenv = in.readByteArray(128 * 128);
		// Only the dimensions are clamped, not the byte arrays. bit() tolerates arrays that don't
		// match the grid size.
		Side side = new Side(cell, Math.min(sc, 128), Math.min(sr, 128), olon, oup, bits,
				Math.min(tr, 128), olat, tbits, env, tenv);
		List<Balloon> balloons = readList(in, i -> {
			long id = i.readLong(); String kind = i.readUtf(MAX_STRING);
			float[] n = new float[8]; for (int k = 0; k < n.length; ++k) n[k] = i.readFloat();
			// Java evaluates constructor arguments left to right, so heaters, lit and driven are
			// read in wire order even though they are interleaved with the buffered floats.
			return new Balloon(id, kind, n[0], n[1], n[2], n[3], i.readVarInt(), i.readVarInt(),
					n[4], i.readBoolean(), n[5], n[6], n[7]);
		});
		List<Engine> engines = readList(in, i -> {
			long pos = i.readLong(); int job = i.readVarInt(); boolean rev = i.readBoolean();
			int limit = i.readVarInt(), rpm = i.readVarInt();
			float[] n = new float[5]; for (int k = 0; k < n.length; ++k) n[k] = i.readFloat();
			// Also relies on left-to-right evaluation: props, dir, state, known, kind, supply and
			// aim are read in the order write sent them.
			return new Engine(pos, job, rev, limit, rpm, n[0], n[1], i.readVarInt(),
					n[2], n[3], n[4], i.readVarInt(), i.readVarInt(), i.readBoolean(),
					i.readVarInt(), i.readVarInt(), i.readFloat());
		});
		// These inline reads follow Surface's component order, which is also the wire order.
		List<Surface> surfaces = readList(in, i -> new Surface(i.readLong(), i.readVarInt(),
				i.readVarInt(), i.readBoolean(), i.readVarInt(), i.readBoolean(), i.readFloat(),
				i.readBoolean(), i.readBoolean(), i.readFloat(), i.readVarInt(), i.readFloat()));
		List<Tool> tools = readList(in, i -> new Tool(i.readLong(), i.readUtf(MAX_STRING),
				i.readVarInt(), i.readVarInt(), i.readBoolean(), i.readBoolean(),
				i.readFloat(), i.readBoolean(), i.readBoolean(), i.readBoolean()));
		// The - 1 undoes the shift from write, so a lamp of -1 round-trips.
		List<Light> lights = readList(in, i -> new Light(i.readLong(), i.readVarInt() - 1,
				i.readUtf(MAX_STRING), i.readUtf(MAX_STRING), i.readVarInt(), i.readBoolean(),
				i.readVarInt(), i.readFloat(), i.readFloat(), i.readFloat()));
		int[] keymap = in.readVarIntArray(256);
		int[] held = in.readVarIntArray(256);
		int noseTurn = in.readVarInt();
		boolean noseAuto = in.readBoolean();
		boolean bell = in.readBoolean();
		// Undoes the +1 shift applied by write.
		int blocks = in.readVarInt() - 1;
		float mass = in.readFloat(), gravity = in.readFloat();
		float[] n = new float[5]; for (int i = 0; i < n.length; ++i) n[i] = in.readFloat();
		Learned learned = new Learned(n[0], n[1], n[2], n[3], n[4],
				in.readVarInt(), in.readVarInt());
		// write never sends more than MAX_NOTES, so this clamp does not leave notes unread.
		int notesSize = Math.min(in.readVarInt(), MAX_NOTES);
		List<String> notes = new ArrayList<>(notesSize);
		for (int i = 0; i < notesSize; ++i) notes.add(in.readUtf(MAX_STRING));
		boolean bridge = in.readBoolean();
		int navSource = in.readVarInt();
		float[] na = new float[5]; for (int i = 0; i < na.length; ++i) na[i] = in.readFloat();
		boolean navElse = in.readBoolean();
		// A null-safe problem is guaranteed by Nav's constructor anyway; readUtf returns a string
		// here.
		Nav nav = new Nav(navSource, na[0], na[1], na[2], na[3], na[4], navElse, in.readUtf(MAX_STRING));
		int staff = in.readVarInt();
		return new AerialView(name, pilot, youPilot, onCraft, standDown, mode, leave, feel,
				flight, side, balloons, engines, surfaces, tools, lights, keymap, held,
				noseTurn, noseAuto, bell, blocks, mass, gravity, learned, notes, bridge, nav, staff);
	}

	private interface Writer<T> { void write(FriendlyByteBuf out, T v); }

	private interface Reader<T> { T read(FriendlyByteBuf in); }

	/**
	 * Writes the clamped count and then that many entries. For example, 70 engines send a count of
	 * 64 followed by the first 64.
	 */
	private static <T> void writeList(FriendlyByteBuf out, List<T> list, Writer<T> writer) {
		int n = Math.min(list.size(), MAX_PARTS);
		out.writeVarInt(n);
		for (int i = 0; i < n; ++i) writer.write(out, list.get(i));
	}

	/**
	 * The returned ArrayList is copied to an unmodifiable list by the record constructor.
	 */
	private static <T> List<T> readList(FriendlyByteBuf in, Reader<T> reader) {
		int n = Math.min(in.readVarInt(), MAX_PARTS);
		List<T> list = new ArrayList<>(n);
		for (int i = 0; i < n; ++i) list.add(reader.read(in));
		return list;
	}

	/**
	 * Null becomes empty, and longer strings keep their first 256 characters; a 300-character name
	 * goes out as characters 0 to 255.
	 */
	private static String cut(String s) {
		if (s == null) return "";
		return s.length() > MAX_STRING ? s.substring(0, MAX_STRING) : s;
	}

}
