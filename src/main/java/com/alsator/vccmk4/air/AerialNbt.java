/*
 * Converts aerial pilot state, ship setup, seated angles, learned props and routes to and from
 * CompoundTag, each writer paired with a reader. Maps keyed by packed position become compound
 * tags whose keys are the long as a decimal string, and parse drops any key that is not one.
 * Doubles that may be unset go through putFinite and finite: a non-finite value writes no key, and
 * a missing key reads back as NaN. Enums stored by name fall back to a default when the name is
 * unknown, and absent booleans and counts often get explicit defaults rather than the tag's false
 * or 0.
 */
package com.alsator.vccmk4.air;

import com.alsator.aerial.AerialSnapshot;
import com.alsator.aerial.V3;
import com.alsator.vccmk4.air.core.AerialPilot;
import com.alsator.vccmk4.air.core.AerialSetup;
import com.alsator.vccmk4.air.core.AirLight;
import com.alsator.vccmk4.air.core.Feel;
import com.alsator.vccmk4.air.core.LeaveMode;
import com.alsator.vccmk4.air.core.PropLearner;
import com.alsator.vccmk4.core.Keymap;
import com.alsator.vccmk4.core.MachineAxis;
import com.alsator.vccmk4.core.PartInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * NBT in and NBT out for the aerial pilot state, setup, seated angles, learned
 * props and route.
 */
final class AerialNbt {
	/**
	 * Only static helpers; never instantiated.
	 */
	private AerialNbt() {}

	// ------------------------------------------------------------ the pilot -----

	static CompoundTag pilot(AerialPilot.State state) {
		CompoundTag tag = new CompoundTag();
		// Mode, Leave and Feel are stored as the state's ints here, unlike the setup, which stores
		// Feel and Leave by name.
		tag.putInt("Mode", state.mode());
		tag.putInt("Leave", state.leave());
		tag.putInt("Feel", state.feel());
		// Telegraph is written whatever its value, and a missing key reads back as 0, not NaN.
		tag.putDouble("Telegraph", state.telegraph());
		// Non-finite values mean "unset" and are left out; an absent key reads back
		// as NaN.
		putFinite(tag, "TargetAltitude", state.targetAltitude());
		putFinite(tag, "Heading", state.heading());
		putFinite(tag, "SpeedOrder", state.speedOrder());
		putFinite(tag, "AnchorX", state.anchorX());
		putFinite(tag, "AnchorZ", state.anchorZ());
		// Non-finite entries of the vertical matrix are stored as zero.
		if (state.vertical() != null) {
			// Any length is written, but readPilot only restores a list of exactly four entries.
			ListTag v = new ListTag();
			for (double c : state.vertical())
				v.add(DoubleTag.valueOf(Double.isFinite(c) ? c : 0));
			tag.put("Vertical", v);
		}
		putFinite(tag, "Drag", state.drag());
		putFinite(tag, "TurnDrag", state.turnDrag());
		return tag;
	}

	static AerialPilot.State readPilot(CompoundTag tag) {
		return readPilot(tag, true);
	}

	/** @param restoreMotion false skips restoring the stored vertical matrix; the
	 * rest of the state is read either way. */
	static AerialPilot.State readPilot(CompoundTag tag, boolean restoreMotion) {
		double[] vertical = null;
		// getList with TAG_DOUBLE gives an empty list when the elements are another type, which
		// then fails the size check.
		if (restoreMotion && tag.contains("Vertical", Tag.TAG_LIST)) {
			ListTag v = tag.getList("Vertical", Tag.TAG_DOUBLE);
			// Any other size leaves vertical null, the same as not restoring motion.
			if (v.size() == 4) {
				vertical = new double[v.size()];
				for (int i = 0; i < vertical.length; i++) vertical[i] = v.getDouble(i);
			}
		}
		// Absent int keys read 0, so an empty tag gives mode, leave and feel 0 and NaN in every
		// field read through finite.
		return new AerialPilot.State(
				tag.getInt("Mode"), tag.getInt("Leave"), tag.getInt("Feel"),
				tag.getDouble("Telegraph"),
				finite(tag, "TargetAltitude"), finite(tag, "Heading"),
				finite(tag, "SpeedOrder"), finite(tag, "AnchorX"), finite(tag, "AnchorZ"),
				vertical, finite(tag, "Drag"), finite(tag, "TurnDrag"));
	}

