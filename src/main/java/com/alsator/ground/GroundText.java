/*
 * Turns a DriveReadout and its GroundSnapshot into the console's text lines, with no rendering
 * involved. lines builds the left column in a fixed order. It calls headline for the state phrase,
 * train and linkWords for towing, and distance for odometer figures, then cuts the list to the
 * allowed count. Every number is formatted with Locale.ROOT, so decimal separators never follow
 * the player's locale.
 */
package com.alsator.ground;

import com.alsator.vccmk4.core.LinkKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pure text formatting for the ground console.
 *
 * <p>Every line is built from the {@link GroundSnapshot} and {@link DriveReadout}
 * that are on screen, so what the console shows can be checked without a renderer
 * running.</p>
 */
public final class GroundText {
	private GroundText() {
	}

	/**
	 * The console's left column, built from the same snapshot the tabs read. The
	 * headline comes first, so a dash with fewer rows than lines cuts the detail
	 * rows and not the headline; the list is cut to {@code maxLines}.
	 */
	public static List<String> lines(DriveReadout r, List<GroundAlerts.Alert> alerts, int maxLines) {
		GroundSnapshot snap = r.snapshot;
		GroundSnapshot.Identity id = snap.identity();
		List<String> out = new ArrayList<>();
		// A blank vehicle name falls back to the word Vehicle, and the phrase from headline
		// follows after two spaces.
		out.add((id.name().isBlank() ? "Vehicle" : id.name()) + "  " + headline(r));
		// The strongest live alert, if any, right after the headline.
		GroundAlerts.Alert headline = GroundAlerts.headline(alerts);
		if (headline != null) {
			out.add(headline.text());
		}
		if (r.state == DriveReadout.State.DRIVING) {
			// Throttle and steer are scaled by 100 and printed signed with no decimals, so a
			// throttle of 0.42 and a steer of -0.1 give DRV +42%  STR -10%.
			StringBuilder d = new StringBuilder(String.format(Locale.ROOT, "DRV %+.0f%%  STR %+.0f%%",
					snap.drive().throttle() * 100.0, snap.drive().steer() * 100.0));
			if (snap.drive().braking()) d.append("  BRK");
			if (snap.drive().boosting()) d.append("  BST");
			if (!snap.drive().driver().isBlank()) d.append("  ").append(snap.drive().driver());
			out.add(d.toString());
		}
		// Heading, altitude and grade show in every state except OFF_CRAFT; heading is rounded and
		// zero-padded to three digits, so 7.4 gives HDG 007.
		if (r.state != DriveReadout.State.OFF_CRAFT) {
			// A reading that is not finite renders "--" instead of a number.
			out.add("HDG " + (Double.isFinite(r.heading) ? String.format(Locale.ROOT, "%03d",
					Math.round(r.heading) % 360) : "--")
					+ "  Y " + (Double.isFinite(r.altitude) ? Long.toString(Math.round(r.altitude)) : "--")
					+ "  GRADE " + (Double.isFinite(r.grade) ? String.format(Locale.ROOT, "%+.0f%%", r.grade) : "--"));
		}
		if (r.trailers > 0) {
			// Towing earns its own line: each towed member and what its link reports.
			out.add(train(r));
		}
		out.add("ODO " + distance(snap.odometer().odometer()) + "  TRIP " + distance(snap.odometer().trip()));
		StringBuilder perf = new StringBuilder();
		// The TOP segment is omitted until the value is finite; the CRUISE segment
		// follows its own readiness, not TOP's.
		if (Double.isFinite(snap.odometer().topSpeed())) {
			// topSpeed is multiplied by 3.6, which converts metres per second to km/h, so 25 reads
			// as TOP 90 km/h.
			perf.append(String.format(Locale.ROOT, "TOP %.0f km/h", snap.odometer().topSpeed() * 3.6));
		}
		// The CRUISE figure comes from the model, so it carries an explicit model tag.
		if (r.model.known()) {
			perf.append(perf.length() > 0 ? "  " : "")
					.append(String.format(Locale.ROOT, "CRUISE %.0f km/h model", r.model.cruise() * 3.6));
		}
		if (perf.length() > 0) out.add(perf.toString());
		if (!snap.problems().isEmpty()) {
			// Only the first problem's text is shown, and the count tells how many exist, so three
			// problems give 3 problems: followed by the first one.
			out.add(snap.problems().size() == 1 ? "1 problem: " + snap.problems().get(0)
					: snap.problems().size() + " problems: " + snap.problems().get(0));
		}
		if (out.size() <= maxLines) return out;
		// When the list is too long, the result is a subList view of the first maxLines entries; a
		// negative maxLines is clamped to zero and yields an empty list.
		return out.subList(0, Math.max(0, maxLines));
	}

