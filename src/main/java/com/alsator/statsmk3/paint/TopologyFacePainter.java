/*
 * Draws a topology panel onto a PanelSurface from the model's scanner readings, picking one of
 * three layouts from the level of detail and the face size. The entry method paints the ground,
 * ranks the readings worst-first and derives a face scale that every size below is multiplied by;
 * the top-ranked reading drives the glyph gauge, the solo reading and the board header. The board
 * stacks a header, a load bar, three counts and a diagram, moving a y cursor down and dropping any
 * section that no longer fits. The class holds only constants, so every call works from its
 * arguments alone.
 */
package com.alsator.statsmk3.paint;

import com.alsator.netscan.scan.ScanGraph;
import com.alsator.netscan.scan.ScanLayout;
import com.alsator.netscan.scan.ScanLayoutMode;
import com.alsator.netscan.scan.ScanNode;
import com.alsator.statsmk3.page.TopoArt;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * <p>The topology panel.</p>
 *
 * <p>Rendering adapts to the face: at glyph detail a single load ring; when the face
 * is small or labels are hidden, a solo reading (percentage, su line and load bar);
 * when the face is large enough, a board with a DRIVE layout diagram and, if wide
 * enough, a side column of the heaviest consumers.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class TopologyFacePainter {

	/**
	 * Only static methods are used, so no instance is ever created.
	 */
	private TopologyFacePainter() {}

	// height of one consumer row at face scale 1
	private static final float ROW_UNIT = 15f;

	private static final int INK = -1249550;
	private static final int INK_DIM = -6774611;
	private static final int INK_FAINT = -10524813;
	private static final int RULE = -13486012;
	private static final int SUNKEN = -14407374;
	private static final int RAISED = -15263199;
	private static final int WARN = -278748;
	private static final int DANGER = -42425;

	/**
	 * The ground is painted and the layer advanced before any branch, so even the no-data and
	 * glyph faces sit on the style's background.
	 */
	public static void paint(PanelSurface s, Rect b, PanelModel m, Lod lod) {
		Shapes.rect(s, b, m.style.ground);
		s.advanceLayer();

		// Every later choice uses this worst-first order: index 0 is the reading shown alone in
		// glyph and solo modes and in the board's header and diagram.
		List<TopoArt.Reading> all = ranked(m.topology);
		float scale = faceScale(b);
		float pad = 8f * scale;

		if (all.isEmpty()) {
			paintNoData(s, b, "No Topology Scanner linked", "Point a Display Link at a scanner and target this panel");
			return;
		}
		TopoArt.Reading r = all.get(0);

		// glyph detail: a single gauge for the worst reading
		if (lod.isGlyph()) {
			paintGlyph(s, b, r, all.size());
			return;
		}

		// the board needs room and labels; otherwise the solo reading
		boolean enoughRoom = b.h - pad * 2 >= 130f * scale && b.w - pad * 2 >= 150f * scale;
		if (!enoughRoom || !lod.showsLabels()) {
			paintSolo(s, b, r, all.size(), scale);
			return;
		}
		paintBoard(s, b, all, r, m.time, scale, pad, lod);
	}

	// ---------------------------------------------------------------------- board

	private static void paintBoard(PanelSurface s, Rect b, List<TopoArt.Reading> all, TopoArt.Reading r,
		float seconds, float scale, float pad, Lod lod) {
		// The y cursor moves down through header, bar and counts, and whatever is left below it
		// becomes the diagram body.
		float y = b.y + pad;

		if (lod.showsHeader()) {
			String title = all.size() > 1 ? all.size() + " SURVEYS" : "TOPOLOGY";
			// The title may take up to half the width and 16% of the height, and its scale is
			// capped at 1.5 times the face scale.
			float titleScale = Text.fitScale(s, title, b.w * 0.5f, b.h * 0.16f, 1.5f * scale, 0.75f);
			s.text(title, b.x + pad, y, Tokens.fade(INK, lod.headerAlpha()), titleScale);
			String tag = r.live() ? String.format(Locale.ROOT, "%.0f%%  %s", r.pct(), stateWord(r)) : r.excuse();
			s.textRight(tag, b.right() - pad, y, Tokens.fade(TopoArt.statusColor(r), lod.headerAlpha()), 1f * scale);
			float titleHeight = Text.lineHeight(titleScale);
			Shapes.rect(s, b.x + pad, y + titleHeight + 3f * scale, b.w - pad * 2, 1f,
				Tokens.fade(RULE, lod.headerAlpha()));
			// The 7 units below the title clear the 1-pixel rule drawn 3 units under it.
			y += titleHeight + 7f * scale;
		}

		// load bar: one slot per survey for a fleet, a single bar otherwise
		Rect bar = new Rect(b.x + pad, y, b.w - pad * 2, 9f * scale);
		if (all.size() > 1) fleetBar(s, bar, all, scale);
		else loadBar(s, bar, r, scale);
		y = bar.bottom() + 6f * scale;

		ScanGraph g = r.graph();
		// three counts in equal thirds
		if (r.live() && b.bottom() - y > 40f * scale) {
			float third = (b.w - pad * 2) / 3f;
			// A graph flagged as truncated shows its size with a trailing "+", as in "500+".
			count(s, b.x + pad, y, third, scale, "ELEMENTS", g.truncated() ? g.size() + "+" : Integer.toString(g.size()));
			count(s, b.x + pad + third, y, third, scale, "MACHINES", Integer.toString(g.machineCount()));
			count(s, b.x + pad + third * 2f, y, third, scale, "SOURCES", Integer.toString(g.sourceCount()));
			y += 30f * scale;
		}

		// body: the apparatus diagram, with consumers beside it when the face is wide enough
		Rect body = new Rect(b.x + pad, y, b.w - pad * 2, b.bottom() - pad - y);
		// A body under 30 units, a reading that is not live or an empty graph ends the board here;
		// only the not-live case writes its remedy text in the body's middle.
		if (body.h < 30f * scale || !r.live() || g.isEmpty()) {
			if (!r.live()) s.textCenter(r.remedy(), b.centerX(), body.centerY(), INK_FAINT, 0.75f * scale);
			return;
		}

		// the board always draws the DRIVE layout
		ScanLayoutMode mode = ScanLayoutMode.DRIVE;
		// Side by side, the diagram keeps 62% of the body width and the consumers column gets the
		// rest less an 8-unit gap.
		boolean sideBySide = body.w >= 260f * scale && body.h >= 120f * scale;
		Rect diagram = sideBySide ? new Rect(body.x, body.y, body.w * 0.62f, body.h) : body;
		TopoArt.diagram(s, g, ScanLayout.layout(g, mode), diagram, mode, seconds, lod.showsLabels() ? 0.5f : 0.3f);

		if (sideBySide) {
			Rect beside = new Rect(diagram.right() + 8f * scale, body.y,
				body.right() - diagram.right() - 8f * scale, body.h);
			consumers(s, beside, g, scale);
		}
	}

	// the heaviest consumers as ranked bars, red when overstressed
	private static void consumers(PanelSurface s, Rect b, ScanGraph g, float scale) {
		// A column narrower than 70 or shorter than 30 units draws nothing, not even its card.
		if (b.w < 70f * scale || b.h < 30f * scale) return;
		s.card(b, 8f, RAISED, SUNKEN);

		float pad = 6f * scale;
		s.text(Text.track("Heaviest"), b.x + pad, b.y + pad, INK_FAINT, 0.75f * scale);

		List<ScanNode> loaded = new ArrayList<>();
		// Nodes with no drawn stress are left out, so the ranking lists only nodes with measured
		// load.
		for (ScanNode n : g.byLoad()) if (n.drawnStress() > 0f) loaded.add(n);

		if (loaded.isEmpty()) {
			s.textCenterV("No measured load", b.centerX(), b.centerY(), INK_FAINT, 0.75f * scale);
			return;
		}

		float rowHeight = ROW_UNIT * scale;
		float top = b.y + pad + Text.lineHeight(0.75f * scale) + 3f * scale;
		float maxDrawn = loaded.get(0).drawnStress();    // the first entry is taken as the largest draw

		// Rows are counted from the height left under the caption and never fall below one; for
		// example, 100 units free at scale 1 gives 6 rows of 15.
		int rows = Math.max(1, (int) ((b.bottom() - pad - top) / rowHeight));
		for (int i = 0; i < rows && i < loaded.size(); i++) {
			ScanNode n = loaded.get(i);
			Rect row = new Rect(b.x + pad, top + i * rowHeight, b.w - pad * 2, rowHeight - 2f * scale);

			int color = n.isOverStressed() ? DANGER : Tokens.seriesFor(n.name());
			// Each bar is sized against the first entry's draw: a node drawing 250 beside a first
			// entry of 1000 fills a quarter of the row, and the fill never drops below 2 pixels.
			float frac = n.drawnStress() / maxDrawn;

			Shapes.roundedRect(s, new Rect(row.x, row.y, Math.max(2f, row.w * frac), row.h), 4f,
				Tokens.alpha(color, 0.12f));

			// name (truncated to the space the value leaves)
			String label = Text.truncate(s, n.name(), row.w - 42f * scale, 0.75f * scale);
			s.textV(label, row.x + 4f * scale, row.centerY(), INK_DIM, 0.75f * scale);

			String value = Text.compact(n.drawnStress());
			s.textRightV(value, row.right() - 3f * scale, row.centerY(),
				n.isOverStressed() ? DANGER : INK_DIM, 0.75f * scale);

		}
		// When more loaded nodes exist than rows, a "+N" note under the last row counts the ones
		// left out.
		if (loaded.size() > rows) {
			s.textV("+" + (loaded.size() - rows), b.x + pad, top + rows * rowHeight + 4f * scale,
				INK_FAINT, 0.75f * scale);
		}
	}

	// ------------------------------------------------------------------------- solo
	//
	// Header, health-coloured percentage, su/su with the state under it, and the load
	// bar at the foot.

	private static void paintSolo(PanelSurface s, Rect b, TopoArt.Reading r, int fleetSize, float scale) {
		Rect inner = b.inset(6f * scale);
		int colour = TopoArt.statusColor(r);

		s.text(fleetSize > 1 ? fleetSize + " surveys" : "Topology", inner.x, inner.y, INK_DIM, 0.75f * scale);
		if (fleetSize > 1) s.textRight("worst", inner.right(), inner.y, INK_FAINT, 0.75f * scale);

		// the bar sits at the foot and scales with the face
		float barHeight = Math.max(4f, 8f * scale);
		// topBias is the first y below the header line; the percentage is placed between it and
		// floor, which sits 5 units above the bar.
		float topBias = inner.y + Text.lineHeight(0.75f * scale) + 3f * scale;

		String pct = r.live() ? String.format(Locale.ROOT, "%.0f%%", r.pct()) : "—";
		// the percentage is centred between the header and the metrics line
		float clearance = 3f * scale;
		float floor = inner.bottom() - barHeight - 5f * scale;
		float centre = (topBias + floor) * 0.5f;
		// The number's scale is the largest that fits the inner width and the height between
		// header and floor less 3 units, capped at twice the face scale.
		float number = Text.fitScale(s, pct, inner.w, floor - clearance - topBias, 2f * scale, 0.75f);
		s.textCenterV(pct, inner.centerX(), centre, r.live() ? colour : INK_FAINT, number);

		String line = r.live()
			? String.format(Locale.ROOT, "%s / %s su  ·  %s", Text.compact(r.graph().totalStress()),
				Text.compact(r.graph().totalCapacity()), stateWord(r))
			: r.excuse();
		line = Text.truncate(s, line, inner.w, 0.75f * scale);
		// The su line sits just above the bar, and a reading that is not live shows its excuse
		// there in the warning colour.
		s.textCenterV(line, inner.centerX(), inner.bottom() - barHeight - 4f * scale,
			r.live() ? INK_FAINT : WARN, 0.75f * scale);

		loadBar(s, new Rect(inner.x, inner.bottom() - barHeight, inner.w, barHeight), r, scale);
	}

	// ------------------------------------------------------------------------- glyph

	private static void paintGlyph(PanelSurface s, Rect b, TopoArt.Reading r, int fleetSize) {
		int colour = TopoArt.statusColor(r);
		Shapes.rect(s, b, Tokens.alpha(colour, 0.10f));

		// The ring's radius is 24% of the shorter side, and its centre is raised by 15% of the
		// radius to leave room for the line under it.
		float radius = Math.min(b.w, b.h) * 0.24f;
		float cx = b.centerX(), cy = b.centerY() - radius * 0.15f;
		// the gauge: a ring plus an arc that sweeps with load
		Shapes.arc(s, cx, cy, radius, radius * 0.16f, 0, (float) (Math.PI * 2), SUNKEN);
		if (r.live()) {
			// The sweep is capped at a full turn, so a reading over 100% shows a closed ring
			// rather than wrapping, and it starts a quarter turn back from angle zero.
			float sweep = (float) (Math.PI * 2 * Math.min(1f, r.pct() / 100f));
			Shapes.arc(s, cx, cy, radius, radius * 0.16f, -(float) (Math.PI / 2), sweep, colour);
			s.textCenterV(Math.round(r.pct()) + "%", cx, cy, colour, 1.5f);
		} else {
			s.textCenterV("—", cx, cy, INK_FAINT, 1.5f);
		}

		// A live reading shows its element count, with "+" when truncated and the survey count for
		// a fleet; otherwise the excuse is shown.
		String bottom = r.live()
			? (r.graph().truncated() ? r.graph().size() + "+" : Integer.toString(r.graph().size())) + " elements"
				+ (fleetSize > 1 ? "  ·  " + fleetSize + " surveys" : "")
			: r.excuse();
		s.textCenterV(bottom, cx, cy + radius + Text.lineHeight(0.75f), INK_FAINT, 0.75f);
	}

	// --------------------------------------------------------------------- bars etc.

	/**
	 * Load as a fraction of capacity, capped at full so the bar never overruns its track.
	 */
	private static void loadBar(PanelSurface s, Rect b, TopoArt.Reading r, float scale) {
		Shapes.roundedRect(s, b, b.h * 0.5f, SUNKEN);
		if (!r.live()) {
			s.textCenterV(r.excuse(), b.centerX(), b.centerY(), WARN, 0.75f * scale);
			return;
		}
		// Fills under 0.001 of the track are not drawn at all.
		float fraction = Math.min(1f, r.graph().loadFraction());
		if (fraction > 0.001f) {
			// floor the fill at the bar height so its rounded ends stay whole
			Shapes.roundedRect(s, new Rect(b.x, b.y, Math.max(b.h, b.w * fraction), b.h),
				b.h * 0.5f, TopoArt.statusColor(r));
		}
	}

	/**
	 * A fleet's share: each survey gets a slot sized by its capacity, filled by its load.
	 */
	private static void fleetBar(PanelSurface s, Rect b, List<TopoArt.Reading> all, float scale) {
		Shapes.roundedRect(s, b, b.h * 0.5f, SUNKEN);
		float total = 0f;
		// Each capacity is floored at 1, so a survey with zero capacity still gets a slot and the
		// total is never zero.
		for (TopoArt.Reading a : all) total += Math.max(1f, a.graph().totalCapacity());
		float x = b.x;
		for (TopoArt.Reading a : all) {
			float capacity = Math.max(1f, a.graph().totalCapacity());
			// Slots share the track less 2 pixels in proportion to capacity: capacities 300 and
			// 100 on a 202-wide bar give slots of 150 and 50.
			float width = (b.w - 2f) * (capacity / total);
			// A survey that is not live has no fill; a live one fills its slot by load fraction,
			// capped at full.
			float fill = Math.min(width, width * Math.min(1f, a.live() ? a.graph().loadFraction() : 0f));
			// Each slot is drawn 1 pixel short of its width, which leaves a gap between
			// neighbouring surveys.
			Shapes.roundedRect(s, new Rect(x, b.y, Math.max(1f, width - 1f), b.h), b.h * 0.4f,
				Tokens.alpha(RULE, 0.4f));
			if (fill > 0.5f) Shapes.roundedRect(s, new Rect(x, b.y, Math.max(1f, fill), b.h),
				b.h * 0.4f, TopoArt.statusColor(a));
			x += width;
		}
	}

	/**
	 * Draws a small label with its value one line below it, in the brighter ink and at a larger
	 * scale.
	 */
	private static void count(PanelSurface s, float x, float y, float w, float scale,
		String label, String value) {
		s.text(label, x, y, INK_FAINT, 0.75f * scale);
		s.text(value, x, y + Text.lineHeight(0.75f * scale) + 1f * scale, INK, 1f * scale);
	}

	/**
	 * The checks run in order: not live gives the excuse, then overstress, then an unknown
	 * capacity, and only after that the percentage bands, so 95% of an unknown capacity reads "CAP
	 * UNKNOWN".
	 */
	private static String stateWord(TopoArt.Reading r) {
		if (!r.live()) return r.excuse();
		if (r.over()) return "OVERSTRESSED";
		if (!r.measured()) return "CAP UNKNOWN";   // load with no denominator is not a state
		float pct = r.pct();
		// 90 and above is CRITICAL and 70 up to 90 is HEAVY, so exactly 70 reads HEAVY.
		return pct >= 90 ? "CRITICAL" : pct >= 70 ? "HEAVY" : "HEALTHY";
	}

	private static List<TopoArt.Reading> ranked(List<TopoArt.Reading> readings) {
		// Sorting a copy leaves the caller's list in its own order.
		List<TopoArt.Reading> ordered = new ArrayList<>(readings);
		// highest load first; a reading that isn't live ranks as 85
		ordered.sort(Comparator.comparingDouble(r -> -(r.live() ? r.pct() : 85)));
		return ordered;
	}

	/**
	 * The headline sits one line above the centre and the hint just below, truncated to 90% of the
	 * face width.
	 */
	private static void paintNoData(PanelSurface s, Rect b, String headline, String hint) {
		s.textCenter(headline, b.centerX(), b.centerY() - Text.lineHeight(1.5f), INK_FAINT, 1.5f);
		s.textCenter(Text.truncate(s, hint, b.w * 0.90f, 0.75f), b.centerX(), b.centerY() + 4f,
			INK_FAINT, 0.75f);
	}

	private static float faceScale(Rect b) {
		// grows with the square root of the face's shorter side, clamped
		float lodPx = Math.min(b.w, b.h);
		// A 92-pixel shorter side gives scale 1 and 368 pixels gives 2; a 30-pixel side would give
		// about 0.57, which is clamped up to 0.6, and 2.4 is reached once the side is about 530
		// pixels.
		return Math.max(0.6f, Math.min(2.4f, (float) Math.sqrt(lodPx / 92f)));
	}
}