	// ------------------------------------------------------------ the setup -----

	static CompoundTag setup(AerialSetup s) {
		// Starting from tuning keeps Feel, Leave, Cap, Bell and Keymap in the one layout that
		// readTuning and readSetup both read.
		CompoundTag tag = tuning(s);
		// floorMod keeps the stored turn in 0..3 even when negative: -1 is stored as 3 and 5 as 1.
		tag.putInt("Nose", Math.floorMod(s.noseTurn, 4));
		tag.putBoolean("NoseSet", s.noseSet);
		tag.putDouble("Trim", s.trim);

		CompoundTag engines = new CompoundTag();
		for (var entry : s.engines.entrySet()) {
			CompoundTag e = new CompoundTag();
			e.putString("Job", entry.getValue().job().key);
			e.putBoolean("Reverse", entry.getValue().reverse());
			e.putInt("Limit", entry.getValue().limit());
			// The key is the packed position as a decimal string, which parse turns back into a
			// long.
			engines.put(Long.toString(entry.getKey()), e);
		}
		tag.put("Engines", engines);

		// Only true entries are stored; readSetup puts true for each listed position, so a false
		// or missing entry reads back as absent.
		List<Long> off = new ArrayList<>();
		for (var entry : s.balloonOff.entrySet())
			if (Boolean.TRUE.equals(entry.getValue()))
				off.add(entry.getKey());
		tag.putLongArray("BalloonsOff", off);

		CompoundTag surfaces = new CompoundTag();
		for (var entry : s.surfaces.entrySet()) {
			AerialSetup.Surface b = entry.getValue();
			CompoundTag e = new CompoundTag();
			e.putString("Role", b.role().key);
			e.putInt("Throw", b.degrees());
			e.putBoolean("Invert", b.invert());
			e.putString("Input", b.input().key());
			e.putBoolean("Latched", b.latched());
			surfaces.put(Long.toString(entry.getKey()), e);
		}
		tag.put("Surfaces", surfaces);

		CompoundTag tools = new CompoundTag();
		for (var entry : s.tools.entrySet()) {
			AerialSetup.Tool t = entry.getValue();
			CompoundTag e = new CompoundTag();
			e.putString("Input", t.input().key());
			e.putInt("Rpm", t.setting().rpm());
			e.putBoolean("Latched", t.setting().latched());
			e.putBoolean("Invert", t.setting().inverted());
			tools.put(Long.toString(entry.getKey()), e);
		}
		tag.put("Tools", tools);

		CompoundTag lights = new CompoundTag();
		for (var entry : s.lights.entrySet()) {
			CompoundTag e = new CompoundTag();
			e.putString("Job", entry.getValue().job().key);
			e.putBoolean("Toggle", entry.getValue().toggle());
			lights.put(Long.toString(entry.getKey()), e);
		}
		tag.put("Lights", lights);
		return tag;
	}

	/** The tuning half of a setup, without any parts. */
	static CompoundTag tuning(AerialSetup s) {
		CompoundTag tag = new CompoundTag();
		// Feel and Leave are stored by constant name, so a name no constant matches reads back as
		// the reader's default.
		tag.putString("Feel", s.feel.name());
		tag.putString("Leave", s.leave.name());
		putFinite(tag, "Cap", s.altitudeCap);
		tag.putBoolean("Bell", s.bell);
		tag.putIntArray("Keymap", s.keymap.toInts());
		return tag;
	}

	/** The parsed tuning half, as {@link #readTuning} returns it. */
	record Tuning(Feel feel, LeaveMode leave, double altitudeCap, boolean bell, Keymap keymap) {}

	@org.jetbrains.annotations.Nullable
	static Tuning readTuning(CompoundTag tag) {
		// A tag without the settings yields null instead of defaults.
		if (!tag.contains("Feel") || !tag.contains("Keymap")) return null;
		// Unlike readSetup, a missing Keymap here means no tuning at all rather than the default
		// keys.
		return new Tuning(
				byName(Feel.class, tag.getString("Feel"), Feel.STANDARD),
				byName(LeaveMode.class, tag.getString("Leave"), LeaveMode.ANCHOR),
				finite(tag, "Cap"),
				// A missing bell flag reads as on.
				!tag.contains("Bell") || tag.getBoolean("Bell"),
				Keymap.fromInts(tag.getIntArray("Keymap")));
	}