	/** One line of state: the answer to "what is this doing right now". */
	static String headline(DriveReadout r) {
		GroundSnapshot snap = r.snapshot;
		// Any state not named here reads as standing. DRIVING and TOWED print speedKmh, while
		// RUNAWAY converts groundSpeed with the 3.6 factor instead.
		return switch (r.state) {
			case DRIVING -> String.format(Locale.ROOT, "%.0f km/h  %c", r.speedKmh, snap.drive().gear());
			case TOWED -> "towed" + (snap.identity().towedBy().isBlank() ? "" : " by " + snap.identity().towedBy())
					+ String.format(Locale.ROOT, "  %.0f km/h", r.speedKmh);
			case PARKED -> "parked";
			case RUNAWAY -> String.format(Locale.ROOT, "ROLLING %.0f km/h", r.groundSpeed * 3.6);
			case OFF_CRAFT -> "not on a vehicle";
			default -> "standing";
		};
	}

	/** The towed members that take a mode, one answer each, addressed by name. */
	public static String train(DriveReadout r) {
		// The header count comes from r.trailers, but the names come from r.units, so members
		// skipped below still count in the header.
		StringBuilder s = new StringBuilder("TOWING ").append(r.trailers).append(':');
		boolean any = false;
		for (DriveReadout.UnitRead u : r.units) {
			// The tractor and members whose role takes no mode are left out.
			if (u.unit().isTractor() || !u.unit().role().takesMode()) continue;
			// The first member gets a single space after the colon and later ones a comma, as in
			// TOWING 2: Cart locked joint, Box rope taut.
			s.append(any ? ", " : " ").append(u.unit().name()).append(' ').append(linkWords(u));
			any = true;
		}
		return s.toString();
	}

	/** What one joint reports, in words. */
	public static String linkWords(DriveReadout.UnitRead u) {
		GroundSnapshot.Unit unit = u.unit();
		// The switch expression has no default, so every link state needs a case here or the code
		// will not compile.
		return switch (u.link()) {
			case RIGID -> "locked joint";
			case GONE -> unit.link().key() + " gone";
			// A slack reading is negative; shown as a positive amount of slack.
			case SLACK -> String.format(Locale.ROOT, "rope %.1f slack", -unit.reading());
			case TAUT -> "rope taut";
			// A spring with snapShare 0.45 reads springs 45%; with no finite share and a reading
			// of 0.3 it reads springs +0.3; any other link kind reads rope plus the stretch.
			case STRETCHED -> unit.link() == LinkKind.SPRING
					// Springs show their snap share when it is known, otherwise the raw stretch.
					? Float.isFinite(unit.snapShare())
							? String.format(Locale.ROOT, "springs %.0f%%",
									unit.snapShare() * 100.0)
							: String.format(Locale.ROOT, "springs +%.1f", unit.reading())
					: String.format(Locale.ROOT, "rope +%.1f", unit.reading());
			// Without a known snap share the line falls back to 70%.
			case NEAR_SNAP -> String.format(Locale.ROOT, "springs %.0f%% NEAR SNAP",
					Float.isFinite(unit.snapShare()) ? unit.snapShare() * 100.0 : 70.0);
			// The hitch angle and the side it bends to, when known.
			case HITCHED -> Float.isFinite(unit.articulation())
					? String.format(Locale.ROOT, "hitch %.0f %s", Math.abs(unit.articulation()),
							unit.articulation() >= 0f ? "R" : "L")
					: "hitch";
			case DOCKING -> "docking";
			case DOCKED -> "docked";
		};
	}

	/** A distance: blocks, then km. */
	public static String distance(double meters) {
		// Non-finite input prints --. Below 1000 the value is rounded to whole blocks; below 100
		// km one decimal is kept, and beyond that none, so 1500 gives 1.5 km and 250000 gives 250
		// km.
		if (!Double.isFinite(meters)) return "--";
		if (meters < 1000) return Math.round(meters) + " b";
		return String.format(Locale.ROOT, meters < 100_000 ? "%.1f km" : "%.0f km", meters / 1000.0);
	}

	/** A session length in plain terms. */
	public static String duration(double seconds) {
		if (!Double.isFinite(seconds)) return "--";
		long s = Math.max(0, Math.round(seconds));
		// From ten minutes on, only whole minutes are shown, so 754 seconds reads 12 min, while
		// 125 reads 2:05 and 45 reads 45 s.
		if (s >= 600) return s / 60 + " min";
		if (s >= 60) return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
		return s + " s";
	}

	/** "trailer_mover" becomes "Trailer Mover". Never returns null. */
	public static String prettyId(String id) {
		if (id == null || id.isBlank()) return "";
		int dot = id.lastIndexOf('.');
		// Only the text after the last dot is kept, so a.trailer_mover gives Trailer Mover; only
		// the first letter and letters after underscores are uppercased, and the rest keep their
		// case.
		String path = dot >= 0 ? id.substring(dot + 1) : id;
		StringBuilder out = new StringBuilder(path.length());
		boolean up = true;
		for (char c : path.toCharArray()) {
			if (c == '_') { out.append(' '); up = true; continue; }
			out.append(up ? Character.toUpperCase(c) : c);
			up = false;
		}
		return out.toString();
	}
}