	static void readSetup(CompoundTag tag, AerialSetup s) {
		// Unknown names fall back to defaults and the nose turn wraps into 0..3.
		s.feel = byName(Feel.class, tag.getString("Feel"), Feel.STANDARD);
		s.leave = byName(LeaveMode.class, tag.getString("Leave"), LeaveMode.ANCHOR);
		s.noseTurn = Math.floorMod(tag.getInt("Nose"), 4);
		// Without a stored flag, any non-zero nose turn counts as set.
		s.noseSet = tag.contains("NoseSet") ? tag.getBoolean("NoseSet") : s.noseTurn != 0;
		// Trim goes through setTrim rather than the field; a missing value reads as 0.
		s.setTrim(tag.getDouble("Trim"));
		s.altitudeCap = finite(tag, "Cap");
		// A missing bell flag reads as on.
		s.bell = !tag.contains("Bell") || tag.getBoolean("Bell");
		s.keymap = tag.contains("Keymap")
				? Keymap.fromInts(tag.getIntArray("Keymap"))
				: AerialSetup.defaultKeys();

		s.resetParts();
		CompoundTag engines = tag.getCompound("Engines");
		for (String key : engines.getAllKeys()) {
			Long pos = parse(key);
			if (pos == null) continue;
			CompoundTag e = engines.getCompound(key);
			// A missing Reverse reads as true and a missing Limit as 100, not the false and 0 that
			// the tag would give.
			s.engines.put(pos, new AerialSetup.Engine(
					AerialSetup.EngineJob.byKey(e.getString("Job")),
					!e.contains("Reverse") || e.getBoolean("Reverse"),
					e.contains("Limit") ? e.getInt("Limit") : 100));
		}
		// Each listed position is marked true; false is never stored.
		for (long pos : tag.getLongArray("BalloonsOff"))
			s.balloonOff.put(pos, true);

		CompoundTag surfaces = tag.getCompound("Surfaces");
		for (String key : surfaces.getAllKeys()) {
			Long pos = parse(key);
			if (pos == null) continue;
			CompoundTag e = surfaces.getCompound(key);
			// Missing surface fields read as 0 and false; Role and Input go through byKey with the
			// stored string, which is empty when absent.
			s.surfaces.put(pos, new AerialSetup.Surface(
					AerialSetup.SurfaceRole.byKey(e.getString("Role")),
					e.getInt("Throw"),
					e.getBoolean("Invert"),
					PartInput.byKey(e.getString("Input")),
					e.getBoolean("Latched")));
		}
		CompoundTag tools = tag.getCompound("Tools");
		for (String key : tools.getAllKeys()) {
			Long pos = parse(key);
			if (pos == null) continue;
			CompoundTag e = tools.getCompound(key);
			s.tools.put(pos, new AerialSetup.Tool(
					PartInput.byKey(e.getString("Input")),
					// Clamp the setting as it is read.
					new MachineAxis.Setting(e.getInt("Rpm"), e.getBoolean("Latched"),
							e.getBoolean("Invert")).sane()));
		}
		CompoundTag lights = tag.getCompound("Lights");
		for (String key : lights.getAllKeys()) {
			Long pos = parse(key);
			if (pos == null) continue;
			CompoundTag e = lights.getCompound(key);
			// A missing Toggle reads as false.
			s.lights.put(pos, new AerialSetup.Light(
					AirLight.byKey(e.getString("Job")),
					e.getBoolean("Toggle")));
		}
	}

	// ---------------------------------------------------- the seated angles -----

	/** The finite angles, keyed by position. */
	static CompoundTag angles(Map<Long, Double> angles) {
		CompoundTag tag = new CompoundTag();
		// Non-finite angles are skipped, so their positions are absent after readAngles rather
		// than NaN.
		for (var entry : angles.entrySet())
			if (Double.isFinite(entry.getValue()))
				tag.putDouble(Long.toString(entry.getKey()), entry.getValue());
		return tag;
	}

	static Map<Long, Double> readAngles(CompoundTag tag) {
		Map<Long, Double> out = new HashMap<>();
		for (String key : tag.getAllKeys()) {
			Long pos = parse(key);
			// Keys that are not longs are dropped; every other entry is read with getDouble.
			if (pos != null)
				out.put(pos, tag.getDouble(key));
		}
		return out;
	}

	private static Long parse(String s) {
		// null instead of an exception, so one malformed key only skips its own entry.
		try { return Long.parseLong(s); }
		catch (NumberFormatException e) { return null; }
	}

	private static <E extends Enum<E>> E byName(Class<E> type, String name, E fallback) {
		// The match is exact and case-sensitive against name(); an empty or unknown string returns
		// the fallback.
		for (E v : type.getEnumConstants())
			if (v.name().equals(name))
				return v;
		return fallback;
	}

	// ----------------------------------------------------- learned props --------

	/** Only learners whose sign has been seen are written. */
	static CompoundTag learned(Map<Long, PropLearner> props) {
		CompoundTag tag = new CompoundTag();
		for (var entry : props.entrySet()) {
			PropLearner p = entry.getValue();
			// readLearned also skips entries without Sign, so an unsigned learner comes back
			// missing rather than part-learned.
			if (!p.signSeen) continue;
			CompoundTag e = new CompoundTag();
			e.putInt("Sign", p.sign);
			putFinite(e, "Gain", p.gain);
			putFinite(e, "Flow", p.flow);
			putFinite(e, "Ratio", p.ratio);
			tag.put(Long.toString(entry.getKey()), e);
		}
		return tag;
	}

	static Map<Long, PropLearner> readLearned(CompoundTag tag) {
		Map<Long, PropLearner> out = new HashMap<>();
		for (String key : tag.getAllKeys()) {
			Long pos = parse(key);
			if (pos == null) continue;
			CompoundTag e = tag.getCompound(key);
			if (!e.contains("Sign")) continue;
			// Gain, Flow and Ratio come back as NaN for any value that was not finite when
			// written.
			out.put(pos, PropLearner.restored(e.getInt("Sign"), finite(e, "Gain"),
					finite(e, "Flow"), finite(e, "Ratio")));
		}
		return out;
	}

	// --------------------------------------------------------- the route --------

	static CompoundTag route(AerialSnapshot.Route route) {
		CompoundTag tag = new CompoundTag();
		tag.putString("Name", route.name());
		// Name and Active are written even with no points, but readRoute then returns NONE and
		// ignores them.
		tag.putInt("Active", route.active());
		ListTag points = new ListTag();
		for (AerialSnapshot.Waypoint w : route.points()) {
			CompoundTag p = new CompoundTag();
			p.putDouble("X", w.position().x());
			p.putDouble("Y", w.position().y());
			p.putDouble("Z", w.position().z());
			// Speed is optional per waypoint and reads back as NaN when it was not finite.
			putFinite(p, "Speed", w.speed());
			points.add(p);
		}
		tag.put("Points", points);
		return tag;
	}

	static AerialSnapshot.Route readRoute(CompoundTag tag) {
		ListTag points = tag.getList("Points", Tag.TAG_COMPOUND);
		// With no points, or with Points holding something other than compounds, the route reads
		// back as NONE.
		if (points.isEmpty()) return AerialSnapshot.Route.NONE;
		List<AerialSnapshot.Waypoint> out = new ArrayList<>();
		// At most 128 waypoints are read.
		for (int i = 0; i < points.size() && i < 128; i++) {
			CompoundTag p = points.getCompound(i);
			out.add(new AerialSnapshot.Waypoint(
					new V3(p.getDouble("X"), p.getDouble("Y"), p.getDouble("Z")),
					finite(p, "Speed")));
		}
		// Active is passed through as stored.
		return new AerialSnapshot.Route(tag.getString("Name"), out, tag.getInt("Active"));
	}

	private static void putFinite(CompoundTag tag, String key, double value) {
		if (Double.isFinite(value))
			tag.putDouble(key, value);
	}

	private static double finite(CompoundTag tag, String key) {
		// Presence alone decides, so putFinite's omitted keys come back as NaN: a NaN heading
		// writes nothing and reads back NaN.
		return tag.contains(key) ? tag.getDouble(key) : Double.NaN;
	}
}
